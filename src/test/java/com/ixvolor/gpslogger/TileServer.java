package com.ixvolor.gpslogger;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/** The user's own tile server on this machine: every z/x/y gets one plain PNG tile, and the paths asked for are kept. */
final class TileServer implements AutoCloseable {
    final Set<String> served = new ConcurrentSkipListSet<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    TileServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    /** as the settings store it: the custom tile URL, chosen as the map type, downloads on any network */
    void setAsTheCustomMap() {
        Preferences prefs = Preferences.getInstance();
        prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, "http://localhost:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png");
        prefs.setString(R.string.PKEY_OMD_PROVIDER_VAL, "custom");
        prefs.setBoolean(RuntimeEnvironment.getApplication().getString(R.string.PKEY_OMD_ONLYWIFI), false);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** the tiles stored in a tile DB, 0 while it is not written */
    static long tiles(File db) {
        if (!db.exists()) return 0;
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, "tiles");
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
