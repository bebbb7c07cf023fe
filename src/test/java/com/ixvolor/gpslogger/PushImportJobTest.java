/*
 * Pushes a three-point route to the route server after a simulated GPS fix at 52° N, then imports
 * it through the path manager. It checks that the route became the core's current path. Location
 * permissions are granted before the activity starts, and the fix is given before the push, whose
 * route also starts at 52° N.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushImportJobTest {

    /** A route pushed to the route server from where the user stands: path manager › import from push opens it. */
    @Test
    public void importARoutePushedForHere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fixes.gps(lm, 52.0, 100, 0);
        // Coordinates are longitude first, as in GeoJSON. The last point is 0.004° north of the
        // second, which is why 52.004 is the latitude expected at the end.
        assertEquals(200, Web.open("https://www.routeserver.example/appsrv/route/push/push.php",
                "{\"coordinates\": [[8.0, 52.0], [8.005, 52.0], [8.005, 52.004]]}").getResponseCode());

        // The main activity is paused before the path manager opens over it.
        main.pause();
        assertTrue(shadowOf(main.get()).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main.get());
        assertTrue(shadowOf(manager).clickMenuItem(Menu.FIRST + 14));
        // confirmTheImport answers the import's confirmation, after which the three pushed points
        // must make up the core's path.
        ImportJobTest.confirmTheImport(main);
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        assertEquals(3, core._thePath.getCount());
        assertEquals(52.004, core._thePath.getLastRecord().getLatitude(), 1e-5);
    }
}
