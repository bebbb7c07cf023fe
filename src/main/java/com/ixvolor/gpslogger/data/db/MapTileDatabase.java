/*
 * Keeps one tile store per map type and turns its stored tiles into Android drawables. Two static
 * maps carry the shared state: instance maps a type to its MapTileDatabase, and mTileCaches maps a
 * file name to an opened TileCacheOW. The constructor derives the file name from the type and
 * obtains its cache through getCache. The static close methods remove entries from both maps
 * together. saveTile watches SQLite errors for one that occurs near the FAT32 size limit, after
 * which isDiskFull reports true for that instance.
 */
package com.ixvolor.gpslogger.data.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.oscim.android.cache.TileCacheOW;
import org.oscim.tiling.ITileCache;

public class MapTileDatabase {

    /**  one MapTileDatabase instance per map type is kept in a hashmap,
    * access to it is synchronized on the map itself.
    */

    public static final String MAPBOXTILESDBPREFIX = "mbtrodb@";
    /**
     * When false, getInstance creates no new instances, but ones already in the map are still
     * returned.
     */
    public static volatile boolean canDoDbWrite = true;
    private static IOUtils iou = IOUtils.getInstance();
    private static HashMap<String, MapTileDatabase> instance = new HashMap<>();
    /**
     * Keyed by bare file name such as "osm_bmp.db", not by map type, and locked separately from
     * instance.
     */
    private static HashMap<String, TileCacheOW> mTileCaches = new HashMap<>();
    private static final String LOG_TAG = "MapTileDatabase";
    private Resources res=null;
    private String type = null;
    private File dbHomeDirInFileSystem = null;
    private TileCacheOW db = null;
    /**
     * Only saveTile sets this, and nothing resets it, so isDiskFull stays true for this instance
     * from then on.
     */
    private boolean fAT32FileSizeLimitOf4GBIsReached = false;
    private Context mContext;

    public static void setWriteAccess(boolean write){
        canDoDbWrite = write;
    }

    /**
     * Returns null for a null type, and also for a type with no instance while canDoDbWrite is
     * false. Creation happens inside the lock, so two threads asking for the same type get the
     * same object.
     */
    public static MapTileDatabase getInstance(Context context, String type) {
        if(type!=null) {
            synchronized(instance) {
                if(instance.get(type)==null && canDoDbWrite) {
                    instance.put(type, new MapTileDatabase(context, type, getFullDBPathForType(type)));
                }
                return instance.get(type);
            }
        } else {
            return null;
        }
    }

    /**
     * For example, "mbtrodb@alps" becomes "alps.mbtiles" and "osm" becomes "osm_bmp.db", both
     * inside the map root directory.
     */
    private static String getFullDBPathForType(final String type) {
        File retFile = null;
        if(type.startsWith(MAPBOXTILESDBPREFIX)) {
            retFile = new File(iou.getMapRootDir(), type.substring(MAPBOXTILESDBPREFIX.length())+".mbtiles");
        } else {
            retFile = new File(iou.getMapRootDir(), type+"_bmp.db");
        }
        return retFile.getAbsolutePath();
    }

    /**
     * Closes and forgets every instance first, then disposes every cache. The two locks are taken
     * one after the other, never together.
     */
    public static void closeAll() {
        synchronized (instance) {
            for(MapTileDatabase mtd : instance.values()) {
                mtd.close();
            }
            instance.clear();
        }
        synchronized(mTileCaches) {
            for(TileCacheOW cache : mTileCaches.values()) {
                if(cache!=null) {
                    cache.dispose();
                }
            }
            mTileCaches.clear();
        }
    }

    /**
     * Only names ending in ".db" are handled, so ".mbtiles" files return at once. The type is the
     * name with "_bmp.db", or else ".db", cut off. For example, "osm_bmp.db" removes instance
     * "osm" and cache "osm_bmp.db".
     */
    public static void close(final String dbFilePath) {
        if((dbFilePath==null) || (!dbFilePath.endsWith(".db"))) {
            return;
        }
        String type = null;
        if(dbFilePath.endsWith("_bmp.db")) {
            type = dbFilePath.substring(0, dbFilePath.length()-"_bmp.db".length());
        } else if(dbFilePath.endsWith(".db")) {
            type = dbFilePath.substring(0, dbFilePath.length()-".db".length());
        }
        if(type!=null){
            synchronized(instance) {
                MapTileDatabase mtd = instance.get(type);
                if(mtd!=null) {
                    mtd.close();
                    instance.remove(type);
                }
            }
        }
        synchronized(mTileCaches) {
            TileCacheOW mtc = mTileCaches.get(dbFilePath);
            if(mtc!=null) {
                mtc.dispose();
                mTileCaches.remove(dbFilePath);
            }
        }
    }

