/*
 * Runs as a foreground service that feeds GPSLoggerCore (_logger) with location fixes, NMEA data,
 * satellite counts and phone sensor readings, and with data from ANT+ and Bluetooth LE devices
 * such as heart rate, cadence, power, gearing, rower and treadmill sensors. onCreate builds the
 * listeners. onStartCommand posts initDataLogger, which calls startUsingGPS, registers the
 * download and battery receivers and starts the DataObserver thread that watches for a lost GPS
 * signal. Configured LE devices are connected once the LE scan sees them; one
 * ExtBluetoothGattCallback subclass per service reads each device and schedules a reconnect after
 * a disconnect. stopUsingGPS releases listeners, receivers and connections and sets mHandler to
 * null.
 */
package com.ixvolor.gpslogger;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.ixvolor.gpslogger.ant.AsyncAntPlusConnectionManager;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.BtLeUUIDBeacon;
import com.ixvolor.gpslogger.dimension.Localizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import android.annotation.SuppressLint;
import android.location.Location;
import android.location.OnNmeaMessageListener;
import android.os.Looper;
import com.ixvolor.gpslogger.data.Record;
import java.util.List;
import android.provider.Settings;
import java.util.Iterator;
import android.os.Bundle;
import android.widget.Toast;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.ant.AsyncCadenceConnectionManager;
import com.ixvolor.gpslogger.ant.AsyncHeartRateConnectionManager;
import com.ixvolor.gpslogger.ant.AsyncSpeedAndDistanceConnectionManager;
import com.ixvolor.gpslogger.ant.OnConnectSuccess;
import com.ixvolor.gpslogger.ant.OnConnectTimeout;
import java.math.BigDecimal;
import java.util.EnumSet;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import androidx.core.content.ContextCompat;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.UnzipUtility;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationProvider;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.RecordNmea;
import java.util.Locale;
import com.ixvolor.gpslogger.data.RecordROWFTMS;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplit;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplitAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon1;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon2;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEnd;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEndAddon;
import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeForceCurve;
import com.ixvolor.gpslogger.data.PathSimulation;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import java.util.Date;

/**
 * Service that connects the GPS location system with the logger
 * and scans for Bluetooth LE beacons.
 */
