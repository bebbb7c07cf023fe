package com.ixvolor.gpslogger;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * These flags mark which setup wizard started this screen and steer handleConnect after a
	 * device is stored.
	 */
	private boolean				mIsDi2ConfigWizzard						= false;
	private boolean				mIsTMillConfigWizzard					= false;
	private boolean				mIsRowingConfigWizzard					= false;
	private Settings17ANTPlus	settings17ANTPlusInst					= null;

	/**
	 * Base for fragments that build their own text view instead of loading preferences.
	 */
	public static class TxtFrag extends BaseFrag {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	private class ExtBluetoothGattCallback extends BluetoothGattCallback {
		private boolean					cancel	= false;
		private String					name;
		private String					addr;
		private UUID					uuidToFind;
		private ArrayList<Object[]>		remainingToProcess;

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			// Once cancel is set, later connection events neither log nor continue the service
			// search.
			if (!cancel) {
				pushBtleLog("connection to [" + this.addr + "] '" + this.name + "' is-connected? " + (newState == BluetoothProfile.STATE_CONNECTED));
				Log.i("SettingsActivity", "<----------------------- [" + this.addr + "] '" + this.name + "' " + "onConnectionStateChange() " + (newState == BluetoothProfile.STATE_CONNECTED));
				// On connect, service discovery takes over and the method returns. A disconnect,
				// or a SecurityException from discoverServices, moves on to the next candidates
				// instead.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					try {
						gatt.discoverServices();
						return;
					} catch (SecurityException e1) {
						Log.d("SettingsActivity", "" + e1.getMessage());
					}
				}
				// The search continues only on API 18 or newer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					searchForServicesStep1(this.uuidToFind, this.remainingToProcess);
				}
			}
		}
		// key format: type@µ@address@µ@service@µ@name, fitness machines append @µ@characteristic
		private String genKey(UUID serviceUUID, UUID charactUUID) {
			// Fields are joined by the "@µ@" separator. Fitness machines add the characteristic,
			// so treadmill and rower on one device get distinct keys.
			try {
				String key = null;
				if (serviceUUID.equals(BtleAntpConst.UUID_HEART_RATE_SERVICE)) {
					key = "BluetoothHeartRate@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_CADENCE_SERVICE)) {
					key = "BluetoothBikeCadence@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
					key = "BluetoothBikePower@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_DI2_SERVICE)) {
					key = "BluetoothDi2@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name;
				} else if (serviceUUID.equals(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE) && charactUUID != null) {
					if (charactUUID.equals(BtleAntpConst.UUID_TREADMILL_DATA)) {
						key = "BluetoothTreadmill@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name + "@\u00b5@" + charactUUID;
					} else if (charactUUID.equals(BtleAntpConst.UUID_ROWER_DATA)) {
						key = "BluetoothRower@\u00b5@" + this.addr + "@\u00b5@" + serviceUUID + "@\u00b5@" + this.name + "@\u00b5@" + charactUUID;
					}
				}
				// Null for any other service, or for a fitness machine whose characteristic is
				// null or neither treadmill nor rower data.
				return key;
			} catch (SecurityException e) {
				Log.d("SettingsActivity", "" + e.getMessage());
			}
			return null;
		}
		/**
		 * Posted to the UI thread, since it touches views, preferences and activity navigation.
		 */
		private void handleConnect(UUID serviceUUID, UUID charactUUID) {
			SettingsActivity.this.runOnUiThread(() -> {
				Preferences prefs = Preferences.getInstance();
				ArrayList<String> deviceList = prefs.getDEFAULT_BluetoothLeDeviceList();
				ArrayList<String> deviceActiveList = prefs.getDEFAULTACTIVE_BluetoothLeDeviceList();
				String key = genKey(serviceUUID, charactUUID);
				// An unknown or already stored key does nothing at all, including the wizard steps
				// below.
				if (key != null && !deviceList.contains(key)) {
					ensureViewIsEnabled(key);
					deviceList.add(key);
					deviceActiveList.add(key);
					prefs.setDEFAULT_BluetoothLeDeviceList(deviceList);
					// During the treadmill or rowing wizard the active list is not stored. The
					// device is instead added to the new profile's own list further down.
					if (!SettingsActivity.this.mIsTMillConfigWizzard && !SettingsActivity.this.mIsRowingConfigWizzard) {
						prefs.setDEFAULTACTIVE_BluetoothLeDeviceList(deviceActiveList);
					}
					// The ANT+ device list is rebuilt under the prefs lock so it reflects the list
					// just stored.
					synchronized (prefs) {
						if (SettingsActivity.this.settings17ANTPlusInst != null) {
							SettingsActivity.this.settings17ANTPlusInst.antDeviceList.removeAll();
							SettingsActivity.this.settings17ANTPlusInst.genAntDeviceList(prefs);
						}
					}
					GPSLoggerCore.getInstance().callGpsReInit();
					if (SettingsActivity.this.mIsDi2ConfigWizzard) {
						// The "12" subview goes into the first empty slot. The second slot is used
						// only if the first does not already hold it, so it never appears twice.
						if (prefs.getStartSubView1() == -1) {
							prefs.setString(getString(R.string.PKEY_SUBVIEW01), "12");
						} else if (prefs.getStartSubView2() == -1 && prefs.getStartSubView1() != 12) {
							prefs.setString(getString(R.string.PKEY_SUBVIEW02), "12");
						}
						Intent intentDi2Tools = new Intent(SettingsActivity.this, SettingsActivity.class);
						intentDi2Tools.setPackage(SettingsActivity.this.getPackageName());
						intentDi2Tools.putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, Settings20Di2.class.getName());
						intentDi2Tools.putExtra(SettingsActivity.EXTRA_NO_HEADERS, true);
						intentDi2Tools.putExtra("DI2_SETTUP_WIZZ_STEP2", true);
						// The activity replaces itself with a new instance that opens directly on
						// the Di2 fragment as step two.
						SettingsActivity.this.finish();
						SettingsActivity.this.startActivity(intentDi2Tools);
					}
					if (SettingsActivity.this.mIsTMillConfigWizzard || SettingsActivity.this.mIsRowingConfigWizzard) {
						prefs.setBoolean(getString(R.string.PKEY_AUTOSTART_BTLE), true);
						prefs.setBoolean(getString(R.string.PKEY_RECOVERY_BTLE), true);
						prefs.setString(R.string.PKEY_STATUS_AS_NOTIFICATION, "-1");
						prefs.setString(R.string.PKEY_NAVI_AS_NOTIFICATION, "-1");
						ArrayList<String> profiles = prefs.getPrefProfileList();
						// Each wizard uses a fixed profile name, added only if absent, so
						// repeating the wizard reuses it.
						String newProfileName = SettingsActivity.this.mIsRowingConfigWizzard ? "IndoorROW \ud83d\udea3" : "IndoorRUN \ud83c\udfc3";
						if (!profiles.contains(newProfileName)) {
							profiles.add(newProfileName);
							prefs.setPrefProfileList(profiles);
						}
						// The profile is selected before the per-profile writes that follow.
						prefs.setProfileSelected(newProfileName);
						// A failure here skips the remaining profile settings, but the navigation
						// below still runs.
						try {
							ArrayList<String> dummy = prefs.getBluetoothLeDeviceList();
							dummy.add(key);
							prefs.setListForProfile("bluetoothLeDeviceList", dummy);
							prefs.setBooleanForProfile(R.string.PKEY_NEEDGPS, false);
							prefs.setBooleanForProfile(R.string.PKEY_OVERWRITEGPSSPEED, true);
							prefs.setBooleanForProfile(R.string.PKEY_CALCMEDAVGSPEED, true);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORENABLED, false);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORASALTPROVIDER, false);
							prefs.setBooleanForProfile(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH, false);
							prefs.setBooleanForProfile(R.string.PKEY_AUTOSTARTLOGGINGATSTARTOFNAVIPATH, false);
							prefs.setBooleanForProfile(R.string.PKEY_AUTOENDLOGGINGATENDOFNAVIPATH, false);
							prefs.setStringForProfile(R.string.PKEY_NAVIGATIONPROFILE, "foot-walking");
							prefs.setBooleanForProfile(R.string.PKEY_STATUS06_SPEEDASPACE, SettingsActivity.this.mIsTMillConfigWizzard);
							prefs.setBooleanForProfile(R.string.PKEY_KEEPBACKLIGHTON, true);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_GPS_STATUS, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_OFF_NAV, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_BACKON_NAV, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_NAV_INFO, false);
							prefs.setStringForProfile(R.string.PKEY_PACENOTIFYDISTANCE, "500");
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_TOTALTIME, false);
							prefs.setBooleanForProfile(R.string.PKEY_SPEECH_SECTORDISTANCE, false);
							prefs.setStringForProfile(R.string.PKEY_PACENOTIFYALT, "0");
							prefs.setStringForProfile(R.string.PKEY_SHARELOC_TIMEPERIOD, "-1");
							if (SettingsActivity.this.mIsTMillConfigWizzard) {
								prefs.setBoolean("showTreadmillDialog", true);
							} else if (SettingsActivity.this.mIsRowingConfigWizzard) {
								prefs.setBoolean(getString(R.string.PKEY_STATUSASOVERLAY), true);
								prefs.setString(R.string.PKEY_STATUSAUTOHIDE, "60");
								Set<String> activeViews = prefs.getUserActiveViews();
								// Views are added only when missing, and "1" is dropped, so
								// repeated runs leave the same set.
								if (!activeViews.contains("17")) {
									activeViews.add("17");
								}
								if (!activeViews.contains("11")) {
									activeViews.add("11");
								}
								if (!activeViews.contains("13")) {
									activeViews.add("13");
								}
								if (activeViews.contains("1")) {
									activeViews.remove("1");
								}
								prefs.setUserActiveViews(activeViews);
								prefs.setStringArrayForProfile(R.string.PKEY_MULTIVIEW1LIST, new String[] { "4", "3", "1", "50", "40", "20" });
								prefs.setStringArrayForProfile(R.string.PKEY_MULTIVIEW2LIST, new String[] { "54", "44", "24", "55", "56", "-1" });
								prefs.setString(getString(R.string.PKEY_SUBVIEW01), "17");
								prefs.setString(getString(R.string.PKEY_SUBVIEW02), "18");
								// The split is changed only from "50", so any other value the user
								// chose is kept.
								if ("50".equals(prefs.getString(R.string.PKEY_MAINSCREENSPLIT, R.string.DVAL_MAINSCREENSPLIT))) {
									prefs.setString(getString(R.string.PKEY_MAINSCREENSPLIT), "33");
								}
								prefs.setBoolean(getString(R.string.PKEY_MAPROTATE), true);
							}
						} catch (Throwable et) {
							// profile setup is best effort
						}
						// The treadmill wizard continues on its own fragment, while the rowing
						// wizard simply closes.
						if (SettingsActivity.this.mIsTMillConfigWizzard) {
							Intent intentTMillTools = new Intent(SettingsActivity.this, SettingsActivity.class);
							intentTMillTools.setPackage(SettingsActivity.this.getPackageName());
							intentTMillTools.putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, Settings21Treadmill.class.getName());
							intentTMillTools.putExtra(SettingsActivity.EXTRA_NO_HEADERS, true);
							intentTMillTools.putExtra("TMILL_SETTUP_WIZZ_STEP2", true);
							SettingsActivity.this.finish();
							SettingsActivity.this.startActivity(intentTMillTools);
						} else if (SettingsActivity.this.mIsRowingConfigWizzard) {
							SettingsActivity.this.finish();
						}
					}
				}
			});
		}
	}

	public static class StravaConnectFrag extends WebFrag {

		private final String _url;
		private final String _reDirUrl;

		public StravaConnectFrag(final String url, final String callbackUrl) {
			super();
			_url = url;
			_reDirUrl = callbackUrl;
		}

		/**
		 * Errors from the base setup are logged rather than thrown, so the web container can still
		 * be created.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			WebViewClient stravaOauth2Handler = new WebViewClient() {
				@Override
				public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
					Toast.makeText(_act, "Oh no! " + description, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					// A page start whose URL contains the redirect URL ends the OAuth flow; other
					// pages load normally.
					if (url.indexOf(StravaConnectFrag.this._reDirUrl) > -1) {
						// A missing "code=" gives -1 + 5 = 4, so idx > 4 means the parameter
						// exists. For example, "...?code=abc&scope=x" yields "abc".
						int idx = url.indexOf("code=") + 5;
						if (idx > 4) {
							String sub = url.substring(idx);
							// The code runs up to the next '&', or to the end of the URL when no
							// other parameter follows.
							if ((idx = sub.indexOf("&")) > -1) {
								sub = sub.substring(0, idx);
							}
							final String code = sub;
							// The token exchange runs on the shared thread pool, and the settings
							// screen is finished only from its completion callback.
							UploadUtil.getStravaAccessToken(null, AsyncTask.THREAD_POOL_EXECUTOR, () -> {
								_act.finishSettings();
							}, null, code, null);
						}
					}
				}
			};
			return createWebContainer(this._url, stravaOauth2Handler);
		}
	}

	public static class StravaConfigFrag extends BaseFrag {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Enabled before inflating, so vector icons in the preference XML resolve.
				AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
				// API 24 and up uses the regular layout; older versions get the api20 variant.
				if (Build.VERSION.SDK_INT > 23) {
					addPreferencesFromResource(R.xml.p010_stravaconfig);
				} else {
					addPreferencesFromResource(R.xml.p010_stravaconfig_api20);
				}
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}
	}

	public static class StravaConnectStartFrag extends BaseFrag {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
				// Same API split as the config fragment.
				if (Build.VERSION.SDK_INT > 23) {
					addPreferencesFromResource(R.xml.p010_stravaconnect);
				} else {
					addPreferencesFromResource(R.xml.p010_stravaconnect_api20);
				}
			} catch (Throwable e) {
				Log.d("SettingsActivity", "" + e.getMessage(), e);
			}
		}
	}

	public static class Frag24 extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Entries are Object arrays of text and flags, separated by "---" strings. Headings
			// carry a third flag and are followed by two separators.
			return TextLineViewProvider.getView(getActivity(), Arrays.asList(new Object[] {
					new Object[] { _act.getText(R.string.privacyT), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL1t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL1), true }, "---",
					new Object[] { _act.getString(R.string.ppL2t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL2), true }, "---",
					new Object[] { _act.getString(R.string.ppL3t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL3a), true }, "---",
					new Object[] { _act.getString(R.string.ppL3b), true }, "---",
					new Object[] { _act.getString(R.string.ppL3c), true }, "---",
					new Object[] { _act.getString(R.string.ppL3d), true }, "---",
					new Object[] { _act.getString(R.string.ppL3e), true }, "---",
					new Object[] { _act.getString(R.string.ppL3f), true }, "---",
					new Object[] { _act.getString(R.string.ppL3g), true }, "---",
					new Object[] { _act.getString(R.string.ppL3h), true }, "---",
					new Object[] { _act.getString(R.string.ppL4t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL4a), true }, "---",
					new Object[] { _act.getString(R.string.ppL4b), true }, "---",
					new Object[] { _act.getString(R.string.ppL5t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL5a), true }, "---",
					new Object[] { _act.getString(R.string.ppL5b), true }, "---",
					new Object[] { _act.getString(R.string.ppL6t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL6), true }, "---",
					new Object[] { _act.getString(R.string.ppL7t), false, true }, "---", "---",
					new Object[] { _act.getString(R.string.ppL7), true }
			}));
		}
	}

	public static class SettingsPrivacyPolicyFull extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			WebView ppView = new WebView(getActivity());
			// Loaded from the app's raw resources through the android_res file URL, not from the
			// network.
			ppView.loadUrl("file:///android_res/raw/pp.html");
			return ppView;
		}
	}

	public static class Frag22 extends TxtFrag {

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Update notes are listed from M05 down to M01. The last one is passed as a plain
			// string, not wrapped in SimpleFormatedContent.
			return TextLineViewProvider.getView(getActivity(), Arrays.asList(
					new Object[] { new Object[] { _act.getString(R.string.app_name) + " v" + BaseApp.appVersion, false, true }, "---", new Object[] { getString(R.string.updateInfoC), false, true },
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM05)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM04)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM03)),
							new TextLineViewProvider.SimpleFormatedContent(getString(R.string.updateInfoM02)), getString(R.string.updateInfoM01_NOTSIMPLEFORMAT)
					}));
		}
	}
}
