/*
 * Shows a maximized results window that renders a results table from the event state according to
 * a TimingTableConfig. The table is rebuilt whenever the filter in the top bar changes it or an
 * AppEvent arrives on the global event bus. The top bar holds the filter plus the Full Screen and
 * Close buttons. It hides after the mouse has been still for a while and reappears on movement,
 * with a daemon Timer checking every 5 seconds. Closing the window by any route unsubscribes from
 * the bus and cancels the timer, so the closed window stops re-rendering.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class ResultsWindow {
    private final MainWindow mainWindow;
    private final EventState eventState;
    private final Scene scene;
    private final BorderPane root;
    /**
     * Shared with ResultsFilter, which receives it along with renderTable as the callback to
     * redraw after a change.
     */
    final TimingTableConfig timingTableConfig = new TimingTableConfig();
    /**
     * Time of the last mouse move in milliseconds; the timer task compares it with the current
     * time to decide whether the top bar is shown.
     */
    private long lastMouseMoveTime;
    private final Button toggleFSButton;
    /**
     * Kept in sync with the stage's own full-screen property, so the button label stays correct
     * however full screen is left.
     */
    private boolean isFullScreen;

    public ResultsWindow(MainWindow mainWindow, EventState eventState) {
        this.mainWindow = mainWindow;
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();

        HBox bottomRow = new HBox(10);
        root = new BorderPane();
        scene = new Scene(root, 860, 480);
        HBox.setHgrow(new Region(), Priority.ALWAYS);
        root.setBottom(bottomRow);
        stage.setTitle(
                "Sideways Data - Results - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();

        // Maximized after show, so the window opens filling the screen.
        stage.setMaximized(true);

        toggleFSButton = new Button("Full Screen");
        Button closeButton = new Button("Close");

        // These defaults are set before the filter is built and before the first render.
        timingTableConfig.sorts = new ArrayList<>(0);
        timingTableConfig.shouldScoreByDay = true;
        timingTableConfig.showPlace = true;
        timingTableConfig.showPlaceDiff = true;
        timingTableConfig.ignoreNoTime = true;

        // Top bar with the results filter and the window buttons
        ResultsFilter resultsFilter = new ResultsFilter(timingTableConfig, eventState, this::renderTable);
        resultsFilter.setPadding(new Insets(10));
        resultsFilter.getChildren().addAll(toggleFSButton, closeButton);
        root.setTop(resultsFilter);

        lastMouseMoveTime = System.currentTimeMillis();
        Timer timer = new Timer(true);
        // Runs at once and then every 5000 ms on the timer thread, so visibility changes are
        // posted with Platform.runLater. If the mouse last moved at time t, the bar hides at the
        // first check at least 5000 ms later, which is between 5 and 10 seconds after t.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
                    if (!resultsFilter.isVisible()) {
                        Platform.runLater(() -> resultsFilter.setVisible(true));
                    }
                } else {
                    if (resultsFilter.isVisible()) {
                        Platform.runLater(() -> resultsFilter.setVisible(false));
                    }
                }
            }
        }, 0, 5000);
        // Movement shows the bar immediately on the JavaFX thread, without waiting for the next
        // timer check.
        scene.setOnMouseMoved(e -> {
            lastMouseMoveTime = System.currentTimeMillis();
            resultsFilter.setVisible(true);
        });

        // Flips the flag and updates the label first, then asks the stage; the property listener
        // below confirms the final state.
        toggleFSButton.setOnAction(event -> {
            isFullScreen = !isFullScreen;
            setFSButtonText();
            stage.setFullScreen(isFullScreen);
        });
        // Also catches full-screen changes not made by the button, such as JavaFX's default Escape
        // exit, so the flag and label stay correct.
        stage.fullScreenProperty().addListener(obs -> {
            isFullScreen = stage.isFullScreen();
            setFSButtonText();
        });

        // The same lambda instance is subscribed and later unsubscribed; a new lambda would not
        // match.
        Callback<AppEvent> refreshOnEvent = e -> renderTable();
        closeButton.setOnAction(event -> StageCloseManager.close(stage));
        // The Close button and the window's own close control alike
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(refreshOnEvent);
            timer.cancel();
        });

        // Renders once before subscribing, so the window has a table even if no event ever
        // arrives.
        renderTable();
        GlobalState.getInstance().eventBus.subscribe(refreshOnEvent);
    }

    private void setFSButtonText() {
        if (isFullScreen) {
            toggleFSButton.setText("Exit Full Screen");
        } else {
            toggleFSButton.setText("Full Screen");
        }
    }

    /**
     * Rebuilds the entire center node from the current config on every call.
     */
    private void renderTable() {
        var data = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig);
        root.setCenter(data.ui);
    }
}
