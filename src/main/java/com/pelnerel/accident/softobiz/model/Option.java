/*
 * Option is one answer choice of a Question. ORMLite stores it in the Option table, linked to its
 * question by QUESTION_ID. Simple XML fills its text and its OptionId, Note and ActionId
 * attributes from an Option element. Some fields live only in memory, such as the display name,
 * the edited flag and the image collections; ORMLite does not persist them and Simple XML does not
 * map them.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Text;

@DatabaseTable(tableName = "Option")
@ElementList
public class Option implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, columnName = "ID")
    private int id;

    /**
     * Deleting the parent question row cascades to its options. With foreignAutoRefresh, ORMLite
     * loads the full Question when an option is queried, not just its id.
     */
    @DatabaseField(columnName = "QUESTION_ID", foreign = true, columnDefinition = "INTEGER REFERENCES question(id) ON DELETE CASCADE", foreignAutoRefresh = true)
    private Question question;

    /**
     * The text content of the XML element maps here. It is optional, so an empty element leaves
     * options null.
     */
    @DatabaseField(columnName = "OPTIONS")
    @Text(required = false)
    private String options;

    /**
     * inputValue has no XML mapping, so it is set only in code or when loaded from the database.
     */
    @DatabaseField(columnName = "VALUE")
    private String inputValue;

    /**
     * Raw bytes stored as a blob column.
     */
    @DatabaseField(columnName = "ADDRESS_DATA",dataType= DataType.BYTE_ARRAY)
    private byte[] address;

    /**
     * OptionId is a required attribute, so Simple XML rejects an Option element that lacks it.
     */
    @DatabaseField(columnName = "OPTION_ID")
    @Attribute(name="OptionId")
    private String option_ID;

    @DatabaseField(columnName = "Note")
    @Attribute(name="Note",required = false)
    private String note;

    /**
     * type is stored in the database but has no XML mapping.
     */
    @DatabaseField(columnName = "TYPE")
    private String type;

    @DatabaseField(columnName = "ACTION_ID")
    @Attribute(name="ActionId",required = false)
    private String actionsid;

    /**
     * Neither ORMLite nor Simple XML maps the fields from here down. They hold working state only
     * and are gone when the row is reloaded.
     */
    private String optionName;

    private boolean edited = false;
    /**
     * Both image holders start empty rather than null, so callers can add to them straight away.
     */
    private ArrayList<byte[]> images = new ArrayList<>();
    private HashMap<Integer, byte[]> images_with_key = new HashMap<>();

    public String getActionsid() {
        return actionsid;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the live list, so a caller's changes alter this option directly.
     */
    public ArrayList<byte[]> getImages() {
        return images;
    }

    public HashMap<Integer, byte[]> getImages_with_key() {
        return images_with_key;
    }

    public String getInputValue() {
        return inputValue;
    }

    public String getNote() {
        return note;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOption_ID() {
        return option_ID;
    }

    public String getOptions() {
        return options;
    }

    public Question getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setActionsid(String actionsid) {
        this.actionsid = actionsid;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(ArrayList<byte[]> images) {
        this.images = images;
    }

    public void setImages_with_key(HashMap<Integer, byte[]> images_with_key) {
        this.images_with_key = images_with_key;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setOption_ID(String option_ID) {
        this.option_ID = option_ID;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setType(String type) {
        this.type = type;
    }
}
