package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.stubs.WebApiStub;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timer.windows.BaseTable;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import okhttp3.Dispatcher;

/** Test helper: the program started as a user starts it, against the web API stand-in, under a home in target/. */
public final class Desk {
    /**
     * The event every test downloads; download() fetches it under this id.
     */
    public static final long EVENT_ID = 1;
    /**
     * Two device codes, so one test can act as a second desk whose changes this desk did not make.
     */
    public static final String DEVICE_CODE = "DESK-ONE-2026";
    public static final String OTHER_DEVICE_CODE = "DESK-TWO-2026";
    public static WebApiStub stub;
    /**
     * Every EventState that download() filled. stopEarlierDesk cancels their uploads and then
     * clears this list.
     */
    private static final List<EventState> downloaded = new ArrayList<>();

    // A fresh ~/.dormerix, the stand-in on the port DORMERIX_API_URL names, then DormeRixApplication.start.
    public static void startProgram() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit a JVM
        }
        // Without this, closing the last window would end the FX toolkit, and later tests' onFx
        // calls would never run.
        Platform.setImplicitExit(false);
        // Runs before the home is emptied and the old stub stops, so nothing the earlier desk
        // still does lands in this test's files or calls.
        stopEarlierDesk();
        // listFiles returns null when the directory does not exist, and the loop then does
        // nothing.
        File[] files = FileSystem.getFile("").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            assertTrue(files[i].delete() || !files[i].exists()); // an earlier test's window may be saving
        }
        GlobalState.loadFromDisk(); // nothing saved: signed out
        if (stub != null) {
            stub.stop();
        }
        // Integer.getInteger reads the system property stub.port and returns null when it is
        // unset; the port must match the one DORMERIX_API_URL names.
        stub = new WebApiStub().start(Integer.getInteger("stub.port"));
        // The application's start builds a Stage, so it has to run on the FX thread.
        onFx(() -> {
            new DormeRixApplication().start(new Stage());
            return null;
        });
        StageProvider.setAllClosedCallback(null); // closing test windows must not end the test run
    }

    // The earlier test's desk at rest before its stand-in goes: its windows closed as a user closes them (the main
    // window cancels its timers), its timing devices closed, its uploads stopped and what they had not sent dropped
    // (a closed main window's last scheduled upload still runs), and its calls in flight ended.
    private static void stopEarlierDesk() throws Exception {
        // The copy lets StageCloseManager.close take windows out of Window.getWindows() while the
        // loop runs.
        onFx(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window instanceof Stage stage) {
                    StageCloseManager.close(stage);
                } else {
                    window.hide();
                }
            }
            // Uploads are cancelled and unsent changes dropped on the FX thread, where the program
            // changes them.
            for (EventState state : downloaded) {
                if (state.getUploadRequest() != null) {
                    state.getUploadRequest().cancel();
                }
                state.getUnsavedDataEvents().clear();
            }
            downloaded.clear();
            return null;
        });
        DeviceHolder.getInstance().clearAndCloseAll();
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide); // a question that closing a window asked
            return null;
        });
        // Skipped when no API client exists yet.
        if (API.instance != null) {
            Dispatcher calls = API.instance.getApiClient().getHttpClient().dispatcher();
            // Waits until OkHttp has no call in flight against the old stub, so none is answered
            // by the stub started next.
            waitFor(() -> calls.runningCallsCount() == 0);
        }
    }

    // The program started, signed in with DEVICE_CODE, and the event downloaded.
    public static EventState startWithEvent() throws Exception {
        startProgram();
        signIn(DEVICE_CODE);
        return download();
    }

    /**
     * Signs in without the login window: a token from the API is set in GlobalState and written
     * before returning, so a later start or loadFromDisk finds it.
     */
    public static void signIn(String deviceCode) throws Exception {
        GlobalState state = GlobalState.getInstance();
        // Needs startProgram first, because API.instance makes the call.
        state.token = API.instance.dormerixApiDeviceApiCreateToken(deviceCode).getToken();
        state.deviceCode = deviceCode;
        state.isAuthenticated = true;
        state.saveAndWait();
    }

    // What "Download Selected" does: the event fetched into a new EventState and saved.
    public static EventState download() throws Exception {
        return download(new EventState(EVENT_ID));
    }

    // The same into an event already downloaded, as downloading it again does.
    public static EventState download(EventState state) throws Exception {
        // Recorded before the fetch, so stopEarlierDesk cancels its uploads even when the fetch
        // fails.
        downloaded.add(state);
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
        // failed() completes with false and fails the test; a callback that never comes gives a
        // TimeoutException after 20 s.
        assertTrue(done.get(20, TimeUnit.SECONDS));
        return state;
    }

    /**
     * Runs the task on the FX thread and returns its result. On that thread it runs at once,
     * because waiting there for runLater would never finish. The task's exception comes back
     * wrapped in an ExecutionException, and a task over 20 s gives a TimeoutException.
     */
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
        // 20 000 ms in all, checked every 50 ms. An exception from the condition ends the wait at
        // once; FX state must be read inside it through onFx.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    // The menu item a user picks in a window's menu bar.
    public static MenuItem menuItem(Stage stage, String text) {
        // Only the first .menu-bar in the scene, and only items directly under its menus; items of
        // nested menus are not searched.
        MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    public static Optional<Stage> window(String title) throws Exception {
        // Window.getWindows() is FX state, so it is read on the FX thread. A hidden stage with the
        // same title is passed over.
        return onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                .map(w -> (Stage) w).findFirst());
    }

    // A button by its text (after a shortcut's "[Keys] "), or by the caption of an image button.
    public static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream().filter(b -> captioned(b, text)).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    public static boolean captioned(Node node, String text) {
        // For example, a button shown as "[Keys] Upload" matches "Upload".
        return node instanceof Button b && (b.getText().equals(text) || b.getText().endsWith("] " + text)
                || b.getGraphic() != null && b.getGraphic().lookupAll(".label").stream().anyMatch(l -> text.equals(((Label) l).getText())));
    }

    // A field of the window's form, by its title.
    public static Node field(Stage stage, String title) {
        // The first SimpleForm in the scene graph; a second form in the same window is never
        // searched.
        SimpleForm form = (SimpleForm) stage.getScene().getRoot().lookupAll("*").stream()
                .filter(n -> n instanceof SimpleForm).findFirst().orElseThrow();
        return form.fields.stream().filter(f -> title.equals(f.getTitle())).findFirst().orElseThrow().getNode();
    }

    // A key released as a user types it, with Ctrl held or not (ShortcutManager acts on the release).
    public static void key(Scene scene, KeyCode code, boolean ctrl) {
        if (ctrl) {
            // The key's release carries the Ctrl flag itself; the CONTROL press and release around
            // it follow the order of real typing.
            Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
        }
        Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, ctrl, false, false));
        if (ctrl) {
            Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, false, false, false));
        }
    }

    // Answers the alert of that title; an alert waits in its own event loop, so the test fires what opens it with runLater.
    public static void answer(String title, ButtonType type) throws Exception {
        // Must run off the FX thread: the alert appears only once the FX thread has run what
        // opened it.
        waitFor(() -> window(title).isPresent());
        Stage alert = window(title).orElseThrow();
        onFx(() -> {
            ((Button) ((DialogPane) alert.getScene().getRoot().lookup(".dialog-pane")).lookupButton(type)).fire();
            return null;
        });
    }

    // "Select Entry": the entry's number typed, then Select.
    public static void pickEntry(String number) throws Exception {
        // No waiting here: the prompt must already be showing.
        Stage prompt = window("Select Entry").orElseThrow();
        onFx(() -> {
            TextField search = (TextField) prompt.getScene().getRoot().lookup(".text-field");
            search.setText(number);
            // setText alone fires no key event; the KEY_TYPED stands for the user's typing, for
            // handlers that listen for keys rather than for the text.
            Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_TYPED, "", "", KeyCode.UNDEFINED, false, false, false, false));
            button(prompt.getScene().getRoot(), "Select").fire();
            return null;
        });
    }

    // A main-window view in a window of its own, shown so that its rows have cells, with its toolbar below it.
    public static <T extends BaseTable> T show(Function<Scene, T> view) throws Exception {
        return onFx(() -> {
            BorderPane root = new BorderPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1400, 500));
            T shown = view.apply(stage.getScene());
            root.setCenter(shown);
            root.setBottom(shown.getToolbar());
            // Shown before returning, since a TableView makes its row cells only once it is laid
            // out in a showing window.
            stage.show();
            return shown;
        });
    }

    // The changes uploaded as the Upload button does.
    public static void upload(EventState state) throws Exception {
        onFx(() -> {
            state.upload();
            return null;
        });
        // Returns once every unsent change has gone, or fails after 20 s; the count is read on the
        // FX thread.
        waitFor(() -> onFx(state::getUnsavedDataEventCount) == 0);
    }
}
