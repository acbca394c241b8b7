/*
 * Builds the timing page as j2html DOM: a form of filter controls followed by one wrapper div per
 * table in the TimingTable. The controls hold a day selector and checkboxes for each display flag
 * and each event modifier type, pre-set from the TimingTableConfig. Each table renders either as a
 * normal header-and-body table or, in mobile mode, as a two-column list where every result row
 * becomes a heading line followed by label/value rows. Sort indicators come from config.sorts, and
 * cell colours become inline styles through getCellStyles.
 */
package com.dormerix.timing_core.lib;

import com.google.gson.Gson;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.EventType;

import j2html.TagCreator;
import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.FormTag;
import j2html.tags.specialized.LabelTag;
import j2html.tags.specialized.SpanTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TrTag;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import static j2html.TagCreator.*;

public class HTMLRenderer {
	/**
	 * Serializes each DateOption into its option's value attribute; Gson skips null fields by
	 * default, so the "All Days" option carries only displayValue.
	 */
	private static final Gson gson = new Gson();

	public static DivTag createTable(TimingData data, TimingTable tt, TimingTableConfig config, OffsetDateTime dateRangeStart, OffsetDateTime dateRangeEnd) {
		// An option is marked selected only when it matches config.dateFilter; with a null filter
		// nothing is marked, and the browser shows the first option, "All Days".
		FormTag controlsDiv = form().withClass("controls").with(
				div().withId("day-filter").with(
						select()
								.attr("name", "dateFilter")
								.with(each(getDateOptions(dateRangeStart, dateRangeEnd), dateOpt ->
										option(dateOpt.displayValue).attr("value", gson.toJson(dateOpt)).condAttr(dateOpt.equals(config.dateFilter), "selected", "true")))),
				div().withClass("options").with(getFormOptions(config, data.event.type)));
		List<DivTag> divTables = new ArrayList<>(tt.tables.size());
		for (Table table : tt.tables) {
			// Both arguments to iffElse are evaluated before it picks one, so the mobile and full
			// renderers both run for every table.
			divTables.add(div().withClass("table-wrapper").with(
					each(table.titles, t -> h2(t)),
					iffElse(config.mobileMode, createMobileTable(table, config), createFullTable(table, config))));
		}
		DivTag divTablesOuter = div().withClass("tables").with(divTables);
		return div().with(controlsDiv, divTablesOuter);
	}

	/**
	 * Gives the first sort entry matching the column the class "sort-asc" or "sort-desc"; any
	 * direction other than ASC, null included, counts as descending. A null list or no match
	 * yields just "sort".
	 */
	private static SpanTag getSortSpanTag(ColType colType, List<SortConfig> sorts) {
		if (sorts == null) return span("").withClass("sort");
		for (SortConfig item : sorts) {
			if (item.type == colType) {
				return span("").withClasses("sort", iffElse(item.dir == SortDir.ASC, "sort-asc", "sort-desc"));
			}
		}
		return span("").withClass("sort");
	}

	/**
	 * Null filter fields mean that part of the date is not filtered; the "All Days" option leaves
	 * all three null.
	 */
	private static class DateOption {
		String displayValue;
		Integer filterYear;
		Integer filterMonth;
		Integer filterDay;

		/**
		 * Overloads rather than overrides Object.equals, so it runs only when called with a
		 * TimingDateFilter; "All Days" matches a filter whose three fields are all null.
		 */
		public boolean equals(TimingDateFilter f) {
			if (f == null) return false;
			return Objects.equals(filterYear, f.filterYear) && Objects.equals(filterMonth, f.filterMonth) && Objects.equals(filterDay, f.filterDay);
		}
	}

	/**
	 * Steps one day at a time while the cursor is not after the end, keeping the start's time of
	 * day. For example, start day D at 10:00 and end D+2 at 09:00 give D and D+1, because D+2 at
	 * 10:00 is after the end. A null bound, or a start after the end, leaves only "All Days".
	 */
	private static List<DateOption> getDateOptions(OffsetDateTime dateRangeStart, OffsetDateTime dateRangeEnd) {
		List<DateOption> options = new ArrayList<>(1);
		DateOption o0 = new DateOption();
		o0.displayValue = "All Days";
		options.add(o0);
		if (dateRangeStart != null && dateRangeEnd != null) {
			for (OffsetDateTime d = dateRangeStart; !d.isAfter(dateRangeEnd); d = d.plusDays(1)) {
				DateOption o = new DateOption();
				o.displayValue = d.toLocalDate().toString();
				o.filterYear = d.getYear();
				o.filterMonth = d.getMonthValue();
				o.filterDay = d.getDayOfMonth();
				options.add(o);
			}
		}
		return options;
	}

	/**
	 * Six fixed checkboxes, then one per distinct modifier type. The HashSet removes duplicates
	 * but has no defined order, so the modifier checkboxes can come out in any order.
	 */
	private static List<LabelTag> getFormOptions(TimingTableConfig config, EventType eventType) {
		List<LabelTag> opts = new ArrayList<>(7);
		opts.add(label(input().attr("type", "checkbox").attr("name", "shouldScoreByDay").condAttr(config.shouldScoreByDay, "checked", "true"), span("Split by Day")));
		opts.add(label(input().attr("type", "checkbox").attr("name", "ignoreNoTime").condAttr(config.ignoreNoTime, "checked", "true"), span("Ignore No Time")));
		opts.add(label(input().attr("type", "checkbox").attr("name", "showRawScoreValues").condAttr(config.showRawScoreValues, "checked", "true"), span("Show Raw Values")));
		opts.add(label(input().attr("type", "checkbox").attr("name", "showVehicle").condAttr(config.showVehicle, "checked", "true"), span("Show Vehicles")));
		opts.add(label(input().attr("type", "checkbox").attr("name", "showOverallPlace").condAttr(config.showOverallPlace, "checked", "true"), span("Show Overall")));
		opts.add(label(input().attr("type", "checkbox").attr("name", "mobileMode").condAttr(config.mobileMode, "checked", "true"), span("Mobile Mode")));

		// eventType must be non-null, and each mod.type must be non-null because toUpperCase is
		// called on it.
		if (eventType.modifiers != null) {
			Set<String> modifierTypes = new HashSet<>();
			for (CompClassModifier mod : eventType.modifiers) modifierTypes.add(mod.type);
			for (String type : modifierTypes) {
				// At most one modifier box renders checked, since config.useModifierType holds a
				// single type.
				opts.add(label(input()
						.attr("type", "checkbox")
						.attr("name", "useModifierType-" + type)
						.condAttr(Objects.equals(type, config.useModifierType), "checked", "true"), span("Use " + type.toUpperCase())));
			}
		}
		return opts;
	}

