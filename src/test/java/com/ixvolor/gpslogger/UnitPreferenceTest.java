/*
 * Starts the app, which chooses imperial feet under the test's US locale. It checks the special
 * options screen, where the pace notification distance shows as 5279. It then sets the appearance
 * unit list to "0" and expects the preferences to give a MetricLocalizer after that.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.ixvolor.gpslogger.dimension.ImperialFeetLocalizer;
import com.ixvolor.gpslogger.dimension.MetricLocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitPreferenceTest {

    @Test
    public void aChangedUnitChangesTheLocalizer() {
        AppHost.start();
        assertTrue(Preferences.getInstance().getLocalizer() instanceof ImperialFeetLocalizer); // a US locale's first start
        PreferenceFragment special = SettingsTest.open(SettingsActivity.Settings03SpecialOptions.class.getName());
        assertEquals("5279", ((EditTextPreference) special.findPreference("PREFKEYDUMMY_PACENOTIFYDISTANCE")).getText()); // a mile, in feet
        PreferenceFragment appearance = SettingsTest.open(SettingsActivity.Settings02Apperance.class.getName());
        ListPreference unit = (ListPreference) appearance.findPreference(appearance.getString(R.string.PKEY_DIMENSION_FORMAT));
        // ListPreference.setValue does not call the change listener, so the listener is run by
        // hand first. Its true return means it accepted "0". The setValue call after it stores the
        // value.
        assertTrue(unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "0"));
        unit.setValue("0");
        // The localizer is read again from the preferences singleton, so this checks that the
        // change reached what the rest of the app uses.
        assertTrue(Preferences.getInstance().getLocalizer() instanceof MetricLocalizer);
    }
}
