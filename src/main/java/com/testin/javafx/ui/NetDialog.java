/*
 * Shows the network proxy settings dialog, prefilled from the static Proxy fields. The edited
 * values are written back and Proxy.save() is called only when OK is accepted.
 */
package com.testin.javafx.ui;

import com.testin.itestin.common.Proxy;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.Dialogs;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class NetDialog {

	public static DialogResponse show() {
		return Dialogs.onFx(() -> {
			ToggleGroup group = new ToggleGroup();
			VBox box = new VBox(8);
			// This order fixes each toggle's index (0 none, 1 system, 2 manual), which is the
			// value kept in Proxy.proxyType.
			for (String key : new String[] { "netdialog.none", "netdialog.system", "netdialog.manual" }) {
				RadioButton b = new RadioButton(Dialogs.text(key));
				b.setToggleGroup(group);
				box.getChildren().add(b);
			}
			RadioButton manual = (RadioButton) group.getToggles().get(2);
			// Proxy.proxyType must be 0, 1 or 2; any other value makes get throw
			// IndexOutOfBoundsException.
			group.selectToggle(group.getToggles().get(Proxy.proxyType));
			TextField host = new TextField(Proxy.host);
			TextField port = new TextField(String.valueOf(Proxy.port));
			TextField user = new TextField(Proxy.user);
			PasswordField password = new PasswordField();
			password.setText(Proxy.password);
			GridPane grid = Dialogs.grid("netdialog.host", host, "netdialog.port", port, "dialog.user", user,
					"dialog.password", password);
			// Host, port and credentials are editable only while manual is chosen.
			grid.disableProperty().bind(manual.selectedProperty().not());
			box.getChildren().add(grid);
			Alert a = Dialogs.alert(AlertType.NONE, Dialogs.text("netdialog.title"), null, box, true);
			// The checks apply only in manual mode: host must be non-blank, and port must be a
			// whole number from 1 to 65535. For example, "65536" passes whole but fails the bound,
			// and "0" fails whole.
			DialogResponse r = Dialogs.show(a, () -> !manual.isSelected() || !host.getText().trim().isEmpty()
					&& Dialogs.whole(port.getText().trim(), 1) && Integer.parseInt(port.getText().trim()) < 65536);
			if (r.option == DialogResponse.Options.OK) {
				// The index of the selected toggle becomes the new proxy type.
				Proxy.proxyType = group.getToggles().indexOf(group.getSelectedToggle());
				Proxy.host = host.getText().trim();
				// Port is parsed only in manual mode, the only mode in which it was validated;
				// otherwise the old port is kept.
				if (manual.isSelected())
					Proxy.port = Integer.parseInt(port.getText().trim());
				// User is trimmed, but the password is stored exactly as typed.
				Proxy.user = user.getText().trim();
				Proxy.password = password.getText();
				Proxy.save();
			}
			return r;
		});
	}
}
