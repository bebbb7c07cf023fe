package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StravaJobTest {

    /**
     * Settings › Strava › connect, through the browser's redirect to gpsloauth2; then a walk goes
     * up from the path manager, from menu 151 and by itself at the stop; an access token that has
     * run out is renewed when the main screen starts; disconnect ends the tokens at Strava too.
     */
    @Test
    public void connectUploadRenewAndDisconnect() throws Exception {
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // the welcome
        ShadowLooper.idleMainLooper();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Preferences prefs = Preferences.getInstance();
        String ok = RuntimeEnvironment.getApplication().getString(R.string.stravaUploadOk);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.pref10ConnectStrava(null);
        Uri signIn = shadowOf(settings).getNextStartedActivity().getData();
        String redirect = Web.open(signIn.toString(), null).getHeaderField("Location");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stravaConnectOk),           // once the tokens are stored
                AppHost.toastAfter(() -> main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))));
        assertTrue(prefs.getStravaAccessToken() != null && prefs.getStravaRefreshToken() != null);

        Path walk = new Fixes().record(core, 60);
        assertTrue(shadowOf(main.get()).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main.get());
        assertEquals(ok, AppHost.toastAfter(() -> AppHost.rowMenu(manager, AppHost.row(manager, walk.getName()), R.id.pm_menu_uploadStrava)));
        assertEquals(ok, AppHost.toastAfter(() -> shadowOf(main.get()).clickMenuItem(151)));
        prefs.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_STRAVA_AUTOUPLOAD), true);
        assertEquals(ok, AppHost.toastAfter(() -> new Fixes().record(core, 60)));

        // the token ran out a minute ago: a new start of the main screen renews it
        String old = prefs.getStravaAccessToken();
        prefs.setStravaRefreshExpireAt((int) (System.currentTimeMillis() / 1000) - 60);
        Robolectric.buildActivity(GPSLoggerActivity.class).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        RecordTrackJobTest.waitFor(() -> !old.equals(prefs.getStravaAccessToken()));
        assertNotEquals(old, prefs.getStravaAccessToken());

        String token = prefs.getStravaAccessToken();
        settings.pref10DisconnectStrava(null);
        assertNull(prefs.getStravaAccessToken());
        prefs.setStravaAccessToken(token);
        prefs.setStravaRefreshExpireAt((int) (System.currentTimeMillis() / 1000) + 3600);
        String refused = RuntimeEnvironment.getApplication().getString(R.string.stravaUploadFailMsg, "401");
        String shown = null;
        for (int i = 0; i < 20 && !refused.equals(shown); i++)                // the disconnect reaches Strava in the background
            shown = AppHost.toastAfter(() -> core.uploadPathToStravaAfterLoggingStopped(walk, AsyncTask.THREAD_POOL_EXECUTOR));
        assertEquals(refused, shown);
    }
}
