/*
 * Shows a small JavaFX window that reports how many segments and entries the shared event state
 * holds, and how many entries carry segment ids. It refreshes on every event published on the
 * global event bus and also on demand. The constructor builds the layout, subscribes to the bus,
 * wires the toggle and force-update buttons, then renders once. updateFromState posts its work
 * through Platform.runLater, so it can be triggered from any thread. The log toggle writes the
 * JVM-wide "debugLogs" system property as well as its own label.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Debug window to help diagnose issues with segment handling and state updates
 */
public class DebugWindow {

  private final Stage stage;
  private final EventState eventState;
  private final Label title = new Label();
  private final Label timeLabel = new Label();
  private final Label segmentsLabel = new Label();
  private final Label entriesLabel = new Label();
  private final Button closeButton = new Button("Close");
  /**
   * Starts true, so the constructor's first updateLogVisibility call sets debugLogs to "true" as
   * soon as a window is built, even if it is never shown.
   */
  private boolean logVisibility = true;
  private final Label logVisibilityLabel = new Label();
  
  private static final String TAG = "DebugWindow";

  public DebugWindow(EventState eventState) {
    this.stage = new Stage();
    this.eventState = eventState;
    
    stage.setTitle("Debug Status");
    
    VBox main = new VBox(10);
    main.setPadding(new Insets(10));
    
    BorderPane root = new BorderPane();
    root.setPadding(new Insets(10));
    
    title.setText("Segment Debug");
    
    main.getChildren().addAll(
      title, 
      timeLabel,
      segmentsLabel, 
      entriesLabel,
      logVisibilityLabel
    );
    
    // Only hides the stage; the bus subscription made in this constructor stays registered, so
    // refreshes keep being queued while the window is hidden.
    closeButton.setOnAction(e -> stage.hide());
    
    root.setCenter(main);
    root.setBottom(closeButton);
    
    Scene scene = new Scene(root, 600, 400);
    stage.setScene(scene);
    
    // Subscribe to state changes
    GlobalState.getInstance().eventBus.subscribe(event -> updateFromState());
    
    // Add buttons for additional debug functions
    Button toggleLogsButton = new Button("Toggle Logs");
    // Flips the flag and immediately rewrites both the label and the system property, so the two
    // never disagree.
    toggleLogsButton.setOnAction(e -> {
      logVisibility = !logVisibility;
      updateLogVisibility();
    });
    main.getChildren().add(toggleLogsButton);
    
    Button forceUpdateButton = new Button("Force Update");
    forceUpdateButton.setOnAction(e -> {
      Logger.log(TAG, "Manually triggered update");
      updateFromState();
    });
    main.getChildren().add(forceUpdateButton);
    
    // Both run after every control is attached; updateFromState only queues its work, so the
    // labels fill in on a later pass of the FX thread.
    updateLogVisibility();
    updateFromState();
  }
  
  private void updateLogVisibility() {
    // The property holds the text "true" or "false", so code reading it elsewhere compares
    // strings, for example through Boolean.getBoolean("debugLogs").
    logVisibilityLabel.setText("Debug Logs: " + (logVisibility ? "Enabled" : "Disabled"));
    
    // Set system property that can be checked elsewhere
    System.setProperty("debugLogs", logVisibility ? "true" : "false");
  }
  
  private void updateFromState() {
    // Labels must be changed on the FX application thread and bus events may arrive on other
    // threads; the state lists are read when the task runs, not when it was queued.
    Platform.runLater(() -> {
      // Update time label
      timeLabel.setText("Current time: " + System.currentTimeMillis());
      
      // Update segments info
      StringBuilder segments = new StringBuilder();
      // The header gives the full count, but at most the first five segments are listed: with 12
      // segments, i runs 0 to 4.
      segments.append("Segments: ").append(eventState.segments.size()).append("\n");
      
      // Sample some segments for display
      for (int i = 0; i < Math.min(5, eventState.segments.size()); i++) {
        segments.append("  ").append(eventState.segments.get(i).getId())
          .append(": ").append(eventState.segments.get(i).getName()).append("\n");
      }
      
      segmentsLabel.setText(segments.toString());
      
      // Update entries info
      StringBuilder entries = new StringBuilder();
      // The first pass counts every entry whose segment list is non-null and non-empty; the second
      // pass prints up to three such entries.
      int countEntriesWithSegments = 0;
      
      for (UIEventEntry entry : eventState.entries) {
        if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
          countEntriesWithSegments++;
        }
      }
      
      entries.append("Entries with segments: ").append(countEntriesWithSegments)
        .append("/").append(eventState.entries.size()).append("\n");
      
      // Sample some entries for display
      int sampleCount = 0;
      for (UIEventEntry entry : eventState.entries) {
        // Because the sampleCount < 3 test sits inside the condition, the loop still walks every
        // entry after three samples but appends nothing more.
        if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty() && sampleCount < 3) {
          entries.append("  Entry ").append(entry.getId())
            .append(": ").append(entry.getSegmentIds().size())
            .append(" segments: ").append(entry.getSegmentIds()).append("\n");
          sampleCount++;
        }
      }
      
      entriesLabel.setText(entries.toString());
    });
  }
  
  /**
   * Queues a refresh after showing, so the time and counts match the state at the moment the
   * window opens.
   */
  public void show() {
    stage.show();
    updateFromState();
  }
}
