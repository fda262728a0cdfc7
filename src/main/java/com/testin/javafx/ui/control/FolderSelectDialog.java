/*
 * Asks for a folder, typed or browsed, and returns the trimmed path in value on OK. The text is
 * not checked, so it may be empty or name no existing folder.
 */
package com.testin.javafx.ui.control;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class FolderSelectDialog {

	public static DialogResponse show() {
		return Dialogs.onFx(() -> {
			TextField path = new TextField();
			path.setPrefColumnCount(30);
			Button browse = new Button(Dialogs.text("dialog.browse"));
			VBox box = new VBox(8, new Label(Dialogs.text("folderselectdialogcontroller.prompt")), new HBox(8, path, browse));
			Alert a = Dialogs.alert(AlertType.NONE, Dialogs.text("folderselectdialogcontroller.title"), null, box, true);
			browse.setOnAction(e -> {
				DirectoryChooser chooser = new DirectoryChooser();
				File dir = new File(path.getText());
				// Browsing starts from the typed path only when it names an existing directory;
				// otherwise the chooser's default is used.
				if (dir.isDirectory())
					chooser.setInitialDirectory(dir);
				File f = chooser.showDialog(browse.getScene().getWindow());
				// Cancelling the chooser leaves the typed path unchanged.
				if (f != null)
					path.setText(f.getPath());
			});
			DialogResponse r = Dialogs.show(a, null);
			if (r.option == DialogResponse.Options.OK)
				r.value = path.getText().trim();
			return r;
		});
	}
}
