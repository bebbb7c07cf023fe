package com.ixvolor.gpslogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.Log;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FListPreference;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class SettingsActivity extends PreferenceActivity
{
	private static FileFilter XMLFilter;

	public static class Settings06OpenStreetMapData extends BaseFrag implements
			SharedPreferences.OnSharedPreferenceChangeListener
	{
		private ListPreference baseLayerPreference;
		private XmlRenderThemeStyleMenu mRenderthemeOptions;
		private PreferenceCategory renderthemeMenuCategory;

		private FListPreference themeSelector;

		private void updateThemeRendererSelectionAfterThemeDirChange(final File f,
				final String lastSelected)
		{
			// entries holds the labels shown and names the stored values; both lists must grow in
			// step so index i means the same theme in each.
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<String> entries = new ArrayList<String>();
			// When never set, the VTM renderer counts as on for API 19 and later, which adds three
			// more built-in themes.
			final boolean pkeyUsevtmmap = _prefs.getBoolean(getString(R.string.PKEY_USEVTMMAP),
					Build.VERSION.SDK_INT >= 19);

			if (pkeyUsevtmmap)
				entries.add("VTM/Mapsforge");
			else
				entries.add("Mapsforge");
			names.add("DEFAULT-Theme");

			entries.add("OpenStreetMap");
			names.add("DEFAULT-OSM-Theme");

			if (pkeyUsevtmmap)
			{
				entries.add("VTM NewTron");
				names.add("DEFAULT-NEWTRON-Theme");
				entries.add("VTM OSM-Gray");
				names.add("DEFAULT-OSMGRAY-Theme");
				entries.add("VTM Tubes");
				names.add("DEFAULT-TRONRENDER-Theme");
			}

			if (f != null && themeSelector != null)
			{
				// listFiles returns null when f is not a readable directory; that case falls
				// through to the disabled menu below.
				final File[] fx = f.listFiles(XMLFilter);
				if (fx != null && fx.length > 0)
				{
					renderthemeMenuCategory.setEnabled(true);
					for (final File fn : fx)
					{
						final String tmpName = fn.getName();
						// Drops the last four characters for the label, so "hiking.xml" is shown
						// as "hiking" while the full file name is stored.
						entries.add(tmpName.substring(0, tmpName.length() - 4));
						names.add(tmpName);
					}
					setThemeSelectorValue(f, lastSelected, entries, names);
					// nothing selected yet: let the user pick a theme
					if (lastSelected == null)
						themeSelector.doMyShow();
					// Returning here keeps the theme menu category enabled; only the path without
					// custom theme files disables it.
					return;
				}
			}

			// Without custom themes the category is cleared and shows one disabled placeholder,
			// while the selector still offers the built-in themes.
			renderthemeMenuCategory.setEnabled(false);
			renderthemeMenuCategory.removeAll();
			final EditTextPreference p = new EditTextPreference(getPreferenceScreen()
					.getContext());
			p.setTitle(getString(R.string.noneEntry));
			p.setEnabled(false);
			renderthemeMenuCategory.addPreference(p);
			setThemeSelectorValue(f, lastSelected, entries, names);
		}

		/**
		 * Sets the theme to choose. If pkey is null, it will take the first from the theme list
		 */
		private void setThemeSelectorValue(final File f, String pkey,
				final ArrayList<String> entries, final ArrayList<String> names)
		{
			themeSelector.setEnabled(true);
			final String[] arr = new String[entries.size()];
			entries.toArray(arr);
			final int size = names.size();
			final String[] arr2 = new String[size];
			names.toArray(arr2);
			themeSelector.setEntries(arr);
			themeSelector.setEntryValues(arr2);
			if (size > 0)
			{
				int selectedIndex = 0;
				// selectedIndex is reset to -1 after every miss and kept only on a match, so it
				// stays -1 when pkey is null or names no stored entry.
				for (int i = 0; i < arr2.length; ++i)
				{
					if (arr2[i].equals(pkey))
					{
						selectedIndex = i;
						break;
					}
					selectedIndex = -1;
				}

				// With no match, the first value is written back to PKEY_OSM_THEME and the render
				// theme reloaded, so the stored key and the list agree. As built by the caller,
				// that first value is always "DEFAULT-Theme".
				if (selectedIndex == -1)
				{
					selectedIndex = 0;
					pkey = arr2[0];
					_prefs.setString(R.string.PKEY_OSM_THEME, pkey);
					updateOnRenderThemeChange(f, pkey);
				}

				themeSelector.setValueIndex(selectedIndex);
			}
		}

		@Override
		public void onStop()
		{
			// After this the fragment no longer rebuilds menus on preference changes.
			_prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onStop();
		}

		private void createRenderthemeMenu(final XmlRenderThemeStyleMenu renderthemeOptions)
		{
			final Context context = getPreferenceScreen().getContext();
			mRenderthemeOptions = renderthemeOptions;
			renderthemeMenuCategory.removeAll();

			baseLayerPreference = new ListPreference(context);
			// Layer and overlay keys share the "osm-theme-pref-" prefix; this key holds the chosen
			// base layer for this theme.
			baseLayerPreference.setKey("osm-theme-pref-" + renderthemeOptions.getId());
			baseLayerPreference.setTitle(R.string.pref_themeSubSection);

			final String defaultLanguage = Locale.getDefault().getLanguage();
			// populate the layers
			final Map<String, XmlRenderThemeStyleLayer> mRenderthemeOptionsLayers = renderthemeOptions
					.getLayers();
			// The first pass counts visible layers so both arrays are sized exactly; the second
			// pass must apply the same isVisible test or the arrays get null slots.
			int visibleLayers = 0;
			for (final XmlRenderThemeStyleLayer renderthemeOptionsLayers2 : mRenderthemeOptionsLayers
					.values())
				if (renderthemeOptionsLayers2.isVisible())
					++visibleLayers;
			final CharSequence entries[] = new CharSequence[visibleLayers];
			final CharSequence entryValues[] = new CharSequence[visibleLayers];
			int i = 0;
			for (final XmlRenderThemeStyleLayer layer : mRenderthemeOptionsLayers.values())
			{
				if (layer.isVisible())
				{
					entries[i] = layer.getTitle(defaultLanguage);
					entryValues[i] = "osm-theme-pref-" + layer.getId();
					++i;
				}
			}
			baseLayerPreference.setEntries(entries);
			baseLayerPreference.setEntryValues(entryValues);

			baseLayerPreference.setEnabled(true);
			baseLayerPreference.setPersistent(true);

			final String defaultlayer = "osm-theme-pref-" + renderthemeOptions.getDefaultValue();
			final String currentLayerId = _prefs.getString(
					"osm-theme-pref-" + mRenderthemeOptions.getId(),
					defaultlayer);
			baseLayerPreference.setDefaultValue(defaultlayer);
			baseLayerPreference.setValue(currentLayerId);

			renderthemeMenuCategory.addPreference(baseLayerPreference);

			// Strips the "osm-theme-pref-" prefix to get the layer id; an id the theme does not
			// know falls back to the theme's default layer.
			String currentlyActiveLayerId = baseLayerPreference.getValue().substring(
					"osm-theme-pref-".length());
			if (currentlyActiveLayerId == null
					|| !renderthemeOptions.getLayers().containsKey(currentlyActiveLayerId))
				currentlyActiveLayerId = renderthemeOptions.getLayer(
						renderthemeOptions.getDefaultValue()).getId();

			baseLayerPreference.setSummary(renderthemeOptions.getLayer(currentlyActiveLayerId)
					.getTitle(defaultLanguage));

			for (final XmlRenderThemeStyleLayer overlay : renderthemeOptions.getLayer(
					currentlyActiveLayerId).getOverlays())
			{
				final CheckBoxPreference c = new CheckBoxPreference(context);
				c.setKey("osm-theme-pref-" + overlay.getId());
				c.setPersistent(true);
				c.setTitle(overlay.getTitle(defaultLanguage));

				// The overlay's own enabled flag is applied only when findPreference finds nothing
				// under that key.
				if (findPreference("osm-theme-pref-" + overlay.getId()) == null)
					c.setChecked(overlay.isEnabled());

				renderthemeMenuCategory.addPreference(c);
			}

		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
				final String key)
		{
			try
			{
				// A new base layer has different overlays, so the menu is rebuilt.
				if (mRenderthemeOptions != null
						&& ("osm-theme-pref-" + mRenderthemeOptions.getId()).equals(key))
				{
					createRenderthemeMenu(mRenderthemeOptions);
				}

				if (key.equals(getString(R.string.PKEY_OSM_THEMEDIR)))
				{
					final String newFolder = sharedPreferences.getString(key, null);
					// A removed folder key is ignored and leaves the selector as it is.
					if (newFolder != null)
					{
						final String lastSelected = sharedPreferences.getString(
								getString(R.string.PKEY_OSM_THEME), null);
						updateThemeRendererSelectionAfterThemeDirChange(new File(newFolder),
								lastSelected);
					}
				}

				if (key.equals(getString(R.string.PKEY_OSM_MAPDIR)))
				{
					final String newFolder = sharedPreferences.getString(key, null);
					if (newFolder != null)
						createMapLanguagePreferences();
				}

			}
			catch (final Throwable t)
			{

			}
		}
	}

	public static class Settings05OutDoorNavi extends BaseFrag
	{
		private Localizer localizer = null;

		private String unit;

		private int iDimensionUnit = -1;

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			try
			{
				super.onCreate(savedInstanceState);

				addPreferencesFromResource(R.xml.p005_outdoornav);

				localizer = _prefs.getLocalizer();

				iDimensionUnit = _prefs.getDimensions();
				// Codes 1 and 3 both show feet, 2 shows yards, and any other value, including the
				// initial -1, shows meters.
				switch (iDimensionUnit)
				{
					case 1:
						unit = getText(R.string.dimensionInFeet).toString();
						break;
					case 2:
						unit = getText(R.string.dimensionInYard).toString();
						break;
					case 3:
						unit = getText(R.string.dimensionInFeet).toString();
						break;
					default:
						unit = getText(R.string.dimensionInMeter).toString();

				}

				// reached
				EditTextPreference etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPREACHED");
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPREACHED, R.string.DVAL_WPREACHED, etp, this);
				String dummy = String.format(getText(R.string.pref05cat0101S).toString(), unit);
				// The outer String.format turns the "%n" into a line separator.
				etp.setSummary(String.format(dummy
						+ "%n"
						+ String.format(getText(R.string.pref05cat0101Sa).toString(), etp.getText()
								+ localizer.getAltUnit())));
				etp.setDialogMessage(dummy);
				// One lazily created listener serves every preference here and tells them apart by
				// key.
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// next
				etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPNEXTDISTANCE");
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPNEXTDISTANCE, R.string.DVAL_WPNEXTDISTANCE, etp, this);
				String dummy2 = String.format(getText(R.string.pref05cat0102S).toString(), unit);
				etp.setSummary(String.format(dummy2
						+ "%n"
						+ String.format(getText(R.string.pref05cat0102Sa).toString(), etp.getText()
								+ localizer.getAltUnit())));
				etp.setDialogMessage(dummy2);
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify distance
				etp = (EditTextPreference) findPreference("PREFKEYDUMMY_WPNOTIFYDISTANCE");
				String dummy3 = String.format(getText(R.string.pref05cat0201T).toString(), unit);
				etp.setTitle(dummy3);
				etp.setDialogTitle(dummy3);
				SettingsUtils.setEditorTextAsLocalisedValue(iDimensionUnit,
						R.string.PKEY_WPNOTIFYDISTANCE, R.string.DVAL_WPNOTIFYDISTANCE, etp, this);
				etp.setSummary(String.format(getString(R.string.pref05cat0201S)
						+ "%n"
						+ String.format(getString(R.string.pref05cat0201Sa),
								etp.getText() + localizer.getAltUnit())));
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify duration
				ListPreference lp = (ListPreference) findPreference(getText(R.string.PKEY_WPNOTIFYDURATION));
				lp.setSummary(String.format(getString(R.string.pref05cat0203S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				// notify sound
				lp = (ListPreference) findPreference(getText(R.string.PKEY_WPNOTIFYSOUND));
				SettingsUtils.fillNotificatioNList(lp, false, null, null);

				final String val = _prefs.getString(R.string.PKEY_WPNOTIFYSOUND,
						R.string.DVAL_WPNOTIFYSOUND);
				if (!TextUtils.isEmpty(val))
				{
					try
					{
						// A stored sound that cannot be set leaves the list's current value
						// untouched.
						lp.setValue(val);
					}
					catch (final Throwable t)
					{
						// no change of data?
					}
				}
				else
				{
					// With no stored sound, the first entry is selected if the list has any.
					if (lp.getEntryValues().length > 0)
						lp.setValue(lp.getEntryValues()[0].toString()); // fallback
				}

				lp.setSummary(String.format(getString(R.string.pref05cat0202S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				checkForProfileRelevantSettings();
			}
			catch (final Throwable t)
			{
				// Any failure is only logged; the preferences after the failing step stay unset.
				Log.d("SettingsActivity", "" + t.getMessage(), t);
			}
		}

		private Preference.OnPreferenceChangeListener opcl = null;

		private Preference.OnPreferenceChangeListener getSummaryUpdater()
		{
			if (opcl == null)
			{
				opcl = new Preference.OnPreferenceChangeListener()
				{

					@Override
					public boolean onPreferenceChange(final Preference preference,
							final Object newValue)
					{
						// The value still carries the unit shown in the editor and is converted by
						// setFeetOrMeterValue before it is stored.
						final String value = newValue.toString();
						final String key = preference.getKey();
						if (key.equals("PREFKEYDUMMY_WPNOTIFYDISTANCE"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPNOTIFYDISTANCE, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(getString(R.string.pref05cat0201S)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0201Sa), value
											+ localizer.getAltUnit())));
						}
						else if (key.equals("PREFKEYDUMMY_WPNEXTDISTANCE"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPNEXTDISTANCE, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(String.format(
									getString(R.string.pref05cat0102S), unit)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0102Sa),
											value + localizer.getAltUnit())));
						}
						else if (key.equals("PREFKEYDUMMY_WPREACHED"))
						{
							SettingsUtils.setFeetOrMeterValue(iDimensionUnit,
									R.string.PKEY_WPREACHED, value, Settings05OutDoorNavi.this);
							preference.setSummary(String.format(String.format(
									getString(R.string.pref05cat0101S), unit)
									+ "%n"
									+ String.format(getString(R.string.pref05cat0101Sa),
											value + localizer.getAltUnit())));
						}
						else if (key.equals(getString(R.string.PKEY_WPNOTIFYSOUND)))
						{
							final ListPreference lpt = (ListPreference) preference;
							// value must be one of the list's entry values, since its index
							// selects the label shown.
							lpt.setSummary(String.format(
									getString(R.string.pref05cat0202S),
									lpt.getEntries()[lpt.findIndexOfValue(value)]));
							// Picking a sound also plays it once.
							SettingsUtils.playSound(value);
						}
						else if (key.equals(getString(R.string.PKEY_WPNOTIFYDURATION)))
						{
							final ListPreference lp = (ListPreference) preference;
							lp.setSummary(String.format(getString(R.string.pref05cat0203S),
									lp.getEntries()[lp.findIndexOfValue(value)]));
						}
						// Returning true lets the preference accept and persist the new value.
						return true;
					}
				};
			}
			return opcl;
		}
	}

	public static class Settings03SpecialOptions extends BaseFrag
	{
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			try
			{
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.p003_special);
				final Settings03SpecialOptionsDelegate s3opo = new Settings03SpecialOptionsDelegate(
						getActivity(), getPreferenceManager(), getPreferenceScreen());
				// The delegate sets up the preferences of this screen from the resource loaded
				// above.
				s3opo.init();

				checkForProfileRelevantSettings();

			}
			catch (final Throwable t)
			{
				Log.d("SettingsActivity", "" + t.getMessage(), t);
			}
		}
	}

	public static class Settings02Apperance extends BaseFrag
	{
		private String unit, unit2;
		private int iDimensionUnit;

		private Localizer localizer = null;

		private Preference.OnPreferenceChangeListener opcl2 = null;

		private Preference.OnPreferenceChangeListener opcl = null;
	}
}
