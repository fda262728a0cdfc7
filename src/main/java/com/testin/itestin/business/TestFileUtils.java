/*
 * Static helpers for the on-disk layout of test scripts: an app root directory named
 * "<package>_<version>_dir" under the script directory, holding fixed-name files such as icon.png,
 * resigned.apk, app.dat, test.keystore and keystore.dat, with case directories below it.
 * getAppInfo and getKeystore parse app.dat and keystore.dat as CRLF-separated key=value lines into
 * ApplicationInfo and KeyStore objects. Most helpers return null for a null path, and some add
 * File.separator themselves while others expect the root to end with one already.
 */
package com.testin.itestin.business;

import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.service.DirectoryService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TestFileUtils {

	static Logger log = Logger.getLogger(TestFileUtils.class);

	/**
	 * 根据用例的全路径获取用例目录的绝对路径,该路径为app所有测试用例的根目录。
	 * 
	 * @param coordScriptPath
	 * @return
	 */
	public static String getTestRootDir(String coordScriptPath) {
		if (coordScriptPath == null) {
			return null;
		}
		File f = new File(coordScriptPath);
		// Goes two levels up, from script file to case directory to app root;
		// "/s/app_dir/case_dir/x.script" gives "/s/app_dir".
		String dir = f.getParentFile().getParentFile().getAbsolutePath();
		return dir;
	}

	/**
	 * 根据用例的全路径获取用例目录的绝对路径,该路径为测试用例案例的根目录。
	 * 
	 * @param testCase
	 * @return
	 */
	public static String getTestRootDir(TestCase testCase) {
		if (testCase == null) {
			return null;
		}
		String casePath = testCase.getCasePath();
		File f = new File(casePath);
		// Goes one level up from the case path to the app directory.
		String dir = f.getParentFile().getAbsolutePath();
		return dir;
	}
	
	/* application相关  */
	
	/**
	 * 获得app测试用例的根目录
	 * @param appInfo
	 * @return
	 */
	public static String getTestRootDir(ApplicationInfo appInfo) {
		if (appInfo == null) {
			return null;
		}
		String pkg = appInfo.getPackageName();
		String ver = appInfo.getVersionName();
		// Example: package "com.a" and version "1.0" give "com.a_1.0_dir"; the trailing separator
		// lets the fixed-name helpers append directly.
		String dir_fn = String.format("%s_%s_dir", pkg, ver);
		String path = DirectoryService.getScriptDir() + File.separator
				+ dir_fn + File.separator;
		return path;
	}
	
	/** 
	* 功能描述：去除字符串中特殊字符 
	* @param str 
	* @return 
	* @throws PatternSyntaxException 
	*/  
    public static String stringFilter(String str) throws PatternSyntaxException{  
        if (str == null || StringUtils.isEmpty(str)) { 
        	return str;
        }
        // Removes the listed ASCII and full-width punctuation, then trims and drops every space;
        // "a b!(c)" becomes "abc", while letters, digits, '.', '-' and '_' are kept.
        String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";  
        Pattern p   =   Pattern.compile(regEx);    
        Matcher m   =   p.matcher(str);    
        return m.replaceAll("").trim().replaceAll(" ","");  
    } 
	
	/**
	 * 获得app用例目录相对路径
	 * @param appInfo
	 * @return
	 */
	public static String getTestRelativeDir(ApplicationInfo appInfo) {
		if (appInfo == null) {
			return null;
		}
		String pkg = appInfo.getPackageName();
		String ver = appInfo.getVersionName();
		String dir_fn = String.format("%s_%s_dir", pkg, ver);
		// Same directory name as getTestRootDir, but relative under "script", the form that
		// ScriptReplay resolves against the application path.
		String path = "script" + File.separator
				+ dir_fn + File.separator;
		return path;
	}
	
	/**
	 * 从app测试用例根目录，获得所有app级用例目录
	 * @param rootPath
	 * @return
	 */
	public static List<String> getScriptsDir(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		File f = new File(rootPath);
		File[] dirs = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only subdirectories whose names end in "_dir" count; when listFiles returns null
				// the result is an empty list.
				if (pathname.isDirectory() && pathname.getName().endsWith("_dir")) {
					return true;
				}
				return false;
			}
		});
		if (dirs != null) {
			for (File dir : dirs) {
				list.add(dir.getAbsolutePath());
			}
		}
		return list;
	}
	
	/**
	 * 从app测试用例根目录，获取获得用例目录
	 * @param rootPath,scriptName
	 * @return
	 */
	public static String getScriptDir(String rootPath,String scriptName) {
		if (rootPath == null) {
			return null;
		}
		String fn = String.format("%s_dir",scriptName);
		// Plain concatenation, so rootPath must end with a separator: "/r/" and "login" give
		// "/r/login_dir/".
		String path = rootPath + fn + File.separator;
		return path;
	}

	
	/**
	 * 按_0、_1、_2的顺序返回第一个存在的脚本路径，都不存在时返回原路径
	 * @param coordScriptPath
	 * @return
	 */
	public static String getRealCoordScriptPath(String coordScriptPath) {
		String scriptPath = coordScriptPath;
		File f = new File(coordScriptPath);
		String scriptName = f.getName();
		// Strips as many characters as "_2.script" has, whatever the real suffix, so the name must
		// end in "_N.script" with one digit; "login_2.script" becomes "login". Shorter names throw
		// StringIndexOutOfBoundsException.
		scriptName = scriptName.substring(0, scriptName.length() - "_2.script".length());
		String path0 = f.getParentFile().getAbsolutePath() + File.separator
				+ String.format("%s_0.script", scriptName);
		String path1 = f.getParentFile().getAbsolutePath() + File.separator
				+ String.format("%s_1.script", scriptName);
		String path2 = f.getParentFile().getAbsolutePath() + File.separator
				+ String.format("%s_2.script", scriptName);
		// The first existing file in the order _0, _1, _2 wins; if none exists, the input path is
		// returned unchanged.
		if (new File(path0).exists()) {
			scriptPath = path0;
		} else if (new File(path1).exists()) {
			scriptPath = path1;
		} else if (new File(path2).exists()) {
			scriptPath = path2;
		}
		return scriptPath;
	}
	
	/**
	 * 获取app图标文件统一为icon.png
	 * @param rootPath
	 * @return
	 */
	public static String getAppIconPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "icon.png";
		// Plain concatenation; the root must end with a separator, as
		// getTestRootDir(ApplicationInfo) provides.
		String path = rootPath + fn;
		return path;
	}

	/**
	 * 获取用户apk原始文件名统一为oringin.apk
	 * @param rootPath
	 * @return
	 */
	public static String getAppOringinPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "oringin.apk";
		String path = rootPath + fn;
		return path;
	}
	
	/**
	 * 获取用户apk二次签名的路径统一为resigned.apk
	 * @param rootPath
	 * @return
	 */
	public static String getAppResignedPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "resigned.apk";
		String path = rootPath + fn;
		return path;
	}
	
	/**
	 * 获取录制应用apk的路径统一为record.apk
	 * @param rootPath
	 * @return
	 */
	public static String getAppRecordPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "record.apk";
		String path = rootPath + fn;
		return path;
	}
	
	/**
	 * 获取应用数据文件全路径
	 * @param rootPath
	 * @return
	 */
	public static String getAppInfoPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "app.dat";
		// Unlike the image and APK helpers, this one adds the separator itself.
		String path = rootPath + File.separator + fn;
		return path;
	}
	
	/**
	 * 根据应用的用例根目录获取应用相关数据
	 * @param rootPath
	 * @return
	 */
	public static ApplicationInfo getAppInfo(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		ApplicationInfo appInfo = null;
		String dataPath = getAppInfoPath(rootPath);
		File f = new File(dataPath);
		if (!f.exists()) {
			return null;
		}
		try {
			appInfo = new ApplicationInfo();
			String dat = FileUtils.readFileToString(f ,"utf-8");
			// Splits only on CRLF, so a file with bare LF line ends is read as one line and only
			// its first key can match.
			String[] lines = dat.split("\r\n");
			for (String line : lines) {
				if (line.startsWith("appname=")) {
					appInfo.setAppName(line.substring("appname=".length()));
				} else if (line.startsWith("pacname=")) {
					appInfo.setPackageName(line.substring("pacname=".length()));
				} else if (line.startsWith("actname=")) {
					appInfo.setStartPath(line.substring("actname=".length()));
				} else if (line.startsWith("version=")) {
					String ver = line.substring("version=".length());
					// The literal text "null" is mapped back to a null version.
					if ("null".equals(ver)) {
						appInfo.setVersionName(null);
					} else {
						appInfo.setVersionName(line.substring("version=".length()));
					}
				} else if (line.startsWith("appsize=")) {
					// A bad number is logged and skipped, and the remaining lines are still
					// parsed.
					try {
						String size = line.substring("appsize=".length());
						long l = Long.parseLong(size);
						appInfo.setAppSize(l);
					} catch (Exception e) {
						 log.error(e.getMessage(),e);
					}
				} else if (line.startsWith("md5=")) {
					appInfo.setMd5(line.substring("md5=".length()));
				} else if (line.startsWith("minsdk=")) {
					try {
						String size = line.substring("minsdk=".length());
						int l = Integer.parseInt(size);
						appInfo.setMinSdkVersion(l);
					} catch (Exception e) {
						 log.error(e.getMessage(),e);
					}
				} else if (line.startsWith("filepath=")) {
					appInfo.setFilePath(line.substring("filepath=".length()));
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		// After an IOException a partly filled ApplicationInfo is returned, not null; unknown keys
		// are ignored.
		return appInfo;
	}
	
	public static String getKeystorePath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "test.keystore";
		String path = rootPath + File.separator + fn;
		return path;
	}
	
	public static String getKeystoreInfoPath(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		String fn = "keystore.dat";
		String path = rootPath + File.separator + fn;
		return path;
	}
	
	public static KeyStore getKeystore(String rootPath) {
		if (rootPath == null) {
			return null;
		}
		KeyStore keyStore = null;
		String storePath = getKeystorePath(rootPath);
		String dataPath = getKeystoreInfoPath(rootPath);
		File storeFile = new File(storePath);
		// Returns null unless both the store file and its info file exist; ScriptReplay then uses
		// the default keystore.
		if (!storeFile.exists()) {
			return null;
		}
		File infoFile = new File(dataPath);
		if (!infoFile.exists()) {
			return null;
		}
		try {
			keyStore = new KeyStore();
			keyStore.setKeystore(storePath);
			String dat = FileUtils.readFileToString(infoFile ,"utf-8");
			String[] lines = dat.split("\r\n");
			for (String line : lines) {
				if (line.startsWith("alias=")) {
					keyStore.setAlias(line.substring("alias=".length()));
				} else if (line.startsWith("storepass=")) {
					keyStore.setStorepass(line.substring("storepass=".length()));
				} else if (line.startsWith("aliaspass=")) {
					// The file key "aliaspass" maps to the key password.
					keyStore.setKeypass(line.substring("aliaspass=".length()));
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		// After a read error the KeyStore has its path set but no alias or passwords.
		return keyStore;
	}

	public static String getPixel() {
		DeviceInfo dev = DevicesManager.getDevice();
		if (dev == null) {
			return "";
		}
		String pixel;
		int w = dev.getScreenDpiWidth();
		int h = dev.getScreenDpiHeight();
		// The smaller side comes first so portrait and landscape give the same text: 1920 by 1080
		// gives "1080x1920". With no device the result is an empty string.
		if (w < h) {
			pixel = String.format("%sx%s", w, h);
		} else {
			pixel = String.format("%sx%s", h, w);
		}
		return pixel;
	}

	/**
	 * 获取某文件目录下以某后缀结尾的所有文件
	 * @param dir
	 * @param filter
	 */
	public static File[] getFilterList(String dir, final String filter) {
		// Matches on the name suffix only, so directories can match too; listFiles gives null when
		// dir is not a directory.
		File[] files = new File(dir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(filter);
			}
		});
		return files;
	}
}
