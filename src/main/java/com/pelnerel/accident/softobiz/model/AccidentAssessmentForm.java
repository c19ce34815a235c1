/*
 * Holds one assessment form, both as an ORMLite table row and as an element read with Simple XML,
 * so most fields carry both a column and an XML mapping. Some data exists in two shapes that this
 * class never copies between: the XML side uses the categoryGroups and supervisorDetails elements,
 * while the database side uses foreign collections that ORMLite fills from child rows. The
 * inActive flag and the generated mId are database-only. Attributes without required = false
 * (dateModified, defaultOutput, Downloadable, locationLookup, version) must be present, or Simple
 * XML fails to read the form.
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

@DatabaseTable(tableName = "AccidentAssessmentForm")
@ElementList
public class AccidentAssessmentForm implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Column-name constants shared by the annotations below. Changing one renames the column, so
	 * rows stored under the old name no longer map to the field.
	 */
	private static final String sendEmail = "SendEmail";
	private static final String downloadable = "DOWNLOADABLE";
	private static final String LOC_Lookup = "LOCATION_LOOKUP";
	private static final String DEFAULT_OUTPUT = "DEFAULT_OUTPUT";
	private static final String DATE_MODIFIED = "DATE_MODIFIED";
	private static final String FORMVERSION = "FORM_VERSION";
	private static final String FORMID = "ASSESSMENT_FORM_ID";
	private static final String ID = "ID";
	private static final String TITLE = "TITLE";

	/**
	 * This is read from a child element named AssessmentFormID, not from an attribute, and it is
	 * stored as text separate from the generated numeric mId.
	 */
	@DatabaseField(columnName = FORMID)
	@Element(name = "AssessmentFormID")
	private String assessmentFormID;

	/**
	 * Database-only collection that ORMLite fills from CategoryGroup rows whose FORM_ID foreign
	 * field points at this form; XML parsing leaves it untouched.
	 */
	@ForeignCollectionField
	private Collection<CategoryGroup> categoryGroupCollection;

	/**
	 * XML-only group container; it has no column, so it is lost when the form is saved and
	 * reloaded through ORMLite.
	 */
	@Element(name = "CategoryGroups")
	private CategoryGroups categoryGroups;

	@DatabaseField(columnName = DATE_MODIFIED)
	@Attribute(name = "dateModified")
	private String dateModified;

	/**
	 * Optional, and unlike the flags further down it has no initial value, so a form read without
	 * the attribute holds null.
	 */
	@DatabaseField(columnName = sendEmail)
	@Attribute(name = "SendEmail", required = false)
	private String mSendEmail;

	@DatabaseField(columnName = DEFAULT_OUTPUT)
	@Attribute(name = "defaultOutput")
	private String defaultOutput;

	@DatabaseField(columnName = "DEPARTMENT")
	@Attribute(name = "department", required = false)
	private String department;

	@DatabaseField(columnName = downloadable)
	@Attribute(name = "Downloadable")
	private String Downloadable;

	/**
	 * With no column name given, ORMLite names the column after the field; it stays 0 unless set,
	 * since no XML mapping fills it.
	 */
	@DatabaseField
	private int inActive;

	@DatabaseField(columnName = LOC_Lookup)
	@Attribute(name = "locationLookup")
	private String locationLookup;

	/**
	 * Flags are kept as text, not booleans; "False" stays when the optional attribute is absent
	 * from the XML.
	 */
	@DatabaseField(columnName = "SEND_MAINTENANCE_EMAIL")
	@Attribute(name = "SendMaintenanceEmail", required = false)
	private String mSendMaintenanceEmail = "False";

	@DatabaseField(columnName = "VideoRequested")
	@Attribute(name = "VideoRequested", required = false)
	private String mVideoRequested = "False";

	@DatabaseField(columnName = "EmployeePortalEnabled")
	@Attribute(name = "EmployeePortalEnabled", required = false)
	private String mPortalEnabled = "False";

	@DatabaseField(columnName = "EmployeeEmail")
	@Attribute(name = "EmployeeEmail", required = false)
	private String mEmployeeEmail = "False";

	/**
	 * Assigned by the database when the row is created, so it reads 0 on a form that has not been
	 * inserted yet.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private int mId;

	/**
	 * XML-only single supervisor element, while the collection below is the database-side list of
	 * supervisor rows.
	 */
	@Element(name = "SupervisorDetails")
	private SupervisorDetails supervisorDetails;

	@ForeignCollectionField
	private Collection<SupervisorDetails> supervisorDetailsCollection;

	@DatabaseField(columnName = TITLE)
	@Element(name = "Title")
	private String title;

	/**
	 * The attribute text is parsed as a float, so a non-numeric value fails the whole form.
	 */
	@DatabaseField(columnName = FORMVERSION)
	@Attribute(name = "version")
	private float version;

	public String getAssessmentFormID() {
		return assessmentFormID;
	}

	public Collection<CategoryGroup> getCategoryGroupCollection() {
		return categoryGroupCollection;
	}

	public CategoryGroups getCategoryGroups() {
		return categoryGroups;
	}

	public String getDateModified() {
		return dateModified;
	}

	public String getDefaultOutput() {
		return defaultOutput;
	}

	public String getDepartment() {
		// The XML attribute is optional, so a form parsed without it gives null here. The stored
		// value keeps its case, and only the returned copy is upper-cased.
		return department != null ? department.toUpperCase() : null;
	}

	public String getDownloadable() {
		return Downloadable;
	}

	public int getInActive() {
		return inActive;
	}

	public String getLocationLookup() {
		return locationLookup;
	}

	public SupervisorDetails getSupervisorDetails() {
		return supervisorDetails;
	}

	public Collection<SupervisorDetails> getSupervisorDetailsCollection() {
		return supervisorDetailsCollection;
	}

	public String getTitle() {
		return title;
	}

	public float getVersion() {
		return version;
	}

	public String getmEmployeeEmail() {
		return mEmployeeEmail;
	}

	public int getmId() {
		return mId;
	}

	public String getmPortalEnabled() {
		return mPortalEnabled;
	}

	public String getmSendEmail() {
		return mSendEmail;
	}

	public String getmSendMaintenanceEmail() {
		return mSendMaintenanceEmail;
	}

	public String getmVideoRequested() {
		return mVideoRequested;
	}

	public void setAssessmentFormID(String assessmentFormID) {
		this.assessmentFormID = assessmentFormID;
	}

	public void setCategoryGroupCollection(Collection<CategoryGroup> categoryGroupCollection) {
		this.categoryGroupCollection = categoryGroupCollection;
	}

	public void setCategoryGroups(CategoryGroups categoryGroups) {
		this.categoryGroups = categoryGroups;
	}

	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	public void setDefaultOutput(String defaultOutput) {
		this.defaultOutput = defaultOutput;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	/**
	 * The parameter has the same spelling as the column-name constant and shadows it here, so the
	 * right side is the argument, not the column name.
	 */
	public void setDownloadable(String downloadable) {
		Downloadable = downloadable;
	}

	public void setInActive(int inActive) {
		this.inActive = inActive;
	}

	public void setLocationLookup(String locationLookup) {
		this.locationLookup = locationLookup;
	}

	public void setSupervisorDetails(SupervisorDetails supervisorDetails) {
		this.supervisorDetails = supervisorDetails;
	}

	public void setSupervisorDetailsCollection(Collection<SupervisorDetails> supervisorDetailsCollection) {
		this.supervisorDetailsCollection = supervisorDetailsCollection;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public void setmEmployeeEmail(String mEmployeeEmail) {
		this.mEmployeeEmail = mEmployeeEmail;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public void setmPortalEnabled(String mPortalEnabled) {
		this.mPortalEnabled = mPortalEnabled;
	}

	public void setmSendEmail(String mSendEmail) {
		this.mSendEmail = mSendEmail;
	}

	public void setmSendMaintenanceEmail(String mSendMaintenanceEmail) {
		this.mSendMaintenanceEmail = mSendMaintenanceEmail;
	}

	public void setmVideoRequested(String mVideoRequested) {
		this.mVideoRequested = mVideoRequested;
	}

}
