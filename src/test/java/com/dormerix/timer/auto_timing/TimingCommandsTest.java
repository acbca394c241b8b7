/*
 * Covers the timing manager's corrective commands: dropping the last start, clearing all starts,
 * and a finish-only model's ignore message that takes back a recorded time. Car states are polled
 * on the FX thread, where "Q" means queued and "S" means started.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIRunResult;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TimingCommandsTest {
    private TimingDesk desk;

    @BeforeEach
    void start() throws Exception {
        desk = new TimingDesk();
    }

    @AfterEach
    void stop() {
        desk.stop();
    }

    private void waitForStates(List<UIRunResult> cars, String first, String second) throws Exception {
        // Both states are read in the same FX call, so a moment when only one car has changed
        // never satisfies the wait.
        Desk.waitFor(() -> Desk.onFx(() -> first.equals(cars.get(0).getState()) && second.equals(cars.get(1).getState())));
    }

    @Test
    void ignoreStartAndClearAllStartsPutTheCarsBackInTheQueue() throws Exception {
        desk.connect(TimingDeviceType.RACE_AMERICA_T_LINK);
        List<UIRunResult> cars = desk.queueCars(2);
        desk.send("start");
        waitForStates(cars, "S", "Q");

        Desk.onFx(() -> {
            // Ignoring the previous start returns the one started car to the queue.
            desk.manager.requestIgnorePrevStart();
            return null;
        });
        waitForStates(cars, "Q", "Q");

        // Two starts, each 300 ms apart through send(), start both queued cars.
        desk.send("start");
        desk.send("start");
        waitForStates(cars, "S", "S");
        Desk.onFx(() -> {
            desk.manager.requestClearAllStarts();
            return null;
        });
        waitForStates(cars, "Q", "Q");

        // the device forgot its starts too: a finish now has none to time from
        desk.send("finish");
        // Nothing is expected to happen here, so there is no change to poll for. The test sleeps
        // 500 ms and then checks that no duration arrived.
        Thread.sleep(500);
        assertNull(cars.get(0).getDurationMs());
    }

    @Test
    void theFarmTekIgnoreTimeMessageTakesTheLastTimeBack() throws Exception {
        desk.connect(TimingDeviceType.FARMTEK_POLARIS);
        List<UIRunResult> cars = desk.queueCars(2);
        desk.send("45.123");
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        desk.send("^ IGNORE TIME ^");
        // The ignore line clears the first car's duration and puts the car back to started, which
        // is checked after the wait.
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() == null));
        assertEquals("S", cars.get(0).getState());
    }
}
