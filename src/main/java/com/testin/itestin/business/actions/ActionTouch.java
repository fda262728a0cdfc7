/*
 * Single touch at x,y together with the screen rotation, written in the data group as rotation,x,y
 * with four decimals per coordinate.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class ActionTouch extends TestAction {

	private int rotation;
	private float x;
	private float y;

	public ActionTouch() {
		super(ActionType.local_touch);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.scriptshowinTable.touch");
	}

	@Override
	public String show() {
		return rotation + "," + num(x) + "," + num(y);
	}

	@Override
	protected String params() {
		return kv("data", show());
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// The data needs exactly three parts. For example, [data/1,0.2500,0.7500] gives rotation 1
		// at a quarter across and three quarters down. A wrong count throws, and newInstance turns
		// that into null.
		String[] v = split(kv.get("data"), 3);
		rotation = Integer.parseInt(v[0].trim());
		x = Float.parseFloat(v[1]);
		y = Float.parseFloat(v[2]);
		return true;
	}
}
