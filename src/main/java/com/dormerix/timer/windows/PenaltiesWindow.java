/*
 * Builds and shows a JavaFX window for editing the penalties held by a PenaltyManager. Every
 * button, shortcut and table edit calls into the manager, and toView then reads getFinalPenalties
 * back to refresh the count labels and the table rows, so the window holds no penalty state apart
 * from the displayed list. The cone, gate, DNF and manual-penalty controls appear only when the
 * event type's matching scoring flag is exactly Boolean.TRUE. Save and Cancel close the stage and
 * report true or false through the callback passed to the constructor, and that callback decides
 * what to do with the changes.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

/**
 * "+ Add Cone" adds a cone. "- Remove Cone" removes the selected cone if one
 * is selected, otherwise one of the same type. "+ Add Manual Penalty" gives
 * you a penalty of 0, then the user can edit its Duration and Note.
 */
public class PenaltiesWindow {
    /**
     * All adds, removals and edits go through this manager, and its getFinalPenalties is what the
     * window displays.
     */
    private final PenaltyManager penaltyManager;
    private final Stage stage;
    /**
     * Each count label is null when its penalty type is disabled for the event type, so toView
     * must check for null before writing to it.
     */
    private final Label conesCountLabel;
    private final Label gatesCountLabel;
    private final Label dnfCountLabel;
    private final TableView<UIPenalty> tableView = new TableView<>();
    /**
     * Backing list for the table; toView replaces its whole content each time.
     */
    private final ObservableList<UIPenalty> items = FXCollections.observableArrayList();

