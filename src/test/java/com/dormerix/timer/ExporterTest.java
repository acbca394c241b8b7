/*
 * Checks what Exporter.toCSV writes for the main window's views. Each test starts the program
 * signed in with the event downloaded. It builds the view on the JavaFX thread as MainWindow does,
 * calls update so its rows are filled, and exports its table views. The CSV is split on CRLF and
 * checked against the text the cells show: the Paid check box, the label in the Penalties column,
 * and one header row for each day's results table.
 */
package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class ExporterTest {
    @Test
    void theEntriesTableIsWrittenAsItIsShown() throws Exception {
        EventState state = Desk.startWithEvent();

        String csv = Desk.onFx(() -> {
            // as MainWindow builds the table it exports
            EntriesTable entriesTable = new EntriesTable(new Scene(new Pane()), state);
            entriesTable.update(state);
            return Exporter.toCSV(List.of(entriesTable.tableView));
        });

        // Rows end in CRLF, and split drops a trailing empty string, so the three lines here are
        // the header and the two downloaded entries.
        String[] lines = csv.split("\r\n");
        assertEquals(3, lines.length);
        assertEquals("#,Driver,Co Driver,Class,Vehicle,Payment Option,Paid,Present Segments,Note,Date,SCCA Member #,Tire Brand,Penalties,Actions", lines[0]);
        // Columns with no text still get a field: after "2 Selected Segments" the six empty
        // columns, Note through Actions, leave six commas.
        assertEquals("7,Anna Smith,,SS (Super Street),Red 2019 Mazda MX-5, Member $40,true,2 Selected Segments,,,,,,", lines[1]); // Paid: the check box
    }

    @Test
    void theTimesTableWritesThePenaltiesAsShown() throws Exception {
        EventState state = Desk.startWithEvent();

        String csv = Desk.onFx(() -> {
            UIEventEntry anna = state.entries.get(0);
            // A run of Anna's with a local id and 45123 ms is recorded through AppEvent as the
            // Times view records it. The PenaltyManager then adds one cone to it and applies it.
            UIRunResult run = new UIRunResult(anna.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
            run.setRunNumber(1);
            run.setDuration(45123);
            run.setWhenToNow();
            AppEvent.newRunResult(state, run, "test");
            PenaltyManager cone = new PenaltyManager(state, false, anna.getId(), run, run.getPenalties(state));
            cone.addCone();
            cone.apply();
            // as MainWindow builds the table it exports
            TimesTable timesTable = new TimesTable(new TimingManager(state), new Scene(new Pane()), state);
            timesTable.update(state);
            return Exporter.toCSV(List.of(timesTable.tableView));
        });

        String[] lines = csv.split("\r\n");
        // The Penalties field is found from its header's position, not from a fixed index.
        int penalties = List.of(lines[0].split(",")).indexOf("Penalties");
        assertEquals("+2s", lines[1].split(",")[penalties]); // the label beside the Edit and cone buttons
    }

    @Test
    void theResultsTablesAreWrittenOneAfterAnother() throws Exception {
        EventState state = Desk.startWithEvent();

        String csv = Desk.onFx(() -> {
            for (int day = 0; day < 2; day++) { // a run on each day of the event
                UIEventEntry anna = state.entries.get(0);
                UIRunResult run = new UIRunResult(anna.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
                run.setRunNumber(1);
                // The durations differ by one ms so each day's row can be told apart. 45123 ms
                // gives 0 hours and 0 minutes, so the HMS form prints only "45.123s"; 45124 prints
                // "45.124s".
                run.setDuration(45123 + day);
                run.setWhen(String.format("2026-12-1%dT10:00:00Z", 2 + day));
                AppEvent.newRunResult(state, run, "test");
            }
            // as MainWindow builds the results it exports
            ResultsTable resultsTable = new ResultsTable(null);
            resultsTable.update(state);
            return Exporter.toCSV(new ArrayList<>(resultsTable.getTableViews()));
        });

        String[] lines = csv.split("\r\n");
        // There are two header rows and two result rows: one table for each day with a run.
        assertEquals(4, lines.length);
        assertEquals(lines[0], lines[2]); // each day's table has its own header row
        assertTrue(lines[1].contains("Anna Smith") && lines[1].contains("45.123s"), lines[1]);
        assertTrue(lines[3].contains("Anna Smith") && lines[3].contains("45.124s"), lines[3]);
    }
}
