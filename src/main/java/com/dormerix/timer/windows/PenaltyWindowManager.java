/*
 * Opens penalty windows for either a whole entry or a single run and keeps at most one recorded
 * window per entry or run. Each keyed open first checks its map; if a recorded window is still
 * showing, it is raised and no new one is made. Otherwise it builds a PenaltyManager for that
 * context, opens the window through the shared open method and records it. The record is removed
 * when the window reports save or cancel. On save the shared method applies the manager's changes
 * and passes on the final penalties; on cancel it passes null.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Allows callers to use the simpliest api: "open", then get the result in a callback.
// Keeps track of open windows so that opening them again just brings the first one to the front.
public class PenaltyWindowManager {
    /**
     * Windows opened for single runs, kept until that window reports save or cancel.
     */
    private final Map<UIRunResult, PenaltiesWindow> runResultPenaltiesWindowMap = new HashMap<>();
    private final Map<UIEventEntry, PenaltiesWindow> eventEntryPenaltiesWindowMap = new HashMap<>();

    public void open(EventState eventState, UIEventEntry entry, Callback<List<UIPenalty>> finalPenaltiesCallback) {
        // If the recorded window is no longer showing, toFront returns false and a new window
        // replaces the stale record.
        if (eventEntryPenaltiesWindowMap.containsKey(entry)) {
            if (eventEntryPenaltiesWindowMap.get(entry).toFront(50)) {
                return;
            }
        }
        // Entry-context manager with no run, seeded with the entry's penalties.
        PenaltiesWindow w = open(
                new PenaltyManager(
                        eventState, true, entry.getId(), null, entry.getPenalties(eventState, true)),
                finalPenalties -> {
                    eventEntryPenaltiesWindowMap.remove(entry);
                    finalPenaltiesCallback.call(finalPenalties);
                });
        eventEntryPenaltiesWindowMap.put(entry, w);
    }

    public void open(EventState eventState, UIRunResult runResult, Callback<List<UIPenalty>> finalPenaltiesCallback) {
        if (runResultPenaltiesWindowMap.containsKey(runResult)) {
            if (runResultPenaltiesWindowMap.get(runResult).toFront(50)) {
                return;
            }
        }
        // Run-context manager, seeded with the run's own penalties and tied to the run's entry.
        PenaltiesWindow w = open(
                new PenaltyManager(
                        eventState, false, runResult.getEntryId(), runResult, runResult.getPenalties(eventState)),
                finalPenalties -> {
                    runResultPenaltiesWindowMap.remove(runResult);
                    finalPenaltiesCallback.call(finalPenalties);
                });
        runResultPenaltiesWindowMap.put(runResult, w);
    }

    /**
     * On save, apply() runs before getFinalPenalties is read, so the callback receives the applied
     * list; on cancel it receives null.
     */
    public PenaltiesWindow open(PenaltyManager manager, Callback<List<UIPenalty>> finalPenaltiesCallback) {
        return new PenaltiesWindow(manager, (saved) -> {
            if (saved) {
                manager.apply();
                finalPenaltiesCallback.call(manager.getFinalPenalties());
            } else {
                finalPenaltiesCallback.call(null);
            }
        });
    }
}