	/**
	 * The header cells carry their column type in data-type beside a sort indicator. Body cells
	 * show null content as empty text, get a colspan only when it is above zero, and get a style
	 * only when a colour is set.
	 */
	private static TableTag createFullTable(Table table, TimingTableConfig config) {
		return table(
				thead(
						tr(
								each(table.heading.cells, cell -> {
									DivTag th = div(
											join(
													span(cell.content),
													getSortSpanTag(cell.colType, config.sorts))).withClass("thc");
									return TagCreator.th(th).attr("data-type", cell.colType);
								}))),
				tbody(each(table.rows, row -> {
					DomContent cells = each(row.cells, cell -> {
						String styles = getCellStyles(cell, "background", "color");
						return td(cell.content != null ? cell.content : "")
								.withCondStyle(styles != null, styles)
								.condAttr(cell.colspan > 0, "colspan", String.valueOf(cell.colspan));
					});
					return tr(cells);
				})));
	}

	/**
	 * Columns of these three types are pulled out of the body in mobile mode and joined into each
	 * row's heading line.
	 */
	private static boolean isRowSepHeading(ColType colType) {
		for (ColType type : new ColType[]{ColType.CLASS, ColType.ENTRY_NUMBER, ColType.DRIVER_NAME}) {
			if (type == colType) return true;
		}
		return false;
	}

	/**
	 * Joins, in heading order, the values of the heading-line columns with spaces. The separator
	 * is added before the value is checked, so contents "A", null, "12" give "A  12" with two
	 * spaces.
	 */
	private static String createRowSepHeading(HeadingRow heading, Row row) {
		StringBuilder sb = new StringBuilder();
		List<HeadingCell> cells = heading.cells;
		for (int i = 0; i < cells.size(); i++) {
			HeadingCell headingCell = cells.get(i);
			if (isRowSepHeading(headingCell.colType)) {
				if (!sb.isEmpty()) sb.append(" ");
				Cell cell = getRowCell(row, i);
				String value = getRowCellValue(cell);
				if (value != null) sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Rows may be shorter than the heading; an index past the end, or a null entry, gives null.
	 */
	private static Cell getRowCell(Row row, int i) {
		return row.cells.size() > i && row.cells.get(i) != null ? row.cells.get(i) : null;
	}

	private static String getRowCellValue(Cell cell) {
		return cell != null ? cell.content : null;
	}

	/**
	 * Returns null when neither colour is set, so callers add no style attribute. Background "red"
	 * and colour "white" give "background: red; color: white; ". rowCell must be non-null.
	 */
	public static String getCellStyles(Cell rowCell, String backgroundProp, String colorProp) {
		String styles = null;
		if (rowCell.background != null) styles = backgroundProp + ": " + rowCell.background + "; ";
		if (rowCell.color != null) {
			if (styles == null) styles = "";
			styles += colorProp + ": " + rowCell.color + "; ";
		}
		return styles;
	}

	/**
	 * Emits a two-column heading row, then one row per column outside the heading line whose cell
	 * and value are both non-null. If no column qualifies, only the heading row is returned.
	 * Colspan is not applied here.
	 */
	private static List<TrTag> getMobileRows(HeadingRow heading, Row row, TimingTableConfig config) {
		List<TrTag> trs = new ArrayList<>(10);
		TrTag headingTr = tr(td(createRowSepHeading(heading, row)).attr("colspan", 2));
		trs.add(headingTr);
		boolean onlyHeadingRow = true;
		List<HeadingCell> cells = heading.cells;
		for (int i = 0; i < cells.size(); i++) {
			HeadingCell headingCell = cells.get(i);
			if (isRowSepHeading(headingCell.colType)) continue;
			Cell cell = getRowCell(row, i);
			if (cell == null) continue;
			String value = getRowCellValue(cell);
			if (value == null) continue;
			onlyHeadingRow = false;
			String styles = getCellStyles(cell, "background", "color");
			trs.add(tr(
					td(div(join(
							span(headingCell.content),
							getSortSpanTag(headingCell.colType, config.sorts))).withClass("thc")),
					td(value).withCondStyle(styles != null, styles))
					.attr("data-type", headingCell.colType));
		}
		return onlyHeadingRow ? new ArrayList<>(List.of(headingTr)) : trs;
	}

	/**
	 * Flattens every row's mobile rows into a single tbody, with no thead.
	 */
	private static TableTag createMobileTable(Table table, TimingTableConfig config) {
		TableTag t = new TableTag();
		TbodyTag b = new TbodyTag();
		List<TrTag> rows = new ArrayList<>();
		for (Row row : table.rows) {
			List<TrTag> mobileRows = getMobileRows(table.heading, row, config);
			if (mobileRows != null) rows.addAll(mobileRows);
		}
		t.with(b.with(rows));
		return t;
	}
}
