/*
 * Decodes carriage-return-terminated lines from a serial timer into TimingEvents. Bytes are
 * buffered until a carriage return, and everything up to the last byte equal to -128 is dropped.
 * Lines containing "Performance" are skipped, and the rest is reversed, parsed as an integer and
 * passed to handleNewTimingEvent.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

public class JACircuits extends TimingInterface {
  public JACircuits(AutoTimingConfig timingConfig) {
      super(timingConfig, 9600);
  }

    @Override
    public boolean startListening() {
        // Opening happens before the amListening check, so a failed open returns false even on a
        // repeated call.
        SerialPort port = openPort();
        if (port == null) {
            // Opening a port the first time failed.
            return false;
        }

        if (amListening) {
            Logger.log("JACircuits", "Warning! Tried to start listening when already listening.");
            return true;  // If there is an open port already, return true.
        }

        port.addDataListener(new SerialPortDataListener() {
            // Line buffer kept across serial events, so a line split over several reads is joined
            // before decoding.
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
                    byte[] newData = new byte[port.bytesAvailable()];
                    int numRead = port.readBytes(newData, newData.length);
                    totalRead += numRead;

                    for (int i = 0; i < numRead; i++) {
                        bytes.add(newData[i]);

                        if (newData[i] == '\r') {
                            byte[] send = new byte[bytes.size()];
                            // Index of the last -128 byte in the line; the copy below starts just
                            // after it, and the marker itself stays zero in send.
                            int startingPoint = 0;
                            for (int j = 0; j < bytes.size(); j++) {
                                // Bytes up to the last -128 marker stay zero; trim() strips them below.
                                if (bytes.get(j) == (byte)-128) {
                                    startingPoint = j;
                                }
                            }

                            for (int j = startingPoint + 1; j < bytes.size(); j++) {
                                send[j] = bytes.get(j);
                            }

                            String m = new String(send).replaceAll("\\r", "").trim();
                            System.out.println("Timer Message: " + m);

                            // Lines containing "Performance" are not treated as times and produce
                            // no event.
                            if (!m.contains("Performance")) {
                                // Example: the text "0321" reverses to "1230" and parses to 1230,
                                // which becomes the TimingEvent value.
                                m = new StringBuilder(m).reverse().toString();
                                int t = Integer.parseInt(m);
                                TimingEvent te = new TimingEvent(t);
                                handleNewTimingEvent(te);
                            }

                            bytes.clear();
                            totalRead = 0;
                        }
                    }
                } catch (Throwable ex) {
                    // A parse failure, such as a non-numeric line, lands here and discards the
                    // buffered line; bytes after it in the same read begin a new line.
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
