/*
 * Maps a Questions XML element to its inline Question children for Simple XML, and is Serializable
 * so it can travel with the rest of its form.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The Questions element of a category group: its inline Question children.
 */
@Root(name = "Questions")
public class Questions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not required, so a group without questions leaves this null rather than empty.
     */
    @ElementList(inline = true, entry = "Question", required = false)
    private List<Question> question;

    public List<Question> getQuestion() {
        return question;
    }

}
