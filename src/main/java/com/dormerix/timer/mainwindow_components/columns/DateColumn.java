/*
 * Provides a table column of date strings for any row type. Subclasses supply getModelValue and
 * setModelValue, which read and write a server-format date for a row. Cells show that date in
 * local format, edits are parsed back to server format, and sorting compares the parsed dates.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

public class DateColumn<T> extends TableColumn<T, String> {
	public DateColumn(String header) {
		super(header);
		setCellFactory(column -> {
			return new TextCellFactory<T>((item, text) -> {
				try {
					// Empty input clears the date; unparseable input throws, shows an error dialog
					// and leaves the model unchanged.
					if (text == null || text.isEmpty()) {
						setModelValue(item, null);
					} else {
						setModelValue(item, Dates.formatForServer(Dates.parse(text.toUpperCase(), /* throwOnFail= */ true)));
					}
				} catch (IllegalArgumentException e) {
					ErrorDialog.showAndWait("Invalid Date", "Invalid Date/Time", e.getMessage());
				}
			});
		});
		setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				return getModelValue(cellData.getValue());
			}
		});
		setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				T item = cellData.getValue();
				if (item == null) {
					return null;
				}
				String serverDate = getModelValue(item);
				if (serverDate == null) {
					return "";
				}
				try {
					return Dates.serverToLocalFormat(serverDate);
				} catch (DateTimeParseException e) {
					e.printStackTrace();
					// A server string that cannot be converted is shown as it is.
					return serverDate;
				}
			}
		});
		// Epoch zero in UTC, used as the sort key for text that does not parse, so such cells sort
		// before any later date.
		LocalDateTime time = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);
		setComparator((a, b) -> {
			LocalDateTime ad = Objects.requireNonNullElse(Dates.parse(a.toUpperCase(), /* throwOnFail= */ false), time);
			LocalDateTime bd = Objects.requireNonNullElse(Dates.parse(b.toUpperCase(), /* throwOnFail= */ false), time);
			return ad.compareTo(bd);
		});
	}

	/**
	 * The base hooks read nothing and ignore writes, so subclasses override both.
	 */
	public String getModelValue(T item) {
		return null;
	}

	public void setModelValue(T item, String newValue) {

	}
}
