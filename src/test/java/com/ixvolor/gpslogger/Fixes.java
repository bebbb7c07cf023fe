package com.ixvolor.gpslogger;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordNmea;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Made-up GPS fixes north of 52° N 8° E, one a second unless the caller moves the clock on. */
class Fixes {
    static final double DEG_PER_M = 1 / 111195.0;
    long ts = System.currentTimeMillis();

    Record fix(double northMetres, float speed) {
        ts += 1000;
        return new Record(null, ts, 52 + northMetres * DEG_PER_M, 8, 100, 0, speed, 0, 0, 8, 3);
    }

    static final String GGA = "$GPGGA,000000.00,5200.000,N,00800.000,E,1,08,1.0,100.0,M,47.0,M,,*47";

    /** A recording of 30 (or the given number of) fixes 3 m apart, each with its NMEA sentence, saved by a stop. */
    Path record(GPSLoggerCore core) {
        return record(core, 30);
    }

    Path record(GPSLoggerCore core, int fixes) {
        Preferences.getInstance().setBooleanForProfile(R.string.PKEY_SAVENMEA, true);
        core.startRec(false, null, null, null);
        for (int i = 0; i < fixes; i++) {
            Record r = fix(i * 3, 3f);
            core.newNmeaRecReceived(new RecordNmea(r.tStamp, r.tStamp, GGA));
            core.newLocationRecordReceived(r, true, false);
        }
        core.stopRec(false, null, null, null);
        ShadowLooper.idleMainLooper();
        return core._thePath;
    }

    /** A fix of the GPS at 8° E, as the location manager hands it to the app, then a second passes. */
    static void gps(LocationManager lm, double lat, double alt, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(8.0);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
