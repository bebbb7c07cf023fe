/*
 * Keeps one process-wide registry of map tile sources and tracks which one is active. On first use
 * initProvider builds the list: a config read from the file system through
 * MapProviderConfigFactory, or else a built-in list of six online URL templates. It then appends
 * the OSM vector providers, one provider per .mbtiles file in the map root directory, and an
 * optional custom URL from preferences. The list is indexed by key and filtered into a
 * user-enabled subset through per-provider preference flags, and the active provider is chosen
 * from a stored preference key. confIsInitSyncObject serializes building and semaphore guards the
 * shared fields, always taken in that order; resetAllObjects clears everything so that the next
 * query rebuilds.
 */
package com.ixvolor.gpslogger.openmap;

import android.text.TextUtils;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.view.vtm.KEYS;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oscim.android.cache.TileCacheOW;

public class MapTileProviderFactory {

    /**
     * Marker written in place of a missing subdomain sequence in the serialized stream, since
     * readUTF cannot yield null.
     */
    private static final String NULLSTRING = "@µ@";

    public static final String OSMMapTileProviderBASENAME ="osm_";
    /**
     * Pixel width reported by both OSM providers; the other providers report 256.
     */
    public static final int OSMTILESIZE = 512;

    private static MapTileProviderFactory instance;
    /**
     * Lazy singleton; synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MapTileProviderFactory getInstance(){
        if(instance==null)instance = new MapTileProviderFactory();
        return instance;
    }
    private MapTileProviderFactory() { }

    /**
     * prevProvider is the provider that was active before the last successful switch, even when
     * the same key was set again.
     */
    private MapTileProvider activeProvider, prevProvider;
    /**
     * Null means not built yet; setMapDataProviderKey then triggers initProvider instead of
     * switching. A duplicate key in conf overwrites the earlier entry here, while conf keeps both.
     */
    private HashMap<String,MapTileProvider> providerByKeyMap;
    private Object semaphore = new Object();


    /**
     * Enabled subset of conf in conf order; next() cycles through it.
     */
    private List<MapTileProvider> userEnabledConf = null;
    private String mapDataProviderKey = null;
    /**
     * Set to false when the file-system config was missing or empty and the static list was used;
     * hasMultipleProviders reports this flag.
     */
    private boolean couldReadProviderConfigFromFs = true;
    private List<MapTileProvider> conf = null;
    private MapProviderConfigFactory confFactory = new MapProviderConfigFactory();

    /**
     * Moves to the next enabled provider, wrapping at the end: with three enabled and the active
     * one at index 2, it selects index 0. An active provider that is not in the enabled list also
     * restarts at 0. It does nothing when no provider is active or none is enabled. The nested
     * setMapDataProviderKey call re-enters semaphore on the same thread, which Java allows.
     */
    public void next(){
        synchronized (semaphore){
            if(userEnabledConf!=null && userEnabledConf.size()>0 && activeProvider!=null){
                int i = userEnabledConf.indexOf(activeProvider);
                if(i != -1){
                    if(i+1<userEnabledConf.size()){
                        ++i;
                    }else{
                        i =0;
                    }
                }else{
                    i = 0;
                }
                // If the switch throws, the first enabled provider is selected instead.
                try {
                    setMapDataProviderKey(userEnabledConf.get(i).getKey());
                }catch (Throwable t){
                    setMapDataProviderKey(userEnabledConf.get(0).getKey());
                }

            }
        }
    }

