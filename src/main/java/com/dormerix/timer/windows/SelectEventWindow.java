/*
 * Lets the user pick one of their events, download its data to disk and open it. Events come from
 * the cached GlobalState list, or from an asynchronous server request in getEvents when that list
 * is null or empty. setEvents puts them into items newest first, and the combo box shows them
 * through a FilteredList driven by the typed search text. Choosing an event enables Download, and
 * enables Load only when EventState.exists reports saved data for it. Download fetches into a
 * loaded or new EventState and saves it on success; Load reads it from disk, passes it to the
 * callback and closes the window. The constructor does not show the stage, so callers must call
 * showWindow.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class SelectEventWindow {

    /**
     * A field so that showWindow and the load and menu actions all act on the same stage.
     */
    private final Stage stage;
    private final ComboBox<UIEvent> comboBox = new ComboBox<>();
    /**
     * Backing list of all fetched events. The combo box sees it only through filteredItems, so
     * replacing its contents in setEvents refreshes the filtered view.
     */
    private final ObservableList<UIEvent> items = FXCollections.observableArrayList();
    /**
     * Hidden until a fetch starts; it is stacked over the content so it shows on top while
     * getEvents waits.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    // Constructor: Set up the window and its components
    public SelectEventWindow(Callback<EventState> callback) {

        // Setup the stage and window
        stage = StageProvider.createStage();
        MenuBar menuBar = new MenuBar();
        Menu optionsMenu = new Menu("Options");
        Menu helpMenu = new Menu("Help");

        MenuItem resetAndLogout = new MenuItem("Reset & Logout");
        resetAndLogout.setOnAction(e -> {
            Logout.resetAndLogout(stage);
        });
        optionsMenu.getItems().addAll(resetAndLogout);

        MenuItem about = new MenuItem("About");
        about.setOnAction(e -> {
            new AboutWindow();
        });
        helpMenu.getItems().add(about);

        menuBar.getMenus().addAll(optionsMenu, helpMenu);

        BorderPane borderPane = new BorderPane();
        Scene scene = new Scene(borderPane, 500, 300);
        stage.setTitle("Select Event");
        stage.setScene(scene);

        loadingIndicator.setVisible(false);

        // Label to describe the action
        Label label = new Label("Select Event");
        label.setStyle("-fx-font-weight: bold");  // Set bold font weight using inline CSS

        // Setup filtered list for event search functionality
        FilteredList<UIEvent> filteredItems = new FilteredList<>(items, s -> true);

        // Add suffixes to indicate event download status
        String downloaded = " (downloaded)";
        String needsDownload = " (needs download)";

        // Initialize buttons for downloading and loading events
        Button downloadButton = new Button("Download Selected");
        Button loadButton = new Button("Load Event");
        downloadButton.setDisable(true);
        loadButton.setDisable(true);

        // ComboBox event handler
        comboBox.setOnAction(e -> {
            Logger.log("EventSelector", "Selected event: " + comboBox.getValue());
            if (comboBox.getValue() == null) {
                downloadButton.setDisable(true);
            } else {
                downloadButton.setDisable(false);
                loadButton.setDisable(!EventState.exists(comboBox.getValue().getId()));
            }
        });

        comboBox.setEditable(false);
        comboBox.setItems(filteredItems);
        // toString checks the disk on every call to mark each event as downloaded or not.
        // fromString strips those marks and returns the event in the GlobalState list whose string
        // matches, ignoring case, or null when that list is null or nothing matches.
        comboBox.setConverter(new StringConverter<UIEvent>() {
            @Override
            public String toString(UIEvent event) {
                if (event == null) {
                    return "";
                }

                String baseStr = event.toString();
                if (EventState.exists(event.getId())) {
                    return baseStr + downloaded;
                }
                return baseStr + needsDownload;
            }

            @Override
            public UIEvent fromString(String string) {
                if (GlobalState.getInstance().events == null) {
                    return null;
                }

                // Remove suffixes for comparison
                string = string.replace(downloaded, "").replace(needsDownload, "");
                for (UIEvent event : GlobalState.getInstance().events) {
                    if (event.toString().equalsIgnoreCase(string)) {
                        return event;
                    }
                }
                return null;
            }
        });

        comboBox.getEditor().setPromptText("Search events...");

        // Listener for editor text changes to filter events
        comboBox.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            TextField editor = comboBox.getEditor();
            UIEvent selected = comboBox.getSelectionModel().getSelectedItem();
            // Lowercased once, outside the lambda; a null value leaves every item visible.
            String finalNewVal = newVal != null ? newVal.toLowerCase() : null;

            // Filter items based on the text entered in the combo box
            Platform.runLater(() -> {
                if (selected == null || !selected.toString().equals(editor.getText())) {
                    filteredItems.setPredicate(item -> item == null || newVal == null ||
                            item.toString().toLowerCase().contains(finalNewVal));
                }
            });
        });

        Label sideNote = new Label("Please select an event from the list above. " +
                "Once an event is loaded, Sideways Data can be used offline.");
        sideNote.setWrapText(true);

        // Download button functionality
        downloadButton.setStyle("-fx-font-weight: bold");
        // Reuses the saved state for the event when loadFromDisk finds one; otherwise it starts a
        // new EventState for the ID with the selected event attached.
        downloadButton.setOnAction(actionEvent -> {
            Logger.log("EventSelector", "Will download event: " + comboBox.getValue());
            if (comboBox.getValue() == null) {
                return;
            }

            EventState eventState = EventState.loadFromDisk(comboBox.getValue().getId());
            if (eventState == null) {
                eventState = new EventState(comboBox.getValue().getId());
                eventState.event = comboBox.getValue();
            }

            // Copied into an effectively final variable so the download callback lambda can
            // capture it.
            EventState finalEventState = eventState;
            DownloadWindow downloadWindow = new DownloadWindow(finalEventState);
            downloadWindow.showWindow();
            // Saves to disk only on success; that saved state is what makes Load usable, so the
            // Load button is enabled here as well.
            downloadWindow.download(success -> {
                if (success) {
                    finalEventState.save();
                    loadButton.setDisable(false);
                }
            }, true);
        });

        // Load button functionality
        loadButton.setStyle("-fx-font-weight: bold");
        // Replaces the loaded state's event with the combo box value before passing the state on,
        // then closes this window once the callback returns.
        loadButton.setOnAction(actionEvent -> {
            Logger.log("EventSelector", "Selected event: " + comboBox.getValue());
            if (comboBox.getValue() == null) {
                return;
            } else {
                EventState eventState = EventState.loadFromDisk(comboBox.getValue().getId());
                eventState.event = comboBox.getValue();
                callback.call(eventState);
                StageCloseManager.close(stage);
            }
        });

        // Always goes to the server, bypassing the cached list used at startup.
        Button refreshButton = new Button("Refresh List");
        refreshButton.setOnAction(actionEvent -> {
            getEvents();
        });

        // Bottom HBox for buttons
        HBox bottom = new HBox(5);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPrefWidth(300);
        bottom.getChildren().addAll(refreshButton, downloadButton, loadButton);
        bottom.setPadding(new Insets(0, 10, 10, 10));

        // Main content area with padding and layout
        VBox contentVBox = new VBox(10, label, comboBox, sideNote);
        StackPane contentStackPane = new StackPane(contentVBox);
        contentStackPane.setPadding(new Insets(10));
        contentStackPane.getChildren().add(loadingIndicator);

        borderPane.setTop(menuBar);
        borderPane.setCenter(contentStackPane);
        borderPane.setBottom(bottom);

        // Load events or get fresh data
        if (GlobalState.getInstance().events != null && !GlobalState.getInstance().events.isEmpty()) {
            setEvents(GlobalState.getInstance().events);
        } else {
            getEvents();
        }
    }

    /**
     * Replaces the whole list, then sorts by start date-time descending, so a later-starting event
     * is listed above an earlier one.
     */
    private void setEvents(List<UIEvent> events) {
        items.setAll(events);
        items.sort((o1, o2) -> o2.getStartDateTime().compareTo(o1.getStartDateTime()));
    }

    // Show the event selection window
    public void showWindow() {
        stage.show();
        stage.toFront();
    }

    // Fetch events from the server and update the list
    private void getEvents() {
        try {
            loadingIndicator.setVisible(true);
            API.instance.dormerixApiEventApiGetMyEventsAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token, true,
                    new ApiCallback<List<EventSchema>>() {
                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength,
                                                     boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength,
                                                       boolean done) {
                        }

                        @Override
                        public void onSuccess(List<EventSchema> result, int statusCode,
                                              Map<String, List<String>> responseHeaders) {
                            // Each server schema is wrapped as a UIEvent. The list is stored in
                            // GlobalState and saved so that later windows can use the cache
                            // instead of fetching again.
                            List<UIEvent> newEvents = new ArrayList<>(result.size());
                            for (EventSchema event : result) {
                                newEvents.add(new UIEvent(event));
                            }

                            GlobalState.getInstance().events = newEvents;
                            GlobalState.getInstance().save();

                            // UI changes are posted to the JavaFX application thread with
                            // runLater, since the callback is not assumed to run on it.
                            Platform.runLater(() -> {
                                setEvents(newEvents);
                                loadingIndicator.setVisible(false);
                            });
                        }

                        @Override
                        public void onFailure(com.dormerix.invoker.ApiException e, int statusCode,
                                              Map responseHeaders) {
                            Platform.runLater(() -> {
                                loadingIndicator.setVisible(false);
                                ErrorDialog.showAndWait("Error", "Request Failed",
                                        "Failed to get events. Details: " + e.getMessage());
                            });
                        }
                    });
        } catch (ApiException e) {
            loadingIndicator.setVisible(false);
            ErrorDialog.showAndWait("Error", "Request Failed", "Failed to get events. Details: " + e.getMessage());
        }
    }


}
