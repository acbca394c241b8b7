/*
 * Tests the Entries view's editing paths against an event started by Desk. These cover adding an
 * entry with a new vehicle, finding an entry by number, editing the note, number, paid and
 * question cells, and creating a vehicle from the vehicle cell. The BeforeEach gives each test a
 * new state and a shown EntriesTable. Changes are checked either on the local state, through its
 * unsaved-data count, or after an upload and download, so that the server's copy is the one
 * asserted. Cells are reached by CSS lookup after a forced layout, keyed by row index and column
 * header text.
 */
package com.dormerix.timer.mainwindow_components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.DownloadWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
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

    // "Add Entry": Dana Lee, #44, a new car, then "Save & Close".
    @SuppressWarnings("unchecked")
    private void addDanaWithANewVehicle() throws Exception {
        Desk.onFx(() -> {
            Desk.button(entries.getToolbar(), "Add Entry").fire();
            return null;
        });
        // The dialog is found by its title, which includes the event.
        Stage add = Desk.window("Add Entry for " + state.event).orElseThrow();
        Desk.onFx(() -> {
            ((TextField) Desk.field(add, "Name")).setText("Dana Lee");
            ((TextField) Desk.field(add, "Number")).setText("44");
            ((ComboBox<String>) Desk.field(add, "Class")).getSelectionModel().select("N (Novice)");
            VBox vehicle = (VBox) Desk.field(add, "Vehicle");
            ((CheckBox) vehicle.lookup(".check-box")).fire(); // "Add new vehicle"
            // The vehicle's text fields are filled in lookup order after the "Add new vehicle" box
            // fires, so their order must match the values below.
            List<Node> fields = new ArrayList<>(vehicle.lookupAll(".text-field"));
            List<String> values = List.of("Green", "2020", "Toyota", "GR86"); // color, year, make, model
            for (int i = 0; i < values.size(); i++) {
                ((TextField) fields.get(i)).setText(values.get(i));
            }
            Desk.button(add.getScene().getRoot(), "Save & Close").fire();
            return null;
        });
    }

    @Test
    void saveAndCloseAddsTheEntryWithANewVehicle() throws Exception {
        addDanaWithANewVehicle();
        // The new entry is at index 2, after the event's two starting entries.
        UIEventEntry dana = state.entries.get(2);
        assertEquals("#44 N Dana Lee Green 2020 Toyota GR86", dana.toReadable(state, true, true, null));
        // The vehicle created with the entry is the last one in the global list, and the entry
        // points to it.
        assertEquals(dana.getVehicleId(), state.globalVehicles.get(state.globalVehicles.size() - 1).getId());
    }

    @Test
    void findSelectsTheEntryTypedByNumber() throws Exception {
        Desk.onFx(() -> {
            // F with the flag set opens the find prompt, which pickEntry then answers with number
            // 12.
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
            // The note cell in row 1 is found by its column header. startEdit gives the cell a
            // TextField graphic, and an ActionEvent commits the text as Enter would.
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

    // The button of that caption in the window of that title, once it is there.
    private static void press(String title, String caption) throws Exception {
        // The wait repeats until the window exists and holds the caption, so each dialog in the
        // chain can appear at its own pace.
        Desk.waitFor(() -> Desk.onFx(() -> Desk.window(title).map(w -> w.getScene().getRoot().lookupAll(".button").stream()
                .anyMatch(b -> Desk.captioned(b, caption))).orElse(false)));
        Desk.onFx(() -> {
            Desk.button(Desk.window(title).orElseThrow().getScene().getRoot(), caption).fire();
            return null;
        });
    }

    @Test
    void anEditAfterSaveFirstAndContinueWithDownloadReachesTheDownloadedEntry() throws Exception {
        addDanaWithANewVehicle();
        Stage view = (Stage) entries.getScene().getWindow();
        Desk.onFx(() -> {
            view.setHeight(60); // the rows leave the window, as the desk's window shrank behind the dialogs
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(() -> entries.tableView.getHeight() < 60));
        // The download is posted with runLater, so the test thread stays free to answer the
        // dialogs it raises.
        Platform.runLater(() -> { // the toolbar's Download
            DownloadWindow download = new DownloadWindow(state);
            download.showWindow();
            download.download(success -> entries.update(state), true);
        });
        // The three dialogs are answered in order: save the unsaved entry, go on with the
        // download, then close on success.
        press("Unsaved Changes", "Save First");
        press("Upload Details", "Continue With Download");
        press("Download Details", "Success! Close.");
        Desk.onFx(() -> {
            view.setHeight(500);
            return null;
        });
        // The window is made tall again so the rows lay out before their cells are looked up.
        Desk.waitFor(() -> Desk.onFx(() -> entries.tableView.getHeight() > 100));
        Desk.onFx(() -> {
            ((CheckBox) cell(2, "Paid").getGraphic()).fire();
            return null;
        });
        Desk.upload(state);
        // Each change is uploaded on its own: first the Paid click, then the number typed with
        // Enter.
        typeAndPress(Desk.onFx(() -> cell(2, "#")), "45", KeyCode.ENTER);
        Desk.upload(state);
        UIEventEntry dana = Desk.download().entries.get(2);
        assertEquals(45, dana.getVehicleNumber());
        assertTrue(dana.isPaid());
    }

    @SuppressWarnings("unchecked")
    private TableCell<UIEventEntry, String> cell(int row, String column) {
        entries.applyCss();
        entries.layout();
        // applyCss and layout come first so the table has built cells for its visible rows, since
        // only rendered rows can be found.
        return (TableCell<UIEventEntry, String>) entries.tableView.lookupAll(".table-cell").stream()
                .filter(c -> c instanceof TableCell<?, ?> cell && cell.getIndex() == row && column.equals(cell.getTableColumn().getText()))
                .findFirst().orElseThrow();
    }

    // The cell's editor with that text typed, then the key pressed, and the field's focus gone as the edit ends.
    private static void typeAndPress(TableCell<UIEventEntry, String> cell, String text, KeyCode key) throws Exception {
        Desk.onFx(() -> {
            cell.startEdit();
            TextField field = (TextField) cell.getGraphic();
            field.setText(text);
            // A TextFieldTableCell gets a key press for Enter, and other cells get an ActionEvent.
            // Escape is always sent as a key press.
            Event.fireEvent(field, key == KeyCode.ENTER && !(cell instanceof TextFieldTableCell) ? new ActionEvent()
                    : new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            return null;
        });
        // The sleep lets the ended edit's focus loss take effect. The empty onFx call then waits
        // until the FX work queued before it has run.
        Thread.sleep(300);
        Desk.onFx(() -> null);
    }

    @Test
    void theNumberCellSavesAnEnterOnceAndAnEscapeNotAtAll() throws Exception {
        TableCell<UIEventEntry, String> number = Desk.onFx(() -> cell(0, "#"));
        typeAndPress(number, "8", KeyCode.ENTER);
        assertEquals(8, state.entries.get(0).getVehicleNumber());
        // A single Enter counts as one unsaved change.
        assertEquals(1, state.getUnsavedDataEventCount());
        Desk.onFx(() -> {
            // updateIndex moves the same cell to row 1, and its editor must show that row's 12,
            // not the 8 typed earlier.
            number.updateIndex(1); // the cell reused for Ben's row
            number.startEdit();
            assertEquals("12", ((TextField) number.getGraphic()).getText());
            return null;
        });
        typeAndPress(number, "99", KeyCode.ESCAPE);
        assertEquals(12, state.entries.get(1).getVehicleNumber());
        // Escape leaves the number at 12 and the count at 1.
        assertEquals(1, state.getUnsavedDataEventCount());
    }

    @Test
    void aQuestionCellSavesAnEnterOnceAndAnEscapeNotAtAll() throws Exception {
        TableCell<UIEventEntry, String> tires = Desk.onFx(() -> cell(1, "Tire Brand"));
        typeAndPress(tires, "Hoosier", KeyCode.ENTER);
        assertEquals(1, state.getUnsavedDataEventCount());
        typeAndPress(tires, "Bad", KeyCode.ESCAPE);
        // The first attribute keeps the value committed with Enter, and the escaped text is never
        // stored.
        assertEquals("Hoosier", state.entries.get(1).getAttributes().get(0).getValue());
        assertEquals(1, state.getUnsavedDataEventCount());
    }

    @Test
    void aNewVehicleFromTheVehicleCellJoinsTheStateTheViewWasUpdatedWith() throws Exception {
        // The state is replaced by a downloaded copy and the view is updated with it, so the new
        // vehicle must join this copy, not the state from setup.
        state = Desk.download();
        Desk.onFx(() -> {
            entries.update(state);
            TableCell<UIEventEntry, String> vehicle = cell(0, "Vehicle");
            vehicle.startEdit();
            Desk.button((Parent) vehicle.getGraphic(), "New Vehicle").fire();
            return null;
        });
        Stage create = Desk.window("Create Vehicle").orElseThrow();
        Desk.onFx(() -> {
            // Add is pressed on the form as it opens.
            Desk.button(create.getScene().getRoot(), "Add").fire();
            return null;
        });
        assertNotNull(state.entries.get(0).getVehicle(state));
    }
}
