/*
 * Shows a window once the on-site server is running. It holds a read-only field with the server's
 * URL, sized to fit it, a list view fed by the server's log list, and a Close button. The
 * constructor does all the wiring and shows the stage itself, so creating the object is enough to
 * display it.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ServerStatusWindow {

    public ServerStatusWindow(OnSiteServer server) {
        Stage stage = StageProvider.createStage();
        BorderPane layout = new BorderPane();
        layout.setTop(new Label("The server is now running. You can share the below URL to access timing on your local network."));

        List<FormField> formFields = new ArrayList<>(1);
        String url = server.getURL();
        var urlField = new TextField(url);
        urlField.setEditable(false);
        // This Text node is never added to the scene. It only measures the URL's rendered width in
        // the field's font, and the field's preferred width is set to that width plus 20 pixels so
        // the whole URL can be seen.
        Text text = new Text(url);
        text.setFont(urlField.getFont());
        text.applyCss();
        urlField.setPrefWidth(text.getLayoutBounds().getWidth()+20);
        // No description text is passed for this field, unlike the hinted fields in the other
        // forms.
        formFields.add(new FormField("Server URL", urlField, null));

        var form = new SimpleForm(formFields);

        var logs = new ListView<String>();
        // The list view is given the server's own observable list, so lines the server appends
        // show up here while the window is open.
        logs.setItems(server.logs);
        layout.setCenter(new VBox(
               10,
               form,
               new VBox(5, new Label("Logs"), logs)
        ));

        Button closeButton = new Button("Close");
        closeButton.setOnAction((e) -> StageCloseManager.close(stage));
        HBox buttons = new HBox(10, closeButton);
        buttons.setPadding(new Insets(10, 0, 0, 0));
        layout.setBottom(buttons);
        layout.setPadding(new Insets(10));

        Scene dialogScene = new Scene(layout);
        stage.setTitle("Server Started");
        stage.setScene(dialogScene);
        stage.show();
    }
}
