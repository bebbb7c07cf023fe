/*
 * Clears the panel's map tiles from cache and database off the UI thread, then repaints that same
 * panel in onPostExecute; only the first panel passed to execute is used.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;

import com.ixvolor.gpslogger.view.OpenMapDataPanel;

public class GpslActMapReload  extends AsyncTask<OpenMapDataPanel, Void, OpenMapDataPanel> {

    @Override
    protected OpenMapDataPanel doInBackground(OpenMapDataPanel... params) {
        params[0].removeMapTilesFromCacheAndDb();
        return params[0];
    }

    @Override
    protected void onPostExecute(OpenMapDataPanel mapPanel) {
        mapPanel.doPaintScreen();
    }
}
