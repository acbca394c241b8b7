/*
 * Shows one run's penalties with an Edit button and, when the event type enables cone scoring, -C
 * and +C buttons. Edit opens the penalty window. The cone buttons build a PenaltyManager from the
 * run's current penalties, then remove or add one cone and apply it. Each change is recorded with
 * PenaltyManager.addUndoableChanges as a before and after pair, and an undo redraws the cell and
 * reports a message through the callback. The event state can be swapped with update, and the cell
 * code reads the field, so later actions use the latest state.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * Table column for the penalties of a specific run of an entry at an event.
 */
public class RunResultsPenaltiesColumn extends TableColumn<UIRunResult, List<UIPenalty>> {

	/**
	 * Not final so that update can replace it; cell handlers read this field when they act rather
	 * than capturing the constructor argument.
	 */
	private EventState eventState;

	public RunResultsPenaltiesColumn(final EventState initialEventState, PenaltyWindowManager penaltyWindowManager,
			Callback<String> callback) {
		super("Penalties");
		this.eventState = initialEventState;
		// Added as a key-pressed filter on the cone buttons, so Space and Enter presses are
		// consumed before the button sees them and do not trigger a cone change.
		EventHandler<KeyEvent> handler = e -> {
			if (e.getCode() == KeyCode.SPACE || e.getCode() == KeyCode.ENTER) {
				e.consume();
			}
		};

		/**
		 * Custom cell uses a popup penalty dialog
		 */
		setCellFactory(column -> {
			// display penalties as readable text; the Edit button opens the penalty window
			return new TableCell<UIRunResult, List<UIPenalty>>() {

				private final HBox hbox = new HBox(5);
				private final Label label = new Label();
				private Double lastPrefWidth = null;
				{
					Button editButton = new Button("Edit");
					editButton.setOnAction(event -> {
						UIRunResult res = getTableView().getItems().get(getIndex());
						// Captured before the window opens so that the undo entry can restore the
						// previous list.
						List<UIPenalty> before = res.getPenalties(eventState);
						penaltyWindowManager.open(RunResultsPenaltiesColumn.this.eventState, res, ret -> {
							if (ret != null) {
								commitEdit(ret);
								lastPrefWidth = this.getPrefWidth();
								PenaltyManager.addUndoableChanges(eventState, before, ret, (r, didUndo) -> {
									updateItem(r, false);
									if (didUndo) {
										callback.call("Undid penalties change for " + res.toReadable(eventState));
									}
								});
							} else {
								cancelEdit();
							}
						});
					});
					hbox.getChildren().addAll(label, editButton);

					// Read once when the cell is created, so cone buttons exist only if cone
					// scoring was enabled for the event type at that time.
					Boolean scoringEnableCones = eventState.event.getType().getScoringEnableCones();
					if (scoringEnableCones != null && scoringEnableCones) {
						Button coneMinus = new Button("-C");
						Button conePlus = new Button("+C");
						hbox.getChildren().addAll(coneMinus, conePlus);

						// Each cell shares one short pause between its two cone buttons. Every
						// press replaces the finish handler and restarts the pause, so of several
						// presses within 10 ms only the last one runs.
						PauseTransition pause = new PauseTransition(Duration.millis(10));

						// Space and Enter key presses are consumed on the cone buttons
						coneMinus.addEventFilter(KeyEvent.KEY_PRESSED, handler);
						coneMinus.setOnAction(event -> {
							pause.setOnFinished(f -> {
								UIRunResult res = getTableView().getItems().get(getIndex());
								List<UIPenalty> before = res.getPenalties(eventState);
								PenaltyManager penaltyManager = getPenaltyManager();
								penaltyManager.removeCone();
								penaltyManager.apply();
								List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
								// The cell is redrawn directly with the new list rather than
								// through commitEdit.
								updateItem(penalties, false);
								lastPrefWidth = this.getPrefWidth();
								PenaltyManager.addUndoableChanges(eventState, before, penalties, (after, didUndo) -> {
									updateItem(after, false);
									if (didUndo) {
										callback.call("Added cone back to " + res.toReadable(eventState));
									}
								});
							});
							pause.playFromStart();
						});
						conePlus.addEventFilter(KeyEvent.KEY_PRESSED, handler);
						conePlus.setOnAction(event -> {
							pause.setOnFinished(f -> {
								UIRunResult res = getTableView().getItems().get(getIndex());
								List<UIPenalty> before = res.getPenalties(eventState);
								PenaltyManager penaltyManager = getPenaltyManager();
								penaltyManager.addCone();
								penaltyManager.apply();
								List<UIPenalty> penalties = penaltyManager.getFinalPenalties();
								updateItem(penalties, false);
								lastPrefWidth = this.getPrefWidth();
								PenaltyManager.addUndoableChanges(eventState, before, penalties, (after, didUndo) -> {
									updateItem(after, false);
									if (didUndo) {
										callback.call("Removed cone from " + res.toReadable(eventState));
									}
								});
							});
							pause.playFromStart();
						});
					}

					hbox.setAlignment(Pos.CENTER_RIGHT);
					setGraphic(hbox);
				}

				// A new manager is built on each press, seeded with the run's current penalties,
				// so each cone change starts from what the run holds now.
				private PenaltyManager getPenaltyManager() {
					UIRunResult res = getTableView().getItems().get(getIndex());
					return new PenaltyManager(RunResultsPenaltiesColumn.this.eventState, false,
							res.getEntryId(), res, res.getPenalties(eventState));
				}

				// Null penalties show as empty text.
				private String getDisplay(List<UIPenalty> penalties) {
					if (penalties == null)
						return "";
					return UIPenalty.humanReadableFormat(penalties);
				}

				/**
				 * Tells JavaFX what to display.
				 */
				@Override
				public void cancelEdit() {
					super.cancelEdit();
					label.setText(getDisplay(getItem()));
					setGraphic(hbox);
					if (lastPrefWidth != null) {
						this.setPrefWidth(lastPrefWidth);
					}
					this.setAlignment(Pos.CENTER_LEFT);
				}

				/**
				 * Tells JavaFX what to display.
				 */
				@Override
				public void updateItem(List<UIPenalty> item, boolean empty) {
					super.updateItem(item, empty);
					// The label text is set even for empty cells; only the graphic is hidden.
					label.setText(getDisplay(item));
					setGraphic(empty ? null : hbox);
					if (lastPrefWidth != null) {
						this.setPrefWidth(lastPrefWidth);
					}
					this.setAlignment(Pos.CENTER_LEFT);
				}

				/**
				 * Tells JavaFX what to display.
				 */
				@Override
				public void commitEdit(List<UIPenalty> item) {
					super.commitEdit(item);
					label.setText(getDisplay(item));
					setGraphic(hbox);
					this.setAlignment(Pos.CENTER_LEFT);
				}
			};
		});

		// penalties for this run
		setCellValueFactory(features -> {
			UIRunResult run = features.getValue();
			if (run == null) {
				return null;
			}
			return new SimpleObjectProperty<List<UIPenalty>>(run.getPenalties(eventState));
		});

		// Sorts by total penalty time. Durations are summed per list, null durations are skipped
		// and a null list counts as 0. For example, [2000 ms, null] and [1000 ms, 1000 ms] both
		// total 2000 and compare equal.
		setComparator((a, b) -> {
			int aTotalMS = 0;
			int bTotalMS = 0;
			if (a != null) {
				for (UIPenalty c : a) {
					if (c.getDurationMS() != null) {
						aTotalMS += c.getDurationMS().intValue();
					}
				}
			}
			if (b != null) {
				for (UIPenalty c : b) {
					if (c.getDurationMS() != null) {
						bTotalMS += c.getDurationMS().intValue();
					}
				}
			}
			return Integer.compare(aTotalMS, bTotalMS);
		});
	}

	/**
	 * Later handlers and value lookups use the new state, but cells already built keep their cone
	 * buttons as they were created.
	 */
	public void update(EventState eventState) {
		this.eventState = eventState;
	}
}
