/*
 * Shared base for the app's screens. It registers the resumed screen with the application object
 * and clears it again on destroy. It manages a full wake lock that turns the backlight on, and
 * posts a release of that lock five seconds after creation. On the BlackBerry path it also holds a
 * partial lock. It keeps the window's keep-screen-on flag in step with a boolean, asks for storage
 * permissions through a confirm dialog on API 23 to 32, shows one progress dialog at a time from
 * any thread, and opens a share chooser.
 */
package com.ixvolor;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.GenericProgressSimple;

public class BaseActivity extends AppCompatActivity {


    private static final String FLAVOR_PLAYSTORE = "storeplay";
    private static final String FLAVOR_FDROIDSTORE = "storefdroid";

    /**
     * Reports true regardless of build or device state.
     */
    public static boolean isPlayStoreFLAVOR() {
        return true;
    }

    private static final String LOG_TAG = "BaseActivity";

    public static final String AUTOSTART = "autostartJustStart";
    public static final String AUTOSTART_LOGGING = "autostartLogging";
    public static final String TERMINATE_APP = "terminateApp";
    public static final String STOP_LOGGING = "stopLogging";
    public static final String TTS_SHUTUP = "shutTheFuckUp";
    public static final String NOGPSFIXARRIVED = "noGpsFixArrived";
    public static final String ISREINITDATALOGGER = "isReInitGpsDataLogger";
    public static final String LOCATIONMANAGER = "locationManagerMode";

