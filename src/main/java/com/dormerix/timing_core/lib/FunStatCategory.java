/*
 * Groups stat lines under a heading; the given list is stored as passed, without a copy.
 */
package com.dormerix.timing_core.lib;

import java.util.List;

public class FunStatCategory {
    public String heading;
    public List<FunStat> stats;

    public FunStatCategory(String heading, List<FunStat> funStats) {
        this.heading = heading;
        this.stats = funStats;
    }
}
