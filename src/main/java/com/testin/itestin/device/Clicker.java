package com.testin.itestin.device;

/**
 * Taps through the device shell's input command, with a 5000 timeout on each call.
 */
public class Clicker {
	IDeviceShell shell;

	public Clicker(IDeviceShell shell) {
		this.shell = shell;
	}

	public void click(int x, int y) {
		shell.executeShellCommand(String.format("input tap %d %d", x, y), 5000);
	}

	public void longClick(int x, int y) {
		// A long press is sent as a 1000 ms swipe that starts and ends on the same point.
		shell.executeShellCommand(String.format("input swipe %d %d %d %d 1000", x, y, x, y), 5000);
	}
}
