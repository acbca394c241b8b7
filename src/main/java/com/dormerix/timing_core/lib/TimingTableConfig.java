package com.dormerix.timing_core.lib;

import java.util.List;

/**
 * TimingTable reads shouldScoreByDay, and splitByDay reads dateFilter. A null dateFilter keeps
 * every day.
 */
public class TimingTableConfig {
    public boolean populateRunResultSummariesByID;
    public boolean shouldScoreByDay;
    public boolean mobileMode;
    public TimingDateFilter dateFilter;
    public boolean doSorting;
    public List<SortConfig> sorts;
    public String useModifierType;
    public boolean ignoreNoTime;     // whether to leave entries with no time out of the output
    public boolean showRawScoreValues;
    public boolean showVehicle;
    public boolean showPlace;
    public boolean showPlaceDiff;
    public boolean showOverallPlace;
    public boolean showOverallDiff;
    public Integer limitRunCount; // limit the output to this number of runs
    public boolean disableExtraCellInfo;
    public boolean setupPreReqsForFunStats;
    public String fastestTimeBackgroundColor;
    public String fastestTimeTextColor;
    public String fastestTimeInGroupBackgroundColor;
    public String fastestTimeInGroupTextColor;
}
