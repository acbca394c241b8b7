/*
 * Signs a device in by sending the typed device code to the API to get a token. The Sign in button
 * and the Enter shortcut both call login, which disables the button so only one request is pending
 * at a time. On success the code and token are saved to global state, and a confirmation alert is
 * shown before the success callback runs. A failure, whether thrown at once or reported later by
 * the callback, re-enables the button and shows an error dialog.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class LoginWindow {
	private final Button loginButton;
	private final TextField deviceCodeField;
	private final EmptyCallback successCB;
	
	public final Stage stage;
	
	public LoginWindow(Application application, EmptyCallback successCB) {
		stage = StageProvider.createStage();
		
		this.successCB = successCB;
		
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(25, 25, 25, 25));
		
		Text scenetitle = new Text("Welcome to Apex Lap Systems Timing");
		grid.add(scenetitle, 0, 0, 2, 1);
		
		Label deviceCodeLabel = new Label("Device Code:");
		grid.add(deviceCodeLabel, 0, 1);
		
		deviceCodeField = new TextField();
		grid.add(deviceCodeField, 1, 1);
		
		Hyperlink getNewDeviceCodeLink = new Hyperlink("Get a new device code.");
		// Opens the device-code page in the system browser through the application's host
		// services.
		getNewDeviceCodeLink.setOnAction((event) -> {
			application.getHostServices().showDocument("https://apexlap.example/organizer/work?ns=timing_device");
		});
		grid.add(getNewDeviceCodeLink, 1, 2);
				
		loginButton = new Button("Sign in");
		loginButton.setOnAction((ActionEvent e) -> {
			login();
		});
		
		HBox hbBtn = new HBox(10);
		hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
		hbBtn.getChildren().add(loginButton);
		grid.add(hbBtn, 1, 4);
				
		Scene scene = new Scene(grid);

		stage.setTitle("Login to Apex Lap Systems");
		stage.setScene(scene);
		stage.show();
		
		ShortcutManager sm = new ShortcutManager(scene);
		// Enter runs the same login path as the button, so the disabled check at the start of
		// login is what stops a second request while one is pending.
		sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER), "Login", this::login));
	}
	
	private void login() {
		if (loginButton.isDisabled()) {
			return; // Enter while a sign-in is pending
		}
		// Only the failure paths re-enable the button, so after a successful sign-in it stays
		// disabled.
		loginButton.setDisable(true);
		// Clears any error dialog left over from an earlier failed attempt before trying again.
		hideError();
		
		try {
			// The code is read once here, so the value saved on success is the one that was sent,
			// even if the field is edited while the request runs.
			final String deviceCode = deviceCodeField.getText();
			API.instance.dormerixApiDeviceApiCreateTokenAsync(deviceCode, new ApiCallback<CreateTokenSchema>() {
				public void onUploadProgress(long bytesRead, long contentLength, boolean done) {

				}
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

				}
				// Global state is updated and saved directly here, but all UI work is passed to
				// the FX thread with runLater.
				public void onSuccess(CreateTokenSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
					GlobalState.getInstance().deviceCode = deviceCode;
					GlobalState.getInstance().token = result.getToken();
					GlobalState.getInstance().isAuthenticated = true;
					GlobalState.getInstance().save();
					
					Platform.runLater(() -> {
						Alert alert = new Alert(Alert.AlertType.INFORMATION);
						alert.setTitle("Logged In");
						alert.setHeaderText("You're Logged In");
						alert.setContentText("You're now logged in. You won't have to enter this information again unless you logout.");
						// showAndWait blocks until the user dismisses the alert, so successCB runs
						// only after that.
						alert.showAndWait();
						
						successCB.call();
					});				
				}
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					Platform.runLater(() -> {
					// The button is re-enabled on the FX thread so the user can correct the code
					// and retry.
					loginButton.setDisable(false);
					
					showError();
					});
				}
			});
		} catch (ApiException e) {
			// The request never started here, so there is no callback to rely on and the button is
			// restored at once.
			loginButton.setDisable(false);
			e.printStackTrace();
			
			showError();
		}
	}
	
	private void hideError() {
		ErrorDialog.hideLast();
	}
	
	private void showError() {
		ErrorDialog.showAndWait("Error", "Login Failure", "You failed to login. Check that your code is correct, hasn't been used before, and that you're online.");
	}
}
