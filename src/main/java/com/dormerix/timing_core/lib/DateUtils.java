/*
 * Parses ISO-style dates into a year, month and day and converts them to epoch milliseconds with
 * hand-written calendar arithmetic.
 */
package com.dormerix.timing_core.lib;

public class DateUtils {
    /**
     * Keeps the text before the first "T"; a string without a "T" is returned whole.
     */
    public static String isoDateTimeToDayString(String isoDateTime) {
        return isoDateTime.split("T")[0];
    }

    public static ParsedDate parseISODateTimeString(String isoDateTime) {
        return parseDateTimeString(isoDateTimeToDayString(isoDateTime));
    }

    /**
     * Expects at least three dash-separated integers in year, month, day order; fewer parts throw
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public static ParsedDate parseDateTimeString(String dateTime) {
        ParsedDate parsedDate = new ParsedDate();
        String[] parts = dateTime.split("-");
        parsedDate.year = Integer.parseInt(parts[0]);
        parsedDate.month = Integer.parseInt(parts[1]);
        parsedDate.day = Integer.parseInt(parts[2]);

        return parsedDate;
    }
    public static class ParsedDate {
        public int year;
        public int month;
        public int day;

        // Computed by hand so the result does not depend on any time zone
        public long toEpochMillis() {
            return daysSinceEpoch() * 24L * 60L * 60L * 1000L;
        }
        /**
         * Counts whole years since 1970, then the whole months of this year, then the days before
         * this one; e.g. 1972-03-01 gives 365 + 365 + 31 + 29 + 0 = 790.
         */
        private int daysSinceEpoch() {
            int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            if (isLeapYear(year)) {
                monthDays[1] = 29;
            }

            int days = 0;
            for (int y = 1970; y < year; y++) {
                days += isLeapYear(y) ? 366 : 365;
            }

            for (int m = 0; m < month - 1; m++) {
                days += monthDays[m];
            }

            days += day - 1;

            return days;
        }

        private static boolean isLeapYear(int year) {
            // Gregorian rule: every fourth year is a leap year, except century years that are not
            // divisible by 400.
            return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
        }
    }
}
