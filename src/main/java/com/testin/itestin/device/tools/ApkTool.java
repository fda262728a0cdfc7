/*
 * Produces signed APKs with jarsigner under one static lock. `resignApk` copies an existing APK
 * into a temp file without its META-INF entries and signs the copy. `resignTesterApk` writes a
 * generated instrumentation manifest into a per-package temp folder, packages it with the dex and
 * every other file in the dex's folder, and then signs the result. Both return a Message that
 * starts at status 20 and becomes 0 once the signed file exists, or right away if the destination
 * already exists.
 */
package com.testin.itestin.device.tools;

import com.testin.itestin.business.KeyStore;
import com.testin.itestin.device.AaptForm;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.shell.ShellCommandUnresponsiveException;
import com.testin.itestin.shell.ShellExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.log4j.Logger;

public class ApkTool {
    static Logger log = Logger.getLogger(ApkTool.class);

    /**
     * These paths are resolved once, when the class is initialized.
     */
    private static String Android_Jar = DirectoryService.getToolsDir() + File.separator + "android.jar";
    private static String TestinRecord_Dex = DirectoryService.getRecordDir() + File.separator + "classes.dex";
    private static final Object resignApkLock = new Object();
    /**
     * A shared default key store that the static block points at a keystore file in the tools
     * directory. Callers may pass it or any other KeyStore to the resign methods.
     */
    public static KeyStore TestinKeyStore = new KeyStore();

    static {
        TestinKeyStore.setKeystore(DirectoryService.getToolsDir() + File.separator + "itestin.keystore");
        TestinKeyStore.setStorepass("itestin");
        TestinKeyStore.setKeypass("itestin");
        TestinKeyStore.setAlias("itestin");
    }
	
	/**
	 * Replaces a final extension of one to four word characters with "_temp.apk". For example,
	 * "a.b.apk" becomes "a.b_temp.apk". A name without such an extension is returned unchanged.
	 */
	private String tempApkName(String name) {
      String regex = "(.*?)(\\.\\w{1,4})$";
	  return name.replaceAll(regex,"$1_temp.apk");
	}

