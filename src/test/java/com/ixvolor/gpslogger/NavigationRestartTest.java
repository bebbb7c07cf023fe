/*
 * Sets a recorded track as the navigation path through the path manager's row menu. It then drops
 * the core singleton by reflection and starts the app again. The new core must come up with the
 * same path file and the same record count.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NavigationRestartTest {

    /** A track loaded for navigation from the path manager is navigated again after the app's process ended and started anew. */
    @Test
    public void aRestartKeepsTheNavigationPath() throws Exception {
        GPSLoggerActivity main = AppHost.start().get();
        Path p = new Fixes().record(GPSLoggerCore.getInstance());
        assertTrue(shadowOf(main).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        AppHost.rowMenu(manager, AppHost.row(manager, p.getName()), R.id.pm_menu_loadNaviPath);
        AppHost.pick(R.id.map_menu_nav_default);                         // online: a routing profile, or none
        // The navigation path is set some time after the menu choice, so the test polls until the
        // core has it.
        RecordTrackJobTest.waitFor(() -> GPSLoggerCore.getInstance().getNavigationPath() != null);
        assertNotNull(GPSLoggerCore.getInstance().getNavigationPath());

        // Setting the private static field to null makes getInstance build a new core, the way a
        // new process would, while stored files stay in place.
        Field instance = GPSLoggerCore.class.getDeclaredField("instance");   // the process ends
        instance.setAccessible(true);
        instance.set(null, null);
        AppHost.start();
        Path nav = GPSLoggerCore.getInstance().getNavigationPath();
        // Compared by file and by count, because the new core holds a different Path object.
        assertEquals(p.getFileOnDeviceStorage(), nav.getFileOnDeviceStorage());
        assertEquals(p.getCount(), nav.getCount());
    }
}
