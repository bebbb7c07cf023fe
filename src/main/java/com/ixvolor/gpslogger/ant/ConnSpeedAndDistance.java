/*
 * Receives the access result for an ANT+ bike speed and distance plugin connection and passes it
 * to ConnBase, using type code 2. State changes go through ConnBase's onDeviceStateChange, since
 * this class adds no handler of its own.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.gpslogger.DataLogger;

public class ConnSpeedAndDistance extends ConnBase implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>, AntPluginPcc.IDeviceStateChangeReceiver {
    public ConnSpeedAndDistance(int icount, DataLogger logger, Context context, OnConnectSuccess ocsDo) {
        super(2,icount,logger,context,ocsDo);
    }

    @Override
    public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
    {
        super.onResultReceivedInt(result,resultCode,initialDeviceState);
    }
}
