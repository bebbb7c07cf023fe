/*
 * Creates the Preferences instance in a fresh application, reads settings through their typed
 * getters and compares several with their first-start values. Getters whose results are not
 * asserted are still called, so each one is exercised on the stored first-start data.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** A default of the wrong type would throw here, as it would at the app's start. */
    @Test
    public void typedGettersReadTheFirstStartDefaults() {
        Preferences p = Preferences.initInstance(RuntimeEnvironment.getApplication());
        assertNotNull(p);
        assertEquals(1, p.getUpdateIntervalInSeconds());
        assertEquals(0, p.getStartView());
        assertEquals(0, p.getLocationProjection());
        assertEquals(255, p.getMapOpacityDay());
        assertEquals(128, p.getMapOpacityNight());
        assertEquals(128, p.getBackPathOpacity());
        assertEquals(1.0f, p.getFontSizeFactor(), 0f);
        assertEquals(0, p.getPathSmoothingValFromProfile());
        // These calls only need to return without throwing; their values are not checked.
        p.getMagneticSensorSpeed();
        p.getBarometerSensorSpeedInMicroseconds();
        p.getEmergencyAlertTimePeriod();
        p.getShareLocTimePeriodFromProfile();
        p.getShareLocStartTimeFromProfile();
        p.getShareLocHATimePeriod();
        assertNotNull(p.getLocalizer());
        assertNotNull(p.getUserActiveViews());
    }
}
