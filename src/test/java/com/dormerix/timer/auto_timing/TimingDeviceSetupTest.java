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

    @Test
    @SuppressWarnings("unchecked")
    void doneHandsTheChosenModelAndPortToTheTimingManager() throws Exception {
        TimingDesk desk = new TimingDesk();
        desk.open(); // no device set up yet
        desk.startDevice(TimingDeviceType.FARMTEK_POLARIS, PORT);
        try {
            Parent setup = Desk.onFx(() -> {
                new AutoTimingConfigWindow().show(); // "Options → Timing Device Setup"
                return Desk.window("Timing Device Setup").orElseThrow().getScene().getRoot();
            });
            List<ComboBox<Object>> combos = Desk.onFx(() -> setup.lookupAll(".combo-box").stream().map(c -> (ComboBox<Object>) c).toList());
            Desk.waitFor(() -> Desk.onFx(() -> combos.get(1).getItems().stream().anyMatch(p -> p.toString().startsWith(PORT + " "))));
            Desk.onFx(() -> {
                combos.get(0).getSelectionModel().select(TimingDeviceType.FARMTEK_POLARIS);
                combos.get(1).getSelectionModel().select(combos.get(1).getItems().stream().filter(p -> p.toString().startsWith(PORT + " ")).findFirst().orElseThrow());
                return null;
            });
            Desk.answer("Timing Connected", ButtonType.CANCEL);
            Desk.onFx(() -> {
                Desk.button(setup, "Done").fire();
                return null;
            });

            List<UIRunResult> cars = desk.queueCars(1);
            desk.send("45.123");
            Desk.answer("Timing Verified", ButtonType.OK); // the window's "Trigger to Test" prompt still listens
            Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
            assertEquals(45123, cars.get(0).getDurationMs());
        } finally {
            desk.stop();
        }
    }
}
