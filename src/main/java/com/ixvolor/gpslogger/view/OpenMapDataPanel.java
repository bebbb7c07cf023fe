/*
 * Draws a slippy-map tile grid for a GPS logger view. It keeps a fractional zoom (_zoom) on top of
 * an integer tile level (_intZoom) and stretches the on-screen tile size (PNGSIZE) between levels,
 * so pinch zoom is continuous. moveTo picks the center tile for a longitude/latitude and derives
 * the grid counts and pixel offsets that paintMap, convertWorldToPx, getLatLon and pan all read;
 * updateFactors and adjustPxSize re-run it after zoom or tile-size changes. Painting is split:
 * paintMap saves and transforms the canvas and draws tiles through BufferedImageIO, overlays are
 * then drawn in the same grid coordinates, and paintLast undoes the saves. The same view also
 * renders offscreen thumbnails and navigation snapshots into bitmaps, shows a long-press context
 * menu that can request routes, and toggles map rotation from a touch area at the top-left.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.ORSGateway;
import com.ixvolor.gpslogger.openmap.BoundingBox;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Three coordinate spaces meet here: longitude/latitude, tile indices {x, y, level} at _intZoom,
 * and grid pixels measured from the top-left tile of the drawn grid. Screen pixels are grid pixels
 * shifted by _xOff/_yOff.
 */
public class OpenMapDataPanel extends AbstractMapPanel {

    /**
     * Pixel width of one tile as reported by the current provider. It is static, so every instance
     * sees the value last written by adjustPxSize.
     */
    public static int PNGSIZE_CONST = -1;
    /**
     * On-screen tile edge in pixels: PNGSIZE_CONST, doubled when _p_doubleMapSize is set, then
     * stretched between integer zoom levels. Every pixel/degree conversion in this class divides
     * by it.
     */
    private int PNGSIZE = -1;
    /**
     * Unrounded PNGSIZE, so repeated small zoom steps of PNGSIZE_CONST/frac accumulate instead of
     * being lost to int truncation. For 256 px tiles at frac 400 each step is 0.64 px.
     */
    private double PNGSIZE_F = -1;

    public static int MAX_ZOOM_OLD = 19;

    /**
     * Highest tile level the provider serves; zooming past it only enlarges tiles of this level.
     */
    private int MAX_ZOOM = 19;

    private int MIN_ZOOM = 4;

    /**
     * Tile {x, y, level} containing the last position passed to moveTo. It is null until the first
     * moveTo, and most painting and touch methods do nothing while it is null.
     */
    private int[] _centerTile;
    /**
     * Number of tile columns/rows drawn left of/above the center tile. The grid runs from -shift
     * to +_xTiles, so its top-left tile is _centerTile minus these shifts.
     */
    private int _xTilesShift;
    private int _yTilesShift;

    /**
     * Pixel distance from the grid's top-left corner to the centered position; paintMap uses it to
     * stop drawing tiles past the right and bottom edges.
     */
    private int _xOffCenterShift;
    private int _yOffCenterShift;
    /**
     * Pixel offset of the centered position inside the center tile, measured from its west/north
     * edge.
     */
    private int _xTileOff;
    private int _yTileOff;
    /**
     * Visible tile count across and down, at least 1 each.
     */
    private int _xTiles;
    private int _yTiles;

    /**
     * Fractional zoom. It may exceed MAX_ZOOM by up to 7 (3 with doubled tiles) while _intZoom
     * stays at MAX_ZOOM.
     */
    private double _zoom = 19;
    /**
     * Integer tile level used in every tile index; it follows (int) _zoom but is capped at
     * MAX_ZOOM.
     */
    private int _intZoom = 19;

    private MapTileProviderFactory mtp = MapTileProviderFactory.getInstance();

    private BufferedImageIO imgEng = null;
    private MapUtil mu = MapUtil.getInstance();

    /**
     * Circle of radius 180 centred at (180, 180), filling a 360x360 bitmap; getNavImage clips to
     * it for round output.
     */
    Path mWatchClipPath = new Path();

    /**
     * True when the provider key is "osmoffline" or "osmonline". This changes the zoom mapping on
     * provider switches, the minimum zoom and the cache sizing.
     */
    private boolean mIsOsmRenderer = false;

    /**
     * adjustPxSize runs before imgEng is assigned, so its cache sizing is skipped here. It also
     * does not re-center, because _lastLon still holds its no-position marker.
     */
    public OpenMapDataPanel(Context context, AttributeSet attrs, int defStyleAttr, boolean verbose) {
        super(context, attrs, defStyleAttr, verbose);
        adjustPxSize();
        viewIsPanning = false;
        imgEng = BufferedImageIO.getInstance();
        mWatchClipPath.addCircle(180, 180, 180, Path.Direction.CCW);

        // zoomOut() is a whole-level step, so the view starts one level below the initial zoom, or
        // two with doubled tiles.
        zoomOut();

        if (_p_doubleMapSize) {
            zoomOut();
        }

    }

    public BufferedImageIO getBio() {
        return imgEng;
    }

    /**
     * Recomputes tile sizes from the current provider and clears the panning flag before the base
     * class reinitialises.
     */
    @Override
    public void reInit() {
        adjustPxSize();
        viewIsPanning = false;
        super.reInit();
    }

    public void resetAfterOMDProviderChange() {
        copyFont = null;
        curCopyWidth = 0;
        adjustPxSize();
    }

    /**
     * Center given location on map
     */
    public void moveMapToLocation(Record currentLoc) {
        setPanMode(true);
        moveTo(currentLoc.getLongitude(), currentLoc.getLatitude());
    }

    /**
     * Last longitude/latitude passed to moveTo. Double.MIN_VALUE marks that no position has been
     * set yet, which adjustPxSize checks before re-centering.
     */
    private double _lastLon = Double.MIN_VALUE;
    private double _lastLat = Double.MIN_VALUE;

    /**
     * resize map tile size
     */
    private void adjustPxSize() {
        // Reads the active and previous tile providers and rebuilds every size-dependent field:
        // renderer flag, tile sizes, zoom level, zoom limits and cache size. It is called from the
        // constructor, reInit and resetAfterOMDProviderChange.
        MapTileProviderFactory mtpf = MapTileProviderFactory.getInstance();
        MapTileProvider mtp = mtpf.getMapTileProvider();

        MapTileProvider prev = mtpf.getPrevMapTileProvider();

        mIsOsmRenderer = mtp.getKey().equals("osmoffline") || mtp.getKey().equals("osmonline");
        boolean prevIsOSMRenderer = prev != null && (prev.getKey().equals("osmoffline") || prev.getKey().equals("osmonline"));

        PNGSIZE_CONST = mtp.getPxWidth();

        if (mu == null) {
            mu = MapUtil.getInstance();
            if (mu != null) {
                mu.updateTileBox();

            }
        }
        PNGSIZE = PNGSIZE_CONST;
        if (_p_doubleMapSize) {
            PNGSIZE = PNGSIZE_CONST * 2;
        }

        PNGSIZE_F = PNGSIZE;

        // The OSM renderers sit one integer level apart from the other providers. Going from an
        // OSM renderer to another provider raises the level by one, and going the other way lowers
        // it, so level 15 becomes 14 when switching to an OSM renderer. Otherwise _zoom is snapped
        // to the integer level.
        if (prevIsOSMRenderer && mIsOsmRenderer) {
            // do nothing ....
        } else if (prevIsOSMRenderer || mIsOsmRenderer) {

            if (prevIsOSMRenderer) {
                _zoom = ++_intZoom;
            } else {
                _zoom = --_intZoom;

            }
        } else {
            _zoom = _intZoom;
        }

        // Re-centers on the previous position so the grid is rebuilt with the new PNGSIZE and
        // level; MAX_ZOOM is only updated afterwards.
        if (_lastLon != Double.MIN_VALUE) {
            moveTo(_lastLon, _lastLat);
        }

        MAX_ZOOM = mtp.getMaxZoom();

        // OSM renderers allow one level further out (3 instead of 4), matching the one-level shift
        // above.
        if (mIsOsmRenderer) {
            MIN_ZOOM = 3;
        } else {
            MIN_ZOOM = 4;
        }

        // The cache holds one full grid. With _xTiles 3, _xTilesShift 2, _yTiles 5 and
        // _yTilesShift 3 that is (3+2+1)*(5+3+1) = 54 images.
        if (imgEng != null) {
            imgEng.setCacheSize((_xTiles + _xTilesShift + 1) * (_yTiles + _yTilesShift + 1), mIsOsmRenderer);
        }

    }

