/*
 * Feeds synthetic fixes straight into the core with auto-pause switched on, checking the logging
 * state after each step where it may change.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoPauseTest {

    final Fixes fixes = new Fixes();

    /** Five slow fixes in a row pause the recording, two fast ones go on with it (the default counts). */
    @Test
    public void autoPauseRule() {
        AppHost.start();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Preferences.getInstance().setBoolean(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.PKEY_AUTOPAUSE), true);
        // Makes the core reread preferences, so the auto-pause flag set just before takes effect.
        core.resetPreferences();
        core.startRec(false, null, null, null);
        ShadowLooper.idleMainLooper();
        double m = 0;
        // m grows by 2 before each fix, giving three moving fixes at 2, 4 and 6 metres.
        for (int i = 0; i < 3; i++) core.newLocationRecordReceived(fixes.fix(m += 2, 2f), true, false);
        for (int i = 0; i < 4; i++) core.newLocationRecordReceived(fixes.fix(m, 0f), true, false);
        // Four still fixes are one short of the five that pause, so state 1 remains.
        assertEquals(1, core.getLoggingState());
        core.newLocationRecordReceived(fixes.fix(m, 0f), true, false);
        assertEquals(2, core.getLoggingState());
        // The first moving fix after the pause is not enough; the second, at 583, resumes.
        core.newLocationRecordReceived(fixes.fix(m += 2, 2f), true, false);
        assertEquals(2, core.getLoggingState());
        core.newLocationRecordReceived(fixes.fix(m += 2, 2f), true, false);
        assertEquals(1, core.getLoggingState());
    }
}
