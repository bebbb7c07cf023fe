/*
 * Keeps one shared instance, made by getInstance, with a state machine of idle, logging, paused
 * and viewing, the path being recorded or viewed, the latest sensor values and the navigation
 * state, all in fields the main screen reads directly. Locations and sensor values come in from
 * the service or the simulation thread and, mostly under the instance lock, go into the path and
 * are appended to the open path file by persist. startLoggingInt opens that file by writing the
 * whole path; stopAndClose closes it, and savePath then rewrites it and updates its row in the
 * path list. After the lock is released, each location drives navigation, auto start and stop,
 * sharing and the emergency alert, and is then handed to the main screen. Work for the screen goes
 * to the main thread through onUi, and most callers copy the screen or service field to a local
 * first, because either may be null or be replaced at any time.
 */
package com.ixvolor.gpslogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.ClosestLocationInPathData;
import com.ixvolor.gpslogger.data.Lap;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.data.RecordCAD;
import com.ixvolor.gpslogger.data.RecordCollection;
import com.ixvolor.gpslogger.data.RecordGEAR;
import com.ixvolor.gpslogger.data.RecordHR;
import com.ixvolor.gpslogger.data.RecordLAPMARKER;
import com.ixvolor.gpslogger.data.RecordNmea;
import com.ixvolor.gpslogger.data.RecordPAUSE;
import com.ixvolor.gpslogger.data.RecordPOW;
import com.ixvolor.gpslogger.data.RecordPSI;
import com.ixvolor.gpslogger.data.RecordRecordingStoppedMarker;
import com.ixvolor.gpslogger.data.RecordTemperature;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.io.HomeAssistantGateway;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;
import com.ixvolor.gpslogger.io.mail.GMailGateway;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.tasks.PathLoadingTask;
import com.ixvolor.gpslogger.tts.TTSData;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import com.ixvolor.gpslogger.tts.TurnInfo;
import com.ixvolor.gpslogger.view.PathPanel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's controller: it receives the locations and sensor values from the DataLogger service,
 * records them into the current path, keeps the navigation state and hands everything on to the
 * main screen, which registers itself with setCallback.
 */
public class GPSLoggerCore {
    private static final String LOG_TAG = "GPSLoggerCore";

    /**
     * IDLE follows the live location without recording; LOGGING and PAUSED together are the
     * logging mode; VIEWING shows a loaded or just stopped path. startRec, appendRec and
     * doCrashRecovery enter LOGGING, pauseInt and resumeInt switch between LOGGING and PAUSED,
     * stopAndClose and setPath enter VIEWING, and resetData returns to IDLE.
     */
    public static final int STATE_IDLE = 0, STATE_LOGGING = 1, STATE_PAUSED = 2, STATE_VIEWING = 3;

    /**
     * Created lazily by the synchronized getInstance, so at most one controller exists per
     * process.
     */
    private static GPSLoggerCore instance;

    /**
     * A line of the debug log: its time and text.
     */
    public static class DebugLogMsg {
        private final long ts;
        private final String msg;

        DebugLogMsg(long ts, String msg) {
            this.ts = ts;
            this.msg = msg;
        }

        /**
         * Gives the formatted time and the text as two separate columns, so the debug list can
         * show them side by side.
         */
        public String[] parts() {
            return new String[]{Formatter.getInstance().sdf.format(new Date(ts)), msg};
        }
    }

    /**
     * Written by debugBTLE and read by the screen. The synchronized wrapper guards each single
     * call, and debugBTLE removes the oldest lines to keep it at 500 at most.
     */
    public static final List<DebugLogMsg> _debugLogContainer = Collections.synchronizedList(new ArrayList<DebugLogMsg>());

    /**
     * Receives the image of the next navigation turn.
     */
    public interface NavImageHandler {
        void onNavImageReady(Bitmap bitmap);
    }

    /**
     * Where the user is led: the next turn or navigation point, or a location set as target, and
     * the next climb of the navigation path.
     */
    public static class CurrentDirectionRecordInfo {
        /**
         * The record to head for: a set target location, the next turn of the navigation path, or
         * a point further along the path when it has no turns ahead. climbRec is the first climb
         * start ahead of the current position.
         */
        public Record directionRec;
        public Record climbRec;
        /**
         * True only when directionRec came from a turn instruction, which is what makes
         * updateNavigation announce it and dFlyNextNaviNotification name the turn.
         */
        public boolean isTurnByTurn;
        /**
         * Distance from the current location to the closest point of the navigation path; it stays
         * NaN when a target location is set or no current location is known.
         */
        public double minDistanceInMeter = Double.NaN;

        /**
         * lat() and lon() read directionRec without a check, so callers test this first.
         */
        public boolean hasLocation() {
            return directionRec != null;
        }

        public double lat() {
            return directionRec.getLatitude();
        }

        public double lon() {
            return directionRec.getLongitude();
        }

        public double getFastDistance(Record rec, boolean incEle) {
            // Gives NaN instead of failing when there is nothing to head for.
            return directionRec == null ? Double.NaN : directionRec.getFastDistance(rec, incEle);
        }
    }

    private final Preferences _prefs;

    // the current data
    public Path _thePath;
    /**
     * The location the screen shows: the latest fix while idle, the record the path returned while
     * logging, the newest unrecorded fix while paused, and the record at the chosen timestamp
     * while viewing.
     */
    public Record _currentRecord;
    public RecordHR _currentHR;
    public RecordCAD _currentCAD;
    /**
     * Indexed by the index of the power source. newPowerInfoReceived assigns a changed copy each
     * time, so an array a reader already holds is never changed under it.
     */
    public RecordPOW[] _currentPOWs;
    public RecordGEAR _currentGEAR;
    public RecordPSI _currentPSI;
    public RecordTemperature _currentTemperature;
    public RecordBtLeUUID _currentBtLeUUID;
    public RecordROWStroke _currentROWStroke;
    /**
     * The newest record of any kind, GPS or sensor, set even when nothing is being recorded.
     */
    public BaseRec _youngestRecord;
    /** the last location from the GPS, in every state */
    public Record iLastGpsRecord;
    /**
     * -1 until setDi2BatteryLevel stores the first level.
     */
    public int mStatusDi2Bat = -1;

    /**
     * Set by getInstance(DataLogger) and cleared by unregisterDataLogerservice; null whenever the
     * service is not registered, so each use is checked first.
     */
    public DataLogger _dataLoggerService;
    /**
     * Volatile because the service's threads read it while the main screen sets it; methods copy
     * it to a local before the null check, so it cannot turn null between the check and the call.
     */
    public volatile GPSLoggerActivity _mcpGuiUpdateCallback;

    // navigation
    private Path navPath;
    /**
     * Cleared by resetNavPath together with the main navigation path.
     */
    public Path _navPathSecondary;
    /**
     * Guarded by its own monitor, not the instance lock, so the map can read it while a location
     * is being recorded.
     */
    private final ArrayList<Path> extraPaths = new ArrayList<>();
    /**
     * When set it wins over the navigation path in getCurrentDirectionRecord; setNavigationPath
     * clears it.
     */
    private Record directionTarget;
    /**
     * Holds at most one import; a second import asked for while the main screen is away replaces
     * the first.
     */
    private Runnable pendingImport;
    /**
     * The path point the user stepped to by hand; -1 means none, and getCurrentDirectionRecord
     * uses it only while it lies ahead of the current position.
     */
    private int classicNavIndex = -1;
    /**
     * Index of the normalized path point closest to the current location; updateNavigation sets it
     * to -1 while the user is off the path. It starts at 0, so the first location never counts as
     * coming back onto the path.
     */
    private int lastNavIndex = 0;
    /**
     * The key "name@latitude" of the last spoken turn, so each turn is announced once even though
     * every new location checks it again.
     */
    private String lastAnnouncedTurn;
    /**
     * Each named record of the navigation path plus the path's last point; setNavigationPath
     * replaces the whole list rather than changing it.
     */
    public ArrayList<NormalizedLocation> _currentDirectionLoc = new ArrayList<>();
    /** the auto start/stop locations: a recording starts or ends within 50 m of one */
    public Record[] _lastRecordArrayNeededForAutoStop = new Record[0];

    // logging state
    private volatile int state = STATE_IDLE;
    /**
     * True when the current pause was started by the automatic pause; only such a pause ends by
     * speed again.
     */
    public boolean _autoPauseActivated = false;
    /**
     * Counts consecutive fixes below the minimum speed while logging, or at or above it during an
     * automatic pause; each pause or resume sets it back to 0.
     */
    private int autoPauseCount = 0;
    /**
     * Taken by the next addLocation, which names that record and then clears this, so only one
     * record gets the name.
     */
    private String nextRecordName;
    /**
     * The open path file; guarded by the instance monitor through the synchronized openPathFile,
     * closePathFile and persist.
     */
    private DataOutputStream pathOut;
    /**
     * Guarded by the map's own monitor in getGuiBundle and setGuiBundle.
     */
    private final HashMap<String, Bundle> guiBundles = new HashMap<>();
    /**
     * The thread's identity doubles as its stop signal: the running simulation checks that it is
     * still the thread stored here.
     */
    private volatile Thread simThread;
    /**
     * Makes infoLowBattery speak once until infoLowBatteryReset.
     */
    private boolean lowBatteryAnnounced = false;

    // preferences read often
    public boolean _p_foolProofPause;
    public boolean _p_showNextNaviTurn;
    /**
     * Read by the screen; the core only keeps it up to date in resetPreferences.
     */
    public long _p_statusHideLong;
    public double _p_wpMinDistance;
    public boolean _statusBarWasAutoHided = false;
    private boolean p_autoPause;
    /**
     * Numbers of consecutive fixes: p_autoPauseOn slow fixes start an automatic pause,
     * p_autoPauseOff fast ones end it.
     */
    private int p_autoPauseOn, p_autoPauseOff;
    private double p_minSpeed;
    private double p_wpNotifyDistance;
    /**
     * A share period of -1 or less turns that sharing off; an emergency period of 0 or less turns
     * the alert off.
     */
    private long p_haSharePeriod, p_sharePeriod, p_emergencyPeriod;
    private double p_emergencyMinDistance;

    /**
     * The preferences are read before restoreNavigation, because setNavigationPath, which it may
     * call, goes on to updateNavigation and speech that use them.
     */
    private GPSLoggerCore() {
        _prefs = Preferences.getInstance();
        resetPreferences();
        resetAutoStartStopLocations();
        restoreNavigation();
    }

    /**
     * Navigates again along the path, or to the location, that was active when the app ended.
     */
    private void restoreNavigation() {
        // A path file that no longer loads falls back to the saved target location.
        String file = _prefs.getCurrentActiveNavigationPath(), location = _prefs.getCurrentActiveNavigationLocation();
        Path p = file == null ? null : Path.loadFromFs(new File(file));
        if (p != null) {
            setNavigationPath(p);
        } else if (location != null) {
            String[] s = location.split("@", 3);
            Record r = new Record(Double.parseDouble(s[0]), Double.parseDouble(s[1]));
            if (s.length > 2) r.setName(s[2]);
            setCurrentDirectionRecord(r);
        }
    }

    /**
     * Synchronized so two threads asking at once cannot create two controllers.
     */
    public static synchronized GPSLoggerCore getInstance() {
        if (instance == null)
            instance = new GPSLoggerCore();
        return instance;
    }

    /**
     * The service registers itself this way each time it fetches the controller.
     */
    public static GPSLoggerCore getInstance(DataLogger service) {
        GPSLoggerCore core = getInstance();
        core._dataLoggerService = service;
        return core;
    }

    /**
     * Wall clock time in milliseconds; record timestamps, pause records and token expiry all use
     * it.
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Null until the Application has run onCreate.
     */
    private static Context ctx() {
        return BaseApp.getAppContext();
    }

    /**
     * Runs the task right away on the main thread, which keeps the order of the steps; from any
     * other thread it is posted to the main looper and runs later, in posting order.
     */
    private static void onUi(Runnable r) {
        if (BaseApp.isUiThread()) r.run();
        else BaseApp.getHandler().post(r);
    }

