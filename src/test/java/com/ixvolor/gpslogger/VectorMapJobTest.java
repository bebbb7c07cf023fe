package com.ixvolor.gpslogger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VectorMapJobTest {

    /** The user's own tile URL on a tile server of this machine: the vector map shows it, and fetches its tiles into the cache DB. */
    @Test
    public void theVectorMapFetchesTilesOfACustomTileServer() throws Exception {
        try (TileServer server = new TileServer()) {
            server.setAsTheCustomMap();
            GPSLoggerActivity main = AppHost.start().get();
            assertTrue(String.valueOf(AppHost.map(main)), AppHost.map(main) instanceof VtmMapView);
            File db = new File(IOUtils.getInstance().getMapRootDir(), "custom_bmp.db");
            RecordTrackJobTest.waitFor(() -> !server.served.isEmpty() && TileServer.tiles(db) > 0);
            assertFalse(server.served.isEmpty());
            assertTrue(TileServer.tiles(db) > 0);
        }
    }
}
