package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.io.HttpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class BulkDownloadJobTest {

    /**
     * Path manager › a track › load online map data, while the main screen is away: the tiles
     * along the track, also where it has no fix for a while, zoom 5 to the provider's maximum,
     * come from the user's tile server into the cache DB; and an area's tiles are all those its
     * corners span.
     */
    @Test
    public void mapDataAlongATrackAndTheTilesOfAnArea() throws Exception {
        try (TileServer server = new TileServer()) {
            server.setAsTheCustomMap();
            Preferences.getInstance().setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_USEVTMMAP), false);
            ActivityController<GPSLoggerActivity> main = AppHost.start();
            GPSLoggerCore core = GPSLoggerCore.getInstance();
            Fixes fixes = new Fixes();
            core.startRec(false, null, null, null);
            core.newLocationRecordReceived(fixes.fix(0, 3f), true, false);
            fixes.ts += 240_000;                                     // no fix for four minutes, 700 m on
            core.newLocationRecordReceived(fixes.fix(700, 3f), true, false);
            core.stopRec(false, null, null, null);
            ShadowLooper.idleMainLooper();
            Path p = core._thePath;
            main.pause();
            assertTrue(shadowOf(main.get()).clickMenuItem(25));
            PathManagerActivity manager = (PathManagerActivity) AppHost.next(main.get());
            AppHost.rowMenu(manager, AppHost.row(manager, p.getName()), R.id.pm_menu_loadOMD);
            RecordTrackJobTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            AppHost.runServices();
            File db = new File(IOUtils.getInstance().getMapRootDir(), "custom_bmp.db");
            HttpService service = (HttpService) AppHost.services.get(HttpService.class.getName()).get();
            RecordTrackJobTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
            Set<String> zooms = new TreeSet<>();
            for (String tile : server.served) zooms.add(tile.split("/")[1]);
            assertEquals(15, zooms.size());                          // 5 to 19
            assertEquals(server.served.size(), TileServer.tiles(db));
            TreeSet<Integer> rows = new TreeSet<>();                 // at zoom 19, the rows of the track's tile column
            for (String tile : server.served)
                if (tile.startsWith("/19/" + (int) (188 / 360.0 * (1 << 19)) + "/")) rows.add(Integer.valueOf(tile.split("/")[3].replace(".png", "")));
            assertEquals(rows.last() - rows.first() + 1, rows.size()); // none left out along the 700 m without a fix

            // 8.0° to 8.1° E by 52.0° to 52.1° N: at zoom 12 tiles x 2139 to 2140 by y 1351 to 1352,
            // at zoom 15 x 17112 to 17121 by y 10808 to 10823
            assertEquals(2 * 2, service.downloadAll(8.0, 52.0, 8.1, 52.1, 12).newTiles.size());
            assertEquals(10 * 16, service.downloadAll(8.0, 52.0, 8.1, 52.1, 15).newTiles.size());
        }
    }
}
