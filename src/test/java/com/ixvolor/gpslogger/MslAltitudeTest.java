package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;

import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MslAltitudeTest {

    /** With WGS84 → MSL on, a track recorded at 100 m WGS84 near 52° N 8° E stores 100 m less the geoid's 44.5 m there. */
    @Test
    public void aRecordingStoresAltitudesAboveTheGeoid() throws Exception {
        GPSLoggerActivity main = AppHost.start().get();
        Preferences.getInstance().setBoolean(main.getString(R.string.PKEY_CONVERTWGS84TOMSL), true);
        Path p = new Fixes().record(GPSLoggerCore.getInstance());
        Path stored = Path.loadFromFs(p.getFileOnDeviceStorage());
        // the geoid is looked up off the main thread, as the exports and the path info do
        float alt = CompletableFuture.supplyAsync(() -> stored.getRecordAtIndexNoChecks(0).getAlt()).get();
        assertEquals(100 - 44.5, alt, 0.1);
    }
}
