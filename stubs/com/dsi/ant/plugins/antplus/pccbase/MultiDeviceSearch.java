/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class MultiDeviceSearch {
    public static class MultiDeviceSearchResult {
        private int deviceNumber;
        private String displayName;
        private boolean alreadyConnected;
        private DeviceType deviceType;

        public int getAntDeviceNumber() { return deviceNumber; }

        public String getDeviceDisplayName() { return displayName; }

        public boolean isAlreadyConnected() { return alreadyConnected; }

        public DeviceType getAntDeviceType() { return deviceType; }
    }
}
