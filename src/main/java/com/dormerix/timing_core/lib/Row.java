/*
 * A result row: cells aligned by index with a HeadingRow, shortcuts to the place and gap cells,
 * plus its entry and scorable time.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Row {
	public List<Cell> cells = new ArrayList<>();

	public Cell placeClassCell;
	public Cell placeOverallCell;
	public Cell diffCell;
	public Cell diffOverallCell;

	public int total_scorable_time;
	public Entry entry;

	/**
	 * Returns the first matching index or -1; every heading cell's colType must be non-null.
	 */
	public static int getCellIndexBySortType(HeadingRow heading, ColType type) {
		for (int i = 0; i < heading.cells.size(); i++) {
			if (heading.cells.get(i).colType.equals(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tries each sort in order, skipping types the heading lacks, and the first non-zero
	 * comparison decides; any direction other than ASC reverses it. A missing cell in a counts as
	 * equal for that key.
	 */
	public static Comparator<Row> getComparator(HeadingRow heading, List<SortConfig> sorts) {
		return (a, b) -> {
			for (SortConfig sort : sorts) {
				int cellIndex = Row.getCellIndexBySortType(heading, sort.type);
				if (cellIndex == -1) continue;
				Cell aCell = cellIndex < a.cells.size() ? a.cells.get(cellIndex) : null;
				Cell bCell = cellIndex < b.cells.size() ? b.cells.get(cellIndex) : null;
				int result = aCell != null ? aCell.compareTo(bCell) : 0;
				if (result != 0) return sort.dir == SortDir.ASC ? result : result * -1;
			}
			return 0;
		};
	}
}
