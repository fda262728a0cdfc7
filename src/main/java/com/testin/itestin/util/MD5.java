/*
 * Computes hex MD5 digests of a string, taken as UTF-8 bytes, or of a file's contents, read as a
 * stream.
 */
package com.testin.itestin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {
	public static String md5(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		}
	}
}
