/*
 * Opens the CloudSelect.fxml form as an undecorated, application-modal window, blocks until it
 * closes, and returns the controller's response.
 */
package com.testin.javafx.ui;

import com.testin.javafx.Main;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.Dialogs;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CloudSelect {

	public static DialogResponse show(boolean accountFlag) {
		return Dialogs.onFx(() -> {
			// The bundle is passed so %key texts in the FXML resolve through Main's i18n bundle.
			FXMLLoader loader = new FXMLLoader(CloudSelect.class.getResource("/com/testin/javafx/ui/CloudSelect.fxml"),
					Main.getResourceBundle());
			Parent root = loader.load();
			CloudSelectController controller = loader.getController();
			Stage stage = new Stage(StageStyle.UNDECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			// The owner is the primary stage only when it is showing; otherwise the window has no
			// owner.
			stage.initOwner(Dialogs.owner());
			stage.setScene(new Scene(root));
			controller.setStage(stage);
			controller.setAccountFlag(accountFlag);
			// The controller gets the stage so it can close it, and showAndWait returns only after
			// that.
			stage.showAndWait();
			DialogResponse r = controller.getValue();
			// A response whose option the controller left unset is reported as CANCEL, so callers
			// never see a null option.
			if (r.option == null)
				r.option = DialogResponse.Options.CANCEL;
			return r;
		});
	}
}
