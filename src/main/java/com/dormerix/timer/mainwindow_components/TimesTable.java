/*
 * Shows the current event's run results in an editable table, with a stat bar above it and a
 * toolbar of timing buttons and keyboard shortcuts below it. Editing a cell follows one path: the
 * UIRunResult is changed, the change goes out through AppEvent, the row is re-rendered, and a
 * closure that reverses the edit is pushed onto the event state's undo list. The table shows the
 * items list, which is also handed to TimesFilter; entry choices come from entriesList. Both lists
 * are refilled from the eventState field, and update() can replace that field later. The
 * constructor builds every control first and registers the table with the TimingManager only at
 * the very end.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.auto_timing.TimingStats;
import com.dormerix.timer.mainwindow_components.cells.IntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.UIEventEntryStringConverter;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.RunResultsPenaltiesColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.ui.TimesFilter;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.AutoTimingConfigWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

/**
 * The layout calls used here (setAlignment, getChildren, setVgrow) come from BaseTable. The column
 * edit handlers below all close over the eventState field, not the constructor argument, so they
 * see whatever state update() has installed by the time they run.
 */
public class TimesTable extends BaseTable {
    private final TimesFilter timesFilter;
    public final TableView<UIRunResult> tableView = new TableView<>();
    /**
     * This is the table's own row list, separate from eventState.runResults. queueCar and addTime
     * append to it directly, and confirmAndDeleteRunResult removes rows from both lists.
     */
    private final ObservableList<UIRunResult> items = FXCollections.observableArrayList();
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    /**
     * This field is not final. update() swaps in a new state, and the lambdas read the field each
     * time they run.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    /**
     * Holds the choices for the Entry combo box. populateEntries refills it in place, so cells
     * already built see the new choices without being rebuilt.
     */
    private final ObservableList<UIEventEntry> entriesList = FXCollections.observableArrayList();
    private final ShortcutManager shortcutManager;
    private final Label bottomMessageLabel;
    /**
     * Uses a 12-hour clock with AM/PM. It only prefixes messages shown in bottomMessageLabel.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
    private final TimingManager timingManager;
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();
    private final ImageTextButton undoLastStartButton;
    private final ImageTextButton undoLastFinishButton;
    private final ImageTextButton clearAllStartsButton;
    private final ImageTextButton triggerStartButton;
    private final ImageTextButton triggerFinishButton;
    /**
     * This container's children are cleared and rebuilt by renderTimingButtons whenever the timing
     * configuration changes.
     */
    private final HBox timingButtons;
    /**
     * When false, neither addTime nor queueCar scrolls the table to the new row.
     */
    public boolean enableAutoScroll = true;
    private CompClassOptionsProvider compClassOptionsProvider;
    private final RunResultsPenaltiesColumn penaltiesCol;

