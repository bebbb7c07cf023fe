/*
 * Converts longitude and latitude to slippy-map tile numbers and builds sets of tiles, each an [x,
 * y, zoom] array paired with an "x_y_zoom" string key, that cover a bounding box or a path, padded
 * by a margin of neighbour tiles sized from the screen. The margin is computed lazily from display
 * metrics and cached until updateTileBox clears it. A shared instance must be created by
 * initInstance, and getInstance blocks until that has happened. getMDB hands out the tile database
 * for the provider's current local directory and recreates it after updateDBName, purgeAllOSMDBs
 * or needFlush raise the flush flag; those paths lock on the provider factory.
 */
package com.ixvolor.gpslogger.openmap;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/*
 *  Wie berechne ich die Kachel, welche das GPS Tracking-Objekt enthält?
 *
 *  http://wiki.openstreetmap.org/wiki/Slippy_map_tilenames
 */

public class MapUtil {
    private static final String LOG_TAG = "MapUtil";

    /**
     * Set only by initInstance; getInstance waits for it.
     */
    private static MapUtil instance = null;

    private Context context;
    private IOUtils iou = null;
    private MapTileProviderFactory factory = null;

    /**
     * Upper bound on width*height that getTileListIntern checks unless ignoreLimit is true.
     */
    private int MAX_TILES_PER_ZOOM = 250;
    /**
     * Integer.MIN_VALUE marks the margin as not yet computed.
     */
    private int TITLEBOX = Integer.MIN_VALUE;

    public MapUtil(Context ctx) {
        super();
        context = ctx;
        iou = IOUtils.getInstance();
        if (factory == null) {
            factory = MapTileProviderFactory.getInstance();
        }
    }

