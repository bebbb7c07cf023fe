package com.ixvolor.gpslogger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.ixvolor.gpslogger.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobTest {

    /**
     * "OSM offline" on the raster map: the bundled world map, drawn with a bundled theme's style, fills a tile DB named after the theme and style.
     * Then a theme of the user's with a style menu is chosen in the settings.
     */
    @Test
    public void theOfflineMapRendersTheBundledWorldMapIntoItsTileDb() throws Exception {
        Preferences prefs = Preferences.getInstance();
        prefs.setString(R.string.PKEY_OMD_PROVIDER_VAL, "osmoffline");
        prefs.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_USEVTMMAP), false);
        GPSLoggerActivity main = AppHost.start().get();
        File maps = IOUtils.getInstance().getMapRootDir();
        AppHost.drawUntil(AppHost.map(main), () -> rendered(maps) > 0);
        assertTrue(rendered(maps) > 0);

        // Settings › OSM data: a theme file with a style menu, chosen from the theme list, fills
        // the menu with its base layer and leaves the theme list in place.
        File themes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes");
        themes.mkdirs();
        Files.write(new File(themes, "styled.xml").toPath(), ("<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\">"
                + "<stylemenu id=\"menu\" defaultvalue=\"base\" defaultlang=\"en\"><layer id=\"base\" visible=\"true\"><name lang=\"en\" value=\"Base\"/></layer></stylemenu>"
                + "</rendertheme>").getBytes());
        prefs.setString(R.string.PKEY_OSM_THEMEDIR, themes.getPath());
        PreferenceFragment osm = SettingsTest.open(SettingsActivity.Settings06OpenStreetMapData.class.getName());
        ListPreference list = (ListPreference) osm.findPreference(osm.getString(R.string.PKEY_OSM_THEME));
        assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, "styled.xml"));
        list.setValue("styled.xml");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        PreferenceCategory menu = (PreferenceCategory) osm.findPreference(osm.getString(R.string.PKEY_OSM_THEMECATEGORY));
        RecordTrackJobTest.waitFor(() -> menu.getPreferenceCount() > 0 && String.valueOf(menu.getPreference(0).getKey()).startsWith("osm-theme-pref-"));
        assertTrue(String.valueOf(menu.getPreference(0).getKey()).startsWith("osm-theme-pref-"));
        assertNotNull(osm.findPreference(osm.getString(R.string.PKEY_OSM_THEME)));
    }

    /** the tiles in the DBs named after a theme and its style "standard" */
    private static long rendered(File maps) {
        long n = 0;
        for (File db : maps.listFiles((dir, name) -> name.endsWith("_standard_bmp.db")))
            n += TileServer.tiles(db);
        return n;
    }
}
