/*
 * Builds JavaFX tables that show event results. build() asks TimingTableBuilder for data and table
 * models, then for each model adds title labels and a non-editable TableView to one VBox. Each
 * column shows a Cell in a styled label that opens the matching run result when clicked, and rows
 * are sorted by class, place and time columns when they exist. createEmpty gives the same
 * structure with one blank table.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class ResultsDisplayBuilder {

    /**
     * Holds the container to show and the table views inside it, in display order.
     */
    static public class ResultsTables {
        public VBox ui;
        public List<TableView<Row>> tableViews = new ArrayList<>(0);
    }

    /**
     * The blank table is placed in a VBox the same way build() places its tables, so callers can
     * treat both results alike.
     */
    public static ResultsTables createEmpty() {
        final ResultsTables resultsTables = new ResultsTables();

        final TableView<Row> tableView = createEmptyTable();
        resultsTables.ui = new VBox(tableView);
        resultsTables.tableViews.add(tableView);

        return resultsTables;
    }

    private static TableView<Row> createEmptyTable() {
        final TableView<Row> tableView = new TableView<>();
        tableView.setEditable(false);
        // Columns are sized to fit the table width, with the last column taking the spare room,
        // and the table grows vertically inside its VBox.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        return tableView;
    }

    @SuppressWarnings({"unchecked"})
    public static ResultsTables build(final MainWindow mainWindow, final EventState eventState, final TimingTableConfig timingTableConfig) {
        final ResultsTables resultsTables = new ResultsTables();

        VBox tablesContainer = new VBox(10);
        resultsTables.ui = tablesContainer;
        tablesContainer.setAlignment(Pos.CENTER);

        // The data is built from the event state first, then shaped into tables according to the
        // config.
        final var timingTableData = TimingTableBuilder.buildData(eventState);

        final var tables = TimingTableBuilder.build(timingTableConfig, timingTableData);
        for (Table table : tables.tables) {
            final TableView<Row> tableView = createEmptyTable();
            final ObservableList<Row> data = FXCollections.observableArrayList();

            // Each table's titles are added as centred labels above it, in the order given.
            for (String title : table.titles) {
                final Label label = new Label(title);
                label.setPadding(new Insets(5, 0, 5, 0));
                label.setAlignment(Pos.CENTER);

                tablesContainer.getChildren().add(label);
            }
            tablesContainer.getChildren().add(tableView);

            // These record the columns used to sort, and stay null when the table has no such
            // column.
            TableColumn<Row, Cell> classColumn = null;
            TableColumn<Row, Cell> placeColumn = null;
            TableColumn<Row, Cell> timeColumn = null;
            for (int i = 0; i < table.heading.cells.size(); ++i) {
                // A final copy of the loop index is needed because the value factory lambda below
                // reads it later.
                final int index = i;
                final HeadingCell headingCell = table.heading.cells.get(i);
                // TODO, sorting and rendering.
                final TableColumn<Row, Cell> col = new TableColumn<>(headingCell.content);
                if (headingCell.colType == ColType.CLASS) {
                    col.setPrefWidth(60);
                    classColumn = col;
                    classColumn.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.PLACE_CLASS) {
                    placeColumn = col;
                    placeColumn.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.TOTAL_TIME && Objects.equals(eventState.event.getType().getScoringType(), "CM")) {
                    timeColumn = col;
                    timeColumn.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.BEST_TIME && Objects.equals(eventState.event.getType().getScoringType(), "FT")) {
                    timeColumn = col;
                    timeColumn.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.ENTRY_NUMBER) {
                    col.setPrefWidth(60);
                }
                // Each cell shows its content in one reused label, so the click handler and styles
                // are set up once per cell.
                col.setCellFactory(new Callback<TableColumn<Row, Cell>, TableCell<Row, Cell>>() {
                    public TableCell<Row, Cell> call(TableColumn<Row, Cell> param) {
                        return new TableCell<>() {
                            final private Label label = new Label();

                            {
                                this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                this.setAlignment(Pos.CENTER);
                                this.setGraphic(label);
                                // Clicks on empty cells or cells without a run result do nothing.
                                label.setOnMouseClicked(e -> {
                                    final Cell cell = getItem();
                                    if (cell == null) { return; }

                                    // TODO: Replace the run result with a reference to the actual one.
                                    //   We're matching only against the ID here.
                                    if (cell.runResult != null) {
                                        // The cell's run result is matched by ID against the event
                                        // state's run results, and the first match is selected in
                                        // the main window.
                                        for (UIRunResult runResult : eventState.runResults) {
                                            if (runResult.getId().equals(cell.runResult.id)) {
                                                mainWindow.switchToRunResultSelected(runResult);
                                                // TODO: Show flash.
                                                return;
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            protected void updateItem(Cell item, boolean empty) {
                                super.updateItem(item, empty);
                                // Cells are reused while scrolling, so an empty cell must drop its
                                // label or it would keep showing old content.
                                if (empty || item == null) {
                                    this.setGraphic(null);
                                    return;
                                }

                                // TODO: Can I do this entire thing with styles?
                                final String style = HTMLRenderer.getCellStyles(item, "-fx-background-color", "-fx-text-fill");
                                if (style != null) {
                                    label.setStyle(style);
                                } else {
                                    label.setStyle(null);
                                }

                                label.setText(item.content);
                                this.setGraphic(label);
                            }
                        };
                    }
                });
                // Sorting uses the Cell's own ordering rather than the displayed text.
                col.setComparator(Cell::compareTo);
                col.setCellValueFactory(p -> new ObservableValueBase<>() {
                    @Override
                    public Cell getValue() {
                        // Each column reads its cell from the row by the column's position in the
                        // heading.
                        return p.getValue().cells.get(index);
                    }
                });
                tableView.getColumns().add(col);
            }

            data.setAll(table.rows);
            tableView.setItems(data);

            // Each sort column is added in turn, so rows sort by class, then by place within a
            // class, then by time.
            if (classColumn != null) {
                classColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(classColumn);
            }
            if (placeColumn != null) {
                placeColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(placeColumn);
            }
            if (timeColumn != null) {
                timeColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(timeColumn);
            }
            // Sorting happens once after the data is set.
            tableView.sort();
            resultsTables.tableViews.add(tableView);

        }

        return resultsTables;
    }

}
