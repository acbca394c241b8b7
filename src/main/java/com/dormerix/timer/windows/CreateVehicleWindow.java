/*
 * Shows a small form for a vehicle's color, year, make and model. Add or Enter builds a vehicle
 * from it with a locally created ID, closes the window and passes the vehicle to the callback
 * given at construction, while Cancel closes without calling it.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class CreateVehicleWindow
{
    private final Stage stage;
    private final TextField colorField;
    private final TextField makeField;
    private final TextField modelField;
    private final TextField yearField;
    /**
     * Receives each saved vehicle; it is called after the stage has closed.
     */
    private final Callback<UIVehicle> cb;

    public CreateVehicleWindow(Callback<UIVehicle> cb)
    {
        this.cb = cb;
        stage = new Stage();
        HBox buttonBox = new HBox(10);
        Button addButton = new Button("Add");
        Button cancelButton = new Button("Cancel");
        buttonBox.getChildren().addAll(addButton, cancelButton);

        VBox fieldBox = new VBox(10);
        Label colorLabel = new Label("Color:");
        colorField = new TextField();
        fieldBox.getChildren().addAll(colorLabel, colorField);

        Label yearLabel = new Label("Year:");
        yearField = new TextField();
        // Filters the inserted text of each edit: typing or pasting "2019" passes and "20a" is
        // rejected as a whole. A deletion inserts "", which matches \d*, so deletions always pass.
        UnaryOperator<TextFormatter.Change> digitsOnly = change ->
        {
            String text = change.getText();
            if (text.matches("\\d*")) // Allow only digits
            {
                return change;
            }
            return null; // Reject the change if not a digit
        };
        yearField.setTextFormatter(new TextFormatter<String>(digitsOnly));
        fieldBox.getChildren().addAll(yearLabel, yearField);

        Label makeLabel = new Label("Make:");
        makeField = new TextField();
        fieldBox.getChildren().addAll(makeLabel, makeField);

        Label modelLabel = new Label("Model:");
        modelField = new TextField();
        fieldBox.getChildren().addAll(modelLabel, modelField);

        fieldBox.getChildren().addAll(buttonBox);

        BorderPane pane = new BorderPane();
        pane.setCenter(fieldBox);
        pane.setPadding(new Insets(10));

        Scene scene = new Scene(pane, 400, 300);

        // Enter saves from anywhere in the scene, the same as Add.
        new ShortcutManager(scene).add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER), "Save", this::save));

        addButton.setOnAction(event ->
        {
            save();
        });

        cancelButton.setOnAction(event ->
        {
            StageCloseManager.close(stage);
        });

        stage.setTitle("Create Vehicle");
        stage.setScene(scene);
    }

    /**
     * Copies all four fields into a schema as they are, so a blank color, make or model is passed
     * on as an empty string.
     */
    private void save()
    {
        CreateVehicleSchema schema = new CreateVehicleSchema();
        schema.color(colorField.getText());
        schema.make(makeField.getText());
        schema.model(modelField.getText());
        // An empty year becomes null; otherwise the digits are parsed, so "2019" gives 2019. A
        // digit run too long for an int, such as "99999999999", makes parseInt throw before the
        // window closes.
        schema.year(!yearField.getText().isEmpty() ? Integer.parseInt(yearField.getText()) : null);

        UIVehicle vehicle = new UIVehicle(schema, ID.createLocal());

        // The window closes before the callback runs.
        StageCloseManager.close(stage);

        cb.call(vehicle);
    }

    /**
     * Shows and raises the window; the constructor alone displays nothing.
     */
    public void showWindow()
    {
        stage.show();
        stage.toFront();
    }
}
