/*
 * Keeps one application-wide map from port name to SerialPort, created lazily on the first
 * getInstance call, so code that opens a port can register it and other code can find it later by
 * the same name.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.dormerix.timer.Logger;

import java.util.HashMap;
import java.util.Map;

// Stores ports at the application level so they can be found later by name
public class PortHolder {
    private final Map<String, SerialPort> ports = new HashMap<>(1);
    private static PortHolder instance;

    private PortHolder () {
    }

    public static PortHolder getInstance() {
        if (instance == null) {
            instance = new PortHolder();
        }
        return instance;
    }

    public boolean hasPort(String name) {
        return ports.containsKey(name);
    }

    /**
     * Returns null for a name that was never set.
     */
    public SerialPort get(String name) {
        return this.ports.get(name);
    }

    public void set(String name, SerialPort port) {
        // A port that is not open is still stored after the warning, and a second set under the
        // same name replaces the earlier port; a null port throws here before anything is stored.
        if (!port.isOpen()) {
            Logger.log("PortHolder", String.format("Warning: setup port %s which is not open.", name));
        }
        this.ports.put(name, port);
    }
}
