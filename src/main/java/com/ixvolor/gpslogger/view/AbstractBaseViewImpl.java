/*
 * Supplies the shared state and drawing routines of the logger's views: data bounds, view size and
 * center, colors read from preferences, and a cache of fitted fonts, plus helpers for markers,
 * waypoint labels, navigation text, gear bars and text fitting that concrete views reuse.
 * doPaintView fills the background, calls the paintFirst hook, picks what to draw from the view's
 * runtime type and the logger's current data, and ends with paintLast, which draws the borders.
 * Subclasses supply zoom handling, bounds computation (setMinMaxInt, updateFactors) and the actual
 * path and record rendering. Construction runs init, which calls initColorsAndFonts and reInit;
 * reInit, resizeView and initColorsAndFonts each replace the font cache, so fonts are refitted
 * after a size or settings change. Helpers draw with the shared primaryPaint and secondaryPaint,
 * and several save and put back stroke width, color or style around their drawing.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.projection.UTMProjection;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.util.HashMap;

import static android.graphics.Paint.Style.FILL_AND_STROKE;

/*
 * AbstractBaseViewImpl provides absolute minimum of methods/members
 * shared by all available view types.
 */

public abstract class AbstractBaseViewImpl extends GPSLoggerView implements AbstractBaseView {
    /**
     * Static, so every instance shares it; any instance's resetPreferencesInt replaces it, and
     * paintNavInfo formats speeds and distances through it.
     */
    protected static Localizer _p_loc;
    /**
     * Static cache of negative font ascents keyed by text size and typeface style, filled by
     * getAdvanceIntXD1 and shared by all views; the shown code never removes entries.
     */
    private static HashMap<String, Float> iNegativeFmAscentByPaintCache = new HashMap<String, Float>();
    /**
     * Half of MARGIN; used as the gap between a text baseline and the top or bottom edge of the
     * view.
     */
    protected final float HMARGIN;
    /**
     * Data bounds; clearMinMaxDimensions sets max to negative and min to positive infinity, so any
     * finite value compares as both a new minimum and a new maximum.
     */
    public double _xMax;
    public double _xMin;
    public double _yMax;
    public double _yMin;
    /**
     * Path color stored as opaque RGB, with its alpha kept apart in _p_pathColorAlpha;
     * resetPreferencesInt fills both from one stored color.
     */
    protected int _p_pathColor;
    protected int _p_pathColorAlpha;
    protected int _p_navPathColor;
    protected int _p_navPathColorAlpha;
    protected int _p_recordColor;
    protected int _p_maxhr;
    protected int _p_mapOpacity;
    protected int _p_mapOpacity2;
    protected int _p_backPathOpacity;
    protected boolean _p_doubleMapSize;
    protected boolean _p_centerMapWhileLogging;
    protected boolean _p_rotateMap;
    protected boolean _p_renderBTLE;
    protected boolean _p_renderNavi;
    protected double _dimXOffset;
    protected double _dimYOffset;
    protected double _xFactor;
    protected double _yFactor;
    /**
     * Set once in the constructor from getPixel(10); layout offsets, font widths, the no-data box
     * and the gear bars all derive from it.
     */
    protected float MARGIN;
    protected boolean _p_renderPauseInfo;
    protected boolean _p_hrInPercent;
    protected boolean _p_inclAltInNavDistCalc;
    float _xRangeInPixel;
    float _yRangeInPixel;
    protected float _xCenter;
    protected float _yCenter;
    /**
     * Fitted fonts by key, filled only by getFont with a non-null key; reInit, resizeView and
     * initColorsAndFonts each replace it with an empty map.
     */
    protected HashMap<String, FontPaintWithDimension> fontMap;
    protected float _displayXOffset;
    protected float _displayYOffset;
    /**
     * In thumbnail mode drawLine does not double stroke widths, and navigation paths keep the
     * starting width of 20.
     */
    protected boolean isThubnailRenderMode;
    protected Formatter _formatter;
    protected String loadPathOrLocText;
    protected boolean _p_rotateMapForce;
    /**
     * Set true in the constructor and again in resetPreferencesInt; while it holds, drawLine
     * doubles stroke widths outside thumbnail mode.
     */
    protected boolean _p_enlarge;
    protected Preferences _prefs;
    protected boolean _p_displayWpNames;
    protected String noPathText;
    protected String openMenuText;
    protected String noDataText;

    /**
     * Starting values are set before init(), which already calls overridden methods
     * (initColorsAndFonts, setZoom, getMaxZoom, updateFactors); in Java those overrides run before
     * the subclass's own field initializers, so they must cope with unset subclass fields. The
     * display texts are read from resources only after init().
     */
    public AbstractBaseViewImpl(Context context, AttributeSet attrs, int defStyle, boolean pRotateMapForce) {
        super(context, attrs, defStyle);
        MARGIN = getPixel(10);
        HMARGIN = MARGIN / 2;
        _xFactor = Double.NaN;
        _yFactor = Double.NaN;
        _xRangeInPixel = 0;
        _yRangeInPixel = 0;
        _xMax = Double.NEGATIVE_INFINITY;
        _xMin = Double.POSITIVE_INFINITY;
        _yMax = Double.NEGATIVE_INFINITY;
        _yMin = Double.POSITIVE_INFINITY;
        _xCenter = 0f;
        _yCenter = 0f;
        fontMap = new HashMap<String, FontPaintWithDimension>();
        isThubnailRenderMode = false;
        _formatter = Formatter.getInstance();
        loadPathOrLocText = null;
        _p_rotateMapForce = false;
        _p_enlarge = true;
        _prefs = Preferences.getInstance();

        _p_rotateMapForce = pRotateMapForce;
        init();
        noPathText = context.getString(R.string.noPath);
        openMenuText = context.getString(R.string.openMenu);
        noDataText = context.getString(R.string.noData);
        loadPathOrLocText = context.getString(R.string.loadPathOrLoc);
    }

    /**
     * Delegates with pRotateMapForce false, so marker rotation then depends only on the rotate
     * preference, as checked in drawMarker.
     */
    public AbstractBaseViewImpl(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }

    /**
     * Runs once from the constructor: the font cache is reset first, then size, zoom and bounds.
     */
    private void init() {
        initColorsAndFonts(false);
        reInit();
    }

    /**
     * Resets zoom to the maximum and rereads the size from the View. During construction the view
     * is not laid out yet, so getWidth and getHeight return 0 and the centers start at 0 until
     * resizeView supplies real sizes. Bounds are cleared before updateFactors runs with force
     * true.
     */
    @Override
    public void reInit() {
        clearMinMaxDimensions();
        setZoom(getMaxZoom());
        _width = getWidth();
        _height = getHeight();
        _xCenter = _width / 2f;
        _yCenter = _height / 2f;
        fontMap = new HashMap<String, FontPaintWithDimension>();
        clearMinMaxDimensions();
        updateFactors(_logger.getPath(), true, true);
    }

    /**
     * Only ToD-axis and time-axis multi views react; for any other view type a change of the data
     * range is ignored. Unlike reInit, zoom and size are kept and force is false.
     */
    @Override
    public void reInitCauseOfMinMaxChange() {
        if (!(this instanceof AbstractToDAxisView) && !(this instanceof AbstractTimeAxisMultiView)) {
            return;
        }
        clearMinMaxDimensions();
        updateFactors(_logger.getPath(), false, true);
    }

    /**
     * Takes the new size directly, e.g. 1080 by 600 gives centers 540 and 300. Fitted fonts depend
     * on the width, so the cache is dropped and the bounds are recomputed for the new size.
     */
    @Override
    public void resizeView(int w, int h) {
        _width = w;
        _height = h;
        _xCenter = _width / 2f;
        _yCenter = _height / 2f;

        fontMap = new HashMap<String, FontPaintWithDimension>();
        clearMinMaxDimensions();
        updateFactors(_logger.getPath(), false, true);
    }

    /**
     * Does nothing when _mcp is null; otherwise it logs info under the view's tag and hands r to
     * _mcp.runOnUiThread.
     */
    public void runOnUiThread(Runnable r, String info) {
        if (_mcp != null) {
            Log.d("GPSLoggerView", info);
            _mcp.runOnUiThread(r);
        }
    }

    /**
     * Afterwards min is greater than max on both axes, which is how an empty range looks until a
     * path is measured.
     */
    protected void clearMinMaxDimensions() {
        _xMax = Double.NEGATIVE_INFINITY;
        _xMin = Double.POSITIVE_INFINITY;
        _yMax = Double.NEGATIVE_INFINITY;
        _yMin = Double.POSITIVE_INFINITY;
    }

    /**
     * The given path always counts; navigation and extra paths are added only when withExtraPaths
     * is set and the view is not a ToD-axis view. Nothing is cleared here, so callers clear first,
     * and each path goes to setMinMaxInt against the same bounds fields.
     */
    protected void updateMinMax(Path pPath, boolean withExtraPaths) {
        setMinMaxInt(pPath);
        if (withExtraPaths && !(this instanceof AbstractToDAxisView)) {
            Path nPath = _logger.getNavigationPath();
            if (nPath != null) {
                setMinMaxInt(nPath);
            }
            Path[] pa = _logger.getExtraPathArray();
            if (pa != null && pa.length > 0) {
                for (int ii = 0; ii < pa.length; ii++) {
                    setMinMaxInt(pa[ii]);
                }
            }
        }
    }

