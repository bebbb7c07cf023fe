/*
 * Receives the access result for an ANT+ heart rate plugin connection and forwards it to ConnBase,
 * using type code 0. Restating IDeviceStateChangeReceiver adds nothing, because ConnBase already
 * implements it.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.gpslogger.DataLogger;

public class ConnHeartRate extends ConnBase implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>, AntPluginPcc.IDeviceStateChangeReceiver {
    public ConnHeartRate(int icount, DataLogger logger, Context context, OnConnectSuccess ocsDo) {
        super(0,icount,logger,context,ocsDo);
    }

    @Override
    public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
    {
        super.onResultReceivedInt(result,resultCode,initialDeviceState);
    }
}
