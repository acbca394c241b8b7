/*
 * Lists the kinds of columns that a results table can show.
 */
package com.dormerix.timing_core.lib;

public enum ColType {
    ENTRY_NUMBER,
    CLASS,
    DRIVER_NAME,
    CO_DRIVER_NAME,
    TOTAL_TIME,
    BEST_TIME,
    RUN,
    VEHICLE,
    PLACE_CLASS,
    PLACE_OVERALL,
    DIFF_PLACE,
    DIFF_OVERALL;
}