    /**
     * Rereads every view preference and sets _needRefreshCauseOfPrefChanges.
     * initColorsAndFonts(true) empties the font cache so fonts follow the new settings.
     */
    protected void resetPreferencesInt() {
        if (_prefs == null) {
            _prefs = Preferences.getInstance();
        }
        _p_loc = _prefs.getLocalizer();
        _p_displayWpNames = _prefs.getBoolean(R.string.PKEY_DISPLAY_WAYPOINTNAMES, R.string.DVAL_DISPLAY_WAYPOINTNAMES);
        _p_renderPauseInfo = _prefs.getBoolean(R.string.PKEY_DISPLAY_PAUSEINFO, R.string.DVAL_DISPLAY_PAUSEINFO);
        _p_inclAltInNavDistCalc = _prefs.getBoolean(R.string.PKEY_INCLUDEALT, R.string.DVAL_INCLUDEALT);
        _p_doubleMapSize = _prefs.getBoolean(R.string.PKEY_MAPDOUBLESIZE, R.string.DVAL_MAPDOUBLESIZE);
        _p_centerMapWhileLogging = _prefs.getBoolean(R.string.PKEY_MAPCENTER, R.string.DVAL_MAPCENTER);
        _p_rotateMap = _prefs.getBoolean(R.string.PKEY_MAPROTATE, R.string.DVAL_MAPROTATE);
        _p_renderBTLE = _prefs.getBoolean(R.string.PKEY_MAPRENDERBTLE, R.string.DVAL_MAPRENDERBTLE);
        _p_mapOpacity = _prefs.getMapOpacityDay();
        _p_mapOpacity2 = _prefs.getMapOpacityNight();
        _p_renderNavi = _prefs.getBoolean(R.string.PKEY_MAPSHOWNAVIPATH, R.string.DVAL_MAPSHOWNAVIPATH);
        initColorsAndFonts(true);
        _p_recordColor = _prefs.getInt(R.string.PKEY_COLORRECORD);
        // -1 means no stored color, so the default resource string is parsed instead. An opaque
        // white stored value also equals -1 as an int and therefore takes the default as well.
        if (_p_recordColor == -1)
            _p_recordColor = Color.parseColor(mContext.getString(R.string.DVAL_COLORRECORD));

        int pc = _prefs.getInt(R.string.PKEY_COLORPATH);
        if (pc == -1) {
            pc = Color.parseColor(mContext.getString(R.string.DVAL_COLORPATH));
        }
        // Alpha and color are split apart: a stored 0x80FF0000 gives alpha 128 and the opaque
        // color 0xFFFF0000.
        _p_pathColorAlpha = Color.alpha(pc);
        _p_pathColor = Color.rgb(Color.red(pc), Color.green(pc), Color.blue(pc));

        pc = _prefs.getInt(R.string.PKEY_COLORNAVI);
        if (pc == -1) {
            pc = Color.parseColor(mContext.getString(R.string.DVAL_COLORNAVI));
        }
        _p_navPathColorAlpha = Color.alpha(pc);
        _p_navPathColor = Color.rgb(Color.red(pc), Color.green(pc), Color.blue(pc));
        _p_backPathOpacity = _prefs.getBackPathOpacity();
        _p_enlarge = true;
        _p_hrInPercent = _prefs.getBooleanFromProfile(R.string.PKEY_STATUS16_HRINPERCENT, R.string.DVAL_STATUS16_HRINPERCENT);
        _p_maxhr = _prefs.getIntFromProfile(R.string.PKEY_MAXHR, R.string.DVAL_MAXHR);
        _needRefreshCauseOfPrefChanges = true;
    }

    /**
     * The base version only discards cached fonts; the reInit flag is not used here.
     */
    @Override
    public void initColorsAndFonts(boolean reInit) {
        fontMap = new HashMap<String, FontPaintWithDimension>();
    }

    @Override
    public boolean IsSupportEnsureVisibility() {
        return supportEnsureVisibility;
    }

    /**
     * reInit passes force true; reInitCauseOfMinMaxChange and resizeView pass false. All three
     * clear the bounds first and pass zoomLevelChanged true.
     */
    protected abstract void updateFactors(Path path, boolean force, boolean zoomLevelChanged);

    @Override
    public abstract void setZoom(int pZoomInPercent);

    /**
     * Called by updateMinMax once per path, each call working on the shared bounds fields.
     */
    protected abstract void setMinMaxInt(Path path);

    @Override
    public abstract int getZoom();

    protected abstract int getMaxZoom();

    protected abstract int getMinZoom();

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public abstract void zoomIn();

    public abstract void zoomInTouch();

    @Override
    public abstract void zoomOut();

    public abstract void zoomOutTouch();

    @Override
    public abstract void ensureVisible();

    // PAINT METHODS

    protected void paintFirst(Canvas canvas) {
    }

    /**
     * Draws divider lines in deviderColor with the default stroke width; only the stroke width is
     * put back, the color stays set. bw is 0, so every line lies on a view edge.
     */
    protected void drawBorders(Canvas canvas, boolean withInside) {
        float oldsw = primaryPaint.getStrokeWidth();
        primaryPaint.setColor(deviderColor);
        primaryPaint.setStrokeWidth(defStrokeWitdh);
        int bw = 0;

        // Index 0 gets top and bottom lines. Index 2 gets the top line only in landscape while sub
        // view 1 is hidden, and the left line whenever sub view 1 is visible or the device is not
        // in portrait. Index 1 gets top and left lines in landscape only. Every non-zero index
        // gets the bottom line.
        if (_mainOrSubIdx == 0) {
            canvas.drawLine(0, 0, _width, 0, primaryPaint);
            canvas.drawLine(0, _height - bw, _width - bw, _height - bw, primaryPaint);
        } else {
            if (_mainOrSubIdx == 2) {

                if (!_mcp.mSubView1Visible && _mcp.mLastDeviceOrient == Configuration.ORIENTATION_LANDSCAPE) {
                    canvas.drawLine(0, 0, _width - bw, 0, primaryPaint);
                }
                if (_mcp.mSubView1Visible || (_mcp.mLastDeviceOrient != Configuration.ORIENTATION_PORTRAIT)) {
                    canvas.drawLine(bw, 0, 0, _height - bw, primaryPaint);
                }

            }
            if (_mainOrSubIdx == 1) {

                if (_mcp.mLastDeviceOrient == Configuration.ORIENTATION_LANDSCAPE) {
                    canvas.drawLine(0, 0, _width - bw, 0, primaryPaint);
                    canvas.drawLine(bw, 0, 0, _height - bw, primaryPaint);
                }

            }
            canvas.drawLine(0, _height - bw, _width - bw, _height - bw, primaryPaint);
        }
        primaryPaint.setStrokeWidth(oldsw);
    }

