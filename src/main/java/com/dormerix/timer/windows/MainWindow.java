/*
 * Builds and runs the desk window for one open event: a menu bar, a toolbar, one of three
 * swappable center tables (entries, times or results), and a bottom bar showing upload status.
 * Three daemon timers run alongside the UI. Every 30 seconds one checks server availability and
 * then uploads or refreshes the status text. Every 3 seconds one tails server-side updates into
 * the shared EventState. A third decides whether to prompt for finalizing results. Background
 * threads hand all UI and state work to the JavaFX thread through Platform.runLater. An event bus
 * subscription and an upload observer keep the status bar current; they are removed, and the
 * timers cancelled, when the stage closes. start() creates the stage, scene and bottom bar that
 * the other methods use, so it has to run before them.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.UpdateVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Exporter;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.server.ServerManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * One controller per EventState. Each instance owns its own stage, tables, timers and server
 * handle, so choosing to open an event in a new window runs a second independent MainWindow.
 */
public class MainWindow {
    /**
     * Null until start() builds it. The table getters pass it to EntriesTable and TimesTable, so
     * no getter may run before the scene is assigned.
     */
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();

    /**
     * A single indicator shared by every table. set() adds it to each new center stack, and
     * because a JavaFX node has only one parent, this moves it out of the previous stack.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    /**
     * Starts empty. The upload observer drives it and returns it to 0 about 2.5 seconds after a
     * value of 100 or more is reported.
     */
    private final ProgressBar progressBar = new ProgressBar(0);

    /**
     * The table shown in the center. set() uses it to turn off the old table's shortcuts, and the
     * event bus callback uses it to refresh results only while the results table is visible.
     */
    private BaseTable currentTable;

    /**
     * The three tables are created lazily by the get... methods and then reused. Null means the
     * table has never been shown or exported, and populateTables skips null tables.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;
    private Label progressText;
    /**
     * Upload button subtext shown when there are no unsaved changes; it alternates with "Upload
     * Scheduled" in updateUploadStatus.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    /**
     * Status text shown under the progress bar when there is nothing to upload and the server is
     * not known to be offline.
     */
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";

    private final EventState eventState;

    /**
     * The sleep check in setupChangeLogTimer can replace this timer. The close listener reads the
     * field when the stage closes, so it cancels whichever instance is current at that moment.
     */
    private Timer changeLogTimer;

    private ImageTextButton uploadButton;

    /**
     * Built once in start(). Each call to set() clears the bottom bar and adds this box back after
     * the table's toolbar.
     */
    private VBox bottomRightButtons;
    private HBox bottom;

    /**
     * Created on first use by either the status button or doUpload, then reused, so manual and
     * automatic uploads report through one window.
     */
    private UploadWindow uploadWindow;

    /**
     * Highlights the active one of the Entries, Times and Results buttons. timesButton is kept as
     * a field so switchToRunResultSelected can mark it active.
     */
    private ButtonGroup buttonGroup;
    private ImageTextButton timesButton;
    private Stage stage;

    /**
     * Shared by the times table and every TimesListWindow opened from this window.
     */
    private TimingManager timingManager;

    /**
     * Null while no local server runs. The Server menu toggle uses this null check as its only
     * state.
     */
    private OnSiteServer onSiteServer;

    /**
     * Replaced by a new timer on sleep detection, like changeLogTimer. The close listener cancels
     * whatever instance the field holds when the stage closes.
     */
    private Timer uploadTimer;
    
    // Finalization reminder fields
    private Timer finalizationReminderTimer;
    /**
     * Epoch milliseconds of the latest run result seen, from the local event bus or from the tail
     * poll. start() sets it to the current time, and the reminder timer thread reads it.
     */
    private long lastRunResultTimestamp = 0;
    /**
     * 0 means no reminder has been shown yet, and checkEventFinalization then applies no cooldown.
     */
    private long lastFinalizationReminderTimestamp = 0;
    /**
     * Set only by the "Don't Ask Again" button. It lives in this instance alone, so a new
     * MainWindow for the same event starts without it.
     */
    private boolean doNotShowFinalizationReminder = false;
    
    // Configuration constants for finalization reminder
    private static final long FINALIZATION_CHECK_INITIAL_DELAY = 600000; // 10 minutes in milliseconds
    /**
     * Together with the initial delay, the first finalization check runs 10 minutes after start
     * and later checks run every 5 minutes.
     */
    private static final long FINALIZATION_CHECK_INTERVAL = 300000; // 5 minutes in milliseconds
    /**
     * A reminder needs at least 30 minutes without a new run result, counted from
     * lastRunResultTimestamp.
     */
    private static final long INACTIVITY_THRESHOLD = 1800000; // 30 minutes in milliseconds
    /**
     * A reminder also needs at least 5 hours since the event's start date-time; 5 × 3,600,000 =
     * 18,000,000 ms.
     */
    private static final long EVENT_DURATION_THRESHOLD = 18000000; // 5 hours in milliseconds
    /**
     * Minimum gap between two reminders, measured from the moment the last dialog was opened.
     */
    private static final long REMINDER_FREQUENCY = 1800000; // 30 minutes in milliseconds

