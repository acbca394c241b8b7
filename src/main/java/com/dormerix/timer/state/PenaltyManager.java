/*
 * Collects pending penalty additions, edits and removals for one entry or run result, and turns
 * them into app events only when apply() is called. Until then, getFinalPenalties merges the
 * starting penalties with the pending lists, so the UI can show the result before anything is
 * committed. Any add or remove clears isApplied; after apply() the penalties are read back from
 * the EventState instead. addUndoableChanges is a separate static helper that records an undo
 * action to restore a penalty list to an earlier snapshot.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.TextPromptDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PenaltyManager {
    public final EventState eventState;
    /**
     * When true, penalties may be added even without a run result, and getFinalPenalties also
     * collects the entry's own penalties after apply.
     */
    public final boolean isInEntryContext;

    public final ID entryId;
    public final UIRunResult runResult;

    /**
     * The penalties present when the manager was created; this class never changes the list
     * itself, and removals are recorded in removedPenalties instead.
     */
    public final List<UIPenalty> startingPenalties;
    public final List<UIPenalty> newPenalties = new ArrayList<>(1);
    public final List<UIPenalty> removedPenalties = new ArrayList<>(1);
    public final List<UIPenalty> updatedPenalties = new ArrayList<>(0);
    /**
     * Picks the source getFinalPenalties reads from: state after apply, the local merge otherwise.
     */
    public boolean isApplied = false;

    public PenaltyManager(final EventState eventState, final boolean isInEntryContext, final ID entryId, final @Nullable UIRunResult runResult, final List<UIPenalty> startingPenalties) {
        this.eventState = eventState;
        this.isInEntryContext = isInEntryContext;
        this.entryId = entryId;
        this.runResult = runResult;
        this.startingPenalties = startingPenalties;
    }

    /**
     * Sends additions first, then edits, then deletions, each with a null reason.
     */
    public void apply() {
        for (UIPenalty p : newPenalties) {
            AppEvent.newPenalty(eventState, p, null);
        }
        for (UIPenalty p : updatedPenalties) {
            AppEvent.editPenalty(eventState, p, null);
        }
        for (UIPenalty p : removedPenalties) {
            AppEvent.deletePenalty(eventState, p, null);
        }
        // Clearing the pending lists keeps a second apply() from sending the same events again.
        this.newPenalties.clear();
        this.updatedPenalties.clear();
        this.removedPenalties.clear();
        this.isApplied = true;
    }

    /**
     * The applied branch rebuilds the list from EventState, so it reflects whatever the dispatched
     * events produced rather than the local lists.
     */
    public List<UIPenalty> getFinalPenalties() {
        if (isApplied) {
            // If applied, traverse things and find the penalties.
            final List<UIPenalty> penalties = new ArrayList<>();
            if (runResult != null) {
                penalties.addAll(runResult.getPenalties(eventState));
            }
            if (this.isInEntryContext) {
                // A missing entry is skipped, so the result can be just the run result's penalties
                // or empty.
                final UIEventEntry e = eventState.getEntry(entryId);
                if (e != null) {
                    penalties.addAll(e.getPenalties(eventState, true));
                }
            }
            return penalties;
        } else {
            // Otherwise, just merge the current penalties and the new penalties.
            final List<UIPenalty> penalties = new ArrayList<>();
            // Starting penalties marked for removal are dropped and new ones are appended, so new
            // penalties always come last.
            for (UIPenalty p : startingPenalties) {
                if (!this.removedPenalties.contains(p)) { penalties.add(p); }
            }
            penalties.addAll(newPenalties);
            return penalties;
        }
    }

    public void addCone() {
        // With no configured value the cone costs 2 s, which is 2000 ms after the conversion
        // below.
        Integer scoringConesPenaltySeconds = eventState.event.getType().getScoringConesPenaltySeconds();
        if (scoringConesPenaltySeconds == null) { scoringConesPenaltySeconds = 2; }

        String conePromptNote = null;
        // Boolean.TRUE.equals treats a null setting as false, so the prompt only appears when the
        // setting is explicitly true.
        if (Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            TextPromptDialog dialog = new TextPromptDialog("Cone #", "Enter Cone #", "Which cone did they hit?");
            conePromptNote = dialog.showAndWait().get();
        }

        addPenalty("cone", scoringConesPenaltySeconds * 1000, conePromptNote);
    }

    public void removeCone() {
        // When cones are entered with a note, removing a cone by type does nothing here.
        if (Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            return;
        }
        removePenalty("cone");
    }

    public void addGate() {
        Integer scoringConesGateSeconds = eventState.event.getType().getScoringConesGateSeconds();
        // A gate defaults to 10 s, which becomes 10000 ms.
        if (scoringConesGateSeconds == null) { scoringConesGateSeconds = 10; }

        addPenalty("gate", scoringConesGateSeconds * 1000, null);
    }

    public void removeGate() {
        removePenalty("gate");
    }


    public void addDNF(final String note) {
        Integer scoringDnfPenaltySeconds = eventState.event.getType().getScoringDnfPenaltySeconds();
        // A DNF defaults to 30 s, which becomes 30000 ms, and carries the caller's note.
        if (scoringDnfPenaltySeconds == null) { scoringDnfPenaltySeconds = 30; }

        addPenalty("dnf", scoringDnfPenaltySeconds * 1000, note);
    }

    public void removeDNF() {
        removePenalty("dnf");
    }

    public void addPenalty(
        final String type,
        final Integer durationMs,
        final String note
    ) {
        // TODO: Consider the case where the runResult has no associated entry id.
        if (!isInEntryContext && (runResult != null ? runResult.getEntry(eventState) : null) == null) {
            ErrorDialog.showAndWait("No Entry", "Cannot Add Penalty", "A penalty cannot be added because there is no entry associated with this time.");
            return;
        }

        // The current local time, formatted by Dates for the server, is stored as the penalty's
        // time.
        final String when = Dates.formatForServer(LocalDateTime.now());
        // The penalty gets a local ID and links to the run result only when there is one, while
        // entryId.id is always read, so entryId must not be null.
        final UIPenalty newPenalty = new UIPenalty(
            ID.createLocal(),
            new CreatePenaltySchema()
                .durationMs(durationMs)
                .eventId(eventState.event.getId())
                .entryId(entryId.id)
                .when(when)
                .note(note)
                .type(type),
            runResult != null ? runResult.getId() : null,
            entryId);
        newPenalties.add(newPenalty);
        // The merge view must be used again because this penalty has not been sent yet.
        this.isApplied = false;
    }

    public void editPenalty(final UIPenalty edit) {
        // Edits are only queued; nothing removes duplicates, so apply() sends one edit for each
        // call.
        updatedPenalties.add(edit);
    }

    public void removePenalty(final String type) {
        // An unsent penalty of this type is removed first, so undoing a just-added cone does not
        // touch an existing one.
        for (UIPenalty p : newPenalties) {
            if (p.getType().equals(type)) {
                newPenalties.remove(p);
                isApplied = false;
                // Returning right after the removal stops the loop from continuing over the list
                // it just changed.
                return;
            }
        }
        for (UIPenalty p : startingPenalties) {
            // The contains check skips starting penalties already marked, so repeated calls mark
            // the next matching penalty each time.
            if (p.getType().equals(type) && !removedPenalties.contains(p)) {
                removedPenalties.add(p);
                isApplied = false;
                return;
            }
        }
    }

    /**
     * New penalties are matched with equals, while starting penalties below are matched by
     * identity.
     */
    public void removePenalty(final UIPenalty penaltyToRemove) {
        if (newPenalties.remove(penaltyToRemove)) {
            isApplied = false;
            return;
        }
        for (UIPenalty p : startingPenalties) {
            if (p == penaltyToRemove && !removedPenalties.contains(p)) {
                removedPenalties.add(p);
                isApplied = false;
                return;
            }
        }
    }


    /**
     * Registers an undo action that brings the penalties back to the snapshot in locations,
     * matching penalties to currentPenalties by ID. For example, with locations {A, B} and current
     * {A', C}, A' is edited back to A if their values differ, B is created again and C is deleted.
     */
    static public void addUndoableChanges(final EventState es, final List<UIPenalty> locations, final List<UIPenalty> currentPenalties, final Callback2P<List<UIPenalty>, Boolean> cb) {
        es.addUndoableTimingAction(() -> {
            boolean hasChange = false;
            // current has it and location has it:
            // - it's an edit, edit back.
            // current has it, location doesn't have it
            // - it was added, should undo the add.
            // current doesn't have it, location has it
            // - it was deleted, need to undelete.
            for (UIPenalty locationPenalty : locations) {
                UIPenalty currentPenalty = UIPenalty.findMatchById(currentPenalties, locationPenalty.getId());
                if (currentPenalty != null) {
                    // Only penalties whose values differ are edited, so unchanged penalties do not
                    // count as a change.
                    if (!currentPenalty.equalsByValue(locationPenalty)) {
                        AppEvent.editPenalty(es, locationPenalty, "from undo");
                        hasChange = true;
                    }
                } else {
                    AppEvent.newPenalty(es, locationPenalty, "from undo");
                    hasChange = true;
                }
            }
            // Delete penalties added since.
            for (UIPenalty currentPenalty : currentPenalties) {
                UIPenalty locationPenalty = UIPenalty.findMatchById(locations, currentPenalty.getId());
                if (locationPenalty == null) {
                    AppEvent.deletePenalty(es, currentPenalty, "from undo");
                    hasChange = true;
                }
            }
            // The callback gets the snapshot and whether any event was sent.
            cb.call(locations, hasChange);
        });
    }
}
