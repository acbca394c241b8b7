/*
 * Reads text lines from a serial timer and turns each result into a TimingEvent. Incoming bytes
 * are buffered until a carriage return, and the line is then trimmed. Lines reading "Start" are
 * dropped, and the ignore-time line publishes on ignoreLastTimeEventBus. Any other non-empty line
 * is parsed as a decimal number scaled by 1000 and passed to handleNewTimingEvent.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class FarmTekPolaris extends TimingInterface {
    public FarmTekPolaris(AutoTimingConfig timingConfig) {
        super(timingConfig, 1200);
    }

    @Override
    public boolean startListening() {
        // The port is opened before the amListening check, so even a repeated call returns false
        // if the port cannot be opened.
        SerialPort port = openPort();
        if (port == null) {
            // Opening a port the first time failed.
            return false;
        }

        if (amListening) {
            Logger.log("FarmTekPolaris", "Warning! Tried to start listening when already listening.");
            return true;  // If there is an open port already, return true.
        }

        port.addDataListener(new SerialPortDataListener() {
            // Buffer for the current line; it persists across serial events, so a line split over
            // several reads is reassembled.
            final List<Byte> bytes = new ArrayList<>(20);
            int totalRead = 0;

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    handleClosed();
                    return;
                }
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    // Reads only what is available now; one read can end mid-line or hold several
                    // lines, each handled as its carriage return is reached.
                    byte[] newData = new byte[port.bytesAvailable()];
                    int numRead = port.readBytes(newData, newData.length);
                    totalRead += numRead;

                    for (int i = 0; i < numRead; i++) {
                        bytes.add(newData[i]);

                        if (newData[i] == '\r') {
                            byte[] send = new byte[bytes.size()];
                            for (int j = 0; j < bytes.size(); j++) {
                                send[j] = bytes.get(j);
                            }

                            String m = new String(send).replaceAll("\\r", "").trim();
                            System.out.println("Timer Message: " + m);

                            if (!m.equals("Start")) {
                                // The ignore command is published through Platform.runLater, so
                                // listeners get it on the JavaFX application thread, while timing
                                // events below are passed on directly from the serial callback.
                                if (m.equals("^ IGNORE TIME ^")) {
                                    // Timer is sending an ignore time command.
                                    Platform.runLater(() -> ignoreLastTimeEventBus.publish(null));
                                } else {
                                    // Example: "12.5(M)" becomes "12.5", then 12.5 * 1000 = 12500;
                                    // the int cast truncates any fraction left after scaling.
                                    m = m.replace("(M)", "");
                                    if (!m.isEmpty()) {
                                        int t = (int) (Double.parseDouble(m) * 1000);
                                        TimingEvent te = new TimingEvent(t);
                                        handleNewTimingEvent(te);
                                    }
                                }
                            }

                            bytes.clear();
                            totalRead = 0;
                        }
                    }
                } catch (Throwable ex) {
                    // A failed read or an unparsable line discards the whole buffered line, and
                    // later bytes in the same read start a new line.
                    ex.printStackTrace();
                    bytes.clear();
                    totalRead = 0;
                }
            }
        });
        amListening = true;
        return true;
    }
}
