package com.ixvolor.gpslogger;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.gui.SlideshowDialogFragment;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.AbstractMapPanel;
import com.ixvolor.gpslogger.view.AbstractTimeAxisMultiView;
import com.ixvolor.gpslogger.view.AbstractToDAxisView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import java.util.ArrayList;
import java.util.List;

public class GPSLoggerActivity extends BaseActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	LinearLayout lNavBar = null;

	public MyActionBarWrapper lActionBarWrapper = null;


	private FrameLayout fMain=null;
	private LinearLayout lMain =null;
	private LinearLayout lSub =null;

	private LinearLayout lScreen = null;
	private FrameLayout lApp =null;

	private ArrayList<ImageButton> vImageButtons = null;
	private ArrayList<Integer> vImageButtonDrawables = null;


	private RelativeLayout lOverlayNavi = null;
	private ImageButton lOverlayNaviImg = null;

	private RelativeLayout lOverlayPauseInfo = null;
	private TextView lOverlayPauseInfoText = null;

	private ImageButton vOverlayPanReset = null;

	private ImageButton vOverlayShowTargetLocation = null;


	public TextView vTextlogStatus = null;

	public boolean mSubView1Visible = false;
	public boolean mSubView2Visible = false;

	private int bColor = 0;


	private GPSLoggerCore _logger = null;

	private final Preferences _prefs = Preferences.getInstance();

	private boolean _doNotStopGPSService = false;

	private Boolean mPrevNightMode = null;

	protected boolean mActivityIsVisibleForUser;

	private ServiceConnection mConnection;

	private long lastServiceStartTs;

	private volatile boolean keepOptionsPanel;

	private MyViewPager[] mViewPagerContainer;

	private ArrayList<String> mUserViewConfig;


	private Intent getServiceIntent() {
		return new Intent(this, DataLogger.class).setPackage(getPackageName());
	}

	private Intent getServiceTizenIntent() {
		return new Intent(this, TizenConnectorService.class).setPackage(getPackageName());
	}

	/**
	 * Returns false while the background service still has work to do: logging, an active
	 * navigation path, auto-start on a navigation path with a non-empty list, permanent location
	 * sharing, a Di2 bridge or a treadmill. It returns true only when none of these applies.
	 */
	private boolean canActivityOnStopAlsoStopBackgroundService() {

		boolean ret = true;
		if (_logger.isLoggingMode() || _logger.getNavigationPath() != null) ret = false;
		if (_prefs.getBooleanFromProfile(R.string.PKEY_AUTOSTARTLOGGINGATSTARTOFNAVIPATH, R.string.DVAL_AUTOSTARTLOGGINGATSTARTOFNAVIPATH)
				&& _prefs.getAutoStartStopList().size() > 0) ret = false;
		long permHASharePeriod = _prefs.getShareLocHATimePeriod();
		String webhook_id=_prefs.getString("HA-webhook_id",null);
		String hostPart=_prefs.getString("HA-shareLocURL",null);
		// Permanent sharing keeps the service alive only when all four hold: the preference is on,
		// the period is at least 0, and both the webhook id and the URL are stored. If either
		// string is missing, the service may be stopped.
		if (_prefs.getBoolean(R.string.PKEY_SHARELOC_HA_PERMANENT,R.string.DVAL_SHARELOC_HA_PERMANENT)
				&& permHASharePeriod > -1 && webhook_id!=null && hostPart!=null) ret = false;
		if (_prefs.isDi2BridgeEnabled() || _prefs.isTreadmillAvailable()) ret = false;

		return ret;
	}

	@Override
	protected void onStart() {
		try {

			Log.d("GPSLoggerActivity", "START ACTIVITY");
			super.onStart();

			try {
				if (mConnection != null) {
					// The flags leave out BIND_AUTO_CREATE, so binding alone never creates the
					// service. It only connects once the service has been started below.
					bindService(getServiceIntent(), mConnection, 0 | BIND_ABOVE_CLIENT | BIND_ALLOW_OOM_MANAGEMENT | BIND_IMPORTANT);
					Log.w("GPSLoggerActivity","BIND SERVICE!");
					if (isTizenAvailable()) {
						bindService(getServiceTizenIntent(), mConnection, 0 | BIND_ABOVE_CLIENT | BIND_ALLOW_OOM_MANAGEMENT | BIND_IMPORTANT);
						Log.w("GPSLoggerActivity","BIND TIZEN-SERVICE!");
					}
				}
			} catch (Throwable t) {
			}


			setAlwaysOn(_prefs.getBooleanFromProfile(R.string.PKEY_KEEPBACKLIGHTON, R.string.DVAL_KEEPBACKLIGHTON));

			Intent currentIntent = getIntent();

			if (currentIntent != null) {
				Log.d("GPSLoggerActivity", "start intent extras: " + currentIntent.getExtras());

				boolean bWasAutoStarted = currentIntent.hasExtra("WAS_START_FROM_SERVICE");

				// The service is started only when it is not already running, no simulation is
				// active, and the activity was not launched by the service itself (the
				// WAS_START_FROM_SERVICE extra).
				if (!(DataLogger.isRunning || _logger.isSimRunning() || bWasAutoStarted)) {

					_prefs.setPlanedServiceRestart(true);
					Intent intentService = getServiceIntent();
					try {
						// From Android O a background start must use startForegroundService. From
						// UPSIDE_DOWN_CAKE on, the permission check is skipped on the very first
						// start.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) || !_prefs.isInitialStart())
								checkRequiredPermissionForgroundService();
							startForegroundService(intentService);
						} else
							startService(intentService);
					} catch (Throwable t) {
					}

					_doNotStopGPSService = false;
					// onStop reads this timestamp and will not stop the service within 500 ms of
					// this start.
					lastServiceStartTs = System.currentTimeMillis();

					Log.w("GPSLoggerActivity","START SERVICE!");
				}
			} else {
				Log.d("GPSLoggerActivity", "start intent was null");
			}


			// The logger callback is registered last and cleared first in onStop, so the logger
			// only calls back into a started activity.
			_logger.setCallback(this);

		} catch (Exception ex) {
			try {
				Toast.makeText(getApplicationContext(), "Exception! '" + ex.getMessage() + "' Please RESTART", Toast.LENGTH_LONG).show();
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
			try {
				Toast.makeText(getApplicationContext(), "FATAL ERROR! '" + t.getMessage() + "' Please RESTART", Toast.LENGTH_LONG).show();
			} catch (Throwable t2) {
			}
		}
	}

	@Override
	protected void onStop() {

		// The callback is cleared before unbinding, so no record reaches the activity while it
		// stops.
		_logger.setCallback(null);

		setAlwaysOn(false);

		try {
			if (mConnection != null) this.unbindService(mConnection);
		} catch (Throwable t) {
		}


		// All three checks must pass. Example: with a start at 1000 ms, the service is stopped
		// only when onStop runs after 1500 ms.
		if (canActivityOnStopAlsoStopBackgroundService())
			if ((lastServiceStartTs + 500) < System.currentTimeMillis()) // not immediately after starting!
				if (!_doNotStopGPSService) {
					stopService(getServiceIntent());
					Log.w("GPSLoggerActivity", "STOP SERVICE called!");
					if (isTizenAvailable()) {
						stopService(getServiceTizenIntent());
						Log.w("GPSLoggerActivity", "STOP TIZEN CONNECTOR SERVICE!");
					}
				}

		try {
			super.onStop();
		} catch (Throwable t) {
		}

		Log.d("GPSLoggerActivity", "STOP ACTIVITY completed");
	}

	/**
	 * Callable from any thread; the visibility change always runs on the UI thread.
	 */
	public void ensureResetPanButtonIsVisible() {
		runOnUiThread(() -> {
			if ((vOverlayPanReset != null) && (vOverlayPanReset.getVisibility() != View.VISIBLE))
				vOverlayPanReset.setVisibility(View.VISIBLE);
		});
	}

	public void ensureShowTargetLocationOverlayButtonIsVisible() {
		runOnUiThread(() -> {
			if ((vOverlayShowTargetLocation != null) && (vOverlayShowTargetLocation.getVisibility() != View.VISIBLE))
				vOverlayShowTargetLocation.setVisibility(View.VISIBLE);
		});
	}


	/**
	 * Only the main pager is checked for a Vtm map. OpenMapData panels are checked in the
	 * sub-views too.
	 */
	private boolean isAnyMapViewVisible() {
		return (mViewPagerContainer[0].isVtmViewActive() || isAnOpenMapDataViewVisible());
	}

	/**
	 * Index 0 is always checked. Pagers 1 and 2 count only while their sub-view flag is set.
	 */
	private boolean isAnOpenMapDataViewVisible() {
		boolean ret = mViewPagerContainer[0].isOpenMapDataPanelActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isOpenMapDataPanelActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isOpenMapDataPanelActive();
		return ret;
	}

	public boolean isAnBtLeUUIDViewVisible() {
		boolean ret = mViewPagerContainer[0].isBtLeUUIDViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isBtLeUUIDViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isBtLeUUIDViewActive();
		return ret;
	}

	public boolean isAnHRViewVisible() {
		boolean ret = mViewPagerContainer[0].isHRViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isHRViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isHRViewActive();
		return ret;
	}

	public boolean isAnCADViewVisible() {
		boolean ret = mViewPagerContainer[0].isCADViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isCADViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isCADViewActive();
		return ret;
	}

	public boolean isAnGearViewVisible() {
		boolean ret = mViewPagerContainer[0].isGearViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isGearViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isGearViewActive();
		return ret;
	}

	public boolean isAnPowerViewVisible() {
		boolean ret = mViewPagerContainer[0].isPOWViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isPOWViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isPOWViewActive();
		return ret;
	}

	public boolean isAnPSIViewVisible() {
		boolean ret = mViewPagerContainer[0].isPSIViewActive();
		if (mSubView1Visible) ret = ret || mViewPagerContainer[1].isPSIViewActive();
		if (mSubView2Visible) ret = ret || mViewPagerContainer[2].isPSIViewActive();
		return ret;
	}


	boolean gotAGpsFix;

	/**
	 * Without the flag, the record is treated as a live GPS record and may set gotAGpsFix.
	 */
	public void newLocationRecordReceived(Record tlRec) {
		newLocationRecordReceived(tlRec, true);
	}

	public void newLocationRecordReceived(Record tlRec, boolean isLiveAndWasAGPSLocationRecord) {

		// gotAGpsFix latches: once set here it is never cleared by this method.
		if (!gotAGpsFix)
			if (isLiveAndWasAGPSLocationRecord) gotAGpsFix = true;

		// Status work is skipped while the activity is not visible to the user.
		if (mActivityIsVisibleForUser) // do these actions just if GUI is available
			updateStatusBarAndEnsureVisibilityOfCurrentRecord();

	}

	/**
	 * Nothing is updated in viewing mode. The display string is built on the calling thread, and
	 * only setLogText runs on the UI thread.
	 */
	protected void updateStatusBarAndEnsureVisibilityOfCurrentRecord() {
		if (!_logger.isViewingMode()) {
			String sDisplay = _logger.getDisplayStringOfCurrentRecord(false, false);
			runOnUiThread(() -> {
							  // While keepOptionsPanel is set, the status text is left untouched
							  // so it does not overwrite the options panel.
							  if (!keepOptionsPanel) setLogText(sDisplay);
						  }
			);
			ensureVisiblityOfCurrentRecord(true);
		}
	}


	private void showTreadmillUsageInfo() {

		try {

			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				DialogFragment dialogFragment = SlideshowDialogFragment.newInstance();
				dialogFragment.show(fragmentTransaction, "TMILL-INFO");
			}
		} catch (Exception ex) {
			Log.d("GPSLoggerActivity", "" + ex.getMessage());
		} catch (Throwable t) {
		}
	}


	/**
	 * Builds the entire view tree in code and ends with setContentView. It assumes
	 * mViewPagerContainer already has room for three pagers.
	 */
	private void onCreateViewCreateAllViewObjects() {

		mPrevNightMode = null;

		// vTextlogStatus must exist before one of the two layout branches below adds it.
		genLogStatus();

		vImageButtons =  new ArrayList<>();
		vImageButtonDrawables = new ArrayList<>();

		// vTextlogStatus gets exactly one parent. When false, it sits at the top of lScreen. When
		// true, it goes into lStatus, which is layered over lApp.
		boolean alternateStatusInfo = _prefs.getBoolean(R.string.PKEY_STATUSASOVERLAY, R.string.DVAL_STATUSASOVERLAY);

		//	android:id="@+id/lMainAppFrameX"
		ViewGroup.LayoutParams paramsAppFrame = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lApp = new FrameLayout(this);
		lApp.setLayoutParams(paramsAppFrame);
		lApp.setId(R.id.lMainAppFrameX);
		lApp.setBackgroundColor(bColor);

		ViewGroup.LayoutParams paramsScreen = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// 	android:id="@+id/lScreen"
		lScreen = new LinearLayout(this);
		lScreen.setLayoutParams(paramsScreen);
		lScreen.setId(R.id.lScreen);
		lScreen.setOrientation(LinearLayout.VERTICAL);

		lApp.addView(lScreen);

		if (!alternateStatusInfo) lScreen.addView(vTextlogStatus);

		// ---------------------------------------------------------------

		LinearLayout.LayoutParams paramsScreenFrame = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		FrameLayout lScreenFrame = new FrameLayout(this);
		lScreenFrame.setLayoutParams(paramsScreenFrame);
		lScreenFrame.setId(R.id.lMainAppFrame);

		lScreen.addView(lScreenFrame);

		LinearLayout.LayoutParams paramsScreenLinear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		lMain = new LinearLayout(this);
		lMain.setLayoutParams(paramsScreenLinear);
		lMain.setId(R.id.lMain);
		lMain.setOrientation(LinearLayout.VERTICAL);


		genViews();


		// Fragments left over from an earlier view tree are removed before new pagers are created
		// on the same manager.
		try { // remove old fragments

			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {

				List<Fragment> allFragments = fm.getFragments();

				for (Fragment fragment : allFragments) {
					if (fragment != null) {
						try {
							fm.beginTransaction().remove(fragment).commit();
						} catch (Exception ex) {
							Log.d("GPSLoggerActivity", "" + ex.getMessage());
						} catch (Throwable t) {
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.d("GPSLoggerActivity", "" + ex.getMessage());
		} catch (Throwable t) {
		}


		// A non-numeric preference throws NumberFormatException out of this method. Example: 30
		// gives the main pager weight 7.0 and the sub row weight 3.0, a 70/30 split.
		int nTabSplitAt = Integer.parseInt(_prefs.getString(R.string.PKEY_MAINSCREENSPLIT, R.string.DVAL_MAINSCREENSPLIT));
		float fTabHeightWeight = ((float) nTabSplitAt) / 10.0f;

		LinearLayout.LayoutParams paramsTabHost = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, (100 - nTabSplitAt) / 10.0f);
		fMain = new FrameLayout(this);
		fMain.setLayoutParams(paramsTabHost);


		// --------------------------------------------------------------------------
		try {


			// Index 0 is the main pager. The action bar wrapper at the end relies on it.
			int indexForMainView = 0;
			MyViewPager mainPage = new MyViewPager(this, mHandler, indexForMainView, getSupportFragmentManager(), mUserViewConfig);

			FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mainPage.setId(R.id.vMain);
			mainPage.setLayoutParams(paramsFrame);
			fMain.addView(mainPage);
			mViewPagerContainer[indexForMainView] = mainPage;

		} catch (Throwable t) {
		}
		// --------------------------------------------------------------------------


		lMain.addView(fMain);


		LinearLayout.LayoutParams paramsSub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, fTabHeightWeight);
		lSub = new LinearLayout(this);
		lSub.setLayoutParams(paramsSub);
		lSub.setId(R.id.lSubView);
		lSub.setOrientation(LinearLayout.HORIZONTAL);


		// Both sub pagers share these params with weight 1, so they split the row equally.
		LinearLayout.LayoutParams subViewLinLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		MyViewPager _tmpPage = new MyViewPager(this, mHandler, 1, getSupportFragmentManager(), mUserViewConfig);
		_tmpPage.setId(R.id.vSubView01);
		_tmpPage.setLayoutParams(subViewLinLayout);
		mViewPagerContainer[1] = _tmpPage;
		lSub.addView(mViewPagerContainer[1]);


		_tmpPage = new MyViewPager(this, mHandler, 2, getSupportFragmentManager(), mUserViewConfig);
		_tmpPage.setId(R.id.vSubView02);
		_tmpPage.setLayoutParams(subViewLinLayout);
		mViewPagerContainer[2] = _tmpPage;
		lSub.addView(mViewPagerContainer[2]);

		lMain.addView(lSub);


		lScreenFrame.addView(lMain);


		// In this layout the top-right overlay lies inside the screen frame, above lMain.
		if (!alternateStatusInfo) {

			FrameLayout.LayoutParams paramsOverlayTop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			FrameLayout lOverlayTop = new FrameLayout(this);
			lOverlayTop.setId(R.id.lOverlayParentTop);
			lOverlayTop.setLayoutParams(paramsOverlayTop);

			FrameLayout.LayoutParams paramsOverlayTopRight = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
			RelativeLayout lOverlayTopRight = new RelativeLayout(this);
			lOverlayTopRight.setLayoutParams(paramsOverlayTopRight);
			lOverlayTopRight.addView(genOverlayTopRightLine1());
			lOverlayTopRight.addView(genOverlayTopRightLine2());
			lOverlayTopRight.addView(genOverlayTopRightLine3());

			lOverlayTop.addView(lOverlayTopRight);
			lScreenFrame.addView(lOverlayTop);
		}

		// - ------------------------
		ViewGroup.LayoutParams paramsScreenFrame2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout lOverlayBottom = new FrameLayout(this);
		lOverlayBottom.setId(R.id.lOverlayParentBottom);
		lOverlayBottom.setLayoutParams(paramsScreenFrame2);

		lOverlayBottom.addView(genOverlayBottom());


		// Added after the main pager, so the bottom overlay is drawn on top of it.
		fMain.addView(lOverlayBottom);
		// -------------------------------------------------------------------
		lOverlayNavi = new RelativeLayout(this);
		lOverlayNavi.setLayoutParams(paramsScreen);
		Point size = new Point();
		lOverlayNavi.setId(R.id.naviOverlay);

		getWindowManager().getDefaultDisplay().getSize(size);
		// The navigation image is sized from the display width. Example: 1080 px / 2.75 gives 392
		// px square.
		int nOverlayImageSize = (int) ((float) size.x / 2.75f);

		lOverlayNaviImg = new ImageButton(this);
		RelativeLayout.LayoutParams paramsOverlayNavi = new RelativeLayout.LayoutParams(nOverlayImageSize, nOverlayImageSize);
		paramsOverlayNavi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsOverlayNavi.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsOverlayNavi.setMargins((int) getPixel(5), 0, 0, (int) getPixel(40));
		lOverlayNaviImg.setLayoutParams(paramsOverlayNavi);
		lOverlayNaviImg.setMaxWidth(nOverlayImageSize);
		lOverlayNaviImg.setMaxHeight(nOverlayImageSize);
		lOverlayNaviImg.setBackgroundColor(0);
		lOverlayNavi.addView(lOverlayNaviImg);
		// The navigation and pause overlays start hidden.
		lOverlayNavi.setVisibility(View.GONE);
		lScreenFrame.addView(lOverlayNavi);

		// -------------------------------------------------------------------
		lOverlayPauseInfo = new RelativeLayout(this);
		lOverlayPauseInfo.setLayoutParams(paramsScreen);
		lOverlayPauseInfo.setId(R.id.pauseInfoOverlay);

		lOverlayPauseInfoText = new TextView(this);
		RelativeLayout.LayoutParams paramsOverlayPause = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsOverlayPause.addRule(RelativeLayout.CENTER_IN_PARENT);
		paramsOverlayPause.setMargins((int) getPixel(5), 0, (int) getPixel(5), 0);
		lOverlayPauseInfoText.setLayoutParams(paramsOverlayPause);
		lOverlayPauseInfoText.setText("PAUSED");
		lOverlayPauseInfoText.setTypeface(lOverlayPauseInfoText.getTypeface(),Typeface.BOLD);
		lOverlayPauseInfoText.setGravity(Gravity.CENTER);
		// The text size scales with display width. Example: 1080 / 14 gives about 77 sp.
		lOverlayPauseInfoText.setTextSize(((float) size.x / 14.0f));

		lOverlayPauseInfoText.setShadowLayer(16, 15, 13, Color.WHITE);
		lOverlayPauseInfoText.setTextColor(Color.BLACK);
		lOverlayPauseInfoText.setBackgroundColor(Color.TRANSPARENT);
		lOverlayPauseInfo.addView(lOverlayPauseInfoText);
		lOverlayPauseInfo.setVisibility(View.GONE);
		lScreenFrame.addView(lOverlayPauseInfo);
		// -------------------------------------------------------------------
		genNavBar();
		// The nav bar is added after the screen frame, so in the vertical lScreen it sits below
		// the content.
		lScreen.addView(lNavBar);


		// In this layout the status line and the top-right overlay live in lStatus. lStatus is
		// added to lApp after lScreen, so it is drawn above it.
		if (alternateStatusInfo) {

			LinearLayout.LayoutParams paramsUpperScreen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout lStatus = new LinearLayout(this);
			lStatus.setLayoutParams(paramsUpperScreen);

			lStatus.setOrientation(LinearLayout.VERTICAL);
			lStatus.addView(vTextlogStatus);


			FrameLayout.LayoutParams paramsOverlayTop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			FrameLayout lOverlayTop = new FrameLayout(this);
			lOverlayTop.setId(R.id.lOverlayParentTop);
			lOverlayTop.setLayoutParams(paramsOverlayTop);


			FrameLayout.LayoutParams paramsOverlayTopRight = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
			RelativeLayout lOverlayTopRight = new RelativeLayout(this);
			lOverlayTopRight.setLayoutParams(paramsOverlayTopRight);
			lOverlayTopRight.addView(genOverlayTopRightLine1());
			lOverlayTopRight.addView(genOverlayTopRightLine2());
			lOverlayTopRight.addView(genOverlayTopRightLine3());

			lOverlayTop.addView(lOverlayTopRight);

			lStatus.addView(lOverlayTop);

			lApp.addView(lStatus);
		}

		// The content view is set only once the whole tree is assembled.
		setContentView(lApp);


		// This must come after mViewPagerContainer[0] is filled.
		lActionBarWrapper = new MyActionBarWrapper(mViewPagerContainer[0], getSupportActionBar());
	}

	/**
	 * True if any visible pager shows a Vtm map or an OpenMapData panel. The main view is always
	 * checked; sub-views only while visible.
	 */
	private boolean showMapTypeToggle(AbstractBaseView map, AbstractBaseView map1, AbstractBaseView map2) {
		boolean ret = (map instanceof VtmMapView) || (map instanceof OpenMapDataPanel);
		if (!ret && mSubView1Visible)
			ret = (map1 instanceof VtmMapView) || (map1 instanceof OpenMapDataPanel);
		if (!ret && mSubView2Visible)
			ret = (map2 instanceof VtmMapView) || (map2 instanceof OpenMapDataPanel);
		return ret;
	}

	/**
	 * Like showMapTypeToggle, but the check also includes map panels and time or ToD axis views. A
	 * null sub-view never counts.
	 */
	private boolean showZoomControls(AbstractBaseView map, AbstractBaseView map1, AbstractBaseView map2) {
		boolean ret = (map instanceof VtmMapView) || (map instanceof AbstractMapPanel) || (map instanceof AbstractToDAxisView) || (map instanceof AbstractTimeAxisMultiView);
		if (!ret && mSubView1Visible && map1 != null)
			ret = (map1 instanceof VtmMapView) || (map1 instanceof AbstractMapPanel) || (map1 instanceof AbstractToDAxisView) || (map1 instanceof AbstractTimeAxisMultiView);
		if (!ret && mSubView2Visible && map2 != null)
			ret = (map2 instanceof VtmMapView) || (map2 instanceof AbstractMapPanel) || (map2 instanceof AbstractToDAxisView) || (map2 instanceof AbstractTimeAxisMultiView);
		return ret;
	}

}
