/*
 * Shared constants and HTTP access to the cloud service. URLs are built from a base URL resolved
 * again on every call. SdJsonProxy fetches JSON through Proxy-configured connections and maps it
 * with fastjson into response beans. Because getCloudURL rereads the system property and the file
 * each time, a changed cloud.properties takes effect on the next request.
 */
package com.testin.itestin.common;

import com.alibaba.fastjson.JSON;
import com.testin.itestin.api.bean.CloudInfoRes;
import com.testin.itestin.api.bean.UserInfoRes;
import com.testin.itestin.service.DirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Constants {
	static Logger log = Logger.getLogger(Constants.class);

	public static final String VERSION = "1.0";
	public static final int SUCCESS = 0;
	public static final String TEST_USER_NAME = "test@itestin.example";
	public static final String TEST_USER_PASSWORD = "itestin";
	public static final String REGISTRY_WEB_URL = "http://www.vendor.example/register.htm";
	public static final String WEB_FEEDBACK = "http://www.vendor.example/feedback.htm";
	public static final String WEB_FAQ = "http://www.vendor.example/faq.htm";

	public static Integer uid_dis;

	// the cloud's base URL: -Ditestin.cloud, else url= in <app>/cloud.properties, else the default
	public static String getCloudURL() {
		// A system property, even a blank one, means the file is never read; a blank value then
		// falls through to the default below.
		String url = System.getProperty("itestin.cloud");
		File f = new File(DirectoryService.getApplicationPath(), "cloud.properties");
		if (url == null && f.exists()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				url = p.getProperty("url");
			} catch (IOException e) {
				// Read failures are only logged; url stays null and the default is used.
				log.error(e.getMessage(), e);
			}
		}
		if (url == null || url.trim().isEmpty())
			url = "http://cloud.itestin.example";
		// Trims and removes at most one trailing slash, so " x/ " becomes "x" and the path
		// suffixes below can begin with "/".
		url = url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static String getSubmitScriptURL() {
		return getCloudURL() + "/submit?op=App.selectDevice";
	}

	public static String getCloudTestURL() {
		return getCloudURL() + "/cloudtest";
	}

	public static String getVersionURL() {
		return getCloudURL() + "/api/version";
	}

	public static class SdJsonProxy {

		public static UserInfoRes userInfo(String email) throws Exception {
			// The email is URL-encoded as UTF-8 so characters such as @ or + survive the query
			// string; the body is parsed as UserInfoRes.
			String url = getCloudURL() + "/api/userinfo?email=" + URLEncoder.encode(email, "UTF-8");
			return JSON.parseObject(request(url, null), UserInfoRes.class);
		}

		public static CloudInfoRes CloudInfo(String cloudId) throws Exception {
			// Same pattern for a cloud id, with the body parsed as CloudInfoRes.
			String url = getCloudURL() + "/api/cloudinfo?id=" + URLEncoder.encode(cloudId, "UTF-8");
			return JSON.parseObject(request(url, null), CloudInfoRes.class);
		}

		// GET (form == null) or POST a url-encoded form through the proxy settings; the answer's body.
		// Failures are wrapped so the message names the cause as LoginController matches it.
		public static String request(String url, String form) throws Exception {
			try {
				HttpURLConnection c = Proxy.open(url);
				// Only a non-null form turns on output, which makes HttpURLConnection send a POST
				// with the form bytes in UTF-8.
				if (form != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					try (OutputStream out = c.getOutputStream()) {
						out.write(form.getBytes("UTF-8"));
					}
				}
				// The whole body is read as UTF-8; an error status of 400 or above makes
				// getInputStream throw an IOException, which is handled below.
				try (InputStream in = c.getInputStream()) {
					return IOUtils.toString(in, "UTF-8");
				}
			} catch (IOException e) {
				String m = e.toString();
				// A timeout gets the fixed text. A ConnectException whose text lacks "timed out"
				// is reported as a SocketException with its own message. Any other IOException
				// keeps its toString form.
				if (e instanceof SocketTimeoutException)
					m = "java.net.SocketTimeoutException: Connection timed out";
				else if (e instanceof ConnectException && !m.contains("timed out"))
					m = "java.net.SocketException: " + e.getMessage();
				// The original exception stays attached as the cause.
				throw new Exception(m, e);
			}
		}
	}
}
