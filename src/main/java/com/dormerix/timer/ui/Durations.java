package com.dormerix.timer.ui;

import java.util.Locale;

public class Durations {
  public enum Format {
    HMS, // "1h 2m 30.5s", "45.123s"
    SingleNumber // seconds with three decimals, "45.123"
  }

  // Both forms read back through ParsedTime to the same milliseconds.
  public static String humanReadableFormat(Integer ms, Format format) {
    if (ms == null) {
      return "";
    }
    if (format == Format.SingleNumber) {
      return String.format(Locale.ROOT, "%d.%03d", ms / 1000, ms % 1000);
    }
    StringBuilder result = new StringBuilder();
    int hours = ms / 3600000;
    int minutes = ms / 60000 % 60;
    if (hours > 0) {
      result.append(hours).append("h ");
    }
    if (hours > 0 || minutes > 0) {
      result.append(minutes).append("m ");
    }
    String seconds = String.format(Locale.ROOT, "%d.%03d", ms / 1000 % 60, ms % 1000);
    result.append(seconds.replaceAll("\\.?0+$", "")).append("s");
    return result.toString();
  }
}
