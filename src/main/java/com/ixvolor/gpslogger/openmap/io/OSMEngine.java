/*
 * Renders map tiles from local mapsforge vector map files, stores each tile as PNG bytes in a tile
 * database, and can return it as a Drawable. Building the engine registers it as a preference
 * listener, scans the map folder, then runs init, which loads the map files into one data store,
 * builds the renderer and display model, and starts loading the render theme. A preference change
 * calls runFlushAllAsync, which clears caches and tile databases as needed and rebuilds through
 * init while holding mSyncObj. renderPngInt initializes on demand, runs one RendererJob under the
 * same lock, and records the job so cancelCurrentRenderJob can cancel it. The shared cancled flag
 * decides whether a finished tile is saved and drawn.
 */
package com.ixvolor.gpslogger.openmap.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.ContextUtils;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.view.GPSLoggerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * Listens to preference changes so that edits to the theme, its style and overlays, the map
 * folder, the font size or the preferred languages rebuild the renderer.
 */
public class OSMEngine implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String LOG_TAG = "OSMEngine";
	/**
	 * Replaced by each initMaps call; with DataPolicy.RETURN_ALL it merges the data of every added
	 * map file.
	 */
	private MultiMapDataStore mMapDataStore;
	private DatabaseRenderer mDbr;
	private DisplayModel mDm;
	private RenderThemeFuture mRtf;
	private XmlRenderThemeStyleMenu mRenderThemeStyleMenu;
	/**
	 * Preference keys of the overlays of the selected XML theme style, filled while the theme is
	 * parsed; a change to any of them purges the current tile database.
	 */
	private ArrayList<String> mRenderThemeSettingKeys;
	private TileCache mTileCache;
	private TileBasedLabelStore mTbls;
	private MapUtil mu = MapUtil.getInstance();
	/**
	 * Keyed by map file name; only non-world map files that open without error are added.
	 */
	private HashMap<String, BoundingBox> mMapBoundingBoxes;
	/**
	 * Font preference times 1.5, raised to 1 when below 1.5; "1.0" gives 1.5, while "0.6" gives
	 * 0.9 and becomes 1.
	 */
	private float mFontScale = 1.0f;
	/**
	 * May be null, so every use checks it first.
	 */
	private BufferedImageIO bioThatCanBeNull;	
	/**
	 * Prefixes the style menu id and the overlay ids to form preference keys; stored style values
	 * also carry it and it is stripped before the layer lookup.
	 */
	public  static final String OSMPREFPREFIX = "osm-theme-pref-";
	/**
	 * Serializes flushing, render job execution and destruction.
	 */
	private Object mSyncObj = new Object();
	/**
	 * A flush requested while another is running is dropped, not queued.
	 */
	private volatile boolean flushRunning = false;
	/**
	 * Must be cleared before init will rebuild anything.
	 */
	private volatile boolean isInit = false;
	private Context context;
	/**
	 * True when the world map is the only map file; tiles then get a warning stamped on them above
	 * zoom 7.
	 */
	private boolean onlyWorlMap = false; // is only the world map active?
	
	public HashMap<String, BoundingBox> getMapBoundingBoxes() {return mMapBoundingBoxes;}
	
	/**
	 * Maps each key to a flush: the style menu key or the theme key rebuilds the theme only, an
	 * overlay key also purges the current tile database, the map folder key reloads maps, and font
	 * size or preferred languages purge every database and reload maps.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String pKey) {
		if(mRenderThemeStyleMenu!=null){
			if((OSMPREFPREFIX + mRenderThemeStyleMenu.getId()).equals(pKey)){
				runFlushAllAsync(false,false,false);
			}
		}		
		if(mRenderThemeSettingKeys!=null){
			if(mRenderThemeSettingKeys.contains(pKey)){
				runFlushAllAsync(true,false,false);
			}
		}
		if(pKey.equals(context.getString(R.string.PKEY_OSM_MAPDIR))){
			runFlushAllAsync(false,false,true);			
		}		
		if(pKey.equals(context.getString(R.string.PKEY_OSM_THEME))){
			runFlushAllAsync(false,false,false);			
		}		
		if(pKey.equals(context.getString(R.string.PKEY_FONT_SIZE))){
			if(mDm!=null){
				float oFontScale = mFontScale;
				// Same formula as initMaps; the result is only compared here, because the reload
				// writes mFontScale. With a stored scale of 1.5, a new value of "1.0" gives 1.5
				// and causes no flush.
				float n = Float.parseFloat(sharedPreferences.getString(pKey, "1.0"));
				n = n*1.5f;
				if(n<1.5f) n = 1;
				if(oFontScale != n){
					runFlushAllAsync(true,true,true);
				}
			}			
		}			
		if(pKey.equals(context.getString(R.string.PKEY_OSM_PREFLANGS))){
			// ExMapFile reads the preferred languages only when it is built, so the map files must
			// be reopened.
			runFlushAllAsync(true,true,true);
		}
	}	
	
	/**
	 * Runs on the thread pool so the caller, often the preference thread, does not block on map
	 * loading and theme parsing.
	 */
	public void runFlushAllAsync(final boolean purgeCurrentDB,final boolean purgeAllDBs,final boolean reloadMaps){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				runFlushAll(purgeCurrentDB,purgeAllDBs,reloadMaps);
				return null;
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * A full purge takes precedence over purging the current database; the caches are then
	 * cleared, init rebuilds, and finally the buffered image IO is flushed.
	 */
	public void runFlushAll(boolean purgeCurrentDB,boolean purgeAllDBs,boolean reloadMaps){
		if(flushRunning) return;
		flushRunning = true;
		Log.i(LOG_TAG, "Render flush starting...");
		synchronized (mSyncObj) {			
			try{				
				if(purgeAllDBs){
					// Stops in-flight renders from saving tiles into the databases being purged;
					// renderASingleTile clears the flag again.
					cancled=true;
					mu.purgeAllOSMDBs();
				}
				else if(purgeCurrentDB){ 
					// Only tiles rendered through mapsforge are deleted from the current database.
					if(mu.getMTP().doRenderViaMapsforge()){
						if(mu.getMDB()!=null)
							mu.getMDB().deleteAllTiles();
					}					
				}
				if(mTileCache!=null) mTileCache.purge();
				if(mTbls!=null) mTbls.clear();
				// init returns at once unless this flag is cleared.
				isInit = false;
				// With reloadMaps false, the current data store, display model and renderer are
				// kept and only the theme is rebuilt.
				init(reloadMaps);				
				if(bioThatCanBeNull!=null) bioThatCanBeNull.flush(false);
			}catch (Throwable t) {
			}
			// Reached even when the flush threw, because every Throwable is caught above.
			flushRunning = false;
			Log.i(LOG_TAG, "Render flush completed...");			
		}
	}
	
	/**
	 * Synchronized on the engine itself, not on mSyncObj. The five listed default names map to
	 * built-in themes; any other name is taken as a theme file name.
	 */
	private synchronized void init(boolean loadMaps){
		if(isInit) return;
		isInit = true;
		
		mRenderThemeStyleMenu=null;
		mRenderThemeSettingKeys = null;		
		String renderThemeName;
		Preferences prefs = Preferences.getInstance();
		
		try{
			// When maps must be loaded and initMaps returns false (no folder or no .map files), no
			// theme is loaded and mRtf keeps its previous value.
			if(!loadMaps || initMaps(prefs)){
				renderThemeName = prefs.getString(R.string.PKEY_OSM_THEME, null);				
				if(renderThemeName!=null){
					if(renderThemeName.equals("DEFAULT-NEWTRON-Theme") || 
					   renderThemeName.equals("DEFAULT-OSMGRAY-Theme") ||	
					   renderThemeName.equals("DEFAULT-TRONRENDER-Theme") ||	
					   renderThemeName.equals("DEFAULT-Theme") ||
					   renderThemeName.equals("DEFAULT-OSM-Theme") ){
						mRtf = initDefaultRenderTheme(renderThemeName);	
					}
					else{
						mRtf = initXMLBasedRenderTheme(prefs,renderThemeName);
					}				
					if(mRtf!=null){
						// The theme future runs on its own thread; on the UI thread it is not
						// joined, so loading finishes after init returns.
						Thread t = new Thread(mRtf);
						t.start();
						// wait for the result if it is not in UIThread
						if(!BaseApp.isUiThread()){  						
							try{t.join();}catch (Exception e) {
								Log.e(LOG_TAG, "can not JOIN ThemeLoadingFuture");
							}
						}
					}				
				}	
			}else{
			    if(loadMaps) Log.e(LOG_TAG, "NO MAP FILES!!!");  
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "", e);
		}
	}
	
	/**
	 * The OSM and OSMGRAY names use OSMARENDER, and the other default names use DEFAULT.
	 * updateDBName is given an empty style id, and the log treats a true result as a change of
	 * tile database.
	 */
	private RenderThemeFuture initDefaultRenderTheme(String renderThemeName){
		mRenderThemeStyleMenu=null;
		mRenderThemeSettingKeys=null;
		InternalRenderTheme it;
		if(renderThemeName.equals("DEFAULT-OSM-Theme") ||
		   renderThemeName.equals("DEFAULT-OSMGRAY-Theme") ){
			it = InternalRenderTheme.OSMARENDER;
			if(mu.updateDBName("DEFAULT-OSM-Theme", ""))
				Log.i(LOG_TAG, "Changed the DB - for DEFAULT-OSM-Theme -none-");
		}
		else{ // all other default themes use the DEFAULT render theme
			it = InternalRenderTheme.DEFAULT;
			if(mu.updateDBName("DEFAULT-Theme","")){
				Log.i(LOG_TAG, "Changed the DB - for DEFAULT-Theme -none-");
			}
		}
		return new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, it, mDm);
	}
	
	/**
	 * Falls back to osm/themes on external storage when the configured theme folder does not
	 * exist; returns null when the theme file is missing or cannot be opened.
	 */
	private RenderThemeFuture initXMLBasedRenderTheme(final Preferences prefs,final String renderThemeName){
		final File renderThemeDir;
		File rtmpDir;
		final File rTheme;
		rtmpDir = new File(prefs.getString(R.string.PKEY_OSM_THEMEDIR, null));
		if(!rtmpDir.exists()){
		  File d = new File(Environment.getExternalStorageDirectory(), "osm");
		  renderThemeDir = new File(d, "themes");
		}
		else
			renderThemeDir=rtmpDir;
		rTheme = new File(renderThemeDir, renderThemeName);
		
		if(!rTheme.exists()){
		  Log.e(LOG_TAG, "Renderer NOT AVAILABLE [" + rTheme + "]");
		  // Removing the theme preference stops later inits from retrying an unusable theme.
		  prefs.removeString(R.string.PKEY_OSM_THEME);
		  Toast.makeText(context,R.string.pref_themeNotUsable,Toast.LENGTH_LONG).show();
		  return null;
		}
		else{
		  try
		  {
			// The callback runs while the theme is parsed inside the future, not here; it records
			// the style menu and overlay keys that onSharedPreferenceChanged compares against.
			ExternalRenderTheme externalRenderTheme = new ExternalRenderTheme(rTheme, new XmlRenderThemeMenuCallback() {						
					@Override
					public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
						mRenderThemeStyleMenu = renderThemeStyleMenu;
						mRenderThemeSettingKeys = new ArrayList<String>();
						// Both the stored value and the default carry the prefix, so the same
						// substring works for either; a stored "osm-theme-pref-x" yields layer id
						// "x".
						String selectLayerId = prefs.getString(OSMPREFPREFIX + mRenderThemeStyleMenu.getId(), 
								OSMPREFPREFIX + renderThemeStyleMenu.getDefaultValue()).substring(OSMPREFPREFIX.length());
	
					/*
					 * retrieve the style chosen by the user via the settings and return the
					 * categories as indicated by the style.
					 */
					XmlRenderThemeStyleLayer renderThemeStyleLayer = renderThemeStyleMenu
							.getLayer(selectLayerId);
					if (renderThemeStyleLayer == null) {
						return null;
					} else {						
						// Per the log, the tile database is switched to one keyed by theme name
						// and style id, so tiles of different styles stay apart.
						if(mu.updateDBName(renderThemeName, selectLayerId))
							Log.i(LOG_TAG, "Changed the DB - for " + renderThemeName + " " + selectLayerId);
					}
					
					Set<String> result = renderThemeStyleLayer.getCategories();
					
					/*
					 * there may be a number of overlays available for a style, which we
					 * retrieve, so that the user can selectively enable or disable some.
					 */
					for (XmlRenderThemeStyleLayer overlay : renderThemeStyleLayer
							.getOverlays()) {
						String n = OSMPREFPREFIX + overlay.getId();
						// Every overlay key is recorded whether or not it is enabled, so toggling
						// any of them triggers a purge.
						mRenderThemeSettingKeys.add(n);
						// An overlay with no stored preference uses its own enabled flag.
						if (prefs.getBoolean(n, overlay.isEnabled())) {
							result.addAll(overlay.getCategories());
						}
					}
					Log.i(LOG_TAG, "" + result);
					return result;
												}
										  }
										);	
			  return new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, externalRenderTheme, mDm);
		
		  }catch (Exception e){
			  Log.e(LOG_TAG, ""+ e.getMessage());
			  prefs.removeString(R.string.PKEY_OSM_THEME);
			  Toast.makeText(context,R.string.pref_themeNotUsable,Toast.LENGTH_LONG).show();
			  return null;
		  }
		}
	}
	
	
	// map file that returns names in the preferred language
	private class ExMapFile extends MapFile{		
		public ExMapFile(File mapFile, String preferredLanguage) {
			super(mapFile, preferredLanguage);
			intMapLangs();
		}

		public ExMapFile(File mapFile){
			super(mapFile);
			intMapLangs();
		}
		
		public ExMapFile(String mapFilePath, String preferredLanguage){
			super(mapFilePath,preferredLanguage);
			intMapLangs();
		}
		
		public ExMapFile(String mapFilePath){
			super(mapFilePath);
			intMapLangs();
		}
		
		/**
		 * Picks the first entry of the preferred language list, split on ", ", that the map file
		 * also lists. isComplexPrefLang marks region-qualified codes such as "en-US" or "pt_BR".
		 * Field initializers run after super returns and before this call, so these values are not
		 * overwritten.
		 */
		private void intMapLangs(){
			
		  langs = super.getMapLanguages(); 		  
		  prefLang = null;
		  isComplexPrefLang = false;

		  if (langs != null && langs.length > 0) { // otherwise not needed ...
			 Preferences p = Preferences.getInstance();  
			 String pl = p.getString(R.string.PKEY_OSM_PREFLANGS, null);  
			  if(pl!=null){
				  // "de, en" gives ["de", "en"]; "de,en" without the space stays a single entry
				  // and matches nothing.
				  List<String> prefl = Arrays.asList(pl.split(", "));
				  List<String> mapl = Arrays.asList(langs);
				  for (String p2 : prefl) {
				    if(mapl.contains(p2)){
				    	prefLang = p2;
				    	isComplexPrefLang = p2.contains("-") || p2.contains("_");
				    	break;	
				    }
				  }
			  }
		  }								
	    } 

		@SuppressWarnings("unused")
		private void intMapLangsMultiFallBack(){
			langs = super.getMapLanguages(); 		  
		    if(langs != null && langs.length > 0) { // otherwise not needed ...
			  Preferences p = Preferences.getInstance();  
			  String pl = p.getString(R.string.PKEY_OSM_PREFLANGS, null);  
			  if(pl!=null){
				 List<String> prefl = Arrays.asList(pl.split(", "));
				 ArrayList<String> mapl = new ArrayList<String>(Arrays.asList(langs));
				 prefMultiLangs = new ArrayList<String>(langs.length);
				 for (String p2 : prefl) {
				   if(mapl.contains(p2)){
				     prefMultiLangs.add(p2);
				   }
				 }

			  }
		    }
		}
		
		String[] langs=null;
		ArrayList<String> prefMultiLangs=null;
		String prefLang=null;
		boolean isComplexPrefLang = false;

		/**
		 * Names hold a default name followed by \r-separated "lang\bname" entries; only entries
		 * with exactly two parts count. For "München\ren\bMunich", prefLang "en" returns "Munich",
		 * and so does "en-US", because the entry "en" has no hyphen and "en-us" starts with "en".
		 */
		@Override
		protected String extractLocalized(String name) {
			// Blank names become null.
			if(name==null || name.trim().isEmpty()) return null;
			if(name.indexOf("\r")==-1) return name;	
			if(prefLang==null){ // === we return the internal language
			  String s[] = name.split("\r");
			  return s[0];
			}
			String s1[] = name.split("\r");
			for (int i = 1; i < s1.length; i++) {
				String s2[] = s1[i].split("\b");
				if(s2.length==2){
					if(s2[0].equalsIgnoreCase(prefLang)) return s2[1];
					if(s2[0].contains("-")==false && isComplexPrefLang)
						if(prefLang.toLowerCase(Locale.ENGLISH).startsWith(s2[0].toLowerCase(Locale.ENGLISH))) return s2[1];
				}
			}
			// No entry matched, so the default name is returned.
			return s1[0];
		}
		
		/**
		 * Multilanguage: returns the name in the first preferred language
		 * that is available, otherwise the internal name.
		 */
		protected String extractLocalizedMultiFallBack(String name) {
			if(name==null || name.trim().isEmpty()) return null;
			if(name.indexOf("\r")==-1) return name;	
			String s1[] = name.split("\r");
			String fall_back = s1[0];
			
			HashMap<String,String> th = new HashMap<String,String>(langs.length);
			for (int i = 1; i < s1.length; i++) {
			  String s2[] = s1[i].split("\b");
			  if(s2.length==2){
				 if(prefMultiLangs.contains(s2[0])){
					 th.put(s2[0], s2[1]);
				 }
			  }
			}
			if(th.size()>0){
				for(String pl : prefMultiLangs){
				  if(th.containsKey(pl)){
					 return th.get(pl);
				  }
				}
			}
			else{ 
			   return fall_back;
			}
			return fall_back;
		}
	}

	/**
	 * The world map answers only for zoom levels up to 8, leaving higher zooms to the detailed
	 * maps. It is a plain MapFile, so it ignores the language preference, and it is added without
	 * using its start zoom level or start position.
	 */
	private void addWorldMapToStore(File file){
		MapFile mf = new MapFile(file){
		 @Override
		 public boolean supportsTile(Tile tile) {
		   if(tile.zoomLevel > 8) return false;
		   return super.supportsTile(tile);
		 }
		};
		mMapDataStore.addMapDataStore(mf, false, false);
	}
	
	/**
	 * Returns false when there is no folder or no .map file; otherwise it rebuilds the display
	 * model, data store, cache and renderer, and returns true even if every file was invalid.
	 */
	private boolean initMaps(Preferences prefs){
		Log.i(LOG_TAG, "Map init called");
		onlyWorlMap = false;
		/* read in the map file and set it programmatically */
		final File mapsFolder = ContextUtils.getOsmMapPath(prefs);
		if(mapsFolder==null) return false;
        FileFilter fileFilter = new FileFilter() {
	      @Override
		  public boolean accept(File file) {
			return file.isFile() && file.getName().toLowerCase().endsWith(".map");
		  }
	    };
	    boolean worldMapAdd = false;
		File[] files = mapsFolder.listFiles(fileFilter);
		if(files==null) return false;
		if(files.length==0) return false;
		boolean returnValue = true;
			
		mMapDataStore=null;	
		
		// The static scale factors affect every DisplayModel created afterwards; tiles are fixed
		// at 512 px.
		DisplayModel.setDefaultUserScaleFactor(1.0f);
		DisplayModel.setDeviceScaleFactor(1.4f);
		mDm = new DisplayModel();
		mDm.setFixedTileSize(512);
		mDm.setMaxTextWidthFactor(0.7f);

		String tmp = prefs.getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_FONT_SIZE,R.string.DVAL_FONT_SIZE);
		float n = Float.parseFloat(tmp);
		n = n * 1.5f;
		if(n<1.5f) n = 1;
		mFontScale = n;
		
		int size1 = files.length;
		String[] fn=new String[size1];
		ArrayList<String> lastFileNames = prefs.getPreviousMapFileNames();
		int size2 = lastFileNames.size();
		mMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
		mMapBoundingBoxes = new HashMap<String, BoundingBox>(files.length);
		for (int i=0; i<files.length; i++){
			// Removing each found name leaves only the previously known names that are now
			// missing.
			lastFileNames.remove((fn[i] = files[i].getName()));
			// Any name containing "world.map", ignoring case, such as "World.map", is added as the
			// world map.
			if(fn[i].toLowerCase().indexOf("world.map")>-1){
				addWorldMapToStore(files[i]);
				worldMapAdd = true;
			}
			else{
				try{
					ExMapFile mapFile = new ExMapFile(files[i]);
					mMapBoundingBoxes.put(files[i].getName(), mapFile.boundingBox());
					mMapDataStore.addMapDataStore(mapFile, true, true);					
				}catch(MapFileException e){
					try{ 
					   GPSLoggerCore.getInstance().showToast("Map file '" + fn[i] + "' is invalid (will be ignored)", Toast.LENGTH_LONG);
					}catch (Throwable t) {}
				    e.printStackTrace();
				}			
			}
		}
		if(!worldMapAdd){
			// With no world map present, the bundled one is copied in and appended to the found
			// names.
			String wmn = copyWorldMapFromRessource(mapsFolder);
			if(wmn != null){
			   addWorldMapToStore(new File(mapsFolder, wmn));
			   lastFileNames.remove(wmn);
			   if(size1 >0){
				  ArrayList<String> l = new ArrayList<String>(Arrays.asList(fn));
				  l.add(wmn);
				  fn = new String[l.size()];
				  l.toArray(fn);
			   }
			   else{
			     fn=new String[]{wmn};
			   }
			   worldMapAdd = true;
			}
		}
		
		// Stored [a, b] and found [a, c] gives equal counts and leftover [b], so the list becomes
		// [a, c] without a purge. Found [a, b, c] is more than 2, so every database is purged when
		// rendering through mapsforge, because old tiles lack the new data.
		if(size2!=fn.length || lastFileNames.size()!=0){
			if(fn.length > size2){   // new files found
			   if(mu.getMTP().doRenderViaMapsforge()){
				  mu.purgeAllOSMDBs();
			   }
			   prefs.setPreviousMapFileNames(new ArrayList<String>(Arrays.asList(fn))); 
			}
			else if(lastFileNames.size()>0){ // previously known files are missing
			   prefs.setPreviousMapFileNames(new ArrayList<String>(Arrays.asList(fn)));
			}
		}

		// Only world.map, found or copied, leaves one name.
		if(worldMapAdd && fn.length==1){
			onlyWorlMap = true;
		}
		// The label store is sized to the first-level capacity of the 64-tile in-memory cache.
		mTileCache = new InMemoryTileCache(64);
		mTbls = new TileBasedLabelStore(mTileCache.getCapacityFirstLevel());
		// Assigned last, after the data store and cache it uses are ready; renderPngInt waits on a
		// non-null mDbr.
		mDbr = new DatabaseRenderer(mMapDataStore, AndroidGraphicFactory.INSTANCE, mTileCache, mTbls, true, true,getHillsRenderConfig());		
		return returnValue;
	}
	
	/**
	 * Repeats the folder scan and stored-list bookkeeping of initMaps without opening any map
	 * file, and also sets onlyWorlMap. Unlike initMaps, it purges every database on new files
	 * regardless of render mode.
	 */
	private void checkMapsOnInit(Preferences prefs){
		try{
		onlyWorlMap = false;
		/* read in the map file and set it programmatically */
		final File mapsFolder = ContextUtils.getOsmMapPath(prefs);
		if(mapsFolder==null) return;
        FileFilter fileFilter = new FileFilter() {
	      @Override
		  public boolean accept(File file) {
			return file.isFile() && file.getName().toLowerCase().endsWith(".map");
		  }
	    };
	    boolean worldMapAdd = false;
		File[] files = mapsFolder.listFiles(fileFilter);
		if(files==null) return;
		if(files.length==0) return;
		
		int size1 = files.length;
		String[] fn=new String[size1];
		ArrayList<String> lastFileNames = prefs.getPreviousMapFileNames();
		int size2 = lastFileNames.size();

		for (int i=0; i<files.length; i++){
			lastFileNames.remove((fn[i] = files[i].getName()));
			if(fn[i].toLowerCase().indexOf("world.map")>-1){
			   worldMapAdd = true;
			}
		}
		if(!worldMapAdd){
			String wmn = copyWorldMapFromRessource(mapsFolder);
			if(wmn != null){
			   lastFileNames.remove(wmn);
			   if(size1 >0){
				  ArrayList<String> l = new ArrayList<String>(Arrays.asList(fn));
				  l.add(wmn);
				  fn = new String[l.size()];
				  l.toArray(fn);
			   }
			   else{
			     fn=new String[]{wmn};
			   }
			   worldMapAdd = true;
			}
		}
		
		if(size2!=fn.length || lastFileNames.size()!=0){
			if(fn.length > size2){   // new files found
			   mu.purgeAllOSMDBs();
			   prefs.setPreviousMapFileNames(new ArrayList<String>(Arrays.asList(fn))); 
			}
			else if(lastFileNames.size()>0){ // previously known files are missing
			   prefs.setPreviousMapFileNames(new ArrayList<String>(Arrays.asList(fn)));
			}
		}

		if(worldMapAdd && fn.length==1){
			onlyWorlMap = true;
		}
		}catch (Throwable t) {
			// in case of exception use current value
		}
	}
		
	/**
	 * Copies the bundled files synchronously, then reports "world.map" only if that file now
	 * exists.
	 */
	private String copyWorldMapFromRessource(File mapsFolder){ 		
		OsmMapAndThemeCopier.copyOSMMapSync(context,mapsFolder);
		// world map
		File tf = new File(mapsFolder, "world.map");
		if(tf.exists()==false) return null;
		return "world.map";
	}	
		
	/**
	 * context is assigned before onCreate because the listener, toasts and theme setup use it.
	 */
	public OSMEngine(BufferedImageIO bfo, Context myContext){
		bioThatCanBeNull = bfo;
		context = myContext;
		onCreate();
	}
	
	/**
	 * The graphic factory must exist before themes or bitmaps are built. checkMapsOnInit updates
	 * the stored file list first, so the scan that init repeats finds it current and does not
	 * purge again.
	 */
	public void onCreate() {
		AndroidGraphicFactory.createInstance(BaseApp.getApp());
		Preferences.getInstance().registerOnSharedPreferenceChangeListener(this);
		
		checkMapsOnInit(Preferences.getInstance());
		init(true);
	}
	
	/**
	 * Holding mSyncObj keeps destruction from interleaving with a flush or a render job.
	 */
	public void onDestroy() {
		synchronized (mSyncObj) {
			Preferences.getInstance().unregisterOnSharedPreferenceChangeListener(this);
			AndroidGraphicFactory.clearResourceMemoryCache();
		}
	}
	
	/**
	 * Clears cancled so an explicit single request is not suppressed by an earlier cancel, then
	 * asks for the tile to be drawn.
	 */
	public Drawable renderASingleTile(int[] ti, String mapItemID) {
		MapTileDatabase mdb = mu.getMDB();
		if(mdb==null) return null;  
		if(cancled) cancled = false;
		return renderPngInt(ti,mapItemID,mdb,true,null);
	}
	
	/**
	 * Setting cancled makes running renders skip saving and drawing; then each recorded job has
	 * its theme future cancelled and the map is emptied.
	 */
	protected void cancelCurrentRenderJob(){
	  try{
		cancled=true;
	    if(mTileRenderJobs.size()>0){
	    synchronized (mTileRenderJobs) {
	      // cancel all the jobs
	      Iterator<RendererJob> i = mTileRenderJobs.values().iterator();
	      while(i.hasNext()){
	        RendererJob rj = i.next();
	        rj.renderThemeFuture.cancel(true);
	      }
	      mTileRenderJobs.clear();
	    }
	    }  		
	  }catch (Throwable t) {}	    
	}
	
	/**
	 * Keyed by mapItemID; a second job with the same id replaces the first entry.
	 */
	private volatile HashMap<String, RendererJob> mTileRenderJobs = new HashMap<String,RendererJob>();
	public volatile boolean cancled = false;
	/**
	 * Limits the disk-full check to once per 60 seconds.
	 */
	private long lastDiskSpaceCheck=0;
	/**
	 * When set, the next renderPngInt rescans the map folder and forces a full init.
	 */
	protected boolean needReinit = false;

	/**
	 * ti holds x, y and zoom. Returns null when no renderer is ready, the disk is full, the render
	 * fails or is cancelled, or withDraw is false; the tile is still saved in the last case.
	 */
	public Drawable renderPngInt(int[] ti, String mapItemID, MapTileDatabase mdb, boolean withDraw, HttpService httpHelper) {
		if(needReinit){ // re-init was requested
			needReinit = false;
			checkMapsOnInit(Preferences.getInstance());
			isInit = false;
		}
		if(!isInit){
		  init(true);
		}else{
		  // wait for the renderer to become available
		  int r = 0;
		  // Polls while another thread builds the renderer: r reaches 42 after 41 sleeps of 500
		  // ms, about 20.5 seconds.
		  while(mDbr==null){
		    r++;
		    if(r>41) break;
		    try {
		    	 Thread.currentThread();
				Thread.sleep(500);
			  } catch (InterruptedException e) {
				Log.d(LOG_TAG, "", e);
			  }
		  }
		}
		if(mDbr==null) return null;
		Drawable returnVal = null;
		long current = System.currentTimeMillis();
		// When the disk is full the timestamp is not updated, so the next call checks again.
		if(lastDiskSpaceCheck+60000<current){			
			if(mdb.isDiskFull()){
				cancled = true;
				return null;
			}
			lastDiskSpaceCheck = current;
		}		

		byte[] buf=null;
		try{
			Tile tile = new Tile(ti[0], ti[1], (byte) ti[2],mDm.getTileSize());
			TileBitmap tb;
			synchronized (mSyncObj) {
				// The job is built and run under mSyncObj so a flush cannot swap the data store,
				// theme or renderer mid-render.
				RendererJob mTileRenderJob = new RendererJob(tile, mMapDataStore, mRtf, mDm, mFontScale, false, false);
				synchronized (mTileRenderJobs) {
                   mTileRenderJobs.put(mapItemID,mTileRenderJob);					
				}
				try{
				  tb = mDbr.executeJob(mTileRenderJob);       // return value can be null 
				}catch (OutOfMemoryError oe) {
					AndroidGraphicFactory.clearResourceMemoryCache();			    
					AndroidGraphicFactory.createInstance(BaseApp.getApp());
					if(bioThatCanBeNull!=null) bioThatCanBeNull.flush(true);
					tb = null;
			    }catch (Throwable t) {tb = null;}
				// Removed whether the render succeeded or not.
				synchronized (mTileRenderJobs) {
	               mTileRenderJobs.remove(mapItemID);					
				}
			}
			if(tb!=null){
				// cancled is checked before and after compressing because a cancel can arrive in
				// between.
				if(tb instanceof AndroidTileBitmap && !cancled){
					AndroidTileBitmap atb = (AndroidTileBitmap) tb;
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					atb.compress(b);
					buf = b.toByteArray();
					// Releases the tile bitmap once its bytes are copied.
					atb.decrementRefCount();
					if(!cancled){
					  // Stamps the warning only on tiles with even x and y, so (10, 20, 9) gets it
					  // and (11, 20, 9) does not.
					  if(onlyWorlMap && ti[2]>7){ 
						  if((ti[0]%2)==0 && (ti[1]%2)==0){
						     buf = addWarningOnTile(buf);
						  }
					  }
					  mdb.saveTile(ti, buf);
					  if(mapItemID!=null) if(bioThatCanBeNull!=null) bioThatCanBeNull.markAsCompletedDownloaded(mapItemID);
					}
				}
				else{
					buf = null;
				}
			}
			else if(!cancled){
				Log.e(LOG_TAG, "tb is null!!! " + tile);
				if(bioThatCanBeNull!=null){
				  bioThatCanBeNull.flush(true);
				  bioThatCanBeNull.flushOSMMaps();
				  Log.e(LOG_TAG, "RE-INIT of OSMEngine was requested by renderPngInt (cause tb == null)");
				}				
				buf = null;
			}
		}
		catch (SocketException se) {
			Log.d(LOG_TAG, "" + se.getMessage());
		}
		catch (IOException e) {
			Log.d(LOG_TAG, "" + e.getMessage());
	    }catch (OutOfMemoryError oe) {				
		   if(bioThatCanBeNull!=null) bioThatCanBeNull.flush(true);
		}catch (Throwable t) {}

		// The Drawable is decoded from the saved bytes only when drawing was requested.
		if(!cancled && withDraw && buf!=null){
			try{
			  returnVal = mdb.getTileImg(buf,bioThatCanBeNull);
			}
			catch (OutOfMemoryError oe) {
				if(bioThatCanBeNull!=null) bioThatCanBeNull.flush(true);
				returnVal = null;
			}catch (Throwable t) {returnVal = null;}
		}
		
		return returnVal;
	}
	
	/**
	 * Decodes the tile, copies it onto a new bitmap of the same size and config, writes six text
	 * lines with a blank line after the second, and re-encodes it as PNG; bytes that do not decode
	 * are returned unchanged.
	 */
	private byte[] addWarningOnTile(byte[] buf){
		Bitmap bm = BitmapFactory.decodeByteArray(buf,0,buf.length);
		if(bm==null) return buf;
		if(bm.isRecycled()) return buf;
		Bitmap workingBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());

		Bitmap mutableBitmap = workingBitmap;

		// Create a canvas to draw onto the new image
		Canvas canvas = new Canvas(mutableBitmap);

		// Draw the old bitmap onto the new one
		canvas.drawBitmap(bm, 0f, 0f, null);

		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		float stroke = p.getStrokeWidth(); // Get normal stroke width
		float scale = 1;			
		p.setTextSize(GPSLoggerView.getPixel(6));
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		Paint.FontMetrics fm = p.getFontMetrics();
		// Line height is ascent plus twice the descent; ascent 10 and descent 3 give 16 px.
		int th = (int) (Math.abs(fm.ascent) + Math.abs(fm.descent)*2*scale);	
			
		canvas.drawText(context.getString(R.string.omsWorldOnly1), 0, th, p);	
		canvas.drawText(context.getString(R.string.omsWorldOnly2), 0, th*2, p);	

		canvas.drawText(context.getString(R.string.omsWorldOnly3), 0, th*4, p);	
		canvas.drawText(context.getString(R.string.omsWorldOnly4), 0, th*5, p);	
		canvas.drawText(context.getString(R.string.omsWorldOnly5), 0, th*6, p);	
		canvas.drawText(context.getString(R.string.omsWorldOnly6), 0, th*7, p);	
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		mutableBitmap.compress(Bitmap.CompressFormat.PNG,100,b);
		buf = b.toByteArray();
		return buf;
	}
	
	/**
	 * Returning null turns off hill shading; subclasses may override it.
	 */
	protected HillsRenderConfig getHillsRenderConfig(){
		return null;
	}
	
}
