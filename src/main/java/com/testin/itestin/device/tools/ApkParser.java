/*
 * Reads app metadata out of an APK by running a command built by AaptForm through ShellExecutor in
 * the tools directory and scanning its text output with regular expressions. `parse` uses the
 * badging form and also records the file's size and MD5. `parseTestApp` uses the xmltree form and
 * reads the test package, the instrumentation class, the target package and the minimum SDK. Both
 * methods take the same static lock, so only one parse runs at a time. Each result carries a
 * Message whose status is 0 on success, 1 for empty output, 10 for an unresponsive command and 20
 * for other failures.
 */
package com.testin.itestin.device.tools;

import com.testin.itestin.device.AaptForm;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.entitys.TestApkInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.shell.ShellCommandUnresponsiveException;
import com.testin.itestin.shell.ShellExecutor;
import com.testin.itestin.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ApkParser {
	static Logger log = Logger.getLogger(ApkParser.class);

	/**
	 * Each badging pattern captures the quoted value without its quotes. For example, "package:
	 * name='com.a.b' versionCode='3'" gives com.a.b here and 3 from the version code pattern.
	 */
	String packagePackageNameRegex = "package:.+?name='([^']+?)'";
	/**
	 * The dot stands for any character, so this matches "launchable-activity" as well.
	 */
	String packageStartPathRegex = "launchable.activity.+?name='([^']+?)'";
	String packageVersionCodeRegex = "versionCode='([^']+?)'";
	String packageVersionNameRegex = "versionName='([^']+?)'";
	/**
	 * The lower-case "sdkVersion" does not match "targetSdkVersion", because the match is
	 * case-sensitive.
	 */
	String packageMinSdkVersionRegex = "sdkVersion:'([^']+?)'";
	String packageLabelRegex = "label='([^']+?)'";
	/**
	 * The zh and en labels are only read as fallbacks when the plain label is missing or empty.
	 */
	String packageLabelZhRegex = "label-zh:'([^']+?)'";
	String packageLabelEnRegex = "label-en:'([^']+?)'";
	String packageIconRegex = "icon='([^']+?)'";

	/**
	 * The test-package patterns read the manifest tree dump, where attribute values appear in
	 * double quotes.
	 */
	String testPackagePackageNameRegex = "package=\"([^\"]+?)\"";
	String testPackageStartPathRegex = "instrumentation[\\s\\S]+?android:name.+?=\"([^\"]+?)\"";
	String testPackageTargetPackageRegex = "android:targetPackage.+?=\"([^\"]+?)\"";
	/**
	 * The pattern skips to the second "x" after "type" and captures the hex digits. For example,
	 * "android:minSdkVersion(0x0101020c)=(type 0x10)0x7" captures "7", which is later parsed in
	 * base 16.
	 */
	String testPackageMinSdkVersionRegex = "android:minSdkVersion.+?=.+?type.+?x.+?x([0-9a-fA-F]+)";

	/**
	 * MULTILINE only changes ^ and $, which no pattern uses, so every pattern can match anywhere
	 * in the output.
	 */
	Pattern packagePackageNamePattern = Pattern.compile(packagePackageNameRegex, Pattern.MULTILINE);
	Pattern packageStartPathPattern = Pattern.compile(packageStartPathRegex, Pattern.MULTILINE);
	Pattern packageVersionCodePattern = Pattern.compile(packageVersionCodeRegex, Pattern.MULTILINE);
	Pattern packageVersionNamePattern = Pattern.compile(packageVersionNameRegex, Pattern.MULTILINE);
	Pattern packageMinSdkVersionPattern = Pattern.compile(packageMinSdkVersionRegex, Pattern.MULTILINE);
	Pattern packageLabelPattern = Pattern.compile(packageLabelRegex, Pattern.MULTILINE);
	Pattern packageLabelZhPattern = Pattern.compile(packageLabelZhRegex, Pattern.MULTILINE);
	Pattern packageLabelEnPattern = Pattern.compile(packageLabelEnRegex, Pattern.MULTILINE);
	Pattern packageIconPattern = Pattern.compile(packageIconRegex, Pattern.MULTILINE);

	Pattern testPackagePackageNamePattern = Pattern.compile(testPackagePackageNameRegex, Pattern.MULTILINE);
	Pattern testPackageStartPathPattern = Pattern.compile(testPackageStartPathRegex, Pattern.MULTILINE);
	Pattern testPackageTargetPackagePattern = Pattern.compile(testPackageTargetPackageRegex, Pattern.MULTILINE);
	Pattern testPackageMinSdkVersionPattern = Pattern.compile(testPackageMinSdkVersionRegex, Pattern.MULTILINE);
	/**
	 * The lock is static, so calls are serialized across all ApkParser instances, not just per
	 * object.
	 */
	private static Object parseLock = new Object();
	
	/**
	 * The file path is set before the command runs, so it is present even when parsing fails.
	 * Fields whose pattern finds nothing are left unset. Only the first match of each pattern is
	 * used.
	 */
	public TestApkInfo parseTestApp(String localPath) {
		synchronized (parseLock) {
			String command = AaptForm.formAaptXmltree(localPath);
			TestApkInfo testApkInfo = new TestApkInfo();
			Message msg = new Message();
			msg.setStatus(0);
			int timeout = 60000;
			try {
				testApkInfo.setFilePath(localPath);
				String res = ShellExecutor.executeCommand(DirectoryService.getToolsDir(), command, timeout);
				if (StringUtils.isNotEmpty(res)) {
					Matcher matcher = testPackagePackageNamePattern.matcher(res);
					if (matcher.find()) {
						testApkInfo.setPackageName(matcher.group(1));
					}
					matcher = testPackageStartPathPattern.matcher(res);
					if (matcher.find()) {
						testApkInfo.setStartPath(matcher.group(1));
					}
					matcher = testPackageTargetPackagePattern.matcher(res);
					if (matcher.find()) {
						testApkInfo.setTargetPackage(matcher.group(1));
					}
					matcher = testPackageMinSdkVersionPattern.matcher(res);
					if (matcher.find()) {
						// The value is parsed with radix 16 because the tree dump prints it in
						// hex: "1a" becomes 26.
						testApkInfo.setMinSdkVersion(Integer.parseInt(matcher.group(1), 16));
					}
				} else {
					// Null or empty output leaves every field but the file path unset.
					msg.setStatus(1);
					msg.setContent("ShellExecutor executeCommand return Empty");
				}
			} catch (ShellCommandUnresponsiveException e) {
				msg.setStatus(10);
				msg.setContent("Exception:" + e.getMessage());
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				msg.setStatus(20);
				msg.setContent("Exception:" + e.getMessage());
				log.error(e.getMessage(), e);
			}
			// The message is attached on every path that returns. Exceptions other than the two
			// caught ones leave the method, and the synchronized block still releases the lock.
			testApkInfo.setMsg(msg);
			return testApkInfo;
		}
	}

	/**
	 * The size and MD5 are computed before the command runs. A failure while hashing therefore
	 * skips the command and ends in the catch-all with status 20.
	 */
	public ApplicationInfo parse(String localPath) {
		synchronized (parseLock) {
			String command = AaptForm.formAaptBadging(localPath);
			ApplicationInfo appInfo = new ApplicationInfo();
			Message msg = new Message();
			msg.setStatus(0);
			int timeout = 60000;
			try {
				appInfo.setFilePath(localPath);
				File f = new File(localPath);
				String md5 = MD5.md5(f);
				appInfo.setAppSize(f.length());
				appInfo.setMd5(md5);
				String res = ShellExecutor.executeCommand(DirectoryService.getToolsDir(), command, timeout);
				if (StringUtils.isNotEmpty(res)) {
					Matcher matcher = packagePackageNamePattern.matcher(res);
					if (matcher.find()) {
						appInfo.setPackageName(matcher.group(1));
					}
					matcher = packageStartPathPattern.matcher(res);
					if (matcher.find()) {
						String launchableActivity = matcher.group(1);
						// This builds "package/activity". For example, com.a.b and com.a.b.Main
						// give "com.a.b/com.a.b.Main". If no package name was found, the prefix is
						// "null".
						launchableActivity = String.format("%s/%s", appInfo.getPackageName(), launchableActivity);
						appInfo.setStartPath(launchableActivity);
					}
					matcher = packageVersionCodePattern.matcher(res);
					if (matcher.find()) {
						appInfo.setVersionCode(matcher.group(1));
					}
					matcher = packageVersionNamePattern.matcher(res);
					if (matcher.find()) {
						appInfo.setVersionName(matcher.group(1));
					}
					matcher = packageMinSdkVersionPattern.matcher(res);
					if (matcher.find()) {
						try {
							// A non-numeric sdkVersion value is only logged and leaves the minimum
							// SDK unset, so the rest of the parse still goes ahead.
							appInfo.setMinSdkVersion(Integer.parseInt(matcher.group(1)));
						} catch (Exception ex) {
							log.error(ex.getMessage(), ex);
						}

					}
					matcher = packageLabelPattern.matcher(res);
					if (matcher.find()) {
						appInfo.setAppName(matcher.group(1));
					}
					// The fallback order is the default label, then label-zh, then label-en. Each
					// step runs only while the app name is still empty.
					if (StringUtils.isEmpty(appInfo.getAppName())) {
						matcher = packageLabelZhPattern.matcher(res);
						if (matcher.find()) {
							appInfo.setAppName(matcher.group(1));
						}
					}
					if (StringUtils.isEmpty(appInfo.getAppName())) {
						matcher = packageLabelEnPattern.matcher(res);
						if (matcher.find()) {
							appInfo.setAppName(matcher.group(1));
						}
					}
					matcher = packageIconPattern.matcher(res);
					if (matcher.find()) {
						appInfo.setIcon(matcher.group(1));
					}
				} else {
					msg.setStatus(1);
					msg.setContent("ShellExecutor executeCommand return Empty");
				}
			} catch (ShellCommandUnresponsiveException e) {
				msg.setStatus(10);
				log.error(e.getMessage(), e);
				// Here the full stack trace is stored as the message content. parseTestApp stores
				// only the exception message.
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				msg.setContent(stringWriter.getBuffer().toString());
			} catch (IOException e) {
				msg.setStatus(20);
				log.error(e.getMessage(), e);
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				msg.setContent(stringWriter.getBuffer().toString());
			} catch (Exception e) {
				msg.setStatus(20);
				log.error(e.getMessage(), e);
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				msg.setContent(stringWriter.getBuffer().toString());
			}
			appInfo.setMsg(msg);
			return appInfo;
		}
	}

	/**
	 * The array is sized from available() and filled with a single read call. The method returns
	 * null when opening the entry or calling available() throws.
	 */
	private byte[] read(ZipFile zip, ZipEntry entry) {
		byte[] buff = null;
		InputStream input = null;
		try {
			input = zip.getInputStream(entry);
			buff = new byte[input.available()];
			input.read(buff);
			input.close();
			// Nulling the stream after the normal close keeps the finally block from closing it a
			// second time.
			input = null;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				input = null;
			}
		}
		return buff;
	}
}
