/*
 * Checks the no-movement emergency alert in two modes on one recording. With the cancel dialog on,
 * the intercept dialog must appear once the fixes have stayed close together past the alert time.
 * With it off and SMTP settings filled in, a sent dialog naming the recipient must appear. Fix
 * times are moved on by hand through the shared Fixes clock. core.resetPreferences is called after
 * each settings change so the core takes the new values up.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertTest {

    /**
     * One clock serves the whole test: each fix adds 1 s to ts, and the test adds any further time
     * itself.
     */
    final Fixes fixes = new Fixes();

    /** A recording that stays within the minimum distance for the alert time asks whether to send the alert, when the setting says so. */
    @Test
    public void emergencyAlertAfterNoMovement() {
        GPSLoggerActivity main = AppHost.start().get();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Preferences.getInstance().setString(R.string.PKEY_EMERGENCY_TIME, "300");
        Preferences.getInstance().setBoolean(main.getString(R.string.PKEY_EMERGENCY_SHOWCANCEL), true);
        core.resetPreferences();                 // as leaving the settings does
        core.startRec(false, null, null, null);
        // Trace: the first fix is at 0 m, and each later fix comes 100.666 s after the one before.
        // The third fix, at 20 m, arrives 201.3 s after the first, which is still under the 300
        // set above.
        for (int i = 0; i < 3; i++) {          // 20 m in 3:22 minutes
            core.newLocationRecordReceived(fixes.fix(i * 10, 0.1f), true, false);
            fixes.ts += 99_666;
            ShadowLooper.idleMainLooper();
        }
        assertNotAlert(main);
        // This fix arrives 302 s after the first one, past the 300, with only 30 m covered, so the
        // intercept dialog is expected.
        core.newLocationRecordReceived(fixes.fix(30, 0.1f), true, false);   // 30 m in 5:02 minutes
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.emergencyInterceptTitle), shadowOf(alert).getTitle().toString());
        // The negative button closes this dialog before the second part goes on with the same
        // recording.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Preferences prefs = Preferences.getInstance();                  // without the cancel dialog, the alert goes out at once
        prefs.setBoolean(main.getString(R.string.PKEY_EMERGENCY_SHOWCANCEL), false);
        prefs.setString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, "help@example.org");
        prefs.setString(R.string.PKEY_EMAILTYPE, "smtp");               // to a closed port on this machine
        prefs.setString(R.string.PKEY_GMAILHOST_BB, "127.0.0.1");
        prefs.setString(R.string.PKEY_GMAILPORT_BB, "1");
        core.resetPreferences();
        // The fix after this one stays at the same place and comes 301 s later, so it lies past
        // the alert time without movement.
        core.newLocationRecordReceived(fixes.fix(130, 1f), true, false);   // moved on 100 m, then stays
        fixes.ts += 300_000;
        core.newLocationRecordReceived(fixes.fix(130, 0.1f), true, false);
        // The sent dialog appears some time after the fix, so the test polls until the latest
        // dialog is no longer the first alert.
        RecordTrackJobTest.waitFor(() -> ShadowDialog.getLatestDialog() != alert);
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.emergencyWasSendTitle), shadowOf(sent).getTitle().toString());
        assertTrue(shadowOf(sent).getMessage().toString().contains("help@example.org"));
    }

    /**
     * Having no dialog at all, or a dialog with another title, both pass. String.valueOf turns a
     * null title into text that never matches.
     */
    private static void assertNotAlert(GPSLoggerActivity main) {
        AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !main.getString(R.string.emergencyInterceptTitle).equals(String.valueOf(shadowOf(latest).getTitle())));
    }
}