    /**
     * Switches the active provider when the key map exists. An unknown or null key selects
     * whichever entry the HashMap iterator returns first, so that choice has no defined order. If
     * the map is missing, initProvider runs instead and finishes by selecting the key stored in
     * preferences, not the key passed here.
     */
    public void setMapDataProviderKey(String aMapDataProviderKey){
        boolean reinit = false;
        synchronized (semaphore){

            if(providerByKeyMap!=null && providerByKeyMap.size()>0){
                // Recorded before the lookup, so prevProvider changes on every call that reaches
                // this branch.
                prevProvider = activeProvider;
                if(providerByKeyMap.containsKey(aMapDataProviderKey)){
                    mapDataProviderKey = aMapDataProviderKey;
                    activeProvider = providerByKeyMap.get(mapDataProviderKey);
                }else{
                    activeProvider = providerByKeyMap.values().iterator().next();
                    if(activeProvider!=null) mapDataProviderKey = activeProvider.getKey();
                }
                // Marks the cached image and map state for flushing after each switch.
                BufferedImageIO.needFlush();
                MapUtil.needFlush();
            }else{
                reinit = true;
            }
        }
        // initProvider is called outside semaphore because it takes confIsInitSyncObject and then
        // semaphore; taking them in the reverse order here could deadlock against
        // checkIfConfIsInit. The call cannot loop back into this branch, because initProvider
        // always adds at least the offline OSM provider to the map.
        if(reinit) {
            initProvider();
        }
    }

    public String getMapTileProviderKey() {
        return mapDataProviderKey;
    }

    /**
     * Reports where the config came from, not how many providers exist.
     */
    public boolean hasMultipleProviders(){
        checkIfConfIsInit();
        return couldReadProviderConfigFromFs;
    }

    /**
     * The server check and its outcome are handled by confFactory, which reports through the
     * callback.
     */
    public void updateProviderList(BaseApp.Token token,OnServerRequestFinishCallback callback){
        confFactory.checkServer(token,callback);
    }

    /**
     * After the stored provider files are deleted, the next query rebuilds, falling back to the
     * static list unless new files have appeared.
     */
    public void deleteMapDataProviderList(){
        confFactory.deletePreviousProviderFiles();
        resetAllObjects();
    }
    /**
     * Clearing conf makes checkIfConfIsInit rebuild on the next query, and clearing
     * providerByKeyMap makes setMapDataProviderKey rebuild instead of switching.
     */
    private void resetAllObjects(){
        synchronized (semaphore){
            couldReadProviderConfigFromFs = true;
            mapDataProviderKey = null;
            activeProvider = null;
            prevProvider = null;
            providerByKeyMap = null;
            conf = null;
            userEnabledConf = null;
        }
    }

    /**
     * Read without the lock; it is null before the first switch and after a reset.
     */
    public MapTileProvider getPrevMapTileProvider(){
        return this.prevProvider;
    }

    /**
     * Resolution order: exact key, else the first value the map iterates, else the first entry of
     * a freshly built static list, which is never registered in the map.
     */
    public MapTileProvider getMapTileProviderByKey(String key){
        checkIfConfIsInit();
        synchronized (semaphore){
            if(providerByKeyMap !=null){
                if(providerByKeyMap.containsKey(key)){
                    return providerByKeyMap.get(key);
                }else if(providerByKeyMap.size()>0){
                    return providerByKeyMap.values().iterator().next();
                }
            }

        }
        return createStaticConf().get(0);
    }

    public MapTileProvider getMapTileProvider() {
        checkIfConfIsInit();
        synchronized (semaphore){
            return activeProvider;
        }

    }

    /**
     * The unmodifiable view wraps the current conf list; a later initProvider assigns a new list,
     * so views handed out earlier keep showing the old one.
     */
    public List<MapTileProvider> getAllMapTileProviderNamesAndKeys() {
        checkIfConfIsInit();
        synchronized (semaphore){
            return Collections.unmodifiableList(conf);
        }
    }

