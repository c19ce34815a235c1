/*
 * Joins an assessment session to one category group, with that event's own collection of
 * questions. Nothing here is persisted, and the id is only what callers assign.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class EventSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private AssessmentSession session;
	private CategoryGroup categoryGroup;
	/**
	 * Starts empty so questions can be added at once; the setter can swap in any Collection,
	 * including null.
	 */
	private Collection<Question> formQuestions = new ArrayList<Question>();

	public CategoryGroup getCategoryGroup() {
		return categoryGroup;
	}

	public Collection<Question> getFormQuestions() {
		return formQuestions;
	}

	public int getId() {
		return id;
	}

	public AssessmentSession getSession() {
		return session;
	}

	public void setCategoryGroup(CategoryGroup categoryGroup) {
		this.categoryGroup = categoryGroup;
	}

	public void setFormQuestions(Collection<Question> formQuestions) {
		this.formQuestions = formQuestions;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSession(AssessmentSession session) {
		this.session = session;
	}

}
