/*
 * Assertion step that waits for a widget or a text, with a timeout that defaults to 30000.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionAssert extends TestWidgetAction {

	private String text = "";
	private int timeout = 30000;

	public TestActionAssert() {
		super(ActionType.assertfor);
	}

	public void setText(String text) {
		this.text = clean(text);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.scriptshowinTable.assert");
	}

	@Override
	public String show() {
		// With no text set, the display falls back to the parent's widget text.
		return text.isEmpty() ? super.show() : text;
	}

	@Override
	protected String params() {
		return super.params() + kv("text", text) + kv("timeout", timeout);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		super.parse(kv);
		// A missing timeout group makes parseInt throw NumberFormatException, which newInstance
		// turns into null. A missing text group also fails the parse.
		timeout = Integer.parseInt(kv.get("timeout"));
		text = kv.get("text");
		return text != null;
	}
}
