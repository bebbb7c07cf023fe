package com.ixvolor.gpslogger;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;

/**
 * Context utilities
 *
 */
public class ContextUtils {

    /**
     * Logging tag
     */
    private static final String LOG_TAG = "CUTIL";

    /**
     * Get Map path from preferences, falling back to the standard location
     *
     * @return file or null
     */
    public static File getOsmMapPath(Preferences prefs) {

        String tmp = prefs.getString(R.string.PKEY_OSM_MAPDIR, null);

        File ret = null;

        if (tmp != null) {
            ret = new File(tmp);
        }

        // A missing or nonexistent configured folder falls back to osm/maps on external storage.
        if ((ret == null) || (!ret.exists())) {
            // TRY IN STANDARD LOCATION
            ret = new File(new File(Environment.getExternalStorageDirectory(), "osm"), "maps");
        }

        // Even the fallback is returned only if it exists and is readable, otherwise null.
        if (ret.exists() && ret.canRead()) {
            return ret;
        }
        return null;
    }

    /**
     * Examine Intent passed by Content scheme, look if foreign file is following possibly.
     * -> For ACTION_VIEW
     *
     * @return original request file name
     */
    public static String getFileNameFromContentSchemeURI(ContextWrapper ctx, Uri uri) {
        Cursor cursor = null;
        String ret = null;

        try {
            // the display name carries no path, only the file name
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);

            // Only the first row is read. A missing DISPLAY_NAME column leaves ret null.
            if(cursor != null && cursor.moveToFirst()) {

                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex > -1) ret = cursor.getString(nameIndex);
            }
        } catch (SecurityException sx) {
            // Nothing!
            Log.d(LOG_TAG, "" + sx.getMessage());
        } catch (Throwable t) {
            // ignored, fall back to the URI path
        } finally {
            if (cursor != null) cursor.close();
        }

        // Fallback: the last segment of the URI path. A path without '/' is used whole.
        if (ret == null) {
            ret = uri.getPath();
            int cut = ret.lastIndexOf('/');
            if (cut != -1) {
                ret = ret.substring(cut + 1);
            }
        }
        Log.d(LOG_TAG, "called by content scheme intent with: '" + ret + "'");

        return ret;
    }
}
