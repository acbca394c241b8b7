/*
 * Boots the JavaFX timing app. start loads shared images, a font and a sound, then sets up
 * persistence, version info and the API client. It opens event selection if GlobalState already
 * reports an authenticated user, and the login window otherwise. A daemon timer polls the release
 * API every 12 hours and shows a dialog when the latest version differs from the last one seen.
 * Closing the last stage tracked by StageProvider exits the JVM, and a shutdown hook lists live
 * threads to show what kept the process running.
 */
package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.ReleaseSchema;
import com.dormerix.timer.fs.PersistTaskRunner;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.windows.LoginWindow;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.NewVersionAvailableDialog;
import com.dormerix.timer.windows.SelectEventWindow;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class DormeRixApplication extends Application {

    /**
     * Held from doLogin until an event is chosen, so showEventSelection can close the login stage
     * afterwards.
     */
    private static LoginWindow loginWindow;

    /**
     * Set at the beginning of start; the static doLogin needs it to build the login window and
     * call back into showEventSelection.
     */
    public static DormeRixApplication instance;

    /**
     * Shared sound loaded once in start; it stays null until start has run.
     */
    public static Media dingSound;


    @Override
    public void start(Stage stage) throws IOException {
        instance = this;

        // When the last stage is closed, exit the application.
        StageProvider.setAllClosedCallback(() -> System.exit(0));

        // This allows the JavaFX app to exit when all windows are closed,
        // but it can also close it on accident.
        Platform.setImplicitExit(true);

        // Allows us to see what threads are causing the JVM process to not actually exit,
        // which results in headless JavaFX apps.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutdown hook is running. Active threads:");
            Thread.getAllStackTraces().keySet().forEach(t -> {
                System.out.println(t.getName() + " (Daemon: " + t.isDaemon() + ", State: " + t.getState() + ")");
            });
        }));

        // Setup all our image assets.
        ImageAssets.add("icon", Objects.requireNonNull(getClass().getResourceAsStream("ic_launcher.png")));
        ImageAssets.add("add", Objects.requireNonNull(getClass().getResourceAsStream("add.png")));
        ImageAssets.add("undo", Objects.requireNonNull(getClass().getResourceAsStream("undo.png")));
        ImageAssets.add("download", Objects.requireNonNull(getClass().getResourceAsStream("download.png")));
        ImageAssets.add("upload", Objects.requireNonNull(getClass().getResourceAsStream("upload.png")));
        ImageAssets.add("event", Objects.requireNonNull(getClass().getResourceAsStream("event.png")));
        ImageAssets.add("racer", Objects.requireNonNull(getClass().getResourceAsStream("racer.png")));
        ImageAssets.add("chronometer", Objects.requireNonNull(getClass().getResourceAsStream("chronometer.png")));
        ImageAssets.add("racing-flag", Objects.requireNonNull(getClass().getResourceAsStream("racing-flag.png")));
        ImageAssets.add("open-window-with-timer", Objects.requireNonNull(getClass().getResourceAsStream("open-window-with-timer.png")));
        ImageAssets.add("open-window-with-timer-table", Objects.requireNonNull(getClass().getResourceAsStream("open-window-with-timer-table.png")));
        ImageAssets.add("table-column", Objects.requireNonNull(getClass().getResourceAsStream("table-column.png")));
        ImageAssets.add("magnifying-glass", Objects.requireNonNull(getClass().getResourceAsStream("magnifying-glass.png")));
        ImageAssets.add("broom", Objects.requireNonNull(getClass().getResourceAsStream("broom.png")));

        // Load the TTF.
        Font.loadFont(Objects.requireNonNull(getClass().getResourceAsStream("DSEG14Modern-Regular.ttf")),12);

        // Grab resource files.
        dingSound = new Media(Objects.requireNonNull(getClass().getResource("ding.mp3")).toExternalForm());

        // Reads the "icon" entry added above, so the asset loading must come before this line;
        // each requireNonNull above throws if its resource is missing, aborting start before any
        // window opens.
        stage.getIcons().add(ImageAssets.get("icon"));
        stage.setTitle("Sideways Data");

        PersistTaskRunner.getInstance(); // Initialize.

        // Must run before checkForNewVersion, which reads the version through VersionProvider.
        VersionProvider.setup(Objects.requireNonNull(getClass().getResourceAsStream("version")));

        // checkForNewVersion uses API.instance, so the client is set up before the release timer
        // is scheduled.
        API.setup();

        if (GlobalState.getInstance().isAuthenticated) {
            showEventSelection();
        } else {
            doLogin();
        }

        // Daemon thread, so this timer never keeps the JVM alive on its own; the first check runs
        // immediately (delay 0) and then every 43,200,000 ms.
        Timer releaseCheckTimer = new Timer(true);
        releaseCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkForNewVersion();
            }
        }, 0, Duration.ofHours(12).toMillis());

        // Cancels the release timer once the primary stage closes through a close request or
        // StageCloseManager.close.
        StageCloseManager.addCloseListener(stage, s -> {
            releaseCheckTimer.cancel();
        });
    }

    /**
     * Reads a classpath resource under /com/dormerix/timer/ as text, e.g. getResource("x.txt")
     * loads /com/dormerix/timer/x.txt. Bytes are decoded with the platform default charset, and a
     * missing resource leaves in null, so readAllBytes throws NullPointerException.
     */
    public static String getResource(String filePath) throws IOException {
        try (InputStream in = DormeRixApplication.class.getResourceAsStream("/com/dormerix/timer/" + filePath)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * On successful login the window's callback moves on to event selection on the same
     * application instance.
     */
    public static void doLogin() {
        loginWindow = new LoginWindow(instance, () -> {
            instance.showEventSelection();
        });
    }

    /**
     * The chosen event's state opens the main window first and only then closes any login stage,
     * using StageCloseManager.close so that stage's close listeners run. Clearing the field keeps
     * a later selection from closing it again.
     */
    private void showEventSelection() {
        SelectEventWindow selectEventWindow = new SelectEventWindow(state -> {
            new MainWindow(state).start();
            if (loginWindow != null) {
                StageCloseManager.close(loginWindow.stage);
                loginWindow = null;
            }
        });
        selectEventWindow.showWindow();
    }

    /**
     * Latest release seen by the previous check, used to suppress repeat dialogs.
     */
    private ReleaseSchema lastLatestReleaseSchema = null;
    private void checkForNewVersion() {
        try {
            // Runs on the timer thread. The request is asynchronous and its callbacks report the
            // result, while an ApiException thrown while issuing it is caught below; the version
            // is trimmed so surrounding whitespace from the resource is not sent.
            API.instance.dormerixApiReleaseApiListReleasesAsync(VersionProvider.getVersion().trim(), new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Logger.log("ReleaseChecker", "Failed to check for new version.");
                }

                @Override
                public void onSuccess(List<ReleaseSchema> releases, int statusCode, Map<String, List<String>> responseHeaders) {
                    if (!releases.isEmpty()) {
                        boolean newVersion = true;
                        // The first entry is taken as the latest release. Example: a first check
                        // returning 2.1 shows the dialog, a later check still returning 2.1 is
                        // suppressed, and one returning 2.2 shows it again.
                        ReleaseSchema latestReleaseSchema = releases.get(0);

                        // Only update the latest version if it differs from the last time we checked.
                        if (lastLatestReleaseSchema != null && Objects.equals(lastLatestReleaseSchema.getVersion(), latestReleaseSchema.getVersion())) {
                            newVersion = false;
                        }

                        lastLatestReleaseSchema = latestReleaseSchema;

                        if (newVersion) {
                            // The dialog is handed to the JavaFX application thread via runLater,
                            // because UI work must happen there.
                            Platform.runLater(() -> NewVersionAvailableDialog.show(DormeRixApplication.this, releases));
                        }
                    }
                    Logger.log("ReleaseChecker", "Checked for new version...");
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            Logger.log("ReleaseChecker", "Failed to check for new version.");
            e.printStackTrace();
        }
    }

    /**
     * launch() starts the JavaFX runtime, which constructs this class and calls start on the
     * application thread.
     */
    public static void main(String[] args) {
        launch();
    }
}
