/*
 * Wraps Android's default SharedPreferences, plus optional per-profile preference files, behind a
 * process-wide singleton that offers typed getters and setters keyed either by string literals or
 * by string resource ids. The constructor either seeds defaults on an empty store (first start) or
 * migrates settings already stored, then marks a restored backup. Profile-aware methods call
 * isDefaultProfile, which resolves the selected profile through getProfileName and lazily opens
 * that profile's own file into mProfile, so it must run before mProfile is used. Derived values
 * (localizer, gear ratio, device-presence flags, subset flag, profile) are cached in fields and
 * are only recomputed after their reset methods or the setters that clear them.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.dimension.ImperialFeetLocalizer;
import com.ixvolor.gpslogger.dimension.ImperialYardLocalizer;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.dimension.MetricLocalizer;
import com.ixvolor.gpslogger.dimension.NauticalLocalizer;
import com.ixvolor.gpslogger.io.BackupRestoreService;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.io.mail.GMailGateway;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Centralized access handling for the Google Preference store.
 */
public class Preferences {
    /**
     * Singleton built lazily by getInstance or replaced by initInstance; purgeInstance sets it
     * back to null so the next getInstance rebuilds it.
     */
    private static Preferences pref;

    /**
     * Dimension codes matched against the stored dimension setting in getLocalizer: 0 metric, 1
     * feet, 2 yards, 3 nautical; any other stored value makes getLocalizer throw.
     */
    public static final int DIM_IN_METER = 0;
    public static final int DIM_IN_FEET = 1;
    public static final int DIM_IN_YARD = 2;
    public static final int DIM_IN_NAUTICAL = 3;

    public static final String LAST_DEVICE_ID = "lastDeviceId";
    /**
     * Listeners are also kept in this list because SharedPreferences holds registered listeners
     * only weakly, so a listener with no other strong reference could otherwise be collected and
     * stop receiving callbacks.
     */
    protected ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> onSharedPreferenceChangeListeners = new ArrayList<>();

    private Context context;
    /**
     * Built on first use by getLocalizer from the dimension setting; stays as it is until
     * resetLocalizer clears it, even if that setting changes.
     */
    private Localizer localizer;
    /**
     * Default preference store; stays null if the constructor got a null context or failed before
     * loading it, and initInstance relies on that to discard the instance.
     */
    private SharedPreferences prefData;
    /**
     * When set, getEditor hands out this shared editor instead of a new one per call.
     */
    private SharedPreferences.Editor intEditor = null;
    private static final String LOG_TAG = "PREF";

    private static final String PREFKEY_AUTOSTARTSTOPLOCATIONS = "autostartstoplist";
    private static final String PREFKEY_AUTOCOMMUTELOCATIONS = "autocommutelist";
    private static final String PREFKEY_ACTIVEOMDBULKDL = "activeOMDDownload";
    private static final String PREFKEY_ACTIVELOGPAUSED = "activeLoggingPathIsPaused";
    private static final String PREFKEY_ACTIVELOGFILEPATH = "activeLoggingPath";
    private static final String PREFKEY_ACTIVENAVFILEPATH = "activeNavigationPath";
    private static final String PREFKEY_ACTIVENAVILOCATION = "activeNavigationLocation";
    public static final String DLMANAGER_DLIDS = "dlmdlids";
    private static final String PREFKEY_TTSAVAILABLE = "ttsAvailable";
    private static final String PREFKEY_OSISJITBUGFREE = "OSISJITBUGFREE";
    private static final String PREFKEY_LASTFSDBSYNC = "lastFsDbSync";
    private static final String LAST_VERSION = "lastVersion";
    private static final String IS_AFTER_RESTORED_BACKUP = "isAfterABackupWasRestored";
    private static final String INITIAL_START = "isInitialStart";
    private static final String PREFKEY_GUIBUNDLE = "guiBundle";
    static final String PREFKEY_ANTPLUSDEVICELIST = "antPlusDeviceList";
    static final String PREFKEY_ANTPLUSACTIVEDEVICELIST = "antPlusActiveDeviceList";
    static final String PREFKEY_BTLEDEVICELIST = "bluetoothLeDeviceList";
    static final String PREFKEY_BTLEACTIVEDEVICELIST = "bluetoothLeActiveDeviceList";
    private static final String PREFKEY_LASTOSMMAPLIST = "lastOSMMapList";
    private static final String PREFKEY_PLANEDSERVICERESTART = "planedServiceRestart";
    private static final String PREFKEY_PREFPROFILELIST = "prefProfileList";
    private static final String PREFKEY_PREFPROFILE = "prefProfileSelected";
    /**
     * Sentinel profile name meaning "use the default store"; getProfileName returns it when the
     * profile list is empty, and isDefaultProfile compares against it with equals.
     */
    public static final String DEFAULTPROFILENAME = "µ@µDEFAULTµ@µ";
    /**
     * Key prefixes for user-defined gear sets: the full key is prefix plus the set's name, e.g.
     * DI2CUSTOMCASSETTE + "Mine", and getDi2CustomCassettes/getDi2CustomCranksets strip the prefix
     * back off to list the names.
     */
    public static final String DI2CUSTOMCASSETTE = "Di2CustomCassette_";
    public static final String DI2CUSTOMCRANKSET = "Di2CustomCrankset_";
    public static final String SHOWTMILL_DIALOG = "showTreadmillDialog";

    /**
     * Current theme names; the constructor's migration rewrites a stored DEFAULTMFTHEMENAME_OLD or
     * OSMMFTHEMENAME_OLD to DEFAULTMFTHEMENAME or OSMMFTHEMENAME respectively.
     */
    public static final String OSMMFTHEMENAME = "DEFAULT-OSM-Theme";
    public static final String VTM_NEWTRON = "DEFAULT-NEWTRON-Theme";
    public static final String VTM_OSMAGRAY = "DEFAULT-OSMGRAY-Theme";
    public static final String VTM_TRONRENDER = "DEFAULT-TRONRENDER-Theme";
    public static final String DEFAULTMFTHEMENAME = "DEFAULT-Theme";
    public static final String DEFAULTMFTHEMENAME_OLD = "DEFAULT-Mapsforge-Theme";
    public static final String OSMMFTHEMENAME_OLD = "DEFAULT-OpenStreetMap-Theme";
    /**
     * Written as true in the first-start branch of the constructor; no getter for it appears in
     * this class.
     */
    public static final String MOVE_CAUSE_OF_SDK30_COMPLETED = "MOVE_CAUSE_OF_SDK30_COMPLETED";

    /**
     * Returns false both when "lock" was never written and when the default store could not be
     * loaded.
     */
    public boolean reqLoc() {
        if (prefData != null) {
            return prefData.getBoolean("lock", false);
        }
        return false;
    }

    /**
     * Uses apply, so the write is queued asynchronously, unlike most setters here, which commit
     * synchronously.
     */
    public void setLocationReq(boolean val) {
        if (prefData != null) {
            SharedPreferences.Editor edit = prefData.edit();
            edit.putBoolean("lock", val);
            edit.apply();
        }
    }

    public boolean isHighlander() {
        if (prefData != null) {
            return prefData.getBoolean("highlander", false);
        }
        return false;
    }

    /**
     * Only true is ever stored; false removes the key, so isHighlander reports false either way,
     * and an absent key is the normal "off" state.
     */
    public void setHighlander(boolean val) {
        if (val) {
            if (prefData != null) {
                SharedPreferences.Editor edit = prefData.edit();
                edit.putBoolean("highlander", val);
                edit.apply();
            }
            return;
        }
        removePrefKey("highlander");
    }

    /**
     * gets you the last saved position,
     * if nothing was saved a fixed default position is returned
     *
     * @return location of device
     */
    public Record getLastRecord() {
        // Coordinates are stored as decimal strings by setLastRecord; the fixed literals are used
        // only when a key is missing, and a stored non-numeric string makes Double.parseDouble
        // throw NumberFormatException.
        return new Record(
                Double.parseDouble(getString("LASTLAT", "51.0547772")),
                Double.parseDouble(getString("LASTLON", "9.7032992")));

    }

    /**
     * removes all preference keys that start with the given prefix.
     */
    protected void removeAllKeys(String prefix) {
        // Matching keys are gathered into a separate list first, and an editor is created and
        // committed only when at least one key matched; e.g. prefix "HIDE_EXPLAINATION_" removes
        // every key starting with it and leaves all others untouched.
        if (prefData != null) {
            Map<String, ?> prefs = prefData.getAll();
            ArrayList<String> keysToRemove = new ArrayList<>();
            for (String key : prefs.keySet()) {
                if (key.startsWith(prefix)) {
                    keysToRemove.add(key);
                }
            }
            if (keysToRemove.size() > 0) {
                SharedPreferences.Editor editor = getEditor();

                for (String key : keysToRemove) {
                    editor.remove(key);
                }
                editor.commit();
            }
        }
    }

    /**
     * Clears only the default store; per-profile files opened via getProfileName are not touched,
     * and cached fields such as localizer or gbRatio keep their values.
     */
    public void purge() {
        SharedPreferences.Editor editor = prefData.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Registers with the default store only, so changes written to a profile file through mProfile
     * do not reach these listeners.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefData.registerOnSharedPreferenceChangeListener(l);
        onSharedPreferenceChangeListeners.add(l);
    }

