/*
 * In-memory summary of one category, with no database or XML mapping, carried through Java
 * serialization. AssessmentSession keeps a list of these as its unused groups.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.List;

public class CategoryModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String categoryId;
	/**
	 * Null until set, since no initial list is given.
	 */
	private List<String> ids;
	private boolean IsSelected;
	/**
	 * Both counts are plain ints starting at 0. This class never updates them, so it is up to
	 * callers to keep them current.
	 */
	private int mandatorycount;
	private int noOfAttempt;
	private boolean notApplicable;
	private String question;

	public String getCategoryId() {
		return categoryId;
	}

	public List<String> getIds() {
		return ids;
	}

	public int getMandatorycount() {
		return mandatorycount;
	}

	public int getNoOfAttempt() {
		return noOfAttempt;
	}

	public String getQuestion() {
		return question;
	}

	public boolean isNotApplicable() {
		return notApplicable;
	}

	public boolean isSelected() {
		return IsSelected;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public void setIsSelected(boolean IsSelected) {
		this.IsSelected = IsSelected;
	}

	public void setMandatorycount(int mandatorycount) {
		this.mandatorycount = mandatorycount;
	}

	public void setNoOfAttempt(int noOfAttempt) {
		this.noOfAttempt = noOfAttempt;
	}

	public void setNotApplicable(boolean notApplicable) {
		this.notApplicable = notApplicable;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

}
