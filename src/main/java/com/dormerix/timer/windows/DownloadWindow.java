/*
 * Runs an event-data fetch in an undecorated window that streams progress messages into a list and
 * reports the outcome through a Boolean callback. download first offers to upload or discard
 * unsaved changes and re-enters itself once that choice is handled. Only then does it create an
 * AppStateFetchRequest whose message, failure and success callbacks feed this window. The isClosed
 * flag is shared between the buttons and those callbacks: once the user has closed or cancelled,
 * results go straight to the callback instead of waiting behind a final Close button. download
 * does not show the window; callers use showWindow for that.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;

import java.util.ArrayList;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DownloadWindow {

  private final Stage stage;
  private final ListView<String> downloadMessages;
  private final EventState eventState;
  private AppStateFetchRequest stateSyncRequest;
  private final HBox buttons;
  /**
   * Set by either button; the request callbacks read it to decide whether the result must wait for
   * a click.
   */
  private boolean isClosed = false;

  public DownloadWindow(EventState eventState) {
    this.eventState = eventState;

    stage = new Stage();

    stage.initStyle(StageStyle.UNDECORATED);

    downloadMessages = new ListView<>();

    buttons = new HBox(10);

    Button closeAndContinueInBackground = new Button("Close (continue in background)");

    Button cancel = new Button("Cancel");

    buttons.getChildren().addAll(closeAndContinueInBackground, cancel);

    // Closes only the window; the request started by download keeps running, and its callbacks
    // still report to the caller's callback.
    closeAndContinueInBackground.setOnAction(e -> {
      isClosed = true;
      StageCloseManager.close(stage);
    });

    // Cancels the request only if download has already created one, then closes the window the
    // same way as the background button.
    cancel.setOnAction(e -> {

      if (stateSyncRequest != null) {
        stateSyncRequest.cancel();
      }

      isClosed = true;
      StageCloseManager.close(stage);
    });

    VBox vBox = new VBox(10);

    vBox.getChildren().addAll(downloadMessages, buttons);

    BorderPane root = new BorderPane();

    root.setCenter(vBox);

    root.setPadding(new Insets(10));

    Scene scene = new Scene(root, 400, 300);

    stage.setTitle("Download Details");

    stage.setScene(scene);

  }

  public void showWindow() {
    stage.show();
    stage.toFront();
  }

  public void download(Callback<Boolean> callback, boolean checkUnsaved) {

    // With checkUnsaved true and pending unsaved events, the user must decide before any fetch
    // starts; this branch always returns without fetching itself.
    if (checkUnsaved && eventState.getUnsavedDataEventCount() > 0) {
      // they have unsaved changes.
      ButtonType save = new ButtonType("Save First");

      ButtonType discard = new ButtonType("Discard Changes");

      String changes;

      // Chooses singular or plural wording, so a count of 1 gives "1 change" and a count of 3
      // gives "3 changes".
      if (eventState.getUnsavedDataEventCount() == 1) {
        changes = String.format("%s change", eventState.getUnsavedDataEventCount());
      } else {
        changes = String.format("%s changes", eventState.getUnsavedDataEventCount());
      }

      String message = String.format(
          "You have unsaved %s for this event. Do you want to upload them first so they are not lost?",
          changes);

      Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, save, discard);

      alert.setTitle("Unsaved Changes");

      alert.setHeaderText("Unsaved Changes for Event");

      // If the result is neither button, no branch below runs; the method returns without
      // fetching, and callback is never called.
      Optional<ButtonType> result = alert.showAndWait();

      if (result.isPresent() && result.get() == save) {
        // do the upload window.
        UploadWindow etherealUploadWindow = new UploadWindow(eventState);

        etherealUploadWindow.showWindow();

        // When the upload window runs this continuation, it is closed and download re-enters with
        // checkUnsaved still true, so any changes still unsaved raise this prompt again.
        etherealUploadWindow.upload("Continue With Download", () -> {
          etherealUploadWindow.close();
          download(callback, true);
        });

      } else if (result.isPresent() && result.get() == discard) {

        // clear and continue
        ArrayList unsaved = new ArrayList<>(eventState.getUnsavedDataEvents());
        // The copy is taken before clearing, so the discarded events still reach the log entry
        // written next.
        eventState.getUnsavedDataEvents().clear();
        eventState.writeLog(new GenericEvent("cleared-unsaved-events", unsaved));
        // Re-enters with checkUnsaved false, which skips the prompt and goes straight to the
        // fetch.
        download(callback, false);
      }

      return;
    }

    // Kept in a field so the Cancel button can reach it; each call to download replaces it.
    stateSyncRequest = new AppStateFetchRequest(eventState, new AppRequestCallback() {

      @Override
      public void sendMessage(String message) {
        addMessage(message);
      }

      @Override
      public void failed() {

        // The dialog blocks until dismissed and appears even when the window was already closed or
        // cancelled.
        ErrorDialog.showAndWait("Error", "Request Failed", "Failed to get event data.");

        // If the user already closed or cancelled, false is reported at once; otherwise the result
        // waits until the replacement Close button is pressed.
        if (isClosed) {
          callback.call(false);
          return;
        }

        // Removes both original buttons, so neither Cancel nor the background option is available
        // once the request has finished.
        buttons.getChildren().clear();

        Button close = new Button("Close");

        buttons.getChildren().add(close);

        close.setOnAction(e -> {
          StageCloseManager.close(stage);
          callback.call(false);
        });
      }

      @Override
      public void success() {

        // Mirrors failed: a closed window reports true at once, while an open one waits for the
        // user to press the success button.
        if (isClosed) {
          callback.call(true);
          return;
        }

        buttons.getChildren().clear();

        Button close = new Button("Success! Close.");

        buttons.getChildren().add(close);

        close.setOnAction(e -> {
          StageCloseManager.close(stage);
          callback.call(true);
        });
      }

    });

    stateSyncRequest.fetch();
  }

  /**
   * Appends the message and scrolls to it; scrollTo looks up the first equal item, so a repeated
   * message scrolls to its earlier copy.
   */
  public void addMessage(String message) {
    downloadMessages.getItems().add(message);
    downloadMessages.scrollTo(message);
  }
}
