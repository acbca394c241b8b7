package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Desk;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

/** Test helper: a signed-in desk with the event open, its timing device set up, and cars queued in its Times view. */
class TimingDesk {
    final EventState state;
    TimingManager manager;
    private TimesTable times;
    private Process device;
    String deviceClockZone = "UTC0"; // the zone a Microgate's clock is set to
    private static int devices; // each stand-in on a path of its own: the program keeps a port by its path

    TimingDesk() throws Exception {
        state = Desk.startWithEvent();
    }

    // What "Timing Device Setup" saves; a serial model gets the device stand-in on a pseudo-terminal.
    void connect(TimingDeviceType type) throws Exception {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = type;
        if (config.usesLocalPorts()) {
            // The counter is incremented before the name is built, so the first path ends in "-1",
            // and a second connect in the same JVM gets a new path.
            config.portPath = new File("target/tty-" + type + "-" + ++devices).getAbsolutePath();
            startDevice(type, config.portPath);
        }
        // This is stored before open() creates the manager.
        GlobalState.getInstance().autoTimingConfig = config;
        open();
    }

    void startDevice(TimingDeviceType type, String portPath) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/timing-device.sh", type.name(), portPath).redirectErrorStream(true);
        // The script takes its clock zone from the environment, so the zone has to be set before
        // start().
        builder.environment().put("DEVICE_TZ", deviceClockZone);
        // stderr is merged into stdout, so a failure message from the script comes through as the
        // line read just below.
        device = builder.start();
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine(); // "MODEL on PORT": it is there
    }

    // The timing manager and the Times view, as the main window makes them.
    void open() throws Exception {
        // UI objects are made on the FX thread, as the main window makes them.
        manager = Desk.onFx(() -> new TimingManager(state));
        times = Desk.onFx(() -> {
            TimesTable view = new TimesTable(manager, new Scene(new BorderPane()), state);
            view.update(state);
            return view;
        });
    }

    void send(String line) throws IOException, InterruptedException {
        OutputStream in = device.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        Thread.sleep(300); // the desk ignores a second start within 100 ms
    }

    void stop() {
        if (device != null) {
            // The device is null when the model used no local port, so no process was started.
            device.destroy();
        }
    }

    // "Queue Next Car" in the Times view for each of the first entries.
    List<UIRunResult> queueCars(int count) throws Exception {
        List<UIRunResult> queued = new ArrayList<>();
        // This takes the first count entries in order; a count larger than the number of entries
        // throws.
        for (UIEventEntry entry : state.entries.subList(0, count)) {
            Desk.onFx(() -> {
                Desk.button(times.getToolbar(), "Queue Next Car").fire();
                return null;
            });
            Desk.pickEntry(entry.getVehicleNumberDisplay());
            // The car just queued is the newest run result, so each pick has to be complete before
            // the next "Queue Next Car".
            queued.add(Desk.onFx(() -> state.runResults.get(state.runResults.size() - 1)));
        }
        return queued;
    }
}
