/*
 * Holds one event entry with its class, driver, optional co-driver and vehicle. It turns these
 * into display strings, looking up competitors for names that are not stored and returning "N/A"
 * when nothing is known.
 */
package com.dormerix.timing_core.dto;

import java.util.Map;

public class Entry {
    public ID id;
    public long event_id;
    public ID entry_class_id;
    public Integer total_time;
    public ID driver_id;
    public String driver_name;
    public ID co_driver_id;
    public String co_driver_name;
    public ID vehicle_id;
    public Integer vehicle_number;
    public String vehicle_number_display;

    /**
     * Copies every field into a new Entry; the ID fields are shared references, so changing an ID
     * through the copy also changes it for the original.
     */
    @Override
    public Entry clone() {
        Entry ret = new Entry();
        ret.id = this.id;
        ret.event_id = this.event_id;
        ret.entry_class_id = this.entry_class_id;
        ret.total_time = this.total_time;
        ret.driver_id = this.driver_id;
        ret.driver_name = this.driver_name;
        ret.co_driver_id = this.co_driver_id;
        ret.co_driver_name = this.co_driver_name;
        ret.vehicle_id = this.vehicle_id;
        ret.vehicle_number = this.vehicle_number;
        ret.vehicle_number_display = this.vehicle_number_display;

        return ret;
    }

    /**
     * Uses the display string unless it is null or empty, then the number, then "N/A"; e.g.
     * display "" with number 7 gives "7".
     */
    public String getDisplayVehicleNumber() {
        if (vehicle_number_display != null && !vehicle_number_display.isEmpty()) {
            return vehicle_number_display;
        } else if (vehicle_number != null) {
            return String.valueOf(vehicle_number);
        }
        return "N/A";
    }

    /**
     * Uses the stored name when set, otherwise looks up driver_id in the given map, so the map
     * must be non-null in that case; an id with no competitor gives "N/A".
     */
    public String getReadableDriverName(Map<ID, Competitor> competitors) {
        if (driver_name != null) {
            return driver_name;
        } else {
            Competitor competitor = competitors.get(driver_id);
            if (competitor != null) {
                return competitor.name;
            }
        }
        return "N/A";
    }

    /**
     * Same fallback as the driver name, but keyed by co_driver_id.
     */
    public String getReadableCoDriverName(Map<ID, Competitor> competitors) {
        if (co_driver_name != null) {
            return co_driver_name;
        } else {
            Competitor competitor = competitors.get(co_driver_id);
            if (competitor != null) {
                return competitor.name;
            }
        }
        return "N/A";
    }
}
