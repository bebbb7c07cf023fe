package com.ixvolor.gpslogger;

import static org.junit.Assert.assertTrue;

import com.ixvolor.gpslogger.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobTest {

    /** "OSM offline" on the raster map: the bundled world map, drawn with a bundled theme's style, fills a tile DB named after the theme and style. */
    @Test
    public void theOfflineMapRendersTheBundledWorldMapIntoItsTileDb() {
        Preferences prefs = Preferences.getInstance();
        prefs.setString(R.string.PKEY_OMD_PROVIDER_VAL, "osmoffline");
        prefs.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_USEVTMMAP), false);
        GPSLoggerActivity main = AppHost.start().get();
        File maps = IOUtils.getInstance().getMapRootDir();
        AppHost.drawUntil(AppHost.map(main), () -> rendered(maps) > 0);
        assertTrue(rendered(maps) > 0);
    }

    /** the tiles in the DBs named after a theme and its style "standard" */
    private static long rendered(File maps) {
        long n = 0;
        for (File db : maps.listFiles((dir, name) -> name.endsWith("_standard_bmp.db")))
            n += TileServer.tiles(db);
        return n;
    }
}
