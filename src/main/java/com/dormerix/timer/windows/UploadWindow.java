/*
 * Window that lists an event's unsaved changes waiting for upload beside a timestamped log of
 * upload messages. It lets the user start an upload, cancel it, or drop pending entries. A
 * permanent observer, added to AppStateUploadRequest.observers in the constructor, rebuilds the
 * pending list, status label and button states from EventState on every message, failure and
 * success. upload() starts an upload through EventState. It can show a disabled placeholder button
 * that becomes a caller-supplied Continue action after success, using a per-call observer that
 * removes itself. The stage is built but only shown by showWindow, which also refreshes the view.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class UploadWindow {

    private final Stage stage;
    private final ListView<ListItem> pendingUploadsList;
    private final ListView<String> uploadedList;
    private final EventState eventState;

    /**
     * Wraps an AppEvent so the list shows its readable text for this window's EventState while
     * keeping the event itself for removal.
     */
    private class ListItem {
        AppEvent event;

        ListItem(AppEvent event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return event.toReadable(eventState);
        }
    }



    /**
     * Null until upload is called with button text, and replaced on each such call.
     */
    Button continueButton;
    private final Button removeButton;
    private final Button cancelButton;
    private final Button doUploadButton;
    private final VBox bottom;
    /**
     * Kept in a field so the anonymous observer can name itself when removing itself from the
     * shared observer list.
     */
    AppRequestCallback temporaryObserver;
    private final Label statusLabel;

    public UploadWindow(EventState eventState) {
        this.eventState = eventState;
        stage = new Stage();

        Label topText = new Label("""
                Unsaved changes will show below and move to the right panel as they are uploaded.
                                
                Auto-Save is enabled so changes are automatically uploaded in the background.""");
        topText.setWrapText(true);
        topText.setPadding(new Insets(0, 0, 10, 0));

        pendingUploadsList = new ListView<>();
        uploadedList = new ListView<>();
        BorderPane pane = new BorderPane();

        statusLabel = new Label("No upload in progress...");
        statusLabel.setStyle("-fx-font-weight: bold;");

        HBox horizontalList = new HBox(10, pendingUploadsList, uploadedList);
        HBox buttons = new HBox(10);
        VBox centerBox = new VBox(10, statusLabel, horizontalList, buttons);
        centerBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(pendingUploadsList, Priority.ALWAYS);
        HBox.setHgrow(uploadedList, Priority.ALWAYS);
        pane.setTop(topText);
        pane.setCenter(centerBox);
        pane.setPadding(new Insets(10));
        removeButton = new Button("Cancel Selected");
        cancelButton = new Button("Cancel All Uploads");
        doUploadButton = new Button("Start Upload");

        removeButton.setOnAction(e -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Removal");
            alert.setHeaderText("Remove Change");
            alert.setContentText("Are you sure you don't want to upload this change?");

            // Only an explicit OK removes the selected change.
            if (alert.showAndWait().get() == ButtonType.OK) {
                removeSelectedItem();
            }
        });

        // Acts on whatever request EventState currently holds. When no upload has been started it
        // gets null and does nothing.
        cancelButton.setOnAction(e -> {
            AppStateUploadRequest currentUpload = eventState.getUploadRequest();
            if(currentUpload != null) {
                currentUpload.cancel();
            }
        });

        doUploadButton.setOnAction(e -> {
            // Check if the server is available
            if(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                // Null text and a null callback mean no Continue button is shown.
                upload(null, null);

            } else {
                // Not already determined to be available, so check:
                ServerAvailableChecker.checkIsServerAvailable(
                        status -> {
                            if(status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                                // Both outcomes are posted with Platform.runLater, so the upload
                                // start and the error dialog run on the FX thread.
                                Platform.runLater(() -> {
                                    upload(null, null);
                                });
                            } else {
                                // Show an error dialog
                                Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again."));
                            }
                        }
                );
            }
        });

        buttons.getChildren().addAll(removeButton, cancelButton, doUploadButton);
        // All three start disabled. displayUploadStatus enables Start and Cancel according to the
        // upload state, and the selection listener below enables removal.
        removeButton.setDisable(true);
        cancelButton.setDisable(true);
        doUploadButton.setDisable(true);

        // Enable/Disable remove button based on selection
        pendingUploadsList.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    // Remove is enabled only while a pending item is selected.
                    removeButton.setDisable(newSelection == null);
                }
        );

        // Create VBox for action buttons
        Region spacer = new Region();
        spacer.setPrefHeight(10);
        // Holds a spacer, and later the single continue button that upload adds or replaces.
        this.bottom = new VBox(10, spacer);
        this.bottom.setAlignment(Pos.CENTER);
        pane.setBottom(this.bottom);

        Scene scene = new Scene(pane, 750, 450);
        stage.setTitle("Upload Details");
        stage.setScene(scene);

        // Shortcuts
        new ShortcutManager(scene)
                .add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", this::close));

        // This observer is registered once per window instance and refreshes the view on every
        // upload callback. Progress updates are ignored.
        AppStateUploadRequest.observers.add(new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
            }

            @Override
            public void sendMessage(String message) {
                displayUploadStatus();
                String now = Dates.format(LocalDateTime.now());
                // Each message is logged as the formatted current time followed by the message
                // text.
                uploadedList.getItems().add(String.format("%s %s", now, message));
                uploadedList.scrollTo(uploadedList.getItems().size());
            }

            @Override
            public void failed() {
                displayUploadStatus();
            }

            @Override
            public void success() {
                displayUploadStatus();
            }
        });
    }


    /**
     * Rebuilds the pending list from getUnsavedDataEvents on every call, clearing it first, so the
     * list mirrors EventState rather than tracking uploads itself. With no upload request, Start
     * is enabled and Cancel is left as it was. PENDING changes only the label and leaves both
     * buttons alone.
     */
    private void displayUploadStatus() {
        if(eventState != null) {
            List<AppEvent> allChanges = eventState.getUnsavedDataEvents();
            pendingUploadsList.getItems().clear();
            if (!allChanges.isEmpty()) {
                for (var pendingItem : allChanges) {
                    pendingUploadsList.getItems().add(new ListItem(pendingItem));
                }
                pendingUploadsList.scrollTo(pendingUploadsList.getItems().size());
            }

            AppStateUploadRequest currentUpload = eventState.getUploadRequest();
            if (currentUpload != null) {
                // Update the form state based on the status
                switch (currentUpload.getStatus()) {
                    case PENDING:
                        statusLabel.setText("Pending start...");
                        break;
                    case STARTED:
                        cancelButton.setDisable(false);
                        doUploadButton.setDisable(true);
                        statusLabel.setText("Uploading...");
                        break;
                    case FAILED:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Last attempt failed.");
                        break;
                    case SUCCESS:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Last upload completed successfully.");
                        break;
                    case CANCELLED:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Upload cancelled.");
                        break;
                    default:
                        break;
                }
            } else {
                statusLabel.setText("Upload not started.");
                doUploadButton.setDisable(false);
            }
        }
    }

    public void showWindow() {
        stage.show();
        stage.toFront();
        // The view is refreshed after showing, so a reopened window reflects changes made while it
        // was hidden.
        displayUploadStatus();
    }

    public void close() {
        StageCloseManager.close(stage);
    }

    /**
     * continueButtonText and successCB go together. With text, a disabled "Uploading..." button
     * appears and, after success, becomes a button that runs successCB. With null text no button
     * is added.
     */
    public void upload(String continueButtonText, EmptyCallback successCB) {
        // Remove existing button
        if (continueButton != null) {
            bottom.getChildren().remove(continueButton);
        }

        // Start with a temporary button
        if (continueButtonText != null) {
            continueButton = new Button("Uploading...");
            continueButton.setDisable(true);
            continueButton.setAlignment(Pos.CENTER);
            bottom.getChildren().add(continueButton);
        }

        temporaryObserver = new AppRequestCallback() {
            @Override
            public void failed() {
                Platform.runLater(() -> {
                    // The observer removes itself on failure as well as success, so each call's
                    // observer handles one outcome.
                    AppStateUploadRequest.observers.remove(temporaryObserver);
                });
            }

            @Override
            public void success() {
                Platform.runLater(() -> {
                    AppStateUploadRequest.observers.remove(temporaryObserver);
                });
                // On success, the button becomes a "Continue" button
                if (continueButtonText != null) {
                    // successCB runs only when the user clicks the enabled button, not when the
                    // upload finishes.
                    continueButton.setOnAction(e -> successCB.call());
                    continueButton.setDisable(false);
                    continueButton.setText(continueButtonText);
                }
            }
         };
        // The observer is registered before the upload starts, so it sees the upload's failure or
        // success callback.
        AppStateUploadRequest.observers.add(temporaryObserver);
        eventState.upload();
    }

    /**
     * Drops the selected change from the list view and from EventState's unsaved events. It then
     * saves, so the removal persists, and writes a log entry tagged with the dropped event.
     */
    private void removeSelectedItem() {
        ListItem selected = pendingUploadsList.getSelectionModel().getSelectedItem();
        if(selected == null) {
            return;
        }
        pendingUploadsList.getItems().remove(selected);

        // Remove the event from the pending changes list
        this.eventState.getUnsavedDataEvents().remove(selected.event);
        // The save comes after the list is changed, so the stored state no longer includes the
        // dropped event.
        eventState.save();

        // Log the removal
        eventState.writeLog(new GenericEvent("ignored-item-for-upload", selected.event));
    }

}
