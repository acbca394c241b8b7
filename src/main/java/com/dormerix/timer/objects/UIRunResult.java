/*
 * Holds one timed run that either came from the server as a GetRunResultSchema or exists only
 * locally as a CreateRunResultSchema, along with ID objects for itself, its entry and its comp
 * class. Getters prefer the server copy and setters write to every copy present. toCreate,
 * toUpdate and the two updateFrom methods move values between this wrapper and request schemas.
 * Lookups against an EventState find the run's entry and penalties, and find runs by id or by
 * entry and run number. The run's time is cached as epoch milliseconds in whenMS, and setWhen and
 * updateFrom clear that cache so getWhenMS parses the time again.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UIRunResult {
    // This object came from the server and has an ID
    private GetRunResultSchema runResult;

    // This object is not yet known by the server
    private CreateRunResultSchema unsavedResult;

    // This object may or may not be stored on the server yet
    @NotNull private ID id;
    /**
     * updateFrom with an update schema replaces this with a new object rather than changing the
     * old one in place.
     */
    @NotNull private ID entryId;
    /**
     * Null when the run has no class of its own; toReadable then falls back to the entry's class.
     */
    @Nullable private ID compClassId;

    public boolean isPendingCommit;

    /**
     * Cache for getWhenMS, where 0 means not yet computed. Java serialization skips a transient
     * field, so the value is rebuilt on the first read after deserializing.
     */
    public transient long whenMS;

    private UIRunResult() {
        runResult = null;
        unsavedResult = null;
        id = null;
        entryId = null;
        compClassId = null;
    }

    /**
     * compClassId is only set when the server sends one; otherwise it keeps its default of null.
     */
    public UIRunResult(GetRunResultSchema from) {
        runResult = from;
        unsavedResult = null;
        id = new ID(from.getId());
        entryId = new ID(from.getEntryId());
        if (from.getCompClassId() != null) {
            compClassId = new ID(from.getCompClassId());
        }
    }

    /**
     * The ID objects for the run and its entry are stored by reference, while the class ID is
     * built from the create schema's value.
     */
    public UIRunResult(ID entryId, CreateRunResultSchema from, ID id) {
        runResult = null;
        unsavedResult = from;
        this.id = id;
        this.entryId = entryId;
        if (from.getCompClassId() != null) {
            compClassId = new ID(from.getCompClassId());
        }
    }

    /**
     * Takes the other wrapper's schemas and ID objects by reference but keeps this object's own
     * id, so afterwards both wrappers share the same mutable schemas.
     */
    public void updateFrom(UIRunResult other) {
        runResult = other.runResult;
        unsavedResult = other.unsavedResult;
        this.entryId = other.entryId;
        this.compClassId = other.compClassId;
    }

    /**
     * Writes every field of the update into whichever schemas exist, then replaces the ID fields.
     */
    public void updateFrom(UpdateRunResultSchema that) {
        if (runResult != null) {
            runResult
                    .entryId(that.getEntryId())
                    .compClassId(that.getCompClassId())
                    .when(that.getWhen())
                    .runNumber(that.getRunNumber())
                    .durationMs(that.getDurationMs())
                    .note(that.getNote())
                    .state(that.getState())
                    .queueOrder(that.getQueueOrder());
        }

        if (unsavedResult != null) {
            unsavedResult
                    .entryId(that.getEntryId())
                    .compClassId(that.getCompClassId())
                    .when(that.getWhen())
                    .runNumber(that.getRunNumber())
                    .durationMs(that.getDurationMs())
                    .note(that.getNote())
                    .state(that.getState())
                    .queueOrder(that.getQueueOrder());
        }

        // New IDs: the old ones may be the entry's or the class's own
        entryId = new ID(that.getEntryId());
        compClassId = that.getCompClassId() != null ? new ID(that.getCompClassId()) : null;
        // The time may have changed, so the cached milliseconds are cleared and getWhenMS will
        // recompute them.
        whenMS = 0;
    }

    /**
     * For example, id 17 with a create schema gives a GetRunResultSchema with id 17 and the same
     * event, entry, class, time, run number, duration, note, state and queue order.
     */
    public static GetRunResultSchema convertCreateToGet(long id, CreateRunResultSchema source) {
        return new GetRunResultSchema()
                .id(id)
                .eventId(source.getEventId())
                .entryId(source.getEntryId())
                .compClassId(source.getCompClassId())
                .when(source.getWhen())
                .runNumber(source.getRunNumber())
                .durationMs(source.getDurationMs())
                .note(source.getNote())
                .state(source.getState())
                .queueOrder(source.getQueueOrder());
    }

    /**
     * Entry and class ids come from the ID fields, so values set through setEntryId and
     * setCompClassId are sent even for a server copy. Returns null when neither schema is present.
     */
    public UpdateRunResultSchema toUpdate() {
        if (runResult != null) {
            return new UpdateRunResultSchema()
                    .entryId(getEntryId() != null ? getEntryId().id : null)
                    .compClassId(getCompClassId() != null ? getCompClassId().id : null)
                    .when(runResult.getWhen())
                    .runNumber(runResult.getRunNumber())
                    .durationMs(runResult.getDurationMs())
                    .note(runResult.getNote())
                    .state(runResult.getState())
                    .queueOrder(runResult.getQueueOrder());
        }
        else if (unsavedResult != null) {
            return new UpdateRunResultSchema()
                    .entryId(getEntryId() != null ? getEntryId().id : null)
                    .compClassId(getCompClassId() != null ? getCompClassId().id : null)
                    .when(unsavedResult.getWhen())
                    .runNumber(unsavedResult.getRunNumber())
                    .durationMs(unsavedResult.getDurationMs())
                    .note(unsavedResult.getNote())
                    .state(unsavedResult.getState())
                    .queueOrder(unsavedResult.getQueueOrder());
        }
        else {
            return null;
        }
    }

    /**
     * True only when the state is exactly "Q" or "S"; a null state gives false.
     */
    public boolean isAutoTiming() {
        final String state = getState();
        if (state != null) {
            return state.equals("Q") || state.equals("S");
        }
        return false;
    }

    public Integer getQueueOrder() {
        if (runResult != null) {
            return runResult.getQueueOrder();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getQueueOrder();
        }
        else {
            return null;
        }
    }

    public void setQueueOrder(Integer queueOrder) {
        if (runResult != null) {
            runResult.setQueueOrder(queueOrder);
        }

        if (unsavedResult != null) {
            unsavedResult.setQueueOrder(queueOrder);
        }
    }

    /**
     * Scans state.entries in order and returns the first entry whose id equals this run's entryId.
     * Returns null when the run has no entryId or no entry matches.
     */
    public UIEventEntry getEntry(EventState state) {
        ID entryId = getEntryId();
        if (entryId == null) {
            return null;
        }

        for (UIEventEntry entry : state.entries) {
            if (entryId.equals(entry.getId())) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Collects, in list order, each penalty in the state whose run result ID equals this run's id,
     * and returns a new list that is empty when none match.
     */
    public List<UIPenalty> getPenalties(EventState state) {
        List<UIPenalty> result = new ArrayList<> (0);

        for (UIPenalty penalty : state.penalties) {
            if (getId().equals(penalty.getRunResultId())) {
                result.add(penalty);
            }
        }

        return result;
    }

    /**
     * Returns the first run in state.runResults whose id equals the given one, or null.
     */
    public static UIRunResult getById(EventState state, ID id) {
        for (UIRunResult result : state.runResults) {
            if (result.getId().equals(id)) {
                return result;
            }
        }

        return null;
    }

    /**
     * Both the run number and the entry must match. The int is boxed for Objects.equals, so runs
     * with a null run number never match. Returns the first such run in state order.
     */
    public static UIRunResult getByRunNumber(EventState state, UIEventEntry entry, int runNumber) {
        for (UIRunResult result : state.runResults) {
            if (Objects.equals(result.getRunNumber(), runNumber)) {
                if (result.getEntryId().equals(entry.getId())) {
                    return result;
                }
            }
        }

        return null;
    }

    public void setRunNumber(Integer runNumber) {
        if (runResult != null) {
            runResult.setRunNumber(runNumber);
        }

        if (unsavedResult != null) {
            unsavedResult.setRunNumber(runNumber);
        }
    }

    public void setDuration(Integer durationMs) {
        if (runResult != null) {
            runResult.setDurationMs(durationMs);
        }

        if (unsavedResult != null) {
            unsavedResult.setDurationMs(durationMs);
        }
    }

    public void setNote(String note) {
        if (runResult != null) {
            runResult.setNote(note);
        }

        if (unsavedResult != null) {
            unsavedResult.setNote(note);
        }
    }

    public String getWhen() {
        if (runResult != null) {
            return runResult.getWhen();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getWhen();
        }
        else {
            return null;
        }
    }

    public String getState() {
        if (runResult != null) {
            return runResult.getState();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getState();
        }
        else {
            return null;
        }
    }

    public void setState(String state) {
        if (runResult != null) {
            runResult.setState(state);
        }

        if (unsavedResult != null) {
            unsavedResult.setState(state);
        }
    }

    /**
     * A null state counts as scorable, and only "T" makes a run unscorable, which makes this the
     * exact opposite of isTossed.
     */
    public boolean isScorable() {
        final String state = getState();
        return state == null || !state.equals("T");
    }

    public boolean isTossed() {
        final String state = getState();
        return state != null && state.equals("T");
    }

    public void setWhen(String when) {
        if (runResult != null) {
            runResult.setWhen(when);
        }

        if (unsavedResult != null) {
            unsavedResult.setWhen(when);
        }

        // The time has changed, so the next getWhenMS call must parse it again.
        whenMS = 0;
    }

    public void setWhenToNow() {
        setWhen(Dates.formatForServer(LocalDateTime.now()));
    }

    /**
     * Parses the server time once and caches it as epoch milliseconds, reading the local date-time
     * as if it were UTC. If parsing throws, the trace is printed and 0 is returned. Because 0 also
     * means not cached, the next call tries the parse again.
     */
    public long getWhenMS() {
        if (whenMS == 0) {
            try {
                whenMS =
                        Dates.serverToLocal(getWhen()).toInstant(ZoneOffset.UTC).toEpochMilli();
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return whenMS;
    }

    /**
     * True as soon as any penalty tied to this run has type dnf.
     */
    public boolean isDNF(EventState state) {
        List<UIPenalty> penalties = getPenalties(state);
        for (UIPenalty penalty : penalties) {
            if (Objects.equals(penalty.getType(), "dnf")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A run with no duration gives "0" and shows no penalties, even when includePenalties is set.
     * Otherwise the penalty text from UIPenalty.humanReadableFormat is appended directly to the
     * formatted duration.
     */
    public String humanReadableDuration(
            EventState state, boolean includePenalties, Durations.Format format) {
        if (getDurationMs() == null) {
            return "0";
        }

        String result = Durations.humanReadableFormat(getDurationMs(), format);
        if (includePenalties) {
            result += UIPenalty.humanReadableFormat(getPenalties(state));
        }
        return result;
    }

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public ID getEntryId() {
        return entryId;
    }

    @Nullable
    public ID getCompClassId() {
        return compClassId;
    }

    /**
     * Writes the class id value, or null when the class is cleared, into every schema present.
     * setEntryId, by contrast, only writes the unsaved schema.
     */
    public void setCompClassId(ID compClassId) {
        this.compClassId = compClassId;

        if (runResult != null) {
            runResult.setCompClassId(compClassId != null ? compClassId.id : null);
        }

        if (unsavedResult != null) {
            unsavedResult.setCompClassId(compClassId != null ? compClassId.id : null);
        }
    }

    /**
     * The argument must not be null while an unsaved schema exists, since its id value is read. A
     * server copy only picks up the new entry through toUpdate.
     */
    public void setEntryId(ID entryId) {
        this.entryId = entryId;
        if (unsavedResult != null) {
            unsavedResult.setEntryId(this.entryId.id);
        }
    }

    /**
     * A run counts as saved when its ID holds a non-null id value, so id itself must be set.
     */
    public boolean isSaved() {
        return id.id != null;
    }

    public Integer getRunNumber() {
        if (runResult != null) {
            return runResult.getRunNumber();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getRunNumber();
        }
        else {
            return null;
        }
    }

    public String getNote() {
        if (runResult != null) {
            return runResult.getNote();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getNote();
        }
        else {
            return null;
        }
    }

    /**
     * Replaces the [number] placeholder in the event type's run result format with a space and the
     * run number. For example, the format "Run[number]" and run 3 give "Run 3".
     */
    public String getFormattedRunNumber(EventState state) {
        return state.event.getType().getRunResultFormat().replace("[number]", " " + getRunNumber());
    }

    public Integer getDurationMs() {
        if (runResult != null) {
            return runResult.getDurationMs();
        }
        else if (unsavedResult != null) {
            return unsavedResult.getDurationMs();
        }
        else {
            return null;
        }
    }

    /**
     * With no unsaved schema, builds a new create request from the server copy, which must then be
     * present. Otherwise returns the unsaved schema itself rather than a copy.
     */
    public CreateRunResultSchema toCreate() {
        if (unsavedResult == null) {
            // A time from the server created again (the undo of its delete): a local ID matches the server's answer to it
            id.updateLocal(ID.createLocal());
            return new CreateRunResultSchema()
                    .eventId(runResult.getEventId())
                    .entryId(getEntryId().id)
                    .compClassId(getCompClassId() != null ? getCompClassId().id : null)
                    .when(runResult.getWhen())
                    .runNumber(runResult.getRunNumber())
                    .durationMs(runResult.getDurationMs())
                    .note(runResult.getNote())
                    .state(runResult.getState())
                    .queueOrder(runResult.getQueueOrder());
        }
        // An entry id already in the schema takes priority over the entryId field; only a missing
        // one is filled in.
        if (unsavedResult.getEntryId() == null && getEntryId() != null) {
            unsavedResult.setEntryId(getEntryId().id);
        }

        return unsavedResult;
    }

    /**
     * The run's own class comes first: its short name, or "(class missing!)" when the id is set
     * but the state has no such class. The entry's class is used only when the run has no class of
     * its own. A missing entry adds " Entry Missing", and the run number is added only when one is
     * set.
     */
    public String toReadable(EventState state) {
        String output = "";

        UIEventEntry entry = getEntry(state);

        ID compClassId = getCompClassId();
        if (compClassId != null) {
            UICompClass compClass = state.getCompClass(compClassId);
            if (compClass != null) {
                output += compClass.getNameShort();
            } else {
                output += "(class missing!)";
            }
        }

        if (entry != null) {
            if (compClassId == null) {
                UICompClass compClass = entry.getCompClass(state);
                if (compClass != null) {
                    output += " " + compClass.getNameShort();
                }
            }

            output += " " + entry.toReadable(state, false);
        }
        else {
            output += " Entry Missing";
        }

        if (getRunNumber() != null) {
            output += " " + getFormattedRunNumber(state);
        }

        return output;
    }

}
