/*
 * Pairs each event entry with a display string and numbers adjacent duplicates so every label
 * differs. getDisplayItems keeps its last list in static fields, shared by every caller. It
 * returns that same list instance while the given state's changeCounter equals the stored counter.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

public class UIEventEntryWithDisplay {
  public UIEventEntry eventEntry;
  public String display;

  private static int eventStateChangeCounter = 0;
  private static List<UIEventEntryWithDisplay> entries;

  public UIEventEntryWithDisplay(UIEventEntry eventEntry, String display) {
    this.eventEntry = eventEntry;
    this.display = display;
  }

  public static List<UIEventEntryWithDisplay> getDisplayItems(EventState eventState) {
    if (entries != null && eventStateChangeCounter == eventState.changeCounter) {
      return entries;
    }

    String last = "";
    int dupCount = 0;
    List<UIEventEntryWithDisplay> result = new ArrayList<>(eventState.entries.size());

    for (UIEventEntry eventEntry : eventState.getEntriesSortedByNumber()) {
      String display = eventEntry.toReadable(eventState, false);

      // Only consecutive duplicates in number order are numbered. For example, A, A, A become A, A
      // (1), A (2); a later repeat that is not adjacent starts plain again.
      if (display.equals(last)) {
        dupCount += 1;
        last = display;
        display = String.format("%s (%d)", display, dupCount);
      } else {
        dupCount = 0;
        last = display;
      }

      result.add(new UIEventEntryWithDisplay(eventEntry, display));
    }
    entries = result;
    eventStateChangeCounter = eventState.changeCounter;
    return result;
  }
}
