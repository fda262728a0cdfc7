/*
 * Packages a recorded test case or a script directory and uploads the app, a script zip and an
 * optional icon to the file upload service. Both upload methods follow the same steps: show a
 * cancellable progress dialog, build a zip of the script files plus testtype.ini, then upload the
 * apk, the zip and the icon in that order. Each stage runs only while the previous one succeeded
 * and the dialog is not canceled, and the progress value moves through 10, 30, 70, 90 and 100. The
 * dialog's cancel listener sets the observer's flag, and the observer is handed to every upload
 * call. After the dialog closes, the callback reports success or failure unless the user canceled.
 */
package com.testin.itestin.business;

import com.testin.itestin.api.bean.CtFileUploadReq;
import com.testin.itestin.api.bean.CtFileUploadRes;
import com.testin.itestin.api.serviceimp.SdCtFileUploadServiceImp;
import com.testin.itestin.api.util.FileUploadObserver;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.common.Constants;
import com.testin.itestin.device.tools.ApkParser;
import com.testin.itestin.device.tools.ApkTool;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.util.ZipUtil;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.ProgressDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UploadScript {
	static Logger log = Logger.getLogger(UploadScript.class);

	/**
	 * At most one of these methods is called per upload, and neither is called when the progress
	 * dialog was canceled.
	 */
	public interface UploadCallback {
		/**
		 * iconUrl stays null when no icon.png exists in the root directory, or when the icon
		 * upload returns no URL, because the icon result is never checked.
		 */
		void succeeded(ApplicationInfo appInfo, String appUrl, String scriptUrl, String iconUrl);

		/**
		 * Both upload methods report failures with code 20.
		 */
		void failed(int code, String message);
	}

	// 上传测试脚本
	public static void upload(TestCase testCase, UploadCallback callback) {
		// Carries success from stage to stage, so any false result skips every later stage.
		boolean res = false;

		String errorMsg = null;
		String appUrl = null;
		String scriptUrl = null;
		String iconUrl = null;

		// Holds the kind of file being uploaded ("app", "script" or "icon"), and the observer
		// reads it. The observer shows nothing while it is empty, so the initial dialog message
		// stays until the first upload starts.
		StringBuffer fileType = new StringBuffer();
		final ProgressDialog progressDialog = new ProgressDialog(ProgressDialog.DialogOptions.CANCEL);
		FileUploadObserver uploadObserver = new FileUploadObserver() {
			// Set by the dialog's cancel listener and read by the upload service through
			// isCanceled.
			private boolean cancel;

			@Override
			public void transferred(long dataTotal, long dataUploaded) {
				if (StringUtils.isNotEmpty(fileType.toString())) {
					// Example: 512 of 1024 bytes gives 0.5, which is rounded to two decimals, then
					// times 100 gives 50, shown as "50%". A ratio of 0.996 rounds to 1.00 and
					// shows "100%".
					double d = (double) dataUploaded / (double) dataTotal;
					DecimalFormat df = new DecimalFormat("#.00");
					d = Double.parseDouble(df.format(d));
					int i = (int) (d * 100);
					String show = i + "%";
					// The message joins the localized prefix, "(type percent)" and the localized
					// suffix, for example "(app 50%)".
					String msg = String.format(Main.getInternationalString("uploadscript.uploadobserver.uploadmessage1")
							+ "(%s %s)" + Main.getInternationalString("uploadscript.uploadobserver.uploadmessage2"), fileType.toString(), show);
					progressDialog.setMessage(msg);
				}
			}

			@Override
			public boolean isCanceled() {
				return cancel;
			}

			@Override
			public void cancel() {
				cancel = true;
			}

		};
		// Forwards a cancel from the dialog to the observer, so the transfer in progress can see
		// it.
		ProgressDialog.CancelListener cancelListener = new ProgressDialog.CancelListener() {

			@Override
			public void canceled() {
				uploadObserver.cancel();
			}

		};
		progressDialog.setCancelListener(cancelListener);
		progressDialog.show();
		progressDialog.setMessage(Main.getInternationalString("uploadscript.uploadobserver.uploadmessage1")
				+ Main.getInternationalString("uploadscript.uploadobserver.uploadmessage2"));
		progressDialog.setProgressValue(10);

		String casePath = testCase.getCasePath();// 目录路径
		File f = new File(casePath);
		// casePath must have a parent directory. icon.png and resigned.apk are read from that
		// parent, while replay.apk and testtype.ini live inside the case directory.
		String rootPath = f.getParentFile().getAbsolutePath();// 根路径
		String iconPath = rootPath + File.separator + "icon.png";// 图标
		String resignedPath = rootPath + File.separator + "resigned.apk";// 被签名
		String replayPath = casePath + File.separator + "replay.apk";// 签名
		String testtypeIni = casePath + File.separator + "testtype.ini";
		// The zip is named after the case directory, for example case1/case1.zip inside a
		// directory named case1.
		String targetZipFile = casePath + File.separator + f.getName() + ".zip";

		try {
			res = resignReplayApk(rootPath, testCase);
			if (res) {
				// Test cases write type "11" here, while the directory-based upload writes "10".
				res = newIni(testtypeIni, "11");
				File[] zipFiles = { new File(replayPath), new File(testtypeIni) };
				try {
					ZipUtil.compressedFiles(zipFiles, targetZipFile);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					errorMsg = Main.getInternationalString("uploadscript.upload.zipfailure");
					res = false;
				}
				// Progress is set to 30 whether or not the zip was built. A zip failure only sets
				// res to false.
				progressDialog.setProgressValue(30);
				if (res && !progressDialog.isCanceled()) {
					if (res && !progressDialog.isCanceled()) {
						fileType.delete(0, fileType.length());
						fileType.append("app");
					
						// Uploads resigned.apk from the root directory, not the replay.apk that
						// was just zipped.
						appUrl = uploadFile(uploadObserver, resignedPath, "testin", "apk");
						progressDialog.setProgressValue(70);
						// A null or empty URL counts as failure. A success resets errorMsg to "",
						// and the final fallback message treats that the same as null.
						res = StringUtils.isNotEmpty(appUrl);
						errorMsg = res ? "" : Main.getInternationalString("uploadscript.upload.uploadappfailure");
						if (res && !progressDialog.isCanceled()) {
							fileType.delete(0, fileType.length());
							fileType.append("script");
						
							scriptUrl = uploadFile(uploadObserver, targetZipFile, "testin", "zip");
							progressDialog.setProgressValue(90);
							res = StringUtils.isNotEmpty(scriptUrl);
							errorMsg = res ? "" : Main.getInternationalString("uploadscript.upload.uploadscriptfailure");
							if (res && !progressDialog.isCanceled()) {
								File iconFile = new File(iconPath);
							
								// The icon is optional, and its upload result never changes res.
								if (iconFile.exists() && !progressDialog.isCanceled()) {
									fileType.delete(0, fileType.length());
									fileType.append("icon");
								
									iconUrl = uploadFile(uploadObserver, iconPath, "testin", "png");
									
								}
								
								progressDialog.setProgressValue(100);
								if (!progressDialog.isCanceled()) {
									res = true;
								}

							}

						}

					}

				}

			}

		} finally {
			// The dialog is closed here only if it was not canceled.
			if (!progressDialog.isCanceled()) {
				progressDialog.close();
			}
		}

		if (res && !progressDialog.isCanceled()) {
			ApkParser parser = new ApkParser();
			// The success callback gets app info parsed from resigned.apk.
			ApplicationInfo appInfo = parser.parse(resignedPath);
			callback.succeeded(appInfo, appUrl, scriptUrl, iconUrl);
		} else if (!progressDialog.isCanceled()) {
			// Falls back to the generic failure message when no stage set one. For example, a
			// failed resign leaves errorMsg null.
			errorMsg = errorMsg != null && StringUtils.isNotEmpty(errorMsg) ? errorMsg : Main
					.getInternationalString("uploadscript.upload.uploadscriptsfailure");
			callback.failed(20, errorMsg);

		}

	}

	// 重签名回放包
	private static boolean resignReplayApk(String basePath, TestCase testCase) {
		// Joins each action's expr() with a newline to form the replay script, and passes it with
		// the package name to ApkTool. A keystore found under basePath is preferred, and
		// ApkTool.TestinKeyStore is used when none is found. Returns true only when the returned
		// status is 0, and false on any exception.
		try {
			KeyStore localKeyStore = TestFileUtils.getKeystore(basePath);
			KeyStore keyStore = localKeyStore == null ? ApkTool.TestinKeyStore : localKeyStore;
			String replayPath = testCase.getCasePath() + File.separator + "replay.apk";
			// Relative case paths that start with "script" are resolved against the application
			// directory.
			if (replayPath.startsWith("script")) {
				replayPath = DirectoryService.getApplicationPath() + File.separator + replayPath;
			}
			File f = new File(replayPath);
			// Any existing replay.apk is deleted before the tool writes a new one.
			if (f.exists()) {
				f.delete();
			}
			ArrayList<TestAction> act = testCase.getActions();
			StringBuffer sb = new StringBuffer();
			for (TestAction action : act) {
				String expr = action.expr();
				sb.append(expr);
				sb.append("\n");
			}
			String jsString = sb.toString();
			ApkTool tool = new ApkTool();
			Message msg = tool.resignTestinReplayApk(testCase.getPkgname(), replayPath, jsString, keyStore);
			if (msg.getStatus() != 0) {
				log.error("resignReplayApk>>>" + msg.getContent());
			}
			if (msg.getStatus() == 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);

		}
		return false;
	}

	// 上传文件
	private static String uploadFile(FileUploadObserver uploadObserver, String filePath, String tag, String suffix) {
		// Returns the uploaded file's URL. It returns null when the response code is not
		// Constants.SUCCESS, when file info is missing, or when any exception is thrown, including
		// one from a null code.
		String url = null;
		try {
			SdCtFileUploadServiceImp fileUploadService = new SdCtFileUploadServiceImp();
			CtFileUploadReq fileUploadReq = new CtFileUploadReq();
			Integer uid = Constants.uid_dis;
			// A missing user id is sent as 0.
			if (uid == null) {
				uid = new Integer(0);
			}
			fileUploadReq.setUid(uid);
			fileUploadReq.setTag(tag);
			fileUploadReq.setSuffix(suffix);
			CtFileUploadRes resObj = fileUploadService.fileUpload(fileUploadReq, filePath, uploadObserver);
			if (resObj != null && resObj.getCode().intValue() == Constants.SUCCESS) {
				if (resObj.getData() != null && resObj.getData().getFileinfo() != null) {
					url = resObj.getData().getFileinfo().getFileUrl();
					
				}

			} 
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return url;
	}

	// 新建修改INI
	private static boolean newIni(String path, String text) {
		// Replaces any existing file with text, or with empty content when text is null or empty.
		// Returns true after the write and false on an IOException.
		boolean b = false;
		try {
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
			if (StringUtils.isNotEmpty(text)) {
				FileUtils.writeStringToFile(f, text);
			} else {
				FileUtils.writeStringToFile(f, "");
			}
			b = true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return b;

	}

	// 按脚本目录上传
	public static void upload(String scriptPath, UploadCallback callback) {
		// Works like the test case upload, with these differences: it uploads oringin.apk from the
		// parent directory, zips copies of every *_1.script file with type "10", uses the tag
		// "testinApp", and reads app info from the root directory instead of parsing the apk.
		boolean res = false;

		String errorMsg = null;
		String appUrl = null;
		String scriptUrl = null;
		String iconUrl = null;

		StringBuffer fileType = new StringBuffer();
		final ProgressDialog progressDialog = new ProgressDialog(ProgressDialog.DialogOptions.CANCEL);
		FileUploadObserver uploadObserver = new FileUploadObserver() {
			private boolean cancel;

			@Override
			public void transferred(long dataTotal, long dataUploaded) {
				if (StringUtils.isNotEmpty(fileType.toString())) {
					double d = (double) dataUploaded / (double) dataTotal;
					DecimalFormat df = new DecimalFormat("#.00");
					d = Double.parseDouble(df.format(d));
					int i = (int) (d * 100);
					String show = i + "%";
					String msg = String.format(Main.getInternationalString("uploadscript.uploadobserver.uploadmessage1")
							+ "(%s %s)" + Main.getInternationalString("uploadscript.uploadobserver.uploadmessage2"),
							fileType.toString(), show);
					progressDialog.setMessage(msg);
				}
			}

			@Override
			public boolean isCanceled() {
				return cancel;
			}

			@Override
			public void cancel() {
				cancel = true;
			}

		};
		ProgressDialog.CancelListener cancelListener = new ProgressDialog.CancelListener() {

			@Override
			public void canceled() {
				uploadObserver.cancel();
			}

		};
		progressDialog.setCancelListener(cancelListener);
		progressDialog.show();
		progressDialog.setMessage(Main.getInternationalString("uploadscript.uploadobserver.uploadmessage1")
				+ Main.getInternationalString("uploadscript.uploadobserver.uploadmessage2"));
		progressDialog.setProgressValue(10);

		String casePath = scriptPath;// 目录路径
		File f = new File(casePath);
		String rootPath = f.getParentFile().getAbsolutePath();// 根路径

		try {
			String iconPath = rootPath + File.separator + "icon.png";// 图标

			String oringinPath = rootPath + File.separator + "oringin.apk";
			String testtypeIni = casePath + File.separator + "testtype.ini";
			String targetZipFile = casePath + File.separator + f.getName() + ".zip";
			// A path that is not a listable directory makes listFiles return null. The length
			// check then throws, and the general catch reports it as a zip failure.
			File[] scripts = f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith("_1.script");
				}
			});
			res = scripts.length > 0;
			// With no matching scripts, nothing is zipped or uploaded, and the empty-list message
			// is reported.
			errorMsg = res ? "" : Main.getInternationalString("uploadscript.upload.scriptlistisempty");
			if (res) {
				res = newIni(testtypeIni, "10");
				// Slot 0 holds testtype.ini, and slots 1 to n hold the renamed copies.
				File[] zipFiles = new File[scripts.length + 1];
				zipFiles[0] = new File(testtypeIni);
				// The export directory is deleted and recreated on each run, so only this run's
				// copies sit in it.
				String sdir = DirectoryService.getTempDir() + File.separator + "export";
				File dir = new File(sdir);
				if (dir.exists()) {
					FileUtils.deleteDirectory(dir);
					dir.mkdirs();
				} else {
					dir.mkdirs();
				}
				File[] scriptsFiles = new File[scripts.length];
				for (int i = 0; i < scripts.length; i++) {
					File sourceFile = scripts[i];
					// Example: "login_7_1.script" keeps the prefix "login" and is copied as
					// "login_<current millis>_1.script".
					String prefix = sourceFile.getName().split("_")[0];
					String destFileName = prefix + "_" + System.currentTimeMillis() + "_1.script";
					String newPath = sdir + File.separator + destFileName;
					copy(sourceFile, newPath);
					File destFile = new File(newPath);
					scriptsFiles[i] = destFile;

				}
				System.arraycopy(scriptsFiles, 0, zipFiles, 1, scripts.length);
				// Unlike the test case upload, a zip error here is thrown to the outer catch,
				// which aborts every upload.
				ZipUtil.compressedFiles(zipFiles, targetZipFile);
				progressDialog.setProgressValue(30);

				if (res && !progressDialog.isCanceled()) {
					if (res && !progressDialog.isCanceled()) {
						fileType.delete(0, fileType.length());
						fileType.append("app");
					
						appUrl = uploadFile(uploadObserver, oringinPath, "testinApp", "apk");
						progressDialog.setProgressValue(70);
						res = StringUtils.isNotEmpty(appUrl);
						errorMsg = res ? "" : Main.getInternationalString("uploadscript.upload.uploadappfailure");
						if (res && !progressDialog.isCanceled()) {
							fileType.delete(0, fileType.length());
							fileType.append("script");
						
							scriptUrl = uploadFile(uploadObserver, targetZipFile, "testinApp", "zip");
							progressDialog.setProgressValue(90);
							res = StringUtils.isNotEmpty(scriptUrl);
							errorMsg = res ? "" : Main.getInternationalString("uploadscript.upload.uploadscriptfailure");
							if (res && !progressDialog.isCanceled()) {
								File iconFile = new File(iconPath);
							
								if (iconFile.exists() && !progressDialog.isCanceled()) {
									fileType.delete(0, fileType.length());
									fileType.append("icon");
								
									iconUrl = uploadFile(uploadObserver, iconPath, "testinApp", "png");
									
								}
								
								progressDialog.setProgressValue(100);
								if (!progressDialog.isCanceled()) {
									res = true;
								}

							}

						}

					}

				}

			}

		} catch (IOException e) {
			res = false;
			errorMsg = Main.getInternationalString("uploadscript.upload.zipfailure");
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			res = false;
			errorMsg = Main.getInternationalString("uploadscript.upload.zipfailure");
			log.error(e.getMessage(), e);
		} finally {
			if (!progressDialog.isCanceled()) {
				progressDialog.close();
			}
		}

		if (res && !progressDialog.isCanceled()) {
			// App info comes from the root directory rather than from the uploaded apk.
			ApplicationInfo appInfo = TestFileUtils.getAppInfo(rootPath);
			callback.succeeded(appInfo, appUrl, scriptUrl, iconUrl);
		} else if (!progressDialog.isCanceled()) {
			errorMsg = errorMsg != null && StringUtils.isNotEmpty(errorMsg) ? errorMsg : Main
					.getInternationalString("uploadscript.upload.uploadscriptsfailure");
			callback.failed(20, errorMsg);

		}

	}

	/**
	 * Logs the copy error and rethrows it, so the caller stops and reports a zip failure.
	 */
	private static void copy(File oldfile, String newPath) throws IOException {
		try {
			FileUtils.copyFile(oldfile, new File(newPath));
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);
			throw e1;
		}

	}

}
