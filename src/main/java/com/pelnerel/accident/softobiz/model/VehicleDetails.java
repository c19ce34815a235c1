/*
 * Holds one vehicle record that is both an ORMLite table row and a Simple XML element. The
 * DivisionName, Name, Type and Id elements map onto the four string fields, while the integer key
 * comes from the database and not from the XML. It implements Serializable with a fixed
 * serialVersionUID so instances can be written as Java objects. The class holds only state with
 * plain getters and setters and no checks, so null strings pass through unchanged.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable @ElementList public class VehicleDetails implements Serializable
{       public static final String VEHICLE_ID_FIELD_NAME = "mId";
        public static final String VEHICLE_DIVISION_FIELD_NAME = "sVehicleDivision";
        public static final String VEHICLE_NAME_FIELD_NAME = "sVehicleName";
        public static final String VEHICLE_TYPE_FIELD_NAME = "sVehicleType";
        public static final String VEHICLE_UNIQUE_ID_FIELD_NAME = "sUniqueId";

        private static final long serialVersionUID=1L;

        /**
         * Generated id: ORMLite assigns mId on insert, so a value set before create is not used as
         * the key. It is not read from XML; the XML's Id is sUniqueId.
         */
        @DatabaseField(generatedId = true, columnName = "VEHICLE_ID_FIELD_NAME")
        private int mId;

        @DatabaseField(columnName = "VEHICLE_DIVISION_FIELD_NAME")
        @Element(name="DivisionName")
        private String sVehicleDivision;

        @DatabaseField(columnName = "VEHICLE_NAME_FIELD_NAME")
        @Element(name="Name")
        private String sVehicleName;

        @DatabaseField(columnName = "VEHICLE_TYPE_FIELD_NAME")
        @Element(name="Type")
        private String sVehicleType;

        @DatabaseField(columnName = "VEHICLE_UNIQUE_ID_FIELD_NAME")
        @Element(name="Id")
        private String sUniqueId;
        public VehicleDetails() {

        }
        /**
         * Sets only the XML Id value; the other strings stay null and mId stays 0 until a database
         * insert assigns it.
         */
        public VehicleDetails(String sUniqueId) {
                this. sUniqueId = sUniqueId;
        }

        public int getmId() {
                return mId;
        }

        public String getsUniqueId() {
                return sUniqueId;
        }

        public String getsVehicleDivision() {
                return sVehicleDivision;
        }

        public String getsVehicleName() {
                return sVehicleName;
        }

        public String getsVehicleType() {
                return sVehicleType;
        }

        public void setmId(int mId) {
                this.mId = mId;
        }

        public void setsUniqueId(String sUniqueId) {
                this.sUniqueId = sUniqueId;
        }

        public void setsVehicleDivision(String sVehicleDivision) {
                this.sVehicleDivision = sVehicleDivision;
        }

        public void setsVehicleName(String sVehicleName) {
                this.sVehicleName = sVehicleName;
        }

        public void setsVehicleType(String sVehicleType) {
                this.sVehicleType = sVehicleType;
        }
}
