package com.ixvolor.gpslogger;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.BaseAdapter;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity {

	public static class Settings02Apperance extends BaseFrag {
		private int iDimensionUnit;
		private String unit;
		private String unit2;
		private Localizer localizer = null;
		
		private Preference.OnPreferenceChangeListener opcl2 = null;
		
		@Override
		public void
		onCreate(Bundle savedInstanceState)
		{
			// Any failure, such as a missing preference, skips every later step and is logged only
			// at debug level.
			try {
				super.onCreate(savedInstanceState);

				addPreferencesFromResource(R.xml.p002_appearance);

				findPreference(getText(R.string.PKEY_FONT_SIZE)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_DIMENSION_FORMAT)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_STATUSLATLONFORMAT)).setOnPreferenceChangeListener(getSummaryUpdater());

				Preference p = findPreference(getText(R.string.PKEY_NIGHTMODECOLORTHEME));
				if (p != null) {
					p.setOnPreferenceChangeListener(getSummaryUpdater());
				}

				FixedSwitchPreference fswdod = (FixedSwitchPreference) findPreference(getText(R.string.PKEY_DEPENDONOSDARKMODE));
				// From API 27 the switch stays, and start-in-night-mode is disabled while
				// following the OS dark mode; below that the switch is removed and the start
				// option is always enabled.
				if( Build.VERSION.SDK_INT > 26 ) {
					fswdod.setOnPreferenceChangeListener(getSummaryUpdater());
					findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(! fswdod.isChecked() );
				} else {
					p =  findPreference(getText(R.string.pref02NightM_Key));
					if( p != null && p instanceof PreferenceCategory ) {
						PreferenceCategory pc = (PreferenceCategory)p;
						pc.removePreference(fswdod);
					}
					findPreference(getText(R.string.PKEY_STARTINNIGHTMODE)).setEnabled(true);
				}
				
				ListPreference lp;
				lp = (ListPreference) findPreference(getString(R.string.PKEY_MAINSCREENSPLIT));
				lp.setSummary(String.format(getString(R.string.pref02cat0208S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_STARTVIEW));
				lp.setSummary(String.format(getString(R.string.pref02cat0201S), lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW01));
				// A value of "-1" means the subview is off, so the off summary replaces the entry
				// text.
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0202Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_SUBVIEW02));
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0203Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());

				lp = (ListPreference) findPreference(getText(R.string.PKEY_STATUSAUTOHIDE));
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0400Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				
				findPreference(getText(R.string.PKEY_NAVIGATIONPROFILE)).setOnPreferenceChangeListener(getSummaryUpdater());
				
				if( _prefs.getDimensions() == 0 )
					( findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)) ).
						setTitle( R.string.pref02cat0408T );
				else
					( findPreference(getText(R.string.PKEY_STATUS06_SPEEDASPACE)) ).
						setTitle( R.string.pref02cat0408Tb );
				
				CheckBoxPreference cpb = (CheckBoxPreference)( findPreference(getString(R.string.PKEY_STATUS16_HRINPERCENT)) );
				cpb.setOnPreferenceChangeListener(getSummaryUpdater());
				EditTextPreference etp = (EditTextPreference)( findPreference(getString(R.string.PKEY_MAXHR)) );
				etp.setEnabled(cpb.isChecked());
				etp.setSummary(String.format(getString(R.string.pref02cat0417Sum),
							_prefs.getInt(R.string.PKEY_MAXHR, R.string.DVAL_MAXHR)));
				etp.setOnPreferenceChangeListener(getSummaryUpdater());

				localizer = _prefs.getLocalizer();
				iDimensionUnit = _prefs.getDimensions();
				unit = "in " + localizer.getDefaultSpeedUnit();
				// 1 and 3 show feet, 2 shows yards, and 0 or any other value shows meters.
				switch( iDimensionUnit ) {
					default:	unit2 = getText(R.string.dimensionInMeter).toString();	break;
					case 1:		unit2 = getText(R.string.dimensionInFeet).toString();	break;
					case 3:		unit2 = getText(R.string.dimensionInFeet).toString();	break;
					case 2:		unit2 = getText(R.string.dimensionInYard).toString();	break;
				}

				FixedSwitchPreference fsbon = (FixedSwitchPreference)( findPreference(getText(R.string.PKEY_KEEPBACKLIGHTON)) );
				fsbon.setOnPreferenceChangeListener(getSummaryUpdater());
				// The editor's key differs from the stored key; its text is filled from
				// PKEY_WPBACKLIGHTONDISTANCE converted for iDimensionUnit.
				EditTextPreference edt = (EditTextPreference)( findPreference("PREFKEYDUMMY_WPBACKLIGHTONDISTANCE") );
				String cltxt = String.format(getText(R.string.pref05cat0301T).toString(),unit2);
				edt.setTitle(cltxt);
				edt.setDialogTitle(cltxt);
				SettingsUtils.setEditorTextAsLocalisedValue( iDimensionUnit,
					R.string.PKEY_WPBACKLIGHTONDISTANCE, R.string.DVAL_WPBACKLIGHTONDISTANCE, edt,this );
				// Must follow the conversion above, since the summary reads the converted
				// edt.getText().
				edt.setSummary(
						String.format(getString(R.string.pref05cat0301S) + "%n" +
						String.format(getText(R.string.pref05cat0301Sa).toString(), edt.getText() + localizer.getAltUnit())
						));
				edt.setOnPreferenceChangeListener(getSummaryUpdater());
				lp = (ListPreference)( findPreference(getText(R.string.PKEY_WPKEEPBACKLIGHTONTIME)) );
				lp.setSummary(String.format(getString(R.string.pref05cat0302S),lp.getEntry()));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				// The distance and time options are enabled only while keep-backlight-on is off.
				lp.setEnabled(! fsbon.isChecked());
				
				edt.setEnabled(! fsbon.isChecked());
				
				EditTextPreference elwatt = (EditTextPreference) findPreference ( getString(R.string.PKEY_TARGETSPEED_WATT) );
				elwatt.setSummary( String.format ( getString(R.string.pref02cat0423Sum),
					_prefs.getInt ( R.string.PKEY_TARGETSPEED_WATT, R.string.DVAL_TARGETSPEED_WATT ) ) );
				elwatt.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elweight = (EditTextPreference) findPreference ( getString( R.string.PKEY_TARGETSPEED_WEIGHT ) );
				elweight.setSummary( String.format ( getString(R.string.pref02cat0424Sum),
					_prefs.getInt ( R.string.PKEY_TARGETSPEED_WEIGHT, R.string.DVAL_TARGETSPEED_WEIGHT ) ) );
				elweight.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elfmax = (EditTextPreference) findPreference ( getString( R.string.PKEY_TARGETSPEED_MAX ) );
				elfmax.setTitle ( 
					String.format ( getText(R.string.pref02cat0426T).toString(), unit ) );
				elfmax.setDialogTitle(
					String.format ( getText(R.string.pref02cat0426DT).toString(), unit ) );
				// Must run before the summary below, which reads the text this call sets.
				setTextAsSpeed( iDimensionUnit, 
					R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX, elfmax,2 );
				elfmax.setSummary( String.format ( String.format(getString(R.string.pref02cat0426S), unit)+ "%n" + 
					String.format ( getString(R.string.pref02cat0426Sum),
						elfmax.getText() + " " + localizer.getDefaultSpeedUnit()) ) );
				elfmax.setOnPreferenceChangeListener(getSummaryUpdater());

				EditTextPreference elfactor = (EditTextPreference) findPreference ( getString(R.string.PKEY_TARGETSPEED_FACTOR ) );
				elfactor.setSummary( String.format ( getString(R.string.pref02cat0425Sum),
					(double) _prefs.getDouble ( R.string.PKEY_TARGETSPEED_FACTOR, R.string.DVAL_TARGETSPEED_FACTOR ) ) );
				elfactor.setOnPreferenceChangeListener(getSummaryUpdater());
				
				lp = (ListPreference)findPreference( getText(R.string.PKEY_STATUS_AS_NOTIFICATION) );
				if( lp.getValue().equalsIgnoreCase("-1"))
					lp.setSummary(getString(R.string.pref02cat0500Soff));
				lp.setOnPreferenceChangeListener(getSummaryUpdater());
				
				lp = (ListPreference)findPreference( getText(R.string.PKEY_NAVI_AS_NOTIFICATION) );
				// Below Lollipop the list is disabled and gets no listener.
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
					lp.setEnabled(false);
				else {
					if( lp.getValue().equalsIgnoreCase("-1"))
						lp.setSummary(getString(R.string.pref02cat0501Soff));
					lp.setOnPreferenceChangeListener(getSummaryUpdater());
				}

				cpb = (CheckBoxPreference)findPreference( getText(R.string.PKEY_MAPCENTER) );
				cpb.setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_MAPROTATE)).setEnabled( cpb.isChecked() );
				findPreference(getText(R.string.PKEY_MAPOPACITYDAY)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_MAPOPACITYNIGHT)).setOnPreferenceChangeListener(getSummaryUpdater());
				findPreference(getText(R.string.PKEY_BACKPATHOPACITY)).setOnPreferenceChangeListener(getSummaryUpdater());
				p = findPreference(getText(R.string.PKEY_COLORPATH));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				// A stored value of -1 makes the preference fall back to the DVAL default.
				if( _prefs.getInt( R.string.PKEY_COLORPATH ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORPATH));
				p = findPreference(getText(R.string.PKEY_COLORNAVI));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_COLORNAVI ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORNAVI));
				p = findPreference(getText(R.string.PKEY_COLORRECORD));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_COLORRECORD ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_COLORRECORD));

				p = findPreference(getText(R.string.PKEY_NIGHTMODECOLORTHEME));
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				if( _prefs.getInt( R.string.PKEY_NIGHTMODECOLORTHEME ) == -1 )
					p.setDefaultValue(getText(R.string.DVAL_NIGHTMODECOLORTHEME));

				p = findPreference(getText(R.string.PKEY_USEVTMMAP));
				p.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
				p.setOnPreferenceChangeListener(getSummaryUpdater());
				// Hillshade is enabled only while the vector map option is checked.
				findPreference(getText(R.string.PKEY_HILLSHADE)).setEnabled( ((CheckBoxPreference)p).isChecked() );

				// Rebuilds the view switches and trims the start and subview lists to the active
				// views; it also sets which multi-view screens are enabled before they are filled
				// below.
				generateStartViewLists( true );

				PreferenceScreen
				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat06));
				// Outside the default profile the whole multi-view section is locked and its title
				// gets a marker.
				if( ! _prefs.isDefaultProfile()) {
					pscr.setEnabled(false);
					pscr.setTitle("[Profile!] " + pscr.getTitle());
				}
				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0601));
				genMultiView( "1", pscr, _prefs.getMultiViews1() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0602));
				genMultiView( "2", pscr, _prefs.getMultiViews2() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0603));
				genMultiView( "3", pscr, _prefs.getMultiViews3() );

				pscr = (PreferenceScreen)findPreference(getString(R.string.pref02cat0604));
				genMultiView( "4", pscr, _prefs.getMultiViews4() );
				
				checkForProfileRelevantSettings();
			} catch( Throwable t ) {
				Log.d( "SettingsActivity", "" + t.getMessage(), t);
			}
		}
		
		/**
		 * Builds one list per stored slot, keyed host_idx + "mv_val" + slot, for example
		 * "1mv_val2". Values index into multiViewE, "-1" marks an empty slot left out of the
		 * summary, and a null slot stays unselected.
		 */
		private void genMultiView( String host_idx, PreferenceScreen preferenceScreen,
			String[] multis )
		{
			ArrayList<String> selected = new ArrayList<>();
			int iMax = multis.length;
			ListPreference lpdummy;
			String   key, title;
			String[] view_names = getResources().getStringArray( R.array.multiViewE );
			for( int i = 0; i < iMax; ++i ) {
				key = host_idx+"mv_val"+(i+1);
				lpdummy = new ListPreference( _act );
				lpdummy.setKey(key);
				// Not persisted on its own; the change handler writes the value into the host's
				// string array instead.
				lpdummy.setPersistent(false);
				lpdummy.setEntries(R.array.multiViewEExplain);
				lpdummy.setEntryValues(R.array.multiViewV); // = idx
				if( multis[i] != null ) {
					if( ! multis[i].equals("-1"))
						selected.add(view_names[Integer.parseInt(multis[i])]);
					lpdummy.setValue(multis[i]);
				}

				title = getString(R.string.pref02cat0601V) + " " + (i+1) + ": " + 
					lpdummy.getEntry();
				lpdummy.setTitle(title);
				lpdummy.setOnPreferenceChangeListener(getMultiViewHandler());
				preferenceScreen.addPreference(lpdummy);
			}

			preferenceScreen.setSummary( getString(R.string.pref02cat060xS) + " " +selected.toString());
			
			((BaseAdapter)preferenceScreen.getRootAdapter()).registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
				}
				@Override
				public void onInvalidated() {
					super.onInvalidated();
				}
			});
		}
		
		private Preference.OnPreferenceChangeListener
		
		getMultiViewHandler() {
			// Created once and shared by every slot list of all four hosts; the key alone tells
			// them apart.
			if( opcl2 == null )
				opcl2 = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
						Object newValue)
					{
						String nv;
						if( newValue != null )
							nv = newValue.toString();
						else
							nv = null;

						String key = preference.getKey();
						
						ListPreference lp = (ListPreference) preference;
						
						// The slot number is read from the last character of the key and the host
						// from the first, so this only works for one-digit slots and hosts '1' to
						// '4'; key "2mv_val3" updates index 2 of the second list.
						int i = lp.findIndexOfValue(nv);
						String title = getString(R.string.pref02cat0601V) + " "
							 + key.substring(( key.length()-1 )) + ": " + lp.getEntries()[i];
						lp.setTitle(title);
						
						int idx = Integer.parseInt(key.substring(( key.length()-1 ))) - 1;
						
						String prekey = null;
						String host_title = null;
						
						switch( key.charAt(0)) {
							case '1': prekey = getString(R.string.PKEY_MULTIVIEW1LIST); host_title = getString(R.string.pref02cat0601); break;
							case '2': prekey = getString(R.string.PKEY_MULTIVIEW2LIST); host_title = getString(R.string.pref02cat0602); break;
							case '3': prekey = getString(R.string.PKEY_MULTIVIEW3LIST); host_title = getString(R.string.pref02cat0603); break;
							case '4': prekey = getString(R.string.PKEY_MULTIVIEW4LIST); host_title = getString(R.string.pref02cat0604); break;
						}
						
						if( prekey != null && host_title != null ) {
							String[] saved = _prefs.getStringArray(prekey);
							// Writes only the changed slot back into the stored array, which must
							// already be at least as long as the slot number.
							saved[idx] = nv;
							_prefs.setStringArray(prekey,saved);
							// Rebuilds the host summary and notifies the root adapter so the new
							// selection shows without reopening the screen.
							genSelValList((PreferenceScreen)findPreference(host_title), saved );
						}
						
						return true;
					}

					private void genSelValList(
						PreferenceScreen ps,
						String[] multis )
					{
						
						ArrayList<String> selected = new ArrayList<>();
						int iMax = multis.length;
						String[] view_names = getResources().getStringArray( R.array.multiViewE );
						for( int i = 0; i < iMax; ++i ) {
							if( multis.length > i && multis[i] != null && ! multis[i].equals("-1"))
								selected.add(view_names[Integer.parseInt(multis[i])]);
						}
						
						ps.setSummary(getString(R.string.pref02cat060xS) + " " +selected.toString());
						((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
					}		
				};
			return opcl2;
		}

		private void generateStartViewLists( boolean top_level ) {
			int i;
			String[] view_numbers;
			Set<String> userActiveViews = new HashSet<>();
			// Round-trips through parseInt so a stored "07" matches the plain "7" used in the
			// checks below; a non-numeric value throws.
			for( String v : _prefs.getUserActiveViews() ) {
				userActiveViews.add(Integer.toString(Integer.parseInt(v)));
			}
			
			String[] view_names = getResources().getStringArray( R.array.pref02cat0201E );

			if( top_level ) {
				PreferenceCategory pc = (PreferenceCategory) findPreference( getText(R.string.pref02cat02b));
				pc.removeAll();
				// One switch per view name, keyed "viewList" plus its index and checked when that
				// index is active.
				for( i=0; i<view_names.length; ++i ) {
					FixedSwitchPreference fsp =
						new FixedSwitchPreference( _act );
					fsp.setKey( "viewList" + Integer.toString(i));
					fsp.setTitle(view_names[i]);
					fsp.setOnPreferenceChangeListener(getSummaryUpdater());
					if( userActiveViews.contains(Integer.toString(i)))
						fsp.setChecked(true);
					else
						fsp.setChecked(false);
					pc.addPreference(fsp);
				}
			}

			view_numbers = getResources().getStringArray(R.array.pref02cat0201V);

			// Start view list
			ListPreference lpe = (ListPreference)findPreference(getText(R.string.PKEY_STARTVIEW));

			ArrayList<String> aeList = new ArrayList<>(); // Names
			aeList.addAll(Arrays.asList(view_names));
			ArrayList<String> aeListn = new ArrayList<>(); // Indexes
			aeListn.addAll(Arrays.asList(view_numbers));
			shrinkList( lpe, aeList, aeListn, userActiveViews );

			// Subview lists
			userActiveViews.add("-1");
			aeList.add(0, getString(R.string.pref02cat0201E_NONE_ENTRY));
			aeListn.add(0, "-1");

			ListPreference lps1 = (ListPreference)findPreference(getText(R.string.PKEY_SUBVIEW01));
			shrinkList( lps1, aeList, aeListn, userActiveViews );
			ListPreference lps2 = (ListPreference)findPreference(getText(R.string.PKEY_SUBVIEW02));
			// The second subview list reuses the first one's trimmed arrays rather than trimming
			// again.
			lps2.setEntries(lps1.getEntries());
			lps2.setEntryValues(lps1.getEntryValues());
			
			// Each multi-view screen is usable only while view 17, 18, 19 or 20 is active.
			findPreference(getText(R.string.pref02cat0601)).setEnabled( userActiveViews.contains("17") );
			findPreference(getText(R.string.pref02cat0602)).setEnabled( userActiveViews.contains("18") );
			findPreference(getText(R.string.pref02cat0603)).setEnabled( userActiveViews.contains("19") );
			findPreference(getText(R.string.pref02cat0604)).setEnabled( userActiveViews.contains("20") );
		}

		/**
		 * Keeps, in list order, each entry whose value is in userActiveViews; aeList and aeListn
		 * must line up by index. The arrays are sized to the set, so slots past the last match
		 * stay null.
		 */
		private void shrinkList( ListPreference lpe, List<String> aeList, List<String> aeListn,
			Set<String> userActiveViews )
		{
			String[] mEntries;
			String[] mEntryValues;

			mEntries = new String[ userActiveViews.size() ];
			mEntryValues = new String[ userActiveViews.size() ];
			int j = 0, i = 0;
			for( String v : aeListn ) { // v is index
				if( userActiveViews.contains(v)) {
					mEntries[j] = aeList.get(i);
					mEntryValues[j] = aeListn.get(i);
					++j;
				}
				++i;
			}
			lpe.setEntries( mEntries );
			lpe.setEntryValues( mEntryValues );
		}
	}

}
