/*
 * Runs a settings screen for speech and pace-notification options. `init` looks up each preference
 * on the supplied `PreferenceManager`, fills the sound lists, writes titles and summaries in the
 * user's distance unit, and attaches one shared change listener. That listener branches on the
 * preference key: it rewrites summaries, plays the picked sound, swaps the simple and complex TTS
 * categories, and enables or disables the climb options. The distance editors use non-persistent
 * dummy keys, and their values pass through `SettingsUtils` together with this object as
 * `ValueProvider` and the real preference key. Call `init` before any change can arrive, because
 * the listener relies on the unit code, localizer, categories and climb fields that `init` fills.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;

/**
 * Implements `SettingsUtils.ValueProvider` so the `SettingsUtils` helpers can read and write
 * string values through this screen's `SharedPreferences`, using resource ids as keys.
 */
public class Settings03SpecialOptionsDelegate implements SettingsUtils.ValueProvider {
    private static final String LOG_TAG = "SetDel";
    private Context context;
    /**
     * Alternative categories for when speech is off or on; after `init` or a TTS toggle only one
     * of them is attached to the screen, and both references are kept so either can be re-added.
     */
    PreferenceCategory ttsSimple;
    PreferenceCategory ttsCompex;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    /**
     * Kept as a field because the listener enables or disables it when the navigation-info switch
     * changes.
     */
    private FixedSwitchPreference speechClimbInfoPreference;
    /**
     * Enabled only while both the navigation-info and climb-info switches are on; the listener
     * updates it.
     */
    private EditTextPreference minClimbAltPreference;
    /**
     * Follows the same enabled rule as `minClimbAltPreference`.
     */
    private ListPreference autoClimbViewPreference;

    /**
     * Localized unit name put into the editor titles, chosen once in `init` from the dimension
     * code.
     */
    private String unit;
    private Localizer localizer = null;
    /**
     * Stays -1 until `init` reads the profile; every summary switch in this class falls to its
     * metric text for -1 or any unknown code.
     */
    private int iDimensionValue = -1;

    /**
     * Created lazily by `getSummaryUpdater`, so every preference on the screen shares this single
     * instance.
     */
    private Preference.OnPreferenceChangeListener summaryUpdaterListener = null;

    /**
     * Only stores the references; no preference is looked up until `init` runs.
     */
    public Settings03SpecialOptionsDelegate(Context context,
                                            PreferenceManager preferenceManager, PreferenceScreen preferenceScreen) {
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.preferenceScreen = preferenceScreen;
    }


