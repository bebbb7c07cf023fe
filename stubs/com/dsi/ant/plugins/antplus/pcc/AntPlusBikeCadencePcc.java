/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    private ICalculatedCadenceReceiver cadenceReceiver;

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity activity, Context context,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return requestAccessNotInstalled(resultReceiver);
    }

    public static BikeSpdCadAsyncScanController<AntPlusBikeCadencePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, IBikeSpdCadAsyncScanResultReceiver scanResultReceiver) {
        return new BikeSpdCadAsyncScanController<>(scanResultReceiver);
    }

    /**
     * Only stores the receiver, which this stub never calls. In the library, a connected device
     * delivers calculated cadence to it.
     */
    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) { cadenceReceiver = receiver; }
}
