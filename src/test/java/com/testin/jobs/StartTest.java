package com.testin.jobs;

import static org.junit.Assert.assertNotNull;

import com.testin.TestEnv;
import com.testin.javafx.TestinStage;

import org.junit.Test;

/** Job 1: the window opens, the update check runs, the login page shows (TestEnv.start waits for it). */
public class StartTest {
	@Test
	public void startShowsLoginPage() throws Exception {
		TestEnv.start();
		assertNotNull(TestinStage.getUpdateController());
	}
}
