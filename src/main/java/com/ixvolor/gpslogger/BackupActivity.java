package com.ixvolor.gpslogger;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.BackupRestoreService;
import com.ixvolor.gpslogger.io.IOUtils;

/**
 *
 * Backup and Restore
 *
 */
public class BackupActivity extends Activity {

    /**
     * Logging tag
     */
    private static String LOG_TAG = "B&RAct";
    
    /**
     * Service connection
     */
    private ServiceConnection mConnection = new ServiceConnection() {

         @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "onServiceDisconnected() called... " + name);
            // Only a disconnect of the backup service clears the reference. The callback is
            // detached first so the service no longer calls into this activity.
            if ((name != null) && (name.getClassName().equalsIgnoreCase("com.ixvolor.gpslogger.io.BackupRestoreService"))) {
                ((BackupRestoreService)_Service).setCallback(null);
                _Service = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected() called... " + service);
            // Only the in-process LocalBinder can hand out the service instance. Any other binder
            // is ignored and _Service stays unset.
            if ((service != null) && (service instanceof BackupRestoreService.LocalBinder)) {
                BackupRestoreService.LocalBinder binder = (BackupRestoreService.LocalBinder) service;
                // From here on the service reports its finish events to onBackupOrRestoreFinish or
                // onBulkExportFinish on this activity.
                _Service = binder.getServerInstance();
                ((BackupRestoreService)_Service).setCallback(BackupActivity.this);
            }
        }
       };
      
      /**
       * Backup and restore service instance
       */
      private com.ixvolor.gpslogger.io.BackupRestoreService _Service;
      
      /**
       * Application handler
       */
      protected Handler mHandler;
      
    /**
     * File Choose intent
     */
    private final static int RESTORE_FILE_CHOOSER = 4710;
      
    /**
     * Permission request For Backup
     */
    private static final int PERM_REQUEST_BACKUP = 4712;

    /**
     * Permission request for Restore
     */
    private static final int PERM_REQUEST_RESTORE = 4711;

    /**
     * Permission request for Bulk-Export
     */
    private static final int PERM_REQUEST_BULKEXPORT = 4713;

    /**
     * restore only data (kept while the permission check is running)
     */
    private boolean mRestoreOnlyData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The shared application handler drives the delayed shutdown after a restore or bulk
        // export.
        if (mHandler == null) mHandler = BaseApp.getHandler();
        
        // The layout is chosen by the same storage test that doRestore2 uses to pick the document
        // picker, so the screen text matches the restore path.
        if (IOUtils.isSDK30BuildOrMoveCompleted(Preferences.getInstance())) {
            setContentView(R.layout.backupsdk30);
        } else {
            setContentView(R.layout.backup);
        }
        
        Button btn = findViewById(R.id.act_backup);
        btn.setOnClickListener(v -> {
           doBackup(); 
        });

        btn = findViewById(R.id.act_restore);
        btn.setOnClickListener(v -> {
           doRestore(false);
        });

        btn = findViewById(R.id.act_restore2);
        btn.setOnClickListener(v -> {
           doRestore(true);
        });

        btn = findViewById(R.id.act_bulkexport);
        btn.setOnClickListener(v -> {
           doBulkExport();
        });

        // All buttons start enabled. Each started job disables them until the service calls back.
        handleButtons(true);

        // An "instant" extra starts a job at once: "backup" in any case runs a backup, and any
        // other value runs a full restore.
        if (getIntent().hasExtra("instant")) {
            String type = getIntent().getStringExtra("instant");
            if (type.equalsIgnoreCase("backup")) {
                doBackup();
            } else {
                doRestore(false);
            }
        }
    }
    
    /**
     * Switches all four action buttons together, so no second job can be started from this screen
     * while one is running.
     */
    private void handleButtons(boolean state) {
        Button btn = findViewById(R.id.act_backup);
        btn.setEnabled(state);
        
        btn = findViewById(R.id.act_restore);
        btn.setEnabled(state);

        btn = findViewById(R.id.act_restore2);
        btn.setEnabled(state);

        btn = findViewById(R.id.act_bulkexport);
        btn.setEnabled(state);

    }
    
    
    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "START ACTIVITY");
        super.onStart();

        try {
            if (mConnection != null) {
                // Binding in onStart and unbinding in onStop keep the callback link only while the
                // activity is started. A failed bind is swallowed and leaves _Service unset.
                bindService(new Intent(BackupActivity.this, BackupRestoreService.class).setPackage(getPackageName()), mConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_ALLOW_OOM_MANAGEMENT | Context.BIND_IMPORTANT);
                Log.d(LOG_TAG, "BIND SERVICE!");
            }
        } catch (Throwable t) {
        }

        // Fetched again in case onCreate did not obtain the handler.
        if (mHandler == null) mHandler = BaseApp.getHandler();
    }

    @Override
    protected void onStop() {
        try {
            if (mConnection != null) {
                // Pairs with the bind in onStart. Exceptions, such as an unregistered connection,
                // are ignored.
                unbindService(mConnection);
            }
        } catch (Throwable t) {
        }
        
        super.onStop();
        Log.d(LOG_TAG, "STOP ACTIVITY");
    }
    
    /**
     * Show permission error
     */
    private void showPermissionError() {
        GenericConfirm.getInstance().Info(BackupActivity.this, R.string.permTitle, R.string.permMsg_EXTERNAL_STORAGE_BACKUP_ERR,
                () -> {
                    // OK... PERMISSION NOT GRANTED
                    Log.d("BAK+RES", "OK");
                });
    }
    
    /**
     * Do Backup
     * */
    private void doBackup() {
        
        // The confirmation comes first, and every later step runs from its OK action. Below API 23
        // storage permissions are granted at install, and from API 33 these storage permissions
        // are no longer requested, so both skip the runtime check.
        GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_backup, R.string.backup_backup_start,
                () -> {
            // OK ... START WITH BACKUP
            if ( (Build.VERSION.SDK_INT < 23) || (Build.VERSION.SDK_INT >= 33)) {
                    doBackup2();
            } else {
                    checkPermission(PERM_REQUEST_BACKUP);
                    // RESULTS ARE INSIDE onRequestPermissionsResult whose RE-CALL THE NEXT STEP !!!
            }
        });

    }

    /**
     * Do the backup really
     */
    private void doBackup2() {
        // The "mode" extra selects the job in the service. The buttons stay disabled until
        // onBackupOrRestoreFinish.
        Intent si = new Intent(this, BackupRestoreService.class).setPackage(getPackageName());
        si.putExtra("mode", "backup");
        startService(si);
        handleButtons(false);
   }

    /**
     * Do Bulk-Export
     * */
    private void doBulkExport() {

        // Same permission split as for a backup.
        GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_bulk, R.string.backup_bulk_start,
                () -> {
            // OK ... START WITH BULK-EXPORT
            if ( (Build.VERSION.SDK_INT < 23) || (Build.VERSION.SDK_INT >= 33)) {
                doBulkExport2();
            } else {
                checkPermission(PERM_REQUEST_BULKEXPORT);
                // RESULTS ARE INSIDE onRequestPermissionsResult whose RE-CALL THE NEXT STEP !!!
            }
        });

    }
    /**
     * Do the Bulk-Export really
     */
    private void doBulkExport2() {
        // Uses the same service with mode "bulkexport". onBulkExportFinish re-enables the buttons.
        Intent si = new Intent(this, BackupRestoreService.class).setPackage(getPackageName());
        si.putExtra("mode", "bulkexport");
        startService(si);
        handleButtons(false);
    }

    /**
     * Do Restore
     * @param instant true: restore only data
     */
    private void doRestore(final boolean instant) {

        // for SDK 30 or higher...
        final int text = (IOUtils.isSDK30BuildOrMoveCompleted(Preferences.getInstance())) ? R.string.backup_restore_startSdk30 : R.string.backup_restore_start;

        // The dialog text differs when the document picker will follow.
        GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_restore, text,
                () -> {
            // OK ... START WITH RESTORE
            // The flag is stored because the restore continues from a callback, either the
            // permission result or the picker result, that carries no such argument.
            mRestoreOnlyData = instant;
            if ((Build.VERSION.SDK_INT < 23) || (Build.VERSION.SDK_INT >= 33)) {
                doRestore2(instant);
            } else {
                // VERSION 23+: NEEDS PERMISSION
                checkPermission(PERM_REQUEST_RESTORE);
                // RESULTS ARE INSIDE onRequestPermissionsResult whose CALLS THE NEXT STEP !!!
            }
        });

    }
    /**
     * Do the restore really
     * @param instant true: restore only data
     */
    private void doRestore2(boolean instant) {


        // Under the SDK 30 storage model the user picks the ZIP through the Storage Access
        // Framework. The restore continues in onActivityResult with the chosen URI.
        if (IOUtils.isSDK30BuildOrMoveCompleted(Preferences.getInstance())) {
            // FOR SDK 30, WE USE SAF
            Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(android.content.Intent.EXTRA_TITLE, "Select Backup-ZIP");

            startActivityForResult(intent, RESTORE_FILE_CHOOSER);
            return;

        } else {

            // On this path no data URI is attached to the service intent.
            doRestore3(instant, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker returns no data. Nothing is started then and the buttons stay
        // enabled.
        if (requestCode == RESTORE_FILE_CHOOSER && intent != null && intent.getData() != null) {
            // IF HERE, SAF WAS USED!!!
            doRestore3(mRestoreOnlyData , intent.getData());
         }
    }

    /**
     * Do the restore with proper permissions already set
     * @param instant true: restore only data
     * @param uriSAF SAF URI Variant
     */
    private void doRestore3(boolean instant, Uri uriSAF) {
        Intent si = new Intent(this, BackupRestoreService.class).setPackage(getPackageName());
        si.putExtra("mode", "restore");
        // onlyData is sent only when true. Its absence means a full restore.
        if (instant) si.putExtra("onlyData", true);
        if (uriSAF != null) si.setData(uriSAF);

        startService(si);
        handleButtons(false);
    }

    
    /**
     * Callback from service when Backup or Restore is finished
     * @param backup true == Backup
     * @param status backup: true -> show the deletion warning / restore: true -> success, false -> error
     */
    public void onBackupOrRestoreFinish(boolean backup, Boolean status) {
       // The buttons are re-enabled before any dialog, whatever the outcome.
       handleButtons(true);
       
       if (backup) {
           
           // For a backup, null and false both lead to the normal end message.
           if (status != null && status) {
                GenericConfirm.getInstance().Info(BackupActivity.this, "DANGER", "FOLDER WILL BE DELETED ON APP DE-INSTALLATION!!!", "UNDERSTOOD",
                        null);
           } else {

               // for SDK 30 or higher...
               final int text = (IOUtils.isSDK30BuildOrMoveCompleted(Preferences.getInstance())) ? R.string.backup_backup_endSdk30 : R.string.backup_backup_end;

               GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_backup, text, null);
           }
       } else {
           if (status) {

                    GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_restore, R.string.backup_restore_end,
                            () -> {
                        if (mHandler != null) {
                            // After a confirmed restore the whole app is shut down so it starts
                            // again on the restored data. The main activity exits 200 ms after OK.
                            // Without it, the fallback kill runs 250 ms later, at 450 ms.
                            mHandler.postDelayed(() -> {
                                // We restored, so everything must be terminated for re-init
                                GPSLoggerActivity gpsLogAct = GPSLoggerCore.getInstance().getStackedMCP();

                                if (gpsLogAct != null) {
                                    gpsLogAct.exitApp();
                                } else {
                                    // no main activity: kill the app directly
                                    mHandler.postDelayed(() -> {
                                        GPSLoggerApp.kill(BackupActivity.this);
                                    }, 250L);
                                }
                                // This activity finishes 50 ms after the shutdown step, 250 ms
                                // after OK and before the fallback kill.
                                mHandler.postDelayed(() -> {
                                    // Terminating backup activity too
                                    finish();
                                }, 50L);

                            }, 200L);
                        }
                    });
           } else {
                GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_restore, R.string.backup_restore_end_fail, null);
           }
       }
    }
    /**
     * Callback from service when Bulk-Export is finished
     */
    public void onBulkExportFinish() {
        handleButtons(true);

        GenericConfirm.getInstance().Info(BackupActivity.this, R.string.backup_bulk, R.string.backup_bulk_end,
                () -> {

                        if (mHandler != null) {
                            // Same shutdown timing as after a restore: exit at 200 ms, finish at
                            // 250 ms, fallback kill at 450 ms.
                            mHandler.postDelayed(() -> {
                                // Terminate everything for re-init
                                GPSLoggerActivity gpsLogAct = GPSLoggerCore.getInstance().getStackedMCP();

                                if (gpsLogAct != null) {
                                    gpsLogAct.exitApp();
                                } else {
                                    // no main activity: kill the app directly
                                    mHandler.postDelayed(() -> {
                                        GPSLoggerApp.kill(BackupActivity.this);
                                    }, 250L);
                                }
                                mHandler.postDelayed(() -> {
                                    // Terminating backup activity too
                                    finish();
                                }, 50L);

                            }, 200L);
                        }
                });

    }

    /**
     * Check for the necessary permission
     * @param request which request is involved
     */
    private void checkPermission(int request) {
        try {
            // Any failure during the check ends in the permission error dialog instead of an
            // exception.
            checkSinglePermission(BackupActivity.this, request, getString(R.string.permMsgWRITE_EXTERNAL_STORAGE_BACKUP));
        }  catch (Throwable t)   {
            Log.d("BAK+RES", "" + t.getMessage());
            showPermissionError();
        }
    }

    /**
     * Check for the necessary permission like WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE
     * @param activity activity
     * @param requesterConstant flag to assign for callback
     * @param alternatePermMsg message shown in the permission dialog
     */
    public void checkSinglePermission(final Activity activity, final int requesterConstant, String alternatePermMsg) {
        // Both read and write storage permissions are required. When both are held, the job
        // continues directly without a dialog.
        boolean readPermission = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED );
        boolean writePermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED );

        if ((readPermission) && (writePermission)) {
                // Unknown request codes fall through and start nothing.
                switch (requesterConstant) {
                    case PERM_REQUEST_RESTORE :
                        doRestore2(mRestoreOnlyData);
                        break;
                    case PERM_REQUEST_BACKUP :
                        doBackup2();
                        break;
                    case PERM_REQUEST_BULKEXPORT :
                        doBulkExport2();
                        break;
                }
        } else {
                // Otherwise an explanation comes first, and only its OK action asks the system,
                // for just the permissions still missing. Results arrive in
                // onRequestPermissionsResult under the same request code.
                GenericConfirm.getInstance().Confirm(activity, getString(R.string.permTitle), alternatePermMsg,
                        getString(R.string.permBtnOk), getString(android.R.string.cancel),
                        () -> {
                    // OK... PERMISSION DIALOG
                        if (Build.VERSION.SDK_INT >= 23) {
                            String[] data;
                            // NOW WITH READ EXTERNAL STORAGE AS MIN !!
                            if ((!readPermission) && (!writePermission)) {
                                    data = new String[ 2 ];
                                    data[ 0 ] = Manifest.permission.READ_EXTERNAL_STORAGE;
                                    data[ 1 ] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    activity.requestPermissions(data, requesterConstant);
                            } else if (!readPermission) {
                                    data = new String[ 1 ];
                                    data[ 0 ] = Manifest.permission.READ_EXTERNAL_STORAGE;
                                    activity.requestPermissions(data, requesterConstant);
                            } else {
                                    // THEN WRITE_EXTERNAL_STORAGE
                                    data = new String[ 1 ];
                                    data[ 0 ] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    activity.requestPermissions(data, requesterConstant);
                            }
                    }
                    },
                        () -> {
                            // NO... NO PERMISSION
                            showPermissionError();
        },
                false, false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The job continues only when one or two results came back and all are granted. Anything
        // else, including an empty result from a cancelled request, shows the permission error.
        if ((grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                || (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED  && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            switch(requestCode){
                case PERM_REQUEST_RESTORE :
                    doRestore2(mRestoreOnlyData);
                    break;
                case PERM_REQUEST_BACKUP :
                    doBackup2();
                    break;
                case PERM_REQUEST_BULKEXPORT :
                    doBulkExport2();
                    break;
            }
        } else {
            showPermissionError();
        }

    }

}
