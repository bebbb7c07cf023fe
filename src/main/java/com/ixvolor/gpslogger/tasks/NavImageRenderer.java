/*
 * Draws a navigation image for a path and record into a new bitmap off the UI thread, then hands
 * it to a NavImageHandler on the UI thread. All instances share one static OpenMapDataPanel, which
 * initRenderer creates once. Each draw locks that panel, so concurrent tasks render one at a time.
 * If initRenderer was never called, the task returns a blank bitmap.
 */
package com.ixvolor.gpslogger.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.DataLogger;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;

public class NavImageRenderer extends AsyncTask<Void, Void, Bitmap> {
    private final GPSLoggerCore.NavImageHandler handler;
    private static OpenMapDataPanel renderer;
    private static final DisplayMetrics metrics = BaseApp.getAppContext().getResources().getDisplayMetrics();
    private final Path path;
    private final Record rec;
    private final boolean clipRound;

    public static void initRenderer(DataLogger logger) {
        // Calls after the first success, and calls with a null logger, are ignored, so the first
        // non-null logger decides the renderer.
        if (renderer == null && logger != null) {
            renderer = new OpenMapDataPanel(logger, null, -99, true );
        }
    }

    public static OpenMapDataPanel getRenderer() {
        return renderer;
    }

    public NavImageRenderer(GPSLoggerCore.NavImageHandler handler, Path path, Record rec, boolean clipRound) {
        this.handler = handler;
        this.path = path;
        this.rec = rec;
        this.clipRound = clipRound;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            if (bitmap != null && this.handler != null) {
                this.handler.onNavImageReady(bitmap);
            }
        } catch (Throwable t) { }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Any failure, bitmap allocation included, yields null, which onPostExecute drops without
        // calling the handler.
        try {
            Bitmap bitmap;
            if (!this.clipRound) {
                // Half the screen width, with the height at 0.58 of that: a screen 1080 px wide
                // gives 540 × 313.
                int w = (int)(metrics.widthPixels / 2);
                int h = (int)(w * 0.58f);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(360,360, Bitmap.Config.ARGB_8888);
            }
            if (renderer != null) {
                synchronized (renderer) {
                    renderer.getNavImage(bitmap, this.path, this.rec, this.clipRound);
                    return bitmap;
                }
            }
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }
}
