package com.ixvolor.gpslogger;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.ixvolor.gpslogger.data.Record;
import java.util.List;

public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static boolean debugBTLE = true;

    // BT LE UUID scan mode
    private String mUUIDScanMode = "ENF";

    private Preferences _prefs = Preferences.getInstance();
    private GPSLoggerCore _logger = null;

    private long _lastReceivedGpsLocationGpslTime = 0L;
    private boolean _p_saveNMEAData = false;
    private boolean _mUseMsl = false;
    private long _updateInMs = -1L;
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    protected LocationProviderImpl mTheLocationListenerImpl;
    protected BarometerSensorListenerImpl mBarometerSensorListener;
    protected TemperaturSensorListenerImpl mTemperatureSensorListener;
    protected DirectionSensorListenerImpl mDirectionSensorListener;
    public Handler mHandler;

    private boolean isReInitOfDataLogger = false;

    public void startUsingGPS(boolean toChkLS, boolean useGps){

        // BTLE
        debugBTLE = _prefs.getBoolean(R.string.PKEY_DEBUG_BTLE, R.string.DVAL_DEBUG_BTLE);
        _logger.debugBTLE(null);

        boolean isDoCheckLocationSecurity = false;
        try {
            // getUpdateIntervalInSeconds() is in seconds, while requestLocationUpdates takes
            // milliseconds. For example, 5 becomes 5000.
            _updateInMs = _prefs.getUpdateIntervalInSeconds() * 1000;
            _mUseMsl = _prefs.useMSL();

            if(!useGps){
                Log.d("DataLogger", "<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>");
                Log.d("DataLogger", "<<<<<<<<<<<<<<< NO GPS-MODE >>>>>>>>>>>>>>>>>>");
                Log.d("DataLogger", "<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>");
                // A re-init only resets the receive time to now. The stored last record is
                // replayed only on the first start.
                if(this.isReInitOfDataLogger){
                    this._lastReceivedGpsLocationGpslTime = GPSLoggerCore.getCurrentTimestamp();
                }else {
                    // first start of DataLogger
                    try {
                        // On the first start without GPS, the stored last record is fed to the
                        // logger with heading 0 and tStamp -1. Any failure here is ignored, so the
                        // start goes on.
                        Record last_rec = _prefs.getLastRecord();
                        last_rec.setHeading(0.0f);
                        last_rec.tStamp = -1L;
                        _logger.newLocationRecordReceived(last_rec, false, false);
                    } catch (Throwable th) {}
                }

            } else {
                // Location is registered if any one of gps, rtt or fused is enabled. Otherwise the
                // user gets the settings alert and nothing is registered.
                if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled("rtt") || mLocationManager.isProviderEnabled("fused")) {
                    // NMEA
                    if (_prefs.getBooleanFromProfileWithFallback( R.string.PKEY_SAVENMEA,  R.string.DVAL_SAVENMEA)) {
                        _p_saveNMEAData = true;
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From API 24 on, mTheLocationListenerImpl must be a
                            // LocationProviderImplApi24. Any other type throws ClassCastException,
                            // which only the outer catch handles, so all sensor and Bluetooth
                            // setup below is skipped.
                            mLocationManager.registerGnssStatusCallback(((LocationProviderImplApi24)mTheLocationListenerImpl).iGnssStatusCallback, mHandler);
                            mLocationManager.addNmeaListener((OnNmeaMessageListener)mTheLocationListenerImpl, mHandler);
                        }else{
                            try {
                                // On this path, the listeners are registered from the calling
                                // thread and use its Looper, so a Looper is prepared if the thread
                                // has none.
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                            } catch (Throwable th) {}

                            try {
                                mLocationManager.addGpsStatusListener(mTheLocationListenerImpl);
                            } catch (UnsupportedOperationException ex) {
                                String msg = ex.getMessage();
                                Log.d("DataLogger", ""+msg);
                                if (msg != null){
                                    // The flag is cleared only when the message names the
                                    // GnssStatus APIs. Other messages leave it set. NMEA
                                    // registration is still attempted either way.
                                    if(msg.contains("GnssStatus APIs instead")){
                                        mTheLocationListenerImpl.iRequestGPSStatusFromLocationManager = false;
                                    }
                                }
                            }
                            mLocationManager.addNmeaListener(mTheLocationListenerImpl);
                        }
                    } catch (SecurityException e) {
                        Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")");
                        // This does not abort. Provider selection and requestLocationUpdates still
                        // run, and the permission check happens once at the end.
                        isDoCheckLocationSecurity = true;
                    }

                    String provider;
                    // An enabled "rtt" still maps to the gps provider. "fused" is used only when
                    // neither gps nor rtt is enabled.
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled("rtt")) {
                        provider = LocationManager.GPS_PROVIDER;
                    } else {
                        provider = "fused";
                    }

                    try {
                        // A minimum distance of 0 means updates are limited by time only.
                        mLocationManager.requestLocationUpdates(provider, _updateInMs, 0, mTheLocationListenerImpl, mHandler.getLooper());
                    } catch (SecurityException e) {
                        Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")");
                        isDoCheckLocationSecurity = true;
                    }
                }else{
                    if (_logger != null) {
                        _logger.showSettingsAlert();
                    }
                }

                if (toChkLS) {
                    if (!this.isReInitOfDataLogger) {
                        getLastKnownLocationAsync();
                        new CheckForJavaJITCompilerBugTask().execute();
                    } else {
                        this._lastReceivedGpsLocationGpslTime = GPSLoggerCore.getCurrentTimestamp();
                    }
                }
            }

            if (mBarometerSensorListener != null) {
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (sensor != null) {
                    int sensorSpeed = _prefs.getBarometerSensorSpeedInMicroseconds();
                    mSensorManager.registerListener(mBarometerSensorListener, sensor, sensorSpeed);
                }
            }
            if (mTemperatureSensorListener != null) {
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                // If there is no ambient temperature sensor, the older TYPE_TEMPERATURE sensor is
                // used instead.
                if(sensor == null){
                    sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                }
                if (sensor != null) {
                    // The value is in microseconds: 30000000 µs is one sample every 30 seconds.
                    int sensorSpeed = 30000000;
                    mSensorManager.registerListener(mTemperatureSensorListener, sensor, sensorSpeed);
                }
            }
            if (mDirectionSensorListener != null) {
                int sensorSpeed = _prefs.getMagneticSensorSpeed();
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensor != null) {
                    try {
                        mSensorManager.registerListener(mDirectionSensorListener, sensor, sensorSpeed);
                    } catch (SecurityException e) {
                        // A speed of 0 is SENSOR_DELAY_FASTEST. If that rate is refused,
                        // registration is retried once at 1 (SENSOR_DELAY_GAME). Any other speed
                        // that is refused is only logged.
                        if(sensorSpeed == 0){
                            try {
                                mSensorManager.registerListener(mDirectionSensorListener, sensor, 1);
                            } catch (SecurityException ex) {
                                Log.d("DataLogger", "", ex);
                            }
                        } else {
                            Log.d("DataLogger", "", e);
                        }
                    }
                }
                // The same listener also receives orientation events at the same speed.
                sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (sensor != null) {
                    try {
                        mSensorManager.registerListener(mDirectionSensorListener, sensor, sensorSpeed);
                    } catch (SecurityException e) {
                        if(sensorSpeed == 0){
                            try {
                                mSensorManager.registerListener(mDirectionSensorListener, sensor, 1);
                            } catch (SecurityException ex) {
                                Log.d("DataLogger", "", ex);
                            }
                        } else {
                            Log.d("DataLogger", "", e);
                        }
                    }
                }
            }

            // ANT+ starts only when no Bluetooth LE device list is configured. A non-empty list
            // turns ANT+ off.
            boolean startBtATScan = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                boolean scanStarted = false;
                if (_prefs.getBluetoothLeDeviceList().size() > 0) {
                    initBtLE();
                    scanStarted = true;
                    startBtATScan = false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (_prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID)) {
                        mUUIDScanMode = _prefs.getString(R.string.PKEY_UUIDSCANMODE, R.string.DVAL_UUIDSCANMODE);
                        initBtLeUUIDBeaconScanner();
                        // When LE devices are already being scanned, the UUID scan waits 10000 ms.
                        // Otherwise it starts after 500 ms.
                        int iTime = 10000;
                        if (startBtATScan){
                            iTime =  500;
                        }
                        if(this.mHandler != null){
                            this.mHandler.postDelayed(
                                    () -> startUUIDScan(true),
                                    iTime
                            );
                        }
                        scanStarted = true;
                    }
                }
                // The Bluetooth status observer starts only if a device scan or a UUID scan was
                // set up.
                if (scanStarted) {
                    startDeviceBluetoothStatusObserver();
                }
            }

            if(this.mHandler != null){
                if (startBtATScan) {
                    this.mHandler.post(() -> {
                        int connectionNumber = -1;
                        initAntPlus(connectionNumber);
                    });
                }
            }
        }
        catch (SecurityException e) {
            isDoCheckLocationSecurity = true;
            Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")", e);
        }
        catch (Exception e){
            Log.d("DataLogger", ""+e.getMessage());
        }
        catch (Throwable th){};

        // All SecurityExceptions above lead to a single permission check here, after every
        // registration has been attempted.
        if(isDoCheckLocationSecurity){
            if(_logger != null) {
                _logger.checkPermissions("location_perm");
            }
        }
    }

    /**
     * The last known location is looked up on a background thread. The passive provider is tried
     * first, then network. If neither gives a fix, the stored last record is sent and one single
     * update is requested.
     */
    private void getLastKnownLocationAsync(){
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (mLocationManager != null) {
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                    } catch (Throwable th) {}
                    String LAST_KNOWN_LOCATION_PROVIDER;
                    List<String> allProviders = mLocationManager.getAllProviders();
                    Location lastLocation = null;
                    try {
                        if (allProviders.contains("passive")) {
                            LAST_KNOWN_LOCATION_PROVIDER = "passive";
                            lastLocation = mLocationManager.getLastKnownLocation("passive");
                        } else {
                            LAST_KNOWN_LOCATION_PROVIDER = null;
                        }
                        if(lastLocation == null){
                            if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                                LAST_KNOWN_LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;
                                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }
                        }
                        SimpleLocationProviderImpl iLocationListener = new SimpleLocationProviderImpl(LAST_KNOWN_LOCATION_PROVIDER);
                        if(lastLocation != null){
                            iLocationListener.onLocationChanged(lastLocation);
                        }else {
                            Record last_rec = _prefs.getLastRecord();
                            _logger.newLocationRecordReceived(last_rec, false, false);
                            // A null Looper means callbacks go to the calling thread's Looper.
                            // This is why a Looper is prepared on this worker thread.
                            mLocationManager.requestSingleUpdate(LAST_KNOWN_LOCATION_PROVIDER, iLocationListener, null);
                        }
                    }
                    catch (SecurityException e) { Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")"); }
                }
                return null;
            }
        };
        // THREAD_POOL_EXECUTOR runs this in parallel. execute() would queue it behind serial tasks
        // such as CheckForJavaJITCompilerBugTask.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