    /**
     * convert from latitude and longitude to Masterscreen pixel
     */

    @Override
    public void convertWorldToField(double lon, double lat, XYPoint xy) {
        // View coordinates are the same grid pixels that convertWorldToPx produces.
        convertWorldToPx(lon, lat, xy);
    }

    @Override
    protected int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    protected int getMinZoom() {
        return MIN_ZOOM;
    }

    @Override
    public int getZoom() {
        // Truncates the fractional zoom, so 14.9975 reports 14.
        return (int) _zoom;
    }

    /**
     * Number of steps per zoom level: touch zoom moves 1/400 of a level per call. zoomIn, zoomOut
     * and zoomOut(int) set it temporarily and restore 400.
     */
    private double frac = 400.0;

    /**
     * Zooms out by 1/frac of a level. When a step crosses into a lower integer level, the new
     * tiles cover twice the ground, so they are drawn at nearly twice the base size to keep the
     * scale continuous. Otherwise the tile size shrinks by PNGSIZE_CONST/frac.
     */
    @Override
    public void zoomOutTouch() {
        int oldIntZoom = _intZoom;

        if (_zoom > getMinZoom()) {

            double diff = 1.0 / frac;

            _zoom -= diff;

            // Above MAX_ZOOM the level stays capped, and only the tile size shrinks until _zoom is
            // back under the maximum.
            if (_zoom < getMaxZoom()) {
                _intZoom = (int) _zoom; // int-cast !
            }

            if (oldIntZoom != _intZoom) {
                if (_p_doubleMapSize) {
                    // With 256 px tiles and frac 400 this is 256 + 399*256/400 = 511.36 px, just
                    // under two tiles' width. With frac 1 (zoomOut) the second term vanishes and
                    // tiles land exactly at base size.
                    PNGSIZE_F = 2 * PNGSIZE_CONST + (frac - 1) * PNGSIZE_CONST * 2 / frac;
                } else {
                    PNGSIZE_F = PNGSIZE_CONST + (frac - 1) * PNGSIZE_CONST / frac;
                }
                PNGSIZE = (int) PNGSIZE_F;
                if (imgEng != null) {
                    // Pending loads for the level being left are discarded. Unless a thumbnail is
                    // being rendered, placeholder images for the new level are generated from the
                    // old one.
                    imgEng.dropPendingFilesForZoomLevel(oldIntZoom);
                    if (!isThubnailRenderMode) {
                        imgEng.genLoadingImagesForZoomOutFromLevel(this, _centerTile, _p_doubleMapSize, (frac == 400.0));
                    }
                }
            } else {
                if (_p_doubleMapSize) {
                    PNGSIZE_F = PNGSIZE_F - 2 * PNGSIZE_CONST / frac;
                } else {
                    PNGSIZE_F = PNGSIZE_F - (double) PNGSIZE_CONST / frac;
                }
                // Keeps the size above zero by falling back to the base size.
                if (PNGSIZE_F <= 0) {
                    if (_p_doubleMapSize) {
                        PNGSIZE_F = PNGSIZE_CONST * 2;
                    } else {
                        PNGSIZE_F = PNGSIZE_CONST;
                    }
                }
                PNGSIZE = (int) PNGSIZE_F;
            }

            // Rebuilds the grid around the last position with the new size.
            updateFactors(null, false, false);

        }

    }

    /**
     * Zooms in by 1/frac of a level. Below MAX_ZOOM, reaching the next integer level snaps _zoom
     * to it and resets tiles to base size. At or above MAX_ZOOM the level is frozen and tiles
     * simply grow by PNGSIZE_CONST/frac per step.
     */
    @Override
    public void zoomInTouch() {

        int MAX_ZOOM_OFFSET = 7;

        if (_p_doubleMapSize) {
            MAX_ZOOM_OFFSET = 3;
        }

        int oldIntZoom = _intZoom;

        // Zooming past the provider maximum is allowed by up to 7 levels (3 with doubled tiles),
        // e.g. up to 26 for a maximum of 19.
        if (_zoom < getMaxZoom() + MAX_ZOOM_OFFSET) {

            // Decided before the increment, so a step that starts at MAX_ZOOM no longer changes
            // the tile level.
            boolean renderNewTiles = _zoom < getMaxZoom();

            double diff = 1.0 / frac;

            _zoom += diff;

            if (renderNewTiles) {
                _intZoom = (int) _zoom; // int-cast !
            }

            if (oldIntZoom != _intZoom) {
                if (_p_doubleMapSize) {
                    PNGSIZE = PNGSIZE_CONST * 2;
                } else {
                    PNGSIZE = PNGSIZE_CONST;
                }
                PNGSIZE_F = PNGSIZE;
                // Snapping discards any fractional remainder, so _zoom equals the new tile level.
                _zoom = _intZoom;
                if (imgEng != null) {
                    imgEng.dropPendingFilesForZoomLevel(oldIntZoom);

                    if (!isThubnailRenderMode) {
                        imgEng.genLoadingImagesForZoomInFromLevel(this, _centerTile, _p_doubleMapSize, mIsOsmRenderer, (frac == 400.0));
                    }
                }
            } else {
                // Beyond the maximum with 256 px tiles and frac 1, each zoomIn adds 256 px, so
                // going from 19 to 20 doubles the tile to 512 px.
                if (_p_doubleMapSize) {
                    PNGSIZE_F = PNGSIZE_F + 2.0 * PNGSIZE_CONST / frac;
                } else {
                    PNGSIZE_F = PNGSIZE_F + (double) PNGSIZE_CONST / frac;
                }
                PNGSIZE = (int) PNGSIZE_F;
            }

            updateFactors(null, false, false);

        }

    }

    /**
     * Zooms out by 1/frac of a level, e.g. frac 2 gives half-level steps; centerPathOnMapForThumb
     * relies on this.
     */
    public void zoomOut(int frac) {
        this.frac = (double) frac;
        zoomOutTouch();
        this.frac = 400.0;
    }

    /**
     * frac 1 turns one touch step into a whole-level step.
     */
    @Override
    public void zoomOut() {
        this.frac = 1.0;
        zoomOutTouch();
        this.frac = 400.0;
    }

    @Override
    public void zoomIn() {
        this.frac = 1.0;
        zoomInTouch();
        this.frac = 400.0;
    }

