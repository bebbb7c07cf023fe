package com.ixvolor.gpslogger;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ixvolor.BaseActivity;
import com.ixvolor.BaseActivityLockCheckerApi26;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.gui.FileChooserPreference;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.MySimpleFileChooser;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.io.mail.GMailGateway;
import com.ixvolor.gpslogger.io.mail.GMailSmtp;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.openmap.io.HttpService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class SettingsActivity extends PreferenceActivity {
    private static final int ANTITEMVIEWIDADDON = 445233;
    private static final String LOG_TAG = "SettingsActivity";

    public static final String OMDSELECTEDPREFIX = "OMDSEL_";
    public static final String OMDCACHEDELPREFIX = "OMDCACHEDEL_";
    public static final String DATAMOVERUNNING = "DATA_DIR_MOVEING_IS_RUNNING";

    // MapDir changes
    private static FileFilter XMLFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Lowercasing with Locale.US keeps the extension match independent of the device
            // locale, where case rules can differ, such as the Turkish dotted i.
            return (f.getName().toLowerCase(Locale.US).endsWith(".xml"));
        }
    };

    private static FileFilter MAPFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.getName().toLowerCase(Locale.US).endsWith(".map");
        }
    };

    private FileChooserPreference mapDirChooser = null;
    private static int MAP_FILE_CHOOSER = 4719;

    private FileChooserPreference themeDirChooser = null;
    private static int THEME_FILE_CHOOSER = 4720;

    private static int MAP_FILE_CHOOSER_NEW = 4721;
    private static int THEME_FILE_CHOOSER_NEW = 4722;

    private boolean mSettingsActivityStartedFromShortcut = false;

    private GPSLoggerCore _logger;
    private GPSLoggerApp mMyApp;
    private Handler mHandler;
    private Settings06OpenMapData settings06OpenMapDataInst = null;

    private ArrayList<String> btleLog;
    private ProgressDialog btleScanProg;
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver mBluetoothStateReceiver;
    private ArrayList<Object[]> mDevicesFoundDuringDiscovery;
    private ArrayList<Object[]> mDevicesFoundDuringLeScan;
    private ArrayList<String> mDevicesLeScan;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private MultiDeviceSearch mMultiSearch;
    private ArrayList<Object[]> mScannCallbacks;
    private PccReleaseHandle<AntPlusBikeCadencePcc> releaseHandleCAD;
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandleHR;
    private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> releaseHandleSPDCAD;
    private Settings20Di2 settings20Di2Inst;
    private EditTextPreference pref07GmailUser = null;
    private EditTextPreference pref07GmailPwd = null;
    private EditTextPreference pref07GmailHost = null;
    private EditTextPreference pref07GmailPort = null;
    private FixedSwitchPreference pref07GmailUseTls = null;
    private Runnable runnableOnPermissionGranted = null;
    private Runnable runOnTokenRequest = null;
    private boolean mIsDi2ConfigWizzard = false;
    private boolean mIsTMillConfigWizzard = false;
    private boolean mIsRowingConfigWizzard = false;
    private boolean mProcessAntSearchResult = true;
    private boolean mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
    private boolean mBroadcastReceiverReacted = true;
    private long mNeedBtScanToBeStopAfter2MinuteTimeout = -1L;
    private long iInitTsBtLeOrAntPlus = -1L;
    private Boolean btleShowDebugLog = null;
    private Settings17ANTPlus settings17ANTPlusInst = null;
    private boolean antPlusDeviceConnectInProgress = false;
    private Settings18MultiMode settings18MultiModeInst = null;


    static {
        // Lets vector drawables referenced from resources load through AppCompat on older
        // platforms. It must run before any views are inflated, hence the static initializer.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void clearReferences(){
        Activity currActivity = mMyApp.getCurrentActivity();
        if ( equals(currActivity) ) {
            mMyApp.setCurrentActivity(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only clears the app's current activity if it still points at this instance; a newer
        // activity registered in onResume is kept.
        clearReferences();
        // Shared settings state is reset only when no other SettingsActivity has become current,
        // so a newly opened settings screen keeps its state while the old one is destroyed.
        if(!(mMyApp.getCurrentActivity() instanceof SettingsActivity)){
            SettingsUtils.resetPrefsInApp();
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // register this activity as the current one
        mMyApp.setCurrentActivity(this);
        if(mHandler == null){
            mHandler = BaseApp.getHandler();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMyApp = (GPSLoggerApp) getApplicationContext();
        _logger = GPSLoggerCore.getInstance();
        if(mHandler == null){
            mHandler = BaseApp.getHandler();
        }

        // From API 26 the lock screen handling is delegated and onCreate returns early. Below that
        // the window is allowed over the lock screen, and any failure to set the flag is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            BaseActivityLockCheckerApi26.checkLockedApi26(this, true);
            return;
        } else if(Build.VERSION.SDK_INT >= 16) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } catch (Throwable e) {
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void finishSettings() {
        // Does nothing when settings were opened from the shortcut. Otherwise CLEAR_TOP returns to
        // an existing GPSLoggerActivity instead of stacking a new one.
        if (!mSettingsActivityStartedFromShortcut) {
            runOnUiThread(() -> {
                Intent intent = new Intent(this, GPSLoggerActivity.class);
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // invalidateHeaders: can be invoked at any time, it will cause a call to
        // load the preference headers to happen again.
        invalidateHeaders();

        // remember whether the Settings Activity was started from a shortcut
        mSettingsActivityStartedFromShortcut = "intent.action.OPENSETTINGS".equals(getIntent().getAction());
    }


    /**
     * The index constants must match the header order in R.xml.preference_headers. All headers are
     * looked up before any removal and then removed by object, so removing one does not shift the
     * others away from their indices.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {

        final int CITY_GUIDE_INDEX = 15;
        final int CITY_GUIDE_AUTH_INDEX = 16;
        final int DI2_INDEX = 4;
        final int TREADMILL_INDEX = 5;
        final int ROWER_INDEX = 6;
        loadHeadersFromResource(R.xml.preference_headers, target);
        Header _CityGuideHeader = target.get(CITY_GUIDE_INDEX);
        Header _CityGuideAuthHeader = target.get(CITY_GUIDE_AUTH_INDEX);

        Preferences pref = Preferences.getInstance();

        // Runs on every header rebuild, which onStart triggers through invalidateHeaders, so the
        // availability checks below see freshly reset values.
        pref.resetDi2AndTreadmillSetting(); // reset for new modes
        Header di2Header  = target.get(DI2_INDEX);
        Header treadmillPref  = target.get(TREADMILL_INDEX);
        Header rowPref  = target.get(ROWER_INDEX);

        // determine if header should be removed
        if (pref.getStravaAccessToken() == null) {
            // Exactly one of the two city guide headers stays: the authenticated one once a Strava
            // access token exists, otherwise the unauthenticated one.
            target.remove(_CityGuideAuthHeader);
        } else {
            target.remove(_CityGuideHeader);
        }

        if (!pref.isDi2BridgeEnabled()) {
            target.remove(di2Header);
        }

        if (!pref.isTreadmillAvailable()) {
            target.remove(treadmillPref);
        }

        if (!pref.isRowerAvailable()) {
            target.remove(rowPref);
        }
    }

    public void pref06fetchOMDs(@SuppressWarnings("UnusedParameters") View v){
        try {
            _logger.startOMDUpdate(() -> {
                // Copies the field to a local before the null check, so the check and the call see
                // the same instance.
                Settings06OpenMapData openMapData = settings06OpenMapDataInst;
                if (openMapData != null) {
                    openMapData.generateProviderList();
                }
            }, this);
        } catch (Throwable ignore) {}
    }

    public void pref06browse(View v) {

        if (!BaseActivity.checkFileSystemAccessPermission(this)) {
            return;
        }


        int request_file_chooser;
        Intent intent = new Intent(this, MySimpleFileChooser.class);
        intent.setPackage(getPackageName());

        if (v.getId() == R.id.mapDirChooser) {
            request_file_chooser = MAP_FILE_CHOOSER;
            intent.putStringArrayListExtra("fileFilter", new ArrayList<>(Arrays.asList(".map")));
            String startDirectory = Preferences.getInstance().getString(R.string.PKEY_OSM_MAPDIR, null);
            intent.putExtra("startDirectory", startDirectory);
            intent.putExtra("supportFileDelete", true);
        } else if (v.getId() == R.id.themeDirChooser) {
            request_file_chooser = THEME_FILE_CHOOSER;
            intent.putStringArrayListExtra("fileFilter", new ArrayList<>(Arrays.asList(".xml")));
            String startDirectory = Preferences.getInstance().getString(R.string.PKEY_OSM_THEMEDIR, null);
            intent.putExtra("startDirectory", startDirectory);
        } else {
            // Any other view starts the chooser with -1. A negative request code returns no
            // result, so nothing is saved.
            request_file_chooser = -1;
        }

        intent.putExtra("showOk", true);
        intent.putExtra("showReset", true);
        startActivityForResult(intent, request_file_chooser);
    }

    public void pref06genOsmTiles(@SuppressWarnings("UnusedParameters") View v) {
        Intent callHTTPService = new Intent(this, HttpService.class);
        callHTTPService.setPackage(getPackageName());

        // The bulk download data is stored before the service starts, so the service finds it when
        // it runs. A failure to start the service is ignored.
        Preferences.getInstance().setOMDBulkDownloadData("0.1@\u00b5@0.1@\u00b5@0.1@\u00b5@0.1");

        try {
            startService(callHTTPService);
        } catch (Throwable ignore){
        }
    }

    public void pref07testEMailSmtp(@SuppressWarnings("UnusedParameters") View v) {
        final String user = pref07GmailUser.getText();
        final String pwd = pref07GmailPwd.getText();

        // The test mail is refused only when user and password are both empty.
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(pwd)) {
            Toast.makeText(getApplicationContext(), getText(R.string.pref07cat010xToastUserPwdMissing_BB), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getApplicationContext(), getText(R.string.sendingTestEmail), Toast.LENGTH_LONG).show();
        final String testEMailHost;
        if (pref07GmailHost != null) {
            final String strTmp = pref07GmailHost.getText();
            if (!TextUtils.isEmpty(strTmp)) {
                testEMailHost = strTmp.trim(); // drop surrounding white space of user input
            } else {
                testEMailHost = "smtp.gmail.com";
            }
        } else {
            testEMailHost = "smtp.gmail.com";
        }
        // Port falls back to 587 when the field is empty, non-numeric or not positive. For example
        // "465" gives 465, while "0" or "abc" gives 587. A null text also throws
        // NumberFormatException and gives 587.
        final int testEMailPort;
        if (pref07GmailPort != null) {
            int intTmp;
            try {
                intTmp = Integer.parseInt(pref07GmailPort.getText());
                if (intTmp <= 0)
                    intTmp = 587;
            } catch (NumberFormatException nfe) {
                intTmp = 587;
            }
            testEMailPort = intTmp;
        } else {
            testEMailPort = 587;
        }
        final boolean testStartTLS = (pref07GmailUseTls != null) && pref07GmailUseTls.isChecked();
        final String eMSubject = getText(R.string.testEmailSubject).toString();
        final String eMBody = getText(R.string.testEmailBody).toString();
        new AsyncTask<Void, Void, GMailSmtp.SmtpEMailResult>() {
            @Override
            protected GMailSmtp.SmtpEMailResult doInBackground(Void... nothing) {
                GMailSmtp.SmtpEMailResult result = GMailGateway.sendSMTPTestMail(
                        testStartTLS, testEMailHost, testEMailPort,
                        user, pwd, eMSubject, eMBody, user
                );
                // Credentials are stored only after a successful test send, on the background
                // thread.
                if (result.success) {
                    Preferences pref = Preferences.getInstance();
                    pref.setString(R.string.PKEY_GMAILUSER_BB, user);
                    pref.setEncryptString(R.string.PKEY_GMAILPWD_BB_CRYPT, pwd);
                    // Reads the encrypted password back. If it does not round-trip to the entered
                    // value, the simpler encryption is stored instead.
                    String chkTmp = pref.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
                    if(!pwd.equals(chkTmp)){
                        pref.setSimpleEncryptString(R.string.PKEY_GMAILPWD_BB_CRYPT, pwd);
                    }
                    // delete old host and port settings
                    // no new settings if pref-settings was deleted or its not even initialized
                    pref.removeString(R.string.PKEY_GMAILHOST_BB);
                    pref.removeString(R.string.PKEY_GMAILPORT_BB);
                    // Host and port are removed first and written back only when the host field
                    // exists. Without it, no custom host or port stays stored.
                    if (pref07GmailHost != null && testEMailHost != null) {
                        pref.setString(R.string.PKEY_GMAILHOST_BB, testEMailHost);
                        pref.setInt(getString(R.string.PKEY_GMAILPORT_BB), testEMailPort);
                    }
                    pref.removeString(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS);
                    if (pref07GmailUseTls != null) {
                        pref.setBoolean(getString(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS), testStartTLS);
                    }
                    // switched to smtp, invalidate old authentication infos
                    GPSLoggerCore.getInstance().invalidateGMailToken();
                    pref.removeString(R.string.PKEY_GMAILUSER);
                    // delete emergency mail keys
                    pref.removePrefKey("PREFKEYDUMMY_EMERGENCY_GMAILHOST");
                    pref.removePrefKey("PREFKEYDUMMY_EMERGENCY_GMAILPORT");
                    pref.removePrefKey("PREFKEYDUMMY_EMERGENCY_GMAILUSER");
                    pref.removePrefKey("PREFKEYDUMMY_EMERGENCY_GMAILPWD");
                }
                return result;
            }

            @Override
            protected void onPostExecute(GMailSmtp.SmtpEMailResult smtpResult) {
                // After success the password, host and port fields are locked, and the summaries
                // show the values that worked. The user field stays enabled.
                if(smtpResult.success) {
                    if (pref07GmailUser != null) {
                        pref07GmailUser.setSummary( String.format( getText(R.string.pref07cat0101S_BB).toString(), user ) );
                    }
                    if (pref07GmailPwd != null) {
                        pref07GmailPwd.setSummary(getText(R.string.pref07cat0102S_BB));
                        pref07GmailPwd.setEnabled(false);
                    }
                    if (pref07GmailHost != null) {
                        pref07GmailHost.setEnabled(false);
                        pref07GmailHost.setSummary(testEMailHost);
                    }
                    if (pref07GmailPort != null) {
                        pref07GmailPort.setEnabled(false);
                        pref07GmailPort.setSummary("" + testEMailPort);
                    }
                    Toast.makeText(getApplicationContext(), R.string.testEmailSendCheckInbox, Toast.LENGTH_LONG).show();
                }
                else {
                    if (pref07GmailUser != null) {
                        pref07GmailUser.setEnabled(true);
                        pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sno_BB));
                    }
                    if (pref07GmailPwd != null) {
                        pref07GmailPwd.setEnabled(true);
                        pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                    }
                    if (pref07GmailHost != null) {
                        pref07GmailHost.setEnabled(true);
                        pref07GmailHost.setSummary(getText(R.string.pref07cat0201Sno_BB));
                    }
                    if (pref07GmailPort != null) {
                        pref07GmailPort.setEnabled(true);
                        pref07GmailPort.setSummary(getText(R.string.pref07cat0202Sno_BB));
                    }
                    // Every failure re-enables the fields, but the login-failed toast appears only
                    // for authentication errors.
                    if (smtpResult.authException)
                        Toast.makeText(getApplicationContext(), R.string.emailLoginFailed, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(smtpResult);
            }
        }.execute();
    }

    public void pref07testEMailOAuth(@SuppressWarnings("UnusedParameters") View v) {
        final GPSLoggerCore logger = GPSLoggerCore.getInstance();
        logger.showToast(getText(R.string.sendingTestEmail), Toast.LENGTH_LONG);
        logger.checkGMailTokenAndRun(this, () -> {
            Preferences preferences = Preferences.getInstance();
            String frm = preferences.getString(R.string.PKEY_GMAILUSER, "");
            // The stored account is used as both sender and recipient of the test mail.
            if (GMailGateway.sendGMailApiTestMail(
                    frm,
                    preferences.getString(R.string.PKEY_GMAILTOKEN, ""),
                    getText(R.string.testEmailSubject).toString(),
                    getText(R.string.testEmailBody).toString(), frm
            )) {
                logger.showToast(getText(R.string.testEmailSendCheckInbox), Toast.LENGTH_LONG);
            } else {
                // sending failed, drop the token so a new one gets requested
                GPSLoggerCore.getInstance().invalidateGMailToken();
                logger.showToast(getText(R.string.needGMailToken), Toast.LENGTH_LONG);
            }
        }, null);

    }

    public void setRunnableOnPermissionGranted(Runnable runnableOnPermissionGranted) {
        this.runnableOnPermissionGranted = runnableOnPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 963246: {
                // This request expects exactly two results, both granted. A cancelled request
                // arrives with empty arrays and is treated as denied.
                if (!(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    BaseActivity.showPermissionError(this, R.string.permMsg_EXTERNAL_STORAGE_ERR);
                }
                break;
            }
            case 960013: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (runnableOnPermissionGranted != null) {
                        runnableOnPermissionGranted.run();
                    }
                }
                // Cleared whatever the outcome, so a stored action runs at most once and never on
                // a later, unrelated grant.
                runnableOnPermissionGranted = null;
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only RESULT_OK is handled. Cancelled choosers and token or account requests leave
        // settings unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 1993) {
                    _logger.updateGMailToken(this, runOnTokenRequest);
                } else if (requestCode == 1601) {
                    String accountName = returnedIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // new account, therefore invalidate old auth data
                    _logger.invalidateGMailToken();
                    // but save new account choice first
                    Preferences.getInstance().setString(R.string.PKEY_GMAILUSER, accountName);
                    _logger.updateGMailToken(this, runOnTokenRequest);
                }
                if(returnedIntent != null) {
                    String directory = returnedIntent.getStringExtra("activeDirectory");

                    Log.i(LOG_TAG, "selected dir: " + directory);
                    if(directory != null){
                        if(requestCode == MAP_FILE_CHOOSER) {
                            // handle map DIR change
                            if(directory.equals("resetDirectory")) {
                                directory = new File(IOUtils.getInstance().getOsmRootDir(), "maps").getAbsolutePath();
                            }
                            File fmaps = new File(directory);
                            File[] maps = fmaps.listFiles(MAPFilter);
                            // toast if no map files available
                            if(maps == null || maps.length <= 0){
                                Toast.makeText(getApplicationContext(),R.string.pref_mapdirNoMapFound, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // save new key
                            Preferences.getInstance().setString(R.string.PKEY_OSM_MAPDIR, directory);
                            if(mapDirChooser != null) {
                                mapDirChooser.setPathText(directory);
                            }
                        } else if(requestCode == THEME_FILE_CHOOSER) {
                            // handle theme DIR change
                            if(directory.equals("resetDirectory")) {
                                directory = new File(IOUtils.getInstance().getOsmRootDir(), "themes").getAbsolutePath();
                            }
                            File ftheme = new File(directory);
                            File[] themes = ftheme.listFiles(XMLFilter);
                            // Bundled theme assets are copied only into a folder with no .xml
                            // files, and the OSM maps are reinitialised after copying. Unlike the
                            // map folder, the theme folder is saved even if it was empty.
                            if (themes == null || themes.length == 0) {
                                // copy assets only if no theme files inside
                                OsmMapAndThemeCopier.copyOSMMapAndTheme(getApplicationContext(), null, ftheme, () -> {
                                    BufferedImageIO imgIO = BufferedImageIO.getInstance();
                                    if (imgIO != null) {
                                        imgIO.reInitOSMMaps();
                                    }
                                });
                            }
                            // save new key
                            Preferences.getInstance().setString(R.string.PKEY_OSM_THEMEDIR, directory);
                            if(themeDirChooser != null) {
                                themeDirChooser.setPathText(directory);
                            }
                        }
                    }
                }
                break;
        }
    }

}