    /**
     * When no provider is enabled, a one-element list is returned: the first conf entry, or the
     * first static provider if conf is empty.
     */
    public List<MapTileProvider> getUserEnabledMapTileProviders() {
        checkIfConfIsInit();
        synchronized (semaphore){
            if(userEnabledConf !=null && userEnabledConf.size()>0){
                return Collections.unmodifiableList(userEnabledConf);
            }
        }
        List<MapTileProvider> l = new ArrayList<>();
        if(conf!=null && conf.size()>0){
            l.add(conf.get(0));
        }else{
            l.add(createStaticConf().get(0));
        }
        return l;
    }
    /**
     * Keys come out in the same order as getUserEnabledMapTileProviders, so index i here matches
     * index i in the names methods.
     */
    public List<String> getUserEnabledMapTileProvidersKeys() {
        List<String> l = new ArrayList<>();
        for(MapTileProvider p : getUserEnabledMapTileProviders()){
            l.add(p.getKey());
        }
        return l;
    }

    /**
     * The array is sized from one snapshot of the list, so keys and positions stay aligned.
     */
    public String[] getUserEnabledMapTileProvidersKeysAsArray() {
        List<MapTileProvider> list = getUserEnabledMapTileProviders();
        String[] l = new String[list.size()];
        int index = 0;
        for(MapTileProvider p : list){
            l[index] = p.getKey();
            ++index;
        }
        return l;
    }

    /**
     * Display names in the same order as the key methods.
     */
    public List<String> getUserEnabledMapTileProvidersNames() {
        List<String> l = new ArrayList<>();
        for(MapTileProvider p : getUserEnabledMapTileProviders()){
            l.add(p.getDisplay());
        }
        return l;
    }

    /**
     * Array form of the display names, aligned index for index with
     * getUserEnabledMapTileProvidersKeysAsArray.
     */
    public String[] getUserEnabledMapTileProvidersNamesAsArray() {
        List<MapTileProvider> list = getUserEnabledMapTileProviders();
        String[] l = new String[list.size()];
        int index = 0;
        for(MapTileProvider p : list){
            l[index] = p.getDisplay();
            ++index;
        }
        return l;
    }

    /**
     * Rebuilds at once, so the active provider is set again from preferences.
     */
    public void reInitProviderAfterCallingHome() {
        resetAllObjects();
        initProvider();
    }

    /**
     * Unlike reInitProviderAfterCallingHome, the rebuild is deferred to the next query.
     */
    public void flagAsInvalid(){
        resetAllObjects();
    }

    /**
     * A null or empty conf triggers a build; the lock stops two threads from building at the same
     * time.
     */
    private void checkIfConfIsInit(){
        synchronized (confIsInitSyncObject){
            if(conf==null || conf.size()==0){
                initProvider();
            }
        }
    }
    /**
     * Declared after its first use, but instance initializers run at construction, so the lock
     * exists before any method can use it.
     */
    private Object confIsInitSyncObject = new Object();

