package com.dormerix.timer.auto_timing;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a signed-in desk with the event open, its timing device set up, and cars queued. */
class TimingDesk {
    final EventState state;
    TimingManager manager;
    private Process device;

    TimingDesk() throws Exception {
        state = Desk.startWithEvent();
    }

    // What "Timing Device Setup" saves; a serial model gets the device stand-in on a pseudo-terminal.
    void connect(TimingDeviceType type) throws Exception {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = type;
        if (config.usesLocalPorts()) {
            config.portPath = new File("target/tty-" + type).getAbsolutePath();
            device = new ProcessBuilder("bash", "stubs/timing-device.sh", type.name(), config.portPath).redirectErrorStream(true).start();
            new BufferedReader(new InputStreamReader(device.getInputStream())).readLine(); // "MODEL on PORT": it is there
        }
        GlobalState.getInstance().autoTimingConfig = config;
        manager = Desk.onFx(() -> new TimingManager(state));
    }

    void send(String line) throws IOException, InterruptedException {
        OutputStream in = device.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        Thread.sleep(300); // the desk ignores a second start within 100 ms
    }

    void stop() {
        if (device != null) {
            device.destroy();
        }
    }

    // What "Queue Next Car" does for each of the first entries.
    List<UIRunResult> queueCars(int count) throws Exception {
        return Desk.onFx(() -> {
            List<UIRunResult> queued = new ArrayList<>();
            for (UIEventEntry entry : state.entries.subList(0, count)) {
                UIRunResult rr = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
                rr.isPendingCommit = true;
                rr.setState("Q");
                rr.setRunNumber(entry.getRunCount(state, LocalDate.now()) + 1);
                rr.setQueueOrder(queued.size() + 1);
                rr.setWhen(Dates.formatForServer(LocalDateTime.now()));
                AppEvent.newRunResult(state, rr, "from queued");
                queued.add(rr);
            }
            return queued;
        });
    }
}
