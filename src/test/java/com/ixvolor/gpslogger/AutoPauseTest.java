package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixvolor.gpslogger.data.ClosestLocationInPathData;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoPauseTest {

    static final double DEG_PER_M = 1 / 111195.0;
    long ts = System.currentTimeMillis();

    private Record fix(double northMetres, float speed) {
        ts += 1000;
        return new Record(null, ts, 52 + northMetres * DEG_PER_M, 8, 100, 0, speed, 0, 0, 8, 3);
    }

    /** Five slow fixes in a row pause the recording, two fast ones go on with it (the default counts). */
    @Test
    public void autoPauseRule() {
        AppHost.start();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Preferences.getInstance().setBoolean(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.PKEY_AUTOPAUSE), true);
        core.resetPreferences();
        core.startRec(false, null, null, null);
        ShadowLooper.idleMainLooper();
        double m = 0;
        for (int i = 0; i < 3; i++) core.newLocationRecordReceived(fix(m += 2, 2f), true, false);
        for (int i = 0; i < 4; i++) core.newLocationRecordReceived(fix(m, 0f), true, false);
        assertEquals(1, core.getLoggingState());
        core.newLocationRecordReceived(fix(m, 0f), true, false);
        assertEquals(2, core.getLoggingState());
        core.newLocationRecordReceived(fix(m += 2, 2f), true, false);
        assertEquals(2, core.getLoggingState());
        core.newLocationRecordReceived(fix(m += 2, 2f), true, false);
        assertEquals(1, core.getLoggingState());
    }
}
