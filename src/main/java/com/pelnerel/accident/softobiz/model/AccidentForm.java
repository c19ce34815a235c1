/*
 * Root element for an AccidentForm document; each inline AccidentAssessmentForm child becomes one
 * entry in the list.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AccidentForm")
public class AccidentForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Because the list is optional and inline, a document with no form children leaves the field
	 * null rather than empty.
	 */
	@ElementList(required = false, inline = true, entry = "AccidentAssessmentForm")
	private List<AccidentAssessmentForm> accidentAssessmentForm;

	public List<AccidentAssessmentForm> getAccidentAssessmentForm() {
		return accidentAssessmentForm;
	}

	public void setAccidentAssessmentForm(List<AccidentAssessmentForm> accidentAssessmentForm) {
		this.accidentAssessmentForm = accidentAssessmentForm;
	}

}
