package com.testin.itestin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.testin.TestEnv;
import com.testin.itestin.common.Constants;
import com.testin.itestin.entitys.UserInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;

import org.junit.Test;

public class LoginServiceTest {
	@Test
	public void cloudCodesAndTheRememberedUser() throws Exception {
		TestEnv.start();
		LoginService s = LoginService.getInstance();
		File store = new File(DirectoryService.getApplicationPath(), "user.json");
		try {
			assertEquals(0, s.login("demo@itestin.example", "demo123", 0).getCode().intValue());
			assertEquals(2, Constants.uid_dis.intValue());
			long saved = store.lastModified();
			assertEquals(10401, s.login("nobody@itestin.example", "demo123", 1).getCode().intValue());
			assertEquals(10403, s.login("demo@itestin.example", "dev123", 1).getCode().intValue());
			assertEquals("failed logins keep the remembered user", saved, store.lastModified());

			// the next start reads the remembered user back from the file
			Constructor<LoginService> c = LoginService.class.getDeclaredConstructor();
			c.setAccessible(true);
			UserInfo u = c.newInstance().getDefaultUser();
			assertEquals("demo@itestin.example demo123 0 1",
					u.getEmail() + " " + u.getPassword() + " " + u.getAutologin() + " " + u.getState());
		} finally {
			store.delete();
		}

		// no cloud listening: login's request fails naming the cause LoginController maps to its message (90402)
		int port;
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
