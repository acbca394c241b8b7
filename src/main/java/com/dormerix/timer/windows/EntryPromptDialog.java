/*
 * Shows a window where the user searches the event's entries, picks one, and may pick a different
 * competition class for it, then reports both to a callback. Each key typed in the search field
 * rebuilds the shared searchingEntries list, first by vehicle number with an optional class filter
 * and then by each entry's own search matching, and selects the first hit. The key handlers and a
 * list listener keep selectedEntry in step, and each change to it is followed by
 * updateClassComboBoxSelection so the combo box shows that entry's current class. Select and
 * Cancel close the window and then call the callback.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/** Dialog for searching and selecting a entry. */
public class EntryPromptDialog {

    private final EventState eventState;
    private final Stage stage;
    /**
     * The list shows this placeholder whenever it is empty, so it also appears after a search that
     * matches nothing.
     */
    private static final String START_TYPING_MESSAGE = "Start searching to show entries...";

    private final ListView<UIEventEntryReadable> entriesListView = new ListView<>();
    /**
     * Backs the list view through setItems in the constructor, so the search handler only edits
     * this list and the view follows.
     */
    private final ObservableList<UIEventEntryReadable> searchingEntries = FXCollections.observableArrayList();
    private final ComboBox<UICompClass> classComboBox = new ComboBox<>();
    /**
     * Marks the placeholder class at the top of the combo box; the converter, the combo listener
     * and the Select handler all recognise it by this name, not by id.
     */
    private static final String ADD_NEW_CLASS_OPTION = "Add New...";
    /**
     * Null until something is selected; a search with no hits leaves it unchanged. Select reads
     * the list's selected index instead, so this field only drives the combo box and the cancel
     * path of Add New.
     */
    private UIEventEntry selectedEntry = null;

    /** Create a dialog to return a entry.
     *
     * @param eventState  Event state
     * @param callback    Callback to call once entry is chosen
     */
    public EntryPromptDialog(EventState eventState, Callback2P<UIEventEntry, UICompClass> callback) {
        this.eventState = eventState;
        entriesListView.setItems(searchingEntries);

        stage = new Stage();
        VBox mainLayout = new VBox(10);
        HBox buttonLayout = new HBox(10);
        VBox contentLayout = new VBox(20);
        contentLayout.setPadding(new Insets(0, 0, 10, 0));

        BorderPane pane = new BorderPane();
        pane.setCenter(contentLayout);
        pane.setBottom(mainLayout);
        pane.setPadding(new Insets(10));
        var scene = new Scene(pane, 450, 400);

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Set so the shortcuts registered below can be used while typing; the Up and Down handlers
        // check searchField.isFocused() for that case.
        shortcutManager.setAllowHandleInTextInputs(true);

        TextField searchField = new TextField();
        searchField.setPromptText("Enter car #, driver, vehicle, or '# class' (e.g. '99 MF')...");
        // Runs on every typed key and rebuilds the whole result list; usedEntry is local to one
        // run.
        searchField.setOnKeyTyped(e -> {
            var usedEntry = new HashSet<UIEventEntry>();
            searchingEntries.clear();
            // Removes every '#' before trimming, so "#99 mf" becomes "99 mf"; input that is only
            // '#' or spaces leaves the list cleared and returns.
            String searchText = searchField.getText().replaceAll("#", "").trim();
            if (searchText.isEmpty()) {
                return;
            }
            Integer searchNum = null;
            String searchClass = null;
            // check if beginning of text is a number
            String[] parts = searchText.split("\\s+", 2); // split into at most 2 parts
            // A class filter is read only when the first token parses: "99 MF" gives searchNum 99
            // and searchClass "MF", "99" gives 99 and no filter, and "Smith 99" throws, so only
            // the text search below runs.
            try {
                searchNum = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    searchClass = parts[1].trim().toUpperCase();
                }
            } catch (NumberFormatException _e) {
                // not a number, continue (keep searchNum null)
            }
            if (searchNum != null) {
                for (UIEventEntry uiCompEntry : UIEventEntry.getAllByVehicleNumber(eventState, searchNum)) {
                    // apply class filter if specified
                    if (searchClass != null) {
                        // With a filter, an entry with no class is dropped; a match is a
                        // case-insensitive substring of either the short or the long class name.
                        UICompClass uiCompClass = uiCompEntry.getCompClass(eventState);
                        if (uiCompClass != null) {
                            String nameShort = uiCompClass.getNameShort();
                            String nameLong = uiCompClass.getName();
                            if ((nameShort != null && nameShort.toUpperCase().contains(searchClass)) ||
                                (nameLong != null && nameLong.toUpperCase().contains(searchClass))) {
                                searchingEntries.add(new UIEventEntryReadable(uiCompEntry));
                                usedEntry.add(uiCompEntry);
                            }
                        }
                    } else {
                        searchingEntries.add(new UIEventEntryReadable(uiCompEntry));
                        usedEntry.add(uiCompEntry);
                    }
                }
            }

            // Use UIEventEntry.matchesSearchQuery to find matches
            if (searchNum == null || searchingEntries.isEmpty()) {
                for (UIEventEntry uiCompEntry : eventState.entries) {
                    // No number-pass entries are held in usedEntry here, because that pass adds to
                    // both collections together and this loop runs only when the list is empty or
                    // no number parsed; the set only stops an entry that occurs twice in
                    // eventState.entries from being listed twice.
                    if (uiCompEntry.matchesSearchQuery(eventState, searchText) && usedEntry.add(uiCompEntry)) {
                        searchingEntries.add(new UIEventEntryReadable(uiCompEntry));
                    }
                }
            }

            if (!searchingEntries.isEmpty()) {
                // The selection listener added below also reacts to this select; setting the field
                // and combo box here gives the same result.
                entriesListView.getSelectionModel().select(searchingEntries.get(0));
                selectedEntry = searchingEntries.get(0).entry;
                updateClassComboBoxSelection();
            }
            
        });
        Label entriesPlaceholder = new Label();
        entriesPlaceholder.setText(START_TYPING_MESSAGE);
        entriesListView.setPlaceholder(entriesPlaceholder);
        
