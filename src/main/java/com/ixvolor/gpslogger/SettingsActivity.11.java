package com.ixvolor.gpslogger;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FListPreference;
import com.ixvolor.gpslogger.gui.FileChooserPreference;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class SettingsActivity extends PreferenceActivity {
    private FileChooserPreference mapDirChooser = null;
    private FileChooserPreference themeDirChooser = null;

    private static FileFilter MAPFilter;

    public static class Settings06OpenStreetMapData extends BaseFrag implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String OSMPREFPREFIX = "osm-theme-pref-";

        private PreferenceCategory renderthemeMenuCategory;
        private FListPreference themeSelector;
        private ListPreference baseLayerPreference;
        private PreferenceScreen languageScreen;
        private XmlRenderThemeStyleMenu mRenderthemeOptions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p006_osm);
                renderthemeMenuCategory = (PreferenceCategory)findPreference(
                        getString(R.string.PKEY_OSM_THEMECATEGORY));
                themeSelector = (FListPreference)findPreference(
                        getString(R.string.PKEY_OSM_THEME));
                themeSelector.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference p, Object newValue) {
                                String newTheme = newValue.toString();
                                String themeDirName = _prefs.getString(
                                        R.string.PKEY_OSM_THEMEDIR,
                                        ""+Environment.getExternalStorageDirectory()
                                );
                                File themeDir = new File(themeDirName);
                                updateOnRenderThemeChange(themeDir, newTheme);
                                return true;
                            }
                        }
                );
                languageScreen = (PreferenceScreen)findPreference(
                        getString(R.string.PKEY_OSM_PREFLANGS_SCREEN));
                _act.mapDirChooser = (FileChooserPreference)findPreference(
                        getString(R.string.PKEY_OSM_MAPDIR));
                _act.mapDirChooser.setId(R.id.mapDirChooser);
                _act.mapDirChooser.setTitleText(getString(R.string.pref_mapdirT));
                _act.mapDirChooser.setDescText(getString(R.string.pref_mapdirD));
                String mapdirs = _prefs.getString(R.string.PKEY_OSM_MAPDIR,
                        ""+ Environment.getExternalStorageDirectory());
                File mapdir = new File(mapdirs);
                // The path text is shown only for a directory that exists. The default is the
                // external storage root.
                if (mapdir.exists()) {
                    _act.mapDirChooser.setPathText(mapdirs);
                }
                _act.themeDirChooser = (FileChooserPreference)findPreference(
                        getString(R.string.PKEY_OSM_THEMEDIR));
                _act.themeDirChooser.setId(R.id.themeDirChooser);
                _act.themeDirChooser.setTitleText(getString(R.string.pref_themedirT));
                _act.themeDirChooser.setDescText(getString(R.string.pref_themedirD));
                String themedirs = _prefs.getString(R.string.PKEY_OSM_THEMEDIR,
                        ""+Environment.getExternalStorageDirectory());
                File themedir = new File(themedirs);
                if (themedir.exists()) {
                    _act.themeDirChooser.setPathText(themedirs);
                    String defaultTheme = "DEFAULT-Theme";
                    String initialDefaultTheme = defaultTheme;
                    String theme = _prefs.getString(R.string.PKEY_OSM_THEME, null);
                    // The selector is updated for the directory before the stored theme's options
                    // menu is built.
                    updateThemeRendererSelectionAfterThemeDirChange(themedir, theme);
                    if (theme != null) {
                        initialDefaultTheme = theme;
                        createRenderThemeMenuInit(themedir, theme);
                    }
                    String none = getString(R.string.noneEntry);
                    // With no stored theme, the summary is looked up for "DEFAULT-Theme".
                    int idx = themeSelector.findIndexOfValue(initialDefaultTheme);
                    String themeName = (idx > -1)?
                            themeSelector.getEntries()[idx].toString():none;
                    themeSelector.setSummary(String.format(getText(R.string.pref_themeD).toString(), themeName));
                } else {
                    updateThemeRendererSelectionAfterThemeDirChange(
                            null,
                            _prefs.getString(R.string.PKEY_OSM_THEME, "DEFAULT-Theme")
                    );
                    themeSelector.setEnabled(true);
                }

                _prefs.registerOnSharedPreferenceChangeListener(this);
                createMapLanguagePreferences();
            } catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage(), t);
            }
        }

        private void createMapLanguagePreferences() {
            ArrayList<String> availMapLangs = getAvailableLanguagesFromMaps();
            // With no language found in any map, the language screen is disabled rather than left
            // empty.
            if (availMapLangs.size() > 0) {
                languageScreen.setEnabled(true);
                String langPrefString = _prefs.getString(R.string.PKEY_OSM_PREFLANGS, null);
                String[] prefLanguages = null;
                if (langPrefString != null && langPrefString.length() > 0) {
                    // The separator must match the ", " used when joining below. For example, "de,
                    // en" splits into ["de","en"]. An empty or missing value means no priorities.
                    prefLanguages = langPrefString.split(", ");
                }
                rebuildLanguagePriorities(prefLanguages, availMapLangs);
            } else {
                languageScreen.setEnabled(false);
                languageScreen.setSummary(getString(R.string.pref_osmPrefLangsNoMultipleLangMaps));
            }
        }

        private ArrayList<String> getAvailableLanguagesFromMaps() {
            ArrayList<String> result = new ArrayList<String>();
            File mapPath = ContextUtils.getOsmMapPath(_prefs);
            if (mapPath != null) {
                File[] files = mapPath.listFiles(MAPFilter);
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // Files whose lower-cased name contains "world.map" are not read for
                        // languages.
                        if (files[i].getName().toLowerCase().indexOf("world.map") == -1) {
                            // extract languages
                            MapFile mRenderMapFile;
                            try {
                                mRenderMapFile = new MapFile(files[i]);
                            } catch (MapFileException e) {mRenderMapFile = null; e.printStackTrace();}
                            if (mRenderMapFile != null) {
                                String[] langs = mRenderMapFile.getMapLanguages();
                                if (langs != null) {
                                    for (int l = 0; l < langs.length; l++) {
                                        // Languages from all maps are merged without duplicates,
                                        // keeping the order they were first seen in.
                                        if (!result.contains(langs[l])) result.add(langs[l]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Stores the given language priorities (or removes them if null or empty)
         * and rebuilds the language preference entries.
         * @param prefLanguages
         * @param availMapLangs
         */
        private void rebuildLanguagePriorities(String[] prefLanguages, ArrayList<String> availMapLangs) {
            StringBuffer langPrioSB = new StringBuffer();
            if (prefLanguages != null && prefLanguages.length > 0) {
                for (int i = 0; i < prefLanguages.length; i++) {
                    langPrioSB.append(prefLanguages[i]);
                    if (i+1 < prefLanguages.length) langPrioSB.append(", ");
                }
                String langPriosString = langPrioSB.toString();
                String persistedLangPrio = _prefs.getString(R.string.PKEY_OSM_PREFLANGS, null);
                // The preference is written only when the joined string differs from the stored
                // one.
                if (persistedLangPrio == null || !persistedLangPrio.equals(langPriosString)) {
                    _prefs.setString(R.string.PKEY_OSM_PREFLANGS, langPriosString);
                }
                languageScreen.setSummary(String.format(getString(R.string.pref_osmPrefLangsPageSummaryVal), langPriosString));
            } else {
                _prefs.removeString(R.string.PKEY_OSM_PREFLANGS);
                languageScreen.setSummary(getString(R.string.pref_osmPrefLangsPageSummaryNONE));
            }
            Context ctx = this.getPreferenceScreen().getContext();
            // Every rebuild starts from an empty screen, because slots are regenerated from the
            // current priorities on each change.
            languageScreen.removeAll();
            // Both lists are clones, so the removals below never change the caller's
            // availMapLangs. The listeners capture that list and reuse it on every rebuild.
            ArrayList<String> availableLangs = (ArrayList<String>)availMapLangs.clone();
            int prefCount = 0;
            if (prefLanguages != null) {
                for (int lp = 0; lp < prefLanguages.length; lp++) {
                    // Each slot offers its own current value first, followed by every available
                    // language not already chosen in any slot. This keeps one language from being
                    // picked twice.
                    ArrayList<String> inputList = (ArrayList<String>)availMapLangs.clone();
                    for (int j = 0; j < prefLanguages.length; j++) {
                        inputList.remove(prefLanguages[j]);
                    }
                    String currentVal = prefLanguages[lp];
                    inputList.add(0, currentVal);
                    genPref(false, ctx, lp, currentVal, prefLanguages, inputList, availMapLangs);
                    availableLangs.remove(currentVal);
                }
                prefCount = prefLanguages.length;
            }
            // A trailing slot for adding one more language appears only while some map language is
            // still unchosen. It has no "none" entry and shows the "none" summary.
            if (availableLangs.size() > 0) {
                genPref(true, ctx, prefCount, availableLangs.get(0), prefLanguages, availableLangs, availMapLangs);
            }
        }

        public void genPref(boolean dummy, Context ctx, int lp, String currentVal,
                            String[] prefLanguages,
                            ArrayList<String> inputList, ArrayList<String> availMapLangs) {
            ListPreference lpOpt = new ListPreference(ctx);
            // The slot number is one-based: slot lp 0 is titled with "1".
            lpOpt.setTitle(String.format(getString(R.string.pref_osmPrefLangsNumber),
                            Integer.toString(lp + 1)));
            lpOpt.setKey("OSM_PREF_DUMMY_LANG_" + currentVal);
            String[] optionsForInputList;
            if (dummy) {
                int optlangs = inputList.size();
                optionsForInputList = new String[optlangs];
                for (int opi = 0; opi < optlangs; opi++) {
                    optionsForInputList[opi] = inputList.get(opi);
                }
            } else {
                int optlangs = inputList.size();
                // Non-trailing slots get an extra "none" entry at index 0, which is the way to
                // remove that language. Entries and values are the same strings.
                optionsForInputList = new String[optlangs + 1];
                optionsForInputList[0] = getString(R.string.noneEntry);
                for (int opi = 0; opi < optlangs; opi++) {
                    optionsForInputList[opi + 1] = inputList.get(opi);
                }
            }
            lpOpt.setEntries(optionsForInputList);
            lpOpt.setEntryValues(optionsForInputList);
            if (dummy) {
                lpOpt.setDefaultValue(getString(R.string.noneEntry));
                lpOpt.setSummary(getString(R.string.pref_osmPrefLangsSelectedNONE));
            } else {
                lpOpt.setDefaultValue(currentVal);
                lpOpt.setSummary(String.format(getString(R.string.pref_osmPrefLangsSelectedVal),
                        currentVal));
            }
            lpOpt.setEnabled(true);
            // The slot's own value is never stored. The real state is the ", "-joined list under
            // PKEY_OSM_PREFLANGS, which rebuildLanguagePriorities writes.
            lpOpt.setPersistent(false); // collection special prefs not to be persisted
            lpOpt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The key was built as this prefix plus the language the slot was created for,
                    // so stripping the prefix recovers that old language.
                    String koLang = preference.getKey().substring("OSM_PREF_DUMMY_LANG_".length());
                    String newLang = newValue.toString();
                    // Picking the "none" entry removes this slot's language from the priorities.
                    // When nothing is stored yet there is nothing to remove, and the list is left
                    // unchanged.
                    if (newLang.equals(getString(R.string.noneEntry))) {
                        if (prefLanguages != null) {
                            ArrayList<String> modifiedList = new ArrayList<String>(Arrays.asList(prefLanguages));
                            modifiedList.remove(koLang);
                            String[] newPrefLangs = genStringArrayFromList(modifiedList);
                            rebuildLanguagePriorities(newPrefLangs, availMapLangs);
                        }
                    } else {
                        ArrayList<String> modifiedList;
                        if (prefLanguages != null) {
                            modifiedList = new ArrayList<String>(Arrays.asList(prefLanguages));
                            // Replacing a slot removes its old language and appends the new one at
                            // the end, so the replaced language moves last. For example,
                            // ["de","en","fr"] with "de" changed to "it" becomes ["en","fr","it"].
                            // For the trailing slot, the old language is not in the list, so the
                            // new one is simply appended.
                            if (modifiedList.contains(koLang)) {
                                modifiedList.remove(koLang);
                            }
                        } else {
                            modifiedList = new ArrayList<String>();
                        }
                        modifiedList.add(newLang);
                        String[] newPrefLangs = genStringArrayFromList(modifiedList);
                        rebuildLanguagePriorities(newPrefLangs, availMapLangs);
                    }
                    return true;
                }

                private String[] genStringArrayFromList(ArrayList<String> modifiedList) {
                    String[] newPrefLangs = new String[modifiedList.size()];
                    int xx = 0;
                    for (String ml : modifiedList) {
                        newPrefLangs[xx] = ml;
                        xx++;
                    }
                    return newPrefLangs;
                }
            });
            languageScreen.addPreference(lpOpt);
        }


        private void createRenderThemeMenuInit(File themeDir, String theme) {
            if (theme == null) return;
            // The built-in themes have no style menu, so the options category shows only the
            // disabled "none" entry.
            if (theme.equals("DEFAULT-Theme") || theme.equals("DEFAULT-OSM-Theme") || theme.equals("DEFAULT-NEWTRON-Theme") || theme.equals("DEFAULT-OSMGRAY-Theme") || theme.equals("DEFAULT-TRONRENDER-Theme")) {
                noRenderThemeOptions();
                return;
            }
            File themeFile = new File(themeDir, theme);
            if (themeFile.exists()) {
                try {
                    ExternalRenderTheme externalRenderTheme = new ExternalRenderTheme(
                            themeFile, new XmlRenderThemeMenuCallback() {
                        // This callback runs while the theme is parsed by the future started
                        // below. It fills the options category from the theme's style menu. The
                        // null return is its category result.
                        @Override
                        public Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
                            if (menu != null) {
                                createRenderthemeMenu(menu);
                            } else {
                                noRenderThemeOptions();
                            }
                            return null;
                        }
                    });
                    RenderThemeFuture rtFuture = new RenderThemeFuture(
                            AndroidGraphicFactory.INSTANCE, externalRenderTheme,
                            new DisplayModel());
                    // Parsing runs on its own thread, so opening the settings does not wait for
                    // the theme file to load.
                    new Thread(rtFuture).start();
                } catch (Exception e) {
                    Log.e("SettingsActivity", "" + e.getMessage());
                    noRenderThemeOptions();
                }
            } else {
                noRenderThemeOptions();
            }
        }

        private void noRenderThemeOptions() {
            try {
                renderthemeMenuCategory.removeAll();
                EditTextPreference noRenderOpts = new EditTextPreference(this.getPreferenceScreen().getContext());
                noRenderOpts.setTitle(getString(R.string.noneEntry));
                noRenderOpts.setEnabled(false);
                renderthemeMenuCategory.addPreference(noRenderOpts);
            } catch (Throwable t) {}
        }

        /**
         * The summary is updated at once; an unknown theme value shows the "none" entry. The
         * options menu is rebuilt later through the handler.
         */
        private void updateOnRenderThemeChange(File themeDir, String theme) {
            String none = getString(R.string.noneEntry);
            int idx = themeSelector.findIndexOfValue(theme);
            String themeName = (idx > -1)?
                    themeSelector.getEntries()[idx].toString():none;
            themeSelector.setSummary(String.format(getText(R.string.pref_themeD).toString(), themeName));
            final File themeDirF = themeDir;
            final String themeF = theme;
            // postAtTime takes an uptime-based time, so the menu rebuild runs about 250 ms after
            // the selection has been accepted.
            _handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    createRenderThemeMenuInit(themeDirF, themeF);
                }
            }, SystemClock.uptimeMillis() + 250L);
        }
    }

    public static class Settings16EmergencyAlerts extends BaseFrag {
        private Localizer localizer = null;
        private String unit;
        private int needDistanceReCalc = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p016_emergency);
                localizer = _prefs.getLocalizer();
                needDistanceReCalc = _prefs.getDimensions();
                // Dimension codes 1 and 3 both show feet and 2 shows yards; any other value shows
                // meters. The same code is passed on to convert the minimum distance.
                switch (needDistanceReCalc) {
                    case 1:
                        unit = getText(R.string.dimensionInFeet).toString();
                        break;
                    case 3:
                        unit = getText(R.string.dimensionInFeet).toString();
                        break;
                    case 2:
                        unit = getText(R.string.dimensionInYard).toString();
                        break;
                    default:
                        unit = getText(R.string.dimensionInMeter).toString();
                        break;
                }
                ListPreference amdtd = (ListPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_TIME));
                amdtd.setOnPreferenceChangeListener(getSummaryUpdater());
                // A time value of "-1" marks alerts as off, and every dependent field below is
                // then disabled.
                boolean isEmergencyActivated = !(amdtd.getValue().equals("-1"));
                // The distance field uses a key of its own. Its text is filled with the stored
                // PKEY_EMERGENCY_MINDISTANCE value in the chosen unit, and it is written back
                // through the summary updater.
                EditTextPreference amdt = (EditTextPreference) findPreference(
                        "PREFKEYDUMMY_EMERGENCY_MINDISTANCE");
                SettingsUtils.setEditorTextAsLocalisedValue(
                        needDistanceReCalc,
                        R.string.PKEY_EMERGENCY_MINDISTANCE,
                        R.string.DVAL_EMERGENCY_MINDISTANCE,
                        amdt, this);
                String amdsT = String.format(getText(R.string.pref16cat0202T).toString(), unit);
                amdt.setTitle(amdsT);
                amdt.setDialogTitle(amdsT);
                amdt.setSummary(String.format(getText(R.string.pref16cat0202S).toString()+"%n"+String.format(getText(R.string.pref16cat0202Sa).toString(), amdt.getText()+localizer.getAltUnit())));
                amdt.setEnabled(isEmergencyActivated);
                amdt.setOnPreferenceChangeListener(getSummaryUpdater());

                EditTextPreference amail = (EditTextPreference)findPreference(
                        getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT));
                // In the Play Store flavor the message recipient field is removed from its
                // category. That is why the summary updater checks it for null.
                if (BaseActivity.isPlayStoreFLAVOR()) {
                    PreferenceCategory p03Cat = (PreferenceCategory) findPreference(getText(R.string.pref16cat03));
                    p03Cat.removePreference(amail);
                } else {
                    amail.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), amail.getText()));
                    amail.setOnPreferenceChangeListener(getSummaryUpdater());
                    amail.setEnabled(isEmergencyActivated);
                }

                EditTextPreference emer = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS));
                emer.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), emer.getText()));
                emer.setOnPreferenceChangeListener(getSummaryUpdater());
                emer.setEnabled(isEmergencyActivated);

                EditTextPreference esub = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_SUBJECT));
                esub.setSummary(String.format(getText(R.string.pref16cat0302S).toString(), esub.getText()));
                esub.setOnPreferenceChangeListener(getSummaryUpdater());
                esub.setEnabled(isEmergencyActivated);

                EditTextPreference ebod = (EditTextPreference) findPreference(
                        getText(R.string.PKEY_EMERGENCY_BODY));
                String bod = ebod.getText();
                // The summary shows at most the first 75 characters. "..." is always appended,
                // even to a shorter text.
                bod = bod.substring(0, Math.min(75, bod.length())) + "...";
                ebod.setSummary(String.format(getText(R.string.pref16cat0303S).toString(), bod));
                ebod.setOnPreferenceChangeListener(getSummaryUpdater());
                ebod.setEnabled(isEmergencyActivated);

                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d("SettingsActivity", ""+t.getMessage(), t);
            }

        }

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * One listener instance, created on first use, serves every field on this screen and
         * dispatches on the preference key.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = (preference, newValue) -> {
                    String val = newValue.toString().trim();
                    String pKey = preference.getKey();
                    // Changing the alert time enables or disables all dependent fields together
                    // with its own summary.
                    if (pKey.equals(getText(R.string.PKEY_EMERGENCY_TIME))) {
                        boolean isEmergencyActivated = !(val.equals("-1"));
                        findPreference("PREFKEYDUMMY_EMERGENCY_MINDISTANCE").setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS)).setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_SUBJECT)).setEnabled(isEmergencyActivated);
                        findPreference(getText(R.string.PKEY_EMERGENCY_BODY)).setEnabled(isEmergencyActivated);
                        Preference amsg = findPreference(getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT));
                        if (amsg != null) {
                            amsg.setEnabled(isEmergencyActivated);
                        }
                        ListPreference amdtLP = (ListPreference)preference;
                        amdtLP.setSummary(String.format(getString(R.string.pref16cat0201S), amdtLP.getEntries()[amdtLP.findIndexOfValue(val)]));
                    } else if (pKey.equals("PREFKEYDUMMY_EMERGENCY_MINDISTANCE")) {
                        // The typed value is converted from the displayed unit and stored under
                        // the real distance key.
                        SettingsUtils.setFeetOrMeterValue(needDistanceReCalc, R.string.PKEY_EMERGENCY_MINDISTANCE, val, this);
                        preference.setSummary(String.format(getText(R.string.pref16cat0202S).toString()+"%n"+String.format(getText(R.string.pref16cat0202Sa).toString(), val+localizer.getAltUnit())));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS))) {
                        preference.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_AMSG_RECIPIENT))) {
                        // The permission check gets both the previous recipient text and the new
                        // value.
                        _act.checkAMSGPermission(
                                ((EditTextPreference)preference).getText(), val);
                        preference.setSummary(String.format(getText(R.string.pref16cat0301S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_SUBJECT))) {
                        preference.setSummary(String.format(getText(R.string.pref16cat0302S).toString(), val));
                    } else if (pKey.equals(getText(R.string.PKEY_EMERGENCY_BODY))) {
                        // Same 75-character cut as the initial summary, with "..." always
                        // appended.
                        val = val.substring(0, Math.min(75, val.length())) + "...";
                        preference.setSummary(String.format(getText(R.string.pref16cat0303S).toString(), val));
                    }
                    return true;
                };
            }
            return opcl;

        }
    }

}
