/*
 * Runs backup, restore and bulk GPX export jobs as an Android foreground service, each on a
 * background AsyncTask while one notification shows progress. onStartCommand reads the "mode"
 * extra, sets the running flag, posts the notification through showNotification and starts one
 * task. That task's onPostExecute reports to the BackupActivity registered through LocalBinder and
 * setCallback, then calls setCompleted, which clears the flag and stops the service. Backups zip
 * the shared-preference files plus the track, import and export directories under the folder
 * prefixes "data01" to "data04". Restore unpacks those prefixes again, writes the main preferences
 * also as a ".yml" copy that checkRestoredBackupFile later renames, and may start CopyService to
 * move data to the restored storage choice.
 */
package com.ixvolor.gpslogger.io;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.BackupActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.SettingsProfileActivity;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.exporter.Gpx1dot1Exporter;
import com.ixvolor.gpslogger.tasks.ProgressableAsyncTask;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The service handles one job at a time. The progress fields and the notification builder are
 * shared by all progress methods, so showNotification must have created mBuilder before any
 * initProgress, addProgress or setProgress call runs.
 */
public class BackupRestoreService extends Service {
    private static final String LOG_TAG = "B&RService";

    /**
     * Set to the application context in onStartCommand. It is used by the background jobs and by
     * genNotificationIntentApi16, which showNotification calls after this assignment.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LOG_TAG, "onCreate");
    }

    /**
     * While a job is running the flag is true and this method only logs, leaving the foreground
     * notification in place. Only after setCompleted has cleared the flag does it tear the service
     * down.
     */
    @Override
    public void onDestroy() {
        // if my current class-state-variable is NOT running...
        if (!mBackupOrRestoreServiceIsRunning) {
            // STOP IT!!!
            try {
                // Passing true removes the notification together with the foreground state. Each
                // teardown call has its own try block, so a failure in one still lets the next
                // run.
                this.stopForeground(true);
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
            try {
                this.stopSelf();
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
            super.onDestroy();
            Log.w(LOG_TAG, "onDestroy");
        } else {
            Log.w(LOG_TAG, "IGNORE - onDestroy!!!");
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts this sticky service. In that case mode
        // stays null and the method returns at the mode check below.
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "Service Started!");
        // Refreshed on every start, including starts that are then ignored, so the field is set
        // before any job uses it.
        context = this.getApplicationContext();
        // A second start while a job runs is dropped with START_NOT_STICKY, and the running job
        // and its notification go on unchanged.
        if (mBackupOrRestoreServiceIsRunning) {
            return START_NOT_STICKY;
        }
        String mode = null;
        Boolean isBackupmode = null;
        boolean restoreOnlyData = false;
        Uri fileUri = null;
        if (intent != null && intent.hasExtra("mode")) {
            mode = intent.getStringExtra("mode");
            // Only "backup" (in any case) counts as backup here. "bulkexport" also yields false
            // but is branched off below, and every other mode string takes the restore path.
            isBackupmode = mode.equalsIgnoreCase("backup");
            // Only the presence of the "onlyData" extra matters, not its value. When it is set,
            // the preference files in the archive are skipped and only data folders are restored.
            if (!isBackupmode && intent.hasExtra("onlyData")) {
                restoreOnlyData = true;
            }

            // With a data URI, restore reads that archive. Without one, it picks the newest backup
            // zip found in the backup folders.
            if (intent.getData() != null) {
                fileUri = intent.getData();
            }
        }
        if (mode == null) {
            return START_NOT_STICKY;
        }
        // The manager is looked up once and kept. If the lookup fails it stays null, and progress
        // calls then only update the builder without posting.
        if (mNM == null) {
            try {
                mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }
        }

        // set mode
        mBackupOrRestoreServiceIsRunning = true;

        // The mode check ignores case, like the backup check above. Bulk export gets its own task,
        // which does not take the restore flags or the URI.
        if (mode.equalsIgnoreCase("bulkexport")) {
            CharSequence sTitle = getString(R.string.backup_bulk);
            CharSequence sText = getText(R.string.backup_bulk_start);
            showNotification(sTitle, sText);
            // run in background
            startAsyncBulkExportTask();
        } else {
            CharSequence sTitle = null;
            CharSequence sText = null;
            if (isBackupmode) {
                sTitle = getString(R.string.backup_backup);
                sText = getText(R.string.backup_backup_start);
            } else {
                sTitle = getString(R.string.backup_restore);
                sText = getText(R.string.backup_restore_start);
            }
            showNotification(sTitle, sText);
            // run in background
            startAsyncTask(isBackupmode, restoreOnlyData, fileUri);
        }

        // use START_STICKY to report that the service is requiered after it was killed
        return Service.START_STICKY;
    }

    /**
     * Set by a bound BackupActivity through setCallback and may stay null. It is only used in
     * onPostExecute on the main thread; without it a finished job just calls setCompleted.
     */
    private BackupActivity mAct = null;

    public void setCallback(BackupActivity act) {
        this.mAct = act;
    }

    /**
     * isBackupMode is unboxed in doInBackground. onStartCommand only calls this after mode was
     * found, so the value is never null there.
     */
    private void startAsyncTask(final Boolean isBackupMode, final boolean restoreOnlyData, final Uri zipFileUri) {
        ProgressableAsyncTask<Void, Integer, Boolean> backupAtask = new ProgressableAsyncTask<Void, Integer, Boolean>() {
            // Gives code that holds this task a way to reset the notification's progress maximum
            // through the count-based initProgress.
            public void callInitProgress(Integer value) { BackupRestoreService.this.initProgress(value.intValue()); }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Values published by the task are absolute positions. They are not forced, so
                // they pass through the 250 ms throttle in setProgress.
                if (values != null && values.length > 0) {
                    BackupRestoreService.this.setProgress(values[0].intValue(), false);
                }
            }

            /////////////////////////////////////////////
            // Async-Part
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a pool thread. The backup result is null on error or else tells whether
                // the backup folder is removed on uninstall; the restore result is true once at
                // least one archive entry was written.
                if (isBackupMode) {
                    return backupDoInBackground(context);
                } else {
                    return restoreDoInBackground(context, restoreOnlyData, zipFileUri, this);
                }
            }

            @Override
            protected void onPostExecute(Boolean hasBeenRestoredAsPublicBackup) {
                super.onPostExecute(hasBeenRestoredAsPublicBackup);
                if (mAct != null) {
                    // For backup the Boolean may be null (error), so the activity receives it as a
                    // nullable object.
                    mAct.onBackupOrRestoreFinish(isBackupMode, hasBeenRestoredAsPublicBackup);
                }
                // Must come last, because it clears the running flag and stops the service; after
                // that the notification is torn down.
                setCompleted();
            }
        };
        // THREAD_POOL_EXECUTOR lets the job run without queuing behind other AsyncTasks on the
        // default serial executor.
        backupAtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startAsyncBulkExportTask() {
        ProgressableAsyncTask<Void, Integer, Boolean> dbAsyncTask = new ProgressableAsyncTask<Void, Integer, Boolean>() {
            public void callInitProgress(Integer value) { BackupRestoreService.this.initProgress(value.intValue()); }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (values != null && values.length > 0) {
                    BackupRestoreService.this.setProgress(values[0].intValue(), false);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Exports only the internal track files as GPX into one zip. The Boolean result is
                // not passed on by onPostExecute.
                return bulkGpxExportDoInBackground(context);
            }

            @Override
            protected void onPostExecute(Boolean hasBeenRestoredAsPublicBackup) {
                super.onPostExecute(hasBeenRestoredAsPublicBackup);
                if (mAct != null) {
                    // The bulk-export callback carries no result; the activity only learns that
                    // the job ended.
                    mAct.onBulkExportFinish();
                }
                setCompleted();
            }
        };
        dbAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind called");
        // Always the same LocalBinder. Through it a client reaches this instance and can register
        // itself with setCallback.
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

    ////////////////////////////////////////////////
    // Binder-Part
    private volatile boolean mBackupOrRestoreServiceIsRunning = false;
    //
    // the @IBinder-Interface with @LocalBinder-Class
    IBinder mBinder = new LocalBinder();

    /**
     * Returns the outer service object directly, so callers run in the same process and call its
     * public methods without any IPC.
     */
    public class LocalBinder extends Binder {
        public BackupRestoreService getServerInstance() {
            return BackupRestoreService.this;
        }
    }


    //////////////////////////////////////
    // Notification-Part
    private NotificationCompat.Builder mBuilder;
    /**
     * Time of the last posted notification update, shared by all progress methods. Updates only go
     * out when more than 250 ms have passed since this value, unless forced.
     */
    private long lastNotifyUpdate = 0;

    /**
     * Builds a fresh builder on every call, replacing any earlier one, and promotes the service to
     * the foreground. The fixed id R.id.notify_backupRestore is reused by every progress update,
     * so they replace this notification instead of adding new ones.
     */
    private void showNotification(CharSequence title, CharSequence text) {
        // NULL-SAVE AND BETTER TO FORCE CREATE!!!
        final String workerChanID = BaseApp.getWorkerNotificationChannelId(this);
        mBuilder = new NotificationCompat.Builder(this, workerChanID);
        // Notification channels exist only from API 26, so the channel id is set explicitly just
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            mBuilder.setChannelId(workerChanID);
        }
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        // Chooses the small icon by API level: the dedicated notify drawable from API 21, the
        // launcher icon before that.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setSmallIcon(R.drawable.ic_app_notify72);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // add action-intent
        if (Build.VERSION.SDK_INT >= 16) {
            genNotificationIntentApi16(mBuilder);
        } else {
            Intent moveIntent = new Intent(this, BackupActivity.class);
            moveIntent.setPackage(this.getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, moveIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
        }
        // Color and public visibility apply on every API level handled here.
        mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_action));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // android 10 and above: start the foreground service with the "data sync" type
            startForeground(R.id.notify_backupRestore, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            // Before Android 10 startForeground takes no service type.
            startForeground(R.id.notify_backupRestore, mBuilder.build());
        }
    }

