package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

// An editable text cell that hands the row and the new text to its callback on commit.
public class TextCellFactory<R> extends TextFieldTableCell<R, String> {
    private final Callback2P<R, String> commitCB;

    public TextCellFactory(Callback2P<R, String> commitCB) {
        super(new DefaultStringConverter());
        this.commitCB = commitCB;
    }

    @Override
    public void commitEdit(String newValue) {
        R row = getTableRow().getItem();
        super.commitEdit(newValue);
        commitCB.call(row, newValue);
    }
}
