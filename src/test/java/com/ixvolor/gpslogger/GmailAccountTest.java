/*
 * Exercises Gmail OAuth mail with a faked device account. The settings' test action first has to
 * ask for an account through the system chooser. Once the chooser's result names the account, the
 * test mail is sent. A recorded walk mailed from its path manager row then goes out without a
 * second choice. Success in both cases is read from the toast text.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GmailAccountTest {

    /**
     * Settings › e-mail › Gmail (OAuth) › test, with no account chosen yet: the account chooser
     * opens; with the device's account chosen, the test mail goes out through the Gmail API, and
     * so does a walk e-mailed from the path manager.
     */
    @Test
    public void chooseTheAccountThenSendTheTestMailAndAWalk() {
        GPSLoggerActivity main = AppHost.start().get();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // A Google-type account is given a token for the gmail.send scope, so a token is on hand
        // for sending.
        Account walker = new Account("walker@gmail.com", "com.google");
        shadowOf(accounts).addAccount(walker);
        accounts.setAuthToken(walker, "oauth2:https://www.googleapis.com/auth/gmail.send", "token-of-the-device");
        Preferences.getInstance().setString(R.string.PKEY_EMAILTYPE, "oauth");
        SettingsActivity settings = (SettingsActivity) SettingsTest.open(SettingsActivity.Settings07EmailConnect.class.getName()).getActivity();
        // Called directly, as the button would call it. No account has been chosen yet, so it must
        // start the chooser for a result.
        settings.pref07testEMailOAuth(null);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        // The result delivered below goes back with this request, so the code the screen uses is
        // checked here.
        assertEquals(1601, chooser.requestCode);
        // Only the components are compared: the chooser started must be the framework's account
        // chooser for the "com.google" type.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(),
                chooser.intent.getComponent());
        // Delivering the chosen account name makes the screen send the test mail. The text
        // compared is the toast that follows.
        assertEquals(settings.getString(R.string.testEmailSendCheckInbox), AppHost.toastAfter(() -> shadowOf(settings)
                .receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, walker.name))));

        Path walk = new Fixes().record(GPSLoggerCore.getInstance());
        assertTrue(shadowOf(main).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        // No chooser result is given here, so the GPX mail must go out with the account chosen
        // above.
        assertEquals(main.getString(R.string.pm_exportEmailOk), AppHost.toastAfter(
                () -> AppHost.rowMenu(manager, AppHost.row(manager, walk.getName()), R.id.pm_menu_emailGPX)));
    }
}
