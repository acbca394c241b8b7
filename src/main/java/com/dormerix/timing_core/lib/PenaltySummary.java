/*
 * Collects one run's penalties: a DNF flag, added milliseconds, cones, an optional time override,
 * and counts keyed by abbreviated name.
 */
package com.dormerix.timing_core.lib;

import java.util.HashMap;
import java.util.Map;

public class PenaltySummary {
	public boolean dnf = false;
	public int ms = 0;
	public int cones = 0;
	public static final String MANUAL = "manual";

	public Integer override_ms = null;
	public Map<String, Integer> penaltyCounts = null;

	/**
	 * Creates the map on first use, so it stays null until a penalty is counted.
	 */
	public void incCount(String name) {
		if (penaltyCounts == null) penaltyCounts = new HashMap<>(1);
		name = getPenaltyAbbr(name);
		incCount(penaltyCounts, name, 1);
	}

	public static void incCount(Map<String, Integer> map, String name, int count) {
		map.merge(name, count, Integer::sum);
	}

	/**
	 * Requires an earlier incCount call, since penaltyCounts is null until then.
	 */
	public void addTo(Map<String, Integer> counts) {
		penaltyCounts.forEach((key, summaryCount) -> incCount(counts, key, summaryCount));
	}

	/**
	 * "MANUAL" in any case becomes "manual", "abc" becomes "ABC" and "wxyz" becomes "W".
	 */
	private static String getPenaltyAbbr(String name) {
		if (name.equalsIgnoreCase(PenaltySummary.MANUAL)) return PenaltySummary.MANUAL;
		// Need at least 4 character names for abbreviation
		if (name.length() < 4) return name.toUpperCase();
		return name.substring(0, 1).toUpperCase();
	}
}
