package com.ixvolor.gpslogger;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.BtLeUUIDBeacon;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service that connects the GPS location system with the logger
 * and scans for Bluetooth LE beacons.
 */
public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /** preferences helper class */
    private Preferences _prefs = Preferences.getInstance();

    private GPSLoggerCore _logger = null;

    /** time of the last received GPS location, 0 if none received yet */
    private long _lastReceivedGpsLocationGpslTime  = 0L; 
    
    public Handler mHandler;
    
    private String mUUIDScanMode = "";
    
    private AppOpsManager mAppOps;
    
   public class LocalBinder extends Binder 
   {
      /**
      * @return this instance of the base service class
      */
      public DataLogger getServerInstance() 
      {
          return DataLogger.this;
      }
   }

   /** Watches the arrival of GPS locations and reports a lost signal or requests a GPS re-init. */
   private class DataObserver extends Thread 
   {
       private volatile boolean observe = true;
       private long intervalInMs = 0;

        @Override
        public void run() 
        {
            // no location for five update intervals counts as a lost signal
            long cleepTime = this.intervalInMs * 5;
            
            while (observe) 
            {
                try 
                {
                    sleep(cleepTime);
                } catch (InterruptedException e) {
                }
                
                try 
                {
                    long now = GPSLoggerCore.getCurrentTimestamp();
                    
                    if (observe)
                    {
                        long gpsCheckTime = _lastReceivedGpsLocationGpslTime == 0  ? this.observerStartTime : _lastReceivedGpsLocationGpslTime;
    
                        if ((now > (gpsCheckTime + cleepTime)) && (_logger != null))
                        {
                            try
                            {
                                if  (_lastReceivedGpsLocationGpslTime != 0L)
                                {
                                    _logger.gpsSignalLostCalledByObserverThread(_lastReceivedGpsLocationGpslTime, false);
                                } 
                                else
                                {
                                    _logger.gpsSignalLostCalledByObserverThread(observerStartTime, true);
                                }
                            }
                            catch (Throwable e)
                            {
                                // ignored, the auto pause is switched off anyway
                            }
                    
                            _logger.ensureAutoPauseOffCauseOfBadGpsSignal();
                        }
        
                        if (_logger != null)
                        {
                            long checkReinitAfterInMillis = this.intervalInMs * (_logger.isLoggingMode() ? 90 : 180);
                            if ((now > (gpsCheckTime + checkReinitAfterInMillis)) && (_logger != null))
                            {
                                _logger.callGpsReInit(); 
                                observe = false;
                                break;
                            }
                        }
                     }
                } 
                catch (Throwable e) 
                {
                    // ignored, keep observing
                }
            }  
        }
            
        public void endIt() 
        {
            this.observe = false;
        }

        private DataObserver() 
        {
            super("DataLoggerAliveChecker"); // Thread name
            int timeinsec = _prefs.getUpdateIntervalInSeconds();
            if (timeinsec == 0) timeinsec = 1;
            this.intervalInMs = (timeinsec * 1000L);
        }
      
        long observerStartTime  = System.currentTimeMillis();
   }

   /** Controls a treadmill through its fitness machine control point. */
   public class TreadMillControl
   {
        protected int baseSpeedInOrgTmUnit;
        protected TreadMillData iCurrentTmState;
        protected int planedSpeedAdjustment;
        protected String planedSpeedAdjustmentTxt;
        private int MAX_SPEED_ORGUNIT = 2000;
        private int MIN_SPEED_ORGUNIT = 100;
        private int INC_SPEED_ORGUNIT = 10;
        private int MAX_CLIMB_ORGUNIT = 150;
        private int MIN_CLIMB_ORGUNIT = 0;
        private int INC_CLIMB_ORGUNIT = 10;
        private boolean allowSpeedControl = false;
        private boolean hasControl = false;
        public long lastSpeedAdjustmentByCode = 0L;
        private MillBluetoothGattCallback iGattCallback;

        public TreadMillControl(MillBluetoothGattCallback iGattCallback)
        {
            this.iGattCallback = iGattCallback;
        }

        public synchronized void setGattCallback(MillBluetoothGattCallback iGattCallback)
        {
            hasControl = false;
            this.iGattCallback = iGattCallback;
        }

        public synchronized MillBluetoothGattCallback getGatt()
        {
            return iGattCallback;
        }

        public void speedControl(boolean allowSpeedControl)
        {
            this.allowSpeedControl = allowSpeedControl;
        }

        /**
         * Requests control of the treadmill if not yet granted; once control is held
         * the given command is run (delayed after a fresh request).
         */
        private synchronized boolean checkControlAndRun(Runnable runnable)
        {
            if (!hasControl)
            {
                MillBluetoothGattCallback gattCallback = this.iGattCallback;
                if (gattCallback != null && (hasControl = gattCallback.sendCommand(new byte[]{0}))
                    && DataLogger.this.mHandler != null && runnable != null)
                {
                    DataLogger.this.mHandler.postDelayed(runnable, 500L);
                }
            }
            else if (DataLogger.this.mHandler != null && runnable != null)
            {
                DataLogger.this.mHandler.post(runnable);
            }
            return hasControl;
        }

        public synchronized void start()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{7});
                    }
                }
            });
        }

        public synchronized void startWithSpeed(float speedInMeterPerSecond, int delayInMs)
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{7});
                    }
                }
                DataLogger.this.mHandler.postDelayed(() -> setSpeedInMeterPerSeconds(speedInMeterPerSecond, true), delayInMs);
            });
        }

        public synchronized void stop()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{});
                    }
                }
            });
        }

        public synchronized void pause()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{});
                    }
                }
            });
        }

        public void setSpeedPlus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int speedOrgValue = currentState.speedOrgValue;
                int maxSpeed = MAX_SPEED_ORGUNIT;
                if (speedOrgValue < maxSpeed)
                {
                    setSpeed(Math.min(this.iCurrentTmState.speedOrgValue + INC_SPEED_ORGUNIT, MAX_SPEED_ORGUNIT), false);
                    return;
                }
                setSpeed(maxSpeed, false);
            }
        }

        public void setSpeedMinus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int speedOrgValue = currentState.speedOrgValue;
                int minSpeed = MIN_SPEED_ORGUNIT;
                if (speedOrgValue >= INC_SPEED_ORGUNIT + minSpeed)
                {
                    setSpeed(Math.max(this.iCurrentTmState.speedOrgValue - INC_SPEED_ORGUNIT, MIN_SPEED_ORGUNIT), false);
                    return;
                }
                setSpeed(minSpeed, false);
            }
        }

        /** converts m/s to the treadmill unit (0.01 km/h, rounded to 0.1 km/h) */
        public synchronized void setSpeedInMeterPerSeconds(float speedInMeterPerSecond, boolean byCode)
        {
            setSpeed(Math.round(speedInMeterPerSecond * 36.0F) * 10, byCode);
        }

        public synchronized void setSpeed(int speed, boolean byCode)
        {
            if (byCode && !allowSpeedControl)
            {
                Log.d("DataLogger", "SPEED CONTROL - DISABLED " + speed / 100.0F + " IGNORE REQUEST...");
            }
            else
            {
                TreadMillData currentState = this.iCurrentTmState;
                if (currentState != null && currentState.speedOrgValue == speed)
                {
                    Log.d("DataLogger", "SKIPPED cause " + speed / 100.0F + " already running...");
                }
                else
                {
                    checkControlAndRun(() -> {
                        synchronized (this)
                        {
                            MillBluetoothGattCallback gattCallback = this.iGattCallback;
                            if (gattCallback != null
                                && gattCallback.sendCommand(getData((byte) 2, BluetoothGattCharacteristic.FORMAT_UINT16, speed))
                                && byCode)
                            {
                                lastSpeedAdjustmentByCode = System.currentTimeMillis();
                            }
                        }
                    });
                }
            }
        }

        public void setGradePlus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int climbOrgValue = currentState.climbOrgValue;
                int maxClimb = MAX_CLIMB_ORGUNIT;
                if (climbOrgValue <= maxClimb)
                {
                    setGrade(Math.min(this.iCurrentTmState.climbOrgValue + INC_CLIMB_ORGUNIT, MAX_CLIMB_ORGUNIT));
                    return;
                }
                setGrade(maxClimb);
            }
        }

        public void setGradeMinus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int climbOrgValue = currentState.climbOrgValue;
                int minClimb = MIN_CLIMB_ORGUNIT;
                if (climbOrgValue >= INC_CLIMB_ORGUNIT + minClimb)
                {
                    setGrade(this.iCurrentTmState.climbOrgValue - INC_CLIMB_ORGUNIT);
                    return;
                }
                setGrade(minClimb);
            }
        }

        public synchronized void setGrade(int grade)
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState == null || currentState.climbOrgValue != grade)
            {
                checkControlAndRun(() -> {
                    synchronized (this)
                    {
                        MillBluetoothGattCallback gattCallback = this.iGattCallback;
                        if (gattCallback != null)
                        {
                            gattCallback.sendCommand(getData((byte) 3, BluetoothGattCharacteristic.FORMAT_SINT16, grade));
                        }
                    }
                });
            }
        }

        public synchronized void setGradeInPercent(float gradeInPercent)
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState == null || currentState.climbInPercent != gradeInPercent)
            {
                checkControlAndRun(() -> {
                    synchronized (this)
                    {
                        if (iGattCallback != null)
                        {
                            int round = Math.round(gradeInPercent * 10.0F);
                            iGattCallback.sendCommand(getData((byte) 3, BluetoothGattCharacteristic.FORMAT_SINT16, round));
                        }
                    }
                });
            }
        }

        /** builds a control point command: op code followed by the value in the given format */
        private byte[] getData(byte opCode, int formatType, int value)
        {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BtleAntpConst.UUID_FM_CONTROLPOINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value, formatType, 1);
            byte[] data = characteristic.getValue();
            data[0] = opCode;
            return data;
        }
   }

   private class LocationProviderImplApi24 extends LocationProviderImpl implements OnNmeaMessageListener
   {
        private GnssStatus.Callback iGnssStatusCallback = new GnssStatus.Callback()
        {
            private int iTtffMillis;

            @Override
            public void onSatelliteStatusChanged(GnssStatus status)
            {
                super.onSatelliteStatusChanged(status);
                try
                {
                    if (LocationProviderImplApi24.this.satListenerIsRequiredToRun)
                    {
                        LocationProviderImplApi24.this.mSatellites = 0;
                        int satelliteCount = status.getSatelliteCount();
                        for (int i = 0; i < satelliteCount; i++)
                        { // count the satellites used in the fix or with a usable signal
                            if (status.usedInFix(i) || status.getCn0DbHz(i) > 24.9)
                            {
                                LocationProviderImplApi24.this.mSatellites++;
                            }
                        }
                        if (LocationProviderImplApi24.this.mSatellites > 0 && _logger != null)
                        {
                            _logger.seeingSats(LocationProviderImplApi24.this.mSatellites);
                        }
                    }
                }
                catch (SecurityException e)
                {
                    if (_logger != null)
                    {
                        _logger.checkPermissions("location_perm");
                    }
                }
                catch (Throwable e)
                {
                    // ignored
                }
            }

            @Override
            public void onStarted()
            {
                super.onStarted();
            }

            @Override
            public void onStopped()
            {
                super.onStopped();
                LocationProviderImplApi24.this.satListenerIsRequiredToRun = true;
                if (_logger != null)
                {
                    _logger.ensureAutoPauseOffCauseOfBadGpsSignal();
                }
            }

            @Override
            public void onFirstFix(int iTtffMillis)
            {
                super.onFirstFix(iTtffMillis);
                this.iTtffMillis = iTtffMillis;
            }
        };

        private LocationProviderImplApi24()
        {
            super();
        }

        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            onNmeaReceived(timestamp, message);
        }
   }
   
   public void startUUIDScan(boolean expectRecheck)
   {
        boolean hasScanPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? checkScanPermissions(true) : true;
   
        if  (hasScanPermission)
        {
            if (mBluetoothLeScanner != null)
            {
                BluetoothAdapter adapter = this.mBluetoothAdapter;
                if ((adapter != null) && adapter.isEnabled() && !mScannIsRunning)
                {
                    Log.d("DataLogger", "UUID0x mBluetoothLeScanner.startScan() called mode: [" + mUUIDScanMode + "]");

                    ScanSettings.Builder sb = new ScanSettings.Builder();
                    ScanSettings settings = sb.build(); 
                    ArrayList<ScanFilter> filters  = new ArrayList<ScanFilter>();

                    // the scan mode is matched by its string hash and confirmed with equals()
                    String scanMode = mUUIDScanMode;
                    int scanModeIndex;
                    switch (scanMode.hashCode())
                    {
                        case -886123148:
                            scanModeIndex = scanMode.equals("") ? 0 : -1;
                            break;
                        case 68797:
                            scanModeIndex = scanMode.equals("") ? 3 : -1;
                            break;
                        case 81910:
                            scanModeIndex = scanMode.equals("") ? 1 : -1;
                            break;
                        default:
                            scanModeIndex = -1;
                            break;
                    }
                    
                    if (scanModeIndex == 0)
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_ENF_UUID).build());
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_SCF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(null);
                    } else
                    if (scanModeIndex == 1)
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_SCF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(BtleAntpConst.THE_EVIL_SCF_UUID);
                    } else
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_ENF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(BtleAntpConst.THE_EVIL_ENF_UUID);
                    }
                    
                    mBeaconContainer = new HashMap<String, BtLeUUIDBeacon>();
    
                    try
                    {   
                        ((BluetoothLeScanner)mBluetoothLeScanner).startScan(filters, settings, (BtLeUUIDBeaconScanCallback)mScanCallback);
                        mScannIsRunning = true;
                    } 
                    catch (SecurityException e)
                    {
                        Log.d("BTLE","No permission! ((BluetoothLeScanner) mBluetoothLeScanner).startScan");
                    }
                }
            }
        
            if (expectRecheck && (mHandler != null))
            {
                mHandler.postDelayed(() -> checkForBtLeUUIDBeaconScanStart(), 30000L);
            }
        }
    }
     
    private boolean mScannIsRunning = false;
    private BluetoothAdapter mBluetoothAdapter;
    private Object mBluetoothLeScanner;
   
    private Object mScanCallback = null;
    private HashMap<String,  BtLeUUIDBeacon> mBeaconContainer = new HashMap<String,  BtLeUUIDBeacon>();
    private boolean mScannResultsOnStart = false;
    
    public void stopUUIDScan()
    {
        if (mScannIsRunning)
        {
            mScannResultsOnStart = false;
            mBeaconContainer = new HashMap<String,  BtLeUUIDBeacon>();
            
            if (mBluetoothLeScanner != null)
            {
                Log.d("DataLogger", "UUID0x mBluetoothLeScanner.stopScan() called");
                try 
                {
                    ((BluetoothLeScanner)mBluetoothLeScanner).flushPendingScanResults((BtLeUUIDBeaconScanCallback)mScanCallback);
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", se.getMessage()+"");
                }
                catch (Exception e)
                {
                    Log.d("DataLogger", e.getMessage()+"");
                }
                
                try 
                {
                    ((BluetoothLeScanner)mBluetoothLeScanner).stopScan((BtLeUUIDBeaconScanCallback)mScanCallback); 
                    mScannIsRunning = false;
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", se.getMessage()+"");
                }
                catch (Throwable e)
                {
                    mScannIsRunning = false;
                }
            }
        }
    }

    private static boolean isAppOppAllowed(final AppOpsManager iOps, String  op, String iPackage)
    {
        int mode =iOps.noteOp(op, android.os.Binder.getCallingUid(), iPackage);
        
        return mode == AppOpsManager.MODE_ALLOWED;
    }
    
    public void checkForBtLeUUIDBeaconScanStart()
    {
        boolean scanPermitted = _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
     
        if  (!scanPermitted)
            return;
        
        if  ((mScannIsRunning && !mScannResultsOnStart))
            {
                if (mHandler != null)
                {
                    Log.w("DataLogger", "UUID0x checkForBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: TRUE");
         
                    mHandler.postDelayed(() -> stopUUIDScan(), 500L);
         
                    mHandler.postDelayed(() -> startUUIDScan(true), 5000L);
                }
            } else
            if  (!mScannIsRunning && (mHandler != null))
            {
                Log.w("DataLogger", "UUID0x checkForBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: FALSE");
                mHandler.postDelayed(() -> startUUIDScan(true), 500L);
            }
    }
    
    
    public void restartBtLeUUIDBeaconScanStart()
    {
        boolean scanPermitted = _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
     
        if  (!scanPermitted)
            return;
        
            if  (mScannIsRunning && mScannResultsOnStart)
            {
                if (mHandler != null)
                {
                    Log.w("DataLogger", "UUID0x restartBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: TRUE");
         
                    mHandler.postDelayed(() -> stopUUIDScan(), 500L);
         
                    mHandler.postDelayed(() -> startUUIDScan(true), 5000L);
                }
            } else
            if  (!mScannIsRunning && (mHandler != null))
            {
                Log.w("DataLogger", "UUID0x restartBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: FALSE");
                mHandler.postDelayed(() -> startUUIDScan(true),500L);
            }
    }
    
    private boolean checkScanPermissions(boolean checkIt) 
    {
        if  (mAppOps == null)
        {
            mAppOps = getSystemService(AppOpsManager.class);
        }
        
        // permissions that do not exist on the running Android version count as granted
        boolean granted_blue = true;
        boolean granted_blue_adm = true;
        boolean granted_connect = true;
        boolean granted_scan = true;
        boolean granted_advertise = true;
        
        if  (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R)
        {
            granted_blue = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            granted_blue_adm = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            granted_connect = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            granted_scan = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            granted_advertise = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
        }
        
        if (granted_scan 
            && granted_connect
            && granted_advertise 
            && granted_blue
            && granted_blue_adm
            && checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && isAppOppAllowed(mAppOps, AppOpsManager.OPSTR_FINE_LOCATION, "com.ixvolor.gpslogger"))
        {
            return true;
        }

        if ((!granted_scan
            || !granted_connect
            || !granted_advertise 
            || !granted_blue
            || !granted_blue_adm
            )
            && (_logger != null))
        {
            if (checkIt)
            {
                _logger.checkPermissions("bluetooth_perm");
            }
        }
    
        mAppOps = null;
        return false;
    }
}
