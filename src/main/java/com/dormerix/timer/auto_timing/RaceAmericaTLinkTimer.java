/*
 * Converts CR-terminated "A" and "B" serial messages carrying device millisecond stamps into start
 * and finish events, pairing each finish with the oldest pending start. Besides the FIFO of
 * pending starts, usedStartTimes keeps consumed and discarded starts in order, so
 * IGNORE_PREV_FINISH can put the most recent one back. The command handler and the serial listener
 * share both lists and deviceOffsetMS, the device-minus-computer difference used to stamp manual
 * commands on the device clock. Each list change is followed by updateStats with the pending
 * count.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class RaceAmericaTLinkTimer extends TimingInterface {
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Starts taken by a finish or discarded by IGNORE_PREV_START, oldest first; only
     * CLEAR_ALL_STARTS empties it.
     */
    private final LinkedList<Long> usedStartTimes = new LinkedList<>();
    private long lastFinishMS = 0;
    private long deviceOffsetMS = 0; // the device's clock minus this computer's, as of its last message

    public RaceAmericaTLinkTimer(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        final SerialPort port = this.openPort();
        if (port == null) {
            return false;
        }

        if (amListening) {
            Logger.log("RaceAmericaTLinkTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }

        subscribeCommands(command -> {
            switch (command.type) {
                case IGNORE_PREV_START: // Stop and discard
                    // The discarded start goes into usedStartTimes, so a following
                    // IGNORE_PREV_FINISH restores this start rather than the last finished one.
                    Long startMS = this.startTimes.pollLast();
                    if (startMS != null) {
                        usedStartTimes.add(startMS);
                    }
                    this.updateStats(new TimingStats(this.startTimes.size()));
                    break;
                case IGNORE_PREV_FINISH:
                    startMS = this.usedStartTimes.pollLast();
                    if (startMS != null) {
                        // The restored start goes on the tail, so while other starts are pending
                        // it is paired after them, not before.
                        this.startTimes.add(startMS);
                    }
                    this.updateStats(new TimingStats(this.startTimes.size()));
                    break;
                case MANUAL_START:
                    // Manual stamps add the last offset seen so they match device stamps; with no
                    // message yet the offset is 0.
                    this.triggerStart(System.currentTimeMillis() + deviceOffsetMS);
                    break;
                case MANUAL_FINISH:
                    this.triggerFinish(System.currentTimeMillis() + deviceOffsetMS);
                    break;
                case CLEAR_ALL_STARTS:
                    this.startTimes.clear();
                    this.usedStartTimes.clear();
                    this.updateStats(new TimingStats(0));
                    break;
            }
        });

        port.addDataListener(new SerialPortDataListener() {
            final List<Byte> bytes = new ArrayList<>();
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    RaceAmericaTLinkTimer.this.handleClosed();
                    return;
                }
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    byte[] newBytes = new byte[port.bytesAvailable()];

                    int read = port.readBytes(newBytes, newBytes.length);
                    for (int i = 0; i < read; i++) {
                        bytes.add(newBytes[i]);
                        if (newBytes[i] == (byte) 13) { // CR is RaceAmericas message terminator
                            byte[] toConvert = new byte[bytes.size()];
                            for (int idx = 0; idx < bytes.size(); idx++) {
                                toConvert[idx] = bytes.get(idx);
                            }
                            // The regex removes the terminator and any embedded CRs; a message of
                            // only CR or whitespace becomes empty and is skipped without touching
                            // lastFinishMS.
                            String message = new String(toConvert).replaceAll("\\r", "").trim();

                            if (!message.isEmpty()) {
                                long rtcTimeMs = System.currentTimeMillis();
                                System.out.println("GOT MESSAGE " + message);
                                // Messages starting with anything other than A or B are printed
                                // and otherwise ignored.
                                if (message.startsWith("A")) {
                                    // replace removes every A, so "A12345" parses as 12345;
                                    // parseInt limits stamps to the int range, and a larger or
                                    // non-numeric value throws to the outer catch, which drops the
                                    // message.
                                    long sensorOnMs = Integer.parseInt(message.replace("A", ""));
                                    deviceOffsetMS = sensorOnMs - rtcTimeMs;
                                    // Start debounce compares device stamps against the newest
                                    // pending start only, so finished or discarded starts don't
                                    // count.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (sensorOnMs - getLastStartMS())) {
                                        handleMessage("Extra start ignored - less than debounce.");
                                    } else {
                                        triggerStart(sensorOnMs);
                                    }
                                } else if (message.startsWith("B")) {
                                    // Finish debounce is checked on this computer's clock before
                                    // the B value is parsed, so a rejected finish leaves
                                    // deviceOffsetMS unchanged.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (rtcTimeMs - lastFinishMS)) {
                                        handleMessage("Extra finish ignored - less than debounce.");
                                    } else {
                                        try {
                                            long sensorOnMs = Integer.parseInt(message.replace("B", ""));
                                            deviceOffsetMS = sensorOnMs - rtcTimeMs;
                                            triggerFinish(sensorOnMs);
                                        } catch (NoSuchElementException ignored) {
                                            handleMessage("Finish ignored - no corresponding start.");
                                        }
                                        // Set even when the finish found no start, so that finish
                                        // still holds off the next one.
                                        lastFinishMS = rtcTimeMs;
                                    }
                                }
                            }
                            bytes.clear();
                        }
                    }
                } catch (Throwable e) {
                    // Any failure prints the trace and drops the partial message; bytes after the
                    // failing CR in the same read are lost too.
                    e.printStackTrace();
                    bytes.clear();
                }
            }
        });

        this.amListening = true;
        return true;
    }

    private void triggerStart(long timeMS) {
        this.startTimes.add(timeMS);
        this.handleNewTimingEvent(TimingEvent.createStarted());
        this.updateStats(new TimingStats(this.startTimes.size()));
    }

    private void triggerFinish(long finishMS) {
        try {
            // pop takes the oldest pending start and throws on an empty list, which the catch
            // turns into a message; no min time check applies here.
            Long toRemove = this.startTimes.pop();
            int elapsedTime = (int) (finishMS - toRemove);
            this.handleNewTimingEvent(new TimingEvent(elapsedTime));
            this.updateStats(new TimingStats(this.startTimes.size()));
            // Recorded only after a successful pairing, so IGNORE_PREV_FINISH can reopen exactly
            // this start.
            this.usedStartTimes.add(toRemove);
        } catch (NoSuchElementException ignored) { // A finish with no start
            handleMessage("Finish ignored - no corresponding start.");
        }
    }

    private long getLastStartMS() {
        Long lastStartMS = this.startTimes.peekLast();
        if (lastStartMS != null) {
            return lastStartMS;
        }
        // Device stamps are ints, so sensorOnMs minus this is at least 0, and for any non-negative
        // stamp at least 2,147,483,648, which lets the first start pass any debounce below that.
        return Integer.MIN_VALUE; // Before any time the device stamps, won't trigger
    }
}
