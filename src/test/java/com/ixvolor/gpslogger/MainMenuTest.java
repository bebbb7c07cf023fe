/*
 * Checks two main menu items. Item 40 must open the settings screen with more than ten list
 * entries, and item 25 must open the path manager.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void menuOpensSettingsAndPathManager() {
        GPSLoggerActivity main = AppHost.start().get();
        assertTrue(shadowOf(main).clickMenuItem(40));
        Activity settings = AppHost.next(main);
        assertTrue(settings instanceof SettingsActivity);
        assertTrue(((PreferenceActivity) settings).getListAdapter().getCount() > 10);
        assertTrue(shadowOf(main).clickMenuItem(25));
        assertTrue(AppHost.next(main) instanceof PathManagerActivity);
    }
}
