/*
 * Opens a maximized window that holds a TimesTable for one event and keeps it in step with
 * application events. The constructor subscribes a callback on the global event bus. The callback
 * re-renders the table on each event and, for added, deleted or edited run results, scrolls to the
 * changed row. Close listeners on the stage unsubscribe the callback and remove the table from the
 * timing manager. With auto-scroll enabled, a one-off delayed task scrolls the table to the bottom
 * after the window opens.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class TimesListWindow {

    private final EventState eventState;
    private final TimesTable timesTable;

    public TimesListWindow(TimingManager timingManager, EventState eventState) {
        this.eventState = eventState;

        Stage stage = StageProvider.createStage();
        BorderPane pane = new BorderPane();

        HBox bottomBar = new HBox(10);

        Scene scene = new Scene(pane, 860, 480);
        // The table is given the scene and the same EventState that renderTable later passes to
        // update.
        timesTable = new TimesTable(timingManager, scene, eventState);
        HBox.setHgrow(new Region(), Priority.ALWAYS);
        pane.setCenter(timesTable);
        pane.setBottom(bottomBar);
        stage.setTitle("Sideways Data - Times List - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        stage.setMaximized(true);
        // The timing manager keeps this table until the stage closes, and the listener removes it
        // then.
        StageCloseManager.addCloseListener(stage, (s) -> timingManager.removeTable(timesTable));

        var callback = new Callback<AppEvent>() {
            @Override
            public void call(AppEvent event) {
                renderTable();
                // If auto-scroll is enabled, scroll to the affected row in the TableView
                switch(event.type) {
                    // Only scroll for the following event types:
                    case AddRunResult:
                    case DeleteRunResult:
                    case EditRunResult:
                        if(timesTable.enableAutoScroll) {
                            // The scroll runs 100 ms after the re-render, on a daemon Timer so the
                            // thread cannot keep the JVM alive. TimerTask runs on the timer's own
                            // thread, so the scroll is posted back to the FX thread with
                            // Platform.runLater.
                            new Timer(true).schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Scroll to the changed result:
                                            Platform.runLater(() -> timingManager.scrollTo(event.uiRunResult));
                                        }
                                    },
                                    100);
                        }
                        break;
                    default:
                        // Do nothing
                }
            }
        };

        // The table is rendered once before subscribing, so it shows the current state even if no
        // event arrives.
        renderTable();
        GlobalState.getInstance().eventBus.subscribe(callback);
        // Unsubscribing on close stops the callback from refreshing a table whose window is gone.
        StageCloseManager.addCloseListener(stage, (s) -> GlobalState.getInstance().eventBus.unsubscribe(callback));

        if(timesTable.enableAutoScroll) {
            // Uses the same daemon-timer-plus-runLater pattern as the event callback, with a 300
            // ms delay, so the first view lands on the latest times.
            new Timer(true).schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> timesTable.scrollBottom());
                        }
                    },
                    300);
        }
    }

    /**
     * Refreshes the table from the EventState given to the constructor. Every bus event calls it,
     * whatever its type.
     */
    private void renderTable() {
        timesTable.update(eventState);
    }
}
