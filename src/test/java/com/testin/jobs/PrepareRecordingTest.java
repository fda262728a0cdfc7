/*
 * Takes the record set page through five cases in order: a file that is not an APK, no device, the
 * built-in keystore, a keystore made with keytool, and coordinate mode. After each next() comes
 * either Rec.told for the expected error dialog or waitRecordPage. Signer then shows which key
 * signed each produced APK.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import java.io.File;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 4: an APK is chosen and parsed, re-signed (built-in or chosen keystore), the recorder APK built, the record page opens; no phone or a bad APK is told. */
public class PrepareRecordingTest {
	/**
	 * Returns the name of the first .RSA entry, or an empty string when there is none; the block
	 * is named after the key alias in upper case, so alias mykey gives MYKEY.RSA.
	 */
	private static String signer(File apk) throws Exception {
		try (ZipFile z = new ZipFile(apk)) {
			return z.stream().map(e -> e.getName()).filter(n -> n.endsWith(".RSA")).findFirst().orElse("");
		}
	}

	@Test
	public void prepareRecording() throws Exception {
		Rec.toRecordSet();
		File bad = new File("temp/bad.apk");
		FileUtils.write(bad, "not an apk", "utf-8");
		Rec.next(bad, false);
		Rec.told("recordsetcontroller.threadHandler.invalidapp");

		File apk = Rec.apk("com.example.plain", "Plain");
		// The finally block plugs the phone back in even when the expected dialog never comes, so
		// later steps still have a device.
		Rec.plug(false);
		try {
			Rec.next(apk, false);
			Rec.told("recordsetcontorller.nextClick.nodevice");
		} finally {
			Rec.plug(true);
		}

		Rec.next(apk, false);
		Rec.waitRecordPage(false);
		File root = new File("script/com.example.plain_1.0_dir");
		assertTrue(new File(root, "app.dat").isFile() && new File(root, "oringin.apk").isFile());
		assertEquals("META-INF/ITESTIN.RSA", signer(new File(root, "resigned.apk")));
		assertEquals("META-INF/ITESTIN.RSA", signer(new File(root, "record.apk")));

		File ks = new File("temp/mine.keystore");
		// Deleted first, because keytool refuses to add an alias that already exists; exit code 0
		// means the key pair was made.
		ks.delete();
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret1", "-keypass", "secret1", "-alias",
				"mykey", "-keyalg", "RSA", "-dname", "CN=me", "-validity", "999").inheritIO().start().waitFor());
		Rec.toRecordSet();
		CheckBox signed = TestEnv.node("signed");
		// Fired later on the FX thread, since it opens the keystore dialog that fill waits for and
		// fills with path, alias and the two passwords.
		Platform.runLater(signed::fire);
		Rec.fill(ks.getAbsolutePath(), "mykey", "secret1", "secret1");
		Rec.next(Rec.apk("com.example.signed", "Signed"), false);
		Rec.waitRecordPage(false);
		root = new File("script/com.example.signed_1.0_dir");
		assertEquals("META-INF/MYKEY.RSA", signer(new File(root, "resigned.apk")));
		assertEquals("META-INF/MYKEY.RSA", signer(new File(root, "record.apk")));

		Rec.toRecordSet();
		// Unchecked again, so the coordinate-mode run goes back to the built-in signing.
		TestEnv.fxRun(() -> signed.setSelected(false));
		Rec.next(apk, true);
		Rec.waitRecordPage(true);
	}
}
