/*
 * Shows a modal window listing the event's classes. The user stages adds, edits and deletions of
 * custom classes in three pending sets instead of changing the event state at once. Each staging
 * action marks the window as modified and calls refreshClassesDisplay, which rebuilds the table
 * from eventState.compClasses merged with the pending sets; the search field filters that rebuilt
 * list. saveChanges applies the pending sets through AppEvent, clears them and closes the stage.
 * The Cancel handler and the close listener both check classesModified, and programmaticClose
 * tells the listener that Cancel already asked.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

 /*
   Manage Classes Window
   ---------------------

   This window facilitates both adding/editing/removing
   classes inside of the app's event data store.
   	
   If there are any changes that have not been
   saved, the user is asked whether to save or
   discard them when closing.
  
 */
public class ManageClassesWindow {
    private final Stage stage;
    private final EventState eventState;
    private final TableView<UICompClass> classesTable;
    /**
     * Backing list of the table. It is cleared and refilled on every refresh or filter, so it
     * holds stored classes merged with pending changes, not the event state's own list.
     */
    private final ObservableList<UICompClass> classes;
    
    // Track currently selected class
    private ID editingClassId = null;
    
    // Track if any changes have been made
    private boolean classesModified = false;
    /**
     * Set true by the Cancel handler just before it closes the stage, so the close listener skips
     * its save prompt.
     */
    private boolean programmaticClose = false;
    
    private final Label statusLabel;
    
    // Track pending changes that need to be synced
    private final Set<UICompClass> classesToAdd;
    /**
     * Holds the replacement objects returned by UpdateClassWindow; refreshClassesDisplay matches
     * them to displayed rows by id.
     */
    private final Set<UICompClass> classesToEdit;
    /**
     * Deletions are matched by set membership and also by id, so a pending delete hides any
     * displayed row sharing its id, pending adds included.
     */
    private final Set<UICompClass> classesToDelete;

