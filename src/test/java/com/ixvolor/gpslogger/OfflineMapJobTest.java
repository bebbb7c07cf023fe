package com.ixvolor.gpslogger;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;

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
        View map = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentViewWrapper && ((FragmentViewWrapper) f).fragmentViewType == 0) map = (View) ((FragmentViewWrapper) f).getBaseView();
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        File maps = IOUtils.getInstance().getMapRootDir();
        View shown = map;
        RecordTrackJobTest.waitFor(() -> {
            shown.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));   // the screen asks for its tiles
            return rendered(maps) > 0;
        });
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
