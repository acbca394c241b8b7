/*
 * Matches a parsed date against an optional year, month and day, where each null field accepts any
 * value.
 */
package com.dormerix.timing_core.lib;

import java.time.format.DateTimeParseException;

public class TimingDateFilter {
    public Integer filterYear;
    public Integer filterMonth;    // optional
    public Integer filterDay;      // optional

    public TimingDateFilter() {}
    public TimingDateFilter(Integer filterYear, Integer filterMonth, Integer filterDay) {
        this.filterYear = filterYear;
        this.filterMonth = filterMonth;
        this.filterDay = filterDay;
    }

    public boolean matches(String isoDateTime) {
        // A null string never matches; any other string is parsed as an ISO date-time before the
        // comparison.
        if (isoDateTime == null) return false;
        DateUtils.ParsedDate parsedDate = DateUtils.parseISODateTimeString(isoDateTime);
        return matches(parsedDate);
    }

    public boolean matches(DateUtils.ParsedDate parsedDate) {
        // null dates never match
        if (parsedDate == null) return false;
        try {
            // Each set field must equal the date's field, so a filter with only the month set
            // accepts that month in any year and on any day.
            if (this.filterYear != null && this.filterYear.intValue() != parsedDate.year) return false;
            if (this.filterMonth != null && this.filterMonth.intValue() != parsedDate.month) return false;
            if (this.filterDay != null && this.filterDay.intValue() != parsedDate.day) return false;
        } catch (DateTimeParseException e) {
            // TODO -- log error
            e.printStackTrace();
            // A parse exception is reported as a non-match.
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints day-month-year, with unset fields shown as the text null.
        return String.format("%s-%s-%s", filterDay, filterMonth, filterYear);
    }
}