    /**
     * Reads the preferences the core uses while recording and navigating.
     */
    public void resetPreferences() {
        // The values are cached in these fields, so a changed setting takes effect only after this
        // runs again, as refreshGuiAfterPrefChanges does.
        _p_foolProofPause = _prefs.getBoolean(R.string.PKEY_FOOLPROOFPAUSE, R.string.DVAL_FOOLPROOFPAUSE);
        _p_showNextNaviTurn = _prefs.getBoolean(R.string.PKEY_MAPSHOWNEXTNAVIPOINT, R.string.DVAL_MAPSHOWNEXTNAVIPOINT);
        _p_statusHideLong = _prefs.statusAutoHide();
        _p_wpMinDistance = _prefs.getDouble(R.string.PKEY_WPNEXTDISTANCE, R.string.DVAL_WPNEXTDISTANCE);
        p_wpNotifyDistance = _prefs.getDouble(R.string.PKEY_WPNOTIFYDISTANCE, R.string.DVAL_WPNOTIFYDISTANCE);
        p_autoPause = _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_AUTOPAUSE, R.string.DVAL_AUTOPAUSE);
        p_autoPauseOn = _prefs.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_AUTOPAUSECOUNT_ON, R.string.DVAL_AUTOPAUSECOUNT_ON);
        p_autoPauseOff = _prefs.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_AUTOPAUSECOUNT_OFF, R.string.DVAL_AUTOPAUSECOUNT_OFF);
        p_minSpeed = _prefs.getDoubleFromProfileWithFallBackToDefaultProfile(R.string.PKEY_GPSMINSPEED, R.string.DVAL_GPSMINSPEED);
        p_haSharePeriod = _prefs.getShareLocHATimePeriod();
        p_sharePeriod = _prefs.getShareLocTimePeriodFromProfile();
        p_emergencyPeriod = _prefs.getEmergencyAlertTimePeriod();
        p_emergencyMinDistance = _prefs.getDouble(R.string.PKEY_EMERGENCY_MINDISTANCE, R.string.DVAL_EMERGENCY_MINDISTANCE);
    }

    public void refreshGuiAfterPrefChanges() {
        resetPreferences();
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::refreshGuiAfterPrefChanges);
    }

    // ===========================================================
    // Main screen
    // ===========================================================

    public void setCallback(GPSLoggerActivity activity) {
        // The screen is stored before the pending import runs, because that import reads
        // _mcpGuiUpdateCallback when it runs.
        _mcpGuiUpdateCallback = activity;
        Runnable r = pendingImport;
        if (activity != null && r != null) {
            // Cleared before it runs, so a screen that registers again does not repeat the import.
            pendingImport = null;
            r.run();
        }
    }

    public GPSLoggerActivity getStackedMCP() {
        return _mcpGuiUpdateCallback;
    }

    public Bundle getGuiBundle(String key) {
        // Bundles are saved and restored from different screens, so both accesses lock the map.
        synchronized (guiBundles) {
            return guiBundles.get(key);
        }
    }

    public void setGuiBundle(String key, Bundle bundle) {
        synchronized (guiBundles) {
            guiBundles.put(key, bundle);
        }
    }

    public void showToast(final CharSequence text, final int duration) {
        // Posted through onUi, so a toast can be asked for from any thread.
        onUi(() -> Toast.makeText(ctx(), text, duration).show());
    }

    public void showToast(int resId, int duration) {
        showToast(ctx().getText(resId), duration);
    }

    /**
     * Adds a line to the Bluetooth debug log when that log is switched on.
     */
    public void debugBTLE(String msg) {
        // The preference is read on every call, so switching the log on or off takes effect at
        // once.
        if (msg == null || !_prefs.getBoolean(R.string.PKEY_DEBUG_BTLE, R.string.DVAL_DEBUG_BTLE)) return;
        // Lines are added first and then the oldest are removed until 500 remain, so the list
        // keeps the newest 500.
        _debugLogContainer.add(new DebugLogMsg(getCurrentTimestamp(), msg));
        while (_debugLogContainer.size() > 500) _debugLogContainer.remove(0);
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Called on the caller's own thread, not through onUi.
        if (act != null) act.debugBTLE(msg);
    }

    /**
     * Asks the user to switch the location provider on.
     */
    public void showSettingsAlert() {
        final Activity act = _mcpGuiUpdateCallback;
        if (act == null) return;
        onUi(() -> {
            // Checked inside the posted task, since the activity may begin finishing between the
            // post and the run.
            if (act.isFinishing()) return;
            new AlertDialog.Builder(act)
                    .setTitle(R.string.noGPS_T)
                    .setMessage(R.string.noGPS_M)
                    .setPositiveButton(R.string.noGPS_P, (d, w) -> act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    public void checkPermissions(final String type) {
        final GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Posted, because the permission request needs the main thread.
        if (act != null) onUi(() -> act.checkRequiredPermissions(type));
    }

    public void checkAMsgPermissions(Activity activity) {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Unlike most callbacks, this one runs on the caller's thread.
        if (act != null) act.checkSendAmsg(activity);
    }

    public void seeingSats(int sats) {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) act.seeingSats(sats);
    }

    public void reinitOfflineOsmMaps() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::reinitOfflineOsmMaps);
    }

    public static void requestVtmMapReInitBmpLayers() {
        GPSLoggerActivity act = getInstance()._mcpGuiUpdateCallback;
        // Static so the map code can call it without holding the controller; it fetches the
        // instance itself.
        if (act != null) onUi(act::requestVtmMapReInitBmpLayers);
    }

    public static void resetAfterOpenMapDataAddonDirIsSet() {
        GPSLoggerActivity act = getInstance()._mcpGuiUpdateCallback;
        if (act != null) onUi(act::resetAfterOpenMapDataAddonDirIsSet);
    }

    public static void resetAllMultiViewPanels(final int num) {
        GPSLoggerActivity act = getInstance()._mcpGuiUpdateCallback;
        if (act != null) onUi(() -> act.resetAllMultiViewPanels(num));
    }

    /** the user moved the map: the main screen offers to center it again */
    public void startPan() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::ensureResetPanButtonIsVisible);
    }

    private void repaint() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Each call posts one repaint of all views to the main thread.
        if (act != null) onUi(act::repaintViews);
    }

    private void speak(int prefKey, int defKey, String text) {
        // Nothing is said without text, or when speech is off in general or in the profile.
        if (text == null || !_prefs.getTTSEnabled() || !_prefs.getBooleanFromProfileWithFallback(R.string.PKEY_USETTS, R.string.DVAL_USETTS))
            return;
        // A prefKey of 0 skips the check of a setting for this kind of message; the D-Fly answers
        // and the navigation intro use that.
        if (prefKey != 0 && !_prefs.getBooleanFromProfile(prefKey, defKey)) return;
        // Each message is handed to its own playback object at low priority.
        new TTSPlayBack(_dataLoggerService, TTSData.lowPrioNoRepeat(text));
    }

    // ===========================================================
    // The service
    // ===========================================================

    public void unregisterDataLogerservice() {
        _dataLoggerService = null;
    }

    /**
     * Restarts the location and sensor input of the service.
     */
    public void callGpsReInit() {
        Context c = ctx();
        Intent intent = new Intent(c, DataLogger.class);
        intent.putExtra(BaseActivity.ISREINITDATALOGGER, true);
        // Without any fix so far, the service is told that no fix arrived yet.
        if (iLastGpsRecord == null)
            intent.putExtra(BaseActivity.NOGPSFIXARRIVED, true);
        try {
            // From API 26 a service must be started as a foreground service; a start the platform
            // refuses throws a RuntimeException, which is only logged here.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(intent);
            else c.startService(intent);
        } catch (RuntimeException e) {
            Log.d(LOG_TAG, "re-init of the service failed", e);
        }
    }

    public DataLogger.TreadMillControl getTMC() {
        DataLogger dl = _dataLoggerService;
        // Null when the service is not registered.
        return dl == null ? null : dl.mTmc;
    }

    public boolean isHomeAssistantShareActive() {
        // Permanent sharing needs both the switch and a non-empty URL.
        return _prefs.getBoolean(R.string.PKEY_SHARELOC_HA_PERMANENT, R.string.DVAL_SHARELOC_HA_PERMANENT)
                && _prefs.getString(R.string.PKEY_SHARELOC_HA_URL, "").length() > 0;
    }

    // ===========================================================
    // State
    // ===========================================================

    public int getLoggingState() {
        return state;
    }

    public boolean isLoggingMode() {
        // A paused recording still counts as logging, so viewing and loading other paths stay
        // blocked during a pause.
        return state == STATE_LOGGING || state == STATE_PAUSED;
    }

    public boolean isViewingMode() {
        return state == STATE_VIEWING;
    }

    public boolean isSimRunning() {
        // The simulation thread sets this back to null when it reaches the last record.
        return simThread != null;
    }

    public boolean isTTSPlaying() {
        return TTSPlayBack.isPlaying();
    }

    public Path getPath() {
        return _thePath;
    }

    public Record getLastFix() {
        return iLastGpsRecord;
    }

    // ===========================================================
    // Recording
    // ===========================================================

    /**
     * The path's file; a path that has none yet gets a new one in the path folder, never one that
     * is there already.
     */
    private static File pathFileOf(Path p) {
        File f = p.getFileOnDeviceStorage();
        // The file name comes from the path's date in the file name format and its UUID.
        return f != null ? f : IOUtils.getInstance().createPathFile(Path.fNameSdf.format(p.getDate()), p.getUUID(), false);
    }

    /**
     * Writes the whole path to its file, which is then kept open for the events that follow.
     */
    private synchronized void openPathFile() throws IOException {
        // Any earlier stream is closed first, so reopening, as doCrashRecovery does, does not
        // leave it open.
        closePathFile();
        File f = pathFileOf(_thePath);
        // Reported to startLoggingInt, which shows a toast; the recording then goes on without a
        // file.
        if (f == null) throw new IOException("no path file");
        // The file is truncated and the whole path written again, so a continued path appears once
        // and its earlier records are not repeated.
        pathOut = new DataOutputStream(IOUtils.getFOS(f, false));
        _thePath.write(pathOut, false);
        // Flushed at once, so the file is complete even if the process ends right after.
        pathOut.flush();
        _thePath.setFileOnDeviceStorage(f);
        // Storing the file lets doCrashRecovery find and continue the recording after the app
        // ended.
        _prefs.setCurrentActiveLoggingPath(f.getAbsolutePath());
    }

    private synchronized void closePathFile() {
        if (pathOut != null) {
            try {
                // A failing close is ignored: the stream is dropped either way, and the complete
                // path is written later by savePath.
                pathOut.close();
            } catch (IOException ignore) {
            }
            // With the field null, persist becomes a no-op until a file is opened again.
            pathOut = null;
        }
    }

    /** appends an event to the open path file */
    private synchronized void persist(BaseRec rec) {
        // Without an open file, for example after creating it failed, events stay in memory only;
        // stopAndSave still writes the whole path at the end.
        if (pathOut == null) return;
        try {
            rec.write08(pathOut);
            // Flushing after each event keeps everything written so far on storage if the process
            // dies.
            pathOut.flush();
        } catch (IOException e) {
            Log.d(LOG_TAG, "writing the path failed", e);
        }
    }

    /**
     * Starts a new recording.
     */
    public void startRec(boolean bgInit, String name, Runnable onStarted, GPSLoggerActivity activity) {
        // The path is replaced and the file opened under the lock, so no location lands between a
        // new path and its file.
        synchronized (this) {
            // Without a name the path is named after the current time in the file name format.
            _thePath = new Path(name != null ? name : Path.fNameSdf.format(new Date()));
            _thePath.setDate(getCurrentTimestamp());
            _thePath.mProfile = _prefs.getProfileSelected();
            _thePath.getUUID();
            // Sensor values of the previous path would otherwise still show on the screen.
            clearCurrentRecords();
            startLoggingInt();
        }
        // Speech, notification and screen updates run after the lock is released.
        afterStateChange(onStarted, R.string.PKEY_SPEECH_REC_STARTED, R.string.DVAL_SPEECH_REC_STARTED, R.string.speech_start_rec);
    }

    /**
     * Continues the viewed path: the time in between becomes a pause.
     */
    public void appendRec(boolean bgInit, Runnable onStarted, GPSLoggerActivity activity) {
        synchronized (this) {
            // Without a path to continue, an empty one named after the current time is started.
            if (_thePath == null) {
                _thePath = new Path(Path.fNameSdf.format(new Date()));
            } else if (_thePath.getLastRecord() != null) {
                // Two pause records turn the gap into a pause: one starting at the last record's
                // time, one ending now. A last record at 1,000,000 ms and now at 2,800,000 ms give
                // a pause of 1,800,000 ms.
                _thePath.addNewRecordPAUSE(new RecordPAUSE(_thePath.getLastRecord().tStamp, true, false));
                _thePath.addNewRecordPAUSE(new RecordPAUSE(getCurrentTimestamp(), false, false));
            }
            // The reopened file is written with the earlier records as well.
            startLoggingInt();
        }
        afterStateChange(onStarted, R.string.PKEY_SPEECH_REC_STARTED, R.string.DVAL_SPEECH_REC_STARTED, R.string.speech_start_rec);
    }

    private void startLoggingInt() {
        // Set first, so fixes handled after the lock is released are recorded.
        state = STATE_LOGGING;
        // The first share is due after the profile's start time has passed from now.
        shareNextTs = getCurrentTimestamp() + _prefs.getShareLocStartTimeFromProfile();
        // Clearing the reference means the first fix of the recording becomes the point the
        // emergency alert measures movement from.
        emergencyMoveRec = null;
        // The sector announcement starts counting from the recording's start again.
        lastSectorTs = -1;
        lastSectorDist = 0;
        _autoPauseActivated = false;
        autoPauseCount = 0;
        // A recording that starts or continues is not paused; pauseInt sets this again when
        // needed.
        _prefs.setCurrentActiveLoggingPathIsPaused(false);
        try {
            openPathFile();
        } catch (IOException e) {
            Log.d(LOG_TAG, "the path file could not be created", e);
            // The recording still runs in memory; only the file is missing.
            showToast(R.string.createPathLogFileFailed, Toast.LENGTH_LONG);
        }
    }

    private void afterStateChange(final Runnable onDone, int speechKey, int speechDef, int textId) {
        // A key of 0 means no speech, and textId is then not read.
        if (speechKey != 0)
            speak(speechKey, speechDef, ctx().getString(textId));
        DataLogger dl = _dataLoggerService;
        if (dl != null) dl.updateNotification();
        if (onDone != null) onUi(onDone);
        // Order: speech, notification, the caller's task on the main thread, then the repaint.
        repaint();
    }

    /**
     * _currentRecord is kept, so the screen still shows a location.
     */
    private void clearCurrentRecords() {
        _currentHR = null;
        _currentCAD = null;
        _currentPOWs = null;
        _currentGEAR = null;
        _currentPSI = null;
        _currentTemperature = null;
        _currentBtLeUUID = null;
        _currentROWStroke = null;
        _youngestRecord = null;
    }

    /**
     * Ends the recording: the path is completed, saved to its file and to the path list, and
     * shown.
     */
    public void stopRec(boolean bgStop, String name, final Runnable onStopped, GPSLoggerActivity activity) {
        // Only from logging or paused, so a second stop, such as one from auto stop, does nothing.
        if (!isLoggingMode()) return;
        // Runs on the caller's thread: closing, writing the file, the database and the thumbnail
        // all happen before this returns.
        final Path p = stopAndSave(name);
        afterStateChange(onStopped, R.string.PKEY_SPEECH_REC_STOPPED, R.string.DVAL_SPEECH_REC_STOPPED, R.string.speech_stop_rec);
        // The upload starts only after saving, because it reads the saved path file.
        if (p != null && _prefs.getBoolean(R.string.PKEY_STRAVA_AUTOUPLOAD, R.string.DVAL_STRAVA_AUTOUPLOAD))
            uploadPathToStravaAfterLoggingStopped(p, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ends the recording in the background, then runs onDone there (the app exits after it).
     */
    public void stopRecordingInt(GPSLoggerActivity activity, Handler handler, final Runnable onDone) {
        // Unlike stopRec there is no speech, notification update or upload; onDone runs on this
        // background thread.
        new Thread(() -> {
            stopAndSave(null);
            if (onDone != null) onDone.run();
        }, "StopRecording").start();
    }

    private Path stopAndSave(String name) {
        // The file is closed first, so savePath is not writing the file while the stream is still
        // open on it.
        Path p = stopAndClose(name);
        if (p == null) return null;
        savePath(p, true);
        // The NMEA export follows the save, only when it is switched on.
        if (_prefs.getBoolean(R.string.PKEY_AUTOEXPORTNMEA, R.string.DVAL_AUTOEXPORTNMEA))
            exportPathNMEAData(p, null);
        return p;
    }

    /**
     * Synchronized so no location or sensor value is added between the end marker and the switch
     * to viewing.
     */
    private synchronized Path stopAndClose(String name) {
        Path p = _thePath;
        // Without a path there is nothing to save; the state just returns to idle.
        if (p == null) {
            state = STATE_IDLE;
            return null;
        }
        // An open pause is closed at the stop time, keeping the flag telling whether it was
        // automatic.
        if (state == STATE_PAUSED)
            p.addNewRecordPAUSE(new RecordPAUSE(getCurrentTimestamp(), false, _autoPauseActivated));
        RecordRecordingStoppedMarker end = new RecordRecordingStoppedMarker(getCurrentTimestamp());
        p.addNewRecordRecordingStoppedMarker(end);
        // The marker is appended to the file before it is closed, so an interrupted save still
        // leaves a marked end.
        persist(end);
        closePathFile();
        if (name != null) p.setName(name);
        p.postProcessAfterStopRecording();
        // Both stay null for an empty path, and the commute check below is then skipped.
        Record first = p.getCount() > 0 ? p.getRecordAtIndexNoChecks(0) : null, last = p.getLastRecord();
        // Each saved commute location within 100 m of the first or last record marks the path, so
        // with several matches the last one in the list wins.
        for (String entry : _prefs.getAutoCommuteList()) {
            Record c = locationOf(entry);
            if (first != null && (c.getFastDistance(first, false) < 100 || c.getFastDistance(last, false) < 100))
                p.setIsCommute(entry);
        }
        // The stopped path stays on screen in the viewing mode.
        state = STATE_VIEWING;
        _autoPauseActivated = false;
        // Removing the active path keeps doCrashRecovery from continuing a finished recording.
        _prefs.removeCurrentActiveLoggingPath();
        _prefs.removedCurrentActiveLoggingPathIsPaused();
        return p;
    }

    /**
     * Writes the path to its file and updates its row in the path list, with a new thumbnail
     * when withThumb.
     */
    private void savePath(Path p, boolean withThumb) {
        try {
            // An existing path file is reused, so saving overwrites it instead of creating a
            // second file.
            File f = pathFileOf(p);
            DataOutputStream out = new DataOutputStream(IOUtils.getFOS(f, false));
            // The file is truncated and the whole path written again; the stream is closed even
            // when writing fails.
            try {
                p.write(out, false);
            } finally {
                out.close();
            }
            p.setFileOnDeviceStorage(f);
            PathDao dao = new PathDao(LoggerDatabase.getInstance(ctx()));
            // Without a new thumbnail the one already stored for this file is kept.
            byte[] thumb = withThumb ? createThumb(p, false) : dao.getThumbImage(f.getAbsolutePath());
            dao.saveOrUpdatePath(p, thumb);
        } catch (Exception e) {
            Log.d(LOG_TAG, "saving the path failed", e);
            showToast(R.string.createPathLogFileFailed, Toast.LENGTH_LONG);
        }
    }

    private void saveAsync(final Path p, final boolean withThumb) {
        // Runs on the shared thread pool, so the caller does not wait for file and database.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> savePath(p, withThumb));
    }

    public void savePathAfterItWasPatchedByTheUser() {
        if (_thePath != null) {
            // Runs on the caller's thread before the save, so the saved file holds the
            // recalculated values.
            _thePath.postProcessAfterPathCompleted();
            savePath(_thePath, true);
        }
    }

    public void savePathAfterSetARecordNameInViewMode() {
        if (_thePath != null) {
            // Record names changed, so the instructions built from them are made again before
            // saving.
            _thePath.regenerateTurnInstructions();
            saveAsync(_thePath, false);
        }
    }

    public void savePathAfterEditPathNameOrNotesAsync(Path p) {
        saveAsync(p, false);
    }

    public void savePathAfterNewUUIDWasSet(Path p) {
        // Saved on the caller's thread, keeping the stored thumbnail.
        savePath(p, false);
    }

    public static void savePathAfterImport(Path p) {
        savePathAfterImport(p, true);
    }

    /**
     * An imported path is saved as a new path file with its list row.
     */
    public static void savePathAfterImport(Path p, boolean withThumb) {
        // Runs on the caller's thread through the shared instance, so an import task waits for the
        // save.
        getInstance().savePath(p, withThumb);
    }

    /**
     * Pauses or continues the recording.
     */
    public void togglePause(GPSLoggerActivity activity) {
        // Outside logging and paused the method returns at once, without speech or updates.
        synchronized (this) {
            if (state == STATE_LOGGING) pauseInt(false);
            else if (state == STATE_PAUSED) resumeInt();
            else return;
        }
        // The state is read after the lock is released to pick the speech for the new state.
        if (state == STATE_PAUSED)
            speak(R.string.PKEY_SPEECH_REC_PAUSE, R.string.DVAL_SPEECH_REC_PAUSE, ctx().getString(R.string.speech_pause_rec));
        else
            speak(R.string.PKEY_SPEECH_REC_CONT, R.string.DVAL_SPEECH_REC_CONT, ctx().getString(R.string.speech_continue_rec));
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // The screen is told on this thread, not through onUi.
        if (act != null) act.onTogglePauseInLoggerCore();
        DataLogger dl = _dataLoggerService;
        if (dl != null) dl.updateNotification();
    }

    private void pauseInt(boolean auto) {
        // The pause record is stored in the path and appended to the file at once.
        RecordPAUSE on = new RecordPAUSE(getCurrentTimestamp(), true, auto);
        _thePath.addNewRecordPAUSE(on);
        persist(on);
        state = STATE_PAUSED;
        _autoPauseActivated = auto;
        // Reset so an automatic resume needs a fresh run of fast fixes.
        autoPauseCount = 0;
        _prefs.setCurrentActiveLoggingPathIsPaused(true);
    }

    private void resumeInt() {
        // The pause-off record keeps whether the pause it ends was automatic.
        RecordPAUSE off = new RecordPAUSE(getCurrentTimestamp(), false, _autoPauseActivated);
        _thePath.addNewRecordPAUSE(off);
        persist(off);
        state = STATE_LOGGING;
        _autoPauseActivated = false;
        autoPauseCount = 0;
        _prefs.setCurrentActiveLoggingPathIsPaused(false);
    }

    /**
     * With a bad GPS signal the speed says nothing: an automatic pause ends.
     */
    public void ensureAutoPauseOffCauseOfBadGpsSignal() {
        // A manual pause stays; only an automatic one ends.
        if (state == STATE_PAUSED && _autoPauseActivated) togglePause(null);
    }

    /**
     * Continues the recording of the path file that was active when the app ended.
     */
    public void doCrashRecovery(Runnable onRecovered) {
        String active = _prefs.getCurrentActiveLoggingPath();
        // Nothing to do without an active path, or when a recording is already running.
        if (active == null || isLoggingMode()) return;
        Path p = Path.loadFromFs(new File(active), true, false);
        if (p == null) {
            // An active path that no longer loads is forgotten, so the recovery is not tried
            // again.
            _prefs.removeCurrentActiveLoggingPath();
            return;
        }
        // Read before startLoggingInt, which stores the flag as false.
        boolean paused = _prefs.getCurrentActiveLoggingPathIsPaused();
        synchronized (this) {
            _thePath = p;
            startLoggingInt();
            // The pause starts anew at the time of recovery, as a manual pause.
            if (paused) pauseInt(false);
        }
        // No speech; only notification, callback and repaint.
        afterStateChange(onRecovered, 0, 0, 0);
    }

    /**
     * The next recorded location gets this name.
     */
    public void setNextRecordName(String name) {
        // Used by dFlyMarkLocation; the next recorded location takes the name.
        nextRecordName = name;
    }

    // ===========================================================
    // Input from the service
    // ===========================================================

    /**
     * A new location: from the GPS when live, else the last known one; injected ones come from a
     * simulation or the map. While recording it goes into the path, with the automatic pause.
     */
    public void newLocationRecordReceived(Record rec, boolean isLive, boolean isInjected) {
        if (rec == null) return;
        boolean pauseToggled = false;
        synchronized (this) {
            // Non-live locations update the last fix only when no fix exists yet, so a stale
            // location never replaces a real one.
            if (isLive || iLastGpsRecord == null) iLastGpsRecord = rec;
            // Only live fixes are stored as the last known location.
            if (isLive) _prefs.setLastRecord(rec);
            if (state == STATE_VIEWING) {
                // a viewed path keeps its record
            } else if (state == STATE_IDLE || !isLive) {
                // A non-live location never enters a running recording.
                if (state == STATE_IDLE) _currentRecord = rec;
            } else {
                double v = rec.getSpeed();
                if (state == STATE_LOGGING) {
                    // Counts consecutive slow fixes; a NaN speed leaves the count as it is. With
                    // p_autoPauseOn 3 and minimum speed 1.0, speeds 0.5, 0.4 and 0.3 count 1, 2,
                    // 3.
                    if (p_autoPause && !Double.isNaN(v)) autoPauseCount = v < p_minSpeed ? autoPauseCount + 1 : 0;
                    // The fix is recorded before the check, so the fix that starts the pause is
                    // still in the path.
                    addLocation(rec);
                    // In the example above the third slow fix starts the automatic pause.
                    if (p_autoPause && autoPauseCount >= p_autoPauseOn) {
                        pauseInt(true);
                        pauseToggled = true;
                    }
                } else {
                    // A manual pause never ends by speed.
                    if (_autoPauseActivated && !Double.isNaN(v)) {
                        // Counts consecutive fixes at or above the minimum speed; one slow fix
                        // sets it back to 0.
                        autoPauseCount = v >= p_minSpeed ? autoPauseCount + 1 : 0;
                        if (autoPauseCount >= p_autoPauseOff) {
                            resumeInt();
                            pauseToggled = true;
                            // The fix that ended the pause is recorded right after the pause-off
                            // record.
                            addLocation(rec);
                        }
                    }
                    // Still paused: the fix is shown but not recorded.
                    if (state == STATE_PAUSED) _currentRecord = rec;
                }
            }
        }
        // The screen hears about an automatic pause change after the lock is released, on this
        // thread.
        if (pauseToggled) {
            GPSLoggerActivity act = _mcpGuiUpdateCallback;
            if (act != null) act.onTogglePauseInLoggerCore();
        }
        // A viewed path has no navigation position.
        if (state != STATE_VIEWING) updateNavigation();
        // Simulated fixes arrive as live, so they also drive auto start and stop and sharing.
        if (isLive) {
            autoStartStop(rec);
            shareAndAlert(rec);
        }
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) {
            // While viewing, the screen gets the incoming fix, since _currentRecord holds the
            // viewed record.
            final Record r = state == STATE_VIEWING ? rec : _currentRecord;
            onUi(() -> act.newLocationRecordReceived(r, isLive));
        }
    }

    /**
     * Callers hold the instance lock, and _thePath must exist.
     */
    private void addLocation(Record rec) {
        if (nextRecordName != null) {
            rec.setName(nextRecordName);
            nextRecordName = null;
        }
        // The path gives back the record it stored, which becomes the current record.
        _currentRecord = _thePath.addNewRecordGPS(rec, false);
        _youngestRecord = _currentRecord;
        persist(_currentRecord);
    }

    private boolean recording() {
        // Only while logging, not paused, so sensor and NMEA values during a pause are shown but
        // not stored.
        return state == STATE_LOGGING && _thePath != null;
    }

    public void newNmeaRecReceived(RecordNmea rec) {
        // NMEA sentences are kept only when the profile asks for it.
        if (recording() && _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SAVENMEA, R.string.DVAL_SAVENMEA)) {
            _thePath.addNewRecordNmea(rec);
            persist(rec);
        }
    }

    /**
     * Synchronized so sensor values from several threads go into the path and file one at a time.
     */
    private synchronized void addSensor(BaseRec rec) {
        _youngestRecord = rec;
        if (recording()) {
            _thePath.addNewBaseRecord(rec);
            persist(rec);
        }
    }

    public void newHRInfoReceived(long ts, int hr) {
        _currentHR = new RecordHR(ts, hr, -1);
        addSensor(_currentHR);
    }

    public void newCADInfoReceived(long ts, int cad) {
        _currentCAD = new RecordCAD(ts, cad);
        addSensor(_currentCAD);
    }

    public void newPowerInfoReceived(long ts, int idx, int pow, int bal) {
        // A negative balance means none and is stored as the no-balance value.
        RecordPOW rec = new RecordPOW(ts, idx, pow, bal < 0 ? RecordPOW.NOBALANCE_VALUE : bal);
        // A copy of the template or of the current array is changed, so readers never see a
        // half-written array.
        RecordPOW[] pows = _currentPOWs == null ? RecordPOW.POWS.clone() : _currentPOWs.clone();
        // An index outside the array leaves the values as they were, but the record is still
        // recorded.
        if (idx >= 0 && idx < pows.length) pows[idx] = rec;
        _currentPOWs = pows;
        addSensor(rec);
    }

    public void newGearInfoReceived(long ts, int[] gears) {
        _currentGEAR = new RecordGEAR(ts, gears);
        addSensor(_currentGEAR);
    }

    public void newPSIInfoReceived(long ts, float psi) {
        _currentPSI = new RecordPSI(ts, psi);
        addSensor(_currentPSI);
    }

    public void newTemperatureInfoReceived(long ts, float temperature) {
        _currentTemperature = new RecordTemperature(ts, temperature);
        addSensor(_currentTemperature);
    }

    public void newBtLeUUIDReceived(RecordBtLeUUID rec) {
        _currentBtLeUUID = rec;
        addSensor(rec);
    }

    /**
     * A compass reading: the heading of the current location.
     */
    public void newDirectionRecordReceived(long ts, float angle) {
        Record rec = _currentRecord;
        // While viewing, the shown record belongs to the stored path and must keep its heading.
        if (rec != null && !isViewingMode()) {
            rec.setMagneticHeading(angle);
            repaint();
        }
    }

    /**
     * Runs on the worker thread of the rowing data: the record goes into the path.
     */
    public RecordBaseROW newROWInfoReceivedAlreadyAsync(RecordBaseROW rec) {
        // Only stroke records update the current stroke; every rowing record goes into the path.
        if (rec instanceof RecordROWStroke) _currentROWStroke = (RecordROWStroke) rec;
        addSensor(rec);
        return rec;
    }

    public void newROWInfoReceivedOnPostExecute(RecordBaseROW rec) {
        // The record is already recorded on the worker thread; only the screen is updated.
        repaint();
    }

    /**
     * No location for a while: the current location says for how long, and the user hears it.
     */
    public void gpsSignalLostCalledByObserverThread(long lastFixTs, boolean neverHadAFix) {
        Record rec = _currentRecord;
        // The time without a signal is stored on the shown location; a last fix 5,000 ms ago gives
        // 5,000.
        if (rec != null && !isViewingMode())
            rec.setNoGPSSignalMilliSeconds(getCurrentTimestamp() - lastFixTs);
        speak(R.string.PKEY_SPEECH_GPS_STATUS, R.string.DVAL_SPEECH_GPS_STATUS, ctx().getString(R.string.speech_gps_lost));
        repaint();
    }

    public void notifyAntOrBtDeviceConnectOrDisconnect(int deviceType, boolean connected) {
        // Row per device type, column 0 for connected and 1 for lost; some device types share
        // texts.
        int[][] texts = {{R.string.speech_ant_hr_con, R.string.speech_ant_hr_lost}, {R.string.speech_ant_cad_con, R.string.speech_ant_cad_lost},
                {R.string.speech_ant_speed_con, R.string.speech_ant_speed_lost}, {R.string.speech_ant_hr_con, R.string.speech_ant_hr_lost},
                {R.string.speech_ant_cad_con, R.string.speech_ant_cad_lost}, {R.string.speech_ant_di2_con, R.string.speech_ant_di2_lost},
                {R.string.speech_ant_pow_con, R.string.speech_ant_pow_lost}, {R.string.speech_ant_treadmill_con, R.string.speech_ant_treadmill_lost},
                {R.string.speech_ant_rower_con, R.string.speech_ant_rower_lost}};
        // Types outside the table stay silent, but the screen is still repainted.
        if (deviceType >= 0 && deviceType < texts.length)
            speak(R.string.PKEY_SPEECH_ANT_STATUS, R.string.DVAL_SPEECH_ANT_STATUS, ctx().getString(texts[deviceType][connected ? 0 : 1]));
        repaint();
    }

    public void infoLowBattery(int percent) {
        // Spoken once until infoLowBatteryReset runs.
        if (lowBatteryAnnounced) return;
        lowBatteryAnnounced = true;
        speak(R.string.PKEY_SPEECH_LOWBATTERY, R.string.DVAL_SPEECH_LOWBATTERY, ctx().getString(R.string.speech_lowBattery));
    }

    public void infoLowBatteryReset() {
        lowBatteryAnnounced = false;
    }

    public void setDi2BatteryLevel(byte level) {
        // Stored for the screen, which reads mStatusDi2Bat on the repaint.
        mStatusDi2Bat = level;
        repaint();
    }

    public void info10LowDi2Battery() {
        // The 10 and 20 percent warnings share one switch.
        speak(R.string.PKEY_DI2LOWBATTERY, R.string.DVAL_DI2LOWBATTERY, ctx().getString(R.string.speech_di2_at_10_percent));
    }

    public void info20LowDi2Battery() {
        speak(R.string.PKEY_DI2LOWBATTERY, R.string.DVAL_DI2LOWBATTERY, ctx().getString(R.string.speech_di2_at_20_percent));
    }

    // ===========================================================
    // Navigation
    // ===========================================================

    public Path getNavigationPath() {
        return navPath;
    }

    /**
     * Navigates along p (null ends the navigation).
     */
    public void setNavigationPath(Path p) {
        // All navigation state is replaced under the lock, so getCurrentDirectionRecord never sees
        // a new path with old indices.
        synchronized (this) {
            navPath = p;
            // A navigation path replaces a target location.
            directionTarget = null;
            classicNavIndex = -1;
            lastNavIndex = 0;
            lastAnnouncedTurn = null;
            // The waypoints are each named record's location plus the path's last point, which is
            // the final target.
            ArrayList<NormalizedLocation> wps = new ArrayList<>();
            if (p != null) {
                for (Path.RecordLocationPair pair : p.getRecordsWithNameAsPairs(false))
                    wps.add(pair.aLoc);
                if (!p.mNormalizedLocations.isEmpty())
                    wps.add(p.mNormalizedLocations.get(p.mNormalizedLocations.size() - 1));
            }
            _currentDirectionLoc = wps;
        }
        // Only a path with a file can be restored at the next start by restoreNavigation.
        if (p != null && p.getFileOnDeviceStorage() != null)
            _prefs.setCurrentActiveNavigationPath(p.getFileOnDeviceStorage().getAbsolutePath());
        else
            _prefs.removeCurrentActiveNavigationPath();
        // The target location is cleared in every case, since a path replaced it or navigation
        // ended.
        _prefs.removeCurrentActiveNavigationLocation();
        if (p != null) {
            // the intro is spoken, a sound, or none
            String intro = _prefs.getStringFromProfile(R.string.PKEY_SPEECH_NAVINTRO, R.string.DVAL_SPEECH_NAVINTRO);
            // "useTTS" speaks the intro; any other value except the none value is played as a
            // sound.
            if ("useTTS".equals(intro)) speak(0, 0, ctx().getString(R.string.speech_navIntro));
            else if (!ctx().getString(R.string.noneValue).equals(intro)) SettingsUtils.playSound(intro);
        } else
            hideNaviNotification();
        // Computes the position on the new path at once, instead of waiting for the next location.
        updateNavigation();
        repaint();
    }

    public void resetNavPath() {
        _navPathSecondary = null;
        setNavigationPath(null);
    }

    /**
     * A location to head for, without a navigation path.
     */
    public void setCurrentDirectionRecord(Record rec) {
        // Does not end a navigation path; the target only wins over it while set.
        directionTarget = rec;
        if (rec != null)
            _prefs.setCurrentActiveNavigationLocation(rec.getLatitude() + "@" + rec.getLongitude() + (rec.getName() != null ? "@" + rec.getName() : ""));
        else
            _prefs.removeCurrentActiveNavigationLocation();
        repaint();
    }

    /**
     * Leads back to where the recording started.
     */
    public void bringMeBackNow() {
        Path p = _thePath;
        if (p != null && p.getCount() > 0) {
            // A copy, so naming the target does not rename the path's first record.
            Record start = p.getRecordAtIndexNoChecks(0).clone();
            if (start.getName() == null) start.setName(ctx().getString(R.string.nav_start));
            setCurrentDirectionRecord(start);
        }
    }

    /**
     * Without turn instructions the user is led from point to point along the path: the next
     * point lies the waypoint distance further on.
     */
    public void classicNavGetNextNavigationPointCalledFromGUI() {
        Path p = navPath;
        if (p == null || p.mNormalizedLocations.isEmpty()) return;
        // The step in path points covering the waypoint distance, at least 1; with
        // _p_wpMinDistance 200 and NORMALIZE_DELTA 10 it is 20.
        int step = Math.max(1, (int) (_p_wpMinDistance / p.NORMALIZE_DELTA));
        // Moves on from the later of the chosen and the current point, capped at the last point:
        // from point 30 with step 20 it becomes 50; on a path of 40 points, 39.
        classicNavIndex = Math.min(p.mNormalizedLocations.size() - 1, Math.max(classicNavIndex, lastNavIndex) + step);
        repaint();
    }

    /**
     * Starts the point to point navigation again from the closest point of the path.
     */
    public void getNavigationReset() {
        // Without a chosen point, getCurrentDirectionRecord again targets a step beyond the
        // closest point; the cleared turn key lets the next turn be spoken again.
        classicNavIndex = -1;
        lastAnnouncedTurn = null;
        speak(R.string.PKEY_SPEECH_NAV_INFO, R.string.DVAL_SPEECH_NAV_INFO, ctx().getString(R.string.speech_reset));
        repaint();
    }

    /**
     * The location of the navigation path closest to rec and its distance.
     */
    public ClosestLocationInPathData getClosestNavLocationToGivenRecord(Record rec) {
        Path p = navPath;
        // Null without a navigation path, a location, or a closest point.
        if (p == null || rec == null) return null;
        NormalizedLocation nl = p.getClosestLocation(rec, 0);
        if (nl == null) return null;
        ClosestLocationInPathData data = new ClosestLocationInPathData();
        data.aLoc = nl;
        data.aLocMinDistance = nl.getFastDistance(rec);
        return data;
    }

    /**
     * Synchronized so the path and indices are read as one consistent set.
     */
    public synchronized CurrentDirectionRecordInfo getCurrentDirectionRecord() {
        CurrentDirectionRecordInfo info = new CurrentDirectionRecordInfo();
        Path p = navPath;
        // Falls back to the last fix before anything is shown.
        Record cur = _currentRecord != null ? _currentRecord : iLastGpsRecord;
        if (directionTarget != null) {
            info.directionRec = directionTarget;
        } else if (p != null && !p.mNormalizedLocations.isEmpty()) {
            // Without a current location the last known path position is used.
            int idx = lastNavIndex;
            if (cur != null) {
                ClosestLocationInPathData cl = getClosestNavLocationToGivenRecord(cur);
                if (cl != null) {
                    idx = cl.aLoc.normalizedPathIndex;
                    info.minDistanceInMeter = cl.aLocMinDistance;
                }
            }
            // Every instruction is checked; the first turn and the first climb ahead of the
            // position are taken.
            for (Path.RecordLocationPair pair : p.getTurnOrClimbInstructions(false)) {
                // Instructions at or behind the current point are already passed.
                if (pair.aLoc.normalizedPathIndex <= idx) continue;
                if (pair.aRec.hasTurnInfo() && info.directionRec == null) info.directionRec = pair.aLoc.asRecordObject();
                if (pair.aRec.isClimbStart() && info.climbRec == null) info.climbRec = pair.aRec;
            }
            info.isTurnByTurn = info.directionRec != null;
            if (info.directionRec == null) {
                int step = Math.max(1, (int) (_p_wpMinDistance / p.NORMALIZE_DELTA));
                // A chosen point ahead of the position wins; otherwise the target is one step past
                // the position, capped at the last point.
                int target = classicNavIndex > idx ? classicNavIndex : Math.min(p.mNormalizedLocations.size() - 1, idx + step);
                info.directionRec = p.mNormalizedLocations.get(target).asRecordObject();
            }
        }
        return info;
    }

    /**
     * After each location: the position on the navigation path, the spoken next turn, and leaving
     * or regaining the path.
     */
    private void updateNavigation() {
        Path p = navPath;
        Record cur = _currentRecord;
        // Nothing to do without a navigation path or a current location.
        if (p == null || cur == null) return;
        ClosestLocationInPathData cl = getClosestNavLocationToGivenRecord(cur);
        if (cl == null) return;
        boolean wasOff = lastNavIndex < 0;
        // Off the path beyond 50 m or the notify distance, whichever is larger: with a notify
        // distance of 30, a location 80 m away is off.
        boolean off = cl.aLocMinDistance > Math.max(50, p_wpNotifyDistance);
        lastNavIndex = off ? -1 : cl.aLoc.normalizedPathIndex;
        // Spoken only when the state changes, not for every location.
        if (off && !wasOff)
            speak(R.string.PKEY_SPEECH_OFF_NAV, R.string.DVAL_SPEECH_OFF_NAV, ctx().getString(R.string.speech_offpath));
        else if (!off && wasOff)
            speak(R.string.PKEY_SPEECH_BACKON_NAV, R.string.DVAL_SPEECH_BACKON_NAV, ctx().getString(R.string.speech_backonpath));
        // Computed after lastNavIndex, so it uses the position just found.
        CurrentDirectionRecordInfo info = getCurrentDirectionRecord();
        // Turns are announced only while on the path.
        if (info.isTurnByTurn && !off) {
            double d = info.directionRec.getFastDistance(cur, false);
            String turn = info.directionRec.getName();
            // The latitude is part of the key, so two turns with the same name at different places
            // are both announced.
            String key = turn + "@" + info.directionRec.getLatitude();
            // Announced once, when the turn first comes within the notify distance.
            if (d <= p_wpNotifyDistance && !key.equals(lastAnnouncedTurn)) {
                lastAnnouncedTurn = key;
                ArrayList<com.ixvolor.gpslogger.tts.TTSMsg> msgs = new ArrayList<>();
                msgs.add(new com.ixvolor.gpslogger.tts.TTSMsg(0, ctx().getString(R.string.speech_next_turn_in) + " "
                        + _prefs.getLocalizer().distance2pForSpeech(d, true) + " " + TurnInfo.getTTSInfo(ctx(), turn)));
                // Checks the speech switch and the navigation speech setting directly, not through
                // speak.
                if (_prefs.getTTSEnabled() && _prefs.getBooleanFromProfile(R.string.PKEY_SPEECH_NAV_INFO, R.string.DVAL_SPEECH_NAV_INFO))
                    new TTSPlayBack(_dataLoggerService, TTSData.turnByTurn(msgs));
                // The notification appears even when speech is off.
                showNaviNotification(turn, d);
            }
        }
        // Ends the recording when both the closest path point and the location are within 20 m of
        // the path end; after stopping the state is viewing, so this does not fire again.
        if (isLoggingMode() && cl.aLoc.distToEnd < 20 && cl.aLocMinDistance < 20
                && _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_AUTOENDLOGGINGATENDOFNAVIPATH, R.string.DVAL_AUTOENDLOGGINGATENDOFNAVIPATH)) {
            final GPSLoggerActivity act = _mcpGuiUpdateCallback;
            // Stops on the current thread; the screen's stop task runs on the main thread.
            stopRec(true, null, act != null ? act::callStopRunnable : null, act);
        }
    }

    /**
     * The navigation notification shows the next turn, when it is switched on.
     */
    private void showNaviNotification(final String turn, final double distance) {
        // The value "-1" switches the notification off.
        if ("-1".equals(_prefs.getString(R.string.PKEY_NAVI_AS_NOTIFICATION, R.string.DVAL_NAVI_AS_NOTIFICATION))) return;
        final DataLogger dl = _dataLoggerService;
        if (dl == null) return;
        // The image is rendered in the background and the notification is built once it is ready.
        createAndHandleNavImgInt(false, bmp -> {
            androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(dl, BaseApp.getBaseNotificationChannelId(dl))
                    .setSmallIcon(R.drawable.ic_app_notify72)
                    .setContentTitle(TurnInfo.getTTSInfo(ctx(), turn))
                    .setContentText(_prefs.getLocalizer().distance2p(distance))
                    .setLargeIcon(bmp)
                    .setOnlyAlertOnce(true);
            try {
                // The fixed id makes each turn replace the previous notification; setOnlyAlertOnce
                // keeps the updates from alerting again.
                androidx.core.app.NotificationManagerCompat.from(dl).notify(R.id.notify_navigationinfo, b.build());
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "no notification permission", e);
            }
        });
    }

    public void hideNaviNotification() {
        // Uses the same id as showNaviNotification.
        androidx.core.app.NotificationManagerCompat.from(ctx()).cancel(R.id.notify_navigationinfo);
    }

    /**
     * Renders the image of the next turn of the navigation path.
     */
    public void createAndHandleNavImgInt(boolean clipRound, NavImageHandler handler) {
        Path p = navPath;
        CurrentDirectionRecordInfo info = getCurrentDirectionRecord();
        // Nothing to render without a path or a place to head for.
        if (p == null || !info.hasLocation()) return;
        com.ixvolor.gpslogger.tasks.NavImageRenderer.initRenderer(_dataLoggerService);
        // The renderer hands the image to handler once it has drawn it.
        new com.ixvolor.gpslogger.tasks.NavImageRenderer(handler, p, info.directionRec, clipRound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addExtraPath(Path p) {
        synchronized (extraPaths) {
            extraPaths.add(p);
        }
        repaint();
    }

    public void deleteAllExtraPaths() {
        synchronized (extraPaths) {
            extraPaths.clear();
        }
        repaint();
    }

    public Path[] getExtraPathArray() {
        synchronized (extraPaths) {
            // A copy, so the caller can iterate while paths are added or removed.
            return extraPaths.toArray(new Path[0]);
        }
    }

    public int getBackgoundPathCount() {
        synchronized (extraPaths) {
            return extraPaths.size();
        }
    }

    public Path getBackgroundPath(int i) {
        synchronized (extraPaths) {
            // An index outside 0 to count minus 1 throws.
            return extraPaths.get(i);
        }
    }

    /**
     * Where the laps of a round trip start and end: the start of the navigation path when it is
     * one.
     */
    public Record getLapStartFinishLocation() {
        // Without a navigation path the recorded or viewed path is used.
        Path p = navPath != null ? navPath : _thePath;
        return p == null ? null : p.getStartFinishLocation();
    }

    /**
     * Splits p into laps: after the path has left the start and finish by 100 m, a lap ends at
     * its point nearest to it while the path is back within 25 m. The rest counts as a lap only
     * when it left the start by 100 m too. Null without two laps.
     */
    public Vector<Lap> calcLaps(Path p, Record startFinish) {
        ArrayList<Record> records = p.getRecords2();
        Vector<Lap> laps = new Vector<>();
        int start = 0, nearest = -1;
        // Starting at the ring's radius makes the first point inside it the nearest.
        double nearestD = 25;
        boolean away = false;
        for (int i = 0; i < records.size(); i++) {
            double d = records.get(i).getFastDistance(startFinish, false);
            // Inside the 25 m ring after being away: remember the closest point, but the lap ends
            // only on leaving the ring.
            if (away && d < 25) {
                if (d < nearestD) {
                    nearest = i;
                    nearestD = d;
                }
                continue;
            }
            // Distances 300, 20, 10, 15, 30 m end a lap at the 10 m point when the 30 m point
            // leaves the ring.
            if (nearest >= 0) {     // left the 25 m again
                laps.add(lapOf(records, start, nearest));
                // The closest point ends one lap and starts the next, so neighbouring laps share
                // that record.
                start = nearest;
                nearest = -1;
                nearestD = 25;
                away = false;
            }
            // A lap counts only after the path has gone more than 100 m away again.
            if (d > 100) away = true;
        }
        // A path that ends inside the ring closes its last lap at the nearest point.
        if (nearest >= 0) laps.add(lapOf(records, start, nearest));
        else if (away) laps.add(lapOf(records, start, records.size() - 1));
        // An empty path also gives null.
        return laps.size() > 1 ? laps : null;
    }

    private static Lap lapOf(List<Record> records, int from, int to) {
        Lap lap = new Lap();
        // The lap gets copies from first to last index, both included, so the laps do not share
        // record objects with the path.
        for (Record r : records.subList(from, to + 1))
            lap.addNewRecordGPS(r.clone(), false);
        lap.postProcessAfterPathCompleted();
        return lap;
    }

    /**
     * Reads the saved locations that start or end a recording when reached.
     */
    public void resetAutoStartStopLocations() {
        ArrayList<Record> list = new ArrayList<>();
        // Each entry is parsed on every call, so edits of the list show after this runs.
        for (String entry : _prefs.getAutoStartStopList())
            list.add(locationOf(entry));
        _lastRecordArrayNeededForAutoStop = list.toArray(new Record[0]);
        // The maps redraw the rings around the new locations.
        repaint();
    }

    /**
     * A saved location as the location manager stores it for auto start/stop and commute:
     * "lat:lon:name".
     */
    private static Record locationOf(String entry) {
        // The limit of 3 keeps colons in the name: "47.37:8.54:A:B" gives the name "A:B"; every
        // entry needs all three parts.
        String[] s = entry.split(":", 3);
        Record r = new Record(Double.parseDouble(s[0]), Double.parseDouble(s[1]));
        r.setName(s[2]);
        return r;
    }

    /**
     * Each ring check fires once: leaving arms nothing until coming close again, and an auto start
     * or stop disarms.
     */
    private boolean autoStartArmed, autoStopArmed;

    /**
     * The rings the maps draw around the saved locations, and around the navigation path's start
     * when the recording is to start there: leaving the 15 m ring starts a recording; coming back
     * within 20 m of a saved location stops it, once it has been more than 50 m from all of them.
     */
    private void autoStartStop(Record rec) {
        double nearest = Double.MAX_VALUE;
        // Double.MAX_VALUE remains when there are no saved locations.
        for (Record l : _lastRecordArrayNeededForAutoStop)
            nearest = Math.min(nearest, l.getFastDistance(rec, false));
        final GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (!isLoggingMode()) {
            // A stop is armed again only after the next recording has gone 50 m away.
            autoStopArmed = false;
            Path nav = navPath;
            // With the setting on, the navigation path's start counts as one more start location.
            double start = nav != null && nav.getCount() > 0 && _prefs.getBooleanFromProfile(R.string.PKEY_AUTOSTARTLOGGINGATSTARTOFNAVIPATH, R.string.DVAL_AUTOSTARTLOGGINGATSTARTOFNAVIPATH)
                    ? Math.min(nearest, nav.getRecordAtIndexNoChecks(0).getFastDistance(rec, false)) : nearest;
            // A location 10 m away arms the start; the next one at 16 m starts the recording.
            if (start < 15) {
                autoStartArmed = true;
            } else if (autoStartArmed) {
                autoStartArmed = false;
                startRec(true, null, act != null ? act::callStartRunnable : null, act);
                synchronized (this) {
                    // The fix that left the ring becomes the new path's first record.
                    addLocation(rec);
                }
            }
        } else if (nearest > 50) {
            // Between 20 and 50 m nothing changes: arming needs more than 50 m, stopping less than
            // 20.
            autoStopArmed = true;
        } else if (autoStopArmed && nearest < 20) {
            autoStopArmed = false;
            stopRec(true, null, act != null ? act::callStopRunnable : null, act);
        }
    }

    // ===========================================================
    // Viewing and editing a path
    // ===========================================================

    /**
     * Shows p: the viewing mode starts at its first timestamp.
     */
    public void setPath(Path p) {
        // A path cannot be shown while recording.
        if (isLoggingMode() || p == null) return;
        synchronized (this) {
            _thePath = p;
            state = STATE_VIEWING;
            clearCurrentRecords();
        }
        // Shows the first timestamp of the path.
        goToRecordAtIndex(0);
        final GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // The screen builds its navigation bar for the new path on the main thread.
        if (act != null) onUi(() -> act.initNavBar(p));
    }

    /**
     * Loads the path file in the background and shows it.
     */
    public boolean loadPath(File f, Activity activity) {
        // False when there is nothing to load or a recording runs; true once the task starts,
        // before the path is loaded.
        if (f == null || !f.exists() || isLoggingMode()) return false;
        GPSLoggerActivity act = activity instanceof GPSLoggerActivity ? (GPSLoggerActivity) activity : null;
        // The progress dialog appears only when the caller is the main screen.
        if (act != null) act.showProgress(act.getText(R.string.loadingPathProgressTitle), act.getText(R.string.loadingPathProgressMsg), null);
        new PathLoadingTask(this, act).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f);
        return true;
    }

    /**
     * In the viewing mode: the location and the sensor values at a timestamp of the path.
     */
    public void goToRecordAtIndex(int tsIndex) {
        Path p = _thePath;
        // An empty path leaves the shown values as they are.
        if (p == null || p.getTsCount() == 0) return;
        long ts = p.getTsAtIndex(tsIndex);
        RecordCollection c = new RecordCollection();
        p.fillRecordCollectionAtTs(c, ts);
        synchronized (this) {
            // The location stays when the timestamp has no GPS record; the sensor values are
            // replaced, with null where none exists.
            if (c.aRecGPS != null) _currentRecord = c.aRecGPS;
            _currentHR = c.aRecHR;
            _currentCAD = c.aRecCAD;
            _currentPOWs = c.aRecPOWs;
            _currentGEAR = c.aRecGEAR;
            _currentPSI = c.aRecPSI;
            _currentTemperature = c.aRecTEMPERATURE;
            _currentBtLeUUID = c.aRecBTLEUUID;
            // The newest record is the GPS record at that time, possibly null.
            _youngestRecord = c.aRecGPS;
        }
        repaint();
    }

    /**
     * Leaves the viewing mode for the live location.
     */
    public void resetData(Runnable onReset, GPSLoggerActivity activity) {
        if (isLoggingMode()) return;
        synchronized (this) {
            // Also ends viewing a just stopped path.
            state = STATE_IDLE;
            _thePath = null;
            clearCurrentRecords();
            // The screen goes back to the last live fix.
            _currentRecord = iLastGpsRecord;
        }
        if (onReset != null) onUi(onReset);
    }

    private void rebuildViewedPath(List<Record> keep) {
        Path old = _thePath;
        Record cur = _currentRecord;
        Path p = new Path(old.getName());
        p.setDate(old.getDate().getTime());
        // The UUID is carried over only when one was generated; otherwise the new path gets none
        // from here.
        p.setUUIDJsonImportOnly(old.hasGenUUID() ? old.getUUID() : null);
        p.setNote(old.getNote());
        p.setIsImported(old.isImported());
        // Keeping the file makes a later save overwrite the same path file; nothing here saves the
        // edit.
        p.setFileOnDeviceStorage(old.getFileOnDeviceStorage());
        for (Record r : keep) {
            Record c = r.clone();
            // Pauses are rebuilt from each record's pause length: a record at 100,000 ms after a
            // pause of 30,000 ms gets a pause from 70,000 to 99,999 ms.
            if (r.isAfterPause() && r.pauseLenght() > 1) {
                p.addNewRecordPAUSE(new RecordPAUSE(r.tStamp - r.pauseLenght(), true, r.isAfterAutoPause()));
                p.addNewRecordPAUSE(new RecordPAUSE(r.tStamp - 1, false, r.isAfterAutoPause()));
            }
            p.addNewRecordGPS(c, false);
        }
        p.postProcessAfterPathCompleted();
        _thePath = p;
        // The screen stays at the time of the record shown before the edit.
        final int at = cur == null ? 0 : p.getIndexOfTs(cur.tStamp);
        final GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(() -> {
            act.initNavBar(p);
            act.updatePathPositionOnScreen(at, true);
        });
        // Run last, so the shown values come from the rebuilt path.
        goToRecordAtIndex(at);
    }

    /**
     * Deletes the records before (or after) the shown one.
     */
    public void removeAll(boolean before) {
        Record cur = _currentRecord;
        if (!isViewingMode() || cur == null) return;
        ArrayList<Record> keep = new ArrayList<>();
        for (Record r : _thePath.getRecords2())
            if (before ? r.tStamp >= cur.tStamp : r.tStamp <= cur.tStamp) keep.add(r);
        rebuildViewedPath(keep);
    }

    public void removeCurrentRecord() {
        Record cur = _currentRecord;
        if (!isViewingMode() || cur == null) return;
        ArrayList<Record> keep = _thePath.getRecords2();
        // Removes the first element equal to the shown record.
        keep.remove(cur);
        rebuildViewedPath(keep);
    }

    /**
     * Smooths the shown path: each location becomes the average of itself and its neighbours.
     */
    public void flattenPath() {
        if (!isViewingMode() || _thePath == null) return;
        ArrayList<Record> all = _thePath.getRecords2();
        ArrayList<Record> keep = new ArrayList<>(all.size());
        for (int i = 0; i < all.size(); i++) {
            Record r = all.get(i).clone();
            // The first and last records, records after a pause and named records keep their
            // place.
            if (i > 0 && i < all.size() - 1 && !r.isAfterPause() && r.getName() == null) {
                Record a = all.get(i - 1), b = all.get(i + 1);
                // Averages use the original neighbours, not ones already smoothed: latitudes 1.0,
                // 1.3, 1.0 give 1.1.
                r.clampLocation((a.getLatitude() + r.getLatitude() + b.getLatitude()) / 3, (a.getLongitude() + r.getLongitude() + b.getLongitude()) / 3);
            }
            keep.add(r);
        }
        rebuildViewedPath(keep);
    }

    // ===========================================================
    // Saved locations
    // ===========================================================

    /**
     * Saves rec as a location file named after name (or the record's name).
     */
    public void saveRecord(Record rec, String name) {
        if (rec == null) return;
        // The caller's record gets the name.
        if (name != null) rec.setName(name);
        // Characters file systems reject are replaced: "A/B" becomes "A_B"; without a name the
        // time stamp names the file.
        String fileName = rec.getName() != null ? rec.getName().replaceAll("[\\\\/:*?\"<>|]", "_") : Path.fNameSdf.format(new Date(rec.tStamp));
        File f = IOUtils.getInstance().createPathFile(fileName, Path.fNameSdf.format(new Date(rec.tStamp)), ".gpp", true);
        if (f == null) return;
        try (DataOutputStream out = new DataOutputStream(IOUtils.getFOS(f, false))) {
            // Layout: int 0, timestamp, name (empty when unnamed), timestamp again, altitude,
            // speed, heading, latitude, longitude, accuracy, satellites; loadRecord reads the same
            // order, so both change together.
            out.writeInt(0);
            out.writeLong(rec.tStamp);
            out.writeUTF(rec.getName() == null ? "" : rec.getName());
            out.writeLong(rec.tStamp);
            out.writeFloat(rec.getAltGpsWgs84());
            out.writeFloat(rec.getGpsSpeed());
            out.writeFloat(rec.getHeading());
            out.writeDouble(rec.getLatitude());
            out.writeDouble(rec.getLongitude());
            out.writeFloat(rec.getAccuracy());
            out.writeInt(rec.getSats());
        } catch (IOException e) {
            Log.d(LOG_TAG, "saving the location failed", e);
        }
    }

    public Record loadRecord(File f) {
        if (f == null || !f.exists()) return null;
        try (DataInputStream in = new DataInputStream(IOUtils.getFIS(f))) {
            // The leading int and, below, the second timestamp are read only to skip them.
            in.readInt();
            long ts = in.readLong();
            String name = in.readUTF();
            in.readLong();
            float alt = in.readFloat(), speed = in.readFloat(), heading = in.readFloat();
            double lat = in.readDouble(), lon = in.readDouble();
            float acc = in.readFloat();
            int sats = in.readInt();
            return new Record(name, ts, lat, lon, alt, speed, heading, sats, acc);
        } catch (IOException e) {
            Log.d(LOG_TAG, "reading the location failed", e);
            return null;
        }
    }

    // ===========================================================
    // The text of the status line
    // ===========================================================

    public String getDisplayStringOfCurrentRecord(boolean forShare, boolean viewMode) {
        // Uses the localizer chosen in the settings.
        return getDisplayStringOfCurrentRecord(forShare, viewMode, false);
    }

    /**
     * The current location as text: for sharing with its coordinates and map link, else speed,
     * distance and time of the recording; in the viewing mode the time of the shown record.
     */
    public String getDisplayStringOfCurrentRecord(boolean forShare, boolean viewMode, boolean isMetric) {
        Record rec = _currentRecord;
        // Empty without a location.
        if (rec == null) return "";
        // isMetric forces metric units whatever the settings say.
        com.ixvolor.gpslogger.dimension.Localizer loc = isMetric ? new com.ixvolor.gpslogger.dimension.MetricLocalizer() : _prefs.getLocalizer();
        Formatter fmt = Formatter.getInstance();
        StringBuilder sb = new StringBuilder();
        if (forShare) {
            sb.append(fmt.lat2p(rec.getLatitude(), true, false)).append(' ').append(fmt.lon2p(rec.getLongitude(), true, false))
                    .append('\n').append(rec.toString());
            return sb.toString();
        }
        // Without share the text is "time | speed | altitude | distance | duration", time only
        // when viewing, speed and altitude left out when NaN.
        if (viewMode)
            sb.append(fmt.sdf.format(new Date(rec.tStamp))).append(" | ");
        if (!Double.isNaN(rec.getSpeed()))
            sb.append(loc.speed2p(rec.getSpeed())).append(" | ");
        if (!Float.isNaN(rec.getAlt()))
            sb.append(loc.alt2p(rec.getAlt())).append(" | ");
        sb.append(loc.distance2p(rec.getDeltaDistanceFromStart())).append(" | ").append(fmt.duration2p(rec.getDeltaTimeFromStart()));
        return sb.toString();
    }

    // ===========================================================
    // Import, export and sharing
    // ===========================================================

    public void importDataFromKnownSuffix(String data, String dataLC, String fileName) {
        // The lambda reads the screen when it runs, which may be after setCallback delivers it.
        importOnMainScreen(() -> _mcpGuiUpdateCallback.importDataFromKnownSuffix(data, dataLC, fileName));
    }

    public void importKmlOrGpxOrTcxOrJson(File data, boolean fetchFromWeb) {
        importOnMainScreen(() -> _mcpGuiUpdateCallback.importKmlOrGpxOrTcxOrJson(data, fetchFromWeb));
    }

    /**
     * The main screen imports; an import asked for while it is away (from the path manager) runs
     * when it is back.
     */
    private void importOnMainScreen(Runnable r) {
        // A held import runs once setCallback registers the main screen.
        if (_mcpGuiUpdateCallback != null) r.run();
        else pendingImport = r;
    }

    /**
     * Downloads the map tiles along the path file; without the main screen (from the path
     * manager) the service is started as the main screen starts it, without its result toast.
     */
    public void requestOpenMapData(String pathFile) {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) {
            act.startBulkDownload(pathFile);
        } else {
            // The path file is stored in the preferences before the service starts.
            _prefs.setOMDBulkDownloadData(pathFile);
            ctx().startService(new Intent(ctx(), com.ixvolor.gpslogger.openmap.io.HttpService.class).setPackage(ctx().getPackageName()));
        }
    }

    /**
     * Fetches the list of map providers again; onDone runs when it arrived.
     */
    public void startOMDUpdate(final Runnable onDone, Activity activity) {
        // The token carries no area slices.
        MapTileProviderFactory.getInstance().updateProviderList(BaseApp.generateToken(null), new MapTileProviderFactory.OnServerRequestFinishCallback() {
            @Override
            public void onRequestOk() {
                MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome();
                requestVtmMapReInitBmpLayers();
                // onDone runs only on success; an error only shows a toast.
                if (onDone != null) onUi(onDone);
            }

            @Override
            public void onRequestError() {
                showToast(R.string.noNetworkAvailable, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Writes the NMEA sentences of the path to a text file in the export folder.
     */
    public File exportPathNMEAData(Path p, PathManagerActivity.ExportFileWorker worker) {
        // The file name is the path name followed by "_nmea.txt".
        File f = IOUtils.getInstance().getExportFile(p.getName() + "_nmea.txt");
        if (f == null) return null;
        try (DataOutputStream out = new DataOutputStream(IOUtils.getFOS(f, false))) {
            // Only NMEA records are written, so a path without them gives an empty file.
            for (BaseRec e : p.getAllEvents())
                if (e instanceof RecordNmea)
                    ((RecordNmea) e).writePlainBytesAsTextLine(out);
        } catch (IOException e) {
            Log.d(LOG_TAG, "NMEA export failed", e);
            // Null both when no export file is given and when writing fails.
            return null;
        }
        return f;
    }

    /**
     * A PNG thumbnail of the path, drawn on the map when withMap, else as a plain line.
     */
    public byte[] createThumb(Path p, boolean withMap) {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Without a path, records or the main screen there is no thumbnail.
        if (p == null || p.getCount() == 0 || act == null) return null;
        if (!withMap && !BaseApp.isUiThread()) {
            // a view can only be built on the UI thread: the import's task waits for it there
            FutureTask<byte[]> thumb = new FutureTask<>(() -> createThumb(p, false));
            // The calling thread waits on get until the main thread has drawn; there the nested
            // call skips this branch.
            onUi(thumb);
            try {
                return thumb.get();
            } catch (Exception e) {
                return null;
            }
        }
        try {
            int size = act.getResources().getDimensionPixelSize(R.dimen.preference_thumbnail_size);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            if (withMap) {
                com.ixvolor.gpslogger.tasks.NavImageRenderer.initRenderer(_dataLoggerService);
                com.ixvolor.gpslogger.view.OpenMapDataPanel renderer = com.ixvolor.gpslogger.tasks.NavImageRenderer.getRenderer();
                if (renderer == null) return null;
                // The shared renderer is locked while it draws.
                synchronized (renderer) {
                    renderer.createThumb(bmp, p, true);
                }
            } else {
                new PathPanel(act, null, 0).createThumbBlackAndWhite(bmp, p, p.isImported());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Throwable t) {
            Log.d(LOG_TAG, "thumbnail failed", t);
            return null;
        }
    }

    /**
     * Uploads the recorded path to Strava, as a commute when it starts or ends at a commute
     * location.
     */
    public void uploadPathToStravaAfterLoggingStopped(Path p, Executor executor) {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // The upload needs the main screen and a saved file.
        if (act == null || p == null || p.getFileOnDeviceStorage() == null) return;
        new com.ixvolor.gpslogger.tasks.GpslActAutoUploadToStrava(act, executor, p.getFileOnDeviceStorage(), p.isCommute()).executeOnExecutor(executor);
    }

    /**
     * Starting at -1 makes the first Home Assistant send due with the first fix.
     */
    private long shareNextTs = -1, haNextTs = -1, emergencyMoveTs = -1;
    private Record emergencyMoveRec = null;

    /**
     * After each live location: Home Assistant gets it every period while recording, or always
     * when sharing is permanent; while recording the location is shared by e-mail, text message
     * and URL every period from the start time on, and a recording that has not moved the minimum
     * distance within the emergency time raises the emergency alert, sent after the countdown of
     * its cancel dialog when that is on, else at once and then told on the main screen. Times are
     * the fixes' own.
     */
    private void shareAndAlert(Record rec) {
        long now = rec.tStamp;
        // With a period of 60,000 ms, a fix at t sends and the next send comes with the first fix
        // at or after t+60,000 ms.
        if (p_haSharePeriod > -1 && (isLoggingMode() || isHomeAssistantShareActive()) && now >= haNextTs) {
            haNextTs = now + p_haSharePeriod;
            HomeAssistantGateway.sendLocation(rec);
        }
        // E-mail, message and URL sharing and the alert work only while recording.
        if (state != STATE_LOGGING && state != STATE_PAUSED) return;
        if (p_sharePeriod > -1 && now >= shareNextTs) {
            shareNextTs = now + p_sharePeriod;
            sendLocationShareAsEmail(rec);
            sendLocationShareAsAMsg(rec);
            sendLocationShareToUrl(rec, null);
        }
        if (p_emergencyPeriod <= 0) return;
        // A fix more than the minimum distance from the reference moves the reference and restarts
        // the timer.
        if (emergencyMoveRec == null || rec.getFastDistance(emergencyMoveRec, false) > p_emergencyMinDistance) {
            emergencyMoveRec = rec;
            emergencyMoveTs = now;
        } else if (emergencyMoveTs > 0 && now - emergencyMoveTs >= p_emergencyPeriod) {
            emergencyMoveTs = -1;
            final Runnable alert = () -> sendEmergencyAlert(rec);
            final GPSLoggerActivity act = _mcpGuiUpdateCallback;
            if (act != null && _prefs.getBoolean(R.string.PKEY_EMERGENCY_SHOWCANCEL, R.string.DVAL_EMERGENCY_SHOWCANCEL))
                onUi(() -> act.showEmergencyAlertCancelDialog(startAlarm(), alert));
            else AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // Sent in the background, then the screen tells the user on the main thread.
                alert.run();
                final GPSLoggerActivity main = _mcpGuiUpdateCallback;
                if (main != null) onUi(main::showEmergencyAlertWasSentDialog);
            });
        }
    }

    private MediaPlayer startAlarm() {
        try {
            // The player of the default alarm sound goes to the cancel dialog; null when it cannot
            // be created.
            MediaPlayer mp = MediaPlayer.create(ctx(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (mp != null) mp.start();
            return mp;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void sendEmergencyAlert(Record r) {
        String to = _prefs.getString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, R.string.DVAL_EMERGENCY_EMAIL_RECIPIENTS);
        // Nothing is sent without recipients.
        if (to == null || to.trim().length() == 0) return;
        // Runs on the calling thread; the body is the set text, the record's text and the app's
        // suffix.
        GMailGateway.sendMail(_prefs.getString(R.string.PKEY_EMERGENCY_SUBJECT, R.string.DVAL_EMERGENCY_SUBJECT),
                _prefs.getString(R.string.PKEY_EMERGENCY_BODY, R.string.DVAL_EMERGENCY_BODY) + "\n" + r.toString()
                        + "\n" + ctx().getString(R.string.emergencyMsgSuffix), to);
    }

    private String shareText(Record r) {
        return _prefs.getString(R.string.PKEY_SHARELOC_BODY, R.string.DVAL_SHARELOC_BODY) + "\n" + r.toString();
    }

    public void sendLocationShareAsEmail(final Record r) {
        final String to = _prefs.getString(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS, R.string.DVAL_SHARELOC_EMAIL_RECIPIENTS);
        // Nothing is sent without a record or recipients.
        if (r == null || to == null || to.trim().length() == 0) return;
        final String subject = _prefs.getString(R.string.PKEY_SHARELOC_SUBJECT, R.string.DVAL_SHARELOC_SUBJECT);
        // Sent on the thread pool, because the send blocks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> GMailGateway.sendMail(subject, shareText(r), to));
    }

    /**
     * Hands the location text with the configured recipient to the system's share sheet.
     */
    public void sendLocationShareAsAMsg(Record r) {
        String to = _prefs.getString(R.string.PKEY_SHARELOC_AMSG_RECIPIENT, R.string.DVAL_SHARELOC_AMSG_RECIPIENT);
        if (r == null || to == null || to.trim().length() == 0) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText(r));
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        try {
            // The app context has no task of its own, so the chooser needs FLAG_ACTIVITY_NEW_TASK.
            ctx().startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            Log.d(LOG_TAG, "no app to share with", e);
        }
    }

    /**
     * Calls the configured URL with the position as query parameters; onDone runs after the
     * answer.
     */
    public void sendLocationShareToUrl(Record r, final Runnable onDone) {
        String url = _prefs.getString(R.string.PKEY_SHARELOC_URL, R.string.DVAL_SHARELOC_URL);
        // Only http and https URLs are called.
        if (r == null || url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        // A URL with a query gets "&lat=…" added, one without gets "?lat=…".
        String full = url + (url.contains("?") ? "&" : "?") + "lat=" + r.getLatitude() + "&lon=" + r.getLongitude()
                + "&alt=" + r.getAlt() + "&speed=" + r.getSpeed() + "&ts=" + r.tStamp;
        OkHttpClientFactory.getClient().newCall(new Request.Builder().url(full).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on the HTTP client's thread; onDone is not called.
                showToast(R.string.sharelocurlnotvalid, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed unread; any answer counts as done.
                response.close();
                if (onDone != null) onDone.run();
            }
        });
    }

    // ===========================================================
    // Gmail access token
    // ===========================================================

    public void invalidateGMailToken() {
        String token = _prefs.getString(R.string.PKEY_GMAILTOKEN, null);
        // The old token is also dropped from the account manager's cache.
        if (token != null)
            AccountManager.get(ctx()).invalidateAuthToken("com.google", token);
        _prefs.removeString(R.string.PKEY_GMAILTOKEN);
        _prefs.removeString(R.string.PKEY_GMAILEXPIRETIME);
    }

    /**
     * Asks the Google account chosen in the settings for a token that may send mail; onToken runs
     * in the background once it is stored.
     */
    public void updateGMailToken(Activity activity, final Runnable onToken) {
        String user = _prefs.getString(R.string.PKEY_GMAILUSER, "");
        Account account = null;
        for (Account a : AccountManager.get(ctx()).getAccountsByType("com.google"))
            if (a.name.equalsIgnoreCase(user)) account = a;
        if (account == null) {
            showToast(R.string.needGMailToken, Toast.LENGTH_LONG);
            return;
        }
        AccountManager.get(ctx()).getAuthToken(account, "oauth2:https://www.googleapis.com/auth/gmail.send", null, activity, future -> {
            try {
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                // No token means nothing stored and nothing run.
                if (token == null) return;
                _prefs.setString(R.string.PKEY_GMAILTOKEN, token);
                // Counted as valid for 3,000,000 ms, which is 50 minutes, from now.
                _prefs.setString(R.string.PKEY_GMAILEXPIRETIME, "" + (getCurrentTimestamp() + 3000 * 1000L));
                // The stored device ID lets a later check notice a device change.
                _prefs.setString(R.string.PKEY_GMAILTOKEN_DEVICEID, BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken());
                // onToken runs on the thread pool after the token is stored.
                if (onToken != null) AsyncTask.THREAD_POOL_EXECUTOR.execute(onToken);
            } catch (Exception e) {
                Log.d(LOG_TAG, "no Gmail token", e);
                showToast(R.string.needGMailToken, Toast.LENGTH_LONG);
            }
        }, null);
    }

    /**
     * Runs task in the background with a valid token, fetching one first when needed; onError
     * runs when there is no account.
     */
    public void checkGMailTokenAndRun(Activity activity, Runnable task, Runnable onError) {
        String token = _prefs.getString(R.string.PKEY_GMAILTOKEN, null);
        long expire = 0;
        try {
            // A missing or unreadable expiry counts as 0, so the token is treated as expired.
            expire = Long.parseLong(_prefs.getString(R.string.PKEY_GMAILEXPIRETIME, "0"));
        } catch (NumberFormatException ignore) {
        }
        // A token still valid runs the task at once.
        if (token != null && token.length() > 0 && expire > getCurrentTimestamp()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        } else if (_prefs.getString(R.string.PKEY_GMAILUSER, "").length() > 0) {
            // An expired token is dropped and a new one fetched, and the task runs after it.
            invalidateGMailToken();
            updateGMailToken(activity, task);
        } else if (activity instanceof SettingsActivity) {
            // no account yet: the user chooses one, and the token for it is fetched then
            ((SettingsActivity) activity).initGMailTokenRequest(task);
        } else if (onError != null) {
            // Only then does the caller learn that there is no account.
            onUi(onError);
        }
    }

    // ===========================================================
    // Simulation
    // ===========================================================

    /**
     * Replays p as live locations, in its own timing.
     */
    public void simulate(final Path p) {
        // Starting a simulation ends any earlier one.
        stopSim();
        final ArrayList<Record> all = p.getRecords2();
        if (all.size() < 2) return;
        Thread t = new Thread(() -> {
            long prevTs = all.get(0).tStamp;
            for (Record r : all) {
                // The loop ends once stopSim or a newer simulation has replaced this thread.
                if (Thread.currentThread() != simThread) return;
                try {
                    // Waits the gap to the previous record, 0 to 10,000 ms: times 0, 2,000 and
                    // 30,000 wait 0, 2,000 and 10,000 ms.
                    Thread.sleep(Math.max(0, Math.min(10000, r.tStamp - prevTs)));
                } catch (InterruptedException e) {
                    return;
                }
                prevTs = r.tStamp;
                Record live = r.clone();
                // Each copy carries the current time, so it is handled like a fresh fix.
                live.setTimestampForInternalUseOnly(getCurrentTimestamp());
                newLocationRecordReceived(live, true, true);
            }
            simThread = null;
        }, "Simulation");
        simThread = t;
        t.start();
    }

    public void stopSim() {
        Thread t = simThread;
        simThread = null;
        // The interrupt wakes a sleeping simulation, which then returns.
        if (t != null) t.interrupt();
    }

    // ===========================================================
    // Speech and the D-Fly buttons
    // ===========================================================

    public void reinitTTS() {
        TTSPlayBack.shutdownTTS();
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        // Speech is set up again only with the main screen present.
        if (act != null) TTSPlayBack.init(act);
    }

    public void dFlyCancelAnyTTS() {
        TTSPlayBack.stopSpeaking();
    }

    /**
     * A D-Fly button: channels 0-3 of the Di2 unit are channels 1-4 of the settings.
     */
    public void dFlyAction(int index, int clickType) {
        // The main screen is passed on as it is, possibly null.
        Di2DFly.triggerAction(index + 1, clickType, _mcpGuiUpdateCallback);
    }

    /**
     * A short acknowledgement tone for a D-Fly action that gives no speech of its own.
     */
    public void dFlyActionNotify() {
        // Created on first use and kept; volume 80 of 100 on the notification stream.
        if (dFlyTone == null) dFlyTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        dFlyTone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
    }

    private ToneGenerator dFlyTone;

    public void dFlyActionNoActionNotify() {
        speak(0, 0, ctx().getString(R.string.speech_no_dfly_action_configured));
    }

    /**
     * Reset by startLoggingInt; -1 means no sector announced in this recording.
     */
    private long lastSectorTs = -1;
    private double lastSectorDist = 0;

    /**
     * Speaks the distance and time since the last sector announcement.
     */
    public void dFlySectorNotification() {
        Record r = _currentRecord;
        if (!isLoggingMode() || r == null) {
            speak(0, 0, ctx().getString(R.string.speech_dfly_not_recording));
            return;
        }
        // The first announcement counts from the start: after distances 10,000 and then 12,500 the
        // second says 2,500.
        long since = lastSectorTs < 0 ? r.getDeltaTimeFromStart() : r.getDeltaTimeFromStart() - lastSectorTs;
        double dist = r.getDeltaDistanceFromStart() - lastSectorDist;
        lastSectorTs = r.getDeltaTimeFromStart();
        lastSectorDist = r.getDeltaDistanceFromStart();
        speak(0, 0, _prefs.getLocalizer().distance2pForSpeech(dist, true) + " " + Formatter.getInstance().durationForSpeech(since, ctx()));
    }

    public void dFlyMarkNewLap() {
        if (!recording()) {
            speak(0, 0, ctx().getString(R.string.speech_dfly_not_recording));
            return;
        }
        long now = getCurrentTimestamp();
        // Two lap markers 1 ms apart mark the lap change at this moment.
        RecordLAPMARKER on = new RecordLAPMARKER(now - 1, true), off = new RecordLAPMARKER(now, false);
        synchronized (this) {
            _thePath.addNewRecordPAUSE(on);
            _thePath.addNewRecordPAUSE(off);
            // Written to the path and the file under the lock, like other records.
            persist(on);
            persist(off);
        }
        speak(0, 0, ctx().getString(R.string.speech_dfly_new_lap));
    }

    public void dFlyNextNaviNotification() {
        CurrentDirectionRecordInfo info = getCurrentDirectionRecord();
        Record cur = _currentRecord;
        // Needs a navigation path, a place to head for and a location.
        if (navPath == null || !info.hasLocation() || cur == null) {
            speak(0, 0, ctx().getString(R.string.speech_dfly_no_nav_path_loaded));
            return;
        }
        // Only a turn is named; a plain path point gives just the distance.
        String what = info.isTurnByTurn ? TurnInfo.getTTSInfo(ctx(), info.directionRec.getName()) : "";
        speak(0, 0, ctx().getString(R.string.speech_next_turn_in) + " "
                + _prefs.getLocalizer().distance2pForSpeech(info.directionRec.getFastDistance(cur, false), true) + " " + what);
    }

    public void dFlyNextView() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::nextView);
    }

    public void dFlyPrevView() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::prevView);
    }

    /**
     * Speaks the distance, time and speed of the recording.
     */
    public void dFlyDataNotification() {
        Record r = _currentRecord;
        if (r == null) return;
        com.ixvolor.gpslogger.dimension.Localizer loc = _prefs.getLocalizer();
        // Speed is left out when it is NaN.
        speak(0, 0, loc.distance2pForSpeech(r.getDeltaDistanceFromStart(), true) + " "
                + Formatter.getInstance().durationForSpeech(r.getDeltaTimeFromStart(), ctx()) + " "
                + (Double.isNaN(r.getSpeed()) ? "" : loc.speed2pForSpeech(r.getSpeed(), ctx())));
    }

    public void dFlyDisplayOn() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::ensureBacklightOn);
    }

    public void dFlyDisplayOff() {
        GPSLoggerActivity act = _mcpGuiUpdateCallback;
        if (act != null) onUi(act::ensureBacklightOff);
    }

    public void dFlyMarkLocation(int channel) {
        // Marking needs a running, unpaused recording.
        if (!recording()) {
            speak(0, 0, ctx().getString(R.string.speech_dfly_not_recording));
            return;
        }
        // The next recorded location gets this name.
        setNextRecordName("D-Fly " + channel + " " + Formatter.getInstance().sdf.format(new Date()));
        speak(0, 0, ctx().getString(R.string.speech_dfly_location_marked));
    }

    public void dFlySaveLocation(int channel) {
        // Falls back to the last fix when nothing is shown.
        Record r = _currentRecord != null ? _currentRecord : iLastGpsRecord;
        if (r == null) return;
        // A copy, so naming it does not rename the shown record.
        saveRecord(r.clone(), "D-Fly " + channel + " " + Formatter.getInstance().sdf.format(new Date()));
        speak(0, 0, ctx().getString(R.string.speech_dfly_location_saved));
    }
}
