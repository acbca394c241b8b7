/*
 * A table cell for list-valued columns. It shows the list as text when idle and, while editing,
 * swaps in a CheckComboBox of allowed choices next to an Apply button. startEdit checks the boxes
 * that match the current value. Apply or Enter commits a new list of the checked items, then
 * leaves edit mode on a later pulse; Escape cancels. The formatter turns the value into display
 * text, and each cell made by the static factories shares the same items list.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Logger;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;

public class MultiSelectComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>> {
    private static final String TAG = "MultiSelectComboBox";
    private final CheckComboBox<T> combo;
    private final Button applyButton;
    private final HBox container;
    private final Function<ObservableList<T>, String> formatter;

    public MultiSelectComboBoxTableCell(ObservableList<T> items) {
        this(items, (value) -> {
            if (value == null) return "";
            return String.join(", ", value.stream()
                .map(Object::toString)
                .toArray(String[]::new));
        });
    }

    public MultiSelectComboBoxTableCell(ObservableList<T> items, Function<ObservableList<T>, String> formatter) {
        this.formatter = formatter;
        this.combo = new CheckComboBox<>(items);
        this.combo.setPrefWidth(200);
        
        // Create apply button
        this.applyButton = new Button("Apply");
        this.applyButton.setMinWidth(60);
        this.applyButton.setMaxWidth(Double.MAX_VALUE);

        // The combo and button sit side by side with 5 pixels of spacing; this box is the graphic
        // shown while editing.
        this.container = new HBox(5, combo, applyButton);
        
        // Handle apply button click
        applyButton.setOnAction(event -> {
            Logger.log(TAG, "Apply button clicked");
            commitChanges();
        });
        
        // Handle key events
        container.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                Logger.log(TAG, "Enter key pressed");
                commitChanges();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                Logger.log(TAG, "Escape key pressed");
                cancelEdit();
                event.consume();
            }
        });
    }

    private void commitChanges() {
        // Copies the checked items into a new list, so the committed value does not change when
        // the checks change later.
        ObservableList<T> selectedItems = FXCollections.observableArrayList(combo.getCheckModel().getCheckedItems());
        // Both branches commit a list, so an empty selection commits an empty list, never null.
        if (!selectedItems.isEmpty()) {
            commitEdit(selectedItems);
        } else {
            commitEdit(FXCollections.observableArrayList());
        }
        // Ensure we exit edit mode
        Platform.runLater(this::cancelEdit);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // The combo is reused across edits, so checks left from an earlier edit are cleared first.
        combo.getCheckModel().clearChecks();
        // Set all current items as checked
        if (getItem() != null) {
            final ObservableList<T> currentItems = getItem();
            final ObservableList<T> comboItems = combo.getItems();

            // Each current value checks only the first combo item equal to it; values that are not
            // in the items list are skipped. The cost is the size of the value times the number of
            // items.
            for (final T item : currentItems) {
                for (int i = 0; i < comboItems.size(); i++) {
                    final T comboItem = comboItems.get(i);
                    if (comboItem != null && comboItem.equals(item)) {
                        combo.getCheckModel().check(i);
                        break;
                    }
                }
            }
        }
        
        setText(null);
        setGraphic(container);
        // Deferred so focus is requested after the container has been set as the graphic.
        Platform.runLater(combo::requestFocus);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(formatter.apply(getItem()));
        setGraphic(null);
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            // If the row is refreshed while editing, the editor stays visible instead of going
            // back to text.
            if (isEditing()) {
                setText(null);
                setGraphic(container);
            } else {
                setText(formatter.apply(item));
                setGraphic(null);
            }
        }
    }

    public static <S, T> Callback<TableColumn<S, ObservableList<T>>, TableCell<S, ObservableList<T>>> forTableColumn(
            ObservableList<T> items) {
        // Each call builds a new cell, and every cell built by the returned callback shares the
        // same items list.
        return (TableColumn<S, ObservableList<T>> column) -> new MultiSelectComboBoxTableCell<>(items);
    }

    public static <S, T> Callback<TableColumn<S, ObservableList<T>>, TableCell<S, ObservableList<T>>> forTableColumn(
            ObservableList<T> items, Function<ObservableList<T>, String> formatter) {
        return (TableColumn<S, ObservableList<T>> column) -> new MultiSelectComboBoxTableCell<>(items, formatter);
    }
}
