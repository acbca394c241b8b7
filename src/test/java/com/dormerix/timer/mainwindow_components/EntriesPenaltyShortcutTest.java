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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class EntriesPenaltyShortcutTest {
    private static void press(Stage stage, String buttonText) {
        for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
            if (((Button) node).getText().endsWith(buttonText)) {
                ((Button) node).fire();
                return;
            }
        }
        throw new AssertionError("no button " + buttonText);
    }

    @Test
    void aConeAddedThroughThePShortcutIsOnTheEntry() throws Exception {
        EventState state = Desk.startWithEvent();
        UIEventEntry anna = state.entries.get(0);
        Desk.onFx(() -> {
            Pane root = new Pane();
            EntriesTable entriesTable = new EntriesTable(new Scene(root), state);
            entriesTable.update(state);
            entriesTable.tableView.getSelectionModel().select(anna);
            Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.P, false, false, false, false));
            return null;
        });
        Stage penalties = Desk.window("Penalties For " + anna.toReadable(state)).orElseThrow();
        Desk.onFx(() -> {
            press(penalties, "+ Add Cone");
            press(penalties, "Save");
            return null;
        });

        List<UIPenalty> onEntry = anna.getPenalties(state, true);
        assertEquals(1, onEntry.size());
        assertEquals("cone", onEntry.get(0).getType());
        assertEquals(2000, onEntry.get(0).getDurationMS());
    }
}
