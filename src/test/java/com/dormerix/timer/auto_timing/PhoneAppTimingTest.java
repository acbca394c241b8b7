package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.API;
import com.dormerix.timer.Desk;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.GlobalState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class PhoneAppTimingTest {
    // The phone app's side: a trigger of one of the club's phones, through the web API stand-in.
    private static void trigger(long deviceId, Instant when) throws Exception {
        String body = String.format("{\"device_id\": %d, \"event_id\": %d, \"when\": \"%s\"}", deviceId, Desk.EVENT_ID, when);
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(System.getenv("DORMERIX_API_URL") + "/api/timing-events"))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
    }

    @Test
    void aStartAndAFinishTriggerTimeTheQueuedCarAndAreUsedUp() throws Exception {
        TimingDesk desk = new TimingDesk();
        DormeRixMobileConfig phones = new DormeRixMobileConfig(); // the trigger pickers' choice
        phones.startTriggerDeviceId = 1L;
        phones.finishTriggerDeviceId = 2L;
        phones.save();
        Desk.waitFor(() -> DormeRixMobileConfig.loadFromDiskOrCreateDefault().finishTriggerDeviceId != null);
        desk.connect(TimingDeviceType.SIDEWAYS_DATA_MOBILE);
        List<UIRunResult> cars = desk.queueCars(1);

        Instant start = Instant.now();
        trigger(1, start);
        trigger(2, start.plusMillis(45123));

        Desk.waitFor(() -> Desk.onFx(() -> cars.get(0).getDurationMs() != null));
        assertEquals(45123, cars.get(0).getDurationMs());
        GlobalState login = GlobalState.getInstance();
        Desk.waitFor(() -> API.instance.dormerixApiTimingEventApiGetMyUnconsumedTimingEvents(login.deviceCode, login.token, null).isEmpty());
    }
}
