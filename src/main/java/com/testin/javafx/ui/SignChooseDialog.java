/*
 * Asks for the signing keystore file, alias and both passwords, prefilled from the current
 * KeyStore when one is given. OK is accepted only after check opens the keystore and finds the
 * key. The dialog then returns a fresh KeyStore with those values, while Cancel leaves keyStore
 * null.
 */
package com.testin.javafx.ui;

import com.testin.itestin.business.KeyStore;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.Dialogs;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;

public class SignChooseDialog {
	static Logger log = Logger.getLogger(SignChooseDialog.class);

	public static DialogResponse show(KeyStore current) {
		return Dialogs.onFx(() -> {
			TextField file = new TextField();
			file.setPrefColumnCount(28);
			Button browse = new Button(Dialogs.text("dialog.browse"));
			TextField alias = new TextField();
			PasswordField storepass = new PasswordField();
			PasswordField keypass = new PasswordField();
			if (current != null) {
				file.setText(current.getKeystore());
				alias.setText(current.getAlias());
				storepass.setText(current.getStorepass());
				keypass.setText(current.getKeypass());
			}
			browse.setOnAction(e -> {
				// The chooser is owned by the dialog's window, which is found through the button's
				// scene.
				File f = new FileChooser().showOpenDialog(browse.getScene().getWindow());
				if (f != null)
					file.setText(f.getPath());
			});
			Alert a = Dialogs.alert(AlertType.NONE, Dialogs.text("signchoosedialog.title"), null,
					Dialogs.grid("signchoosedialog.keystore", new HBox(8, file, browse), "signchoosedialog.alias", alias,
							"signchoosedialog.storepass", storepass, "signchoosedialog.keypass", keypass), true);
			// check runs inside the OK filter of Dialogs.show, so a failure shows a warning on top
			// and leaves this dialog open for correction.
			DialogResponse r = Dialogs.show(a,
					() -> check(file.getText().trim(), alias.getText().trim(), storepass.getText(), keypass.getText()));
			if (r.option == DialogResponse.Options.OK) {
				r.keyStore = new KeyStore();
				// File path and alias are trimmed; passwords are kept exactly as typed.
				r.keyStore.setKeystore(file.getText().trim());
				r.keyStore.setAlias(alias.getText().trim());
				r.keyStore.setStorepass(storepass.getText());
				r.keyStore.setKeypass(keypass.getText());
			}
			return r;
		});
	}

	// the key must open with these passwords, as jarsigner will need it
	private static boolean check(String file, String alias, String storepass, String keypass) {
		// KeyStore.getInstance(File, char[]) detects the store type from the file and opens it
		// with the store password, and getKey then needs the key password. A missing alias, or an
		// entry without a key, gives null, which falls through to the warning.
		try {
			if (java.security.KeyStore.getInstance(new File(file), storepass.toCharArray()).getKey(alias,
					keypass.toCharArray()) != null)
				return true;
		} catch (Exception e) {
			// Load, type and password errors all land here and are only logged before the same
			// warning is shown.
			log.info("keystore check failed: " + e);
		}
		AlertDialog.show(AlertDialog.DialogOptions.WARN, Dialogs.text("signchoosedialog.invalid"));
		return false;
	}
}
