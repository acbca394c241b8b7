/*
 * Lazily created process-wide holder that maps each timing device type to its live
 * TimingInterface, so AutoTimingConfig reuses one device per type.
 */
package com.dormerix.timer.auto_timing;

import java.util.HashMap;
import java.util.Map;

public class DeviceHolder {
	private final Map<TimingDeviceType, TimingInterface> devices = new HashMap<>(1);
	private static DeviceHolder instance;

	private DeviceHolder() {}

	public static DeviceHolder getInstance() {
		if (instance == null) {
			instance = new DeviceHolder();
		}
		return instance;
	}

	/**
	 * Closes each non-null device, then empties the map so the next lookup builds a fresh device.
	 */
	public void clearAndCloseAll() {
		for (TimingInterface ti : devices.values()) {
			if (ti != null) {
				ti.close();
			}
		}
		devices.clear();
	}

	public boolean hasDevice(TimingDeviceType type) {
		return devices.containsKey(type);
	}

	public TimingInterface get(TimingDeviceType type) {
		return devices.get(type);
	}

	public void set(TimingDeviceType type, TimingInterface timingInterface) {
		devices.put(type, timingInterface);
	}
}
