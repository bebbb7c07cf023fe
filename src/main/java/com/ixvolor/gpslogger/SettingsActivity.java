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
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.TextView;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.gpslogger.ant.ConnCadence;
import com.ixvolor.gpslogger.ant.ConnHeartRate;
import com.ixvolor.gpslogger.ant.ConnSpeedAndDistance;
import com.ixvolor.gpslogger.ant.OnConnectSuccess;
import android.app.FragmentManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import androidx.browser.customtabs.CustomTabsIntent;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.ItemWithButtonPreference;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import org.json.JSONObject;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.Button;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.gui.CustomPreference;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.MapUtil;
import java.text.DecimalFormat;
import java.util.HashMap;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.io.HttpEngine;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.io.HomeAssistantGateway;
import net.dinglisch.android.tasker.TaskerIntent;
import android.os.Environment;
import android.os.SystemClock;
import com.ixvolor.gpslogger.gui.FListPreference;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import java.util.Map;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;
import java.util.HashSet;
import android.graphics.Color;
import com.rarepebble.colorpicker.ColorPreference;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.widget.ListView;
import com.ixvolor.gpslogger.io.CopyService;
import com.ixvolor.gpslogger.io.IOUtilsPreApi30;
import com.ixvolor.gpslogger.io.StoreCollector;
import com.ixvolor.gpslogger.io.StoreObj;
import android.app.Fragment;
import android.app.FragmentBreadCrumbs;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * PreferenceActivity and ProgressDialog are deprecated platform APIs.
 */
/**
 * Deprecation warnings are silenced because the whole screen is built on the framework
 * PreferenceActivity and Preference classes.
 */
/*
 * user preferences configuration activity.
 */
