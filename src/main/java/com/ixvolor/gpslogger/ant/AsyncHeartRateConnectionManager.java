/*
 * Connects one named ANT+ heart-rate sensor using the same flow as the cadence manager. The
 * constructor starts an asynchronous scan, and a matching, not-yet-connected result leads to an
 * access request. Results and stopped searches go to a ConnHeartRate instance, while an access
 * request that times out calls the timeout listener instead. close tears the connection down in a
 * fixed order.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ixvolor.gpslogger.DataLogger;

public class AsyncHeartRateConnectionManager implements AsyncAntPlusConnectionManager
{
  private ConnHeartRate apDeviceConnector = null;
  private AsyncScanController<AntPlusHeartRatePcc> scanCtrl;
  private String antDeviceName;
  private int antDeviceId;
  private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle;

  public AsyncHeartRateConnectionManager(
    final int        profile,
    DataLogger       inputDataLogger,
    Context          psvc,
    String           antDeviceName,
    int              antDeviceId,
    OnConnectSuccess successListener,
    OnConnectTimeout timeoutListener
    )
  {
    this.antDeviceName = antDeviceName;
    this.antDeviceId   = antDeviceId;
    apDeviceConnector = new ConnHeartRate(
      profile, inputDataLogger, psvc, successListener);
    scanCtrl = AntPlusHeartRatePcc.requestAsyncScanController(     
        psvc, 10,
        new AsyncScanController.IAsyncScanResultReceiver()
        {               
      @Override
      public void onSearchStopped(RequestAccessResult resultCode)
      {
        System.out.println("ANT+ -> onSearchStopped " + resultCode.getIntValue());
        // A stopped search is passed on as a failed access with no heart-rate object and a DEAD
        // state, so the connector sees the same result path as a refused request.
        apDeviceConnector.onResultReceived(null,
            resultCode,
            DeviceState.DEAD);
      }

      @Override
      public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo)
      {
        // The display name is matched ignoring case and the device number exactly; an
        // already-connected device is skipped.
        if (!deviceInfo.isAlreadyConnected() && 
          AsyncHeartRateConnectionManager.this.antDeviceName.equalsIgnoreCase(deviceInfo.getDeviceDisplayName()) &&
          AsyncHeartRateConnectionManager.this.antDeviceId == deviceInfo.getAntDeviceNumber())
        { 
          asyncConnectInt(deviceInfo);
        }
      }

      private void asyncConnectInt(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
        // Access is requested with the full scan result. The connector is also handed over as the
        // last argument, and the returned handle is kept for close.
        releaseHandle = scanCtrl.requestDeviceAccess(deviceInfo, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
          @Override
          public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode,
              DeviceState initialDeviceState)
          {
            // A timeout bypasses the connector and keeps scanCtrl, so close still closes the scan
            // controller.
            if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
              timeoutListener.onConnectTimeout();
            } else {
              apDeviceConnector.onResultReceived(result, resultCode, initialDeviceState);

              // drop the scan controller reference once access was granted or refused
              scanCtrl = null;
            }
          }
        }, apDeviceConnector);
      }
        }
    );
  }
  /**
   * Notifies the connector, then closes the scan controller if it is still held, then releases any
   * access handle. Null objects are skipped, so calling this before any result arrives is handled.
   */
  public void close()
  {
    if (apDeviceConnector != null)
      apDeviceConnector.prepareClose();
    if (scanCtrl != null) {
      scanCtrl.closeScanController();
      scanCtrl = null;
    }
    if (releaseHandle!= null)
    	releaseHandle.close();
  }
}
