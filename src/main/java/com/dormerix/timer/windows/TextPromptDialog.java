/*
 * A Dialog that asks for one line of text. Its result is the typed text when OK is pressed and
 * null for any other button.
 */
package com.dormerix.timer.windows;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class TextPromptDialog extends Dialog<String> {
    public TextPromptDialog(String title, String headerText, String contentText) {
        setTitle(title);
        setHeaderText(headerText);
        ButtonType okButtonType = ButtonType.OK;
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        TextField textField = new TextField();
        // contentText becomes the field's placeholder text rather than content text shown under
        // the header.
        textField.setPromptText(contentText);

        VBox dialogPaneContent = new VBox();
        dialogPaneContent.getChildren().add(textField);
        getDialogPane().setContent(dialogPaneContent);

        // OK on an empty field yields an empty string, not null. A null result leaves the Optional
        // from showAndWait empty, so callers can tell Cancel from blank input.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                return textField.getText();
            }
            return null;
        });

        // focus on the text field immediately after the dialog is displayed
        Platform.runLater(textField::requestFocus);
    }
}
