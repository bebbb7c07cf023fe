package com.ixvolor.gpslogger;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // -----------------------------------------------------------------------------------------------------
    // Member(s)
    // -----------------------------------------------------------------------------------------------------
    private Menu vMenu;

    private boolean mLockState = false;
    public MyActionBarWrapper lActionBarWrapper = null;

    public boolean mNightMode = false;
    public boolean mStatusBarVisible = true;
    public boolean mSubView1Visible = false;
    public boolean mSubView2Visible = false;


    private boolean mKeepActionBar = false;
    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();
    private final MapTileProviderFactory _mapfac = MapTileProviderFactory.getInstance();


    private HashMap<String, Integer> mSubMenuItemIdToMapKey = null;

    /**
     * Compared against System.currentTimeMillis, so it holds a time in milliseconds.
     */
    private long subMenuOpenedTs = 0;
    /**
     * Volatile, so a write to this flag is seen by reads on other threads.
     */
    private volatile boolean keepOptionsPanel = false;

    protected boolean mRefreshMapTypeSubMenu = false;

    @Override
    public boolean onCreateOptionsMenu(final Menu vMenu) {
        try {
            // A failure in the base class is ignored so this activity's items are still added.
            super.onCreateOptionsMenu(vMenu);
        } catch (Throwable tr) {
            // DO NOTHING
        }

        this.vMenu = vMenu;
        MenuItem item;

        // Unlock
        vMenu.add(0, 6, 0, R.string.menu_unlock);

        // Profiles
        vMenu.addSubMenu(0, 7, 0, R.string.menu_profiles);
        // Profiles start hidden; onPrepareOptionsMenu shows them when multiple profiles are
        // enabled.
        try {
            // Each item is set up in its own try, so a failure on one item does not stop the
            // remaining items from being added.
            item = vMenu.findItem(7);
            item.setVisible(false);
            if (lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable ex) {
            // DO NOTHING
        }

        vMenu.add(0, 11, 0, "DUMMY");
        try {
            item = vMenu.findItem(11);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item.setIcon(android.R.drawable.ic_media_pause);
            item.setVisible(false);
        } catch (Throwable ex) {
            // DO NOTHING
        }

        // Item 8 is pinned to the action bar and item 9 is its overflow twin; both start with the
        // start-logging title and icon.
        vMenu.add(0, 8, 0, R.string.menu_startlogging);
        try {
            item = vMenu.findItem(8);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item.setIcon(R.drawable.ic_menu_rec);
        } catch (Throwable ex) {
            // DO NOTHING
        }

        vMenu.add(0, 9, 0, R.string.menu_startlogging);
        item = vMenu.findItem(9);
        if (this.lActionBarWrapper != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        item.setIcon(R.drawable.ic_menu_rec);

        vMenu.add(0, 150, 0, R.string.pm_menu_share);
        try {
            item = vMenu.findItem(150);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        // Strava upload only when an access token is present
        if (_prefs.getStravaAccessToken()!=null) {
            vMenu.add(0, 151, 0, R.string.pm_menu_uploadStrava);
            try {
                item = vMenu.findItem(151);
                item.setVisible(false);
                if (this.lActionBarWrapper != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            } catch (Throwable tr) {
                // DO NOTHING
            }            
        }

        vMenu.add(0, 152, 0, R.string.menu_stopsim);
        try {
            item = vMenu.findItem(152);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 130, 0, R.string.menu_marklocation);
        try {
            item = vMenu.findItem(130);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 140, 0, R.string.menu_savelocation);
        try {
            item = vMenu.findItem(140);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }


        vMenu.add(0, 90, 0, R.string.menu_share);
        try {
            item = vMenu.findItem(90);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 100, 0, R.string.menu_smooth);
        try {
            item = vMenu.findItem(100);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 110, 0, R.string.menu_deletePoint);
        try {
            item = vMenu.findItem(110);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 113, 0, R.string.menu_deleteStart);
        try {
            item = vMenu.findItem(113);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 114, 0, R.string.menu_deleteEnd);
        try {
            item = vMenu.findItem(114);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }


        vMenu.add(0, 111, 0, R.string.menu_deleteNavPoint);
        try {
            item = vMenu.findItem(111);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 112, 0, R.string.menu_insertNavPoint);
        try {
            item = vMenu.findItem(112);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 120, 0, R.string.menu_save);
        try {
            item = vMenu.findItem(120);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        // Night Mode
        vMenu.add(0, 60, 0, this.getString(this.mNightMode ? R.string.menu_nightmodeDay : R.string.menu_nightmodeNight));
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(60);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // SubView1
        vMenu.add(0, 10, 0, this.getString(this.mSubView1Visible ? R.string.menu_hideSubView1 : R.string.menu_showSubView1));
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(10);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // SubView2
        vMenu.add(0, 15, 0, this.getString(this.mSubView2Visible ? R.string.menu_hideSubView2 : R.string.menu_showSubView2));
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(15);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // Status bar
        vMenu.add(0, 70, 0, R.string.menu_statusbarhide);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(70);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // Reload map
        vMenu.add(0, 29, 0, R.string.menu_reloadmap);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(29);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // Map type selection
        if (_mapfac.hasMultipleProviders()) {
            try {
                initMapTypeSubMenu(vMenu, null);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        } else {
            vMenu.add(0, 30, 0, R.string.menu_updateOMDProvider);
            if (this.lActionBarWrapper != null) {
                try {
                    item = vMenu.findItem(30);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } catch (Throwable tr) {
                    // DO NOTHING
                }
            }
        }

        vMenu.add(0, 32, 0, R.string.pm_menu_loadOMD);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(32);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        // Bring Me Back
        vMenu.add(0, 80, 0, R.string.menu_bringmeback);
        try {
            item = vMenu.findItem(80);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 25, 0, R.string.menu_openPathMan);
        try {
            item = vMenu.findItem(25);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item.setIcon(R.drawable.ic_menu_archive);
        } catch (Throwable ex) {
            // DO NOTHING
        }

        vMenu.add(0, 26, 0, R.string.menu_openPathMan);
        try {
            item = vMenu.findItem(26);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            item.setIcon(R.drawable.ic_menu_archive);
        } catch (Throwable ex) {
            // DO NOTHING
        }
        // Location
        vMenu.add(0, 27, 0, R.string.menu_openLocationMan);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(27);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        vMenu.add(0, 50, 0, R.string.menu_resetdata);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(50);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        vMenu.add(0, 51, 0, R.string.menu_resetnavpath);
        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(51);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        vMenu.add(0, 40, 0, this.getString(R.string.menu_settings));

        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(40);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }

        vMenu.add(0, 22, 0, R.string.menu_ttsreset);

        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(22);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }


        // The setup wizard submenu starts hidden; its entries are filled in by
        // onPrepareOptionsMenu.
        vMenu.addSubMenu(0, 21, 0, R.string.menu_setupwizz);

        try {
            item = vMenu.findItem(21);
            item.setVisible(false);
            if (this.lActionBarWrapper != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable tr) {
            // DO NOTHING
        }

        vMenu.add(0, 20, 0, R.string.menu_exit);

        if (this.lActionBarWrapper != null) {
            try {
                item = vMenu.findItem(20);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Throwable tr) {
                // DO NOTHING
            }
        }
        // Returning true makes the menu displayable.
        return true;
    }

    /**
     * Builds or refills the map type submenu from the user-enabled providers. Items go in group 99
     * as an exclusive checkable group, so at most one is checked. Passing a null SubMenu adds
     * submenu 31 to vMenu; passing an existing one clears and reuses it.
     */
    private void initMapTypeSubMenu(Menu vMenu, SubMenu menu) {
        final List<MapTileProvider> providers = _mapfac.getUserEnabledMapTileProviders();

        MenuItem item;

        if (menu == null) {
            menu = vMenu.addSubMenu(0, 31, 0, R.string.menu_selectMapType);
        } else {
            menu.clear();
        }

        final String activeMapProvider = _mapfac.getMapTileProviderKey();

        // A new map on every call, so ids from an earlier provider list never survive. A duplicate
        // provider key keeps only the id of its last occurrence.
        mSubMenuItemIdToMapKey = new HashMap<String, Integer>();

        int iCnt = 0;
        int iActv = -1;
        for (MapTileProvider snklMapProvider : providers) {
            final String sLabel = snklMapProvider.getDisplay();
            final String sKey = snklMapProvider.getKey();

            iCnt++;
            // map type item ids start above 10000
            final int iValue = iCnt + 10000;
            menu.add(99, iValue, 0, sLabel);

            // initialize the submenu
            if (this.lActionBarWrapper != null) {
                item = menu.findItem(iValue);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // initialize actual map
            if (sKey.equalsIgnoreCase(activeMapProvider)) {
                iActv = iValue;
            }

            mSubMenuItemIdToMapKey.put(sKey, iValue);
        }
        menu.setGroupCheckable(99, true, true);

        // iActv stays -1 when no provider matches the active key; in that case nothing is checked.
        if (iActv > 0) {
            item = menu.findItem(iActv);
            if (item != null) {
                item.setChecked(true);
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(final Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        if (this.keepOptionsPanel) {
            if (featureId == Window.FEATURE_OPTIONS_PANEL || featureId == Window.FEATURE_ACTION_BAR) {
                // The flag is cleared only when the panel closes more than 500 ms after
                // subMenuOpenedTs. For example, with the submenu opened at 1000 ms, a close at
                // 1400 keeps the flag and a close at 1600 clears it.
                if ((System.currentTimeMillis() - 500) > subMenuOpenedTs) {
                    this.keepOptionsPanel = false;
                }
            }
        }
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu vMenu) {
        // Everything below runs inside one try, so the first exception (a missing item id, a null
        // preference, an unmapped key) skips every later update in this pass. Items then keep
        // whatever visibility and titles they had before.
        try {
            super.onCreateOptionsMenu(vMenu);

            if (_prefs.isMultiProfile()) {
                String selectedProfile = _prefs.getProfileSelected();

                MenuItem menuItem = vMenu.findItem(7);
                menuItem.setVisible(true);

                SubMenu menu = menuItem.getSubMenu();

                if (menu != null) {
                    menu.clear();

                    // Profile items use group 98 and ids from 20000. The default entry is 20000,
                    // and listed profiles get 20001, 20002 and so on, in iterator order.
                    MenuItem defMenuItem = menu.add(98, 20000, 0, getString(R.string.pref18cat01DefName));

                    menuItem = null;
                    int i = 1;
                    // The default entry is checked only when the selected profile equals this
                    // exact marker string. Otherwise a listed profile is matched by name, ignoring
                    // case. If several names match, the last one wins, and if none match, nothing
                    // is checked.
                    if (selectedProfile.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")) {
                        menuItem = defMenuItem;
                    }

                    Iterator<String> profiles = _prefs.getPrefProfileList().iterator();
                    while (profiles.hasNext()) {
                        String profile = profiles.next();
                        final MenuItem profItem = menu.add(98, 20000 + i, 0, profile);
                        if (profile.equalsIgnoreCase(selectedProfile)) {
                            menuItem = profItem;
                        }
                        i++;
                    }
                    menu.setGroupCheckable(98, true, true);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            } else {
                vMenu.findItem(7).setVisible(false);
            }

            // show the settings wizz menu
            if (_prefs.isDi2BridgeEnabled() && _prefs.isTreadmillAvailable() && _prefs.getBoolean(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID) && _prefs.isRowerAvailable()) {
                vMenu.findItem(21).setVisible(false);
            } else {
                MenuItem menuItem = vMenu.findItem(21);
                menuItem.setVisible(true);

                SubMenu menu = menuItem.getSubMenu();

                if (menu != null) {
                    menu.clear();

                    // The UUID wizard entry needs Lollipop or later. Below that, if UUID scanning
                    // is the only missing feature, the submenu is shown but stays empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !_prefs.getBoolean(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID)) {
                        menu.add(97, 302, 0, getString(R.string.menu_uuidwizz));
                    }
                    if (!_prefs.isTreadmillAvailable()) {
                        menu.add(97, 301, 0, getString(R.string.menu_treadmillwizz));
                    }
                    if (!_prefs.isRowerAvailable()) {
                        menu.add(97, 303, 0, getString(R.string.menu_rowingwizz));
                    }

                    if (!_prefs.isDi2BridgeEnabled()) {
                        menu.add(97, 300, 0, getString(R.string.menu_di2wizz));
                    }
                }
            }

            vMenu.findItem(60).setTitle(this.mNightMode ? getString(R.string.menu_nightmodeDay) : getString(R.string.menu_nightmodeNight));
            vMenu.findItem(10).setTitle(this.mSubView1Visible ? getString(R.string.menu_hideSubView1) : getString(R.string.menu_showSubView1));
            vMenu.findItem(15).setTitle(this.mSubView2Visible ? getString(R.string.menu_hideSubView2) : getString(R.string.menu_showSubView2));

            // Toggles the visibility of the main menu item - START RECORDING
            final MenuItem startMenuItem = vMenu.findItem(8);
            final String sTitle = _logger.isLoggingMode() ? getString(R.string.menu_stoplogging) : getString(R.string.menu_startlogging);
            startMenuItem.setTitle(sTitle);
            startMenuItem.setIcon(_logger.isLoggingMode() ? R.drawable.ic_media_stop : R.drawable.ic_menu_rec);

            // With mKeepActionBar set, the record button stays in the action bar while locked but
            // is dimmed (alpha 128 of 255) and disabled. Without it, the button is hidden.
            if (mKeepActionBar) {
                if (mLockState) {
                    startMenuItem.getIcon().setAlpha(128);
                    startMenuItem.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startMenuItem.setTooltipText("Need to UNLOCK Device");
                    }
                } else {
                    startMenuItem.getIcon().setAlpha(255);
                    startMenuItem.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startMenuItem.setTooltipText("STOP Recording");
                    }
                }
            } else {
                startMenuItem.setVisible(!this.mLockState);
            }

            // Item 9 is the overflow copy of action-bar item 8. It takes the same start/stop title
            // and is hidden while locked.
            final MenuItem logStartMenuItem = vMenu.findItem(9);
            logStartMenuItem.setTitle(sTitle);
            logStartMenuItem.setVisible(!this.mLockState);

            vMenu.findItem(70).setTitle(this.mStatusBarVisible ? getString(R.string.menu_statusbarhide) : getString(R.string.menu_statusbarshow));
            vMenu.findItem(50).setVisible(_logger.isViewingMode());
            vMenu.findItem(51).setVisible(_logger.getNavigationPath() != null);

            final MenuItem selMapMenu = vMenu.findItem(31);
            if (isAnyMapViewVisible()) {
                if (selMapMenu != null) {
                    selMapMenu.setVisible(true);
                }

                // Loading map data (32) is offered only when the active provider is not rendered
                // via Mapsforge.
                vMenu.findItem(32).setVisible(!_mapfac.getMapTileProvider().doRenderViaMapsforge());

                if (_mapfac.hasMultipleProviders()) {
                    // The refresh request is consumed only when there is a menu to rebuild. With
                    // submenu 31 present, its items are replaced in place. If only the
                    // single-provider item 30 exists, it is swapped for a new submenu; this covers
                    // a provider list that grew after the menu was created. If neither exists, the
                    // flag stays set.
                    if (mRefreshMapTypeSubMenu) {
                        if (selMapMenu != null) {
                            initMapTypeSubMenu(vMenu, selMapMenu.getSubMenu());
                            mRefreshMapTypeSubMenu = false;
                        } else if (vMenu.findItem(30) != null) {
                            vMenu.removeItem(30);
                            initMapTypeSubMenu(vMenu, null);
                            mRefreshMapTypeSubMenu = false;
                        }
                    }

                    // The active provider key must be in mSubMenuItemIdToMapKey, which is filled
                    // only with user-enabled providers by initMapTypeSubMenu. An absent key makes
                    // get return null, and unboxing that throws into the outer catch. The lookup
                    // here is case-sensitive, while initMapTypeSubMenu matches the active key
                    // ignoring case.
                    MenuItem selItem = vMenu.findItem(mSubMenuItemIdToMapKey.get(_mapfac.getMapTileProviderKey()));
                    if (selItem != null) {
                        selItem.setChecked(true);
                    }
                }
            } else {
                if (selMapMenu != null) {
                    selMapMenu.setVisible(false);
                }

                vMenu.findItem(32).setVisible(false);
            }

            // While logging, Exit is hidden and Bring Me Back is shown. The TTS reset item appears
            // only when TTS is enabled both globally and in the active profile.
            if (_logger.isLoggingMode()) {
                vMenu.findItem(80).setVisible(true);
                if (_prefs.getTTSEnabled() && _prefs.getBooleanFromProfile(R.string.PKEY_USETTS, R.string.DVAL_USETTS)) {
                    vMenu.findItem(22).setVisible(true);
                }
                vMenu.findItem(20).setVisible(false);
            } else {
                vMenu.findItem(80).setVisible(false);
                vMenu.findItem(22).setVisible(false);
                vMenu.findItem(20).setVisible(true);
            }

            // Marking a location is offered in viewing or logging mode only.
            if (!_logger.isViewingMode() && !_logger.isLoggingMode()) {
                vMenu.findItem(130).setVisible(false);
            } else {
                vMenu.findItem(130).setVisible(true);
            }

            if (_logger._currentRecord != null) {
                vMenu.findItem(90).setVisible(true);
                vMenu.findItem(140).setVisible(true);
            } else {
                vMenu.findItem(90).setVisible(false);
                vMenu.findItem(140).setVisible(false);
            }

            if (_logger.isViewingMode()) {
                vMenu.findItem(100).setVisible(true);
                vMenu.findItem(110).setVisible(true);
                vMenu.findItem(113).setVisible(true);
                vMenu.findItem(114).setVisible(true);
                vMenu.findItem(120).setVisible(true);

                // Delete and insert nav point are mutually exclusive: a record with turn info
                // offers delete, one without offers insert. Neither is shown without a current
                // record.
                final Record record = _logger._currentRecord;
                if (record != null) {
                    if (record.hasTurnInfo()) {
                        vMenu.findItem(111).setVisible(true);
                        vMenu.findItem(112).setVisible(false);
                    } else {
                        vMenu.findItem(111).setVisible(false);
                        vMenu.findItem(112).setVisible(true);
                    }
                } else {
                    vMenu.findItem(111).setVisible(false);
                    vMenu.findItem(112).setVisible(false);
                }
            } else {
                vMenu.findItem(100).setVisible(false);
                vMenu.findItem(110).setVisible(false);
                vMenu.findItem(113).setVisible(false);
                vMenu.findItem(114).setVisible(false);
                vMenu.findItem(111).setVisible(false);
                vMenu.findItem(112).setVisible(false);
                vMenu.findItem(120).setVisible(false);
            }


            if (this.isAnOpenMapDataViewVisible()) {
                vMenu.findItem(29).setVisible(true);
            } else {
                vMenu.findItem(29).setVisible(false);
            }

            // Unlock is offered only while the device is in lock state.
            vMenu.findItem(6).setVisible(isInLockState());

            vMenu.findItem(152).setVisible(_logger.isSimRunning());
        } catch (Throwable tr) {
            // DO NOTHING.
        }
        return true;
    }
}
