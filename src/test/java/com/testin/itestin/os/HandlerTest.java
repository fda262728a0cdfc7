/*
 * Sends 200 messages to a Handler from the test thread, then one more from inside an FX event. It
 * checks that every message is handled on the FX thread in send order, and that the last one is
 * queued rather than handled inside the event that sent it.
 */
package com.testin.itestin.os;

import static org.junit.Assert.assertEquals;

import com.testin.TestEnv;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.Test;

public class HandlerTest {
	@Test
	public void messagesArriveInOrderOnTheFxThreadAfterTheSender() throws Exception {
		TestEnv.start();
		List<String> seen = new ArrayList<String>();
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// Each message is recorded as status:content, plus a marker when it runs off the
				// FX thread, so the final list comparison also checks the thread.
				seen.add(msg.getStatus() + ":" + msg.getContent() + (Platform.isFxApplicationThread() ? "" : " off fx"));
			}
		};
		List<String> sent = new ArrayList<String>();
		for (int i = 0; i < 200; i++) {
			Message m = new Message();
			m.setStatus(i);
			m.setContent(i % 2 == 0 ? "m" + i : Integer.valueOf(i));
			h.sendMessage(m);
			// Mirrors the handler's format: even i carries the string "m"+i and odd i an Integer,
			// so i=4 gives "4:m4" and i=5 gives "5:5".
			sent.add(i + ":" + (i % 2 == 0 ? "m" : "") + i);
		}
		// sent from the FX thread itself: handled after the current event, not inside it
		int during = TestEnv.fx(() -> {
			Message m = new Message();
			m.setStatus(200);
			h.sendMessage(m);
			return seen.size();
		});
		// A message whose content was never set prints it as null.
		sent.add("200:null");
		// The earlier 200 messages were all handled when the FX event ran, and the one it sent was
		// not yet handled.
		assertEquals(200, during);
		TestEnv.waitFor(() -> seen.size() == 201, 10000);
		assertEquals(sent, seen);
	}
}
