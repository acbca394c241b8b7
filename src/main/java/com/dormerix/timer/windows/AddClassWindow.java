/*
 * Collects a short code and a full name for a new competition class in an application-modal
 * window, and hands the resulting UICompClass to a callback. The constructor only builds the
 * layout with SimpleForm and wires the buttons; showWindow must be called to display it. On Add,
 * addClass trims both inputs, checks them with validateInput and then against
 * eventState.compClasses with isDuplicateClassCode. On success it builds the class with a locally
 * created ID, closes the stage and passes the class to the callback. A close listener registered
 * through StageCloseManager passes null to the same callback.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal window for adding a new class to an event.
 */
public class AddClassWindow {
	/**
	 * Created through StageProvider and shown only when showWindow is called.
	 */
	private final Stage stage;
	/**
	 * Read only to look up existing class codes for the duplicate check.
	 */
	private final EventState eventState;
	private final TextField nameField;
	private final TextField nameShortField;
	/**
	 * Receives either the new class from addClass or null from the close listener.
	 */
	private final Callback<UICompClass> callback;

	/**
	 * Creates and initializes an AddClassWindow
	 *
	 * @param eventState The application's event state
	 * @param callback The method to be called after a new class is registered.
	 */
	public AddClassWindow(final EventState eventState, final Callback<UICompClass> callback) {
		this.eventState = eventState;
		this.callback = callback;
		stage = StageProvider.createStage();
		stage.setTitle("Add Class");
		// Application-modal blocks input to the application's other windows while this one is
		// open. It has to be set before the stage is first shown.
		stage.initModality(Modality.APPLICATION_MODAL);

		final BorderPane borderPane = new BorderPane();
		borderPane.setPadding(new Insets(10));

		// Title and description
		final Label titleLabel = new Label("Add New Class");
		titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

		final Label descriptionLabel = new Label("Create a new class for your event.");
		descriptionLabel.setStyle("-fx-font-size: 12px;");
		descriptionLabel.setWrapText(true);

		final VBox titleBox = new VBox(5, titleLabel, descriptionLabel);
		titleBox.setPadding(new Insets(0, 0, 10, 0));

		// Form fields
		nameShortField = new TextField();
		nameField = new TextField();

		final List<FormField> formFields = new ArrayList<>();
		// SimpleForm puts one field per row, so the short name is on the first row and the class
		// name on the second. The third argument becomes the tooltip on the label and the text
		// field.
		formFields.add(new FormField("Short Name:", nameShortField, "Short code for the class (e.g., SS, STR, MOD)"));
		formFields.add(new FormField("Class Name:", nameField, "Full name of the class (e.g., Street Stock, Street Touring Roadster)"));

		final SimpleForm form = new SimpleForm(formFields);

		// Buttons
		final Button addButton = new Button("Add");
		// As the default button, Add fires when Enter is pressed in either text field.
		addButton.setDefaultButton(true);
		final Button cancelButton = new Button("Cancel");

		final HBox buttonBox = new HBox(10, addButton, cancelButton);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		// Main layout
		final VBox mainLayout = new VBox(10);
		mainLayout.getChildren().addAll(titleBox, form, buttonBox);
		borderPane.setCenter(mainLayout);

		Scene scene = new Scene(borderPane, 400, 300);
		stage.setScene(scene);

		addButton.setOnAction(e -> addClass());
		cancelButton.setOnAction(e -> StageCloseManager.close(stage));

		// The listener passes null, so a callback receiving null means the window closed without a
		// class being added here.
		StageCloseManager.addCloseListener(stage, s -> {
			callback.call(null);
		});
	}

	private void addClass() {
		// Trimming means that "  SS " is stored as "SS", and whitespace-only input becomes empty
		// and fails validation.
		final String shortName = nameShortField.getText().trim();
		final String className = nameField.getText().trim();

		if (!validateInput(shortName, className)) {
			return;
		}

		// Duplicates are checked only after the basic validation passes, so each attempt shows at
		// most one error dialog.
		if (isDuplicateClassCode(shortName)) {
			showErrorDialog("Duplicate Short Name",
					"A class with the code '" + shortName + "' already exists.\n" +
							"Please choose a different class code.");
			return;
		}

		final UICompClass addedClass = new UICompClass(new CreateCompClassSchema().nameShort(shortName).name(className), ID.createLocal());
		// The stage is closed before the callback receives the new class. If StageCloseManager
		// runs the close listener for this close, the callback also gets a null call first.
		StageCloseManager.close(stage);
		callback.call(addedClass);
	}

	/**
	 * The checks run in order, and the first failing one shows its dialog and returns false.
	 * Lengths are counted on the trimmed text, so a 10-character code passes and an 11-character
	 * one is rejected.
	 */
	private boolean validateInput(final String classCode, final String className) {
		if (classCode.isEmpty() || className.isEmpty()) {
			showErrorDialog("Input Error", "Please enter both Short Name and Class Name.");
			return false;
		}
		if (classCode.length() > 10) {
			showErrorDialog("Input Error", "Short Name should be 10 characters or less.");
			return false;
		}
		if (className.length() > 100) {
			showErrorDialog("Input Error", "Class Name should be 100 characters or less.");
			return false;
		}
		return true;
	}

	/**
	 * The comparison ignores case, so "ss" counts as a duplicate of an existing "SS". It is a
	 * linear scan over every class in the event state.
	 */
	private boolean isDuplicateClassCode(final String classCode) {
		for (final UICompClass existingClass : eventState.compClasses) {
			if (existingClass.getNameShort().equalsIgnoreCase(classCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * showAndWait blocks until the dialog is dismissed. The null header leaves only the message in
	 * the dialog body.
	 */
	private void showErrorDialog(final String title, final String message) {
		final Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(message);
		alert.showAndWait();
	}

	/**
	 * toFront also raises the window if it is already showing behind others.
	 */
	public void showWindow() {
		stage.show();
		stage.toFront();
	}
}
