/*
 * Holds an address with latitude and longitude as text, for Java serialization only. Nothing here
 * parses or checks the coordinates, so any string is accepted.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;

public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;
	private String latitute;
	private String longitute;

	public String getAddress() {
		return address;
	}

	public String getLatitute() {
		return latitute;
	}

	public String getLongitute() {
		return longitute;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLatitute(String latitute) {
		this.latitute = latitute;
	}

	public void setLongitute(String longitute) {
		this.longitute = longitute;
	}

}
