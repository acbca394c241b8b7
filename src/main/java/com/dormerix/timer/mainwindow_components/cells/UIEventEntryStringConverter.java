/*
 * Converts event entries to and from display text by scanning the display items built from the
 * given event state. Entries are matched by id, and text is matched only when it is exactly equal.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.UIEventEntryWithDisplay;

import javafx.util.StringConverter;

public class UIEventEntryStringConverter extends StringConverter<UIEventEntry> {
    private final EventState eventState ;

    public UIEventEntryStringConverter(EventState eventState) {
        this.eventState = eventState;
    }

    @Override
    public String toString(UIEventEntry eventEntry) {
        // A null entry shows as "NONE"; an entry whose id matches no display item shows as
        // "ERROR".
        if (eventEntry == null) return "NONE";
        for (var displayItem : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            // Display items with no entry cannot match by id, so they are skipped.
            if (displayItem.eventEntry == null) {
                continue;
            }
            if (displayItem.eventEntry.getId().equals(eventEntry.getId())) {
                return displayItem.display;
            }
        }
        return "ERROR";
    }

    @Override
    public UIEventEntry fromString(String s) {
        // Returns the entry of the first display item whose text is exactly equal; unknown text
        // gives null.
        for (UIEventEntryWithDisplay displayItem : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            if (displayItem.display.equals(s)) return displayItem.eventEntry;
        }
        return null;
    }
}
