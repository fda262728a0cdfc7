/*
 * Text-typing step whose only value is kept in a single text group.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class RemoteActionType extends TestAction {

	private String text = "";

	public RemoteActionType() {
		super(ActionType.remote_type);
	}

	public void setText(String text) {
		this.text = clean(text);
	}

	/**
	 * Stores only the length as the text, replacing any earlier text; for example, 8 becomes "8".
	 */
	public void setLen(int len) {
		this.text = String.valueOf(len);
	}

	@Override
	public String getActionName() {
		return textName();
	}

	@Override
	public String show() {
		return text;
	}

	@Override
	protected String params() {
		return kv("text", text);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		text = kv.get("text");
		// A line without a text group fails to parse.
		return text != null;
	}
}
