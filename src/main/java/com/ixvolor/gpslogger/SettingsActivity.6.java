package com.ixvolor.gpslogger;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.gui.CustomPreference;
import com.ixvolor.gpslogger.gui.ItemWithButtonPreference;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    public static class Settings06OpenMapData extends BaseFrag implements SharedPreferences.OnSharedPreferenceChangeListener {

        private ListPreference iPref06OMDProviders = null;
        private PreferenceScreen iToUseInAppProvidersScreen = null;

        private Preference.OnPreferenceChangeListener opcl2 = null;
        private Preference.OnPreferenceChangeListener opcl = null;

        private HashMap<String, String> iKeyToName;
        private HashMap<String, List<File>> iFileCollection;
        private HashMap<String, Long> iFSizeCollection;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p006_omd);

                try {
                    iToUseInAppProvidersScreen = (PreferenceScreen) findPreference(getText(R.string.PKEY_OMD_PROVIDER_INUSE_SCREEN));

                    iPref06OMDProviders = (ListPreference) findPreference(getText(R.string.PKEY_OMD_PROVIDER));
                    generateProviderList();
                    iPref06OMDProviders.setOnPreferenceChangeListener(getSummaryUpdater());

                } catch (Throwable thr) {
                    Log.d("SettingsActivity", "" + thr.getMessage());
                }

                boolean found = false;
                try {
                    EditTextPreference customUrlPref = (EditTextPreference) findPreference(getText(R.string.PKEY_OMD_CUSTOMURL));
                    String dummy = _prefs.getString(R.string.PKEY_OMD_CUSTOMURLFINAL, "");

                    // The summary variant depends on whether a final custom URL has already been
                    // stored.
                    found = !TextUtils.isEmpty(dummy);
                    if (found) {
                        customUrlPref.setText(dummy);
                        customUrlPref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sa), customUrlPref.getText())));
                    } else {
                        customUrlPref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sb), customUrlPref.getText())));
                    }
                    customUrlPref.setOnPreferenceChangeListener(getSummaryUpdater());
                } catch (Throwable thr) {
                    Log.d("SettingsActivity", "" + thr.getMessage());
                }

                refreshScreenCacheFiles();
                _prefs.registerOnSharedPreferenceChangeListener(this);

                checkForProfileRelevantSettings();
                // The activity keeps a reference to this fragment only while it exists. onDestroy
                // clears it.
                _act.settings06OpenMapDataInst = this;
            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage(), thr);
            }
        }


        @Override
        public void onDestroy() {
            _act.settings06OpenMapDataInst = null;
            super.onDestroy();
        }

        private void refreshScreenCacheFiles() {
            try {
                PreferenceScreen ps = (PreferenceScreen) findPreference(getText(R.string.PKEY_OMD_PROVIDER_CACHE_SCREEN));

                if (null == ps) {
                    return;
                }

                // The screen is emptied before rebuilding, so repeated refreshes do not duplicate
                // entries.
                ps.removeAll();

                // Rebuild ...
                File mapTilesRoot = IOUtils.getInstance().getMapRootDir();

                // If the tile root is missing or unreadable, the cache screen stays empty.
                boolean configured = mapTilesRoot.exists() && mapTilesRoot.canRead();
                if (!configured)
                    return;

                iFileCollection = new HashMap<>();
                iFSizeCollection = new HashMap<>();
                // Group the tile database files by map id and sum up their sizes
                mapTilesRoot.listFiles(file -> {
                    // Names are lowercased, and "_bmp.db" is tested before ".db", so "x_bmp.db"
                    // and "x.db" both group under the id "x". Any name containing ".db" counts,
                    // with the id cut at its first ".db", so "x.db-journal" also joins "x".
                    String fpart = file.getName().toLowerCase();
                    int db = fpart.indexOf(".db");

                    if (db > -1) {
                        int db2 = fpart.indexOf("_bmp.db");
                        String tMapId = null;
                        if (db2 > -1) {
                            tMapId = fpart.substring(0, db2);
                        } else if (db > -1) {
                            tMapId = fpart.substring(0, db);
                        }
                        if (tMapId != null) {
                            List<File> fileList = iFileCollection.get(tMapId);
                            long fSize = 0;
                            if (fileList == null) {
                                fileList = new ArrayList<>(5);
                                iFileCollection.put(tMapId, fileList);
                            } else {
                                if (iFSizeCollection.containsKey(tMapId)) {
                                    fSize = iFSizeCollection.get(tMapId);
                                }
                            }

                            fileList.add(file);
                            fSize+=file.length();
                            iFSizeCollection.put(tMapId, fSize);
                        }
                    }

                    // The filter is used only to fill the two maps. The array listFiles returns is
                    // not used.
                    return true;
                });

                for (String k : iFileCollection.keySet()) {
                    List<File> files = iFileCollection.get(k);
                    String dispName = k;

                    // A name from iKeyToName wins. Known hillshade, online vector and openmaptiles
                    // ids get fixed labels. Any other id is shown as the raw key.
                    if (iKeyToName.containsKey(k)) {
                        dispName = iKeyToName.get(k);

                    } else if (k.startsWith("hillshade")) {
                        if (k.equals("hillshade")) {
                            dispName = "Backgr. Hillshades [Maptiler]";
                        } else if (k.equals("hillshademi")) {
                            dispName = "Backgr. Hillshades [Mapilion]";
                        } else if (k.equals("hillshademb")) {
                            dispName = "Backgr. Hillshades [Mapbox]";
                        } else if (k.equals("hillshadenz")) {
                            dispName = "Backgr. Hillshades [Nextzen]";
                        } else if (k.equals("hillshadewmf")) {
                            dispName = "Backgr. Hillshades [WMF]";
                        } else if (k.equals("hillshadeemac")) {
                            dispName = "Backgr. Hillshades [ixvolor.com]";
                        }

                    } else if (k.startsWith("onlinevec")) {
                        if (k.equals("onlinevecmi")) {
                            dispName = "OSM Vector Data [Mapilion]";
                        } else if (k.equals("onlinevecmb")) {
                            dispName = "OSM Vector Data [Mapbox]";
                        } else if (k.equals("onlinevecnz")) {
                            dispName = "OSM Vector Data [Nextzen]";
                        } else if (k.equals("onlinevecemac")) {
                            dispName = "OSM Vector Data [ixvolor.com]";
                        }

                    } else if (k.equals("openmaptiles")) {
                        dispName = "OSM Vector Data [Maptiler]";

                    }

                    boolean isShow = true;
                    if (iFSizeCollection.containsKey(k)) {
                        long fSize = iFSizeCollection.get(k);
                        // Map ids whose files total under 80,000 bytes (decimal, not KiB) get no
                        // entry at all. This also keeps the log below away from a zero size.
                        if (fSize < (80L * 1000L)) {
                            isShow = false;
                        } else {
                            // human readable size with binary units
                            DecimalFormat dec = new DecimalFormat("#.##");

                            final String[] suffix = new String[]{" B", " KiB", " MiB", " GiB", " TiB", " PiB", " EiB", " ZiB", " YiB"};

                            // Binary units: the exponent is floored to whole bits, and every ten
                            // bits is one unit step. For example, 5,242,880 bytes gives log2 of
                            // about 22.3, so 22; the unit index is 22 / 10 = 2; the factor is 2^20
                            // = 1,048,576; the result is "5 MiB". Sizes reaching here are at least
                            // 80,000 bytes, so log2 is at least 16 and the unit is never plain "
                            // B".
                            long log2 = (long) (Math.log(fSize) / Math.log(2.0));
                            int unitIndex = (int) (log2 / 10L);
                            double unitFactor = Math.pow(2.0, unitIndex * 10);

                            String hrSize = " [" + dec.format(fSize / unitFactor) + suffix[unitIndex] + "]";

                            dispName += hrSize;
                        }
                    }

                    if (isShow) {
                        CheckBoxPreference onOffPref = new CheckBoxPreference(_act);
                        // The prefix "OMDCACHEDEL_" is 12 characters long, which is why the
                        // deleter strips the key with substring(12). Both must change together.
                        String newKey = "OMDCACHEDEL_" + k;
                        onOffPref.setKey(newKey);
                        // The checkbox is not persisted and always starts checked. Unchecking it
                        // does not store anything; it only fires the cache deleter for this map
                        // id.
                        onOffPref.setPersistent(false);
                        onOffPref.setTitle(dispName);
                        onOffPref.setChecked(true);
                        onOffPref.setOnPreferenceChangeListener(getCacheDeleter());

                        ps.addPreference(onOffPref);
                    }
                }

            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage());
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Only keys starting with "OMDSEL_" re-initialise the providers and rebuild the
                // provider list.
                if (key.startsWith("OMDSEL_")) {
                    MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome();
                    generateProviderList();
                }

            } catch (Throwable thr) {

            }
        }

        private Preference.OnPreferenceChangeListener getCacheDeleter() {
            // One listener is created lazily and shared by every cache checkbox. The map id is
            // taken from the preference key.
            if (null == opcl2) {

                opcl2 = (pref, newValue) -> {

                    try {
                        // strip the "OMDCACHEDEL_" prefix
                        String key = pref.getKey().substring(12);

                        if (iFileCollection.containsKey(key)) {

                            // Database access is blocked and the image buffer flushed before any
                            // file is closed or deleted. Access is turned back on only after every
                            // file of the id is gone.
                            BufferedImageIO.setNoDbAccess(true);
                            BufferedImageIO.getInstance().flush(true);
                            MapTileDatabase.setWriteAccess(false);

                            List<File> thefiles = iFileCollection.get(key);

                            for (File file : thefiles) {
                                MapTileDatabase.close(file.getName());
                                IOUtils.deleteFile(file);
                            }

                            BufferedImageIO.setNoDbAccess(false);
                            MapTileDatabase.setWriteAccess(true);
                            MapUtil.needFlush();

                            // Offline maps are reinitialised after their files were removed and
                            // access was restored.
                            GPSLoggerCore.getInstance().reinitOfflineOsmMaps();
                        }

                        refreshScreenCacheFiles();

                    } catch (Throwable thr) {
                        Log.d("SettingsActivity", "" + thr.getMessage());
                    }

                    // Returning false rejects the change, so the checkbox never shows as
                    // unchecked. The screen has already been rebuilt from the files that remain.
                    return false;
                };
            }

            return opcl2;
        }
    }


    public static class Settings17ANTPlus extends BaseFrag {

        private PreferenceCategory antDeviceList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // Wizard flags are cleared before the intent extras are read, so a previous wizard
                // does not carry over.
                _act.mIsDi2ConfigWizzard = false;
                _act.mIsTMillConfigWizzard = false;
                _act.mIsRowingConfigWizzard = false;
                addPreferencesFromResource(R.xml.p017_ant002);

                antDeviceList = (PreferenceCategory) findPreference(getString(R.string.pref17cat02));

                genAntDeviceList(_prefs);


                Preference pref = (Preference) findPreference(getText(R.string.PKEY_DEBUG_BTLE));
                pref.setOnPreferenceChangeListener((preference, newValue) -> {
                    GPSLoggerCore.getInstance().callGpsReInit();
                    return true;
                });

                /*
                 If a Di2, treadmill or rowing setup wizard has been triggered, show the
                 wizard hint on the BT LE button.
                 */
                if (_act.getIntent().getBooleanExtra("DI2_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsDi2ConfigWizzard = true;
                }
                if (_act.getIntent().getBooleanExtra("TMILL_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsTMillConfigWizzard = true;
                }
                if (_act.getIntent().getBooleanExtra("ROWING_SETTUP_WIZZ_STEP1", false)) {
                    _act.mIsRowingConfigWizzard = true;
                }

                if (_act.mIsDi2ConfigWizzard || _act.mIsTMillConfigWizzard || _act.mIsRowingConfigWizzard) {
                    CustomPreference customPref = (CustomPreference) findPreference("antAndBtLeButtonBar");
                    if (customPref != null) {
                        // The first delay lets the custom preference bind its view. If the view or
                        // the BT LE button is not there yet, the hint is skipped rather than
                        // retried.
                        _handler.postDelayed(() -> {
                            Context context = _act;
                            try {
                                View view = customPref.getBoundView();
                                if (view == null) {
                                    return;
                                }
                                Button btOne = (Button) view.findViewById(R.id.buttonBTle);
                                if (btOne == null) {
                                    return;
                                }
                                // A second delay lets the button lay out before the hint is
                                // attached to the root view.
                                btOne.postDelayed(() -> {
                                    try {
                                        View root = view.getRootView();
                                        if (root == null) {
                                            return;
                                        }

                                        // Di2 texts are the default. If the treadmill and rowing
                                        // flags are both set, treadmill wins.
                                        String[] devName = new String[]{context.getString(R.string.di2_006_Hip)};
                                        View[] buttOne = new View[]{btOne};
                                        String[] desc = new String[]{context.getString(R.string.di2_006_T)};

                                        if (_act.mIsTMillConfigWizzard == true) {
                                            desc = new String[]{context.getString(R.string.tmill_006_T)};
                                            devName = new String[]{context.getString(R.string.tmill_006_Hip)};
                                        } else if (_act.mIsRowingConfigWizzard == true) {
                                            desc = new String[]{context.getString(R.string.rowing_006_T)};
                                            devName = new String[]{context.getString(R.string.rowing_006_Hip)};
                                        }


                                        WhatsHipView.WhatsHipViewSequence whatsDevice;

                                        whatsDevice = new WhatsHipView.WhatsHipViewSequence(context, (ViewGroup) root);
                                        whatsDevice.setInfos(buttOne, desc, devName).showNext();
                                    } catch (Exception ignore) {
                                    }
                                }, 250);

                            } catch (Exception ignore) {
                            }
                        }, 350);
                    }
                }

                checkForProfileRelevantSettings();

            } catch (Throwable thr) {
                Log.d("SettingsActivity", "" + thr.getMessage(), thr);
            }
            // This is set outside the try, so the activity references this fragment even if setup
            // failed part way.
            _act.settings17ANTPlusInst = this;
        }

        @Override
        public void onDestroy() {
            _act.settings17ANTPlusInst = null;

            _act.mProcessAntSearchResult = false;
            _act.mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
            _act.mBroadcastReceiverReacted = true;


            // Each handle is closed in its own try, so one failing close does not skip the others.
            if (null != _act.mMultiSearch) {
                try {
                    _act.mMultiSearch.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleHR) {
                try {
                    _act.releaseHandleHR.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleCAD) {
                try {
                    _act.releaseHandleCAD.close();
                } catch (Exception ignore) {
                }
            }
            if (null != _act.releaseHandleSPDCAD) {
                try {
                    _act.releaseHandleSPDCAD.close();
                } catch (Exception ignore) {
                }
            }

            // BLE scanning exists only from API 18, so it is stopped only there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _act.stopBluetoothLeScan();
            }
            _prefs.resetDi2AndTreadmillSetting();

            // Headers are rebuilt so they reflect the changed device settings.
            if (_act instanceof PreferenceActivity) {
                ((PreferenceActivity) _act).invalidateHeaders();
            }
            super.onDestroy();
        }

        private void genAntDeviceList(Preferences prefs) {
            ArrayList<String> heartRateList = prefs.getDEFAULT_AntPlusDeviceList();
            ArrayList<String> heartRateActiveList = prefs.getDEFAULTACTIVE_AntPlusDeviceList();

            // ANT+ and BT LE devices are merged so they appear in one list.
            heartRateList.addAll(prefs.getDEFAULT_BluetoothLeDeviceList());
            heartRateActiveList.addAll(prefs.getDEFAULTACTIVE_BluetoothLeDeviceList());

            int _heartRateActiveListSize = 0;

            // If neither active-list key has ever been stored and the active list is empty, every
            // known device counts as active. That full list is also written back as the stored
            // active lists.
            if (heartRateActiveList.size() == _heartRateActiveListSize
                    && !prefs.contains("antPlusActiveDeviceList")
                    && !prefs.contains("bluetoothLeActiveDeviceList")
            ) {
                heartRateActiveList.addAll(heartRateList);
                prefs.setDEFAULTACTIVE_AntPlusDeviceList(prefs.getDEFAULT_AntPlusDeviceList());
                prefs.setDEFAULTACTIVE_BluetoothLeDeviceList(prefs.getDEFAULT_BluetoothLeDeviceList());
            }

            // Rows can be toggled only in the default profile. Otherwise they are shown disabled.
            boolean enabled = prefs.isDefaultProfile();

            int counter = 0;

            for (String deviceString : heartRateList) {

                ItemWithButtonPreference deviceItem = new ItemWithButtonPreference(_act);
                deviceItem.setLayoutResource(R.layout.pref17sensoritem);

                // Ids 445233, 445234 and onward give each row its own id in list order.
                deviceItem.setId(445233 + counter);

                deviceItem.setTag(deviceString);

                // type, id, preferred flag, name
                String[] deviceData = deviceString.split("@\u00b5@");
                String deviceName = deviceData[3];

                // An unknown type keeps the plain device name without a prefix.
                switch (deviceData[0]) {
                    default:
                        break;
                    case "AntPlusHeartRatePcc":
                        deviceName = "[\u2764 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeShiftPcc":
                        deviceName = "[\u2699 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeCadencePcc":
                        deviceName = "[\ud83d\udeb4 ANT+] " + deviceName;
                        break;
                    case "AntPlusBikeSpeedDistancePcc":
                        deviceName = "[SPEED ANT+] " + deviceName;
                        break;
                    case "BluetoothHeartRate":
                        deviceName = "[\u2764] " + deviceName;
                        break;
                    case "BluetoothBikeCadence":
                        deviceName = "[\ud83d\udeb4] " + deviceName;
                        break;
                    case "BluetoothBikePower":
                        deviceName = "[\u26a1] " + deviceName;
                        break;
                    case "BluetoothTreadmill":
                        deviceName = getString(R.string.btleantpTreadmill) + " " + deviceName;
                        break;
                    case "BluetoothRower":
                        deviceName = getString(R.string.btleantpRower) + " " + deviceName;
                        break;
                    case "BluetoothDi2":
                        deviceName = getString(R.string.btleantpDi2) + " " + deviceName;
                        break;
                }
                deviceItem.setTitleText(deviceName);

                boolean defaultState = false;
                try {
                    // parseBoolean gives true only for "true", ignoring case. Anything else means
                    // not preferred.
                    defaultState = Boolean.parseBoolean(deviceData[2]);
                } catch (Throwable ignore) {
                }


                if (defaultState) {
                    deviceItem.setDescText("ID:" + deviceData[1] + " [Preferred]");
                } else {
                    deviceItem.setDescText("ID:" + deviceData[1]);
                }

                // The check state needs an exact match of the whole device string, including flag
                // and name.
                deviceItem.setChecked(heartRateActiveList.contains(deviceString));


                antDeviceList.addPreference(deviceItem);
                if (!enabled) {
                    deviceItem.setEnabled(false);
                }

                counter++;
            }
        }
    }
}
