/*
 * Builds and immediately shows a non-modal information window: a bold title, the version string
 * from VersionProvider, a description and contact text stacked in a centred VBox, and a Close
 * button. All of the work happens in the constructor, so creating an AboutWindow is what opens it,
 * and no reference to the stage is kept. Both the Close button and the Escape shortcut close that
 * same stage.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.ShortcutManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class AboutWindow {

    public AboutWindow() {
        final var stage = new Stage();
        final var pane = new BorderPane();
        final var contentBox = new VBox(10);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setPadding(new Insets(20));

        // The scene is fixed at 400 by 300, so the description and contact labels wrap their text
        // to fit that width instead of widening the window.
        final var scene = new Scene(pane, 400, 300);

        // Title
        final var title = new Text("Sideways Data Timer");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 20));

        // Version
        final var version = new Label(String.format("Version: %s", VersionProvider.getVersion()));

        // Description
        final var description = new Label("The Sideways Data Timer is a hybrid offline/online system with combined registration and live timing capabilities.");
        description.setWrapText(true);

        // Contact Information
        final var contact = new Label("Contact us at:\nEmail: support@timer.example\nPhone: +1 555 010 0000");
        contact.setWrapText(true);

        // Close Button
        final var closeButton = new Button("Close");
        closeButton.setOnAction(event -> StageCloseManager.close(stage));

        // The ShortcutManager is not stored; only its Escape binding on this scene is needed.
        new ShortcutManager(scene).add(
                new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE),
                        "Close", stage::close));

        // The order passed to addAll is the top-to-bottom order in which the items appear.
        contentBox.getChildren().addAll(title, version, description, contact, closeButton);

        pane.setCenter(contentBox);
        stage.setTitle("About DormeRix");
        stage.setScene(scene);
        // show returns at once rather than waiting, so the constructor finishes while the window
        // stays open.
        stage.show();
    }
}
