/*
 * Drives phone-triggered timing from start to end. Each test connects a timing desk to the mobile
 * trigger type, with phone 1 set to start and phone 2 set to finish, then queues cars and posts
 * timestamped trigger events over HTTP to the timing-events endpoint. The desk pairs starts with
 * finishes and writes run durations onto its queued cars. The tests poll for those durations on
 * the JavaFX thread through Desk.onFx. Other cases mix in the setup window's debounce change,
 * manual start and finish requests, and triggers that the debounce rejects.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.API;
import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.AutoTimingConfigWindow;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PhoneAppTimingTest {
    // The phone app's side: a trigger of one of the club's phones, through the web API stand-in.
    private static void trigger(long deviceId, Instant when) throws Exception {
        // The body carries the trigger's own timestamp, so a run time is the difference of two
        // `when` values and not of arrival times; Instant formats here as ISO-8601 text.
        String body = String.format("{\"device_id\": %d, \"event_id\": %d, \"when\": \"%s\"}", deviceId, Desk.EVENT_ID, when);
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(System.getenv("DORMERIX_API_URL") + "/api/timing-events"))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any answer other than 200 fails the test here, before anything on the desk is waited on.
        assertEquals(200, response.statusCode());
    }

    // The trigger pickers' choice: phone 1 starts, phone 2 finishes.
    private static TimingDesk connectPhones() throws Exception {
        TimingDesk desk = new TimingDesk();
        DormeRixMobileConfig phones = new DormeRixMobileConfig();
        phones.startTriggerDeviceId = 1L;
        phones.finishTriggerDeviceId = 2L;
        // save() writes the choice to disk, and the wait reads it back until the finish id is
        // present, so the desk connects only once the saved choice can be loaded.
        phones.save();
        Desk.waitFor(() -> DormeRixMobileConfig.loadFromDiskOrCreateDefault().finishTriggerDeviceId != null);
        desk.connect(TimingDeviceType.SIDEWAYS_DATA_MOBILE);
        return desk;
    }

    @Test
    void aStartAndAFinishTriggerTimeTheQueuedCarAndAreUsedUp() throws Exception {
        TimingDesk desk = connectPhones();
        List<UIRunResult> cars = desk.queueCars(1);

        Instant start = Instant.now();
        // A start at now and a finish 45123 ms later give a duration of exactly 45123 ms, which is
        // asserted below.
        trigger(1, start);
        trigger(2, start.plusMillis(45123));

        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        assertEquals(45123, cars.get(0).getDurationMs());
        GlobalState login = GlobalState.getInstance();
        // Once used, both triggers must leave the account's unconsumed list. The call reads that
        // list with the signed-in device code and token until it is empty.
        Desk.waitFor(() -> API.instance.dormerixApiTimingEventApiGetMyUnconsumedTimingEvents(login.deviceCode, login.token, null).isEmpty());
    }

    @Test
    void thePhonesStillTimeAfterTheSetupChangedTheDebounceAndOneTriggerStartStartsOneCar() throws Exception {
        TimingDesk desk = connectPhones();
        List<UIRunResult> cars = desk.queueCars(2);
        // The debounce text is set to 600, and then a KEY_TYPED event is fired on the field; the
        // wait below expects that event to carry 600 into the global timing config.
        Stage setup = Desk.onFx(() -> {
            new AutoTimingConfigWindow().show(); // "Options → Timing Device Setup"
            Stage window = Desk.window("Timing Device Setup").orElseThrow();
            TextField debounce = (TextField) Desk.field(window, "Trigger Debounce (milliseconds):");
            debounce.setText("600");
            Event.fireEvent(debounce, new KeyEvent(KeyEvent.KEY_TYPED, "0", "", KeyCode.UNDEFINED, false, false, false, false));
            return window;
        });
        Desk.waitFor(() -> Desk.onFx(() -> Integer.valueOf(600).equals(GlobalState.getInstance().autoTimingConfig.debounceTimeMS)));
        Desk.onFx(() -> {
            Desk.button(setup.getScene().getRoot(), "Done").fire();
            return null;
        });

        // The manual start takes the computer's time rather than a phone's, so the duration check
        // below allows 1000 ms either way around start plus 45123.
        Instant start = Instant.now();
        Desk.onFx(() -> {
            desk.manager.requestManualStart(); // "Trigger Start"
            return null;
        });
        trigger(2, start.plusMillis(45123));
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        assertEquals(45123, cars.get(0).getDurationMs(), 1000);
        Desk.onFx(() -> {
            desk.manager.requestManualFinish(); // "Trigger Finish": the one start is used up
            return null;
        });
        // After the manual finish, the second car is still queued ("Q") with no time, because the
        // only start was consumed by the first car.
        assertEquals(Arrays.asList("Q", null), Desk.onFx(() -> Arrays.asList(cars.get(1).getState(), cars.get(1).getDurationMs())));
    }

    @Test
    void aTriggerWithinTheDebounceOfTheLastIsIgnoredByItsOwnTime() throws Exception {
        TimingDesk desk = connectPhones();
        TimingInterface phones = desk.manager.getTimingConfig().getTimingInterface();
        phones.config.debounceTimeMS = 1000;
        List<String> messages = new CopyOnWriteArrayList<>();
        phones.messagesEventBus.subscribe(messages::add);
        List<UIRunResult> cars = desk.queueCars(2);

        Thread.sleep(2000); // triggers from before the desk connected are skipped
        Instant start = Instant.now().minusMillis(1500); // fetched at least that long after it happened
        trigger(1, start);
        // This start is 100 ms after the previous one, which is inside the 1000 ms debounce, so it
        // is dropped by its own timestamp.
        trigger(1, start.plusMillis(100));
        Desk.waitFor(() -> messages.contains("Extra start ignored - less than debounce."));
        // At 5000 ms this start is outside the debounce, so it starts the second car.
        trigger(1, start.plusMillis(5000));
        Desk.waitFor(() -> Desk.onFx(() -> "S".equals(cars.get(1).getState())));

        trigger(2, start.plusMillis(45123));
        trigger(2, start.plusMillis(45223)); // the second car's start stays for its own finish
        trigger(2, start.plusMillis(50000));
        Desk.waitFor(() -> Desk.onFx(() -> cars.get(1).getDurationMs() != null));
        // The first car runs 45123 - 0 = 45123 ms. The second runs 50000 - 5000 = 45000 ms. The
        // finish at 45223 falls 100 ms after the previous finish and times nothing.
        assertEquals(45123, cars.get(0).getDurationMs());
        assertEquals(45000, cars.get(1).getDurationMs());
    }
}
