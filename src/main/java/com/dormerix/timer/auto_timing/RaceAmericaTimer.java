/*
 * Reads CR-terminated serial messages that each carry a finished elapsed time and passes every one
 * straight to handleNewTimingEvent, with no start queue and no command handling. Bytes gather
 * across serial events until a CR arrives. Only the part after the last 0x80 marker byte is
 * decoded, and its digits are reversed before parsing.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

public class RaceAmericaTimer extends TimingInterface {
    public RaceAmericaTimer(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        final SerialPort port = this.openPort();
        if (port == null) {
            return false;
        }

        if (amListening) {
            Logger.log("RaceAmericaTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }

        port.addDataListener(new SerialPortDataListener() {
            final List<Byte> bytes = new ArrayList<>(20);
            int totalRead;

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    RaceAmericaTimer.this.handleClosed();
                    return;
                }
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    byte[] newBytes = new byte[port.bytesAvailable()];

                    int read = port.readBytes(newBytes, newBytes.length);
                    totalRead += read;
                    for (int i = 0; i < read; i++) {
                        bytes.add(newBytes[i]);
                        if (newBytes[i] == (byte) 13) {
                            // Read the message array from the Lists to actual array for conversion
                            byte[] toConvert = new byte[bytes.size()];
                            // Finds the last byte equal to -128 (0x80); with none the index stays
                            // 0, and copying from index 1 then drops the first byte as well.
                            int markerIndex = 0;
                            for (int idx = 0; idx < bytes.size(); idx++) {
                                if (bytes.get(idx) == (byte) -128) {
                                    markerIndex = idx;
                                }
                            }
                            // Skipped positions stay zero bytes, which become NUL characters that
                            // trim removes along with surrounding whitespace.
                            for (int idx = markerIndex+1; idx < bytes.size(); idx++) {
                                toConvert[idx] = bytes.get(idx);
                            }
                            String message = new String(toConvert).replaceAll("\\r", "").trim();

                            System.out.println("Timer Message: " + message);
                            // Digits are reversed before parsing: a message of "4321" gives 1234;
                            // any non-digit left over makes parseInt throw, and the catch drops
                            // the message.
                            int elapsedTime = Integer.parseInt(new StringBuilder(message).reverse().toString());
                            RaceAmericaTimer.this.handleNewTimingEvent(new TimingEvent(elapsedTime));
                            bytes.clear();
                            totalRead = 0;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure prints the trace and discards the buffered bytes; bytes after
                    // the failing CR in the same read are lost too.
                    e.printStackTrace();
                    bytes.clear();
                    totalRead = 0;
                }
            }
        });

        this.amListening = true;
        return true;
    }
}