    /**
     * Each `findPreference` result here is cast and used directly, so every listed key must exist
     * in the loaded hierarchy, or the first call on it fails with a `NullPointerException`.
     */
    public void init() {

        Preferences prefs = Preferences.getInstance();
        localizer = prefs.getLocalizer();
        // The dimension code selects all unit texts below: 0 is meter, 1 and 3 are feet, 2 is
        // yard, and anything else is meter.
        iDimensionValue = prefs.getDimensions();

        // get the distance units
        switch (iDimensionValue) {
            case 0:
                unit = context.getText(R.string.dimensionInMeter).toString();
                break;
            case 1:
                unit = context.getText(R.string.dimensionInFeet).toString();
                break;
            case 2:
                unit = context.getText(R.string.dimensionInYard).toString();
                break;
            case 3:
                unit = context.getText(R.string.dimensionInFeet).toString();
                break;
            default:
                unit = context.getText(R.string.dimensionInMeter).toString();
                break;
        }
        // Both categories are looked up before either is removed, because a removed category can
        // no longer be found through the manager.
        ttsSimple = (PreferenceCategory) preferenceManager.findPreference(context.getString(R.string.pref03catSimple));
        ttsCompex = (PreferenceCategory) preferenceManager.findPreference(context.getString(R.string.pref03catCompex));

        FixedSwitchPreference pktts = (FixedSwitchPreference)
                preferenceManager.findPreference(
                        context.getText(R.string.PKEY_USETTS)
                );
        pktts.setOnPreferenceChangeListener(getSummaryUpdater());

        // The summary shows the currently selected entry label, formatted into the resource text.
        ListPreference prefListPaceNotifyDuration = (ListPreference) preferenceManager.findPreference(context.getString(R.string.PKEY_PACENOTIFYDURATION));
        // set summary
        String sTitle = String.format(context.getString(R.string.pref03cat0203S),
                prefListPaceNotifyDuration.getEntry());
        prefListPaceNotifyDuration.setSummary(sTitle);
        prefListPaceNotifyDuration.setOnPreferenceChangeListener(getSummaryUpdater());

        ListPreference prefListPaceNotifySound = (ListPreference) preferenceManager.findPreference(context.getString(R.string.PKEY_PACENOTIFYSOUND));

        // The list is filled before the stored value is applied, so `setValue` can match an entry
        // and `getEntry` below can resolve a label.
        SettingsUtils.fillNotificatioNList(prefListPaceNotifySound, true, null, null);
        // An empty stored value selects the first entry, if the list has any; an error from
        // `setValue` is swallowed and leaves the list as the helper filled it.
        String pref = prefs.getStringFromProfile(R.string.PKEY_PACENOTIFYSOUND, R.string.DVAL_PACENOTIFYSOUND);
        if (!TextUtils.isEmpty(pref)) {
            try {
                prefListPaceNotifySound.setValue(pref);
            } catch (Throwable e) {
            }
        } else if (prefListPaceNotifySound.getEntryValues().length > 0) {
            prefListPaceNotifySound.setValue(prefListPaceNotifySound.getEntryValues()[0].toString());
        }
        // set summary
        sTitle = String.format(context.getString(R.string.pref03cat0202S)+"%n"+String.format(context.getString(R.string.pref03cat0202Sa),
                prefListPaceNotifySound.getEntry()));
        // The two-line summary is a heading, a line break from "%n", and the selected sound label.
        prefListPaceNotifySound.setSummary(sTitle);
        prefListPaceNotifySound.setOnPreferenceChangeListener(getSummaryUpdater());

        // The listener has no branch for this key, so changes to it are accepted without any
        // summary update.
        ListPreference prefs1 = (ListPreference) preferenceManager.findPreference(context.getString(R.string.PKEY_TTS_OUTPUT_VIA));
        prefs1.setOnPreferenceChangeListener(getSummaryUpdater());


        FixedSwitchPreference pkspeech_nav_info = (FixedSwitchPreference)
                preferenceManager.findPreference(
                        context.getString(R.string.PKEY_SPEECH_NAV_INFO)
                );
        pkspeech_nav_info.setOnPreferenceChangeListener(getSummaryUpdater());

        // Both intro lists get the same setup; each is pre-selected from its own profile value or
        // the resource default.
        generateIntroList((ListPreference) preferenceManager.findPreference(
                context.getString(R.string.PKEY_SPEECH_NAVINTRO)
                ), prefs.getStringFromProfile(R.string.PKEY_SPEECH_NAVINTRO, R.string.DVAL_SPEECH_NAVINTRO)
        );
        generateIntroList((ListPreference) preferenceManager.findPreference(
                        context.getString(R.string.PKEY_SPEECH_DISTINTRO)
                ), prefs.getStringFromProfile(R.string.PKEY_SPEECH_DISTINTRO, R.string.DVAL_SPEECH_DISTINTRO)
        );

        // The editor is registered under a dummy key; the real value lives under
        // `PKEY_PACENOTIFYALT` and is converted to the display unit by the helper call below.
        EditTextPreference prefEdit = (EditTextPreference) preferenceManager.findPreference(
                "PREFKEYDUMMY_PACENOTIFYALT");
        // set title
        sTitle = String.format(context.getText(R.string.pref03cat0207T).toString(),
                unit);
        prefEdit.setTitle(sTitle);
        prefEdit.setDialogTitle(sTitle);
        // Non-persistent, so the framework never writes the dummy key; storing happens only inside
        // the listener through `SettingsUtils`.
        prefEdit.setPersistent(false);
        SettingsUtils.setEditorTextAsLocalisedValue(iDimensionValue, R.string.PKEY_PACENOTIFYALT,
                R.string.DVAL_PACENOTIFYALT, prefEdit, this);

        // The metric text is the starting value; the switch swaps in the feet text for codes 1 and
        // 3 and the yard text for code 2.
        String sSummaryText2 = context.getText(R.string.pref03cat0207Smetric).toString();
        switch (iDimensionValue) {
            default:
            case 0:
                break;
            case 1:
            case 3:
                sSummaryText2 = context.getText(R.string.pref03cat0207SimperialFt).toString();
                break;
            case 2:
                sSummaryText2 = context.getText(R.string.pref03cat0207SimperialYd).toString();
                break;
        }

        // create a summary - text and value
        sTitle = String.format(
                sSummaryText2 + "%n" +
                        String.format(context.getText(R.string.pref03cat0207Sa).toString(),
                                prefEdit.getText() + " " + localizer.getAltUnit())
        );
        // set value
        prefEdit.setSummary(sTitle);
        // set onchange listener
        prefEdit.setOnPreferenceChangeListener(getSummaryUpdater());

        speechClimbInfoPreference = (FixedSwitchPreference)
                preferenceManager.findPreference(
                        context.getString(R.string.PKEY_SPEECH_CLIMB_INFO)
                );
        speechClimbInfoPreference.setOnPreferenceChangeListener(getSummaryUpdater());

        minClimbAltPreference = (EditTextPreference) preferenceManager.findPreference(
                "PREFKEYDUMMY_MINCLIMBALT");
        // set title
        sTitle = String.format(context.getText(R.string.pref03cat1001T).toString(),
                unit);
        minClimbAltPreference.setTitle(sTitle);
        minClimbAltPreference.setDialogTitle(sTitle);
        minClimbAltPreference.setPersistent(false);
        SettingsUtils.setEditorTextAsLocalisedValue(iDimensionValue, R.string.PKEY_MINCLIMBALT,
                R.string.DVAL_MINCLIMBALT, minClimbAltPreference, this);

        // This reads the raw stored value under the real key, not the converted editor text;
        // `parseDouble` throws if the stored text is not numeric.
        double dMinVal = Double.parseDouble(getString(R.string.PKEY_MINCLIMBALT,R.string.DVAL_MINCLIMBALT));
        String sSummaryText3 = context.getText(R.string.pref03cat1001Smetric).toString();
        switch (iDimensionValue) {
            default:
            case 0:
                break;
            case 1:
            case 3:
                sSummaryText3 = context.getText(R.string.pref03cat1001SimperialFt).toString();
                break;
            case 2:
                sSummaryText3 = context.getText(R.string.pref03cat1001SimperialYd).toString();
                break;
        }
        // The second argument shows the stored value times 100, rounded; for example, a stored
        // 0.25 appears as 25.
        String sSummaryText4 = String.format(context.getText(R.string.pref03cat1001Sa).toString(),
                minClimbAltPreference.getText() + " " + localizer.getAltUnit(),
                "" + Math.round(dMinVal * 100)
        );

        // create a summary - text and value
        sTitle = String.format(
                sSummaryText3 + "%n" +
                        sSummaryText4
        );
        // set value
        minClimbAltPreference.setSummary(sTitle);
        // set onchange listener
        minClimbAltPreference.setOnPreferenceChangeListener(getSummaryUpdater());

        autoClimbViewPreference = (ListPreference) preferenceManager.findPreference(context.getText(R.string.PKEY_AUTOCLIMBVIEW));

        autoClimbViewPreference.setOnPreferenceChangeListener(getSummaryUpdater());

        // climb options depend on the navigation info switch
        speechClimbInfoPreference.setEnabled(pkspeech_nav_info.isChecked());
        // The two climb details need both switches on; with navigation info on and climb info off,
        // the climb switch is enabled but these two are disabled.
        minClimbAltPreference.setEnabled(pkspeech_nav_info.isChecked() && speechClimbInfoPreference.isChecked());
        autoClimbViewPreference.setEnabled(pkspeech_nav_info.isChecked()  && speechClimbInfoPreference.isChecked());

        // If speech is unavailable, the TTS switch is disabled and unchecked and only the simple
        // category stays; otherwise the category that does not match the switch is removed.
        if (prefs.getTTSEnabled()) {
            //check if on or off
            if (pktts.isChecked()) {
                //use complex list
                preferenceScreen.removePreference(ttsSimple);
            } else {
                //use simple list
                preferenceScreen.removePreference(ttsCompex);
            }
        } else {
            //disable TTS options
            pktts.setEnabled(false);
            pktts.setChecked(false);
            preferenceScreen.removePreference(ttsCompex);
        }
        // Runs last, after the categories are settled; the listener calls it again after each TTS
        // toggle.
        initDistanceField();
    } // init


