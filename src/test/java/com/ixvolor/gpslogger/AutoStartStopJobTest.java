package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoStartStopJobTest {

    private LocationManager lm;

    /** A GPS fix a second, on the way from one distance north of 52° N 8° E to another at 2 m/s. */
    private void walk(double fromMetres, double toMetres) {
        double step = toMetres < fromMetres ? -2 : 2;
        for (double m = fromMetres; step > 0 ? m <= toMetres : m >= toMetres; m += step)
            Fixes.gps(lm, 52 + m * Fixes.DEG_PER_M, 100, 2);
    }

    /**
     * Home saved where the user stands and set to auto start/stop: walking away starts a recording, coming back stops it.
     * Then a profile's own switches start a recording on leaving the start of the path loaded for navigation and stop it at its end.
     */
    @Test
    public void walkAwayFromAndBackToASavedLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GPSLoggerActivity main = AppHost.start().get();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);               // the service starts the GPS
        walk(0, 0);
        assertTrue(shadowOf(main).clickMenuItem(140));                  // save location
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.find(shadowOf(name).getView(), EditText.class).setText("Home");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(main).clickMenuItem(27));                   // the location manager
        PathManagerActivity locations = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(locations, AppHost.row(locations, "Home"), R.id.pm_menu_autostartstop);

        walk(2, 10);
        assertFalse(core.isLoggingMode());
        walk(12, 120);
        assertTrue(core.isLoggingMode());
        walk(118, 22);
        assertTrue(core.isLoggingMode());
        walk(20, 10);
        assertFalse(core.isLoggingMode());
        Path walked = core._thePath;
        assertEquals(106 + 100, walked.getTotalDistance(), 6);

        AppHost.rowMenu(locations, AppHost.row(locations, "Home"), R.id.pm_menu_autostartstop);   // Home off again
        // Profile "Walk" selected, with both navigation switches on in its screen: walking away
        // from the start of the path loaded for navigation starts a recording, its end stops it.
        // a path is named by the wall-clock second of its start, so the route is recorded in a later second than the walk
        RecordTrackJobTest.waitFor(() -> !Path.fNameSdf.format(new java.util.Date()).equals(walked.getName()));
        Path route = new Fixes().record(core, 40);                      // 117 m north from 52° N 8° E
        SettingsProfileActivity walkProfile = AppHost.newProfile("Walk");
        for (int key : new int[] {R.string.PKEY_AUTOSTARTLOGGINGATSTARTOFNAVIPATH, R.string.PKEY_AUTOENDLOGGINGATENDOFNAVIPATH})
            ((FixedSwitchPreference) walkProfile.findPreference(walkProfile.getString(key))).setChecked(true);
        walkProfile.finish();
        Preferences.getInstance().setProfileSelected("Walk");
        assertTrue(shadowOf(main).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(manager, AppHost.row(manager, route.getName()), R.id.pm_menu_loadNaviPath);
        AppHost.pick(R.id.map_menu_nav_default);
        RecordTrackJobTest.waitFor(() -> core.getNavigationPath() != null);

        walk(0, 10);
        assertFalse(core.isLoggingMode());
        walk(12, 40);
        assertTrue(core.isLoggingMode());
        walk(42, 117);
        assertFalse(core.isLoggingMode());
    }
}
