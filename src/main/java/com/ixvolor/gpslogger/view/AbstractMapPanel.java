/*
 * Draws map overlays on top of a projection that subclasses supply through moveTo,
 * convertWorldToField, getRadiusForMeter and getMapBounds. paintFirst places navigation or
 * auto-stop markers, paintPath draws track lines with name labels and BTLE group labels,
 * paintRecord marks the current record and its targets, and paintLast adds the scale bar and
 * heading arrow. These methods share the paints p1 and p2, which they reconfigure and restore only
 * in part, and the nameImageCache of rendered labels. Bounds collected by setMinMaxInt feed
 * centerPathOnMap, which pauses rendering through doRender while it zooms. ensureVisible keeps the
 * current record on screen unless the user has panned far enough away.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.dimension.Localizer;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

/**
 * Base panel for map views: draws paths, markers, the scale and the direction indicator.
 */
public abstract class AbstractMapPanel extends AbstractBaseViewImpl {

    /**
     * Rendered label images keyed by record name, each built from scaleFont and FORGROUND_COLOR
     * when first needed; initColorsAndFonts replaces the map, so later labels are rebuilt with the
     * new font and colours.
     */
    protected HashMap<String, Drawable> nameImageCache;

    /**
     * Canvas offset of the drawing area: layers are saved from -_xOff to _width - _xOff, and
     * isOutOfScreen adds the offset to field coordinates to get screen positions.
     */
    protected float _xOff;
    protected float _yOff;
    /**
     * Cleared by startStopRender(false) while centerPathOnMap zooms, and set again afterwards;
     * being volatile, the write is visible to other threads that read it.
     */
    protected volatile boolean doRender = true;
    /**
     * Ground width of the view in meters; paintDimensions draws no scale bar while it is 1 or
     * less, including the initial 0.
     */
    protected double _widthOfDisplayInMeter = 0;

    /**
     * Starts centred on the last stored record, or on lon 0 / lat 0 when there is none.
     */
    public AbstractMapPanel(Context context, AttributeSet attrs, int defStyle, boolean isBackground) {
        super(context, attrs, defStyle, isBackground);

        nameImageCache = new HashMap<>();
        final Record lastRec = _prefs.getLastRecord();
        if (null != lastRec) {
            moveTo(lastRec.getLongitude(), lastRec.getLatitude());
        } else {
            moveTo(0, 0);
        }

    }

    public void resizeView (int w, int h) {
        super.resizeView(w, h);
        supportEnsureVisibility = true;
    }


    /**
     * In viewing mode the logged path is fitted to the screen; otherwise the zoom is fixed, 16 for
     * PathPanel and 17 for every other panel.
     */
    public void reInit() {
        super.reInit();
        if (_logger.isViewingMode()) {
            centerPathOnMap(_logger.getPath());
        } else {
            if (this instanceof PathPanel) setZoom(16);
            else setZoom(17);

        }

    }


    /**
     * returns a new, unset point in field coordinates
     * @return XYPoint
     */
    protected XYPoint getNewXYPoint() {
        return new XYPoint();
    }

