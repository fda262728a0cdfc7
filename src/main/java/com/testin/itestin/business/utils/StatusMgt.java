/*
 * Process-wide status flags kept as static volatile booleans, each read and written on its own
 * through a getter or setter, with printStatus dumping them all as text. Volatile gives every
 * thread the latest write, but no two flags are updated together atomically, so a reader can see
 * one flag changed and another not yet. viewRecorderStop and insideApp start true, and the rest
 * start false.
 */
package com.testin.itestin.business.utils;

public class StatusMgt {
	/**
	 * Starting true means the recorder counts as stopped until something clears the flag.
	 */
	private static volatile boolean viewRecorderStop = true;
	private static volatile boolean editingScript = false;
	private static volatile boolean newResolution = false;
	private static volatile boolean recording = false;
	private static volatile boolean insideApp = true;
	private static volatile boolean autoScreenShot = false;
	private static volatile boolean reinstall = false;
	private static volatile boolean replayToInstall = false;
	private static volatile boolean resignApk = false;

	public static boolean isViewRecorderStop() {
		return viewRecorderStop;
	}

	public static void setViewRecorderStop(boolean viewRecorderStop) {
		StatusMgt.viewRecorderStop = viewRecorderStop;
	}

	public static boolean isEditingScript() {
		return editingScript;
	}

	public static void setEditingScript(boolean editingScript) {
		StatusMgt.editingScript = editingScript;
	}

	public static boolean isNewResolution() {
		return newResolution;
	}

	public static void setNewResolution(boolean newResolution) {
		StatusMgt.newResolution = newResolution;
	}

	public static boolean isRecording() {
		return recording;
	}

	public static void setRecording(boolean recording) {
		StatusMgt.recording = recording;
	}

	public static boolean isInsideApp() {
		return insideApp;
	}

	public static void setInsideApp(boolean insideApp) {
		StatusMgt.insideApp = insideApp;
	}

	public static boolean isAutoScreenShot() {
		return autoScreenShot;
	}

	public static void setAutoScreenShot(boolean autoScreenShot) {
		StatusMgt.autoScreenShot = autoScreenShot;
	}

	public static boolean isReinstall() {
		return reinstall;
	}

	public static void setReinstall(boolean reinstall) {
		StatusMgt.reinstall = reinstall;
	}

	public static boolean isReplayToInstall() {
		return replayToInstall;
	}

	public static boolean isResignApk() {
		return resignApk;
	}

	/**
	 * Produces one name=value line per flag in field order, each ending in a newline, e.g.
	 * "viewRecorderStop=true\neditingScript=false\n" and so on.
	 */
	public static String printStatus() {
		return "viewRecorderStop=" + viewRecorderStop + "\neditingScript=" + editingScript
				+ "\nnewResolution=" + newResolution + "\nrecording=" + recording
				+ "\ninsideApp=" + insideApp + "\nautoScreenShot=" + autoScreenShot
				+ "\nreinstall=" + reinstall + "\nreplayToInstall=" + replayToInstall
				+ "\nresignApk=" + resignApk + "\n";
	}
}
