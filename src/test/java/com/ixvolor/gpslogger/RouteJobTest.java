/*
 * Requests foot routes in three ways and checks the navigation path each one sets on the core,
 * then clamps a recorded walk and waits for its export message. A first fix at 52° N and a saved
 * location named Home are set up through the activity. The map's long press routes from that fix.
 * cornerWalk records a walk straight through the core so the path manager has a path to offer.
 * Each route is cleared with resetNavPath before the next, because routed only waits until some
 * navigation path is present.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RouteJobTest {

    /** A walk of 400 m north, then 400 m east, from 52° N 8° E. */
    private static Path cornerWalk(GPSLoggerCore core) {
        // Recording is started and stopped on the core directly, without the menu, and fixes are
        // fed through newLocationRecordReceived.
        core.startRec(false, null, null, null);
        long ts = System.currentTimeMillis();
        for (int i = 0; i <= 200; i++) {
            // The first 101 fixes move north 4 m each, reaching 400 m at i = 100. The next 100
            // move east 4 m each, with the longitude step divided by cos 52°, so i = 200 ends 400
            // m north and 400 m east.
            double north = Math.min(i, 100) * 4, east = Math.max(i - 100, 0) * 4;
            core.newLocationRecordReceived(new Record(null, ts += 1000, 52 + north * Fixes.DEG_PER_M,
                    8 + east * Fixes.DEG_PER_M / Math.cos(Math.toRadians(52)), 100, 0, 4f, 0, 0, 8, 3), true, false);
        }
        core.stopRec(false, null, null, null);
        // Lets main-thread work queued by stopRec run before the path is returned.
        ShadowLooper.idleMainLooper();
        return core._thePath;
    }

    /** The navigation path that a route request sets, with the names of its turns joined. */
    private static String routed(GPSLoggerCore core) {
        // Waits until a navigation path is set. Every record that carries a name counts as a turn,
        // and its name is collected with a trailing space.
        RecordTrackJobTest.waitFor(() -> core.getNavigationPath() != null);
        StringBuilder turns = new StringBuilder();
        for (Iterator<Record> r = core.getNavigationPath().getRecords(); r.hasNext(); ) {
            String name = r.next().getName();
            if (name != null) turns.append(name).append(' ');
        }
        return turns.toString();
    }

    /**
     * Routes on foot: to a point of the map by a long press, to a saved location by the location
     * manager's quick navi, along a walk by the path manager's "load for navi" (a right turn at
     * its corner) and "clamp".
     */
    @Test
    public void routesFromTheMapTheLocationManagerAndThePathManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GPSLoggerActivity main = AppHost.start().get();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        // Every route in this test uses the walking profile.
        Preferences.getInstance().setStringForProfile(R.string.PKEY_NAVIGATIONPROFILE, "foot-walking");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The fix at 52° N is where the map route starts and where Home is saved, which the two
        // later latitude checks rely on.
        Fixes.gps(lm, 52.0, 100, 0);
        assertTrue(shadowOf(main).clickMenuItem(140));                  // save location
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.find(shadowOf(name).getView(), EditText.class).setText("Home");
        // Confirming the dialog saves the current location under the name typed in.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        long t = SystemClock.uptimeMillis();                            // a long press on the map
        // Only ACTION_DOWN is sent, and then a simulated second passes on the main looper so the
        // press lasts long enough to count as long.
        AppHost.map(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.pick(R.id.map_menu_nav_foot_walk);
        routed(core);
        // The route from the map starts at the fix at 52° N.
        assertEquals(52.0, core.getNavigationPath().getRecordAtIndex(0).getLatitude(), 1e-5);
        core.resetNavPath();
        // The walk is recorded only after the first route is reset, so it is a saved path when the
        // path manager opens.
        Path walk = cornerWalk(core);

        assertTrue(shadowOf(main).clickMenuItem(27));
        PathManagerActivity locations = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(locations, AppHost.row(locations, "Home"), R.id.pm_menu_startLocQuickNavi);
        routed(core);
        // The quick navi route ends at Home, which lies at latitude 52.0.
        assertEquals(52.0, core.getNavigationPath().getLastRecord().getLatitude(), 1e-5);
        core.resetNavPath();

        assertTrue(shadowOf(main).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(manager, AppHost.row(manager, walk.getName()), R.id.pm_menu_loadNaviPath);
        AppHost.pick(R.id.map_menu_nav_foot_walk);
        // The walk turns from north to east, a right turn, so the first named record must start
        // with @TI_R. The joined names are the failure message.
        assertTrue(routed(core), routed(core).startsWith("@TI_R"));
        core.resetNavPath();

        assertTrue(shadowOf(main).clickMenuItem(25));                   // load for navi closed it
        PathManagerActivity again = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(again, AppHost.row(again, walk.getName()), R.id.pm_menu_clamp);
        // The export message must name the clamped copy as the walk's name followed by _clamped_(.
        // The test polls until the latest dialog shows it.
        String clamped = walk.getName() + "_clamped_(";
        RecordTrackJobTest.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(clamped));
        String exported = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(exported, exported.contains(clamped));
    }
}
