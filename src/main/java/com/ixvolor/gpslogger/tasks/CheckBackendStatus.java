/*
 * Waits in the background for the logger's current record to carry a non-zero position, then asks
 * MapTileProviderFactory to refresh its provider list for that spot. The request token comes from
 * two BaseApp coordinate slices of the position. The constructor's Runnable runs whether the
 * request succeeds or fails, but not when no request is sent.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;

public class CheckBackendStatus extends AsyncTask<Void, Void, Void> {
    private Preferences _prefs = Preferences.getInstance();

    /**
     * May be null, and then both callbacks do nothing.
     */
    private Runnable runnable;

    public CheckBackendStatus(Runnable r) {
        this.runnable = r;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Record lastRec = null;
        GPSLoggerCore core = GPSLoggerCore.getInstance();

        int retries = 0;
        boolean wait4coord = true;
        // At most 50 checks, with a 10 s sleep before each one after the first: up to 49 sleeps,
        // about 490 s, before giving up.
        while (wait4coord && retries < 50) {
            if (retries > 0) {
                // An interrupt only cuts the current wait short; the loop keeps counting and
                // checking.
                try {
                    Thread.sleep(10000); // sleep 10s
                } catch (InterruptedException e) {
                }
            }
            retries++;

            if (core._currentRecord != null) {
                lastRec = core._currentRecord.clone();
                if (lastRec != null &&
                        (Math.abs(lastRec.getLatitude()) > 0 || Math.abs(lastRec.getLongitude()) > 0)) {
                    wait4coord = false;
                }
            }
        }

        // If the loop ran out of retries, lastRec is the last clone taken, which may still be at
        // zero, or null if no record was ever present.
        if (!core.isViewingMode() && lastRec != null) {
            int[] newCoords = lastRec.scaledCoords(10000.0);
            String slice = BaseApp.getCoordsSlice(newCoords, 10000.0, false);
            String slicePoints = BaseApp.getCoordsSlice(newCoords, 10000.0, true);
            if (slice != null || slicePoints != null) {

                BaseApp.Token encodedReq = BaseApp.generateToken(new String[]{slice, slicePoints});

                MapTileProviderFactory mapTileProviderFactory = MapTileProviderFactory.getInstance();
                mapTileProviderFactory.updateProviderList(encodedReq, new MapTileProviderFactory.OnServerRequestFinishCallback() {
                    @Override
                    public void onRequestOk() {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }

                    @Override
                    public void onRequestError() {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
            }
        }
        return null;
    }
}
