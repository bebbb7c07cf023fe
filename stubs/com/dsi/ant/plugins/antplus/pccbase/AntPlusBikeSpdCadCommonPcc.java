/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {
    public interface IBikeSpdCadAsyncScanResultReceiver {
        void onSearchResult(BikeSpdCadAsyncScanResultDeviceInfo deviceInfo);
        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    public static class BikeSpdCadAsyncScanResultDeviceInfo {
        public final AsyncScanController.AsyncScanResultDeviceInfo resultInfo = new AsyncScanController.AsyncScanResultDeviceInfo();
    }

    public static class BikeSpdCadAsyncScanController<T extends AntPlusBikeSpdCadCommonPcc> extends AsyncScanController<T> {
        public BikeSpdCadAsyncScanController(IBikeSpdCadAsyncScanResultReceiver receiver) {
            super(() -> receiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED));
        }

        public PccReleaseHandle<T> requestDeviceAccess(BikeSpdCadAsyncScanResultDeviceInfo deviceInfo,
                AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver, AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
            return requestDeviceAccess(deviceInfo.resultInfo, resultReceiver, stateReceiver);
        }
    }
}
