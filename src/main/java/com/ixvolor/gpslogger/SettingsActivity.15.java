package com.ixvolor.gpslogger;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;
import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import com.ixvolor.gpslogger.io.CopyService;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.io.IOUtilsPreApi30;
import com.ixvolor.gpslogger.io.StoreCollector;
import com.ixvolor.gpslogger.io.StoreObj;

import java.io.File;

import net.dinglisch.android.tasker.TaskerIntent;

public class SettingsActivity extends PreferenceActivity {

    //Allgemeine Einstellungen

    /**
     * Fragment zum Bearbeiten der Einstellungen 1.2.
     */
    public static class Settings01General02 extends BaseFrag {

        /**
         * Root directory of the storage currently selected; it is the copy source when the
         * selection changes. It stays null when the stored id matches neither the internal store
         * nor any external one, and then a later change starts no copy.
         */
        private File oldStorage = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {

                //Logik starten

                super.onCreate(savedInstanceState);

                //Layout addieren

                addPreferencesFromResource(R.xml.p001_general02);

                //Layout bearbeiten

                //Speicherort ändern
                final IOUtilsPreApi30 io = IOUtils.getInstance();
                // Without file system access, the storage choice is removed from the screen
                // entirely.
                ListPreference storLst = (ListPreference) findPreference(getText(R.string.PKEY_PREFSTORAGE));
                if (!BaseActivity.checkFileSystemAccessPermission(_act)) {
                    this.getPreferenceScreen().removePreference(storLst);
                } else {
                    StoreCollector stor = io.getStoreCollector();
                    String tValue = _prefs.getString(R.string.PKEY_PREFSTORAGE, R.string.DVAL_PREFSTORAGE);

                    int count = 0;
                    // Both arrays are sized by stor.size(), with the internal store at index 0 and
                    // the external stores after it. size() must therefore count the internal store
                    // plus all external ones, or the loop overruns or leaves null entries.
                    String[] entries = new String[stor.size()];
                    String[] entrValues = new String[stor.size()];
                    boolean dirFound = false;
                    String entryToShow = "";
                    entries[count] = stor.internal.display;
                    entrValues[count++] = stor.internal.id;
                    for (StoreObj so : stor.external) {
                        entries[count] = so.display;
                        entrValues[count] = so.id;
                        count++;
                        // Only external stores are matched here; the internal store is handled by
                        // the check below.
                        if (tValue.equals(so.id)) {
                            dirFound = true;
                            entryToShow = so.display;
                            oldStorage = so.root;
                        }
                    }
                    storLst.setEntries(entries);
                    storLst.setEntryValues(entrValues);

                    // An empty value or "INTERNAL" selects the internal store. Any other value
                    // that matched no external store leaves the list value unset and the summary
                    // showing an empty name.
                    if (tValue == null || tValue.length() == 0 || tValue.equals("INTERNAL")) {
                        storLst.setValue("INTERNAL");
                        entryToShow = stor.internal.display;
                        oldStorage = stor.internal.root;
                    } else if (dirFound) {
                        storLst.setValue(tValue);
                    }
                    storLst.setOnPreferenceChangeListener(this.getSummaryUpdater());
                    storLst.setSummary(String.format(this.getString(R.string.pref01cat0301S), entryToShow));
                }

                //"Clamp"-Bereich

                if (!_prefs.isInternalSubSet()) {
                    // Without the internal subset, the speed adjust and smooth options are removed
                    // from the clamp category.
                    PreferenceCategory pc = (PreferenceCategory) findPreference("clampCat");
                    Preference adj = findPreference(getText(R.string.PKEY_GPXEXPORTCLAMPSPEEDADJUST));
                    Preference sm = findPreference(getText(R.string.PKEY_GPXEXPORTCLAMPSPEEDSMOOTH));

                    pc.removePreference(adj);
                    pc.removePreference(sm);
                }

                //Nach unten scrollen, wenn per Intent angefordert
                if (_act != null && _act.getIntent().getBooleanExtra("SCROLL_TO_BOTTOM", false)) {
                    // Posted rather than run now because getView() is not yet available during
                    // onCreate. The delay of 200 ms gives the list time to be built before
                    // scrolling.
                    _handler.postDelayed(new Runnable() {

                        /**
                         * scrollt rekursiv gefundene {@link ScrollView} oder
                         * {@link ListView}-Instanzen nach unten.
                         * @param parent Elternelement, das durchsucht und gescrollt werden
                         * soll.
                         */
                        public void scrollDescendantsToBottom(ViewGroup parent) {
                            // The return ends only this recursion level. The loops of the
                            // enclosing calls go on, so later sibling branches are still searched.
                            int childCount = parent.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = parent.getChildAt(i);
                                if (child instanceof ScrollView) {
                                    // Scrollt das ScrollView ganz nach unten
                                    ((ScrollView) child).fullScroll(View.FOCUS_DOWN);
                                    return;
                                } else if (child instanceof ListView) {
                                    // Setzt die Auswahl auf das letzte Element der ListView
                                    ListView lv = ((ListView) child);
                                    // Passes the item count, which is one past the last index.
                                    lv.setSelection(lv.getAdapter().getCount());
                                    return;
                                } else if (child instanceof ViewGroup) {
                                    // Rekursiver Aufruf auf Unterkomponenten
                                    scrollDescendantsToBottom((ViewGroup) child);
                                }
                            }
                        }

                        @Override
                        public void run() {
                            // Any failure is ignored; the scroll is tried only this once.
                            try {
                                View view = getView();
                                if (view != null && view instanceof ViewGroup) {
                                    scrollDescendantsToBottom((ViewGroup) view);
                                }
                            } catch (Throwable fail) {
                            }
                        }
                    }, 200);
                }
                // Runs only when all setup above succeeded; any failure jumps to the catch and
                // skips it.
                this.checkForProfileRelevantSettings();
            } catch (Throwable tr) {
                // A failure during setup is only logged at debug level; the preferences added up
                // to that point stay on screen.
                Log.d("SettingsActivity", "" + tr.getMessage(), tr);
            }
        }

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Created lazily once and shared by all preferences of this fragment.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only the storage key is handled; changes to any other key are accepted
                        // unchanged.
                        if (preference.getKey().equals(getText(R.string.PKEY_PREFSTORAGE))) {
                            // While a move is running, the change is refused with a toast, and
                            // returning false keeps the old list value.
                            if (!_prefs.getBoolean("DATA_DIR_MOVEING_IS_RUNNING", false)) {
                                ListPreference pref = (ListPreference) preference;
                                String newId = newValue.toString();
                                // newId comes from the entry values set in onCreate, so its index
                                // is expected to be found.
                                String newName = pref.getEntries()[pref.findIndexOfValue(newId)].toString();
                                pref.setSummary(String.format(getString(R.string.pref01cat0301S), newName));
                                //Check if copy current data to new directory.
                                StoreObj newStore = IOUtils.getInstance().getStoreCollector().getStoreForId(newId);
                                // A copy starts only when both the old and the new root are known.
                                // The running flag is set before the service starts, so a second
                                // change is refused until the flag is cleared. oldStorage then
                                // moves to the new root, so the next change copies from there.
                                if (oldStorage != null && newStore != null) {
                                    _prefs.setBoolean("DATA_DIR_MOVEING_IS_RUNNING", true);
                                    Intent in = new Intent(getActivity(), CopyService.class);
                                    in.setPackage(getActivity().getPackageName());
                                    in.putExtra("oldStorage", oldStorage.getAbsolutePath());
                                    in.putExtra("newStorage", newStore.root.getAbsolutePath());
                                    getActivity().startService(in);
                                    // If the new id has no store, the summary still changes and
                                    // the change is accepted, but nothing is copied.
                                    oldStorage = newStore.root;
                                }
                            } else {
                                Toast.makeText(GPSLoggerApp.getAppContext(), R.string.pref01cat0301NotPossible, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        return true;
                    }
                };
            }
            return opcl;
        }
    }

    /**
     * Fragment zum Bearbeiten der Einstellungen 1.1.
     */
    public static class Settings01General01 extends BaseFrag {

        private String unit;
        private Localizer localizer = null;
        /**
         * Holds -1 until onCreate reads the dimension setting from the preferences.
         */
        private int needDistanceReCalc = -1;
        FixedSwitchPreference batteryOptimization = null;
        private String baroMinSpeed = null;
        private String magMinSpeed = null;
        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Re-read on every resume, because the exemption can change in system settings while this
         * screen is in the background. Below API 23 the check does not exist, so the switch shows
         * off.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (batteryOptimization != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) super._act.getSystemService(Context.POWER_SERVICE);
                    batteryOptimization.setChecked(pm.isIgnoringBatteryOptimizations(super._act.getPackageName()));
                } else {
                    batteryOptimization.setChecked(false);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {

                //Logik starten

                super.onCreate(savedInstanceState);

                //Layout addieren

                addPreferencesFromResource(R.xml.p001_general01);

                //Layout bearbeiten

                //BTLE
                FixedSwitchPreference scanLe = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_SCANBTLEUUID));
                scanLe.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // The listener is attached before the preference is removed, so removal below
                // Lollipop leaves nothing else to undo.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    PreferenceScreen scr = this.getPreferenceScreen();
                    scr.removePreference(scanLe);
                }
                batteryOptimization = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_IGNOREBATTERYOPT));
                batteryOptimization.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // isIgnoringBatteryOptimizations needs API 23. On older devices the switch is
                // cleared and removed from the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pm = (PowerManager) super._act.getSystemService(Context.POWER_SERVICE);
                    batteryOptimization.setChecked(pm.isIgnoringBatteryOptimizations(super._act.getPackageName()));
                } else {
                    batteryOptimization.setEnabled(false);
                    batteryOptimization.setChecked(false);
                    getPreferenceScreen().removePreference(batteryOptimization);
                }

                findPreference(getText(R.string.PKEY_NEEDGPS)).setOnPreferenceChangeListener(this.getSummaryUpdater());
                findPreference(getText(R.string.PKEY_SAVENMEA)).setOnPreferenceChangeListener(this.getSummaryUpdater());
                //gpsUpdateInterval
                ListPreference rate = (ListPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVAL));
                rate.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS), rate.getEntry()));
                rate.setOnPreferenceChangeListener(this.getSummaryUpdater());
                EditTextPreference rateCust = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                // The custom interval field is editable only when the chosen interval is "-1".
                rateCust.setEnabled(rate.getValue().equals("-1") && true);
                rateCust.setOnPreferenceChangeListener(this.getSummaryUpdater());
                this.setCustomUpdateIntervalSummary(rateCust, rateCust.getText());
                // While logging runs, both interval settings are locked and their summaries are
                // replaced by the no-change notice.
                if (GPSLoggerCore.getInstance().isLoggingMode()) {
                    rate.setEnabled(false);
                    rate.setSummary(R.string.pref01cat01SNoChange);
                    rateCust.setEnabled(false);
                    rateCust.setSummary(R.string.pref01cat01SNoChange);
                }

                //Magnet- und Barometersensor
                SensorManager sensorManager = (SensorManager) super._act.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                    Preference.OnPreferenceChangeListener upd = this.getSummaryUpdater();
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                    magnetPrefs.setOnPreferenceChangeListener(upd);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                    // getMinDelay() is in microseconds; integer division gives whole milliseconds,
                    // e.g. 20000 becomes "20ms". A sensor that reports 0 shows "0ms".
                    magMinSpeed = "[Min. " + getText(R.string.pref01cat0002T) + ": " + sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION).getMinDelay() / 1000 + "ms] ";
                    // The minimum-delay prefix is prepended once here; magMinSpeed is kept so the
                    // summary can be rebuilt with the same prefix.
                    magSpeed.setSummary(magMinSpeed + magSpeed.getSummary());
                    magSpeed.setOnPreferenceChangeListener(upd);
                    magSpeed.setEnabled(magnetPrefs.isChecked());
                } else {
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORENABLED));
                    magnetPrefs.setEnabled(false);
                    magnetPrefs.setSummary(R.string.notSupportedByDevice);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED));
                    magSpeed.setEnabled(false);
                    magSpeed.setSummary(R.string.notSupportedByDevice);
                }
                if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                    Preference.OnPreferenceChangeListener upd = this.getSummaryUpdater();
                    // This variable holds the barometer enable switch. The altitude-provider,
                    // auto-smooth and speed settings below are enabled only while that switch is
                    // on.
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                    magnetPrefs.setOnPreferenceChangeListener(upd);
                    FixedSwitchPreference baroPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                    baroPrefs.setEnabled(magnetPrefs.isChecked() && true);
                    FixedSwitchPreference baroAutoSm = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                    baroAutoSm.setEnabled(magnetPrefs.isChecked() && true);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                    baroMinSpeed = "[Min. " + getText(R.string.pref01cat0002T) + ": " + sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE).getMinDelay() / 1000 + "ms] ";
                    magSpeed.setSummary(baroMinSpeed + magSpeed.getSummary());
                    magSpeed.setOnPreferenceChangeListener(upd);
                    magSpeed.setEnabled(magnetPrefs.isChecked() && true);
                } else {
                    FixedSwitchPreference magnetPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORENABLED));
                    magnetPrefs.setEnabled(false);
                    magnetPrefs.setSummary(R.string.notSupportedByDevice);
                    FixedSwitchPreference baroPrefs = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER));
                    baroPrefs.setEnabled(false);
                    FixedSwitchPreference baroAutoSm = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH));
                    baroAutoSm.setEnabled(false);
                    ListPreference magSpeed = (ListPreference) findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED));
                    magSpeed.setEnabled(false);
                    magSpeed.setSummary(R.string.notSupportedByDevice);
                }

                //Distanz
                localizer = this._prefs.getLocalizer();
                needDistanceReCalc = this._prefs.getDimensions();

                EditTextPreference et;

                //<--Unit
                unit = "in " + localizer.getDefaultSpeedUnit();
                // This field is filled by setTextAsSpeed from the values under PKEY_GPSMINSPEED
                // and DVAL_GPSMINSPEED, in the unit named in its title.
                et = (EditTextPreference) this.findPreference("PREFKEYDUMMY_GPSMINSPEED");
                String title = String.format(this.getText(R.string.pref01cat04minSpeedT).toString(), unit);
                et.setTitle(title);
                et.setDialogTitle(title);
                this.setTextAsSpeed(this.needDistanceReCalc, R.string.PKEY_GPSMINSPEED, R.string.DVAL_GPSMINSPEED, et, 0);
                et.setSummary(String.format(getString(R.string.pref01cat04minSpeedS) + "%n" + String.format(getString(R.string.pref01cat04minSpeedSa), et.getText() + " " + localizer.getDefaultSpeedUnit())));
                et.setOnPreferenceChangeListener(this.getSummaryUpdater());
                ListPreference lp = (ListPreference) findPreference(getText(R.string.PKEY_PATHSMOOTHING));
                String helpW = String.format(getString(R.string.pref01cat01smoothS), lp.getEntry());
                helpW = String.format(getString(R.string.pref01cat01smoothSinfo) + "%n" + helpW);
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_TRUNCATELOWSPEED));
                helpW = String.format(this.getText(R.string.pref01cat04truncateS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04truncateSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());

                FixedSwitchPreference act = (FixedSwitchPreference) findPreference(this.getText(R.string.PKEY_AUTOPAUSE));
                act.setOnPreferenceChangeListener(this.getSummaryUpdater());
                // The auto-pause state is read once; both auto-pause count lists start enabled
                // only when auto-pause is on.
                final boolean on = act.isChecked();

                //<--autoPauseCount_ON
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_AUTOPAUSECOUNT_ON));
                helpW = String.format(this.getText(R.string.pref01cat04autoPauseCountOnS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04autoPauseCountSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp.setEnabled(on && true);

                //autoPauseCount_OFF -->
                lp = (ListPreference) this.findPreference(this.getText(R.string.PKEY_AUTOPAUSECOUNT_OFF));
                helpW = String.format(this.getText(R.string.pref01cat04autoPauseCountOnS).toString() + "%n" + String.format(this.getText(R.string.pref01cat04autoPauseCountSa).toString(), lp.getEntry()));
                lp.setSummary(helpW);
                lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
                lp.setEnabled(on && true);

                // Index 0 holds the task names and index 1 their values. With no result or fewer
                // than two names, the whole task screen is removed.
                Object[] helpO = TaskerIntent.getTaskTasksNames();
                if (helpO == null || ((String[]) helpO[0]).length < 2) {
                    PreferenceScreen scr = (PreferenceScreen) this.findPreference(this.getString(R.string
                            .pref08cat04));
                    this.getPreferenceScreen().removePreference(scr);

                } else {
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_STARTLOGGING, R.string.DVAL_TASKERTASK_STARTLOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_STOPLOGGING, R.string.DVAL_TASKERTASK_STOPLOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_PAUSELOGGING, R.string.DVAL_TASKERTASK_PAUSELOGGING);
                    this.handleTaskerTask(helpO, R.string.PKEY_TASKERTASK_UNPAUSELOGGING, R.string.DVAL_TASKERTASK_UNPAUSELOGGING);
                }
                this.checkForProfileRelevantSettings();
            } catch (Throwable tr) {
                // A failure during setup is only logged at debug level; the preferences configured
                // up to that point stay on screen and the rest keep their defaults.
                Log.d("SettingsActivity", "" + tr.getMessage(), tr);
            }
        }

        /**
         * Fills a task list with the current task names and values. A stored task that is no
         * longer offered is removed from the preferences, and the summary shows the none entry.
         */
        private void handleTaskerTask(Object[] helpO, final int prefID, final int dvalID) {
            ListPreference lp = (ListPreference) this.findPreference(this.getText(prefID));
            lp.setOnPreferenceChangeListener(this.getSummaryUpdater());
            lp.setEntries((String[]) helpO[0]);
            lp.setEntryValues((String[]) helpO[1]);
            String helpS = this._prefs.getString(prefID, dvalID);
            // With no stored task, the summary shows the none entry and the list value is left
            // unset.
            if (helpS == null) {
                lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), this.getString(R.string.noneEntry)));
            } else {
                int idx = lp.findIndexOfValue(helpS);
                if (idx > -1) {
                    lp.setValue(helpS);
                    lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), lp.getEntries()[idx]));
                } else {
                    this._prefs.removeString(prefID);
                    lp.setSummary(String.format(this.getString(R.string.pref08cat0401S), this.getString(R.string.noneEntry)));
                }
            }
        }
    }
}