/**
 * PreferenceActivity and the android.preference classes are deprecated platform APIs, so those
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings({"deprecation", "UnusedReturnValue", "HardCodedStringLiteral"})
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

    /**
     * While this is true, pref19launch does nothing.
     */
    private boolean mSettingsActivityStartedFromShortcut = false;

    private GPSLoggerCore _logger;
    private GPSLoggerApp mMyApp;
    private Handler mHandler;
    private Settings06OpenMapData settings06OpenMapDataInst = null;

    // Shows progress during BT LE device search
    private ArrayList<String> btleLog;
    // Track last call to re-init GPS inside Apps App-Loop
    private ProgressDialog btleScanProg;
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver mBluetoothStateReceiver;
    private ArrayList<Object[]> mDevicesFoundDuringDiscovery;
    private ArrayList<Object[]> mDevicesFoundDuringLeScan;
    private ArrayList<String> mDevicesLeScan;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private MultiDeviceSearch mMultiSearch = null;
    private ArrayList<Object[]> mScannCallbacks;
    private PccReleaseHandle<AntPlusBikeCadencePcc> releaseHandleCAD = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandleHR = null;
    private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> releaseHandleSPDCAD = null;
    private Settings20Di2 settings20Di2Inst = null;
    private EditTextPreference pref07GmailUser = null;
    private EditTextPreference pref07GmailPwd = null;
    private EditTextPreference pref07GmailHost = null;
    private EditTextPreference pref07GmailPort = null;
    private FixedSwitchPreference pref07GmailUseTls = null;
    private Runnable runnableOnPermissionGranted = null;
    private Runnable runOnTokenRequest = null;
    /**
     * These flags mark which setup wizard started this screen and steer handleConnect after a
     * device is stored.
     */
    private boolean mIsDi2ConfigWizzard = false;
    private boolean mIsTMillConfigWizzard = false;
    private boolean mIsRowingConfigWizzard = false;
    private boolean mProcessAntSearchResult = true;
    /**
     * Cleared by stopBluetoothLeScan. Queued per-device steps check it before opening a GATT
     * connection.
     */
    private boolean mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
    /**
     * false only between the start of a search and the first broadcast received for it.
     */
    private boolean mBroadcastReceiverReacted = true;
    /**
     * Holds the start time of the running search, and -1 once its dialog has been closed.
     */
    private long mNeedBtScanToBeStopAfter2MinuteTimeout = -1L;
    /**
     * Starts at -1 so the first check/uncheck always passes the 5 s throttle.
     */
    private long iInitTsBtLeOrAntPlus = -1L;
    // List with log msg issued during BTLE device scan
    private Boolean btleShowDebugLog = null;
    private Settings17ANTPlus settings17ANTPlusInst = null;
    /**
     * Set back to false once a device with a matching service is found.
     */
    private boolean antPlusDeviceConnectInProgress = false;
    /**
     * Set by the Settings18MultiMode fragment while it exists and cleared in its onDestroy, so
     * profile changes made here can rebuild its visible list.
     */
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

        // The test mail is refused when user or password is empty.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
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
                // This request expects one or two results, all granted, as only the missing
                // permissions are asked for. A cancelled request arrives with empty arrays and is
                // treated as denied.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED)) {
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

    //#####################################################
    //# Callback implementation to handle Gmail Account
    //#####################################################
    public void initGMailTokenRequest(Runnable r){

        // The runnable is stored before the chooser starts.
        runOnTokenRequest = r;

        // request code 1601: result of the Google account chooser
        startActivityForResult(
                AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null),
                1601);

    }

    //################################################################################
    //# Check if the message sending permission is granted (SDK>=18, non Play Store build)
    //#     if not, let the logger ask the user for it
    //################################################################################
    private void checkAMSGPermission(String senderNumber, String smsOrEmail) {

        // Goes on only when no sender number is set and smsOrEmail is non-empty.
        if (! (senderNumber == null || senderNumber.length() == 0) || smsOrEmail.length() <= 0) {
            return;
        }

        // The message permission is checked only on API 18+ and outside the Play Store flavor.
        if (Build.VERSION.SDK_INT >= 18 && ! BaseActivity.isPlayStoreFLAVOR()) {
            // check permission for Android >=4.3 (API18+)
            int hasPerm = checkCallingOrSelfPermission(GPSLoggerActivity.MYMSGPERM);

            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                _logger.checkAMsgPermissions(SettingsActivity.this);
            }
        }
    }

    /**
     *  Handle onClick of 'Share location' Button to test sending notifications
     *
     * @param v
     */
    public void pref08testShareLoc(View v) {

        // Sending runs in doInBackground, off the UI thread.
        AsyncTask<Void,Void,Void> myAsyncTask = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(final Void... params) {

                // display Toast to acknowledge start and end of test run
                Context appContext = getApplicationContext();
                // Without a current record, nothing is sent and only a notice is shown.
                if (_logger._currentRecord == null) {
                    _logger.showToast(appContext.getText(R.string.pref08nolocation), Toast.LENGTH_LONG);
                } else {

                    _logger.showToast(appContext.getText(R.string.pref08testStart), Toast.LENGTH_LONG);

                    _logger.sendLocationShareAsEmail(_logger._currentRecord);

                    // The Play Store flavor never sends the message share.
                    if (!BaseActivity.isPlayStoreFLAVOR()) {
                        _logger.sendLocationShareAsAMsg(_logger._currentRecord);
                    }

                    _logger.sendLocationShareToUrl(_logger._currentRecord, null);

                    _logger.showToast(appContext.getText(R.string.pref08testEnd), Toast.LENGTH_LONG);
                }

                return null;
            }
        };

        // The serial executor queues repeated taps so that test runs never overlap.
        myAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Add msg to btleLog, but limit size to 9. Immediatelly update ProgressWindow.
     *
     * @param s
     */
    private void pushBtleLog(String s) {

        // update Progress Dialog
        String sDspMsg = getString(R.string.pref17cat01ProgM) + "\n";
        synchronized (this) {
            btleLog.add(s);
            // Keeps only the newest 9 messages and drops the oldest first.
            while (btleLog.size() > 9) {
                btleLog.remove(0);
            }

            for (String k : btleLog) {
                sDspMsg += "\n> " + k;
            }
        }

        if (btleScanProg != null) {
            final String fsDspMsg = sDspMsg;
            // setMessage is posted to the UI thread so that pushBtleLog can be called from any
            // thread.
            runOnUiThread(() -> btleScanProg.setMessage(fsDspMsg));
        }

        // The debug flag is read once per activity instance. Later preference changes apply only
        // after the activity is recreated.
        if (btleShowDebugLog == null) {
            btleShowDebugLog = Preferences.getInstance().getBoolean(R.string.PKEY_DEBUG_BTLE, R.string.DVAL_DEBUG_BTLE);
        }

        if (btleShowDebugLog) {
            _logger.debugBTLE(s);
        }
    }

    /**
     * Check mode of support (ANT+ or BTLE) and enable according views if not enabled yet
     *
     * @param sConfStr
     */
    private void ensureViewIsEnabled(String sConfStr) {
        // Only the type part before "@µ@" is used. Types with no case here, such as
        // speed/distance, treadmill and rower, enable no view.
        final String[] params = sConfStr.split("@\u00b5@");
        // The set is changed and then written back, so a view that is already active stays active
        // once.
        Set<String> views = Preferences.getInstance().getUserActiveViews();
        switch (params[0]) {
            case "AntPlusHeartRatePcc":
            case "BluetoothHeartRate":
                views.add("10");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "AntPlusBikeCadencePcc":
            case "BluetoothBikeCadence":
                views.add("11");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "BluetoothBikePower":
                views.add("13");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "AntPlusBikeShiftPcc":
            case "BluetoothDi2":
                views.add("12");  // enable Gear Settings / Gear View
                Preferences.getInstance().setUserActiveViews(views);
                break;
        }
    }

    public void pref17delete(View p) {

        Preferences pref = Preferences.getInstance();
        ArrayList<String> DEFAULT_AntPlusDeviceList = pref.getDEFAULT_AntPlusDeviceList();
        ArrayList<String> DEFAULT_BluetoothLeDeviceList = pref.getDEFAULT_BluetoothLeDeviceList();
        ArrayList<String> ACTIVE_AntPlusDeviceList = pref.getDEFAULTACTIVE_AntPlusDeviceList();
        ArrayList<String> ACTIVE_BluetoothLeDeviceList = pref.getDEFAULTACTIVE_BluetoothLeDeviceList();

        final Object tagObj = p.getTag();
        String sKeyMatch = null;

        if (tagObj != null) {
            if (tagObj instanceof String) {
                sKeyMatch = (String) tagObj;
            }
        }

        if (sKeyMatch != null) {
            String[] params = sKeyMatch.split("@\u00b5@");
            String deviceKey = params[1];

            ArrayList<String> delList = new ArrayList<>();
            ArrayList<String> bothList = new ArrayList<>();
            bothList.addAll(DEFAULT_AntPlusDeviceList);
            bothList.addAll(DEFAULT_BluetoothLeDeviceList);

            // The match is a substring match. Every stored entry that contains deviceKey is
            // deleted, and a notification is sent once per matching entry.
            for (String s : bothList) {
                if (s.indexOf(deviceKey) > -1) {
                    pref17CheckForAntBtleNotofy(params);
                    delList.add(s);
                }
            }

            // The entry's list is not tracked, so it is removed from all four lists. remove() on a
            // list that does not hold it does nothing.
            for (String s : delList) {
                DEFAULT_AntPlusDeviceList.remove(s);
                DEFAULT_BluetoothLeDeviceList.remove(s);
                ACTIVE_AntPlusDeviceList.remove(s);
                ACTIVE_BluetoothLeDeviceList.remove(s);
            }

            pref.setDEFAULT_AntPlusDeviceList(DEFAULT_AntPlusDeviceList);
            pref.setDEFAULT_BluetoothLeDeviceList(DEFAULT_BluetoothLeDeviceList);
            pref.setDEFAULTACTIVE_AntPlusDeviceList(ACTIVE_AntPlusDeviceList);
            pref.setDEFAULTACTIVE_BluetoothLeDeviceList(ACTIVE_BluetoothLeDeviceList);

            // The device list UI is rebuilt from the saved preferences only while that settings
            // page exists.
            if (settings17ANTPlusInst != null) {
                settings17ANTPlusInst.antDeviceList.removeAll();
                settings17ANTPlusInst.genAntDeviceList(pref);
            }

            // Unlike pref17check, deleting always re-inits without the 5 s throttle.
            GPSLoggerCore.getInstance().callGpsReInit();
        }
    }

    /**
     * Adds the tagged device to the active ANT+ or BTLE list when checked and removes it from both
     * when unchecked, then saves and re-inits.
     */
    public void pref17check(View p) {

        Preferences pref = Preferences.getInstance();
        ArrayList<String> ACTIVE_AntPlusDeviceList = pref.getDEFAULTACTIVE_AntPlusDeviceList();
        ArrayList<String> ACTIVE_BluetoothLeDeviceList = pref.getDEFAULTACTIVE_BluetoothLeDeviceList();

        final Object tagObj = p.getTag();
        String sKeyMatch = null;
        boolean isChecked = true;

        // Views that are not a CheckBox count as checked, so they always activate the device.
        if (p instanceof CheckBox) {
            isChecked = ((CheckBox)p).isChecked();
        }

        if (tagObj != null) {
            if (tagObj instanceof String) {
                sKeyMatch = (String) tagObj;
            }
        }

        if (sKeyMatch != null) {
            String[] params = sKeyMatch.split("@\u00b5@");

            if (isChecked) {

                Boolean isAntPlus = null;

                // Types not listed here leave isAntPlus null, so no list changes, but the lists
                // are still saved and a re-init may still run.
                switch (params[0]) {
                    case "AntPlusHeartRatePcc":
                    case "AntPlusBikeCadencePcc":
                    case "AntPlusBikeSpeedDistancePcc":
                    case "AntPlusBikeShiftPcc":
                        isAntPlus = true;
                        break;
                    case "BluetoothBikeCadence":
                    case "BluetoothBikePower":
                    case "BluetoothHeartRate":
                    case "BluetoothDi2":
                    case "BluetoothTreadmill":
                    case "BluetoothRower":
                        isAntPlus = false;
                }

                if (isAntPlus != null) {
                    if (isAntPlus) {
                        ACTIVE_AntPlusDeviceList.add(sKeyMatch);
                    } else {
                        ACTIVE_BluetoothLeDeviceList.add(sKeyMatch);
                    }
                }
            } else {
                // The disconnect is notified before the key leaves the active lists.
                // AntPlusBikeShiftPcc has no iDevKey, so it gets no notification.
                pref17CheckForAntBtleNotofy(params);
                ACTIVE_AntPlusDeviceList.remove(sKeyMatch);
                ACTIVE_BluetoothLeDeviceList.remove(sKeyMatch);
            }

            pref.setDEFAULTACTIVE_AntPlusDeviceList(ACTIVE_AntPlusDeviceList);
            pref.setDEFAULTACTIVE_BluetoothLeDeviceList(ACTIVE_BluetoothLeDeviceList);

            if (settings17ANTPlusInst != null) {
                settings17ANTPlusInst.antDeviceList.removeAll();
                settings17ANTPlusInst.genAntDeviceList(pref);
            }

            long iTs = System.currentTimeMillis();

            // Re-init is throttled to once per 5000 ms. Because the timestamp starts at -1, the
            // first toggle always re-inits. Example: a toggle at t=10000 re-inits, one at t=13000
            // does not, and one at t=15001 does. A toggle that is skipped does not schedule a
            // later re-init.
            if (iTs > (iInitTsBtLeOrAntPlus + 5000)) {
                iInitTsBtLeOrAntPlus = iTs;
                GPSLoggerCore.getInstance().callGpsReInit();
            }
        }
    }
    /**
     * Marks the device as having no data and notifies the core of a disconnect, mapping the type
     * to ids 0–8.
     */
    private void pref17CheckForAntBtleNotofy(String[] params){

        // BTLE devices are keyed by the hash of the id string, so params[1] must be the same
        // string used when the device was registered. The tag must contain "@µ@", or params[1]
        // throws.
        int deviceKey = params[1].hashCode();
        int iDevKey = -1;

        switch (params[0]) {
            case "AntPlusHeartRatePcc":
                iDevKey = 0;
                break;
            case "AntPlusBikeCadencePcc":
                iDevKey = 1;
                break;
            case "AntPlusBikeSpeedDistancePcc":
                iDevKey = 2;
                break;
            case "BluetoothHeartRate":
                iDevKey = 3;
                break;
            case "BluetoothBikeCadence":
                iDevKey = 4;
                break;
            case "BluetoothDi2":
                iDevKey = 5;
                break;
            case "BluetoothBikePower":
                iDevKey = 6;
                break;
            case "BluetoothTreadmill":
                iDevKey = 7;
                break;
            case "BluetoothRower":
                iDevKey = 8;
                break;
        }

        if (iDevKey != -1) {

            // BTLE devices are keyed by the hash of their id, ANT+ devices by their numeric id
            if (iDevKey == 3
                    || iDevKey == 5
                    || iDevKey == 4
                    || iDevKey == 6
                    || iDevKey == 7
                    || iDevKey == 8) {

                ANTorBTLEDeviceStatusContainer.setAntDataAvail(deviceKey, false, -1);

            } else {
                // ANT+ keys must parse as an int. A parse failure is swallowed, and the disconnect
                // notification below is still sent.
                try {
                    ANTorBTLEDeviceStatusContainer.setAntDataAvail(Integer.parseInt(params[1]), false, -1);
                } catch (Exception e) {
                }
            }

            GPSLoggerCore.getInstance().notifyAntOrBtDeviceConnectOrDisconnect(iDevKey, false);
        }
    }

    /**
     * Button 'Add New Device' was clicked.
     *
     * @param v
     */
    public void pref17AddNewBtleDevice(View v) {        // BT LE


        // The wizard flags skip the chooser dialog. Di2 is checked first, and treadmill and rowing
        // share the fitness machine service.
        if (mIsDi2ConfigWizzard) {

            pref17AddNewBtleDeviceStep2(BtleAntpConst.UUID_DI2_SERVICE);             //### START BT LE SCAN (for DI2 Services)

        } else if (mIsTMillConfigWizzard || mIsRowingConfigWizzard) {

            pref17AddNewBtleDeviceStep2(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE); //    START BT LE SCAN (for Fitness Machine Service)

        } else {                                        // DEFAULT: not triggered from Wizzard (Category)

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.pref17catBtLeDialogT));
            dialog.setMessage(getString(R.string.pref17catBtLeDialogM));

            RadioGroup group = new RadioGroup(this); // Create a new radio group for the dialog
            group.setOrientation(RadioGroup.VERTICAL);
            RadioButton r1 = new RadioButton(this);
            r1.setText(getString(R.string.pref17catBtLeDialogOp1));
            // The ids 101–106 are the keys used by the switch in the OK handler. Display order
            // (1,2,4,5,6,3) differs from id order, so change ids and cases together.
            r1.setId(101);
            group.addView(r1);
            RadioButton r2 = new RadioButton(this);
            r2.setText(getString(R.string.pref17catBtLeDialogOp2));
            r2.setId(102);
            group.addView(r2);
            RadioButton r4 = new RadioButton(this);
            r4.setText(getString(R.string.pref17catBtLeDialogOp4));
            r4.setId(104);
            group.addView(r4);
            RadioButton r5 = new RadioButton(this);
            r5.setText(getString(R.string.pref17catBtLeDialogOp5));
            r5.setId(105);
            group.addView(r5);
            RadioButton r6 = new RadioButton(this);
            r6.setText(getString(R.string.pref17catBtLeDialogOp6));
            r6.setId(106);
            group.addView(r6);
            RadioButton r3 = new RadioButton(this);
            r3.setText(getString(R.string.pref17catBtLeDialogOp3));
            r3.setId(103);
            group.addView(r3);

            // plot some white space between the radio buttons
            final float scale = getResources().getDisplayMetrics().density;
            // 10 dp in pixels. At density 2.0 this is 20 px above and below each button and 40 px
            // at the group's sides.
            int padd = (int) (scale * 10.0F);
            r1.setPadding(0, padd, 0, padd);
            r2.setPadding(0, padd, 0, padd);
            r3.setPadding(0, padd, 0, padd);
            r4.setPadding(0, padd, 0, padd);
            r5.setPadding(0, padd, 0, padd);
            r6.setPadding(0, padd, 0, padd);
            group.setPadding(padd * 2, 0, padd * 2, 0);

            // mark the item to check by default
            RadioButton rb = (RadioButton) group.getChildAt(0);
            // Child 0 is r1, so heart rate is the default choice.
            rb.setChecked(true);

            dialog.setView(group);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
                    (dialog12, which) -> {

                        // deviceFilter is only created here and not passed on.
                        final EnumSet<DeviceType> deviceFilter = EnumSet.noneOf(DeviceType.class);
                        UUID u = null;

                        switch (group.getCheckedRadioButtonId()) {

                            case 101:                                                        //### START BT LE SCAN (for HR Services)
                                u = BtleAntpConst.UUID_HEART_RATE_SERVICE;
                                break;
                            case 102:                                                         //### START BT LE SCAN (for Bike Cadence)
                                u = BtleAntpConst.UUID_CADENCE_SERVICE;
                                break;
                            case 103:                                                         //### START BT LE SCAN (for DI2 Services)
                                u = BtleAntpConst.UUID_DI2_SERVICE;
                                break;
                            case 104:                                                         //### START BT LE SCAN (for power)
                                u = BtleAntpConst.UUID_POWER_SERVICE;
                                break;
                            case 105:                                                         //### START BT LE SCAN (for Treadmill)
                            // Treadmill and rowing scan for the same fitness machine service.
                            case 106:                                                         //### START BT LE SCAN (for Rowing)
                                u = BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE;
                                break;
                        }

                        // u stays null only when no button is checked. In that case OK does
                        // nothing.
                        if (u != null) {
                            pref17AddNewBtleDeviceStep2(u);
                        }
                    });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                    (dialog1, which) -> {
                    });

            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.show();
        }
    }


    /**
     * Runs one BLE device search for the given service UUID. The adapter is first toggled off or
     * on, the receiver below starts classic discovery plus a filtered LE scan once it reports ON,
     * and a finished discovery hands all collected addresses to startSearchForServices. Fallbacks
     * fire after 10 s and a further 60 s if no broadcast arrives, and the dialog is force-closed
     * after 120 s.
     */
    public void pref17AddNewBtleDeviceStep2(final UUID btleSrvUUID) {

        // Starts a fresh log for each search.
        btleLog = new ArrayList();

        mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = true;
        mBroadcastReceiverReacted = false;
        pushBtleLog("Start BTLE search for: " + btleSrvUUID);

        //---------------- CHECK PERMISSIONS --------
        boolean hasBluetooth = true;
        boolean hasBluetoothAdmin = true;
        boolean hasConnect = true;
        boolean hasScan = true;
        boolean hasAdvertise = true;

        // API 30 and lower use the old BLUETOOTH/BLUETOOTH_ADMIN permissions, and later levels use
        // the split SCAN/CONNECT/ADVERTISE ones. The flags for the other set stay true, so only
        // the set for this level can fail.
        if (Build.VERSION.SDK_INT <= 30) {
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_GRANTED) {
                hasBluetooth = true;
            } else {
                hasBluetooth = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                    == PackageManager.PERMISSION_GRANTED) {
                hasBluetoothAdmin = true;
            } else {
                hasBluetoothAdmin = false;
            }
        } else {
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED) {
                hasConnect = true;
            } else {
                hasConnect = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                hasScan = true;
            } else {
                hasScan = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED) {
                hasAdvertise = true;
            } else {
                hasAdvertise = false;
            }
        }
        //---------------- CHECK PERMISSIONS --------

        if (!(hasBluetooth && hasBluetoothAdmin && hasScan && hasConnect && hasAdvertise)) {
            pushBtleLog("Missing permissions: " +
                    "has-BT-Perm? " + hasBluetooth +
                    " has-Scan-Perm? " + hasScan +
                    " has-Connect-Perm? " + hasConnect +
                    " has-Advertise-Perm? " + hasAdvertise +
                    " has-Admin-Perm? " + hasBluetoothAdmin
            );

            // The settings screen is closed first, and the permission request is posted so it runs
            // after this call has returned.
            finishSettings();
            mHandler.post(() -> {
                Toast.makeText(GPSLoggerApp.getAppContext(), "Request missing permissions...", Toast.LENGTH_LONG).show();
                _logger.checkPermissions("bluetooth_perm");
            });
            return;
        } else {
            pushBtleLog("Permissions are fine...");
        }


        // The LE scan API used here exists from API 18 on. Below that this method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            antPlusDeviceConnectInProgress = true;

            ArrayList<String> btleAddrsAlreadyConnected = new ArrayList<>();
            mDevicesLeScan = new ArrayList<>();
            mDevicesFoundDuringLeScan = new ArrayList<>();

            ArrayList<String> iDevicesDiscovery = new ArrayList<>();
            mDevicesFoundDuringDiscovery = new ArrayList<>();

            for (String btleLstLine : Preferences.getInstance().getDEFAULT_BluetoothLeDeviceList()) {
                // Each stored entry must split into at least four parts on this separator, or the
                // loop throws. Only the address is used, to skip devices already bound.
                String[] elems = btleLstLine.split("@\u00b5@");
                String btleDevName = elems[0];
                String btleDevAddress = elems[1];
                Boolean.parseBoolean(elems[2]);
                String btleDevExtra = elems[3];
                btleAddrsAlreadyConnected.add(btleDevAddress);
            }

            //--------------------------------- Receiver for Discovery devices --------------------------------------------
            mBluetoothStateReceiver = new BroadcastReceiver() {
                private int iLastState = -1;

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {

                        final String action = intent.getAction();

                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);
                            // The same state can be broadcast more than once. Only a change is
                            // acted on, so the scan is not started twice for one ON.
                            if (iLastState != state) {
                                iLastState = state;
                                switch (state) {
                                    case BluetoothAdapter.STATE_OFF: {
                                        pushBtleLog("BluetoothAdapter went to STATE_OFF (that's fine)");
                                        // Set while the adapter is being toggled for this search
                                        // and cleared again in stopBluetoothLeScan.
                                        DataLogger.doNotStartBTDiscovery(true);
                                        // turn the adapter on again after a short delay
                                        mHandler.postDelayed(() -> {
                                            if (mBluetoothAdapter != null) {
                                                try {
                                                    // Re-enabling 2000 ms after OFF makes the receiver
                                                    // see ON and start the scans. A permission error
                                                    // only gets logged, and the 10 s fallback then
                                                    // covers the case.
                                                    mBluetoothAdapter.enable();
                                                } catch (SecurityException e) {
                                                    Log.d("SettingsActivity", "" + e.getMessage());
                                                }
                                            }
                                        }, 2000);
                                        break;
                                    }
                                    case BluetoothAdapter.STATE_ON:
                                    case 15: { // BLE-only ON state
                                        mBroadcastReceiverReacted = true;
                                        pushBtleLog("BluetoothAdapter went to STATE_ON");
                                        if (mBluetoothAdapter != null) {
                                            try {
                                                pushBtleLog("calling BluetoothAdapter.startLeScan (from BluetoothStateReceiver)");
                                                mBluetoothAdapter.startDiscovery();
                                                mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                                            } catch (Exception e2) {
                                                pushBtleLog("Error when trying to start discovery & LeScan");
                                                Log.d("SettingsActivity", "" + e2.getMessage());
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // -----------------------------------------------------------------------------------------
                        else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                            mBroadcastReceiverReacted = true;

                            BluetoothDevice btleDeviceDiscovery = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (btleDeviceDiscovery != null) {

                                String btleAddr = btleDeviceDiscovery.getAddress();

                                // mDevicesLeScan doubles as the lock for both scan lists. It is
                                // shared with mLeScanCallback so that the duplicate check across
                                // both address lists and the add happen as one step.
                                synchronized (mDevicesLeScan) {
                                    // An address already seen by either scan path is dropped.
                                    // Every address is recorded before the already-connected
                                    // check, so a known device is logged only once.
                                    if (iDevicesDiscovery.contains(btleAddr) || mDevicesLeScan.contains(btleAddr)) {
                                        return;
                                    }

                                    iDevicesDiscovery.add(btleAddr);
                                    if (!btleAddrsAlreadyConnected.contains(btleAddr)) {
                                        // if not found add it!
                                        Log.d("SettingsActivity", "------------> onDiscovery found: [" + btleAddr + "] " + btleDeviceDiscovery.getName());
                                        // A device with no name is kept. Only names containing
                                        // "[TV]" are dropped.
                                        if (btleDeviceDiscovery.getName() == null || btleDeviceDiscovery.getName().indexOf("[TV]") == -1) {
                                            // TV devices are skipped
                                            pushBtleLog("onDiscovery found: [" + btleAddr + "] " + btleDeviceDiscovery.getName());
                                            mDevicesFoundDuringDiscovery.add(new Object[]{"onDiscovery", btleAddr, btleDeviceDiscovery});
                                        }
                                    } else {
                                        pushBtleLog("onDiscovery device: [" + btleAddr + "] " + btleDeviceDiscovery.getName() + " already bound to GPSLogger");
                                    }
                                }
                            }

                        }
                        // -----------------------------------------------------------------------------------------
                        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                            mBroadcastReceiverReacted = true;
                            Log.i("SettingsActivity", "<----------------------- startDiscovery: started ------------------------->");
                            pushBtleLog("onDiscovery started");
                        }
                        // -----------------------------------------------------------------------------------------
                        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                            mBroadcastReceiverReacted = true;

                            Log.i("SettingsActivity", "<----------------------- startDiscovery: finished ------------------------->");
                            pushBtleLog("onDiscovery finished");
                            // false keeps an empty result quiet here. The later 60 s fallback
                            // passes true and logs "No devices found".
                            startSearchForServices(btleSrvUUID, false);
                        }
                    } catch (Throwable th) {
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mBluetoothStateReceiver, filter);
            }


            //--------------------------------- Receiver for Discovery devices --------------------------------------------

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }

            btleScanProg = new ProgressDialog(this);
            btleScanProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            btleScanProg.setIndeterminate(true);
            btleScanProg.setCancelable(true);
            btleScanProg.setTitle(getString(R.string.pref17cat01ProgT2));
            btleScanProg.setMessage(getString(R.string.pref17cat01ProgM));
            btleScanProg.setOnCancelListener(dialog -> {
                pushBtleLog("Dialog canceled by user");
                stopBluetoothLeScan();
            });

            // Each entry is {ExtBluetoothGattCallback, BluetoothGatt}. The cast order in
            // stopBluetoothLeScan relies on this.
            mScannCallbacks = new ArrayList<>();

            mLeScanCallback = (bluetoothDevice, rssi, scanRecord) -> {
                String btleAddr = bluetoothDevice.getAddress();

                synchronized (mDevicesLeScan) {

                    if (mDevicesLeScan.contains(btleAddr)) {
                        return;
                    }

                    mDevicesLeScan.add(btleAddr);

                    if (!btleAddrsAlreadyConnected.contains(btleAddr)) {
                        // if not found add it!
                        Log.d("SettingsActivity", "------------> onLeScan found: [" + btleAddr + "] " + bluetoothDevice.getName());
                        pushBtleLog("onLeScan found: [" + btleAddr + "] " + bluetoothDevice.getName());
                        // Entries in both lists have the form {mode label, address,
                        // BluetoothDevice}, and searchForServicesStep2 reads them by index.
                        mDevicesFoundDuringLeScan.add(new Object[]{"onLeScan", btleAddr, bluetoothDevice});
                    } else {
                        Log.d("SettingsActivity", "------------> onLeScan device: [" + btleAddr + "] '" + bluetoothDevice.getName() + "' already bound to GPSLogger");
                        pushBtleLog("onLeScan device: [" + btleAddr + "] '" + bluetoothDevice.getName() + " already bound to GPSLogger");
                    }
                }
            };

            mHandler.post(() -> {
                pushBtleLog("scan process init");
                Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan started ------------------------->");
                if (mBluetoothAdapter != null) {
                    pushBtleLog("BluetoothAdapter found");
                    try {
                        btleScanProg.show();
                    } catch (Throwable th) {
                    }
                    // toggle the adapter; the BroadcastReceiver starts the scan once it is ON again
                    try {
                        if (mBluetoothAdapter.isEnabled()) {

                            mBluetoothAdapter.disable();
                            pushBtleLog("BluetoothAdapter disable (-> now BroadcastReceiver should TURN it ON again)");

                        } else {

                            mBluetoothAdapter.enable();
                            pushBtleLog("BluetoothAdapter WAS disabled - so we enable it!");

                        }

                        // check what happens if nothing happens...
                        mHandler.postDelayed(() -> {
                            // Set to false at the start of this method and set true by any
                            // broadcast. If none has arrived 10000 ms after the toggle, the scans
                            // are started directly. After a further 60000 ms still without a
                            // broadcast, whatever was found is searched, which is about 70 s into
                            // the 120 s dialog timeout.
                            if (!mBroadcastReceiverReacted) {
                                pushBtleLog("NO REACTION after turn OFF BluetoothAdapter has been detected - start scan manually as fallback - please wait at least another minute from now on.");
                                try {
                                    mBluetoothAdapter.startDiscovery();
                                    mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                                } catch (Exception e2) {
                                    pushBtleLog("Error when trying to manually start discovery & LeScan");
                                    Log.d("SettingsActivity", "" + e2.getMessage());
                                }

                                mHandler.postDelayed(() -> {
                                    if (!mBroadcastReceiverReacted) {
                                        pushBtleLog("still no reaction from BroadcastReceiver check, if we might have found any device...");
                                        startSearchForServices(btleSrvUUID, true);
                                    }
                                }, 60000);

                            }
                        }, 10000);
                    } catch (Exception e) {
                        // Marks the receiver as having reacted, since the scans are started
                        // directly below.
                        mBroadcastReceiverReacted = true;

                        pushBtleLog("Error when trying to turn OFF BluetoothAdapter - start scan manually as fallback");
                        Log.d("SettingsActivity", "" + e.getMessage());

                        try {
                            mBluetoothAdapter.startDiscovery();
                            mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                        } catch (Exception e2) {
                            pushBtleLog("Error when trying to manually start discovery & LeScan");
                            Log.d("SettingsActivity", "" + e2.getMessage());
                        }
                    }
                } else {
                    pushBtleLog("BluetoothLeScanner IS NOT available");
                    Toast.makeText(GPSLoggerApp.getAppContext(), "BluetoothLE not available - sorry!", Toast.LENGTH_LONG).show();
                }
            });

            // we'll terminate the scan dialog after 2 min, unless it has been closed in between

            final long JAVA_sux_callat = (mNeedBtScanToBeStopAfter2MinuteTimeout = System.currentTimeMillis());
            // The timeout compares against the timestamp taken just above. closeBtLeScanDialog
            // resets the field to -1, and a later search overwrites it with a newer time, so a
            // timeout left over from a closed or replaced search does nothing.
            mHandler.postDelayed(() -> {
                // if the scan has not been closed in between -> close it now
                if (JAVA_sux_callat == mNeedBtScanToBeStopAfter2MinuteTimeout) {
                    closeBtLeScanDialog("after 2Min Timeout");
                } else {
                    Log.d("SettingsActivity", "------------> scanLeDevice - force Dialog termination not executed");
                }
            }, 120000);
        }
    }

    /**
     * Merges the results from both scan paths. LeScan hits go first and drain
     * mDevicesFoundDuringLeScan, and discovery hits with the same address are dropped.
     * mDevicesFoundDuringDiscovery is not cleared, so a second call sees those entries again. With
     * nothing found, no service search starts and the dialog stays open until the timeout or a
     * cancel.
     */
    private void startSearchForServices(final UUID btleSrvUUID, final boolean bPrintNoObjectsFound) {
        // --------------------------------- Start search for 'valid' devices --------------------------------------------
        ArrayList<String> usedDevices = new ArrayList();
        ArrayList<Object[]> listAllFoundDevices = new ArrayList();
        synchronized (mDevicesLeScan) {
            for (Object[] o : mDevicesFoundDuringLeScan) {
                usedDevices.add((String) o[1]);
                // the LeScan devices go first
                listAllFoundDevices.add(o);
            }
            mDevicesFoundDuringLeScan.clear();
        }
        for (Object[] o : mDevicesFoundDuringDiscovery) {
            if (usedDevices.contains((String) o[1])) {
                // already taken from the LeScan results
                continue;
            }
            listAllFoundDevices.add(o);
        }
        // -----------------------------------

        if (listAllFoundDevices.size() > 0) {
            searchForServicesStep1(btleSrvUUID, listAllFoundDevices);
        } else {
            if (bPrintNoObjectsFound) {
                pushBtleLog("No devices found to process :-(");
            }
        }
        // --------------------------------- Start search for 'valid' devices --------------------------------------------
    }

    /**
     * Takes one device per call. A pending LeScan result that arrived after the merge takes
     * priority and is removed from mDevicesFoundDuringLeScan, not from the list; otherwise the
     * head of the list is removed. An empty list ends the search and closes the dialog.
     */
    private void searchForServicesStep1(final UUID btleSrvUUID, ArrayList<Object[]> pListDevices) {

        if (pListDevices.size() > 0) {

            final ArrayList<Object[]> listAllFoundDevices = pListDevices;

            final Object[] O_mode_addr_device;

            // take the first from the LeScanner list, if it contains some entries
            synchronized (mDevicesLeScan) {
                if (mDevicesFoundDuringLeScan.size() > 0) {
                    O_mode_addr_device = mDevicesFoundDuringLeScan.remove(0);
                } else {
                    O_mode_addr_device = null;
                }
            }
            // if it's not 'forced' as above - get the first one
            final Object[] O_mode_addr_device_final = (O_mode_addr_device == null ? listAllFoundDevices.remove(0) : O_mode_addr_device);

            // If the handler is null or the search was already stopped, nothing is scheduled and
            // the dialog is not closed here.
            if (mHandler != null && mQueryBTServicesAtDevicesFoundDuringDiscoveryScan) {
                mHandler.postDelayed(() -> {
                    // the scan may have been stopped in between
                    if (mQueryBTServicesAtDevicesFoundDuringDiscoveryScan) {
                        try {
                            searchForServicesStep2(btleSrvUUID, O_mode_addr_device_final, listAllFoundDevices);
                        } catch (SecurityException e) {
                            Log.d("SettingsActivity", "" + e.getMessage());
                        }
                    }
                }, 750);
            }
        } else {
            closeBtLeScanDialog("All found devices processed");
        }
    }

    /**
     * Opens a GATT connection to one candidate, with autoConnect false, and hands the remaining
     * list to the callback. An entry without a BluetoothDevice is rebuilt from its address.
     */
    private void searchForServicesStep2(final UUID btleSrvUUID, Object[] O_mode_addr_device, final ArrayList<Object[]> listAllFoundDevices) throws SecurityException {

        String MODE_START = (String) O_mode_addr_device[0];
        String device_address = (String) O_mode_addr_device[1];
        BluetoothDevice btleDevice = (BluetoothDevice) O_mode_addr_device[2];
        if (btleDevice == null) {
            // ensure that we in any case got a valid BluetoothDevice
            btleDevice = mBluetoothAdapter.getRemoteDevice(device_address);
        }

        pushBtleLog(MODE_START + " search for valid service: [" + device_address + "] " + btleDevice.getName());
        Log.d("SettingsActivity", "------------> " + MODE_START + " search for valid service: [" + device_address + "] " + btleDevice.getName());

        ExtBluetoothGattCallback callback = new ExtBluetoothGattCallback(btleSrvUUID, device_address, btleDevice.getName(), btleScanProg, mHandler, listAllFoundDevices);

        BluetoothGatt bluetoothGatt = btleDevice.connectGatt(getApplicationContext(), false, callback);

        // Kept as a {callback, gatt} pair so that stopBluetoothLeScan can cancel and disconnect
        // every connection opened during this search.
        mScannCallbacks.add(new Object[]{callback, bluetoothGatt});
    }

    /**
     * Clears the timeout token first, so the pending 120 s task does nothing even if dismiss or
     * stop throws. All errors are swallowed.
     */
    private void closeBtLeScanDialog(final String pLogText) {
        try {
            mNeedBtScanToBeStopAfter2MinuteTimeout = -1;
            btleScanProg.dismiss();
            stopBluetoothLeScan();
            pushBtleLog("scanLeDevice: scan STOPPED");
            Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan STOPPED " + pLogText + " ------------------------->");

        } catch (Throwable th) {
        }
    }

    /**
     * Sets the flags before anything else, so every pending delayed task (the fallback checks and
     * the next searchForServicesStep1 step) sees a stopped search and returns. This can run twice,
     * from a cancel and from closeBtLeScanDialog. The second unregisterReceiver throws and is
     * swallowed.
     */
    private void stopBluetoothLeScan() {
        // true here makes both delayed "no reaction" checks skip their fallback.
        mBroadcastReceiverReacted = true;
        mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
        DataLogger.doNotStartBTDiscovery(false);
        if (mScannCallbacks != null) {
            BluetoothGatt bluetoothGatt;
            ExtBluetoothGattCallback callback;
            for (Object[] o : mScannCallbacks) {
                callback = (ExtBluetoothGattCallback) o[0];
                callback.cancleScan();
                bluetoothGatt = (BluetoothGatt) o[1];
                try {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                } catch (SecurityException e) {
                    Log.d("SettingsActivity", "stopBluetoothLeScann() -> " + e.getMessage());
                }
            }
        }

        if (mBluetoothAdapter != null) {

            // getBluetoothLeScanner exists from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flushBtLeOther();
            }

            try {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } catch (SecurityException e) {
                Log.d("SettingsActivity", "stopBluetoothLeScan() -> " + e.getMessage());
            }

            try {
                mBluetoothAdapter.cancelDiscovery();
            } catch (SecurityException e) {
                Log.d("SettingsActivity", "stopBluetoothLeScan() -> " + e.getMessage());
            }

        }

        try {
            if (mBluetoothStateReceiver != null) {
                unregisterReceiver(mBluetoothStateReceiver);
            }
        } catch (Throwable th) {
        }
        antPlusDeviceConnectInProgress = false;
    }

    private void flushBtLeOther() {
        try {
            if (mBluetoothAdapter != null) {
                try {
                    Log.d("SettingsActivity", "------------> flushPendingScanResults");
                    // getBluetoothLeScanner can return null while the adapter is off. The
                    // resulting exception is caught by the outer catch.
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                        }
                    });
                } catch (SecurityException e) {
                    Log.d("SettingsActivity", "" + e.getMessage());
                }
            }
        } catch (Throwable th) {
        }
    }


    public void pref17AddNewAntDevice(View v) {

        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.pref17catAntDialogT));
        ad.setMessage(getString(R.string.pref17catAntDialogM));

        final RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.VERTICAL);

        RadioButton rb1 = new RadioButton(this);
        rb1.setText(getString(R.string.pref17catAntDialogOp1));
        rb1.setId(101);
        rg.addView(rb1);

        RadioButton rb2 = new RadioButton(this);
        rb2.setText(getString(R.string.pref17catAntDialogOp2));
        rb2.setId(102);
        rg.addView(rb2);

        // 10 dp in pixels. For example, at density 2.0 this is 20 px, giving 20 px above and below
        // each option and 40 px on each side of the group.
        int dp10 = (int) (10 * getResources().getDisplayMetrics().density);
        rb1.setPadding(0, dp10, 0, dp10);
        rb2.setPadding(0, dp10, 0, dp10);
        rg.setPadding(dp10 * 2, 0, dp10 * 2, 0);

        ((RadioButton) rg.getChildAt(0)).setChecked(true);
        ad.setView(rg);

        ad.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok), new DialogInterface.OnClickListener() { // AlertDialog.BUTTON_POSITIVE
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EnumSet<DeviceType> setDevTypes = EnumSet.noneOf(DeviceType.class);
                switch (rg.getCheckedRadioButtonId()) {
                    case 101:
                        setDevTypes.addAll(Arrays.asList(DeviceType.HEARTRATE));
                        break;
                    case 102:
                        setDevTypes.addAll(Arrays.asList(DeviceType.BIKE_SPDCAD, DeviceType.BIKE_CADENCE));
                        break;
                    case 103:
                        setDevTypes.addAll(Arrays.asList(DeviceType.getValueFromInt(34)));
                        break;
                }
                // Only ids 101 and 102 are created above, so step 2 runs only for a checked option
                // with one of those ids.
                if (setDevTypes.size() > 0) {
                    pref17AddNewAntDeviceStep2(setDevTypes);
                }
            }
        });

        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), new DialogInterface.OnClickListener() { // AlertDialog.BUTTON_NEGATIVE
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // do nothing
            }
        });
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.show();
    }

    /**
     * Starts a multi-device ANT+ search for the given types. For the first supported, unknown and
     * unconnected device found, it connects and stores that device in both device lists.
     */
    public void pref17AddNewAntDeviceStep2(EnumSet<DeviceType> availableTypes) {
        final SettingsActivity activity = this;
        final Context context = this;
        final ProgressDialog prog = new ProgressDialog(this);

        prog.setProgressStyle(0);
        prog.setIndeterminate(true);
        prog.setCancelable(true);
        prog.setTitle(SettingsActivity.this.getString(R.string.pref17cat01ProgT));
        prog.setMessage(SettingsActivity.this.getString(R.string.pref17cat01ProgM));
        prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling releases every pending plugin request and the search, then allows a
                // new connection to start.
                if (releaseHandleHR != null)
                    releaseHandleHR.close();
                if (releaseHandleCAD != null)
                    releaseHandleCAD.close();
                if (releaseHandleSPDCAD != null)
                    releaseHandleSPDCAD.close();
                if (mMultiSearch != null)
                    mMultiSearch.close();
                antPlusDeviceConnectInProgress = false;
            }
        });

        // Reset for each new search, so a flag left from an earlier search does not block results.
        antPlusDeviceConnectInProgress = false;

        MultiDeviceSearch.SearchCallbacks callBack = new MultiDeviceSearch.SearchCallbacks() {
            @Override
            public void onSearchStarted(MultiDeviceSearch.RssiSupport arg0) {
            }
            @Override
            public void onDeviceFound(final com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound) {
                // Once a connection has been started, further search results are dropped until a
                // new search resets the flag.
                if(antPlusDeviceConnectInProgress)
                    return;

                // check, if the device is already in pernament and temporary configured devices...
                for(String deviceCheck: Preferences.getInstance().getDEFAULT_AntPlusDeviceList()) {
                    // Every stored entry must hold the ANT device number as its second field.
                    // Otherwise parseInt or the index throws. genKey writes this layout.
                    String[] parts = deviceCheck.split("@µ@");
                    // A device whose number is already stored is ignored, even if its type or name
                    // differs.
                    if (Integer.parseInt(parts[1])== deviceFound.getAntDeviceNumber()) {
                        return;
                    }
                }

                if(deviceFound.isAlreadyConnected()) {
                    // Toasts and dialogs must be touched on the UI thread. Wrapping them here
                    // makes this work whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {public void run() {
                        // Any failure to dismiss, for example when the dialog is no longer shown,
                        // is ignored.
                        try { prog.dismiss(); } catch (Throwable p) {
                        }

                        Toast.makeText(getApplicationContext(), "The found device '" + deviceFound.getDeviceDisplayName()+"' is already connected", Toast.LENGTH_LONG).show();
                    }});
                } else {

                    switch (deviceFound.getAntDeviceType().getIntValue()) {
                        case 120: // heart rate
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {
                            }

                            ConnHeartRate connHeartRate = new ConnHeartRate(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    handleConnect(arg0);
                                    // The connection is only needed to read the device's identity
                                    // for the stored key, so it is released right after storing.
                                    releaseHandleHR.close();
                                }
                            });

                            // The handle is kept in a field so cancelling the progress dialog can
                            // release a pending request.
                            releaseHandleHR = AntPlusHeartRatePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connHeartRate, connHeartRate);
                            break;
                        case 122: // bike cadence
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {
                            }

                            ConnCadence connCadence = new ConnCadence(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    handleConnect(arg0);
                                    releaseHandleCAD.close();
                                }
                            });

                            releaseHandleCAD = AntPlusBikeCadencePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connCadence, connCadence);
                            break;
                        case 121: // bike speed and cadence
                        case 123: // bike speed
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {}

                            ConnSpeedAndDistance connSpeedAndDistance = new ConnSpeedAndDistance(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    // Only combined speed/cadence sensors are stored (as cadence device)
                                    if(arg0 instanceof AntPlusBikeSpeedDistancePcc) {
                                        // Speed-only sensors connect but are never stored. The
                                        // combined sensor is keyed under the cadence name instead
                                        // of its own class name.
                                        if (((AntPlusBikeSpeedDistancePcc) arg0).isSpeedAndCadenceCombinedSensor())
                                            handleConnect(arg0, "AntPlusBikeCadencePcc");
                                    }

                                    // Released whether or not the device was stored.
                                    releaseHandleSPDCAD.close();
                                }
                            });

                            releaseHandleSPDCAD = AntPlusBikeSpeedDistancePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connSpeedAndDistance, connSpeedAndDistance);
                            break;
                        default:
                            runOnUiThread(new Runnable() {public void run() {
                                try { prog.dismiss(); } catch (Throwable p) {
                                }

                                Toast.makeText(getApplicationContext(), "Not supported yet...", Toast.LENGTH_LONG).show();
                            }});
                            break;
                    }
                }
            }

            private void handleConnect(AntPluginPcc pcc) {
                handleConnect(pcc, null);
            }

            private void handleConnect(AntPluginPcc pcc, String libName) {
                Preferences prefs = Preferences.getInstance();
                ArrayList<String> knownDevices = prefs.getDEFAULT_AntPlusDeviceList();
                ArrayList<String> activeDevices = prefs.getDEFAULTACTIVE_AntPlusDeviceList();
                String key = genKey(pcc, libName);
                // Duplicates are detected by the whole key string. Only a new key updates both
                // lists, refreshes the list view and re-initialises GPS.
                if (!knownDevices.contains(key)) {
                    ensureViewIsEnabled(key);
                    knownDevices.add(key);
                    activeDevices.add(key);
                    prefs.setDEFAULT_AntPlusDeviceList(knownDevices);
                    prefs.setDEFAULTACTIVE_AntPlusDeviceList(activeDevices);
                    // The list view is rebuilt only when that settings screen has registered
                    // itself.
                    if (settings17ANTPlusInst != null) {
                        settings17ANTPlusInst.antDeviceList.removeAll();
                        settings17ANTPlusInst.genAntDeviceList(prefs);
                    }
                    GPSLoggerCore.getInstance().callGpsReInit();
                }
            }

            private String genKey(AntPluginPcc pcc, String libName) {
                String simpleName = pcc.getClass().getSimpleName();
                String name = libName == null ? simpleName : libName;
                String deviceName = pcc.getDeviceName();
                // Layout is name@µ@deviceNumber@µ@preferred@µ@deviceName, for example
                // "AntPlusHeartRatePcc@µ@12345@µ@false@µ@HRM". The device name comes last, so
                // parts[1] stays the number whatever the name holds.
                return name + "@µ@" + pcc.getAntDeviceNumber() + "@µ@" + pcc.isUserPreferredDeviceForPlugin() + "@µ@" + deviceName;
            }

            @Override
            public void onSearchStopped(RequestAccessResult reason) {
                // The progress dialog is closed for every stop reason, before any message is
                // shown.
                if (prog != null) try {prog.dismiss(); } catch (Throwable p) {}

                // Result messages are shown only while this flag is set. It is set each time a
                // search starts.
                if(mProcessAntSearchResult) {
                    switch (reason) {
                        case BAD_PARAMS:
                            Toast.makeText(context, "Bad request parameters.", Toast.LENGTH_LONG).show();
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(context, "ANT+ RequestAccess failed. See logcat for details.", Toast.LENGTH_LONG).show();
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            AlertDialog.Builder adlgBldr = new AlertDialog.Builder(activity);
                            adlgBldr.setTitle(context.getString(R.string.pref17HRC_DNI_Title));
                            final String errMsg = AntPluginPcc.getMissingDependencyName();
                            adlgBldr.setMessage(String.format(context.getString(R.string.pref17HRC_DNI_Msg), errMsg, errMsg));
                            adlgBldr.setCancelable(true);
                            adlgBldr.setPositiveButton(context.getString(R.string.pref17HRC_DNI_Ok), (dialog, which) -> {
                                try {
                                    // The store app is tried first. If no activity handles market
                                    // links, the web store page is opened instead. If both fail,
                                    // nothing happens.
                                    Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPluginPcc.getMissingDependencyPackageName()));
                                    startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(startStore);
                                } catch (ActivityNotFoundException e1) {
                                    try {
                                        Intent startFromBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AntPluginPcc.getMissingDependencyPackageName()));
                                        startFromBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(startFromBrowser);
                                    } catch (Exception e2) {
                                    }
                                }
                            });
                            adlgBldr.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> { try { dialog.dismiss(); } catch (Throwable p) {} });
                            android.app.AlertDialog alertDialog = adlgBldr.create();
                            alertDialog.show();
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(context, "ANT+ Adapter Not Available. Built-in ANT+ hardware or external adapter required.", Toast.LENGTH_LONG).show();
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(context, "Channel Not Available", Toast.LENGTH_LONG).show();
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(context, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_LONG).show();
                            break;
                        case USER_CANCELLED:
                            Toast.makeText(context, "ANT+ device search was canceled", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, "Unrecognized result: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };

        MultiDeviceSearch.RssiCallback rssi = new MultiDeviceSearch.RssiCallback() {
            @Override
            public void onRssiUpdate(int resultID, int rssi) {
            }
        };

        // The progress dialog is shown only after the search was created. On a SecurityException,
        // only a debug line is logged.
        try {
            if (mMultiSearch != null) {
                mMultiSearch.close();
            }
            mMultiSearch = new MultiDeviceSearch(this, availableTypes, callBack, rssi);
            mProcessAntSearchResult = true;
            prog.show();
        }
        catch(SecurityException e) {
            Log.d("SettingsActivity",""+e.getMessage());
        }
    }

    public void pref20Di2CranksetOrCassetteDelete(View sender) {
        // The tag carries a three-character prefix. "@@@" marks a crankset, and anything else a
        // cassette. The first three characters are dropped in both cases, for example "@@@50/34"
        // gives crankset "50/34".
        if (sender.getTag() instanceof String) {
            String configured = ((String) sender.getTag());
            Boolean isCrankset = configured.startsWith("@@@");
            String keyToRemove = configured.substring(3);
            Preferences prefs = Preferences.getInstance();

            if (isCrankset) {
                // Remove all references to the removed key
                prefs.removePrefKey("Di2CustomCrankset_" + keyToRemove);
                // If the deleted entry is the selected gearing, that selection is removed too, so
                // reads fall back to the default.
                if (prefs.getString(R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS).equals(keyToRemove))
                    prefs.removeString(R.string.PKEY_DI2FRONTGEARS);
            } else {
                // Remove all references to the removed key
                prefs.removePrefKey("Di2CustomCassette_" + keyToRemove);
                if (prefs.getString(R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS).equals(keyToRemove))
                    prefs.removeString(R.string.PKEY_DI2REARGEARS);
            }

            // Refresh GUI
            if (settings20Di2Inst != null)
                settings20Di2Inst.updateGui();
        }
    }

    public void pref20Di2CranksetOrCassetteEdit(View sender) {
        if (sender.getTag() instanceof String) {
            String configured = ((String) sender.getTag());
            Boolean isCrankset = configured.startsWith("@@@");
            String keyToEdit = configured.substring(3);
            Preferences prefs = Preferences.getInstance();
            String[] teethToEdit;

            if (isCrankset) {
                // Nothing opens when no array is stored under the key.
                if ((teethToEdit = prefs.getStringArray("Di2CustomCrankset_" + keyToEdit)) != null)
                    pref20Di2CustomCassetteAddOrEdit(sender, keyToEdit, teethToEdit, false);
            } else {
                if ((teethToEdit = prefs.getStringArray("Di2CustomCassette_" + keyToEdit)) != null)
                    pref20Di2CustomCassetteAddOrEdit(sender, keyToEdit, teethToEdit, true);
            }
        }
    }

    public void pref20Di2CustomCassetteAdd(View sender) {
        pref20Di2CustomCassetteAddOrEdit(sender, null, null, true);
    }

    public void pref20Di2CustomCranksetAdd(View sender) {
        pref20Di2CustomCassetteAddOrEdit(sender, null, null, false);
    }

    /**
     * Shared by add (null name and entry) and edit. isCassette selects the layout, the field count
     * and the sort direction. Editing replaces the entry stored under editTeethName.
     */
    public void pref20Di2CustomCassetteAddOrEdit(View sender,
                                    String editTeethName, String[] editTeethEntry, boolean isCassette) {
        final Boolean dialogIsCassette = isCassette;
        final android.app.AlertDialog.Builder adlgBldr = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog dlg = adlgBldr.create();

        View cfgView;

        if(isCassette) {
            dlg.setTitle(SettingsActivity.this.getString(R.string.pref02cat30cusCassetteT));
            cfgView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.createcustom_di2_cassette, null);

            if(editTeethEntry != null) {
                // Only cassettes have a user-given name. Crankset names are always built from the
                // teeth.
                setLine(cfgView, R.id.di2customcassetteName, editTeethName);
                // The stored array is reversed, so position 1 takes the last element. An entry
                // must hold at least 11 values, or this indexing throws. The twelfth value is
                // optional.
                setLine(cfgView, R.id.di2customcassettePos01, editTeethEntry[editTeethEntry.length-1]);
                setLine(cfgView, R.id.di2customcassettePos02, editTeethEntry[editTeethEntry.length-2]);
                setLine(cfgView, R.id.di2customcassettePos03, editTeethEntry[editTeethEntry.length-3]);
                setLine(cfgView, R.id.di2customcassettePos04, editTeethEntry[editTeethEntry.length-4]);
                setLine(cfgView, R.id.di2customcassettePos05, editTeethEntry[editTeethEntry.length-5]);
                setLine(cfgView, R.id.di2customcassettePos06, editTeethEntry[editTeethEntry.length-6]);
                setLine(cfgView, R.id.di2customcassettePos07, editTeethEntry[editTeethEntry.length-7]);
                setLine(cfgView, R.id.di2customcassettePos08, editTeethEntry[editTeethEntry.length-8]);
                setLine(cfgView, R.id.di2customcassettePos09, editTeethEntry[editTeethEntry.length-9]);
                setLine(cfgView, R.id.di2customcassettePos10, editTeethEntry[editTeethEntry.length-10]);
                setLine(cfgView, R.id.di2customcassettePos11, editTeethEntry[editTeethEntry.length-11]);
                if(editTeethEntry.length > 11)
                    setLine(cfgView, R.id.di2customcassettePos12, editTeethEntry[editTeethEntry.length-12]);
            }
        } else {
            dlg.setTitle(SettingsActivity.this.getString(R.string.pref02cat30cusCranksetT));
            cfgView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.createcustom_di2_crankset, null);

            if(editTeethEntry != null) {
                // Same reversed read as the cassette. A stored crankset needs at least two values,
                // and the third is optional.
                setLine(cfgView, R.id.di2customcranksetPos01, editTeethEntry[editTeethEntry.length-1]);
                setLine(cfgView, R.id.di2customcranksetPos02, editTeethEntry[editTeethEntry.length-2]);
                if(editTeethEntry.length > 2)
                    setLine(cfgView, R.id.di2customcranksetPos03, editTeethEntry[editTeethEntry.length-3]);
            }
        }

        dlg.setView(cfgView);
        final View dialogContent = cfgView;

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // teethCount is the index of the last used position, not the number of
                        // teeth. 11 means twelve cassette fields are used, 10 means eleven. For a
                        // crankset, 1 means two rings and 2 means three.
                        int teethCount = 11;
                        int[] teethDistances = null;
                        if(dialogIsCassette) {
                            teethDistances = new int[] {
                                    parseLine(R.id.di2customcassettePos01),
                                    parseLine(R.id.di2customcassettePos02),
                                    parseLine(R.id.di2customcassettePos03),
                                    parseLine(R.id.di2customcassettePos04),
                                    parseLine(R.id.di2customcassettePos05),
                                    parseLine(R.id.di2customcassettePos06),
                                    parseLine(R.id.di2customcassettePos07),
                                    parseLine(R.id.di2customcassettePos08),
                                    parseLine(R.id.di2customcassettePos09),
                                    parseLine(R.id.di2customcassettePos10),
                                    parseLine(R.id.di2customcassettePos11),
                                    parseLine(R.id.di2customcassettePos12)
                            };
                            // Only the twelfth field may be left empty. parseLine turns an empty
                            // field into -1, which shortens the range checked and saved.
                            if(teethDistances[11] == -1)
                                teethCount = 10;
                        } else {
                            teethDistances = new int[] {
                                    parseLine(R.id.di2customcranksetPos01),
                                    parseLine(R.id.di2customcranksetPos02),
                                    parseLine(R.id.di2customcranksetPos03)
                            };
                            // The third ring is optional. Leaving it empty limits the check and
                            // the saved array to the first two fields.
                            if(teethDistances[2] == -1)
                                teethCount = 1; // null based index!
                            else
                                teethCount = 2; // null based index!
                        }

                        // Check! Cassette teeth must be strictly ascending, crankset teeth strictly descending
                        for(int i = 0; i < teethCount; i++) {
                            if(dialogIsCassette) {
                                // When a check fails, the click handler returns before saving. The
                                // dialog still closes, and nothing is stored beyond the log line.
                                if (teethDistances[i] >= teethDistances[i + 1]) {
                                    Log.d("SettingsActivity", "invalid di2 cassette data");
                                    return;
                                }
                            } else {
                                if (teethDistances[i] <= teethDistances[i + 1]) {
                                    Log.d("SettingsActivity", "invalid di2 cassette data");
                                    return;
                                }
                            }
                        }

                        // Stored order is the reverse of the input order. A cassette typed as
                        // 11,12,...,28 is saved as ["28",...,"12","11"], and a crankset typed as
                        // 50,34 is saved as ["34","50"]. The edit dialog reads entries from the
                        // end of the array, so both sides must keep this reversal.
                        String[] cassetteStrings = new String[teethCount+1];
                        int sortingCassetteByteArrayCounter = 0;
                        for(int i = teethCount; i > -1; i--) {
                            cassetteStrings[sortingCassetteByteArrayCounter] = Integer.toString(teethDistances[i]);
                            sortingCassetteByteArrayCounter++;
                        }

                        Preferences prefs = Preferences.getInstance();
                        if(dialogIsCassette) {
                            TextView nameView = (TextView) dialogContent.findViewById(R.id.di2customcassetteName);
                            // An empty name falls back to the tooth range. A given name is passed
                            // through trimInvalidChars before use as part of the key.
                            String nameText = nameView.getText().toString();
                            String name;
                            if(TextUtils.isEmpty(nameText))
                                name = teethDistances[0] + "-" +teethDistances[teethCount];
                            else
                                name = SettingsProfileActivity.trimInvalidChars(nameText);

                            // The old key is removed before the new one is written. If the name
                            // did not change, the write must come after the removal, or the entry
                            // would be lost.
                            if(editTeethName != null)
                                prefs.removePrefKey("Di2CustomCassette_" + editTeethName);
                            prefs.setStringArray("Di2CustomCassette_" + name, cassetteStrings);
                        } else {
                            // Crankset names always come from the teeth, for example "50/34".
                            // Editing the teeth therefore also renames the entry.
                            String name = teethDistances[0] + "/" + teethDistances[teethCount];
                            if(editTeethName != null)
                                prefs.removePrefKey("Di2CustomCrankset_" + editTeethName);
                            prefs.setStringArray("Di2CustomCrankset_" + name, cassetteStrings);
                        }

                        // Refresh GUI
                        if(settings20Di2Inst != null)
                            settings20Di2Inst.updateGui();
                    }

                    private int parseLine(int id) {
                        TextView tv = dialogContent.findViewById(id);
                        CharSequence chseq = tv.getText();
                        // Empty fields and values of zero or below both come back as -1.
                        if(chseq == null || chseq.length() <= 0)
                            return -1;
                        int rc = Integer.parseInt(chseq.toString().trim());
                        if(rc <= 0)
                            return -1;
                        return rc;

                    }
                });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // no functionality here
                    }
                });

        dlg.setIcon(android.R.drawable.ic_dialog_info);
        dlg.show();
    }

    private void setLine(View view, int id, String txt) {
        ((TextView) view.findViewById(id)).setText(txt);
    }

