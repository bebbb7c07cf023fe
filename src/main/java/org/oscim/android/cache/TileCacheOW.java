/*
 * Stores and serves map tile images as BLOBs in an SQLite file, keyed by tile column, row and
 * zoom. The constructor opens the database, then inspects the first BLOB column of the tiles table
 * to pick one of two layouts: its own writable x/y/z/data schema, or an MBTiles-style
 * tile_column/tile_row/zoom_level/tile_data table that is only read. Lookups run through the
 * getTile overloads with a prepared query string. Stores go from writeTile through
 * CacheTileWriter.complete(byte[]) into saveTile and its compiled insert. Reads, writes and
 * deletes all do nothing unless the static MapTileDatabase.canDoDbWrite flag is set.
 */
package org.oscim.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import com.ixvolor.gpslogger.data.db.MapTileDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.oscim.core.Tile;
import org.oscim.tiling.source.ExtITileCache;

public class TileCacheOW implements ExtITileCache {
    final static boolean dbg = false;
    private final static String LOG_TAG = "TileCacheOW";

    final static String TABLE_NAME = "tiles";
    final static String COLUMN_TIME = "time";
    final static String COLUMN_ACCESS = "last_access";
    final static String COLUMN_DATA = "data";

    private final SQLiteHelper dbHelper;
    private final SQLiteDatabase mDatabase;
    /**
     * The database name exactly as passed to the constructor, not the resolved file path.
     */
    public final String dbNameKey;

    private final SQLiteStatement mStmtPutTile;
    /**
     * True when the BLOB column is tile_data; this blocks every write and delete path and flips
     * the Y row in lookups.
     */
    private final boolean isMBTilesReadOnlyDB;
    /**
     * Zoom column name for the current layout, used only by getDbMaxZoomLevel.
     */
    private final String mZoomField;
    private final String mStringGetTile;

    public TileCacheOW(Context context, String cacheDirectoryName, String cacheDBName) {
        dbNameKey = cacheDBName;

        // With no directory, the bare name goes to SQLiteOpenHelper, which resolves it inside the
        // app's default database directory.
        final String keyFileName = (cacheDirectoryName != null)
                ? new File(cacheDirectoryName, cacheDBName).getAbsolutePath()
                : cacheDBName;

        dbHelper = new SQLiteHelper(context, keyFileName);

        // setWriteAheadLoggingEnabled only exists from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= 16)
            dbHelper.setWriteAheadLoggingEnabled(true);

        // Must run before getNameOfBlobField, which reads mDatabase; for a new file it also
        // triggers onCreate, so the tiles table exists before it is inspected.
        mDatabase = dbHelper.getWritableDatabase();

        String workName = getNameOfBlobField();
        switch (workName) {
            // default shares the "data" branch, so any BLOB column name other than tile_data,
            // including the fallback when inspection fails, selects the writable schema.
            default:
            case "data":
                isMBTilesReadOnlyDB = false;
                mZoomField = "z";

                mStringGetTile = "SELECT "
                        + COLUMN_DATA + " FROM " + TABLE_NAME
                        + " WHERE x=? AND y=? AND z=?";

                // Column order here fixes the bind indexes 1 to 6 used in both saveTile methods.
                mStmtPutTile = mDatabase.compileStatement("INSERT INTO "
                        + TABLE_NAME + " (x, y, z, "
                        + COLUMN_TIME + ", " + COLUMN_ACCESS + ", " + COLUMN_DATA
                        + ") VALUES(?,?,?,?,?,?)");
                break;

            case "tile_data":
                isMBTilesReadOnlyDB = true;
                mZoomField = "zoom_level";
                mStringGetTile = "SELECT tile_data FROM tiles WHERE tile_column=? AND tile_row=? AND zoom_level=?";
                // No insert statement exists for this layout; saveTile never reaches it because it
                // checks isMBTilesReadOnlyDB first, and dispose and close check for null.
                mStmtPutTile = null;
                break;
        }
    }

    public void dispose() {
        // Checking isOpen lets dispose be called after the database is already closed; close() has
        // no such check.
        if (mDatabase.isOpen()) {
            if (mStmtPutTile != null) mStmtPutTile.close();
            mDatabase.close();
        }
    }

    /**
     * Retrieves the maximum zoom level stored in the database.
     * @return - the maximum zoom level, or -1 if it cannot be determined.
     */
    public int getDbMaxZoomLevel() {
        int retValue = -1;
        Cursor cur = null;
        try {
            // On an empty table MAX returns one NULL row, which the isNull check turns into -1;
            // any query error also leaves -1.
            final String sqlQuery = "SELECT MAX (DISTINCT " + mZoomField + ") FROM " + TABLE_NAME;
            cur = mDatabase.rawQuery(sqlQuery, new String[]{});
            if (cur.moveToFirst() && !cur.isNull(0)) {
                retValue = cur.getInt(0);
            }
        } catch (Throwable e) {
            // Nothing to do
        } finally {
            if (cur != null) cur.close();
        }
        return retValue;
    }

