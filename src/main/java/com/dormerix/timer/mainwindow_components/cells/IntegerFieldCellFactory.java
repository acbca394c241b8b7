/*
 * A table cell edited as a text field. Its converter shows null as empty and parses input with
 * TextIntegerFieldCellFactory.parse. Committed numbers go to the callback together with the row's
 * item.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

// An editable whole-number cell that hands the row and the new number to its callback on commit.
public class IntegerFieldCellFactory<R> extends TextFieldTableCell<R, Integer> {
    private final Callback2P<R, Integer> commitCB;

    public IntegerFieldCellFactory(Callback2P<R, Integer> commitCB) {
        super(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : String.valueOf(value);
            }

            @Override
            public Integer fromString(String text) {
                return TextIntegerFieldCellFactory.parse(text);
            }
        });
        this.commitCB = commitCB;
    }

    @Override
    public void commitEdit(Integer newValue) {
        // A null value cancels the edit, so the cell keeps its old number and the callback never
        // receives null.
        if (newValue == null) {
            cancelEdit();
            return;
        }
        // The row's item is read before super.commitEdit, and the callback runs only after the
        // cell has taken the value.
        R row = getTableRow().getItem();
        super.commitEdit(newValue);
        commitCB.call(row, newValue);
    }
}
