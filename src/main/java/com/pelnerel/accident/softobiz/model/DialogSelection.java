/*
 * Bundles a session, an event session and three integer positions, so they can be passed around as
 * one Serializable object. The positions start at 0, so an unset index cannot be told apart from
 * index 0.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;

public class DialogSelection implements Serializable{
	
	public EventSession getEventSession() {
		return eventSession;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getIndex() {
		return index;
	}

	public int getMitem() {
		return mitem;
	}

	public AssessmentSession getSession() {
		return session;
	}

	public void setEventSession(EventSession eventSession) {
		this.eventSession = eventSession;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setMitem(int mitem) {
		this.mitem = mitem;
	}

	public void setSession(AssessmentSession session) {
		this.session = session;
	}

	private static final long serialVersionUID = 1L;
	
	private int frameIndex;
	private int index;
	private int mitem;
	/**
	 * References to the session objects, not copies of them, so edits made through them show up in
	 * the originals.
	 */
	private EventSession eventSession;
	private AssessmentSession session;

}
