/*
 * ManagerGroups holds one manager group: an id and a name. The same object is loaded from XML by
 * Simple XML, stored in the manageGroups table by ORMLite, and passed between Android components
 * as a Parcelable. Parceling writes and reads the two strings in a fixed order.
 */
package com.pelnerel.accident.softobiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Each RecManagerGroup XML element becomes one row of the manageGroups table.
 */
@DatabaseTable(tableName = "manageGroups")
@ElementList
@Root(name="RecManagerGroup")
public class ManagerGroups implements Serializable, Parcelable {


    public ManagerGroups() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor: groupId first, then
        // groupName.
        dest.writeString(this.groupId);
        dest.writeString(this.groupName);
    }


    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * groupId is the primary key and is not generated, so the value taken from the XML becomes the
     * row key. Saving a second object with the same groupid hits the same row.
     */
    @DatabaseField(columnName = "groupid", id = true)
    @Element(name="groupid")
    private String groupId;

    @DatabaseField(columnName = "groupname")
    @Element(name="groupname")
    private String groupName;
    protected ManagerGroups(Parcel in) {
        this.groupId = in.readString();
        this.groupName = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<ManagerGroups> CREATOR = new Parcelable.Creator<ManagerGroups>() {
        @Override
        public ManagerGroups createFromParcel(Parcel source) {
            return new ManagerGroups(source);
        }

        @Override
        public ManagerGroups[] newArray(int size) {
            return new ManagerGroups[size];
        }
    };

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
