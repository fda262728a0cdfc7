/*
 * Prefixes adb arguments with -s and a serial so the command targets one device.
 */
package com.testin.itestin.device;

public class AdbForm {
	public static String formAdbRequest(String serialNumber, String args) {
		return "adb -s " + serialNumber + " " + args;
	}
}
