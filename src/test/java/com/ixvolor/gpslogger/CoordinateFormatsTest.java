/*
 * Drives the app under Robolectric to check coordinate formats in both directions. Zoned UTM text
 * typed into the path manager's create-location dialog must be saved as a location whose latitude
 * and longitude match. The formatter must carry rounded-up seconds into minutes, and minutes into
 * degrees. The UTM test reads each result back from the saved file, so it covers the dialog, the
 * conversion and the save together.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatsTest {

    /** Location manager › create location, in zoned UTM: a band letter south and one north of the equator. */
    @Test
    public void zonedUtmLocationsNorthAndSouth() {
        GPSLoggerActivity main = AppHost.start().get();
        // Chooses the lat/lon format that the dialog's fields are read in, before the path manager
        // is opened.
        Preferences.getInstance().setString(R.string.PKEY_STATUSLATLONFORMAT, "3");
        // Menu item 27 must be handled, and the activity it starts is taken by AppHost.next and
        // cast to the path manager.
        assertTrue(shadowOf(main).clickMenuItem(27));
        PathManagerActivity locations = (PathManagerActivity) AppHost.next(main);
        // In UTM, bands C to M lie south of the equator, so band H gives a negative latitude.
        // Sicily's band S lies north, so its latitude is positive.
        assertLocation(locations, "Sydney", "56H", "334900.57", "6252288.75", -33.86, 151.22);
        assertLocation(locations, "Sicily", "33S", "455804.82", "4150458.74", 37.5, 14.5);
    }

    /**
     * Creates one named location through a fresh dialog and checks its stored coordinates within
     * 0.01 degrees. The easting goes into the Lat01 field and the northing into the Lon01 field.
     */
    private static void assertLocation(PathManagerActivity locations, String name, String zone, String easting, String northing, double lat, double lon) {
        assertTrue(shadowOf(locations).clickMenuItem(Menu.FIRST + 4));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.pmEditPos_Name)).setText(name);
        ((TextView) dialog.findViewById(R.id.pmEditPos_Zone)).setText(zone);
        ((TextView) dialog.findViewById(R.id.pmEditPos_Lat01)).setText(easting);
        ((TextView) dialog.findViewById(R.id.pmEditPos_Lon01)).setText(northing);
        // Confirming and then idling the main looper lets queued main-thread work finish before
        // the file is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The location is found by the typed name plus ".gpp" in the root folder, so the name must
        // be usable as a file name.
        Record r = GPSLoggerCore.getInstance().loadRecord(new File(IOUtils.getInstance().getPathRootDir(), name + ".gpp"));
        assertEquals(lat, r.getLatitude(), 0.01);
        assertEquals(lon, r.getLongitude(), 0.01);
    }

    /** Seconds that round up to 60 carry into the minutes, and minutes into the degrees. */
    @Test
    public void degreesMinutesSecondsCarry() {
        // Only the preferences are set up here, because the formatter is used without starting the
        // main activity.
        Preferences.initInstance(RuntimeEnvironment.getApplication());
        Formatter f = Formatter.getInstance();
        f.setLatLonFormat(0);
        // The double 8.6 is stored just below 8.6, so 0.6 × 60 gives 35.999… minutes. That is 35
        // whole minutes and 59.99… seconds, which round to 60.00 and carry to 36'00.00". A
        // no-break space comes before the hemisphere letter.
        assertEquals("08°36'00.00\"\u00A0N", f.lat2p(8.6, false, false));
        // 8.999999 gives 59.99994 minutes, that is 59 minutes and 59.9964 seconds. The seconds
        // round to 60.00, carry to 60 minutes, and then carry to 9°00'00.00" E.
        assertEquals("09°00'00.00\"\u00A0E", f.lon2p(8.999999, false, false));
        // A negative latitude prints as S with its absolute value. 0.1234 × 60 = 7.404 minutes,
        // and 0.404 × 60 = 24.24 seconds.
        assertEquals("48°07'24.24\"\u00A0S", f.lat2p(-48.1234, false, false));
    }
}
