/*
 * Tracks one run of filling in a form, from start through submission and upload. Only the fields
 * with DatabaseField are stored by ORMLite. The lists, the selection and video flags, and the
 * email body live only in memory or in Java serialization. The getters return the live lists, so
 * callers that add to them change this session's state directly.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class AssessmentSession implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Not persisted, so it is empty again after a reload from the database.
	 */
	private String emailBodyMessage;
	@DatabaseField(columnName = "STATUS")
	private String assessmentStatus;

	/**
	 * Allowed values for assessmentStatus, stored as plain text in STATUS and compared as strings;
	 * nothing in this class rejects other values. The waiting status contains spaces, so matches
	 * need the exact text.
	 */
	public static final String STATUS_COMPLETED = "COMPLETED";
	public static final String STATUS_UPLOADING = "UPLOADING";
	public static final String STATUS_SUBMITTED = "SUBMITTED";
	public static final String STATUS_SUBMITTING = "SUBMITTING";
	public static final String STATUS_PAUSED = "PAUSED";
	public static final String STATUS_ERROR = "ERROR";
	public static final String STATUS_WAITING_FOR_INTERNET = "WAITING FOR INTERNET";
	public static final String STATUS_DELETED = "DELETED";

	@DatabaseField(columnName = "END_TIME")
	private String endTime;

	@DatabaseField(columnName = "errorMessage")
	private String errorMessage;

	@DatabaseField(columnName = "FORM_ID")
	private int formId;

	@DatabaseField(columnName = "FORM_NAME")
	private String formName;

	/**
	 * Starts as an empty list so callers can add without a null check, though the setter may
	 * replace it with anything, including null.
	 */
	private ArrayList<EmbedRecommendItem> mGroupCheckedList = new ArrayList<EmbedRecommendItem>();

	/**
	 * Generated by the database on insert; 0 before the row exists.
	 */
	@DatabaseField(columnName = "ID", generatedId = true)
	private int id;

	/**
	 * Not persisted; both setIsSelected and setSelected write this one field.
	 */
	private boolean isSelected;

	private ArrayList<EmbedRecommendItem> mManagerCheckedList = new ArrayList<EmbedRecommendItem>();
	@DatabaseField(columnName = "OBJECT_PATH")
	private String object_path;

	@DatabaseField(columnName = "START_TIME")
	private String startTime;

	@DatabaseField(columnName = "SUPERVISOR_ID")
	private String supervisor_id;

	@DatabaseField(columnName = "SUPERVISOR_NAME")
	private String supervisor_name;

	@DatabaseField(columnName = "TRANSFER_ID")
	private int transferId;

	/**
	 * In-memory list of CategoryModel entries, starting empty and not stored in the database.
	 */
	private List<CategoryModel> unusedGroups = new ArrayList<CategoryModel>();

	/**
	 * A float column, so the scale of the value is set by the code that writes it, not by this
	 * class.
	 */
	@DatabaseField(columnName = "UPLOAD_PROGRESS")
	private float uploadProgress;

	/**
	 * The column is created with the default text Saved, which is separate from the status
	 * constants above.
	 */
	@DatabaseField(columnName = "UPLOAD_STATUS", defaultValue = "Saved")
	private String uploadStatus;

	/**
	 * Package-private and not persisted, so it is reset to false when the session is loaded from
	 * the database.
	 */
	boolean videoRequested;

	/**
	 * Event, group and supervisor lists start empty, are held only in memory, and are returned as
	 * live references by their getters.
	 */
	private ArrayList<EventSession> eventSessions = new ArrayList<EventSession>();

	private ArrayList<CategoryGroup> categoryGroup = new ArrayList<CategoryGroup>();

	private ArrayList<SupervisorDetails> supervisorDetails = new ArrayList<SupervisorDetails>();

	public String getAssessmentStatus() {
		return assessmentStatus;
	}

	public ArrayList<CategoryGroup> getCategoryGroup() {
		return categoryGroup;
	}

	public String getEmailBodyMessage() {
		return emailBodyMessage;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public ArrayList<EventSession> getEventSessions() {
		return eventSessions;
	}

	public int getFormId() {
		return formId;
	}

	public String getFormName() {
		return formName;
	}

	public ArrayList<EmbedRecommendItem> getGroupCheckedList() {
		return mGroupCheckedList;
	}

	public int getId() {
		return id;
	}

	public ArrayList<EmbedRecommendItem> getManagerCheckedList() {
		return mManagerCheckedList;
	}

	public String getObject_path() {
		return object_path;
	}

	public String getStartTime() {
		return startTime;
	}

	public ArrayList<SupervisorDetails> getSupervisorDetails() {
		return supervisorDetails;
	}

	public String getSupervisor_id() {
		return supervisor_id;
	}

	public String getSupervisor_name() {
		return supervisor_name;
	}

	public int getTransferId() {
		return transferId;
	}

	public List<CategoryModel> getUnusedGroups() {
		return unusedGroups;
	}

	public float getUploadProgress() {
		return uploadProgress;
	}

	public String getUploadStatus() {
		return uploadStatus;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public boolean isVideoRequested() {
		return videoRequested;
	}

	public void setAssessmentStatus(String assessmentStatus) {
		this.assessmentStatus = assessmentStatus;
	}

	public void setCategoryGroup(ArrayList<CategoryGroup> categoryGroup) {
		this.categoryGroup = categoryGroup;
	}

	public void setEmailBodyMessage(String emailBodyMessage) {
		this.emailBodyMessage = emailBodyMessage;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setEventSessions(ArrayList<EventSession> eventSessions) {
		this.eventSessions = eventSessions;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setGroupCheckedList(ArrayList<EmbedRecommendItem> mGroupCheckedList) {
		this.mGroupCheckedList = mGroupCheckedList;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Same effect as setSelected below; either name may be used.
	 */
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setManagerCheckedList(ArrayList<EmbedRecommendItem> mManagerCheckedList) {
		this.mManagerCheckedList = mManagerCheckedList;
	}

	public void setObject_path(String object_path) {
		this.object_path = object_path;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setSupervisorDetails(ArrayList<SupervisorDetails> supervisorDetails) {
		this.supervisorDetails = supervisorDetails;
	}

	public void setSupervisor_id(String supervisor_id) {
		this.supervisor_id = supervisor_id;
	}

	public void setSupervisor_name(String supervisor_name) {
		this.supervisor_name = supervisor_name;
	}

	public void setTransferId(int transferId) {
		this.transferId = transferId;
	}

	public void setUnusedGroups(List<CategoryModel> unusedGroups) {
		this.unusedGroups = unusedGroups;
	}

	public void setUploadProgress(float uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public void setVideoRequested(boolean videoRequested) {
		this.videoRequested = videoRequested;
	}

}
