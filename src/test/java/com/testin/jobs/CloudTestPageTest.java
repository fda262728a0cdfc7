/*
 * Logs in, opens the cloud test page from the top bar and waits for the WebView's load to succeed.
 * It then checks the page URL, title and first h3 heading served by the local test cloud.
 */
package com.testin.jobs;

import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.junit.Test;

/** Job 14: after login the top bar's cloud test link loads the cloud's test page in the WebView. */
public class CloudTestPageTest {
	@Test
	public void cloudTestLinkLoadsPage() throws Exception {
		TestEnv.start();
		TestEnv.login();
		Rec.nav("top.cloudtest");
		// The WebView may appear only after navigation, so each poll looks it up again before
		// reading its load state.
		TestEnv.waitFor(() -> TestEnv.node("webView") instanceof WebView
				&& ((WebView) TestEnv.node("webView")).getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED, 30000);
		WebView web = TestEnv.node("webView");
		// WebEngine state is read on the FX thread through TestEnv.fx.
		assertTrue(TestEnv.fx(() -> web.getEngine().getLocation()).startsWith("http://127.0.0.1:" + TestEnv.CLOUD_PORT + "/cloudtest"));
		assertTrue(TestEnv.fx(() -> "Cloud test".equals(web.getEngine().getTitle())
				&& web.getEngine().getDocument().getElementsByTagName("h3").item(0).getTextContent().startsWith("Submitted tests")));
	}
}
