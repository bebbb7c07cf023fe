/*
 * Uploads a path's file in the background through UploadUtil.uploadFile, keyed by the path's UUID.
 * When the path has no file on device storage, the file is found through IOUtils from the path's
 * date formatted with Path.fNameSdf, its UUID and the .gpl suffix.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.io.IOUtils;

import java.io.File;

public class GpslActSharePath extends AsyncTask<Path, Void, Void> {
    private BaseActivity mAct;

    public GpslActSharePath(BaseActivity act) {
        this.mAct = act;
    }

    @Override
    protected Void doInBackground(Path... params) {
        File srcFile = params[0].getFileOnDeviceStorage();
        if (srcFile == null) {
            IOUtils io = IOUtils.getInstance();
            String date = Path.fNameSdf.format(params[0].getDate()) ;
            srcFile = io.getPathFile(date, params[0].getUUID(), ".gpl");
        }
        UploadUtil.uploadFile(params[0].getUUID(), srcFile, params[0], mAct);
        return null;
    }
}
