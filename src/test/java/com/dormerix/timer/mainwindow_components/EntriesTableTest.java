package com.dormerix.timer.mainwindow_components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntriesTableTest {
    private EventState state;
    private EntriesTable entries;

    @BeforeEach
    void showTheEntries() throws Exception {
        state = Desk.startWithEvent();
        entries = Desk.show(scene -> {
            EntriesTable view = new EntriesTable(scene, state);
            view.update(state);
            return view;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveAndCloseAddsTheEntryWithANewVehicle() throws Exception {
        Desk.onFx(() -> {
            Desk.button(entries.getToolbar(), "Add Entry").fire();
            return null;
        });
        Stage add = Desk.window("Add Entry for " + state.event).orElseThrow();
        Desk.onFx(() -> {
            ((TextField) Desk.field(add, "Name")).setText("Dana Lee");
            ((TextField) Desk.field(add, "Number")).setText("44");
            ((ComboBox<String>) Desk.field(add, "Class")).getSelectionModel().select("N (Novice)");
            VBox vehicle = (VBox) Desk.field(add, "Vehicle");
            ((CheckBox) vehicle.lookup(".check-box")).fire(); // "Add new vehicle"
            List<Node> fields = new ArrayList<>(vehicle.lookupAll(".text-field"));
            List<String> values = List.of("Green", "2020", "Toyota", "GR86"); // color, year, make, model
            for (int i = 0; i < values.size(); i++) {
                ((TextField) fields.get(i)).setText(values.get(i));
            }
            Desk.button(add.getScene().getRoot(), "Save & Close").fire();
            return null;
        });

        UIEventEntry dana = state.entries.get(2);
        assertEquals("#44 N Dana Lee Green 2020 Toyota GR86", dana.toReadable(state, true, true, null));
        assertEquals(dana.getVehicleId(), state.globalVehicles.get(state.globalVehicles.size() - 1).getId());
    }

    @Test
    void findSelectsTheEntryTypedByNumber() throws Exception {
        Desk.onFx(() -> {
            Desk.key(entries.getScene(), KeyCode.F, true);
            return null;
        });
        Desk.pickEntry("12");
        assertEquals("Ben Ortiz", Desk.onFx(() -> entries.tableView.getSelectionModel().getSelectedItem().getDriverName(state)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNoteTypedInTheNoteCellReachesTheServer() throws Exception {
        Desk.onFx(() -> {
            entries.applyCss();
            entries.layout();
            TableCell<UIEventEntry, String> note = (TableCell<UIEventEntry, String>) entries.tableView.lookupAll(".table-cell").stream()
                    .filter(c -> c instanceof TableCell<?, ?> cell && cell.getIndex() == 1 && "Note".equals(cell.getTableColumn().getText()))
                    .findFirst().orElseThrow();
            note.startEdit();
            TextField field = (TextField) note.getGraphic();
            field.setText("Loud exhaust");
            field.fireEvent(new ActionEvent()); // Enter
            return null;
        });
        Desk.upload(state);
        assertEquals("Loud exhaust", Desk.download().entries.get(1).getNote());
    }
}
