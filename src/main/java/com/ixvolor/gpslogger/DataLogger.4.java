package com.ixvolor.gpslogger;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.ant.AsyncAntPlusConnectionManager;
import com.ixvolor.gpslogger.ant.AsyncCadenceConnectionManager;
import com.ixvolor.gpslogger.ant.AsyncHeartRateConnectionManager;
import com.ixvolor.gpslogger.ant.AsyncSpeedAndDistanceConnectionManager;
import com.ixvolor.gpslogger.ant.OnConnectSuccess;
import com.ixvolor.gpslogger.ant.OnConnectTimeout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * Background service that reads preferences, connects the configured ANT+ sensors and turns their
 * data and availability changes into calls on GPSLoggerCore. It keeps running after clients unbind
 * and asks the system to restart it.
 */
public class DataLogger 
extends Service 
implements SharedPreferences.OnSharedPreferenceChangeListener
{

    public static boolean isRunning = false;
    private static boolean debugBTLE = true;

    /**
     * Indexed by a device's position among the devices that pass the profile filter in
     * initAntPlus. The length is the size of the full configured list, so trailing slots can stay
     * empty.
     */
    private AsyncAntPlusConnectionManager[] antPlusConnectionManagers;
    /**
     * Both retry arrays are created lazily on the first delayed re-init and sized to the manager
     * array as it is at that moment.
     */
    private boolean[] antPlusDeviceReRquested;
    private int[] antPlusDeviceReRquestedCounter;

    private Preferences _prefs = Preferences.getInstance();

    private CharSequence mNotifyTitle;
    private GPSLoggerCore _logger = null;
    private DataObserver mGpsAndBluetoothDataObserver = null;
    private boolean _mUseMsl = false;
    private String mUUIDScanMode = "ENF";
    public Handler mHandler;

    private boolean bTREADMILL_SIMUPHILL = false;
    private boolean bTREADMILL_UPHILLSPEEDADJUST = false;

    /**
     * Starts at -1, so the first preference change is always processed.
     */
    private long iLastProcessesSharedPreferenceChangedTs = -1;

    /**
     * Stays as set by an earlier start unless a later intent carries the extra again.
     */
    private boolean isReInitOfDataLogger = false;

    // Binder given to clients
    IBinder mBinder = new LocalBinder();


    /**
     * Uphill speed adjustment is only honoured while treadmill speed is enabled.
     * onSharedPreferenceChanged applies the same rule, so the two must stay in step.
     */
    private void initPrefSettings()
    {
        bTREADMILL_SIMUPHILL = _prefs.getBoolean(R.string.PKEY_TREADMILL_SIMUPHILL, R.string.DVAL_TREADMILL_SIMUPHILL);
        if(_prefs.getBoolean(R.string.PKEY_TREADMILL_ENABLE_SPEED, R.string.DVAL_TREADMILL_ENABLE_SPEED))
        {
            bTREADMILL_UPHILLSPEEDADJUST = _prefs.getBoolean(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST, R.string.DVAL_TREADMILL_UPHILLSPEEDADJUST);
        }
        else
        {
            bTREADMILL_UPHILLSPEEDADJUST = false;
        }
    }

	/**
	 * Any change arriving within 500 ms of the last processed one is dropped, even if it is for a
	 * different key. For example, changes at t=1000 and t=1400 mean the second key is never
	 * applied here.
	 */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        long iCurrentTs = System.currentTimeMillis();
        // Uses the time of the last processed change, not the last received one. Dropped changes
        // therefore do not extend the window.
        if((iLastProcessesSharedPreferenceChangedTs + 500) >= iCurrentTs)
        {
            // Skip Duplicate Requests just milliseconds later
            return;
        }

	    //ui refresh
        mNotifyTitle = null;
        iLastProcessesSharedPreferenceChangedTs = iCurrentTs;

        //respect certain preference changes
        if(key.equals(getString(R.string.PKEY_TREADMILL_SIMUPHILL)))
        {
            bTREADMILL_SIMUPHILL = sharedPreferences.getBoolean(getString(R.string.PKEY_TREADMILL_SIMUPHILL),
                    Boolean.parseBoolean( getString(R.string.DVAL_TREADMILL_SIMUPHILL) ));
        }
        if(key.equals(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED)) ||
                key.equals(getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST)))
        {
            if (sharedPreferences.getBoolean(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED),
                    Boolean.parseBoolean(getString(R.string.DVAL_TREADMILL_ENABLE_SPEED)))) {
                bTREADMILL_UPHILLSPEEDADJUST = sharedPreferences.getBoolean(
                        getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST),
                        Boolean.parseBoolean(getString(R.string.DVAL_TREADMILL_UPHILLSPEEDADJUST)));
            } else {
                bTREADMILL_UPHILLSPEEDADJUST = false;
            }
        }

        // UUID beacon scanning is only touched on API 21 and later.
        if(Build.VERSION.SDK_INT >= 21) {
            if (key.equals(getString(R.string.PKEY_SCANBTLEUUID))) {
                Boolean bNewState = null;
                // A preference file that carries a profile id is only acted on when that id
                // matches the selected profile after invalid characters are trimmed. A file
                // without the id is applied directly.
                if (sharedPreferences.contains("mProfilePrefFileId")) {
                    String sProfile = sharedPreferences.getString("mProfilePrefFileId", null);
                    if (sProfile != null) {
                        if (sProfile.equals(SettingsProfileActivity.trimInvalidChars(_prefs.getProfileSelected())))
                        {
                            if (!sharedPreferences.getBoolean(key, false)) {
                                bNewState = false;
                            } else {
                                bNewState = true;
                            }

                        } else {
                            System.out.println("B [NOT THE PROFILE] " + sharedPreferences.getBoolean(key, false));
                        }
                    }

                } else {
                    if (!sharedPreferences.getBoolean(key, false)) {
                        bNewState = false;
                    } else {
                        bNewState = true;
                    }
                }
                // A null state means the change belonged to another profile, and the scanner is
                // left as it is.
                if (bNewState != null) {
                    if (bNewState) {
                        initBtLeUUIDBeaconScanner();
                        startUUIDScan(false);
                    } else {
                        stopUUIDScan();
                    }
                }
            }
            if(key.equals(getString(R.string.PKEY_UUIDSCANMODE))) {
                String sUUIDScanMode = sharedPreferences.getString(getString(R.string.PKEY_UUIDSCANMODE), null );
                // The scan restarts only when the mode actually differs from the one in use.
                if(!mUUIDScanMode.equals(sUUIDScanMode)) {
                    mUUIDScanMode = sUUIDScanMode;
                    DataLogger.this.restartBtLeUUIDBeaconScanStart();
                }
            }
        }
        if(key.equals(getString(R.string.PKEY_CONVERTWGS84TOMSL)))
            _mUseMsl=sharedPreferences.getBoolean(getString(R.string.PKEY_CONVERTWGS84TOMSL), false);
    }

    /**
     * With idToInit == -1, the manager array is rebuilt and every device is set up. Otherwise only
     * the slot with that filtered index is replaced, and only if the array already exists. Any
     * exception stops the loop, so devices after a malformed entry are not set up.
     */
    private void initAntPlus(final int idToInit)
    {
        try {
            ArrayList<String> aPlusDeviceList = _prefs.getAntPlusDeviceList();
            String profileId = _prefs.getProfileSelected();
            // An empty profile id means default settings. With a named profile, only devices that
            // also appear in the default list are used.
            boolean defaultDeviceSettings = profileId.length() == 0;
            ArrayList<String> aDefaultPlusDeviceList = _prefs.getDEFAULT_AntPlusDeviceList();

            if(aPlusDeviceList.size() > 0) {

                Log.i("BTLE", "<----------------------- initAntPlus() -> [idToInit: " + idToInit + "] searching for devices: " + aPlusDeviceList.size());
                if(debugBTLE)
                    _logger.debugBTLE("initAntPlus() -> [idToInit: " + idToInit + "] searching for devices: " + aPlusDeviceList.size());

                if(idToInit==-1) {
                    //only reset if this is a full init
                    antPlusConnectionManagers = new AsyncAntPlusConnectionManager[aPlusDeviceList.size()];
                }

                int idx = 0;
                Iterator<String> i = aPlusDeviceList.iterator();
                while (i.hasNext()) {
                    final String singleDevice = i.next();
                    // Skipping happens before idx++, so idx counts only accepted devices. This
                    // must match the index the managers report back for re-init.
                    if (!defaultDeviceSettings && !aDefaultPlusDeviceList.contains(singleDevice)) {
                        continue;
                    }

                    if(idx==idToInit || -1==idToInit) {
                        // Entry format: class name, ANT id, a boolean flag and a device name,
                        // separated by "@µ@". A missing field or a non-numeric id throws and ends
                        // the whole init.
                        String[] singleDeviceArray = singleDevice.split("@µ@");
                        String cls = singleDeviceArray[0];
                        int antId = Integer.parseInt(singleDeviceArray[1]);
                        boolean wheel = Boolean.parseBoolean(singleDeviceArray[2]);
                        String devicename = singleDeviceArray[3];

                        final OnConnectTimeout onConnectTimeout = new OnConnectTimeout() {
                            public void onConnectTimeout() {
                                _logger.showToast("Timed out attempting to connect, try again", Toast.LENGTH_LONG);
                                Log.i("BTLE", "<----------------------- ANT+ onConnectTimeout() !!!");
                                if (debugBTLE)
                                    _logger.debugBTLE("ANT+ onConnectTimeout() !!!");
                            }
                        };

                        // An unrecognised class name leaves iType at -1, so no manager is created
                        // and that slot keeps its old value or stays null.
                        int iType = -1;
                        switch (cls) {
                            case "AntPlusHeartRatePcc":
                                iType = 0;
                                break;
                            case "AntPlusBikeCadencePcc":
                                iType = 1;
                                break;
                            case "AntPlusBikeSpeedDistancePcc":
                                iType = 2;
                                break;
                        }
                        switch (iType) {
                            case 0:
                                final OnConnectSuccess onConnectSuccess0 = new OnConnectSuccess() {
                                    private int iLastHR = -1;

                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusHeartRatePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusHeartRatePcc.onConnectSuccess()");

                                        if (antPlugin instanceof AntPlusHeartRatePcc) {

                                            ((AntPlusHeartRatePcc) antPlugin).subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                                                @Override
                                                public void onNewHeartRateData(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final int computedHeartRate, final long heartBeatCounter, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
                                                    // Only live readings above 20 bpm are recorded.
                                                    // Every such reading is forwarded, but the
                                                    // availability check runs only when the value
                                                    // changes.
                                                    if (dataState.getIntValue() == AntPlusHeartRatePcc.DataState.LIVE_DATA.getIntValue()) {
                                                        if (computedHeartRate > 20) {
                                                            long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
                                                            _logger.newHRInfoReceived(iCurrentTs, computedHeartRate);
                                                            if(iLastHR!=computedHeartRate) {
                                                                iLastHR = computedHeartRate;
                                                                if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                                    checkAntNotify(antId, 0, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                // For a single-slot init before any full init, the array is null
                                // and nothing is created.
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncHeartRateConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess0, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                            case 1:
                                final OnConnectSuccess onConnectSuccess1 = new OnConnectSuccess() {
                                    private int iLastCAD = -1;

                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusBikeCadencePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusBikeCadencePcc.onConnectSuccess()");

                                        if (antPlugin instanceof AntPlusBikeCadencePcc) {
                                            ((AntPlusBikeCadencePcc) antPlugin).subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
                                                @Override
                                                public void onNewCalculatedCadence(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final BigDecimal calculatedCadenceRpm) {
                                                    // intValue() truncates, so 87.9 rpm is logged as 87.
                                                    int iNewCAD = calculatedCadenceRpm.intValue();
                                                    long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
                                                    _logger.newCADInfoReceived(iCurrentTs, iNewCAD);
                                                    if(iLastCAD!=iNewCAD) {
                                                        iLastCAD = iNewCAD;
                                                        if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                            checkAntNotify(antId, 1, true);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncCadenceConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess1, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                            case 2:
                                final OnConnectSuccess onConnectSuccess2 = new OnConnectSuccess() {
                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusBikeSpeedDistancePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusBikeSpeedDistancePcc.onConnectSuccess()");

                                        if (antPlugin instanceof AntPlusBikeSpeedDistancePcc) {
                                            ((AntPlusBikeSpeedDistancePcc) antPlugin).subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(2.095)) {
                                                @Override
                                                public void onNewCalculatedSpeed(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final BigDecimal calculatedSpeed) {
                                                    // The speed value is not passed to the logger. The
                                                    // event only serves to mark the sensor as available.
                                                    if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                        checkAntNotify(antId, 2, true);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncSpeedAndDistanceConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess2, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                        }
                    }
                    idx++;
                }
            }else{
                Log.i("BTLE", "<----------------------- initAntPlus() -> NO ANT+ DEVICE CONFIGURED" );
                if(debugBTLE)
                    _logger.debugBTLE("initAntPlus() -> NO ANT+ DEVICE CONFIGURED");
            }
        } catch (Exception e) {
            // The catch is outside the loop, so devices already set up are kept and the rest are
            // skipped.
            Log.d("BTLE", "" + e.getMessage());
        }
        catch (Throwable t) {
        }
    }


    /**
     * Reports the device as unavailable first when an id is known, then closes and rebuilds just
     * that slot right away.
     */
    public void requireReInitAntPlus(int antId, int iDeviceType, int idx) {
        if (antId != -1) {
            checkAntNotify(antId, iDeviceType, false );
        }
        if(antPlusConnectionManagers!=null && idx<antPlusConnectionManagers.length) {
            antPlusConnectionManagers[idx].close();
            initAntPlus(idx);
        }
    }

    /**
     * Same as requireReInitAntPlus, but the rebuild is scheduled with a backoff. Only one pending
     * rebuild per slot is allowed at a time.
     */
    public void requireReInitAntPlusDelayed(final int antId, final int iDeviceType, final int idx) {

        if (antId != -1) {
            checkAntNotify(antId, iDeviceType, false );
        }
        if(antPlusDeviceReRquestedCounter==null) {
            if(antPlusConnectionManagers!=null) {
                antPlusDeviceReRquested = new boolean[antPlusConnectionManagers.length];
                antPlusDeviceReRquestedCounter = new int[antPlusConnectionManagers.length];
                for (int x = 0; x < antPlusConnectionManagers.length; x++) {
                    antPlusDeviceReRquested[x] = false;
                    antPlusDeviceReRquestedCounter[x] = 0;
                }
            }
        }
        // The requested flag blocks a second schedule for the same slot until the pending runnable
        // has run.
        if(antPlusConnectionManagers!=null && idx<antPlusConnectionManagers.length && antPlusDeviceReRquested[idx]==false) {

            antPlusConnectionManagers[idx].close();

            antPlusDeviceReRquested[idx] = true;
            antPlusDeviceReRquestedCounter[idx]++;
            // Backoff by attempt number: attempts 1–5 wait 10 s, 6–15 wait 25 s, 16–25 wait 60 s,
            // and 26 onward wait 305 s. The counter is never reset in this class.
            int iWaitMillis=10000;
            if(antPlusDeviceReRquestedCounter[idx]<6){
                iWaitMillis = 10000;
            } else {
                if(antPlusDeviceReRquestedCounter[idx]<16) {
                    iWaitMillis = 25000;
                } else {
                    if(antPlusDeviceReRquestedCounter[idx]<26) {
                        iWaitMillis = 60000;
                    } else {
                        iWaitMillis = 300*1000+ 5000;
                    }
                }
            }
            if(mHandler!=null) {
                mHandler.postDelayed(new Runnable() {
                    public void run()
                    {
                        // The flag is cleared before initAntPlus so that a failure during init can
                        // schedule the next retry.
                        antPlusDeviceReRquested[idx]=false;
                        initAntPlus(idx);
                    }
                }, iWaitMillis);
            }
        }
    }


    /**
     * Records availability changes at once, but announces them with damping. ON is sent
     * immediately and OFF after 20 s. An OFF in the first 2 minutes of observation is swallowed,
     * and so is the next ON. An ON within 20 s of the last OFF is swallowed, and so is the
     * still-pending OFF.
     */
    public void checkAntNotify(final int antId, final int iDeviceType, final boolean newAvailState) {
        // Nothing happens unless the state really flips, so repeated reports of the same state
        // cost nothing.
        if(newAvailState!=ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
            ANTorBTLEDeviceStatusContainer.setAntDataAvail(antId,newAvailState,iDeviceType);
            // A type of -1 means the caller did not know the device type, and the type stored for
            // this id is used instead.
            final int fAntType = (iDeviceType == -1) ? ANTorBTLEDeviceStatusContainer.getDeviceType(antId) : iDeviceType;
            //Handle notifies
            int iDelay = 0;
            //send ON directly, but OFF only after x seconds
            if(!newAvailState) {
                // Don't publish Alarm within the first 2 minutes -> Observer initial sessions
                if( mGpsAndBluetoothDataObserver != null &&
                        (System.currentTimeMillis() - mGpsAndBluetoothDataObserver.observerStartTime) < (2 * 60 * 1000) ) {
                    // The status container is already updated. Only the announcement is
                    // suppressed, and it is marked so that the matching ON is suppressed as well.
                    Log.d("DataLogger","DevNotify: Skip OFF Signal for " + antId + " in the first 5min!");
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOffCanceled(antId,true,fAntType);
                    return;
                }
            } else {
                // Pairs with the suppressed OFF, so the user never sees an ON without a preceding
                // OFF.
                if( ANTorBTLEDeviceStatusContainer.getAntDataAvailOffCanceled(antId) ) {
                    Log.d("DataLogger","DevNotify: Skip ON Signal for " + antId + " (cause OFF was skiped)");
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOffCanceled(antId,false,fAntType);
                    return;
                }
            }
            long iLastSwitchMillisAgo = 0;
            // For an ON, this is the time since the device last went OFF.
            iLastSwitchMillisAgo = (System.currentTimeMillis() -
                    ANTorBTLEDeviceStatusContainer.antDataAvailTime(antId,!newAvailState));
            if(newAvailState) {
                Log.d("DataLogger","DevNotify: LastSwitch OFF for " + antId + ": " + iLastSwitchMillisAgo);
                // Example: OFF at t=0 is scheduled for t=20 s, and ON at t=5 s is 5 s after the
                // OFF, so it is skipped and flagged. At t=20 s the OFF runnable sees the flag,
                // clears it and drops the OFF, so a 5 s dropout produces no announcement.
                if( iLastSwitchMillisAgo < (20 * 1000) ) {
                    Log.d("DataLogger", "DevNotify: Skip ON message for " + antId);
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOnWasCanceled(antId,true,fAntType);
                    return;
                }
            }
            if(!newAvailState) {
                iDelay = 20000;
            }
            if(mHandler!=null) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if( !newAvailState) {
                            if(ANTorBTLEDeviceStatusContainer.getAntDataAvailOnWasCanceled(antId)) {
                                Log.d("DataLogger", "DevNotify: Skip OFF Signal for " + antId + " (cause ON was skiped)");
                                ANTorBTLEDeviceStatusContainer.setAntDataAvailOnWasCanceled(antId,false,fAntType);
                                return;
                            }
                        }
                        _logger.notifyAntOrBtDeviceConnectOrDisconnect(fAntType, newAvailState);
                    }
                }, iDelay);
            }
        }
    }

    @Override
	public IBinder onBind(Intent arg0) {
		Log.i("DataLogger", "onBind called " + arg0);
        return mBinder;
	}

    /**
     * Returning true makes the system call onRebind for clients that bind later.
     */
    @Override
    public boolean onUnbind(Intent arg0) {
        Log.i("DataLogger", "onUnbind called " + arg0);
        return true;
    }

    @Override
    public void onRebind(Intent arg0) {
        Log.i("DataLogger", "onRebind called " + arg0);
        super.onRebind(arg0);
    }

	/**
	 * START_STICKY means the system may call this again with a null intent, which is why every
	 * extra is read behind the null check.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int iFlags, final int startId) {

        super.onStartCommand(intent, iFlags, startId);
        Log.w("DataLogger", "onStartCommand() start");

            try {
                if(mHandler==null) {
                    mHandler = BaseApp.getHandler();
                }


                if(intent!=null){
                    if(intent.hasExtra("isReInitGpsDataLogger")) {
                        Bundle b = intent.getExtras();
                        isReInitOfDataLogger = b.getBoolean("isReInitGpsDataLogger");
                    }
                    // A start that reports an earlier GPS fix cancels the re-init mode, even if it
                    // set the flag in the same intent.
                    if(isReInitOfDataLogger && intent.hasExtra("hadAlreadyAGPSFix")) {
                        isReInitOfDataLogger=false;
                    }

                    intent.hasExtra("autostartJustStart");
                    // Logging resumes 5 s after start, which is after the 200 ms data logger init
                    // below has been posted.
                    if(intent.hasExtra("autostartLogging")) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                continueLoggingAfterReboot();
                            }
                        }, 5 * 1000);
                    }
                }

                // initDataLogger runs later on the handler, not inside onStartCommand.
                mHandler.postDelayed(new Runnable() {
                    public void run()
                    {
                        initDataLogger();
                    }
                }, 200);
                // Set before the posted init has run, so it means "started", not "initialised".
                isRunning = true;
            } catch (Throwable t) {
                //nothing
            }

        // Called outside the try block, so the foreground notification is shown even when the
        // setup above threw.
        showNotificationAndStartForground();

        Log.w("DataLogger", "onStartCommand() completed");

        //prompt the service to restart itself if it's destroyed
        return Service.START_STICKY;
    }

    /**
     * A throwing super.onCreate() does not stop the service from being created. The one exception
     * class named here is logged, and any other throwable is ignored.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (Throwable t) {
            String exceptionName = t.getClass().getName();
            if(exceptionName.equalsIgnoreCase("com.samsung.android.sdk.SsdkUnsupportedException")){
                Log.d("DataLogger", "Samsung: Accessory Framework Not installed");
            }
        }

        //init loggers
        if(!BaseActivity.isPlayStoreFLAVOR()) {
            LogCatWriter.initLogCatLogger();
        }

        // The core logger must exist before any preference or ANT+ callback runs, because they all
        // call _logger.
        _logger = GPSLoggerCore.getInstance(this);
        _prefs.removePlanedServiceRestart();
        initLocationProvider();
        if(mHandler==null){
            mHandler = BaseApp.getHandler();
        }
        Log.w("DataLogger", "Service created");
    }

}
