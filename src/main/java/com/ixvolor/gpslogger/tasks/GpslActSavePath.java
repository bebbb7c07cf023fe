/*
 * Saves the path the user edited through the core in the background. Then, on the UI thread, it
 * closes the progress dialog passed to execute and shows a long toast saying the modified path was
 * saved.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.gui.GenericProgressSimple;

public class GpslActSavePath extends AsyncTask<GenericProgressSimple, Void, GenericProgressSimple> {

    private GPSLoggerCore mLogger;
    private GPSLoggerActivity mAct;

    public GpslActSavePath(GPSLoggerCore logger, GPSLoggerActivity act) {
        this.mLogger = logger;
        this.mAct = act;
    }

    @Override
    protected GenericProgressSimple doInBackground(GenericProgressSimple... gpsl) {
        this.mLogger.savePathAfterItWasPatchedByTheUser();
        return gpsl[0];
    }

    @Override
    protected void onPostExecute(GenericProgressSimple progress) {
        // Any Throwable here is ignored; if dismiss throws, the toast is skipped.
        try {
            progress.dismiss();
            this.mLogger.showToast(mAct.getString(R.string.modifiedPathSaved), Toast.LENGTH_LONG);
        } catch (Throwable t) { }
    }
}
