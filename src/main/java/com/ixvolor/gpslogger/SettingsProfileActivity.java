/*
 * Builds a per-profile settings screen on top of the Android preference framework, with each
 * profile stored in its own SharedPreferences file. getPackageName is overridden so that, only
 * when the call comes from the preference manager's default-name lookup, the name gets a
 * ".sub.<id>" suffix; the framework therefore reads and writes a separate file for each
 * non-default profile. onCreate loads the XML screen and then fills in summaries, enabled states,
 * start-view lists, multi-view panels, Di2 gear lists, location-share options and the sensor
 * device list. Two lazily built change listeners keep summaries and dependent switches in step as
 * values change. Reads fall back from the profile file to the app-wide Preferences singleton
 * whenever a key is absent.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import com.ixvolor.gpslogger.gui.ItemWithButtonPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dinglisch.android.tasker.TaskerIntent;

/**
 * PreferenceActivity subclass whose preference manager, through the getPackageName override, works
 * on the profile file chosen in onCreate instead of the app-wide default file.
 */
public class SettingsProfileActivity extends PreferenceActivity {

    /**
     * Base for the view ids of the device rows: each row gets this value plus its position in the
     * device list.
     */
    private static int ANTITEMVIEWIDADDON=445233;
    /**
     * Suffix that selects the profile's preference file, or the default-profile marker string,
     * which maps to the unsuffixed file; it must be set before super.onCreate runs.
     */
    private String mProfilePrefFileId=null;

    private PreferenceCategory antDeviceList;

    private FixedSwitchPreference saveNmea=null;
    private FixedSwitchPreference overwriteGpsSpeed=null;
    private FixedSwitchPreference calcAvgMedSpeed=null;
    private ListPreference updateInterval=null;
    private ListPreference smooth=null;
    private ListPreference truncateLowSpeed=null;

    /**
     * Profile name exactly as passed in the intent; it is compared with the selected profile to
     * decide whether changes here should reach the running logger.
     */
    private String profileName=null;

    /**
     * App-wide settings; used as the fallback store when a key is missing from the profile file,
     * and as the source of the device lists and active views.
     */
    private Preferences _prefs=Preferences.getInstance();
    /**
     * Created in onCreate and passed to SettingsUtils so that the backlight distance value is read
     * and written in this profile's file.
     */
    private SettingsProfileActivity.QuickDele quickDelegate=null;
    private Preference.OnPreferenceChangeListener multiViewHandler=null;
    private Preference.OnPreferenceChangeListener summaryUpdater=null;
    /**
     * Time of the last GPS re-init triggered from this screen. It starts at -1 so the first
     * qualifying change always passes the 5 second throttle.
     */
    private long initTs = -1;

