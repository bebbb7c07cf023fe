/*
 * Connects one named ANT+ bike cadence sensor. The constructor starts an asynchronous scan. Each
 * scan result that is not already connected and matches the configured display name (ignoring
 * case) and device number triggers an access request. Outcomes go to a ConnCadence instance,
 * except a search timeout on the access request, which goes to the timeout listener. close
 * releases the connector, any scan controller still held and the access handle.
 */
package com.ixvolor.gpslogger.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ixvolor.gpslogger.DataLogger;

public class AsyncCadenceConnectionManager implements AsyncAntPlusConnectionManager
{
  private ConnCadence apDeviceConnector = null;
  private AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanController<AntPlusBikeCadencePcc> scanCtrl;
  private String antDeviceName;
  private int antDeviceId;
  private PccReleaseHandle<AntPlusBikeCadencePcc> releaseHandle;

  public AsyncCadenceConnectionManager(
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
    apDeviceConnector = new ConnCadence(
      profile, inputDataLogger, psvc, successListener);
    scanCtrl = AntPlusBikeCadencePcc.requestAsyncScanController(     
        psvc, 10,
        new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver()
        {               
      @Override
      public void onSearchStopped(RequestAccessResult resultCode)
      {
        System.out.println("ANT+ -> onSearchStopped " + resultCode.getIntValue());
        // A stopped search is passed on as a failed access with no device object and a DEAD state,
        // carrying the scan's result code.
        apDeviceConnector.onResultReceived(null,
            resultCode,
            DeviceState.DEAD);
      }

      @Override
      public void onSearchResult(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo)
      {
        // All three conditions must hold; a device already connected elsewhere is ignored even
        // when its name and number match.
        if (!deviceInfo.resultInfo.isAlreadyConnected() && 
          AsyncCadenceConnectionManager.this.antDeviceName.equalsIgnoreCase(deviceInfo.resultInfo.getDeviceDisplayName()) &&
          AsyncCadenceConnectionManager.this.antDeviceId == deviceInfo.resultInfo.getAntDeviceNumber())
        { 
          asyncConnectInt(deviceInfo);
        }
      }

      private void asyncConnectInt(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo) {
        // The connector is also passed as the last argument. The returned handle is kept so close
        // can release the device.
        releaseHandle = scanCtrl.requestDeviceAccess(deviceInfo, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
          @Override
          public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
              DeviceState initialDeviceState)
          {
            // After a timeout the scan controller reference is kept, so close still shuts it down.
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
   * The connector is told first, then the scan controller is closed and cleared, and finally the
   * access handle is released. Each step is skipped when its object is null.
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