    /**
     * Uses the context field, not the parameter-free service, so onStartCommand must have assigned
     * it before showNotification runs. The parent stack comes from BackupActivity's declared
     * parent activities.
     */
    private void genNotificationIntentApi16(NotificationCompat.Builder mBuilder) {
        Intent moveIntent = new Intent(context, BackupActivity.class);
        moveIntent.setPackage(context.getPackageName());
        // This ensures that navigating backward from the Activity leads
        // out of your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(BackupActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(moveIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates an existing matching
        // PendingIntent instead of making a second one. FLAG_IMMUTABLE keeps other apps from
        // changing the intent.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    // own "CurValue/MaxValue"-progress shown in the notification
    private long curVal = 0;
    /**
     * -1 until an initProgress call sets the real maximum. The count-based overloads store a count
     * here, the long overload stores kilobytes.
     */
    private int maxValInt = -1;

    /**
     * Count-based progress: one unit per file. Bulk export and backup use it, and addProgress(int)
     * or setProgress then move curVal in the same units.
     */
    private void initProgress(int maxVal) {
        curVal = 0;
        maxValInt = maxVal;
        mBuilder.setProgress(maxValInt, 0, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
    }

    /**
     * Accumulates without scaling. For example, with maxValInt 200 and 10 files added within 100
     * ms, only the first call that lands more than 250 ms after the last update posts, so the bar
     * may lag until the job's final forced setProgress.
     */
    public void addProgress(int addVal) {
        curVal = curVal + addVal;
        long curSt = System.currentTimeMillis();
        // update the notification at most every 250ms
        if (lastNotifyUpdate + 250 < curSt) {
            lastNotifyUpdate = curSt;
            mBuilder.setProgress(maxValInt, (int) curVal, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
            if (mNM != null) {
                mNM.notify(R.id.notify_backupRestore, mBuilder.build());
            }
        }
    }

    /**
     * Same throttle as addProgress(int). When withOutput is set, the text becomes "cur/max", for
     * example "37/120", on each posted update.
     */
    public void addProgress(int addVal, boolean withOutput) {
        curVal = curVal + addVal;
        long curSt = System.currentTimeMillis();
        if (lastNotifyUpdate + 250 < curSt) {
            lastNotifyUpdate = curSt;
            mBuilder.setProgress(maxValInt, (int) curVal, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
            if (withOutput) {
                mBuilder.setContentText(curVal + "/" + maxValInt);
            }
            if (mNM != null) {
                mNM.notify(R.id.notify_backupRestore, mBuilder.build());
            }
        }
    }

    /**
     * Sets curVal to an absolute position. forceInfoShow skips the 250 ms throttle; the jobs use
     * it with maxValInt at the end so the bar always shows full.
     */
    public void setProgress(int absoluteVal, boolean forceInfoShow) {
        curVal = absoluteVal;
        long curSt = System.currentTimeMillis();
        if (forceInfoShow || lastNotifyUpdate + 250 < curSt) {
            lastNotifyUpdate = curSt;
            mBuilder.setProgress(maxValInt, (int) curVal, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
            if (mNM != null) {
                mNM.notify(R.id.notify_backupRestore, mBuilder.build());
            }
        }
    }

    /**
     * Same as the two-argument version, but can also replace the content text with "cur/max".
     */
    public void setProgress(int absoluteVal, boolean forceInfoShow, boolean withOutput) {
        curVal = absoluteVal;
        long curSt = System.currentTimeMillis();
        if (forceInfoShow || lastNotifyUpdate + 250 < curSt) {
            lastNotifyUpdate = curSt;
            mBuilder.setProgress(maxValInt, (int) curVal, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
            if (withOutput) {
                mBuilder.setContentText(curVal + "/" + maxValInt);
            }
            if (mNM != null) {
                mNM.notify(R.id.notify_backupRestore, mBuilder.build());
            }
        }
    }

    /**
     * Stays null if the lookup in onStartCommand failed. Every notify call checks it first.
     */
    private NotificationManager mNM = null;
    /**
     * Byte-based progress for restore: the bar maximum is the size divided by 1000 to fit an int.
     * For example, a 52,345,678-byte zip gives maxValInt 52345, while curVal keeps counting raw
     * bytes.
     */
    private void initProgress(long maxVal) {
        curVal = 0;
        maxValInt = (int) (maxVal / 1000);
        mBuilder.setProgress(maxValInt, 0, false);   // "IsIndetermined"=false NOT "isIndetermined"=true
    }

    /**
     * Must be paired with initProgress(long): curVal holds bytes and is shown divided by 1000.
     * Java picks this overload for long arguments such as getCompressedSize(), while an int
     * literal picks addProgress(int), which does not scale.
     */
    public void addProgress(long addVal) {
        curVal = curVal + addVal;
        long curSt = System.currentTimeMillis();
        if (lastNotifyUpdate + 250 < curSt) {
            lastNotifyUpdate = curSt;
            mBuilder.setProgress(maxValInt, (int) (curVal / 1000), false);   // "IsIndetermined"=false NOT "isIndetermined"=true
            if (mNM != null) {
                mNM.notify(R.id.notify_backupRestore, mBuilder.build());
            }
        }
    }

    ////////////////////////////////////
    // CallBack-Part
    public void setCompleted() {
        // Cleared before stopSelf, because stopSelf leads to onDestroy, which only stops
        // foreground and removes the notification when this flag is false.
        mBackupOrRestoreServiceIsRunning = false;
        // stop the service
        stopSelf();
    }

    /**
     * Finds the shared-preferences directory by reflection. If restore left a
     * "<package>_preferences.yml", it replaces "<package>_preferences.xml" with it and deletes the
     * map-view preference file. Returns true only when that .yml was found; any exception or
     * Throwable yields false.
     */
    public static boolean checkRestoredBackupFile(Context context) {
        try {
            Method method = null;
            try {
                // getMethod only finds public methods. The public getSharedPreferencesPath is
                // tried first, then getSharedPrefsFile on context classes that lack it.
                method = context.getClass().getMethod("getSharedPreferencesPath", String.class);
            } catch (NoSuchMethodException e1) {
                method = context.getClass().getMethod("getSharedPrefsFile", String.class);
            }
            if (method != null) {
                String preFix = context.getPackageName();
                Object res = method.invoke(context, preFix);
                if (res instanceof File) {
                    File destDir = ((File) res).getParentFile();
                    // The parent of the returned file is the preferences directory. For package
                    // "com.ixvolor.gpslogger", the name checked is
                    // "com.ixvolor.gpslogger_preferences.yml", the copy that restoreDoInBackground
                    // writes.
                    File checkFile = new File(destDir, preFix+"_preferences.yml");
                    if (checkFile.exists()) {
                        // restored preferences were stored as ".yml" - rename it to ".xml"
                        File newNameFile = new File(destDir, preFix+"_preferences.xml");
                        if (newNameFile.exists()) {
                            // already exists - delete
                            IOUtils.deleteFile(newNameFile);
                        }
                        // rename oldFile to new file
                        checkFile.renameTo(newNameFile);
                        // The map-view preference file is named after VtmMapView's fully qualified
                        // class name with "0.xml" appended. It is deleted so the map does not keep
                        // its old stored state after a restore.
                        File xmlFile_01 = new File(destDir, VtmMapView.class.getName() + "0.xml");
                        if (xmlFile_01.exists()) {
                            // delete the map-view preferences file
                            IOUtils.deleteFile(xmlFile_01);
                        }
                        // Reports that a restored .yml was present and handled. It does not check
                        // the result of renameTo.
                        return true;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // ignore
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // ignore
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // ignore
            e.printStackTrace();
        } catch (Throwable e1) {
            // ignore
        }
        return false;
    }


    ////////////////////////////////////
    // internal Backup/Restore-Part
    /////////////////////////////////////////////
    // Async-Part
    private String parseStorageFromPreferenceXml(String xmlContent) {
        // try to read "preferStorage"-Information
        if (xmlContent != null) {
            // Searches for the literal opening tag, including the key's own spelling. For example,
            // "<string name=\"prefferStorageName\">abc</string>" yields "abc".
            int noPos = xmlContent.indexOf("<string name=\"prefferStorageName\">");
            if (noPos > -1) {
                // 34 is the length of the opening tag <string name="prefferStorageName">, so this
                // keeps only the text after it. If the tag is absent, null is returned. If the
                // closing tag is missing, everything after the opening tag is returned.
                xmlContent = xmlContent.substring(noPos + 34);
                // Searches in the remaining text, so it finds the first closing tag after the
                // value.
                int endP =  xmlContent.indexOf("</string>");
                if (endP > -1) {
                    // cut of all other contents
                    xmlContent = xmlContent.substring(0, endP);
                }
            } else {
                xmlContent = null;
            }
        }
        return xmlContent;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/x/base" from
     * matching "/x/base2/f". For example, base "/x/base" and entry "../evil" give "/x/evil", which
     * returns false. The base directory itself also returns false.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(basePrefix);
    }

    /**
     * Job guard for the three background methods. Each one checks and sets it at the start and
     * resets it in its finally block.
     */
    private volatile boolean mBackupRestoreRunning = false;

    /**
     * Restores the chosen zip: "data01" to "data04" entries go back under the path, import and
     * export roots, and top-level "_preferences.xml" entries go to the preferences directory.
     * Returns true once any entry was written. If the stored storage choice differs from the
     * current one, it starts CopyService and waits for it instead of running the database check.
     */
    protected boolean restoreDoInBackground(Context context, boolean restoreOnlyData, Uri zipFileUri, ProgressableAsyncTask<Void, Integer, Boolean> asyncThis) {
        try {
            if (mBackupRestoreRunning) {
                return false;
            }
            mBackupRestoreRunning = true;
            ///////////////////////
            /// get Restore-Path(s)
            String preFix = null;
            // First holds the shared-preferences directory found through the same reflection
            // lookup as checkRestoredBackupFile; preference entries are restored there.
            File destDir = null;
            Method method = null;
            try {
                method = context.getClass().getMethod("getSharedPreferencesPath", String.class);
            } catch (NoSuchMethodException e1) {
                method = context.getClass().getMethod("getSharedPrefsFile", String.class);
            }
            if (method != null) {
                preFix = context.getPackageName();
                Object res = method.invoke(context, preFix);
                if (res instanceof File) {
                    IOUtilsPreApi30 ioUtils = IOUtils.getInstance();
                    destDir = ((File) res).getParentFile();
                    //
                    File zipFile = null;
                    File deleteTempFile = null;
                    // ZipFile needs a real File for random access, so a content URI is first
                    // copied to "temp.zip" in the active storage root. Any old temp file is
                    // deleted first.
                    if (zipFileUri != null) {
                        // create tempFile
                        zipFile = new File(IOUtils.getInstance().getActiveStorage().root, "temp.zip");
                        if (zipFile.exists()) {
                            IOUtils.deleteFile(zipFile);
                        }
                        // get Inputsteam to read from source and write to temp
                        try (InputStream fis = getApplicationContext().getContentResolver().openInputStream(zipFileUri);
                             OutputStream fos = IOUtils.createFileAndReturnFOS(zipFile)) {
                            IOUtils.copy(fis, fos);
                            // remember the temp file for later deletion
                            deleteTempFile = zipFile;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            zipFile = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            zipFile = null;
                        }
                    } else {
                        // a normal internal cached backup-file - check for any
                        List<File> backupRootList = getBackupRootWithWait(ioUtils, false).fileList;
                        if (backupRootList != null && backupRootList.size() > 0) {
                            ArrayList<File> fileList = new ArrayList<>();
                            FileFilter filter = new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    String s = file.getName().toLowerCase();
                                    // The lowercase comparison matches the names
                                    // backupDoInBackground writes with mixed case. Bulk-export
                                    // zips use a different prefix and are not offered for restore.
                                    return (s.endsWith(".zip") && s.startsWith("gpsloggerii-backup_"));
                                }
                            };
                            for (File backupRoot : backupRootList) {
                                if (backupRoot.exists() && backupRoot.canRead()) {
                                    fileList.addAll(Arrays.asList(backupRoot.listFiles(filter)));
                                }
                            }
                            if (fileList.size() > 0) {
                                // order desc by name (to get the newest first)
                                if (fileList.size() > 1) {
                                    // The names embed the day as year-month-day, so sorting names
                                    // in reverse gives the newest day first. Collections.sort is
                                    // stable, so for the same name the folder listed first, the
                                    // internal "Backup", wins.
                                    Collections.sort(fileList, new Comparator<File>() {
                                        @Override
                                        public int compare(File file, File file2) {
                                            return file.getName().compareTo(file2.getName()) * -1;  // order desc - simply multiple result with "-1"
                                        }
                                    });
                                }
                                zipFile = fileList.get(0);
                            } else {
                                Log.d(LOG_TAG, "restoreDoInBackground: NO BACKUPS found!");
                            }
                        }
                    }
                    // now extract and copy out "ZipFile"
                    if (zipFile == null) {
                        // NO CONTENT FOUND
                        return false;
                    }
                    //
                    boolean hasBeenPublicRestore = false;
                    ZipFile zipFileAccess = null;
                    try {
                        // data01 and data02 both go back into the path root, so internal and
                        // external tracks from the backup end up in one place.
                        File pathRoot = ioUtils.getPathRootDir();
                        File importRoot = ioUtils.getImportRootDir();
                        File exportRoot = ioUtils.getExportRootDir();
                        zipFileAccess = new ZipFile(zipFile);
                        // The bar is measured in bytes of the zip file. The per-entry compressed
                        // sizes add up to a bit less than the file length because of zip headers,
                        // which is why the final setProgress is forced to the maximum.
                        initProgress(zipFile.length());
                        // Read from the live preferences before any preference file is overwritten
                        // on disk. It is compared with the restored value below.
                        String currentPreferStorage =
                            Preferences.getInstance().getString(R.string.PKEY_PREFSTORAGE, R.string.DVAL_PREFSTORAGE);
                        // read the ZIP-File
                        Enumeration<? extends ZipEntry> zInEnumeration = zipFileAccess.entries();
                        String newPreferStorage = null;
                        while (zInEnumeration.hasMoreElements()) {
                            ZipEntry ze = zInEnumeration.nextElement();
                            File restoreTo = null;
                            File restoreAsYmlTo = null;
                            if (!ze.isDirectory()) {
                                String zeName = ze.getName();
                                // The text before the first "/" picks the target root. For
                                // example, "data03/sub/a.gpx" becomes importRoot/sub/a.gpx. An
                                // unknown prefix leaves restoreTo null, and the entry is skipped.
                                int i = zeName.indexOf("/");
                                if (i > -1) {
                                    String folder = zeName.substring(0, i);
                                    //
                                    File restoreBase = null;
                                    if (folder.equals("data01") || folder.equals("data02")) {
                                        // "data01" = internal / "data02" = external
                                        restoreBase = pathRoot;
                                    } else if (folder.equals("data03")) {
                                        restoreBase = importRoot;
                                    } else if (folder.equals("data04")) {
                                        restoreBase = exportRoot;
                                    }
                                    if (restoreBase != null) {
                                        restoreTo = new File(restoreBase, zeName.substring(i+1));
                                        // Entries whose path would leave the target root, for
                                        // example through "..", are logged and skipped.
                                        if (!isInsideDir(restoreBase, restoreTo)) {
                                            Log.w(LOG_TAG, "restoreDoInBackground: skipping entry " + zeName);
                                            restoreTo = null;
                                        }
                                    }
                                } else {
                                    // plain-File
                                    if (zeName.endsWith("_preferences.xml")) {
                                        if (restoreOnlyData) {
                                            continue;
                                        }
                                        restoreTo = new File(destDir, zeName);
                                        if (!isInsideDir(destDir, restoreTo)) {
                                            Log.w(LOG_TAG, "restoreDoInBackground: skipping entry " + zeName);
                                            continue;
                                        }
                                        // Only the main package preference file gets a ".yml"
                                        // twin; profile files named
                                        // "<package>.sub.<name>_preferences.xml" do not match.
                                        // checkRestoredBackupFile later turns this twin back into
                                        // the real preference file.
                                        if (zeName.endsWith(preFix+"_preferences.xml")) {
                                            restoreAsYmlTo = new File(destDir, zeName.replace(".xml", ".yml"));
                                        }
                                    }
                                }
                                if (restoreTo != null) {
                                    // Removed first so the copy writes a fresh file instead of one
                                    // mixed with old content.
                                    if (restoreTo.exists()) {
                                        IOUtils.deleteFile(restoreTo);
                                    }
                                    // Progress is counted before the copy, in compressed bytes,
                                    // matching initProgress(zipFile.length()).
                                    addProgress(ze.getCompressedSize());
                                    IOUtils.copy(zipFileAccess.getInputStream(ze), restoreTo);
                                    // reset the last modified time
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // ZipEntry.getLastModifiedTime and FileTime exist only
                                        // from API 26, so older versions keep the copy time.
                                        restoreTo.setLastModified(ze.getLastModifiedTime().toMillis());
                                    }
                                    // add additional target
                                    if (restoreAsYmlTo != null) {
                                        IOUtils.copy(restoreTo, restoreAsYmlTo);
                                        // try to read "preferStorage"-Information
                                        if (newPreferStorage == null) {
                                            String xmlContent =
                                                IOUtils.readFileAsStringUSE_ONLY_FOR_SMALL_FILES(restoreTo.getAbsolutePath());
                                            newPreferStorage = parseStorageFromPreferenceXml(xmlContent);
                                        }
                                    }
                                    // mark done
                                    if (!hasBeenPublicRestore) {
                                        hasBeenPublicRestore = true;
                                    }
                                }
                            }
                        }
                        // Forced, so the notification shows a full bar regardless of the 250 ms
                        // throttle.
                        setProgress(this.maxValInt, true);
                        // finally remove temp file
                        if (deleteTempFile != null) {
                            IOUtils.deleteFile(deleteTempFile);
                        }
                        // now check if we get the proper storage
                        if (newPreferStorage != null && !newPreferStorage.equalsIgnoreCase(currentPreferStorage)) {
                            StoreCollector sc = IOUtils.getInstance().getStoreCollector();
                            StoreObj oldStorage = sc.getStoreForId(currentPreferStorage);
                            StoreObj newStorage = sc.getStoreForId(newPreferStorage);
                            if (oldStorage != null && newStorage != null) {
                                // move the data from the current storage to the restored one
                                Preferences.getInstance().setBoolean("DATA_DIR_MOVEING_IS_RUNNING", true);
                                Intent intent = new Intent(context, CopyService.class);
                                intent.setPackage(context.getPackageName());
                                intent.putExtra("oldStorage", oldStorage.root.getAbsolutePath());
                                intent.putExtra("newStorage", newStorage.root.getAbsolutePath());
                                context.startService(intent);
                                boolean isMoving = true;
                                long waitAndStartTime = System.currentTimeMillis();
                                // wait (own endless loop!!!) max. 10 Minutes -> then stop waiting - (don't know what to do else)
                                while (isMoving) {
                                    // wait two secs
                                    Thread.sleep(2000);
                                    // check again
                                    isMoving = Preferences.getInstance().getBoolean("DATA_DIR_MOVEING_IS_RUNNING", false);
                                    Log.d("MOVE", "Move in progress? "+isMoving);
                                    if (isMoving) {
                                        long curTime = System.currentTimeMillis();
                                        if (curTime - waitAndStartTime > 600000) { // 600000 = 10 Minuten
                                            isMoving = false;
                                        }
                                    }
                                }
                            }
                            // now just return
                            return hasBeenPublicRestore;
                        }
                        // check all restored files against the db
                        PathManagerActivity.checkAllFilesInDbInAsyncTask(GPSLoggerCore.getInstance(), asyncThis);
                    } catch (Exception e) {
                        // Any failure during extraction ends the loop. The result still reports
                        // whether something was restored before the failure.
                        e.printStackTrace();
                    } finally {
                        if (zipFileAccess != null) {
                            try {
                                zipFileAccess.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    return hasBeenPublicRestore;
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early return when the guard was already set.
            mBackupRestoreRunning = false;
        }
        return false;
    }

    /**
     * Writes one GPX file per internal track into a dated zip in the backup folder. Returns null
     * on error or when another job holds the guard; otherwise it returns whether that folder is
     * removed on app uninstall.
     */
    protected Boolean bulkGpxExportDoInBackground(Context context) {
        try {
            if (mBackupRestoreRunning) {
                return null;  // ERROR
            }
            mBackupRestoreRunning = true;
            ///////////////////////
            /// get Backup-Path
            File destDir = null;
            IOUtilsPreApi30 ioUtils = IOUtils.getInstance();
            BackupFolderInfo backupFolderList = getBackupRootWithWait(ioUtils, true);
            // In backup mode getBackupRootInt always returns exactly one folder, so index 0 is
            // that folder.
            destDir = backupFolderList.fileList.get(0);  // ONLY permitted "first"
            if (destDir != null) {
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                // Widens the folder's permissions before the writable check, so a folder that was
                // just created can pass it.
                ensureAccess(destDir);
                if (destDir.exists() && destDir.canWrite()) {
                    String zipFileDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    // The name holds only the current day, so runs on the same day target the same
                    // zip file.
                    String zipFileName = "GPSLoggerII-BulkExport_" + zipFileDate + ".zip";
                    File zipFile = new File(destDir, zipFileName);
                    // get all internal db-files
                    File[] dbFileList = ioUtils.list(true);
                    // prepare counter
                    initProgress(dbFileList.length);
                    // create ZIP-File
                    OutputStream fos = null;
                    try {
                        fos = IOUtils.createFileAndReturnFOS(zipFile);
                        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fos));
                        //
                        exportAllAsGPX(zout, dbFileList, new Gpx1dot1Exporter());
                        // Closing the ZipOutputStream writes the zip's central directory. Until
                        // then the archive cannot be read.
                        zout.close();
                        setProgress(this.maxValInt, true);
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    // return if the export will be deleted on app deinstallation
                    return new Boolean(backupFolderList.willbeDeletedOnAppdeinstallation);
                }
            }
        } catch (Throwable th) {
            // ignore
        } finally {
            mBackupRestoreRunning = false;
        }
        return null;
    }

    /**
     * Zips the preference files, the internal and external track files and the import and export
     * directory trees into a dated backup zip. Returns null on error or a busy guard; otherwise it
     * returns whether the backup folder is removed on app uninstall.
     */
    protected Boolean backupDoInBackground(Context context) {
        try {
            if (mBackupRestoreRunning) {
                return null;  // ERROR
            }
            mBackupRestoreRunning = true;
            ///////////////////////
            /// get Backup-Path(s)
            String preFix = null;
            Method method = null;
            File destDir = null;
            try {
                method = context.getClass().getMethod("getSharedPreferencesPath", String.class);
            } catch (NoSuchMethodException e1) {
                method = context.getClass().getMethod("getSharedPrefsFile", String.class);
            }
            if (method != null) {
                // reset the last db sync timestamp
                Preferences.getInstance().setLastDbSyncTs(-2L);
                preFix = context.getPackageName();
                Object res = method.invoke(context, preFix);
                if (res instanceof File) {
                    IOUtilsPreApi30 ioUtils = IOUtils.getInstance();
                    destDir = ((File) res).getParentFile();
                    //
                    ArrayList<File> originList = new ArrayList<>();
                    // The main preference file always goes first; if it does not exist,
                    // addFilesToZip skips it because of its isFile check.
                    File prefFile =  new File(destDir, preFix + "_preferences.xml");
                    originList.add(prefFile);
                    // get all extended PREFERENCE-Files
                    ArrayList<String> profileNameList = Preferences.getInstance().getPrefProfileList();
                    if (profileNameList.size() > 0) {
                        for (String postFix : profileNameList) {
                            // Each profile file name is built from the cleaned profile name. For
                            // example, profile "abc" becomes "<package>.sub.abc_preferences.xml".
                            postFix = SettingsProfileActivity.trimInvalidChars(postFix);
                            prefFile = new File(destDir, preFix + ".sub." +postFix+ "_preferences.xml");
                            originList.add(prefFile);
                        }
                    }
                    /////////////
                    // BACKUP...
                    // check if backupDir exists
                    BackupFolderInfo backupFolderList = getBackupRootWithWait(ioUtils, true);
                    // destDir now changes from the preferences directory to the single backup
                    // folder.
                    destDir = backupFolderList.fileList.get(0);  // ONLY permitted "first"
                    if (destDir != null) {
                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }
                        ensureAccess(destDir);
                        if (destDir.exists() && destDir.canWrite()) {
                            String zipFileDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                            String zipFileName = "GPSLoggerII-Backup_" + zipFileDate + ".zip";
                            File zipFile = new File(destDir, zipFileName);
                            ////////////
                            // BACKUP...
                            byte data[] = new byte[4096];
                            // get all internal and external db-files
                            File[] internalDbFileList = ioUtils.list(true);
                            File[] externalDbFileList = ioUtils.list(false);
                            // prepare counter
                            initProgress(originList.size() +
                                internalDbFileList.length + externalDbFileList.length +
                                countRecoursive(ioUtils.getImportRootDir()) +
                                countRecoursive(ioUtils.getExportRootDir()));
                            // create ZIP-File
                            OutputStream fos = null;
                            try {
                                fos = IOUtils.createFileAndReturnFOS(zipFile);
                                ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fos));
                                // ORIGIN-FILES and Preference-Files
                                File preferences[] = new File[originList.size()];
                                // An empty prefix puts the preference files at the zip root.
                                // Restore treats entries without "/" as preference files, so the
                                // two sides must agree on this layout.
                                addFilesToZip(zout, originList.toArray(preferences), "", data);
                                // Internal
                                addSubDirFilesToZip(zout, internalDbFileList, "data01/", data);
                                // External
                                addSubDirFilesToZip(zout, externalDbFileList, "data02/", data);
                                // Import / Export
                                File importDir = ioUtils.getImportRootDir();
                                File exportDir = ioUtils.getExportRootDir();
                                addSubDirFilesToZip(zout, importDir.listFiles(), "data03/", data);
                                // Checked so the same directory is not written twice, under both
                                // data03 and data04.
                                if (!importDir.equals(exportDir)) {
                                    addSubDirFilesToZip(zout, exportDir.listFiles(), "data04/", data);
                                }
                                zout.close();
                                setProgress(this.maxValInt, true);
                            } catch (Exception e) {
                                // Any failure while writing the archive makes the whole backup
                                // report an error.
                                return null;  // ERROR
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                        fos.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                            // return if the backup will be deleted on app deinstallation
                            return new Boolean(backupFolderList.willbeDeletedOnAppdeinstallation);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            mBackupRestoreRunning = false;
        }
        return null;
    }

    /**
     * Counts regular files in all subdirectories. A path that is not a directory gives 0. This
     * matches the one-unit-per-file progress that addFilesToZip adds.
     */
    private int countRecoursive(File dir) {
        if (dir.isDirectory()) {
            int count = 0;
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    count = count + countRecoursive(f);
                } else {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Files are sorted by path before export. Each readable track becomes "<name without
     * extension>.gpx", for example "abc.db" becomes "abc.gpx". Only tracks that have GPS points
     * and no turn-by-turn navigation data are exported.
     */
    private void exportAllAsGPX(ZipOutputStream zout, File[] dbFileList, Gpx1dot1Exporter myGpxExporter) {
        if (dbFileList.length > 0) {
            // sort the files by name
            Arrays.sort(dbFileList);
            for (int i = 0; i < dbFileList.length; i++) {
                if (dbFileList[i].isFile()) {
                    try {
                        String name = dbFileList[i].getName();
                        // A name without a dot makes substring throw. The catch below absorbs it,
                        // so that file is skipped without advancing progress.
                        String plainName = name.substring(0, name.lastIndexOf('.'));
                        Path curPath = Path.loadFromFs(dbFileList[i], true);
                        if (curPath.hasGPSCount() && !curPath.hasTurnByTurnNavInfo()) {
                            // start/raise timeMeasure
                            long tsStart = System.currentTimeMillis();
                            // perform Export
                            ZipEntry zipE = new ZipEntry(plainName + ".gpx");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // FileTime needs API 26; older versions keep the zip's default
                                // time for the entry.
                                zipE.setLastModifiedTime(FileTime.fromMillis(dbFileList[i].lastModified()));
                            }
                            zout.putNextEntry(zipE);
                            // The exporter must not close its stream, because closing would close
                            // zout and end the whole archive. Only this entry is closed.
                            myGpxExporter.basicExportDoNotCloseOutputStream(curPath, zout).flush();
                            zout.closeEntry();
                            // end timeMeasure
                            long tsEnd = System.currentTimeMillis();
                            Log.d(LOG_TAG, "["+i+"/"+dbFileList.length+"] exporting "+plainName + " took: "+(tsEnd-tsStart)+"ms");
                        } else {
                            Log.d(LOG_TAG, "["+i+"/"+dbFileList.length+"] skipping: "+dbFileList[i].getName());
                        }
                        // Progress advances for exported and skipped tracks alike and shows
                        // "cur/max" text.
                        addProgress(1, true);
                    } catch (Throwable th) {
                        // IGNORE
                    }
                }
            }
        }
    }

    /**
     * Writes a directory entry (the name ends with "/") and then the files. Restore ignores
     * directory entries. An empty array writes nothing, not even the directory entry.
     */
    private void addSubDirFilesToZip(ZipOutputStream zout, File[] fileList, String dirPrefix, byte[] data) {
        if (fileList.length > 0) {
            try {
                // A failed directory entry does not stop the files that follow it.
                zout.putNextEntry(new ZipEntry(dirPrefix));
            } catch (IOException e) {
                // ignore
            }
            addFilesToZip(zout, fileList, dirPrefix, data);
        }
    }

    /**
     * Copies each file into an entry named prefix plus file name and recurses into subdirectories
     * with the extended prefix. For example, directory "sub" under "data03/" yields "data03/sub/".
     * Files whose names start with the backup zip prefix (case-sensitive) are skipped, so an
     * earlier backup inside a scanned folder is not packed again.
     */
    private void addFilesToZip(ZipOutputStream zout, File[] fileList, String dirPrefix, byte[] data) {
        for (int i = 0; i < fileList.length; i++) {
            FileInputStream in = null;
            try {
                if (fileList[i].isFile() && !fileList[i].getName().startsWith("GPSLoggerII-Backup_")) {
                    in = IOUtils.getFIS(fileList[i]);
                    ZipEntry zipE = new ZipEntry(dirPrefix+fileList[i].getName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        zipE.setLastModifiedTime(FileTime.fromMillis(fileList[i].lastModified()));
                    }
                    zout.putNextEntry(zipE);
                    int count = 0;
                    // read returns -1 at the end of the file, which ends the loop.
                    while ((count = in.read(data)) > 0) {
                        zout.write(data, 0, count);
                    }
                    zout.closeEntry();
                    // One unit per file, matching the counts from list() and countRecoursive.
                    addProgress(1);
                } else if (fileList[i].isDirectory()) {
                    // call recursive for entire dir-content with added dir-Prefix
                    File[] dList = fileList[i].listFiles();
                    addSubDirFilesToZip(zout, dList, dirPrefix+fileList[i].getName()+ "/", data);
                }
            } catch (IOException e) {
                // ignore
            } finally {
                // Closed in finally so each file handle is released even when writing its entry
                // fails.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // well...
                    }
                }
            }
        }
    }

    /**
     * Result of getBackupRootInt: candidate folders plus whether a backup written there is removed
     * when the app is uninstalled. The flag is only computed in backup mode.
     */
    private class BackupFolderInfo {
        public BackupFolderInfo(List<File> fileList, boolean willbeDeletedOnAppdeinstallation) {
            this.fileList = fileList;
            this.willbeDeletedOnAppdeinstallation = willbeDeletedOnAppdeinstallation;
        }
        List<File> fileList;
        boolean willbeDeletedOnAppdeinstallation = false;
    }
    /**
     * Calls resetSync on the IO helper before resolving folders, so the roots come from the
     * helper's reset state.
     */
    private BackupFolderInfo getBackupRootWithWait(IOUtilsPreApi30 ioUtils, boolean forBackup) {
        ioUtils.resetSync();
        return getBackupRootInt(ioUtils, forBackup);
    }

    /**
     * In backup mode it yields exactly one target folder. In restore mode it yields the internal
     * "Backup" folder first, unchecked, followed by every existing readable candidate from the
     * external and simplified storages, without duplicates.
     */
    private BackupFolderInfo getBackupRootInt(IOUtilsPreApi30 ioUtils, boolean forBackup) {
        List<File> fl = new ArrayList<File>();
        boolean willbeDeletedOnAppdeinstallation = false;
        if (forBackup) {
            StoreObj activeStorageObj = ioUtils.getActiveExternalStorage();
            File backupRoot = null;
            if (activeStorageObj != null) {
                // Both branches use the storage root; they differ only in the uninstall flag,
                // which is true for non-simplified storage.
                if (activeStorageObj.isSimplified) {
                    backupRoot = activeStorageObj.root;
                } else {
                    // a non simplified storage will be deleted on app-deinstall
                    backupRoot = activeStorageObj.root;
                    willbeDeletedOnAppdeinstallation = true;
                }
                // check if "getName" == "Download"
                if (backupRoot.getName().equals(Environment.DIRECTORY_DOWNLOADS)) {
                    backupRoot = new File(backupRoot, "GPSLoggerII-Backup");
                }
            } else {
                // on "no other storage found" - start "Backup" within the internal storage
                backupRoot = new File(ioUtils.getInternalStorage().root, "Backup");
                willbeDeletedOnAppdeinstallation = true;
            }
            fl.add(backupRoot);
        } else {
            ArrayList<File> allBackupRootList = new ArrayList<>();
            // internal storage
            File backupRoot = ioUtils.getInternalStorage().root;
            // Added without the existence check, so restore always looks here.
            allBackupRootList.add(new File(backupRoot, "Backup"));
            // all external storages
            List<File> backupRootList = ioUtils.getExternalStorages();
            for (File aaFolder : backupRootList) {
                File backupRootCandidate = new File(aaFolder, "Backup");              // add "..."/Backup-folder
                addDirToResult(allBackupRootList, backupRootCandidate);
            }
            // simplified external storages
            backupRootList = ioUtils.getSimplifiedExternalStorageFiles();
            for (File aaFolder : backupRootList) {
                File backupRootCandidate = new File(aaFolder, "Backup");              // add "..."/Backup-folder
                addDirToResult(allBackupRootList, backupRootCandidate);
                // we add also Legacy-Export-Dir
                backupRootCandidate = new File(aaFolder, "export");                   // add "..."/export-folder
                addDirToResult(allBackupRootList, backupRootCandidate);
                // Besides "Backup" and "export" inside the storage folder, the sibling backup
                // folder and the sibling Downloads folder of its parent are also searched.
                backupRootCandidate = new File(aaFolder.getParentFile(), "GPSLoggerII-Backup");
                addDirToResult(allBackupRootList, backupRootCandidate);
                backupRootCandidate = new File(aaFolder.getParentFile(), Environment.DIRECTORY_DOWNLOADS);
                addDirToResult(allBackupRootList, backupRootCandidate);
                // after the SDK30 move also search the folders beside the "Android"-folder
                if (Preferences.getInstance().getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED", false)) {
                    // walk up to the "Android"-folder - stop if none is found
                    File currentPossibleApp = aaFolder;
                    // Walks up until a folder named "android" in any case is found. If none is
                    // found, currentPossibleApp becomes null and the storage folder itself is used
                    // below.
                    while (currentPossibleApp != null) {
                        String aaDirName = currentPossibleApp.getName();
                        if (aaDirName.toLowerCase().equals("android")) {
                            break;  // while
                        }
                        currentPossibleApp = currentPossibleApp.getParentFile();
                    }
                    File gpsLoggerRoot = aaFolder;
                    if (currentPossibleApp != null) {
                        gpsLoggerRoot = currentPossibleApp;
                    }
                    // Candidates sit beside the found folder. For example, from
                    // ".../Android/data/pkg/files" the walk stops at ".../Android", and the
                    // candidates are built in its parent directory.
                    backupRootCandidate = new File(gpsLoggerRoot.getParentFile(), "GPSLoggerII");
                    backupRootCandidate = new File(backupRootCandidate, "Backup");
                    addDirToResult(allBackupRootList, backupRootCandidate);
                    backupRootCandidate = new File(gpsLoggerRoot.getParentFile(), "GPSLoggerII-Backup");
                    addDirToResult(allBackupRootList, backupRootCandidate);
                    backupRootCandidate = new File(gpsLoggerRoot.getParentFile(), Environment.DIRECTORY_DOWNLOADS);
                    addDirToResult(allBackupRootList, backupRootCandidate);
                }
            }
            fl = allBackupRootList;
        }
        return new BackupFolderInfo(fl, willbeDeletedOnAppdeinstallation);
    }

    /**
     * Adds only existing readable folders. Duplicates are detected with File.equals, which
     * compares the path strings, not canonical paths.
     */
    private void addDirToResult(ArrayList<File> allBackupRootList, File backupRootCandidate) {
        if (backupRootCandidate.exists() && backupRootCandidate.canRead()) {
            // add if not added yet
            if (!allBackupRootList.contains(backupRootCandidate)) {
                allBackupRootList.add(backupRootCandidate);
            }
        }
    }

    /**
     * Grants read and write access for everyone (ownerOnly false); each call swallows its own
     * failure. On API 21 and newer, IOUtilsExtensionApi21.ensureAccess is applied as well.
     */
    private void ensureAccess(File backupFolder) {
        // MAKE DIR ALWAYS READ- AND WRITABLE FROM EXTERNAL
        try { backupFolder.setReadable(true, false); } catch (Exception e) {}
        try { backupFolder.setWritable(true, false); } catch (Exception e) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // package-class to separate interface Build.VERSION_CODES.LOLLIPOP
            IOUtilsExtensionApi21.ensureAccess(backupFolder);
        }
    }
}
