/*
 * Reads brand, model, SDK level and release from the device with getprop, and keeps them in
 * deviceProp only when all four reads and the SDK parse succeed.
 */
package com.testin.itestin.device;

import com.testin.itestin.os.Message;

import org.apache.log4j.Logger;

public class DevicePropReader {
	static Logger log = Logger.getLogger(DevicePropReader.class);

	static class DeviceProp {
		String brandName;
		String modelName;
		int sdkVer;
		String releaseVer;
	}

	IDeviceShell shell;
	DeviceProp deviceProp;

	public DevicePropReader(IDeviceShell shell) {
		this.shell = shell;
	}

	public Message readProp() {
		DeviceProp prop = new DeviceProp();
		String[] values = new String[4];
		String[] names = { "ro.product.brand", "ro.product.model", "ro.build.version.sdk", "ro.build.version.release" };
		for (int i = 0; i < names.length; i++) {
			// Each read has a 10000 timeout; the first non-zero status is handed back unchanged
			// and later properties are not read.
			Message msg = shell.executeShellCommand("getprop " + names[i], 10000);
			if (msg.getStatus() != 0) {
				return msg;
			}
			// Trimming drops the trailing newline of getprop output, so "23\n" parses as 23.
			values[i] = msg.getContent().trim();
		}
		prop.brandName = values[0];
		prop.modelName = values[1];
		prop.releaseVer = values[3];
		Message msg = new Message();
		try {
			prop.sdkVer = Integer.parseInt(values[2]);
			deviceProp = prop;
		} catch (NumberFormatException e) {
			log.error("Bad sdk version: " + values[2], e);
			// A non-numeric SDK gives status 20 with a failure text and leaves any earlier
			// deviceProp in place.
			msg.setStatus(20);
			msg.setContent("读取设备属性失败");
		}
		// On success the result is a fresh Message carrying only its default status and content.
		return msg;
	}
}
