/*
 * Screen position in float pixels, as produced by EventDetector's scaling.
 */
package com.testin.itestin.device.event;

public class Pointer {
	private final float x;
	private final float y;

	public Pointer(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/**
	 * True only at exactly (0, 0), which Event reports for an empty sample list.
	 */
	public boolean isZero() {
		return x == 0 && y == 0;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
