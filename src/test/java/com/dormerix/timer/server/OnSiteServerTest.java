/*
 * Starts the on-site results server for the sample event and checks three of its HTTP endpoints
 * over a real local connection: the page, the change counter and the results table. Every request
 * goes through send, which fails the test on any status other than 200. The server is stopped in
 * finally, so a failed assertion does not leave it running.
 */
package com.dormerix.timer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.timer.Desk;
import com.dormerix.timer.state.EventState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class OnSiteServerTest {
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Builds and sends the request synchronously, then reads the body as a string.
     */
    private String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    void thePageTheChangeCounterAndTheResultsTableAnswer() throws Exception {
        EventState state = Desk.startWithEvent();
        OnSiteServer server = ServerManager.create(state);
        // the page is asked for on this machine; the URL the desk shows names its LAN address
        String base = "http://127.0.0.1:" + URI.create(server.getURL()).getPort();
        try {
            String page = send(HttpRequest.newBuilder(URI.create(base + "/")));
            assertTrue(page.contains("Results for Winter Autocross"));
            assertTrue(page.contains("function initResultsTable()"));
            assertTrue(page.contains("class=\"event-results\""));

            // The JSON must equal the state's current changeCounter exactly, with no spaces.
            assertEquals("{\"id\":" + state.changeCounter + "}", send(HttpRequest.newBuilder(URI.create(base + "/change-counter"))));

            // Posts the display options as JSON; the answer must include the date filter and both
            // entries of the sample event.
            String table = send(HttpRequest.newBuilder(URI.create(base + "/results-table"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"showPlace\":true,\"ignoreNoTime\":false}")));
            assertTrue(table.contains("name=\"dateFilter\""));
            assertTrue(table.contains("Anna Smith"));
            assertTrue(table.contains("Ben Ortiz"));
        } finally {
            server.stop();
        }
    }
}
