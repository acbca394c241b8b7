/*
 * Holds one column's header text and its column type.
 */
package com.dormerix.timing_core.lib;

public class HeadingCell {
	public String content;
	public ColType colType;

	public HeadingCell(String content, ColType colType) {
		this.content = content;
		this.colType = colType;
	}
}