    /**
     * Build order fixes list positions: base config, optional online OSM, offline OSM, MBTiles
     * files, custom URL. The position-based preference flags below depend on this order.
     */
    private void initProvider(){
        Preferences prefs = Preferences.getInstance();
        synchronized (confIsInitSyncObject){

            // The factory passes itself to the reader.
            conf = confFactory.readFromFs(MapTileProviderFactory.this);

            if(conf == null || conf.size()==0){
                couldReadProviderConfigFromFs = false;
                conf = createStaticConf();
            }

            // The online vector provider is added only when the VTM map preference is true; the
            // offline one is added on every build.
            if(prefs!=null && prefs.getBooleanWithFalseAsDefault(R.string.PKEY_USEVTMMAP)){
                conf.add(new OSMOnlineProvider());
            }
            conf.add(new OSMOfflineProvider());

            addPossibleMapBoxTiles();

            // An empty custom URL preference adds no custom provider.
            if(prefs!=null){
                String url = prefs.getString(R.string.PKEY_OMD_CUSTOMURLFINAL,"");
                if(!TextUtils.isEmpty(url)){
                    conf.add(generateCustomMapTileProvider(url));
                }
            }

            synchronized (semaphore){
                // Index and enabled list are rebuilt together under semaphore, so readers never
                // see one without the other.
                providerByKeyMap = new HashMap<String,MapTileProvider>(conf.size());
                userEnabledConf = new ArrayList<MapTileProvider>();
                int i = 0;
                for(MapTileProvider p : conf){
                    providerByKeyMap.put(p.getKey(),p);

                    // Two preference names can hold each flag: one by position and one by key. If
                    // neither is stored the provider is enabled; otherwise the key-based value
                    // wins over the position-based one. For example, bingsat at index 1 with
                    // OMDSEL_bingsat=false and OMDSEL_1=true ends up disabled. With no
                    // preferences, nothing is enabled.
                    String key1 = "OMDSEL_"+i;
                    final String pkey = "OMDSEL_"+p.getKey();
                    boolean mrk_enabled = ((prefs!=null && !prefs.contains(pkey) && !prefs.contains(key1)) ? true : (prefs!=null && prefs.contains(pkey)
                            ? prefs.getBoolean(pkey,false) : (prefs!=null && prefs.contains(key1)
                            ? prefs.getBoolean(key1,false) : false)));
                    if(mrk_enabled){userEnabledConf.add(p);}
                    ++i;
                }
            }
        }
        // Runs after the lock is released and selects the stored provider; with no preferences the
        // key is null and an arbitrary entry is selected.
        setMapDataProviderKey(prefs!=null ? prefs.getOMDProviderAsKey() : null);
    }
    /**
     * Adds one provider per .mbtiles file in the map root directory; the suffix test ignores case.
     * The display name is the base name cut at the first digits-dash-digits run, minus one
     * trailing '-' or '_'. For alps_10-14.mbtiles the base name is alps_10-14 and the match starts
     * at 5, giving alps_ and then alps. Any exception adds nothing, including listFiles returning
     * null for a missing directory.
     */
    private void addPossibleMapBoxTiles(){
        try {
            File file = IOUtils.getInstance().getMapRootDir();
            File[] mbtiles = file.listFiles((dir,filename)->{return filename!=null && filename.toLowerCase().endsWith(".mbtiles");});
            if(mbtiles.length>0){
                Pattern p = Pattern.compile("\\d+-\\d+");
                for(File f : mbtiles){
                    String baseName = f.getName();
                    // Drops the eight characters of ".mbtiles"; the filter has already ensured
                    // that suffix.
                    baseName = baseName.substring(0, baseName.length() - 8);
                    Matcher matcherName = p.matcher(baseName);

                    String displayName;
                    if (matcherName.find()) {
                        displayName = baseName.substring(0,matcherName.start());
                        if(displayName.endsWith("-") || displayName.endsWith("_")){
                            displayName = displayName.substring(0,displayName.length()-1);
                        }
                    }else{
                        displayName = baseName;
                    }
                    conf.add(new MBTilesMapTileProvider(baseName,displayName));
                }
            }
        }catch (Throwable t){}
    }

