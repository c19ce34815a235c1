/*
 * Describes one group of questions inside an assessment form, stored by ORMLite and read from XML.
 * Each row links to its parent form through the FORM_ID foreign column, and that link is what
 * fills the parent's categoryGroupCollection. Questions come in two separate shapes: the Questions
 * element when parsed from XML, and the questionCollection that ORMLite fills from Question rows.
 * The notApplicable flag is held only in memory. Flags such as hasMandatoryQuestion and
 * isAdmincatagory are kept as text.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable(tableName = "CategoryGroup")
@ElementList
public class CategoryGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TITLE = "TITLE";
	private static final String ID = "ID";
	private static final String assessForm = "FORM_ID";
	private static final String quesCount = "QUESTION_COUNT";
	private static final String CatagoryGroupId = "CategoryGroupId";

	/**
	 * The column is named after the field. "True" stays when the XML leaves the attribute out, and
	 * it is read and written through getMultipleSession and setMultipleSession.
	 */
	@DatabaseField
	@Attribute(name = "AllowMultipleSessions", required = false)
	private String AllowMultipleSessions = "True";

	/**
	 * Database-only; ORMLite fills it from Question rows that point back at this group.
	 */
	@ForeignCollectionField
	private Collection<Question> questionCollection;

	/**
	 * Not persisted and not in the XML, so it is false after every load.
	 */
	private boolean notApplicable;

	/**
	 * The column is created from the raw SQL definition given here instead of ORMLite's derived
	 * type. foreignAutoRefresh makes loading a group also fetch its parent form row.
	 */
	@DatabaseField(columnDefinition = "INTEGER REFERENCES assessmentForm(mId) ON DELETE CASCADE", foreign = true, foreignAutoRefresh = true, columnName = assessForm)
	private AccidentAssessmentForm assessmentForm;

	/**
	 * Database-only count; nothing in this class derives it from questions or keeps it in step
	 * with them.
	 */
	@DatabaseField(columnName = quesCount)
	private int numberofQuestion;

	@DatabaseField
	@Attribute(name = "hasMandatoryQuestion")
	private String hasMandatoryQuestion;

	@DatabaseField(columnName = ID, generatedId = true)
	private int id;

	@DatabaseField
	@Attribute(name = "isAdmincatagory")
	private String isAdmincatagory;

	@DatabaseField(columnName = TITLE)
	@Attribute(name = "Title")
	private String title;

	@DatabaseField
	@Attribute(name = "SendEmail", required = false)
	private String SendEmail;

	@DatabaseField(columnName = "SEND_MAINTENANCE_EMAIL")
	@Attribute(name = "SendMaintenanceEmail", required = false)
	private String mSendMaintenanceEmail = "False";

	/**
	 * One constant serves as both the column name and the XML attribute name, so renaming it
	 * changes both mappings at once.
	 */
	@DatabaseField(columnName = CatagoryGroupId)
	@Attribute(name = CatagoryGroupId)
	private String CategoryGroupId;

	/**
	 * XML-only container of questions; it has no column and is lost across a database round trip.
	 */
	@Element(name = "Questions")
	private Questions questions;

	public AccidentAssessmentForm getAssessmentForm() {
		return assessmentForm;
	}

	public String getCategoryGroupId() {
		return CategoryGroupId;
	}

	public String getHasMandatoryQuestion() {
		return hasMandatoryQuestion;
	}

	public int getId() {
		return id;
	}

	public String getIsAdmincatagory() {
		return isAdmincatagory;
	}

	public String getMultipleSession() {
		return AllowMultipleSessions;
	}

	public int getNumberofQuestion() {
		return numberofQuestion;
	}

	public Collection<Question> getQuestionCollection() {
		return questionCollection;
	}

	public Questions getQuestions() {
		return questions;
	}

	public String getSendEmail() {
		return SendEmail;
	}

	public String getTitle() {
		return title;
	}

	public String getmSendMaintenanceEmail() {
		return mSendMaintenanceEmail;
	}

	public boolean isNotApplicable() {
		return notApplicable;
	}

	public void setAssessmentForm(AccidentAssessmentForm assessmentForm) {
		this.assessmentForm = assessmentForm;
	}

	public void setCategoryGroupId(String categoryGroupId) {
		CategoryGroupId = categoryGroupId;
	}

	public void setHasMandatoryQuestion(String hasMandatoryQuestion) {
		this.hasMandatoryQuestion = hasMandatoryQuestion;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsAdmincatagory(String isAdmincatagory) {
		this.isAdmincatagory = isAdmincatagory;
	}

	public void setMultipleSession(String multipleSession) {
		AllowMultipleSessions = multipleSession;
	}

	public void setNotApplicable(boolean notApplicable) {
		this.notApplicable = notApplicable;
	}

	public void setNumberofQuestion(int numberofQuestion) {
		this.numberofQuestion = numberofQuestion;
	}

	public void setQuestionCollection(Collection<Question> questionCollection) {
		this.questionCollection = questionCollection;
	}

	public void setQuestions(Questions questions) {
		this.questions = questions;
	}

	public void setSendEmail(String sendEmail) {
		SendEmail = sendEmail;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setmSendMaintenanceEmail(String mSendMaintenanceEmail) {
		this.mSendMaintenanceEmail = mSendMaintenanceEmail;
	}

}
