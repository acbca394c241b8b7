/*
 * Starts the program once for the whole class. The tests check the first window shown when signed
 * out and with a saved login, and the notice of a newer release.
 */
package com.dormerix.timer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {
    @BeforeAll
    static void start() throws Exception {
        Desk.startProgram();
    }

    @Test
    void withoutSavedLoginTheLoginWindowShows() throws Exception {
        assertTrue(Desk.window("Login to Apex Lap Systems").isPresent());
    }

    @Test
    void withASavedLoginTheEventSelectionShows() throws Exception {
        Desk.signIn(Desk.DEVICE_CODE);
        Desk.onFx(() -> {
            new DormeRixApplication().start(new Stage());
            return null;
        });
        assertTrue(Desk.window("Select Event").isPresent());
    }

    @Test
    void aNewerReleaseIsAnnounced() throws Exception {
        // The notice comes later than start, so the test polls for it for up to 20 seconds.
        Desk.waitFor(() -> Desk.window("New Version Available").isPresent());
    }
}
