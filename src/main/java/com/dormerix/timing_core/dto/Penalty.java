/*
 * Holds one penalty for an entry, optionally tied to one run result.
 */
package com.dormerix.timing_core.dto;

public class Penalty {
    public ID id;
    public String type;
    public String note;
    public Long duration_ms;
    public long event_id;
    public ID entry_id;
    public ID run_result_id;
    public String when;
}