    /**
     * Fills the list with an extra entry labelled "TTS: " plus the intro text and valued "useTTS",
     * then selects the stored choice. Choosing "useTTS" gets a fixed summary, and any other choice
     * shows its entry label. If `setValue` throws, or the stored value is null, the first entry is
     * selected as long as the list is not empty.
     */
    private void generateIntroList(ListPreference prefListNavIntro, String wasIntro) {
        SettingsUtils.fillNotificatioNList(prefListNavIntro, true, "TTS: " + context.getString(R.string.speech_navIntro), "useTTS");
        if (wasIntro != null) {
            try {
                prefListNavIntro.setValue(wasIntro);
                if (wasIntro.equals("useTTS")) {
                    prefListNavIntro.setSummary(context.getString(R.string.pref03cat05p101on));
                } else {
                    prefListNavIntro.setSummary(String.format(context.getString(R.string.pref03cat0202Sa),
                            prefListNavIntro.getEntry()));
                }
            } catch (Throwable e) {
                if (prefListNavIntro.getEntryValues().length > 0) {
                    prefListNavIntro.setValue(prefListNavIntro.getEntryValues()[0].toString());
                    prefListNavIntro.setSummary(String.format(context.getString(R.string.pref03cat0202Sa),
                            prefListNavIntro.getEntry()));
                }
            }
        } else if (prefListNavIntro.getEntryValues().length > 0) {
            prefListNavIntro.setValue(prefListNavIntro.getEntryValues()[0].toString());
            prefListNavIntro.setSummary(String.format(context.getString(R.string.pref03cat0202Sa),
                    prefListNavIntro.getEntry()));
        }
        // The shared listener refreshes this summary on change and plays the sound for non-TTS
        // choices.
        prefListNavIntro.setOnPreferenceChangeListener(getSummaryUpdater());
    }

