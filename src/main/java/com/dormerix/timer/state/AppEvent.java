/*
 * Describes one change to an event's data as an AppEvent. Each event holds a type, an optional
 * note and one payload object. The change can be adding, editing or deleting a penalty, run
 * result, entry, segment or class, or adding or editing a vehicle. Each static factory builds an
 * event of one type, fills only the matching payload field, and hands the event to the given
 * EventState. The plain variants go to addDataEvent and the LocalNoSave variants to
 * addLocalEventNoSave. toReadable later uses the type to pick which payload to print and turns the
 * event back into one line of text.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.Objects;

public class AppEvent {
    /**
     * The type decides which payload field is meaningful: penalty types use uiPenalty, run result
     * types uiRunResult, entry types uiEventEntry, vehicle types uiVehicle, segment types
     * uiEventSegment and class types uiCompClass. Vehicles have no delete type.
     */
    public enum AppEventType {
        AddPenalty,
        EditPenalty,
        DeletePenalty,
        AddRunResult,
        DeleteRunResult,
        EditRunResult,
        AddEntry,
        DeleteEntry,
        EditEntry,
        AddVehicle,
        EditVehicle,
        AddSegment,
        EditSegment,
        DeleteSegment,
        AddClass,
        EditClass,
        DeleteClass,
    }

    /**
     * Null only for events made with the public no-arg constructor and never assigned afterwards;
     * toReadable throws NullPointerException in that case.
     */
    public AppEventType type;
    /**
     * Set only by the plain penalty and run result factories, which take a note argument; every
     * other factory and every LocalNoSave variant leaves it null, and toReadable then prints no
     * note at all.
     */
    public String note;

    /**
     * A factory-built event has exactly one of these payload fields set, the one matching type;
     * the rest stay null, so reading a field that does not match type yields null.
     */
    public UIPenalty uiPenalty;
    public UIRunResult uiRunResult;
    public UIEventEntry uiEventEntry;
    public UIVehicle uiVehicle;
    public UIEventSegment uiEventSegment;
    public UICompClass uiCompClass;

    /**
     * Leaves every field null, type included; a caller using this must set type and the matching
     * payload before calling toReadable.
     */
    public AppEvent() {}

    /**
     * Used by every factory below, so a factory-built event always has a non-null type.
     */
    private AppEvent(AppEventType type) {
        this.type = type;
    }

    /**
     * The factories differ only in type, in which payload field they fill and in which EventState
     * method receives the event; only the plain penalty and run result factories attach a note.
     */
    public static void newPenalty(EventState state, UIPenalty uiCompetitorPenalty, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.AddPenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }

    /**
     * Builds the same AddPenalty event as newPenalty but without a note, and passes it to
     * addLocalEventNoSave instead of addDataEvent.
     */
    public static void newPenaltyLocalNoSave(EventState state, UIPenalty uiCompetitorPenalty) {
        AppEvent appEvent = new AppEvent(AppEventType.AddPenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * The payload passed to an edit or delete factory is stored as given; the event carries no
     * separate before and after values.
     */
    public static void editPenalty(EventState state, UIPenalty uiCompetitorPenalty, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.EditPenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }
    public static void editPenaltyLocalNoSave(EventState state, UIPenalty uiCompetitorPenalty) {
        AppEvent appEvent = new AppEvent(AppEventType.EditPenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        state.addLocalEventNoSave(appEvent);
    }

    public static void deletePenalty(EventState state, UIPenalty uiCompetitorPenalty, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.DeletePenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }
    public static void deletePenaltyLocalNoSave(EventState state, UIPenalty uiCompetitorPenalty) {
        AppEvent appEvent = new AppEvent(AppEventType.DeletePenalty);
        appEvent.uiPenalty = uiCompetitorPenalty;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * Run result events carry an optional note in the same way as penalty events.
     */
    public static void newRunResult(EventState state, UIRunResult uiRunResult, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.AddRunResult);
        appEvent.uiRunResult = uiRunResult;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }

    public static void newRunResultLocalNoSave(EventState state, UIRunResult uiRunResult) {
        AppEvent appEvent = new AppEvent(AppEventType.AddRunResult);
        appEvent.uiRunResult = uiRunResult;
        state.addLocalEventNoSave(appEvent);
    }

    public static void deleteRunResult(EventState state, UIRunResult uiRunResult, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteRunResult);
        appEvent.uiRunResult = uiRunResult;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }
    public static void deleteRunResultLocalNoSave(EventState state, UIRunResult uiRunResult) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteRunResult);
        appEvent.uiRunResult = uiRunResult;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * toReadable prints this type as Update Run Result, not Edit Run Result.
     */
    public static void editRunResult(EventState state, UIRunResult uiRunResult, String note) {
        AppEvent appEvent = new AppEvent(AppEventType.EditRunResult);
        appEvent.uiRunResult = uiRunResult;
        appEvent.note = note;
        state.addDataEvent(appEvent);
    }

    public static void editRunResultLocalNoSave(EventState state, UIRunResult uiRunResult) {
        AppEvent appEvent = new AppEvent(AppEventType.EditRunResult);
        appEvent.uiRunResult = uiRunResult;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * Entry factories take no note, so entry events always print without the parenthesised part.
     */
    public static void newEventEntry(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.AddEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addDataEvent(appEvent);
    }

    public static void newEventEntryLocalNoSave(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.AddEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addLocalEventNoSave(appEvent);
    }

    public static void deleteEventEntry(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addDataEvent(appEvent);
    }
    public static void deleteEventEntryLocalNoSave(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * toReadable prints this type as Update Entry and renders the entry with toReadable(state,
     * true).
     */
    public static void editEventEntry(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.EditEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addDataEvent(appEvent);
    }

    public static void editEventEntryLocalNoSave(EventState state, UIEventEntry uiEntry) {
        AppEvent appEvent = new AppEvent(AppEventType.EditEntry);
        appEvent.uiEventEntry = uiEntry;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * Only add and edit exist for vehicles; AppEventType has no DeleteVehicle.
     */
    public static void addVehicle(EventState state, UIVehicle uiVehicle) {
        AppEvent appEvent = new AppEvent(AppEventType.AddVehicle);
        appEvent.uiVehicle = uiVehicle;
        state.addDataEvent(appEvent);
    }

    public static void addVehicleLocalNoSave(EventState state, UIVehicle uiVehicle) {
        AppEvent appEvent = new AppEvent(AppEventType.AddVehicle);
        appEvent.uiVehicle = uiVehicle;
        state.addLocalEventNoSave(appEvent);
    }

    public static void editVehicle(EventState state, UIVehicle uiVehicle) {
        AppEvent appEvent = new AppEvent(AppEventType.EditVehicle);
        appEvent.uiVehicle = uiVehicle;
        state.addDataEvent(appEvent);
    }

    public static void editVehicleLocalNoSave(EventState state, UIVehicle uiVehicle) {
        AppEvent appEvent = new AppEvent(AppEventType.EditVehicle);
        appEvent.uiVehicle = uiVehicle;
        state.addLocalEventNoSave(appEvent);
    }

    /**
     * toReadable prints segment events through the segment's toString, not through a state-aware
     * toReadable.
     */
    public static void newSegment(EventState eventState, UIEventSegment uiSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.AddSegment);
        appEvent.uiEventSegment = uiSegment;
        eventState.addDataEvent(appEvent);
    }

    public static void newSegmentLocalNoSave(EventState eventState, UIEventSegment uiSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.AddSegment);
        appEvent.uiEventSegment = uiSegment;
        eventState.addLocalEventNoSave(appEvent);
    }

    public static void editSegment(EventState eventState, UIEventSegment uiSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.EditSegment);
        appEvent.uiEventSegment = uiSegment;
        eventState.addDataEvent(appEvent);
    }

    public static void editSegmentLocalNoSave(EventState eventState, UIEventSegment uiSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.EditSegment);
        appEvent.uiEventSegment = uiSegment;
        eventState.addLocalEventNoSave(appEvent);
    }

    public static void deleteSegment(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteSegment);
        appEvent.uiEventSegment = uiEventSegment;
        eventState.addDataEvent(appEvent);
    }

    public static void deleteSegmentLocalNoSave(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteSegment);
        appEvent.uiEventSegment = uiEventSegment;
        eventState.addLocalEventNoSave(appEvent);
    }

    /**
     * Class factories, like the entry, vehicle and segment ones, never set note.
     */
    public static void addClass(EventState eventState, UICompClass compClass) {
        AppEvent appEvent = new AppEvent(AppEventType.AddClass);
        appEvent.uiCompClass = compClass;
        eventState.addDataEvent(appEvent);
    }

    public static void addClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent appEvent = new AppEvent(AppEventType.AddClass);
        appEvent.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(appEvent);
    }

    public static void editClass(EventState eventState, UICompClass compClass) {
        AppEvent appEvent = new AppEvent(AppEventType.EditClass);
        appEvent.uiCompClass = compClass;
        eventState.addDataEvent(appEvent);
    }

    public static void editClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent appEvent = new AppEvent(AppEventType.EditClass);
        appEvent.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(appEvent);
    }

    public static void deleteClass(EventState eventState, UICompClass uiCompClass) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteClass);
        appEvent.uiCompClass = uiCompClass;
        eventState.addDataEvent(appEvent);
    }

    public static void deleteClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent appEvent = new AppEvent(AppEventType.DeleteClass);
        appEvent.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(appEvent);
    }

    public void save() {}

    public void isSaved() {}

    public void isSaving() {}

    /**
     * Produces the suffix that goes between the action label and the colon. A null note gives an
     * empty suffix. Any other note is wrapped in parentheses after a leading space, so a note of
     * late turns Add Penalty into Add Penalty (late).
     */
    private String getNoteReadable() {
        if (note == null) {
            return "";
        }

        return " (" + note + ")";
    }

    /**
     * Builds the label, then the note suffix, then a colon with no space after it, then the
     * payload text. For AddPenalty with no note this gives Add Penalty: followed by the penalty
     * text. A null type throws NullPointerException at requireNonNull. The payload field matching
     * the type must also be non-null, or its method call throws.
     */
    public String toReadable(EventState state) {
        return switch(Objects.requireNonNull(type)) {
            case AddPenalty -> "Add Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(state);
            case EditPenalty -> "Edit Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(state);
            case DeletePenalty -> "Delete Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(state);
            case AddRunResult -> "Add Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(state);
            case DeleteRunResult -> "Delete Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(state);
            case EditRunResult -> "Update Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(state);
            case AddEntry -> "Add Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(state, true);
            case DeleteEntry -> "Delete Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(state, true);
            case EditEntry -> "Update Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(state, true);
            case AddVehicle -> "Add Vehicle" + getNoteReadable() + ":" + uiVehicle.toString();
            case EditVehicle -> "Edit Vehicle" + getNoteReadable() + ":" + uiVehicle.toString();
            case AddSegment -> "Add Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case EditSegment -> "Edit Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case DeleteSegment -> "Delete Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case AddClass -> "Add Class" + getNoteReadable() + ":" + uiCompClass.toReadable(state);
            case EditClass -> "Edit Class" + getNoteReadable() + ":" + uiCompClass.toReadable(state);
            case DeleteClass -> "Delete Class" + getNoteReadable() + ":" + uiCompClass.toReadable(state);
            // Every current AppEventType constant has its own case, so this branch applies only to
            // a constant added later without one.
            default -> "Missing text definition.";
        };
    }
}
