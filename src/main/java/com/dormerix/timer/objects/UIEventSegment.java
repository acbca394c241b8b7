/*
 * Wraps an event segment that is either saved on the server or held locally for a create request,
 * with an ID that can be replaced through setId. Getters read the saved schema first, then the
 * unsaved one, and return null if neither exists; setters and updateFrom write into every schema
 * present. toCreate, toUpdate and the static converter build request or response objects from the
 * same data. The static helpers sort and search lists without modifying them.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventSegmentSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.UpdateEventSegmentSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEventSegment {
    private EventSegmentSchema segment;
    private CreateEventSegmentSchema unsavedSegment;
    @NotNull
    private ID id;

    private UIEventSegment() {
        this.segment = null;
        this.unsavedSegment = null;
        this.id = null;
    }

    public UIEventSegment(EventSegmentSchema segment) {
        this.segment = segment;
        this.unsavedSegment = null;
        this.id = new ID(segment.getId());
    }

    public UIEventSegment(ID localID, CreateEventSegmentSchema unsavedSegment) {
        this.segment = null;
        this.unsavedSegment = unsavedSegment;
        this.id = localID;
    }

    /**
     * Replaces both schemas but keeps the current ID.
     */
    public void updateFrom(UIEventSegment newSegment) {
        this.segment = newSegment.segment;
        this.unsavedSegment = newSegment.unsavedSegment;
    }
    public void updateFrom(UpdateEventSegmentSchema update) {
        if (segment != null) {
            segment
                    .name(update.getName())
                    .description(update.getDescription())
                    .order(update.getOrder());
        }
        if (unsavedSegment != null) {
            unsavedSegment
                    .name(update.getName())
                    .description(update.getDescription())
                    .order(update.getOrder());
        }
    }

    public CreateEventSegmentSchema toCreate() {
        // Returns null for a segment that came from the server.
        return unsavedSegment;
    }
    public static EventSegmentSchema convertCreateToGet(CreateEventSegmentSchema cs) {
        // No id is set, so the result carries only the event id, name, description and order.
        return new EventSegmentSchema()
                .eventId(cs.getEventId())
                .name(cs.getName())
                .description(cs.getDescription())
                .order(cs.getOrder());
    }
    /**
     * Built from the saved schema when there is one, otherwise from the unsaved one. Returns null
     * when neither exists.
     */
    public UpdateEventSegmentSchema toUpdate() {
        if (segment != null) {
            return new UpdateEventSegmentSchema()
                    .name(segment.getName())
                    .description(segment.getDescription())
                    .order(segment.getOrder());
        } else if (unsavedSegment != null) {
            return new UpdateEventSegmentSchema()
                    .name(unsavedSegment.getName())
                    .description(unsavedSegment.getDescription())
                    .order(unsavedSegment.getOrder());
        }
        return null;
    }


    public ID getId() {
        return id;
    }
    /**
     * The ID is the only identity findMatchById checks, so replacing it changes which lookups find
     * this segment.
     */
    public void setId(ID id) {
        this.id = id;
    }


    public String getName() {
        if (segment != null) {
            return segment.getName();
        } else if (unsavedSegment != null) {
            return unsavedSegment.getName();
        } else {
            return null;
        }
    }
    /**
     * Writes to both schemas when both exist, so the getters return the new value whichever schema
     * they read.
     */
    public void setName(String name) {
        if (segment != null) {
            segment.setName(name);
        }
        if (unsavedSegment != null) {
            unsavedSegment.setName(name);
        }
    }
    public String getDescription() {
        if (segment != null) {
            return segment.getDescription();
        } else if (unsavedSegment != null) {
            return unsavedSegment.getDescription();
        } else {
            return null;
        }
    }
    public void setDescription(String description) {
        if (segment != null) {
            segment.setDescription(description);
        }
        if (unsavedSegment != null) {
            unsavedSegment.setDescription(description);
        }
    }
    public Integer getOrder() {
        if (segment != null) {
            return segment.getOrder();
        } else if (unsavedSegment != null) {
            return unsavedSegment.getOrder();
        } else {
            return null;
        }
    }
    public void setOrder(Integer index) {
        if (segment != null) {
            segment.setOrder(index);
        }
        if (unsavedSegment != null) {
            unsavedSegment.setOrder(index);
        }
    }

    public static List<UIEventSegment> sortByOrder(List<UIEventSegment> segments) {
        List<UIEventSegment> copy = new ArrayList<>(segments); // avoid sorting passed in list
        // A missing order counts as 0, and List.sort is stable, so ties keep their input order.
        // For example, orders 2, null and 1 come out as null, 1, 2.
        copy.sort((a,b) -> {
            Integer aOrder = a.getOrder();
            Integer bOrder = b.getOrder();
            if (aOrder == null) {
                aOrder = 0;
            }
            if (bOrder == null) {
                bOrder = 0;
            }
            return aOrder.compareTo(bOrder);
        });
        return copy;
    }

    /**
     * Linear search using ID.equals, which matches on either the server id or the local id.
     * Returns the first match, or null if none matches.
     */
    public static UIEventSegment findMatchById(List<UIEventSegment> segments, ID id) {
        for (UIEventSegment segment : segments) {
            if (segment.getId().equals(id)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Compares only name, description and order and ignores the ID, so a saved segment and its
     * unsaved counterpart can compare equal.
     */
    public boolean equalsByValue(UIEventSegment other) {
        return Objects.equals(getName(), other.getName())
                && Objects.equals(getDescription(), other.getDescription())
                && Objects.equals(getOrder(), other.getOrder());
    }


    @Override
    public String toString() {
        // Returns null when neither schema is present.
        return getName();
    }
}
