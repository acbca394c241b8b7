/*
 * Process-wide singleton holding authentication data, the event list, the auto-timing
 * configuration and two event buses, stored under one fixed persist name. getInstance loads it
 * lazily on first use, and loadFromDisk replaces the static instance each time it is called.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.fs.Persist;
import com.dormerix.timer.objects.UIEvent;

import java.util.List;

public class GlobalState {
    private static GlobalState instance;
    /**
     * Buses are marked transient and created anew with each instance, so subscribers stay tied to
     * the instance they subscribed on.
     */
    public final transient EventBus<AppEvent> eventBus = new EventBus<>();
    public final transient EventBus<AutoTimingConfig> timingConfigEventBus = new EventBus<>();
    private static final Persist<GlobalState> persist = new Persist<>("dormerix-authstate", GlobalState.class);
    private static final String PERSIST_NAME = "default";
    public boolean isAuthenticated = false;
    public String deviceCode;
    public String token;
    public List<UIEvent> events;
    public AutoTimingConfig autoTimingConfig;

    /**
     * Replaces the static instance every time it is called; objects returned earlier keep working
     * but stop being the one getInstance returns, and so do their event buses.
     */
    public static GlobalState loadFromDisk() {
        instance = persist.load(PERSIST_NAME);
        if (instance == null) {
            instance = new GlobalState();
        }
        return instance;
    }

    /**
     * A Throwable thrown while loading falls back to a fresh default instance instead of
     * propagating.
     */
    public static GlobalState getInstance() {
        if (instance == null) {
            try {
                loadFromDisk();
            } catch (Throwable t) {
                Logger.log("AuthState", "Could not load data - loading defaults.", t);
                instance = new GlobalState();
            }
        }
        return instance;
    }

    public void save() {
        persist.save(this, PERSIST_NAME, false);
    }

    /**
     * Same save as save but with an extra true flag passed to persist.save.
     */
    public void saveAndWait() {
        persist.save(this, PERSIST_NAME, false, true);
    }
}