    /**
     * Returns the lower-cased name of the first BLOB column found by
     * SQLite > "PRAGMA table_xinfo (tiles)", or "data" if none is found.
     */
    private String getNameOfBlobField(){
        Cursor cur = null;
        try {
            cur = mDatabase.rawQuery("PRAGMA table_xinfo (tiles)", new String[]{});
            int columnNameIdx = cur.getColumnIndex("name");
            int columnTypeIndex = cur.getColumnIndex("type");
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(columnTypeIndex).equalsIgnoreCase("blob")) {
                        return cur.getString(columnNameIdx).toLowerCase();
                    }
                } while (cur.moveToNext());
            }
        } catch (Throwable e) {
            // Nothing to do
        } finally {
            if (cur != null) cur.close();
        }
        return "data";
    }

    @Override
    public ExtTileWriter writeTile(final Tile tile) {
        return new CacheTileWriter(tile);
    }

    @Override
    public synchronized TileReader getTile(final Tile tile) {
        // With the flag cleared this returns null, the same as a cache miss.
        if (MapTileDatabase.canDoDbWrite) {
            try {
                // MBTiles counts rows from the bottom, so the row is mirrored: at zoom 3 there are
                // 8 rows, and y=1 becomes 7-1=6.
                int row = isMBTilesReadOnlyDB ? ((1 << tile.zoomLevel) - 1) - tile.tileY : tile.tileY;
                final Cursor cursor = mDatabase.rawQuery(mStringGetTile, new String[]{String.valueOf(tile.tileX), String.valueOf(row), String.valueOf(tile.zoomLevel)});

                // No matching row means a cache miss, reported as null.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                byte[] result = cursor.getBlob(0);
                cursor.close();

                // A single byte 0xFF blob is read as a marker and returns a reader with a null
                // stream, unlike the null return for a missing row.
                if ((result.length == 1) && (result[0] == -1))
                    return new CacheTileReader(null);

                return new CacheTileReader(new ByteArrayInputStream(result));
            } catch (final IllegalStateException e) {
                Log.d(LOG_TAG, "" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Same lookup as getTile(Tile) with the key as an array: [0]=x, [1]=y, [2]=zoom.
     */
    public synchronized TileReader getTile(int[] tileIndex) {
        if (MapTileDatabase.canDoDbWrite) {
            try {
                int row = isMBTilesReadOnlyDB ? ((1 << tileIndex[2]) - 1) - tileIndex[1] : tileIndex[1];
                final Cursor cursor = mDatabase.rawQuery(mStringGetTile, new String[]{String.valueOf(tileIndex[0]), String.valueOf(row), String.valueOf(tileIndex[2])});

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                byte[] result = cursor.getBlob(0);
                cursor.close();

                if ((result.length == 1) && (result[0] == -1))
                    return new CacheTileReader(null);

                return new CacheTileReader(new ByteArrayInputStream(result));
            } catch (final IllegalStateException e) {
                Log.d(LOG_TAG, "" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Wraps a fetched blob or a null stream; getTile always returns null, so callers must keep the
     * tile themselves.
     */
    class CacheTileReader implements TileReader {

        final InputStream mInputStream;

        public CacheTileReader(InputStream inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public Tile getTile() {
            return null;
        }
    }

    /**
     * Of the write methods only complete(byte[]) is supported; getOutputStream and
     * complete(boolean) always throw.
     */
    class CacheTileWriter implements ExtTileWriter {
        final Tile mTile;

        CacheTileWriter(Tile tile) {
            mTile = tile;
        }

        @Override
        public Tile getTile() {
            return mTile;
        }

        @Override
        public OutputStream getOutputStream() {
            throw new RuntimeException("INVALID call of 'getOutputStream()' for ExtTileWriter");
        }

        @Override
        public void complete(boolean success) {
            throw new RuntimeException("INVALID call of 'complete(boolean success)' for ExtTileWriter");
        }

        @Override
        public void complete(byte[] result) {
            saveTile(mTile, result);
        }
    }

    /**
     * Locks the compiled statement rather than this object, so inserts are serialized with each
     * other but not with the synchronized reads and deletes. Both timestamp columns are written as
     * 0. The plain INSERT fails on an existing x,y,z key, and that SQLException is dropped, so a
     * stored tile is never replaced. If execute throws, clearBindings is skipped, but the next
     * call rebinds all six values anyway.
     */
    private void saveTile(Tile tile, byte[] result) {
        if (MapTileDatabase.canDoDbWrite && !isMBTilesReadOnlyDB) {
            try {
                synchronized (mStmtPutTile) {
                    mStmtPutTile.bindLong(1, tile.tileX);
                    mStmtPutTile.bindLong(2, tile.tileY);
                    mStmtPutTile.bindLong(3, tile.zoomLevel);
                    mStmtPutTile.bindLong(4, 0);
                    mStmtPutTile.bindLong(5, 0);
                    mStmtPutTile.bindBlob(6, result);
                    mStmtPutTile.execute();
                    mStmtPutTile.clearBindings();
                }
            } catch (final SQLException e) {
                // insert failed (constraints?)
            } catch (final Exception e) {
                Log.w(LOG_TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Same insert as the private saveTile, with the key as [x, y, zoom].
     */
    public void saveTile(int[] tileIndex, byte[] result) {
        if (MapTileDatabase.canDoDbWrite && !isMBTilesReadOnlyDB) {
            try {
                synchronized (mStmtPutTile) {
                    mStmtPutTile.bindLong(1, tileIndex[0]);
                    mStmtPutTile.bindLong(2, tileIndex[1]);
                    mStmtPutTile.bindLong(3, tileIndex[2]);
                    mStmtPutTile.bindLong(4, 0);
                    mStmtPutTile.bindLong(5, 0);
                    mStmtPutTile.bindBlob(6, result);
                    mStmtPutTile.execute();
                    mStmtPutTile.clearBindings();
                }
            } catch (final SQLException e) {
                // insert failed (constraints?)
            } catch (final Exception e) {
                Log.w(LOG_TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Matches the writable schema's x, y and z columns; key layout is [x, y, zoom].
     */
    public synchronized void deleteTile(int[] key) {
        if (MapTileDatabase.canDoDbWrite && !isMBTilesReadOnlyDB) {
            mDatabase.delete(TABLE_NAME, "x=? AND y=? AND z=?", new String[]{"" + key[0], "" + key[1], "" + key[2]});
        }
    }

    /**
     * Each key runs as its own DELETE, with no enclosing transaction.
     */
    public synchronized void deleteTile(ArrayList<int[]> keys) {
        if (MapTileDatabase.canDoDbWrite && !isMBTilesReadOnlyDB) {
            for (int[] key : keys) {
                mDatabase.delete(TABLE_NAME, "x=? AND y=? AND z=?", new String[]{"" + key[0], "" + key[1], "" + key[2]});
            }
        }
    }

    /**
     * Empties the cache by dropping the table and recreating it from the helper's schema.
     */
    public void purge() {
        if (MapTileDatabase.canDoDbWrite && !isMBTilesReadOnlyDB) {
            mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            mDatabase.execSQL(SQLiteHelper.TILE_SCHEMA);
        }
    }

    /**
     * Groups matching tiles by column: rows (3,5), (3,6) and (4,5) give {3:[5,6], 4:[5]}. Bounds
     * are inclusive. Because the query names x, y and z, on the MBTiles layout it fails, and the
     * caught error leaves the map empty.
     */
    public HashMap<Integer, ArrayList<Integer>> getAllTileKeysForLevel(int level, int[] mapBoundSquare) {
        // mapBoundSquare holds xMax, xMin, yMax, yMin
        HashMap<Integer, ArrayList<Integer>> keyTable = new HashMap<>();
        Cursor cursor = null;
        try{
            cursor = mDatabase.rawQuery("SELECT x,y FROM " + TABLE_NAME
                    + " WHERE x<=? AND x>=? AND y<=? AND y>=? AND z=?", new String[]{""+mapBoundSquare[0], ""+mapBoundSquare[1], ""+mapBoundSquare[2], ""+mapBoundSquare[3], ""+level});

            final int columnX = cursor.getColumnIndex("x");
            final int columnY = cursor.getColumnIndex("y");

            if (!cursor.moveToFirst()) return keyTable;

            do{
                Integer col = cursor.getInt(columnX);
                Integer row = cursor.getInt(columnY);
                ArrayList<Integer> keyRow = keyTable.get(col);
                if (keyRow == null) {
                    keyRow = new ArrayList<>(350);
                    keyTable.put(col, keyRow);
                }
                keyRow.add(row);
            } while (cursor.moveToNext());
        } catch (Throwable e){
            //it may be no exsit table or smth another
        } finally {
            if (cursor != null) cursor.close();
        }

        return keyTable;
    }

    /**
     * Unlike dispose, this closes without checking whether the database is still open.
     */
    public void close() {
        if (mStmtPutTile != null) mStmtPutTile.close();
        mDatabase.close();
    }

    class SQLiteHelper extends SQLiteOpenHelper {
        /**
         * The composite primary key is what makes a second insert for the same x,y,z fail in
         * saveTile.
         */
        private static final String TILE_SCHEMA = "CREATE TABLE " + TABLE_NAME
                + "(x INTEGER NOT NULL,"
                + "y INTEGER NOT NULL,"
                + "z INTEGER NOT NULL,"
                + "time LONG NOT NULL,"
                + "last_access LONG NOT NULL,"
                + "data BLOB,"
                + "PRIMARY KEY(x,y,z));";
        /**
         * Any version change routes through onUpgrade or onDowngrade, which both drop the table
         * and its cached tiles.
         */
        private static final int DATABASE_VERSION = 1;

        public SQLiteHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "create table");
            try {
                db.execSQL(TILE_SCHEMA);
            } catch (final Throwable e) {
                // Nothing to do
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table, then recreates it empty through onCreate.
            Log.d(LOG_TAG, "drop table");
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            } catch (final Throwable e) {
                // Nothing to do
            }
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Routing a downgrade to the same drop-and-recreate path replaces SQLiteOpenHelper's
            // default, which throws on a downgrade.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * No-op: this cache enforces no size limit.
     */
    @Override
    public void setCacheSize(long bytes) {

    }

}
