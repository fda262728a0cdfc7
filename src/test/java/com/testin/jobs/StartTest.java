package com.testin.jobs;

import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import javafx.scene.control.TextField;

import org.junit.Test;

/** Job 1: the window opens, the update check runs, the login page shows. */
public class StartTest {
	@Test
	public void startShowsLoginPage() throws Exception {
		TestEnv.start();
		TestEnv.waitFor(() -> TestEnv.stage().isShowing() && TestEnv.node("username") instanceof TextField, 30000);
		assertTrue(TestEnv.fx(() -> TestEnv.node("username").isVisible()));
	}
}
