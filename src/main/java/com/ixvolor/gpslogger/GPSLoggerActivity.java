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
import android.os.Build;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import java.util.Iterator;
import java.util.List;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;
import com.ixvolor.BaseActivityLockCheckerApi26;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.PathSimulation;
import com.ixvolor.gpslogger.gui.GenericProgressSimple;
import com.ixvolor.gpslogger.io.HomeAssistantGateway;
import com.ixvolor.gpslogger.tasks.GpslActMapReload;
import com.ixvolor.gpslogger.tasks.GpslActSavePath;
import com.ixvolor.gpslogger.tts.TTSData;
import com.ixvolor.gpslogger.tts.TTSMsg;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.animation.AccelerateInterpolator;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.openmap.io.HttpService;
import com.ixvolor.gpslogger.tasks.GpslActSharePath;
import com.ixvolor.gpslogger.view.GPSLoggerView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Looper;
import com.ixvolor.CancelableThread;
import java.util.Set;
import android.content.ActivityNotFoundException;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Button;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.IOUtilsPreApi30;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import com.ixvolor.gpslogger.io.CopyService;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.io.mail.GMailGateway;
import com.ixvolor.gpslogger.tasks.CheckBackendStatus;
import java.io.File;
import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.content.pm.ActivityInfo;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;
import com.ixvolor.gpslogger.pager.FragmentViewWrapper;
import com.ixvolor.gpslogger.parser.GPXPathConverter;
import com.ixvolor.gpslogger.parser.JSONPathConverter;
import com.ixvolor.gpslogger.parser.KMLPathConverter;
import com.ixvolor.gpslogger.parser.TCXPathConverter;
import java.util.Locale;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.ixvolor.gpslogger.gui.SlideshowDialogFragment;
import com.ixvolor.gpslogger.view.AbstractMapPanel;
import com.ixvolor.gpslogger.view.AbstractTimeAxisMultiView;
import com.ixvolor.gpslogger.view.AbstractToDAxisView;
import android.view.ViewConfiguration;
import java.util.Collections;
import java.util.Comparator;
import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.MultiView;
import android.app.ActionBar;
import android.graphics.Paint;
import com.ixvolor.gpslogger.tts.TurnInfo;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Main activity. Menu commands are routed here, and it listens for shared preference changes so
 * the layout can follow profile and setting changes.
 */
/**
 * Main activity of the logger. It holds the GUI functions and serves as
 * Context for the GPSLoggerCore.
 */
/**
 * Main activity. It also listens for shared preference changes. Its setup wizards chain dialogs,
 * and every way out of them ends in the overflow menu hint.
 */
/**
 * Activity that runs the chain of runtime permission prompts, the rowing setup wizard, alarm
 * playback, overlay visibility and map downloads. It also listens for shared preference changes.
 */
/**
 * Main screen: it hosts three view pagers, listens for preference changes, imports track files and
 * handles the app exit sequence.
 */
/**
 * Main map activity. Overlays, nav bar and status text are built in code, and the activity listens
 * for preference changes. Every button goes into vImageButtons, and its default drawable goes into
 * vImageButtonDrawables at the same index.
 */
