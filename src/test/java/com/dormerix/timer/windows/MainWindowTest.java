/*
 * Opens the full main window over the sample event and drives its toolbar, menus and child
 * windows, checking what they show and what they write to EventState and, through Desk.upload and
 * Desk.download, to the server. open prepares the state on the FX side before MainWindow.start
 * runs: it moves the second entry into the first one's class and records one time for each, with
 * the first entry's a minute later, then runs the caller's extra setup. Windows are found by title
 * through Desk.window, mostly as a fixed prefix plus the event's string form, and controls by CSS
 * selector or caption. Actions that open a dialog waiting for an answer are queued with
 * Platform.runLater so the test thread can reply through Desk.answer.
 */
package com.dormerix.timer.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Desk;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timing_core.lib.Row;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

class MainWindowTest {
    private EventState state;
    private Stage main;

    /**
     * Builds a run with a local ID for the entry and registers it through AppEvent.newRunResult,
     * so it enters the state the way the app's own additions do.
     */
    private UIRunResult time(UIEventEntry entry, int runNumber, int ms, LocalDateTime when) {
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
        run.setRunNumber(runNumber);
        run.setDuration(ms);
        // The time of day is stored as the server's date string.
        run.setWhen(Dates.formatForServer(when));
        AppEvent.newRunResult(state, run, "test");
        return run;
    }

    // The event with Ben moved into Anna's class, a time each today (Anna's the last), then more, open in the main window.
    private void open(String scoringType, Runnable more) throws Exception {
        state = Desk.startWithEvent();
        Desk.onFx(() -> {
            // The scoring type is set before the window is built, so the results views score by it
            // from the start.
            state.event.getType().setScoringType(scoringType);
            UIEventEntry anna = state.entries.get(0);
            UIEventEntry ben = state.entries.get(1);
            // With both entries in one class, their times rank against each other in the results.
            ben.setCompClassId(anna.getCompClassId());
            AppEvent.editEventEntry(state, ben);
            // The second entry's 44.000 s two minutes ago and the first entry's 45.123 s one
            // minute ago make the first entry's time the latest and the second's the fastest.
            time(ben, 1, 44000, LocalDateTime.now().minusMinutes(2));
            time(anna, 1, 45123, LocalDateTime.now().minusMinutes(1));
            more.run();
            // Started inside the same FX block, after all setup, so the window opens over the
            // finished state.
            new MainWindow(state).start();
            return null;
        });
        main = Desk.window("Timing Desk - " + state.event).orElseThrow();
    }

    // A toolbar button by its caption; the toolbar's overflow holds some.
    private Button toolbarButton(String text) {
        // Takes the first .tool-bar in the scene.
        ToolBar bar = (ToolBar) main.getScene().getRoot().lookup(".tool-bar");
        // Searches the bar's items rather than the scene, so buttons moved into the overflow are
        // still found.
        return (Button) bar.getItems().stream().filter(b -> Desk.captioned(b, text)).findFirst().orElseThrow();
    }

    private Parent opened(String title) throws Exception {
        // Child window titles end with the event's string form, added here after the given prefix.
        return Desk.window(title + state.event).orElseThrow().getScene().getRoot();
    }

    private static List<String> labels(Parent root) {
        // Texts in lookup order, which the callers index into.
        return root.lookupAll(".label").stream().map(l -> ((Label) l).getText()).toList();
    }

    // The texts of a tree table's rows, column by column, depth first.
    private static List<String> tree(Parent root) {
        @SuppressWarnings("unchecked")
        TreeTableView<Object> table = (TreeTableView<Object>) root.lookup(".tree-table-view");
        List<String> rows = new ArrayList<>();
        // The list works as a stack: children are put at its front, so each subtree is listed in
        // full before the next sibling.
        List<TreeItem<Object>> items = new ArrayList<>(List.of(table.getRoot()));
        while (!items.isEmpty()) {
            TreeItem<Object> item = items.remove(0);
            // One row per item: the first column's value, a space, then the second's, e.g. "Group
            // 1 2".
            rows.add(table.getColumns().get(0).getCellData(item) + " " + table.getColumns().get(1).getCellData(item));
            items.addAll(0, item.getChildren());
        }
        return rows;
    }

