/*
 * Derives light-hearted event stats from a results table's run summaries in one pass over the
 * scorable runs. That pass gathers each entry's timed runs, the fastest run overall with ties,
 * each entry's cone total, and each class's fastest runs with ties. The most consistent entries
 * and the top cone total are picked afterwards. The results become an "Overall Stats" category and
 * a "Fastest Run Per Class" category, each added only when it has at least one stat, with names
 * taken from the entries' driver_name fields.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunStats {
    public final List<FunStatCategory> stats = new ArrayList<>();
    public FunStats(Table table, TimingData timingData) {
        RunResultSummary fastestRun = null;
        List<RunResultSummary> tiedFastestRuns = new ArrayList<>();

        Map<ID, List<RunResultSummary>> fastestRunsByClass = new HashMap<>();
        // Entry does not override equals, so these maps tell entries apart by object identity.
        Map<Entry, Integer> cookiesKilled = new HashMap<>();
        Map<Entry, List<RunResultSummary>> runsPerEntry = new HashMap<>();

        // A table with no summaries leaves every tally empty, so no category is added.
        if (table.runResultSummaries != null) {
            for (RunResultSummary run : table.runResultSummaries.values()) {
                // A run that is not scorable counts toward nothing, not even cones.
                if (!run.run.isScorable) {
                    continue;
                }

                // Runs per entry for consistency
                List<RunResultSummary> entryRuns = runsPerEntry.computeIfAbsent(run.entry, k -> new ArrayList<>());
                // Runs with a time of 0 or less are left out of the spread; the entry still gets a
                // list, which may stay empty.
                if (run.scorable_time_ms > 0) {
                    entryRuns.add(run);
                }

                // Best Time of the Day
                if (run.scorable_time_ms > 0) {
                    // A strictly faster run resets the ties; an equal time joins them, so the
                    // first run reached stays fastestRun and its display is used for every tie.
                    if (fastestRun == null || run.scorable_time_ms < fastestRun.scorable_time_ms) {
                        fastestRun = run;
                        tiedFastestRuns.clear();
                        tiedFastestRuns.add(run);
                    } else if (run.scorable_time_ms == fastestRun.scorable_time_ms) {
                        tiedFastestRuns.add(run);
                    }
                }

                // Most Cookies Killed
                if (run.penaltySummary != null && run.penaltySummary.cones > 0) {
                    // Cones add up over all of an entry's scorable runs, e.g. 2 and 3 give 5; an
                    // entry with no cones gets no key.
                    Integer currentCones = cookiesKilled.get(run.entry);
                    if (currentCones == null) {
                        cookiesKilled.put(run.entry, run.penaltySummary.cones);
                    } else {
                        cookiesKilled.put(run.entry, currentCones + run.penaltySummary.cones);
                    }
                }

                // Fastest Run Per Class
                List<RunResultSummary> classFastest = fastestRunsByClass.computeIfAbsent(run.entry.entry_class_id, k -> new ArrayList<>());
                // The class list was created before this check, so a class whose runs all lack a
                // positive time keeps an empty list, which is skipped later.
                if (run.scorable_time_ms <= 0) {
                    continue;
                } else if (classFastest.isEmpty()) {
                    classFastest.add(run);
                } else {
                    // Every run in the list has the same time, so the first one stands for all of
                    // them.
                    RunResultSummary currentFastest = classFastest.get(0);
                    if (run.scorable_time_ms < currentFastest.scorable_time_ms) {
                        classFastest.clear();
                        classFastest.add(run);
                    } else if (run.scorable_time_ms == currentFastest.scorable_time_ms) {
                        classFastest.add(run);
                    }
                }
            }
        }

        // Most Consistent Racer
        List<Entry> mostConsistentEntries = new ArrayList<>();
        // Starting at the largest double lets the first entry with enough runs set the minimum.
        double minStdDev = Double.MAX_VALUE;
        for (Map.Entry<Entry, List<RunResultSummary>> entry : runsPerEntry.entrySet()) {
            List<RunResultSummary> entryRuns = entry.getValue();
            // A single run has no spread, so an entry needs at least two timed runs.
            if (entryRuns.size() >= 2) {
                double sum = 0;
                for (RunResultSummary r : entryRuns) sum += r.scorable_time_ms;
                double mean = sum / entryRuns.size();
                double varianceSum = 0;
                for (RunResultSummary r : entryRuns) {
                    double diff = r.scorable_time_ms - mean;
                    varianceSum += diff * diff;
                }
                // Population deviation in ms, dividing by n rather than n-1; e.g. 60000 and 62000
                // have a mean of 61000 and a deviation of 1000.
                double stdDev = Math.sqrt(varianceSum / entryRuns.size());
                if (stdDev < minStdDev) {
                    minStdDev = stdDev;
                    mostConsistentEntries.clear();
                    mostConsistentEntries.add(entry.getKey());
                } else if (Math.abs(stdDev - minStdDev) < 0.001) {
                    mostConsistentEntries.add(entry.getKey());
                }
            }
        }

        // Most Cookies Killed
        List<Entry> topCookieKillers = new ArrayList<>();
        // Every key has a positive total, so the first entry always beats this starting 0.
        int maxCones = 0;
        // HashMap order decides the order in which tied entries are named.
        for (Map.Entry<Entry, Integer> entry : cookiesKilled.entrySet()) {
            if (entry.getValue() > maxCones) {
                maxCones = entry.getValue();
                topCookieKillers.clear();
                topCookieKillers.add(entry.getKey());
            } else if (entry.getValue() == maxCones) {
                topCookieKillers.add(entry.getKey());
            }
        }

        // Prepare categories and stats
        List<FunStat> overallStats = new ArrayList<>(3);
        if (!mostConsistentEntries.isEmpty()) {
            // The deviation is cut to whole ms before it is formatted as seconds.
            String stdDevStr = TimeFormat.toSeconds((int) minStdDev);
            if (mostConsistentEntries.size() == 1) {
                overallStats.add(new FunStat("Most Consistent Racer", mostConsistentEntries.get(0).driver_name + " with " + stdDevStr + "s deviation."));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mostConsistentEntries.size(); i++) {
                    if (i > 0) {
                        // Names are joined with commas and " and " before the last one, e.g. "A, B
                        // and C".
                        sb.append(i == mostConsistentEntries.size() - 1 ? " and " : ", ");
                    }
                    sb.append(mostConsistentEntries.get(i).driver_name);
                }
                overallStats.add(new FunStat("Most Consistent Racer (Tie)", sb.toString() + " with " + stdDevStr + "s deviation."));
            }
        }
        if (!topCookieKillers.isEmpty()) {
            if (topCookieKillers.size() == 1) {
                overallStats.add(new FunStat("Cone Killer", topCookieKillers.get(0).driver_name + " with " + maxCones + " cones."));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < topCookieKillers.size(); i++) {
                    if (i > 0) {
                        sb.append(i == topCookieKillers.size() - 1 ? " and " : ", ");
                    }
                    sb.append(topCookieKillers.get(i).driver_name);
                }
                overallStats.add(new FunStat("Cone Killer (Tie)", sb.toString() + " with " + maxCones + " cones."));
            }
        }
        if (fastestRun != null) {
            // A set fastestRun always has at least itself in the ties, so a size of 1 is the
            // single-winner case.
            if (tiedFastestRuns.size() <= 1) {
                overallStats.add(new FunStat("Fastest Time of Day", fastestRun.entry.driver_name + " with " + fastestRun.scorable_display + "."));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tiedFastestRuns.size(); i++) {
                    RunResultSummary tiedRun = tiedFastestRuns.get(i);
                    if (i > 0) {
                        sb.append(i == tiedFastestRuns.size() - 1 ? " and " : ", ");
                    }
                    sb.append(tiedRun.entry.driver_name);
                }

                overallStats.add(new FunStat("Fastest Time of Day (Tie)", sb.toString() + " with " + fastestRun.scorable_display + "."));
            }
        }
        if (!overallStats.isEmpty()) {
            FunStatCategory cat = new FunStatCategory("Overall Stats", overallStats);
            this.stats.add(cat);
        }

        // Fastest Run Per Class
        List<FunStat> classStats = new ArrayList<>();
        // HashMap order, so the class lines come out in no fixed order.
        for (Map.Entry<ID, List<RunResultSummary>> entry : fastestRunsByClass.entrySet()) {
            ID compClassId = entry.getKey();
            List<RunResultSummary> runs = entry.getValue();
            if (runs.isEmpty()) {
                continue;
            }
            // A class id that the event type does not know is dropped, and the label uses
            // name_short rather than getReadable.
            CompClass compClass = timingData.event.type.getCompClassByID(compClassId);
            if (compClass == null) continue;
            RunResultSummary fastest = runs.get(0);
            if (runs.size() == 1) {
                classStats.add(new FunStat(compClass.name_short, fastest.entry.driver_name + " with " + fastest.scorable_display + "."));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < runs.size(); i++) {
                    RunResultSummary r = runs.get(i);
                    if (i > 0) {
                        sb.append(i == runs.size() - 1 ? " and " : ", ");
                    }
                    sb.append(r.entry.driver_name);
                }
                classStats.add(new FunStat(compClass.name_short + " (Tie)", sb.toString() + " with " + fastest.scorable_display + "."));
            }
        }
        if (!classStats.isEmpty()) {
            FunStatCategory cat = new FunStatCategory("Fastest Run Per Class", classStats);
            this.stats.add(cat);
        }
    }
}
