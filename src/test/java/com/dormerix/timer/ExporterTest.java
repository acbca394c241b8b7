package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.state.EventState;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class ExporterTest {
    @Test
    void theEntriesTableIsWrittenAsItIsShown() throws Exception {
        Desk.startProgram();
        Desk.signIn(Desk.DEVICE_CODE);
        EventState state = Desk.download();

        String csv = Desk.onFx(() -> {
            // as MainWindow builds the table it exports
            EntriesTable entriesTable = new EntriesTable(new Scene(new Pane()), state);
            entriesTable.update(state);
            return Exporter.toCSV(List.of(entriesTable.tableView));
        });

        String[] lines = csv.split("\r\n");
        assertEquals(3, lines.length);
        assertEquals("#,Driver,Co Driver,Class,Vehicle,Payment Option,Paid,Present Segments,Note,Date,SCCA Member #,Tire Brand,Penalties,Actions", lines[0]);
        assertEquals("7,Anna Smith,,SS (Super Street),Red 2019 Mazda MX-5, Member $40,,2 Selected Segments,,,,,,", lines[1]);
    }
}
