/*
 * Exercises the Timing Device Setup window's model and port pickers against a device process
 * opened on a fixed port path. openSetup waits until the port list holds that path, because the
 * list fills after the window shows. The first combo box is the model picker and the second is the
 * port picker. Choosing a model and a port raises a "Timing Connected" prompt, which is answered
 * with Cancel. Done must then hand the choice to the timing manager so that later device lines are
 * timed.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.windows.AutoTimingConfigWindow;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

class TimingDeviceSetupTest {
    private static final String PORT = "/dev/ttyV9"; // the window lists /dev/tty* ports

    // "Options → Timing Device Setup", once it lists the port: its model and port pickers.
    @SuppressWarnings("unchecked")
    private static List<ComboBox<Object>> openSetup(String port) throws Exception {
        Parent setup = Desk.onFx(() -> {
            new AutoTimingConfigWindow().show();
            return Desk.window("Timing Device Setup").orElseThrow().getScene().getRoot();
        });
        List<ComboBox<Object>> combos = Desk.onFx(() -> setup.lookupAll(".combo-box").stream().map(c -> (ComboBox<Object>) c).toList());
        // Ports are matched by their text starting with the path plus a space, so a path that is
        // the prefix of a longer one does not match.
        Desk.waitFor(() -> Desk.onFx(() -> combos.get(1).getItems().stream().anyMatch(p -> p.toString().startsWith(port + " "))));
        return combos;
    }

    private static void pickPort(List<ComboBox<Object>> combos, String port) {
        // orElseThrow fails the test when no item matches, instead of leaving the picker empty.
        combos.get(1).getSelectionModel().select(combos.get(1).getItems().stream().filter(p -> p.toString().startsWith(port + " ")).findFirst().orElseThrow());
    }

    @Test
    void doneHandsTheChosenModelAndPortToTheTimingManager() throws Exception {
        TimingDesk desk = new TimingDesk();
        // open() without connect() leaves no device configured, so only the setup window's Done
        // can connect the device.
        desk.open(); // no device set up yet
        desk.startDevice(TimingDeviceType.FARMTEK_POLARIS, PORT);
        try {
            List<ComboBox<Object>> combos = openSetup(PORT);
            Parent setup = combos.get(0).getScene().getRoot();
            Desk.onFx(() -> {
                combos.get(0).getSelectionModel().select(TimingDeviceType.FARMTEK_POLARIS);
                pickPort(combos, PORT);
                return null;
            });
            Desk.answer("Timing Connected", ButtonType.CANCEL);
            Desk.onFx(() -> {
                Desk.button(setup, "Done").fire();
                return null;
            });

            List<UIRunResult> cars = desk.queueCars(2);
            desk.send("45.123"); // the cancelled "Trigger to Test" prompt no longer listens
            // Two finish lines for two queued cars: 45.123 and 46.456 seconds become 45123 and
            // 46456 ms, in queue order.
            desk.send("46.456");
            Desk.waitFor(() -> Desk.onFx(() -> cars.get(1).getDurationMs() != null));
            assertEquals(45123, cars.get(0).getDurationMs());
            assertEquals(46456, cars.get(1).getDurationMs());
        } finally {
            desk.stop();
        }
    }

    @Test
    void theModelCanBeChangedWhenThePortWasPickedFirst() throws Exception {
        TimingDesk desk = new TimingDesk();
        desk.open();
        desk.startDevice(TimingDeviceType.JA_CIRCUITS, "/dev/ttyV8");
        try {
            List<ComboBox<Object>> combos = openSetup("/dev/ttyV8");
            Desk.onFx(() -> {
                // The port is picked first, then a model is chosen. Each model change is expected
                // to raise its own "Timing Connected" prompt, and each is answered in turn.
                pickPort(combos, "/dev/ttyV8"); // no model yet
                combos.get(0).getSelectionModel().select(TimingDeviceType.FARMTEK_POLARIS);
                return null;
            });
            Desk.answer("Timing Connected", ButtonType.CANCEL);
            Desk.onFx(() -> {
                combos.get(0).getSelectionModel().select(TimingDeviceType.JA_CIRCUITS); // the right one
                return null;
            });
            Desk.answer("Timing Connected", ButtonType.CANCEL);
        } finally {
            desk.stop();
        }
    }
}