// needed to implement buttons in prefs

  public void pref18AddNewProfile(View v) {
    final Context _context = v.getContext();

    // The input field is prefilled with "Profile" plus the current time in milliseconds, so the
    // suggestion differs on each call.
    GenericConfirm.getInstance().Input(this, _context.getString(R.string.pref18cat01DialogT), _context.getString(R.string.pref18cat01DialogMsg), new GenericConfirm.GenricConfirmInputConsumer() {
      private String inputData = null;

      @Override
      public void setData(Object object) {
        if (object instanceof String) {
          // Surrounding whitespace is dropped. Any non-String result leaves inputData null, and
          // run() then does nothing.
          inputData = ((String) object).trim();
        }
      }

      @Override
      public void run() {
        if (inputData != null) {
          Preferences _prefs = Preferences.getInstance();
          ArrayList<String> profiles = _prefs.getPrefProfileList();
          // When the first profile is created, the selection is pinned to the special default
          // profile, so adding a profile never changes the active one.
          if (profiles.size() == 0) {
            _prefs.setProfileSelected("\u00b5@\u00b5DEFAULT\u00b5@\u00b5");
          }
          // A name that already exists is ignored silently, and no profile screen is opened for
          // it.
          if (!profiles.contains(inputData)) {
            profiles.add(inputData);
            _prefs.setPrefProfileList(profiles);

            if (settings18MultiModeInst != null) {
              // update the orig settings window
              settings18MultiModeInst.prefProfileList.removeAll();
              // genPrefProfileList only appends items, so the category is emptied first to avoid
              // duplicates.
              settings18MultiModeInst.genPrefProfileList(profiles);
            }
            // immediately switch to the just created profil
            Intent intent = new Intent(_context, SettingsProfileActivity.class);
            intent.setPackage(_context.getPackageName());
            intent.putExtra("profileName", inputData);
            startActivity(intent);
          }
        }
      }
    }, null, "Profile" + System.currentTimeMillis());
  }


  public void pref18delete(View v) {
    Preferences _prefs = Preferences.getInstance();

    ArrayList<String> profiles = _prefs.getPrefProfileList();
    String deleteProfileName = null;

    Object obj = v.getTag();
    // The tag holds the profile name when present, and removing by name is preferred over the
    // id-based position.
    if (obj instanceof String && profiles.contains(obj)) {
      // delete by profile name
      deleteProfileName = (String) obj;
      // Deleting the active profile falls back to the default, so the selection never points to a
      // missing name.
      if (_prefs.getProfileSelected().equalsIgnoreCase(deleteProfileName)) {
        // caller deletes current profile --> switch profile to default
        _prefs.setProfileSelected("\u00b5@\u00b5DEFAULT\u00b5@\u00b5");
      }
      profiles.remove(deleteProfileName);
    } else {
      // delete by position
      int position = v.getId() - 445233;
      if (position > -1 && profiles.size() > position) {
        profiles.remove(position);
      } else {
        // nothing todo
        return;
      }
    }
    _prefs.setPrefProfileList(profiles);

    if (settings18MultiModeInst != null) {
      // update the orig settings window
      settings18MultiModeInst.prefProfileList.removeAll();
      settings18MultiModeInst.genPrefProfileList(profiles);
    }
  }


  public void pref18edit(View v) {
    Preferences _prefs = Preferences.getInstance();
    ArrayList<String> profiles = _prefs.getPrefProfileList();
    String selectedProfileName = null;

    Object obj = v.getTag();
    if (obj instanceof String && profiles.contains(obj)) {
      // name supplied
      selectedProfileName = (String) obj;
    } else {
      // position in list supplied
      int position = v.getId() - 445233;
      if (position == -1) {
        // this is the special default profile
        selectedProfileName = "\u00b5@\u00b5DEFAULT\u00b5@\u00b5";
      }
    }

    if (selectedProfileName != null) {
      Intent intent = new Intent(this, SettingsProfileActivity.class);
      intent.setPackage(getPackageName());
      intent.putExtra("profileName", selectedProfileName);
      startActivity(intent);
    }
  }


  public void pref19launch(View v) {
    if (!mSettingsActivityStartedFromShortcut) {
      Intent backupAct = new Intent(this, BackupActivity.class);
      startActivity(backupAct.setPackage(getPackageName()));
      // close settings activity
      mHandler.postDelayed(() -> finish(), 200);
    }
  }


  public void pref21ShowTMillTutorial(View v) {
    Preferences.getInstance().setBoolean("showTreadmillDialog", true);
    finishSettings();
  }



  public void pref10ConnectStrava(View v) {
    String clientId = "YOUR_STRAVA_CLIENT_ID";
    String scope = "write";
    // The redirect is encoded once here. The fragment path below relies on finding exactly this
    // encoded form inside auth.
    String redirectUri = URLEncoder.encode("gpsloauth2://www.app-vendor.example/strava");
    String server = URLEncoder.encode("https://www.app-vendor.example/appsrv/strava.php");
    // The final scope is "activity:write". approval_prompt=force makes Strava show the consent
    // screen on every connect.
    String auth = "https://www.strava.com/oauth/authorize?client_id=" + clientId + "&response_type=code" + "&redirect_uri=" + redirectUri + "&scope=activity:" + scope + "&approval_prompt=force";

    // Custom tabs are used from API 16 on. Older devices get an in-app fragment that loads the
    // same URL with the redirect swapped for the server URL.
    if (Build.VERSION.SDK_INT>=16) {
      Uri http = Uri.parse(auth);
      CustomTabsIntent cti = new CustomTabsIntent.Builder().build();
      cti.launchUrl(this, http);
    } else {
      FragmentManager fm = getFragmentManager();
      fm.beginTransaction().replace(android.R.id.content, new StravaConnectFrag(auth.replace(redirectUri, server), server)).commit();
    }
  }

  public void pref10DisconnectStrava(View v) {
    // The token is read before the local keys are removed below, because the thread may only run
    // after they are gone.
    final String token = Preferences.getInstance().getStravaAccessToken();
    new Thread() {
      public void run() {
        try {
          URL url = new URL("https://www.strava.com/oauth/deauthorize");
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setRequestProperty("Authorization", "Bearer " + token);
          // Only the connect step is bounded (10 s). Any network or parse error is swallowed, so
          // disconnecting never fails visibly.
          conn.setConnectTimeout(10000);
          conn.setDoInput(true);
          conn.setDoOutput(false);
          conn.setUseCaches(false);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Connection", "Keep-Alive");

          int respCode = conn.getResponseCode();
          if (respCode == 200) {
            InputStream in = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            int chr;
            while ((chr = in.read()) != -1) {
              sb.append((char) chr);
            }
            in.close();
            JSONObject jtokenDesc = new JSONObject(sb.toString());
            jtokenDesc.has("access_token");
          }
          conn.disconnect();
        } catch (Exception e) {
        }
      }
    }.start();

    // Local tokens are cleared right away, whatever the deauthorize request returns.
    Preferences _prefs = Preferences.getInstance();
    _prefs.removeString(R.string.PKEY_STRAVA_ACCESS_TOKEN);
    _prefs.removeString(R.string.PKEY_STRAVA_REFRESH_TOKEN);
    _prefs.removeString(R.string.PKEY_STRAVA_REFRESH_EXPIREAT);
    GPSLoggerCore.getInstance().showToast(R.string.stravaDisconnect, Toast.LENGTH_LONG);
    finishSettings();
  }


  @Override
  public boolean isValidFragment(String fragmentName) {
    if (fragmentName == null) {
      return false;
    }
    // Nested classes of this activity are accepted by name alone.
    if (fragmentName.startsWith(SettingsActivity.class.getName() + "$")) {
      return true;
    }
    try {
      // initialize=false lets the type be checked without running the class's static initializers.
      // Unknown names are rejected.
      return BaseFrag.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }


  public static class Settings18MultiMode extends BaseFrag {

    private PreferenceCategory prefProfileList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      try {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p018_multiprefs);

        prefProfileList = (PreferenceCategory) findPreference(getString(R.string.pref18cat02));

        genPrefProfileList(_prefs.getPrefProfileList());
      } catch (Throwable t) {
        Log.d("SettingsActivity", "" + t.getMessage(), t);
      }
      // Registered even when loading the preferences threw, because this sits outside the try.
      _act.settings18MultiModeInst = this;
    }


    @Override
    public void onDestroy() {
      _act.settings18MultiModeInst = null;
      super.onDestroy();
    }


    /**
     * The first item is the fixed default profile: id 445232, no tag, button disabled. Profile i
     * gets id 445233+i and its name as tag, which is what pref18delete and pref18edit decode.
     */
    private void genPrefProfileList(ArrayList<String> profiles) {
      ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
      iwbpText.setLayoutResource(R.layout.pref18profileitem);
      iwbpText.setId(445232);
      iwbpText.setTitleText(_act.getString(R.string.pref18cat01DefName));
      iwbpText.disableBtn();
      prefProfileList.addPreference(iwbpText);
      int i = 0;
      for (String profile : profiles) {
        iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref18profileitem);
        iwbpText.setId(445233 + i);
        iwbpText.setTag(profile);
        iwbpText.setTitleText(profile);
        prefProfileList.addPreference(iwbpText);
        i++;
      }
    }}


  public static class Settings20Di2 extends BaseFrag {

    private PreferenceCategory customCassettesList;
    /**
     * Same base id as the profile items. The ids of both custom lists count up from here.
     */
    private static int DI2CASSETTEADDON = 445232;
    public Preference.OnPreferenceChangeListener opcl2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      try {
        super.onCreate(savedInstanceState);
        // Registered before the preferences load, so updateGui callers can reach this instance
        // early.
        _act.settings20Di2Inst = this;
        addPreferencesFromResource(R.xml.p020_di2);
        customCassettesList = (PreferenceCategory) findPreference(getString(R.string.pref20cat06));

        genCustomCassettesAndCrankList(_prefs.getDi2CustomGearLists());

        Preference.OnPreferenceChangeListener opcl = new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference pref, Object val) {
            String stringVal = val.toString();
            ListPreference listPref = (ListPreference) pref;
            CharSequence[] entries = listPref.getEntries();
            int index = listPref.findIndexOfValue(stringVal);
            String summary = String.format(getString(R.string.pref02cat20xxS), entries[index]);
            listPref.setSummary(summary);
            return true;
          }
        };

        initActions(opcl, R.string.PKEY_DFLYCHAN01_SINGLEACTION, R.string.DVAL_DFLYCHAN01_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_SINGLEACTION, R.string.DVAL_DFLYCHAN02_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_SINGLEACTION, R.string.DVAL_DFLYCHAN03_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_SINGLEACTION, R.string.DVAL_DFLYCHAN04_SINGLEACTION);

        initActions(opcl, R.string.PKEY_DFLYCHAN01_DOUBLEACTION, R.string.DVAL_DFLYCHAN01_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_DOUBLEACTION, R.string.DVAL_DFLYCHAN02_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_DOUBLEACTION, R.string.DVAL_DFLYCHAN03_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_DOUBLEACTION, R.string.DVAL_DFLYCHAN04_DOUBLEACTION);

        initActions(opcl, R.string.PKEY_DFLYCHAN01_LONGACTION, R.string.DVAL_DFLYCHAN01_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_LONGACTION, R.string.DVAL_DFLYCHAN02_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_LONGACTION, R.string.DVAL_DFLYCHAN03_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_LONGACTION, R.string.DVAL_DFLYCHAN04_LONGACTION);

        initGears(opcl2 = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                      String stringVal = val.toString();
                      ListPreference listPref = (ListPreference) pref;
                      CharSequence[] entries = listPref.getEntries();
                      int index = listPref.findIndexOfValue(stringVal);
                      String summary = String.format(getString(R.string.pref02cat30xxS), entries[index]);
                      listPref.setSummary(summary);
                      return true;
                    }
                  }, R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);

        initGears(opcl2, R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);

        // check for the setup wizz
        if (_act.getIntent().getBooleanExtra("DI2_SETTUP_WIZZ_STEP2", false)) {
          // check if the Di2CustomPrefs settings category is available
          if ((PreferenceCategory) findPreference("di2CustomPrefs1") != null) {
            // show the WhatsHip sequence after a short delay
            _handler.postDelayed(() -> {
              try {
                ViewGroup prefCatContainer = (ViewGroup) _act.getWindow().getDecorView().getRootView();
                if (prefCatContainer != null) {
                  prefCatContainer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                      try {
                        // Slots stay null for titles that are not found. Any failure just skips
                        // the hints.
                        View[] views = findViewsInContainer(prefCatContainer, new View[3]);
                        String[] titlesID = new String[]{_act.getString(R.string.di2_007_T1), _act.getString(R.string.di2_007_T2), _act.getString(R.string.di2_007_T3)};
                        String[] hipsID = new String[]{_act.getString(R.string.di2_007_Hip1), _act.getString(R.string.di2_007_Hip2), _act.getString(R.string.di2_007_Hip3)};
                        new WhatsHipView.WhatsHipViewSequence(_act, prefCatContainer).setInfos(views, titlesID, hipsID).showNext();
                      } catch (Exception ex) {
                      }
                    }

                    // Depth-first search for TextViews matching the three titles, storing each
                    // one's parent. break only ends the loop at the current depth, and deeper
                    // results are carried back through accView.
                    private View[] findViewsInContainer(ViewGroup container, View[] accView) {
                      CharSequence title1 = getText(R.string.pref20cat01T), title2 = getText(R.string.pref20cat02T), title3 = getText(R.string.pref20cat0302T);
                      int childCount = container.getChildCount();
                      for (int i = 0; i < childCount; i++) {
                        View childView = container.getChildAt(i);
                        if (childView instanceof ViewGroup) {
                          accView = findViewsInContainer((ViewGroup) childView, accView);
                        } else if (childView instanceof TextView) {
                          CharSequence txt = ((TextView) childView).getText();
                          if (txt.equals(title1)) {
                            accView[0] = (View) childView.getParent();
                            if (accView[1] != null && accView[2] != null) {
                              break;
                            }
                          } else if (txt.equals(title2)) {
                            accView[1] = (View) childView.getParent();
                            if (accView[0] != null && accView[2] != null) {
                              break;
                            }
                          } else if (txt.equals(title3)) {
                            accView[2] = (View) childView.getParent();
                            if (accView[0] != null && accView[1] != null) {
                              break;
                            }
                          }
                        }
                      }
                      return accView;
                    }


                  }, 250);
                }
              } catch (Exception ex) {
              }
            }, 350);
          }
        }

        checkForProfileRelevantSettings();
      } catch (Throwable t) {
        Log.d("SettingsActivity", "" + t.getMessage(), t);
      }
    }


    private void initGears(Preference.OnPreferenceChangeListener lst, int keyId, int defVal) {
      ListPreference lp = (ListPreference) findPreference(getString(keyId));
      if (lp != null) {
        if (keyId == R.string.PKEY_DI2FRONTGEARS) {
          ArrayList<String> entries = new ArrayList<>(), entryValues = new ArrayList<>();
          // Built-in crank sets first, then the custom ones. Each custom entry's value is its bare
          // name.
          entries.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Entries)));
          entryValues.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Vals)));

          ArrayList<String> customCrankSetNames = _prefs.getDi2CustomCranksets();
          if (customCrankSetNames != null && customCrankSetNames.size() > 0) {
            for (String customCrankSetName : customCrankSetNames) {
              List gears = Arrays.asList(_prefs.getStringArray("Di2CustomCrankset_" + customCrankSetName));
              // show the stored gears in reverse order
              Collections.reverse(gears);
              // Example: stored gears ["50","34"] under "Mine" give the entry "Mine [34, 50]".
              entries.add(customCrankSetName + " " + gears.toString());
              entryValues.add(customCrankSetName);
            }
          }
          lp.setEntries(entries.toArray(new CharSequence[entries.size()]));
          lp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        } else if (keyId == R.string.PKEY_DI2REARGEARS) {
          ArrayList<String> entries = new ArrayList<>(), entryValues = new ArrayList<>();
          entries.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Entries)));
          entryValues.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Vals)));

          ArrayList<String> customCassetteNames = _prefs.getDi2CustomCassettes();
          if (customCassetteNames != null && customCassetteNames.size() > 0) {
            for (String customCassetteName : customCassetteNames) {
              List gears = Arrays.asList(_prefs.getStringArray("Di2CustomCassette_" + customCassetteName));
              // show the stored gears in reverse order
              Collections.reverse(gears);
              entries.add(customCassetteName + " " + gears.toString());
              entryValues.add(customCassetteName);
            }
          }
          lp.setEntries(entries.toArray(new CharSequence[entries.size()]));
          lp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        }
        try {
          CharSequence[] entries = lp.getEntries();
          // If the stored value is no longer offered, findIndexOfValue gives -1, and entries[-1]
          // throws the exception caught below.
          int index = lp.findIndexOfValue(_prefs.getString(keyId, defVal));
          String summary = String.format(getString(R.string.pref02cat30xxS), entries[index]);
          lp.setSummary(summary);
          // the index is -1 when the saved value is not in the list
        } catch (IndexOutOfBoundsException ioobe) {
        }

        // The stored value is applied after the entry lists are replaced, so the selection matches
        // the rebuilt list.
        lp.setValue(_prefs.getString(keyId, defVal));
        lp.setOnPreferenceChangeListener(lst);

      }
    }


    private void initActions(Preference.OnPreferenceChangeListener lst, int keyId, int defVal) {
      ListPreference lp = (ListPreference) findPreference(getString(keyId));
      if (lp != null) {
        // From API 26 (O) on, a different action list replaces the one from the XML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          lp.setEntries(R.array.pref20cat01Entries26);
          lp.setEntryValues(R.array.pref20cat01Vals26);
        }

        try {
          CharSequence[] entries = lp.getEntries();
          int index = lp.findIndexOfValue(_prefs.getString(keyId, defVal));
          String summary = String.format(getString(R.string.pref02cat20xxS), entries[index]);
          lp.setSummary(summary);
          // the index is -1 when the saved value is not in the list
        } catch (IndexOutOfBoundsException ioobe) {
        }
        lp.setOnPreferenceChangeListener(lst);
      }
    }


    private void genCustomCassettesAndCrankList(ArrayList<String>[] cassetteNames) {
      // Cleared first because updateGui calls this again on an already filled category.
      customCassettesList.removeAll();
      int i = 0;
      for (String name : cassetteNames[0]) {
        ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref20cassetteitem);
        // i keeps counting across both lists, so ids stay unique. For example, two items in list 0
        // and one in list 1 give 445232, 445233 and 445234.
        iwbpText.setId(DI2CASSETTEADDON + i);
        iwbpText.setTag("@@@" + name);
        iwbpText.setTitleText(name);
        customCassettesList.addPreference(iwbpText);
        i++;
      }
      for (String name : cassetteNames[1]) {
        ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref20cassetteitem);
        iwbpText.setId(DI2CASSETTEADDON + i);
        iwbpText.setTag("\u00B5\u00B5\u00B5" + name);
        iwbpText.setTitleText(name);
        customCassettesList.addPreference(iwbpText);
        i++;
      }
    }


    @Override
    public void onDestroy() {
      // The gear ratio is recomputed when the screen closes, so gear edits made here take effect.
      _prefs.initGearboxRatio();
      _act.settings20Di2Inst = null;

      super.onDestroy();
    }


    public void updateGui() {
      // After a 250 ms delay, both gear lists and the custom list are rebuilt from the stored
      // preferences. The rear gears are rebuilt before the front gears.
      _handler.postDelayed(() -> {
        initGears(_act.settings20Di2Inst.opcl2, R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);
        initGears(_act.settings20Di2Inst.opcl2, R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);
        genCustomCassettesAndCrankList(_prefs.getDi2CustomGearLists());
      }, 250);
    }}

    public static class Settings06OpenMapData extends BaseFrag implements SharedPreferences.OnSharedPreferenceChangeListener {

        private ListPreference iPref06OMDProviders = null;
        private PreferenceScreen iToUseInAppProvidersScreen = null;

        private Preference.OnPreferenceChangeListener opcl2 = null;
        //our data has changed so lets reflect this in our summary.
        private Preference.OnPreferenceChangeListener opcl = null;
        
        
        /**
         * <b><pre>
         * 
         * key      => name do have a more user frindly output  
         * 
         * </pre></b>
         */
        private HashMap<String, String> iKeyToName = null;
        private HashMap<String, List<File>> iFileCollection;
        private HashMap<String, Long> iFSizeCollection;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p006_omd);

                try {
                    iToUseInAppProvidersScreen = (PreferenceScreen) findPreference(getText(R.string.PKEY_OMD_PROVIDER_INUSE_SCREEN));

                    iPref06OMDProviders = (ListPreference) findPreference(getText(R.string.PKEY_OMD_PROVIDER));
                    generateProviderList();
                    iPref06OMDProviders.setOnPreferenceChangeListener(getSummaryUpdater());

                } catch (Throwable thr) {
                    Log.d("SettingsActivity", "" + thr.getMessage());
                }

                boolean found = false;
                try {
                    EditTextPreference customUrlPref = (EditTextPreference) findPreference(getText(R.string.PKEY_OMD_CUSTOMURL));
                    String dummy = _prefs.getString(R.string.PKEY_OMD_CUSTOMURLFINAL, "");

                    // The summary variant depends on whether a final custom URL has already been
                    // stored.
                    found = !TextUtils.isEmpty(dummy);
                    if (found) {
                        customUrlPref.setText(dummy);
                        customUrlPref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sa), customUrlPref.getText())));
                    } else {
                        customUrlPref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sb), customUrlPref.getText())));
                    }
                    customUrlPref.setOnPreferenceChangeListener(getSummaryUpdater());
                } catch (Throwable thr) {
                    Log.d("SettingsActivity", "" + thr.getMessage());
                }

                refreshScreenCacheFiles();
                _prefs.registerOnSharedPreferenceChangeListener(this);

                checkForProfileRelevantSettings();
                // The activity keeps a reference to this fragment only while it exists. onDestroy
                // clears it.
                _act.settings06OpenMapDataInst = this;
            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage(), thr);
            }
        }


        @Override
        public void onDestroy() {
            _prefs.unregisterOnSharedPreferenceChangeListener(this);
            _act.settings06OpenMapDataInst = null;
            super.onDestroy();
        }

        private void refreshScreenCacheFiles() {
            try {
                PreferenceScreen ps = (PreferenceScreen) findPreference(getText(R.string.PKEY_OMD_PROVIDER_CACHE_SCREEN));

                if (null == ps) {
                    return;
                }

                // The screen is emptied before rebuilding, so repeated refreshes do not duplicate
                // entries.
                ps.removeAll();

                // Rebuild ...
                File mapTilesRoot = IOUtils.getInstance().getMapRootDir();

                // If the tile root is missing or unreadable, the cache screen stays empty.
                boolean configured = mapTilesRoot.exists() && mapTilesRoot.canRead();
                if (!configured)
                    return;

                iFileCollection = new HashMap<>();
                iFSizeCollection = new HashMap<>();
                // Group the tile database files by map id and sum up their sizes
                mapTilesRoot.listFiles(file -> {
                    // Names are lowercased, and "_bmp.db" is tested before ".db", so "x_bmp.db"
                    // and "x.db" both group under the id "x". Any name containing ".db" counts,
                    // with the id cut at its first ".db", so "x.db-journal" also joins "x".
                    String fpart = file.getName().toLowerCase();
                    int db = fpart.indexOf(".db");

                    if (db > -1) {
                        int db2 = fpart.indexOf("_bmp.db");
                        String tMapId = null;
                        if (db2 > -1) {
                            tMapId = fpart.substring(0, db2);
                        } else if (db > -1) {
                            tMapId = fpart.substring(0, db);
                        }
                        if (tMapId != null) {
                            List<File> fileList = iFileCollection.get(tMapId);
                            long fSize = 0;
                            if (fileList == null) {
                                fileList = new ArrayList<>(5);
                                iFileCollection.put(tMapId, fileList);
                            } else {
                                if (iFSizeCollection.containsKey(tMapId)) {
                                    fSize = iFSizeCollection.get(tMapId);
                                }
                            }

                            fileList.add(file);
                            fSize+=file.length();
                            iFSizeCollection.put(tMapId, fSize);
                        }
                    }

                    // The filter is used only to fill the two maps. The array listFiles returns is
                    // not used.
                    return true;
                });

                for (String k : iFileCollection.keySet()) {
                    List<File> files = iFileCollection.get(k);
                    String dispName = k;

                    // A name from iKeyToName wins. Known hillshade, online vector and openmaptiles
                    // ids get fixed labels. Any other id is shown as the raw key.
                    if (iKeyToName.containsKey(k)) {
                        dispName = iKeyToName.get(k);

                    } else if (k.startsWith("hillshade")) {
                        if (k.equals("hillshade")) {
                            dispName = "Backgr. Hillshades [Maptiler]";
                        } else if (k.equals("hillshademi")) {
                            dispName = "Backgr. Hillshades [Mapilion]";
                        } else if (k.equals("hillshademb")) {
                            dispName = "Backgr. Hillshades [Mapbox]";
                        } else if (k.equals("hillshadenz")) {
                            dispName = "Backgr. Hillshades [Nextzen]";
                        } else if (k.equals("hillshadewmf")) {
                            dispName = "Backgr. Hillshades [WMF]";
                        } else if (k.equals("hillshadeemac")) {
                            dispName = "Backgr. Hillshades [ixvolor.com]";
                        }

                    } else if (k.startsWith("onlinevec")) {
                        if (k.equals("onlinevecmi")) {
                            dispName = "OSM Vector Data [Mapilion]";
                        } else if (k.equals("onlinevecmb")) {
                            dispName = "OSM Vector Data [Mapbox]";
                        } else if (k.equals("onlinevecnz")) {
                            dispName = "OSM Vector Data [Nextzen]";
                        } else if (k.equals("onlinevecemac")) {
                            dispName = "OSM Vector Data [ixvolor.com]";
                        }

                    } else if (k.equals("openmaptiles")) {
                        dispName = "OSM Vector Data [Maptiler]";

                    }

                    boolean isShow = true;
                    if (iFSizeCollection.containsKey(k)) {
                        long fSize = iFSizeCollection.get(k);
                        // Map ids whose files total under 80,000 bytes (decimal, not KiB) get no
                        // entry at all. This also keeps the log below away from a zero size.
                        if (fSize < (80L * 1000L)) {
                            isShow = false;
                        } else {
                            // human readable size with binary units
                            DecimalFormat dec = new DecimalFormat("#.##");

                            final String[] suffix = new String[]{" B", " KiB", " MiB", " GiB", " TiB", " PiB", " EiB", " ZiB", " YiB"};

                            // Binary units: the exponent is floored to whole bits, and every ten
                            // bits is one unit step. For example, 5,242,880 bytes gives log2 of
                            // about 22.3, so 22; the unit index is 22 / 10 = 2; the factor is 2^20
                            // = 1,048,576; the result is "5 MiB". Sizes reaching here are at least
                            // 80,000 bytes, so log2 is at least 16 and the unit is never plain "
                            // B".
                            long log2 = (long) (Math.log(fSize) / Math.log(2.0));
                            int unitIndex = (int) (log2 / 10L);
                            double unitFactor = Math.pow(2.0, unitIndex * 10);

                            String hrSize = " [" + dec.format(fSize / unitFactor) + suffix[unitIndex] + "]";

                            dispName += hrSize;
                        }
                    }

                    if (isShow) {
                        CheckBoxPreference onOffPref = new CheckBoxPreference(_act);
                        // The prefix "OMDCACHEDEL_" is 12 characters long, which is why the
                        // deleter strips the key with substring(12). Both must change together.
                        String newKey = "OMDCACHEDEL_" + k;
                        onOffPref.setKey(newKey);
                        // The checkbox is not persisted and always starts checked. Unchecking it
                        // does not store anything; it only fires the cache deleter for this map
                        // id.
                        onOffPref.setPersistent(false);
                        onOffPref.setTitle(dispName);
                        onOffPref.setChecked(true);
                        onOffPref.setOnPreferenceChangeListener(getCacheDeleter());

                        ps.addPreference(onOffPref);
                    }
                }

            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage());
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Only keys starting with "OMDSEL_" re-initialise the providers and rebuild the
                // provider list.
                if (key.startsWith("OMDSEL_")) {
                    MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome();
                    generateProviderList();
                }

            } catch (Throwable thr) {

            }
        }

        private Preference.OnPreferenceChangeListener getCacheDeleter() {
            // One listener is created lazily and shared by every cache checkbox. The map id is
            // taken from the preference key.
            if (null == opcl2) {

                opcl2 = (pref, newValue) -> {

                    try {
                        // strip the "OMDCACHEDEL_" prefix
                        String key = pref.getKey().substring(12);

                        if (iFileCollection.containsKey(key)) {

                            // Database access is blocked and the image buffer flushed before any
                            // file is closed or deleted. Access is turned back on only after every
                            // file of the id is gone.
                            BufferedImageIO.setNoDbAccess(true);
                            BufferedImageIO.getInstance().flush(true);
                            MapTileDatabase.setWriteAccess(false);

                            List<File> thefiles = iFileCollection.get(key);

                            for (File file : thefiles) {
                                MapTileDatabase.close(file.getName());
                                IOUtils.deleteFile(file);
                            }

                            BufferedImageIO.setNoDbAccess(false);
                            MapTileDatabase.setWriteAccess(true);
                            MapUtil.needFlush();

                            // Offline maps are reinitialised after their files were removed and
                            // access was restored.
                            GPSLoggerCore.getInstance().reinitOfflineOsmMaps();
                        }

                        refreshScreenCacheFiles();

                    } catch (Throwable thr) {
                        Log.d("SettingsActivity", "" + thr.getMessage());
                    }

                    // Returning false rejects the change, so the checkbox never shows as
                    // unchecked. The screen has already been rebuilt from the files that remain.
                    return false;
                };
            }

            return opcl2;
        }
	    
	    /**
	     * <b><pre>
	     * 
	     * To create the PreferenceChangeListener for the user interface.
	     * 
	     * </pre></b>
	     *
	     * @return the change listener for the GUI elements
	     */
	    private Preference.OnPreferenceChangeListener getSummaryUpdater() {
	        
	        if (opcl==null) {
                opcl = new Preference.OnPreferenceChangeListener() {
    
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        try {
                            
                            String aValue = newValue.toString().trim();
                            String key    = pref.getKey();
                            
                            if( key.equals(getText(R.string.PKEY_OMD_PROVIDER)) ) {
                                ListPreference ap = (ListPreference)pref;
                                
                                CharSequence[] cs = ap.getEntries();
                                int pos = ap.findIndexOfValue(aValue);
                                String aName = cs[pos].toString(); 
                                
                                pref.setSummary(String.format(getString(R.string.pref06cat0101S), aName));
                                _prefs.setOMDProviderAsKey(aValue);
                            } else if( key.equals(getString(R.string.PKEY_OMD_CUSTOMURL)) ) {
                                
                                String aLower = aValue.toLowerCase().trim();
                                
                                // A blank entry, or one of only spaces, clears both the typed URL
                                // and the accepted URL, so the custom provider is dropped.
                                if (aLower.length()==0)
                                {
                                    // We just delete the set custom server                                    
                                    _prefs.removePrefKey(getString(R.string.PKEY_OMD_CUSTOMURLFINAL));
                                    _prefs.removePrefKey(getString(R.string.PKEY_OMD_CUSTOMURL));
                                    pref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sb), getString(R.string.empty))));
                                    // The factory is reinitialised before the list is rebuilt, so
                                    // generateProviderList reads the provider set without the
                                    // custom server.
                                    MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome();    
                                    generateProviderList();
                                }
                                else
                                {
                                    if (! ( aLower.startsWith("https://") || (BaseApp.allowPlainHTTP() && aLower.startsWith("http://")))) {
                                        Toast.makeText(_act, getText(R.string.omdNoURL), Toast.LENGTH_LONG).show();
                                    }
                                    else if (aLower.indexOf("{x}") > -1 && aLower.indexOf("{y}") > -1 && aLower.indexOf("{z}") > -1) {
                                        
                                        // We check first if we use not the osm provider.
                                        if ( aLower.indexOf("tile.openstreetmap.org") == -1 ) {
                                            // Reached only for an allowed scheme, all three
                                            // placeholders {x}, {y} and {z} (matched on the
                                            // lowercased copy), and a host other than
                                            // tile.openstreetmap.org. Only here is the server
                                            // tested by downloading a tile.
                                            checkCustomUrl(aValue, (EditTextPreference)pref);
                                        }
                                        else {
                                            Toast.makeText(_act, getText(R.string.omdNoOpenSteetMap), Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(_act, getText(R.string.omdNoXYZ), Toast.LENGTH_LONG).show();
                                    }
                                    
                                } // else aLower.length()==0
                                
                            } // else if( key.equals(getString(R.string.PKEY_OMD_CUSTOMURL)) ) 
                            
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }
    
                        // Returning true lets the preference store newValue in every branch,
                        // including those that only show a toast. A custom server counts as
                        // accepted only once PKEY_OMD_CUSTOMURLFINAL is written after a successful
                        // download.
                        return true;
                    } // onPreferenceChange
    
                    
                    /**
                     * <b><pre>
                     * 
                     * Method to load the current selected Custom URL from web.
                     * 
                     * If the loading was ok, then the server will be accepted
                     * 
                     * </pre></b>
                     *
                     * @param aUrl
                     * @param editField
                     */
                    private void checkCustomUrl(String aUrl, EditTextPreference editField) {
                    	
                        MapTileProvider mtp = MapTileProviderFactory.getInstance().generateCustomMapTileProvider(aUrl);
                        
                        // The test tile is taken from the current record's position. Without a
                        // record nothing is downloaded, and only a toast is shown.
                        Record aRec = GPSLoggerCore.getInstance()._currentRecord;
                        if (aRec != null) {
                            // The download runs in doInBackground, off the UI thread.
                            // onPostExecute runs on the UI thread, so the preference, the dialog
                            // and the summary are updated there.
                            new AsyncTask<Void, Void, Drawable>() {
                                @Override
                                protected Drawable doInBackground(Void... params) {
                                    // We perform it here so not in the UI thread.
                                    int tile[] = MapUtil.getInstance().getTile(aRec.getLongitude(), aRec.getLatitude(), 8);
                                    // The tile is the one MapUtil returns for the record's
                                    // longitude and latitude at zoom 8.
                                    String theUrl = mtp.getDownloadUrl(tile);
                                    MapTileDatabase mapStore = MapTileDatabase.getInstance(GPSLoggerApp.getAppContext(), mtp.getLocalMapDir());
                                    HttpEngine tmpEngine = new HttpEngine(null, getActivity());
                                    Drawable aImage = null;
                                    // Without a tile database for the provider's local map
                                    // directory, the image stays null, and the test counts as
                                    // failed.
                                    if (mapStore!=null) {
                                    	aImage = tmpEngine.downloadPng(theUrl, tile, null, mapStore, true, null);
                                    }
                                    return aImage;
                                }

                                @Override
                                protected void onPostExecute(Drawable result) {
                                    if( result != null) {
                                        // The accepted URL is stored only after a tile was
                                        // actually received. The reinit and the list rebuild below
                                        // depend on this key.
                                        _prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, aUrl);
                                        ImageView iv =new ImageView(_act);
                                        iv.setImageDrawable(result);
                                        iv.setPadding(10, 10, 10, 10);
                                        GenericConfirm.getInstance().Info(_act, _act.getText(R.string.omdOkT), iv, null);
                                        
                                        String s1 = getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sa), editField.getText().trim());
                                        // The outer String.format turns the "%n" added to s1 into
                                        // a line separator.
                                        editField.setSummary(String.format(s1));
                                        MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome(); 
                                        generateProviderList();
                                    }
                                    else {
                                        Toast.makeText(getActivity(), _act.getText(R.string.omdNoImage) , Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();
                        }
                        else {
                            Toast.makeText(_act, "Sorry GPSLogger need a valid location to test the specified tile server", Toast.LENGTH_LONG).show();
                        }
                        
                    }

                };
	        }

	        return opcl;
	    } // getSummaryUpdater    
	    
	    /**
	     * <b><pre>
	     * 
	     * Method to create a list of possible and selected providers using users settings.  
         * </pre></b>
	     *   
	     */
        private void generateProviderList() {
            MapTileProviderFactory mtpf = MapTileProviderFactory.getInstance();
        	
            try {
            	// We generate a combobox of all providers.
                iPref06OMDProviders.setEntries(mtpf.getUserEnabledMapTileProvidersNamesAsArray());
                iPref06OMDProviders.setEntryValues(mtpf.getUserEnabledMapTileProvidersKeysAsArray());
                
                // If the stored provider is not among the user-enabled ones, the first entry is
                // selected and written back. This keeps the stored key and the visible selection
                // the same.
                String a = _prefs.getString(R.string.PKEY_OMD_PROVIDER, R.string.DVAL_OMD_PROVIDER);
                int op1 = iPref06OMDProviders.findIndexOfValue(a);
                if ( op1> -1) {
                    iPref06OMDProviders.setValueIndex(op1);
                }
                else
                {
                    // Fall back to the first provider and store it
                    iPref06OMDProviders.setValueIndex(0);
                    _prefs.setString(R.string.PKEY_OMD_PROVIDER, iPref06OMDProviders.getValue());
                }
                CharSequence s = iPref06OMDProviders.getEntry();
                if (s != null)
                {
                    iPref06OMDProviders.setSummary(String.format(getString(R.string.pref06cat0101S), s.toString()));
                }
            }
            catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage());
            }
            
            
            // This is a separate try block, so the checkbox screen is still built when filling the
            // dropdown above throws.
            try {
            	
            	// We empty the list and then we generate the providers in the list.
	            PreferenceScreen pv = iToUseInAppProvidersScreen;
	            // Cleared first because this method runs again after every custom-URL change.
	            // Otherwise the checkboxes would be added twice.
	            pv.removeAll();
	            
	            // We show all providers to the end user in the list.
	            List<MapTileProvider> mtol = mtpf.getAllMapTileProviderNamesAndKeys();
	            
	            // key to name hash map
	            iKeyToName = new HashMap<String, String>();
	            
	            // lc is the provider's position in mtol. It is used only to find checkbox keys
	            // stored per position.
	            int lc = 0;
	            
            	// Generate list with all possible providers
            	for (MapTileProvider mto : mtol) {
    	            CheckBoxPreference cb = new CheckBoxPreference(_act);
    	            
                    //   We prepare for old settings, but only if we find the old
                    //   one we replace it with new entry.
                    String pOld = "OMDSEL_" + lc;
                    // Keys stored per position are moved to keys per provider. For example, the
                    // value of "OMDSEL_2" for the third provider with key "abc" goes to
                    // "OMDSEL_abc", and "OMDSEL_2" is removed, so each old key is moved only once.
                    String pNew = "OMDSEL_" + mto.getKey();
                    if (_prefs.contains(pOld)) {
                        boolean v = _prefs.getBoolean(pOld, false);
                        _prefs.setBoolean(pNew, v);
                        _prefs.removePrefKey(pOld);
                    }

    	            cb.setKey(pNew);

    	            cb.setPersistent(true);
    	            cb.setTitle(mto.getDisplay());
    	            
    	            // Checked by default when no preference with this key is found on the screen.
    	            if (findPreference(pNew)  == null)
    	            {
    	                cb.setChecked(true);
    	            }
    	            
    	            // The shared listener acts only on the provider and custom-URL keys. For these
    	            // checkboxes it just returns true, so the change is stored.
    	            cb.setOnPreferenceChangeListener(getSummaryUpdater());
    	            // Keys are lowercased, so lookups in iKeyToName must lowercase the key as
    	            // well.
    	            iKeyToName.put(mto.getKey().toLowerCase(), mto.getDisplay());
    	            pv.addPreference(cb);
    	            lc++;
    	        } // for (MapTileProvider mto : mtol) 
            }
            catch (Throwable t)
            {
                Log.d("SettingsActivity", "" + t.getMessage());
            }
            
        }}


    public static class Settings17ANTPlus extends BaseFrag {

        private PreferenceCategory antDeviceList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Wizard flags are cleared before the intent extras are read, so a previous wizard
                // does not carry over.
                _act.mIsDi2ConfigWizzard = false;
                _act.mIsTMillConfigWizzard = false;
                _act.mIsRowingConfigWizzard = false;
                addPreferencesFromResource(R.xml.p017_ant002);

                antDeviceList = (PreferenceCategory) findPreference(getString(R.string.pref17cat02));

                genAntDeviceList(_prefs);


                Preference pref = (Preference) findPreference(getText(R.string.PKEY_DEBUG_BTLE));
                pref.setOnPreferenceChangeListener((preference, newValue) -> {
                    GPSLoggerCore.getInstance().callGpsReInit();
                    return true;
                });

                /*
                 If a Di2, treadmill or rowing setup wizard has been triggered, show the
                 wizard hint on the BT LE button.
                 */
                if (_act.getIntent().getBooleanExtra("DI2_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsDi2ConfigWizzard = true;
                }
                if (_act.getIntent().getBooleanExtra("TMILL_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsTMillConfigWizzard = true;
                }
                if (_act.getIntent().getBooleanExtra("ROWING_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsRowingConfigWizzard = true;
                }

                if (_act.mIsDi2ConfigWizzard || _act.mIsTMillConfigWizzard || _act.mIsRowingConfigWizzard) {
                    CustomPreference customPref = (CustomPreference) findPreference("antAndBtLeButtonBar");
                    if (customPref != null) {
                        // The first delay lets the custom preference bind its view. If the view or
                        // the BT LE button is not there yet, the hint is skipped rather than
                        // retried.
                        _handler.postDelayed(() -> {
                            Context context = _act;
                            try {
                                View view = customPref.getBoundView();
                                if (view == null) {
                                    return;
                                }
                                Button btOne = (Button) view.findViewById(R.id.buttonBTle);
                                if (btOne == null) {
                                    return;
                                }
                                // A second delay lets the button lay out before the hint is
                                // attached to the root view.
                                btOne.postDelayed(() -> {
                                    try {
                                        View root = view.getRootView();
                                        if (root == null) {
                                            return;
                                        }

                                        // Di2 texts are the default. If the treadmill and rowing
                                        // flags are both set, treadmill wins.
                                        String[] devName = new String[]{context.getString(R.string.di2_006_Hip)};
                                        View[] buttOne = new View[]{btOne};
                                        String[] desc = new String[]{context.getString(R.string.di2_006_T)};

                                        if (_act.mIsTMillConfigWizzard == true) {
                                            desc = new String[]{context.getString(R.string.tmill_006_T)};
                                            devName = new String[]{context.getString(R.string.tmill_006_Hip)};
                                        } else if (_act.mIsRowingConfigWizzard == true) {
                                            desc = new String[]{context.getString(R.string.rowing_006_T)};
                                            devName = new String[]{context.getString(R.string.rowing_006_Hip)};
                                        }


                                        WhatsHipView.WhatsHipViewSequence whatsDevice;

                                        whatsDevice = new WhatsHipView.WhatsHipViewSequence(context, (ViewGroup) root);
                                        whatsDevice.setInfos(buttOne, desc, devName).showNext();
                                    } catch (Exception ignore) {
                                    }
                                }, 250);

                            } catch (Exception ignore) {
                            }
                        }, 350);
                    }
                }

                checkForProfileRelevantSettings();

            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage(), thr);
            }
            // This is set outside the try, so the activity references this fragment even if setup
            // failed part way.
            _act.settings17ANTPlusInst = this;
        }

        @Override
        public void onDestroy() {
            _act.settings17ANTPlusInst = null;

            _act.mProcessAntSearchResult = false;
            _act.mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
            _act.mBroadcastReceiverReacted = true;


            // Each handle is closed in its own try, so one failing close does not skip the others.
            if (null != _act.mMultiSearch) {
                try {
                    _act.mMultiSearch.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleHR) {
                try {
                    _act.releaseHandleHR.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleCAD) {
                try {
                    _act.releaseHandleCAD.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleSPDCAD) {
                try {
                    _act.releaseHandleSPDCAD.close();
                } catch (Exception ignore) {
                }
            }

            // BLE scanning exists only from API 18, so it is stopped only there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _act.stopBluetoothLeScan();
            }
            _prefs.resetDi2AndTreadmillSetting();

            // Headers are rebuilt so they reflect the changed device settings.
            if (_act instanceof PreferenceActivity) {
                ((PreferenceActivity) _act).invalidateHeaders();
            }
            super.onDestroy();
        }

        private void genAntDeviceList(Preferences prefs) {
            ArrayList<String> heartRateList = prefs.getDEFAULT_AntPlusDeviceList();
            ArrayList<String> heartRateActiveList = prefs.getDEFAULTACTIVE_AntPlusDeviceList();

            // ANT+ and BT LE devices are merged so they appear in one list.
            heartRateList.addAll(prefs.getDEFAULT_BluetoothLeDeviceList());
            heartRateActiveList.addAll(prefs.getDEFAULTACTIVE_BluetoothLeDeviceList());

            int _heartRateActiveListSize = 0;

            // If neither active-list key has ever been stored and the active list is empty, every
            // known device counts as active. That full list is also written back as the stored
            // active lists.
            if (heartRateActiveList.size() == _heartRateActiveListSize
                    && !prefs.contains("antPlusActiveDeviceList")
                    && !prefs.contains("bluetoothLeActiveDeviceList")
            ) {
                heartRateActiveList.addAll(heartRateList);
                prefs.setDEFAULTACTIVE_AntPlusDeviceList(prefs.getDEFAULT_AntPlusDeviceList());
                prefs.setDEFAULTACTIVE_BluetoothLeDeviceList(prefs.getDEFAULT_BluetoothLeDeviceList());
            }

            // Rows can be toggled only in the default profile. Otherwise they are shown disabled.
            boolean enabled = prefs.isDefaultProfile();

            int counter = 0;

            for (String deviceString : heartRateList) {

                ItemWithButtonPreference deviceItem = new ItemWithButtonPreference(_act);
                deviceItem.setLayoutResource(R.layout.pref17sensoritem);

                // Ids 445233, 445234 and onward give each row its own id in list order.
                deviceItem.setId(445233 + counter);

                deviceItem.setTag(deviceString);

                // type, id, preferred flag, name
                String[] deviceData = deviceString.split("@\u00b5@");
                String deviceName = deviceData[3];

                // An unknown type keeps the plain device name without a prefix.
                switch (deviceData[0]) {
                    default:
                        break;
                    case "AntPlusHeartRatePcc":
                        deviceName = "[\u2764 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeShiftPcc":
                        deviceName = "[\u2699 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeCadencePcc":
                        deviceName = "[\ud83d\udeb4 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeSpeedDistancePcc":
                        deviceName = "[SPEED ANT+] " + deviceName;
                        break;
                    case "BluetoothHeartRate":
                        deviceName = "[\u2764] " + deviceName;
                        break;
                    case "BluetoothBikeCadence":
                        deviceName = "[\ud83d\udeb4] " + deviceName;
                        break;
                    case "BluetoothBikePower":
                        deviceName = "[\u26a1] " + deviceName;
                        break;
                    case "BluetoothTreadmill":
                        deviceName = getString(R.string.btleantpTreadmill) + " " + deviceName;
                        break;
                    case "BluetoothRower":
                        deviceName = getString(R.string.btleantpRower) + " " + deviceName;
                        break;
                    case "BluetoothDi2":
                        deviceName = getString(R.string.btleantpDi2) + " " + deviceName;
                        break;
                }
                deviceItem.setTitleText(deviceName);

                boolean defaultState = false;
                try {
                    // parseBoolean gives true only for "true", ignoring case. Anything else means
                    // not preferred.
                    defaultState = Boolean.parseBoolean(deviceData[2]);
                } catch (Throwable ignore) {
                }


                if (defaultState) {
                    deviceItem.setDescText("ID:" + deviceData[1] + " [Preferred]");
                } else {
                    deviceItem.setDescText("ID:" + deviceData[1]);
                }

                // The check state needs an exact match of the whole device string, including flag
                // and name.
                deviceItem.setChecked(heartRateActiveList.contains(deviceString));


                antDeviceList.addPreference(deviceItem);
                if (!enabled) {
                    deviceItem.setEnabled(false);
                }

                counter++;
            }
        }} //  Settings06OpenMapData

    
    /**
     * Probes one device for uuidToFind. On a match it connects and stops the scan; otherwise it
     * goes on with remainingToProcess.
     */
    private class ExtBluetoothGattCallback extends BluetoothGattCallback
    {
        private boolean cancel = false;

        /**
         * <b><pre>
         * 
         * UUID to find the service in question
         * 
         * </pre></b>
         */
        private UUID uuidToFind = null;
        
        private String addr = null;
        
        private String name = null;

        private ProgressDialog prog = null;
        
        private Handler handle = null;
        
        private ArrayList<Object[]> remainingToProcess = null;
        
        
        /**
         * <b><pre>
         * 
         * Used to create extended listener
         * 
         * </pre></b>
         *
         * @param heartRateService
         */
        public ExtBluetoothGattCallback(UUID heartRateService, String addr, String name, ProgressDialog prog, Handler handle,  ArrayList<Object[]> remainingToProcess)
        {
            super();
            uuidToFind = heartRateService; 
            this.addr = addr; 
            this.name = name;
            this.prog = prog;
            this.handle = handle;
            this.remainingToProcess = remainingToProcess;
        }
        
        /**
         * Sets only a flag. onServicesDiscovered checks it on entry and again before connecting,
         * so a cancel during discovery prevents any connect.
         */
        public void cancleScan() {
            cancel = true;
        }
        
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
            if (cancel)
            {
                return;
            }

            pushBtleLog("try to find service [" + addr + "] " + name);
            Log.i("SettingsActivity","<----------------------- [" + addr + "] '" + name  + "' onServicesDiscovered()");
            
            // We test if we have the required service
            boolean hrms = false;
            boolean di2s = false;
            boolean cads = false;
            boolean pows = false;
            boolean treadmill = false;
            boolean rower = false;
                
                // Only the block matching uuidToFind can set a flag. A service counts as found
                // only if its measurement characteristic is present as well.
                if (uuidToFind.equals(BtleAntpConst.UUID_HEART_RATE_SERVICE) ) {
                    BluetoothGattService sh = gatt.getService(BtleAntpConst.UUID_HEART_RATE_SERVICE);
                    if ( sh != null ) {
                        if ( sh.getCharacteristic(BtleAntpConst.UUID_HEART_RATE_MEASUREMENT) != null ) {
                            pushBtleLog("HR found [" + addr + "] " + name);
                            hrms = true;                
                        }
                    }
                }
                
                if (uuidToFind.equals(BtleAntpConst.UUID_DI2_SERVICE) ) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_DI2_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_GEARING) != null ) {
                            pushBtleLog("Di2 found [" + addr + "] " + name);
                            di2s  = true;
                        }
                    }
                }
                
                if (uuidToFind.equals(BtleAntpConst.UUID_CADENCE_SERVICE) ) {
                    BluetoothGattService sc = gatt.getService(BtleAntpConst.UUID_CADENCE_SERVICE );
                    if ( sc != null ) {
                        if ( sc.getCharacteristic(BtleAntpConst.UUID_CADENCE_MEASUREMENT) != null ) {
                            pushBtleLog("CAD found [" + addr + "] " + name);
                            cads  = true;
                        }
                    }
                } 
                
                if (uuidToFind.equals(BtleAntpConst.UUID_POWER_SERVICE) ) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_POWER_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_POWER_MEASUREMENT) != null ) {
                            pushBtleLog("POW found [" + addr + "] " + name);
                            pows  = true;
                        }
                    }
                }
                
                // The fitness machine service can set both treadmill and rower, which leads to two
                // handleConnect calls with different characteristics.
                if (uuidToFind.equals(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE)) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_TREADMILL_DATA) != null ) {
                            pushBtleLog("TREADMILL found [" + addr + "] " + name);
                            treadmill  = true;
                        }
                        
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_ROWER_DATA) != null ) {
                            pushBtleLog("ROWER found [" + addr + "] " + name);
                            rower  = true;
                        }
                    }
                }

                // Checked again because the cancel may arrive while the services above are being
                // looked up.
                if (cancel) {
                    return; // because remove was activated
                }
                    
                if (hrms) {
                    handleConnect(BtleAntpConst.UUID_HEART_RATE_SERVICE, null);
                }
                
                if (di2s) {
                    handleConnect(BtleAntpConst.UUID_DI2_SERVICE, null);
                }
                
                if (cads) {
                    handleConnect(BtleAntpConst.UUID_CADENCE_SERVICE, null);
                }
                
                if (pows) {
                    handleConnect(BtleAntpConst.UUID_POWER_SERVICE, null);
                }
                
                if (treadmill) {
                    handleConnect(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE, BtleAntpConst.UUID_TREADMILL_DATA);
                }
                
                if (rower) {
                    handleConnect(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE, BtleAntpConst.UUID_ROWER_DATA);
                }
                
                // The flag reset, the dialog dismissal and the scan stop are posted through handle
                // instead of running on the thread that delivered this callback.
                if (hrms || di2s || cads || pows || treadmill || rower) {
                    // A device was found, so the scan is stopped
                    handle.post(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            antPlusDeviceConnectInProgress = false; // Reset
                            
                            try
                            {
                                // A failure to dismiss is ignored, so stopBluetoothLeScan still
                                // runs.
                                prog.dismiss();
                            } catch (Throwable t)
                            {
                                
                            }
                            
                            stopBluetoothLeScan();
                            
                            Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan STOPPED cause Device was found------------------------->");
                            
                        } // run

                    });
                    // Returning here keeps the remaining candidates from being probed once a
                    // device matched.
                    return;
                }
                
                // No matching service or characteristic, so the search goes on with the remaining
                // entries.
                searchForServicesStep1(uuidToFind, remainingToProcess);
            }

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			// Once cancel is set, later connection events neither log nor continue the service
			// search.
			if (!cancel) {
				pushBtleLog("connection to [" + this.addr + "] '" + this.name + "' is-connected? " + (newState == BluetoothProfile.STATE_CONNECTED));
				Log.i("SettingsActivity", "<----------------------- [" + this.addr + "] '" + this.name + "' " + "onConnectionStateChange() " + (newState == BluetoothProfile.STATE_CONNECTED));
				// On connect, service discovery takes over and the method returns. A disconnect,
				// or a SecurityException from discoverServices, moves on to the next candidates
				// instead.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					try {
						gatt.discoverServices();
						return;
					} catch (SecurityException e1) {
						Log.d("SettingsActivity", "" + e1.getMessage());
					}
				}
				// The search continues only on API 18 or newer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					searchForServicesStep1(this.uuidToFind, this.remainingToProcess);
				}
			}
		}
		// key format: type@µ@address@µ@service@µ@name, fitness machines append @µ@characteristic
		private String genKey(UUID serviceUUID, UUID charactUUID) {
			// Fields are joined by the "@µ@" separator. Fitness machines add the characteristic,
			// so treadmill and rower on one device get distinct keys.
			try {
				String key = null;
				if (serviceUUID.equals(BtleAntpConst.UUID_HEART_RATE_SERVICE)) {
					key = "BluetoothHeartRate@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_CADENCE_SERVICE)) {
					key = "BluetoothBikeCadence@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
					key = "BluetoothBikePower@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_DI2_SERVICE)) {
					key = "BluetoothDi2@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE) && charactUUID != null) {
					if (charactUUID.equals(BtleAntpConst.UUID_TREADMILL_DATA)) {
						key = "BluetoothTreadmill@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name + "@\u00b5@" + charactUUID;
					} else if (charactUUID.equals(BtleAntpConst.UUID_ROWER_DATA)) {
						key = "BluetoothRower@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name + "@\u00b5@" + charactUUID;
					}
				}
				// Null for any other service, or for a fitness machine whose characteristic is
				// null or neither treadmill nor rower data.
				return key;
			} catch (SecurityException e) {
				Log.d("SettingsActivity", "" + e.getMessage());
			}
			return null;
		}
		/**
		 * Posted to the UI thread, since it touches views, preferences and activity navigation.
		 */
		private void handleConnect(UUID serviceUUID, UUID charactUUID) {
			SettingsActivity.this.runOnUiThread(() -> {
				Preferences prefs = Preferences.getInstance();
				ArrayList<String> deviceList = prefs.getDEFAULT_BluetoothLeDeviceList();
				ArrayList<String> deviceActiveList = prefs.getDEFAULTACTIVE_BluetoothLeDeviceList();
				String key = genKey(serviceUUID, charactUUID);
				// An unknown or already stored key does nothing at all, including the wizard steps
				// below.
				if (key != null && !deviceList.contains(key)) {
					ensureViewIsEnabled(key);
					deviceList.add(key);
					deviceActiveList.add(key);
					prefs.setDEFAULT_BluetoothLeDeviceList(deviceList);
					// During the treadmill or rowing wizard the active list is not stored. The
					// device is instead added to the new profile's own list further down.
					if (!SettingsActivity.this.mIsTMillConfigWizzard && !SettingsActivity.this.mIsRowingConfigWizzard) {
						prefs.setDEFAULTACTIVE_BluetoothLeDeviceList(deviceActiveList);
					}
					// The ANT+ device list is rebuilt under the prefs lock so it reflects the list
					// just stored.
					synchronized (prefs) {
						if (SettingsActivity.this.settings17ANTPlusInst != null) {
							SettingsActivity.this.settings17ANTPlusInst.antDeviceList.removeAll();
							SettingsActivity.this.settings17ANTPlusInst.genAntDeviceList(prefs);
						}
					}
					GPSLoggerCore.getInstance().callGpsReInit();
					if (SettingsActivity.this.mIsDi2ConfigWizzard) {
						// The "12" subview goes into the first empty slot. The second slot is used
						// only if the first does not already hold it, so it never appears twice.
						if (prefs.getStartSubView1() == -1) {
							prefs.setString(getString(R.string.PKEY_SUBVIEW01), "12");
						} else if (prefs.getStartSubView2() == -1 && prefs.getStartSubView1() != 12) {
							prefs.setString(getString(R.string.PKEY_SUBVIEW02), "12");
						}
						Intent intentDi2Tools = new Intent(SettingsActivity.this, SettingsActivity.class);
						intentDi2Tools.setPackage(SettingsActivity.this.getPackageName());
						intentDi2Tools.putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, Settings20Di2.class.getName());
						intentDi2Tools.putExtra(SettingsActivity.EXTRA_NO_HEADERS, true);
						intentDi2Tools.putExtra("DI2_SETTUP_WIZZ_STEP2", true);
						// The activity replaces itself with a new instance that opens directly on
						// the Di2 fragment as step two.
						SettingsActivity.this.finish();
						SettingsActivity.this.startActivity(intentDi2Tools);
					}
					if (SettingsActivity.this.mIsTMillConfigWizzard || SettingsActivity.this.mIsRowingConfigWizzard) {
						prefs.setBoolean(getString(R.string.PKEY_AUTOSTART_BTLE), true);
						prefs.setBoolean(getString(R.string.PKEY_RECOVERY_BTLE), true);
						prefs.setString(R.string.PKEY_STATUS_AS_NOTIFICATION, "-1");
						prefs.setString(R.string.PKEY_NAVI_AS_NOTIFICATION, "-1");
						ArrayList<String> profiles = prefs.getPrefProfileList();
						// Each wizard uses a fixed profile name, added only if absent, so
						// repeating the wizard reuses it.
						String newProfileName = SettingsActivity.this.mIsRowingConfigWizzard ? "IndoorROW \ud83d\udea3" : "IndoorRUN \ud83c\udfc3";
						if (!profiles.contains(newProfileName)) {
							profiles.add(newProfileName);
							prefs.setPrefProfileList(profiles);
						}
						// The profile is selected before the per-profile writes that follow.
						prefs.setProfileSelected(newProfileName);
						// A failure here skips the remaining profile settings, but the navigation
						// below still runs.
						try {
							ArrayList<String> dummy = prefs.getBluetoothLeDeviceList();
							dummy.add(key);
							prefs.setListForProfile("bluetoothLeDeviceList", dummy);
							prefs.setBooleanForProfile(R.string.PKEY_NEEDGPS, false);
							prefs.setBooleanForProfile(R.string.PKEY_OVERWRITEGPSSPEED, true);
							prefs.setBooleanForProfile(R.string.PKEY_CALCMEDAVGSPEED, true);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORENABLED, false);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORASALTPROVIDER, false);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH, false);
							prefs.setBooleanForProfile(R.string.PKEY_AUTOSTARTLOGGINGATSTARTOFNAVIPATH, false);
							prefs.setBooleanForProfile(R.string.PKEY_AUTOENDLOGGINGATENDOFNAVIPATH, false);
							prefs.setStringForProfile(R.string.PKEY_NAVIGATIONPROFILE, "foot-walking");
							prefs.setBooleanForProfile(R.string.PKEY_STATUS06_SPEEDASPACE, SettingsActivity.this.mIsTMillConfigWizzard);
							prefs.setBooleanForProfile(R.string.PKEY_KEEPBACKLIGHTON, true);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_GPS_STATUS, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_OFF_NAV, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_BACKON_NAV, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_NAV_INFO, false);
							prefs.setStringForProfile(R.string.PKEY_PACENOTIFYDISTANCE, "500");
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_TOTALTIME, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_SECTORDISTANCE, false);
							prefs.setStringForProfile(R.string.PKEY_PACENOTIFYALT, "0");
							prefs.setStringForProfile(R.string.PKEY_SHARELOC_TIMEPERIOD, "-1");
							if (SettingsActivity.this.mIsTMillConfigWizzard) {
								prefs.setBoolean("showTreadmillDialog", true);
							} else if (SettingsActivity.this.mIsRowingConfigWizzard) {
								prefs.setBoolean(getString(R.string.PKEY_STATUSASOVERLAY), true);
								prefs.setString(R.string.PKEY_STATUSAUTOHIDE, "60");
								Set<String> activeViews = prefs.getUserActiveViews();
								// Views are added only when missing, and "1" is dropped, so
								// repeated runs leave the same set.
								if (!activeViews.contains("17")) {
									activeViews.add("17");
								}
								if (!activeViews.contains("11")) {
									activeViews.add("11");
								}
								if (!activeViews.contains("13")) {
									activeViews.add("13");
								}
								if (activeViews.contains("1")) {
									activeViews.remove("1");
								}
								prefs.setUserActiveViews(activeViews);
								prefs.setStringArrayForProfile(R.string.PKEY_MULTIVIEW1LIST, new String[] { "4", "3", "1", "50", "40", "20" });
								prefs.setStringArrayForProfile(R.string.PKEY_MULTIVIEW2LIST, new String[] { "54", "44", "24", "55", "56", "-1" });
								prefs.setString(getString(R.string.PKEY_SUBVIEW01), "17");
								prefs.setString(getString(R.string.PKEY_SUBVIEW02), "18");
								// The split is changed only from "50", so any other value the user
								// chose is kept.
								if ("50".equals(prefs.getString(R.string.PKEY_MAINSCREENSPLIT, R.string.DVAL_MAINSCREENSPLIT))) {
									prefs.setString(getString(R.string.PKEY_MAINSCREENSPLIT), "33");
								}
								prefs.setBoolean(getString(R.string.PKEY_MAPROTATE), true);
							}
						} catch (Throwable et) {
							// profile setup is best effort
						}
						// The treadmill wizard continues on its own fragment, while the rowing
						// wizard simply closes.
						if (SettingsActivity.this.mIsTMillConfigWizzard) {
							Intent intentTMillTools = new Intent(SettingsActivity.this, SettingsActivity.class);
							intentTMillTools.setPackage(SettingsActivity.this.getPackageName());
							intentTMillTools.putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, Settings21Treadmill.class.getName());
							intentTMillTools.putExtra(SettingsActivity.EXTRA_NO_HEADERS, true);
							intentTMillTools.putExtra("TMILL_SETTUP_WIZZ_STEP2", true);
							SettingsActivity.this.finish();
							SettingsActivity.this.startActivity(intentTMillTools);
						} else if (SettingsActivity.this.mIsRowingConfigWizzard) {
							SettingsActivity.this.finish();
						}
					}
				}
			});
		}} // ExtBluetoothGattCallback


	/**
	 * Base for fragments that build their own text view instead of loading preferences.
	 */
	public static class TxtFrag extends BaseFrag {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}}

	public static class StravaConnectFrag extends WebFrag {

		private final String _url;
		private final String _reDirUrl;

		public StravaConnectFrag(final String url, final String callbackUrl) {
			super();
			_url = url;
			_reDirUrl = callbackUrl;
		}

		/**
		 * Errors from the base setup are logged rather than thrown, so the web container can still
		 * be created.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			WebViewClient stravaOauth2Handler = new WebViewClient() {
				@Override
				public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
					Toast.makeText(_act, "Oh no! " + description, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					// A page start whose URL contains the redirect URL ends the OAuth flow; other
					// pages load normally.
					if (url.indexOf(StravaConnectFrag.this._reDirUrl) > -1) {
						// A missing "code=" gives -1 + 5 = 4, so idx > 4 means the parameter
						// exists. For example, "...?code=abc&scope=x" yields "abc".
						int idx = url.indexOf("code=") + 5;
						if (idx > 4) {
							String sub = url.substring(idx);
							// The code runs up to the next '&', or to the end of the URL when no
							// other parameter follows.
							if ((idx = sub.indexOf("&")) > -1) {
								sub = sub.substring(0, idx);
							}
							final String code = sub;
							// The token exchange runs on the shared thread pool, and the settings
							// screen is finished only from its completion callback.
							UploadUtil.getStravaAccessToken(null, AsyncTask.THREAD_POOL_EXECUTOR, () -> {
								_act.finishSettings();
							}, null, code, null);
						}
					}
				}
			};
			return createWebContainer(this._url, stravaOauth2Handler);
		}}

	public static class StravaConfigFrag extends BaseFrag {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Enabled before inflating, so vector icons in the preference XML resolve.
				AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
				// API 24 and up uses the regular layout; older versions get the api20 variant.
				if (Build.VERSION.SDK_INT > 23) {
					addPreferencesFromResource(R.xml.p010_stravaconfig);
				} else {
					addPreferencesFromResource(R.xml.p010_stravaconfig_api20);
				}
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}}

	public static class StravaConnectStartFrag extends BaseFrag {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
				// Same API split as the config fragment.
				if (Build.VERSION.SDK_INT > 23) {
					addPreferencesFromResource(R.xml.p010_stravaconnect);
				} else {
					addPreferencesFromResource(R.xml.p010_stravaconnect_api20);
				}
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}}

	public static class Frag24 extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Entries are Object arrays of text and flags, separated by "---" strings. Headings
			// carry a third flag and are followed by two separators.
			return TextLineViewProvider.getView(getActivity(), Arrays.asList(new Object[] {
					new Object[] { _act.getText(R.string.privacyT), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL1t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL1), true }, "---",
					new Object[] { _act.getString(R.string.ppL2t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL2), true }, "---",
					new Object[] { _act.getString(R.string.ppL3t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL3a), true }, "---",
					new Object[] { _act.getString(R.string.ppL3b), true }, "---",
					new Object[] { _act.getString(R.string.ppL3c), true }, "---",
					new Object[] { _act.getString(R.string.ppL3d), true }, "---",
					new Object[] { _act.getString(R.string.ppL3e), true }, "---",
					new Object[] { _act.getString(R.string.ppL3f), true }, "---",
					new Object[] { _act.getString(R.string.ppL3g), true }, "---",
					new Object[] { _act.getString(R.string.ppL3h), true }, "---",
					new Object[] { _act.getString(R.string.ppL4t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL4a), true }, "---",
					new Object[] { _act.getString(R.string.ppL4b), true }, "---",
					new Object[] { _act.getString(R.string.ppL5t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL5a), true }, "---",
					new Object[] { _act.getString(R.string.ppL5b), true }, "---",
					new Object[] { _act.getString(R.string.ppL6t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL6), true }, "---",
					new Object[] { _act.getString(R.string.ppL7t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL7), true }
			}));
		}}

	public static class SettingsPrivacyPolicyFull extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			WebView ppView = new WebView(getActivity());
			// Loaded from the app's raw resources through the android_res file URL, not from the
			// network.
			ppView.loadUrl("file:///android_res/raw/pp.html");
			return ppView;
		}}

	public static class Frag22 extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Update notes are listed from M05 down to M01. The last one is passed as a plain
			// string, not wrapped in SimpleFormatedContent.
			return TextLineViewProvider.getView(getActivity(), Arrays.asList(
					new Object[] { new Object[] { _act.getString(R.string.app_name) + " v" + BaseApp.appVersion, false, true }, "---", new Object[] { getString(R.string.updateInfoC), false, true },
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM05)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM04)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM03)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM02)), getString(R.string.updateInfoM01_NOTSIMPLEFORMAT)
					}));
		}}

    public static class Frag15 extends TxtFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Entries are shown in list order. Plain strings are text lines, "---" entries are
            // separators, Object[] entries carry a text with flags, and the integer is a drawable
            // resource id.
            return TextLineViewProvider.getView(getActivity(), Arrays.asList(
                    new Object[]{_act.getText(R.string.app_name) + " " + BaseApp.appVersion + " " +_act.getText(R.string.app_copy), false, true},
                    _act.getString(R.string.aboutL1),
                    "---",
                    new Object[]{_act.getString(R.string.aboutL2a), true},
                    new Object[]{_act.getString(R.string.aboutL2b), true},
                    "---",
                    new Object[]{_act.getString(R.string.aboutCreditT), false, true},
                    _act.getString(R.string.aboutL3),
                    new Object[]{_act.getString(R.string.aboutL4), true},
                    new Object[]{_act.getString(R.string.aboutL5), true},
                    new Object[]{_act.getString(R.string.aboutL6), true},
                    "---",
                    R.drawable.ic_api_logo_cptblwith_strava_horiz_white,
                    "---",
                    new Object[]{_act.getString(R.string.disclaimerT), false, true},
                    _act.getString(R.string.disclaimerL1),
                    _act.getString(R.string.disclaimerL2),
                    _act.getString(R.string.disclaimerL3),
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licT), false, true},
                    "---",
                    "---",
                    _act.getString(R.string.licL1a),
                    "---",
                    new Object[]{_act.getString(R.string.licL1b), true},
                    "---",
                    "---",
                    _act.getString(R.string.licL1c),
                    "---",
                    new Object[]{_act.getString(R.string.licL1d), true},
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licL2a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL2b), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL3a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL3b), true},
                    "---",
                    "---",
                    _act.getString(R.string.licL4a),
                    "---",
                    _act.getString(R.string.licL4b),
                    "---",
                    "---",

                    new Object[]{_act.getString(R.string.licL5a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL5b), true},
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licL6a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL6b), true}
            ));
        }}

    public static class Frag13 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://www.app-vendor.example", null);
        }}

    public static class Frag12 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://forum.app-vendor.example/discussions", null);
        }}

    public static class Frag11 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://www.app-vendor.example/gpsl/manual.html", null);
        }}

    public static class Frag10 extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }}

    public static class Frag09 extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                // Any failure while building the screen is logged and swallowed, so the screen may
                // open partly filled or empty.
                addPreferencesFromResource(R.xml.p009_updateinfo);
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }}

    public static class Settings25RowingMachine extends BaseFrag {
        private String selValue = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p025_rowingmachine);

                ListPreference simPath = (ListPreference)(findPreference(getText(R.string.PKEY_ROWINGSIM_SIMPATH)));
                simPath.setOnPreferenceChangeListener((preference, newValue) -> {
                    // selValue holds the path last seen. Only a real change drops the stored
                    // "LAST-ROWSIM-PATHID", so a path id from one sim path is not reused with
                    // another.
                    if(!selValue.equals(newValue)) {
                        _prefs.removePrefKey("LAST-ROWSIM-PATHID");
                        selValue = newValue.toString();
                    }
                    return true;
                });
                // Assigned after the listener is set. The listener only fires on a user change,
                // which comes after this line has run.
                selValue = simPath.getValue();

            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }}

    public static class Settings21Treadmill extends BaseFrag {
        private Localizer localizer = null;
        private int distanceFormat;
        private String unit;
        private FixedSwitchPreference enableSpeed;
        private FixedSwitchPreference simUphill;
        private EditTextPreference startSpeed;
        private FixedSwitchPreference gradeSpeedAdjust;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p021_treadmill);

                enableSpeed = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_ENABLE_SPEED)));
                enableSpeed.setOnPreferenceChangeListener(getSummaryUpdater());

                startSpeed = (EditTextPreference)(findPreference(getString(R.string.PKEY_TREADMILL_START_SPEED)));
                localizer = _prefs.getLocalizer();
                distanceFormat = _prefs.getDimensions();
                // The unit label, e.g. "in " followed by the speed unit, fills the placeholder in
                // the title and dialog title.
                unit = "in " + localizer.getDefaultSpeedUnit();
                startSpeed.setTitle(String.format(getText(R.string.pref21cat0102T).toString(), unit));
                startSpeed.setDialogTitle(String.format(getText(R.string.pref21cat0102DT).toString(), unit));
                setTextAsSpeed(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, R.string.DVAL_TREADMILL_START_SPEED, startSpeed, 2);

                final String summar = String.format(getString(R.string.pref21cat0102S), unit);
                final String sumsum = String.format(getString(R.string.pref21cat0102Sum), startSpeed.getText() + " " + localizer.getDefaultSpeedUnit());
                // The summary text is run through format so that %n becomes the platform line
                // separator, giving two summary lines.
                startSpeed.setSummary(String.format(summar + "%n" + sumsum));

                startSpeed.setOnPreferenceChangeListener(getSummaryUpdater());
                // Start speed is editable only while speed is enabled.
                startSpeed.setEnabled(enableSpeed.isChecked());

                simUphill = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_SIMUPHILL)));
                simUphill.setOnPreferenceChangeListener(getSummaryUpdater());

                FixedSwitchPreference simDownhill = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_SIMDOWNHILL)));
                // The downhill switch may be absent from this layout, so it is wired only when
                // found.
                if(simDownhill != null) simDownhill.setOnPreferenceChangeListener(getSummaryUpdater());

                gradeSpeedAdjust = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST)));
                // Grade speed adjustment is usable only when both speed and uphill simulation are
                // on.
                gradeSpeedAdjust.setEnabled(enableSpeed.isChecked() && simUphill.isChecked());
                gradeSpeedAdjust.setOnPreferenceChangeListener(getSummaryUpdater());

                // when opened from the setup wizard, point out the relevant settings to the user
                if(_act.getIntent().getBooleanExtra("TMILL_SETTUP_WIZZ_STEP2", false)) {
                    final PreferenceScreen customPrefs = (PreferenceScreen) findPreference("tmillCustomPrefs");
                    if(customPrefs != null) {
                        // The two delays (350 ms, then 250 ms) give the preference rows time to be
                        // laid out, so their title views exist before the search runs.
                        _handler.postDelayed(()->{
                            try {
                                ViewGroup prefCatContainer = (ViewGroup)(_act.getWindow().getDecorView().getRootView());
                                if (prefCatContainer != null) {
                                    prefCatContainer.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                View[] fndEds = findViewsInContainer(prefCatContainer, new View[]{null, null});
                                                String[] hipTexts = new String[]{_act.getString(R.string.tmill_007_T1), _act.getString(R.string.tmill_007_T2)};
                                                String[] hipInfos = new String[]{_act.getString(R.string.tmill_007_Hip1), _act.getString(R.string.tmill_007_Hip2)};
                                                (new WhatsHipView.WhatsHipViewSequence(_act, prefCatContainer)).setInfos(fndEds, hipTexts, hipInfos).showNext();
                                            } catch (Exception e) {
                                            }
                                        }

                                        // Depth-first search of the view tree by title text. Slot
                                        // 0 receives the row of the first title and slot 1 the row
                                        // of the fourth. A slot stays null if its title is not on
                                        // screen.
                                        private View[] findViewsInContainer(ViewGroup group, View[] container) {
                                            final CharSequence t1 = getText(R.string.pref21cat0101T);
                                            final CharSequence t4 = getText(R.string.pref21cat0104T);

                                            for (int w = 0, len = group.getChildCount(); w < len; w++) {
                                                View v = group.getChildAt(w);
                                                if (v instanceof ViewGroup) {
                                                    findViewsInContainer((ViewGroup) v, container);
                                                } else {
                                                    if (v instanceof TextView) {
                                                        CharSequence cs = ((TextView)v).getText();
                                                        if (cs.equals(t1)) {
                                                            // The parent of the title TextView is stored, so the
                                                            // hint points at the whole row rather than the bare
                                                            // text.
                                                            container[0] = (View)(v.getParent());
                                                            // The break only ends the loop over the current
                                                            // group. Enclosing groups keep iterating after the
                                                            // recursive call returns.
                                                            if (container[1] != null) break;
                                                        } else if (cs.equals(t4)) {
                                                            container[1] = (View)(v.getParent());
                                                            if (container[0] != null) break;
                                                        }
                                                    }
                                                }
                                            }
                                            return container;
                                        }
                                    }, 250);
                                }
                            } catch (Exception e) {
                            }
                        }, 350);
                    }
                }
                // Called only after all listeners and enabled states above are in place.
                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        /**
         * Created once and shared by every preference on this screen. It dispatches on the
         * preference key.
         */
        private Preference.OnPreferenceChangeListener opcl = null;
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if(opcl == null) {
                opcl = (preference, newVal) -> {
                    final String val = (newVal != null ? newVal.toString() : null);
                    final String key = preference.getKey();
                    if(key.equals(getString(R.string.PKEY_TREADMILL_START_SPEED))) {
                        try {
                            setSpeedValue(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, val, 2.2222222222222223);
                            setTextAsSpeed(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, R.string.DVAL_TREADMILL_START_SPEED, ((EditTextPreference)preference), 2);

                            final String summar = String.format(getString(R.string.pref21cat0102S), unit);
                            final String sumsum = String.format(getString(R.string.pref21cat0102Sum), ((EditTextPreference)preference).getText() + " " + localizer.getDefaultSpeedUnit());
                            preference.setSummary(String.format(summar + "%n" + sumsum));
                            // Returning false stops the framework from storing the raw text. The
                            // value has already been stored through setSpeedValue, and
                            // setTextAsSpeed has re-read it into the field in display form.
                            return false;
                        } catch (NumberFormatException nfe) {
                            // Input that does not parse as a number skips the conversion, and
                            // returning true lets the framework store the text as typed.
                            return true;
                        }
                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_SIMDOWNHILL))) {
                        // nothing to update
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_SIMUPHILL))) {
                        // A switch's new value arrives as a Boolean, so its text is "true" or
                        // "false", and a leading "t" means on.
                        final boolean enabled = val.startsWith("t");
                        gradeSpeedAdjust.setEnabled(enabled && enableSpeed.isChecked());
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST))) {
                        // nothing to update
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED))) {
                        // Turning speed on is never applied directly. Returning false keeps the
                        // switch off, and it is turned on only by the confirm action once the
                        // dialog's checkbox is ticked.
                        final boolean enabled = val.startsWith("t");
                        if (enabled) {
                            // 10 dp in pixels. At a display density of 2.0 this is 20 px, giving
                            // the dialog 40 px side padding and 10 px top and bottom padding.
                            final int gpad10_8 = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, _act.getResources().getDisplayMetrics()));

                            final ScrollView sv = new ScrollView(_act);
                            sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            sv.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_INSET);

                            final LinearLayout dialogLayout = new LinearLayout(_act);
                            dialogLayout.setPadding(2 * gpad10_8, gpad10_8 / 2, 2 * gpad10_8, gpad10_8 / 2);
                            dialogLayout.setOrientation(LinearLayout.VERTICAL);

                            final TextView label = new TextView(_act);
                            label.setText(R.string.pref21cat0101CM);
                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, 0);
                            label.setLayoutParams(lp);

                            final CheckBox enableCheck = new CheckBox(_act);
                            // Starts unticked, so the user has to tick it before confirming.
                            enableCheck.setChecked(false);
                            enableCheck.setText(R.string.pref21cat0101CC);
                            final FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp2.setMargins(gpad10_8, gpad10_8*2, gpad10_8*2, gpad10_8);
                            enableCheck.setPadding(gpad10_8, gpad10_8, 0, 0);
                            enableCheck.setLayoutParams(lp2);

                            dialogLayout.addView(label);
                            dialogLayout.addView(enableCheck);
                            sv.addView(dialogLayout);

                            final boolean fenabled = enabled;
                            GenericConfirm.getInstance().Confirm(_act,
                                    sv,
                                    _act.getString(R.string.pref21cat0101CT),
                                    null, null, null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Confirming without ticking the checkbox leaves speed
                                            // off, because the switch was already held back by
                                            // returning false.
                                            if(enableCheck.isChecked()) {
                                                enableSpeed.setChecked(true);
                                                // fenabled is always true here, since this branch
                                                // only runs when enabled was true.
                                                startSpeed.setEnabled(fenabled);
                                                // Speed is now on, so grade speed adjustment depends
                                                // only on the uphill switch.
                                                gradeSpeedAdjust.setEnabled(simUphill.isChecked());
                                            }
                                        }
                                    }, null,
                                    true, false);
                            return false;

                        } else {
                            // Turning speed off disables start speed, and grade adjustment with
                            // it, whatever the uphill switch says.
                            startSpeed.setEnabled(enabled);
                            gradeSpeedAdjust.setEnabled(enabled && simUphill.isChecked());
                            return true;
                        }
                    }
                    return true;
                };
            }
            return opcl;
        }}

    public static class Settings19BackupRestore extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                // The backup screen layout depends on whether the SDK 30 build or storage move
                // condition holds.
                if (IOUtils.isSDK30BuildOrMoveCompleted(_prefs)) {
                    addPreferencesFromResource(R.xml.p019_backup_sdk30);
                } else {
                    addPreferencesFromResource(R.xml.p019_backup);
                }

            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }}

    public static class Settings26HomeAssistant extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p026_homeassistant);

                ListPreference timePeriod = (ListPreference)(findPreference(getText(R.string.PKEY_SHARELOC_HA_TIMEPERIOD)));
                timePeriod.setOnPreferenceChangeListener(getSummaryUpdater());
                // A time period of "-1" turns location sharing off. The URL, token and permanent
                // switch are enabled only for any other value.
                boolean enablePrefs = !timePeriod.getValue().equals("-1");

                EditTextPreference token = (EditTextPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN)));
                token.setOnPreferenceChangeListener(getSummaryUpdater());
                token.setEnabled(enablePrefs);

                EditTextPreference url = (EditTextPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_URL)));
                url.setSummary(String.format(getString(R.string.pref26cat0203S), url.getText()));
                url.setOnPreferenceChangeListener(getSummaryUpdater());
                url.setEnabled(enablePrefs);

                FixedSwitchPreference removeAfterProf = (FixedSwitchPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_PERMANENT)));
                removeAfterProf.setEnabled(enablePrefs);

                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        private Preference.OnPreferenceChangeListener opcl = null;
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if(opcl == null) {
                opcl = (preference, newVal) -> {
                    // The new value is trimmed before use, so surrounding spaces do not affect the
                    // "-1" check, the summary or the token.
                    final String val = newVal.toString().trim();
                    final String key = preference.getKey();
                    if(key.equals(getText(R.string.PKEY_SHARELOC_HA_TIMEPERIOD))) {
                        final boolean enablePrefs = !val.equals("-1");

                        Preference urlP = findPreference(getText(R.string.PKEY_SHARELOC_HA_URL));
                        urlP.setEnabled(enablePrefs);

                        Preference tokenP = findPreference(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN));
                        tokenP.setEnabled(enablePrefs);

                        Preference removeAfterProf = findPreference(getText(R.string.PKEY_SHARELOC_HA_PERMANENT));
                        removeAfterProf.setEnabled(enablePrefs);

                        ListPreference lp = (ListPreference)(preference);
                        // The summary shows the entry label that matches the chosen value, not the
                        // raw value.
                        preference.setSummary(String.format(getString(R.string.pref26cat0201S), lp.getEntries()[lp.findIndexOfValue(val)]));

                    } else if(key.equals(getText(R.string.PKEY_SHARELOC_HA_URL))) {
                        // A new URL invalidates the share URL held by the gateway before the
                        // summary is updated.
                        HomeAssistantGateway.invalidateShareUrl();
                        preference.setSummary(String.format(getString(R.string.pref26cat0203S), val));

                    } else if(key.equals(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN))) {
                        final String shareURL = _prefs.getString("HA-shareLocURL", null);
                        if((shareURL == null) || (!(shareURL.toLowerCase().startsWith("http://") || shareURL.toLowerCase().startsWith("https://")))) {
                            // The toast is posted through the handler rather than shown directly
                            // from the listener.
                            _handler.post(()-> Toast.makeText(GPSLoggerApp.getAppContext(), "NO or INVALID share URL specified", Toast.LENGTH_LONG).show());
                        } else {
                            HomeAssistantGateway.auth(val, R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN);
                        }
                    }
                    // Every branch returns true, so the new value is stored even when the share
                    // URL check fails.
                    return true;
                };
            }
            return opcl;
        }}

    @SuppressWarnings("deprecation")
    public static class Settings07EmailConnect extends BaseFrag {
        private android.preference.PreferenceScreen eMailOptionsScreen;

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Builds the e-mail screen for the given type. It runs on create and again from the type
         * listener after the options screen is cleared, so every field lookup below is redone on
         * each call.
         */
        private void initScreen(final String emailType) throws Exception {
            addPreferencesFromResource(R.xml.p007_emailcon);
            // unknown types fall back to the oauth options
            switch (emailType) {
                case "smtp":
                    addPreferencesFromResource(R.xml.p007_emailcon_smtp);
                    break;
                case "smtp_gmail":
                    addPreferencesFromResource(R.xml.p007_emailcon_smtp_gmail);
                    break;
                default:
                    addPreferencesFromResource(R.xml.p007_emailcon_oauth);
                    break;
            }
            // Kept so the type listener can clear this screen before rebuilding it for a new type.
            eMailOptionsScreen = (PreferenceScreen) findPreference("eMailOptionsPreferenceScreen");

            ListPreference emailTypePref = (ListPreference) findPreference(getString(R.string.PKEY_EMAILTYPE));
            if (emailTypePref != null) {
                // During a type change this runs before the listener returns true, so the list
                // already shows the new type while the screen is rebuilt.
                emailTypePref.setValue(emailType);
                CharSequence[] emailValues = emailTypePref.getEntryValues();
                if (emailValues != null) {
                    for (int i = 0; i < emailValues.length; i++) {
                        // The entry lookup ignores case, but only the exact value "oauth" gets the
                        // second summary line with the stored account name.
                        if (emailType.equalsIgnoreCase(emailValues[i].toString())) {
                            if (emailType.equals("oauth")) {
                                emailTypePref.setSummary(emailTypePref.getEntries()[i] + "\n" + _prefs.getString(R.string.PKEY_GMAILUSER, ""));
                            } else {
                                emailTypePref.setSummary(emailTypePref.getEntries()[i]);
                            }
                            break;
                        }
                    }
                }
                // Accepts the change only when the type really differs and the rebuild did not
                // throw. Returning false keeps the old value in the list.
                emailTypePref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                        boolean ret = false;
                        try {
                            String newPref = (String) newValue;
                            String oldPref = ((ListPreference) preference).getValue();
                            if (!newPref.equals(oldPref)) {
                                // remove all former Email-settings
                                GMailGateway.resetPreferences();
                                // remove old Preference Screen for all email settings
                                eMailOptionsScreen.removeAll();
                                // initialize a new Screen for email options
                                initScreen(newPref);
                                ret = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                });
            }
            // These activity fields are reassigned on every rebuild. A field stays null when the
            // chosen type's layout has no such preference, so each block below checks for null
            // first.
            _act.pref07GmailHost = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILHOST");
            _act.pref07GmailPort = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILPORT");
            _act.pref07GmailUser = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILUSER");
            _act.pref07GmailPwd = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILPWD");
            _act.pref07GmailUseTls = (FixedSwitchPreference) findPreference("PREFKEYDUMMY_EMERGENCY_MAIL_SMPTS_OR_STARTTLS");

            if (_act.pref07GmailUser != null) {
                // Uses the stored user, falling back to the resource default. The summary is only
                // replaced when the result is non-empty.
                String gpslogger2_Val = _prefs.getString(//
                        R.string.PKEY_GMAILUSER_BB, //
                        R.string.DVAL_GMAILUSER_BB);
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailUser.setText(gpslogger2_Val);
                    _act.pref07GmailUser.setSummary(String.format(
                            getText(R.string.pref07cat0101S_BB).toString(),
                            gpslogger2_Val));
                }
                _act.pref07GmailUser.setOnPreferenceChangeListener(getSummaryUpdater());
            }
            if (_act.pref07GmailPwd != null) {
                // The password is only kept in encrypted form. When one exists, the field is
                // locked and only says a password is stored. Editing user, host or port unlocks it
                // again.
                String gpslogger2_Val = _prefs.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailPwd.setText(gpslogger2_Val);
                    _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102S_BB));
                    _act.pref07GmailPwd.setEnabled(false);
                } else {
                    _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                    _act.pref07GmailPwd.setEnabled(true);
                }
                _act.pref07GmailPwd.setOnPreferenceChangeListener(getSummaryUpdater());
            }

            if (_act.pref07GmailHost != null) {
                String gpslogger2_Val = _prefs.getString(//
                        R.string.PKEY_GMAILHOST_BB, "");
                // A stored host is shown and locked. Without one, the default is filled in and the
                // field stays editable.
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailHost.setText(gpslogger2_Val);
                    _act.pref07GmailHost.setSummary(gpslogger2_Val);
                    _act.pref07GmailHost.setEnabled(false);
                } else {
                    // fill the Host with defaults for quick setup!
                    gpslogger2_Val = _prefs.getString(//
                            R.string.PKEY_GMAILHOST_BB, //
                            R.string.DVAL_GMAILHOST_BB);
                    _act.pref07GmailHost.setText(gpslogger2_Val);
                    _act.pref07GmailHost.setSummary(gpslogger2_Val);
                    _act.pref07GmailHost.setEnabled(true);
                }
                _act.pref07GmailHost.setOnPreferenceChangeListener(getSummaryUpdater());
            }

            if (_act.pref07GmailPort != null) {
                int gpslogger2_IntVal = _prefs.getInt(//
                        R.string.PKEY_GMAILPORT_BB);
                // Any stored port of 0 or more counts as set and locks the field. Anything below 0
                // falls back to the default text, which stays editable.
                if (gpslogger2_IntVal > -1) {
                    _act.pref07GmailPort.setText("" + gpslogger2_IntVal);
                    _act.pref07GmailPort.setSummary("" + gpslogger2_IntVal);
                    _act.pref07GmailPort.setEnabled(false);
                } else {
                    // fill the Port with defaults for quick setup!
                    String gpslogger2_Val;
                    gpslogger2_Val = _prefs.getString(//
                            R.string.PKEY_GMAILPORT_BB, //
                            R.string.DVAL_GMAILPORT_BB);
                    _act.pref07GmailPort.setText(gpslogger2_Val);
                    _act.pref07GmailPort.setSummary(gpslogger2_Val);
                    _act.pref07GmailPort.setEnabled(true);
                }
                _act.pref07GmailPort.setOnPreferenceChangeListener(getSummaryUpdater());
            }
            if (_act.pref07GmailUseTls != null) {
                boolean gpslogger2_Val = _prefs.getBoolean(//
                        R.string.PKEY_MAIL_SMPTS_OR_STARTTLS, //
                        R.string.DVAL_MAIL_SMPTS_OR_STARTTLS);
                // The switch shows the stored choice or its default. Its changes pass through the
                // shared listener unchanged.
                _act.pref07GmailUseTls.setChecked(gpslogger2_Val);
                _act.pref07GmailUseTls.setOnPreferenceChangeListener(getSummaryUpdater());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // This inner catch lets a failed screen build still reach the token re-init check
                // below. The outer catch logs anything else, including a failing super.onCreate.
                try {
                    String emailType = _prefs.getString(R.string.PKEY_EMAILTYPE, R.string.DVAL_EMAILTYPE);
                    initScreen(emailType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the activity was started with this extra, an info dialog is shown. Its
                // runnable starts the OAuth test on the activity.
                if (_act.getIntent().getBooleanExtra("REINIT_GMAILTOKEN", false)) {
                    final String title = getString(R.string.updateGMailDeviceIdT).toString();
                    final String message = getString(R.string.updateGMailDeviceIdM).toString();
                    GenericConfirm.getInstance().Info(_act, title, message, null, new Runnable() {
                        @Override
                        public void run() {
                            _act.pref07testEMailOAuth(null);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.d(SettingsActivity.class.getSimpleName(), "" + t.getMessage(), t);
            }
        }


        @SuppressWarnings("deprecation")
        private android.preference.Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference,
                                                      Object newValue) {
                        try {
                            String key = preference.getKey();
                            // Changing the user marks it as unverified, asks for the password
                            // again, and unlocks host and port for editing.
                            if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILUSER")) {
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                                if (_act.pref07GmailHost != null) {
                                    _act.pref07GmailHost.setEnabled(true);
                                }
                                if (_act.pref07GmailPort != null) {
                                    _act.pref07GmailPort.setEnabled(true);
                                }
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILPWD")) {
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sverify_BB));
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILHOST")) {
                                if (_act.pref07GmailHost != null) {
                                    _act.pref07GmailHost.setSummary(getText(R.string.pref07cat02Sverify_BB));
                                }
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILPORT")) {
                                if (_act.pref07GmailPort != null) {
                                    _act.pref07GmailPort.setSummary(getText(R.string.pref07cat02Sverify_BB));
                                }
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                            } else {
                                // Other keys, such as the TLS switch, are accepted without
                                // clearing anything.
                                return true;
                            }
                            // remove the obsolete DVAL's from service-level
                            _prefs.removeString(R.string.PKEY_GMAILUSER_BB);
                            // Every handled change clears all stored connection values, password
                            // and TLS choice included, so the old set is never mixed with a partly
                            // edited one.
                            _prefs.removeString(R.string.PKEY_GMAILPWD_BB_CRYPT);
                            _prefs.removeString(R.string.PKEY_GMAILHOST_BB);
                            _prefs.removeString(R.string.PKEY_GMAILPORT_BB);
                            _prefs.removeString(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The change is always accepted, even if updating a summary threw.
                        return true;
                    }
                };
            }
            return opcl;
        }}

    @SuppressWarnings("deprecation")
    public static class Settings08LocSharing extends BaseFrag {
        private android.preference.Preference.OnPreferenceChangeListener opcl = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p008_sharing_loc);
                // The listener is attached before the current value is read. A time period of "-1"
                // means sharing is off, and every dependent preference below starts disabled.
                ListPreference lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_TIMEPERIOD));
                lst.setOnPreferenceChangeListener(getSummaryUpdater());
                String strTimePeriod = lst.getValue();
                boolean bIsActive = !strTimePeriod.equals("-1");
                lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME));
                lst.setOnPreferenceChangeListener(getSummaryUpdater());
                lst.setEnabled(bIsActive);

                EditTextPreference customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_URL));
                customPref.setSummary(String.format(getString(R.string.pref08cat0202S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                EditTextPreference amsg_recipient = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_AMSG_RECIPIENT));
                CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(getText(R.string.PKEY_SHARELOC_AMSG_SENDEMAILCONTENT));
                // The PlayStore flavor drops the two AMSG preferences from the screen. The
                // listener copes with them being absent.
                if (BaseActivity.isPlayStoreFLAVOR()) {
                    PreferenceCategory cats = (PreferenceCategory) findPreference(getText(R.string.pref08cat02));
                    cats.removePreference(amsg_recipient);
                    cats.removePreference(checkbox);
                } else {
                    amsg_recipient.setSummary(String.format(getString(R.string.pref08cat0301S), amsg_recipient.getText()));
                    amsg_recipient.setOnPreferenceChangeListener(getSummaryUpdater());
                    amsg_recipient.setEnabled(bIsActive);
                    checkbox.setEnabled(bIsActive);
                }

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS));
                customPref.setSummary(String.format(getString(R.string.pref08cat0301S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_SUBJECT));
                customPref.setSummary(String.format(getString(R.string.pref08cat0302S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_BODY));
                String wideBody = customPref.getText();
                // Cuts the summary to at most 75 characters, then always adds "...". A
                // 200-character body shows 75 characters plus "...", and a 10-character body shows
                // all 10 plus "...".
                wideBody = wideBody.substring(0, Math.min(75, wideBody.length())) + "...";
                customPref.setSummary(String.format(getString(R.string.pref08cat0303S), wideBody));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                Object[] taskerTasksNames = TaskerIntent.getTaskTasksNames();
                // Index 0 holds the task names and index 1 the matching values. With fewer than
                // two names, the whole Tasker category is removed.
                if (taskerTasksNames == null || ((String[]) taskerTasksNames[0]).length < 2) {
                    // no Tasker tasks available: hide the preference-category for Tasker
                    PreferenceCategory cats = (PreferenceCategory) findPreference(getString(R.string.pref08cat04));
                    this.getPreferenceScreen().removePreference(cats);
                } else {
                    // Tasker is enabled. we have to build the dropDown-list.
                    // than we have to evaluate the currently selected entry.
                    String strTaskerTask;
                    lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                    lst.setOnPreferenceChangeListener(getSummaryUpdater());
                    lst.setEnabled(bIsActive);
                    lst.setEntries((String[]) taskerTasksNames[0]);
                    lst.setEntryValues((String[]) taskerTasksNames[1]);

                    strTaskerTask = _prefs.getString(R.string.PKEY_SHARELOC_TASKERTASK,
                            R.string.DVAL_SHARELOC_TASKERTASK);
                    // With no stored task, the summary shows the "none" entry.
                    if (strTaskerTask == null) {
                        lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                getString(R.string.noneEntry)));
                    } else {
                        // test the current value against the list.
                        int taskIdx = lst.findIndexOfValue(strTaskerTask);
                        // The stored task is only selected when it is still among the current
                        // values. Otherwise it is deleted, so it cannot point to a task that no
                        // longer exists.
                        if (taskIdx > -1) {
                            // the current Tasker-task was found in the list ...
                            lst.setValue(strTaskerTask);
                            lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                    lst.getEntries()[taskIdx]));
                        } else {
                            // the current Tasker-task is not in the list:
                            // the stored taskname is removed and the display
                            // will show "None".
                            _prefs.removeString(R.string.PKEY_SHARELOC_TASKERTASK);
                            lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                    getString(R.string.noneEntry)));
                        }
                    }
                }
                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d(SettingsActivity.class.getSimpleName(), "" + t.getMessage(), t);
            }
        }


        private android.preference.Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                // One lambda serves every sharing preference. The trimmed text is only used for
                // the summaries and the "-1" check. The value that gets saved is newValue as
                // given.
                opcl = (preference, newValue) -> {
                    String strValue = newValue.toString().trim();
                    String strKey = preference.getKey();
                    if (strKey.equals(getText(R.string.PKEY_SHARELOC_TIMEPERIOD))) {
                        // This mirrors the enable rule from onCreate, so switching the period to
                        // or from "-1" updates every dependent field at once.
                        boolean bIsActive = !strValue.equals("-1");
                        findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_URL)).setEnabled(bIsActive);

                        findPreference(getText(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_SUBJECT)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_BODY)).setEnabled(bIsActive);
                        Preference prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                        if (prfAMSG != null) // null if Tasker is not installed
                            prfAMSG.setEnabled(bIsActive);
                        prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_AMSG_RECIPIENT));
                        if (prfAMSG != null) // null if built with PlayStore-flavor
                            prfAMSG.setEnabled(bIsActive);
                        prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_AMSG_SENDEMAILCONTENT));
                        if (prfAMSG != null) // null if built with PlayStore-flavor
                            prfAMSG.setEnabled(bIsActive);
                        ListPreference lst = (ListPreference) preference;
                        // The summary shows the label of the chosen entry, found by looking up the
                        // new value among the entry values.
                        preference.setSummary(String.format(getString(R.string.pref08cat0201S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_STARTTIME))) {
                        ListPreference lst = (ListPreference) preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0203S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    } else if (strKey.equals(getText(R.string.PKEY_SHARELOC_URL))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0202S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_AMSG_RECIPIENT))) {
                        // getText still returns the previous recipient here, so the permission
                        // check gets both the old and the new value before the new one is saved.
                        String strOldValue = ((EditTextPreference) preference).getText();
                        _act.checkAMSGPermission(strOldValue, strValue);
                        preference.setSummary(String.format(getString(R.string.pref08cat0301S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0301S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_SUBJECT))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0302S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_BODY))) {
                        // Same rule as in onCreate: at most 75 characters, always followed by
                        // "...".
                        String wideBody = strValue.substring(0, Math.min(75, strValue.length())) + "...";
                        preference.setSummary(String.format(getString(R.string.pref08cat0303S), wideBody));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_TASKERTASK))) {
                        ListPreference lst = (ListPreference) preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0401S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    }
                    // Every change is accepted. The listener only refreshes summaries and enabled
                    // states.
                    return true;
                };
            }
            return opcl;
        }}

    public static class Settings06OpenStreetMapData extends BaseFrag implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String OSMPREFPREFIX = "osm-theme-pref-";

        private PreferenceCategory renderthemeMenuCategory;
        private FListPreference themeSelector;
        private ListPreference baseLayerPreference;
        private PreferenceScreen languageScreen;
        private XmlRenderThemeStyleMenu mRenderthemeOptions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p006_osm);
                renderthemeMenuCategory = (PreferenceCategory)findPreference(
                        getString(R.string.PKEY_OSM_THEMECATEGORY));
                themeSelector = (FListPreference)findPreference(
                        getString(R.string.PKEY_OSM_THEME));
                themeSelector.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference p, Object newValue) {
                                String newTheme = newValue.toString();
                                String themeDirName = _prefs.getString(
                                        R.string.PKEY_OSM_THEMEDIR,
                                        ""+Environment.getExternalStorageDirectory()
                                );
                                File themeDir = new File(themeDirName);
                                updateOnRenderThemeChange(themeDir, newTheme);
                                return true;
                            }
                        }
                );
                languageScreen = (PreferenceScreen)findPreference(
                        getString(R.string.PKEY_OSM_PREFLANGS_SCREEN));
                _act.mapDirChooser = (FileChooserPreference)findPreference(
                        getString(R.string.PKEY_OSM_MAPDIR));
                _act.mapDirChooser.setId(R.id.mapDirChooser);
                _act.mapDirChooser.setTitleText(getString(R.string.pref_mapdirT));
                _act.mapDirChooser.setDescText(getString(R.string.pref_mapdirD));
                String mapdirs = _prefs.getString(R.string.PKEY_OSM_MAPDIR,
                        ""+ Environment.getExternalStorageDirectory());
                File mapdir = new File(mapdirs);
                // The path text is shown only for a directory that exists. The default is the
                // external storage root.
                if (mapdir.exists()) {
                    _act.mapDirChooser.setPathText(mapdirs);
                }
                _act.themeDirChooser = (FileChooserPreference)findPreference(
                        getString(R.string.PKEY_OSM_THEMEDIR));
                _act.themeDirChooser.setId(R.id.themeDirChooser);
                _act.themeDirChooser.setTitleText(getString(R.string.pref_themedirT));
                _act.themeDirChooser.setDescText(getString(R.string.pref_themedirD));
                String themedirs = _prefs.getString(R.string.PKEY_OSM_THEMEDIR,
                        ""+Environment.getExternalStorageDirectory());
                File themedir = new File(themedirs);
                if (themedir.exists()) {
                    _act.themeDirChooser.setPathText(themedirs);
                    String defaultTheme = "DEFAULT-Theme";
                    String initialDefaultTheme = defaultTheme;
                    String theme = _prefs.getString(R.string.PKEY_OSM_THEME, null);
                    // The selector is updated for the directory before the stored theme's options
                    // menu is built.
                    updateThemeRendererSelectionAfterThemeDirChange(themedir, theme);
                    if (theme != null) {
                        initialDefaultTheme = theme;
                        createRenderThemeMenuInit(themedir, theme);
                    }
                    String none = getString(R.string.noneEntry);
                    // With no stored theme, the summary is looked up for "DEFAULT-Theme".
                    int idx = themeSelector.findIndexOfValue(initialDefaultTheme);
                    String themeName = (idx > -1)?
                            themeSelector.getEntries()[idx].toString():none;
                    themeSelector.setSummary(String.format(getText(R.string.pref_themeD).toString(), themeName));
                } else {
                    updateThemeRendererSelectionAfterThemeDirChange(
                            null,
                            _prefs.getString(R.string.PKEY_OSM_THEME, "DEFAULT-Theme")
                    );
                    themeSelector.setEnabled(true);
                }

                _prefs.registerOnSharedPreferenceChangeListener(this);
                createMapLanguagePreferences();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        private void createMapLanguagePreferences() {
            ArrayList<String> availMapLangs = getAvailableLanguagesFromMaps();
            // With no language found in any map, the language screen is disabled rather than left
            // empty.
            if (availMapLangs.size() > 0) {
                languageScreen.setEnabled(true);
                String langPrefString = _prefs.getString(R.string.PKEY_OSM_PREFLANGS, null);
                String[] prefLanguages = null;
                if (langPrefString != null && langPrefString.length() > 0) {
                    // The separator must match the ", " used when joining below. For example, "de,
                    // en" splits into ["de","en"]. An empty or missing value means no priorities.
                    prefLanguages = langPrefString.split(", ");
                }
                rebuildLanguagePriorities(prefLanguages, availMapLangs);
            } else {
                languageScreen.setEnabled(false);
                languageScreen.setSummary(getString(R.string.pref_osmPrefLangsNoMultipleLangMaps));
            }
        }

        private ArrayList<String> getAvailableLanguagesFromMaps() {
            ArrayList<String> result = new ArrayList<String>();
            File mapPath = ContextUtils.getOsmMapPath(_prefs);
            if (mapPath != null) {
                File[] files = mapPath.listFiles(MAPFilter);
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // Files whose lower-cased name contains "world.map" are not read for
                        // languages.
                        if (files[i].getName().toLowerCase().indexOf("world.map") == -1) {
                            // extract languages
                            MapFile mRenderMapFile;
                            try {
                                mRenderMapFile = new MapFile(files[i]);
                            } catch (MapFileException e) {mRenderMapFile = null; e.printStackTrace();}
                            if (mRenderMapFile != null) {
                                String[] langs = mRenderMapFile.getMapLanguages();
                                if (langs != null) {
                                    for (int l = 0; l < langs.length; l++) {
                                        // Languages from all maps are merged without duplicates,
                                        // keeping the order they were first seen in.
                                        if (!result.contains(langs[l])) result.add(langs[l]);
                                    }
                                }
                                mRenderMapFile.close();
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Stores the given language priorities (or removes them if null or empty)
         * and rebuilds the language preference entries.
         * @param prefLanguages
         * @param availMapLangs
         */
        private void rebuildLanguagePriorities(String[] prefLanguages, ArrayList<String> availMapLangs) {
            StringBuffer langPrioSB = new StringBuffer();
            if (prefLanguages != null && prefLanguages.length > 0) {
                for (int i = 0; i < prefLanguages.length; i++) {
                    langPrioSB.append(prefLanguages[i]);
                    if (i+1 < prefLanguages.length) langPrioSB.append(", ");
                }
                String langPriosString = langPrioSB.toString();
                String persistedLangPrio = _prefs.getString(R.string.PKEY_OSM_PREFLANGS, null);
                // The preference is written only when the joined string differs from the stored
                // one.
                if (persistedLangPrio == null || !persistedLangPrio.equals(langPriosString)) {
                    _prefs.setString(R.string.PKEY_OSM_PREFLANGS, langPriosString);
                }
                languageScreen.setSummary(String.format(getString(R.string.pref_osmPrefLangsPageSummaryVal), langPriosString));
            } else {
                _prefs.removeString(R.string.PKEY_OSM_PREFLANGS);
                languageScreen.setSummary(getString(R.string.pref_osmPrefLangsPageSummaryNONE));
            }
            Context ctx = this.getPreferenceScreen().getContext();
            // Every rebuild starts from an empty screen, because slots are regenerated from the
            // current priorities on each change.
            languageScreen.removeAll();
            // Both lists are clones, so the removals below never change the caller's
            // availMapLangs. The listeners capture that list and reuse it on every rebuild.
            ArrayList<String> availableLangs = (ArrayList<String>)availMapLangs.clone();
            int prefCount = 0;
            if (prefLanguages != null) {
                for (int lp = 0; lp < prefLanguages.length; lp++) {
                    // Each slot offers its own current value first, followed by every available
                    // language not already chosen in any slot. This keeps one language from being
                    // picked twice.
                    ArrayList<String> inputList = (ArrayList<String>)availMapLangs.clone();
                    for (int j = 0; j < prefLanguages.length; j++) {
                        inputList.remove(prefLanguages[j]);
                    }
                    String currentVal = prefLanguages[lp];
                    inputList.add(0, currentVal);
                    genPref(false, ctx, lp, currentVal, prefLanguages, inputList, availMapLangs);
                    availableLangs.remove(currentVal);
                }
                prefCount = prefLanguages.length;
            }
            // A trailing slot for adding one more language appears only while some map language is
            // still unchosen. It has no "none" entry and shows the "none" summary.
            if (availableLangs.size() > 0) {
                genPref(true, ctx, prefCount, availableLangs.get(0), prefLanguages, availableLangs, availMapLangs);
            }
        }

        public void genPref(boolean dummy, Context ctx, int lp, String currentVal,
                            String[] prefLanguages,
                            ArrayList<String> inputList, ArrayList<String> availMapLangs) {
            ListPreference lpOpt = new ListPreference(ctx);
            // The slot number is one-based: slot lp 0 is titled with "1".
            lpOpt.setTitle(String.format(getString(R.string.pref_osmPrefLangsNumber),
                            Integer.toString(lp + 1)));
            lpOpt.setKey("OSM_PREF_DUMMY_LANG_" + currentVal);
            String[] optionsForInputList;
            if (dummy) {
                int optlangs = inputList.size();
                optionsForInputList = new String[optlangs];
                for (int opi = 0; opi < optlangs; opi++) {
                    optionsForInputList[opi] = inputList.get(opi);
                }
            } else {
                int optlangs = inputList.size();
                // Non-trailing slots get an extra "none" entry at index 0, which is the way to
                // remove that language. Entries and values are the same strings.
                optionsForInputList = new String[optlangs + 1];
                optionsForInputList[0] = getString(R.string.noneEntry);
                for (int opi = 0; opi < optlangs; opi++) {
                    optionsForInputList[opi + 1] = inputList.get(opi);
                }
            }
            lpOpt.setEntries(optionsForInputList);
            lpOpt.setEntryValues(optionsForInputList);
            if (dummy) {
                lpOpt.setDefaultValue(getString(R.string.noneEntry));
                lpOpt.setSummary(getString(R.string.pref_osmPrefLangsSelectedNONE));
            } else {
                lpOpt.setDefaultValue(currentVal);
                lpOpt.setSummary(String.format(getString(R.string.pref_osmPrefLangsSelectedVal),
                        currentVal));
            }
            lpOpt.setEnabled(true);
            // The slot's own value is never stored. The real state is the ", "-joined list under
            // PKEY_OSM_PREFLANGS, which rebuildLanguagePriorities writes.
            lpOpt.setPersistent(false); // collection special prefs not to be persisted
            lpOpt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The key was built as this prefix plus the language the slot was created for,
                    // so stripping the prefix recovers that old language.
                    String koLang = preference.getKey().substring("OSM_PREF_DUMMY_LANG_".length());
                    String newLang = newValue.toString();
                    // Picking the "none" entry removes this slot's language from the priorities.
                    // When nothing is stored yet there is nothing to remove, and the list is left
                    // unchanged.
                    if (newLang.equals(getString(R.string.noneEntry))) {
                        if (prefLanguages != null) {
                            ArrayList<String> modifiedList = new ArrayList<String>(Arrays.asList(prefLanguages));
                            modifiedList.remove(koLang);
                            String[] newPrefLangs = genStringArrayFromList(modifiedList);
                            rebuildLanguagePriorities(newPrefLangs, availMapLangs);
                        }
                    } else {
                        ArrayList<String> modifiedList;
                        if (prefLanguages != null) {
                            modifiedList = new ArrayList<String>(Arrays.asList(prefLanguages));
                            // Replacing a slot removes its old language and appends the new one at
                            // the end, so the replaced language moves last. For example,
                            // ["de","en","fr"] with "de" changed to "it" becomes ["en","fr","it"].
                            // For the trailing slot, the old language is not in the list, so the
                            // new one is simply appended.
                            if (modifiedList.contains(koLang)) {
                                modifiedList.remove(koLang);
                            }
                        } else {
                            modifiedList = new ArrayList<String>();
                        }
                        modifiedList.add(newLang);
                        String[] newPrefLangs = genStringArrayFromList(modifiedList);
                        rebuildLanguagePriorities(newPrefLangs, availMapLangs);
                    }
                    return true;
                }

                private String[] genStringArrayFromList(ArrayList<String> modifiedList) {
                    String[] newPrefLangs = new String[modifiedList.size()];
                    int xx = 0;
                    for (String ml : modifiedList) {
                        newPrefLangs[xx] = ml;
                        xx++;
                    }
                    return newPrefLangs;
                }
            });
            languageScreen.addPreference(lpOpt);
        }


        private void createRenderThemeMenuInit(File themeDir, String theme) {
            if (theme == null) return;
            // The built-in themes have no style menu, so the options category shows only the
            // disabled "none" entry.
            if (theme.equals("DEFAULT-Theme") || theme.equals("DEFAULT-OSM-Theme") || theme.equals("DEFAULT-NEWTRON-Theme") || theme.equals("DEFAULT-OSMGRAY-Theme") || theme.equals("DEFAULT-TRONRENDER-Theme")) {
                noRenderThemeOptions();
                return;
            }
            File themeFile = new File(themeDir, theme);
            if (themeFile.exists()) {
                try {
                    ExternalRenderTheme externalRenderTheme = new ExternalRenderTheme(
                            themeFile, new XmlRenderThemeMenuCallback() {
                        // This callback runs while the theme is parsed by the future started
                        // below. It fills the options category from the theme's style menu. The
                        // null return is its category result.
                        @Override
                        public Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
                            _act.runOnUiThread(() -> {
                                try {
                                    if (menu != null) {
                                        createRenderthemeMenu(menu);
                                    } else {
                                        noRenderThemeOptions();
                                    }
                                } catch (Throwable t) {
                                    Log.d("SettingsActivity", "" + t.getMessage());
                                }
                            });
                            return null;
                        }
                    });
                    RenderThemeFuture rtFuture = new RenderThemeFuture(
                            AndroidGraphicFactory.INSTANCE, externalRenderTheme,
                            new DisplayModel());
                    // Parsing runs on its own thread, so opening the settings does not wait for
                    // the theme file to load.
                    new Thread(rtFuture).start();
                } catch (Exception e) {
                    Log.e("SettingsActivity", "" + e.getMessage());
                    noRenderThemeOptions();
                }
            } else {
                noRenderThemeOptions();
            }
        }

        private void noRenderThemeOptions() {
            try {
                renderthemeMenuCategory.removeAll();
                EditTextPreference noRenderOpts = new EditTextPreference(this.getPreferenceScreen().getContext());
                noRenderOpts.setTitle(getString(R.string.noneEntry));
                noRenderOpts.setEnabled(false);
                renderthemeMenuCategory.addPreference(noRenderOpts);
            } catch (Throwable t) {}
        }

        /**
         * The summary is updated at once; an unknown theme value shows the "none" entry. The
         * options menu is rebuilt later through the handler.
         */
        private void updateOnRenderThemeChange(File themeDir, String theme) {
            String none = getString(R.string.noneEntry);
            int idx = themeSelector.findIndexOfValue(theme);
            String themeName = (idx > -1)?
                    themeSelector.getEntries()[idx].toString():none;
            themeSelector.setSummary(String.format(getText(R.string.pref_themeD).toString(), themeName));
            final File themeDirF = themeDir;
            final String themeF = theme;
            // postAtTime takes an uptime-based time, so the menu rebuild runs about 250 ms after
            // the selection has been accepted.
            _handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    createRenderThemeMenuInit(themeDirF, themeF);
                }
            }, SystemClock.uptimeMillis() + 250L);
        }

		private void updateThemeRendererSelectionAfterThemeDirChange(final File f,
				final String lastSelected)
		{
			// entries holds the labels shown and names the stored values; both lists must grow in
			// step so index i means the same theme in each.
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<String> entries = new ArrayList<String>();
			// When never set, the VTM renderer counts as on for API 19 and later, which adds three
			// more built-in themes.
			final boolean pkeyUsevtmmap = _prefs.getBoolean(getString(R.string.PKEY_USEVTMMAP),
					Build.VERSION.SDK_INT >= 19);

			if (pkeyUsevtmmap)
				entries.add("VTM/Mapsforge");
			else
				entries.add("Mapsforge");
			names.add("DEFAULT-Theme");

			entries.add("OpenStreetMap");
			names.add("DEFAULT-OSM-Theme");

			if (pkeyUsevtmmap)
			{
				entries.add("VTM NewTron");
				names.add("DEFAULT-NEWTRON-Theme");
				entries.add("VTM OSM-Gray");
				names.add("DEFAULT-OSMGRAY-Theme");
				entries.add("VTM Tubes");
				names.add("DEFAULT-TRONRENDER-Theme");
			}

			if (f != null && themeSelector != null)
			{
				// listFiles returns null when f is not a readable directory; that case falls
				// through to the disabled menu below.
				final File[] fx = f.listFiles(XMLFilter);
				if (fx != null && fx.length > 0)
				{
					renderthemeMenuCategory.setEnabled(true);
					for (final File fn : fx)
					{
						final String tmpName = fn.getName();
						// Drops the last four characters for the label, so "hiking.xml" is shown
						// as "hiking" while the full file name is stored.
						entries.add(tmpName.substring(0, tmpName.length() - 4));
						names.add(tmpName);
					}
					setThemeSelectorValue(f, lastSelected, entries, names);
					// nothing selected yet: let the user pick a theme
					if (lastSelected == null)
						themeSelector.doMyShow();
					// Returning here keeps the theme menu category enabled; only the path without
					// custom theme files disables it.
					return;
				}
			}

			// Without custom themes the category is cleared and shows one disabled placeholder,
			// while the selector still offers the built-in themes.
			renderthemeMenuCategory.setEnabled(false);
			renderthemeMenuCategory.removeAll();
			final EditTextPreference p = new EditTextPreference(getPreferenceScreen()
					.getContext());
			p.setTitle(getString(R.string.noneEntry));
			p.setEnabled(false);
			renderthemeMenuCategory.addPreference(p);
			setThemeSelectorValue(f, lastSelected, entries, names);
		}

		/**
		 * Sets the theme to choose. If pkey is null, it will take the first from the theme list
		 */
		private void setThemeSelectorValue(final File f, String pkey,
				final ArrayList<String> entries, final ArrayList<String> names)
		{
			themeSelector.setEnabled(true);
			final String[] arr = new String[entries.size()];
			entries.toArray(arr);
			final int size = names.size();
			final String[] arr2 = new String[size];
			names.toArray(arr2);
			themeSelector.setEntries(arr);
			themeSelector.setEntryValues(arr2);
			if (size > 0)
			{
				int selectedIndex = 0;
				// selectedIndex is reset to -1 after every miss and kept only on a match, so it
				// stays -1 when pkey is null or names no stored entry.
				for (int i = 0; i < arr2.length; ++i)
				{
					if (arr2[i].equals(pkey))
					{
						selectedIndex = i;
						break;
					}
					selectedIndex = -1;
				}

				// With no match, the first value is written back to PKEY_OSM_THEME and the render
				// theme reloaded, so the stored key and the list agree. As built by the caller,
				// that first value is always "DEFAULT-Theme".
				if (selectedIndex == -1)
				{
					selectedIndex = 0;
					pkey = arr2[0];
					_prefs.setString(R.string.PKEY_OSM_THEME, pkey);
					updateOnRenderThemeChange(f, pkey);
				}

				themeSelector.setValueIndex(selectedIndex);
			}
		}

		@Override
		public void onStop()
		{
			// After this the fragment no longer rebuilds menus on preference changes.
			_prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onStop();
		}

		private void createRenderthemeMenu(final XmlRenderThemeStyleMenu renderthemeOptions)
		{
			final Context context = getPreferenceScreen().getContext();
			mRenderthemeOptions = renderthemeOptions;
			renderthemeMenuCategory.removeAll();

			baseLayerPreference = new ListPreference(context);
			// Layer and overlay keys share the "osm-theme-pref-" prefix; this key holds the chosen
			// base layer for this theme.
			baseLayerPreference.setKey("osm-theme-pref-" + renderthemeOptions.getId());
			baseLayerPreference.setTitle(R.string.pref_themeSubSection);

			final String defaultLanguage = Locale.getDefault().getLanguage();
			// populate the layers
			final Map<String, XmlRenderThemeStyleLayer> mRenderthemeOptionsLayers = renderthemeOptions
					.getLayers();
			// The first pass counts visible layers so both arrays are sized exactly; the second
			// pass must apply the same isVisible test or the arrays get null slots.
			int visibleLayers = 0;
			for (final XmlRenderThemeStyleLayer renderthemeOptionsLayers2 : mRenderthemeOptionsLayers
					.values())
				if (renderthemeOptionsLayers2.isVisible())
					++visibleLayers;
			final CharSequence entries[] = new CharSequence[visibleLayers];
			final CharSequence entryValues[] = new CharSequence[visibleLayers];
			int i = 0;
			for (final XmlRenderThemeStyleLayer layer : mRenderthemeOptionsLayers.values())
			{
				if (layer.isVisible())
				{
					entries[i] = layer.getTitle(defaultLanguage);
					entryValues[i] = "osm-theme-pref-" + layer.getId();
					++i;
				}
			}
			baseLayerPreference.setEntries(entries);
			baseLayerPreference.setEntryValues(entryValues);

			baseLayerPreference.setEnabled(true);
			baseLayerPreference.setPersistent(true);

			final String defaultlayer = "osm-theme-pref-" + renderthemeOptions.getDefaultValue();
			final String currentLayerId = _prefs.getString(
					"osm-theme-pref-" + mRenderthemeOptions.getId(),
					defaultlayer);
			baseLayerPreference.setDefaultValue(defaultlayer);
			baseLayerPreference.setValue(currentLayerId);

			renderthemeMenuCategory.addPreference(baseLayerPreference);

			// Strips the "osm-theme-pref-" prefix to get the layer id; an id the theme does not
			// know falls back to the theme's default layer.
			String currentlyActiveLayerId = baseLayerPreference.getValue().substring(
					"osm-theme-pref-".length());
			if (currentlyActiveLayerId == null
					|| !renderthemeOptions.getLayers().containsKey(currentlyActiveLayerId))
				currentlyActiveLayerId = renderthemeOptions.getLayer(
						renderthemeOptions.getDefaultValue()).getId();

			baseLayerPreference.setSummary(renderthemeOptions.getLayer(currentlyActiveLayerId)
					.getTitle(defaultLanguage));

			for (final XmlRenderThemeStyleLayer overlay : renderthemeOptions.getLayer(
					currentlyActiveLayerId).getOverlays())
			{
				final CheckBoxPreference c = new CheckBoxPreference(context);
				c.setKey("osm-theme-pref-" + overlay.getId());
				c.setPersistent(true);
				c.setTitle(overlay.getTitle(defaultLanguage));

				// The overlay's own enabled flag is applied only when findPreference finds nothing
				// under that key.
				if (findPreference("osm-theme-pref-" + overlay.getId()) == null)
					c.setChecked(overlay.isEnabled());

				renderthemeMenuCategory.addPreference(c);
			}

		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
				final String key)
		{
			try
			{
				// A new base layer has different overlays, so the menu is rebuilt.
				if (mRenderthemeOptions != null
						&& ("osm-theme-pref-" + mRenderthemeOptions.getId()).equals(key))
				{
					createRenderthemeMenu(mRenderthemeOptions);
				}

				if (key.equals(getString(R.string.PKEY_OSM_THEMEDIR)))
				{
					final String newFolder = sharedPreferences.getString(key, null);
					// A removed folder key is ignored and leaves the selector as it is.
					if (newFolder != null)
					{
						final String lastSelected = sharedPreferences.getString(
								getString(R.string.PKEY_OSM_THEME), null);
						updateThemeRendererSelectionAfterThemeDirChange(new File(newFolder),
								lastSelected);
					}
				}

				if (key.equals(getString(R.string.PKEY_OSM_MAPDIR)))
				{
					final String newFolder = sharedPreferences.getString(key, null);
					if (newFolder != null)
						createMapLanguagePreferences();
				}

			}
			catch (final Throwable t)
			{

			}
		}}

    public static class Settings16EmergencyAlerts extends BaseFrag {
        private Localizer localizer = null;
        private String unit;
        private int needDistanceReCalc = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p016_emergency);
                localizer = _prefs.getLocalizer();
                needDistanceReCalc = _prefs.getDimensions();
                // Dimension codes 1 and 3 both show feet and 2 shows yards; any other value shows
                // meters. The same code is passed on to convert the minimum distance.
                switch (needDistanceReCalc) {
                    case 1:
                        unit = getText(R.string.dimensionInFeet).toString();
                        break;
                    case 3:
                        unit = getText(R.string.dimensionInFeet).toString();
                        break;
                    case 2:
                        unit = getText(R.string.dimensionInYard).toString();
                        break;
                    default:
                        unit = getText(R.string.dimensionInMeter).toString();
                        break;
                }
                ListPreference amdtd = (ListPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_TIME));
                amdtd.setOnPreferenceChangeListener(getSummaryUpdater());
                // A time value of "-1" marks alerts as off, and every dependent field below is
                // then disabled.
                boolean isEmergencyActivated = !(amdtd.getValue().equals("-1"));
                // The distance field uses a key of its own. Its text is filled with the stored
                // PKEY_EMERGENCY_MINDISTANCE value in the chosen unit, and it is written back
                // through the summary updater.
                EditTextPreference amdt = (EditTextPreference) findPreference(
                        "PREFKEYDUMMY_EMERGENCY_MINDISTANCE");
                SettingsUtils.setEditorTextAsLocalisedValue(
                        needDistanceReCalc,
                        R.string.PKEY_EMERGENCY_MINDISTANCE,
                        R.string.DVAL_EMERGENCY_MINDISTANCE,
                        amdt, this);
                String amdsT = String.format(getText(R.string.pref16cat0202T).toString(), unit);
                amdt.setTitle(amdsT);
                amdt.setDialogTitle(amdsT);
                amdt.setSummary(String.format(getText(R.string.pref16cat0202S).toString()+"%n"+String.format(getText(R.string.pref16cat0202Sa).toString(), amdt.getText()+localizer.getAltUnit())));
                amdt.setEnabled(isEmergencyActivated);
                amdt.setOnPreferenceChangeListener(getSummaryUpdater());

                EditTextPreference amail = (EditTextPreference)findPreference(
                        getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT));
                // In the Play Store flavor the message recipient field is removed from its
                // category. That is why the summary updater checks it for null.
                if (BaseActivity.isPlayStoreFLAVOR()) {
                    PreferenceCategory p03Cat = (PreferenceCategory) findPreference(getText(R.string.pref16cat03));
                    p03Cat.removePreference(amail);
                } else {
                    amail.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), amail.getText()));
                    amail.setOnPreferenceChangeListener(getSummaryUpdater());
                    amail.setEnabled(isEmergencyActivated);
                }

                EditTextPreference emer = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS));
                emer.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), emer.getText()));
                emer.setOnPreferenceChangeListener(getSummaryUpdater());
                emer.setEnabled(isEmergencyActivated);

                EditTextPreference esub = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_SUBJECT));
                esub.setSummary(String.format(getText(R.string.pref16cat0302S).toString(), esub.getText()));
                esub.setOnPreferenceChangeListener(getSummaryUpdater());
                esub.setEnabled(isEmergencyActivated);

                EditTextPreference ebod = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_BODY));
                String bod = ebod.getText();
                // The summary shows at most the first 75 characters. "..." is always appended,
                // even to a shorter text.
                bod = bod.substring(0, Math.min(75, bod.length())) + "...";
                ebod.setSummary(String.format(getText(R.string.pref16cat0303S).toString(), bod));
                ebod.setOnPreferenceChangeListener(getSummaryUpdater());
                ebod.setEnabled(isEmergencyActivated);

                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", ""+t.getMessage(), t);
            }

        }

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * One listener instance, created on first use, serves every field on this screen and
         * dispatches on the preference key.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = (preference, newValue) -> {
                    String val = newValue.toString().trim();
                    String pKey = preference.getKey();
                    // Changing the alert time enables or disables all dependent fields together
                    // with its own summary.
                    if (pKey.equals(getText(R.string.PKEY_EMERGENCY_TIME))) {
                        boolean isEmergencyActivated = !(val.equals("-1"));
                        findPreference("PREFKEYDUMMY_EMERGENCY_MINDISTANCE").setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS)).setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_SUBJECT)).setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_BODY)).setEnabled(isEmergencyActivated);
                        Preference amsg = findPreference(getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT));
                        if (amsg != null) {
                            amsg.setEnabled(isEmergencyActivated);
                        }
                        ListPreference amdtLP = (ListPreference)preference;
                        amdtLP.setSummary(String.format(getString(R.string.pref16cat0201S), amdtLP.getEntries()[amdtLP.findIndexOfValue(val)]));
                    } else if (pKey.equals("PREFKEYDUMMY_EMERGENCY_MINDISTANCE")) {
                        // The typed value is converted from the displayed unit and stored under
                        // the real distance key.
                        SettingsUtils.setFeetOrMeterValue(needDistanceReCalc, R.string.PKEY_EMERGENCY_MINDISTANCE, val, this);
                        preference.setSummary(String.format(getText(R.string.pref16cat0202S).toString()+"%n"+String.format(getText(R.string.pref16cat0202Sa).toString(), val+localizer.getAltUnit())));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS))) {
                        preference.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT))) {
                        // The permission check gets both the previous recipient text and the new
                        // value.
                        _act.checkAMSGPermission(
                                ((EditTextPreference)preference).getText(), val);
                        preference.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_SUBJECT))) {
                        preference.setSummary(String.format(getText(R.string.pref16cat0302S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_BODY))) {
                        // Same 75-character cut as the initial summary, with "..." always
                        // appended.
                        val = val.substring(0, Math.min(75, val.length())) + "...";
                        preference.setSummary(String.format(getText(R.string.pref16cat0303S).toString(), val));
                    }
                    return true;
                };
            }
            return opcl;

        }}

	public static class Settings05OutDoorNavi extends BaseFrag
	{
		private Localizer localizer = null;

		private String unit;

		private int iDimensionUnit = -1;

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			try
			{
				super.onCreate(savedInstanceState);

				addPreferencesFromResource(R.xml.p005_outdoornav);

				localizer = _prefs.getLocalizer();

				iDimensionUnit = _prefs.getDimensions();
				// Codes 1 and 3 both show feet, 2 shows yards, and any other value, including the
				// initial -1, shows meters.
				switch (iDimensionUnit)
				{
					case 1:
						unit = getText(R.string.dimensionInFeet).toString();
						break;
					case 2:
						unit = getText(R.string.dimensionInYard).toString();
						break;
					case 3:
						unit = getText(R.string.dimensionInFeet).toString();
						break;
					default:
						unit = getText(R.string.dimensionInMeter).toString();

				}

				// reached
				EditTextPreference etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPREACHED");
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPREACHED, R.string.DVAL_WPREACHED, etp, this);
				String dummy = String.format(getText(R.string.pref05cat0101S).toString(), unit);
				// The outer String.format turns the "%n" into a line separator.
				etp.setSummary(String.format(dummy
						+ "%n"
						+ String.format(getText(R.string.pref05cat0101Sa).toString(), etp.getText()
								+ localizer.getAltUnit())));
				etp.setDialogMessage(dummy);
				// One lazily created listener serves every preference here and tells them apart by
				// key.
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// next
				etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPNEXTDISTANCE");
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPNEXTDISTANCE, R.string.DVAL_WPNEXTDISTANCE, etp, this);
				String dummy2 = String.format(getText(R.string.pref05cat0102S).toString(), unit);
				etp.setSummary(String.format(dummy2
						+ "%n"
						+ String.format(getText(R.string.pref05cat0102Sa).toString(), etp.getText()
								+ localizer.getAltUnit())));
				etp.setDialogMessage(dummy2);
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify distance
				etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPNOTIFYDISTANCE");
				String dummy3 = String.format(getText(R.string.pref05cat0201T).toString(), unit);
				etp.setTitle(dummy3);
				etp.setDialogTitle(dummy3);
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPNOTIFYDISTANCE, R.string.DVAL_WPNOTIFYDISTANCE, etp, this);
				etp.setSummary(String.format(getString(R.string.pref05cat0201S)
						+ "%n"
						+ String.format(getString(R.string.pref05cat0201Sa),
								etp.getText() + localizer.getAltUnit())));
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify duration
				ListPreference lp = (ListPreference) findPreference(getText(R.string.PKEY_WPNOTIFYDURATION));
				lp.setSummary(String.format(getString(R.string.pref05cat0203S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify sound
				lp = (ListPreference) findPreference(getText(R.string.PKEY_WPNOTIFYSOUND));
				SettingsUtils.fillNotificatioNList(lp, false, null, null);

				final String val = _prefs.getString(R.string.PKEY_WPNOTIFYSOUND,
						R.string.DVAL_WPNOTIFYSOUND);
				if (!TextUtils.isEmpty(val))
				{
					try
					{
						// A stored sound that cannot be set leaves the list's current value
						// untouched.
						lp.setValue(val);
					}
					catch (final Throwable t)
					{
						// no change of data?
					}
				}
				else
				{
					// With no stored sound, the first entry is selected if the list has any.
					if (lp.getEntryValues().length > 0)
						lp.setValue(lp.getEntryValues()[0].toString()); // fallback
				}

				lp.setSummary(String.format(getString(R.string.pref05cat0202S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				checkForProfileRelevantSettings();
			}
			catch (final Throwable t)
			{
				// Any failure is only logged; the preferences after the failing step stay unset.
				Log.d("SettingsActivity", "" + t.getMessage(), t);
			}
		}

		private Preference.OnPreferenceChangeListener opcl = null;

		private Preference.OnPreferenceChangeListener getSummaryUpdater()
		{
			if (opcl == null)
			{
				opcl = new Preference.OnPreferenceChangeListener()
				{

					@Override
					public boolean onPreferenceChange(final Preference preference,
							final Object newValue)
					{
						// The value still carries the unit shown in the editor and is converted by
						// setFeetOrMeterValue before it is stored.
						final String value = newValue.toString();
						final String key = preference.getKey();
						if (key.equals("PREFKEYDUMMY_WPNOTIFYDISTANCE"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPNOTIFYDISTANCE, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(getString(R.string.pref05cat0201S)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0201Sa), value
											+ localizer.getAltUnit())));
						}
						else if (key.equals("PREFKEYDUMMY_WPNEXTDISTANCE"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPNEXTDISTANCE, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(String.format(
									getString(R.string.pref05cat0102S), unit)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0102Sa),
											value + localizer.getAltUnit())));
						}
						else if (key.equals("PREFKEYDUMMY_WPREACHED"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPREACHED, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(String.format(
									getString(R.string.pref05cat0101S), unit)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0101Sa),
											value + localizer.getAltUnit())));
						}
						else if (key.equals(getString(R.string.PKEY_WPNOTIFYSOUND)))
						{
							final ListPreference lpt = (ListPreference) preference;
							// value must be one of the list's entry values, since its index
							// selects the label shown.
							lpt.setSummary(String.format(
									getString(R.string.pref05cat0202S),
									lpt.getEntries()[lpt.findIndexOfValue(value)]));
							// Picking a sound also plays it once.
							SettingsUtils.playSound(value);
						}
						else if (key.equals(getString(R.string.PKEY_WPNOTIFYDURATION)))
						{
							final ListPreference lp = (ListPreference) preference;
							lp.setSummary(String.format(getString(R.string.pref05cat0203S),
									lp.getEntries()[lp.findIndexOfValue(value)]));
						}
						// Returning true lets the preference accept and persist the new value.
						return true;
					}
				};
			}
			return opcl;
		}}

	public static class Settings03SpecialOptions extends BaseFrag
	{
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			try
			{
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.p003_special);
				final Settings03SpecialOptionsDelegate s3opo = new Settings03SpecialOptionsDelegate(
						getActivity(), getPreferenceManager(), getPreferenceScreen());
				// The delegate sets up the preferences of this screen from the resource loaded
				// above.
				s3opo.init();

				checkForProfileRelevantSettings();

			}
			catch (final Throwable t)
			{
				Log.d("SettingsActivity", "" + t.getMessage(), t);
			}
		}}

	// ===========================================================
	// Inner Classes
	public static class Settings02Apperance extends BaseFrag
	{
		private String unit, unit2;
		private int iDimensionUnit = 0;

		/**
		 * localizer and unit must be set before the target-speed and backlight-distance branches
		 * run, since both read them.
		 */
		private Localizer localizer = null;

		private Preference.OnPreferenceChangeListener opcl2 = null;

		private Preference.OnPreferenceChangeListener opcl = null;
		
		@Override
		public void
		onCreate(Bundle savedInstanceState)
		{
			// Any failure, such as a missing preference, skips every later step and is logged only
			// at debug level.
			try {
				super.onCreate(savedInstanceState);

				addPreferencesFromResource(R.xml.p002_appearance);

				findPreference(getText(R.string.PKEY_FONT_SIZE)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_DIMENSION_FORMAT)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_STATUSLATLONFORMAT)).setOnPreferenceChangeListener(getSummaryUpdater());

				Preference p = findPreference(getText(R.string.PKEY_NIGHTMODECOLORTHEME));
				if (p != null) {
					p.setOnPreferenceChangeListener(getSummaryUpdater());
				}

				FixedSwitchPreference fswdod = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_DEPENDONOSDARKMODE));
				// From API 27 the switch stays, and start-in-night-mode is disabled while
				// following the OS dark mode; below that the switch is removed and the start
				// option is always enabled.
				if( Build.VERSION.SDK_INT > 26 ) {
					fswdod.setOnPreferenceChangeListener(getSummaryUpdater());
					findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(! fswdod.isChecked() );
				} else {
					p =  findPreference(getText(R.string.pref02NightM_Key));
					if( p != null && p instanceof PreferenceCategory ) {
						PreferenceCategory pc = (PreferenceCategory)p;
						pc.removePreference(fswdod);
					}
					findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(true);
				}
				
				ListPreference lp;
				lp = (ListPreference) findPreference(getString(R.string.PKEY_MAINSCREENSPLIT));
				lp.setSummary(String.format(getString(R.string.pref02cat0208S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_STARTVIEW));
				lp.setSummary(String.format(getString(R.string.pref02cat0201S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW01));
				// A value of "-1" means the subview is off, so the off summary replaces the entry
				// text.
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0202Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW02));
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0203Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_STATUSAUTOHIDE));
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0400Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				
				findPreference(getText(R.string.PKEY_NAVIGATIONPROFILE)).setOnPreferenceChangeListener(getSummaryUpdater());
				
				if( _prefs.getDimensions() == 0 )
					( findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)) ).
						setTitle( R.string.pref02cat0408T );
				else
					( findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)) ).
						setTitle( R.string.pref02cat0408Tb );
				
				CheckBoxPreference cpb = (CheckBoxPreference)( findPreference(getString(R.string.PKEY_STATUS16_HRINPERCENT)) );
				cpb.setOnPreferenceChangeListener(getSummaryUpdater());
				EditTextPreference etp = (EditTextPreference)( findPreference(getString(R.string.PKEY_MAXHR)) );
				etp.setEnabled(cpb.isChecked());
				etp.setSummary(String.format(getString(R.string.pref02cat0417Sum),
							_prefs.getInt(R.string.PKEY_MAXHR, R.string.DVAL_MAXHR)));
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				localizer = _prefs.getLocalizer();
				iDimensionUnit = _prefs.getDimensions();
				unit = "in " + localizer.getDefaultSpeedUnit();
				// 1 and 3 show feet, 2 shows yards, and 0 or any other value shows meters.
				switch( iDimensionUnit ) {
					default:	unit2 = getText(R.string.dimensionInMeter).toString();	break;
					case 1:		unit2 = getText(R.string.dimensionInFeet).toString();	break;
					case 3:		unit2 = getText(R.string.dimensionInFeet).toString();	break;
					case 2:		unit2 = getText(R.string.dimensionInYard).toString();	break;
				}

				FixedSwitchPreference fsbon = (FixedSwitchPreference)( findPreference(getText(R.string.PKEY_KEEPBACKLIGHTON)) );
				fsbon.setOnPreferenceChangeListener(getSummaryUpdater());
				// The editor's key differs from the stored key; its text is filled from
				// PKEY_WPBACKLIGHTONDISTANCE converted for iDimensionUnit.
				EditTextPreference edt = (EditTextPreference)( findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE") );
				String cltxt = String.format(getText(R.string.pref05cat0301T).toString(),unit2);
				edt.setTitle(cltxt);
				edt.setDialogTitle(cltxt);
				SettingsUtils.setEditorTextAsLocalisedValue( iDimensionUnit,
					R.string.PKEY_WPBACKLIGHTONDISTANCE, R.string.DVAL_WPBACKLIGHTONDISTANCE, edt,this );
				// Must follow the conversion above, since the summary reads the converted
				// edt.getText().
				edt.setSummary(
						String.format(getString(R.string.pref05cat0301S) + "%n" +
						String.format(getText(R.string.pref05cat0301Sa).toString(), edt.getText() + localizer.getAltUnit())
						));
				edt.setOnPreferenceChangeListener(getSummaryUpdater());
				lp = (ListPreference)( findPreference(getText(R.string.PKEY_WPKEEPBACKLIGHTONTIME)) );
				lp.setSummary(String.format(getString(R.string.pref05cat0302S),lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				// The distance and time options are enabled only while keep-backlight-on is off.
				lp.setEnabled(! fsbon.isChecked());
				
				edt.setEnabled(! fsbon.isChecked());
				
				EditTextPreference elwatt = (EditTextPreference) findPreference ( getString(R.string.PKEY_TARGETSPEED_WATT) );
				elwatt.setSummary( String.format ( getString(R.string.pref02cat0423Sum),
					_prefs.getInt ( R.string.PKEY_TARGETSPEED_WATT, R.string.DVAL_TARGETSPEED_WATT ) ) );
				elwatt.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elweight = (EditTextPreference) findPreference ( getString( R.string.PKEY_TARGETSPEED_WEIGHT ) );
				elweight.setSummary( String.format ( getString(R.string.pref02cat0424Sum),
					_prefs.getInt ( R.string.PKEY_TARGETSPEED_WEIGHT, R.string.DVAL_TARGETSPEED_WEIGHT ) ) );
				elweight.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elfmax = (EditTextPreference) findPreference ( getString( R.string.PKEY_TARGETSPEED_MAX ) );
				elfmax.setTitle ( 
					String.format ( getText(R.string.pref02cat0426T).toString(), unit ) );
				elfmax.setDialogTitle(
					String.format ( getText(R.string.pref02cat0426DT).toString(), unit ) );
				// Must run before the summary below, which reads the text this call sets.
				setTextAsSpeed( iDimensionUnit, 
					R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX, elfmax,2 );
				elfmax.setSummary( String.format ( String.format(getString(R.string.pref02cat0426S), unit)+ "%n" + 
					String.format ( getString(R.string.pref02cat0426Sum),
						elfmax.getText() + " " + localizer.getDefaultSpeedUnit()) ) );
				elfmax.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elfactor = (EditTextPreference) findPreference ( getString(R.string.PKEY_TARGETSPEED_FACTOR ) );
				elfactor.setSummary( String.format ( getString(R.string.pref02cat0425Sum),
					(double) _prefs.getDouble ( R.string.PKEY_TARGETSPEED_FACTOR, R.string.DVAL_TARGETSPEED_FACTOR ) ) );
				elfactor.setOnPreferenceChangeListener(getSummaryUpdater());
				
				lp = (ListPreference)findPreference( getText(R.string.PKEY_STATUS_AS_NOTIFICATION) );
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0500Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				
				lp = (ListPreference)findPreference( getText(R.string.PKEY_NAVI_AS_NOTIFICATION) );
				// Below Lollipop the list is disabled and gets no listener.
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
					lp.setEnabled(false);
				else {
					if( lp.getValue().equalsIgnoreCase("-1"))
						lp.setSummary(getString(R.string.pref02cat0501Soff));
					lp.setOnPreferenceChangeListener(getSummaryUpdater());
				}

				cpb = (CheckBoxPreference)findPreference( getText(R.string.PKEY_MAPCENTER) );
				cpb.setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_MAPROTATE)).setEnabled( cpb.isChecked() );
				findPreference(getText(R.string.PKEY_MAPOPACITYDAY)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_MAPOPACITYNIGHT)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_BACKPATHOPACITY)).setOnPreferenceChangeListener(getSummaryUpdater());
				p = findPreference(getText(R.string.PKEY_COLORPATH));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				// A stored value of -1 makes the preference fall back to the DVAL default.
				if( _prefs.getInt( R.string.PKEY_COLORPATH ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORPATH));
				p = findPreference(getText(R.string.PKEY_COLORNAVI));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_COLORNAVI ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORNAVI));
				p = findPreference(getText(R.string.PKEY_COLORRECORD));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_COLORRECORD ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORRECORD));

				p = findPreference(getText(R.string.PKEY_NIGHTMODECOLORTHEME));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_NIGHTMODECOLORTHEME ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_NIGHTMODECOLORTHEME));

				p = findPreference(getText(R.string.PKEY_USEVTMMAP));
				p.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				// Hillshade is enabled only while the vector map option is checked.
				findPreference(getText(R.string.PKEY_HILLSHADE)).setEnabled( ((CheckBoxPreference)p).isChecked() );

				// Rebuilds the view switches and trims the start and subview lists to the active
				// views; it also sets which multi-view screens are enabled before they are filled
				// below.
				generateStartViewLists( true );

				PreferenceScreen
				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat06));
				// Outside the default profile the whole multi-view section is locked and its title
				// gets a marker.
				if( ! _prefs.isDefaultProfile()) {
					pscr.setEnabled(false);
					pscr.setTitle("[Profile!] " + pscr.getTitle());
				}
				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0601));
				genMultiView( "1", pscr, _prefs.getMultiViews1() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0602));
				genMultiView( "2", pscr, _prefs.getMultiViews2() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0603));
				genMultiView( "3", pscr, _prefs.getMultiViews3() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0604));
				genMultiView( "4", pscr, _prefs.getMultiViews4() );
				
				checkForProfileRelevantSettings();
			} catch( Throwable t ) {
				Log.d( "SettingsActivity", "" + t.getMessage(), t);
			}
		}
		
		/**
		 * Builds one list per stored slot, keyed host_idx + "mv_val" + slot, for example
		 * "1mv_val2". Values index into multiViewE, "-1" marks an empty slot left out of the
		 * summary, and a null slot stays unselected.
		 */
		private void genMultiView( String host_idx, PreferenceScreen preferenceScreen,
			String[] multis )
		{
			ArrayList<String> selected = new ArrayList<>();
			int iMax = multis.length;
			ListPreference lpdummy;
			String   key, title;
			String[] view_names = getResources().getStringArray( R.array.multiViewE );
			for( int i = 0; i < iMax; ++i ) {
				key = host_idx+"mv_val"+(i+1);
				lpdummy = new ListPreference( _act );
				lpdummy.setKey(key);
				// Not persisted on its own; the change handler writes the value into the host's
				// string array instead.
				lpdummy.setPersistent(false);
				lpdummy.setEntries(R.array.multiViewEExplain);
				lpdummy.setEntryValues(R.array.multiViewV); // = idx
				if( multis[i] != null ) {
					if( ! multis[i].equals("-1"))
						selected.add(view_names[Integer.parseInt(multis[i])]);
					lpdummy.setValue(multis[i]);
				}

				title = getString(R.string.pref02cat0601V) + " " + (i+1) + ": " + 
					lpdummy.getEntry();
				lpdummy.setTitle(title);
				lpdummy.setOnPreferenceChangeListener(getMultiViewHandler());
				preferenceScreen.addPreference(lpdummy);
			}

			preferenceScreen.setSummary( getString(R.string.pref02cat060xS) + " " +selected.toString());
			
			((BaseAdapter)preferenceScreen.getRootAdapter()).registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
				}
				@Override
				public void onInvalidated() {
					super.onInvalidated();
				}
			});
		}
		
		private Preference.OnPreferenceChangeListener
		
		getMultiViewHandler() {
			// Created once and shared by every slot list of all four hosts; the key alone tells
			// them apart.
			if( opcl2 == null )
				opcl2 = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
						Object newValue)
					{
						String nv;
						if( newValue != null )
							nv = newValue.toString();
						else
							nv = null;

						String key = preference.getKey();
						
						ListPreference lp = (ListPreference) preference;
						
						// The slot number is read from the last character of the key and the host
						// from the first, so this only works for one-digit slots and hosts '1' to
						// '4'; key "2mv_val3" updates index 2 of the second list.
						int i = lp.findIndexOfValue(nv);
						String title = getString(R.string.pref02cat0601V) + " "
							 + key.substring(( key.length()-1 )) + ": " + lp.getEntries()[i];
						lp.setTitle(title);
						
						int idx = Integer.parseInt(key.substring(( key.length()-1 ))) - 1;
						
						String prekey = null;
						String host_title = null;
						
						switch( key.charAt(0)) {
							case '1': prekey = getString(R.string.PKEY_MULTIVIEW1LIST); host_title = getString(R.string.pref02cat0601); break;
							case '2': prekey = getString(R.string.PKEY_MULTIVIEW2LIST); host_title = getString(R.string.pref02cat0602); break;
							case '3': prekey = getString(R.string.PKEY_MULTIVIEW3LIST); host_title = getString(R.string.pref02cat0603); break;
							case '4': prekey = getString(R.string.PKEY_MULTIVIEW4LIST); host_title = getString(R.string.pref02cat0604); break;
						}
						
						if( prekey != null && host_title != null ) {
							String[] saved = _prefs.getStringArray(prekey);
							// Writes only the changed slot back into the stored array, which must
							// already be at least as long as the slot number.
							saved[idx] = nv;
							_prefs.setStringArray(prekey,saved);
							// Rebuilds the host summary and notifies the root adapter so the new
							// selection shows without reopening the screen.
							genSelValList((PreferenceScreen)findPreference(host_title), saved );
						}
						
						return true;
					}

					private void genSelValList(
						PreferenceScreen ps,
						String[] multis )
					{
						
						ArrayList<String> selected = new ArrayList<>();
						int iMax = multis.length;
						String[] view_names = getResources().getStringArray( R.array.multiViewE );
						for( int i = 0; i < iMax; ++i ) {
							if( multis.length > i && multis[i] != null && ! multis[i].equals("-1"))
								selected.add(view_names[Integer.parseInt(multis[i])]);
						}
						
						ps.setSummary(getString(R.string.pref02cat060xS) + " " +selected.toString());
						((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
					}		
				};
			return opcl2;
		}

		private void generateStartViewLists( boolean top_level ) {
			int i;
			String[] view_numbers;
			Set<String> userActiveViews = new HashSet<>();
			// Round-trips through parseInt so a stored "07" matches the plain "7" used in the
			// checks below; a non-numeric value throws.
			for( String v : _prefs.getUserActiveViews() ) {
				userActiveViews.add(Integer.toString(Integer.parseInt(v)));
			}
			
			String[] view_names = getResources().getStringArray( R.array.pref02cat0201E );

			if( top_level ) {
				PreferenceCategory pc = (PreferenceCategory) findPreference( getText(R.string.pref02cat02b));
				pc.removeAll();
				// One switch per view name, keyed "viewList" plus its index and checked when that
				// index is active.
				for( i=0; i<view_names.length; ++i ) {
					FixedSwitchPreference fsp =
						new FixedSwitchPreference( _act );
					fsp.setKey( "viewList" + Integer.toString(i));
					fsp.setTitle(view_names[i]);
					fsp.setOnPreferenceChangeListener(getSummaryUpdater());
					if( userActiveViews.contains(Integer.toString(i)))
						fsp.setChecked(true);
					else
						fsp.setChecked(false);
					pc.addPreference(fsp);
				}
			}

			view_numbers = getResources().getStringArray(R.array.pref02cat0201V);

			// Start view list
			ListPreference lpe = (ListPreference)findPreference(getText(R.string.PKEY_STARTVIEW));

			ArrayList<String> aeList = new ArrayList<>(); // Names
			aeList.addAll(Arrays.asList(view_names));
			ArrayList<String> aeListn = new ArrayList<>(); // Indexes
			aeListn.addAll(Arrays.asList(view_numbers));
			shrinkList( lpe, aeList, aeListn, userActiveViews );

			// Subview lists
			userActiveViews.add("-1");
			aeList.add(0, getString(R.string.pref02cat0201E_NONE_ENTRY));
			aeListn.add(0, "-1");

			ListPreference lps1 = (ListPreference)findPreference(getText(R.string.PKEY_SUBVIEW01));
			shrinkList( lps1, aeList, aeListn, userActiveViews );
			ListPreference lps2 = (ListPreference)findPreference(getText(R.string.PKEY_SUBVIEW02));
			// The second subview list reuses the first one's trimmed arrays rather than trimming
			// again.
			lps2.setEntries(lps1.getEntries());
			lps2.setEntryValues(lps1.getEntryValues());
			
			// Each multi-view screen is usable only while view 17, 18, 19 or 20 is active.
			findPreference(getText(R.string.pref02cat0601)).setEnabled( userActiveViews.contains("17") );
			findPreference(getText(R.string.pref02cat0602)).setEnabled( userActiveViews.contains("18") );
			findPreference(getText(R.string.pref02cat0603)).setEnabled( userActiveViews.contains("19") );
			findPreference(getText(R.string.pref02cat0604)).setEnabled( userActiveViews.contains("20") );
		}

		/**
		 * Keeps, in list order, each entry whose value is in userActiveViews; aeList and aeListn
		 * must line up by index. The arrays are sized to the set, so slots past the last match
		 * stay null.
		 */
		private void shrinkList( ListPreference lpe, List<String> aeList, List<String> aeListn,
			Set<String> userActiveViews )
		{
			String[] mEntries;
			String[] mEntryValues;

			mEntries = new String[ userActiveViews.size() ];
			mEntryValues = new String[ userActiveViews.size() ];
			int j = 0, i = 0;
			for( String v : aeListn ) { // v is index
				if( userActiveViews.contains(v)) {
					mEntries[j] = aeList.get(i);
					mEntryValues[j] = aeListn.get(i);
					++j;
				}
				++i;
			}
			lpe.setEntries( mEntries );
			lpe.setEntryValues( mEntryValues );
		}

		// Lazily creates the listener that keeps summaries and dependent preferences in step with the user's choices
		private Preference.OnPreferenceChangeListener getSummaryUpdater()
		{
			// Created once and reused, so every preference shares the same listener instance.
			if (opcl == null) {
				opcl = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String key = preference.getKey();
						String value = null;

						// value stays null when newValue is null; the colour branches below depend
						// on that to detect a reset.
						if (newValue != null) value = newValue.toString();

						if (key.equals(getText(R.string.PKEY_FONT_SIZE))) {
							ListPreference listPreference = (ListPreference) preference;
							// The new value must be one of the list's entry values, because the
							// index is used without a check.
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0101S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_STARTVIEW))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0201S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_SUBVIEW01))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							// Index 0 means "off" and shows the fixed off text; any other index
							// puts the chosen entry into the summary.
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0202S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0202Soff));
						}
						else if (key.equals(getText(R.string.PKEY_SUBVIEW02))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0203S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0203Soff));
						}
						else if (key.equals(getText(R.string.PKEY_MAINSCREENSPLIT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0208S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_STATUSAUTOHIDE))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0400S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0400Soff));
						}
						else if (key.equals(getText(R.string.PKEY_STATUS_AS_NOTIFICATION))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0500S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0500Soff));
						}
						else if (key.equals(getText(R.string.PKEY_NAVI_AS_NOTIFICATION))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0501S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0501Soff));
						}
						else if (key.equals(getText(R.string.PKEY_MAPOPACITYDAY))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0307S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_MAPOPACITYNIGHT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0308S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_MAPCENTER))) {
							// Map rotation can only be changed while map centering is on.
							findPreference(getText(R.string.PKEY_MAPROTATE)).setEnabled(Boolean.parseBoolean(value));
						}
						else if (key.equals(getText(R.string.PKEY_BACKPATHOPACITY))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0306S), listPreference.getEntries()[index]));
						}
						else if (key.startsWith("viewList")) {
							// Strips the eight-character "viewList" prefix, so a key "viewListX"
							// gives the view name "X".
							String viewName = key.substring(8);
							Set<String> views = _prefs.getUserActiveViews();
							// Checkbox values arrive as "true" or "false"; a leading "t" counts as
							// checked.
							if (value.startsWith("t")) {
								if (!views.contains(viewName)) views.add(viewName);
							}
							else {
								if (views.contains(viewName)) views.remove(viewName);
							}
							// The set is written back before the start-view lists are rebuilt, so
							// those lists only offer views that are currently active.
							_prefs.setUserActiveViews(views);
							generateStartViewLists(false);
						}
						else if (key.equals(getText(R.string.PKEY_DIMENSION_FORMAT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0102S), listPreference.getEntries()[index]));
							// Format "0" uses the first speed-or-pace title; every other format
							// uses the alternative title.
							if (value.equals("0")) {
								findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408T);
							}
							else {
								findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408Tb);
							}
							// The localizer is reset so later unit text reflects the newly chosen
							// format.
							_prefs.resetLocalizer();
						}
						else if (key.equals(getText(R.string.PKEY_STATUSLATLONFORMAT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0402S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_NAVIGATIONPROFILE))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0421S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getString(R.string.PKEY_MAXHR))) {
							// A non-numeric entry leaves the summary unchanged, but the value is
							// still stored by the final return true.
							try {
								int number = Integer.parseInt(value);
								findPreference(getString(R.string.PKEY_MAXHR)).setSummary(String.format(getString(R.string.pref02cat0417Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_STATUS16_HRINPERCENT))) {
							// The maximum heart rate is only editable while heart rate is shown in
							// percent.
							findPreference(getString(R.string.PKEY_MAXHR)).setEnabled(value.startsWith("t"));
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_WATT))) {
							try {
								int number = Integer.parseInt(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0423Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_WEIGHT))) {
							try {
								int number = Integer.parseInt(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0424Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_MAX))) {
							// Returns false so the framework does not store the typed text;
							// setSpeedValue stores the value itself, using iDimensionUnit. Input
							// that fails to parse skips this and falls through to return true,
							// storing the raw text.
							try {
								setSpeedValue(iDimensionUnit, R.string.PKEY_TARGETSPEED_MAX, value);
								setTextAsSpeed(iDimensionUnit, R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX, (EditTextPreference) preference, 2);
								String text1 = String.format(getString(R.string.pref02cat0426S), unit);
								String text2 = String.format(getString(R.string.pref02cat0426Sum), value + " " + localizer.getDefaultSpeedUnit());
								// The joined text is formatted once more so %n becomes a line
								// break between the unit line and the value line.
								preference.setSummary(String.format(text1 + "%n" + text2));
								return false;
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_FACTOR))) {
							try {
								double number = Double.parseDouble(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0425Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORPATH))) {
							// A null value restores the default colour from resources, writes it
							// straight to the prefs and returns false so null is never stored. A
							// non-null colour falls through to return true.
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORPATH));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORPATH, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORNAVI))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORNAVI));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORNAVI, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORRECORD))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORRECORD));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORRECORD, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_NIGHTMODECOLORTHEME))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_NIGHTMODECOLORTHEME));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_NIGHTMODECOLORTHEME, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_DEPENDONOSDARKMODE))) {
							// Following the OS dark mode makes the start-in-night-mode choice
							// irrelevant, so it is disabled.
							if (value.toLowerCase().startsWith("t")) findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(false);
							else {
								findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(true);
							}
						}
						else if (key.equals(getString(R.string.PKEY_KEEPBACKLIGHTON))) {
							// While the backlight is always kept on, the waypoint backlight
							// distance and time settings have no effect and are disabled.
							if (value.toLowerCase().startsWith("t")) {
								findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(false);
								findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(false);
							}
							else {
								findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(true);
								findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(true);
							}
						}
						else if (key.equals("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE")) {
							// The dummy key is not itself a unit value; the entry is stored under
							// the distance key in feet or metres according to iDimensionUnit.
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit, R.string.PKEY_WPBACKLIGHTONDISTANCE, value, Settings02Apperance.this);
							String text1 = getString(R.string.pref05cat0301S);
							String text2 = String.format(getString(R.string.pref05cat0301Sa), value + localizer.getAltUnit());
							preference.setSummary(String.format(text1 + "%n" + text2));
						}
						else if (key.equals(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref05cat0302S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getString(R.string.PKEY_USEVTMMAP))) {
							// Switching between vector and other maps marks the tile provider
							// invalid. Hillshade can only be changed while vector maps are on.
							MapTileProviderFactory.getInstance().flagAsInvalid();
							findPreference(getText(R.string.PKEY_HILLSHADE)).setEnabled(value.startsWith("t"));
						}
						// Returning true lets the framework store newValue as given; only the
						// speed and colour-reset branches return false.
						return true;
					}
				};
			}
			return opcl;
		}}

    //Allgemeine Einstellungen

    /**
     * Fragment zum Bearbeiten der Einstellungen 1.2.
     */
    public static class Settings01General02 extends BaseFrag {

        /**
         * Root directory of the storage currently selected; it is the copy source when the
         * selection changes. It stays null when the stored id matches neither the internal store
         * nor any external one, and then a later change starts no copy.
         */
        private File oldStorage = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {

                //Logik starten

                super.onCreate(savedInstanceState);

                //Layout addieren

                addPreferencesFromResource(R.xml.p001_general02);

                //Layout bearbeiten

                //Speicherort ändern
                final IOUtilsPreApi30 io = IOUtils.getInstance();
                // Without file system access, the storage choice is removed from the screen
                // entirely.
                ListPreference storLst = (ListPreference) findPreference(getText(R.string.PKEY_PREFSTORAGE));
                if (!BaseActivity.checkFileSystemAccessPermission(_act)) {
                    this.getPreferenceScreen().removePreference(storLst);
                } else {
                    StoreCollector stor = io.getStoreCollector();
                    String tValue = _prefs.getString(R.string.PKEY_PREFSTORAGE, R.string.DVAL_PREFSTORAGE);

                    int count = 0;
                    // Both arrays are sized by stor.size(), with the internal store at index 0 and
                    // the external stores after it. size() must therefore count the internal store
                    // plus all external ones, or the loop overruns or leaves null entries.
                    String[] entries = new String[stor.size()];
                    String[] entrValues = new String[stor.size()];
                    boolean dirFound = false;
                    String entryToShow = "";
                    entries[count] = stor.internal.display;
                    entrValues[count++] = stor.internal.id;
                    for (StoreObj so : stor.external) {
                        entries[count] = so.display;
                        entrValues[count] = so.id;
                        count++;
                        // Only external stores are matched here; the internal store is handled by
                        // the check below.
                        if (tValue.equals(so.id)) {
                            dirFound = true;
                            entryToShow = so.display;
                            oldStorage = so.root;
                        }
                    }
                    storLst.setEntries(entries);
                    storLst.setEntryValues(entrValues);

                    // An empty value or "INTERNAL" selects the internal store. Any other value
                    // that matched no external store leaves the list value unset and the summary
                    // showing an empty name.
                    if (tValue == null || tValue.length() == 0 || tValue.equals("INTERNAL")) {
                        storLst.setValue("INTERNAL");
                        entryToShow = stor.internal.display;
                        oldStorage = stor.internal.root;
                    } else if (dirFound) {
                        storLst.setValue(tValue);
                    }
                    storLst.setOnPreferenceChangeListener(this.getSummaryUpdater());
                    storLst.setSummary(String.format(this.getString(R.string.pref01cat0301S), entryToShow));
                }

                //"Clamp"-Bereich

                if (!_prefs.isInternalSubSet()) {
                    // Without the internal subset, the speed adjust and smooth options are removed
                    // from the clamp category.
                    PreferenceCategory pc = (PreferenceCategory) findPreference("clampCat");
                    Preference adj = findPreference(getText(R.string.PKEY_GPXEXPORTCLAMPSPEEDADJUST));
                    Preference sm = findPreference(getText(R.string.PKEY_GPXEXPORTCLAMPSPEEDSMOOTH));

                    pc.removePreference(adj);
                    pc.removePreference(sm);
                }

                //Nach unten scrollen, wenn per Intent angefordert
                if (_act != null && _act.getIntent().getBooleanExtra("SCROLL_TO_BOTTOM", false)) {
                    // Posted rather than run now because getView() is not yet available during
                    // onCreate. The delay of 200 ms gives the list time to be built before
                    // scrolling.
                    _handler.postDelayed(new Runnable() {

                        /**
                         * scrollt rekursiv gefundene {@link ScrollView} oder
                         * {@link ListView}-Instanzen nach unten.
                         * @param parent Elternelement, das durchsucht und gescrollt werden
                         * soll.
                         */
                        public void scrollDescendantsToBottom(ViewGroup parent) {
                            // The return ends only this recursion level. The loops of the
                            // enclosing calls go on, so later sibling branches are still searched.
                            int childCount = parent.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = parent.getChildAt(i);
                                if (child instanceof ScrollView) {
                                    // Scrollt das ScrollView ganz nach unten
                                    ((ScrollView) child).fullScroll(View.FOCUS_DOWN);
                                    return;
                                } else if (child instanceof ListView) {
                                    // Setzt die Auswahl auf das letzte Element der ListView
                                    ListView lv = ((ListView) child);
                                    // Passes the item count, which is one past the last index.
                                    lv.setSelection(lv.getAdapter().getCount());
                                    return;
                                } else if (child instanceof ViewGroup) {
                                    // Rekursiver Aufruf auf Unterkomponenten
                                    scrollDescendantsToBottom((ViewGroup) child);
                                }
                            }
                        }

                        @Override
                        public void run() {
                            // Any failure is ignored; the scroll is tried only this once.
                            try {
                                View view = getView();
                                if (view != null && view instanceof ViewGroup) {
                                    scrollDescendantsToBottom((ViewGroup) view);
                                }
                            } catch (Throwable fail) {
                            }
                        }
                    }, 200);
                }
                // Runs only when all setup above succeeded; any failure jumps to the catch and
                // skips it.
                this.checkForProfileRelevantSettings();
            } catch (Throwable tr) {
                // A failure during setup is only logged at debug level; the preferences added up
                // to that point stay on screen.
                Log.d("SettingsActivity", "" + tr.getMessage(), tr);
            }
        }

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Created lazily once and shared by all preferences of this fragment.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only the storage key is handled; changes to any other key are accepted
                        // unchanged.
                        if (preference.getKey().equals(getText(R.string.PKEY_PREFSTORAGE))) {
                            // While a move is running, the change is refused with a toast, and
                            // returning false keeps the old list value.
                            if (!_prefs.getBoolean("DATA_DIR_MOVEING_IS_RUNNING", false)) {
                                ListPreference pref = (ListPreference) preference;
                                String newId = newValue.toString();
                                // newId comes from the entry values set in onCreate, so its index
                                // is expected to be found.
                                String newName = pref.getEntries()[pref.findIndexOfValue(newId)].toString();
                                pref.setSummary(String.format(getString(R.string.pref01cat0301S), newName));
                                //Check if copy current data to new directory.
                                StoreObj newStore = IOUtils.getInstance().getStoreCollector().getStoreForId(newId);
                                // A copy starts only when both the old and the new root are known.
                                // The running flag is set before the service starts, so a second
                                // change is refused until the flag is cleared. oldStorage then
                                // moves to the new root, so the next change copies from there.
                                if (oldStorage != null && newStore != null) {
                                    _prefs.setBoolean("DATA_DIR_MOVEING_IS_RUNNING", true);
                                    Intent in = new Intent(getActivity(), CopyService.class);
                                    in.setPackage(getActivity().getPackageName());
                                    in.putExtra("oldStorage", oldStorage.getAbsolutePath());
                                    in.putExtra("newStorage", newStore.root.getAbsolutePath());
                                    getActivity().startService(in);
                                    // If the new id has no store, the summary still changes and
                                    // the change is accepted, but nothing is copied.
                                    oldStorage = newStore.root;
                                }
                            } else {
                                Toast.makeText(GPSLoggerApp.getAppContext(), R.string.pref01cat0301NotPossible, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        return true;
                    }
                };
            }
            return opcl;
        }}

    /**
     * Fragment zum Bearbeiten der Einstellungen 1.1.
     */
    public static class Settings01General01 extends BaseFrag {

        private String unit;
        private Localizer localizer = null;
        /**
         * Holds -1 until onCreate reads the dimension setting from the preferences.
         */
        private int needDistanceReCalc = -1;
        FixedSwitchPreference batteryOptimization = null;
        private String baroMinSpeed = null;
        private String magMinSpeed = null;
        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Re-read on every resume, because the exemption can change in system settings while this
         * screen is in the background. Below API 23 the check does not exist, so the switch shows
         * off.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (batteryOptimization != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) super._act.getSystemService(Context.POWER_SERVICE);
                    batteryOptimization.setChecked(pm.isIgnoringBatteryOptimizations(super._act.getPackageName()));
                } else {
                    batteryOptimization.setChecked(false);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {

                //Logik starten

                super.onCreate(savedInstanceState);

                //Layout addieren

                addPreferencesFromResource(R.xml.p001_general01);

                //Layout bearbeiten

                //BTLE
                FixedSwitchPreference scanLe = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_SCANBTLEUUID));
                scanLe.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // The listener is attached before the preference is removed, so removal below
                // Lollipop leaves nothing else to undo.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    PreferenceScreen scr = this.getPreferenceScreen();
                    scr.removePreference(scanLe);
                }
                batteryOptimization = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_IGNOREBATTERYOPT));
                batteryOptimization.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // isIgnoringBatteryOptimizations needs API 23. On older devices the switch is
                // cleared and removed from the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) super._act.getSystemService(Context.POWER_SERVICE);
                    batteryOptimization.setChecked(pm.isIgnoringBatteryOptimizations(super._act.getPackageName()));
                } else {
                    batteryOptimization.setEnabled(false);
                    batteryOptimization.setChecked(false);
                    getPreferenceScreen().removePreference(batteryOptimization);
                }

                findPreference(getText(R.string.PKEY_NEEDGPS)).setOnPreferenceChangeListener(this.getSummaryUpdater());
                findPreference(getText(R.string.PKEY_SAVENMEA)).setOnPreferenceChangeListener(this.getSummaryUpdater());
                //gpsUpdateInterval
                ListPreference rate = (ListPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVAL));
                rate.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS), rate.getEntry()));
                rate.setOnPreferenceChangeListener(this.getSummaryUpdater());
                EditTextPreference rateCust = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                // The custom interval field is editable only when the chosen interval is "-1".
                rateCust.setEnabled(rate.getValue().equals("-1") && true);
                rateCust.setOnPreferenceChangeListener(this.getSummaryUpdater());
                this.setCustomUpdateIntervalSummary(rateCust, rateCust.getText());
                // While logging runs, both interval settings are locked and their summaries are
                // replaced by the no-change notice.
                if (GPSLoggerCore.getInstance().isLoggingMode()) {
                    rate.setEnabled(false);
                    rate.setSummary(R.string.pref01cat01SNoChange);
                    rateCust.setEnabled(false);
                    rateCust.setSummary(R.string.pref01cat01SNoChange);
                }

                //Magnet- und Barometersensor
                SensorManager sensorManager = (SensorManager) super._act.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                    Preference.OnPreferenceChangeListener upd = this.getSummaryUpdater();
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                    magnetPrefs.setOnPreferenceChangeListener(upd);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                    // getMinDelay() is in microseconds; integer division gives whole milliseconds,
                    // e.g. 20000 becomes "20ms". A sensor that reports 0 shows "0ms".
                    magMinSpeed = "[Min. " + getText(R.string.pref01cat0002T) + ": " + sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION).getMinDelay() / 1000 + "ms] ";
                    // The minimum-delay prefix is prepended once here; magMinSpeed is kept so the
                    // summary can be rebuilt with the same prefix.
                    magSpeed.setSummary(magMinSpeed + magSpeed.getSummary());
                    magSpeed.setOnPreferenceChangeListener(upd);
                    magSpeed.setEnabled(magnetPrefs.isChecked());
                } else {
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                    magnetPrefs.setEnabled(false);
                    magnetPrefs.setSummary(R.string.notSupportedByDevice);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                    magSpeed.setEnabled(false);
                    magSpeed.setSummary(R.string.notSupportedByDevice);
                }
                if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                    Preference.OnPreferenceChangeListener upd = this.getSummaryUpdater();
                    // This variable holds the barometer enable switch. The altitude-provider,
                    // auto-smooth and speed settings below are enabled only while that switch is
                    // on.
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                    magnetPrefs.setOnPreferenceChangeListener(upd);
                    FixedSwitchPreference baroPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                    baroPrefs.setEnabled(magnetPrefs.isChecked() && true);
                    FixedSwitchPreference baroAutoSm = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                    baroAutoSm.setEnabled(magnetPrefs.isChecked() && true);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                    baroMinSpeed = "[Min. " + getText(R.string.pref01cat0002T) + ": " + sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE).getMinDelay() / 1000 + "ms] ";
                    magSpeed.setSummary(baroMinSpeed + magSpeed.getSummary());
                    magSpeed.setOnPreferenceChangeListener(upd);
                    magSpeed.setEnabled(magnetPrefs.isChecked() && true);
                } else {
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                    magnetPrefs.setEnabled(false);
                    magnetPrefs.setSummary(R.string.notSupportedByDevice);
                    FixedSwitchPreference baroPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                    baroPrefs.setEnabled(false);
                    FixedSwitchPreference baroAutoSm = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                    baroAutoSm.setEnabled(false);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                    magSpeed.setEnabled(false);
                    magSpeed.setSummary(R.string.notSupportedByDevice);
                }

                //Distanz
                localizer = this._prefs.getLocalizer();
                needDistanceReCalc = this._prefs.getDimensions();

                EditTextPreference et;

                //<--Unit
                unit = "in " + localizer.getDefaultSpeedUnit();
                // This field is filled by setTextAsSpeed from the values under PKEY_GPSMINSPEED
                // and DVAL_GPSMINSPEED, in the unit named in its title.
                et = (EditTextPreference) this.findPreference("PREFKEYDUMMY_GPSMINSPEED");
                String title = String.format(this.getText(R.string.pref01cat04minSpeedT).toString(), unit);
                et.setTitle(title);
                et.setDialogTitle(title);
                this.setTextAsSpeed(this.needDistanceReCalc, R.string.PKEY_GPSMINSPEED, R.string.DVAL_GPSMINSPEED, et, 0);
                et.setSummary(String.format(getString(R.string.pref01cat04minSpeedS) + "%n" + String.format(getString(R.string.pref01cat04minSpeedSa), et.getText() + " " + localizer.getDefaultSpeedUnit())));
                et.setOnPreferenceChangeListener(this.getSummaryUpdater());
                ListPreference lp = (ListPreference) findPreference(getText(R.string.PKEY_PATHSMOOTHING));
                String helpW = String.format(getString(R.string.pref01cat01smoothS), lp.getEntry());
                helpW = String.format(getString(R.string.pref01cat01smoothSinfo) + "%n" + helpW);
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_TRUNCATELOWSPEED));
                helpW = String.format(this.getText(R.string.pref01cat04truncateS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04truncateSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());

                FixedSwitchPreference act = (FixedSwitchPreference) findPreference(this.getText(R.string.PKEY_AUTOPAUSE));
                act.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // The auto-pause state is read once; both auto-pause count lists start enabled
                // only when auto-pause is on.
                final boolean on = act.isChecked();

                //<--autoPauseCount_ON
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_AUTOPAUSECOUNT_ON));
                helpW = String.format(this.getText(R.string.pref01cat04autoPauseCountOnS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04autoPauseCountSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp.setEnabled(on && true);

                //autoPauseCount_OFF -->
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_AUTOPAUSECOUNT_OFF));
                helpW = String.format(this.getText(R.string.pref01cat04autoPauseCountOnS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04autoPauseCountSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp.setEnabled(on && true);

                // Index 0 holds the task names and index 1 their values. With no result or fewer
                // than two names, the whole task screen is removed.
                Object[] helpO = TaskerIntent.getTaskTasksNames();
                if (helpO == null || ((String[]) helpO[0]).length < 2) {
                    PreferenceScreen scr = (PreferenceScreen) this.findPreference(this.getString(R.string
                            .pref08cat04));
                    this.getPreferenceScreen().removePreference(scr);

                } else {
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_STARTLOGGING, R.string.DVAL_TASKERTASK_STARTLOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_STOPLOGGING, R.string.DVAL_TASKERTASK_STOPLOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_PAUSELOGGING, R.string.DVAL_TASKERTASK_PAUSELOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_UNPAUSELOGGING, R.string.DVAL_TASKERTASK_UNPAUSELOGGING);
                }
                this.checkForProfileRelevantSettings();
            } catch (Throwable tr) {
                // A failure during setup is only logged at debug level; the preferences configured
                // up to that point stay on screen and the rest keep their defaults.
                Log.d("SettingsActivity", "" + tr.getMessage(), tr);
            }
        }

        /**
         * Fills a task list with the current task names and values. A stored task that is no
         * longer offered is removed from the preferences, and the summary shows the none entry.
         */
        private void handleTaskerTask(Object[] helpO, final int prefID, final int dvalID) {
            ListPreference lp = (ListPreference) this.findPreference(this.getText(prefID));
            lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
            lp.setEntries((String[]) helpO[0]);
            lp.setEntryValues((String[]) helpO[1]);
            String helpS = this._prefs.getString(prefID, dvalID);
            // With no stored task, the summary shows the none entry and the list value is left
            // unset.
            if (helpS == null) {
                lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), this.getString(R.string.noneEntry)));
            } else {
                int idx = lp.findIndexOfValue(helpS);
                if (idx > -1) {
                    lp.setValue(helpS);
                    lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), lp.getEntries()[idx]));
                } else {
                    this._prefs.removeString(prefID);
                    lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), this.getString(R.string.noneEntry)));
                }
            }
        }

        /**
         * Creates one listener on first use and returns the same instance on later calls.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final String newvalue = newValue.toString();

                        final String key = preference.getKey();


                        if (key.equals(getText(R.string.PKEY_IGNOREBATTERYOPT))) {

                            // Before Android M nothing is launched, but the value is still stored.
                            // Switching on asks for an exemption for this package. Switching off
                            // can only open the system list, where the user removes the exemption.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent;
                                if (newvalue.equalsIgnoreCase("true")) {
                                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + _act.getPackageName()));
                                }
                                else {
                                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                }
                                // startActivity can throw if no activity handles the intent. The
                                // exception is caught so the preference change still completes.
                                try {
                                    _act.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        else if (key.equals(getText(R.string.PKEY_SCANBTLEUUID))) {

                            // Only adds the view id, and only if it is absent, so the set holds no
                            // duplicates. Switching off never removes it.
                            if (newvalue.equalsIgnoreCase("true")) {
                                Set<String> views = _prefs.getUserActiveViews();
                                if (!views.contains("21")) {
                                    views.add("21");
                                    _prefs.setUserActiveViews(views);
                                }
                            }
                            return true;
                        }

                        else if (key.equals(getText(R.string.PKEY_NEEDGPS))) {

                        } else if (key.equals(getText(R.string.PKEY_BAROMETERSENSORENABLED))) {
                            boolean enabled = newvalue.equalsIgnoreCase("true");
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED)).setEnabled(enabled);
                            Set<String> views = _prefs.getUserActiveViews();
                            // The sensor sub-options follow the enabled state. The view id is
                            // added only on enabling and is never removed.
                            if (enabled && !views.contains("14")) {
                                views.add("14");
                                _prefs.setUserActiveViews(views);
                            }
                        } else if (key.equals(getText(R.string.PKEY_MAGNETICSENSORENABLED))) {
                            findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED)).setEnabled(newvalue.equalsIgnoreCase("true"));
                        } else if (key.equals(getText(R.string.PKEY_MAGNETICSENSORSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            CharSequence entry = lp.getEntries()[lp.findIndexOfValue(newvalue)];
                            lp.setSummary(String.format(getText(R.string.pref01cat0002S).toString(), entry));
                            // When a minimum-speed text is set, it is placed in front of the
                            // formatted summary.
                            if (magMinSpeed != null) {
                                lp.setSummary(magMinSpeed + lp.getSummary());
                            }
                        } else if (key.equals(getText(R.string.PKEY_BAROMETERSENSORSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            CharSequence entry = lp.getEntries()[lp.findIndexOfValue(newvalue)];
                            lp.setSummary(String.format(getText(R.string.pref01cat0002S).toString(), entry));
                            if (baroMinSpeed != null) {
                                lp.setSummary(baroMinSpeed + lp.getSummary());
                            }
                        } else if (key.equals(getText(R.string.PKEY_SAMPLE_INTERVAL))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS), entry));

                            EditTextPreference cetp = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                            // The custom interval field is editable only when the list value is
                            // "-1".
                            if (newvalue.equalsIgnoreCase("-1")) {
                                cetp.setEnabled(true);
                            } else {
                                cetp.setEnabled(false);
                            }

                        } else if (key.equals(getText(R.string.PKEY_SAMPLE_INTERVALCUST))) {
                            EditTextPreference cetp = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                            // The summary is built from the text currently in the edit box, not
                            // from newValue.
                            setCustomUpdateIntervalSummary(cetp, cetp.getEditText().getText());
                        } else if (key.equals("PREFKEYDUMMY_GPSMINSPEED")) {
                            setSpeedValue(needDistanceReCalc, R.string.PKEY_GPSMINSPEED, newvalue);
                            setTextAsSpeed(needDistanceReCalc, R.string.PKEY_GPSMINSPEED, R.string.DVAL_GPSMINSPEED, (EditTextPreference) preference, 0);
                            preference.setSummary(String.format(
                                    getText(R.string.pref01cat04minSpeedS).toString() + "%n" +
                                            String.format(getText(R.string.pref01cat04minSpeedSa).toString(), newvalue + " " + localizer.getDefaultSpeedUnit())));
                            // The early return skips callGpsReInit below.
                            return false;
                        } else if (key.equals(getText(R.string.PKEY_SAVENMEA))) {

                        } else if (key.equals(getText(R.string.PKEY_TRUNCATELOWSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04truncateS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04truncateSa), entry)
                                    )
                            );
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSE))) {
                            // Any value starting with "t", in any case, counts as enabled; for
                            // example "true" or "TRUE".
                            boolean enabled = newvalue.toLowerCase().startsWith("t");
                            findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_ON)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF)).setEnabled(enabled);

                            return true;
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_ON))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04autoPauseCountOnS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04autoPauseCountSa), entry)
                                    )
                            );
                            return true;
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04autoPauseCountOffS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04autoPauseCountSa), entry)
                                    )
                            );
                            return true;
                        } else if (key.equals(getText(R.string.PKEY_PATHSMOOTHING))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat01smoothSinfo) + "%n" +
                                                    String.format(getString(R.string.pref01cat01smoothS), entry)
                                    )
                            );
                            return true;
                        } else if (key.startsWith("taskerTask")) {
                            ListPreference lp = (ListPreference) preference;
                            lp.setSummary(String.format(
                                            getString(R.string.pref08cat0401S),
                                            lp.getEntries()[lp.findIndexOfValue(newvalue)]
                                    )
                            );
                        }

                        GPSLoggerCore.getInstance().callGpsReInit();
                        return true;
                    }
                };
            }

            return opcl;
        }

        /**
         * An empty text, 0 or a negative number shows the "not used" summary. A positive number is
         * shown in the summary. Text that is not a number leaves the summary unchanged.
         */
        private void setCustomUpdateIntervalSummary(EditTextPreference etp, CharSequence text) {


            if (!TextUtils.isEmpty(text)) {
                try {

                    if (Integer.parseInt(text.toString()) > 0) {
                        etp.setSummary(String.format(getString(R.string.pref01cat01gpscustomIntervalS), text));
                    } else {
                        etp.setSummary(R.string.pref01cat01gpscustomIntervalSnotused);
                    }
                } catch (NumberFormatException e) {
                }
            } else {
                etp.setSummary(R.string.pref01cat01gpscustomIntervalSnotused);
            }
        }}

    public static class BaseFrag extends PreferenceFragment implements SettingsUtils.ValueProvider {
        protected SettingsActivity _act = null;
        protected Handler _handler = null;

        protected Preferences _prefs = Preferences.getInstance();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The hosting activity must be a SettingsActivity, or this cast throws. The handler is
            // taken from it once, at creation.
            _act = (SettingsActivity) getActivity();

            _handler = _act.mHandler;

            // Text put in front of the titles of profile-specific preferences in
            // checkForProfileRelevantSettings.
            prefix = _act.getString(R.string.useMultiSportPrefix);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // hide the breadcrumb title on each sub-settings page
            View actionBar = _act.findViewById(android.R.id.title);
            if (actionBar != null && actionBar instanceof FragmentBreadCrumbs) {
                actionBar.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the stored speed multiplied by the factor for type (0 and unknown types use 3.6).
         * With truncate > 0 the result is rounded to two decimals, otherwise to a whole number.
         * For example, a stored "10" gives "36" for type 0, and gives "22.37" for type 1 with
         * truncate (10 * 2.2369363 * 100 = 2236.94, rounded to 2237, then / 100).
         */
        protected void setTextAsSpeed(int type, int pkey, int dkey, EditTextPreference etp, int truncate) {
            String pvalue = _prefs.getString(pkey, dkey);
            float factor;
            switch (type) {
                case 1:
                    factor = 2.2369363F;
                    break;
                case 2:
                    factor = 2.236936F;
                    break;
                case 3:
                    factor = 1.9438444F;
                    break;
                case 0:
                default:
                    factor = 3.6F;

            }
            try {
                // Persistence is switched off so that setText only changes the shown text and does
                // not write the converted display value back to storage under this preference's
                // key; it is switched back on after the text is set.
                etp.setPersistent(false);
                if (truncate > 0) {
                    // keep two decimal places
                    double value = Double.parseDouble(pvalue);
                    value = value * factor * 100;
                    etp.setText(Float.toString((float) Math.round(value) / 100));
                } else {
                    double value = Double.parseDouble(pvalue);
                    value = value * factor;
                    etp.setText(Integer.toString((int) Math.round(value)));
                }

                etp.setPersistent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void setSpeedValue(int type, int pkey, String value) {
            // No cap: Double.MAX_VALUE never wins the min.
            setSpeedValue(type, pkey, value, Double.MAX_VALUE);
        }

        /**
         * Inverse of setTextAsSpeed: divides the entered value by the same factor for type and
         * stores the result as a string, capped at maxval in stored units. For example, "36" with
         * type 0 stores "10.0". Text that is not a number leaves the stored value unchanged.
         */
        protected void setSpeedValue(int type, int pkey, String value, double maxval) {
            try {
                double val;
                // The factors here must match the ones in setTextAsSpeed, or a value will drift
                // each time it is shown and saved again.
                switch (type) {
                    case 1:
                        val = Math.min(maxval, Double.parseDouble(value) / 2.2369363F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 2:
                        val = Math.min(maxval, Double.parseDouble(value) / 2.236936F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 3:
                        val = Math.min(maxval, Double.parseDouble(value) / 1.9438444F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 0:
                    default:
                        val = Math.min(maxval, Double.parseDouble(value) / 3.6F);
                        _prefs.setString(pkey, Double.toString(val));
                }
            } catch (NumberFormatException nfe) {

            }
        }

        @Override
        public void setString(int keyid, String value) {
            _prefs.setString(keyid, value);
        }

        @Override
        public String getString(int keyid, int did) {
            return _prefs.getString(keyid, did);
        }

        private String prefix;

        /**
         * Only for a non-default profile. Every preference whose key appears in the profile config
         * XML is disabled, and its title gets the multi-sport prefix. The work runs on an
         * AsyncTask, and any failure is only logged.
         */
        protected void checkForProfileRelevantSettings() {
            if (!_prefs.isDefaultProfile()) {
                new AsyncTask<Void, Void, Void>() {
                    private List<String> profileSettingKeys = null;

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (profileSettingKeys == null) {
                            profileSettingKeys = genProfileKeys();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        handleRecursive(getPreferenceScreen());
                    }

                    // Walks nested groups depth-first. Only leaf preferences are matched against
                    // the key list.
                    private void handleRecursive(PreferenceGroup pg) {
                        try {
                            int ps = pg.getPreferenceCount();

                            for (int i = 0; i < ps; i++) {
                                Preference pref = pg.getPreference(i);

                                if (pref instanceof PreferenceGroup) {
                                    handleRecursive((PreferenceGroup) pref);
                                } else {
                                    String key = pref.getKey();

                                    if (profileSettingKeys.contains(key)) {
                                        pref.setEnabled(false);
                                        pref.setTitle(prefix + " " + pref.getTitle());
                                    }
                                }

                            }
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }
                    }

                    private List<String> genProfileKeys() {
                        List<String> list = new ArrayList<String>(20);

                        try {
                            XmlResourceParser xpp;

                            xpp = _act.getResources().getXml(R.xml.p018_profileconfig2);
                            // A parse error stops reading but keeps the keys collected so far. The
                            // parser is always closed.
                            try {
                                do {
                                    xpp.next();

                                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                        String keyreference = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "key");

                                        // In a compiled XML resource, a reference attribute reads
                                        // as "@" followed by the decimal resource id. That id is
                                        // resolved to the actual key string here. Keys given as
                                        // literal text are ignored.
                                        if (keyreference != null && keyreference.startsWith("@")) {
                                            keyreference = getString(Integer.parseInt(keyreference.substring(1)));
                                            // Keys containing both "pref" and "cat" are left out
                                            // of the list.
                                            if (keyreference != null && !(keyreference.contains("pref") && keyreference.contains("cat"))) {
                                                list.add(keyreference);
                                            }
                                        }

                                    }
                                } while (xpp.getEventType() != XmlPullParser.END_DOCUMENT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                xpp.close();
                            }
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }

                        return list;
                    }
                }.execute();
            }
        }}

    public static class WebFrag extends Fragment {
        private WebView webview = null;
        protected SettingsActivity _act = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _act = (SettingsActivity) getActivity();
        }

        /**
         * The WebView is built only on the first call. Later calls return the same view and ignore
         * url and wvcl.
         */
        public WebView createWebContainer(String url, WebViewClient wvcl) {
            if (webview == null) {
                webview = new WebView(_act);

                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webview.getSettings().setAllowFileAccess(false);
                webview.getSettings().setDomStorageEnabled(true);

                // creating a Progress monitor
                webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        _act.setProgress(progress * 1000);
                    }
                });

                // Without a client from the caller, load errors are shown as a short toast.
                if (wvcl == null) {
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Toast.makeText(_act, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    webview.setWebViewClient(wvcl);
                }

                webview.loadUrl(url);
            }
            return webview;
        }}}