    @Test
    void theResultsViewPlacesTheEntriesByTheirTimes() throws Exception {
        open("FT", () -> {});
        List<Row> rows = Desk.onFx(() -> {
            toolbarButton("Results").fire();
            ResultsTable results = (ResultsTable) ((StackPane) ((BorderPane) main.getScene().getRoot()).getCenter()).getChildren().get(0);
            return results.getTableViews().get(0).getItems();
        });
        assertEquals("Ben Ortiz", rows.get(0).entry.driver_name);
        assertEquals("1", rows.get(0).placeClassCell.content);
        assertEquals("Anna Smith", rows.get(1).entry.driver_name);
        assertEquals("2", rows.get(1).placeClassCell.content);
    }

    @Test
    void theNewWindowsShowTheEventsTimes() throws Exception {
        open("FT", () -> {});
        Desk.onFx(() -> {
            toolbarButton("New Results Window").fire();
            toolbarButton("New Last Time Window").fire();
            toolbarButton("New Times Window").fire();
            return null;
        });
        Desk.onFx(() -> {
            // The results window's first row is placed 1; the last time window's first two labels
            // show car 7 and its 45.123 s, the latest time; the times window lists exactly the
            // state's runs in order.
            TableView<?> results = (TableView<?>) opened("Sideways Data - Results - ").lookup(".table-view");
            assertEquals("1", ((Row) results.getItems().get(0)).placeClassCell.content);
            assertEquals(List.of("#7", "45.123s"), labels(opened("Apex Lap Systems - Last Time Display - ")).subList(0, 2));
            TimesTable times = (TimesTable) ((BorderPane) opened("Sideways Data - Times List - ")).getCenter();
            assertEquals(state.runResults, new ArrayList<>(times.tableView.getItems()));
            return null;
        });
    }