    /**
     * Paints in a fixed order: background rectangle, paintFirst, content, paintLast. Any Throwable
     * is logged and not passed on, so an error skips the rest of the frame, including the borders
     * drawn by paintLast.
     */
    @Override
    protected void doPaintView(Canvas canvas) {
        try {
            primaryPaint.setStrokeWidth(defStrokeWitdh);
            primaryPaint.setStyle(FILL_AND_STROKE);
            primaryPaint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(0, 0, _width, _height, primaryPaint);
            primaryPaint.setStyle(Style.STROKE);

            paintFirst(canvas);

            // The order of the type tests matters: text and course views always show a record; any
            // other view that has a current, background or navigation path goes to paintPath, so
            // the sensor branches below are reached only when no path is loaded.
            if ((this instanceof AbstractTextView) || (this instanceof AbstractCourseView)) {
                if (_logger._currentRecord != null) {
                    paintRecord(canvas, _logger._currentRecord, _logger.getPath());
                } else if (_logger._youngestRecord != null) {
                    paintRecord(canvas, _logger._youngestRecord, _logger.getPath());
                } else {
                    paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
                }
            } else if (_logger.getPath() != null || _logger.getBackgoundPathCount() > 0 || _logger.getNavigationPath() != null) {
                paintPath(canvas);
            } else if (this instanceof OpenMapDataPanel) {
                if (_logger._currentRecord != null) {
                    paintRecord(canvas, _logger._currentRecord, null);
                }
            } else if (this instanceof HRView) {
                if (_logger._currentHR != null) {
                    paintRecord(canvas, _logger._currentHR, null);
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else if (this instanceof CADView) {
                if (_logger._currentCAD != null) {
                    paintRecord(canvas, _logger._currentCAD, null);
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else if (this instanceof POWView) {
                // Up to three power entries, index 0 to 2, are checked; each whose pow is not -1
                // is painted, and only when none is painted does the no-data box appear.
                if (_logger._currentPOWs != null) {
                    int anz = _logger._currentPOWs.length;
                    boolean za = true;
                    if (anz > 0 && _logger._currentPOWs[0].pow != -1) {
                        paintRecord(canvas, _logger._currentPOWs[0], null);
                        za = false;
                    }
                    if (anz > 1 && _logger._currentPOWs[1].pow != -1) {
                        paintRecord(canvas, _logger._currentPOWs[1], null);
                        za = false;
                    }
                    if (anz > 2 && _logger._currentPOWs[2].pow != -1) {
                        paintRecord(canvas, _logger._currentPOWs[2], null);
                        za = false;
                    }
                    if (za) {
                        paintNoDataInfo(canvas, noPathText, openMenuText);
                    }
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else if (this instanceof GearView) {
                if (_logger._currentGEAR != null) {
                    paintRecord(canvas, _logger._currentGEAR, null);
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else if (this instanceof PSIView) {
                if (_logger._currentPSI != null) {
                    paintRecord(canvas, _logger._currentPSI, null);
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else if (this instanceof BtLeUUIDView) {
                if (_logger._currentBtLeUUID != null) {
                    paintRecord(canvas, _logger._currentBtLeUUID, null);
                } else {
                    paintNoDataInfo(canvas, noPathText, openMenuText);
                }
            } else {
                paintNoDataInfo(canvas, noPathText, openMenuText);
            }

            paintLast(canvas);

        } catch (Throwable f) {
            Log.e("GPSLoggerView", "doPaintView", f);
        }
    }

    /**
     * Draws two centered lines in a half-transparent rounded box a third of the way down. The
     * paints start at statusFSize and 70% of it and shrink until the wider text plus 12 fits
     * within _width less four margins; with _width 400 and MARGIN 10 the limit is 360.
     */
    protected void paintNoDataInfo(Canvas canvas, String mainText, String aText) {
        float fsize2 = statusFSize * 0.7f;
        primaryPaint.setStrokeWidth(defStrokeWitdh);
        primaryPaint.setTextSize(statusFSize);
        primaryPaint.setTypeface(regularTypeface);
        secondaryPaint.setStrokeWidth(defStrokeWitdh);
        secondaryPaint.setTextSize(fsize2);
        secondaryPaint.setTypeface(regularTypeface);

        float ha2 = getAdvanceIntXD0(primaryPaint, mainText);
        // The ascents are taken here at the starting sizes; they later set the box height and the
        // baselines.
        float ha3 = getAdvanceIntXD1(primaryPaint);
        float ha4 = getAdvanceIntXD0(secondaryPaint, aText);
        float ha5 = getAdvanceIntXD1(secondaryPaint);

        float neededFontSize = Math.max(ha2, ha4) + 6;
        float maxAvailableFontSize = _width - MARGIN * 4;

        // Each pass lowers by 0.5 only the paint whose text is still too wide; the loop ends once
        // both fit or the main size falls below 3.
        while (neededFontSize > maxAvailableFontSize) {
            if (getAdvanceIntXD0(primaryPaint, mainText) + 12f > maxAvailableFontSize) {
                primaryPaint.setTextSize(primaryPaint.getTextSize() - 0.5f);
            }
            if (getAdvanceIntXD0(secondaryPaint, aText) + 12f > maxAvailableFontSize) {
                secondaryPaint.setTextSize(secondaryPaint.getTextSize() - 0.5f);
            }
            neededFontSize = Math.max(getAdvanceIntXD0(primaryPaint, mainText), getAdvanceIntXD0(secondaryPaint, aText)) + 12f;
            if (primaryPaint.getTextSize() < 3) {
                break;
            }
        }

        ha2 = getAdvanceIntXD0(primaryPaint, mainText);
        float ha6 = getAdvanceIntXD0(secondaryPaint, aText);

        // Each line is centered on its own width, while the box follows the wider one: its left
        // edge is half the width less half of neededFontSize less 6, and it is neededFontSize plus
        // 12 wide.
        float sx2 = _width / 2f - ha2 / 2;
        float sx3 = _width / 2f - ha6 / 2;

        float ga3 = (neededFontSize) + 12f;
        float ga2 = _width / 2f - neededFontSize / 2 - 6;
        // The box top is a third of the height; its bottom adds both ascents and 12, and the
        // baselines sit 3 and 6 below the summed ascents.
        float gy2 = _height / 3f;
        float gx2 = ga2 + ga3;
        float sy2 = gy2 + ha3;
        float sy3 = sy2 + ha5;
        float gy3 = sy3 + 12f;

        // The box is filled in the background color and then outlined in the foreground color,
        // both at alpha 128; the outline's stroke width of 2 is put back afterwards.
        primaryPaint.setColor(BACKGROUND_COLOR);
        primaryPaint.setStyle(FILL_AND_STROKE);
        primaryPaint.setAlpha(128);
        canvas.drawRoundRect(new RectF(ga2, gy2, gx2, gy3), 10, 10, primaryPaint);
        float oldSa2 = primaryPaint.getStrokeWidth();
        primaryPaint.setStrokeWidth(2f);
        primaryPaint.setStyle(Style.STROKE);

        primaryPaint.setColor(FORGROUND_COLOR);
        secondaryPaint.setColor(FORGROUND_COLOR);
        primaryPaint.setAlpha(128);
        secondaryPaint.setAlpha(128);
        canvas.drawRoundRect(new RectF(ga2, gy2, gx2, gy3), 10, 10, primaryPaint);
        primaryPaint.setStrokeWidth(oldSa2);
        primaryPaint.setStyle(FILL_AND_STROKE);
        secondaryPaint.setStyle(FILL_AND_STROKE);
        primaryPaint.setAlpha(128);
        secondaryPaint.setAlpha(128);
        canvas.drawText(mainText, sx2, sy2 + 3, primaryPaint);
        canvas.drawText(aText, sx3, sy3 + 6, secondaryPaint);
        primaryPaint.setStyle(Style.STROKE);
        secondaryPaint.setStyle(Style.STROKE);
    }

    /**
     * Draws layers bottom to top: background paths, the navigation path with an optional secondary
     * one, the current path, then one record overlay or the no-data box.
     */
    protected void paintPath(Canvas canvas) {
        Path _path = _logger.getPath();
        Path navPath = _logger.getNavigationPath();
        int bpc = _logger.getBackgoundPathCount();
        if (bpc > 0) {
            // Background paths get successive gray levels. In day mode they are 160, 192, 224,
            // then stay at 255. In night mode each step subtracts 32 instead, stopping at 0.
            int gl = 128;
            for (int ii = 0; ii < bpc; ii++) {
                Path currentBP = _logger.getBackgroundPath(ii);
                if (!ColorFactory.isNightMode()) {
                    gl = (gl + 32);
                } else {
                    gl = (gl - 32);
                }
                gl = Math.max(0, Math.min(255, gl));
                paintPath(canvas, currentBP, Color.rgb(gl, gl, gl), _p_backPathOpacity, 1);
            }
        }

        if (_p_renderNavi) {
            if (navPath != null) {
                paintPath(canvas, navPath, _p_navPathColor, _p_navPathColorAlpha, 2);
                // The secondary navigation path takes the inverted nav color: ~ flips every bit
                // including alpha, so the channels are rebuilt as opaque RGB, and blue 0x0000FF
                // becomes yellow 0xFFFF00.
                if (_logger._navPathSecondary != null) {
                    int invertedColor = ~_p_navPathColor;
                    int rgb = Color.rgb(Color.red(invertedColor), Color.green(invertedColor), Color.blue(invertedColor));
                    paintPath(canvas, _logger._navPathSecondary, rgb, _p_navPathColorAlpha, 2);
                }
            }
        }

        if (_path != null) {
            // The current path is passed as LINK_COLOR with type 0; drawLine uses that color to
            // pick the paused or normal link color for each segment.
            paintPath(canvas, _path, LINK_COLOR, 0, 0);
        }


        // za stays true until something is painted. Sensor views need a valid value, -1 marking a
        // missing HR, cadence or power; power entry i is shown only if the path reports more than
        // i power values. When an HR, cadence or other sensor view has no value, the chain reaches
        // the last branch and the current record is painted with the path instead; a power view
        // with a non-null array stops in its own branch.
        boolean za = true;
        if (this instanceof HRView && _logger._currentHR != null && _logger._currentHR.hr != -1) {
            paintRecord(canvas, _logger._currentHR, null);
            za = false;
        } else if (this instanceof CADView && _logger._currentCAD != null && _logger._currentCAD.cad != -1) {
            paintRecord(canvas, _logger._currentCAD, null);
            za = false;
        } else if (this instanceof POWView && _logger._currentPOWs != null) {
            int anz = _logger._currentPOWs.length;
            if (_path != null && _path.availPowerValueCount > 0 && anz > 0 && _logger._currentPOWs[0] != null && _logger._currentPOWs[0].pow != -1) {
                paintRecord(canvas, _logger._currentPOWs[0], null);
                za = false;
            }
            if (_path != null && _path.availPowerValueCount > 1 && anz > 1 && _logger._currentPOWs[1] != null && _logger._currentPOWs[1].pow != -1) {
                paintRecord(canvas, _logger._currentPOWs[1], null);
                za = false;
            }
            if (_path != null && _path.availPowerValueCount > 2 && anz > 2 && _logger._currentPOWs[2] != null && _logger._currentPOWs[2].pow != -1) {
                paintRecord(canvas, _logger._currentPOWs[2], null);
                za = false;
            }
        } else if (this instanceof GearView && _logger._currentGEAR != null) {
            paintRecord(canvas, _logger._currentGEAR, null);
            za = false;
        } else if (this instanceof PSIView && _logger._currentPSI != null) {
            paintRecord(canvas, _logger._currentPSI, null);
            za = false;
        } else if (this instanceof BtLeUUIDView && _logger._currentBtLeUUID != null) {
            paintRecord(canvas, _logger._currentBtLeUUID, null);
            za = false;
        } else if (_logger._currentRecord != null) {
            paintRecord(canvas, _logger._currentRecord, _path);
            za = false;
        }
        if (za) {
            paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
        }
    }

    /**
     * pType selects the stroke rules in drawLine: 0 current path, 1 background path, 2 or 3
     * navigation path.
     */
    protected abstract void paintPath(Canvas canvas, Path pPath, int pathColor, int alpha, int pType);

    protected abstract void paintRecord(Canvas canvas, BaseRec cr, Path pathOrNull);

    protected abstract void paintDimensions(Canvas canvas, Record record);

    /**
     * Borders are drawn last so they lie above all content.
     */
    protected void paintLast(Canvas canvas) {
        drawBorders(canvas, false);
    }

    /**
     * Draws one segment with a width chosen by view type and pType; nothing is drawn when either
     * record is null. Only color and stroke width are put back, so a round cap and join, once set,
     * stay on primaryPaint.
     */
    protected void drawLine(Canvas canvas, BaseRec r1, float sx1, float sy1, BaseRec r2, float sx2, float sy2, boolean isPausedPath,
                            int pathColor, int pType) {
        if (r1 == null || r2 == null) {
            return;
        }
        int oldColor = primaryPaint.getColor();
        float oldsw = primaryPaint.getStrokeWidth();
        float sw2 = 20;
        boolean isOpenMapDataPanel = (this instanceof OpenMapDataPanel);

        // LINK_COLOR marks the current path: its segments get PAUSED_LINK_COLOR when paused, and
        // any other color passes through unchanged.
        if (LINK_COLOR == pathColor) {
            if (isPausedPath) {
                pathColor = PAUSED_LINK_COLOR;
            } else {
                pathColor = LINK_COLOR;
            }
        }

        // Map data panels scale width with zoom and choose their own colors: zoom 10 gives 6 for
        // the current path, 12 for background paths and 18 for navigation, background paths always
        // gray. Navigation in thumbnail mode keeps width 20 in the nav preference color.
        if (isOpenMapDataPanel) {
            if (pType == 0) {// rendering current path
                sw2 = (float) (getZoom() * 0.6d);
                primaryPaint.setColor(_p_pathColor);
            } else if (pType == 1) {// rendering bg path
                sw2 = (float) (getZoom() * 1.2d);
                primaryPaint.setColor(Color.GRAY);
            } else if ((pType == 2) || (pType == 3)) {// rendering nav path
                if (isThubnailRenderMode) {
                    primaryPaint.setColor(_p_navPathColor);
                } else {
                    sw2 = (float) (getZoom() * 1.8d);
                    primaryPaint.setColor(pathColor);
                }
            } else {
                sw2 = (float) (getZoom() * 0.6d);
            }
        } else {
            primaryPaint.setColor(pathColor);
            // PathPanel uses smaller zoom factors, so zoom 10 gives 3, 7.5 and 15; other views use
            // fixed widths of 1.25, 3 and 5, and 1 for any other type.
            if (this instanceof PathPanel) {
                if (pType == 0) {// rendering current path
                    sw2 = (float) (getZoom() * 0.3d);
                } else if (pType == 1) {// rendering bg path
                    sw2 = (float) (getZoom() * 0.75d);
                } else if ((pType == 2) || (pType == 3)) {// rendering nav path
                    if (!isThubnailRenderMode) {
                        sw2 = (float) (getZoom() * 1.5d);
                    }
                } else {
                    sw2 = 1f;
                }
            } else {
                if (pType == 0) {// rendering current path
                    sw2 = 1.25f;
                } else if (pType == 1) {// rendering bg path
                    sw2 = 3f;
                } else if ((pType == 2) || (pType == 3)) {// rendering nav path
                    sw2 = 5f;
                } else {
                    sw2 = 1f;
                }
            }
        }

        // With enlargement on and outside thumbnail mode every width is doubled, so a fixed 1.25
        // becomes 2.5 and passes the round-cap threshold of 2.
        if (_p_enlarge && !isThubnailRenderMode) {
            sw2 *= 2;
        }

        if (sw2 > 2) {
            primaryPaint.setStrokeCap(Paint.Cap.ROUND);
            primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        }
        primaryPaint.setStrokeWidth(sw2);
        canvas.drawLine(sx1, sy1, sx2, sy2, primaryPaint);
        primaryPaint.setColor(oldColor);
        primaryPaint.setStrokeWidth(oldsw);
    }

    /**
     * Chooses a marker or label from the record's name. Turn-info markers, lat/lon placement of
     * offset markers, lost-signal markers, climb markers and UUID badges need an AbstractMapPanel;
     * pause markers and plain labels are drawn on any view.
     */
    protected void drawName(Canvas canvas, Record pR, float ox, float oy, int pathColor, int currentUUIDIndex) {
        boolean isOpenMapDataPanel = (this instanceof AbstractMapPanel);
        Drawable drawable;
        if (pR != null) {
            String name = pR.getName();
            if (name != null) {
                if (name.startsWith("@TI_")) {// render Turninfo
                    if (isOpenMapDataPanel) {
                        drawable = TurnInfo.getDrawable(ColorFactory.rCache, name);
                        if (drawable != null) {
                            drawMarker(drawable, canvas, ox, oy, -1);
                        }
                    }
                } else if (name.startsWith("OFFM@")) {// render Offmarker
                    try {
                        String[] splitA = name.split("@");
                        double xtmp = ox;
                        double ytmp = oy;
                        if (isOpenMapDataPanel) {
                            double lat = Double.parseDouble(splitA[1]);
                            double lon = Double.parseDouble(splitA[2]);
                            AbstractMapPanel.XYPoint xyPoint = ((AbstractMapPanel) this).getNewXYPoint();
                            ((AbstractMapPanel) this).convertWorldToField(lon, lat, xyPoint);
                            xtmp = xyPoint.x;
                            ytmp = xyPoint.y;
                        }
                        drawName(canvas, splitA[3], (float) xtmp, (float) ytmp, pathColor, false);
                    } catch (Exception e) {
                    }
                } else if ("GPS-SIGNAL VERLOREN".equals(name) || "GPS-SIGNAL WAS LOST".equals(name)) {
                    if (isOpenMapDataPanel) {
                        drawable = TurnInfo.getDrawable(ColorFactory.rCache, R.drawable.no_gps);
                        if (drawable != null) {
                            drawMarker(drawable, canvas, ox, oy, -1);
                        }
                    }
                } else {
                    // Matched case-insensitively; unlike the cases above, the pause marker is not
                    // limited to map panels.
                    if ("paused".equalsIgnoreCase(name)) {
                        drawable = TurnInfo.getDrawable(ColorFactory.rCache, R.drawable.pause_marker2);
                        if (drawable != null) {
                            drawMarker(drawable, canvas, ox, oy, -1);
                        }
                    } else {
                        drawName(canvas, name, ox, oy, pathColor, false);
                    }
                }
            } else if (isOpenMapDataPanel && pR.hasClimbStartOrEndSet()) {// render climb start/end
                drawable = TurnInfo.getDrawable(ColorFactory.rCache, pR.isClimbStart());
                if (drawable != null) {
                    drawMarker(drawable, canvas, ox, oy, -1);
                }
            }
        } else if (currentUUIDIndex > -1 && isOpenMapDataPanel) {
            drawable = TurnInfo.getUUIDDrawable(ColorFactory.rCache);
            if (drawable != null) {
                drawMarker(drawable, canvas, ox, oy, currentUUIDIndex);
            }
        }
    }

    /**
     * Rotates the marker about its anchor by the current record's relative heading when rotation
     * is on (preference or forced), the view is an OpenMapDataPanel, and either
     * _mcp._navCurrentIndex is non-zero or the navigation path has turn-by-turn info. No current
     * record or a NaN heading draws it unrotated; save and restore keep the rotation from reaching
     * later drawing.
     */
    protected void drawMarker(Drawable drawable, Canvas canvas, float ox, float oy, int count) {
        boolean b = (_p_rotateMap || _p_rotateMapForce) && (this instanceof OpenMapDataPanel) && ((_mcp != null && _mcp._navCurrentIndex != 0) || (_logger.getNavigationPath() != null && _logger.getNavigationPath().hasTurnByTurnNavInfo()));

        Record currentRecord = _logger._currentRecord;
        if (b && currentRecord != null) {
            float oHeading = currentRecord.getRelHeading();
            if (!Float.isNaN(oHeading)) {
                canvas.save();
                canvas.rotate(oHeading, ox, oy);
                drawMarkerInt(drawable, canvas, ox, oy, true, count);
                canvas.restore();
                return;
            }
        }
        drawMarkerInt(drawable, canvas, ox, oy, true, count);
    }

    /**
     * Draws the drawable in a rounded frame with an arrow down to (ox, oy), or at a fixed inset
     * when renderPointFromAbove is false. Sizes scale by zoom times 0.035: a 48-pixel icon at zoom
     * 100 becomes 168 and spacings of 2 become 7 before getPixel, while double map size first
     * doubles the icon and uses spacings 5 and 4.
     */
    public void drawMarkerInt(Drawable drawable, Canvas canvas, float ox, float oy, boolean renderPointFromAbove, int pCount) {
        float drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();
        float borderSpace;
        float frameSpace;
        if (_p_doubleMapSize) {
            drawableWidth *= 2;
            drawableHeight *= 2;
            frameSpace = 5;
            borderSpace = 4;
        } else {
            frameSpace = 2;
            borderSpace = 2;
        }

        drawableWidth = drawableWidth * getZoom() * 0.035f;
        drawableHeight = drawableHeight * getZoom() * 0.035f;

        frameSpace = frameSpace * getZoom() * 0.035f;
        borderSpace = borderSpace * getZoom() * 0.035f;

        float roundRadius = getPixel(frameSpace);
        float frameHeight = getPixel(frameSpace * 2);
        float arrowHeight = getPixel(frameSpace * 4);
        float strok = getPixel(borderSpace);

        int oldShaderColor = primaryPaint.getColor();
        Style oldStyle = primaryPaint.getStyle();
        int oldAlpha = primaryPaint.getAlpha();
        float postold = primaryPaint.getStrokeWidth();

        int x;
        int y;
        // From above, the icon's left edge is half its width left of ox and its bottom lies
        // arrowHeight above oy, leaving room for the arrow; otherwise it is placed arrowHeight in
        // from the top-left corner.
        if (renderPointFromAbove) {
            x = (int) (ox - drawableWidth / 2.0f);
            y = (int) (oy - drawableHeight - arrowHeight);
        } else {
            x = (int) arrowHeight;
            y = x;
        }

        primaryPaint.setStyle(Style.FILL_AND_STROKE);
        primaryPaint.setStrokeJoin(Join.ROUND);
        primaryPaint.setStrokeCap(Cap.ROUND);
        primaryPaint.setColor(BACKGROUND_COLOR);

        float testl = x;
        float testt = y;
        float r = testl + drawableWidth;
        float b = testt + drawableHeight;
        // bottom edge of the frame, also the base of the arrow
        float frameBottom = b + frameHeight;
        // The frame extends roundRadius to the left and above the icon and frameHeight to the
        // right and below it.
        RectF frame = new RectF(testl - roundRadius, testt - roundRadius, r + frameHeight, frameBottom);

        canvas.drawRoundRect(frame, roundRadius, roundRadius, primaryPaint);

        primaryPaint.setStyle(Style.STROKE);
        primaryPaint.setStrokeWidth(strok);
        primaryPaint.setColor(FORGROUND_COLOR);
        primaryPaint.setAlpha(255);
        canvas.drawRoundRect(frame, roundRadius, roundRadius, primaryPaint);

        if (renderPointFromAbove) {
            // The arrow is a triangle from a base two roundRadius wide, centered under the icon,
            // to the anchor point; it is filled in the background color and its two sides are then
            // stroked in the foreground color.
            android.graphics.Path path2 = new android.graphics.Path();
            path2.setFillType(android.graphics.Path.FillType.EVEN_ODD);
            float nn = testl + drawableWidth / 2.0f;
            float arrowRight = nn + roundRadius;
            path2.moveTo(arrowRight, frameBottom);
            path2.lineTo(ox, oy);
            float arrowLeft = nn - roundRadius;
            path2.lineTo(arrowLeft, frameBottom);
            path2.lineTo(arrowRight, frameBottom);
            path2.close();

            primaryPaint.setStyle(Style.FILL_AND_STROKE);
            primaryPaint.setColor(BACKGROUND_COLOR);
            canvas.drawPath(path2, primaryPaint);
            primaryPaint.setStyle(Style.STROKE);
            primaryPaint.setColor(FORGROUND_COLOR);
            // yes, two lines.
            canvas.drawLine(arrowRight, frameBottom, ox, oy, primaryPaint);
            canvas.drawLine(arrowLeft, frameBottom, ox, oy, primaryPaint);
        }

        // A positive count is drawn centered on the icon, starting at a text size equal to the
        // icon width and shrinking by 10% until it fits the width less stroke and frameHeight. A
        // layer at alpha 128 over the icon area is then opened and the icon moved 40% right and
        // down and shrunk to 80%, so it is clipped to that area and blended at half opacity over
        // the number.
        if (pCount > 0) {
            primaryPaint.setStyle(Style.FILL_AND_STROKE);
            primaryPaint.setTextSize((int) drawableWidth);
            primaryPaint.setColor(FORGROUND_COLOR);
            String txt = Integer.toString(pCount);
            float measureText = primaryPaint.measureText(txt);

            while (measureText > drawableWidth - strok - frameHeight) {
                primaryPaint.setTextSize(primaryPaint.getTextSize() * 0.9f);
                measureText = primaryPaint.measureText(txt);
            }
            float x1 = testl + drawableWidth / 2 - measureText / 2;
            float y1 = testt + drawableHeight / 2 - primaryPaint.ascent() / 2 - roundRadius;

            canvas.drawText(txt, x1, y1, primaryPaint);
            canvas.saveLayerAlpha(testl, testt, r, b, 128, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            x += (int) (drawableWidth * 0.4f);
            y += (int) (drawableHeight * 0.4f);
            drawableWidth = drawableWidth * 0.8f;
            drawableHeight = drawableHeight * 0.8f;
        }

        // Paint properties are put back before the drawable is drawn; the stroke join and cap set
        // above stay round.
        primaryPaint.setColor(oldShaderColor);
        primaryPaint.setStyle(oldStyle);
        primaryPaint.setAlpha(oldAlpha);
        primaryPaint.setStrokeWidth(postold);

        drawable.setBounds(x, y, (int) drawableWidth + x, (int) drawableHeight + y);
        drawable.draw(canvas);

        // Closes the layer opened for the count, which composites the icon at alpha 128.
        if (pCount > 0) {
            canvas.restore();
        }
    }

    /**
     * Draws a label only when waypoint names are enabled and the name is not empty. The text uses
     * a fresh copy of scaleFont in the foreground color, so pathColor only colors the dots. With
     * rechts the text starts getPixel(19) right of the point with its baseline half an ascent
     * below it; otherwise a radius-6 CURRENT_REC_COLOR dot marks the point and the text is
     * centered one ascent above it.
     */
    protected void drawName(Canvas canvas, String name, float ox, float oy, int pathColor, boolean rechts) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (!_p_displayWpNames) {
            return;
        }
        FontPaintWithDimension aPD = new FontPaintWithDimension(scaleFont);
        float advanceX = aPD.getAdvance(name);
        float oy2;
        float ox2;
        if (rechts) {
            primaryPaint.setColor(pathColor);
            ox2 = ox + getPixel(19);
            oy2 = oy + aPD.getHeight() / 2;
            canvas.drawText(name, ox2, oy2, aPD.basePaint);
        } else {
            ox2 = ox;
            oy2 = oy;
            primaryPaint.setColor(CURRENT_REC_COLOR);
            primaryPaint.setStyle(FILL_AND_STROKE);
            canvas.drawCircle(ox2, oy2, 6f, primaryPaint);
            primaryPaint.setStyle(Style.STROKE);
            primaryPaint.setColor(pathColor);
            ox2 = ox2 - advanceX / 2;
            oy2 = oy2 - aPD.getHeight();
            canvas.drawText(name, ox2, oy2, aPD.basePaint);
        }

        // Both branches leave primaryPaint in pathColor, so the closing radius-4 dot is drawn in
        // that color.
        primaryPaint.setStyle(FILL_AND_STROKE);
        canvas.drawCircle(ox, oy, 4f, primaryPaint);
        primaryPaint.setStyle(Style.STROKE);
    }

    /**
     * Marks a point through getPixel sizes: current records get a cross of half-size 14 with
     * circles of radius 11 and 18, others three rings of radius 4, 6 and 9. With right set, a
     * half-transparent background-colored copy is drawn first beneath as a halo. The inner fill
     * uses the record color by day and LINK_COLOR at night.
     */
    protected void drawRecord(Canvas canvas, float ox, float oy, boolean isCurrent, boolean right) {
        if (isCurrent) {
            float recRadius = getPixel(14);
            float recRadius2 = getPixel(11);
            float recRadius3 = getPixel(18);
            if (right) {
                float oldSa2 = secondaryPaint.getStrokeWidth();
                secondaryPaint.setStrokeCap(Paint.Cap.ROUND);
                secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
                int oldAlpha = secondaryPaint.getAlpha();
                secondaryPaint.setColor(BACKGROUND_COLOR);
                secondaryPaint.setStrokeWidth(getPixel(4));
                secondaryPaint.setAlpha(128);
                canvas.drawLine(ox - recRadius, oy - recRadius, ox + recRadius, oy + recRadius, secondaryPaint);
                canvas.drawLine(ox - recRadius, oy + recRadius, ox + recRadius, oy - recRadius, secondaryPaint);
                canvas.drawCircle(ox, oy, recRadius2, secondaryPaint);
                canvas.drawCircle(ox, oy, recRadius3, secondaryPaint);
                secondaryPaint.setStrokeWidth(oldSa2);
                secondaryPaint.setAlpha(oldAlpha);
            }
            float oldSw2 = primaryPaint.getStrokeWidth();
            primaryPaint.setStrokeWidth(getPixel(2));
            primaryPaint.setColor(CURRENT_REC_COLOR);
            canvas.drawLine(ox - recRadius, oy - recRadius, ox + recRadius, oy + recRadius, primaryPaint);
            canvas.drawLine(ox - recRadius, oy + recRadius, ox + recRadius, oy - recRadius, primaryPaint);
            canvas.drawCircle(ox, oy, recRadius2, primaryPaint);
            canvas.drawCircle(ox, oy, recRadius3, primaryPaint);
            primaryPaint.setStrokeWidth(oldSw2);
        } else {
            float recRadius = getPixel(4);
            float recRadius2b = getPixel(6);
            float recRadius4 = getPixel(9);
            if (right) {
                float oldSa2 = secondaryPaint.getStrokeWidth();
                int oldAlpha = secondaryPaint.getAlpha();
                secondaryPaint.setColor(BACKGROUND_COLOR);
                secondaryPaint.setStrokeWidth(getPixel(2.5f));
                secondaryPaint.setAlpha(96);
                canvas.drawCircle(ox, oy, recRadius, secondaryPaint);
                canvas.drawCircle(ox, oy, recRadius2b, secondaryPaint);
                canvas.drawCircle(ox, oy, recRadius4, secondaryPaint);
                secondaryPaint.setStrokeWidth(oldSa2);
                secondaryPaint.setAlpha(oldAlpha);
            }

            float oldSw2 = primaryPaint.getStrokeWidth();
            primaryPaint.setStrokeWidth(getPixel(1));

            if (!ColorFactory.isNightMode()) {
                primaryPaint.setColor(_p_recordColor);
            } else {
                primaryPaint.setColor(LINK_COLOR);
            }
            primaryPaint.setStyle(FILL_AND_STROKE);
            canvas.drawCircle(ox, oy, recRadius, primaryPaint);
            primaryPaint.setStyle(Style.STROKE);
            canvas.drawCircle(ox, oy, recRadius2b, primaryPaint);
            primaryPaint.setColor(CURRENT_REC_COLOR);
            canvas.drawCircle(ox, oy, recRadius4, primaryPaint);
            primaryPaint.setStrokeWidth(oldSw2);
        }
    }

    /**
     * Draws the text twice at one spot, the background-colored outline paint first and the base
     * paint over it, which gives a halo. extraPaint is created on first use when the font was not
     * made by calcFontInt.
     */
    protected void paintText(Canvas canvas, String pText, FontPaintWithDimension sarcFD, float ox, float oy) {
        if (sarcFD.extraPaint == null) {
            sarcFD.initP2();
        }
        canvas.drawText(pText, ox, oy, sarcFD.extraPaint);
        canvas.drawText(pText, ox, oy, sarcFD.basePaint);
    }

    /**
     * The wider of the text and the template XXX WW sets the font size within half-screen width;
     * the text sits at the lower left, and the font is returned so callers can stack more lines
     * with it.
     */
    protected FontPaintWithDimension printCourseLowerLeft(Canvas canvas, String text) {
        float advance = getScreenHalfSize();
        FontPaintWithDimension aFD = getFont(null, "XXX WW", text, advance);
        paintText(canvas, text, aFD, MARGIN, _height - HMARGIN);
        return aFD;
    }

    /**
     * Fits the font to the text alone and right-aligns it by advanceWidth, which calcFontInt sets
     * only inside its growth loop.
     */
    protected void printSpeedLowerRight(Canvas canvas, String text) {
        float advance = getScreenHalfSize();
        FontPaintWithDimension aFD = getFont(null, text, null, advance);
        paintText(canvas, text, aFD, _width - aFD.advanceWidth - MARGIN, _height - HMARGIN);
    }

    /**
     * Draws navigation text along the bottom and top of the view, and nothing when dir is NaN.
     * Times to go use the average speed of a path being recorded when one can be computed,
     * otherwise the current speed if above zero; with neither, no time is shown.
     */
    protected void paintNavInfo(Canvas canvas, Record currentRec, Path currentPath, Record navTarget, double dir, double navSpeed, double dist) {
        if (Double.isNaN(dir)) {
            return;
        }

        long time = -1;
        double av = Double.NaN;// hier avg (durchschnitts-) speed von aktuellem pfad
        double s = Double.NaN;
        Record cr = currentRec;

        // av is the distance from start over the seconds from start, only for a path that is not
        // imported: 3000 over 600000 ms gives 5 per second.
        if (cr != null && cr.getSpeed() > 0.0d) {
            s = cr.getSpeed();
        }
        if (currentPath != null && !currentPath.isImported()) {// wenn gerade aufgezeichnet wird muss ich über speed avg berechnen
            time = cr.getDeltaTimeFromStart();
            double tdist = cr.getDeltaDistanceFromStart();
            if (time > 0 && tdist > 0) {
                av = tdist / (time / 1000d);
            }
        }

        // DISTANCE & TIME
        FontPaintWithDimension printSpeed = null;

        // Above a distance of 1 the bottom rows show course, speed, distance and time; at 1 or
        // below, and also when dist is NaN because NaN > 1 is false, a centered Location reached
        // is shown instead.
        if (dist > 1) {
            float direction = (Double.valueOf(dir)).floatValue();
            String dirp = _formatter.heading2p(direction) + _formatter.heading2NESWp(direction);

            String speed = null;
            if (!Double.isNaN(navSpeed)) {
                float speedCurrent = (Double.valueOf(navSpeed)).floatValue();
                speed = _p_loc.speed2p(speedCurrent);
            }

            String dist2p = _p_loc.distance2p(dist);

            String ttg2p = null;
            if (!Double.isNaN(av)) {// wenn vorhanden, speed avg benutzen
                // Time is whole seconds turned into milliseconds: 1500 at an average of 4 gives
                // 375 s, 375000 ms; the long cast drops any fraction before scaling.
                time = (Double.valueOf(dist / av)).longValue() * 1000;
            } else {
                if (!Double.isNaN(s)) {// ansonsten aktuelle geschw
                    time = (Double.valueOf(dist / s)).longValue() * 1000;
                } else {
                    time = -1;
                }
            }
            if (time > -1) {
                ttg2p = _formatter.duration2p(time);
            }

            // Lower left holds the speed on the bottom line with the course one line above, or
            // only the course when speed is unknown. Lower right holds the distance, with the time
            // to go one line above in the same font.
            if (dirp != null) {
                if (speed != null) {
                    printSpeed = getFont(null, "XXX XX/X", speed, getScreenHalfSize());
                    paintText(canvas, speed, printSpeed, MARGIN, _height - HMARGIN);

                    FontPaintWithDimension printSpeed2 = getFont(null, "XXX WW", dirp, getScreenHalfSize());

                    paintText(canvas, dirp, printSpeed2, MARGIN, _height - HMARGIN - printSpeed.getNextLineSpace());
                } else {
                    printSpeed = printCourseLowerLeft(canvas, dirp);
                }
            }
            if (dist2p != null) {
                if (printSpeed == null) {
                    printSpeed = getFont(null, "XXX", dist2p, getScreenHalfSize());
                }
                paintText(canvas, dist2p, printSpeed, _width - getAdvanceIntXD0(printSpeed.basePaint, dist2p) - MARGIN, _height - HMARGIN);
            } else {
                printSpeed = null;
            }
            if (ttg2p != null && printSpeed != null) {
                paintText(canvas, ttg2p, printSpeed, _width - getAdvanceIntXD0(printSpeed.basePaint, ttg2p) - MARGIN, _height - HMARGIN - printSpeed.getNextLineSpace());
            }
        } else {
            String locReached = "Location reached";
            // Cached under LOC_REACHED and sized to the full usable width; the entry lasts until
            // the font map is next replaced.
            printSpeed = getFont("LOC_REACHED", locReached, null, getScreenSize());
            float advanceLoc = printSpeed.getAdvance(locReached);
            paintText(canvas, locReached, printSpeed, (_width - advanceLoc) / 2, _height - HMARGIN);
        }

        // When the target knows its distance to the end, the top row shows the total left (that
        // distance plus dist when known) on the left and its time on the right.
        if (navTarget != null && !Double.isNaN(navTarget.getDistanceToEnd())) {
            double togo = navTarget.getDistanceToEnd();
            if (!Double.isNaN(dist)) {
                togo += dist;
            }
            if (!Double.isNaN(av)) {// wenn vorhanden, speed avg benutzen
                time = (Double.valueOf(togo / av)).longValue() * 1000;
            } else {
                if (!Double.isNaN(s)) {// ansonsten aktuelle geschw
                    time = (Double.valueOf(togo / s)).longValue() * 1000;
                } else {
                    time = -1;
                }
            }
            String dist2p = _p_loc.distance2p(togo);
            String ttg2p = null;
            if (time > -1) {
                ttg2p = _formatter.duration2p(time);
            }

            if (ttg2p != null) {
                // When both speeds are known a trend sign is appended, comparing values converted
                // by the localizer: one sign when the average exceeds the current speed, the other
                // when it is below, none when they are equal.
                if (!Double.isNaN(av) && !Double.isNaN(s)) {
                    double a1 = _p_loc.getSpeedRawDValue(av);
                    double a2 = _p_loc.getSpeedRawDValue(s);
                    if (a1 > a2) {
                        ttg2p += " \u25B2";
                    } else if (a1 < a2) {
                        ttg2p += " \u25BC";
                    }
                }

                FontPaintWithDimension printDist;
                // With a time but no distance string, the font is sized from XXX or the time and
                // only the time is drawn.
                if (dist2p == null) {
                    printDist = getFont(null, "XXX", ttg2p, getScreenHalfSize());
                } else {
                    printDist = getFont(null, ttg2p, dist2p, getScreenHalfSize());
                    paintText(canvas, dist2p, printDist, MARGIN, HMARGIN + printDist.getHeight());
                }

                paintText(canvas, ttg2p, printDist, _width - printDist.getAdvance(ttg2p) - MARGIN, HMARGIN + printDist.getHeight());
            } else if (dist2p != null) {

                FontPaintWithDimension printDist = getFont(null, "XXXX XX", dist2p, getScreenHalfSize());
                paintText(canvas, dist2p, printDist, MARGIN, HMARGIN + printDist.getHeight());
            }
        } else if (navTarget != null) {
            String zone;
            String easting;
            String norTh;
            String fontTemplate;

            UTMProjection aEPT = navTarget.getProjection();

            if (aEPT != null) {
                zone = aEPT.getZone(true);
                easting = aEPT.getE(false);
                norTh = aEPT.getN(false);
                fontTemplate = "XXXXXXX";
            } else {
                easting = _formatter.lat2p(navTarget.getLatitude(), false, false);
                norTh = _formatter.lon2p(navTarget.getLongitude(), false, false);
                fontTemplate = "1XX\u00b0XX'XX.XX\" X";
                zone = null;
            }

            FontPaintWithDimension aFD = getFont(null, fontTemplate, easting, getScreenHalfSize());

            float adv = 0f;
            if (zone != null) {
                float zoneAdvance = getAdvanceIntXD0(aFD.basePaint, zone);
                adv = aFD.getHeight();
                paintText(canvas, zone, aFD, _width - zoneAdvance - MARGIN, HMARGIN + adv);
            }

            // Lines stack from the top: the first baseline lies one ascent below HMARGIN and each
            // further one a full line space lower.
            if (adv != 0) {
                adv = adv + aFD.getNextLineSpace();
            } else {
                adv = aFD.getHeight();
            }

            float eastingAdvance = getAdvanceIntXD0(aFD.basePaint, easting);
            paintText(canvas, easting, aFD, _width - eastingAdvance - MARGIN, HMARGIN + adv);
            float northingAdvance = getAdvanceIntXD0(aFD.basePaint, norTh);
            paintText(canvas, norTh, aFD, _width - northingAdvance - MARGIN, HMARGIN + adv + aFD.getNextLineSpace());

            if (_logger._currentRecord != null) {
                _formatter.lat2p(_logger._currentRecord.getLatitude(), false, false);
                _formatter.lon2p(_logger._currentRecord.getLongitude(), false, false);
                aEPT = _logger._currentRecord.getProjection();
                String currentZone;

                if (aEPT != null) {
                    currentZone = aEPT.getZone(true);
                    easting = aEPT.getE(false);
                    norTh = aEPT.getN(false);
                } else {
                    easting = _formatter.lat2p(_logger._currentRecord.getLatitude(), false, false);
                    norTh = _formatter.lon2p(_logger._currentRecord.getLongitude(), false, false);
                    currentZone = null;
                }

                adv = 0;
                // The current position's zone line is drawn only when both the target and the
                // current record have a UTM projection.
                if (zone != null && currentZone != null) {
                    adv = aFD.getHeight();
                    paintText(canvas, currentZone, aFD, MARGIN, HMARGIN + adv);
                }

                if (adv != 0) {
                    adv = adv + aFD.getNextLineSpace();
                } else {
                    adv = aFD.getHeight();
                }

                paintText(canvas, easting, aFD, MARGIN, HMARGIN + adv);
                paintText(canvas, norTh, aFD, MARGIN, HMARGIN + adv + aFD.getNextLineSpace());
            }
        }
    }

    /**
     * Repaints at once so the new rotation setting shows immediately.
     */
    @Override
    public void setRotateMap(boolean b) {
        _p_rotateMap = b;
        doPaintScreen();
    }

    /**
     * The usable width is the view width less two margins in both orientations.
     */
    protected float getScreenSize() {
        if (_width > _height) {// landscape
            return _width - MARGIN * 2;
        } else {
            return _width - MARGIN * 2;
        }
    }

    /**
     * Landscape allows a third of the width, portrait half, each less one margin: 900 by 500 with
     * MARGIN 10 gives 290, and 500 by 900 gives 240.
     */
    protected float getScreenHalfSize() {
        if (_width > _height) {// landscape
            return (_width / 3f) - MARGIN;
        } else {
            return (_width / 2f) - MARGIN;
        }
    }

    protected FontPaintWithDimension calcSpeedAndHeadingFont(String max, float mm) {
        return calcSpeedAndHeadingFont(max, mm, false);
    }

    /**
     * Starts at 80% of mm and shrinks until max fits getScreenSize, halving while the text is over
     * twice the space and otherwise stepping down by 1; should the size reach 0 it becomes 3 and
     * fitting stops. It then shrinks by 0.5 until the line space is at most mm. With mm 50 it
     * starts at 40, and a 900-wide text in 400 halves to 20.
     */
    protected FontPaintWithDimension calcSpeedAndHeadingFont(String max, float mm, boolean bold) {
        float availableSpace = getScreenSize();

        FontPaintWithDimension retval = new FontPaintWithDimension(bold);
        retval.basePaint.setTextSize(mm * 0.8f);
        float oldSize = retval.basePaint.getTextSize();
        float test = retval.getAdvance(max);
        while (test >= availableSpace && oldSize != 0) {
            if ((test / 2) > availableSpace) {
                oldSize = oldSize / 2;
            } else {
                oldSize--;
            }
            if (oldSize == 0) {
                oldSize = 3;
                retval.basePaint.setTextSize(3);
                break;
            }
            retval.basePaint.setTextSize(oldSize);
            test = retval.getAdvance(max);
        }
        test = retval.getNextLineSpace();
        while (test > mm) {
            oldSize -= 0.5f;
            retval.basePaint.setTextSize(oldSize);
            test = retval.getNextLineSpace();
        }
        return retval;
    }

    protected FontPaintWithDimension getBoldFont(String max, float availableSpace) {
        return calcFontInt(max, null, availableSpace, true);
    }

    /**
     * Only a non-null key uses the cache; a cached font is returned as it is, even when
     * availableSpace or the texts differ from those it was made for. Without a key a new font is
     * computed on every call.
     */
    protected FontPaintWithDimension getFont(String cacheKey, String dummyIfNull, String max, float availableSpace) {
        FontPaintWithDimension retval = null;
        if (cacheKey != null) {
            retval = fontMap.get(cacheKey);
        }
        if (retval == null) {
            retval = calcFontInt(dummyIfNull, max, availableSpace, false);
            if (cacheKey != null) {
                fontMap.put(cacheKey, retval);
            }
            return retval;
        }
        return retval;
    }

    /**
     * The wider of dummyIfNull and s2 becomes the sizing text, and an empty dummyIfNull throws.
     * Size shrinks by 0.8, cut to an int with a floor of 4, until the text is narrower than
     * maxFontWidth, then grows in 0.5 steps while the next step stays below it. If width follows
     * size, 20 with a 500-wide text and limit 300 goes 16, 12, 9, then grows to 11.5.
     */
    private FontPaintWithDimension calcFontInt(String dummyIfNull, String s2, float maxFontWidth, boolean bold) {
        if (dummyIfNull.length() == 0) {
            throw new RuntimeException("s1 must have a length");
        }
        String max = dummyIfNull;

        FontPaintWithDimension retval = new FontPaintWithDimension(bold);

        if (s2 != null) {
            float ha2 = getAdvanceIntXD0(retval.basePaint, max);
            float ha3 = getAdvanceIntXD0(retval.basePaint, s2);

            float ha4 = Math.max(ha2, ha3);
            if (ha4 == ha3) {
                max = s2;
            }
        }


        while (getAdvanceIntXD0(retval.basePaint, max) >= maxFontWidth) {

            double cycleTextSize = retval.basePaint.getTextSize();
            cycleTextSize = cycleTextSize * 0.8d;

            int oldTextSize = (int) cycleTextSize;
            oldTextSize = Math.max(oldTextSize, 4);
            retval.basePaint.setTextSize(oldTextSize);
            if (oldTextSize == 4)
                break;
        }
        float startTextSize = retval.basePaint.getTextSize();
        float aftercycle = getAdvanceIntXD0(retval.basePaint, max);

        // advanceWidth is set only inside this loop; if the text already fills the width here, a
        // new instance keeps it as NaN.
        while (aftercycle < maxFontWidth) {
            retval.basePaint.setTextSize(startTextSize + 0.5f);
            retval.advanceWidth = getAdvanceIntXD0(retval.basePaint, max);
            if (retval.advanceWidth >= maxFontWidth) {
                // restore
                retval.basePaint.setTextSize(startTextSize);
                retval.advanceWidth = aftercycle;
                break;
            }
            aftercycle = retval.advanceWidth;
            startTextSize = retval.basePaint.getTextSize();
        }
        // The outline paint is made from the final size, so its stroke width matches the text.
        retval.initP2();
        return retval;
    }

    protected static float getAdvanceIntXD0(Paint pPaint, String pText) {
        return pPaint.measureText(pText);
    }

    // the negative ascent is cached per text size and typeface style
    protected static float getAdvanceIntXD1(Paint pPaint) {
        // Keys look like 24.0@@@1: the float text size, then the typeface style number.
        String key = pPaint.getTextSize() + "@@@" + pPaint.getTypeface().getStyle();
        Float retval = iNegativeFmAscentByPaintCache.get(key);
        if (retval == null) {
            Paint.FontMetrics fm = pPaint.getFontMetrics();
            retval = -fm.ascent;
            iNegativeFmAscentByPaintCache.put(key, retval);
        }
        return retval;
    }

    /**
     * Returns width and negative ascent together, without going through the ascent cache.
     */
    protected static float[] getAdvanceIntX(Paint pPaint, String pText) {
        Paint.FontMetrics fm = pPaint.getFontMetrics();
        return new float[]{pPaint.measureText(pText), -fm.ascent};
    }

    /**
     * Draws rear and front gears as bars at the top right, one bar per gear with height
     * proportional to its size, centered on the height of rear gear 0 or the last front gear; the
     * bar at 1-based rearIndex or frontIndex is filled, the rest outlined. Bar width is capped at
     * MARGIN: 400 by 200 with 11 rear gears and MARGIN 10 gives (100 - 20) / 11, about 7.3.
     */
    protected void paintGears(Canvas canvas, int frontIndex, int rearIndex, float width, float height) {
        float doubleMargin = MARGIN * 2.0f;
        GearRatioHandler.GearRatio aGearRatio = GearRatioHandler.aGearRatio;
        GearRatioHandler.GearsPack frontGear = aGearRatio.frontGear;
        GearRatioHandler.GearsPack rearGear = aGearRatio.rearGear;
        float portraitBarWidth = (width / 4.0f - doubleMargin) / aGearRatio.rearGear.gears.length;
        float barWidth = Math.min(width >= height ? (height / 2.0f - doubleMargin) / aGearRatio.rearGear.gears.length : portraitBarWidth, MARGIN);
        primaryPaint.setColor(FORGROUND_COLOR);
        Style oldStyle = primaryPaint.getStyle();
        float rearScale = Math.min((height - doubleMargin) / 2.0f / rearGear.gears[0], 10.0f);
        float right = width - doubleMargin;
        float rearLeft = right - rearGear.gears.length * barWidth;
        float rearMaxHeight = rearGear.gears[0] * rearScale;
        float rearTop = -1.0f;
        for (int ii = 0; ii < rearGear.gears.length; ii++) {
            float gearHeight = rearGear.gears[ii] * rearScale;
            rearTop = doubleMargin + (rearMaxHeight - gearHeight) / 2.0f;
            if (ii + 1 == rearIndex) {
                primaryPaint.setStyle(FILL_AND_STROKE);
            } else {
                primaryPaint.setStyle(Style.STROKE);
            }
            canvas.drawRect(rearLeft + ii * barWidth, rearTop, (ii + 1) * barWidth + rearLeft - MARGIN / 4.0f, rearTop + gearHeight, primaryPaint);
        }
        // The front scale comes from rearTop as left by the last rear bar, less three margins,
        // over the last front gear, so the front stack fits above that bar's top.
        float frontScale = (rearTop - MARGIN * 3.0f) / frontGear.gears[frontGear.gears.length - 1];
        float frontLeft = right - frontGear.gears.length * barWidth;
        float frontMaxHeight = frontGear.gears[frontGear.gears.length - 1] * frontScale;
        for (int ii = 0; ii < frontGear.gears.length; ii++) {
            float gearHeight = frontGear.gears[ii] * frontScale;
            float top = MARGIN * 2.0f + (frontMaxHeight - gearHeight) / 2.0f;
            if (ii + 1 == frontIndex) {
                primaryPaint.setStyle(FILL_AND_STROKE);
            } else {
                primaryPaint.setStyle(Style.STROKE);
            }
            canvas.drawRect(frontLeft + ii * barWidth, top, (ii + 1) * barWidth + frontLeft - MARGIN / 4.0f, top + gearHeight, primaryPaint);
        }
        primaryPaint.setStyle(oldStyle);
    }

    /**
     * Same layout fitted to a given box and shifted by xOffset and yOffset: rear bars fill the
     * height less two margins with no cap on the scale, bar width is at least 3, and rear bars
     * leave a gap of MARGIN/6 where front bars leave MARGIN/4.
     */
    protected void paintGearsFull(Canvas canvas, int frontIndex, int rearIndex, float width, float height, float xOffset, float yOffset) {
        GearRatioHandler.GearRatio aGearRatio = GearRatioHandler.aGearRatio;
        GearRatioHandler.GearsPack frontGear = aGearRatio.frontGear;
        GearRatioHandler.GearsPack rearGear = aGearRatio.rearGear;
        float doubleMargin = MARGIN * 2.0f;
        float innerWidth = width - doubleMargin;
        float barWidth = Math.max(innerWidth / aGearRatio.rearGear.gears.length, 3.0f);
        primaryPaint.setColor(FORGROUND_COLOR);
        Style oldStyle = primaryPaint.getStyle();
        float rearScale = (height - doubleMargin) / rearGear.gears[0];
        float rearMaxHeight = rearGear.gears[0] * rearScale;
        float rearLeft = MARGIN + innerWidth - rearGear.gears.length * barWidth;
        float rearTop = -1.0f;
        for (int ii = 0; ii < rearGear.gears.length; ii++) {
            float gearHeight = rearGear.gears[ii] * rearScale;
            rearTop = MARGIN + (rearMaxHeight - gearHeight) / 2.0f;
            if (ii + 1 == rearIndex) {
                primaryPaint.setStyle(FILL_AND_STROKE);
            } else {
                primaryPaint.setStyle(Style.STROKE);
            }
            float left = xOffset + rearLeft;
            float top = yOffset + rearTop;
            canvas.drawRect(left + ii * barWidth, top, left + (ii + 1) * barWidth - MARGIN / 6.0f, top + gearHeight, primaryPaint);
        }
        // As in paintGears, the front scale depends on rearTop from the last rear bar, here less
        // two margins.
        float frontScale = (rearTop - doubleMargin) / frontGear.gears[frontGear.gears.length - 1];
        float frontLeft = MARGIN + innerWidth - frontGear.gears.length * barWidth;
        float frontMaxHeight = frontGear.gears[frontGear.gears.length - 1] * frontScale;
        for (int ii = 0; ii < frontGear.gears.length; ii++) {
            float gearHeight = frontGear.gears[ii] * frontScale;
            float frontTop = MARGIN + (frontMaxHeight - gearHeight) / 2.0f;
            if (ii + 1 == frontIndex) {
                primaryPaint.setStyle(FILL_AND_STROKE);
            } else {
                primaryPaint.setStyle(Style.STROKE);
            }
            float left = xOffset + frontLeft;
            float top = yOffset + frontTop;
            canvas.drawRect(left + ii * barWidth, top, left + (ii + 1) * barWidth - MARGIN / 4.0f, top + gearHeight, primaryPaint);
        }
        primaryPaint.setStyle(oldStyle);
    }

    /**
     * Pairs a text Paint copied from the view's paints with cached measures; advanceWidth and
     * lineHeight start as NaN and are filled by getAdvance, getHeight or calcFontInt. extraPaint
     * is the outline paint and stays null until initP2.
     */
    protected class FontPaintWithDimension {
        private String text;
        public float advanceWidth = Float.NaN;
        public float lineHeight = Float.NaN;
        public Paint basePaint;
        public Paint extraPaint;

        public FontPaintWithDimension() {
            basePaint = new Paint(primaryPaint);
            basePaint.setTypeface(regularTypeface);
            basePaint.setStyle(FILL_AND_STROKE);
            basePaint.setColor(FORGROUND_COLOR);
        }

        public FontPaintWithDimension(Paint paint) {
            basePaint = new Paint(paint);
            basePaint.setTypeface(regularTypeface);
            basePaint.setStyle(FILL_AND_STROKE);
            basePaint.setColor(FORGROUND_COLOR);
        }

        /**
         * Copies both paints but not the measures, which start again as NaN; typeface and colors
         * come from the copied paint.
         */
        public FontPaintWithDimension(FontPaintWithDimension dimension) {
            basePaint = new Paint(dimension.basePaint);
            if (dimension.extraPaint != null) {
                extraPaint = new Paint(dimension.extraPaint);
            }
        }

        public FontPaintWithDimension(boolean bold) {
            Paint paint = new Paint(primaryPaint);
            basePaint = paint;
            if (bold) {
                paint.setTypeface(boldTypeface);
            } else {
                paint.setTypeface(regularTypeface);
            }
            basePaint.setStyle(FILL_AND_STROKE);
            basePaint.setColor(FORGROUND_COLOR);
        }

        // background outline paint drawn below the text
        public void initP2() {
            Paint paint = new Paint(basePaint);
            extraPaint = paint;
            // The outline width is an eighth of the text size, at most 7: size 40 gives 5, size 80
            // gives 7. The copy keeps FILL_AND_STROKE, so the stroke widens the glyphs into a halo
            // at alpha 164.
            paint.setStrokeWidth(Math.min(paint.getTextSize() / 8.0f, 7.0f));
            extraPaint.setColor(BACKGROUND_COLOR);
            extraPaint.setAlpha(164);
        }

        /**
         * Stores the measured width in advanceWidth as a side effect; a null text measures a fixed
         * sample string instead and leaves text unchanged.
         */
        public float getAdvance(String pText) {
            if (pText == null) {
                pText = "\u00c4g";
            } else {
                text = pText;
            }
            return advanceWidth = getAdvanceIntXD0(basePaint, pText);
        }

        /**
         * The ascent is read once per instance through the shared cache; later size changes on
         * basePaint do not update it.
         */
        public float getHeight() {
            if (Float.isNaN(lineHeight)) {
                lineHeight = getAdvanceIntXD1(basePaint);
            }
            return lineHeight;
        }

        /**
         * Full line step from the font metrics: bottom minus top plus leading.
         */
        public float getNextLineSpace() {
            Paint paint = this.basePaint;
            if (paint != null) {
                Paint.FontMetrics fm = paint.getFontMetrics();
                return fm.bottom - fm.top + fm.leading;
            }
            return 0.0f;
        }

        /**
         * Baseline that centers the glyphs on _yCenter: with ascent 30 and descent 8 it is
         * _yCenter plus 11.
         */
        public float getScreenHeightCenteredFontPosition() {
            if (basePaint != null) {
                return _yCenter + (getHeight() - basePaint.getFontMetrics().descent) / 2.0f;
            }
            return 0.0f;
        }

        /**
         * Same offset without _yCenter, for callers that add their own center line.
         */
        public float getHeightCenteredFontPosition() {
            if (basePaint != null) {
                return (getHeight() - basePaint.getFontMetrics().descent) / 2.0f;
            }
            return 0.0f;
        }

        public Paint.FontMetrics getFontMetrics() {
            Paint paint = this.basePaint;
            if (paint != null) {
                return paint.getFontMetrics();
            }
            return null;
        }
    }
}
