/*
 * Note action holding free text, written under the text key and shown as it is; it reports false
 * from isForDevice.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionNote extends TestAction {

	private String note = "";

	public TestActionNote() {
		super(ActionType.note);
	}

	public void setNote(String note) {
		this.note = clean(note);
	}

	@Override
	public boolean isForDevice() {
		return false;
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.menuitem5");
	}

	@Override
	public String show() {
		return note;
	}

	@Override
	protected String params() {
		return kv("text", note);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// A missing text entry leaves note null and makes parse return false.
		note = kv.get("text");
		return note != null;
	}
}
