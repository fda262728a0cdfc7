/*
 * Widget action carrying a text to enter, written after the widget's own parameters under the key
 * text.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionInputtext extends TestWidgetAction {

	private String text = "";

	public TestActionInputtext() {
		super(ActionType.inputtext);
	}

	public void setText(String text) {
		this.text = clean(text);
	}

	public void setLen(int len) {
		// Replaces any text with the decimal form of len, so setLen(12) stores "12".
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
		return super.params() + kv("text", text);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// The widget fields are restored first, so the result is false when text is missing even
		// though those fields were already set.
		super.parse(kv);
		text = kv.get("text");
		return text != null;
	}
}