    /**
     * Builds new instances on every call. The first three use quadkey templates that rotate {s}
     * over eight subdomain characters; the last three use {z}/{x}/{y} with the access token from
     * KEYS appended. The returned ArrayList is mutable, so initProvider can append to it.
     */
    private List<MapTileProvider> createStaticConf(){
        final String mapboxKey = KEYS.getMapboxKey();
        List<MapTileProvider> m = new ArrayList<MapTileProvider>(6);
        m.add(new GenericMapTileProvider("Bing Maps",
                "https://ecn.t{s}.tiles.virtualearth.net/tiles/r{q}?g=11821&shading=hill&n=z&zoom={z}&",new String[] {"Mapdata © 2025 Nokia | © 2025 Microsoft"},
                "bing","01234567",false));

        m.add(new GenericMapTileProvider("Bing Satellite",
                "https://ecn.t{s}.tiles.virtualearth.net/tiles/a{q}.jpg?g=11821&n=z&zoom={z}&",new String[] {"Mapdata © 2025 Nokia | © 2025 Microsoft"},
                "bingsat","01234567",false));

        m.add(new GenericMapTileProvider("Bing Hybrid",
                "https://ecn.t{s}.tiles.virtualearth.net/tiles/h{q}.jpg?g=11821&n=z&zoom={z}&",new String[] {"Mapdata © 2025 Nokia | © 2025 Microsoft"},
                "binghybrid","01234567",false));

        m.add(new GenericMapTileProvider("MapBox (Steet)",
                "https://api.mapbox.com/styles/v1/mapbox/streets-v11/tiles/256/{z}/{x}/{y}?access_token="+mapboxKey,new String[] {"Mapdata © 2025 MapBox.com"},
                "mapbox",null,false));

        m.add(new GenericMapTileProvider("MapBox (Terrain)",
                "https://api.mapbox.com/styles/v1/mapbox/outdoors-v11/tiles/256/{z}/{x}/{y}?access_token="+mapboxKey,new String[] {"Mapdata © 2025 MapBox.com"},
                "mapboxTer",null,false));

        m.add(new GenericMapTileProvider("MapBox (Satellite)",
                "https://api.mapbox.com/styles/v1/mapbox/satellite-streets-v11/tiles/256/{z}/{x}/{y}?access_token="+mapboxKey,new String[] {"Mapdata © 2025 MapBox.com"},
                "mapboxSat",null,false));

        return m;
    }

    /**
     * Only the {x}, {y} and {z} placeholders are filled, from tileXYZ[0], [1] and [2]. For
     * t/{z}/{x}/{y}.png and tile {3,5,4} the result is t/4/3/5.png. The key is fixed as custom, so
     * a second custom provider would replace the first in the key map.
     */
    public MapTileProvider generateCustomMapTileProvider(final String aUrl) {
        return new MapTileProvider() {

            @Override
            public String getLocalMapDir() {
                return "custom";
            }

            @Override
            public String getKey() {
                return "custom";
            }

            @Override
            public String getDownloadUrl(int[] tileXYZ) {
                return aUrl.replace("{x}", Integer.toString(tileXYZ[0])).replace("{y}", Integer.toString(tileXYZ[1])).replace("{z}", Integer.toString(tileXYZ[2]));
            }

            @Override
            public String getDisplay() {
                return "Custom OMD-Provider";
            }

            @Override
            public String[] getCopyrightMap() {
                return new String[]{"Custom OpenMapData-Provider - GPSLogger II for Android"};
            }

            @Override
            public int getPxWidth() {
                return 256;
            }

            @Override
            public boolean doRenderViaMapsforge() {
                return false;
            }

            @Override
            public boolean supportMapsforge() {
                return true;
            }

            @Override
            public boolean refererRequired() {
                return false;
            }

            @Override
            public boolean hasSubdomains() {
                return false;
            }

            @Override
            public int getSubdomainSize() {
                // -1 signals no subdomains, matching hasSubdomains false.
                return -1;
            }

            @Override
            public int getMaxZoom() {
                return 19;
            }

            @Override
            public void setLocalMapDirAddon(String aLocalMapDirAddon) {
                //DO NOTHING
            }
        };
    }

    /**
     * Shared by both OSM providers, so setting the addon through either one changes the local
     * directory of the other.
     */
    String mOsmOnlineAndOfflineSharedAddon = null;
    /**
     * Produces no download URL and is rendered through mapsforge; its local directory is the OSM
     * base name plus the shared addon.
     */
    private class OSMOnlineProvider implements MapTileProvider {
        @Override
        public String getKey() {
            return "osmonline";
        }

        @Override
        public void setLocalMapDirAddon(String aLocalMapDirAddon) {
            // The core is reset after the shared directory changes.
            mOsmOnlineAndOfflineSharedAddon = aLocalMapDirAddon;
            GPSLoggerCore.getInstance().resetAfterOpenMapDataAddonDirIsSet();
        }

