/*
 * Starts the app through AppHost from its launcher intent and checks the main activity is resumed,
 * holds a service connection, and is the core's GUI update callback.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherBringsUpTheMainScreenBoundToTheLoggingService() {
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        assertEquals(Lifecycle.State.RESUMED, main.get().getLifecycle().getCurrentState());
        // A connection exists because AppHost registered the DataLogger binder for binding before
        // the activity was set up.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);
        assertNotNull(GPSLoggerCore.getInstance());
        // Must be the very same activity instance, not merely non-null.
        assertSame(main.get(), GPSLoggerCore.getInstance()._mcpGuiUpdateCallback);
    }
}
