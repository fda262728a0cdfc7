/*
 * Drag step holding a rotation plus start and end coordinates. It is written in the data group as
 * rotation,fromX,toX,fromY,toY, with four decimals per coordinate, so both x values come before
 * both y values.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class ActionDrag extends TestAction {

	private int rotation;
	private float fromX;
	private float toX;
	private float fromY;
	private float toY;

	public ActionDrag() {
		super(ActionType.local_drag);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setFromX(float fromX) {
		this.fromX = fromX;
	}

	public void setToX(float toX) {
		this.toX = toX;
	}

	public void setFromY(float fromY) {
		this.fromY = fromY;
	}

	public void setToY(float toY) {
		this.toY = toY;
	}

	@Override
	public String getActionName() {
		return i18n("testaction.getactionname.drag");
	}

	@Override
	public String show() {
		return rotation + "," + num(fromX) + "," + num(toX) + "," + num(fromY) + "," + num(toY);
	}

	@Override
	protected String params() {
		return kv("data", show());
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// The data must split into exactly five comma-separated parts. A wrong count or a bad
		// number throws, and newInstance turns that into null. For example,
		// 0,0.1000,0.9000,0.5000,0.5000 is a horizontal drag at half height.
		String[] v = split(kv.get("data"), 5);
		rotation = Integer.parseInt(v[0].trim());
		fromX = Float.parseFloat(v[1]);
		toX = Float.parseFloat(v[2]);
		fromY = Float.parseFloat(v[3]);
		toY = Float.parseFloat(v[4]);
		return true;
	}
}
