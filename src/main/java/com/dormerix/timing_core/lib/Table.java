/*
 * Builds a results table from timing data and a table config, with all the work done in the
 * constructor. It first moves runs scored in another class onto cloned per-class entries, writing
 * those changes back into the shared TimingData. It then groups the date-filtered runs by entry
 * and marks which runs count. A second pass turns each entry into a Row of heading-ordered cells
 * followed by one cell per run, tracking best, total and fastest times as it goes. Class and
 * overall places and diffs are filled in afterwards, and run headings, sorting and class header
 * rows come last, once every row is complete.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Table {
    public final TimingData data;
    /**
     * Holds at most the data title; toString prints each title on its own line.
     */
    public List<String> titles;
    public HeadingRow heading;
    /**
     * Entry rows in display order. When grouping by class, header rows with a null entry and a
     * single spanning cell are mixed in.
     */
    public List<Row> rows;
    /**
     * Summary of each run kept after the date filter, keyed by run result id. It stays null unless
     * the config sets populateRunResultSummariesByID or setupPreReqsForFunStats.
     */
    public Map<ID, RunResultSummary> runResultSummaries;
    /**
     * Runs kept after the date filter, grouped by entry id after any reclassing. The scoring pass
     * sorts each list into run order; the lists are not shortened by limitRunCount.
     */
    public final Map<ID, List<RunResult>> runsByEntry;

    public Table(TimingTableConfig config, TimingData data) {
        this.titles = new ArrayList<String>(1);
        this.heading = new HeadingRow();
        this.rows = new ArrayList<Row>();

        this.data = data;

        if (data.title != null) {
            this.titles.add(data.title);
        }


        /**
         * Sometimes people re-class drivers to throw their run counts together
         * If so, we want to just copy the entry within the types entries list and change the ID of the entry.
         */
        Map<ID, Entry> newEntries = new HashMap<ID, Entry>();
        // Maps a run result id to the id of the cloned entry that run moves to.
        Map<ID, ID> runResultToNewClass = new HashMap<ID, ID>();
        Map<ID, Entry> entries = new HashMap<ID, Entry>();
        for (Entry e : data.entries) {
            entries.put(e.id, e);
        }
        // A run scored in a class other than its entry's moves to a clone keyed "<entry id>_<class
        // short name>". For example, entry 12 in class A with a run carrying class short name B
        // gets clone 12_B in class B, and every B run of entry 12 shares that one clone. Runs
        // whose entry is unknown are left as they are.
        for (RunResult rr : data.runResults) {
            if (rr.comp_class != null) {
                Entry entry = entries.get(rr.entry_id);
                boolean sameClass = entry == null || rr.comp_class.id.equals(entry.entry_class_id);
                if (sameClass) continue;
                String simpleNewId = entry.id.toString() + "_" + rr.comp_class.name_short;
                ID newId = new ID(simpleNewId);
                if (!newEntries.containsKey(newId)) {
                    Entry copy = entry.clone();
                    copy.id = newId;
                    copy.entry_class_id = rr.comp_class.id;
                    // With the total cleared, the clone's time is built from its own runs instead
                    // of reusing the source entry's given total.
                    copy.total_time = null; // This is no longer valid
                    newEntries.put(newId, copy);

                    // Register the class on the event type if it is not known yet
                    boolean isNewClass = true;
                    // A class counts as known if either its id or its short name matches, so a
                    // short name already on the event type is not added again.
                    for (CompClass compClass : data.event.type.classes) {
                        if (
                            compClass.id.equals(rr.comp_class.id) ||
                            (compClass.name_short != null && compClass.name_short.equals(rr.comp_class.name_short))
                        ) {
                            isNewClass = false;
                            break;
                        }
                    }
                    if (isNewClass) {
                        data.event.type.classes.add(rr.comp_class);
                    }
                }
                runResultToNewClass.put(rr.id, newId);
            }
        }
        // The shared data is changed in place: clones are appended to the entries, and both the
        // moved runs and the penalties tied to those runs are repointed. Penalties with no run
        // result stay on the original entry.
        if (!newEntries.isEmpty()) {
            data.entries.addAll(newEntries.values());

            for (RunResult rr : data.runResults) {
                ID newId = runResultToNewClass.get(rr.id);
                if (newId != null) rr.entry_id = newId;
            }
            for (Penalty p : data.penalties) {
                if (p.run_result_id != null) {
                    ID newId = runResultToNewClass.get(p.run_result_id);
                    if (newId != null) p.entry_id = newId;
                }
            }
        }

        boolean sortByClass = false;
        boolean sortByOverallPlace = false;

        // When no sorts are given, the default of class descending then class place ascending is
        // written into the config itself, so config.sorts is non-null whenever doSorting is set.
        if (config.doSorting) {
            if (config.sorts == null) {
                config.sorts = new ArrayList<SortConfig>(2);
                config.sorts.add(new SortConfig(ColType.CLASS, SortDir.DESC));
                config.sorts.add(new SortConfig(ColType.PLACE_CLASS, SortDir.ASC));
            }
            // Any sort on overall place or overall diff switches run scorability to the overall
            // rule; a class sort turns on the class header rows added at the end.
            for (SortConfig sort : config.sorts) {
                if (sort.type == ColType.PLACE_OVERALL || sort.type == ColType.DIFF_OVERALL) {
                    sortByOverallPlace = true;
                } else if (sort.type == ColType.CLASS) {
                    sortByClass = true;
                }
            }
        }

        // Heading order fixes cell order in every row. Run columns are only appended after the
        // rows are built, which matches the time cells being appended last in each row.
        this.heading.cells.add(new HeadingCell("Class #", ColType.CLASS));
        this.heading.cells.add(new HeadingCell("#", ColType.ENTRY_NUMBER));
        this.heading.cells.add(new HeadingCell("Driver", ColType.DRIVER_NAME));
        if (data.event.type.allows_co_driver) {
            this.heading.cells.add(new HeadingCell("Co-Driver", ColType.CO_DRIVER_NAME));
        }
        if (config.showVehicle) {
            this.heading.cells.add(new HeadingCell("Vehicle", ColType.VEHICLE));
        }

        // Picks between a Total column summing scorable runs and a Best column holding the single
        // best run, and decides which of the two becomes each row's ranking time.
        boolean cumulativeResult = data.isCumulative();

        if (config.showPlace) {
            this.heading.cells.add(new HeadingCell("Place", ColType.PLACE_CLASS));
        }
        if (config.showPlaceDiff) {
            this.heading.cells.add(new HeadingCell("Diff", ColType.DIFF_PLACE));
        }
        if (config.showOverallPlace) {
            this.heading.cells.add(new HeadingCell("Place Overall", ColType.PLACE_OVERALL));
        }
        if (config.showOverallDiff) {
            this.heading.cells.add(new HeadingCell("Diff (Overall)", ColType.DIFF_OVERALL));
        }
        if (cumulativeResult) {
            this.heading.cells.add(new HeadingCell("Total", ColType.TOTAL_TIME));
        } else {
            this.heading.cells.add(new HeadingCell("Best", ColType.BEST_TIME));
        }

        // Setup lookup maps
        Map<ID, CompClass> classMap = new HashMap<ID, CompClass>();
        for (CompClass compClass : data.event.type.classes) {
            classMap.put(compClass.id, compClass);
        }
        Map<ID, Competitor> competitors = new HashMap<ID, Competitor>();
        for (Competitor c : data.competitors) {
            competitors.put(c.id, c);
        }
        Map<ID, Vehicle> vehicles = new HashMap<ID, Vehicle>();
        for (Vehicle v : data.vehicles) {
            vehicles.put(v.id, v);
        }


        // Filter by date - also get max number of runs and group runs by entry
        this.runsByEntry = new HashMap<ID, List<RunResult>>();
        // Largest run count of any entry, capped by limitRunCount; it sets the number of run
        // columns and the padding of short rows.
        int maxRunCount = 0;
        for (RunResult rr : data.runResults) {
            if (config.dateFilter != null) {
                if (!config.dateFilter.matches(rr.when)) continue;
            }
            List<RunResult> runs = this.runsByEntry.get(rr.entry_id);
            if (runs == null) {
                runs = new ArrayList<RunResult>();
                runs.add(rr);
                this.runsByEntry.put(rr.entry_id, runs);
            } else {
                runs.add(rr);
            }
            // A list only raises the maximum while its size is within the limit. With
            // limitRunCount 3 and an entry with 5 runs, the sizes 1, 2 and 3 count and 4 and 5 are
            // ignored, so the maximum stays 3.
            if (
                runs.size() > maxRunCount &&
                (config.limitRunCount == null || runs.size() <= config.limitRunCount)
            ) {
                maxRunCount = runs.size();
            }
        }

        // Fun stats need the run result summaries
        if (config.setupPreReqsForFunStats) config.populateRunResultSummariesByID = true;

        if (config.populateRunResultSummariesByID) {
            this.runResultSummaries = new HashMap<ID, RunResultSummary>(data.runResults.size());
        }

        // Vars for the fastest total/best cell
        int fastestCruiseCumulativeTotal = Integer.MAX_VALUE;
        Cell fastestTotalCell = null;
        // Vars for Fast Time on Day (FTOD)
        Cell fastestTimeCell = null;
        // Setup vars for Fast Time in Class (FTIC)
        Map<ID, Cell> fastestClassTimeCells = new HashMap<ID, Cell>(10);
        // Setup vars for lap place
        Map<ID, List<Row>> rowsByClass = new HashMap<ID, List<Row>>(10); // Note: The rows here are sorted by time further down
        // Null when overall places are off; each later use is guarded by showOverallPlace.
        List<Row> rowsOverall = (config.showOverallPlace) ? new ArrayList<Row>() : null;

        // Assign scorable runs
        for (Entry entry : data.entries) {
            List<RunResult> runs = this.runsByEntry.get(entry.id);
            if (runs == null) {
                continue;
            }
            // Sort runs in correct order
            Set<Integer> runNumbers = new HashSet<Integer>(runs.size());
            boolean hasDuplicateRunNumbers = false;
            for (RunResult run : runs) {
                if (!runNumbers.add(run.run_number)) {
                    hasDuplicateRunNumbers = true;
                    break;
                }
            }
            if (hasDuplicateRunNumbers) {
                // Duplicate run numbers: order by time, falling back to run number
                Collections.sort(runs, (RunResult a, RunResult b) -> {
                    if (a.when != null && b.when != null) {
                        try {
                            DateUtils.ParsedDate aResult = DateUtils.parseISODateTimeString(a.when);
                            DateUtils.ParsedDate bResult = DateUtils.parseISODateTimeString(b.when);
                            return Long.compare(aResult.toEpochMillis(), bResult.toEpochMillis()); // Compare the ParseResults instead of raw strings
                        } catch (Exception e) {
                            // Fallback on error
                            return Integer.compare(a.run_number, b.run_number);
                        }
                    }
                    if (a.when != null) return -1;
                    if (b.when != null) return 1;
                    return Integer.compare(a.run_number, b.run_number);
                });
            } else {
                // Sort by run number
                Collections.sort(runs, (RunResult a, RunResult b) -> {
                    return Integer.compare(a.run_number, b.run_number);
                });
            }

            // Scorable run numbers
            int runScorableCount = 1;

            // Position within the sorted list, starting at 1, and not the run's own run_number.
            int currentRunNumber = 1;
            for (RunResult currentRun : runs) {
                if (config.limitRunCount != null && runScorableCount > config.limitRunCount) {
                    currentRun.isScorable = false;
                } else {
                    // Check if run is scorable
                    if (sortByOverallPlace) {
                        currentRun.isScorable = data.isRunScorableOverall(config.useModifierType, this.runsByEntry, currentRunNumber, currentRun);
                    } else {
                        currentRun.isScorable = data.isRunScorable(config.useModifierType, this.runsByEntry, entry.entry_class_id, currentRunNumber, currentRun);
                    }
                    if (currentRun.isScorable) {
                        currentRun.scorable_run_number = runScorableCount;
                        runScorableCount++;
                    }
                }
                currentRunNumber++;
            }
        }


        // Second pass: each entry, including clones, becomes a row unless ignoreNoTime drops it.
        for (Entry entry : data.entries) {
            Double classModifier = data.getClassModifierCached(config.useModifierType, entry.entry_class_id);

            Row row = new Row();
            row.entry = entry;

            // Format columns
            CompClass compClass = (entry.entry_class_id == null) ? null : classMap.get(entry.entry_class_id);
            Vehicle vehicle = (entry.vehicle_id == null) ? null : vehicles.get(entry.vehicle_id);

            // Find best time
            List<RunResult> runs = this.runsByEntry.get(entry.id);
            List<Penalty> penalties = data.getPenaltiesForEntryCached(entry.id);


            // A positive given total replaces the sums built from runs, and the entry-level
            // penalties below are skipped. A total of zero or null is treated as absent.
            boolean hasEntryTotalTime = (entry.total_time != null && entry.total_time > 0);


            // The best run is the smallest positive scorable time among scorable runs, where 0
            // means none found yet. Its raw time, penalty time and penalty counts are kept for the
            // Best cell text.
            int bestCruiseCumulative = 0;
            int bestCruiseCumulativePenaltyNoFormat = 0;
            int bestCruiseCumulativeRawNoFormat = 0;
            HashMap<String, Integer> bestPenaltyCounts = null;

            int totalCruiseCumulative = 0;
            int totalCruisePenaltyNoFormat = 0;
            int totalCruiseRawNoFormat = 0;

            HashMap<String, Integer> totalPenaltyCounts = null;

            if (hasEntryTotalTime) {
                totalCruiseRawNoFormat = entry.total_time;
                totalCruisePenaltyNoFormat = 0; // No penalties - should be included in given total
                totalCruiseCumulative = entry.total_time;
            }

            List<Cell> timeCells = new ArrayList<Cell>();
            // Exactly one of these two cells exists, chosen by the cumulative flag.
            Cell totalCell = (cumulativeResult) ? new Cell() : null;
            Cell bestCell = (cumulativeResult) ? null : new Cell();

            int rowScorableRunCount = 0;

            if (runs != null) {
                for (RunResult currentRun : runs) {
                    if (currentRun.isScorable) {
                        rowScorableRunCount++;
                    }
                    // Add time cell
                    Cell timeCell = new Cell();
                    timeCell.runResult = currentRun;

                    // The summary supplies the scorable, raw and penalty times and the penalty
                    // counts used for every cell and sum below.
                    RunResultSummary summary = currentRun.toSummary(config.useModifierType, entry, data, true, classModifier);

                    timeCell.content = config.showRawScoreValues ? TimeFormat.toSeconds(summary.scorable_time_ms) : summary.scorable_display;
                    timeCell.sortableValue = summary.scorable_time_ms;

                    if (config.populateRunResultSummariesByID) {
                        this.runResultSummaries.put(currentRun.id, summary);
                    }

                    // Do fast time tracking
                    if (currentRun.isScorable && !summary.penaltySummary.dnf) {
                        if (fastestTimeCell == null || fastestTimeCell.sortableValue.intValue() > timeCell.sortableValue.intValue()) {
                            fastestTimeCell = timeCell;
                        }
                        Cell currentClassFastest = fastestClassTimeCells.get(entry.entry_class_id);
                        if (currentClassFastest == null || currentClassFastest.sortableValue.intValue() > timeCell.sortableValue.intValue()) {
                            fastestClassTimeCells.put(entry.entry_class_id, timeCell);
                        }
                    }

                    if (!hasEntryTotalTime && currentRun.isScorable) {
                        // A zero scorable time is never taken as best, but the totals below add
                        // the time of every scorable run.
                        if (summary.scorable_time_ms > 0 && (bestCruiseCumulative == 0 || bestCruiseCumulative > summary.scorable_time_ms)) {
                            bestCruiseCumulative = summary.scorable_time_ms;
                            bestCruiseCumulativeRawNoFormat = summary.raw_time_ms;
                            bestCruiseCumulativePenaltyNoFormat = summary.penalties_ms;

                            bestPenaltyCounts = null;
                            if (summary.penaltySummary.penaltyCounts != null) {
                                bestPenaltyCounts = new HashMap<String, Integer>(1);
                                summary.penaltySummary.addTo(bestPenaltyCounts);
                            }
                        }
                        totalCruiseRawNoFormat += summary.raw_time_ms;
                        totalCruisePenaltyNoFormat += summary.penalties_ms;
                        totalCruiseCumulative += summary.scorable_time_ms;

                        // Total Penalty Counts
                        if (summary.penaltySummary.penaltyCounts != null) {
                            if (totalPenaltyCounts == null) {
                                totalPenaltyCounts = new HashMap<String, Integer>(1);
                            }
                            summary.penaltySummary.addTo(totalPenaltyCounts);
                        }
                    }

                    timeCells.add(timeCell);
                }


                // Runs that are linked to penalties are skipped here, and penalties outside the
                // date filter are ignored. A note goes onto whichever of the best or total cells
                // exists.
                if (penalties != null && !hasEntryTotalTime) {
                    for (Penalty p : penalties) {
                        if (p.run_result_id != null) {
                            continue;
                        }
                        if (config.dateFilter != null && !config.dateFilter.matches(p.when)) {
                            continue;
                        }

                        if (p.duration_ms != null) {
                            totalCruisePenaltyNoFormat += p.duration_ms;
                            if (totalCruiseCumulative > 0) { // an entry with no time stays unplaced
                                totalCruiseCumulative += p.duration_ms;
                            }
                        }
                        boolean hasNote = (p.note != null && !p.note.isEmpty());
                        if (hasNote) {
                            if (bestCell != null) bestCell.addInfo(p.note);
                            if (totalCell != null) totalCell.addInfo(p.note);
                        }
                    }
                }
            }

            // The check uses the cumulative total even in best mode. An entry with no runs stays
            // at 0 and is dropped entirely, so it is never ranked or added to the rows.
            if (config.ignoreNoTime && totalCruiseCumulative == 0) {
                continue;
            }


            // Pads short rows with empty cells so each row has at least maxRunCount run cells.
            while (timeCells.size() < maxRunCount) {
                timeCells.add(new Cell());
            }

            // For example, with scorable times 61000 and 59000 in cumulative mode, the row time is
            // 120000; in best mode it is 59000.
            row.total_scorable_time = (cumulativeResult || hasEntryTotalTime) ? totalCruiseCumulative : bestCruiseCumulative;
            if (totalCell != null) {
                // The Total cell leads with the summed time and puts the penalty breakdown in
                // parentheses. The Best cell leads with the best run's raw time followed by "+"
                // and its penalties. With showRawScoreValues, both cells show bare seconds
                // instead.
                totalCell.content(config.showRawScoreValues ? TimeFormat.toSeconds(totalCruiseCumulative) : TimeFormat.formatWithPenalty(totalCruiseCumulative, totalCruisePenaltyNoFormat, totalPenaltyCounts, true));
                totalCell.sortable(totalCruiseCumulative);
            }
            if (bestCell != null) {
                bestCell.content(config.showRawScoreValues ? TimeFormat.toSeconds(bestCruiseCumulative) : TimeFormat.formatWithPenalty(bestCruiseCumulativeRawNoFormat, bestCruiseCumulativePenaltyNoFormat, bestPenaltyCounts, false));
                bestCell.sortable(bestCruiseCumulative);
            }

            // Track the fastest total/best cell
            if (row.total_scorable_time > 0 && row.total_scorable_time < fastestCruiseCumulativeTotal) {
                fastestCruiseCumulativeTotal = row.total_scorable_time;
                if (totalCell != null) {
                    fastestTotalCell = totalCell;
                } else {
                    fastestTotalCell = bestCell;
                }
            }

            // Setup cells
            for (HeadingCell heading : this.heading.cells) {
                switch (heading.colType) {
                    case ENTRY_NUMBER:
                        row.cells.add(
                                (new Cell())
                                        .content(entry.getDisplayVehicleNumber())
                                        .sortable(entry.vehicle_number)
                        );
                        break;
                    case CLASS:
                        String classCompValue = (compClass == null) ? "N/A" : compClass.getReadable();
                        row.cells.add((new Cell()).content(classCompValue).sortable(classCompValue));
                        break;
                    case DRIVER_NAME:
                        String readableDriverName = entry.getReadableDriverName(competitors);
                        row.cells.add((new Cell()).content(readableDriverName).sortable(readableDriverName));
                        break;
                    case CO_DRIVER_NAME:
                        String readableCoDriverName = (data.event.type.allows_co_driver) ? entry.getReadableCoDriverName(competitors) : null;
                        row.cells.add((new Cell()).content(readableCoDriverName).sortable(readableCoDriverName));
                        break;
                    case TOTAL_TIME:
                        row.cells.add(totalCell);
                        break;
                    case BEST_TIME:
                        row.cells.add(bestCell);
                        break;
                    // Place and diff cells start empty and are kept on the row so the ranking
                    // passes below can fill them in.
                    case PLACE_CLASS:
                        Cell placeCell = new Cell();
                        row.placeClassCell = placeCell;
                        row.cells.add(placeCell);
                        break;
                    case PLACE_OVERALL:
                        Cell placeOverallCell = new Cell();
                        row.placeOverallCell = placeOverallCell;
                        row.cells.add(placeOverallCell);
                        break;
                    case DIFF_PLACE:
                        Cell diffCell = new Cell();
                        row.diffCell = diffCell;
                        row.cells.add(diffCell);
                        break;
                    case DIFF_OVERALL:
                        Cell diffOverallCell = new Cell();
                        row.diffOverallCell = diffOverallCell;
                        row.cells.add(diffOverallCell);
                        break;
                    case VEHICLE:
                        String vehicleValue = (vehicle == null) ? "N/A" : vehicle.getReadable();
                        row.cells.add((new Cell()).content(vehicleValue).sortable(vehicleValue));

                        break;
                }
            }

            row.cells.addAll(timeCells);
            // The row is added even if it does not qualify for a place; its place cells then stay
            // empty.
            this.rows.add(row);

            if (rowScorableRunCount > 0) {
                // When scoring by the most common run count, a row needs at least that many
                // scorable runs, or limitRunCount if set. For example, if most of a class has 4
                // runs, an entry with 3 scorable runs gets no class place.
                if (!data.event.type.score_by_most_common_run_count || rowScorableRunCount >= ((config.limitRunCount == null) ? data.getMostCommonRunCountForClassCached(this.runsByEntry, entry.entry_class_id) : config.limitRunCount)) {
                    List<Row> rowsInClass = rowsByClass.get(row.entry.entry_class_id);
                    if (rowsInClass == null) {
                        rowsInClass = new ArrayList<Row>(4);
                        rowsInClass.add(row);
                        rowsByClass.put(row.entry.entry_class_id, rowsInClass);
                    } else {
                        rowsInClass.add(row);
                    }
                }
                // Applies the same rule overall, using the most common run count across all
                // entries.
                if (config.showOverallPlace && (!data.event.type.score_by_most_common_run_count || rowScorableRunCount >= ((config.limitRunCount == null) ? data.getMostCommonRunCountOverallCached(this.runsByEntry) : config.limitRunCount))) {
                    rowsOverall.add(row);
                }
            }

        }

        for (List<Row> rowsInClass : rowsByClass.values()) {
            // Sorts ascending by row time. Rows with a time of 0 sort first but get no position.
            // For example, times 0, 60500 and 61250 give places "", 1 and 2. Equal times get
            // consecutive places, not a shared one.
            Collections.sort(rowsInClass, (Row a, Row b) -> {
                return Integer.compare(a.total_scorable_time, b.total_scorable_time);
            });

            // Rows without a scorable time get an empty place
            int previousVal = -1;
            int position = 0;
            for (int i = 0; i < rowsInClass.size(); i++) {
                Row row = rowsInClass.get(i);
                if (row.total_scorable_time > 0) {
                    position++;
                    if (row.placeClassCell != null) {
                        row.placeClassCell.content("" + position);
                        row.placeClassCell.sortable(position);
                    }
                    if (row.diffCell != null) {
                        int diff = 0;
                        // The diff is the gap to the previous placed row, and the first placed row
                        // gets 0. In the example above, place 1 shows "0.0" and place 2 shows
                        // "+0.75". A row with no time gets no diff content.
                        if (previousVal > -1) {
                            diff = row.total_scorable_time - previousVal;
                        }
                        String diffText = TimeFormat.toSeconds(diff);
                        row.diffCell.content(diff > 0 ? "+" + diffText : diffText);
                        row.diffCell.sortable(diff);
                    }
                    previousVal = row.total_scorable_time;
                } else {
                    if (row.placeClassCell != null) {
                        row.placeClassCell.content("");
                        // An unplaced row gets a sortable value of Integer.MAX_VALUE, so it sorts
                        // after every placed row when sorting by place ascending.
                        row.placeClassCell.sortable(Integer.MAX_VALUE);
                    }
                }
            }
        }
        if (config.showOverallPlace) {
            // Overall places follow the same rules as class places, on a sorted copy of the
            // eligible rows.
            List<Row> sortedRowsOverall = new ArrayList<Row>(rowsOverall);

            Collections.sort(sortedRowsOverall, (Row a, Row b) -> {
                return Integer.compare(a.total_scorable_time, b.total_scorable_time);
            });

            // Rows without a scorable time get an empty place
            int previousVal = -1;
            int runningPosition = 0;
            for (int i = 0; i < sortedRowsOverall.size(); i++) {
                Row row = sortedRowsOverall.get(i);
                if (row.total_scorable_time > 0) {
                    runningPosition++;
                    if (row.placeOverallCell != null) {
                        row.placeOverallCell.content("" + runningPosition);
                        row.placeOverallCell.sortable(runningPosition);
                    }
                    if (row.diffOverallCell != null) {
                        int diff = 0;
                        if (previousVal > -1) {
                            diff = row.total_scorable_time - previousVal;
                        }
                        String diffText = TimeFormat.toSeconds(diff);
                        row.diffOverallCell.content(diff > 0 ? "+" + diffText : diffText);
                        row.diffOverallCell.sortable(diff);
                    }
                    previousVal = row.total_scorable_time;
                } else {
                    if (row.placeOverallCell != null) {
                        row.placeOverallCell.content("");
                        row.placeOverallCell.sortable(Integer.MAX_VALUE);
                    }
                }
            }
        }


        // The fastest Total or Best cell gets the fastest-time colours but no text.
        if (fastestTotalCell != null) {
            if (config.fastestTimeBackgroundColor != null) {
                fastestTotalCell.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                fastestTotalCell.color = config.fastestTimeTextColor;
            }
        }
        if (fastestTimeCell != null) {
            if (!config.disableExtraCellInfo) {
                // Appended after the times are formatted, so the mark follows the time text.
                fastestTimeCell.content += " FTOD";
            }
            if (config.fastestTimeBackgroundColor != null) {
                fastestTimeCell.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                fastestTimeCell.color = config.fastestTimeTextColor;
            }
        }
        for (Map.Entry<ID, Cell> entry : fastestClassTimeCells.entrySet()) {
            Cell cell = entry.getValue();
            // The FTOD cell is skipped, so the fastest run of the day is marked FTOD only and not
            // also FTIC.
            if (cell != fastestTimeCell) {
                if (!config.disableExtraCellInfo) {
                    cell.content += " FTIC";
                }
                if (config.fastestTimeBackgroundColor != null) {
                    cell.background = config.fastestTimeBackgroundColor;
                }
                if (config.fastestTimeTextColor != null) {
                    cell.color = config.fastestTimeTextColor;
                }
            }
        }


        // Run headers
        for (int i = 0; i < maxRunCount; i++) {
            // Replaces "[number]" in the event's run format with the column number, starting at 1;
            // for example, "Run [number]" becomes "Run 1".
            this.heading.cells.add(new HeadingCell(data.event.type.run_result_format.replace("[number]", String.valueOf(i + 1)), ColType.RUN));
        }

        if (config.doSorting && !config.sorts.isEmpty()) {
            // Sorting waits until the heading is complete, including the run columns.
            Collections.sort(this.rows, Row.getComparator(this.heading, config.sorts));
        }

        // Add class header row
        if (sortByClass) {
            // Inserting a header at i shifts the current row to i+1. On the next step that row
            // sees the header as prev and is skipped by the null-entry check, so no second header
            // is inserted.
            for (int i = 0; i < this.rows.size(); i++) {
                Row prev = (i > 0) ? this.rows.get(i - 1) : null;
                Row curr = this.rows.get(i);
                if (curr.entry == null || (prev != null && prev.entry == null)) {
                    // If it isn't an entry, suppress.
                    continue;
                }
                if (prev == null || !Objects.equals(prev.entry.entry_class_id, curr.entry.entry_class_id) ) {
                    Row row = new Row();
                    Cell cell = new Cell();
                    CompClass compClass = (curr.entry.entry_class_id == null) ? null : classMap.get(curr.entry.entry_class_id);
                    cell.content((compClass == null) ? "Unclassified" : compClass.name_short );
                    // Spans the full width of the first row of the class.
                    cell.colspan(curr.cells.size());
                    row.cells.add(cell);
                    this.rows.add(i, row);
                }
            }
        }
    }

    /**
     * For cumulative events, maps each entry id to how many runs it is short of its class's most
     * common run count; other events get an empty map. It reads runsByEntry as the constructor
     * left it, so entries whose runs were all removed by the date filter are not reported.
     */
    public Map<ID, Integer> findMissingDNFCounts() {
        if (!this.data.isCumulative()) {
            return new HashMap<ID, Integer>(0);
        }

        // Setup default config
        TimingTableConfig config = new TimingTableConfig();
        config.doSorting = true;
        config.sorts = new ArrayList<SortConfig>(2);
        config.sorts.add(new SortConfig(ColType.CLASS, SortDir.DESC));
        config.sorts.add(new SortConfig(ColType.PLACE_CLASS, SortDir.ASC));

        Map<ID, Integer> rowsNeedsDNFs = new HashMap<ID, Integer>(3);

        for (Map.Entry<ID, List<RunResult>> entry : this.runsByEntry.entrySet()) {
            ID entryID = entry.getKey();
            List<RunResult> entryRuns = entry.getValue();

            Entry actualEntry = this.data.getEntryByIdCached(entryID);
            if (actualEntry == null) {
                continue;
            }
            ID classID = actualEntry.entry_class_id;
            Integer mostCommonRunCount = this.data.getMostCommonRunCountForClassCached(this.runsByEntry, classID);

            if (mostCommonRunCount == null) {
                continue;
            }

            // For example, a class whose most common count is 4 and an entry with 2 runs gives 2.
            // Entries at or above the count are left out.
            int missingDNFCount = mostCommonRunCount - entryRuns.size();
            if (missingDNFCount > 0) {
                rowsNeedsDNFs.put(entryID, missingDNFCount);
                System.out.printf("Needs DNFs: Driver=%s Count=%s%n", actualEntry.driver_name, missingDNFCount);
            }
        }

        return rowsNeedsDNFs;
    }

    @Override
    public String toString() {
      // Prints the titles, then the heading, then each row, with cell contents separated by single
      // spaces. A null content prints as "null", and a class header row prints as its single cell.
      StringBuilder builder = new StringBuilder();

      for (String title : this.titles) {
        builder.append(title).append("\n");
      }

      for (int m = 0; m < this.heading.cells.size(); m++) {
        boolean last = this.heading.cells.size() - 1 == m;
        builder.append(this.heading.cells.get(m).content);
        if (!last) {
          builder.append(" ");
        }
      }
      builder.append("\n");

      for (Row row : this.rows) {
        for (int n = 0; n < row.cells.size(); n++) {
          boolean last = row.cells.size() - 1 == n;
          builder.append(row.cells.get(n).content);
          if (!last) {
            builder.append(" ");
          }
        }

        builder.append("\n");
      }

      return builder.toString();
    }

}
