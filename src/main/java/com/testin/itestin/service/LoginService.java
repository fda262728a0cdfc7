/*
 * Singleton that logs in against the cloud API and remembers the last successful user in user.json
 * in the application folder. The constructor loads that file once, if present, into defaultUser.
 * login posts URL-encoded credentials and parses the JSON reply. On success it records the
 * returned uid in Constants and rewrites the file.
 */
package com.testin.itestin.service;

import com.alibaba.fastjson.JSON;
import com.testin.itestin.api.bean.LoginRes;
import com.testin.itestin.common.Constants;
import com.testin.itestin.entitys.UserInfo;

import java.io.File;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LoginService {
	static Logger log = Logger.getLogger(LoginService.class);
	private static final LoginService instance = new LoginService();
	private UserInfo defaultUser;

	/**
	 * An unreadable or malformed file is logged and leaves defaultUser null.
	 */
	private LoginService() {
		try {
			if (store().exists())
				defaultUser = JSON.parseObject(FileUtils.readFileToString(store(), "UTF-8"), UserInfo.class);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static LoginService getInstance() {
		return instance;
	}

	// the default user: email, password, autologin (0/1), state (1 = logged in once)
	private static File store() {
		return new File(DirectoryService.getApplicationPath(), "user.json");
	}

	public UserInfo getDefaultUser() {
		return defaultUser;
	}

	public LoginRes login(String email, String pwd, int auto) throws Exception {
		// Both values are URL-encoded, so characters such as & or = in a password cannot split the
		// form.
		String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(pwd, "UTF-8");
		String body = Constants.SdJsonProxy.request(Constants.getCloudURL() + "/api/login", form);
		LoginRes res = JSON.parseObject(body, LoginRes.class);
		// Success needs a reply, a code, and a code equal to Constants.SUCCESS. Any other reply is
		// returned as is and nothing is stored.
		if (res != null && res.getCode() != null && res.getCode().intValue() == Constants.SUCCESS) {
			// Missing data leaves uid_dis null.
			Constants.uid_dis = res.getData() == null ? null : res.getData().getUid();
			UserInfo user = new UserInfo();
			user.setEmail(email);
			user.setPassword(pwd);
			user.setAutologin(auto);
			user.setState(1);
			File store = store(); // holds the password: readable by its owner only
			// The file is created before its permissions are narrowed and before the content is
			// written, so the permissions apply to the file that receives the password.
			store.createNewFile();
			store.setReadable(false, false);
			store.setReadable(true, true);
			FileUtils.writeStringToFile(store, JSON.toJSONString(user), "UTF-8");
			defaultUser = user;
		}
		return res;
	}
}
