/*
 * Keeps a list of close callbacks per stage and runs them on a user close request or when close()
 * here is called, since Stage.close() itself fires no close request.
 */
package com.dormerix.timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class StageCloseManager {
    private static final Map<Stage, List<Callback<Stage>>> stageListeners = new HashMap<>();

    public static void addCloseListener(Stage stage, Callback<Stage> callback) {
        // The first registration wraps the stage's existing onCloseRequest handler once; later
        // registrations only append. If other code then replaces onCloseRequest, only close()
        // still runs these listeners.
        stageListeners.computeIfAbsent(stage, s -> {
            EventHandler<WindowEvent> originalHandler = stage.getOnCloseRequest();
            stage.setOnCloseRequest(event -> {
                if (originalHandler != null) {
                    originalHandler.handle(event);
                }
                invokeCloseListeners(stage);
            });
            return new ArrayList<>();
        }).add(callback);
    }

    public static void close(Stage stage) {
        stage.close();
        invokeCloseListeners(stage);
    }

    private static void invokeCloseListeners(Stage stage) {
        List<Callback<Stage>> listeners = stageListeners.get(stage);
        if (listeners != null) {
            listeners.forEach(callback -> callback.call(stage));
        }
    }
}
