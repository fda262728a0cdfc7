/*
 * Holds one sampled touch position and the time, in milliseconds, at which it was recorded.
 */
package com.testin.itestin.device.event;

public class Action {
	private final Pointer point;
	private final long time;

	public Action(Pointer point, long time) {
		this.point = point;
		this.time = time;
	}

	public Pointer getPoint() {
		return point;
	}

	public long getTime() {
		return time;
	}
}
