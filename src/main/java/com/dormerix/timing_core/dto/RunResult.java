/*
 * Holds one timed run of an entry and turns it into a scored summary. toSummary scales the raw
 * duration by an optional class factor and adds the penalty time that getPenaltySummary collects
 * for this run from the timing data. For a DNF scored by the slowest time in the class, that
 * slowest time replaces the raw time as the base of the score.
 */
package com.dormerix.timing_core.dto;

import com.dormerix.timing_core.lib.PenaltySummary;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;

import java.util.List;
import java.util.Objects;

public class RunResult {
    public ID id;
    public ID entry_id;
    public CompClass comp_class;
    public long event_id;
    public String when;
    public int run_number;
    public Integer scorable_run_number;
    public Integer duration_ms;
    public String note;
    public boolean isScorable;

    /**
     * Looks up this run's entry and asks the timing data for the slowest time in the entry's class
     * at this run's scorable run number, passing the entry's id; a null result leaves the score
     * unchanged.
     */
    public Integer getSlowestTimeInClassPreferOtherRuns(String useModifier, TimingData timingData) {
        Entry entry = timingData.getEntryByIdCached(this.entry_id);
        return timingData.getSlowestTimeInClassSameRunNumber(useModifier, entry.entry_class_id, entry.id, this.scorable_run_number);
    }

    public PenaltySummary getPenaltySummary(String useModifier, TimingData timingData, boolean applyDnfPenalties) {
        PenaltySummary summary = new PenaltySummary();
        // Penalties are fetched for the whole entry, so the run-result id check below keeps only
        // the ones for this run.
        List<Penalty> penalties = timingData.getPenaltiesForEntryCached(this.entry_id);
        if (penalties != null) {
            for (Penalty penalty : penalties) {
                if (this.id.equals(penalty.run_result_id)) {
                    summary.incCount(penalty.type);

                    if (penalty.duration_ms != null) {
                        // Every matching penalty's duration is added, DNFs included, before any
                        // configured DNF penalty.
                        summary.ms += penalty.duration_ms;
                    }

                    if (Objects.equals(penalty.type, "cone")) {
                        summary.cones++;
                    } else if (Objects.equals(penalty.type, "dnf")) {
                        summary.dnf = true;

                        if (applyDnfPenalties) {
                            if (timingData.event.type.scoring_dnf_use_slowest_time_in_class) {
                                // Score the run with the slowest time in this class for the same run number
                                Integer overriddenRunTime = getSlowestTimeInClassPreferOtherRuns(useModifier, timingData);
                                if (overriddenRunTime != null) {
                                    summary.override_ms = overriddenRunTime;
                                }
                            }

                            // The configured DNF penalty applies only when the DNF itself has no duration set
                            if (((penalty.duration_ms != null) && penalty.duration_ms != 0) || timingData.event.type.scoring_dnf_penalty_seconds == null) {
                                // Skips only the configured DNF seconds; an override set above
                                // stays in place.
                                continue;
                            }

                            // E.g. a DNF with no duration and a setting of 10 seconds adds 10000
                            // ms.
                            summary.ms += timingData.event.type.scoring_dnf_penalty_seconds * 1000;
                        }
                    }
                }
            }
        }
        return summary;
    }

    public RunResultSummary toSummary(String useModifier, Entry entry, TimingData timingData, boolean applyDnfPenalties, Double compClassModifier) {
        RunResultSummary summary = new RunResultSummary();
        summary.entry = entry;
        summary.run = this;

        PenaltySummary penaltySummary = getPenaltySummary(useModifier, timingData, applyDnfPenalties);
        summary.penalties_ms = penaltySummary.ms;

        // A run with no duration has a raw time of 0, so its total is the penalty time alone.
        summary.raw_time_ms = 0;
        if (duration_ms != null) {
            if (compClassModifier != null) {
                // The cast truncates: a factor of 0.9 on 61234 ms gives 55110 ms.
                summary.raw_time_ms = (int) (compClassModifier * duration_ms);
            } else {
                summary.raw_time_ms = duration_ms;
            }
        }

        summary.time_with_penalties_ms = summary.raw_time_ms + summary.penalties_ms;
        summary.raw_with_penalties = TimeFormat.formatWithPenalty(summary.raw_time_ms, summary.penalties_ms, null, false);

        // With an override, the score is the override plus the penalty ms, and the raw duration
        // and class factor are ignored; e.g. an override of 70000 plus a 10000 DNF penalty gives
        // 80000.
        if (penaltySummary.override_ms != null) {
            summary.scorable_time_ms = penaltySummary.override_ms + penaltySummary.ms;
        } else {
            summary.scorable_time_ms = summary.time_with_penalties_ms;
        }
        // The display shows the same base time that is used for the score, with penalty counts,
        // while raw_with_penalties keeps the raw time and no counts.
        summary.scorable_display = TimeFormat.formatWithPenalty(penaltySummary.override_ms != null ? penaltySummary.override_ms : summary.raw_time_ms, penaltySummary.ms, penaltySummary.penaltyCounts, false);

        summary.penaltySummary = penaltySummary;

        return summary;
    }
}
