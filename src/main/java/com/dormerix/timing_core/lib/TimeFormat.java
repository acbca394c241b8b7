/*
 * Turns millisecond times into second strings for table cells, either as plain seconds cut to at
 * most three decimals or with penalty counts and penalty time appended.
 */
package com.dormerix.timing_core.lib;

import java.util.Map;

public class TimeFormat {
    /**
     * Starts with the raw time in seconds. Non-manual penalty counts are joined as count then
     * type, in the map's iteration order. With showBoth the counts go in parentheses; otherwise
     * they follow "+".
     */
    public static String formatWithPenalty(int raw_time_ms, int penalties_ms, Map<String, Integer> penaltyCounts, boolean showBoth) {
        StringBuilder str = new StringBuilder(TimeFormat.toSeconds(raw_time_ms) + "s");
        boolean hasCounts = false;

        StringBuilder penalties = new StringBuilder();
        if (penaltyCounts != null) {
            for (Map.Entry<String,Integer> penaltyCountKV : penaltyCounts.entrySet()) {
                String type = penaltyCountKV.getKey();
                // Manual penalties are not listed as counts
                if (!type.equals(PenaltySummary.MANUAL)) {
                    hasCounts = true;
                    penalties.append(penaltyCountKV.getValue()).append(type);
                }
            }
        }

        if (hasCounts) {
            if (showBoth) {
                str.append(" (").append(penalties.toString()).append(")");
            } else {
                str.append(" +").append(penalties.toString());
            }
        }

        // The penalty time is shown only when there is no count map, or when it exceeds 8000 ms.
        // For example, 45000 ms with 10000 ms of penalties and counts of 5 for type C gives "45.0s
        // +5C (10.0s)" when showBoth is false. If the counts exist but only as MANUAL, a penalty
        // of 8000 ms or less is not shown at all.
        if (penalties_ms > 0 && (penaltyCounts == null || penalties_ms > 8000)) {
            if (showBoth) {
                if (!hasCounts) {
                    str.append(" (").append(TimeFormat.toSeconds(penalties_ms)).append("s)");
                }
            } else {
                if (hasCounts) {
                    str.append(" (");
                } else {
                    str.append(" +");
                }
                str.append(TimeFormat.toSeconds(penalties_ms)).append("s");
                if (hasCounts) {
                    str.append(")");
                }
            }
        }
        return str.toString();
    }

    public static String toSeconds(int raw_time_ms) {
        // Cuts rather than rounds: 61234 gives "61.234", 750 gives "0.75" and 0 gives "0.0".
        String val = String.valueOf(raw_time_ms/1000.0);
        int loc = val.indexOf('.');
        if (loc != -1) {
            val = val.substring(0, Math.min(loc+4, val.length()));
        }
        return val;
    }
}
