/*
 * SupervisorDetails is one field of an accident assessment form, stored in the SupervisorDetails
 * table and linked to its AccidentAssessmentForm by FORM_ID. Its persisted columns are the label,
 * page, type, input, autoPopulate and fieldValues. Simple XML fills a list of Field entries.
 * Values entered at runtime live in fields that are not persisted: pid, value, addressUpdated,
 * location and image.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable(tableName = "SupervisorDetails")
@Element
public class SupervisorDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These constants supply the column names used in the annotations below, so changing one
     * renames its column.
     */
    private static final String AutoPopulate = "AUTO_POPULATE";
    private static final String LABEL = "LABEL";
    private static final String PAGE = "PAGE";
    private static final String DETAILTYPE = "TYPE";
    private static final String DETAILID = "INPUT";
    private final String ID = "ID";

    @DatabaseField(columnName = "ID", generatedId = true)
    private int Id;

    @DatabaseField(columnName = AutoPopulate)
     private String autoPopulate;

    @DatabaseField(columnName= LABEL)
    private String label;

    @DatabaseField(columnName=PAGE)
    private String page;

    @DatabaseField(columnName= DETAILTYPE)
    private String type;

    @DatabaseField(columnName=DETAILID)
    private String input;

    @DatabaseField(columnName = "FIELD_VALUES")
    private String fieldValues;

    /**
     * Deleting the referenced form row cascades to its details, and ORMLite loads the full form
     * when a detail is read.
     */
    @DatabaseField(columnName = "FORM_ID",foreign = true,columnDefinition = "INTEGER REFERENCES formId(mId) ON DELETE CASCADE", foreignAutoRefresh = true)
    private AccidentAssessmentForm formId;

    /**
     * None of the fields from here to image has a database or XML mapping, so they hold only
     * in-memory state.
     */
    private String pid;
    private String value;

    /**
     * Kept as the string "False" rather than a boolean, and that is its starting value.
     */
    private String addressUpdated = "False";
    private Location location;

    private byte[] image;

    /**
     * Filled from inline Field elements. It is optional, so it stays null when there are none.
     */
    @ElementList(inline=true,entry = "Field",required = false)
    List<Field> field;

    public List<Field> getField() {
        return field;
    }

    public void setField(List<Field> field) {
        this.field = field;
    }

    public SupervisorDetails() {
    }


    /**
     * The detail kinds TEXT, NUMBER, TIME, INK and MAP. The type field itself is stored as a plain
     * string.
     */
    public enum DetailType {TEXT,NUMBER,TIME,INK,MAP}

    public String getAddressUpdated() {
        return addressUpdated;
    }

    public String getAutoPopulate() {
        return autoPopulate;
    }

    public String getFieldValues() {
        return fieldValues;
    }

    public AccidentAssessmentForm getFormId() {
        return formId;
    }

    public int getId() {
        return Id;
    }

    public byte[] getImage() {
        return image;
    }

    public String getInput() {
        return input;
    }

    public String getLabel() {
        return label;
    }

    public Location getLocation() {
        return location;
    }

    public String getPage() {
        return page;
    }

    public String getPid() {
        return pid;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setAddressUpdated(String addressUpdated) {
        this.addressUpdated = addressUpdated;
    }

    public void setAutoPopulate(String autoPopulate) {
        this.autoPopulate = autoPopulate;
    }

    public void setFieldValues(String fieldValues) {
        this.fieldValues = fieldValues;
    }

    public void setFormId(AccidentAssessmentForm formId) {
        this.formId = formId;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
