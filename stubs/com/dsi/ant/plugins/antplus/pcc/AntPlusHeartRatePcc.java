/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    /**
     * Only LIVE_DATA exists in this stub, while the library's enum has further data states.
     */
    public enum DataState {
        LIVE_DATA;

        public int getIntValue() { return ordinal(); }
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private IHeartRateDataReceiver heartRateDataReceiver;

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity activity, Context context,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return requestAccessNotInstalled(resultReceiver);
    }

    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<>(() -> scanResultReceiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED));
    }

    /**
     * Only stores the receiver, which this stub never calls. In the library, each heart rate
     * update from a connected strap is delivered to it.
     */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) { heartRateDataReceiver = receiver; }
}