/**
 * Preference changes are not applied immediately. They set flags that are consumed when the GUI is
 * refreshed.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess", "RedundantSuppression", "deprecation"})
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
	/**
	 * Captures the arguments of one checkSinglePermission call so it can be replayed unchanged
	 * from the queue.
	 */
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
		}}
	
	/**
	 * Static, so the value is shared by all instances of the activity and outlives a recreation on
	 * rotation.
	 */
	private static int mAutoHideOverlayCounter = 0;
	//Settings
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
	/**
	 * navigation bar
	 */
	/**
	 * Layout control which shows or hides the navigation buttons
	 * on the bottom of the device.
	 */
	//Layouts
	// App
	LinearLayout lNavBar = null;
	/**
	 * action bar
	 */
	public MyActionBarWrapper lActionBarWrapper = null;
	
	
	private FrameLayout fMain = null;
	private LinearLayout lMain = null;		
	private LinearLayout lSub = null;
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
	//wrapped to handle overlay smoothly
	//Layout views / buttons
	private ArrayList<ImageButton> vImageButtons = null;
	/**
	 * Helper variable to store references to the Drawables used for
	 * each ImageButton in the GUI. Required for theming.
	 */
	//all buttons get included here
	/**
	 * Index-aligned with vImageButtons. Each gen method adds one drawable per button, in the same
	 * order as the buttons. Adding a button to one list without the other shifts every later
	 * pairing.
	 */
	private ArrayList<Integer> vImageButtonDrawables = null;
	
	// Log Status Overlays
    /**
     * main control
     */
    //default drawables of all buttons
    private AutoHideOverlay lOverlayTopRight = null;
    private LinearLayout lOverlayTopLeft2 = null;
    /**
     * top left overlay (holds the map type button)
     */
    private AutoHideOverlay lOverlayTopLeft = null;
    
    //Map Overlays
    private AutoHideOverlay vMapControls = null;
    
    //Path Nav Overlays
    private AutoHideOverlay lNavOverlayContainer = null;
    private RelativeLayout lOverlayNavi = null;
    private ImageButton lOverlayNaviImg = null;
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
    private ImageButton vOverlayStart = null;

    private ImageButton vOverlayMenu = null;
    private ImageButton vOverlayPanReset = null;
    private ImageButton vOverlayShowTargetLocation = null;
        
    /**
     * status line
     */
    /**
     * Reference the TextView used to display status messages to the user.
     */
    public TextView vTextlogStatus = null;
    /**
     * Reference to the TextView showing the current path position and the number of positions.
     */
    private TextView vNavPosInfo = null;

    /**
     * Reference to the SeekBar for seeking trough the recorded path.
     */
    private SeekBar vSeekbar = null;
	
	
	/**
	 * -1 means no device orientation has been recorded yet.
	 */
	// Orientation recorded before the activity was left; -1 means none. onResume only acts on
	// landscape and then resets it to -1.
	public int mLastDeviceOrient = -1;
	/**
	 * displays current night mode
	 */
	public boolean mNightMode = false;
	
	/**
	 * status Bar visibility
	 */
	public boolean mStatusBarVisible = true;
	
	/**
	 * Also toggled by showClimbView. They decide whether pagers 1 and 2 are zoomed, painted and
	 * scrolled to the current record.
	 */
	public boolean mSubView1Visible = false;
	public boolean mSubView2Visible = false;
	public boolean mSubView1Locked = false;
	public boolean mSubView2Locked = false;
	
	/**
	 * auto hide the main control overlay
	 */
	//ui layout settings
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
	 * just a ref
	 */
	/**
	 * Reference to the GPSLoggerCore object required to establish further
	 * communications to any other object within the application.
	 */
	//gps Logger core,logging, positioning and such
	// Loggerobject etc.
	private GPSLoggerCore _logger = null;
	/**
	 * One shared Preferences instance. Profile switches below write to it and read it back in the
	 * same call.
	 */
	/**
	 * Preferences object to read current values or to set others.
	 */
	//Preferences
	private final Preferences _prefs = Preferences.getInstance();
	private final MapTileProviderFactory _mapfac = MapTileProviderFactory.getInstance();
	
	/**
	 * Set when another activity of the app is opened, so the GPS service is kept running.
	 */
	private boolean _doNotStopGPSService = false;
	
	private HashMap<String, Integer> mSubMenuItemIdToMapKey = null;
	
	private static final String LOG_TAG = "GPSLoggerActivity";

	/**
	 * Setup key strings for bundeled extra-state saves
	 */	
	private static String STATE_KEY_ORIENTATION = "lastOrientation";
	private static String STATE_KEY_NIGHTMODE = "isNightMode";
	// Status keys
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
	/**
	 * This stays null until a theme pass meets at least one button, so the first such pass always
	 * themes the buttons.
	 */
	private Boolean mPrevNightMode = null;
	
	/**
	 * -1 means no path position is selected.
	 */
	/**
	 * Stores the index of the navigation position currently shown to the user.
	 */
	public int _navCurrentIndex = -1;
	/**
	 * Stores the maximum accepted value for the navigation index.
	 */
	private int _navMaxIndex = -1;
	
	private final int _seekMultiplier = 50;
	private volatile boolean iNavActionTouchFired = false;
	
	// while a nav button is held down, the matching step is repeated every 100ms
	//nav bar button listeners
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

	/**
	 * Warns user when the app was minimized without any path being saved.
	 */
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

	
	// -----------------------------------------------------------------------------------------------------
	// Member(s)
	/**
	 * mainMenu
	 */
	/**
	 * The options menu of the activity.
	 */
	private Menu vMenu = null;
	
	/**
	 * Compared against System.currentTimeMillis, so it holds a time in milliseconds.
	 */
	/**
	 * Time at which the last submenu was opened from the options menu.
	 */
	private long subMenuOpenedTs = 0;
	/**
	 * pulsing animation of the pause icon
	 */
	private ObjectAnimator pauseAnim = null;
	
	private BroadcastReceiver mScreenStateReceiver;
	
	/**
	 * Written in the synchronized method, but reset from the task callback outside the lock. Being
	 * volatile makes the reset visible to the next caller.
	 */
	private volatile boolean mCheckBackendStatusIsRunning = false;
	/**
	 * At most one explanation dialog and one system request are open at a time. These two flags
	 * enforce that, and any check arriving while they are set goes into requirePermissionReCheck.
	 */
	private volatile boolean permissionRequestDialogShown = false;
	private volatile boolean permissionExplainDialogShown = false;
	/**
	 * volatile covers only swaps of the map reference. Reads and writes of entries in the HashMap
	 * itself are not synchronized by it.
	 */
	/**
	 * Checks deferred while a dialog is open, keyed by request code so each code is queued at most
	 * once. Entries are drained one at a time in HashMap iteration order, not in the order they
	 * were added.
	 */
	/**
	 * Maps a view id to its page index in the pagers. mViewConfigReverse maps a page index back to
	 * the view id, which is what gets saved for the active pages.
	 */
	private volatile HashMap<Integer, PRequest> requirePermissionReCheck = new HashMap<>();
	//
	private boolean mShowSetupWizzardAfterPermissionCheck = false;
	/**
	 * Holds the Uri to import while storage access is being requested. It is cleared on denial or
	 * when the import goes ahead.
	 */
	// Cleared in importData once file-system access has been granted.
	private Uri mPendingPermissionData = null;
	// Set only by the delayed exit runnable in exitApp and cleared in onResume; onDestroy kills
	// the process only while it is true.
	private boolean mKillApp = false;
	/**
	 * Indicates if the main-activity is currently visible to the user;
	 * set to {@code true} in {@link #onResume()} and to {@code false}
	 * in {@link #onPause()}.
	 */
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

	// Tells exitApp whether finish() will still reach onDestroy or whether the process must be
	// killed directly.
	private boolean mActivityIsCreated = false;
	public boolean mMapControlsJustBecomingVisible = false;
	/**
	 * Volatile, so a write to this flag is seen by reads on other threads.
	 */
	/**
	 * Volatile, so a write here is seen by any other thread that reads this flag.
	 */
	private volatile boolean keepOptionsPanel = false;
	private float _defaultFontSize = 0.0f;

	/**
	 * View pagers addressed by nextView/prevView.
	 */
	/**
	 * View pager container; only element {@code [0]} is used here.
	 */
	// Indexed 0 to 2 wherever it is used, so it must hold at least three slots; single slots may
	// be null.
	//view pagers and user view configuration
	/**
	 * Index 0 is the main pager, and 1 and 2 are the two sub view pagers.
	 */
	private MyViewPager[] mViewPagerContainer = null;
	private ArrayList<String> mUserViewConfig = null;
	private HashMap<Integer, Integer> mViewConfig = new HashMap<>();
	private HashMap<Integer, Integer> mViewConfigReverse = new HashMap<>();
	
	/**
	 * Used by repaintViews to avoid nested painting and to remember a request that arrived during a
	 * pass.
	 */
	private volatile boolean iPaintInProgress = false;
	private volatile boolean iNeedRepaint = false;
	/**
	 * Both hold -1 when nothing is pending restore.
	 */
	private int mViewToRestoreOnClimbViewHide = -1;
	private int mSubViewToDisableOnClimbViewHide = -1;
	/**
	 * Set whenever a profile switch changes settings, so the layout is rebuilt later.
	 */
	private boolean mNeedToRelayoutCauseOfPrefChanges = false;
	private boolean mNeedColorInitCauseOfPrefChanges = false;
	/**
	 * Flag which is set to true by {@link #requestVtmMapReInitBmpLayers()}
	 * to indicate that the map type sub menu needs to be refreshed.
	 */
	protected boolean mRefreshMapTypeSubMenu = false;
	private boolean iStoreNightModeStateInBundle = false;
	private boolean iStartStopServiceIsRunning = false;
	/**
	 * Set when a start/stop is asked for while one is already running, so it can be redone once
	 * the running one finishes.
	 */
	private boolean iStartStopServiceReCallRequired = false;
	boolean gotAGpsFix = false;
	
	/**
	 * Bluetooth LE log lines, appended to the status text for one minute after they were received.
	 */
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
            void onReceiveResult(int strId, Bundle resultData);}

        /**
         * method to receive the results from the background service task
         *
         * @param resultCode code of the result
         * @param resultData result data
         */
        // Results are dropped while no receiver is set; errors thrown by the receiver are
        // swallowed.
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
        }}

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
	
	/**
	 * Sets the themed background and image of a navigation button.
	 * Integer.MIN_VALUE as drawable id selects the horizontally flipped play icon.
	 */
	@SuppressWarnings ( "deprecation" )
	private void initThemeableButton(int iNav, ImageButton vNav) {
		vNav.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.mapbutton_background));
		// The sentinel must be checked before calling getDrawable, because Integer.MIN_VALUE is
		// not a resource id. vImageButtonDrawables must already hold an entry for iNav.
		if (vImageButtonDrawables.get(iNav) == Integer.MIN_VALUE) { // flip play button if 'Min-Value' is set as code
			Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
			Matrix matrixHorizontalFlip = new Matrix();
			matrixHorizontalFlip.preScale(-1.0f, 1.0f);
			// The pre-scale of -1 on x mirrors the system play icon so it points left. It is
			// rebuilt from the decoded bitmap on every call.
			vNav.setImageBitmap(Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrixHorizontalFlip, true));
		} else {
			vNav.setImageDrawable(AppCompatResources.getDrawable(this, vImageButtonDrawables.get(iNav)));
		}		
	}

	/**
	 * Sets the specified text to the status text for display in the GUI.
	 * 
	 * @param sText - the text to be displayed to the user.
	 */
	private void setLogText(CharSequence sText) {
		// ensure, that the BTLE log is always appended, when available and not too old
		if (mBTLELog != null && (mLastBTLELogTs + 60000 > System.currentTimeMillis())) {
			for (int i = 0; i < mBTLELog.length; i++) {
				sText = sText + "\n" + mBTLELog[i];
			}
		}

		String sFlc = null;
		if (this._logger != null) {
			int loggingState = this._logger.getLoggingState();
			if (loggingState == 1) { // logging
				sFlc = "[L]";
			} else if (loggingState == 2) { // paused
				// Lowercase marks a pause triggered by auto pause, uppercase any other pause.
				// States other than 1 and 2 get no prefix.
				sFlc = this._logger._autoPauseActivated?"[p]":"[P]";
			}
		} 
		
		if (sFlc == null) {
			this.vTextlogStatus.setText(sText);
		} else {
			this.vTextlogStatus.setText(sFlc + " " + sText);
		}
	}
	
	/**
	 * uiSave = uiThread save version
	 */
	private void setLogTextUiSave(String sText) {
		// On the main thread the text is set at once, so it is visible when this returns. From any
		// other thread it is posted and applied later.
		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
			this.setLogText(sText);
		} else {
			this.runOnUiThread
			(
				() ->
				{
					this.setLogText(sText);
				}
			);
		}
	}
	
	/**
	 * Request to show a different view page. 
	 */
	public void nextView() {
		this.nextView(0);
	}
	/**
	 * Request to show a different view page. 
	 */
	public void nextView(int cgPagerId) {
		// cgPagerId must be inside the array; a null entry makes the request a no-op. The current
		// item is read inside the posted lambda, so quick repeated requests each step from the
		// page actually shown.
		if (this.mViewPagerContainer[cgPagerId] != null) {
			this.ensureBacklightOn();
			this.runOnUiThread
			(
				() ->
				{
					this.mViewPagerContainer[cgPagerId].setCurrentItem(this.mViewPagerContainer[cgPagerId].getCurrentItem() + 1, true);
				}
			);
		}
	}

	/**
	 * Request to show a different view page. 
	 */
	public void prevView() {
		this.prevView(0);
	}
	/**
	 * Request to show a different view page. 
	 */
	public void prevView(int cgPagerId) {
		if (this.mViewPagerContainer[cgPagerId] != null) {
			this.ensureBacklightOn();
			this.runOnUiThread
			(
				() ->
				{
					this.mViewPagerContainer[cgPagerId].setCurrentItem(this.mViewPagerContainer[cgPagerId].getCurrentItem() - 1, true);
				}
			);
		}
	}
	
	/**
	 * Initializes the path position controls for the given path.
	 */
	public void initNavBar(Path path) {
		this.vSeekbar.setProgress(0);
		this._navCurrentIndex = 0;
		this._navMaxIndex=path.getTsCount()-1;
		// 50 seekbar steps per record
		this.vSeekbar.setMax(50*(this._navMaxIndex));
		int tmax = path.getTsCount();
		String str = Integer.toString(tmax);
		String last = "1";
		// Pads "1" to the width of the record count, so 120 records show "001/120".
		while (str.length() > last.length()) {
			last = "0" + last;
		}
		this.vNavPosInfo.setText(last + "/" + str);
	}

	/**
	 * Moves the shown path position to the one matching the seekbar progress.
	 * 
	 * @param savedPosition - the seekbar progress.
	 */
	public void setSeekPathPosition(int savedPosition, boolean isMetric) {
		// Integer division maps a whole 50-step block to one record, so progress 149 gives index
		// 2.
		int mSavedPosition = (savedPosition/50);
		// seekbar progress to record index
		updatePathPositionOnScreen(mSavedPosition, false, false, isMetric);
	}
	/**
	 * Moves the shown path position to the first record.
	 */
	public void setPathPositionStart() {
		updatePathPositionOnScreen(0, true);
	}
	/**
	 * Moves the shown path position to the last record.
	 */
	public void setPathPositionEnd() {
		updatePathPositionOnScreen(this._navMaxIndex, true);
	}
	/**
	 * Moves the shown path position by the given number of records.
	 */
	public void setPathPosition(int delta) {
		updatePathPositionOnScreen(this._navCurrentIndex + delta, true);
	}

	/**
	 * Helper function that updates all GUI-objects to reflect the current path position that should be displayed.
	 * 
	 * @param newIndex - the new path index to be set.
	 */
	public void updatePathPositionOnScreen(int newIndex, boolean moveSeekbar) {
		updatePathPositionOnScreen(newIndex, moveSeekbar, false, false);
	}

	/**
	 * Helper function that updates all GUI-objects to reflect the current path position that should be displayed.
	 * 
	 * @param newIndex - the new path index to be set.
	 */
	public void updatePathPositionOnScreen(int newIndex, boolean moveSeekbar, boolean newIndexIsTs, boolean isMetric) {
		String mStatus = null;

		// The index is replaced by the one the path returns for that record's timestamp. It stays
		// unchanged when there is no logger, no path or no record.
		if (newIndexIsTs) {
			if (this._logger != null && this._logger._thePath != null) {
				Record mSimulationStartRecord = this._logger._thePath.getRecordAtIndex(newIndex);
				if (mSimulationStartRecord != null) {
					newIndex = this._logger._thePath.getIndexOfTs(mSimulationStartRecord.tStamp);
				}
			}
		}

		// ensure validity of newly set index
		this._navCurrentIndex = newIndex;
		// Clamps to [0, _navMaxIndex] before the logger or the GUI use the index.
		if (this._navCurrentIndex < 0) {
			this._navCurrentIndex = 0;
		} else
		if (this._navCurrentIndex >= this._navMaxIndex) {
			this._navCurrentIndex = this._navMaxIndex;
		}

		// set current seek pos
		if (this._logger != null) {
			// The logger is moved first because the status text below reads its current record.
			this._logger.goToRecordAtIndex(this._navCurrentIndex);
		}
		if (moveSeekbar && (this.vSeekbar != null)) {
			// index*50 is the inverse of the division in setSeekPathPosition: index 3 gives 150,
			// and 150/50 gives 3 again.
			this.vSeekbar.setProgress(this._navCurrentIndex*50);
		}

		// update nav info
		String last = Integer.toString(this._navMaxIndex + 1);
		String str = Integer.toString(this._navCurrentIndex + 1);
		// Pads the position to the width of the total, so index 4 of 120 shows "005/120".
		while (last.length() > str.length()) {
			str = "0" + str;
		}

		if (this.vNavPosInfo != null) {
			this.vNavPosInfo.setText(str + "/" + last);
		}

		mStatus = " [" + str + "/" + last + "]";
		if (this.vTextlogStatus != null) {
			if (this._logger != null) {
				if (mStatus != null) {
					this.vTextlogStatus.setText(this._logger.getDisplayStringOfCurrentRecord(false, true, isMetric) + mStatus);
				} else {
					this.vTextlogStatus.setText(this._logger.getDisplayStringOfCurrentRecord(false, true, isMetric));
				}
			}
		}

		ensureVisiblityOfCurrentRecord(true);
	}
	
	private void reinitTTS() {
		// TTS is shut down at once and re-initialised 500 ms later. Without mHandler the
		// re-initialisation never happens.
		TTSPlayBack.shutdownTTS();
		if (this.mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_logger != null) {
						_logger.reinitTTS();
					}
				}
			}, 500);
		}
	}

	public void showNoPathWarning() {
		// The flag is cleared only by the positive button. When the activity is finishing it stays
		// set, so a later call can show the warning.
		if (this.showNoPathSaveOnAppOpen) {
			if (this.isFinishing()) { 
				// sorry, showing the dialog later not implemented
				this.showNoPathSaveOnAppOpen = true;
			} else {
				AlertDialog mDlgDel = new AlertDialog.Builder(this).create();
				mDlgDel.setTitle(R.string.noPathTitle);
				mDlgDel.setMessage(String.format(this.getText(R.string.noPathMsg).toString(), 60));
				mDlgDel.setCancelable(false);

				DialogInterface.OnClickListener mDelClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								showNoPathSaveOnAppOpen = false;
								break;
						}
					}
				};

				mDlgDel.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(R.string.noPathBtn), mDelClick);
				mDlgDel.setIcon(android.R.drawable.ic_dialog_alert);
				try {
					// Any Throwable from show() is swallowed, in which case no dialog appears.
					mDlgDel.show();
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Shows a countdown dialog; unless it is cancelled by the user, the alert action is run
	 * when the countdown has ended.
	 */
	public void showEmergencyAlertCancelDialog(final MediaPlayer mp, final Runnable runItForAlert) {
		if (this.isFinishing()) { 
			// sorry, showing the dialog later not implemented
		} else {
			final AlertDialog mDlgIntercept = new AlertDialog.Builder(this).create();
			
			final CancelableThread timer = new CancelableThread("EmergencyAlertCancableDialog")
			{
				@Override
				public void run()
				{
					int timeLeft = 60;
					// Sixty ticks of about one second each, so roughly one minute. An interrupted
					// sleep still counts as a tick.
					while (timeLeft > 0 && !this.canceled) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						timeLeft--;
						
						// The message is built on the timer thread, and only setMessage is posted
						// to the UI thread.
						final String msg = String.format(GPSLoggerActivity.this.getText(R.string.emergencyInterceptMsg).toString(), timeLeft);
						GPSLoggerActivity.this.runOnUiThread
						(
							() ->
							{
									mDlgIntercept.setMessage(msg);
							}
						);
	                    
	                    // Checking again after the tick lets a cancel made during the sleep skip
	                    // the next wait.
	                    if (this.canceled) {
	                    	break;
	                    }
					}
					if (!this.canceled) {
	                    // The alert runs on the timer thread, not on the UI thread. After that the
	                    // same dialog is reused to report the result.
	                    runItForAlert.run();
	                    
						GPSLoggerActivity.this.runOnUiThread
						(
							() ->
							{
								try {
									mDlgIntercept.setCancelable(false);
									mDlgIntercept.setTitle(GPSLoggerActivity.this.getText(R.string.emergencyWasSendTitle));
									@SuppressWarnings ( "deprecation" )
									String recipients = GPSLoggerActivity.this._prefs.getString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, R.string.DVAL_EMERGENCY_EMAIL_RECIPIENTS);
									mDlgIntercept.setMessage(String.format(GPSLoggerActivity.this.getText(R.string.emergencyWasSendMsg).toString(), recipients));
									// The cancel button is relabelled as OK. Pressing it then
									// still sets canceled and stops mp, which is harmless once the
									// thread has ended.
									mDlgIntercept.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.permBtnOk);
								} catch (Throwable e) {
									// sorry, showing the dialog later not implemented
								}
							}
						);
					}
				}
			};			
			mDlgIntercept.setTitle(R.string.emergencyInterceptTitle);
			mDlgIntercept.setMessage(String.format(this.getText(R.string.emergencyInterceptMsg).toString(), 60));
			mDlgIntercept.setCancelable(false);
			
			DialogInterface.OnClickListener mDualClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case AlertDialog.BUTTON_NEGATIVE:
							// The timer sees the flag only at tick boundaries, so the alert can be
							// stopped up to about one second late.
							timer.canceled = true;
							try {
								if (mp != null && mp.isPlaying()) {
									mp.stop();
								}
							} catch (Exception e) {
		    					Log.d("GPSLoggerActivity","", e);
							}
							break;
					}
				}
			};

			mDlgIntercept.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.emergencyInterceptBtn), mDualClick);
			mDlgIntercept.setIcon(android.R.drawable.ic_dialog_alert);
			
		    // start the timer
			timer.start();

			try {
				mDlgIntercept.show();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Shows a dialog telling the user that the emergency alert was sent and to whom.
	 */
	public void showEmergencyAlertWasSentDialog() {
		if (this.isFinishing()) { 
			// sorry, showing the dialog later not implemented
		} else {
			AlertDialog mDlgDel = new AlertDialog.Builder(this).create();
			
			mDlgDel.setCancelable(false);
			mDlgDel.setTitle(this.getText(R.string.emergencyWasSendTitle));
			@SuppressWarnings ( "deprecation" )
			String recipients = this._prefs.getString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, R.string.DVAL_EMERGENCY_EMAIL_RECIPIENTS);
			mDlgDel.setMessage(String.format(this.getText(R.string.emergencyWasSendMsg).toString(), recipients));
			
			DialogInterface.OnClickListener mDelClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case AlertDialog.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			
			mDlgDel.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.permBtnOk), mDelClick);
			mDlgDel.setIcon(android.R.drawable.ic_dialog_alert);
			
			try {
				mDlgDel.show();
			} catch (Throwable e) {
			}
		}
	}

	private void openLocationManager() {
		// Set before startActivity so the GPS service keeps running while the other activity of
		// the app is in front.
		this._doNotStopGPSService = true;
		Intent invokePathManager = new Intent(this, PathManagerActivity.class);
		invokePathManager.setPackage(getPackageName());
		invokePathManager.putExtra("locationManagerMode", true);
		startActivity(invokePathManager);
	}
	
	private void openPathManager() {
		this._doNotStopGPSService = true;
		Intent invokePathManager = new Intent(this, PathManagerActivity.class).setPackage(getPackageName());
		startActivity(invokePathManager);
	}
	
	private void openSettings() {
		Intent invokePreferenceEditor = new Intent(this, SettingsActivity.class);
		invokePreferenceEditor.setPackage(getPackageName());
		this._doNotStopGPSService = true;
		startActivity(invokePreferenceEditor);
	}
	

	/**
	 * Resets the logger data and afterwards the view.
	 */
	protected void resetViewMode() {
		// _logger must be non-null here. The view is reset through the runnable passed to
		// resetData.
		this._logger.resetData(this.getResetViewModeRunnable(), this);
	}

	public void resetViewOnly() {
		this.runOnUiThread(this.getResetViewModeRunnable());
	}

	private Runnable getResetViewModeRunnable() {
		return () ->
		{
			showActionBar();

			if (vMenu != null) {
				// Item 150 must exist in the menu; item 151 may be absent.
				vMenu.findItem(150).setVisible(false);
				
				MenuItem mItem = vMenu.findItem(151);
				if (mItem != null) {
					mItem.setVisible(false);
				}
			}
			
			// lNavBar must already be initialised when this runnable runs.
			if (lNavBar.getVisibility() == View.VISIBLE) {
				lNavBar.setVisibility(View.GONE);
			}
			
			// resets all widgets with current values
			newLocationRecordReceived(_logger._currentRecord);
		};
	}

	private void importLocationFromUri(Uri locFileUri, String locFilePathName, boolean dontModifyPathManager) {
		Set<String> locFileParameters = locFileUri.getQueryParameterNames();
		
		if ((locFileParameters == null) || (locFileParameters.size() <= 0)) {
			this.importLocationFromLatLon(null, locFilePathName, dontModifyPathManager);
		} else {
			Iterator<String> iParameters = locFileParameters.iterator();
			String parameter = null;

			// A do-while is used because the set is known to be non-empty here. The first "q"
			// parameter wins and all others are ignored; with no "q" the import fails.
			do {
				parameter = iParameters.next();
				
				if (parameter.equals("q")) {
					String[] numbers;
					// The value is expected as "lat,lon". For example "48.1,11.5" gives ["48.1",
					// "11.5"].
					numbers = locFileUri.getQueryParameter(parameter).split(",");
					this.importLocationFromLatLon(numbers, locFilePathName, dontModifyPathManager);
					return;
				}
			} while (iParameters.hasNext());
			
			this.importLocationFromLatLon(null, locFilePathName, dontModifyPathManager);
		}
	}
	
	private void importLocationFromLatLon(String[] numbers, String locFilePathName, boolean dontModifyPathManager) {
		if (numbers == null) {
			Toast.makeText(this, R.string.importLocationFail, Toast.LENGTH_LONG).show();
		} else {
			try {
				// Unparsable numbers or fewer than two values throw and end in the failure toast.
				// Values after the second are ignored.
				Record newRecord = new Record(locFilePathName, GPSLoggerCore.getCurrentTimestamp(), Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), 0, 0, 0, 0, Float.NaN);
				this._logger.saveRecord(newRecord, locFilePathName);
				
				// Here the location manager opens after 1500 ms, and not at all without mHandler.
				// Otherwise it opens at once.
				if (dontModifyPathManager) {
					if (this.mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								GPSLoggerActivity.this.openLocationManager();
							}
						}, 1500);
					}
				} else {
					this.openLocationManager();
				}
				
				// The success toast is shown straight away, even when opening the manager is
				// delayed.
				Toast.makeText(this, R.string.importLocationOk, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, R.string.importLocationFail, Toast.LENGTH_LONG).show();
			}
		}
	}

    private void importLocationFromGoogleMaps(Intent intent) {
		if (Build.VERSION.SDK_INT >= 16) {
			ClipData iCD = intent.getClipData();
			if (iCD != null) {
				if (iCD.getItemCount() > 0) {
					ClipData.Item item = iCD.getItemAt(0);
					Uri iUri = item.getUri();

					// The text is needed both as a URL fallback and for the location name, so an
					// item without text is ignored.
					if (item.getText() == null)
						return;

					String iText = item.getText().toString();
					if (iUri == null) {
						try {
							iUri = Uri.parse(iText);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (iUri != null) {
						String iHost = iUri.getHost();
						if (iHost != null) {
							// Full maps.google links with query parameters are imported directly,
							// without a network call.
							if (iHost.indexOf("maps.google") > -1) {
								if (iUri.getQueryParameterNames().size() > 0) {
									Uri uri = iUri;
									String t = "" + System.currentTimeMillis();
									// The location name is the text before the first blank line.
									// Without one, the current time in milliseconds is used as the
									// name.
									int pos = iText.indexOf("\n\n");
									if (pos > 0) {
										t = iText.substring(0, pos);
									}
									importLocationFromUri(uri, t, true);
								}
							} else {
								// Short links and cid links carry no coordinates, so they are
								// resolved over the network on a background task. The serial
								// executor runs such imports one after another.
								if ((iHost.indexOf("goo.gl") > -1 && (iText.indexOf("goo.gl/maps/") > -1 || iText.indexOf("maps.app.goo.gl/") > -1))
										|| (iHost.indexOf("maps.google") > -1 && iText.indexOf("?cid=") > -1)) {
									int pos = iText.indexOf("\n\n");
									int p = 1;
									if (pos == -1) {
										pos = iText.indexOf("\nhttp");
										p = 0;
									}
									if (pos > 0) {
										final String urlToCall = iText.substring(pos + (1 + p));
										final String locationName = iText.substring(0, pos);

										AsyncTask<Void, Void, String[]> getCoordsAsync = new AsyncTask<Void, Void, String[]>() {
											@Override
											protected void onPostExecute(String[] result) {
												try {
													// The result may be null when nothing could be
													// resolved. The import's exceptions are only logged.
													importLocationFromLatLon(result, locationName, false);
												} catch (Exception e) {
													Log.d("GPSLoggerActivity", "" + e.getMessage());
												}
											}

											class ContentOrRedirectUrl {
												String iContent;
												String iRedirectURL;

												ContentOrRedirectUrl(String content, String redirect) {
													iContent = content;
													iRedirectURL = redirect;
												}
											}

											private ContentOrRedirectUrl getUrlAsStringOrRedirectUrl(String callUrl) {
												ContentOrRedirectUrl result = null;

												try {
                                                    URL url = new URL(callUrl);
													// Redirects must not be followed so that a 302
													// reaches the code below and its Location header can
													// be read. This setting is static and applies to
													// every HttpURLConnection in the process.
													HttpURLConnection.setFollowRedirects(false);
													HttpURLConnection con = (HttpURLConnection) url.openConnection();
													con.setConnectTimeout(5 * 1000);
													con.setReadTimeout(5 * 1000);
													try {
														int aStatus = con.getResponseCode();
														// Only 302 is treated as a redirect. Any other
														// status apart from 200 leaves the result null.
														if (aStatus == HttpURLConnection.HTTP_MOVED_TEMP) {
															Map<String, List<String>> aParaMap = con.getHeaderFields();
															List<String> aLocationList = aParaMap.get("Location");
															if (aLocationList == null) {
																aLocationList = aParaMap.get("location");
															}
															if (aLocationList != null) {
																String str = aLocationList.get(0);
																result = new ContentOrRedirectUrl(null, str);
															}
														} else
														if (aStatus == HttpURLConnection.HTTP_OK) {
															BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
															StringBuilder sb = new StringBuilder();
															for (;;) {
																String aLine = reader.readLine();
																if (aLine == null) {
																	break;
																}
																sb.append(aLine);
															}
															result = new ContentOrRedirectUrl(sb.toString(), null);
														}
													} finally {
														con.disconnect();
													}
												} catch (Exception e) {
													Log.d("GPSLoggerActivity", "" + e.getMessage());
												}
												return result;
											}

											private String[] checkUrl(String callUrl, String referer) {
												String[] result = null;
												// Stops the recursion only when a link points
												// straight back to the URL that led to it.
												if ((referer != null) && (referer.equalsIgnoreCase(callUrl))) {
													return null;
												}

												ContentOrRedirectUrl coru = getUrlAsStringOrRedirectUrl(callUrl);
												if (coru != null) {
													if (coru.iContent != null) {
														int p = coru.iContent.toLowerCase().indexOf("<a href=\"");
														if (p > -1) {
															// 9 is the length of the text being searched for, so
															// the href value starts here. It ends at the next
															// double quote.
															coru.iContent = coru.iContent.substring(p + 9);
															coru.iContent = coru.iContent.substring(0, coru.iContent.indexOf('\"'));
															Uri u = Uri.parse(coru.iContent);
															Set<String> params = u.getQueryParameterNames();
															if ((params != null) && (params.size() > 0)) {
																for (String key : params) {
																	if (key.equals("q")) {
																		String[] latLong = u.getQueryParameter(key).split(",");

																		// Only the first field is checked to be a number.
																		// The whole split array is returned, whatever its
																		// length.
																		try {
																			double dLat = Double.parseDouble(latLong[0]);
																			return latLong;
																		} catch (NumberFormatException e) {
																			// not a coordinate, follow the link instead
																		}
																	}
																}
															}

															// A link without a numeric "q" parameter is fetched
															// in turn, with the current URL passed as the
															// referer.
															return checkUrl(coru.iContent, callUrl);
														} else {
															p = coru.iContent.toLowerCase().indexOf("cacheresponse([[[");
															if (p > -1) {
																// 17 is the length of the marker. Only the text up
																// to the first ']' is kept.
																coru.iContent = coru.iContent.substring(p + 17);
																coru.iContent = coru.iContent.substring(0, coru.iContent.indexOf("]"));
																String[] ll = coru.iContent.split(",");
																// Only a group with exactly three fields is taken.
																// Fields 2 and 1 are returned, in that order.
																if (ll.length == 3) {
																	return new String[] { ll[2], ll[1] };
																}
															}
														}
													} else
													if (coru.iRedirectURL != null) {
														// Expects a redirect URL shaped like
														// "...!3d48.1!4d11.5?..." and returns {"48.1",
														// "11.5"}. The latitude runs from "!3d" to "!4d" and
														// the longitude from "!4d" to the first '?'.
														int p3d = coru.iRedirectURL.indexOf("!3d");
														int p4d = coru.iRedirectURL.indexOf("!4d");
														if (p3d > -1 && p4d > -1) {
															String lat = coru.iRedirectURL.substring(p3d + 3);
															String lon = coru.iRedirectURL.substring(p4d + 3);
															return new String[] { lat.substring(0, lat.indexOf("!4d")), lon.substring(0, lon.indexOf('?')) };
														}
													}
												}
												return result;
											}

											@Override
											protected String[] doInBackground(Void... params) {
												return checkUrl(urlToCall, null);
											}
										};
										getCoordsAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
									}
								}
							}
						}
					}
				}
			}
		}
	}

    public void showNextNaviImage() {
        _logger.createAndHandleNavImgInt(false, myBMP -> {
            // A null bitmap keeps the previously shown image.
            if (myBMP != null) {
                lOverlayNaviImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lOverlayNaviImg.setImageBitmap(myBMP);
            }
        });
    }

    private void handleOrientationChange() {
		// Portrait stacks the main layout vertically. Every other orientation, including
		// undefined, uses the opposite arrangement.
		if (mLastDeviceOrient == Configuration.ORIENTATION_PORTRAIT) {
	        lMain.setOrientation(LinearLayout.VERTICAL);
	        lSub.setOrientation(LinearLayout.HORIZONTAL);
		} else {
	        lMain.setOrientation(LinearLayout.HORIZONTAL);
	        lSub.setOrientation(LinearLayout.VERTICAL);
		}

		if (lActionBarWrapper != null)
			lActionBarWrapper.forceTabs();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout is redone only when the orientation actually changes.
        if (newConfig.orientation != mLastDeviceOrient) {
            mLastDeviceOrient = newConfig.orientation;
			handleOrientationChange();
			relayoutAfterSubviewChange();
        }

        // Applies from API 27, and only when the preference to follow the system dark mode is set.
        // Other night-mode values keep the previous mNightMode, which is applied again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // check whether we have to switch coloring?
            if (_prefs.getBoolean(R.string.PKEY_DEPENDONOSDARKMODE, R.string.DVAL_DEPENDONOSDARKMODE)) {
                switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        // Night mode is not active, we're in day time
                        mNightMode = false;
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        // Night mode is active, we're at night!
                        mNightMode = true;
                        break;
                }
                setNightMode(mNightMode);
            }
        }
    }

	private void importLocationFromGeoScheme(Intent intent) {
		try {
			String geo = intent.getDataString();

			if (geo.startsWith("geo:")) {
				String[] s = geo.split("<");
				if (s.length > 2) {
					// Expects angle-bracketed numbers. "geo:<48.1>,<11.5>(Home)" splits into
					// {"geo:", "48.1>,", "11.5>(Home)"}, giving lat 48.1, lon 11.5 and the name
					// "Home". Any parse error is printed and ignored.
					double lat = Double.parseDouble(s[1].substring(0, s[1].indexOf('>')));
					double lon = Double.parseDouble(s[2].substring(0, s[2].indexOf('>')));
					Record r = new Record(lat, lon);
					// The name comes from the last pair of parentheses, and only when '(' comes
					// before ')'.
					int p = geo.lastIndexOf('(');
					int p2 = geo.lastIndexOf(')');
					if ((p > -1) && (p2 > -1) && (p < p2)) {
						r.setName(geo.substring(p + 1, p2));
					}
					_logger.setCurrentDirectionRecord(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
     * handle all kind of intent's for ex. opening a GPX-file from another app
     * @param intent The intent that was received.
     * @internal Currently implemented intents:
     * <br/>~Data with geo-Scheme
     * <br/>~Start recording intent
     * <br/>~Stop recording intent
     * <br/>~OpenPathManager intent
     * <br/>~OpenSettings intent
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Only the first matching extra or action is handled. Each branch clears this flag so
            // the later checks are skipped.
            boolean doIndirectAction = true;

			if (intent.getBooleanExtra("terminateApp", false)) {
                Log.i("GPSLoggerActivity", "TERMINATE_APP");
                doIndirectAction = false;
				if (_logger.isLoggingMode()) {
					GenericConfirm.getInstance().Confirm(this, getString(R.string.stoppRecAndTerminateApp), () -> {
						// we are recording
						_logger.stopRecordingInt(null, mHandler, () -> {
							Log.d("GPSLoggerActivity", "Wait for all TASKs to complete");
							ThreadPoolExecutor threadpool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
							int count = 0;
							// Waits at most 75 × 100 ms = 7.5 s for running pool tasks before
							// exiting anyway.
							while (threadpool.getActiveCount() > 0 && count < 75) {
								Log.d("GPSLoggerActivity", "ThreadPoolExecutor: "+ threadpool.getActiveCount() +" count:" + count + " ");
								try {
									Thread.currentThread();
									Thread.sleep(100);
									count++;
								} catch (Throwable t) {
								}
							}
							Log.d("GPSLoggerActivity", "All TASKs completed? (or MAX-count reached)");
							exitApp();
						});
					}, true);
				} else {
					// exitApp runs 50 ms later, so finish() is called first.
					if (mHandler != null) mHandler.postDelayed(this::exitApp, 50);
					finish();
				}
            }

            if (doIndirectAction && intent.getBooleanExtra("stopLogging", false)) {
                Log.i("GPSLoggerActivity", "START OR STOP LOGGING");
                doIndirectAction = false;
				if ((_logger != null) && _logger.isViewingMode())
					resetViewMode();
                startOrStopLoggingService();
            }

            if (doIndirectAction && intent.getBooleanExtra("shutTheFuckUp", false)) {
                Log.i("GPSLoggerActivity", "TTS SHUT UP!");
                doIndirectAction = false;
				if (_logger != null) {
					_logger.dFlyCancelAnyTTS();
				}
            }

            if (doIndirectAction && ("intent.action.STARTREC".equals(intent.getAction()))) {
                // working with the notification
                doIndirectAction = false;

                // Without a handler the notification action is dropped. The 1500 ms delay
                // postpones the start until after the intent is handled.
                if (mHandler != null)
                	mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                			startLogging(true);
                        }
                    }, 1500);
            } else if (doIndirectAction && "intent.action.STOPREC".equals(intent.getAction())) {
                // working with the notification
                doIndirectAction = false;

                if (_logger.isLoggingMode() && (mHandler != null))
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							_logger.stopRec(true, null, getStopRunnable(), GPSLoggerActivity.this);
						}
					}, 1500);
            } else if (doIndirectAction && "intent.action.OPENPATHMAN".equals(intent.getAction())) {
            	Log.i("GPSLoggerActivity", "intent.action.OPENPATHMAN");
            	doIndirectAction = false;
				if (mHandler != null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openPathManager();
						}
					}, 100);
            } else if (doIndirectAction && "intent.action.OPENSETTINGS".equals(intent.getAction())) {
            	Log.i("GPSLoggerActivity", "intent.action.OPENSETTINGS");
            	doIndirectAction = false;
				if (mHandler != null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openSettings();
						}
					}, 100);
            }

			boolean doAddIntentForRestorableStates = doIndirectAction;

            //===================================================
            // handling the data-scheme
            //===================================================
            if (!_logger.isLoggingMode()) {
                if ("text/plain".equalsIgnoreCase(intent.getType()) || "http".equalsIgnoreCase(intent.getType())) {
                    importLocationFromGoogleMaps(intent);
                    doAddIntentForRestorableStates = false;
                } else
                if ("geo".equalsIgnoreCase(intent.getScheme())) {
                	importLocationFromGeoScheme(intent);
                    doAddIntentForRestorableStates = false;
                } else
                if ("gpsloauth2".equalsIgnoreCase(intent.getScheme())) {
                    handleOAuthResponse(intent.getData());
                    doAddIntentForRestorableStates = false;
                } else {
					try {
						// grant read access to the received data uri
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} catch (Exception ignore) {
					}
					Uri newUri = intent.getData();
                    if (newUri != null) {
						boolean activityFinished = false;

						// Known hosts are routed either to OAuth handling or to map import. Every
						// other URI goes to importData.
						if (newUri.getHost() != null) {
							String uriPath = (newUri.getPath() != null) ? newUri.getPath().toLowerCase() : null;
							if ((newUri.getHost().toLowerCase().contains("gpstracker.example") && (uriPath != null) && uriPath.toLowerCase().contains("appsrv"))) {
								handleOAuthResponse(newUri);
								activityFinished = true;
							} else
							if ((newUri.getHost().toLowerCase().contains("download.openandromaps.org")) ||
									((newUri.getHost().toLowerCase().contains("ftp.gwdg.de")) && ((uriPath == null) || (uriPath.toLowerCase().contains("openandromaps"))))) {
								importOpenandromap(newUri);
								activityFinished = true;
							}
						}

						if (!activityFinished) {
							importData(newUri);
						}

                        // Clears the data on the launch intent, so that handling getIntent() again
                        // when the activity is recreated does not import it a second time.
                        getIntent().setData(null);
                        doAddIntentForRestorableStates = false;
                    }
                }
            }

            if (doAddIntentForRestorableStates) {
				if (intent.hasExtra("WAS_START_FROM_SERVICE")) {
					// just start of gps-logger from service, not a real intent
				}
			}
        }
    }

	private void handleOAuthResponse(Uri newUri) {
		// oauth response
		if ((newUri.getQuery() != null) && (newUri.getPath() != null) && (newUri.getPath().toLowerCase().contains("strava"))) {
			String authCode = newUri.getQueryParameter("code");
			if (authCode != null) {
				UploadUtil.getStravaAccessToken(null, AsyncTask.THREAD_POOL_EXECUTOR, null, null, authCode, null);
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKillApp = false;
        mActivityIsCreated = true;

		mAutoHideMainControl = _prefs.getBoolean(R.string.PKEY_HIDEMAINOVERLAY, R.string.DVAL_HIDEMAINOVERLAY);
		mKeepActionBar = _prefs.getBoolean(R.string.PKEY_KEEPACTIONBAR, R.string.DVAL_KEEPACTIONBAR);

		if (BufferedImageIO.getInstance() == null) {
			BufferedImageIO.setInstance(new BufferedImageIO(getApplicationContext()));
		}

        initByCode(savedInstanceState);

        String savedProfileName = _prefs.getProfileSelected();
        if ((savedProfileName != null) && (savedProfileName.length() > 0)) {
            // The default-profile marker is never shown as the title.
            if (!savedProfileName.equalsIgnoreCase("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")) {
                setTitle(savedProfileName);
            }
        }

        _prefs.registerOnSharedPreferenceChangeListener(this);

        // filtering on USER_PRESENT
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        this.mScreenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A null action throws, and the exception is swallowed by the catch below.
                    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        checkLockState();
                    }
                } catch (Throwable t) {
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mScreenStateReceiver, theFilter, Context.RECEIVER_EXPORTED);
		} else {
        	registerReceiver(mScreenStateReceiver, theFilter);
		}

		showNoPathWarning();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initByCode(Bundle savedInstanceState) {
        _logger = GPSLoggerCore.getInstance();
		Intent newIntent = getIntent();

		// When terminating while not logging, no views are created and only the intent is handled.
		// _logger must already be set, because handleIntent uses it.
		if ((newIntent != null) && (newIntent.getBooleanExtra("terminateApp", false) && !_logger.isLoggingMode())) {
			// shortcut for GoodBye intent (if we are not logging anything at present) cause we won't really show anything
			handleIntent(newIntent);
		} else {
			// Startup checks run only on a fresh start, not when the activity is recreated.
			if (savedInstanceState == null) {
				checkOnStartup();
			}

			onCreateViewCreateAllViewObjects();
			handleIntent(newIntent);

			// A fresh activity restores its GUI from the core's "main" bundle. A recreated one
			// restores from its own saved state.
			if (savedInstanceState == null) {
				Log.w("GPSLoggerActivity", "CREATED Activity");
				restoreState(_logger.getGuiBundle("main"));
			} else {
				Log.w("GPSLoggerActivity", "RESTORED Activity");
				restoreState(savedInstanceState);
			}

            // The orientation is read from the resources only if no value was restored.
            if (mLastDeviceOrient == -1)
				mLastDeviceOrient = getResources().getConfiguration().orientation;
			handleOrientationChange();

			repaintViews();
		}
    }

    private void checkIfTtsIsAvailable() {
		if (!_prefs.getTTSEnabled()) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			try {
				// The result arrives under request code 4711. If no activity can check TTS data,
				// TTS is switched off.
				startActivityForResult(checkIntent, 4711);
			} catch (ActivityNotFoundException e) {
				_prefs.setTTSEnabled(false);
			}
		} else {
			TTSPlayBack.init(this);
		}
	}

    /**
     * Request codes 4711 to 4714 belong to the TTS data check and the Di2, treadmill and rowing
     * setups. Any other code does nothing beyond the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // TTS check
        if ((requestCode == 4711)) {
            //
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                //
                _prefs.setTTSEnabled(true);
                TTSPlayBack.init(this);
                return;
            }
            //
            _prefs.setTTSEnabled(false);
            return;
        }
        // Di2 setup
        if (requestCode == 4712) {
            // On success, setup continues at step 04. Otherwise the user can retry the Bluetooth
            // step 03 or go back to the open menu.
            if (resultCode == Activity.RESULT_OK) {
                //
                di2SetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.di2_004_T), getString(R.string.di2_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            di2SetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
        // treadmill setup
        if (requestCode == 4713) {
            if (resultCode == Activity.RESULT_OK) {
                //
                tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.tmill_004_T), getString(R.string.tmill_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            tMillSetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
        // rowing setup
        if (requestCode == 4714) {
            if (resultCode == Activity.RESULT_OK) {
                //
                rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity();
                return;
            }
            //
            GenericConfirm.getInstance().Confirm(this, getString(R.string.rowing_004_T), getString(R.string.rowing_004_R), getString(android.R.string.yes), getString(android.R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            rowingSetupStep03CheckBluetooth();
                        }
                    }, getShowOpenMenuHipViewRunnable(), false, false);
            return;
        }
    }

    /*
     * ############################################################################################
     */
    private void checkOnStartup() {
        final long tmCurrent = System.currentTimeMillis();
        //
        if (!_prefs.isHighlander() || !checkForHighlander()) {
            //
            if (tmCurrent > 1801350000000L) {
                final int msgid = BaseApp.isBlackBerry ? R.string.expireMsgBB : R.string.expireMsg;
                //
                GenericConfirm.getInstance().Confirm(this, R.string.expireTit, msgid, R.string.expireOk, R.string.backup_backup, () -> {
                    if (BaseApp.isBlackBerry) {
                        try {
                            final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B00L9GLGGQ"));
                            startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                        }
                    } else {
                        final String pn = getPackageName();
                        try {
                            // The market scheme is tried first. If no activity handles it, the
                            // https store page is opened instead.
                            final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pn));
                            startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                final Intent pp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pn));
                                startActivity(pp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The app is killed after the store attempt, whether or not an activity could
                    // be started.
                    GPSLoggerApp.kill(GPSLoggerActivity.this);
                }, () -> {
                    // The alternative starts an instant backup and closes this activity.
                    Intent i = new Intent(GPSLoggerActivity.this, BackupActivity.class);
                    i.setPackage(GPSLoggerActivity.this.getPackageName());
                    i.putExtra("instant", "backup");
                    startActivity(i);
                    GPSLoggerActivity.this.finish();
                });
                _prefs.setHighlander(true);
            } else if ((tmCurrent + 1000L * 60 * 60 * 24 * 28) > 1801350000000L) {
                if (BaseApp.isBlackBerry) {
                    Toast.makeText(GPSLoggerActivity.this, getText(R.string.expireSoonBB), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GPSLoggerActivity.this, getText(R.string.expireSoon), Toast.LENGTH_LONG).show();
                }
                _prefs.setHighlander(true);
            } else {
                _prefs.setHighlander(false);
            }
        }
        //
        final boolean isInitialStart = _prefs.isInitialStart();
        final boolean isAfterARestoredBackup = _prefs.isAfterARestoredBackup();
        // check for expired strava tokens (not on the first start)
        if (!isInitialStart) {
            if ((!BaseApp.isTestDevice(this)) && (null != mHandler)) {
                mHandler.postDelayed(() -> {
                    // check if strava token is expired
                    UploadUtil.checkIfPossibleExistingStravaTokenIsExpired(GPSLoggerActivity.this, AsyncTask.SERIAL_EXECUTOR);
                    //
                }, (int) (Math.random() * 5000));
            }
            // check if db needs to be synced
            final long LastDbsyncTimestamp = _prefs.getLastDbSyncTs();
            // 24 * 3600 * 1000 = 86,400,000 ms, one day.
            if ((LastDbsyncTimestamp + 24 * 3600 * 1000) < tmCurrent) {
                //
                final int dinit = LastDbsyncTimestamp == -2 ? (int) (2500) : (int) (1000 * 30);
                //
                if (null != mHandler) {
                    mHandler.postDelayed(() -> PathManagerActivity.checkAllFilesInDb(_logger, null), dinit);
                }
            }
        }
        //
        if (!BaseApp.isTestDevice(this)) {
            if (isInitialStart) {
                // the first welcome text
                final String title = getString(R.string.welcomeInfoT1);
                List<Object> flist = new ArrayList<>();
                flist.add(new Object[]{String.format(getString(R.string.welcomeInfoT2), BaseApp.appVersion), false, true});
                flist.add(getString(R.string.welcomeInfoL1));
                flist.add(getString(R.string.welcomeInfoL2));
                flist.add(getString(R.string.welcomeInfoL3));
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL5));
                final Button privacypolice = new Button(this);
                privacypolice.setText(getString(R.string.welcomeInfoLShowPrivacyPolicyBtn));
                privacypolice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent i = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                            i.setPackage(GPSLoggerActivity.this.getPackageName());
                            i.putExtra(":android:show_fragment", SettingsActivity.SettingsPrivacyPolicyFull.class.getName());
                            i.putExtra(":android:no_headers", true);
                            startActivity(i);
                        } catch (Exception ex) {
                            //
                        }
                    }
                });
                flist.add(privacypolice);
                //
                flist.add("---");
                flist.add(getString(R.string.disclaimerT));
                flist.add(getString(R.string.disclaimerL1));
                flist.add(getString(R.string.disclaimerL2));
                flist.add(getString(R.string.disclaimerL3));
                //
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL4));
                final Button everythingisok = new Button(this);
                everythingisok.setText(getString(R.string.welcomeInfoL4Btn));
                everythingisok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/gpsl/manual.html"));
                            GPSLoggerActivity.this.startActivity(myIntent);
                        } catch (Exception ex) {
                            //
                        }
                    }
                });
                flist.add(everythingisok);
                //
                final View view = TextLineViewProvider.getView(this, flist);
                view.setPadding(10, 5, 10, 5);
                // now show
                GenericConfirm.getInstance().Info(this, title, view, null,
                        () -> {
                            // and here -  show the set up wizard
                            _prefs.setLastUsedVersion(BaseApp.appVersion);
                            // The version and the first-start flag are stored only when the
                            // welcome dialog is closed. If it is closed early, the welcome appears
                            // again next time.
                            _prefs.clearIsInitialStartFlag();
                            //
                            mShowSetupWizzardAfterPermissionCheck = true;
                            checkRequiredPermissions(null);
                        });
                // Returning here skips the version, backend, essential-settings and SDK 30 checks
                // on a first start.
                return;
            } else {
                // compare versions and show only new version info
                checkRequiredPermissions(null);
                //
                checkIfTtsIsAvailable();
                //
                checkDeviceChange();
                //
                final String currentVersion = _prefs.getLastUsedVersion();
                // Version info is shown only when a stored version exists and differs, ignoring
                // case. The return defers the backend and essential-settings checks to the
                // dialog's OK handler.
                if (!TextUtils.isEmpty(currentVersion) && (BaseApp.appVersion != null) && !currentVersion.equalsIgnoreCase(BaseApp.appVersion)) {
                    checkForUpdatesAndShowNewVersionInfo(currentVersion);
                    return;
                }
            }
            //
            if (_prefs.reqLoc()) {
                checkBackendStatus();
            }
            //
            final long installedTimestamp = _prefs.getInstallationTs();
            // The 14-day window still fits in an int: 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms.
            // An installation timestamp of -1 is treated as unknown and never opens the window;
            // only a restored backup does then.
            if (isAfterARestoredBackup || (installedTimestamp > -1 && (installedTimestamp + 1000 * 60 * 60 * 24 * 14) > tmCurrent)) {
                // handle essential setting once again
                verifyEssentialSettings();
                //
                if (isAfterARestoredBackup) {
                    _prefs.clearIsAfterARestoredBackupFlag();
                }
            }
            //
            if (!IOUtils.isSDK30BuildOrMoveCompleted(_prefs) && !_prefs.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", false)) {
                showRequestDirMoveCauseOfSDK30();
            }

        } else {
            // On test devices the move is marked as completed and no dialogs are shown. This sets
            // a different key from the one checked above.
            _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED", true);
            IOUtils.getInstance().resetSync();
            //
            checkRequiredPermissions(null);
            //
            checkIfTtsIsAvailable();
            //
            checkDeviceChange();
        }
    }

    private void checkForUpdatesAndShowNewVersionInfo(final String _lastusedAppversion) {
        // old styled version based behaviour
        boolean tokenInvalid = false;
        boolean isUpdateFromPrio28 = false;
        //
        if (_lastusedAppversion.startsWith("1.")) {
            final int MajorVersion = Integer.parseInt(_lastusedAppversion.substring(2, 3));
            final int MinorVersion = Integer.parseInt(_lastusedAppversion.substring(4, 5));
            if ((MajorVersion < 6) || (_lastusedAppversion.startsWith("1.6.0")) || (_lastusedAppversion.startsWith("1.6.1")) || (_lastusedAppversion.startsWith("1.6.2")) || (_lastusedAppversion.startsWith("1.6.3"))) {
                // delete remembered map data provider
                _prefs.removeString(R.string.PKEY_OMD_PROVIDER);
                MapTileProviderFactory.getInstance().deleteMapDataProviderList();
            }
            if ((MajorVersion <= 8) || (_lastusedAppversion.startsWith("1.9.0.0")) || (_lastusedAppversion.startsWith("1.9.0.1")) || (_lastusedAppversion.startsWith("1.9.0.2")) || (_lastusedAppversion.startsWith("1.9.0.3")) || (_lastusedAppversion.startsWith("1.9.0.4")) || (_lastusedAppversion.startsWith("1.9.0.5"))) {
                // delete remembered map data provider
                _prefs.removeString(R.string.PKEY_OMD_PROVIDER);
                MapTileProviderFactory.getInstance().deleteMapDataProviderList();
            }
            if ((MajorVersion <= 8) || (MajorVersion == 9 && MinorVersion <= 0)) {
                // delete unneeded setting from older version
                final String pkey = getString(R.string.PKEY_PREFEXTSDCARD);
                _prefs.getBoolean(pkey, false);
                _prefs.removePrefKey(pkey);
            }
            // delete old deprecated channels
            if (MajorVersion == 9 && MinorVersion > 5 && MinorVersion < 9 && Build.VERSION.SDK_INT >= 26) {
                BaseApp.deleteOldChannelInfo(this);
            }
        }
        // new styled version based behaviour
        final String[] temp = _lastusedAppversion.split("\\.");
        if (temp.length == 4) {
            final int[] currentAppVersion = new int[]{Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3])};
            // invalidate gmailToken if needed
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 6)) {
                if (!TextUtils.isEmpty(_prefs.getString(R.string.PKEY_GMAILTOKEN, ""))) {
                    _logger.invalidateGMailToken();
                    tokenInvalid = true;
                }
            }
            // load changed osm maps
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 12)) {
                BufferedImageIO.getInstance().purgeOSMMaps();
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 108)) {
                // The returned set is changed in place and then written back.
                final Set<String> activeViews = _prefs.getUserActiveViews();
                if (!activeViews.contains("16")) {
                    activeViews.add("16");
                    _prefs.setUserActiveViews(activeViews);
                }
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 110)) {
                final Set<String> activeViews = _prefs.getUserActiveViews();
                if (!activeViews.contains("17")) {
                    activeViews.add("17");
                }
                if (!activeViews.contains("18")) {
                    activeViews.add("18");
                }
                if (!activeViews.contains("19")) {
                    activeViews.add("19");
                }
                if (!activeViews.contains("20")) {
                    activeViews.add("20");
                }
                _prefs.setUserActiveViews(activeViews);
            }
            // fix new default views
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 119)) {
                // View 21 is added only when UUID scanning is enabled.
                final boolean scbtuuidSetting = _prefs.getBoolean(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
                if (scbtuuidSetting) {
                    final Set<String> activeViews = _prefs.getUserActiveViews();
                    if (!activeViews.contains("21")) {
                        activeViews.add("21");
                    }
                    _prefs.setUserActiveViews(activeViews);
                }
            }
            // fix renamed settings
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 128)) {
                // The key name is kept as byte values and is used as it stands.
                final String obfuscated = new String(new byte[]{115, 99, 97, 110, 85, 85, 73, 68, 48, 120, 70, 68, 54, 70});
                // A true value is carried over to the current key. The old key is removed either
                // way.
                if (_prefs.contains(obfuscated)) {
                    if (_prefs.getBoolean(obfuscated, false)) {
                        _prefs.setBoolean(getString(R.string.PKEY_SCANBTLEUUID), true);
                    }
                    _prefs.removePrefKey(obfuscated);
                }
            }
            // check for sdk 30 related requirements
            isUpdateFromPrio28 = ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 176))
                    && !_prefs.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", false);
            // move files from old data dir to the new media dir
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 204)) {
                if (null != mHandler) {
                    // The file move starts 500 ms later on the handler.
                    mHandler.postDelayed(() -> IOUtilsPreApi30.moveShareFilesFromOldDATADirToNewMEDIADir(), 500);
                }
            }
            // switch an existing custom osm url from http to https
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 215)) {
                if (!BaseApp.isBlackBerry) {
                    final String currentUrl = _prefs.getString(R.string.PKEY_OMD_CUSTOMURLFINAL, "");
                    if (!(null == currentUrl || currentUrl.isEmpty())) {
                        if (currentUrl.toLowerCase().startsWith("http:")) {
                            // need to update provider
                            final String strippedUrl = "https" + currentUrl.substring(4);
                            _prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, strippedUrl);
                            // update current provider
                            if (null != mHandler) {
                                mHandler.postDelayed(() -> {
                                    final MapTileProviderFactory mapTileProviderFactory = MapTileProviderFactory.getInstance();
                                    if (null != mapTileProviderFactory) {
                                        mapTileProviderFactory.reInitProviderAfterCallingHome();
                                    }
                                }, 250);
                            }
                        }
                    }
                }
            }
            // remove old cache keys
            if ((currentAppVersion[0] == 1) || (currentAppVersion[0] == 2 && currentAppVersion[1] == 0 && currentAppVersion[2] == 0 && currentAppVersion[3] < 225)) {
                // Removes every key that starts with this prefix.
                _prefs.removeAllKeys("OMDCACHEDEL_");
            }
        }
        // move a stored nav path opacity (reduced by 1) into the alpha of the nav path color
        int navipathOpa = _prefs.getInt(R.string.PKEY_NAVIPATHOPACITY);
        if (navipathOpa != -1) {
            int navipathColor = _prefs.getInt(R.string.PKEY_COLORNAVI);
            // A color of -1 means none is stored, so the default color resource is used.
            if (navipathColor == -1) {
                navipathColor = Color.parseColor(getString(R.string.DVAL_COLORNAVI));
            }
            navipathOpa -= 1;
            final int energizedColor = Color.argb(navipathOpa, Color.red(navipathColor), Color.green(navipathColor), Color.blue(navipathColor));
            _prefs.removeString(R.string.PKEY_NAVIPATHOPACITY);
            _prefs.setIntByKeyResId(R.string.PKEY_COLORNAVI, energizedColor);
        }
        // update the builtin themes
        updateThemesAsync();
        //
        final boolean gmailTokenInvalid = tokenInvalid;
        final boolean SDK30Update = isUpdateFromPrio28;
        // setting and finally showing the version info dialog
        DialogInterface.OnClickListener onClickHandler = (dialog, which) -> {
            // update to latest version
            _prefs.setLastUsedVersion(BaseApp.appVersion);
            // enable location updates of this app
            _prefs.setLocationReq(true);
            // At most one follow-up dialog is chosen: a token refresh wins over the SDK 30 move.
            // Essential settings are checked only when neither applies.
            if (gmailTokenInvalid) {
                showGMailTokenRefreshRequired();
            } else if (SDK30Update) {
                showRequestDirMoveCauseOfSDK30();
            } else {
                // here check for essential setting
                verifyEssentialSettings();
            }
            // Runs after the chosen follow-up, whichever branch was taken. The early return in
            // checkOnStartup skipped this call.
            checkBackendStatus();
        };
        //
        AlertDialog alertDlg = new AlertDialog.Builder(this).create();
        AsyncTask<AlertDialog, Void, AlertDialog> async;
        async = new AsyncTask<AlertDialog, Void, AlertDialog>() {
            @Override
            protected void onPostExecute(AlertDialog _result) {
                try {
                    // Any failure to show the dialog is ignored.
                    _result.show();
                } catch (Throwable u) {
                    //
                }
            }

            @Override
            protected AlertDialog doInBackground(AlertDialog... _alertDlg) {
                //
                List<Object> flist = new ArrayList<>();
                flist.add(new Object[]{String.format(getString(R.string.welcomeInfoT2), BaseApp.appVersion), false, true});
                flist.add("---");
                flist.add(getString(R.string.welcomeInfoL5));
                final Button privacypolice = new Button(GPSLoggerActivity.this);
                privacypolice.setText(getString(R.string.welcomeInfoLShowPrivacyPolicyBtn));
                privacypolice.setOnClickListener(view -> {
                    try {
                        Intent i = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                        i.setPackage(GPSLoggerActivity.this.getPackageName());
                        i.putExtra(":android:show_fragment", SettingsActivity.SettingsPrivacyPolicyFull.class.getName());
                        i.putExtra(":android:no_headers", true);
                        startActivity(i);
                    } catch (Exception ex) {
                        //
                    }
                });
                flist.add(privacypolice);
                //
                flist.add("---");
                flist.add(new Object[]{getString(R.string.updateInfoM), false, true});
                flist.add(new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM05)));
                flist.add(new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM04)));
                //
                final View view = TextLineViewProvider.getView(GPSLoggerActivity.this, flist);
                view.setPadding(10, 5, 10, 5);
                _alertDlg[0].setTitle(getString(R.string.updateInfoT));
                // Not cancelable, so the last used version can only be stored through the OK
                // button.
                _alertDlg[0].setCancelable(false);
                _alertDlg[0].setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok), onClickHandler);
                _alertDlg[0].setIcon(android.R.drawable.ic_dialog_info);
                _alertDlg[0].setView(view);
                return _alertDlg[0];
            }
        };
        // Runs on the thread pool executor, so it does not queue behind tasks on the serial
        // executor. The dialog is shown in onPostExecute.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, alertDlg);
    }

    /**
     * Checks battery optimization first, then the web domains.
     */
    private void verifyEssentialSettings() {
        checkBatteryOptimizationSetting();
        verifyWebDomains();
    }

    private void checkBatteryOptimizationSetting() {
        // Battery optimization exemptions exist only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        final PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
        final String name = getPackageName();
        if (!pwrm.isIgnoringBatteryOptimizations(name)) {
            // A refusal the user gave earlier is respected, and the dialog is not shown again.
            if (_prefs.userResponseGetDisableBatteryOptimization()) {
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GPSLoggerActivity.this);
            builder.setTitle(R.string.batteryOptimizationTitle);
            builder.setMessage(R.string.batteryOptimizationMessage);
            builder.setOnCancelListener(dialog -> {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            });
            androidx.appcompat.app.AlertDialog dlg = builder.create();
            //
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.batteryOptimizationYes), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable f) {
                }
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + name));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("GPSLoggerActivity", "" + e.getMessage());
                }
            });
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.batteryOptimizationNo), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable f) {
                }
                // Only the No button stores the refusal. Cancel and back leave it unset, so the
                // question comes back.
                _prefs.userResponseSetDisableBatteryOptimization(true);
            });
            dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getText(android.R.string.cancel), (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            });
            try {
                dlg.show();
            } catch (Throwable g) {
            }
        }
    }

    /**
     * Sets the highlander flag and checks whether a marker file
     * exists in the import root directory.
     * @return true if this file is present, false otherwise
     */
    private boolean checkForHighlander() {
        _prefs.setHighlander(true);
        try {
            final byte[] bytes =
                    new byte[] {0x57, 0x68, 0x6F, 0x57,
                                0x68, 0x61, 0x6E, 0x74,
                                0x73, 0x54, 0x6F, 0x4C,
                                0x69, 0x76, 0x65, 0x46,
                                0x6F, 0x72, 0x65, 0x76,
                                0x65, 0x72, 0x2E, 0x71,
                                0x75, 0x65, 0x65, 0x6E };
            final File f = new File(IOUtils.getInstance().getImportRootDir(),
                    new String(bytes));
            return f.exists();
        } catch(Throwable t) {
            return false;
        }
    }
    /**
     * Stores the device id and compares it with the stored one on later runs.
     * After a device change the treadmill speed setting is reset. A GMail token
     * that is not bound to this device is removed and the e-mail settings are
     * opened to re-init it.
     */
    private void checkDeviceChange() {
        final String lastDeviceID = _prefs.getString(
                "lastDeviceId", null);
        // A first run (no stored id) counts as a device change in the same way as a different id.
        // The ids are compared ignoring case.
        if(lastDeviceID == null || !lastDeviceID.equalsIgnoreCase(
                BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken())) {
            _prefs.setBoolean(
                    getString(R.string.PKEY_TREADMILL_ENABLE_SPEED),
                    false);
            _prefs.setString("lastDeviceId",
                    BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken());
        }
        //only trigger if user was already logged in
        final String refreshToken = _prefs.getString(
                R.string.PKEY_GMAILTOKEN, null);
        String deviceId = _prefs.getString(
                R.string.PKEY_GMAILTOKEN_DEVICEID, null);
        // Binding and invalidation are only done when a token is stored, so a user who never
        // logged in is not sent to the e-mail settings.
        if(!TextUtils.isEmpty(refreshToken)) {
            if(TextUtils.isEmpty(deviceId)) {
                try {
                    final AccountManager am = AccountManager.get(this);
                    String mailAdr = _prefs.getString(
                            R.string.PKEY_GMAILUSER, "");
                    Account acc = null;
                    // Only a Google account whose name exactly matches the stored mail user binds
                    // the token to this device. Without a match the id stays empty, and the token
                    // is dropped below.
                    for(final Account account : am.getAccountsByType(
                            "com.google")) {
                        if(account.name.equals(mailAdr)) {
                            acc = account;
                            break;
                        }
                    }
                    if(acc!=null) {
                        deviceId = BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken();
                        // A null device id is not stored. It then leads straight to token removal
                        // below.
                        if(deviceId!=null) {
                            _prefs.setString(
                                    R.string.PKEY_GMAILTOKEN_DEVICEID,
                                    deviceId);
                        }
                    }
                } catch(Exception e) {
                    Log.d("GPSLoggerActivity", "", e);
                }
            }
            // A missing id, or one that differs from the current device id, removes the token, its
            // expiry and its device binding. The e-mail settings are then opened with
            // REINIT_GMAILTOKEN set.
            if(deviceId==null
                    || !deviceId.equalsIgnoreCase(BaseApp.getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken())) {
                _prefs.removeString(R.string.PKEY_GMAILTOKEN);
                _prefs.removeString(R.string.PKEY_GMAILEXPIRETIME);
                _prefs.removeString(R.string.PKEY_GMAILTOKEN_DEVICEID);
                final Intent intent = new Intent(this,
                        SettingsActivity.class);
                // Restricts the intent to this app's own package.
                intent.setPackage(getPackageName());
                // The PreferenceActivity extras open the e-mail fragment directly, without the
                // header list.
                intent.putExtra(
                        ":android:show_fragment",
                        SettingsActivity.Settings07EmailConnect.class.getName());
                intent.putExtra(
                        ":android:no_headers",
                        true);
                intent.putExtra("REINIT_GMAILTOKEN", true);
                startActivity(intent);
            }
        }
    }
    /**
     * Starts a delayed backend status check unless one is already running.
     * When the check has finished, the VTM map bitmap layers are re-initialised.
     */
    private synchronized void checkBackendStatus() {
        // The flag stays set from posting until the callback runs. Calls during the 30 s delay
        // (30000 ms) and during the check itself are ignored, so at most one check is pending.
        if(mHandler!=null
             && !mCheckBackendStatusIsRunning) {
            mCheckBackendStatusIsRunning = true;
            mHandler.postDelayed(
                () -> new CheckBackendStatus(
                     () -> {
                         //callback when the check has finished
                         mCheckBackendStatusIsRunning = false;
                         requestVtmMapReInitBmpLayers();
                     }
                )
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR),
                30000);
        }
    }
    /**
     * Marks the map type sub menu for refresh and re-initialises the
     * bitmap layers of the VTM map in the background.
     */
    public void requestVtmMapReInitBmpLayers() {
        // Set even when no VTM map is shown, so the sub menu is still refreshed later.
        mRefreshMapTypeSubMenu = true;
        if(mViewPagerContainer!=null) {
            // Only the first pager is consulted.
            final AbstractBaseView aView = mViewPagerContainer[0].getMap();
            if(aView!=null && (aView instanceof VtmMapView)) {
                new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ((VtmMapView)aView).reInitBitmapLayers();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }
    private void updateThemesAsync() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                final BufferedImageIO bi = BufferedImageIO.getInstance();
                if(bi!=null) {
                    bi.reInitOSMMaps();
                }
            }
            @Override
            protected Void doInBackground(Void... voids) {
                final String themeDir = _prefs.getString(
                        R.string.PKEY_OSM_THEMEDIR, null);
                if(themeDir!=null) {
                    final File f = new File(themeDir);
                    // Without an existing, writable theme directory nothing is deleted or copied,
                    // but the maps are still re-initialised.
                    if(f.exists() && f.canWrite()) {
                        // The four theme files are removed before copying, each in its own try, so
                        // one failed delete does not stop the others or the copy.
                        try {
                            IOUtils.deleteFile(new File(f, "Elevate.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elevate-2x.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elements.xml"));
                        } catch(Exception e) {}
                        try {
                            IOUtils.deleteFile(new File(f, "Elements-2x.xml"));
                        } catch(Exception e) {}
                        OsmMapAndThemeCopier.copyOSMMapAndThemeInt(
                                GPSLoggerActivity.this, null, f);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * If this is not an SDK 30 build, asks which data directories should be
     * moved and starts the {@link CopyService} for them. Otherwise the move
     * is marked as completed.
     */
    private void showRequestDirMoveCauseOfSDK30() {
        // On an SDK 30 build no dialog is shown and the move is marked as done at once.
        if (!IOUtils.isSDK30Build()) {
            // Example: at a density of 2.0 this is 20 px, so the list gets 40 px left and right
            // padding and 10 px top and bottom padding.
            final int d10dpPx =
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                            getResources().getDisplayMetrics());
            final ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
            final LinearLayout vll = new LinearLayout(this);
            vll.setPadding(
                    d10dpPx*2  /*left*/,
                    d10dpPx/2                   /*top*/,
                    d10dpPx*2   /*right*/,
                    d10dpPx/2);                       /*bottom*/
            vll.setOrientation(LinearLayout.VERTICAL);

            final TextView tv = new TextView(this);
            tv.setText(R.string.sdk30moveMsg);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    0,
                    0,
                    0,
                    0);
            tv.setLayoutParams(params);

            final CheckBox osmCBox = new CheckBox(this);
            osmCBox.setText(R.string.sdk30moveCheckOsm);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    d10dpPx     /*left*/,
                    d10dpPx*2/*top*/,
                    d10dpPx*2 /*right*/,
                    d10dpPx);                       /*bottom*/
            osmCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            osmCBox.setLayoutParams(params);
            osmCBox.setChecked(true);

            final CheckBox backupCBox = new CheckBox(this);
            backupCBox.setText(R.string.sdk30moveCheckBackup);
            //the layout params object is shared with osmCBox
            params.setMargins(
                    d10dpPx     /*left*/,
                    0/*top*/,
                    d10dpPx*2 /*right*/,
                    d10dpPx);                       /*bottom*/
            backupCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            backupCBox.setLayoutParams(params);
            backupCBox.setChecked(true);

            final CheckBox imexportCBox = new CheckBox(this);
            imexportCBox.setText(R.string.sdk30moveCheckImExport);
            //using same layout params like backupCBox
            imexportCBox.setPadding(
                    d10dpPx     /*left*/,
                    d10dpPx                       /*top*/,
                    0   /*right*/,
                    0);                      /*bottom*/
            imexportCBox.setLayoutParams(params);
            imexportCBox.setChecked(true);

            vll.addView(tv);
            vll.addView(osmCBox);
            vll.addView(backupCBox);
            vll.addView(imexportCBox);
            scrollView.addView(vll);
            final String info = getString(R.string.sdk30moveTit);
            GenericConfirm.getInstance().Confirm(this, scrollView, info,
                    null, null, null,
                    () -> {
                        // With no box checked, confirming does nothing. Neither the running flag
                        // nor the completed flag is set then.
                        if(osmCBox.isChecked()
                                || backupCBox.isChecked()
                                || imexportCBox.isChecked()) {
                            // The running flag is stored before the service starts.
                            _prefs.setBoolean(
                                    "DATA_DIR_MOVEING_IS_RUNNING",
                                    true);

                            final Intent intent = new Intent(this, CopyService.class);
                            intent.setPackage(getPackageName());
                            intent.putExtra("api30Move", true);
                            intent.putExtra("osm", osmCBox.isChecked());
                            intent.putExtra("backup", backupCBox.isChecked());
                            intent.putExtra("imexport", imexportCBox.isChecked());
                            startService(intent);
                        }
                    },
                    () -> _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", true),
                    false, false);
        } else {
            _prefs.setBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED_OR_CANCLED", true);
        }
    }
    private void showGMailTokenRefreshRequired() {
        final String title = getString(R.string.updateGmailTokenInfoT).toString();
        final String msg = getString(R.string.updateGmailTokenInfoM).toString();
        GenericConfirm.getInstance()
                .Info(this, title, msg, null,
                        new Runnable() {
                            public void run() {
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        final String mailAdr = _prefs.getString(
                                                R.string.PKEY_GMAILUSER,
                                                "");
                                        //check the updated token by sending a test mail
                                        if(GMailGateway.sendGMailApiTestMail(
                                                mailAdr,
                                                _prefs.getString(
                                                        R.string.PKEY_GMAILTOKEN,
                                                        ""),
                                                GPSLoggerActivity.this.getText(
                                                        R.string.testEmailSubject)
                                                        .toString(),
                                                GPSLoggerActivity.this.getText(
                                                        R.string.testGmailTokenEmailBody)
                                                        .toString(),
                                                mailAdr)) {
                                            _logger.showToast(
                                                    getText(R.string.testEmailSendCheckInbox),
                                                    Toast.LENGTH_LONG);
                                        } else { //token invalid
                                            // A failed test mail invalidates the token. The user
                                            // is then told that a new one is needed.
                                            GPSLoggerCore.getInstance().invalidateGMailToken();
                                            _logger.showToast(
                                                    getText(R.string.needGMailToken),
                                                    Toast.LENGTH_LONG);
                                        }
                                    }
                                };
                                // r runs as the callback of the token update.
                                _logger.updateGMailToken(null,
                                        r
                                );
                            }
                        });
    }
    private Runnable getShowOpenMenuHipViewRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                final View rootView = getWindow().getDecorView().getRootView();
                if(rootView!=null) {
                    try {
                        final View va = findOverflowMenuButton((ViewGroup)rootView);
                        final View[] vs = new View[] { va };
                        final String[] a = new String[] {
                                getString(R.string.di2_001_HipT1)
                        };
                        final String[] b = new String[] {
                                getString(R.string.di2_001_HipC1)
                        };
                        new WhatsHipView.WhatsHipViewSequence(
                                GPSLoggerActivity.this,
                                (ViewGroup)rootView)
                                .setInfos(vs, a, b)
                                .showNext();
                    } catch(Exception e) {}
                }
            }
            // Depth-first search of the view tree. The first ImageView with one of the listed
            // simple class names wins. Returns null when vg is null or nothing matches.
            private ImageView findOverflowMenuButton(ViewGroup vg) {
                if(vg==null) {
                    return null;
                }
                ImageView r = null;
                final int childcount = vg.getChildCount();
                for(int i=0; i<childcount; i++) {
                    final View v = vg.getChildAt(i);
                    final String classname = v.getClass().getSimpleName();
                    // Both the simple class name and the ImageView type must match. A matching
                    // name on another view type is searched into as a ViewGroup instead.
                    if(v instanceof ImageView
                            && (classname.equals("OverflowMenuButton")
                            || classname.equals("ActionMenuView.ActionMenuChildView")
                            || classname.equals("ActionMenuView$ActionMenuChildView"))) {
                        return (ImageView)v;
                    } else if(v instanceof ViewGroup) {
                        r = findOverflowMenuButton((ViewGroup)v);
                        //break, if we have a hit down the hierachy
                        if(r!=null) {
                            return r;
                        }
                    }
                }
                return r;
            }
        };
    }

    /**
     * Shows a alert dialog from which any of the setup wizzards can be started.
     * Choosing "no thanks" or cancelling shows the overflow menu hint instead.
     */
    private void showSetupWizzard() {
        // The pending request to show the wizard after the permission check is cleared as soon as
        // the wizard is shown.
        mShowSetupWizzardAfterPermissionCheck = false;
        final String[] items
                = new String[] {
                getString(R.string.menu_uuidwizz),
                getString(R.string.menu_treadmillwizz),
                getString(R.string.menu_rowingwizz),
                getString(R.string.menu_di2wizz),
                getString(R.string.menu_nothanks)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_wizstart);
        builder.setItems(items,
                (dialog,itemNo) -> {
                    try {
                        dialog.dismiss();
                    } catch(Throwable t) {
                    }
                    // The item numbers must follow the order of the items array above. Index 4
                    // ("no thanks") shows the menu hint.
                    if(itemNo==0) {
                        uuidSetupStep01WizzardStart(false);
                    } else if(itemNo==1) {
                        tMillSetupStep01WizzardStart(false);
                    } else if(itemNo==2) {
                        rowingSetupStep01WizzardStart(false);
                    } else if(itemNo==3) {
                        di2SetupStep01WizzardStart(false);
                    } else if(itemNo==4) {
                        this.getShowOpenMenuHipViewRunnable().run();
                    }
                });
        // Back/cancel and the negative button end the same way as "no thanks": with the overflow
        // menu hint.
        builder.setOnCancelListener((dialog) -> {
            try {
                dialog.dismiss();
            } catch(Throwable t) {
            }
            getShowOpenMenuHipViewRunnable().run();
        });
        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getText(android.R.string.cancel),
                (d,w) -> {
                    try {
                        d.dismiss();
                    } catch(Throwable t) {
                    }
                    getShowOpenMenuHipViewRunnable().run();
                });
        // A failure to show the dialog is ignored. In that case neither a wizard nor the hint
        // follows.
        try {
            dialog.show();
        } catch(Throwable t) {
        }
    }

    /**
     * Asks whether the Di2 setup wizzard should be started.
     */
    private void askForDi2SetupLaunch() {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_001_T),
                getString(R.string.di2_001_Q),
                getString(R.string.di2_001_OK),
                getString(android.R.string.no),
                () -> di2SetupStep01WizzardStart(false),
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    /**
     * First step of the Di2 setup wizzard.
     */
    private void di2SetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_002_T),
                getString(R.string.di2_002_Q),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        di2SetupStep2();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        GenericConfirm.getInstance().Info(GPSLoggerActivity.this,
                                getString(R.string.di2_002_T),
                                getString(R.string.di2_002_R),
                                null,
                                getShowOpenMenuHipViewRunnable());

                    }}, false, false);
    }
    private void di2SetupStep2() {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.di2_003_T),
                getString(R.string.di2_003_Q),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                            // The permission check is made before the Bluetooth state is read.
                            checkRequiredPermissions(
                                    "bluetooth_perm");
                        di2SetupStep03CheckBluetooth();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        GenericConfirm.getInstance().Info(GPSLoggerActivity.this,
                                getString(R.string.di2_003_T),
                                getString(R.string.di2_003_R),
                                null,
                                getShowOpenMenuHipViewRunnable());

                    }}, false, false);
    }
    private void di2SetupStep03CheckBluetooth() {
        final BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth. The wizard ends here without the
        // menu hint.
        if(mBluetoothAdapter==null) {
            GenericConfirm.getInstance().Info(this,
                    getString(R.string.di2_004_T),
                    getString(R.string.di2_004_Q),
                    null,
                    null);
            return;
        } else if(!mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                // Request code 4712 tells the Di2 enable result apart from the treadmill one
                // (4713).
                startActivityForResult(enableBtIntent, 4712);
            } catch(SecurityException se) {
                //bluetooth permission missing
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            // Bluetooth already on skips the enable request and goes straight to the last step.
            di2SetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void di2SetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                getString(R.string.di2_005_T),
                getString(R.string.di2_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(GPSLoggerActivity.this,
                                SettingsActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra(
                                ":android:show_fragment",
                                SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(
                                ":android:no_headers",
                                true);
                        // Tells the settings screen that it was opened from the Di2 wizard.
                        intent.putExtra("DI2_SETTUP_WIZZ_STEP1",
                                true);
                        startActivity(intent);
                    }
                });
    }
    /**
     * First step of the UUID setup wizzard. From API 21 on it enables
     * BLE UUID scanning, adds view 21 and starts the UUID scan.
     */
    private void uuidSetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.uuid_001_T),
                getString(R.string.uuid_001_Q),
                getString(R.string.uuid_001_OK),
                getString(R.string.uuid_001_CANCEL),
                new Runnable() {
                    @Override
                    public void run() {
                        // BLE scanning needs API 21. On older devices confirming changes nothing.
                        if(Build.VERSION.SDK_INT >= 21/*Build.VERSION_CODES.LOLLIPOP*/) {
                            checkRequiredPermissions("bluetooth_perm");
                            _prefs.setBoolean(getString(R.string.PKEY_SCANBTLEUUID),
                                    true);

                            boolean refreshGui = false;
                            //add view 21 if not active yet
                            final Set<String> activeViews =
                                    _prefs.getUserActiveViews();
                            // The active view set is changed in place and stored again. View 21 is
                            // only added once.
                            if(!activeViews.contains("21")) {
                                activeViews.add("21");
                                _prefs.setUserActiveViews(activeViews);
                                refreshGui = true;
                            }
                            // A start sub view of -1 gets view 21.
                            if(_prefs.getStartSubView1()==-1) {
                                _prefs.setString(getString(R.string.PKEY_SUBVIEW01), "21");
                                refreshGui = true;
                            }

                            //adapt layout splitting
                            if("50".equals(
                                    _prefs.getString(R.string.PKEY_MAINSCREENSPLIT, null))) {
                                _prefs.setString(
                                        getString(R.string.PKEY_MAINSCREENSPLIT),
                                        "66");
                                refreshGui = true;
                            }
                            // The GUI is refreshed once, after all preference changes.
                            if(refreshGui) {
                                refreshGuiAfterPrefChanges();
                            }
                            // The scan is only started when the data provider service is
                            // available.
                            if (_dataProviderService != null) {
                                _dataProviderService.startUUIDScan(true);
                            }
                        }
                    }
                },
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    private void tMillSetupStep01WizzardStart(boolean exceptionOccuredOnInit) {
        GenericConfirm.getInstance().Confirm(this,
                getString(R.string.tmill_001_T),
                getString(R.string.tmill_001_Q),
                getString(R.string.tmill_001_OK),
                getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        checkRequiredPermissions("bluetooth_perm");
                        tMillSetupStep03CheckBluetooth();
                    }
                },
                this.getShowOpenMenuHipViewRunnable(),
                false, false);
    }
    private void tMillSetupStep03CheckBluetooth() {
        final BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth adapter: unlike the Di2 wizard, the menu hint follows the info.
        if(mBluetoothAdapter==null) {
            GenericConfirm.getInstance().Info(this,
                    getString(R.string.tmill_004_T),
                    getString(R.string.tmill_004_Q),
                    null,
                    this.getShowOpenMenuHipViewRunnable());
            return;
        } else if(!mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                // Request code 4713 marks the treadmill enable request.
                startActivityForResult(enableBtIntent, 4713);
            } catch(SecurityException se) {
                //bluetooth permission missing
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void tMillSetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                getString(R.string.tmill_005_T),
                getString(R.string.tmill_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(GPSLoggerActivity.this,
                                SettingsActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra(
                                ":android:show_fragment",
                                SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(
                                ":android:no_headers",
                                true);
                        // Tells the settings screen that it was opened from the treadmill wizard.
                        intent.putExtra("TMILL_SETTUP_WIZZ_STEP1",
                                true);
                        startActivity(intent);
                    }
                });
    }
    private void rowingSetupStep01WizzardStart(boolean fromMenu) {
        GenericConfirm.getInstance().Confirm(this, this.getString(R.string.rowing_001_T), this.getString(R.string.rowing_001_Q), this.getString(R.string.rowing_001_OK),  this.getString(android.R.string.no), new Runnable() {
            @Override
            public void run() {
                // Permission requests do not block, so the adapter check runs at once without
                // waiting for the user's answer.
                checkRequiredPermissions("bluetooth_perm");
                rowingSetupStep03CheckBluetooth();
            }
        }, getShowOpenMenuHipViewRunnable(),false,false);
    }

    /**
     * A null adapter means the device has no Bluetooth, and the wizard stops with an info dialog.
     * Only an enabled adapter leads on to step 04.
     */
    private void rowingSetupStep03CheckBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            GenericConfirm.getInstance().Info(this,
                    this.getString(R.string.rowing_004_T),
                    this.getString(R.string.rowing_004_Q),
                    null, getShowOpenMenuHipViewRunnable());
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Starting this intent can throw SecurityException when the Bluetooth permissions are
            // missing. The catch asks for them again instead of crashing.
            try {
                startActivityForResult(intent, 4714);
            }catch (SecurityException _x) {
                checkRequiredPermissions("bluetooth_perm");
            }
        } else {
            rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity();
        }
    }

    private void rowingSetupStep04ShowLastInfoAndLaunchSettingsActivity() {
        GenericConfirm.getInstance().Info(this,
                this.getString(R.string.rowing_005_T),
                this.getString(R.string.rowing_005_Q),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GPSLoggerActivity.this, SettingsActivity.class);
                        // Keeps the intent inside this app.
                        intent.setPackage(getPackageName());
                        // Opens the settings screen directly on Settings17ANTPlus, without the
                        // header list.
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Settings17ANTPlus.class.getName());
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        intent.putExtra("ROWING_SETTUP_WIZZ_STEP1",true);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Returns false only when background location is missing and its explanation is not hidden; in
     * that case the explanation flow starts. It returns true below API 29, when fine location is
     * not held, or when the user hid the explanation. A Throwable leaves the value from before the
     * failure.
     */
    public boolean checkRequiredPermissionBackgroundLocation() { // if not given show explaination
        boolean ret = true;
        try {
            if (Build.VERSION.SDK_INT >= 29 ) {
                // Background location is only asked for once fine location is held.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    ret = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!ret) {
                        if (!this._prefs.contains("HIDE_EXPLAINATION_" + Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            checkSinglePermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, 960004, this.getString(R.string.permMsgACCESS_BACKGROUND_LOCATION));
                            return ret;
                        } else {
                            // hidden by user, via don't ask again => return success
                            return true;
                        }
                    }
                }
            }

        } catch (Throwable x){
            // do nothing in case of failure
        }
        return ret;
    }

    /**
     * From API 34 the typed foreground service permissions are checked, from API 28 only
     * FOREGROUND_SERVICE, and below 28 nothing. These are install-time permissions, so the calls
     * normally find them granted and simply move the queue on.
     */
    public void checkRequiredPermissionForgroundService() {
        try {
            // Android 14+ needs the typed foreground service permissions
            if (Build.VERSION.SDK_INT >= 34) {
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE", 960016, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_LOCATION", 960017, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE", 960028, this.getString(R.string.permMsgFOREGROUND_SERVICE));
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE_DATA_SYNC", 960018, this.getString(R.string.permMsgFOREGROUND_SERVICE));

            } else if (Build.VERSION.SDK_INT >= 28) {
                checkSinglePermission(this, "android.permission.FOREGROUND_SERVICE", 960016, this.getString(R.string.permMsgFOREGROUND_SERVICE));
            }

        } catch (Throwable x){
            // do nothing in case of failure
        }
    }

    /**
     * A null type runs the full check. "location_perm" checks location only, and not on the
     * initial start. "bluetooth_perm" checks Bluetooth only. The foreground service check runs
     * last for every type.
     */
    public void checkRequiredPermissions(String type){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //1st
            if (type == null || (type.equals("location_perm") && !_prefs.isInitialStart())) {
                try {
                    // Cleared so the first prompt of this round can show and is not queued behind
                    // a stale flag.
                    permissionExplainDialogShown = false;
                    checkSinglePermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 960001, this.getString(R.string.permMsgACCESS_FINE_LOCATION));
                    checkSinglePermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 960002, this.getString(R.string.permMsgACCESS_COARSE_LOCATION));
                    checkSinglePermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, 960003, this.getString(R.string.permMsgACCESS_LOCATION_EXTRA_COMMANDS));
                } catch (Throwable x) {
                    // do nothing in case of failure
                }
            }

            if (type != null && type.equals("bluetooth_perm")) {
                    // From Android 12 Bluetooth access is split into the runtime permissions
                    // CONNECT, SCAN and ADVERTISE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkSinglePermission(this, "android.permission.BLUETOOTH_CONNECT", 960021, this.getString(R.string.permMsgBLUETOOTH_CONNECT));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_SCAN", 960020, this.getString(R.string.permMsgBLUETOOTH_SCAN));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_ADVERTISE", 960029, this.getString(R.string.permMsgBLUETOOTH_ADVERTISE));
                    } else { // before Android 12
                        checkSinglePermission(this, "android.permission.BLUETOOTH", 960022, this.getString(R.string.permMsgBLUETOOTH));
                        checkSinglePermission(this, "android.permission.BLUETOOTH_ADMIN", 960023, this.getString(R.string.permMsgBLUETOOTH_ADMIN));
                    }
            }

            // Message permission is asked for only outside the Play Store flavor, and only when
            // either recipient preference is non-empty.
            if (type == null && !BaseActivity.isPlayStoreFLAVOR()){
                String recipient = this._prefs.getString(R.string.PKEY_SHARELOC_AMSG_RECIPIENT, R.string.DVAL_SHARELOC_AMSG_RECIPIENT);
                String recipientEmer = this._prefs.getString(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT, R.string.DVAL_EMERGENCY_AMSG_RECIPIENT);
                boolean shouldCheckAmsgPerimssions = false;
                if ((recipient != null && recipient.length() > 0) ||
                        (recipientEmer != null && recipientEmer.length() > 0)) {
                    shouldCheckAmsgPerimssions = true;
                }
                if ((type != null && type.equals("sendmsg_perm")) || shouldCheckAmsgPerimssions) {
                    permissionExplainDialogShown = false;
                    checkSinglePermission(this, GPSLoggerActivity.MYMSGPERM, 960026, this.getString(R.string.permMsgSEND_AMSG));
                }
            }

            // Apart from POST_NOTIFICATIONS, which exists only from API 33, these are install-time
            // permissions. The calls normally find them granted and just advance the queue.
            if (type == null) {
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkSinglePermission(this, "android.permission.POST_NOTIFICATIONS", 960027, this.getString(R.string.permMsgPOST_NOTIFICATIONS));
                    }

                    //2nd
                    checkSinglePermission(this, Manifest.permission.INTERNET, 960007, this.getString(R.string.permMsgINTERNET));

                    //3rd
                    checkSinglePermission(this, Manifest.permission.ACCESS_WIFI_STATE, 960008, this.getString(R.string.permMsgACCESS_WIFI_STATE));

                    //4rd
                    checkSinglePermission(this, Manifest.permission.ACCESS_NETWORK_STATE, 960009, this.getString(R.string.permMsgACCESS_NETWORK_STATE));

                    //5rd
                    checkSinglePermission(this, Manifest.permission.WAKE_LOCK, 960010, this.getString(R.string.permMsgWAKE_LOCK));

                    //6th
                    checkSinglePermission(this, Manifest.permission.VIBRATE, 960011, this.getString(R.string.permMsgVIBRATE));

                    //7th
                    checkSinglePermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED, 960012, this.getString(R.string.permMsgRECEIVE_BOOT_COMPLETED));
                }catch(Throwable x){
                    // do nothing in case of failure
                }
            }

            try {
                // ANSWER_PHONE_CALLS exists only from API 26, and is asked for only when the Di2
                // bridge is enabled.
                if (type == null && this._prefs.isDi2BridgeEnabled() && Build.VERSION.SDK_INT >= 26) {
                    //8th
                    checkANSWEPHONECALLSPermission26();
                }
            }catch (Throwable x){
                // do nothing in case of failure
            }
        }

        checkRequiredPermissionForgroundService();
    }

    private void checkANSWEPHONECALLSPermission26(){
        checkSinglePermission(this,Manifest.permission.ANSWER_PHONE_CALLS,960014,this.getString(R.string.permMsgANSWER_PHONE_CALLS));
    }

    public void checkAccounts(Activity that){
        // Cleared so the request for the passed activity is not queued behind a stale flag. The
        // result is delivered to that activity.
        permissionRequestDialogShown = false;
        checkSinglePermission(that,Manifest.permission.GET_ACCOUNTS,960013,this.getString(R.string.permMsgGET_ACCOUNTS));
    }

    public void checkSendAmsg(Activity that){
        permissionRequestDialogShown = false;
        checkSinglePermission(that, GPSLoggerActivity.MYMSGPERM, 960026, this.getString(R.string.permMsgSEND_AMSG));
    }

    /**
     * If the permission is granted, the queue advances only when no dialog is open. If it is not
     * granted and its explanation is not hidden, an explanation is shown, or the check is queued
     * when one is already open. If the explanation is hidden, nothing happens and the queue is not
     * advanced from here.
     */
    public void checkSinglePermission(final Activity act, final String type, final int id, String msg){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the SDK version and whether the permission is already granted or not.
            boolean granted = checkSelfPermission(type) == PackageManager.PERMISSION_GRANTED;
            // External storage counts as granted only when write is granted as well.
            if (granted && type.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                granted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }

            if (!granted && type.equals("android.permission.BLUETOOTH_SCAN")){
                // scan counts as granted when connect is missing and its explanation was hidden by the user
                if(checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED && _prefs.getBoolean("HIDE_EXPLAINATION_android.permission.BLUETOOTH_CONNECT",false) ){
                    granted = true;
                }
            }

            if (!granted) {
                if (!_prefs.getBoolean("HIDE_EXPLAINATION_" + type, false)) {
                    if (!permissionExplainDialogShown) {
                        permissionExplainDialogShown = true;
                        String title = this.getString(R.string.permTitle);
                        String btnOK = this.getString(R.string.permBtnOk);
                        String btnNO = this.getString(android.R.string.cancel);

                        if (id == 960004){ // 960004 => ACCESS_BACKGROUND_LOCATION
                            title = this.getString(R.string.permTitleBackgroundLocation);
                            btnOK = this.getString(R.string.permBtnOk2 );
                            btnNO = this.getString(R.string.permBtnNo2);
                        }
                        // On OK, a system request already in progress makes this one go into the
                        // queue. Otherwise the permission is requested with id as the request
                        // code.
                        GenericConfirm.getInstance().Confirm(act, title, msg, btnOK, btnNO, new Runnable() {
                                    public void run() {
                                        permissionExplainDialogShown = false;
                                        if (!permissionRequestDialogShown) {
                                            permissionRequestDialogShown = true;
                                        } else {
                                            // a request dialog is already shown, queue this one
                                            if (!requirePermissionReCheck.containsKey(id)) {
                                                requirePermissionReCheck.put(id, new PRequest(act, type, id, msg));
                                            }
                                            return;
                                        }

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // For storage, only the missing ones of read and write
                                            // are requested. From API 33 nothing is requested, and
                                            // permissionRequestDialogShown stays set until
                                            // checkMorePermissions clears it.
                                            if (!type.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                act.requestPermissions(new String[]{type}, id);
                                            }else{
                                                if (Build.VERSION.SDK_INT < 33) {
                                                    boolean readGranted = act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                                    boolean writeGranted = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                                    if (!readGranted && !writeGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
                                                    } else if (!readGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, id);
                                                    } else if (!writeGranted) {
                                                        act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                },
                                new Runnable() {
                                    public void run() {
                                        // refusing background location still starts logging
                                        if (id == 960004) {
                                            GPSLoggerActivity.this.startLogging(false);
                                        }
                                        // Cancel closes the explanation and moves on to the next
                                        // queued check.
                                        permissionExplainDialogShown = false;
                                        checkMorePermissions();
                                    }
                                }, false, false
                        );
                    } else { // is permission explain dialog is shown.
                        if (!requirePermissionReCheck.containsKey(id)) {
                            requirePermissionReCheck.put(id,new PRequest(act,type, id,msg));
                        }
                    }
                }
            } else {
                if (!permissionRequestDialogShown && !permissionExplainDialogShown) {
                    // continue with the queue only when no dialog is shown
                    checkMorePermissions();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] perms, int[] results) {
        super.onRequestPermissionsResult(id, perms, results);
        switch (id) {
            case 960001: // fine loc
            case 960002: // coarse loc
            case 960003: // location extra commands
                // These codes request a single permission, so only results[0] matters.
                if (results.length>0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    _logger.callGpsReInit();
                }
                break;

            case 960004: // bg loc
                // start logging whatever the user chose
                this.startLogging(false);

                break;

            case 960016: // foreground service
                if (results.length>0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    _logger.callGpsReInit();
                }
                break;

            case 960006: // read/write fs
                // Read and write must both come back granted in one two-entry result.
                if (results.length==2 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // IOUtils is rebuilt so it is set up again with the storage access just
                        // granted.
                        IOUtils.clearInstance();
                        IOUtils.initInstance(this, this._prefs);
                        boolean canWriteExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (canWriteExternal) {
                            OsmMapAndThemeCopier.initOSMPathOnExternalStorage(this._prefs);
                        }
                    }
                }
                break;

            case 960024: //read fs for openandromap import
            case 960025: //read fs for rt import
                if (results.length==2 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                    // The import is resumed with the Uri saved before the request.
                    if (this.mPendingPermissionData != null) {
                        if (id == 960024) {
                            importOpenandromap(this.mPendingPermissionData);
                        } else if (id == 960025) {
                            importData(this.mPendingPermissionData);
                        }
                    }
                }else{
                    // Dropped on denial so a later grant cannot import a stale Uri.
                    this.mPendingPermissionData = null;
                }
                break;
        }
        // check if we should no longer ask again for this permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (results.length > 0) {
                // Only the first permission of a request is judged for hiding its explanation.
                if (results[0] == PackageManager.PERMISSION_DENIED && perms.length > 0) {
                    String perm = perms[0];
                    if (perm != null && perm.length() > 0) {
                        try {
                            if (!shouldShowRequestPermissionRationale(perms[0])) {
                                // the permission was rejected with "don't ask again",
                                // so stop showing the explanation for it
                                _prefs.setBoolean("HIDE_EXPLAINATION_" + perms[0], true);
                            }

                        } catch (Throwable x) {
                            // do ignore errors!
                        }
                    }
                }
            }
        }

        checkMorePermissions();
    }

    /**
     * Clears the request flag and replays one queued check on the UI thread. That check may queue
     * itself again if a dialog opens in the meantime. With an empty queue, the setup wizard shows
     * when it is flagged and this is not a test device.
     */
    private void checkMorePermissions() {
        permissionRequestDialogShown = false;
        if (requirePermissionReCheck != null && requirePermissionReCheck.size() > 0) {
            int k = requirePermissionReCheck.keySet().iterator().next();

            final PRequest r = requirePermissionReCheck.remove(k);

            runOnUiThread(() ->checkSinglePermission(r.act, r.type, r.id, r.msg));

            // after all requests show the first run / setup wizzard.
        }else if (this.mShowSetupWizzardAfterPermissionCheck && !BaseApp.isTestDevice(this)){
            showSetupWizzard();
        }
    }

    private void triggerAlarm() {
        // The sound source falls back from notification to alarm to ringtone.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        try {
            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, alarmSound);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With alarm volume at zero, nothing plays and the player is never started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();

                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mMediaPlayer.stop();
                        }
                    }, 1000 * 60); // 1 min

                }

            }
        } catch (Exception x) {
            Log.d("GPSLoggerActivity", "", x);
        }
    }

    public void checkForNavOverlayAndStatusBarVisibility(){
        // Both overlays are hidden first and shown again only when they apply. The next-turn
        // overlay needs a navigation path and _p_showNextNaviTurn. The container controls show on
        // a timeout only for a path without turn-by-turn info.
        runOnUiThread(() -> {
            this.lOverlayNavi.setVisibility(View.GONE);
            lNavOverlayContainer.setVisibility(View.GONE);
            if (_logger != null) {
                final Path naviPath = _logger.getNavigationPath();
                if (naviPath != null) {
                    if (_logger._p_showNextNaviTurn) {
                        this.lOverlayNavi.setVisibility(View.VISIBLE);
                    }
                    if (!naviPath.hasTurnByTurnNavInfo()) {
                        lNavOverlayContainer.showControlsWithTimeout();
                    }
                }
            }

            // The status bar is restored only if it was not auto-hidden and mStatusBarVisible is
            // set.
            if (!_logger._statusBarWasAutoHided) {
                if (mStatusBarVisible) {
                    setStatusBarVisibility(true);
                }
            }
        });
    }


    // ----------------------------------------------------------------
    // -- IMPORT externel DATA
    // ----------------------------------------------------------------
    private boolean checkFileSystemAccess(int requestCode, final Uri data){
        // Storage permissions are checked only on API 23 to 32; on other levels this returns true
        // without checking. A false result means the import resumes from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {

            boolean canReadExternal = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean canWriteExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (!canReadExternal || !canWriteExternal) {
                // Saved before the request so the result handler can resume the import.
                this.mPendingPermissionData = data;
                // launch the permission request, if we do *not* have permissions, because we need files acess
                checkSinglePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, this.getString(R.string.permMsgREAD_EXTERNAL_STORAGE));
                return false;
            }
        }
        return true;
    }

    private void importOpenandromap(final Uri data){
        // The request codes 960024 and 960025 lead the result handler back to this import or to
        // importData.
        if (this.checkFileSystemAccess(960024, data)) {
            this.mPendingPermissionData = null;
            String filePathFull = data.getPath();
            String filePathFull2 = data.getHost();
            if (filePathFull != null && ContextUtils.getOsmMapPath(_prefs) != null) {
                Uri uri;
                // For a non-http scheme, host and path are joined into an https path. For example,
                // host "h" with path "/a/b.map" gives path "h/a/b.map" and file name "b.map".
                if (!data.getScheme().toLowerCase().contains("http")) {
                    uri = new Uri.Builder().scheme("https").path(filePathFull2 + filePathFull).build();
                } else {
                    uri = data;
                }
                DownloadManager.Request request = new DownloadManager.Request(uri);
                List<String> segments = uri.getPathSegments();
                // The last path segment becomes the file name in the public Downloads folder.
                String filename = segments.get(segments.size() - 1);
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setVisibleInDownloadsUi(true);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Long.MIN_VALUE marks an enqueue that failed, so no id is stored.
                long dlid = Long.MIN_VALUE;
                try {
                    dlid = dm.enqueue(request);
                } catch (SecurityException x) {
                    final String m = x.getMessage();
                    if (mHandler != null) {
                        mHandler.postDelayed(() -> Toast.makeText(getApplicationContext(), "Could not Start DL:\n" + m, Toast.LENGTH_LONG).show(), 500);
                    }
                }
                if (dlid != Long.MIN_VALUE) {
                    // Every enqueued download id is added to the "dlmdlids" long set preference.
                    Set<Long> ids = this._prefs.getLongSet("dlmdlids");
                    ids.add(dlid);
                    this._prefs.setLongSet("dlmdlids", ids);
                    if (mHandler != null) {
                        // The toast is posted 500 ms later instead of shown at once.
                        mHandler.postDelayed(() -> Toast.makeText(getApplicationContext(), R.string.startmapdownload, Toast.LENGTH_LONG).show(), 500);
                    }
                }
            }
        }
    }


    // Dispatches a file to import either by its name's suffix or, if the suffix is unknown, by
    // sniffing its content.
    private void importData(final android.net.Uri uri)
    {
        // Nothing is imported until access is granted; the pending URI is cleared only on that
        // path.
        if (checkFileSystemAccess(960025, uri))
        {
            mPendingPermissionData = null;

            if (uri.getScheme().equalsIgnoreCase("content"))
            {
                // A content URI carries no usable file name in its path, so the display name comes
                // from the content provider instead.
                String fileName = ContextUtils.getFileNameFromContentSchemeURI(this, uri);
                if (fileName != null)
                {
                    final String fileNameLC = fileName.toLowerCase();

                    // Suffixes are matched case-insensitively; for example "Ride.GPX" becomes
                    // "ride.gpx" and is accepted.
                    if (fileNameLC.endsWith(".gpp")
                            || fileNameLC.endsWith(".gpl")
                            || fileNameLC.endsWith(".kml")
                            || fileNameLC.endsWith(".gpx")
                            || fileNameLC.endsWith(".tcx")
                            || fileNameLC.endsWith(".json")
                    )
                    {
                        // For content URIs the whole URI string is passed as the data location,
                        // while the display name is used for the path's name.
                        importDataFromKnownSuffix(uri.toString(), fileNameLC, fileName);
                    }
                    else
                    {
                        importDataFromUNKNOWNSuffix(uri);
                    }
                }
                else
                {
                    Toast.makeText(GPSLoggerActivity.this
                            , "'" + uri + "' could not be handled"
                            , Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Other schemes are read through their path; the file name is the part after the
                // last '/', e.g. "/sdcard/t/Run.gpx" gives "Run.gpx".
                String filePath = uri.getPath();
                if (filePath != null)
                {
                    String filePathLC = filePath.toLowerCase();

                    String fileName = filePath;
                    int pos = filePath.lastIndexOf('/');
                    if (pos != -1)
                    {
                        fileName = filePath.substring(pos + 1);
                    }

                    if (filePathLC.endsWith(".gpp")
                            || filePathLC.endsWith(".gpl")
                            || filePathLC.endsWith(".kml")
                            || filePathLC.endsWith(".gpx")
                            || filePathLC.endsWith(".tcx")
                            || filePathLC.endsWith(".json")
                    )
                    {
                        importDataFromKnownSuffix(filePath, filePathLC, fileName);
                    }
                    else
                    {
                        importDataFromUNKNOWNSuffix(uri);
                    }
                }
                else
                {
                    Toast.makeText(GPSLoggerActivity.this
                            , "'" + uri + "' could not be handled"
                            , Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    // Only kml, gpx, tcx and json are converted here, plus .gpl in the else branch. data is a file
    // path or URI string, dataLC its lower-case name used for suffix tests, and dataFileName the
    // name in its original case.
    public void importDataFromKnownSuffix (String data, String dataLC, String dataFileName)
    {
        File extFile = new File(data);

        final IOUtils iou = IOUtils.getInstance();

        if (dataLC.endsWith(".kml")
                ||
                dataLC.endsWith(".gpx")
                ||
                dataLC.endsWith(".tcx")
                ||
                dataLC.endsWith(".json"))
        {
            final String datUri = data;
            // ".json" is five characters and the other suffixes four, so "Ride.json" yields the
            // prefix "Ride".
            int suffixLength = (dataLC.endsWith(".json") ? 5 : 4);
            final String fileNamePrefix = dataFileName
                    .substring(0, dataFileName.length() - suffixLength);
            final String lcFileName = dataLC;

            importKmlOrGpxOrTcxOrJson(fileNamePrefix, datUri, lcFileName);

        }
        else
        {
            if (dataLC.endsWith(".gpl"))
            {
                // A .gpl that is not yet stored internally is copied in first; an existing one is
                // loaded straight from the internal copy.
                if (!iou.existPath(dataFileName))
                {
                    final String pathName = dataFileName;
                    final String extUri = data;

                    // Parameters arrive in the order of executeOnExecutor's arguments: dummy[0] is
                    // the path name and dummy[1] the source location. The thread pool lets this
                    // copy run alongside other AsyncTasks.
                    new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected void onPostExecute(final Void result)
                        {
                            hideProgress();
                        }

                        @Override
                        protected Void doInBackground(String... dummy)
                        {
                            // A null file skips the whole import, but onPostExecute still hides
                            // the progress dialog.
                            final File intFile = iou.createPathFile(dummy[0], false, false).f;
                            if (intFile != null)
                            {
                                // 1st copy the file
                                IOUtils.copy(dummy[1], intFile);

                                // load the resulting copy
                                final Path path = Path.loadFromFs(intFile);

                                // The thumbnail is built before the database update so that both
                                // are stored together.
                                final byte[] thumb = _logger.createThumb(path, false);
                                PathDao.updatePath(GPSLoggerActivity.this, path, thumb);

                                // States 1 and 2 mean a recording is active; replacing the shown
                                // path then would disturb it.
                                final int logState = _logger.getLoggingState();

                                // only show the imported path while not recording
                                if ((logState != 1)
                                        && (logState != 2))
                                {
                                    _logger.setPath(path);
                                }
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathName, extUri);

                    // Showing progress after the task has started is fine: onPostExecute runs on
                    // this same main thread, so it cannot hide the dialog before this call
                    // returns.
                    showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
                }
                else
                {
                    final File intFile = iou.getExistingPathFile(dataFileName);
                    _logger.loadPath(intFile, this);
                }
            }
        }
    }


    // With fetchFromWeb the file is ignored and the JSON web branch is triggered through the
    // prefix "PUSH", a null URI and a ".json" name. Without it, a null file does nothing.
    public void importKmlOrGpxOrTcxOrJson(File data, boolean fetchFromWeb)
    {
        if (fetchFromWeb)
        {
            importKmlOrGpxOrTcxOrJson( "PUSH"
                    , null
                    , "dummy.json");
        }
        else if (data != null)
        {
            final String datUri = data.getAbsolutePath();
            String dataFileName = data.getName();
            // Always strips four characters; "track.gpx" becomes "track".
            final String fileNamePrefix = dataFileName
                    .substring(0, dataFileName.length() - 4);
            final String lcFileName = data.getName()
                    .toLowerCase(Locale.US);

            importKmlOrGpxOrTcxOrJson( fileNamePrefix, datUri, lcFileName);
        }
    }


    // Converts a track on a background task and then lets the user open it as a plain path or as a
    // navigation path. The converter is chosen by lcFileName's suffix alone.
    public void importKmlOrGpxOrTcxOrJson(final String fileNamePrefix, final String datUri, final String lcFileName)
    {
        new AsyncTask<Void, Void, Path>()
        {
            @Override
            protected void onPostExecute(final Path result)
            {
                hideProgress();
                // A null result only hides the progress dialog; no dialog is shown for it.
                if (result != null)
                {
                    if (result != null)
                    {
                        GenericConfirm.getInstance().Confirm(
                                GPSLoggerActivity.this,
                                R.string.importPathOkT,
                                R.string.importPathOkM,
                                R.string.importOpenAsPath,
                                R.string.importOpenAsNavi,
                                ()-> _logger.setPath(result),
                                ()-> _logger.setNavigationPath(result),
                                true);
                    }
                    else
                    {
                        GenericConfirm.getInstance().Info(
                                GPSLoggerActivity.this,
                                R.string.importPathFailedT,
                                R.string.importPathFailedM,
                                null);
                    }
                }
            }


            @Override
            protected Path doInBackground(Void... dummy)
            {
                Path result = null;
                try
                {
                    if (lcFileName.endsWith(".kml"))
                    {
                        final Path thePath = KMLPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".tcx"))
                    {
                        final Path thePath = TCXPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".gpx"))
                    {
                        final Path thePath = GPXPathConverter.getPath(datUri, fileNamePrefix);
                        result = thePath;
                    }
                    else if (lcFileName.endsWith(".json"))
                    {
                        // A null URI is how the web-fetch request from the File/boolean overload
                        // arrives here.
                        if (datUri != null)
                        {
                            result = JSONPathConverter.getPath(datUri, fileNamePrefix);
                        }
                        else
                        {
                            // here, we try to find a recommendation to
                            // navigate on the  WEB-Service
                            if (fileNamePrefix.equals("PUSH")
                                    &&  (_logger._currentRecord != null))
                            {
                                // build the requesting URL
                                final String url = "https://www.routeserver.example/appsrv/route/push/fetch.php"
                                        + "?lat=" + _logger._currentRecord.getLatitude()
                                        + "&lng=" + _logger._currentRecord.getLongitude();

                                final Request request = new Request.Builder()
                                        .url(url)
                                        .get()
                                        .build();

                                try
                                {
                                    // Synchronous call; this is allowed only because
                                    // doInBackground runs off the main thread.
                                    final Response response = OkHttpClientFactory.getClient().newCall(request).execute();

                                    if (response.isSuccessful())
                                    {
                                        String responseStr = response.body().string();
                                        // An empty body leaves the result null and shows no toast.
                                        if ((responseStr != null)
                                                && (responseStr.length() > 0))
                                        {
                                            try
                                            {
                                                JSONObject mainObj = new JSONObject(responseStr);
                                                // A "reason" key marks a server-side refusal, and
                                                // the answer then holds no route.
                                                if (mainObj.has("reason"))
                                                {
                                                    // error to handle
                                                    String reason = mainObj.getString("reason");
                                                    Log.d("GPSLoggerActivity", "ERRORCODE: " + reason);

                                                    int errorCode = -1;
                                                    // Only the text before the first underscore is
                                                    // matched, so "NORESULT_12" is treated as "NORESULT"
                                                    // and gives code 3.
                                                    int lodashPos = reason.indexOf('_');
                                                    if (lodashPos > -1)
                                                    {
                                                        reason = reason.substring(0, lodashPos);
                                                    }
                                                    switch (reason)
                                                    {
                                                        case "NODB":
                                                            errorCode = 0;
                                                            break;

                                                        case "NORESULTDISTANCE":
                                                            errorCode = 1;
                                                            break;

                                                        case "NORESULTINLAST15MIN":
                                                            errorCode = 2;
                                                            break;

                                                        case "NORESULT":
                                                            errorCode = 3;
                                                            break;

                                                        case "FILENOTFOUND":
                                                            errorCode = 4;
                                                            break;
                                                    }

                                                    // An unknown reason leaves msgId at -1 and no toast
                                                    // is shown; the import then just ends without a
                                                    // path.
                                                    int msgId = -1;
                                                    switch (errorCode)
                                                    {
                                                        case 0:
                                                            msgId = R.string.importPathFailedNODB;
                                                            break;

                                                        case 1:
                                                            msgId = R.string.importPathFailedNORESULTDISTANCE;
                                                            break;

                                                        case 2:
                                                            msgId = R.string.importPathFailedNORESULTINLAST15MIN;
                                                            break;

                                                        case 3:
                                                            msgId = R.string.importPathFailedNORESULT;
                                                            break;

                                                        case 4:
                                                            msgId = R.string.importPathFailedFILENOTFOUND;
                                                            break;
                                                    }
                                                    if (msgId != -1)
                                                    {
                                                        _logger.showToast(msgId, Toast.LENGTH_LONG);
                                                    }
                                                }
                                                else
                                                {
                                                    // try to create a path out of the object
                                                    try
                                                    {
                                                        // Any conversion error is only logged, and the
                                                        // result stays null.
                                                        Path path = JSONPathConverter.getPath(mainObj
                                                                , true
                                                                , true
                                                                , true);
                                                        result = path;
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Log.d("GPSLoggerActivity", "onResponse", e);
                                                    }
                                                }
                                            }
                                            catch (JSONException je)
                                            {
                                                _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                                Log.d("GPSLoggerActivity", "", je);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Log error.
                                        _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                        Log.d("GPSLoggerActivity", "ERROR: calling '" + request.url() + "' caused:");
                                        Log.d("GPSLoggerActivity", response.toString());
                                    }
                                }
                                catch (Throwable thr)
                                {
                                    // Any failure of the network call shows the generic failure
                                    // toast. The toast itself is guarded too, so nothing escapes
                                    // doInBackground.
                                    try
                                    {
                                        _logger.showToast(R.string.importPathFailedT, Toast.LENGTH_LONG);
                                    }
                                    catch (Throwable thr2)
                                    {}
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Parser errors are logged, and null is returned to onPostExecute.
                    Log.d("GPSLoggerActivity", "", e);
                }
                return result;
            }
        }.execute();

        showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
    }


    // Used when the name's suffix says nothing; the format is guessed from the first 500
    // characters of the content.
    private void importDataFromUNKNOWNSuffix(final Uri uri)
    {
        // read the data _first_ in an async-task
        new AsyncTask<Void, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(final Object[] obj)
            {
                hideProgress();
                // Result protocol: [1, path] means parsed, and the path may be null; [2, null]
                // means an unrecognised format; [3, null] means the content could not be read. A
                // null array comes from a converter exception and shows nothing.
                if ((obj != null)
                        &&  (obj.length > 0))
                {
                    int code = ((Integer) obj[0]).intValue();
                    switch (code)
                    {
                        case 1:
                            // analyze results
                            if (obj.length > 1)
                            {
                                final Path path = (Path) obj[1];
                                if (path != null)
                                {
                                    GenericConfirm.getInstance().Confirm(
                                            GPSLoggerActivity.this,
                                            R.string.importPathOkT,
                                            R.string.importPathOkM,
                                            R.string.importOpenAsPath,
                                            R.string.importOpenAsNavi,
                                            ()-> _logger.setPath(path),
                                            ()-> _logger.setNavigationPath(path),
                                            true);
                                }
                                else
                                {
                                    GenericConfirm.getInstance().Info(
                                            GPSLoggerActivity.this,
                                            R.string.importPathFailedT,
                                            R.string.importPathFailedM,
                                            null);
                                }
                            }
                            return;

                        case 2:
                            GenericConfirm.getInstance().Info(
                                    GPSLoggerActivity.this,
                                    R.string.importPathFailedT,
                                    R.string.importPathFailed2M,
                                    null);
                            return;

                        case 3:
                            GenericConfirm.getInstance().Info(
                                    GPSLoggerActivity.this,
                                    R.string.importPathFailedT,
                                    R.string.importPathFailed2M,
                                    null);
                            return;
                    }
                }
            }

            @Override
            protected Object[] doInBackground(Void... params)
            {
                // FIRST, read contents
                final String header = IOUtils.readUriContentToFirst500Chars(uri);
                // THEN - analyze
                if (header != null)
                {
                    // The length is capped at 500 again, in case the reader returns more.
                    final String headerLC = header
                            .substring(0, Math.min(500, header.length()))
                            .toLowerCase();

                    // Tests run in a fixed order, kml, gpx, tcx and then json, and each is checked
                    // only if the earlier ones failed, so at most one flag is true.
                    final boolean isKml = (headerLC.indexOf("<kml") > -1);
                    final boolean isGpx = (!isKml && (headerLC.indexOf("<gpx") > -1));
                    final boolean isTcx = (!isKml && !isGpx && (headerLC.indexOf("<trainingcenterdatabase") > -1));
                    // JSON is recognised only by this exact lower-case key sequence, without
                    // spaces, inside the first 500 characters.
                    final boolean isJson = (!isKml && !isGpx && !isTcx && (headerLC.indexOf("elevation\":true,\"summary\":") > -1));

                    if (isKml || isGpx || isTcx || isJson)
                    {
                        try
                        {
                            Path importedPath = null;

                            if (isKml)
                            {
                                importedPath = KMLPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isGpx)
                            {
                                importedPath = GPXPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isTcx)
                            {
                                importedPath = TCXPathConverter.importFromUnknownUri(uri);
                            }
                            else if (isJson)
                            {
                                importedPath = JSONPathConverter.importFromUnknownUri(uri);
                            }

                            // A converter may return null, which case 1 reports as a failed
                            // import.
                            return new Object[]{new Integer(1), importedPath};
                        }
                        catch (Exception e)
                        {
                            Log.d("GPSLoggerActivity", "", e);
                        }
                    }
                    else
                    {
                        return new Object[]{new Integer(2), null};
                    }
                }
                else
                {
                    return new Object[]{new Integer(3), null};
                }
                // Reached only when a converter threw.
                return null;
            }
        }.execute();

        showProgress(getText(R.string.importStartT), getText(R.string.importStartM), null);
    }


    // ***********************************************************************************
    // methods in the onDestroy()-section
    //

    public void showTerminateInfo()
    {
        // The dialog cannot be cancelled, so leaving it always goes through the OK button and the
        // exit.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.storageMovingToastEnde));
        ad.setMessage(getString(R.string.storageMovingMsgEnde));
        ad.setCancelable(false);

        ad.setButton(AlertDialog.BUTTON_POSITIVE
                , getText(android.R.string.ok)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                                // The exit is delayed 500 ms after OK is pressed.
                                mHandler.postDelayed(() -> exitApp(), 500);
                                break;
                        }
                    }
                });

        ad.setIcon(android.R.drawable.ic_dialog_info);

        try
        {
            // show() can throw when the activity's window is no longer valid; the dialog is then
            // skipped without an exit.
            ad.show();
        }
        catch (Throwable thr)
        {}
    }


    // Stops the services and then ends the process. The whole sequence depends on mHandler; if it
    // is null, only the services are stopped.
    protected void exitApp()
    {
        // stop the logging service
        stopService(getServiceIntent());

        if (isTizenAvailable())
        {
            // shut down the Tizen service as well
            stopService(getServiceTizenIntent());
        }

        // and finally exit ...
        if (mHandler != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set before finish() so that onDestroy sees it and kills the process.
                    mKillApp = true;
                    if (mActivityIsCreated)
                    {
                        // finish() leads to onDestroy(), which
                        // then kills the app
                        finish();
                    }
                    else
                    {
                        killAppOnDestroy();
                    }
                }
            }, 250);
        }
    }


    // Frees the large bitmaps first and then kills the process 250 ms later. From the OK button
    // the total delay is 500 + 250 + 250 ms.
    private void killAppOnDestroy()
    {
        // free big bitmaps explicitly.
        final BufferedImageIO bio = BufferedImageIO.getInstance();
        if (bio != null)
        {
            bio.onDestroy();
        }

        // if activity is destroyed (and consequently the whole app), we must
        // kill the whole jvm ...
        if (mHandler != null)
        {
            mHandler.postDelayed(() -> GPSLoggerApp.kill(this), 250);
        }
    }


    @Override
    protected void onDestroy()
    {
        // also hide progress
        hideProgress();

        // unregister change-listener
        _prefs.unregisterOnSharedPreferenceChangeListener(this);

        Log.w(this.getClass().getName(), "DESTROY started");

        // Cleared first, so a pending exit runnable kills the process directly instead of calling
        // finish() again.
        mActivityIsCreated = false;
        if (mViewPagerContainer != null)
        {
            onDestroyViews(mViewPagerContainer[0]);
            onDestroyViews(mViewPagerContainer[1]);
            onDestroyViews(mViewPagerContainer[2]);
        }
        if (mScreenStateReceiver != null)
        {
            // unregisterReceiver throws for a receiver that is not registered; that failure is
            // ignored.
            try
            {
                unregisterReceiver(mScreenStateReceiver);
            }
            catch (Throwable thr)
            {}
        }

        // close map-database(s)
        MapTileDatabase.closeAll();

        // A plain destroy, such as a configuration change, must not kill the process; only an
        // exitApp request does.
        if (mKillApp)
        {
            killAppOnDestroy();
        }

        super.onDestroy();

        Log.w(this.getClass().getName(), "DESTROY completed");
    }

    private void onDestroyViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    // if BaseView-derived objects present,
                    // call its method to clean up,
                    // if necessary
                    fvs.getBaseView().onDestroy();
                }
            }
        }
    }


    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        // A new intent for the running instance is handled the same way as at creation.
        handleIntent(intent);
    }


    @Override
    public void onAttachedToWindow()
    {
        try
        {
            // Before API 27 the window flag is needed to show the activity
            // over the lock screen; newer APIs use setShowWhenLocked().
            if (Build.VERSION.SDK_INT < 27)
            {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        catch (Throwable thr)
        {}
    }


    // The start control is locked only while logging on a locked device. It is re-evaluated on
    // every resume.
    private void checkLockState ()
    {
        // vOverlayStart and vMenu may still be null, for example before the menu exists; the
        // failure is swallowed and the controls stay as they were.
        try
        {
            final boolean isLogging = _logger.isLoggingMode();
            if (isLogging)
            {
                final boolean inLockState = isInLockState();
                if (inLockState)
                {
                    // we have to turn the green button into a grey button
                    mLockState = true;
                }
                else
                {
                    mLockState = false;
                }
            }
            else
            {
                mLockState = false;
            }
            if (mLockState)
            {
                vOverlayStart.setVisibility(View.INVISIBLE);

                if (mKeepActionBar)
                {
                    final MenuItem vStart = vMenu.findItem(8);
                    // An alpha of 128 out of 255 greys the icon to about half opacity.
                    vStart.getIcon().setAlpha(128);
                    vStart.setEnabled(false);
                    // setTooltipText exists only from API 26 (O).
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    {
                        vStart.setTooltipText("Need to UNLOCK Device");
                    }
                }
            }
            else
            {
                vOverlayStart.setVisibility(View.VISIBLE);

                if (mKeepActionBar)
                {
                    final MenuItem vStart = vMenu.findItem(8);
                    vStart.getIcon().setAlpha(255);
                    vStart.setEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    {
                        vStart.setTooltipText("STOP Recording");
                    }
                }
            }
        }
        catch (Throwable thr)
        {}
    }


    @Override
    protected void onResume()
    {
        try
        {
            // A failure in the base class must not stop the state restore below.
            super.onResume();
        }
        catch (Throwable thr)
        {}
        mActivityIsVisibleForUser = true;
        // Resuming cancels a kill request from an earlier exit, so a later ordinary onDestroy
        // keeps the process alive.
        mKillApp = false;

        _logger.setCallback(this);

        // hide navigation-notification, when resuming
        _logger.hideNaviNotification();


        if (_prefs.getBoolean("showTreadmillDialog", false))
        {
            // The flag is cleared before the dialog is shown, so the dialog appears only once.
            _prefs.setBoolean("showTreadmillDialog", false);
            showTreadmillUsageInfo();
        }

        // show the activity over the lock screen
        if (Build.VERSION.SDK_INT >= 27)
        {
            setShowWhenLocked(true);
        }

        if (mViewPagerContainer != null)
        {
            onResumeViews(mViewPagerContainer[0]);
            onResumeViews(mViewPagerContainer[1]);
            onResumeViews(mViewPagerContainer[2]);
        }
        // Restores the bundle that onPause stored in the logger; it outlives this activity
        // instance.
        restoreState(_logger.getGuiBundle("main"));

        if ((mLastDeviceOrient == Configuration.ORIENTATION_LANDSCAPE)
                &&  (mHandler != null))
        {
            // The device is first locked to sensor landscape and the marker cleared after 100 ms;
            // after 500 ms the sensor may rotate freely again.
            mHandler.postDelayed(() -> {
                mLastDeviceOrient = -1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }, 100);

            mHandler.postDelayed(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR), 500);

        }

        checkLockState();
    }

    private void onResumeViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    // The wrapper resumes before its base view; onPauseViews pauses in the reverse
                    // order.
                    fvs.onResume();
                    // if BaseView-derived objects present,
                    // call its method to resume,
                    // if necessary
                    fvs.getBaseView().onResume();
                }
            }
        }
    }


    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Throwable thr)
        {}

        if (mViewPagerContainer != null)
        {
            onPauseViews(mViewPagerContainer[0]);
            onPauseViews(mViewPagerContainer[1]);
            onPauseViews(mViewPagerContainer[2]);
        }

        // save state
        final Bundle outState = new Bundle();
        // The GUI state is kept in the logger instead of the system bundle, so onResume can
        // restore it even without a saved instance.
        onSaveInstanceState(outState);
        _logger.setGuiBundle("main",  outState);

        // The logger must not call back into a paused activity; onResume sets this activity as the
        // callback again.
        _logger.setCallback(null);
        _prefs.setLastRecord(_logger.getLastFix());

        mActivityIsVisibleForUser = false;
    }

    private void onPauseViews(final MyViewPager vpager)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    fvs.getBaseView().onPause();
                    // if BaseView-derived objects present,
                    // call its method to pause,
                    // if necessary
                    fvs.onPause();
                }
            }
        }
    }


    public void rotateMapPropertyChange(boolean rotateMap)
    {
        if (mViewPagerContainer != null)
        {
            // here we _explicitly_ want to ask ALL pages back
            rotateMapPropertyChange(mViewPagerContainer[0], rotateMap);
            rotateMapPropertyChange(mViewPagerContainer[1], rotateMap);
            rotateMapPropertyChange(mViewPagerContainer[2], rotateMap);
        }
    }


    // Only map views take the rotate flag; all other base views are skipped.
    private void rotateMapPropertyChange(final MyViewPager vpager, final boolean rotateMap)
    {
        if (vpager != null)
        {
            for (FragmentViewWrapper fvs : vpager.getBaseViewFragmentWrappers())
            {
                if ((fvs != null)
                        && (fvs.getBaseView() != null))
                {
                    AbstractBaseView baseView = fvs.getBaseView();
                    if ((baseView instanceof OpenMapDataPanel)
                            || (baseView instanceof VtmMapView))
                    {
                        baseView.setRotateMap(rotateMap);
                    }
                }
            }
        }
    }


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
    
    /**
     * Entry point for touches on the views. DOWN shows the overlays, and UP or CANCEL only starts
     * their hide timeouts, so controls stay up while a finger is down.
     */
    public  void onViewTouchEvent(MotionEvent ev){
        if(ev.getPointerCount()<=1){//ignore touch events with more than one finger

            // Assumes all three pagers were created and filled before the first touch arrives; an
            // unset slot throws here.
            final AbstractBaseView    v0=mViewPagerContainer[0].getActiveBaseView();
            final AbstractBaseView    v1=mViewPagerContainer[1].getActiveBaseView();
            final AbstractBaseView    v2=mViewPagerContainer[2].getActiveBaseView();

            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:

                    // lActionBarWrapper must be set whenever lOverlayTopRight is. The top right
                    // overlay is only driven by touch when auto hide is on and the action bar is
                    // hidden.
                    if(lOverlayTopRight!=null && !lActionBarWrapper.isShowing() && mAutoHideMainControl){
                        lOverlayTopRight.showControls();
                    }
                    if(lOverlayTopLeft!=null && showMapTypeToggle(v0, v1, v2)){
                        lOverlayTopLeft.showControls();
                    }
                    if(vMapControls!=null && showZoomControls(v0, v1, v2)){
                        mMapControlsJustBecomingVisible=vMapControls.showControls();//do not auto hide controlls right after becoming visible
                    }
                    if(lNavOverlayContainer!=null && _logger!=null){
                        Path p=_logger.getNavigationPath();
                        // The nav overlay appears only for a navigation path without turn-by-turn
                        // info. With no path, or with turn-by-turn data, touches leave it alone.
                        if(p!=null  && !p.hasTurnByTurnNavInfo()){
                            lNavOverlayContainer.showControls();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(lOverlayTopRight!=null && !lActionBarWrapper.isShowing() && mAutoHideMainControl){
                        // Uses an explicit 10 s timeout rather than the default one the other
                        // overlays get.
                        lOverlayTopRight.showControlsWithTimeout(10000L);
                    }
                    if(lOverlayTopLeft!=null && showMapTypeToggle(v0, v1, v2)){
                        lOverlayTopLeft.showControlsWithTimeout();
                    }
                    if(vMapControls!=null && showZoomControls(v0, v1, v2)){
                        vMapControls.showControlsWithTimeout();
                    }
                    if(lNavOverlayContainer!=null && _logger!=null){
                        Path p=_logger.getNavigationPath();
                        if(p!=null  && !p.hasTurnByTurnNavInfo()){
                            lNavOverlayContainer.showControlsWithTimeout();
                        }
                    }
                    break;
            }
        }
    }


    //build layout with overlays
    @SuppressWarnings("ResourceType")
    private LinearLayout genOverlayBottom(){

            //Bottom Left overlay
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            // Spans the full width at the bottom. The nav overlay sits left, a weighted spacer in
            // the middle, and map controls right.
            llp.rightMargin=0;
            llp.bottomMargin = 0;

            LinearLayout lOverlayBottom =new LinearLayout(this);
                         lOverlayBottom.setId(R.id.lOverlayBottom);
                         lOverlayBottom.setLayoutParams(llp);
            
            //  insert nav overlay
                 //nav overlay
                 LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                 llp0.gravity = Gravity.BOTTOM;
               // The field is assigned here, so onViewTouchEvent and the click handlers below only
               // see it after this method has run.
               lNavOverlayContainer=new AutoHideOverlay(this);
               lNavOverlayContainer.setLayoutParams(llp0);
               lNavOverlayContainer.setPadding(0,0,0,(int) getPixel(5));
               lNavOverlayContainer.setOrientation(LinearLayout.VERTICAL);
               

               
               // llp1 and llp2 are each shared by several buttons in both overlays; changing a
               // field on one changes every button using it.
               LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
               llp1.gravity = Gravity.BOTTOM;
               LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
               llp2.gravity = Gravity.BOTTOM;
                        

                // Negative 3 dp margins pull stacked buttons together. The cast applies before the
                // negation: at density 2.0, getPixel(3)=6.0, so the margin is -6 px.
                llp1.bottomMargin= (int) getPixel(3)*-1;//disable effects of "+space"   
                llp2.topMargin= (int) getPixel(3)*-1;//disable effects of "+space"   
                ImageButton vNavNextPoint = new ImageButton(this,null);
                            vNavNextPoint.setLayoutParams(llp1);
                            // Drawable added right before its button is added to vImageButtons,
                            // which keeps both lists aligned.
                            vImageButtonDrawables.add(R.drawable.ic_menu_play_clip);
                            vNavNextPoint.setContentDescription(getString(R.string.navNextPoint));
                            vNavNextPoint.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Restarts the hide timer first, so the overlay stays up after
                                    // the tap even when no logger exists.
                                    lNavOverlayContainer.showControlsWithTimeout();
                                    
                                    // Without a logger the tap only restarts the hide timer.
                                    if(_logger!=null){
                                        _logger.classicNavGetNextNavigationPointCalledFromGUI();
                                        repaintViews();
                                    }
                                }
                            });
                lNavOverlayContainer.addView(vNavNextPoint);
                vImageButtons.add(vNavNextPoint);

                ImageButton vNavReset = new ImageButton(this,null);
                            vNavReset.setLayoutParams(llp2);
                            vImageButtonDrawables.add(android.R.drawable.ic_menu_revert);
                            vNavReset.setContentDescription(getString(R.string.navReset));
                            vNavReset.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {

                                    lNavOverlayContainer.showControlsWithTimeout();

                                    if(_logger!=null){
                                        _logger.getNavigationReset();
                                        repaintViews();
                                    }
                                    
                                }
                            });
                lNavOverlayContainer.addView(vNavReset);
                vImageButtons.add(vNavReset);
                
            lOverlayBottom.addView(lNavOverlayContainer);
            //nav controll overlay is hidden by default
            lNavOverlayContainer.setVisibility(View.GONE);

            //    insert map controll overlay
                LinearLayout lSpace = new LinearLayout(this);
                // Weight 1 in a horizontal LinearLayout takes all leftover width and pushes
                // vMapControls to the right edge.
                lSpace.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                lOverlayBottom.addView(lSpace);
                    
                //MapControls overlay (container for the map control buttons)
               vMapControls=new AutoHideOverlay(this);
               // Reuses llp0 from the nav overlay; both containers share one LayoutParams object.
               vMapControls.setLayoutParams(llp0);
               vMapControls.setPadding(0,0,0,(int) getPixel(5));
               vMapControls.setOrientation(LinearLayout.VERTICAL);


               
               //mapControl button 1  
                vOverlayShowTargetLocation=new ImageButton(this,null);
                vOverlayShowTargetLocation.setLayoutParams(llp2);
                vImageButtonDrawables.add(android.R.drawable.ic_menu_myplaces);
                vOverlayShowTargetLocation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vMapControls.showControlsWithTimeout();
                        showTargetLocation();
                    }
                });
                vMapControls.addView(vOverlayShowTargetLocation);
                vImageButtons.add(vOverlayShowTargetLocation);
                // Starts hidden; the other map control buttons are visible from the start.
                vOverlayShowTargetLocation.setVisibility(View.GONE);
             

                //mapControl button 2
                vOverlayPanReset=new ImageButton(this,null);
                vOverlayPanReset.setLayoutParams(llp2);
                vImageButtonDrawables.add(android.R.drawable.ic_menu_mylocation);
                vOverlayPanReset.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vMapControls.showControlsWithTimeout();
                        resetPan();
                    }
                });
                
                vMapControls.addView(vOverlayPanReset);
                vImageButtons.add(vOverlayPanReset);
                vOverlayPanReset.setVisibility(View.GONE);
               

                //mapControl button 3
                ImageButton vZoomIn =new ImageButton(this,null);
                            vZoomIn.setLayoutParams(llp1);
                            vImageButtonDrawables.add(R.drawable.ic_menu_zoom_plus);
                            vZoomIn.setContentDescription(getString(R.string.zoomIn));
                            vZoomIn.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    vMapControls.showControlsWithTimeout();
                                    zoomIn();
                                }
                            });
                // Here the button is added to vImageButtons before vMapControls. The list order,
                // not the view order, is what has to match vImageButtonDrawables.
                vImageButtons.add(vZoomIn);
                vMapControls.addView(vZoomIn);
                     
                //mapControl button 4
                ImageButton vZoomOut = new ImageButton(this, null);
                        vZoomOut.setLayoutParams(llp2); 
                        vImageButtonDrawables.add(R.drawable.ic_menu_zoom_minus);
                        vZoomOut.setContentDescription(getString(R.string.zoomOut));
                        vZoomOut.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                vMapControls.showControlsWithTimeout();
                                zoomOut();
                            }
                        });
                vImageButtons.add(vZoomOut);             
                vMapControls.addView(vZoomOut);
                //  finalize map control overlay
                lOverlayBottom.addView(vMapControls);
                                 
            return lOverlayBottom;
        }
    private LinearLayout genOverlayTopRightLine1(){
            FrameLayout.LayoutParams llp=new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT);
            // Raw pixel margins, not dp, unlike the getPixel based values in the bottom overlay.
            llp.rightMargin = 5;
            llp.topMargin   = 5;


            lOverlayTopRight= new AutoHideOverlay(this);
            // The id is what the RelativeLayout rules in genOverlayTopRightLine2 and
            // genOverlayTopRightLine3 refer to. All three overlays must share the same
            // RelativeLayout parent for BELOW and ALIGN_RIGHT to resolve.
            lOverlayTopRight.setId(R.id.lOverlayTopRight);
            lOverlayTopRight.setLayoutParams(llp);


            
            // 1st row
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            vOverlayPause = new ImageButton(this,null);
            vOverlayPause.setId(R.id.vOverlayPauseUnPause);
            vOverlayPause.setLayoutParams(llp2);
            vImageButtonDrawables.add(android.R.drawable.ic_media_pause);
            vOverlayPause.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    togglePause();
                }
            });
            vImageButtons.add(vOverlayPause);
            lOverlayTopRight.addView(vOverlayPause);

            vOverlayStart = new ImageButton(this,null);
            vOverlayStart.setId(R.id.vOverlayStopStart);
            vOverlayStart.setLayoutParams(llp2);
            vImageButtonDrawables.add(R.drawable.ic_media_stop);
            vOverlayStart.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startOrStopLoggingService();
                }
            });
            vImageButtons.add(vOverlayStart);

            lOverlayTopRight.addView(vOverlayStart);


            // Must run after lOverlayTopRight exists, because the menu button is appended to it,
            // ending up after pause and start.
            includeMenuOverlay(llp2);

            // Hidden until a touch shows it, or the auto hide logic does.
            lOverlayTopRight.setVisibility(View.GONE);
            
            return    lOverlayTopRight;
        }

    private LinearLayout genOverlayTopRightLine2(){
        RelativeLayout.LayoutParams rp= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                                 // Line 2 sits under line 1 and is right-aligned with it. Line 3
                                 // stacks under line 2 the same way.
                                 rp.addRule(RelativeLayout.BELOW,R.id.lOverlayTopRight);
                                 rp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.lOverlayTopRight);
                                 rp.topMargin=5;
               
       LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                              
       lOverlayTopLeft = new AutoHideOverlay(this);
       lOverlayTopLeft.setId(R.id.lOverlayTopLeft);
       lOverlayTopLeft.setLayoutParams(rp);
       ImageButton vOverlayMapType= new ImageButton(this,null);
       vOverlayMapType.setId(R.id.vOverlayMapType);
       vOverlayMapType.setLayoutParams(llp2);
       vImageButtonDrawables.add(android.R.drawable.ic_menu_mapmode);
       vOverlayMapType.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                lOverlayTopLeft.showControlsWithTimeout();
                toggleMapType();
            }
        });
        vImageButtons.add(vOverlayMapType);
       lOverlayTopLeft.addView(vOverlayMapType);
        return lOverlayTopLeft;
      }
    private LinearLayout genOverlayTopRightLine3(){
        RelativeLayout.LayoutParams rp= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Anchored to lOverlayTopLeft, so genOverlayTopRightLine2 must
                                    // create its id in the same parent.
                                    rp.addRule(RelativeLayout.BELOW,R.id.lOverlayTopLeft);
                                    rp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.lOverlayTopRight);
                                    rp.topMargin=5;
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                
        //plain layout, not an auto hide overlay - don't use a "swipe-in" ui style
        lOverlayTopLeft2 = new LinearLayout(this);
        lOverlayTopLeft2.setId(R.id.lOverlayTopLeft2);
        lOverlayTopLeft2.setLayoutParams(rp);
       ImageButton vOverlaySilence= new ImageButton(this,null);
       vOverlaySilence.setId(R.id.vOverlaySilence);
       vOverlaySilence.setLayoutParams(llp2);
       vImageButtonDrawables.add(R.drawable.ic_outline_speaker_notes_off_32px);//speaker notes off
       vOverlaySilence.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The tap is ignored while no logger exists.
                if(_logger!=null){
                    _logger.dFlyCancelAnyTTS();
                }
            }
        });
       vImageButtons.add(vOverlaySilence);
       lOverlayTopLeft2.addView(vOverlaySilence);
       lOverlayTopLeft2.setVisibility(View.GONE);
        return lOverlayTopLeft2;
      }

    private void includeMenuOverlay(LinearLayout.LayoutParams llp){
        //including the [tree] dot(s) overlay button (if needed)
        //this hack takes care about the 'honeycomb' and 'lollipop' style of devices withu the [...] button.  
               
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            
            // Same as "!hasMenuKey || SDK_INT > 20". For example, API 19 with a hardware menu key
            // adds no button, and API 21+ always adds one. When skipped, vOverlayMenu stays null
            // and neither list gets an entry, so they stay aligned.
            if(!hasMenuKey || (Build.VERSION.SDK_INT>20&& hasMenuKey)){
                vOverlayMenu = new ImageButton(this, null);
                vOverlayMenu.setId(R.id.vOverlayMenu);
                vOverlayMenu.setLayoutParams(llp);
                vImageButtonDrawables.add(R.drawable.ic_menu_moreoverflow);
                vOverlayMenu.setContentDescription(getString(R.string.nav_back));
                vOverlayMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before openOptionsMenu so the flag is already true by the time the
                        // panel opens.
                        keepOptionsPanel=true;
                        openOptionsMenu(vOverlayMenu);
                    }
                });
                vImageButtons.add(vOverlayMenu);
                lOverlayTopRight.addView(vOverlayMenu);
            }
        
    }





    private void genLogStatus(){
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        vTextlogStatus= new TextView(this);
        vTextlogStatus.setPadding(5,2,5,2);
        vTextlogStatus.setLayoutParams(ll);
        vTextlogStatus.setId(R.id.logStatusText);
        vTextlogStatus.setIncludeFontPadding(true);
        vTextlogStatus.setClickable(false);
        vTextlogStatus.setFocusable(false);
        vTextlogStatus.setVerticalScrollBarEnabled(false);
        vTextlogStatus.setHorizontalScrollBarEnabled(false);
        vTextlogStatus.setText(getText(R.string.gpslogger_gps_status_info));
        // Must come before getTextSize below, since the text appearance sets the size that is
        // read.
        vTextlogStatus.setTextAppearance(this, android.R.style.TextAppearance_Small);
        vTextlogStatus.setVisibility(View.VISIBLE);

        
        // Keeps the unscaled size in pixels so later scaling always starts from the base. The
        // scaled size is set in px, because an sp unit would scale it a second time. For example,
        // 14 px with factor 1.5 becomes 21 px.
        _defaultFontSize = vTextlogStatus.getTextSize(); 
        vTextlogStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, _defaultFontSize * _prefs.getFontSizeFactor());

    }

    private void genNavBar(){
        LinearLayout.LayoutParams    llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lNavBar = new LinearLayout(this,null);
        lNavBar.setOrientation(LinearLayout.VERTICAL);
        lNavBar.setLayoutParams(llp);
        lNavBar.setId(R.id.navBar);

        
        //add seek bar above NavRow (always full width) 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                             lp.leftMargin  =5;
                             lp.rightMargin =5;
                                 // Drawable lookup by id alone needs API 21 or later; older
                                 // versions keep zero vertical margins.
                                 if (   Build.VERSION.SDK_INT >= 21){
                                     // A quarter of the button background height goes above and
                                     // below the seek bar. A 48 px drawable gives 12 px each side.
                                     lp.topMargin=lp.bottomMargin=getDrawable(R.drawable.mapbutton_background).getIntrinsicHeight()/4;
                                 }
                             
        vSeekbar= new SeekBar(this,null);
        vSeekbar.setLayoutParams(lp);
        vSeekbar.setId(R.id.seekBar);
        vSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits the final position once, when the finger lifts, with true.
                GPSLoggerActivity.this.setSeekPathPosition(seekBar.getProgress(),true);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, with false. Progress set from code never calls
                // back into setSeekPathPosition.
                if (fromUser){
                    GPSLoggerActivity.this.setSeekPathPosition(progress,false);
                }
            }
        });
        lNavBar.addView(vSeekbar);
        
        
        LinearLayout.LayoutParams navlp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                      navlp.gravity= Gravity.CENTER_HORIZONTAL;
                                      navlp.leftMargin=5;
                                      navlp.rightMargin=5;
                                      navlp.bottomMargin=5;

        LinearLayout ll = new LinearLayout(this, null);
        ll.setLayoutParams(navlp);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp3= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                  lp3.gravity= Gravity.CENTER;


        ImageButton btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_start);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_previous);
        btn.setContentDescription(getString(R.string.nav_start));
        // All nav buttons share one touch listener and one click listener, and the listeners tell
        // the buttons apart by view id.
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        
        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_fback);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_rew);
        btn.setContentDescription(getString(R.string.nav_fback));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        
        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_back);
        btn.setLayoutParams(lp3);
        // A placeholder entry is still added for this button so later indexes in
        // vImageButtonDrawables keep matching vImageButtons.
        vImageButtonDrawables.add(Integer.MIN_VALUE);
        btn.setContentDescription(getString(R.string.nav_back));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);


        LinearLayout.LayoutParams lp2= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                  lp2.gravity= Gravity.CENTER;
                                  lp2.topMargin=5;
                                  lp2.leftMargin=5;
                                  lp2.bottomMargin=5;
                                  lp2.rightMargin=5;


        // Sits between the back and forward buttons; GONE takes no space until it is shown.
        vNavPosInfo = new TextView(this);
        vNavPosInfo.setLayoutParams(lp2);
        vNavPosInfo.setId(R.id.navPosInfo);
        vNavPosInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        vNavPosInfo.setTextAppearance(this, android.R.style.TextAppearance_Small);
        vNavPosInfo.setVisibility(View.GONE);//hidden by default
        ll.addView(vNavPosInfo);

        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_forward);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_play);
        btn.setContentDescription(getString(R.string.nav_forward));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);


        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_fforward);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_ff);
        btn.setContentDescription(getString(R.string.nav_fforward));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);

        btn = new ImageButton(this,null);
        btn.setId(R.id.vNav_end);
        btn.setLayoutParams(lp3);
        vImageButtonDrawables.add(android.R.drawable.ic_media_next);
        btn.setContentDescription(getString(R.string.nav_end));
        btn.setOnTouchListener(navButtonTouchLisener);
        btn.setOnClickListener(navButtonKlickLisener);
        vImageButtons.add(btn);
        ll.addView(btn);



        lNavBar.addView(ll);
        // The whole nav bar, seek bar included, starts hidden.
        lNavBar.setVisibility(View.GONE);

   }

    //converts dp to pixels (display metrics are cached on first use)
    protected float getPixel(int i) {
        // Cached in a static, so every instance uses the metrics read the first time.
        if (dm == null) {
            dm = getResources().getDisplayMetrics();
        }

        // dp to px is dp times density. For example, 5 dp at density 2.0 gives 10.0 px; callers
        // truncate with a cast.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, i, dm);
    }

    
    
    /**
     * Builds the mapping between the user's chosen view ids and pager indexes. mViewConfig and
     * mViewConfigReverse must already exist; this method only adds entries.
     */
    private void genViews(){
        // Exactly three pagers; onViewTouchEvent reads slots 0 to 2 directly.
        mViewPagerContainer=new MyViewPager[3];
        // Copied into a new list so sorting doesn't reorder the collection from the preferences.
        mUserViewConfig= new ArrayList<String>(_prefs.getUserActiveViews());
        // Sorts numerically, so "10" comes after "2" rather than before it as in string order. An
        // entry that isn't an integer makes parseInt throw NumberFormatException.
        Collections.sort( mUserViewConfig, new Comparator<String>(){
            @Override
            public int compare(final String o1, final String o2) {
                Integer n1=Integer.parseInt(o1);
                Integer n2=Integer.parseInt(o2);
            return n1 > n2 ? 1 : (n1==n2 ? 0 : -1);
            }});
        
        
        // With nothing selected, view "0" is used so at least one index gets mapped.
        if(mUserViewConfig.size()==0){ //just in case nothing is selected
            mUserViewConfig.add("0");
        }
        
        
        //map user view ids to pager indexes and back
        int i=0;
        // The index is the position in sorted order. For example, {"3","1"} sorts to 1,3, giving
        // mViewConfig {1→0, 3→1} and mViewConfigReverse {0→1, 1→3}. A duplicate id keeps its last
        // index in mViewConfig, while mViewConfigReverse gets both.
        for(String n:mUserViewConfig){
            int new_int=Integer.parseInt(n);
            mViewConfig.put(new_int, i);//user to idx
            mViewConfigReverse.put(i, new_int);//idx to user
            i++;
        }
        
    }
  
  /**
   * ensures <b>visibility</b> of current logged record in the given view.
   * @param vCurrentViewCache the view of one of the panels
   */
  public void ensureVisiblityOfCurrentRecord(AbstractBaseView vCurrentViewCache) {
    try {
      if (vCurrentViewCache != null) {
        // Views that don't support this are skipped, and any error is swallowed.
        if (vCurrentViewCache.IsSupportEnsureVisibility()) {
          vCurrentViewCache.ensureVisible();
        }
      }
    }
    catch (Throwable e) {
      // NOP
    }
  }
  
  /**
   * 'ensureVisiblity'-operation for all 3 views (ensures that the current
   * position is visible on display) <br> and then optionally repaints the
   * views.
   * @param vRepaint repaint the views afterwards
   */
  public void ensureVisiblityOfCurrentRecord(final boolean vRepaint) {
    try {
      // Nothing runs while the activity is hidden from the user, not even the requested repaint.
      if (mActivityIsVisibleForUser) {
        if (mViewPagerContainer != null) {
          // MainView
          ensureVisiblityAllPanels(mViewPagerContainer[0]);
          
          // Multiview 1
          if (this.mSubView1Visible) {
            ensureVisiblityAllPanels(mViewPagerContainer[1]);
          }
          
          // Multiview 2
          if (this.mSubView2Visible) {
            ensureVisiblityAllPanels(mViewPagerContainer[2]);
          }
        }
        if (vRepaint) {
          repaintViews();
        }
      }
    }
    catch (Throwable e) {
      // NOP
    }
  }
  
  /**
   * Applies to every page of the pager, not only the one on screen.
   */
  private void ensureVisiblityAllPanels(final MyViewPager vPager) {
    if (vPager != null) {
      for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
        if (f != null && f.getBaseView() != null) ensureVisiblityOfCurrentRecord(f.getBaseView());
      }
    }
  }
  
  public void resetAfterOpenMapDataProviderChange() {
    if (this.mViewPagerContainer != null) {
      AbstractBaseView v = mViewPagerContainer[0].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
      v = mViewPagerContainer[1].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
      v = mViewPagerContainer[2].getMap();
      if (v instanceof OpenMapDataPanel)
        ((OpenMapDataPanel) v).resetAfterOMDProviderChange();
      else if (v instanceof VtmMapView) {
        ((VtmMapView) v).resetAfterOMDProviderChange();
      }
    }
  }
  
  public void resetAfterOpenMapDataAddonDirIsSet() {
    if (mViewPagerContainer != null) {
      // Unlike resetAfterOpenMapDataProviderChange, only OpenMapDataPanel maps are reset here.
      // VtmMapView maps are left as they are.
      if (mViewPagerContainer[0].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[0]
          .getMap())).resetAfterOMDProviderChange();
      if (mViewPagerContainer[1].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[1]
          .getMap())).resetAfterOMDProviderChange();
      if (mViewPagerContainer[2].getMap() instanceof OpenMapDataPanel) ((OpenMapDataPanel) (mViewPagerContainer[2]
          .getMap())).resetAfterOMDProviderChange();
    }
  }
  
  private void setNightMode(final boolean vIsNightMode) {
    setNightModeInt(vIsNightMode, true);
  }
  
  private void setNightModeInt(final boolean vIsNightMode, final boolean vRepaint) {
    // The color factory is switched first and initColor runs before the views reload colors and
    // fonts, so every view picks up the new palette.
    ColorFactory.setNightMode(vIsNightMode, GPSLoggerActivity.this);
    
    initColor();
    
    if (this.mViewPagerContainer != null) {
      setNightMode(mViewPagerContainer[0]);
      setNightMode(mViewPagerContainer[1]);
      setNightMode(mViewPagerContainer[2]);
    }
    
    // The repaint is posted to mHandler with a 250 ms delay rather than run right away.
    if (vRepaint && mHandler != null) {
      mHandler.postDelayed(new Runnable() {
        
        @Override
        public void run() {
          repaintViews();
        }
      }, 250L);
    }
  }
  
  private void setNightMode(final MyViewPager vPager) {
    if (vPager != null) {
      for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
        if (f != null && f.getBaseView() != null)
          f.getBaseView().initColorsAndFonts(true);
      }
    }
  }
  
  /**
   * The main pager is always zoomed and the sub pagers only while visible, followed by a single
   * repaint.
   */
  public void zoomIn() {
    if (this.mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].zoomIn();
      }
      if (this.mSubView1Visible) {
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].zoomIn();
        }
      }
      if (this.mSubView2Visible) {
        if (mViewPagerContainer[2] != null) {
          mViewPagerContainer[2].zoomIn();
        }
      }
      repaintViews();
    }
  }
  
  public void zoomOut() {
    if (this.mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].zoomOut();
      }
      if (this.mSubView1Visible) {
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].zoomOut();
        }
      }
      if (this.mSubView2Visible & mViewPagerContainer[2] != null) {
        mViewPagerContainer[2].zoomOut();
      }
      repaintViews();
    }
  }
  
  public void showTargetLocation() {
    runOnUiThread(() -> {
      try {
          if (_logger != null) {
            GPSLoggerCore.CurrentDirectionRecordInfo info = _logger.getCurrentDirectionRecord();
            if (info.directionRec != null) {
              // The map is moved away from the current position, so the target button is hidden
              // and the pan-reset button is offered instead. All three pagers are moved, whether
              // or not the sub views are visible.
              vOverlayShowTargetLocation.setVisibility(View.GONE);
              ensureResetPanButtonIsVisible();
              if (mViewPagerContainer != null) {
                AbstractBaseView v = mViewPagerContainer[0].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
                v = mViewPagerContainer[1].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
                v = mViewPagerContainer[2].getMap();
                if (v instanceof OpenMapDataPanel)
                  ((OpenMapDataPanel) v).moveMapToLocation(info.directionRec);
                else if (v instanceof VtmMapView) {
                  ((VtmMapView) v).moveMapToLocation(info.directionRec);
                }
              }
            }
          }
      }
      catch (Exception e) {
        // NOP
      }
    });
  }
  
  public void resetPan() {
    try {
      // Pan mode is cleared on all three maps, and then the views scroll back to the current
      // record and repaint.
      vOverlayPanReset.setVisibility(View.GONE);
      if (mViewPagerContainer != null) {
        if (mViewPagerContainer[0].getMap() != null) {
          mViewPagerContainer[0].getMap().setPanMode(false);
        }
        if (mViewPagerContainer[1].getMap() != null) {
          mViewPagerContainer[1].getMap().setPanMode(false);
        }
        if (mViewPagerContainer[2].getMap() != null) {
          mViewPagerContainer[2].getMap().setPanMode(false);
        }
      }
      // The target button comes back only if there is a direction record to show.
      if (_logger != null && _logger.getCurrentDirectionRecord().directionRec != null)
        ensureShowTargetLocationOverlayButtonIsVisible();
      
      ensureVisiblityOfCurrentRecord(true);
    }
    catch (Exception e) {
      // NOP
    }
  }
  
  public void resetOnlyMinMaxOnAllPanels() {
    if (mViewPagerContainer != null) {
      if (mViewPagerContainer[0] != null) {
        mViewPagerContainer[0].reInitMinMaxOnly();
      }
      if (mViewPagerContainer[1] != null) {
        mViewPagerContainer[1].reInitMinMaxOnly();
      }
      if (mViewPagerContainer[2] != null) {
        mViewPagerContainer[2].reInitMinMaxOnly();
      }
    }
    // The pagers reset their min/max on the calling thread. The per-view recalculation runs on the
    // thread pool, and the repaint follows in onPostExecute on the UI thread.
    new AsyncTask<Void, Void, Void>() {
      
      @Override
      public void onPostExecute(final Void vResult) {
        repaintViews();
      }
      
      @Override
      protected Void doInBackground(final Void... vArg0) {
        if (mViewPagerContainer != null) {
          resetAllPanels(mViewPagerContainer[0]);
          resetAllPanels(mViewPagerContainer[1]);
          resetAllPanels(mViewPagerContainer[2]);
        }
        return null;
      }
      
      private void resetAllPanels(final MyViewPager vPager) {
        if (vPager != null) {
          for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
            if (f != null && f.getBaseView() != null) {
              try {
                // Each view is guarded on its own, so one failing view does not stop the rest.
                f.getBaseView().reInitCauseOfMinMaxChange();
              }
              catch (Throwable t) {
                // NOP
              }
            }
          }
        }
      }
      
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void resetAllPanels() {
    try {
      if (mViewPagerContainer != null) {
        if (mViewPagerContainer[0] != null) {
          mViewPagerContainer[0].reInit();
        }
        if (mViewPagerContainer[1] != null) {
          mViewPagerContainer[1].reInit();
        }
        if (mViewPagerContainer[2] != null) {
          mViewPagerContainer[2].reInit();
        }
      }
      // Per-view reInit runs on the thread pool after the pagers are reinitialized. The UI updates
      // then run in onPostExecute.
      new AsyncTask<Void, Void, Void>() {

        @Override
        public void onPostExecute(final Void vResult) {
          try {
            repaintViews();

            if (lNavBar != null) {
              // The nav bar is shown only in viewing mode with a loaded path holding at least one
              // timestamp.
              if (_logger.isViewingMode() && _logger._thePath != null && _logger._thePath.getTsCount() > 0) {
                lNavBar.setVisibility(View.VISIBLE);
                initNavBar(_logger._thePath);
              }
              else
                lNavBar.setVisibility(View.GONE);
            }

            if (vOverlayPanReset != null) vOverlayPanReset.setVisibility(View.GONE);
            // The target button stays visible only while a direction record exists.
            if (vOverlayShowTargetLocation != null && _logger.getCurrentDirectionRecord().directionRec == null)
              vOverlayShowTargetLocation.setVisibility(View.GONE);
            setLogText(_logger.getDisplayStringOfCurrentRecord(false, false));
            ensureVisiblityOfCurrentRecord(true);
          }
          catch (Throwable t) {
            // NOP
          }
        }

        @Override
        protected Void doInBackground(final Void... vArg0) {
          if (mViewPagerContainer != null) {
            resetAllPanels(mViewPagerContainer[0]);
            resetAllPanels(mViewPagerContainer[1]);
            resetAllPanels(mViewPagerContainer[2]);
          }
          return null;
        }

        private void resetAllPanels(final MyViewPager vPager) {
          if (vPager != null) {
            for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
              if (f != null && f.getBaseView() != null) {
                try {
                  f.getBaseView().reInit();
                }
                catch (Throwable t) {
                  // NOP
                }
              }
            }
          }
        }

      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    catch (Throwable t) {
      // NOP
    }
  
  }
  
  public void resetAllMultiViewPanels(final int mvNum) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      public void onPostExecute(final Void vResult) {
        repaintViews();
      }
      @Override
      protected Void doInBackground(final Void... vArg0) {
        if (mViewPagerContainer != null) {
          resetAllMVPanels(mViewPagerContainer[0]);
          resetAllMVPanels(mViewPagerContainer[1]);
          resetAllMVPanels(mViewPagerContainer[2]);
        }
        return null;
      }
      private void resetAllMVPanels(final MyViewPager vPager) {
        if (vPager != null) {
          for (FragmentViewWrapper f : vPager.getBaseViewFragmentWrappers()) {
            if (f != null) {
              AbstractBaseView vv = f.getBaseView();
              // Only multi views whose mvID equals mvNum are reinitialized, but the repaint covers
              // all visible views.
              if (vv != null && vv instanceof MultiView && ((MultiView) vv).mvID == mvNum) vv.reInit();
            }
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  
  public void repaintViews() {
    try {
      // A repaint requested while one is running only sets iNeedRepaint, and the running pass then
      // paints once more. Several requests during one pass therefore collapse into a single extra
      // pass.
      if (!iPaintInProgress) {
        iPaintInProgress = true;
        if (mViewPagerContainer != null) {
          if (mViewPagerContainer[0] != null) {
            mViewPagerContainer[0].doPaintScreen();
          }
          if (this.mSubView1Visible) {
            if (mViewPagerContainer[1] != null) {
              mViewPagerContainer[1].doPaintScreen();
            }
          }
          if (this.mSubView2Visible) {
            if (mViewPagerContainer[2] != null) {
              mViewPagerContainer[2].doPaintScreen();
            }
          }
        }
        iPaintInProgress = false;
        // a repaint was requested while painting
        if (iNeedRepaint) {
          iNeedRepaint = false;
          repaintViews();
        }
      }
      else {
        iNeedRepaint = true;
      }
    } catch (Throwable t) {
      // NOP
    }
  }

  public void showClimbView(final boolean isMoving) {
    // 16: view id of the climb view
    if (mViewConfig.containsKey(16)) {
      // The preference names the pager that shows the climb view and is used as an index into
      // mViewPagerContainer, so it must be 0 to 2. A negative value turns the feature off, and a
      // non-numeric value makes parseInt throw.
      final int fViewNr = Integer.parseInt(_prefs
          .getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_AUTOCLIMBVIEW,
              R.string.DVAL_AUTOCLIMBVIEW));
      if (fViewNr > -1) {
        // Posted to mHandler so the pager and visibility changes run on the handler's thread
        // rather than the caller's.
        mHandler.post(() -> {
            if (isMoving) {
              // Cleared first so that only a sub view switched on right here is recorded for
              // hiding later.
              mSubViewToDisableOnClimbViewHide = -1;
              if (fViewNr == 1) {
                if (!mSubView1Visible) {
                  mSubView1Visible = true;
                  mSubViewToDisableOnClimbViewHide = fViewNr;
                  relayoutAfterSubviewChange();
                }
              }
              else 
                if (fViewNr == 2) {
                  if (!mSubView2Visible) {
                    mSubView2Visible = true;
                    mSubViewToDisableOnClimbViewHide = fViewNr;
                    relayoutAfterSubviewChange();
                  }
                }
              if (mViewPagerContainer[fViewNr] != null) {
                // Remembers the page shown before the switch so it can be restored when the climb
                // view is hidden.
                mViewToRestoreOnClimbViewHide = mViewPagerContainer[fViewNr].getCurrentItem();
                mViewPagerContainer[fViewNr].setCurrentItem(
                    mViewConfig.get(16), false);
                mViewPagerContainer[fViewNr].reInit();
              }
            }
            else {
              if (fViewNr == 1) {
                // The sub view is hidden again only if this method opened it and the climb view is
                // still its current page. A sub view the user opened, or one now showing another
                // page, stays visible.
                if (mSubView1Visible && mSubViewToDisableOnClimbViewHide == fViewNr) {
                  if (mViewPagerContainer[fViewNr] != null
                      && mViewPagerContainer[fViewNr].getCurrentItem() == mViewConfig
                      .get(16)) {
                    mSubView1Visible = false;
                    relayoutAfterSubviewChange();
                  }
                }
              }
              else 
                if (fViewNr == 2) {
                  if (mSubView2Visible && mSubViewToDisableOnClimbViewHide == fViewNr) {
                    if (mViewPagerContainer[fViewNr] != null
                        && mViewPagerContainer[fViewNr].getCurrentItem() == mViewConfig
                        .get(16)) {
                      mSubView2Visible = false;
                      relayoutAfterSubviewChange();
                    }
                  }
                }
              // -1 means no page was saved, so the pager stays where it is.
              if (mViewPagerContainer[fViewNr] != null
                  && mViewToRestoreOnClimbViewHide > -1) {
                mViewPagerContainer[fViewNr].setCurrentItem(mViewToRestoreOnClimbViewHide,
                    false);
              }
              mSubViewToDisableOnClimbViewHide = -1;
              mViewToRestoreOnClimbViewHide = -1;
            }
            // After every change, the sub view visibility, the view id of each pager's active page
            // and the pending restore values are written back to the logger's "main" bundle. The
            // restore keys are removed while they hold -1.
            Bundle guiStateBundle = _logger.getGuiBundle("main");
            if (guiStateBundle == null) guiStateBundle = new Bundle();
            guiStateBundle.putBoolean(STATE_KEY_SUBVIEW01VISIBLE, mSubView1Visible);
            guiStateBundle.putBoolean(STATE_KEY_SUBVIEW02VISIBLE, mSubView2Visible);
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW0,
                mViewConfigReverse.get(mViewPagerContainer[0].getCurrentItem()));
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW1,
                mViewConfigReverse.get(mViewPagerContainer[1].getCurrentItem()));
            guiStateBundle.putInt(STATE_KEY_ACTIVEVIEW2,
                mViewConfigReverse.get(mViewPagerContainer[2].getCurrentItem()));
            if (mSubViewToDisableOnClimbViewHide > -1) {
              guiStateBundle.putInt("mSubViewToDisableOnClimbViewHide",
                  mSubViewToDisableOnClimbViewHide);
            }
            else {
              guiStateBundle.remove("mSubViewToDisableOnClimbViewHide");
            }
            if (mViewToRestoreOnClimbViewHide > -1) {
              guiStateBundle.putInt("mViewToRestoreOnClimbViewHide",
                  mViewToRestoreOnClimbViewHide);
            }
            else {
              guiStateBundle.remove("mViewToRestoreOnClimbViewHide");
            }
            _logger.setGuiBundle("main", guiStateBundle);
        });
      }
    }
  }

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

    public void onPageViewChange() {
        try { // errors are swallowed here

            // Zoom inOn Off
            AbstractBaseView vMainView = mViewPagerContainer[0].getActiveBaseView();
            // Indexes 1 and 2 hold the two sub views; their pan state counts below only while the
            // matching visibility flag is set.
            AbstractBaseView vViewWidget1 = mViewPagerContainer[1].getActiveBaseView();
            AbstractBaseView vViewWidget2 = mViewPagerContainer[2].getActiveBaseView();

            if (vMapControls != null) {
                if (showZoomControls(vMainView, vViewWidget1, vViewWidget2)) {
                    vMapControls.showControlsWithTimeout();
                } else {
                    vMapControls.setVisibility(View.GONE);
                }
            }

            // icons nach view anpassen
            boolean showMapTypeToggleVisible = showMapTypeToggle(vMainView, vViewWidget1, vViewWidget2);
            if (lOverlayTopLeft != null) {
                if (showMapTypeToggleVisible) {

                    // Map-Layer-Button
                    lOverlayTopLeft.showControlsWithTimeout();
                } else {
                    lOverlayTopLeft.setVisibility(View.GONE);
                }
            }
            // RESET BTN VISIBILITY -> automatically if INPUT MODE ON
            boolean vIsPan1 = vMainView instanceof VtmMapView ? ((VtmMapView) vMainView).isPanMode() : false;
            boolean vIsPan2 = vMainView instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vMainView).isPanMode() : false;
            boolean vIsPan11 = (mSubView1Visible && vViewWidget1 != null) ? (vViewWidget1 instanceof VtmMapView ? ((VtmMapView) vViewWidget1).isPanMode() : false) : false;
            boolean vIsPan12 = (mSubView1Visible && vViewWidget1 != null) ? (vViewWidget1 instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vViewWidget1).isPanMode() : false) : false;
            boolean vIsPan21 = (mSubView2Visible && vViewWidget2 != null) ? (vViewWidget2 instanceof VtmMapView ? ((VtmMapView) vViewWidget2).isPanMode() : false) : false;
            boolean vIsPan22 = (mSubView2Visible && vViewWidget2 != null) ? (vViewWidget2 instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vViewWidget2).isPanMode() : false) : false;
            if (vOverlayPanReset != null) {
                if (vIsPan1 || vIsPan2 || vIsPan11 || vIsPan12 || vIsPan21 || vIsPan22) {
                    vOverlayPanReset.setVisibility(View.VISIBLE);
                } else {
                    vOverlayPanReset.setVisibility(View.GONE);
                }
            }

            // LOCATION BUTTON
            if (vOverlayShowTargetLocation != null) {
                // The target-location button follows the map-type toggle and needs a current
                // direction record as well.
                if (showMapTypeToggleVisible && _logger != null && _logger.getCurrentDirectionRecord().directionRec != null) {
                    vOverlayShowTargetLocation.setVisibility(View.VISIBLE);
                } else {
                    vOverlayShowTargetLocation.setVisibility(View.GONE);
                }
            }

        } catch (Throwable t) {
        }}


	private class AutoHideOverlay extends LinearLayout {
			private static final long HIDE_CONTROLS_TIMEOUT = 3000;

		/**
		 * Each overlay draws its own message id from the shared static counter, so removeMessages
		 * only cancels this overlay's pending hide.
		 */
		private final int MSG_CONTROLS_HIDE = mAutoHideOverlayCounter++;


		// A Handler that hides the overlay after a delay
	    Handler iHandler;


		public AutoHideOverlay(Context context) {
			super(context);

			Looper looper;
			// The handler always runs on the main looper, so hide() and its animation happen on
			// the UI thread even when the overlay is built elsewhere.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				looper = Looper.myLooper();
			} else {
				try {
					// Looper.prepare throws if this thread already has a looper; that case is
					// ignored.
					Looper.prepare();
				} catch (RuntimeException e) {
					// schon initialisiert
				}
				looper = Looper.getMainLooper();
			}

			iHandler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					hide();
				}
			};
		}

		private void fade(final int visibility, float startAlpha, float endAlpha) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);

			// When hiding, visibility changes only when the fade ends, otherwise the fade-out
			// would not be seen. When showing, the view is made visible at once so the fade-in is
			// drawn.
			if (visibility == View.GONE) {
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(visibility);
						if (visibility == View.GONE) {
							mMapControlsJustBecomingVisible = false;
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				startAnimation(anim);
			} else {
				startAnimation(anim);
				setVisibility(visibility);
			}
		}

		/** Hides the controls. */ public void hide() {

			fade(View.GONE, 1.0f, 0.0f);

		}

		/** Shows the controls. */
		public void show() {

			fade(View.VISIBLE, 0.0f, 1.0f);

		}

		/** Shows the controls and cancels a pending hide. */

		protected boolean showControls() {
			iHandler.removeMessages(MSG_CONTROLS_HIDE);
			// Returns true only if the overlay had to be shown; any pending hide is cancelled
			// either way.
			if (getVisibility() != VISIBLE) {
				show();
				return true;
			}
			return false;
		}

		/** Shows the controls and hides them after the default timeout. */

		protected void showControlsWithTimeout() {
			showControls();
			// Each call restarts the hide timer, so repeated calls keep the controls up until 3000
			// ms after the last one.
			iHandler.sendEmptyMessageDelayed(MSG_CONTROLS_HIDE, HIDE_CONTROLS_TIMEOUT);
		}

		/** Shows the controls and hides them after the given timeout. */

		protected void showControlsWithTimeout(long timeoutInMS) {
			showControls();
			iHandler.sendEmptyMessageDelayed(MSG_CONTROLS_HIDE, timeoutInMS);
		}}


	protected void callDataServiceStopAndStart() {

        if (!_logger.isSimRunning()) {

            if (iStartStopServiceIsRunning == false) {

                iStartStopServiceIsRunning = true;

                // Only one stop/start cycle runs at a time. Calls arriving meanwhile only set the
                // recall flag, so any number of them collapse into a single follow-up run.
                runOnUiThread(() -> {

                    GPSLoggerActivity.this.stopService(getServiceIntent());
                    if (mHandler != null) {
                        mHandler.postDelayed(() -> {

                            _prefs.setPlanedServiceRestart(true);

                            Intent serviceInt = getServiceIntent();
                            serviceInt.putExtra(BaseActivity.ISREINITDATALOGGER, true);

                            if (_logger != null && _logger.iLastGpsRecord == null) {
                                serviceInt.putExtra(BaseActivity.NOGPSFIXARRIVED, true);
                            }

                            try {
                                // From Android O onward a background start must go through
                                // startForegroundService; older versions use plain startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    GPSLoggerActivity.this.startForegroundService(serviceInt);
                                } else {
                                    startService(serviceInt);
                                }
                            } catch (Throwable t) {
                            }

                            // The guard is released only after the delayed start has been
                            // attempted, 2000 ms after the stop, not when the stop is issued.
                            iStartStopServiceIsRunning = false;


                            // A call made during the cycle triggers exactly one more cycle 500 ms
                            // later, so the last requested settings are applied.
                            if (iStartStopServiceReCallRequired) {

                                iStartStopServiceReCallRequired = false;

                                if (mHandler != null) {
                                    mHandler.postDelayed(() -> {

                                        callDataServiceStopAndStart();


                                    }, 500);
                                }
                            }
                        }, 2000);
                    }
                });
            } else {
                iStartStopServiceReCallRequired = true;
            }
        }
    }


    public void reinitOfflineOsmMaps() {

        if (mViewPagerContainer != null) {

            boolean isOpenMapReloaded = false;

            for(int i=0; i<mViewPagerContainer.length; i++) {

                AbstractBaseView baseView = mViewPagerContainer[i].getMap();

                if (baseView instanceof VtmMapView) {

                    ((VtmMapView)baseView).reInitCaches();
                    ((VtmMapView)baseView).reInitOfflineVectorTileSource();

                } else if (baseView instanceof OpenMapDataPanel) {

                    // The OpenMap flush goes through a shared singleton, so it runs once however
                    // many such views are found.
                    if (!isOpenMapReloaded) {

                        BufferedImageIO.getInstance().flushOSMMapsAsync();

                        isOpenMapReloaded = true;
                    }
                }
            }
        }
    }
    public void seeingSats(int numberOfSatellites) {

        // Satellite counts are shown only before the first fix and while the options panel is not
        // being kept.
        if (!gotAGpsFix && !keepOptionsPanel) {

            setLogTextUiSave(String.format(getText(R.string.seeingsats).toString(), Integer.toString(numberOfSatellites)));

        }
    }

    /**
     * Keeps a rolling window of at most five debug lines, oldest first. A null record clears the
     * window and returns at once if it is already empty.
     */
    public synchronized void debugBTLE(String rec) {

        if (rec == null) {
            if (mBTLELog == null) { return; }
            mBTLELog = null;
        } else {
            long ts = System.currentTimeMillis();
            // Integer division of the long value truncates to whole deciseconds before widening to
            // float. For example, 2345 ms becomes 23, printed below as 2.3 seconds.
            float diff = (ts - mLastBTLELogTs) / 100; // deciseconds since last log entry
            mLastBTLELogTs = ts;

            String dline = "[" +  String.format("%03d", mBTLEDebuglineCount) + "|" + diff/10 + "] > " + rec;
            if (mBTLELog == null) {
                mBTLELog = new String[]{dline};
            } else {
                // The array grows by one entry per call up to five; after that it shifts left and
                // drops the oldest line.
                if (mBTLELog.length == 1) {
                    mBTLELog = new String[]{mBTLELog[0], dline};
                } else if (mBTLELog.length == 2) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], dline};
                } else if (mBTLELog.length == 3) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], mBTLELog[2], dline};
                } else if (mBTLELog.length == 4) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], mBTLELog[2], mBTLELog[3], dline};
                } else {
                    mBTLELog[0] = mBTLELog[1];
                    mBTLELog[1] = mBTLELog[2];
                    mBTLELog[2] = mBTLELog[3];
                    mBTLELog[3] = mBTLELog[4];
                    mBTLELog[4] = dline;
                }
            }
            mBTLEDebuglineCount++;
            // The counter wraps from 999 back to 1, so the three-digit "%03d" field never widens.
            if (mBTLEDebuglineCount > 999) {
                mBTLEDebuglineCount = 1;
            }
        }

        String txt = _logger.getDisplayStringOfCurrentRecord(false, false);


        setLogTextUiSave(txt);

    }

    private boolean isTizenAvailable() {
        return mTizenAvail;
    }

    private void debugForceACrash() { (((String)null)).toString(); }

    private void verifyWebDomains() {}

	private void startDEBUG() {}}
