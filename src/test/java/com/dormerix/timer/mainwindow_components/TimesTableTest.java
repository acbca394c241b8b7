/*
 * Drives a TimesTable on the JavaFX side and checks what its edits leave in the local EventState
 * and, through Desk.upload and Desk.download, on the server. Each test starts from
 * Desk.startWithEvent. Most tests first call downloadedTime, which records one time for the first
 * entry, round-trips it through the server and rebuilds the view with showTheTimes, so the table's
 * row holds the downloaded object. The helpers inRow, rowButton, rowMenu, press and type find a
 * row's controls by CSS selector and by the identity of the row's item, so they need the very
 * UIRunResult instance the table shows. The state and times fields are shared by all helpers and
 * are reassigned whenever a test downloads or shows the view again.
 */
package com.dormerix.timer.mainwindow_components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.Desk;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TimesTableTest {
    /**
     * Reassigned after downloads; the helpers read it when called, so they see whichever copy was
     * assigned last.
     */
    private EventState state;
    /**
     * Set only by showTheTimes, which must run before any helper that looks up rows.
     */
    private TimesTable times;

    @BeforeEach
    void start() throws Exception {
        state = Desk.startWithEvent();
        Desk.answer("New Version Available", ButtonType.CLOSE); // else it may hold up the test's own alerts
    }

    /**
     * Builds a fresh TimingManager and TimesTable over the current state and fills the table with
     * update before returning it, so rows exist as soon as Desk.show hands the view back.
     */
    private void showTheTimes() throws Exception {
        TimingManager manager = Desk.onFx(() -> new TimingManager(state));
        times = Desk.show(scene -> {
            TimesTable view = new TimesTable(manager, scene, state);
            view.update(state);
            return view;
        });
    }

    // A time of Anna's from the server, in the view.
    private UIRunResult downloadedTime() throws Exception {
        // The run is created and registered with AppEvent.newRunResult on the FX side, then
        // uploaded and downloaded, so the test edits the server's copy and not the local one.
        Desk.onFx(() -> {
            // Belongs to the first entry and starts with a local ID, which the upload has to turn
            // into a server one.
            UIRunResult r = new UIRunResult(state.entries.get(0).getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
            r.setRunNumber(1);
            // 45123 ms, read back by later tests as 45.123 seconds.
            r.setDuration(45123);
            r.setWhenToNow();
            AppEvent.newRunResult(state, r, "test");
            return null;
        });
        Desk.upload(state);
        // The downloaded state replaces the field before showTheTimes, so the table shows the
        // objects this method returns.
        state = Desk.download();
        showTheTimes();
        // Taken from the downloaded list, so it is the same instance the rebuilt table shows and
        // inRow's identity check can match it.
        return state.runResults.get(0);
    }

    // The control of that kind in the row of the time.
    @SuppressWarnings("unchecked")
    private <T extends Node> T inRow(UIRunResult run, String selector, Predicate<T> which) {
        // CSS and layout are applied first so the cells exist for lookupAll; a table that was just
        // shown or changed may not have built its cells yet.
        times.applyCss();
        times.layout();
        for (Node node : times.tableView.lookupAll(selector)) {
            Node cell = node;
            // Relies on each matched node lying inside a TableCell, climbing parents until it
            // reaches one.
            while (!(cell instanceof TableCell)) {
                cell = cell.getParent();
            }
            // Compares with == rather than equals, so a row that shows an older copy of the same
            // time does not match.
            if (((TableCell<?, ?>) cell).getTableRow().getItem() == run && which.test((T) node)) {
                return (T) node;
            }
        }
        throw new AssertionError("no " + selector + " in the row");
    }

    private MenuItem rowMenu(UIRunResult run, String text) {
        // Every row has an options menu, so the filter accepts any menu and the row check in inRow
        // alone picks this run's one; the item is then found by its exact text.
        MenuButton options = inRow(run, ".menu-button", m -> true);
        return options.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    private Button rowButton(UIRunResult run, String text) {
        return inRow(run, ".button", (Button b) -> text.equals(b.getText()));
    }

    // A button of the time's row pressed, then its penalties counted once the press is done.
    private void press(UIRunResult run, String text, int penalties) throws Exception {
        // The fire happens on the FX side. The count is then polled until it reaches the expected
        // number, because the change may land after fire returns.
        Desk.onFx(() -> {
            rowButton(run, text).fire();
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(() -> run.getPenalties(state).size() == penalties));
    }

    // Text typed into the time's cell of that column, then Enter.
    @SuppressWarnings("unchecked")
    private void type(UIRunResult run, String column, String text) throws Exception {
        Desk.onFx(() -> {
            // Picks the cell whose column header text equals the column name given.
            TableCell<UIRunResult, String> cell = inRow(run, ".table-cell", (TableCell<UIRunResult, String> c) -> column.equals(c.getTableColumn().getText()));
            // startEdit puts a TextField into the cell's graphic, which the cast on the next line
            // relies on.
            cell.startEdit();
            TextField field = (TextField) cell.getGraphic();
            field.setText(text);
            // An ActionEvent on the field triggers the commit, as Enter would.
            field.fireEvent(new ActionEvent());
            return null;
        });
        // the closed cell's field keeps the focus until the next pulse moves it, and the view's shortcuts leave a field's keys alone
        Desk.waitFor(() -> Desk.onFx(() -> !(times.getScene().getFocusOwner() instanceof TextField)));
    }

    @Test
    void addTimeSavesTheTimeWithACone() throws Exception {
        showTheTimes();
        Desk.onFx(() -> {
            Desk.button(times.getToolbar(), "Add Time").fire();
            return null;
        });
        Desk.pickEntry("7");
        Stage addTime = Desk.window("Add Time For SS - #7 Anna Smith").orElseThrow();
        Desk.onFx(() -> {
            ((TextField) Desk.field(addTime, "Time")).setText("45.123");
            ((Button) Desk.field(addTime, "Penalties")).fire();
            // The Penalties window is found among the showing windows by its title prefix, since
            // firing the button does not return it.
            Stage penalties = (Stage) Window.getWindows().stream()
                    .filter(w -> w.isShowing() && String.valueOf(((Stage) w).getTitle()).startsWith("Penalties For")).findFirst().orElseThrow();
            Desk.button(penalties.getScene().getRoot(), "+ Add Cone").fire();
            Desk.button(penalties.getScene().getRoot(), "Save").fire();
            Desk.button(addTime.getScene().getRoot(), "Save").fire();
            return null;
        });

        UIRunResult run = state.runResults.get(0);
        assertEquals(state.entries.get(0).getId(), run.getEntryId());
        assertEquals(45123, run.getDurationMs());
        assertEquals(List.of("cone"), run.getPenalties(state).stream().map(UIPenalty::getType).toList());
    }

    @Test
    void theConeButtonsAddAndRemoveACone() throws Exception {
        // Each press waits for its count, 1 and then 0, before the next one starts.
        UIRunResult run = downloadedTime();
        press(run, "+C", 1);
        press(run, "-C", 0);
    }

    @Test
    void aTimeTossedOutAndRestoredIsActiveOnTheServer() throws Exception {
        UIRunResult run = downloadedTime();
        Desk.onFx(() -> {
            // Once tossed out, the time is hidden by the default filter, so the filter is switched
            // before the Restore item can be found in its row.
            rowMenu(run, "Toss Out").fire();
            return null;
        });
        Desk.upload(state);
        Desk.onFx(() -> {
            ((ComboBox<?>) times.lookup(".combo-box")).getSelectionModel().select(1); // "All Times": the tossed time shows
            rowMenu(run, "Restore").fire();
            return null;
        });
        Desk.upload(state);
        // After the restore is uploaded, the server's copy has a null state again.
        assertNull(Desk.download().runResults.get(0).getState());
    }

    @Test
    void aDeletedTimeComesBackWithUndoOnTheServerToo() throws Exception {
        UIRunResult run = downloadedTime();
        // A cone is added and uploaded first, so the undo must bring the penalty back along with
        // the time.
        press(run, "+C", 1);
        Desk.upload(state);
        // Only fetched on the FX side. The fire is queued with Platform.runLater so this thread is
        // free to answer the confirmation dialog that the delete opens.
        MenuItem delete = Desk.onFx(() -> rowMenu(run, "Delete"));
        Platform.runLater(delete::fire);
        Desk.answer("Confirm Delete", ButtonType.OK);
        // The delete is done only once the local list is empty; the undo key is sent after that.
        Desk.waitFor(() -> Desk.onFx(() -> state.runResults.isEmpty()));
        Desk.onFx(() -> {
            // The undo shortcut, sent to the view's scene.
            Desk.key(times.getScene(), KeyCode.Z, true);
            return null;
        });
        Desk.upload(state);
        EventState server = Desk.download();
        assertEquals(45123, server.runResults.get(0).getDurationMs());
        assertEquals(server.runResults.get(0).getId(), server.penalties.get(0).getRunResultId()); // its cone with it
    }

    @Test
    @SuppressWarnings("unchecked")
    void undoingAnEntryChangeMovesTheTimeBackOnTheServer() throws Exception {
        UIRunResult run = downloadedTime();
        UIEventEntry anna = state.entries.get(0);
        Desk.onFx(() -> {
            // The Entry column is found by its header text.
            TableColumn<UIRunResult, UIEventEntry> entryCol = (TableColumn<UIRunResult, UIEventEntry>) times.tableView.getColumns().stream()
                    .filter(c -> "Entry".equals(c.getText())).findFirst().orElseThrow();
            // the commit of the Entry cell: Ben's
            Event.fireEvent(entryCol, new TableColumn.CellEditEvent<>(times.tableView, new TablePosition<>(times.tableView, times.tableView.getItems().indexOf(run), entryCol),
                    TableColumn.editCommitEvent(), state.entries.get(1)));
            return null;
        });
        Desk.upload(state);
        Desk.onFx(() -> {
            Desk.key(times.getScene(), KeyCode.Z, true);
            return null;
        });
        Desk.upload(state);
        // After the undo is uploaded, the server's time belongs to the first entry again.
        assertEquals(anna.getId(), Desk.download().runResults.get(0).getEntryId());
    }

    @Test
    void aViewUpdatedWithANewerDownloadEditsThatOne() throws Exception {
        // The returned run is not used; a second download follows so that the test holds objects
        // the view does not yet show.
        downloadedTime();
        state = Desk.download();
        UIRunResult run = state.runResults.get(0);
        Desk.onFx(() -> {
            // update switches the view to the newer state, and the identity checks in press and
            // type only find the row if it now shows these objects.
            times.update(state);
            return null;
        });
        press(run, "+C", 1);
        type(run, "Note", "Spun");
        Desk.upload(state);
        EventState server = Desk.download();
        assertEquals("Spun", server.runResults.get(0).getNote());
        // The cone from press reached the server, and only one penalty is there.
        assertEquals(1, server.penalties.size());
    }

    @Test
    void undoingAManualDnfTakesItsPenaltyAway() throws Exception {
        UIRunResult run = downloadedTime();
        // Typing DNF into Raw Time adds a penalty instead of setting a duration. The check can run
        // at once because type waits for the focus to leave the field.
        type(run, "Raw Time", "DNF");
        assertEquals(1, run.getPenalties(state).size());
        Desk.onFx(() -> {
            Desk.key(times.getScene(), KeyCode.Z, true);
            return null;
        });
        // The undo removes the DNF penalty again, leaving the list empty.
        assertEquals(List.of(), run.getPenalties(state));
    }

    @Test
    void aMistypedTimeLeavesTheTimeAsItWas() throws Exception {
        UIRunResult run = downloadedTime();
        // 45..1 does not parse (DurationsTest checks that same string is invalid), so the commit
        // leaves the 45123 ms duration unchanged.
        type(run, "Raw Time", "45..1");
        assertEquals(45123, run.getDurationMs());
    }

    @Test
    void everyEventDayHasAViewWithoutTheTossedOutTimes() throws Exception {
        UIRunResult run = downloadedTime();
        // The event is replaced by one that spans two days, so the date filter offers one entry
        // per day.
        state.event = new UIEvent(new EventSchema().id(Desk.EVENT_ID).type(state.event.getType())
                .startDate("2026-12-12T08:00:00Z").endDate("2026-12-13T07:00:00Z")); // ends earlier in the day than it starts
        // Places the run in the early hours of the second day, before that day's time of the
        // event's start.
        run.setWhen("2026-12-13T06:00:00Z");
        // Rebuilt so the filter and rows reflect the new event.
        showTheTimes();
        Desk.onFx(() -> {
            rowMenu(run, "Toss Out").fire();
            ComboBox<?> filter = (ComboBox<?>) times.lookup(".combo-box");
            // Index 3 is checked on the next line to be the second day; with the time tossed out,
            // that day's view lists nothing.
            filter.getSelectionModel().select(3);
            assertEquals("2026-12-13", filter.getValue().toString());
            assertEquals(List.of(), times.tableView.getItems());
            return null;
        });
    }
}
