/*
 * Turns one coordinate-script step, given as an action name and its data string, into an Android
 * shell command and runs it on the device with a 30 second timeout. Touch actions convert screen
 * fractions to pixels through touchCommand. sleep and note run no command and return the new
 * Message as it was created.
 */
package com.testin.itestin.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CoordScriptHandler {
	static Logger log = Logger.getLogger(CoordScriptHandler.class);

	public static Message runCmd(DeviceInfo deviceInfo, String act, String data) {
		log.info("Run coordinate command " + act + ":" + data);
		Message msg = new Message();
		String cmd = null;
		try {
			switch (act) {
			case "touch":
			case "doubletouch":
			case "longtouch":
				cmd = touchCommand(deviceInfo, act, data);
				break;
			case "press":
				cmd = "input keyevent " + Integer.parseInt(data.trim());
				break;
			case "input":
				// A leading %username%, %password% or %randomtext% tag is removed. The rest is
				// wrapped in single quotes, with each quote written as '\'' so the shell passes
				// the text literally.
				String text = data.replaceFirst("^%(username|password|randomtext)%", "");
				cmd = "am broadcast -a ADB_INPUT_TEXT --es msg '" + text.replace("'", "'\\''") + "'";
				break;
			case "launch":
				if (!data.trim().isEmpty()) {
					cmd = "am start -n " + data.trim();
				}
				break;
			case "sleep":
				Utils.sleep(Long.parseLong(data.trim()));
				break;
			case "note":
				break;
			default:
				msg.setStatus(20);
				msg.setContent("Unknown command: " + act);
				return msg;
			}
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			msg.setStatus(20);
			msg.setContent("Invalid command " + act + ":" + data);
			return msg;
		}
		if (cmd != null) {
			msg = deviceInfo.getDeviceShell().executeShellCommand(cmd, 30000);
			// A double touch runs the same tap twice, and the second tap runs only if the first
			// returned status 0.
			if (act.equals("doubletouch") && msg.getStatus() == 0) {
				msg = deviceInfo.getDeviceShell().executeShellCommand(cmd, 30000);
			}
		}
		return msg;
	}

	/**
	 * Element 0 of the array is skipped. Each later element is either a one-value duration in ms
	 * or an x,y pair of screen fractions. For example, on a 1080x1920 screen, [0.5,0.25] becomes
	 * the pixel 540,480.
	 */
	private static String touchCommand(DeviceInfo deviceInfo, String act, String data) {
		JSONArray array = JSON.parseArray(data);
		int w = deviceInfo.getScreenDpiWidth();
		int h = deviceInfo.getScreenDpiHeight();
		long duration = 300;
		List<int[]> points = new ArrayList<int[]>();
		for (int i = 1; i < array.size(); i++) {
			JSONArray item = array.getJSONArray(i);
			if (item.size() == 1) {
				duration = item.getLongValue(0);
			} else {
				points.add(new int[] { Math.round(item.getFloatValue(0) * w), Math.round(item.getFloatValue(1) * h) });
			}
		}
		int[] from = points.get(0);
		int[] to = points.get(points.size() - 1);
		String tap = "input tap " + from[0] + " " + from[1];
		if (act.equals("longtouch")) {
			return String.format("input swipe %d %d %d %d %d", from[0], from[1], from[0], from[1], duration);
		}
		// If the first and last points round to the same pixel, the step is a tap. Otherwise it is
		// a swipe from the first point to the last over the duration, which defaults to 300 ms,
		// and any middle points are ignored. A long touch is a swipe that starts and ends on the
		// first point.
		if (act.equals("doubletouch") || from[0] == to[0] && from[1] == to[1]) {
			return tap;
		}
		return String.format("input swipe %d %d %d %d %d", from[0], from[1], to[0], to[1], duration);
	}
}
