package com.ixvolor.gpslogger;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import com.ixvolor.BaseActivity;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.BtLeUUIDBeacon;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.UnzipUtility;
import com.ixvolor.gpslogger.tts.TTSPlayBack;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Preferences _prefs = Preferences.getInstance();
	private boolean isReInitOfDataLogger = false;
	private DataObserver mGpsAndBluetoothDataObserver = null;
	private KeyguardManager mKeyguardManager = null;
	private NotificationManagerCompat mNotificationManager = null;
	private long mLastNotifyUpdateTs = 0L;
	private boolean mNotifyCanBeReset = false;

	public static boolean isRunning;

	private GPSLoggerCore _logger = null;

	public static boolean debugForceACrash;

	@Override
	public void onDestroy() {
		if (mGpsAndBluetoothDataObserver != null) {
			mGpsAndBluetoothDataObserver.endIt();
		}
		stopUsingGPS();
		_prefs.unregisterOnSharedPreferenceChangeListener(this);
		// _logger is assumed to be set by the time the service is destroyed.
		_logger.unregisterDataLogerservice();
		TTSPlayBack.shutdownTTS();
		DataLogger.isRunning = false;
		DataLogger.debugForceACrash = false;
		try {
			// Always stop foreground mode in onDestroy (we should have started one BTW)....
			Log.d("DataLogger", "DataLogger calling stopForeground...");
			// From N on, the int flag form is used. Both calls remove the notification.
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
			// stopSelf is wrapped as well, so a failure here still lets super.onDestroy run.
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

	private void addNotificationActionWithFallback(NotificationCompat.Builder builder,
												   int drawableIconId, int drawableIconIdFb,
												   String title, PendingIntent pendingIntent) {
		try {
			// Above M the regular icon is used, otherwise the _api20 variant. If addAction throws,
			// the action is added without an icon.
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


	private CharSequence mNotifyTitle;

	private CharSequence getNotifyTitleText() {
		// Built once and kept. A later change of the Home Assistant share state does not alter the
		// title.
		if (mNotifyTitle == null) {
			mNotifyTitle = getText(R.string.app_service_title) + getHomeAssistantTrackingIsActiveAddonText();
		}
		return mNotifyTitle;
	}

	private String getHomeAssistantTrackingIsActiveAddonText() {
		if (_logger != null && _logger.isHomeAssistantShareActive()) {
			return " " + getString(R.string.app_service_title_ha_addon);
		}
		return "";
	}

	private CharSequence mNotifyText;
	private NotificationCompat.Builder getNotificationBuilder() {

		// Reset on every build, so the default-text restore in updateNotificationText uses the
		// current string.
		mNotifyText = getText(R.string.app_service_msg);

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
			// Below Jelly Bean the content intent uses request code 0 and no SINGLE_TOP flag.
			Intent notificationIntent = new Intent(this, GPSLoggerActivity.class);
			notificationIntent.setPackage(getPackageName());
			notificationIntent.putExtra("WAS_START_FROM_SERVICE", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(contentIntent);
		}

		Activity currActivity = ((BaseApp) getApplicationContext()).getCurrentActivity();
		// Logging and TTS actions are only added when no activity is current or the current one is
		// GPSLoggerActivity. The exit action is always added.
		if (currActivity == null || (currActivity != null && currActivity instanceof GPSLoggerActivity)) {

			if (_logger != null) {
				String title;
				int icon;
				int iconFallback;
				// Despite its name, pauseLogging holds whether logging is on. While logging
				// outside viewing mode the action offers stop, otherwise start. Both send the same
				// "stopLogging" extra and only the icon and title differ.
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

				if (_logger.isTTSPlaying()) {
					addNotificationActionWithFallback(builder,
							R.drawable.ic_outline_speaker_notes_off_24px,
							android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? R.drawable.ic_outline_speaker_notes_off_24px : R.drawable.ic_outline_speaker_notes_off_24px_api20,
							getString(R.string.menu_shutup_notify_action),
							getAppIntent("shutTheFuckUp"));
				}
			}
		}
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
	}

	private NotificationCompat.Builder mBuilder; // store builder, so we can update later the exessive notificatino...

	private void showNotificationAndStartForground() {

		// The check runs only on M and later. Below that this stays false, but it is only read on
		// Q and later or after a SecurityException.
		boolean isPermissionChecked = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isPermissionChecked =  this.checkScanPermissions(false);
		}

		try {
			mBuilder = getNotificationBuilder();

			Log.d("DataLogger", "call startForeground...");
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				int foregroundTypes = 0;
				if (isPermissionChecked) {
					foregroundTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
				}
				foregroundTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
				// The location type is always requested. The connected-device type is added only
				// when the scan permission check passed, because startForeground throws
				// SecurityException for a type whose permission is missing.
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

	private PendingIntent getAppIntent(String extra) {
		Intent startupIntent = new Intent(this, GPSLoggerActivity.class);
		startupIntent.setPackage(this.getPackageName());
		//let's not re-create the Activity... just put it on top of the stack if possibel???
		startupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extra != null) {
			startupIntent.putExtra(extra, true);
		}
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// The request code comes from the hashCode of this new Intent object. PendingIntents that
		// differ only in extras count as the same one, so without distinct codes
		// FLAG_CANCEL_CURRENT would cancel the earlier action's intent.
		return PendingIntent.getActivity(this,
				startupIntent.hashCode(),
				startupIntent,
				flags);
	}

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

	public void updateNotification() {
		try {
			mBuilder = getNotificationBuilder();
			if (mNotificationManager == null) {
				mNotificationManager = NotificationManagerCompat.from(this);
			}
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			// Uses the same id as startForeground, so this replaces the foreground notification
			// instead of adding a second one.
			mNotificationManager.notify(R.id.notify_backservive, mBuilder.build());
		} catch (Throwable th) {
			// ignore
		}
	}

	private void updateNotificationText(Record record, long timestamp) {
		// An interval of 0 or below turns status updates in the notification off.
		int updateInterval = _prefs.getInt(R.string.PKEY_STATUS_AS_NOTIFICATION, R.string.DVAL_STATUS_AS_NOTIFICATION);
		if (updateInterval > 0) {
			if (mKeyguardManager == null) {
				mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			}
			// Throttles updates to at most one per updateInterval, in the same unit as timestamp.
			// With an interval of 5000 and a last update at 10000, the next update happens only
			// once timestamp exceeds 15000.
			if (timestamp > mLastNotifyUpdateTs + updateInterval) {
				mLastNotifyUpdateTs = timestamp;
				boolean resetToDefault = true;
				boolean needsNotify = false;
				if (mBuilder != null) {
					String currentRecordText = null;
					// show the record in the notification only if the GUI can't show it
					if (_logger != null && _logger.isLoggingMode()
							&& (_logger._mcpGuiUpdateCallback == null || mKeyguardManager.inKeyguardRestrictedInputMode())) {
						currentRecordText = _logger.getDisplayStringOfCurrentRecord(false, false);
					}
					if (currentRecordText != null) {
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(currentRecordText));
						if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
							// on the lock screen split the text into title and content
							int length = currentRecordText.length();
							// On the lock screen the record text is cut at the first space at or
							// after its middle: the part before becomes the title, the rest the
							// content. For "12.3 km 45 min" (length 14) the search starts at index
							// 7, finds the space there, and gives "12.3 km" and "45 min".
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
				// mNotifyCanBeReset is only set after mBuilder exists, so mBuilder is non-null
				// here. The default text is restored once, right after a record was shown, and not
				// on every tick.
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


	private void initDataLogger() {
		// Load Prefs
		initPrefSettings();

		boolean newNeedGPS = _prefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS);
		startUsingGPS(true, newNeedGPS);
		_prefs.registerOnSharedPreferenceChangeListener(this);

		initDownloadStateReceiver();
		initBatteryStateReceiver();

		// Finished downloads are processed only on the first init, not when the logger is
		// re-initialised.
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

	private BluetoothAdapter mBluetoothAdapter;
	private Object mBluetoothLeScanner;
	private Object mScanCallback = null;
	private HashMap<String, BtLeUUIDBeacon> mBeaconContainer = new HashMap<>();
	private boolean mScannIsRunning = false;


	private void initBtLeUUIDBeaconScanner() {
		// Each object is fetched lazily and only when the previous step gave a non-null result.
		// getBluetoothLeScanner returns null while Bluetooth is off, so then no callback is
		// created.
		if (null == mBluetoothAdapter) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			this.mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (null != mBluetoothAdapter && mBluetoothLeScanner == null) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		if (null != mBluetoothLeScanner && mScanCallback == null) {
			mScanCallback = new BtLeUUIDBeaconScanCallback();
		}
	}

	private void continueLoggingAfterReboot() {
		final String currentActiveLoggingPath = _prefs.getCurrentActiveLoggingPath();
		if (currentActiveLoggingPath != null) {
			final File logFile = new File(currentActiveLoggingPath);
			if (!logFile.exists()) {
				// the log file is not available (yet), so wait until it exists again
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Polls every 2 seconds with no limit until the file exists. Interrupts
						// are swallowed, so the wait keeps going.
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
						// Runs on the main thread after the file appeared and the sync state was
						// reset in the background.
						_logger.doCrashRecovery(null);

					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// file exists, so good, we can just try to continue logging
				_logger.doCrashRecovery(null);
			}
		}
	}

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
						final Uri fileUri = dlm.getUriForDownloadedFile(dlid);
						if (null != fileUri) {
							// Passes false because the id is removed from the saved set in bulk
							// after the loop.
							unpackMapSync(dlid, false);
							remLater.add(dlid);
						}
					}
					savedIds.removeAll(remLater);
					// An empty set removes the key instead of storing an empty set.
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
					// The stream is closed whether or not unzip succeeded, then the descriptor it
					// was opened on.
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
					if (success) {
						title = String.format(getString(R.string.mapdownloadcompleted), ContextUtils.getFileNameFromContentSchemeURI(this, fileUri));
						// The system download entry is removed only after a successful unzip.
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
		// The container is only reset while a scan runs. A fresh map is swapped in on a background
		// thread rather than clearing the old one.
		if (mScannIsRunning) { // we are started...
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					synchronized (mBeaconContainer) {
						mBeaconContainer = new HashMap<String, BtLeUUIDBeacon>(); // reset
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
