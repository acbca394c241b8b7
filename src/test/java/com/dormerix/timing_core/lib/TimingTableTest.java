package com.dormerix.timing_core.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimingTableTest {
    private static Entry entry(long id, String driver, CompClass compClass) {
        Entry e = new Entry();
        e.id = new ID(id);
        e.event_id = 1;
        e.entry_class_id = compClass.id;
        e.driver_name = driver;
        e.vehicle_number = (int) id;
        return e;
    }

    private static RunResult run(long id, Entry entry, int runNumber, int ms) {
        RunResult r = new RunResult();
        r.id = new ID(id);
        r.entry_id = entry.id;
        r.event_id = 1;
        r.run_number = runNumber;
        r.duration_ms = ms;
        return r;
    }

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
        Penalty cone = new Penalty();
        cone.id = new ID(100L);
        cone.type = "cone";
        cone.duration_ms = 2000L;
        cone.entry_id = anna.id;
        cone.run_result_id = new ID(11L);

        TimingData data = new TimingData();
        data.event = event;
        data.entries = new ArrayList<>(List.of(anna, ben));
        // Anna: 40.000 + cone, then 43.000; Ben: 42.500 and 41.000
        data.runResults = new ArrayList<>(List.of(run(11, anna, 1, 40000), run(12, anna, 2, 43000), run(21, ben, 1, 42500), run(22, ben, 2, 41000)));
        data.penalties = new ArrayList<>(List.of(cone));
        data.competitors = new ArrayList<>();
        data.vehicles = new ArrayList<>();
        return data;
    }

    private static TimingTableConfig config() {
        TimingTableConfig config = new TimingTableConfig();
        config.doSorting = true;
        config.showPlace = true;
        return config;
    }

    private static List<Row> entryRows(TimingTableConfig config, TimingData data) {
        return new TimingTable(config, data).tables.get(0).rows.stream().filter(r -> r.entry != null).toList();
    }

    @Test
    void bestTimeScoringPlacesWithConePenalty() {
        Table table = new TimingTable(config(), data("BT")).tables.get(0);
        int best = Row.getCellIndexBySortType(table.heading, ColType.BEST_TIME);
        List<Row> rows = table.rows.stream().filter(r -> r.entry != null).toList();
        // Anna's 40.000 with a cone (2 s) loses to Ben's 41.000.
        assertEquals("Ben", rows.get(0).entry.driver_name);
        assertEquals("1", rows.get(0).placeClassCell.content);
        assertEquals(41000, rows.get(0).cells.get(best).sortableValue);
        assertEquals("Anna", rows.get(1).entry.driver_name);
        assertEquals("2", rows.get(1).placeClassCell.content);
        assertEquals(42000, rows.get(1).cells.get(best).sortableValue);
    }

    @Test
    void cumulativeScoringAddsEveryRunAndPenalty() {
        List<Row> rows = entryRows(config(), data("CM"));
        assertEquals("Ben", rows.get(0).entry.driver_name);
        assertEquals(83500, rows.get(0).total_scorable_time);
        assertEquals("Anna", rows.get(1).entry.driver_name);
        assertEquals(85000, rows.get(1).total_scorable_time);
    }
}
