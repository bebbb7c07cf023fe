package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VectorMapJobTest {

    /** The user's own tile URL on a tile server of this machine: the vector map shows it, and fetches its tiles into the cache DB. */
    @Test
    public void theVectorMapFetchesTilesOfACustomTileServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            served.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Preferences prefs = Preferences.getInstance();
            prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, "http://localhost:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png");
            prefs.setString(R.string.PKEY_OMD_PROVIDER_VAL, "custom");
            prefs.setBoolean(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.PKEY_OMD_ONLYWIFI), false);
            GPSLoggerActivity main = AppHost.start().get();
            FragmentViewWrapper first = null;
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentViewWrapper && ((FragmentViewWrapper) f).fragmentViewType == 0) first = (FragmentViewWrapper) f;
            assertTrue(String.valueOf(first.getBaseView()), first.getBaseView() instanceof VtmMapView);
            File db = new File(IOUtils.getInstance().getMapRootDir(), "custom_bmp.db");
            RecordTrackJobTest.waitFor(() -> served.get() > 0 && tiles(db) > 0);
            assertTrue(served.get() > 0);
            assertTrue(tiles(db) > 0);
        } finally {
            server.stop(0);
        }
    }

    private static long tiles(File db) {
        if (!db.exists()) return 0;
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return android.database.DatabaseUtils.queryNumEntries(d, "tiles");
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
