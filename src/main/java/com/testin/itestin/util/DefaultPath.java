/*
 * Remembers file paths under string keys in a properties file in the application folder. Every
 * lookup rereads the file. Every save rereads it, updates one key and rewrites the whole file, and
 * file access is synchronised on the class.
 */
package com.testin.itestin.util;

import com.testin.itestin.service.DirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DefaultPath {
	private static File store() {
		return new File(DirectoryService.getApplicationPath(), "defaultpath.properties");
	}

	private static synchronized Properties load() throws IOException {
		Properties props = new Properties();
		if (store().exists()) {
			try (InputStream in = new FileInputStream(store())) {
				props.load(in);
			}
		}
		return props;
	}

	public static File getPathFile(String key) throws IOException {
		String value = load().getProperty(key);
		// An unknown key gives null rather than a File.
		return value == null ? null : new File(value);
	}

	public static synchronized void savePathFile(String key, String value) throws IOException {
		Properties props = load();
		props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(store())) {
			props.store(out, null);
		}
	}
}
