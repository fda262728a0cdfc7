/*
 * Sends a 500 ms swipe through the device shell. drag takes both X values, then both Y values, and
 * reorders them into from-point, to-point order for the command.
 */
package com.testin.itestin.device;

public class Scroller {
	IDeviceShell shell;

	public Scroller(IDeviceShell shell) {
		this.shell = shell;
	}

	public void drag(int fromX, int toX, int fromY, int toY) {
		shell.executeShellCommand(String.format("input swipe %d %d %d %d 500", fromX, fromY, toX, toY), 5000);
	}
}
