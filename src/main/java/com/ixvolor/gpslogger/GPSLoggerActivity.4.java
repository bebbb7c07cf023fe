package com.ixvolor.gpslogger;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.io.HttpService;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.tasks.GpslActSharePath;
import com.ixvolor.gpslogger.view.GPSLoggerView;
import java.util.ArrayList;
import java.util.List;

public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * forwards the results of the background download service
     */
    private static class DownloadResultReceiver extends ResultReceiver {
        /**
         * This stays null until setReceiver, and results arriving before that are dropped.
         */
        private Receiver mReceiver;

        /**
         * Create a new ResultReceiver to receive results.
         *
         * @param handler handler of receiving thread
         */
        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        public void setReceiver(Receiver receiver) {
            mReceiver = receiver;
        }

        public interface Receiver {
            /**
             * The activity treats the result code as a string resource id and passes it to
             * getText().
             */
            void onReceiveResult(int strId, Bundle resultData);
        }

        /**
         * method to receive the results from the background service task
         *
         * @param resultCode code of the result
         * @param resultData result data
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Any Throwable from the receiver is discarded, so it never reaches the ResultReceiver
            // dispatch.
            if (mReceiver != null) {
                try {
                    mReceiver.onReceiveResult(resultCode, resultData);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * navigation bar
     */
    LinearLayout lNavBar = null;

    /**
     * action bar
     */
    public MyActionBarWrapper lActionBarWrapper = null;

    /**
     * auto hide the main control overlay
     */
    private boolean mAutoHideMainControl = false;

    /**
     * keep the action bar instead of the overlays
     */
    private boolean mKeepActionBar = false;

    /**
     * current fore- and background colors
     */
    private int fColor = 0;
    private int bColor = 0;

    /**
     * container
     */
    private LinearLayout lScreen = null;

    /**
     * container
     */
    private FrameLayout lApp = null;

    /**
     * themeable buttons
     */
    private ArrayList<ImageButton> vImageButtons = null;

    /**
     * status line
     */
    public TextView vTextlogStatus = null;

    /**
     * displays current night mode
     */
    public boolean mNightMode = false;

    /**
     * status Bar visibility
     */
    public boolean mStatusBarVisible = true;

    /**
     * main control
     */
    private AutoHideOverlay lOverlayTopRight = null;

    /**
     * top left overlay (holds the map type button)
     */
    private AutoHideOverlay lOverlayTopLeft = null;

    /**
     * pause info
     */
    private RelativeLayout lOverlayPauseInfo = null;

    /**
     * pause info
     */
    private TextView lOverlayPauseInfoText = null;

    /**
     * Pause Button
     */
    private ImageButton vOverlayPause = null;

    /**
     * mainMenu
     */
    private Menu vMenu;

    /**
     * pulsing animation of the pause icon
     */
    private ObjectAnimator pauseAnim = null;

    /**
     * display debug log
     */
    private void showDebugLog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        List<Object> vDebugLogList = new ArrayList<>();
        for (GPSLoggerCore.DebugLogMsg vLogEntry : GPSLoggerCore._debugLogContainer) {
            String[] vLogMsgItems = vLogEntry.parts();
            StringBuffer vStrbuf = new StringBuffer();
            // Each line is built as "[h]p0 (p1)[i]p2". For example, parts {"A","B","C"} give "[h]A
            // (B)[i]C". parts() must return at least three elements.
            vStrbuf.append("[h]").append(vLogMsgItems[0]).append(" (").append(vLogMsgItems[1]).append(")").append("[i]").append(vLogMsgItems[2]);
            vDebugLogList.add(new TextLineViewProvider.SimpleFormatedContent(vStrbuf.toString()));
        }
        View viewDebugLog = TextLineViewProvider.getView(GPSLoggerActivity.this, vDebugLogList);
        viewDebugLog.setPadding(10, 5, 10, 5);

        // now configure the AlertDialog
        alertDialog.setTitle("DEBUG-LOG");
        // The dialog is not cancelable, so only the OK button closes it.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no actions
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setView(viewDebugLog);
        alertDialog.show();
    }

    /**
     * starts the background bulk download of map data,
     * the result is shown as toast
     */
    public void startBulkDownload(String bulkData) {
        // Results arrive on mHandler's thread. The toast is still posted via runOnUiThread, so it
        // appears on the UI thread whatever handler is given.
        DownloadResultReceiver receiver = new DownloadResultReceiver(mHandler);
        receiver.setReceiver(new DownloadResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int strId, Bundle resultData) {
                try {
                    GPSLoggerActivity.this.runOnUiThread(() ->
                            Toast.makeText(GPSLoggerActivity.this, GPSLoggerActivity.this.getText(strId), Toast.LENGTH_LONG).show());
                } catch (Throwable e) {
                }
            }
        });
        Intent intent = new Intent(this, HttpService.class);
        intent.setPackage(getPackageName());
        intent.putExtra("receiver", receiver);
        // The bulk data is stored before the service starts, because the intent carries only the
        // receiver.
        _prefs.setOMDBulkDownloadData(bulkData);
        try {
            // Any Throwable from startService, such as the IllegalStateException newer Android
            // versions throw for background starts, is dropped without a toast.
            startService(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * just a ref
     */
    private GPSLoggerCore _logger = null;

    private final Preferences _prefs = Preferences.getInstance();

    /**
     * lets the pause icon pulse while paused
     */
    private void togglePauseAnimation() {
        // logging state 2: paused
        boolean toPause = _logger.getLoggingState() == 2;

        Drawable od = null;
        // Unless the action bar is kept, the drawable comes from the overlay pause button. When it
        // is kept, it comes from menu item 11. If that source is missing, only the pause info
        // overlay is updated.
        if (!mKeepActionBar) {
            if (vOverlayPause != null && vOverlayPause.getDrawable() != null) {
                od = vOverlayPause.getDrawable();
            }
        } else {
            if (vMenu != null) {
                MenuItem item = vMenu.findItem(11);
                if (item != null) {
                    od = item.getIcon();
                }
            }
        }
        if (od != null) {
            if (toPause) {
                // Alpha runs from 255 down to 63 in 1500 ms and back again without end, so one
                // full pulse takes 3 s.
                pauseAnim = ObjectAnimator.ofInt(od, "alpha", 0xFF, 0x3F);
                pauseAnim.setDuration(1500);
                pauseAnim.setRepeatCount(ObjectAnimator.INFINITE);
                pauseAnim.setRepeatMode(ObjectAnimator.REVERSE);
                pauseAnim.setInterpolator(new AccelerateInterpolator());
                pauseAnim.start();
            } else {
                if (pauseAnim != null) {
                    pauseAnim.end();
                }
                // Opacity is set to 255 directly, so the icon ends fully opaque wherever the
                // animator was stopped.
                od.setAlpha(255);
            }
        }
        // pause info overlay
        if (lOverlayPauseInfo != null) {
            // The pause info overlay shows only while paused and when _p_foolProofPause is set.
            if (toPause && _logger._p_foolProofPause) {
                lOverlayPauseInfo.setVisibility(View.VISIBLE);
            } else {
                lOverlayPauseInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * called by the logger core after pause was toggled
     */
    public void onTogglePauseInLoggerCore() {
        // This may be called from any thread. The UI work runs directly on the UI thread and is
        // posted otherwise, so both branches must stay alike.
        if (BaseApp.isUiThread()) {
            togglePauseAnimation();
            if (_logger._currentRecord != null) {
                setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));
            }
            repaintViews();
        } else {
            GPSLoggerActivity.this.runOnUiThread(() -> {
                togglePauseAnimation();
                if (_logger._currentRecord != null) {
                    setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));
                }
                repaintViews();
            });
        }
    }

    private void startOrStopLoggingService() {
        if (_logger.isLoggingMode()) {
            // the current log was completed now
            _logger.stopRec(false, null, getStopRunnable(), this);
        } else {
            // If the background location check fails, nothing is started here.
            if (GPSLoggerActivity.this.checkRequiredPermissionBackgroundLocation()) {
                startLogging(false);
            }
        }
    }

    /**
     * runnable to be called after a stop
     * used via startOrStopLoggingService() and callStopRunnable()
     */
    protected Runnable getStopRunnable() {
        // The runnable touches views and must run on the UI thread; callStopRunnable posts it
        // there.
        return () -> {
            // update view
            if (_logger != null && _logger._currentRecord != null) {
                setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));
            }
            // lNavBar must be non-null here. The bar reappears only if it is hidden and the path
            // has a nonzero getTsCount().
            if ((lNavBar.getVisibility() == View.GONE) &&
                    (_logger != null && _logger._thePath != null && _logger._thePath.getTsCount() > 0)) {
                lNavBar.setVisibility(View.VISIBLE);
                initNavBar(_logger._thePath);
            }
            if (vMenu != null) {
                MenuItem item = vMenu.findItem(150);
                if (item != null) {
                    item.setVisible(true);
                }
                item = vMenu.findItem(151);
                if (item != null) {
                    item.setVisible(true);
                }
            }
            // show the action bar again
            showActionBar();
        };
    }

    public void callStopRunnable() {
        GPSLoggerActivity.this.runOnUiThread(this.getStopRunnable());
    }

    private void startLogging(boolean bginit) {
        if (!bginit && _logger.isViewingMode() && _logger._thePath != null) {
            Record last = _logger._thePath.getLastRecord();
            if (last != null && _logger.iLastGpsRecord != null) {
                double d = last.getDistance(_logger.iLastGpsRecord, false);
                // A viewed path whose last record is less than 1000 from the last GPS record
                // raises an append-or-new question. If bginit is true, the question is never
                // asked.
                if (d < 1000f) {
                    GenericConfirm.getInstance().Confirm(this,
                            getString(R.string.appendOrNewTitle),
                            getString(R.string.appendOrNewTitleMsg),
                            getString(R.string.appendOrNewTitleBtnAppend),
                            getString(R.string.appendOrNewTitleBtnNew), new Runnable() {
                                @Override
                                public void run() {
                                    _logger.appendRec(false, getStartRunnable(), GPSLoggerActivity.this);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    _logger.startRec(false, null, getStartRunnable(), GPSLoggerActivity.this);
                                }
                            }, true, false);
                    // The start is left to the chosen dialog button, so nothing more is started
                    // here.
                    return;
                }
            }
        }
        _logger.startRec(false, null, getStartRunnable(), GPSLoggerActivity.this);
    }

    /**
     * runnable to be called after a start
     * used via startLogging() (after optional confirmation when appending/new)
     * and callStartRunnable()
     */
    protected Runnable getStartRunnable() {
        // This mirrors getStopRunnable. It hides the nav bar and menu items 150 and 151, then
        // replays the current record into the view.
        return () -> {
            // update view
            // hide navbar if needed
            if ((lNavBar.getVisibility() == View.VISIBLE)) {
                lNavBar.setVisibility(View.GONE);
            }
            if (vMenu != null) {
                MenuItem item = vMenu.findItem(150);
                if (item != null) {
                    item.setVisible(false);
                }
                item = vMenu.findItem(151);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            hideActionBar();
            if (_logger != null && _logger._currentRecord != null) {
                newLocationRecordReceived(_logger._currentRecord);
            }
        };
    }

    public void callStartRunnable() {
        GPSLoggerActivity.this.runOnUiThread(this.getStartRunnable());
    }

    /**
     * shares the current path, if it is long enough and a network is available
     */
    private void sharePath() {
        // Without a logger, a path, or at least one record, nothing happens.
        if (_logger == null || _logger._thePath == null || _logger._thePath.getCount() <= 0) {
            return;
        }
        Path path = _logger._thePath;
        if (path.isShared()) {
            showShare(path.getUUID(), path);
        } else {
            // getUUID() is called here only for its effect, and its result is dropped. The path is
            // then saved. This happens before the length check, so short paths are saved too.
            if (!path.hasGenUUID()) {
                path.getUUID();
                _logger.savePathAfterNewUUIDWasSet(_logger._thePath);
            }
            // Sharing is refused below 20 records or below 100 delta distance from start. For
            // example, 25 records with a last delta of 80 are refused.
            if (path.getCount() < 20 || path.getLastRecord().getDeltaDistanceFromStart() < 100) {
                _logger.showToast(getText(R.string.pathIsToShortForSharing), Toast.LENGTH_LONG);
                return;
            }
            GPSLoggerApp app = (GPSLoggerApp) getApplication();
            if (GPSLoggerApp.isNetworkAvailable) {
                showProgress(
                        getText(R.string.sharingPathProgressTitle),
                        getText(R.string.sharingPathProgressMsg),
                        null);
                // execute
                (new GpslActSharePath(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            } else {
                _logger.showToast(getText(R.string.noNetworkAvailable), Toast.LENGTH_LONG);
            }
        }
    }

    private void saveLocation() {
        GenericConfirm.getInstance().Input(GPSLoggerActivity.this,
                R.string.saveLocationTitle,
                new GenericConfirm.GenricConfirmInputConsumer() {
                    // This stays null unless setData receives a String, and then run() does
                    // nothing.
                    private String inputData = null;

                    @Override
                    public void setData(Object data) {
                        if (data instanceof String) {
                            inputData = (String) data;
                        }
                    }

                    @Override
                    public void run() {
                        if (inputData != null) {
                            Record record = _logger._currentRecord;
                            if (record != null) {
                                record.setName(inputData);
                                _logger.saveRecord(record, null);
                                Toast.makeText(GPSLoggerActivity.this, getText(R.string.saveLocationOk), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },
                null, ""
        );
    }

    private void markLocation() {
        // check now
        CharSequence error = null;
        // logging state 3: viewing
        if (_logger.getLoggingState() == 3) {
            error = getText(R.string.markLocationNotInViewMode);
        } else {
            if (_logger._currentRecord == null) {
                error = getText(R.string.markLocationNoLocation);
            }
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // just continue
        GenericConfirm.getInstance().Input(GPSLoggerActivity.this,
                "",
                "",
                new GenericConfirm.GenricConfirmInputConsumer() {
                    private String inputData = null;

                    @Override
                    public void setData(Object data) {
                        if (data instanceof String) {
                            inputData = (String) data;
                        }
                    }

                    // In state 1 this returns the path's last record, otherwise the current
                    // record. run() calls it only in state 3.
                    public Record getRecord() {
                        // logging state 1: logging
                        if (_logger.getLoggingState() == 1) {
                            // append to existing path
                            return _logger._thePath.getLastRecord();
                        } else {
                            // not append to path, but put into record only
                            return _logger._currentRecord;
                        }
                    }

                    @Override
                    public void run() {
                        if (inputData != null && _logger._thePath != null) {
                            // The state is read again on confirmation. Only states 3 and 1 act;
                            // any other state ignores the input.
                            int loggingState = _logger.getLoggingState();
                            // in view mode, the path is saved
                            if (loggingState == 3) {
                                Record record = getRecord();
                                if (record != null) {
                                    record.setName(inputData);
                                    _logger.savePathAfterSetARecordNameInViewMode();
                                }
                            } else if (loggingState == 1) {
                                // While logging, the name goes to the next record instead of an
                                // existing one.
                                _logger.setNextRecordName(inputData);
                            }
                        }
                    }
                },
                null, ""
        );
    }

    /**
     * enables or disables the map type button of the top left overlay
     */
    private void enableMapToggleButton(boolean enabled) {
        // Only direct children are searched, and the search stops at the first child with the map
        // type id.
        int childCount = lOverlayTopLeft.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = lOverlayTopLeft.getChildAt(i);
            if (child.getId() == R.id.vOverlayMapType) {
                child.setEnabled(enabled);
                return;
            }
        }
    }

    private void toggleMapType() {
        // toggle map type and reset provider
        MapTileProviderFactory.getInstance().next();
        // The provider must be reset after next() and before the repaint, or the old provider's
        // data would be drawn.
        resetAfterOpenMapDataProviderChange();
        repaintViews();
    }

    private void togglePause() {
        if (_logger.isLoggingMode()) {
            _logger.togglePause(GPSLoggerActivity.this);
        }
    }

    private void showActionBar() {
        if (!mKeepActionBar) {
            // show ActionBar via GUI-Thread
            if (mHandler != null) {
                // The overlay switch is delayed by 250 ms. If the overlay does not exist yet, it
                // is tried once more 500 ms later, and no further.
                mHandler.postDelayed(() -> {
                    if (lActionBarWrapper != null && !lActionBarWrapper.isShowing()) {
                        lActionBarWrapper.show();
                    }
                    if (lOverlayTopRight != null) {
                        lOverlayTopRight.setVisibility(View.GONE);
                    } else if (mHandler != null) {
                        mHandler.postDelayed(() -> {
                            if (lOverlayTopRight != null) {
                                lOverlayTopRight.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                }, 250);
            }
        }
        if (vMenu != null) {
            String logAction = _logger.isLoggingMode() ? "Stop Logging" : "Start Logging";
            {
                // The results of findItem for ids 8, 9, 11 and 25 are not checked, so those items
                // must exist whenever vMenu is set.
                MenuItem item = vMenu.findItem(8);
                item.setTitle(logAction);
                item.setIcon(_logger.isLoggingMode() ? R.drawable.ic_media_stop : R.drawable.ic_menu_rec);
            }
            {
                MenuItem item = vMenu.findItem(9);
                item.setTitle(logAction);
            }
            {
                MenuItem item = vMenu.findItem(11);
                item.setVisible(false);
            }
            {
                MenuItem item = vMenu.findItem(25);
                item.setVisible(true);
            }
        }
    }

    /**
     * This mirrors showActionBar with opposite visibilities. With auto hide set, the overlay is
     * shown with a timeout instead of staying visible.
     */
    void hideActionBar() {
        if (!mKeepActionBar) { // hide ActionBar via GUI-Thread
            if (mHandler != null) {
                mHandler.postDelayed(() -> {
                    if (lActionBarWrapper != null && lActionBarWrapper.isShowing()) {
                        lActionBarWrapper.hide();
                    }
                    if (lOverlayTopRight != null) {
                        if (mAutoHideMainControl) {
                            lOverlayTopRight.showControlsWithTimeout();
                        } else {
                            lOverlayTopRight.setVisibility(View.VISIBLE);
                        }
                    } else if (mHandler != null) {
                        mHandler.postDelayed(() -> {
                            if (lOverlayTopRight != null) {
                                if (mAutoHideMainControl) {
                                    lOverlayTopRight.showControlsWithTimeout();
                                } else {
                                    lOverlayTopRight.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 500);
                    }
                }, 250);
            }
        }
        if (vMenu != null) {
            String logAction = _logger.isLoggingMode() ? "Stop Logging" : "Start Logging";
            {
                MenuItem item = vMenu.findItem(8);
                item.setTitle(logAction);
                item.setIcon(_logger.isLoggingMode() ? R.drawable.ic_media_stop : R.drawable.ic_menu_rec);
            }
            {
                MenuItem item = vMenu.findItem(9);
                item.setTitle(logAction);
            }
            {
                MenuItem item = vMenu.findItem(11);
                item.setVisible(true);
            }
            {
                MenuItem item = vMenu.findItem(25);
                item.setVisible(false);
            }
        }
    }

    /**
     * The flag is set on the calling thread, while the view change is posted to the UI thread.
     */
    public void setStatusBarVisibility(boolean isVisible) {
        mStatusBarVisible = isVisible;
        if (isVisible) {
            // Showing the status line clears the auto-hide marker and resets _p_statusHideLong to
            // 0.
            if (_logger != null && _logger._statusBarWasAutoHided) {
                _logger._statusBarWasAutoHided = false;
                _logger._p_statusHideLong = 0L;
            }
        }
        GPSLoggerActivity.this.runOnUiThread(() -> {
            if (isVisible) {
                vTextlogStatus.setVisibility(View.VISIBLE);
            } else {
                vTextlogStatus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This stays null until a theme pass meets at least one button, so the first such pass always
     * themes the buttons.
     */
    private Boolean mPrevNightMode = null;

    /**
     * applies the color theme to the status line, the overlays and the themeable buttons
     * and resets the font sizes of all views
     */
    public void setColorThemeAndBaseViewFontSize(int bColor, int fColor) {
        boolean vUseMapTransperency = _prefs.getBoolean(R.string.PKEY_STATUSASOVERLAY, R.string.DVAL_STATUSASOVERLAY);
        this.fColor = fColor;
        this.bColor = bColor;
        if (vTextlogStatus != null) {
            if (mNightMode) {
                if (vUseMapTransperency) {
                    // With the status shown as overlay, the background is translucent at alpha 92.
                    // At night it is light gray with the theme text color; by day it is dark gray
                    // with white text.
                    vTextlogStatus.setBackgroundColor(Color.argb(92, 215, 215, 215));
                } else {
                    vTextlogStatus.setBackgroundColor(this.bColor);
                }
                vTextlogStatus.setTextColor(this.fColor);
            } else {
                if (vUseMapTransperency) {
                    vTextlogStatus.setBackgroundColor(Color.argb(92, 40, 40, 40));
                    vTextlogStatus.setTextColor(Color.argb(255, 255, 255, 255));
                } else {
                    vTextlogStatus.setBackgroundColor(this.bColor);
                    vTextlogStatus.setTextColor(this.fColor);
                }
            }
        }
        if (lOverlayPauseInfoText != null) {
            // The pause text gets a shadow in the background color, with radius 16 and offset 15,
            // 13.
            lOverlayPauseInfoText.setShadowLayer(16, 15, 13, bColor);
            lOverlayPauseInfoText.setTextColor(fColor);
        }
        if (lApp != null) {
            lApp.setBackgroundColor(bColor);
        }
        if (lScreen != null) {
            lScreen.setBackgroundColor(bColor);
        }
        if (lNavBar != null) {
            // navbar
            if (Build.VERSION.SDK_INT >= 21) {
                lNavBar.setBackgroundColor(Color.parseColor("#263238"));
            } else {
                lNavBar.setBackgroundColor(Color.BLACK);
            }
        }
        // Buttons are themed again only when the night mode differs from the last themed mode. A
        // call that changes only the colors, with the same mode, does not re-tint the buttons.
        if (mPrevNightMode == null || mPrevNightMode != mNightMode) {
            Drawable btntranspbg = null;
            if (mNightMode) {
                // button background from the background color
                int bgc = Color.argb(96, Color.red(bColor), Color.green(bColor), Color.blue(bColor));
                // mutate() keeps the tint from spreading to other users of the shared resource
                // drawable.
                btntranspbg = AppCompatResources.getDrawable(this, R.drawable.mapbutton_background).mutate();
                DrawableCompat.setTint(btntranspbg, bgc);
            }
            // now create/set icons with new states
            int idx = 0;
            // vImageButtons must be non-null by the time this runs.
            for (ImageButton ib : vImageButtons) {
                if (mNightMode) {
                    Drawable d = ib.getDrawable();
                    if (d == null) {
                        // idx is the button's position in vImageButtons, so the order of that list
                        // matters to initThemeableButton.
                        initThemeableButton(idx, ib);
                        d = ib.getDrawable();
                    }
                    // In night mode all buttons share this one tinted background instance.
                    ib.setBackgroundDrawable(btntranspbg);
                    if (d != null) {
                        Drawable idi = d.mutate();
                        DrawableCompat.setTint(idi, this.fColor);
                        ib.setImageDrawable(idi);
                    }
                } else {
                    initThemeableButton(idx, ib);
                }
                idx += 1;
            }
            // remember the mode only once there are buttons to theme
            if (vImageButtons.size() > 0) {
                mPrevNightMode = mNightMode;
            }
        }
        if (vTextlogStatus != null) {
            // The text size of the status line becomes the base font size for every GPSLoggerView
            // instance.
            GPSLoggerView.resetFontSizesForAllInstances(vTextlogStatus.getTextSize());
        }
    }

}
