/*
 * Tracks at most one current device through ddmlib's bridge. start registers a change listener
 * before creating the bridge. Connect and state-change events call connect, which claims the
 * device and initialises it on a pool thread; the device becomes current only if init succeeded
 * and it is still online. A disconnect of the current device clears it, and every update to
 * current and connecting happens under the class lock.
 */
package com.testin.itestin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.testin.itestin.os.Message;
import com.testin.itestin.threadpool.ThreadPool;

import org.apache.log4j.Logger;

public class DevicesManager {
	static Logger log = Logger.getLogger(DevicesManager.class);

	private static volatile DeviceInfo current;
	/**
	 * Not volatile; it is only read and written while holding the class lock.
	 */
	private static IDevice connecting;

	public static void start() {
		AndroidDebugBridge.init(false);
		AndroidDebugBridge.addDeviceChangeListener(new AndroidDebugBridge.IDeviceChangeListener() {
			@Override
			public void deviceConnected(IDevice device) {
				connect(device);
			}

			@Override
			public void deviceDisconnected(IDevice device) {
				synchronized (DevicesManager.class) {
					DeviceInfo info = current;
					// Comparing by reference ignores disconnects of any other device.
					if (info != null && info.getDevice() == device) {
						log.info("Device disconnected: " + info);
						// Nulling the handle makes isStateOK false for anyone still holding this
						// DeviceInfo.
						info.device = null;
						current = null;
					}
				}
			}

			@Override
			public void deviceChanged(IDevice device, int changeMask) {
				// Only state changes matter here, e.g. a device going from offline to online.
				if ((changeMask & IDevice.CHANGE_STATE) != 0) {
					connect(device);
				}
			}
		});
		AndroidDebugBridge.createBridge("adb", false);
	}

	private static synchronized void connect(final IDevice device) {
		// Ignored while a device is current, another is being initialised or this one is offline;
		// a device skipped here is tried again only on a later connect or state-change event.
		if (current != null || connecting != null || !device.isOnline()) {
			return;
		}
		connecting = device;
		// initDevice runs outside the lock so other events are not blocked while it works.
		ThreadPool.execute(() -> {
			DeviceInfo info = new DeviceInfo(device);
			Message msg = info.getDeviceShell().initDevice();
			synchronized (DevicesManager.class) {
				connecting = null;
				// Checks online again because the device may have dropped during init.
				if (msg.getStatus() == 0 && device.isOnline()) {
					current = info;
					log.info("Device connected: " + info);
				} else {
					log.error("Init device " + device.getSerialNumber() + " failed: " + msg.getContent());
				}
			}
		});
	}

	public static DeviceInfo getDevice() {
		return current;
	}

	public static IDeviceShell getShell() {
		DeviceInfo info = current;
		return info == null ? null : info.getDeviceShell();
	}

	public static boolean isDeviceOK() {
		return isDeviceOK(current);
	}

	public static boolean isDeviceOK(DeviceInfo info) {
		return info != null && info.isStateOK();
	}
}
