package com.dormerix.timer.ui;

import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

public class TimesFilter extends HBox {
  private EventState eventState;
  private final ObservableList<UIRunResult> items;
  private final ComboBox<TimesFilterOption> dayFilterComboBox;

  public TimesFilter(EventState eventState, TableView<UIRunResult> tbl, ObservableList<UIRunResult> items, TimesTable timesTable) {
    super(10);
    setPadding(new Insets(5));
    this.eventState = eventState;
    this.items = items;
    dayFilterComboBox = new ComboBox<>();
    CheckBox cbEnableAutoScroll = new CheckBox();

    ObservableList<TimesFilterOption> filterOptions = FXCollections.observableArrayList();
    var defaultFilter = TimesFilterOption.createDefaultFilter();
    filterOptions.add(defaultFilter);
    filterOptions.add(TimesFilterOption.createAllFilter());

    OffsetDateTime eventStart = eventState.event.getStartDateTime();
    OffsetDateTime eventEnd = eventState.event.getEndDateTime();

    OffsetDateTime day = eventStart;
    // Walks calendar days inclusively, comparing local dates so the time of day cannot drop the
    // last day. For example, a start on the 3rd and an end on the 5th give three day options.
    while(!day.toLocalDate().isAfter(eventEnd.toLocalDate())) {
      // Day options hide state "T", like the default view.
      filterOptions.add(new TimesFilterOption(day, null, "T"));
      day = day.plusDays(1);
    }
    // default view => stateFilter: null, stateFilterNotEquals: "T"
    // tossed out => stateFilter: "T", stateFilterNotEquals: null
    filterOptions.add(TimesFilterOption.createTossedOutFilter());
    // The selection listener is attached below, so setting this initial value runs no filtering.
    dayFilterComboBox.setValue(defaultFilter);

    dayFilterComboBox.setItems(filterOptions);
    dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newval) -> {
      // The sort order is copied before the items are replaced and reapplied afterwards, so the
      // table keeps its chosen sort after refiltering.
      var sortOrder = new ArrayList<>(tbl.getSortOrder());
      this.filterItems();
      tbl.getSortOrder().setAll(sortOrder);
      tbl.sort();
    });

    cbEnableAutoScroll.setSelected(timesTable.enableAutoScroll);
    cbEnableAutoScroll.selectedProperty().addListener((o, oldVal, newval) -> {
      // Writes the table's auto-scroll flag directly; nothing is refreshed here.
      timesTable.enableAutoScroll = newval;
    });

    setAlignment(Pos.CENTER_LEFT);
    getChildren().addAll(
      new Label("Filter:"), dayFilterComboBox,
      new Label("Auto Scroll:"), cbEnableAutoScroll
    );
  }

  /**
   * filterItems reads runResults from the stored state, so the new state must be set here before
   * refiltering.
   */
  public void update(EventState eventState) {
    this.eventState = eventState;
  }

  public void filterItems() {
    TimesFilterOption option = dayFilterComboBox.getValue();
    // A null result list is treated as empty, which clears the table.
    List<UIRunResult> results = eventState.runResults != null ? eventState.runResults : new ArrayList<>(0);
    // A null selection, or an option with no filters, shows every result unfiltered.
    if (option == null || option.isForAll()) {
      items.setAll(results);
    } else {
      List<UIRunResult> newResult = new ArrayList<>(results.size());
      for (UIRunResult r : results) {
        if (option.matches(r)) {
          newResult.add(r);
        }
      }
      items.setAll(newResult);
    }
  }
}
