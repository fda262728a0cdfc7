/*
 * Holds the proxy choice in public static fields, stores it in proxy.properties under the
 * application path, and opens HttpURLConnections through it. The static block enables system proxy
 * lookup and loads the saved file the first time the class is used, so the fields already reflect
 * stored settings. open reads the fields on every call, so a change applies to the next
 * connection.
 */
package com.testin.itestin.common;

import com.testin.itestin.service.DirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Proxy settings for HTTP calls: proxyType 0 none, 1 system, 2 host:port with optional user/password. */
public class Proxy {
	static Logger log = Logger.getLogger(Proxy.class);

	public static int proxyType = 0;
	public static String host = "";
	public static int port = 8080;
	public static String user = "";
	public static String password = "";

	static {
		// Lets the default ProxySelector consult the operating system's proxy settings, which
		// proxyType 1 relies on.
		System.setProperty("java.net.useSystemProxies", "true");
		load();
	}

	private static File store() {
		return new File(DirectoryService.getApplicationPath(), "proxy.properties");
	}

	public static synchronized void load() {
		// Without a saved file the field defaults above stay in force.
		if (!store().exists())
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(store())) {
			p.load(in);
			// Fields are assigned one by one, so a bad port number leaves type and host already
			// updated; the exception is logged, not thrown.
			proxyType = Integer.parseInt(p.getProperty("type", "0"));
			host = p.getProperty("host", "");
			port = Integer.parseInt(p.getProperty("port", "8080"));
			user = p.getProperty("user", "");
			password = p.getProperty("password", "");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static synchronized void save() {
		Properties p = new Properties();
		p.setProperty("type", String.valueOf(proxyType));
		// defaultString turns null fields into empty strings, since Properties rejects null
		// values.
		p.setProperty("host", StringUtils.defaultString(host));
		p.setProperty("port", String.valueOf(port));
		p.setProperty("user", StringUtils.defaultString(user));
		p.setProperty("password", StringUtils.defaultString(password));
		try (OutputStream out = new FileOutputStream(store())) {
			p.store(out, null);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public static HttpURLConnection open(String url) throws IOException {
		java.net.Proxy p = java.net.Proxy.NO_PROXY;
		if (proxyType == 1) {
			// Takes the first proxy the selector lists for this URL, which may be NO_PROXY for a
			// direct connection.
			p = ProxySelector.getDefault().select(URI.create(url)).get(0);
		} else if (proxyType == 2) {
			p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(p);
		// The connect times out after 15 s and each read after 60 s.
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		// A Basic Proxy-Authorization header is sent only for a manual proxy with a non-empty
		// user; a null password is sent as empty, so user u yields base64 of "u:".
		if (proxyType == 2 && StringUtils.isNotEmpty(user)) {
			String auth = user + ":" + StringUtils.defaultString(password);
			c.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		return c;
	}
}
