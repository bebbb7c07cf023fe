package com.ixvolor.gpslogger;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordNmea;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public Handler mHandler;
    public static final UUID UUID_BATTERY_CHANNEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"); // BLE "Battery level" characteristic

    private Preferences       _prefs  = Preferences.getInstance();
    private GPSLoggerCore     _logger = null;
    private long              _lastReceivedGpsLocationGpslTime = 0L;
    private boolean           _mUseMsl = false;

    private HashMap<UUID, BluetoothGatt> mBtLEGatt                        = new HashMap<>();
    /**
     * Devices with a connect attempt in progress; guarded by locking the list itself.
     */
    private ArrayList<String>            mBTConnectIsRunning              = new ArrayList<>();
    /**
     * Device id to service UUID for devices whose characteristic notification has been set up.
     */
    private HashMap<String, UUID>        mBtleAddrsConnectionEstablished  = new HashMap<>();

    private class LocationProviderImpl implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener
    {
        private float mGeoIdHeight = Float.NaN;
        private long mGeoIdHeightGpslTimeTs = 0;

        protected int mSatellites = -1;
        protected boolean satListenerIsRequiredToRun = true;

        private RecordNmea iActiveNmeaRec = null;
        private long iLastProcessedNmeaTs = -1;
        private boolean iRequestGPSStatusFromLocationManager = true;
        private GpsStatus iGpsStatus = null;

        public LocationProviderImpl() {}

        @Override
        public void onLocationChanged(Location p_loc)
        {
            long lCurTime;

            try
            {
                lCurTime = GPSLoggerCore.getCurrentTimestamp();

                // A timestamp not newer than the last GPS fix drops the update. If reading the
                // time fails, the update is dropped too.
                if (lCurTime <= _lastReceivedGpsLocationGpslTime)
                    return; // Ignore updates that are not newer than the last one
            }
            catch (Throwable th)
            {
                return;
            }

            try
            {
                boolean                lGps = false;
                Record lRec;

                try
                {
                    // A null provider throws here and is treated as not GPS, so the location is
                    // ignored.
                    lGps = (p_loc.getProvider().toLowerCase().contains("gps")) ? true : false;
                }
                catch (Exception ex) { }

                if (lGps) // We received GPS position
                {
                    // Only GPS fixes move this mark; other providers are never recorded.
                    _lastReceivedGpsLocationGpslTime = lCurTime;

                    lRec = new Record(lCurTime,
                            _mUseMsl,
                            p_loc,
                            (lCurTime-mGeoIdHeightGpslTimeTs < (5*60*1000) /* 5 min */) ? mGeoIdHeight : Float.NaN, getSats(p_loc, lGps));

                    _logger.newLocationRecordReceived(lRec, true, false);

                    updateNotificationText(lRec, lCurTime);
                }
            }
            catch (Throwable p_th)
            {
            }
        }

        /**
         * A positive "satellites" extra wins and turns off counting from GPS status for GPS fixes.
         * A GPS fix without the extra turns counting back on. Otherwise the last counted value is
         * used, or -1 when none is known.
         */
        private int getSats(Location p_loc, boolean p_gps)
        {
            if (p_loc != null)
            {
                Bundle lParam = p_loc.getExtras();

                if (lParam != null && lParam.containsKey("satellites"))
                {
                    int lSats = lParam.getInt("satellites");

                    if (lSats > 0)
                    {
                        if (satListenerIsRequiredToRun && p_gps)
                        {
                            satListenerIsRequiredToRun = false;
                        }

                        return lSats;
                    }
                }
                else
                {
                    if ((p_gps && !satListenerIsRequiredToRun))
                    {
                        satListenerIsRequiredToRun = true;
                    }
                }
            }

            return (mSatellites > 0) ? mSatellites : -1;
        }

        @Override
        public void onProviderDisabled(String p_provider)
        {
            try
            {
                Log.i("DataLogger", "onProviderDisabled");

                // Only GPS providers trigger the settings alert.
                if (_logger != null && (p_provider != null && p_provider.toLowerCase().indexOf("gps") > -1))
                {
                    _logger.showSettingsAlert();
                }
            }
            catch (Throwable th) {}
        }

        @Override
        public void onProviderEnabled(String p_provider)
        {
            Log.i("DataLogger", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String p_provider, int p_status, Bundle p_extras)
        {
            if (p_status == LocationProvider.OUT_OF_SERVICE || p_status == LocationProvider.TEMPORARILY_UNAVAILABLE)
            {
                // A provider that is out of service or unavailable may not report satellites in
                // its fixes, so counting from status is turned back on.
                satListenerIsRequiredToRun = true;

                if (_logger != null) _logger.ensureAutoPauseOffCauseOfBadGpsSignal(); // Bad signal - make sure auto pause is off
            }
        }

        @Override
        public void onNmeaReceived(long tstamp, String p_nmeaSentence)
        {
          try
          {
            // Sentences are grouped by their timestamp. When one arrives with another timestamp, a
            // copy of the finished group goes to the logger and a new group starts with this
            // sentence.
            if (_p_saveNMEAData)
            {
                if (iActiveNmeaRec == null)
                {
                    iActiveNmeaRec = new RecordNmea(tstamp, GPSLoggerCore.getCurrentTimestamp(), p_nmeaSentence);
                }
                else
                {
                    if (!iActiveNmeaRec.checkSentenceForCurrentTimeStampAndAddIfPossible(tstamp, p_nmeaSentence)) // This string did not belong to our current cluster
                    {
                        if (_logger != null) _logger.newNmeaRecReceived(iActiveNmeaRec.clone());

                        iActiveNmeaRec = new RecordNmea(tstamp, GPSLoggerCore.getCurrentTimestamp(), p_nmeaSentence);
                    }
                }

                if (iActiveNmeaRec != null)
                {
                    String lGeoIdHeight = iActiveNmeaRec.getGeoIdHeight();

                    if (lGeoIdHeight != null)
                    {
                        // A value that does not parse throws to the outer catch, which skips only
                        // the height update.
                        mGeoIdHeight        = Float.parseFloat(lGeoIdHeight);
                        mGeoIdHeightGpslTimeTs = iActiveNmeaRec.tStamp; // Save GPS timestamp to know how long the value is active!
                    }
                }
            }
            else
            {
                // Without NMEA saving, only GGA sentences are read, at most one per 30 s of NMEA
                // time.
                if ((iLastProcessedNmeaTs + 30*1000) < tstamp &&    // Wait at least 30s for the next line
                        p_nmeaSentence != null)
                {
                    p_nmeaSentence = p_nmeaSentence.trim();

                    if (p_nmeaSentence.toUpperCase(Locale.US).contains("GGA"))
                    {
                        String[] lSplits = p_nmeaSentence.split(",");
                        String   lV      = null;

                        // Field 11 of a GGA sentence, counting the sentence id as 0, is the geoid
                        // separation. An empty field is skipped.
                        if (lSplits.length > 11 && (lV = lSplits[11]) != null && lV.length() > 0)
                        {
                            try
                            {
                                // The wait starts before parsing, so an unparsable value also
                                // blocks the next 30 s.
                                iLastProcessedNmeaTs = tstamp;

                                mGeoIdHeight = Float.parseFloat(lV);
                                mGeoIdHeightGpslTimeTs  = GPSLoggerCore.getCurrentTimestamp(); // Save GPS timestamp to know how long the value is active!
                            }
                            catch (NumberFormatException e) {}
                        }
                    }
                }
            }
          }
          catch (Throwable th)
          {
          }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int p_event)
        {
            try
            {
                if ((p_event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || p_event == GpsStatus.GPS_EVENT_FIRST_FIX) && satListenerIsRequiredToRun && iRequestGPSStatusFromLocationManager) // Status change or first fix...!
                {
                    try
                    {
                        // The passed status object is reused. When the platform rejects this call
                        // and points to the GnssStatus APIs, it is never called again, and the
                        // last status obtained keeps being counted.
                        iGpsStatus = mLocationManager.getGpsStatus(iGpsStatus);
                    }
                    catch(UnsupportedOperationException ex)
                    {
                        String lErwhMsg = ex.getMessage();

                        Log.e("DataLogger", ""+lErwhMsg);

                        if (lErwhMsg != null && lErwhMsg.contains("GnssStatus APIs instead"))
                        {
                            iRequestGPSStatusFromLocationManager = false;
                        }
                    }

                    if (iGpsStatus != null)
                    {
                        Iterable<GpsSatellite> lSat = iGpsStatus.getSatellites();

                        // The count restarts at every event; with no satellite counted, the logger
                        // is not told and getSats falls back to -1.
                        mSatellites = 0;

                        for (GpsSatellite lSatellite : lSat)
                        {
                            // A satellite counts if it is used in the fix or its SNR is above
                            // 24.9.
                            if (lSatellite.usedInFix() || lSatellite.getSnr() > 24.9)
                            {
                                mSatellites++;
                            }
                        }

                        if (mSatellites > 0 && _logger != null) _logger.seeingSats(mSatellites);
                    }
                }

                if (p_event == GpsStatus.GPS_EVENT_STOPPED)
                {
                    // After GPS stops, satellite counting from status is needed again.
                    satListenerIsRequiredToRun = true;

                    if (_logger != null) _logger.ensureAutoPauseOffCauseOfBadGpsSignal(); // GPS stopped - make sure auto pause is off
                }
            }
            catch (SecurityException sex) // Position permission has been revoked
            {
                // A SecurityException here means the location permission was revoked.
                if (_logger != null) _logger.checkPermissions("location_perm");
            }
            catch (Throwable th)
            {
            }
        }
    }

    private class DirectionSensorListenerImpl implements SensorEventListener
    {
        long iLastTsInNanos = -1;

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Orientation is taken at most once per 25 ms (25,000,000 ns); the initial -1 lets the
            // first event through.
            if ((event.timestamp - iLastTsInNanos ) > (25 * 1000*1000))
            {
                iLastTsInNanos = event.timestamp;

                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && _logger != null) // Received a geo-orientation sensor value
                {
                    // For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
                    _logger.newDirectionRecordReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor p_sensor, int p_accuracy)
        {
        }
    }

    private class BarometerSensorListenerImpl implements SensorEventListener
    {
        public BarometerSensorListenerImpl() {}

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event != null && event.sensor.getType() == Sensor.TYPE_PRESSURE && event.values != null && event.values.length > 0 && _logger != null) // Received a Air-Pressure sensor value
            {
                _logger.newPSIInfoReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor p_sensor, int p_accuracy)
        {
        }
    }

    private class TemperaturSensorListenerImpl implements SensorEventListener
    {
        private int  iLastTemp   = -1;
        private long iLastTempTs = 0;

        public TemperaturSensorListenerImpl() {}

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event != null && event.values != null && event.values.length > 0) // Received a temperature sensor value
            {
                // Kept in tenths of a degree, e.g. 21.34 becomes 213 and is reported as 21.3.
                int  lTemp = Math.round(event.values[0]*10);
                long lTs   =  GPSLoggerCore.getCurrentTimestamp();

                // A reading is reported only if it changed and more than 30 s passed since the
                // last report.
                if (iLastTemp != lTemp && (iLastTempTs+30*1000) < lTs)
                {
                    iLastTemp   = lTemp;
                    iLastTempTs = lTs;

                    if (_logger != null) _logger.newTemperatureInfoReceived(lTs, iLastTemp/10f);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor p_sensor, int p_accuracy)
        {
        }
    }

    // Checks at most every 30 days whether the device computes distances wrongly, and if so switches to the simple calculation
    private class CheckForJavaJITCompilerBugTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... p_params)
        {
            long lBugFreeTs = _prefs.getOsJavaJITBugFreeTs();
            long lNow       = System.currentTimeMillis();

            // 30 days is 2,592,000,000 ms, more than an int holds, so the first factor is a long.
            if (lBugFreeTs + 30L*24*60*60*1000 < lNow)
            {
                double lDistV4 = 0.0;
                double lDistV1 = 0.0;

                for (int i = 0; i < 100000; i++)
                {
                    lDistV4 += Dist.distanceV4(50.0, 10.0, 50.0001, 10.00005);
                    lDistV1 += Dist.distanceV1(50.0, 10.0, 50.0001, 10.00005);
                }

                // Any difference other than 663 between the integer parts of the two sums switches
                // to simple distance calculation and stores that choice. Either branch stores the
                // time, so the check runs again only after 30 days.
                if ((int) lDistV4 - (int) lDistV1 != 663)
                {
                    Path.USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG = true;

                    _prefs.setBoolean("USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG", true);
                    _prefs.setOsJavaJITBugFreeTs(lNow);

                    _logger.showToast("Device OS seems to have a math-bug - using simple distance calculation mode", 1);
                }
                else
                {
                    Log.e("DISTWTF", "All seems to be fine!");

                    _prefs.setBoolean("USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG", false);
                    _prefs.setOsJavaJITBugFreeTs(lNow);
                }
            }

            return null;
        }
    }

    private class BTLEDevice
    {
        boolean foundInScan      = false;
        boolean connectRequested = false;

        int powerMeterIndex = -1;
        String addr;
        UUID   uuid;
        UUID   chara;
        String displayName;

        public BTLEDevice(String addr, UUID uuid, UUID chara, int powerMeterIndex, String displayName)
        {
            this.addr = addr;
            this.uuid = uuid;
            this.chara = chara;
            this.displayName = displayName;

            // The power meter index is kept only for power service devices, otherwise it stays -1.
            // The uuid must not be null.
            if (uuid.equals(BtleAntpConst.UUID_POWER_SERVICE))
                this.powerMeterIndex = powerMeterIndex;
        }
    }

    ArrayList<String> mBtleAddrsAlreadyConnectedAtLeastOnce = new ArrayList<>(); // BTLE devices that have been connected at least once
    ArrayList<BluetoothGatt> mActiveBtleGatts               = new ArrayList<>(); // Currently connected BTLE GATTs

    private boolean           _p_saveNMEAData = false;
    private LocationManager   mLocationManager;

    public interface AdditionalServiceRegistrationCallback
    {
        void register(BluetoothGatt p_gatt, int p_status);
    }

    /**
     * Subclasses decide how battery values and connect or disconnect events are handled. This
     * class handles discovery, notification setup and reconnects.
     */
    private abstract class ExtBluetoothGattCallback extends BluetoothGattCallback
    {
        protected BluetoothGatt           lDeviceGatt;
        protected BluetoothGattService    lGattService;
        protected int                     lAntNotifyId       = -1;
        protected AdditionalServiceRegistrationCallback addonRegisterCallback = null;

        protected String lDeviceId;
        private   final UUID lServiceUUID, lCharaUUID001;

        private int lRetryCounter;

        public ExtBluetoothGattCallback(String p_deviceId, UUID p_serviceUUID, UUID p_charaUUID1, int p_retryMode)
        {
            lDeviceId    = p_deviceId;
            lServiceUUID = p_serviceUUID;
            lCharaUUID001 = p_charaUUID1;
            // The start value of the retry counter picks the first delay step of the reconnect
            // schedule.
            lRetryCounter = p_retryMode;
        }

        protected void reqCharacteristicNotification(BluetoothGatt p_gatt, BluetoothGattCharacteristic p_char)
        {
            reqCharacteristicNotification(p_gatt, p_char, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        protected void reqCharacteristicNotification(BluetoothGatt p_gatt, BluetoothGattCharacteristic p_char, byte[] p_desc)
        {
            if (p_char != null)
            {
                try
                {
                    p_gatt.setCharacteristicNotification(p_char, true);

                    // The descriptor is written only if the device has a client configuration
                    // descriptor; otherwise notifications are enabled on the local side only.
                    BluetoothGattDescriptor lDescriptor = p_char.getDescriptor(BtleAntpConst.CLIENT_CHARACTERISTIC_CONFIG);

                    if (lDescriptor != null)
                    {
                        lDescriptor.setValue(p_desc);
                        p_gatt.writeDescriptor(lDescriptor);
                    }
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", ""+se.getMessage());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt p_gatt, int status)
        {
            Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onServicesDiscovered()");

            if (debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onServicesDiscovered()");

            if ((lGattService = p_gatt.getService(lServiceUUID)) != null)
            {
                if (lCharaUUID001 != null && mHandler != null)
                {
                    // The characteristic is looked up 500 ms after discovery, on the handler.
                    // Without a handler or a characteristic UUID, the device is never marked as
                    // established and no notification is requested.
                    mHandler.postDelayed( () ->
                               {
                                   BluetoothGattCharacteristic lCharacteristic;

                                   if ((lCharacteristic = lGattService.getCharacteristic(lCharaUUID001)) != null)
                                   {
                                       mBtLEGatt.put(lServiceUUID, p_gatt);

                                       // This lock also guards the list of devices connected at
                                       // least once, matching the disconnect path.
                                       synchronized (mBtleAddrsConnectionEstablished)
                                       {
                                           mBtleAddrsConnectionEstablished.put(lDeviceId, lServiceUUID);

                                           if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) // First connection to this device
                                           {
                                               mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                           }
                                       }

                                       reqCharacteristicNotification(p_gatt, lCharacteristic);

                                       notifyDeviceConnectState(p_gatt, true);
                                   }
                               }
                               , 500);
                }

                // This runs right away, before the delayed notification setup above.
                if (addonRegisterCallback != null) addonRegisterCallback.register(p_gatt, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt p_gatt, int p_status, int p_newState)
        {
            switch (p_newState)
            {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: CONNECTED");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() CONNECTED");

                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: CONNECTING");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() CONNECTING");

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: DISCONNECTED");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() DISCONNECTED");

                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: DISCONNECTING");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() DISCONNECTING");

                    break;
            }

            // Only the first GATT reported to this callback is kept and closed on disconnect.
            if (lDeviceGatt == null) lDeviceGatt = p_gatt;

            // Any state change ends the pending connect attempt for this device, so a new attempt
            // can be started.
            synchronized (mBTConnectIsRunning) { mBTConnectIsRunning.remove(lDeviceId); }

            if (p_newState == BluetoothProfile.STATE_CONNECTED)
                {
                try
                {
                    p_gatt.discoverServices();
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", ""+se.getMessage());
                }
            }
            else if (p_newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                notifyDeviceConnectState(p_gatt, false);

                // Connections are keyed by service UUID, so this removes and closes whichever GATT
                // is registered for that service, even if another device registered it.
                BluetoothGatt lGatt = (lGatt = mBtLEGatt.remove(lServiceUUID)) != null ? lGatt : null;

                if (lGatt != null)
                {
                    try
                    {
                        lGatt.disconnect();
                        lGatt.close();
                    }
                    catch (SecurityException se)
                    {
                        Log.d("BTLE", ""+se.getMessage());
                    }
                }

                // The reconnect delay grows with the number of failed attempts
                int lRetry;

                // With the counter at 0 to 5 the next try waits 10 s, at 6 to 15 it waits 25 s, at
                // 16 to 25 it waits 60 s, and after that 30 min. Starting from 0, the seventh
                // disconnect is the first to wait 25 s.
                if      (lRetryCounter < 6 ) lRetry = 10*1000;
                else if (lRetryCounter < 16) lRetry = 25*1000;
                else if (lRetryCounter < 26) lRetry = 60*1000;
                else                         lRetry = 30*60*1000;

                lRetryCounter++;

                synchronized (mBtleAddrsConnectionEstablished)
                {
                    mBtleAddrsConnectionEstablished.remove(lDeviceId);

                    if (mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId))
                    {
                        // A device that has connected at least once is retried after 500 ms
                        // whatever the counter says, but the counter still grows.
                        lRetry = 500;
                    }
                }

                if (mHandler != null)
                {
                    mHandler.postDelayed(new Runnable()
                                         {
                                             // The field is read when this runs, not when it is
                                             // posted, so the incremented counter is passed on.
                                             public void run()
                                             {
                                                 // Retry to reconnect...!
                                                 connectToBtLeDevice(lDeviceId, lRetryCounter);
                                             }
                                         },
                                         lRetry);
                }

                if (lDeviceGatt != null)
                {
                    synchronized (mActiveBtleGatts)
                    {
                        // The GATT leaves the active list at once but is closed only 250 ms later
                        // on the handler.
                        mActiveBtleGatts.remove(lDeviceGatt);
                    }

                    if (mHandler != null)
                    {
                        mHandler.postDelayed(new Runnable()
                                             {
                                                 public void run()
                                                 {
                                                     try
                                                     {
                                                         lDeviceGatt.disconnect();
                                                         lDeviceGatt.close();
                                                     }
                                                     catch (SecurityException se)
                                                     {
                                                         Log.d("BTLE", ""+se.getMessage());
                                                     }
                                                 }
                                             },
                                             250);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic p_characteristic, int status)
        {
            // Only successful reads of the battery level characteristic are passed on.
            if (status == BluetoothGatt.GATT_SUCCESS && UUID_BATTERY_CHANNEL.equals(p_characteristic.getUuid()))
            {
                handleBatteryInfoRead(p_characteristic);
            }
        }

        protected abstract void handleBatteryInfoRead(BluetoothGattCharacteristic p_characteristic);

        protected abstract void notifyDeviceConnectState(BluetoothGatt p_gatt, boolean isConnect);
    }

   private static boolean debugBTLE = true;

}
