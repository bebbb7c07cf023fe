/*
 * Stand-in for the ANT+ plugin library (no registry serves it). It answers the way a phone
 * without the ANT+ plugin service does: every request ends with DEPENDENCY_NOT_INSTALLED.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    private int deviceNumber;
    private String deviceName;

    public int getAntDeviceNumber() { return deviceNumber; }

    public String getDeviceName() { return deviceName; }

    public boolean isUserPreferredDeviceForPlugin() { return false; }

    public static String getMissingDependencyName() { return "ANT+ Plugins Service"; }

    public static String getMissingDependencyPackageName() { return "com.dsi.ant.plugins.antplus"; }

    /** No plugin service is installed: the answer reaches the receiver on the main thread. */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccessNotInstalled(IPluginAccessResultReceiver<T> receiver) {
        PccReleaseHandle<T> handle = new PccReleaseHandle<>();
        answerLater(handle, () -> receiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD));
        return handle;
    }

    public static void answerLater(PccReleaseHandle<?> handle, Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!handle.closed) answer.run(); });
    }
}