    /**
     * Only stores the state. The stage, menus, tables and timers are all built later by start().
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Builds the whole window in order: menus, timing manager, background timers, toolbar with
     * handlers, scene, bottom status bar, then shows the stage and the default entries table. The
     * scene has to exist before any table getter runs, and the stage has to exist before any close
     * listener is registered.
     */
    public void start() {
        stage = StageProvider.createStage();

        if(GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        Menu options = new Menu("Options");
        Menu export = new Menu("Export");
        Menu extras = new Menu("Extras");
        Menu tools = new Menu("Tools");
        Menu server = new Menu("Server");
        Menu help = new Menu("Help");

            // Its handler is attached further down, after the timing manager is created.
            MenuItem autoTimingConfig = new MenuItem("Timing Device Setup");

            // Hands this window's stage to Logout, which uses it for the reset.
            MenuItem resetLogout = new MenuItem("Reset & Logout");
            resetLogout.setOnAction(e -> {
                Logout.resetAndLogout(stage);
            });

            options.getItems().addAll(autoTimingConfig, resetLogout);

            MenuItem exportEntries = new MenuItem("Export Entries");
            MenuItem exportTimes = new MenuItem("Export Times");
            MenuItem exportResults = new MenuItem("Export Results");
            // File names embed the event's toString, for example entries-<event>.csv. The
            // populated getters are used so that exporting a table whose tab was never opened
            // still yields rows.
            exportEntries.setOnAction(e -> {
                Exporter.doExport(stage, "Save Entries", String.format("entries-%s.csv", eventState.event), eventState,
                        List.of(getEntriesTablePopulated().tableView));
            });
            exportTimes.setOnAction(e -> {
                Exporter.doExport(stage, "Save Times",  String.format("times-%s.csv", eventState.event), eventState,
                        List.of(getTimesTablePopulated().tableView));
            });
            exportResults.setOnAction(e -> {
                // The results view can consist of several table views; all of them are copied into
                // a mutable list for the exporter.
                Exporter.doExport(stage, "Save Results",  String.format("results-%s.csv", eventState.event), eventState,
                        new ArrayList<>(getResultsTablePopulated().getTableViews()));
            });

            export.getItems().addAll(exportEntries, exportTimes, exportResults);

            MenuItem funStats = new MenuItem("Fun Stats");
            funStats.setOnAction(e-> {
               new FunStatsWindow(eventState);
            });
            extras.getItems().add(funStats);

            MenuItem entryCounts = new MenuItem("Entry Counts");
            entryCounts.setOnAction(e -> {
                new EntryCountsWindow(eventState);
            });

            MenuItem manageClasses = new MenuItem("Manage Classes");
            manageClasses.setOnAction(e -> {
                new ManageClassesWindow(eventState).showWindow();
            });

            MenuItem runGroups = new MenuItem("Run Group Creator");
            runGroups.setOnAction(e -> {
                new RunGroupsWindow(eventState);
            });

            tools.getItems().addAll(entryCounts, runGroups, manageClasses);

            // Finalize Results (Fill DNFs) - only for cumulative scoring
            if (eventState.isScoringCumulative()) {
                MenuItem finalizeResults = new MenuItem("Finalize Results (add missing DNFs)");
                finalizeResults.setOnAction(e -> {
                    // The list from this first fill call is only shown for review. The finish
                    // callback calls fill again with false, refreshes the tables and shows the
                    // list it returns in a second summary window that has no callback.
                    List<DNFFiller.DNFSummary> dnfsToAdd = DNFFiller.fill(eventState, true);
                    if (dnfsToAdd.isEmpty()) {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("No Missing DNFs");
                        alert.setHeaderText("No Missing DNFs");
                        alert.setContentText("There are no missing DNFs to add.");
                        alert.showAndWait();
                    } else {
                        new DNFSummaryWindow(eventState, dnfsToAdd, true, () -> {
                            // Finish callback
                            List<DNFFiller.DNFSummary> acknowledged = DNFFiller.fill(eventState, false);
                            populateTables();
                            new DNFSummaryWindow(eventState, acknowledged, false, null);
                        });
                    }
                });
                tools.getItems().add(finalizeResults);
            }


            // server
            String startServerText = "Start On-Site Server";
            String stopServerText = "Stop Server";
            // Inserted at the top of the Server menu only while a server runs and removed when it
            // stops, so it never opens a status window for a null server.
            MenuItem serverStatus = new MenuItem("Server Status");
            serverStatus.setOnAction(e -> {
               new ServerStatusWindow(onSiteServer);
            });

            MenuItem startServer = new MenuItem(startServerText);
            // A null onSiteServer takes the start path with a confirmation dialog; otherwise the
            // click stops the running server.
            startServer.setOnAction(e -> {
                if(onSiteServer == null) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Server Start");
                    alert.setHeaderText("Confirm");
                    alert.setContentText("The on-site server is only for when you want to run live timing on a local network, "
                            + "where a public internet is not available.\n\n"
                            + "Otherwise, competitors can find the live timing directly via timingdesk.example/results\n\n"
                            + "Continue to start server?");
                    if(alert.showAndWait().get() == ButtonType.OK) {
                        // ServerManager.create returns null when the server does not start, which
                        // leads to the error dialog and leaves the menu unchanged.
                        onSiteServer = ServerManager.create(eventState);
                        if(onSiteServer != null) {
                            new ServerStartedWindow(onSiteServer.getURL());
                            startServer.setText(stopServerText);
                            server.getItems().add(0, serverStatus);
                        } else {
                            ErrorDialog.showAndWait("Failed to Start Server",
                                    "Failure", "The server failed to start. Please contact support.");
                        }
                    }
                } else {
                    // The field is cleared after stopping, so the next click starts a fresh server
                    // rather than reusing the stopped one.
                    onSiteServer.stop();
                    onSiteServer = null;
                    startServer.setText(startServerText);
                    server.getItems().remove(serverStatus);
                }
            });
            server.getItems().add(startServer);

            MenuItem about = new MenuItem("About");
            about.setOnAction(e -> {
                new AboutWindow();
            });
            help.getItems().addAll(about);

        menuBar.getMenus().addAll(options, export, extras, tools, server, help);


        // Created before any table because getTimesTable and the New Times Window button both pass
        // it on.
        timingManager = new TimingManager(eventState);

        // setup auto timing device
        autoTimingConfig.setOnAction(e -> {
            new AutoTimingConfigWindow().show();
        });

        // Set up auto-upload timer
        setupUploadTimer();
        
        // Clean up timer when stage closes
        StageCloseManager.addCloseListener(stage, s -> {
            uploadTimer.cancel();
        });

        // Check for new change log items
        setupChangeLogTimer();

        // Clean up timer when stage closes
        StageCloseManager.addCloseListener(stage, s -> {
            changeLogTimer.cancel();
        });

        // Set up finalization reminder timer
        setupFinalizationReminderTimer();
        
        // Initialize the last run result timestamp to current time at startup
        // This prevents immediate prompts on application start
        lastRunResultTimestamp = System.currentTimeMillis();

        VBox topBox = new VBox();

        ToolBar toolBar = new ToolBar();
        toolBar.paddingProperty().set(new Insets(10));

        ImageTextButton openEvent = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        ImageTextButton doDownload = new ImageTextButton(ImageAssets.get("download"), "Download");
        // The third argument is the initial subtext; updateUploadStatus overwrites it as soon as
        // start() finishes.
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);
        ImageTextButton entries = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton results = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");

