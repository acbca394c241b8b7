package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timing_core.lib.TimeFormat;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * A connection to some timing system. Subclasses handle communication,
 * parsing, and protocol specifics, then report back through the EventBus fields.
 */
public abstract class TimingInterface {
    /**
     * -1 for sources without a serial port, as DormeRixMobile passes.
     */
    public final int baudRate;
    public final AutoTimingConfig config;

    /**
     * Signals when the serial connection opens or closes. Values: true = connected, false = disconnected.
     */
    public EventBus<Boolean> connectionEventBus = new EventBus<>();

    /**
     * A new timing signal was detected. Contains the determined timer time in milliseconds,
     * or null if this was a start time.
     */
    public EventBus<TimingEvent> timesEventBus = new EventBus<>();

    /**
     * The user has indicated that the last timing event was bad and should be ignored.
     */
    public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();

    /**
     * Status/info messages for display in the UI.
     */
    public EventBus<String> messagesEventBus = new EventBus<>();

    /**
     * Fires when the user attempts to either manually enter a start/finish time,
     * or when the user wants to completely ignore previous starts and finishes.
     */
    public EventBus<TimingCommand> commandBus = new EventBus<>();
    private Callback<TimingCommand> commandHandler; // the subclass's own, subscribed by its latest start

    /**
     * Fires everytime the timing stats should be updated
     */
    public EventBus<TimingStats> timingStatsEventBus = new EventBus<>();

    public boolean amListening = false;
    /**
     * Package-private so subclasses here can set it. Retry loops stop once it is true.
     */
    boolean explicitlyClosed = false;

    public TimingInterface(AutoTimingConfig config, int rate) {
        this.config = config;
        this.baudRate = rate;
    }


    /**
     * Reuses the port PortHolder holds for config.portPath, creating and storing one on a miss.
     * Returns null if the port cannot be made or opened. Clears explicitlyClosed so retry loops
     * keep going.
     */
    public SerialPort openPort() {
        this.explicitlyClosed = false;

        SerialPort p = PortHolder.getInstance().get(config.portPath);

        // Check to see if it exists.
        if (p == null) {
            try {
                p = SerialPort.getCommPort(config.portPath);
                PortHolder.getInstance().set(config.portPath, p);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        p.setBaudRate(baudRate);

        // Try to open the port...
        if (p.openPort()) {
            Platform.runLater(() -> connectionEventBus.publish(true));
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + p.getSystemPortPath() + " opened successfully at baud " + p.getBaudRate());
        } else {
            Logger.log("TimingInterface", config.type.getDeviceName() + ": Port " + p.getSystemPortPath() + " failed to connect at baud " + p.getBaudRate());
            Platform.runLater(() -> connectionEventBus.publish(false));
            p = null;
        }

        return p;
    }

    /**
     * Subclasses call this whenever the transport closes so the console UI updates.
     * Also begins trying to re-open the port.
     */
    public void handleClosed() {
        this.amListening = false;

        // Drops the old data listener so the closed port stops feeding this instance before it
        // reopens.
        if (PortHolder.getInstance().hasPort(config.portPath)) {
            PortHolder.getInstance().get(config.portPath).removeDataListener();
        }
        Logger.log("TimingInterface", "Setting up re-connection monitor....");
        Platform.runLater(() -> connectionEventBus.publish(false));

        // Each call starts its own daemon timer, which tries once a second until a port opens or
        // close() is called. Two calls give two loops.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isExplicitlyClosed()) {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    timer.cancel();
                    return;
                }

                Logger.log("TimingInterface", String.format("Retrying serial port connection... %s %s", config.portPath, baudRate));

                if (selectOpenNewPort()) {
                    Logger.log("TimingInterface", "Port re-opened successfully.");
                    timer.cancel();
                    return;
                }
            }
        }, 1000, 1000);
    }

    /**
     * Tries the configured path first, then other ports whose path matches once trailing digits
     * are removed. config.portPath is changed before each try because startListening opens that
     * path. It is restored if none works and kept on success.
     */
    private boolean selectOpenNewPort() {
        // Re-try opening the same path first.
        if (startListening()) {
            Logger.log("TimingInterface", "Port re-opened successfully to same port path.");
            return true;
        }

        // Ok, wasn't able to open the same port. Try alternate ports that end in a number that match the original.
        String currentPath = config.portPath;
        String currentPrefix = getPortPathWithoutNumbers(currentPath);

        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort p : ports) {
            String pPath = p.getSystemPortPath();
            if (Objects.equals(pPath, currentPath)) {
                continue;
            }

            String pPrefix = getPortPathWithoutNumbers(pPath);
            if (pPrefix.equals(currentPrefix)) {
                try {
                    Logger.log("TimingInterface", String.format("Trying to connect to port path %s.", pPath));
                    config.portPath = pPath;
                    PortHolder.getInstance().set(pPath, SerialPort.getCommPort(pPath));
                    if (startListening()) {
                        Logger.log("TimingInterface", String.format("Port re-opened successfully to new port path %s.", pPath));
                        return true;
                    }
                } catch (Throwable t) {
                    Logger.log("TimingInterface", String.format("Failed to try port path %s.", pPath));
                    t.printStackTrace();
                }
            }
        }
        config.portPath = currentPath;
        return false;
    }

    private static String getPortPathWithoutNumbers(String pPath) {
        // Only trailing digits are removed: "COM12" becomes "COM", while "usb1a" stays as it is.
        return pPath.replaceAll("\\d+$", "");
    }

    /**
     * Subclasses call this with each new start or finish event.
     */
    public void handleNewTimingEvent(TimingEvent event) {
        // Finishes below minTimeMS are dropped with a message: with a minimum of 2000 ms, a 1500
        // ms finish is dropped. Starts always pass. Events are published on the FX thread.
        if (event.type == TimingEvent.TimingEventType.FINISH) {
            if (config.minTimeMS == null || config.minTimeMS <= event.ms) {
                Logger.log("TimingInterface", "New time: " + event.ms);
                Platform.runLater(() -> timesEventBus.publish(event));
            } else {
                Logger.log("TimingInterface", "Ignored time: " + event.ms);
                handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(event.ms)));
            }
        } else {
            Platform.runLater(() -> timesEventBus.publish(event));
        }
    }

    public void updateStats(TimingStats stats) {
        // Publishes on the caller's thread, unlike the other buses.
        timingStatsEventBus.publish(stats);
    }

    /**
     * Subclasses call this to push a status message to the UI.
     */
    public void handleMessage(String message) {
        Platform.runLater(() -> messagesEventBus.publish(message));
    }

    /**
     * If config registers correctly, returns true.
     */
    public abstract boolean startListening();

    /**
     * Subclasses call this from startListening with their command handler. It takes the place of
     * the one an earlier start subscribed, so each command is carried out once.
     */
    void subscribeCommands(Callback<TimingCommand> handler) {
        commandBus.unsubscribe(commandHandler);
        commandBus.subscribe(commandHandler = handler);
    }

    /**
     * The default builds no form and never calls cb.
     */
    public void getConfigUI(Callback<SimpleForm> cb) {

    }

    public void saveState() {

    }


    /**
     * Called when the interface should be shut down entirely.
     */
    public void close() {
        explicitlyClosed = true;
    }

    public boolean isExplicitlyClosed() {
        return explicitlyClosed;
    }

    public void clearListeners() {
        connectionEventBus.clear();
        timesEventBus.clear();
        ignoreLastTimeEventBus.clear();
        messagesEventBus.clear();
        commandBus.clear();
        timingStatsEventBus.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimingInterface that = (TimingInterface) o;
        return this.config.equals(that.config);
    }
}
