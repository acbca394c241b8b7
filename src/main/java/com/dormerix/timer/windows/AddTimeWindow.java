/*
 * Opens a window for entering one run time for an event entry, and reports the saved UIRunResult,
 * or null on Cancel, through a callback. The constructor prepares the run result up front with the
 * event id, the next run number for today and an optional class id. It also creates a
 * PenaltyManager bound to that result, builds the form and shows the stage itself. Shortcuts on a
 * ShortcutManager drive the actions: Save (Ctrl+Enter), Save and reopen for the same entry
 * (Alt+Enter), Penalties (Ctrl+P) and Cancel (Escape). saveCurrent parses the time text, and only
 * when it is valid does it fill in and record the result, apply penalties and call the callback.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A window for adding time for a particular event entry.
 */
public class AddTimeWindow {
	/** Stage of this window, closed from the button actions */
	private final Stage stage;
	/**
	 * Its text is read only by saveCurrent when a save is attempted.
	 */
	private final TextField timeField;
	/**
	 * Left non-final so the penalties callback lambda, created in the same statement that assigns
	 * it, can refer to it in order to relabel the button.
	 */
	private Button penaltiesButton;
	private final EventState eventState;
	/**
	 * Holds the penalties chosen in PenaltiesWindow until saveCurrent calls apply.
	 */
	private final PenaltyManager penaltyManager;
	private final Callback<UIRunResult> cb;

	/**
	 * Created once per window. A repeated save from the same window works on this same object,
	 * while Save + Add Another opens a new window with its own result.
	 */
	private final UIRunResult newRunResult;

	/**
	 * Creates and initializes an AddTimeWindow
	 *
	 * @param eventState The application's event state
	 * @param selectedEntry The entry to create the run result for
	 */
	public AddTimeWindow(final EventState eventState, final UIEventEntry selectedEntry,
			final UICompClass selectedCompClass, final Callback<UIRunResult> cb) {
		this.eventState = eventState;
		stage = new Stage();
		this.cb = cb;

		final var rootPane = new BorderPane();
		final var buttonBar = new HBox(10);
		final var bottom = new VBox(10);
		final var holder = new VBox(20);
		buttonBar.setAlignment(Pos.CENTER);
		bottom.getChildren().add(buttonBar);
		rootPane.setCenter(holder);
		rootPane.setBottom(bottom);
		rootPane.setPadding(new Insets(10));
		final var scene = new Scene(rootPane, 730, 300);

		newRunResult = new UIRunResult(selectedEntry.getId(),
				new CreateRunResultSchema().eventId(eventState.eventId),
				ID.createLocal());
		// This is the next run for the parent entry for today's date
		newRunResult.setRunNumber(selectedEntry.getRunCount(eventState, LocalDate.now()) + 1);
		// With no class selected, no class id is set on the result at this point.
		if (selectedCompClass != null) {
			newRunResult.setCompClassId(selectedCompClass.getId());
		}

		final var sm = new ShortcutManager(scene);
		// Without this, Ctrl+Enter and the other shortcuts would not fire while the cursor is in
		// the time field.
		sm.setAllowHandleInTextInputs(true);

		// Readable entry label, prefixed with the class short name when known
		final var actualCompClass = selectedCompClass == null ? selectedEntry.getCompClass(eventState) : selectedCompClass;
		final String readable = actualCompClass != null ?  actualCompClass.getNameShort() + " - " + selectedEntry.toReadable(eventState, false) : selectedEntry.toReadable(eventState);

		// Entry
		final var entryField = new TextField();
		// Read-only; it only shows which entry the time belongs to.
		entryField.setEditable(false);
		entryField.setText(readable);

		timeField = new TextField();
		// The window closes only when saveCurrent returns true, so an invalid time leaves it open
		// for correction.
		final var saveButton = sm.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN),
				"Save", () -> {
					if (saveCurrent()) {
						StageCloseManager.close(stage);
					}
				});
		// After a successful save this opens a fresh window for the same entry, class and
		// callback. That window recomputes the run number from the event state.
		sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN), "Save + Add Another for Same Entry", () -> {
				if (saveCurrent()) {
					StageCloseManager.close(stage);
					new AddTimeWindow(eventState, selectedEntry, selectedCompClass, cb);
				}
		}));

		// Penalties
		penaltyManager = new PenaltyManager(eventState, false,
				selectedEntry.getId(), newRunResult, new ArrayList<UIPenalty>(0));
		final var penaltiesKey = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
		// The PenaltiesWindow reports whether anything changed. Only then is the button relabelled
		// with its shortcut and a readable summary of the current final penalties.
		penaltiesButton = sm.createButton(penaltiesKey, "Penalties",
				() -> new PenaltiesWindow(penaltyManager, (changed) -> {
					if (changed) {
						penaltiesButton.setText(String.format("[%s] Penalties (%s)",
							penaltiesKey.getName(), UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties())));
					}
				}));

		final var formFields = new ArrayList<FormField>();

		formFields.add(new FormField("Entry", entryField, null));
		formFields.add(new FormField("Time", timeField, null));
		formFields.add(new FormField("Penalties", penaltiesButton, null));

		final var form = new SimpleForm(formFields);
		holder.getChildren().add(form);

		// Cancel closes the stage and reports null, without recording the run result or applying
		// penalties.
		final var cancelButton = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE),
				"Cancel", () -> {
					StageCloseManager.close(stage);
					cb.call(null);
				}, false);

		buttonBar.getChildren().addAll(saveButton, cancelButton);
		// The status bar goes into the bottom VBox after the button bar, so it sits below the
		// buttons.
		bottom.getChildren().add(sm.createStatusBar());

		stage.setTitle(String.format("Add Time For %s", readable));
		stage.setScene(scene);

		stage.show();
		// Focus is requested after show so the cursor starts in the time field.
		timeField.requestFocus();
	}

	/**
	 * See {@link #AddTimeWindow(EventState, UIEventEntry, UICompClass, Callback)}
	 */
	public AddTimeWindow(final EventState state, final UIEventEntry entry, final Callback<UIRunResult> cb) {
		this(state, entry, null, cb);
	}

	/**
	 * Nothing is changed before the time is validated, so a false return leaves the run result and
	 * penalties untouched for another attempt.
	 */
	private boolean saveCurrent() {
		final ParsedTime timeParser = new ParsedTime(timeField.getText());
		timeParser.parse();
		if (!timeParser.isValid()) {
			ErrorDialog.showAndWait("Invalid Time", "Invalid Time Entered",
					"That time is invalid.\nExample valid values: 100, 100s, 1m30s");
			return false;
		}

		// The duration comes from the parser in milliseconds, and the run's time is set to the
		// moment of saving.
		newRunResult.setDuration(timeParser.getTimeMS());
		newRunResult.setWhenToNow();
		AppEvent.newRunResult(eventState, newRunResult, "manual time");

		// Penalties are applied only after the run result has been recorded through AppEvent.
		penaltyManager.apply();

		cb.call(newRunResult);
		return true;
	}
}
