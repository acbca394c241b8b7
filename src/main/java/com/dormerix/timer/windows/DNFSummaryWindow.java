/*
 * Builds and at once shows a window that lists DNFs per summary group, with one titled table per
 * group giving each entry's readable text and its DNF count. In preview mode the texts say "will
 * be added", and Apply runs the given callback before closing while Cancel only closes. Otherwise
 * the texts say "were added" and a single Close button is shown.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class DNFSummaryWindow
{
    /**
     * Informational mode: no Apply or Cancel buttons and no callback.
     */
    public DNFSummaryWindow(EventState eventState, List<DNFFiller.DNFSummary> summary)
    {
        this(eventState, summary, false, null);
    }

    /**
     * Constructing the window shows it, so callers need no further call. applyCB may be null and
     * is used only when showApplyCancelButtons is true.
     */
    public DNFSummaryWindow(EventState eventState, List<DNFFiller.DNFSummary> summary, boolean showApplyCancelButtons, Runnable applyCB)
    {
        Stage stage = new Stage();

        BorderPane root = new BorderPane();

        VBox content = new VBox(10);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20));

        Scene scene = new Scene(root, 600, 400);

        String description = showApplyCancelButtons ? "The following DNFs will be added:" : "The following DNFs were automatically added:";
        Text header = new Text(description);
        header.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        content.getChildren().add(header);

        // Escape closes the stage directly through stage.close in either mode, without running
        // applyCB.
        new ShortcutManager(scene).add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", stage::close));

        // Each summary adds its own label and table, so an empty list shows only the header and
        // buttons.
        for (var sum : summary)
        {
            VBox mainDivision = new VBox(10);
            mainDivision.getChildren().add(new Label(sum.title));

            TableView<DNFFiller.DNFSummaryForEntry> table = new TableView<>();
            TableColumn<DNFFiller.DNFSummaryForEntry, String> column1 = new TableColumn<>("Entry");
            // Values are computed when a cell asks for them and never signal changes, so the text
            // reflects eventState when the cell renders.
            column1.setCellValueFactory(cellData ->
            {
                return new ObservableValueBase<>()
                {
                    @Override
                    public String getValue()
                    {
                        return cellData.getValue().entry.toReadable(eventState);
                    }
                };
            });
            column1.setMinWidth(200);
            table.getColumns().add(column1);

            TableColumn<DNFFiller.DNFSummaryForEntry, String> column2 = new TableColumn<>(showApplyCancelButtons ? "DNFs to Add" : "DNFs Added");
            column2.setCellValueFactory(cellData ->
            {
                return new ObservableValueBase<>()
                {
                    @Override
                    public String getValue()
                    {
                        // The count is shown as plain text; for example, 3 becomes "3".
                        return Integer.toString(cellData.getValue().dnfsAdded);
                    }
                };
            });
            column2.setMinWidth(50);
            table.getColumns().add(column2);

            // Wraps the summary's list, so the table shows those entries in their given order.
            table.setItems(FXCollections.observableList(sum.summaryForEntries));

            mainDivision.getChildren().add(table);

            content.getChildren().add(mainDivision);
        }

        if (showApplyCancelButtons)
        {
            Button applyButton = new Button("Apply Changes");
            applyButton.setOnAction(event ->
            {
                // A null callback only closes the window, the same as Cancel.
                if (applyCB != null) applyCB.run();
                StageCloseManager.close(stage);
            });

            Button cancelButton = new Button("Cancel");
            cancelButton.setOnAction(event -> StageCloseManager.close(stage));

            HBox buttonBox = new HBox(10);
            buttonBox.setAlignment(Pos.CENTER);
            buttonBox.getChildren().addAll(applyButton, cancelButton);
            content.getChildren().add(buttonBox);
        } else
        {
            Button closeButton = new Button("Close");
            closeButton.setOnAction(event -> StageCloseManager.close(stage));
            content.getChildren().add(closeButton);
        }

        root.setCenter(content);

        // The title uses the event's toString.
        stage.setTitle("DNF Summary For " + eventState.event.toString());

        stage.setScene(scene);

        stage.show();
    }
}