@SuppressWarnings({"EmptyMethod", "WeakerAccess", "SameParameterValue", "MissingPermission"})
public class DataLogger
        extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String LOG_TAG = "DataLogger";
	private static final String LOG_TAG_BTLE = "BTLE";
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // in Meters 

	public static boolean debugForceACrash;
	// Shared by every TreadMillData and fetched lazily on the first toString call, so building a
	// sample never touches the preferences.
	private static Localizer iNonInalizedTreadMillDataLocalizer;
	private static Formatter iNoneInalizedTreadMillDataFormatter;

	// Static, so other classes can ask whether the service is up without binding to it. It is set
	// at the end of the try block in onStartCommand and cleared in onDestroy.
	public static boolean isRunning = false;
	
	// The gearing device's service and its two characteristics. DI2BluetoothGattCallback
	// subscribes to both: the gearing info characteristic carries gear positions and the DFLY
	// channel carries button events.
	public static final UUID UUID_DI2_SERVICE=UUID.fromString("000018ef-5348-494d-414e-4f5f424c4500");
	public static final UUID UUID_DI2_GEARING_INFO=UUID.fromString("00002ac1-5348-494d-414e-4f5f424c4500");
	public static final UUID UUID_DI2_DFLY_CHANNEL=UUID.fromString("00002ac2-5348-494d-414e-4f5f424c4500");
	// 16-bit Bluetooth SIG identifiers placed on the base UUID. The level characteristic holds a
	// single byte, and handleBatteryInfoRead only accepts values of exactly that length.
	public static final UUID UUID_BATTERY_SERVICE=UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	//'Battery' service.
	public static final UUID UUID_BATTERY_CHANNEL=UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	
	// Set through doNotStartBTDiscovery. While it is true, the STATE_ON branch of the adapter
	// state receiver neither starts discovery nor restarts the LE scans.
	private static boolean doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings = false;

	//'Battery level' char
	private static boolean debugBTLE = true;

	// Fetched lazily by initBluetoothAdapter. It is set to null in stopUsingGPS, and the delayed
	// re-enable Runnable returns early when it finds it null.
	private BluetoothAdapter mBluetoothAdapter;
	// Only unregistered in stopUsingGPS; nothing in this class assigns it.
	private BroadcastReceiver mBluetoothBroadcastReceiver;
	// Created once by startDeviceBluetoothStatusObserver. Its null check keeps the receiver from
	// being registered twice.
	private BroadcastReceiver mBluetoothStateReceiver;
	private BroadcastReceiver mDownloadStateReceiver;
	// Replaced while running: the one-shot receiver swaps itself for a permanent monitor once the
	// battery level turns critical. stopUsingGPS unregisters whichever instance is current.
	private BroadcastReceiver mBatteryStateReceiver;
	// Kept as Object and cast to BluetoothLeScanner at each use. initBtLeUUIDBeaconScanner creates
	// it once and keeps it until the service ends.
	private Object mBluetoothLeScanner;

	// Indexed by the position of a kept entry in the ANT+ device list. initAntPlus(-1) rebuilds
	// the whole array, and stopUsingGPS sets it to null, after which every re-init request checks
	// for null and does nothing.
	private AsyncAntPlusConnectionManager[] antPlusConnectionManagers;
	// Parallel to antPlusConnectionManagers and sized on the first delayed re-init. The flag marks
	// a slot whose reconnect is already scheduled, and the counter drives that slot's back-off.
	private boolean[] antPlusDeviceReRquested;
    private int[] antPlusDeviceReRquestedCounter;

	// Fetched on demand in checkScanPermissions and set back to null whenever that check fails, so
	// the next check fetches it again.
	private AppOpsManager mAppOps;
	// Rebuilt by getNotificationBuilder. updateNotificationText changes its title and text in
	// place and then posts it again under the same notification id.
	private NotificationCompat.Builder mBuilder;
	// The app-wide handler from BaseApp. Nearly all delayed work in this class is posted here.
	// stopUsingGPS sets it to null, and Runnables check it for null before posting further work.
	public Handler mHandler;

	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	// Created in initLocationProvider and registered in startUsingGPS. The magnetic and barometer
	// listeners exist only when their profile switches are on; the temperature listener is always
	// created.
	protected LocationProviderImpl mTheLocationListenerImpl;
	protected DirectionSensorListenerImpl mDirectionSensorListener;
	protected BarometerSensorListenerImpl mBarometerSensorListener;
	protected TemperaturSensorListenerImpl mTemperatureSensorListener;
	/** preferences helper class */
	// BLE "Battery level" characteristic
	private Preferences _prefs = Preferences.getInstance(); 
	// Assigned in onCreate. Many callbacks dereference it without a null check, so they rely on
	// onCreate having run.
	private GPSLoggerCore _logger=null;
	/** time of the last received GPS location, 0 if none received yet */
	private long _lastReceivedGpsLocationGpslTime = 0;
	// Besides watching for GPS, its observerStartTime is the reference for the two-minute window
	// in which checkAntNotify holds back OFF messages.
	private DataObserver mGpsAndBluetoothDataObserver=null;
	// Currently connected BTLE GATTs
	private boolean _p_saveNMEAData = false;
	// The preference interval in milliseconds, used as the minimum time between location updates.
	// It stays -1 until startUsingGPS runs.
	private long _updateInMs = -1L;

    // Passed into every Record that is built from a Location. onSharedPreferenceChanged keeps it
    // current when the WGS84-to-MSL key changes.
    private boolean _mUseMsl = false;

	// BT LE UUID scan mode
	private  String mUUIDScanMode = "ENF";
    // Keyed by service UUID, not by device. A second device on the same service replaces the first
    // entry, and a disconnect removes whatever entry that service holds.
    private  HashMap<UUID,BluetoothGatt> mBtLEGatt=new HashMap<>();

    // Addresses whose connectGatt call is still in flight. connectToBtLeDevice adds an address,
    // and the first connection state callback or a SecurityException removes it, so overlapping
    // connect requests for the same device are dropped.
    private ArrayList<String> mBTConnectIsRunning=new ArrayList<>();
    // The configured LE devices by address, rebuilt by initBtLE. The LE scan callback and the
    // Bluetooth-off handler change entries only while holding this map's monitor.
    private HashMap<String,BTLEDevice> mBtleAddrsToConnect=new HashMap<>();
	// Address to service UUID for connections that reached the notification stage. When Bluetooth
	// turns off, a non-empty map means a connection existed, and that is the condition for turning
	// Bluetooth back on automatically.
	private HashMap<String,UUID> mBtleAddrsConnectionEstablished=new HashMap<>();
	// Never cleared here. Once an address is in it, every later disconnect of that device retries
	// after 500 ms instead of using the back-off delays.
	ArrayList<String> mBtleAddrsAlreadyConnectedAtLeastOnce=new ArrayList<>();
	// BTLE devices that have been connected at least once
	ArrayList<BluetoothGatt> mActiveBtleGatts=new ArrayList<>();

    private boolean mBTLEInitNeedToBeCancledCauseBTWasTurnedOff=false;
    private volatile boolean mBlueToothScanWasStarted=false;
	// Created once by getLeScanCallback. stopLeScan only stops a scan when it is given the same
	// callback instance that started it, so all start and stop calls go through that getter.
	private BluetoothAdapter.LeScanCallback mLeScanCallback=null;
	private int mCurrentBTLEScanCount =-1;
    private ArrayList<String> mFoundAddr = new ArrayList<>();

	// Created by the first treadmill connection. Later treadmill connections only swap its GATT
	// callback, which also drops the control it was granted.
	public TreadMillControl mTmc=null;
	// Both flags come from initPrefSettings and onSharedPreferenceChanged. Uphill speed adjustment
	// is forced off whenever treadmill speed control is disabled.
	private boolean bTREADMILL_SIMUPHILL=false;
	private boolean bTREADMILL_UPHILLSPEEDADJUST=false;

	// Together with the key below, this drops repeated change notifications for the same key that
	// arrive within 500 ms of each other.
	private long iLastProcessesSharedPreferenceChangedTs = -1;
	private String iLastProcessedSharedPreferenceKey = null;

    // When true, the treadmill simulation resumes at the last record of the logged path, and the
    // first distance step measures time from that record. Both uses clear the flag.
    public boolean isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
	// Taken from the start intent. On a re-init, startUsingGPS skips injecting the stored record
	// and the last-known lookup, SimpleLocationProviderImpl does not forward coarse fixes, and
	// initDataLogger does not scan for finished downloads.
	private boolean isReInitOfDataLogger = false;

	// binder
	public class LocalBinder extends Binder {
		/**
		 * @return this instance of the base service class
		 */
		public DataLogger getServerInstance() {
			return DataLogger.this;
		}}
    // Binder given to clients
    IBinder mBinder = new LocalBinder();

	// helpers to get easy access to NotificationManager and KeyGuardManager
	private KeyguardManager mKeyguardManager=null;
	// Created on first use by updateNotification or updateNotificationText.
	private NotificationManagerCompat mNotificationManager=null;

	// Notification text
    private CharSequence mNotifyTitle;
    // mNotifyTitle is cached by getNotifyTitleText and set to null on every processed preference
    // change, so the title is rebuilt. mNotifyText keeps the default content text that is restored
    // once record text is no longer shown.
    private CharSequence mNotifyText;
    
	// The timestamp of the last notification refresh. updateNotificationText skips a refresh until
	// the configured interval has passed since it.
	private long mLastNotifyUpdateTs=0;
	// True while the notification shows record text, so the default text is restored exactly once
	// after that.
	private boolean mNotifyCanBeReset= false;

	// Created once by initBtLeUUIDBeaconScanner and cast at each use. The same instance has to be
	// passed to startScan, flushPendingScanResults and stopScan.
	private Object mScanCallback=null;
	// Beacon address to beacon. startUUIDScan and stopUUIDScan replace it with a new map, and
	// entries not seen for 25 s are pruned.
	private HashMap<String,BtLeUUIDBeacon> mBeaconContainer=new HashMap<>();
	// Set by the first scan result after a start and cleared by stopUUIDScan.
	// checkForBtLeUUIDBeaconScanStart restarts a scan that is running but has not delivered any
	// result.
	private boolean mScannResultsOnStart=false;
	// Set only after startScan returns normally. stopUUIDScan clears it unless stopScan throws a
	// SecurityException.
	private boolean mScannIsRunning=false;

	// Reports the orientation at most every 25 ms
	private class DirectionSensorListenerImpl implements SensorEventListener {
		long iLastTsInNanos = -1L;

		// throttle updates to at most one every 25ms
		// 25000000 <=> 25ms
		// Orientation is taken at most once per 25 ms (25,000,000 ns); the initial -1 lets the
		// first event through.
		// Received a geo-orientation sensor value
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.timestamp - iLastTsInNanos > 25000000L) {
				iLastTsInNanos = event.timestamp;
				// Magnetic field events are registered with this listener too. Because they pass
				// the throttle check first, a magnetic event can take the 25 ms slot ahead of an
				// orientation event; only orientation values ever reach the logger.
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && _logger != null) {
					_logger.newDirectionRecordReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}}

	private class BarometerSensorListenerImpl implements SensorEventListener {
		public BarometerSensorListenerImpl() {}

		// Drops events that are not from the pressure sensor or carry no values.
		// Received a Air-Pressure sensor value
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event != null && event.sensor.getType() == Sensor.TYPE_PRESSURE && event.values != null && event.values.length > 0
					&& _logger != null) {
				// The platform delivers TYPE_PRESSURE readings in hPa in values[0]; the value is
				// forwarded without conversion.
				_logger.newPSIInfoReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}}

	// Reports a changed temperature (0.1 degree steps) at most every 30 s
	private class TemperaturSensorListenerImpl implements SensorEventListener {
		private int iLastTemp = -1;
		private long iLastTempTs = 0L;

		public TemperaturSensorListenerImpl() {}

		// Rounded to tenths, e.g. 21.46 becomes 215 and is reported as 21.5.
		// A reading is reported only if its rounded value changed and more than 30000 ms
		// passed since the last report.
		// Received a temperature sensor value
		// Kept in tenths of a degree, e.g. 21.34 becomes 213 and is reported as 21.3.
		// A reading is reported only if it changed and more than 30 s passed since the
		// last report.
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event != null && event.values != null && event.values.length > 0) {
				int iTempTenth = Math.round(event.values[0] * 10.0F);
				long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
				// Both conditions must hold. For example, if the last report was 20 s ago, a
				// changed value is still held back; after 31 s, an unchanged value is still
				// dropped.
				if (iLastTemp != iTempTenth && iLastTempTs + 30000L < iCurrentTs) {
					iLastTemp = iTempTenth;
					iLastTempTs = iCurrentTs;
					if (_logger != null) {
						_logger.newTemperatureInfoReceived(iCurrentTs, iTempTenth / 10.0F);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}}

	/**
	 * Simple container class for all required BTLE Device data
	 */
	private class BTLEDevice {
		/**
		 * Set by the LE scan callback the first time it sees the device, which is what triggers
		 * the connect. The Bluetooth-off handler clears it, so the device is connected again when
		 * the scan sees it after Bluetooth comes back.
		 */
		boolean foundInScan = false;
		/**
		 * Set by connectToBtLeDevice and cleared together with foundInScan when Bluetooth turns
		 * off.
		 */
		boolean connectRequested = false;
		int powerMeterIndex = -1;
		/* .uuid            - service UUID (compare with "BtleAntpConst.java")
		 ** .chara           - characteristics UUID (compare with "BtleAntpConst.java")
		 ** .powerMeterIndex	 - power meter index, only kept for the power service
		 ** .displayName     - device name shown in the display
		 */
		String addr;
		UUID uuid;
		UUID chara;
		String displayName;

		// powerMeterIndex is kept only for the power service and stays -1 otherwise; tmpId
		// must not be null.
		// The power meter index is kept only for power service devices, otherwise it stays -1.
		// The uuid must not be null.
		// The power meter index is kept only for power service devices. Every other device
		// keeps -1.
		// The index is kept only for the power service, and every other service keeps -1.
		// Only a device on the power service keeps its power meter index; for any other
		// service it stays -1, and -1 turns off power forwarding in the callback.
		public BTLEDevice(String addr, UUID uuid, UUID chara, int powerMeterIndex, String displayName) {
			this.addr = addr;
			this.uuid = uuid;
			this.chara = chara;
			this.displayName = displayName;
			// the index is only kept for power meters
			if (uuid.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
				this.powerMeterIndex = powerMeterIndex;
			}
		}}

	// The listener type follows the API level. From API 24 on, LocationProviderImplApi24 adds
	// GnssStatus and OnNmeaMessageListener callbacks, and startUsingGPS and stopUsingGPS cast to
	// that type under their own API 24 checks, so both choices must stay in line. One
	// SensorManager is fetched and shared by the listeners created here; nothing is registered
	// until startUsingGPS.
	public void initLocationProvider() {
		this.mLocationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 24) {
			mTheLocationListenerImpl = new LocationProviderImplApi24();
		}
		else{
			mTheLocationListenerImpl = new LocationProviderImpl();
		}
		if (_prefs.getBooleanFromProfile(R.string.PKEY_MAGNETICSENSORENABLED,R.string.DVAL_MAGNETICSENSORENABLED)){
			if (mSensorManager==null){mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);}
			mDirectionSensorListener = new DirectionSensorListenerImpl();
		}
		if (_prefs.getBooleanFromProfile(R.string.PKEY_BAROMETERSENSORENABLED, R.string.DVAL_BAROMETERSENSORENABLED)){
			if (mSensorManager==null){mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);}
			mBarometerSensorListener = new BarometerSensorListenerImpl();
		}
		//
		// TEMPERATURE SENSOR
		//
		if (mSensorManager==null){mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);}
		// Created regardless of any preference. startUsingGPS registers it only when the device
		// has an ambient or legacy temperature sensor.
		mTemperatureSensorListener = new TemperaturSensorListenerImpl();
	}


	// Reacts only to completed downloads whose id was stored under "dlmdlids". Unpacking runs on
	// the serial AsyncTask executor, so two completions are never unzipped at the same time. Any
	// failure, including a failed registration, is swallowed.
	private void initDownloadStateReceiver() {
		  try {
			mDownloadStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				  try {
					  long downid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
						Set<Long> downIds=_prefs.getLongSet("dlmdlids");
					  // The extra defaults to -1 when it is missing, and such a broadcast is
					  // ignored.
					  if (downid>-1 && downIds.contains(downid)){
						  AsyncTask<Void, Void, Void> tdm = new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								// deleteOldMaps is true here, so after a successful unpack this id
								// is also removed from the stored set.
								DataLogger.this.unpackMapSync(downid,true);
								return null;
							}
						  };
						  tdm.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					  }
				  }
				  catch (Throwable t){}
				}
			};
			if (Build.VERSION.SDK_INT >= 26) {
				registerReceiver(mDownloadStateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
			}
			else{
				registerReceiver(mDownloadStateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		  }
		  catch (Throwable t){}
	}
	// From API 18 on, the first receiver handles a single ACTION_BATTERY_CHANGED. It reads the
	// sticky battery intent, warns below 11 % when not charging, then unregisters itself. Above
	// the critical 16 % line it waits for ACTION_BATTERY_LOW and repeats the check then; at or
	// below 15 % it switches to a receiver that handles every ACTION_BATTERY_CHANGED. Below API 18
	// that permanent receiver is used from the start.
	private void initBatteryStateReceiver(){
		try {
			if (Build.VERSION.SDK_INT>=18) {
				mBatteryStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							// Registering a null receiver for a sticky broadcast returns the last
							// battery intent without registering anything.
							Intent b = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int iStatus = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
							boolean isCharging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
									iStatus == BatteryManager.BATTERY_STATUS_FULL;
							int iLevel = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							int iScale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
							boolean iCriticalBatteryLevel = false;
							if (iLevel >= 0 && iScale > 0) {
								// For example, level 45 on scale 50 gives 90 %, and level 7 on
								// scale 100 gives 7 %, which warns unless the battery is charging
								// or full.
								int iLevelPercentage = ((iLevel * 100)) / iScale;
								iCriticalBatteryLevel = iLevelPercentage < 16;
								// if not charging, notify state tracker that new battery information arrived
								if (!isCharging && iLevelPercentage < 11) {
									_logger.infoLowBattery(iLevelPercentage);
									Log.d(LOG_TAG, "BATTERY-LEVEL @ " + iLevelPercentage + "%");
								}
							}
							// Unregistering first lets the same receiver object be registered
							// again for ACTION_BATTERY_LOW below. When the level is unknown, the
							// critical flag stays false and that path is taken.
							DataLogger.this.unregisterReceiver(this);
							if (!iCriticalBatteryLevel) {
								if (Build.VERSION.SDK_INT >= 26) {
									// Wait for the battery low broadcast
									registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW), Context.RECEIVER_EXPORTED);
								} else {
									registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
								}
							} else {
								// Change to permanent monitoring
								mBatteryStateReceiver = new BroadcastReceiver() {
									// -1 means no earlier reading, so the first value under 11 %
									// only sets the baseline. Readings 10, 9, 9, 8 warn at 9 and
									// at 8 only. A value above 15 % resets the warning state;
									// values from 11 to 15 only update the baseline.
									private int ilastLevel = -1;

									@Override
									public void onReceive(Context context, Intent intent) {
										try {
											int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
											int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
											int iLevelPercentage = ((iLevel * 100)) / iScale;
											if (iLevel >= 0 && iScale > 0) {
												if (iLevelPercentage < 11) {
													// Only on changes
													if (ilastLevel > iLevelPercentage) {
														_logger.infoLowBattery(iLevelPercentage);
														Log.d(LOG_TAG, "BATTERY-LEVEL CRITICAL @ " + iLevelPercentage + "%");
													}
												} else if (iLevelPercentage > 15) {
													_logger.infoLowBatteryReset();
												}
												ilastLevel = iLevelPercentage;
											}
										} catch (Throwable t) {
										}
									}
								};
								if (Build.VERSION.SDK_INT >= 26) {
									// Set the new broadcast
									registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
								} else {
									// Set the new broadcast
									registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
								}
							}
						} catch (Throwable t) {
						}
					}
				};
				if (Build.VERSION.SDK_INT >= 26) {
					//
					// Change the monitor when battery below 16 Percent
					//
					registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
				} else {
					//
					// Change the monitor when battery below 16 Percent
					//
					registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}
			}
			else{
				// Same permanent monitoring as the critical stage above, registered directly for
				// ACTION_BATTERY_CHANGED on older API levels.
				mBatteryStateReceiver = new BroadcastReceiver() {
					private int ilastLevel = -1;

					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							int iLevel=intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
							int iScale=intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
							int iLevelPercentage=((iLevel*100))/iScale;
							if (iLevel>=0 && iScale>0) {
								if (iLevelPercentage<11){
									// Only on changes
									if (ilastLevel>iLevelPercentage) {
										_logger.infoLowBattery(iLevelPercentage);
										Log.d(LOG_TAG, "BATTERY-LEVEL CRITICAL @ " + iLevelPercentage + "%");
									}
								}
								else if(iLevelPercentage>15){
									_logger.infoLowBatteryReset();
								}
								ilastLevel =iLevelPercentage;
							}
						}
						catch (Throwable t){}
					}
				};
				if (Build.VERSION.SDK_INT >= 26) {
					registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
				}
				else{
					registerReceiver(mBatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}
			}
		}
		catch (Throwable t){}
	}

    // Registers every data source for one session. With useGps it attaches GNSS status, NMEA and
    // location listeners to mHandler's looper; without it, it only injects the last stored record.
    // It then registers the phone sensors, starts BLE device and beacon scanning, and posts ANT+
    // setup when no BLE device list is configured. toChkLS enables the last-known lookup and the
    // distance self-check on a first start. A SecurityException only sets a flag, and the location
    // permission is requested once at the end.
    public void startUsingGPS(boolean toChkLS, boolean useGps){

        // BTLE
        debugBTLE = _prefs.getBoolean(R.string.PKEY_DEBUG_BTLE, R.string.DVAL_DEBUG_BTLE);
        _logger.debugBTLE(null);

        boolean isDoCheckLocationSecurity = false;
        try {
            _updateInMs = _prefs.getUpdateIntervalInSeconds() * 1000;
            _mUseMsl = _prefs.useMSL();

            if(!useGps){
                Log.d("DataLogger", "<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>");
                Log.d("DataLogger", "<<<<<<<<<<<<<<< NO GPS-MODE >>>>>>>>>>>>>>>>>>");
                Log.d("DataLogger", "<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>");
                // On a re-init, marking the last GPS time as now keeps DataObserver from reporting
                // a lost signal straight away.
                if(this.isReInitOfDataLogger){
                    this._lastReceivedGpsLocationGpslTime = GPSLoggerCore.getCurrentTimestamp();
                }else {
                    // first start of DataLogger
                    try {
                        // On a first start without GPS, the last stored record is sent again with
                        // heading 0 and tStamp -1; any failure here is ignored.
                        Record last_rec = _prefs.getLastRecord();
                        last_rec.setHeading(0.0f);
                        last_rec.tStamp = -1L;
                        _logger.newLocationRecordReceived(last_rec, false, false);
                    } catch (Throwable th) {}
                }

            } else {
                // Location is used when any of the gps, rtt or fused providers is enabled;
                // otherwise the logger shows the location settings alert.
                if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled("rtt") || mLocationManager.isProviderEnabled("fused")) {
                    // NMEA
                    if (_prefs.getBooleanFromProfileWithFallback( R.string.PKEY_SAVENMEA,  R.string.DVAL_SAVENMEA)) {
                        _p_saveNMEAData = true;
                    }
                    try {
                        // The cast relies on initLocationProvider having chosen
                        // LocationProviderImplApi24 under the same API 24 check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mLocationManager.registerGnssStatusCallback(((LocationProviderImplApi24)mTheLocationListenerImpl).iGnssStatusCallback, mHandler);
                            mLocationManager.addNmeaListener((OnNmeaMessageListener)mTheLocationListenerImpl, mHandler);
                        }else{
                            try {
                                // Prepares a Looper for the calling thread if it has none, before
                                // the legacy status and NMEA listeners are added.
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                            } catch (Throwable th) {}

                            try {
                                mLocationManager.addGpsStatusListener(mTheLocationListenerImpl);
                            } catch (UnsupportedOperationException ex) {
                                String msg = ex.getMessage();
                                Log.d("DataLogger", ""+msg);
                                if (msg != null){
                                    // That message marks a platform where the legacy status API is
                                    // refused. Clearing the flag stops onGpsStatusChanged from
                                    // calling getGpsStatus.
                                    if(msg.contains("GnssStatus APIs instead")){
                                        mTheLocationListenerImpl.iRequestGPSStatusFromLocationManager = false;
                                    }
                                }
                            }
                            mLocationManager.addNmeaListener(mTheLocationListenerImpl);
                        }
                    } catch (SecurityException e) {
                        Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")");
                        isDoCheckLocationSecurity = true;
                    }

                    String provider;
                    // gps is used when gps or rtt is enabled; fused is used only when it is the
                    // single enabled provider. For example, gps off, rtt on gives gps, and both
                    // off with fused on gives fused.
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled("rtt")) {
                        provider = LocationManager.GPS_PROVIDER;
                    } else {
                        provider = "fused";
                    }

                    try {
                        // A minimum distance of 0 leaves _updateInMs as the only throttle.
                        // Callbacks arrive on the looper of mHandler.
                        mLocationManager.requestLocationUpdates(provider, _updateInMs, 0, mTheLocationListenerImpl, mHandler.getLooper());
                    } catch (SecurityException e) {
                        Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")");
                        isDoCheckLocationSecurity = true;
                    }
                }else{
                    if (_logger != null) {
                        _logger.showSettingsAlert();
                    }
                }

                // A first start looks up the last known fix and runs the distance self-check. A
                // re-init only marks now as the last GPS time.
                if (toChkLS) {
                    if (!this.isReInitOfDataLogger) {
                        getLastKnownLocationAsync();
                        new CheckForJavaJITCompilerBugTask().execute();
                    } else {
                        this._lastReceivedGpsLocationGpslTime = GPSLoggerCore.getCurrentTimestamp();
                    }
                }
            }

            // The sampling period comes from the preferences, already in microseconds.
            if (mBarometerSensorListener != null) {
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (sensor != null) {
                    int sensorSpeed = _prefs.getBarometerSensorSpeedInMicroseconds();
                    mSensorManager.registerListener(mBarometerSensorListener, sensor, sensorSpeed);
                }
            }
            if (mTemperatureSensorListener != null) {
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if(sensor == null){
                    sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                }
                if (sensor != null) {
                    // 30000000 µs is 30 s, which matches the 30 s minimum between reports in
                    // TemperaturSensorListenerImpl.
                    int sensorSpeed = 30000000;
                    mSensorManager.registerListener(mTemperatureSensorListener, sensor, sensorSpeed);
                }
            }
            if (mDirectionSensorListener != null) {
                int sensorSpeed = _prefs.getMagneticSensorSpeed();
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensor != null) {
                    try {
                        mSensorManager.registerListener(mDirectionSensorListener, sensor, sensorSpeed);
                    } catch (SecurityException e) {
                        // 0 and 1 are SensorManager's fastest and game delays. When the fastest
                        // rate is refused with a SecurityException, the same sensor is registered
                        // again at the game rate; a refusal at any other rate is only logged.
                        if(sensorSpeed == 0){
                            try {
                                mSensorManager.registerListener(mDirectionSensorListener, sensor, 1);
                            } catch (SecurityException ex) {
                                Log.d("DataLogger", "", ex);
                            }
                        } else {
                            Log.d("DataLogger", "", e);
                        }
                    }
                }
                // Registered with the same listener as the magnetic sensor; only the orientation
                // events are forwarded to the logger.
                sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (sensor != null) {
                    try {
                        mSensorManager.registerListener(mDirectionSensorListener, sensor, sensorSpeed);
                    } catch (SecurityException e) {
                        if(sensorSpeed == 0){
                            try {
                                mSensorManager.registerListener(mDirectionSensorListener, sensor, 1);
                            } catch (SecurityException ex) {
                                Log.d("DataLogger", "", ex);
                            }
                        } else {
                            Log.d("DataLogger", "", e);
                        }
                    }
                }
            }

            boolean startBtATScan = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                boolean scanStarted = false;
                // A non-empty BLE device list starts the device scan and turns off the ANT+ setup
                // below, so BLE devices and ANT+ devices are never both set up in one session.
                if (_prefs.getBluetoothLeDeviceList().size() > 0) {
                    initBtLE();
                    scanStarted = true;
                    startBtATScan = false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (_prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID)) {
                        mUUIDScanMode = _prefs.getString(R.string.PKEY_UUIDSCANMODE, R.string.DVAL_UUIDSCANMODE);
                        initBtLeUUIDBeaconScanner();
                        // The beacon scan starts 10 s later when BLE devices are also being
                        // connected, and 500 ms later otherwise.
                        int iTime = 10000;
                        if (startBtATScan){
                            iTime =  500;
                        }
                        if(this.mHandler != null){
                            this.mHandler.postDelayed(
                                    () -> startUUIDScan(true),
                                    iTime
                            );
                        }
                        scanStarted = true;
                    }
                }
                // The adapter state receiver is needed only when some LE scan was started. It also
                // turns Bluetooth on when the auto-start preference allows it.
                if (scanStarted) {
                    startDeviceBluetoothStatusObserver();
                }
            }

            if(this.mHandler != null){
                // -1 asks initAntPlus for a full setup of every listed ANT+ device. It is posted,
                // so it runs after this method returns.
                if (startBtATScan) {
                    this.mHandler.post(() -> {
                        int connectionNumber = -1;
                        initAntPlus(connectionNumber);
                    });
                }
            }
        }
        catch (SecurityException e) {
            isDoCheckLocationSecurity = true;
            Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")", e);
        }
        catch (Exception e){
            Log.d("DataLogger", ""+e.getMessage());
        }
        catch (Throwable th){};

        // Any SecurityException above leads to a single location permission request here.
        if(isDoCheckLocationSecurity){
            if(_logger != null) {
                _logger.checkPermissions("location_perm");
            }
        }
    }

    // Runs on a pool thread. It tries the passive provider, then the network provider. A fix that
    // is found goes through SimpleLocationProviderImpl, which drops it if a GPS fix arrived within
    // the last 10 s. Without a fix, the stored last record is injected and one single update is
    // requested from the chosen provider.
    private void getLastKnownLocationAsync(){
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (mLocationManager != null) {
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                    } catch (Throwable th) {}
                    String LAST_KNOWN_LOCATION_PROVIDER;
                    List<String> allProviders = mLocationManager.getAllProviders();
                    Location lastLocation = null;
                    try {
                        // The passive provider returns fixes that other apps or providers have
                        // already obtained, without starting a new fix.
                        if (allProviders.contains("passive")) {
                            LAST_KNOWN_LOCATION_PROVIDER = "passive";
                            lastLocation = mLocationManager.getLastKnownLocation("passive");
                        } else {
                            LAST_KNOWN_LOCATION_PROVIDER = null;
                        }
                        if(lastLocation == null){
                            if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                                LAST_KNOWN_LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;
                                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }
                        }
                        SimpleLocationProviderImpl iLocationListener = new SimpleLocationProviderImpl(LAST_KNOWN_LOCATION_PROVIDER);
                        if(lastLocation != null){
                            // Passing the fix straight to the listener applies the same 10 s
                            // GPS-freshness rule as a live coarse fix.
                            iLocationListener.onLocationChanged(lastLocation);
                        }else {
                            Record last_rec = _prefs.getLastRecord();
                            _logger.newLocationRecordReceived(last_rec, false, false);
                            // The callback is delivered on the main Looper, because this worker
                            // thread never runs its own Looper.
                            mLocationManager.requestSingleUpdate(LAST_KNOWN_LOCATION_PROVIDER, iLocationListener, Looper.getMainLooper());
                        }
                    }
                    catch (SecurityException e) { Log.d("DataLogger", "catch SecurityException -> _logger.checkPermissions(\"location\")"); }
                }
                return null;
            }
        };
        // Uses the pool executor, so the lookup is not queued behind serial tasks such as map
        // unpacking.
        aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

	
	// Releases location, sensor, ANT+, Bluetooth and receiver registrations. Each step has its own
	// try, so one failure does not skip the rest. Setting mHandler to null at the end also ends
	// the delayed retries that check it. Battery receivers that already unregistered themselves
	// simply throw here, and that is caught.
	@SuppressWarnings("deprecation")
	public void stopUsingGPS() {
		if( mLocationManager != null ) {
			try {
				mLocationManager.removeUpdates(mTheLocationListenerImpl);
			} catch(Throwable t) { }
			try {
				if (android.os.Build.VERSION.SDK_INT >= 24) {
					mLocationManager.unregisterGnssStatusCallback(
							((LocationProviderImplApi24) mTheLocationListenerImpl).iGnssStatusCallback);
					mLocationManager.removeNmeaListener((OnNmeaMessageListener) mTheLocationListenerImpl);
				} else {
					mLocationManager.removeGpsStatusListener(mTheLocationListenerImpl);
				}
			} catch(Throwable t) { }
		}
		
		if( mSensorManager != null ) {
			if( mDirectionSensorListener != null ) {
				try {
					mSensorManager.unregisterListener(mDirectionSensorListener);
				} catch(Throwable t) { }
			}
			if( mBarometerSensorListener != null) {
				try {
					mSensorManager.unregisterListener(mBarometerSensorListener);
				} catch(Throwable t) { }
			}
			if( mTemperatureSensorListener != null ) {
				try {
					mSensorManager.unregisterListener(mTemperatureSensorListener);
				} catch(Throwable t) { }
			}
		}

		// Each manager is closed in its own try. Dropping the array afterwards makes the later
		// re-init requests find null and do nothing.
		if (antPlusConnectionManagers != null) {
			// disable ANT+ sensors
			for (int i = 0; i < antPlusConnectionManagers.length; i++) {
				try {
					antPlusConnectionManagers[i].close();
				} catch(Throwable t) { }
			}
			antPlusConnectionManagers = null;
		}
		
		if( android.os.Build.VERSION.SDK_INT >= 18 ) {
			try {
				if( mBluetoothBroadcastReceiver != null) {
					try {
						unregisterReceiver(mBluetoothBroadcastReceiver);
					} catch(Throwable t) { }
				}

				// close all open btLE-connections
				synchronized (mActiveBtleGatts) {
					// A GATT can be in both mActiveBtleGatts and mBtLEGatt. Closing it a second
					// time in the next loop throws, and that is caught per entry.
					for( Iterator<BluetoothGatt> itGatt = mActiveBtleGatts.iterator(); itGatt.hasNext(); ) {
						BluetoothGatt gatt = itGatt.next();
						try {
							gatt.disconnect();
							gatt.close();
						} catch (SecurityException e) {
							Log.d("BTLE", "" + e.getMessage());
						} catch(Throwable t) { }
					}
				}

				if( mBtLEGatt != null ) {
					for( Iterator<BluetoothGatt> itGatt = mBtLEGatt.values().iterator(); itGatt.hasNext(); ) {
						BluetoothGatt gatt = itGatt.next();
						try {
							gatt.disconnect();
							gatt.close();
						} catch (SecurityException e) {
							Log.d("BTLE", "" + e.getMessage());
						} catch(Throwable t) { }
					}
				}
				
				if( mBluetoothAdapter != null ) {
					if( debugBTLE ) {
						_logger.debugBTLE("Shutdown debugBTLE...");
					}
					// stopUUIDScan ends the beacon scan; stopLeScan ends the device scan and needs
					// the same callback instance that started it.
					if (Build.VERSION.SDK_INT >= 21) {
						stopUUIDScan();
					}

					try {
						mBluetoothAdapter.stopLeScan(getLeScanCallback());
					} catch (SecurityException e) {
						Log.d("BTLE", "" + e.getMessage());
					} catch(Throwable t) { }

					try {
						mBluetoothAdapter.cancelDiscovery();
					} catch (SecurityException e) {
						Log.d("BTLE", "" + e.getMessage());
					} catch(Throwable t) { }
				}
				
				// Setting the adapter to null makes initBluetoothAdapter fetch it again on the
				// next start, and it stops the pending re-enable Runnable from acting.
				mBluetoothAdapter = null;
			} catch(Throwable t) { }
		}

		if( mBluetoothStateReceiver != null) {
			try {
				unregisterReceiver(mBluetoothStateReceiver);
			} catch(Throwable t) { }
		}
		
		if( mDownloadStateReceiver != null) {
			try {
				unregisterReceiver(mDownloadStateReceiver);
			} catch(Throwable t) { }
		}
		
		if( mBatteryStateReceiver != null) {
			try {
				unregisterReceiver(mBatteryStateReceiver);
			} catch(Throwable t) { }
		}
		
		
		// From here on, Runnables that check mHandler for null stop posting further work.
		mHandler = null;
		Log.w("DataLogger", "unregister all receivers completed");
	}

	// Registers the adapter state receiver once, and turns Bluetooth on if the auto-start
	// preference allows it and airplane mode is off. The receiver acts only when the state differs
	// from the last one seen. enabledBTCauseTurnedOff makes the OFF teardown run once until the
	// next ON, and bTLEInitStarted makes the scans start once per ON.
	private void startDeviceBluetoothStatusObserver() {
		if( mBluetoothStateReceiver == null) {
			mBluetoothStateReceiver = new BroadcastReceiver() {
				// -1 makes the first broadcast count as a change.
				private int lastState = -1;
				private boolean enabledBTCauseTurnedOff = false;
				private boolean bTLEInitStarted = false;

				@Override
				public void onReceive(Context context, final Intent intent) {
					try {
					String action = intent.getAction();

					if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

						// 14 = STATE_BLE_TURNING_ON, 15 = STATE_BLE_ON (hidden constants of BluetoothAdapter)
						switch (state) {
							case BluetoothAdapter.STATE_OFF:
								Log.d("BTLE", "New Bluetooth 'STATE_OFF' =" + state + " [" + lastState + "]");
								break;
							case BluetoothAdapter.STATE_TURNING_ON:
								Log.d("BTLE", "New Bluetooth 'STATE_TURNING_ON' =" + state + " [" + lastState + "]");
								break;
							case BluetoothAdapter.STATE_ON:
								Log.d("BTLE", "New Bluetooth 'STATE_ON' =" + state + " [" + lastState + "]");
								break;
							case BluetoothAdapter.STATE_TURNING_OFF:
								Log.d("BTLE", "New Bluetooth 'STATE_TURNING_OFF' =" + state + " [" + lastState + "]");
								break;
							case 14:
								Log.d("BTLE", "New Bluetooth 'STATE_BLE_TURNING_ON' =" + state + " [" + lastState + "]");
								break;
							case 15:
								Log.d("BTLE", "New Bluetooth 'STATE_BLE_ON' =" + state + " [" + lastState + "]");
								break;
							default:
								break;
						}

						// Repeated broadcasts of the same state are only logged by the switch
						// above; nothing else happens for them.
						if( lastState != state ) {
							lastState = state;

							switch (state) {
								case BluetoothAdapter.STATE_OFF:
									bTLEInitStarted = false;
									// Teardown only runs when an adapter exists and no OFF has
									// been handled since the last ON.
									if( mBluetoothAdapter != null && !enabledBTCauseTurnedOff ) {
										enabledBTCauseTurnedOff = true;

										mBTLEInitNeedToBeCancledCauseBTWasTurnedOff = true;

										if (Build.VERSION.SDK_INT >= 21) {
											stopUUIDScan();
											try {
												mBluetoothAdapter.stopLeScan(getLeScanCallback());
											} catch (SecurityException e) {
												Log.d("BTLE", "" + e.getMessage());
											} catch (Throwable t) { }
										}

										try {
											mBluetoothAdapter.cancelDiscovery();
										} catch (SecurityException e) {
											Log.d("BTLE", "" + e.getMessage());
										} catch(Throwable t) { }

										// Clearing these flags makes the LE scan callback connect
										// each device again when it sees it after Bluetooth
										// returns.
										synchronized (mBtleAddrsToConnect) {
											for (Iterator<String> itAddrs = mBtleAddrsToConnect.keySet().iterator(); itAddrs.hasNext(); ) {
												String addr = itAddrs.next();
												BTLEDevice btleDeviceValue = mBtleAddrsToConnect.get(addr);
												btleDeviceValue.connectRequested = false;
												btleDeviceValue.foundInScan = false;
											}
										}
										
										if( android.os.Build.VERSION.SDK_INT >= 18 ) {
											if( mBtLEGatt != null ) {
												for( Iterator<BluetoothGatt> itGatt = mBtLEGatt.values().iterator(); itGatt.hasNext(); ) {
													BluetoothGatt gatt = itGatt.next();
													try {
														gatt.disconnect();
														gatt.close();
													} catch (SecurityException e) {
														Log.d("BTLE", "" + e.getMessage());
													} catch(Throwable t) { }
												}
											}

											synchronized (mActiveBtleGatts) {
												for( Iterator<BluetoothGatt> itGatt = mActiveBtleGatts.iterator(); itGatt.hasNext(); ) {
													BluetoothGatt gatt = itGatt.next();
													try {
														// -1 makes checkAntNotify use the device type stored
														// for this id. The id is the device's hashCode, the
														// same key the GATT callbacks use in
														// notifyDeviceConnectState.
														checkAntNotify(gatt.getDevice().hashCode(), -1, false);

														try {
															gatt.disconnect();
															gatt.close();
														} catch (SecurityException e) {
															Log.d("BTLE", "" + e.getMessage());
														}
													} catch(Throwable t) { }
												}
											}
										}

										// Read before the maps are replaced; it is the only sign
										// that a connection existed before Bluetooth went off.
										boolean hadGatt = mBtleAddrsConnectionEstablished.size() > 0 ? true : false;
										
										// The old GATTs were closed above, so fresh empty
										// collections are installed for the next session.
										mBtleAddrsConnectionEstablished = new HashMap<String,UUID>();
										mBtLEGatt = new HashMap<UUID, BluetoothGatt>();
										mActiveBtleGatts = new ArrayList<BluetoothGatt>();
										
										// Bluetooth is turned back on only if a connection
										// existed, logging is active, airplane mode is off and the
										// BTLE recovery preference is set. The 5 s delay is used
										// when a handler exists.
										if( hadGatt && _logger.isLoggingMode() && !isAirplaneMode()) {
											if( Preferences.getInstance().getBoolean(R.string.PKEY_RECOVERY_BTLE, R.string.DVAL_RECOVERY_BTLE) ) {
												if( mHandler != null ) {
													mHandler.postDelayed(new Runnable() {
														@Override
														public void run() {
															// the adapter may have been released in the meantime
															if( mBluetoothAdapter == null ) {
																return;
															}
															try {
																mBluetoothAdapter.enable();
															} catch (SecurityException e) {
																Log.d("BTLE", "" + e.getMessage());
															}
														}
													}, (5000L));
												} else {
													try {
														mBluetoothAdapter.enable();
													} catch (SecurityException e) {
														Log.d("BTLE", "" + e.getMessage());
													}
												}

											}
										}
									}
									break;

								case BluetoothAdapter.STATE_ON:
								case 15:
									if( !DataLogger.doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings ) { // skipped while new BT devices are being added via the settings
										enabledBTCauseTurnedOff = false;
										// Discovery and the scans start once per ON, while an
										// adapter exists.
										if( !bTLEInitStarted && mBluetoothAdapter != null) {
											bTLEInitStarted = true;

											try {
												// The classic discovery is started alongside the LE
												// scans. The LE scan reconnects configured devices
												// through getLeScanCallback, and from API 21 on the
												// beacon scan is checked and restarted as well.
												mBluetoothAdapter.startDiscovery();
											} catch (SecurityException e) {
												Log.d("BTLE", "" + e.getMessage());
											}

											if (android.os.Build.VERSION.SDK_INT >= 18) {
												try {
													mBluetoothAdapter.startLeScan(getLeScanCallback());
												} catch (SecurityException e) {
													Log.d("BTLE", "" + e.getMessage());
												}
												if (android.os.Build.VERSION.SDK_INT >= 21) {
													initBtLeUUIDBeaconScanner();
													checkForBtLeUUIDBeaconScanStart();
												}
											}
										}
									}
									break;
								case BluetoothAdapter.STATE_TURNING_OFF:
									break;
								case BluetoothAdapter.STATE_TURNING_ON:
									break;
								case 14:
									break;
								}
						}
					}
					} catch(Throwable t) { }
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			if( android.os.Build.VERSION.SDK_INT >= 26 ) {
				registerReceiver(mBluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(mBluetoothStateReceiver, filter);
			}
		}
		
		// Auto-start needs an existing adapter that is off, airplane mode off, and the auto-start
		// preference.
		if( mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !isAirplaneMode()) {
			if( Preferences.getInstance().getBoolean(R.string.PKEY_AUTOSTART_BTLE, R.string.DVAL_AUTOSTART_BTLE) ) {
				try {
					mBluetoothAdapter.enable();
				} catch (SecurityException e) {
					Log.d("BTLE", "" + e.getMessage());
				}
			}
		}

	}

	// Static, so the settings screen can pause automatic discovery while new Bluetooth devices are
	// being added.
	public static void doNotStartBTDiscovery(
			boolean doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings) {
		DataLogger.doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings = doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings;
	}

	// Any failure while reading the setting counts as airplane mode off.
	private boolean isAirplaneMode() {
		boolean ret = false;
		try {
			ret = (Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
		} catch(Throwable t) { }
		return ret;
	}


    // Loads the treadmill flags at start; onSharedPreferenceChanged keeps them current afterwards.
    // Uphill speed adjustment depends on the speed control switch being on.
    private void initPrefSettings()
    {
        bTREADMILL_SIMUPHILL = _prefs.getBoolean(R.string.PKEY_TREADMILL_SIMUPHILL, R.string.DVAL_TREADMILL_SIMUPHILL);
        if(_prefs.getBoolean(R.string.PKEY_TREADMILL_ENABLE_SPEED, R.string.DVAL_TREADMILL_ENABLE_SPEED))
        {
            bTREADMILL_UPHILLSPEEDADJUST = _prefs.getBoolean(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST, R.string.DVAL_TREADMILL_UPHILLSPEEDADJUST);
        }
        else
        {
            bTREADMILL_UPHILLSPEEDADJUST = false;
        }
    }

	/**
	 * A change of the same key arriving within 500 ms of the last processed one is dropped. A
	 * change of a different key is always processed.
	 */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        long iCurrentTs = System.currentTimeMillis();
        // For example, the same key changed at t=1000 and t=1300 ms is handled once; the same key
        // again at t=1600 is handled, because 1000+500 is no longer at or after 1600.
        if(key != null && key.equals(iLastProcessedSharedPreferenceKey) && (iLastProcessesSharedPreferenceChangedTs + 500) >= iCurrentTs)
        {
            // Skip Duplicate Requests just milliseconds later
            return;
        }

	    //ui refresh
        mNotifyTitle = null;
        // Only changes that pass the check update the reference time, so a burst of changes is
        // measured from the last processed one.
        iLastProcessesSharedPreferenceChangedTs = iCurrentTs;
        iLastProcessedSharedPreferenceKey = key;

        //respect certain preference changes
        if(key.equals(getString(R.string.PKEY_TREADMILL_SIMUPHILL)))
        {
            // Preference defaults are stored as strings in the resources and parsed here with
            // Boolean.parseBoolean.
            bTREADMILL_SIMUPHILL = sharedPreferences.getBoolean(getString(R.string.PKEY_TREADMILL_SIMUPHILL),
                    Boolean.parseBoolean( getString(R.string.DVAL_TREADMILL_SIMUPHILL) ));
        }
        if(key.equals(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED)) ||
                key.equals(getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST)))
        {
            // Either key is re-evaluated together with the other, because the adjustment only
            // takes effect while speed control is enabled.
            if (sharedPreferences.getBoolean(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED),
                    Boolean.parseBoolean(getString(R.string.DVAL_TREADMILL_ENABLE_SPEED)))) {
                bTREADMILL_UPHILLSPEEDADJUST = sharedPreferences.getBoolean(
                        getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST),
                        Boolean.parseBoolean(getString(R.string.DVAL_TREADMILL_UPHILLSPEEDADJUST)));
            } else {
                bTREADMILL_UPHILLSPEEDADJUST = false;
            }
        }

        if(Build.VERSION.SDK_INT >= 21) {
            if (key.equals(getString(R.string.PKEY_SCANBTLEUUID))) {
                Boolean bNewState = null;
                // A preference file that carries "mProfilePrefFileId" belongs to a profile. It
                // only toggles the scan when that id matches the selected profile after
                // trimInvalidChars; a file without the id is treated as global and always applies.
                if (sharedPreferences.contains("mProfilePrefFileId")) {
                    String sProfile = sharedPreferences.getString("mProfilePrefFileId", null);
                    if (sProfile != null) {
                        if (sProfile.equals(SettingsProfileActivity.trimInvalidChars(_prefs.getProfileSelected())))
                        {
                            if (!sharedPreferences.getBoolean(key, false)) {
                                bNewState = false;
                            } else {
                                bNewState = true;
                            }

                        } else {
                            System.out.println("B [NOT THE PROFILE] " + sharedPreferences.getBoolean(key, false));
                        }
                    }

                } else {
                    if (!sharedPreferences.getBoolean(key, false)) {
                        bNewState = false;
                    } else {
                        bNewState = true;
                    }
                }
                // null means the change belonged to another profile, so the scan is left alone.
                if (bNewState != null) {
                    if (bNewState) {
                        initBtLeUUIDBeaconScanner();
                        startUUIDScan(false);
                    } else {
                        stopUUIDScan();
                    }
                }
            }
            if(key.equals(getString(R.string.PKEY_UUIDSCANMODE))) {
                String sUUIDScanMode = sharedPreferences.getString(getString(R.string.PKEY_UUIDSCANMODE), null );
                // The scan restarts only when the mode really changed.
                if(!mUUIDScanMode.equals(sUUIDScanMode)) {
                    mUUIDScanMode = sUUIDScanMode;
                    DataLogger.this.restartBtLeUUIDBeaconScanStart();
                }
            }
        }
        // The default here is false and not a resource value.
        if(key.equals(getString(R.string.PKEY_CONVERTWGS84TOMSL)))
            _mUseMsl=sharedPreferences.getBoolean(getString(R.string.PKEY_CONVERTWGS84TOMSL), false);
    }

    // A full setup (idToInit -1) sizes the manager array to the device list and creates a manager
    // for every kept entry; any other value rebuilds only that one slot. When a profile is
    // selected, entries missing from the default device list are skipped without advancing idx, so
    // indices count kept entries only. Any failure ends the loop for the remaining entries.
    private void initAntPlus(final int idToInit)
    {
        try {
            ArrayList<String> aPlusDeviceList = _prefs.getAntPlusDeviceList();
            String profileId = _prefs.getProfileSelected();
            // An empty profile id means the default device settings are active, and then every
            // listed device is kept.
            boolean defaultDeviceSettings = profileId.length() == 0;
            ArrayList<String> aDefaultPlusDeviceList = _prefs.getDEFAULT_AntPlusDeviceList();

            if(aPlusDeviceList.size() > 0) {

                Log.i("BTLE", "<----------------------- initAntPlus() -> [idToInit: " + idToInit + "] searching for devices: " + aPlusDeviceList.size());
                if(debugBTLE)
                    _logger.debugBTLE("initAntPlus() -> [idToInit: " + idToInit + "] searching for devices: " + aPlusDeviceList.size());

                // A single-slot rebuild keeps the existing array, so the other connections stay
                // untouched.
                if(idToInit==-1) {
                    //only reset if this is a full init
                    antPlusConnectionManagers = new AsyncAntPlusConnectionManager[aPlusDeviceList.size()];
                }

                int idx = 0;
                Iterator<String> i = aPlusDeviceList.iterator();
                while (i.hasNext()) {
                    final String singleDevice = i.next();
                    if (!defaultDeviceSettings && !aDefaultPlusDeviceList.contains(singleDevice)) {
                        continue;
                    }

                    if(idx==idToInit || -1==idToInit) {
                        // Entries have the form class@µ@antId@µ@wheel@µ@name. A shorter entry or a
                        // non-numeric id throws and is caught at the end of the method.
                        String[] singleDeviceArray = singleDevice.split("@µ@");
                        String cls = singleDeviceArray[0];
                        int antId = Integer.parseInt(singleDeviceArray[1]);
                        boolean wheel = Boolean.parseBoolean(singleDeviceArray[2]);
                        String devicename = singleDeviceArray[3];

                        final OnConnectTimeout onConnectTimeout = new OnConnectTimeout() {
                            public void onConnectTimeout() {
                                _logger.showToast("Timed out attempting to connect, try again", Toast.LENGTH_LONG);
                                Log.i("BTLE", "<----------------------- ANT+ onConnectTimeout() !!!");
                                if (debugBTLE)
                                    _logger.debugBTLE("ANT+ onConnectTimeout() !!!");
                            }
                        };

                        // The class name from the entry is mapped to 0, 1 or 2. Any other name
                        // leaves -1, and no manager is created for that slot.
                        int iType = -1;
                        switch (cls) {
                            case "AntPlusHeartRatePcc":
                                iType = 0;
                                break;
                            case "AntPlusBikeCadencePcc":
                                iType = 1;
                                break;
                            case "AntPlusBikeSpeedDistancePcc":
                                iType = 2;
                                break;
                        }
                        switch (iType) {
                            case 0:
                                final OnConnectSuccess onConnectSuccess0 = new OnConnectSuccess() {
                                    private int iLastHR = -1;

                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusHeartRatePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusHeartRatePcc.onConnectSuccess()");

                                        if (antPlugin instanceof AntPlusHeartRatePcc) {

                                            ((AntPlusHeartRatePcc) antPlugin).subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                                                @Override
                                                public void onNewHeartRateData(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final int computedHeartRate, final long heartBeatCounter, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
                                                    // Only live data is used, and rates of 20 or less
                                                    // are ignored.
                                                    if (dataState.getIntValue() == AntPlusHeartRatePcc.DataState.LIVE_DATA.getIntValue()) {
                                                        if (computedHeartRate > 20) {
                                                            long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
                                                            _logger.newHRInfoReceived(iCurrentTs, computedHeartRate);
                                                            // The device is marked available only when the value
                                                            // changes, which avoids calling checkAntNotify on
                                                            // every heart rate event.
                                                            if(iLastHR!=computedHeartRate) {
                                                                iLastHR = computedHeartRate;
                                                                if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                                    checkAntNotify(antId, 0, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                // The array is null after stopUsingGPS, and then a posted
                                // single-slot rebuild creates nothing.
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncHeartRateConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess0, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                            case 1:
                                final OnConnectSuccess onConnectSuccess1 = new OnConnectSuccess() {
                                    private int iLastCAD = -1;

                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusBikeCadencePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusBikeCadencePcc.onConnectSuccess()");

                                        if (antPlugin instanceof AntPlusBikeCadencePcc) {
                                            ((AntPlusBikeCadencePcc) antPlugin).subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
                                                @Override
                                                public void onNewCalculatedCadence(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final BigDecimal calculatedCadenceRpm) {
                                                    // intValue truncates, so 87.9 rpm is logged as 87.
                                                    int iNewCAD = calculatedCadenceRpm.intValue();
                                                    long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
                                                    _logger.newCADInfoReceived(iCurrentTs, iNewCAD);
                                                    if(iLastCAD!=iNewCAD) {
                                                        iLastCAD = iNewCAD;
                                                        if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                            checkAntNotify(antId, 1, true);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncCadenceConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess1, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                            case 2:
                                final OnConnectSuccess onConnectSuccess2 = new OnConnectSuccess() {
                                    @Override
                                    public void onConnectSuccess(AntPluginPcc antPlugin, int antId, boolean deviceStateChanged) {
                                        Log.i("BTLE", "<----------------------- AntPlusBikeSpeedDistancePcc.onConnectSuccess()");
                                        if (debugBTLE)
                                            _logger.debugBTLE("AntPlusBikeSpeedDistancePcc.onConnectSuccess()");

                                        // 2.095 is passed as the wheel circumference. Only
                                        // availability is reported from this device; the computed
                                        // speed is not forwarded to the logger.
                                        if (antPlugin instanceof AntPlusBikeSpeedDistancePcc) {
                                            ((AntPlusBikeSpeedDistancePcc) antPlugin).subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(2.095)) {
                                                @Override
                                                public void onNewCalculatedSpeed(final long estTimestamp, final EnumSet<EventFlag> enumEventFlags, final BigDecimal calculatedSpeed) {
                                                    // antId here is the lambda's parameter, so
                                                    // availability is keyed by the id the plugin
                                                    // reports.
                                                    if (!ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
                                                        checkAntNotify(antId, 2, true);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                if (antPlusConnectionManagers != null) {
                                    AsyncAntPlusConnectionManager cm = new AsyncSpeedAndDistanceConnectionManager(idx, this, getApplicationContext(), devicename, antId, onConnectSuccess2, onConnectTimeout);
                                    antPlusConnectionManagers[idx] = cm;
                                }
                                break;
                        }
                    }
                    idx++;
                }
            }else{
                Log.i("BTLE", "<----------------------- initAntPlus() -> NO ANT+ DEVICE CONFIGURED" );
                if(debugBTLE)
                    _logger.debugBTLE("initAntPlus() -> NO ANT+ DEVICE CONFIGURED");
            }
        } catch (Exception e) {
            Log.d("BTLE", "" + e.getMessage());
        }
        catch (Throwable t) {
        }
    }


    // Reports the device as unavailable, then closes and rebuilds its slot right away. -1 as antId
    // skips the availability change.
    public void requireReInitAntPlus(int antId, int iDeviceType, int idx) {
        if (antId != -1) {
            checkAntNotify(antId, iDeviceType, false );
        }
        // The bound check protects against an index from an older, longer device list.
        if(antPlusConnectionManagers!=null && idx<antPlusConnectionManagers.length) {
            antPlusConnectionManagers[idx].close();
            initAntPlus(idx);
        }
    }

    // Like requireReInitAntPlus, but the rebuild waits according to the number of earlier requests
    // for this slot. Calls 1 to 5 wait 10 s, 6 to 15 wait 25 s, 16 to 25 wait 60 s, and later
    // calls wait 305 s. While a rebuild is pending, further requests for the slot are ignored.
    public void requireReInitAntPlusDelayed(final int antId, final int iDeviceType, final int idx) {

        if (antId != -1) {
            checkAntNotify(antId, iDeviceType, false );
        }
        // The tracking arrays are sized once from the manager array and keep that size afterwards.
        if(antPlusDeviceReRquestedCounter==null) {
            if(antPlusConnectionManagers!=null) {
                antPlusDeviceReRquested = new boolean[antPlusConnectionManagers.length];
                antPlusDeviceReRquestedCounter = new int[antPlusConnectionManagers.length];
                for (int x = 0; x < antPlusConnectionManagers.length; x++) {
                    antPlusDeviceReRquested[x] = false;
                    antPlusDeviceReRquestedCounter[x] = 0;
                }
            }
        }
        if(antPlusConnectionManagers!=null && idx<antPlusConnectionManagers.length && antPlusDeviceReRquested[idx]==false) {

            antPlusConnectionManagers[idx].close();

            antPlusDeviceReRquested[idx] = true;
            antPlusDeviceReRquestedCounter[idx]++;
            // The counter has already been increased, so the first request sees 1 and waits 10 s.
            int iWaitMillis=10000;
            if(antPlusDeviceReRquestedCounter[idx]<6){
                iWaitMillis = 10000;
            } else {
                if(antPlusDeviceReRquestedCounter[idx]<16) {
                    iWaitMillis = 25000;
                } else {
                    if(antPlusDeviceReRquestedCounter[idx]<26) {
                        iWaitMillis = 60000;
                    } else {
                        iWaitMillis = 300*1000+ 5000;
                    }
                }
            }
            // Without a handler the slot stays marked as pending, so later requests for it are
            // ignored.
            if(mHandler!=null) {
                mHandler.postDelayed(new Runnable() {
                    public void run()
                    {
                        // The pending flag is cleared before the rebuild, so a failure during the
                        // rebuild can request the next retry.
                        antPlusDeviceReRquested[idx]=false;
                        initAntPlus(idx);
                    }
                }, iWaitMillis);
            }
        }
    }


    // Announces a change in a device's availability, with two rules against flapping. An OFF
    // within two minutes of the observer start is stored but not announced, and the following ON
    // is then swallowed too. An ON within 20 s of the last OFF is swallowed and flagged, and the
    // OFF, announced 20 s late, is dropped when it finds that flag. Example: drop at t=0 posts OFF
    // for t=20 s; return at t=8 s is swallowed; at t=20 the OFF sees the flag and nothing is
    // announced.
    public void checkAntNotify(final int antId, final int iDeviceType, final boolean newAvailState) {
        // The state is kept in the static ANTorBTLEDeviceStatusContainer, so a repeated report of
        // the same state does nothing.
        if(newAvailState!=ANTorBTLEDeviceStatusContainer.antDataAvail(antId)) {
            ANTorBTLEDeviceStatusContainer.setAntDataAvail(antId,newAvailState,iDeviceType);
            // A caller passing -1 gets the type stored for this id when it was last set.
            final int fAntType = (iDeviceType == -1) ? ANTorBTLEDeviceStatusContainer.getDeviceType(antId) : iDeviceType;
            //Handle notifies
            int iDelay = 0;
            //send ON directly, but OFF only after x seconds
            if(!newAvailState) {
                // Don't publish Alarm within the first 2 minutes -> Observer initial sessions
                if( mGpsAndBluetoothDataObserver != null &&
                        (System.currentTimeMillis() - mGpsAndBluetoothDataObserver.observerStartTime) < (2 * 60 * 1000) ) {
                    Log.d("DataLogger","DevNotify: Skip OFF Signal for " + antId + " in the first 5min!");
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOffCanceled(antId,true,fAntType);
                    return;
                }
            } else {
                // Balances a swallowed OFF: the ON that follows it is not announced either.
                if( ANTorBTLEDeviceStatusContainer.getAntDataAvailOffCanceled(antId) ) {
                    Log.d("DataLogger","DevNotify: Skip ON Signal for " + antId + " (cause OFF was skiped)");
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOffCanceled(antId,false,fAntType);
                    return;
                }
            }
            long iLastSwitchMillisAgo = 0;
            // The time difference is taken against the stored time of the opposite state, which
            // for an ON is the last switch to OFF.
            iLastSwitchMillisAgo = (System.currentTimeMillis() -
                    ANTorBTLEDeviceStatusContainer.antDataAvailTime(antId,!newAvailState));
            if(newAvailState) {
                Log.d("DataLogger","DevNotify: LastSwitch OFF for " + antId + ": " + iLastSwitchMillisAgo);
                if( iLastSwitchMillisAgo < (20 * 1000) ) {
                    Log.d("DataLogger", "DevNotify: Skip ON message for " + antId);
                    ANTorBTLEDeviceStatusContainer.setAntDataAvailOnWasCanceled(antId,true,fAntType);
                    return;
                }
            }
            if(!newAvailState) {
                // OFF waits 20 s, so a short dropout can cancel it. ON is posted without delay.
                iDelay = 20000;
            }
            if(mHandler!=null) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if( !newAvailState) {
                            if(ANTorBTLEDeviceStatusContainer.getAntDataAvailOnWasCanceled(antId)) {
                                Log.d("DataLogger", "DevNotify: Skip OFF Signal for " + antId + " (cause ON was skiped)");
                                ANTorBTLEDeviceStatusContainer.setAntDataAvailOnWasCanceled(antId,false,fAntType);
                                return;
                            }
                        }
                        _logger.notifyAntOrBtDeviceConnectOrDisconnect(fAntType, newAvailState);
                    }
                }, iDelay);
            }
        }
    }

    // Bound clients get the LocalBinder and from it this service instance.
    @Override
	public IBinder onBind(Intent arg0) {
		Log.i("DataLogger", "onBind called " + arg0);
        return mBinder;
	}

    // Returning true makes the platform call onRebind, and not onBind, when a client binds again.
    @Override
    public boolean onUnbind(Intent arg0) {
        Log.i("DataLogger", "onUnbind called " + arg0);
        return true;
    }

    @Override
    public void onRebind(Intent arg0) {
        Log.i("DataLogger", "onRebind called " + arg0);
        super.onRebind(arg0);
    }

	// Reads the re-init and autostart extras, posts initDataLogger 200 ms later, and enters the
	// foreground at once. A sticky restart brings a null intent, and then only the init is posted.
	@Override
	public int onStartCommand (final Intent intent, final int iFlags, final int startId) {

        super.onStartCommand(intent, iFlags, startId);
        Log.w("DataLogger", "onStartCommand() start");

            try {
                if(mHandler==null) {
                    mHandler = BaseApp.getHandler();
                }


                // A start that reports that no GPS fix arrived yet cancels the re-init mode, even
                // when the same intent sets the flag.
                if(intent!=null){
                    if(intent.hasExtra(BaseActivity.ISREINITDATALOGGER)) {
                        Bundle b = intent.getExtras();
                        isReInitOfDataLogger = b.getBoolean(BaseActivity.ISREINITDATALOGGER);
                    }
                    // A start that reports that no GPS fix has arrived yet cancels the re-init
                    // mode, even if it set the flag in the same intent.
                    if(isReInitOfDataLogger && intent.hasExtra(BaseActivity.NOGPSFIXARRIVED)) {
                        isReInitOfDataLogger=false;
                    }

                    intent.hasExtra("autostartJustStart");
                    // Crash recovery after a reboot waits 5 s. initDataLogger, posted at 200 ms,
                    // runs first.
                    if(intent.hasExtra("autostartLogging")) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                continueLoggingAfterReboot();
                            }
                        }, 5 * 1000);
                    }
                }

                // Posting defers the setup until onStartCommand has returned and the foreground
                // notification is up.
                mHandler.postDelayed(new Runnable() {
                    public void run()
                    {
                        initDataLogger();
                    }
                }, 200);
                isRunning = true;
            } catch (Throwable t) {
                //nothing
            }

        // Called outside the try, so the service enters the foreground even when the setup above
        // failed.
        showNotificationAndStartForground();

        Log.w("DataLogger", "onStartCommand() completed");

        //prompt the service to restart itself if it's destroyed
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (Throwable t) {
            // A failure in super.onCreate is swallowed. One particular unsupported-SDK exception
            // class is logged by name, and setup continues in both cases.
            String exceptionName = t.getClass().getName();
            if(exceptionName.equalsIgnoreCase("com.samsung.android.sdk.SsdkUnsupportedException")){
                Log.d("DataLogger", "Samsung: Accessory Framework Not installed");
            }
        }

        //init loggers
        if(!BaseActivity.isPlayStoreFLAVOR()) {
            // The logcat file writer runs only in builds that are not the store flavor; onDestroy
            // ends it under the same check.
            LogCatWriter.initLogCatLogger();
        }

        // The core singleton is created with this service. The listeners built next call into it.
        _logger = GPSLoggerCore.getInstance(this);
        _prefs.removePlanedServiceRestart();
        initLocationProvider();
        if(mHandler==null){
            mHandler = BaseApp.getHandler();
        }
        Log.w("DataLogger", "Service created");
    }

	// Teardown order: end the observer, release all sources, stop listening to preferences, detach
	// from the logger, shut down text-to-speech, clear the static flags, remove the foreground
	// notification, stop the service and end the logcat writer.
	@Override
	public void onDestroy() {
		if (mGpsAndBluetoothDataObserver != null) {
			mGpsAndBluetoothDataObserver.endIt();
		}
		stopUsingGPS();
		_prefs.unregisterOnSharedPreferenceChangeListener(this);
		_logger.unregisterDataLogerservice();
		TTSPlayBack.shutdownTTS();
		DataLogger.isRunning = false;
		DataLogger.debugForceACrash = false;
		try {
			// Always stop foreground mode in onDestroy (we should have started one BTW)....
			Log.d("DataLogger", "DataLogger calling stopForeground...");
			// From API 24 on, STOP_FOREGROUND_REMOVE also removes the notification; older levels
			// use the boolean form for the same effect.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(STOP_FOREGROUND_REMOVE);
			} else {
				stopForeground(true);
			}
			Log.d("DataLogger", "DataLogger calling stopForeground... DONE");

		} catch (Exception exp) {
			Log.d("DataLogger", "", exp);
		}

		try {
			stopSelf();
		} catch (Exception exp) {
			Log.d("DataLogger", "", exp);
		}

		if (!BaseActivity.isPlayStoreFLAVOR()) {
			LogCatWriter.endLogCatLogger();
		}
		super.onDestroy();
		Log.w("DataLogger", "DataLogger destroyed!!! (fine)");
	}

	// From API 24 on the normal icon is used, on older levels the fallback drawable. If adding the
	// action throws, the action is added again without an icon, and if that also fails it is left
	// out.
	private void addNotificationActionWithFallback(NotificationCompat.Builder builder,
												   int drawableIconId, int drawableIconIdFb,
												   String title, PendingIntent pendingIntent) {
		try {
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				builder.addAction(drawableIconId, title, pendingIntent);
			} else {
				builder.addAction(drawableIconIdFb, title, pendingIntent);
			}
		} catch (Throwable th) {
			try {
				// fallback: action without an icon
				builder.addAction(new NotificationCompat.Action(0, title, pendingIntent));
			} catch (Throwable th2) {
				// ignore
			}
		}
	}

	// The title is built once and cached until onSharedPreferenceChanged sets the field to null.
	private CharSequence getNotifyTitleText() {
		if (mNotifyTitle == null) {
			mNotifyTitle = getText(R.string.app_service_title) + getHomeAssistantTrackingIsActiveAddonText();
		}
		return mNotifyTitle;
	}

	// Adds a suffix to the title while the logger reports its sharing feature as active; otherwise
	// it adds nothing.
	private String getHomeAssistantTrackingIsActiveAddonText() {
		if (_logger != null && _logger.isHomeAssistantShareActive()) {
			return " " + getString(R.string.app_service_title_ha_addon);
		}
		return "";
	}
	// Builds the ongoing notification from scratch and resets mNotifyText to the default message.
	// The start/stop and silence actions appear only when no activity or GPSLoggerActivity is in
	// front; the exit action is always added. Tapping the notification opens GPSLoggerActivity
	// with WAS_START_FROM_SERVICE set.
	private NotificationCompat.Builder getNotificationBuilder() {

		mNotifyText = getText(R.string.app_service_msg);

		// From Android O on, a notification without a channel is not shown, so the app's base
		// channel is set in the builder and also with setChannelId.
		String channelId  = BaseApp.getBaseNotificationChannelId(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
				.setContentTitle(getNotifyTitleText())
				.setContentText(mNotifyText)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		//backwards compatibility
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// oreo: required
			builder.setChannelId(channelId);
		}

		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				builder.setSmallIcon(R.drawable.ic_app_notify72);
			} else {
				builder.setSmallIcon(R.mipmap.ic_launcher);
			}
		} catch (Throwable th) {
			// ignore
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			genNotificationIntentApi16(builder, "WAS_START_FROM_SERVICE", null);
		} else {
			Intent notificationIntent = new Intent(this, GPSLoggerActivity.class);
			notificationIntent.setPackage(getPackageName());
			notificationIntent.putExtra("WAS_START_FROM_SERVICE", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(contentIntent);
		}

		Activity currActivity = ((BaseApp) getApplicationContext()).getCurrentActivity();
		// Other activities in front get only the exit action.
		if (currActivity == null || (currActivity != null && currActivity instanceof GPSLoggerActivity)) {

			if (_logger != null) {
				String title;
				int icon;
				int iconFallback;
				// The local name is misleading: it holds isLoggingMode. In viewing mode or when
				// not logging, the start action is shown; otherwise the stop action. Both variants
				// send the same "stopLogging" extra, so the activity decides what to do.
				boolean pauseLogging = _logger.isLoggingMode();
				if (_logger.isViewingMode() || !pauseLogging) {
					icon = R.drawable.ic_outline_fiber_manual_record_24px;
					iconFallback = R.drawable.ic_outline_fiber_manual_record_24px_api20;
					title = getString(R.string.menu_startlogging_action);
				} else {
					icon = R.drawable.ic_outline_stop_24px;
					iconFallback = R.drawable.ic_outline_stop_24px_api20;
					title = getString(R.string.menu_stoplogging_action);
				}

				addNotificationActionWithFallback(builder,
						icon,
						iconFallback,
						title,
						getAppIntent("stopLogging"));

				// The silence action is offered only while text-to-speech is playing.
				if (_logger.isTTSPlaying()) {
					addNotificationActionWithFallback(builder,
							R.drawable.ic_outline_speaker_notes_off_24px,
							android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? R.drawable.ic_outline_speaker_notes_off_24px : R.drawable.ic_outline_speaker_notes_off_24px_api20,
							getString(R.string.menu_shutup_notify_action),
							getAppIntent("shutTheFuckUp"));
				}
			}
		}
		// On API 23 and below the fallback drawable is used for both icon arguments.
		addNotificationActionWithFallback(builder,
				R.drawable.ic_outline_exit_to_app_24px,
				android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? R.drawable.ic_outline_exit_to_app_24px : R.drawable.ic_outline_exit_to_app_24px_api20,
				getString(R.string.menu_exit_notify_action),
				getTerminateAppIntent("terminateApp")
		);

		try {
			builder.setColor(ContextCompat.getColor(this, R.color.notification_action));
		} catch (Throwable th) {
			// ignore
		}

		return builder;
	} // store builder, so we can update later the exessive notificatino...

	// Enters the foreground with the service notification. From API 29 on, the location type is
	// always declared and the connected-device type only when all Bluetooth and location
	// permissions are held. A SecurityException leads to a request for the Bluetooth permissions
	// if they were held, or for the foreground permission otherwise.
	private void showNotificationAndStartForground() {

		boolean isPermissionChecked = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermissionChecked =  this.checkScanPermissions(false);
		}

		try {
			mBuilder = getNotificationBuilder();

			Log.d("DataLogger", "call startForeground...");
			// Declaring a type whose permission is missing throws a SecurityException, which is
			// why the connected-device type depends on the permission check.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				int foregroundTypes = 0;
				if (isPermissionChecked) {
					foregroundTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
				}
				foregroundTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
				startForeground(R.id.notify_backservive, mBuilder.build(), foregroundTypes);
			} else {
				startForeground(R.id.notify_backservive, mBuilder.build());
			}
			Log.d("DataLogger", "call startForeground... DONE");

		} catch (SecurityException sexp) {
			sexp.printStackTrace();
			// a required permission is missing, so let the core ask for it again
			if (_logger != null) {
				if (isPermissionChecked) {
					_logger.checkPermissions("bluetooth_perm");
				} else {
					_logger.checkPermissions("foreground");
				}
			}
		} catch (Throwable th) {
			// ignore
		}
	}

	// The request code is the intent's hashCode, so each call makes a separate PendingIntent.
	// FLAG_CANCEL_CURRENT replaces any earlier one under the same code, and FLAG_IMMUTABLE keeps
	// receivers from changing the intent.
	private PendingIntent getAppIntent(String extra) {
		Intent startupIntent = new Intent(this, GPSLoggerActivity.class);
		startupIntent.setPackage(this.getPackageName());
		//let's not re-create the Activity... just put it on top of the stack if possibel???
		startupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extra != null) {
			startupIntent.putExtra(extra, true);
		}
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(this,
				startupIntent.hashCode(),
				startupIntent,
				flags);
	}

	// Same as getAppIntent, but with FLAG_ACTIVITY_CLEAR_TOP, so activities above
	// GPSLoggerActivity are finished when the exit action opens it.
	private PendingIntent getTerminateAppIntent(String extra) {
		Intent startupIntent = new Intent(this, GPSLoggerActivity.class);
		startupIntent.setPackage(this.getPackageName());
		startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extra != null) {
			startupIntent.putExtra(extra, true);
		}
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(this,
				startupIntent.hashCode(),
				startupIntent,
				flags);
	}

	// Sets the content intent that opens GPSLoggerActivity on tap, adding each extra that is not
	// null as a true flag.
	private void genNotificationIntentApi16(NotificationCompat.Builder b, String extraStartFromService, String extraStartSomeAction) {

		Intent startupIntent = new Intent(this, GPSLoggerActivity.class);
		startupIntent.setPackage(this.getPackageName());
		//let's not re-create the Activity... just put it on top of the stack if possibel???
		startupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extraStartFromService != null) {
			startupIntent.putExtra(extraStartFromService, true);
		}
		if (extraStartSomeAction != null) {
			startupIntent.putExtra(extraStartSomeAction, true);
		}
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent startActivity = PendingIntent.getActivity(this,
				startupIntent.hashCode(),
				startupIntent,
				flags);
		b.setContentIntent(startActivity);
	}

	// Rebuilds the whole notification, for example after logging mode changes, and posts it under
	// the foreground id, which replaces the existing one.
	public void updateNotification() {
		try {
			mBuilder = getNotificationBuilder();
			if (mNotificationManager == null) {
				mNotificationManager = NotificationManagerCompat.from(this);
			}
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mNotificationManager.notify(R.id.notify_backservive, mBuilder.build());
		} catch (Throwable th) {
			// ignore
		}
	}

	// Refreshes at most once per configured interval; an interval of 0 or less turns this off.
	// While logging, when no GUI callback is set or the screen is locked, the notification shows
	// the current record text. Otherwise the default text is restored once. The record argument is
	// not read here.
	private void updateNotificationText(Record record, long timestamp) {
		int updateInterval = _prefs.getInt(R.string.PKEY_STATUS_AS_NOTIFICATION, R.string.DVAL_STATUS_AS_NOTIFICATION);
		if (updateInterval > 0) {
			if (mKeyguardManager == null) {
				mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			}
			// For example, with an interval of 5000 and the last refresh at t=10000, an update at
			// t=14000 is skipped and one at t=15001 refreshes.
			if (timestamp > mLastNotifyUpdateTs + updateInterval) {
				mLastNotifyUpdateTs = timestamp;
				boolean resetToDefault = true;
				boolean needsNotify = false;
				if (mBuilder != null) {
					String currentRecordText = null;
					// show the record in the notification only if the GUI can't show it
					if (_logger != null && _logger.isLoggingMode()
							&& (_logger._mcpGuiUpdateCallback == null || mKeyguardManager.inKeyguardRestrictedInputMode())) {
						// The two false arguments are passed on to the logger unchanged.
						currentRecordText = _logger.getDisplayStringOfCurrentRecord(false, false);
					}
					if (currentRecordText != null) {
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(currentRecordText));
						// On the lock screen, the text is split at the first space at or after its
						// middle. For "10.2 km 00:45:10 13.5 km/h" (26 chars) the search starts at
						// 13 and finds the space at 16, so the title is "10.2 km 00:45:10" and the
						// text "13.5 km/h".
						if (mKeyguardManager.inKeyguardRestrictedInputMode() && currentRecordText.indexOf(" ", currentRecordText.length() / 2) >= 0) {
							// on the lock screen split the text into title and content
							int length = currentRecordText.length();
							int splitPos = currentRecordText.indexOf(" ", length / 2);
							String firstPart = currentRecordText.substring(0, splitPos);
							String secondPart = currentRecordText.substring(splitPos + 1, length);
							mBuilder.setContentTitle(firstPart);
							mBuilder.setContentText(secondPart);
						} else {
							mBuilder.setContentTitle(getNotifyTitleText());
							mBuilder.setContentText(currentRecordText);
						}
						mNotifyCanBeReset = true;
						resetToDefault = false;
						needsNotify = true;
					}
				}
				// The default text is restored only once after record text was shown, not on every
				// tick.
				if (resetToDefault && mNotifyCanBeReset) {
					mNotifyCanBeReset = false;
					mBuilder.setContentTitle(getNotifyTitleText());
					mBuilder.setContentText(mNotifyText);
					mBuilder.setStyle(null);
					needsNotify = true;
				}
				if (needsNotify) {
					if (mNotificationManager == null) {
						mNotificationManager = NotificationManagerCompat.from(this);
					}
					mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					mNotificationManager.notify(R.id.notify_backservive, mBuilder.build());
				}
			}
		}
	}

	// logs the current call stack
	private void trace() {
		Log.w("DataLogger", "------------------------------------");
		Log.w("DataLogger", "Update Notification... -> ");
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			Log.w("DataLogger", element.toString());
		}
	}


	// Loads the treadmill flags, starts all data sources, then listens for preference changes,
	// registers the download and battery receivers, and on a first start unpacks downloads that
	// finished while the service was down. Any old observer is ended before a new one starts, and
	// a new one runs only when GPS is needed.
	private void initDataLogger() {
		// Load Prefs
		initPrefSettings();

		boolean newNeedGPS = _prefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS);
		startUsingGPS(true, newNeedGPS);
		// Registered after startUsingGPS, so preference changes during startup do not trigger
		// scans on a half-initialized service.
		_prefs.registerOnSharedPreferenceChangeListener(this);

		initDownloadStateReceiver();
		initBatteryStateReceiver();

		if (!isReInitOfDataLogger) {
			checkForCompletedDLs();
		}

		// finally start GPS
		if (mGpsAndBluetoothDataObserver != null) {
			// final stop it, it should't run, but maybe
			mGpsAndBluetoothDataObserver.endIt();
		}
		if (newNeedGPS) {
			mGpsAndBluetoothDataObserver = new DataObserver();
			mGpsAndBluetoothDataObserver.start();
		}
	}


	// Fetched once; stopUsingGPS resets it to null so a later start fetches it again.
	private void initBluetoothAdapter() {
		if (null == mBluetoothAdapter) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			this.mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	// getBluetoothLeScanner returns null while Bluetooth is off. In that case no scanner or
	// callback is stored, and the next call, for example after STATE_ON, tries again.
	private void initBtLeUUIDBeaconScanner() {
		initBluetoothAdapter();
		if (null != mBluetoothAdapter && mBluetoothLeScanner == null) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		if (null != mBluetoothLeScanner && mScanCallback == null) {
			mScanCallback = new BtLeUUIDBeaconScanCallback();
		}
	}

	/**
	 * One BTLEDevice per Bluetooth LE device of the profile, then an LE scan that connects each
	 * of them once it is seen. Power meters are numbered in list order.
	 */
	private void initBtLE() {
		initBluetoothAdapter();
		int powerMeterIndex = 0;
		synchronized (mBtleAddrsToConnect) {
			mBtleAddrsToConnect.clear();
			for (String btleLstLine : _prefs.getBluetoothLeDeviceList()) {
				// type@µ@address@µ@service@µ@name, fitness machines append @µ@characteristic
				String[] elems = btleLstLine.split("@\u00b5@");
				UUID serviceUUID = UUID.fromString(elems[2]);
				// Only fitness machine entries have a fifth field with a characteristic; for the
				// others it stays null.
				UUID charaUUID = elems.length > 4 ? UUID.fromString(elems[4]) : null;
				// Power meters are numbered in list order. For a list of heart rate, power A,
				// power B, A gets 0, B gets 1, and the heart rate device -1.
				mBtleAddrsToConnect.put(elems[1], new BTLEDevice(elems[1], serviceUUID, charaUUID, serviceUUID.equals(BtleAntpConst.UUID_POWER_SERVICE) ? powerMeterIndex++ : -1, elems[3]));
			}
		}
		if (mBluetoothAdapter != null) {
			try {
				mBluetoothAdapter.startLeScan(getLeScanCallback());
			} catch (SecurityException e) {
				Log.d("BTLE", "" + e.getMessage());
			}
		}
	}

	/**
	 * A configured device is connected the first time the scan sees it after a start or after
	 * Bluetooth was turned on again.
	 */
	private BluetoothAdapter.LeScanCallback getLeScanCallback() {
		if (mLeScanCallback == null) {
			mLeScanCallback = (device, rssi, scanRecord) -> {
				synchronized (mBtleAddrsToConnect) {
					BTLEDevice btleDevice = mBtleAddrsToConnect.get(device.getAddress());
					if (btleDevice == null || btleDevice.foundInScan) return;
					btleDevice.foundInScan = true;
				}
				// The connect runs later on mHandler's thread and not inside the scan callback.
				if (mHandler != null) mHandler.post(() -> connectToBtLeDevice(device.getAddress(), 0));
			};
		}
		return mLeScanCallback;
	}

	// Unknown addresses are shown as they are.
	private String getBTLEName(String addr) {
		BTLEDevice btleDevice = mBtleAddrsToConnect.get(addr);
		return btleDevice != null ? btleDevice.displayName : addr;
	}

	/**
	 * Connects a configured device with the GATT callback of its service; retry is the start of
	 * the callback's reconnect schedule. A treadmill also becomes the target of mTmc.
	 */
	private void connectToBtLeDevice(String addr, int retry) {
		BTLEDevice btleDevice = mBtleAddrsToConnect.get(addr);
		if (btleDevice == null || mBluetoothAdapter == null) return;
		synchronized (mBTConnectIsRunning) {
			// The add happens under the same lock as the check, so two posts for one address
			// cannot both pass.
			if (mBTConnectIsRunning.contains(addr)) return;
			mBTConnectIsRunning.add(addr);
		}
		btleDevice.connectRequested = true;
		ExtBluetoothGattCallback callback;
		// Service UUIDs are checked first, then the rower data characteristic. Any other device is
		// handled as a treadmill.
		if (btleDevice.uuid.equals(BtleAntpConst.UUID_HEART_RATE_SERVICE)) {
			callback = new HRBluetoothGattCallback(btleDevice, retry);
		} else if (btleDevice.uuid.equals(BtleAntpConst.UUID_CADENCE_SERVICE)) {
			callback = new CADBluetoothGattCallback(btleDevice, retry);
		} else if (btleDevice.uuid.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
			callback = new POWBluetoothGattCallback(btleDevice, retry);
		} else if (btleDevice.uuid.equals(BtleAntpConst.UUID_DI2_SERVICE)) {
			callback = new DI2BluetoothGattCallback(btleDevice, retry);
		} else if (BtleAntpConst.UUID_ROWER_DATA.equals(btleDevice.chara)) {
			callback = new RowerBluetoothGattCallback(btleDevice, retry);
		} else {
			MillBluetoothGattCallback millCallback = new MillBluetoothGattCallback(btleDevice, retry);
			// Only one treadmill is controlled at a time; a new treadmill connection takes over
			// mTmc and drops the control it held.
			if (mTmc == null) mTmc = new TreadMillControl(millCallback);
			else mTmc.setGattCallback(millCallback);
			callback = millCallback;
		}
		try {
			// autoConnect false makes a direct connection attempt. The GATT is kept so that
			// stopUsingGPS and the Bluetooth-off handler can close it.
			BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(addr).connectGatt(this, false, callback);
			synchronized (mActiveBtleGatts) {
				mActiveBtleGatts.add(gatt);
			}
		} catch (SecurityException e) {
			synchronized (mBTConnectIsRunning) { mBTConnectIsRunning.remove(addr); }
			Log.d("BTLE", "" + e.getMessage());
		}
	}

	// Two upper-case hex digits per byte, for example {0x0A, (byte) 0xFF} gives "0AFF".
	String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	// When the active log file does not exist yet, a pool thread polls for it every 2 s without a
	// limit, then resets the IO state, and onPostExecute runs the crash recovery on the main
	// thread. If the file exists, the recovery runs at once.
	private void continueLoggingAfterReboot() {
		final String currentActiveLoggingPath = _prefs.getCurrentActiveLoggingPath();
		if (currentActiveLoggingPath != null) {
			final File logFile = new File(currentActiveLoggingPath);
			if (!logFile.exists()) {
				// the log file is not available (yet), so wait until it exists again
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						while (!logFile.exists()) {
							try {
								Thread.currentThread();
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								// ignore
							}
						}
						IOUtils.getInstance().resetSync();
						return null;
					}

					@Override
					protected void onPostExecute(Void v) {
						_logger.doCrashRecovery(null);

					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// file exists, so good, we can just try to continue logging
				_logger.doCrashRecovery(null);
			}
		}
	}

	// Runs on a pool thread. Every stored download id whose file DownloadManager can return is
	// unpacked; the remaining ids are written back, or the key is removed when none remain.
	private void checkForCompletedDLs() {
		try {
			// check for completed downloads here
			new AsyncTask<Void, Void, Void>() {
				@SuppressWarnings("deprecation")
				@Override
				protected Void doInBackground(Void... params) {
					final DownloadManager dlm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					final Set<Long> savedIds = _prefs.getLongSet("dlmdlids");
					final Set<Long> remLater = new HashSet<Long>();
					for (long dlid : savedIds) {
						// A null Uri means the download has not finished or has gone, so its id
						// stays stored for later.
						final Uri fileUri = dlm.getUriForDownloadedFile(dlid);
						if (null != fileUri) {
							unpackMapSync(dlid, false);
							remLater.add(dlid);
						}
					}
					savedIds.removeAll(remLater);
					if (savedIds.size() > 0) {
						_prefs.setLongSet("dlmdlids", savedIds);
					} else {
						_prefs.removePrefKey("dlmdlids");
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Throwable th) {
			//ignore
		}
	}

	// Opens the downloaded archive either through the content resolver or as a plain file,
	// extracts it into the offline map folder, then closes the streams. On success it removes the
	// download, drops the id from the stored set when deleteOldMaps is true, and reloads the
	// offline maps. A toast reports the result. Without a map folder or a readable file, nothing
	// happens.
	private void unpackMapSync(final long dlid, final boolean deleteOldMaps) {
		final File dir = ContextUtils.getOsmMapPath(_prefs);
		if (dir != null) {
			DownloadManager dlm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			final Uri fileUri = dlm.getUriForDownloadedFile(dlid);
			if (fileUri != null) {
				FileInputStream bis = null;
				ParcelFileDescriptor parcelFileDescriptor = null;
				if (fileUri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
					try {
						parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(fileUri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						bis = new FileInputStream(fileDescriptor);
					} catch (FileNotFoundException e) {
						Log.d("DataLogger", "" + e.getMessage());
					}
				} else {
					final File file = new File(fileUri.getPath());
					if (file.exists()) {
						try {
							bis = new FileInputStream(file);
						} catch (FileNotFoundException e) {
							Log.d("DataLogger", "" + e.getMessage());
						}
					}
				}
				if (bis != null) {
					boolean success = false;
					try {
						Log.d("DataLogger", "Extracting file: " + fileUri.getPath());
						UnzipUtility.unzip(bis, dir, ".map");
						success = true;
					} catch (IOException e) {
						Log.e("DataLogger", "" + e.getMessage());
					}
					try {
						bis.close();
					} catch (IOException e) {
						Log.e("DataLogger", "" + e.getMessage());
					}
					if (parcelFileDescriptor != null) {
						try {
							parcelFileDescriptor.close();
						} catch (IOException e) {
							Log.e("DataLogger", "" + e.getMessage());
						}
					}
					final String title;
					// "ERROR" is shown only when the extraction threw an IOException; a file that
					// could not be opened shows nothing.
					if (success) {
						title = String.format(getString(R.string.mapdownloadcompleted), ContextUtils.getFileNameFromContentSchemeURI(this, fileUri));
						dlm.remove(dlid);
						if (deleteOldMaps) {
							Set<Long> savedIds = _prefs.getLongSet("dlmdlids");
							savedIds.remove(dlid);
							_prefs.setLongSet("dlmdlids", savedIds);
						}
						_logger.reinitOfflineOsmMaps();
					} else {
						title = "ERROR";
					}
					_logger.showToast(title, Toast.LENGTH_LONG);
				}
			}
		}
	}

	public void resetBtLeUUIDScannerContainer() {
		// The container is only reset while a scan runs. The map is cleared on a background
		// thread under its own lock.
		if (mScannIsRunning) { // we are started...
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					synchronized (mBeaconContainer) {
						mBeaconContainer.clear(); // reset
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

   /** Watches the arrival of GPS locations and reports a lost signal or requests a GPS re-init. */
   private class DataObserver extends Thread 
   {
       /**
        * Volatile, so endIt from another thread is seen. The loop notices it after its current
        * sleep ends.
        */
       private volatile boolean observe = true;
       /**
        * The update interval in ms, at least 1000 (see the constructor).
        */
       private long intervalInMs = 0;

        @Override
        public void run() 
        {
            // no location for five update intervals counts as a lost signal
            long cleepTime = this.intervalInMs * 5;
            
            // Checks once every five update intervals. With a 2 s interval, it sleeps 10 s between
            // checks.
            while (observe) 
            {
                try 
                {
                    sleep(cleepTime);
                } catch (InterruptedException e) {
                }
                
                try 
                {
                    long now = GPSLoggerCore.getCurrentTimestamp();
                    
                    if (observe)
                    {
                        // Until the first GPS fix arrives, the silence is measured from the
                        // observer's start.
                        long gpsCheckTime = _lastReceivedGpsLocationGpslTime == 0  ? this.observerStartTime : _lastReceivedGpsLocationGpslTime;
    
                        // For example, with a 2 s interval and the last fix at t=100 s, a check at
                        // t=111 s reports a lost signal with that fix time. With no fix ever, the
                        // start time is reported and the second argument is true.
                        if ((now > (gpsCheckTime + cleepTime)) && (_logger != null))
                        {
                            try
                            {
                                if  (_lastReceivedGpsLocationGpslTime != 0L)
                                {
                                    _logger.gpsSignalLostCalledByObserverThread(_lastReceivedGpsLocationGpslTime, false);
                                } 
                                else
                                {
                                    _logger.gpsSignalLostCalledByObserverThread(observerStartTime, true);
                                }
                            }
                            catch (Throwable e)
                            {
                                // ignored, the auto pause is switched off anyway
                            }
                    
                            _logger.ensureAutoPauseOffCauseOfBadGpsSignal();
                        }
        
                        if (_logger != null)
                        {
                            // A GPS re-init is requested after 90 silent intervals while logging
                            // and after 180 otherwise, for example 180 s or 360 s at a 2 s
                            // interval. This thread then ends.
                            long checkReinitAfterInMillis = this.intervalInMs * (_logger.isLoggingMode() ? 90 : 180);
                            if ((now > (gpsCheckTime + checkReinitAfterInMillis)) && (_logger != null))
                            {
                                _logger.callGpsReInit(); 
                                observe = false;
                                break;
                            }
                        }
                     }
                } 
                catch (Throwable e) 
                {
                    // ignored, keep observing
                }
            }  
        }
            
        public void endIt() 
        {
            this.observe = false;
        }

        private DataObserver() 
        {
            super("DataLoggerAliveChecker"); // Thread name
            // An interval of 0 is treated as 1 s, so the sleep time is never zero.
            int timeinsec = _prefs.getUpdateIntervalInSeconds();
            if (timeinsec == 0) timeinsec = 1;
            this.intervalInMs = (timeinsec * 1000L);
        }
      
        /**
         * Set when the thread is constructed. checkAntNotify also reads it for its two-minute
         * quiet window.
         */
        long observerStartTime  = System.currentTimeMillis();}

   /** Controls a treadmill through its fitness machine control point. */
   public class TreadMillControl
   {
        /**
         * The speed equivalent to the current belt speed on level ground, in treadmill units. The
         * uphill adjustment divides it by the grade factor to choose a new speed.
         */
        protected int baseSpeedInOrgTmUnit;
        /**
         * The last parsed treadmill data. MillBluetoothGattCallback writes it while holding this
         * object's monitor.
         */
        protected TreadMillData iCurrentTmState;
        /**
         * The speed and log text of the adjustment the grade simulation planned last. A posted
         * Runnable reads them when it runs, so a newer plan replaces an older one that has not run
         * yet.
         */
        protected int planedSpeedAdjustment;
        protected String planedSpeedAdjustmentTxt;
        /**
         * Defaults in treadmill units until the device reports its supported speed and inclination
         * ranges, which MillBluetoothGattCallback reads and writes into these fields.
         */
        private int MAX_SPEED_ORGUNIT = 2000;
        private int MIN_SPEED_ORGUNIT = 100;
        private int INC_SPEED_ORGUNIT = 10;
        private int MAX_CLIMB_ORGUNIT = 150;
        private int MIN_CLIMB_ORGUNIT = 0;
        private int INC_CLIMB_ORGUNIT = 10;
        /**
         * Speed changes requested by code are ignored unless this is on; manual plus and minus
         * steps always pass.
         */
        private boolean allowSpeedControl = false;
        /**
         * True after a control request write succeeded. setGattCallback clears it, so the next
         * command asks a new device for control first.
         */
        private boolean hasControl = false;
        /**
         * Set when a speed write requested by code succeeds. Speed changes in the next 1500 ms are
         * not taken as a new base speed.
         */
        public long lastSpeedAdjustmentByCode = 0L;
        private MillBluetoothGattCallback iGattCallback;

        public TreadMillControl(MillBluetoothGattCallback iGattCallback)
        {
            this.iGattCallback = iGattCallback;
        }

        /**
         * Synchronized together with the command Runnables, so a command never sends through a
         * half-swapped callback.
         */
        public synchronized void setGattCallback(MillBluetoothGattCallback iGattCallback)
        {
            hasControl = false;
            this.iGattCallback = iGattCallback;
        }

        public synchronized MillBluetoothGattCallback getGatt()
        {
            return iGattCallback;
        }

        public void speedControl(boolean allowSpeedControl)
        {
            this.allowSpeedControl = allowSpeedControl;
        }

        /**
         * Requests control of the treadmill if not yet granted; once control is held
         * the given command is run (delayed after a fresh request).
         */
        private synchronized boolean checkControlAndRun(Runnable runnable)
        {
            if (!hasControl)
            {
                MillBluetoothGattCallback gattCallback = this.iGattCallback;
                // A true write result only means the request was sent; the device's reply is not
                // checked. The first command then waits 500 ms, so the control request write is
                // finished before the command write.
                if (gattCallback != null && (hasControl = gattCallback.sendCommand(new byte[]{0}))
                    && DataLogger.this.mHandler != null && runnable != null)
                {
                    // After a failed request write nothing runs, and the next command tries the
                    // control request again.
                    DataLogger.this.mHandler.postDelayed(runnable, 500L);
                }
            }
            else if (DataLogger.this.mHandler != null && runnable != null)
            {
                DataLogger.this.mHandler.post(runnable);
            }
            return hasControl;
        }

        /**
         * Each command Runnable locks this object again, because it runs later on the handler
         * thread.
         */
        public synchronized void start()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{7});
                    }
                }
            });
        }

        public synchronized void startWithSpeed(float speedInMeterPerSecond, int delayInMs)
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{7});
                    }
                }
                // The speed is set delayInMs after the start command and as a code request, so
                // allowSpeedControl must be on for it to apply.
                DataLogger.this.mHandler.postDelayed(() -> setSpeedInMeterPerSeconds(speedInMeterPerSecond, true), delayInMs);
            });
        }

        public synchronized void stop()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{8, 1});
                    }
                }
            });
        }

        public synchronized void pause()
        {
            checkControlAndRun(() -> {
                synchronized (this)
                {
                    MillBluetoothGattCallback gattCallback = this.iGattCallback;
                    if (gattCallback != null)
                    {
                        gattCallback.sendCommand(new byte[]{8, 2});
                    }
                }
            });
        }

        /**
         * Steps up by the device increment up to the maximum, for example 1000 with increment 10
         * gives 1010; at or above the maximum the maximum is sent.
         */
        public void setSpeedPlus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int speedOrgValue = currentState.speedOrgValue;
                int maxSpeed = MAX_SPEED_ORGUNIT;
                if (speedOrgValue < maxSpeed)
                {
                    setSpeed(Math.min(this.iCurrentTmState.speedOrgValue + INC_SPEED_ORGUNIT, MAX_SPEED_ORGUNIT), false);
                    return;
                }
                setSpeed(maxSpeed, false);
            }
        }

        /**
         * Steps down without going below the minimum. For example, 105 with minimum 100 and
         * increment 10 is below 110, so 100 is sent.
         */
        public void setSpeedMinus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int speedOrgValue = currentState.speedOrgValue;
                int minSpeed = MIN_SPEED_ORGUNIT;
                if (speedOrgValue >= INC_SPEED_ORGUNIT + minSpeed)
                {
                    setSpeed(Math.max(this.iCurrentTmState.speedOrgValue - INC_SPEED_ORGUNIT, MIN_SPEED_ORGUNIT), false);
                    return;
                }
                setSpeed(minSpeed, false);
            }
        }

        /** converts m/s to the treadmill unit (0.01 km/h, rounded to 0.1 km/h) */
        public synchronized void setSpeedInMeterPerSeconds(float speedInMeterPerSecond, boolean byCode)
        {
            // For example, 2.78 m/s times 36 is 100.08, rounded to 100, times 10 gives 1000, which
            // is 10.00 km/h in these units.
            setSpeed(Math.round(speedInMeterPerSecond * 36.0F) * 10, byCode);
        }

        public synchronized void setSpeed(int speed, boolean byCode)
        {
            // Only speed set by code is gated; setSpeedPlus and setSpeedMinus pass false and
            // always go through.
            if (byCode && !allowSpeedControl)
            {
                Log.d("DataLogger", "SPEED CONTROL - DISABLED " + speed / 100.0F + " IGNORE REQUEST...");
            }
            else
            {
                TreadMillData currentState = this.iCurrentTmState;
                // A speed equal to the current one is not sent, which avoids a write and a
                // needless control request.
                if (currentState != null && currentState.speedOrgValue == speed)
                {
                    Log.d("DataLogger", "SKIPPED cause " + speed / 100.0F + " already running...");
                }
                else
                {
                    checkControlAndRun(() -> {
                        synchronized (this)
                        {
                            MillBluetoothGattCallback gattCallback = this.iGattCallback;
                            // The speed is sent as op code 2 with an unsigned 16-bit value. Only a
                            // successful write requested by code sets the timestamp that keeps
                            // base speed detection quiet.
                            if (gattCallback != null
                                && gattCallback.sendCommand(getData((byte) 2, BluetoothGattCharacteristic.FORMAT_UINT16, speed))
                                && byCode)
                            {
                                lastSpeedAdjustmentByCode = System.currentTimeMillis();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Steps up by the increment and never above the maximum. For example, 140 with increment
         * 10 gives 150.
         */
        public void setGradePlus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int climbOrgValue = currentState.climbOrgValue;
                int maxClimb = MAX_CLIMB_ORGUNIT;
                if (climbOrgValue <= maxClimb)
                {
                    setGrade(Math.min(this.iCurrentTmState.climbOrgValue + INC_CLIMB_ORGUNIT, MAX_CLIMB_ORGUNIT));
                    return;
                }
                setGrade(maxClimb);
            }
        }

        /**
         * Steps down by the increment, or goes to the minimum when less than one step remains. For
         * example, 15 gives 5, and 5 gives 0.
         */
        public void setGradeMinus()
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState != null)
            {
                int climbOrgValue = currentState.climbOrgValue;
                int minClimb = MIN_CLIMB_ORGUNIT;
                if (climbOrgValue >= INC_CLIMB_ORGUNIT + minClimb)
                {
                    setGrade(this.iCurrentTmState.climbOrgValue - INC_CLIMB_ORGUNIT);
                    return;
                }
                setGrade(minClimb);
            }
        }

        /**
         * The grade is in treadmill units, sent as op code 3 with a signed 16-bit value. A value
         * equal to the current one is not sent.
         */
        public synchronized void setGrade(int grade)
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState == null || currentState.climbOrgValue != grade)
            {
                checkControlAndRun(() -> {
                    synchronized (this)
                    {
                        MillBluetoothGattCallback gattCallback = this.iGattCallback;
                        if (gattCallback != null)
                        {
                            gattCallback.sendCommand(getData((byte) 3, BluetoothGattCharacteristic.FORMAT_SINT16, grade));
                        }
                    }
                });
            }
        }

        /**
         * Compared as a float with the current climb; a current climb of NaN never matches, so the
         * command is sent.
         */
        public synchronized void setGradeInPercent(float gradeInPercent)
        {
            TreadMillData currentState = this.iCurrentTmState;
            if (currentState == null || currentState.climbInPercent != gradeInPercent)
            {
                checkControlAndRun(() -> {
                    synchronized (this)
                    {
                        if (iGattCallback != null)
                        {
                            // Percent to tenths of a percent, for example 3.5 % gives 35.
                            int round = Math.round(gradeInPercent * 10.0F);
                            iGattCallback.sendCommand(getData((byte) 3, BluetoothGattCharacteristic.FORMAT_SINT16, round));
                        }
                    }
                });
            }
        }

        /** builds a control point command: op code followed by the value in the given format */
        private byte[] getData(byte opCode, int formatType, int value)
        {
            // A throwaway characteristic is used only to encode the value. setValue allocates
            // offset plus the format size, and the op code then goes into byte 0. For example, op
            // code 2, UINT16 and 1000 give {0x02, 0xE8, 0x03}.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BtleAntpConst.UUID_FM_CONTROLPOINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value, formatType, 1);
            byte[] data = characteristic.getValue();
            data[0] = opCode;
            return data;
        }}

   // Adds the GnssStatus callback and the newer NMEA listener for API 24 and up, and hands both
   // into the same counting and NMEA code as the legacy listener.
   private class LocationProviderImplApi24 extends LocationProviderImpl implements OnNmeaMessageListener
   {
        private GnssStatus.Callback iGnssStatusCallback = new GnssStatus.Callback()
        {
            private int iTtffMillis;

            @Override
            public void onSatelliteStatusChanged(GnssStatus status)
            {
                super.onSatelliteStatusChanged(status);
                try
                {
                    // Satellites are counted only while fixes do not carry a satellites extra; see
                    // getSats.
                    if (LocationProviderImplApi24.this.satListenerIsRequiredToRun)
                    {
                        LocationProviderImplApi24.this.mSatellites = 0;
                        int satelliteCount = status.getSatelliteCount();
                        for (int i = 0; i < satelliteCount; i++)
                        { // count the satellites used in the fix or with a usable signal
                            // Counts a satellite that is used in the fix or has a signal above
                            // 24.9 dB-Hz. For example, 8 visible, 5 used and 2 more above the
                            // limit gives 7.
                            if (status.usedInFix(i) || status.getCn0DbHz(i) > 24.9)
                            {
                                LocationProviderImplApi24.this.mSatellites++;
                            }
                        }
                        if (LocationProviderImplApi24.this.mSatellites > 0 && _logger != null)
                        {
                            _logger.seeingSats(LocationProviderImplApi24.this.mSatellites);
                        }
                    }
                }
                catch (SecurityException e)
                {
                    if (_logger != null)
                    {
                        _logger.checkPermissions("location_perm");
                    }
                }
                catch (Throwable e)
                {
                    // ignored
                }
            }

            @Override
            public void onStarted()
            {
                super.onStarted();
            }

            @Override
            public void onStopped()
            {
                super.onStopped();
                // When GNSS stops, counting is switched on again, and auto-pause is forced off
                // because no good signal can follow.
                LocationProviderImplApi24.this.satListenerIsRequiredToRun = true;
                if (_logger != null)
                {
                    _logger.ensureAutoPauseOffCauseOfBadGpsSignal();
                }
            }

            @Override
            public void onFirstFix(int iTtffMillis)
            {
                super.onFirstFix(iTtffMillis);
                this.iTtffMillis = iTtffMillis;
            }
        };

        private LocationProviderImplApi24()
        {
            super();
        }

        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            // The newer callback passes the sentence first; it is handed on to the legacy handler
            // in that method's order.
            onNmeaReceived(timestamp, message);
        }}
   
   // Starts the filtered beacon scan once the permissions are held, a scanner exists, the adapter
   // is on and no scan is running. The beacon container starts empty for each scan. With
   // expectRecheck, a check 30 s later restarts the scan if it delivered nothing; that check
   // schedules the next one, so checks repeat while the scan stays active.
   public void startUUIDScan(boolean expectRecheck)
   {
        // With true, a missing Bluetooth permission also triggers a permission request.
        boolean hasScanPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? checkScanPermissions(true) : true;
   
        if  (hasScanPermission)
        {
            if (mBluetoothLeScanner != null)
            {
                BluetoothAdapter adapter = this.mBluetoothAdapter;
                if ((adapter != null) && adapter.isEnabled() && !mScannIsRunning)
                {
                    Log.d("DataLogger", "UUID0x mBluetoothLeScanner.startScan() called mode: [" + mUUIDScanMode + "]");

                    ScanSettings.Builder sb = new ScanSettings.Builder();
                    ScanSettings settings = sb.build(); 
                    ArrayList<ScanFilter> filters  = new ArrayList<ScanFilter>();

                    // the scan mode is matched by its string hash and confirmed with equals()
                    String scanMode = mUUIDScanMode;
                    int scanModeIndex;
                    // The mode string is matched by its hash code and then confirmed with equals
                    // against a literal; a string that matches no case gives -1.
                    switch (scanMode.hashCode())
                    {
                        case -886123148:
                            scanModeIndex = scanMode.equals("") ? 0 : -1;
                            break;
                        case 68797:
                            scanModeIndex = scanMode.equals("") ? 3 : -1;
                            break;
                        case 81910:
                            scanModeIndex = scanMode.equals("") ? 1 : -1;
                            break;
                        default:
                            scanModeIndex = -1;
                            break;
                    }
                    
                    // Index 0 scans for both service UUIDs and clears the scan UUID, so
                    // handleResult looks at each result's UUIDs to tell them apart. Index 1
                    // filters on the SCF UUID. Every other index, including -1 and 3, filters on
                    // the ENF UUID.
                    if (scanModeIndex == 0)
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_ENF_UUID).build());
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_SCF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(null);
                    } else
                    if (scanModeIndex == 1)
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_SCF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(BtleAntpConst.THE_EVIL_SCF_UUID);
                    } else
                    {
                        filters.add(new ScanFilter.Builder().setServiceUuid(BtleAntpConst.THE_EVIL_ENF_UUID).build());
                        ((BtLeUUIDBeaconScanCallback)mScanCallback).setScanUUID(BtleAntpConst.THE_EVIL_ENF_UUID);
                    }
                    
                    // A new map, so beacons from a previous scan or mode are not counted.
                    mBeaconContainer = new HashMap<String, BtLeUUIDBeacon>();
    
                    try
                    {   
                        ((BluetoothLeScanner)mBluetoothLeScanner).startScan(filters, settings, (BtLeUUIDBeaconScanCallback)mScanCallback);
                        // Set only when startScan returned normally; after a SecurityException the
                        // next check tries again.
                        mScannIsRunning = true;
                    } 
                    catch (SecurityException e)
                    {
                        Log.d("BTLE","No permission! ((BluetoothLeScanner) mBluetoothLeScanner).startScan");
                    }
                }
            }
        
            // Posted even when nothing was started, so a scan blocked because the adapter was off
            // is retried.
            if (expectRecheck && (mHandler != null))
            {
                mHandler.postDelayed(() -> checkForBtLeUUIDBeaconScanStart(), 30000L);
            }
        }
    }
    
    // Pending batched results are flushed into the callback before the scan stops. The flag is
    // cleared on success and on any failure other than a SecurityException.
    public void stopUUIDScan()
    {
        if (mScannIsRunning)
        {
            mScannResultsOnStart = false;
            mBeaconContainer = new HashMap<String,  BtLeUUIDBeacon>();
            
            if (mBluetoothLeScanner != null)
            {
                Log.d("DataLogger", "UUID0x mBluetoothLeScanner.stopScan() called");
                // A flush failure is only logged, and the stop is still attempted.
                try 
                {
                    ((BluetoothLeScanner)mBluetoothLeScanner).flushPendingScanResults((BtLeUUIDBeaconScanCallback)mScanCallback);
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", se.getMessage()+"");
                }
                catch (Exception e)
                {
                    Log.d("DataLogger", e.getMessage()+"");
                }
                
                try 
                {
                    ((BluetoothLeScanner)mBluetoothLeScanner).stopScan((BtLeUUIDBeaconScanCallback)mScanCallback); 
                    mScannIsRunning = false;
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", se.getMessage()+"");
                }
                catch (Throwable e)
                {
                    mScannIsRunning = false;
                }
            }
        }
    }

    // Outside a binder call, getCallingUid returns this process's own uid. noteOp also records the
    // operation as performed.
    private static boolean isAppOppAllowed(final AppOpsManager iOps, String  op, String iPackage)
    {
        int mode =iOps.noteOp(op, android.os.Binder.getCallingUid(), iPackage);
        
        return mode == AppOpsManager.MODE_ALLOWED;
    }
    
    // Runs only while beacon scanning is enabled. A scan that has run without any result is
    // stopped after 500 ms and started again after 5 s; when no scan runs, one is started after
    // 500 ms.
    public void checkForBtLeUUIDBeaconScanStart()
    {
        boolean scanPermitted = _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
     
        if  (!scanPermitted)
            return;
        
        // Results seen since the start mean the scan works, and then nothing happens.
        if  ((mScannIsRunning && !mScannResultsOnStart))
            {
                if (mHandler != null)
                {
                    Log.w("DataLogger", "UUID0x checkForBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: TRUE");
         
                    mHandler.postDelayed(() -> stopUUIDScan(), 500L);
         
                    mHandler.postDelayed(() -> startUUIDScan(true), 5000L);
                }
            } else
            if  (!mScannIsRunning && (mHandler != null))
            {
                // A start at this point also schedules the next check in 30 s.
                Log.w("DataLogger", "UUID0x checkForBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: FALSE");
                mHandler.postDelayed(() -> startUUIDScan(true), 500L);
            }
    }
    
    
    // Used after a mode change. Unlike checkForBtLeUUIDBeaconScanStart, it restarts a scan that is
    // delivering results, so the new filter takes effect; a running scan without results is left
    // alone.
    public void restartBtLeUUIDBeaconScanStart()
    {
        boolean scanPermitted = _prefs.getBooleanFromProfileWithFallback(R.string.PKEY_SCANBTLEUUID, R.string.DVAL_SCANBTLEUUID);
     
        if  (!scanPermitted)
            return;
        
            // Stop at 500 ms and start at 5 s, so the adapter has time to end the old scan first.
            if  (mScannIsRunning && mScannResultsOnStart)
            {
                if (mHandler != null)
                {
                    Log.w("DataLogger", "UUID0x restartBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: TRUE");
         
                    mHandler.postDelayed(() -> stopUUIDScan(), 500L);
         
                    mHandler.postDelayed(() -> startUUIDScan(true), 5000L);
                }
            } else
            if  (!mScannIsRunning && (mHandler != null))
            {
                Log.w("DataLogger", "UUID0x restartBtLeUUIDBeaconScanStart() triggered - mScannIsRunning: FALSE");
                mHandler.postDelayed(() -> startUUIDScan(true),500L);
            }
    }
    
    // Returns true only when every Bluetooth permission of the running API level, fine location
    // and the fine-location app op are granted. With checkIt, a missing Bluetooth permission also
    // leads to a permission request; a missing location permission alone asks for nothing.
    private boolean checkScanPermissions(boolean checkIt) 
    {
        if  (mAppOps == null)
        {
            mAppOps = getSystemService(AppOpsManager.class);
        }
        
        // permissions that do not exist on the running Android version count as granted
        boolean granted_blue = true;
        boolean granted_blue_adm = true;
        boolean granted_connect = true;
        boolean granted_scan = true;
        boolean granted_advertise = true;
        
        // Up to API 30 the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions apply; from API 31 on,
        // connect, scan and advertise are checked instead.
        if  (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R)
        {
            granted_blue = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            granted_blue_adm = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            granted_connect = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            granted_scan = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            granted_advertise = checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
        }
        
        // The app op is checked against the literal package name, together with the runtime
        // permission.
        if (granted_scan 
            && granted_connect
            && granted_advertise 
            && granted_blue
            && granted_blue_adm
            && checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && isAppOppAllowed(mAppOps, AppOpsManager.OPSTR_FINE_LOCATION, "com.ixvolor.gpslogger"))
        {
            return true;
        }

        if ((!granted_scan
            || !granted_connect
            || !granted_advertise 
            || !granted_blue
            || !granted_blue_adm
            )
            && (_logger != null))
        {
            if (checkIt)
            {
                _logger.checkPermissions("bluetooth_perm");
            }
        }
    
        // Dropped so the next check fetches the manager again.
        mAppOps = null;
        return false;
    }

    // Handles the fixes, provider events, legacy GPS status and NMEA for the session. Only fixes
    // from a provider whose name contains "gps" become records. The geoid height taken from NMEA
    // is attached to a fix for up to 5 minutes, and satellite counts come either from the fix's
    // extras or from status callbacks.
    private class LocationProviderImpl implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener
    {
        /**
         * The geoid separation from the latest NMEA data. NaN until one is parsed.
         */
        private float mGeoIdHeight = Float.NaN;
        private long mGeoIdHeightGpslTimeTs = 0;

        /**
         * The last status-based satellite count; -1 until a count has been made.
         */
        protected int mSatellites = -1;
        /**
         * True while status callbacks must count satellites because fixes carry no usable count.
         * getSats clears it once a GPS fix brings its own count.
         */
        protected boolean satListenerIsRequiredToRun = true;

        /**
         * The NMEA cluster being collected. It is handed to the logger when a sentence with
         * another timestamp starts a new one.
         */
        private RecordNmea iActiveNmeaRec = null;
        private long iLastProcessedNmeaTs = -1;
        /**
         * Cleared when the platform refuses the legacy GPS status API, which stops further
         * getGpsStatus calls.
         */
        private boolean iRequestGPSStatusFromLocationManager = true;
        /**
         * Passed back into getGpsStatus so the platform fills the same object again instead of
         * creating a new one.
         */
        private GpsStatus iGpsStatus = null;

        public LocationProviderImpl() {}

        @Override
        public void onLocationChanged(Location p_loc)
        {
            long lCurTime;

            try
            {
                lCurTime = GPSLoggerCore.getCurrentTimestamp();

                // The reference is the current time and not the fix time, so a second callback in
                // the same millisecond as the last GPS fix is dropped.
                if (lCurTime <= _lastReceivedGpsLocationGpslTime)
                    return; // Ignore updates that are not newer than the last one
            }
            catch (Throwable th)
            {
                return;
            }

            try
            {
                boolean                lGps = false;
                Record lRec;

                try
                {
                    // Fixes from other providers, such as fused or network, are dropped here;
                    // coarse fixes go through SimpleLocationProviderImpl.
                    lGps = (p_loc.getProvider().toLowerCase().contains("gps")) ? true : false;
                }
                catch (Exception ex) { }

                if (lGps) // We received GPS position
                {
                    _lastReceivedGpsLocationGpslTime = lCurTime;

                    // The geoid height is attached only when it is younger than 5 minutes, and NaN
                    // otherwise.
                    lRec = new Record(lCurTime,
                            _mUseMsl,
                            p_loc,
                            (lCurTime-mGeoIdHeightGpslTimeTs < (5*60*1000) /* 5 min */) ? mGeoIdHeight : Float.NaN, getSats(p_loc, lGps));

                    _logger.newLocationRecordReceived(lRec, true, false);

                    updateNotificationText(lRec, lCurTime);
                }
            }
            catch (Throwable p_th)
            {
            }
        }

        /**
         * Prefers the fix's own "satellites" extra when it is positive, and then turns off status
         * counting for GPS fixes. A GPS fix without the extra turns counting back on. Otherwise it
         * returns the counted value, or -1. For example, an extra of 9 returns 9; an extra of 0
         * falls back to a counted 6.
         */
        private int getSats(Location p_loc, boolean p_gps)
        {
            if (p_loc != null)
            {
                Bundle lParam = p_loc.getExtras();

                if (lParam != null && lParam.containsKey("satellites"))
                {
                    int lSats = lParam.getInt("satellites");

                    if (lSats > 0)
                    {
                        if (satListenerIsRequiredToRun && p_gps)
                        {
                            satListenerIsRequiredToRun = false;
                        }

                        return lSats;
                    }
                }
                else
                {
                    if ((p_gps && !satListenerIsRequiredToRun))
                    {
                        satListenerIsRequiredToRun = true;
                    }
                }
            }

            return (mSatellites > 0) ? mSatellites : -1;
        }

        @Override
        public void onProviderDisabled(String p_provider)
        {
            try
            {
                Log.i("DataLogger", "onProviderDisabled");

                // Only the disabling of a provider whose name contains "gps" shows the settings
                // alert.
                if (_logger != null && (p_provider != null && p_provider.toLowerCase().indexOf("gps") > -1))
                {
                    _logger.showSettingsAlert();
                }
            }
            catch (Throwable th) {}
        }

        @Override
        public void onProviderEnabled(String p_provider)
        {
            Log.i("DataLogger", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String p_provider, int p_status, Bundle p_extras)
        {
            // A provider out of service turns satellite counting back on and forces auto-pause
            // off, since a bad signal would otherwise look like standing still.
            if (p_status == LocationProvider.OUT_OF_SERVICE || p_status == LocationProvider.TEMPORARILY_UNAVAILABLE)
            {
                satListenerIsRequiredToRun = true;

                if (_logger != null) _logger.ensureAutoPauseOffCauseOfBadGpsSignal(); // Bad signal - make sure auto pause is off
            }
        }

        /**
         * With NMEA saving on, sentences with the same timestamp are gathered into one RecordNmea,
         * and a sentence that does not fit sends a clone of the cluster to the logger and starts a
         * new one. The geoid height is taken from each cluster. With saving off, a GGA sentence is
         * parsed at most every 30 s for the geoid height alone.
         */
        @Override
        public void onNmeaReceived(long tstamp, String p_nmeaSentence)
        {
          try
          {
            if (_p_saveNMEAData)
            {
                if (iActiveNmeaRec == null)
                {
                    iActiveNmeaRec = new RecordNmea(tstamp, GPSLoggerCore.getCurrentTimestamp(), p_nmeaSentence);
                }
                else
                {
                    // Sending a clone keeps the logger's copy apart from the object that was just
                    // replaced.
                    if (!iActiveNmeaRec.checkSentenceForCurrentTimeStampAndAddIfPossible(tstamp, p_nmeaSentence)) // This string did not belong to our current cluster
                    {
                        if (_logger != null) _logger.newNmeaRecReceived(iActiveNmeaRec.clone());

                        iActiveNmeaRec = new RecordNmea(tstamp, GPSLoggerCore.getCurrentTimestamp(), p_nmeaSentence);
                    }
                }

                if (iActiveNmeaRec != null)
                {
                    String lGeoIdHeight = iActiveNmeaRec.getGeoIdHeight();

                    if (lGeoIdHeight != null)
                    {
                        mGeoIdHeight        = Float.parseFloat(lGeoIdHeight);
                        mGeoIdHeightGpslTimeTs = iActiveNmeaRec.tStamp; // Save GPS timestamp to know how long the value is active!
                    }
                }
            }
            else
            {
                // The 30 s limit uses the NMEA timestamps; iLastProcessedNmeaTs starts at -1, so
                // the first GGA is used.
                if ((iLastProcessedNmeaTs + 30*1000) < tstamp &&    // Wait at least 30s for the next line
                        p_nmeaSentence != null)
                {
                    p_nmeaSentence = p_nmeaSentence.trim();

                    if (p_nmeaSentence.toUpperCase(Locale.US).contains("GGA"))
                    {
                        String[] lSplits = p_nmeaSentence.split(",");
                        String   lV      = null;

                        // Field 11 of a GGA sentence is the geoid separation; for
                        // "...,545.4,M,46.9,M,,*47" it is 46.9. An empty field is skipped and the
                        // next sentence is tried.
                        if (lSplits.length > 11 && (lV = lSplits[11]) != null && lV.length() > 0)
                        {
                            try
                            {
                                iLastProcessedNmeaTs = tstamp;

                                mGeoIdHeight = Float.parseFloat(lV);
                                mGeoIdHeightGpslTimeTs  = GPSLoggerCore.getCurrentTimestamp(); // Save GPS timestamp to know how long the value is active!
                            }
                            catch (NumberFormatException e) {}
                        }
                    }
                }
            }
          }
          catch (Throwable th)
          {
          }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int p_event)
        {
            try
            {
                // Status is only fetched while counting is needed and the platform allows the
                // legacy API.
                if ((p_event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || p_event == GpsStatus.GPS_EVENT_FIRST_FIX) && satListenerIsRequiredToRun && iRequestGPSStatusFromLocationManager) // Status change or first fix...!
                {
                    try
                    {
                        iGpsStatus = mLocationManager.getGpsStatus(iGpsStatus);
                    }
                    catch(UnsupportedOperationException ex)
                    {
                        String lErwhMsg = ex.getMessage();

                        Log.e("DataLogger", ""+lErwhMsg);

                        if (lErwhMsg != null && lErwhMsg.contains("GnssStatus APIs instead"))
                        {
                            iRequestGPSStatusFromLocationManager = false;
                        }
                    }

                    if (iGpsStatus != null)
                    {
                        Iterable<GpsSatellite> lSat = iGpsStatus.getSatellites();

                        mSatellites = 0;

                        for (GpsSatellite lSatellite : lSat)
                        {
                            // A satellite counts when it is used in the fix or its SNR is above
                            // 24.9.
                            if (lSatellite.usedInFix() || lSatellite.getSnr() > 24.9)
                            {
                                mSatellites++;
                            }
                        }

                        if (mSatellites > 0 && _logger != null) _logger.seeingSats(mSatellites);
                    }
                }

                // A stopped GPS engine turns counting back on and forces auto-pause off.
                if (p_event == GpsStatus.GPS_EVENT_STOPPED)
                {
                    satListenerIsRequiredToRun = true;

                    if (_logger != null) _logger.ensureAutoPauseOffCauseOfBadGpsSignal(); // GPS stopped - make sure auto pause is off
                }
            }
            catch (SecurityException sex) // Position permission has been revoked
            {
                if (_logger != null) _logger.checkPermissions("location_perm");
            }
            catch (Throwable th)
            {
            }
        }}

    // Checks at most every 30 days whether the device computes distances wrongly, and if so switches to the simple calculation
    private class CheckForJavaJITCompilerBugTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs at most once every 30 days. It sums two distance functions 100000 times over the
         * same pair of points and compares the difference of the integer parts with a fixed
         * expected value. A mismatch sets the static simple-distance flag, stores it and shows a
         * toast; either way the check time is stored.
         */
        @Override
        protected Void doInBackground(Void... p_params)
        {
            long lBugFreeTs = _prefs.getOsJavaJITBugFreeTs();
            long lNow       = System.currentTimeMillis();

            // 30 days is 2592000000 ms; the 30L keeps the product in long arithmetic.
            if (lBugFreeTs + 30L*24*60*60*1000 < lNow)
            {
                double lDistV4 = 0.0;
                double lDistV1 = 0.0;

                // Summing 100000 small distances magnifies any per-call deviation enough to show
                // up in the integer parts.
                for (int i = 0; i < 100000; i++)
                {
                    lDistV4 += Dist.distanceV4(50.0, 10.0, 50.0001, 10.00005);
                    lDistV1 += Dist.distanceV1(50.0, 10.0, 50.0001, 10.00005);
                }

                if ((int) lDistV4 - (int) lDistV1 != 663)
                {
                    Path.USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG = true;

                    _prefs.setBoolean("USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG", true);
                    _prefs.setOsJavaJITBugFreeTs(lNow);

                    _logger.showToast("Device OS seems to have a math-bug - using simple distance calculation mode", Toast.LENGTH_LONG);
                }
                else
                {
                    Log.e("DISTWTF", "All seems to be fine!");

                    _prefs.setBoolean("USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG", false);
                    _prefs.setOsJavaJITBugFreeTs(lNow);
                }
            }

            return null;
        }}

    // Called from onServicesDiscovered once the main service is found. Callbacks without a single
    // fixed characteristic use it to set up their own notifications.
    public interface AdditionalServiceRegistrationCallback
    {
        void register(BluetoothGatt p_gatt, int p_status);}

    // Base for all LE device callbacks. After discovery it enables notifications on the given
    // characteristic, records the connection, and reports the device as available. After a
    // disconnect it closes the GATT, reports it unavailable and schedules a reconnect with a
    // growing delay. Subclasses parse the data and choose the device type for checkAntNotify.
    private abstract class ExtBluetoothGattCallback extends BluetoothGattCallback
    {
        /**
         * The first GATT seen in a connection callback. sendCommand writes through it, and it is
         * closed 250 ms after a disconnect.
         */
        protected BluetoothGatt           lDeviceGatt;
        /**
         * The main service found by onServicesDiscovered; null until then, or when the device
         * lacks it.
         */
        protected BluetoothGattService    lGattService;
        /**
         * -1 until the first availability report, which sets it to the device's hashCode; later
         * reports use that same key.
         */
        protected int                     lAntNotifyId       = -1;
        protected AdditionalServiceRegistrationCallback addonRegisterCallback = null;

        protected String lDeviceId;
        private   final UUID lServiceUUID, lCharaUUID001;

        /**
         * Seeded from the constructor's fourth argument and increased on each disconnect. The
         * reconnect passes it on, so the delay keeps growing across connections.
         */
        private int lRetryCounter;

        /**
         * p_charaUUID1 may be null for callbacks that register their characteristics through
         * addonRegisterCallback.
         */
        public ExtBluetoothGattCallback(String p_deviceId, UUID p_serviceUUID, UUID p_charaUUID1, int p_retryMode)
        {
            lDeviceId    = p_deviceId;
            lServiceUUID = p_serviceUUID;
            lCharaUUID001 = p_charaUUID1;
            lRetryCounter = p_retryMode;
        }

        /**
         * Uses the standard notification value; DI2BluetoothGattCallback passes the indication
         * value for its button channel.
         */
        protected void reqCharacteristicNotification(BluetoothGatt p_gatt, BluetoothGattCharacteristic p_char)
        {
            reqCharacteristicNotification(p_gatt, p_char, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        /**
         * Enables notification delivery on the local side, then writes the value into the device's
         * client configuration descriptor. Without that descriptor only the local part is done. A
         * null characteristic is ignored.
         */
        protected void reqCharacteristicNotification(BluetoothGatt p_gatt, BluetoothGattCharacteristic p_char, byte[] p_desc)
        {
            if (p_char != null)
            {
                try
                {
                    p_gatt.setCharacteristicNotification(p_char, true);

                    BluetoothGattDescriptor lDescriptor = p_char.getDescriptor(BtleAntpConst.CLIENT_CHARACTERISTIC_CONFIG);

                    if (lDescriptor != null)
                    {
                        lDescriptor.setValue(p_desc);
                        p_gatt.writeDescriptor(lDescriptor);
                    }
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", ""+se.getMessage());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt p_gatt, int status)
        {
            Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onServicesDiscovered()");

            if (debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onServicesDiscovered()");

            // When the device lacks the service, nothing is registered and no addon callback runs.
            if ((lGattService = p_gatt.getService(lServiceUUID)) != null)
            {
                if (lCharaUUID001 != null && mHandler != null)
                {
                    // The characteristic setup waits 500 ms after discovery. The connection is
                    // recorded and reported only when the characteristic exists.
                    mHandler.postDelayed( () ->
                               {
                                   BluetoothGattCharacteristic lCharacteristic;

                                   if ((lCharacteristic = lGattService.getCharacteristic(lCharaUUID001)) != null)
                                   {
                                       mBtLEGatt.put(lServiceUUID, p_gatt);

                                       synchronized (mBtleAddrsConnectionEstablished)
                                       {
                                           mBtleAddrsConnectionEstablished.put(lDeviceId, lServiceUUID);

                                           if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) // First connection to this device
                                           {
                                               mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                           }
                                       }

                                       reqCharacteristicNotification(p_gatt, lCharacteristic);

                                       notifyDeviceConnectState(p_gatt, true);
                                   }
                               }
                               , 500);
                }

                // Runs at once, independently of the delayed setup above.
                if (addonRegisterCallback != null) addonRegisterCallback.register(p_gatt, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt p_gatt, int p_status, int p_newState)
        {
            switch (p_newState)
            {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: CONNECTED");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() CONNECTED");

                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: CONNECTING");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() CONNECTING");

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: DISCONNECTED");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() DISCONNECTED");

                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.i("BTLE", "-----------------------> debugBTLE " + getBTLEName(lDeviceId) + " onConnectionStateChange() State: DISCONNECTING");
                    if (DataLogger.debugBTLE) _logger.debugBTLE(getBTLEName(lDeviceId) + " onConStateChange() DISCONNECTING");

                    break;
            }

            // Keeps the first GATT only; a later connection made by a new callback object sets its
            // own.
            if (lDeviceGatt == null) lDeviceGatt = p_gatt;

            // Any connection state change ends the in-flight marker, so a later
            // connectToBtLeDevice for this address can go ahead.
            synchronized (mBTConnectIsRunning) { mBTConnectIsRunning.remove(lDeviceId); }

            if (p_newState == BluetoothProfile.STATE_CONNECTED)
                {
                try
                {
                    p_gatt.discoverServices();
                }
                catch (SecurityException se)
                {
                    Log.d("BTLE", ""+se.getMessage());
                }
            }
            else if (p_newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Reports the device as unavailable; checkAntNotify delays and may cancel that
                // report.
                notifyDeviceConnectState(p_gatt, false);

                // Removes whatever GATT is stored for this service, which can belong to another
                // device with the same service.
                BluetoothGatt lGatt = (lGatt = mBtLEGatt.remove(lServiceUUID)) != null ? lGatt : null;

                if (lGatt != null)
                {
                    try
                    {
                        lGatt.disconnect();
                        lGatt.close();
                    }
                    catch (SecurityException se)
                    {
                        Log.d("BTLE", ""+se.getMessage());
                    }
                }

                // The reconnect delay grows with the number of failed attempts
                int lRetry;

                // For example, counter 0 to 5 waits 10 s, 6 to 15 waits 25 s, 16 to 25 waits 60 s,
                // and from 26 on 30 minutes.
                if      (lRetryCounter < 6 ) lRetry = 10*1000;
                else if (lRetryCounter < 16) lRetry = 25*1000;
                else if (lRetryCounter < 26) lRetry = 60*1000;
                else                         lRetry = 30*60*1000;

                // Increased before it is passed on, so the next callback continues the schedule.
                lRetryCounter++;

                synchronized (mBtleAddrsConnectionEstablished)
                {
                    mBtleAddrsConnectionEstablished.remove(lDeviceId);

                    // A device that was fully connected before retries after 500 ms, whatever the
                    // counter says.
                    if (mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId))
                    {
                        lRetry = 500;
                    }
                }

                // The reconnect creates a new callback object carrying the increased counter.
                if (mHandler != null)
                {
                    mHandler.postDelayed(new Runnable()
                                         {
                                             public void run()
                                             {
                                                 // Retry to reconnect...!
                                                 connectToBtLeDevice(lDeviceId, lRetryCounter);
                                             }
                                         },
                                         lRetry);
                }

                // Removed from the active list at once and closed 250 ms later, after this
                // callback has returned.
                if (lDeviceGatt != null)
                {
                    synchronized (mActiveBtleGatts)
                    {
                        mActiveBtleGatts.remove(lDeviceGatt);
                    }

                    if (mHandler != null)
                    {
                        mHandler.postDelayed(new Runnable()
                                             {
                                                 public void run()
                                                 {
                                                     try
                                                     {
                                                         lDeviceGatt.disconnect();
                                                         lDeviceGatt.close();
                                                     }
                                                     catch (SecurityException se)
                                                     {
                                                         Log.d("BTLE", ""+se.getMessage());
                                                     }
                                                 }
                                             },
                                             250);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic p_characteristic, int status)
        {
            // Only successful reads of the battery level characteristic reach the subclass.
            if (status == BluetoothGatt.GATT_SUCCESS && UUID_BATTERY_CHANNEL.equals(p_characteristic.getUuid()))
            {
                handleBatteryInfoRead(p_characteristic);
            }
        }

        protected abstract void handleBatteryInfoRead(BluetoothGattCharacteristic p_characteristic);

        protected abstract void notifyDeviceConnectState(BluetoothGatt p_gatt, boolean isConnect);}


// Heart rate over LE; registers the measurement characteristic and reports availability as device
// type 3.
private class HRBluetoothGattCallback extends ExtBluetoothGattCallback {
    public HRBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_HEART_RATE_MEASUREMENT, pAntNotifyId);
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        // The device hashCode is the availability key here, the same one the Bluetooth-off handler
        // uses.
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 3, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BtleAntpConst.UUID_HEART_RATE_MEASUREMENT.equals(uuid)) {
            final byte[] data = characteristic.getValue();
            if (data != null) {
                // Bit 0 of the flags byte selects an 8- or 16-bit value at offset 1. For example,
                // {0x16, 0x50} gives 80 bpm, and {0x01, 0x2C, 0x01} gives 300.
                final int flag = data[0];
                final int format = ((flag & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                final int heartRate = characteristic.getIntValue(format, 1);
                // Values of 20 or less are not logged, as with ANT+ heart rate.
                if (heartRate > 20) {
                    _logger.newHRInfoReceived(GPSLoggerCore.getCurrentTimestamp(), heartRate);
                }
            }
        }
    }}

// LE cadence sensor; parses crank data from the measurement and reports availability as device
// type 4.
private class CADBluetoothGattCallback extends AbstractCADBluetoothGattCallback {
    public CADBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_CADENCE_MEASUREMENT, pAntNotifyId);
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 4, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length == 1) {
            byte batteryLevel = data[0];
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BtleAntpConst.UUID_CADENCE_MEASUREMENT.equals(uuid)) {
            long mnow = GPSLoggerCore.getCurrentTimestamp();
            final byte[] data = characteristic.getValue();

            // Bit 0 marks wheel data and bit 1 crank data. Wheel data takes 6 bytes, so crank
            // revolutions and event time sit at 7 and 9 when both are present and at 1 and 3 for
            // crank only; wheel-only messages give no cadence.
            if (data.length > 0) {
                boolean wheelPresent = (data[0] & (1 << 0)) != 0;
                boolean crankPresent = (data[0] & (1 << 1)) != 0;

                int lastNrCycles = -1;
                int lastCadEventTime = -1;
                if (wheelPresent && crankPresent) {
                    lastNrCycles = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
                    lastCadEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
                } else {
                    if (crankPresent) {
                        lastNrCycles = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                        lastCadEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
                    }
                }
                // An event time of 0 is treated as no data.
                if (lastCadEventTime > 0 && lastNrCycles > -1) {
                    handleCadData(mnow, lastCadEventTime, lastNrCycles);
                }
            }
            // Updated after handleCadData, which therefore sees the time of the previous message.
            mLastCadMessurementRead = mnow;
        }
    }}

// Power meter; forwards power and pedal balance with the meter's index, derives cadence from crank
// data, and reports availability as device type 6.
private class POWBluetoothGattCallback extends AbstractCADBluetoothGattCallback {

    int lPowerMeterIndex = -1;

    public POWBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_POWER_MEASUREMENT, pAntNotifyId);
        // The index is -1 for a meter without one, and the logger then receives -1.
        lPowerMeterIndex = btLEDevice.powerMeterIndex;
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 6, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            UUID uuid = characteristic.getUuid();
            if (BtleAntpConst.UUID_POWER_MEASUREMENT.equals(uuid)) {
                long now = GPSLoggerCore.getCurrentTimestamp();
                // The whole message is parsed at once; a message shorter than its flags promise
                // throws and is caught below.
                PowerMessureData powerData = new PowerMessureData(now, characteristic);
                if (powerData.power > -1) {
                    _logger.newPowerInfoReceived(now, this.lPowerMeterIndex, powerData.power, powerData.pedalPowerBalance);
                }

                // Crank fields are only present when the meter sets the crank flag; otherwise they
                // stay -1 and no cadence is computed.
                if (powerData.lastCrankEventTime > 0 && powerData.cumulativeCrankRevolutions > -1) {
                    handleCadData(now, powerData.lastCrankEventTime, powerData.cumulativeCrankRevolutions);
                }

                mLastCadMessurementRead = now;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }}


// Gearing device on LE: gear positions from one characteristic, button events from the DFLY
// channel, battery level from the battery service. It reports availability as device type 5.
private class DI2BluetoothGattCallback extends ExtBluetoothGattCallback {

    /**
     * The baseline for detecting button changes; all 0xf0 also marks the reset state the device
     * sends.
     */
    private byte[] _lastDFlyData = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0 };
    /**
     * The last front and rear gear pair; only a change is logged.
     */
    private int[] iLastGearInfo = new int[]{-1, -1};
    /**
     * Per-channel click timing, count and whether a double or long action already fired, for four
     * channels.
     */
    private long[] _lastDFlyClickTimeInMillis = new long[]{0, 0, 0, 0};
    private int[] _lastDFlyClickCount = new int[]{0, 0, 0, 0};
    private boolean[] _lastDFlyClickActionTriggered = new boolean[]{false, false, false, false};
    /**
     * A second event within 1250 ms counts as a further click; a single click is decided 1350 ms
     * after the first event.
     */
    int maxTimeInMillisBetweenBTLEEvents = 1250;
    int maxWaitTimeInMillisForSecondBTLEEvent = 1350;

    public DI2BluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, null, pAntNotifyId);
        // The setup is spread over time, so each descriptor write and read starts after the
        // previous one. After 500 ms the gearing characteristic is registered, with its
        // notification 500 ms later. Indications for the button channel follow at 1000 ms together
        // with the available report, and the battery notification at 1500 ms with a read 500 ms
        // after that.
        addonRegisterCallback = (gatt, extra) -> {
            if (mHandler != null) {
                mHandler.postDelayed(() -> {
                    // The connection is recorded only when the gearing characteristic exists.
                    BluetoothGattCharacteristic chara2Reg = this.lGattService.getCharacteristic(UUID_DI2_GEARING_INFO);
                    if (chara2Reg != null) {
                        mBtLEGatt.put(btLEDevice.uuid, gatt);
                        synchronized (mBtleAddrsConnectionEstablished) {
                            mBtleAddrsConnectionEstablished.put(this.lDeviceId, btLEDevice.uuid);
                            if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(this.lDeviceId)) {
                                mBtleAddrsAlreadyConnectedAtLeastOnce.add(this.lDeviceId);
                            }
                        }
                        mHandler.postDelayed(() -> {
                            reqCharacteristicNotification(gatt, chara2Reg);
                        }, 500);
                    }

                    // The device is reported available only after the button channel is set up,
                    // not when gears alone work.
                    BluetoothGattCharacteristic dflyChan = this.lGattService.getCharacteristic(UUID_DI2_DFLY_CHANNEL);
                    if (dflyChan != null) {
                        mHandler.postDelayed(() -> {
                            reqCharacteristicNotification(gatt, dflyChan, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                            notifyDeviceConnectState(gatt, true);
                        }, 1000);

                    }

                    // The battery service is optional; without it no level is read.
                    BluetoothGattService gattService = gatt.getService(UUID_BATTERY_SERVICE);
                    if (gattService != null) {
                        if (mHandler != null) {
                            mHandler.postDelayed(() -> {
                                BluetoothGattCharacteristic batteryChara = gattService.getCharacteristic(UUID_BATTERY_CHANNEL);
                                reqCharacteristicNotification(gatt, batteryChara);
                                if (batteryChara != null) {
                                    if (mHandler != null) {
                                        mHandler.postDelayed(() -> {
                                            try {
                                                gatt.readCharacteristic(batteryChara);
                                            } catch (SecurityException ex) {
                                                Log.d("BTLE", "" + ex.getMessage());
                                            }
                                        }, 500);
                                    }
                                }
                            }, 1500);

                        }
                    }
                }, 500);
            }
        };
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 5, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length == 1) {
            byte batteryLevel = data[0];
            _logger.setDi2BatteryLevel(batteryLevel);
            Log.d("BTLE", "-----> BatteryLevel: " + batteryLevel + "%");
            if (debugBTLE) {
                _logger.debugBTLE("Di2 BatteryLevel: " + batteryLevel + "%");
            }
            // 10 % or less gives the stronger warning, 11 % to 20 % the milder one.
            if (batteryLevel <= 10) {
                _logger.info10LowDi2Battery();
            } else if (batteryLevel <= 20) {
                _logger.info20LowDi2Battery();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (UUID_DI2_GEARING_INFO.equals(uuid)) {
            final byte[] data = characteristic.getValue();

            // front gear at index 3, rear gear at index 5; only positive values are taken
            if (data.length > 6 && data[5] > 0 && data[3] > 0) {
                // Only a change of either gear is logged, so repeated notifications with the same
                // gears are dropped.
                if (iLastGearInfo[0] != data[3] || iLastGearInfo[1] != data[5]) {
                    iLastGearInfo = new int[]{data[3], data[5]};
                    _logger.newGearInfoReceived(GPSLoggerCore.getCurrentTimestamp(), new int[]{data[3], data[5]});
                }
            }
            // The same key as lAntNotifyId, taken again from the device; gear data brings the
            // device back to available.
            int lAntNotifyId = gatt.getDevice().hashCode();
            if (!ANTorBTLEDeviceStatusContainer.antDataAvail(lAntNotifyId)) {
                checkAntNotify(lAntNotifyId, 5, true);
            }

        } else if (UUID_DI2_DFLY_CHANNEL.equals(uuid)) {
            final byte[] data = characteristic.getValue();
            // Only 5-byte messages are parsed; others are logged and ignored.
            boolean hasProperLengtht = data.length == 5;
            if (hasProperLengtht) {
                Log.d("BTLE", String.format("%02x", data[0]) + " | " + String.format("%02x", data[1]) + " | " + String.format("%02x", data[2]) + " | " + String.format("%02x", data[3]) + " | " + String.format("%02x", data[4]));
            } else {
                StringBuffer val = new StringBuffer("[");
                for (int i=0; i<data.length; i++) {
                    val.append(String.format("%02x", data[i]));
                    if ((i+1)<data.length) {
                        val.append(" | ");
                    }
                }
                Log.d("BTLE", "UUID_DI2_DFLY_CHANNEL: IGNORE " + val.append(']'));
            }
            // Bytes 1 to 4 all 0xf0 restore the baseline, so the next button change is measured
            // against the reset state.
            if (hasProperLengtht && data[1] == data[2] && data[2] == data[3] && data[3] == data[4] && data[4] == (byte) 0xf0) {
                _lastDFlyData = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0 };
                Log.d("BTLE", "REINIT OF DFLY-CHANNEL!!!");
            } else if (hasProperLengtht) {
                boolean ch1Pressed = false;
                boolean ch2Pressed = false;
                boolean ch3Pressed = false;
                boolean ch4Pressed = false;
                // first byte changes with every new button event
                boolean differsFromLastData = false;
                if (data.length == _lastDFlyData.length) {
                    // Byte 0 changes with every new event; a changed channel byte without it is
                    // not treated as a press.
                    differsFromLastData = data.length > 0 ? data[0] != _lastDFlyData[0] : false;
                    ch1Pressed = hasProperLengtht && data[1] != _lastDFlyData[1];
                    ch2Pressed = hasProperLengtht && data[2] != _lastDFlyData[2];
                    ch3Pressed = data.length > 3 ? data[3] != _lastDFlyData[3] : false;
                    ch4Pressed = data.length > 4 ? data[4] != _lastDFlyData[4] : false;
                }
                // Exactly one changed channel among 1 to 3 gives that channel's index. A new event
                // with none of them changed gives index 3. For example, {0x12, 0xf1, 0xf0, 0xf0,
                // 0xf0} after the reset baseline gives channel 0.
                if ((differsFromLastData && ch1Pressed) && (!ch2Pressed && !ch3Pressed)) {
                    dFlyButtonAction(0);
                } else if ((differsFromLastData && ch2Pressed) && (!ch1Pressed && !ch3Pressed)) {
                    dFlyButtonAction(1);
                } else if ((differsFromLastData && ch3Pressed) && (!ch1Pressed && !ch2Pressed)) {
                    dFlyButtonAction(2);
                } else   if (differsFromLastData && (!ch1Pressed && !ch2Pressed && !ch3Pressed)) {
                    dFlyButtonAction(3);
                } else Log.i("BTLE", "???: " + differsFromLastData + "|" + ch1Pressed + "|" + ch2Pressed + "|" + ch3Pressed);

                {
    					Log.d("BTLE", "UUID_DI2_DFLY_CHANNEL: " +
    							differsFromLastData + "|" +
    							ch1Pressed + "|" +
    							ch2Pressed + "|" +
    							ch3Pressed + "|" +
    							ch4Pressed
    					);
    					}
                // The current message becomes the baseline for the next one.
                _lastDFlyData = data;
            }
        } else if (UUID_BATTERY_CHANNEL.equals(uuid)) {
            handleBatteryInfoRead(characteristic);
        }
    }


    /**
     * Classifies clicks per channel by timing. An event more than 1250 ms after the previous one
     * starts a new sequence and posts a single-click check for 1350 ms later. A second event under
     * 850 ms after the first is a double click. A third quick event is a long press. Example:
     * events at 0 and 600 ms give a double click, and the check at 1350 ms sees count 1 and stays
     * quiet. Events at 0, 1000 and 1800 ms give a long press.
     */
    private void dFlyButtonAction(final int index) {
        long nowInMillis = System.currentTimeMillis();
        long timeDeltaInMillisBetweenClicks =  nowInMillis - _lastDFlyClickTimeInMillis[index];
        _lastDFlyClickTimeInMillis[index] = nowInMillis;

        // The first event ever compares with 0, so it always starts a new sequence.
        if (timeDeltaInMillisBetweenClicks <  maxTimeInMillisBetweenBTLEEvents) {
            _lastDFlyClickCount[index]++;

            if (!this._lastDFlyClickActionTriggered[index]) {
                Log.d("BTLE", "DFly Channel " + (index+1) + " " + timeDeltaInMillisBetweenClicks + " [click count "+this._lastDFlyClickCount[index]+"] isTriggered? " + this._lastDFlyClickActionTriggered[index]);

                // Once a double or long action fired, further quick events are ignored until a
                // slow one resets the sequence.
                if (_lastDFlyClickCount[index] == 2) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _logger.dFlyAction(index, 3);
                                _lastDFlyClickActionTriggered[index] = true;
                                Log.d("BTLE", "DFly Channel " + (index+1) + " ---> tab&hold " + timeDeltaInMillisBetweenClicks);
                            }
                        });
                    }
                } else if (_lastDFlyClickCount[index] == 1 && timeDeltaInMillisBetweenClicks < 850) {
                    // A second event between 850 and 1250 ms after the first does nothing by
                    // itself; a third quick event can still make a long press.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _logger.dFlyAction(index, 2);
                                _lastDFlyClickActionTriggered[index] = true;
                                Log.d("BTLE", "DFly Channel " + (index+1) + " ---> 2x clicked " + timeDeltaInMillisBetweenClicks);
                            }
                        });
                    }
                }
            }
        } else { // an new event? then reset the click counter and wait for further events
            // Resetting the count lets the delayed check tell whether more events followed.
            _lastDFlyClickCount[index] = 0;
            _lastDFlyClickActionTriggered[index] = false;

            // then wait for other clicks event... if other are missing do a single click action
            if (mHandler != null) {
                // Fires the single click only when no further event arrived in 1350 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_lastDFlyClickCount[index] == 0) {
                            _logger.dFlyAction(index, 1);
                            Log.d("BTLE", "DFly Channel " + (index+1) + " ---> 1x clicked " + timeDeltaInMillisBetweenClicks);
                        }
                    }
                }, maxWaitTimeInMillisForSecondBTLEEvent);
            }
        }
    }};

    // Rower callback. On the rower's own multi-characteristic service, head records (status,
    // stroke, split, workout end) wait for their addon records and are sent once merged. A head
    // whose addon does not arrive is sent alone when another message type comes. Force curves are
    // rebuilt from numbered packages. Without that service, the fitness machine rower data
    // characteristic is used, one record per message.
    protected class RowerBluetoothGattCallback extends ExtBluetoothGattCallback {
        /**
         * Collects one force curve from consecutive packages, starting at sequence 0.
         */
        private class ForceCurveData {
            private int lastSeqNum = -1;
            private long ts;
            private int numberOfExpectedDataPackages;
            private int dataCount = 0;
            private ArrayList<Integer> data;

            public ForceCurveData(long timestamp, int numberOfExpectedDataPackages) {
                this.ts = timestamp;
                this.numberOfExpectedDataPackages = numberOfExpectedDataPackages;
                // Room for nine values per package, the most the 4-bit count can carry in a
                // 20-byte message.
                data = new ArrayList<Integer>(numberOfExpectedDataPackages * 9);
            }};

        /**
         * The last record of each kind, used to drop exact repeats and to merge addons into their
         * head record.
         */
        private RecordROWFTMS lRecordROWFTMS;
        private RecordROWWorkoutEndAddon lRecordROWWorkoutEndAddon;
        private RecordROWWorkoutEnd lRecordROWWorkoutEnd;
        private RecordROWStrokeAddon lRecordROWStrokeAddon;
        private RecordROWSplitAddon lRecordROWSplitAddon;
        private RecordROWStroke lRecordROWStroke;
        private RecordROWSplit lRecordROWSplit;
        private RecordROWStatusAddon1 lRecordROWStatusAddon1;
        private RecordROWStatusAddon2 lRecordROWStatusAddon2;
        private RecordROWStatus lRecordROWStatus;
        private ForceCurveData mCurForceCurve = null;
        /**
         * True while a head record waits for its addons; checkPendingAddonReadings sends such a
         * head alone when another message type arrives.
         */
        boolean readStatusHead = false;
        boolean readStrokeHead = false;
        boolean readSplitHead = false;
        boolean readWorkoutEndHead = false;



        //For Rowers only!
        public RowerBluetoothGattCallback(BTLEDevice device, int antNotifyId)
        {
            super(device.addr, device.uuid, null, antNotifyId);

            // With the rower's own service, the readable characteristics out of ten are registered
            // 500 ms apart, starting 500 ms after discovery. The first one records the connection
            // and the last one reports the device available. Without that service, the rower data
            // characteristic of the main service is used.
            addonRegisterCallback = (gatt, value) -> {
                final BluetoothGattService uuidService   = gatt.getService(BtleAntpConst.UUID_CONCEPT2_SERVICE30);

                if (uuidService != null) {
                    if (mHandler != null) {
                        // The list order is the registration order, so the status characteristic
                        // comes first.
                        mHandler.postDelayed(() -> {
                            final UUID[] serviceCharaUUIDS = new UUID[]{BtleAntpConst.UUID_CONCEPT2_CHARA_31,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_32,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_33,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_35,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_36,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_3D,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_37,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_38,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_39,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_3A};

                            //ROW Equipment Concept2 !

                            ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<>(serviceCharaUUIDS.length);
                            for (int k = 0; k < serviceCharaUUIDS.length; k++) {
                                BluetoothGattCharacteristic curChara = uuidService.getCharacteristic(serviceCharaUUIDS[k]);
                                // Missing characteristics and characteristics without the read
                                // property are skipped.
                                if ((curChara == null) || ((curChara.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)) {
                                    Log.d("BTLE", curChara + "is NULL or HAS NO READ ACCESS!!!");
                                    continue;
                                }
                                chars.add(curChara);
                            }
                            // When none is usable, the device is never recorded as connected or
                            // reported available.
                            if (chars.size() > 0) {
                                final UUID uuidFirst = chars.get(0).getUuid();
                                final UUID uuidLast = chars.get(chars.size() - 1).getUuid();

                                int k = 0;
                                for (BluetoothGattCharacteristic curCharaFinal : chars) {
                                    if (curCharaFinal.getUuid().equals(uuidFirst)) {
                                        mBtLEGatt.put(device.uuid, gatt);

                                        //Set connect flag!!!
                                        synchronized (mBtleAddrsConnectionEstablished) {
                                            mBtleAddrsConnectionEstablished.put(lDeviceId, device.uuid);
                                            if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) {
                                                mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                            }
                                        }
                                    }

                                    //Register the notifications one after another, 500 ms apart
                                    mHandler.postDelayed(() -> {
                                        try {
                                            gatt.setCharacteristicNotification(curCharaFinal, true);
                                        } catch (SecurityException secE) {
                                            Log.d("BTLE", secE.getMessage() + "");
                                        }


                                        reqCharacteristicNotification(gatt, curCharaFinal);

                                        // Only the last characteristic registered reports the
                                        // device available, so data does not count before the
                                        // setup is complete.
                                        if (uuidLast.equals(curCharaFinal.getUuid())) {
                                            //Set connect flag!!!
                                            notifyDeviceConnectState(gatt, true);
                                        }
                                    }, k * 500);

                                    k++;
                                }
                            }
                        }, 500);
                    }
                } else {
                    //No Concept2 service - fall back to the rower data characteristic
                    if ((lGattService != null) && (mHandler != null)) {
                        // The fallback path registers one characteristic and reports the device at
                        // once.
                        mHandler.postDelayed(() -> {
                            BluetoothGattCharacteristic rowerDataChara = lGattService.getCharacteristic(BtleAntpConst.UUID_ROWER_DATA);

                            if (rowerDataChara != null) {
                                mBtLEGatt.put(device.uuid, gatt);

                                reqCharacteristicNotification(gatt, rowerDataChara);

                                //Set connect flag!!!
                                synchronized (mBtleAddrsConnectionEstablished) {
                                    mBtleAddrsConnectionEstablished.put(lDeviceId, device.uuid);
                                    if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) {
                                        mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                    }
                                }

                                notifyDeviceConnectState(gatt, true);
                            }

                        }, 500);
                    }
                }
            };
        }


        @Override
        protected void notifyDeviceConnectState(BluetoothGatt gatt, boolean connectedOrNot)
        {
            if (lAntNotifyId == -1)
                lAntNotifyId = gatt.getDevice().hashCode();

            // Rowers report availability as device type 8.
            DataLogger.this.checkAntNotify(lAntNotifyId, 8, connectedOrNot);
        }


        @Override
        protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {}


        /**
         * Masks off sign extension, for example (byte) 0xFF gives 255.
         */
        private int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }


        //Little-endian unsigned 16-bit value
        private int unsignedBytesToInt(byte b1, byte b2) {
            return unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8);
        }



        /**
         * The header byte holds the expected package count in its high nibble and this package's
         * number of 16-bit values in its low nibble; byte 1 is the sequence number. Sequence 0
         * starts a new curve. A gap or a change in the expected count drops the curve. When the
         * count is reached, the finished curve is returned.
         */
        private RecordBaseROW handleConcept2ForceCurve3DDataPortion(long ts, byte[] rawBytes) {
            byte dataNumber  = rawBytes[0];
            // For example, header 0x39 gives 3 packages with 9 values in this one.
            int numberOfExpectedDataPackages = (dataNumber >> 4) & 0xF;
            int realDataInThisPackage = dataNumber & 0xF;
            int seqNum = rawBytes[1];
            int valueOffset = 2;

            // Sequence 0 always starts over, so an interrupted curve is dropped when the next one
            // begins.
            if(seqNum == 0) {
                mCurForceCurve = new ForceCurveData(ts, numberOfExpectedDataPackages);
            }

            if (mCurForceCurve != null && mCurForceCurve.lastSeqNum + 1 == seqNum && mCurForceCurve.numberOfExpectedDataPackages == numberOfExpectedDataPackages) {
                // Reads the low-nibble number of little-endian values from byte 2 on: for 9
                // values, i runs 2, 4 up to 18.
                for(int i=valueOffset; i <= realDataInThisPackage * 2; i+=2) {
                    mCurForceCurve.data.add(unsignedBytesToInt(rawBytes[i], rawBytes[i+1]));
                }

                mCurForceCurve.lastSeqNum = seqNum;
                mCurForceCurve.dataCount++;
                // With 3 packages expected, the curve is returned on the package with sequence 2.
                if(mCurForceCurve.dataCount == mCurForceCurve.numberOfExpectedDataPackages) {
                    RecordROWStrokeForceCurve forceCurve = new RecordROWStrokeForceCurve(mCurForceCurve.ts, mCurForceCurve.data);
                    mCurForceCurve = null;

                    return forceCurve;
                }
            } else {
                //Invalid ForceCurveDataStack - start over again..
                Log.d("BTLE", "Invalid ForceCurve sequence - skipping...");
                mCurForceCurve = null;
            }

            return null;
        }




        /**
         * Runs the logger's background step on the serial executor, so rowing records are
         * processed one at a time and in arrival order. The result is handed back on the main
         * thread in onPostExecute.
         */
        private class AsyncRowDataHandler extends AsyncTask<RecordBaseROW, Void, RecordBaseROW> {
            @Override
            protected void onPostExecute(RecordBaseROW result) {
                if ((result != null) && (_logger != null))
                    _logger.newROWInfoReceivedOnPostExecute(result);
            }

            @Override
            protected RecordBaseROW doInBackground(RecordBaseROW... results) {
                // A null result from the background step sends nothing to the logger.
                if ((results.length > 0) && (_logger != null)) {
                    return _logger.newROWInfoReceivedAlreadyAsync(results[0]);
                }
                return null;
            }}



        /**
         * Sends, for each selected kind, a head record still waiting for its addons, as a clone,
         * and clears its flag. Callers pass false for the kind whose addon just arrived, so its
         * head can still be merged.
         */
        private void checkPendingAddonReadings(boolean checkStatusAddon1and2, boolean checkStroke, boolean checkSplit, boolean checkWorkoutEnd) {
            if(checkStatusAddon1and2) {
                if (readStatusHead) {
                    if (lRecordROWStatus != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWStatus.clone());
                    }

                    readStatusHead = false;
                }
            }

            if(checkStroke) {
                if (readStrokeHead) {
                    if (lRecordROWStroke != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWStroke.clone());
                    }

                    readStrokeHead = false;
                }
            }

            if(checkSplit) {
                if (readSplitHead) {
                    if (lRecordROWSplit != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWSplit.clone());
                    }

                    readSplitHead = false;
                }
            }

            if(checkWorkoutEnd) {
                if (readWorkoutEndHead) {
                    if (lRecordROWWorkoutEnd != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWWorkoutEnd.clone());
                    }

                    readWorkoutEndHead = false;
                }
            }
        }



        /**
         * Returns null for an exact repeat of the last record of the same kind, so unchanged
         * notifications are not logged twice.
         */
        private RecordBaseROW validateIsSameData(RecordBaseROW rd, RecordBaseROW lastData) {
            if(lastData != null && lastData.dataIsTheSame(rd)) {
                Log.v("BTLE", "same " + lastData.getClass().getSimpleName());
                return null;
            }

            return rd;
        }




        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            RecordBaseROW rd = null;

            try {
                long ts = GPSLoggerCore.getCurrentTimestamp();

                // The kind is chosen from the first eight hex digits of the UUID, for example
                // "ce060031-..." gives "ce060031".
                String curUUID = characteristic.getUuid().toString().substring(0, 8);
                switch (curUUID) {
                    case "ce060031":

                        // A new status head sends every head still waiting, including an older
                        // status that never got its addons.
                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWStatus(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatus);

                        if(rd != null) {
                            lRecordROWStatus = (RecordROWStatus) rd;
                            readStatusHead = true;
                        }

                        rd = null;

                        break;


                    case "ce060032":

                        // The status head is left out of the flush, because this addon belongs to
                        // it.
                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWStatusAddon1(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatusAddon1);

                        if(rd != null) {
                            lRecordROWStatusAddon1 = (RecordROWStatusAddon1) rd;

                            if(readStatusHead && (lRecordROWStatus != null)) {
                                // When the first addon merges, nothing is sent yet and the second
                                // addon completes the record; if it does not merge, the addon is
                                // sent as a record of its own.
                                if(lRecordROWStatus.add1((RecordROWStatusAddon1)rd)) {
                                    rd = null;
                                }
                            }
                        }

                        break;


                    case "ce060033":

                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWStatusAddon2(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatusAddon2);

                        if(rd != null) {
                            lRecordROWStatusAddon2 = (RecordROWStatusAddon2) rd;

                            if(readStatusHead && (lRecordROWStatus != null)) {
                                if(lRecordROWStatus.add2((RecordROWStatusAddon2)rd)) {
                                    // The second addon completes the status, so a clone of the
                                    // merged record is sent and the head stops waiting.
                                    rd = lRecordROWStatus.clone();
                                    readStatusHead = false;
                                }
                            }
                        }

                        break;


                    case "ce060035": //STROKE

                        // Strokes are not checked for repeats. The previous stroke decides whether
                        // this one marks the end of a stroke.
                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWStroke(ts, characteristic.getValue());
                        if(lRecordROWStroke != null) {
                            if(lRecordROWStroke.isStrokeEndData((RecordROWStroke)rd)) {
                                ((RecordROWStroke)rd).isStrokeEndData = true;
                            }
                        }
                        lRecordROWStroke = (RecordROWStroke) rd;

                        readStrokeHead = true;
                        rd = null;

                        break;


                    case "ce060036": //STROKE ADDON

                        // The stroke head is left out of the flush, because this addon belongs to
                        // it.
                        checkPendingAddonReadings(true, false, true, true);

                        rd = new RecordROWStrokeAddon(ts, characteristic.getValue());

                        lRecordROWStrokeAddon = (RecordROWStrokeAddon) rd;

                        // A successful merge sends the merged stroke; otherwise the addon record
                        // is sent alone.
                        if(readStrokeHead && (lRecordROWStroke != null)) {
                            if(lRecordROWStroke.add((RecordROWStrokeAddon)rd)) {
                                rd = lRecordROWStroke.clone();
                                readStrokeHead = false;
                            }
                        }

                        break;


                    case "ce060037": //SPLIT

                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWSplit(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWSplit);
                        if(rd != null) {
                            lRecordROWSplit = (RecordROWSplit) rd;
                            readSplitHead = true;
                        }
                        rd = null;

                        break;


                    case "ce060038": //SPLIT ADDON

                        // Split and status heads are handled as the pairs above: the split head
                        // waits for this addon.
                        checkPendingAddonReadings(false, true, false, true);

                        rd = new RecordROWSplitAddon(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWSplitAddon);
                        if(rd != null) {
                            lRecordROWSplitAddon = (RecordROWSplitAddon) rd;

                            if (readSplitHead && (lRecordROWSplit != null)) {
                                if (lRecordROWSplit.add((RecordROWSplitAddon) rd)) {
                                    rd = lRecordROWSplit.clone();
                                    readSplitHead = false;
                                }
                            }
                        }

                        break;


                    case "ce060039": //WORKOUT-END

                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWWorkoutEnd(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWWorkoutEnd);
                        if(rd != null) {
                            lRecordROWWorkoutEnd = (RecordROWWorkoutEnd) rd;
                            readWorkoutEndHead = true;
                        }
                        rd = null;

                        break;


                    case "ce06003a": //WORKOUT-END ADDON

                        // The workout-end head is left out of the flush, because this addon
                        // completes it.
                        checkPendingAddonReadings(true, true, true, false);

                        rd = new RecordROWWorkoutEndAddon(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWWorkoutEndAddon);
                        if(rd != null) {
                            lRecordROWWorkoutEndAddon = (RecordROWWorkoutEndAddon) rd;

                            if(readWorkoutEndHead && (lRecordROWWorkoutEnd != null)) {
                                if(lRecordROWWorkoutEnd.add((RecordROWWorkoutEndAddon)rd)) {
                                    rd = lRecordROWWorkoutEnd.clone();
                                    readWorkoutEndHead = false;
                                }
                            }
                        }

                        break;


                    case "ce06003d": //FORCE CURVE

                        // Force curve packages return a record only with the last package; all
                        // other packages return null.
                        checkPendingAddonReadings(true, true, true, true);

                        rd = handleConcept2ForceCurve3DDataPortion(ts, characteristic.getValue());

                        break;


                    case "00002ad1": //UUID_ROWER_DATA:
                        // Rower data records have no addons and only skip exact repeats.
                        rd = new RecordROWFTMS(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWFTMS);
                        if(rd != null) {
                            lRecordROWFTMS = (RecordROWFTMS) rd;
                        }

                        break;


                    default:
                        Log.v("BTLE", "ROWING EQUIPMENT - UUID: " + characteristic.getUuid() + " data: " + DataLogger.this.bytesToHex(characteristic.getValue()));

                        rd = null;

                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }


            // Every record that is left goes through the serial handler, so the logger sees them
            // in arrival order.
            if(rd != null) {
                //Hand the row data over to the logger
                new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, rd);
            }
        }};

    // Treadmill callback. It parses treadmill data, turns belt speed and climb into injected GPS
    // records along the navigation path when one exists, adjusts the incline, and optionally the
    // speed, to follow the path's grade, and exposes sendCommand for TreadMillControl.
    // Availability is reported as device type 7.
    protected class MillBluetoothGattCallback extends ExtBluetoothGattCallback {

        /**
         * The control point characteristic; null until 1.6 s after discovery, and sendCommand
         * fails until then.
         */
        private BluetoothGattCharacteristic fmControl;
        private int lPowerMeterIndex = -1;

        /**
         * The last injected record; the next position is computed from it.
         */
        private Record _curRec = null;
        /**
         * The previous data sample; its timestamp sets the elapsed time for the next distance
         * step.
         */
        private TreadMillData lLastData = null;
        /**
         * Limits the grade simulation to one check every 5 s.
         */
        private long lLastGradeCheckTs = 0;

        /**
         * Built from the logger's navigation path on the first data event that finds one.
         */
        private PathSimulation lSimulationPath = null;

        public MillBluetoothGattCallback(BTLEDevice aMSR, int aAntNotifyId) {
            super(aMSR.addr, aMSR.uuid, BtleAntpConst.UUID_TREADMILL_DATA, aAntNotifyId);
            lPowerMeterIndex = aMSR.powerMeterIndex;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The base class registers the treadmill data characteristic. Here control point
            // notifications are enabled on the local side at 1.6 s, the inclination range is read
            // at 2.25 s and the speed range at 2.75 s, so the operations do not overlap.
            super.onServicesDiscovered(gatt, status);

            if (lGattService != null) {

                mHandler.postDelayed(() -> {
                    fmControl = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_CONTROLPOINT);
                    if (fmControl != null) {
                        fmControl.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        try {
                            gatt.setCharacteristicNotification(fmControl, true);
                        } catch (SecurityException e) {
                            Log.d("BTLE", ""+e.getMessage());
                        }
                    }
                }, 1600L);

                mHandler.postDelayed(() -> {
                    final BluetoothGattCharacteristic ygc = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_SUPPORTED_INCLINATIONRANGE);
                    if (ygc != null) {
                        mHandler.postDelayed(() -> {
                            try {
                                gatt.readCharacteristic(ygc);
                            } catch (SecurityException e) {
                                Log.d("BTLE", ""+e.getMessage());
                            }
                        }, 250L);
                    }
                }, 2000L);

                mHandler.postDelayed(() -> {
                    final BluetoothGattCharacteristic ygc = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_SUPPORTED_SPEEDRANGE);
                    if (ygc != null) {
                        mHandler.postDelayed(() -> {
                            try {
                                gatt.readCharacteristic(ygc);
                            } catch (SecurityException e) {
                                Log.d("BTLE", ""+e.getMessage());
                            }
                        }, 250L);
                    }
                }, 2500L);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID charaUUID = characteristic.getUuid();

                if (charaUUID.equals(BtleAntpConst.UUID_FM_SUPPORTED_SPEEDRANGE)) {
                    if (mTmc != null) {
                        // 18 is FORMAT_UINT16 and 34 is FORMAT_SINT16. The range holds minimum,
                        // maximum and increment at offsets 0, 2 and 4.
                        mTmc.MIN_SPEED_ORGUNIT = characteristic.getIntValue(18, 0);
                        mTmc.MAX_SPEED_ORGUNIT = characteristic.getIntValue(18, 2);
                        mTmc.INC_SPEED_ORGUNIT = characteristic.getIntValue(18, 4);

                        String txt = "TM:Speed Range"+" | min:"+mTmc.MIN_SPEED_ORGUNIT+" | max: "+mTmc.MAX_SPEED_ORGUNIT+"   +/- "+mTmc.INC_SPEED_ORGUNIT + " [should be m/s but I doubt it!]";
                        Log.d("DataLogger", txt);
                        if (debugBTLE) {
                            _logger.debugBTLE(txt);
                        }
                    }
                } else if (charaUUID.equals(BtleAntpConst.UUID_FM_SUPPORTED_INCLINATIONRANGE)) {
                    if (mTmc != null) {
                        // The inclination minimum and maximum are signed and the increment
                        // unsigned; they go straight into TreadMillControl's limits.
                        mTmc.MIN_CLIMB_ORGUNIT = characteristic.getIntValue(34, 0);
                        mTmc.MAX_CLIMB_ORGUNIT = characteristic.getIntValue(34, 2);
                        mTmc.INC_CLIMB_ORGUNIT = characteristic.getIntValue(18, 4);
                        String txt = "TM:Inclination Range"+" | min: "+mTmc.MIN_CLIMB_ORGUNIT+" | max: "+mTmc.MAX_CLIMB_ORGUNIT+"   +/- "+mTmc.INC_CLIMB_ORGUNIT;
                        Log.d("DataLogger", txt);
                        if (debugBTLE) {
                            _logger.debugBTLE(txt);
                        }
                    }
                } else {
                    // Other reads are only logged as hex.
                    final byte[] data = characteristic.getValue();
                    String txt = "onCharacteristicRead: " + bytesToHex(data);
                    Log.d("DataLogger", txt);
                    if (debugBTLE) {
                        _logger.debugBTLE(txt);
                    }
                }
            } else {
                Log.d("DataLogger", characteristic.getUuid()+" READ FAILED!");
            }

        }

        @Override
        protected void notifyDeviceConnectState(BluetoothGatt gatt, boolean isConnected) {
            if (lAntNotifyId == -1) {
                lAntNotifyId = gatt.getDevice().hashCode();
            }
            // -1 as the id is replaced by the device's hashCode on first use.
            checkAntNotify(lAntNotifyId, 7, isConnected);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                final UUID uuid = characteristic.getUuid();
                if (BtleAntpConst.UUID_TREADMILL_DATA.equals(uuid)) {
                    handleTreadmillDataEvent(characteristic);
                } else {
                    System.out.println("UUID: " + uuid);
                    System.out.println("data: " + bytesToHex(characteristic.getValue()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Needs the control point and a GATT from a connection callback; otherwise it returns
         * false without writing. True means the write was started, not that the treadmill carried
         * it out.
         */
        public boolean sendCommand(byte[] aData) {
            boolean bSuccess = false;
            if (fmControl != null && lDeviceGatt != null) {
                fmControl.setValue(aData);
                try {
                    bSuccess = lDeviceGatt.writeCharacteristic(fmControl);
                } catch (SecurityException e) {
                    Log.d("BTLE", ""+e.getMessage());
                }
                if (!bSuccess) {
                    String txt = "sendCommand: " + bytesToHex(aData) + " ERROR";
                    Log.d("DataLogger", txt);
                    if (debugBTLE) {
                        _logger.debugBTLE(txt);
                    }
                }
            }
            return bSuccess;
        }

        /**
         * The next data event rebuilds the simulation from the logger's current navigation path.
         */
        public void resetNaviPath() {
            lSimulationPath = null;
        }

        /**
         * Starts the simulation at the path's first record. In recovery mode it resumes at the
         * last logged record when the simulation finds a next point for that record's distance
         * from the start. A _curRec that is already set is kept.
         */
        private void initNaviPath(Path aGPLPath) {
            lSimulationPath = new PathSimulation(aGPLPath);

            if (lSimulationPath != null && lSimulationPath.hasEntries()) {
                if (isRecoveryModeONLY_USED_BY_THREADMILL_CODE && _logger != null && _logger._thePath != null) {
                    Record lastRecord = _logger._thePath.getLastRecord();
                    if (lastRecord != null) {
                        PathSimulation.NextLatLon nll = lSimulationPath.getNextLatLon(lastRecord.getDeltaDistanceFromStart());
                        if (nll != null && nll.latLon != null) {
                            _curRec = lastRecord;
                        }
                    }
                }
                if (_curRec == null) {
                    isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
                    _curRec = lSimulationPath.getFirstRecord();
                }
            }
        }

        /**
         * Handles one treadmill data notification. It stores the sample for TreadMillControl and
         * updates the base speed after a manual speed change. For a changed sample, it moves the
         * position by speed times elapsed time, along the navigation path or straight ahead, and
         * injects records. It runs the grade simulation at most every 5 s and forwards belt power
         * and heart rate.
         */
        private void handleTreadmillDataEvent(BluetoothGattCharacteristic aChar) {
            long currentTs_millis = GPSLoggerCore.getCurrentTimestamp();
            TreadMillData curData = new TreadMillData(currentTs_millis, aChar);

            if (mTmc != null) {
                synchronized (mTmc) {
                    int preSpeed = (mTmc.iCurrentTmState != null ? mTmc.iCurrentTmState.speedOrgValue : 0);
                    mTmc.iCurrentTmState = curData;

                    // Only a speed change not caused by code within the last 1500 ms sets a new
                    // base speed.
                    if (preSpeed != curData.speedOrgValue && mTmc.lastSpeedAdjustmentByCode + 1500L < currentTs_millis) {

                        // The grade factor is c*c*0.00205851 + c*0.02580381 + 1 for climb c. At 5
                        // % it is about 1.1805, so 1000 becomes a base speed of 1180.
                        mTmc.baseSpeedInOrgTmUnit = Math.round((float) curData.speedOrgValue * (float) ((double) curData.climbInPercent * 0.00205851D * (double) curData.climbInPercent + (double) curData.climbInPercent * 0.02580381D + 1.0D));

                        Log.d("DataLogger", "new BaseSpeed!!! -> "+(mTmc.baseSpeedInOrgTmUnit/100.0F));
                    }
                }
            }

            // The path is built lazily once the logger has a navigation path.
            if (lSimulationPath == null && _logger.getNavigationPath() != null) {
                initNaviPath(_logger.getNavigationPath());
            }

            // The first sample only sets the reference; no position is injected for it.
            if (lLastData == null) {
                lLastData = curData;
            } else {
                boolean isSameData = lLastData.dataIsTheSame(curData);
                if (!isSameData) {

                    //MEASURING SPEED
                    if (_curRec != null) {
                        long timeDist = curData.tStamp - lLastData.tStamp;
                        // A resumed session measures the first step from the last logged record,
                        // so the time spent before recovery counts as well.
                        if (isRecoveryModeONLY_USED_BY_THREADMILL_CODE) {
                            timeDist = curData.tStamp - _curRec.tStamp;
                            isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
                        }

                        // Speed in m/s times elapsed ms divided by 1000; for example, 2.78 m/s
                        // over 1000 ms gives 2.78.
                        double distInkm = (curData.speed * timeDist) / 1000.0D;

                        if (distInkm > 0) {
                            double getLatLonHeading;
                            double[] getLatLonCoords;

                            // Along a path, the simulation returns the next point, plus in
                            // multiAdd every path vertex passed on the way, each of which becomes
                            // its own record.
                            if (lSimulationPath != null && !lSimulationPath.endReached) {
                                double distBeforeCreatingPoint = lSimulationPath.getTotalDistanceTraveled();

                                PathSimulation.NextLatLon nll = lSimulationPath.getNextLatLon(distInkm);
                                if (nll != null) {

                                    if (nll.multiAdd != null) {
                                        int idx = 0;
                                        long ltmpTStamp = _curRec.tStamp;

                                        for (Record iRec : nll.multiAdd) {
                                            double mlL = iRec.getLatitude();
                                            double mlO = iRec.getLongitude();
                                            // The first passed vertex measures from the distance
                                            // covered before this step; later ones use their own
                                            // segment length.
                                            double thisStepDist = idx == 0 ? iRec.getDeltaDistanceFromStart() - distBeforeCreatingPoint : iRec.getDeltaDistance();
                                            float mlH = (float) Dist.courseFromP1toP2(_curRec.getLatitude(), _curRec.getLongitude(), mlL, mlO);

                                            // The timestamps are spaced by segment length over
                                            // speed, for example 5 at 2.5 m/s adds 2000 ms.
                                            ltmpTStamp += (long) ((1000.0D * thisStepDist) / curData.speed);

                                            // The elevation rises only on a positive climb;
                                            // downhill grades leave it unchanged.
                                            float curEle = _curRec.getGpsAlt();
                                            if (curData.climbInPercent > 0) {
                                                curEle += ((float) thisStepDist * curData.climbInPercent / 100);
                                            }

                                            Record inJectedRec = new Record(null, ltmpTStamp, mlL, mlO, curEle, curData.speed, mlH, -10, (float) 0.1);
                                            inJectedRec.iUSE_MSL_ELEVATION = lSimulationPath.getSimPath().mUseMslForThisPath;
                                            _curRec = inJectedRec;

                                            if (!lSimulationPath.recStarted) {
                                                lSimulationPath.recStarted = true;
                                            }

                                            _logger.newLocationRecordReceived(_curRec.clone(), true, true);

                                            idx++;
                                        }
                                    }

                                    getLatLonHeading = (float) Dist.courseFromP1toP2(_curRec.getLatitude(), _curRec.getLongitude(), nll.latLon[0], nll.latLon[1]);
                                    getLatLonCoords = nll.latLon;
                                } else {
                                    // Without a usable path point, the heading turns by 0.1 degree
                                    // per step and the position moves along it.
                                    getLatLonHeading = (_curRec.getHeading() + (float)0.1) % 360; //fake
                                    getLatLonCoords = Dist.getLatLonV2(_curRec.getLatitude(), _curRec.getLongitude(), distInkm, getLatLonHeading);
                                }
                            } else {
                                getLatLonHeading = (_curRec.getHeading() + (float)0.1) % 360; //fake
                                getLatLonCoords = Dist.getLatLonV2(_curRec.getLatitude(), _curRec.getLongitude(), distInkm, getLatLonHeading);
                            }


                            //ALLWAYS INJECT POSSITION DATA
                            {
                                // The final position of each step is always injected, whatever
                                // path was followed.
                                float curEle = _curRec.getGpsAlt();
                                if (curData.climbInPercent > 0) {
                                    curEle += ((float) distInkm * curData.climbInPercent / 100);
                                }

                                Record inJectedRec = new Record(null, curData.tStamp, getLatLonCoords[0], getLatLonCoords[1], curEle, curData.speed, (float) getLatLonHeading, -10, (float) 0.1);
                                if (lSimulationPath != null) {
                                    inJectedRec.iUSE_MSL_ELEVATION = lSimulationPath.getSimPath().mUseMslForThisPath;
                                }
                                _curRec = inJectedRec;

                                if (lSimulationPath != null && !lSimulationPath.recStarted) {
                                    lSimulationPath.recStarted = true;
                                }

                                _logger.newLocationRecordReceived(_curRec.clone(), true, true);
                            }
                        }
                    }

                    //SIMULATION CLIMB GRADE internal handling
                    if (mTmc != null && lSimulationPath != null && bTREADMILL_SIMUPHILL) {
                        // The treadmill incline is adjusted at most every 5 s.
                        if (lLastGradeCheckTs+5000L < currentTs_millis) {
                            lLastGradeCheckTs = currentTs_millis;
                            // The path's grade ahead is rounded to whole percent, for example 4.6
                            // gives 5.
                            float cGr = lSimulationPath.getCurrentPosiveGrade(15);
                            int rounded = Math.round(cGr);

                            //check TM (real) climb - if different, set it
                            float climbInPercent = curData.climbInPercent;
                            if (!Float.isNaN(climbInPercent)) {
                                // The incline is sent only when the treadmill's climb differs from
                                // the rounded target.
                                if (climbInPercent != (float)rounded) {

                                    //Treadmill climb is different from what we like to have

                                    mTmc.setGradeInPercent((float) rounded);

                                    if (mTmc.baseSpeedInOrgTmUnit > 0) { //we have basespeed

                                        if (bTREADMILL_UPHILLSPEEDADJUST) { //-> adjustment wanted

                                            double curped = (double) cGr;
                                            // For example, a base speed of 1000 at 5 % gives 1000
                                            // / 1.1805 = 847.1, which rounds to 850.
                                            double correctSpeedInt = mTmc.baseSpeedInOrgTmUnit / (curped * 0.00205851D * curped + curped * 0.02580381D + 1.0D);
                                            // rounded to a multiple of 10
                                            int newSpeed = Math.round((float) correctSpeedInt / 10F) * 10;
                                            if (newSpeed != curData.speedOrgValue && newSpeed > mTmc.MIN_SPEED_ORGUNIT) {

                                                String txt = "climb of "+rounded+"% ["+cGr+"%] -> set Speed to: " + (((float) newSpeed) / 100f) + " km/h [" + newSpeed + "|"+correctSpeedInt+"] curSpeed: " + (((float) curData.speedOrgValue) / 100f) + " km/h [BaseSpeed: "+(mTmc.baseSpeedInOrgTmUnit/100.0F)+"]";
                                                Log.d("DataLogger", "PLAN: " + txt);
                                                mTmc.planedSpeedAdjustment = newSpeed;
                                                mTmc.planedSpeedAdjustmentTxt = txt;
                                                // Speeding up waits 2.5 s and slowing down 8.5 s; a
                                                // Runnable sends whatever plan is newest when it
                                                // runs.
                                                int delay = (newSpeed > curData.speedOrgValue) ? 2500 : 8500;
                                                mHandler.postDelayed(() -> {
                                                    Log.d("DataLogger", "EXECUTE: " + mTmc.planedSpeedAdjustmentTxt);
                                                    mTmc.setSpeed(mTmc.planedSpeedAdjustment, true);
                                                }, delay);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // END ----- //SIMULATION CLIMB GRADE internal handling
                    if (curData.beltPower > -1 && lPowerMeterIndex > -1) {
                        _logger.newPowerInfoReceived(curData.tStamp, lPowerMeterIndex, curData.beltPower, -1);
                    }
                    if (curData.hr > -1) {
                        _logger.newHRInfoReceived(curData.tStamp, curData.hr);
                    }

                    // Only changed samples move the reference, so the next step's time includes
                    // any run of repeated samples.
                    lLastData = curData;
                } else {

                    // Before path recording starts, a repeated sample still replaces the
                    // reference, so idle time before the start does not count as distance.
                    if (lSimulationPath == null || !lSimulationPath.recStarted) {
                        lLastData = curData;
                    }
                }
            }
        }

        @Override
        protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        }}
	
	// Beacon scan callback. Each result is tagged with its service (0 or 1), kept per address in
	// mBeaconContainer with its RSSI history, and reported to the logger when a beacon appears or
	// the count changes. Beacons not seen for 25 s are dropped, and MySimpleTimer prunes the
	// container when results stop arriving.
	private class BtLeUUIDBeaconScanCallback extends ScanCallback
	{
		/**
		 * The last prune time; pruning runs at most every 30 s unless a new beacon arrives.
		 */
		private long				iLastContainerCheckTs	= 0;
		/**
		 * Ends itself after a quiet period; handleResult starts a new one when the old one has
		 * stopped.
		 */
		private MySimpleTimer		iTimoutTimer 			= null;
		/**
		 * null means results from both services are accepted and told apart per result.
		 */
		private ParcelUuid			mScanUUID				= BtleAntpConst.THE_EVIL_ENF_UUID;
		/**
		 * The tag sent with records when a fixed scan UUID is set: 1 for SCF, 0 otherwise.
		 */
		private int					mTYPEPREFIX				= 0;

		/**
		 * Keeps mTYPEPREFIX in step with the UUID, so records of a filtered scan carry the right
		 * tag.
		 */
		protected void setScanUUID(ParcelUuid UUID)
		{
			this.mScanUUID = UUID;

			if (UUID != null && UUID.equals(BtleAntpConst.THE_EVIL_SCF_UUID))
			{
				mTYPEPREFIX = 1;
			}
			else
			{
				mTYPEPREFIX = 0;
			}
		}

		/**
		 * Marks the scan as productive, restarts the quiet timer if needed, then finds the service
		 * of the result and hands it to processDevice. Any failure is swallowed.
		 */
		private void handleResult(ScanResult result)
		{
			mScannResultsOnStart = true;
			
			long tStamp = GPSLoggerCore.getCurrentTimestamp();

			// A new timer is started only when none is running.
			if (iTimoutTimer == null || iTimoutTimer.iIsTimeoutCheckerRunning == false)
			{
				iTimoutTimer = new MySimpleTimer(this);
				iTimoutTimer.iIsTimeoutCheckerRunning = true;
				iTimoutTimer.start();
			}

			// Every result pushes the timer's deadline forward.
			iTimoutTimer.iLastScanEvent = tStamp;

			BluetoothDevice dev = result.getDevice();

			try
			{
				if (mScanUUID == null)
				{
					if (dev != null)
					{
						ParcelUuid[] uuids = null;

						try
						{
							uuids = dev.getUuids();
						}
						catch (SecurityException se)
						{
							Log.d("BTLE", "" + se.getMessage());
						}

						// With a UUID list, the first match decides the tag, and its service data
						// is taken when a scan record exists.
						if (uuids != null)
						{
							for (int i = 0; i < uuids.length; i++)
							{
								boolean isEF = uuids[i].equals(BtleAntpConst.THE_EVIL_ENF_UUID);

								if (isEF || uuids[i].equals(BtleAntpConst.THE_EVIL_SCF_UUID))
								{
									ScanRecord srec = result.getScanRecord();

									if (srec != null)
									{
										if (isEF)
										{
											processDevice(tStamp, 0, dev.getAddress(), result, srec.getServiceData(uuids[i]));
										}
										else
										{
											processDevice(tStamp, 1, dev.getAddress(), result, srec.getServiceData(uuids[i]));
										}
									}
									else
									{
										if (isEF)
										{
											processDevice(tStamp, 0, dev.getAddress(), result, null);
										}
										else
										{
											processDevice(tStamp, 1, dev.getAddress(), result, null);
										}
									}
									
									break;
								}
							}
						}
						else
						{
							// Without a UUID list, the service data decides: non-empty data for
							// ENF first, then for SCF; results with neither are ignored.
							ScanRecord srec = result.getScanRecord();

							if (srec != null)
							{
								byte[] sd = srec.getServiceData(BtleAntpConst.THE_EVIL_ENF_UUID);

								if (sd != null && sd.length > 0)
								{
									processDevice(tStamp, 0, dev.getAddress(), result, sd);
								}
								else
								{
									sd = srec.getServiceData(BtleAntpConst.THE_EVIL_SCF_UUID);

									if (sd != null && sd.length > 0)
									{
										processDevice(tStamp, 1, dev.getAddress(), result, sd);
									}
								}
							}
						}
					}
				}
				else
				{
					// With a fixed UUID, every result is accepted and the service data for that
					// UUID is attached.
					ScanRecord srec = result.getScanRecord();

					if (srec != null)
					{
						processDevice(tStamp, mTYPEPREFIX, dev.getAddress(), result, srec.getServiceData(mScanUUID));
					}
					else
					{
						processDevice(tStamp, mTYPEPREFIX, dev.getAddress(), result, null);
					}
				}
			}
			catch (Throwable e)
			{
			}
		}

		/**
		 * A new address gets a beacon with its service data, or NODATA when none was sent, and is
		 * reported with that data. A known address only adds the RSSI sample. After a prune, a
		 * changed count is reported without data.
		 */
		private void processDevice(long tStamp, int type, String _addr, ScanResult result, byte[] sdata)
		{
			int _rssi = result.getRssi();
			long _ts = result.getTimestampNanos();

			boolean newOne = false;
			
			// Read before pruning, so a count change caused by pruning can be reported.
			int beaconCountOld = mBeaconContainer.size();

			BtLeUUIDBeacon b	= null;
			
			synchronized (mBeaconContainer)
			{
				b = mBeaconContainer.get(_addr);

				if (b == null)
				{
					b = new BtLeUUIDBeacon(_addr, tStamp);

					if (sdata != null)
					{
						b.data = sdata;
					}
					else
					{
						b.data = BtLeUUIDBeacon.NODATA;
					}

					mBeaconContainer.put(_addr, b);
					newOne = true;
				}
				else
				{
					b.addRssi(_ts, _rssi, tStamp);
				}

				// A new beacon prunes at once, so the count reported with it leaves out stale
				// entries.
				if (iLastContainerCheckTs + 30 * 1000 < tStamp || newOne)
				{
					checkForOutdatedBeaconsInt(tStamp);
				}
			}
			
			if (newOne)
			{
				// Only the first sighting carries the service data; later reports pass null.
				_logger.newBtLeUUIDReceived(new RecordBtLeUUID(tStamp, b.data, type, _addr, _rssi, _ts, mBeaconContainer.size()));
			}
			else if (beaconCountOld != mBeaconContainer.size())
			{
				_logger.newBtLeUUIDReceived(new RecordBtLeUUID(tStamp, null, type, _addr, _rssi, _ts, mBeaconContainer.size()));
			}
			
		}

		/**
		 * Called by the timer thread when results stop. It prunes and reports the new count with a
		 * record that carries no beacon.
		 */
		protected void checkForOutdatedBeaconsAfterTimeout(long tStamp)
		{
			int beaconCountOld = mBeaconContainer.size();
			
			checkForOutdatedBeaconsInt(tStamp);
			
			if (beaconCountOld != mBeaconContainer.size())
			{
				_logger.newBtLeUUIDReceived(RecordBtLeUUID.createNoneBeacon(tStamp, mBeaconContainer.size()));
			}
		}

		/**
		 * Drops every beacon whose last sighting is more than 25 s older than tStamp. Addresses
		 * are collected first and removed afterwards, so the map is not changed while it is
		 * iterated.
		 */
		private void checkForOutdatedBeaconsInt(long tStamp)
		{
			iLastContainerCheckTs = tStamp;

			ArrayList<String> remove = new ArrayList<String>();

			synchronized (mBeaconContainer)
			{
				for (BtLeUUIDBeacon bnext : mBeaconContainer.values())
				{
					// For example, a beacon last seen at t=100 s is dropped by a check after t=125
					// s.
					if (bnext.mLastTs + 25 * 1000 < tStamp)
					{
						remove.add(bnext.addr);
					}
				}

				if (remove.size() > 0)
				{
					for (String r : remove)
					{
						mBeaconContainer.remove(r);
					}
				}
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			handleResult(result);
		}

		/**
		 * Batched results are handled one by one, the same as single results.
		 */
		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);

			for (ScanResult r : results)
			{
				handleResult(r);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
		}
		
		
		@Override
		public int hashCode()
		{
			return BtleAntpConst.THE_EVIL_ENF_UUID.hashCode();
		}}

	// Watches for the end of scan results. It sleeps until 35 s after the last result; if no
	// result arrived in the last 31 s, it prunes the beacons once and ends. Example: last result
	// at t=100 s, wake at 135 s, prune and end. With a result at t=120 s, waking at 135 s sleeps
	// again until 155 s.
	private class MySimpleTimer extends Thread
	{
		/**
		 * Written by handleResult on the scan thread and read here, hence volatile.
		 */
		private volatile long iLastScanEvent = 0;
		private BtLeUUIDBeaconScanCallback iCallback;
		/**
		 * handleResult checks it to decide whether to start a new timer.
		 */
		private volatile boolean iIsTimeoutCheckerRunning;

		public MySimpleTimer(BtLeUUIDBeaconScanCallback callback)
		{
			super("BeaconObserverTimer");
			iCallback = callback;
			iIsTimeoutCheckerRunning = false;
		}

		@Override
		public void run()
		{
			while (iIsTimeoutCheckerRunning)
			{
				try
				{
					long sleeping = 35 * 1000;

					if (iLastScanEvent > 0)
					{
						// A deadline already in the past falls back to a full 35 s sleep.
						sleeping = (iLastScanEvent + 35 * 1000) - System.currentTimeMillis();

						if (sleeping < 0)
						{
							sleeping = 35 * 1000;
						}
					}

					sleep(sleeping);
				}
				catch (InterruptedException e)
				{
				}

				long tStamp = GPSLoggerCore.getCurrentTimestamp();

				// 31 s of silence, a little less than the sleep, so the check passes after a full
				// quiet sleep.
				if ((iLastScanEvent + 31 * 1000) < tStamp)
				{
					iCallback.checkForOutdatedBeaconsAfterTimeout(tStamp);
					iIsTimeoutCheckerRunning = false;
				}

			}
		}}
	
	// One parsed treadmill data notification. Fields absent from the message keep their defaults:
	// NaN, -1 or Integer.MIN_VALUE.
	private class TreadMillData
	{
		long tStamp;
		
		float speed                          = Float.NaN;
		/**
		 * Integer.MIN_VALUE means the speed field was absent; TreadMillControl treats any other
		 * value as the current speed.
		 */
		int   speedOrgValue                  = Integer.MIN_VALUE;
		float climbInPercent                 = Float.NaN;
		int   climbOrgValue                  = Integer.MIN_VALUE;
		float avgSpeed                       = Float.NaN;
		int   distInMeter                    = -1;
		float rampAngle                      = Float.NaN;
		float elevationGainPositive          = Float.NaN;
		float elevationGainNegative          = Float.NaN;
		float instantaneousPace              = Float.NaN;
		float averagePace                    = Float.NaN;
		int   energyTotal                    = -1;
		int   energyPerHour                  = -1;
		int   energyPerMinute                = -1;
		int   hr                             = -1;
		float metabolicEquivalent            = Float.NaN;
		long  duration                       = -1;
		long  remaining                      = -1;
		int   beltPower                      = -1;
		int   beltForce                      = -1;
		
		
		
		public TreadMillData(long tStamp, BluetoothGattCharacteristic charac)
		{
			super();
			this.tStamp = tStamp;
			read(charac);
		}
		
		/**
		 * Two flag bytes, then the fields their bits mark, in order and each moving the index by
		 * its size. Speed is read when bit 0 is clear. For {0x08, 0x00, 0xE8, 0x03, 0x32, 0x00,
		 * 0x1C, 0x00}: speed 1000, climb 50 (5.0 %) and ramp 28 (2.8).
		 */
		private void read(BluetoothGattCharacteristic charac)
		{
		    final byte[] data = charac.getValue();
		    
		    int index = 0;
		    
		    // A message shorter than two bytes throws here, and the caller catches it.
		    byte flags0 = data[index++];
		    byte flags1 = data[index++];

		    
		    if((flags0&1) == 0)
		    {
		    	speedOrgValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	
		    	// From 0.01 km/h to m/s: 1000 / 360 = 2.78.
		    	speed = speedOrgValue / 360f;
		    	
		    	index += 2;
		    }
		    
		    if((flags0&2) != 0)
		    {
		    	avgSpeed = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 360f;
		    	index += 2;
		    }
		    
		    if ((flags0&4) != 0)
		    {
		    	// The distance is three bytes, little-endian.
		    	distInMeter = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    }
		    
		    if ((flags0&8) != 0)
		    {
		    	climbOrgValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	
		    	// Climb is in tenths of a percent, for example 50 gives 5.0 %.
		    	climbInPercent = climbOrgValue / 10f;
		    	
		    	index += 2;
		    	
		    	rampAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index) / 10f;
		    	index += 2;
		    }
		    
		    if ((flags0&16) != 0)
		    {
		    	elevationGainPositive = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 10f;
		    	index += 2;
		    	elevationGainNegative = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 10f;
		    	index += 2;
		    }
		    
		    if ((flags0&32) != 0)
		    {
		    	instantaneousPace = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags0&64) != 0)
		    {
		    	averagePace = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags0&128) != 0)
		    {
		    	energyTotal = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	energyPerHour = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	energyPerMinute = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	index += 1;
		    }
		    
		    if ((flags1&1) != 0)
		    {
		    	hr = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	index += 1;
		    }
		    
		    if ((flags1&2) != 0)
		    {
		    	metabolicEquivalent = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags1&4) != 0)
		    {
		    	// Seconds to milliseconds, for example 90 gives 90000.
		    	duration = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) * 1000;
		    	index += 2;
		    }
		    
		    if ((flags1&8) != 0)
		    {
		    	remaining = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index)* 1000;
		    	index += 2;
		    }
		    
		    if ((flags1&16) != 0)
		    {
		    	// Force comes first and power second, both signed.
		    	beltForce = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	beltPower = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		}
		
		/**
		 * Little-endian 24-bit value: for {0x10, 0x27, 0x00} this gives 10000.
		 */
		private int unsignedBytesToInt(byte b0, byte b1, byte b2)
		{
			return unsignedByteToInt(b0)+ (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16);
		}
		
		/**
		 * The shared formatter and localizer are fetched lazily, so parsing never needs them.
		 */
		@Override
		public String toString()
		{
			if (iNonInalizedTreadMillDataLocalizer == null)
			{
				iNonInalizedTreadMillDataLocalizer = Preferences.getInstance().getLocalizer();
			}
			
			if (iNoneInalizedTreadMillDataFormatter == null)
			{
				iNoneInalizedTreadMillDataFormatter = Formatter.getInstance();
			}
			
			return new StringBuffer()
			.append(iNoneInalizedTreadMillDataFormatter.duration2p(duration)).append(' ')
			.append(iNonInalizedTreadMillDataLocalizer.distance2p(distInMeter)).append(' ')
			.append(iNonInalizedTreadMillDataLocalizer.speed2p(speed)).append(' ')
			.append(climbInPercent).append('%')
			.toString();
		}

		/**
		 * Equal only for the same timestamp and the same key data.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof TreadMillData)
			{
				TreadMillData pmm = ((TreadMillData) o);
				
				if (pmm.tStamp == tStamp)
				{
					if (dataIsTheSame(pmm))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Compares only duration, distance, speed, climb and energy. Float fields compare with ==,
		 * so a sample whose speed or climb is NaN never equals another.
		 */
		public boolean dataIsTheSame(TreadMillData pmm)
		{
			return pmm.duration == duration &&
					pmm.distInMeter == distInMeter &&
					pmm.speed == speed &&
					pmm.climbInPercent == climbInPercent &&
					pmm.energyTotal == energyTotal;
		}

		private int unsignedByteToInt(byte b)
		{
			return b & 0xFF;
		}}
	
	// One parsed power measurement. Optional fields stay -1 when their flag is not set.
	private class PowerMessureData
	{
		/**Mandatory*/
		long tStamp;
		
		/**
		 * Watts, signed; always present in the message.
		 */
		int power = -1;
		int pedalPowerBalance = -1;
		int accumulatedTorque = -1;
		
		int cumulativeWheelRevolutions = -1;
		int lastWheelEventTime = -1;
		
		int cumulativeCrankRevolutions = -1;
		int lastCrankEventTime = -1;
		
		int maximumForceMagnitude = -1;
		int minimumForceMagnitude = -1;
		
		int maximumTorqueMagnitude = -1;
		int minimumTorqueMagnitude = -1;
		
		int maximumAngle = -1;
		int minimumAngle = -1;
		
		int topDeadSpotAngle = -1;
		int bottomDeadSpotAngle = -1;
		
		int accumulatedEnergy=-1;
		boolean offsetCompensation=false;

		public PowerMessureData(long tStamp, BluetoothGattCharacteristic charac)
		{
			super();
			this.tStamp = tStamp;
			read(charac);
		}
		
		@Override
		public String toString()
		{
			StringBuffer ret = new StringBuffer();
			ret.append("PowerMessureData{");
			ret.append("tStamp="+tStamp);
			ret.append(", power="+power);
			
			if (pedalPowerBalance > -1)
				ret.append(", pedalPowerBalance="+pedalPowerBalance);
			
			if (accumulatedTorque > -1)
				ret.append(", accumulatedTorque="+accumulatedTorque);
			
			if (cumulativeWheelRevolutions > -1)
				ret.append(", cumulativeWheelRevolutions="+cumulativeWheelRevolutions);
			
			if (lastWheelEventTime > -1)
				ret.append(", lastWheelEventTime="+lastWheelEventTime);
			
			if (cumulativeCrankRevolutions > -1)
				ret.append(", cumulativeCrankRevolutions="+cumulativeCrankRevolutions);
			
			if (lastCrankEventTime > -1)
				ret.append(", lastCrankEventTime="+lastCrankEventTime);
			
			if (maximumForceMagnitude > -1)
				ret.append(", maximumForceMagnitude="+maximumForceMagnitude);
			
			if (minimumForceMagnitude > -1)
				ret.append(", minimumForceMagnitude="+minimumForceMagnitude);
			
			if (maximumTorqueMagnitude > -1)
				ret.append(", maximumTorqueMagnitude="+maximumTorqueMagnitude);
			
			if (minimumTorqueMagnitude > -1)
				ret.append(", minimumTorqueMagnitude="+minimumTorqueMagnitude);
			
			if (maximumAngle > -1)
				ret.append(", maximumAngle="+maximumAngle);
			
			if (minimumAngle > -1)
				ret.append(", minimumAngle="+minimumAngle);
			
			if (topDeadSpotAngle > -1)
				ret.append(", topDeadSpotAngle="+topDeadSpotAngle);
			
			if (bottomDeadSpotAngle > -1)
				ret.append(", bottomDeadSpotAngle="+bottomDeadSpotAngle);
			
			if (accumulatedEnergy > -1)
				ret.append(", accumulatedEnergy="+accumulatedEnergy);
			
			ret.append(", offsetCompensation="+offsetCompensation);
			
			ret.append('}');
			
			return ret.toString();
		}

		/**
		 * Two flag bytes and the signed power at offset 2, then each flagged field in order. For
		 * {0x20, 0x00, 0xC8, 0x00, 0x0A, 0x00, 0x00, 0x04}: power 200, crank revolutions 10 and
		 * crank event time 1024.
		 */
		private void read(BluetoothGattCharacteristic charac)
		{
			final byte[] data = charac.getValue();
		    
		    int index = 0;
		    
		    byte flags0 = data[index++];
		    byte flags1 = data[index++];
		    
		    power = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    index +=2;
		    
		    if ( (flags0&0x01) != 0)
		    {
		    	pedalPowerBalance = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	// The raw balance is in half percent, so 100 gives 50.
		    	pedalPowerBalance /= 2;
		    	++index;
		    }
		    
		    if ( (flags0&0x04) != 0)
		    {
		    	accumulatedTorque = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x10) != 0)
		    {
		    	cumulativeWheelRevolutions = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, index);
		    	index += 4;
		    	
		    	lastWheelEventTime = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x20) != 0)
		    {
		    	cumulativeCrankRevolutions = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	
		    	lastCrankEventTime = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x40) != 0)
		    {
		    	maximumForceMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	
		    	minimumForceMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x80) != 0)
		    {
		    	maximumTorqueMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	
		    	minimumTorqueMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x01) != 0)
		    {
		    	// The angles are two 3-byte little-endian values read as whole 24-bit numbers.
		    	maximumAngle = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    	
		    	minimumAngle = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    }
		    
		    if ( (flags1&0x02) != 0)
		    {
		    	topDeadSpotAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x04) != 0)
		    {
		    	bottomDeadSpotAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x08) != 0)
		    {
		    	accumulatedEnergy = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    // Only the presence of the offset compensation flag is stored.
		    offsetCompensation = (flags1&0x10) != 0;
		}
		

		private int unsignedBytesToInt(byte b0, byte b1, byte b2) {
			return unsignedByteToInt(b0)+ (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16);
		}
		    
		private int unsignedByteToInt(byte b) {
			return b & 0xFF;
		}}
    // Listener for coarse fixes from the last-known lookup and the single update request. A fix is
    // used only when no GPS fix arrived in the last 10 s, and not during a re-init.
    private class SimpleLocationProviderImpl implements LocationListener {

        public SimpleLocationProviderImpl(String provider) {
            this.provider = provider;
        }
        /**
         * Used only in log lines; it can be null when no last-known provider was found.
         */
        public String provider;

        @Override
        public void onLocationChanged(Location location) {
            try {
                Log.d("DataLogger", "SimpleLocation [" + provider + "] -> " + location);
                long ts = GPSLoggerCore.getCurrentTimestamp();
                // only use this location when no GPS location was received for 10 seconds
                if (_lastReceivedGpsLocationGpslTime + 10000L < ts) {
                    Log.d("DataLogger", "SimpleLocation [" + provider + "] -> will use location since last _lastReceivedGpsLocationTs: ["+ _lastReceivedGpsLocationGpslTime + "] "+ new Date(_lastReceivedGpsLocationGpslTime));
                    // Coarse fixes carry no geoid height and no satellite count.
                    Record loc = new Record(ts, _mUseMsl, location, Float.NaN, -1);
                    // During a re-init, the fix is logged but neither injected nor shown.
                    if(!isReInitOfDataLogger) {
                        _logger.newLocationRecordReceived(loc, false, false);
                        updateNotificationText(loc,ts);
                    }

                }
            } catch (Throwable ignore) {}
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }}

    // Base for LE callbacks that derive cadence from cumulative crank revolutions and event times.
    // It handles 16-bit wrap-around and resets the cadence to -1 when pedaling stops.
    private abstract class AbstractCADBluetoothGattCallback extends ExtBluetoothGattCallback {

        /**
         * The baseline from the last message that counted; -1 until the first crank data arrives
         * or after a reset.
         */
        protected int mLastCrankEventTime = -1 ;
        protected int mLastCrankRevs = -1 ;
        /**
         * Set by the subclasses after handleCadData, so inside it this is the time of the previous
         * message.
         */
        protected long mLastCadMessurementRead = -1;
        /**
         * Keeps a stalled crank from sending -1 again after every message.
         */
        protected boolean mResetDone = false;
        protected long mlastCADTimeStamp = -1;
        protected int iLastCADVal = -1;

        public AbstractCADBluetoothGattCallback(String name, UUID serviceId, UUID characteristicId, int descriptorId) {
            super(name, serviceId, characteristicId, descriptorId);
        }

        /**
         * Cadence is revolutions times 61440 over elapsed ticks; event times are in 1/1024 s, and
         * 61440 is 60 × 1024. Example with wrap: last time 65000 and now 512 gives 512 − 65000 +
         * 65536 = 1048 ticks; revolutions 100 to 102 give 2 × 61440 / 1048 = 117 rpm.
         */
        protected void handleCadData(final long ts, final int crankEventTime, final int crankRevs) {
            if (mLastCrankEventTime > -1 && mLastCrankRevs > -1) {
                // 16 bit counters may wrap around
                int diffCrankEventTime = crankEventTime - mLastCrankEventTime;
                // The counters are 16-bit, so a negative difference means the counter wrapped.
                if (diffCrankEventTime < 0) {
                    diffCrankEventTime += 65536;
                }

                // Equal event times mean no new crank event, so only the stall checks below run.
                if (diffCrankEventTime > 0) {
                    int diffCrankRevs = crankRevs - mLastCrankRevs;
                    if (diffCrankRevs < 0) {
                        diffCrankRevs += 65536;
                    }

                    if (diffCrankRevs > 0) {
                        // For example, 1 revolution in 1024 ticks gives 60 rpm.
                        int iCAD = ((diffCrankRevs) * 61440) / diffCrankEventTime;

                        // Values of 0 and from 250 up are not logged, but the baseline still moves
                        // forward below.
                        if(iCAD > 0 && iCAD < 250) { // ignore broken CAD values
                            mlastCADTimeStamp = ts;
                            _logger.newCADInfoReceived(ts, iCAD);
                            if(iLastCADVal != iCAD) {
                                iLastCADVal = iCAD;
                            }
                        }

                        mLastCrankEventTime = crankEventTime;
                        mLastCrankRevs = crankRevs;
                        mResetDone = false;
                    } else if (diffCrankEventTime > 30720) { // ~30s of min cadence
                        // Time moved on without a new revolution for more than 30720 ticks (30 s),
                        // so pedaling is taken as stopped.
                        resetCadence();
                    }
                } else if(!mResetDone) {
                    // While messages arrive steadily (the previous one under 1.5 s ago), 3 s
                    // without a valid cadence counts as stopped; with sparse messages the limit is
                    // 30 s.
                    if (mLastCadMessurementRead + 1500 > ts) {
                        if (mlastCADTimeStamp + 3 * 1000 < ts) {
                            resetCadence();
                        }
                    } else {
                        if (mlastCADTimeStamp + 30 * 1000 < ts) {
                            resetCadence();
                        }
                    }
                }
            } else {
                mLastCrankEventTime = crankEventTime;
                mLastCrankRevs = crankRevs;
            }
        }

        /**
         * Sends -1 once when a value was shown, then clears the baseline, so the next crank data
         * only seeds it again.
         */
        private void resetCadence() {
            mResetDone = true;
            // Sends -1 only when a real cadence was shown, which avoids repeated -1 records.
            if(iLastCADVal != -1) {
                _logger.newCADInfoReceived(GPSLoggerCore.getCurrentTimestamp(), -1);
            }
            iLastCADVal = -1;
            mLastCrankEventTime = -1;
            mLastCrankRevs = -1;
        }}}
/* END OF FILE */
