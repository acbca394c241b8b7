/*
 * Builds small in-memory timing data sets and checks the results table that TimingTable computes
 * from them under best-time ("FT") and cumulative ("CM") scoring, and checks one FunStats summary.
 * Every set has one event with one class and two entries, and some tests add a third. Each test
 * starts from data(), which links the event, type, class, entries, runs and penalties by id.
 * withDnfRun or edits inside the test then add runs with no time, penalties tied to no run, or
 * changed ids before the table is built. Assertions read the place cell, the best-time cell or
 * total_scorable_time, and only from rows that carry an entry.
 */
package com.dormerix.timing_core.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TimingTableTest {
    /**
     * The entry reaches its class only through entry_class_id. The id doubles as the vehicle
     * number, so each entry gets a distinct number.
     */
    private static Entry entry(long id, String driver, CompClass compClass) {
        Entry e = new Entry();
        e.id = new ID(id);
        e.event_id = 1;
        e.entry_class_id = compClass.id;
        e.driver_name = driver;
        e.vehicle_number = (int) id;
        return e;
    }

    /**
     * duration_ms is a boxed field but the parameter is an int, so a run with no time is made by
     * passing 0 and then setting the field to null.
     */
    private static RunResult run(long id, Entry entry, int runNumber, int ms) {
        RunResult r = new RunResult();
        r.id = new ID(id);
        r.entry_id = entry.id;
        r.event_id = 1;
        r.run_number = runNumber;
        r.duration_ms = ms;
        return r;
    }

    /**
     * run_result_id always gets an ID here, so a penalty tied to no run has to clear that field
     * afterwards. A DNF penalty passes null for ms.
     */
    private static Penalty penalty(long id, String type, Long ms, Entry entry, long runId) {
        Penalty p = new Penalty();
        p.id = new ID(id);
        p.type = type;
        p.duration_ms = ms;
        p.entry_id = entry.id;
        p.run_result_id = new ID(runId);
        return p;
    }

    // Ben's third run: a DNF with no time, as "Finalize Results" adds it
    private static TimingData withDnfRun(TimingData data) {
        // Relies on data() putting the second entry at index 1.
        Entry ben = data.entries.get(1);
        RunResult dnf = run(23, ben, 3, 0);
        dnf.duration_ms = null;
        data.runResults.add(dnf);
        // The DNF penalty points at run 23 and has no duration, so whatever time it scores must
        // come from the event type.
        data.penalties.add(penalty(102, "dnf", null, ben, 23));
        return data;
    }

    /**
     * Lists are wrapped in ArrayList because tests add to them, and List.of on its own is
     * immutable.
     */
    private static TimingData data(String scoringType) {
        CompClass compClass = new CompClass();
        compClass.id = new ID(10L);
        compClass.name_short = "SS";
        EventType type = new EventType();
        type.classes = new ArrayList<>(List.of(compClass));
        type.scoring_type = scoringType;
        type.run_result_format = "Run [number]";
        Event event = new Event();
        event.id = new ID(1L);
        event.type = type;

        Entry anna = entry(1, "Anna", compClass);
        Entry ben = entry(2, "Ben", compClass);

        TimingData data = new TimingData();
        data.event = event;
        data.entries = new ArrayList<>(List.of(anna, ben));
        // Anna: 43.000 + cone, then 40.000 + cone; Ben: 50.000 and 41.000
        data.runResults = new ArrayList<>(List.of(run(11, anna, 1, 43000), run(12, anna, 2, 40000), run(21, ben, 1, 50000), run(22, ben, 2, 41000)));
        // Each cone adds 2000 ms to the run it names, so Anna's runs score 45000 and 42000 while
        // Ben's stay at 50000 and 41000.
        data.penalties = new ArrayList<>(List.of(penalty(100, "cone", 2000L, anna, 11), penalty(101, "cone", 2000L, anna, 12)));
        data.competitors = new ArrayList<>();
        data.vehicles = new ArrayList<>();
        return data;
    }

    private static TimingTableConfig config() {
        TimingTableConfig config = new TimingTableConfig();
        // Tests read rows by index in placing order and read the place cell, so both sorting and
        // place display are switched on.
        config.doSorting = true;
        config.showPlace = true;
        return config;
    }

    private static List<Row> entryRows(TimingTableConfig config, TimingData data) {
        // Only the first table is read because all entries share one class, and rows with no entry
        // are dropped so index 0 is the first entry.
        return new TimingTable(config, data).tables.get(0).rows.stream().filter(r -> r.entry != null).toList();
    }

    @Test
    void bestTimeScoringPlacesOnTheBestRunWithItsOwnPenalties() {
        // Ben's last run has no time, and Cara's only run has none either.
        TimingData data = withDnfRun(data("FT"));
        Entry cara = entry(3, "Cara", data.event.type.classes.get(0));
        data.entries.add(cara);
        RunResult caraDnf = run(31, cara, 1, 0);
        caraDnf.duration_ms = null;
        data.runResults.add(caraDnf);
        data.penalties.add(penalty(103, "dnf", null, cara, 31));
        TimingTableConfig config = config();
        config.fastestTimeBackgroundColor = "yellow";
        Table table = new TimingTable(config, data).tables.get(0);
        // The best-time column is looked up by its ColType in the heading, so the assertions don't
        // depend on column order.
        int best = Row.getCellIndexBySortType(table.heading, ColType.BEST_TIME);
        // Driver names are unique here; Collectors.toMap would throw on a duplicate key.
        Map<String, Row> rows = table.rows.stream().filter(r -> r.entry != null).collect(Collectors.toMap(r -> r.entry.driver_name, r -> r));
        // Ben's best 41.000 beats Anna's 40.000 with a cone, though Anna's runs add up to less.
        assertEquals("1", rows.get("Ben").placeClassCell.content);
        // Ben's best is his raw 41000 run, because he has no penalties.
        assertEquals(41000, rows.get("Ben").cells.get(best).sortableValue);
        // Only the fastest best time gets the configured background colour.
        assertEquals("yellow", rows.get("Ben").cells.get(best).background);
        assertEquals("2", rows.get("Anna").placeClassCell.content);
        // Anna's best is 40000 plus a 2000 cone, giving 42000. Her first run, 43000 plus 2000,
        // gives 45000 and is worse.
        assertEquals(42000, rows.get("Anna").cells.get(best).sortableValue);
        assertNull(rows.get("Anna").cells.get(best).background);
        // Anna's earlier best had a cone too: the label counts the best run's alone.
        assertEquals("40.0s +1C", rows.get("Anna").cells.get(best).content);
        // An entry with no timed run gets an empty place instead of a number.
        assertEquals("", rows.get("Cara").placeClassCell.content);
        assertNull(rows.get("Cara").cells.get(best).background);
    }

    @Test
    void cumulativeScoringAddsEveryRunAndPenalty() {
        // The total is 43000 + 2000 + 40000 + 2000 = 87000 for Anna and 50000 + 41000 = 91000 for
        // Ben, so Anna sorts first.
        List<Row> rows = entryRows(config(), data("CM"));
        assertEquals("Anna", rows.get(0).entry.driver_name);
        assertEquals(87000, rows.get(0).total_scorable_time);
        assertEquals("Ben", rows.get(1).entry.driver_name);
        assertEquals(91000, rows.get(1).total_scorable_time);
    }

    @Test
    void anEntryPenaltyCountsInTheCumulativeTotal() {
        TimingData data = data("CM");
        Penalty late = penalty(103, "manual", 5000L, data.entries.get(0), 0);
        late.run_result_id = null; // the entry's own, tied to no run
        data.penalties.add(late);
        Entry cara = entry(3, "Cara", data.event.type.classes.get(0)); // no time yet, a penalty all the same
        data.entries.add(cara);
        RunResult noTime = run(31, cara, 1, 0);
        noTime.duration_ms = null;
        data.runResults.add(noTime);
        Penalty early = penalty(104, "manual", 5000L, cara, 0);
        early.run_result_id = null;
        data.penalties.add(early);
        List<Row> rows = entryRows(config(), data);
        // Anna's 87000 plus the 5000 entry penalty makes 92000, behind Ben's 91000, so the order
        // flips.
        assertEquals("Ben", rows.get(0).entry.driver_name);
        assertEquals(92000, rows.get(1).total_scorable_time);
        // Cara is found by identity because her position isn't asserted. Her 5000 penalty still
        // leaves a total of 0, since she has no timed run.
        assertEquals(0, rows.stream().filter(r -> r.entry == cara).findFirst().orElseThrow().total_scorable_time);
    }

    @Test
    void anEntryAddedHereKeepsItsRunsAndAManualPenaltyReadsAsAddedSeconds() {
        TimingData data = data("FT");
        // The entry now has an ID that carries both a string and a long, while its runs are
        // relinked below by the string alone.
        data.entries.get(1).id = new ID("ben-here", 2L); // uploaded from here while his times still held the local id alone
        // Runs are picked by the old long id before being given the string-only ID.
        data.runResults.stream().filter(r -> r.entry_id.id == 2L).forEach(r -> r.entry_id = new ID("ben-here"));
        // The 10000 ms manual penalty falls on run 21, Ben's 50000 run.
        data.penalties.add(penalty(103, "manual", 10000L, data.entries.get(1), 21));
        Map<String, Row> rows = entryRows(config(), data).stream().collect(Collectors.toMap(r -> r.entry.driver_name, r -> r));
        // His best stays at 41000 because the penalised run comes to 60000.
        assertEquals(41000, rows.get("Ben").total_scorable_time);
        // The run-21 cell is found with ID.equals, not by column. A manual penalty is shown as
        // added seconds, where a cone is shown as "+1C".
        assertEquals("50.0s +10.0s", rows.get("Ben").cells.stream().filter(c -> c.runResult != null && c.runResult.id.equals(new ID(21L))).findFirst().orElseThrow().content);
    }

    @Test
    void aDnfWithNoTimeScoresTheEventsDnfSeconds() {
        TimingData data = withDnfRun(data("CM"));
        // With 10 DNF seconds, Ben's total is 50000 + 41000 + 10000 = 101000, which keeps him
        // behind Anna's 87000.
        data.event.type.scoring_dnf_penalty_seconds = 10;
        List<Row> rows = entryRows(config(), data);
        assertEquals("Ben", rows.get(1).entry.driver_name);
        assertEquals(101000, rows.get(1).total_scorable_time);
    }

    @Test
    void funStatsFastestRunPerClassHasATime() {
        TimingData data = withDnfRun(data("FT"));
        TimingTableConfig config = config();
        config.populateRunResultSummariesByID = true;
        FunStats stats = new FunStats(new TimingTable(config, data).tables.get(0), data);
        // There is one class, so the first stat under this heading is the only one.
        FunStat perClass = stats.stats.stream().filter(c -> c.heading.equals("Fastest Run Per Class")).findFirst().orElseThrow().stats.get(0);
        // Ben's DNF run has no time and must not be picked. Anna's raw 40000 would be faster, so
        // the expected text shows her cone counted, which makes her 42000.
        assertEquals("Ben with 41.0s.", perClass.stringValue);
    }
}