        // Must run after eventState is assigned, since it reads eventState.compClasses.
        setupClassComboBox();
        
        Label classLabel = new Label("Override Entry Class:");
        HBox classSelectionBox = new HBox(10, classLabel, classComboBox);
        classSelectionBox.setPadding(new Insets(10, 0, 0, 0));
        classSelectionBox.setAlignment(Pos.CENTER_LEFT);
        
        contentLayout.getChildren().addAll(searchField, entriesListView);

        Button selectButton = shortcutManager.createButton(
            new KeyCodeCombination(KeyCode.ENTER), "Select", () -> {
                MultipleSelectionModel<UIEventEntryReadable> selectionModel = entriesListView.getSelectionModel();
                if (selectionModel == null) {
                    return;
                }
                int index = selectionModel.getSelectedIndex();
                // getSelectedIndex is -1 when nothing is selected, so Select does nothing until a
                // row is chosen.
                if (!(index >= 0 && index < searchingEntries.size())) {
                    return;
                }
                UIEventEntryReadable selectedItem = searchingEntries.get(index);
                UICompClass compClassToUpdate = null;
                if (selectedItem != null) {
                    UICompClass selectedCompClass = classComboBox.getValue();
                    // Only update if the class is different from the entry's current class
                    if (selectedCompClass == null || 
                        !selectedCompClass.getId().equals(selectedItem.entry.getCompClassId()) ||
                        ADD_NEW_CLASS_OPTION.equals(selectedCompClass.getName())) {
                        // Null is passed both when the combo box is empty and when it shows the
                        // entry's own class; another class, or the Add New placeholder, is passed
                        // through.
                        compClassToUpdate = selectedCompClass;
                    }
                    // The stage is closed before the callback runs.
                    StageCloseManager.close(stage);
                    callback.call(selectedItem.entry, compClassToUpdate);
                }
            }
        );
        
