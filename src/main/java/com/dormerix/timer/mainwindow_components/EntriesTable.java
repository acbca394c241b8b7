/*
 * Builds an editable table of event entries in which each column reads a value from a UIEventEntry
 * and, when a cell edit is committed, writes the value back to the entry and reports it through
 * AppEvent.editEventEntry. The constructor assembles the columns, the row styling, the stat bar,
 * the toolbar and the keyboard shortcuts, but leaves the table empty. update must be called to
 * load the state's entries, refresh the class options, reapply the user's sort order and show or
 * hide the co-driver column. The add, find and penalties actions open windows whose callbacks then
 * change the item list, the selection or a single row.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.MultiSelectComboBoxTableCell;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.columns.AttributeColumn;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.mainwindow_components.columns.VehicleColumn;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.SegmentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.windows.AddEntryWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltiesWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

public class EntriesTable extends BaseTable {
  public final TableView<UIEventEntry> tableView = new TableView<>();
  /**
   * Backing list for the table; it is filled by update and addEntry, and shrunk by the delete
   * button through getTableView().getItems(), which is this same list.
   */
  private final ObservableList<UIEventEntry> items = FXCollections.observableArrayList();
  private final TableColumn<UIEventEntry, String> coDriverNameCol;
  private final VehicleColumn vehicleColumn;
  private final StatBar<StatBarItem> statBar = new StatBar<>();
  /**
   * Replaced on each update; most constructor lambdas captured the constructor argument instead of
   * reading this field.
   */
  private EventState eventState;
  private final VBox bottomToolbar;
  private final ShortcutManager shortcutManager;
  /**
   * Shared with the penalties column so both work through one window manager.
   */
  private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();
  private CompClassOptionsProvider compClassOptionsProvider;
  public EntriesTable(Scene scene, EventState eventState) {
    this.eventState = eventState;
    setAlignment(Pos.TOP_CENTER);
    setPadding(new Insets(5));

    // Table view.
    tableView.setItems(items);
    tableView.setEditable(true);
    tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    ScrollPane table_sp = new ScrollPane();
    table_sp.setContent(tableView);
    table_sp.setFitToHeight(true);
    table_sp.setFitToWidth(true);
    table_sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    // With no vertical bar here, the table width is bound 2 pixels under the pane width and the
    // table scrolls its own rows.
    table_sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    tableView.prefWidthProperty().bind(table_sp.widthProperty().subtract(2));
    tableView.setMinWidth(-1);

    // Number column. Sorts by the parsed number; a missing value sorts as 0.
    TableColumn<UIEventEntry, String> nbrCol = new TableColumn<>("#");
    TableColumn<UIEventEntry, String> driverNameCol = new TableColumn<>("Driver");
    TableColumn<UIEventEntry, String> compClassCol = new TableColumn<>("Class");
    nbrCol.setMinWidth(70);
    // Commits only when the cell supplies a parsed number, storing the raw text alongside it;
    // otherwise the entry is left unchanged.
    nbrCol.setCellFactory(t -> new TextIntegerFieldCellFactory<>((entry, text, number) -> {
      if (number != null) {
        entry.setVehicleNumber(text, number);
        AppEvent.editEventEntry(eventState, entry);
      }
    }));
    // The value is computed on every read and never fires a change, so a cell shows new data only
    // after refresh or reRenderEntry.
    nbrCol.setCellValueFactory(
        param -> new ObservableValueBase<>() {
          @Override
          public String getValue() {
            return param.getValue().getVehicleNumberDisplay();
          }
        });
    // A null value sorts as 0, so in ascending order it lands before number 1.
    nbrCol.setComparator(Comparator.comparingInt(a -> {
      if (a == null)
        return 0;
      return TextIntegerFieldCellFactory.parse(a);
    }));
    tableView.getColumns().add(nbrCol);

    // Driver name column.
    driverNameCol.setCellFactory(t -> new TextCellFactory<>((entry, text) -> {
      entry.setDriverName(text);
      AppEvent.editEventEntry(eventState, entry);
    }));
    driverNameCol.setCellValueFactory(param -> new ObservableValueBase<>() {
      @Override
      public String getValue() {
        // Reads through the field rather than the constructor parameter, so the name follows the
        // state given to the latest update.
        return param.getValue().getDriverName(EntriesTable.this.eventState);
      }
    });
    tableView.getColumns().add(driverNameCol);

    coDriverNameCol = new TableColumn<>("Co Driver");
    coDriverNameCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
    coDriverNameCol.setCellValueFactory(param -> new ObservableValueBase<>() {
      @Override
      public String getValue() {
        return param.getValue().getCoDriverName(eventState);
      }
    });
    // The plain text-field cell fires this on commit; the new text goes straight to the entry with
    // no check.
    coDriverNameCol.setOnEditCommit(e -> {
      var entry = e.getRowValue();
      entry.setCoDriverName(e.getNewValue());
      AppEvent.editEventEntry(eventState, entry);
    });
    tableView.getColumns().add(coDriverNameCol);

    // Comp class column.
    this.compClassOptionsProvider = new CompClassOptionsProvider(this.eventState);
    compClassCol.setCellFactory(
        ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), this.compClassOptionsProvider.compClassesList));
    // Shows "N/A" when the entry has no class in the state.
    compClassCol.setCellValueFactory(x -> new ObservableValueBase<>() {
      @Override
      public String getValue() {
        UICompClass cc = x.getValue().getCompClass(eventState);
        if (cc == null)
          return "N/A";
        return cc.toString();
      }
    });

    // Class col edit commit.
    compClassCol.setOnEditCommit(v -> {
      var entry = v.getRowValue();
      // When the provider returns no id for the chosen text, nothing is stored or reported; after
      // a change the row is re-rendered so every cell re-reads the entry.
      var id = this.compClassOptionsProvider.getIdFromText(v.getNewValue());
      if (id != null) {
        entry.setCompClassId(id);
        AppEvent.editEventEntry(eventState, entry);
        reRenderEntry(entry);
      }
    });
    tableView.getColumns().add(compClassCol);

    // Vehicle
    vehicleColumn = new VehicleColumn(eventState);
    tableView.getColumns().add(vehicleColumn);

    // Payment option column.
    TableColumn<UIEventEntry, String> paymentOptionCol = new TableColumn<>("Payment Option");
    PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
    paymentOptionCol.setCellFactory(
        ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), paymentOptionsProvider.paymentOptions));
    paymentOptionCol.setCellValueFactory(x -> new ObservableValueBase<>() {
      @Override
      public String getValue() {
        // Looks up the entry's payment id in the provider's text map, and a missing id or text
        // shows "N/A".
        return Objects.requireNonNullElse(paymentOptionsProvider.paymentOptionText.get(x.getValue().getPaymentOptionId()), "N/A");
      }
    });
    paymentOptionCol.setOnEditCommit(v -> {
      var entry = v.getRowValue();
      var id = paymentOptionsProvider.getIdFromText(v.getNewValue());
      if (id != null) {
        entry.setPaymentOptionId(id);
        AppEvent.editEventEntry(eventState, entry);
        reRenderEntry(entry);
      }
    });
    tableView.getColumns().add(paymentOptionCol);

    // Paid column.
    TableColumn<UIEventEntry, Boolean> paidCol = new TableColumn<>("Paid");
    paidCol.setMinWidth(70);
    paidCol.setCellFactory(new Callback<>() {
      @Override
      public TableCell<UIEventEntry, Boolean> call(TableColumn<UIEventEntry, Boolean> col) {
        // Custom cell that shows only a centred checkbox and writes clicks directly to the entry
        // rather than through the cell value.
        return new TableCell<>() {
          private final CheckBox checkBox = new CheckBox();

          {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            checkBox.setOnAction(e -> {
              var index = getIndex();
              // Guards against clicks on a reused or empty cell whose index no longer points at a
              // row.
              if (index >= 0 && index < getTableView().getItems().size()) {
                var entry = getTableView().getItems().get(index);
                entry.setIsPaid(checkBox.isSelected());
                AppEvent.editEventEntry(eventState, entry);
              }
            });
          }

          @Override
          protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            // Empty rows show nothing, so the reused checkbox is not left visible on them.
            if (empty || item == null)
              setGraphic(null);
            else {
              checkBox.setSelected(item);
              setGraphic(checkBox);
            }

          }
        };
      }
    });
    paidCol.setCellValueFactory(param -> {
      // A fresh snapshot per call; the checkbox handler updates the entry and later reads pick up
      // the new value.
      return new SimpleBooleanProperty(param.getValue().isPaid());
    });
    tableView.getColumns().add(paidCol);

    // Segments present column.
    TableColumn<UIEventEntry, ObservableList<UIEventSegment>> segmentsCol = new TableColumn<>("Present Segments");
    SegmentOptionsProvider segmentsProvider = new SegmentOptionsProvider(eventState);
    // Label example: no segments gives "None", one gives that segment's text, three gives "3
    // Selected Segments".
    segmentsCol.setCellFactory(MultiSelectComboBoxTableCell.forTableColumn(segmentsProvider.segmentOptionsList, items -> {
      if (items == null || items.isEmpty())
        return "None";
      int count = items.size();
      if (count == 1)
        return items.get(0).toString();
      return count + " Selected Segments";
    }));
    segmentsCol.setCellValueFactory(param -> {
      UIEventEntry entry = param.getValue();
      List<UIEventSegment> segments = entry.getSegments(eventState);
      return new SimpleObjectProperty<>(FXCollections.observableArrayList(segments));
    });
    segmentsCol.setOnEditCommit(e -> {
      var entry = e.getRowValue();
      // Only segment ids are stored on the entry, in the order the cell returned them.
      entry.setSegmentIds(e.getNewValue().stream().map(UIEventSegment::getId).collect(Collectors.toList()));
      AppEvent.editEventEntry(eventState, entry);
    });
    tableView.getColumns().add(segmentsCol);

    // Note column.
    TableColumn<UIEventEntry, String> noteCol = new TableColumn<>("Note");
    noteCol.setCellFactory(
        t -> new TextCellFactory<>((entry, text) -> {
          entry.setNote(text);
          AppEvent.editEventEntry(eventState, entry);
        }));
    noteCol.setCellValueFactory(param -> new ObservableValueBase<>() {
      @Override
      public String getValue() {
        String note = param.getValue().getNote();
        if (note == null)
          return "";
        return note;
      }
    });
    tableView.getColumns().add(noteCol);

    // Date column.
    DateColumn<UIEventEntry> dateCol = new DateColumn<>("Date") {
      @Override
      public String getModelValue(UIEventEntry item) {
        if (item == null)
          return null;
        return item.getRegisteredAt();
      }

      @Override
      public void setModelValue(UIEventEntry item, String value) {
        // The row is re-rendered before the edit is reported.
        item.setRegisteredAt(value);
        reRenderEntry(item);
        AppEvent.editEventEntry(eventState, item);
      }
    };
    tableView.getColumns().add(dateCol);

    // Question columns.
    List<QuestionSchema> questions = eventState.event.getType().getDefaultQuestions();
    // One attribute column per default question of the event's type, added in list order.
    for (QuestionSchema q : questions) {
      tableView.getColumns().add(new AttributeColumn(eventState, q));
    }

    // Penalties column.
    EventEntryPenaltiesColumn penaltiesColumn = new EventEntryPenaltiesColumn(eventState, penaltyWindowManager);
    tableView.getColumns().add(penaltiesColumn);

    // Actions column.
    TableColumn<UIEventEntry, Void> actionsCol = new TableColumn<>("Actions");
    actionsCol.setCellFactory(param -> new TableCell<>() {
      private final Button deleteBtn = new Button("Delete");
      final HBox actionPane;

      {
        deleteBtn.setOnAction(event -> {
          // The entry is taken by the cell's index at click time, since the cell may have shown
          // other rows before.
          final UIEventEntry entry = getTableView().getItems().get(getIndex());
          Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
          alert.setTitle("Confirm Delete");
          String num = entry.getVehicleNumberDisplay();
          if (num == null)
            num = "(no number assigned)?";
          alert.setHeaderText("Delete Entry: #" + num);
          alert.setContentText(String.format("Are you sure you want to delete \"%s\"?", entry.toReadable(eventState)));
          Optional<ButtonType> result = alert.showAndWait();
          // Only OK deletes; the entry leaves the state list and the table list before the
          // deletion is reported.
          if (result.isPresent() && result.get() == ButtonType.OK) {
            eventState.entries.remove(entry);
            getTableView().getItems().remove(entry);
            AppEvent.deleteEventEntry(eventState, entry);
          }
        });

        actionPane = new HBox(5, deleteBtn);
        actionPane.setAlignment(Pos.CENTER);

        sizeColumn();
      }

      @Override
      protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
          if (getIndex() > -1) {
            final UIEventEntry entry = getTableView().getItems().get(getIndex());
            actionPane.getChildren();
          }
        }

        setGraphic(empty ? null : actionPane);
        sizeColumn();
      }

      // Sets the pane's minimum width to the sum of the buttons' preferred widths.
      private void sizeColumn() {
        // Do not go below this column size.
        var buttons = actionPane.getChildren();
        int w = 0;
        for (var btn : buttons) {
          Button b = (Button) btn;
          w += (int) b.getPrefWidth();
        }
        actionPane.setMinWidth(w);
      }
    });
    tableView.getColumns().add(actionsCol);

    // Rows are reused, so the style is reset whenever the entry lacks action items or the row is
    // empty; otherwise a tomato border would stay on later rows.
    tableView.setRowFactory(view -> new TableRow<>() {
      @Override
      protected void updateItem(UIEventEntry item, boolean empty) {
        super.updateItem(item, empty);
        if (item == null || empty) {
          setStyle("");
        } else {
          if (item.hasActionItems())
            setStyle("-fx-border-color: tomato;");
          else
            setStyle("");
        }
      }
    });

    getChildren().addAll(statBar, table_sp);
    setVgrow(table_sp, Priority.ALWAYS);

    // Toolbar for entries table.
    KeyCombination addShortcut = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
    ImageTextButton addBtn = new ImageTextButton(ImageAssets.get("add"), "Add Entry", addShortcut.getName(), false);
    addBtn.setOnAction(event -> addEntry());
    KeyCombination findShortcut = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
    ImageTextButton findBtn = new ImageTextButton(ImageAssets.get("magnifying-glass"), "Find", findShortcut.getName(), false);
    findBtn.setOnAction(e -> findEntry());

    // Shortcuts are registered on the whole scene and can be switched off through
    // setShortcutsEnabled.
    shortcutManager = new ShortcutManager(scene);
    shortcutManager.add(new ShortcutManager.Shortcut(addShortcut, "Add Entry", this::addEntry));
    shortcutManager.add(new ShortcutManager.Shortcut(findShortcut, "Find", this::findEntry));
    // The plain P key acts on the selected row; the penalty changes are applied, and the row
    // re-rendered, only when the window closes with OK.
    shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
      UIEventEntry entry = tableView.getSelectionModel().getSelectedItem();
      if (entry != null) {
        PenaltyManager pm = new PenaltyManager(eventState, true, entry.getId(), null, entry.getPenalties(eventState, true));
        new PenaltiesWindow(pm, isOk -> {
          if (isOk) {
            pm.apply();
            reRenderEntry(entry);
          }
        });
      }
    }));

    // The toolbar is not added to this pane; the host gets it through getToolbar.
    this.bottomToolbar = new VBox(10, new HBox(10, addBtn, findBtn), shortcutManager.createStatusBar());
  }

  /**
   * Replacing an entry with itself fires a change so its row re-reads every cell value; the entry
   * must be in the list, since an index of -1 makes set throw.
   */
  private void reRenderEntry(UIEventEntry entry) {
    ObservableList<UIEventEntry> items = tableView.getItems();
    int idx = items.indexOf(entry);
    items.set(idx, entry);
  }

  private void addEntry() {
    new AddEntryWindow(this.eventState, result -> {
      // A null result means the window was cancelled.
      if (result == null)
        return;

      // The new vehicle is reported before the entry that uses it.
      if (result.isNewVehicle) {
        AppEvent.addVehicle(this.eventState, result.newVehicle);
      }

      items.add(result.newEntry);
      AppEvent.newEventEntry(this.eventState, result.newEntry);
      // New entries are appended at the end, so this brings them into view.
      tableView.scrollTo(tableView.getItems().size() - 1);
    });
  }

  private void findEntry() {
    new EntryPromptDialog(eventState, e -> {
      // A null choice leaves the selection alone.
      if (e != null) {
        tableView.getSelectionModel().select(e);
        tableView.scrollTo(e);
      }
    });
  }

  public void update(EventState eventState) {
    this.eventState = eventState;

    // A state with no entry list shows as zero entries.
    List<UIEventEntry> entries = eventState.entries != null ? eventState.entries : new ArrayList<>(0);
    this.statBar.set(StatBarItem.COUNT, String.format("Entries: %s", entries.size()));

    // getSortOrder is live, so a copy is kept; after setAll puts rows in state order, restoring it
    // and calling sort puts back the user's sorting.
    List<TableColumn<UIEventEntry, ?>> oldSortOrder = new ArrayList<>(this.tableView.getSortOrder());
    this.items.setAll(entries);
    this.tableView.refresh(); // a row kept aside would hold the entry it had: the new one equals it by id

    // Class options are reloaded so the class combo boxes match the new state.
    if (this.compClassOptionsProvider != null) {
      this.compClassOptionsProvider.refresh();
    }

    this.tableView.getSortOrder().setAll(oldSortOrder);
    this.tableView.sort();

    // Vehicle column.
    vehicleColumn.update(eventState);

    // The co-driver column is shown only for event types that allow one, and keeps its visibility
    // when the state has no event.
    if (eventState.event != null) {
      boolean allowsCoDriver = eventState.event.getType().getAllowsCoDriver();
      this.coDriverNameCol.setVisible(allowsCoDriver);
    }
  }

  @Override
  public void setShortcutsEnabled(boolean enabled) {
    shortcutManager.setEnabled(enabled);
  }

  @Override
  public Pane getToolbar() {
    return bottomToolbar;
  }

  /**
   * Keys for the stat bar's slots; only the entry count is set.
   */
  private enum StatBarItem {
    COUNT,
  }
}
