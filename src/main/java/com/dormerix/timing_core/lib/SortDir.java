/*
 * Both the comparator and the header indicators treat any value other than ASC as descending.
 */
package com.dormerix.timing_core.lib;

public enum SortDir {
	ASC,
	DESC
}
