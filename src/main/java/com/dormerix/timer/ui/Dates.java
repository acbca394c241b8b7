/*
 * Converts between typed date/time text, a 12-hour display format and the server's ISO-8601
 * strings. parse starts from today's date at midnight, then overrides those values with whatever
 * month, day, year and time the input supplies. The server helpers treat LocalDateTime values as
 * UTC wall-clock time and never shift them.
 */
package com.dormerix.timer.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Objects;

public class Dates {

  /**
   * Display format, for example 1/18/2023 05:50:00PM.
   */
  private static final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
      .appendPattern("M/d/y hh:mm:ssa")
      .toFormatter();

  /**
   * Server format with exactly six fractional digits and +00:00 for a zero offset, for example
   * 2023-01-18T17:50:00.000000+00:00.
   */
  private static final DateTimeFormatter serverFormatter = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
      .appendFraction(ChronoField.NANO_OF_SECOND, 6, 6, true)
      .appendOffset("+HH:mm", "+00:00")
      .toFormatter();

  private static final DateTimeFormatter timeDateOptionalFormatter = new DateTimeFormatterBuilder()
      .appendPattern("M/d")
      .optionalStart()
      .appendPattern("/y")
      .optionalEnd()
      .optionalStart()
      .appendLiteral(' ')
      .optionalEnd()
      .optionalStart()
      .appendPattern("hh:mm:ssa")
      .optionalEnd()
      .optionalStart()
      .appendPattern("h:mm:ssa")
      .optionalEnd()
      .optionalStart()
      .appendPattern("hh:mma")
      .optionalEnd()
      .optionalStart()
      .appendPattern("h:mma")
      .optionalEnd()
      .optionalStart()
      .appendPattern("ha")
      .optionalEnd()
      .toFormatter();

  public static String getDateTimeString() {
    OffsetDateTime now = OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC);
    return now.format(DateTimeFormatter.ISO_DATE_TIME);
  }

  public static LocalDateTime parse(String str, boolean required) {
    LocalDate currentDate = LocalDate.now();
    int month = currentDate.getMonthValue();
    int day = currentDate.getDayOfMonth();
    int year = currentDate.getYear();
    TimeData td = new TimeData();
    // The time starts at hour 0, which the following steps turn into 12 AM. Input with no time
    // therefore gives midnight, and input with no AM or PM keeps AM.
    td.hour12 = 0;
    td.minute = 0;
    td.second = 0;
    if (td.hour12 >= 12) {
      td.end = "PM";
    } else {
      td.end = "AM";
    }
    if (td.hour12 > 12) {
      td.hour12 -= 12;
    } else if (td.hour12 == 0) {
      td.hour12 = 12;
    }

    try {
      // Trace for "1/18/2023 5:50:00PM": splitting on "/" gives 1, 18 and "2023 5:50:00PM". The
      // last part is cut at its space into year 2023 and time text 5:50:00PM, which yields
      // 2023-01-18T17:50. Any parts after the third are ignored.
      if (str.contains("/")) {
        String[] dateParts = str.split("/");
        StringBuilder timePart = new StringBuilder();
        for (int i = 0; i < dateParts.length; i++) {
          String part = dateParts[i];
          if (part.contains(" ")) {
            part = part.toUpperCase();
            if (part.contains(":") || part.contains("AM") || part.contains("PM")) {
              // The first piece stays as the date number; the remaining pieces are joined without
              // spaces to form the time text.
              String[] subParts = part.split(" ");
              part = subParts[0];
              for (int j = 1; j < subParts.length; j++) {
                timePart.append(subParts[j]);
              }
            }
          }
          if (i == 0) {
            month = Integer.parseInt(part);
          } else if (i == 1) {
            day = Integer.parseInt(part);
          } else if (i == 2) {
            year = Integer.parseInt(part);
          }
        }
        if (timePart.length() > 0) {
          td.populate(timePart.toString().trim());
        }
      } else {
        // Without a "/", the whole input is read as a time on today's date, so "5PM" gives today
        // at 17:00.
        td.populate(str.trim());
      }
      
      int hour24;
      // Converts to 24-hour time: PM adds 12 except at 12, and 12 AM becomes 0. Because a missing
      // suffix means AM, "12:30" becomes 00:30.
      if ("PM".equals(td.end) && td.hour12 < 12) {
        hour24 = td.hour12 + 12;
      } else if ("AM".equals(td.end) && td.hour12 == 12) {
        hour24 = 0;
      } else {
        hour24 = td.hour12;
      }
      return LocalDateTime.of(year, month, day, hour24, td.minute, td.second);
    } catch (Exception ex) {
      if (required) {
        throw new IllegalArgumentException(String.format("Input %s does not match expected format (ex: 1/18/2023 5:50:00PM).\n\n" +
            "You can also just enter a time and today's date will be used.", str));
      } else {
        return null;
      }
    }
  }

  public static String format(LocalDateTime dt) {
    return dt.format(formatter);
  }

  /**
   * ISO_DATE_TIME accepts an offset or zone, but LocalDateTime keeps only the clock fields, so no
   * time-zone conversion takes place.
   */
  public static LocalDateTime serverToLocal(String str) {
    return LocalDateTime.parse(str, DateTimeFormatter.ISO_DATE_TIME);
  }
  
  public static String serverToLocalFormat(String str) {
    // The text "None" is treated as no value and gives an empty string.
    if (Objects.equals(str, "None")) {
      return "";
    }
    return serverToLocal(str).format(formatter);
  }

  public static String format(String str) {
    return format(parse(str, true));
  }

  public static String formatForServer(LocalDateTime dt) {
    return dt.atZone(ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME);
  }
  
  public static String formatAsServerFormat(LocalDateTime dt) {
    return dt.atZone(ZoneOffset.UTC).format(serverFormatter);
  }
  
  /**
   * The parsed clock fields are read as UTC to produce epoch milliseconds.
   */
  public static long serverToMS(String serverTime) {
    return serverToLocal(serverTime).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
  }

  private static class TimeData {
    int hour12;
    int minute;
    int second;
    String end;

    /**
     * Strips an AM/PM suffix, then reads up to hour:minute:second split on ":" and range-checks
     * each field. Fields not given keep their earlier values, pieces after the third are ignored,
     * and an hour of 0 passes the check.
     */
    void populate(String str) {
      str = str.toUpperCase();
      if (str.endsWith("PM")) {
        str = str.replace("PM", "");
        end = "PM";
      } else if (str.endsWith("AM")) {
        str = str.replace("AM", "");
        end = "AM";
      }
      String[] parts = str.split(":");
      for (int i = 0; i < parts.length; i++) {
        if (i == 0) {
          hour12 = Integer.parseInt(parts[i]);
          if (hour12 < 0 || hour12 > 12) {
            throw new IllegalArgumentException(String.format("Hour %s is not valid (must be 0-12).", parts[i]));
          }
        } else if (i == 1) {
          minute = Integer.parseInt(parts[i]);
          if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException(String.format("Minute %s is not valid (must be 0-59).", parts[i]));
          }
        } else if (i == 2) {
          second = Integer.parseInt(parts[i]);
          if (second < 0 || second > 59) {
            throw new IllegalArgumentException(String.format("Second %s is not valid (must be 0-59).", parts[i]));
          }
        }
      }
    }
  }

}