    /**
     * Builds the scene graph and wires every handler; loadClasses runs last so the first fill sees
     * the pending sets already created.
     */
    public ManageClassesWindow(EventState eventState) {
        this.classes = FXCollections.observableArrayList();
        // Whether two different objects for the same class count as duplicates here depends on how
        // UICompClass defines equals and hashCode.
        this.classesToAdd = new HashSet<>(1);
        this.classesToEdit= new HashSet<>(1);
        this.classesToDelete = new HashSet<>(1);

        this.eventState = eventState;
        
        this.stage = StageProvider.createStage();
        stage.setTitle("Manage Custom Classes");
        // initModality has to be called before the stage is first shown; APPLICATION_MODAL blocks
        // input to the app's other windows while this one is open.
        stage.initModality(Modality.APPLICATION_MODAL);

        // Main layout
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        // Title section
        Label titleLabel = new Label("Manage Custom Classes");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        
        Label descriptionLabel = new Label("Create, edit, or delete classes " +
        		"for your event. Changes will be synced with the server when " +
        		"you upload data.");
        descriptionLabel.setStyle("-fx-font-size: 12px;");
        descriptionLabel.setWrapText(true);
        
        VBox titleBox = new VBox(5, titleLabel, descriptionLabel);
        titleBox.setPadding(new Insets(0, 0, 10, 0));

        // === Classes Table ===
        classesTable = new TableView<>();
        classesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        classesTable.setEditable(false);
        classesTable.setPrefHeight(300);
        VBox.setVgrow(classesTable, Priority.ALWAYS);

        // Columns matching UICompClass fields
        TableColumn<UICompClass, String> shortNameCol = new TableColumn<>("Short Name");
        // This value returns the current field on each call but never notifies listeners, so cells
        // show new names only because the list is cleared and refilled.
        shortNameCol.setCellValueFactory(cd -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return cd.getValue().getNameShort();
            }
        });
        shortNameCol.setPrefWidth(100);

        TableColumn<UICompClass, String> longNameCol = new TableColumn<>("Class Name");
        longNameCol.setCellValueFactory(cd -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return cd.getValue().getName();
            }
        });
        longNameCol.setPrefWidth(350);

        classesTable.getColumns().addAll(shortNameCol, longNameCol);
        classesTable.setItems(classes);

        // Search field
        TextField searchField = new TextField();
        searchField.setPromptText("Search classes...");
        // Each text change, including clearing the field, calls filterClasses.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> filterClasses(newVal));

        // === CRUD Buttons ===
        Button addButton = new Button("Add New Class");
        Button updateButton = new Button("Update");
        Button deleteButton = new Button("Delete");
        Button cancelButton = new Button("Cancel");
        
        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(addButton, updateButton, deleteButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        
        // Separator
        Separator separator = new Separator();
        separator.setPadding(new Insets(10, 0, 10, 0));
        
        // Status label
        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");
        
        // Button to save all pending changes
        Button saveButton = new Button("Save");
        
        HBox bottomLayout = new HBox(10);
        // A JavaFX node has only one parent, so adding cancelButton here removes it from buttonBox
        // and it appears only in this bottom row.
        bottomLayout.getChildren().addAll(statusLabel, saveButton, cancelButton);
        bottomLayout.setPadding(new Insets(10, 0, 0, 0));
        bottomLayout.setAlignment(Pos.CENTER_RIGHT);
        // Letting the status label grow pushes Save and Cancel to the right edge.
        HBox.setHgrow(statusLabel, Priority.ALWAYS);
        statusLabel.setAlignment(Pos.CENTER_LEFT);

        // Assemble layout
        VBox contentBox = new VBox(10);
        contentBox.getChildren().addAll(
            titleBox, searchField, classesTable, separator, buttonBox
        );

        root.setCenter(contentBox);
        root.setBottom(bottomLayout);

        Scene scene = new Scene(root, 600, 600);
        stage.setScene(scene);

        // === Button Actions ===
        addButton.setOnAction(e -> openAddClassWindow());
        updateButton.setOnAction(e -> prepareUpdateClass());
        deleteButton.setOnAction(e -> prepareDeleteClass());
        saveButton.setOnAction(e -> saveChanges());
   
        // With unsaved changes, the window closes only on OK; any other choice or dismissing the
        // dialog leaves the window open and the pending sets intact.
        cancelButton.setOnAction(e -> {
            if (classesModified) {
                // Confirm discarding unsaved changes
                Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
                confirmation.setTitle("Discard Changes");
                confirmation.setHeaderText("Unsaved Changes");
                confirmation.setContentText("You have unsaved changes. Are you sure you want to discard them?");

                Optional<ButtonType> result = confirmation.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                	// Set before closing so the close listener does not ask a second time about
                	// the same changes.
                	programmaticClose=true;
                    StageCloseManager.close(stage);
                }
            } else {
            	programmaticClose=true;
                StageCloseManager.close(stage);
            }
        });

        // Track the selected class and update the button states
        classesTable.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            if (newV != null) {
                editingClassId = newV.getId();
                // Enable edit/delete only for custom classes
                boolean editable = newV.isCustom();
                updateButton.setDisable(!editable);
                deleteButton.setDisable(!editable);
            } else {
                updateButton.setDisable(true);
                deleteButton.setDisable(true);
            }
        });
        // Nothing is selected at startup, so both buttons begin disabled until the listener first
        // runs.
        updateButton.setDisable(true);
        deleteButton.setDisable(true);

        // Handle window close event if unsaved changes exist
        StageCloseManager.addCloseListener(stage, (stage) -> {
            if (classesModified && !programmaticClose) {
                // Deferred with runLater so the alert shows after the current close handling
                // returns instead of inside it.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Unsaved Changes");
                    alert.setHeaderText("You have unsaved changes");
                    alert.setContentText("Do you want to save your changes before closing?");

                    ButtonType save = new ButtonType("Save");
                    ButtonType dontSave = new ButtonType("Don't Save");
                    ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                    alert.getButtonTypes().setAll(save, dontSave, cancel);

                    Optional<ButtonType> response = alert.showAndWait();
                    alert.close();

                    // Only Save acts; Don't Save and Cancel both just drop the alert and leave the
                    // pending sets uncommitted.
                    if (response.isPresent() && response.get() == save) {
                        saveChanges();
                    }
                });
            }
        });

        // Initialize the class list
        loadClasses();
    }
    
       
    // Opens window to create a new class
    private void openAddClassWindow() {
        // The callback stages a non-null class from AddClassWindow; null results are ignored.
        new AddClassWindow(eventState, newClass -> {
            if (newClass != null) {
                // Add to pending changes
                classesToAdd.add(newClass);
                classesModified = true;
                
                // Update UI
                setStatus("Class added to pending changes: " + newClass.getNameShort());
                refreshClassesDisplay();
            }
        }).showWindow();
    }
    
    // Filter classes based on search text
    private void filterClasses(String searchText) {
        // An empty or null search restores the full merged list by rebuilding it.
        if (searchText == null || searchText.isEmpty()) {
            loadClasses();
            return;
        }

        // Rebuilding first means each search starts from every stored and pending class, not from
        // rows an earlier search already removed.
        refreshClassesDisplay(); // the stored classes with the pending changes
        String lowerSearch = searchText.toLowerCase();
        // Matching is case-insensitive on either name: searching "ab" keeps a class whose short
        // name is "AB1" or whose name contains "Lab".
        List<UICompClass> filteredList = classes.stream()
            .filter(c -> c.getNameShort().toLowerCase().contains(lowerSearch) ||
                    c.getName().toLowerCase().contains(lowerSearch))
            .toList();

        // Replacing the contents rather than setting a new list keeps the table bound to the same
        // ObservableList.
        classes.clear();
        classes.addAll(filteredList);
    }
       
    // Load classes from event state
    private void loadClasses() {  
    	refreshClassesDisplay();
    }
    
    private void resetSelection() {
        editingClassId = null;
        classesTable.getSelectionModel().clearSelection();
    }
        
    // Prepare update for class
    private void prepareUpdateClass() {
        // The id comes from the selection listener and stays null until a row has been selected.
        if (editingClassId == null) return;

        UICompClass selected = null;
        // Looks the class up by id in the displayed list, so a class hidden by the current search
        // or by a pending delete cannot be edited.
        for (UICompClass c : classes) {
            if (Objects.equals(c.getId(), editingClassId)) {
                selected = c;
                break;
            }
        }

        if (selected == null || !selected.isCustom()) return;

        // A non-null result is staged in classesToEdit; refreshClassesDisplay swaps it in for the
        // row with the same id.
        new UpdateClassWindow(eventState, selected, updatedClass -> {
            if (updatedClass != null) {
                // Add to edit list
                classesToEdit.add(updatedClass);
                classesModified = true;
                
                setStatus("Class edit pending: " + updatedClass.getNameShort());
                refreshClassesDisplay();
            }
        }).showWindow();
    }

    // Prepare delete class
    private void prepareDeleteClass() {
        if (editingClassId == null) return;

        UICompClass selected = null;
        // The empty default is only for the message; if no row matches, the method returns before
        // using it.
        String shortName = "";

        for (UICompClass c : classes) {
            if (Objects.equals(c.getId(), editingClassId)) {
                selected = c;
                shortName = c.getNameShort();
                break;
            }
        }

        if (selected == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Confirm Deletion");
        confirm.setHeaderText("Delete Class");
        confirm.setContentText("Are you sure you want to delete the class '" + shortName + "'? " +
                "This may affect existing entries using this class.");

        Optional<ButtonType> result = confirm.showAndWait();
        // Only OK stages the deletion; the class stays in the event state until saveChanges runs.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Add to delete list
            classesToDelete.add(selected);
            classesModified = true;
            
            setStatus("Class marked for deletion: " + shortName);
            refreshClassesDisplay();
        }
    }
    
    // Apply all pending changes to the event state
    private void saveChanges() {
        // With nothing pending, Save still closes the window.
        if (!classesModified) {
            setStatus("No changes to save");
            StageCloseManager.close(stage);
            return;
        }

        setStatus("Saving changes...");
        
        // Process all pending adds
        for (UICompClass c : classesToAdd) {
        	AppEvent.addClass(eventState, c);
        }
        
        // Process all pending edits
        for (UICompClass c : classesToEdit) {
        	AppEvent.editClass(eventState, c);
        }
        
        // Process all pending deletes
        for (UICompClass c : classesToDelete) {
        	AppEvent.deleteClass(eventState, c);
        }
        
        // Clear pending changes
        classesToAdd.clear();
        classesToEdit.clear();
        classesToDelete.clear();
        classesModified = false;
        
        setStatus("All changes saved and will be synced with server on next upload");
        StageCloseManager.close(stage);
    }
    
    // Rebuild the classes display from the event state and pending changes
    private void refreshClassesDisplay() {
        // Copying compClasses into a new list means the merge below never alters the event state's
        // own list.
        List<UICompClass> displayList = new ArrayList<>(eventState.compClasses);
        
        // Add pending new classes
        displayList.addAll(classesToAdd);
        
        // Remove classes that are pending deletion
        displayList.removeIf(c -> classesToDelete.contains(c) || 
                classesToDelete.stream().anyMatch(del -> Objects.equals(del.getId(), c.getId())));
        
        // Replace any classes that are pending edit
        for (int i = 0; i < displayList.size(); i++) {
            UICompClass c = displayList.get(i);
            for (UICompClass edit : classesToEdit) {
                if (Objects.equals(edit.getId(), c.getId())) {
                    displayList.set(i, edit);
                    break;
                }
            }
        }
        
        // Update table
        classes.clear();
        classes.addAll(displayList);
    }
    
    private void setStatus(String message) {
        // Posted with runLater, so the text changes after the current event handler returns;
        // "Saving changes..." is replaced by the final message in the same pass.
        Platform.runLater(() -> statusLabel.setText(message));
    }
    
    private void showErrorDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Rebuilds the list before showing, so the table reflects any event-state changes since
     * construction, then brings the stage forward.
     */
    public void showWindow() {
        loadClasses();
        stage.show();
        stage.toFront();
    }
}
