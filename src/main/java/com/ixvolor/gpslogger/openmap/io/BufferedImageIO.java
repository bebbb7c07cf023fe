/*
 * Keeps map tile drawables in memory, keyed "x_y_zoom", and loads missing tiles on a background
 * thread pool. readImage is the main entry point: it returns a cached tile, a provisional tile
 * built from a neighbouring zoom level, or a placeholder, and queues an ImageBufferReaderWorker
 * for tiles it has not seen. A worker looks in the MapTileDatabase first, then renders through
 * OSMEngine or downloads through HttpEngine, stores the result through handleBuffers and posts a
 * repaint of the view. Four collections track each key's state (cached, provisional, loading, no
 * data), and nearly all access to them holds the monitor of the buffer map. flush drops all of
 * this state, and out-of-memory errors trigger flush(true).
 */
package com.ixvolor.gpslogger.openmap.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.openmap.BoundingBox;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.view.AbstractBaseViewImpl;
import com.ixvolor.gpslogger.view.GPSLoggerView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers map tile images and loads missing tiles in a background thread pool.
 */
public class BufferedImageIO implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static so that code without the instance can request a flush; the flush happens on the next
     * readImage call, on the thread that calls it.
     */
    private static volatile boolean           needFlush            = false;
    /**
     * While true, readImage answers noDataImage for every tile and no worker is queued; only
     * setNoDbAccess sets it.
     */
    private static volatile boolean           skippRender          = false;

    /**
     * Finished tiles in an access-ordered cache limited to mCACHESIZE. Its monitor is the lock for
     * all four state collections, and flush clears it in place rather than replacing it, so the
     * lock object never changes.
     */
    private                 MRUCache          buffer               = new MRUCache();
    /**
     * Provisional tiles made by scaling tiles of an adjacent zoom level; readImage returns them
     * while the real tile is loading or has no data. The zoom generators replace this map, which
     * discards earlier provisional tiles.
     */
    private                 MRUCache          loadXXXBuffer        = new MRUCache();
    /**
     * Keys with a queued or running worker; addSingleTileWorker checks it so that a key is queued
     * at most once while it is present.
     */
    private                 HashSet<String>   loadingBuffer        = new HashSet<String>(10000);
    /**
     * Keys whose load failed; readImage returns the placeholder for them and does not queue again
     * until a flush, a drop or a successful load removes the key.
     */
    private                 HashSet<String>   noDataBuffer         = new HashSet<String>(10000);
    /**
     * Fill for quadrants that have no source tile in the zoom-out composites; it is reloaded when
     * missing or recycled.
     */
    private                 Bitmap            loadingImageAsBitmap = null;
    /**
     * The running zoom-in generator thread, which sets this back to null when it ends; a new
     * generator is started only while it is null.
     */
    private                 ZoomInTilesCreator createZoomInTiles   = null;
    /**
     * Keys that requestATile is currently rendering or downloading, used to turn a second
     * concurrent request for the same key into a null result.
     */
    private                 ArrayList<String> requestedKeys        = new ArrayList<String>();
    /**
     * True once markAsNoData has replaced noDataImage with the copy carrying instruction text;
     * this keeps it from being drawn again.
     */
    private                 boolean           showEnableDownloadViaWiFiIndicator = false;

    private static final String LOG_TAG = "BufferedImageIO";

    private                 HttpEngine      httpEng              = null;
    private                 Handler         mHandler             = null;
    private                 MapUtil         mapUtil              = null;

    /**
     * Lets runGCAsync queue at most one GC task at a time.
     */
    private volatile        boolean         mAsyncGCRunning        = false;
    private                 OSMEngine       osmEngInt              = null;
    private                 Context         context                = null;
    private                 boolean         mIsHalfCache           = false;
    /**
     * Upper size of both MRUCache maps, read on every insertion; setCacheSize changes it.
     */
    private                 int             mCACHESIZE             = 250;
    private          final  int             MAXCACHESIZE           = 10000;

    /**
     * Null after onDestroy; addSingleTileWorker builds a new pool when it finds this null.
     */
    private ThreadPoolExecutor           mExecutor;

    /**
     * Set from outside through setInstance; onDestroy clears it.
     */
    private static BufferedImageIO mInstance = null;
    public static void setInstance(BufferedImageIO instance) {
        BufferedImageIO.mInstance = instance;
    }
    public static BufferedImageIO getInstance() {
        return mInstance;
    }
      
    /**
     * Public and replaceable: markAsNoData may swap in a copy with text, and
     * turnOffShowEnableDownloadViaWiFiIndicator restores the plain resource.
     */
    public                  Drawable          noDataImage;
    private                 Drawable          loadingImage; 

    
