/*
 * Read-only view of an event schema for display, which parses its ISO offset timestamps on each
 * call. toString joins the name with the formatted date range built by getDisplayDates.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEvent {
    @NotNull
    private final EventSchema event;
    private transient List<UICompClass> compClassesCached;

    /**
     * Month, day and year without zero padding, separated by slashes.
     */
    private static final DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("M/d/y").toFormatter();

    private UIEvent() {
        this.event = null;
    }

    public UIEvent(EventSchema event) {
        this.event = event;
    }


    public long getId() {
        return event.getId();
    }

    public String getName() {
        return event.getName();
    }

    public String getLocationName() {
        return event.getLocationName();
    }

    public EventTypeSchema getType() {
        return event.getType();
    }

    public OffsetDateTime getStartDateTime() {
        // Parsed fresh on every call. A string without an offset fails to parse and throws.
        return OffsetDateTime.parse(event.getStartDate());
    }

    public OffsetDateTime getEndDateTime() {
        return OffsetDateTime.parse(event.getEndDate());
    }

    @Override
    public String toString() {
        String out = "";
        String name = event.getName();
        // An empty or null name is skipped, so the result then starts with the space from
        // getDisplayDates.
        if (name != null && name.length() > 0) {
            out += name;
        }
        out += getDisplayDates();
        return out;
    }

    public String getDisplayDates() {
        String out = "";
        String ds = formatDate(event.getStartDate());
        String de = formatDate(event.getEndDate());
        // Dates are compared after formatting, so a start and end on the same calendar day, each
        // in its own offset, show as one date. Otherwise the two dates are joined by an arrow. The
        // result always begins with a space.
        if (Objects.equals(ds, de)) {
            out += " " + ds;
        } else {
            out += " " + ds + " → " + de;
        }
        return out;
    }

    public List<EventPaymentOptionSchema> getPaymentOptions() {
        return event.getPaymentOptions();
    }

    private String formatDate(String oddt) {
        return OffsetDateTime.parse(oddt).format(formatter);
    }

}
