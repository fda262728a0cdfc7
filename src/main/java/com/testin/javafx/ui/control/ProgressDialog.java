/*
 * A modal progress window with a message, a bar and an optional Cancel button. show, setMessage,
 * setProgressValue and close may be called from any thread: each posts its UI work to the FX
 * thread, and updates sent before the window exists are dropped. A worker polls isCanceled, or
 * sets a CancelListener, to learn that the user cancelled.
 */
package com.testin.javafx.ui.control;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

// may be built on any thread; the window is made on the FX thread by show()
public class ProgressDialog {

	public enum DialogOptions {
		NONE, CANCEL
	}

	public interface CancelListener {
		void canceled();
	}

	/**
	 * Fixed at construction; CANCEL adds the button and makes the window's close box cancel.
	 */
	private final DialogOptions options;
	private volatile CancelListener listener;
	/**
	 * Volatile because these flags are written and read on different threads (the FX thread and
	 * workers).
	 */
	private volatile boolean canceled;
	private volatile boolean closed;
	private Stage stage;
	private Label message;
	private ProgressBar bar;

	public ProgressDialog(DialogOptions options) {
		this.options = options;
	}

	public void setCancelListener(CancelListener listener) {
		this.listener = listener;
	}

	public void show() {
		Dialogs.runFx(() -> {
			// closed is set before close posts its task, so a close that comes before the queued
			// show stops the window from appearing; a second show is ignored.
			if (closed || stage != null)
				return;
			message = new Label();
			message.setWrapText(true);
			bar = new ProgressBar(0);
			bar.setPrefWidth(380);
			VBox box = new VBox(12, message, bar);
			box.setPadding(new Insets(20));
			if (options == DialogOptions.CANCEL) {
				Button cancel = new Button(Dialogs.CANCEL.getText());
				cancel.setOnAction(e -> cancel());
				HBox buttons = new HBox(cancel);
				buttons.setAlignment(Pos.CENTER_RIGHT);
				box.getChildren().add(buttons);
			}
			stage = new Stage(StageStyle.UTILITY);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initOwner(Dialogs.owner());
			stage.setResizable(false);
			stage.setTitle(Dialogs.text("progressdialog.title"));
			stage.setOnCloseRequest(e -> {
				// The close box never simply closes the window: without the Cancel option it does
				// nothing, and with it, it cancels.
				e.consume();
				if (options == DialogOptions.CANCEL)
					cancel();
			});
			stage.setScene(new Scene(box));
			stage.show();
		});
	}

	/**
	 * Reached from the button or the close box, so it runs on the FX thread, and the listener is
	 * called there after the window is closed.
	 */
	private void cancel() {
		canceled = true;
		close();
		if (listener != null)
			listener.canceled();
	}

	public void setMessage(String text) {
		Dialogs.runFx(() -> {
			if (message != null)
				message.setText(text);
		});
	}

	public void setProgressValue(int percent) {
		Dialogs.runFx(() -> {
			// Percent maps to the bar's 0 to 1 range, for example 45 becomes 0.45; the value is
			// not clamped.
			if (bar != null)
				bar.setProgress(percent / 100.0);
		});
	}

	public void close() {
		// Set at once on the calling thread so that a pending show sees it even before the queued
		// close runs.
		closed = true;
		Dialogs.runFx(() -> {
			if (stage != null)
				stage.close();
		});
	}

	public boolean isCanceled() {
		return canceled;
	}
}
