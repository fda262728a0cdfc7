package com.testin.jobs;

import static org.junit.Assert.assertNotNull;

import com.testin.TestEnv;
import com.testin.javafx.TestinStage;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;

import org.junit.Test;

/** Job 1: the window opens, the update check runs, the login page shows (TestEnv.start waits for it). */
public class StartTest {
	@Test
	public void startShowsLoginPage() throws Exception {
		TestEnv.start();
		assertNotNull(TestinStage.getUpdateController());

		// the update check again: its page shows once more, then the login page in the template as at start
		Parent template = TestEnv.fx(() -> TestEnv.stage().getScene().getRoot());
		List<Parent> shown = new ArrayList<Parent>();
		TestEnv.fxRun(() -> {
			// Records the root of every scene set from now on. Exactly two are expected: the
			// update page, then the login page.
			TestEnv.stage().sceneProperty().addListener((o, a, b) -> shown.add(b.getRoot()));
			TestinStage.gotoUpdate();
		});
		// The second root must be the same template object as before the update check.
		TestEnv.waitFor(() -> shown.size() == 2 && shown.get(0) != template && shown.get(1) == template
				&& TestEnv.node("username") != null && TestEnv.node("username").isVisible(), 30000);
	}
}
