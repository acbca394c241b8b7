/*
 * A filter on run results that combines an optional calendar date with a state rule. stateFilter
 * keeps only results whose state equals it; failing that, stateFilterNotEquals drops results whose
 * state equals it. toString returns display, which is what the combo box shows.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;

import java.time.OffsetDateTime;
import java.util.Objects;

public class TimesFilterOption {
  private final TimingDateFilter dateFilter;
  private final String stateFilter;
  private final String stateFilterNotEquals;
  public final String display;

  /**
   * Builds a named option with no date filter, used by the static factories.
   */
  private TimesFilterOption(String display, String stateFilter, String stateFilterNotEquals) {
    this.dateFilter = null;
    this.stateFilter = stateFilter;
    this.stateFilterNotEquals = stateFilterNotEquals;
    this.display = display;
  }

  /**
   * Matches the year, month and day of the given date-time in its own offset. display is the local
   * date in yyyy-MM-dd form.
   */
  public TimesFilterOption(OffsetDateTime dateTime, String stateFilter, String stateFilterNotEquals) {
    dateFilter = new TimingDateFilter();
    dateFilter.filterYear = dateTime.getYear();
    dateFilter.filterMonth = dateTime.getMonthValue();
    dateFilter.filterDay = dateTime.getDayOfMonth();
    display = dateTime.toLocalDate().toString();
    this.stateFilter = stateFilter;
    this.stateFilterNotEquals = stateFilterNotEquals;
  }

  public static TimesFilterOption createDefaultFilter() {
    return new TimesFilterOption("Default View", null, "T");
  }

  public static TimesFilterOption createAllFilter() {
    return new TimesFilterOption("All Times", null, null);
  }

  public static TimesFilterOption createTossedOutFilter() {
    return new TimesFilterOption("Tossed Out", "T", null);
  }

  /**
   * Of the factories, only the All Times option has all three filters null.
   */
  public boolean isForAll() {
    return dateFilter == null && stateFilter == null && stateFilterNotEquals == null;
  }

  /**
   * The date is checked first, and stateFilter overrides stateFilterNotEquals if both are set. For
   * example, the default (null, "T") rejects state "T" but accepts a null or any other state.
   */
  public boolean matches(UIRunResult result) {
    if (dateFilter != null && !dateFilter.matches(result.getWhen())) {
      return false;
    }
    if (stateFilter != null) {
      return Objects.equals(stateFilter, result.getState());
    } else if (stateFilterNotEquals != null) {
      return !Objects.equals(stateFilterNotEquals, result.getState());
    }
    return true;
  }

  @Override
  public String toString() {
    return display;
  }
}
