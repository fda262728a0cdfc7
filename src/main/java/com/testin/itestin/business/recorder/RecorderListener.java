package com.testin.itestin.business.recorder;

/**
 * Callbacks for reporting recorder start, stop and prompt messages.
 */
public interface RecorderListener {
	void showPromptMsg(String msg);

	void recorderStart();

	void recorderStop();
}
