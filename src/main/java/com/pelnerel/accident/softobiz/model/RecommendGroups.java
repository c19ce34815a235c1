/*
 * RecommendGroups wraps an XML RecommendationsManagerGroups document whose RecManagerGroup
 * children are parsed into ManagerGroups objects.
 */
package com.pelnerel.accident.softobiz.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="RecommendationsManagerGroups")
public class RecommendGroups {

    private static final long serialVersionUID = 1L;

    /**
     * Inline entries sit directly under the root. The list stays null if there are none.
     */
    @ElementList(inline = true, entry = "RecManagerGroup", required = false)
    private List<ManagerGroups> managerGroupList;

    public List<ManagerGroups> getManagerGroupList() {
        return managerGroupList;
    }

    public void setManagerGroupList(List<ManagerGroups> managerGroupList) {
        this.managerGroupList = managerGroupList;
    }

}
