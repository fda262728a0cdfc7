/*
 * Delay action holding a time as an int, written under the time key, shown as its decimal string
 * and reported false from isForDevice.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionSleep extends TestAction {

	private int sleep;

	public TestActionSleep() {
		super(ActionType.sleep);
	}

	public void setSleep(int sleep) {
		this.sleep = sleep;
	}

	@Override
	public boolean isForDevice() {
		return false;
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.scriptshowinTable.delay");
	}

	@Override
	public String show() {
		return String.valueOf(sleep);
	}

	@Override
	protected String params() {
		return kv("time", sleep);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// Parse returns true whenever it returns; a missing or non-numeric time entry throws
		// NumberFormatException from Integer.parseInt.
		sleep = Integer.parseInt(kv.get("time"));
		return true;
	}
}