	/**
	 * An existing destination counts as success and is never re-signed. If the copy fails, the
	 * message stays at status 20 and nothing is removed. Exceptions from signApk propagate, and
	 * the failure cleanup is skipped for them.
	 */
	public Message resignApk(String src, String dest, KeyStore keyStore) throws Exception {
		
		synchronized (resignApkLock) {
			Message msg = new Message();
			msg.setStatus(20);
			msg.setContent("resign apk not success");
			
			File srcF = new File(src);
			File destF = new File(dest);
			if (destF.exists()) {
				msg.setStatus(0);
				msg.setContent("");
				return msg;
			}
			
			// The fixed "tmp" folder is shared by every call, and the lock keeps two calls from
			// using it at once.
			String tempdir = DirectoryService.getTempDir() + File.separator + "tmp";
			File tempRootF = new File(tempdir);
			if (!tempRootF.exists()) {
			    tempRootF.mkdirs();	
		    }
			
			String tempfn = tempdir + File.separator + tempApkName(destF.getName());
			File tempApkF = new File(tempfn);
	
			if (copyAndDelMetaInf(srcF, tempApkF)) {
				if (signApk(dest, tempfn, keyStore)) {
					try {
						// This deletes the whole tmp folder, including the temp APK. A failure
						// here is only logged, and the status still becomes 0.
						FileUtils.deleteDirectory(tempRootF);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					msg.setStatus(0);
					msg.setContent("");
				}else {
					destF.delete();
					tempApkF.delete();	
				}	
			}
			return msg;
		}
	}

	
	public Message resignTestinRecordApk(String pkgName, String dest, KeyStore keyStore) throws Exception {
		// Flag 0 selects the record path, which packages the dex folder exactly as it is.
		return resignTesterApk(pkgName, dest, 0, null, keyStore);
	}
	
	public Message resignTestinReplayApk(String pkgName, String dest, String jsString, KeyStore keyStore) throws Exception {
		// Flag 1 selects the replay path, which first writes or removes script/record.js beside
		// the dex.
		return resignTesterApk(pkgName, dest, 1, jsString,  keyStore);
	}
	
	// flag 0:record, 1:replay
	private Message resignTesterApk(String pkgName, String dest, int flag, String jsString, KeyStore keyStore) throws Exception {
		// The temp folder is named after pkgName, and the manifest is written there. A flag other
		// than 0 or 1 writes an empty manifest, leaves created false and returns status 20.
		synchronized (resignApkLock) {
			Message msg = new Message();
			msg.setStatus(20);
			msg.setContent("resign tester apk not success");

			File destF = new File(dest);
			if (destF.exists()) {
				msg.setStatus(0);
				msg.setContent("");
				return msg;
			}

			String tempdir = DirectoryService.getTempDir() + File.separator + pkgName;
			File tempRootF = new File(tempdir);
			if (!tempRootF.exists()) {
				tempRootF.mkdirs();
			}

			String tempfn = tempdir + File.separator + tempApkName(destF.getName());
			File tempApkF = new File(tempfn);
			
			// write "AndroidManifest.xml"
			String manifest = tempdir + File.separator + "AndroidManifest.xml";
			File androidManifestF = new File(manifest);
			
			try {
				String androidManifestStr = "";
				// Both flags currently generate the same manifest.
				if (flag == 0) {
					androidManifestStr = this.getITesterAndroidManifest(pkgName);
				} else if (flag == 1) {
					androidManifestStr = this.getITesterAndroidManifest(pkgName);
				} 
				if (androidManifestF.exists()) {
					androidManifestF.delete();
				}
				FileUtils.write(androidManifestF, androidManifestStr, "utf-8");	
			} catch (IOException e) {
				msg.setStatus(20);
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				msg.setContent(stringWriter.getBuffer().toString());
				return msg;
			}
			
			boolean created = false;
			if (flag == 0) {
				created = createApk(TestinRecord_Dex, manifest, tempfn);
			} else if (flag == 1) {
				// record.js
				try {
					File dex = new File(TestinRecord_Dex);
					File dexdir = dex.getParentFile();
					String jsdir = dexdir.getAbsolutePath() + File.separator + "script" + File.separator;
					String fn = "record.js";
					String path = jsdir + fn;
					// A null script deletes any earlier record.js so it is not packaged. A
					// non-null script is written where createApk's folder scan will add it to the
					// APK.
					if (jsString != null) {
						File dir = new File(jsdir);
						if (!dir.exists()) {
							dir.mkdir();
						}
						File jsFile = new File(path);
						if (jsFile.exists()) {
							jsFile.delete();
						}
						FileUtils.write(jsFile, jsString, "utf-8");	
					} else {
						File jsFile = new File(path);
						if (jsFile.exists()) {
							jsFile.delete();
						}	
					}
					created = createApk(TestinRecord_Dex, manifest, tempfn);
				} catch (IOException e) {
					msg.setStatus(20);
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					msg.setContent(stringWriter.getBuffer().toString());
					return msg;
				}
			} 
			
			// On success the temp APK and manifest are removed, but the per-package folder
			// remains.
			if (created) {
				if (signApk(dest, tempfn, keyStore)) {
					tempApkF.delete();
					androidManifestF.delete();
					msg.setStatus(0);
					msg.setContent("");
				}else {
					destF.delete();
					tempApkF.delete();
					androidManifestF.delete();
				}
			}
			return msg;
		}
	}

	/**
	 * Success is judged only by whether the signed file exists afterwards; jarsigner's output is
	 * only logged. Shell failures are rethrown wrapped in Exception.
	 */
	private boolean signApk(String signPath, String unSignPath, KeyStore keyStore) throws Exception {
		File jarsigner = new File(System.getProperty("java.home"), "bin" + File.separator + "jarsigner");
		// This uses jarsigner from the running Java's bin folder when that file exists, and
		// otherwise relies on "jarsigner" being on the PATH.
		String command = String.format("\"%s\" -digestalg SHA1 -sigalg MD5withRSA -keystore \"%s\" -storepass \"%s\" -keypass \"%s\" -signedjar \"%s\" \"%s\" \"%s\"", jarsigner.exists() ? jarsigner.getPath() : "jarsigner", keyStore.getKeystore(), keyStore.getStorepass(),
				keyStore.getKeypass(), signPath, unSignPath, keyStore.getAlias());
		int timeout = 120000;
		boolean isSuccessful = true;
		try {
			String result = ShellExecutor.executeCommand(DirectoryService.getToolsDir(), command, timeout);
			log.info("resign apk result: "+result);
			File signApkF = new File(signPath);
			if (!signApkF.exists()) {
				isSuccessful = false;
			}
		} catch (ShellCommandUnresponsiveException e) {
			isSuccessful = false;
			log.error(e.getMessage(), e);
			throw new Exception(e);
		} catch (IOException e) {
			isSuccessful = false;
			log.error(e.getMessage(), e);
			throw new Exception(e);
		}

		return isSuccessful;
	}
	
	/**
	 * Every step runs in the dex's folder. It packages the manifest against android.jar, adds
	 * classes.dex, and then adds each other file under that folder recursively. Command output is
	 * ignored, and success is judged only by whether the APK exists.
	 */
	private boolean createApk(String dexPath, String manifestPath, String apkPath) {
		boolean isSuccessful = true;
		String command = AaptForm.formAaptPackage(manifestPath, Android_Jar, apkPath);
		int timeout = 60000;
		try {
			File dex = new File(dexPath);
			File dexdir = dex.getParentFile();
			ShellExecutor.executeCommand(dexdir.getAbsolutePath(), command, timeout);
			
			command = AaptForm.formAaptAdd(apkPath, "classes.dex");
			ShellExecutor.executeCommand(dexdir.getAbsolutePath(), command, timeout);
			
			Collection<File> files = FileUtils.listFiles(dexdir, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
			for (File f : files) {
				// classes.dex was already added. AndroidManifest.xml is skipped by name wherever
				// it appears under the folder.
				if (f.getName().equals("classes.dex")) continue;
				if (f.getName().equals("AndroidManifest.xml")) continue;
				
				String res = f.getAbsolutePath().replace(dexdir.getAbsolutePath(), "");
				res = res.replace("\\", "/");
				// The path is made relative with forward slashes. For example, dir /r and file
				// /r/script/record.js become "/script/record.js", then "script/record.js".
				res = res.substring(1, res.length());
				command = AaptForm.formAaptAdd(apkPath, res);
				ShellExecutor.executeCommand(dexdir.getAbsolutePath(), command, timeout);
			}
			
			File apkFile = new File(apkPath);
			if (!apkFile.exists()) {
				isSuccessful = false;
			}
		} catch (ShellCommandUnresponsiveException e) {
			isSuccessful = false;
		} catch (IOException e) {
			isSuccessful = false;
		}

		return isSuccessful;

	}

	/**
	 * Copies every entry whose name does not start with META-INF, so the old signature files are
	 * dropped before re-signing. The method returns true only when both streams close without an
	 * exception. On failure it returns false, and a partial destination file may remain.
	 */
	private boolean copyAndDelMetaInf(File srcFile, File destFile) {
		ZipInputStream zin = null;
		ZipOutputStream zout = null;
		try {
			byte[] buf = new byte[1024];
			zin = new ZipInputStream(new FileInputStream(srcFile));
			zout = new ZipOutputStream(new FileOutputStream(destFile));
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				String name = entry.getName();
				boolean toBeDeleted = false;
				if (name.startsWith("META-INF")) {
					toBeDeleted = true;
				}

				if (!toBeDeleted) {
					ZipEntry tmp = new ZipEntry(name);
					// ZipInputStream reports -1 when the local header lacks the size or CRC. A
					// STORED entry needs its size, compressed size and CRC before any data is
					// written, so only entries with all of these known are kept STORED; the rest
					// default to compression.
					if (entry.getCrc() != -1 && entry.getSize() != -1 && entry.getSize() == entry.getCompressedSize()) {
						tmp.setMethod(ZipEntry.STORED);
						tmp.setCompressedSize(entry.getSize());
						tmp.setSize(entry.getSize());
						tmp.setCrc(entry.getCrc());
					}

					zout.putNextEntry(tmp);
					int len;
					while ((len = zin.read(buf)) > 0) {
						zout.write(buf, 0, len);
					}
				}
			}
			zin.close();
			zin = null;
			zout.close();
			zout = null;
			return true;
		} catch (Exception e) {
			log.error("DelMetaInf:error", e);
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return false;
	}
	
	/**
	 * The tester's own package name is fixed and only the instrumentation target varies, so every
	 * generated tester APK has the same package name.
	 */
	private String getITesterAndroidManifest(String targetPackage) {
		StringBuffer info = new StringBuffer();
		info.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		info.append("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.testin.itestin.tester\" android:versionCode=\"1\" android:versionName=\"1.0\">");
		info.append("<uses-sdk android:minSdkVersion=\"7\" />");
		info.append(("<instrumentation android:name=\"com.testin.itestin.TestRunner\" android:targetPackage=\"") + targetPackage + "\" />");
		info.append("<application android:label=\"iTestinTester\">");
		info.append("<uses-library android:name=\"android.test.runner\" />");
		info.append("</application>");
		info.append("</manifest>");

		return info.toString();
	}

}
