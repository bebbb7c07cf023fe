/*
 * Starts logging from the main menu with location permission granted, then delivers the two
 * notification extras to the main screen as new intents. stopLogging must turn logging mode off.
 * terminateApp must finish the activity and stop the DataLogger service.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The notification's actions reach the app as extras of the main screen's intent. */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Test
    public void stopLoggingAndTerminateExtrasStopTheLoggingAndTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted first, so starting logging does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        assertTrue(shadowOf(main.get()).clickMenuItem(8));
        // Runs the started services, so a DataLogger instance exists to inspect below.
        AppHost.runServices();
        assertTrue(core.isLoggingMode());
        // The service must be in the foreground with its notification attached.
        assertTrue(shadowOf(AppHost.services.get(DataLogger.class.getName()).get()).isLastForegroundNotificationAttached());

        main.newIntent(new Intent(app, GPSLoggerActivity.class).putExtra("stopLogging", true));
        ShadowLooper.idleMainLooper();
        assertFalse(core.isLoggingMode());

        main.newIntent(new Intent(app, GPSLoggerActivity.class).putExtra("terminateApp", true));
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);    // not on to the process kill that follows
        assertTrue(main.get().isFinishing());
        assertEquals(DataLogger.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
