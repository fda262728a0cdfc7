/*
 * Key-press action that stores one key name, shows it as its summary and writes and reads it
 * through the keycode parameter.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionInputkey extends TestAction {

	private String keyName = "";

	public TestActionInputkey() {
		this(ActionType.inputkey);
	}

	/**
	 * Lets subclasses reuse the key-name handling under another ActionType.
	 */
	protected TestActionInputkey(ActionType type) {
		super(type);
	}

	public void setKeyName(String keyName) {
		this.keyName = clean(keyName);
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.scriptshowinTable.press");
	}

	@Override
	public String show() {
		return keyName;
	}

	@Override
	protected String params() {
		return kv("keycode", keyName);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// A map with no keycode entry leaves keyName null and makes parse return false.
		keyName = kv.get("keycode");
		return keyName != null;
	}
}
