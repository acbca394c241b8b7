/*
 * Exports JavaFX tables to a CSV file picked in a save dialog. doExport chooses the file and
 * writes the text built by toCSV, which walks each table's visible columns and items. Each cell's
 * text comes from a fresh cell made by the column's own cell factory and bound to a detached row.
 * Write failures are logged and shown in an error dialog.
 */
package com.dormerix.timer;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.text.StringEscapeUtils;

public class Exporter {
    // Asks where to save, then writes the tables as CSV, as they are shown. Cancel writes nothing.
    public static void doExport(Stage stage, String title, String initialFileName, EventState eventState, List<? extends TableView<?>> tables) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // Each of / \ : * ? " < > | becomes a hyphen, so "Heat 3/4" gives "Heat 3-4".
        fileChooser.setInitialFileName(initialFileName.replaceAll("[/\\\\:*?\"<>|]", "-")); // the event's dates hold slashes
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) {
            return;
        }
        try {
            // Writes UTF-8 and replaces the contents of any existing file.
            Files.writeString(file.toPath(), toCSV(tables), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log("Exporter", "Could not write " + file.getPath(), e);
            ErrorDialog.showAndWait("Export Failed", "Export Failed", "Could not write " + file.getPath() + ": " + e.getMessage());
        }
    }

    // A header row of the column titles, then a row per table row, one table after another.
    public static String toCSV(List<? extends TableView<?>> tables) {
        StringBuilder csv = new StringBuilder();
        // Each table adds its own header row, so two tables give two header lines in one file.
        for (TableView<?> table : tables) {
            appendTable(csv, table);
        }
        return csv.toString();
    }

    private static <S> void appendTable(StringBuilder csv, TableView<S> table) {
        // Only visible leaf columns are used, in display order: hidden columns are left out, and a
        // grouped column gives its sub-columns, not its own title.
        List<TableColumn<S, ?>> columns = table.getVisibleLeafColumns();
        List<String> titles = new ArrayList<>(columns.size());
        for (TableColumn<S, ?> column : columns) {
            titles.add(column.getText());
        }
        appendRow(csv, titles);

        for (int i = 0; i < table.getItems().size(); i++) {
            // A detached row bound to the table and index hands the cell its row item, so every
            // item is exported, not only the rows the table has on screen.
            TableRow<S> row = new TableRow<>();
            row.updateTableView(table);
            row.updateIndex(i);
            List<String> cells = new ArrayList<>(columns.size());
            for (TableColumn<S, ?> column : columns) {
                cells.add(cellText(table, row, column, i));
            }
            appendRow(csv, cells);
        }
    }

    // The text the column's own cell shows for the row.
    private static <S, T> String cellText(TableView<S> table, TableRow<S> row, TableColumn<S, T> column, int index) {
        // The index is set last because updateIndex makes the cell load its item through
        // updateItem, which needs the table, row and column already set.
        TableCell<S, T> cell = column.getCellFactory().call(column);
        cell.updateTableView(table);
        cell.updateTableRow(row);
        cell.updateTableColumn(column);
        cell.updateIndex(index);
        String text = cell.getText();
        if (text == null || text.isEmpty()) {
            text = graphicText(cell.getGraphic());
        }
        // A null becomes an empty field, so each row keeps as many fields as the header.
        return text == null ? "" : text;
    }

    // What a cell's graphic shows: a check box's state, or a label's text, also in a box beside buttons.
    private static String graphicText(Node graphic) {
        // CheckBox and Label are both Parents, so these checks must come before the Parent case; a
        // check box gives "true" or "false".
        if (graphic instanceof CheckBox checkBox) {
            return String.valueOf(checkBox.isSelected());
        }
        if (graphic instanceof Label label) {
            return label.getText();
        }
        if (graphic instanceof Parent box) {
            for (Node child : box.getChildrenUnmodifiable()) {
                if (child instanceof Label label) {
                    return label.getText();
                }
            }
        }
        return null;
    }

    private static void appendRow(StringBuilder csv, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            // escapeCsv quotes a value that holds a comma, quote or line break and doubles its
            // quotes, so a"b becomes "a""b".
            csv.append(StringEscapeUtils.escapeCsv(values.get(i)));
        }
        // Rows end in CRLF, as RFC 4180 CSV expects.
        csv.append("\r\n");
    }
}