        Button cancelButton = shortcutManager.createButton(
            new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
                StageCloseManager.close(stage);
                // Cancel always reports (null, null), even if a row is selected.
                callback.call(null, null); // Return null, null when canceled
            }
        );
        
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () -> {
            int index = entriesListView.getSelectionModel().getSelectedIndex();
            // At the top row Up returns focus to the search field instead of moving; with nothing
            // selected (-1) and the list unfocused, nothing happens.
            if (index == 0) {
                searchField.requestFocus(); // focus search field if at top
                return;
            } else if (entriesListView.isFocused()) {
                // When the list already has focus, Up is left to the list's own key handling.
                return; // don't need to refocus listview then
            }
            if (searchingEntries.size() > 1 && index > 0) {
                entriesListView.getSelectionModel().select(index - 1);
                entriesListView.requestFocus();

                selectedEntry = searchingEntries.get(index - 1).entry;
                updateClassComboBoxSelection();
            }
        }

        ));

        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () -> {
            // When the list already has focus, Down is left to the list's own key handling.
            if (entriesListView.isFocused()) {
                return; // don't need to refocus listview
            }
            int index = entriesListView.getSelectionModel().getSelectedIndex();
            if (!searchingEntries.isEmpty() && index <= searchingEntries.size() - 1) {
                // From the search field the index is lowered so the step below lands on the
                // current row: with row 2 selected, index becomes 1 and newIndex 2, which only
                // moves focus into the list.
                if (searchField.isFocused()) index--; // just focus the currently selected item
                // Clamped to the last row: from another control with row 4 of 5 selected, min(5,
                // 4) keeps row 4.
                int newIndex = Math.min(index + 1, searchingEntries.size() - 1);
                entriesListView.getSelectionModel().select(newIndex);
                entriesListView.requestFocus();

                selectedEntry = searchingEntries.get(newIndex).entry;
                updateClassComboBoxSelection();
            }
        }));

        // Add listener to update selectedEntry when selection changes via mouse
        entriesListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // Clearing searchingEntries sets the selected item to null, which is ignored here, so
            // selectedEntry keeps the last real choice.
            if (newVal != null) {
                selectedEntry = newVal.entry;
                updateClassComboBoxSelection();
            }
        });

        buttonLayout.getChildren().addAll(selectButton, cancelButton);
        mainLayout.getChildren().addAll(classSelectionBox, buttonLayout);
        
        stage.setTitle("Select Entry");
        stage.setScene(scene);
        // show() does not block, so the constructor returns while the window is open and the
        // choice arrives only through the callback.
        stage.show();
    }

    /** Create a dialog to return a entry (simplified constructor).
     *
     * @param eventState  Event state
     * @param simpleCallback    Simple callback to call once entry is chosen (only gets entry, not class change)
     */
    public EntryPromptDialog(EventState eventState, Callback<UIEventEntry> simpleCallback) {
        // Adapts a one-argument callback by dropping the class argument.
        this(eventState, (entry, compClass) -> simpleCallback.call(entry));
    }

    /**
     * Fills the class combo box with the Add New placeholder followed by the event's classes, and
     * opens AddClassWindow when the placeholder is picked.
     */
    private void setupClassComboBox() {
        // Create a list of classes with "Add New..." as first option
        ObservableList<UICompClass> comboBoxItems = FXCollections.observableArrayList();
        
        // Add "Add New..." option at the top
        comboBoxItems.add(new UICompClass(
            new CreateCompClassSchema().nameShort("NEW").name(ADD_NEW_CLASS_OPTION), 
            ID.createLocal() // Temporary ID for the "Add New..." option
        ));
        
        // Add existing classes
        comboBoxItems.addAll(eventState.compClasses);
        // The items are copied into a new list, so later changes to eventState.compClasses are not
        // shown; only classes created through Add New are appended.
        classComboBox.setItems(comboBoxItems);
        
        // Display short name and long name of each class
        classComboBox.setConverter(new StringConverter<UICompClass>() {
            @Override
            public String toString(UICompClass uiCompClass) {
                if (uiCompClass == null) return "";
                // Any class whose long name equals ADD_NEW_CLASS_OPTION is shown as just that
                // text.
                if (Objects.equals(uiCompClass.getName(), ADD_NEW_CLASS_OPTION)) {
                    return ADD_NEW_CLASS_OPTION;
                }
                // Show short name and long name for existing classes
                return uiCompClass.getNameShort() + " - " + uiCompClass.getName();
            }
            @Override
            public UICompClass fromString(String string) {
                // The combo box is not made editable here, so text is never converted back.
                return null;
            }
        });
        
        // Add listener for selection changes
        classComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // Picking the placeholder opens AddClassWindow; a created class is appended and
            // selected, which fires this listener again with a real name, so it does not reopen.
            if (newVal != null && Objects.equals(newVal.getName(), ADD_NEW_CLASS_OPTION)) {
                AddClassWindow addClassWindow = new AddClassWindow(eventState, newClass -> {
                    if (newClass != null) {
                        classComboBox.getItems().add(newClass);
                        classComboBox.setValue(newClass);
                    } else {
                        // Restore previous selection if canceled
                        if (selectedEntry != null) {
                            // On cancel, the combo box goes back to the selected entry's class, or
                            // is cleared when no entry is selected.
                            updateClassComboBoxSelection();
                        } else {
                            classComboBox.getSelectionModel().clearSelection();
                        }
                    }
                });
                addClassWindow.showWindow();
            }
        });

        classComboBox.setPrefWidth(250);
    }

    /**
     * Finds the selected entry's class by id among the combo items and selects it; an entry with
     * no class, or a class not in the list, clears the combo box. Does nothing while selectedEntry
     * is null.
     */
    private void updateClassComboBoxSelection() {
        if (selectedEntry != null) {
            ID curClassId = selectedEntry.getCompClassId();
            if (curClassId != null) {
                // Try to find the class in the combo box items
                for (UICompClass compClass : classComboBox.getItems()) {
                    if (Objects.equals(compClass.getId(), curClassId)) {
                        classComboBox.setValue(compClass);
                        return;
                    }
                }
            }
            // If no class found or class not in combo box, clear selection
            classComboBox.getSelectionModel().clearSelection();
        }
    }

    /**
     * Wraps an entry so the list view's default cells show its readable text; it is an inner class
     * so it can reach eventState.
     */
    private class UIEventEntryReadable {

        UIEventEntry entry;

        public UIEventEntryReadable(UIEventEntry entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            // Evaluated each time a cell is drawn, with today's date.
            return entry.toReadable(eventState, true, true, LocalDate.now());
        }
    }
}
