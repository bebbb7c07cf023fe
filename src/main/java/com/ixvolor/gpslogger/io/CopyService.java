/*
 * Runs a foreground Android service that moves the app's data files to another storage location
 * while a progress notification is shown. onStartCommand reads the job from the start intent, or
 * from a record saved in Preferences under "CopyServiceInfo", so a job resumes when the system
 * restarts the service. It then posts the foreground notification and starts one of two background
 * tasks on the thread pool. Mode 0 copies a whole data root to a new root and reports progress in
 * bytes; mode 1 moves map, backup and import/export folders into app and Downloads folders and
 * reports the current file name. Both tasks end with setCompleted, which clears the saved job and
 * the running flag and stops the service.
 */
package com.ixvolor.gpslogger.io;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.tasks.ProgressableAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CopyService extends Service {
    private static final String LOG_TAG = "CopyService";
    /**
     * Created in showNotification; the progress methods change it and post it again, so none of
     * them may run before showNotification.
     */
    private NotificationCompat.Builder mBuilder;
    private Context mContext;
    /**
     * Set on the main thread in onStartCommand and cleared in setCompleted. While it is true, a
     * second start request is ignored and onDestroy skips its teardown.
     */
    private volatile boolean mCopyServiceIsRunning = false;
    IBinder mBinder = new LocalBinder();
    /**
     * Shared throttle timestamp for both the byte-based and the file-name progress updates, so one
     * kind of update also delays the other.
     */
    private long lastNotifyUpdate = 0;
    private NotificationManager mNM = null;
    /**
     * Holds either the last value passed to setProgress(int) or the running byte total summed by
     * addProgress.
     */
    private long curVal = 0;
    /**
     * Maximum of the notification progress bar. In byte mode it is the total size in units of
     * 100000 bytes.
     */
    private int maxValInt = -1;
    private String curFile = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // While a move is still running, teardown is skipped and only a warning is logged.
        if (!mCopyServiceIsRunning) {
            try {
                stopForeground(true);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "", ex);
            }
            try {
                stopSelf();
            } catch (Exception ex) {
                Log.d(LOG_TAG, "", ex);
            }
            super.onDestroy();
            Log.w(LOG_TAG, "onDestroy");
        } else {
            Log.w(LOG_TAG, "IGNORE - onDestroy!!!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "Service Started!");
        // Must be set before showNotification and before either task starts, because the pending
        // intent and all toasts use it.
        mContext = this.getApplicationContext();
        // A start request that arrives during a running job returns at once, and its extras are
        // dropped without touching the saved job.
        if (mCopyServiceIsRunning) {
            //Process is currently running...
            return START_NOT_STICKY;
        }

        File oldStorage = null, newStorage = null;
        int mode = -1;
        boolean osm = false, backup = false, importExport = false;
        if (intent != null) {
            if (intent.hasExtra("oldStorage")) {
                oldStorage = new File(intent.getStringExtra("oldStorage"));
            }
            if (intent.hasExtra("newStorage")) {
                newStorage = new File(intent.getStringExtra("newStorage"));
            }

            // Mode 0 needs both paths. It is saved as {"0", old path, new path}, so a restart with
            // a null intent can rebuild the same job.
            if (newStorage != null && oldStorage != null) {
                //Move From A to B
                mode = 0;
                Preferences.getInstance().setStringArray("CopyServiceInfo", new String[]{"" + mode, oldStorage.getAbsolutePath(), newStorage.getAbsolutePath()});
            }

            // Mode 1 is chosen only if at least one of the three flags is true. If the intent also
            // carries both paths, this record overwrites the mode 0 record that was just saved.
            if (intent.hasExtra("api30Move")) {
                osm = intent.getBooleanExtra("osm", false);
                backup = intent.getBooleanExtra("backup", false);
                importExport = intent.getBooleanExtra("imexport", false);
                if (osm || backup || importExport) {
                    mode = 1;
                    Preferences.getInstance().setStringArray("CopyServiceInfo", new String[]{"" + mode, "" + osm, "" + backup, "" + importExport});
                }
            }
        }

        // Restoring parses each flag by its first letter, ignoring case. For example,
        // {"1","true","false","TRUE"} gives osm=true, backup=false and importExport=true. A record
        // with the wrong length or tag leaves mode at -1.
        if (mode == -1) {
            // Restore a pending move from the preferences
            String[] restoreTmp = Preferences.getInstance().getStringArray("CopyServiceInfo");
            if (restoreTmp != null) {
                if (restoreTmp.length == 3
                        && restoreTmp[0].equals("0")) {
                    mode = 0;
                    oldStorage = new File(restoreTmp[1]);
                    newStorage = new File(restoreTmp[2]);
                } else if (restoreTmp.length == 4
                        && restoreTmp[0].equals("1")) {
                    mode = 1;
                    osm = (restoreTmp[1].toLowerCase().startsWith("t"));
                    backup = (restoreTmp[2].toLowerCase().startsWith("t"));
                    importExport = (restoreTmp[3].toLowerCase().startsWith("t"));
                }
            }
        }

        if (mode == -1) {
            return START_NOT_STICKY;
        } else {
            if (mNM == null) {
                try {
                    mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "", ex);
                }
            }

            // The running flag and the foreground notification come before the task starts,
            // because the task's progress callbacks use mBuilder. START_STICKY lets the system
            // restart the service after it is killed, and the saved record then supplies the job.
            mCopyServiceIsRunning = true;
            showNotification();
            if (mode == 0) {
                moveFromStorageAToStorageB(oldStorage, newStorage);
            } else if (mode == 1) {
                moveToSDK30SecureFolders(osm, backup, importExport);
            }
            return START_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind called");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "onUnbind called " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(LOG_TAG, "onRebind called " + intent);
        super.onRebind(intent);
    }

    /**
     * Promotes the service to the foreground under the id notify_copyservice. The progress methods
     * post under the same id, so they replace this notification instead of adding new ones.
     */
    private void showNotification() {

        final CharSequence contentTitle = getText(R.string.storageMovingTitle);
        final CharSequence contentText = getText(R.string.storageMovingSubline);
        String CHANNEL_ID = BaseApp.getWorkerNotificationChannelId(this);

        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Notification channels exist only from API 26, so the channel id is set explicitly there.
        if (Build.VERSION.SDK_INT >= 26) {
            mBuilder.setChannelId(CHANNEL_ID);
        }
        mBuilder.setContentTitle(contentTitle)
                .setContentText(contentText);
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setSmallIcon(R.drawable.ic_app_notify72);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // From API 16 the tap intent is built with a task stack, so Back from the activity follows
        // its declared parent. Older versions open the activity with a plain PendingIntent.
        if (Build.VERSION.SDK_INT >= 16) {
            genNotificationIntentApi16(mBuilder);
        } else {
            Intent notificationIntent = new Intent(this, GPSLoggerActivity.class).setPackage(getPackageName());
            int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    0, // Request code
                    notificationIntent,
                    pendingFlags);


            mBuilder.setContentIntent(contentIntent);
        }
        mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_action));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        // From API 29 the foreground start also declares the data-sync service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(R.id.notify_copyservice, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(R.id.notify_copyservice, mBuilder.build());
        }

    }

    /**
     * Uses mContext rather than this, so it relies on onStartCommand having set mContext first.
     * FLAG_UPDATE_CURRENT updates an existing PendingIntent with request code 0 instead of
     * creating a second one.
     */
    private void genNotificationIntentApi16(NotificationCompat.Builder mBuilder) {
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(mContext, GPSLoggerActivity.class).setPackage(mContext.getPackageName());
        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(GPSLoggerActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent notifyPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(notifyPendingIntent);
    }

    /**
     * Count-based progress: the maximum is taken as given and the bar is reset to zero. The bar is
     * not posted until the next progress call.
     */
    private void initProgress(int max) {
        curVal = 0;
        maxValInt = max;
        mBuilder.setProgress(maxValInt, 0, false);
    }

    /**
     * Posts at most once per second. Values that arrive between posts are stored in curVal but not
     * shown, so the final value may never be displayed.
     */
    public void setProgress(int curProgress) {
        curVal = curProgress;

        long now = System.currentTimeMillis();
        if (lastNotifyUpdate + 1000 < now) {
            lastNotifyUpdate = now;
            mBuilder.setProgress(maxValInt, (int) curVal, false);
            if (mNM != null) {
                mNM.notify(R.id.notify_copyservice, mBuilder.build());
            }
        }

    }

    /**
     * Scales bytes to units of 100000 so the maximum fits an int. For example, 2,500,000,000 bytes
     * gives a maximum of 25000.
     */
    private void initProgress(long max) {
        curVal = 0;
        maxValInt = (int) (max / 100000);
        mBuilder.setProgress(maxValInt, 0, false);
    }

    /**
     * Adds raw byte counts and divides only when posting. For example, four 32768-byte chunks give
     * curVal 131072, shown as 1 on the bar.
     */
    public void addProgress(int length) {
        curVal += length;

        long now = System.currentTimeMillis();
        if (lastNotifyUpdate + 1000 < now) {
            lastNotifyUpdate = now;
            mBuilder.setProgress(maxValInt, (int) (curVal / 100000L), false);
            if (mNM != null) {
                mNM.notify(R.id.notify_copyservice, mBuilder.build());
            }
        }

    }

    /**
     * Resets the counter and remembers the file name, but does not post. Text mode never sets a
     * progress bar.
     */
    private void initProgress(String currentFile) {
        curVal = 0;
        curFile = currentFile;
    }

    /**
     * Posts at most every 500 ms and replaces the notification subline with the current file name.
     */
    public void setProgress(String currentFile) {
        curFile = currentFile;

        long now = System.currentTimeMillis();
        if (lastNotifyUpdate + 500 < now) {
            lastNotifyUpdate = now;
            mBuilder.setContentText("Processing: " + curFile);
            if (mNM != null) {
                mNM.notify(R.id.notify_copyservice, mBuilder.build());
            }
        }
    }

    /**
     * Clearing the flag before stopSelf lets the following onDestroy do its teardown instead of
     * ignoring it. Removing the saved record keeps a later restart from repeating the move.
     */
    public void setCompleted() {
        mCopyServiceIsRunning = false;
        Preferences.getInstance().removePrefKey("CopyServiceInfo");
        stopSelf();
    }

    /**
     * Mode 0 task. It measures the source tree, checks free space on the target, moves everything
     * with byte progress, then reinitialises the map sources.
     */
    public void moveFromStorageAToStorageB(final File oldRoot, final File newRoot) {
        ProgressableAsyncTask<Void, Integer, Boolean> moveAT = new ProgressableAsyncTask<Void, Integer, Boolean>() {
            // Totals filled in by calcFs. The size is used for the free-space check, for the
            // progress maximum and for the failure toast.
            private int fNum = 0;
            private long size = 0;

            @Override
            public void callInitProgress(Integer max) {
                initProgress(max);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                // Values published from the background thread arrive here on the main thread.
                if (values != null && values.length > 0) {
                    setProgress(values[0]);
                }
            }

            @Override
            protected void onPreExecute() {
                // With a null oldRoot there is no start toast, and doInBackground returns false
                // straight away.
                if (oldRoot != null) {
                    Toast.makeText(mContext, R.string.storageMovingToastStart, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... PARAM) {
                IOUtilsPreApi30 mIoUtils = IOUtils.getInstance();
                mIoUtils.resetSync();

                if (oldRoot != null) {
                    try {
                        // Counts the files and bytes under the source before anything is moved.
                        Object[] tmp = calcFs(fNum, size, oldRoot);
                        fNum = (int) tmp[0];
                        size = (long) tmp[1];
                        // The target needs 20% headroom. For example, a 1000 MB source needs at
                        // least 1200 MB free. A null newRoot throws here and is caught below as a
                        // failure.
                        float toFolderFreeSpace = newRoot.getFreeSpace();
                        if (toFolderFreeSpace < (size * 1.2f)) {
                            // The "DATA_DIR_MOVEING_IS_RUNNING" key is removed on every exit path
                            // of this task: too little space, success and exception.
                            Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");
                            return false;
                        } else {
                            // size is a long, so the byte-scaled overload is used here.
                            // addProgress in moveFile then fills the bar in units of 100000 bytes.
                            initProgress(size);
                            // Tile databases are closed and write access is turned off for the
                            // move, then turned back on after moveDir returns or fails.
                            MapTileDatabase.closeAll();
                            MapTileDatabase.setWriteAccess(false);
                            BufferedImageIO.setNoDbAccess(true);
                            try {
                                // Passing the app files dir means that, at the top level, "import"
                                // and "export" folders are kept in place when the target is that
                                // dir.
                                moveDir(oldRoot, newRoot, true, mContext.getFilesDir());
                            } finally {
                                // The finally block turns tile access back on even if moveDir
                                // throws. The databases closed by closeAll are not reopened here.
                                BufferedImageIO.setNoDbAccess(false);
                                MapTileDatabase.setWriteAccess(true);
                            }
                            // Runs after the move so the offline maps and the database file check
                            // see the new paths. The check is given this task.
                            GPSLoggerCore.getInstance().reinitOfflineOsmMaps();
                            PathManagerActivity.checkAllFilesInDbInAsyncTask(GPSLoggerCore.getInstance(), this);
                            Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");

                            return true;
                        }
                    } catch (Throwable ex) {
                        Log.e(LOG_TAG, "", ex);
                        Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The failure toast gives the measured size in MiB. Integer division to KiB comes
                // first: 3,221,225,472 bytes gives 3145728 KiB, shown as "3072.0 MiB". The same
                // toast appears for any failure, including exceptions.
                if (!result) {
                    double kb = (size / 1024);
                    double mb = (kb / 1024d);
                    String size = String.format("%.1f", mb) + " MiB";
                    Toast.makeText(mContext, String.format(getString(R.string.storageMovingToastFailed), size), Toast.LENGTH_LONG).show();

                } else {
                    // Sets the stored last database sync timestamp to -1 after a successful move.
                    Preferences.getInstance().setLastDbSyncTs(-1);
                    Toast.makeText(mContext, R.string.storageMovingToastEnde, Toast.LENGTH_LONG).show();
                    // After 500 ms, asks the current stacked activity, if there is one, to show
                    // its terminate info. Any error from that call is swallowed.
                    BaseApp.getHandler().postDelayed(() -> {
                        GPSLoggerActivity stackedMCP = GPSLoggerCore.getInstance().getStackedMCP();
                        if (stackedMCP != null) {
                            try {
                                stackedMCP.showTerminateInfo();
                            } catch (Throwable ignored) {
                            }
                        }

                    }, 500);
                }

                // Runs for both outcomes, so a failed move is also not resumed on restart.
                setCompleted();
            }

            // Walks the tree recursively and passes the running totals through an Object array.
            // For example, a folder holding a 10-byte file and a 20-byte file gives {2, 30}.
            // Unreadable directories, where listFiles returns null, and empty directories add
            // nothing.
            private Object[] calcFs(int filesNum, long filesSize, File file) {
                if (file.isDirectory()) {
                    File[] ch = file.listFiles();
                    if (ch != null && ch.length > 0) {
                        for (File c : ch) {
                            Object[] m = calcFs(filesNum, filesSize, c);
                            filesNum = (int) m[0];
                            filesSize = (long) m[1];
                        }
                    }
                } else {
                    filesNum++;
                    filesSize += file.length();
                }
                return new Object[]{filesNum, filesSize};
            }

        };
        // Uses the thread pool so the task does not wait behind other AsyncTasks on the serial
        // executor.
        moveAT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Moves the content of the source dir into the target dir and deletes the emptied source.
     *
     * @param source     The source dir
     * @param target     The target dir
     * @param top        if we are in the first round/toplevel
     * @param ownPrivDir The new(old) location of the import and export folders. When in this folder, do not try to move import or export folders
     */
    void moveDir(File source, File target, boolean top, File ownPrivDir) {

        // listFiles returns null for an unreadable or missing dir, and the loop is then skipped.
        File[] array = source.listFiles();
        if (array != null && array.length > 0) {
            for (File item : array) {
                if (item.isDirectory()) {
                    // A subdirectory is skipped only when all three hold: this is the top level,
                    // the target is ownPrivDir, and the name is "import" or "export" in any case.
                    // Recursive calls pass top=false and null, so the exclusion applies only at
                    // the root.
                    if (!top || !target.equals(ownPrivDir)
                            || (!item.getName().equalsIgnoreCase("export") & !item.getName().equalsIgnoreCase("import"))) {
                        File newTarget = new File(target, item.getName());
                        moveDir(item, newTarget, false, null);
                    }
                } else {
                    // Plain files directly under the top-level source are not moved; only the
                    // contents of subdirectories are.
                    if (!top) {
                        File newTarget = new File(target, item.getName());
                        moveFile(item, newTarget);
                    }
                }
            }
        }

        //Delete source
        try {
            // The source is deleted only if the target's parent is writable, the target now has as
            // many entries as the source had, or both are empty, and the source itself is empty.
            // For example, 3 entries before, 3 in the target and 0 left gives a delete. Any
            // exception in this check is printed and the source stays.
            if (target.getParentFile().canWrite()
                    && (target.list() == null && (array == null || array.length == 0) || (target.list().length == array.length))
                    && (source.list() == null || (source.list().length == 0))) {
                //noinspection ResultOfMethodCallIgnored
                IOUtils.deleteFile(source);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies one file byte by byte, feeding addProgress, and deletes the source once the target
     * has the same length.
     */
    void moveFile(File source, File target) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Missing target: create its parent dirs. Target no larger than the source and
            // writable: delete it and copy again. Otherwise, such as a larger or read-only target,
            // skip and keep the source. For example, a 5 KB target with an 8 KB source is
            // replaced, and a 9 KB target is skipped.
            if (!target.exists()) {
                File tmpParent = target.getParentFile();
                if (!tmpParent.exists()) {
                    //Create all dirs to root path
                    //noinspection ResultOfMethodCallIgnored
                    tmpParent.mkdirs();
                    IOUtils.ensurePrivateDirExists(tmpParent);
                }
            } else if (target.length() <= source.length()
                    && target.canWrite()) {
                //Target is overwritten when the source is at least as large
                //noinspection ResultOfMethodCallIgnored
                if (!target.delete()) {
                    Log.w(LOG_TAG, "file will not be copied '" + source + "'");
                    return;
                }

            } else {
                Log.w(LOG_TAG, "file will not be copied '" + source + "'");
                return;
            }

            if (target != null) {
                //noinspection ResultOfMethodCallIgnored
                target.createNewFile();
                IOUtils.ensureAccess(target);

                // An empty source is not copied. The newly created empty target then has the same
                // length, 0, so the finally block still deletes the source.
                if (target.exists() && target.canWrite() && source.length() > 0) {
                    fis = IOUtils.getFIS(source);
                    fos = IOUtils.getFOS(target);
                    int read;
                    // Reads through the 32 KiB buffer buf and counts each chunk into the byte
                    // progress before writing it.
                    while ((read = fis.read(buf)) > 0) {
                        addProgress(read);
                        fos.write(buf, 0, read);
                    }
                    fos.flush();
                    Log.v(LOG_TAG, "file '" + source + "' copied");
                } else {
                    Log.d(LOG_TAG, "file '" + source + "' skipped");
                }

            }

        } catch (Exception ex) {
            // Errors are only logged; the finally block still closes the streams and runs the
            // length check.
            Log.d(LOG_TAG, "", ex);
        } finally {
            // Make sure it's closed
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }

            // Copies the source's modification time onto the target, including targets that were
            // only partly written.
            try {
                if (target.exists() && target.canWrite()) {
                    target.setLastModified(source.lastModified());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The length match is the only proof of a complete copy. A 100-byte source with a
                // 60-byte target after an error keeps both files.
                if (target.exists() && target.length() == source.length()) {
                    //noinspection ResultOfMethodCallIgnored
                    IOUtils.deleteFile(source);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 8 × 4096 = 32768 bytes, shared by every moveFile call on this service.
     */
    private byte[] buf = new byte[8 * 4096];

    /**
     * Mode 1 task. It requires a fixed amount of free space and then runs
     * moveToSDK30SecureFoldersInt, reporting file names.
     */
    private void moveToSDK30SecureFolders(final boolean osm, final boolean backup, final boolean importExport) {
        ProgressableAsyncTask<Void, String, Boolean> moveAT = new ProgressableAsyncTask<Void, String, Boolean>() {

            @Override
            public void callInitProgress(String max) {
                initProgress(max);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                if (values != null && values.length > 0) {
                    setProgress(values[0]);
                }
            }

            @Override
            protected void onPreExecute() {
                Toast.makeText(mContext, R.string.storageMovingToastStart, Toast.LENGTH_LONG).show();
            }

            @Override
            protected Boolean doInBackground(Void... PARAM) {
                IOUtilsPreApi30 mIoUtils = IOUtils.getInstance();
                mIoUtils.resetSync();
                try {
                    // The check uses a fixed threshold of 2048 × 1024 × 1024 = 2,147,483,648 bytes
                    // on the active external storage root, not the size of the data to be moved.
                    long toFolderFreeSpace = mIoUtils.getActiveExternalStorage().root.getFreeSpace();
                    if (toFolderFreeSpace < (2048L * 1024 * 1024)) {//2GiB
                        Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");
                        return false;
                    } else {
                        initProgress("Start...");
                        moveToSDK30SecureFoldersInt(osm, backup, importExport, this);
                        Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");
                        return true;
                    }
                } catch (Throwable ex) {
                    Log.e(LOG_TAG, "", ex);
                    Preferences.getInstance().removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");
                } finally {
                    // the move turns tile database access off; it is turned on again whatever
                    // the outcome
                    BufferedImageIO.setNoDbAccess(false);
                    MapTileDatabase.setWriteAccess(true);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!result) {
                    // Unlike mode 0, the failure toast always shows the fixed 2 GiB requirement,
                    // whatever caused the failure.
                    Toast.makeText(mContext, String.format(getString(R.string.storageMovingToastFailed), "2048MiB/2GiB"), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(mContext, R.string.storageMovingToastEnde, Toast.LENGTH_LONG).show();
                    BaseApp.getHandler().postDelayed(() -> {
                        GPSLoggerActivity stackedMCP = GPSLoggerCore.getInstance().getStackedMCP();
                        if (stackedMCP != null) {
                            try {
                                stackedMCP.showTerminateInfo();
                            } catch (Throwable ignored) {
                            }
                        }

                    }, 500);
                }

                setCompleted();
            }

        };
        moveAT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For each listed external store whose root does not sit in a Downloads folder, moves osmdroid
     * data to <root>/osm and import/export folders to <root>/share. Backup files go to
     * Download/GPSLoggerII beside the store. The root is fileRoot when the store is simplified and
     * has one, else root.
     */
    private void moveToSDK30SecureFoldersInt(boolean osm, boolean backup, boolean importExport, ProgressableAsyncTask<Void, String, Boolean> asyncTask) {
        Preferences pref = Preferences.getInstance();
        IOUtilsPreApi30 mIoUtils = IOUtils.getInstance();
        List<StoreObj> toScan = mIoUtils.getSimplifiedExternalStorages();
        if (toScan != null) {
            // Tile database access is turned off only when a storage list exists; the finally
            // block in doInBackground turns it back on.
            MapTileDatabase.closeAll();
            MapTileDatabase.setWriteAccess(false);
            BufferedImageIO.setNoDbAccess(true);

            for (StoreObj o : toScan) {
                if (!Environment.DIRECTORY_DOWNLOADS.equals(o.root.getParentFile().getName())) {
                    File o_root = null;
                    if (o.isSimplified && o.fileRoot != null) {
                        o_root = o.fileRoot;
                    } else if (o.root != null) {
                        o_root = o.root;
                    }


                    if (o_root != null) {
                        // The destination for backup files: a GPSLoggerII folder in the public
                        // Downloads directory next to the store root.
                        File downloadDir = new File(new File(o.root.getParentFile(), Environment.DIRECTORY_DOWNLOADS), "GPSLoggerII");
                        if (!downloadDir.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            downloadDir.mkdirs();
                        }
                        File allOSMDroidFolderApi23 = mIoUtils.getOsmRootDir();


                        if (osm && (allOSMDroidFolderApi23.exists())) {
                            // Both paths are read before the move so they can be rewritten to
                            // point inside the new osm folder.
                            String useOSM_MAPDIR = pref.getString(R.string.PKEY_OSM_MAPDIR, null);
                            String useOSM_THEMEDIR = pref.getString(R.string.PKEY_OSM_THEMEDIR, null);

                            File targetOSM = new File(o_root, "osm");
                            if (!targetOSM.getParentFile().exists()) {
                                targetOSM.getParentFile().mkdirs();
                            }
                            IOUtils.moveDir(allOSMDroidFolderApi23, targetOSM, asyncTask);
                            // The prefix is swapped by plain string matching. For example, a map
                            // dir "/x/osmdroid/maps" with the old root "/x/osmdroid" keeps the
                            // suffix "/maps" and becomes "<root>/osm/maps".
                            if (useOSM_MAPDIR != null && useOSM_MAPDIR.startsWith(allOSMDroidFolderApi23.getAbsolutePath())) {
                                File oldPath = allOSMDroidFolderApi23;
                                String suffix = useOSM_MAPDIR.substring(oldPath.getAbsolutePath().length());
                                pref.setString(R.string.PKEY_OSM_MAPDIR, targetOSM.getAbsolutePath() + suffix);
                            }
                            if (useOSM_THEMEDIR != null && useOSM_THEMEDIR.startsWith(allOSMDroidFolderApi23.getAbsolutePath())) {
                                File oldPath = allOSMDroidFolderApi23;
                                String suffix = useOSM_THEMEDIR.substring(oldPath.getAbsolutePath().length());
                                pref.setString(R.string.PKEY_OSM_THEMEDIR, targetOSM.getAbsolutePath() + suffix);
                            }
                        }

                        // The old GPSLoggerII folder beside the store root is where the backup,
                        // import and export folders are looked for.
                        File sdkOldGpsLoggerDir = new File(o.root.getParentFile(), "GPSLoggerII");
                        if (sdkOldGpsLoggerDir.exists()) {
                            File[] files = sdkOldGpsLoggerDir.listFiles();
                            for (File f : (files != null ? files : new File[0])) {
                                String fName = f.getName();
                                if (f.isDirectory()) {
                                    // Only plain files are renamed into downloadDir, and each name
                                    // is published as progress. The rename result is ignored, so
                                    // files that fail to rename stay behind. The backup folder is
                                    // removed only if it ends up empty.
                                    if (backup && (fName.equalsIgnoreCase("backup"))) {
                                        for (File bF : f.listFiles()) {
                                            if (bF.isFile()) {
                                                String bFName = bF.getName();
                                                asyncTask.callPublishProgress(bFName);
                                                //noinspection ResultOfMethodCallIgnored
                                                bF.renameTo(new File(downloadDir, bFName));
                                            }
                                        }
                                        files = f.listFiles();
                                        if (files != null && files.length == 0) {
                                            IOUtils.deleteFile(f);
                                        }
                                    } else if (importExport && (fName.equalsIgnoreCase("import") || fName.equalsIgnoreCase("export"))) {
                                        files = f.listFiles();
                                        if (files != null && files.length > 0) {
                                            File target = new File(o_root, "share");
                                            IOUtils.moveDir(f, target, asyncTask);
                                        }
                                        files = f.listFiles();
                                        if (files != null && files.length == 0) {
                                            IOUtils.deleteFile(f);
                                        }
                                    }
                                }
                            }
                            // The whole old folder is deleted once nothing is left in it.
                            files = sdkOldGpsLoggerDir.listFiles();
                            if (files == null || files.length == 0) {
                                IOUtils.deleteFile(sdkOldGpsLoggerDir);
                            }
                        }

                        // Reuses the variable for the sibling "GPSLoggerII-Backup" folder, whose
                        // plain files also go to downloadDir when backup is set.
                        sdkOldGpsLoggerDir = new File(o.root.getParentFile(), "GPSLoggerII" + "-Backup");
                        if (backup && sdkOldGpsLoggerDir.exists()) {
                            File[] files = sdkOldGpsLoggerDir.listFiles();
                            for (File f : files) {
                                if (f.isFile()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    f.renameTo(new File(downloadDir, f.getName()));
                                }
                            }
                            files = sdkOldGpsLoggerDir.listFiles();
                            if (files != null && files.length == 0) {
                                IOUtils.deleteFile(sdkOldGpsLoggerDir);
                            }
                        }

                        // Also folds "import" and "export" folders found directly under the root
                        // into <root>/share, using the moveDir overload that takes no progress
                        // task.
                        if (importExport) {
                            File[] oList = o_root.listFiles();
                            for (File f : oList) {
                                String fName = f.getName();
                                if (f.isDirectory() && (fName.equalsIgnoreCase("import") || fName.equalsIgnoreCase("export"))) {
                                    File[] fList = f.listFiles();
                                    if (fList.length > 0) {
                                        IOUtils.moveDir(f, new File(o_root, "share"));
                                    }
                                    fList = f.listFiles();
                                    if (fList != null && fList.length == 0) {
                                        IOUtils.deleteFile(f);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Both flags are set after the loop whenever a storage list existed, even if single
            // renames or moves did not succeed.
            pref.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", true);
            pref.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED", true);
        }
    }

    // In order for other classes to use this Binder client needs to know
    // what class this binder actually exists in.
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service object, so clients bound in the same process can call its
         * public methods directly.
         */
        public CopyService getServerInstance() {
            return CopyService.this;
        }
    }
}