        @Override
        public String getLocalMapDir() {
            // Without an addon there is no local directory, and null is returned.
            if(mOsmOnlineAndOfflineSharedAddon==null || mOsmOnlineAndOfflineSharedAddon.length()==0){
                return null;
            }
            return OSMMapTileProviderBASENAME+mOsmOnlineAndOfflineSharedAddon;
        }
        @Override
        public String getDownloadUrl(int[] tileXYZ) {
            return null;
        }
        @Override
        public String getDisplay() {
            return "OSM OpenMapVectorTiles (Online)";
        }
        @Override
        public String[] getCopyrightMap() {
            return new String[]{"Map data © OpenStreetMap contributors https://www.openstreetmap.org/copyright.","licensed under the Open Data Commons Open Database License (ODbL)."};
        }

        @Override
        public boolean refererRequired() {
            return false;
        }

        @Override
        public int getPxWidth() {
            return OSMTILESIZE;
        }
        @Override
        public boolean doRenderViaMapsforge() {
            return true;
        }

        @Override
        public boolean supportMapsforge() {
            return false;
        }

        @Override
        public boolean hasSubdomains() {
            return false;
        }

        @Override
        public int getSubdomainSize() {
            return -1;
        }

        @Override
        public int getMaxZoom() {
            return 20;
        }
    }

    /**
     * Same directory and addon handling as the online provider, but it reports mapsforge support
     * and a maximum zoom of 19 instead of 20.
     */
    private class OSMOfflineProvider implements MapTileProvider{
        @Override
        public String getKey() {
            return "osmoffline";
        }
        @Override
        public String getDownloadUrl(int[] tileXYZ) {
            return null;
        }
        @Override
        public String getLocalMapDir() {
            if(mOsmOnlineAndOfflineSharedAddon==null || mOsmOnlineAndOfflineSharedAddon.length()==0){
                return null;
            }
            return OSMMapTileProviderBASENAME+mOsmOnlineAndOfflineSharedAddon;
        }

        @Override
        public void setLocalMapDirAddon(String aLocalMapDirAddon) {
            mOsmOnlineAndOfflineSharedAddon = aLocalMapDirAddon;
            GPSLoggerCore.getInstance().resetAfterOpenMapDataAddonDirIsSet();
        }

        @Override
        public boolean refererRequired() {
            return false;
        }

        @Override
        public String getDisplay() {
            return "OpenSteetMap (Offline)";
        }

        @Override
        public String[] getCopyrightMap() {
            return new String[]{"Map data © OpenStreetMap contributors https://www.openstreetmap.org/copyright.","licensed under the Open Data Commons Open Database License (ODbL)."};
        }

        @Override
        public int getPxWidth() {
            return OSMTILESIZE;
        }

        @Override
        public boolean doRenderViaMapsforge() {
            return true;
        }

        @Override
        public boolean supportMapsforge() {
            return true;
        }

        @Override
        public boolean hasSubdomains() {
            return false;
        }

        @Override
        public int getSubdomainSize() {
            return -1;
        }

        @Override
        public int getMaxZoom() {
            return 19;
        }
    }

    /**
     * Key, local directory and database name are all the prefixed base name, such as
     * mbtrodb@alps_10-14 for alps_10-14.mbtiles.
     */
    class MBTilesMapTileProvider implements MapTileProvider{
        private final String iKey,iName;
        private MBTilesMapTileProvider(String aKey,String aName) {
            iKey ="mbtrodb@"+aKey;
            iName = aName;
        }
        @Override public String getKey() {return iKey;}

        @Override
        public String getLocalMapDir() {
            return iKey;
        }

        @Override public String getDownloadUrl(int[] tileXYZ) {return null;}

        @Override
        public boolean refererRequired() {
            return false;
        }

        @Override public String getDisplay() {return iName;}

        @Override public String[] getCopyrightMap() {return new String[]{""};}

        @Override public int getPxWidth() {return 256;}

        @Override public boolean doRenderViaMapsforge() {return false;}

        @Override public boolean supportMapsforge() {return false;}

