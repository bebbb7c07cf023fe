/*
 * Copies the bundled offline world map and zipped theme from raw resources into "maps" and
 * "themes" folders under the OSM root directory. Afterwards it records those folders in the
 * preferences and asks the map image layer to reload. initOSMPathOnExternalStorage uses the shared
 * IOUtils instance if its init is complete; otherwise it builds and initialises one on a
 * background task. copy creates the folders and hands off to copyOSMMapAndTheme, which extracts in
 * the background and runs a callback when done. Existing target files are not overwritten, and a
 * static flag makes a call return without copying while an extraction is already running.
 * copyOSMMapSync copies only the map, on the calling thread.
 */
package com.ixvolor.gpslogger.io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * class used to initiate the copying of the internal resource offline-map and theme to the external
 * storage.
 */
public class OsmMapAndThemeCopier {

    protected static final String LOG_TAG = "io.OsmMapCopier";
    /**
     * True while copyOSMMapAndThemeInt is extracting; a call that finds it set returns without
     * copying.
     */
    private static boolean osmExtractRunning = false;

    /**
     * initiate the copying of the map and theme to external storage if not already done
     * @param prefs the preferences
     */
    public static void initOSMPathOnExternalStorage(Preferences prefs) {
        Context context = BaseApp.getAppContext();
        try {
            IOUtils devIO = IOUtils.getInstance();
            // The cast requires the shared instance to be an IOUtilsPreApi30; any throwable on
            // this path ends in the empty catch below, with no copy and no log.
            if (devIO != null && devIO.initComplete()) {
                copy(context, prefs, (IOUtilsPreApi30) devIO);
                return;
            }
            // No ready instance, so a private one is built and initialised synchronously off the
            // UI thread before the copy starts.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    IOUtilsPreApi30 ioUtils = new IOUtilsPreApi30(context, prefs);
                    ioUtils.initSync();
                    copy(context, prefs, ioUtils);
                    return null;
                }
            };
            // The serial executor runs tasks one at a time, so the copy task queued from inside
            // this one starts only after it finishes.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * do the copy-act from the internal resource to the external storage
     * and update osm-settings
     */
    private static void copy(Context context, Preferences prefs, IOUtilsPreApi30 devIO) {
        File osmRootDir = devIO.getOsmRootDir();
        File mapDir = new File(osmRootDir, "maps");
        if (!mapDir.exists()) {
            // The mkdirs results are not checked; the canWrite test below decides whether to go
            // on.
            mapDir.mkdirs();
        }
        File themeDir = new File(osmRootDir, "themes");
        if (!themeDir.exists()) {
            themeDir.mkdirs();
        }

        // One writable folder is enough; the extraction then checks each target on its own.
        if (mapDir.canWrite() || themeDir.canWrite()) {
            copyOSMMapAndTheme(context, mapDir, themeDir, () -> {
                // Preferences change only when the maps folder has content, and the theme keys
                // only when the themes folder does too; canRead is tested before list().
                if (mapDir.canRead() && mapDir.list().length > 0) {
                    prefs.setString(R.string.PKEY_OSM_MAPDIR, mapDir.getAbsolutePath());
                    if (themeDir.canRead() && themeDir.list().length > 0) {
                        prefs.setString(R.string.PKEY_OSM_THEMEDIR, themeDir.getAbsolutePath());
                        prefs.setString(R.string.PKEY_OSM_THEME, "Elevate-2x.xml");
                    }
                }
                // The maps reload whenever an instance exists, whether or not the preferences
                // changed.
                BufferedImageIO bufferedImageIO = BufferedImageIO.getInstance();
                if (bufferedImageIO != null) {
                    bufferedImageIO.reInitOSMMaps();
                }
            });
        }
    }


    /**
     * @param c - the context of the app
     * @param maps - path to folder for offline maps, if null nothing gets copied
     * @param themes - path to folder for theme files, if null nothing gets copied
     * @param runIt - function to run once all is extracted
     */
    public static void copyOSMMapAndTheme( final Context c, final File maps, final File themes, Runnable runIt) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPostExecute(Void nothing) {
                    // Runs on the UI thread after doInBackground returns; runIt must not be null.
                    runIt.run();
                }
                @Override
                protected Void doInBackground(Void... nothing) {
                    OsmMapAndThemeCopier.copyOSMMapAndThemeInt(c, maps, themes);
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    public static void copyOSMMapAndThemeInt(Context context, File maps, File themes) {
        // Checked and set without a lock; the finally block clears it so a failed extraction does
        // not block later ones.
        if (!osmExtractRunning) {
            osmExtractRunning=true;
            InputStream worldMap = null;
            InputStream theme = null;
            try {
                if (themes != null) {
                    // The stream opens before the existence check, so it is opened even when
                    // nothing is copied; finally closes it.
                    theme = context.getPackageManager().getResourcesForApplication("com.ixvolor.gpslogger").openRawResource(R.raw.xlevate5);
                    File elevate = new File(themes, "Elevate.xml");
                    // An existing Elevate.xml counts as proof the theme archive was already
                    // unpacked, so the unzip is skipped.
                    if (!elevate.exists()) {
                            UnzipUtility.unzip(theme, themes);
                            File eleRes = new File(themes, "ele_res");
                            if (eleRes.exists()) {
                                File noMedia = new File(eleRes, ".nomedia");
                                if (!noMedia.exists()) {
                                    // An empty .nomedia file tells Android's media scanner to skip
                                    // the images in ele_res.
                                    noMedia.createNewFile();
                                }
                            }
                     }
                }
                if (maps != null) {
                    worldMap = context.getPackageManager().getResourcesForApplication("com.ixvolor.gpslogger").openRawResource(R.raw.world);
                    File world = new File(maps, "world.map");
                    File worldDir = world.getParentFile();
                    // world's parent is the maps folder; the copy runs only when world.map is
                    // missing and that folder is writable.
                    if (!world.exists() && worldDir.canWrite()) {
                        IOUtils.copy(worldMap, world);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG, "", e);
            } catch (IOException e) {
                Log.d(LOG_TAG, "", e);
            } finally {
                if (theme != null) {
                    try {
                        theme.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "", e);
                    }
                }
                if (worldMap != null) {
                    try {
                        worldMap.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "", e);
                    }
                }
                // Cleared after both streams are closed, whatever happened above.
                osmExtractRunning=false;
            }
        }
    }

     /**
     * @param context - the context of the app
     * @param maps - path to folder for offline maps, if null nothing gets copied
     */
    public static void copyOSMMapSync( Context context, File maps) {
        InputStream in = null;
        if (maps != null) {
            try {
                in = context.getPackageManager().getResourcesForApplication("com.ixvolor.gpslogger").openRawResource(R.raw.world);
                File world = new File(maps, "world.map");
                // Same rule as the async path, but any Exception is caught and logged instead of
                // only IOException.
                if (!world.exists() && maps.canWrite()) {
                    IOUtils.copy(in, world);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG, "", e);
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "", e);
                    }
                }
            }
        }
    }
}
