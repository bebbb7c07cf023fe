/*
 * Connects one named ANT+ bike speed and distance sensor. The constructor starts an asynchronous
 * scan with the shared speed-and-cadence result receiver. A result that is not already connected
 * and matches the configured name (ignoring case) and device number leads to an access request.
 * Results and stopped searches go to a ConnSpeedAndDistance instance; an access timeout calls the
 * timeout listener. close releases the connector, the scan controller and the access handle.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ixvolor.gpslogger.DataLogger;

public class AsyncSpeedAndDistanceConnectionManager implements AsyncAntPlusConnectionManager
{
  private ConnSpeedAndDistance apDeviceConnector = null;
  private AsyncScanController<AntPlusBikeSpeedDistancePcc> scanCtrl;
  private String antDeviceName;
  private int antDeviceId;
  private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> releaseHandle;

  public AsyncSpeedAndDistanceConnectionManager(
    final int        profile,
    DataLogger       inputDataLogger,
    Context          psvc,
    String           antDeviceName,
    int              antDeviceId,
    OnConnectSuccess     successListener,
    OnConnectTimeout timeoutListener
    )
  {
    this.antDeviceName = antDeviceName;
    this.antDeviceId   = antDeviceId;
    apDeviceConnector = new ConnSpeedAndDistance(
      profile, inputDataLogger, psvc, successListener);

    scanCtrl = AntPlusBikeSpeedDistancePcc.requestAsyncScanController(
        psvc, 10, new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver() {

      public void onSearchStopped(RequestAccessResult resultCode) {
        // A stopped search reaches the connector as a failed access with no device object and a
        // DEAD state.
        apDeviceConnector.onResultReceived(null,
            resultCode,
            DeviceState.DEAD);
      }
      public void onSearchResult(final AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo) {
        // The match uses deviceInfo.resultInfo: a case-insensitive display name, an exact device
        // number, and a device not already connected.
        if (!deviceInfo.resultInfo.isAlreadyConnected() && 
          AsyncSpeedAndDistanceConnectionManager.this.antDeviceName.equalsIgnoreCase(deviceInfo.resultInfo.getDeviceDisplayName()) &&
          AsyncSpeedAndDistanceConnectionManager.this.antDeviceId == deviceInfo.resultInfo.getAntDeviceNumber()
          ) {
          asyncConnectInt(deviceInfo);
        }
      }

      private void asyncConnectInt(final AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo) {
        // Unlike the cadence manager, this passes deviceInfo.resultInfo rather than the wrapper to
        // the access request. The connector is also passed as the last argument, and the handle is
        // kept for close.
        releaseHandle = scanCtrl.requestDeviceAccess(deviceInfo.resultInfo, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> () {

          public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode,
              DeviceState initialDeviceState)
          {
            // On a timeout scanCtrl is left set, so close still has a controller to shut down.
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
   * The connector is notified first, then the scan controller is closed and cleared, then the
   * access handle is released. Each step runs only when its object is non-null.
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
