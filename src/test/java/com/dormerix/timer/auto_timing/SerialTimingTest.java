/*
 * Checks the serial timing models against a device process that runs on a pseudo-terminal, with
 * each group of models fed through an enum-source parameterized test. A new TimingDesk is made
 * before each test, and its device process is destroyed after, so no port outlives a test.
 * Finish-only models get a single elapsed-time line. Start-and-finish models get separate lines,
 * and the run is timed from the device's own clock.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIRunResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SerialTimingTest {
    private TimingDesk desk;

    @BeforeEach
    void start() throws Exception {
        desk = new TimingDesk();
    }

    @AfterEach
    void stop() {
        desk.stop();
    }

    @ParameterizedTest
    @EnumSource(names = {"FARMTEK_POLARIS", "JA_CIRCUITS", "RACE_AMERICA"})
    void aFinishTimeGoesToTheFirstQueuedCar(TimingDeviceType type) throws Exception {
        desk.connect(type);
        List<UIRunResult> cars = desk.queueCars(2);
        // The line "45.123" is read as seconds and stored as 45123 ms. The front car is then
        // complete ("C"), and the second car keeps no time.
        desk.send("45.123");
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        assertEquals(45123, cars.get(0).getDurationMs());
        assertEquals("C", cars.get(0).getState());
        assertNull(cars.get(1).getDurationMs());
    }

    @ParameterizedTest
    @EnumSource(names = {"RACE_AMERICA_T_LINK", "MICROGATE_RT_PRO"})
    void aStartThenAFinishTimeTheFirstQueuedCar(TimingDeviceType type) throws Exception {
        desk.connect(type);
        List<UIRunResult> cars = desk.queueCars(2);
        desk.send("start");
        Desk.waitFor(() -> Desk.onFx(() -> "S".equals(cars.get(0).getState())));
        // One start moves only the front car; the car behind it stays queued.
        assertEquals("Q", cars.get(1).getState());
        desk.send("finish");
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        // the device's own clock: the finish came some 300 ms after the start
        assertTrue(cars.get(0).getDurationMs() >= 200 && cars.get(0).getDurationMs() < 5000, "run time " + cars.get(0).getDurationMs());
        assertEquals("Q", cars.get(1).getState());
    }

    @ParameterizedTest
    @EnumSource(names = {"RACE_AMERICA_T_LINK", "MICROGATE_RT_PRO"})
    void aRepeatedStartIsDebouncedAndManualTriggersPairWithTheDevicesOwn(TimingDeviceType type) throws Exception {
        desk.deviceClockZone = "EST5"; // a Microgate set to local time, hours off this computer's UTC clock
        desk.connect(type);
        TimingInterface device = desk.manager.getTimingConfig().getTimingInterface();
        // The debounce is set directly on the live interface's config, so the second start, 300 ms
        // later, falls inside its 1000 ms.
        device.config.debounceTimeMS = 1000;
        List<String> messages = new CopyOnWriteArrayList<>();
        device.messagesEventBus.subscribe(messages::add);
        List<UIRunResult> cars = desk.queueCars(2);
        desk.send("start");
        desk.send("start"); // the same car, 300 ms later on the device's clock
        Desk.waitFor(() -> messages.contains("Extra start ignored - less than debounce."));

        // The manual start goes to the second car because the device already started the first.
        // The manual finish then closes the oldest open start, the device's. The device's finish
        // closes the manual one.
        Desk.onFx(() -> {
            desk.manager.requestManualStart(); // "Trigger Start" for the second car
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(() -> "S".equals(cars.get(1).getState())));
        Thread.sleep(300);
        Desk.onFx(() -> {
            desk.manager.requestManualFinish(); // the first car, started by the device
            return null;
        });
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        desk.send("finish"); // the second car, started by hand
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(1).getDurationMs() != null));
        // Each run pairs a device time with a computer time. The 200 to 5000 ms window holds only
        // if the device clock's zone offset is accounted for.
        for (UIRunResult car : cars) {
            assertTrue(car.getDurationMs() >= 200 && car.getDurationMs() < 5000, "run time " + car.getDurationMs());
        }
    }
}
