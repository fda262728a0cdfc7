/*
 * Checks that a login request to a local port with nothing listening throws, with a message that
 * starts with the SocketException class name.
 */
package com.testin.itestin.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.testin.TestEnv;
import com.testin.itestin.common.Constants;

import java.net.ServerSocket;

import org.junit.Test;

public class LoginServiceTest {
	@Test
	public void noCloudListening() throws Exception {
		TestEnv.start();
		// no cloud listening: login's request fails naming the cause LoginController maps to its message (90402)
		int port;
		// Port 0 makes the OS pick a free port, and closing the socket leaves that port unbound
		// for the request.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try {
			Constants.SdJsonProxy.request("http://127.0.0.1:" + port + "/api/login", "email=a&password=b");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("java.net.SocketException"));
		}
	}
}
