/*
 * Holds one event's raw timing lists and builds lookup indexes from them on first use: entries by
 * id, penalties by entry, runs by entry class, class modifiers and most common run counts. Each
 * cached index is built once from whatever lists are set at that moment and is never rebuilt. The
 * lists must therefore be filled before any cached getter runs and must not be replaced
 * afterwards. The scoring helpers read these indexes to find a class's slowest time for a run
 * number and to decide whether a run counts when scoring by the most common run count. splitByDay
 * turns the data into one new instance per calendar day, each with fresh caches.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TimingData {
    public String title;
    public long dateMS;
    public Event event;
    public List<RunResult> runResults;
    public List<Penalty> penalties;
    public List<Competitor> competitors;
    public List<Entry> entries;
    public List<Vehicle> vehicles;

    /**
     * Filled by getRunsByClassCached; a run whose entry id is not in entries appears in no class
     * list.
     */
    public Map<ID, List<RunResult>> runsByClass;
    /**
     * Keyed by the numeric id of the competition class, and holds modifiers of the first non-null
     * type requested only.
     */
    public Map<Long, Double> classModifiers; // fetch lazily
    public Map<ID, Entry> entriesById;
    public Map<ID, List<Penalty>> penaltiesByEntry;
    /**
     * Maps a class id to the run count most entries in that class have; all classes are filled at
     * once on the first call.
     */
    private Map<ID, Integer> mostCommonClassRunCounts; // fetch lazily
    /**
     * Stays null when there were no qualifying entries, so that case is recomputed on each call.
     */
    private Integer mostCommonRunCount; // fetch lazily

    // fetch lazily
    public Map<ID, List<Penalty>> getPenaltiesByEntryCached() {
        // Penalties keep their list order within each entry, and a penalty with a null entry_id is
        // grouped under the null key.
        if (penaltiesByEntry != null) return penaltiesByEntry;
        penaltiesByEntry = new HashMap<>();
        for (Penalty penalty : penalties) {
            List<Penalty> currentPenalties = penaltiesByEntry.get(penalty.entry_id);
            if (currentPenalties == null) {
                List<Penalty> newPenalties = new ArrayList<>();
                newPenalties.add(penalty);
                penaltiesByEntry.put(penalty.entry_id, newPenalties);
            } else {
                currentPenalties.add(penalty);
            }
        }
        return penaltiesByEntry;
    }

    public List<Penalty> getPenaltiesForEntryCached(ID entryID) {
        // Returns null, not an empty list, when the entry has no penalties.
        return getPenaltiesByEntryCached().get(entryID);
    }

    // fetch lazily
    public Map<ID, Entry> getEntriesByIdCached() {
        if (entriesById != null) return entriesById;
        // If two entries share an id, the later one in the list replaces the earlier one.
        entriesById = new HashMap<>(entries.size());
        for (Entry entry : entries) {
            entriesById.put(entry.id, entry);
        }
        return entriesById;
    }

    public Entry getEntryByIdCached(ID entryID) {
        return getEntriesByIdCached().get(entryID);
    }

    // fetch lazily
    public Map<ID, List<RunResult>> getRunsByClassCached() {
        if (runsByClass != null) return runsByClass;
        runsByClass = new HashMap<>();
        for (RunResult run : this.runResults) {
            Entry entry = getEntryByIdCached(run.entry_id);
            // A run whose entry is unknown is left out of every class.
            if (entry == null) continue;
            // An entry with a null class id is grouped under the null key.
            ID classId = entry.entry_class_id;
            List<RunResult> runs = runsByClass.get(classId);
            if (runs == null) {
                runs = new ArrayList<>(6);
                runs.add(run);
                runsByClass.put(classId, runs);
            } else {
                runs.add(run);
            }
        }
        return runsByClass;
    }

    // fetch lazily
    public Map<Long, Double> getClassModifiersCached(String modifierType) {
        // Once built, this map is returned whatever modifierType a later call passes.
        if (classModifiers != null) return classModifiers;
        // Nothing is cached on this path, so a later call that has a type and modifiers still
        // builds the map.
        if (modifierType == null || event.type.modifiers == null || event.type.modifiers.isEmpty()) return classModifiers;
        classModifiers = new HashMap<>(event.type.classes.size());
        for (CompClassModifier modifier : event.type.modifiers) {
            if (Objects.equals(modifierType, modifier.type)) {
                classModifiers.put(modifier.compClassId, modifier.amount);
            }
        }
        return classModifiers;
    }

    public List<RunResult> getRunsForClassCached(ID classId) {
        List<RunResult> r = getRunsByClassCached().get(classId);
        // A new empty list is made each time, so adding to it does not touch the cache; a
        // non-empty result is the cached list itself.
        if (r == null) return new ArrayList<>(0);
        return r;
    }

    public Double getClassModifierCached(String modifierType, ID compClassId) {
        if (compClassId == null) return null;
        Map<Long, Double> modifiers = getClassModifiersCached(modifierType);
        if (modifiers == null) return null;
        // The map is keyed by the class's numeric id, so the lookup unwraps the ID.
        return modifiers.get(compClassId.id);
    }

    // returns the slowest raw time of the run results in the specified class where scorableRunNumber == runNumber
    public Integer getSlowestTimeInClassSameRunNumber(String useModifier, ID classId, ID entryIdToExclude, Integer runNumber) {
        // Keeps the class's runs whose scorable run number equals runNumber, where two nulls count
        // as equal, and skips the excluded entry and unknown entries. It then takes the largest
        // raw time from each run's summary, computed with that entry's class modifier.
        List<RunResult> runResults = getRunsForClassCached(classId);
        Integer slowestTime = null;
        for (RunResult rr: runResults) {
            if (!Objects.equals(rr.scorable_run_number, runNumber)) continue;
            if (entryIdToExclude != null && entryIdToExclude.equals(rr.entry_id)) continue;
            Entry entry = getEntryByIdCached(rr.entry_id);
            if (entry == null) continue;
            RunResultSummary runResultSummary = rr.toSummary(useModifier, entry, this, false, getClassModifierCached(useModifier, entry.entry_class_id));
            // A raw time of zero counts as no time and never becomes the slowest; for example raw
            // times 0, 61200 and 59800 give 61200.
            if (runResultSummary.raw_time_ms != 0 && (slowestTime == null || slowestTime < runResultSummary.raw_time_ms)) {
                slowestTime = runResultSummary.raw_time_ms;
            }
        }
        // if slowestTime == null now, then try again with a null entryIdToExclude
        if (slowestTime == null && entryIdToExclude != null) {
            // This recursion runs at most once, since the retry passes no exclusion; if the
            // excluded entry holds the only time for that run number, its own time is returned.
            return getSlowestTimeInClassSameRunNumber(useModifier, classId, null, runNumber);
        }
        return slowestTime;
    }

    // Gets the most common count of runs for entries in the specified class
    public Integer getMostCommonRunCountForClassCached(Map<ID, List<RunResult>> runsByEntryId, ID classId) {
        // The cache is filled from the runsByEntryId of the first call, and later calls read it
        // and ignore their argument.
        if (mostCommonClassRunCounts == null) {
            Map<ID, Map<Integer, Integer>> classRunCounts = new HashMap<>(8);
            for (Map.Entry<ID, List<RunResult>> entryRunResults: runsByEntryId.entrySet()) {

                Entry entry = getEntryByIdCached(entryRunResults.getKey());
                // An entry not found by id adds nothing to any class.
                if (entry == null) continue;

                // Counts, for each class, how many entries have each run count; three entries with
                // 3, 3 and 4 runs give {3=2, 4=1}.
                Map<Integer, Integer> classRunCountSummary = classRunCounts.get(entry.entry_class_id);
                Integer runCount = entryRunResults.getValue().size();
                if (classRunCountSummary == null) {
                    classRunCountSummary = new HashMap<>(3);
                    classRunCountSummary.put(runCount, 1);
                    classRunCounts.put(entry.entry_class_id, classRunCountSummary);
                    continue;
                }
                Integer currentCount = classRunCountSummary.get(runCount);
                if (currentCount == null) {
                    classRunCountSummary.put(runCount, 1);
                    continue;
                }
                classRunCountSummary.put(runCount, currentCount + 1);
            }
            this.mostCommonClassRunCounts = new HashMap<>(classRunCounts.size());
            for (Map.Entry<ID, Map<Integer, Integer>> classResult: classRunCounts.entrySet()) {
                Integer mostCommonRuns = null;
                Integer mostCommonEntryCount = null;
                for (Map.Entry<Integer, Integer> runCountResult: classResult.getValue().entrySet()) {
                    Integer runCount = runCountResult.getKey();
                    Integer entryCount = runCountResult.getValue(); // number of entries that have "runCount" runs
                    // Only a strictly larger entry count replaces the leader, so among tied counts
                    // the one the map iteration reaches first is kept; {3=2, 4=1} yields 3.
                    if (mostCommonEntryCount != null && mostCommonEntryCount >= entryCount) continue;
                    mostCommonRuns = runCount;
                    mostCommonEntryCount = entryCount;
                }
                this.mostCommonClassRunCounts.put(classResult.getKey(), mostCommonRuns);
            }
        }
        // Returns null for a class that had no entries in the first call's map.
        return mostCommonClassRunCounts.get(classId);
    }

    public boolean isCumulative() {
        // A missing scoring type is treated as cumulative scoring.
        return event.type.scoring_type == null || event.type.scoring_type.equals("CM");
    }

    // Gets the most common number of runs.
    public Integer getMostCommonRunCountOverallCached(Map<ID, List<RunResult>> runsByEntryId) {
        if (mostCommonRunCount == null) {
            Map<Integer, Integer> runCountSummary = new HashMap<>(8);
            for (Map.Entry<ID, List<RunResult>> entryRunResults: runsByEntryId.entrySet()) {
                Entry entry = getEntryByIdCached(entryRunResults.getKey());
                // Unlike the per-class count, entries with no class are left out here.
                if (entry == null || entry.entry_class_id == null) continue;
                Integer runCount = entryRunResults.getValue().size();
                // Adds one to the entry count for this run count, starting at 1.
                runCountSummary.merge(runCount, 1, Integer::sum);
            }
            Integer mostCommonRuns = null;
            Integer mostCommonEntryCount = null;
            for (Map.Entry<Integer, Integer> runCountResult: runCountSummary.entrySet()) {
                Integer runCount = runCountResult.getKey();
                Integer entryCount = runCountResult.getValue(); // number of entries that have "runCount" runs
                // As in the per-class version, a tie goes to the run count the iteration reaches
                // first.
                if (mostCommonEntryCount != null && mostCommonEntryCount >= entryCount) continue;
                mostCommonRuns = runCount;
                mostCommonEntryCount = entryCount;
            }
            // A null result leaves the cache empty, so a later call computes it again.
            this.mostCommonRunCount = mostCommonRuns;
        }
        return mostCommonRunCount;
    }

    public boolean isRunScorable(String useModifier, Map<ID, List<RunResult>> runsByEntryId, ID classId, int runCountForEntry, RunResult rr) {
        // When the event does not score by the most common run count, every run counts.
        if (!event.type.score_by_most_common_run_count) return true;
        Integer mostCommonRunCountForClass = getMostCommonRunCountForClassCached(runsByEntryId, classId);
        // When no count is known for the class, nothing is excluded.
        if (mostCommonRunCountForClass == null) return true;
        // For example, if most entries in the class have 3 runs, a runCountForEntry of 4 is
        // rejected, while 3 or less goes on to the time check.
        boolean isWithinCorrectRunCount = runCountForEntry <= mostCommonRunCountForClass;
        if (!isWithinCorrectRunCount) return false;
        return doesRunHaveScorableTime(useModifier, rr);
    }

    public boolean isRunScorableOverall(String useModifier, Map<ID, List<RunResult>> runsByEntryId, int runCountForEntry, RunResult rr) {
        // Same rule as isRunScorable, but measured against the most common run count across all
        // classed entries.
        if (!event.type.score_by_most_common_run_count) return true;
        Integer mostCommonRunCount = getMostCommonRunCountOverallCached(runsByEntryId);
        if (mostCommonRunCount == null) return true;
        boolean isWithinCorrectRunCount = runCountForEntry <= mostCommonRunCount;
        if (!isWithinCorrectRunCount) return false;
        return doesRunHaveScorableTime(useModifier, rr);
    }

    private boolean doesRunHaveScorableTime(String useModifier, RunResult rr) {
        // A run counts if it has a positive duration, a DNF in its penalty summary, or a positive
        // override time; a missing or zero duration with neither of the others is not scorable.
        if (rr.duration_ms != null && rr.duration_ms > 0) return true;
        PenaltySummary penaltySummary = rr.getPenaltySummary(useModifier, this, true);
        if (penaltySummary.dnf) return true;
        return penaltySummary.override_ms != null && penaltySummary.override_ms > 0;
    }

    public List<TimingData> splitByDay(TimingTableConfig config) {
        Map<String, List<RunResult>> runsByDay = new HashMap<>(2);
        Map<String, List<Penalty>> penaltiesByDay = new HashMap<>(2);
        Map<ID, List<Penalty>> runResultPenalties = new HashMap<>();

        // Put all of the penalties assigned to runs in runResultPenalties and all of the penalties
        // assigned to the day in penaltiesByDay
        for (Penalty penalty : this.penalties) {
            // Penalties not tied to a run are filed under the day of their own timestamp; those
            // with no timestamp belong to no day and are dropped.
            if (penalty.run_result_id == null) {
                if (penalty.when != null) {
                    String day = DateUtils.isoDateTimeToDayString(penalty.when);
                    List<Penalty> penaltiesForDay = penaltiesByDay.get(day);
                    if (penaltiesForDay != null) {
                        penaltiesForDay.add(penalty);
                    } else {
                        penaltiesForDay = new ArrayList<>(1);
                        penaltiesForDay.add(penalty);
                        penaltiesByDay.put(day, penaltiesForDay);
                    }
                }
            } else {
                // Penalties tied to a run wait here until that run's day is known.
                List<Penalty> penaltiesForRunResult = runResultPenalties.get(penalty.run_result_id);
                if (penaltiesForRunResult != null) {
                    penaltiesForRunResult.add(penalty);
                } else {
                    penaltiesForRunResult = new ArrayList<>(1);
                    penaltiesForRunResult.add(penalty);
                    runResultPenalties.put(penalty.run_result_id, penaltiesForRunResult);
                }
            }
        }

        // put all of the runs in runsByDay and add each run's penalties to penaltiesByDay
        for (RunResult run : this.runResults) {
            // Runs without a timestamp are dropped, and so are the penalties tied to them.
            if (run.when == null) continue;
            String day = DateUtils.isoDateTimeToDayString(run.when);
            List<RunResult> runsForDay = runsByDay.get(day);
            if (runsForDay != null) {
                runsForDay.add(run);
            } else {
                runsForDay = new ArrayList<>();
                runsForDay.add(run);
                runsByDay.put(day, runsForDay);
            }
            // Run-linked penalties follow their run's day, so penalties for a run id absent from
            // runResults never reach any day.
            List<Penalty> penaltiesForRunResult = runResultPenalties.get(run.id);
            if (penaltiesForRunResult != null) {
                List<Penalty> penaltiesForDay = penaltiesByDay.get(day);
                if (penaltiesForDay != null) {
                    penaltiesForDay.addAll(penaltiesForRunResult);
                } else {
                    // A copy is stored so that later addAll calls on this day do not change the
                    // list kept in runResultPenalties.
                    penaltiesByDay.put(day, new ArrayList<>(penaltiesForRunResult));
                }
            }
        }

        List<TimingData> result = new ArrayList<>(runsByDay.size());
        // Days come only from runs, so a day holding penalties but no runs produces no TimingData.
        for (Map.Entry<String, List<RunResult>> runsForDayPair : runsByDay.entrySet()) {
            String dateStr = runsForDayPair.getKey();
            DateUtils.ParsedDate parsedDate = DateUtils.parseDateTimeString(dateStr);
            // With no date filter every day is kept; otherwise days the filter rejects are
            // skipped.
            if (config.dateFilter != null && !config.dateFilter.matches(parsedDate)) continue;

            List<RunResult> runsForDay = runsForDayPair.getValue();
            List<Penalty> penaltiesForDay = penaltiesByDay.get(dateStr);

            // The new instance shares event, competitors, entries and vehicles with this one but
            // starts with empty caches, so its indexes are built from the day's runs and penalties
            // alone.
            TimingData timingData = new TimingData();
            timingData.title = "Results For " + dateStr;
            timingData.dateMS = parsedDate.toEpochMillis();
            timingData.event = this.event;
            timingData.competitors = this.competitors;
            timingData.entries = this.entries;
            timingData.vehicles = this.vehicles;
            timingData.penalties = penaltiesForDay != null ? penaltiesForDay : new ArrayList<>(0);
            timingData.runResults = runsForDay;
            result.add(timingData);
        }
        // Map iteration gives the days in no set order, so they are sorted by day start time,
        // earliest first.
        if (result.size() > 1) { // sort list of TimingData by dateMS
            Collections.sort(result, (timingData1, timingData2) -> Long.compare(timingData1.dateMS, timingData2.dateMS));
        }
        return result;
    }
}
