/*
 * Drives the main activity's options menu to refresh the map provider list and then switch to one
 * of its maps. The test deletes the stored list and clicks menu 30. It waits until the file has
 * content again, then reads the titles of submenu 31 through mapType. It selects the dark plain
 * tiles and redraws the map until that provider's tile database holds tiles.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;

import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderListJobTest {

    /**
     * Rebuilds and prepares the menu before reading it, so maps added by the new list appear.
     * Every title seen is appended to titles for the failure message. The item whose title matches
     * is returned, or null if none does.
     */
    private static MenuItem mapType(GPSLoggerActivity main, List<String> titles, String title) {
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPrepareOptionsMenu(menu);
        Menu types = menu.findItem(31).getSubMenu();
        MenuItem found = null;
        for (int i = 0; i < types.size(); i++) {
            titles.add(String.valueOf(types.getItem(i).getTitle()));
            if (title.equals(String.valueOf(types.getItem(i).getTitle()))) found = types.getItem(i);
        }
        return found;
    }

    /** Menu 30 fetches the online map provider list; menu 31 then offers its maps, and the one chosen draws its tiles. */
    @Test
    public void updateTheProviderListAndSwitchToOneOfItsMaps() {
        // Both switches are set to false before AppHost.start creates the activity.
        Preferences.getInstance().setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_USEVTMMAP), false);
        Preferences.getInstance().setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_OMD_ONLYWIFI), false);
        GPSLoggerActivity main = AppHost.start().get();
        File list = IOUtils.getInstance().getFileInMapDataRootDir("mapdataprovider.dat");
        // Deleting the file first means a non-empty file afterwards can only come from the fetch
        // started by menu 30.
        list.delete();
        assertTrue(shadowOf(main).clickMenuItem(30));
        // Waits for the fetch to write the list file, then idles the main looper before the menu
        // is rebuilt.
        RecordTrackJobTest.waitFor(() -> list.length() > 0);
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        MenuItem dark = mapType(main, titles, "Plain tiles, dark");
        assertTrue(titles.toString(), titles.contains("Plain tiles, light") && dark != null);

        main.onOptionsItemSelected(dark);
        File db = new File(IOUtils.getInstance().getMapRootDir(), "plain_dark_bmp.db");
        // Drawing repeats until the dark map's tile database holds at least one tile, showing that
        // tiles now come from the chosen provider.
        AppHost.drawUntil(AppHost.map(main), () -> TileServer.tiles(db) > 0);
        assertEquals("plain_dark", MapTileProviderFactory.getInstance().getMapTileProviderKey());
        assertTrue(TileServer.tiles(db) > 0);
    }
}
