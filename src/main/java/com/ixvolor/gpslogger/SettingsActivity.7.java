package com.ixvolor.gpslogger;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;
import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.openmap.io.HttpEngine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/*
 * user preferences configuration activity.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Set back to false once a device with a matching service is found.
     */
    private boolean antPlusDeviceConnectInProgress = false;
    
    public static class Settings06OpenMapData  extends BaseFrag implements SharedPreferences.OnSharedPreferenceChangeListener {
        
        
        /**
         * <b><pre>
         * 
         * key      => name do have a more user frindly output  
         * 
         * </pre></b>
         */
        private HashMap<String, String> iKeyToName = null;
        
        private ListPreference iPref06OMDProviders = null;
        
        private PreferenceScreen iToUseInAppProvidersScreen = null; 

        
	    //our data has changed so lets reflect this in our summary.
	    private Preference.OnPreferenceChangeListener opcl = null;
	    
	    /**
	     * <b><pre>
	     * 
	     * To create the PreferenceChangeListener for the user interface.
	     * 
	     * </pre></b>
	     *
	     * @return the change listener for the GUI elements
	     */
	    private Preference.OnPreferenceChangeListener getSummaryUpdater() {
	        
	        if (opcl==null) {
                opcl = new Preference.OnPreferenceChangeListener() {
    
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        try {
                            
                            String aValue = newValue.toString().trim();
                            String key    = pref.getKey();
                            
                            if( key.equals(getText(R.string.PKEY_OMD_PROVIDER)) ) {
                                ListPreference ap = (ListPreference)pref;
                                
                                CharSequence[] cs = ap.getEntries();
                                int pos = ap.findIndexOfValue(aValue);
                                String aName = cs[pos].toString(); 
                                
                                pref.setSummary(String.format(getString(R.string.pref06cat0101S), aName));
                                _prefs.setOMDProviderAsKey(aValue);
                            } else if( key.equals(getString(R.string.PKEY_OMD_CUSTOMURL)) ) {
                                
                                String aLower = aValue.toLowerCase().trim();
                                
                                // A blank entry, or one of only spaces, clears both the typed URL
                                // and the accepted URL, so the custom provider is dropped.
                                if (aLower.length()==0)
                                {
                                    // We just delete the set custom server                                    
                                    _prefs.removePrefKey(getString(R.string.PKEY_OMD_CUSTOMURLFINAL));
                                    _prefs.removePrefKey(getString(R.string.PKEY_OMD_CUSTOMURL));
                                    pref.setSummary(String.format(getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sb), getString(R.string.empty))));
                                    // The factory is reinitialised before the list is rebuilt, so
                                    // generateProviderList reads the provider set without the
                                    // custom server.
                                    MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome();    
                                    generateProviderList();
                                }
                                else
                                {
                                    if (! ( aLower.startsWith("https://") || (BaseApp.allowPlainHTTP() && aLower.startsWith("http://")))) {
                                        Toast.makeText(_act, getText(R.string.omdNoURL), Toast.LENGTH_LONG).show();
                                    }
                                    else if (aLower.indexOf("{x}") > -1 && aLower.indexOf("{y}") > -1 && aLower.indexOf("{z}") > -1) {
                                        
                                        // We check first if we use not the osm provider.
                                        if ( aLower.indexOf("tile.openstreetmap.org") == -1 ) {
                                            // Reached only for an allowed scheme, all three
                                            // placeholders {x}, {y} and {z} (matched on the
                                            // lowercased copy), and a host other than
                                            // tile.openstreetmap.org. Only here is the server
                                            // tested by downloading a tile.
                                            checkCustomUrl(aValue, (EditTextPreference)pref);
                                        }
                                        else {
                                            Toast.makeText(_act, getText(R.string.omdNoOpenSteetMap), Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(_act, getText(R.string.omdNoXYZ), Toast.LENGTH_LONG).show();
                                    }
                                    
                                } // else aLower.length()==0
                                
                            } // else if( key.equals(getString(R.string.PKEY_OMD_CUSTOMURL)) ) 
                            
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }
    
                        // Returning true lets the preference store newValue in every branch,
                        // including those that only show a toast. A custom server counts as
                        // accepted only once PKEY_OMD_CUSTOMURLFINAL is written after a successful
                        // download.
                        return true;
                    } // onPreferenceChange
    
                    
                    /**
                     * <b><pre>
                     * 
                     * Method to load the current selected Custom URL from web.
                     * 
                     * If the loading was ok, then the server will be accepted
                     * 
                     * </pre></b>
                     *
                     * @param aUrl
                     * @param editField
                     */
                    private void checkCustomUrl(String aUrl, EditTextPreference editField) {
                    	
                        MapTileProvider mtp = MapTileProviderFactory.getInstance().generateCustomMapTileProvider(aUrl);
                        
                        // The test tile is taken from the current record's position. Without a
                        // record nothing is downloaded, and only a toast is shown.
                        Record aRec = GPSLoggerCore.getInstance()._currentRecord;
                        if (aRec != null) {
                            // The download runs in doInBackground, off the UI thread.
                            // onPostExecute runs on the UI thread, so the preference, the dialog
                            // and the summary are updated there.
                            new AsyncTask<Void, Void, Drawable>() {
                                @Override
                                protected Drawable doInBackground(Void... params) {
                                    // We perform it here so not in the UI thread.
                                    int tile[] = MapUtil.getInstance().getTile(aRec.getLongitude(), aRec.getLatitude(), 8);
                                    // The tile is the one MapUtil returns for the record's
                                    // longitude and latitude at zoom 8.
                                    String theUrl = mtp.getDownloadUrl(tile);
                                    MapTileDatabase mapStore = MapTileDatabase.getInstance(GPSLoggerApp.getAppContext(), mtp.getLocalMapDir());
                                    HttpEngine tmpEngine = new HttpEngine(null, getActivity());
                                    Drawable aImage = null;
                                    // Without a tile database for the provider's local map
                                    // directory, the image stays null, and the test counts as
                                    // failed.
                                    if (mapStore!=null) {
                                    	aImage = tmpEngine.downloadPng(theUrl, tile, null, mapStore, true, null);
                                    }
                                    return aImage;
                                }

                                @Override
                                protected void onPostExecute(Drawable result) {
                                    if( result != null) {
                                        // The accepted URL is stored only after a tile was
                                        // actually received. The reinit and the list rebuild below
                                        // depend on this key.
                                        _prefs.setString(R.string.PKEY_OMD_CUSTOMURLFINAL, aUrl);
                                        ImageView iv =new ImageView(_act);
                                        iv.setImageDrawable(result);
                                        iv.setPadding(10, 10, 10, 10);
                                        GenericConfirm.getInstance().Info(_act, _act.getText(R.string.omdOkT), iv, null);
                                        
                                        String s1 = getString(R.string.pref06cat0102S) + "%n" + String.format(getString(R.string.pref06cat0102Sa), editField.getText().trim());
                                        // The outer String.format turns the "%n" added to s1 into
                                        // a line separator.
                                        editField.setSummary(String.format(s1));
                                        MapTileProviderFactory.getInstance().reInitProviderAfterCallingHome(); 
                                        generateProviderList();
                                    }
                                    else {
                                        Toast.makeText(getActivity(), _act.getText(R.string.omdNoImage) , Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();
                        }
                        else {
                            Toast.makeText(_act, "Sorry GPSLogger need a valid location to test the specified tile server", Toast.LENGTH_LONG).show();
                        }
                        
                    }

                };
	        }

	        return opcl;
	    } // getSummaryUpdater    
	    
	    /**
	     * <b><pre>
	     * 
	     * Method to create a list of possible and selected providers using users settings.  
         * </pre></b>
	     *   
	     */
        private void generateProviderList() {
            MapTileProviderFactory mtpf = MapTileProviderFactory.getInstance();
        	
            try {
            	// We generate a combobox of all providers.
                iPref06OMDProviders.setEntries(mtpf.getUserEnabledMapTileProvidersNamesAsArray());
                iPref06OMDProviders.setEntryValues(mtpf.getUserEnabledMapTileProvidersKeysAsArray());
                
                // If the stored provider is not among the user-enabled ones, the first entry is
                // selected and written back. This keeps the stored key and the visible selection
                // the same.
                String a = _prefs.getString(R.string.PKEY_OMD_PROVIDER, R.string.DVAL_OMD_PROVIDER);
                int op1 = iPref06OMDProviders.findIndexOfValue(a);
                if ( op1> -1) {
                    iPref06OMDProviders.setValueIndex(op1);
                }
                else
                {
                    // Fall back to the first provider and store it
                    iPref06OMDProviders.setValueIndex(0);
                    _prefs.setString(R.string.PKEY_OMD_PROVIDER, iPref06OMDProviders.getValue());
                }
                CharSequence s = iPref06OMDProviders.getEntry();
                if (s != null)
                {
                    iPref06OMDProviders.setSummary(String.format(getString(R.string.pref06cat0101S), s.toString()));
                }
            }
            catch (Throwable t) {
                Log.d("SettingsActivity", "" + t.getMessage());
            }
            
            
            // This is a separate try block, so the checkbox screen is still built when filling the
            // dropdown above throws.
            try {
            	
            	// We empty the list and then we generate the providers in the list.
	            PreferenceScreen pv = iToUseInAppProvidersScreen;
	            // Cleared first because this method runs again after every custom-URL change.
	            // Otherwise the checkboxes would be added twice.
	            pv.removeAll();
	            
	            // We show all providers to the end user in the list.
	            List<MapTileProvider> mtol = mtpf.getAllMapTileProviderNamesAndKeys();
	            
	            // key to name hash map
	            iKeyToName = new HashMap<String, String>();
	            
	            // lc is the provider's position in mtol. It is used only to find checkbox keys
	            // stored per position.
	            int lc = 0;
	            
            	// Generate list with all possible providers
            	for (MapTileProvider mto : mtol) {
    	            CheckBoxPreference cb = new CheckBoxPreference(_act);
    	            
                    //   We prepare for old settings, but only if we find the old
                    //   one we replace it with new entry.
                    String pOld = "OMDSEL_" + lc;
                    // Keys stored per position are moved to keys per provider. For example, the
                    // value of "OMDSEL_2" for the third provider with key "abc" goes to
                    // "OMDSEL_abc", and "OMDSEL_2" is removed, so each old key is moved only once.
                    String pNew = "OMDSEL_" + mto.getKey();
                    if (_prefs.contains(pOld)) {
                        boolean v = _prefs.getBoolean(pOld, false);
                        _prefs.setBoolean(pNew, v);
                        _prefs.removePrefKey(pOld);
                    }

    	            cb.setKey(pNew);

    	            cb.setPersistent(true);
    	            cb.setTitle(mto.getDisplay());
    	            
    	            // Checked by default when no preference with this key is found on the screen.
    	            if (findPreference(pNew)  == null)
    	            {
    	                cb.setChecked(true);
    	            }
    	            
    	            // The shared listener acts only on the provider and custom-URL keys. For these
    	            // checkboxes it just returns true, so the change is stored.
    	            cb.setOnPreferenceChangeListener(getSummaryUpdater());
    	            // Keys are lowercased, so lookups in iKeyToName must lowercase the key as
    	            // well.
    	            iKeyToName.put(mto.getKey().toLowerCase(), mto.getDisplay());
    	            pv.addPreference(cb);
    	            lc++;
    	        } // for (MapTileProvider mto : mtol) 
            }
            catch (Throwable t)
            {
                Log.d("SettingsActivity", "" + t.getMessage());
            }
            
        } // generateProviderList
        
    } //  Settings06OpenMapData

    
    /**
     * Probes one device for uuidToFind. On a match it connects and stops the scan; otherwise it
     * goes on with remainingToProcess.
     */
    private class ExtBluetoothGattCallback extends BluetoothGattCallback
    {
        private boolean cancel = false;

        /**
         * <b><pre>
         * 
         * UUID to find the service in question
         * 
         * </pre></b>
         */
        private UUID uuidToFind = null;
        
        private String addr = null;
        
        private String name = null;

        private ProgressDialog prog = null;
        
        private Handler handle = null;
        
        private ArrayList<Object[]> remainingToProcess = null;
        
        
        /**
         * <b><pre>
         * 
         * Used to create extended listener
         * 
         * </pre></b>
         *
         * @param heartRateService
         */
        public ExtBluetoothGattCallback(UUID heartRateService, String addr, String name, ProgressDialog prog, Handler handle,  ArrayList<Object[]> remainingToProcess)
        {
            super();
            uuidToFind = heartRateService; 
            this.addr = addr; 
            this.name = name;
            this.prog = prog;
            this.handle = handle;
            this.remainingToProcess = remainingToProcess;
        }
        
        /**
         * Sets only a flag. onServicesDiscovered checks it on entry and again before connecting,
         * so a cancel during discovery prevents any connect.
         */
        public void cancleScan() {
            cancel = true;
        }
        
        /* (non-Javadoc)
         * @see android.bluetooth.BluetoothGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
            if (cancel)
            {
                return;
            }

            pushBtleLog("try to find service [" + addr + "] " + name);
            Log.i("SettingsActivity","<----------------------- [" + addr + "] '" + name  + "' onServicesDiscovered()");
            
            // We test if we have the required service
            boolean hrms = false;
            boolean di2s = false;
            boolean cads = false;
            boolean pows = false;
            boolean treadmill = false;
            boolean rower = false;
                
                // Only the block matching uuidToFind can set a flag. A service counts as found
                // only if its measurement characteristic is present as well.
                if (uuidToFind.equals(BtleAntpConst.UUID_HEART_RATE_SERVICE) ) {
                    BluetoothGattService sh = gatt.getService(BtleAntpConst.UUID_HEART_RATE_SERVICE);
                    if ( sh != null ) {
                        if ( sh.getCharacteristic(BtleAntpConst.UUID_HEART_RATE_MEASUREMENT) != null ) {
                            pushBtleLog("HR found [" + addr + "] " + name);
                            hrms = true;                
                        }
                    }
                }
                
                if (uuidToFind.equals(BtleAntpConst.UUID_DI2_SERVICE) ) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_DI2_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_GEARING) != null ) {
                            pushBtleLog("Di2 found [" + addr + "] " + name);
                            di2s  = true;
                        }
                    }
                }
                
                if (uuidToFind.equals(BtleAntpConst.UUID_CADENCE_SERVICE) ) {
                    BluetoothGattService sc = gatt.getService(BtleAntpConst.UUID_CADENCE_SERVICE );
                    if ( sc != null ) {
                        if ( sc.getCharacteristic(BtleAntpConst.UUID_CADENCE_MEASUREMENT) != null ) {
                            pushBtleLog("CAD found [" + addr + "] " + name);
                            cads  = true;
                        }
                    }
                } 
                
                if (uuidToFind.equals(BtleAntpConst.UUID_POWER_SERVICE) ) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_POWER_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_POWER_MEASUREMENT) != null ) {
                            pushBtleLog("POW found [" + addr + "] " + name);
                            pows  = true;
                        }
                    }
                }
                
                // The fitness machine service can set both treadmill and rower, which leads to two
                // handleConnect calls with different characteristics.
                if (uuidToFind.equals(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE)) {
                    BluetoothGattService sp = gatt.getService(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE);
                    if ( sp != null ) {
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_TREADMILL_DATA) != null ) {
                            pushBtleLog("TREADMILL found [" + addr + "] " + name);
                            treadmill  = true;
                        }
                        
                        if ( sp.getCharacteristic(BtleAntpConst.UUID_ROWER_DATA) != null ) {
                            pushBtleLog("ROWER found [" + addr + "] " + name);
                            rower  = true;
                        }
                    }
                }

                // Checked again because the cancel may arrive while the services above are being
                // looked up.
                if (cancel) {
                    return; // because remove was activated
                }
                    
                if (hrms) {
                    handleConnect(BtleAntpConst.UUID_HEART_RATE_SERVICE, null);
                }
                
                if (di2s) {
                    handleConnect(BtleAntpConst.UUID_DI2_SERVICE, null);
                }
                
                if (cads) {
                    handleConnect(BtleAntpConst.UUID_CADENCE_SERVICE, null);
                }
                
                if (pows) {
                    handleConnect(BtleAntpConst.UUID_POWER_SERVICE, null);
                }
                
                if (treadmill) {
                    handleConnect(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE, BtleAntpConst.UUID_TREADMILL_DATA);
                }
                
                if (rower) {
                    handleConnect(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE, BtleAntpConst.UUID_ROWER_DATA);
                }
                
                // The flag reset, the dialog dismissal and the scan stop are posted through handle
                // instead of running on the thread that delivered this callback.
                if (hrms || di2s || cads || pows || treadmill || rower) {
                    // A device was found, so the scan is stopped
                    handle.post(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            antPlusDeviceConnectInProgress = false; // Reset
                            
                            try
                            {
                                // A failure to dismiss is ignored, so stopBluetoothLeScan still
                                // runs.
                                prog.dismiss();
                            } catch (Throwable t)
                            {
                                
                            }
                            
                            stopBluetoothLeScan();
                            
                            Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan STOPPED cause Device was found------------------------->");
                            
                        } // run

                    });
                    // Returning here keeps the remaining candidates from being probed once a
                    // device matched.
                    return;
                }
                
                // No matching service or characteristic, so the search goes on with the remaining
                // entries.
                searchForServicesStep1(uuidToFind, remainingToProcess);
            }

    } // ExtBluetoothGattCallback
}
