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

public class DataLogger
        extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String LOG_TAG = "DataLogger";
	private static final String LOG_TAG_BTLE = "BTLE";
	/**
	 * 0 means location updates are not filtered by distance moved.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // in Meters 

	public static boolean debugForceACrash;
	private static Localizer iNonInalizedTreadMillDataLocalizer;
	private static Formatter iNoneInalizedTreadMillDataFormatter;

	public static boolean isRunning = false;
	
	public static final UUID UUID_DI2_SERVICE=UUID.fromString("000018ef-5348-494d-414e-4f5f424c4500");
	public static final UUID UUID_DI2_GEARING_INFO=UUID.fromString("00002ac1-5348-494d-414e-4f5f424c4500");
	public static final UUID UUID_DI2_DFLY_CHANNEL=UUID.fromString("00002ac2-5348-494d-414e-4f5f424c4500");
	/**
	 * Standard Bluetooth Battery Service and Battery Level characteristic UUIDs.
	 */
	public static final UUID UUID_BATTERY_SERVICE=UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BATTERY_CHANNEL=UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	
	private static boolean doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings = false;

	private static boolean debugBTLE = true;

	private BluetoothAdapter mBluetoothAdapter;
	private BroadcastReceiver mBluetoothBroadcastReceiver;
	private BroadcastReceiver mBluetoothStateReceiver;
	private BroadcastReceiver mDownloadStateReceiver;
	private BroadcastReceiver mBatteryStateReceiver;
	private Object mBluetoothLeScanner;

	private AsyncAntPlusConnectionManager[] antPlusConnectionManagers;
	private boolean[] antPlusDeviceReRquested;
    private int[] antPlusDeviceReRquestedCounter;

	private AppOpsManager mAppOps;
	private NotificationCompat.Builder mBuilder;
	public Handler mHandler;

	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	protected LocationProviderImpl mTheLocationListenerImpl;
	protected DirectionSensorListenerImpl mDirectionSensorListener;
	protected BarometerSensorListenerImpl mBarometerSensorListener;
	protected TemperaturSensorListenerImpl mTemperatureSensorListener;
	private Preferences _prefs = Preferences.getInstance(); 
	private GPSLoggerCore _logger=null;
	private long _lastReceivedGpsLocationGpslTime = 0;
	private DataObserver mGpsAndBluetoothDataObserver=null;
	private boolean _p_saveNMEAData = false;
	private long _updateInMs = -1L;

    private boolean _mUseMsl = false;

	private  String mUUIDScanMode = "ENF";
    private  HashMap<UUID,BluetoothGatt> mBtLEGatt=new HashMap<>();

    private ArrayList<String> mBTConnectIsRunning=new ArrayList<>();
    private HashMap<String,BTLEDevice> mBtleAddrsToConnect=new HashMap<>();
	private HashMap<String,UUID> mBtleAddrsConnectionEstablished=new HashMap<>();
	ArrayList<String> mBtleAddrsAlreadyConnectedAtLeastOnce=new ArrayList<>();
	ArrayList<BluetoothGatt> mActiveBtleGatts=new ArrayList<>();

    private boolean mBTLEInitNeedToBeCancledCauseBTWasTurnedOff=false;
    private volatile boolean mBlueToothScanWasStarted=false;
	private BluetoothAdapter.LeScanCallback mLeScanCallback=null;
	private int mCurrentBTLEScanCount =-1;
    private ArrayList<String> mFoundAddr = new ArrayList<>();

	public TreadMillControl mTmc=null;
	private boolean bTREADMILL_SIMUPHILL=false;
	private boolean bTREADMILL_UPHILLSPEEDADJUST=false;

	private long iLastProcessesSharedPreferenceChangedTs = -1;

    public boolean isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
	private boolean isReInitOfDataLogger = false;

	// binder
	public class LocalBinder extends Binder {
		public DataLogger getServerInstance() {
			return DataLogger.this;
		}
	}
    IBinder mBinder = new LocalBinder();

	// helpers to get easy access to NotificationManager and KeyGuardManager
	private KeyguardManager mKeyguardManager=null;
	private NotificationManagerCompat mNotificationManager=null;

	// Notification text
    private CharSequence mNotifyTitle;
    private CharSequence mNotifyText;
    
	private long mLastNotifyUpdateTs=0;
	private boolean mNotifyCanBeReset= false;

	private Object mScanCallback=null;
	private HashMap<String,BtLeUUIDBeacon> mBeaconContainer=new HashMap<>();
	private boolean mScannResultsOnStart=false;
	private boolean mScannIsRunning=false;

	// Reports the orientation at most every 25 ms
	private class DirectionSensorListenerImpl implements SensorEventListener {
		long iLastTsInNanos = -1L;

		@Override
		public void onSensorChanged(SensorEvent event) {
			// event.timestamp is in nanoseconds, so 25000000 is 25 ms. The first event always
			// passes because the start value is -1. The time is stored even when the sensor type
			// does not match.
			if (event.timestamp - iLastTsInNanos > 25000000L) {
				iLastTsInNanos = event.timestamp;
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && _logger != null) {
					_logger.newDirectionRecordReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}

	private class BarometerSensorListenerImpl implements SensorEventListener {
		public BarometerSensorListenerImpl() {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event != null && event.sensor.getType() == Sensor.TYPE_PRESSURE && event.values != null && event.values.length > 0
					&& _logger != null) {
				_logger.newPSIInfoReceived(GPSLoggerCore.getCurrentTimestamp(), event.values[0]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}

	// Reports a changed temperature (0.1 degree steps) at most every 30 s
	private class TemperaturSensorListenerImpl implements SensorEventListener {
		private int iLastTemp = -1;
		private long iLastTempTs = 0L;

		public TemperaturSensorListenerImpl() {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event != null && event.values != null && event.values.length > 0) {
				// Rounded to tenths: 21.34 degrees becomes 213 and is reported as 21.3.
				int iTempTenth = Math.round(event.values[0] * 10.0F);
				long iCurrentTs = GPSLoggerCore.getCurrentTimestamp();
				// Both conditions must hold: the value changed and more than 30000 ms passed since
				// the last report. A reading that returns to the old value within the window is
				// never sent. A first reading of -0.1 degrees equals the initial -1 and is
				// skipped.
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
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}

	/**
	 * A BLE device to connect, identified by address, service UUID and characteristic.
	 */
	private class BTLEDevice {
		boolean foundInScan = false;
		boolean connectRequested = false;
		int powerMeterIndex = -1;
		String addr;
		UUID uuid;
		UUID chara;
		String displayName;

		public BTLEDevice(String addr, UUID uuid, UUID chara, int powerMeterIndex, String displayName) {
			this.addr = addr;
			this.uuid = uuid;
			this.chara = chara;
			this.displayName = displayName;
			// the index is only kept for power meters
			if (uuid.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
				this.powerMeterIndex = powerMeterIndex;
			}
		}
	}

	public void initLocationProvider() {
		this.mLocationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// API 24 and later get the subclass; older devices use the base implementation.
		if (Build.VERSION.SDK_INT >= 24) {
			mTheLocationListenerImpl = new LocationProviderImplApi24();
		}
		else{
			mTheLocationListenerImpl = new LocationProviderImpl();
		}
		// The listeners are only created here, not registered. The SensorManager is fetched once
		// and reused by the later checks.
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
		mTemperatureSensorListener = new TemperaturSensorListenerImpl();
	}


	private void initDownloadStateReceiver() {
		  try {
			mDownloadStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				  try {
					  long downid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
						Set<Long> downIds=_prefs.getLongSet("dlmdlids");
					  // Only completions whose id is in the "dlmdlids" set are handled. A missing
					  // extra yields -1 and is ignored.
					  if (downid>-1 && downIds.contains(downid)){
						  AsyncTask<Void, Void, Void> tdm = new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								DataLogger.this.unpackMapSync(downid,true);
								return null;
							}
						  };
						  // SERIAL_EXECUTOR unpacks one download at a time and keeps the work off
						  // the main thread.
						  tdm.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					  }
				  }
				  catch (Throwable t){}
				}
			};
			// The overload taking flags exists from API 26. The completion broadcast comes from
			// the system DownloadManager, so the receiver is registered as exported.
			if (Build.VERSION.SDK_INT >= 26) {
				registerReceiver(mDownloadStateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
			}
			else{
				registerReceiver(mDownloadStateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		  }
		  catch (Throwable t){}
	}
	private void initBatteryStateReceiver(){
		try {
			if (Build.VERSION.SDK_INT>=18) {
				mBatteryStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent, so
							// the current state is read without waiting for a new broadcast.
							Intent b = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int iStatus = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
							boolean isCharging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
									iStatus == BatteryManager.BATTERY_STATUS_FULL;
							int iLevel = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							int iScale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
							boolean iCriticalBatteryLevel = false;
							if (iLevel >= 0 && iScale > 0) {
								// Integer percentage, truncated before comparing: level 45 of
								// scale 255 gives 4500 / 255 = 17, so not critical. Below 16
								// switches to permanent monitoring; below 11 while not charging
								// also reports.
								int iLevelPercentage = ((iLevel * 100)) / iScale;
								iCriticalBatteryLevel = iLevelPercentage < 16;
								// if not charging, notify state tracker that new battery information arrived
								if (!isCharging && iLevelPercentage < 11) {
									_logger.infoLowBattery(iLevelPercentage);
									Log.d(LOG_TAG, "BATTERY-LEVEL @ " + iLevelPercentage + "%");
								}
							}
							// The receiver unregisters itself before registering again with
							// another filter. It then handles either one ACTION_BATTERY_LOW, which
							// re-runs this check, or switches to the permanent monitor below.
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
									// Starts at -1, so a first reading already below 11 percent is
									// not reported; only later drops are.
									private int ilastLevel = -1;

									@Override
									public void onReceive(Context context, Intent intent) {
										try {
											int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
											int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
											int iLevelPercentage = ((iLevel * 100)) / iScale;
											if (iLevel >= 0 && iScale > 0) {
												// Between 11 and 15 percent nothing is sent, so the
												// low state is not reset by small swings around the
												// threshold.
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
				mBatteryStateReceiver = new BroadcastReceiver() {
					// Starts at -1, so a first reading already below 11 percent is not reported;
					// only later drops are.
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

}
