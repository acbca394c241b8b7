package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.stubs.WebApiStub;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helper: the program started as a user starts it, against the web API stand-in, under a home in target/. */
public final class Desk {
    public static final long EVENT_ID = 1;
    public static final String DEVICE_CODE = "DESK-ONE-2026";
    public static final String OTHER_DEVICE_CODE = "DESK-TWO-2026";
    public static WebApiStub stub;

    // A fresh ~/.dormerix, the stand-in on the port DORMERIX_API_URL names, then DormeRixApplication.start.
    public static void startProgram() throws Exception {
        File[] files = FileSystem.getFile("").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            assertTrue(files[i].delete());
        }
        GlobalState.loadFromDisk(); // nothing saved: signed out
        if (stub != null) {
            stub.stop();
        }
        stub = new WebApiStub().start(Integer.getInteger("stub.port"));
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit a JVM
        }
        Platform.setImplicitExit(false);
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide); // an earlier test's windows
            new DormeRixApplication().start(new Stage());
            return null;
        });
        StageProvider.setAllClosedCallback(null); // closing test windows must not end the test run
    }

    // The program started, signed in with DEVICE_CODE, and the event downloaded.
    public static EventState startWithEvent() throws Exception {
        startProgram();
        signIn(DEVICE_CODE);
        return download();
    }

    public static void signIn(String deviceCode) throws Exception {
        GlobalState state = GlobalState.getInstance();
        state.token = API.instance.dormerixApiDeviceApiCreateToken(deviceCode).getToken();
        state.deviceCode = deviceCode;
        state.isAuthenticated = true;
        state.saveAndWait();
    }

    // What "Download Selected" does: the event fetched into a new EventState and saved.
    public static EventState download() throws Exception {
        EventState state = new EventState(EVENT_ID);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new AppStateFetchRequest(state, new AppRequestCallback() {
            @Override
            public void failed() {
                done.complete(false);
            }

            @Override
            public void success() {
                done.complete(true);
            }
        }).fetch();
        assertTrue(done.get(20, TimeUnit.SECONDS));
        return state;
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return task.call();
        }
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    // Polls the condition from the test's thread.
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    // The menu item a user picks in a window's menu bar.
    public static MenuItem menuItem(Stage stage, String text) {
        MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    public static Optional<Stage> window(String title) throws Exception {
        return onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                .map(w -> (Stage) w).findFirst());
    }
}
