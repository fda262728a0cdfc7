/*
 * Asks for proxy credentials, prefilled from Proxy, with the current proxy host and port named in
 * the header. On OK the trimmed user and the untrimmed password are written back to Proxy and
 * Proxy.save() is called; Cancel changes nothing.
 */
package com.testin.javafx.ui.control;

import com.testin.itestin.common.Proxy;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class InputIEProxyPwdDialog {

	public static DialogResponse show() {
		return Dialogs.onFx(() -> {
			TextField user = new TextField(Proxy.user);
			PasswordField password = new PasswordField();
			password.setText(Proxy.password);
			Alert a = Dialogs.alert(AlertType.NONE, Dialogs.text("inputieproxypwddialog.title"),
					Dialogs.text("inputieproxypwddialog.prompt") + " " + Proxy.host + ":" + Proxy.port,
					Dialogs.grid("dialog.user", user, "dialog.password", password), true);
			DialogResponse r = Dialogs.show(a, null);
			if (r.option == DialogResponse.Options.OK) {
				Proxy.user = user.getText().trim();
				Proxy.password = password.getText();
				Proxy.save();
			}
			return r;
		});
	}
}