    /**
     * Removes from the strong-reference list and from the store; a listener that was never
     * registered is ignored by both.
     */
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        onSharedPreferenceChangeListeners.remove(l);
        prefData.unregisterOnSharedPreferenceChangeListener(l);
    }

    public String getDID2() {
        return PGPVAL;
    }

    /**
     * commit writes synchronously and blocks the caller until the value is on disk.
     */
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The int overload resolves the resource id to the real key string before writing.
     */
    public void setString(int key, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(context.getString(key), value);
        editor.commit();
    }

    private static final String PGPVAL = "REMOVED-TO_PROTECT-USER-PRIVACY";
    private static final String OWN_ADDTS = "gpsloggerint";
    private static String ORGAKEY = "ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * XORs each character of input with the key character at the same position, cycling through
     * the key; e.g. with a four-character key, input character 4 uses key character 0 again.
     * Because (c ^ k) ^ k == c, calling this twice with the same key restores the input, which
     * getDecryptString relies on.
     */
    private static String encryptString(String input) {
        StringBuffer encrString = new StringBuffer(input);
        int inputlng = input.length();
        int keylng = ORGAKEY.length();
        int i = 0;
        int u = 0;
        // Encryption-Loop
        while (i < inputlng) {
            // Wraps the key index back to 0 once it passes the key's end, so inputs longer than
            // the key keep reusing it.
            if (u >= keylng) {
                u = 0;
            }
            encrString.setCharAt(i, (char) (input.charAt(i) ^ ORGAKEY.charAt(u)));
            i++;
            u++;
        }
        return encrString.toString();
    }

    public void setEncryptString(int key, String value) {
        SharedPreferences.Editor editor = getEditor();
        String edvalue = "@µ@_" + encryptString(value.trim());
        try {
            String repacked = Base64.encodeToString(edvalue.getBytes("UTF-8"), 0);
            editor.putString(context.getString(key), repacked);
        } catch (Exception e) {
            e.printStackTrace();
            editor.putString(context.getString(key), edvalue);
        }
        editor.commit();
    }

    /**
     * Same storage layout as setEncryptString, but the "µ@µ_" prefix marks a value that is only
     * Base64-wrapped, without the XOR step.
     */
    public void setSimpleEncryptString(int key, String value) {
        SharedPreferences.Editor editor = getEditor();
        String ncrvalue = "µ@µ_" + value.trim();
        try {
            String repacked = Base64.encodeToString(ncrvalue.getBytes("UTF-8"), 0);
            editor.putString(context.getString(key), repacked);
        } catch (Exception e) {
            e.printStackTrace();
            editor.putString(context.getString(key), ncrvalue);
        }
        editor.commit();
    }

    public String getDecryptString(int key) {
        String value = prefData.getString(context.getString(key), null);
        if (value != null) {
            if (value.startsWith("@µ@_")) {
                // Applying encryptString a second time undoes the XOR, since each character is
                // XORed with the same key character again.
                value = encryptString(value.substring(4));
                return value.trim();
            } else {
                try {
                    byte[] decdata = Base64.decode(value, 0);
                    value = new String(decdata, "UTF-8");
                    if (value.startsWith("@µ@_")) {
                        value = encryptString(value.substring(4));
                        return value.trim();
                    } else if (value.startsWith("µ@µ_")) {
                        return value.substring(4);
                    } else {
                        return value.trim();
                    }
                } catch (Exception ef) {
                    return value.trim();
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Cached after the first call; setPrefProfileList clears mIsSubSet so the next call checks the
     * new list for "TheDominator".
     */
    public boolean isInternalSubSet() {
        if (mIsSubSet == null) {
            mIsSubSet = getPrefProfileList().contains("TheDominator");
        }
        return mIsSubSet;
    }

    public String getString(String key, String defValue) {
        return prefData.getString(key, defValue);
    }

    public String getString(int key, String defValue) {
        return prefData.getString(context.getString(key), defValue);
    }

    /**
     * Both the key and the default are string resource ids; the default resource's text is
     * returned when the key is absent.
     */
    public String getString(int key, int defValue) {
        return prefData.getString(context.getString(key), context.getString(defValue));
    }

    /**
     * The returned set comes straight from the store; callers that want to change it should copy
     * it, as the constructor does before migrating the view list.
     */
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefData.getStringSet(key, defValue);
    }

    public void setStringSet(String key, Set<String> list) {
        SharedPreferences.Editor editor = getEditor();
        editor.putStringSet(key, list);
        editor.commit();
    }

    public void removeString(int key) {
        removeKey(context.getString(key));
    }

    public void removePrefKey(String prefKey) {
        removeKey(prefKey);
    }

    public boolean containsKey(int key) {
        return prefData.contains(context.getString(key));
    }

    public boolean contains(String key) {
        return prefData.contains(key);
    }

    /**
     * Longs are kept as a set of decimal strings because SharedPreferences has no long-set type;
     * each element goes through Long.parseLong, so one non-numeric entry throws
     * NumberFormatException, and a missing key gives an empty set.
     */
    public Set<Long> getLongSet(String key) {
        Set<String> stringSet = prefData.getStringSet(key, null);
        if (stringSet != null) {
            HashSet<Long> longSet = new HashSet<>();
            for (String s : stringSet) {
                longSet.add(Long.parseLong(s));
            }
            return longSet;
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Each long becomes its decimal string, matching the parsing in getLongSet; e.g. {5L, 12L} is
     * stored as {"5", "12"}.
     */
    public void setLongSet(String key, Set<Long> list) {
        SharedPreferences.Editor editor = getEditor();
        HashSet<String> stringSet = new HashSet<>();
        for (Long l : list) {
            stringSet.add(Long.toString(l));
        }
        editor.putStringSet(key, stringSet);
        editor.commit();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.commit();
    }

    private long getLong(String key, long defValue) {
        return prefData.getLong(key, defValue);
    }

    /**
     * A missing or empty value falls back to the defValue resource; a comma decimal separator is
     * turned into a point, so "2,5" parses as 2.5.
     */
    public double getDouble(int key, int defValue) {
        String strval = getString(key, defValue);
        double retvalDouble;
        if (strval == null || strval.equals("")) {
            strval = context.getText(defValue).toString();
            retvalDouble = Double.parseDouble(strval);
        } else {
            int perindex = strval.indexOf(',');
            if (perindex > -1) {
                strval = strval.replace(',', '.');
            }
            retvalDouble = Double.parseDouble(strval);
        }
        return retvalDouble;
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Writes a real int, whereas list preferences usually store numbers as strings; the getInt
     * readers accept both forms.
     */
    public void setIntByKeyResId(int keyResId, int value) {
        String key = context.getText(keyResId).toString();
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(int keyResId) {
        return getInt(context.getText(keyResId).toString());
    }

    /**
     * Returns -1 when the key is absent or holds a non-numeric string. The string read comes first
     * because list preferences store numbers as strings; a value saved with putInt makes getString
     * throw ClassCastException, and the catch then reads it as an int.
     */
    public int getInt(String key) {
        int retval = -1;
        if (prefData.contains(key)) {
            try {
                String strval = prefData.getString(key, null);
                if (strval != null) {
                    try {
                        retval = Integer.parseInt(strval);
                    } catch (NumberFormatException ne) {
                        retval = -1;
                    }
                } else {
                    retval = prefData.getInt(key, -1);
                }
            } catch (ClassCastException ce) {
                retval = prefData.getInt(key, -1);
            }
        }
        return retval;
    }

    /**
     * Same string-or-int lookup as getInt(String), but missing keys and unparsable strings yield
     * the defValue resource parsed as an int; a non-numeric default resource throws
     * NumberFormatException.
     */
    public int getInt(int key, int defValue) {
        String keyStr = context.getText(key).toString();
        String defValStr = context.getText(defValue).toString();
        int retval;

        if (prefData.contains(keyStr)) {
            try {
                String retValString = prefData.getString(keyStr, defValStr);
                try {
                    retval = Integer.parseInt(retValString);
                    return retval;
                } catch (NumberFormatException ne) {
                    retval = Integer.parseInt(defValStr);
                    return retval;
                }
            } catch (ClassCastException ce) {
                retval = prefData.getInt(keyStr, Integer.parseInt(defValStr));
                return retval;
            }
        } else {
            retval = Integer.parseInt(defValStr);
            return retval;
        }
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBooleanWithFalseAsDefault(int key) {
        return prefData.getBoolean(context.getString(key), false);
    }

    public boolean getBoolean(int key, int defValue) {
        return prefData.getBoolean(context.getString(key),
                Boolean.parseBoolean(context.getString(defValue)));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefData.getBoolean(key, defValue);
    }

    /**
     * Skips the editor entirely when the key is absent, so removing a missing key costs no disk
     * write and does not fail when prefData is null.
     */
    private void removeKey(String key) {
        if (prefData != null && prefData.contains(key)) {
            SharedPreferences.Editor editor = getEditor();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Returns intEditor when set, else a new editor per call; callers commit what they receive.
     */
    private SharedPreferences.Editor getEditor() {
        if (intEditor != null) {
            return intEditor;
        }
        return prefData.edit();
    }

    public String getLastUsedVersion() {
        return this.getString(LAST_VERSION, "");
    }

    public void setLastUsedVersion(String version) {
        this.setString(LAST_VERSION, version);
    }

    /**
     * Returns -1 when no sync time was ever stored.
     */
    public long getLastDbSyncTs() {
        return this.getLong(PREFKEY_LASTFSDBSYNC, -1);
    }

    public void setLastDbSyncTs(long ts) {
        this.setLong(PREFKEY_LASTFSDBSYNC, ts);
    }

    /**
     * Only the key's presence counts, not its value; the first-start branch of the constructor
     * writes it and clearIsInitialStartFlag removes it, so this stays true until that is called.
     */
    public boolean isInitialStart() {
        if (prefData.contains(INITIAL_START)) {
            return true;
        } else {
            return false;
        }
    }

    public void clearIsInitialStartFlag() {
        SharedPreferences.Editor edit = prefData.edit();
        edit.remove(INITIAL_START);
        edit.commit();
    }

    /**
     * Presence flag set by the constructor when a restored backup is detected; it stays set until
     * clearIsAfterARestoredBackupFlag removes it.
     */
    public boolean isAfterARestoredBackup() {
        if (prefData.contains(IS_AFTER_RESTORED_BACKUP)) {
            return true;
        } else {
            return false;
        }
    }

    public void clearIsAfterARestoredBackupFlag() {
        SharedPreferences.Editor edit = prefData.edit();
        edit.remove(IS_AFTER_RESTORED_BACKUP);
        edit.commit();
    }

    /**
     * Millisecond timestamp written once in the first-start branch; -1 when missing, which
     * askForReview treats as older than a year.
     */
    public long getInstallationTs() {
        if (prefData.contains(OWN_ADDTS)) {
            return prefData.getLong(OWN_ADDTS, -1);
        } else {
            return -1;
        }
    }

    /**
     * Any parse failure, including a null value, yields 0.
     */
    private int getOMDProviderAsInt() {
        String strovh = this.getString(R.string.PKEY_OMD_PROVIDER,
                R.string.DVAL_OMD_PROVIDER);
        int retval;
        try {
            retval = Integer.parseInt(strovh);
            return retval;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * From SDK 19 on the default comes from the DVAL_OMD_PROVIDER_VAL resource; below it, the
     * literal "mapbox" is the default.
     */
    public String getOMDProviderAsKey() {
        if (Build.VERSION.SDK_INT >= 19) {
            return getString(R.string.PKEY_OMD_PROVIDER_VAL,
                    R.string.DVAL_OMD_PROVIDER_VAL);
        } else {
            String omdProvidVal = getString(R.string.PKEY_OMD_PROVIDER_VAL,
                    "mapbox");
            return omdProvidVal;
        }
    }

    public void setOMDProviderAsKey(String val) {
        setString(context.getText(R.string.PKEY_OMD_PROVIDER_VAL).toString(),
                val);
    }

    /**
     * Built from BaseApp's application context on first use; returns null while that context is
     * still unavailable, and a later call tries again.
     */
    public static Preferences getInstance() {
        if (pref == null) {
            Context app = BaseApp.getAppContext();
            if (app != null) {
                pref = new Preferences(app);
            }
        }
        return pref;
    }

    /**
     * Always replaces the current singleton when ctx is non-null, dropping cached state; the new
     * instance is discarded and null returned when its store could not be loaded. A null ctx
     * leaves the existing instance untouched and returns it.
     */
    public static Preferences initInstance(Context ctx) {
        if (ctx != null) {
            pref = new Preferences(ctx);
            if (pref.prefData == null) {
                pref = null;
            }
        }
        return pref;
    }

    private static void purgeInstance() {
        pref = null;
    }

    /**
     * Map file names are kept as a string set, so order and duplicates are lost: ["a","b","a"] is
     * stored as {"a","b"} and may come back in another order.
     */
    public ArrayList<String> getPreviousMapFileNames() {
        Set<String> lastOSMMapList = getStringSet(PREFKEY_LASTOSMMAPLIST, null);
        if (lastOSMMapList != null) {
            return new ArrayList<>(lastOSMMapList);
        }
        return new ArrayList<>();
    }

    public void setPreviousMapFileNames(ArrayList<String> maps) {
        setStringSet(PREFKEY_LASTOSMMAPLIST, new HashSet<>(maps));
    }

    public ArrayList<String> getAutoStartStopList() {
        Set<String> autostartstoplist = getStringSet(PREFKEY_AUTOSTARTSTOPLOCATIONS, null);
        if (autostartstoplist != null) {
            return new ArrayList<>(autostartstoplist);
        }
        return new ArrayList<>();
    }

    /**
     * Same set semantics as the map list: duplicates collapse and order is not preserved.
     */
    public void setAutoStartStopList(ArrayList<String> startstop) {
        setStringSet(PREFKEY_AUTOSTARTSTOPLOCATIONS, new HashSet<>(startstop));
    }

    public void setAutoCommuteList(ArrayList<String> commute) {
        setStringSet(PREFKEY_AUTOCOMMUTELOCATIONS, new HashSet<>(commute));
    }

    public ArrayList<String> getAutoCommuteList() {
        Set<String> autocommutelist = getStringSet(PREFKEY_AUTOCOMMUTELOCATIONS, null);
        if (autocommutelist != null) {
            return new ArrayList<>(autocommutelist);
        }
        return new ArrayList<>();
    }

    /**
     * Tri-state caches: null means "not yet computed"; the device-list setters and
     * resetDi2AndTreadmillSetting set them back to null.
     */
    private Boolean isDi2BridgeEnabled = null;
    private Boolean isTreadmillAvailable = null;
    private Boolean isRowerAvailable = null;

    public boolean isDi2BridgeEnabled() {
        if (isDi2BridgeEnabled == null) {
            ArrayList<String> bluetoothLeDevices = getDEFAULT_BluetoothLeDeviceList();
            if (bluetoothLeDevices.size() > 0) {
                for (String st : bluetoothLeDevices) {
                    if (st.split("@µ@")[0].equals("BluetoothDi2")) {
                        isDi2BridgeEnabled = Boolean.TRUE;
                        break;
                    }
                }
            }
            // No matching entry, or an empty list, caches FALSE so the list is not scanned again.
            if (isDi2BridgeEnabled == null) {
                isDi2BridgeEnabled = Boolean.FALSE;
            }
        }
        try {
            return isDi2BridgeEnabled.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same scan and caching as isDi2BridgeEnabled, matching the type "BluetoothTreadmill".
     */
    public boolean isTreadmillAvailable() {
        if (isTreadmillAvailable == null) {
            ArrayList<String> bluetoothLeDevices = getDEFAULT_BluetoothLeDeviceList();
            if (bluetoothLeDevices.size() > 0) {
                for (String st : bluetoothLeDevices) {
                    if (st.split("@µ@")[0].equals("BluetoothTreadmill")) {
                        isTreadmillAvailable = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (isTreadmillAvailable == null) {
                isTreadmillAvailable = Boolean.FALSE;
            }
        }
        try {
            return isTreadmillAvailable.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same scan for "BluetoothRower"; this cache is cleared only by
     * setDEFAULT_BluetoothLeDeviceList.
     */
    public boolean isRowerAvailable() {
        if (isRowerAvailable == null) {
            ArrayList<String> bluetoothLeDevices = getDEFAULT_BluetoothLeDeviceList();
            if (bluetoothLeDevices.size() > 0) {
                for (String st : bluetoothLeDevices) {
                    if (st.split("@µ@")[0].equals("BluetoothRower")) {
                        isRowerAvailable = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (isRowerAvailable == null) {
                isRowerAvailable = Boolean.FALSE;
            }
        }
        try {
            return isRowerAvailable.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Clears the Di2 and treadmill caches before writing, so the next query rescans the lists.
     */
    void setDEFAULT_AntPlusDeviceList(ArrayList<String> devicelist) {
        isDi2BridgeEnabled = null;
        isTreadmillAvailable = null;
        setStringSet(PREFKEY_ANTPLUSDEVICELIST, new HashSet<>(devicelist));
    }

    ArrayList<String> getDEFAULT_AntPlusDeviceList() {
        Set<String> list = getStringSet(PREFKEY_ANTPLUSDEVICELIST, null);
        if (list != null) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }

    void setDEFAULTACTIVE_AntPlusDeviceList(ArrayList<String> devicelist) {
        isDi2BridgeEnabled = null;
        isTreadmillAvailable = null;
        setStringSet(PREFKEY_ANTPLUSACTIVEDEVICELIST, new HashSet<>(devicelist));
    }

    ArrayList<String> getDEFAULTACTIVE_AntPlusDeviceList() {
        Set<String> list = getStringSet(PREFKEY_ANTPLUSACTIVEDEVICELIST, null);
        if(list != null) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }

    /**
     * Profile-aware: in the default profile the active list wins over the full list; see
     * getListFromProfileWithFallBackToDefaultProfile.
     */
    ArrayList<String> getAntPlusDeviceList() {
        return getListFromProfileWithFallBackToDefaultProfile(PREFKEY_ANTPLUSDEVICELIST, PREFKEY_ANTPLUSACTIVEDEVICELIST);
    }

    /**
     * The only setter that also clears the rower cache, besides the Di2 and treadmill caches.
     */
    void setDEFAULT_BluetoothLeDeviceList(ArrayList<String> devicelist) {
        isDi2BridgeEnabled = null;
        isTreadmillAvailable = null;
        isRowerAvailable = null;
        setStringSet(PREFKEY_BTLEDEVICELIST, new HashSet<>(devicelist));
    }

    ArrayList<String> getDEFAULT_BluetoothLeDeviceList() {
        Set<String> list = getStringSet(PREFKEY_BTLEDEVICELIST, null);
        if(list != null) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }

    void setDEFAULTACTIVE_BluetoothLeDeviceList(ArrayList<String> devicelist) {
        isDi2BridgeEnabled = null;
        isTreadmillAvailable = null;
        setStringSet(PREFKEY_BTLEACTIVEDEVICELIST, new HashSet<>(devicelist));
    }

    ArrayList<String> getDEFAULTACTIVE_BluetoothLeDeviceList() {
        Set<String> list = getStringSet(PREFKEY_BTLEACTIVEDEVICELIST, null);
        if(list != null) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }

    ArrayList<String> getBluetoothLeDeviceList() {
        return getListFromProfileWithFallBackToDefaultProfile(PREFKEY_BTLEDEVICELIST, PREFKEY_BTLEACTIVEDEVICELIST);
    }

    /**
     * Clears only the Di2 and treadmill caches; the rower cache keeps its value.
     */
    public void resetDi2AndTreadmillSetting() {
        isDi2BridgeEnabled = null;
        isTreadmillAvailable = null;
    }

    /**
     * Returns 0 when never stored.
     */
    public long getOsJavaJITBugFreeTs() {
        return this.getLong(PREFKEY_OSISJITBUGFREE, 0);
    }

    public void setOsJavaJITBugFreeTs(long ts) {
        this.setLong(PREFKEY_OSISJITBUGFREE, ts);
    }

    public void setCurrentActiveLoggingPath(String path) {
        setString(PREFKEY_ACTIVELOGFILEPATH, path);
    }

    public String getCurrentActiveLoggingPath() {
        return getString(PREFKEY_ACTIVELOGFILEPATH, null);
    }

    public void removeCurrentActiveLoggingPath() {
        removeKey(PREFKEY_ACTIVELOGFILEPATH);
    }

    public void setCurrentActiveLoggingPathIsPaused(boolean isPaused) {
        setBoolean(PREFKEY_ACTIVELOGPAUSED, isPaused);
    }

    public boolean getCurrentActiveLoggingPathIsPaused() {
        return getBoolean(PREFKEY_ACTIVELOGPAUSED, false);
    }

    public void removedCurrentActiveLoggingPathIsPaused() {
        removeKey(PREFKEY_ACTIVELOGPAUSED);
    }

    public void setCurrentActiveNavigationPath(String path) {
        setString(PREFKEY_ACTIVENAVFILEPATH, path);
    }

    public String getCurrentActiveNavigationPath() {
        return getString(PREFKEY_ACTIVENAVFILEPATH, null);
    }

    public void removeCurrentActiveNavigationPath() {
        removeKey(PREFKEY_ACTIVENAVFILEPATH);
    }

    public void setCurrentActiveNavigationLocation(String location) {
        setString(PREFKEY_ACTIVENAVILOCATION, location);
    }

    public String getCurrentActiveNavigationLocation() {
        return getString(PREFKEY_ACTIVENAVILOCATION, null);
    }

    public void removeCurrentActiveNavigationLocation() {
        removeKey(PREFKEY_ACTIVENAVILOCATION);
    }

    public boolean isPlanedServiceRestart() {
        return getBoolean(PREFKEY_PLANEDSERVICERESTART, false);
    }

    public void setPlanedServiceRestart(boolean is) {
        setBoolean(PREFKEY_PLANEDSERVICERESTART, is);
    }

    public void removePlanedServiceRestart() {
        removeKey(PREFKEY_PLANEDSERVICERESTART);
    }

    public void setOMDBulkDownloadData(String jsonPathData) {
        setString(PREFKEY_ACTIVEOMDBULKDL, jsonPathData);
    }

    public String getOMDBulkDownloadData() {
        return getString(PREFKEY_ACTIVEOMDBULKDL, null);
    }

    public void removeOMDBulkDownloadData() {
        removeKey(PREFKEY_ACTIVEOMDBULKDL);
    }

    public void setTTSEnabled(boolean enabled) {
        setBoolean(PREFKEY_TTSAVAILABLE, enabled);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean getTTSEnabled() {
        return getBoolean(PREFKEY_TTSAVAILABLE, true);
    }

    /**
     * A profile value of -1 selects the custom interval, which is read from the default store. An
     * empty, unparsable or zero custom value falls back to the DVAL_SAMPLE_INTERVAL resource; e.g.
     * custom "15" gives 15, while "abc" leaves 0 and so gives the resource default.
     */
    public int getUpdateIntervalInSeconds() {
        int retval = getIntFromProfile(R.string.PKEY_SAMPLE_INTERVAL, R.string.DVAL_SAMPLE_INTERVAL);
        if (retval == -1) {
            String strupdint = getString(R.string.PKEY_SAMPLE_INTERVALCUST,
                    R.string.DVAL_SAMPLE_INTERVALCUST);

            if (!TextUtils.isEmpty(strupdint)) {
                retval = 0;
                try {
                    retval = Integer.parseInt(strupdint);
                } catch (NumberFormatException ne) {

                }
                // A zero interval is never returned from the custom path; 0 here also covers a
                // parse failure.
                if (retval == 0) {
                    retval = Integer.parseInt(context.getText(R.string.DVAL_SAMPLE_INTERVAL).toString());
                }
            } else {
                retval = Integer.parseInt(context.getText(R.string.DVAL_SAMPLE_INTERVAL).toString());
            }
        }
        return retval;
    }

    public int getMagneticSensorSpeed() {
        return getIntFromProfile(R.string.PKEY_MAGNETICSENSORSPEED, R.string.DVAL_MAGNETICSENSORSPEED);
    }

    public int getBarometerSensorSpeed() {
        return getIntFromProfile(R.string.PKEY_BAROMETERSENSORSPEED, R.string.DVAL_BAROMETERSENSORSPEED);
    }

    /**
     * Maps codes 0 to 4 to 100000, 200000, 500000, 1000000 and 2000000 microseconds (0.1 s to 2
     * s); every other value, including codes above 4, gives 30000000 (30 s).
     */
    public int getBarometerSensorSpeedInMicroseconds() {
        switch (getBarometerSensorSpeed()) {
            case 0:
                return 100000;
            case 1:
                return 200000;
            case 2:
                return 500000;
            case 3:
                return 1000000;
            case 4:
                return 2000000;
            default:
                return 30000000;
        }
    }

    /**
     * Profile value if the profile has the key, else the default store, else the
     * DVAL_DIMENSION_FORMAT resource.
     */
    public int getDimensions() {
        return this.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_DIMENSION_FORMAT, R.string.DVAL_DIMENSION_FORMAT);
    }

    /**
     * Any exception while reading or parsing yields -1 instead of propagating.
     */
    public int getStartView() {
        int retval = -1;
        try {
            retval = this.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_STARTVIEW, R.string.DVAL_STARTVIEW);
        } catch (Exception e) {
        }
        return retval;
    }

    public int getStartSubView1() {
        int retval = -1;
        try {
            retval = this.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_SUBVIEW01, R.string.DVAL_SUBVIEW01);
        } catch (Exception e) {
        }
        return retval;
    }

    public int getStartSubView2() {
        int retval = -1;
        try {
            retval = this.getIntFromProfileWithFallBackToDefaultProfile(R.string.PKEY_SUBVIEW02, R.string.DVAL_SUBVIEW02);
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * No fallback on a bad value: a non-numeric stored string throws NumberFormatException.
     */
    public int getLocationProjection() {
        return Integer.parseInt(getString(R.string.PKEY_STATUSLATLONFORMAT, R.string.DVAL_STATUSLATLONFORMAT));
    }

    /**
     * Stored in seconds and returned in milliseconds; the cast to long before the multiplication
     * keeps large values from overflowing int, e.g. "5" gives 5000.
     */
    public long statusAutoHide() {
        return (long) Integer.parseInt(getString(R.string.PKEY_STATUSAUTOHIDE, R.string.DVAL_STATUSAUTOHIDE)) * 1000;
    }

    public long getEmergencyAlertTimePeriod() {
        return (long) Integer.parseInt(getString(R.string.PKEY_EMERGENCY_TIME, R.string.DVAL_EMERGENCY_TIME)) * 1000;
    }

    /**
     * Profile-aware seconds-to-milliseconds conversion; a non-numeric value throws
     * NumberFormatException.
     */
    public long getShareLocTimePeriodFromProfile() {
        String pag = getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_SHARELOC_TIMEPERIOD, R.string.DVAL_SHARELOC_TIMEPERIOD);
        return ((long) Integer.parseInt(pag)) * 1000;
    }

    public long getShareLocStartTimeFromProfile() {
        String pag = getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_SHARELOC_STARTTIME, R.string.DVAL_SHARELOC_STARTTIME);
        return ((long) Integer.parseInt(pag)) * 1000;
    }

    public long getShareLocHATimePeriod() {
        return (long) Integer.parseInt(getString(R.string.PKEY_SHARELOC_HA_TIMEPERIOD, R.string.DVAL_SHARELOC_TIMEPERIOD)) * 1000;
    }

    public int getMapOpacityDay() {
        return Integer.parseInt(getString(R.string.PKEY_MAPOPACITYDAY, R.string.DVAL_MAPOPACITYDAY));
    }

    public int getMapOpacityNight() {
        return Integer.parseInt(getString(R.string.PKEY_MAPOPACITYNIGHT, R.string.DVAL_MAPOPACITYNIGHT));
    }

    public int getNaviPathOpacity() {
        return Integer.parseInt(getString(R.string.PKEY_NAVIPATHOPACITY, R.string.DVAL_NAVIPATHOPACITY));
    }

    public int getBackPathOpacity() {
        return Integer.parseInt(getString(R.string.PKEY_BACKPATHOPACITY, R.string.DVAL_BACKPATHOPACITY));
    }

    /**
     * Must be called after the dimension setting changes, otherwise getLocalizer keeps returning
     * the old localizer.
     */
    public void resetLocalizer() {
        localizer = null;
    }

    /**
     * Picks the localizer from the dimension code; an unknown code throws IllegalStateException
     * and leaves the cache null, so every later call tries again.
     */
    public Localizer getLocalizer() {
        if (localizer == null) {
            int getDimensions = this.getDimensions();
            switch (getDimensions) {
                case DIM_IN_METER:
                    localizer = new MetricLocalizer();
                    break;
                case DIM_IN_FEET:
                    localizer = new ImperialFeetLocalizer();
                    break;
                case DIM_IN_YARD:
                    localizer = new ImperialYardLocalizer();
                    break;
                case DIM_IN_NAUTICAL:
                    localizer = new NauticalLocalizer();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        return localizer;
    }

    /**
     * The factor is stored as a string and parsed with Float.parseFloat; a stored comma decimal
     * would throw NumberFormatException.
     */
    public float getFontSizeFactor() {
        return Float.parseFloat(getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_FONT_SIZE, R.string.DVAL_FONT_SIZE));
    }

    /**
     * Returns null when no view list has been stored; the constructor writes one on first start
     * and during migration.
     */
    public Set<String> getUserActiveViews() {
        return prefData.getStringSet(context.getString(R.string.PKEY_VIEWLIST), null);
    }

    public void setUserActiveViews(Set<String> viewlist) {
        SharedPreferences.Editor editor = prefData.edit();
        editor.putStringSet(context.getString(R.string.PKEY_VIEWLIST), viewlist);
        editor.commit();
    }

    /**
     * Joins the elements with commas and no escaping, so an element containing a comma comes back
     * as two elements from getStringArray; an empty array stores "", which reads back as a
     * one-element array holding "".
     */
    public void setStringArray(String prefKey, String[] list) {
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < list.length; idx++) {
            sb.append(list[idx]);
            if ((idx + 1) < list.length) {
                sb.append(',');
            }
        }
        SharedPreferences.Editor editor = prefData.edit();
        editor.putString(prefKey, sb.toString());
        editor.commit();
    }

    /**
     * Returns null when the key is absent, which the constructor uses to detect missing multi-view
     * lists.
     */
    public String[] getStringArray(String prefKey) {
        String[] retval = null;
        String readdata = prefData.getString(prefKey, null);
        if (readdata != null) {
            retval = readdata.split(",");
        }
        return retval;
    }

    /**
     * Profile value if present, else the default store, else null.
     */
    public String[] getStringArrayFromProfileWithFallBackToDefaultProfile(String prefKey) {
        String[] retval = null;
        String readdata = getStringFromProfileWithFallBackToDefaultProfile(prefKey);
        if (readdata != null) {
            retval = readdata.split(",");
        }
        return retval;
    }

    /**
     * Writes to the selected profile's file, or to the default store for the default profile;
     * isDefaultProfile runs first so that mProfile is opened.
     */
    public void setStringArrayForProfile(int key, String[] list) {
        SharedPreferences.Editor editor;
        if (isDefaultProfile()) {
            editor = prefData.edit();
        } else {
            editor = mProfile.edit();
        }
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < list.length; idx++) {
            sb.append(list[idx]);
            if ((idx + 1) < list.length) {
                sb.append(',');
            }
        }
        editor.putString(context.getString(key), sb.toString());
        editor.commit();
    }

    /**
     * Each multi-view list is a comma-joined string of view ids; the constructor seeds the
     * defaults.
     */
    public String[] getMultiViews1() {
        return getStringArrayFromProfileWithFallBackToDefaultProfile(context.getString(R.string.PKEY_MULTIVIEW1LIST));
    }

    public String[] getMultiViews2() {
        return getStringArrayFromProfileWithFallBackToDefaultProfile(context.getString(R.string.PKEY_MULTIVIEW2LIST));
    }

    public String[] getMultiViews3() {
        return getStringArrayFromProfileWithFallBackToDefaultProfile(context.getString(R.string.PKEY_MULTIVIEW3LIST));
    }

    public String[] getMultiViews4() {
        return getStringArrayFromProfileWithFallBackToDefaultProfile(context.getString(R.string.PKEY_MULTIVIEW4LIST));
    }

    /**
     * An empty stored token is reported as null, the same as a missing one.
     */
    public String getStravaAccessToken() {
        String retvalLocat = this.getString(R.string.PKEY_STRAVA_ACCESS_TOKEN, null);
        if (retvalLocat != null) {
            if (retvalLocat.length() == 0) {
                retvalLocat = null;
            }
        }
        return retvalLocat;
    }

    public void setStravaAccessToken(String accToken) {
        this.setString(context.getString(R.string.PKEY_STRAVA_ACCESS_TOKEN), accToken);
    }

    public void setStravaRefreshToken(String refreshToken) {
        this.setString(context.getString(R.string.PKEY_STRAVA_REFRESH_TOKEN), refreshToken);
    }

    public String getStravaRefreshToken() {
        String retvalLocat = this.getString(R.string.PKEY_STRAVA_REFRESH_TOKEN, null);
        if (retvalLocat != null) {
            if (retvalLocat.length() == 0) {
                retvalLocat = null;
            }
        }
        return retvalLocat;
    }

    public void setStravaRefreshExpireAt(int refreshExpAt) {
        this.setInt(context.getString(R.string.PKEY_STRAVA_REFRESH_EXPIREAT), refreshExpAt);
    }

    /**
     * Expiry is an int in seconds; -1 when absent, which isStravaAccessExpired treats as expired.
     */
    private int getStravaRefreshExpiteAt() {
        String key = context.getString(R.string.PKEY_STRAVA_REFRESH_EXPIREAT);
        if (prefData.contains(key)) {
            return prefData.getInt(key, -1);
        } else {
            return -1;
        }
    }

    /**
     * Cached gear ratio; only initGearboxRatio clears it, so changes to the gear settings are not
     * seen until it runs.
     */
    private GearRatioHandler.GearRatio gbRatio = null;

    /**
     * Clearing the cache first forces getGearboxRatio to rebuild from the current settings before
     * the result is handed to GearRatioHandler.
     */
    public void initGearboxRatio() {
        gbRatio = null;
        GearRatioHandler.setGearRatio(getGearboxRatio());
    }

    /**
     * Gear names are read from the selected profile without fallback; names not built in are
     * looked up as custom sets in the default store. A custom crankset needs at least 2 entries
     * and a custom cassette at least 11, otherwise F3652 or R1130 is used; e.g. front "Mine"
     * stored as "34,50" becomes a pack named "Mine" with [34, 50].
     */
    public GearRatioHandler.GearRatio getGearboxRatio() {
        if (gbRatio == null) {
            GearRatioHandler.GearsPack front = null;
            String frontGear = getStringFromProfile(R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);
            switch (frontGear) {
                case "F3148":
                    front = GearRatioHandler.F3148;
                    break;
                case "F3450":
                    front = GearRatioHandler.F3450;
                    break;
                case "F3646":
                    front = GearRatioHandler.F3646;
                    break;
                case "F3650":
                    front = GearRatioHandler.F3650;
                    break;
                case "F3652":
                    front = GearRatioHandler.F3652;
                    break;
                case "F3953":
                    front = GearRatioHandler.F3953;
                    break;
                case "F4254":
                    front = GearRatioHandler.F4254;
                    break;
                case "F4255":
                    front = GearRatioHandler.F4255;
                    break;
                default:
                    // user defined crankset stored under its own key
                    String[] array = getStringArray(DI2CUSTOMCRANKSET + frontGear);
                    if (array != null && array.length >= 2) {
                        int[] arI = new int[array.length];
                        for (int idx = 0; idx < array.length; idx++) {
                            // Each entry must be an integer; a non-numeric entry throws
                            // NumberFormatException out of getGearboxRatio and nothing is cached.
                            arI[idx] = Integer.parseInt(array[idx]);
                        }
                        front = new GearRatioHandler.GearsPack(frontGear, arI);
                    } else {
                        front = GearRatioHandler.F3652;
                    }
            }

            GearRatioHandler.GearsPack back = null;
            String backGear = getStringFromProfile(R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);
            switch (backGear) {
                case "R1125":
                    back = GearRatioHandler.R1125;
                    break;
                case "R1128":
                    back = GearRatioHandler.R1128;
                    break;
                case "R1130":
                    back = GearRatioHandler.R1130;
                    break;
                case "R1132":
                    back = GearRatioHandler.R1132;
                    break;
                case "R1134":
                    back = GearRatioHandler.R1134;
                    break;
                case "R1225":
                    back = GearRatioHandler.R1225;
                    break;
                case "R1228":
                    back = GearRatioHandler.R1228;
                    break;
                case "R1428":
                    back = GearRatioHandler.R1428;
                    break;
                default:
                    // user defined cassette stored under its own key
                    String[] barray = getStringArray(DI2CUSTOMCASSETTE + backGear);
                    if (barray != null && barray.length >= 11) {
                        int[] arI = new int[barray.length];
                        for (int idx = 0; idx < barray.length; idx++) {
                            arI[idx] = Integer.parseInt(barray[idx]);
                        }
                        back = new GearRatioHandler.GearsPack(backGear, arI);
                    } else {
                        back = GearRatioHandler.R1130;
                    }
            }

            gbRatio = new GearRatioHandler.GearRatio(front, back);
        }
        return gbRatio;
    }

    /**
     * Scans every key in the default store and returns the part after the cassette prefix, in map
     * iteration order.
     */
    public ArrayList<String> getDi2CustomCassettes() {
        ArrayList<String> retval = new ArrayList<>();

        Map<String, ?> all = prefData.getAll();
        for (String k : all.keySet()) {
            if (k.startsWith(DI2CUSTOMCASSETTE)) {
                retval.add(k.substring(DI2CUSTOMCASSETTE.length()));
            }
        }

        return retval;
    }

    public ArrayList<String> getDi2CustomCranksets() {
        ArrayList<String> retval = new ArrayList<>();

        Map<String, ?> all = prefData.getAll();
        for (String k : all.keySet()) {
            if (k.startsWith(DI2CUSTOMCRANKSET)) {
                retval.add(k.substring(DI2CUSTOMCRANKSET.length()));
            }
        }

        return retval;
    }

    /**
     * Index 0 holds the crankset names and index 1 the cassette names, both collected in a single
     * pass over the store.
     */
    public ArrayList<String>[] getDi2CustomGearLists() {
        @SuppressWarnings("unchecked")
        ArrayList<String>[] retval = new ArrayList[2];
        retval[0] = new ArrayList<>();
        retval[1] = new ArrayList<>();

        Map<String, ?> all = prefData.getAll();
        for (String k : all.keySet()) {
            if (k.startsWith(DI2CUSTOMCRANKSET)) {
                retval[0].add(k.substring(DI2CUSTOMCRANKSET.length()));
            } else if (k.startsWith(DI2CUSTOMCASSETTE)) {
                retval[1].add(k.substring(DI2CUSTOMCASSETTE.length()));
            }
        }

        return retval;
    }

    /**
     * Example: with expiredAt 1000 and a clock of 700000 ms, (700000 + 300000) / 1000 = 1000,
     * which counts as expired; a missing expiry always counts as expired.
     */
    public boolean isStravaAccessExpired() {
        int expiredAt = getStravaRefreshExpiteAt();
        if (expiredAt > -1) {
            // expire time is in seconds, treated as expired 5 minutes early
            return (System.currentTimeMillis() + 300000) / 1000L >= expiredAt;
        }
        return true;
    }

    /**
     * Coordinates are stored as decimal strings so that getLastRecord can parse them back with
     * Double.parseDouble.
     */
    public void setLastRecord(Record lastRecord) {
        if (lastRecord != null) {
            setString("LASTLAT", "" + lastRecord.getLatitude());
            setString("LASTLON", "" + lastRecord.getLongitude());
        }
        // a null record leaves the last saved position unchanged
    }

    /**
     * Nothing is written for a null record, so an earlier saved position stays.
     */
    public void saveLastRowingSimulationPosition(Record record, String pathId) {
        if (record != null) {
            setString("LAST-ROWSIM-LAT", "" + record.getLatitude());
            setString("LAST-ROWSIM-LON", "" + record.getLongitude());
            setString("LAST-ROWSIM-PATHID", pathId);
        }
    }

    public void removeLastRowingSimulationPosition() {
        removeKey("LAST-ROWSIM-LAT");
        removeKey("LAST-ROWSIM-LON");
        removeKey("LAST-ROWSIM-PATHID");
    }

    /**
     * A stored value of exactly 0.0 for either coordinate is treated as "nothing saved", so a
     * position on the equator or the prime meridian returns null.
     */
    public Record loadLastRowingSimulationAsRecord() {
        double[] values = intLoadLastRowingSimulationPosition();
        if (values[0] != 0.0 && values[1] != 0.0) {
            return new Record(values[0], values[1]);
        } else {
            return null;
        }
    }

    /**
     * Missing keys read as "0.0", which loadLastRowingSimulationAsRecord turns into null.
     */
    private double[] intLoadLastRowingSimulationPosition() {
        return new double[] {
                Double.parseDouble(
                        getString("LAST-ROWSIM-LAT", "0.0")),
                Double.parseDouble(
                        getString("LAST-ROWSIM-LON", "0.0")) };
    }

    public String loadLastRowingSimulationPathId() {
        return getString("LAST-ROWSIM-PATHID", null);
    }

    /**
     * Profile cache: mProfileName is null until getProfileName resolves it, and mProfile stays
     * null for the default profile.
     */
    private String mProfileName = null;
    private SharedPreferences mProfile = null;
    private Boolean mIsSubSet = null;

    public ArrayList<String> getPrefProfileList() {
        Set<String> profileList = getStringSet(PREFKEY_PREFPROFILELIST, null);
        if (profileList != null) {
            return new ArrayList<>(profileList);
        }
        return new ArrayList<>();
    }

    /**
     * Clears the subset flag and the profile cache so the next access re-resolves against the new
     * list.
     */
    public void setPrefProfileList(ArrayList<String> profileList) {
        setStringSet(PREFKEY_PREFPROFILELIST, new HashSet<>(profileList));
        // reset cached states, profileList is changed ...
        mIsSubSet = null;
        mProfile = null;
        mProfileName = null;
    }

    public String getProfileSelected() {
        return getString(PREFKEY_PREFPROFILE, "");
    }

    /**
     * The default name can be cached at once since it needs no file; any other name is left
     * unresolved so getProfileName opens its file on next use.
     */
    public void setProfileSelected(String pName) {
        setString(PREFKEY_PREFPROFILE, pName);
        if (pName.equals(DEFAULTPROFILENAME)) {
            mProfileName = pName;
            mProfile = null;
        } else {
            mProfile = null;
            mProfileName = null;
        }
    }

    public void resetProfile() {
        mProfile = null;
        mProfileName = null;
    }

    /**
     * An empty profile list always means the default profile, whatever was selected. Otherwise the
     * selected name is used and its own file is opened; if nothing was ever selected that name is
     * the empty string, which also opens a file built from "".
     */
    private String getProfileName() {
        if (mProfileName == null) {
            if (getPrefProfileList().size() == 0) {
                mProfileName = DEFAULTPROFILENAME;
            } else {
                mProfileName = getProfileSelected();
                if (!mProfileName.equalsIgnoreCase(DEFAULTPROFILENAME)) {
                    // Each profile has its own preference file, "com.ixvolor.gpslogger.sub." +
                    // the name after trimInvalidChars + "_preferences".
                    String profileName = "com.ixvolor.gpslogger.sub." +
                            SettingsProfileActivity.trimInvalidChars(mProfileName) + "_preferences";
                    mProfile = context.getSharedPreferences(profileName,
                            Context.MODE_PRIVATE);
                } else {
                    mProfile = null;
                }
            }
        }
        return mProfileName;

    }

    public boolean isMultiProfile() {
        return getPrefProfileList().size() > 0;
    }

    /**
     * Besides answering, this call resolves the profile and opens mProfile, so every profile-aware
     * method calls it before touching mProfile.
     */
    protected boolean isDefaultProfile() {
        return DEFAULTPROFILENAME.equals(getProfileName());
    }

    /**
     * No fallback to the default store: a key missing from the profile file yields the defValue
     * resource.
     */
    public String getStringFromProfile(int key, int defValue) {
        String retval;
        if (isDefaultProfile()) {
            retval = prefData.getString(context.getString(key), context.getString(defValue));
        } else {
            retval = mProfile.getString(context.getString(key), context.getString(defValue));
        }
        return retval;
    }

    public void setStringForProfile(int key, String value) {
        SharedPreferences.Editor editor;
        if (isDefaultProfile()) {
            editor = prefData.edit();
        } else {
            editor = mProfile.edit();
        }
        editor.putString(context.getString(key), value);
        editor.commit();
    }

    /**
     * Returns the profile's value only if the profile contains the key, otherwise the default
     * store's value, otherwise null.
     */
    public String getStringFromProfileWithFallBackToDefaultProfile(String key) {
        String retval;

        if (isDefaultProfile()) {
            retval = prefData.getString(key, null);
        } else {
            if (mProfile.contains(key)) {
                retval = mProfile.getString(key, null);
            } else {
                retval = prefData.getString(key, null);
            }
        }
        return retval;
    }

    /**
     * Same lookup order as the single-argument version, with the defValue resource in place of
     * null.
     */
    public String getStringFromProfileWithFallBackToDefaultProfile(int key, int defValue) {
        String retval;
        String defValueStr = context.getString(defValue);

        if (isDefaultProfile()) {
            retval = prefData.getString(context.getString(key), defValueStr);
        } else {
            String keyStr = context.getString(key);
            if (mProfile.contains(keyStr)) {
                retval = mProfile.getString(keyStr, defValueStr);
            } else {
                retval = prefData.getString(keyStr, defValueStr);
            }
        }
        return retval;
    }

    /**
     * In the default profile the active list, when stored, wins over the full list. In another
     * profile activeKey is ignored: the profile's full list wins, then the default store's full
     * list, then an empty list.
     */
    public ArrayList<String> getListFromProfileWithFallBackToDefaultProfile(String primKey, String activeKey) {
        ArrayList<String> retval;

        if (isDefaultProfile()) {
            if (activeKey != null) {
                Set<String> activeList = prefData.getStringSet(activeKey, null);
                if (activeList != null) {
                    return new ArrayList<>(activeList);
                }
            }
            Set<String> primList = prefData.getStringSet(primKey, null);
            if (primList != null) {
                retval = new ArrayList<>(primList);
            } else {
                retval = new ArrayList<>();
            }
        } else {
            Set<String> profPrimList = mProfile.getStringSet(primKey, null);
            if (profPrimList != null) {
                return new ArrayList<>(profPrimList);
            }
            Set<String> defPrimList = prefData.getStringSet(primKey, null);
            if (defPrimList != null) {
                retval = new ArrayList<>(defPrimList);
            } else {
                retval = new ArrayList<>();
            }
        }
        return retval;
    }

    /**
     * Writes only when mProfile is already open; for the default profile, or before the profile is
     * resolved, nothing is stored.
     */
    public void setListForProfile(String primKey, ArrayList<String> list) {
        if (mProfile != null) {
            SharedPreferences.Editor editor = mProfile.edit();
            editor.putStringSet(primKey, new HashSet<>(list));
            editor.commit();
        }
    }

    /**
     * No fallback: a non-default profile missing the key returns the defValue resource as a
     * boolean.
     */
    public boolean getBooleanFromProfile(int key, int defValue) {
        boolean retval = false;

        if (isDefaultProfile()) {
            retval = prefData.getBoolean(context.getString(key),
                    Boolean.parseBoolean(context.getString(defValue)));
        } else {
            retval = mProfile.getBoolean(context.getString(key),
                    Boolean.parseBoolean(context.getString(defValue)));
        }
        return retval;
    }

    /**
     * Profile value only when the profile contains the key, otherwise the default store, otherwise
     * the default resource.
     */
    public boolean getBooleanFromProfileWithFallback(int key, int defValue) {
        boolean retval = false;

        if (isDefaultProfile()) {
            retval = prefData.getBoolean(context.getString(key),
                    Boolean.parseBoolean(context.getString(defValue)));
        } else {
            String keyStr = context.getString(key);
            if (mProfile.contains(keyStr)) {
                retval = mProfile.getBoolean(keyStr, Boolean.parseBoolean(context.getString(defValue)));
            } else {
                retval = prefData.getBoolean(keyStr, Boolean.parseBoolean(context.getString(defValue)));
            }
        }
        return retval;
    }

    public void setBooleanForProfile(int key, boolean value) {
        SharedPreferences.Editor editor;
        if (isDefaultProfile()) {
            editor = prefData.edit();
        } else {
            editor = mProfile.edit();
        }
        editor.putBoolean(context.getString(key), value);
        editor.commit();
    }

    /**
     * Same string-or-int lookup as getInt(int, int), done on the default store or on the profile
     * file; a profile missing the key gets the resource default and never the default store's
     * value.
     */
    public int getIntFromProfile(int key, int defValue) {
        String keyStr = context.getText(key).toString();
        String defValueStr = context.getText(defValue).toString();
        int retval;

        if (isDefaultProfile()) {
            if (prefData.contains(keyStr)) {
                try {
                    String retValString = prefData.getString(keyStr, defValueStr);
                    try {
                        retval = Integer.parseInt(retValString);
                    } catch (NumberFormatException ne) {
                        retval = Integer.parseInt(defValueStr);
                    }
                } catch (ClassCastException ce) {
                    retval = prefData.getInt(keyStr, Integer.parseInt(defValueStr));
                }
            } else {
                retval = Integer.parseInt(defValueStr);
            }
        } else {
            if (mProfile.contains(keyStr)) {
                try {
                    String retValString = mProfile.getString(keyStr, defValueStr);
                    try {
                        retval = Integer.parseInt(retValString);
                    } catch (NumberFormatException ne) {
                        retval = Integer.parseInt(defValueStr);
                    }
                } catch (ClassCastException ce) {
                    retval = mProfile.getInt(keyStr, Integer.parseInt(defValueStr));
                }
            } else {
                retval = Integer.parseInt(defValueStr);
            }
        }
        return retval;
    }

    /**
     * Like getIntFromProfile, but a profile that lacks the key falls back to the default store
     * before using the resource default.
     */
    public int getIntFromProfileWithFallBackToDefaultProfile(int key, int defValue) {
        String keyStr = context.getText(key).toString();
        String defValueStr = context.getText(defValue).toString();
        int retval;

        if (isDefaultProfile()) {
            if (prefData.contains(keyStr)) {
                try {
                    String retValString = prefData.getString(keyStr, defValueStr);
                    try {
                        retval = Integer.parseInt(retValString);
                    } catch (NumberFormatException ne) {
                        retval = Integer.parseInt(defValueStr);
                    }
                } catch (ClassCastException ce) {
                    retval = prefData.getInt(keyStr, Integer.parseInt(defValueStr));
                }
            } else {
                retval = Integer.parseInt(defValueStr);
            }
        } else {
            if (mProfile.contains(keyStr)) {
                try {
                    String retValString = mProfile.getString(keyStr, defValueStr);
                    try {
                        retval = Integer.parseInt(retValString);
                    } catch (NumberFormatException ne) {
                        retval = Integer.parseInt(defValueStr);
                    }
                } catch (ClassCastException ce) {
                    retval = mProfile.getInt(keyStr, Integer.parseInt(defValueStr));
                }
            } else {
                // The fallback repeats the default store's string-then-int parsing, so values
                // written either way are read correctly.
                if (prefData.contains(keyStr)) {
                    try {
                        String retValString = prefData.getString(keyStr, defValueStr);
                        try {
                            retval = Integer.parseInt(retValString);
                        } catch (NumberFormatException ne) {
                            retval = Integer.parseInt(defValueStr);
                        }
                    } catch (ClassCastException ce) {
                        retval = prefData.getInt(keyStr, Integer.parseInt(defValueStr));
                    }
                } else {
                    retval = Integer.parseInt(defValueStr);
                }
            }
        }
        return retval;
    }

    /**
     * In a non-default profile the value is read from the profile file only; in both branches an
     * empty value falls back to the resource default and a comma becomes a decimal point.
     */
    public double getDoubleFromProfile(int key, int defValue) {
        String strval;
        double retvalDouble;

        if (isDefaultProfile()) {
            strval = getString(key, defValue);
            if (strval == null || strval.equals("")) {
                strval = context.getText(defValue).toString();
                retvalDouble = Double.parseDouble(strval);
            } else {
                int perindex = strval.indexOf(',');
                if (perindex > -1) {
                    strval = strval.replace(',', '.');
                }
                retvalDouble = Double.parseDouble(strval);
            }
        } else {
            strval = getStringFromProfile(key, defValue);
            if (strval == null || strval.equals("")) {
                strval = context.getText(defValue).toString();
                retvalDouble = Double.parseDouble(strval);
            } else {
                int perindex = strval.indexOf(',');
                if (perindex > -1) {
                    strval = strval.replace(',', '.');
                }
                retvalDouble = Double.parseDouble(strval);
            }
        }

        return retvalDouble;
    }

    /**
     * A profile without the key falls back to the default store's value, then to the resource
     * default.
     */
    public double getDoubleFromProfileWithFallBackToDefaultProfile(int key, int defValue) {
        String strval;
        double retvalDouble;

        if (isDefaultProfile()) {
            strval = getString(key, defValue);
            if (strval == null || strval.equals("")) {
                strval = context.getText(defValue).toString();
                retvalDouble = Double.parseDouble(strval);
            } else {
                int perindex = strval.indexOf(',');
                if (perindex > -1) {
                    strval = strval.replace(',', '.');
                }
                retvalDouble = Double.parseDouble(strval);
            }
        } else {
            strval = getStringFromProfileWithFallBackToDefaultProfile(context.getString(key));
            if (strval == null || strval.equals("")) {
                strval = context.getText(defValue).toString();
                retvalDouble = Double.parseDouble(strval);
            } else {
                int perindex = strval.indexOf(',');
                if (perindex > -1) {
                    strval = strval.replace(',', '.');
                }
                retvalDouble = Double.parseDouble(strval);
            }
        }

        return retvalDouble;
    }

    public int getPathSmoothingValFromProfile() {
        return getIntFromProfile(R.string.PKEY_PATHSMOOTHING, R.string.DVAL_PATHSMOOTHING);
    }

    public boolean useMSL() {
        return getBoolean(context.getString(R.string.PKEY_CONVERTWGS84TOMSL), false);
    }

    public boolean userResponseGetDisableBatteryOptimization() {
        return getBoolean("userResponseIgnoreDisableBatteryOptimization", false);
    }

    public void userResponseSetDisableBatteryOptimization(boolean value) {
        setBoolean("userResponseIgnoreDisableBatteryOptimization", value);
    }

    /**
     * The install timestamp is -1 when missing, so the difference then exceeds a year and the
     * stored flag (default true) is returned; before a year has passed, false is always returned.
     */
    public boolean askForReview() {
        if (System.currentTimeMillis() - getInstallationTs() > 31536000000L) { // 365*24*60*60*1000
            return getBoolean("askForPlayReview", true);
        } else {
            return false;
        }
    }

    public void askForReview(boolean askForReview) {
        setBoolean("askForPlayReview", askForReview);
    }

    /**
     * Only the first call stores newUUID; later calls return the stored value and ignore their
     * argument.
     */
    public String getHomeAssistantDeviceUUID(String newUUID) {
        String uuid = getString("HA-UUID", null);
        if(uuid == null) {
            setString("HA-UUID", newUUID);
            uuid = newUUID;
        }
        return uuid;
    }

    /**
     * Returns a fresh instance that is not kept as the singleton; each call runs the full
     * constructor again, migrations included.
     */
    public static Preferences getAutoStartInstance(Context ctx) {
        if (ctx != null) {
            return new Preferences(ctx);
        }
        return null;
    }

    /**
     * Loads the default shared preferences, initializes default values on the
     * first start and migrates older settings otherwise.
     * Checks for a restored backup via
     * {@link BackupRestoreService#checkRestoredBackupFile(Context)}.
     */
    public Preferences(Context ctxt) {
        // The whole body is guarded by a catch of Throwable, so any failure leaves the instance
        // with whatever was set up so far, possibly with a null prefData that initInstance then
        // rejects.
        if (ctxt != null) {
            boolean isRestoredBackupFile = BackupRestoreService.checkRestoredBackupFile(ctxt);
            try {
                prefData = PreferenceManager.getDefaultSharedPreferences(ctxt);
                context = ctxt;
                // An empty store is treated as a first start; every other case takes the migration
                // branch.
                if(prefData.getAll().size() == 0) {

                    // init stub for all pref xml files at first ...
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p001_general01, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p001_general02, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p002_appearance, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p003_special, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p005_outdoornav, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p006_omd, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p006_osm, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p007_emailcon, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p007_emailcon_smtp, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p016_emergency, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p008_sharing_loc, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p010_stravaconfig, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p017_ant002, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p018_multiprefs, true);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p020_di2, true);

                    // Default view ids; when a pressure sensor is present, id "14" is added.
                    String[] vws = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "16", "17", "18", "19", "20" };

                    boolean hasPressureSensor = false;
                    try {
                        SensorManager sman = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);
                        if (sman != null) {
                            try {
                                // A failure while probing the sensor just leaves hasPressureSensor
                                // false.
                                if (sman.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                                    hasPressureSensor = true;
                                }
                            } catch (Throwable th) {
                            }
                        }
                    } catch (Throwable th) {
                    }
                    if (hasPressureSensor) {
                        vws = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "14", "16", "17", "18", "19", "20" };
                    }
                    setUserActiveViews(new HashSet<>(Arrays.asList(vws)));

                    setStringArray(context.getString(R.string.PKEY_MULTIVIEW1LIST), new String[] { "1", "2", "5", "3", "4", "6" });
                    setStringArray(context.getString(R.string.PKEY_MULTIVIEW2LIST), new String[] { "7", "8", "0", "9", "10", "-1" });
                    setStringArray(context.getString(R.string.PKEY_MULTIVIEW3LIST), new String[] { "20", "21", "24", "30", "31", "34" });
                    setStringArray(context.getString(R.string.PKEY_MULTIVIEW4LIST), new String[] { "40", "41", "44", "45", "46", "49" });

                    // All first-start values go into one editor and are written together by a
                    // single commit.
                    SharedPreferences.Editor editor = prefData.edit();
                    editor.putBoolean(Preferences.INITIAL_START, true);
                    editor.putLong(Preferences.OWN_ADDTS, System.currentTimeMillis());
                    // Uses BaseApp's version when set, otherwise asks the package manager; if both
                    // fail, no version is stored.
                    if(TextUtils.isEmpty(BaseApp.appVersion)) {
                        try {
                            editor.putString(Preferences.LAST_VERSION, ctxt.getPackageManager()
                                    .getPackageInfo(ctxt.getPackageName(), 0).versionName);
                        } catch (Throwable th) { }
                    } else {
                        editor.putString(Preferences.LAST_VERSION, BaseApp.appVersion);
                    }
                    try {
                        // default dimensions by the country of the locale
                        String strekey = ctxt.getString(R.string.PKEY_DIMENSION_FORMAT);
                        // "us" selects dimension code 1 (feet) with pace values "1609" and "31";
                        // "gb" selects code 2 (yards) with "1609" and "92"; other countries keep
                        // the XML default.
                        String ctry = ctxt.getResources().getConfiguration().locale.getCountry();
                        if (ctry.equalsIgnoreCase("us")) {
                            editor.putString(strekey, "1");
                            editor.putString(ctxt.getString(R.string.PKEY_PACENOTIFYDISTANCE), "1609");
                            editor.putString(ctxt.getString(R.string.PKEY_PACENOTIFYALT), "31");
                        } else if (ctry.equalsIgnoreCase("gb")) {
                            editor.putString(strekey, "2");
                            editor.putString(ctxt.getString(R.string.PKEY_PACENOTIFYDISTANCE), "1609");
                            editor.putString(ctxt.getString(R.string.PKEY_PACENOTIFYALT), "92");
                        }
                    } catch (Throwable th) {
                    }
                    try {
                        float densityScale = ctxt.getResources().getDisplayMetrics().densityDpi;
                        // Screens above 240 dpi get the double-size map option.
                        if (densityScale > 240f) {
                            editor.putBoolean(context.getString(R.string.PKEY_MAPDOUBLESIZE), true);
                        }
                    } catch (Throwable th) {
                    }
                    // Enabled only on KitKat (API 19) and later.
                    editor.putBoolean(context.getString(R.string.PKEY_USEVTMMAP),
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT));

                    String pkeymainsplit = context.getString(R.string.PKEY_MAINSCREENSPLIT);
                    // The key is removed before the string is put, so any earlier value of another
                    // type is dropped in the same commit.
                    editor.remove(pkeymainsplit);
                    editor.putString(pkeymainsplit, context.getString(R.string.DVAL_MAINSCREENSPLIT));
                    editor.putBoolean(MOVE_CAUSE_OF_SDK30_COMPLETED, true);
                    String keytrunc = context.getString(R.string.PKEY_TRUNCATELOWSPEED);
                    editor.putString(keytrunc, context.getString(R.string.DVAL_TRUNCATELOWSPEED));
                    editor.commit();

                    // Runs after the commit because it receives this instance and reads the stored
                    // settings through it.
                    OsmMapAndThemeCopier.initOSMPathOnExternalStorage(this);
                } else {
                    // With readAgain false, Android applies these defaults only if defaults were
                    // never set before, so keys already present keep their values.
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p001_general01, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p001_general02, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p002_appearance, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p003_special, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p005_outdoornav, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p006_omd, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p006_osm, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p007_emailcon, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p007_emailcon_smtp, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p016_emergency, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p008_sharing_loc, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p010_stravaconfig, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p017_ant002, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p018_multiprefs, false);
                    PreferenceManager.setDefaultValues(ctxt, R.xml.p020_di2, false);

                    // reset the main screen split value when it is not stored as a string
                    String pkeymainsplit = context.getString(R.string.PKEY_MAINSCREENSPLIT);
                    // getString throws ClassCastException when the value was stored as another
                    // type; only then is it replaced by the string default.
                    try {
                        prefData.getString(pkeymainsplit, "");
                    } catch (Exception ec) {
                        SharedPreferences.Editor editor = prefData.edit();
                        editor.remove(pkeymainsplit);
                        editor.putString(pkeymainsplit, context.getString(R.string.DVAL_MAINSCREENSPLIT));
                        editor.commit();
                    }


                    // A missing view list gets the defaults without "14", since the sensor is not
                    // probed here.
                    Set<String> exstingSet = prefData.getStringSet(context.getString(R.string.PKEY_VIEWLIST), null);
                    if (exstingSet == null) {
                        String[] vws = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "16", "17", "18", "19", "20" };
                        setUserActiveViews(new HashSet<>(Arrays.asList(vws)));
                    } else {
                        // convert two digit ids below 10 (like "05") to their plain form
                        ArrayList<String> toConvert = new ArrayList<>();
                        for (String vws : exstingSet) {
                            // Two-character ids under 10 are normalised, e.g. "05" becomes "5"; a
                            // non-numeric id throws and, through the outer catch, ends the
                            // remaining constructor steps.
                            if (vws.length() == 2 && Integer.parseInt(vws) < 10) {
                                toConvert.add(vws);
                            }
                        }
                        if (toConvert.size() > 0) {
                            // Copies the set first, because the set returned by getStringSet must
                            // not be modified in place.
                            exstingSet = new HashSet<>(exstingSet);
                            for (String vws : toConvert) {
                                exstingSet.remove(vws);
                                exstingSet.add("" + Integer.parseInt(vws));
                            }
                            setUserActiveViews(exstingSet);
                        }
                    }

                    // Only lists that are missing get defaults; stored lists are kept.
                    if (getMultiViews1() == null) {
                        setStringArray(context.getString(R.string.PKEY_MULTIVIEW1LIST), new String[]{"1", "2", "5", "3", "4", "6"});
                    }
                    if (getMultiViews2() == null) {
                        setStringArray(context.getString(R.string.PKEY_MULTIVIEW2LIST), new String[]{"7", "8", "0", "9", "10", "-1"});
                    }
                    if (getMultiViews3() == null) {
                        setStringArray(context.getString(R.string.PKEY_MULTIVIEW3LIST), new String[]{"20", "21", "24", "30", "31", "34"});
                    }
                    if (getMultiViews4() == null) {
                        setStringArray(context.getString(R.string.PKEY_MULTIVIEW4LIST), new String[]{"40", "41", "44", "45", "46", "49"});
                    }

                    // migrate old GMail settings to the email connection settings
                    String gmailtkn = prefData.getString(context.getString(R.string.PKEY_GMAILTOKEN), null);
                    String gmailusr = prefData.getString(context.getString(R.string.PKEY_GMAILUSER), null);
                    // Runs only when both the token and the user are non-empty: the email type
                    // becomes the first option, the user is copied to the new keys, and the stored
                    // host, port and password keys are removed.
                    if (!TextUtils.isEmpty(gmailtkn) && !TextUtils.isEmpty(gmailusr)) {
                        SharedPreferences.Editor editor = prefData.edit();
                        editor.putString(context.getString(R.string.PKEY_EMAILTYPE),
                                context.getResources().getStringArray(R.array.emailoptionValues)[0]);
                        editor.putString(context.getString(R.string.PKEY_GMAILUSER_BB), gmailusr);
                        editor.putString("PREFKEYDUMMY_EMERGENCY_GMAILUSER", gmailusr);
                        // drop stored host, port and password
                        editor.remove(context.getString(R.string.PKEY_GMAILHOST_BB));
                        editor.remove(context.getString(R.string.PKEY_GMAILPORT_BB));
                        editor.remove(context.getString(R.string.PKEY_GMAILPWD_BB_CRYPT));
                        editor.remove("PREFKEYDUMMY_EMERGENCY_GMAILHOST");
                        editor.remove("PREFKEYDUMMY_EMERGENCY_GMAILPORT");
                        editor.remove("PREFKEYDUMMY_EMERGENCY_GMAILPWD");
                        editor.commit();
                        GMailGateway.resetPreferences();
                    }

                    String _kVTM = context.getString(R.string.PKEY_USEVTMMAP);
                    // An existing map-type value is forced to false below KitKat; when the key is
                    // absent, an empty commit is made and nothing changes.
                    if (prefData.contains(_kVTM)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            SharedPreferences.Editor _edtr = prefData.edit();
                            _edtr.putBoolean(_kVTM, false);
                            _edtr.commit();
                        }
                    } else {
                        prefData.edit().commit();
                    }

                    // reinit the OSM folders when the map or theme directory is missing or incomplete
                    String osmdrechk = prefData.getString(context.getString(R.string.PKEY_OSM_MAPDIR), null);
                    boolean reinit = osmdrechk == null;
                    if (!reinit) {
                        File osmdrechdir = new File(osmdrechk);
                        if (!osmdrechdir.exists()) {
                            reinit = true;
                        } else {
                            String[] modDir = osmdrechdir.list();
                            if (modDir != null && modDir.length > 0) {
                                reinit = false;
                            } else {
                                reinit = true;
                            }
                        }
                    }
                    if (!reinit) {
                        String osmthemdirchk = prefData.getString(context.getString(R.string.PKEY_OSM_THEMEDIR), null);
                        if (osmthemdirchk != null) {
                            File osmthemdirchkdir = new File(osmthemdirchk);
                            if (!osmthemdirchkdir.exists()) {
                                reinit = true;
                            }
                            if(!reinit) {
                                String[] modDir = osmthemdirchkdir.list();
                                boolean isAny = false;
                                for (int idx = 0; modDir != null && idx < modDir.length; idx++) {
                                    if (modDir[idx].equalsIgnoreCase("elevate-2x.xml")) {
                                        isAny = true;
                                    }
                                }
                                if (!isAny) {
                                    reinit = true;
                                } else {
                                    reinit = false;
                                }
                            }
                        }
                    }
                    if (reinit) {
                        OsmMapAndThemeCopier.initOSMPathOnExternalStorage(this);
                    }

                    // Goes through removeKey, so it only writes when the key exists.
                    removePrefKey("DATA_DIR_MOVEING_IS_RUNNING");

                    // map old theme names to the current ones
                    String pkeyOSMTheme = context.getString(R.string.PKEY_OSM_THEME);
                    // Only the two old theme names are rewritten; any other stored theme is left
                    // as is.
                    String presTheme = prefData.getString(pkeyOSMTheme, null);
                    if (presTheme != null) {
                        if (presTheme.equals(DEFAULTMFTHEMENAME_OLD)) {
                            SharedPreferences.Editor editor = prefData.edit();
                            editor.putString(pkeyOSMTheme, DEFAULTMFTHEMENAME);
                            editor.commit();
                        } else if(presTheme.equals(OSMMFTHEMENAME_OLD)) {
                            SharedPreferences.Editor editor = prefData.edit();
                            editor.putString(pkeyOSMTheme, OSMMFTHEMENAME);
                            editor.commit();
                        }
                    }

                    String pTNFLO = context.getString(R.string.PKEY_TRUNCATELOWSPEED);
                    String presTrnc = prefData.getString(pTNFLO, null);
                    // A missing low-speed setting gets "0" here, whereas the first-start branch
                    // stores the resource default.
                    if (presTrnc == null) {
                        SharedPreferences.Editor editor = prefData.edit();
                        editor.putString(pTNFLO, "0");
                        editor.commit();
                    }

                    if (prefData.contains("did")) {
                        SharedPreferences.Editor editor = prefData.edit();
                        editor.remove("did");
                        editor.commit();
                    }
                }
                // Runs after either branch: explanation-hiding keys are cleared and the
                // restored-backup flag is set for isAfterARestoredBackup.
                if(isRestoredBackupFile) {
                    // reset explanation bubble
                    removeAllKeys("HIDE_EXPLAINATION_");
                    SharedPreferences.Editor editor = prefData.edit();
                    editor.putBoolean(Preferences.IS_AFTER_RESTORED_BACKUP, true);
                    editor.commit();
                }
            } catch (Throwable th) {
            }
        }
    }
}
