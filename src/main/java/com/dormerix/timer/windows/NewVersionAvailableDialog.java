/*
 * Turns the given releases into changelog text and shows it in a blocking information alert. If
 * the user picks the download button, it opens the download page through the application's host
 * services and then exits the JavaFX platform.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.ReleaseSchema;

import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class NewVersionAvailableDialog {
	
	public static void show(Application app, List<ReleaseSchema> versions) {
		// Format the new version data
		StringBuilder releaseNotes = new StringBuilder();
        for (ReleaseSchema version : versions) {
        	// Releases with empty notes add no header at all.
        	if (!version.getNotes().isEmpty()) {
        		releaseNotes.append(String.format("---- Version %s ----\n", version.getVersion()));
        		
        		// Each note line gets a "- " prefix unless it already starts with "-": "Fixed
        		// crash" becomes "- Fixed crash", while "-Fix" stays as it is.
        		for (String note: version.getNotes().split("\n")) {
        			if (!note.startsWith("-")) {
        				note = "- " + note;
        			}
        			
        			releaseNotes.append(note)
        						.append("\n");
        		}
        		
        		releaseNotes.append("\n");
        	}
        }
        
        // Create an alert 
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("New Version Available");
        alert.setHeaderText("A new version of Lapwing Timer is available!");
        
        VBox content = new VBox(10);
        Label descriptionLabel = new Label("Here's a list of changes since your version:");
        TextArea changelogArea = new TextArea(releaseNotes.toString());
        changelogArea.setEditable(false);
        changelogArea.setWrapText(true);
        
        // Fitting the scroll pane to width and giving it a preferred height of 200 keeps a long
        // changelog scrollable inside the alert.
        ScrollPane scroll = new ScrollPane(changelogArea);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(200);
        
        content.getChildren().addAll(descriptionLabel, scroll);
        alert.getDialogPane().setContent(content);
        
        ButtonType downloadType = new ButtonType("Exit & Download");
        ButtonType closeType = ButtonType.CLOSE;
        alert.getButtonTypes().setAll(downloadType, closeType);
        
        Optional<ButtonType> result = alert.showAndWait();
        
        if (result.isPresent()) {
        	if (result.get() == downloadType) {
        		app.getHostServices().showDocument("https://lapwing-timer.example/download");
        		// Exit is posted with runLater, so the platform shuts down after the current
        		// handler returns.
        		Platform.runLater(() -> {
        			Platform.exit();
        		});
        	} else {
        		// Close, or dismissing the alert, just closes it without exiting.
        		alert.close();
        	}
        } else {
        	alert.close();
        }
	}
}
