/*
 * Table column that shows and edits the vehicle of each event entry. Each cell's value is looked
 * up through the current event state and shown as a label. On edit, the label is swapped for a
 * combo box and a button that creates a new vehicle; the combo box lists the driver's vehicles
 * followed by the global vehicles. Choosing a value or creating a vehicle commits it: the entry's
 * vehicle id is updated, the change is sent through AppEvent.editEventEntry, and the row is
 * reselected afterwards. update replaces the state that the cell value factory and the edit list
 * read at the moment they run.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.CreateVehicleWindow;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public class VehicleColumn extends TableColumn<UIEventEntry, UIVehicle> {
    /**
     * Read through the outer instance at call time rather than captured. A state swapped in by
     * update therefore applies to the next lookup or edit without rebuilding any cells.
     */
    private EventState eventState;

    public VehicleColumn(EventState eventState) {
        super("Vehicle");
        this.eventState = eventState;

        setCellFactory(_c -> new TableCell<>() {
            private final ComboBox<UIVehicle> comboBox = new ComboBox<>();
            private final ObservableList<UIVehicle> itemsForThisRow = FXCollections.observableArrayList();
            private final Label label = new Label();
            // Set while startEdit fills and preselects the combo box. super.startEdit has already
            // made isEditing true, so without this flag, setting the current value would commit it
            // straight away.
            private boolean ignoreListener = false;
            // Width the cell had before it was widened for editing. It is null until the first
            // edit, and in that case no width is restored.
            private Double lastPrefWidth = null;

            {
                // A null vehicle displays as N/A. fromString never parses text and always yields
                // null.
                comboBox.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(UIVehicle vehicle) {
                        return vehicle == null ? "N/A" : vehicle.toString();
                    }

                    @Override
                    public UIVehicle fromString(String s) {
                        return null;
                    }
                });

                // Every value change refreshes the label. Only a non-null pick, made while editing
                // and outside startEdit's own setup, commits.
                comboBox.valueProperty().addListener((_o, oldValue, newValue) -> {
                    // sync label
                    if (newValue != oldValue) {
                        label.setText(comboBox.getConverter().toString(newValue));
                    }
                    // commit edit
                    if (!ignoreListener && newValue != null && isEditing()) {
                        commitEdit(newValue);
                    }
                });
                setGraphic(label);
                // Keeps the label in step with the row's item, and leaves it blank when the row
                // has no item.
                itemProperty().addListener((_obs, oldValue, newValue) -> {
                    if (newValue == null) {
                        label.setText("");
                    } else {
                        label.setText(comboBox.getConverter().toString(newValue));
                    }
                });
            }

            @Override
            public void startEdit() {
                super.startEdit();
                ignoreListener = true;
                // The entry is read from the table's items at this cell's row index; commitEdit
                // locates it the same way.
                UIEventEntry entry = getTableView().getItems().get(getIndex());

                // The list is reused across edits, so it is emptied first; otherwise vehicles from
                // a previously edited row would remain.
                itemsForThisRow.clear(); // clear state
                UICompetitor competitor = entry.getDriver(VehicleColumn.this.eventState);
                if (competitor != null) {
                    // add competitor vehicles first
                    List<UIVehicle> compVehicles = VehicleColumn.this.eventState.vehiclesByCompetitor.get(competitor.getId());
                    if (compVehicles != null)
                        itemsForThisRow.addAll(compVehicles);
                }
                // Global vehicles come after the driver's own. An entry without a driver, or whose
                // driver has no list in vehiclesByCompetitor, gets only the global ones.
                itemsForThisRow.addAll(VehicleColumn.this.eventState.globalVehicles);
                comboBox.setItems(itemsForThisRow);
                comboBox.setValue(getItem());

                Button addButton = new Button("New Vehicle");
                addButton.setMinWidth(Control.USE_PREF_SIZE);
                addButton.setOnAction(_ae -> {
                    // The window calls back with the created vehicle. It is added to the event
                    // state and committed at once as this row's value.
                    new CreateVehicleWindow(v -> {
                        AppEvent.addVehicle(VehicleColumn.this.eventState, v);
                        commitEdit(v);
                    }).showWindow();
                });

                setGraphic(new HBox(5, comboBox, addButton));
                comboBox.show();
                // Saves the current width before widening the cell to 330 so the combo box and
                // button fit. cancelEdit and the non-editing branch of updateItem put the saved
                // width back.
                lastPrefWidth = getPrefWidth();
                setPrefWidth(330);
                ignoreListener = false;
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                // show the original item again
                label.setText(comboBox.getConverter().toString(getItem()));
                setGraphic(label);
                if (lastPrefWidth != null) {
                    setPrefWidth(lastPrefWidth);
                }
            }

            @Override
            public void updateItem(UIVehicle vehicle, boolean empty) {
                super.updateItem(vehicle, empty);
                if (empty) {
                    setGraphic(null);
                } else if (isEditing()) {
                    comboBox.setValue(getItem());
                    setGraphic(comboBox);
                } else {
                    label.setText(comboBox.getConverter().toString(vehicle));
                    setGraphic(label);
                    if (lastPrefWidth != null) {
                        setPrefWidth(lastPrefWidth);
                    }
                }
            }

            @Override
            public void commitEdit(UIVehicle vehicle) {
                super.commitEdit(vehicle);
                // update entry
                UIEventEntry entry = getTableView().getItems().get(getIndex());
                // Only the vehicle id is stored on the entry. The displayed vehicle is looked up
                // again through getVehicle by the cell value factory.
                entry.setVehicleId(vehicle.getId());
                AppEvent.editEventEntry(VehicleColumn.this.eventState, entry);
                label.setText(comboBox.getConverter().toString(vehicle));
                setGraphic(label);
                int row = getIndex();
                // Deferred until the current event has finished. This way focus returns to the
                // table and the committed row ends up as the only selection after the edit has
                // been processed.
                Platform.runLater(() -> {
                    TableView<UIEventEntry> tv = getTableView();
                    tv.requestFocus();
                    tv.getSelectionModel().clearSelection();
                    tv.getSelectionModel().select(row);
                });
            }
        });
        setCellValueFactory(features ->
                new SimpleObjectProperty<>(features.getValue().getVehicle(this.eventState)));
    }

    public void update(EventState eventState) {
        this.eventState = eventState;
    }

}
