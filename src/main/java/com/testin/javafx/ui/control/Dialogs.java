/*
 * Shared helpers behind the dialog classes. onFx runs a builder on the JavaFX thread and hands
 * back its result, alert assembles an Alert with the common OK/Cancel buttons and owner, and show
 * displays it with an optional check on OK. message and input wrap themselves in onFx, while
 * alert, show and grid create controls and so are called from inside onFx.
 */
package com.testin.javafx.ui.control;

import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class Dialogs {

	/**
	 * Built once at class load from the i18n bundle; show compares the pressed button with these
	 * exact instances.
	 */
	public static final ButtonType OK = new ButtonType(text("dialog.ok"), ButtonData.OK_DONE);
	public static final ButtonType CANCEL = new ButtonType(text("dialog.cancel"), ButtonData.CANCEL_CLOSE);

	public static String text(String key) {
		return Main.getInternationalString(key);
	}

	public static <T> T onFx(Callable<T> task) {
		try {
			// On the FX thread the task runs inline, because blocking on get there would wait on
			// the very thread that must run it.
			if (Platform.isFxApplicationThread())
				return task.call();
			FutureTask<T> future = new FutureTask<T>(task);
			Platform.runLater(future);
			// The calling thread blocks until the FX thread has run the task, so a modal dialog
			// shown inside keeps it waiting until the dialog closes.
			return future.get();
		} catch (Exception e) {
			// Checked exceptions from the task, and the ExecutionException from get, come out
			// wrapped in RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike onFx, this never waits: off the FX thread the task is only queued.
	 */
	public static void runFx(Runnable task) {
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}

	public static Window owner() {
		Window w = TestinStage.getPrimaryStage();
		// A hidden or absent primary stage gives null, and the dialog then has no owner.
		return w != null && w.isShowing() ? w : null;
	}

	public static Alert alert(AlertType type, String title, String header, Node content, boolean cancel) {
		Alert a = cancel ? new Alert(type, "", OK, CANCEL) : new Alert(type, "", OK);
		a.initOwner(owner());
		a.setTitle(title);
		a.setHeaderText(header);
		if (content != null)
			a.getDialogPane().setContent(content);
		// Keeps the pane from shrinking below its content, so long text is not cut off.
		a.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		return a;
	}

	// OK closes only when check passes; window close answers CANCEL
	public static DialogResponse show(Alert a, BooleanSupplier check) {
		if (check != null)
			a.getDialogPane().lookupButton(OK).addEventFilter(ActionEvent.ACTION, e -> {
				if (!check.getAsBoolean())
					e.consume();
			});
		DialogResponse r = new DialogResponse();
		r.option = DialogResponse.Options.CANCEL;
		// Where a nested event loop cannot start, the alert is shown without waiting and the
		// answer stays CANCEL.
		if (!Platform.canStartNestedEventLoop())
			a.show();
		else if (a.showAndWait().orElse(CANCEL) == OK)
			r.option = DialogResponse.Options.OK;
		return r;
	}

	public static DialogResponse message(AlertType type, String title, String message, boolean cancel) {
		return onFx(() -> {
			Alert a = alert(type, title, null, null, cancel);
			a.setContentText(message);
			return show(a, null);
		});
	}

	public static DialogResponse input(String prompt, String value, int columns, Predicate<String> valid) {
		return onFx(() -> {
			TextField field = new TextField(value);
			field.setPrefColumnCount(columns);
			Alert a = alert(AlertType.NONE, text("inputdialog.title"), null, new VBox(8, new Label(prompt), field), true);
			// Deferred so that focus is requested after the dialog is on screen.
			Platform.runLater(field::requestFocus);
			DialogResponse r = show(a, () -> {
				if (valid.test(field.getText()))
					return true;
				// A rejected value is focused and selected so the user can retype it at once.
				field.requestFocus();
				field.selectAll();
				return false;
			});
			if (r.option == DialogResponse.Options.OK)
				r.value = field.getText();
			return r;
		});
	}

	public static boolean whole(String s, int min) {
		// At most nine digits keeps parseInt within int range, and signs, spaces or decimals fail
		// the match. For example, whole("0", 1) is false and whole("12", 1) is true.
		return s.matches("\\d{1,9}") && Integer.parseInt(s) >= min;
	}

	// rows: label key, field, label key, field, ...
	public static GridPane grid(Object... rows) {
		GridPane g = new GridPane();
		g.setHgap(8);
		g.setVgap(8);
		for (int i = 0; i < rows.length; i += 2) {
			Label l = new Label(text((String) rows[i]));
			l.setMinWidth(Region.USE_PREF_SIZE);
			// Row i/2 gets the label from position i and the field from position i+1. Labels are
			// bundle keys, and an odd number of arguments throws ArrayIndexOutOfBoundsException.
			g.addRow(i / 2, l, (Node) rows[i + 1]);
		}
		return g;
	}
}
