/*
 * Makes publishProgress public so that code outside a task can report progress; subclasses define
 * callInitProgress.
 */
package com.ixvolor.gpslogger.tasks;

import android.os.AsyncTask;

public abstract class ProgressableAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    public void callPublishProgress(final Progress... values) {
        super.publishProgress(values);
    }

    public abstract void callInitProgress(Progress value);

}
