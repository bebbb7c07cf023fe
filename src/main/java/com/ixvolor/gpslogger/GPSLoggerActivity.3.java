package com.ixvolor.gpslogger;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.BaseActivityLockCheckerApi26;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.PathSimulation;
import com.ixvolor.gpslogger.gui.GenericProgressSimple;
import com.ixvolor.gpslogger.io.HomeAssistantGateway;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.tasks.GpslActMapReload;
import com.ixvolor.gpslogger.tasks.GpslActSavePath;
import com.ixvolor.gpslogger.tts.TTSData;
import com.ixvolor.gpslogger.tts.TTSMsg;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity. Menu commands are routed here, and it listens for shared preference changes so
 * the layout can follow profile and setting changes.
 */
public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AutoHideOverlay lNavOverlayContainer = null;
    public boolean mNightMode = false;
    public boolean mStatusBarVisible = true;
    public boolean mSubView1Visible = false, mSubView2Visible = false;
    private static String STATE_KEY_SUBVIEW01VISIBLE, STATE_KEY_SUBVIEW02VISIBLE;
    private GPSLoggerCore _logger = null;

    /**
     * One shared Preferences instance. Profile switches below write to it and read it back in the
     * same call.
     */
    private final Preferences _prefs = Preferences.getInstance();

    @SuppressWarnings("FieldCanBeLocal")
    private HashMap<String, Integer> mSubMenuItemIdToMapKey = null;

    /**
     * Time at which the last submenu was opened from the options menu.
     */
    private long subMenuOpenedTs = 0;
    /**
     * Volatile, so a write here is seen by any other thread that reads this flag.
     */
    private volatile boolean keepOptionsPanel;
    private MyViewPager[] mViewPagerContainer;
    /**
     * Set whenever a profile switch changes settings, so the layout is rebuilt later.
     */
    private boolean mNeedToRelayoutCauseOfPrefChanges;
    private boolean iStoreNightModeStateInBundle;

    /**
     * Checkable items are routed by group id (98 selects a profile, 99 selects a map provider).
     * All other items are routed by item id. Each handled id returns true; unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choosing a leaf item ends the options panel, but opening a submenu only records when it
        // happened, so the panel stays.
        if (item.getSubMenu() == null) {
            keepOptionsPanel = false;
        } else {
            subMenuOpenedTs = System.currentTimeMillis();
        }

        if (item.isCheckable()) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 98: {  // profile selected
                    // The GPS need flag and the active device list are captured before the switch,
                    // so they can be compared with the new profile's values afterwards.
                    final boolean wasActive = _prefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS);
                    // ANT+ and Bluetooth LE devices are merged into one list, so a change in
                    // either one counts.
                    final ArrayList<String> activeDevices = _prefs.getAntPlusDeviceList();
                    activeDevices.addAll(_prefs.getBluetoothLeDeviceList());
                    final int itemId2 = item.getItemId();
                    // Profile item ids start at 20000. 20000 selects the default profile, and
                    // 20000 + n + 1 selects list entry n. For example, 20003 selects
                    // profiles.get(2). An id beyond the current list size throws.
                    switch (itemId2 - 20000) {
                        case 0:
                            // The marker string is passed as it stands to select the default
                            // profile.
                            _prefs.setProfileSelected("µ@µDEFAULTµ@µ");
                            setTitle(R.string.app_name);
                            break;
                        default:
                            final ArrayList<String> profiles = _prefs.getPrefProfileList();
                            final String neu = profiles.get(itemId2 - 20001);
                            _prefs.setProfileSelected(neu);
                            setTitle(neu);
                            break;
                    }
                    final boolean isActiveNew = _prefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS);
                    // If GPS need flipped, the logger is reinitialised. When GPS is no longer
                    // needed, the current record is cleared first, so no stale fix survives.
                    if (isActiveNew != wasActive) {
                        if (!isActiveNew) {
                            _logger._currentRecord = null;
                        }
                        _logger.callGpsReInit();
                        mNeedToRelayoutCauseOfPrefChanges = true;
                        SettingsUtils.resetPrefsInApp();
                    } else {
                        final ArrayList<String> activeDevicesNew = _prefs.getAntPlusDeviceList();
                        activeDevicesNew.addAll(_prefs.getBluetoothLeDeviceList());
                        // If the device count differs, the logger is reinitialised. With equal
                        // counts, each new device is looked up in the old list, and the first one
                        // missing triggers a reinit.
                        if (activeDevicesNew.size() != activeDevices.size()) {
                            _logger.callGpsReInit();
                            mNeedToRelayoutCauseOfPrefChanges = true;
                            SettingsUtils.resetPrefsInApp();
                        } else {
                            for (final String device : activeDevicesNew) {
                                if (!activeDevices.contains(device)) {
                                    _logger.callGpsReInit();
                                    mNeedToRelayoutCauseOfPrefChanges = true;
                                    SettingsUtils.resetPrefsInApp();
                                    return true;
                                }
                            }
                            // Same devices as before, so there is no reinit. Only the relayout and
                            // the preference reset happen.
                            mNeedToRelayoutCauseOfPrefChanges = true;
                            SettingsUtils.resetPrefsInApp();
                            return true;
                        }
                    }
                    return true;
                }
                case 99: {  // map provider selected
                    final int itemId = item.getItemId();
                    // This is a linear search from provider key to menu item id. The first key
                    // whose id matches is applied. If none matches, the provider stays unchanged.
                    for (final String provider : mSubMenuItemIdToMapKey.keySet()) {
                        if (itemId == mSubMenuItemIdToMapKey.get(provider)) {
                            // The provider key is stored before the reset and repaint, so both use
                            // the new source.
                            MapTileProviderFactory.getInstance().setMapDataProviderKey(provider);
                            resetAfterOpenMapDataProviderChange();
                            repaintViews();
                            break;
                        }
                    }
                    return super.onContextItemSelected(item);
                }
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            final int itemId = item.getItemId();
            switch (itemId) {
                case 50:
                    if (_logger != null) {
                        resetViewMode();
                    }
                    return true;
                case 51:  // reset nav target
                    if (_logger != null) {
                        _logger.resetNavPath();
                        lNavOverlayContainer.setVisibility(View.GONE);
                    }
                    return true;
                case 112: { // insert nav ref point
                    if (_logger != null) {
                        // Instantiate an AlertDialog.Builder with its constructor
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // Add the turn directions
                        final CharSequence[] dirs = {getText(R.string.navInstert_turn_cont), getText(R.string.navInstert_turn_r),
                                getText(R.string.navInstert_turn_slr), getText(R.string.navInstert_turn_shr),
                                getText(R.string.navInstert_turn_l), getText(R.string.navInstert_turn_sll),
                                getText(R.string.navInstert_turn_shl), getText(R.string.navInstert_turn_uturn)};
                        // The listener's index follows the order of the dirs array. Codes 0 to 7
                        // below must stay aligned with that array.
                        builder.setTitle(getText(R.string.navInstertTitle))
                            .setItems(dirs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                String res = null;
                                switch (which) {
                                    case 0:
                                        res = "@TI_C";
                                        break;
                                    case 1:
                                        res = "@TI_RIGHT";
                                        break;
                                    case 2:
                                        res = "@TI_TSLR";
                                        break;
                                    case 3:
                                        res = "@TI_TSHR";
                                        break;
                                    case 4:
                                        res = "@TI_LEFT";
                                        break;
                                    case 5:
                                        res = "@TI_TSLL";
                                        break;
                                    case 6:
                                        res = "@TI_TSHL";
                                        break;
                                    case 7:
                                        res = "@TI_TU";
                                        break;
                                }

                                // The 'which' argument contains the index position
                                // of the selected item
                                if (res != null) {
                                    // The code is stored as the name of the current record. Turn
                                    // instructions are then rebuilt, so the path reflects the
                                    // inserted point.
                                    _logger._currentRecord.setName(res);
                                    if (_logger._thePath != null) {
                                        _logger._thePath.regenerateTurnInstructions();
                                    }
                                    repaintViews();
                                }
                            }
                        });
                        builder.setCancelable(true);
                        builder.setNegativeButton(android.R.string.cancel, null);

                        // Create the AlertDialog object and show it
                        try {
                            // Any failure while showing the dialog is ignored. The menu item still
                            // counts as handled.
                            builder.create().show();
                        } catch (final Throwable e) {
                            // ignore
                        }
                    }
                    return true;
                }
                case 300:  // di2 setup
                    di2SetupStep01WizzardStart(true);
                    return true;
                case 303:  // rowing machine
                    rowingSetupStep01WizzardStart(true);
                    return true;
                case 301:  // treadmill setup
                    if (_prefs.isTreadmillAvailable()) {
                        showTreadmillUsageInfo();
                    } else {
                        tMillSetupStep01WizzardStart(true);
                    }
                    return true;
                case 302:  // UUID setup
                    uuidSetupStep01WizzardStart(true);
                    return true;
                case 5302:
                    // Loads a simulated path for the treadmill controller, then starts the
                    // controller.
                    final Path demoPathDAM = new PathSimulation("00000001AMSTERDAM").getSimPath();
                    _logger.setPath(demoPathDAM);
                    // continues like 5007: start the treadmill controller
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().start();
                    }
                    return true;
                case 5304:
                    final PathSimulation simRot = new PathSimulation("00000002EMS");
                    // The position saved by item 5303 is passed in before the simulated path is
                    // taken, so the rowing simulation can continue from it.
                    simRot.checkAndSkip(Preferences.getInstance().loadLastRowingSimulationAsRecord());
                    final Path demoPathRot = simRot.getSimPath();
                    _logger.setPath(demoPathRot);
                    return true;
                case 5303:
                    if (_logger._currentRecord != null) {
                        // Only runs when a current record exists. It saves that record as the
                        // rowing simulation position, together with the default simulation path.
                        Preferences.getInstance().saveLastRowingSimulationPosition(_logger._currentRecord, getString(R.string.DVAL_ROWINGSIM_SIMPATH));
                    }
                    return true;
                case 5305:
                    return true;
                case 5306:
                    return true;
                case 8:
                case 9:
                    startOrStopLoggingService();
                    return true;
                case 10: // reg. handle sub viewer click
                    // Persistence gets the visibility from before the toggle. The flag flips
                    // afterwards, and then the layout is rebuilt.
                    handleSubViewPersistence(mSubView1Visible, 1, STATE_KEY_SUBVIEW01VISIBLE);
                    mSubView1Visible = !mSubView1Visible;
                    relayoutAfterSubviewChange();
                    return true;
                case 15: // reg. handle sub viewer click
                    handleSubViewPersistence(mSubView2Visible, 2, STATE_KEY_SUBVIEW02VISIBLE);
                    mSubView2Visible = !mSubView2Visible;
                    relayoutAfterSubviewChange();
                    return true;
                case 20:
                    exitApp();
                    return true;
                case 22:
                    reinitTTS();
                    return true;
                case 5300:
                    // Every controller call is guarded twice: it runs only on API 18 and above,
                    // and only when a controller exists. Otherwise the item is a no-op that still
                    // returns true.
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().setGradeMinus();
                    }
                    return true;
                case 5301:
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().setGradePlus();
                    }
                    return true;
                case 5007:
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().start();
                    }
                    return true;
                case 5008:
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().stop();
                    }
                    return true;
                case 5200:
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().setSpeedMinus();
                    }
                    return true;
                case 5201:
                    if (_logger.getTMC() != null && Build.VERSION.SDK_INT >= 18) {
                        _logger.getTMC().setSpeedPlus();
                    }
                    return true;
                case 70:
                    // The assignment flips the field, and the new value is passed on.
                    setStatusBarVisibility(mStatusBarVisible = !mStatusBarVisible);
                    return true;
                case 80:
                    if (_logger != null) {
                        _logger.bringMeBackNow();
                    }
                    return true;
                case 40:
                    openSettings();
                    return true;
                case 0:
                    showDebugLog();
                    return true;
                case 1:
                    DataLogger.debugForceACrash = true;
                    return true;
                case 60:
                    // This flag is set before the mode changes, so the night mode state is kept in
                    // the saved bundle.
                    iStoreNightModeStateInBundle = true;
                    setNightMode(mNightMode = !mNightMode);
                    return true;
                case 11:
                    togglePause();
                    return true;
                case 25:
                case 26:
                    openPathManager();
                    return true;
                case 27:
                    openLocationManager();
                    return true;
                case 32:
                    if (_logger != null) {
                        // A map view is searched in this order: main pager 0, then pager 1 if sub
                        // view 1 is visible, then pager 2 if sub view 2 is visible. The first
                        // OpenMapDataPanel or VtmMapView found supplies the bounds.
                        AbstractBaseView mapView = mViewPagerContainer[0].getActiveBaseView();
                        double displayLatLonDim[] = null;
                        if (mapView instanceof OpenMapDataPanel) {
                            displayLatLonDim = ((OpenMapDataPanel) mapView).getDisplayLatLonDim();
                        } else {
                            if (mapView instanceof VtmMapView) {
                                displayLatLonDim = ((VtmMapView) mapView).getDisplayLatLonDim();
                            } else {
                                mapView = mViewPagerContainer[1].getActiveBaseView();
                                if (mSubView1Visible && mapView instanceof OpenMapDataPanel) {
                                    displayLatLonDim = ((OpenMapDataPanel) mapView).getDisplayLatLonDim();
                                } else if (mSubView1Visible && mapView instanceof VtmMapView) {
                                    displayLatLonDim = ((VtmMapView) mapView).getDisplayLatLonDim();
                                } else {
                                    mapView = mViewPagerContainer[2].getActiveBaseView();
                                    if (mSubView2Visible && mapView instanceof OpenMapDataPanel) {
                                        displayLatLonDim = ((OpenMapDataPanel) mapView).getDisplayLatLonDim();
                                    } else if (mSubView2Visible && mapView instanceof VtmMapView) {
                                        displayLatLonDim = ((VtmMapView) mapView).getDisplayLatLonDim();
                                    }
                                }
                            }
                        }
                        if (displayLatLonDim != null) {
                            // The bounds are passed pairwise swapped: index 1 before 0, and 3
                            // before 2.
                            final double dist = Dist.distanceV2(displayLatLonDim[1], displayLatLonDim[0], displayLatLonDim[3], displayLatLonDim[2]);
                            // The limit is 60 * 1000 = 60000, in the units distanceV2 returns.
                            // Larger areas only show a toast with the measured distance and the
                            // limit.
                            if (dist > 60 * 1000.) {
                                Toast.makeText(this, getString(R.string.omdBulkDownloadToLarge,
                                    _prefs.getLocalizer().distance2p(dist), _prefs.getLocalizer().distance2p(60 * 1000.)), Toast.LENGTH_LONG).show();
                            } else {
                                // The area key is the four bound values in index order 0 to 3,
                                // joined by "@µ@".
                                startBulkDownload(displayLatLonDim[0] + "@µ@" + displayLatLonDim[1]
                                    + "@µ@" + displayLatLonDim[2] + "@µ@" + displayLatLonDim[3]);
                            }
                        }
                    }
                    return true;
                case 100:
                    if (_logger != null) {
                        _logger.flattenPath();
                    }
                    return true;
                case 110:
                    if (_logger != null) {
                        _logger.removeCurrentRecord();
                    }
                    return true;
                case 111:
                    if (_logger != null) {
                        _logger._currentRecord.setName(null);
                        if (_logger._thePath != null) {
                            _logger._thePath.regenerateTurnInstructions();
                        }
                        repaintViews();
                    }
                    return true;
                case 113:
                    if (_logger != null) {
                        _logger.removeAll(true);
                    }
                    return true;
                case 114:
                    if (_logger != null) {
                        _logger.removeAll(false);
                    }
                    return true;
                case 120:
                    if (_logger != null) {
                        final GenericProgressSimple progress = new GenericProgressSimple(this);
                        // The save task is started with the progress dialog as its parameter,
                        // before the title and message are set. The dialog cannot be cancelled,
                        // and a failure to show it is ignored.
                        new GpslActSavePath(_logger, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, progress);
                        progress.setCancelable(false);
                        progress.setTitle(getText(R.string.savingPathT));
                        progress.setMessage(getText(R.string.savingPathMsg));
                        try {
                            progress.show();
                        } catch (final Throwable e) {
                            // ignore
                        }
                    }
                    return true;
                case 130:
                    markLocation();
                    return true;
                case 140:
                    // Saving a location needs a current record. Without one, nothing happens.
                    if (_logger._currentRecord != null) {
                        saveLocation();
                    }
                    return true;
                case 30:
                    if (_logger == null) {
                        return true;
                    }
                    // Without a logger, the item does nothing but still counts as handled.
                    _logger.startOMDUpdate(null, this);
                    return true;
                case 29:
                    // The first visible pager with an active map data panel wins, in pager order
                    // 0, 1, 2. Sub views only count while they are visible.
                    if (mViewPagerContainer != null) {
                        OpenMapDataPanel active = null;
                        if (mViewPagerContainer[0].isOpenMapDataPanelActive() && mViewPagerContainer[0].getOpenMapDataPanel() != null) {
                            active = mViewPagerContainer[0].getOpenMapDataPanel();
                        } else if (mSubView1Visible && mViewPagerContainer[1].isOpenMapDataPanelActive() && mViewPagerContainer[1].getOpenMapDataPanel() != null) {
                            active = mViewPagerContainer[1].getOpenMapDataPanel();
                        } else if (mSubView2Visible && mViewPagerContainer[2].isOpenMapDataPanelActive() && mViewPagerContainer[2].getOpenMapDataPanel() != null) {
                            active = mViewPagerContainer[2].getOpenMapDataPanel();
                        }
                        if (active != null) {
                            // The serial executor runs map reloads one after another. Path saving
                            // above uses the thread pool instead.
                            new GpslActMapReload().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, active);
                        }
                    }
                    return true;
                case 2:
                    debugForceACrash();
                    return true;
                case 5:
                    Path.runTests();
                    return true;
                case 90:
                    final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the display string of the current record to the clipboard, then
                    // confirms with a toast.
                    final String str = _logger.getDisplayStringOfCurrentRecord(true, false);
                    final ClipData clip = ClipData.newPlainText(getText(R.string.clipdata), str);
                    cm.setPrimaryClip(clip);
                    Toast.makeText(this, getText(R.string.addtoClipboard), Toast.LENGTH_LONG).show();
                    return true;
                case 150:
                    sharePath();
                    return true;
                case 151:
                    _logger.uploadPathToStravaAfterLoggingStopped(_logger._thePath, AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                case 152:
                    _logger.stopSim();
                    return true;
                case 3:
                    // Playback needs API 21. On older versions the item does nothing.
                    if (Build.VERSION.SDK_INT >= 21) {
                        final ArrayList<TTSMsg> tm = new ArrayList<>();
                        tm.add(new TTSMsg(_prefs.getString(R.string.PKEY_PACENOTIFYSOUND, R.string.DVAL_PACENOTIFYSOUND)));
                        // The second message is queued after the notify sound message, and both go
                        // through the low priority repeat queue.
                        tm.add(new TTSMsg(850, "Das geht aber ganz gut"));
                        new TTSPlayBack(_logger._dataLoggerService, TTSData.lowPrioWithRepeat(tm));
                    }
                    return true;
                case 4:
                    if (Build.VERSION.SDK_INT >= 21) {
                        final ArrayList<TTSMsg> tm = new ArrayList<>();
                        tm.add(new TTSMsg(_prefs.getString(R.string.PKEY_PACENOTIFYSOUND, R.string.DVAL_PACENOTIFYSOUND)));
                        tm.add(new TTSMsg(850, "Der Zweite satz muss auch noch gehen"));
                        new TTSPlayBack(_logger._dataLoggerService, TTSData.lowPrioWithRepeat(tm));
                    }
                    return true;
                case 5308:
                    HomeAssistantGateway.auth(null, R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN);
                    return true;
                case 5309:
                    HomeAssistantGateway.sendLocation(GPSLoggerCore.getInstance()._currentRecord);
                    return true;
                case 6:
                    // On API 26 and above, the dedicated checker is used. On API 16 to 25, the
                    // keyguard dismiss flag is added instead, and after 250 ms a toast is shown if
                    // the screen is still locked.
                    if (Build.VERSION.SDK_INT >= 26) {
                        BaseActivityLockCheckerApi26.checkLockedApi26(this, true);
                    } else if (Build.VERSION.SDK_INT >= 16) {
                        try {
                            // A failure while adding the flag is ignored, so the delayed check
                            // still runs.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        } catch (final Throwable t) {
                            // ignore
                        }
                        mHandler.postDelayed(() -> {
                            if (isInLockState()) {
                                mHandler.post(() -> {
                                    Toast.makeText(this, getString(R.string.unlockfailed), Toast.LENGTH_LONG).show();
                                });
                            }
                        }, 250);
                    }
                    return true;
            }
            // Item ids not listed above fall through to the superclass.
            return super.onContextItemSelected(item);
        }
    }
}
