/*
 * Holds the working data for one event (competitors, vehicles, entries, run results, penalties,
 * segments and classes) and stores it through a Persist store under the event id. A
 * caller-supplied snapshot arrives through updateState, which replaces the lists and then replays
 * the queue of local data events not yet marked saved, so unconfirmed local edits stay on top of
 * the snapshot. Local changes enter through addDataEvent, which queues, logs and applies them via
 * applyLocalEvent, publishes them on the GlobalState event bus and saves; setEventSaved later
 * drops an event from the queue. The lookup maps are transient and are rebuilt from the flat lists
 * by setDefaults, which runs after construction by id and after each successful load. Timing and
 * registration undo callbacks are kept in two separate last-in-first-out stacks.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CompClassSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.LogWriter;
import com.dormerix.timer.fs.Persist;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused"})
public class EventState {
    // One store shared by all events; each event's data is told apart by the eventId string from
    // getFileEndName.
    private static final Persist<EventState> persist = new Persist<>("dormerix-event", EventState.class);
    // Latest upload request; upload replaces it only while holding uploadLock.
    private transient AppStateUploadRequest uploadRequest = null;
    private final transient Object uploadLock = new Object();
    // Data events already applied locally but not yet passed to setEventSaved, in arrival order;
    // updateState replays them over every new snapshot. Unlike the undo stacks, this list is not
    // marked transient.
    private final List<AppEvent> unsavedDataEvents = new ArrayList<>(0);
    // Undo stacks with the most recent action at the tail; they live only in memory.
    private final transient LinkedList<EmptyCallback> registrationUndoCallbacks = new LinkedList<>();
    private final transient LinkedList<EmptyCallback> timingUndoCallbacks = new LinkedList<>();
    public UIEvent event;
    public long eventId;
    private List<UICompetitor> competitors;
    // Competitor index rebuilt from competitors by setDefaults and updateState, since it is marked
    // transient.
    public transient Map<ID, UICompetitor> competitorsById;
    // Vehicles that have no competitor ID when passed to addVehicle, plus every vehicle added by
    // an AddVehicle event.
    public List<UIVehicle> globalVehicles;
    // Per-competitor vehicle lists; marked transient and rebuilt by setDefaults from
    // competitorVehicles.
    public transient Map<ID, List<UIVehicle>> vehiclesByCompetitor;
    // Flat copy of the vehiclesByCompetitor values with duplicate IDs removed, refreshed in
    // updateState; it is the source setDefaults uses to rebuild the map.
    private List<UIVehicle> competitorVehicles;
    public List<UIRunResult> runResults;
    public List<UIEventEntry> entries;
    public List<UIPenalty> penalties;
    public List<UIEventSegment> segments;
    public List<UICompClass> compClasses;
    public Long lastTailedId;
    // Incremented once per addDataEvent; marked transient, so it starts at 0 for each loaded
    // instance.
    public transient int changeCounter = 0;
    private transient LogWriter logWriter;

    // Leaves every collection null; loadFromDisk calls setDefaults on the object the store
    // returns.
    public EventState() {
    }

    // setDefaults fills competitors, vehicles, segments and classes, but event, entries, penalties
    // and runResults stay null until updateState supplies them.
    public EventState(long eventId) {
        this.eventId = eventId;
        setDefaults();
    }

    // A Throwable thrown while loading yields a fresh default state, but a null returned without
    // error by loadFromDisk passes straight through, hence the Nullable return.
    @Nullable
    public static EventState loadEventState(long eventId) {
        EventState state;
        try {
            state = loadFromDisk(eventId);
        } catch (Throwable t) {
            Logger.log("AppState", "Could not load data - loading defaults.", t);
            state = new EventState(eventId);
        }
        return state;
    }

    public static boolean exists(long eventId) {
        return persist.exists(String.valueOf(eventId));
    }

    public void reset() {
    }

    // setDefaults runs only on a non-null result, so a null from the store is returned unchanged.
    public static EventState loadFromDisk(long eventId) {
        var state = persist.load(String.valueOf(eventId));
        if (state != null) {
            state.setDefaults();
        }
        return state;
    }

    // Can be called repeatedly: it only fills null collections and rebuilds each map only while
    // the map is empty, so existing entries are never added twice.
    private void setDefaults() {
        if (competitors == null) {
            competitors = new ArrayList<>();
        }
        if (competitorsById == null) {
            competitorsById = new HashMap<>();
        }
        // After a load the transient map starts out null, is created just above and is then filled
        // here from the persisted competitors list.
        if (competitorsById.isEmpty()) {
            for (UICompetitor competitor : competitors) {
                competitorsById.put(competitor.getId(), competitor);
            }
        }
        if (competitorVehicles == null) {
            competitorVehicles = new ArrayList<>(0);
        }
        if (vehiclesByCompetitor == null) {
            vehiclesByCompetitor = new HashMap<>();
        }
        if (globalVehicles == null) {
            globalVehicles = new ArrayList<>(0);
        }
        // Goes through addVehicle, so a vehicle without a competitor ID ends up in globalVehicles
        // rather than in the map.
        if (vehiclesByCompetitor.isEmpty()) {
            for (UIVehicle vehicle : competitorVehicles) {
                addVehicle(vehicle);
            }
        }
        if (segments == null) {
            segments = new ArrayList<>(0);
        }
        // Classes are copied from the event type only when compClasses is null; with no event yet
        // the list stays empty and, being non-null from then on, is not refilled by later calls.
        if (compClasses == null) {
            compClasses = new ArrayList<>();
            // Initialize compClasses from event type classes
            if (event != null) {
                for (CompClassSchema ccs : event.getType().getClasses()) {
                    compClasses.add(new UICompClass(ccs));
                }
            }
        }
    }

    // Creates a competitor's list on that competitor's first vehicle and appends without checking
    // IDs; getVehicles removes duplicate IDs when reading.
    public void addVehicle(UIVehicle vehicle) {
        ID compId = vehicle.getCompetitorId();
        if (compId != null) {
            List<UIVehicle> vehicles = vehiclesByCompetitor.get(compId);
            if (vehicles == null) {
                var list = new ArrayList<UIVehicle>();
                list.add(vehicle);
                vehiclesByCompetitor.put(compId, list);
            } else {
                vehicles.add(vehicle);
            }
        } else {
            globalVehicles.add(vehicle);
        }
    }

    // save and saveIfChanged write to the same per-event name and differ only in the boolean flag
    // passed to persist.save.
    public void save() {
        persist.save(this, getFileEndName(), false);
    }

    public String getJSON() {
        return persist.getJSON(this);
    }

    public void saveIfChanged() {
        persist.save(this, getFileEndName(), true);
    }

    // Objects.equals makes a null scoring type count as not cumulative, but event and its type
    // must be non-null.
    public boolean isScoringCumulative() {
        return Objects.equals(event.getType().getScoringType(), "CM");
    }

    private String getFileEndName() {
        return String.valueOf(eventId);
    }

    // Global vehicles come first, then each competitor list in map iteration order; the first
    // vehicle seen with a given ID wins. Example: ID A in globalVehicles and in a competitor list
    // appears once, from globalVehicles.
    public List<UIVehicle> getVehicles() {
        var list = new ArrayList<UIVehicle>(globalVehicles.size() + vehiclesByCompetitor.size());
        HashSet<ID> ids = new HashSet<>();
        for (UIVehicle v : globalVehicles) {
            if (ids.add(v.getId())) {
                list.add(v);
            }
        }
        for (List<UIVehicle> vehicles : vehiclesByCompetitor.values()) {
            for (UIVehicle v : vehicles) {
                if (ids.add(v.getId())) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    // Searches the competitor's own list first (skipped when competitorId is null), then
    // competitorVehicles, then globalVehicles, and returns null if no match is found; vehicleId
    // must be non-null because equals is called on it.
    public UIVehicle getVehicle(ID competitorId, ID vehicleId) {
        if (competitorId != null) {
            var vehicles = vehiclesByCompetitor.get(competitorId);
            if (vehicles != null) {
                for (UIVehicle v : vehicles) {
                    if (vehicleId.equals(v.getId())) {
                        return v;
                    }
                }
            }
        }
        for (UIVehicle v : competitorVehicles) {
            if (vehicleId.equals(v.getId())) {
                return v;
            }
        }
        for (UIVehicle v : globalVehicles) {
            if (vehicleId.equals(v.getId())) {
                return v;
            }
        }
        return null;
    }

    @SuppressWarnings("ReplaceNullCheck")
    public List<UIEventEntry> getEntriesSortedByNumber() {
        ArrayList<UIEventEntry> list = new ArrayList<>(entries.size());
        list.addAll(entries);
        list.sort(Comparator.comparingInt(e -> Objects.requireNonNullElse(e.getVehicleNumber(), 0)));
        return list;
    }

    // Linear scan; Objects.equals lets a null entryId match an entry whose ID is null.
    public UIEventEntry getEntry(ID entryId) {
        for (UIEventEntry e : entries) {
            if (Objects.equals(e.getId(), entryId)) {
                return e;
            }
        }
        return null;
    }

    public UICompClass getCompClass(ID classId) {
        for (UICompClass ccs : compClasses) {
            if (Objects.equals(ccs.getId(), classId)) {
                return ccs;
            }
        }
        return null;
    }

    // Add cases are upserts (update the item with the same ID, else append), so replaying an Add
    // over a snapshot that already has the item does not duplicate it. Edit cases change only an
    // existing item and otherwise do nothing, except that EditEntry logs a warning. Delete cases
    // build a filtered list and assign it to the field. penalties, runResults and entries must be
    // non-null here, which setDefaults does not ensure.
    private void applyLocalEvent(AppEvent appEvent) {
        switch (appEvent.type) {
            case AddPenalty: {
                boolean found = false;
                for (UIPenalty penalty : penalties) {
                    if (penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        penalty.updateFrom(appEvent.uiPenalty);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    penalties.add(appEvent.uiPenalty);
                }
                break;
            }
            case EditPenalty: {
                for (UIPenalty penalty : penalties) {
                    if (penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        penalty.updateFrom(appEvent.uiPenalty);
                        break;
                    }
                }
                break;
            }
            case DeletePenalty: {
                // A new list is assigned rather than removing in place, so a list reference taken
                // earlier (for example the one passed to updateState) keeps the deleted item.
                var newPenalties = new ArrayList<UIPenalty>();
                for (UIPenalty penalty : penalties) {
                    if (!penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        newPenalties.add(penalty);
                    }
                }
                penalties = newPenalties;
                break;
            }
            case AddSegment: {
                boolean found = false;
                for (UIEventSegment segment : segments) {
                    if (segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        segment.updateFrom(appEvent.uiEventSegment);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    segments.add(appEvent.uiEventSegment);
                }
                break;
            }
            case EditSegment: {
                for (UIEventSegment segment : segments) {
                    if (segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        segment.updateFrom(appEvent.uiEventSegment);
                        break;
                    }
                }
                break;
            }
            case DeleteSegment: {
                var newSegments = new ArrayList<UIEventSegment>();
                for (UIEventSegment segment : segments) {
                    if (!segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        newSegments.add(segment);
                    }
                }
                segments = newSegments;
                break;
            }
            case AddRunResult: {
                boolean found = false;
                for (UIRunResult runResultItem : runResults) {
                    if (runResultItem.getId().equals(appEvent.uiRunResult.getId())) {
                        runResultItem.updateFrom(appEvent.uiRunResult);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    runResults.add(appEvent.uiRunResult);
                }
                break;
            }
            case DeleteRunResult: {
                var newRunResults = new ArrayList<UIRunResult>();
                for (UIRunResult runResultItem : runResults) {
                    if (!runResultItem.getId().equals(appEvent.uiRunResult.getId())) {
                        newRunResults.add(runResultItem);
                    }
                }
                runResults = newRunResults;
                break;
            }
            case EditRunResult: {
                for (UIRunResult runResultItem : runResults) {
                    if (runResultItem.getId().equals(appEvent.uiRunResult.getId())) {
                        runResultItem.updateFrom(appEvent.uiRunResult);
                        break;
                    }
                }
                break;
            }
            case AddEntry: {
                boolean found = false;
                for (UIEventEntry entry : entries) {
                    if (entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        entry.updateFrom(appEvent.uiEventEntry);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    entries.add(appEvent.uiEventEntry);
                }
                break;
            }
            case DeleteEntry: {
                var newEntries = new ArrayList<UIEventEntry>();
                for (UIEventEntry entry : entries) {
                    if (!entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        newEntries.add(entry);
                    }
                }
                entries = newEntries;
                break;
            }
            case EditEntry: {
                boolean found = false;
                for (UIEventEntry entry : entries) {
                    if (entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        found = true;
                        entry.updateFrom(appEvent.uiEventEntry);
                        break;
                    }
                }
                if (!found) {
                    Logger.log("EventState", "WARNING: Entry not found for update: " + appEvent.uiEventEntry.getId());
                }
                break;
            }
            // Appends to globalVehicles with no ID check, even when the vehicle carries a
            // competitor ID, so a replayed AddVehicle adds a second copy that getVehicles then
            // filters out.
            case AddVehicle: {
                globalVehicles.add(appEvent.uiVehicle);
                break;
            }
            // Only globalVehicles is searched, so a vehicle held only in vehiclesByCompetitor is
            // left unchanged.
            case EditVehicle: {
                for (UIVehicle vehicle : globalVehicles) {
                    if (vehicle.getId().equals(appEvent.uiVehicle.getId())) {
                        vehicle.updateFrom(appEvent.uiVehicle);
                        break;
                    }
                }
                break;
            }
            // Class events update both the event type's CompClassSchema list and compClasses; on
            // the schema side the match compares the schema id with the id field of the incoming
            // ID. A null uiCompClass makes the Add, Edit and Delete class events do nothing.
            case AddClass:
                // Add or update class in local state
                if (appEvent.uiCompClass != null) {
                    boolean found = false;
                    // Try to find existing class by ID in the event type's classes
                    var classes = event.getType().getClasses();
                    CompClassSchema targetClass = null;
                    for (var cc : classes) {
                        if (Objects.equals(cc.getId(), appEvent.uiCompClass.getId().id)) {
                            targetClass = cc;
                            break;
                        }
                    }

                    if (targetClass != null) {
                        // Update existing class
                        var copy = new CompClassSchema().id(targetClass.getId()).nameShort(appEvent.uiCompClass.getNameShort()).name(appEvent.uiCompClass.getName());
                        targetClass.nameShort(copy.getNameShort()).name(copy.getName());
                        found = true;
                    }

                    if (!found) {
                        // Add new class to a copy of the list
                        var ccs = new CompClassSchema().id(appEvent.uiCompClass.getId().id).nameShort(appEvent.uiCompClass.getNameShort()).name(appEvent.uiCompClass.getName());
                        // The new class is appended to a copy, leaving the list returned by
                        // getClasses untouched, and setClasses installs the copy.
                        var newCompClasses = new ArrayList<>(classes);
                        newCompClasses.add(ccs);
                        event.getType().setClasses(newCompClasses);
                    }

                    // Update UICompClass list
                    var foundUICC = false;
                    for (UICompClass ccs : compClasses) {
                        if (ccs.getId().equals(appEvent.uiCompClass.getId())) {
                            ccs.updateFrom(appEvent.uiCompClass);
                            foundUICC = true;
                            break;
                        }
                    }
                    if (!foundUICC) {
                        compClasses.add(appEvent.uiCompClass);
                    }

                    Logger.log("EventState", "Added class: " + appEvent.uiCompClass.getNameShort());
                }
                break;
            // Renames in place in both lists; a class missing from either list is simply skipped
            // there.
            case EditClass:
                // Update class in local state
                if (appEvent.uiCompClass != null) {
                    // Update the event type's classes
                    for (var cc : event.getType().getClasses()) {
                        if (Objects.equals(cc.getId(), appEvent.uiCompClass.getId().id)) {
                            cc.nameShort(appEvent.uiCompClass.getNameShort()).name(appEvent.uiCompClass.getName());
                            break;
                        }
                    }

                    // Update compClasses
                    for (UICompClass ccs : compClasses) {
                        if (ccs.getId().equals(appEvent.uiCompClass.getId())) {
                            ccs.updateFrom(appEvent.uiCompClass);
                            break;
                        }
                    }
                    Logger.log("EventState", "Updated class: " + appEvent.uiCompClass.getNameShort());
                }
                break;
            // Both lists are rebuilt without the matching ID and assigned anew, as with the other
            // Delete cases.
            case DeleteClass:
                // Remove class from local state
                if (appEvent.uiCompClass != null) {
                    var classes = event.getType().getClasses();
                    var newCompClasses = new ArrayList<CompClassSchema>();
                    for (var cc : classes) {
                        if (!Objects.equals(cc.getId(), appEvent.uiCompClass.getId().id)) {
                            newCompClasses.add(cc);
                        }
                    }
                    event.getType().setClasses(newCompClasses);

                    // Remove from UICompClass list
                    var newUICCs = new ArrayList<UICompClass>();
                    for (UICompClass ccs : compClasses) {
                        if (!ccs.getId().equals(appEvent.uiCompClass.getId())) {
                            newUICCs.add(ccs);
                        }
                    }
                    compClasses = newUICCs;
                    Logger.log("EventState", "Deleted class: " + appEvent.uiCompClass.getNameShort());
                }
                break;
        }
    }

    // The writer is created on first use with a name built from eventId, so eventId must be set
    // before the first log call.
    public void writeLog(Object data) {
        if (logWriter == null) {
            logWriter = new LogWriter("log-" + eventId);
        }
        logWriter.write(data);
    }

    // The lists are stored by reference, not copied, so later Add and Edit events also change the
    // caller's lists while Delete events swap in new ones. compClasses is cleared in place and
    // refilled from the event type, and a null event or type leaves it empty. Queued unsaved
    // events are applied last and the result is saved.
    public void updateState(UIEvent event, List<UICompetitor> competitors, List<UIEventEntry> entries, List<UIPenalty> penalties, List<UIRunResult> runResults, List<UIVehicle> globalVehicles, Map<ID, List<UIVehicle>> vehiclesByCompetitor, List<UIEventSegment> segments) {
        this.event = event;
        this.competitors = competitors;
        this.competitorsById = new HashMap<>(competitors.size());
        for (UICompetitor competitor : competitors) {
            competitorsById.put(competitor.getId(), competitor);
        }
        this.entries = entries;
        this.penalties = penalties;
        this.runResults = runResults;
        this.globalVehicles = globalVehicles;
        this.vehiclesByCompetitor = vehiclesByCompetitor;
        this.segments = segments;

        // Initialize compClasses from event type classes
        if (compClasses == null) {
            compClasses = new ArrayList<>();
        } else {
            compClasses.clear();
        }

        if (event != null && event.getType() != null) {
            for (CompClassSchema ccs : event.getType().getClasses()) {
                compClasses.add(new UICompClass(ccs));
            }
        }

        // Update competitorVehicles from vehiclesByCompetitor
        competitorVehicles.clear();
        Set<ID> seen = new HashSet<>();
        for (List<UIVehicle> vList : vehiclesByCompetitor.values()) {
            for (UIVehicle v : vList) {
                if (seen.add(v.getId())) {
                    competitorVehicles.add(v);
                }
            }
        }

        // Apply unsaved events locally
        for (AppEvent appEvent : unsavedDataEvents) {
            applyLocalEvent(appEvent);
        }
        save();
    }

    // Queues, counts, logs and applies the event before publishing it; a failure while publishing
    // is printed and caught, so the state is still saved.
    public void addDataEvent(AppEvent appEvent) {
        changeCounter++;
        unsavedDataEvents.add(appEvent);
        writeLog(appEvent);
        applyLocalEvent(appEvent);
        try {
            GlobalState.getInstance().eventBus.publish(appEvent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        save();
    }

    // Applies and publishes only: the event is not queued, counted, logged or saved, so the next
    // updateState snapshot overwrites it without replaying it.
    public void addLocalEventNoSave(AppEvent appEvent) {
        applyLocalEvent(appEvent);
        try {
            GlobalState.getInstance().eventBus.publish(appEvent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getUnsavedDataEventCount() {
        return unsavedDataEvents.size();
    }

    // Returns the live queue, not a copy; changes made through it alter what updateState replays.
    public List<AppEvent> getUnsavedDataEvents() {
        return unsavedDataEvents;
    }

    // List.remove uses AppEvent equality and removes only the first match; an event that is not in
    // the queue just leads to saveIfChanged.
    public void setEventSaved(AppEvent appEvent) {
        unsavedDataEvents.remove(appEvent);
        saveIfChanged();
    }

    public AppStateUploadRequest getUploadRequest() {
        return uploadRequest;
    }

    // Under the lock a new request starts only when none exists or the current one reports it is
    // no longer in progress; a call made during an upload is dropped, not queued.
    public void upload() {
        synchronized (uploadLock) {
            if (uploadRequest == null || !uploadRequest.isInProgress()) {
                uploadRequest = new AppStateUploadRequest(this);
                uploadRequest.upload();
            }
        }
    }

    public void addUndoableTimingAction(EmptyCallback callback) {
        timingUndoCallbacks.addLast(callback);
    }

    // The callback is removed before it runs, so one that throws is not retried; false means the
    // stack was empty.
    public boolean undoLastTimingAction() {
        var undoRequest = timingUndoCallbacks.pollLast();
        if (undoRequest != null) {
            undoRequest.call();
            return true;
        }
        return false;
    }

    public void addUndoableRegistrationAction(EmptyCallback callback) {
        registrationUndoCallbacks.addLast(callback);
    }

    // Same pop-then-run rule as undoLastTimingAction, but on the separate registration stack.
    public boolean undoLastRegistrationAction() {
        var undoRequest = registrationUndoCallbacks.pollLast();
        if (undoRequest != null) {
            undoRequest.call();
            return true;
        }
        return false;
    }
}
