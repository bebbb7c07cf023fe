/*
 * Callback with one method, onConnectTimeout, which takes no arguments.
 */
package com.ixvolor.gpslogger.ant;

public interface OnConnectTimeout {
    void onConnectTimeout();
}
