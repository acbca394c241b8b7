/*
 * Wraps one vehicle for the timing UI, held either as a saved server record or as a not-yet-saved
 * creation payload, together with a local ID. Each field accessor checks the saved record first,
 * then the unsaved payload, and returns null when neither is set. Edits from an update payload are
 * written into whichever form is present. convertCreateToGet turns a creation payload into a saved
 * record once the server has assigned an id. Equality and hashing use only the ID, so a vehicle
 * keeps its identity in sets and maps when it switches from unsaved to saved.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.UpdateVehicleSchema;
import com.dormerix.timer.state.EventState;

import java.util.Objects;

import org.apache.commons.text.WordUtils;

public class UIVehicle {

    /**
     * Saved form; when non-null it takes priority over unsavedVehicle in getNumber, getColor,
     * getMake, getModel and getYear.
     */
    private GetVehicleSchema vehicle;
    /**
     * Unsaved form, returned as-is by toCreate; the constructors that take a GetVehicleSchema
     * leave it null.
     */
    private CreateVehicleSchema unsavedVehicle;
    /**
     * Sole key for equals and hashCode, so setId changes the hash; only change it while the
     * instance is not held in a hash-based set or map.
     */
    private ID id;
    private UIVehicle() {
        this.vehicle = null;
        this.id = null;
    }
    /**
     * Takes the ID from the record's own id, so vehicle must be non-null here.
     */
    public UIVehicle(GetVehicleSchema vehicle) {
        this.vehicle = vehicle;
        this.unsavedVehicle = null;
        this.id = new ID(vehicle.getId());
    }

    public UIVehicle(GetVehicleSchema vehicle, ID id) {
        this.vehicle = vehicle;
        this.unsavedVehicle = null;
        this.id = id;
    }
    public UIVehicle(CreateVehicleSchema unsavedVehicle, ID id) {
        this.vehicle = null;
        this.unsavedVehicle = unsavedVehicle;
        this.id = id;
    }
    /**
     * Takes over all three references from the other instance, so both then share the same schema
     * objects rather than copies.
     */
    public void updateFrom(UIVehicle vehicule) {
        this.vehicle = vehicule.vehicle;
        this.unsavedVehicle = vehicule.unsavedVehicle;
        this.id = vehicule.id;
    }
    /**
     * Applies the editable fields to each non-null form through its chained setters. The record id
     * and competitor id are left alone, and a field that is null in the update is still passed to
     * its setter as null.
     */
    public void updateFrom(UpdateVehicleSchema vehicle) {
        if (this.vehicle != null) {
            this.vehicle
                    .color(vehicle.getColor())
                    .year(vehicle.getYear())
                    .make(vehicle.getMake())
                    .model(vehicle.getModel())
                    .licensePlate(vehicle.getLicensePlate())
                    .number(vehicle.getNumber())
                    .numberDisplay(vehicle.getNumberDisplay())
                    .numberAlternate(vehicle.getNumberAlternate())
                    .numberAlternateDisplay(vehicle.getNumberAlternateDisplay())
                    .numberAlternateTwo(vehicle.getNumberAlternateTwo())
                    .numberAlternateTwoDisplay(vehicle.getNumberAlternateTwoDisplay());
        }
        if (this.unsavedVehicle != null) {
            this.unsavedVehicle
                    .color(vehicle.getColor())
                    .year(vehicle.getYear())
                    .make(vehicle.getMake())
                    .model(vehicle.getModel())
                    .licensePlate(vehicle.getLicensePlate())
                    .number(vehicle.getNumber())
                    .numberDisplay(vehicle.getNumberDisplay())
                    .numberAlternate(vehicle.getNumberAlternate())
                    .numberAlternateDisplay(vehicle.getNumberAlternateDisplay())
                    .numberAlternateTwo(vehicle.getNumberAlternateTwo())
                    .numberAlternateTwoDisplay(vehicle.getNumberAlternateTwoDisplay());
        }
    }

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public CreateVehicleSchema toCreate() {
        return unsavedVehicle;
    }

    public Integer getNumber() {
        if (vehicle != null) {
            return vehicle.getNumber();
        }
        if (unsavedVehicle != null) {
            return unsavedVehicle.getNumber();
        }
        return null;
    }
    /**
     * Only a saved record can carry a competitor, so an unsaved vehicle always yields null here.
     */
    public ID getCompetitorId() {
        if (vehicle != null) {
            Long cid = vehicle.getCompetitorId();
            if (cid != null) {
                return new ID(cid);
            }
        }
        return null;
    }
    /**
     * Returns null without consulting state when there is no competitor id; otherwise looks the ID
     * up in the event's competitorsById.
     */
    public UICompetitor getCompetitor(EventState state) {
        ID cid = getCompetitorId();
        if (cid == null) {
            return null;
        }
        return state.competitorsById.get(cid);
    }

    public String getColor() {
        if (vehicle != null) {
            return vehicle.getColor();
        }
        if (unsavedVehicle != null) {
            return unsavedVehicle.getColor();
        }
        return null;
    }
    public String getMake() {
        if (vehicle != null) {
            return vehicle.getMake();
        }
        if (unsavedVehicle != null) {
            return unsavedVehicle.getMake();
        }
        return null;
    }
    public String getModel() {
        if (vehicle != null) {
            return vehicle.getModel();
        }
        if (unsavedVehicle != null) {
            return unsavedVehicle.getModel();
        }
        return null;
    }
    public Integer getYear() {
        if (vehicle != null) {
            return vehicle.getYear();
        }
        if (unsavedVehicle != null) {
            return unsavedVehicle.getYear();
        }
        return null;
    }

    /**
     * Builds a label from color, year, make and model in that order, with single spaces between
     * them and any empty or missing part skipped. For example, color "dark blue", year 2004, make
     * "bmw" and model "m3" give "Dark Blue 2004 BMW M3".
     */
    @Override
    public String toString() {
        String result = "";
        String color = getColor();
        String make = getMake();
        String model = getModel();
        Integer year = getYear();
        boolean hasColor = color != null && !color.isEmpty();
        boolean hasMake = make != null && !make.isEmpty();
        boolean hasModel = model != null && !model.isEmpty();
        // A year of zero or below counts as missing.
        boolean hasYear = year != null && year > 0;
        boolean previousPart = false;

        if (hasColor) {
            color = WordUtils.capitalizeFully(color);
            if (!color.isEmpty()) {
                result += color;
                previousPart = true;
            }
        }

        if (hasYear) {
            if (previousPart) {
                result += " ";
            }
            previousPart = true;
            result += year;
        }

        if (hasMake) {
            if (previousPart) {
                result += " ";
            }
            previousPart = true;
            // A make shorter than four characters is treated as an acronym and uppercased; a
            // longer one has each word capitalized and the rest lowercased, e.g. "mercedes benz"
            // becomes "Mercedes Benz".
            if (make.length() < 4) {
                result += make.toUpperCase();
            } else {
                make = WordUtils.capitalizeFully(make);
                result += make;
            }
        }

        // Model is the last part, so previousPart needs no update here.
        if (hasModel) {
            if (previousPart) {
                result += " ";
            }
            if (model.length() < 4) {
                result += model.toUpperCase();
            } else {
                // A model of four or more characters already in capitals, such as "GT500", is kept
                // as typed; a mixed-case one like "mustang gt" becomes "Mustang Gt".
                if (model.toUpperCase().equals(model)) {
                    result += model;
                } else {
                    model = WordUtils.capitalizeFully(model);
                    result += model;
                }
            }
        }
        return result;
    }

    /**
     * Shows a missing vehicle as "N/A" instead of failing on null.
     */
    public static String displayString(UIVehicle vehicle) {
        if (vehicle == null) {
            return "N/A";
        }
        return vehicle.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIVehicle vehicle = (UIVehicle) o;
        return Objects.equals(id, vehicle.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Builds a saved record from a creation payload under the id the server assigned. The
     * competitor is set to null, so the result belongs to no competitor.
     */
    public static GetVehicleSchema convertCreateToGet(long id, CreateVehicleSchema vehicleToCreate) {
        return new GetVehicleSchema()
                .id(id)
                .color(vehicleToCreate.getColor())
                .competitorId(null)
                .year(vehicleToCreate.getYear())
                .make(vehicleToCreate.getMake())
                .model(vehicleToCreate.getModel())
                .licensePlate(vehicleToCreate.getLicensePlate())
                .number(vehicleToCreate.getNumber())
                .numberDisplay(vehicleToCreate.getNumberDisplay())
                .numberAlternate(vehicleToCreate.getNumberAlternate())
                .numberAlternateDisplay(vehicleToCreate.getNumberAlternateDisplay())
                .numberAlternateTwo(vehicleToCreate.getNumberAlternateTwo())
                .numberAlternateTwoDisplay(vehicleToCreate.getNumberAlternateTwoDisplay());
    }

}
