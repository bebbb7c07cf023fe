package com.ixvolor.gpslogger;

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
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import com.ixvolor.gpslogger.ant.AsyncAntPlusConnectionManager;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Background service that feeds location, sensor, ANT+ and Bluetooth LE data into GPSLoggerCore
 * and tears it all down in stopUsingGPS.
 */
public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static boolean doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings = false;
	private static boolean debugBTLE = true;

	private AsyncAntPlusConnectionManager[] antPlusConnectionManagers;

	public Handler mHandler;

	private GPSLoggerCore _logger = null;

	private LocationManager mLocationManager;
	protected LocationProviderImpl mTheLocationListenerImpl;

	private BroadcastReceiver mDownloadStateReceiver;

	private BroadcastReceiver mBatteryStateReceiver;


	private BroadcastReceiver mBluetoothBroadcastReceiver;

	private BluetoothAdapter mBluetoothAdapter;
	private HashMap<UUID,BluetoothGatt> mBtLEGatt = new HashMap<UUID,BluetoothGatt>();
	private HashMap<String,BTLEDevice> mBtleAddrsToConnect = new HashMap<String,BTLEDevice>();
	private HashMap<String,UUID> mBtleAddrsConnectionEstablished = new HashMap<String,UUID>();
	ArrayList<BluetoothGatt> mActiveBtleGatts = new ArrayList<BluetoothGatt>();

	/**
	 * Reports orientation angles at most once every 25 ms.
	 */
	private class DirectionSensorListenerImpl implements SensorEventListener {
		long iLastTsInNanos = -1;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// throttle updates to at most one every 25ms
			// 25000000 <=> 25ms
			if( (event.timestamp - iLastTsInNanos) > (25*1000*1000) ) {
				iLastTsInNanos = event.timestamp;
				final float angle = event.sensor.getType() == Sensor.TYPE_ORIENTATION ? event.values[SensorManager.DATA_X] : -1;
		
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && _logger != null) {
					_logger.newDirectionRecordReceived(GPSLoggerCore.getCurrentTimestamp(), angle);
				}
			}
		}
	
	}

	
	protected DirectionSensorListenerImpl mDirectionSensorListener;

	private class BarometerSensorListenerImpl implements SensorEventListener {

		public BarometerSensorListenerImpl() {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Drops events that are not from the pressure sensor or carry no values.
			if (event == null 
					|| event.sensor.getType() != Sensor.TYPE_PRESSURE
					|| event.values == null 
					|| event.values.length <= 0) {
				return;
			}

			if (_logger != null) {
				float baroVal = event.values[0];
				_logger.newPSIInfoReceived(GPSLoggerCore.getCurrentTimestamp(), baroVal);
			}
		}

	}

	protected BarometerSensorListenerImpl mBarometerSensorListener;
	
	
	/**
	 * Reports temperature rounded to tenths, at most once every 30 seconds and only when the value
	 * changed.
	 */
	private class TemperaturSensorListenerImpl implements SensorEventListener {

		public TemperaturSensorListenerImpl() {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		private int iLastTemp = -1;
		private long iLastTempTs = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event == null 
					|| event.values == null 
					|| event.values.length <= 0) {
				return;
			}

			// Rounded to tenths, e.g. 21.46 becomes 215 and is reported as 21.5.
			final int currentSensorTempV = (Math.round(event.values[0] * 10));
			final long currentTS = GPSLoggerCore.getCurrentTimestamp();
			// A reading is reported only if its rounded value changed and more than 30000 ms
			// passed since the last report.
			if( iLastTemp != currentSensorTempV && (iLastTempTs + (1000l*30l)) < currentTS ) {
				iLastTemp = currentSensorTempV;
				iLastTempTs = currentTS;
				if (_logger != null) {
					_logger.newTemperatureInfoReceived(currentTS, (((float)currentSensorTempV) / 10f));
				}
			}
		}
	}

	/**
	 * A Bluetooth LE device to connect to, with its scan and connect-request state.
	 */
	private class BTLEDevice {
		String addr;
		UUID uuid;
		UUID chara;
		String displayName;
		boolean foundInScan = false;
		boolean connectRequested = false;
		int powerMeterIndex = -1;
		public BTLEDevice(String addr, UUID tmpId, UUID chara, int powerMeterIndex, String displayName) {
			super();
			this.addr = addr;
			this.uuid = tmpId;
			this.chara = chara;
			this.displayName = displayName;
			// powerMeterIndex is kept only for the power service and stays -1 otherwise; tmpId
			// must not be null.
			if( tmpId.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
				this.powerMeterIndex = powerMeterIndex;
			}
		}
		
	}


	protected TemperaturSensorListenerImpl mTemperatureSensorListener;

	private SensorManager mSensorManager;

	private BroadcastReceiver mBluetoothStateReceiver;

	private boolean mBTLEInitNeedToBeCancledCauseBTWasTurnedOff = false;

	
	/**
	 * Each teardown step has its own try block, so one failing call does not skip the steps after
	 * it.
	 */
	@SuppressWarnings("deprecation")
	public void stopUsingGPS() {
		if( mLocationManager != null ) {
			try {
				mLocationManager.removeUpdates(mTheLocationListenerImpl);
			} catch(Throwable t) { }
			try {
				// From API 24 the listener is used as LocationProviderImplApi24 and
				// OnNmeaMessageListener; a failing cast is swallowed here.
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

		if (antPlusConnectionManagers != null) {
			// disable ANT+ sensors
			for (int i = 0; i < antPlusConnectionManagers.length; i++) {
				try {
					antPlusConnectionManagers[i].close();
				} catch(Throwable t) { }
			}
			// Set to null so a later call does not close the ANT+ managers again.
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
				
				// With the adapter null, the delayed enable and the STATE_OFF and STATE_ON
				// handling do nothing.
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
		
		
		// With no handler, the STATE_OFF path posts no further delayed work.
		mHandler = null;
		Log.w("DataLogger", "unregister all receivers completed");
	}

	private void startDeviceBluetoothStatusObserver() {
		// The receiver is created and registered only once per service instance.
		if( mBluetoothStateReceiver == null) {
			mBluetoothStateReceiver = new BroadcastReceiver() {
				private int lastState = -1;
				private boolean enabledBTCauseTurnedOff = false;
				private boolean bTLEInitStarted = false;

				@Override
				public void onReceive(Context context, final Intent intent) {
					try {
					String action = intent.getAction();

					if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						// A missing extra yields ERROR, which matches no case but still becomes
						// lastState.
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

						// Repeated broadcasts with the same state are ignored; only a change of
						// state acts below.
						if( lastState != state ) {
							lastState = state;

							switch (state) {
								case BluetoothAdapter.STATE_OFF:
									bTLEInitStarted = false;
									// Handles only the first STATE_OFF after Bluetooth was on. The
									// flag is cleared again on STATE_ON, so one off/on cycle
									// triggers at most one teardown and recovery.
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

										// Every wanted device must be found in a scan and
										// requested again after Bluetooth comes back.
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

										// Counted before the maps are replaced below, so the
										// recovery check still sees whether any connection was up
										// when Bluetooth went off.
										boolean hadGatt = mBtleAddrsConnectionEstablished.size() > 0 ? true : false;
										
										// Fresh collections are assigned rather than cleared;
										// every GATT in the old ones was already disconnected and
										// closed above.
										mBtleAddrsConnectionEstablished = new HashMap<String,UUID>();
										mBtLEGatt = new HashMap<UUID, BluetoothGatt>();
										mActiveBtleGatts = new ArrayList<BluetoothGatt>();
										
										// Bluetooth is turned back on only if connections existed,
										// logging is running, airplane mode is off and the
										// recovery preference is set.
										if( hadGatt && _logger.isLoggingMode() && !isAirplaneMode()) {
											if( Preferences.getInstance().getBoolean(R.string.PKEY_RECOVERY_BTLE, R.string.DVAL_RECOVERY_BTLE) ) {
												if( mHandler != null ) {
													// Re-enabling waits 5000 ms after STATE_OFF; without
													// a handler it happens at once.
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
									// While this static flag is set, neither the scans nor the
									// reset of enabledBTCauseTurnedOff happen on STATE_ON.
									if( !DataLogger.doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings ) { // skipped while new BT devices are being added via the settings
										enabledBTCauseTurnedOff = false;
										// Discovery and LE scans start only once per ON phase;
										// bTLEInitStarted is reset on STATE_OFF.
										if( !bTLEInitStarted && mBluetoothAdapter != null) {
											bTLEInitStarted = true;

											try {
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
			// The overload taking receiver flags is used only from API 26.
			if( android.os.Build.VERSION.SDK_INT >= 26 ) {
				registerReceiver(mBluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(mBluetoothStateReceiver, filter);
			}
		}
		
		// Bluetooth is switched on at start only if it is off, airplane mode is off and autostart
		// is enabled.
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

	/**
	 * Static, so it affects the state receiver of every DataLogger instance.
	 */
	public static void doNotStartBTDiscovery(
			boolean doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings) {
		DataLogger.doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings = doNotStartBTDiscoveryCauseNewBTDevicesWillBeAddedViaTheSettings;
	}

	private boolean isAirplaneMode() {
		boolean ret = false;
		try {
			// A missing setting counts as 0, and any failure returns false.
			ret = (Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
		} catch(Throwable t) { }
		return ret;
	}
}
