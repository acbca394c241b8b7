/*
 * Pairs a column type with a direction; toString gives, for example, "CLASS-ASC", and the
 * no-argument constructor leaves both null.
 */
package com.dormerix.timing_core.lib;

public class SortConfig {
	public ColType type;
	public SortDir dir;

	public SortConfig(ColType colType, SortDir dir) {
		this.type = colType;
		this.dir = dir;
	}

	public SortConfig() {

	}

	@Override
	public String toString() {
		return String.format("%s-%s", type, dir);
	}
}
