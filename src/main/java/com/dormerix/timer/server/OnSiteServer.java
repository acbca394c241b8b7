/*
 * Runs an embedded Jetty HTTP server on the local network that shows live results for the current
 * event. The root page is a shell with inline CSS and script that calls initResultsTable on load.
 * /change-counter returns the event's change counter as JSON, and a POST to /results-table with a
 * JSON table configuration returns the rendered table as HTML. Timing data is built on the JavaFX
 * thread while the request thread waits, and each request is logged to a JavaFX observable list.
 * Construction only configures the server: start must be called before it accepts requests, and
 * stop shuts it down.
 */
package com.dormerix.timer.server;

import static j2html.TagCreator.*;

import com.google.gson.Gson;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTableConfig;

import j2html.tags.specialized.DivTag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The OnSiteServer class sets up a servlet server using Jetty, serving endpoints for web requests that happen on
 * the local area network: "/", "/change-counter" and "/results-table".
 */
public class OnSiteServer {
    private final EventState eventState;
    private final Server server;
    /**
     * Request and lifecycle log; it is changed only on the JavaFX thread and trimmed from the
     * oldest end to keep at most 10000 entries.
     */
    public final ObservableList<String> logs = FXCollections.observableArrayList();

    /**
     * Page assets loaded by the first constructor and shared by all instances; a failed load makes
     * that constructor throw a RuntimeException, and the next constructor tries the load again.
     */
    private static String css;
    private static String js;

    public OnSiteServer(EventState eventState, int port) {
        this.eventState = eventState;
        this.server = new Server(port);

        if (css == null) {
            try {
                css = DormeRixApplication.getResource("server.css");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (js == null) {
            try {
                js = DormeRixApplication.getResource("results-table.js");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Set up a servlet context
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        contextHandler.setContextPath("/");

        // The root servlet is mapped to "/", the servlet default, so any path other than
        // /change-counter and /results-table gets the root page.
        server.setHandler(contextHandler);

        // Map servlets to endpoints
        contextHandler.addServlet(new ServletHolder(new RootServlet()), "/");
        contextHandler.addServlet(new ServletHolder(new ChangeCountServlet()), "/change-counter");
        contextHandler.addServlet(new ServletHolder(new ResultsTableServlet()), "/results-table");
    }

    /**
     * Builds a LAN URL from the first usable IPv4 address and the server's port; returns "ERROR:
     * UNKNOWN" when no such address exists or the interfaces can't be listed.
     */
    public String getURL() {
        try {
            InetAddress lanIp = getLanIpAddress();
            if (lanIp != null) {
                return "http://" + lanIp.getHostAddress() + ":" + server.getURI().getPort();
            } else {
                System.out.println("LAN IP Address not found.");
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "ERROR: UNKNOWN";
    }

    /**
     * Interfaces are scanned in the order the platform reports them, so with several active
     * adapters the chosen address depends on that order; IPv6 addresses are ignored.
     */
    private static InetAddress getLanIpAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();

            // Skip loopback and inactive interfaces
            if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                continue;
            }

            // Return the first non-loopback IPv4 address
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Throws if the port can't be bound; ServerManager relies on that to move on to the next port.
     */
    public void start() throws Exception {
        server.start();
        log("Server started.");
    }

    public void stop() {
        log("Server stopped.");
        try {
            server.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is prefixed with the local time in LocalDateTime's ISO-style text. The add and
     * the trim run together in one queued task.
     */
    private void log(String message) {
        // Use Platform.runLater to ensure thread safety when updating the JavaFX ObservableList
        Platform.runLater(() -> {
            logs.add(String.format("%s: %s", LocalDateTime.now(), message));
            if (logs.size() > 10000) {
                logs.remove(0);
            }
        });
    }

    /**
     * Always answers 200 and declares UTF-8, matching the bytes encoded here; closing the stream
     * after the write ends the response.
     */
    private static void sendResponse(HttpServletResponse response, String content, String contentType) throws IOException {
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        response.setContentType(contentType + "; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        try (OutputStream output = response.getOutputStream()) {
            output.write(contentBytes);
        }
    }

    private void logRequest(String requestMethod, String endpoint) {
        log(String.format("%s %s", requestMethod, endpoint));
    }

    private class RootServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            logRequest(req.getMethod(), "/");
            // The results divs are left empty here; the body's onload handler calls
            // initResultsTable from the inline script.
            String page = html(head(title(eventState.event.toString()),
                            style(css),
                            script(js),
                            meta().attr("name", "viewport").attr("content", "width=device-width, initial-scale=1")),
                    body(div().withClass("content")
                        .with(div().withClass("event-wrapper")
                            .with(div().withClass("section-card")
                                .with(h2(String.format("Results for %s", eventState.event.getName())),
                                                div().withId("timing-status"),
                                                div().withClass("event-results"))))).attr("onload", "initResultsTable()")
            ).render();

            sendResponse(resp, page, "text/html");
        }
    }

    private class ChangeCountServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            logRequest(req.getMethod(), "/change-counter");
            // Sends the event's current counter in ChangeCount's JSON form.
            ChangeCount changeCount = new ChangeCount(eventState.changeCounter);
            String gsonString = gson.toJson(changeCount);
            sendResponse(resp, gsonString, "application/json");
        }
    }

    private class ResultsTableServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            logRequest(req.getMethod(), "/results-table");
            // The body is decoded with the platform default charset and then parsed by Gson into
            // the table configuration.
            String body = new String(req.getInputStream().readAllBytes());
            TimingTableConfig config = gson.fromJson(body, TimingTableConfig.class);
            // Blocks this request thread until the JavaFX thread has built the timing data.
            TimingData timingData = new TimingDataRequest().timingData;
            // The same data both builds the table rows and is rendered with them, and the event's
            // start and end times are passed to the renderer.
            DivTag div = HTMLRenderer.createTable(timingData, TimingTableBuilder.build(config, timingData),
                    config,
                    eventState.event.getStartDateTime(),
                    eventState.event.getEndDateTime());
            sendResponse(resp, div.render(), "text/html");
        }
    }

    /**
     * Hands the build to the JavaFX thread and waits on a one-count latch. Constructing one on the
     * JavaFX thread itself would wait forever, because the queued task can't run until that thread
     * is free.
     */
    private class TimingDataRequest {
        public TimingData timingData;

        TimingDataRequest() {
            CountDownLatch latch = new CountDownLatch(1);

            Platform.runLater(() -> {
                try {
                    timingData = TimingTableBuilder.buildData(eventState);
                } finally {
                    // Counting down in finally releases the waiting thread even if the build
                    // throws; timingData then stays null.
                    latch.countDown(); // Signal that the task is done
                }
            });

            try {
                latch.await(); // Wait for the JavaFX thread to finish
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an unchecked
                // error.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for JavaFX thread", e);
            }
        }
    }

    /**
     * One Gson instance shared by all servlets; Gson is thread-safe.
     */
    private static final Gson gson = new Gson();
}