    private class DrawableName {
        Record rec;
        float x;
        float y;
        public DrawableName(Record rec,
                            float x,
                            float y) {
            this.rec = rec;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * With a navigation path, only its first and last records are marked; otherwise the logger's
     * auto-stop record array is used, and nothing is drawn when that is null.
     */
    protected void paintFirst(Canvas c) {
        Record[] navRecords;
        boolean navigating = false;
        final Path navPath = _logger.getNavigationPath();
        if (navPath != null) {
            Record fRec = navPath.getRecordAtIndexNoChecks(0);
            Record lRec = navPath.getLastRecord();
            navRecords = new Record[] {fRec, lRec};
            navigating = true;
        } else {
            navRecords = _logger._lastRecordArrayNeededForAutoStop;
        }
        if (null != navRecords) {
            int alphaLayer = 0;
            if (this instanceof OpenMapDataPanel) {
                // While the map rotates, the layer extends 256 px past each edge so rotated
                // content is still covered; the layer halves the opacity (alpha 128) of everything
                // drawn inside it.
                alphaLayer = _p_rotateMap || _p_rotateMapForce ? 256 : 0;
                c.saveLayerAlpha(-_xOff - alphaLayer, -_yOff - alphaLayer, _width - _xOff + alphaLayer, _height - _yOff + alphaLayer, 128, Canvas.ALL_SAVE_FLAG);
            }

            int oldColor = p1.getColor();
            float oldStroke = p1.getStrokeWidth();

            final XYPoint point = new XYPoint();
            for (int i = 0; i < navRecords.length; i++) {
                final Record rec = navRecords[i];
                convertWorldToField(rec.getLongitude(), rec.getLatitude(), point);
                final String name = rec.getName();
                // Records whose name ends in FINISH get circles but no label.
                if (null != name && !name.endsWith("FINISH")) {
                    Drawable picture = nameImageCache.get(name);
                    if (null == picture) {
                        // The font is doubled only for building the bitmap and halved again after
                        // drawing; the tint then recolours the whole label image.
                        if (_p_doubleMapSize) scaleFont.setTextSize(scaleFont.getTextSize() * 2);
                        final float hpad = getPixel(8);
                        // Width is text advance plus getPixel(8) of padding, rounded; a 100 px
                        // text with 16 px of padding gives a 116 px bitmap, with the text starting
                        // 8 px in.
                        int tw = (int) (scaleFont.measureText(name) + hpad + 0.5f);
                        int baseline = (int) (-scaleFont.ascent() + 0.5f);
                        int th = (int) (baseline + scaleFont.descent() + 0.5f);
                        Bitmap bm = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                        Canvas tmpCanvas = new Canvas(bm);
                        tmpCanvas.drawText(name, hpad / 2F, baseline, scaleFont);
                        picture = new BitmapDrawable(getResources(), bm);
                        if (_p_doubleMapSize) scaleFont.setTextSize(scaleFont.getTextSize() / 2);
                        DrawableCompat.setTint(picture, FORGROUND_COLOR);
                        nameImageCache.put(name, picture);
                    }
                    drawMarker(picture, c, point.x, point.y, -1);
                }

                p1.setStyle(Paint.Style.STROKE);
                // && binds tighter than ||, so this reads (navigating && i == 0) || !navigating:
                // the start of a navigation path, or every auto-stop record.
                if (navigating && i == 0 || !navigating) {
                    // Stroke scales with zoom, e.g. zoom 16 gives getPixel(16 * 4 * 0.035) =
                    // getPixel(2.24); the red circle of a navigation end point reuses the width
                    // set for the start point.
                    p1.setStrokeWidth(getPixel(getZoom() * 4 * 0.035F));
                    p1.setColor(Color.BLUE);
                    c.drawCircle(point.x, point.y, getRadiusForMeter(15), p1);
                }
                // The red 20 m circle marks the navigation end, or every auto-stop record; blue 15
                // m and green 50 m circles mark the start.
                if (navigating && i == 1 || !navigating) {
                    p1.setColor(Color.RED);
                    c.drawCircle(point.x, point.y, getRadiusForMeter(20), p1);
                }
                if (navigating && i == 0 || !navigating) {
                    p1.setColor(0xFF00AA00);
                    c.drawCircle(point.x, point.y, getRadiusForMeter(50), p1);
                }
            }
            if (this instanceof OpenMapDataPanel) {
                c.restore();
            }
            // Colour and width are restored, but p1 stays in STROKE style.
            p1.setColor(oldColor);
            p1.setStrokeWidth(oldStroke);
        }
    }

    @Override
    protected void paintLast(final Canvas c) {
        super.paintLast(c);
        paintDimensions(c, _logger._currentRecord);
    }

    /**
     * Uses the stored display width and maxY 0, which puts the scale bar at the bottom margin.
     */
    protected void paintDimensions(final Canvas c, Record currentRecord) {
        paintDimensions(c, currentRecord, _widthOfDisplayInMeter, 0);
    }

    /**
     * Draws the scale bar at the bottom left and the heading arrow at the top left. Both are
     * painted twice: first a wider, half-transparent halo in BACKGROUND_COLOR with p2, then the
     * foreground with p1.
     */
    protected void paintDimensions(final Canvas c, Record currentRecord, double widthOfScreen, float maxY) {
        if (widthOfScreen > 1) {
            // The scale step is chosen for 70 percent of _widthOfDisplayInMeter, while the bar
            // length below divides by the widthOfScreen argument.
            final Localizer.PathScale pathScale = _p_loc.getPathScale(_widthOfDisplayInMeter * 0.7);
            // Bar length in pixels is the step's meter value as a share of the screen width: with
            // _width 1000 px, widthOfScreen 2000 m and a 1000 m step, the bar is 500 px.
            float size = (float) (_width * pathScale.getMaxMeterValue() / widthOfScreen);
            String metaText = pathScale.getMaxValue() + " " + pathScale.getUnit();
            p1.setStyle(Paint.Style.STROKE);
            p1.setColor(FORGROUND_COLOR);
            p1.setStrokeWidth(defStrokeWitdh);
            AbstractBaseViewImpl.FontPaintWithDimension f = new AbstractBaseViewImpl.FontPaintWithDimension(scaleFont);

            float metaWidth = f.getAdvance(metaText);
            float metaHeight = f.getHeight();

            float sY = _height - MARGIN;
            // A positive maxY lifts the bar to maxY above the bottom edge instead of MARGIN.
            float sZ = maxY > 0 ? _height - maxY : sY;
            int sAlpha = p2.getAlpha();
            float sWidth = p2.getStrokeWidth();
            p2.setStyle(Paint.Style.STROKE);
            p2.setColor(BACKGROUND_COLOR);
            p2.setAlpha(128);
            p2.setTextSize(scaleFont.getTextSize());
            p2.setStrokeWidth(getPixel(3));
            c.drawLine(MARGIN, sZ, MARGIN, sZ - metaHeight, p2);
            c.drawLine(MARGIN, sZ, MARGIN + size, sZ, p2);

            // The label ends where the bar ends, 4 px above it.
            c.drawText(metaText, MARGIN + (size - metaWidth), sZ - 4, p2);

            // Alpha and stroke width of p2 are restored; its colour, style and text size stay
            // changed.
            p2.setAlpha(sAlpha);
            p2.setStrokeWidth(sWidth);

            c.drawLine(MARGIN, sZ, MARGIN, sZ - metaHeight, p1);
            c.drawLine(MARGIN, sZ, MARGIN + size, sZ, p1);

            c.drawText(metaText, MARGIN + (size - metaWidth), sZ - 4, f.basePaint);
        }

        if (null != currentRecord) {
            // The heading dial is 50 dp across (radius getPixel(50) / 2), and half that when
            // _mainOrSubIdx is not 0.
            float cSize = (float) getPixel(50) / 2;
            if (_mainOrSubIdx != 0) cSize /= 2F;

            float cX = MARGIN + cSize;
            float cY = MARGIN + cSize;
            int direction;
            // On a rotated map the heading is mirrored as 360 - heading, e.g. 90 becomes 270, so
            // the arrow turns against the map rotation.
            if (_p_rotateMap || (this instanceof OpenMapDataPanel && _p_rotateMapForce)) {
                // negate direction
                direction = 0 - (int) currentRecord.getRelHeading() + 360;
            } else {
                direction = (int) currentRecord.getRelHeading();
            }
            // The tip lies at the heading angle and the two back corners at +150 and +210 degrees,
            // 30 degrees either side of the rear; y is negated because screen y grows downwards,
            // so heading 0 puts the tip at (cX, cY - cSize).
            double rad = Math.toRadians(direction);
            double radLeft = Math.toRadians(direction + 150);
            double radRight = Math.toRadians(direction + 210);
            double fx = cSize * Math.sin(rad);
            double fy = -cSize * Math.cos(rad);
            double lx = cSize * Math.sin(radLeft);
            double ly = -cSize * Math.cos(radLeft);
            double rx = cSize * Math.sin(radRight);
            double ry = -cSize * Math.cos(radRight);

            android.graphics.Path arrowPath = new android.graphics.Path();
            arrowPath.moveTo(cX + (float) fx, cY + (float) fy);    // Top point
            arrowPath.lineTo(cX + (float) lx, cY + (float) ly);
            // Running the outline through the centre cuts a notch into the arrow's back.
            arrowPath.lineTo(cX, cY);
            arrowPath.lineTo(cX + (float) rx, cY + (float) ry);
            arrowPath.lineTo(cX + (float) fx, cY + (float) fy);    // Top point

            float sWidth = p2.getStrokeWidth();
            p2.setStyle(Paint.Style.STROKE);
            p2.setStrokeCap(Paint.Cap.ROUND);
            p2.setStrokeJoin(Paint.Join.ROUND);
            int sAlpha = p2.getAlpha();
            p2.setColor(BACKGROUND_COLOR);
            p2.setStrokeWidth(getPixel(3));
            p2.setAlpha(128);
            c.drawCircle(cX, cY, cSize, p2);
            p1.setStyle(Paint.Style.STROKE);
            p1.setColor(CURRENT_REC_COLOR);
            p1.setStrokeWidth(defStrokeWitdh);
            c.drawCircle(cX, cY, cSize, p1);
            // The arrow first gets the p2 halo, then is filled and stroked with p1 in LINK_COLOR.
            c.drawPath(arrowPath, p2);
            p2.setStrokeWidth(sWidth);
            p2.setAlpha(sAlpha);

            p1.setStyle(Paint.Style.FILL_AND_STROKE);
            p1.setColor(LINK_COLOR);
            c.drawPath(arrowPath, p1);
        }
    }

    /**
     * Bounds array handed to Path.getRawRecords together with the zoom to select the records that
     * paintPath draws.
     */
    protected abstract double[] getMapBounds();

    /**
     * Draws the path as connected line segments, then its record labels, then BTLE group labels.
     * OpenMapDataPanel with canvasFilterAlpha 0 draws into a layer at _p_pathColorAlpha; any panel
     * with an alpha from 1 to 254 uses that alpha instead; 0 on other panels and 255 draw
     * directly.
     */
    @Override
    protected void paintPath(final Canvas c, final Path p, final int color, int canvasFilterAlpha, final int renderMode) {
        // Only OpenMapDataPanel sets the 256 px margin for rotation; other panels use layers
        // exactly the size of the view.
        int extraSize = 0;
        boolean needUnsave = false;
        if (this instanceof OpenMapDataPanel) {
            extraSize = _p_rotateMap || _p_rotateMapForce ? 256 : 0;
            if (canvasFilterAlpha == 0) {
                c.saveLayerAlpha(-_xOff - extraSize, -_yOff - extraSize, _width - _xOff + extraSize, _height - _yOff + extraSize, _p_pathColorAlpha, Canvas.ALL_SAVE_FLAG);
                needUnsave = true;
            }
        }

        if (!needUnsave && canvasFilterAlpha != 0 && canvasFilterAlpha < 255) {
            c.saveLayerAlpha(-_xOff - extraSize, -_yOff - extraSize, _width - _xOff + extraSize, _height - _yOff + extraSize, canvasFilterAlpha, Canvas.ALL_SAVE_FLAG);
            needUnsave = true;
        }
        final XYPoint start = new XYPoint();
        Record lastRec = null;
        float lX = -2;
        float lY = -2;
        final ArrayList<DrawableName> names = new ArrayList<>();

        // A null entry breaks the line: lastRec becomes null and the previous point -2/-2, so
        // drawLine gets no predecessor for the next record.
        for (Record rec : p.getRawRecords(getMapBounds(), getZoom())) {
            if (null != rec) {
                // convert lonLat to pixel
                convertWorldToField(rec.getLongitude(), rec.getLatitude(), start);
                drawLine(c, lastRec, lX, lY, rec, start.x, start.y, rec.isAfterPause(), color, renderMode);
                // Render modes 1 and 3 draw lines only, without labels.
                boolean drawNames = renderMode != 3 && renderMode != 1;
                if (drawNames) names.add(new DrawableName(rec, start.x, start.y));
                // remember last XY position
                lX = start.x;
                lY = start.y;
                lastRec = rec;
            } else {
                lastRec = null;
                lX = -2;
                lY = -2;
            }
        }
        if (needUnsave) c.restore();
        // Labels are collected during the loop and drawn after every segment, in their own layer
        // at half opacity, so no later segment covers them.
        if (names.size() > 0) {
            c.saveLayerAlpha(-_xOff - extraSize, -_yOff - extraSize, _width - _xOff + extraSize, _height - _yOff + extraSize, 128, Canvas.ALL_SAVE_FLAG);
            for (DrawableName dName : names) {
                drawName(c, dName.rec, dName.x, dName.y, color, -1);
            }
            c.restore();
        }
        // draw BTLE points
        if (renderMode == 0 && p.mapBTLEUUID.getIStoreSize() > 0 && _p_renderBTLE) {
            float lx, ly;
            // Refers to the path's own map rather than a copy, so a change during iteration throws
            // ConcurrentModificationException, and the remaining groups are skipped for that
            // frame.
            HashMap<Integer, ArrayList<RecordBtLeUUID>> copy = p.mapBTLEUUID.secondContainerObj;
            try {
                for (ArrayList<RecordBtLeUUID> allOfMine : copy.values()) {
                    // Each group is labelled once, at the location of its first entry, with the
                    // group size as count.
                    RecordBtLeUUID rBTLEU = allOfMine.get(0);
                    Record rBTLE = rBTLEU.location;
                    convertWorldToField(rBTLE.getLongitude(), rBTLE.getLatitude(), start);

                    lx = start.x;
                    ly = start.y;
                    int size = allOfMine.size();
                    // A group holding one entry passes 0 rather than 1 as the count.
                    if (size == 1) {
                        size = 0;
                    }
                    drawName(c, null, lx, ly, color, size);
                }
            } catch (ConcurrentModificationException e) { // if it sporadically occurs...
            }

        }
    }


    /**
     * Only Record instances are drawn, with radius -1 so no ring is added; other BaseRec types are
     * ignored.
     */
    protected void paintRecord(final Canvas c, final BaseRec br, final Path p) {
        if (br instanceof Record) {
            paintRecord(c, (Record) br, p, -1);
        }
    }


    /**
     * Marks the record with an optional ring, its dot and name, then the next direction target,
     * the climb record and the lap start/finish point. Any exception is printed and ends drawing
     * for this call, so items after the failing step are left out of that frame.
     */
    protected void paintRecord(final Canvas c,
                               final Record lastRec,
                               final Path _p,
                               final int radius) {
        try {
            final XYPoint px = new XYPoint();
            convertWorldToField(lastRec.getLongitude(), lastRec.getLatitude(), px);
            float x1 = px.x;
            float y1 = px.y;
            // A ring is drawn only for radii above 10; -1 means none.
            if (radius > 10) {
                p1.setColor(CURRENT_REC_COLOR);
                p1.setStyle(Paint.Style.STROKE);
                p1.setStrokeWidth(defStrokeWitdh);
                c.drawCircle(x1, y1, radius, p1);
            }
            drawRecord(c, x1, y1, false, true);
            drawName(c, lastRec, x1, y1, LINK_COLOR, -1);

            final GPSLoggerCore.CurrentDirectionRecordInfo theNextRec = _logger.getCurrentDirectionRecord();
            if (theNextRec.hasLocation()) {
                convertWorldToField(theNextRec.lon(), theNextRec.lat(), px);
                float x2 = px.x;
                float y2 = px.y;
                // Turn-by-turn targets get their name in LINK_NAV_COLOR but no dot; other targets
                // get a dot and, only while a navigation path exists, the distance to them as
                // text.
                if (!theNextRec.isTurnByTurn) drawRecord(c, x2, y2, true, true);
                final int paintColorNext = theNextRec.isTurnByTurn ? LINK_NAV_COLOR : CURRENT_REC_COLOR;
                if (theNextRec.isTurnByTurn) {
                    drawName(c, theNextRec.directionRec, x2, y2, paintColorNext, -1);
                } else {
                    if (_logger.getNavigationPath() != null) {
                        drawName(c, _p_loc.distance2p(theNextRec.getFastDistance(lastRec, _p_inclAltInNavDistCalc)), x2, y2, paintColorNext, true);
                    }
                }
            }
            if (theNextRec.climbRec != null) {
                convertWorldToField(theNextRec.climbRec.getLongitude(), theNextRec.climbRec.getLatitude(), px);
                float x2 = px.x;
                float y2 = px.y;
                final int paintColorNext = LINK_NAV_COLOR;
                drawName(c, theNextRec.climbRec, x2, y2, paintColorNext, -1);
            }

            final Record lapStartFinish = _logger.getLapStartFinishLocation();
            if (null != lapStartFinish) {
                convertWorldToField(lapStartFinish.getLongitude(), lapStartFinish.getLatitude(), px);
                float x3 = px.x;
                float y3 = px.y;
                p1.setColor(LINK_COLOR);
                // Draws a 2 x 2 checkerboard: outlined squares on one diagonal, filled squares on
                // the other, with 8 px cells when enlarged and 4 px cells otherwise; p1 is left in
                // STROKE style.
                if (_p_enlarge) {
                    c.drawRect(x3 - 7, y3 - 7, x3 + 1, y3 + 1, p1);
                    c.drawRect(x3, y3, x3 + 8, y3 + 8, p1);
                    p1.setStyle(Paint.Style.FILL_AND_STROKE);
                    c.drawRect(x3, y3 - 7, x3 + 8, y3 + 1, p1);
                    c.drawRect(x3 - 7, y3, x3 + 1, y3 + 8, p1);
                    p1.setStyle(Paint.Style.STROKE);
                } else {
                    c.drawRect(x3, y3, x3 + 4, y3 + 4, p1);
                    c.drawRect(x3 - 3, y3 - 3, x3 + 1, y3 + 1, p1);
                    p1.setStyle(Paint.Style.FILL_AND_STROKE);
                    c.drawRect(x3, y3 - 3, x3 + 4, y3 + 1, p1);
                    c.drawRect(x3 - 3, y3, x3 + 1, y3 + 4, p1);
                    p1.setStyle(Paint.Style.STROKE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fits the bounds held in _xMin/_xMax/_yMin/_yMax onto the screen; the argument only decides
     * whether anything happens. Rendering is paused while zooming and resumes with a repaint.
     */
    protected void centerPathOnMap(final Path _p) {
        if (_p != null) {

            // set maxZoom
            setZoom(getMaxZoom());
            // stop render process during manipulation
            startStopRender(false);

            // Centring is skipped while the longitude bounds are still infinite, so the view then
            // stays at maximum zoom without moving.
            if (_xMax > Double.NEGATIVE_INFINITY && _xMin < Double.POSITIVE_INFINITY) {
                // center to middle of path
                moveTo((_xMax + _xMin) / 2D, (_yMax + _yMin) / 2D);

                // zoom out until the bounds fit on the screen unless minimum is reached
                while ((isOutOfScreen(_xMax, _yMax) || isOutOfScreen(_xMin, _yMin))
                        && getZoom() > getMinZoom()) {
                    zoomOut();
                }
            }
            // start render process
            startStopRender(true);
        }
    }

    /**
     * Starting also repaints at once, so the view shows the state reached while rendering was
     * paused.
     */
    protected void startStopRender(boolean start) {
        this.doRender = start;
        if (start) {
            doPaintScreen();
        }
    }

    /**
     * Only widens the bounds: an empty or null path adds nothing. Outside thumbnail rendering, the
     * current record and the location of the next direction target are included as well.
     */
    protected void setMinMaxInt(final Path p) {
        if (p != null && p.getCount() > 0) {
            _xMax = Math.max(_xMax, p.getMaxLongitude());
            _xMin = Math.min(_xMin, p.getMinLongitude());
            _yMax = Math.max(_yMax, p.getMaxLatitude());
            _yMin = Math.min(_yMin, p.getMinLatitude());
        }
        if (!isThubnailRenderMode) {
            final Record rec = _logger._currentRecord;
            if (rec != null) {
                _xMax = Math.max(_xMax, rec.getLongitude());
                _xMin = Math.min(_xMin, rec.getLongitude());
                _yMax = Math.max(_yMax, rec.getLatitude());
                _yMin = Math.min(_yMin, rec.getLatitude());
            }
            final GPSLoggerCore.CurrentDirectionRecordInfo cdri = _logger.getCurrentDirectionRecord();
            if (cdri.hasLocation()) {
                double lon = cdri.lon();
                double lat = cdri.lat();
                _xMax = Math.max(_xMax, lon);
                _xMin = Math.min(_xMin, lon);
                _yMax = Math.max(_yMax, lat);
                _yMin = Math.min(_yMin, lat);
            }
        }
    }

    /**
     * keeps the current record, or else the last fix, visible on the map
     */
    public void ensureVisible() {
        Record lastRec = _logger._currentRecord;
        if (null != lastRec) {
            ensureVisibleInt(lastRec);
        } else {
            lastRec = _logger.getLastFix();
            if (null != lastRec) {
                ensureVisibleInt(lastRec);
            }
        }
    }

    /**
     * While the user pans, the map follows the record again only when logging in an
     * OpenMapDataPanel and the pan centre has come within a zoom-dependent distance of the record;
     * then the pan is reset.
     */
    private void ensureVisibleInt (Record lastRec) {
        if (viewIsPanning) {
            if (!_logger.isLoggingMode() || !(this instanceof OpenMapDataPanel)) {
                return;
            }
            double[] panningXY = ((OpenMapDataPanel) this).getPanOffset();
            final double realDistance = Dist.distanceV1(panningXY[1], panningXY[0], lastRec.getLatitude(), lastRec.getLongitude());
            int distTreshold;
            // Thresholds halve with each zoom level, from 8000 m at zoom 10 down to 4 m at zoom
            // 21; at zoom 15 a record 200 m from the pan centre is within 250 m and ends the pan.
            switch (getZoom()) {
                case 10 :
                    distTreshold = 8000;
                    break;
                case 11 :
                    distTreshold = 4000;
                    break;
                case 12 :
                    distTreshold = 2000;
                    break;
                case 13 :
                    distTreshold = 1000;
                    break;
                case 14 :
                    distTreshold = 500;
                    break;
                case 15 :
                    distTreshold = 250;
                    break;
                case 16 :
                    distTreshold = 125;
                    break;
                // The position of default among the cases does not matter in Java; any zoom
                // outside 10 to 21 uses 16000 m.
                default:
                    distTreshold = 16000;
                    break;
                case 17 :
                    distTreshold = 62;
                    break;
                case 18 :
                    distTreshold = 31;
                    break;
                case 19 :
                    distTreshold = 15;
                    break;
                case 20 :
                    distTreshold = 8;
                    break;
                case 21 :
                    distTreshold = 4;
                    break;
            }

            // still panned away from the current position: keep the pan
            if (!(realDistance < distTreshold)) {
                return;
            }
            if (_mcp != null) _mcp.resetPan();
        }
        if (null != lastRec) {
            // Centres on every update when the preference is set; otherwise moves only once the
            // record leaves the area inside the margins.
            if (_p_centerMapWhileLogging) {
                moveTo(lastRec.getLongitude(), lastRec.getLatitude());
            } else if (isOutOfScreen(lastRec)) {
                moveTo(lastRec.getLongitude(), lastRec.getLatitude());
            }
        }
    }

    /**
     * detect wether the given Record is outside of the screen
     * bounder
     *
     * @param r the Record to check
     * @return true when Record is outside of the screen
     */
    public boolean isOutOfScreen(final Record r) {
        // A null record counts as visible.
        if (null != r) {
            return isOutOfScreen(r.getLongitude(), r.getLatitude());
        } else {
            return false;
        }
    }

    /**
     * Visible means at least MARGIN away from each screen edge after adding the canvas offset.
     */
    public boolean isOutOfScreen(double lon, double lat) {
        final XYPoint px = new XYPoint();
        convertWorldToField(lon, lat, px);
        return (px.x + _xOff < MARGIN || px.x + _xOff > _width - MARGIN || px.y + _yOff < MARGIN || px.y + _yOff > _height - MARGIN);
    }

    protected abstract void moveTo(double lon, double lat);


    /**
     * Writes the field (canvas) position of the world coordinate into px; all drawing here goes
     * through this conversion.
     */
    protected abstract void convertWorldToField(double lon, double lat, XYPoint px);

    /**
     * Pixel radius for a ground distance at the current zoom, used for the marker circles.
     */
    abstract float getRadiusForMeter(double meter);

    /**
     * The label cache is replaced so later labels are rebuilt with the new font and colours.
     */
    public void initColorsAndFonts(boolean sizeChanged) {
        super.initColorsAndFonts(sizeChanged);

        try {
            nameImageCache = new HashMap<>();
        } catch (Throwable t) {
        }

    }

    /**
     * Mutable point reused by the conversion calls; the no-argument constructor leaves both axes
     * at Integer.MIN_VALUE to mark them unset.
     */
    protected class XYPoint {
        protected float x;
        protected float y;

        public XYPoint() {
            x = Integer.MIN_VALUE;
            y = Integer.MIN_VALUE;
        }

        public XYPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

    }

    /**
     * Longitude/latitude pair; the no-argument constructor marks both as unset with
     * Integer.MIN_VALUE.
     */
    protected class Coordinates {
        protected double lon;
        protected double lat;

        public Coordinates() {
            lon = Integer.MIN_VALUE;
            lat = Integer.MIN_VALUE;
        }

        public Coordinates(double lon, double lat) {
            this.lon = lon;
            this.lat = lat;
        }

        public void setLatitude(double lat) {
            this.lat = lat;
        }

        public void setLongitude(double lon) {
            this.lon = lon;
        }

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lon;
        }
    }
}