        @Override public boolean hasSubdomains() {return false;}

        @Override public int getSubdomainSize() {return 0;}

        @Override public void setLocalMapDirAddon(String aLocalMapDirAddon) { }

        /**
         * MIN_VALUE means the database has not reported a zoom yet; until it does, the lookup
         * repeats on every call and 22 is returned.
         */
        private int iMaxZoom = Integer.MIN_VALUE;
        @Override
        public int getMaxZoom() {
            if(iMaxZoom==Integer.MIN_VALUE) {
                MapTileDatabase db = MapTileDatabase.getInstance(BaseApp.getAppContext(),iKey);
                if(db!=null) {
                    TileCacheOW cache = db.getTileCache();
                    if(cache!=null) {
                        iMaxZoom = cache.getDbMaxZoomLevel();
                    }
                }
            }
            return (iMaxZoom!=Integer.MIN_VALUE ? iMaxZoom : 22);
        }
    }

    /**
     * Fills a URL template: {q} becomes a quadkey, {s} a rotating subdomain character, and {x},
     * {y} and {z} the tile numbers.
     */
    class GenericMapTileProvider implements MapTileProvider{

        private  final String display,localFs,urlTemplate;
        private  final String[] copy;
        private  final boolean requireReferer;
        private char[] seq = null;
        /**
         * Position in seq for the next {s}; it is atomic because downloads can ask for URLs from
         * several threads.
         */
        private AtomicInteger count = new AtomicInteger(0);
        private boolean convertToQuad = false;

        /**
         * On BlackBerry the first "https:" in the template becomes "http:". Key and local
         * directory both come from anExportedFileName, and a null sequence means no subdomains.
         */
        public GenericMapTileProvider(String aDisplayName,String aURLtemplate,String[] aCopyrightStr,String anExportedFileName,String aSequence,boolean isReferrerRequired) {
            display = aDisplayName;
            if(BaseApp.isBlackBerry) {
                urlTemplate = aURLtemplate.replaceFirst("https:", "http:");
            }else {
                urlTemplate = aURLtemplate;
            }
            localFs = anExportedFileName;
            requireReferer = isReferrerRequired;
            if(aSequence!=null) seq = aSequence.toCharArray();

            if(aURLtemplate!=null && aURLtemplate.indexOf("{q}")>-1) {
                convertToQuad = true;
            }
            copy = aCopyrightStr;
        }
        @Override
        public String getKey() {
            return  localFs;
        }
        @Override
        public String getDownloadUrl(int[] tileXYZ) {
            // Replacement order: {q} first, then {s}, then x, y and z. With the sequence 01234567
            // the counter is incremented before use, so the first URL gets 1, and after 7 the
            // counter wraps to 0.
            String finalUrl = urlTemplate;
            if(convertToQuad){
                finalUrl = finalUrl.replace("{q}",tileXYToQuadKey(tileXYZ[0], tileXYZ[1],tileXYZ[2]));
            }

            if(seq!=null){
                count.incrementAndGet();
                if(count.get()>=seq.length){
                    count.set(0);
                }
                try {
                    finalUrl = finalUrl.replace("{s}", ""+seq[count.get()]);
                }catch (IndexOutOfBoundsException iob){
                    if(seq!=null && seq.length>0){
                        finalUrl = finalUrl.replace("{s}", ""+seq[0]);
                    }
                }
            }
            finalUrl = finalUrl.replace("{x}",Integer.toString(tileXYZ[0]))
                    .replace("{y}", Integer.toString(tileXYZ[1]))
                    .replace("{z}", Integer.toString(tileXYZ[2]));
            return finalUrl;
        }
        @Override
        public String getLocalMapDir() {
            return localFs;
        }

