/*
 * Called by ConnBase on success with the connection, device number and RSSI support.
 */
package com.ixvolor.gpslogger.ant;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public interface OnConnectSuccess {
    void onConnectSuccess(AntPluginPcc useResult, int i, boolean b);
}
