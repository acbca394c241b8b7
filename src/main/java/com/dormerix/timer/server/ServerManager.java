/*
 * Starts an on-site server on the first port from 80 to 9999 that it can start on, trying each
 * port in turn.
 */
package com.dormerix.timer.server;

import com.dormerix.timer.state.EventState;

import java.net.BindException;

public class ServerManager {
    public static OnSiteServer create(EventState eventState) {
        int startPort = 80;
        int endPort = 9999;
        OnSiteServer onSiteServer = null;
        // The loop stops at the first successful start. A BindException moves on to the next port.
        // Any other failure drops that instance and also moves on.
        for (int port = startPort; port <= endPort; port++) {
            onSiteServer = new OnSiteServer(eventState, port);
            try {
                onSiteServer.start();
                System.out.println("Server found available port on " + port);
                break;
            } catch (BindException e) {
                // Port is unavailable
                System.out.println("Port " + port + " is unavailable, trying next...");
            } catch (Exception e) {
                // Other potential issues
                System.err.println("Error while starting server on port " + port + ": " + e.getMessage());
                onSiteServer = null;
            }
        }
        if (onSiteServer == null) {
            System.err.println("No available ports in the range.");
            return null;
        }
        return onSiteServer;
    }
}
