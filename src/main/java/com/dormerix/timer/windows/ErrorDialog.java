/*
 * Keeps at most one error alert, held in a static field: each call hides any alert still held,
 * builds a new one whose message wraps, and blocks until it closes; hideLast closes and forgets
 * it.
 */
package com.dormerix.timer.windows;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;

public class ErrorDialog {
    private static Alert errorAlert;

    public static void showAndWait(String title, String headerText, String message) {
        if (errorAlert != null) {
            hideLast();
        }
        errorAlert = new Alert(Alert.AlertType.ERROR);
        errorAlert.setTitle(title);
        errorAlert.setHeaderText(headerText);

        Label label = new Label(message);
        label.setWrapText(true);
        // The unbounded max width lets the label fill the dialog pane, so wrapping follows the
        // pane width.
        label.setMaxWidth(Double.MAX_VALUE);
        errorAlert.getDialogPane().setContent(label);

        errorAlert.showAndWait();

        errorAlert.getDialogPane().toFront();
    }

    public static void hideLast() {
        if (errorAlert != null) {
            errorAlert.hide();
            errorAlert = null;
        }
    }
}
