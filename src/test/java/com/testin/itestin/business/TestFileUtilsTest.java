/*
 * Pins the script library's path and file conventions in TestFileUtils. The first test derives app
 * and case directories from the package and version names. The second writes app.dat and
 * keystore.dat into a temp directory, reads them back and then lists the _dir entries. The third
 * shows how a numbered coordinate script path resolves to a file that exists. All but the first
 * use fresh temp directories, so the tests share no files.
 */
package com.testin.itestin.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.service.DirectoryService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The library layout rules: app and case folders, app.dat as the record set page writes it, keystore.dat, filter lists. */
public class TestFileUtilsTest {
	@Test
	public void libraryPaths() {
		ApplicationInfo app = new ApplicationInfo();
		app.setPackageName("com.a.b");
		app.setVersionName("2.1");
		String root = TestFileUtils.getTestRootDir(app), s = File.separator;
		// The root is scriptDir/<package>_<version>_dir/ with the platform separator, and the
		// relative form starts at script.
		assertEquals(DirectoryService.getScriptDir() + s + "com.a.b_2.1_dir" + s, root);
		assertEquals("script" + s + "com.a.b_2.1_dir" + s, TestFileUtils.getTestRelativeDir(app));
		String casePath = TestFileUtils.getScriptDir(TestFileUtils.getTestRelativeDir(app), "script_001");
		// The expected value uses forward slashes, even though the relative dir passed in uses
		// File.separator.
		assertEquals("script/com.a.b_2.1_dir/script_001_dir/", casePath);
		TestCase c = new TestCase();
		c.setCasePath(casePath);
		assertEquals(new File(root).getAbsolutePath(), TestFileUtils.getTestRootDir(c));
		// A script file two levels below the app root maps back to that same root, as an absolute
		// path.
		assertEquals(new File(root).getAbsolutePath(), TestFileUtils.getTestRootDir(root + "script_002_dir" + s + "480x800_B_0.script"));
		app.setVersionName(null);
		// A null version is written as the text null in the folder name.
		assertEquals("script" + s + "com.a.b_null_dir" + s, TestFileUtils.getTestRelativeDir(app));
	}

	@Test
	public void appDataAndFilterLists() throws Exception {
		File root = Files.createTempDirectory("lib").toFile();
		assertNull(TestFileUtils.getAppInfo(root.getPath()));
		// Values split on the first = only, so appname keeps My=App. minsdk x reads as 0, and the
		// space inside filepath survives.
		FileUtils.write(new File(root, "app.dat"), "appname=My=App\r\npacname=com.a.b\r\nactname=com.a.b/com.a.b.Main\r\nversion=null\r\n"
				+ "appsize=12345\r\nmd5=abc\r\nminsdk=x\r\nfilepath=/tmp/a b.apk\r\n", "utf-8");
		ApplicationInfo app = TestFileUtils.getAppInfo(root.getPath());
		assertEquals("My=App com.a.b com.a.b/com.a.b.Main null 12345 abc 0 /tmp/a b.apk", app.getAppName() + " " + app.getPackageName() + " "
				+ app.getStartPath() + " " + app.getVersionName() + " " + app.getAppSize() + " " + app.getMd5() + " " + app.getMinSdkVersion() + " "
				+ app.getFilePath());

		// With no keystore.dat the result is null. The keystore path comes from test.keystore
		// beside the dat file, not from the dat file itself.
		assertNull(TestFileUtils.getKeystore(root.getPath()));
		FileUtils.write(new File(root, "test.keystore"), "k", "utf-8");
		FileUtils.write(new File(root, "keystore.dat"), "alias=me\r\nstorepass=s1\r\naliaspass=k1\r\n", "utf-8");
		KeyStore k = TestFileUtils.getKeystore(root.getPath());
		assertEquals(new File(root, "test.keystore").getPath() + " me s1 k1", k.getKeystore() + " " + k.getAlias() + " " + k.getStorepass() + " "
				+ k.getKeypass());

		new File(root, "script_001_dir").mkdir();
		new File(root, "script_002_dir").mkdir();
		new File(root, "x_dir.txt").createNewFile();
		FileUtils.write(new File(root, "old_dir"), "a file", "utf-8");
		// Only directories whose names end in _dir count here; x_dir.txt and the plain file
		// old_dir are left out.
		List<String> dirs = TestFileUtils.getScriptsDir(root.getPath());
		Collections.sort(dirs);
		assertEquals(Arrays.asList(new File(root, "script_001_dir").getAbsolutePath(), new File(root, "script_002_dir").getAbsolutePath()), dirs);
		// getFilterList matches by name suffix alone, so the file old_dir is included here.
		assertEquals("[old_dir, script_001_dir, script_002_dir]", Arrays.stream(TestFileUtils.getFilterList(root.getPath(), "_dir")).map(File::getName)
				.sorted().collect(Collectors.toList()).toString());
		assertEquals("[app.dat, keystore.dat]", Arrays.stream(TestFileUtils.getFilterList(root.getPath(), ".dat")).map(File::getName).sorted()
				.collect(Collectors.toList()).toString());
	}

	@Test
	public void realCoordScriptPath() throws Exception {
		File dir = Files.createTempDirectory("case_dir").toFile();
		String[] p = new String[3];
		for (int i = 0; i < 3; i++)
			p[i] = new File(dir, "480x800_My_App_" + i + ".script").getAbsolutePath();
		// With no numbered file present, the given path comes back unchanged. Otherwise the result
		// is the existing sibling with the lowest index, as the three writes show in turn.
		assertEquals(p[0], TestFileUtils.getRealCoordScriptPath(p[0]));
		FileUtils.write(new File(p[2]), "x", "utf-8");
		assertEquals(p[2], TestFileUtils.getRealCoordScriptPath(p[0]));
		FileUtils.write(new File(p[1]), "x", "utf-8");
		assertEquals(p[1], TestFileUtils.getRealCoordScriptPath(p[2]));
		FileUtils.write(new File(p[0]), "x", "utf-8");
		assertEquals(p[0], TestFileUtils.getRealCoordScriptPath(p[1]));
	}
}
