package com.ixvolor.gpslogger;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.rarepebble.colorpicker.ColorPreference;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity
{
	// ===========================================================
	// Inner Classes
	// ===========================================================

	public static class Settings02Apperance extends BaseFrag
	{
		/**
		 * localizer and unit must be set before the target-speed and backlight-distance branches
		 * run, since both read them.
		 */
		private Localizer localizer = null;
		private String unit = null;
		private int iDimensionUnit = 0;
		private Preference.OnPreferenceChangeListener opcl = null;

		// Lazily creates the listener that keeps summaries and dependent preferences in step with the user's choices
		private Preference.OnPreferenceChangeListener getSummaryUpdater()
		{
			// Created once and reused, so every preference shares the same listener instance.
			if (opcl == null) {
				opcl = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String key = preference.getKey();
						String value = null;

						// value stays null when newValue is null; the colour branches below depend
						// on that to detect a reset.
						if (newValue != null) value = newValue.toString();

						if (key.equals(getText(R.string.PKEY_FONT_SIZE))) {
							ListPreference listPreference = (ListPreference) preference;
							// The new value must be one of the list's entry values, because the
							// index is used without a check.
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0101S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_STARTVIEW))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0201S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_SUBVIEW01))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							// Index 0 means "off" and shows the fixed off text; any other index
							// puts the chosen entry into the summary.
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0202S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0202Soff));
						}
						else if (key.equals(getText(R.string.PKEY_SUBVIEW02))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0203S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0203Soff));
						}
						else if (key.equals(getText(R.string.PKEY_MAINSCREENSPLIT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0208S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_STATUSAUTOHIDE))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0400S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0400Soff));
						}
						else if (key.equals(getText(R.string.PKEY_STATUS_AS_NOTIFICATION))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0500S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0500Soff));
						}
						else if (key.equals(getText(R.string.PKEY_NAVI_AS_NOTIFICATION))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							if (index > 0) listPreference.setSummary(String.format(getString(R.string.pref02cat0501S), listPreference.getEntries()[index]));
							else listPreference.setSummary(getString(R.string.pref02cat0501Soff));
						}
						else if (key.equals(getText(R.string.PKEY_MAPOPACITYDAY))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0307S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_MAPOPACITYNIGHT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0308S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_MAPCENTER))) {
							// Map rotation can only be changed while map centering is on.
							findPreference(getText(R.string.PKEY_MAPROTATE)).setEnabled(Boolean.parseBoolean(value));
						}
						else if (key.equals(getText(R.string.PKEY_BACKPATHOPACITY))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0306S), listPreference.getEntries()[index]));
						}
						else if (key.startsWith("viewList")) {
							// Strips the eight-character "viewList" prefix, so a key "viewListX"
							// gives the view name "X".
							String viewName = key.substring(8);
							Set<String> views = _prefs.getUserActiveViews();
							// Checkbox values arrive as "true" or "false"; a leading "t" counts as
							// checked.
							if (value.startsWith("t")) {
								if (!views.contains(viewName)) views.add(viewName);
							}
							else {
								if (views.contains(viewName)) views.remove(viewName);
							}
							// The set is written back before the start-view lists are rebuilt, so
							// those lists only offer views that are currently active.
							_prefs.setUserActiveViews(views);
							generateStartViewLists(false);
						}
						else if (key.equals(getText(R.string.PKEY_DIMENSION_FORMAT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0102S), listPreference.getEntries()[index]));
							// Format "0" uses the first speed-or-pace title; every other format
							// uses the alternative title.
							if (value.equals("0")) {
								findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408T);
							}
							else {
								findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)).setTitle(R.string.pref02cat0408Tb);
							}
							// The localizer is reset so later unit text reflects the newly chosen
							// format.
							_prefs.resetLocalizer();
						}
						else if (key.equals(getText(R.string.PKEY_STATUSLATLONFORMAT))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0402S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getText(R.string.PKEY_NAVIGATIONPROFILE))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref02cat0421S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getString(R.string.PKEY_MAXHR))) {
							// A non-numeric entry leaves the summary unchanged, but the value is
							// still stored by the final return true.
							try {
								int number = Integer.parseInt(value);
								findPreference(getString(R.string.PKEY_MAXHR)).setSummary(String.format(getString(R.string.pref02cat0417Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_STATUS16_HRINPERCENT))) {
							// The maximum heart rate is only editable while heart rate is shown in
							// percent.
							findPreference(getString(R.string.PKEY_MAXHR)).setEnabled(value.startsWith("t"));
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_WATT))) {
							try {
								int number = Integer.parseInt(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0423Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_WEIGHT))) {
							try {
								int number = Integer.parseInt(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0424Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_MAX))) {
							// Returns false so the framework does not store the typed text;
							// setSpeedValue stores the value itself, using iDimensionUnit. Input
							// that fails to parse skips this and falls through to return true,
							// storing the raw text.
							try {
								setSpeedValue(iDimensionUnit, R.string.PKEY_TARGETSPEED_MAX, value);
								setTextAsSpeed(iDimensionUnit, R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX, (EditTextPreference) preference, 2);
								String text1 = String.format(getString(R.string.pref02cat0426S), unit);
								String text2 = String.format(getString(R.string.pref02cat0426Sum), value + " " + localizer.getDefaultSpeedUnit());
								// The joined text is formatted once more so %n becomes a line
								// break between the unit line and the value line.
								preference.setSummary(String.format(text1 + "%n" + text2));
								return false;
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_TARGETSPEED_FACTOR))) {
							try {
								double number = Double.parseDouble(value);
								preference.setSummary(String.format(getString(R.string.pref02cat0425Sum), number));
							}
							catch (NumberFormatException nfe) {
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORPATH))) {
							// A null value restores the default colour from resources, writes it
							// straight to the prefs and returns false so null is never stored. A
							// non-null colour falls through to return true.
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORPATH));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORPATH, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORNAVI))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORNAVI));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORNAVI, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_COLORRECORD))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_COLORRECORD));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_COLORRECORD, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_NIGHTMODECOLORTHEME))) {
							if (value == null) {
								int color = Color.parseColor(getString(R.string.DVAL_NIGHTMODECOLORTHEME));
								ColorPreference cpreference = (ColorPreference) preference;
								cpreference.setColor(color);
								_prefs.setIntByKeyResId(R.string.PKEY_NIGHTMODECOLORTHEME, color);
								return false;
							}
						}
						else if (key.equals(getString(R.string.PKEY_DEPENDONOSDARKMODE))) {
							// Following the OS dark mode makes the start-in-night-mode choice
							// irrelevant, so it is disabled.
							if (value.toLowerCase().startsWith("t")) findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(false);
							else {
								findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(true);
							}
						}
						else if (key.equals(getString(R.string.PKEY_KEEPBACKLIGHTON))) {
							// While the backlight is always kept on, the waypoint backlight
							// distance and time settings have no effect and are disabled.
							if (value.toLowerCase().startsWith("t")) {
								findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(false);
								findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(false);
							}
							else {
								findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE").setEnabled(true);
								findPreference(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME)).setEnabled(true);
							}
						}
						else if (key.equals("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE")) {
							// The dummy key is not itself a unit value; the entry is stored under
							// the distance key in feet or metres according to iDimensionUnit.
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit, R.string.PKEY_WPBACKLIGHTONDISTANCE, value, Settings02Apperance.this);
							String text1 = getString(R.string.pref05cat0301S);
							String text2 = String.format(getString(R.string.pref05cat0301Sa), value + localizer.getAltUnit());
							preference.setSummary(String.format(text1 + "%n" + text2));
						}
						else if (key.equals(getString(R.string.PKEY_WPKEEPBACKLIGHTONTIME))) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference.findIndexOfValue(value);
							listPreference.setSummary(String.format(getString(R.string.pref05cat0302S), listPreference.getEntries()[index]));
						}
						else if (key.equals(getString(R.string.PKEY_USEVTMMAP))) {
							// Switching between vector and other maps marks the tile provider
							// invalid. Hillshade can only be changed while vector maps are on.
							MapTileProviderFactory.getInstance().flagAsInvalid();
							findPreference(getText(R.string.PKEY_HILLSHADE)).setEnabled(value.startsWith("t"));
						}
						// Returning true lets the framework store newValue as given; only the
						// speed and colour-reset branches return false.
						return true;
					}
				};
			}
			return opcl;
		}
	}
}