        @Override
        public boolean refererRequired() {
            return  requireReferer;
        }
        @Override
        public boolean hasSubdomains() {
            return  seq!=null;
        }
        @Override
        public int getSubdomainSize() {
            if(hasSubdomains()){
                return seq.length;
            }
            return -1;
        }
        @Override
        public String getDisplay() {
            return display;
        }
        // Builds the quadkey ('0'..'3' per zoom level) used by Bing tile URLs
        private String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
            // Each level from the highest bit down yields '0' plus 1 for the x bit plus 2 for the
            // y bit. For x=3, y=5, z=3: mask 4 gives 2, mask 2 gives 1, mask 1 gives 3, so "213".
            // A level of 0 gives an empty string.
            StringBuffer quadKey = new StringBuffer();
            for (int i = levelOfDetail; i > 0; i--) {
                char digit ='0';
                int mask = 1 << (i - 1);
                if ((tileX & mask) != 0)
                {
                    ++digit;
                }
                if ((tileY & mask) != 0)
                {
                    ++digit;
                    ++digit;
                }
                quadKey.append(digit);
            }
            return quadKey.toString();
        }
        @Override
        public String[] getCopyrightMap() {
            return copy;
        }
        @Override
        public String toString() {
            return getDisplay();
        }

        @Override
        public int getMaxZoom() {
            // googlesat is tested before google because the latter is a substring of it. Each
            // built-in key falls through to 19.
            if(localFs.indexOf("googlesat")>-1){
                return 20;
            }else if(localFs.indexOf("google")>-1){
                return 21;
            }else if(localFs.indexOf("sigma")>-1){
                return 17;
            }
            return 19;
        }

        @Override
        public boolean supportMapsforge() {
            return true;
        }

        @Override
        public boolean doRenderViaMapsforge() {
            return false;
        }

        @Override
        public int getPxWidth() {
            return 256;
        }

        @Override
        public void setLocalMapDirAddon(String aLocalMapDirAddon) {
        }
    }
    /**
     * XOR key for encodeUrlFriendly, assigned once in the static initializer.
     */
    private static String CRYPTKEY;
    static{
        try {
            // placeholder key
            CRYPTKEY = new String(new byte[] { 80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82 });
        }catch (Exception ex){}
    }

    /**
     * XORs each character with the key, cycling through it: with an 11-character key, the 12th
     * input character uses key character 0. XOR undoes itself, so a second call with the same key
     * restores the input.
     */
    protected String encodeUrlFriendly(final String aInput) {
        StringBuffer _sbuffer = new StringBuffer(aInput);
        int sLen = aInput.length();
        int kLen = CRYPTKEY.length();
        for(int i=0,n=0;i<sLen;i++){
            if(n>=kLen) n = 0;
            _sbuffer.setCharAt(i, (char) (aInput.charAt(i) ^ CRYPTKEY.charAt(n++)));
        }
        return _sbuffer.toString();
    }

    public MapTileProvider readFromInputStream(DataInputStream in, int aVersion) {
        try{
            String tmpDisplay = encodeUrlFriendly(in.readUTF());
            String tmpURL = encodeUrlFriendly(in.readUTF());
            int copyLen = in.readInt();
            String[] tmpCopy = new String[copyLen];
            for(int i=0;i<copyLen;i++){
                tmpCopy[i] = in.readUTF();
            }
            String exportStr = in.readUTF();
            String tmpSeq = null;
            String seqStrRaw = in.readUTF();
            if(!seqStrRaw.equals(NULLSTRING)) tmpSeq = seqStrRaw;
            String tmpGapp = in.readUTF();
            // The referer is required only if the flag string starts with 't': "true" gives true,
            // "false" gives false.
            return new GenericMapTileProvider(tmpDisplay,tmpURL,tmpCopy,exportStr,tmpSeq,(tmpGapp!=null && tmpGapp.indexOf('t') == 0));
        }catch(IOException ioe){ return null;}
    }

    /**
     * Reports the outcome of updateProviderList's server check.
     */
    public static interface OnServerRequestFinishCallback {
        public void onRequestOk();
        public void onRequestError();
    }
}
