/*
 * Opens a window that groups the event's entries by competition class and shows, per class, the
 * total entries and the paid entries, with an overall paid total above the table. Two multi-select
 * filters, payment options and segments, copy their checked items into selectedPaymentOptions and
 * selectedSegments and then call render. render rebuilds the whole table from eventState.entries
 * on each call. Payment options reach render as its argument, while segments are read from the
 * field, so both filters apply whichever one changed. The stage is shown inside the constructor
 * before the filters and table are built.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.SegmentOptionsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

public class EntryCountsWindow {

  private final EventState eventState;
  private final TableView<EntryCounts> table;
  private final VBox topArea;
  private final HBox topStats;
  /**
   * Mirrors the checked payment options so the segment listener can also pass the current payment
   * filter into render.
   */
  private ObservableList<PaymentSelectOption> selectedPaymentOptions;
  /**
   * Read directly by render; when empty, no segment filtering is done.
   */
  private ObservableList<UIEventSegment> selectedSegments;
  
  public EntryCountsWindow(EventState eventState) {
    this.eventState = eventState;
    this.table = new TableView<>();
    this.topArea = new VBox(10);
    this.topStats = new HBox(3);
    this.selectedPaymentOptions = FXCollections.observableArrayList();
    this.selectedSegments = FXCollections.observableArrayList();

    Stage stage = StageProvider.createStage();

    BorderPane pane = new BorderPane();

    Scene scene = new Scene(pane, 860, 480);

    HBox.setHgrow(new Region(), Priority.ALWAYS);

    stage.setTitle("Sideways Data - Entry Counts - " + eventState.event.toString());

    stage.setScene(scene);

    // The stage is visible from here on, and the controls below are added into its
    // already-attached pane.
    stage.show();

    // Create payment options filter
    PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
    CheckComboBox<PaymentSelectOption> paymentOptionSelect = new CheckComboBox<>();
    paymentOptionSelect.setTitle("Filter by payment options.");

    // Lets the converter's fromString turn display text back into an item, through getIdFromText
    // and then this id lookup.
    Map<Long, PaymentSelectOption> paymentSelectOptionMap = new HashMap<>();
    for (EventPaymentOptionSchema option : eventState.event.getPaymentOptions()) {
      PaymentSelectOption ps = new PaymentSelectOption(paymentOptionsProvider.paymentOptionText.get(option.getId()),
          option);
      // Keyed by option id, so two options sharing an id leave only the later one in the map,
      // although both are added to the combo box.
      paymentSelectOptionMap.put(ps.option().getId(), ps);
      paymentOptionSelect.getItems().add(ps);
    }

    paymentOptionSelect.setConverter(new StringConverter<>() {

      @Override
      public String toString(PaymentSelectOption option) {
        return option.display;
      }

      @Override
      public PaymentSelectOption fromString(String string) {
        long id = paymentOptionsProvider.getIdFromText(string);
        return paymentSelectOptionMap.get(id);
      }
    });

    paymentOptionSelect.getCheckModel().getCheckedItems().addListener(new ListChangeListener<>() {
      @Override
      public void onChanged(Change<? extends PaymentSelectOption> change) {
        ObservableList<PaymentSelectOption> selectedItems = paymentOptionSelect.getCheckModel().getCheckedItems();
        // Copying into the field keeps the selection available to render and to the segment
        // listener; the title then reflects it, so two checked options give "2 Selected Payment
        // Options".
        selectedPaymentOptions.setAll(selectedItems);

        if (selectedItems.isEmpty()) {
          paymentOptionSelect.setTitle("Filter by payment options");
        } else if (selectedItems.size() == 1) {
          paymentOptionSelect.setTitle(selectedItems.get(0).display);
        } else {
          paymentOptionSelect.setTitle(selectedItems.size() + " Selected Payment Options");
        }

        render(selectedPaymentOptions);
      }
    });
    
    // Create segment filter
    SegmentOptionsProvider segmentOptionsProvider = new SegmentOptionsProvider(eventState);
    CheckComboBox<UIEventSegment> segmentSelect = new CheckComboBox<>(segmentOptionsProvider.segmentOptionsList);
    segmentSelect.setTitle("Filter by segments");
    
    // Simple converter to show segment name and description
    segmentSelect.setConverter(new StringConverter<>() {
      @Override
      public String toString(UIEventSegment segment) {
        // Returns empty text for a null segment rather than dereferencing it.
        if (segment == null) {
          return "";
        }
        String name = segment.getName();
        // Adds the description only when it is non-null and non-empty, so a segment named A
        // described as B shows "A - B", and one with no description shows just "A".
        if (segment.getDescription() != null && !segment.getDescription().isEmpty()) {
          return name + " - " + segment.getDescription();
        }
        return name;
      }

      @Override
      public UIEventSegment fromString(String string) {
        // Not needed for display-only combobox
        return null;
      }
    });
    
    // Listen for selection changes
    segmentSelect.getCheckModel().getCheckedItems().addListener(new ListChangeListener<>() {
      @Override
      public void onChanged(Change<? extends UIEventSegment> change) {
        ObservableList<UIEventSegment> selectedItems = segmentSelect.getCheckModel().getCheckedItems();
        // render is passed the payment field here, and it reads this segment selection from
        // selectedSegments itself.
        selectedSegments.setAll(selectedItems);

        if (selectedItems.isEmpty()) {
          segmentSelect.setTitle("Filter by segments");
        } else if (selectedItems.size() == 1) {
          segmentSelect.setTitle(selectedItems.get(0).getName());
        } else {
          segmentSelect.setTitle(selectedItems.size() + " Selected Segments");
        }

        render(selectedPaymentOptions);
      }
    });

    // Create a vertical layout to hold both filters
    Label paymentLabel = new Label("Payment Options:");
    Label segmentLabel = new Label("Segments:");
    
    HBox paymentFilter = new HBox(10, paymentLabel, paymentOptionSelect);
    paymentFilter.setAlignment(Pos.CENTER_LEFT);
    
    HBox segmentFilter = new HBox(10, segmentLabel, segmentSelect);
    segmentFilter.setAlignment(Pos.CENTER_LEFT);
    
    VBox filters = new VBox(10, paymentFilter, segmentFilter);
    filters.setPadding(new Insets(10));

    // Add the stats area
    topStats.setAlignment(Pos.CENTER);
    topStats.setPadding(new Insets(0, 0, 10, 0));
    
    // Add filters and stats to top
    topArea.getChildren().addAll(filters, topStats);
    pane.setTop(topArea);

    TableColumn<EntryCounts, String> classNameColumn = new TableColumn<>("Class Name");
    classNameColumn.setCellValueFactory(data -> {
      // Each cell gets a fresh value that is computed on request and never fires change events;
      // new counts appear because render replaces the table's items.
      return new ObservableValueBase<String>() {
        @Override
        public String getValue() {
          // Entries whose getCompClass returned null are grouped under a null key in render and
          // are labelled here instead.
          UICompClass compClass = data.getValue().compClass;

          if (compClass == null) {
            return "No class selected.";
          }

          return compClass.toString();
        }
      };
    });
    classNameColumn.setMinWidth(200);

    TableColumn<EntryCounts, Integer> totalColumn = new TableColumn<>("Total Entries");

    totalColumn.setCellValueFactory(data -> {
      return new ObservableValueBase<Integer>() {
        @Override
        public Integer getValue() {
          return data.getValue().total;
        }
      };

    });
    totalColumn.setMinWidth(100);

    TableColumn<EntryCounts, Integer> paid = new TableColumn<>("Paid Entries");

    paid.setCellValueFactory(data -> {
      return new ObservableValueBase<Integer>() {
        @Override
        public Integer getValue() {
          return data.getValue().paid;
        }
      };
    });

    paid.setMinWidth(100);

    table.getColumns().addAll(classNameColumn, totalColumn, paid);

    pane.setCenter(table);

    // The initial fill uses an empty payment list, and selectedSegments is still empty, so every
    // entry is counted.
    render(FXCollections.observableArrayList());

  }

  /**
   * Recomputes everything from scratch: each entry is tested against both filters, kept entries
   * are tallied per class, and totalPaid counts only kept, paid entries.
   */
  private void render(ObservableList<PaymentSelectOption> paymentOptions) {

    int totalPaid = 0;

    Map<UICompClass, EntryCounts> map = new HashMap<>();

    for (UIEventEntry entry : eventState.entries) {
      // Check payment options filter
      boolean paymentOptionMatches = true;
      // An entry with a null payment option id passes even when options are checked. For example,
      // with options 4 and 7 checked, ids 7 and null pass and id 9 is skipped.
      if (!paymentOptions.isEmpty() && entry.getPaymentOptionId() != null) {
        // If payment options are selected, check if this entry's payment option is included
        paymentOptionMatches = false;
        for (PaymentSelectOption selectedOption : paymentOptions) {
          // Objects.equals compares the two ids without requiring either to be non-null.
          if (Objects.equals(selectedOption.option.getId(), entry.getPaymentOptionId())) {
            paymentOptionMatches = true;
            break;
          }
        }
      }

      // Check segments filter
      boolean segmentMatches = true;
      // Once any segment is checked, an entry passes only if it shares at least one segment id
      // with a checked segment; entries with null or empty segment lists are dropped.
      if (!selectedSegments.isEmpty()) {
        // If segments are selected, check if entry has any of them
        segmentMatches = false;
        
        if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
          // Check if any of the entry's segments match selected segments
          selectedSegmentLoop:
          for (UIEventSegment selectedSegment : selectedSegments) {
            for (ID entrySegmentId : entry.getSegmentIds()) {
              if (entrySegmentId.equals(selectedSegment.getId())) {
                segmentMatches = true;
                // The labelled break leaves both loops at the first match, because one shared id
                // is enough.
                break selectedSegmentLoop;
              }
            }
          }
        }
      }

      // Skip this entry if it doesn't match filters
      if (!paymentOptionMatches || !segmentMatches) {
        continue;
      }

      // Rows are keyed by UICompClass in a HashMap, so two entries share a row only if their
      // classes are equal under that type's equals and hashCode.
      UICompClass compClass = entry.getCompClass(eventState);

      EntryCounts ec = map.get(compClass);

      if (ec == null) {
        ec = new EntryCounts();
        ec.compClass = compClass;
        map.put(compClass, ec);
      }

      // total rises for every kept entry; the row's paid count and totalPaid rise only for entries
      // where isPaid is true.
      ec.total++;

      if (entry.isPaid()) {
        ec.paid++;
        totalPaid++;
      }

    }

    List<EntryCounts> list = new ArrayList<>(map.values());

    // Use observable list for sorting
    ObservableList<EntryCounts> observableList = FXCollections.observableArrayList(list);
    
    // Rows are ordered by short class name, and the null-class row counts as an empty name, so it
    // sorts ahead of any non-empty name.
    observableList.sort((a, b) -> {
      String aName = a.compClass != null ? a.compClass.getNameShort() : "";
      String bName = b.compClass != null ? b.compClass.getNameShort() : "";
      return aName.compareTo(bName);
    });

    table.setItems(observableList);
    
    // Update the stats display
    topStats.getChildren().clear();
    
    String filterText = "";
    // "(Filtered)" is added whenever either filter has anything checked, because the total then
    // covers only the matching entries.
    if (!paymentOptions.isEmpty() || !selectedSegments.isEmpty()) {
      filterText = " (Filtered)";
    }
    
    Label statsLabel = new Label("Total Paid Entries: " + totalPaid + filterText);
    statsLabel.setStyle("-fx-font-weight: bold");
    topStats.getChildren().add(statsLabel);
  }

  /**
   * Pairs the text shown in the combo box with the payment option schema it represents.
   */
  private record PaymentSelectOption(String display, EventPaymentOptionSchema option) {
  }

  /**
   * Mutable per-class tally; render creates a new one for each class on every call.
   */
  private static class EntryCounts {
    int paid;
    int total;
    UICompClass compClass;
  }

}
