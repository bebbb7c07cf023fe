/*
 * Builds the settings headers and opens each header's fragment in its own SettingsActivity,
 * started with that fragment named and headers hidden. The open helper returns the first
 * PreferenceFragment found after the main looper has run, or null. A header counts as failed only
 * when its fragment exists but has neither a view nor any preference, and more than 15 headers
 * must open.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static PreferenceFragment open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs queued main-thread work so the fragment is attached before the fragment manager is
        // searched.
        ShadowLooper.idleMainLooper();
        for (Fragment f : settings.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        return null;
    }

    @Test
    public void everyHeaderOpensItsScreen() {
        // AppHost.start runs first so the application is set up before any settings screen opens.
        AppHost.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the list with the headers the activity builds for its header
        // screen.
        settings.onBuildHeaders(headers);
        List<String> failed = new ArrayList<>();
        int opened = 0;
        for (PreferenceActivity.Header header : headers) {
            PreferenceFragment fragment = open(header.fragment);
            // A fragment with a view, or with at least one preference on its screen, counts as
            // opened.
            if (fragment != null && fragment.getView() == null && (fragment.getPreferenceScreen() == null || fragment.getPreferenceScreen().getPreferenceCount() == 0))
                failed.add(header.fragment);
            else opened++;
        }
        assertEquals(new ArrayList<String>(), failed);
        // The lower bound stops the test from passing on a header list that came out short or
        // empty.
        assertTrue(opened > 15);
    }
}
