/*
 * Checks Reset & Logout fired from the Select Event window's menu. The login is cleared in memory
 * and on disk, the downloaded event's file is deleted, and the login window replaces the event
 * selection.
 */
package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.SelectEventWindow;

import java.nio.file.Files;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LogoutTest {
    @Test
    void resetAndLogoutForgetsTheLoginAndTheEventsAndShowsTheLogin() throws Exception {
        Desk.startWithEvent();
        // The event file must exist first, so its absence afterwards shows that Logout deleted it.
        Desk.waitFor(() -> FileSystem.getFile("dormerix-event-1.json").exists());
        Desk.onFx(() -> {
            // The login window that startProgram opened is closed here, so the last check finds
            // the one Logout opens.
            StageCloseManager.close(Desk.window("Login to Apex Lap Systems").orElseThrow());
            new SelectEventWindow(state -> {}).showWindow();
            return null;
        });
        Stage selectEvent = Desk.window("Select Event").orElseThrow();

        Desk.onFx(() -> {
            Desk.menuItem(selectEvent, "Reset & Logout").fire();
            return null;
        });

        assertFalse(GlobalState.getInstance().isAuthenticated);
        assertNull(GlobalState.loadFromDisk().token);
        assertFalse(Files.readString(FileSystem.getFile("dormerix-authstate-default.json").toPath()).contains(Desk.DEVICE_CODE));
        assertFalse(FileSystem.getFile("dormerix-event-1.json").exists());
        assertFalse(selectEvent.isShowing());
        assertTrue(Desk.window("Login to Apex Lap Systems").isPresent());
    }
}
