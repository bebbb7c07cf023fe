package com.ixvolor.gpslogger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvolor.gpslogger.gui.FixedSwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A profile keeps its own values: a switch changed in its screen holds while it is selected, and not in the default one. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    @Test
    public void aProfileStoresItsOwnValues() {
        AppHost.start();
        Preferences prefs = Preferences.getInstance();
        SettingsProfileActivity screen = AppHost.newProfile("Bike");
        FixedSwitchPreference autoPause = (FixedSwitchPreference) screen.findPreference(screen.getString(R.string.PKEY_AUTOPAUSE));
        assertFalse(autoPause.isChecked());
        autoPause.setChecked(true);
        screen.finish();

        assertFalse(prefs.getBooleanFromProfileWithFallback(R.string.PKEY_AUTOPAUSE, R.string.DVAL_AUTOPAUSE));
        prefs.setProfileSelected("Bike");
        assertTrue(prefs.getBooleanFromProfileWithFallback(R.string.PKEY_AUTOPAUSE, R.string.DVAL_AUTOPAUSE));
    }
}