    @Test
    void resultsAndLastTimeWindowsClosedByTheTitleBarFollowNoMoreTimes() throws Exception {
        open("FT", () -> {});
        Desk.onFx(() -> {
            toolbarButton("New Results Window").fire();
            toolbarButton("New Last Time Window").fire();
            Parent results = opened("Sideways Data - Results - ");
            Node table = ((BorderPane) results).getCenter();
            Parent lastTime = opened("Apex Lap Systems - Last Time Display - ");
            for (Parent root : List.of(results, lastTime)) {
                Window window = root.getScene().getWindow();
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)); // the title bar's close
            }
            // 43.0 s for the second entry, recorded after both windows are closed.
            time(state.entries.get(1), 2, 43000, LocalDateTime.now());
            // The same center node means the results window was not rebuilt for the new time.
            assertEquals(table, ((BorderPane) results).getCenter());
            // Still the earlier latest time, not the 43.0 s one.
            assertEquals(List.of("#7", "45.123s"), labels(lastTime).subList(0, 2));
            return null;
        });
    }

    @Test
    void funStatsEntryCountsAndRunGroupsCountTheEvent() throws Exception {
        open("FT", () -> {});
        Desk.onFx(() -> {
            Desk.menuItem(main, "Fun Stats").fire();
            // The fastest time of day is the second entry's 44.0 s.
            assertTrue(tree(opened("Sideways Data - Fun Stats - ")).contains("Fastest Time of Day Ben Ortiz with 44.0s."));

            Desk.menuItem(main, "Entry Counts").fire();
            TableView<?> counts = (TableView<?>) opened("Sideways Data - Entry Counts - ").lookup(".table-view");
            // Row 0 lists the shared class, then the values of the remaining columns for it.
            assertEquals(List.of("SS (Super Street)", 2, 1), counts.getColumns().stream().map(c -> c.getCellData(0)).toList());

            Desk.menuItem(main, "Run Group Creator").fire();
            // Depth first: the root, its single group, then the class inside that group.
            assertEquals(List.of("Run Groups 1", "Group 1 2", "SS 2"), tree(opened("Sideways Data - Run Groups - ")));
            return null;
        });
    }

    @Test
    void manageClassesAddsAClassAndARenameRightAfterReachesTheServer() throws Exception {
        open("FT", () -> {});
        Desk.onFx(() -> {
            Desk.menuItem(main, "Manage Classes").fire();
            Parent manage = Desk.window("Manage Custom Classes").orElseThrow().getScene().getRoot();
            Desk.button(manage, "Add New Class").fire();
            Parent add = Desk.window("Add Class").orElseThrow().getScene().getRoot();
            // The first text field takes the short name and the second the full name.
            List<Node> fields = new ArrayList<>(add.lookupAll(".text-field"));
            ((TextField) fields.get(0)).setText("XP"); // Short Name
            ((TextField) fields.get(1)).setText("Extra Prepared");
            Desk.button(add, "Add").fire();
            Desk.button(manage, "Save").fire();
            return null;
        });
        // Save puts the new class into the local state before anything is uploaded.
        assertTrue(state.compClasses.stream().anyMatch(c -> "XP".equals(c.getNameShort())));
        Desk.upload(state);
        // renamed right after, with no Download between
        Desk.onFx(() -> {
            Desk.menuItem(main, "Manage Classes").fire();
            Parent manage = Desk.window("Manage Custom Classes").orElseThrow().getScene().getRoot();
            @SuppressWarnings("unchecked")
            TableView<UICompClass> classes = (TableView<UICompClass>) manage.lookup(".table-view");
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> "XP".equals(c.getNameShort())).findFirst().orElseThrow());
            Desk.button(manage, "Update").fire();
            Parent update = Desk.window("Update Class").orElseThrow().getScene().getRoot();
            ((TextField) new ArrayList<>(update.lookupAll(".text-field")).get(1)).setText("Extra Prepared Two");
            Desk.button(update, "Update").fire();
            Desk.button(manage, "Save").fire();
            return null;
        });
        Desk.upload(state);
        assertTrue(Desk.download().compClasses.stream().anyMatch(c -> "Extra Prepared Two".equals(c.getName())));
    }

    /**
     * Must run on the FX side with the Manage Custom Classes window open; leaves the new class
     * unsaved until that window's Save.
     */
    private void addClass(Parent manage, String shortName, String name) throws Exception {
        Desk.button(manage, "Add New Class").fire();
        Parent add = Desk.window("Add Class").orElseThrow().getScene().getRoot();
        List<Node> fields = new ArrayList<>(add.lookupAll(".text-field"));
        ((TextField) fields.get(0)).setText(shortName);
        ((TextField) fields.get(1)).setText(name);
        Desk.button(add, "Add").fire();
    }

    @Test
    void manageClassesSearchesUpdatesAndDeletesClassesNotYetSaved() throws Exception {
        open("FT", () -> {});
        Parent manage = Desk.onFx(() -> {
            Desk.menuItem(main, "Manage Classes").fire();
            Parent root = Desk.window("Manage Custom Classes").orElseThrow().getScene().getRoot();
            addClass(root, "XP", "Extra Prepared");
            addClass(root, "YP", "Why Prepared");
            return root;
        });
        @SuppressWarnings("unchecked")
        TableView<UICompClass> classes = (TableView<UICompClass>) manage.lookup(".table-view");
        // The first text field in the manage window is its search box.
        TextField search = (TextField) manage.lookup(".text-field");
        Desk.onFx(() -> {
            // Lower-case "prepared" finds both full names, so the search ignores case.
            search.setText("prepared");
            // Sorted, because the order of the filtered list is not what is checked.
            assertEquals(List.of("XP", "YP"), classes.getItems().stream().map(UICompClass::getNameShort).sorted().toList());
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> "XP".equals(c.getNameShort())).findFirst().orElseThrow());
            Desk.button(manage, "Update").fire();
            Parent update = Desk.window("Update Class").orElseThrow().getScene().getRoot();
            ((TextField) new ArrayList<>(update.lookupAll(".text-field")).get(1)).setText("Extra Prepared Two");
            Desk.button(update, "Update").fire();
            // A wider search keeps both classes listed so the second one can be selected for
            // deletion.
            search.setText("p");
            classes.getSelectionModel().select(classes.getItems().stream().filter(c -> "YP".equals(c.getNameShort())).findFirst().orElseThrow());
            return null;
        });
        // Queued so this thread can answer the deletion confirmation.
        Platform.runLater(() -> Desk.button(manage, "Delete").fire());
        Desk.answer("Confirm Deletion", ButtonType.OK);
        Desk.onFx(() -> {
            search.setText("prepared");
            // Only the renamed class is left, under its new name.
            assertEquals(List.of("Extra Prepared Two"), classes.getItems().stream().map(UICompClass::getName).toList());
            Desk.button(manage, "Save").fire();
            return null;
        });
        Desk.upload(state);
        // Filtered to names with "Prepared", since the server also holds other classes.
        assertEquals(List.of("Extra Prepared Two"), Desk.download().compClasses.stream().map(UICompClass::getName).filter(n -> n.contains("Prepared")).toList());
    }

    // A driver typed into Add Entry's Name and picked from its suggestions, as Enter there does.
    private void pickDriver(Stage add, String name) {
        TextField field = (TextField) Desk.field(add, "Name");
        field.requestFocus();
        field.setText(name);
        // A pressed Enter on the field itself, which picks the typed name from the suggestions.
        Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    @Test
    void addEntryLinksOnlyThePickedDriverAndCar() throws Exception {
        open("FT", () -> state.vehiclesByCompetitor.remove(new ID(42L))); // Cara without a car
        Desk.onFx(() -> {
            Desk.button(main.getScene().getRoot(), "Add Entry").fire();
            Stage add = Desk.window("Add Entry for " + state.event).orElseThrow();
            pickDriver(add, "Cara"); // no car: the new vehicle's fields open
            pickDriver(add, "Anna"); // her Mazda picked
            ((TextField) Desk.field(add, "Number")).setText("8");
            Desk.button(add.getScene().getRoot(), "Save & Close").fire();

            Desk.button(main.getScene().getRoot(), "Add Entry").fire();
            add = Desk.window("Add Entry for " + state.event).orElseThrow();
            // The driver is picked and then the name is overwritten, so the new entry must not
            // keep that pick's driver link.
            pickDriver(add, "Ben");
            ((TextField) Desk.field(add, "Name")).setText("Dana Lee"); // another person
            ((TextField) Desk.field(add, "Number")).setText("44");
            Desk.button(add.getScene().getRoot(), "Save & Close").fire();
            return null;
        });
        // The first of the two new entries, second to last in the list.
        UIEventEntry anna = state.entries.get(state.entries.size() - 2);
        // The first new entry is linked to the picked driver, ID 40, and vehicle, ID 50, not to
        // anything left from the earlier pick.
        assertEquals(List.of(new ID(40L), new ID(50L)), List.of(anna.getDriverId(), anna.getVehicleId()));
        // The second new entry has no driver ID, since its name was changed after the pick.
        assertNull(state.entries.get(state.entries.size() - 1).getDriverId());
    }

    @Test
    void finalizeResultsAddsTheMissingDnf() throws Exception {
        // A one-slot array lets the setup lambda hand the new entry back to the test.
        UIEventEntry[] cara = new UIEventEntry[1];
        open("CM", () -> {
            UIEventEntry anna = state.entries.get(0);
            cara[0] = UIEventEntry.createNew(state);
            cara[0].setCompClassId(anna.getCompClassId());
            // Driver 42 with vehicle 52 for the third entry.
            cara[0].setDriverId(new ID(42L)); // the stand-in's Cara Jones and her car
            cara[0].setVehicleId(new ID(52L));
            cara[0].setVehicleNumber("33", 33);
            AppEvent.newEventEntry(state, cara[0]);
            // two runs for Anna and Ben, one for Cara
            time(anna, 2, 44500, LocalDateTime.now());
            time(state.entries.get(1), 2, 44100, LocalDateTime.now());
            time(cara[0], 1, 48000, LocalDateTime.now());
        });
        Desk.onFx(() -> {
            Desk.menuItem(main, "Finalize Results (add missing DNFs)").fire();
            Desk.button(opened("DNF Summary For "), "Apply Changes").fire();
            return null;
        });
        List<UIRunResult> caras = state.runResults.stream().filter(r -> r.getEntryId().equals(cara[0].getId())).toList();
        assertEquals(2, caras.size());
        // The third entry now has two runs, and the second, added by Apply Changes, is a DNF.
        assertTrue(caras.get(1).isDNF(state));
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        open("FT", () -> {});
        Desk.onFx(() -> {
            Desk.menuItem(main, "About").fire();
            // Trimmed, as is the label, so a trailing line break in either does not fail the
            // match.
            String version = DormeRixApplication.getResource("version").trim();
            assertEquals("Version: " + version, labels(Desk.window("About DormeRix").orElseThrow().getScene().getRoot()).get(0).trim());
            return null;
        });
    }

    @Test
    void anInvalidTimeKeepsTheAddTimeWindowAndItsPenalties() throws Exception {
        open("FT", () -> {});
        Desk.answer("New Version Available", ButtonType.CLOSE); // else it may hold up the test's own alerts
        Desk.onFx(() -> {
            toolbarButton("Times").fire();
            Desk.button(main.getScene().getRoot(), "Add Time").fire();
            return null;
        });
        Desk.pickEntry("7");
        Stage addTime = Desk.window("Add Time For SS - #7 Anna Smith").orElseThrow();
        Desk.onFx(() -> {
            ((TextField) Desk.field(addTime, "Time")).setText("45x");
            ((Button) Desk.field(addTime, "Penalties")).fire();
            Parent penalties = Window.getWindows().stream().map(w -> (Stage) w)
                    .filter(w -> w.isShowing() && String.valueOf(w.getTitle()).startsWith("Penalties For")).findFirst().orElseThrow().getScene().getRoot();
            Desk.button(penalties, "+ Add Cone").fire();
            Desk.button(penalties, "Save").fire();
            return null;
        });
        Platform.runLater(() -> Desk.button(addTime.getScene().getRoot(), "Save").fire());
        Desk.answer("Invalid Time", ButtonType.OK);
        Platform.runLater(() -> { // Save + Add Another
            // Alt pressed, then Enter released with the Alt flag set, the Save + Add Another
            // shortcut, which also meets the invalid time.
            Event.fireEvent(addTime.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ALT, false, false, true, false));
            Event.fireEvent(addTime.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, true, false));
        });
        Desk.answer("Invalid Time", ButtonType.OK);
        Desk.onFx(() -> {
            assertTrue(addTime.isShowing());
            // Neither refused save closed the window or opened a second Add Time window.
            assertEquals(1, Window.getWindows().stream().filter(w -> ((Stage) w).getTitle().startsWith("Add Time For")).count());
            ((TextField) Desk.field(addTime, "Time")).setText("45.123");
            Desk.button(addTime.getScene().getRoot(), "Save").fire();
            return null;
        });
        UIRunResult run = state.runResults.get(state.runResults.size() - 1);
        assertEquals(45123, run.getDurationMs());
        // The cone added before the failed saves is still there after the final save.
        assertEquals(1, run.getPenalties(state).size());
        // The Times view is the first child of the main window's center after the Times button was
        // pressed.
        TimesTable times = (TimesTable) ((StackPane) ((BorderPane) main.getScene().getRoot()).getCenter()).getChildren().get(0);
        assertTrue(Desk.onFx(() -> times.tableView.getItems().contains(run))); // the callback's
    }
}
