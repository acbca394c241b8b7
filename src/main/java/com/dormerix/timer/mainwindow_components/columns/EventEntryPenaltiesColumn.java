/*
 * Shows an entry's penalties as readable text and edits them in a penalty window rather than
 * inside the cell. Starting an edit opens the window for the row's entry. The window's result
 * commits the returned list, or cancels the edit when null. The cell keeps the label as its
 * graphic and restores a saved preferred width when it redraws.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * Table column for the penalties of an entry at an event.
 */
public class EventEntryPenaltiesColumn extends TableColumn<UIEventEntry, List<UIPenalty>> {

	private final EventState eventState;

	public EventEntryPenaltiesColumn(final EventState eventState, PenaltyWindowManager penaltyWindowManager) {
		super("Penalties");
		this.eventState = eventState;

		/**
		 * Custom cell uses a popup penalty dialog
		 */
		setCellFactory(column -> {
			// display penalties as readable text; when edited, open the penalty window
			return new TableCell<UIEventEntry, List<UIPenalty>>() {
				private final Label label = new Label();
				// Preferred width saved when an edit starts and restored on cancel and on later
				// redraws; it stays null until the first edit.
				private Double lastPrefWidth = null;
				{
					setGraphic(label);
				}

				private String getDisplay(List<UIPenalty> penalties) {
					return UIPenalty.humanReadableFormat(penalties);
				}

				@Override
				public void startEdit() {
					super.startEdit();
					UIEventEntry entry = getTableView().getItems().get(getIndex());
					// The window reports back through this callback: a non-null list is committed,
					// while null cancels the edit.
					penaltyWindowManager.open(eventState, entry, ret -> {
						if (ret != null) {
							commitEdit(ret);
						} else {
							cancelEdit();
						}
					});

					lastPrefWidth = this.getPrefWidth();
				}

				@Override
				public void cancelEdit() {
					super.cancelEdit();
					label.setText(getDisplay(getItem()));
					setGraphic(label);
					if (lastPrefWidth != null) {
						this.setPrefWidth(lastPrefWidth);
					}
					this.setAlignment(Pos.CENTER_LEFT);
				}

				@Override
				public void updateItem(List<UIPenalty> item, boolean empty) {
					super.updateItem(item, empty);
					if (empty) {
						setGraphic(null);
					} else if (!isEditing()) {
						label.setText(getDisplay(item));
						setGraphic(label);
						if (lastPrefWidth != null) {
							this.setPrefWidth(lastPrefWidth);
						}
						this.setAlignment(Pos.CENTER_LEFT);
					}
				}

				@Override
				public void commitEdit(List<UIPenalty> item) {
					super.commitEdit(item);
					label.setText(getDisplay(item));
					setGraphic(label);
					this.setAlignment(Pos.CENTER_LEFT);
				}
			};
		});

		// penalties for this entry
		setCellValueFactory(features -> {
			// A new property is built from the entry for this column's event state each time the
			// factory runs.
			return new SimpleObjectProperty<List<UIPenalty>>(features.getValue().getPenalties(eventState, true));
		});
	}
}
