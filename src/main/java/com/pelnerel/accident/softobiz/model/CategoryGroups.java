/*
 * Maps a CategoryGroups XML element to the list of its CategoryGroup children, filled by Simple
 * XML and returned as it stands by the getter.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The CategoryGroups element of a form: its inline CategoryGroup children.
 */
@Root(name = "CategoryGroups")
public class CategoryGroups implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Callers must handle null: with required set to false, an element with no CategoryGroup child
     * leaves this field unset.
     */
    @ElementList(inline = true, entry = "CategoryGroup", required = false)
    private List<CategoryGroup> categoryGroup;

    public List<CategoryGroup> getCategoryGroup() {
        return categoryGroup;
    }

}