    @Override
    protected void onDestroy()
    {
        // Mirrors onCreate: only non-default profiles registered the shared listeners, so only
        // they unregister them here.
        if(!mProfilePrefFileId.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")){
            // Inside this activity, getDefaultSharedPreferences goes through the overridden
            // getPackageName, so this is the profile file, the same one the listeners were
            // registered on.
            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
            for(SharedPreferences.OnSharedPreferenceChangeListener o:_prefs.onSharedPreferenceChangeListeners){
                sp.unregisterOnSharedPreferenceChangeListener(o);
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String prfTitle=null;
        Intent i=getIntent();
        // With no "profileName" extra, profileName stays null and no file id or title is chosen.
        if(i.hasExtra("profileName")){
            profileName=i.getStringExtra("profileName");
        }
        if(profileName != null){
            // The marker is matched case-insensitively and then stored in its exact form, because
            // later checks use equals.
            if(profileName.equalsIgnoreCase("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")){
                mProfilePrefFileId="\u00b5@\u00b5DEFAULT\u00b5@\u00b5";
                prfTitle= getString(R.string.pref18cat01DefName);
            }else{
                // Non-default profiles use a letters-and-digits lowercase form of the name as the
                // file suffix; the readable name is kept for the title.
                mProfilePrefFileId=trimInvalidChars(profileName);
                prfTitle=profileName;
            }
        }
        // For a profile file, records the file id inside that file and attaches the app's shared
        // change listeners to it; onDestroy removes the same listeners.
        if(!mProfilePrefFileId.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")){
            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mProfilePrefFileId",mProfilePrefFileId);
            // commit writes synchronously, so the id is stored before the preference screen is
            // loaded.
            editor.commit();
            for(SharedPreferences.OnSharedPreferenceChangeListener o:_prefs.onSharedPreferenceChangeListeners) {
                sp.registerOnSharedPreferenceChangeListener(o);
            }
        }
        // The preference manager built here looks up its file name through getPackageName, so
        // mProfilePrefFileId has to be set before this call for the screen to bind to the profile
        // file.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p018_profileconfig2);
        antDeviceList=(PreferenceCategory)findPreference(getString(R.string.pref17cat02));
        // Fills the sensor category with one checkable row per known ANT+ and Bluetooth LE device.
        genAntDeviceList(_prefs);
        {
            // SCAN_BTLE_UUID
            FixedSwitchPreference preferenceValue = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_SCANBTLEUUID));
            preferenceValue.setOnPreferenceChangeListener(getSummaryUpdater());
            // Scanning for BLE UUIDs is only offered on API level 21 and higher; on older devices
            // the switch stays disabled.
            preferenceValue.setEnabled(Build.VERSION.SDK_INT >= 21);
        }
        {
            // need gps
            FixedSwitchPreference preferenceValue = (FixedSwitchPreference)findPreference(getText(R.string.PKEY_NEEDGPS));
            preferenceValue.setOnPreferenceChangeListener(getSummaryUpdater());
            saveNmea=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_SAVENMEA));
            saveNmea.setOnPreferenceChangeListener(getSummaryUpdater());
            // These six options depend on the need-GPS switch; they start enabled only when it is
            // on, and the summary updater toggles the same six fields when it changes.
            saveNmea.setEnabled(preferenceValue.isChecked());
            overwriteGpsSpeed=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_OVERWRITEGPSSPEED));
            overwriteGpsSpeed.setOnPreferenceChangeListener(getSummaryUpdater());
            overwriteGpsSpeed.setEnabled(preferenceValue.isChecked());
            calcAvgMedSpeed=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_CALCMEDAVGSPEED));
            calcAvgMedSpeed.setOnPreferenceChangeListener(getSummaryUpdater());
            calcAvgMedSpeed.setEnabled(preferenceValue.isChecked());
            updateInterval = (ListPreference)findPreference(getText(R.string.PKEY_SAMPLE_INTERVAL));
            // Summaries show the current entry label, so they are set once here and rewritten by
            // the summary updater whenever the value changes.
            updateInterval.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS),updateInterval.getEntry()));
            updateInterval.setOnPreferenceChangeListener(getSummaryUpdater());
            updateInterval.setEnabled(preferenceValue.isChecked());
            smooth = (ListPreference)findPreference(getText(R.string.PKEY_PATHSMOOTHING));
            String sT=String.format(getString(R.string.pref01cat01smoothS),smooth.getEntry()) ;
            String sI=getString(R.string.pref01cat01smoothSinfo);
            // The joined text goes through String.format again so the %n between info line and
            // value line becomes a line separator.
            smooth.setSummary(String.format(sI+"%n"+sT));
            smooth.setOnPreferenceChangeListener(getSummaryUpdater());
            smooth.setEnabled(preferenceValue.isChecked());
            truncateLowSpeed = (ListPreference)findPreference(getText(R.string.PKEY_TRUNCATELOWSPEED));
            String str1=getText(R.string.pref01cat04truncateS).toString();
            String str2=String.format(getText(R.string.pref01cat04truncateSa).toString(),truncateLowSpeed.getEntry());
            truncateLowSpeed.setSummary(String.format(str1+"%n"+str2));
            truncateLowSpeed.setOnPreferenceChangeListener(getSummaryUpdater());
            truncateLowSpeed.setEnabled(preferenceValue.isChecked());
        }
        {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // The magnetic options are wired only if the device reports an orientation sensor;
            // otherwise both are disabled and marked as unsupported.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                FixedSwitchPreference preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                preferenceValue.setOnPreferenceChangeListener(getSummaryUpdater());
                ListPreference pref2=(ListPreference)findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                pref2.setOnPreferenceChangeListener(getSummaryUpdater());
                pref2.setEnabled(preferenceValue.isChecked());
            } else {
                //sensor not supported
                FixedSwitchPreference preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                preferenceValue.setEnabled(false);
                preferenceValue.setSummary(R.string.notSupportedByDevice);
                ListPreference pref2=(ListPreference)findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                pref2.setEnabled(false);
                pref2.setSummary(R.string.notSupportedByDevice);
            }
            // Same idea for the barometer: its dependent options take the barometer switch state
            // at load time, or are all disabled when no pressure sensor exists.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                FixedSwitchPreference preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                preferenceValue.setOnPreferenceChangeListener(getSummaryUpdater());
                boolean isSensorEnabled=preferenceValue.isChecked();

                preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                preferenceValue.setEnabled(isSensorEnabled);

                preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                preferenceValue.setEnabled(isSensorEnabled);
                ListPreference pref2=(ListPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                pref2.setOnPreferenceChangeListener(getSummaryUpdater());
                pref2.setEnabled(isSensorEnabled);
            } else {
                //sensor not supported
                FixedSwitchPreference preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                preferenceValue.setEnabled(false);
                preferenceValue.setSummary(R.string.notSupportedByDevice);
                preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                preferenceValue.setEnabled(false);
                preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                preferenceValue.setEnabled(false);

                ListPreference pref2=(ListPreference)findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                pref2.setEnabled(false);
                pref2.setSummary(R.string.notSupportedByDevice);
            }
        }
        {
            FixedSwitchPreference preferenceValue=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_AUTOPAUSE));
            preferenceValue.setOnPreferenceChangeListener(getSummaryUpdater());

            ListPreference pref2=(ListPreference)findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_ON));
            String str1=getText(R.string.pref01cat04autoPauseCountOnS).toString();
            String str2=getText(R.string.pref01cat04autoPauseCountSa).toString();
            str2=String.format(str2,pref2.getEntry());
            str1=str1+"%n"+str2;
            // Two-line summary: the fixed explanation, a line separator from %n, then the
            // formatted current entry.
            pref2.setSummary(String.format(str1));
            pref2.setOnPreferenceChangeListener(getSummaryUpdater());
            // Both auto-pause counters depend on the auto-pause switch, matching the
            // enable/disable done in the summary updater.
            pref2.setEnabled(preferenceValue.isChecked());
            pref2=(ListPreference)findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF));
            str1=getText(R.string.pref01cat04autoPauseCountOffS).toString();
            str2=getText(R.string.pref01cat04autoPauseCountSa).toString();
            str2=String.format(str2,pref2.getEntry());
            str1=str1+"%n"+str2;
            pref2.setSummary(String.format(str1));
            pref2.setOnPreferenceChangeListener(getSummaryUpdater());
            pref2.setEnabled(preferenceValue.isChecked());
        }
        {
            Preference preference = findPreference(getText(R.string.PKEY_DIMENSION_FORMAT));
            preference.setOnPreferenceChangeListener(getSummaryUpdater());
            preference = findPreference(getText(R.string.PKEY_NAVIGATIONPROFILE));
            preference.setOnPreferenceChangeListener(getSummaryUpdater());
            // Dimension setting 0 selects one title for the speed-as-pace status item, any other
            // value selects the alternative; the summary updater repeats this choice when the
            // setting changes.
            if(_prefs.getDimensions()==0){
                findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408T);
            }else{
                findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408Tb);
            }
            CheckBoxPreference hrInPercentPref=(CheckBoxPreference) findPreference(getString(R.string.PKEY_STATUS16_HRINPERCENT));
            hrInPercentPref.setOnPreferenceChangeListener(getSummaryUpdater());
            EditTextPreference maxHRPref=(EditTextPreference) findPreference(getString(R.string.PKEY_MAXHR));
            maxHRPref.setEnabled(hrInPercentPref.isChecked());
            // getInt reads the profile value, accepting either a stored string or a stored int,
            // and falls back to the resource default.
            maxHRPref.setSummary(String.format(getString(R.string.pref02cat0417Sum),getInt(R.string.PKEY_MAXHR,R.string.DVAL_MAXHR)));
            maxHRPref.setOnPreferenceChangeListener(getSummaryUpdater());
        }
        {
            final String dimensionName;
            // Maps the dimension setting to the unit word used in the distance title: 1 and 3 give
            // feet, 2 gives yards, anything else gives meters.
            switch (_prefs.getDimensions()){
                case (1):{
                    dimensionName=getText(R.string.dimensionInFeet).toString();
                }
                break;
                case (2):{
                    dimensionName=getText(R.string.dimensionInYard).toString();
                }
                break;
                case (3):{
                    dimensionName=getText(R.string.dimensionInFeet).toString();
                }
                break;
                default:{
                    dimensionName=getText(R.string.dimensionInMeter).toString();
                }
                break;
            }
            FixedSwitchPreference pf=(FixedSwitchPreference)findPreference(getText(R.string.PKEY_KEEPBACKLIGHTON));
            pf.setOnPreferenceChangeListener(getSummaryUpdater());
            //KEEPBACKLIGHTONDISTANCE
            EditTextPreference pfT=(EditTextPreference) findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE");
            final String distancePrefTitle=String.format(getText(R.string.pref05cat0301T).toString(), dimensionName);
            pfT.setTitle(distancePrefTitle);
            pfT.setDialogTitle(distancePrefTitle);
            quickDelegate=new QuickDele(getApplicationContext(), getPreferenceManager());
            // quickDelegate has to exist before this call because SettingsUtils reads the stored
            // value through it.
            SettingsUtils.setEditorTextAsLocalisedValue(_prefs.getDimensions(),R.string.PKEY_WPBACKLIGHTONDISTANCE, R.string.DVAL_WPBACKLIGHTONDISTANCE,pfT,quickDelegate);
            // The summary appends the localizer's altitude unit to the shown number, so a text of
            // "100" reads as "100" followed by that unit.
            final String S_L1= String.format(getText(R.string.pref05cat0301Sa).toString(), pfT.getText()+_prefs.getLocalizer().getAltUnit());
            pfT.setSummary(String.format(getText(R.string.pref05cat0301S).toString()+"%n"+S_L1));
            pfT.setOnPreferenceChangeListener(getSummaryUpdater());
            ((ListPreference)findPreference(getText(R.string.PKEY_FONT_SIZE))).setOnPreferenceChangeListener(getSummaryUpdater());
            //KEEPBACKLIGHTONTIME
            ListPreference pfLT=(ListPreference) findPreference(getText(R.string.PKEY_WPKEEPBACKLIGHTONTIME));
            pfLT.setSummary(String.format(getString(R.string.pref05cat0302S),pfLT.getEntry()));
            pfLT.setOnPreferenceChangeListener(getSummaryUpdater());
            // Backlight distance and time only matter when the backlight is not kept on all the
            // time, so both are enabled only while that switch is off.
            pfLT.setEnabled(!pf.isChecked());
            pfT.setEnabled(!pf.isChecked());
            //MainTabs
            ListPreference pfML=(ListPreference) findPreference(getText(R.string.PKEY_STARTVIEW));
            // The value is taken from the profile file, or from the app-wide settings if the
            // profile lacks it, so the list shows the effective value before its summary is built.
            pfML.setValue(getStringWithFallbackToDefaultProfile(R.string.PKEY_STARTVIEW,R.string.DVAL_STARTVIEW));
            pfML.setSummary(String.format(getString(R.string.pref02cat0201S),pfML.getEntry()));
            pfML.setOnPreferenceChangeListener(getSummaryUpdater());
            //SubTabs
            pfML=(ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW01));
            pfML.setValue(getStringWithFallbackToDefaultProfile(R.string.PKEY_SUBVIEW01,R.string.DVAL_SUBVIEW01));
            // Value "-1" means no sub view; that case gets the fixed "off" summary and any other
            // value keeps the XML summary.
            if(pfML.getValue().equalsIgnoreCase("-1")) pfML.setSummary(getString(R.string.pref02cat0202Soff));
            pfML.setOnPreferenceChangeListener(getSummaryUpdater());
            pfML=(ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW02));
            pfML.setValue(getStringWithFallbackToDefaultProfile(R.string.PKEY_SUBVIEW02,R.string.DVAL_SUBVIEW02));
            if(pfML.getValue().equalsIgnoreCase("-1")) pfML.setSummary(getString(R.string.pref02cat0203Soff));
            pfML.setOnPreferenceChangeListener(getSummaryUpdater());
        }
        // Runs after the start and sub view values are set, and cuts each list down to the views
        // the user has activated.
        generateStartViewLists();
        {
            PreferenceScreen psMultiView = (PreferenceScreen) findPreference(getString(R.string.pref02cat0601));
            // Each call gives the screen digit used in item keys, the screen, the stored list key
            // and the id of the panel that must be active for the screen to be enabled.
            genMultiView("1", psMultiView, getString(R.string.PKEY_MULTIVIEW1LIST),"17");
            psMultiView = (PreferenceScreen) findPreference(getString(R.string.pref02cat0602));
            genMultiView("2", psMultiView, getString(R.string.PKEY_MULTIVIEW2LIST),"18");
            psMultiView = (PreferenceScreen) findPreference(getString(R.string.pref02cat0603));
            genMultiView("3", psMultiView, getString(R.string.PKEY_MULTIVIEW3LIST),"19");
            psMultiView = (PreferenceScreen) findPreference(getString(R.string.pref02cat0604));
            genMultiView("4", psMultiView, getString(R.string.PKEY_MULTIVIEW4LIST),"20");
        }
        {
            // Options on the pref03 screen are set up by their own delegate against the same
            // preference manager, and so against the same profile file.
            Settings03SpecialOptionsDelegate s03=new Settings03SpecialOptionsDelegate(getApplicationContext(),getPreferenceManager(),(PreferenceScreen) findPreference("pref03catScreen"));
            s03.init();
        }
        // Shared by both gear lists: the summary shows the label of the chosen value; returning
        // true lets the value be stored.
        Preference.OnPreferenceChangeListener gearsPreferenceChangeListener=new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newVal = newValue.toString();
                ListPreference pref=(ListPreference) preference;
                pref.setSummary(String.format(getString(R.string.pref02cat30xxS),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                return true;
            }
        };
        initGears(gearsPreferenceChangeListener, R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);
        initGears(gearsPreferenceChangeListener, R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);
        PreferenceCategory dicat=(PreferenceCategory)findPreference(getString(R.string.pref20cat04));
        // The whole Di2 category follows the app-wide Di2 bridge setting.
        dicat.setEnabled(_prefs.isDi2BridgeEnabled());
        {
            //Pref08
            ListPreference pf1=(ListPreference)findPreference(getText(R.string.PKEY_SHARELOC_TIMEPERIOD));
            pf1.setOnPreferenceChangeListener(getSummaryUpdater());
            // Share-period value "-1" means location sharing is off; start time and Tasker task
            // are enabled only for other values.
            pf1.setValue(getStringWithFallbackToDefaultProfile(R.string.PKEY_SHARELOC_TIMEPERIOD,R.string.DVAL_SHARELOC_TIMEPERIOD));
            boolean isDisabled=pf1.getValue().equals("-1");
            boolean shareLocEnabled=!isDisabled;
            pf1=(ListPreference)findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME));
            pf1.setValue(getStringWithFallbackToDefaultProfile(R.string.PKEY_SHARELOC_STARTTIME,R.string.DVAL_SHARELOC_STARTTIME));
            pf1.setOnPreferenceChangeListener(getSummaryUpdater());
            pf1.setEnabled(shareLocEnabled);
            // Element 0 is used as the task labels and element 1 as the matching values; the
            // Tasker choice is offered only when there are at least two labels.
            Object[] taskerTasks = TaskerIntent.getTaskTasksNames();
            if(taskerTasks !=null && ((String[])taskerTasks[0]).length>=2) {
                pf1 = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                pf1.setOnPreferenceChangeListener(getSummaryUpdater());
                pf1.setEnabled(shareLocEnabled);
                pf1.setEntries((String[]) taskerTasks[0]);
                pf1.setEntryValues((String[]) taskerTasks[1]);
                String value = getStringWithFallbackToDefaultProfile(R.string.PKEY_SHARELOC_TASKERTASK, R.string.DVAL_SHARELOC_TASKERTASK);
                if (value != null) {
                    int inx = pf1.findIndexOfValue(value);
                    // A stored task that is no longer among the listed ones is removed from
                    // storage, and the summary shows the "none" entry.
                    if (inx > -1) {
                        pf1.setValue(value);
                        pf1.setSummary(String.format(getString(R.string.pref08cat0401S), pf1.getEntries()[inx]));
                    }else{
                        getRemoveStringWithFallbackToDefaultProfile(R.string.PKEY_SHARELOC_TASKERTASK);
                        pf1.setSummary(String.format(getString(R.string.pref08cat0401S), getString(R.string.noneEntry)));
                    }
                } else {
                    pf1.setSummary(String.format(getString(R.string.pref08cat0401S), getString(R.string.noneEntry)));
                }
            }
            else{
                // Without enough Tasker tasks the Tasker category is removed from the screen, so
                // the summary updater later finds no Tasker preference and checks for null.
                PreferenceScreen pf2=(PreferenceScreen) findPreference("multiSportProfileLocationShareScreen");
                if(pf2!=null){
                    pf2.removePreference((PreferenceCategory)findPreference(getString(R.string.pref08cat04)));
                }
            }
        }

        // Default profile gets the localized default name as title; other profiles show their raw
        // name.
        if (prfTitle != null) {
            setTitle(prfTitle);
        }
    }

    /**
     * Limits the start-view and sub-view lists to the views the user has activated, then enables
     * each multi-view screen only if its panel id (17 to 20) is active.
     */
    private void generateStartViewLists(){
        Set<String> actions = new HashSet<>();
        Set<String> activeViews=_prefs.getUserActiveViews();
        for (CharSequence s : activeViews) {
            // Parsing and printing again strips leading zeros, so a stored "017" matches the list
            // value "17".
            actions.add(Integer.toString(Integer.parseInt(s.toString())));
        }
        String[] tabViewEntries= getResources().getStringArray(R.array.pref02cat0201E);
        {
            ListPreference pfML = (ListPreference) findPreference(getText(R.string.PKEY_STARTVIEW));
            List<String> tabViewEntries2 = new ArrayList<>();
            tabViewEntries2.addAll(Arrays.asList(tabViewEntries));
            List<String> tabViewValues2 = new ArrayList<>();
            tabViewValues2.addAll(Arrays.asList(getResources().getStringArray(R.array.pref02cat0201V)));
            // Start view: only the activated views, with no "none" choice.
            shrinkList(pfML, tabViewEntries2, tabViewValues2, actions);

            // Sub views also get a "none" choice: "-1" becomes an allowed value and its label is
            // put in front, so it ends up first in the shortened list.
            actions.add("-1");
            tabViewEntries2.add(0, getString(R.string.pref02cat0201E_NONE_ENTRY));
            tabViewValues2.add(0, "-1");
            pfML = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW01));
            shrinkList(pfML, tabViewEntries2, tabViewValues2, actions);
            ListPreference pfML2 = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW02));
            // The second sub view reuses the shortened entries of the first, so both show the same
            // choices.
            pfML2.setEntries(pfML.getEntries());
            pfML2.setEntryValues(pfML.getEntryValues());
        }
        findPreference(getText(R.string.pref02cat0601)).setEnabled(actions.contains("17"));
        findPreference(getText(R.string.pref02cat0602)).setEnabled(actions.contains("18"));
        findPreference(getText(R.string.pref02cat0603)).setEnabled(actions.contains("19"));
        findPreference(getText(R.string.pref02cat0604)).setEnabled(actions.contains("20"));
    }

    /**
     * Keeps the entries whose value is in availVal, in list order, and installs them on the
     * preference. Example: values ["0","1","2"] with availVal {"0","2"} give the labels at
     * positions 0 and 2. The output arrays are sized by availVal, not by the number of matches.
     */
    private void shrinkList(ListPreference preference,List<String> witheEntries,List<String> withValues, Set<String> availVal){
        int filtActionSize=availVal.size();
        String[] viewEntries=new String[filtActionSize];
        String[] viewVals=new String[filtActionSize];

        // ii walks the full lists, i2 counts the kept entries; entries and values are taken at the
        // same position, so both lists must line up.
        int ii=0;int i2=0;
        for(String val:withValues){
            if(availVal.contains(val)){
                viewEntries[i2]=witheEntries.get(ii);
                viewVals[i2]=withValues.get(ii);
                i2++;
            }
            ii++;
        }
        preference.setEntries(viewEntries);
        preference.setEntryValues(viewVals);
    }

    /**
     * Adds one list item per stored slot to a multi-view screen and writes a summary naming the
     * chosen views. The slot count comes from the stored comma list, read from the profile file or
     * from the app-wide settings when the profile has none.
     */
    private void genMultiView(String screenNumber, PreferenceScreen psMultiViewScreen, String key, String pnlId){
        ArrayList<String> selvals=new ArrayList<String>();
        String[] multiViewEntries= getResources().getStringArray(R.array.multiViewE);
        String[] multiViewVal=getStringArrayWithFallbackToDefault(key);
        for(int i=0;i<multiViewVal.length;i++){
            int pos=i+1;
            // Key format is screen digit + "mv_val" + position, e.g. "2mv_val3"; the multi-view
            // handler takes this key apart to find which list and slot to update.
            String pref_key=screenNumber+"mv_val"+pos;
            ListPreference sel = new ListPreference(this);
            sel.setKey(pref_key);
            // Not persisted by the framework: the handler writes the whole comma-joined list under
            // the screen's key itself.
            sel.setPersistent(false);
            sel.setEntries(R.array.multiViewEExplain);
            sel.setEntryValues(R.array.multiViewV);
            if(multiViewVal[i]!=null){
                // Stored values are used as positions in the multiViewE label array; "-1" marks an
                // empty slot and is left out of the summary.
                if(!multiViewVal[i].equals("-1")){selvals.add(multiViewEntries[Integer.parseInt(multiViewVal[i])]);}
                sel.setValue(multiViewVal[i]);
            }
            // Title reads like "<label> 3: <entry>", where the entry is the explanatory label of
            // the current value.
            sel.setTitle(getString(R.string.pref02cat0601V)+" "+pos+": "+sel.getEntry());
            sel.setOnPreferenceChangeListener(getMultiViewHandler());
            psMultiViewScreen.addPreference(sel);
        }
        psMultiViewScreen.setSummary(getString(R.string.pref02cat060xS)+" "+selvals.toString());
        BaseAdapter ba=(BaseAdapter)psMultiViewScreen.getRootAdapter();
        ba.registerDataSetObserver(
                new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        // The screen is usable only while its panel id is among the active views.
        psMultiViewScreen.setEnabled(_prefs.getUserActiveViews().contains(pnlId));
    }
    /**
     * Builds the multi-view listener once and shares it among all slots of all four screens; it
     * stores the change itself and returns true.
     */
    private Preference.OnPreferenceChangeListener getMultiViewHandler(){
        if(multiViewHandler==null) {
            multiViewHandler=new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newVal2) {
                    PreferenceScreen psMultiView= null;
                    String newVal=null;
                    if(newVal2!=null) newVal=newVal2.toString();
                    String key_change=preference.getKey();
                    ListPreference sel=(ListPreference)preference;
                    // Only the last key character is used as the position, so this title and the
                    // parse below assume single-digit positions.
                    sel.setTitle(getString(R.string.pref02cat0601V)+" "+key_change.substring((key_change.length()-1))+": "+sel.getEntries()[sel.findIndexOfValue(newVal)]);
                    int screenNo=1;
                    int viewNo=-1;
                    // key format: <screen number>mv_val<position>
                    screenNo=Integer.parseInt(key_change.substring(0,1));
                    // Example: key "3mv_val4" gives screen 3 and array index 3.
                    viewNo= Integer.parseInt(key_change.substring((key_change.length()-1)))-1;
                    String key = null;
                    String psKey = null;
                    switch (screenNo){
                        case 1:{
                            key=getString(R.string.PKEY_MULTIVIEW1LIST);
                            psKey=getString(R.string.pref02cat0601);
                        }break;
                        case 2:{
                            key=getString(R.string.PKEY_MULTIVIEW2LIST);
                            psKey=getString(R.string.pref02cat0602);
                        }break;
                        case 3:{
                            key=getString(R.string.PKEY_MULTIVIEW3LIST);
                            psKey=getString(R.string.pref02cat0603);
                        }break;
                        case 4:{
                            key=getString(R.string.PKEY_MULTIVIEW4LIST);
                            psKey=getString(R.string.pref02cat0604);
                        }break;
                    }
                    if(key!=null && psKey!=null) {
                        // Re-reads the current list, replaces one slot and writes the whole list
                        // back, so the other slots keep their stored values.
                        String[] multiViewVal = getStringArrayWithFallbackToDefault(key);
                        multiViewVal[viewNo] = newVal;
                        setStringArray(key, multiViewVal);
                        psMultiView = (PreferenceScreen) findPreference(psKey);
                        // Rebuilds the screen summary from the new list; genSelValList then
                        // refreshes the root adapter so the summary is redrawn.
                        genSelValList(psMultiView, multiViewVal);
                        String profileSelected=_prefs.getProfileSelected();
                        // Only when this profile is the selected one are the running panels of
                        // that screen reset to show the change.
                        if(profileSelected.equalsIgnoreCase(profileName)){
                            GPSLoggerCore.getInstance().resetAllMultiViewPanels(screenNo);
                        }
                    }
                    return true;
                }
                private void genSelValList(PreferenceScreen psMultiViewScreen,String[] multiViewVal){
                    String[] multiViewEntries= getResources().getStringArray(R.array.multiViewE);
                    ArrayList<String> selvals=new ArrayList<String>();
                    for(int i=0;i<multiViewVal.length;i++){
                        if((multiViewVal.length>i) && multiViewVal[i]!=null && !multiViewVal[i].equals("-1")) {
                            selvals.add(multiViewEntries[Integer.parseInt(multiViewVal[i])]);
                        }
                    }
                    psMultiViewScreen.setSummary(getString(R.string.pref02cat060xS)+" "+selvals.toString());

                    // Notifying the root adapter makes the list redraw the nested screen's row
                    // with its new summary.
                    BaseAdapter ba=(BaseAdapter)getPreferenceScreen().getRootAdapter();
                    ba.notifyDataSetChanged();
                }
            };
        }
        return multiViewHandler;
    }

    /**
     * Fills a Di2 gear list with its built-in sets plus the user's custom ones, then shows the
     * stored value and its summary. Keys other than the two gear keys keep their XML entries.
     */
    private void initGears(Preference.OnPreferenceChangeListener listener, int prefKey, int prefKeyVal){
        ListPreference pref;
        pref=(ListPreference)findPreference(getString(prefKey));
        if(pref!=null) {
            if (prefKey == R.string.PKEY_DI2FRONTGEARS) {
                List<String> tabViewEntries2 = new ArrayList<>();
                List<String> tabViewValues2 = new ArrayList<>();
                tabViewEntries2.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Entries)));
                tabViewValues2.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Vals)));
                ArrayList<String> customCrankSets = _prefs.getDi2CustomCranksets();
                if(customCrankSets!=null && customCrankSets.size()>0) {
                    for (String s : customCrankSets) {
                        // Each custom set's teeth are stored under a name-based key; the label
                        // reverses that order, so ["50","34"] is shown as "<name> [34, 50]" while
                        // the value is just the name.
                        String[] chainRings=_prefs.getStringArray("Di2CustomCrankset_" + s);
                        List tmp = Arrays.asList(chainRings);
                        Collections.reverse(tmp);
                        tabViewEntries2.add(s+" "+tmp.toString());
                        tabViewValues2.add(s);
                    }
                }
                pref.setEntries(tabViewEntries2.toArray(new CharSequence[tabViewEntries2.size()]));
                pref.setEntryValues(tabViewValues2.toArray(new CharSequence[tabViewValues2.size()]));
            } else if (prefKey == R.string.PKEY_DI2REARGEARS) {
                List<String> tabViewEntries2 = new ArrayList<>();
                List<String> tabViewValues2 = new ArrayList<>();
                tabViewEntries2.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Entries)));
                tabViewValues2.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Vals)));
                ArrayList<String> customCassettes = _prefs.getDi2CustomCassettes();
                if(customCassettes!=null && customCassettes.size()>0) {
                    for (String s : customCassettes) {
                        String[] cassette = _prefs.getStringArray("Di2CustomCassette_"+s);
                        List tmp=Arrays.asList(cassette);
                        Collections.reverse(tmp);
                        tabViewEntries2.add(s+" "+tmp.toString());
                        tabViewValues2.add(s);
                    }
                }
                pref.setEntries(tabViewEntries2.toArray(new CharSequence[tabViewEntries2.size()]));
                pref.setEntryValues(tabViewValues2.toArray(new CharSequence[tabViewValues2.size()]));
            }
            // findIndexOfValue gives -1 when the stored value is not among the entries, which
            // throws here; the summary is then left unchanged.
            try {
                pref.setSummary(String.format(getString(R.string.pref02cat30xxS), pref.getEntries()[pref.findIndexOfValue(getStringWithFallbackToDefaultProfile(prefKey, prefKeyVal))]));
            }catch (IndexOutOfBoundsException e){}
            // The stored value is applied after the entry list has been replaced, so it is matched
            // against the full list, custom sets included.
            pref.setValue(getStringWithFallbackToDefaultProfile(prefKey,prefKeyVal));
            pref.setOnPreferenceChangeListener(listener);
            pref.setPersistent(true);
        }
    }

    /**
     * Builds, once, the listener shared by most preferences on this screen. It picks a branch by
     * the preference key, rewrites the summary or the enabled state of dependent options, and
     * always returns true so the new value is stored. Some changes also start a throttled GPS
     * re-init.
     */
    private Preference.OnPreferenceChangeListener getSummaryUpdater(){
        if(summaryUpdater==null) {
            summaryUpdater = new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newVal2) {
                    // The framework passes either a Boolean or a String; toString gives
                    // "true"/"false" for switches and the chosen value for lists.
                    String newVal = newVal2.toString();
                    String key=preference.getKey();
                    if(key.equals(getText(R.string.PKEY_FONT_SIZE))){
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref02cat0101S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getText(R.string.PKEY_DIMENSION_FORMAT))){
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref02cat0102S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                        if(newVal.equals("0")){
                            findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408T);
                        }else {
                            findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408Tb);
                        }
                        // Changing units resets the localizer in Preferences.
                        _prefs.resetLocalizer();
                    }else if(key.equals(getText(R.string.PKEY_STARTVIEW))){
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref02cat0201S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getText(R.string.PKEY_SUBVIEW01))){
                        ListPreference pref=(ListPreference)preference;
                        int minx=pref.findIndexOfValue(newVal);
                        // Position 0 is the "none" entry put in front in generateStartViewLists
                        // and -1 means not found; both give the "off" summary.
                        if(minx>0) {
                            pref.setSummary(String.format(getString(R.string.pref02cat0202S), pref.getEntries()[minx]));
                        } else
                            pref.setSummary(getString(R.string.pref02cat0202Soff));
                    }else if(key.equals(getText(R.string.PKEY_SUBVIEW02))){
                        ListPreference pref=(ListPreference)preference;
                        int minx=pref.findIndexOfValue(newVal);
                        if(minx>0) {
                            pref.setSummary(String.format(getString(R.string.pref02cat0203S), pref.getEntries()[minx]));
                        } else
                            pref.setSummary(getString(R.string.pref02cat0203Soff));
                    }else if(key.equals(getText(R.string.PKEY_NAVIGATIONPROFILE))){
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref02cat0421S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getString(R.string.PKEY_MAXHR))){
                        try {
                            // A value that is not a whole number leaves the summary unchanged; the
                            // value is still accepted.
                            findPreference(getString(R.string.PKEY_MAXHR)).setSummary(String.format(getString(R.string.pref02cat0417Sum), Integer.parseInt(newVal)));
                        }catch (NumberFormatException e){
                        }
                    }else if(key.equals(getString(R.string.PKEY_STATUS16_HRINPERCENT))){
                        findPreference(getString(R.string.PKEY_MAXHR)).setEnabled(newVal.startsWith("t"));
                    }else if(key.equals(getString(R.string.PKEY_KEEPBACKLIGHTON))){
                        // Keeping the backlight on all the time makes the distance and time limits
                        // pointless, so they are disabled while it is on.
                        if(newVal.toLowerCase().startsWith("t")){
                            findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(false);
                            findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(false);
                        }else{
                            findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(true);
                            findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(true);
                        }
                    }else if(key.equals("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE")){
                        // The entered number is given to SettingsUtils with the unit setting; the
                        // result is written under PKEY_WPBACKLIGHTONDISTANCE through
                        // quickDelegate, which uses this profile's file.
                        SettingsUtils.setFeetOrMeterValue(_prefs.getDimensions(), R.string.PKEY_WPBACKLIGHTONDISTANCE, newVal,quickDelegate);
                        String S_L1= String.format(getString(R.string.pref05cat0301Sa), newVal+_prefs.getLocalizer().getAltUnit());
                        preference.setSummary(String.format(getText(R.string.pref05cat0301S).toString()+"%n"+S_L1));
                    }else if(key.equals(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME))){
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref05cat0302S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getText(R.string.PKEY_SHARELOC_TIMEPERIOD))){
                        // "-1" is the disabled period; the Tasker preference can be missing when
                        // its category was removed in onCreate.
                        boolean shareLocEnabled = !newVal.equals("-1");
                        findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME)).setEnabled(shareLocEnabled);
                        Preference taskerPref=findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                        if(taskerPref!=null) taskerPref.setEnabled(shareLocEnabled);
                        ListPreference pref=(ListPreference)preference;
                        pref.setSummary(String.format(getString(R.string.pref08cat0201S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getString(R.string.PKEY_SHARELOC_STARTTIME))){
                        ListPreference pref=(ListPreference)preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0203S),pref.getEntries()[pref.findIndexOfValue(newVal)]));
                    }else if(key.equals(getString(R.string.PKEY_SHARELOC_TASKERTASK))){
                        ListPreference pref=(ListPreference)preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0401S),pref.getEntries()[pref.findIndexOfValue(newVal)]));

                    }else{
                        // The NMEA switch skips this chain and goes straight to the GPS re-init
                        // below.
                        if(!key.equals(getText(R.string.PKEY_SAVENMEA))){
                            if(key.equals(getText(R.string.PKEY_TRUNCATELOWSPEED))){
                                ListPreference pref=(ListPreference)preference;
                                int index=pref.findIndexOfValue(newVal);
                                CharSequence entry=pref.getEntries()[index];
                                String str1=getText(R.string.pref01cat04truncateS).toString();
                                String str2=String.format(getText(R.string.pref01cat04truncateSa).toString(),entry);
                                pref.setSummary(String.format(str1+"%n"+str2));
                                // Summary-only changes return early and do not restart GPS.
                                return true;
                            }else if(key.equals(getText(R.string.PKEY_SCANBTLEUUID))){
                                if(newVal.equalsIgnoreCase("true")){
                                    Set<String> activeViews=_prefs.getUserActiveViews();
                                    // Turning on the BLE UUID scan adds view 21 to the app-wide
                                    // active views; turning it off leaves the views as they are.
                                    if(!activeViews.contains("21")){
                                        activeViews.add("21");
                                        _prefs.setUserActiveViews(activeViews);
                                    }
                                }
                                return true;
                            }else if(key.equals(getText(R.string.PKEY_NEEDGPS))){
                                // Same six options as in onCreate, toggled together; this branch
                                // then continues to the GPS re-init.
                                boolean isChk=newVal.equalsIgnoreCase("true");
                                saveNmea.setEnabled(isChk);
                                overwriteGpsSpeed.setEnabled(isChk);
                                calcAvgMedSpeed.setEnabled(isChk);
                                updateInterval.setEnabled(isChk);
                                smooth.setEnabled(isChk);
                                truncateLowSpeed.setEnabled(isChk);
                            }else if(key.equals(getText(R.string.PKEY_BAROMETERSENSORENABLED))){
                                boolean enabled=newVal.equalsIgnoreCase("true");
                                findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER)).setEnabled(enabled);
                                findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH)).setEnabled(enabled);
                                findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED)).setEnabled(enabled);
                                Set<String> activeViews=_prefs.getUserActiveViews();
                                // Turning the barometer on adds view 14 to the active views,
                                // unless it is already there.
                                if(enabled && !activeViews.contains("14")){
                                    activeViews.add("14");
                                    _prefs.setUserActiveViews(activeViews);
                                }
                            }else if(key.equals(getText(R.string.PKEY_MAGNETICSENSORENABLED))) {
                                findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED)).setEnabled(newVal.equalsIgnoreCase("true"));
                            }else if(key.equals(getText(R.string.PKEY_MAGNETICSENSORSPEED))) {
                                ListPreference pref=(ListPreference)preference;
                                int index=pref.findIndexOfValue(newVal);
                                CharSequence entry=pref.getEntries()[index];
                                pref.setSummary(String.format(getText(R.string.pref01cat0002S).toString(),entry));
                            }else if(key.equals(getText(R.string.PKEY_BAROMETERSENSORSPEED))) {
                                ListPreference pref=(ListPreference)preference;
                                int index=pref.findIndexOfValue(newVal);
                                CharSequence entry=pref.getEntries()[index];
                                pref.setSummary(String.format(getText(R.string.pref01cat0002S).toString(),entry));
                            }else if(key.equals(getText(R.string.PKEY_SAMPLE_INTERVAL))){
                                ListPreference pref=(ListPreference)preference;
                                int index=pref.findIndexOfValue(newVal);
                                CharSequence entry=pref.getEntries()[index];
                                pref.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS),entry));
                            }else if(key.equals(getText(R.string.PKEY_AUTOPAUSE))) {
                                boolean autop=newVal.toLowerCase().startsWith("t");
                                findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_ON)).setEnabled(autop);
                                findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF)).setEnabled(autop);
                                return true;
                            }else if(key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_ON))){
                                ListPreference pref=(ListPreference)preference;
                                String val=newVal;
                                int index=pref.findIndexOfValue(val);
                                CharSequence entry=pref.getEntries()[index];
                                String str2=getString(R.string.pref01cat04autoPauseCountSa);
                                str2=String.format(str2,entry);
                                pref.setSummary(String.format(getString(R.string.pref01cat04autoPauseCountOnS)+"%n"+str2));
                                return true;
                            }else if(key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF))){
                                ListPreference pref=(ListPreference)preference;
                                String val=newVal;
                                int index=pref.findIndexOfValue(val);
                                CharSequence entry=pref.getEntries()[index];
                                String str2=getString(R.string.pref01cat04autoPauseCountSa);
                                str2=String.format(str2,entry);
                                pref.setSummary(String.format(getString(R.string.pref01cat04autoPauseCountOffS)+"%n"+str2));
                                return true;
                            }else if(key.equals(getText(R.string.PKEY_PATHSMOOTHING))){
                                ListPreference pref=(ListPreference)preference;
                                String val=newVal;
                                int index=pref.findIndexOfValue(val);
                                CharSequence entry=pref.getEntries()[index];
                                String sT=String.format(getString(R.string.pref01cat01smoothS),entry) ;
                                String sI=getString(R.string.pref01cat01smoothSinfo);
                                pref.setSummary(String.format(sI+"%n"+sT));
                                return true;
                            }else{
                                return true;
                            }
                        }
                        // re-init GPS for the active profile, at most once every 5 seconds
                        long ts = System.currentTimeMillis();
                        // Example: changes at t and t+3000 ms restart GPS once; a change after
                        // t+5000 ms restarts it again. Changes to profiles other than the selected
                        // one never restart it.
                        if(ts > (initTs + 5000) && _prefs.getProfileSelected().equalsIgnoreCase(profileName)) {
                            initTs = ts;
                            GPSLoggerCore.getInstance().callGpsReInit();
                        }
                    }
                    return true;
                }
            };
        }
        return summaryUpdater;
    }

    /**
     * Removes the key from the profile file when it is stored there; otherwise removes it from the
     * app-wide settings, matching where getStringWithFallbackToDefaultProfile would have read it.
     */
    public void getRemoveStringWithFallbackToDefaultProfile(int key) {
        String dkey = getBaseContext().getText(key).toString();
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp.contains(dkey)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(dkey);
            editor.commit();
        } else {
            _prefs.removePrefKey(dkey);
        }
    }

    /**
     * Resolves both resource ids to strings, then reads the profile file if it has the key, else
     * the app-wide settings, with the resource default in both cases.
     */
    public String getStringWithFallbackToDefaultProfile(int key, int defaultVal) {
        String dkey = getBaseContext().getText(key).toString();
        String dval = getBaseContext().getText(defaultVal).toString();
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp.contains(dkey)) {
            return sp.getString(dkey, dval);
        } else {
            return _prefs.getString(dkey, dval);
        }
    }

    /**
     * Accepts a value stored either as a string or as an int. Example: a stored "185" returns 185;
     * a stored non-number such as "x" falls through to the parsed default.
     */
    public int getInt(int key, int defaultVal){
        String dkey=getBaseContext().getText(key).toString();
        String dval=getBaseContext().getText(defaultVal).toString();
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        if(sp.contains(dkey)) {
            try {
                String vS=sp.getString(dkey,dval);
                try{
                    return Integer.parseInt(vS);
                }catch (NumberFormatException e){
                    //ignore
                }
            }catch (ClassCastException e){
                // getString throws ClassCastException when the value was stored as an int, so the
                // int is read directly with the parsed default.
                int vI=Integer.parseInt(dval);
                return sp.getInt(dkey,vI);
            }
        }
        return Integer.parseInt(dval);
    }


    private boolean contains(String key){
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        return sp.contains(key);
    }

    /**
     * Lists are stored as one comma-joined string. When the profile file has the key but its value
     * is null, this returns null and does not fall back.
     */
    private String[] getStringArrayWithFallbackToDefault(String key){
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        if(sp.contains(key)) {
            String s=sp.getString(key,null);
            if(s!=null) {
                // String.split drops trailing empty parts, so "3,," yields a one-element array.
                String[] ret = s.split(",");
                return ret;
            }
            return null;
        }else{
            return _prefs.getStringArray(key);
        }
    }

    /**
     * Joins with commas and no trailing separator: ["3","-1","5"] becomes "3,-1,5", the form split
     * back by getStringArrayWithFallbackToDefault.
     */
    private void setStringArray(String key,String[] val){
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        int _splitSize=val.length;
        StringBuffer buf=new StringBuffer();
        int i = 0;
        while (i < _splitSize) {
            buf.append(val[i]);
            if(++i < _splitSize){
                buf.append(',');
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, buf.toString());
        editor.commit();
    }

    /**
     * Returns an empty list both when the key is absent and when it holds no set; callers use
     * contains to tell these cases apart.
     */
    private ArrayList<String> getList(String key){
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        if(sp.contains(key)) {
            Set<String> s = sp.getStringSet(key, null);
            if (s != null) {
                return new ArrayList<String>(s);
            }
        }
        return new ArrayList<>();
    }

    private void setList(String key, ArrayList<String> list){
        SharedPreferences sp=getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // Stored as a set, so duplicates collapse and the order is not kept.
        editor.putStringSet(key, new HashSet<>(list));
        editor.commit();
    }

    /**
     * Only the preference manager's default-name lookup sees the suffixed name, giving a name like
     * "<package>.sub.myride". All other callers get the real package name.
     */
    @Override
    public String getPackageName() {
        if(isGetDefaultSharedPrefNameCallFromPreferneceManager()){
            if(mProfilePrefFileId.equalsIgnoreCase("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")) {
                return super.getPackageName();
            }else{
                return super.getPackageName() + ".sub." + mProfilePrefFileId;
            }
        }
        return super.getPackageName();
    }

    /**
     * Walks the current call stack and reports whether any frame's method name contains
     * getdefaultsharedpreferencesname, ignoring case.
     */
    private boolean isGetDefaultSharedPrefNameCallFromPreferneceManager(){
        StackTraceElement[] frames=Thread.currentThread().getStackTrace();
        for(StackTraceElement e:frames){
            String from=e.getMethodName().toLowerCase();
            if(from.contains("getdefaultsharedpreferencesname")){
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only letters and digits and lowercases them: "My Ride #2" becomes "myride2". Null or
     * empty input is returned as it is.
     */
    public static String trimInvalidChars(String profile){
        if(profile!=null && profile.length()>0) {
            StringBuilder sb = new StringBuilder();
            for(int i=0,max=profile.length();i<max;i++){
                char c=profile.charAt(i);
                if(Character.isLetterOrDigit(c))sb.append(c);
            }
            return sb.toString().toLowerCase();
        }
        return profile;
    }

    private void genAntDeviceList(Preferences prefs){
        ArrayList<String> availAntDevices=prefs.getDEFAULT_AntPlusDeviceList();
        availAntDevices.addAll(prefs.getDEFAULT_BluetoothLeDeviceList());
        ArrayList<String> currentlyActive;
        boolean isDefaultProfile=mProfilePrefFileId.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5");
        if(isDefaultProfile){
            // The default profile keeps its choices under the "Active" keys; other profiles use
            // the plain list keys, both in their own preference file.
            currentlyActive=getList("antPlusActiveDeviceList");
            currentlyActive.addAll(getList("bluetoothLeActiveDeviceList"));
        }else{
            currentlyActive=getList("antPlusDeviceList");
            currentlyActive.addAll(getList("bluetoothLeDeviceList"));
        }
        // When neither key has ever been stored, every available device counts as active, so a
        // fresh profile shows all rows checked.
        if(currentlyActive.size()==0 && !contains(isDefaultProfile ? "antPlusActiveDeviceList" : "antPlusDeviceList") && !contains(isDefaultProfile ? "bluetoothLeActiveDeviceList" : "bluetoothLeDeviceList")){
            currentlyActive=availAntDevices;
        }
        PreferenceCategory pc2=antDeviceList;
        int i=0;
        for(String s:availAntDevices){
            ItemWithButtonPreference iwb=new ItemWithButtonPreference(this);
            iwb.setLayoutResource(R.layout.pref18sensoritem2);
            iwb.setId(ANTITEMVIEWIDADDON+i);
            // The descriptor is kept as the row tag; pref18check reads it back to know which
            // device was toggled.
            iwb.setTag(s);
            String[] ms=s.split("@µ@");
            String title=ms[3];
            int subT=-1;
            // The type picks a code that selects the title prefix below; unknown types keep code
            // -1 and get no prefix.
            switch (ms[0]){
                case "AntPlusHeartRatePcc":{
                    subT=8;
                }break;
                case "AntPlusBikeCadencePcc":{
                    subT=7;
                }break;
                case "AntPlusBikeSpeedDistancePcc":{
                    subT=9;
                }break;
                case "AntPlusBikeShiftPcc":{
                    subT=2;
                }break;
                case "BluetoothHeartRate":{
                    subT=3;
                }break;
                case "BluetoothBikeCadence":{
                    subT=0;
                }break;
                case "BluetoothBikePower":{
                    subT=4;
                }break;
                case "BluetoothDi2":{
                    subT=5;
                }break;
                case "BluetoothRower":{
                    subT=6;
                }break;
                case "BluetoothTreadmill":{
                    subT=1;
                }
            }
            switch (subT){
                case (3):{
                    title="[❤] "+title;
                }break;
                case (8):{
                    title="[❤ ANT+] "+title;
                }break;
                case (7):{
                    title="[🚴 ANT+] "+title;
                }break;
                case (9):{
                    title="[SPEED ANT+] "+title;
                }break;
                case (2):{
                    title="[⚙ ANT+] "+title;
                }break;
                case (0):{
                    title="[🚴] "+title;
                }break;
                case (4):{
                    title="[⚡] "+title;
                }break;
                case (5):{
                    title=getString(R.string.btleantpDi2)+" "+title;
                }break;
                case (6):{
                    title=getString(R.string.btleantpRower)+" "+title;
                }break;
                case (1):{
                    title=getString(R.string.btleantpTreadmill)+" "+title;
                }break;
            }
            iwb.setTitleText(title);
            boolean isAntPreferred=false;
            try {
                // A malformed flag simply leaves the device not preferred.
                isAntPreferred=Boolean.parseBoolean(ms[2]);
            }catch (Throwable thr){
            }
            if(isAntPreferred) {
                iwb.setDescText("ID:" + ms[1] + " [Preferred]");
            }else{
                iwb.setDescText("ID:" + ms[1]);
            }
            boolean checked=currentlyActive.contains(s);
            iwb.setChecked(checked);
            pc2.addPreference(iwb);
            i++;
        }
    }

    /**
     * Handles a click on a device row: reads this profile's ANT+ and BLE lists (with the same
     * all-devices fallback as genAntDeviceList), adds or removes the device, stores the lists and
     * rebuilds the rows.
     */
    public void pref18check(View view){
        ArrayList<String> antPlusDeviceList2;
        ArrayList<String> bluetoothLeDeviceList2;
        if(mProfilePrefFileId.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")){
            antPlusDeviceList2=getList("antPlusActiveDeviceList");
            // An absent key means the profile never stored a choice, so it starts from all known
            // devices, matching the rows shown as checked.
            if(antPlusDeviceList2.size()==0 && !contains("antPlusActiveDeviceList")){
                antPlusDeviceList2=_prefs.getDEFAULT_AntPlusDeviceList();
            }
            bluetoothLeDeviceList2=getList("bluetoothLeActiveDeviceList");
            if(bluetoothLeDeviceList2.size()==0 && !contains("bluetoothLeActiveDeviceList")){
                bluetoothLeDeviceList2=_prefs.getDEFAULT_BluetoothLeDeviceList();
            }
        }else{
            antPlusDeviceList2=getList("antPlusDeviceList");
            if(antPlusDeviceList2.size()==0 && !contains("antPlusDeviceList")){
                antPlusDeviceList2=_prefs.getDEFAULT_AntPlusDeviceList();
            }
            bluetoothLeDeviceList2=getList("bluetoothLeDeviceList");
            if(bluetoothLeDeviceList2.size()==0 && !contains("bluetoothLeDeviceList")){
                bluetoothLeDeviceList2=_prefs.getDEFAULT_BluetoothLeDeviceList();
            }
        }
        boolean checked;
        // Views other than a CheckBox count as a check, not an uncheck.
        if (view instanceof CheckBox) {
            checked = ((CheckBox) view).isChecked();
        } else {
            checked = true;
        }
        Object tag=view.getTag();
        String selDevice=null;
        if(tag!=null && tag instanceof String){
            selDevice=(String)tag;
        }
        if(selDevice!=null) {
            String[] sels=selDevice.split("@µ@");
            if (checked) {
                Boolean isAntPreferred=null;
                // The type decides which list gets the device; unknown types add nothing. A device
                // already in the list is added again, but setList stores a set, so it is kept
                // once.
                switch (sels[0]) {
                    case "AntPlusHeartRatePcc":
                    case "AntPlusBikeCadencePcc":
                    case "AntPlusBikeShiftPcc":
                    case "AntPlusBikeSpeedDistancePcc":{
                        isAntPreferred=true;
                    }break;
                    case "BluetoothHeartRate":
                    case "BluetoothBikeCadence":
                    case "BluetoothTreadmill":
                    case "BluetoothBikePower":
                    case "BluetoothDi2":
                    case "BluetoothRower":{
                        isAntPreferred=false;
                    }
                }
                if(isAntPreferred != null){
                    if(isAntPreferred){
                        antPlusDeviceList2.add(selDevice);
                    }else{
                        bluetoothLeDeviceList2.add(selDevice);
                    }
                }
            }else{
                String str=_prefs.getProfileSelected();
                // The selected profile is turned into a file id in the same way as onCreate, so it
                // can be compared with this screen's file id.
                String activProfile=str.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5") ? str : trimInvalidChars(str);
                if (activProfile.equalsIgnoreCase(mProfilePrefFileId)){
                    String deviceType=sels[1];
                    int subT=-1;
                    // Only when this is the running profile is the device marked unavailable and
                    // the logger told of the disconnect. The type gets its own code here;
                    // AntPlusBikeShiftPcc has no case, so unchecking it only removes it from the
                    // lists.
                    switch (sels[0]){
                        case "AntPlusHeartRatePcc":{
                            subT=0;
                        }break;
                        case "AntPlusBikeCadencePcc":{
                            subT=1;
                        }break;
                        case "AntPlusBikeSpeedDistancePcc":{
                            subT=2;
                        }break;
                        case "BluetoothHeartRate":{
                            subT=3;
                        }break;
                        case "BluetoothBikeCadence":{
                            subT=4;
                        }break;
                        case "BluetoothBikePower":{
                            subT=6;
                        }break;
                        case "BluetoothDi2":{
                            subT=5;
                        }break;
                        case "BluetoothRower":{
                            subT=8;
                        }break;
                        case "BluetoothTreadmill":{
                            subT=7;
                        }
                    }
                    if(subT != -1) {
                        switch (subT) {
                            case (0):
                            case (1):
                            case (2): {
                                try {
                                    // ANT+ device ids are numeric; a non-numeric id is skipped
                                    // silently.
                                    ANTorBTLEDeviceStatusContainer.setAntDataAvail(Integer.parseInt(deviceType), false, -1);
                                }catch (Exception e){ ; }
                            }
                            break;
                            case (3):
                            case (4):
                            case (5):
                            case (6):
                            case (7):
                            case (8): {
                                // BLE devices are keyed by the hash code of their id string.
                                ANTorBTLEDeviceStatusContainer.setAntDataAvail(deviceType.hashCode(), false, -1);
                            }
                            break;
                        }
                        GPSLoggerCore.getInstance().notifyAntOrBtDeviceConnectOrDisconnect(subT, false);
                    }
                }
                // The device is removed from both lists, so it does not matter which list it was
                // in.
                antPlusDeviceList2.remove(selDevice);
                bluetoothLeDeviceList2.remove(selDevice);
            }
            if(mProfilePrefFileId.equals("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")){
                setList("antPlusActiveDeviceList",antPlusDeviceList2);
                setList("bluetoothLeActiveDeviceList", bluetoothLeDeviceList2);
            }else{
                setList("antPlusDeviceList", antPlusDeviceList2);
                setList("bluetoothLeDeviceList", bluetoothLeDeviceList2);
            }
            // The rows are rebuilt from the stored lists so the check marks show what was actually
            // saved.
            antDeviceList.removeAll();
            genAntDeviceList(_prefs);
            long ts = System.currentTimeMillis();
            // Same 5 second throttle and selected-profile check as the summary updater.
            if(ts > (initTs + 5000) && _prefs.getProfileSelected().equalsIgnoreCase(profileName)) {
              initTs = ts;
              GPSLoggerCore.getInstance().callGpsReInit();
            }
        }
    }

    /**
     * ValueProvider that reads and writes strings in the preference manager's current file, so
     * SettingsUtils works on this profile's values; resource ids are resolved through the given
     * context.
     */
    private class QuickDele implements SettingsUtils.ValueProvider{

        private Context context=null;
        private PreferenceManager preferenceManager=null;

        public QuickDele(Context context, PreferenceManager preferenceManager){
            this.context=context;
            this.preferenceManager=preferenceManager;
        }

        @Override
        public String getString(int key, int defaultV) {
            SharedPreferences sp=preferenceManager.getSharedPreferences();
            return sp.getString(context.getString(key), context.getString(defaultV));
        }

        @Override
        public void setString(int key, String value) {
            SharedPreferences sp=preferenceManager.getSharedPreferences();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(context.getString(key),value);
            // commit writes at once, so a following read through getString sees the new value.
            editor.commit();
        }
    }
}
