/*
 * Builds the result tables for one configuration: one table per day when scoring by day, otherwise
 * one table for all of the data.
 */
package com.dormerix.timing_core.lib;

import java.util.ArrayList;
import java.util.List;

public class TimingTable {
    public TimingTableConfig config; // config representing how the table should be configured
    public List<Table> tables = new ArrayList<>(1);
    public TimingTable(TimingTableConfig config, TimingData timingData) {
        this.config = config;
        if (config.shouldScoreByDay) {
            List<TimingData> timingDataList = timingData.splitByDay(config);
            if (!timingDataList.isEmpty()) {
                // one table per day
                for (TimingData td : timingDataList) {
                    tables.add(new Table(config, td));
                }
            } else {
                // If no day survives the split, because no run has a timestamp or the date filter
                // rejects every day, a single table over the unsplit data is used instead.
                tables.add(new Table(config, timingData));
            }
        } else {
            tables.add(new Table(config, timingData));
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Each table's text is followed by a newline, including the last.
        for (Table t : tables) {
            result.append(t.toString());
            result.append("\n");
        }
        return result.toString();
    }
}
