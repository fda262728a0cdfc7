package com.testin.itestin.device.event;

import static org.junit.Assert.assertEquals;

import com.testin.TestEnv;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** EventDetector turns `getevent -lt` lines of the touch screen and the keys into clicks, long clicks, drags and keys. */
public class EventDetectorTest {
	static final String TS = "/dev/input/event1", KEYS = "/dev/input/event0";

	@Test
	public void geteventLinesBecomeEvents() throws Exception {
		TestEnv.start();
		DeviceInfo d = DevicesManager.getDevice();
		List<Event> got = new CopyOnWriteArrayList<Event>();
		EventDetector ed = new EventDetector(d, got::add);
		ed.readDevices(d.getDeviceShell().executeShellCommand("getevent -p -l", 5000).getContent());

		// Timestamps are in microseconds, and each gesture starts 100 ms after the previous one so
		// none overlap.
		touch(ed, 100_000, 80, new int[] { 240, 400 });
		// Held for 700 ms with a few pixels of movement, this is reported as a long click at the
		// centre of the two points: (100+104)/2=102 and (200+203)/2=201.5.
		touch(ed, 200_000, 700, new int[] { 100, 200 }, new int[] { 104, 203 });
		// Y falls by 300 px while X moves by 5, so this is up; its centre (242.5, 450) is the
		// midpoint of the first and last points.
		touch(ed, 300_000, 300, new int[] { 240, 600 }, new int[] { 242, 450 }, new int[] { 245, 300 });
		touch(ed, 400_000, 300, new int[] { 100, 300 }, new int[] { 400, 310 });
		line(ed, 500_000, "/dev/input/event2", "EV_ABS", "ABS_MT_TRACKING_ID", "00000005");
		line(ed, 500_000, "/dev/input/event2", "EV_SYN", "SYN_REPORT", "00000000");
		line(ed, 600_000, KEYS, "EV_KEY", "KEY_BACK", "DOWN");
		line(ed, 600_100, KEYS, "EV_KEY", "KEY_BACK", "UP");
		line(ed, 700_000, KEYS, "EV_KEY", "KEY_MENU", "00000001");
		line(ed, 700_100, KEYS, "EV_KEY", "KEY_MENU", "00000000");
		assertEquals("[0 shortaction (240.0, 400.0) null, 1 longaction (102.0, 201.5) null, 2 up (242.5, 450.0) null, 2 right (250.0, 305.0) null,"
				+ " 3 shortaction (0.0, 0.0) BACK, 3 shortaction (0.0, 0.0) MENU]", show(got));
	}

	private static String show(List<Event> events) {
		StringBuilder b = new StringBuilder();
		for (Event e : events)
			b.append(b.length() == 0 ? "[" : ", ").append(e.getType() + " " + e.getRule() + " " + e.getCenter() + " " + e.getKeycode());
		return b.append("]").toString();
	}

	/** One finger down at the points in turn (10 ms apart), lifted after ms. */
	private static void touch(EventDetector ed, long us, long ms, int[]... points) {
		line(ed, us, TS, "EV_ABS", "ABS_MT_TRACKING_ID", "00000001");
		line(ed, us, TS, "EV_KEY", "BTN_TOUCH", "DOWN");
		for (int i = 0; i < points.length; i++) {
			// Coordinates are written as 8-digit hex, the way getevent prints them.
			line(ed, us + i * 10_000, TS, "EV_ABS", "ABS_MT_POSITION_X", String.format("%08x", points[i][0]));
			line(ed, us + i * 10_000, TS, "EV_ABS", "ABS_MT_POSITION_Y", String.format("%08x", points[i][1]));
			line(ed, us + i * 10_000, TS, "EV_SYN", "SYN_REPORT", "00000000");
		}
		line(ed, us + ms * 1000, TS, "EV_ABS", "ABS_MT_TRACKING_ID", "ffffffff");
		line(ed, us + ms * 1000, TS, "EV_KEY", "BTN_TOUCH", "UP");
		line(ed, us + ms * 1000, TS, "EV_SYN", "SYN_REPORT", "00000000");
	}

	private static void line(EventDetector ed, long us, String dev, String type, String code, String value) {
		// Seconds are padded to 8 places and microseconds to 6 digits; for example, 600_100 us
		// gives [       0.600100].
		ed.handleLine(String.format("[%8d.%06d] %s: %-12s %-20s %-20s", us / 1000_000, us % 1000_000, dev, type, code, value));
	}
}
