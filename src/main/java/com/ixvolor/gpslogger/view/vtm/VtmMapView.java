/*
 * Shows the logger's live position, recorded track, navigation route, waypoints and auto
 * start/stop circles on a vtm map. The base layer can be offline map files, an online vector tile
 * source or any enabled bitmap tile provider. The constructor reads preferences, builds the layer
 * stack in initMapInt, registers for preference changes and then calls onResume to restore the
 * saved position. doPaintScreen is the refresh entry point: it rebuilds each overlay group from
 * GPSLoggerCore state, skips any group whose hash field still matches, and then recentres through
 * ensureVisible. The base layer is kept at index 2 of the map's layers and is swapped there by
 * setMainMapLayer, while overlay groups go just below the location layer group. Vector themes load
 * on AsyncTask threads through AsyncThemeLoader, which sets mMapInitComplete when done (bitmap
 * providers set it at once), and until then doPaintScreen only renders.
 */
package com.ixvolor.gpslogger.view.vtm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.gpslogger.ContextUtils;
import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.ResCache;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.dimension.ImperialYardUnitAdapter;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.ORSGateway;
import com.ixvolor.gpslogger.io.OsmMapAndThemeCopier;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.tts.TurnInfo;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.GPSLoggerView;
import com.ixvolor.gpslogger.view.NavSpeedView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidCanvas;
import org.oscim.backend.AssetAdapter;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.PixelUtil;
import org.oscim.layers.marker.ScaleableMarkerRenderer;
import org.oscim.layers.marker.ScaleableMarkerSymbol;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.bitmap.ExtBitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.tile.vector.labeling.LabelTileLoaderHook;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Layers;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LocationCallback;
import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.scalebar.DefaultMapScaleBarOW;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.scalebar.NauticalUnitAdapter;
import org.oscim.theme.ExternalRenderTheme;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.ThemeUtils;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlThemeResourceProvider;
import org.oscim.theme.internal.VtmThemes;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSourceOW;
import org.oscim.tiling.source.mapfile.ExtMapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.oscim.tiling.source.mvt.NextzenMvtTileSourceOW;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSourceOW;
import org.oscim.utils.Parameters;

/**
 * The view serves two roles. As an AbstractBaseView it receives the app's paint, zoom, pan and
 * colour calls. As a SharedPreferences listener it is registered in the constructor and
 * unregistered in onDestroy, so preference edits made while the view is alive update its fields
 * and layers directly.
 */
