/*
 * Holds one recognised gesture or key press: its kind, its action rule, its start and end times,
 * the touch samples that formed it and, for key events, the key. Start, end and centre points are
 * derived from the first and last samples, and an empty sample list reports the origin for each of
 * them.
 */
package com.testin.itestin.device.event;

import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.device.IDeviceShell;

import java.util.ArrayList;

public class Event {
	/**
	 * Values for type, as chosen by EventDetector when it classifies a finished touch or key
	 * press.
	 */
	public static final int CLICK = 0;
	public static final int LONG_CLICK = 1;
	public static final int DRAG = 2;
	public static final int KEY = 3;

	private final int type;
	private final ActionRule rule;
	private final long startTime;
	private final long endTime;
	private final ArrayList<Action> actionList;
	private final IDeviceShell.KeyCode keycode;

	/**
	 * The constructor is package-private, so events are built only within this package. The list
	 * is stored by reference.
	 */
	Event(int type, ActionRule rule, long startTime, long endTime, ArrayList<Action> actionList, IDeviceShell.KeyCode keycode) {
		this.type = type;
		this.rule = rule;
		this.startTime = startTime;
		this.endTime = endTime;
		this.actionList = actionList;
		this.keycode = keycode;
	}

	public int getType() {
		return type;
	}

	public ActionRule getRule() {
		return rule;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public ArrayList<Action> getActionList() {
		return actionList;
	}

	/**
	 * Key events carry an empty list, so they report (0, 0) here and in getEnd.
	 */
	public Pointer getStart() {
		return actionList.isEmpty() ? new Pointer(0, 0) : actionList.get(0).getPoint();
	}

	public Pointer getEnd() {
		return actionList.isEmpty() ? new Pointer(0, 0) : actionList.get(actionList.size() - 1).getPoint();
	}

	/**
	 * Returns the midpoint of the first and last samples, e.g. (100, 200) and (300, 600) give
	 * (200, 400). For a curved drag this point need not lie on the path.
	 */
	public Pointer getCenter() {
		Pointer s = getStart();
		Pointer e = getEnd();
		return new Pointer((s.getX() + e.getX()) / 2, (s.getY() + e.getY()) / 2);
	}

	public IDeviceShell.KeyCode getKeycode() {
		return keycode;
	}

	public String getKeyName() {
		return keycode == null ? null : keycode.name();
	}

	@Override
	public String toString() {
		// The trailing figure is the duration, endTime minus startTime.
		return String.format("Event[type=%d, rule=%s, key=%s, start=%s, end=%s, points=%d, %dms]", type, rule, keycode, getStart(), getEnd(),
				actionList.size(), endTime - startTime);
	}
}
