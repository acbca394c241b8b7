/*
 * Tests that a penalty added through the Entries view's P shortcut lands on the selected entry and
 * survives an upload and download. The helper builds an entries table on the FX thread, selects
 * the row, and fires a P key release at the scene root. It then returns the Penalties window,
 * found by a title that names the entry.
 */
package com.dormerix.timer.mainwindow_components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class EntriesPenaltyShortcutTest {
    private static void press(Stage stage, String buttonText) {
        for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
            // Buttons are matched with endsWith, so a caption with leading characters still
            // matches; the first match wins.
            if (((Button) node).getText().endsWith(buttonText)) {
                ((Button) node).fire();
                return;
            }
        }
        // A missing button fails the test, so a renamed caption cannot quietly skip a step.
        throw new AssertionError("no button " + buttonText);
    }

    // The P shortcut on the entry's row in the Entries view: its Penalties window.
    private static Stage penaltiesThroughP(EventState state, UIEventEntry entry) throws Exception {
        Desk.onFx(() -> {
            Pane root = new Pane();
            EntriesTable entriesTable = new EntriesTable(new Scene(root), state);
            entriesTable.update(state);
            entriesTable.tableView.getSelectionModel().select(entry);
            // The row is selected before the key release is fired, so the shortcut opens the
            // window for that entry.
            Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.P, false, false, false, false));
            return null;
        });
        return Desk.window("Penalties For " + entry.toReadable(state)).orElseThrow();
    }

    @Test
    void aConeAddedThroughThePShortcutIsOnTheEntry() throws Exception {
        EventState state = Desk.startWithEvent();
        UIEventEntry anna = state.entries.get(0);
        Stage penalties = penaltiesThroughP(state, anna);
        Desk.onFx(() -> {
            press(penalties, "+ Add Cone");
            press(penalties, "Save");
            return null;
        });

        List<UIPenalty> onEntry = anna.getPenalties(state, true);
        assertEquals(1, onEntry.size());
        assertEquals("cone", onEntry.get(0).getType());
        // The saved cone shows as type "cone" with 2000 ms.
        assertEquals(2000, onEntry.get(0).getDurationMS());

        // downloaded again, the penalty is the overall entry's
        Desk.upload(state);
        EventState downloaded = Desk.download();
        Stage again = penaltiesThroughP(downloaded, downloaded.entries.get(0));
        TableView<?> table = (TableView<?>) again.getScene().getRoot().lookup(".table-view");
        // After the round trip, the Context column's first cell reads "Overall Entry", so the
        // downloaded penalty belongs to the entry as a whole.
        assertEquals("Overall Entry", table.getColumns().stream().filter(c -> "Context".equals(c.getText())).findFirst().orElseThrow().getCellData(0));
    }
}
