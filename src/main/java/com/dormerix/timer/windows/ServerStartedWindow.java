/*
 * Shows a small window with the running server's URL, in a read-only field sized to fit the whole
 * address, plus a Close button. The window is built and shown in the constructor.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ServerStartedWindow {
    public ServerStartedWindow(String url) {
        Stage stage = StageProvider.createStage();
        BorderPane pane = new BorderPane();

        pane.setTop(new Label("The server is now running. You can share the below URL to access timing on your " +
                "local network."));

        List<FormField> formFields = new ArrayList<>(1);

        // Measure the width of the URL text
        TextField tf = new TextField(url);
        tf.setEditable(false);
        Text helper = new Text(url);
        helper.setFont(tf.getFont()); // match font
        helper.applyCss();
        tf.setPrefWidth(helper.getLayoutBounds().getWidth() + 20); // add padding

        formFields.add(new FormField("Server URL", tf, null));

        pane.setCenter(new SimpleForm(formFields));

        Button close = new Button("Close");
        close.setOnAction(actionEvent -> {
            StageCloseManager.close(stage);
        });

        pane.setBottom(new HBox(10, close));

        pane.setPadding(new Insets(10));

        // The scene is given no fixed size, so it takes the preferred size of its content,
        // including the widened field.
        Scene scene = new Scene(pane);
        stage.setTitle("Server Started");
        stage.setScene(scene);
        stage.show();
    }
}