    /**
     * Polls every 500 ms with no timeout until initInstance has run; an interrupt is only logged
     * and the loop goes on.
     */
    public static MapUtil getInstance() {
        while (instance == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "", e);
            }
        }
        return instance;
    }

    public static void initInstance(Context ctx) {
        instance = new MapUtil(ctx);
    }

    /**
     * Half the longer screen side in tiles, at least 1, plus one. For example, with a tile size of
     * 256, a 1920-pixel side gives 1920/256 = 7, then 7/2 = 3 by integer division, so the margin
     * is 4. The result is never below 2.
     */
    private int getTILEBOX() {
        if (TITLEBOX == Integer.MIN_VALUE) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            TITLEBOX = Math.max(Math.max(dm.widthPixels,dm.heightPixels) / OpenMapDataPanel.PNGSIZE_CONST / 2, 1) + 1;
        }
        return TITLEBOX;
    }

    /**
     * The next getTILEBOX call recomputes the margin from the current display metrics.
     */
    public void updateTileBox() {
        TITLEBOX = Integer.MIN_VALUE;
    }


    /**
     * Web Mercator tile formula with n = 2^zoom tiles per axis; y grows southwards. Example: lon
     * 0, lat 0, zoom 1 gives x = floor(0.5*2) = 1 and y = floor((1-ln(1)/π)/2*2) = 1, so [1, 1,
     * 1]. Results are clamped to 0..n-1, so lon 180 and latitudes outside the projection land on
     * edge tiles.
     */
    public int[] getTile(double lon, double lat, int zoom) {
        int xtile = (int) Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
        int ytile = (int) Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) ) ;
        if (xtile < 0)
            xtile=0;
        if (xtile >= (1<<zoom))
            xtile=((1<<zoom)-1);
        if (ytile < 0)
            ytile=0;
        if (ytile >= (1<<zoom))
            ytile=((1<<zoom)-1);

        return new int[] {xtile, ytile, zoom};
    }

    /**
     * Get the upper left and lower right of the Bounding Box
     */
    private int[][] getUpperLeftAndLowerRightTiles(org.mapsforge.core.model.BoundingBox bBox, int zoom) {
        return getUpperLeftAndLowerRightTiles(
                bBox.minLongitude, bBox.minLatitude,
                bBox.maxLongitude, bBox.maxLatitude, zoom);
    }

    /**
     * Corners are pulled 1e-6 degrees inward so an edge lying exactly on a tile boundary does not
     * add the next row or column. Upper-left uses the maximum latitude because tile y increases
     * southwards.
     */
    private int[][] getUpperLeftAndLowerRightTiles(double minlon, double minlat, double maxlon, double maxlat, int zoom) {
        return new int[][] {
                getTile(minlon+0.000001, maxlat-0.000001, zoom),
                getTile(maxlon-0.000001, minlat+0.000001, zoom)
        };
    }

    public TileSet getTileList(double minlon, double minlat, double maxlon, double maxlat, int zoom, boolean ignoreLimit, boolean withOffset) {
        int[][] upperLeftAndLowerRightCorner = getUpperLeftAndLowerRightTiles(
                minlon, minlat, maxlon, maxlat, zoom);
        return getTileListIntern(upperLeftAndLowerRightCorner, zoom, ignoreLimit, withOffset);
    }

    public TileSet getTileList(org.mapsforge.core.model.BoundingBox bBox, int zoom, boolean ignoreLimit, boolean withOffset) {
        int[][] upperLeftAndLowerRightCorner = getUpperLeftAndLowerRightTiles(
                bBox, zoom);
        return getTileListIntern(upperLeftAndLowerRightCorner, zoom, ignoreLimit, withOffset);
    }

    /**
     * width and height are index differences plus twice the margin, and the loops run inclusively,
     * so the grid is (width+1) by (height+1) tiles while the limit is checked against
     * width*height. Example without offset: corners (10,20) and (12,21) give width 2 and height 1,
     * so 6 tiles with x 10..12 and y 20..21. With offset and margin 2, width is 6 and height 5,
     * covering x 8..14 and y 18..23.
     */
    private TileSet getTileListIntern(int[][] upperLeftAndLowerRightCorner, int zoom, boolean ignoreLimit, boolean withOffset) {
        int[] upperLeft = upperLeftAndLowerRightCorner[0];
        int[] lowerRight = upperLeftAndLowerRightCorner[1];

        int TB2 = (getTILEBOX() * 2);
        if (!withOffset)
            TB2 = 0;
        int width = lowerRight[0] - upperLeft[0] + TB2,
                height = lowerRight[1] - upperLeft[1] + TB2;

        if (!ignoreLimit && width * height > MAX_TILES_PER_ZOOM) {
            return null;
        }

        // Arrays hash by identity, so duplicates can only be recognised through the string keys.
        Set<String> newKeys = new HashSet<String>();
        Set<int[]> newTiles = new HashSet<int[]>();


        for (int x = 0; x <= width; x++) {
            for (int y = 0; y <= height; y++) {
                int[] tile;
                String key;
                if (withOffset) {
                    // Offset tiles are not clamped, so near the map edge x or y can be negative or
                    // at least 2^zoom.
                    tile = new int[]{ upperLeft[0]-getTILEBOX()+x, upperLeft[1]-getTILEBOX()+y, zoom };
                    key = "" + (upperLeft[0]-getTILEBOX()+x) + "_" + (upperLeft[1]-getTILEBOX()+y) + "_" + zoom;
                } else {
                    tile = new int[]{ upperLeft[0]+x, upperLeft[1]+y, zoom };
                    key = "" + (upperLeft[0]+x) + "_" + (upperLeft[1]+y) + "_" + zoom;
                }

                newTiles.add(tile);
                newKeys.add(key);
            }
        }

        return new TileSet(newTiles, newKeys);
    }

    /**
     * Holds a tile set and its matching key set, built together so each tile has a key.
     */
    public static class TileSet {
        public Set<int[]> newTiles;
        public Set<String> newKeys;
        public TileSet(Set<int[]> newTiles, Set<String> newKeys) {
            super();
            this.newTiles = newTiles;
            this.newKeys = newKeys;
        }
    }

    /**
     * Recursive bisection: when the tile of (lon1, lat1) lies more than the margin away from
     * rootTile on either axis, it is added with its neighbours. Both halves between the degree
     * midpoint and each end are then searched, with that tile as the new root. Only the first
     * point and the successive midpoints are tested, and a branch stops once its point falls
     * within the margin of the previous root.
     */
    public void addAllPointsBetween(int zoom,
                                     double lon1, double lat1,
                                     double lon2, double lat2,
                                     Set<int[]> newTiles, Set<String> newKeys,
                                     int[] rootTile) {
        int[] p1 = getTile(lon1, lat1, zoom);
        if (Math.abs(p1[0] - rootTile[0]) > getTILEBOX() ||
                Math.abs(p1[1] - rootTile[1]) > getTILEBOX() ) {
            addTileToDownloadWithNeigbours(newTiles, newKeys, p1);
            double latm = ((lat1 + lat2) / 2), lonm = ((lon1 + lon2) / 2);
            addAllPointsBetween(zoom, lonm, latm, lon1, lat1, newTiles, newKeys, p1);
            addAllPointsBetween(zoom, lonm, latm, lon2, lat2, newTiles, newKeys, p1);
        }
    }

    /**
     * Adds the (2*margin+1)^2 square centred on tile, for example 25 tiles for margin 2, without
     * clamping to the map bounds.
     */
    public void addTileToDownloadWithNeigbours(Set<int[]> newTiles, Set<String> newKeys, int[] tile) {
        int tb = getTILEBOX();
        for (int x = (-tb); x <= (tb); x++) {
            for (int y = (-tb); y <= (tb); y++) {
                addTileToDownload(newTiles, newKeys, new int[] { tile[0]+x, tile[1]+y, tile[2] });
            }
        }
    }

    /**
     * The string key decides whether a tile is new, so the same coordinates are added only once.
     */
    private void addTileToDownload(Set<int[]> newTiles, Set<String> newKeys, int[] tile) {
        String key = "" + tile[0] + "_" + tile[1] + "_" + tile[2];
        if (!newKeys.contains(key)) {
            newKeys.add(key);
            newTiles.add(tile);
        }
    }

    /**
     * Volatile so a flag raised on one thread is seen by getMDB on another.
     */
    private volatile static boolean needFlush = false;
    public static void needFlush() {
        needFlush = true;
    }

    private String mCurrentMTDaddon = null;
    private MapTileDatabase mCurrentMTBInstance = null;
    /**
     * A pending flush drops the cached database, so the next step opens one for the provider's
     * current local map directory; that creation runs under the factory lock.
     */
    public MapTileDatabase getMDB() {
        if (needFlush) {
            needFlush = false;
            mCurrentMTBInstance = null;
        }

        if (factory == null) {
            factory = MapTileProviderFactory.getInstance();
        }
        synchronized (factory) {
            if (mCurrentMTBInstance == null) {
                mCurrentMTBInstance = MapTileDatabase.getInstance(context,
                        factory.getMapTileProvider().getLocalMapDir());
            }
        }
        return mCurrentMTBInstance;
    }

    /**
     * The addon is the map name without a trailing ".xml" (any case) plus "_" and the band name,
     * so "Topo.XML" with "b1" gives "Topo_b1". Only a change from the last addon switches the
     * provider directory, replaces the database file and raises the flush flag, and the return
     * value tells whether that happened. The stored addon starts as null, so the first call always
     * switches.
     */
    public boolean updateDBName(String mapName, String bandName) {
        if (factory == null) {
            factory = MapTileProviderFactory.getInstance();
        }
        synchronized (factory) {
            String addon = (mapName.toLowerCase().endsWith(".xml") ? mapName.substring(0, mapName.length()-4) : mapName) + "_" + bandName;
            if (!addon.equals(mCurrentMTDaddon)) {
                mCurrentMTDaddon = addon;

                MapTileProvider provider = factory.getMapTileProvider();
                provider.setLocalMapDirAddon(addon);
                MapTileDatabase.replaceDbFileForMapTileProvider(provider);

                needFlush = true;
                return true;
            } else {
                return false;
            }
        }
    }

    public void purgeAllOSMDBs() {
        if (factory == null) {
            factory = MapTileProviderFactory.getInstance();
        }
        synchronized (factory) {
            if (iou == null) {
                iou = IOUtils.getInstance();
            }
            File mroot = iou.getMapRootDir();
            if (mroot != null && mroot.exists()) {
                File[] files = mroot.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // startsWith("") holds for every name, so each entry in the map root is
                        // closed in MapTileDatabase by its name and then deleted.
                        if (file.getName().startsWith("")) {
                            MapTileDatabase.close(file.getName());

                            Log.i(LOG_TAG, "Deleting " + file.getName());
                            IOUtils.deleteFile(file);
                        }
                    }
                }
            }

            // Forces getMDB to open a fresh database after the purge.
            needFlush = true;
        }
    }

    public MapTileProvider getMTP() {
        if (factory == null) {
            factory = MapTileProviderFactory.getInstance();
        }
        return factory.getMapTileProvider();
    }

}
