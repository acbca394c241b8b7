/*
 * Holds one event's details, with its type carrying the classes and scoring settings.
 */
package com.dormerix.timing_core.dto;

public class Event {
    public ID id;
    public EventType type;
    public String registration_status;
    public String name;
    public String start_date;
    public String end_date;
    public String location_name;
    public String address;
    public Integer max_entries;
}