    /**
     * Builds the whole UI, fills it once, shows the stage and raises it. saveCallback receives
     * true from Save or Enter and false from Cancel or Escape.
     */
    public PenaltiesWindow(PenaltyManager _penaltyManager, Callback<Boolean> saveCallback) {
        penaltyManager = _penaltyManager;
        stage = new Stage();

        HBox actionButtons = new HBox(10);
        final VBox vbox = new VBox(20);
        BorderPane appPane = new BorderPane();
        appPane.setCenter(vbox);
        appPane.setPadding(new Insets(10));

        Scene scene = new Scene(appPane, 650, 500);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Delete removes the selected row whatever its type, because getSelected(null) skips the
        // type check; with no selection it does nothing.
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.DELETE),
                "Delete Selected",
                () -> {
                    UIPenalty toDelete = getSelected(null);
                    if (toDelete != null) {
                        penaltyManager.removePenalty(toDelete);
                        toView();
                    }
                }));
        // Enter saves exactly like the Save button: it closes the stage, then reports true.
        shortcutManager.add(
                new ShortcutManager.Shortcut(
                        new KeyCodeCombination(KeyCode.ENTER),
                        "Save",
                        () -> {
                            StageCloseManager.close(stage);
                            saveCallback.call(true);
                        },
                        false));
        Button saveButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.S),
                "Save",
                () -> {
                    StageCloseManager.close(stage);
                    saveCallback.call(true);
                });
        Button cancelButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Cancel",
                () -> {
                    StageCloseManager.close(stage);
                    saveCallback.call(false);
                });
        actionButtons.getChildren().addAll(saveButton, cancelButton);

        // Comparing against Boolean.TRUE treats a null flag as disabled: if
        // getScoringEnableCones() returns null, the cone row is left out and conesCountLabel stays
        // null.
        if (!Objects.equals(Boolean.TRUE, penaltyManager.eventState.event.getType().getScoringEnableCones())) {
            // The label field is final, so it must be assigned in both branches.
            this.conesCountLabel = null;
        } else {
            HBox conesHBox = new HBox(10);
            conesHBox.setAlignment(Pos.CENTER);
            Button removeConeButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.C, KeyCombination.ALT_DOWN),
                    "- Remove Cone",
                    () -> {
                        // A selected row of another type counts as no selection. For example, a
                        // selected gate falls through to the else branch here.
                        UIPenalty selected = getSelected("cone");
                        if (selected != null) {
                            penaltyManager.removePenalty(selected);
                        } else {
                            // In entry context, penalties can belong to different runs, so nothing
                            // is removed automatically; only the error dialog is shown.
                            if (penaltyManager.isInEntryContext) {
                                ErrorDialog.showAndWait("Select a Penalty",
                                        "No Penalty Selected",
                                        "You are in the context of an entry and not a run, so you must select the " +
                                                "penalty you want to remove.");
                            } else {
                                // Outside entry context, the manager picks which cone to remove.
                                penaltyManager.removeCone();
                            }
                        }
                        // Runs on every path, including after the error dialog, so the labels and
                        // table always match the manager.
                        toView();
                    });
            this.conesCountLabel = new Label("");
            Button addConeButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.C),
                    "+ Add Cone",
                    () -> {
                        penaltyManager.addCone();
                        toView();
                    });
            conesHBox.getChildren().addAll(removeConeButton, conesCountLabel, addConeButton);
            vbox.getChildren().add(conesHBox);
        }

        // Same pattern as the cone row, keyed on the gate flag and the "gate" type.
        if (!Objects.equals(Boolean.TRUE, penaltyManager.eventState.event.getType().getScoringEnableGates())) {
            this.gatesCountLabel = null;
        } else {
            HBox gatesHBox = new HBox(10);
            gatesHBox.setAlignment(Pos.CENTER);
            Button removeGateButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.G, KeyCombination.ALT_DOWN),
                    "- Remove Gate",
                    () -> {
                        UIPenalty selected = getSelected("gate");
                        if (selected != null) {
                            penaltyManager.removePenalty(selected);
                        } else {
                            if (penaltyManager.isInEntryContext) {
                                ErrorDialog.showAndWait("Select a Penalty",
                                        "No Penalty Selected",
                                        "You are in the context of an entry and not a run, so you must select " +
                                                "the penalty you want to remove.");
                            } else {
                                penaltyManager.removeGate();
                            }
                        }
                        toView();
                    });
            this.gatesCountLabel = new Label("");
            Button addGateButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.G),
                    "+ Add Gate",
                    () -> {
                        penaltyManager.addGate();
                        toView();
                    });
            gatesHBox.getChildren().addAll(removeGateButton, gatesCountLabel, addGateButton);
            vbox.getChildren().add(gatesHBox);
        }

        // Same pattern again for DNF, except that adding is limited to one.
        if (!Objects.equals(Boolean.TRUE, penaltyManager.eventState.event.getType().getScoringEnableDnf())) {
            this.dnfCountLabel = null;
        } else {
            HBox dnfHBox = new HBox(10);
            dnfHBox.setAlignment(Pos.CENTER);
            Button removeDnfButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.D, KeyCombination.ALT_DOWN),
                    "- Remove DNF",
                    () -> {
                        UIPenalty selected = getSelected("dnf");
                        if (selected != null) {
                            penaltyManager.removePenalty(selected);
                        } else {
                            if (penaltyManager.isInEntryContext) {
                                ErrorDialog.showAndWait("Select a Penalty", "No Penalty Selected",
                                        "You are in the context of an entry and not a run, so you must select " +
                                                "the penalty you want to remove.");
                            } else {
                                penaltyManager.removeDNF();
                            }
                        }
                        toView();
                    });
            this.dnfCountLabel = new Label("");
            Button addDnfButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.D),
                    "+ Add DNF",
                    () -> {
                        // A second DNF is refused by checking the current final penalties first.
                        // In that case the view is not refreshed, because nothing changed.
                        if (UIPenalty.getOneByType(penaltyManager.getFinalPenalties(), "dnf") == null) {
                            penaltyManager.addDNF(null);
                            toView();
                        } else {
                            ErrorDialog.showAndWait("Already DNF",
                                    "Run is already marked DNF",
                                    "You can only add one DNF.");
                        }
                    });
            dnfHBox.getChildren().addAll(removeDnfButton, dnfCountLabel, addDnfButton);
            vbox.getChildren().add(dnfHBox);
        }

        // The table must be editable for the note, duration and When commit handlers to fire; the
        // Type and Context columns opt out individually.
        tableView.setItems(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // type column
        TableColumn<UIPenalty, String> typeColumn = new TableColumn<>("Type");
        typeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // The anonymous value reads the penalty on every getValue call and never fires change
        // events, so a cell shows new data only when its row is re-rendered, for example after
        // toView or tableView.refresh().
        typeColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIPenalty penalty = cellData.getValue();
                if (penalty == null) {
                    return null;
                }
                return penalty.getType();
            }
        });
        typeColumn.setEditable(false);

        // note column
        TableColumn<UIPenalty, String> noteColumn = new TableColumn<>("Note");
        noteColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        noteColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIPenalty penalty = cellData.getValue();
                if (penalty == null) {
                    return "";
                }
                // A null note is shown as an empty string, so the text field never shows "null".
                return Objects.requireNonNullElse(penalty.getNote(), "");
            }
        });
        // The edited text is written into the penalty object itself and then passed to
        // editPenalty; the table is not rebuilt afterwards.
        noteColumn.setOnEditCommit(event -> {
            UIPenalty penalty = event.getRowValue();
            penalty.setNote(event.getNewValue());
            penaltyManager.editPenalty(penalty);
        });

        // duration column
        TableColumn<UIPenalty, String> durationColumn = new TableColumn<>("Duration");
        durationColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        durationColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UIPenalty penalty = cellData.getValue();
                if (penalty == null) {
                    return null;
                }
                // A penalty without a duration shows a blank cell instead of a formatted time.
                if (penalty.getDurationMS() == null) {
                    return "";
                }
                return penalty.readableDuration();
            }
        });
        durationColumn.setOnEditCommit(event -> {
            UIPenalty penalty = event.getRowValue();

            // The typed text must parse before anything is stored; a valid value is saved as
            // milliseconds, and the penalty is then handed to the manager.
            ParsedTime parsedTime = new ParsedTime(event.getNewValue());
            parsedTime.parse();
            if (parsedTime.isValid()) {
                penalty.setDurationMS(parsedTime.getTimeMS());
                penaltyManager.editPenalty(penalty);
            } else {
                // The penalty is left unchanged when the input is invalid.
                ErrorDialog.showAndWait("Invalid Format",
                        "Invalid Format",
                        "Example valid values: 10, 10s, 1m, 1m35s, 2h...");
                tableView.refresh(); // the cell shows the stored duration again
            }
        });

        // when column
        var whenColumn = new DateColumn<UIPenalty>("When") {
            @Override
            public String getModelValue(UIPenalty penalty) {
                if (penalty == null) {
                    return null;
                }
                return penalty.getWhen();
            }

            @Override
            public void setModelValue(UIPenalty penalty, String when) {
                penalty.setWhen(when);
            }
        };

        tableView.getColumns().addAll(typeColumn, noteColumn, durationColumn, whenColumn);

        // The Context column exists only in entry context, where a penalty can belong to the entry
        // as a whole or to one of its runs.
        if (penaltyManager.isInEntryContext) {
            var contextColumn = new TableColumn<UIPenalty, String>("Context");
            contextColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
            contextColumn.setCellValueFactory(cellData -> new ObservableValueBase<>() {
                @Override
                public String getValue() {
                    UIPenalty penalty = cellData.getValue();
                    // Null run id shows "Overall Entry"; an id with no matching run in the event
                    // state shows "Run Deleted!"; otherwise the run's formatted number is shown.
                    ID runResultId = penalty.getRunResultId();
                    if (runResultId == null) {
                        return "Overall Entry";
                    }
                    UIRunResult runResult = UIRunResult.getById(penaltyManager.eventState, runResultId);
                    if (runResult == null) {
                        return "Run Deleted!";
                    }
                    return runResult.getFormattedRunNumber(penaltyManager.eventState);
                }
            });
            contextColumn.setEditable(false);
            tableView.getColumns().add(contextColumn);
        }

        vbox.getChildren().add(tableView);

        if (Objects.equals(Boolean.TRUE, penaltyManager.eventState.event.getType().getScoringEnableManualPenalty())) {
            Button addManualPenaltyButton = shortcutManager.createButton(
                    new KeyCodeCombination(KeyCode.M),
                    "Add Manual Penalty",
                    () -> {
                        // Adds a "manual" penalty with duration 0 and an empty note; the user then
                        // sets both in the table.
                        penaltyManager.addPenalty("manual", 0, "");
                        toView();
                    });
            HBox manualButtons = new HBox(addManualPenaltyButton);
            manualButtons.setAlignment(Pos.CENTER);
            vbox.getChildren().add(manualButtons);
        }

        appPane.setBottom(actionButtons);
        actionButtons.setPadding(new Insets(10, 0, 0, 0));
        actionButtons.setAlignment(Pos.CENTER);

        // Fills the labels and table before the stage is shown, so the window never opens empty.
        toView();

        // The title names the run when there is one; otherwise it looks up the entry by entryId
        // from the event state.
        if (penaltyManager.runResult != null) {
            stage.setTitle(String.format(
                    "Penalties For %s",
                    penaltyManager.runResult.toReadable(penaltyManager.eventState)));
        } else {
            UIEventEntry entry = penaltyManager.eventState.getEntry(penaltyManager.entryId);
            stage.setTitle(String.format("Penalties For %s", entry.toReadable(penaltyManager.eventState)));
        }
        stage.setScene(scene);
        stage.show();
        // Raises the window again 300 ms after show.
        toFront(300);
    }

    /**
     * Returns false when the stage is no longer showing, which tells callers to open a new window
     * instead. Otherwise it waits delayMS on a daemon Timer thread and then calls stage.toFront
     * through Platform.runLater, because stage methods must run on the JavaFX thread. Being a
     * daemon, the timer thread does not keep the JVM alive.
     */
    public boolean toFront(int delayMS) {
        if (!stage.isShowing()) {
            return false;
        }
        // run in new thread so we can wait for a bit
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                Platform.runLater(stage::toFront);
            }
        }, delayMS);
        return true;
    }

    /**
     * Returns the selected row, or null when nothing is selected or when a type is given and the
     * row's type differs. With type "cone" and a selected "dnf" row, the result is null.
     */
    private UIPenalty getSelected(String type) {
        UIPenalty result = tableView.getSelectionModel().getSelectedItem();
        if (result == null) {
            return null;
        }
        if (type != null) {
            if (!Objects.equals(result.getType(), type)) {
                return null;
            }
        }
        return result;
    }

    /**
     * Reads the final penalties once and derives everything from that single list. For example,
     * [cone, cone, gate] gives "2 Cones" and "1 Gates", and the DNF label shows "DNF" only if a
     * dnf penalty is present, otherwise an empty string.
     */
    private void toView() {
        List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
        if (conesCountLabel != null) {
            conesCountLabel.setText(
                    String.format("%s Cones", UIPenalty.filterType(penalties, "cone").size()));
        }
        if (gatesCountLabel != null) {
            gatesCountLabel.setText(
                    String.format("%s Gates", UIPenalty.filterType(penalties, "gate").size()));
        }
        if (dnfCountLabel != null) {
            dnfCountLabel.setText(UIPenalty.getOneByType(penalties, "dnf") != null ? "DNF" : "");
        }
        // setAll replaces every row, so the table always mirrors the manager's current list.
        items.setAll(penalties);
    }
}
