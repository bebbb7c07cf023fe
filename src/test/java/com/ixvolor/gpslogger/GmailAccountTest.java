package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GmailAccountTest {

    /** Settings › e-mail › Gmail (OAuth) › test, with no account chosen yet: the account chooser opens. */
    @Test
    public void theTestMailWithNoAccountOpensTheAccountChooser() {
        AppHost.start();
        Preferences.getInstance().setString(R.string.PKEY_EMAILTYPE, "oauth");
        SettingsActivity settings = (SettingsActivity) SettingsTest.open(SettingsActivity.Settings07EmailConnect.class.getName()).getActivity();
        settings.pref07testEMailOAuth(null);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1601, chooser.requestCode);
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(),
                chooser.intent.getComponent());
    }
}