// Constructor
// --------------------------------------------------------------------------------------       
    public BufferedImageIO(Context mContext) {
        Log.i(LOG_TAG, "onCREATE CALLED!!!");
        
        context = mContext;
        
        noDataImage  = mContext.getResources().getDrawable(R.drawable.nodata);
        loadingImage = mContext.getResources().getDrawable(R.drawable.loading);
        httpEng = new HttpEngine(this, mContext);

        mHandler = BaseApp.getHandler();
        if (mapUtil == null) mapUtil = MapUtil.getInstance();
      
        if (mExecutor == null) {
            initExecuter();
        }
        
        // Paired with the unregister call in onDestroy; any preference change from now on flushes
        // the caches.
        Preferences.getInstance().registerOnSharedPreferenceChangeListener(this);
    }

    private void runGCAsync() {
        // Calls that find the flag set return without queueing another task; the task clears the
        // flag once the GC request returns.
        if (!mAsyncGCRunning) {
            mAsyncGCRunning = true;
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Runtime.getRuntime().gc();
                    mAsyncGCRunning = false;
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * @return osmEng engine that render offline osm tiles
     */
    private synchronized OSMEngine getOsmEng() {
        // Created lazily and synchronized so that concurrent workers share one engine; the flush
        // and purge methods read osmEngInt directly and do nothing until this has run once.
        if (null == osmEngInt) {
            osmEngInt = new OSMEngine(this, context);
        }

        return osmEngInt;
    }

    private void initExecuter() {
        // Sizes the pool from the CPU count: 4 CPUs give core 2 and max (int)(4/1.5)=2; 8 give
        // core 4 and max 5; 1 gives 0 and 0, both raised to 1. With an unbounded
        // LinkedBlockingQueue, ThreadPoolExecutor never grows past the core size, because the
        // queue never fills.
        int procs = -1;
        try {
            BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
            procs = Runtime.getRuntime().availableProcessors();
            int corePoolSize = 	procs/2;
            corePoolSize = corePoolSize < 1 ? 1 : corePoolSize;
            int maximumPoolSize =(int) ((double) procs/1.5d);
            maximumPoolSize= maximumPoolSize < 1 ? 1 : maximumPoolSize;
            
            mExecutor  = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                    60L, TimeUnit.SECONDS, 
                    taskQueue,
                    new PriorityThreadFactory(4, "TileWorkerPool")
                    );
            // Starts one core thread at once so the first tile does not wait for thread creation.
            Log.i(LOG_TAG, "prestartCoreThread() returned " + mExecutor.prestartCoreThread());
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "", e);
            //fallback
            try {
                mExecutor  = new ThreadPoolExecutor(1, 1,	60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),  
                        new PriorityThreadFactory(4, "TileWorkerPoolFallback")
                        );			
                Log.i(LOG_TAG, "prestartCoreThread() returned " + mExecutor.prestartCoreThread());
            }  catch (Exception e1) {
                Log.d(LOG_TAG, "", e1);
            }
        }
    }

    public void onDestroy() {
        // The engines' cancel flags are set before the pool shuts down, so running jobs can see
        // them. shutdownNow interrupts running workers and drops queued ones.
        if (null != osmEngInt) { 
            osmEngInt.cancled = true;
        }
        if (null != httpEng) { 
            httpEng.cancled = true;
        }
        
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        
        if (osmEngInt != null) {
            osmEngInt.onDestroy();
        }
        
        Preferences.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        
        mInstance = null;
        Log.i(LOG_TAG, "onDESTROY CALLED!!");
    }
    
    /**
     * Any preference change flushes every cache. Turning the Wi-Fi-only download option off also
     * restores the plain no-data image.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (httpEng != null) {
            String pref_omd_onlywifi = context.getString(R.string.PKEY_OMD_ONLYWIFI);
            if (pref_omd_onlywifi.equals(key)) {
                boolean onlyWiFiDownload = sharedPreferences.getBoolean(
                    pref_omd_onlywifi, Boolean.parseBoolean(context.getString(R.string.DVAL_OMD_ONLYWIFI)));
                // do not show enable via WiFi only
                if (!onlyWiFiDownload) {
                    turnOffShowEnableDownloadViaWiFiIndicator();
                }
            }
        }

        flush(false);
    }

    /**
     * Does nothing when the map tile database is unavailable.
     */
    public void removeMapTileFromDb(int[] sUrl) {
        MapTileDatabase mdb = mapUtil.getMDB();
        if (mdb != null) {
            mdb.deleteTile(sUrl);
        }
    }

    public void removeMapTileFromDb(ArrayList<int[]> deleteKeys) {
        MapTileDatabase mdb = mapUtil.getMDB();
        if (mdb != null) {
            mdb.deleteTile(deleteKeys);
        }
    }

    public HttpEngine getHttp() {
        return httpEng;
    }

    public static void needFlush() {
        needFlush = true;
    }

    /**
     * Stores a finished tile and removes the key from the loading, provisional and no-data sets,
     * so the next readImage returns the real tile.
     */
    private void handleBuffers(String key, Drawable d) {
        synchronized (buffer) {
            buffer.put(key, d);
            loadingBuffer.remove(key);
            loadXXXBuffer.remove(key);
            noDataBuffer.remove(key);
        }
    }

    private Drawable requestATile(boolean significantUseOfCpu, int[] sURL, String key) {
        // Builds the key from the coordinates when none is given, e.g. {5,12,7} gives "5_12_7".
        if (key == null) {
            key = sURL[0] + "_" + sURL[1] + "_" + sURL[2];
        }

        boolean isContained;
        synchronized (requestedKeys) {
            isContained = requestedKeys.contains(key);
        }

        // When another thread is already fetching this key, null comes back at once and the caller
        // treats it as no tile.
        if (!isContained) {
            synchronized (requestedKeys) {
                requestedKeys.add(key);
            }
            try {
                // true renders the tile offline through the OSM engine, false downloads it over
                // HTTP.
                if (significantUseOfCpu) {
                    return getOsmEng().renderASingleTile(sURL, key);
                } else {
                    return httpEng.downloadASingleTile(sURL, key);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable t) {
                // Any other failure yields null, the same as no tile.
                return null;
            } finally {
                // Removing the key in finally, whether the fetch succeeded or not, lets a later
                // request for it try again.
                synchronized (requestedKeys) {
                    requestedKeys.remove(key);
                }
            }
        }

        return null;
    }

    public void setCacheSize(int chacheSize, boolean isHalfCache) {
        // The size changes only when the half-cache mode flips. From full to half with 50 it
        // becomes 80; from half to full with 500 it becomes 500. A call that keeps the mode leaves
        // 250 or the earlier value as it is. LinkedHashMap evicts at most one entry per insertion,
        // so shrinking from 250 to 80 takes effect gradually.
        if (mIsHalfCache != isHalfCache) {
            if (isHalfCache) {
                mCACHESIZE = Math.max(chacheSize, 80);
            } else {
                mCACHESIZE = Math.max(chacheSize, 250);
            }
        }

        mIsHalfCache = isHalfCache;
    }

    /**
     * Same path as the worker, but on the calling thread: database first, then render or download.
     * Returns null when the database is unavailable, the tile fails or memory runs out.
     */
    public Drawable readImageSync(final String key, final int[] sURL,
                                   final AbstractBaseViewImpl view) {
        // Unlike the worker, this path writes nothing to the caches and marks no key as no-data.
        // The result only goes back to the caller.
        Drawable result = null;

        if (mapUtil == null) mapUtil = MapUtil.getInstance();
        
        try {
            MapTileDatabase mdb = mapUtil.getMDB();
            if (mdb != null) {
                result = mdb.getTileImg(sURL, this);
                if (result == null) {
                    // try to download
                    result = requestATile(mapUtil.getMTP().doRenderViaMapsforge(), sURL, key);
                }

                return result;
            } else {
                // Without a database no tile is read, but in render mode the offline engine is
                // still created so that it is ready later.
                boolean data = mapUtil.getMTP().doRenderViaMapsforge();
                if (data) {
                    getOsmEng();
                }
                Log.v(LOG_TAG, "loadImg db is NULL!!!");

                return null;
            }
        } catch (RuntimeException e) {
            // a tile that fails to render or download is left out of this drawing
        } catch (OutOfMemoryError e) {
            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
        }

        return result;
    }

    public void addSingleTileWorker(String key, int[] sURL, AbstractBaseViewImpl view) {
        // Negative x or y tiles are never queued, and nothing is queued while rendering is
        // skipped.
        if (skippRender || sURL[0] < 0 || sURL[1] < 0) {
            return;
        }

        synchronized (buffer) {
            // if this is activ, all data will requested paralel, including multithreadet image loading
            if (!loadingBuffer.contains(key) &&
                !noDataBuffer.contains(key)) {
                // The key is added before the worker is queued, so repeated calls for the same
                // tile do nothing. If the worker ends without a tile and without an exception, the
                // key stays here until markAsNoData, markAsCompletedDownloaded, a drop or a flush
                // removes it, and readImage keeps returning the placeholder.
                loadingBuffer.add(key);

                if (mExecutor == null) {initExecuter();}
                if (mExecutor != null && !mExecutor.isShutdown()) {
                    mExecutor.execute(new ImageBufferReaderWorker(key, sURL, view));
                }
            }
        }
    }
    
    /**
     * Returns the buffered image of the tile, or a placeholder while the tile is loaded.
     */
    public Drawable readImage(final String key, final int[] sURL, final AbstractBaseViewImpl view) {
        // A pending flush request runs before the lookup; flush takes the buffer lock itself.
        if (needFlush) {
            needFlush = false;
            flush(false);
        }
    
        if (skippRender || checkOutOfBounds(sURL)) {
            return noDataImage;
        }

        // Lookup order: real tile, then for loading or no-data keys a provisional tile if one
        // exists, then the matching placeholder. A key in none of these is queued, e.g. a first
        // call for "3_2_2" queues a worker and returns loadingImage.
        synchronized (buffer) {
            if (buffer.containsKey(key)) {
                return buffer.get(key);
            } else if (loadingBuffer.contains(key)) {
                if (loadXXXBuffer.containsKey(key)) {
                    return loadXXXBuffer.get(key);
                } else {
                    return loadingImage;
                }
            } else if (noDataBuffer.contains(key)) {
                if (loadXXXBuffer.containsKey(key)) {
                    return loadXXXBuffer.get(key);
                } else {
                    return noDataImage;
                }
            }

            addSingleTileWorker(key, sURL, view);
            if (loadXXXBuffer.containsKey(key)) {
                return loadXXXBuffer.get(key);
            }

            return loadingImage;
        }
    }
    
    /**
     * checks if requested tile is out of bounds
     */
    private boolean checkOutOfBounds(int[] sURL) {
        // Negative tile indices, and tiles whose box reaches beyond ±180 longitude or
        // ±85.0511287798066 latitude, count as out of bounds and get noDataImage.
        if (sURL[0] <=-1 || sURL[1] <=-1) return true;
        
        // check bounds
        BoundingBox bounds = BoundingBox.tile2boundingBox(sURL);
        if (bounds.west < -180 || bounds.east > 180) {
            return true;
        }
        if (bounds.north > 85.0511287798066 || bounds.south < -85.0511287798066) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Prefetch: queues a load without returning an image, flushing or checking the bounds, and
     * skips keys that are cached, loading or marked as no data.
     */
    public void prepareImage(final String key, final int[] sURL, final AbstractBaseViewImpl view) {
        if (skippRender || sURL[0] < 0 || sURL[1] < 0) {
            return;
        }

        synchronized (buffer) {
            if (!buffer.containsKey(key) &&
                !loadingBuffer.contains(key) && 
                !noDataBuffer.contains(key)) {
                addSingleTileWorker(key, sURL, view);
            }
        }
    }

    /**
     * Only queued workers are removed; running ones finish and still store their result. The cast
     * holds because addSingleTileWorker is the only place that submits to mExecutor. The iterator
     * of LinkedBlockingQueue is weakly consistent, so removing during the loop throws no
     * ConcurrentModificationException.
     */
    public void dropWorkerForKeys(ArrayList<String> dropThoseKeys) {
        synchronized (buffer) {
            if (mExecutor != null && !mExecutor.isShutdown()) {
                BlockingQueue<Runnable> queue = mExecutor.getQueue();
                for (Runnable runnable: queue) {
                    if (dropThoseKeys.contains(((ImageBufferReaderWorker)runnable).key)) {
                        queue.remove(runnable);
                    }
                }
                
                // cleanup loading buffer
                for (String key: dropThoseKeys) {
                    loadingBuffer.remove(key);
                    noDataBuffer.remove(key);
                }
            }
        }
    }
    
    /**
     * Stops at the first match; the loading set normally allows only one queued worker per key.
     */
    public void dropWorkerForKey(String dropThatKey) {
        synchronized (buffer) {
            if (mExecutor != null && !mExecutor.isShutdown()) {
                BlockingQueue<Runnable> queue = mExecutor.getQueue();
                for (Runnable runnable: queue) {
                    if (((ImageBufferReaderWorker)runnable).key.equals(dropThatKey)) {
                        queue.remove(runnable);
                        break;
                    }
                }
                
                // cleanup loading buffer
                loadingBuffer.remove(dropThatKey);
                noDataBuffer.remove(dropThatKey);
            }
		}
	}

    /**
     * Cancels the current offline render job and empties the whole worker queue and both state
     * sets. Running workers still complete and store their tiles.
     */
    public void dropPendingFilesForZoomLevel(int dropThatZoomLevel) {
        if (osmEngInt != null) {
            osmEngInt.cancelCurrentRenderJob();
        }

        synchronized (buffer) {
            try {
                if (mExecutor != null) {
                    mExecutor.getQueue().clear();
                }
            } catch (Throwable t) {
            }
            loadingBuffer.clear();
            noDataBuffer.clear();
            runGCAsync();

            // The sets are replaced after clearing, which resets their capacity to 10000.
            loadingBuffer = new HashSet<String>(10000);
            noDataBuffer = new HashSet<String>(10000);
        }
    }

    public void genLoadingImagesForZoomOutFromLevel(final AbstractBaseViewImpl view, final int[] sURL,
            boolean wide, boolean lowPriority) {

        // The loading bitmap is needed as fill in the composites and is reloaded if it was
        // recycled.
        if (loadingImageAsBitmap == null || loadingImageAsBitmap.isRecycled()) {
            loadingImage = context.getResources().getDrawable(R.drawable.loading);
            loadingImageAsBitmap = ((BitmapDrawable) loadingImage).getBitmap();
        }
        // Parent of the centre tile one zoom level up, e.g. {10,6,5} gives {5,3,4}.
        int[] nsURL = new int[] { sURL[0] / 2, sURL[1] / 2, sURL[2] - 1 };

        final int upperBound;
        int lowerBound;
        // Because upperBound equals -lowerBound and the loop excludes it, wide covers offsets
        // -3..2 (36 tiles) and narrow covers -4..3 (64 tiles).
        if (wide) {
            lowerBound = -3;
        } else {
            lowerBound = -4;
        }
        upperBound = -lowerBound;

        // tiles grouped by their distance to the center tile
        final SortedMap<Integer, ArrayList<Object[]>> prioList = new TreeMap<Integer, ArrayList<Object[]>>();
        final AtomicInteger count = new AtomicInteger(0);

        synchronized (buffer) {
            for (int x = lowerBound; x < upperBound; x++) {
                for (int y = lowerBound; y < upperBound; y++) {
                    final int[] nnsURL = new int[] { nsURL[0] + x, nsURL[1] + y, nsURL[2] };

                    final String key = nnsURL[0] + "_" + nnsURL[1] + "_" + nnsURL[2];
                    // Priority is the Manhattan distance to the centre. The TreeMap iterates
                    // ascending, so the nearest tiles are built first.
                    int priority = Math.abs(x) + Math.abs(y);
                    ArrayList<Object[]> coordinatedList = prioList.get(priority);
                    if (coordinatedList == null) {
                        coordinatedList = new ArrayList<Object[]>();
                        prioList.put(priority, coordinatedList);
                    }

                    // Only tiles without a real cached image are composed. count includes tiles
                    // whose source array comes back null, so the cache sized from it may be larger
                    // than needed.
                    if (!buffer.containsKey(key)) {
                        count.getAndIncrement();
                        coordinatedList.add(0, new Object[] { key, genLoadingImagesForZoomOutFromLevelInt(nnsURL) });
                    }
                }
            }
        }

        Runnable doIt = new Runnable() {
            @Override
            public void run() {
                // adjust cache size to minimum possible
                synchronized (buffer) {
                    // Replacing the map discards earlier provisional tiles. The argument is only
                    // the initial capacity; eviction still follows mCACHESIZE.
                    loadXXXBuffer = new MRUCache(count.get());
                }

                Bitmap onTMP; // using variables that are not visible outside this thread

                for (ArrayList<Object[]> coordinatedListIt : prioList.values()) {
                    for (Object[] nnnnnsURL : coordinatedListIt) {
                        String keyIt = (String) nnnnnsURL[0];
                        Bitmap[] images = (Bitmap[]) nnnnnsURL[1];
                        // A null array means no child tile was available, so that tile gets no
                        // provisional image.
                        if (images != null && images.length == 4) {
                            try {
                                // Each child is drawn into one quadrant at half the side length.
                                // Array order top-left, bottom-left, top-right, bottom-right
                                // matches the rectangles below.
                                int blockSize = OpenMapDataPanel.PNGSIZE_CONST / 2;
                                onTMP = Bitmap.createBitmap(OpenMapDataPanel.PNGSIZE_CONST,
                                        OpenMapDataPanel.PNGSIZE_CONST, Bitmap.Config.ARGB_8888);

                                Canvas canvas = new Canvas(onTMP);
                                if (images[0] != null && !images[0].isRecycled()) {
                                    canvas.drawBitmap(images[0], null, new Rect(0, 0, blockSize, blockSize), null);
                                }
                                if (images[1] != null && !images[1].isRecycled()) {
                                    canvas.drawBitmap(images[1], null, new Rect(0, blockSize, blockSize, OpenMapDataPanel.PNGSIZE_CONST),
                                            null);
                                }
                                if (images[2] != null && !images[2].isRecycled()) {
                                    canvas.drawBitmap(images[2], null, new Rect(blockSize, 0, OpenMapDataPanel.PNGSIZE_CONST, blockSize),
                                            null);
                                }
                                if (images[3] != null && !images[3].isRecycled()) {
                                    canvas.drawBitmap(images[3], null, new Rect(blockSize, blockSize, OpenMapDataPanel.PNGSIZE_CONST, OpenMapDataPanel.PNGSIZE_CONST), null);
                                }

                                synchronized (buffer) {
                                    loadXXXBuffer.put(keyIt, new BitmapDrawable(onTMP));
                                }
                                // The view repaints after each composed tile so the map fills in
                                // progressively.
                                view.doPaintScreen();

                            } catch (Exception e) {
                                Log.d(LOG_TAG, "", e);
                            } catch (OutOfMemoryError e) {
                                flush(true);
                                Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                            }
                        }
                    }
                }
            }
        };

        // Low priority runs on a new thread; otherwise the caller blocks until every composite is
        // built.
        if (lowPriority) {
            (new Thread(doIt)).start();
        } else {
            doIt.run();
        }
    }

    private Bitmap[] genLoadingImagesForZoomOutFromLevelInt(int[] nnsURL) {
        // Turns the parent into its top-left child and mutates the caller's array. Parent {5,3,4}
        // gives children 10_6_5, 10_7_5 (bottom-left), 11_6_5 and 11_7_5 at zoom 5.
        nnsURL[0] = nnsURL[0] * 2;
        nnsURL[1] = nnsURL[1] * 2;
        nnsURL[2] = nnsURL[2] + 1;

        boolean tiling = false;
        
        String keyTopLeft     = nnsURL[0]    + "_" + nnsURL[1]     + "_" + nnsURL[2];
        String keyBottomLeft  = nnsURL[0]    + "_" + (nnsURL[1]+1) + "_" + nnsURL[2];
        String keyTopRight    = (nnsURL[0]+1)+ "_" + nnsURL[1]     + "_" + nnsURL[2];
        String keyBottomRight = (nnsURL[0]+1)+ "_" + (nnsURL[1]+1) + "_" + nnsURL[2];

        // Quadrants without a source keep the loading bitmap. The caller holds the buffer lock,
        // which protects the reads below.
        Bitmap nTopLeft     = loadingImageAsBitmap;
        Bitmap nBottomLeft  = loadingImageAsBitmap;
        Bitmap nTopRight    = loadingImageAsBitmap;
        Bitmap nBottomRight = loadingImageAsBitmap;

        try {
            // top left
            if (buffer.containsKey(keyTopLeft)) {
                // A real tile is preferred over a provisional one for each quadrant.
                nTopLeft = ((BitmapDrawable) buffer.get(keyTopLeft)).getBitmap();
                tiling = true;
            } else if (loadXXXBuffer.containsKey(keyTopLeft)) {
                nTopLeft = ((BitmapDrawable) loadXXXBuffer.get(keyTopLeft)).getBitmap();
                tiling = true;
            }

            // bottom left
            if (buffer.containsKey(keyBottomLeft)) {
                nBottomLeft = ((BitmapDrawable) buffer.get(keyBottomLeft)).getBitmap();
                tiling = true;
            } else if (loadXXXBuffer.containsKey(keyBottomLeft)) {
                nBottomLeft = ((BitmapDrawable) loadXXXBuffer.get(keyBottomLeft)).getBitmap();
                tiling = true;
            }

            // top right
            if (buffer.containsKey(keyTopRight)) {
                nTopRight = ((BitmapDrawable) buffer.get(keyTopRight)).getBitmap();
                tiling = true;
            } else if (loadXXXBuffer.containsKey(keyTopRight)) {
                nTopRight = ((BitmapDrawable) loadXXXBuffer.get(keyTopRight)).getBitmap();
                tiling = true;
            }

            // bottom right
            if (buffer.containsKey(keyBottomRight)) {
                nBottomRight = ((BitmapDrawable) buffer.get(keyBottomRight)).getBitmap();
                tiling = true;
            } else if (loadXXXBuffer.containsKey(keyBottomRight)) {
                nBottomRight = ((BitmapDrawable) loadXXXBuffer.get(keyBottomRight)).getBitmap();
                tiling = true;
            }

            // Returns the four bitmaps only when at least one quadrant found a source; otherwise
            // null, so the composite is skipped.
            if (tiling) {
                return new Bitmap[] { nTopLeft, nBottomLeft, nTopRight, nBottomRight };
            }

        } catch (OutOfMemoryError e) {
            flush(true);
            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
        }

        return null;
    }

// Method genLoadingImagesForZoomInFromLevel
// --------------------------------------------------------------------------------------    
    /**
     * generate new MapTiles to a zoom-in in the buffer for fast display
     */
    public void genLoadingImagesForZoomInFromLevel(
    	                    final AbstractBaseViewImpl view, 
    	                    final int[] sURL, 
    	                    final boolean wide, 
    	                    final boolean veryClose, 
    	                    final boolean lowPriority) {
        
        // stop all built
        if (createZoomInTiles != null) {
            // doCancel only sets a flag. The cancelled thread keeps createZoomInTiles set until
            // its run ends, and while it is set this call starts no new generator.
            createZoomInTiles.doCancel();
        }

        final int upperBound; 
        int lowerBound;
        // veryClose covers -1..1 (9 tiles). Otherwise the bounds are symmetric: wide low priority
        // -2..2 (25), wide or narrow low priority -3..3 (49), narrow -4..4 (81).
        if (veryClose) {
        	lowerBound = -1;
            upperBound = +2;
        } else {
        	if (wide) {
                if (lowPriority) {
                    lowerBound = -2;
                } else {
                    lowerBound = -3;
                }
            } else {
                if (lowPriority) {
                    lowerBound = -3;
                } else {
                    lowerBound = -4;
                }
            }
            upperBound = -lowerBound + 1;
        }

        final HashMap<String, Drawable> cacheDraw = new HashMap<String, Drawable>();
        final SortedMap<Integer, ArrayList<Object[]>> prioList = new TreeMap<Integer, ArrayList<Object[]>>();

        synchronized (buffer) {
            for (int x = lowerBound; x < upperBound; x++) {
                for (int y = lowerBound; y < upperBound; y++) {
                    int[] nnsURL = new int[] { sURL[0] + x, sURL[1] + y, sURL[2] };
                    String key = nnsURL[0] + "_" + nnsURL[1] + "_" + nnsURL[2];
                    int priority = Math.abs(x) + Math.abs(y);
                    ArrayList<Object[]> coordinatedList = prioList.get(priority);
                    if (coordinatedList == null) {
                        coordinatedList = new ArrayList<Object[]>();
                        prioList.put(priority, coordinatedList);
                    }

                    // Every tile is listed, but only those with a real or provisional image in
                    // cacheDraw produce children in the thread.
                    coordinatedList.add(0, new Object[] { key, nnsURL });
                    if (buffer.containsKey(key)) {
                        cacheDraw.put(key, buffer.get(key));
                    } else if (loadXXXBuffer.containsKey(key)) {
                        cacheDraw.put(key, loadXXXBuffer.get(key));

                    }
                }
            }
        }

        // No thread is started when there is no source image at all.
        if (cacheDraw.size() > 0 && createZoomInTiles == null) {
            createZoomInTiles = new ZoomInTilesCreator(view, prioList, cacheDraw);
            if( !lowPriority) {
            	createZoomInTiles.setPriority(Thread.MAX_PRIORITY - 1);
            }
            createZoomInTiles.start();
        }
    }
    

    public void purgeOSMMaps() {
        if (osmEngInt != null) {
            // These four delegates do nothing until getOsmEng has created the engine.
            osmEngInt.runFlushAll(false, true, true);
        }
    }

    /**
     * flushes the maps
     */
    public void flushOSMMaps() {
        if (osmEngInt != null) {
            osmEngInt.runFlushAll(false, false, true);
        }
    }

    public void flushOSMMapsAsync() {
        if (osmEngInt != null) {
            osmEngInt.runFlushAllAsync(false, false, true);
        }
    }

    public void reInitOSMMaps() {
        if (osmEngInt != null) {
            osmEngInt.needReinit = true;
        }
    }
    public void flush(boolean forceClearAll) {
        // internes bild reinigen ...
        synchronized (buffer) {
            // Every call drops all cached tiles by clearing the tile map and replacing the others.
            // forceClearAll, used after out-of-memory errors, also empties the old maps first and
            // requests a GC.
            if (forceClearAll) {
                buffer.clear();
                loadXXXBuffer.clear();
                runGCAsync();
            }
            
            // Replacing requestedKeys also lets a tile that is still being fetched be requested
            // again, because the old request removes its key from the new, empty list.
            buffer.clear();
            loadXXXBuffer = new MRUCache(mCACHESIZE);
            loadingBuffer = new HashSet<String>(10000);
            noDataBuffer  = new HashSet<String>(10000);
            requestedKeys = new ArrayList<String>();
        }
    }

    /**
     * Clears every state for the key but stores nothing, so the next readImage finds no state and
     * queues a fresh worker for the tile.
     */
    public void markAsCompletedDownloaded(String key) {
        if (key == null) {
            return;
        }

        synchronized (buffer) {
            loadXXXBuffer.remove(key);
            loadingBuffer.remove(key);
            noDataBuffer.remove(key);
        }
    }

    /**
     * A null key skips the bookkeeping but still reaches the Wi-Fi indicator step below.
     */
    public void markAsNoData(String key) {
        if (key != null) {
            synchronized (buffer) {
                loadingBuffer.remove(key);
                noDataBuffer.add(key);
            }
        }
        
        // The text copy is made at most once until turnOffShowEnableDownloadViaWiFiIndicator
        // resets the flag, and never while rendering is skipped.
        if (GPSLoggerApp.canDownloadMapTilesViaWiFiOnly && 
        	!skippRender && 
        	!showEnableDownloadViaWiFiIndicator) {
            showEnableDownloadViaWiFiIndicator = true;
            
            if (context != null && noDataImage != null) {
                Bitmap onTMP = ((BitmapDrawable) noDataImage).getBitmap();
                
                // reload the image if its bitmap was recycled
                if (onTMP != null && onTMP.isRecycled()) {
                    noDataImage = context.getResources().getDrawable(R.drawable.nodata);
                    onTMP = ((BitmapDrawable) noDataImage).getBitmap();
                }
                
                if (onTMP != null && !onTMP.isRecycled()) {
                    Bitmap imageWithText = Bitmap.createBitmap(onTMP.getWidth(), 
										     onTMP.getHeight(), 
										     onTMP.getConfig());

                    // copy bitmap and ad text
                    Canvas canvas = new Canvas(imageWithText);
                    canvas.drawBitmap(onTMP, 0f, 0f, null); // Draw original bitmap
					
					Paint painter = new Paint();
                    painter.setStyle(Paint.Style.STROKE);  
                    painter.setAntiAlias( true );  
                    painter.getStrokeWidth();
                    
                    // set advanced painter for text
                    painter.setTextSize(GPSLoggerView.getPixel(5));
                    painter.setStyle( Paint.Style.FILL_AND_STROKE );				
					
                    Paint.FontMetrics fm = painter.getFontMetrics();
					// Line height is |ascent| plus twice |descent|; the three text lines sit at
					// baselines 1, 2 and 3 times that height from the top.
					int lineHeightText = (int)(Math.abs(fm.ascent) + (Math.abs(fm.descent)*2f));
					
					// draw text
					canvas.drawText(context.getString(R.string.omdDisableWiFiOnlyL1), 0, lineHeightText, painter);	
					canvas.drawText(context.getString(R.string.omdDisableWiFiOnlyL2), 0, lineHeightText*2, painter);	
					canvas.drawText(context.getString(R.string.omdDisableWiFiOnlyL3), 0, lineHeightText*3, painter);
					
					// set and replace no data image that is used inside this class
					noDataImage = new BitmapDrawable(imageWithText);
                }
            }
        }
    }     
    
    public void turnOffShowEnableDownloadViaWiFiIndicator() {
        // Restoring the plain resource makes later no-data tiles show without the text.
        showEnableDownloadViaWiFiIndicator = false;
        if (!skippRender) {
            noDataImage = context.getResources().getDrawable(R.drawable.nodata);
        }
    }

    /**
     * skips rendering and disables write access to the map tile database
     */
    public static void setNoDbAccess(boolean skip) {
        // Static, so it affects every instance; it also switches write access of the tile database
        // off while render is skipped.
        skippRender = skip;
        MapTileDatabase.setWriteAccess(!skip);
    }

    /**
     * LRU Cache for Drawables
     */
    @SuppressWarnings("serial")
    private class MRUCache extends LinkedHashMap<String, Drawable> {

        /**
         * Access-ordered, so get moves an entry to the end; the constructor argument is only the
         * initial capacity.
         */
        public MRUCache() {
            super(mCACHESIZE, 0.75f, true);
        }
        
        public MRUCache(int mCount) {
            super(mCount, 0.75f, true);
        }

        /**
         * Evicts the least recently accessed entry once the size exceeds mCACHESIZE, at most one
         * per insertion.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
            return size() > mCACHESIZE;
        }
    }

    /**
     * Splits each available tile of the current zoom into its four children one level down and
     * stores them as provisional tiles, nearest first. Cancelling is cooperative through the
     * canceled flag, which is checked before each tile and between priority groups.
     */
    private class ZoomInTilesCreator extends Thread {
        private SortedMap<Integer, ArrayList<Object[]>> prioList;
        private volatile boolean canceled = false;
        private AbstractBaseViewImpl v;
        private HashMap<String, Drawable> cacheDraw;

        public ZoomInTilesCreator(AbstractBaseViewImpl v,
                                  SortedMap<Integer, ArrayList<Object[]>> prioList,
                                  HashMap<String, Drawable> cacheDraw) {
            super("ZoomInTilesCreator");
            this.v = v;
            this.cacheDraw = cacheDraw;
            this.prioList = prioList;
        }

        public void doCancel() {
            canceled = true;
        }

        private boolean isBuffered(String key) {
            synchronized (buffer) {
                return buffer.containsKey(key);
            }
        }

        @Override
        public void run() {

            // adjust cache size to minimum possible
            synchronized (buffer) {
                // Four children per source tile; replacing the map discards earlier provisional
                // tiles.
                loadXXXBuffer = new MRUCache(cacheDraw.size() * 4);
            }

            for (ArrayList<Object[]> coordinatedListIt : this.prioList.values()) {
                for (Object[] nnnnnsURL : coordinatedListIt) {
                    if (canceled) {
                        break;
                    }
                    String keyIt = (String) nnnnnsURL[0];
                    Drawable d = cacheDraw.get(keyIt);
                    if (d != null) {
                        genLoadingImagesFromLevelInt(d, (int[]) nnnnnsURL[1]);
                        v.doPaintScreen();
                    }
                }

                if (canceled) {
                    break;
                }
            }
            // Cleared even when cancelled, so a later genLoadingImagesForZoomInFromLevel can start
            // a new generator.
            createZoomInTiles = null;
        }

        private void genLoadingImagesFromLevelInt(final Drawable drawable, int[] nnsURL) {
            try {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                if (null != bitmap && !bitmap.isRecycled()) {
                    // Each quadrant has half the source width and is scaled back to full width
                    // with filtering off (nearest neighbour), e.g. width W gives W/2 crops drawn
                    // at W.
                    int oldPngSize = bitmap.getWidth();
                    int newPngSize = oldPngSize / 2;

                    // Source {5,3,4} gives children 10_6_5 (top-left), 11_6_5 (top-right), 10_7_5
                    // (bottom-left) and 11_7_5 (bottom-right).
                    nnsURL[0] = nnsURL[0] * 2;
                    nnsURL[1] = nnsURL[1] * 2;
                    nnsURL[2] = nnsURL[2] + 1;

                    String keyTopLeft = nnsURL[0] + "_" + nnsURL[1] + "_" + nnsURL[2];

                    Bitmap onTMP = null;
                    // Children that already have a real tile are skipped so the real image is not
                    // shadowed.
                    if (!canceled && !isBuffered(keyTopLeft)) {
                        try {
                            onTMP = Bitmap.createBitmap(bitmap, 0, 0, newPngSize, newPngSize);
                            BitmapDrawable generatedZoomTile = new BitmapDrawable(Bitmap.createScaledBitmap(onTMP, oldPngSize, oldPngSize, false));
                            synchronized (buffer) {
                                loadXXXBuffer.put(keyTopLeft, generatedZoomTile);
                            }
                        } catch (OutOfMemoryError e) {
                            // Running out of memory drops every cache and stops this generator.
                            flush(true);
                            this.canceled = true;
                            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                        }
                    }

                    String keyTopRight = (nnsURL[0] + 1) + "_" + nnsURL[1] + "_" + nnsURL[2];
                    if (!canceled && !isBuffered(keyTopRight)) {
                        try {
                            onTMP = Bitmap.createBitmap(bitmap, newPngSize, 0, newPngSize, newPngSize);
                            BitmapDrawable generatedZoomTile = new BitmapDrawable(Bitmap.createScaledBitmap(onTMP, oldPngSize, oldPngSize, false));
                            synchronized (buffer) {
                                loadXXXBuffer.put(keyTopRight, generatedZoomTile);
                            }
                        } catch (OutOfMemoryError e) {
                            flush(true);
                            this.canceled = true;
                            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                        }
                    }

                    String keyBottomLeft = nnsURL[0] + "_" + (nnsURL[1] + 1) + "_" + nnsURL[2];
                    if (!canceled && !isBuffered(keyBottomLeft)) {
                        try {
                            onTMP = Bitmap.createBitmap(bitmap, 0, newPngSize, newPngSize, newPngSize);
                            BitmapDrawable generatedZoomTile = new BitmapDrawable(Bitmap.createScaledBitmap(onTMP, oldPngSize, oldPngSize, false));
                            synchronized (buffer) {
                                loadXXXBuffer.put(keyBottomLeft, generatedZoomTile);
                            }
                        } catch (OutOfMemoryError e) {
                            flush(true);
                            this.canceled = true;
                            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                        }
                    }

                    String keyBottomRight = (nnsURL[0] + 1) + "_" + (nnsURL[1] + 1) + "_" + nnsURL[2];
                    if (!canceled && !isBuffered(keyBottomRight)) {
                        try {
                            onTMP = Bitmap.createBitmap(bitmap, newPngSize, newPngSize, newPngSize, newPngSize);
                            BitmapDrawable generatedZoomTile = new BitmapDrawable(Bitmap.createScaledBitmap(onTMP, oldPngSize, oldPngSize, false));
                            synchronized (buffer) {
                                loadXXXBuffer.put(keyBottomRight, generatedZoomTile);
                            }
                        } catch (OutOfMemoryError e) {
                            flush(true);
                            this.canceled = true;
                            Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                        }
                    }
                }

            } catch (Exception e1) {
                Log.d(LOG_TAG, "", e1);
            } catch (OutOfMemoryError z) {
                flush(true);
                this.canceled = true;
                Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
            }
        }
    }

    /**
     * Provides executors API buffered loading of render requests
     */
    private class ImageBufferReaderWorker implements Runnable {
        /**
         * Coordinates {x, y, zoom}; key is the matching "x_y_zoom" string used in the state sets
         * and in the drop methods.
         */
        private int[]          sURL;
        private AbstractBaseViewImpl view;
        private String         key;
        private int            hashKey;
        public  boolean        jobCompleted = false;

        /**
         * One task object per worker: removeCallbacks below removes only this worker's pending
         * post, not those of other workers.
         */
        private Runnable mUpdateTask = new Runnable() {
            @Override
            public void run() {
                // Image loaded to the image buffer
                view.doPaintScreen();
            }
        };
        
        private ImageBufferReaderWorker(final String key, final int[] sURL, final AbstractBaseViewImpl view) {
            this.sURL = sURL;
            this.key = key;
            this.view = view;

            // Replacing "_" with "010" yields a number when it fits an int, e.g. "1_2_3" gives
            // 101020103. "5_12_7" gives 5010120107, which overflows, so hashCode of the key is
            // used instead.
            try {
                this.hashKey = Integer.parseInt(key.replace("_", "010"));
            } catch (NumberFormatException e) {
                this.hashKey = key.hashCode();
            }
        }

        @Override
        public String toString() {
            return "IBRW_" + key;
        }
        
        @Override
        public int hashCode() {
            return hashKey;
        }

        @Override
        public void run() {
            // Set true only after the tile has been stored through handleBuffers.
            jobCompleted = false;

            if (mapUtil == null) {mapUtil = MapUtil.getInstance();}
            try {
                // 1. Try loading from the MapTile database
                MapTileDatabase mdb = mapUtil.getMDB();
                if (mdb != null) {
                    Drawable d = mdb.getTileImg(sURL, BufferedImageIO.this);
                    if (d == null) {
                        // try to download
                        d = requestATile(mapUtil.getMTP().doRenderViaMapsforge(), sURL, key);
                    }
                    if (d != null) {
                        handleBuffers(key, d);
                        jobCompleted = true;
                    }
                } else {
                    // Without a database the key stays in loadingBuffer, so readImage keeps
                    // returning the loading placeholder.
                    boolean data = mapUtil.getMTP().doRenderViaMapsforge();
                    if (data) {
                        getOsmEng();
                    }
                    Log.v(LOG_TAG, "loadImg db is NULL!!!");
                }
            } catch (RuntimeException e) {
                // A failed render or download marks the key as no data, so readImage shows
                // noDataImage and does not queue it again.
                synchronized (buffer) {
                    loadingBuffer.remove(key);
                    noDataBuffer.add(key);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory drops every cache and provisional tile and requests a GC.
                flush(true);
                Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
            }

            // On Job success, Post message to update the map screen
            if (jobCompleted) {
                // The repaint is delayed 50 ms, and an earlier pending post of this worker is
                // removed first.
                mHandler.removeCallbacks(mUpdateTask);
                mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + 50);
            }
        }
    }
}
