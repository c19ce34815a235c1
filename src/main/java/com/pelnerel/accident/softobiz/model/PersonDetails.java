/*
 * Maps the PersonDetails XML reply to its inline Person children, filled by Simple XML; with
 * required set to false, the list stays null when no Person is sent.
 */
package com.pelnerel.accident.softobiz.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The people list sent by the web service: inline Person children.
 */
@Root(name = "PersonDetails")
public class PersonDetails {

    @ElementList(inline = true, entry = "Person", required = false)
    private List<Person> personList;

    public List<Person> getPersonList() {
        return personList;
    }

}
