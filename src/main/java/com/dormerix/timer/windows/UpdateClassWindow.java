/*
 * Dialog that edits the short name and full name of an existing competition class. The constructor
 * builds the stage but does not show it, so callers must call showWindow. On Update, updateClass
 * trims and validates both fields and rejects a short name that another class in the event already
 * uses, ignoring case. It then applies the change in place to the given UICompClass, closes the
 * stage and passes that same object to the callback. A close listener also calls the callback with
 * null, so callers must treat null as no update.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.UpdateCompClassSchema;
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
import java.util.Objects;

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

public class UpdateClassWindow {

    private final Stage stage;
    private final EventState eventState;
    private final TextField nameShortField;
    private final TextField nameField;
    private final Callback<UICompClass> callback;
    /**
     * This object is changed in place by updateFrom, and the callback receives this same instance.
     */
    private final UICompClass classToUpdate;

    public UpdateClassWindow(EventState eventState, UICompClass classToUpdate, Callback<UICompClass> callback) {
        this.eventState = eventState;
        this.callback = callback;
        this.classToUpdate = classToUpdate;

        // Create the stage
        stage = StageProvider.createStage();
        stage.setTitle("Update Class");
        // APPLICATION_MODAL blocks input to the application's other windows until this one closes.
        stage.initModality(Modality.APPLICATION_MODAL);

        // Create main container
        BorderPane mainLayout = new BorderPane();
        mainLayout.setPadding(new Insets(10));

        // Header
        Label headerLabel = new Label("Update Class");
        headerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Label subHeaderLabel = new Label("Update the class information.");
        subHeaderLabel.setStyle("-fx-font-size: 12px;");
        subHeaderLabel.setWrapText(true);
        VBox header = new VBox(5, headerLabel, subHeaderLabel);
        header.setPadding(new Insets(0, 0, 10, 0));

        // Form fields
        nameShortField = new TextField(classToUpdate.getNameShort());
        // Both fields start with the class's current values, so pressing Update unchanged still
        // passes the duplicate check because the class's own entry is skipped.
        nameField = new TextField(classToUpdate.getName());

    List<FormField> formFields = new ArrayList<>();
    formFields.add(new FormField("Short Name:", nameShortField, "Short code for the class (e.g., SS, STR, MOD)"));
    formFields.add(new FormField("Class Name:", nameField, "Full name of the class (e.g., Street Stock, Street Touring Roadster)"));

        SimpleForm form = new SimpleForm(formFields);

        // Buttons
        Button updateButton = new Button("Update");
        // As the default button, Update is triggered by Enter from either field.
        updateButton.setDefaultButton(true);
        Button cancelButton = new Button("Cancel");

        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(updateButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Assemble layout
        VBox topSection = new VBox(10);
        topSection.getChildren().addAll(header, form, buttonBox);
        mainLayout.setCenter(topSection);

        // Create scene
        Scene scene = new Scene(mainLayout, 400, 300);
        stage.setScene(scene);

        // Event handlers
        updateButton.setOnAction(e -> updateClass());
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));

        // Handle stage close
        StageCloseManager.addCloseListener(stage, (s) -> callback.call(null));
    }

    /**
     * Each failing check shows its own error dialog and returns early, leaving the class unchanged
     * and the stage open so the user can correct the input. Only a full pass updates, closes and
     * calls the callback.
     */
    private void updateClass() {
        String newNameShort = nameShortField.getText().trim();
        String newName = nameField.getText().trim();

        // Validate input
        if (!validateInput(newNameShort, newName)) {
            // Validation failed, don't update class
            return;
        }

        // Check for duplicate class code
        if (isDuplicateClassCode(newNameShort, classToUpdate.getId())) {
            // The class's own id is passed to the duplicate check, so changing "ss" to "SS" on the
            // same class is allowed.
            showErrorDialog("Duplicate Short Name", "A class with the code '" + newNameShort + "' already exists.\nPlease choose a different class code.");
            return;
        }

    // Perform the class update
    classToUpdate.updateFrom(new UpdateCompClassSchema().nameShort(newNameShort).name(newName));

        // Close the dialog
        StageCloseManager.close(stage);

        // Call the callback with the updated class
        callback.call(classToUpdate);
    }

    /**
     * Input is already trimmed, so whitespace-only input counts as empty. The checks run in order
     * and stop at the first failure. For example, an empty short name together with a
     * 150-character name reports only the missing field. Lengths are String.length values, counted
     * in UTF-16 chars.
     */
    private boolean validateInput(String nameShort, String name) {
        if (nameShort.isEmpty() || name.isEmpty()) {
            showErrorDialog("Input Error", "Please enter both Short Name and Class Name.");
            return false;
        }

        // An 11-character short name fails here, and one of exactly 10 passes.
        if (nameShort.length() > 10) {
            showErrorDialog("Input Error", "Short Name should be 10 characters or less.");
            return false;
        }

        if (name.length() > 100) {
            showErrorDialog("Input Error", "Class Name should be 100 characters or less.");
            return false;
        }

        return true;
    }

    // Check for duplicate class code
    private boolean isDuplicateClassCode(String classCode, ID existingClassId) {
        // Scans every class in the event's list, so the cost grows with the number of classes.
        for (UICompClass existingClass : eventState.compClasses) {
            // With a null id no class is skipped, so every existing short name counts as a clash.
            if (existingClassId != null && Objects.equals(existingClass.getId(), existingClassId)) {
                // This is the class we're updating, so it's OK if it has the same ID
                continue;
            }
            // The comparison ignores case, so "str" clashes with an existing "STR".
            if (existingClass.getNameShort().equalsIgnoreCase(classCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * showAndWait blocks until the user dismisses the alert, so the caller returns only after
     * that.
     */
    private void showErrorDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * toFront brings the stage forward if it is already open behind other windows.
     */
    public void showWindow() {
        stage.show();
        stage.toFront();
    }
}