    /**
     * Jumps to an integer zoom. Up to MAX_ZOOM, tiles are drawn at base size. Above it, the level
     * stays at MAX_ZOOM and the size grows linearly: MAX_ZOOM 19, zoom 21 and 256 px tiles give
     * 256 + 2*256 = 768 px.
     */
    @Override
    public void setZoom(int zoom) {

        // Drops loads queued for the level being left before _intZoom changes.
        if (imgEng != null) {
            imgEng.dropPendingFilesForZoomLevel(_intZoom);
        }

        _zoom = zoom;

        PNGSIZE = PNGSIZE_CONST;
        if (_p_doubleMapSize) {
            PNGSIZE = PNGSIZE_CONST * 2;
        }

        if (_zoom <= getMaxZoom()) {
            _intZoom = (int) _zoom;
            PNGSIZE_F = PNGSIZE;
        } else {
            _intZoom = (int) getMaxZoom();
            int intZ = (int) _zoom;
            int diff = intZ - getMaxZoom();
            int thumbSize = PNGSIZE;
            double sizeD  = thumbSize +  (diff * (double)thumbSize);
            PNGSIZE_F = sizeD;
            PNGSIZE = (int) sizeD;
        }

        updateFactors(null, false, false);
    }

    /**
     * Ground width of the center tile along its southern edge, in meters; used to convert between
     * meters and pixels. It is -1 until the first moveTo.
     */
    private double _widthOfCenterTileInMeter = -1;

    private AbstractBaseViewImpl.FontPaintWithDimension copyFont = null;
    private float curCopyWidth = -1;

    /**
     * Pixel radius of the waypoint or turn minimum-distance circle; -1 means none or not yet
     * computed for the current scale.
     */
    private int minDistRadius = -1;

    /**
     * Resets cached pixel measurements, updates the min/max bounds and re-centers. It uses the
     * midpoint of the path's bounds when resetMinMaxAndCenter is set and path is not null, and the
     * last position otherwise.
     */
    @Override
    protected void updateFactors(final com.ixvolor.gpslogger.data.Path path, boolean resetMinMaxAndCenter, boolean forceReloadIfClear) {

        copyFont = null;
        curCopyWidth = -1;
        minDistRadius = -1;

        updateMinMax(path, forceReloadIfClear);

        if (resetMinMaxAndCenter) {
            if (path != null) {
                double xC = (path.getMaxLongitude() + path.getMinLongitude()) / 2;
                double yC = (path.getMaxLatitude() + path.getMinLatitude()) / 2;

                // If the path bounds give a NaN midpoint, the view stays on the last position.
                if (Double.isNaN(xC) || Double.isNaN(yC)) {
                    moveTo(_lastLon, _lastLat);
                } else {
                    moveTo(xC, yC);
                }

            }
        } else {

            moveTo(_lastLon, _lastLat);
        }

        // While the user is panning, a plain refresh keeps the panned position instead of calling
        // ensureVisible.
        if (!resetMinMaxAndCenter && viewIsPanning) {
            return;
        }

        ensureVisible();
    }

    /**
     * Returns {longitude, latitude} of the last centered position.
     */
    public double[] getPanOffset() {
        return new double[] { _lastLon, _lastLat };
    }

    /**
     * Converts longitude/latitude to pixels relative to the grid's top-left tile, which is the
     * origin paintMap translates to. The offset inside the containing tile is linear in degrees
     * across that tile's bounding box.
     */
    public void convertWorldToPx(double x, double y, XYPoint xy) {
        if (mu == null) {
            mu = MapUtil.getInstance();
        }
        int[] tile = mu.getTile(x, y, _intZoom);

        BoundingBox bb = BoundingBox.tile2boundingBox(tile);

        // Offsets are taken from the tile's north-west corner; y is north minus latitude because
        // screen y grows downward.
        double xOffD = x - bb.west;
        double yOffD = bb.north - y;

        double xxx = (double) PNGSIZE / bb.xWidthTile;
        double yyy = (double) PNGSIZE / bb.yHeightTile;

        int ttx = (int) (xOffD * xxx);
        int tty = (int) (yOffD * yyy);

        // Adds the whole tiles between the point's tile and the grid origin. With _xTilesShift 2
        // and the point one tile east of center, (1 + 2) * 256 = 768 px is added for 256 px tiles.
        if (_centerTile != null) {
            ttx += (tile[0] - (_centerTile[0] - _xTilesShift)) * PNGSIZE;
            tty += (tile[1] - (_centerTile[1] - _yTilesShift)) * PNGSIZE;
        }

        xy.x = ttx;
        xy.y = tty;

    }

    /**
     * Centers the view on longitude x, latitude y at the current level, rebuilds every grid field
     * that painting, conversion and panning share, then requests a repaint.
     */
    @Override
    public void moveTo(double x, double y) {
        if (mu == null) {
            mu = MapUtil.getInstance();
        }
        _centerTile = mu.getTile(x, y, _intZoom);

        BoundingBox bb = BoundingBox.tile2boundingBox(_centerTile);

        double xOffD = x - bb.west;
        double yOffD = bb.north - y;

        _xTileOff = Double.valueOf((xOffD) * ((double) PNGSIZE / bb.xWidthTile)).intValue();
        _yTileOff = Double.valueOf((yOffD) * ((double) PNGSIZE / bb.yHeightTile)).intValue();

        // Meters per pixel is the tile width in meters over PNGSIZE; the display width in meters
        // feeds the scale bar.
        _widthOfCenterTileInMeter = Dist.distanceV2(bb.south, bb.west, bb.south, bb.east);
        _widthOfDisplayInMeter = _width * (_widthOfCenterTileInMeter / PNGSIZE);

        // A 1080 px wide view with 256 px tiles gives 4 columns, since the division truncates.
        _xTiles = (int) (_width / PNGSIZE);
        _yTiles = (int) (_height / PNGSIZE);

        if (_xTiles == 0) {
            _xTiles = 1;
        }
        if (_yTiles == 0) {
            _yTiles = 1;
        }

        // A rotated map gets one extra row and column so the corners stay covered.
        if (_p_rotateMap || _p_rotateMapForce) {
            _xTiles += 1;
            _yTiles += 1;
        }

        // With 4 columns the shift is 3, so columns -3 to +4 around the center are drawn.
        _xTilesShift = _xTiles / 2 + 1;
        _yTilesShift = _yTiles / 2 + 1;

        // With shift 3, 256 px tiles and the position 100 px into the center tile, this is 868 px
        // from the grid's left edge to the position.
        _xOffCenterShift = _xTilesShift * PNGSIZE + _xTileOff;
        _yOffCenterShift = _yTilesShift * PNGSIZE + _yTileOff;

        // Translating by _xOff puts the position at _xCenter; with _xCenter 540 and the 868 above,
        // _xOff is -328.
        _xOff = _xCenter - _xOffCenterShift;
        _yOff = _yCenter - _yOffCenterShift;

        // Remembered so later rebuilds (zoom steps, provider switches, panning) re-center on the
        // same spot.
        _lastLon = x;
        _lastLat = y;

        doPaintScreen();
    }

    /**
     * Returns {west, south, east, north} in degrees, spanning the grid's top-left tile to the tile
     * at _centerTile + (_xTiles, _yTiles). It requires a prior moveTo, since _centerTile is
     * dereferenced. Taking min/max over both tiles' edges makes the result independent of which
     * corner each box is.
     */
    public double[] getDisplayLatLonDim() {

        int[] min = new int[3];
        int[] max = new int[3];

        min[0] = _centerTile[0] - _xTilesShift;
        min[1] = _centerTile[1] - _yTilesShift;
        min[2] = _intZoom;

        max[0] = _centerTile[0] + _xTiles;
        max[1] = _centerTile[1] + _yTiles;
        max[2] = _intZoom;

        BoundingBox bbMin = BoundingBox.tile2boundingBox(min);
        BoundingBox bbMax = BoundingBox.tile2boundingBox(max);

        double west = Math.min(bbMin.west, bbMax.west);
        west = Math.min(west, bbMin.east);
        west = Math.min(west, bbMax.east);

        double east = Math.max(bbMin.west, bbMax.west);
        east = Math.max(east, bbMin.east);
        east = Math.max(east, bbMax.east);

        double south = Math.min(bbMin.south, bbMax.south);
        south = Math.min(south, bbMin.north);
        south = Math.min(south, bbMax.north);

        double north = Math.max(bbMin.south, bbMax.south);
        north = Math.max(north, bbMin.north);
        north = Math.max(north, bbMax.north);

        return new double[] { west, south, east, north };

    }