public class VtmMapView extends MapView implements AbstractBaseView, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = "VtmMapView";

    /**
     * These are JTS factories shared by every instance. Each ExtPathLayer.setLineString call gets
     * them to turn a path's coordinate data into line geometry, so all track, navigation and
     * background lines are built the same way.
     */
    public static final PackedCoordinateSequenceFactory mCoordFactory = new PackedCoordinateSequenceFactory();
    public static final GeometryFactory mGeomFactory = new GeometryFactory(mCoordFactory);

    /**
     * Together with the two tags below, this is matched only in the theme hook that setTheme
     * installs for mapsforge-style themes. Area styles on elements carrying any of the three tags
     * get their mesh flag set.
     */
    private static final Tag ISSEA_TAG = new Tag("natural", "issea");
    private static final Tag NOSEA_TAG = new Tag("natural", "nosea");
    private static final Tag SEA_TAG = new Tag("natural", "sea");

    private Preferences mPrefs = Preferences.getInstance();
    /**
     * This localizer formats distances for turn-marker and climb-marker texts. It is replaced
     * together with _p_loc when the dimension format preference changes, so both follow the same
     * unit system.
     */
    private Localizer mPLocalizer = mPrefs.getLocalizer();

    /**
     * The field is static and reassigned by every constructor call, so the most recently built
     * view wins. Marker bitmaps read its FORGROUND_COLOR for tinting, and getColors hands it to
     * other code.
     */
    private static GPSLoggerView mGpslView;

    /**
     * This captures Tile.SIZE once, when the class loads, before the constructor shrinks it. Every
     * construction therefore computes the reduced size from the same base.
     */
    private static final int BASE_TILE_SIZE = Tile.SIZE;

    private MapTileProviderFactory mMapTileProviderFactory = MapTileProviderFactory.getInstance();

    private GPSLoggerCore mLogger = null;
    /**
     * This is set only when the view was built with a GPSLoggerActivity context, so it stays null
     * otherwise. Most callers check it before delegating pan resets, progress dialogs and view
     * switching to it.
     */
    private GPSLoggerActivity mMCP = null;
    /**
     * The sub index is used as part of the saved-position key and to choose the parent for the
     * long-press menu anchor. It also identifies this view when asking the activity for the next
     * view.
     */
    private int mSubIndex = -1;

    /**
     * This map holds every base layer that can be chosen, keyed by provider key. "osmoffline" and
     * "osmonline" map to GroupLayers holding vector, building and label layers; other keys map to
     * ExtBitmapTileLayers. The map also serves as the lock object for building and removing
     * entries.
     */
    private HashMap<String, Layer> mAvailableMapLayers = null;
    /**
     * These are theme background colours that AsyncThemeLoader records under its background key:
     * "osmonline" for the online source, or the offline theme's name. setMainMapLayer reads them
     * back when switching to a vector base layer.
     */
    private HashMap<String, Integer> mAvailableMapLayersMapBackgroundColors = null;
    private GroupLayer mLocationLayerGroup;

    /**
     * This list of language codes comes from the preferred-languages preference, split on ", ".
     * Its order decides which language each offline map file uses, and its first entry sets the
     * online source's locale.
     */
    List<String> mPreferredLangsWithOrder = null;

    /**
     * These two maps remember which tile source uses which cache database name, so that
     * reInitCaches can attach fresh caches to the same sources later.
     */
    private HashMap<String, TileSource> mUsedSharedCacheMap = new HashMap<>();
    private HashMap<String, TileSource> mUsedExclusiveCacheMap = new HashMap<>();

    /**
     * This flag is true once a bitmap provider has been chosen or once a theme load has finished.
     * While it is false, doPaintScreen skips all overlay updates, and size changes and colour
     * resets do not rebuild the compass and info bar.
     */
    private boolean mMapInitComplete = false;
    /**
     * addLayerIfNotPresent checks this flag. It is cleared before a provider switch and set again
     * only after the new base layer has been placed, so overlays are not inserted while the layer
     * list is changing.
     */
    private boolean mMapReady = false;

    /**
     * This flag makes sure the background copy of the bundled world map starts at most once per
     * view, even though genTileSource may run many times.
     */
    private boolean iWorldMapCopyStarted = false;

    /**
     * This is the last whole zoom level seen in a scale event. Fractional pinch zooming inside one
     * level therefore does not trigger onZoomLevelChange again.
     */
    private int mCurrentZoomLevel = 0;
    /**
     * This paint draws every text marker bitmap. It is rebuilt when the font size preference
     * changes, and that change also clears the bitmap cache that depends on it.
     */
    protected Paint _p_autoStartStopLocationFontPaint;

    protected ResCache<Drawable> rCache = ResCache.getInstance();

    private MapScaleBarLayer mMapTextLayer;

    /**
     * This compass and the layer below it are replaced together each time
     * addOrUpdateMapInfoAndCompass runs. Any code holding the old instance stops affecting the
     * screen.
     */
    private MapCompass mMapCompass = null;
    private MapScaleBarLayer mMapCompassLayer;

    /**
     * This hillshade overlay is kept disabled whenever the active base key ends in "sat" or
     * "hybrid", whatever the hillshade preference says.
     */
    private ExtBitmapTileLayer mHillshade;

    /**
     * Night mode is drawn as an overlay layer whose renderer stretches a single-pixel bitmap over
     * the whole view. The bitmap is filled with black at alpha 256 minus the night opacity
     * preference.
     */
    private OverlayLayer mNightModeOverlayer;
    private BitmapRenderer mNightModeRenderer;
    private AndroidBitmap mNightModeBmp;

    protected Localizer _p_loc;

    protected int _p_recordColor;
    protected int _p_pathColor;
    protected int _p_navPathColor;

    /**
     * These opacity values are read from preferences. Of the three, only the night value is used
     * in this class, to fill the night overlay bitmap.
     */
    protected int _p_mapOpacity;
    protected int _p_backPathOpacity;
    protected int _p_mapOpacitNightMode;

    /**
     * When this is on, ensureVisibleInt recentres on every fix unless a finger is on the map. When
     * it is off, it recentres only in viewing mode while not panning, or when the fix has left the
     * screen.
     */
    protected boolean _p_centerMapWhileLogging;
    protected boolean _p_rotateMap;
    protected boolean _p_renderNavi;

    //must match PKEY_FONT_SIZE from preferences
    private float mUsedTextScaleFactor = -1.f;

    /**
     * The flags below mirror preferences. Each one is refreshed by its own branch in
     * onSharedPreferenceChanged.
     */
    private boolean _p_hillshade;
    private boolean _p_renderBTLE;
    private boolean _p_render15Kradius;
    private boolean _p_compass_sensor;

    /**
     * This is the constructing context. It is used for strings, assets, toasts and as the parent
     * of created views.
     */
    private Context mContext;
    private DefaultMapScaleBarOW mMapScaleBar;

    private LocationLayerOW mLocationLayer;

    /**
     * The hash fields below store a fingerprint of what each overlay group last showed. A mismatch
     * triggers a rebuild. -1 forces a rebuild on the next paint; the navigation and background
     * fields also use -2 to mean "nothing shown".
     */
    private long mHashLocationMarkers = -1;
    private long mHashAutoStart = -1;

    private GroupLayer mAutoStartStopLayer;
    private long mHashPath = -1;
    private GroupLayer mPathLayer;
    private long mHashmNaviPath = -2;
    /**
     * updatePathLayers relies on this value. A background group exists only while the hash is
     * above -2, so resetting it to -2 elsewhere skips the removal step.
     */
    private long mHashBackgroundPath = -2;
    /**
     * This key names the base layer currently at index 2. It is set even when an unknown key fell
     * back to the online layer, and hillshade and background colour decisions test its suffix.
     */
    private String mCurrentActiveMap;
    private GroupLayer mBackgroundPathLayer;

    private GroupLayer mLocationMarkersLayer;

    /**
     * Text marker drawables are cached here by their text, so each label is drawn once. The cache
     * is cleared when fonts or colours change.
     */
    protected HashMap<String, Drawable> mNameImageCache = new HashMap<>();
    /**
     * This becomes true as soon as the user moves, scales or rotates the map. While it is true,
     * automatic recentring is limited and the location marker is not drawn at the centre.
     */
    private boolean mViewIsPanning = false;

    /**
     * The map position is saved and loaded through this object, keyed by class name plus sub
     * index. Two views on screen therefore remember separate positions.
     */
    private ExtMapPreferences mMapPrefs;

    /**
     * This tilt is stored when zooming below level 4 and put back at level 4 or above. -1 means
     * nothing is waiting to be restored.
     */
    private float mTilltToRestore = -1;

    /**
     * MapEventsReceiver clears this on touch-down and sets it on touch-up. While the centre
     * preference is on, ensureVisibleInt does not recentre during a gesture.
     */
    private boolean mHandleIncomingPositionInfo = true;
    /**
     * When the submenu item is chosen, this flag stops the dismiss listener from removing the
     * invisible anchor view, so the submenu still has something to anchor to.
     */
    private boolean mKeepMenuAnchorView = false;

    /**
     * The order of steps matters here. mContext must be set before loadPreferences, because that
     * method resolves strings and builds a TextView. Preferences and layer maps must exist before
     * initMapInt. onResume runs last, once mMapPrefs exists, to restore the saved position.
     */
    public VtmMapView(Context context, AttributeSet attrs, int subIndex) {
        super(context);

        // PixelUtil must be set up from the display metrics before any marker symbol or getPixel
        // call sizes bitmaps.
        PixelUtil.init(getResources().getDisplayMetrics());

        // A NavSpeedView is built here only to serve as the shared colour holder exposed by
        // getColors.
        mGpslView = new NavSpeedView(context, attrs, subIndex);
        // Tile.SIZE is a global static, so this shrinks tiles for every map in the process. It is
        // derived from the size at class load, so further constructions do not shrink it again.
        Tile.SIZE = (int) (BASE_TILE_SIZE * 0.9f);

        // Zoom levels below 3 are blocked for this map.
        map().viewport().setMinZoomLevel(3);

        // These are process-wide vtm rendering switches. They affect every map, not just this one.
        Parameters.POLY_CENTROID = true;
        Parameters.POLY_SYMBOL = true;
        Parameters.POLY_LABEL = false;

        mContext = context;
        if (context instanceof GPSLoggerActivity) {
            mMCP = (GPSLoggerActivity) context;
        }
        mSubIndex = subIndex;

        loadPreferences();
        mLogger = GPSLoggerCore.getInstance();
        // The key becomes, for example, "…VtmMapView0" for sub index 0, so each view slot keeps
        // its own stored position.
        mMapPrefs = new ExtMapPreferences(VtmMapView.class.getName() + mSubIndex, mContext);
        mAvailableMapLayers = new HashMap<>();
        mAvailableMapLayersMapBackgroundColors = new HashMap<>();
        // The initial base layer is the factory's current provider key, or the stored provider
        // preference if the factory has none.
        String initialActMap = mMapTileProviderFactory.getMapTileProviderKey();
        if (initialActMap == null) {
            initialActMap = mPrefs.getOMDProviderAsKey();
        }
        initMapInt(initialActMap);

        // This neutral background shows until a vector theme supplies its own colour.
        // setMainMapLayer sets it again for bitmap providers.
        MapRenderer.setBackgroundColor(Color.parseColor("#FFF6F6EA"));

        Preferences.getInstance().registerOnSharedPreferenceChangeListener(this);
        // Calling onResume from the constructor loads the stored position and the tilt, roll,
        // rotate and pan state from the GUI bundle right away.
        onResume();
    }

    /**
     * This returns whichever NavSpeedView the most recent constructor created, since the field is
     * static.
     */
    public static GPSLoggerView getColors() {
        return mGpslView;
    }

    /**
     * Returns the bounds of the current map view
     * @return current LatLon DisplayDimension
     */
    public double[] getDisplayLatLonDim() {
        // The result is ordered minimum longitude, minimum latitude, maximum longitude, maximum
        // latitude. It is null when there is no map or viewport.
        if (map() != null && map().viewport() != null) {
            BoundingBox bb = map().getBoundingBox(0);
            return new double[]{bb.getMinLongitude(), bb.getMinLatitude(), bb.getMaxLongitude(), bb.getMaxLatitude()};
        }

        return null;
    }

    /**
     * A shared cache is attached only when MapTileDatabase returns an instance for this name. Only
     * then is the source remembered for reInitCaches.
     */
    private void setSharedCacheForTileSource(TileSource tSrc, String cacheDb) {
        MapTileDatabase db = MapTileDatabase.getInstance(mContext, cacheDb);
        if (db != null) {
            tSrc.setCache(db.getTileCache());
            mUsedSharedCacheMap.put(cacheDb, tSrc);
        }
    }

    /**
     * An exclusive cache is always attached and remembered, even when getCache returns nothing.
     */
    private void setVTMExclusiveCacheForTileSource(TileSource tSrc, String cacheDb) {
        tSrc.setCache(MapTileDatabase.getCache(mContext, cacheDb));
        mUsedExclusiveCacheMap.put(cacheDb, tSrc);
    }

    /**
     * Each remembered tile source receives a cache object obtained again from MapTileDatabase
     * under its database name. Shared entries are skipped if the database instance is not
     * available.
     */
    public void reInitCaches() {
        //Re-Init Shared Tile Caches
        for (String db : mUsedSharedCacheMap.keySet()) {
            TileSource tSrc = mUsedSharedCacheMap.get(db);
            MapTileDatabase mdb = MapTileDatabase.getInstance(mContext, db);
            if (mdb != null) {
                tSrc.setCache(mdb.getTileCache());
            }
        }

        //Re Init Exclusive Cache Tileservers
        for (String db : mUsedExclusiveCacheMap.keySet()) {
            TileSource tSrc = mUsedExclusiveCacheMap.get(db);
            tSrc.setCache(MapTileDatabase.getCache(mContext, db));
        }
    }

    /**
     * The layer stack is built in a fixed order. Bitmap layers are created but not added,
     * languages are read, then the event receiver, base layer, hillshade, night overlay, scale bar
     * and location layer are added in turn. setMainMapLayer depends on the receiver already being
     * in place, because the base layer goes in at index 2.
     */
    private void initMapInt(String initialActProvider) {
        mMapTileProviderFactory = MapTileProviderFactory.getInstance();

        //OMD Default Layers ...
        List<MapTileProvider> providers = mMapTileProviderFactory.getUserEnabledMapTileProviders();
        // Provider bitmap layers are created up front but not added. The two vector keys are
        // skipped because their layers are built lazily by the ensure methods when first selected.
        for (MapTileProvider mtp : providers) {
            String key = mtp.getKey();
            if (!(key.equalsIgnoreCase("osmoffline") || key.equalsIgnoreCase("osmonline"))) {
                createBitmapLayer(mMapTileProviderFactory.getMapTileProviderByKey(key));
            }
        }

        //Language init
        String val = mPrefs.getString(R.string.PKEY_OSM_PREFLANGS, null);
        // For example, a stored value of "de, en" becomes the ordered list [de, en].
        if (val != null) {
            String[] langs = val.split(", ");
            List<String> lL = Arrays.asList(langs);
            mPreferredLangsWithOrder = lL;
        }
        //OMD Default Layers Init Ends


        Layers layers = map().layers();

        // Setup the MapEventsReceiver Layer as first Layer (so that is the bottom-most input-receiving layer)
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver(map());
        // The map already holds its own event layer at index 0, so the receiver lands at index 1.
        // This leaves index 2 for the base layer.
        layers.add(mapEventsReceiver);

        setMainMapLayer(layers, initialActProvider, true);

        // Hillshade overlay
        BitmapTileSourceOW hillSRC = BitmapTileSourceOW.builder()
                .url("https://api.maptiler.com/tiles/hillshades")
                .tilePath("/{Z}/{X}/{Y}.png")
                .fadeSteps(new BitmapTileLayer.FadeStep[]{new BitmapTileLayer.FadeStep(0, 20, 1, 0.2f)})
                .zoomMax(12)
                .apiKey(KEYS.getMapTilerHillshadeKey())
                .build();
        // Hillshade tiles get their own cache database, separate from the provider caches.
        setVTMExclusiveCacheForTileSource(hillSRC, "hillshade.db");

        // The static loader count is set to 2 before this layer is built. createBitmapLayer
        // briefly sets it to 0 while building provider layers and restores 2 afterwards.
        ExtBitmapTileLayer.mNumLoaders = 2;
        mHillshade = new ExtBitmapTileLayer(map(), hillSRC);
        layers.add(mHillshade);
        // This check matches keys ending in "sat" or "hybrid" in any letter case. For such keys
        // hillshade starts disabled; otherwise it follows the preference.
        if (initialActProvider.toLowerCase().endsWith("sat") || initialActProvider.toLowerCase().endsWith("hybrid")) {
            mHillshade.setEnabled(false);
        } else {
            mHillshade.setEnabled(_p_hillshade);
        }

        mNightModeOverlayer = new OverlayLayer(map());
        mNightModeRenderer = (BitmapRenderer) mNightModeOverlayer.getRenderer();
        // The bitmap is one pixel. The renderer scales it to the map's width and height, so one
        // colour covers the whole view.
        mNightModeBmp = new AndroidBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        AndroidCanvas c = new AndroidCanvas();
        c.setBitmap(mNightModeBmp);
        // For example, a night opacity of 200 gives a black fill with alpha 56. The higher the
        // preference, the less the map is darkened.
        c.fillColor(Color.argb(256 - _p_mapOpacitNightMode, 0, 0, 0));
        mNightModeRenderer.setBitmap(mNightModeBmp, map().getWidth(), map().getHeight());
        layers.add(mNightModeOverlayer);
        // The overlay is always added but only enabled in night mode. initColorsAndFonts switches
        // it when the mode changes.
        mNightModeOverlayer.setEnabled(ColorFactory.isNightMode());

        mMapScaleBar = new DefaultMapScaleBarOW(map());
        setScaleBarUnit();
        mMapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
        MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(map(), mMapScaleBar);
        BitmapRenderer mapScaleBarRenderer = mapScaleBarLayer.getRenderer();
        mapScaleBarRenderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
        // The scale bar is shifted right by 5 units times the canvas scale so it clears the screen
        // edge.
        mapScaleBarRenderer.setOffset(5 * CanvasAdapter.getScale(), 0);
        layers.add(mapScaleBarLayer);

        // initialize LocationOverlay
        mLocationLayer = new LocationLayerOW(map());
        LocationRendererOW lRenderer = mLocationLayer.locationRenderer;
        // CIRCLE_SIZE is a static on the renderer class, so the value applies to every location
        // renderer in the process.
        LocationRendererOW.CIRCLE_SIZE = 30f;
        // hasRotation reads the current record's relative heading and caches it when it is a
        // number. getRotation returns that cached value, or -1 before any heading has been seen. A
        // NaN heading, or no current record, reports no rotation.
        final LocationCallback locCallBack = new LocationCallback() {
            private float _iCurRot = -1;
            @Override
            public boolean hasRotation() {
                if (mLogger != null && mLogger._currentRecord != null) {
                    float currHeaingOfMarkerIcon = mLogger._currentRecord.getRelHeading();
                    if (!Float.isNaN(currHeaingOfMarkerIcon)) {
                        _iCurRot = currHeaingOfMarkerIcon;
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
            @Override
            public float getRotation() {
                return _iCurRot;
            }
        };
        mLocationLayer.locationRenderer.setCallback(locCallBack);

        mLocationLayer.setEnabled(true);
        // Drawing at the centre keeps the marker fixed in the middle while the map follows the
        // fix. Panning and tilting turn this off.
        mLocationLayer.setRenderAtCenter(true);

        mLocationLayerGroup = mLocationLayer.getLocationGroupLayer();

        // Scale, move and rotate events all count as user panning. Only a change of the whole zoom
        // level triggers onZoomLevelChange. Tilt and animation start events detach the marker from
        // the centre without marking a pan.
        map().events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event event, MapPosition position) {
                if (event == Map.SCALE_EVENT) {
                    if (mCurrentZoomLevel != position.zoomLevel) {
                        mCurrentZoomLevel = position.zoomLevel;
                        onZoomLevelChange();
                    }

                    activatePan();
                    return;
                }

                if (event == Map.MOVE_EVENT || event == Map.ROTATE_EVENT) {
                    activatePan();
                    return;
                }

                if (mLocationLayer != null) {
                    if (event == Map.TILT_EVENT || event == Map.ANIM_START) {
                        if (mLocationLayer.locationRenderer.mCenter) {
                            mLocationLayer.setRenderAtCenter(false);
                        }
                    }
                }
            }

            // mLogger.startPan is called only on the change from not panning to panning, so
            // repeated move events during one drag notify the logger once.
            private void activatePan() {
                if (!mViewIsPanning) {
                    mLogger.startPan();
                }
                if (mLocationLayer != null) {
                    mLocationLayer.setRenderAtCenter(false);
                }
                mViewIsPanning = true;
            }
        });

        // The info bar and compass are created 250 ms later. Passing false makes the call first
        // remove any earlier instances and then clear the map.
        postDelayed(() -> {
            addOrUpdateMapInfoAndCompass(false);
        }, 250);
    }

    /**
     * The offline group is built once, under the layer-map lock. Theme errors are swallowed so the
     * group is still registered. The group's order is vector layer, then buildings, then labels,
     * and later code reads index 0 as the vector layer.
     */
    private synchronized void ensureOSMOFFLineIsInit() {
        synchronized (mAvailableMapLayers) {
            if (!mAvailableMapLayers.containsKey("osmoffline")) {
                TileSource tSrc = genTileSource();
                if (tSrc != null) {
                    VectorTileLayer l = new OsmTileLayer(map());
                    l.setTileSource(tSrc);
                    try {
                        setTheme(l);
                    } catch (Throwable ignored) {
                    }

                    GroupLayer layer = new GroupLayer(map());
                    layer.layers.add(0, l);
                    layer.layers.add(1, new BuildingLayer(mMap, l, false, false));
                    layer.layers.add(2, new LabelLayer(mMap, l, new LabelTileLoaderHook()));
                    mAvailableMapLayers.put("osmoffline", layer);
                }
            }
        }
    }

    /**
     * The online group gets a locale from the first preferred language and its own cache database.
     * Its theme is read from the bundled asset "vtm/nextzen.xml" through a minimal ThemeFile. Any
     * failure leaves the key unregistered, so a later call tries again.
     */
    private void ensureOSMONLineIsInit() {
        synchronized (mAvailableMapLayers) {
            if (!mAvailableMapLayers.containsKey("osmonline")) {
                try {
                    VectorTileLayer l = new OsmTileLayer(map());
                    NextzenMvtTileSourceOW.Builder mvtb = (NextzenMvtTileSourceOW.Builder) NextzenMvtTileSourceOW.builder()
                            .apiKey(KEYS.getNextZenVectorKey());
                    if (mPreferredLangsWithOrder != null && mPreferredLangsWithOrder.size() > 0) {
                        mvtb.locale(mPreferredLangsWithOrder.get(0));
                    }
                    NextzenMvtTileSourceOW dsrc = mvtb.build();
                    setVTMExclusiveCacheForTileSource(dsrc, "onlineVecNZ.db");
                    l.setTileSource(dsrc);
                    // With a null preference id and "osmonline" as the background key, the loader
                    // stores a fixed neutral background for this layer instead of the theme's own
                    // colour.
                    setRenderTheme(l, new ThemeFile() {
                                @Override
                                public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
                                    return AssetAdapter.readFileAsStream("vtm/nextzen.xml");
                                }

                                @Override
                                public boolean isMapsforgeTheme() {
                                    return false;
                                }

                                @Override
                                public void setMapsforgeTheme(boolean mapsforgeTheme) {

                                }

                                @Override
                                public String getRelativePathPrefix() {
                                    return "";
                                }

                                @Override
                                public XmlRenderThemeMenuCallback getMenuCallback() {
                                    return null;
                                }

                                @Override
                                public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

                                }

                                @Override
                                public XmlThemeResourceProvider getResourceProvider() {
                                    return null;
                                }

                                @Override
                                public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {

                                }
                            }, null,
                            "osmonline", true);
                    GroupLayer layer = new GroupLayer(map());
                    layer.layers.add(0, l);
                    layer.layers.add(1, new BuildingLayer(mMap, l, false, false));
                    layer.layers.add(2, new LabelLayer(mMap, l));
                    mAvailableMapLayers.put("osmonline", layer);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The two vector keys are built on demand. Any other key sets mMapInitComplete straight away,
     * because no theme load will do it. A key missing from the layer map falls back to the online
     * vector layer.
     */
    private synchronized void setMainMapLayer(final Layers layers, String name, boolean initial) {
        try {
            Layer specialToggableLayer = null;

            if (name.equals("osmoffline")) {
                ensureOSMOFFLineIsInit();
            } else if (name.equals("osmonline")) {
                ensureOSMONLineIsInit();
            } else {
                mMapInitComplete = true;
            }

            synchronized (mAvailableMapLayers) {
                // A bitmap layer that was swapped out earlier had onDetach called. Its loaders are
                // set up again before it goes back on the map.
                if (name != null && mAvailableMapLayers.containsKey(name)) {
                    Layer l = mAvailableMapLayers.get(name);
                    if (l instanceof ExtBitmapTileLayer) {
                        ((ExtBitmapTileLayer) l).reInitLoaders();
                    }

                    specialToggableLayer = l;
                }

                if (specialToggableLayer == null) {
                    ensureOSMONLineIsInit();
                    specialToggableLayer = mAvailableMapLayers.get("osmonline");
                }

                if (specialToggableLayer != null) {
                    // On a switch, the previous base layer at index 2 is taken out, and a bitmap
                    // one is detached, before the new one goes into the same slot. The initial
                    // call skips this because index 2 is still free.
                    if (!initial && layers.size() > 2) {
                        Layer oLayer = layers.remove(2);
                        if (oLayer instanceof ExtBitmapTileLayer) {
                            oLayer.onDetach();
                        }
                    }

                    // mCurrentActiveMap keeps the requested name even when the online layer was
                    // used as a fallback.
                    mCurrentActiveMap = name;

                    layers.add(2, specialToggableLayer);

                    // Theme Default Map Bagkground Color re-set
                    if (mCurrentActiveMap.equals("osmonline")) {
                        // The online vector layer uses the colour stored under "osmonline". The
                        // offline layer uses the colour stored under the current theme's name,
                        // which is the key its loader wrote. Bitmap providers get the neutral
                        // default.
                        if (mAvailableMapLayersMapBackgroundColors.containsKey(mCurrentActiveMap)) {
                            int c = mAvailableMapLayersMapBackgroundColors.get(mCurrentActiveMap);
                            MapRenderer.setBackgroundColor(c);
                        }
                    } else if (mCurrentActiveMap.equals("osmoffline")) {
                        String t = mPrefs.getString(R.string.PKEY_OSM_THEME, null);
                        if (mAvailableMapLayersMapBackgroundColors.containsKey(t)) {
                            int c = mAvailableMapLayersMapBackgroundColors.get(t);
                            MapRenderer.setBackgroundColor(c);
                        }
                    } else {
                        MapRenderer.setBackgroundColor(Color.parseColor("#FFF6F6EA"));
                    }
                    // Theme Background Color End

                    if (mHillshade != null) {
                        // Hillshade is turned off for satellite-style keys and turned back on only
                        // if the preference wants it and it is not already on.
                        if (mCurrentActiveMap.toLowerCase().endsWith("sat") || mCurrentActiveMap.toLowerCase().endsWith("hybrid")) {
                            mHillshade.setEnabled(false);
                        } else if (_p_hillshade && !mHillshade.isEnabled()) {
                            mHillshade.setEnabled(true);
                        }
                    }

                    if (!initial) {
                        // Cached tiles are dropped so the new base layer draws from scratch. The
                        // initial build does not need this.
                        map().clearMap();
                    }

                    // Only now may addLayerIfNotPresent insert overlay groups again.
                    mMapReady = true;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "" + e.getMessage());
        }
    }

    /**
     * Every readable *.map file is opened. "world.map" covers zooms 1 to 8; each other file covers
     * its header's lowest zoom up to 20 with the best preferred language. If world.map is missing,
     * a background copy starts once and rebuilds the source on success. With no readable directory
     * or no map files, the online source is returned instead.
     */
    private TileSource genTileSource() {
        final File finalMapDir = ContextUtils.getOsmMapPath(mPrefs);
        if (finalMapDir != null && finalMapDir.canRead()) {
            File[] fList = finalMapDir.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".map"));
            if (fList != null && fList.length > 0) {
                MultiMapFileTileSource multiSrc = new MultiMapFileTileSource();
                boolean worldMapAdded = false;
                for (File f : fList) {
                    ExtMapFileTileSource srx = new ExtMapFileTileSource();
                    srx.setMapFile(f.getAbsolutePath());
                    if (f.getName().toLowerCase().equals("world.map")) {
                        worldMapAdded = true;
                        multiSrc.add(srx, 1, 8); // 1-8 zoom for world file
                    } else {
                        // Open the map, read its header
                        try {
                            // Read head for languages supported by the map
                            srx.open();
                            MapInfo mapinfo = srx.getMapInfo();
                            // Files whose header could be read but for which no language list is
                            // set are added with the tile source's default zoom range. Files
                            // without a readable header are skipped.
                            if (mapinfo != null && mPreferredLangsWithOrder != null) {
                                List<String> mapLangs = getLanguagesFromMapFileInfo(mapinfo);
                                if (mapLangs != null) {
                                    for (String s : mPreferredLangsWithOrder) {
                                        if (mapLangs.contains(s)) {
                                            srx.setPreferredLanguage(s);
                                            break;
                                        }
                                    }
                                }
                                // For example, header zoom levels {5, 10, 14} give a minimum of 5,
                                // so the file serves zooms 5 to 20.
                                int minzoom = Integer.MAX_VALUE;
                                for (int x : mapinfo.zoomLevel) {
                                    minzoom = Math.min(minzoom, x);
                                }
                                multiSrc.add(srx, minzoom, 20);
                            } else {
                                if (!srx.hasHeader()) {
                                    Log.d(LOG_TAG, "" + f + " could not be read");
                                } else {
                                    multiSrc.add(srx);
                                }
                            }
                            srx.close();
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "" + e.getMessage());
                        }
                    }
                }

                if (!worldMapAdded) {
                    if (!iWorldMapCopyStarted) {
                        iWorldMapCopyStarted = true;
                        // After the copy, world.map is checked again. If it now exists,
                        // reInitOfflineVectorTileSource swaps a freshly built source into the
                        // offline layer without blocking this call.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... unUsed) {
                                OsmMapAndThemeCopier.copyOSMMapSync(mContext, finalMapDir);

                                File w = new File(finalMapDir, "world.map");
                                if (w.exists()) {
                                    reInitOfflineVectorTileSource();
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                return multiSrc;
            } else if (fList != null && fList.length == 0) {
                // A directory with no map files also starts the copy. The call then falls through
                // to return the online source for now.
                if (!iWorldMapCopyStarted) {
                    iWorldMapCopyStarted = true;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... unUsed) {
                            OsmMapAndThemeCopier.copyOSMMapSync(mContext, finalMapDir);

                            File w = new File(finalMapDir, "world.map");
                            if (w.exists()) {
                                reInitOfflineVectorTileSource();
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        OSciMap4TileSourceOW tSrc = OSciMap4TileSourceOW.builder().build();
        setVTMExclusiveCacheForTileSource(tSrc, "OSciMap4Tile.db");
        return tSrc;
    }

    /**
     * The header's language line is normalised before splitting. For example, "en,  de" collapses
     * to "en, de", then to "en,de", giving [en, de]. A header with no language line returns null,
     * so the caller keeps the file's default language.
     */
    private List<String> getLanguagesFromMapFileInfo(MapInfo mapInfo) {
        List<String> langs = null;
        String cleanLangLine = mapInfo.languagesPreference;
        if (cleanLangLine != null) {
            while (cleanLangLine.indexOf("  ") > -1) {
                cleanLangLine = cleanLangLine.replaceAll("  ", " ");
            }
            cleanLangLine = cleanLangLine.replaceAll(", ", ",");
            String[] mapLangs = cleanLangLine.split(",");
            langs = Arrays.asList(mapLangs);
        }

        return langs;
    }

    /**
     * The scale bar unit follows the dimension preference. This is called at start-up and again
     * whenever that preference changes.
     */
    private void setScaleBarUnit() {
        mMapScaleBar.setScaleBarMode(DefaultMapScaleBarOW.ScaleBarMode.SINGLE);

        switch (mPrefs.getDimensions()) {
            case 1:
                mMapScaleBar.setDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE); // Imperial Distance format
                break;
            case 2:
                mMapScaleBar.setDistanceUnitAdapter(ImperialYardUnitAdapter.INSTANCE); // Yards Distance format
                break;
            case 3:
                mMapScaleBar.setDistanceUnitAdapter(NauticalUnitAdapter.INSTANCE); // Nautical Distance format
                break;
            default:
                mMapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE); // Metric (SI) Distance format
                break;
        }
    }

    /**
     * Old compass and info-bar layers are removed unless init is set, and new ones are appended at
     * the end of the layer list so they draw over everything else. The compass layer handles taps
     * itself. All calls shown pass false, so the map is cleared afterwards.
     */
    private void addOrUpdateMapInfoAndCompass(boolean init) {
        org.oscim.map.Layers layers = map().layers();

        if (!init) {
            if (layers.contains(mMapCompassLayer)) {
                layers.remove(mMapCompassLayer);
            }

            if (layers.contains(mMapTextLayer)) {
                layers.remove(mMapTextLayer);
            }
        }

        MapInfoBar mapInfoBar = new MapInfoBar(map(), mMapTileProviderFactory);
        mMapTextLayer = new MapScaleBarLayer(map(), mapInfoBar);
        BitmapRenderer mapInfoBarRenderer = mMapTextLayer.getRenderer();
        mapInfoBarRenderer.setPosition(GLViewport.Position.BOTTOM_RIGHT);
        mapInfoBarRenderer.setOffset(0, 0);
        layers.add(mMapTextLayer);

        mMapCompass = new MapCompass(map());
        mMapCompass.setRotation(_p_rotateMap);

        mMapCompassLayer = new ExtMapBarScaleLayer(map(), mMapCompass) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent event) {
                // If a current record exists, a tap on the compass flips rotation, ends panning,
                // saves the preference, tells the activity and repaints, and the tap is consumed.
                // With no record, a tap only turns rotation off if it was on, and the tap passes
                // through.
                if (g instanceof Gesture.Tap && contains(event.getX(), event.getY())) {
                    if (mLogger != null && mLogger._currentRecord != null) {
                        _p_rotateMap = !_p_rotateMap;

                        if (mViewIsPanning) {
                            if (mMCP != null) {
                                mMCP.resetPan();
                            } else {
                                setPanMode(false);
                            }
                        }
                        if (mMapCompass != null) {
                            mMapCompass.setRotation(_p_rotateMap);
                        }

                        if (mContext != null) {
                            Preferences.getInstance().setBoolean(mContext.getString(R.string.PKEY_MAPROTATE), _p_rotateMap);
                        }

                        if (mMCP != null) {
                            mMCP.rotateMapPropertyChange(_p_rotateMap);
                        }

                        doPaintScreen();
                        return true;
                    } else if (_p_rotateMap) {
                        _p_rotateMap = false;

                        if (mMapCompass != null) {
                            mMapCompass.setRotation(_p_rotateMap);
                        }

                        if (mContext != null) {
                            Preferences.getInstance().setBoolean(mContext.getString(R.string.PKEY_MAPROTATE), _p_rotateMap);
                        }

                        if (mMCP != null) {
                            mMCP.rotateMapPropertyChange(_p_rotateMap);
                        }

                        handleMapRotateChange();
                        doPaintScreen();
                    }
                }
                return false;
            }
        };
        BitmapRenderer compassRenderer = mMapCompassLayer.getRenderer();
        compassRenderer.setPosition(GLViewport.Position.TOP_LEFT);
        compassRenderer.setOffset(0, 0);
        layers.add(mMapCompassLayer);

        if (!init) {
            map().clearMap();
        }
    }

    /**
     * Null providers and keys already present are ignored. The tile source's URL is never used,
     * because getTileUrl asks the provider for a download URL from {x, y, zoom}. The layer is
     * stored but not added; setMainMapLayer puts it on the map when it is selected.
     */
    private void createBitmapLayer(MapTileProvider mtp) {
        synchronized (mAvailableMapLayers) {
            if (mtp == null || mAvailableMapLayers.containsKey(mtp.getKey())) {
                return;
            }
            BitmapTileSourceOW ts = new BitmapTileSourceOW("https://IGNORE", 2, mtp.getMaxZoom()) {
                @Override
                public String getTileUrl(Tile tile) {
                    // The array order is x, y, zoom, which is the order the provider's
                    // getDownloadUrl is given here.
                    return mtp.getDownloadUrl(new int[]{tile.tileX, tile.tileY, tile.zoomLevel});
                }
            };

            setSharedCacheForTileSource(ts, mtp.getKey());

            // The loader count is 0 while the layer is built and is set back to 2 for later
            // layers. setMainMapLayer calls reInitLoaders when the layer is shown.
            ExtBitmapTileLayer.mNumLoaders = 0;
            ExtBitmapTileLayer l = new ExtBitmapTileLayer(map(), ts);
            mAvailableMapLayers.put(mtp.getKey(), l);
            ExtBitmapTileLayer.mNumLoaders = 2;
        }
    }

    /**
     * The group is built once: a circle layer with three styles at slots 0, 1 and 2 (blue, red,
     * green), plus a marker layer. When navigation rendering is on and a route exists, its first
     * and last records are shown; otherwise the logger's auto-stop records are. A timestamp hash
     * decides whether to rebuild.
     */
    private void updateAutoStartStop(Map map) {
        if (mAutoStartStopLayer == null) {
            float scale = CanvasAdapter.getScale();

            StyledCircleVectorLayer svl = new StyledCircleVectorLayer(map, true);
            Style whiteStyle = Style.builder()
                    .strokeColor(Color.BLUE)
                    .strokeWidth(1.4545455f * scale)
                    .fillAlpha(0)
                    .dropDistance(0.125f)
                    .build();
            Style redDotStyle = Style.builder()
                    .strokeColor(Color.RED)
                    .strokeWidth(1.4545455f * scale)
                    .fillAlpha(0)
                    .dropDistance(0.125f)
                    .build();
            Style greenDotStyle = Style.builder()
                    .strokeColor(0xff00AA00)
                    .strokeWidth(1.4545455f * scale)
                    .fillAlpha(0)
                    .dropDistance(0.125f)
                    .build();

            svl.add(whiteStyle, 0);
            svl.add(redDotStyle, 1);
            svl.add(greenDotStyle, 2);

            ItemizedLayer markers = new ItemizedLayer(map, new MarkerRendererFactory() {
                @Override
                public MarkerRenderer create(MarkerLayer markerLayer) {
                    return new ScaleableMarkerRenderer(markerLayer,
                            new MarkerSymbol((org.oscim.backend.canvas.Bitmap) null,
                                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                }
            });

            mAutoStartStopLayer = new GroupLayer(map());
            mAutoStartStopLayer.layers.add(0, svl);
            mAutoStartStopLayer.layers.add(1, markers);
        }

        // This becomes 1 when the records come from the navigation route, which changes which
        // circle slots each point uses.
        int customLineStyle = 0;

        Record[] clrArr = null;
        Path navPath = mLogger.getNavigationPath();
        if (navPath != null && _p_renderNavi && navPath.getCount() > 0) {
            clrArr = new Record[]{navPath.getRecordAtIndexNoChecks(0), navPath.getLastRecord()};
            customLineStyle = 1;
        } else {
            clrArr = mLogger._lastRecordArrayNeededForAutoStop;
        }

        if (clrArr != null) {
            long hash = generateAutoStartHash(clrArr);
            if (mHashAutoStart != hash) {
                mHashAutoStart = hash;

                StyledCircleVectorLayer svl = (StyledCircleVectorLayer) mAutoStartStopLayer.layers.get(0);
                svl.removeAllLocationItems();

                ItemizedLayer mem = (ItemizedLayer) mAutoStartStopLayer.layers.get(1);
                mem.removeAllItems();

                List<MarkerInterface> markerItems = new ArrayList<>();

                for (int x = 0; x < clrArr.length; x++) {
                    Record r = clrArr[x];
                    if (r != null) {
                        String locH = r.getName();
                        double lat = r.getLatitude();
                        double lon = r.getLongitude();

                        // Name labels are skipped for names starting with "@TI_" or ending with
                        // "FINISH". Every non-null record still gets its circles.
                        if (locH != null && !locH.startsWith("@TI_") && !locH.endsWith("FINISH")) {
                            Drawable drawable = getMarkerDrawableOrGenerate(locH);

                            if (drawable != null) {
                                MarkerItem item = new MarkerItem("", "", new GeoPoint(lat, lon));
                                item.setMarker(new ScaleableMarkerSymbol(locH, drawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true, true));
                                markerItems.add(item);
                            }
                        }

                        double y = MercatorProjection.latitudeToY(lat);
                        double x2 = MercatorProjection.longitudeToX(lon);
                        // Each radius is a ground distance divided by the ground resolution at
                        // this latitude and scale 1. For example, a resolution of 100 gives 0.15
                        // for 15 m and 0.5 for 50 m.
                        double _15M = 15 / MercatorProjection.groundResolutionWithScale(lat, 1);
                        double _20M = 20 / MercatorProjection.groundResolutionWithScale(lat, 1);
                        double _50M = 50 / MercatorProjection.groundResolutionWithScale(lat, 1);

                        double[] al = null;
                        // In auto-stop mode every point gets all three radii. In route mode the
                        // start gets slots 0 and 2 and the end only slot 1, with -1 in the unused
                        // slots.
                        if (customLineStyle == 0) {
                            al = new double[]{_15M, _20M, _50M};
                        } else {
                            if (x == 0) {
                                al = new double[]{_15M, -1, _50M};
                            } else {
                                al = new double[]{-1, _20M, -1};
                            }
                        }

                        svl.addLocation(x2, y, al);
                    }
                }

                if (markerItems.size() > 0) {
                    mem.addItems(markerItems);
                }

                // The group is also re-added outside the rebuild branch. This way it appears once
                // mMapReady turns true, even if its content has not changed.
                addLayerIfNotPresent(mAutoStartStopLayer);
            }

            addLayerIfNotPresent(mAutoStartStopLayer);
        } else {
            // Resetting to -1 makes the group rebuild as soon as records appear again.
            removeLayerIfPresent(mAutoStartStopLayer);

            mHashAutoStart = -1;
        }
    }

    /**
     * The group is built once: a circle layer styled in the navigation colour, plus a marker layer
     * whose taps show the marker's title and its distance from the current record. Waypoints come
     * from the logger's direction locations, and a timestamp hash skips unchanged lists. An empty
     * list removes the group.
     */
    private void updateLocations(Map map) {
        if (mLocationMarkersLayer == null) {
            StyledCircleVectorLayer svl = new StyledCircleVectorLayer(map, false);
            Style whiteStyle = Style.builder()
                    .strokeColor(_p_navPathColor)
                    .strokeWidth(20f)
                    .fillAlpha(0)
                    .dropDistance(10)
                    .build();
            svl.add(whiteStyle, 0);

            ItemizedLayer markers = new ItemizedLayer(map, new MarkerRendererFactory() {
                @Override
                public MarkerRenderer create(MarkerLayer markerLayer) {
                    return new ScaleableMarkerRenderer(markerLayer, new MarkerSymbol((org.oscim.backend.canvas.Bitmap) null,
                            MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                }
            });
            markers.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

                @Override
                public boolean onItemSingleTapUp(int nextIdx, MarkerInterface markerInterface) {
                    // Without a current record, a tap shows nothing. The tap is never consumed
                    // either way.
                    if (mLogger._currentRecord != null) {
                        GeoPoint gp = markerInterface.getPoint();
                        double distance = Dist.distanceV2(mLogger._currentRecord.getLatitude(), mLogger._currentRecord.getLongitude(),
                                gp.getLatitude(), gp.getLongitude());
                        Toast.makeText(mContext, ((MarkerItem) markerInterface).getTitle() + ": " + _p_loc.distance2p(distance), Toast.LENGTH_LONG).show();
                    }

                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                    return false;
                }
            });

            mLocationMarkersLayer = new GroupLayer(map());
            mLocationMarkersLayer.layers.add(0, svl);
            mLocationMarkersLayer.layers.add(1, markers);
        }

        ArrayList<NormalizedLocation> wpList = mLogger._currentDirectionLoc;
        if (wpList.size() > 0) {
            long hash = generateLocationMarkersHash(wpList);
            if (mHashLocationMarkers != hash) {
                mHashLocationMarkers = hash;

                StyledCircleVectorLayer svl = (StyledCircleVectorLayer) mLocationMarkersLayer.layers.get(0);
                svl.removeAllLocationItems();

                ItemizedLayer mem = (ItemizedLayer) mLocationMarkersLayer.layers.get(1);
                mem.removeAllItems();

                List<MarkerInterface> markerItems = new ArrayList<>();
                int finishIdent = 1;
                for (NormalizedLocation r : wpList) {
                    boolean highlighted;

                    String locH = r.name;

                    // Named waypoints are highlighted. Unnamed ones and names ending in "FINISH"
                    // are renamed WP1, WP2, and so on, and only the first of these is not
                    // highlighted. For example, [A, null, xFINISH] gives A highlighted, WP1 plain
                    // and WP2 highlighted.
                    if (locH != null && !locH.endsWith("FINISH")) {
                        highlighted = true;
                    } else {
                        highlighted = finishIdent != 1;
                        locH = "WP" + finishIdent++;
                    }

                    if (locH != null) {
                        Drawable drawable = getMarkerDrawableOrGenerate(locH);

                        if (drawable != null) {
                            MarkerItem markerItem = new MarkerItem(locH, "", new GeoPoint(r.lat, r.lon));
                            markerItem.setMarker(new ScaleableMarkerSymbol(locH, drawable,
                                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true, highlighted));
                            markerItems.add(markerItem);
                        }
                    }

                    // The extra circle draws a 15 km radius around each waypoint, in the same
                    // radius units as the auto start/stop circles. It is shown only while that
                    // preference is on.
                    if (_p_render15Kradius) {
                        double x = MercatorProjection.longitudeToX(r.lon);
                        double y = MercatorProjection.latitudeToY(r.lat);
                        double _15K = 15000 / MercatorProjection.groundResolutionWithScale(r.lat, 1);

                        double[] al = new double[]{_15K};

                        svl.addLocation(x, y, al);
                    }
                }

                mem.addItems(markerItems);

                addLayerIfNotPresent(mLocationMarkersLayer);
            }

            addLayerIfNotPresent(mLocationMarkersLayer);
        } else {
            removeLayerIfPresent(mLocationMarkersLayer);

            mHashLocationMarkers = -1;
        }
    }

    /**
     * The marker layer is cleared and one marker is built per pair. Turn records get a turn icon
     * and spoken text, and a FINISH turn also gets the total distance. Climb records get a climb
     * icon and text. Lost-GPS and "paused" names get fixed icons; other names become text bitmaps.
     * Bluetooth LE markers are added only for the active leg.
     */
    private void handleTurnInstructionMarkers(ItemizedLayer mem, ArrayList<Path.RecordLocationPair> list, Path links, int[] highLightIndexes, boolean inActiveLeg) {
        mem.removeAllItems();

        if (list.size() > 0) {
            List<MarkerInterface> markerItems = new ArrayList<>();

            for (Path.RecordLocationPair p : list) {
                double lat = p.aRec.getLatitude();
                double lon = p.aRec.getLongitude();
                String locH = p.aRec.getName();
                String key = null;

                Drawable drawable = null;

                if (p.aRec.hasTurnInfo()) {
                    drawable = TurnInfo.getDrawable(rCache, p.aRec.getName());
                    if (p.aRec.getName().endsWith("FINISH")) {
                        // For example, a FINISH turn on a 12.3 km route gets its spoken text
                        // followed by " [12.3 km]", in whatever format the localizer produces.
                        String dist = mPLocalizer.distance2p(links.getTotalDistance());
                        locH = TurnInfo.getTTSInfo(mContext, p.aRec.getName()) + " [" + dist + "]";
                    } else {
                        locH = TurnInfo.getTTSInfo(mContext, p.aRec.getName());
                    }
                    key = TurnInfo.getTurnInfoKey(p.aRec.getName());
                } else if (p.aRec.hasClimbInfo()) {
                    drawable = TurnInfo.getDrawable(rCache, p.aRec.isClimbStart());
                    locH = genClimbMarkerText(p, links);
                    // The key becomes "CLIMBtrue" or "CLIMBfalse", so start and end climb symbols
                    // are cached separately.
                    key = "CLIMB" + p.aRec.isClimbStart();
                } else if ("GPS-SIGNAL VERLOREN".equals(locH) || "GPS-SIGNAL WAS LOST".equals(locH)) {
                    drawable = TurnInfo.getDrawable(rCache, R.drawable.no_gps);
                    key = "NOGPS";
                } else {
                    if ("paused".equalsIgnoreCase(locH)) {
                        drawable = TurnInfo.getDrawable(rCache, R.drawable.pause_marker2);
                        key = "PAUSED";
                        locH = "paused";
                    } else {
                        if (locH != null) {
                            String poi = p.aRec.getName();
                            // Off-map marker: "OFFM@<lat>@<lon>@<name>"
                            if (poi.startsWith("OFFM@")) {
                                String[] sp = poi.split("@");
                                lat = Double.parseDouble(sp[1]);
                                lon = Double.parseDouble(sp[2]);
                                poi = sp[3];
                            }

                            drawable = getMarkerDrawableOrGenerate(poi);
                            key = poi;
                            locH = poi;
                        }
                    }
                }

                if (drawable != null) {
                    boolean highlighted = false;

                    // Once one index has matched, highlighted stays true. For example, indexes
                    // {12, -1} match a record with pathIndex 12. The symbol receives the negated
                    // flag, unlike the waypoint markers.
                    for (int x = 0; x < highLightIndexes.length; x++) {
                        if (highlighted || p.aRec.pathIndex == highLightIndexes[x]) {
                            highlighted = true;
                        }
                    }

                    MarkerItem item = new MarkerItem(locH, "", new GeoPoint(lat, lon));
                    item.setMarker(new ScaleableMarkerSymbol(key, drawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true, !highlighted));
                    markerItems.add(item);
                }
            }

            mem.addItems(markerItems);
        }

        if (inActiveLeg && links.mapBTLEUUID.getIStoreSize() > 0) {
            handleUUIDMarkers(mem, links);
        }
    }

    /**
     * The label is drawn once and cached by its text. Width is the measured text plus an 8-unit
     * padding, height is ascent plus descent, and the text starts half a padding in. For example,
     * 100 px of text with 16 px padding gives a 116 px wide bitmap. The drawable is tinted with
     * the shared foreground colour.
     */
    private Drawable getMarkerDrawableOrGenerate(String poi) {
        Drawable drawable = mNameImageCache.get(poi);

        if (drawable == null) {
            float padding = PixelUtil.getPixel(8);
            int width = (int) (_p_autoStartStopLocationFontPaint.measureText(poi) + padding + 0.5f);
            float baseLineHeight = (int) (-_p_autoStartStopLocationFontPaint.ascent() + 0.5f);
            int height = (int) (baseLineHeight + _p_autoStartStopLocationFontPaint.descent() + 0.5f);

            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawText(poi, padding / 2f, baseLineHeight, _p_autoStartStopLocationFontPaint);

            drawable = new BitmapDrawable(getResources(), image);

            DrawableCompat.setTint(drawable, mGpslView.FORGROUND_COLOR);

            mNameImageCache.put(poi, drawable);
        }

        return drawable;
    }

    /**
     * Each list in the Bluetooth LE container becomes one marker at its first entry's linked
     * record. A single entry is labelled with the entry itself; several are labelled with their
     * count. A concurrent change during iteration resets the track hash, so the next paint tries
     * again.
     */
    private void handleUUIDMarkers(ItemizedLayer mem, Path linkList) {
        if (_p_renderBTLE) {
            try {
                HashMap<Integer, ArrayList<RecordBtLeUUID>> uuidList = linkList.mapBTLEUUID.secondContainerObj;
                List<MarkerInterface> btleMarkerList = new ArrayList<MarkerInterface>(uuidList.size());
                Drawable d = TurnInfo.getUUIDDrawable(rCache);

                if (d != null) {
                    for (ArrayList<RecordBtLeUUID> list : uuidList.values()) {
                        RecordBtLeUUID r = list.get(0);
                        Record linkRec = r.location;

                        if (linkRec != null) {
                            String locH = list.size() == 1 ? r.toString() : list.size() + "";
                            // The symbol gets -1 for a single entry and the count otherwise. For
                            // example, three entries give the label "3" and key 3.
                            int key = list.size() == 1 ? -1 : list.size();

                            MarkerItem item = new MarkerItem(locH, "", new GeoPoint(linkRec.getLatitude(), linkRec.getLongitude()));
                            item.setMarker(new ScaleableMarkerSymbol("UUIDICON", d, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true, key));
                            btleMarkerList.add(item);
                        }
                    }
                }

                if (btleMarkerList.size() > 0) {
                    mem.addItems(btleMarkerList);
                }
            } catch (ConcurrentModificationException ce) {
                mHashPath = -1;
            }
        }
    }

    /**
     * The group is built once with five children: 0 track line, 1 track markers, 2 navigation
     * line, 3 secondary navigation line, 4 navigation markers. Each part is rebuilt only when its
     * hash changes and is cleared when its data is missing. Background paths get a separate group
     * inserted below the main one. Any error resets the track and navigation hashes so the next
     * paint retries.
     */
    private void updatePathLayers(Map map) {
        try {
            Path linkList = mLogger.getPath();
            Path naviPath = mLogger.getNavigationPath();
            Path[] backgroundPathArr = mLogger.getExtraPathArray();
            float scale = CanvasAdapter.getScale();

            if (mPathLayer == null) {
                Style basicLineStyle = Style.builder()
                        .strokeWidth(3f * scale)
                        .strokeColor(_p_pathColor)
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();
                // The outline is 5 units wide at half the path colour's alpha. Drawn with the
                // 3-unit line, it gives the track a soft border.
                Style ol = Style.builder()
                        .strokeWidth(5f * scale)
                        .strokeColor(Color.argb((int) (Color.alpha(_p_pathColor) * 0.5),
                                Color.red(_p_pathColor),
                                Color.green(_p_pathColor),
                                Color.blue(_p_pathColor)))
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();
                ExtPathLayer pl = new ExtPathLayer(map, basicLineStyle, ol);

                TextureItem texture = null;

                // The arrow texture is the asset image turned 180 degrees. If the asset cannot be
                // read, texture stays null and the navigation style is built without it.
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);
                    InputStream is = mContext.getAssets().open("patterns/pike.png");
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    texture = new TextureItem(new AndroidBitmap(bitmap));
                } catch (Throwable t) {
                }

                Style navStyleBasic = Style.builder()
                        .strokeWidth(8f * scale)
                        .strokeColor(_p_navPathColor)
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();

                Style navStyleBorder = Style.builder()
                        .stippleColor(_p_navPathColor)
                        .stipple(96)
                        .stippleWidth(32 * scale)
                        .strokeWidth(8f * scale)
                        .strokeColor(_p_navPathColor)
                        .texture(texture)
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();
                ExtPathLayer plNa = new ExtPathLayer(map, navStyleBasic, navStyleBorder);

                // The secondary route keeps the navigation colour's alpha but inverts its RGB. For
                // example, opaque blue 0xFF0000FF becomes opaque yellow 0xFFFFFF00.
                Style offMapStyleBasic = Style.builder()
                        .strokeWidth(8f * scale)
                        .strokeColor(Color.argb(Color.alpha(_p_navPathColor),
                                Color.red(~_p_navPathColor),
                                Color.green(~_p_navPathColor),
                                Color.blue(~_p_navPathColor)))
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();

                Style offMapStyleBorder = Style.builder()
                        .stippleColor(Color.argb(Color.alpha(_p_navPathColor),
                                Color.red(~_p_navPathColor),
                                Color.green(~_p_navPathColor),
                                Color.blue(~_p_navPathColor)))
                        .stipple(96)
                        .stippleWidth(32 * scale)
                        .strokeWidth(8f * scale)
                        .strokeColor(Color.argb(Color.alpha(_p_navPathColor),
                                Color.red(~_p_navPathColor),
                                Color.green(~_p_navPathColor),
                                Color.blue(~_p_navPathColor)))
                        .texture(texture)
                        .randomOffset(false)
                        .fixed(true)
                        .generalization(4)
                        .build();
                ExtPathLayer offMapLineStyleLine = new ExtPathLayer(map,
                        offMapStyleBasic, offMapStyleBorder);
                ExtPathLayer offMapLine = offMapLineStyleLine;

                ItemizedLayer mem = new ItemizedLayer(map, new MarkerRendererFactory() {
                    @Override
                    public MarkerRenderer create(MarkerLayer markerLayer) {
                        return new ScaleableMarkerRenderer(markerLayer, new MarkerSymbol((org.oscim.backend.canvas.Bitmap) null,
                                MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                    }
                });
                mem.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

                    @Override
                    public boolean onItemSingleTapUp(int nextIdx, MarkerInterface markerInterface) {
                        Toast.makeText(mContext, ((MarkerItem) markerInterface).getTitle(), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                        return false;
                    }
                });

                ItemizedLayer memOffLine = new ItemizedLayer(map, new MarkerRendererFactory() {
                    @Override
                    public MarkerRenderer create(MarkerLayer markerLayer) {
                        return new ScaleableMarkerRenderer(markerLayer, new MarkerSymbol((org.oscim.backend.canvas.Bitmap) null,
                                MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                    }
                });
                memOffLine.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

                    @Override
                    public boolean onItemSingleTapUp(int nextIdx, MarkerInterface markerInterface) {
                        Toast.makeText(mContext, ((MarkerItem) markerInterface).getTitle(), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                        return false;
                    }
                });

                mPathLayer = new GroupLayer(map());
                mPathLayer.layers.add(0, pl);
                mPathLayer.layers.add(1, mem);
                mPathLayer.layers.add(2, plNa);
                mPathLayer.layers.add(3, offMapLine);
                mPathLayer.layers.add(4, memOffLine);
            }

            MapPosition mapPosition = map().getMapPosition();
            if (linkList != null && linkList.getCount() > 1) {
                // The track hash is points times zoom plus the number of turn and label markers,
                // plus Bluetooth LE entries times zoom. For example, 500 points at zoom 15 with 3
                // turns and 2 labels gives 7505. A zoom change alone therefore redraws the track.
                long hash = linkList.getCount() * mapPosition.zoomLevel;

                List<Path.RecordLocationPair> turtnInstructionList = null;
                if (linkList.hasTurnByTurnNavInfo()) {
                    turtnInstructionList = linkList.getTurnOrClimbInstructions(false);
                    if (turtnInstructionList != null) {
                        hash += turtnInstructionList.size();
                    }
                }

                List<Path.RecordLocationPair> labelInstructionList = linkList.getRecordsWithNameAsPairs(false);
                if (labelInstructionList != null) {
                    hash += labelInstructionList.size();
                }

                if (linkList.hasBTLEUUIDCount()) {
                    hash += linkList.mapBTLEUUID.getIStoreSize() * mapPosition.zoomLevel;
                }

                if (mHashPath != hash) {
                    mHashPath = hash;

                    ArrayList<Path.RecordLocationPair> iMarkersToDisplay = new ArrayList<>(250);
                    if (linkList.getCount() > 1) {
                        ExtPathLayer pl = (ExtPathLayer) mPathLayer.layers.get(0);
                        pl.setLineString(linkList.vtmPath, mGeomFactory, false);
                    }

                    // The current record's path index is highlighted only when that record itself
                    // carries turn or climb info.
                    int actIndex = -1;
                    if (mLogger._currentRecord != null) {
                        if (mLogger._currentRecord.hasTurnOrClimbInfo()) {
                            actIndex = mLogger._currentRecord.pathIndex;
                        }
                    }

                    if (turtnInstructionList != null) {
                        if (turtnInstructionList.size() > 0) {
                            iMarkersToDisplay.addAll(turtnInstructionList);
                        }
                    }

                    if (labelInstructionList != null) {
                        if (labelInstructionList.size() > 0) {
                            iMarkersToDisplay.addAll(labelInstructionList);
                        }
                    }

                    handleTurnInstructionMarkers((ItemizedLayer) mPathLayer.layers.get(1), iMarkersToDisplay, linkList, new int[]{actIndex}, true);
                }

                addLayerIfNotPresent(mPathLayer);
            } else {
                // With fewer than two track points, the line and markers are emptied but the group
                // stays on the map for the navigation parts.
                ExtPathLayer pl = ((ExtPathLayer) mPathLayer.layers.get(0));
                if (pl.getPoints().size() > 0) {
                    pl.clearPath();
                }

                ItemizedLayer mem = (ItemizedLayer) mPathLayer.layers.get(1);
                if (mem.size() > 0) {
                    mem.removeAllItems();
                }

                mHashPath = -1;
            }

            if (naviPath != null && _p_renderNavi && naviPath.getCount() > 1) {
                Path naviPath2 = mLogger._navPathSecondary;
                long hash = generateNaviPathHash(naviPath, naviPath2, mapPosition.zoomLevel);

                if (mHashmNaviPath != hash) {
                    mHashmNaviPath = hash;

                    ArrayList<Path.RecordLocationPair> iMarkersToDisplay = new ArrayList<>(250);
                    ExtPathLayer plNa = (ExtPathLayer) mPathLayer.layers.get(2);
                    List<Path.RecordLocationPair> list = naviPath.getTurnOrClimbInstructions(false);
                    if (list != null && list.size() > 0) {
                        iMarkersToDisplay.addAll(list);
                    }
                    // The third argument is true only above zoom 11. The secondary line below uses
                    // the same rule.
                    plNa.setLineString(naviPath.vtmPath, mGeomFactory, mapPosition.zoomLevel > 11);

                    ExtPathLayer offmapPlNa = (ExtPathLayer) mPathLayer.layers.get(3);
                    if (naviPath2 != null && naviPath2.getCount() > 1) {
                        list = naviPath2.getTurnOrClimbInstructions(false);
                        if (list != null && list.size() > 0) {
                            iMarkersToDisplay.addAll(list);
                        }
                        offmapPlNa.setLineString(naviPath2.vtmPath, mGeomFactory, mapPosition.zoomLevel > 11);
                    } else {
                        offmapPlNa.clearPath();
                    }

                    GPSLoggerCore.CurrentDirectionRecordInfo ref = mLogger.getCurrentDirectionRecord();

                    int actIndex = -1;
                    if (ref.directionRec != null) {
                        if (ref.isTurnByTurn) {
                            actIndex = ref.directionRec.pathIndex;
                        }
                    }

                    // Both the current direction record (only in turn-by-turn mode) and the
                    // current climb record are passed as highlight indexes, with -1 where one is
                    // missing.
                    int climbIndexNa = ref.climbRec != null ? ref.climbRec.pathIndex : -1;

                    List<Path.RecordLocationPair> labelInstructionListNa = naviPath.getRecordsWithNameAsPairs(false);
                    if (labelInstructionListNa != null && labelInstructionListNa.size() > 0) {
                        iMarkersToDisplay.addAll(labelInstructionListNa);
                    }

                    handleTurnInstructionMarkers((ItemizedLayer) mPathLayer.layers.get(4), iMarkersToDisplay, naviPath, new int[]{actIndex, climbIndexNa}, false);
                }

                addLayerIfNotPresent(mPathLayer);
            } else {
                ExtPathLayer plNa = (ExtPathLayer) mPathLayer.layers.get(2);
                if (plNa.getPoints().size() > 0) {
                    plNa.clearPath();
                }

                ExtPathLayer offmapPlNa = (ExtPathLayer) mPathLayer.layers.get(3);
                if (offmapPlNa.getPoints().size() > 0) {
                    offmapPlNa.clearPath();
                }

                ItemizedLayer memNaviTraceMarkers = (ItemizedLayer) mPathLayer.layers.get(4);
                if (memNaviTraceMarkers.size() > 0) {
                    memNaviTraceMarkers.removeAllItems();
                }

                // -2 marks the route as not shown, matching resetHashes.
                mHashmNaviPath = -2;
            }

            if (backgroundPathArr != null && backgroundPathArr.length > 0) {
                long hash = generateBackPathHash(backgroundPathArr, mapPosition.zoomLevel);

                if (mHashBackgroundPath != hash) {
                    mHashBackgroundPath = hash;
                    if (mBackgroundPathLayer != null) {
                        // The group is rebuilt when the number of background paths has changed,
                        // because the update branch below reuses children by position.
                        if (mBackgroundPathLayer.layers.size() != backgroundPathArr.length) {
                            removeLayerIfPresent(mBackgroundPathLayer);
                            mBackgroundPathLayer = null;
                        }
                    }

                    if (mBackgroundPathLayer == null) {
                        mBackgroundPathLayer = new GroupLayer(map());

                        // Each drawn path is black with alpha scaled by 0.75 and is 2 units wider
                        // than the one before. For example, a path colour alpha of 255 gives 255,
                        // 191 and 143 at widths 5, 7 and 9 times the scale. Paths with fewer than
                        // two points get no child.
                        int cBackPathColor = Color.argb(Color.alpha(_p_pathColor), 0, 0, 0);
                        int octave = 0;
                        for (Path path : backgroundPathArr) {
                            Style lineWayStyle = Style.builder()
                                    .fixed(true)
                                    .strokeColor(cBackPathColor)
                                    .strokeWidth((5 + (octave * 2)) * scale)
                                    .generalization(4)
                                    .build();

                            ExtPathLayer bgpl = new ExtPathLayer(map, lineWayStyle);
                            if (path.getCount() > 1) {
                                bgpl.setLineString(path.vtmPath, mGeomFactory, false);

                                mBackgroundPathLayer.layers.add(bgpl);

                                // each further drawn path gets lighter and wider
                                cBackPathColor = Color.argb((int) (Color.alpha(cBackPathColor) * 0.75), 0, 0, 0);
                                octave++;
                            }
                        }

                        org.oscim.map.Layers layers = map().layers();

                        // The background group is inserted at the main group's index, pushing the
                        // main group up, so background tracks draw beneath the current track.
                        if (layers.indexOf(mBackgroundPathLayer) == -1) {
                            int mainLayerIndex = layers.indexOf(mPathLayer);
                            if (mainLayerIndex == -1) {
                                layers.add(mBackgroundPathLayer);
                            } else {
                                layers.add(mainLayerIndex, mBackgroundPathLayer);
                            }

                            map().updateMap(true);
                        }
                    } else {
                        int x = 0;
                        for (Path path : backgroundPathArr) {
                            if (path.getCount() > 1) {
                                ExtPathLayer pl = (ExtPathLayer) mBackgroundPathLayer.layers.get(x);
                                pl.setLineString(path.vtmPath, mGeomFactory, false);
                            } else {
                                ExtPathLayer pl = (ExtPathLayer) mBackgroundPathLayer.layers.get(x);
                                pl.clearPath();
                            }

                            x++;
                        }
                    }
                }
            } else {
                // Only a group that was built before, with the hash above -2, is removed. The hash
                // then goes back to -2.
                if (mHashBackgroundPath > -2) {
                    removeLayerIfPresent(mBackgroundPathLayer);
                    mBackgroundPathLayer = null;
                    mHashBackgroundPath = -2;
                }
            }
        } catch (Throwable t) {
            Log.d(LOG_TAG, "" + t.getMessage());
            mHashPath = -1;
            mHashmNaviPath = -1;
        }
    }

    /**
     * The hash is the record count plus the sum of all timestamps, made non-negative. For example,
     * two records at 1000 and 2000 give 3002.
     */
    private long generateAutoStartHash(Record[] clrArr) {
        long hash = clrArr.length;
        for (Record r : clrArr) {
            if (r != null) {
                hash += r.getTimestamp();
            }
        }

        return Math.abs(hash);
    }

    /**
     * The hash is the list size plus the sum of waypoint timestamps, made non-negative. A new or
     * moved waypoint with a fresh timestamp therefore changes it.
     */
    private long generateLocationMarkersHash(ArrayList<NormalizedLocation> wpList) {
        long hash = wpList.size();
        for (NormalizedLocation p : wpList) {
            if (p != null) {
                hash += p.tStamp;
            }
        }

        return Math.abs(hash);
    }

    /**
     * The hash combines both routes' point counts times zoom, the direction record's index times
     * 10000 and the climb record's index times 1000000. For example, 300 points at zoom 14 with
     * direction index 7 gives 4200 + 70000 = 74200, so moving to the next instruction redraws the
     * markers.
     */
    private long generateNaviPathHash(Path naviPath, Path naviPath2, int zoomLevel) {
        long hash = naviPath.getCount() * zoomLevel;
        if (naviPath2 != null) {
            hash += naviPath2.getCount() * zoomLevel;
        }

        GPSLoggerCore.CurrentDirectionRecordInfo ref = mLogger.getCurrentDirectionRecord();

        if (ref.directionRec != null) {
            hash += ref.directionRec.pathIndex * 10000;
        }

        if (ref.climbRec != null) {
            hash += ref.climbRec.pathIndex * 1000000;
        }

        return Math.abs(hash);
    }

    /**
     * The hash sums each path's point count times zoom. It returns 0 when all entries are null,
     * which still differs from the -2 start value, so the first call builds.
     */
    private long generateBackPathHash(Path[] backgroundPathArr, int zoomLevel) {
        long hash = 0;

        for (Path p : backgroundPathArr) {
            if (p != null) {
                hash += p.getCount() * zoomLevel;
            }
        }

        return hash;
    }

    /**
     * The map is updated only when a layer was actually removed.
     */
    private void removeLayerIfPresent(Layer l) {
        org.oscim.map.Layers layers = map().layers();
        int layerIndex = layers.indexOf(l);

        if (layerIndex > -1) {
            layers.remove(layerIndex);
            map().updateMap(true);
        }
    }

    /**
     * New overlays are inserted at the location group's index, so they draw below the position
     * marker, or appended if that group is absent. Nothing happens until mMapReady is true.
     */
    private void addLayerIfNotPresent(Layer l) {
        if (mMapReady) {
            org.oscim.map.Layers layers = map().layers();
            int layerIndex = layers.indexOf(l);

            if (layerIndex == -1) {
                int mainLocationLayerIndex = layers.indexOf(mLocationLayerGroup);
                if (mainLocationLayerIndex == -1) {
                    layers.add(l);
                } else {
                    layers.add(mainLocationLayerIndex, l);
                }

                map().updateMap(true);
            }
        }
    }

    /**
     * A climb start reports the climb's height and length. A climb end reports its height plus the
     * gain still left to the path's end, using the shorter text when that remainder is unknown or
     * not positive. A spoken " Meter" unit is swapped for the localized height unit.
     */
    private String genClimbMarkerText(Path.RecordLocationPair aPair, Path aAllRecordsThisPath) {
        String markerTxt = null;
        String climbAltAsStr = null;
        String climbDistanceFromThisClimbToPathEnd = null;

        if (aPair.aRec.isClimbStart()) {
            climbAltAsStr = mPLocalizer.distance2pForSpeechDEPatched(aPair.aRec.getClimbClimbAlt(), false);
            if (climbAltAsStr.endsWith(" Meter")) {
                // Replace the unit word with the localized height unit
                climbAltAsStr = climbAltAsStr.replace("Meter", mContext.getString(R.string.speech_climb_hightmeterunit));
            }

            climbDistanceFromThisClimbToPathEnd = mPLocalizer.distance2pForSpeechDEPatched(aPair.aRec.getClimbDistance());
            markerTxt = String.format(mContext.getString(R.string.speech_climb_start), climbAltAsStr, climbDistanceFromThisClimbToPathEnd);
        } else {
            climbAltAsStr = mPLocalizer.distance2pForSpeechDEPatched(aPair.aRec.getClimbClimbAlt(), false);

            if (climbAltAsStr.endsWith(" Meter")) {
                // Replace the unit word with the localized height unit
                climbAltAsStr = climbAltAsStr.replace("Meter", mContext.getString(R.string.speech_climb_hightmeterunit));
            }

            if (aAllRecordsThisPath != null) {
                double climbAlt = aAllRecordsThisPath.getTotalAltGainOfCompletePath();
                if (aPair.aLoc != null) {
                    double altGainFromStart = aPair.aLoc.climbMetersFromStart;
                    // The remainder is total path gain minus gain up to this point. For example,
                    // 800 minus 500 gives 300; 500 minus 500 gives 0, which becomes NaN and
                    // selects the shorter text.
                    double climbAltFromClimbEndToPathEnd = (Double.isNaN(climbAlt) || Double.isNaN(altGainFromStart)) ? Double.NaN : (climbAlt - altGainFromStart);
                    climbAltFromClimbEndToPathEnd = climbAltFromClimbEndToPathEnd <= 0.0 ? Double.NaN : climbAltFromClimbEndToPathEnd;

                    if (!Double.isNaN(climbAltFromClimbEndToPathEnd)) {
                        climbDistanceFromThisClimbToPathEnd = mPLocalizer.distance2pForSpeechDEPatched(climbAltFromClimbEndToPathEnd, false);

                        if (climbDistanceFromThisClimbToPathEnd.endsWith(" Meter")) {
                            // Replace the unit word with the localized height unit
                            climbDistanceFromThisClimbToPathEnd = climbDistanceFromThisClimbToPathEnd.replace("Meter", mContext.getString(R.string.speech_climb_hightmeterunit));
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "genClimbMarkerText() ->  aPair.aLoc is NULL");
                }
            }

            if (climbDistanceFromThisClimbToPathEnd != null) {
                markerTxt = String.format(mContext.getString(R.string.speech_climb_completed2), climbAltAsStr, climbDistanceFromThisClimbToPathEnd);
            } else {
                markerTxt = String.format(mContext.getString(R.string.speech_climb_completed), climbAltAsStr);
            }
        }

        return markerTxt;
    }

    /**
     * With rotation on, the view centre is shifted by the factor 0.625. Without rotation, 0 puts
     * it back in the middle.
     */
    private void handleMapRotateChange() {
        ViewController viewport = map().viewport();
        if (_p_rotateMap) {
            viewport.setMapViewCenterY(0.625f);
        } else {
            viewport.setMapViewCenterY(0f);
        }
    }

    @Override
    public void setRotateMap(boolean newRotateState) {
        _p_rotateMap = newRotateState;
        handleMapRotateChange();
        doPaintScreen();
    }

    @Override
    public void onPause() {
        MapPosition mapPos = map().getMapPosition();
        // Besides the stored position, tilt, roll, rotation and pan state go into the core's
        // "vtmmap" GUI bundle. The core is a singleton, so onResume can restore them even in a
        // newly built view.
        mMapPrefs.save(mapPos);

        // Store map status in CacheBundle
        Bundle bu = new Bundle();
        bu.putFloat("map_tilt", mapPos.tilt);
        bu.putFloat("map_roll", mapPos.roll);
        bu.putBoolean("map_rotate", _p_rotateMap);
        bu.putBoolean("map_pan", mViewIsPanning);
        GPSLoggerCore.getInstance().setGuiBundle("vtmmap", bu);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapPrefs.load(map());
        // Resetting the hashes makes the next doPaintScreen rebuild every overlay from scratch.
        resetHashes();

        Bundle bu = GPSLoggerCore.getInstance().getGuiBundle("vtmmap");
        if (bu != null) {
            MapPosition mapPos = map().getMapPosition();
            mapPos.setTilt(bu.getFloat("map_tilt", 0));
            mapPos.setRoll(bu.getFloat("map_roll", 0));

            // Only tilt and roll are taken from the bundle. Centre and zoom stay as just loaded
            // from the stored preferences.
            map().setMapPosition(mapPos);

            setRotateMap(bu.getBoolean("map_rotate", false));
            setPanMode(bu.getBoolean("map_pan", false));
        }

        ensureIncomingPositionHandling();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops preference callbacks from reaching a destroyed map. Errors
        // from the map's own teardown are ignored.
        Preferences.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        try {
            super.onDestroy();
        } catch (Throwable throwable) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The circle layer keeps a static view size. It is updated on every call, even when the
        // size has not changed.
        StyledCircleVectorLayer.onSizeChanged(w, h);
        if (w != oldW || h != oldH) {
            try {
                if (mNightModeRenderer != null && mNightModeBmp != null) {
                    mNightModeRenderer.setBitmap(mNightModeBmp, w, h);
                }

                // Compass and info bar are rebuilt 250 ms after a real size change, but only once
                // initialisation is complete.
                postDelayed(() -> {
                    if (mMapInitComplete) {
                        addOrUpdateMapInfoAndCompass(false);
                    }
                }, 250);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public boolean IsSupportEnsureVisibility() {
        return true;
    }

    @Override
    public void reInitCauseOfMinMaxChange() {
    }

    /**
     * The order matters: overlays are updated first, then ensureVisible moves the view, then one
     * render covers both. Before initialisation completes, only the render happens.
     */
    @Override
    public void doPaintScreen() {
        if (mMapInitComplete) {
            updateAutoStartStop(map());
            updateLocations(map());
            updatePathLayers(map());
            ensureVisible();
        }

        map().render();
    }

    @Override
    public void reInit() {
        // Leaving pan mode and resetting the hashes makes the next paint recentre and rebuild all
        // overlays.
        setPanMode(false);
        resetHashes();
        map().updateMap(true);
    }

    @Override
    public void setPanMode(boolean panActivated) {
        // Leaving pan mode snaps the bearing back to north unless map rotation is on. The location
        // marker is drawn at the centre exactly when not panning.
        mViewIsPanning = panActivated;
        if (!mViewIsPanning) {
            MapPosition mapPos = map().getMapPosition();

            if (!_p_rotateMap) {
                mapPos.setBearing(0);
            }

            map().setMapPosition(mapPos);
        }
        if (mLocationLayer != null) {
            mLocationLayer.setRenderAtCenter(!mViewIsPanning);
        }
    }

    public boolean isPanMode() {
        return mViewIsPanning;
    }

    @Override
    public int getZoom() {
        return map().getMapPosition().zoomLevel;
    }

    /**
     * The three zoom setters call onZoomLevelChange directly, so hashes are reset and tilt is
     * handled at once instead of waiting for a scale event.
     */
    @Override
    public void setZoom(int newZoom) {
        MapPosition pos = map().getMapPosition();
        pos.setZoomLevel(newZoom);
        map().setMapPosition(pos);
        onZoomLevelChange();
    }

    @Override
    public void zoomOut() {
        MapPosition pos = map().getMapPosition();
        pos.setZoomLevel(pos.zoomLevel - 1);
        map().setMapPosition(pos);
        onZoomLevelChange();
    }

    @Override
    public void zoomIn() {
        MapPosition pos = map().getMapPosition();
        pos.setZoomLevel(pos.zoomLevel + 1);
        map().setMapPosition(pos);
        onZoomLevelChange();
    }

    /**
     * Every marker cache is emptied, including the shared static symbol cache, so new colours and
     * fonts take effect. The location colour becomes the foreground colour in night mode and the
     * record colour otherwise. If the compass exists, it is recreated, which also clears the map;
     * otherwise only a map update is requested.
     */
    @Override
    public void initColorsAndFonts(boolean resetOnly) {
        resetHashes();
        mNameImageCache.clear();
        ScaleableMarkerSymbol.mCache.clear();

        if (mNightModeOverlayer != null) {
            mNightModeOverlayer.setEnabled(ColorFactory.isNightMode());
        }

        if (mMapScaleBar != null) {
            mMapScaleBar.updateColors();
        }

        if (mLocationLayer != null) {
            if (ColorFactory.isNightMode()) {
                mLocationLayer.updateMainColor(mGpslView.FORGROUND_COLOR);
            } else {
                mLocationLayer.updateMainColor(_p_recordColor);
            }
        }

        if (mMapCompassLayer != null) {
            mMapCompass.updateColors();
            if (mMapInitComplete) {
                addOrUpdateMapInfoAndCompass(false);
            }
        } else {
            map().updateMap(true);
        }
    }

    /**
     * These are the start-up sentinel values: -1 forces a rebuild, and -2 marks the navigation and
     * background layers as not shown.
     */
    private void resetHashes() {
        mHashLocationMarkers = -1;
        mHashAutoStart = -1;
        mHashPath = -1;
        mHashmNaviPath = -2;
        mHashBackgroundPath = -2;
    }

    @Override
    public void ensureVisible() {
        // The current record is preferred; the last fix is used only when no record is active.
        if (mLogger._currentRecord != null) {
            ensureVisibleInt(mLogger._currentRecord);
        } else {
            Record f = mLogger.getLastFix();
            if (f != null) {
                ensureVisibleInt(f);
            }
        }
    }

    /**
     * While panning outside logging mode, only the marker moves. While panning in logging mode,
     * the view centre is compared with the fix. If the fix is close enough, the activity is asked
     * to end panning and the centring logic below runs; otherwise only the marker moves.
     */
    private void ensureVisibleInt(final Record aRec) {
        if (mViewIsPanning) {
            if (!mLogger.isLoggingMode()) {
                setLocation(aRec);
                return;
            } else {
                MapPosition p = map().getMapPosition();
                double dist = Dist.distanceV1(p.getLatitude(), p.getLongitude(), aRec.getLatitude(), aRec.getLongitude());
                // The limit halves for each zoom level from 16384 at zoom 8 down to 2 at zoom 21.
                // Other zooms use 32768. For example, at zoom 15 a distance of 90 is below 128 and
                // ends the pan.
                int maxDistance = 32768;
                switch (getZoom()) {
                    case 8:
                        maxDistance = 16384;
                        break;
                    case 9:
                        maxDistance = 8192;
                        break;
                    case 10:
                        maxDistance = 4096;
                        break;
                    case 11:
                        maxDistance = 2048;
                        break;
                    case 12:
                        maxDistance = 1024;
                        break;
                    case 13:
                        maxDistance = 512;
                        break;
                    case 14:
                        maxDistance = 256;
                        break;
                    case 15:
                        maxDistance = 128;
                        break;
                    case 16:
                        maxDistance = 64;
                        break;
                    case 17:
                        maxDistance = 32;
                        break;
                    case 18:
                        maxDistance = 16;
                        break;
                    case 19:
                        maxDistance = 8;
                        break;
                    case 20:
                        maxDistance = 4;
                        break;
                    case 21:
                        maxDistance = 2;
                        break;
                }

                if (dist < maxDistance) {
                    if (mMCP != null) {
                        mMCP.resetPan();
                    }
                } else {
                    setLocation(aRec);
                    return;
                }
            }
        }

        // With the centre preference on, the view recentres while no finger is down or in viewing
        // mode. With it off, it recentres in viewing mode while not panning, or when the fix is
        // off-screen. Otherwise only the marker moves.
        if (!(aRec == null || !(_p_centerMapWhileLogging ? mHandleIncomingPositionInfo || mLogger.isViewingMode() : mLogger.isViewingMode() && !mViewIsPanning || isOutOfScreen(aRec)))) {
            post(() -> {
                MapPosition pos = map().getMapPosition();

                // In rotate mode the bearing is 360 minus the heading, so heading 90 gives 270 and
                // the direction of travel points up. Without a heading the bearing is north.
                if (_p_rotateMap && aRec != null && !Float.isNaN(aRec.getRelHeading())) {
                    pos.setBearing(360f - aRec.getRelHeading());
                } else {
                    pos.setBearing(360f);
                }

                if (aRec != null) {
                    if (mLocationLayer != null) {
                        mLocationLayer.setRenderAtCenter(true);
                    }

                    pos.setPosition(aRec.getLatitude(), aRec.getLongitude());

                    ViewController vp = map().viewport();
                    vp.setMapPosition(pos);
                    // The viewport is synced right away so the marker placed next is computed
                    // against the new centre.
                    vp.syncViewport();

                    setLocation(aRec);
                }
            });
        } else {
            setLocation(aRec);
        }
    }

    /**
     * The accuracy circle's extra radius is the current instruction's minimum distance in
     * turn-by-turn mode, or the waypoint minimum distance otherwise. Both apply only when a route
     * exists; -1 means no radius. With the sensor preference on, a position event is also sent to
     * the compass.
     */
    private void setLocation(Record aRec) {
        if (aRec != null) {
            if (mLocationLayer != null) {
                double radius = -1;
                Path navPath = mLogger.getNavigationPath();
                if (navPath != null) {
                    if (navPath.hasTurnByTurnNavInfo()) {
                        GPSLoggerCore.CurrentDirectionRecordInfo ref = mLogger.getCurrentDirectionRecord();
                        if (ref != null && ref.minDistanceInMeter > 0) {
                            radius = ref.minDistanceInMeter;
                        }
                    } else if (mLogger._p_wpMinDistance > 0) {
                        radius = mLogger._p_wpMinDistance;
                    }
                }

                mLocationLayer.setPosition(aRec.getLatitude(), aRec.getLongitude(),
                        aRec.getHeading(), aRec.getAccuracy(), radius);
            }

            if (mMapCompassLayer != null && _p_compass_sensor) {
                mMapCompassLayer.onMapEvent(Map.POSITION_EVENT, null);
            }
        }
    }

    /**
     * The check compares microdegree integers. For example, latitude 47.5 becomes 47500000 and is
     * tested against the view's bounding box.
     */
    private boolean isOutOfScreen(final Record aRec) {
        if (aRec != null) {
            BoundingBox bbox = map().getBoundingBox(0);
            int lat = aRec.getLatitudeE6();
            int lon = aRec.getLongitudeE6();

            return (lon < bbox.minLongitudeE6
                    || lon > bbox.maxLongitudeE6
                    || lat < bbox.minLatitudeE6
                    || lat > bbox.maxLatitudeE6);
        }

        return false;
    }

    /**
     * All path hashes are reset, because line generalisation depends on zoom. Below zoom 4, any
     * tilt is saved and cleared; at 4 or above, the saved tilt is put back. For example, tilt 30
     * is removed at zoom 3 and restored at zoom 5.
     */
    private void onZoomLevelChange() {
        mHashPath = -1;
        mHashmNaviPath = -1;
        mHashBackgroundPath = -1;
        MapPosition mapPosition = map().getMapPosition();
        if (mapPosition.zoomLevel < 4 && mapPosition.getTilt() > 0) {
            mTilltToRestore = mapPosition.getTilt();
            mapPosition.setTilt(0);
            map().setMapPosition(mapPosition);
        } else if (mapPosition.zoomLevel >= 4 && mTilltToRestore > -1) {
            mapPosition.setTilt(mTilltToRestore);
            map().setMapPosition(mapPosition);
            mTilltToRestore = -1;
        }

        doPaintScreen();
    }

    public void resetAfterOMDProviderChange() {
        // mMapReady is cleared first so no overlay is inserted while the base layer at index 2 is
        // being swapped.
        mMapReady = false;
        setMainMapLayer(map().layers(), mMapTileProviderFactory.getMapTileProvider().getKey(), false);
    }

    public void moveMapToLocation(Record toLocation) {
        // Pan mode is switched on first, so the next ensureVisible does not snap the view back to
        // the fix.
        setPanMode(true);
        MapPosition pos = map().getMapPosition();
        pos.setPosition(toLocation.getLatitude(), toLocation.getLongitude());
        map().setMapPosition(pos);
    }

    /**
     * This makes incoming fixes recentre the map again, as touch-up does, in case a gesture ended
     * without one.
     */
    public void ensureIncomingPositionHandling() {
        mHandleIncomingPositionInfo = true;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // The map handles the event first. The activity then sees every event regardless of
        // whether the map consumed it.
        boolean result = super.onTouchEvent(event);
        if (mMCP != null) {
            mMCP.onViewTouchEvent(event);
        }

        return result;
    }

    /**
     * An invisible 1x1 view is placed at the touch point to anchor the popup. It goes in the
     * activity's content view for sub index 0, or in this view's parent otherwise, and is removed
     * on dismiss unless the submenu item kept it. The menu's items are trimmed by mode, GPS need
     * and connectivity before showing.
     */
    public void showSubMenu(double lat, double lon, float x, float y) {
        ViewGroup parent = mSubIndex == 0 ? (ViewGroup) mMCP.getWindow().getDecorView().findViewById(android.R.id.content) : (ViewGroup) this.getParent();
        View view = new View(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(view);
        view.setX(x);
        view.setY(y);
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.setOnDismissListener(menu -> {
            if (!mKeepMenuAnchorView) {
                parent.removeView(view);
            }
        });

        // Reflection looks up the popup's internal helper and turns on icon display. If any step
        // fails, it is only logged and the menu shows without icons.
        try {
            // Force icons to appear
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "", e);
        }

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();

        // Devices above API 23 get the full menu; older ones get the alternative menu resource.
        if (Build.VERSION.SDK_INT > 23) {
            inflater.inflate(R.menu.map_context_menu, menu);
        } else {
            inflater.inflate(R.menu.map_context_menu_api20, menu);
        }

        if (mLogger.isViewingMode()) {
            menu.removeItem(R.id.map_menu_set_position);
            menu.removeItem(R.id.map_menu_add_location);
            menu.removeItem(R.id.map_menu_sub);
        } else {
            // Manual positioning is removed when the profile requires a GPS fix. The submenu is
            // removed when offline or when there is no current record to route from.
            if (mPrefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS)) {
                menu.removeItem(R.id.map_menu_set_position);
            }

            if (!isOnline() || (mLogger != null && mLogger._currentRecord == null)) {
                menu.removeItem(R.id.map_menu_sub);
            }
        }

        popup.setOnMenuItemClickListener(item -> {
            mKeepMenuAnchorView = false;

            try {
                switch (item.getItemId()) {
                    // Each navigation entry requests a route to the pressed point with its routing
                    // profile name.
                    case R.id.map_menu_nav_foot_walk: {
                        requestRoute(lat, lon, "foot-walking");
                        return true;
                    }
                    case R.id.map_menu_nav_foot_hike: {
                        requestRoute(lat, lon, "foot-hiking");
                        return true;
                    }
                    case R.id.map_menu_nav_car: {
                        requestRoute(lat, lon, "driving-car");
                        return true;
                    }
                    case R.id.map_menu_nav_bike: {
                        requestRoute(lat, lon, "cycling-regular");
                        return true;
                    }
                    case R.id.map_menu_nav_mtb: {
                        requestRoute(lat, lon, "cycling-mountain");
                        return true;
                    }
                    case R.id.map_menu_nav_roadbike: {
                        requestRoute(lat, lon, "cycling-road");
                        return true;
                    }
                    case R.id.map_menu_set_position: {
                        // A record at the pressed point is sent to the logger as a new fix, and
                        // panning is ended so the view follows it.
                        Record rec = new Record(lat, lon);
                        mLogger.newLocationRecordReceived(rec, true, true);
                        mMCP.resetPan();
                        return true;
                    }
                    case R.id.map_menu_add_location: {
                        // The name field is pre-filled with the current time in the
                        // yyyy-MM-dd_HH-mm-ss pattern. A confirmed name creates a saved record at
                        // the pressed point and makes it the current direction record.
                        SimpleDateFormat toIso8601 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        GenericConfirm.getInstance().Input(mMCP, R.string.pm_editLocM, new GenericConfirm.GenricConfirmInputConsumer() {
                            private String inputData = null;

                            @Override
                            public void setData(Object data) {
                                if (data instanceof String) {
                                    inputData = (String) data;
                                }
                            }

                            @Override
                            public void run() {
                                if (inputData != null) {
                                    Record p = new Record(inputData, GPSLoggerCore.getCurrentTimestamp(), lat, lon, 0, 0, 0, 0, Float.NaN);
                                    mLogger.saveRecord(p, inputData);
                                    mLogger.setCurrentDirectionRecord(p);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, toIso8601.format(new Date(System.currentTimeMillis())));
                        return true;
                    }
                    case R.id.map_menu_sub: {
                        // The anchor view is kept so the submenu can open from it. The return of
                        // true stops further handling of this item.
                        mKeepMenuAnchorView = true;
                        return true;
                    }
                    case R.id.map_menu_next_view: {
                        mMCP.nextView(mSubIndex);
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "", e);
            }

            return false;
        });

        popup.show();
    }

    /**
     * Connectivity is read from the application's network flag. Without an activity, the view
     * counts as offline.
     */
    private boolean isOnline() {
        if (mMCP != null) {
            GPSLoggerApp app = (GPSLoggerApp) mMCP.getApplication();
            return app.isNetworkAvailable;
        }

        return false;
    }

    /**
     * Nothing happens without a current record, because it is the route's start. Any existing
     * route is reset first. The progress dialog is hidden on both success and failure, and success
     * installs the new route in the logger.
     */
    private void requestRoute(double lat, double lon, String profile) {
        if (mLogger._currentRecord != null) {
            if (mLogger.getNavigationPath() != null) {
                mLogger.resetNavPath();
            }

            if (mMCP != null) {
                mMCP.showProgress(mMCP.getString(R.string.map_navi_progress_title), mMCP.getString(R.string.map_navi_progress_msg), null);
            }

            ORSGateway.requestNavigationPath(profile, path -> {
                mLogger.setNavigationPath(path);
                if (mMCP != null) {
                    mMCP.hideProgress();
                }
            }, () -> {
                if (mMCP != null) {
                    mMCP.hideProgress();
                }
            }, mLogger._currentRecord.getLatitude(), mLogger._currentRecord.getLongitude(), lat, lon);
        }
    }

    /**
     * Every preference-backed field is read and the text paint is built. This runs before
     * mMapCompass exists, hence the null check. A record colour of -1 means unset and falls back
     * to the default colour string. Text size is the default TextView size times the font factor
     * times 1.4; for example, 42 px times 1.0 times 1.4 is 58.8 px.
     */
    protected void loadPreferences() {
        _p_loc = mPrefs.getLocalizer();
        _p_mapOpacity = mPrefs.getMapOpacityDay();
        _p_backPathOpacity = mPrefs.getBackPathOpacity();
        _p_hillshade = mPrefs.getBoolean(R.string.PKEY_HILLSHADE, R.string.DVAL_HILLSHADE);
        _p_renderBTLE = mPrefs.getBoolean(R.string.PKEY_MAPRENDERBTLE, R.string.DVAL_MAPRENDERBTLE);
        _p_render15Kradius = mPrefs.getBoolean(R.string.PKEY_MAPRENDER15KRADIUS, R.string.DVAL_MAPRENDER15KRADIUS);
        _p_centerMapWhileLogging = mPrefs.getBoolean(R.string.PKEY_MAPCENTER, R.string.DVAL_MAPCENTER);
        _p_rotateMap = mPrefs.getBoolean(R.string.PKEY_MAPROTATE, R.string.DVAL_MAPROTATE);

        handleMapRotateChange();
        if (mMapCompass != null) {
            mMapCompass.setRotation(_p_rotateMap);
        }

        _p_mapOpacitNightMode = mPrefs.getMapOpacityNight();

        _p_recordColor = mPrefs.getInt(R.string.PKEY_COLORRECORD);
        if (_p_recordColor == -1) {
            _p_recordColor = Color.parseColor(mContext.getString(R.string.DVAL_COLORRECORD));
        }

        _p_pathColor = mPrefs.getInt(R.string.PKEY_COLORPATH);
        _p_navPathColor = mPrefs.getInt(R.string.PKEY_COLORNAVI);
        _p_renderNavi = mPrefs.getBoolean(R.string.PKEY_MAPSHOWNAVIPATH, R.string.DVAL_MAPSHOWNAVIPATH);

        _p_autoStartStopLocationFontPaint = new Paint();
        _p_autoStartStopLocationFontPaint.setAntiAlias(true);
        _p_autoStartStopLocationFontPaint.getStrokeWidth();
        _p_autoStartStopLocationFontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        _p_autoStartStopLocationFontPaint.setTextSize((new TextView(mContext)).getTextSize() * mPrefs.getFontSizeFactor() * 1.4f);
        _p_autoStartStopLocationFontPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        _p_compass_sensor = mPrefs.getBooleanFromProfile(R.string.PKEY_MAGNETICSENSORENABLED, R.string.DVAL_MAGNETICSENSORENABLED);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A changed offline map directory rebuilds the offline tile source in the background.
        if (key.equals(mContext.getString(R.string.PKEY_OSM_MAPDIR))) {
            reInitOfflineVectorTileSource();
        }

        // Each branch updates its field and the hashes it affects. At the end, reloadOfflineLayer
        // reloads the offline theme, which also clears the map; otherwise reRenderMap only
        // requests a map update.
        boolean reRenderMap = false;
        boolean reloadOfflineLayer = false;

        if (key.equals(mContext.getString(R.string.PKEY_HILLSHADE))) {
            _p_hillshade = mPrefs.getBoolean(R.string.PKEY_HILLSHADE, R.string.DVAL_HILLSHADE);
            if (mHillshade != null) {
                // This repeats the satellite test from setMainMapLayer, so switching the
                // preference on never enables hillshade over a satellite or hybrid base.
                boolean satMap = mCurrentActiveMap != null && (mCurrentActiveMap.toLowerCase().endsWith("sat") || mCurrentActiveMap.toLowerCase().endsWith("hybrid"));
                mHillshade.setEnabled(_p_hillshade && !satMap);
            }

            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_DIMENSION_FORMAT))) {
            _p_loc = mPrefs.getLocalizer();
            mPLocalizer = mPrefs.getLocalizer();
            mHashPath = -1;
            mHashmNaviPath = -1;
            setScaleBarUnit();
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAPCENTER))) {
            _p_centerMapWhileLogging = mPrefs.getBoolean(R.string.PKEY_MAPCENTER, R.string.DVAL_MAPCENTER);
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAPROTATE))) {
            _p_rotateMap = mPrefs.getBoolean(R.string.PKEY_MAPROTATE, R.string.DVAL_MAPROTATE);
            handleMapRotateChange();
            if (mMapCompass != null) {
                mMapCompass.setRotation(_p_rotateMap);
            }
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAPRENDERBTLE))) {
            _p_renderBTLE = mPrefs.getBoolean(R.string.PKEY_MAPRENDERBTLE, R.string.DVAL_MAPRENDERBTLE);
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAPRENDER15KRADIUS))) {
            _p_render15Kradius = mPrefs.getBoolean(R.string.PKEY_MAPRENDER15KRADIUS, R.string.DVAL_MAPRENDER15KRADIUS);
            mHashLocationMarkers = -1;
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAGNETICSENSORENABLED))) {
            _p_compass_sensor = mPrefs.getBooleanFromProfile(R.string.PKEY_MAGNETICSENSORENABLED, R.string.DVAL_MAGNETICSENSORENABLED);
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_COLORRECORD))) {
            _p_recordColor = mPrefs.getInt(R.string.PKEY_COLORRECORD);
            if (_p_recordColor == -1) {
                _p_recordColor = Color.parseColor(mContext.getString(R.string.DVAL_COLORRECORD));
            }
            // The location marker takes the new colour immediately; the map update below then
            // shows it.
            mLocationLayer.updateMainColor(_p_recordColor);
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_COLORPATH))) {
            _p_pathColor = mPrefs.getInt(R.string.PKEY_COLORPATH);
            mHashPath = -1;
            reRenderMap = true;
        }

        // The night overlay keeps its existing bitmap, which is redrawn with the new opacity.
        if (key.equals(mContext.getString(R.string.PKEY_MAPOPACITYNIGHT))) {
            _p_mapOpacitNightMode = mPrefs.getInt(R.string.PKEY_MAPOPACITYNIGHT);
            AndroidCanvas c = new AndroidCanvas();
            c.setBitmap(mNightModeBmp);
            // Cleared first, then refilled with alpha 256 minus the new opacity. The renderer
            // still holds this bitmap, so no new bitmap has to be set; it is only told to upload it again.
            c.fillColor(0);
            c.fillColor(Color.argb(256 - _p_mapOpacitNightMode, 0, 0, 0));
            mNightModeRenderer.updateBitmap();
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_FONT_SIZE))) {
            // The factor is compared with the one recorded by the last theme load. Only a real
            // change rebuilds the paint, drops cached labels and reloads the theme with the new
            // text scale.
            float val = getTextScaleFactor(false);

            if (mUsedTextScaleFactor != val) {
                _p_autoStartStopLocationFontPaint = new Paint();
                _p_autoStartStopLocationFontPaint.setAntiAlias(true);
                _p_autoStartStopLocationFontPaint.getStrokeWidth();
                _p_autoStartStopLocationFontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                _p_autoStartStopLocationFontPaint.setTextSize((new TextView(mContext)).getTextSize() * val * 1.4f);
                _p_autoStartStopLocationFontPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                mNameImageCache.clear();
                mHashAutoStart = -1;
                mHashLocationMarkers = -1;

                reRenderMap = true;
                reloadOfflineLayer = true; // reload the theme with the new text scale
            }
        }

        if (key.equals(mContext.getString(R.string.PKEY_MAPSHOWNAVIPATH))) {
            _p_renderNavi = mPrefs.getBoolean(R.string.PKEY_MAPSHOWNAVIPATH, R.string.DVAL_MAPSHOWNAVIPATH);
            mHashmNaviPath = -1;
            reRenderMap = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_COLORNAVI))) {
            _p_navPathColor = mPrefs.getInt(R.string.PKEY_COLORNAVI);
            mHashmNaviPath = -1;
            reRenderMap = true;
        }

        // Keys starting with "osm-theme-pref-" hold the style and overlay choices read by
        // setTheme's menu callback, so they reload the offline theme just as a theme change does.
        if (key.startsWith("osm-theme-pref-") || key.equals(mContext.getString(R.string.PKEY_OSM_THEME))) {
            reloadOfflineLayer = true;
        }

        if (key.equals(mContext.getString(R.string.PKEY_OSM_PREFLANGS))) {
            reloadOfflineLayer = true;
        }

        // The prefix "OMDSEL_" is 7 characters long, so "OMDSEL_abc" gives provider key "abc".
        // Enabling a provider creates its bitmap layer; disabling removes and detaches it and
        // forgets its background colour.
        if (key.startsWith("OMDSEL_")) {
            String extKey = key.substring(7);

            if (!(extKey.equalsIgnoreCase("osmoffline") || extKey.equalsIgnoreCase("osmonline"))) {
                boolean val = sharedPreferences.getBoolean(key, false);
                if (val) {
                    createBitmapLayer(mMapTileProviderFactory.getMapTileProviderByKey(extKey));
                } else {
                    Layer l;
                    synchronized (mAvailableMapLayers) {
                        l = mAvailableMapLayers.remove(extKey);
                    }
                    if (l != null && l instanceof ExtBitmapTileLayer) {
                        l.onDetach();
                    }

                    mAvailableMapLayersMapBackgroundColors.remove(extKey);
                }
            }
        }

        // A new provider selection swaps the base layer at once, with overlay insertion blocked
        // until the swap completes.
        if (key.equals(mContext.getString(R.string.PKEY_OMD_PROVIDER_VAL))) {
            mMapReady = false;
            setMainMapLayer(map().layers(), mPrefs.getOMDProviderAsKey(), false);
        }

        if (reloadOfflineLayer) {
            // The reload runs off the UI thread. It makes sure the offline group exists, passes a
            // new first language to a multi-file source, and reapplies the theme. The map is
            // cleared on the UI thread afterwards, and errors are swallowed.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPostExecute(Void unUsed) {
                    map().clearMap();
                }

                @Override
                protected Void doInBackground(Void... unUsed) {
                    try {
                        ensureOSMOFFLineIsInit();
                        GroupLayer glx = (GroupLayer) mAvailableMapLayers.get("osmoffline");
                        VectorTileLayer l = (VectorTileLayer) glx.layers.get(0);

                        if (l != null) {
                            if (key.equals(mContext.getString(R.string.PKEY_OSM_PREFLANGS))) {
                                String val = mPrefs.getString(key, null);
                                if (val != null) {
                                    String[] langs = val.split(", ");
                                    List<String> lL = Arrays.asList(langs);
                                    mPreferredLangsWithOrder = lL;

                                    // Only a multi-file source receives the first language. The
                                    // online fallback source is left as it is.
                                    TileSource tSrc = l.getTileSource();
                                    if (tSrc != null && tSrc instanceof MultiMapFileTileSource) {
                                        ((MultiMapFileTileSource) tSrc).setPreferredLanguage(langs[0]);
                                    }
                                }
                            }

                            setTheme(l);
                        }
                    } catch (Throwable ignored) {
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (reRenderMap) {
            post(new Runnable() {
                @Override
                public void run() {
                    map().updateMap(true);
                }
            });
        }
    }

    /**
     * Keys no longer enabled are collected first and removed in a second loop, so the map is not
     * changed while its key set is being iterated. Removed layers are detached and their colours
     * dropped. Enabled providers without a layer then get one.
     */
    public void reInitBitmapLayers() {
        List<String> availBitmapKeysFromProviderList = mMapTileProviderFactory.getUserEnabledMapTileProvidersKeys();
        List<String> availBitmapKeysImLayerList = new ArrayList<>();
        for (String key : mAvailableMapLayers.keySet()) {
            if (!key.equalsIgnoreCase("osmoffline") && !key.equalsIgnoreCase("osmonline") && !availBitmapKeysFromProviderList.contains(key)) {
                availBitmapKeysImLayerList.add(key);
            }
        }

        for (String removeKey : availBitmapKeysImLayerList) {
            Layer l = mAvailableMapLayers.remove(removeKey);
            if (l != null && l instanceof ExtBitmapTileLayer) {
                l.onDetach();
            }

            mAvailableMapLayersMapBackgroundColors.remove(removeKey);
        }

        for (String key : availBitmapKeysFromProviderList) {
            if (!(key.equalsIgnoreCase("osmoffline") || key.equalsIgnoreCase("osmonline"))) {
                if (!mAvailableMapLayers.containsKey(key)) {
                    createBitmapLayer(mMapTileProviderFactory.getMapTileProviderByKey(key));
                }
            }
        }
    }

    /**
     * A new offline source is generated in the background and swapped into the offline group's
     * vector layer. The map is cleared only if the offline layer is the one on screen.
     * Null-pointer failures are ignored silently; other failures are printed.
     */
    public void reInitOfflineVectorTileSource() {
        new AsyncTask<Void, Void, VectorTileLayer>() {
            @Override
            protected void onPostExecute(VectorTileLayer l) {
                if (l != null && mCurrentActiveMap != null) {
                    if (mCurrentActiveMap.equals("osmoffline")) {
                        map().clearMap();
                    }
                }
            }

            @Override
            protected VectorTileLayer doInBackground(Void... unUsed) {
                TileSource tSrc = genTileSource();
                if (tSrc != null) {
                    ensureOSMOFFLineIsInit();
                    if (mAvailableMapLayers.containsKey("osmoffline")) {
                        try {
                            Layer l = mAvailableMapLayers.get("osmoffline");
                            if (l != null && l instanceof GroupLayer) {
                                GroupLayer g = (GroupLayer) l;
                                VectorTileLayer l2 = (VectorTileLayer) g.layers.get(0);
                                l2.setTileSource(tSrc);
                                return l2;
                            }
                        } catch (Exception ignored) {
                            if (!(ignored instanceof NullPointerException)) {
                                ignored.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The font factor is stored as a string preference and parsed as a float. With setInMap, it is
     * also recorded as the factor the loaded theme uses.
     */
    private float getTextScaleFactor(boolean setInMap) {
        float val = Float.parseFloat(mPrefs.getStringFromProfileWithFallBackToDefaultProfile(R.string.PKEY_FONT_SIZE, R.string.DVAL_FONT_SIZE));
        if (setInMap) {
            mUsedTextScaleFactor = val;
        }

        return val;
    }

    /**
     * Five built-in theme names map to bundled themes. Any other name is loaded as a file from the
     * theme directory preference, or from external storage under osm/themes if that directory does
     * not exist. Missing files and a missing preference leave the layer's theme as it is.
     */
    private void setTheme(final VectorTileLayer l) {
        String cProv = mPrefs.getString(R.string.PKEY_OSM_THEME, null);

        if (cProv != null) {
            boolean isDefaultTheme = cProv.equalsIgnoreCase("DEFAULT-Theme");
            boolean isDefaultOSMTheme = cProv.equalsIgnoreCase("DEFAULT-OSM-Theme");
            boolean isDefaultNewtronTheme = cProv.equalsIgnoreCase("DEFAULT-NEWTRON-Theme");
            boolean isDefaultOSMGrayTheme = cProv.equalsIgnoreCase("DEFAULT-OSMGRAY-Theme");
            boolean isDefaultTronRenderTheme = cProv.equalsIgnoreCase("DEFAULT-TRONRENDER-Theme");

            if (isDefaultTheme) {
                setRenderTheme(l, VtmThemes.DEFAULT, null, cProv, false);
            } else if (isDefaultOSMTheme) {
                setRenderTheme(l, VtmThemes.OSMARENDER, null, cProv, false);
            } else if (isDefaultNewtronTheme) {
                setRenderTheme(l, VtmThemes.NEWTRON, null, cProv, false);
            } else if (isDefaultOSMGrayTheme) {
                setRenderTheme(l, VtmThemes.OSMAGRAY, null, cProv, false);
            } else if (isDefaultTronRenderTheme) {
                setRenderTheme(l, VtmThemes.TRONRENDER, null, cProv, false);
            } else {
                File themeDir = new File(mPrefs.getString(R.string.PKEY_OSM_THEMEDIR, null));
                if (!themeDir.exists()) {
                    themeDir = new File(Environment.getExternalStorageDirectory(), "osm");
                    themeDir = new File(themeDir, "themes");
                }

                File renderTheme = new File(themeDir, cProv);
                if (renderTheme.exists()) {
                    ExternalRenderTheme theme = new ExternalRenderTheme(renderTheme.getAbsolutePath(),
                            menu -> {
                                // Each style menu reads its choice from "osm-theme-pref-" plus the
                                // menu id, defaulting to the menu's default value. substring(15)
                                // strips that 15-character prefix again. Enabled overlays then add
                                // their categories to the chosen base layer's set.
                                XmlRenderThemeStyleLayer base = menu.getLayer(mPrefs.getString("osm-theme-pref-" + menu.getId(),
                                        "osm-theme-pref-" + menu.getDefaultValue()).substring(15));

                                if (base == null) {
                                    return null;
                                }

                                Set<String> categories = base.getCategories();
                                for (XmlRenderThemeStyleLayer overlay : base.getOverlays()) {
                                    String prefName = "osm-theme-pref-" + overlay.getId();
                                    if (mPrefs.getBoolean(prefName, overlay.isEnabled())) {
                                        categories.addAll(overlay.getCategories());
                                    }
                                }
                                return categories;
                            }
                    );

                    // Only mapsforge-style themes get the hook. It never claims an element, since
                    // it always returns false; it only adjusts sea area styles before they are
                    // drawn.
                    if (ThemeUtils.isMapsforgeTheme(theme)) {
                        l.addHook(new VectorTileLayer.TileLoaderThemeHook() {
                                      @Override
                                      public boolean process(MapTile tile, RenderBuckets buckets, MapElement element, RenderStyle style, int level) {
                                          if (element.tags.contains(ISSEA_TAG) ||
                                                  element.tags.contains(SEA_TAG) ||
                                                  element.tags.contains(NOSEA_TAG)) {
                                              if (style instanceof AreaStyle) {
                                                  ((AreaStyle) style).mesh = true;
                                              }
                                          }
                                          return false;
                                      }

                                      @Override
                                      public void complete(MapTile tile, boolean success) {
                                      }
                                  }
                        );
                    }

                    // The theme name is passed both as display name and as background colour key.
                    // setMainMapLayer later looks up the colour by the current theme preference.
                    setRenderTheme(l, theme, cProv, cProv, true);
                }
            }
        }
    }

    /**
     * The serial executor runs theme loads one at a time, in the order they were started. If a
     * loader cannot be started, the same call is retried after 4800 ms.
     */
    private void setRenderTheme(VectorTileLayer l, ThemeFile theme, String prefId, String bkey, boolean externalRenderTheme) {
        try {
            AsyncThemeLoader al = new AsyncThemeLoader(l, theme, prefId, bkey, externalRenderTheme);
            al.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Throwable t) {
            postDelayed(() -> {
                setRenderTheme(l, theme, prefId, bkey, externalRenderTheme);
            }, 4800);
        }
    }

    public interface BitmapReadyCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void onConnectivityChange() {
    }

    /**
     * This renderer switches off both tests that GLState.test controls before drawing its bitmap,
     * so the night overlay draws over the map regardless of earlier GL state.
     */
    private class XRenderer extends BitmapRenderer {
        @Override
        public synchronized void render(GLViewport v) {
            GLState.test(false, false);
            super.render(v);
        }
    }

    /**
     * A toast is shown before loading. The background step parses the theme under the preferences
     * lock and applies it to the layer. Afterwards the toast is cancelled, initialisation is
     * marked complete, the map is cleared and the view recentres 100 ms later.
     */
    class AsyncThemeLoader extends AsyncTask<Void, Void, IRenderTheme> {
        private final VectorTileLayer iTileLayer;
        private final ThemeFile iThemeFile;
        private final String iRenderThemeName;
        private final String iBackgroundColorMapKey;
        private final boolean iIsExternalRenderTheme;
        private final Toast iStartToast;
        /**
         * This starts true only on API 30 and above, where the toast helper receives this loader,
         * and is cleared once loading ends.
         */
        public volatile boolean iKeepToastShowing = Build.VERSION.SDK_INT >= 30;

        public AsyncThemeLoader(VectorTileLayer l, ThemeFile themeFile, String renderThemeName, String backgroundColorMapKey, boolean externalRenderTheme) {
            super();

            iTileLayer = l;
            iThemeFile = themeFile;
            iRenderThemeName = renderThemeName;
            iBackgroundColorMapKey = backgroundColorMapKey;
            iIsExternalRenderTheme = externalRenderTheme;
            iStartToast = getLoadingMsgToast();
        }

        private Toast getLoadingMsgToast() {
            Toast t = null;
            try {
                t = Toast.makeText(mContext, "Loading Theme " + (iRenderThemeName == null ? "..." : iRenderThemeName), Toast.LENGTH_LONG);
                if (Build.VERSION.SDK_INT >= 30) {
                    VtmMapToastCallbackApiR.doIt(t, VtmMapView.this, this);
                }
            } catch (Throwable ignored) {
            }
            return t;
        }

        @Override
        protected void onPostExecute(IRenderTheme ignored) {
            super.onPostExecute(ignored);
            if (iKeepToastShowing) {
                iKeepToastShowing = false;
            }

            if (iStartToast != null) {
                try {
                    iStartToast.cancel();
                } catch (Throwable ignoredInner) {
                }
            }

            mMapInitComplete = true;

            VtmMapView.this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureVisible();
                }
            }, 100);

            map().clearMap();
        }

        @Override
        protected void onPreExecute() {
            if (iStartToast != null) {
                try {
                    iStartToast.show();
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        protected IRenderTheme doInBackground(Void... unUsed) {
            return loadRenderThemeInt(iTileLayer, iThemeFile, iRenderThemeName, iBackgroundColorMapKey, iIsExternalRenderTheme);
        }

        private IRenderTheme loadRenderThemeInt(final VectorTileLayer l, ThemeFile themeFile, String renderThemeName, String backgroundColorMapKey, boolean externalRenderTheme) {
            IRenderTheme theme = null;
            try {
                synchronized (mPrefs) {
                    float txtScale = getTextScaleFactor(true);
                    CanvasAdapter.textScale = txtScale;
                    // Themes whose names start with "elevate" or "elements" get a larger text
                    // scale. For example, a factor of 1.2 becomes 2.22.
                    if (renderThemeName != null && (renderThemeName.toLowerCase().startsWith("elevate") || renderThemeName.toLowerCase().startsWith("elements"))) {
                        CanvasAdapter.textScale = txtScale * 1.85f;
                    }

                    Long start = System.currentTimeMillis();
                    Log.d(LOG_TAG, "ASYNC Theme loading start...");
                    theme = ThemeLoader.load(themeFile);
                    Long end = System.currentTimeMillis();
                    Log.d(LOG_TAG, "ASYNC Theme loading took: " + (end - start) + "ms");
                }

                if (theme != null) {
                    try {
                        l.setTheme(theme);
                    } catch (Throwable ignored) {
                    }
                }

                // Determine Background Map Color for Theme
                if (backgroundColorMapKey.equals("osmonline")) {
                    MapRenderer.setBackgroundColor(Color.parseColor("#FFF6F6EA"));
                    mAvailableMapLayersMapBackgroundColors.put(backgroundColorMapKey, Color.parseColor("#FFF6F6EA"));
                } else {
                    MapRenderer.setBackgroundColor(theme.getMapBackground());
                    mAvailableMapLayersMapBackgroundColors.put(backgroundColorMapKey, theme.getMapBackground());
                }
            } catch (Throwable t) {
            }

            return theme;
        }
    }

    /**
     * In viewing mode, a tap, unless the activity's map controls are just appearing, finds the
     * closest point on the recorded path in the background and asks the activity to scroll there.
     * A long press opens the context menu at the touch point. Touch-down and touch-up suspend and
     * resume automatic recentring.
     */
    class MapEventsReceiver extends Layer implements GestureListener, Map.InputListener {
        MapEventsReceiver(Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, MotionEvent motionEvent) {
            if (g instanceof Gesture.Tap) {
                if (mLogger.isViewingMode() && !mMCP.mMapControlsJustBecomingVisible) {
                    GeoPoint tp = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
                    AsyncTask<Void, Void, NormalizedLocation> snapToPathsAndScrollTask = new AsyncTask<Void, Void, NormalizedLocation>() {
                        @Override
                        protected void onPostExecute(NormalizedLocation rl) {
                            if (mMCP != null && rl != null) {
                                mMCP.updatePathPositionOnScreen(rl.orgPathIdx, true, true, true);
                            }
                        }

                        @Override
                        protected NormalizedLocation doInBackground(Void... unUsed) {
                            Path p = mLogger.getPath();
                            if (p != null) {
                                // The pressed screen point is converted to a temporary record so
                                // the path can measure its closest location. The result's original
                                // path index drives the activity's scroll.
                                NormalizedLocation rl = p.getClosestLocation(new Record(tp.getLatitude(), tp.getLongitude()), 0);
                                return rl;
                            }

                            return null;
                        }
                    };

                    snapToPathsAndScrollTask.execute();

                    return true;
                }
            } else if (g instanceof Gesture.LongPress) {
                GeoPoint tp = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
                showSubMenu(tp.getLatitude(), tp.getLongitude(), motionEvent.getX(), motionEvent.getY());
                return true;
            }

            return false;
        }

        @Override
        public void onInputEvent(Event e, MotionEvent motionEvent) {
            // Masking the action keeps only the action type, so pointer-index bits from
            // multi-touch events do not hide DOWN and UP.
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mHandleIncomingPositionInfo = false;
                    break;
                case MotionEvent.ACTION_UP:
                    mHandleIncomingPositionInfo = true;
                    break;
            }
        }
    }

    /**
     * This layer exists only to carry an XRenderer. The night overlay reads the renderer back to
     * set and refresh its single-colour bitmap.
     */
    private class OverlayLayer extends Layer {
        private final BitmapRenderer bitmapRenderer;

        public OverlayLayer(Map map) {
            super(map);
            bitmapRenderer = new XRenderer();
            mRenderer = bitmapRenderer;
        }

        @Override
        public BitmapRenderer getRenderer() {
            return bitmapRenderer;
        }
    }
}