    /**
     * Builds the pace-distance editor the same way as the altitude editor: a unit title,
     * non-persistent dummy key, text converted from the real key, and a two-line summary. Both
     * `init` and the TTS-toggle branch of the listener call it.
     */
    private void initDistanceField() {
        // get the preference
        EditTextPreference prefEdit = (EditTextPreference) preferenceManager.findPreference(
                "PREFKEYDUMMY_PACENOTIFYDISTANCE");
        // set title
        String sTitle = String.format(context.getText(R.string.pref03cat0201T).toString(),
                unit);
        prefEdit.setTitle(sTitle);
        prefEdit.setDialogTitle(sTitle);
        prefEdit.setPersistent(false);
        SettingsUtils.setEditorTextAsLocalisedValue(iDimensionValue, R.string.PKEY_PACENOTIFYDISTANCE,
                R.string.DVAL_PACENOTIFYDISTANCE, prefEdit, this);

        String sSummaryText2 = context.getText(R.string.pref03cat0201Smetric).toString();
        switch (iDimensionValue) {
            default:
            case 0:
                break;
            case 1:
            case 3:
                sSummaryText2 = context.getText(R.string.pref03cat0201SimperialFt).toString();
                break;
            case 2:
                sSummaryText2 = context.getText(R.string.pref03cat0201SimperialYd).toString();
                break;
        }

        // create a summary - text and value
        sTitle = String.format(
                sSummaryText2 + "%n" +
                        String.format(context.getText(R.string.pref03cat0201Sa).toString(),
                                prefEdit.getText() + " " + localizer.getAltUnit())
        );
        // set value
        prefEdit.setSummary(sTitle);
        // set onchange listener
        prefEdit.setOnPreferenceChangeListener(getSummaryUpdater());
    } // InitDistance


