/*
 * Converts the UI-side EventState into a TimingData snapshot of timing-core DTOs, and build then
 * wraps that data in a TimingTable with a given config. buildData copies the event type and its
 * competition classes first, and fills an id-to-class map. It then copies scorable run results,
 * competitors, vehicles, entries and penalties in that order. Run results use the map to reference
 * the same CompClass objects held in the event type. Optional numeric fields are copied only when
 * non-null, and descriptive fields the timing side does not take from the state are set to null.
 */
package com.dormerix.timer.state;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingTableBuilder {
    /**
     * Reads state.event, compClasses, runResults, competitorsById, getVehicles(), entries and
     * penalties; the returned data holds new DTO objects but shares the string and value objects
     * returned by the UI getters.
     */
    public static TimingData buildData(EventState state) {
        TimingData timingData = new TimingData();

        EventType timingEventType = new EventType();

        EventTypeSchema eventType = state.event.getType();

        // The size comes from the schema's class count but the list is filled from
        // state.compClasses, so the size is only an initial capacity.
        List<CompClass> compClasses = new ArrayList<>(eventType.getClasses().size());
        // A run result finds its class here only if the converted ID it carries equals, as a map
        // key, the ID stored for that class.
        Map<com.dormerix.timing_core.dto.ID, CompClass> compClassesById = new HashMap<>(eventType.getClasses().size());

        for (UICompClass compClass : state.compClasses) {
            CompClass timingCompClass = new CompClass();
            timingCompClass.id = compClass.getId().toTimingID();

            timingCompClass.name_short = compClass.getNameShort();
            timingCompClass.name = compClass.getName();
            compClasses.add(timingCompClass);

            compClassesById.put(timingCompClass.id, timingCompClass);
        }

        timingEventType.classes = compClasses;

        // Modifiers are optional in the schema; when null, timingEventType.modifiers is left as
        // the new EventType set it, and each amount is passed on as a double.
        if (eventType.getModifiers() != null) {
            List<CompClassModifier> modifiers = new ArrayList<>(eventType.getModifiers().size());
            for (ClassModifierSchema modifier : eventType.getModifiers()) {
                modifiers.add(new CompClassModifier(modifier.getType(), modifier.getAmount().doubleValue(), modifier.getCompClassId()));
            }
            timingEventType.modifiers = modifiers;
        }

        timingEventType.allows_co_driver = eventType.getAllowsCoDriver();
        timingEventType.name_short = eventType.getNameShort();
        timingEventType.name = eventType.getName();
        timingEventType.run_result_format = eventType.getRunResultFormat();
        // Nullable Boolean flags count as true only when explicitly true: null gives false, TRUE
        // gives true. The same rule applies to the two flags set further down.
        timingEventType.no_time_means_slowest_in_class = eventType.getNoTimeMeansSlowestInClass() != null && eventType.getNoTimeMeansSlowestInClass();
        timingEventType.time_mod_ms_missing_time = eventType.getTimeModMsMissingTime();
        timingEventType.scoring_dnf_penalty_seconds = eventType.getScoringDnfPenaltySeconds();
        timingEventType.scoring_dnf_use_slowest_time_in_class = eventType.getScoringDnfUseSlowestTimeInClass() != null && eventType.getScoringDnfUseSlowestTimeInClass();
        timingEventType.scoring_type = eventType.getScoringType();
        timingEventType.score_by_most_common_run_count = eventType.getScoreByMostCommonRunCount() != null && eventType.getScoreByMostCommonRunCount();

        Event timingEvent = new Event();
        // The event id is wrapped in a timing ID here, while run results, entries and penalties
        // below take the raw id value as event_id.
        timingEvent.id = new ID(state.event.getId());
        timingEvent.type = timingEventType;
        // Only id and type are filled from the state; the descriptive event fields are set to
        // null.
        timingEvent.registration_status = null;
        timingEvent.name = null;
        timingEvent.start_date = null;
        timingEvent.end_date = null;
        timingEvent.location_name = null;
        timingEvent.address = null;
        timingEvent.max_entries = null;
        timingData.event = timingEvent;

        // The capacity is the full run count, even though unscorable runs are skipped and never
        // reach the timing data.
        timingData.runResults = new ArrayList<>(state.runResults.size());
        for (UIRunResult runResult : state.runResults) {
            if (!runResult.isScorable()) continue; // Skip unscorable runs

            RunResult timingRunResult = new RunResult();
            timingRunResult.id = toTimingID(runResult.getId());
            // run_number and duration_ms are copied only when present, so a run with no duration
            // keeps the value the new RunResult started with.
            if (runResult.getRunNumber() != null) timingRunResult.run_number = runResult.getRunNumber();
            if (runResult.getDurationMs() != null) timingRunResult.duration_ms = runResult.getDurationMs();
            timingRunResult.entry_id = toTimingID(runResult.getEntryId());
            timingRunResult.event_id = state.event.getId();
            var compClassId = runResult.getCompClassId();
            // A run with no class id, or with an id missing from compClassesById, ends up with a
            // null comp_class because the map lookup returns null.
            if (compClassId != null) {
                timingRunResult.comp_class = compClassesById.get(toTimingID(compClassId));
            }
            timingRunResult.note = runResult.getNote();
            timingRunResult.when = runResult.getWhen();

            timingData.runResults.add(timingRunResult);
        }

        timingData.competitors = new ArrayList<>(state.competitorsById.size());
        // Competitors come from the map's values, so their order follows the map's iteration order
        // and not entry order.
        for (UICompetitor competitor : state.competitorsById.values()) {
            Competitor timingCompetitor = new Competitor();
            timingCompetitor.id = toTimingID(competitor.getId());
            timingCompetitor.name = competitor.getName();
            // Personal details are set to null and every competitor is marked claimed; only the id
            // and name come from the state.
            timingCompetitor.birth_date = null;
            timingCompetitor.email = null;
            timingCompetitor.displayed_country = null;
            timingCompetitor.is_claimed = true;

            timingData.competitors.add(timingCompetitor);
        }

        List<UIVehicle> vehicles = state.getVehicles();
        timingData.vehicles = new ArrayList<>(vehicles.size());
        for (UIVehicle vehicle : vehicles) {
            Vehicle timingVehicle = new Vehicle();
            timingVehicle.id = toTimingID(vehicle.getId());
            timingVehicle.color = vehicle.getColor();
            // Owner, year and number are set only when present; a vehicle with no competitor keeps
            // competitor_id unset.
            if (vehicle.getCompetitorId() != null) timingVehicle.competitor_id = toTimingID(vehicle.getCompetitorId());
            if (vehicle.getYear() != null) timingVehicle.year = vehicle.getYear();
            timingVehicle.make = vehicle.getMake();
            timingVehicle.model = vehicle.getModel();
            if (vehicle.getNumber() != null) timingVehicle.number = vehicle.getNumber();

            timingData.vehicles.add(timingVehicle);
        }

        List<UIEventEntry> eventEntries = state.entries;
        timingData.entries = new ArrayList<>(eventEntries.size());
        for (UIEventEntry eventEntry : eventEntries) {
            Entry timingEventEntry = new Entry();
            timingEventEntry.id = toTimingID(eventEntry.getId());
            timingEventEntry.event_id = state.event.getId();
            // Class, driver and co-driver are resolved through the state, so a reference that does
            // not resolve leaves that id unset, while the names are still taken from separate
            // accessors.
            UICompClass compClass = eventEntry.getCompClass(state);
            if (compClass != null) {
                timingEventEntry.entry_class_id = toTimingID(compClass.getId());
            }
            timingEventEntry.total_time = null;
            // getDriver(state) is called twice, once for the null check and once for the id; the
            // co-driver line follows the same pattern.
            if (eventEntry.getDriver(state) != null) timingEventEntry.driver_id = toTimingID(eventEntry.getDriver(state).getId());
            timingEventEntry.driver_name = eventEntry.getDriverName(state);
            if (eventEntry.getCoDriver(state) != null) timingEventEntry.co_driver_id = toTimingID(eventEntry.getCoDriver(state).getId());
            timingEventEntry.co_driver_name = eventEntry.getCoDriverName(state);
            // Passing through toTimingID lets an entry without a vehicle get a null vehicle_id.
            timingEventEntry.vehicle_id = toTimingID(eventEntry.getVehicleId());
            timingEventEntry.vehicle_number = eventEntry.getVehicleNumber();
            timingEventEntry.vehicle_number_display = eventEntry.getVehicleNumberDisplay();

            timingData.entries.add(timingEventEntry);
        }

        List<UIPenalty> penalties = state.penalties;
        timingData.penalties = new ArrayList<>(penalties.size());
        for (UIPenalty penalty : penalties) {
            Penalty timingPenalty = new Penalty();
            timingPenalty.id = toTimingID(penalty.getId());
            timingPenalty.event_id = state.event.getId();
            timingPenalty.type = penalty.getType();
            timingPenalty.note = null;
            // The penalty duration is widened to a long only when present; otherwise duration_ms
            // keeps the new Penalty's initial value.
            if (penalty.getDurationMS() != null) timingPenalty.duration_ms = penalty.getDurationMS().longValue();
            timingPenalty.event_id = state.event.getId();
            // The entry and run result ids may each be null, because toTimingID passes null
            // through.
            timingPenalty.entry_id = toTimingID(penalty.getEntryId());
            timingPenalty.run_result_id = toTimingID(penalty.getRunResultId());
            timingPenalty.when = penalty.getWhen();

            timingData.penalties.add(timingPenalty);
        }

        return timingData;
    }

    /**
     * Does no work beyond constructing the table, so callers must pass data from buildData (or
     * data built the same way).
     */
    public static TimingTable build(TimingTableConfig config, TimingData data) {
        return new TimingTable(config, data);
    }

    /**
     * A null-safe conversion: a null UI id gives a null timing ID, and otherwise the id converts
     * itself.
     */
    private static com.dormerix.timing_core.dto.ID toTimingID(com.dormerix.timer.objects.ID id) {
        if (id == null) return null;
        return id.toTimingID();
    }
}