        ImageTextButton newLastTimeWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        ImageTextButton newTimesWindow = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        ImageTextButton newResultsWindow = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");


        // Only these three buttons switch the center table; the other toolbar buttons open
        // separate windows.
        buttonGroup = new ButtonGroup(List.of(entries, timesButton, results), "lightgray", "darkgray");

        // Growing spacer that pushes the three window-opening buttons to the right end of the
        // toolbar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        toolBar.getItems().addAll(openEvent, doDownload, uploadButton, entries, timesButton, results,
                spacer,
                newLastTimeWindow, newTimesWindow, newResultsWindow);


        topBox.getChildren().addAll(menuBar, toolBar);
        root.setTop(topBox);

        // Matches set(getEntriesTable()) further down, so the highlighted button and the shown
        // table agree at startup.
        buttonGroup.setActive(entries); // default to entries table

        // Fast path: a cached AVAILABLE status downloads at once. Any other status triggers a
        // fresh check, and its callback posts either the download or an error dialog to the JavaFX
        // thread with Platform.runLater.
        doDownload.setOnAction(event -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> doDownload());
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available",
                                "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });
        // Same availability pattern as Download. A manual upload passes true so the upload window
        // opens in front, unlike timer-driven uploads.
        uploadButton.setOnAction(event -> {
            // Check server availability before upload
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> doUpload(true));
                    } else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available",
                                "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });

        // Each click opens a new, independent window; none of them is tracked by this class.
        newLastTimeWindow.setOnAction(e -> {
            new LastTimeWindow(eventState);
        });
        newTimesWindow.setOnAction(e -> {
            new TimesListWindow(timingManager, eventState);
        });
        newResultsWindow.setOnAction(e -> {
            new ResultsWindow(this, eventState);
        });

        setTitle(stage);

        // Registers the event bus subscription, the upload observer and their removal on close. It
        // depends on stage having been created above.
        setupEventBus();

        // ACTION LISTENERS

        openEvent.setOnAction(e -> {
            // The callback receives the state of the chosen event and asks whether to replace this
            // window or open a second one.
            new SelectEventWindow(newEventState -> {
                // if window is already open, prompt for action
                Dialog confirm = new Dialog<String>();
                confirm.setTitle("Open Event");
                confirm.setHeaderText("Open in new window?");
                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExistingButton = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType newButton = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                // The default buttons are cleared so only the three custom choices appear; all
                // three use ButtonData.OTHER.
                confirm.getDialogPane().getButtonTypes().clear();
                confirm.getDialogPane().getButtonTypes().addAll(cancelButton, closeExistingButton, newButton);

                VBox vBox = new VBox();
                vBox.setSpacing(10.0);
                vBox.getChildren().add(new Label(String.format("You already have an event open.\nHow do you want to open %s?",
                        newEventState.event.toString())));

                confirm.getDialogPane().setContent(vBox);

                // Buttons are matched by identity. Any other way of closing returns null, which
                // leaves showAndWait empty so ifPresent does nothing.
                confirm.setResultConverter(button -> {
                    if(button == newButton) {
                        return "New Window";
                    } else if(button == closeExistingButton) {
                        return "Replace";
                    } else if(button == cancelButton) {
                        return "Cancel";
                    }
                    return null;
                });

                confirm.showAndWait().ifPresent(result -> {
                    if(result.equals("Cancel")) {
                        confirm.close();
                    } else {
                        // Replace closes the current stage before the new window starts. New
                        // Window leaves it open, so two MainWindows then run side by side with
                        // their own timers.
                        if(result.equals("Replace")) {
                            // close existing
                            StageCloseManager.close(stage);
                        }

                        MainWindow mainWindow = new MainWindow(newEventState);
                        mainWindow.start();
                    }
                });
            }).showWindow();

        });

        // Each tab click reuses the table if it exists and refreshes it from eventState, because
        // event bus changes refresh only the results table.
        entries.setOnAction(e -> {
            set(getEntriesTable());
            buttonGroup.setActive(entries);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction(e -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        results.setOnAction(e -> {
            set(getResultsTable());
            buttonGroup.setActive(results);
            resultsTable.update(eventState);
        });

        // do initialization

        loadingIndicator.setVisible(false);

        // The scene is created here, before the first table getter further down, so EntriesTable
        // receives the real scene rather than null.
        scene = new Scene(root);
        stage.setScene(scene);

        // Sits on top of the progress bar in a StackPane, so the status text is read over the bar.
        progressText = new Label("");
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);

        progressText.setStyle("-fx-font-size: 10px;");

        Button uploadReport = new Button("Show Upload Status");
        uploadReport.setStyle("-fx-font-size: 12px;");
        uploadReport.setPadding(new Insets(6));

        // Opens the shared upload window and creates it first if neither this button nor doUpload
        // has done so yet.
        uploadReport.setOnAction(e -> {
            if(uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        StackPane stack = new StackPane();
        stack.getChildren().addAll(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);
        stack.setAlignment(Pos.BASELINE_RIGHT);

        // Progress stack above the status button; set() adds this box to the right end of the
        // bottom bar.
        bottomRightButtons = new VBox(5, stack, uploadReport);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(uploadReport, Priority.NEVER);
        HBox.setHgrow(stack, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Left empty here; set() fills it with the table's toolbar, a spacer and the status box.
        bottom = new HBox();
        bottom.setPadding(new Insets(0,10,5,10));
        root.setBottom(bottom);

        // Maximized after showing so the stage opens full size.
        stage.show();
        stage.setMaximized(true);

        set(getEntriesTable()); // default to entries table
        // At this point only the entries table exists, so only it is filled; the other tables are
        // filled on their first use.
        populateTables();
        updateUploadStatus();

        // subscribe to events
        setupEventBus();
    }

    /**
     * Daemon timer, so it does not keep the JVM alive. It runs at once and then every 30 seconds.
     * If a run starts more than 5 minutes after the previous one, it treats the gap as sleep and
     * replaces itself with a fresh timer. For example, after a 20-minute sleep the gap of
     * 1,200,000 ms exceeds 300,000, so the old timer is cancelled and the new one runs at once.
     */
    private void setupUploadTimer() {
        uploadTimer = new Timer(true); // true for daemon thread
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            // Counts runs of this task instance. A callback acts only if no newer run has begun
            // since its check started. For example, run 3 starts a slow check, run 4 raises the
            // counter to 4, and run 3's callback sees 3 ≠ 4 and does nothing.
            private int statusCounter = 0;
            // Starts at creation time, so the first run, which fires immediately, sees a gap near
            // zero and is not taken for sleep.
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Check if a long time has passed since last execution (computer sleep)
                long currentTime = System.currentTimeMillis();
                long timeSinceLastRun = currentTime - lastExecution;
                
                if (timeSinceLastRun > 300000) { // 5 minutes in milliseconds
                    Logger.log("MainWindow", "Detected sleep/resume for upload timer after " + timeSinceLastRun + "ms");
                    // Cancel and restart the timer
                    uploadTimer.cancel();
                    // The replacement timer has zero delay, so returning here skips only this run;
                    // the new task checks the server at once.
                    setupUploadTimer();
                    return;
                }
                
                lastExecution = currentTime;
                statusCounter++;
                final int currentStatusCounter = statusCounter;

                // Upload only if the server is available, otherwise refresh the status
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (currentStatusCounter == statusCounter) {
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            Platform.runLater(() -> doUpload(false));
                        } else {
                            Platform.runLater(() -> updateUploadStatus());
                        }
                    }
                });
            }
        }, 0, 30000); // Run every 30 seconds (30000 milliseconds)
    }
    
    /**
     * Replaces any existing reminder timer with a named daemon timer: first run after 10 minutes,
     * then every 5 minutes. Each run checks for sleep first and otherwise calls
     * checkEventFinalization on the timer thread. A restart after sleep waits the full 10 minutes
     * again before its first check.
     */
    private void setupFinalizationReminderTimer() {
        // Cancel existing timer if it exists
        if (finalizationReminderTimer != null) {
            // Cancelled first so a restart after sleep never leaves two reminder timers running.
            finalizationReminderTimer.cancel();
        }
        
        finalizationReminderTimer = new Timer("FinalizationReminder", true);
        finalizationReminderTimer.scheduleAtFixedRate(new TimerTask() {
            // One interval before the first run, so that the initial delay does not count as sleep
            private long lastExecution = System.currentTimeMillis() + FINALIZATION_CHECK_INITIAL_DELAY - FINALIZATION_CHECK_INTERVAL;
            
            @Override
            public void run() {
                // Check if a long time has passed since last execution (computer sleep)
                long currentTime = System.currentTimeMillis();
                long timeSinceLastRun = currentTime - lastExecution;
                
                // The 10-minute initial delay doubles as the sleep threshold, twice the check
                // interval. A gap of 25 minutes, for example, restarts the timer.
                if (timeSinceLastRun > FINALIZATION_CHECK_INITIAL_DELAY) { // Detected sleep/resume
                    Logger.log("MainWindow", "Detected sleep/resume for finalization reminder timer after " + timeSinceLastRun + "ms");
                    // Cancel and restart the timer
                    finalizationReminderTimer.cancel();
                    setupFinalizationReminderTimer();
                    return;
                }
                
                lastExecution = currentTime;
                // Called on the timer thread. The method itself posts any dialog to the JavaFX
                // thread.
                checkEventFinalization();
            }
        }, FINALIZATION_CHECK_INITIAL_DELAY, FINALIZATION_CHECK_INTERVAL);
        
        // Clean up timer when stage closes
        StageCloseManager.addCloseListener(stage, s -> {
            // Reads the field when the stage closes, so it cancels the timer current at that
            // moment, including one created after a sleep restart.
            if (finalizationReminderTimer != null) {
                finalizationReminderTimer.cancel();
            }
        });
    }

    /**
     * Polls the server every 3 seconds, starting at once, for event updates newer than
     * eventState.lastTailedId and applies them to the local state. Sleep detection matches the
     * upload timer: a gap over 5 minutes replaces the timer.
     */
    private void setupChangeLogTimer() {
        changeLogTimer = new Timer(true); // true for daemon thread
        changeLogTimer.scheduleAtFixedRate(new TimerTask() {
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                // Check if a long time has passed since last execution (computer sleep)
                long currentTime = System.currentTimeMillis();
                long timeSinceLastRun = currentTime - lastExecution;
                
                if (timeSinceLastRun > 300000) { // 5 minutes in milliseconds
                    Logger.log("MainWindow", "Detected sleep/resume for changelog timer after " + timeSinceLastRun + "ms");
                    // Cancel and restart the timer
                    changeLogTimer.cancel();
                    setupChangeLogTimer();
                    return;
                }
                
                lastExecution = currentTime;

                try {
                    // Issues an asynchronous request. The surrounding try only covers an
                    // ApiException thrown while issuing it; failures of the request itself arrive
                    // in onFailure.
                    API.instance.dormerixApiEventUpdateApiTailEventUpdatesAsync(
                            GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventState.eventId,
                            eventState.lastTailedId, new ApiCallback<List<GetEventUpdateSchema>>() {
                                @Override
                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                    Logger.log("MainWindow", "Failed to poll event updates");
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(List<GetEventUpdateSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                                    // A null or empty batch leaves the state, the tables and
                                    // lastTailedId untouched.
                                    if (result != null && !result.isEmpty()) {
                                        // The whole batch is applied on the JavaFX thread because
                                        // it changes eventState's lists and the tables built from
                                        // them.
                                        Platform.runLater(() -> {
                                            Logger.log("MainWindow", "Processing " + result.size() + " event updates");

                                            boolean somethingChanged = false;
                                            // Each update has its own try/catch, so one bad update
                                            // does not stop the rest. The lastTailedId step below
                                            // still runs for an update that failed, so that update
                                            // is not requested again.
                                            for (GetEventUpdateSchema e : result) {
                                                switch (e.getType()) {
                                                    // Creates turn the payload into a UI object through
                                                    // convertCreateToGet, using the update's object id
                                                    // as the new item's id.
                                                    case ENTRY_CREATED -> {
                                                        try {
                                                            Logger.log("MainWindow", "New entry event: " + e.getObjectId());
                                                            AppEvent.newEventEntryLocalNoSave(eventState,
                                                                    new UIEventEntry(
                                                                            UIEventEntry.convertCreateToGet(e.getObjectId(), e.getData().getEntryCreate()))
                                                            );
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing new entry: " + ex.getMessage());
                                                        }
                                                    }
                                                    case ENTRY_UPDATED -> {
                                                        try {
                                                            // Updates scan the local list for the first item
                                                            // with a matching id, change it in place and then
                                                            // report the edit. An id that is not held locally is
                                                            // logged and skipped.
                                                            UIEventEntry updatedEntry = null;
                                                            for (UIEventEntry entry : eventState.entries) {
                                                                if (e.getObjectId().equals(entry.getId().id)) {
                                                                    entry.updateFrom(e.getData().getEntryUpdate());
                                                                    updatedEntry = entry;
                                                                    break;
                                                                }
                                                            }
                                                            if (updatedEntry != null) {
                                                                AppEvent.editEventEntryLocalNoSave(eventState, updatedEntry);
                                                                Logger.log("MainWindow", "Entry updated: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Entry update ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing updated entry: " + ex.getMessage());
                                                        }
                                                    }
                                                    case ENTRY_DELETED -> {
                                                        try {
                                                            // Deletes take the first entry with a matching id;
                                                            // if none is held locally, nothing is removed.
                                                            var entryToDelete = eventState.entries.stream()
                                                                    .filter(entry -> e.getObjectId().equals(entry.getId().id))
                                                                    .findFirst();
                                                            if (entryToDelete.isPresent()) {
                                                                AppEvent.deleteEventEntryLocalNoSave(eventState, entryToDelete.get());
                                                                Logger.log("MainWindow", "Entry deleted: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Entry delete ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing deleted entry: " + ex.getMessage());
                                                        }
                                                    }
                                                    case PENALTY_CREATED -> {
                                                        try {
                                                            AppEvent.newPenaltyLocalNoSave(eventState,
                                                                new UIPenalty(UIPenalty.convertCreateToGet(e.getObjectId(), e.getData().getPenaltyCreate())));
                                                            Logger.log("MainWindow", "New penalty event: " + e.getObjectId());
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing new penalty: " + ex.getMessage());
                                                        }
                                                    }
                                                    case PENALTY_UPDATED -> {
                                                        try {
                                                            UIPenalty updatedPenalty = null;
                                                            for (UIPenalty penalty : eventState.penalties) {
                                                                if (e.getObjectId().equals(penalty.getId().id)) {
                                                                    penalty.updateFrom(e.getData().getPenaltyUpdate());
                                                                    updatedPenalty = penalty;
                                                                    break;
                                                                }
                                                            }
                                                            if (updatedPenalty != null) {
                                                                AppEvent.editPenaltyLocalNoSave(eventState, updatedPenalty);
                                                                Logger.log("MainWindow", "Penalty update event handled: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Penalty update event ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing updated penalty: " + ex.getMessage());
                                                        }
                                                    }
                                                    case PENALTY_DELETED -> {
                                                        try {
                                                            var penaltyToDelete = eventState.penalties.stream()
                                                                    .filter(penalty -> e.getObjectId().equals(penalty.getId().id))
                                                                    .findFirst();
                                                            if (penaltyToDelete.isPresent()) {
                                                                AppEvent.deletePenaltyLocalNoSave(eventState, penaltyToDelete.get());
                                                                Logger.log("MainWindow", "Penalty delete event handled: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Penalty delete event ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing deleted penalty: " + ex.getMessage());
                                                        }
                                                    }
                                                    case RUN_RESULT_CREATED -> {
                                                        try {
                                                            AppEvent.newRunResultLocalNoSave(eventState,
                                                                    new UIRunResult(UIRunResult.convertCreateToGet(e.getObjectId(), e.getData().getRunResultCreate())));
                                                            Logger.log("MainWindow", "Handled run result event: " + e.getObjectId());
                                                            // Update the last run result timestamp
                                                            lastRunResultTimestamp = System.currentTimeMillis();
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing new run result: " + ex.getMessage());
                                                        }
                                                    }
                                                    case RUN_RESULT_UPDATED -> {
                                                        try {
                                                            UIRunResult updatedRunResult = null;
                                                            for (UIRunResult runResult : eventState.runResults) {
                                                                if (e.getObjectId().equals(runResult.getId().id)) {
                                                                    runResult.updateFrom(e.getData().getRunResultUpdate());
                                                                    updatedRunResult = runResult;
                                                                    break;
                                                                }
                                                            }
                                                            if (updatedRunResult != null) {
                                                                AppEvent.editRunResultLocalNoSave(eventState, updatedRunResult);
                                                                Logger.log("MainWindow", "Handled run result update event: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Run result update event ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing updated run result: " + ex.getMessage());
                                                        }
                                                    }
                                                    case RUN_RESULT_DELETED -> {
                                                        try {
                                                            var runResultToDelete = eventState.runResults.stream()
                                                                    .filter(runResult -> e.getObjectId().equals(runResult.getId().id))
                                                                    .findFirst();
                                                            if (runResultToDelete.isPresent()) {
                                                                AppEvent.deleteRunResultLocalNoSave(eventState, runResultToDelete.get());
                                                                Logger.log("MainWindow", "Handled run result delete event: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Run result delete event ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing deleted run result: " + ex.getMessage());
                                                        }
                                                    }
                                                    case VEHICLE_CREATED -> {
                                                        try {
                                                            AppEvent.addVehicleLocalNoSave(eventState,
                                                                    new UIVehicle(UIVehicle.convertCreateToGet(e.getObjectId(), e.getData().getVehicleCreate())));
                                                            Logger.log("MainWindow", "Handled new vehicle event: " + e.getObjectId());
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing updated run result: " + ex.getMessage());
                                                        }
                                                    }
                                                    case VEHICLE_UPDATED -> {
                                                        try {
                                                            UpdateVehicleSchema update = e.getData().getVehicleUpdate();
                                                            // Vehicles are found through eventState.getVehicle
                                                            // with a null first argument and the id wrapped in
                                                            // ID, rather than by scanning a list as the other
                                                            // types are.
                                                            UIVehicle vehicle = eventState.getVehicle(null, new ID(e.getObjectId()));
                                                            if (vehicle != null) {
                                                                vehicle.updateFrom(update);
                                                                AppEvent.editVehicleLocalNoSave(eventState, vehicle);
                                                                Logger.log("MainWindow", "Vehicle updated: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Vehicle update ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing new vehicle: " + ex.getMessage());
                                                        }
                                                    }
                                                    case COMP_CLASS_CREATED -> {
                                                        try {
                                                            CreateCompClassSchema data = e.getData().getCompClassCreate();
                                                            UICompClass compClass = new UICompClass(UICompClass.convertCreateToGet(e.getObjectId(), data));
                                                            AppEvent.addClassLocalNoSave(eventState, compClass);
                                                            Logger.log("MainWindow", "New class event: " + e.getObjectId());
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing new class: " + ex.getMessage());
                                                        }
                                                    }
                                                    case COMP_CLASS_UPDATED -> {
                                                        try {
                                                            UICompClass updatedClass = null;
                                                            for (UICompClass compClass : eventState.compClasses) {
                                                                if (e.getObjectId().equals(compClass.getId().id)) {
                                                                    compClass.updateFrom(e.getData().getCompClassUpdate());
                                                                    updatedClass = compClass;
                                                                    break;
                                                                }
                                                            }
                                                            if (updatedClass != null) {
                                                                AppEvent.editClassLocalNoSave(eventState, updatedClass);
                                                                Logger.log("MainWindow", "Class updated: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Class update ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing updated class: " + ex.getMessage());
                                                        }
                                                    }
                                                    case COMP_CLASS_DELETED -> {
                                                        try {
                                                            var classToDelete = eventState.compClasses.stream()
                                                                    .filter(compClass -> e.getObjectId().equals(compClass.getId().id))
                                                                    .findFirst();
                                                            if (classToDelete.isPresent()) {
                                                                AppEvent.deleteClassLocalNoSave(eventState, classToDelete.get());
                                                                Logger.log("MainWindow", "Class deleted: " + e.getObjectId());
                                                            } else {
                                                                Logger.log("MainWindow", "Class delete ignored - don't have locally: " + e.getObjectId());
                                                            }
                                                        } catch (Exception ex) {
                                                            Logger.log("MainWindow", "Error processing deleted class: " + ex.getMessage());
                                                        }
                                                    }
                                                    // Other update types change nothing locally but
                                                    // still move lastTailedId forward below.
                                                    default -> {
                                                    }

                                                }

                                                // Advance the last tailed ID
                                                if (eventState.lastTailedId == null || e.getId() > eventState.lastTailedId) {
                                                    eventState.lastTailedId = e.getId();
                                                    eventState.changeCounter++;
                                                    somethingChanged = true;
                                                }
                                            }

                                            // Refreshes and saves once per batch rather than once
                                            // per update.
                                            if (somethingChanged) {
                                                // Refresh tables to show new data
                                                populateTables();

                                                // Save changes
                                                eventState.saveIfChanged();
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                                }

                                @Override
                                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                                }
                            });
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 3000); // Run every 3 seconds
    }

    /**
     * Brings this window forward, shows the times table (created and filled if needed), highlights
     * the Times button, refreshes the table and then scrolls to and selects the given run result.
     * The refresh comes before the scroll so the result can be found among current rows.
     */
    public void switchToRunResultSelected(UIRunResult r) {
        stage.toFront();
        // switch to times table
        TimesTable table = getTimesTablePopulated();
        set(table);
        buttonGroup.setActive(timesButton);
        table.update(eventState);
        table.scrollToAndSelect(r);
    }

    /**
     * Builds the status text from the unsaved-change count and the cached server status, without a
     * new availability check. For example, 1 gives "1 change to upload" and 3 while offline gives
     * "3 changes to upload (offline)". With 0 changes, only NOT_AVAILABLE shows OFFLINE; any other
     * status shows the nothing-to-upload message.
     */
    private void updateUploadStatus() {
        // Refresh upload info
        int changesCount = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (changesCount == 0) {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        } else {

            String text = String.format("%s %s to upload", changesCount, changesCount == 1 ? "change" : "changes");
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                text = text + " (offline)";
            }

            // set progress message
            progressText.setText(text);

            uploadButton.setSubText("Upload Scheduled");
        }
    }

    private void setupEventBus() {
        // Runs for every app event, so the status text is refreshed even for event types the
        // switch below does not handle.
        Callback<AppEvent> onEvent = (event) -> {
            updateUploadStatus();
            switch (event.type) {
                // The cases fall through on purpose: the three penalty events and AddRunResult
                // refresh the reminder timestamp, then continue with DeleteRunResult and
                // EditRunResult. All six schedule an upload and refresh the results when the
                // results table is showing.
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                case AddRunResult:
                    lastRunResultTimestamp = System.currentTimeMillis(); // Update timestamp for finalization reminder
                case DeleteRunResult:
                    // Handle run result changes like editRunResult
                case EditRunResult:
                    scheduleUploadIfAvailable();
                    // Only the visible results table is refreshed here; the entries and times
                    // tables are refreshed when their tab is clicked or populateTables runs.
                    if (currentTable != null && currentTable instanceof ResultsTable) {
                        // update results
                        Platform.runLater(() -> {
                            // Checked again inside runLater because the table may not exist.
                            if (resultsTable != null) {
                                resultsTable.update(eventState);
                            }
                        });
                    }
                    break;
                // Class changes can affect every table, so all created tables are refreshed on the
                // JavaFX thread.
                case AddClass:
                case EditClass:
                case DeleteClass:
                    scheduleUploadIfAvailable();
                    Platform.runLater(() -> populateTables());
                    break;
            }
        };
        GlobalState.getInstance().eventBus.subscribe(onEvent);

        // Upload progress feeds the progress bar, and every upload message, failure or success
        // refreshes the status text.
        AppRequestCallback uploadObserver = new AppRequestCallback() {
            @Override
            public void setProgress(float v) {
                MainWindow.this.setProgress(v);

                // A one-shot daemon timer empties the bar 2.5 seconds after completion, back on
                // the JavaFX thread.
                if (v >= 100) {
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> MainWindow.this.setProgress(0));
                        }
                    }, 2500);
                }
            }

            @Override
            public void sendMessage(String s) {
                updateUploadStatus();
            }

            @Override
            public void failed() {
                updateUploadStatus();
            }

            @Override
            public void success() {
                updateUploadStatus();
            }
        };
        // observers is shared at class level, so every open MainWindow reacts to every upload.
        // This is why the close listener below removes this one.
        AppStateUploadRequest.observers.add(uploadObserver);

        // A closed window neither uploads nor touches its UI
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(onEvent);
            AppStateUploadRequest.observers.remove(uploadObserver);
        });
    }

    /**
     * Makes node the center table: moves keyboard shortcuts to it, wraps it with the loading
     * indicator in a new StackPane, and rebuilds the bottom bar from the table's own toolbar (if
     * it has one), a growing spacer and the shared status box. Passing the current table again
     * disables and then re-enables its shortcuts, so they end up enabled.
     */
    private void set(BaseTable node) {
        if(currentTable != null) {
            currentTable.setShortcutsEnabled(false);
        }
        node.setShortcutsEnabled(true);
        StackPane stack = new StackPane(node);
        stack.getChildren().add(loadingIndicator);
        root.setCenter(stack);

        Pane toolbar = node.getToolbar();

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        if(toolbar != null) {
            toolbar.setPadding(new Insets(5));
            // Cleared first because JavaFX rejects adding a node a parent already holds. Clearing
            // also drops the previous table's toolbar.
            bottom.getChildren().clear();
            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Recorded last so the next call can turn off this table's shortcuts.
        currentTable = node;

    }

    /**
     * Toggles the indicator that set() layers over the current table.
     */
    public void setLoading(boolean visible) {
        loadingIndicator.setVisible(visible);
    }

    /**
     * Opens the download window and shows the loading indicator. When the download finishes it
     * hides the indicator and refreshes all created tables, whatever the success flag says.
     */
    public void doDownload() {
        DownloadWindow downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        setLoading(true);
        downloadWindow.download((success) -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Reuses or creates the shared upload window and starts an upload. A manual click passes true
     * to show the window; timer-driven calls pass false and upload without opening it. The window
     * is given a completion label and its own close method as the completion action.
     */
    public void doUpload(boolean showDirectly) {
        if (uploadWindow == null) {
            uploadWindow = new UploadWindow(eventState);
        }
        if (showDirectly) {
            uploadWindow.showWindow();
        }
        uploadWindow.upload("Upload Success - Close", uploadWindow::close);

    }

    /**
     * Creates the table without filling it. The tab handlers call update themselves right after
     * this.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }

    /**
     * Fills the table only when it is first created. An existing table is returned as it is,
     * without a refresh.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    private TimesTable getTimesTable() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
        }
        return timesTable;
    }
    private TimesTable getTimesTablePopulated() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            timesTable.update(eventState);
        }
        return timesTable;
    }
    private ResultsTable getResultsTable() {
        if (resultsTable == null) {
            // Unlike the other two tables, the results table is given this window rather than the
            // scene and state.
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }
    
    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /**
     * Schedules an upload after a short delay if the server is available.
     */
    private void scheduleUploadIfAvailable() {
        // Uses the cached status without a new check. Each call starts its own one-shot daemon
        // timer, so a burst of edits schedules one upload per edit, each about 1 second later.
        // While the status is not AVAILABLE nothing is scheduled, and the 30-second timer takes
        // over.
        if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        doUpload(false);
                    });
                }
            }, 1000);
        }
    }

    /**
     * Refreshes only tables that have been created; a table created later fills itself through its
     * tab handler or a populated getter.
     */
    private void populateTables() {
        if (entriesTable != null) {
            entriesTable.update(eventState);
        }
        if (timesTable != null) {
            timesTable.update(eventState);
        }
        if (resultsTable != null) {
            resultsTable.update(eventState);
        }
    }

    private void setTitle(Stage stage) {
        // Falls back to the bare title when there is no state or no event.
        if(eventState != null && eventState.event != null) {
            stage.setTitle("Timing Desk - " + eventState.event.toString());
        } else {
            stage.setTitle("Timing Desk");
        }
    }

    /**
     * Called by the upload observer with the reported value and by the reset timer, which posts 0
     * through runLater.
     */
    public void setProgress(float progress) {
        progressBar.setProgress(progress);
    }
    
    /**
     * Check if we should prompt the user about finalizing event results
     */
    private void checkEventFinalization() {
        // Don't show reminder if user already said don't ask again
        if (doNotShowFinalizationReminder) {
            // Once "Don't Ask Again" has been chosen, this window never shows the reminder again.
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // Check if we've shown a reminder recently (avoid spamming)
        if (lastFinalizationReminderTimestamp > 0 && 
            currentTime - lastFinalizationReminderTimestamp < REMINDER_FREQUENCY) {
            return;
        }
        
        // Check inactivity - no run results for INACTIVITY_THRESHOLD
        long timeSinceLastResult = currentTime - lastRunResultTimestamp;
        // Example: a last result 20 minutes ago is under 30 and stops here; one 35 minutes ago
        // passes. A timestamp of 0 or less also stops here, although start() sets it before the
        // first check.
        if (lastRunResultTimestamp <= 0 || timeSinceLastResult < INACTIVITY_THRESHOLD) {
            return;
        }
        
        // Check event duration - event has been running for EVENT_DURATION_THRESHOLD
        if (eventState.event.getStartDateTime() == null) {
            return;
        }
        
        try {
            // Convert the start date to milliseconds
            Instant startInstant = eventState.event.getStartDateTime().toInstant();
            long startTimeMillis = startInstant.toEpochMilli();
            long eventDurationMillis = currentTime - startTimeMillis;
            
            // Example: an event that started 4 hours ago has 14,400,000 ms < 18,000,000 and stops
            // here; after 5 hours it passes.
            if (eventDurationMillis < EVENT_DURATION_THRESHOLD) {
                return;
            }
            
            // Check if there are missing DNFs on the UI thread
            Platform.runLater(() -> {
                List<DNFFiller.DNFSummary> dnfsToAdd = DNFFiller.fill(eventState, true);
                if (!dnfsToAdd.isEmpty()) {
                    showFinalizationReminder(dnfsToAdd);
                }
            });
        } catch (Exception e) {
            // Any failure while reading or converting the start date only gets logged; the timer
            // goes on to its next check.
            Logger.log("MainWindow", "Error parsing event start date: " + e.getMessage());
        }
    }
    
    /**
     * Show the finalization reminder dialog
     */
    private void showFinalizationReminder(List<DNFFiller.DNFSummary> dnfsToAdd) {
        // Set before showAndWait blocks, so timer checks arriving while the dialog stays open see
        // the cooldown for 30 minutes and do not queue another dialog.
        lastFinalizationReminderTimestamp = System.currentTimeMillis();
        
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Finalize Event Results");
        alert.setHeaderText("Time to finalize event results?");
        alert.setContentText("The event has been running for over 5 hours with 30 minutes of inactivity. " +
                           "Would you like to finalize the results by adding missing DNFs?");
        
        ButtonType viewDetailsButton = new ButtonType("View Details", ButtonBar.ButtonData.LEFT);
        ButtonType remindLaterButton = new ButtonType("Remind Me Later", ButtonBar.ButtonData.LEFT);
        ButtonType dontAskAgainButton = new ButtonType("Don't Ask Again", ButtonBar.ButtonData.LEFT);
        ButtonType finalizeNowButton = new ButtonType("Finalize Now", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        // Replaces the alert's default OK and Cancel with five custom buttons; only Cancel uses
        // CANCEL_CLOSE.
        alert.getButtonTypes().setAll(viewDetailsButton, remindLaterButton, dontAskAgainButton, finalizeNowButton, cancelButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        
        if (result.isPresent()) {
            // Finalize Now and View Details both open the same review window whose finish callback
            // fills the DNFs, refreshes the tables and shows what was added.
            if (result.get() == finalizeNowButton) {
                // Show the DNF summary window with a finish callback
                new DNFSummaryWindow(eventState, dnfsToAdd, true, () -> {
                    // Finish callback
                    List<DNFFiller.DNFSummary> acknowledged = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, acknowledged, false, null);
                });
            } else if (result.get() == viewDetailsButton) {
                new DNFSummaryWindow(eventState, dnfsToAdd, true, () -> {
                    // Finish callback
                    List<DNFFiller.DNFSummary> acknowledged = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, acknowledged, false, null);
                });
            } else if (result.get() == dontAskAgainButton) {
                // Don't show this reminder again for this event
                doNotShowFinalizationReminder = true;
            }
            // remindLaterButton and default cancel do nothing - will be reminded in 30 minutes
        }
    }
}
