/*
 * Holds an event type's classes, class modifiers and scoring settings, and finds a class by ID
 * through a map built on the first lookup.
 */
package com.dormerix.timing_core.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventType {
    public List<CompClass> classes;
    public List<CompClassModifier> modifiers;
    public boolean allows_co_driver;
    public String name_short;
    public String name;
    public String run_result_format;
    public boolean no_time_means_slowest_in_class;
    public Integer time_mod_ms_missing_time;
    public Integer scoring_dnf_penalty_seconds;
    public boolean scoring_dnf_use_slowest_time_in_class;
    public String scoring_type;
    public boolean score_by_most_common_run_count;

    /**
     * Built once from classes on the first call and never rebuilt, so classes added to the list
     * afterwards are not found.
     */
    private Map<ID, CompClass> classesByID;
    public CompClass getCompClassByID(ID id) {
        if (this.classesByID == null) {
            this.classesByID = new HashMap<>(this.classes.size());
            for (CompClass cc : this.classes) {
                // A duplicate class id keeps the later class; because ID.hashCode is constant, the
                // map tells keys apart by ID.equals alone.
                this.classesByID.put(cc.id, cc);
            }
        }

        return classesByID.get(id);
    }
}