    /**
     * Clears queued, cached and OSM-rendered images. It then deletes the tiles of the current
     * grid, and children at deeper levels, from the tile database.
     */
    public void removeMapTilesFromCacheAndDb() {

        if (imgEng != null) {
            imgEng.dropPendingFilesForZoomLevel(_intZoom);
            imgEng.flush(true);
            imgEng.flushOSMMaps();
            callFromAsyncTaskRemoveTilesInView(imgEng);

        }
    }

    /**
     * called from other Thread
     */
    private void callFromAsyncTaskRemoveTilesInView(BufferedImageIO bio) {

        ArrayList<int[]> tilesToDelete = new ArrayList<>(5000);

        // Uses the same grid range as paintMap, so every tile that can be on screen is included.
        for (int xx = (int) (-_xTilesShift); xx <= _xTiles; xx++) {
            for (int yy = (int) (-_yTilesShift); yy <= _yTiles; yy++) {
                int[] tile = { _centerTile[0] + xx, _centerTile[1] + yy, _intZoom };
                tilesToDelete.add(tile);
                int z = _intZoom;
                // Descends one level per pass until MAX_ZOOM. From level 15 with MAX_ZOOM 19 that
                // is four passes of 4 tiles each, so 16 extra entries per grid tile.
                while (z < MAX_ZOOM) {
                    tile = dropChildsInt(tilesToDelete, tile, z);
                    z = tile[2];
                }
            }
        }
        bio.removeMapTileFromDb(tilesToDelete);

    }

    /**
     * Adds the four children of tile at level z + 1 (x*2 and x*2+1 by y*2 and y*2+1) and returns
     * the top-left one, which the caller uses as the next parent.
     */
    private int[] dropChildsInt(ArrayList<int[]> tilesToDelete, int[] tile, int z) {

        int[] t1 = { tile[0] * 2, tile[1] * 2, z + 1 };
        int[] t2 = { tile[0] * 2 + 1, tile[1] * 2, z + 1 };
        int[] t3 = { tile[0] * 2, tile[1] * 2 + 1, z + 1 };
        int[] t4 = { tile[0] * 2 + 1, tile[1] * 2 + 1, z + 1 };

        tilesToDelete.add(t1);
        tilesToDelete.add(t2);
        tilesToDelete.add(t3);
        tilesToDelete.add(t4);
        return t1;
    }

    @Override
    public void initColorsAndFonts(boolean forceReload) {
        super.initColorsAndFonts(forceReload);
        copyFont = null;
        curCopyWidth = -1;
        minDistRadius = -1;
    }

    /**
     * **************************************************************************** Painting
     * *****************************************************************************
     */

    @Override
    protected float getRadiusForMeter(double meterDist) {
        // Pixels per meter at the center tile, times the distance: a 256 px tile that is 600 m
        // wide turns 50 m into about 21.3 px.
        float radiusOfTWP = (float) (PNGSIZE / _widthOfCenterTileInMeter * meterDist);

        return radiusOfTWP;
    }

    /**
     * Sets minDistRadius before painting the record. With turn-by-turn data it comes from the
     * current direction record and is recomputed on every call while positive. For other
     * navigation paths, the waypoint minimum distance is converted once and cached until
     * updateFactors resets it. Otherwise it is -1.
     */
    @Override
    protected void paintRecord(Canvas canvas, BaseRec currentLocation, com.ixvolor.gpslogger.data.Path path) {

        com.ixvolor.gpslogger.data.Path navPath = _logger.getNavigationPath();
        if (navPath != null) {
            if (navPath.hasTurnByTurnNavInfo()) {
                GPSLoggerCore.CurrentDirectionRecordInfo curDir = _logger.getCurrentDirectionRecord();

                if (curDir.minDistanceInMeter > 0) {
                    minDistRadius = (int) (PNGSIZE / _widthOfCenterTileInMeter * curDir.minDistanceInMeter);
                }
            } else {
                if (_logger._p_wpMinDistance > 0) {
                    if (minDistRadius == -1) {
                        minDistRadius = (int) (PNGSIZE / _widthOfCenterTileInMeter * _logger._p_wpMinDistance);
                    }
                } else {
                    minDistRadius = -1;
                }
            }
        } else {
            minDistRadius = -1;
        }

        // Only Record instances are painted; other BaseRec types draw nothing here.
        if (currentLocation instanceof Record) {
            super.paintRecord(canvas, (Record) currentLocation, path, minDistRadius);
        }

    }

    /**
     * paint map copyright notice and dimensions
     */

    @Override
    protected void paintDimensions(Canvas canvas, Record currentLocation) {

        float width = _width * 0.7f;

        int maxFontSize = (int) getPixel(11);

        String[] copyrights = mtp.getMapTileProvider().getCopyrightMap();

        if (copyFont == null) {
            AbstractBaseViewImpl.FontPaintWithDimension f1 = new AbstractBaseViewImpl.FontPaintWithDimension();
            float size = 1;
            int curVal = 0;
            while (size < width) {
                int nextVal = curVal + 1;
                f1.basePaint.setTextSize(nextVal);
                for (int i = 0; i < copyrights.length; i++) {
                    size = Math.max(size, f1.basePaint.measureText(copyrights[i]));
                }
                if (size < width) {
                    copyFont = new AbstractBaseViewImpl.FontPaintWithDimension(f1);
                    curCopyWidth = size;
                } else {
                    break;
                }

                if (curVal + 2 == maxFontSize) {
                    break;
                }
                curVal = nextVal;
            }
        }
        float cMargin = 0;
        if (copyFont != null) {
            float height = copyrights.length * copyFont.getNextLineSpace();
            p1.setStyle(Paint.Style.FILL_AND_STROKE);
            p1.setColor(BACKGROUND_COLOR);

            // A half-transparent background keeps map detail visible behind the text.
            p1.setAlpha(128);

            float addInsideRect = getPixel(2);

            cMargin = copyFont.getNextLineSpace() - copyFont.getHeight() + height;

            canvas.drawRect(0, _height - cMargin, 0 + curCopyWidth + addInsideRect * 2, _height, p1);

            p1.setColor(FORGROUND_COLOR);
            p1.setAlpha(255);

            if (copyFont != null) {
                // offs starts at the top line and decreases by one line spacing per line, so lines
                // are drawn top to bottom, ending just above the bottom padding.
                float offs = height - copyFont.getHeight();
                for (int i = 0; i < copyrights.length; i++) {
                    canvas.drawText(copyrights[i], addInsideRect, _height - (offs + addInsideRect), copyFont.basePaint);
                    offs -= copyFont.getNextLineSpace();
                }
            }

        }

        if (_centerTile != null && _widthOfCenterTileInMeter > -1 && copyFont != null) {
            super.paintDimensions(canvas, currentLocation, _widthOfDisplayInMeter, cMargin + MARGIN / 2);
        } else {
            super.paintDimensions(canvas, currentLocation);
        }
    }

