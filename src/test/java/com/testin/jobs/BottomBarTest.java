/*
 * Waits for the bottom bar's prompt to name the fake phone, then swaps the private HostServices
 * delegate for one that records requested URIs. It activates every hyperlink in the bar and checks
 * the three pages asked for, restoring the real delegate afterwards.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;

import com.sun.javafx.application.HostServicesDelegate;
import com.testin.TestEnv;
import com.testin.javafx.TestinStage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import org.junit.Test;

/** Job 16: the bottom bar's prompt line shows the phone's state; its links open their pages. */
public class BottomBarTest {
	@Test
	public void promptAndLinks() throws Exception {
		TestEnv.start();
		// The label may not exist yet, so each poll looks it up and null-checks it before reading
		// its text.
		TestEnv.waitFor(() -> TestEnv.node("promptinfo") != null
				&& "已连接手机：FakePhone（fakephone01）".equals(((Label) TestEnv.node("promptinfo")).getText()), 30000);
		// no browser here: HostServices' delegate records the pages asked for
		List<String> shown = new ArrayList<String>();
		// The delegate field is private in HostServices, so it is replaced through reflection with
		// setAccessible.
		Field f = javafx.application.HostServices.class.getDeclaredField("delegate");
		f.setAccessible(true);
		Object real = f.get(TestinStage.getHostServices());
		f.set(TestinStage.getHostServices(), new HostServicesDelegate() {
			public String getCodeBase() {
				return "";
			}

			public String getDocumentBase() {
				return "";
			}

			public void showDocument(String uri) {
				shown.add(uri);
			}
		});
		try {
			Node bar = TestEnv.node("promptinfo").getParent();
			TestEnv.fxRun(() -> {
				for (Node n : bar.lookupAll(".hyperlink")) {
					// The home page link gets a real mouse click and the others are fired
					// directly; all three end in showDocument.
					if ("iTestin 首页".equals(((Hyperlink) n).getText()))
						TestEnv.click(n);
					else
						((Hyperlink) n).fire();
				}
			});
			TestEnv.waitFor(() -> shown.size() == 3, 10000);
			assertEquals(Arrays.asList("http://www.vendor.example/feedback.htm", "http://www.vendor.example/faq.htm",
					"http://www.vendor.example"), shown);
		} finally {
			// Restoring the delegate in finally keeps the real host services in place for later
			// tests, even when an assertion fails.
			f.set(TestinStage.getHostServices(), real);
		}
	}
}
