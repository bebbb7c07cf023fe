package com.ixvolor.gpslogger;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.tts.TurnInfo;
import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.GPSLoggerView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Preference changes are not applied immediately. They set flags that are consumed when the GUI is
 * refreshed.
 */
public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static String STATE_KEY_ORIENTATION;
	private static String STATE_KEY_NIGHTMODE;
	private static String STATE_KEY_SUBVIEW01VISIBLE;
	private static String STATE_KEY_SUBVIEW02VISIBLE;
	private static String STATE_KEY_STATUSBARVISIBLE;
	private static String STATE_KEY_ACTIVEVIEW0;
	private static String STATE_KEY_ACTIVEVIEW1;
	private static String STATE_KEY_ACTIVEVIEW2;
	private static String STATE_KEY_ACTIVE_RECORD;
	private static String STATE_KEY_MAPTYPE;
	LinearLayout lNavBar = null;
	public MyActionBarWrapper lActionBarWrapper = null;
	private FrameLayout fMain = null;
	private LinearLayout lSub = null;
	private AutoHideOverlay lNavOverlayContainer = null;
	public TextView vTextlogStatus = null;
	public int mLastDeviceOrient = -1;
	public boolean mNightMode = false;
	public boolean mStatusBarVisible = true;
	public boolean mSubView1Visible = false;
	public boolean mSubView2Visible = false;
	public boolean mSubView1Locked = false;
	public boolean mSubView2Locked = false;
	private boolean mAutoHideMainControl = false;
	private boolean mKeepActionBar = false;
	private GPSLoggerCore _logger = null;
	private final Preferences _prefs = Preferences.getInstance();
	private final MapTileProviderFactory _mapfac = MapTileProviderFactory.getInstance();
	private Boolean mPrevNightMode = null;
	private float _defaultFontSize;
	private MyViewPager[] mViewPagerContainer;
	private ArrayList<String> mUserViewConfig;
	private HashMap<Integer, Integer> mViewConfig;
	private HashMap<Integer, Integer> mViewConfigReverse;
	private int mViewToRestoreOnClimbViewHide;
	private int mSubViewToDisableOnClimbViewHide;
	private boolean mNeedToRelayoutCauseOfPrefChanges;
	private boolean mNeedColorInitCauseOfPrefChanges;
	protected boolean mRefreshMapTypeSubMenu;
	private boolean iStoreNightModeStateInBundle;

	// Either stores the current page of the given pager under prefKey, or restores it from there
	// and removes the key again.
	private void handleSubViewPersistence(boolean store, int pagerPos, String prefKey) {
		MyViewPager[] pagers = mViewPagerContainer;
		// Needs all three pagers. With a null or shorter array, neither storing nor restoring
		// happens.
		if (null != pagers && pagers.length > 2) {
			if (store) {
				_prefs.setInt(prefKey, pagers[pagerPos].getCurrentItem());
				return;
			}
			// The key is removed after a restore, so a stored page is applied at most once.
			// Negative values are not applied.
			int storedItem = _prefs.getInt(prefKey);
			if (storedItem > -1) mViewPagerContainer[pagerPos].setCurrentItem(storedItem);
			_prefs.removePrefKey(prefKey);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Map provider selection changed.
		if (key.startsWith("OMDSEL_")) {
			mRefreshMapTypeSubMenu = true;
			return;
		}
		else if (key.equals("omdProviderIndex") || key.equals("useVTM")) {
			mRefreshMapTypeSubMenu = true;
			return;
		}
		else if (key.equals("nightModeColorTheme")) {
			mNeedColorInitCauseOfPrefChanges = true;
			return;
		}
		else if (   key.equals("startInNightMode" )
				 || key.equals("statusAsOverlay"  )
				 || key.equals("startView"		)
				 || key.equals("subView1"		)
				 || key.equals("subView1locked"	)
				 || key.equals("subview2"		)
				 || key.equals("subView2locked"	)
				 || key.equals("showNavTabs"		)
				 || key.equals("scanBtLeUUIDs")
				 || key.startsWith("mainscreensplit"	)
				 || key.startsWith("viewList"	)) {
			// The listener only records what changed. The actual GUI work happens in
			// refreshGuiAfterPrefChanges, which reads and clears these flags.
			mNeedToRelayoutCauseOfPrefChanges = true; // relayout in case of sub- or pagerview changes.
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String mapProviderKey = MapTileProviderFactory.getInstance().getMapTileProviderKey();
		outState.putString(STATE_KEY_MAPTYPE			,  mapProviderKey );
		// Night mode is only kept in the bundle once it has been restored from one.
		if (iStoreNightModeStateInBundle) {
			outState.putBoolean(STATE_KEY_NIGHTMODE     , mNightMode);
		}
		outState.putBoolean(STATE_KEY_SUBVIEW01VISIBLE  , mSubView1Visible);
		outState.putBoolean(STATE_KEY_SUBVIEW02VISIBLE  , mSubView2Visible);
		outState.putBoolean(STATE_KEY_STATUSBARVISIBLE  , mStatusBarVisible);
		// The bundle stores view ids mapped back through mViewConfigReverse, not page indices.
		// This lets restoreState map them forward through mViewConfig even if the page order
		// changed. Every pager's current page needs a reverse entry, or unboxing the null result
		// throws.
		outState.putInt(STATE_KEY_ACTIVEVIEW0, mViewConfigReverse.get(mViewPagerContainer[0].getCurrentItem()));
		outState.putInt(STATE_KEY_ACTIVEVIEW1, mViewConfigReverse.get(mViewPagerContainer[1].getCurrentItem()));
		outState.putInt(STATE_KEY_ACTIVEVIEW2, mViewConfigReverse.get(mViewPagerContainer[2].getCurrentItem()));
		int idx;
		if (null != _logger && null != _logger._thePath && null != _logger._currentRecord && !_logger.isLoggingMode()) {
			idx = _logger._thePath.getIndexOfTs(_logger._currentRecord.tStamp);
			// Only a positive index is stored, and only while not logging. Otherwise no active
			// record is restored.
			if (idx>0) outState.putInt(STATE_KEY_ACTIVE_RECORD, idx);
		}
		outState.putInt(STATE_KEY_ORIENTATION, mLastDeviceOrient);
	}

	private void restoreState(Bundle savedInstance) {
		if (null != _logger) {
			if ( _logger._currentRecord != null ) {
				newLocationRecordReceived(_logger._currentRecord);
			}

			// While logging, the action bar is hidden and the nav bar is left as it is.
			if (_logger.isLoggingMode()) hideActionBar();
			else {
				// The nav bar is shown only for a path with at least one timestamp, and only if it
				// is currently gone.
				if (_logger._thePath != null && lNavBar.getVisibility() == View.GONE) {
					if (_logger._thePath.getTsCount() > 0) {
						lNavBar.setVisibility(View.VISIBLE);
						initNavBar(_logger._thePath);
					}
				}
			}
			// Show the control overlay for a while if a navigation path without turn-by-turn
			// info is active.
			Path p = _logger.getNavigationPath();
			if (null != p && !p.hasTurnByTurnNavInfo())
				lNavOverlayContainer.showControlsWithTimeout();
			togglePauseAnimation();
		}

		if (null != savedInstance) {
			if (savedInstance.containsKey("mSubViewToDisableOnClimbViewHide")) {
				mSubViewToDisableOnClimbViewHide = savedInstance.getInt("mSubViewToDisableOnClimbViewHide");
			}
			if (savedInstance.containsKey("mViewToRestoreOnClimbViewHide")) {
				mViewToRestoreOnClimbViewHide = savedInstance.getInt("mViewToRestoreOnClimbViewHide");
			}
			if (savedInstance.containsKey(STATE_KEY_ACTIVEVIEW0 )) {
				// Ids no longer in the view configuration are skipped, and the pager keeps its
				// current page.
				if (mViewConfig.containsKey(savedInstance.getInt(STATE_KEY_ACTIVEVIEW0))) {
					int requestedView = mViewConfig.get(savedInstance.getInt(STATE_KEY_ACTIVEVIEW0));
					mViewPagerContainer[0].setCurrentItem(requestedView);
				}
			}
			if (savedInstance.containsKey(STATE_KEY_ACTIVEVIEW1 )) {
				if (mViewConfig.containsKey(savedInstance.getInt(STATE_KEY_ACTIVEVIEW1))) {
					int requestedView = mViewConfig.get(savedInstance.getInt(STATE_KEY_ACTIVEVIEW1));
					mViewPagerContainer[1].setCurrentItem(requestedView);
				}
			}
			if (savedInstance.containsKey(STATE_KEY_ACTIVEVIEW2 )) {
				if (mViewConfig.containsKey(savedInstance.getInt(STATE_KEY_ACTIVEVIEW2))) {
					int requestedView = mViewConfig.get(savedInstance.getInt(STATE_KEY_ACTIVEVIEW2));
					mViewPagerContainer[2].setCurrentItem(requestedView);
				}
			}
			// A missing key falls back to the fresh-start default: subviews hidden, status bar
			// visible.
			if (savedInstance.containsKey(STATE_KEY_SUBVIEW01VISIBLE )) mSubView1Visible = savedInstance.getBoolean(STATE_KEY_SUBVIEW01VISIBLE);
			else mSubView1Visible = false;
			if (savedInstance.containsKey(STATE_KEY_SUBVIEW02VISIBLE )) mSubView2Visible = savedInstance.getBoolean(STATE_KEY_SUBVIEW02VISIBLE);
			else mSubView2Visible = false;
			// Lock flags always come from the preferences, never from the bundle.
			mSubView1Locked = _prefs.getBoolean(R.string.PKEY_SUBVIEW01_LOCKED, R.string.DVAL_SUBVIEW01_LOCKED);
			mSubView2Locked = _prefs.getBoolean(R.string.PKEY_SUBVIEW02_LOCKED, R.string.DVAL_SUBVIEW02_LOCKED);

			if (savedInstance.containsKey(STATE_KEY_STATUSBARVISIBLE )) mStatusBarVisible = savedInstance.getBoolean(STATE_KEY_STATUSBARVISIBLE);
			else mStatusBarVisible = true;

			// Keep the status bar hidden if the core has auto-hidden it.
			if (mStatusBarVisible && _logger != null) if (_logger._statusBarWasAutoHided) mStatusBarVisible = false;
			if (null != vTextlogStatus) {
				if (mStatusBarVisible) vTextlogStatus.setVisibility(View.VISIBLE);
				else vTextlogStatus.setVisibility(View.GONE);
			}

			if (null != _logger && null != _logger._thePath) {
				if (savedInstance.containsKey(STATE_KEY_ACTIVE_RECORD)) {
					int recPos = savedInstance.getInt(STATE_KEY_ACTIVE_RECORD);
					updatePathPositionOnScreen(recPos, true);
				}
			}
			// Restore night mode from the bundle, otherwise derive it from the preferences.
			if (savedInstance.containsKey(STATE_KEY_NIGHTMODE)) {
				mNightMode = savedInstance.getBoolean(STATE_KEY_NIGHTMODE);
				// From now on, night mode is written back to the bundle on save.
				iStoreNightModeStateInBundle=true;
			} else checkOsNightModePrefs();

			// see if we are supposed to use another map type than normal one.
			if (savedInstance.containsKey(STATE_KEY_MAPTYPE)) _mapfac.setMapDataProviderKey(savedInstance.getString(STATE_KEY_MAPTYPE));
			else _mapfac.setMapDataProviderKey(_prefs.getOMDProviderAsKey());

			if (savedInstance.containsKey(STATE_KEY_ORIENTATION)) {
				mLastDeviceOrient  = savedInstance.getInt(STATE_KEY_ORIENTATION);
			}
		}
		else {
			// No saved state: start with the views configured in the preferences.
			initViewsFromPreferences();
		}
		// Runs for both a restored and a fresh start. False defers repainting to the caller.
		setNightModeInt(mNightMode, false);
		relayoutAfterSubviewChangeInt(false);
	}

	private void checkOsNightModePrefs() {
		mNightMode = _prefs.getBoolean(R.string.PKEY_STARTINNIGHTMODE, R.string.DVAL_STARTINNIGHTMODE);
		// 0x1a is 26, so only API levels above 26 can follow the OS dark mode. On older levels, or
		// when the OS reports neither yes nor no, the start-in-night-mode preference decides.
		if (Build.VERSION.SDK_INT>0x1a) {
			// Follow the OS dark mode setting if configured.
			if (_prefs.getBoolean(R.string.PKEY_DEPENDONOSDARKMODE, R.string.DVAL_DEPENDONOSDARKMODE)) {
				switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
					case Configuration.UI_MODE_NIGHT_YES:
						mNightMode = true;
						break;
					case Configuration.UI_MODE_NIGHT_NO:
						mNightMode = false;
						break;
				}
			}
		}
	}

	private void initColor () {
		Paint p = new Paint();

		// Paint is used only to pack the four ARGB components into one int color.
		p.setARGB(ColorFactory.iBACKGROUND_COLOR[0], ColorFactory.iBACKGROUND_COLOR[1], ColorFactory.iBACKGROUND_COLOR[2], ColorFactory.iBACKGROUND_COLOR[3]);
		int prevBackground = p.getColor();
		p.setARGB(ColorFactory.iFORGROUND_COLOR[0], ColorFactory.iFORGROUND_COLOR[1], ColorFactory.iFORGROUND_COLOR[2], ColorFactory.iFORGROUND_COLOR[3]);
		int iColorTheme = p.getColor();

		// In night mode use the configured foreground color.
		if (ColorFactory.isNightMode()) {
			// -1 means no packed color is stored, so the theme is parsed from its string form.
			// Color.parseColor throws on an unparsable string.
			iColorTheme = Preferences.getInstance().getInt(R.string.PKEY_NIGHTMODECOLORTHEME);
			if (-1 == iColorTheme) {
				String c = Preferences.getInstance().getString(R.string.PKEY_NIGHTMODECOLORTHEME, R.string.DVAL_NIGHTMODECOLORTHEME);
				iColorTheme = Color.parseColor(c);
			}
		}
		// Turn icons are recolored before the theme is applied, with the same color.
		TurnInfo.recolorize(ColorFactory.rCache, iColorTheme);
		setColorThemeAndBaseViewFontSize(prevBackground, iColorTheme);
	}

	private void initViewsFromPreferences() {
		// Split the screen between main view and subviews.
		int splitPercent = Integer.parseInt(_prefs.getString(R.string.PKEY_MAINSCREENSPLIT, R.string.DVAL_MAINSCREENSPLIT));
		// Weights are split-percent divided by ten. For example, a split of 30 gives the main
		// frame weight 7.0 and the subview frame 3.0. The -1 arguments are MATCH_PARENT.
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, -1, (100 - splitPercent) / 10.0F);
		fMain.setLayoutParams(mainParams);
		LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -1, splitPercent / 10.0F);
		lSub.setLayoutParams(subParams);

		int startView = _prefs.getStartView();
		try {
			if (mViewConfig.containsKey(startView)) {
				int requestedView = mViewConfig.get(startView);
				// A start view whose page lies beyond the user's view list falls back to page 0.
				if (mUserViewConfig.size() <= requestedView) requestedView = 0;
				MyViewPager pager = mViewPagerContainer[0];
				if (null != pager) pager.setCurrentItem(requestedView);
			}
		}
		catch (Throwable ignored) {}

		int startSubView1 = _prefs.getStartSubView1();
		// -1 means the subview starts hidden. If selecting its page throws, the subview stays
		// hidden.
		if (startSubView1 > -1) {
			mSubView1Visible = true;
			try {
				if (mViewConfig.containsKey(startSubView1)) {
					int requestedView = mViewConfig.get(startSubView1);
					if (mUserViewConfig.size() <= requestedView) requestedView = 0;
					MyViewPager pager = mViewPagerContainer[1];
					if (null != pager) pager.setCurrentItem(requestedView);
				}
			}
			catch (Throwable t) {
				mSubView1Visible = false;
			}
		}
		else mSubView1Visible = false;
		// The lock preference is read whether or not the subview is visible.
		mSubView1Locked = _prefs.getBoolean(R.string.PKEY_SUBVIEW01_LOCKED, R.string.DVAL_SUBVIEW01_LOCKED);

		int startSubView2 = _prefs.getStartSubView2();
		if (startSubView2 > -1) {
			mSubView2Visible = true;
			try {
				if (mViewConfig.containsKey(startSubView2)) {
					int requestedView = mViewConfig.get(startSubView2);
					if (mUserViewConfig.size() <= requestedView) requestedView = 0;
					MyViewPager pager = mViewPagerContainer[2];
					if (null != pager) pager.setCurrentItem(requestedView);
				}
			}
			catch (Throwable t) {
				mSubView2Visible = false;
			}
		}
		else mSubView2Visible = false;
		mSubView2Locked = _prefs.getBoolean(R.string.PKEY_SUBVIEW02_LOCKED, R.string.DVAL_SUBVIEW02_LOCKED);
		// Night mode is derived from preferences here too, so a fresh start never keeps an earlier
		// mode.
		checkOsNightModePrefs();
	}

	public void refreshGuiAfterPrefChanges() {
		// Keep the screen on if the user wants us to.
		setAlwaysOn (_prefs.getBooleanFromProfile(R.string.PKEY_KEEPBACKLIGHTON, R.string.DVAL_KEEPBACKLIGHTON));

		mAutoHideMainControl = _prefs.getBoolean(R.string.PKEY_HIDEMAINOVERLAY, R.string.DVAL_HIDEMAINOVERLAY);
		mKeepActionBar =_prefs.getBoolean(R.string.PKEY_KEEPACTIONBAR, R.string.DVAL_KEEPACTIONBAR);

		// The branches are exclusive. When a relayout is pending it handles this call, and a
		// pending map or color flag stays set for a later call.
		if (mNeedToRelayoutCauseOfPrefChanges) {
			// Only the number of active views is compared. The same count with different views
			// keeps the existing view objects and only reapplies preferences.
			if (_prefs.getUserActiveViews().size() != mUserViewConfig.size()) {
				// Number of configured views changed: recreate all view objects.
				if (null != mViewPagerContainer) {
					onDestroyViews(mViewPagerContainer[0]);
					onDestroyViews(mViewPagerContainer[1]);
					onDestroyViews(mViewPagerContainer[2]);
				}
				onCreateViewCreateAllViewObjects();
				// Show the navbar again while viewing a path.
				if (null != _logger && _logger.isViewingMode()) {
					if (null != _logger._thePath) {
						lNavBar.setVisibility(View.VISIBLE);
					}
				}
			}
			// then apply the view preferences and colors.
			initViewsFromPreferences();
			setNightModeInt(mNightMode, false);
			// Finally, relayout current views according to these new settings.
			relayoutAfterSubviewChangeInt(false);
			mNeedToRelayoutCauseOfPrefChanges = false;
		}
		else if (mRefreshMapTypeSubMenu) {
			_mapfac.setMapDataProviderKey(_prefs.getOMDProviderAsKey());
		}
		else if (mNeedColorInitCauseOfPrefChanges) {
			// The mode itself did not change, only its color theme, so the previous mode is
			// forgotten before reapplying mNightMode.
			mPrevNightMode = null;
			setNightModeInt(mNightMode, false);
			mNeedColorInitCauseOfPrefChanges=false;
		}

		// Apply the font size factor to the status text.
		vTextlogStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, _defaultFontSize * _prefs.getFontSizeFactor());
		setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));

		// Let all GPSLoggerView instances reload their preferences.
		GPSLoggerView.resetPreferencesForAllInstances();

		// Try to ensure that the screen is fully redrawn after this, even without user interaction.
		if (null != mHandler) {
			// The repaint is skipped when there is no handler.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					repaintViews();
				}
			}, 250);
		}
	}

	public void enablePagerForMainOrSubview(int viewPagerPos, boolean enableMode) {
		switch (viewPagerPos) {
			case 1 :
			// A locked subview never pages, whatever enableMode says. Any position other than 1 or
			// 2 follows enableMode.
			if (mSubView1Locked) mViewPagerContainer[viewPagerPos].setPagingEnabled(false);
			else mViewPagerContainer[viewPagerPos].setPagingEnabled(enableMode);
			return;
			case 2 :
				if (mSubView2Locked) mViewPagerContainer[viewPagerPos].setPagingEnabled(false);
				else mViewPagerContainer[viewPagerPos].setPagingEnabled(enableMode);
				return;
			default:
				mViewPagerContainer[viewPagerPos].setPagingEnabled(enableMode);
		}
	}

	private void relayoutAfterSubviewChange() {
		relayoutAfterSubviewChangeInt(true);
	}

	private void relayoutAfterSubviewChangeInt(boolean repaintViews) {
		try {
			// Tab navigation is offered only when no subview is visible.
			if (!mSubView1Visible && !mSubView2Visible) {
				// Hide away the subviews frame.
				lSub.setVisibility(View.GONE);
				if (null != lActionBarWrapper) {
					// Reselect the previously selected tab 150ms after switching to tab mode.
					int idxNavItem = lActionBarWrapper.lActionBarSetSelectedNavigationItem;
					if ( _prefs.getBoolean(R.string.PKEY_SHOWNAVTABS, R.string.DVAL_SHOWNAVTABS) ) {
						lActionBarWrapper.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						if (-1!=idxNavItem && null != mHandler)
							mHandler.postDelayed((Runnable) () -> lActionBarWrapper.setSelectedNavigationItem(idxNavItem), 150);
					}
					else lActionBarWrapper.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				}
			}
			// At least one subview is visible: show the subviews container and disable the tabs.
			else {
				lSub.setVisibility(View.VISIBLE);
				if (null != lActionBarWrapper) lActionBarWrapper.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}

			// In any case, adjust visibility and paging of the first subview.
			if (null != mViewPagerContainer[1]) {
				if (!mSubView1Visible) {
					mViewPagerContainer[1].setVisibility(View.GONE);
				}
				else {
					mViewPagerContainer[1].setVisibility(View.VISIBLE);
					// Locking is rechecked each time a subview becomes visible, since paging may
					// have been enabled while it was hidden.
					if (mSubView1Locked) mViewPagerContainer[1].setPagingEnabled(false);
					else mViewPagerContainer[1].setPagingEnabled(true);
				}
			}

			// And adjust that of the second subview too.
			if (null != mViewPagerContainer[2]) {
				if (!mSubView2Visible) {
					mViewPagerContainer[2].setVisibility(View.GONE);
				}
				else {
					mViewPagerContainer[2].setVisibility(View.VISIBLE);
					if (mSubView2Locked) mViewPagerContainer[2].setPagingEnabled(false);
					else mViewPagerContainer[2].setPagingEnabled(true);
				}
			}
			if (repaintViews) repaintViews();
		}
		catch (Throwable ignored) {}
	}
}