    /**
     * The instance stays in the map under the provider's key; only its cache is replaced by one
     * named after the provider's local map directory.
     */
    public static void replaceDbFileForMapTileProvider(MapTileProvider mtp) {
        synchronized (instance) {
            if(instance.containsKey(mtp.getKey())) {
                MapTileDatabase mtd = instance.get(mtp.getKey());
                mtd.close();
                mtd.updateDbFile(mtp.getLocalMapDir());
            }
        }
    }

    public static TileCacheOW getCache(Context ctx, final String dbFilename) {
        synchronized (mTileCaches) {
            if(mTileCaches.containsKey(dbFilename)) {
                return mTileCaches.get(dbFilename);
            } else {
                //After App start it might happen that Map-DB instances are asked for, but
                //the IO helper for the file system has not yet finished its work.
                int cnt = 0;
                // Waits at most 20 × 100 ms, about two seconds, for IOUtils to finish, then opens
                // the cache anyway. The mTileCaches lock is held during the wait, so other
                // getCache callers block as well.
                while(!iou.initComplete() && cnt<20) {
                    //Thead-sleep here:
                    try {
                        Thread.currentThread().sleep(100);
                    } catch (InterruptedException ie) {
                        //simply ignore this...
                    }
                    ++cnt;
                }
                try {
                    TileCacheOW newDb = new TileCacheOW(ctx, iou.getMapRootDir().getAbsolutePath(), dbFilename);
                    mTileCaches.put(dbFilename, newDb);
                    return newDb;
                } catch(Throwable t) {
                    return null;
                }
            }
        }
    }

    private MapTileDatabase(Context context, String type, String dbFileInFS) {
        mContext = context;
        dbHomeDirInFileSystem = new File(dbFileInFS);
        // Only the file name is passed, so the cache opens under the map root directory. db stays
        // null here if the open failed.
        db = getCache(mContext, dbHomeDirInFileSystem.getName());
        this.type = type;
        this.res = context.getResources();
    }
    public TileCacheOW getTileCache(){
        // Retries a failed cache open on each call until one succeeds.
        if(db==null) {
            db = getCache(mContext, dbHomeDirInFileSystem.getName());
        }
        return db;
    }
    protected void updateDbFile(final String dbFileInFS) {
        //close and therefore disconnect is not required for OW caches.
        if(db != null) {
            // Disposal and removal share the lock used by getCache, so no other thread can receive
            // the disposed cache between the two steps.
            synchronized (mTileCaches) {
                db.dispose();
                mTileCaches.remove(db.dbNameKey);
            }
        }
        dbHomeDirInFileSystem = new File(dbFileInFS);
        db = getCache(mContext, dbHomeDirInFileSystem.getName());
    }

    public boolean isDiskFull() {
        boolean fOut = fAT32FileSizeLimitOf4GBIsReached;
        if(!fOut && this.dbHomeDirInFileSystem!=null && this.dbHomeDirInFileSystem.exists()) {
            long usableSpaceInBytes = this.dbHomeDirInFileSystem.getUsableSpace();
            // Fewer than 500000 usable bytes counts as full. A value of 0 is excluded, since
            // File.getUsableSpace also returns 0 when the size cannot be determined.
            if(usableSpaceInBytes>0 && usableSpaceInBytes<500000L) {
                fOut = true;
            }
        }
        return fOut;
    }

    // return true if the sqlite file is near the FAT32 file size limit of 4GB
    public boolean isNear4GB() {
        // The file length must reach 4264229877 + 20000000 = 4284229877 bytes for this to return
        // true.
        long FAT32Limit_threshold = 4264229877L;
        long diff_threshold =       20000000L;

        if(this.dbHomeDirInFileSystem!=null && this.dbHomeDirInFileSystem.exists()) {
            long length = this.dbHomeDirInFileSystem.length();
            return ((FAT32Limit_threshold+diff_threshold) <= length);
        }

        return false;
    }


