package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class AddEntryWindow {

  private final Stage stage;
  private final TextField entryNumberField;
  private final TextField driverNameField;
  private final TextField coDriverNameField;
  private final ComboBox<String> classSelectionComboBox;
  private final TextField vehicleColorField;
  private final TextField vehicleYearField;
  private final TextField vehicleMakeField;
  private final TextField vehicleModelField;
  private final ComboBox<String> paymentOptionSelectionComboBox;
  private final CheckBox paidCheckBox;
  private final TextArea noteField;
  private final EventState eventState;
  private final Callback<AddEntryResult> cb;
  private final UIEventEntry newEventEntry;
  private final CompClassOptionsProvider compClassOptionsProvider;
  private final PaymentOptionsProvider paymentOptionsProvider;
  private final ListView<String> competitorNamesList;
  private final Popup competitorNamesPopup;
  private final ListView<String> coDriverNamesList;
  private final Popup coDriverNamesPopup;
  private final ComboBox<UIVehicle> vehicleSelectionComboBox;
  private final VBox vehicleFormFields;
  private final VBox vehicleSection;
  /**
   * The competitor last picked from the name list; null until a pick finds one.
   */
  private UICompetitor selectedDriver;

  public AddEntryWindow(EventState eventState, Callback<AddEntryResult> cb) {
    this.eventState = eventState;
    final var stage = new Stage();
    this.stage = stage;
    this.cb = cb;

    final var rootPanel = new BorderPane();
    final var rowPanel = new HBox(10);
    final var southPanel = new VBox(10);
    final var centerPanel = new VBox(20);
    rowPanel.setAlignment(Pos.CENTER);
    southPanel.getChildren().add(rowPanel);
    rootPanel.setCenter(centerPanel);
    rootPanel.setBottom(southPanel);
    rootPanel.setPadding(new Insets(10));

    final var scene = new Scene(rootPanel, 730, 550);

    // One entry object per window; saveCurrent fills it in place. "Save & Add Another" opens a
    // fresh window so the next entry does not reuse this object.
    newEventEntry = UIEventEntry.createNew(eventState);

    final var shortcutManager = new ShortcutManager(scene);
    shortcutManager.setAllowHandleInTextInputs(true);

    // SimpleForm-based layout with autocomplete using ListView in Popup
    final List<FormField> formFields = new ArrayList<>();

    entryNumberField = new TextField();
    driverNameField = new TextField();
    coDriverNameField = new TextField();
    classSelectionComboBox = new ComboBox<>();
    vehicleColorField = new TextField();
    vehicleYearField = new TextField();
    vehicleMakeField = new TextField();
    vehicleModelField = new TextField();
    paymentOptionSelectionComboBox = new ComboBox<>();
    paidCheckBox = new CheckBox();
    noteField = new TextArea();

    // Initialize competitor names list and popup
    competitorNamesList = new ListView<>();
    competitorNamesList.setPrefWidth(300);
    competitorNamesList.setPrefHeight(200);
    competitorNamesPopup = new Popup();
    competitorNamesPopup.setAutoHide(true);
    competitorNamesPopup.getContent().add(competitorNamesList);

    // Setup competitor selection key handlers
    competitorNamesList.setOnKeyPressed(
        (keyEvent) -> {
          // Enter with nothing selected is still consumed. After a pick, focus moves to Number,
          // the field that follows Name in the form.
          if (keyEvent.getCode() == KeyCode.ENTER) {
            final var selectedName = competitorNamesList.getSelectionModel().getSelectedItem();
            if (selectedName != null) {
              handleDriverNameSelection(selectedName);
              entryNumberField.requestFocus();
            }
            keyEvent.consume();
          } else if (keyEvent.getCode() == KeyCode.TAB) {
            // Tab closes the list and continues to Number, just as it would from the name field.
            competitorNamesPopup.hide();
            entryNumberField.requestFocus();
            keyEvent.consume();
          }
        });

    // Initialize co-driver names list and popup
    coDriverNamesList = new ListView<>();
    coDriverNamesList.setPrefWidth(300);
    coDriverNamesList.setPrefHeight(200);
    coDriverNamesPopup = new Popup();
    coDriverNamesPopup.setAutoHide(true);
    coDriverNamesPopup.getContent().add(coDriverNamesList);

    // Setup co-driver selection key handlers
    coDriverNamesList.setOnKeyPressed(
        (keyEvent) -> {
          // After a co-driver pick, focus jumps to Class, the field after Co-Driver Name.
          if (keyEvent.getCode() == KeyCode.ENTER) {
            final var selectedName = coDriverNamesList.getSelectionModel().getSelectedItem();
            if (selectedName != null) {
              handleCoDriverNameSelection(selectedName);
              classSelectionComboBox.requestFocus();
            }
            keyEvent.consume();
          } else if (keyEvent.getCode() == KeyCode.TAB) {
            coDriverNamesPopup.hide();
            classSelectionComboBox.requestFocus();
            keyEvent.consume();
          }
        });

    // Setup driver name field with autocomplete
    setupDriverNameAutocomplete();

    // Setup co-driver name field with autocomplete if allowed by event type
    if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
      setupCoDriverNameAutocomplete();
    }
    compClassOptionsProvider = new CompClassOptionsProvider(eventState);
    classSelectionComboBox.setItems(compClassOptionsProvider.compClassesList);

    paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
    paymentOptionSelectionComboBox.setItems(paymentOptionsProvider.paymentOptions);
    final var saveCloseButton =
        shortcutManager.createButton(
            new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN),
            "Save & Close",
            () -> {
              if (saveCurrent()) {
                StageCloseManager.close(stage);
              }
            });
    shortcutManager.add(
        new ShortcutManager.Shortcut(
            new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN),
            "Save & Add Another",
            () -> {
              // Close first, then open a new window with the same callback, so the callback
              // receives one result per saved entry.
              if (saveCurrent()) {
                StageCloseManager.close(stage);
                new AddEntryWindow(eventState, cb);
              }
            }));
    formFields.add(new FormField("Name", driverNameField, null));
    formFields.add(new FormField("Number", entryNumberField, null));
    if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
      formFields.add(new FormField("Co-Driver Name", coDriverNameField, null));
    }
    formFields.add(new FormField("Class", classSelectionComboBox, null));

    // Set tooltips for vehicle fields
    vehicleColorField.setTooltip(new Tooltip("Vehicle Color"));
    vehicleYearField.setTooltip(new Tooltip("Vehicle Year"));
    vehicleMakeField.setTooltip(new Tooltip("Vehicle Make"));
    vehicleModelField.setTooltip(new Tooltip("Vehicle Model"));

    // Set preferred widths for vehicle fields to ensure proper proportions
    vehicleColorField.setPrefWidth(75);
    vehicleYearField.setPrefWidth(75);
    vehicleMakeField.setPrefWidth(100);
    vehicleModelField.setPrefWidth(100);

    // Create the vehicle form fields vertical box with a single row of labelled fields
    vehicleFormFields =
        new VBox(
            5,
            new HBox(
                10,
                new VBox(5, new Label("Color"), vehicleColorField),
                new VBox(5, new Label("Year"), vehicleYearField),
                new VBox(5, new Label("Make"), vehicleMakeField),
                new VBox(5, new Label("Model"), vehicleModelField)));

    // Create the vehicle selection combo box
    vehicleSelectionComboBox = new ComboBox<UIVehicle>();
    vehicleSelectionComboBox.setPromptText("Select existing vehicle");
    vehicleSelectionComboBox.setPrefWidth(300); // Ensure it's wide enough

    vehicleSelectionComboBox.setCellFactory(
        param ->
            new ListCell<UIVehicle>() {
              @Override
              protected void updateItem(UIVehicle item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                  setText(null);
                } else {
                  setText(item.toString());
                }
              }
            });
    // The button cell renders the closed combo box separately from the popup list cells, so both
    // need the same text rule.
    vehicleSelectionComboBox.setButtonCell(
        new ListCell<UIVehicle>() {
          @Override
          protected void updateItem(UIVehicle item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
              setText(null);
            } else {
              setText(item.toString());
            }
          }
        });

    // Set up the vehicle combo box listener
    vehicleSelectionComboBox.setOnAction(
        (e) -> {
          final var selectedVehicle = vehicleSelectionComboBox.getValue();
          if (selectedVehicle != null) {
            populateVehicleFields(selectedVehicle);
          }
        });

    // Create the "Add new vehicle" checkbox
    final CheckBox addVehicleCheckBox = new CheckBox("Add new vehicle");
    // Checking the box disables the dropdown and enables and clears the fields, so saveCurrent
    // builds a new vehicle. Unchecking reloads the selected driver's vehicles. With no driver
    // picked, the fields stay enabled and the dropdown stays disabled.
    addVehicleCheckBox.setOnAction(
        (e) -> {
          final var isAddingNewVehicle = addVehicleCheckBox.isSelected();
          // Toggle the form fields
          vehicleFormFields.setDisable(!isAddingNewVehicle);

          // Update the vehicle combo box
          vehicleSelectionComboBox.setDisable(isAddingNewVehicle);

          if (isAddingNewVehicle) {
            // Clear the form fields
            clearVehicleFields();
          } else {
            // Restore the vehicle combo box with the selected driver's vehicles
            if (selectedDriver != null) {
              updateVehicleDropdown(selectedDriver);
            }
          }
        });

    // Add vehicle controls to the vehicle section
    vehicleSection = new VBox(5);
    vehicleSection
        .getChildren()
        .addAll(vehicleSelectionComboBox, addVehicleCheckBox, vehicleFormFields);

    // Initially disable the form fields
    vehicleFormFields.setDisable(true);

    // Add the vehicle section to the form
    formFields.add(new FormField("Vehicle", vehicleSection, "Select existing or add new vehicle."));

    formFields.add(new FormField("Payment", paymentOptionSelectionComboBox, null));
    formFields.add(new FormField("Paid", paidCheckBox, null));
    formFields.add(new FormField("Note", noteField, null));

    SimpleForm simpleForm = new SimpleForm(formFields);

    centerPanel.getChildren().add(simpleForm);

    final var hideButton =
        shortcutManager.createButton(
            new KeyCodeCombination(KeyCode.ESCAPE),
            "Cancel",
            () -> {
              // A null result tells the callback that nothing was added.
              StageCloseManager.close(stage);
              cb.call(null);
            },
            false);

    rowPanel.getChildren().addAll(saveCloseButton, hideButton);

    final var statusMessage =
        "Tip: Up/Down arrows to select in dropdowns.";
    southPanel.getChildren().add(shortcutManager.createStatusBar(statusMessage));

    stage.setTitle(String.format("Add Entry for %s", eventState.event.toString()));
    stage.setScene(scene);
    stage.show();

    // Focus starts on Name, the first field in the form.
    driverNameField.requestFocus();
  }
  private void setupDriverNameAutocomplete() {
    // Update competitor names list when text changes
    driverNameField
        .textProperty()
        .addListener(
            (obs, oldVal, newVal) -> {
              if (newVal == null || newVal.trim().isEmpty()) {
                competitorNamesPopup.hide();
                return;
              }
              // Update the competitor names list with filtered names
              updateCompetitorNamesList(newVal);

              // The popup opens only while the field has focus. Text set from a list pick, which
              // happens while the list holds focus, therefore does not reopen it.
              if (!competitorNamesList.getItems().isEmpty() && driverNameField.isFocused()) {
                showCompetitorNamesPopup();
              } else {
                competitorNamesPopup.hide();
              }
            });

    // Handle competitor names list selection
    competitorNamesList.setOnMouseClicked(
        (event) -> {
          final var selectedName = competitorNamesList.getSelectionModel().getSelectedItem();
          if (selectedName != null) {
            handleDriverNameSelection(selectedName);
            entryNumberField.requestFocus();
          }
        });

    // Handle keyboard navigation in competitor names list
    driverNameField.setOnKeyPressed(
        (event) -> {
          // Keys are intercepted only while the popup is showing; otherwise the field handles them
          // normally.
          if (competitorNamesPopup.isShowing()) {
            switch (event.getCode()) {
              case DOWN:
                int selectedIndex = competitorNamesList.getSelectionModel().getSelectedIndex();
                // With nothing selected the index is -1, so the first Down selects item 0. Down
                // stops at the last item and Up stops at the first. Both are consumed so the caret
                // does not move.
                if (selectedIndex < competitorNamesList.getItems().size() - 1) {
                  competitorNamesList.getSelectionModel().select(selectedIndex + 1);
                  competitorNamesList.scrollTo(selectedIndex + 1);
                }
                event.consume();
                break;
              case UP:
                selectedIndex = competitorNamesList.getSelectionModel().getSelectedIndex();
                if (selectedIndex > 0) {
                  competitorNamesList.getSelectionModel().select(selectedIndex - 1);
                  competitorNamesList.scrollTo(selectedIndex - 1);
                }
                event.consume();
                break;
              // Enter is consumed only when a name is actually picked; with no selection it passes
              // on.
              case ENTER:
                final var selectedName = competitorNamesList.getSelectionModel().getSelectedItem();
                if (selectedName != null) {
                  handleDriverNameSelection(selectedName);
                  entryNumberField.requestFocus();
                  event.consume();
                }
                break;
              // Tab is not consumed, so normal focus traversal still happens after the popup
              // hides.
              case TAB:
                competitorNamesPopup.hide();
                break;
              case ESCAPE:
                competitorNamesPopup.hide();
                event.consume();
                break;
            }
          }
        });

    // Hide dropdown when focus is lost, but with a small delay to allow for list selection
    driverNameField
        .focusedProperty()
        .addListener(
            (obs, oldVal, newVal) -> {
              // Focus loss schedules the hide after a 200 ms sleep on a separate thread, not the
              // FX thread, so a click on a list item can land first. The hide itself is posted
              // back with runLater because the popup may only be touched on the FX thread. If the
              // sleep is interrupted, the flag is restored and the hide still runs.
              if (!newVal) {
                // Small delay to allow for list selection if user clicks on a dropdown item
                new Thread(
                        () -> {
                          try {
                            Thread.sleep(200);
                          } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                          }
                          Platform.runLater(
                              () -> {
                                // Only hide if focus didn't move to the dropdown list
                                if (!competitorNamesList.isFocused()) {
                                  competitorNamesPopup.hide();
                                }
                              });
                        })
                    .start();
              } else if (!driverNameField.getText().trim().isEmpty()) {
                // Show dropdown when field gains focus and has content
                updateCompetitorNamesList(driverNameField.getText());
                if (!competitorNamesList.getItems().isEmpty()) {
                  showCompetitorNamesPopup();
                }
              }
            });
  }

  // Method to update the competitor names list based on filter text
  private void updateCompetitorNamesList(String filterText) {
    // Matching is a case-insensitive substring test, so "an" matches both "Dana" and "Andy". Order
    // follows competitorsById iteration. Two competitors with the same name both appear. The first
    // item is preselected so a single Enter picks it.
    final var items = FXCollections.<String>observableArrayList();
    final var filterLower = filterText.toLowerCase();

    // Find matching competitor names
    for (final var competitor : eventState.competitorsById.values()) {
      final var name = competitor.getName();
      if (name != null && name.toLowerCase().contains(filterLower)) {
        items.add(name);
      }
    }

    competitorNamesList.setItems(items);

    // Select first item if list is not empty
    if (!items.isEmpty()) {
      competitorNamesList.getSelectionModel().select(0);
    }
  }

  // Helper method to find a competitor by name
  private UICompetitor findCompetitorByName(String name) {
    if (name == null || name.isEmpty()) {
      return null;
    }

    for (final var competitor : eventState.competitorsById.values()) {
      if (name.equals(competitor.getName())) {
        return competitor;
      }
    }

    return null;
  }

  // Helper method to auto-fill form fields from a selected competitor
  private void autoFillFromCompetitor(UICompetitor competitor) {
    if (competitor == null) {
      return;
    }

    // Check if the competitor has previous entry information
    final var prevEntryInfo = competitor.getPreviousEntryInfo();
    if (prevEntryInfo != null) {
      // Auto-fill vehicle number if available
      final var vehicleNumber = prevEntryInfo.getVehicleNumber();
      if (vehicleNumber != null) {
        entryNumberField.setText(vehicleNumber.toString());
      }

      // Auto-fill competition class if available
      final var compClassId = prevEntryInfo.getClassId();
      if (compClassId != null) {
        // Find the class name from the ID
        for (final var compClass : eventState.compClasses) {
          if (Objects.equals(compClass.getId().id, compClassId)) {
            classSelectionComboBox.getSelectionModel().select(compClass.toString());
            break;
          }
        }
      }
    } else {
      // If no previous entry info, check if the competitor has any entries
      boolean entryFound = false;
      for (final var entry : eventState.entries) {
        final var driverName = entry.getDriverName(eventState);
        if (driverName != null && driverName.equals(competitor.getName())) {
          // Found an entry for this competitor, use the first one
          final var vehicleNumber = entry.getVehicleNumber();
          if (vehicleNumber != null) {
            entryNumberField.setText(vehicleNumber.toString());
          }

          final var compClassId = entry.getCompClassId();
          if (compClassId != null) {
            // Find the class name from the ID
            final var compClass = entry.getCompClass(eventState);
            if (compClass != null) {
              classSelectionComboBox.getSelectionModel().select(compClass.toString());
            }
          }
          entryFound = true;
          break;
        }
      }

      // If no entry found, check if the competitor has any vehicles
      if (!entryFound) {
        final var vehicles = competitor.getVehicles(eventState);
        if (vehicles != null && !vehicles.isEmpty()) {
          final var vehicle = vehicles.get(0);
          if (vehicle.getNumber() != null) {
            entryNumberField.setText(vehicle.getNumber().toString());
          }
        }
      }
    }
  }

  // Show the competitor names popup below the field
  private void showCompetitorNamesPopup() {
    // Converts the field's top-left corner to screen coordinates so the popup sits directly under
    // the field.
    final var point = driverNameField.localToScreen(0, 0);
    final var x = point.getX();
    final var y = point.getY() + driverNameField.getHeight();
    competitorNamesPopup.show(stage, x, y);
  }

  private void setupCoDriverNameAutocomplete() {
    // Update co-driver names list when text changes
    coDriverNameField
        .textProperty()
        .addListener(
            (obs, oldVal, newVal) -> {
              if (newVal == null || newVal.trim().isEmpty()) {
                coDriverNamesPopup.hide();
                return;
              }
              // Update the co-driver names list with filtered names
              updateCoDriverNamesList(newVal);

              if (!coDriverNamesList.getItems().isEmpty() && coDriverNameField.isFocused()) {
                showCoDriverNamesPopup();
              } else {
                coDriverNamesPopup.hide();
              }
            });

    // Handle co-driver names list selection
    coDriverNamesList.setOnMouseClicked(
        (event) -> {
          final var selectedName = coDriverNamesList.getSelectionModel().getSelectedItem();
          if (selectedName != null) {
            handleCoDriverNameSelection(selectedName);
            classSelectionComboBox.requestFocus();
          }
        });

    // Handle keyboard navigation in co-driver names list
    coDriverNameField.setOnKeyPressed(
        (event) -> {
          if (coDriverNamesPopup.isShowing()) {
            switch (event.getCode()) {
              case DOWN:
                int selectedIndex = coDriverNamesList.getSelectionModel().getSelectedIndex();
                if (selectedIndex < coDriverNamesList.getItems().size() - 1) {
                  coDriverNamesList.getSelectionModel().select(selectedIndex + 1);
                  coDriverNamesList.scrollTo(selectedIndex + 1);
                }
                event.consume();
                break;
              case UP:
                selectedIndex = coDriverNamesList.getSelectionModel().getSelectedIndex();
                if (selectedIndex > 0) {
                  coDriverNamesList.getSelectionModel().select(selectedIndex - 1);
                  coDriverNamesList.scrollTo(selectedIndex - 1);
                }
                event.consume();
                break;
              case ENTER:
                final var selectedName =
                    coDriverNamesList.getSelectionModel().getSelectedItem();
                if (selectedName != null) {
                  handleCoDriverNameSelection(selectedName);
                  classSelectionComboBox.requestFocus();
                  event.consume();
                }
                break;
              case TAB:
                coDriverNamesPopup.hide();
                break;
              case ESCAPE:
                coDriverNamesPopup.hide();
                event.consume();
                break;
            }
          }
        });

    // Hide dropdown when focus is lost, but with a small delay to allow for list selection
    coDriverNameField
        .focusedProperty()
        .addListener(
            (obs, oldVal, newVal) -> {
              if (!newVal) {
                // Small delay to allow for list selection if user clicks on a dropdown item
                new Thread(
                        () -> {
                          try {
                            Thread.sleep(200);
                          } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                          }
                          Platform.runLater(
                              () -> {
                                // Only hide if focus didn't move to the dropdown list
                                if (!coDriverNamesList.isFocused()) {
                                  coDriverNamesPopup.hide();
                                }
                              });
                        })
                    .start();
              } else if (!coDriverNameField.getText().trim().isEmpty()) {
                // Show dropdown when field gains focus and has content
                updateCoDriverNamesList(coDriverNameField.getText());
                if (!coDriverNamesList.getItems().isEmpty()) {
                  showCoDriverNamesPopup();
                }
              }
            });
  }

  // Method to update the co-driver names list based on filter text
  private void updateCoDriverNamesList(String filterText) {
    final var items = FXCollections.<String>observableArrayList();
    final var filterLower = filterText.toLowerCase();

    // Find matching competitor names
    for (final var competitor : eventState.competitorsById.values()) {
      final var name = competitor.getName();
      if (name != null && name.toLowerCase().contains(filterLower)) {
        items.add(name);
      }
    }

    coDriverNamesList.setItems(items);

    // Select first item if list is not empty
    if (!items.isEmpty()) {
      coDriverNamesList.getSelectionModel().select(0);
    }
  }

  // Helper method to auto-fill form fields from a selected competitor for co-driver
  private void autoFillFromCoDriverCompetitor(UICompetitor competitor) {
    if (competitor == null) {
      return;
    }

    // The co-driver has no separate vehicle fields, so nothing is auto-filled here
  }

  private void handleDriverNameSelection(String name) {
    driverNameField.setText(name);
    competitorNamesPopup.hide();

    // Auto-fill vehicle number and class if this is a previously entered competitor
    final var competitor = findCompetitorByName(name);
    // Replaced on every pick. It stays null for a name with no exact competitor match.
    selectedDriver = competitor; // Store the selected driver
    autoFillFromCompetitor(competitor);

    // Update vehicle dropdown based on selected competitor
    if (competitor != null) {
      updateVehicleDropdown(competitor);
    }
  }

  /**
   * A competitor with vehicles gets the first one preselected and shown read-only. A competitor
   * with none gets an empty, disabled dropdown and editable fields for a new vehicle.
   */
  private void updateVehicleDropdown(UICompetitor competitor) {
    final var items = FXCollections.<UIVehicle>observableArrayList();

    // Get the competitor's vehicles
    final var vehicles = competitor.getVehicles(eventState);
    if (vehicles != null && !vehicles.isEmpty()) {
      // Add all vehicles to the dropdown
      items.addAll(vehicles);
      vehicleSelectionComboBox.setItems(items);

      // Select the first vehicle by default
      vehicleSelectionComboBox.getSelectionModel().selectFirst();

      // Enable the combo box, disable the form fields and fill them from the selected vehicle
      vehicleSelectionComboBox.setDisable(false);
      vehicleFormFields.setDisable(true);
      final var selectedVehicle = vehicleSelectionComboBox.getValue();
      if (selectedVehicle != null) {
        populateVehicleFields(selectedVehicle);
      }
    } else {
      // If no vehicles, set an empty list
      vehicleSelectionComboBox.setItems(items);

      // Disable the combo box and enable the form fields
      vehicleSelectionComboBox.setDisable(true);
      vehicleFormFields.setDisable(false);
    }
  }

  /**
   * Null vehicle attributes become empty strings so the fields never show "null".
   */
  private void populateVehicleFields(UIVehicle vehicle) {
    if (vehicle != null) {
      vehicleColorField.setText(vehicle.getColor() != null ? vehicle.getColor() : "");
      vehicleYearField.setText(vehicle.getYear() != null ? vehicle.getYear().toString() : "");
      vehicleMakeField.setText(vehicle.getMake() != null ? vehicle.getMake() : "");
      vehicleModelField.setText(vehicle.getModel() != null ? vehicle.getModel() : "");
    }
  }

  private void clearVehicleFields() {
    vehicleColorField.clear();
    vehicleYearField.clear();
    vehicleMakeField.clear();
    vehicleModelField.clear();
  }

  private void handleCoDriverNameSelection(String name) {
    coDriverNameField.setText(name);
    coDriverNamesPopup.hide();

    autoFillFromCoDriverCompetitor(findCompetitorByName(name));
  }

  // Show the co-driver names popup below the field
  private void showCoDriverNamesPopup() {
    final var point = coDriverNameField.localToScreen(0, 0);
    final var x = point.getX();
    final var y = point.getY() + coDriverNameField.getHeight();
    coDriverNamesPopup.show(stage, x, y);
  }

  /**
   * Returns true only after the callback has received the entry. Any false return leaves the
   * window open with its input intact, so both save shortcuts close the stage only on success.
   */
  private boolean saveCurrent() {
    var rawVehicleNumber = TextIntegerFieldCellFactory.prepareRawValue(entryNumberField.getText());
    var vehicleNumber = TextIntegerFieldCellFactory.getValue(rawVehicleNumber);
    // A missing or unparseable number blocks the save.
    if (vehicleNumber == null) {
      return false;
    }

    var driverName = driverNameField.getText();
    for (final var entry : eventState.entries) {
      var existingDriverName = entry.getDriverName(eventState);
      if (existingDriverName != null) {
        existingDriverName = existingDriverName.toLowerCase();
      }
      // Duplicates match on the same parsed number and the same driver name, ignoring case. For
      // example, #42 "Sam Lee" matches an existing #42 "sam lee". The loop keeps going after a
      // confirmed match, so each matching entry asks again. Declining any prompt aborts the save.
      if (Objects.equals(entry.getVehicleNumber(), vehicleNumber)
          && Objects.equals(existingDriverName, driverName.toLowerCase())) {
        final var confirmCancel =
            new Alert(Alert.AlertType.CONFIRMATION);
        confirmCancel.setTitle("Confirm Duplicate Entry");
        confirmCancel.setHeaderText(String.format("Duplicate For #%s %s", vehicleNumber, driverName));
        confirmCancel.setContentText(
            String.format("There is already an entry with the number %s and name %s.\nContinue and add another with the same name and number?", vehicleNumber, driverName));
        final var result = confirmCancel.showAndWait();
        if (result.get() != ButtonType.OK) {
          return false;
        }
      }
    }

    // The raw text is stored alongside the parsed number.
    newEventEntry.setVehicleNumber(rawVehicleNumber, vehicleNumber);

    newEventEntry.setDriverName(driverName);
    // The driver ID is linked only if the field still holds exactly the name picked from the list.
    // If the text was edited afterwards, the entry carries just the typed name.
    if (selectedDriver != null && driverName.equals(selectedDriver.getName())) {
      newEventEntry.setDriverId(selectedDriver.getId());
    }

    if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
      newEventEntry.setCoDriverName(coDriverNameField.getText());
    }

    newEventEntry.setCompClassId(
        compClassOptionsProvider.getIdFromText(
            classSelectionComboBox.getSelectionModel().getSelectedItem()));

    // Determine which vehicle to use based on selection
    UIVehicle selectedVehicle = vehicleSelectionComboBox.getValue();
    UIVehicle vehicleToUse = null;
    boolean isNewVehicle = false;

    // An existing vehicle is used only while the vehicle form fields are disabled, which means
    // "Add new vehicle" is unchecked and a driver's vehicle was loaded. If the fields are enabled,
    // their text wins, even when the combo box still holds an earlier value.
    if (selectedVehicle != null && vehicleFormFields.isDisabled()) {
      // Use the selected existing vehicle from the dropdown
      vehicleToUse = selectedVehicle;
      newEventEntry.setVehicleId(selectedVehicle.getId());
      // This is an existing vehicle, not a new one
      isNewVehicle = false;
    } else if (!(vehicleColorField.getText().isBlank()
            && vehicleMakeField.getText().isBlank()
            && vehicleModelField.getText().isBlank()
            && vehicleYearField.getText().isBlank())) {
      // Create a new vehicle from form fields if they're not empty
      final var year = TextIntegerFieldCellFactory.parse(vehicleYearField.getText());
      // A blank year is allowed and saved as null; non-blank text that does not parse blocks the
      // save.
      if (year == null && !vehicleYearField.getText().isBlank()) {
        return false; // its Invalid Number dialog says why
      }
      final var createVehicleSchema = new CreateVehicleSchema();
      createVehicleSchema.color(vehicleColorField.getText());
      createVehicleSchema.make(vehicleMakeField.getText());
      createVehicleSchema.model(vehicleModelField.getText());
      createVehicleSchema.year(year);
      // The new vehicle gets a fresh local ID. The entry references that ID before the callback,
      // so the caller can save both together.
      vehicleToUse = new UIVehicle(createVehicleSchema, ID.createLocal());
      newEventEntry.setVehicleId(vehicleToUse.getId());
      // This is a new vehicle created from form fields
      isNewVehicle = true;
    }

    newEventEntry.setPaymentOptionId(
        paymentOptionsProvider.getIdFromText(
            paymentOptionSelectionComboBox.getSelectionModel().getSelectedItem()));
    newEventEntry.setIsPaid(paidCheckBox.isSelected());

    // An empty note leaves the entry's note unset rather than storing an empty string.
    // Whitespace-only text is still stored.
    if (!noteField.getText().isEmpty()) {
      newEventEntry.setNote(noteField.getText());
    }

    // Pass both the new entry and the new vehicle (if any) to the callback
    cb.call(new AddEntryResult(newEventEntry, vehicleToUse, isNewVehicle));
    return true;
  }

  /**
   * Result class that contains both the new entry and optionally a new vehicle that was created
   * during the entry save process.
   */
  public static class AddEntryResult {
    /** The newly created entry */
    public UIEventEntry newEntry;

    /** The newly created vehicle, or null if no new vehicle was created */
    public UIVehicle newVehicle;

    /** Whether the newVehicle field contains a newly created vehicle that needs to be saved */
    public boolean isNewVehicle;

    /**
     * When an existing vehicle is chosen, newVehicle holds that vehicle and isNewVehicle is false.
     * newVehicle is null only when no vehicle was selected and all four vehicle fields were blank.
     * Callers must check isNewVehicle before saving the vehicle.
     */
    public AddEntryResult(UIEventEntry newEntry, UIVehicle newVehicle, boolean isNewVehicle) {
      this.newEntry = newEntry;
      this.newVehicle = newVehicle;
      this.isNewVehicle = isNewVehicle;
    }
  }
}
