package com.ixvolor.gpslogger;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import com.ixvolor.gpslogger.data.Record;
import java.util.Date;
import java.util.UUID;

public class DataLogger
        extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private GPSLoggerCore _logger = null;

    public interface AdditionalServiceRegistrationCallback {
        void register(BluetoothGatt gatt, int status);
    }
    private class SimpleLocationProviderImpl implements LocationListener {

        public SimpleLocationProviderImpl(String provider) {
            this.provider = provider;
        }
        public String provider;

        @Override
        public void onLocationChanged(Location location) {
            try {
                Log.d("DataLogger", "SimpleLocation [" + provider + "] -> " + location);
                long ts = GPSLoggerCore.getCurrentTimestamp();
                // only use this location when no GPS location was received for 10 seconds
                if (_lastReceivedGpsLocationGpslTime + 10000L < ts) {
                    Log.d("DataLogger", "SimpleLocation [" + provider + "] -> will use location since last _lastReceivedGpsLocationTs: ["+ _lastReceivedGpsLocationGpslTime + "] "+ new Date(_lastReceivedGpsLocationGpslTime));
                    Record loc = new Record(ts, _mUseMsl, location, Float.NaN, -1);
                    // During re-initialisation the fix is dropped, not queued.
                    if(!isReInitOfDataLogger) {
                        _logger.newLocationRecordReceived(loc, false, false);
                        updateNotificationText(loc,ts);
                    }

                }
            } catch (Throwable ignore) {}
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    private abstract class AbstractCADBluetoothGattCallback extends ExtBluetoothGattCallback {

        protected int mLastCrankEventTime = -1 ;
        protected int mLastCrankRevs = -1 ;
        protected long mLastCadMessurementRead = -1;
        protected boolean mResetDone = false;
        protected long mlastCADTimeStamp = -1;
        protected int iLastCADVal = -1;

        public AbstractCADBluetoothGattCallback(String name, UUID serviceId, UUID characteristicId, int descriptorId) {
            super(name, serviceId, characteristicId, descriptorId);
        }

        protected void handleCadData(final long ts, final int crankEventTime, final int crankRevs) {
            if (mLastCrankEventTime > -1 && mLastCrankRevs > -1) {
                // 16 bit counters may wrap around
                int diffCrankEventTime = crankEventTime - mLastCrankEventTime;
                if (diffCrankEventTime < 0) {
                    // Example: last 65000, now 500 gives 500 − 65000 + 65536 = 1036 ticks.
                    diffCrankEventTime += 65536;
                }

                if (diffCrankEventTime > 0) {
                    int diffCrankRevs = crankRevs - mLastCrankRevs;
                    if (diffCrankRevs < 0) {
                        diffCrankRevs += 65536;
                    }

                    if (diffCrankRevs > 0) {
                        // Crank event time counts in 1/1024 s, so 61440 is 60 × 1024 and turns
                        // revolutions per tick into revolutions per minute. Example: 2 revolutions
                        // over 2048 ticks (2 s) give 2 × 61440 / 2048 = 60 rpm.
                        int iCAD = ((diffCrankRevs) * 61440) / diffCrankEventTime;

                        if(iCAD > 0 && iCAD < 250) { // ignore broken CAD values
                            mlastCADTimeStamp = ts;
                            _logger.newCADInfoReceived(ts, iCAD);
                            if(iLastCADVal != iCAD) {
                                iLastCADVal = iCAD;
                            }
                        }

                        // The baseline moves even when the value was out of range. It stays put
                        // while the revolutions don't change, so the time gap keeps growing toward
                        // the reset limit.
                        mLastCrankEventTime = crankEventTime;
                        mLastCrankRevs = crankRevs;
                        mResetDone = false;
                    } else if (diffCrankEventTime > 30720) { // ~30s of min cadence
                        resetCadence();
                    }
                } else if(!mResetDone) {
                    // If a reading arrived within the last 1.5 s, cadence drops to nothing after 3
                    // s without a valid value; otherwise only after 30 s.
                    if (mLastCadMessurementRead + 1500 > ts) {
                        if (mlastCADTimeStamp + 3 * 1000 < ts) {
                            resetCadence();
                        }
                    } else {
                        if (mlastCADTimeStamp + 30 * 1000 < ts) {
                            resetCadence();
                        }
                    }
                }
            } else {
                // The first sample only sets the baseline, and no cadence is reported.
                mLastCrankEventTime = crankEventTime;
                mLastCrankRevs = crankRevs;
            }
        }

        private void resetCadence() {
            mResetDone = true;
            // -1 is reported once, and only if a cadence value was shown before.
            if(iLastCADVal != -1) {
                _logger.newCADInfoReceived(GPSLoggerCore.getCurrentTimestamp(), -1);
            }
            iLastCADVal = -1;
            mLastCrankEventTime = -1;
            mLastCrankRevs = -1;
        }
    }
    private long _lastReceivedGpsLocationGpslTime = 0L;
    private boolean _mUseMsl = false;
    private boolean isReInitOfDataLogger = false;
}
