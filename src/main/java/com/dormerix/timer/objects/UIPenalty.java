/*
 * Holds one penalty that either came from the server as a GetPenaltySchema or exists only locally
 * as a CreatePenaltySchema, along with ID objects for itself, its run result and its entry.
 * Getters read the server copy first and fall back to the unsaved one, while setters write to
 * every copy present. toCreate and toUpdate build request schemas from the current values, using
 * the ID fields for entry and run result. The two updateFrom methods take in an update schema or
 * another wrapper's state. Static helpers filter, search and format lists of penalties, and
 * toReadable builds one line of text using the EventState.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The public constructors each set exactly one of the two schemas and leave the other null.
 */
public class UIPenalty {
    // This object came from the server and has an ID
    private GetPenaltySchema penalty;

    // This object is not yet known by the server
    private CreatePenaltySchema unsavedPenalty;

    // This object may or may not be stored on the server yet
    @NotNull private ID id;

    /**
     * Null when the penalty has no run result; the GetPenaltySchema constructor leaves it null
     * when the server sends none.
     */
    private ID runResultId;

    /**
     * Unlike runResultId, updateFrom always leaves an object here and creates one if none exists.
     */
    private ID entryId;

    /**
     * Leaves every field null, so getters on such an instance return null and toUpdate returns
     * null.
     */
    private UIPenalty() {
        penalty = null;
        id = null;
        runResultId = null;
        unsavedPenalty = null;
        entryId = null;
    }

    public UIPenalty(GetPenaltySchema from) {
        penalty = from;
        unsavedPenalty = null;
        id = new ID(from.getId());
        runResultId = from.getRunResultId() == null ? null : new ID(from.getRunResultId());
        entryId = new ID(from.getEntryId());
    }

    /**
     * All three ID objects are stored by reference, not copied, so later in-place changes to them
     * are shared with the caller.
     */
    public UIPenalty(ID id, CreatePenaltySchema from, ID runResultId, ID entryId) {
        penalty = null;
        unsavedPenalty = from;
        this.id = id;
        this.runResultId = runResultId;
        this.entryId = entryId;
    }

    /**
     * Takes the other wrapper's schemas and ID objects by reference but keeps this object's own
     * id. Afterwards both wrappers share the same mutable schemas, so a setter called on either
     * one shows in both.
     */
    public void updateFrom(UIPenalty other) {
        penalty = other.penalty;
        unsavedPenalty = other.unsavedPenalty;
        this.runResultId = other.runResultId;
        this.entryId = other.entryId;
    }

    /**
     * Applies the update to whichever schemas exist, then brings the ID fields in line with it.
     */
    public void updateFrom(UpdatePenaltySchema that) {
        if (penalty != null) {
            penalty
                    .durationMs(that.getDurationMs())
                    .note(that.getNote())
                    .type(that.getType())
                    .eventId(that.getEventId())
                    .entryId(that.getEntryId())
                    .runResultId(that.getRunResultId());
        }

        if (unsavedPenalty != null) {
            unsavedPenalty
                    .durationMs(that.getDurationMs())
                    .note(that.getNote())
                    .type(that.getType())
                    .eventId(that.getEventId())
                    .entryId(that.getEntryId())
                    .runResultId(that.getRunResultId());
        }

        // An existing ID object is changed in place, so every holder of that same object sees the
        // new value, and a null update value is stored in it rather than dropping the object. A
        // new ID is only made when there was none and the update carries a value.
        if (runResultId != null) {
            runResultId.id = that.getRunResultId();
        }
        else if (that.getRunResultId() != null) {
            runResultId = new ID(that.getRunResultId());
        }

        // entryId always stays an object: the existing one is reused in place, otherwise one is
        // created from the update value.
        if (entryId != null) {
            entryId.id = that.getEntryId();
        }
        else {
            entryId = new ID(that.getEntryId());
        }

    }

    /**
     * Copies the non-null values of the ID fields into the unsaved schema and returns that same
     * instance rather than a copy. An ID field or value that is null leaves the schema's field as
     * it was.
     */
    public CreatePenaltySchema toCreate() {
        if (runResultId != null && runResultId.id != null) {
            unsavedPenalty.setRunResultId(runResultId.id);
        }

        if (entryId != null && entryId.id != null) {
            unsavedPenalty.setEntryId(entryId.id);
        }

        return unsavedPenalty;
    }

    /**
     * Builds the server form of a created penalty once the server has given it an id. For example,
     * id 42 plus a create schema gives a GetPenaltySchema with id 42 and the same duration, note,
     * type, event, entry, run result and when.
     */
    public static GetPenaltySchema convertCreateToGet(long id, CreatePenaltySchema source) {
        return new GetPenaltySchema()
                .id(id)
                .durationMs(source.getDurationMs())
                .note(source.getNote())
                .type(source.getType())
                .eventId(source.getEventId())
                .entryId(source.getEntryId())
                .runResultId(source.getRunResultId())
                .when(source.getWhen());
    }

    /**
     * Entry and run result ids are read from the ID fields, not the schemas, so a change made
     * through setEntryId reaches the request even for a server copy, whose schema setEntryId
     * leaves alone. Returns null when neither schema is present.
     */
    public UpdatePenaltySchema toUpdate() {
        if (penalty != null) {
            return new UpdatePenaltySchema()
                    .durationMs(penalty.getDurationMs())
                    .note(penalty.getNote())
                    .type(penalty.getType())
                    .eventId(penalty.getEventId())
                    .entryId(entryId != null ? entryId.id : null)
                    .runResultId(runResultId != null ? runResultId.id : null);
        }
        else if (unsavedPenalty != null) {
            return new UpdatePenaltySchema()
                    .durationMs(unsavedPenalty.getDurationMs())
                    .note(unsavedPenalty.getNote())
                    .type(unsavedPenalty.getType())
                    .eventId(unsavedPenalty.getEventId())
                    .entryId(entryId != null ? entryId.id : null)
                    .runResultId(runResultId != null ? runResultId.id : null);
        }
        else {
            return null;
        }
    }

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public ID getRunResultId() {
        return runResultId;
    }

