/*
 * Builds a readable vehicle label from its color, year, make and model.
 */
package com.dormerix.timing_core.dto;

public class Vehicle {
    public ID id;
    public String color;
    public ID competitor_id;
    public int year;
    public String make;
    public String model;
    public int number;

    /**
     * Joins the set parts with single spaces, skipping null strings and a year of 0 or less; a
     * make or model under four characters is upper-cased, e.g. "red", 2004, "bmw", "M3" gives "red
     * 2004 BMW M3".
     */
    public String getReadable() {
        String desc = "";
        if (color != null) {
            desc += color;
        }

        if (year > 0) {
            if (!desc.isEmpty()) {
                desc += " ";
            }
            desc += year;
        }

        if (make != null) {
            if (!desc.isEmpty()) {
                desc += " ";
            }

            if (make.length() < 4) {
                desc += make.toUpperCase();
            } else {
                desc += make;
            }
        }

        if (model != null) {
            if (!desc.isEmpty()) {
                desc += " ";
            }

            if (model.length() < 4) {
                desc += model.toUpperCase();
            } else {
                desc += model;
            }
        }

        return desc;
    }
}
