/*
 * Daemon thread that polls the current device once a second and shows a connected or disconnected
 * message in the bottom bar. Text is pushed only when it differs from the last shown, so an
 * unchanged prompt is not re-sent each second. The loop never ends, and because the thread is a
 * daemon it does not hold the JVM open.
 */
package com.testin.itestin.util;

import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.javafx.Main;
import com.testin.javafx.ui.include.BottomController;

public class MessageQueue extends Thread {
	private final BottomController bottom;

	public MessageQueue(BottomController bottom) {
		super("MessageQueue");
		setDaemon(true);
		this.bottom = bottom;
	}

	@Override
	public void run() {
		String last = null;
		while (true) {
			DeviceInfo device = DevicesManager.getDevice();
			String text = !DevicesManager.isDeviceOK(device) ? Main.getInternationalString("messagequeue.device.disconnected")
					: String.format(Main.getInternationalString("messagequeue.device.connected"),
							device.getModelName(), device.getSerialNumber());
			if (!text.equals(last)) {
				bottom.showPromptText(text);
				last = text;
			}
			Utils.sleep(1000);
		}
	}
}
