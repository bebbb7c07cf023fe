/*
 * Loads a saved path file in the background and hands it to UploadUtil.uploadFileStrava together
 * with the given activity and executor. When isCommute is set, the path is marked as a commute
 * before the upload. When the file yields no path, nothing is uploaded and only the activity's
 * progress indicator is hidden.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Path;

import java.io.File;
import java.util.concurrent.Executor;

public class GpslActAutoUploadToStrava extends AsyncTask<Void, Void, Void> {
    private BaseActivity mAct;
    private Executor executor;
    private File pathFile;
    private boolean isCommute;

    public GpslActAutoUploadToStrava(BaseActivity mAct, Executor executor, File pathFile, boolean isCommute) {
        this.mAct = mAct;
        this.executor = executor;
        this.pathFile = pathFile;
        this.isCommute = isCommute;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Path path = Path.loadFromFs(pathFile);
        if (path != null) {
            if (isCommute) {
                path.setIsCommute("justTagItHere");
            }
            UploadUtil.uploadFileStrava(path, mAct, executor);
        } else {
            mAct.hideProgress();
        }
        return null;
    }
}
