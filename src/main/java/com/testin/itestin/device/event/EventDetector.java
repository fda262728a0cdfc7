/*
 * Turns the raw input events streamed by the device's getevent command into Event objects for an
 * EventListener. start first parses the device listing to find the touch device and its X/Y
 * coordinate ranges, then follows the event stream on a pool thread until stop clears the session
 * token. Each line goes through handleLine, which tracks hardware key presses and touch state. At
 * every SYN_REPORT, sync records a scaled point while a finger is down, and finish classifies the
 * completed track as a virtual key, click, long click or drag.
 */
package com.testin.itestin.device.event;

import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.IDeviceShell.KeyCode;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.itestin.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EventDetector {
	static Logger log = Logger.getLogger(EventDetector.class);

	/**
	 * Minimum press duration, in ms, for a touch without movement to count as a long click.
	 */
	static final long LONG_CLICK_TIME = 500;
	/**
	 * Matches a getevent -lt line such as "[ 1234.567890] /dev/input/event1: EV_ABS
	 * ABS_MT_POSITION_X 000001a4". Groups 1 and 2 are the optional timestamp, group 3 is the
	 * device, and groups 4 to 6 are type, code and value.
	 */
	private static final Pattern LINE = Pattern.compile("^\\s*(?:\\[\\s*(\\d+)\\.(\\d+)\\]\\s*)?(\\S+):\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)");
	/**
	 * Captures the device path at the head of each block once the listing has been split on "add
	 * device".
	 */
	private static final Pattern DEVICE = Pattern.compile("^\\s*\\d+:\\s*(\\S+)");
	/**
	 * Captures the axis letter and its min and max from a multitouch position line of getevent -p
	 * -l.
	 */
	private static final Pattern RANGE = Pattern.compile("ABS_MT_POSITION_([XY])\\s*:.*?min\\s+(-?\\d+),\\s*max\\s+(-?\\d+)");

	private final DeviceInfo deviceInfo;
	private final EventListener listener;
	/**
	 * Token for the running reader. The reader thread stops once the field no longer equals the
	 * token it captured, and the field is volatile because that thread reads it.
	 */
	private volatile Object session;
	private VirtualKeys virtualKeys;
	private String touchDevice;
	/**
	 * Holds X min, X max, Y min and Y max in that order. While it is all zero, scale returns raw
	 * values unchanged.
	 */
	private final int[] range = new int[4];
	/**
	 * Last raw axis values, in device units, held until the next SYN_REPORT.
	 */
	private int rawX, rawY;
	private boolean down;
	/**
	 * Points of the touch in progress; null between touches.
	 */
	private ArrayList<Action> track;
	/**
	 * Time of the latest hardware key DOWN, used as the start of the KEY event emitted on its UP.
	 */
	private long keyDownTime;

	public EventDetector(DeviceInfo deviceInfo, EventListener listener) {
		this.deviceInfo = deviceInfo;
		this.listener = listener;
	}

	public synchronized void start() {
		// Calling start while a session is active does nothing.
		if (session != null) {
			return;
		}
		// The reader compares against this local token, so after a stop and a new start the old
		// reader cancels without touching the new session.
		final Object me = session = new Object();
		virtualKeys = deviceInfo.getVirtualkeys();
		track = null;
		down = false;
		ThreadPool.execute(() -> {
			// The device listing is parsed first, so touchDevice and range are set before any
			// event line is handled.
			readDevices(deviceInfo.getDeviceShell().executeShellCommand("getevent -p -l", 5000).getContent());
			deviceInfo.getDeviceShell().executeShellCommand("getevent -lt", new MultiLineReceiver() {
				@Override
				public void processNewLines(String[] lines) {
					for (String line : lines) {
						handleLine(line);
					}
				}

				@Override
				public boolean isCancelled() {
					return session != me;
				}
			}, 0);
			// The session is cleared only if it is still this one. Without the check, an old
			// reader ending late would null a newer session that is still running.
			synchronized (EventDetector.this) {
				if (session == me) {
					session = null;
				}
			}
			log.info("Screen event detector ended.");
		});
	}

	public synchronized void stop() {
		session = null;
	}

	/**
	 * Walks the listing device by device and keeps the first device that reports two position
	 * axes, storing its path. range is written for every matched axis, including axes in blocks
	 * that are then skipped. If no device qualifies, touchDevice keeps its previous value.
	 */
	void readDevices(String text) {
		if (text == null) {
			return;
		}
		for (String block : text.split("add device")) {
			Matcher r = RANGE.matcher(block);
			int found = 0;
			while (r.find()) {
				// X fills slots 0 and 1; Y fills slots 2 and 3.
				int i = r.group(1).equals("X") ? 0 : 2;
				range[i] = Integer.parseInt(r.group(2));
				range[i + 1] = Integer.parseInt(r.group(3));
				found++;
			}
			Matcher d = DEVICE.matcher(block);
			if (found >= 2 && d.find()) {
				touchDevice = d.group(1);
				return;
			}
		}
	}

	void handleLine(String line) {
		Matcher m = LINE.matcher(line);
		if (!m.find()) {
			return;
		}
		// A timestamp in seconds and microseconds becomes milliseconds, e.g. [1234.567890] gives
		// 1234*1000 + 567890/1000 = 1234567. Lines without a timestamp use the host clock.
		long time = m.group(1) == null ? System.currentTimeMillis()
				: Long.parseLong(m.group(1)) * 1000 + Long.parseLong(m.group(2)) / 1000;
		String code = m.group(5);
		String value = m.group(6);
		KeyCode key = keyOf(code);
		// Hardware keys are accepted from any device, but touch codes only from the chosen touch
		// device, or from every device when none was found.
		if (key != null && m.group(4).equals("EV_KEY")) {
			// Both the labelled and the hex form of the value are accepted.
			if (value.equals("DOWN") || value.equals("00000001")) {
				keyDownTime = time;
			} else if (value.equals("UP") || value.equals("00000000")) {
				// The start time is the last DOWN seen; if no DOWN came first, keyDownTime keeps
				// its earlier value.
				emit(new Event(Event.KEY, ActionRule.shortaction, keyDownTime, time, new ArrayList<Action>(), key));
			}
		} else if (touchDevice == null || touchDevice.equals(m.group(3))) {
			if (code.equals("BTN_TOUCH")) {
				down = value.equals("DOWN") || value.equals("00000001");
			} else if (code.equals("ABS_MT_TRACKING_ID")) {
				// A tracking id of ffffffff ends the contact; any other id starts or continues
				// one.
				down = !value.equals("ffffffff");
			} else if (code.equals("ABS_MT_POSITION_X")) {
				// Values are hex. Parsing as long and then casting turns ffffffff into -1 instead
				// of throwing, as Integer.parseInt would.
				rawX = (int) Long.parseLong(value, 16);
			} else if (code.equals("ABS_MT_POSITION_Y")) {
				rawY = (int) Long.parseLong(value, 16);
			} else if (code.equals("SYN_REPORT")) {
				// SYN_REPORT closes a batch of axis updates, so at most one point is sampled per
				// batch.
				sync(time);
			}
		}
	}

	/**
	 * While a finger is down, appends the latest position scaled to screen pixels. On the first
	 * report after release it finishes and clears the track; reports made while up with no track
	 * do nothing.
	 */
	private void sync(long time) {
		if (down) {
			if (track == null) {
				track = new ArrayList<Action>();
			}
			track.add(new Action(new Pointer(scale(rawX, range[0], range[1], deviceInfo.getScreenDpiWidth()),
					scale(rawY, range[2], range[3], deviceInfo.getScreenDpiHeight())), time));
		} else if (track != null) {
			finish(track, time);
			track = null;
		}
	}

	private void finish(ArrayList<Action> points, long time) {
		Pointer start = points.get(0).getPoint();
		Pointer end = points.get(points.size() - 1).getPoint();
		long startTime = points.get(0).getTime();
		// Movement tolerance is one fiftieth of the larger screen dimension plus one, e.g. a
		// 1080x1920 screen gives 1920/50 + 1 = 39.4 pixels.
		float slop = Math.max(deviceInfo.getScreenDpiWidth(), deviceInfo.getScreenDpiHeight()) / 50f + 1;
		boolean moved = false;
		// Any sample farther than slop from the first point marks the touch as moved, even if it
		// later returns to its start.
		for (Action a : points) {
			moved |= Math.hypot(a.getPoint().getX() - start.getX(), a.getPoint().getY() - start.getY()) > slop;
		}
		// A touch that begins inside a virtual key area becomes a KEY event whatever its movement
		// or duration.
		KeyCode key = virtualKeys == null ? null : virtualKeys.getKey(start.getX(), start.getY());
		if (key != null) {
			emit(new Event(Event.KEY, ActionRule.shortaction, startTime, time, new ArrayList<Action>(), key));
		} else if (!moved) {
			// For example, 600 ms without movement gives a long click; exactly 500 ms also counts
			// as long.
			boolean longClick = time - startTime >= LONG_CLICK_TIME;
			emit(new Event(longClick ? Event.LONG_CLICK : Event.CLICK, longClick ? ActionRule.longaction : ActionRule.shortaction,
					startTime, time, points, null));
		} else {
			float dx = end.getX() - start.getX();
			float dy = end.getY() - start.getY();
			// Direction follows the larger of the net horizontal and vertical offsets, and ties go
			// to the vertical axis. For example, dx = -200 and dy = 50 give left.
			ActionRule rule = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? ActionRule.right : ActionRule.left)
					: (dy > 0 ? ActionRule.down : ActionRule.up);
			emit(new Event(Event.DRAG, rule, startTime, time, points, null));
		}
	}

	/**
	 * Listener exceptions are logged and swallowed so that a failing handler does not end the
	 * reader loop.
	 */
	private void emit(Event event) {
		try {
			listener.handleEvent(event);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Maps raw from [min, max] onto [0, size), e.g. raw 2048 with min 0, max 4095 and size 1080
	 * gives 2048*1080/4096 = 540. Without a valid range or a positive size, the raw value is
	 * returned unchanged.
	 */
	private static float scale(int raw, int min, int max, int size) {
		return max > min && size > 0 ? (float) (raw - min) * size / (max - min + 1) : raw;
	}

	/**
	 * Maps getevent key labels to key codes and returns null for keys not tracked.
	 */
	static KeyCode keyOf(String label) {
		switch (label) {
		case "KEY_BACK":
			return KeyCode.BACK;
		case "KEY_MENU":
			return KeyCode.MENU;
		case "KEY_HOME":
		case "KEY_HOMEPAGE":
			return KeyCode.HOME;
		case "KEY_SEARCH":
			return KeyCode.SEARCH;
		default:
			return null;
		}
	}

	/**
	 * Maps the numeric key codes used in virtual key maps to the same keys as the label form.
	 */
	static KeyCode keyOf(int scanCode) {
		switch (scanCode) {
		case 158:
			return KeyCode.BACK;
		case 139:
			return KeyCode.MENU;
		case 102:
		case 172:
			return KeyCode.HOME;
		case 217:
			return KeyCode.SEARCH;
		default:
			return null;
		}
	}
}
