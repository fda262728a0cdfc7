/*
 * Parses a virtual key map and finds which key area, if any, contains a touch point.
 */
package com.testin.itestin.device.event;

import com.testin.itestin.device.IDeviceShell.KeyCode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualKeys {
	/**
	 * Each entry is 0x01 followed by key code, centre X, centre Y, width and height, stored in
	 * that order in a five-int array.
	 */
	private static final Pattern KEY = Pattern.compile("0x01:(\\d+):(\\d+):(\\d+):(\\d+):(\\d+)");

	private final List<int[]> keys = new ArrayList<int[]>();

	public VirtualKeys(String keyMap) {
		Matcher m = KEY.matcher(keyMap);
		while (m.find()) {
			int[] k = new int[5];
			for (int i = 0; i < 5; i++) {
				k[i] = Integer.parseInt(m.group(i + 1));
			}
			keys.add(k);
		}
	}

	public KeyCode getKey(float x, float y) {
		for (int[] k : keys) {
			// A point is inside when its distance from the centre is at most half the size on each
			// axis, e.g. centre 100 and width 60 cover 70 to 130. The first matching entry wins.
			if (Math.abs(x - k[1]) * 2 <= k[3] && Math.abs(y - k[2]) * 2 <= k[4]) {
				return EventDetector.keyOf(k[0]);
			}
		}
		return null;
	}
}
