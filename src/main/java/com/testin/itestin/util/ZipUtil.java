/*
 * Packs the given files into one new ZIP archive at the target path, overwriting any file already
 * there, with one entry per file.
 */
package com.testin.itestin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	public static void compressedFiles(File[] files, String targetZipPath) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetZipPath))) {
			for (File file : files) {
				// Entries take only the bare file name, so folder structure is dropped and two
				// files with the same name make ZipOutputStream throw ZipException.
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
