/*
 * Finds entries that are missing DNF runs in each scored day of an event and, unless asked for a
 * dry run, adds those runs to the event with a DNF penalty. fill() builds the timing tables scored
 * by day, asks each table for its missing DNF counts per entry, and creates that many run results
 * per entry. Each new run gets the next run numbers and a time picked by getDNFTime. It returns
 * one summary per table that had missing DNFs, so a dry run can show what would be added.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This contains logic to find "missing DNFs" in an event and to automatically add them to the
 * database
 */
public class DNFFiller {

    /**
     * One per day table that had any missing DNFs; title joins the table's titles with ", ".
     */
    public static class DNFSummary {
        public String title;
        public List<DNFSummaryForEntry> summaryForEntries = new ArrayList<>(0);
    }

    public static class DNFSummaryForEntry {

        public UIEventEntry entry;
        public List<UIRunResult> runResultsAdded;
        /**
         * The count the table reported for the entry, which equals the size of runResultsAdded.
         */
        public int dnfsAdded;

        public DNFSummaryForEntry(UIEventEntry entry, List<UIRunResult> runResultsAdded, int dnfsAdded) {
            this.entry = entry;
            this.runResultsAdded = runResultsAdded;
            this.dnfsAdded = dnfsAdded;
        }
    }

    // Find the missing DNFs per day table and, unless dryRun, add them to the event
    public static List<DNFSummary> fill(EventState eventState, boolean dryRun) {

        TimingTableConfig tableConfig = new TimingTableConfig();
        List<DNFSummary> rval = new ArrayList<>(0);

        // Always score by day
        tableConfig.shouldScoreByDay = true;

        // Build all of the tables and look for missing DNFs in each
        TimingData timingData = TimingTableBuilder.buildData(eventState);
        TimingTable t = new TimingTable(tableConfig, timingData);

        for(Table table : t.tables) {

            // Maps each entry, by timing-core ID, to how many DNF runs it lacks; entries lacking
            // none are left out.
            Map<com.dormerix.timing_core.dto.ID,Integer> allMissingDNFs = table.findMissingDNFCounts();
            // The table's date in milliseconds, read as UTC, gives the day that getDNFTime
            // searches.
            LocalDateTime localDateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(table.data.dateMS),
                    ZoneOffset.UTC);

            if(!allMissingDNFs.isEmpty()) {
                DNFSummary dnfSummary = new DNFSummary();
                dnfSummary.title = String.join(", ", table.titles);

                for(Map.Entry<com.dormerix.timing_core.dto.ID,Integer> en : allMissingDNFs.entrySet()) {
                    // The timing-core ID is wrapped in the app's own ID type to look up the entry.
                    UIEventEntry entry = eventState.getEntry(new ID(en.getKey()));
                    // Worked out once per entry, so all of that entry's added DNFs share one time.
                    String when = getDNFTime(eventState, localDateTime, entry);
                    List<UIRunResult> addedRunResults = new ArrayList<>(en.getValue());
                    for(int i=en.getValue(); i>0; i--) {
                        // Make the run result
                        UIRunResult newRunResult = new UIRunResult(
                                entry.getId(),
                                new CreateRunResultSchema().eventId(eventState.eventId),
                                ID.createLocal()
                        );
                        // For example, an entry with 3 runs and 2 missing DNFs gets run numbers 4
                        // and 5 in a dry run through the size offset; otherwise the offset is zero
                        // and numbering relies on the entry's run count including each result just
                        // added.
                        newRunResult.setRunNumber(entry.getRunCount(eventState) + 1 + (dryRun ? addedRunResults.size() : 0)); // a dry run adds none to the state
                        newRunResult.setWhen(when);
                        if(!dryRun) {
                            // Records the run result as an unsaved change, so an upload can send
                            // it.
                            AppEvent.newRunResult(eventState, newRunResult, "Automatically added.");

                            PenaltyManager pm = new PenaltyManager(
                                    eventState, false, entry.getId(),
                                    newRunResult,
                                    new ArrayList<>(0)
                            );
                            // Each added run also gets a DNF penalty, with the same note as the
                            // run result.
                            pm.addDNF("Automatically added.");
                            pm.apply();
                        }

                        addedRunResults.add(newRunResult);
                    }

                    dnfSummary.summaryForEntries.add(new DNFSummaryForEntry(
                            entry, addedRunResults, en.getValue()
                    ));
                }

                rval.add(dnfSummary);
            }
        }

        return rval;
    }

    /**
     * Picks a time for a new DNF on a given day: the latest kept, non-DNF run time for this entry,
     * else the latest such time for any entry, else 23:59:59 on that day. For example, if the
     * entry ran at 10:00 and 11:30 and another car ran at 15:00, it returns the entry's 11:30
     * string.
     */
    private static String getDNFTime(EventState eventState, LocalDateTime when, UIEventEntry forEntry) {

        String nearestTimeToEntry = null;
        LocalDateTime nearestWhenForEntry = null;
        String nearestWhen = null;
        LocalDateTime nearestWhenLt = null;
        LocalDate day = when.toLocalDate();

        // We want the time that is:
        // 1. the latest run time on that day for this entry
        // 2. the latest run time on that day for any entry
        // 3. the end of that day

        for(UIRunResult r : eventState.runResults) {
            // Tossed runs and DNFs are skipped, so a DNF time is always taken from a real run.
            if(r.isTossed() || r.isDNF(eventState)) {
                continue;
            }
            String rmsTimeS = r.getWhen();
            if(rmsTimeS == null) {
                continue;
            }
            LocalDateTime rmsTime = Dates.serverToLocal(rmsTimeS);
            // Only runs on the table's own day count.
            if(!rmsTime.toLocalDate().equals(day)) {
                continue;
            }

            // Stores the original server string beside its parsed time, so the chosen time is
            // returned exactly as stored.
            if(nearestWhenLt == null || nearestWhenLt.isBefore(rmsTime)) {
                nearestWhenLt = rmsTime;
                nearestWhen = rmsTimeS;
            }

            if(Objects.equals(r.getEntryId(), forEntry.getId())) {
                if(nearestWhenForEntry == null || nearestWhenForEntry.isBefore(rmsTime)) {
                    nearestWhenForEntry = rmsTime;
                    nearestTimeToEntry = rmsTimeS;
                }
            }
        }

        if(nearestTimeToEntry != null) {
            return nearestTimeToEntry;

        } else if(nearestWhen != null) {
            return nearestWhen;

        } else {
            // No usable run that day, so the end of the day is formatted for the server.
            return Dates.formatForServer(when.withHour(23).withMinute(59).withSecond(59));
        }

    }


}
