/*
 * VehicleDataModel is one vehicle, stored in an ORMLite table named after the class and read from
 * XML Name, Type and DivisionName elements. vehicleId is a generated row key and vehicleUNIQUEID
 * has no XML mapping, so both are set only locally.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable
@ElementList
public class VehicleDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The annotations below do not reference these constants; they use quoted strings instead.
     */
    public static final String VEHICLE_ID_FIELD_NAME = "vehicleId";
    public static final String VEHICLE_NAME_FIELD_NAME = "vehicleName";
    public static final String VEHICLE_TYPE_FIELD_NAMEs = "sVehicleType";
    public static final String VEHICLE_DIVISION_FIELD_NAME = "vehicleDivision";
    public static final String VEHICLE_UNIQUE_ID_FIELD_NAME = "vehicleUNIQUEID";

    /**
     * The database column is literally named VEHICLE_ID_FIELD_NAME because the annotation uses a
     * quoted string. The same pattern names the other columns.
     */
    @DatabaseField(columnName = "VEHICLE_ID_FIELD_NAME", generatedId = true)
    private int vehicleId;

    /**
     * This field has no XML element, so it is filled only in code or from the database.
     */
    @DatabaseField(columnName = "VEHICLE_UNIQUE_ID_FIELD_NAME")
    private String vehicleUNIQUEID;

    /**
     * Name, Type and DivisionName are required elements, so parsing fails if any is missing.
     */
    @DatabaseField(columnName = "VEHICLE_NAME_FIELD_NAME")
    @Element(name = "Name")
    private String vehicleName;

    @DatabaseField(columnName = "VEHICLE_TYPE_FIELD_NAME")
    @Element(name = "Type")
    private String vehicleType;

    @DatabaseField(columnName = "VEHICLE_DIVISION_FIELD_NAME")
    @Element(name = "DivisionName")
    private String vehicleDivision;

    public VehicleDataModel() {
    }

    public String getVehicleDivision() {
        return vehicleDivision;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getVehicleUNIQUEID() {
        return vehicleUNIQUEID;
    }

    public void setVehicleDivision(String vehicleDivision) {
        this.vehicleDivision = vehicleDivision;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setVehicleUNIQUEID(String vehicleUNIQUEID) {
        this.vehicleUNIQUEID = vehicleUNIQUEID;
    }
}
