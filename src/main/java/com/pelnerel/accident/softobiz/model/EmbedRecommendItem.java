/*
 * Holds one recipient's id, name, type and ticked flag, and can move between Android components
 * either by Java serialization or as a Parcel. The Parcel constructor and writeToParcel must read
 * and write the four fields in the same order: id, name, type, then the flag as one byte.
 */
package com.pelnerel.accident.softobiz.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A recipient of the recommendation e-mail: a manager or a manager group, and whether it is
 * ticked.
 */
public class EmbedRecommendItem implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private boolean checked;

    public EmbedRecommendItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    protected EmbedRecommendItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.checked = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; the system calls it to rebuild single items and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<EmbedRecommendItem> CREATOR = new Parcelable.Creator<EmbedRecommendItem>() {
        @Override
        public EmbedRecommendItem createFromParcel(Parcel source) {
            return new EmbedRecommendItem(source);
        }

        @Override
        public EmbedRecommendItem[] newArray(int size) {
            return new EmbedRecommendItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        // The flag goes out as one byte, 1 for true and 0 for false; when read back, any non-zero
        // byte counts as true.
        dest.writeByte((byte) (this.checked ? 1 : 0));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

}