    public TimesTable(TimingManager timingManager, Scene scene, EventState initialEventState) {
        this.timingManager = timingManager;
        this.eventState = initialEventState;
        // The filter is given the state, the table, the shared items list and this component.
        // refresh() later asks it to re-filter.
        this.timesFilter = new TimesFilter(this.eventState, tableView, items, this);
        this.setAlignment(Pos.TOP_CENTER);
        this.setPadding(new Insets(5));

        // Configure the table's data source
        tableView.setItems(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        this.bottomMessageLabel = new Label();
        bottomMessageLabel.setStyle("-fx-text-fill: red");

        // Each configuration published on the timing config bus rebuilds the set of timing
        // buttons, so the toolbar follows whatever hardware capabilities are currently configured.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::renderTimingButtons);

        // Update count and car-on-course stats when items or filtering change
        updateCarCountOnCourse();
        // Any change to items, including the in-place replacement that reRenderResult performs,
        // recomputes both the queued count and the time count.
        items.addListener((ListChangeListener<UIRunResult>) c -> {
            updateCarCountOnCourse();
            updateTimeCount();
        });
        populateEntries(this.eventState);

        // Entry Column
        TableColumn<UIRunResult, UIEventEntry> entryCol = new TableColumn<>("Entry");
        populateEntries(this.eventState);
        // The converter is built with the state present at construction time. The option list is
        // the shared entriesList.
        entryCol.setCellFactory(ComboBoxTableCell.forTableColumn(new UIEventEntryStringConverter(this.eventState), entriesList));

        // This value object never fires change notifications; its value is recomputed each time
        // the cell asks for it. A changed row therefore shows new text only when its cell is
        // updated again, which reRenderResult forces.
        entryCol.setCellValueFactory(cell -> new ObservableValueBase<UIEventEntry>() {
            @Override
            public UIEventEntry getValue() {
                UIRunResult row = cell.getValue();
                if (row == null) {
                    return null;
                }
                return row.getEntry(eventState);
            }
        });

        // The chosen entry is matched by ID against eventState.entries, so the row is bound to the
        // state's own entry object. A null choice, or an ID that is not in the list, leaves the
        // row untouched.
        entryCol.setOnEditCommit(event -> {
            UIRunResult row = event.getRowValue();
            UIEventEntry entry = event.getNewValue();
            ID newEntryId = null;
            UIEventEntry newEntry = null;
            if (entry != null) {
                for(UIEventEntry uiee : eventState.entries) {
                    if (uiee.getId().equals(entry.getId())) {
                        newEntryId = uiee.getId();
                        newEntry = uiee;
                        break;
                    }
                }
            }

            if (newEntryId != null) {
                // The old entry ID and run number are captured before anything changes, because
                // the undo closure restores exactly these two values.
                ID existingEntryId = row.getEntryId();
                Integer prevRunNumber = row.getRunNumber();
                List<ID> penaltiesToMove = new ArrayList<>(0);

                // Apply new values
                row.setEntryId(newEntryId);
                // A row that already has a run number keeps it. Only a row without one gets
                // whatever getRunCount returns for the new entry on today's date.
                if (prevRunNumber == null) {
                    row.setRunNumber(newEntry.getRunCount(eventState, LocalDate.now()));
                }
                AppEvent.editRunResult(eventState, row, "changed entry");
                // Every penalty linked to this run result moves to the new entry along with it.
                // The penalty IDs are recorded so that undo can move the same penalties back.
                for(UIPenalty p : eventState.penalties) {
                    if (Objects.equals(p.getRunResultId(), row.getId())) {
                        p.setEntryId(newEntryId);
                        AppEvent.editPenalty(eventState, p, "updated penalty entry");
                        penaltiesToMove.add(p.getId());
                    }
                }
                this.reRenderResult(row);

                eventState.addUndoableTimingAction(() -> {
                    // This readable text is taken before the revert, so the message describes the
                    // time as it looked under the entry it is being moved away from.
                    String prevHumanReadable = row.toReadable(eventState);

                    // Undo changes
                    row.setEntryId(existingEntryId);
                    row.setRunNumber(prevRunNumber);
                    AppEvent.editRunResult(eventState, row, "undo changed entry");
                    for(ID p : penaltiesToMove) {
                        // At undo time each penalty is looked up again by ID in the current
                        // penalties list. A penalty that can no longer be found is skipped.
                        UIPenalty pp = UIPenalty.findMatchById(eventState.penalties, p);
                        if (pp != null) {
                            pp.setEntryId(existingEntryId);
                            AppEvent.editPenalty(eventState, pp, "undo updated penalty entry");
                        }
                    }
                    this.reRenderResult(row);

                    // The confirmation message appears only if the previous entry can still be
                    // found in the state.
                    UIEventEntry entryToRestore = eventState.getEntry(existingEntryId);
                    if (entryToRestore != null) {
                        this.setMessage("Moved time " + prevHumanReadable + " back to " + entryToRestore.toReadable(eventState));
                    }
                });
            }
        });
        // Sorts by vehicle number rather than by the converter's display text.
        entryCol.setComparator(Comparator.comparingInt(UIEventEntry::getVehicleNumber));
        tableView.getColumns().add(entryCol);

        // Comp Class column
        TableColumn<UIRunResult, String> compClassCol = new TableColumn<>("Class");
        compClassCol.setMaxWidth(60);
        // The provider is built with the initial state. refresh() calls its refresh() to update
        // compClassesList, which the combo cells use as their options.
        this.compClassOptionsProvider  = new CompClassOptionsProvider(this.eventState);

        compClassCol.setCellFactory(ComboBoxTableCell.forTableColumn(
                new DefaultStringConverter(),
                compClassOptionsProvider.compClassesList));

        // A class set explicitly on the run result takes priority. If there is none, the entry's
        // class is used, and "N/A" is shown when neither can be resolved.
        compClassCol.setCellValueFactory(cell -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                UIRunResult row = cell.getValue();
                if (row == null) {
                    return "N/A";
                }
                ID compClassId = row.getCompClassId();
                if (compClassId != null) {
                    UICompClass compClass = eventState.getCompClass(compClassId);
                    if (compClass != null) {
                        return compClass.getNameShort();
                    }
                }
                UIEventEntry entry = row.getEntry(eventState);
                if (entry != null) {
                    UICompClass compClass = entry.getCompClass(eventState);
                    if (compClass != null) {
                        return compClass.getNameShort();
                    }
                }

                return "N/A";
            }
        });
        compClassCol.setOnEditCommit(event -> {
            UIRunResult row = event.getRowValue();
            String compClassText = event.getNewValue();
            // The chosen short name is mapped back to an ID. Text the provider cannot resolve
            // makes the edit a no-op.
            ID newCompClassId = compClassOptionsProvider.getIdFromText(compClassText);
            if (newCompClassId != null) {
                ID existingCompClassId = row.getCompClassId();
                row.setCompClassId(newCompClassId);
                AppEvent.editRunResult(eventState, row, "changed class");
                reRenderResult(row);
                eventState.addUndoableTimingAction(() -> {
                    // The previous ID may be null, in which case the cell falls back to showing
                    // the entry's class again.
                    row.setCompClassId(existingCompClassId);
                    AppEvent.editRunResult(eventState, row, "undo changed class");
                    reRenderResult(row);
                    this.setMessage("Reverted class change for " + row.toReadable(eventState));
                });
            }
        });
        tableView.getColumns().add(compClassCol);