    /**
     * Picks the night or day map opacity, paints the map, then lets the base class paint on top
     * while the canvas is still transformed by paintMap.
     */
    @Override
    public void paintFirst(Canvas canvas) {
        int alpha;
        if (ColorFactory.isNightMode()) {
            alpha = _p_mapOpacity2;
        } else {
            alpha = _p_mapOpacity;
        }

        // A translucent map needs a background under it; values of 255 or more are treated as
        // fully opaque.
        if (alpha < 255) {
            p1.setColor(BACKGROUND_COLOR);
            p1.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(0, 0, _width, _height, p1);
        } else {
            alpha = 255;
        }
        paintMap(canvas, alpha);
        super.paintFirst(canvas);
    }

    /**
     * Paints the map and absorbs every failure so a frame is not lost to an exception; on
     * OutOfMemoryError the image cache is flushed to free memory.
     */
    public void paintMap(Canvas canvas, int alpha) {

        try {
            paintMap(canvas, alpha, false, false);

        } catch (OutOfMemoryError ex) {
            if (imgEng != null) {
                imgEng.flush(true);
            }

        } catch (Throwable t) {

        }
    }

    /**
     * Draws the tile grid and leaves the canvas translated to the grid origin, and also rotated
     * when the map rotates. Overlays painted afterwards therefore use convertWorldToPx
     * coordinates, and paintLast must follow to undo these saves. keepNorm skips rotation and tile
     * preloading; isSync reads tiles synchronously for offscreen bitmaps.
     */
    public void paintMap(Canvas canvas, int alpha, boolean keepNorm, boolean isSync) {

        if (_centerTile != null) {

            // Rotates about the view center by 360 minus the relative heading. This is skipped
            // when there is no current record or the heading is NaN.
            if ((_p_rotateMap || _p_rotateMapForce) && !keepNorm) {
                Record currentLocation = _logger._currentRecord;
                if (currentLocation != null && !Float.isNaN(currentLocation.getRelHeading())) {
                    float heading = 360 - currentLocation.getRelHeading();
                    canvas.save();
                    canvas.rotate(heading, _width / 2.0f, _height / 2.0f);
                }
            }

            canvas.save();

            canvas.translate(_xOff, _yOff);

            if (alpha < 255) {
                if (!_p_rotateMap && !_p_rotateMapForce) {
                    // An offscreen layer applies the opacity to all tiles at once; it is the only
                    // save restored at the end of this method.
                    canvas.saveLayerAlpha(_xOff, _yOff, _width - _xOff, _height - _yOff, alpha, Canvas.ALL_SAVE_FLAG);
                } else {

                    // With rotation, the layer bounds are widened by scaling the offsets by 1.4.
                    double xOff = _xOff;
                    xOff *= 1.4d;
                    double yOff = _yOff;
                    yOff *= 1.4d;

                    int oX = (int) xOff;
                    int oY = (int) yOff;
                    canvas.saveLayerAlpha(oX, oY, _width - oX, _height - oY, alpha, Canvas.ALL_SAVE_FLAG);
                }
            }

            int curX = 0;
            int curY = 0;

            // Only live painting queues nearest-first loading; thumbnails and snapshots read tiles
            // directly.
            if (doRender && !keepNorm && !isSync) {
                preGenPriority();
            }

            for (int xx = (int) (-_xTilesShift); xx <= _xTiles; xx++) {

                curY = 0;
                for (int yy = (int) (-_yTilesShift); yy <= _yTiles; yy++) {
                    int[] tile = { _centerTile[0] + xx, _centerTile[1] + yy, _intZoom };
                    // Tile key format is "x_y_level", the same format preGenPriority uses for its
                    // worker bookkeeping.
                    String key = "" + tile[0] + "_" + tile[1] + "_" + tile[2];

                    if (doRender && imgEng != null) {

                        if (!keepNorm && !isSync) {
                            // A null result leaves this cell empty and is only logged.
                            Drawable mapImage = imgEng.readImage(key, tile, this);
                            if (mapImage != null) {
                                try {
                                    mapImage.setBounds(curX, curY, curX + PNGSIZE, curY + PNGSIZE);
                                    mapImage.draw(canvas);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A tile that fails to draw is removed from the map tile
                                    // database.
                                    deleteImageFile(tile);
                                } catch (OutOfMemoryError oom) {
                                    // Rethrown so the two-argument paintMap can flush the image
                                    // cache.
                                    throw oom;
                                } catch (Throwable t) {
                                    // tile could not be drawn, drop it from the database
                                    deleteImageFile(tile);
                                }
                            } else {
                                Log.d("GPSLoggerView", "img was NULL!!!");
                            }
                        } else {
                            Drawable mapImage = imgEng.readImageSync(key, tile, this);
                            if (mapImage != null) {
                                try {
                                    mapImage.setBounds(curX, curY, curX + PNGSIZE, curY + PNGSIZE);
                                    mapImage.draw(canvas);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }

                    curY += PNGSIZE;

                    // Limits each column to tiles that can still reach the view; the same check on
                    // curX limits the columns.
                    if (curY - _yOffCenterShift > _height) {
                        break;
                    }
                }

                curX += PNGSIZE;

                if (curX - _xOffCenterShift > _width) {
                    break;
                }
            }

            if (alpha < 255) {
                canvas.restore();
            }

        }
    }

    /**
     * Returns {north, east, south, west} of the last preloaded range, which extends one tile
     * beyond the drawn grid on every side. It returns null before preGenPriority has run.
     */
    @Override
    public double[] getMapBounds() {
        if(mMaxTile != null && mMinTile != null) {
            BoundingBox bbMin = BoundingBox.tile2boundingBox(mMinTile);
            BoundingBox bbMax = BoundingBox.tile2boundingBox(mMaxTile);

            return new double[] {bbMin.north, bbMax.east, bbMax.south, bbMin.west};
        }

        return null;

    }

    /**
     * Keys queued by the previous preGenPriority run; keys that drop out of view have their
     * workers cancelled.
     */
    private ArrayList<String> mUsedTiles = new ArrayList<>();
    private int[] mMinTile = null;
    private int[] mMaxTile = null;

    /**
     * queue the visible tiles for loading, nearest to the center first
     * */
    private void preGenPriority() {

        // Queues every grid tile for loading in order of Manhattan distance from the center tile.
        // It also records the bounding tiles for getMapBounds and cancels workers for tiles no
        // longer in the grid. Any failure is swallowed.
        try {

            SortedMap<Integer, ArrayList<int[]>> map = new TreeMap<>();

            for (int xx = (int) (-_xTilesShift); xx <= _xTiles; xx++) {
                for (int yy = (int) (-_yTilesShift); yy <= _yTiles; yy++) {
                    int[] tile = { _centerTile[0] + xx, _centerTile[1] + yy, _intZoom };

                    if (xx == -_xTilesShift && yy == -_yTilesShift) {
                        mMinTile = new int[] { _centerTile[0] + xx - 1, _centerTile[1] + yy - 1, _intZoom };
                    }

                    if (xx == _xTiles && yy == _yTiles) {
                        mMaxTile = new int[] { _centerTile[0] + xx + 1, _centerTile[1] + yy + 1, _intZoom };
                    }

                    // The tile one column right and two rows up gets key |1| + |-2| = 3. TreeMap
                    // iterates keys in ascending order, so the center tile (key 0) is queued
                    // first.
                    int key = Math.abs(xx) + Math.abs(yy);

                    ArrayList<int[]> insList = map.get(key);
                    if (insList == null) {
                        insList = new ArrayList<>();
                        map.put(key, insList);
                    }
                    // Inserting at index 0 reverses the insertion order within one distance ring.
                    insList.add(0, tile);
                }
            }

            ArrayList<String> loadedImages = new ArrayList<>(_xTilesShift * _xTiles);

            if (imgEng != null) {
                for (ArrayList<int[]> lst : map.values()) {
                    for (int[] tile : lst) {
                        String key = "" + tile[0] + "_" + tile[1] + "_" + tile[2];
                        imgEng.prepareImage(key, tile, this);
                        loadedImages.add(key);
                    }
                }
            }

            // Keys present last time but missing now; their pending work is dropped through
            // dropWorkerForKeys.
            ArrayList<String> toDrop = new ArrayList<>(mUsedTiles.size());
            for (String old : mUsedTiles) {
                if (!loadedImages.contains(old)) {
                    toDrop.add(old);
                }
            }

            if (imgEng != null) {
                imgEng.dropWorkerForKeys(toDrop);
            }

            mUsedTiles = loadedImages;
        } catch (Throwable t) {
        }
    }

    /**
     * Removes a tile from the current provider's local tile database; errors are only logged.
     */
    private void deleteImageFile(int[] tile) {

        try {
            MapTileDatabase mdb = MapTileDatabase.getInstance(getContext(), mtp.getMapTileProvider().getLocalMapDir());
            if (mdb != null) {
                mdb.deleteTile(tile);
            }
        } catch (Exception ex) {
            Log.d("GPSLoggerView", "", ex);
        }
    }

    @Override
    public void paintLast(Canvas canvas) {
        paintLast(canvas, true);
    }

    /**
     * Undoes the canvas saves made by paintMap: first the translation save, then the rotation save
     * when the map rotates and a heading exists. Passing callSuper false lets offscreen renderers
     * skip the base class's final painting.
     */
    public void paintLast(Canvas canvas, boolean callSuper) {
        if (_centerTile != null) {
            canvas.restore();

            if (_p_rotateMap || _p_rotateMapForce) {

                Record currentLocation = _logger._currentRecord;
                if (currentLocation != null && !Float.isNaN(currentLocation.getRelHeading())) {
                    // The rotation save exists only if paintMap rotated; an unmatched restore is
                    // caught and logged.
                    try {
                        canvas.restore();
                    } catch (Exception ex) {
                        Log.d("GPSLoggerView", "" + ex.getMessage());
                    }
                }

            }
        }

        if (callSuper) {
            super.paintLast(canvas);
        }

    }

    private AbstractBaseViewImpl.FontPaintWithDimension fontDistance = null;

    /**
     * Writes the formatted distance from the current position to nextWPLocation near the bottom,
     * centered for round snapshots and right-aligned otherwise. Nothing is drawn if either record
     * or the formatted text is null.
     */
    public void paintDistance(Canvas canvas, Record currentPositionLoc, Record nextWPLocation, boolean paintCentered) {

        if (nextWPLocation == null || currentPositionLoc == null) {
            return;
        }

        double distanceT = currentPositionLoc.getFastDistance(nextWPLocation, _p_inclAltInNavDistCalc);

        String distance = _p_loc.distance2p(distanceT);

        if (distance == null) {
            return;
        }

        // get a font, that fits the width....
        if (paintCentered) {
            // The cached font is refitted only when the text gets wider than the limit: 220 px
            // when centered, a third of the view width otherwise.
            if (fontDistance == null || fontDistance.getAdvance(distance) > 220) {
                fontDistance = getFont("navDist2", distance, "", 220);
            }
        } else {
            if (fontDistance == null || fontDistance.getAdvance(distance) > _width / 3.0f) {
                fontDistance = getFont("navDist2", distance, "", _width / 3.0f);
            }
        }

        if (distance == null) {
            return;
        }

        fontDistance.initP2();
        float wDis = fontDistance.getAdvance(distance);

        fontDistance.basePaint.setColor(FORGROUND_COLOR);

        if (paintCentered) {
            float x = (_width - wDis) / 2;
            paintText(canvas, distance, fontDistance, x, _height - (MARGIN * 1.8f));
        } else {
            float x = _width - wDis - MARGIN / 2;
            paintText(canvas, distance, fontDistance, x, _height - MARGIN / 2);
        }

    }

    /**
     * Converts a screen point to {latitude, longitude}, the inverse of convertWorldToPx, using the
     * center tile's degrees per pixel across the whole view.
     */
    private double[] getLatLon(float xx, float yy) {

        BoundingBox bbMin = BoundingBox.tile2boundingBox(_centerTile);

        XYPoint p = new XYPoint();

        // Grid pixel of the center tile's north-west corner. Subtracting it and the grid
        // translation gives the touch offset from that corner.
        convertWorldToPx(bbMin.west, bbMin.north, p);

        // If a tile spans 0.011 degrees of longitude and is drawn 256 px wide, a 128 px offset
        // adds 0.0055 degrees.
        double xD = bbMin.xWidthTile / (double) PNGSIZE;
        double yD = bbMin.yHeightTile / (double) PNGSIZE;

        float x = -_xOff - p.x;
        x += xx;

        float y = -_yOff - p.y;
        y += yy;

        // Shifts the point one pixel down before converting.
        y += 1;

        // Latitude decreases downward from the north edge; longitude increases rightward from the
        // west edge.
        return new double[] { bbMin.north - yD * y, bbMin.west + xD * x };

    }

    /** long press ... **/
    @Override
    public void longPress(float x, float y) {

        // Opens the context menu at the touch point with its map coordinates.
        if (_centerTile != null) {
            double[] latLon = getLatLon(x, y);
            showSubMenu(latLon[0], latLon[1], x, y);

        }

    }

    /**
     * In viewing mode without rotation, finds the path point closest to the tap on a background
     * thread, then moves the path position there on the main thread. It always returns false, so
     * the tap is not consumed.
     */
    @Override
    public boolean singleClick(float x, float y) {
        boolean handled = false;

        if (_logger.isViewingMode() && !_p_rotateMap && !_p_rotateMapForce) {
            if (_centerTile != null) {
                if (_logger.getPath() != null) {

                    double[] latLon = getLatLon(x, y);

                    new AsyncTask<Void, Void, NormalizedLocation>() {

                        /**
                         * called from MainThread
                         **/
                        @Override
                        protected void onPostExecute(NormalizedLocation loc) {
                            // Both the owner and the result are checked, since either may be null
                            // when the search finishes.
                            if (_mcp != null && loc != null) {
                                _mcp.updatePathPositionOnScreen(loc.orgPathIdx, true, true, true);
                            }

                        }

                        /**
                         * called from Worker Queue
                         **/
                        @Override
                        protected NormalizedLocation doInBackground(Void... params) {

                            // Reads the path on the worker thread; a null path yields a null
                            // result.
                            com.ixvolor.gpslogger.data.Path p = _logger.getPath();
                            NormalizedLocation nLoc = null;

                            if (p != null) {
                                nLoc = p.getClosestLocation(new Record(latLon[0], latLon[1]), 0);
                            }
                            return nLoc;
                        }

                    }.execute();

                }
            }
        }

        return handled;
    }

    /**********************************************************************************************/
    // Pan actions
    /**********************************************************************************************/

    @Override
    public void pan(float dx, float dy) {
        // Pans by a pixel delta and is ignored while the map rotates. It marks the view as panning
        // so updateFactors keeps the panned position, converts pixels to degrees using the center
        // tile's size and re-centers.
        try {

            if (_p_rotateMap || _p_rotateMapForce) {
                return;
            }

            if (_logger != null) {
                _logger.startPan();
            }

            viewIsPanning = true;

            if (_centerTile == null) {
                return;
            }

            BoundingBox bb = BoundingBox.tile2boundingBox(_centerTile);

            double dxDeg = bb.xWidthTile / (double) PNGSIZE * dx;
            double dyDeg = bb.yHeightTile / (double) PNGSIZE * dy;

            // Latitude decreases as screen y increases, hence the subtraction.
            moveTo(_lastLon + dxDeg, _lastLat - dyDeg);

        } catch (OutOfMemoryError ex) {

            // On OutOfMemoryError the image cache is flushed and this pan step is dropped.
            if (imgEng != null) {
                imgEng.flush(true);
            }
            Log.d("GPSLoggerView", "OUT-OF-MEM-ERROR");
        }
    }

    /**
     * Renders a navigation snapshot into bitmap at level 18, centered on currentPositionLoc (or on
     * path if there is no position) and optionally clipped to the round 360 px area. Order
     * matters: map first, then navigation paths, main path and record, then paintLast to unwind
     * paintMap's canvas saves before the dimensions and distance text are drawn in screen
     * coordinates. Errors are swallowed.
     */
    public void getNavImage(Bitmap bitmap, com.ixvolor.gpslogger.data.Path path, Record currentPositionLoc, boolean inCircle) {
        try {
            // Snapshots use the base tile size and no enlargement.
            _p_doubleMapSize = false;
            _p_enlarge = false;
            resizeView(bitmap.getWidth(), bitmap.getHeight());
            clearMinMaxDimensions();

            setZoom(18);

            if (currentPositionLoc != null) {

                _xMax = Math.max(_xMax, currentPositionLoc.getLongitude());
                _xMin = Math.min(_xMin, currentPositionLoc.getLongitude());
                _yMax = Math.max(_yMax, currentPositionLoc.getLatitude());
                _yMin = Math.min(_yMin, currentPositionLoc.getLatitude());
            }

            if (path != null) {

                _xMax = Math.max(_xMax, path.getMaxLongitude());
                _xMin = Math.min(_xMin, path.getMinLongitude());
                _yMax = Math.max(_yMax, path.getMaxLatitude());
                _yMin = Math.min(_yMin, path.getMinLatitude());
            }

            if (currentPositionLoc != null) {
                moveTo(currentPositionLoc.getLongitude(), currentPositionLoc.getLatitude());
            } else if (path != null) {
                centerPathOnMap(path);
            }

            Canvas canvas = new Canvas(bitmap);

            if (inCircle) {
                canvas.clipPath(mWatchClipPath);
            }

            canvas.drawColor(BACKGROUND_COLOR);

            paintMap(canvas, 255, false, true);

            com.ixvolor.gpslogger.data.Path mainPath = _logger.getPath();
            if (path != null) {
                paintPath(canvas, path, _p_navPathColor, _p_navPathColorAlpha, 2);
            }

            if (_logger._navPathSecondary != null) {
                // The secondary path gets the bitwise inverse of the navigation color with full
                // alpha: 0xFF3366CC inverts to 0x00CC9933, drawn as opaque RGB (0xCC, 0x99, 0x33).
                int rev = ~_p_navPathColor;
                paintPath(canvas, _logger._navPathSecondary, Color.rgb(Color.red(rev), Color.green(rev), Color.blue(rev)), _p_navPathColorAlpha, 2);
            }

            if (mainPath != null) {
                paintPath(canvas, mainPath, LINK_COLOR, 0, 0);
            }

            if (_logger._currentRecord != null) {
                paintRecord(canvas, _logger._currentRecord, mainPath);
            }

            paintLast(canvas, false);
            paintDimensions(canvas, null);

            if (_logger._currentRecord != null) {
                // The distance runs from the given position to the logger's current record.
                paintDistance(canvas, currentPositionLoc, _logger._currentRecord, inCircle);
            }

            // Outlines the round area with the current p1 paint.
            if (inCircle) {
                canvas.drawCircle(180, 180, 179.5f, p1);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Finds a zoom at which the whole path bounds fit. It starts at MAX_ZOOM, centered on the
     * midpoint of the bounds, and zooms out half a level at a time until both corners are on
     * screen or the minimum zoom is reached. Rendering is stopped during the search.
     */
    protected void centerPathOnMapForThumb(com.ixvolor.gpslogger.data.Path path) {
        if (path == null) {
            return;
        }

        setZoom(getMaxZoom());
        startStopRender(false);
        if (_xMax > Double.NEGATIVE_INFINITY && _xMin < Double.POSITIVE_INFINITY) {
            moveTo((_xMax + _xMin) / 2, (_yMax + _yMin) / 2);

            // With 256 px tiles, zoomOut(2) takes 19 to 18.5, switching to level 18 at 256 + 256/2
            // = 384 px; the next step reaches 18.0 at 384 - 128 = 256 px.
            while ((isOutOfScreen(_xMax, _yMax) || isOutOfScreen(_xMin, _yMin)) && getZoom() > getMinZoom()) {
                zoomOut(2);
            }
        }
        startStopRender(true);
    }

    /**
     * Renders path over map tiles into bitmap as a thumbnail. Margins are quartered, the base tile
     * size is used and MIN_ZOOM drops to 1 so long tracks still fit; these values are restored at
     * the end.
     */
    public void createThumb(Bitmap bitmap, com.ixvolor.gpslogger.data.Path path, boolean isOsmRendererAllowed) {
        float marginBefore = MARGIN;

        MARGIN = MARGIN / 4;

        if (bitmap != null && !bitmap.isRecycled()) {

            try {

                int beforeMinZoom = MIN_ZOOM;
                int beforeThumb = PNGSIZE;

                PNGSIZE = PNGSIZE_CONST;
                MIN_ZOOM = 1;

                resizeView(bitmap.getWidth(), bitmap.getHeight());
                clearMinMaxDimensions();

                _xMax = Math.max(_xMax, path.getMaxLongitude());
                _xMin = Math.min(_xMin, path.getMinLongitude());
                _yMax = Math.max(_yMax, path.getMaxLatitude());
                _yMin = Math.min(_yMin, path.getMinLatitude());
                // Marking the view as panning keeps updateFactors from calling ensureVisible
                // during the zoom search.
                viewIsPanning = true;

                // Suppresses placeholder generation in the zoom methods while searching.
                isThubnailRenderMode = true;
                centerPathOnMapForThumb(path);

                Canvas canvas = new Canvas(bitmap);
                // keepNorm true draws unrotated, and isSync reads tiles synchronously.
                paintMap(canvas, 255, true, true);
                paintPath(canvas, path, LINK_COLOR, 0, 3);
                paintLast(canvas, false);
                paintDimensions(canvas, null);

                isThubnailRenderMode = false;
                MIN_ZOOM = beforeMinZoom;

                PNGSIZE = beforeThumb;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Restored outside the try so the margin is reset even when drawing fails.
        MARGIN = marginBefore;

    }

    /**************************************************************************
     * rotate toggle area
     **************************************************************************/

    private boolean touchDownInArea = false;
    /**
     * Side length of the square rotation toggle area at the top-left, computed lazily as
     * getPixel(50) and halved when _mainOrSubIdx is not 0.
     */
    private float touchArea = Float.NaN;


    /**
     * Remembers whether a touch started inside the toggle area, because checkTouchUp only acts on
     * gestures that start and end there.
     */
    protected void checkTouchDown(float x, float y) {
        if (Float.isNaN(touchArea)) {
            touchArea = getPixel(50);
            if (_mainOrSubIdx != 0) {
                touchArea /= 2;
            }
        }

        if (x > MARGIN && x < (MARGIN + touchArea) && y > MARGIN && y < (MARGIN + touchArea)) {

            touchDownInArea = true;
        }
    }

    protected void checkTouchUp(float x, float y) {

        if (touchDownInArea) {
            if (Float.isNaN(touchArea)) {
                touchArea = getPixel(50);
                if (_mainOrSubIdx != 0) {
                    touchArea /= 2;
                }
            }

            if (x > MARGIN && x < (MARGIN + touchArea) && y > MARGIN && y < (MARGIN + touchArea)) {
                // Turning rotation on first resets panning, since pan is ignored while rotating.
                if (!_p_rotateMap && !_p_rotateMapForce) {
                    if (_mcp != null) {
                        _mcp.resetPan();
                    }
                }
                // Toggles rotation, saves it to preferences and notifies the owner.
                _p_rotateMap = !_p_rotateMap;
                if (_mcp != null) {
                    _prefs.setBoolean(_mcp.getString(R.string.PKEY_MAPROTATE), _p_rotateMap);
                    _mcp.rotateMapPropertyChange(_p_rotateMap);
                }

                doPaintScreen();
            }
        }
        // Cleared on every release so the next gesture starts fresh.
        touchDownInArea = false;

    }


    /**
     * Set when the routing submenu item is chosen, so dismissing the popup leaves the anchor view
     * in place; any other item clears it.
     */
    private boolean mKeepMenuAnchorView = false;

    /**
     * Shows the map context menu at screen point (x, y) for map position (lat, lon).
     */
    public void showSubMenu(double lat, double lon, float x, float y) {
        ViewGroup mPopupViewParent = null;

        // The main view attaches the anchor to the activity's content view, and a sub view to its
        // own parent.
        if (_mainOrSubIdx == 0) {
            mPopupViewParent = (ViewGroup) _mcp.getWindow().getDecorView().findViewById(android.R.id.content);

        } else {
            mPopupViewParent = (ViewGroup) getParent();

        }

        ViewGroup vgFinal = mPopupViewParent;

        // A transparent 1x1 view placed at the touch point serves as the popup anchor, so the menu
        // opens where the user pressed; the dismiss listener removes it.
        View view = new View(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));

        view.setBackgroundColor(Color.TRANSPARENT);

        mPopupViewParent.addView(view);
        view.setX(x);
        view.setY(y);

        //  Creating popupMenu
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (!mKeepMenuAnchorView) {
                    vgFinal.removeView(view);
                }
            }
        });

        // force the menu to show icons
        try {
            // Uses reflection on PopupMenu's private "mPopup" helper to call
            // setForceShowIcon(true); any failure is logged and the menu is shown without forced
            // icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("GPSLoggerView", "", e);
        }

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        // API levels above 23 (Marshmallow) get map_context_menu, and older ones
        // map_context_menu_api20.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // Marshmallow
            menuInflater.inflate(R.menu.map_context_menu, menu);
        } else {
            menuInflater.inflate(R.menu.map_context_menu_api20, menu);
        }

        boolean isQ = _logger.isViewingMode();

        // In viewing mode or with rotation, set-position, add-location and the routing submenu are
        // removed. Otherwise set-position is removed when PKEY_NEEDGPS is on, and routing is
        // removed when offline or without a current record.
        if (isQ || _p_rotateMap || _p_rotateMapForce) {
            menu.removeItem(R.id.map_menu_set_position);
            menu.removeItem(R.id.map_menu_add_location);
            menu.removeItem(R.id.map_menu_sub);
        } else {
            boolean needFix = _prefs.getBooleanFromProfile(R.string.PKEY_NEEDGPS, R.string.DVAL_NEEDGPS);
            if (needFix) {
                menu.removeItem(R.id.map_menu_set_position);
            }

            if (!isOnline() || (_logger != null && _logger._currentRecord == null)) { // offline ---
                menu.removeItem(R.id.map_menu_sub);
            }
        }

        popupMenu.setOnMenuItemClickListener(menuItem -> {

            boolean result = false;

            mKeepMenuAnchorView = false;

            try {
                switch (menuItem.getItemId()) {

                    case R.id.map_menu_add_location: {
                        // The default name offered is the current time in yyyy-MM-dd_HH-mm-ss
                        // form.
                        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

                        GenericConfirm.getInstance().Input(_mcp, R.string.pm_editLocM, new GenericConfirm.GenricConfirmInputConsumer() {
                                    private String inputData = null;

                                    @Override
                                    public void setData(Object data) {
                                        // contains result from Popup
                                        if (data instanceof String) {
                                            inputData = (String) data;
                                        }
                                    }

                                    @Override
                                    public void run() {
                                        // if user cancels this is left blank
                                        if (inputData != null) {

                                            // A cancelled input leaves inputData null, so nothing
                                            // is saved. Otherwise a record at the pressed position
                                            // is saved and becomes the current direction record.
                                            Record record = new Record(inputData, GPSLoggerCore.getCurrentTimestamp(), lat, lon, 0, 0, 0, 0, Float.NaN);
                                            _logger.saveRecord(record, inputData);
                                            _logger.setCurrentDirectionRecord(record);

                                        }
                                    }
                                },
                                new Runnable() { // cancel
                                    @Override
                                    public void run() {
                                    }
                                },
                                df.format(new Date(System.currentTimeMillis()))); // init-value
                        result = true;
                    }
                    break;
                    case R.id.map_menu_sub:
                        mKeepMenuAnchorView = true;
                        result = true;
                        break;
                    case R.id.map_menu_next_view:
                        _mcp.nextView(_mainOrSubIdx);
                        result = true;
                        break;

                    // Each routing item passes its profile name to requestRoute.
                    case R.id.map_menu_nav_car:
                        requestRoute(lat, lon, "driving-car");
                        result = true;
                        break;
                    case R.id.map_menu_nav_mtb:
                        requestRoute(lat, lon, "cycling-mountain");
                        result = true;
                        break;
                    case R.id.map_menu_nav_roadbike:
                        requestRoute(lat, lon, "cycling-road");
                        result = true;
                        break;
                    case R.id.map_menu_nav_bike:
                        requestRoute(lat, lon, "cycling-regular");
                        result = true;
                        break;
                    case R.id.map_menu_nav_foot_walk:
                        requestRoute(lat, lon, "foot-walking");
                        result = true;
                        break;
                    case R.id.map_menu_nav_foot_hike:
                        requestRoute(lat, lon, "foot-hiking");
                        result = true;
                        break;
                    default:
                        return result;
                }
            } catch (Exception e) {
                Log.d("GPSLoggerView", "", e);
            }
            return result;
        });

        //displaying the Popup Menu on the target view
        popupMenu.show();
    }

    /**
     * Returns the app-wide network flag, or false when there is no owner activity.
     */
    private boolean isOnline() {
        // if navi/get route is possible...
        if (_mcp != null) {
            GPSLoggerApp app = (GPSLoggerApp) _mcp.getApplication();
            return GPSLoggerApp.isNetworkAvailable;
        }
        return false;
    }

    /**
     * Requests a route from the current record to (lat, lon) with the given profile, and does
     * nothing without a current record. Any existing navigation path is reset first, and a
     * progress dialog is shown until the request succeeds or fails.
     */
    private void requestRoute(double lat, double lon, String carMode) {
        if (_logger._currentRecord != null) {

            if (_logger.getNavigationPath() != null) {
                _logger.resetNavPath();
            }


            if (_mcp != null) {

                _mcp.showProgress(_mcp.getString(R.string.map_navi_progress_title), _mcp.getString(R.string.map_navi_progress_msg), null);

            }

            // On success the returned path becomes the navigation path; both outcomes hide the
            // progress dialog.
            ORSGateway.requestNavigationPath(carMode,
                    path -> { // SUCCESS
                        _logger.setNavigationPath(path);
                        if (_mcp != null) {
                            _mcp.hideProgress();
                        }
                    }, () -> { // ERROR
                        if (_mcp != null) {
                            _mcp.hideProgress();
                        }
                    }, _logger._currentRecord.getLatitude(), // startPos_lat,
                    _logger._currentRecord.getLongitude(), // startPos_lng,
                    lat, lon);
        }
    }

}