    /**
     * Returns the one cached listener and branches on the preference key. Returning true lets the
     * framework apply the new value to the preference, and false rejects it. The dummy-key editors
     * are stored through the `SettingsUtils` helpers instead.
     */
    private Preference.OnPreferenceChangeListener getSummaryUpdater() {
        if (summaryUpdaterListener == null) {
            summaryUpdaterListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switches deliver a `Boolean` and lists and editors deliver a `String`, so
                    // `toString` gives "true"/"false" or the raw text.
                    String sValue = newValue.toString();
                    String sKey = preference.getKey();
                    if (sKey.equals("PREFKEYDUMMY_PACENOTIFYDISTANCE")) {
                        // When the helper returns false, the branch returns false, so the
                        // framework keeps the old editor text and summary.
                        if (SettingsUtils.setFeetOrMeterValue(iDimensionValue, R.string.PKEY_PACENOTIFYDISTANCE,
                                sValue, Settings03SpecialOptionsDelegate.this)) {

                            // Re-parsing normalizes the accepted text; for example, "050" becomes
                            // "50".
                            sValue = Integer.toString(Integer.parseInt(sValue));
                            if (sValue != null) {
                                // update the editorField!
                                final String newPrefVal = sValue; // must be final for the lambda
                                Handler handler = new Handler();
                                // The framework sets the raw entered text only after this listener
                                // returns true, so the normalized text is posted 500 ms later to
                                // land on top of it.
                                handler.postDelayed(() -> ((EditTextPreference) preference).setText(newPrefVal), 500);
                                String sSummaryText2 = context.getText(R.string.pref03cat0201Smetric).toString();
                                switch (iDimensionValue) {
                                    default:
                                    case 0:
                                        break;
                                    case 1:
                                    case 3:
                                        sSummaryText2 = context.getText(R.string.pref03cat0201SimperialFt).toString();
                                        break;
                                    case 2:
                                        sSummaryText2 = context.getText(R.string.pref03cat0201SimperialYd).toString();
                                        break;
                                }

                                // create a summary - text and value
                                String sSummaryText = String.format(
                                        sSummaryText2 + "%n" +
                                                String.format(context.getText(R.string.pref03cat0201Sa).toString(),
                                                sValue + " " + localizer.getAltUnit())
                                );
                                // set value
                                preference.setSummary(sSummaryText);
                                return true;
                            }
                        }
                        return false;
                    } else if (sKey.equals("PREFKEYDUMMY_PACENOTIFYALT")) {
                        // Same flow as the distance branch, with the altitude key and the altitude
                        // summary texts.
                        if (SettingsUtils.setFeetOrMeterValue(iDimensionValue, R.string.PKEY_PACENOTIFYALT,
                                sValue, Settings03SpecialOptionsDelegate.this)) {

                            sValue = Integer.toString(Integer.parseInt(sValue));
                            if (sValue != null) {
                                // update the editorField!
                                final String newPrefVal = sValue; // must be final for the lambda
                                Handler handler = new Handler();
                                handler.postDelayed(() -> ((EditTextPreference) preference).setText(newPrefVal), 500);
                                String sSummaryText2 = context.getText(R.string.pref03cat0207Smetric).toString();
                                switch (iDimensionValue) {
                                    default:
                                    case 0:
                                        break;
                                    case 1:
                                    case 3:
                                        sSummaryText2 = context.getText(R.string.pref03cat0207SimperialFt).toString();
                                        break;
                                    case 2:
                                        sSummaryText2 = context.getText(R.string.pref03cat0207SimperialYd).toString();
                                        break;
                                }
                                // create a summary - text and value
                                String sSummaryText = String.format(
                                        sSummaryText2 + "%n" +
                                                String.format(context.getText(R.string.pref03cat0207Sa).toString(),
                                                sValue + " " + localizer.getAltUnit())
                                );
                                // set value
                                preference.setSummary(sSummaryText);
                                return true;
                            }
                        }
                        return false;
                    } else if (sKey.equals("PREFKEYDUMMY_MINCLIMBALT")) {
                        // on a rejected value fall back to the stored one
                        boolean correctedWard=SettingsUtils.setFeetOrMeterValueWithMinValueCheck(iDimensionValue, R.string.PKEY_MINCLIMBALT,
                                sValue,30, Settings03SpecialOptionsDelegate.this);
                        if (!correctedWard){
                            sValue = SettingsUtils.getLocalizedDistance(iDimensionValue,
                                    R.string.PKEY_MINCLIMBALT, R.string.DVAL_MINCLIMBALT, Settings03SpecialOptionsDelegate.this);
                        }

                            // This runs whether the value was accepted or not, so a rejected entry
                            // is replaced in the editor after the delay.
                            sValue = Integer.toString(Integer.parseInt(sValue));
                            if (sValue != null) {
                                // update the editorField!
                                final String newPrefVal = sValue; // must be final for the lambda
                                Handler handler = new Handler();
                        handler.postDelayed(() -> ((EditTextPreference) preference).setText(newPrefVal), 500);

                        // Read after the helper has run, so the percentage part of the summary
                        // reflects whatever is now stored under the real key.
                        double dMinVal = Double.parseDouble(getString(R.string.PKEY_MINCLIMBALT,R.string.DVAL_MINCLIMBALT));
                        String sSummaryText2 = context.getText(R.string.pref03cat1001Smetric).toString();
                        switch (iDimensionValue) {
                            default:
                            case 0:
                                break;
                            case 1:
                            case 3:
                                sSummaryText2 = context.getText(R.string.pref03cat1001SimperialFt).toString();
                                break;
                            case 2:
                                sSummaryText2 = context.getText(R.string.pref03cat1001SimperialYd).toString();
                                break;
                        }
                        String sSummaryText4 = String.format(context.getText(R.string.pref03cat1001Sa).toString(),
                                sValue + " " + localizer.getAltUnit(),
                                "" + Math.round(dMinVal * 100)
                        );

                        // create a summary - text and value
                        String sSummaryText = String.format(
                                sSummaryText2 + "%n" +
                                        sSummaryText4
                        );
                        // set value
                        preference.setSummary(sSummaryText);
                            }
                        // False rejects the entered text, but the delayed `setText` above still
                        // puts the stored value into the editor.
                        return correctedWard;
                    } else if (sKey.equals(context.getText(R.string.PKEY_PACENOTIFYSOUND))) {
                        ListPreference prefListNotify = (ListPreference) preference;
                        prefListNotify.setSummary(String.format(context.getString(R.string.pref03cat0202S)+"%n"+String.format(
                                context.getString(R.string.pref03cat0202Sa),
                                prefListNotify.getEntries()[prefListNotify.findIndexOfValue(sValue)])));
                        SettingsUtils.playSound(sValue);
                    } else if (sKey.equals(context.getText(R.string.PKEY_PACENOTIFYDURATION))) {
                        ListPreference prefListNotify = (ListPreference) preference;
                        prefListNotify.setSummary(String.format(
                                context.getString(R.string.pref03cat0203S),
                                prefListNotify.getEntries()[prefListNotify.findIndexOfValue(sValue)])
                        );
                    } else if ((sKey.equals(context.getText(R.string.PKEY_SPEECH_NAVINTRO)))
                            || (sKey.equals(context.getText(R.string.PKEY_SPEECH_DISTINTRO)))) {
                        ListPreference prefListNotify = (ListPreference) preference;
                        if (sValue.equals("useTTS")) {
                            prefListNotify.setSummary(context.getString(R.string.pref03cat05p101on));
                        } else {
                            prefListNotify.setSummary(String.format(
                                    context.getString(R.string.pref03cat0202Sa),
                                    prefListNotify.getEntries()[prefListNotify.findIndexOfValue(sValue)])
                            );
                            // Any error while playing the preview is ignored so the selection is
                            // still accepted.
                            try {
                                SettingsUtils.playSound(sValue);
                            } catch (Throwable e) {
                            }
                        }
                    } else if ((sKey.equals(context.getText(R.string.PKEY_USETTS)))) {
                        boolean useTts = false;
                        useTts = Boolean.parseBoolean(sValue);
                        // Both categories are removed first; removing one that is not attached has
                        // no effect, so exactly one ends up on the screen.
                        preferenceScreen.removePreference(ttsSimple);
                        preferenceScreen.removePreference(ttsCompex);
                        if (useTts) {
                            preferenceScreen.addPreference(ttsCompex);
                        } else {
                            preferenceScreen.addPreference(ttsSimple);
                        }
                        // The pace-distance editor's title, text and summary are rebuilt after the
                        // categories swap.
                        initDistanceField();
                    } else if ((sKey.equals(context.getText(R.string.PKEY_SPEECH_NAV_INFO)))) {

                        // The climb switch follows navigation info directly; the two details also
                        // need the climb switch to be checked.
                        boolean iniciarySetting = Boolean.parseBoolean(sValue);
                        speechClimbInfoPreference.setEnabled(iniciarySetting);
                        minClimbAltPreference.setEnabled(iniciarySetting && speechClimbInfoPreference.isChecked());
                        autoClimbViewPreference.setEnabled(iniciarySetting && speechClimbInfoPreference.isChecked());
                    } else if ((sKey.equals(context.getText(R.string.PKEY_SPEECH_CLIMB_INFO)))) {

                        // The climb switch can only change while it is enabled, which means
                        // navigation info is on, so its own value is enough here.
                        boolean iniciarySetting = Boolean.parseBoolean(sValue);
                        minClimbAltPreference.setEnabled(iniciarySetting);
                        autoClimbViewPreference.setEnabled(iniciarySetting);

                    } else if ((sKey.equals(context.getText(R.string.PKEY_AUTOCLIMBVIEW)))
                    ) {
                        // Uses the same entries lookup as the other lists, so the new value must
                        // be present in this list.
                        ListPreference listPreference = (ListPreference) preference;
                        // update the summary of the chosen value
                        // the index corresponds to the values of this list of preference
                        listPreference.setSummary(
                                String.format(context.getString(R.string.pref03cat1101S),
                                        listPreference.getEntries()[
                                                listPreference.findIndexOfValue(sValue)
                                        ]
                                )
                        );
                    }
                    // Every other key, including the TTS-output list, is accepted unchanged.
                    return true;
                }
            };
        }
        return summaryUpdaterListener;
    }


    /**
     * Resolves both resource ids to strings and returns the stored value for the key, or the
     * resolved default if none is stored.
     */
    @Override
    public String getString(int iPrefID, int iDefID) {
        return preferenceManager.getSharedPreferences().getString(
                context.getString(iPrefID),
                context.getString(iDefID));
    }

    /**
     * A variant that takes a raw key and default directly; it is not part of the `ValueProvider`
     * interface.
     */
    public String getString(String sKey, String sDefaultValue) {
        return preferenceManager.getSharedPreferences().getString(sKey, sDefaultValue);
    }


    /**
     * Uses `commit` rather than `apply`, so the write finishes before this returns and a following
     * `getString` reads the new value; the boolean result of `commit` is ignored.
     */
    @Override
    public void setString(int iPrefID, String sValue) {
        SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();
        editor.putString(context.getString(iPrefID), sValue);
        editor.commit();
    }


}
