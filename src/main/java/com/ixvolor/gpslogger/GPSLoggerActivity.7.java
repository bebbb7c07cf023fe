package com.ixvolor.gpslogger;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.IOUtilsPreApi30;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();
    //
    private boolean mShowSetupWizzardAfterPermissionCheck = false;

    /**
     * Request codes 4711 to 4714 belong to the TTS data check and the Di2, treadmill and rowing
     * setups. Any other code does nothing beyond the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // TTS check
        if ((requestCode == 4711)) {
            //
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                //
                _prefs.setTTSEnabled(true);
                TTSPlayBack.init(this);
                return;
            }
            //
            _prefs.setTTSEnabled(false);
            return;
        }
        // Di2 setup
        if (requestCode == 4712) {
            // On success, setup continues at step 04. Otherwise the user can retry the Bluetooth
            // step 03 or go back to the open menu.
            if (resultCode == Activity.RESULT_OK) {
                //
                di2SetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.di2_004_T), getString(R.string.di2_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            di2SetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
        // treadmill setup
        if (requestCode == 4713) {
            if (resultCode == Activity.RESULT_OK) {
                //
                tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.tmill_004_T), getString(R.string.tmill_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            tMillSetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
        // rowing setup
        if (requestCode == 4714) {
            if (resultCode == Activity.RESULT_OK) {
                //
                rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.rowing_004_T), getString(R.string.rowing_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            rowingSetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
    }

    /*
     * ############################################################################################
     */
    private void checkOnStartup() {
        final long tmCurrent = System.currentTimeMillis();
        //
        if (!_prefs.isHighlander() || !checkForHighlander()) {
            //
            if (tmCurrent > 1801350000000L) {
                final int msgid = BaseApp.isBlackBerry ? R.string.expireMsgBB : R.string.expireMsg;
                //
                GenericConfirm.getInstance().Confirm(this, R.string.expireTit, msgid, R.string.expireOk, R.string.backup_backup, () -> {
                    if (BaseApp.isBlackBerry) {
                        try {
                            final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B00L9GLGGQ"));
                            startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                        }
                    } else {
                        final String pn = getPackageName();
                        try {
                            // The market scheme is tried first. If no activity handles it, the
                            // https store page is opened instead.
                            final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pn));
                            startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pn));
                                startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The app is killed after the store attempt, whether or not an activity could
                    // be started.
                    GPSLoggerApp.kill(GPSLoggerActivity.this);
                }, () -> {
                    // The alternative starts an instant backup and closes this activity.
                    Intent i = new Intent(GPSLoggerActivity.this, BackupActivity.class);
                    i.setPackage(GPSLoggerActivity.this.getPackageName());
                    i.putExtra("instant", "backup");
                    startActivity(i);
                    GPSLoggerActivity.this.finish();
                });
                _prefs.setHighlander(true);
            } else if ((tmCurrent + 1000L * 60 * 60 * 24 * 28) > 1801350000000L) {
                if (BaseApp.isBlackBerry) {
                    Toast.makeText(GPSLoggerActivity.this, getText(R.string.expireSoonBB), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GPSLoggerActivity.this, getText(R.string.expireSoon), Toast.LENGTH_LONG).show();
                }
                _prefs.setHighlander(true);
            } else {
                _prefs.setHighlander(false);
            }
        }
        //
        final boolean isInitialStart = _prefs.isInitialStart();
        final boolean isAfterARestoredBackup = _prefs.isAfterARestoredBackup();
        // check for expired strava tokens (not on the first start)
        if (!isInitialStart) {
            if ((!BaseApp.isTestDevice(this)) && (null != mHandler)) {
                mHandler.postDelayed(() -> {
                    // check if strava token is expired
                    UploadUtil.checkIfPossibleExistingStravaTokenIsExpired(GPSLoggerActivity.this, AsyncTask.SERIAL_EXECUTOR);
                    //
                }, (int) (Math.random() * 5000));
            }
            // check if db needs to be synced
            final long LastDbsyncTimestamp = _prefs.getLastDbSyncTs();
            // 24 * 3600 * 1000 = 86,400,000 ms, one day.
            if ((LastDbsyncTimestamp + 24 * 3600 * 1000) < tmCurrent) {
                //
                final int dinit = LastDbsyncTimestamp == -2 ? (int) (2500) : (int) (1000 * 30);
                //
                if (null != mHandler) {
                    mHandler.postDelayed(() -> PathManagerActivity.checkAllFilesInDb(_logger, null), dinit);
                }
            }
        }
        //
        if (!BaseApp.isTestDevice(this)) {
            if (isInitialStart) {
                // the first welcome text
                final String title = getString(R.string.welcomeInfoT1);
                List<Object> flist = new ArrayList<>();
                flist.add(new Object[]{String.format(getString(R.string.welcomeInfoT2), BaseApp.appVersion), false, true});
                flist.add(getString(R.string.welcomeInfoL1));
                flist.add(getString(R.string.welcomeInfoL2));
                flist.add(getString(R.string.welcomeInfoL3));
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL5));
                final Button privacypolice = new Button(this);
                privacypolice.setText(getString(R.string.welcomeInfoLShowPrivacyPolicyBtn));
                privacypolice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent i = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                            i.setPackage(GPSLoggerActivity.this.getPackageName());
                            i.putExtra(":android:show_fragment", SettingsActivity.SettingsPrivacyPolicyFull.class.getName());
                            i.putExtra(":android:no_headers", true);
                            startActivity(i);
                        } catch (Exception ex) {
                            //
                        }
                    }
                });
                flist.add(privacypolice);
                //
                flist.add("---");
                flist.add(getString(R.string.disclaimerT));
                flist.add(getString(R.string.disclaimerL1));
                flist.add(getString(R.string.disclaimerL2));
                flist.add(getString(R.string.disclaimerL3));
                //
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL4));
                final Button everythingisok = new Button(this);
                everythingisok.setText(getString(R.string.welcomeInfoL4Btn));
                everythingisok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/gpsl/manual.html"));
                            GPSLoggerActivity.this.startActivity(myIntent);
                        } catch (Exception ex) {
                            //
                        }
                    }
                });
                flist.add(everythingisok);
                //
                final View view = TextLineViewProvider.getView(this, flist);
                view.setPadding(10, 5, 10, 5);
                // now show
                GenericConfirm.getInstance().Info(this, title, view, null,
                        () -> {
                            // and here -  show the set up wizard
                            _prefs.setLastUsedVersion(BaseApp.appVersion);
                            // The version and the first-start flag are stored only when the
                            // welcome dialog is closed. If it is closed early, the welcome appears
                            // again next time.
                            _prefs.clearIsInitialStartFlag();
                            //
                            mShowSetupWizzardAfterPermissionCheck = true;
                            checkRequiredPermissions(null);
                        });
                // Returning here skips the version, backend, essential-settings and SDK 30 checks
                // on a first start.
                return;
            } else {
                // compare versions and show only new version info
                checkRequiredPermissions(null);
                //
                checkIfTtsIsAvailable();
                //
                checkDeviceChange();
                //
                final String currentVersion = _prefs.getLastUsedVersion();
                // Version info is shown only when a stored version exists and differs, ignoring
                // case. The return defers the backend and essential-settings checks to the
                // dialog's OK handler.
                if (!TextUtils.isEmpty(currentVersion) && (BaseApp.appVersion != null) && !currentVersion.equalsIgnoreCase(BaseApp.appVersion)) {
                    checkForUpdatesAndShowNewVersionInfo(currentVersion);
                    return;
                }
            }
            //
            if (_prefs.reqLoc()) {
                checkBackendStatus();
            }
            //
            final long installedTimestamp = _prefs.getInstallationTs();
            // The 14-day window still fits in an int: 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms.
            // An installation timestamp of -1 is treated as unknown and never opens the window;
            // only a restored backup does then.
            if (isAfterARestoredBackup || (installedTimestamp > -1 && (installedTimestamp + 1000 * 60 * 60 * 24 * 14) > tmCurrent)) {
                // handle essential setting once again
                verifyEssentialSettings();
                //
                if (isAfterARestoredBackup) {
                    _prefs.clearIsAfterARestoredBackupFlag();
                }
            }
            //
            if (!IOUtils.isSDK30BuildOrMoveCompleted(_prefs) && !_prefs.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", false)) {
                showRequestDirMoveCauseOfSDK30();
            }

        } else {
            // On test devices the move is marked as completed and no dialogs are shown. This sets
            // a different key from the one checked above.
            _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED", true);
            IOUtils.getInstance().resetSync();
            //
            checkRequiredPermissions(null);
            //
            checkIfTtsIsAvailable();
            //
            checkDeviceChange();
        }
    }

    private void checkForUpdatesAndShowNewVersionInfo(final String _lastusedAppversion) {
        // old styled version based behaviour
        boolean tokenInvalid = false;
        boolean isUpdateFromPrio28 = false;
        //
        if (_lastusedAppversion.startsWith("1.")) {
            final int MajorVersion = Integer.parseInt(_lastusedAppversion.substring(2, 3));
            final int MinorVersion = Integer.parseInt(_lastusedAppversion.substring(4, 5));
            if ((MajorVersion < 6) || (_lastusedAppversion.startsWith("1.6.0")) || (_lastusedAppversion.startsWith("1.6.1")) || (_lastusedAppversion.startsWith("1.6.2")) || (_lastusedAppversion.startsWith("1.6.3"))) {
                // delete remembered map data provider
                _prefs.removeString(R.string.PKEY_OMD_PROVIDER);
                MapTileProviderFactory.getInstance().deleteMapDataProviderList();
            }
            if ((MajorVersion <= 8) || (_lastusedAppversion.startsWith("1.9.0.0")) || (_lastusedAppversion.startsWith("1.9.0.1")) || (_lastusedAppversion.startsWith("1.9.0.2")) || (_lastusedAppversion.startsWith("1.9.0.3")) || (_lastusedAppversion.startsWith("1.9.0.4")) || (_lastusedAppversion.startsWith("1.9.0.5"))) {
                // delete remembered map data provider
                _prefs.removeString(R.string.PKEY_OMD_PROVIDER);
                MapTileProviderFactory.getInstance().deleteMapDataProviderList();
            }
            if ((MajorVersion <= 8) || (MajorVersion == 9 && MinorVersion <= 0)) {
                // delete unneeded setting from older version
                final String pkey = getString(R.string.PKEY_PREFEXTSDCARD);
                _prefs.getBoolean(pkey, false);
                _prefs.removePrefKey(pkey);
            }
            // delete old deprecated channels
            if (MajorVersion == 9 && MinorVersion > 5 && MinorVersion < 9 && Build.VERSION.SDK_INT >= 26) {
                BaseApp.deleteOldChannelInfo(this);
            }
        }
        // new styled version based behaviour
        final String[] temp = _lastusedAppversion.split("\\.");
        if (temp.length == 4) {
            final int[] currentAppVersion = new int[]{Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3])};
            // invalidate gmailToken if needed
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 6)) {
                if (!TextUtils.isEmpty(_prefs.getString(R.string.PKEY_GMAILTOKEN, ""))) {
                    _logger.invalidateGMailToken();
                    tokenInvalid = true;
                }
            }
            // load changed osm maps
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 12)) {
                BufferedImageIO.getInstance().purgeOSMMaps();
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 108)) {
                // The returned set is changed in place and then written back.
                final Set<String> activeViews = _prefs.getUserActiveViews();
                if (!activeViews.contains("16")) {
                    activeViews.add("16");
                    _prefs.setUserActiveViews(activeViews);
                }
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 110)) {
                final Set<String> activeViews = _prefs.getUserActiveViews();
                if (!activeViews.contains("17")) {
                    activeViews.add("17");
                }
                if (!activeViews.contains("18")) {
                    activeViews.add("18");
                }
                if (!activeViews.contains("19")) {
                    activeViews.add("19");
                }
                if (!activeViews.contains("20")) {
                    activeViews.add("20");
                }
                _prefs.setUserActiveViews(activeViews);
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 119)) {
                // View 21 is added only when UUID scanning is enabled.
                final boolean scbtuuidSetting = _prefs.getBoolean(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
                if (scbtuuidSetting) {
                    final Set<String> activeViews = _prefs.getUserActiveViews();
                    if (!activeViews.contains("21")) {
                        activeViews.add("21");
                    }
                    _prefs.setUserActiveViews(activeViews);
                }
            }
            // fix renamed settings
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 128)) {
                // The key name is kept as byte values and is used as it stands.
                final String obfuscated = new String(new byte[]{115, 99, 97, 110, 85, 85, 73, 68, 48, 120, 70, 68, 54, 70});
                // A true value is carried over to the current key. The old key is removed either
                // way.
                if (_prefs.contains(obfuscated)) {
                    if (_prefs.getBoolean(obfuscated, false)) {
                        _prefs.setBoolean(getString(R.string.PKEY_SCANBTLEUUID), true);
                    }
                    _prefs.removePrefKey(obfuscated);
                }
            }
            // check for sdk 30 related requirements
            isUpdateFromPrio28 = ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 176))
                    && !_prefs.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", false);
            // move files from old data dir to the new media dir
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 204)) {
                if (null != mHandler) {
                    // The file move starts 500 ms later on the handler.
                    mHandler.postDelayed(() -> IOUtilsPreApi30.moveShareFilesFromOldDATADirToNewMEDIADir(), 500);
                }
            }
            // switch an existing custom osm url from http to https
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 215)) {
                if (!BaseApp.isBlackBerry) {
                    final String currentUrl = _prefs.getString(R.string.PKEY_OMD_CUSTOMURLFINAL, "");
                    if (!(null == currentUrl || currentUrl.isEmpty())) {
                        if (currentUrl.toLowerCase().startsWith("http:")) {
                            // need to update provider
                            final String strippedUrl = "https" + currentUrl.substring(4);
                            _prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, strippedUrl);
                            // update current provider
                            if (null != mHandler) {
                                mHandler.postDelayed(() -> {
                                    final MapTileProviderFactory mapTileProviderFactory = MapTileProviderFactory.getInstance();
                                    if (null != mapTileProviderFactory) {
                                        mapTileProviderFactory.reInitProviderAfterCallingHome();
                                    }
                                }, 250);
                            }
                        }
                    }
                }
            }
            // remove old cache keys
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 225)) {
                // Removes every key that starts with this prefix.
                _prefs.removeAllKeys("OMDCACHEDEL_");
            }
        }
        // move a stored nav path opacity (reduced by 1) into the alpha of the nav path color
        int navipathOpa = _prefs.getInt(R.string.PKEY_NAVIPATHOPACITY);
        if (navipathOpa != -1) {
            int navipathColor = _prefs.getInt(R.string.PKEY_COLORNAVI);
            // A color of -1 means none is stored, so the default color resource is used.
            if (navipathColor == -1) {
                navipathColor = Color.parseColor(getString(R.string.DVAL_COLORNAVI));
            }
            navipathOpa -= 1;
            final int energizedColor = Color.argb(navipathOpa, Color.red(navipathColor), Color.green(navipathColor), Color.blue(navipathColor));
            _prefs.removeString(R.string.PKEY_NAVIPATHOPACITY);
            _prefs.setIntByKeyResId(R.string.PKEY_COLORNAVI, energizedColor);
        }
        // update the builtin themes
        updateThemesAsync();
        //
        final boolean gmailTokenInvalid = tokenInvalid;
        final boolean SDK30Update = isUpdateFromPrio28;
        // setting and finally showing the version info dialog
        DialogInterface.OnClickListener onClickHandler = (dialog, which) -> {
            // update to latest version
            _prefs.setLastUsedVersion(BaseApp.appVersion);
            // enable location updates of this app
            _prefs.setLocationReq(true);
            // At most one follow-up dialog is chosen: a token refresh wins over the SDK 30 move.
            // Essential settings are checked only when neither applies.
            if (gmailTokenInvalid) {
                showGMailTokenRefreshRequired();
            } else if (SDK30Update) {
                showRequestDirMoveCauseOfSDK30();
            } else {
                // here check for essential setting
                verifyEssentialSettings();
            }
            // Runs after the chosen follow-up, whichever branch was taken. The early return in
            // checkOnStartup skipped this call.
            checkBackendStatus();
        };
        //
        AlertDialog alertDlg = new AlertDialog.Builder(this).create();
        AsyncTask<AlertDialog, Void, AlertDialog> async;
        async = new AsyncTask<AlertDialog, Void, AlertDialog>() {
            @Override
            protected void onPostExecute(AlertDialog _result) {
                try {
                    // Any failure to show the dialog is ignored.
                    _result.show();
                } catch (Throwable u) {
                    //
                }
            }

            @Override
            protected AlertDialog doInBackground(AlertDialog... _alertDlg) {
                //
                List<Object> flist = new ArrayList<>();
                flist.add(new Object[]{String.format(getString(R.string.welcomeInfoT2), BaseApp.appVersion), false, true});
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL5));
                final Button privacypolice = new Button(GPSLoggerActivity.this);
                privacypolice.setText(getString(R.string.welcomeInfoLShowPrivacyPolicyBtn));
                privacypolice.setOnClickListener(view -> {
                    try {
                        Intent i = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                        i.setPackage(GPSLoggerActivity.this.getPackageName());
                        i.putExtra(":android:show_fragment", SettingsActivity.SettingsPrivacyPolicyFull.class.getName());
                        i.putExtra(":android:no_headers", true);
                        startActivity(i);
                    } catch (Exception ex) {
                        //
                    }
                });
                flist.add(privacypolice);
                //
                flist.add("---");
                flist.add(new Object[]{getString(R.string.updateInfoM), false, true});
                flist.add(new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM05)));
                flist.add(new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM04)));
                //
                final View view = TextLineViewProvider.getView(GPSLoggerActivity.this, flist);
                view.setPadding(10, 5, 10, 5);
                _alertDlg[0].setTitle(getString(R.string.updateInfoT));
                // Not cancelable, so the last used version can only be stored through the OK
                // button.
                _alertDlg[0].setCancelable(false);
                _alertDlg[0].setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok), onClickHandler);
                _alertDlg[0].setIcon(android.R.drawable.ic_dialog_info);
                _alertDlg[0].setView(view);
                return _alertDlg[0];
            }
        };
        // Runs on the thread pool executor, so it does not queue behind tasks on the serial
        // executor. The dialog is shown in onPostExecute.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, alertDlg);
    }

    /**
     * Checks battery optimization first, then the web domains.
     */
    private void verifyEssentialSettings() {
        checkBatteryOptimizationSetting();
        verifyWebDomains();
    }

    private void checkBatteryOptimizationSetting() {
        // Battery optimization exemptions exist only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        final PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
        final String name = getPackageName();
        if (!pwrm.isIgnoringBatteryOptimizations(name)) {
            // A refusal the user gave earlier is respected, and the dialog is not shown again.
            if (_prefs.userResponseGetDisableBatteryOptimization()) {
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GPSLoggerActivity.this);
            builder.setTitle(R.string.batteryOptimizationTitle);
            builder.setMessage(R.string.batteryOptimizationMessage);
            builder.setOnCancelListener(dialog -> {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            });
            androidx.appcompat.app.AlertDialog dlg = builder.create();
            //
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.batteryOptimizationYes), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable f) {
                }
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + name));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("GPSLoggerActivity", "" + e.getMessage());
                }
            });
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.batteryOptimizationNo), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable f) {
                }
                // Only the No button stores the refusal. Cancel and back leave it unset, so the
                // question comes back.
                _prefs.userResponseSetDisableBatteryOptimization(true);
            });
            dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getText(android.R.string.cancel), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            });
            try {
                dlg.show();
            } catch (Throwable g) {
            }
        }
    }
}
