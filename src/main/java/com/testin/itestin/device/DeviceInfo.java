/*
 * Per-device record: the serial and ddmlib handle are fixed at construction, an AndroidShell is
 * bound to this record, and screen, build and capability values are filled in later through
 * setters. The device field is package-visible and volatile so DevicesManager can null it on
 * disconnect and other threads see that at once; isStateOK then reports false. The work flag is a
 * separate volatile switch toggled by startWork and stopWork.
 */
package com.testin.itestin.device;

import com.android.ddmlib.IDevice;
import com.testin.itestin.device.event.VirtualKeys;

public class DeviceInfo {
	/**
	 * Copied at construction, so it stays readable after device is set to null.
	 */
	private final String serialNumber;
	volatile IDevice device;
	/**
	 * Created in the constructor with a reference back to this record.
	 */
	private final AndroidShell deviceShell;
	private String brandName;
	private String modelName;
	private String releaseVer;
	private int sdkVer;
	private int monkeyEventType;
	private int screenDpiWidth;
	private int screenDpiHeight;
	/**
	 * -1 until setPortraitOrientation runs, while the other ints start at 0.
	 */
	private int portraitOrientation = -1;
	private int displayWidth;
	private int displayHeight;
	private VirtualKeys virtualkeys;
	private boolean supportBtnTouchEvent;
	private boolean supportScreenEventCapture;
	private volatile boolean work;

	public DeviceInfo(IDevice device) {
		this.device = device;
		this.serialNumber = device.getSerialNumber();
		this.deviceShell = new AndroidShell(this);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public IDevice getDevice() {
		return device;
	}

	public IDeviceShell getDeviceShell() {
		return deviceShell;
	}

	public boolean isStateOK() {
		// Reads the volatile field once into a local, so a disconnect between the null check and
		// isOnline cannot cause a NullPointerException.
		IDevice d = device;
		return d != null && d.isOnline();
	}

	public void startWork() {
		work = true;
	}

	public void stopWork() {
		work = false;
	}

	public boolean isWork() {
		return work;
	}

	public String getModelName() {
		return modelName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setReleaseVer(String releaseVer) {
		this.releaseVer = releaseVer;
	}

	public int getSdkVer() {
		return sdkVer;
	}

	public void setSdkVer(int sdkVer) {
		this.sdkVer = sdkVer;
	}

	public void setMonkeyEventType(int monkeyEventType) {
		this.monkeyEventType = monkeyEventType;
	}

	public int getScreenDpiWidth() {
		return screenDpiWidth;
	}

	public void setScreenDpiWidth(int screenDpiWidth) {
		this.screenDpiWidth = screenDpiWidth;
	}

	public int getScreenDpiHeight() {
		return screenDpiHeight;
	}

	public void setScreenDpiHeight(int screenDpiHeight) {
		this.screenDpiHeight = screenDpiHeight;
	}

	public int getPortraitOrientation() {
		return portraitOrientation;
	}

	public void setPortraitOrientation(int portraitOrientation) {
		this.portraitOrientation = portraitOrientation;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public VirtualKeys getVirtualkeys() {
		return virtualkeys;
	}

	public void setVirtualkeys(VirtualKeys virtualkeys) {
		this.virtualkeys = virtualkeys;
	}

	public void setSupportBtnTouchEvent(boolean supportBtnTouchEvent) {
		this.supportBtnTouchEvent = supportBtnTouchEvent;
	}

	public void setSupportScreenEventCapture(boolean supportScreenEventCapture) {
		this.supportScreenEventCapture = supportScreenEventCapture;
	}

	@Override
	public String toString() {
		// Used in DevicesManager's connect and disconnect logs; brand A, model B, serial S,
		// release 9, sdk 28 and 1080x1920 give "A B (S, Android 9, sdk 28, 1080x1920, btnTouch
		// false, eventCapture false, monkey 0)".
		return String.format("%s %s (%s, Android %s, sdk %d, %dx%d, btnTouch %s, eventCapture %s, monkey %d)", brandName, modelName,
				serialNumber, releaseVer, sdkVer, screenDpiWidth, screenDpiHeight, supportBtnTouchEvent, supportScreenEventCapture,
				monkeyEventType);
	}
}
