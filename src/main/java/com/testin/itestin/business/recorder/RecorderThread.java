/*
 * Background thread named Recorder that drives one recording session on the current device. It
 * tells the listener it started, sends the app info to the script-show and emulator handlers, then
 * hands itself and the script listener to ViewRecorder.record. It reports stop when record returns
 * or throws. With no device it reports stop only.
 */
package com.testin.itestin.business.recorder;

import com.testin.itestin.business.ScriptListener;
import com.testin.itestin.business.ViewRecorder;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.os.Message;

import org.apache.log4j.Logger;

public class RecorderThread extends Thread {
	static Logger log = Logger.getLogger(RecorderThread.class);

	private RecorderListener recorderListener;
	private ScriptListener scriptListener;
	/**
	 * Volatile, so a setStop from another thread is seen by any thread that reads the flag, with
	 * no locking.
	 */
	public volatile boolean stop = false;

	public RecorderThread(RecorderListener recorderListener, ScriptListener scriptListener) {
		this.setName("Recorder");
		this.recorderListener = recorderListener;
		this.scriptListener = scriptListener;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	@Override
	public void run() {
		DeviceInfo device = DevicesManager.getDevice();
		// Without a connected device recorderStart is never called, so listeners get a stop with
		// no matching start.
		if (device == null) {
			recorderListener.recorderStop();
			return;
		}
		recorderListener.recorderStart();
		// Each handler gets its own Message with status 769 and the current app info, so the two
		// never share one instance.
		Message msg = new Message();
		msg.setStatus(769);
		msg.setContent(UIController.getAppInfo());
		UIController.getScriptShowHandler().sendMessage(msg);

		msg = new Message();
		msg.setStatus(769);
		msg.setContent(UIController.getAppInfo());
		UIController.getEmulatorHandler().sendMessage(msg);
		try {
			new ViewRecorder(device).record(UIController.getAppInfo(), scriptListener, this);
		} finally {
			log.info("View recording ended.");
			recorderListener.recorderStop();
		}
	}
}
