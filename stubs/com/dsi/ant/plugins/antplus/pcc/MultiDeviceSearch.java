/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.EnumSet;

public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {
    public enum RssiSupport { UNAVAILABLE, AVAILABLE }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);
        void onDeviceFound(MultiDeviceSearchResult deviceFound);
        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    private final PccReleaseHandle<AntPluginPcc> handle = new PccReleaseHandle<>();

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks, RssiCallback rssiCallback) {
        AntPluginPcc.answerLater(handle, () -> callbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED));
    }

    public void close() { handle.close(); }
}
