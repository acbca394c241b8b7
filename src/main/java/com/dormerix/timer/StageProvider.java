/*
 * Tracks the app's open stages in a synchronized set and runs one callback once the set becomes
 * empty; DormeRixApplication.start sets that callback to exit the process.
 */
package com.dormerix.timer;

import com.dormerix.timer.ui.ImageAssets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class StageProvider {
    private static final Set<Stage> openStages = Collections.synchronizedSet(new HashSet<>());
    private static EmptyCallback allClosedCallback;

    public static void addStage(Stage stage) {
        ObservableList<Image> icons = stage.getIcons();
        // A default icon is only added when the stage has none, so icons set earlier are kept.
        if (icons.isEmpty()) {
            icons.add(ImageAssets.get("icon"));
        }

        StageCloseManager.addCloseListener(stage, StageProvider::onStageClose);
        openStages.add(stage);
    }

    public static Stage createStage() {
        Stage stage = new Stage();
        addStage(stage);
        return stage;
    }

    public static void setAllClosedCallback(EmptyCallback allClosedCallback) {
        StageProvider.allClosedCallback = allClosedCallback;
    }

    private static void onStageClose(Stage stage) {
        openStages.remove(stage);
        // E.g. with two open stages, closing one leaves one and does nothing; closing the second
        // empties the set and schedules the callback.
        if (openStages.isEmpty() && allClosedCallback != null) {
            // Deferred with "runLater" so it runs after the current "stage close" handling.
            Platform.runLater(() -> allClosedCallback.call());
        }
    }
}
