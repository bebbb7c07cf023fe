package com.ixvolor.gpslogger;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.TextLineViewProvider;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import com.ixvolor.gpslogger.io.HomeAssistantGateway;
import com.ixvolor.gpslogger.io.IOUtils;
import java.util.Arrays;

/**
 * PreferenceActivity and the android.preference classes are deprecated platform APIs, so those
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings({"deprecation", "UnusedReturnValue"})
public class SettingsActivity extends PreferenceActivity {

    public static class TxtFrag extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

    }

    public static class Frag15 extends TxtFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Entries are shown in list order. Plain strings are text lines, "---" entries are
            // separators, Object[] entries carry a text with flags, and the integer is a drawable
            // resource id.
            return TextLineViewProvider.getView(getActivity(), Arrays.asList(
                    new Object[]{_act.getText(R.string.app_name) + " " + BaseApp.appVersion + " " +_act.getText(R.string.app_copy), false, true},
                    _act.getString(R.string.aboutL1),
                    "---",
                    new Object[]{_act.getString(R.string.aboutL2a), true},
                    new Object[]{_act.getString(R.string.aboutL2b), true},
                    "---",
                    new Object[]{_act.getString(R.string.aboutCreditT), false, true},
                    _act.getString(R.string.aboutL3),
                    new Object[]{_act.getString(R.string.aboutL4), true},
                    new Object[]{_act.getString(R.string.aboutL5), true},
                    new Object[]{_act.getString(R.string.aboutL6), true},
                    "---",
                    R.drawable.ic_api_logo_cptblwith_strava_horiz_white,
                    "---",
                    new Object[]{_act.getString(R.string.disclaimerT), false, true},
                    _act.getString(R.string.disclaimerL1),
                    _act.getString(R.string.disclaimerL2),
                    _act.getString(R.string.disclaimerL3),
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licT), false, true},
                    "---",
                    "---",
                    _act.getString(R.string.licL1a),
                    "---",
                    new Object[]{_act.getString(R.string.licL1b), true},
                    "---",
                    "---",
                    _act.getString(R.string.licL1c),
                    "---",
                    new Object[]{_act.getString(R.string.licL1d), true},
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licL2a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL2b), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL3a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL3b), true},
                    "---",
                    "---",
                    _act.getString(R.string.licL4a),
                    "---",
                    _act.getString(R.string.licL4b),
                    "---",
                    "---",

                    new Object[]{_act.getString(R.string.licL5a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL5b), true},
                    "---",
                    "---",
                    new Object[]{_act.getString(R.string.licL6a), true},
                    "---",
                    new Object[]{_act.getString(R.string.licL6b), true}
            ));
        }
    }

    public static class Frag13 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://www.app-vendor.example", null);
        }
    }

    public static class Frag12 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://forum.app-vendor.example/discussions", null);
        }
    }

    public static class Frag11 extends WebFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return createWebContainer("https://www.app-vendor.example/gpsl/manual.html", null);
        }
    }

    public static class Frag10 extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    public static class Frag09 extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                // Any failure while building the screen is logged and swallowed, so the screen may
                // open partly filled or empty.
                addPreferencesFromResource(R.xml.p009_updateinfo);
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }
    }

    public static class Settings25RowingMachine extends BaseFrag {
        private String selValue = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p025_rowingmachine);

                ListPreference simPath = (ListPreference)(findPreference(getText(R.string.PKEY_ROWINGSIM_SIMPATH)));
                simPath.setOnPreferenceChangeListener((preference, newValue) -> {
                    // selValue holds the path last seen. Only a real change drops the stored
                    // "LAST-ROWSIM-PATHID", so a path id from one sim path is not reused with
                    // another.
                    if(!selValue.equals(newValue)) {
                        _prefs.removePrefKey("LAST-ROWSIM-PATHID");
                        selValue = newValue.toString();
                    }
                    return true;
                });
                // Assigned after the listener is set. The listener only fires on a user change,
                // which comes after this line has run.
                selValue = simPath.getValue();

            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }
    }

    public static class Settings21Treadmill extends BaseFrag {
        private Localizer localizer = null;
        private int distanceFormat;
        private String unit;
        private FixedSwitchPreference enableSpeed;
        private FixedSwitchPreference simUphill;
        private EditTextPreference startSpeed;
        private FixedSwitchPreference gradeSpeedAdjust;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p021_treadmill);

                enableSpeed = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_ENABLE_SPEED)));
                enableSpeed.setOnPreferenceChangeListener(getSummaryUpdater());

                startSpeed = (EditTextPreference)(findPreference(getString(R.string.PKEY_TREADMILL_START_SPEED)));
                localizer = _prefs.getLocalizer();
                distanceFormat = _prefs.getDimensions();
                // The unit label, e.g. "in " followed by the speed unit, fills the placeholder in
                // the title and dialog title.
                unit = "in " + localizer.getDefaultSpeedUnit();
                startSpeed.setTitle(String.format(getText(R.string.pref21cat0102T).toString(), unit));
                startSpeed.setDialogTitle(String.format(getText(R.string.pref21cat0102DT).toString(), unit));
                setTextAsSpeed(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, R.string.DVAL_TREADMILL_START_SPEED, startSpeed, 2);

                final String summar = String.format(getString(R.string.pref21cat0102S), unit);
                final String sumsum = String.format(getString(R.string.pref21cat0102Sum), startSpeed.getText() + " " + localizer.getDefaultSpeedUnit());
                // The summary text is run through format so that %n becomes the platform line
                // separator, giving two summary lines.
                startSpeed.setSummary(String.format(summar + "%n" + sumsum));

                startSpeed.setOnPreferenceChangeListener(getSummaryUpdater());
                // Start speed is editable only while speed is enabled.
                startSpeed.setEnabled(enableSpeed.isChecked());

                simUphill = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_SIMUPHILL)));
                simUphill.setOnPreferenceChangeListener(getSummaryUpdater());

                FixedSwitchPreference simDownhill = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_SIMDOWNHILL)));
                // The downhill switch may be absent from this layout, so it is wired only when
                // found.
                if(simDownhill != null) simDownhill.setOnPreferenceChangeListener(getSummaryUpdater());

                gradeSpeedAdjust = (FixedSwitchPreference)(findPreference(getText(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST)));
                // Grade speed adjustment is usable only when both speed and uphill simulation are
                // on.
                gradeSpeedAdjust.setEnabled(enableSpeed.isChecked() && simUphill.isChecked());
                gradeSpeedAdjust.setOnPreferenceChangeListener(getSummaryUpdater());

                // when opened from the setup wizard, point out the relevant settings to the user
                if(_act.getIntent().getBooleanExtra("TMILL_SETTUP_WIZZ_STEP2", false)) {
                    final PreferenceScreen customPrefs = (PreferenceScreen) findPreference("tmillCustomPrefs");
                    if(customPrefs != null) {
                        // The two delays (350 ms, then 250 ms) give the preference rows time to be
                        // laid out, so their title views exist before the search runs.
                        _handler.postDelayed(()->{
                            try {
                                ViewGroup prefCatContainer = (ViewGroup)(_act.getWindow().getDecorView().getRootView());
                                if (prefCatContainer != null) {
                                    prefCatContainer.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                View[] fndEds = findViewsInContainer(prefCatContainer, new View[]{null, null});
                                                String[] hipTexts = new String[]{_act.getString(R.string.tmill_007_T1), _act.getString(R.string.tmill_007_T2)};
                                                String[] hipInfos = new String[]{_act.getString(R.string.tmill_007_Hip1), _act.getString(R.string.tmill_007_Hip2)};
                                                (new WhatsHipView.WhatsHipViewSequence(_act, prefCatContainer)).setInfos(fndEds, hipTexts, hipInfos).showNext();
                                            } catch (Exception e) {
                                            }
                                        }

                                        // Depth-first search of the view tree by title text. Slot
                                        // 0 receives the row of the first title and slot 1 the row
                                        // of the fourth. A slot stays null if its title is not on
                                        // screen.
                                        private View[] findViewsInContainer(ViewGroup group, View[] container) {
                                            final CharSequence t1 = getText(R.string.pref21cat0101T);
                                            final CharSequence t4 = getText(R.string.pref21cat0104T);

                                            for (int w = 0, len = group.getChildCount(); w < len; w++) {
                                                View v = group.getChildAt(w);
                                                if (v instanceof ViewGroup) {
                                                    findViewsInContainer((ViewGroup) v, container);
                                                } else {
                                                    if (v instanceof TextView) {
                                                        CharSequence cs = ((TextView)v).getText();
                                                        if (cs.equals(t1)) {
                                                            // The parent of the title TextView is stored, so the
                                                            // hint points at the whole row rather than the bare
                                                            // text.
                                                            container[0] = (View)(v.getParent());
                                                            // The break only ends the loop over the current
                                                            // group. Enclosing groups keep iterating after the
                                                            // recursive call returns.
                                                            if (container[1] != null) break;
                                                        } else if (cs.equals(t4)) {
                                                            container[1] = (View)(v.getParent());
                                                            if (container[0] != null) break;
                                                        }
                                                    }
                                                }
                                            }
                                            return container;
                                        }
                                    }, 250);
                                }
                            } catch (Exception e) {
                            }
                        }, 350);
                    }
                }
                // Called only after all listeners and enabled states above are in place.
                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        /**
         * Created once and shared by every preference on this screen. It dispatches on the
         * preference key.
         */
        private Preference.OnPreferenceChangeListener opcl = null;
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if(opcl == null) {
                opcl = (preference, newVal) -> {
                    final String val = (newVal != null ? newVal.toString() : null);
                    final String key = preference.getKey();
                    if(key.equals(getString(R.string.PKEY_TREADMILL_START_SPEED))) {
                        try {
                            setSpeedValue(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, val, 2.2222222222222223);
                            setTextAsSpeed(distanceFormat, R.string.PKEY_TREADMILL_START_SPEED, R.string.DVAL_TREADMILL_START_SPEED, ((EditTextPreference)preference), 2);

                            final String summar = String.format(getString(R.string.pref21cat0102S), unit);
                            final String sumsum = String.format(getString(R.string.pref21cat0102Sum), ((EditTextPreference)preference).getText() + " " + localizer.getDefaultSpeedUnit());
                            preference.setSummary(String.format(summar + "%n" + sumsum));
                            // Returning false stops the framework from storing the raw text. The
                            // value has already been stored through setSpeedValue, and
                            // setTextAsSpeed has re-read it into the field in display form.
                            return false;
                        } catch (NumberFormatException nfe) {
                            // Input that does not parse as a number skips the conversion, and
                            // returning true lets the framework store the text as typed.
                            return true;
                        }
                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_SIMDOWNHILL))) {
                        // nothing to update
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_SIMUPHILL))) {
                        // A switch's new value arrives as a Boolean, so its text is "true" or
                        // "false", and a leading "t" means on.
                        final boolean enabled = val.startsWith("t");
                        gradeSpeedAdjust.setEnabled(enabled && enableSpeed.isChecked());
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_UPHILLSPEEDADJUST))) {
                        // nothing to update
                        return true;

                    } else if (key.equals(getString(R.string.PKEY_TREADMILL_ENABLE_SPEED))) {
                        // Turning speed on is never applied directly. Returning false keeps the
                        // switch off, and it is turned on only by the confirm action once the
                        // dialog's checkbox is ticked.
                        final boolean enabled = val.startsWith("t");
                        if (enabled) {
                            // 10 dp in pixels. At a display density of 2.0 this is 20 px, giving
                            // the dialog 40 px side padding and 10 px top and bottom padding.
                            final int gpad10_8 = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, _act.getResources().getDisplayMetrics()));

                            final ScrollView sv = new ScrollView(_act);
                            sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            sv.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_INSET);

                            final LinearLayout dialogLayout = new LinearLayout(_act);
                            dialogLayout.setPadding(2 * gpad10_8, gpad10_8 / 2, 2 * gpad10_8, gpad10_8 / 2);
                            dialogLayout.setOrientation(LinearLayout.VERTICAL);

                            final TextView label = new TextView(_act);
                            label.setText(R.string.pref21cat0101CM);
                            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, 0);
                            label.setLayoutParams(lp);

                            final CheckBox enableCheck = new CheckBox(_act);
                            // Starts unticked, so the user has to tick it before confirming.
                            enableCheck.setChecked(false);
                            enableCheck.setText(R.string.pref21cat0101CC);
                            final FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp2.setMargins(gpad10_8, gpad10_8*2, gpad10_8*2, gpad10_8);
                            enableCheck.setPadding(gpad10_8, gpad10_8, 0, 0);
                            enableCheck.setLayoutParams(lp2);

                            dialogLayout.addView(label);
                            dialogLayout.addView(enableCheck);
                            sv.addView(dialogLayout);

                            final boolean fenabled = enabled;
                            GenericConfirm.getInstance().Confirm(_act,
                                    sv,
                                    _act.getString(R.string.pref21cat0101CT),
                                    null, null, null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Confirming without ticking the checkbox leaves speed
                                            // off, because the switch was already held back by
                                            // returning false.
                                            if(enableCheck.isChecked()) {
                                                enableSpeed.setChecked(true);
                                                // fenabled is always true here, since this branch
                                                // only runs when enabled was true.
                                                startSpeed.setEnabled(fenabled);
                                                // Speed is now on, so grade speed adjustment depends
                                                // only on the uphill switch.
                                                gradeSpeedAdjust.setEnabled(simUphill.isChecked());
                                            }
                                        }
                                    }, null,
                                    true, false);
                            return false;

                        } else {
                            // Turning speed off disables start speed, and grade adjustment with
                            // it, whatever the uphill switch says.
                            startSpeed.setEnabled(enabled);
                            gradeSpeedAdjust.setEnabled(enabled && simUphill.isChecked());
                            return true;
                        }
                    }
                    return true;
                };
            }
            return opcl;
        }
    }

    public static class Settings19BackupRestore extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                // The backup screen layout depends on whether the SDK 30 build or storage move
                // condition holds.
                if (IOUtils.isSDK30BuildOrMoveCompleted(_prefs)) {
                    addPreferencesFromResource(R.xml.p019_backup_sdk30);
                } else {
                    addPreferencesFromResource(R.xml.p019_backup);
                }

            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }
    }

    public static class Settings26HomeAssistant extends BaseFrag {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try{
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p026_homeassistant);

                ListPreference timePeriod = (ListPreference)(findPreference(getText(R.string.PKEY_SHARELOC_HA_TIMEPERIOD)));
                timePeriod.setOnPreferenceChangeListener(getSummaryUpdater());
                // A time period of "-1" turns location sharing off. The URL, token and permanent
                // switch are enabled only for any other value.
                boolean enablePrefs = !timePeriod.getValue().equals("-1");

                EditTextPreference token = (EditTextPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN)));
                token.setOnPreferenceChangeListener(getSummaryUpdater());
                token.setEnabled(enablePrefs);

                EditTextPreference url = (EditTextPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_URL)));
                url.setSummary(String.format(getString(R.string.pref26cat0203S), url.getText()));
                url.setOnPreferenceChangeListener(getSummaryUpdater());
                url.setEnabled(enablePrefs);

                FixedSwitchPreference removeAfterProf = (FixedSwitchPreference) (findPreference(getText(R.string.PKEY_SHARELOC_HA_PERMANENT)));
                removeAfterProf.setEnabled(enablePrefs);

                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        private Preference.OnPreferenceChangeListener opcl = null;
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if(opcl == null) {
                opcl = (preference, newVal) -> {
                    // The new value is trimmed before use, so surrounding spaces do not affect the
                    // "-1" check, the summary or the token.
                    final String val = newVal.toString().trim();
                    final String key = preference.getKey();
                    if(key.equals(getText(R.string.PKEY_SHARELOC_HA_TIMEPERIOD))) {
                        final boolean enablePrefs = !val.equals("-1");

                        Preference urlP = findPreference(getText(R.string.PKEY_SHARELOC_HA_URL));
                        urlP.setEnabled(enablePrefs);

                        Preference tokenP = findPreference(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN));
                        tokenP.setEnabled(enablePrefs);

                        Preference removeAfterProf = findPreference(getText(R.string.PKEY_SHARELOC_HA_PERMANENT));
                        removeAfterProf.setEnabled(enablePrefs);

                        ListPreference lp = (ListPreference)(preference);
                        // The summary shows the entry label that matches the chosen value, not the
                        // raw value.
                        preference.setSummary(String.format(getString(R.string.pref26cat0201S), lp.getEntries()[lp.findIndexOfValue(val)]));

                    } else if(key.equals(getText(R.string.PKEY_SHARELOC_HA_URL))) {
                        // A new URL invalidates the share URL held by the gateway before the
                        // summary is updated.
                        HomeAssistantGateway.invalidateShareUrl();
                        preference.setSummary(String.format(getString(R.string.pref26cat0203S), val));

                    } else if(key.equals(getText(R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN))) {
                        final String shareURL = _prefs.getString("HA-shareLocURL", null);
                        if((shareURL == null) || (!(shareURL.toLowerCase().startsWith("http://") || shareURL.toLowerCase().startsWith("https://")))) {
                            // The toast is posted through the handler rather than shown directly
                            // from the listener.
                            _handler.post(()-> Toast.makeText(GPSLoggerApp.getAppContext(), "NO or INVALID share URL specified", Toast.LENGTH_LONG).show());
                        } else {
                            HomeAssistantGateway.auth(val, R.string.PKEY_SHARELOC_HA_LONGTERMTOKEN);
                        }
                    }
                    // Every branch returns true, so the new value is stored even when the share
                    // URL check fails.
                    return true;
                };
            }
            return opcl;
        }
    }

}