        // Vehicle column
        TableColumn<UIRunResult, String> vehicleCol = new TableColumn<>("Vehicle");
        vehicleCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // This column is read-only because the vehicle is derived from the row's entry, not stored
        // on the run result.
        vehicleCol.setEditable(false);
        vehicleCol.setCellValueFactory(cell -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                UIRunResult row = cell.getValue();
                if (row == null) {
                    return "N/A";
                }
                UIEventEntry entry = row.getEntry(eventState);
                if (entry != null) {
                    return entry.getDisplayVehicle(eventState);
                }

                return "N/A";
            }
        });
        tableView.getColumns().add(vehicleCol);

        // Number column
        TableColumn<UIRunResult, Integer> numberCol = new TableColumn<>(eventState.event.getType().getRunResultFormat().replace("[number]", ""));
        numberCol.setMaxWidth(60);
        // The cell calls this callback with the row and the parsed integer when an edit is
        // committed.
        numberCol.setCellFactory(col -> new IntegerFieldCellFactory<>((row, value) -> {
            Integer prevValue = row.getRunNumber();
            row.setRunNumber(value);
            AppEvent.editRunResult(eventState, row, "updated run number");
            reRenderResult(row);

            // Undo support
            eventState.addUndoableTimingAction(() -> {
                // The readable text is taken before the revert, so the message names the run as it
                // appeared with the new number.
                String prevHumanReadable = row.toReadable(eventState);
                row.setRunNumber(prevValue);
                AppEvent.editRunResult(eventState, row, "from undo");
                this.reRenderResult(row);
                this.setMessage("Changed run number for " + prevHumanReadable + " back to " + prevValue);
            });
        }));
        numberCol.setCellValueFactory(cell -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                UIRunResult row = cell.getValue();
                if (row == null) {
                    return null;
                }
                return row.getRunNumber();
            }
        });
        tableView.getColumns().add(numberCol);

        // Time Column
        TableColumn<UIRunResult, String> timeCol = new TableColumn<>("Raw Time");
        timeCol.setCellFactory(col -> new TextCellFactory<>((row, value) -> {
            // These two strings are status text produced by the value factory below, not times.
            // Committing either one unchanged is ignored, so it is never parsed as a time.
            if (Objects.equals(value, "PENDING FROM TIMER")) {
                return;
            }
            if (Objects.equals(value, "STARTED")) {
                return;
            }

            // Every field this edit can touch is captured first, including the penalty list, so
            // undo can restore the row and tell which DNF penalties were added here.
            Integer existingDuration = row.getDurationMs();
            String existingState = row.getState();
            boolean existingIsPendingCommit = row.isPendingCommit;
            Integer existingQueueOrder = row.getQueueOrder();
            String existingTimeWhen = row.getWhen();
            List<UIPenalty> existingPenalties = row.getPenalties(eventState);

            // An unparseable value changes nothing. Re-rendering puts the stored value back in the
            // cell, and the message shows what was typed.
            ParsedTime pt = new ParsedTime(value);
            pt.parse();
            if (!pt.isValid()) {
                this.reRenderResult(row);
                this.setMessage("Invalid time: " + value);
                return;
            }
            // A DNF leaves the duration as it is and instead attaches a DNF penalty. No penalty is
            // added if the row already has one, so repeating a DNF entry does not stack penalties.
            if (pt.isDNF()) {
                // The manual timer logic doesn't automatically handle a pending penalty for DNF. Handle it here.
                boolean alreadyHasDnfPenalty = false;
                List<UIPenalty> penalties = row.getPenalties(eventState);
                for(UIPenalty p : penalties) {
                    if ("dnf".equals(p.getType())) {
                        alreadyHasDnfPenalty = true;
                        break;
                    }
                }
                if (!alreadyHasDnfPenalty) {
                    // The penalty is only added to the run result once apply() has been called.
                    PenaltyManager pm = new PenaltyManager(eventState, false, row.getEntryId(), row, penalties);
                    pm.addDNF("Manual DNF entry");
                    pm.apply();
                }
            } else {
                row.setDuration(pt.getTimeMS());
            }
            // Clearing the state, the pending flag and the queue order together takes the row out
            // of the queued or started display and makes it a plain timed result.
            row.setState(null); // Ensure state is cleared, assume that if they entered a manual time they want it active.
            row.isPendingCommit = false;
            row.setQueueOrder(null);

            // Fill in the 'when' time as now, if it's not already set. the user can see what the datetime is and edit it if they want.
            if (existingTimeWhen == null) {
                // Because the original value was captured as null, undo puts the timestamp back to
                // null instead of keeping this one.
                row.setWhen(Dates.formatForServer(LocalDateTime.now()));
            }

            // Update stuff
            AppEvent.editRunResult(eventState, row, "updated raw time");
            this.reRenderResult(row);
            // The counts are refreshed only after the edit is published, because they read the
            // updated row.
            this.updateCarCountOnCourse();
            this.recalculateQueuedCounts();

            eventState.addUndoableTimingAction(() -> {
                row.setDuration(existingDuration);
                row.setState(existingState);
                row.setQueueOrder(existingQueueOrder);
                row.setWhen(existingTimeWhen);
                row.isPendingCommit = existingIsPendingCommit;
                AppEvent.editRunResult(eventState, row, "undo");
                // Only DNF penalties whose IDs were absent from the snapshot are deleted, so a DNF
                // penalty that existed before this edit survives the undo.
                for (UIPenalty p : row.getPenalties(eventState)) {
                    if ("dnf".equals(p.getType()) && UIPenalty.findMatchById(existingPenalties, p.getId()) == null) {
                        AppEvent.deletePenalty(eventState, p, "undo manual DNF");
                    }
                }

                this.reRenderResult(row);
                this.updateCarCountOnCourse();
                this.setMessage("Reverted setting manual time for " + row.toReadable(eventState));
                this.recalculateQueuedCounts();
            });
        }));
        timeCol.setCellValueFactory(cell -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                UIRunResult row = cell.getValue();
                if (row == null) {
                    return null;
                }
                // An auto-timed row that has no duration yet shows a status instead of a time:
                // "STARTED" when its state is "S", otherwise "PENDING FROM TIMER".
                if (row.getDurationMs() == null && row.isAutoTiming()) {
                    if (Objects.equals(row.getState(), "S")) {
                        return "STARTED";
                    }

                    return "PENDING FROM TIMER";
                }

                return cell.getValue().humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
            }
        });
        // Sorting parses the displayed text back into milliseconds. A null cell or text with no
        // millisecond value sorts as 0, so in ascending order those rows come before every real
        // time.
        timeCol.setComparator((o1, o2) -> {
            Integer time1 = o1 != null ? new ParsedTime(o1).parse().getTimeMS() : null;
            Integer time2 = o2 != null ? new ParsedTime(o2).parse().getTimeMS() : null;
            // DNFs treated as 0 in sorting
            return Integer.compare(time1 != null ? time1 : 0, time2 != null ? time2 : 0);
        });
        tableView.getColumns().add(timeCol);

        // Penalties column
        this.penaltiesCol = new RunResultsPenaltiesColumn(eventState, penaltyWindowManager, this::setMessage);
        tableView.getColumns().add(penaltiesCol);

        // Notes
        TableColumn<UIRunResult, String> noteCol = new TableColumn<>("Note");
        // Commits the typed note as it is. Undo restores the previous note, which may be null.
        noteCol.setCellFactory(col -> new TextCellFactory<>((row, note) -> {
            String existing = row.getNote();
            row.setNote(note);
            reRenderResult(row);
            AppEvent.editRunResult(eventState, row, "set note");

            eventState.addUndoableTimingAction(() -> {
                row.setNote(existing);
                AppEvent.editRunResult(eventState, row, "undo set note");
                reRenderResult(row);
                this.setMessage("Reverted note for " + row.toReadable(eventState));
            });
        }));
        noteCol.setCellValueFactory(cell -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                String note = cell.getValue().getNote();
                // A missing note is shown as an empty cell, not the text "null".
                if (note == null) {
                    return "";
                }

                return note;
            }
        });
        tableView.getColumns().add(noteCol);

        // When column
        DateColumn<UIRunResult> whenCol = new DateColumn<UIRunResult>("When") {
            @Override
            public String getModelValue(UIRunResult row) {
                if (row == null) {
                    return null;
                }
                return row.getWhen();
            }

            @Override
            public void setModelValue(UIRunResult row, String val) {
                // The old value is captured before writing, so the undo closure can restore it,
                // including a null value.
                String existing = row.getWhen();
                row.setWhen(val);
                reRenderResult(row);
                AppEvent.editRunResult(eventState, row, "changed date");

                // Undo support
                eventState.addUndoableTimingAction(() -> {
                    row.setWhen(existing);
                    AppEvent.editRunResult(eventState, row, "undo change datetime");
                    reRenderResult(row);
                    TimesTable.this.setMessage("Reverted datetime for " + row.toReadable(eventState));
                });
            }
        };
        tableView.getColumns().add(whenCol);

        // Queued column
        TableColumn<UIRunResult, Integer> queuedCol = new TableColumn<>("Queued");
        queuedCol.setMaxWidth(60);
        // Read-only. It shows the queue position assigned by queueCar, changed by the move
        // actions, or cleared by a manual time.
        queuedCol.setCellValueFactory(cell -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                return cell.getValue().getQueueOrder();
            }
        });
        tableView.getColumns().add(queuedCol);

        // Actions column
        TableColumn<UIRunResult, Void> actionsCol = new TableColumn<>("Actions");
        // Each cell owns one MenuButton and its items. Cells are reused as the table scrolls, so
        // updateItem re-labels the toss item and shows or hides the queue items for whatever row
        // the cell currently holds.
        actionsCol.setCellFactory(tableColumn -> new TableCell<>() {
            private final MenuButton menuButton = new MenuButton("Options");
            // This item toggles: state "T" marks the row as tossed, and restoring clears the state
            // to null. No undo entry is recorded for this change. refresh() then re-filters and
            // re-sorts, and the row factory redraws the border.
            private final MenuItem tossOutBtn = createMenuItem("-", e -> {
                UIRunResult row = tableView.getItems().get(getIndex());

                // This is a toggle
                if (row.isTossed()) {
                    row.setState(null);
                    AppEvent.editRunResult(eventState, row, "Restored");
                } else {
                    row.setState("T");
                    AppEvent.editRunResult(eventState, row, "Tossed");
                }

                refresh();
            }, true);
            // Among auto-timed results that have a queue order, this finds the one whose order is
            // closest below this row's, then swaps the two orders. For example, a row at 5 with
            // candidates at 2, 4 and 7 gives differences of 3, 1 and -2, so it swaps with 4. If
            // nothing is below, nothing happens.
            private final MenuItem moveUpBtn = createMenuItem("Move Up in Queue", e -> {
                UIRunResult rr = getTableRow().getItem();
                if (rr != null) {
                    UIRunResult swapRr = null;
                    int smallestDiff = Integer.MAX_VALUE;
                    for(UIRunResult candidate : eventState.runResults) {
                        if (!candidate.isAutoTiming()) {
                            continue;
                        } else if (candidate.getQueueOrder() == null) {
                            continue;
                        }
                        int diff = rr.getQueueOrder() - candidate.getQueueOrder();
                        if (diff > 0 && diff < smallestDiff) {
                            smallestDiff = diff;
                            swapRr = candidate;
                        }
                    }
                    if (swapRr != null) {
                        Integer swapRrExistingOrder = rr.getQueueOrder();
                        rr.setQueueOrder(swapRr.getQueueOrder());
                        swapRr.setQueueOrder(swapRrExistingOrder);
                        // The swap is persisted by saving the state, not through AppEvent, and no
                        // undo entry is recorded. The timing manager is then refreshed so it
                        // reflects the new order.
                        eventState.save();
                        timingManager.refresh();

                    }
                }
            }, false);
            // This mirrors Move Up, choosing the closest larger queue order. For example, a row at
            // 5 with candidates at 2, 6 and 9 gives differences of -3, 1 and 4, so it swaps with
            // 6.
            private final MenuItem moveDownBtn = createMenuItem("Move Down in Queue", e -> {
                UIRunResult rr = getTableRow().getItem();
                if (rr != null) {
                    UIRunResult swapRr = null;
                    int smallestDiff = Integer.MAX_VALUE;
                    for(UIRunResult candidate : eventState.runResults) {
                        if (!candidate.isAutoTiming()) {
                            continue;
                        } else if (candidate.getQueueOrder() == null) {
                            continue;
                        }
                        int diff = candidate.getQueueOrder() - rr.getQueueOrder();
                        if (diff > 0 && diff < smallestDiff) {
                            smallestDiff = diff;
                            swapRr = candidate;
                        }
                    }
                    if (swapRr != null) {
                        Integer swapRrExistingOrder = rr.getQueueOrder();
                        rr.setQueueOrder(swapRr.getQueueOrder());
                        swapRr.setQueueOrder(swapRrExistingOrder);
                        eventState.save();
                        timingManager.refresh();
                    }
                }
            }, false);

            private final HBox actionPane;

            {
                menuButton.getItems().addAll(
                    tossOutBtn,
                    createMenuItem("Delete", e -> {
                        // A real row goes through the confirmation dialog. A null slot at this
                        // index is simply removed from the list.
                        int index = getIndex();
                        UIRunResult rr = tableView.getItems().get(index);
                        if (rr != null) {
                            confirmAndDeleteRunResult(rr, false);
                        } else {
                            tableView.getItems().remove(index);
                        }
                    }, true),
                    moveUpBtn,
                    moveDownBtn
                );

                menuButton.getStyleClass().add("split-button");

                actionPane = new HBox(5, menuButton);
                actionPane.setAlignment(Pos.CENTER);
            }

            // isPrimary sets only the initial visibility. The queue-move items start hidden and
            // updateItem shows them for auto-timed rows.
            private MenuItem createMenuItem(String text, EventHandler<ActionEvent> handler, boolean isPrimary) {
                MenuItem menuItem = new MenuItem(text);
                menuItem.setOnAction(handler);
                menuItem.setVisible(isPrimary);
                return menuItem;
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    int idx = getIndex();
                    // An index of -1 means the cell is not attached to a row yet, so the menu is
                    // left as it was.
                    if (idx > -1) {
                        UIRunResult row = tableView.getItems().get(idx);

                        if (row != null) {
                            if (row.isTossed()) {
                                tossOutBtn.setText("Restore");
                            } else {
                                tossOutBtn.setText("Toss Out");
                            }
                            boolean isAutoTiming = row.isAutoTiming();
                            moveUpBtn.setVisible(isAutoTiming);
                            moveDownBtn.setVisible(isAutoTiming);
                        }
                    }
                }

                // Empty cells drop the menu entirely, so padding rows below the data show no
                // button.
                setGraphic(empty ? null : actionPane);
            }
        });

        tableView.getColumns().add(actionsCol);

        // Enable row color display based on input state
        tableView.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(UIRunResult item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setStyle("");
                } else {
                    if (item.isPendingCommit) {
                        setStyle("-fx-border-color: tomato;");
                    } else if (item.isTossed()) {
                        setStyle("-fx-border-color: purple;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });

        // Top Filter row
        HBox topRow = new HBox(this.timesFilter, statBar);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(0, 0, 5, 0));
        statBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statBar, Priority.ALWAYS);

        this.getChildren().addAll(topRow, tableView);
        this.setVgrow(tableView, Priority.ALWAYS);

        // Shortcuts
        KeyCombination addTimeShortcut = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
        KeyCombination queueCarShortcut = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
        KeyCombination triggerStartShortcut = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
        KeyCombination triggerFinishShortcut = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

        // Buttons
        ImageTextButton addTimeButton = new ImageTextButton(ImageAssets.get("add"), "Add Time", addTimeShortcut.getName(), false);
        ImageTextButton queueCarButton = new ImageTextButton(ImageAssets.get("add"), "Queue Next Car", queueCarShortcut.getName(), false);
        this.triggerStartButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Start", triggerStartShortcut.getName(), false);
        this.triggerFinishButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Finish", triggerFinishShortcut.getName(), false);
        this.undoLastStartButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Start", false);
        this.undoLastFinishButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Finish", false);
        // "0 started" is only the initial sub-text. setTimingStats replaces it with the live
        // count.
        this.clearAllStartsButton = new ImageTextButton(ImageAssets.get("broom"), "Clear All Starts", "0 started", false);
        addTimeButton.setOnAction(e -> this.addTime());
        queueCarButton.setOnAction(e -> queueCar());
        this.triggerStartButton.setOnAction(e -> timingManager.requestManualStart());
        this.triggerFinishButton.setOnAction(e -> timingManager.requestManualFinish());
        this.undoLastStartButton.setOnAction(e -> timingManager.requestIgnorePrevStart());
        this.undoLastFinishButton.setOnAction(e -> timingManager.requestIgnorePrevFinish());
        this.clearAllStartsButton.setOnAction(e -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Reset");
            alert.setHeaderText("Reset All Starts");
            alert.setContentText("Will reset all starts in progress. Continue?");

            // Only an explicit OK clears the starts.
            if (alert.showAndWait().get() == ButtonType.OK) {
                timingManager.requestClearAllStarts();
            }
        });

        // Shortcuts
        this.shortcutManager = new ShortcutManager(scene);
        this.shortcutManager.add(new ShortcutManager.Shortcut(addTimeShortcut, "Add Time", () -> this.addTime()));
        this.shortcutManager.add(new ShortcutManager.Shortcut(queueCarShortcut, "Queue Car", () -> this.queueCar()));
        this.shortcutManager.add(new ShortcutManager.Shortcut(triggerStartShortcut, "Trigger Start", () -> timingManager.requestManualStart(), false));
        this.shortcutManager.add(new ShortcutManager.Shortcut(triggerFinishShortcut, "Trigger Finish", () -> timingManager.requestManualFinish(), false));
        // P opens the penalty window for the selected row. The row is re-rendered only when the
        // window reports a non-null result.
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            UIRunResult selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                penaltyWindowManager.open(eventState, selected, res -> {
                    if (res != null) {
                        reRenderResult(selected);
                    }
                });
            }
        }));
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> {
            UIRunResult selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                confirmAndDeleteRunResult(selected, false);
            }
        }));
        // Ctrl+Z runs the most recent undo closure pushed by any of the edit handlers. When the
        // list is empty, a message is shown instead.
        this.shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN), "Undo", () -> {
            if (!eventState.undoLastTimingAction()) {
                this.setMessage("Nothing to undo.");
            }
        }));

        // Check if timing is setup
        this.timingButtons = new HBox(10);

        HBox buttons = new HBox(10, addTimeButton, queueCarButton, this.timingButtons);
        renderTimingButtons(this.timingManager.getTimingConfig());

        HBox bottomRow = new HBox(10, this.shortcutManager.createStatusBar(), bottomMessageLabel);
        this.bottomToolbar = new VBox(10, buttons, bottomRow);
        bottomRow.setAlignment(Pos.CENTER);
        // Registration comes last, so the timing manager only ever sees a table whose controls and
        // buttons all exist.
        this.timingManager.addTable(this);
    }

    private void recalculateQueuedCounts() {
        // Renumbering is delegated to the timing manager, which is given reRenderResult as the
        // callback it uses to redraw rows.
        timingManager.recalculateQueuedCounts(this::reRenderResult);
    }

    /**
     * A null configuration leaves no timing buttons. Hardware with start/finish events gets Ignore
     * Start, Ignore Finish and Clear All Starts, plus the two manual trigger buttons if it
     * supports manual start/stop. Any other hardware gets only Ignore Finish.
     */
    private void renderTimingButtons(AutoTimingConfig config) {
        this.timingButtons.getChildren().clear();
        if (config != null) {
            if (config.supportsStartFinishEvents()) {
                this.timingButtons.getChildren().addAll(undoLastStartButton, undoLastFinishButton, clearAllStartsButton);

                if (config.supportsManualStartStop()) {
                    this.timingButtons.getChildren().addAll(triggerStartButton, triggerFinishButton);
                }
            } else {
                this.timingButtons.getChildren().add(this.undoLastFinishButton);
            }
        }
    }

    /**
     * The same cars-started count feeds both the Clear All Starts sub-text and the stat bar.
     */
    public void setTimingStats(TimingStats stats) {
        if (this.clearAllStartsButton != null) {
            this.clearAllStartsButton.setSubText(String.format("%s Cars Started", stats.carsStarted()));
        }
        updateCarsStarted(stats.carsStarted());
    }

    public void setMessage(String message) {
        // Null or empty input clears both the text and the tooltip. Any other message is stamped
        // with the current time, for example "03:15:07 PM: Nothing to undo.", while the tooltip
        // keeps the bare message.
        if (message == null || message.isEmpty()) {
            this.bottomMessageLabel.setText("");
            this.bottomMessageLabel.setTooltip(null);
        } else {
            this.bottomMessageLabel.setText(String.format("%s: %s", LocalDateTime.now().format(timeFormatter), message));
            this.bottomMessageLabel.setTooltip(new Tooltip(message));
        }
    }

    /**
     * Works in two steps: an entry prompt, then the add-time window. A null entry means the prompt
     * was cancelled, and a null result means no time was added. The new row is appended only to
     * items.
     */
    private void addTime() {
        new EntryPromptDialog(this.eventState, (entry, compClass) -> {
            if (entry == null) { // Cancelled
                return;
            }

            new AddTimeWindow(this.eventState, entry, compClass, result -> {
                if (result != null) {
                    items.add(result);
                    if (this.enableAutoScroll) {
                        tableView.scrollTo(result);
                    }

                    this.eventState.addUndoableTimingAction(() -> {
                        // Undo reuses the delete path with fromUndo set, which still asks for
                        // confirmation. The message appears only if the result actually left
                        // eventState.runResults, so declining the dialog is silent.
                        TimesTable.this.confirmAndDeleteRunResult(result, true);
                        if (!this.eventState.runResults.contains(result)) {
                            this.setMessage("Deleted time " + result.toReadable(this.eventState));
                        }
                    });
                }
            });
        });
    }

    public void scrollToAndSelect(UIRunResult rr) {
        // Unlike scrollTo below, this scrolls unconditionally and also selects the row.
        tableView.scrollTo(rr);
        tableView.getSelectionModel().select(rr);
    }

    public void scrollTo(UIRunResult rr) {
        // Only scroll if the row is not currently visible
        var idx = tableView.getItems().indexOf(rr);
        if (idx >= 0) {
            var vf = tableView.lookup("VirtualFlow");
            if (vf != null) {
                VirtualFlow<?> flow = (VirtualFlow<?>) vf;
                IndexedCell first = flow.getFirstVisibleCell();
                IndexedCell last = flow.getLastVisibleCell();
                // If the flow reports no visible cells, no scroll happens.
                if (first != null && last != null) {
                    int firstIdx = first.getIndex();
                    int lastIdx = last.getIndex();
                    if (idx < firstIdx || idx > lastIdx) {
                        tableView.scrollTo(rr);
                    }
                }
            } else {
                tableView.scrollTo(rr); // fallback
            }
        }
    }

    public void scrollBottom() {
        // Scrolls to the last index of the current item list.
        tableView.scrollTo(tableView.getItems().size() - 1);
    }

    private void queueCar() {
        // Queueing requires a global auto-timing configuration. Without one, the user can open the
        // setup window, but this call still returns without queueing.
        if (GlobalState.getInstance().autoTimingConfig == null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Timing Not Setup");
            alert.setHeaderText("Timing Not Setup");
            alert.setContentText("Timing device not setup. Setup now?");

            if (alert.showAndWait().get() == ButtonType.OK) {
                new AutoTimingConfigWindow().show();
            }
            return;
        }

        new EntryPromptDialog(this.eventState, (entry, compClass) -> {
            if (entry == null) { // Cancelled
                return;
            }

            // Do a check to see if this is already queued
            for (UIRunResult rr : eventState.runResults) {
                if (rr.isAutoTiming() && rr.getDurationMs() == null && Objects.equals(rr.getEntryId(), entry.getId())) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Car Already Queued");
                    alert.setHeaderText("Car Already Queued");
                    alert.setContentText(String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", entry.toReadable(eventState)));

                    if (alert.showAndWait().get() == ButtonType.OK) {
                        break;
                    } else {
                        return;
                    }
                }
            }

            // Scoop up props
            UIRunResult rr = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(this.eventState.eventId), ID.createLocal());
            rr.isPendingCommit = true;
            rr.setState("Q");
            if (compClass != null) {
                rr.setCompClassId(compClass.getId());
            }
            // The new queue order is one more than the largest order on any result, starting from
            // 0. For example, orders 3, 7 and null give 8, and no orders at all give 1.
            int maxQueuedOrder = 0;
            for (UIRunResult r : this.eventState.runResults) {
                Integer i = r.getQueueOrder();
                if (i != null) {
                    if (i > maxQueuedOrder) {
                        maxQueuedOrder = i;
                    }
                }
            }

            // The run number is today's run count for the entry plus one. For example, a count of
            // 2 gives run 3.
            rr.setRunNumber(entry.getRunCount(this.eventState, LocalDate.now()) + 1);
            rr.setQueueOrder(maxQueuedOrder + 1);
            rr.setWhen(Dates.formatForServer(LocalDateTime.now()));
            AppEvent.newRunResult(this.eventState, rr, "from queued");
            // The queued count is refreshed right after publishing. Adding to items afterwards
            // triggers the list listener, which refreshes it again along with the time count.
            updateCarCountOnCourse();
            items.add(rr);

            if (this.enableAutoScroll) {
                // The timer thread is a daemon, so it does not keep the application alive. After
                // 100 ms the scroll is posted back to the JavaFX thread with runLater, because UI
                // calls must not run on the timer thread.
                Timer timer = new Timer(true); // daemon thread
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(timingManager::scrollToBottom);
                    }
                }, 100);
            }
        });
    }

    /**
     * Updates eventState and triggers re-render of whole list
     */
    public void update(EventState eventState) {
        // The field must be replaced before refresh(), because populateEntries there reads
        // this.eventState.
        this.eventState = eventState;
        this.timesFilter.update(eventState);
        this.penaltiesCol.update(eventState);
        refresh();
    }

    public void refresh() {
        // The current sort order is copied before re-filtering, then restored and reapplied, so
        // the column sort the user chose survives every refresh.
        this.timesFilter.filterItems();

        ObservableList<TableColumn<UIRunResult, ?>> sortOrder = FXCollections.observableArrayList(tableView.getSortOrder());

        populateEntries(this.eventState);
        // Guarded because the provider is assigned inside the constructor, and refresh() is
        // public.
        if (this.compClassOptionsProvider != null) {
            this.compClassOptionsProvider.refresh();
        }

        tableView.getSortOrder().setAll(sortOrder);
        tableView.sort();
    }

    private void populateEntries(EventState eventState) {
        // The entry combo always lists the state's entries sorted by number, replacing the
        // previous contents in one step.
        entriesList.setAll(eventState.getEntriesSortedByNumber());
    }

    /**
     * Nothing happens unless the user presses OK. A confirmed delete removes the result from both
     * the state's list and the table, then publishes the deletion with reason "from undo" or null,
     * depending on the caller.
     */
    private void confirmAndDeleteRunResult(UIRunResult runResult, boolean fromUndo) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Delete");
        alert.setHeaderText("Delete Time: " + runResult.toReadable(this.eventState) + "?");
        alert.setContentText(String.format("Are you sure you want to delete \"%s\"?", runResult.toReadable(this.eventState)));

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            eventState.runResults.remove(runResult);
            tableView.getItems().remove(runResult);
            AppEvent.deleteRunResult(eventState, runResult, fromUndo ? "from undo" : null);
            this.updateCarCountOnCourse();
            this.recalculateQueuedCounts();
            this.updateTimeCount();

            // Deletes that are themselves undoing an add are not recorded again, which keeps an
            // undo from pushing a new undo entry.
            if (!fromUndo) {
                this.eventState.addUndoableTimingAction(() -> {
                    AppEvent.newRunResult(eventState, runResult, "from undo");
                    // On restore, the result's penalties are pointed back at its ID and
                    // republished along with the run result.
                    for(UIPenalty p : runResult.getPenalties(eventState)) {
                        p.setRunResultId(runResult.getId());
                        AppEvent.editPenalty(eventState, p, "undo deleted time penalty");
                    }
                    this.updateCarCountOnCourse();
                    this.updateTimeCount();
                    items.add(runResult);
                    this.setMessage("Restored time " + runResult.toReadable(this.eventState));
                    this.recalculateQueuedCounts();
                });
            }
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        this.shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        return this.bottomToolbar;
    }

    public void setAutoTimingStatus(boolean isActive) {
        // Connected hardware shows in blue and disconnected hardware in red.
        String color = isActive ? "blue" : "red";
        statBar.set(StatBarItem.LIVE_TIMING_STATUS, String.format("Timing Hardware: %s", isActive ? "Connected" : "Disconnected"), color);
    }

    public void updateCarCountOnCourse() {
        // Rendered in red while any car is queued or on course, and in dark grey when the count is
        // zero.
        int count = getCarCountOnCourse();
        String color = count > 0 ? "red" : "#333333";
        statBar.set(StatBarItem.LIVE_TIMING_CAR_COUNT, String.format("Cars Queued: %d", count), color);
    }

    public void updateCarsStarted(int carsStarted) {
        String color = carsStarted > 0 ? "red" : "#333333";
        statBar.set(StatBarItem.CARS_STARTED, String.format("Cars Started: %d", carsStarted), color);
    }

    private void updateTimeCount() {
        // Counts the rows in items, not eventState.runResults.
        statBar.set(StatBarItem.COUNT, String.format("Times: %s", items.size()));
    }

    /**
     * Counts every auto-timed result that has no duration yet. Both queued and started runs are
     * included, and finished or manual times are not.
     */
    private int getCarCountOnCourse() {
        int count = 0;
        for(UIRunResult r : this.eventState.runResults) {
            if (r.isAutoTiming() && r.getDurationMs() == null) {
                count++;
            }
        }
        return count;
    }

    public void reRenderResult(UIRunResult result) {
        // Setting the row back into its own slot makes the list report a replacement, so the table
        // updates that row's cells and their value factories are read again.
        ObservableList<UIRunResult> items = tableView.getItems();
        items.set(items.indexOf(result), result);
    }

    /**
     * Keys for the stat bar's slots. Each set call with a key replaces the text and colour of that
     * slot only.
     */
    private enum StatBarItem {
        COUNT,
        LIVE_TIMING_STATUS,
        LIVE_TIMING_CAR_COUNT,
        CARS_STARTED,
    }
}
