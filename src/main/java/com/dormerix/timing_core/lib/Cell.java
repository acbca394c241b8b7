/*
 * Describes a table cell through chained setters that each return the cell. It carries display
 * text, info lines, colors, a column span, an optional run result and the sort keys that compareTo
 * uses to order cells.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;

public class Cell {
    public String content;
    public List<String> info;
    public String color; // Text color
    public String background; // Background color

    public int colspan;

    /**
     * compareTo uses the numeric key first and falls back to this string only when neither cell
     * has a number.
     */
    public String sortableStr;
    public Integer sortableValue;

    public RunResult runResult;

    public Cell content(String content) {
        this.content = content;
        return this;
    }

    public Cell sortable(String sortable) {
        this.sortableStr = sortable;
        return this;
    }

    public Cell sortable(Integer sortable) {
        this.sortableValue = sortable;
        return this;
    }

    /**
     * The info list is created on first use, so info stays null until a line is added.
     */
    public Cell addInfo(String info) {
        if (this.info == null) {
            this.info = new ArrayList<>();
        }
        this.info.add(info);
        return this;
    }

    public Cell addAllInfo(List<String> info) {
        if (this.info == null) {
            this.info = new ArrayList<>();
        }
        this.info.addAll(info);
        return this;
    }

    public Cell color(String color) {
        this.color = color;
        return this;
    }

    public Cell background(String background) {
        this.background = background;
        return this;
    }

    public Cell colspan(int colspan) {
        this.colspan = colspan;
        return this;
    }
    /**
     * Orders by sortableValue when either cell has one, reading a missing value or a null cell as
     * Integer.MAX_VALUE so it sorts last; otherwise it orders by sortableStr, reading a missing
     * string as "Z"; with neither key set the cells compare equal. E.g. a value of 5 against none
     * gives a negative result.
     */
    public int compareTo(Cell that) {
        int result = 0;
        if (getSortableValue(this) != null || getSortableValue(that) != null) {
            result = Integer.valueOf(getSortableValue(this) == null ? Integer.MAX_VALUE : getSortableValue(this))
                    .compareTo(getSortableValue(that) == null ? Integer.MAX_VALUE : getSortableValue(that));
        } else if (getSortableStr(this) != null || getSortableStr(that) != null) {
            result = (getSortableStr(this) == null ? "Z" : getSortableStr(this)).compareTo(getSortableStr(that) == null ? "Z" : getSortableStr(that));
        }

        return result;
    }

    /**
     * Accepts a null cell, so compareTo tolerates a null argument.
     */
    private static Integer getSortableValue(Cell c) {
        if (c == null) return null;
        return c.sortableValue;
    }

    private static String getSortableStr(Cell c) {
        if (c == null) return null;
        return c.sortableStr;
    }
}
