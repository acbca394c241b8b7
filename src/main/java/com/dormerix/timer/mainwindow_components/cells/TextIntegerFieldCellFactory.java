/*
 * A text table cell for integer-like input. The raw text is kept as the cell value, and a parsed
 * Integer is passed along with it. Editing uses one TextField created on the first edit. Enter, or
 * losing focus with changed text, submits; Escape restores the old text and cancels. On submit the
 * text is cleaned, parsed and passed with the row item to the callback, then edit mode ends on a
 * later pulse. Text that cannot be parsed shows an error dialog and gives null.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.windows.ErrorDialog;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.util.converter.DefaultStringConverter;

public class TextIntegerFieldCellFactory<R>
    extends TextFieldTableCell<R, String> {

    private TextField textField;
    private final TextualIntegerSubmitCB<R> commitCB;

    public TextIntegerFieldCellFactory(TextualIntegerSubmitCB<R> commitCB) {
        super(new DefaultStringConverter());
        this.commitCB = commitCB;
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (textField == null) {
            createTextField();
        }
        textField.setText(getString());
        setText(null);
        setGraphic(textField);
        textField.requestFocus();
    }

    private void createTextField() {
        textField = new TextField(getString());
        // The width is set only once, when the field is created, from the cell width minus twice
        // the graphic gap.
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2 );
        textField.setOnKeyPressed(t -> {
            if (t.getCode() == KeyCode.ENTER) {
                submit();
            }
            else if (t.getCode() == KeyCode.ESCAPE) {
                textField.setText(getString());
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // On focus loss it submits only if the cleaned text differs; for example " 12 "
            // against a stored "12" does not submit.
            if (!newValue && !prepareRawValue(textField.getText()).equals(getString())) {
                submit();
            }
        });
    }

    public static Integer parse(final String value) {
        String preparedValue = prepareRawValue(value);
        return getValue(preparedValue);
    }

    public static String prepareRawValue(String value) {
        value = value.trim();
        // Removes every '#' after trimming, so " #42 " becomes "42".
        value = value.replaceAll("#", "");
        return value;
    }

    private void submit() {
        final String text = prepareRawValue(textField.getText());
        Integer lastValue = getValueOrDefault(text);
        updateItem(text, lastValue == null);
        // The callback gets the row's item, the cleaned text and the parsed value, which is null
        // if parsing failed or the text was empty.
        commitCB.call(getTableRow().getItem(), text, lastValue);
        Platform.runLater(this::loseFocus);
    }

    /**
     * Catches anything getValue throws and turns it into null, so a bad value never stops the
     * submit.
     */
    private Integer getValueOrDefault(String text) {
        try {
            return getValue(text);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Integer getValue(final String text) {
        // Empty text gives null with no dialog. Text like "4a", or a number above 2147483647,
        // fails parseInt and gives null after the dialog.
        if (text.isEmpty()) return null;
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            // The dialog is queued with runLater so it opens after the current event handling
            // finishes.
            Platform.runLater(() -> {
                ErrorDialog.showAndWait(
                    "Invalid Number",
                    "Invalid Number",
                    "The value you entered is not in a supported format. Please edit it so it can save."
                );
            });
            return null;
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    /**
     * Runs after submit to show the plain text again and end the edit.
     */
    private void loseFocus() {
        setText(getString());
        setGraphic(null);
        cancelEdit();
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (textField != null) {
                    textField.setText(item);
                }
                setText(null);
                setGraphic(textField);
            } else {
                setText(getString());
                setGraphic(null);
            }
        }
    }

    private String getString() {
        // A null item is shown and compared as an empty string.
        return getItem() == null ? "" : getItem();
    }
}
