/*
 * A start or a finish reported by a timing source, with optional server id, elapsed milliseconds
 * and event id; finishes carry the time, and starts built here leave it null. toReadable renders
 * an event for display, and createLocalId hands out negative ids for events made locally.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;

public class TimingEvent {
    public final Long remoteId; // nullable
    public final Integer ms; // nullable
    public final Long eventId; // nullable
    public final TimingEventType type;

    // for display
    public UIRunResult appliedToRunResult;

    /**
     * Starts at -1 and is only ever decremented.
     */
    private static transient long idCounter = -1;

    /**
     * Shorthand for a finish that has only a time, with every id null.
     */
    public TimingEvent(Integer ms) {
        this.remoteId = null;
        this.ms = ms;
        this.type = TimingEventType.FINISH;
        this.eventId = null;
    }

    public TimingEvent(Long remoteId, Integer ms, Long eventId, TimingEvent.TimingEventType type) {
        this.remoteId = remoteId;
        this.ms = ms;
        this.eventId = eventId;
        this.type = type;
    }

    private TimingEvent(TimingEventType type) {
        this(null, null, null, type);
    }

    public static TimingEvent createStarted() {
        return new TimingEvent(TimingEventType.START);
    }

    /**
     * Gives "Start", or "Finish" followed by the duration formatted as a single number, e.g. for a
     * finish built with 62345 ms.
     */
    public String toReadable() {
        String r = "";
        switch (type) {
            case START -> {
                r += "Start";
            }
            case FINISH -> {
                r += "Finish";
                r += " " + Durations.humanReadableFormat(ms, Durations.Format.SingleNumber);
            }
        }

        return r;
    }

    /*
        Returns a new, ever-decreasing negative id for locally created events.
     */
    public static long createLocalId() {
        // The first call returns -2, then -3, and so on down.
        idCounter--;
        return idCounter;
    }

    public enum TimingEventType {
        START, FINISH
    }
}
