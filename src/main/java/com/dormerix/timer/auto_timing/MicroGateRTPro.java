/*
 * Turns CR-terminated serial records from a timing device into start and finish events. Pending
 * starts sit in a FIFO queue, so each finish is paired with the oldest unmatched start.
 * startListening registers a command handler and a serial listener, and both read and change
 * startTimes and deviceOffsetMS, so manual commands and device records act on the same queue.
 * Device records carry their own timestamp, and the offset from this computer's clock stamps
 * manual commands on the device's clock too. Each change to the queue is followed by updateStats
 * with the new pending count.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class MicroGateRTPro extends TimingInterface {
    /**
     * Pending start stamps in device time: new starts go on the tail, finishes take the head, and
     * IGNORE_PREV_START drops the tail.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * This computer's clock time of the last finish that passed debounce, whether or not it was
     * paired; 0 lets the first finish through.
     */
    private long lastFinishMS = 0;
    private long deviceOffsetMS = 0; // the device's clock minus this computer's, as of its last message

    public MicroGateRTPro(AutoTimingConfig config) {
        super(config, 2400);
    }

    @Override
    public boolean startListening() {
        final SerialPort port = this.openPort();
        if (port == null) {
            return false;
        }

        // The port is opened before this check, so a repeated call still calls openPort and then
        // returns true without adding a second listener or command handler.
        if (amListening) {
            Logger.log("MicroGateRTPro", "Warning! Tried to start listening when already listening.");
            return true;
        }

        subscribeCommands(command -> {
            switch (command.type) {
                case IGNORE_PREV_START: // Stop and discard
                    this.startTimes.pollLast();
                    this.updateStats(new TimingStats(this.startTimes.size()));
                    break;
                case MANUAL_START:
                    // Manual stamps add the last known offset so they line up with device stamps;
                    // before any record arrives the offset is 0 and plain computer time is used.
                    this.triggerStart(System.currentTimeMillis() + deviceOffsetMS);
                    break;
                case MANUAL_FINISH:
                    this.triggerFinish(System.currentTimeMillis() + deviceOffsetMS);
                    break;
                case CLEAR_ALL_STARTS:
                    this.startTimes.clear();
                    this.updateStats(new TimingStats(0));
                    break;
            }
        });

        port.addDataListener(new SerialPortDataListener() {
            // Holds bytes across serial events until a CR arrives, because one record can be split
            // over several reads.
            final List<Byte> bytes = new ArrayList<>(20);
            int totalRead;

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    MicroGateRTPro.this.handleClosed();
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
                        // Byte 13 (CR) ends a record; bytes after it in the same read begin the
                        // next record.
                        if (newBytes[i] == (byte) 13) {
                            // Read the message array from the Lists to actual array for conversion
                            byte[] toConvert = new byte[bytes.size()];
                            for (int idx = 0; idx < bytes.size(); idx++) {
                                toConvert[idx] = bytes.get(idx);
                            }
                            // trim drops the CR and any other leading or trailing control or space
                            // characters before the fixed column offsets are applied.
                            String message = new String(toConvert).trim();
                            if (message.startsWith("R")) {
                                // Fixed columns: 23–28 hold the code, 29–38 the time as
                                // hhmmsstttt, 39–46 the date as ddmmyyyy; a shorter record throws
                                // and is discarded by the catch below.
                                String vAcode = message.substring(23, 29);
                                String time = message.substring(29, 39);
                                String date = message.substring(39, 47);
                                int hh = Integer.parseInt(time.substring(0,2));
                                int mm = Integer.parseInt(time.substring(2,4));
                                int ss = Integer.parseInt(time.substring(4,6));
                                int tt = Integer.parseInt(time.substring(6,10));
                                int day = Integer.parseInt(date.substring(0,2));
                                int month = Integer.parseInt(date.substring(2,4));
                                int year = Integer.parseInt(date.substring(4,8));
                                // tttt is in ten-thousandths of a second, so a value of 1234 gives
                                // 0.1234 s, about 123,400,000 ns, which becomes 123 ms once
                                // converted to epoch millis.
                                LocalDateTime localDateTime = LocalDateTime.of(year, month, day, hh, mm, ss, (int) ((tt / 10000.0) * 1000000000));
                                // The device's fields are read as if they were UTC, so sensorOnMs
                                // is only comparable with other device stamps and with computer
                                // times shifted by deviceOffsetMS.
                                long sensorOnMs = localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
                                long rtcTimeMs = System.currentTimeMillis();
                                // Updated on every R record, start or finish, so manual commands
                                // use the most recent device-minus-computer difference.
                                deviceOffsetMS = sensorOnMs - rtcTimeMs;

                                // Only the code 000000 counts as a start; every other code is
                                // handled as a finish.
                                if (vAcode.equals("000000")) { // Start
                                    // Start debounce compares device stamps: with 500 ms debounce
                                    // and a pending start at 10,000, a start at 10,300 is ignored
                                    // and one at 10,600 is accepted.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (sensorOnMs - getLastStartMS())) {
                                        handleMessage("Extra start ignored - less than debounce.");
                                    } else {
                                        triggerStart(sensorOnMs);
                                    }
                                } else { // Finish
                                    // Finish debounce uses arrival time on this computer, not
                                    // device stamps, measured from the last finish that passed
                                    // this check.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (rtcTimeMs - lastFinishMS)) {
                                        handleMessage("Extra finish ignored - less than debounce.");
                                    } else {
                                        try {
                                            triggerFinish(sensorOnMs);
                                        } catch (NoSuchElementException ignored) {
                                            handleMessage("Finish ignored - no corresponding start.");
                                        }
                                        // Set even when the finish was rejected for having no
                                        // start or being under min time, so such finishes still
                                        // hold off the next one.
                                        lastFinishMS = rtcTimeMs;
                                    }
                                }
                            }
                            bytes.clear();
                            totalRead = 0;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, such as a short record or a non-numeric field, prints the trace
                    // and drops the partial record; unprocessed bytes left in this read are lost
                    // as well.
                    e.printStackTrace();
                    bytes.clear();
                    totalRead = 0;
                }
            }
        });

        this.amListening = true;
        return true;
    }

    /**
     * Appends a start stamp, announces it and reports the new pending count.
     */
    private void triggerStart(long timeMS) {
        this.startTimes.add(timeMS);
        this.handleNewTimingEvent(TimingEvent.createStarted());
        this.updateStats(new TimingStats(this.startTimes.size()));
    }

    /**
     * Pairs the finish with the oldest pending start; a run shorter than minTimeMS leaves that
     * start queued for a later finish and the count unchanged.
     */
    private void triggerFinish(long finishMS) {
        Long toRemove = this.startTimes.peekFirst();
        if (toRemove == null) {
            handleMessage("Finish ignored - no corresponding start.");
            return;
        }

        // The device-millisecond difference is narrowed to int, which holds runs up to about 24.8
        // days.
        int elapsedTime = (int) (finishMS - toRemove);

        if (this.config.minTimeMS != null && this.config.minTimeMS > elapsedTime) {
            handleMessage("Finish ignored - less than min time.");
        } else {
            this.startTimes.pop();
            this.handleNewTimingEvent(new TimingEvent(elapsedTime));
            this.updateStats(new TimingStats(this.startTimes.size()));
        }
    }

    private long getLastStartMS() {
        Long lastStartMS = this.startTimes.peekLast();
        if (lastStartMS != null) {
            return lastStartMS;
        }
        // With an empty queue the gap is the new start's whole epoch value, so the first start
        // passes any debounce smaller than that.
        return 0; // Start of epoch, won't trigger
    }
}
