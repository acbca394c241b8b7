/*
 * Holds the settings for an automatic timing device and turns them into a TimingInterface.
 * getTimingInterface first looks in the shared DeviceHolder, keyed only by device type, and
 * otherwise builds the matching subclass and stores it there. Later calls therefore reuse the same
 * instance even if portPath or the timing limits have changed. The remaining methods report what
 * the chosen type supports.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;

import java.util.Objects;

@SuppressWarnings("unused")
public class AutoTimingConfig {
    public TimingDeviceType type;
    public String portPath;
    public Integer minTimeMS;
    public Integer debounceTimeMS;

    public AutoTimingConfig() {
    }

    /**
     * Field-by-field copy; every field holds an enum, String or Integer, so the copy shares no
     * mutable state.
     */
    public AutoTimingConfig(AutoTimingConfig other) {
        this.type = other.type;
        this.portPath = other.portPath;
        this.minTimeMS = other.minTimeMS;
        this.debounceTimeMS = other.debounceTimeMS;
    }

    public TimingInterface getTimingInterface() {
        DeviceHolder deviceHolder = DeviceHolder.getInstance();
        if (deviceHolder.hasDevice(type)) {
            return deviceHolder.get(type);
        }

        Logger.log("AutoTimingConfig", "Instantiating timing device of type " + this.type);
        // The result is cached even when null, so a null or unsupported type makes later calls
        // return null from the cache instead of retrying.
        TimingInterface ti = createTimingInterface(this);
        deviceHolder.set(type, ti);
        return ti;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoTimingConfig that = (AutoTimingConfig) o;

        // Enum constants compare by identity; the other fields go through Objects.equals, so two
        // nulls count as equal.
        if (type != that.type) return false;
        if (!Objects.equals(portPath, that.portPath)) return false;
        if (!Objects.equals(minTimeMS, that.minTimeMS)) return false;
        return Objects.equals(debounceTimeMS, that.debounceTimeMS);
    }

    private TimingInterface createTimingInterface(AutoTimingConfig timingConfig) {
        if (type == null) {
            return null;
        }

        return switch (type) {
            case FARMTEK_POLARIS -> new FarmTekPolaris(timingConfig);
            case MICROGATE_RT_PRO -> new MicroGateRTPro(timingConfig);
            case JA_CIRCUITS -> new JACircuits(timingConfig);
            case RACE_AMERICA -> new RaceAmericaTimer(timingConfig);
            case RACE_AMERICA_T_LINK -> new RaceAmericaTLinkTimer(timingConfig);
            case SIDEWAYS_DATA_MOBILE -> new DormeRixMobile(timingConfig);
            // A type not listed above prints to stderr and produces null.
            default -> {
                System.err.println("Unsupported timing type: " + type);
                yield null;
            }
        };
    }

    public boolean hasCustomUI() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    public boolean supportsStartFinishEvents() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE || type == TimingDeviceType.RACE_AMERICA_T_LINK;
    }

    public boolean supportsManualStartStop() {
        // Only the DormeRixMobile can currently do this.
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    // Returns true if this timing device uses a local port connection.
    public boolean usesLocalPorts() {
        // Sideways Data Mobile doesn't use a local port, so this returns false.
        if (type == TimingDeviceType.SIDEWAYS_DATA_MOBILE) {
            return false;
        }

        // All other timing devices use a local port.
        return true;
    }
}
