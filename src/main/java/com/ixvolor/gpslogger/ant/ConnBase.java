/*
 * Base for ANT+ plugin connections that handles the access-request result and device state changes
 * for subclasses, each of which passes a fixed sensor type code. A successful result stores the
 * plugin connection and hands it, with its device number and RSSI support, to the OnConnectSuccess
 * callback. Failures show a toast or dialog, or ask DataLogger to reinitialize. A DEAD state also
 * asks for reinitialization; SEARCHING starts a 10 second timer that reports missing data through
 * checkAntNotify, and TRACKING cancels it. prepareClose turns both handlers off for good, since
 * nothing sets the flag back.
 */
package com.ixvolor.gpslogger.ant;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ixvolor.gpslogger.DataLogger;
import com.ixvolor.gpslogger.R;

public abstract class ConnBase implements AntPluginPcc.IDeviceStateChangeReceiver {
    /**
     * _type is the code the subclass passes (0, 1 or 2), and _countId is handed back unchanged to
     * DataLogger with every reinit request.
     */
    private int _type, _countId;
    private Context _context;
    private DataLogger _logger;
    /**
     * Null until a SUCCESS result arrives. Until then, reinit requests report device number -1,
     * and the search timer reports nothing.
     */
    private AntPluginPcc apPcc;
    private OnConnectSuccess ocs=null;
    /**
     * Gates both onDeviceStateChange and onResultReceivedInt. Once it is false, results and state
     * changes are ignored, including a pending SUCCESS.
     */
    private boolean processOnResult=true;
    private boolean isSEARCHING=false;
    //Reports missing data when the device keeps searching for 10 seconds
    private CountDownTimer searchingObserver = new CountDownTimer(10000, 500) {
        public void onTick(long millisUntilFinished) {
        }

        // Runs after the full 10000 ms; the 500 ms ticks do nothing. The report needs both a
        // logger and a stored connection, so it is skipped before the first SUCCESS.
        public void onFinish() {
            if (_logger != null && apPcc != null)
                _logger.checkAntNotify(apPcc.getAntDeviceNumber(), _type, false);
        }
    };

    protected ConnBase(int type, int icount, DataLogger logger, Context context, OnConnectSuccess ocsDo) {
        this._context = context;
        ocs= ocsDo;
        _logger = logger;
        _countId = icount;
        _type = type;
    }

    public void prepareClose() {
        processOnResult = false;
    }

    @Override
    public void onDeviceStateChange(final DeviceState deviceState) {
        if (processOnResult) {
            if (apPcc != null)
                Log.i("ConnBase", apPcc.getDeviceName() + ": " + deviceState);

            // A dead device is reported with its device number if a connection was stored, else
            // with -1.
            if (deviceState == DeviceState.DEAD) {
                if (_logger != null)
                    if (apPcc != null)
                        _logger.requireReInitAntPlus(apPcc.getAntDeviceNumber(), _type, _countId);
                    else
                        _logger.requireReInitAntPlus(-1, _type, _countId);
            } else {
                // States other than SEARCHING and TRACKING leave the timer as it is.
                if (deviceState == DeviceState.SEARCHING) {
                    searchingObserver.start();
                } else if (deviceState == DeviceState.TRACKING) {
                    searchingObserver.cancel();
                }
            }
        }
    }

    /**
     * Shared body of the subclasses' onResultReceived. Every result code except SUCCESS and
     * OTHER_FAILURE only informs the user and leaves apPcc unchanged.
     */
    public void onResultReceivedInt(AntPluginPcc resultConnection, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        if(processOnResult){
            int intestID;

        switch (resultCode)
        {
            case SUCCESS:
                // Stored before the callback, so later DEAD states, OTHER_FAILURE results and the
                // search timer can report this device's number.
                apPcc= resultConnection;
                if(ocs!=null) {
                    // Only AntPlusLegacyCommonPcc exposes supportsRssi, so every other connection
                    // type reports false.
                    if (resultConnection instanceof AntPlusLegacyCommonPcc) {
                        ocs.onConnectSuccess(resultConnection,resultConnection.getAntDeviceNumber(),((AntPlusLegacyCommonPcc)resultConnection).supportsRssi());
                    } else {
                        ocs.onConnectSuccess(resultConnection,resultConnection.getAntDeviceNumber(),false);
                    }
                }
                break;
            case CHANNEL_NOT_AVAILABLE:
                Toast.makeText(_context, "Channel Not Available", Toast.LENGTH_LONG).show();
                break;
            case ADAPTER_NOT_DETECTED:
                Toast.makeText(_context, "ANT+ Adapter Not Available. Built-in ANT+ hardware or external adapter required.", Toast.LENGTH_LONG).show();
                break;
            case BAD_PARAMS:
                Toast.makeText(_context, "Bad request parameters.", Toast.LENGTH_LONG).show();
                break;
            case DEPENDENCY_NOT_INSTALLED:
                AlertDialog.Builder adlgBldr = new AlertDialog.Builder(_context);
                adlgBldr.setTitle(_context.getString(R.string.pref17HRC_DNI_Title));
                String missingDpnName = AntPluginPcc.getMissingDependencyName();
                // The format string receives the missing dependency name twice.
                adlgBldr.setMessage(String.format(_context.getString(R.string.pref17HRC_DNI_Msg),missingDpnName, missingDpnName));
                adlgBldr.setCancelable(true);
                adlgBldr.setPositiveButton(_context.getString(R.string.pref17HRC_DNI_Ok), (dialog, which) -> {
                    Intent startStore;
                    try {
                        // Tries the market: URI first, and falls back to the web store URL if no
                        // activity handles it. FLAG_ACTIVITY_NEW_TASK is needed because _context
                        // may not be an Activity.
                        startStore = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + AntPluginPcc.getMissingDependencyPackageName()));
                        startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        _context.startActivity(startStore);
                    } catch (ActivityNotFoundException err) {
                        try {
                            startStore = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + AntPluginPcc.getMissingDependencyPackageName()));
                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            _context.startActivity(startStore);
                        } catch (Exception ignore) { }
                    }
                });
                adlgBldr.setNegativeButton(_context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
                final AlertDialog waitDialog = adlgBldr.create();
                waitDialog.show();
                break;
            case USER_CANCELLED:
                Toast.makeText(_context, "ANT+ device search was canceled", Toast.LENGTH_LONG).show();
                break;
            case OTHER_FAILURE:
                if (_logger != null) {
                    intestID= apPcc!=null?apPcc.getAntDeviceNumber():-1;
                    // Uses the delayed reinit variant, with -1 as the device number when no
                    // earlier SUCCESS stored a connection.
                    _logger.requireReInitAntPlusDelayed(intestID, _type, _countId);
                }
                break;
            case UNRECOGNIZED:
                Toast.makeText(_context, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(_context, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
        }
    }
    }
}
