package com.ixvolor.gpslogger;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Activity that runs the chain of runtime permission prompts, the rowing setup wizard, alarm
 * playback, overlay visibility and map downloads. It also listens for shared preference changes.
 */
public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String MYMSGPERM;

    private AutoHideOverlay lNavOverlayContainer = null;
    private RelativeLayout lOverlayNavi = null;
    public boolean mStatusBarVisible = true;
    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();
    /**
     * At most one explanation dialog and one system request are open at a time. These two flags
     * enforce that, and any check arriving while they are set goes into requirePermissionReCheck.
     */
    private volatile boolean permissionRequestDialogShown;
    private volatile boolean permissionExplainDialogShown;
    /**
     * Checks deferred while a dialog is open, keyed by request code so each code is queued at most
     * once. Entries are drained one at a time in HashMap iteration order, not in the order they
     * were added.
     */
    private volatile HashMap<Integer,PRequest> requirePermissionReCheck;
    private boolean mShowSetupWizzardAfterPermissionCheck;
    /**
     * Holds the Uri to import while storage access is being requested. It is cleared on denial or
     * when the import goes ahead.
     */
    private Uri mPendingPermissionData;

    /**
     * Captures the arguments of one checkSinglePermission call so it can be replayed unchanged
     * from the queue.
     */
    private class PRequest {
        public PRequest(Activity act, String type, int id, String msg) {
            this.act = act;this.type = type;this.id = id; this.msg = msg;
        }
        public  Activity act;
        public String type;
        public int id;
        public String msg;
    }
    private void rowingSetupStep01WizzardStart(boolean fromMenu) {
        GenericConfirm.getInstance().Confirm(this, this.getString(R.string.rowing_001_T), this.getString(R.string.rowing_001_Q), this.getString(R.string.rowing_001_OK),  this.getString(android.R.string.no), new Runnable() {
            @Override
            public void run() {
                // Permission requests do not block, so the adapter check runs at once without
                // waiting for the user's answer.
                checkRequiredPermissions("bluetooth_perm");
                rowingSetupStep03CheckBluetooth();
            }
        }, getShowOpenMenuHipViewRunnable(),false,false);
    }

    /**
     * A null adapter means the device has no Bluetooth, and the wizard stops with an info dialog.
     * Only an enabled adapter leads on to step 04.
     */
    private void rowingSetupStep03CheckBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            GenericConfirm.getInstance().Info(this,
                    this.getString(R.string.rowing_004_T),
                    this.getString(R.string.rowing_004_Q),
                    null, getShowOpenMenuHipViewRunnable());
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Starting this intent can throw SecurityException when the Bluetooth permissions are
            // missing. The catch asks for them again instead of crashing.
            try {
                startActivityForResult(intent, 4714);
            }catch (SecurityException _x) {
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                this.getString(R.string.rowing_005_T),
                this.getString(R.string.rowing_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                        // Keeps the intent inside this app.
                        intent.setPackage(getPackageName());
                        // Opens the settings screen directly on Settings17ANTPlus, without the
                        // header list.
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        intent.putExtra("ROWING_SETTUP_WIZZ_STEP1",true);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Returns false only when background location is missing and its explanation is not hidden; in
     * that case the explanation flow starts. It returns true below API 29, when fine location is
     * not held, or when the user hid the explanation. A Throwable leaves the value from before the
     * failure.
     */
    public boolean checkRequiredPermissionBackgroundLocation() { // if not given show explaination
        boolean ret = true;
        try {
            if (Build.VERSION.SDK_INT >= 29 ) {
                // Background location is only asked for once fine location is held.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    ret = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!ret) {
                        if (!this._prefs.contains("HIDE_EXPLAINATION_" + Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            checkSinglePermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, 960004, this.getString(R.string.permMsgACCESS_BACKGROUND_LOCATION));
                            return ret;
                        } else {
                            // hidden by user, via don't ask again => return success
                            return true;
                        }
                    }
                }
            }

        } catch (Throwable x){
            // do nothing in case of failure
        }
        return ret;
    }

    /**
     * From API 34 the typed foreground service permissions are checked, from API 28 only
     * FOREGROUND_SERVICE, and below 28 nothing. These are install-time permissions, so the calls
     * normally find them granted and simply move the queue on.
     */
    public void checkRequiredPermissionForgroundService() {
        try {
            // Android 14+ needs the typed foreground service permissions
            if (Build.VERSION.SDK_INT >= 34) {
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE", 960016, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_LOCATION", 960017, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE", 960028, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_DATA_SYNC", 960018, this.getString(R.string.permMsgFOREGROUND_SERVICE));

            } else if (Build.VERSION.SDK_INT >= 28) {
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE", 960016, this.getString(R.string.permMsgFOREGROUND_SERVICE));
            }

        } catch (Throwable x){
            // do nothing in case of failure
        }
    }

    /**
     * A null type runs the full check. "location_perm" checks location only, and not on the
     * initial start. "bluetooth_perm" checks Bluetooth only. The foreground service check runs
     * last for every type.
     */
    public void checkRequiredPermissions(String type){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //1st
            if (type == null || (type.equals("location_perm") && !_prefs.isInitialStart())) {
                try {
                    // Cleared so the first prompt of this round can show and is not queued behind
                    // a stale flag.
                    permissionExplainDialogShown = false;
                    checkSinglePermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 960001, this.getString(R.string.permMsgACCESS_FINE_LOCATION));
                    checkSinglePermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 960002, this.getString(R.string.permMsgACCESS_COARSE_LOCATION));
                    checkSinglePermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, 960003, this.getString(R.string.permMsgACCESS_LOCATION_EXTRA_COMMANDS));
                } catch (Throwable x) {
                    // do nothing in case of failure
                }
            }

            if (type != null && type.equals("bluetooth_perm")) {
                    // From Android 12 Bluetooth access is split into the runtime permissions
                    // CONNECT, SCAN and ADVERTISE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkSinglePermission(this, "android.permission.BLUETOOTH_CONNECT", 960021, this.getString(R.string.permMsgBLUETOOTH_CONNECT));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_SCAN", 960020, this.getString(R.string.permMsgBLUETOOTH_SCAN));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_ADVERTISE", 960029, this.getString(R.string.permMsgBLUETOOTH_ADVERTISE));
                    } else { // before Android 12
                        checkSinglePermission(this, "android.permission.BLUETOOTH", 960022, this.getString(R.string.permMsgBLUETOOTH));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_ADMIN", 960023, this.getString(R.string.permMsgBLUETOOTH_ADMIN));
                    }
            }

            // Message permission is asked for only outside the Play Store flavor, and only when
            // either recipient preference is non-empty.
            if (type == null && !BaseActivity.isPlayStoreFLAVOR()){
                String recipient = this._prefs.getString(R.string.PKEY_SHARELOC_AMSG_RECIPIENT, R.string.DVAL_SHARELOC_AMSG_RECIPIENT);
                String recipientEmer = this._prefs.getString(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT, R.string.DVAL_EMERGENCY_AMSG_RECIPIENT);
                boolean shouldCheckAmsgPerimssions = false;
                if ((recipient != null && recipient.length() > 0) ||
                        (recipientEmer != null && recipientEmer.length() > 0)) {
                    shouldCheckAmsgPerimssions = true;
                }
                if ((type != null && type.equals("sendmsg_perm")) || shouldCheckAmsgPerimssions) {
                    permissionExplainDialogShown = false;
                    checkSinglePermission(this, GPSLoggerActivity.MYMSGPERM, 960026, this.getString(R.string.permMsgSEND_AMSG));
                }
            }

            // Apart from POST_NOTIFICATIONS, which exists only from API 33, these are install-time
            // permissions. The calls normally find them granted and just advance the queue.
            if (type == null) {
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkSinglePermission(this, "android.permission.POST_NOTIFICATIONS", 960027, this.getString(R.string.permMsgPOST_NOTIFICATIONS));
                    }

                    //2nd
                    checkSinglePermission(this, Manifest.permission.INTERNET, 960007, this.getString(R.string.permMsgINTERNET));

                    //3rd
                    checkSinglePermission(this, Manifest.permission.ACCESS_WIFI_STATE, 960008, this.getString(R.string.permMsgACCESS_WIFI_STATE));

                    //4rd
                    checkSinglePermission(this, Manifest.permission.ACCESS_NETWORK_STATE, 960009, this.getString(R.string.permMsgACCESS_NETWORK_STATE));

                    //5rd
                    checkSinglePermission(this, Manifest.permission.WAKE_LOCK, 960010, this.getString(R.string.permMsgWAKE_LOCK));

                    //6th
                    checkSinglePermission(this, Manifest.permission.VIBRATE, 960011, this.getString(R.string.permMsgVIBRATE));

                    //7th
                    checkSinglePermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED, 960012, this.getString(R.string.permMsgRECEIVE_BOOT_COMPLETED));
                }catch(Throwable x){
                    // do nothing in case of failure
                }
            }

            try {
                // ANSWER_PHONE_CALLS exists only from API 26, and is asked for only when the Di2
                // bridge is enabled.
                if (type == null && this._prefs.isDi2BridgeEnabled() && Build.VERSION.SDK_INT >= 26) {
                    //8th
                    checkANSWEPHONECALLSPermission26();
                }
            }catch (Throwable x){
                // do nothing in case of failure
            }
        }

        checkRequiredPermissionForgroundService();
    }

    private void checkANSWEPHONECALLSPermission26(){
        checkSinglePermission(this,Manifest.permission.ANSWER_PHONE_CALLS,960014,this.getString(R.string.permMsgANSWER_PHONE_CALLS));
    }

    public void checkAccounts(Activity that){
        // Cleared so the request for the passed activity is not queued behind a stale flag. The
        // result is delivered to that activity.
        permissionRequestDialogShown = false;
        checkSinglePermission(that,Manifest.permission.GET_ACCOUNTS,960013,this.getString(R.string.permMsgGET_ACCOUNTS));
    }

    public void checkSendAmsg(Activity that){
        permissionRequestDialogShown = false;
        checkSinglePermission(that, GPSLoggerActivity.MYMSGPERM, 960026, this.getString(R.string.permMsgSEND_AMSG));
    }

    /**
     * If the permission is granted, the queue advances only when no dialog is open. If it is not
     * granted and its explanation is not hidden, an explanation is shown, or the check is queued
     * when one is already open. If the explanation is hidden, nothing happens and the queue is not
     * advanced from here.
     */
    public void checkSinglePermission(final Activity act, final String type, final int id, String msg){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the SDK version and whether the permission is already granted or not.
            boolean granted = checkSelfPermission(type) == PackageManager.PERMISSION_GRANTED;
            // External storage counts as granted only when write is granted as well.
            if (granted && type.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                granted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }

            if (!granted && type.equals("android.permission.BLUETOOTH_SCAN")){
                // scan counts as granted when connect is missing and its explanation was hidden by the user
                if(checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED && _prefs.getBoolean("HIDE_EXPLAINATION_android.permission.BLUETOOTH_CONNECT",false) ){
                    granted = true;
                }
            }

            if (!granted) {
                if (!_prefs.getBoolean("HIDE_EXPLAINATION_" + type, false)) {
                    if (!permissionExplainDialogShown) {
                        permissionExplainDialogShown = true;
                        String title = this.getString(R.string.permTitle);
                        String btnOK = this.getString(R.string.permBtnOk);
                        String btnNO = this.getString(android.R.string.cancel);

                        if (id == 960004){ // 960004 => ACCESS_BACKGROUND_LOCATION
                            title = this.getString(R.string.permTitleBackgroundLocation);
                            btnOK = this.getString(R.string.permBtnOk2 );
                            btnNO = this.getString(R.string.permBtnNo2);
                        }
                        // On OK, a system request already in progress makes this one go into the
                        // queue. Otherwise the permission is requested with id as the request
                        // code.
                        GenericConfirm.getInstance().Confirm(act, title, msg, btnOK, btnNO, new Runnable() {
                                    public void run() {
                                        permissionExplainDialogShown = false;
                                        if (!permissionRequestDialogShown) {
                                            permissionRequestDialogShown = true;
                                        } else {
                                            // a request dialog is already shown, queue this one
                                            if (!requirePermissionReCheck.containsKey(id)) {
                                                requirePermissionReCheck.put(id, new PRequest(act, type, id, msg));
                                            }
                                            return;
                                        }

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // For storage, only the missing ones of read and write
                                            // are requested. From API 33 nothing is requested, and
                                            // permissionRequestDialogShown stays set until
                                            // checkMorePermissions clears it.
                                            if (!type.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                act.requestPermissions(new String[]{type}, id);
                                            }else{
                                                if (Build.VERSION.SDK_INT < 33) {
                                                    boolean readGranted = act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                                    boolean writeGranted = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                                    if (!readGranted && !writeGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
                                                    } else if (!readGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, id);
                                                    } else if (!writeGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                },
                                new Runnable() {
                                    public void run() {
                                        // refusing background location still starts logging
                                        if (id == 960004) {
                                            GPSLoggerActivity.this.startLogging(false);
                                        }
                                        // Cancel closes the explanation and moves on to the next
                                        // queued check.
                                        permissionExplainDialogShown = false;
                                        checkMorePermissions();
                                    }
                                }, false, false
                        );
                    } else { // is permission explain dialog is shown.
                        if (!requirePermissionReCheck.containsKey(id)) {
                            requirePermissionReCheck.put(id,new PRequest(act,type, id,msg));
                        }
                    }
                }
            } else {
                if (!permissionRequestDialogShown && !permissionExplainDialogShown) {
                    // continue with the queue only when no dialog is shown
                    checkMorePermissions();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] perms, int[] results) {
        super.onRequestPermissionsResult(id, perms, results);
        switch (id) {
            case 960001: // fine loc
            case 960002: // coarse loc
            case 960003: // location extra commands
                // These codes request a single permission, so only results[0] matters.
                if (results.length>0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    _logger.callGpsReInit();
                }
                break;

            case 960004: // bg loc
                // start logging whatever the user chose
                this.startLogging(false);

                break;

            case 960016: // foreground service
                if (results.length>0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    _logger.callGpsReInit();
                }
                break;

            case 960006: // read/write fs
                // Read and write must both come back granted in one two-entry result.
                if (results.length==2 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // IOUtils is rebuilt so it is set up again with the storage access just
                        // granted.
                        IOUtils.clearInstance();
                        IOUtils.initInstance(this, this._prefs);
                        boolean canWriteExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (canWriteExternal) {
                            OsmMapAndThemeCopier.initOSMPathOnExternalStorage(this._prefs);
                        }
                    }
                }
                break;

            case 960024: //read fs for openandromap import
            case 960025: //read fs for rt import
                if (results.length==2 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                    // The import is resumed with the Uri saved before the request.
                    if (this.mPendingPermissionData != null) {
                        if (id == 960024) {
                            importOpenandromap(this.mPendingPermissionData);
                        } else if (id == 960025) {
                            importData(this.mPendingPermissionData);
                        }
                    }
                }else{
                    // Dropped on denial so a later grant cannot import a stale Uri.
                    this.mPendingPermissionData = null;
                }
                break;
        }
        // check if we should no longer ask again for this permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (results.length > 0) {
                // Only the first permission of a request is judged for hiding its explanation.
                if (results[0] == PackageManager.PERMISSION_DENIED && perms.length > 0) {
                    String perm = perms[0];
                    if (perm != null && perm.length() > 0) {
                        try {
                            if (!shouldShowRequestPermissionRationale(perms[0])) {
                                // the permission was rejected with "don't ask again",
                                // so stop showing the explanation for it
                                _prefs.setBoolean("HIDE_EXPLAINATION_" + perms[0], true);
                            }

                        } catch (Throwable x) {
                            // do ignore errors!
                        }
                    }
                }
            }
        }

        checkMorePermissions();
    }

    /**
     * Clears the request flag and replays one queued check on the UI thread. That check may queue
     * itself again if a dialog opens in the meantime. With an empty queue, the setup wizard shows
     * when it is flagged and this is not a test device.
     */
    private void checkMorePermissions() {
        permissionRequestDialogShown = false;
        if (requirePermissionReCheck != null && requirePermissionReCheck.size() > 0) {
            int k = requirePermissionReCheck.keySet().iterator().next();

            final PRequest r = requirePermissionReCheck.remove(k);

            runOnUiThread(() ->checkSinglePermission(r.act, r.type, r.id, r.msg));

            // after all requests show the first run / setup wizzard.
        }else if (this.mShowSetupWizzardAfterPermissionCheck && !BaseApp.isTestDevice(this)){
            showSetupWizzard();
        }
    }

    private void triggerAlarm() {
        // The sound source falls back from notification to alarm to ringtone.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        try {
            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, alarmSound);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With alarm volume at zero, nothing plays and the player is never started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();

                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mMediaPlayer.stop();
                        }
                    }, 1000 * 60); // 1 min

                }

            }
        } catch (Exception x) {
            Log.d("GPSLoggerActivity", "", x);
        }
    }

    public void checkForNavOverlayAndStatusBarVisibility(){
        // Both overlays are hidden first and shown again only when they apply. The next-turn
        // overlay needs a navigation path and _p_showNextNaviTurn. The container controls show on
        // a timeout only for a path without turn-by-turn info.
        runOnUiThread(() -> {
            this.lOverlayNavi.setVisibility(View.GONE);
            lNavOverlayContainer.setVisibility(View.GONE);
            if (_logger != null) {
                final Path naviPath = _logger.getNavigationPath();
                if (naviPath != null) {
                    if (_logger._p_showNextNaviTurn) {
                        this.lOverlayNavi.setVisibility(View.VISIBLE);
                    }
                    if (!naviPath.hasTurnByTurnNavInfo()) {
                        lNavOverlayContainer.showControlsWithTimeout();
                    }
                }
            }

            // The status bar is restored only if it was not auto-hidden and mStatusBarVisible is
            // set.
            if (!_logger._statusBarWasAutoHided) {
                if (mStatusBarVisible) {
                    setStatusBarVisibility(true);
                }
            }
        });
    }


    // ----------------------------------------------------------------
    // -- IMPORT externel DATA
    // ----------------------------------------------------------------
    private boolean checkFileSystemAccess(int requestCode, final Uri data){
        // Storage permissions are checked only on API 23 to 32; on other levels this returns true
        // without checking. A false result means the import resumes from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {

            boolean canReadExternal = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean canWriteExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (!canReadExternal || !canWriteExternal) {
                // Saved before the request so the result handler can resume the import.
                this.mPendingPermissionData = data;
                // launch the permission request, if we do *not* have permissions, because we need files acess
                checkSinglePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, this.getString(R.string.permMsgREAD_EXTERNAL_STORAGE));
                return false;
            }
        }
        return true;
    }

    private void importOpenandromap(final Uri data){
        // The request codes 960024 and 960025 lead the result handler back to this import or to
        // importData.
        if (this.checkFileSystemAccess(960024, data)) {
            this.mPendingPermissionData = null;
            String filePathFull = data.getPath();
            String filePathFull2 = data.getHost();
            if (filePathFull != null && ContextUtils.getOsmMapPath(_prefs) != null) {
                Uri uri;
                // For a non-http scheme, host and path are joined into an https path. For example,
                // host "h" with path "/a/b.map" gives path "h/a/b.map" and file name "b.map".
                if (!data.getScheme().toLowerCase().contains("http")) {
                    uri = new Uri.Builder().scheme("https").path(filePathFull2 + filePathFull).build();
                } else {
                    uri = data;
                }
                DownloadManager.Request request = new DownloadManager.Request(uri);
                List<String> segments = uri.getPathSegments();
                // The last path segment becomes the file name in the public Downloads folder.
                String filename = segments.get(segments.size() - 1);
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setVisibleInDownloadsUi(true);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Long.MIN_VALUE marks an enqueue that failed, so no id is stored.
                long dlid = Long.MIN_VALUE;
                try {
                    dlid = dm.enqueue(request);
                } catch (SecurityException x) {
                    final String m = x.getMessage();
                    if (mHandler != null) {
                        mHandler.postDelayed(() -> Toast.makeText(getApplicationContext(), "Could not Start DL:\n" + m, Toast.LENGTH_LONG).show(), 500);
                    }
                }
                if (dlid != Long.MIN_VALUE) {
                    // Every enqueued download id is added to the "dlmdlids" long set preference.
                    Set<Long> ids = this._prefs.getLongSet("dlmdlids");
                    ids.add(dlid);
                    this._prefs.setLongSet("dlmdlids", ids);
                    if (mHandler != null) {
                        // The toast is posted 500 ms later instead of shown at once.
                        mHandler.postDelayed(() -> Toast.makeText(getApplicationContext(), R.string.startmapdownload, Toast.LENGTH_LONG).show(), 500);
                    }
                }
            }
        }
    }




}
