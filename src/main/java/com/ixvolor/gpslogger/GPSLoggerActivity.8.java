package com.ixvolor.gpslogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import com.ixvolor.gpslogger.io.CopyService;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.io.mail.GMailGateway;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.tasks.CheckBackendStatus;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import java.io.File;
import java.util.Set;

/**
 * Main activity. It also listens for shared preference changes. Its setup wizards chain dialogs,
 * and every way out of them ends in the overflow menu hint.
 */
public class GPSLoggerActivity
        extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private DataLogger _dataProviderService;
    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();
    private boolean mShowSetupWizzardAfterPermissionCheck;

    /**
     * View pager container; only element {@code [0]} is used here.
     */
    private MyViewPager mViewPagerContainer[];
    /**
     * Flag which is set to true by {@link #requestVtmMapReInitBmpLayers()}
     * to indicate that the map type sub menu needs to be refreshed.
     */
    protected boolean mRefreshMapTypeSubMenu;

    /**
     * Sets the highlander flag and checks whether a marker file
     * exists in the import root directory.
     * @return true if this file is present, false otherwise
     */
    private boolean checkForHighlander() {
        _prefs.setHighlander(true);
        try {
            final byte[] bytes =
                    new byte[] {0x57, 0x68, 0x6F, 0x57,
                                0x68, 0x61, 0x6E, 0x74,
                                0x73, 0x54, 0x6F, 0x4C,
                                0x69, 0x76, 0x65, 0x46,
                                0x6F, 0x72, 0x65, 0x76,
                                0x65, 0x72, 0x2E, 0x71,
                                0x75, 0x65, 0x65, 0x6E };
            final File f = new File(IOUtils.getInstance().getImportRootDir(),
                    new String(bytes));
            return f.exists();
        } catch(Throwable t) {
            return false;
        }
    }
    /**
     * Stores the device id and compares it with the stored one on later runs.
     * After a device change the treadmill speed setting is reset. A GMail token
     * that is not bound to this device is removed and the e-mail settings are
     * opened to re-init it.
     */
    private void checkDeviceChange() {
        final String lastDeviceID = _prefs.getString(
                "lastDeviceId", null);
        // A first run (no stored id) counts as a device change in the same way as a different id.
        // The ids are compared ignoring case.
        if(lastDeviceID == null || !lastDeviceID.equalsIgnoreCase(
                BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken())) {
            _prefs.setBoolean(
                    getString(R.string.PKEY_TREADMILL_ENABLE_SPEED),
                    false);
            _prefs.setString("lastDeviceId",
                    BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken());
        }
        //only trigger if user was already logged in
        final String refreshToken = _prefs.getString(
                R.string.PKEY_GMAILTOKEN, null);
        String deviceId = _prefs.getString(
                R.string.PKEY_GMAILTOKEN_DEVICEID, null);
        // Binding and invalidation are only done when a token is stored, so a user who never
        // logged in is not sent to the e-mail settings.
        if(!TextUtils.isEmpty(refreshToken)) {
            if(TextUtils.isEmpty(deviceId)) {
                try {
                    final AccountManager am = AccountManager.get(this);
                    String mailAdr = _prefs.getString(
                            R.string.PKEY_GMAILUSER, "");
                    Account acc = null;
                    // Only a Google account whose name exactly matches the stored mail user binds
                    // the token to this device. Without a match the id stays empty, and the token
                    // is dropped below.
                    for(final Account account : am.getAccountsByType(
                            "com.google")) {
                        if(account.name.equals(mailAdr)) {
                            acc = account;
                            break;
                        }
                    }
                    if(acc!=null) {
                        deviceId = BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken();
                        // A null device id is not stored. It then leads straight to token removal
                        // below.
                        if(deviceId!=null) {
                            _prefs.setString(
                                    R.string.PKEY_GMAILTOKEN_DEVICEID,
                                    deviceId);
                        }
                    }
                } catch(Exception e) {
                    Log.d("GPSLoggerActivity", "", e);
                }
            }
            // A missing id, or one that differs from the current device id, removes the token, its
            // expiry and its device binding. The e-mail settings are then opened with
            // REINIT_GMAILTOKEN set.
            if(deviceId==null
                    || !deviceId.equalsIgnoreCase(BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken())) {
                _prefs.removeString(R.string.PKEY_GMAILTOKEN);
                _prefs.removeString(R.string.PKEY_GMAILEXPIRETIME);
                _prefs.removeString(R.string.PKEY_GMAILTOKEN_DEVICEID);
                final Intent intent = new Intent(this,
                        SettingsActivity.class);
                // Restricts the intent to this app's own package.
                intent.setPackage(getPackageName());
                // The PreferenceActivity extras open the e-mail fragment directly, without the
                // header list.
                intent.putExtra(
                        ":android:show_fragment",
                        SettingsActivity.Settings07EmailConnect.class.getName());
                intent.putExtra(
                        ":android:no_headers",
                        true);
                intent.putExtra("REINIT_GMAILTOKEN", true);
                startActivity(intent);
            }
        }
    }
    /**
     * Written in the synchronized method, but reset from the task callback outside the lock. Being
     * volatile makes the reset visible to the next caller.
     */
    private volatile boolean mCheckBackendStatusIsRunning;
    /**
     * Starts a delayed backend status check unless one is already running.
     * When the check has finished, the VTM map bitmap layers are re-initialised.
     */
    private synchronized void checkBackendStatus() {
        // The flag stays set from posting until the callback runs. Calls during the 30 s delay
        // (30000 ms) and during the check itself are ignored, so at most one check is pending.
        if(mHandler!=null
             && !mCheckBackendStatusIsRunning) {
            mCheckBackendStatusIsRunning = true;
            mHandler.postDelayed(
                () -> new CheckBackendStatus(
                     () -> {
                         //callback when the check has finished
                         mCheckBackendStatusIsRunning = false;
                         requestVtmMapReInitBmpLayers();
                     }
                )
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR),
                30000);
        }
    }
    /**
     * Marks the map type sub menu for refresh and re-initialises the
     * bitmap layers of the VTM map in the background.
     */
    public void requestVtmMapReInitBmpLayers() {
        // Set even when no VTM map is shown, so the sub menu is still refreshed later.
        mRefreshMapTypeSubMenu = true;
        if(mViewPagerContainer!=null) {
            // Only the first pager is consulted.
            final AbstractBaseView aView = mViewPagerContainer[0].getMap();
            if(aView!=null && (aView instanceof VtmMapView)) {
                new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ((VtmMapView)aView).reInitBitmapLayers();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }
    private void updateThemesAsync() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                final BufferedImageIO bi = BufferedImageIO.getInstance();
                if(bi!=null) {
                    bi.reInitOSMMaps();
                }
            }
            @Override
            protected Void doInBackground(Void... voids) {
                final String themeDir = _prefs.getString(
                        R.string.PKEY_OSM_THEMEDIR, null);
                if(themeDir!=null) {
                    final File f = new File(themeDir);
                    // Without an existing, writable theme directory nothing is deleted or copied,
                    // but the maps are still re-initialised.
                    if(f.exists() && f.canWrite()) {
                        // The four theme files are removed before copying, each in its own try, so
                        // one failed delete does not stop the others or the copy.
                        try {
                            IOUtils.deleteFile(new File(f, "Elevate.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elevate-2x.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elements.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elements-2x.xml"));
                        } catch(Exception e) {}
                        OsmMapAndThemeCopier.copyOSMMapAndThemeInt(
                                GPSLoggerActivity.this, null, f);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * If this is not an SDK 30 build, asks which data directories should be
     * moved and starts the {@link CopyService} for them. Otherwise the move
     * is marked as completed.
     */
    private void showRequestDirMoveCauseOfSDK30() {
        // On an SDK 30 build no dialog is shown and the move is marked as done at once.
        if (!IOUtils.isSDK30Build()) {
            // Example: at a density of 2.0 this is 20 px, so the list gets 40 px left and right
            // padding and 10 px top and bottom padding.
            final int d10dpPx =
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                            getResources().getDisplayMetrics());
            final ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
            final LinearLayout vll = new LinearLayout(this);
            vll.setPadding(
                    d10dpPx*2  /*left*/,
                    d10dpPx/2                   /*top*/,
                    d10dpPx*2   /*right*/,
                    d10dpPx/2);                       /*bottom*/
            vll.setOrientation(LinearLayout.VERTICAL);

            final TextView tv = new TextView(this);
            tv.setText(R.string.sdk30moveMsg);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    0,
                    0,
                    0,
                    0);
            tv.setLayoutParams(params);

            final CheckBox osmCBox = new CheckBox(this);
            osmCBox.setText(R.string.sdk30moveCheckOsm);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    d10dpPx     /*left*/,
                    d10dpPx*2/*top*/,
                    d10dpPx*2 /*right*/,
                    d10dpPx);                       /*bottom*/
            osmCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            osmCBox.setLayoutParams(params);
            osmCBox.setChecked(true);

            final CheckBox backupCBox = new CheckBox(this);
            backupCBox.setText(R.string.sdk30moveCheckBackup);
            //the layout params object is shared with osmCBox
            params.setMargins(
                    d10dpPx     /*left*/,
                    0/*top*/,
                    d10dpPx*2 /*right*/,
                    d10dpPx);                       /*bottom*/
            backupCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            backupCBox.setLayoutParams(params);
            backupCBox.setChecked(true);

            final CheckBox imexportCBox = new CheckBox(this);
            imexportCBox.setText(R.string.sdk30moveCheckImExport);
            //using same layout params like backupCBox
            imexportCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            imexportCBox.setLayoutParams(params);
            imexportCBox.setChecked(true);

            vll.addView(tv);
            vll.addView(osmCBox);
            vll.addView(backupCBox);
            vll.addView(imexportCBox);
            scrollView.addView(vll);
            final String info = getString(R.string.sdk30moveTit);
            GenericConfirm.getInstance().Confirm(this, scrollView, info,
                    null, null, null,
                    () -> {
                        // With no box checked, confirming does nothing. Neither the running flag
                        // nor the completed flag is set then.
                        if(osmCBox.isChecked()
                                || backupCBox.isChecked()
                                || imexportCBox.isChecked()) {
                            // The running flag is stored before the service starts.
                            _prefs.setBoolean(
                                    "DATA_DIR_MOVEING_IS_RUNNING",
                                    true);

                            final Intent intent = new Intent(this, CopyService.class);
                            intent.setPackage(getPackageName());
                            intent.putExtra("api30Move", true);
                            intent.putExtra("osm", osmCBox.isChecked());
                            intent.putExtra("backup", backupCBox.isChecked());
                            intent.putExtra("imexport", imexportCBox.isChecked());
                            startService(intent);
                        }
                    },
                    () -> _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", true),
                    false, false);
        } else {
            _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", true);
        }
    }
    private void showGMailTokenRefreshRequired() {
        final String title = getString(R.string.updateGmailTokenInfoT).toString();
        final String msg = getString(R.string.updateGmailTokenInfoM).toString();
        GenericConfirm.getInstance()
                .Info(this, title, msg, null,
                        new Runnable() {
                            public void run() {
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        final String mailAdr = _prefs.getString(
                                                R.string.PKEY_GMAILUSER,
                                                "");
                                        //check the updated token by sending a test mail
                                        if(GMailGateway.sendGMailApiTestMail(
                                                mailAdr,
                                                _prefs.getString(
                                                        R.string.PKEY_GMAILTOKEN,
                                                        ""),
                                                GPSLoggerActivity.this.getText(
                                                        R.string.testEmailSubject)
                                                        .toString(),
                                                GPSLoggerActivity.this.getText(
                                                        R.string.testGmailTokenEmailBody)
                                                        .toString(),
                                                mailAdr)) {
                                            _logger.showToast(
                                                    getText(R.string.testEmailSendCheckInbox),
                                                    Toast.LENGTH_LONG);
                                        } else { //token invalid
                                            // A failed test mail invalidates the token. The user
                                            // is then told that a new one is needed.
                                            GPSLoggerCore.getInstance().invalidateGMailToken();
                                            _logger.showToast(
                                                    getText(R.string.needGMailToken),
                                                    Toast.LENGTH_LONG);
                                        }
                                    }
                                };
                                // r runs as the callback of the token update.
                                _logger.updateGMailToken(null,
                                        r
                                );
                            }
                        });
    }
    private Runnable getShowOpenMenuHipViewRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                final View rootView = getWindow().getDecorView().getRootView();
                if(rootView!=null) {
                    try {
                        final View va = findOverflowMenuButton((ViewGroup)rootView);
                        final View[] vs = new View[] { va };
                        final String[] a = new String[] {
                                getString(R.string.di2_001_HipT1)
                        };
                        final String[] b = new String[] {
                                getString(R.string.di2_001_HipC1)
                        };
                        new WhatsHipView.WhatsHipViewSequence(
                                GPSLoggerActivity.this,
                                (ViewGroup)rootView)
                                .setInfos(vs, a, b)
                                .showNext();
                    } catch(Exception e) {}
                }
            }
            // Depth-first search of the view tree. The first ImageView with one of the listed
            // simple class names wins. Returns null when vg is null or nothing matches.
            private ImageView findOverflowMenuButton(ViewGroup vg) {
                if(vg==null) {
                    return null;
                }
                ImageView r = null;
                final int childcount = vg.getChildCount();
                for(int i=0; i<childcount; i++) {
                    final View v = vg.getChildAt(i);
                    final String classname = v.getClass().getSimpleName();
                    // Both the simple class name and the ImageView type must match. A matching
                    // name on another view type is searched into as a ViewGroup instead.
                    if(v instanceof ImageView
                            && (classname.equals("OverflowMenuButton")
                            || classname.equals("ActionMenuView.ActionMenuChildView")
                            || classname.equals("ActionMenuView$ActionMenuChildView"))) {
                        return (ImageView)v;
                    } else if(v instanceof ViewGroup) {
                        r = findOverflowMenuButton((ViewGroup)v);
                        //break, if we have a hit down the hierachy
                        if(r!=null) {
                            return r;
                        }
                    }
                }
                return r;
            }
        };
    }

    /**
     * Shows a alert dialog from which any of the setup wizzards can be started.
     * Choosing "no thanks" or cancelling shows the overflow menu hint instead.
     */
    private void showSetupWizzard() {
        // The pending request to show the wizard after the permission check is cleared as soon as
        // the wizard is shown.
        mShowSetupWizzardAfterPermissionCheck = false;
        final String[] items
                = new String[] {
                getString(R.string.menu_uuidwizz),
                getString(R.string.menu_treadmillwizz),
                getString(R.string.menu_rowingwizz),
                getString(R.string.menu_di2wizz),
                getString(R.string.menu_nothanks)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_wizstart);
        builder.setItems(items,
                (dialog,itemNo) -> {
                    try {
                        dialog.dismiss();
                    } catch(Throwable t) {
                    }
                    // The item numbers must follow the order of the items array above. Index 4
                    // ("no thanks") shows the menu hint.
                    if(itemNo==0) {
                        uuidSetupStep01WizzardStart(false);
                    } else if(itemNo==1) {
                        tMillSetupStep01WizzardStart(false);
                    } else if(itemNo==2) {
                        rowingSetupStep01WizzardStart(false);
                    } else if(itemNo==3) {
                        di2SetupStep01WizzardStart(false);
                    } else if(itemNo==4) {
                        this.getShowOpenMenuHipViewRunnable().run();
                    }
                });
        // Back/cancel and the negative button end the same way as "no thanks": with the overflow
        // menu hint.
        builder.setOnCancelListener((dialog) -> {
            try {
                dialog.dismiss();
            } catch(Throwable t) {
            }
            getShowOpenMenuHipViewRunnable().run();
        });
        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getText(android.R.string.cancel),
                (d,w) -> {
                    try {
                        d.dismiss();
                    } catch(Throwable t) {
                    }
                    getShowOpenMenuHipViewRunnable().run();
                });
        // A failure to show the dialog is ignored. In that case neither a wizard nor the hint
        // follows.
        try {
            dialog.show();
        } catch(Throwable t) {
        }
    }

    /**
     * Asks whether the Di2 setup wizzard should be started.
     */
    private void askForDi2SetupLaunch() {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_001_T),
                getString(R.string.di2_001_Q),
                getString(R.string.di2_001_OK),
                getString(android.R.string.no),
                () -> di2SetupStep01WizzardStart(false),
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    /**
     * First step of the Di2 setup wizzard.
     */
    private void di2SetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_002_T),
                getString(R.string.di2_002_Q),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        di2SetupStep2();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        GenericConfirm.getInstance().Info(GPSLoggerActivity.this,
                                getString(R.string.di2_002_T),
                                getString(R.string.di2_002_R),
                                null,
                                getShowOpenMenuHipViewRunnable());

                    }}, false, false);
    }
    private void di2SetupStep2() {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_003_T),
                getString(R.string.di2_003_Q),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                            // The permission check is made before the Bluetooth state is read.
                            checkRequiredPermissions(
                                    "bluetooth_perm");
                        di2SetupStep03CheckBluetooth();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        GenericConfirm.getInstance().Info(GPSLoggerActivity.this,
                                getString(R.string.di2_003_T),
                                getString(R.string.di2_003_R),
                                null,
                                getShowOpenMenuHipViewRunnable());

                    }}, false, false);
    }
    private void di2SetupStep03CheckBluetooth() {
        final BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth. The wizard ends here without the
        // menu hint.
        if(mBluetoothAdapter==null) {
            GenericConfirm.getInstance().Info(this,
                    getString(R.string.di2_004_T),
                    getString(R.string.di2_004_Q),
                    null,
                    null);
            return;
        } else if(!mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                // Request code 4712 tells the Di2 enable result apart from the treadmill one
                // (4713).
                startActivityForResult(enableBtIntent, 4712);
            } catch(SecurityException se) {
                //bluetooth permission missing
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            // Bluetooth already on skips the enable request and goes straight to the last step.
            di2SetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void di2SetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                getString(R.string.di2_005_T),
                getString(R.string.di2_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(GPSLoggerActivity.this,
                                SettingsActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra(
                                ":android:show_fragment",
                                SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(
                                ":android:no_headers",
                                true);
                        // Tells the settings screen that it was opened from the Di2 wizard.
                        intent.putExtra("DI2_SETTUP_WIZZ_STEP1",
                                true);
                        startActivity(intent);
                    }
                });
    }
    /**
     * First step of the UUID setup wizzard. From API 21 on it enables
     * BLE UUID scanning, adds view 21 and starts the UUID scan.
     */
    private void uuidSetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.uuid_001_T),
                getString(R.string.uuid_001_Q),
                getString(R.string.uuid_001_OK),
                getString(R.string.uuid_001_CANCEL),
                new Runnable() {
                    @Override
                    public void run() {
                        // BLE scanning needs API 21. On older devices confirming changes nothing.
                        if(Build.VERSION.SDK_INT >= 21/*Build.VERSION_CODES.LOLLIPOP*/) {
                            checkRequiredPermissions("bluetooth_perm");
                            _prefs.setBoolean(getString(R.string.PKEY_SCANBTLEUUID),
                                    true);

                            boolean refreshGui = false;
                            //add view 21 if not active yet
                            final Set<String> activeViews =
                                    _prefs.getUserActiveViews();
                            // The active view set is changed in place and stored again. View 21 is
                            // only added once.
                            if(!activeViews.contains("21")) {
                                activeViews.add("21");
                                _prefs.setUserActiveViews(activeViews);
                                refreshGui = true;
                            }
                            // A start sub view of -1 gets view 21.
                            if(_prefs.getStartSubView1()==-1) {
                                _prefs.setString(getString(R.string.PKEY_SUBVIEW01), "21");
                                refreshGui = true;
                            }

                            //adapt layout splitting
                            if("50".equals(
                                    _prefs.getString(R.string.PKEY_MAINSCREENSPLIT, null))) {
                                _prefs.setString(
                                        getString(R.string.PKEY_MAINSCREENSPLIT),
                                        "66");
                                refreshGui = true;
                            }
                            // The GUI is refreshed once, after all preference changes.
                            if(refreshGui) {
                                refreshGuiAfterPrefChanges();
                            }
                            // The scan is only started when the data provider service is
                            // available.
                            if (_dataProviderService != null) {
                                _dataProviderService.startUUIDScan(true);
                            }
                        }
                    }
                },
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    private void tMillSetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.tmill_001_T),
                getString(R.string.tmill_001_Q),
                getString(R.string.tmill_001_OK),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        checkRequiredPermissions("bluetooth_perm");
                        tMillSetupStep03CheckBluetooth();
                    }
                },
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    private void tMillSetupStep03CheckBluetooth() {
        final BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth adapter: unlike the Di2 wizard, the menu hint follows the info.
        if(mBluetoothAdapter==null) {
            GenericConfirm.getInstance().Info(this,
                    getString(R.string.tmill_004_T),
                    getString(R.string.tmill_004_Q),
                    null,
                    this.getShowOpenMenuHipViewRunnable());
            return;
        } else if(!mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                // Request code 4713 marks the treadmill enable request.
                startActivityForResult(enableBtIntent, 4713);
            } catch(SecurityException se) {
                //bluetooth permission missing
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                getString(R.string.tmill_005_T),
                getString(R.string.tmill_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(GPSLoggerActivity.this,
                                SettingsActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra(
                                ":android:show_fragment",
                                SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(
                                ":android:no_headers",
                                true);
                        // Tells the settings screen that it was opened from the treadmill wizard.
                        intent.putExtra("TMILL_SETTUP_WIZZ_STEP1",
                                true);
                        startActivity(intent);
                    }
                });
    }
}
