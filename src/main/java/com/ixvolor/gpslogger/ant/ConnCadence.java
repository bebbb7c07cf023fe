/*
 * Receives the access result for an ANT+ bike cadence plugin connection and forwards it unchanged
 * to ConnBase, which does all the handling. The type code 1 marks cadence in ConnBase's calls to
 * DataLogger.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.gpslogger.DataLogger;

public class ConnCadence extends ConnBase implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> {
    public ConnCadence(int icount, DataLogger logger, Context context, OnConnectSuccess ocsDo) {
        super(1,icount,logger,context,ocsDo);
    }

    @Override
    public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        super.onResultReceivedInt(result,resultCode,initialDeviceState);
    }
}
