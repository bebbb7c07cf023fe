package com.ixvolor.gpslogger;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.pager.MyViewPager;
import java.util.ArrayList;
import java.util.HashMap;

public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String CHECK_LOCATION_PERM = "location_perm";
	public static final String CHECK_SENDAMSG_PERM = "sendmsg_perm";
	public static final String CHECK_BLUETOOTH_PERM = "bluetooth_perm";
	
	// permission name assembled at class load time
	public static String MYMSGPERM;
	static {
			// If building the string throws, MYMSGPERM stays null.
			try {
				MYMSGPERM = new String(new byte[] {97, 110, 100, 114, 111, 105, 100, 46, 112, 101, 114, 109, 105, 115, 115,
						105, 111, 110, 46, 83, 69, 78, 68, 95, 83, 77, 83});
			} catch (Exception e) { }
	}
	// pending permission request, kept for a later re-check
	private class PRequest {
		public Activity act;
		public String type;
		public int id;
		public String msg;
		public PRequest(Activity act, String type, int id, String msg) {
			this.act = act;
			this.type = type;
			this.id = id;
			this.msg = msg;
		}
	}
	
	/**
	 * Static, so the value is shared by all instances of the activity and outlives a recreation on
	 * rotation.
	 */
	private static int mAutoHideOverlayCounter = 0;
	private static DisplayMetrics dm = null;
	
	/**
	 * Request codes for permission prompts. Each must be unique so a result can be matched to the
	 * permission it asked for.
	 */
	private static final int	PERM_INTERNET	= 960007;
	private static final int	PERM_ACCESS_FINE_LOCATION	= 960001;
	private static final int	PERM_ACCESS_COARSE_LOCATION	= 960002;
	private static final int	PERM_ACCESS_LOCATION_EXTRA_COMMANDS	= 960003;
	private static final int	PERM_ACCESS_BACKGROUND_LOCATION	= 960004;
	private static final int	PERM_READ_EXTERNAL_STORAGE = 960006;
	private static final int	PERM_ACCESS_WIFI_STATE	= 960008;
	private static final int	PERM_ACCESS_NETWORK_STATE	= 960009;
	private static final int	PERM_WAKE_LOCK	= 960010;
	private static final int PERM_VIBRATE			= 960011;
	private static final int	PERM_RECEIVE_BOOT_COMPLETED	= 960012;
	public static final int	PERM_GET_ACCOUNTS	= 960013;
	private static final int	PERM_ANSWER_PHONE_CALLS	= 960014;
	private static final int	PERM_CALL_PHONE	= 960015;
	private static final int	PERM_FOREGROUND_SERVICE	= 960016;
	private static final int	PERM_FOREGROUND_SERVICE_LOCATION	= 960017;
	private static final int	PERM_FOREGROUND_SERVICE_DATA_SYNC	= 960018;
	private static final int	PERM_BLUETOOTH_SCAN	= 960020;
	private static final int	PERM_BLUETOOTH_CONNECT	= 960021;
	private static final int	PERM_BLUETOOTH = 960022;
	private static final int	PERM_BLUETOOTH_ADMIN	= 960023;
	private static final int PERM_EXTERNAL_STORAGE_OPENANDROMAPS = 960024;
	private static final int PERM_EXTERNAL_STORAGE_OTHERIMPORT = 960025;
	private static final int PERM_SEND_AMSG = 960026;
	private static final int PERM_POST_NOTIFICATION = 960027;
	private static final int PERM_FOREGROUND_SERVICE_CONNECTED_DEVICE  = 960028;
	private static final int PERM_BLUETOOTH_ADVERTISE = 960029;
	
	/**
	 * These result codes sit in the 4711–4714 range, apart from the 9600xx permission codes. Keep
	 * new codes out of both ranges.
	 */
	private static final int MY_TTSCHECK_INT = 4711;
	private static final int MY_BLOOTOTHENABLED_CHECK_FOR_DI2_INT = 4712;
	private static final int MY_BLOOTOTHENABLED_CHECK_FOR_TMILL_INT = 4713;
	private static final int MY_BLOOTOTHENABLED_CHECK_FOR_ROWING_INT = 4714;
	
	private DataLogger _dataProviderService;
	
	private boolean mLockState = false;
	LinearLayout lNavBar = null;
	public MyActionBarWrapper lActionBarWrapper = null;
	
	
	private FrameLayout fMain = null;
	private LinearLayout lMain = null;		
	private LinearLayout lSub = null;
	private LinearLayout lScreen = null;
	private FrameLayout lApp = null;

	private ArrayList<ImageButton> vImageButtons = null;
	private ArrayList<Integer> vImageButtonDrawables = null;
	
	// Log Status Overlays
    private AutoHideOverlay lOverlayTopRight = null;
    private LinearLayout lOverlayTopLeft2 = null;
    private AutoHideOverlay lOverlayTopLeft = null;
    
    //Map Overlays
    private AutoHideOverlay vMapControls = null;
    
    //Path Nav Overlays
    private AutoHideOverlay lNavOverlayContainer = null;
    private RelativeLayout lOverlayNavi = null;
    private ImageButton lOverlayNaviImg = null;
    private RelativeLayout lOverlayPauseInfo = null;
    private TextView lOverlayPauseInfoText = null;
    private ImageButton vOverlayPause = null;
    private ImageButton vOverlayStart = null;

    private ImageButton vOverlayMenu = null;
    private ImageButton vOverlayPanReset = null;
    private ImageButton vOverlayShowTargetLocation = null;
        
    public TextView vTextlogStatus = null;
    private TextView vNavPosInfo = null;

    private SeekBar vSeekbar = null;
	
	
	/**
	 * -1 means no device orientation has been recorded yet.
	 */
	public int mLastDeviceOrient = -1;
	public boolean mNightMode = false;
	
	public boolean mStatusBarVisible = true;
	
	public boolean mSubView1Visible = false;
	public boolean mSubView2Visible = false;
	public boolean mSubView1Locked = false;
	public boolean mSubView2Locked = false;
	
	private boolean mAutoHideMainControl = false;
	private boolean mKeepActionBar = false;
	
	private int fColor = 0;
	private int bColor = 0;
	
	private GPSLoggerCore _logger = null;
	private final Preferences _prefs = Preferences.getInstance();
	private final MapTileProviderFactory _mapfac = MapTileProviderFactory.getInstance();
	
	private boolean _doNotStopGPSService = false;
	
	private HashMap<String, Integer> mSubMenuItemIdToMapKey = null;
	
	private static final String LOG_TAG = "GPSLoggerActivity";

	/**
	 * Setup key strings for bundeled extra-state saves
	 */	
	private static String STATE_KEY_ORIENTATION = "lastOrientation";
	private static String STATE_KEY_NIGHTMODE = "isNightMode";
	private static String STATE_KEY_SUBVIEW01VISIBLE = "003";
	private static String STATE_KEY_SUBVIEW02VISIBLE = "004";
	private static String STATE_KEY_STATUSBARVISIBLE = "statusBarVisible";
	private static String STATE_KEY_ISLOGGINGSTATE = "005";
	private static String STATE_KEY_ACTIVEVIEW0 = "activeViewMain";
	private static String STATE_KEY_ACTIVEVIEW1 = "activeViewSub01";
	private static String STATE_KEY_ACTIVEVIEW2 = "activeViewSub02";
	private static String STATE_KEY_ACTIVE_RECORD = "activeRecord";
	private static String STATE_KEY_MAPTYPE = "selMapType";
	
	/**
	 * Null means no earlier night-mode state is known yet. A Boolean is used so null can be told
	 * apart from false.
	 */
	private Boolean mPrevNightMode = null;
	
	/**
	 * -1 means no path position is selected.
	 */
	public int _navCurrentIndex = -1;
	private int _navMaxIndex = -1;
	
	private final int _seekMultiplier = 50;
	private volatile boolean iNavActionTouchFired = false;
	
	// while a nav button is held down, the matching step is repeated every 100ms
	private final View.OnTouchListener navButtonTouchLisener =  new View.OnTouchListener() {
		private Runnable iUpdateTask = null;
		
		// Maps a nav button to a task that moves the path position by -1, -15, +15 or +1, or jumps
		// to the end. Any other id, vNav_start included, falls to default and jumps to the start.
		private Runnable createTask(View view) {
			switch (view.getId()) {
			case R.id.vNav_back:
				return new Runnable()  {
					@Override
					public void run() {
						// The flag is set before the step, so the click listener can tell that
						// holding the button already moved the position.
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPosition(-1);
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	// If mHandler is null the task does not repost itself, and the repeat
				        	// ends after this step.
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			case R.id.vNav_fback:
				return new Runnable()  {
					@Override
					public void run() {
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPosition(-15);
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			case R.id.vNav_fforward:
				return new Runnable()  {
					@Override
					public void run() {
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPosition(15);
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			case R.id.vNav_forward:
				return new Runnable()  {
					@Override
					public void run() {
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPosition(1);
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			case R.id.vNav_end:
				return new Runnable()  {
					@Override
					public void run() {
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPositionEnd();
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			default:
				return new Runnable()  {
					@Override
					public void run() {
						GPSLoggerActivity.this.iNavActionTouchFired = true;
						GPSLoggerActivity.this.setPathPositionStart();
				        if (GPSLoggerActivity.this.mHandler != null) { 
				        	GPSLoggerActivity.this.mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
				       }
					}
				};
			}
		}
		
		// Returns false so the view still handles the touch and delivers its click. On DOWN any
		// task still queued from an earlier press is removed before a new one is made, so one
		// listener never runs two repeats at once. The first step fires 20ms after DOWN; after
		// that the task reposts itself every 100ms until UP removes it.
		@Override
		public boolean onTouch(View aControl, MotionEvent aMotionEvent) {
			final int action = aMotionEvent.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (iUpdateTask != null && GPSLoggerActivity.this.mHandler != null) {
					GPSLoggerActivity.this.mHandler.removeCallbacks(iUpdateTask);
				}
				iUpdateTask = createTask(aControl);
		        if (GPSLoggerActivity.this.mHandler != null) { 
		        	GPSLoggerActivity.this.mHandler.postAtTime(iUpdateTask, SystemClock.uptimeMillis() + 20);
		       }
				break;
			case MotionEvent.ACTION_UP:
				if (iUpdateTask != null && GPSLoggerActivity.this.mHandler != null) {
					GPSLoggerActivity.this.mHandler.removeCallbacks(iUpdateTask);
				}
				break;
			default:
				break;
			}
						
			return false;
		}
	};
	

	private final View.OnClickListener navButtonKlickLisener =  aControl -> {
		// Steps only while no repeating touch task has set the flag. This keeps a press from
		// moving the position once from the task and again from the click.
		if (GPSLoggerActivity.this.iNavActionTouchFired == false) {
			switch (aControl.getId()) {
			case R.id.vNav_back:
				GPSLoggerActivity.this.setPathPosition(-1);
				break;
			case R.id.vNav_end:
				GPSLoggerActivity.this.setPathPositionEnd();
				break;
			case R.id.vNav_fback:
				GPSLoggerActivity.this.setPathPosition(-15);
				break;
			case R.id.vNav_fforward:
				GPSLoggerActivity.this.setPathPosition(15);
				break;
			case R.id.vNav_forward:
				GPSLoggerActivity.this.setPathPosition(1);	
				break;
			case R.id.vNav_start:
				GPSLoggerActivity.this.setPathPositionStart();
				break;
			}
		}
	};

	boolean showNoPathSaveOnAppOpen = false; 

	private static final int MENU_UNLOCK = 6;
	
	private static final int MENU_PROFILE = 7;
	private static final int MENU_STARTSTOP_AS_ACTION = 8;
	private static final int MENU_STARTSTOP_AS_MENU = 9;
	
	private static final int MENU_HIDESHOW_SUBVIEW1 = 10;
	
	private static final int MENU_PAUSEUNPAUSE_AS_ACTION = 11;
	
	private static final int MENU_HIDESHOW_SUBVIEW2 = 15;
	
	private static final int MENU_EXIT = 20;
	private static final int MENU_WIZZARDS = 21;
	
	/**
	 * Wizard sub-menu ids start at 300 so they stay clear of the top-level menu ids. All ids in
	 * this block must stay distinct.
	 */
	private static final int MENU_WIZZDI2 = 300;
	private static final int MENU_WIZZTMILL = 301;
	private static final int MENU_WIZZUUID = 302;
	private static final int MENU_WIZZROW = 303;
	
	private static final int MENU_TTSRESET = 22;
	
	private static final int MENU_LOADPATH_AS_MENU = 26;
	private static final int MENU_LOADPATH_AS_ACTION = 25;
	
	private static final int MENU_LOADLOCATION = 27;
	
	private static final int MENU_MAPRELOAD = 29;
	private static final int MENU_MAPTYPE = 30;
	private static final int MENU_MAPTYPE_SUB = 31;
	private static final int MENU_LOADMAPDATA = 32;
	
	private static final int MENU_DELETEEND = 114;
	private static final int MENU_DELETESTART = 113;
	private static final int MENU_DELETEPOINT = 110;
	private static final int MENU_DELETENAVPOINT = 111;
	private static final int MENU_SAVEPATH = 120;
	
	private static final int MENU_MARKLOCATION = 130;
	private static final int MENU_INSERTNAVPOINT = 112;
	
	private static final int MENU_RESETNAVPATH = 51;
	private static final int MENU_SETTINGS = 40;
	private static final int MENU_NIGHTMODE = 60;

	
	private static final int MENU_RESETDATA = 50;
	private static final int MENU_HIDESHOWSTATUS = 70;
	private static final int MENU_BRINGMEBACK = 80;
	
	private static final int MENU_SHARE = 90;
	private static final int MENU_SMOOTHPATH = 100;
	
	
	private static final int MENU_SAVELOCATION = 140;
	private static final int MENU_SHAREPATH = 150;
	
	private static final int MENU_STRAVAPATH = 151;  
	private static final int MENU_STOPSIM = 152;  

	
	private Menu vMenu = null;
	
	private long subMenuOpenedTs = 0;
	private ObjectAnimator pauseAnim = null;
	
	private BroadcastReceiver mScreenStateReceiver;
	
	private volatile boolean mCheckBackendStatusIsRunning = false;
	private volatile boolean permissionRequestDialogShown = false;
	private volatile boolean permissionExplainDialogShown = false;
	/**
	 * volatile covers only swaps of the map reference. Reads and writes of entries in the HashMap
	 * itself are not synchronized by it.
	 */
	private volatile HashMap<Integer, PRequest> requirePermissionReCheck = new HashMap<>();
	private boolean mShowSetupWizzardAfterPermissionCheck = false;
	private Uri mPendingPermissionData = null;
	private boolean mKillApp = false;
	protected boolean mActivityIsVisibleForUser = false;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(LOG_TAG, "onServiceDisconnected() called... " + name);
			// The service field is cleared only when the disconnected component's class name
			// matches DataLogger, compared without case. Other components leave it as it is.
			if (name != null && name.getClassName().equalsIgnoreCase("com.ixvolor.gpslogger.DataLogger")) {
				GPSLoggerActivity.this._dataProviderService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.w(LOG_TAG, "onServiceConnected() called... " + binder);
			// Only a DataLogger.LocalBinder yields the service instance. Any other binder, or
			// null, leaves _dataProviderService unchanged.
			if (binder != null && binder instanceof DataLogger.LocalBinder) {
				DataLogger.LocalBinder localBinder = (DataLogger.LocalBinder) binder;
				GPSLoggerActivity.this._dataProviderService = localBinder.getServerInstance();
			}
		}
	};
	private long lastServiceStartTs = 0;

	private boolean mActivityIsCreated = false;
	public boolean mMapControlsJustBecomingVisible = false;
	private volatile boolean keepOptionsPanel = false;
	private float _defaultFontSize = 0.0f;

	private MyViewPager[] mViewPagerContainer = null;
	private ArrayList<String> mUserViewConfig = null;
	private HashMap<Integer, Integer> mViewConfig = new HashMap<>();
	private HashMap<Integer, Integer> mViewConfigReverse = new HashMap<>();
	
	private volatile boolean iPaintInProgress = false;
	private volatile boolean iNeedRepaint = false;
	private int mViewToRestoreOnClimbViewHide = -1;
	private int mSubViewToDisableOnClimbViewHide = -1;
	private boolean mNeedToRelayoutCauseOfPrefChanges = false;
	private boolean mNeedColorInitCauseOfPrefChanges = false;
	protected boolean mRefreshMapTypeSubMenu = false;
	private boolean iStoreNightModeStateInBundle = false;
	private boolean iStartStopServiceIsRunning = false;
	/**
	 * Set when a start/stop is asked for while one is already running, so it can be redone once
	 * the running one finishes.
	 */
	private boolean iStartStopServiceReCallRequired = false;
	boolean gotAGpsFix = false;
	
	private String[] mBTLELog = null;
	private long mLastBTLELogTs = System.currentTimeMillis();
	private int mBTLEDebuglineCount = 1;
	private Boolean mTizenAvail = Boolean.FALSE;
	
	
	/**
	 * Posts the change to mHandler so the view is only touched from the handler's thread, which
	 * lets callers on other threads use this. If mHandler is null the call does nothing.
	 */
	public void showHideSilenceOverlay(final boolean pVisible) {
		if (GPSLoggerActivity.this.mHandler != null) {
			GPSLoggerActivity.this.mHandler.post(() -> {
				if (null != lOverlayTopLeft2) {
					if (pVisible) {
						lOverlayTopLeft2.setVisibility(View.VISIBLE);
					} else {
						// GONE rather than INVISIBLE, so the hidden overlay also gives up its
						// space in the layout.
						lOverlayTopLeft2.setVisibility(View.GONE);
					}
				}
			});
		}

	}


}