    /**
     * The argument must not be null, since its id value is read for each schema present.
     */
    public void setRunResultId(ID runResultId) {
        this.runResultId = runResultId;

        if (penalty != null) {
            penalty.setRunResultId(this.runResultId.id);
        }

        if (unsavedPenalty != null) {
            unsavedPenalty.setRunResultId(this.runResultId.id);
        }
    }

    public ID getEntryId() {
        return entryId;
    }

    /**
     * Only the unsaved schema is written here; a server copy gets the new entry through toUpdate,
     * which reads the entryId field.
     */
    public void setEntryId(ID entryId) {
        this.entryId = entryId;
        if (unsavedPenalty != null) {
            unsavedPenalty.setEntryId(this.entryId.id);
        }
    }

    /**
     * Server copy first, then the unsaved one, null when neither; the other getters below use the
     * same order.
     */
    public Integer getDurationMS() {
        if (penalty != null) {
            return penalty.getDurationMs();
        }
        else if (unsavedPenalty != null) {
            return unsavedPenalty.getDurationMs();
        }
        else {
            return null;
        }
    }

    /**
     * Setters write to both schemas when both exist, so the value stays the same whichever one a
     * getter reads.
     */
    public void setDurationMS(Integer durationMs) {
        if (penalty != null) {
            penalty.setDurationMs(durationMs);
        }

        if (unsavedPenalty != null) {
            unsavedPenalty.setDurationMs(durationMs);
        }
    }

    public String getType() {
        if (penalty != null) {
            return penalty.getType();
        }
        else if (unsavedPenalty != null) {
            return unsavedPenalty.getType();
        }
        else {
            return null;
        }
    }

    public String getNote() {
        if (penalty != null) {
            return penalty.getNote();
        }
        else if (unsavedPenalty != null) {
            return unsavedPenalty.getNote();
        }
        else {
            return null;
        }
    }

    public void setNote(String note) {
        if (penalty != null) {
            penalty.setNote(note);
        }

        if (unsavedPenalty != null) {
            unsavedPenalty.setNote(note);
        }
    }

    public String getWhen() {
        if (penalty != null) {
            return penalty.getWhen();
        }
        else if (unsavedPenalty != null) {
            return unsavedPenalty.getWhen();
        }
        else {
            return null;
        }
    }

    public void setWhen(String when) {
        if (penalty != null) {
            penalty.setWhen(when);
        }

        if (unsavedPenalty != null) {
            unsavedPenalty.setWhen(when);
        }
    }

    /**
     * The type argument must not be null, and penalties whose type is null never match. Returns a
     * new list, which is empty when nothing matches.
     */
    public static List<UIPenalty> filterType(List<UIPenalty> from, String type) {
        List<UIPenalty> result = new ArrayList<> (0);

        for (UIPenalty penalty : from) {
            if (type.equals(penalty.getType())) {
                result.add(penalty);
            }
        }

        return result;
    }

    /**
     * Returns the first match in list order, or null.
     */
    public static UIPenalty getOneByType(List<UIPenalty> from, String type) {
        for (UIPenalty penalty : from) {
            if (type.equals(penalty.getType())) {
                return penalty;
            }
        }

        return null;
    }

    /**
     * Sums every non-null duration and adds one DNF word for each penalty of type dnf. For
     * example, penalties of 2000 ms, 3000 ms and a dnf with no duration give "DNF +" followed by
     * the formatted 5000 ms. A total of zero adds no time part, an empty list gives an empty
     * string, and trim drops the leading space.
     */
    public static String humanReadableFormat(List<UIPenalty> penalties) {
        int durationMs = 0;
        StringBuilder result = new StringBuilder();
        for (UIPenalty penalty : penalties) {
            if (penalty.getDurationMS() != null) {
                durationMs += penalty.getDurationMS();
            }

            if ("dnf".equals(penalty.getType())) {
                result.append(" DNF");
            }
        }

        if (durationMs > 0) {
            result.append(" +").append(Durations.humanReadableFormat(durationMs, Durations.Format.HMS));
        }

        return result.toString().trim();
    }

    @Override
    public String toString() {
        return readableDuration();
    }

    public String readableDuration() {
        return Durations.humanReadableFormat(getDurationMS(), Durations.Format.HMS);
    }

    public static UIPenalty findMatchById(List<UIPenalty> from, ID search) {
        for (UIPenalty penalty : from) {
            if (penalty.getId().equals(search)) {
                return penalty;
            }
        }

        return null;
    }

    /**
     * Compares only type, note and duration, so penalties with different IDs, entries, run results
     * or times still count as equal.
     */
    public boolean equalsByValue(UIPenalty from) {
        return Objects.equals(getType(), from.getType()) &&
                Objects.equals(getNote(), from.getNote()) &&
                Objects.equals(getDurationMS(), from.getDurationMS());
    }

    /**
     * Builds the entry's names, then "#" and the vehicle number or "(no number)", then a space and
     * the duration. When the state has no such entry, only the space and duration remain.
     */
    public String toReadable(EventState state) {
        String output = "";

        UIEventEntry entry = state.getEntry(getEntryId());

        if (entry != null) {
            output += entry.getNames(state);

            String vehicleNumber = entry.getVehicleNumberDisplay();
            if (vehicleNumber != null) {
                output += "#" + vehicleNumber;
            }
            else {
                output += "(no number)";
            }
        }

        output += " " + readableDuration();
        return output;
    }

}