    /**
     * Request code handed to requestPermissions, so the calling activity's permission-result
     * callback can match the answer against this value.
     */
    public static final int FILESYSTEM_PERM_CHECK = 963246;
    /**
     * Returns true when no request is needed: below API 23 there are no runtime permissions, and
     * from API 33 the check is skipped. Within that range, a missing read or write permission
     * shows a confirm dialog and returns false at once. The request itself happens later in the
     * confirm callback, so callers must react in their permission-result handler, not on the
     * return value.
     */
    public static boolean checkFileSystemAccessPermission(final Activity activity) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)) {
            final boolean read = (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            final boolean write = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if ((!read) || (!write)) {
                GenericConfirm.getInstance().Confirm(activity, activity.getString(R.string.permTitle),
                        activity.getString(R.string.permMsgREAD_EXTERNAL_STORAGE),
                        activity.getString(R.string.permBtnOk),
                        activity.getString(android.R.string.cancel),
                        () -> {
                            // Asks only for what is still missing: read granted and write denied
                            // reaches the last branch and requests write alone. The read and write
                            // flags were captured at check time, not when the button is pressed.
                            if ((!read) && (!write)) {
                                activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILESYSTEM_PERM_CHECK);
                            } else if (!read) {
                                activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, FILESYSTEM_PERM_CHECK);
                            } else if (!write) {
                                activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILESYSTEM_PERM_CHECK);
                            }
                        },
                        () -> showPermissionError(activity, R.string.permMsg_EXTERNAL_STORAGE_ERR), false, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Info dialog whose OK action only writes a debug log line.
     */
    public static void showPermissionError(final Activity activity, final int resId) {
        GenericConfirm.getInstance().Info(activity, R.string.permTitle, resId, () -> Log.d("BAK+RES", "OK"));
    }

    /**
     * Mirrors whether setAlwaysOn has set FLAG_KEEP_SCREEN_ON, so the window flag is added or
     * cleared only on an actual change.
     */
    private boolean alwaysOn = false;

    protected GPSLoggerApp mMyApp;

    protected Handler mHandler;

    /**
     * Releases the backlight lock taken in wakeFromLock; any throwable is swallowed, including the
     * NullPointerException a missing lock would cause.
     */
    private Runnable wakeUpRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                wl.release();
            } catch (Throwable e) { }
        }
    };

    /**
     * Unregisters only if the application still points at this screen, so a newer screen that
     * already registered itself in its own onResume is left in place.
     */
    private void clearReferences() {
        if (this.equals(mMyApp.getCurrentActivity())){
            mMyApp.setCurrentActivity(null);
        }
    }

    private PowerManager pm = null;
    /**
     * Full wake lock used for the backlight; it is created lazily and replaced when no longer
     * held.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Partial wake lock used only on the BlackBerry path, released in onDestroy.
     */
    private PowerManager.WakeLock rimWl = null;

    private KeyguardManager km;

    private GenericProgressSimple progress = null;


    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable e) {}
    }

    @Override
    protected void onDestroy() {
        // Teardown order: drop the keep-screen-on flag, release and forget the backlight lock,
        // release the partial lock if held, then unregister before calling super.
        this.setAlwaysOn(false);
        this.resetBacklightTimer();
        if ((rimWl != null) && rimWl.isHeld()) rimWl.release();
        this.clearReferences();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable e) {}
        // Runs on every resume, so the application's current activity is whichever screen came to
        // the foreground last.
        mMyApp.setCurrentActivity(this);
        if (mHandler == null) {
            mHandler = BaseApp.getHandler();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mMyApp must be set here because onResume and onDestroy use it without a null check; the
        // cast requires the application object to be a GPSLoggerApp.
        mMyApp = (GPSLoggerApp)this.getApplicationContext();
        if (mHandler == null) {
            mHandler = BaseApp.getHandler();
        }
        wakeFromLock();
        if (BaseApp.isBlackBerry) {
            rimBackground();
        }
    }

    public void setAlwaysOn(final boolean yes) {
        if (!yes) {
            if (this.alwaysOn) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.alwaysOn = false;
            }
        } else {
            if (!this.alwaysOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.alwaysOn = true;
            }
        }
    }

    /**
     * Acquires the full lock with no timeout, then schedules its release; without a handler the
     * lock stays held until resetBacklightTimer or ensureBacklightOff runs.
     */
    protected void wakeFromLock() {
        this.ensureBacklightOn();
        if (mHandler != null) {
            mHandler.postDelayed(wakeUpRunnable, 5000);
        }
    }

    /**
     * Chooses the check by API level: 26 and up uses the helper class, 16 to 25 asks
     * KeyguardManager, and anything older reports unlocked.
     */
    protected boolean isInLockState(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return BaseActivityLockCheckerApi26.isInLockStateApi26(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return checkLockedApi16();
        }
        return false;
    }

    /**
     * Unlike ensureBacklightOff, this also drops the reference, so the next ensureBacklightOn
     * builds a fresh lock.
     */
    public void resetBacklightTimer() {
        if (wl != null) {
            if (wl.isHeld()) wl.release();
            wl = null;
        }
    }

    public void ensureBacklightOff() {
        // Releases the lock only when one is held, so no new lock is acquired here.
        if ((wl != null) && wl.isHeld()) {
            wl.release();
        }
    }

    public void ensureBacklightOn() {
        ensureBacklightOnInt(-1);
    }

    /**
     * Timed variant: the lock releases itself after the given time, so 10000 keeps the screen lit
     * for ten seconds.
     */
    public void ensureBacklightOnFor(final int milliSeconds) {
        ensureBacklightOnInt(milliSeconds);
    }

    /**
     * A value of -1 means an untimed acquire, and any value of 0 or more becomes a timeout. The
     * lock-state checks at the start run only for their side effects; their results are ignored.
     * With reference counting off, repeated acquires do not stack, and a single release frees the
     * lock.
     */
    private void ensureBacklightOnInt(final int milliSeconds) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BaseActivityLockCheckerApi26.checkLockedApi26(this, false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            checkLockedApi16();
        }
        if (pm == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if ((wl == null) || (!wl.isHeld())) {
            try {
                // The tag prefixes nanoTime, so each new lock gets its own tag.
                // ACQUIRE_CAUSES_WAKEUP switches the screen on at acquire, and ON_AFTER_RELEASE
                // keeps it lit briefly after release.
                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, System.nanoTime() + BaseActivity.class.getSimpleName());
                wl.setReferenceCounted(false);
            } catch (Exception e) { }
        }

        if (milliSeconds > -1) {
            wl.acquire(milliSeconds);
        } else {
            wl.acquire();
        }
    }

    /**
     * Keeps the CPU running through a partial lock with no timeout; it is only released in
     * onDestroy.
     */
    private void rimBackground() {
        if (pm == null) {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if ((rimWl == null) || (!rimWl.isHeld())) {
            try {
                rimWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, System.nanoTime() + BaseActivity.class.getSimpleName());
                rimWl.setReferenceCounted(false);
            } catch (Exception e) { }
        }
        rimWl.acquire();
    }


    /**
     * Caches the KeyguardManager on first use; any failure is reported as unlocked.
     */
    @SuppressWarnings("deprecation")
    private boolean checkLockedApi16() {
        try {
            if (km == null) {
                km = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
            }
            return km.isKeyguardLocked();
        } catch (Throwable t) {}
        return false;
    }

    /**
     * Callable from any thread; off the UI thread the work is posted with runOnUiThread.
     */
    public void showProgress(final CharSequence title, final CharSequence message, final Runnable onCancel) {
        if (BaseApp.isUiThread()) {
            showProgressInt(title, message, onCancel);
        } else {
            runOnUiThread(() -> showProgressInt(title, message, onCancel));
        }
    }

    /**
     * Does nothing when no dialog exists; a null title or message leaves that part unchanged.
     */
    public void updateProgressTitleAndMsg(final CharSequence title, final CharSequence msg) {
        try {
            if (progress != null) {
                runOnUiThread(() -> {
                    try {
                        if (title != null) progress.setTitle(title);
                        if (msg != null) progress.setMessage(msg);
                    } catch (Throwable e) {}
                });
            }
        } catch (Throwable e) {}
    }

    /**
     * Skipped while the activity is finishing. Any earlier dialog is dismissed first, so at most
     * one is shown. Cancelling is allowed only when an onCancel action is given.
     */
    private void showProgressInt(final CharSequence title, final CharSequence message, final Runnable onCancel) {
        if (!this.isFinishing()) {
            try {
                hideProgressInt();
                progress = new GenericProgressSimple(this);
                progress.setCancelable(onCancel != null);
                progress.setRunOnCanel(onCancel);
                progress.setTitle(title);
                progress.setMessage(message);
                progress.show();
            } catch (Throwable e) { }
        }
    }

    public void hideProgress() {
        if (BaseApp.isUiThread()) {
            hideProgressInt();
        } else {
            runOnUiThread(() -> hideProgressInt());
        }
    }

    /**
     * Hides and dismisses only a dialog that is showing; the progress reference itself is kept.
     */
    private void hideProgressInt() {
        try {
            if ((progress != null) && progress.isShowing()) {
                progress.hide();
                progress.dismiss();
            }
        } catch (Throwable e) { }
    }

    /**
     * uuid must be non-null, since it is upper-cased on the caller's thread before the hop to the
     * UI thread. The link built from it is sent as plain text through a chooser titled with the
     * path's name. Any failure is reported with the out-of-memory toast.
     */
    public void showShare(final String uuid, final Path path) {
        final String fUuid = uuid.toUpperCase();
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, "https://www.gpslogger.example/appsrv/gpsl/index.html?uuid=" + fUuid);
                    intent.setType("text/plain");
                    BaseActivity.this.startActivity(Intent.createChooser(intent, String.format(BaseActivity.this.getResources().getString(R.string.pm_shareDialogTitle), path.getName())));
                } catch (Throwable e) {
                    try {
                        Toast.makeText(BaseActivity.this, R.string.outOfMemory, Toast.LENGTH_LONG).show();
                    } catch (Throwable e2) {}
                }

            }
        });
    }

    /**
     * Exceptions from restoring fragments are logged at debug level instead of crashing the
     * screen.
     */
    @Override
    protected void onResumeFragments() {
        try {
            super.onResumeFragments();
        } catch (Exception e) {
            Log.d(LOG_TAG, "", e);
        }
    }

    /**
     * Exceptions from the default back handling are logged at debug level rather than propagated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            Log.d(LOG_TAG, "", e);
        }
    }

    /**
     * Sends a down and then an up event for the menu key through an input connection bound to the
     * given view, as if the key had been pressed.
     */
    protected void openOptionsMenu(final View view) {
        // simulate a press and release of the menu key
        BaseInputConnection baseInputConnection = new BaseInputConnection(view, true);
        baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

}