    public Drawable getTileImg(byte[] b, BufferedImageIO bIO) {

        Drawable imgTileDrawable = null;

        try{

            // Check if we have tile image
            // data returned from database.
            if(b != null && b.length > 50){

                // Now we have tile image as byte array.
                // These bytes have to be converted to
                // an ImageDrawable.

                Bitmap tileImg = BitmapFactory.decodeByteArray(b, 0,
                        b.length);
                imgTileDrawable = new BitmapDrawable(this.res,
                        tileImg);
            }

        }catch (OutOfMemoryError om){
            if(bIO!=null){
                bIO.flush(true);
            }
            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
        }catch(Throwable e){
            //this silently continues...
        }
        return imgTileDrawable;
    }



    public Drawable getTileImg(int[] key, BufferedImageIO bIO) {

        Drawable imgTileDrawable = null;

        try{

            if(db!=null) {

                // No reader means the tile is absent and null is returned; a reader without a
                // stream yields the shared noDataImage of bIO instead.
                ITileCache.TileReader td = db.getTile(key);

                if(td!=null) {
                    InputStream is = td.getInputStream();
                    if(is!=null) {
                        Bitmap tileImg = BitmapFactory.decodeStream(is);
                        imgTileDrawable = new BitmapDrawable(this.res, tileImg);
                    } else {
                        imgTileDrawable = bIO.noDataImage;
                    }
                }

            }

        }catch (OutOfMemoryError om){
            if(bIO!=null){
                bIO.flush(true);
            }
            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
        }catch(Throwable e){
            //this silently continues...
        }

        return imgTileDrawable;

    }

    /**
     * Synchronized per instance, so saves to one database run one at a time while other instances
     * proceed independently.
     */
    public synchronized void saveTile(int[] key, byte[] bytes){
        try {
            if(this.db!=null) {
                this.db.saveTile(key, bytes);
            }
        } catch (SQLiteException e) {
            // Code 778 on a file past the isNear4GB threshold sets the size flag and rethrows with
            // " DO-CANCEL-DL" appended to the message. The same code on a smaller file drops only
            // this tile. Code 1802 is logged at info level, and any other SQLiteException
            // propagates unchanged.
            if(e instanceof SQLiteDiskIOException && e.getMessage().indexOf("code 778") > -1){
                //code 778 together with a file near 4GB means that we reach the FAT32 limit
                if(this.isNear4GB()){
                    this.fAT32FileSizeLimitOf4GBIsReached = true;
                    throw new SQLiteDiskIOException(e.getMessage() + " DO-CANCEL-DL");
                } else {
                    //otherwise we silently ignore; the single tile is not saved
                }
            } else if(e instanceof SQLiteException && e.getMessage().indexOf("code 1802")>-1) {
                //code 1802 is only logged, e.g. when saving into an already removed DB
                Log.i(LOG_TAG, e.getMessage()+" [maybe just try to save in an already deleted DB?!]");
            } else
                throw e; //otherwise re-throw the exception
        }
    }

    public void deleteTile(int[] key){
        if(this.db!=null) {
            this.db.deleteTile(key);
        }
    }
    public void deleteTile(final ArrayList<int[]> keys) {
        if(this.db!=null) {
            this.db.deleteTile(keys);
        }
    }
    public synchronized void deleteAllTiles(){
        if(this.db!=null) {
            this.db.purge();
        }
    }
    /**
     * Returns null when no cache could be opened, so callers must treat that separately from an
     * empty result.
     */
    public synchronized HashMap<Integer, ArrayList<Integer>> getAllTileKeysForLevel(final int level, int[] tp){
        if(this.db!=null) {
            return this.db.getAllTileKeysForLevel(level, tp);
        }
        return null;
    }

    /**
     * Closes the cache but keeps the reference. closeAll and close remove the instance from the
     * map right afterwards, while replaceDbFileForMapTileProvider swaps in a new cache instead.
     */
    private synchronized void close(){
        if(this.db!=null) {
            this.db.close();
        }
    }
}
