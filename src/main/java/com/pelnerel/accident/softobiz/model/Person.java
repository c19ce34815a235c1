/*
 * Person describes one person: a server id, a number, name parts, a phone, and two flag strings.
 * ORMLite stores it in a table; ORMLite takes the table name from the class because none is given.
 * Simple XML reads it from XML, and a Person element can carry nested Person entries in persons,
 * so one parsed object can act as a wrapper for a list of people. Parcelable writes every field
 * except the checked flag, in one fixed order.
 */
package com.pelnerel.accident.softobiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable
@ElementList
public class Person implements Serializable,Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * The local row key is generated by the database. It is separate from person_id, which comes
     * from the XML pid element.
     */
    @DatabaseField(columnName = "ID", generatedId = true)
    private int _id;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    /**
     * pid, fname and lname are required elements; mname, pno, isManager, hasAppEmailPermission and
     * phone may be absent.
     */
    @DatabaseField(columnName = "P_ID")
    @Element(name = "pid")
    private String person_id;
    @DatabaseField(columnName = "pno")
    @Element(name = "pno", required = false)
    private String pno;

    @DatabaseField(columnName = "FIRST_NAME")
    @Element(name = "fname")
    private String firstName;

    @DatabaseField(columnName = "MIDDLE_NAME")
    @Element(name = "mname", required = false)
    private String middleName;

    @DatabaseField(columnName = "LAST_NAME")
    @Element(name = "lname")
    private String lastName;

    /**
     * The flag is kept as the raw XML string, not a boolean.
     */
    @DatabaseField(columnName = "isManager")
    @Element(name = "isManager", required = false)
    private String isManager;

    @DatabaseField(columnName = "hasAppEmailPermission")
    @Element(name = "hasAppEmailPermission", required = false)
    private String hasAppEmailPermission;

    @DatabaseField(columnName = "PHONE")
    @Element(name = "phone", required = false)
    private String phoneNo;


    /**
     * The nested list is XML-only. It has no database column, so nested people are not saved with
     * this row.
     */
    @ElementList(inline = true, entry = "Person", required = false)
    private List<Person> persons;

    /**
     * transient keeps the selection flag out of Java serialization. It is also left out of the
     * Parcel, so it resets to false after a round trip.
     */
    transient boolean  isChecked;

    public Person() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getPerson_id() {
        return person_id;
    }

    public void setPerson_id(String person_id) {
        this.person_id = person_id;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    /**
     * setQuestion and getQuestion operate on the same persons list as setPersons and getPersons.
     */
    public void setQuestion(List<Person> persons) {
        this.persons = persons;
    }

    public List<Person> getQuestion() {
        return this.persons;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPno() {
        return pno;
    }

    public void setPno(String pno) {
        this.pno = pno;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order: the int id, then eight strings, then the typed
        // list. The Parcel constructor must read them in exactly this order.
        dest.writeInt(this._id);
        dest.writeString(this.person_id);
        dest.writeString(this.pno);
        dest.writeString(this.firstName);
        dest.writeString(this.middleName);
        dest.writeString(this.lastName);
        dest.writeString(this.isManager);
        dest.writeString(this.hasAppEmailPermission);
        dest.writeString(this.phoneNo);
        dest.writeTypedList(persons);
    }

    protected Person(Parcel in) {
        this._id = in.readInt();
        this.person_id = in.readString();
        this.pno = in.readString();
        this.firstName = in.readString();
        this.middleName = in.readString();
        this.lastName = in.readString();
        this.isManager = in.readString();
        this.hasAppEmailPermission = in.readString();
        this.phoneNo = in.readString();
        // The nested people are rebuilt recursively through the same CREATOR.
        this.persons = in.createTypedArrayList(Person.CREATOR);
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isChecked() {
        return isChecked;
    }
}
