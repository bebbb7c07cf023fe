/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    HEARTRATE(120), BIKE_SPDCAD(121), BIKE_CADENCE(122);

    private final int intValue;

    DeviceType(int intValue) { this.intValue = intValue; }

    public int getIntValue() { return intValue; }

    public static DeviceType getValueFromInt(int intValue) {
        for (DeviceType type : values())
            if (type.intValue == intValue) return type;
        return null;
    }
}
