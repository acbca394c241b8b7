/*
 * Lists the supported timing systems, each with a display name that toString returns, and tells
 * whether each honours a debounce setting.
 */
package com.dormerix.timer.auto_timing;

public enum TimingDeviceType {
    FARMTEK_POLARIS("Farmtek Polaris"),
    MICROGATE_RT_PRO("Microgate RT Pro"),
    JA_CIRCUITS("JA Circuits"),
    RACE_AMERICA("Race America"), RACE_AMERICA_T_LINK("Race America T-Link"),
    SIDEWAYS_DATA_MOBILE("Sideways Data Mobile App");

    private final String deviceName;

    TimingDeviceType(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return this.getDeviceName();
    }

    /**
     * Only SIDEWAYS_DATA_MOBILE, RACE_AMERICA_T_LINK and MICROGATE_RT_PRO return true; default
     * matches no current constant but gives false for any added later.
     */
    public boolean supportsDebounce() {
        switch (this) {
            case FARMTEK_POLARIS -> {
                return false;
            }
            case SIDEWAYS_DATA_MOBILE, RACE_AMERICA_T_LINK, MICROGATE_RT_PRO -> {
                return true;
            }
            case RACE_AMERICA -> {
                return false;
            }
            case JA_CIRCUITS -> {
                return false;
            }
            default -> {
                return false;
            }
        }
    }
}
