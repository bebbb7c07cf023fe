/*
 * Loads a path from a file in the background and installs it in the core on the UI thread. Before
 * loading, the optional activity's view is reset. Afterwards its progress is hidden, and the path
 * is set only if getTsCount is above zero; otherwise an empty-path toast is shown. Load errors
 * become a toast and a null result.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;

import java.io.File;

public class PathLoadingTask extends AsyncTask<File, Void, Path> {

    private GPSLoggerCore mLogger;
    /**
     * May be null; then no view reset, progress hiding or toast happens, not even for errors.
     */
    private GPSLoggerActivity mcpCallbackStacked;

    public PathLoadingTask(GPSLoggerCore callback, GPSLoggerActivity blocking) {
        this.mLogger = callback;
        this.mcpCallbackStacked = blocking;
    }

    @Override
    protected void onPostExecute(Path path) {
        if (mcpCallbackStacked != null) {
            mcpCallbackStacked.hideProgress();
        }
        if (path != null && path.getTsCount() > 0) {
            this.mLogger.setPath(path);
        }  else {
            if (mcpCallbackStacked != null) {
                this.mLogger.showToast(mcpCallbackStacked.getText(R.string.pathisempty), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mcpCallbackStacked != null) {
            try {
                mcpCallbackStacked.resetViewOnly();
            } catch (Throwable t) {

            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Path doInBackground(File... p) {
        try {
            // Passes this task to Path.loadFromFs along with the file; only the first file given
            // is loaded.
            return Path.loadFromFs(p[0], false, this);
        } catch (Throwable t) {
            if (mcpCallbackStacked != null) {
                if (t.getLocalizedMessage() != null) {
                    this.mLogger.showToast("Error: " + t.getLocalizedMessage(), Toast.LENGTH_LONG);
                } else {
                    this.mLogger.showToast("Error: " + t.getMessage() + "\n\n" + t.getCause(), Toast.LENGTH_LONG);
                }

            }
            return null;
        }
    }

}
