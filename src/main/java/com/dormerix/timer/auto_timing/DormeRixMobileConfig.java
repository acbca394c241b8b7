/*
 * Holds the start and finish device ids chosen for phone timing and stores them under a fixed key
 * and version tag; when load returns null, a new instance with both ids null is used.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.fs.Persist;

public class DormeRixMobileConfig {
    private static final com.dormerix.timer.fs.Persist<DormeRixMobileConfig> persist = new Persist<>("dormerix-mobile-config", DormeRixMobileConfig.class);
    private static final String VERSION = "v1";

    public Long startTriggerDeviceId = null;
    public Long finishTriggerDeviceId = null;

    public static DormeRixMobileConfig loadFromDiskOrCreateDefault() {
        DormeRixMobileConfig c = persist.load(VERSION);
        if (c != null) return c;
        return new DormeRixMobileConfig();
    }

    public void save() {
        persist.save(this, VERSION, false);
    }
}
