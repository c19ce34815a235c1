/*
 * One XML field element with six text attributes, read by Simple XML and not stored in the
 * database. Each attribute is required, so an element missing any of them fails to parse.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "autoPopulate")
	private String autoPopulate;

	@Attribute(name = "input")
	private String input;

	@Attribute(name = "label")
	private String label;

	@Attribute(name = "page")
	private String page;

	@Attribute(name = "type")
	private String type;

	/**
	 * The value is kept as text whatever the type attribute says, so callers convert it
	 * themselves.
	 */
	@Attribute(name = "value")
	private String value;


	public String getAutoPopulate() {
		return autoPopulate;
	}

	public String getInput() {
		return input;
	}

	public String getLabel() {
		return label;
	}

	public String getPage() {
		return page;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setAutoPopulate(String autoPopulate) {
		this.autoPopulate = autoPopulate;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
