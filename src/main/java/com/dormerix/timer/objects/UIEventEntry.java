/*
 * Wraps one event entry for the timer UI, backed either by a server-side GetEventEntrySchema or by
 * a not-yet-saved CreateEventEntrySchema. Most getters read the saved schema first and fall back
 * to the unsaved one, and most setters write to whichever schemas are present. Vehicle, class and
 * segment links are also held as ID objects beside the schemas; toUpdate and the updateFrom
 * methods move data between these IDs and the schemas. Static helpers search EventState.entries by
 * vehicle number, and instance helpers resolve related classes, vehicles, competitors, penalties,
 * runs and segments from the same EventState.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEventEntry {
    /**
     * Schema for an entry already known to the server; the public constructors set exactly one of
     * entry and unsavedEntry, leaving the other null.
     */
    private GetEventEntrySchema entry;
    /**
     * Schema for an entry created locally and not yet saved; used by every accessor when entry is
     * null.
     */
    private CreateEventEntrySchema unsavedEntry;
    /**
     * Identity of this wrapper; equals and hashCode compare only this, and isSaved checks whether
     * it carries a server number.
     */
    private @NotNull ID id;
    /**
     * Vehicle link kept apart from the schemas; getVehicleId returns this field without consulting
     * either schema.
     */
    private ID vehicleId;

    /**
     * Class link; when null, getCompClassId falls back to the class id stored in a schema.
     */
    private ID compClassId;

    /**
     * Segments this entry is present in; createSegmentIds builds it from the schema's present
     * segment ids, and toUpdate writes it back.
     */
    private List<ID> segmentIds;

    private UIEventEntry() {
        entry = null;
        unsavedEntry = null;
        id = null;
        vehicleId = null;
        segmentIds = null;
    }

    /**
     * Saved-entry path: the schema's id becomes the wrapper ID, and a null vehicle or class id in
     * the schema leaves the matching field null.
     */
    public UIEventEntry(GetEventEntrySchema entry) {
        this.entry = entry;
        unsavedEntry = null;
        id = new ID(entry.getId());
        vehicleId = (entry.getVehicleId() != null) ? new ID(entry.getVehicleId()) : null;
        compClassId = (entry.getEntryClassId() != null) ? new ID(entry.getEntryClassId()) : null;
        segmentIds = createSegmentIds(entry.getPresentSegmentIds());
    }

    /**
     * Unsaved-entry path: the caller supplies the ID and links; segment ids are still taken from
     * the create schema.
     */
    public UIEventEntry(ID id, CreateEventEntrySchema unsavedEntry, ID vehicleId, ID compClassId) {
        entry = null;
        this.unsavedEntry = unsavedEntry;
        this.id = id;
        this.vehicleId = vehicleId;
        this.compClassId = compClassId;
        segmentIds = createSegmentIds(unsavedEntry.getPresentSegmentIds());
    }

    /**
     * Starts a blank unsaved entry for the current event, stamped with the present local time in
     * server format and marked unpaid.
     */
    public static UIEventEntry createNew(EventState state) {
        UIEventEntry entry = new UIEventEntry(ID.createLocal(), new CreateEventEntrySchema().eventId(Long.valueOf(state.eventId)), null, null);
        entry.setRegisteredAt(Dates.formatForServer(LocalDateTime.now()));
        entry.setIsPaid(false);
        return entry;
    }

    /**
     * Reports an entry still needing attention: true when the class, vehicle or payment option is
     * missing, checked in that order.
     */
    public boolean hasActionItems() {
        if (getCompClassId() == null) return true;

        if (getVehicleId() == null) return true;

        if (getPaymentOptionId() == null) return true;

        return false;
    }

    /**
     * Takes over e's schemas and links by reference but keeps this wrapper's own id, so equality
     * with other entries is unchanged. Segment IDs are copied into fresh ID objects, dropping null
     * IDs and IDs with a null number; a null list on e keeps the current segments.
     */
    public void updateFrom(UIEventEntry e) {
        this.entry = e.entry;
        this.unsavedEntry = e.unsavedEntry;
        this.vehicleId = e.vehicleId;
        this.compClassId = e.compClassId;

        if (e.segmentIds != null) {
            List<ID> segmentIds = new ArrayList<>(e.segmentIds.size());
            for (ID i : e.segmentIds) {
                if (i == null || i.id == null) continue;
                segmentIds.add(new ID(i.id));
            }
            this.segmentIds = segmentIds;
        }
    }

    /**
     * Copies every field of the update into whichever schemas exist, so both stay in step, then
     * rebuilds the vehicle and class links from the update's ids.
     */
    public void updateFrom(UpdateEventEntrySchema e) {
        if (this.entry != null) {
            this.entry.eventId(e.getEventId())
                .entryClassId(e.getEntryClassId())
                .totalTime(e.getTotalTime())
                .driverId(e.getDriverId())
                .driverName(e.getDriverName())
                .coDriverId(e.getCoDriverId())
                .coDriverName(e.getCoDriverName())
                .vehicleId(e.getVehicleId())
                .vehicleNumber(e.getVehicleNumber())
                .vehicleNumberDisplay(e.getVehicleNumberDisplay())
                .vehicleNumberAlternate(e.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(e.getVehicleNumberAlternateTwo())
                .note(e.getNote())
                .paymentOptionId(e.getPaymentOptionId())
                .paid(e.getPaid())
                .paidAmount(e.getPaidAmount())
                .registeredAt(e.getRegisteredAt())
                .attributes(e.getAttributes())
                .presentSegmentIds(e.getPresentSegmentIds());
        }

        if (this.unsavedEntry != null) {
            this.unsavedEntry.eventId(e.getEventId())
                .entryClassId(e.getEntryClassId())
                .totalTime(e.getTotalTime())
                .driverId(e.getDriverId())
                .driverName(e.getDriverName())
                .coDriverId(e.getCoDriverId())
                .coDriverName(e.getCoDriverName())
                .vehicleId(e.getVehicleId())
                .vehicleNumber(e.getVehicleNumber())
                .vehicleNumberDisplay(e.getVehicleNumberDisplay())
                .vehicleNumberAlternate(e.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(e.getVehicleNumberAlternateTwo())
                .note(e.getNote())
                .paymentOptionId(e.getPaymentOptionId())
                .paid(e.getPaid())
                .paidAmount(e.getPaidAmount())
                .registeredAt(e.getRegisteredAt())
                .attributes(e.getAttributes())
                .presentSegmentIds(e.getPresentSegmentIds());
        }

        // New IDs: the old ones may be the vehicle's or the class's own
        vehicleId = (e.getVehicleId() != null) ? new ID(e.getVehicleId()) : null;
        compClassId = (e.getEntryClassId() != null) ? new ID(e.getEntryClassId()) : null;

        // A null segment list in the update keeps the current segments, whereas an empty list
        // clears them.
        if (e.getPresentSegmentIds() != null) {
            segmentIds = createSegmentIds(e.getPresentSegmentIds());
        }
    }

    /**
     * Wraps each non-null number in an ID; for example [3, null, 5] gives IDs for 3 and 5. A null
     * input gives an empty list rather than null.
     */
    private static List<ID> createSegmentIds(List<Long> presentIds) {
        List<ID> idList = new ArrayList<>(0);
        if (presentIds == null) return idList;

        for (Long l : presentIds) {
            if (l == null) continue;

            idList.add(new ID(l));
        }

        return idList;
    }

    public CreateEventEntrySchema getUnsavedEntry() {
        return unsavedEntry;
    }

    /**
     * Builds a saved-style schema from a create schema plus the given server id, copying each
     * field one by one; lists such as attributes are passed over as the same objects.
     */
    public static GetEventEntrySchema convertCreateToGet(long id, CreateEventEntrySchema e) {
        return new GetEventEntrySchema().id(id)
            .eventId(e.getEventId())
            .entryClassId(e.getEntryClassId())
            .totalTime(e.getTotalTime())
            .driverId(e.getDriverId())
            .driverName(e.getDriverName())
            .coDriverId(e.getCoDriverId())
            .coDriverName(e.getCoDriverName())
            .vehicleId(e.getVehicleId())
            .vehicleNumber(e.getVehicleNumber())
            .vehicleNumberDisplay(e.getVehicleNumberDisplay())
            .vehicleNumberAlternate(e.getVehicleNumberAlternate())
            .vehicleNumberAlternateTwo(e.getVehicleNumberAlternateTwo())
            .note(e.getNote())
            .paymentOptionId(e.getPaymentOptionId())
            .paid(e.getPaid())
            .paidAmount(e.getPaidAmount())
            .registeredAt(e.getRegisteredAt())
            .attributes(e.getAttributes())
            .presentSegmentIds(e.getPresentSegmentIds());
    }

    /**
     * Builds the update payload from the saved schema if present, otherwise from the unsaved one,
     * and returns null only when neither exists.
     */
    public UpdateEventEntrySchema toUpdate() {
        List<Long> presentIds = new ArrayList<>();
        // Segment IDs without a number are skipped, so only numbered segments reach the server.
        if (segmentIds != null) {
            for (ID i : segmentIds) {
                if (i.id != null) presentIds.add(i.id);
            }
        }

        // The vehicle id comes from the vehicleId field rather than the schema, so a link set on
        // the field alone is still sent; the class id, by contrast, is read from the schema.
        if (entry != null) {
            return new UpdateEventEntrySchema()
                .eventId(entry.getEventId())
                .entryClassId(entry.getEntryClassId())
                .totalTime(entry.getTotalTime())
                .driverId(entry.getDriverId())
                .driverName(entry.getDriverName())
                .coDriverId(entry.getCoDriverId())
                .coDriverName(entry.getCoDriverName())
                .vehicleId(vehicleId != null ? vehicleId.id : null)
                .vehicleNumber(entry.getVehicleNumber())
                .vehicleNumberDisplay(entry.getVehicleNumberDisplay())
                .vehicleNumberAlternate(entry.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(entry.getVehicleNumberAlternateTwo())
                .note(entry.getNote())
                .paymentOptionId(entry.getPaymentOptionId())
                .paid(entry.getPaid())
                .paidAmount(entry.getPaidAmount())
                .registeredAt(entry.getRegisteredAt())
                .attributes(entry.getAttributes())
                .presentSegmentIds(presentIds);
        } else if (unsavedEntry != null) {
            // Same field mapping as the saved branch, sourced from the unsaved schema.
            return new UpdateEventEntrySchema()
                .eventId(unsavedEntry.getEventId())
                .entryClassId(unsavedEntry.getEntryClassId())
                .totalTime(unsavedEntry.getTotalTime())
                .driverId(unsavedEntry.getDriverId())
                .driverName(unsavedEntry.getDriverName())
                .coDriverId(unsavedEntry.getCoDriverId())
                .coDriverName(unsavedEntry.getCoDriverName())
                .vehicleId(vehicleId != null ? vehicleId.id : null)
                .vehicleNumber(unsavedEntry.getVehicleNumber())
                .vehicleNumberDisplay(unsavedEntry.getVehicleNumberDisplay())
                .vehicleNumberAlternate(unsavedEntry.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(unsavedEntry.getVehicleNumberAlternateTwo())
                .note(unsavedEntry.getNote())
                .paymentOptionId(unsavedEntry.getPaymentOptionId())
                .paid(unsavedEntry.getPaid())
                .paidAmount(unsavedEntry.getPaidAmount())
                .registeredAt(unsavedEntry.getRegisteredAt())
                .attributes(unsavedEntry.getAttributes())
                .presentSegmentIds(presentIds);
        }

        return null;
    }

    /**
     * Returns the first entry in state.entries order whose vehicle number equals the given number;
     * entries with no number are skipped, and null means no match.
     */
    public static UIEventEntry getByVehicleNumber(EventState state, int number) {
        for (UIEventEntry e : state.entries) {
            Integer entryNum = e.getVehicleNumber();
            if (entryNum == null) continue;

            if (entryNum == number) return e;
        }
        return null;
    }

    /**
     * Collects every entry with that number in state.entries order; Objects.equals with the boxed
     * number means entries with a null number never match.
     */
    public static List<UIEventEntry> getAllByVehicleNumber(EventState state, int number) {
        List<UIEventEntry> allByNumber = new ArrayList<>(0);
        for (UIEventEntry e : state.entries) {
            if (Objects.equals(e.getVehicleNumber(), number)) {
                allByNumber.add(e);
            }
        }
        return allByNumber;
    }

    /**
     * Groups entries by vehicle number, then keeps only numbers shared by two or more entries. For
     * example, entries numbered 5, 7 and 5 give {5: [first, third]}; entries with no number are
     * ignored.
     */
    public static Map<Integer, List<UIEventEntry>> getEntriesByDuplicatedVehicleNumber(EventState state) {
        Map<Integer, List<UIEventEntry>> entriesByNumber = new HashMap<>();
        for (UIEventEntry e : state.entries) {
            Integer entryNum = e.getVehicleNumber();
            if (entryNum == null) continue;

            List<UIEventEntry> numberList = entriesByNumber.get(entryNum);
            if (numberList == null) {
                entriesByNumber.put(entryNum, new ArrayList<>(List.of(e)));
            } else {
                numberList.add(e);
            }
        }

        // Second pass over the grouped map; each kept list holds entries in state.entries order.
        Map<Integer, List<UIEventEntry>> dups = new HashMap<>(0);
        for (Map.Entry<Integer, List<UIEventEntry>> eachNumberList : entriesByNumber.entrySet()) {
            Integer n = eachNumberList.getKey();
            List<UIEventEntry> numberList = entriesByNumber.get(n);
            if (numberList.size() > 1) {
                dups.put(n, numberList);
            }
        }

        return dups;
    }

    public ID getId() {
        return id;
    }

    /**
     * Reads from the saved schema first; null only when neither schema exists or the schema itself
     * holds null.
     */
    public List<EntryAttributeSchema> getAttributes() {
        if (entry != null) return entry.getAttributes();
        else if (unsavedEntry != null) return unsavedEntry.getAttributes();
        else return null;
    }

    public void setAttributes(List<EntryAttributeSchema> attributes) {
        if (entry != null) entry.setAttributes(attributes);
        if (unsavedEntry != null) unsavedEntry.setAttributes(attributes);
    }

    /**
     * Prefers the explicit link; otherwise wraps the schema's class id in a new ID, even when that
     * class id is null.
     */
    public ID getCompClassId() {
        if (compClassId != null) return compClassId;
        else if (entry != null) return new ID(entry.getEntryClassId());
        else if (unsavedEntry != null) return new ID(unsavedEntry.getEntryClassId());
        else return null;
    }

    /**
     * Always stores the given ID in the field, but writes the schemas only when it carries a
     * number, so a numberless ID changes the link without touching either schema. The id argument
     * is dereferenced, so it must be non-null.
     */
    public void setCompClassId(ID id) {
        compClassId = id;

        if (id.id != null) {
            if (entry != null) entry.setEntryClassId(id.id);
            if (unsavedEntry != null) unsavedEntry.setEntryClassId(id.id);
        }
    }

    /**
     * Linear search of state.compClasses for the first class whose ID equals this entry's class
     * ID; null when none matches.
     */
    public UICompClass getCompClass(EventState state) {
        UICompClass compClass = null;
        List<UICompClass> compClasses = state.compClasses;
        ID entryCompClassId = this.getCompClassId();

        for(UICompClass c : compClasses) {
            if(Objects.equals(c.getId(), entryCompClassId)) {
                compClass = c;
                break;
            }
        }

        return compClass;
    }

    public Integer getVehicleNumber() {
        if (entry != null) return entry.getVehicleNumber();
        else if (unsavedEntry != null) return unsavedEntry.getVehicleNumber();
        else return null;
    }

    /**
     * Prefers a non-empty display string, then the plain number; for example display "" and number
     * 12 gives "12". The saved schema is checked fully before the unsaved one.
     */
    public String getVehicleNumberDisplay() {
        if (entry != null) {
            String number = entry.getVehicleNumberDisplay();
            if (number != null && !number.isEmpty()) return number;

            Integer num = entry.getVehicleNumber();
            if (num != null) return String.valueOf(num);
        }

        if (unsavedEntry != null) {
            String number = unsavedEntry.getVehicleNumberDisplay();
            if (number != null && !number.isEmpty()) return number;

            Integer num = unsavedEntry.getVehicleNumber();
            if (num != null) return String.valueOf(num);
        }

        return null;
    }

    /**
     * Writes the number and its display form together so the two cannot drift apart in either
     * schema.
     */
    public void setVehicleNumber(String display, int number) {
        if (entry != null) {
            entry.setVehicleNumber(number);
            entry.setVehicleNumberDisplay(display);
        }

        if (unsavedEntry != null) {
            unsavedEntry.setVehicleNumber(number);
            unsavedEntry.setVehicleNumberDisplay(display);
        }
    }

    public String getNote() {
        if (entry != null) return entry.getNote();
        else if (unsavedEntry != null) return unsavedEntry.getNote();
        else return null;
    }

    public void setNote(String note) {
        if (entry != null) entry.setNote(note);
        if (unsavedEntry != null) unsavedEntry.setNote(note);
    }

    public ID getVehicleId() {
        return vehicleId;
    }

    /**
     * Searches the driver's own vehicles first, keyed by the driver's ID in
     * state.vehiclesByCompetitor, then the global vehicle list; null when neither holds a vehicle
     * with this entry's vehicle ID.
     */
    public UIVehicle getVehicle(EventState state) {
        UIVehicle vehicle = null;
        UICompetitor driver = this.getDriver(state);
        ID vehicleId = this.getVehicleId();

        if(driver != null) {
            List<UIVehicle> vehicleList = state.vehiclesByCompetitor.get(driver.getId());

            if(vehicleList != null) {
                for (UIVehicle v : vehicleList) {
                    if (v.getId().equals(vehicleId)) {
                        vehicle = v;
                        break;
                    }
                }
            }
        }

        if(vehicle == null) {
            for(UIVehicle v : state.globalVehicles) {
                if(v.getId().equals(vehicleId)) {
                    vehicle = v;
                    break;
                }
            }
        }

        return vehicle;
    }

    public String getRegisteredAt() {
        if (entry != null) return entry.getRegisteredAt();
        else if (unsavedEntry != null) return unsavedEntry.getRegisteredAt();
        else return null;
    }

    public void setRegisteredAt(String date) {
        if (entry != null) entry.setRegisteredAt(date);
        if (unsavedEntry != null) unsavedEntry.setRegisteredAt(date);
    }

    public Long getPaymentOptionId() {
        if (entry != null) return entry.getPaymentOptionId();
        else if (unsavedEntry != null) return unsavedEntry.getPaymentOptionId();
        else return null;
    }

    public void setPaymentOptionId(Long id) {
        if (entry != null) entry.setPaymentOptionId(id);
        if (unsavedEntry != null) unsavedEntry.setPaymentOptionId(id);
    }

    public boolean isPaid() {
        if (entry != null) return entry.getPaid();
        else if (unsavedEntry != null) return unsavedEntry.getPaid();
        else return false;
    }

    public void setIsPaid(boolean paid) {
        if (entry != null) entry.setPaid(paid);
        if (unsavedEntry != null) unsavedEntry.setPaid(paid);
    }

    /**
     * Keeps the field and both schemas in step; a null ID clears the vehicle id in the schemas
     * too.
     */
    public void setVehicleId(ID id) {
        vehicleId = id;

        if (entry != null) entry.setVehicleId(id != null ? id.id : null);
        if (unsavedEntry != null) unsavedEntry.setVehicleId(id != null ? id.id : null);
    }

    /**
     * An entry counts as saved once its ID carries a server number.
     */
    public boolean isSaved() {
        return id.id != null;
    }

    public String getDisplayVehicle(EventState state) {
        return UIVehicle.displayString(getVehicle(state));
    }

    /**
     * Counts runs on all dates.
     */
    public int getRunCount(EventState state) {
        return getRunCount(state, null /* date */);
    }

    /**
     * Counts this entry's runs that are not tossed, matched by entry ID. With a date, only runs
     * whose server time converts to that local date are counted; runs with no time or an
     * unparseable time are then left out, but they are counted when date is null.
     */
    public int getRunCount(EventState state, LocalDate date) {
        int count = 0;

        for (UIRunResult r : state.runResults) {
            if (r.isTossed()) continue;
            ID runEntryId = r.getEntryId();

            if (runEntryId != null && runEntryId.equals(getId())) {
                if (date != null) {
                    String when = r.getWhen();
                    if (when == null) continue;

                    try {
                        LocalDate runDate = Dates.serverToLocal(when).toLocalDate();
                        if (!runDate.equals(date)) continue;
                    } catch (Exception e) {
                        continue;
                    }
                }

                ++count;
            }
        }

        return count;
    }

    /**
     * Returns a fresh ID each call, taken from the saved schema when it has a driver id, otherwise
     * from the unsaved schema.
     */
    public ID getDriverId() {
        if (entry != null && entry.getDriverId() != null) return new ID(entry.getDriverId());
        else if (unsavedEntry != null && unsavedEntry.getDriverId() != null) return new ID(unsavedEntry.getDriverId());
        else return null;
    }

    public ID getCoDriverId() {
        if (entry != null && entry.getCoDriverId() != null) return new ID(entry.getCoDriverId());
        else if (unsavedEntry != null && unsavedEntry.getCoDriverId() != null) return new ID(unsavedEntry.getCoDriverId());
        else return null;
    }

    /**
     * Looks the driver up by the saved schema's id first; if that id is missing or unknown in
     * state, tries the unsaved schema's id before returning null.
     */
    public UICompetitor getDriver(EventState state) {
        if (entry != null && entry.getDriverId() != null) {
            UICompetitor driver = UICompetitor.getById(state, new ID(entry.getDriverId()));
            if (driver != null) return driver;
        }

        if (unsavedEntry != null && unsavedEntry.getDriverId() != null) {
            UICompetitor driver = UICompetitor.getById(state, new ID(unsavedEntry.getDriverId()));
            if (driver != null) return driver;
        }

        return null;
    }

    /**
     * Same lookup order as getDriver, using the co-driver ids.
     */
    public UICompetitor getCoDriver(EventState state) {
        if (entry != null && entry.getCoDriverId() != null) {
            UICompetitor codriver = UICompetitor.getById(state, new ID(entry.getCoDriverId()));
            if (codriver != null) return codriver;
        }

        if (unsavedEntry != null && unsavedEntry.getCoDriverId() != null) {
            UICompetitor codriver = UICompetitor.getById(state, new ID(unsavedEntry.getCoDriverId()));
            if (codriver != null) return codriver;
        }

        return null;
    }

    /**
     * A non-empty stored name wins over the competitor lookup, and the saved schema is fully tried
     * before the unsaved one; null when no name can be found.
     */
    public String getDriverName(EventState state) {
        if (entry != null) {
            if (entry.getDriverName() != null && entry.getDriverName().length() > 0) return entry.getDriverName();

            if (entry.getDriverId() != null) {
                UICompetitor driver = UICompetitor.getById(state, new ID(entry.getDriverId()));
                if (driver != null) return driver.getName();
            }
        }

        if (unsavedEntry != null) {
            if (unsavedEntry.getDriverName() != null && unsavedEntry.getDriverName().length() > 0) return unsavedEntry.getDriverName();

            if (unsavedEntry.getDriverId() != null) {
                UICompetitor driver = UICompetitor.getById(state, new ID(unsavedEntry.getDriverId()));
                if (driver != null) return driver.getName();
            }
        }

        return null;
    }

    public void setDriverName(String name) {
        if (entry != null) entry.setDriverName(name);
        if (unsavedEntry != null) unsavedEntry.setDriverName(name);
    }

    /**
     * A null ID is ignored, so the current driver id stays in place.
     */
    public void setDriverId(ID id) {
        if (entry != null && id != null) entry.setDriverId(id.id);
        if (unsavedEntry != null && id != null) unsavedEntry.setDriverId(id.id);
    }

    public void setCoDriverName(String name) {
        if (entry != null) entry.setCoDriverName(name);
        if (unsavedEntry != null) unsavedEntry.setCoDriverName(name);
    }

    /**
     * Collects penalties tied to this entry's ID; with includeRunPenalties false, only penalties
     * without a run result id are kept, that is those applied to the entry as a whole.
     */
    public List<UIPenalty> getPenalties(EventState state, boolean includeRunPenalties) {
        List<UIPenalty> eventPenalties = new ArrayList<>(0);

        for (UIPenalty p : state.penalties) {
            if (this.getId().equals(p.getEntryId()) && (includeRunPenalties || p.getRunResultId() == null)) {
                eventPenalties.add(p);
            }
        }

        return eventPenalties;
    }

    /**
     * Same order as getDriverName: stored non-empty name first, then competitor lookup, saved
     * schema before unsaved.
     */
    public String getCoDriverName(EventState state) {
        if (entry != null) {
            if (entry.getCoDriverName() != null && entry.getCoDriverName().length() > 0) return entry.getCoDriverName();

            if (entry.getCoDriverId() != null) {
                UICompetitor coDriver = UICompetitor.getById(state, new ID(entry.getCoDriverId()));
                if (coDriver != null) return coDriver.getName();
            }
        }

        if (unsavedEntry != null) {
            if (unsavedEntry.getCoDriverName() != null && !unsavedEntry.getCoDriverName().isEmpty()) return unsavedEntry.getCoDriverName();

            if (unsavedEntry.getCoDriverId() != null) {
                UICompetitor coDriver = UICompetitor.getById(state, new ID(unsavedEntry.getCoDriverId()));
                if (coDriver != null) return coDriver.getName();
            }
        }

        return null;
    }    

    /**
     * Joins driver and co-driver names with a space; if only the co-driver is known the result
     * starts with a space, and with neither it is empty.
     */
    public String getNames(EventState state) {
        String names = "";

        String driverName = getDriverName(state);
        if (driverName != null) names += driverName;

        String coDriverName = getCoDriverName(state);
        if (coDriverName != null) names += " " + coDriverName;

        return names;
    }

    /**
     * Matches in order against vehicle number, paid status, class, driver, co-driver, note and
     * vehicle text, all lower-cased; the first hit returns true.
     */
    public boolean matchesSearchQuery(EventState state, String query) {
        query = query.toLowerCase();

        try {
            // Every '#' is removed before parsing; for example "#12" parses to 12, which matches
            // vehicle 12 exactly and also 112 or 120 as a substring.
            if (query.startsWith("#")) query = query.replace("#", "");
            Integer qNumber = Integer.parseInt(query);

            Integer vehicleNumber = getVehicleNumber();
            if (qNumber.equals(vehicleNumber) || String.valueOf(vehicleNumber).contains(String.valueOf(qNumber))) return true;
        } catch (NumberFormatException e) {
            // Do nothing.
        }

        // The words "paid" and "unpaid" are treated as filters and return at once, so they never
        // reach the name or note checks.
        if (query.equals("unpaid")) {
            return !isPaid();
        } else if (query.equals("paid")) {
            return isPaid();
        }

        UICompClass compClass = this.getCompClass(state);

        if (compClass != null) {
            String shortName = compClass.getNameShort();
            // The short class name must match the whole query, while the full class name only has
            // to contain it.
            if (shortName != null && shortName.toLowerCase().equals(query)) {
                return true;
            }

            String compClassName = compClass.getName();
            if (compClassName != null && compClassName.toLowerCase().contains(query)) {
                return true;
            }
        }

        String driver = this.getDriverName(state);
        if(driver != null && driver.toLowerCase().contains(query)) {
            return true;
        }

        String codriver = this.getCoDriverName(state);
        if (codriver != null && codriver.toLowerCase().contains(query)) {
            return true;
        }

        if (this.getNote() != null && this.getNote().toLowerCase().contains(query)) {
            return true;
        }

        String car = this.getDisplayVehicle(state);
        if(car != null && car.toLowerCase().contains(query)) {
            return true;
        }

        return false;
    }

    /**
     * Two wrappers are equal when their IDs are equal, whatever their schemas hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIEventEntry that = (UIEventEntry) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so the two stay consistent.
        return id.hashCode();
    }

    /**
     * Defaults to no vehicle, with class, and no run count.
     */
    public String toReadable(EventState state) {
        return toReadable(state, false /* withVehicle */, true /* withCompClass */, null /* count runs on this date */);
    }

    public String toReadable(EventState state, boolean withCompClass) {
        return toReadable(state, false /* withVehicle */, withCompClass, null /* count runs on this date */);
    }

    /**
     * Builds text such as "#12 STS Ann Ben (1 run today)" from the display number or "(no
     * number)", the optional short class name, the names, the optional vehicle and the optional
     * run count for the given date.
     */
    public String toReadable(EventState state, boolean withVehicle, boolean withCompClass, LocalDate runCountDate) {
        String readable = "";
        String vehicleNumber = getVehicleNumberDisplay();
        if (vehicleNumber != null) {
            readable += "#" + vehicleNumber;
        } else {
            readable += "(no number)";
        }

        if (withCompClass) {
            UICompClass compClass = getCompClass(state);
            if (compClass != null) readable += " " + compClass.getNameShort();
        }

        readable += " " + getNames(state);

        if (withVehicle) {
            UIVehicle vehicle = getVehicle(state);
            if (vehicle != null) {
                readable += " " + vehicle;
            }
        }

        if (runCountDate != null) {
            int runCount = getRunCount(state, runCountDate);

            // Chooses the singular word only for exactly one run; zero runs reads "0 runs".
            readable += " (" + runCount + " " + (runCount == 1 ? "run" : "runs") + " today)";
        }

        return readable;
    }

    /**
     * Returns the live list, so changes made by the caller change this entry.
     */
    public List<ID> getSegmentIds() {
        return segmentIds;
    }

    public void setSegmentIds(List<ID> segmentIds) {
        this.segmentIds = segmentIds;
    }

    /**
     * Creates the list on first use and skips an ID already present, checked with ID equality, so
     * no segment is listed twice.
     */
    public void addSegment(ID segmentId) {
        if (segmentIds == null) segmentIds = new ArrayList<>(1);

        if (!segmentIds.contains(segmentId)) {
            segmentIds.add(segmentId);
        }
    }

    /**
     * Removes the first matching ID; a null list means there is nothing to remove.
     */
    public void removeSegment(ID segmentId) {
        if (segmentIds == null) return;

        segmentIds.remove(segmentId);
    }

    public boolean hasSegment(ID segmentId) {
        if (segmentIds == null) return false;

        return segmentIds.contains(segmentId);
    }

    /**
     * Resolves each segment ID against state.segments, dropping IDs with no match, and returns the
     * result of UIEventSegment.sortByOrder, so the order of segmentIds does not decide the output
     * order.
     */
    public List<UIEventSegment> getSegments(EventState state) {
        List<UIEventSegment> segments = new ArrayList<>(0);

        if (segmentIds != null) {
            for (ID id : segmentIds) {
                for (UIEventSegment s : state.segments) {
                    if (s.getId().equals(id)) {
                        segments.add(s);
                        break;
                    }
                }
            }
        }

        return UIEventSegment.sortByOrder(segments);
    }
}
