package com.dormerix.timer;

import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.GlobalState;

import java.io.File;

import javafx.stage.Stage;

public class Logout {
    // Forgets the saved login and the downloaded events, then shows the login window in place of this one.
    public static void resetAndLogout(Stage stage) {
        GlobalState state = GlobalState.getInstance();
        state.isAuthenticated = false;
        state.deviceCode = null;
        state.token = null;
        state.events = null;
        state.saveAndWait();

        File[] eventFiles = FileSystem.getFile("").listFiles((dir, name) -> name.startsWith("dormerix-event-"));
        if (eventFiles != null) {
            for (File file : eventFiles) {
                if (!file.delete()) {
                    Logger.log("Logout", "Could not delete " + file.getPath());
                }
            }
        }

        // Open the login window first: closing the last window ends the program.
        DormeRixApplication.doLogin();
        StageCloseManager.close(stage);
    }
}
