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

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {
    public abstract static class CalculatedSpeedReceiver {
        protected final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) { this.wheelCircumference = wheelCircumference; }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
    }

    private CalculatedSpeedReceiver speedReceiver;

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Activity activity, Context context,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return requestAccessNotInstalled(resultReceiver);
    }

    public static BikeSpdCadAsyncScanController<AntPlusBikeSpeedDistancePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, IBikeSpdCadAsyncScanResultReceiver scanResultReceiver) {
        return new BikeSpdCadAsyncScanController<>(scanResultReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) { speedReceiver = receiver; }

    /**
     * Always false here, whatever the device. The library reports whether the connected sensor
     * combines speed and cadence.
     */
    public boolean isSpeedAndCadenceCombinedSensor() { return false; }
}
