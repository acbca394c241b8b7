/*
 * Carries one run's computed results for an entry: penalty, raw, penalized and scorable times in
 * milliseconds, their display strings, and the penalty breakdown.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.RunResult;

public class RunResultSummary {
	public Entry entry;
	public RunResult run;
	public int penalties_ms;
	public int raw_time_ms;
	// time with penalties
	public int time_with_penalties_ms;
	public int scorable_time_ms;
	public String raw_with_penalties;
	public String scorable_display;
	public PenaltySummary penaltySummary;
}
