/*
 * Runs the program against the web API stub through API.instance, with a fresh home and stub for
 * each test. Sign-in goes through the login window, while download and upload go through Desk the
 * way the menu and the Upload button do. A second device code acts by calling the API directly
 * with its own token. The tests then poll on the JavaFX thread until its changes reach this desk's
 * EventState while a MainWindow follows the change log. Checks read back either the same
 * EventState or a fresh download of what the server holds.
 */
package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.ManageClassesWindow;

import java.util.Objects;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebApiTest {
    @BeforeEach
    void start() throws Exception {
        Desk.startProgram();
    }

    /**
     * Types the code into the login window's first text field and fires Sign in. The answer
     * arrives later, so callers wait for the window it opens.
     */
    private static void signInThroughLoginWindow(String code) throws Exception {
        Stage login = Desk.window("Login to Apex Lap Systems").orElseThrow();
        Desk.onFx(() -> {
            ((TextField) login.getScene().getRoot().lookup(".text-field")).setText(code);
            login.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "Sign in".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).orElseThrow().fire();
            return null;
        });
    }

    @Test
    void aRefusedDeviceCodeShowsTheLoginFailure() throws Exception {
        signInThroughLoginWindow("NOT-A-CODE");
        Desk.waitFor(() -> Desk.window("Error").isPresent());
        // A refused code leaves the in-memory login unset.
        assertFalse(GlobalState.getInstance().isAuthenticated);
    }

    @Test
    void signInSavesTheLoginThenListsTheEvents() throws Exception {
        signInThroughLoginWindow(Desk.DEVICE_CODE);
        Desk.waitFor(() -> Desk.window("Logged In").isPresent());
        // The login is read back from disk, so it was saved and not only held in memory.
        assertTrue(GlobalState.loadFromDisk().isAuthenticated);
        assertNotNull(GlobalState.getInstance().token);

        Desk.onFx(() -> {
            Desk.window("Logged In").orElseThrow().close(); // the event selection opens behind it
            return null;
        });
        // The event list fills in after the Logged In window closes, so the test polls for it.
        Desk.waitFor(() -> GlobalState.getInstance().events != null);
        assertEquals("Winter Autocross", GlobalState.getInstance().events.get(0).getName());
    }

    @Test
    void downloadFillsTheEventState() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();
        assertEquals("Winter Autocross", state.event.getName());
        // The test expects the stub's event to hold two entries, three classes and two segments.
        assertEquals(2, state.entries.size());
        assertEquals(3, state.compClasses.size());
        assertEquals(2, state.segments.size());
        assertEquals("Anna Smith", state.entries.get(0).getDriverName(state));
        // downloaded again with Anna's move to ST not uploaded yet: the move stays, and her car is saved no more often than the first time
        String once = Desk.onFx(() -> {
            // Anna is moved to the second downloaded class, and the edit is recorded but not
            // uploaded.
            state.entries.get(0).setCompClassId(state.compClasses.get(1).getId());
            AppEvent.editEventEntry(state, state.entries.get(0));
            return state.getJSON();
        });
        // download runs on the test's thread and fills the same EventState; only getJSON runs on
        // the JavaFX thread.
        String again = Desk.onFx(Desk.download(state)::getJSON);
        // Splitting on "MX-5" gives one piece more than the number of times it appears, so equal
        // lengths mean the car's model is written as often as before.
        assertEquals(once.split("MX-5").length, again.split("MX-5").length);
        // 11 is the class the other tests call ST, so the local move survived the fetch.
        assertEquals(11L, state.entries.get(0).getCompClassId().id);
    }

    @Test
    void everyKindOfChangeIsUploaded() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();
        Desk.onFx(() -> {
            // New objects get local ids, and the vehicle is recorded before the entry that refers
            // to it.
            UIVehicle vehicle = new UIVehicle(new CreateVehicleSchema().make("Toyota").model("GR86").color("Gray").year(2023), ID.createLocal());
            UIEventEntry entry = UIEventEntry.createNew(state);
            entry.setVehicleNumber("88", 88);
            entry.setDriverName("Dana Lee");
            entry.setCompClassId(state.compClasses.get(0).getId());
            entry.setVehicleId(vehicle.getId());
            AppEvent.addVehicle(state, vehicle);
            AppEvent.newEventEntry(state, entry);

            // The run and its cone refer to Dana's local id. The checks below show that after
            // upload they point at the server's ids for Dana and for the run.
            UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
            run.setRunNumber(1);
            run.setDuration(45123);
            AppEvent.newRunResult(state, run, "test");
            PenaltyManager cone = new PenaltyManager(state, false, entry.getId(), run, run.getPenalties(state));
            cone.addCone();
            cone.apply();

            AppEvent.addClass(state, new UICompClass(new CreateCompClassSchema().nameShort("XP").name("Extra Prepared"), ID.createLocal()));
            UIEventEntry anna = state.entries.get(0);
            anna.setNote("Late tech");
            AppEvent.editEventEntry(state, anna);
            // The second downloaded entry is deleted, so two entries remain after upload: Anna and
            // Dana.
            AppEvent.deleteEventEntry(state, state.entries.get(1));
            state.upload();
            return null;
        });
        // The upload is done when no unsent change is left, which is polled on the JavaFX thread.
        Desk.waitFor(() -> Desk.onFx(state::getUnsavedDataEventCount) == 0);

        // A new EventState is downloaded, so what follows is what the server holds.
        EventState downloaded = Desk.download();
        assertEquals(2, downloaded.entries.size());
        assertEquals("Late tech", downloaded.entries.get(0).getNote());
        UIEventEntry dana = downloaded.entries.get(1);
        assertEquals("Dana Lee", dana.getDriverName(downloaded));
        assertEquals("GR86", downloaded.getVehicle(null, dana.getVehicleId()).getModel());
        assertEquals(45123, downloaded.runResults.get(0).getDurationMs());
        assertEquals(dana.getId(), downloaded.runResults.get(0).getEntryId());
        assertEquals("cone", downloaded.penalties.get(0).getType());
        assertEquals(downloaded.runResults.get(0).getId(), downloaded.penalties.get(0).getRunResultId());
        assertTrue(downloaded.compClasses.stream().anyMatch(c -> "XP".equals(c.getNameShort())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anotherDevicesChangeArrivesThroughTheChangeLog() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();
        Desk.onFx(() -> {
            AppEvent.addVehicle(state, new UIVehicle(new CreateVehicleSchema().make("Toyota").model("GR86"), ID.createLocal())); // this desk's own
            new MainWindow(state).start(); // uploads it, then follows the change log
            return null;
        });
        // Waits until this desk's vehicle is uploaded before the other device changes anything.
        Desk.waitFor(() -> Desk.onFx(state::getUnsavedDataEventCount) == 0);

        // The second device gets its own token and writes straight to the API, as another desk
        // would.
        String otherToken = API.instance.dormerixApiDeviceApiCreateToken(Desk.OTHER_DEVICE_CODE).getToken();
        API.instance.dormerixApiCompClassApiCreateCompClass(Desk.OTHER_DEVICE_CODE, otherToken, Desk.EVENT_ID,
                new CreateCompClassSchema().nameShort("XP").name("Extra Prepared"));
        API.instance.dormerixApiEntryApiCreateEventEntry(Desk.OTHER_DEVICE_CODE, otherToken,
                new CreateEventEntrySchema().eventId(Desk.EVENT_ID).paid(false).driverName("Eve Park").vehicleNumber(5));

        // Anna's server id makes the other device's run and penalty land on her entry, and the run
        // id returned ties the penalty to that run.
        long anna = state.entries.get(0).getId().id;
        long run = API.instance.dormerixApiRunResultApiCreateRunResult(Desk.OTHER_DEVICE_CODE, otherToken,
                new CreateRunResultSchema().eventId(Desk.EVENT_ID).entryId(anna).runNumber(1).durationMs(45123)).getId();
        API.instance.dormerixApiPenaltyApiCreatePenalty(Desk.OTHER_DEVICE_CODE, otherToken,
                new CreatePenaltySchema().eventId(Desk.EVENT_ID).entryId(anna).runResultId(run).type("cone").durationMs(2000).when("2026-12-12T10:00:00"));

        // Both the new entry and the penalty arrive through the change log, with no download, so
        // the test polls until both are in the state.
        Desk.waitFor(() -> Desk.onFx(() -> state.entries.stream().anyMatch(e -> "Eve Park".equals(e.getDriverName(state))) && !state.penalties.isEmpty()));
        // The penalty's When is kept as the other device sent it.
        assertEquals("2026-12-12T10:00:00", state.penalties.get(0).getWhen());
        // the other desk's time, deleted here and brought back as the undo does, is created again on the server
        Desk.onFx(() -> {
            // The one run held here is the other device's; the same object is deleted and then
            // added back.
            UIRunResult other = state.runResults.get(0);
            AppEvent.deleteRunResult(state, other, null);
            AppEvent.newRunResult(state, other, "from undo");
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(state::getUnsavedDataEventCount) == 0);
        // A fresh download finds one run, so the deleted run exists on the server again, and only
        // once.
        assertEquals(1, Desk.download().runResults.size());
        assertEquals(1, state.globalVehicles.stream().filter(v -> "GR86".equals(v.getModel())).count()); // not again from the change log
        // the other desk's class is a custom one: Manage Classes lets this desk update it
        Button update = Desk.onFx(() -> {
            // The other device's XP class is selected in the Manage Custom Classes table, and its
            // Update button is returned so it can be checked off the JavaFX thread.
            new ManageClassesWindow(state).showWindow();
            Parent manage = Desk.window("Manage Custom Classes").orElseThrow().getScene().getRoot();
            TableView<UICompClass> classes = (TableView<UICompClass>) manage.lookup(".table-view");
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> "XP".equals(c.getNameShort())).findFirst().orElseThrow());
            return Desk.button(manage, "Update");
        });
        assertFalse(update.isDisabled());
    }

    @Test
    void anotherDesksEditsOfAnEntryAndATimeArriveWhole() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();
        // Anna, the first class and the Mustang are held as objects. The checks at the end read
        // these same objects, so the arriving changes must update them in place.
        UIEventEntry anna = state.entries.get(0);
        UICompClass ss = state.compClasses.get(0);
        UIVehicle mustang = state.getVehicles().stream().filter(v -> "Mustang".equals(v.getModel())).findFirst().orElseThrow();
        Desk.onFx(() -> {
            anna.setVehicleId(mustang.getId()); // as the Entries view's vehicle cell does
            AppEvent.editEventEntry(state, anna);
            // The main window is started after Anna's local edit, so it has that edit to upload.
            new MainWindow(state).start();
            return null;
        });
        String otherToken = API.instance.dormerixApiDeviceApiCreateToken(Desk.OTHER_DEVICE_CODE).getToken();
        // The other device records a run for Anna, and its id is used for both later updates.
        long run = API.instance.dormerixApiRunResultApiCreateRunResult(Desk.OTHER_DEVICE_CODE, otherToken,
                new CreateRunResultSchema().eventId(Desk.EVENT_ID).entryId(anna.getId().id).runNumber(1).durationMs(45123).when("2026-12-12T10:00:00")).getId();
        // Waits until the run has arrived and Anna's edit has been sent.
        Desk.waitFor(() -> Desk.onFx(() -> state.runResults.size() == 1 && state.getUnsavedDataEventCount() == 0));
        UIRunResult time = state.runResults.get(0);

        // the other desk's change of the When alone
        API.instance.dormerixApiRunResultApiUpdateRunResult(Desk.OTHER_DEVICE_CODE, otherToken, run,
                new UpdateRunResultSchema().entryId(anna.getId().id).runNumber(1).durationMs(45123).when("2026-12-12T11:00:00"));
        // Polls until the new When shows on the object held above.
        Desk.waitFor(() -> Desk.onFx(() -> "2026-12-12T11:00:00".equals(time.getWhen())));
        // The update names no class, yet the readable time must still not say its class is
        // missing.
        assertFalse(Desk.onFx(() -> time.toReadable(state)).contains("class missing"));

        // this desk puts the time in SS as the Times view does; the other desk then tosses it into ST and moves Anna to ST in the BRZ
        Desk.onFx(() -> {
            // This desk's own class edit, uploaded before the other device's next change.
            time.setCompClassId(ss.getId());
            AppEvent.editRunResult(state, time, "class");
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(state::getUnsavedDataEventCount) == 0);
        // The other device sets class 11 and state "T", and the test expects the time to read as
        // tossed.
        API.instance.dormerixApiRunResultApiUpdateRunResult(Desk.OTHER_DEVICE_CODE, otherToken, run,
                new UpdateRunResultSchema().entryId(anna.getId().id).compClassId(11L).runNumber(1).durationMs(45123).when("2026-12-12T11:00:00").state("T"));
        // Anna's entry as this desk last had it, with the class changed to 11 and the car to 52.
        API.instance.dormerixApiEntryApiUpdateEventEntry(Desk.OTHER_DEVICE_CODE, otherToken, anna.getId().id,
                Desk.onFx(anna::toUpdate).entryClassId(11L).vehicleId(52L));
        // Polls until both changes have arrived.
        Desk.waitFor(() -> Desk.onFx(() -> time.isTossed() && Long.valueOf(52).equals(anna.getVehicleId().id)));
        assertEquals(11L, time.getCompClassId().id);
        assertEquals(11L, anna.getCompClassId().id);
        assertEquals(10L, ss.getId().id); // the class and the car keep their own ids
        // The Mustang keeps 53, although Anna's entry now refers to car 52.
        assertEquals(53L, mustang.getId().id);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSccaNumberIsCheckedAgainstTheDriversLastName() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();
        UIEventEntry anna = state.entries.get(0);
        Desk.onFx(() -> {
            // The Entries view is built and filled as in MainWindow.
            EntriesTable entriesTable = new EntriesTable(new Scene(new Pane()), state);
            entriesTable.update(state);
            TableColumn<UIEventEntry, String> scca = (TableColumn<UIEventEntry, String>) entriesTable.tableView.getColumns().stream()
                    .filter(c -> "SCCA Member #".equals(c.getText())).findFirst().orElseThrow();
            // the cell a user edits in Anna's row
            TableCell<UIEventEntry, String> cell = scca.getCellFactory().call(scca);
            // A cell reaches its row's item through getTableRow, so the row and cell are tied by
            // hand to index 0, Anna's row, without laying out the table.
            TableRow<UIEventEntry> row = new TableRow<>();
            row.updateTableView(entriesTable.tableView);
            row.updateIndex(0);
            cell.updateTableView(entriesTable.tableView);
            cell.updateTableRow(row);
            cell.updateTableColumn(scca);
            cell.updateIndex(0);
            // The number is committed as a user's edit would be.
            cell.commitEdit("123456");
            return null;
        });
        // The check of the number finishes later, so the test polls until any of Anna's attributes
        // has a verified flag set.
        Desk.waitFor(() -> Desk.onFx(() -> anna.getAttributes().stream().map(EntryAttributeSchema::getIsVerified).anyMatch(Objects::nonNull)));
        // The first attribute is expected to be verified, meaning the check against the driver's
        // last name passed.
        assertEquals(Boolean.TRUE, anna.getAttributes().get(0).getIsVerified());
    }
}
