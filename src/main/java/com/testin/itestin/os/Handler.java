/*
 * Delivers messages to handleMessage on the JavaFX application thread. Subclasses override
 * handleMessage, which does nothing by default.
 */
package com.testin.itestin.os;

import javafx.application.Platform;

public class Handler {
	public void handleMessage(Message msg) {
	}

	public void sendMessage(final Message msg) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				handleMessage(msg);
			}
		});
	}
}
