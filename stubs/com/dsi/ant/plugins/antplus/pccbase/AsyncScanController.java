/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController<T extends AntPluginPcc> {
    public interface IAsyncScanResultReceiver {
        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);
        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    public static class AsyncScanResultDeviceInfo {
        private int deviceNumber;
        private String displayName;
        private boolean alreadyConnected;

        public int getAntDeviceNumber() { return deviceNumber; }

        public String getDeviceDisplayName() { return displayName; }

        public boolean isAlreadyConnected() { return alreadyConnected; }
    }

    protected final PccReleaseHandle<T> scanHandle = new PccReleaseHandle<>();

    /** Without the plugin service the scan stops at once. */
    public AsyncScanController(Runnable searchStoppedNotInstalled) {
        AntPluginPcc.answerLater(scanHandle, searchStoppedNotInstalled);
    }

    public PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo deviceInfo,
            AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver, AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        return AntPluginPcc.requestAccessNotInstalled(resultReceiver);
    }

    public void closeScanController() { scanHandle.close(); }
}
