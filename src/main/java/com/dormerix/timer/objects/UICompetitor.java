/*
 * Wraps a competitor that is either from the server or created locally, keyed by an ID that cannot
 * be replaced after construction. The static lookup and getVehicles read maps on EventState keyed
 * by that ID. Name and previous-entry data come from the saved schema first.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateCompetitorSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.PrevEntryInfoSchema;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.Objects;

public class UICompetitor {
    private GetCompetitorSchema competitor;
    private CreateCompetitorSchema unsavedCompetitor;
    private final ID id;

    private UICompetitor() {
        this.competitor = null;
        this.unsavedCompetitor = null;
        this.id = null;
    }
    public UICompetitor(GetCompetitorSchema competitor) {
        this.competitor = competitor;
        this.unsavedCompetitor = null;
        this.id = new ID(competitor.getId());
    }
    /** Create a locally stored competitor
     */
    public UICompetitor(CreateCompetitorSchema proposedComp, ID localID) {
        this.competitor = null;
        this.unsavedCompetitor = proposedComp;
        this.id = localID;
    }

    public void updateFrom(UICompetitor other) {
        this.competitor = other.competitor;
        this.unsavedCompetitor = other.unsavedCompetitor;
    }

    /**
     * The map lookup relies on ID.equals, so a key matches on either the server id or the local
     * id. Returns null when the competitor is absent.
     */
    public static UICompetitor getById(EventState eventState, ID compID) {
        return eventState.competitorsById.get(compID);
    }
    public ID getId() {
        return id;
    }
    public List<UIVehicle> getVehicles(EventState eventState) {
        // Returns null rather than an empty list when the competitor has no entry in the map.
        return eventState.vehiclesByCompetitor.get(id);
    }
    public String getName() {
        if (competitor != null) {
            return competitor.getName();
        } else if (unsavedCompetitor != null) {
            return unsavedCompetitor.getName();
        } else {
            return null;
        }
    }
    /**
     * Only saved competitors carry previous entry info, so an unsaved one always yields null.
     */
    public PrevEntryInfoSchema getPreviousEntryInfo() {
        if (competitor != null) {
            return competitor.getLastEntryInfo();
        }
        return null;
    }

    @Override
    public String toString() {
        String str = getName();
        // A missing name prints as empty text.
        if (str == null) str = "";
        return str;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UICompetitor that = (UICompetitor) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Always zero, via ID.hashCode, which stays consistent with equality on either id field.
        return id.hashCode();
    }
}
