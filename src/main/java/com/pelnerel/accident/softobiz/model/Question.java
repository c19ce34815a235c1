/*
 * Question is one question of a category group. ORMLite stores it in the Question table, and
 * Simple XML reads its five attributes plus its inline Option children. Options reach it by two
 * paths: option holds the ones parsed from XML, while mformOption is the ORMLite foreign
 * collection of Option rows whose QUESTION_ID points back here. The two are filled separately.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

@DatabaseTable(tableName = "Question")
@ElementList
public class Question implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, columnName = "ID")
    private int id;

    /**
     * ORMLite auto-refreshes the owning CategoryGroup when loading. Deleting the group cascades to
     * its questions.
     */
    @DatabaseField(foreign = true, columnName = "CATAGORY_GROUP_ID", columnDefinition = "INTEGER REFERENCES catogoryGroup(id) ON DELETE CASCADE", foreignAutoRefresh = true)
    private CategoryGroup catogoryGroup;

    /**
     * All five attributes are required. A Question element missing any of IsMandatory, QuestionId,
     * Note, Text or Type fails to parse.
     */
    @DatabaseField(columnName = "ISMANDATORY")
    @Attribute(name="IsMandatory")
    private String mandatory;

    @DatabaseField(columnName = "QuestionId")
    @Attribute(name="QuestionId")
    private String questionId;

    @DatabaseField(columnName = "NOTE")
    @Attribute(name="Note")
    private String note;

    @DatabaseField(columnName = "TEXT")
    @Attribute(name="Text")
    private String text;

    @DatabaseField(columnName = "TYPE")
    @Attribute(name="Type")
    private String type;

    /**
     * mandatoryCount and attempted are working values with no database or XML mapping.
     */
    private int mandatoryCount;
    private String attempted;
    
    /**
     * Filled only by XML parsing, from the Option child elements. It stays null when there are
     * none.
     */
    @ElementList(inline = true, entry = "Option", required = false)
    private List<Option> option;

    /**
     * Filled by ORMLite when the question is read from the database. This is where stored options
     * are found.
     */
    @ForeignCollectionField
    private Collection<Option> mformOption;

    public String getAttempted() {
        return attempted;
    }

    public CategoryGroup getCatogoryGroup() {
        return catogoryGroup;
    }

    public int getId() {
        return id;
    }

    public String getMandatory() {
        return mandatory;
    }

    public int getMandatoryCount() {
        return mandatoryCount;
    }

    public Collection<Option> getMformOption() {
        return mformOption;
    }

    public String getNote() {
        return note;
    }

    public List<Option> getOption() {
        return option;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public void setAttempted(String attempted) {
        this.attempted = attempted;
    }

    public void setCatogoryGroup(CategoryGroup catogoryGroup) {
        this.catogoryGroup = catogoryGroup;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public void setMandatoryCount(int mandatoryCount) {
        this.mandatoryCount = mandatoryCount;
    }

    public void setMformOption(Collection<Option> mformOption) {
        this.mformOption = mformOption;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOption(List<Option> option) {
        this.option = option;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }
}
