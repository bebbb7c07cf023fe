/*
 * Draws the navigation path's altitude profile along a distance axis, highlights the active climb
 * and shows the current position and grade on it. The climb data is taken lazily from the
 * navigation path by checkIfClimbDataIsPresentAndInit, which also re-inits it with the current
 * record and resets ranges and fonts when the active climb changes. setMinMaxInt narrows the axis
 * ranges to the active climb, paintFirst moves the offsets to the current position, paintPath
 * fills the profile in grade colours, and paintRecord and paintLast overlay the marker, remaining
 * gain and distance, and the label.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

import java.util.Iterator;

/**
 * This View displays the active climb of the navigation path graphically.
 * Altitude is calculated to fit onto the vertical axis.
 * Time or distance is calculated to fit onto the horizontal axis.
 */
public class ClimbView extends AbstractToDAxisView {

    /**
     * Shared with the navigation path; it stays null until that path has climb data, and is
     * dropped by clearMinMaxDimensions so it is fetched again.
     */
    private Path.ClimbData mClimbData;
    private AbstractBaseViewImpl.FontPaintWithDimension fontSecondaryValue = null;
    /**
     * Starts at -1 so the first active climb number seen counts as a change and resets ranges and
     * fonts.
     */
    private int mLastKnownClimbIndex = -1;
    private AbstractBaseViewImpl.FontPaintWithDimension fontLabel2;
    /**
     * True while the centre text shows the distance to the climb, false while it shows details on
     * the climb; fonts are rebuilt when this flips.
     */
    private boolean iRenderModeDistOrDetails = true;
    /**
     * Hue for the lowest clamped grade; getColorForGrade lowers it by ten degrees per percent of
     * grade.
     */
    private final float MAXIMUM_HUE = 240;
    private final double MINIMUM_SLOPE = -12;
    private final double MAXIMUM_SLOPE = 20;
    private final double SLOPE_RANGE = MAXIMUM_SLOPE - MINIMUM_SLOPE;
    private float MARGIN4;

    public ClimbView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, true, true);
        mAxisMode = 1; // distance axis
        MARGIN4 = MARGIN * 4;

        // A software layer renders this view; paintPath draws with drawVertices and the overlays
        // use saveLayerAlpha.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /**
     * Expand the min/max range for the screen
     */
    @Override
    protected void setMinMaxInt(Path path) {
        // The navigation path is used whatever path is passed in, so the range always follows the
        // route being navigated.
        Path navPath = _logger.getNavigationPath(); //ignore the Path we get

        if (navPath != null && navPath.getCount() > 0) {
            // adapt x range
            if (mAxisMode == 0) { // time axis
                _xMax = Math.max(_xMax, navPath.getTotalTime());
            } else { // distance axis
                if (!checkIfClimbDataIsPresentAndInit() || mClimbData.mActiveClimb == null) {
                    // Without an active climb the x range is the whole path from 0. Otherwise it
                    // spans the active climb from its low record to its high record.
                    _xMin = 0;
                    _xMax = Math.max(_xMax, navPath.getTotalDistance());
                } else {
                    // On the distance axis with an active climb, the x range runs from the climb's
                    // low record to its high record, measured from the path start.
                    _xMin = Math.min(_xMin, mClimbData.mActiveClimb.lowRec.getDeltaDistanceFromStart());
                    _xMax = Math.max(_xMax, mClimbData.mActiveClimb.highRec.getDeltaDistanceFromStart()) ;
                }
            }

            if (!checkIfClimbDataIsPresentAndInit() || mClimbData.mActiveClimb == null) {
                _yMin = Math.min(_yMin, navPath.getMinAlt());
                _yMax = Math.max(_yMax, navPath.getMaxAlt());
            } else {
                // Adds headroom of 5% of the climb's gain: three of these below the low point and
                // two above the high point. For example, a 200 m gain gives 10 m, so the range
                // spans 30 m below the low point to 20 m above the high point.
                double precError = mClimbData.mActiveClimb.altGain * 0.05;
                _yMin = Math.min(_yMin, mClimbData.mActiveClimb.lowRec.getAlt() - 3d * precError);
                _yMax = Math.max(_yMax, mClimbData.mActiveClimb.highRec.getAlt() + 2d * precError);
            }
        }
    }

    @Override
    protected String getDimLabel() {
        if (mDim == null) {
            mDim = mContext.getString(R.string.view_unit_climb);
        }
        return mDim;
    }

    @Override
    protected String getViewLabel() {
        if (mLable == null)
            mLable = mContext.getString(R.string.view_label_climb);
        return mLable;
    }

    @Override
    protected String getUnit() {
        return _p_loc.getAltUnit();
    }

    @Override
    protected String getDisplayValue(double value) {
        // Converts metres to the localized altitude unit and truncates to a whole number for the
        // axis labels.
        return String.valueOf((int) _p_loc.getAltRawValuePreceise(value));
    }

    /**
     * Calculates the best displayable range for the y axis
     * 
     * format: <p>
     * first position: down x, last position up y
     */
    @Override
    protected double[] genYAxisBestRangeInLocalizedUnit() {
        // _yMax still at negative infinity means no altitude has been seen yet; an empty array
        // then gives no axis ticks.
        if (_yMax != Double.NEGATIVE_INFINITY) {
            return _p_loc.getAltBestRoundRange(_yMax, _yMin);
        }
        return new double[] {};
    }

    @Override
    protected double[] genYAxisRawValuesForBestRangeValues(double[] val) {
        double[] ret = new double[val.length];
        // Maps each localized tick value back to metres, which the rest of the view uses for the y
        // factor.
        for (int i = 0; i < val.length; i++)
            // in meter
            ret[i] = _p_loc.getAltInMeterFromLocalizedValue(val[i]);

        return ret;
    }

    /**
     * Takes the climb data from the navigation path if it is not held yet, then re-inits it with
     * the current record on each call. When the active climb number differs from the last seen
     * one, ranges and fonts are cleared so the next paint fits the new climb. Returns whether
     * climb data is held, whether or not a climb is active.
     */
    private boolean checkIfClimbDataIsPresentAndInit() {
        if (mClimbData == null) {
            Path navPath = _logger.getNavigationPath();
            if (navPath != null && navPath.mClimbData != null) {
                mClimbData = navPath.mClimbData;
            }
        }

        if ((mClimbData != null) && (_logger._currentRecord != null)) {
            mClimbData.init(_logger._currentRecord);
            if (mClimbData.mActiveClimbNum != mLastKnownClimbIndex) {
                mLastKnownClimbIndex = mClimbData.mActiveClimbNum;
                updateMinMaxCauseOfClimbChange();
            }
        }

        return (mClimbData != null);
    }

    @Override
    protected void clearMinMaxDimensions() {
        super.clearMinMaxDimensions();
        // The next climb check therefore fetches the climb data from the navigation path again.
        mClimbData = null;
    }

    private void updateMinMaxCauseOfClimbChange() {
        // Calls the base version only, so mClimbData is kept while the min/max range is cleared
        // for the new climb.
        super.clearMinMaxDimensions();
        fontLabel = null;
        fontLabel2 = null;
        fontPrimaryValue = null;
        fontSecondaryValue = null;
    }

    @Override
    public void ensureVisible() {
        // Rebuilds the range from the navigation path and then recomputes the drawing factors.
        updateMinMax(_logger.getNavigationPath(), false);
        calcInt();
    }

    @Override
    protected void updateFactorsInt() {
        // Runs the climb check first, so a climb change clears the ranges before the base factors
        // are computed.
        checkIfClimbDataIsPresentAndInit();
        super.updateFactorsInt();
    }

    // expand/overwrite received "last" canvas with our routines (eg. add a
    // floating marker, ruler)
    @Override
    protected void paintLast(Canvas canvas) {
        drawBorders(canvas, false);
        paintDimensions(canvas, null);

        StringBuffer path1 = new StringBuffer();
        StringBuffer path2 = new StringBuffer();

        path1.append(getViewLabel());
        if ((mClimbData != null) && (mClimbData.mActiveClimb != null)) {
            // Shows the active climb as a 1-based number out of the total, e.g. index 1 of 4 reads
            // "2/4".
            path1.append(" ").append(mClimbData.mActiveClimbNum + 1).append("/").append(mClimbData.size());
            // The leading symbol depends on the platform API level; both branches append the same
            // total climb altitude and climb length after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path2.append(" ").append("\u26F0\uFE0F");
            } else {
                path2.append(" ").append("\u2197\uFE0F");
            }
            path2.append(String.format("%.1f",_p_loc.getAltRawValuePreceise(mClimbData.mActiveClimb.getTotalClimbAlt()))).append(_p_loc.getAltUnit());
            path2.append("\uD83D\uDCCF").append(_p_loc.distance2p(mClimbData.mActiveClimb.climbLength));
        }

        if (fontLabel == null) {
            fontLabel = getFont("ANTLABEL", "ABCD", null, MARGIN * 8);
        }
        // The label goes in the lower left, one margin in from the bottom edge.
        paintText(canvas, path1.toString(), fontLabel, MARGIN,_height - MARGIN);

        if (path2.length() > 0) {
            String str = path2.toString();
            // The bold font is sized once so the text fits two thirds of the width. It is only
            // rebuilt after a layout or climb change clears fontLabel2.
            if ((fontLabel2 == null) && (path2.length() > 0)) {
                fontLabel2 = getBoldFont(str, (_width / 3f * 2f));
                fontLabel2.initP2();
            }

            // Draws the climb summary right-aligned in the top corner on a translucent layer with
            // alpha 96 out of 255.
            canvas.saveLayerAlpha(0, 0, _width, _height, 96, Canvas.ALL_SAVE_FLAG);
            paintText(canvas, str, fontLabel2, _width - MARGIN - fontLabel2.getAdvance(str), MARGIN + fontLabel2.getHeight());
            canvas.restore();

        }
    }

    @Override
    protected void paintFirst(Canvas canvas) {
        // check for layout change
        if (lastWidth != _width || lastHeight != _height) {
            fontLabel = null;
            fontLabel2 = null;
            fontPrimaryValue = null;
            fontSecondaryValue = null;
        }
        lastWidth = _width;
        lastHeight = _height;
        if (_logger._currentRecord != null && checkIfClimbDataIsPresentAndInit()) {
            double _fixedPathPosition = -1;

            if ((mClimbData != null) && (mClimbData.mActiveClimb != null)) {
                // The offset follows the point on the active climb closest to the current record.
                // Without such a point, it follows the record's own distance from the path start.
                mClimbData.findClosestLocation(_logger._currentRecord, _logger.getNavigationPath());
                if (mClimbData.mActiveClimbLoc != null) {
                    _fixedPathPosition = mClimbData.getTotalPathDistanceFromStartForActiveClimbLocation();
                } else {
                    _fixedPathPosition = _logger._currentRecord.getDeltaDistanceFromStart();
                }
            }
            // Stays -1 when no climb is active, so the offsets are left unchanged.
            if (_fixedPathPosition > -1) {
                updateOffsets(_fixedPathPosition);
            }
        }
    }

    /**
     * Paint the current record
     * 
     * @param canvas
     */
    @Override
    protected void paintRecord(Canvas canvas, final BaseRec cRec, final Path path) {
        double _xFactor_Local = _xFactor;
        float x, y;

        // has a zoomlevel
        if (!Double.isNaN(zoomXFactor)) {
            _xFactor_Local = zoomXFactor;
        }

        try {
            // sanity checks
            if (cRec == null || !(cRec instanceof Record) || !cRec.equals(_logger._currentRecord)) {
                return;
            }

            if ((mClimbData == null) || (mClimbData.mActiveClimb == null)) {
                return;
            }

            mClimbData.findClosestLocation((Record) cRec, _logger.getNavigationPath());
            // No point on the climb matches the record. The view then shows only the distance to
            // the nearer of the climb's start and end, and the fonts are dropped when switching in
            // from details mode because they were fitted to other text.
            if (mClimbData.mActiveClimbLoc == null) {
                if (!iRenderModeDistOrDetails) {
                    fontPrimaryValue = null;
                    fontSecondaryValue = null;
                }
                iRenderModeDistOrDetails = true;

                double distance = Math.min(
                        mClimbData.mActiveClimb.lowLoc.getFastDistance((Record) cRec),
                        mClimbData.mActiveClimb.highLoc.getFastDistance((Record) cRec));
                drawClimbDetails(canvas, distance);
                return;
            }

            // Switching from distance mode to details mode also drops the fonts so they are
            // refitted to the new text.
            if (iRenderModeDistOrDetails) {
                fontPrimaryValue = null;
                fontSecondaryValue = null;
            }
            iRenderModeDistOrDetails = false;

            double _fixedPathPosition = mClimbData.getTotalPathDistanceFromStartForActiveClimbLocation();
            double _fixedAlt = mClimbData.mActiveClimbLoc.preCalcAvgAlt;

            // calculate axis offset
            x = (float) ((_fixedPathPosition - _dimXOffset) * _xFactor_Local)+ yAxisMarkWidth + _displayXOffset;
            // The marker is placed at the closest climb point's path distance and averaged
            // altitude, not at the raw record position.
            y = _height - (MARGIN + (int) ((_fixedAlt - _dimYOffset) * _yFactor));

            drawRecord(canvas, x, y, false, false);
            drawClimbDetails(canvas, mClimbData.mActiveClimbLoc);
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // Divides parts per million by 10000 to get a percentage, e.g. 50000 ppm shows as
            // 5.0%. A failure here is swallowed, so the marker and details still show.
            drawGradeValue(canvas,x,y, mClimbData.mActiveClimbLoc.preCalcClimbInPPM /1e4f);
        }catch (Exception e) {
        }
    }

    protected void drawGradeValue(Canvas canvas, float x, float y, double gradeInPercentage) {
        String gradeString = String.format("%.1f", gradeInPercentage) + "%";
        // draw
        if (gradeString != null) {
            if (mFontValue == null) {
                mFontValue = getFont("TimeAxisLABEL", "ABCD", null, MARGIN * 6);
            }
            // above
            float textY = y - mFontValue.getHeight();
            // under, when the point is in the upper half
            if (y < _height / 2f) {
                textY = y + MARGIN * 2 + mFontValue.getHeight();
            }
            // left
            x -= mFontValue.getAdvance(gradeString) / 2;
            // too close to left border
            if (x < MARGIN) {
                x = MARGIN;
            } else if ((x + mFontValue.getAdvance(gradeString)) > (_width - MARGIN)) {
                // too close to right border
                x = _width - ((mFontValue.getAdvance(gradeString) / 2) * 2) - MARGIN;
            }

            this.paintText(canvas, gradeString, mFontValue, x, textY);
        }
    }

    private void drawClimbDetails(Canvas canvas, double distanceInMeter) {
        // Distance mode has only one line, so no second value is passed.
        drawClimbInfoText(canvas, _p_loc.distance2p(distanceInMeter), null);
    }

    private void drawClimbDetails(Canvas canvas, NormalizedLocation nLoc) {
        // Remaining gain is the climb's high point minus the current point's averaged altitude,
        // e.g. 850 m − 720 m shows 130 m, with the distance left to the climb end as the second
        // line.
        double altGain = mClimbData.mActiveClimb.highLoc.preCalcAvgAlt - nLoc.preCalcAvgAlt;
        drawClimbInfoText(canvas, String.format("%.1f", _p_loc.getAltRawValuePreceise(altGain)) + _p_loc.getAltUnit(),
                _p_loc.distance2p(mClimbData.getDistanceFromActiveLocationToClimbEnd()));
    }

    private void drawClimbInfoText(Canvas canvas, String l1Value, String l3Value) {
        // get length
        float length = 0;
        float cLength = 0;

        // The fonts are fitted to the first text shown after a reset and are only refitted when a
        // line no longer fits.
        if (fontPrimaryValue == null) {
            initFonts(l1Value);
        }

        length = fontPrimaryValue.getAdvance(l1Value);
        if (l3Value != null) {
            cLength = fontPrimaryValue.getAdvance(l3Value);
        }

        // reinit if the longer line does not fit
        float lengthWithMargin = length + MARGIN4;
        float cLengthWithMargin = MARGIN4 + cLength;
        // Only the longer of the two lines, plus four margins, is tested against getScreenSize();
        // the font is then refitted to that line and both widths are measured again.
        if (lengthWithMargin > cLengthWithMargin) {
            if (lengthWithMargin >= getScreenSize()) {
                initFonts(l1Value);
                length = fontPrimaryValue.getAdvance(l1Value);
                if (l3Value != null) {
                    cLength = fontPrimaryValue.getAdvance(l3Value);
                }
            }
        } else {
            if (cLengthWithMargin >= getScreenSize()) {
                initFonts(l3Value);
                length = fontPrimaryValue.getAdvance(l1Value);
                if (l3Value != null) {
                    cLength = fontPrimaryValue.getAdvance(l3Value);
                }
            }
        }

        // The first line ends just above the vertical centre and the second begins just below it,
        // each centred horizontally, drawn on a translucent layer with alpha 96.
        float l2ValuePos_x = _width / 2f - length / 2f;
        float l2ValuePos_y = (_height / 2f) - MARGIN / 2f;
        float l3ValuePos_x = _width / 2f - cLength / 2f;
        float l3ValuePos_y = (_height / 2f) + MARGIN / 2f + fontPrimaryValue.getHeight();

        canvas.saveLayerAlpha(0, 0, _width, _height, 96, Canvas.ALL_SAVE_FLAG);
        paintText(canvas, l1Value, fontPrimaryValue, l2ValuePos_x, l2ValuePos_y);
        if (l3Value != null) {
            paintText(canvas, l3Value, fontPrimaryValue, l3ValuePos_x, l3ValuePos_y);
        }
        canvas.restore();
    }

    private void initFonts(String str) {
        if (fontLabel == null) {
            fontLabel = getFont("ANTLABEL", "ABCD", null, MARGIN * 8);
        }
        if (fontLabel != null) {
            // The primary value font may use half the height minus the label font height and one
            // and a half margins.
            float defSize = (_height / 2f) - (fontLabel.getHeight() + MARGIN * 1.5f);
            fontPrimaryValue = calcSpeedAndHeadingFont(str, defSize, true);
            fontPrimaryValue.initP2();

            fontSecondaryValue = new AbstractBaseViewImpl.FontPaintWithDimension(fontPrimaryValue);
            fontSecondaryValue.initP2();
            // The secondary font copies the primary and scales both paints to 42% of its text
            // size.
            fontSecondaryValue.basePaint.setTextSize(fontPrimaryValue.basePaint.getTextSize() * 0.42f);
            fontSecondaryValue.extraPaint.setTextSize(fontPrimaryValue.extraPaint.getTextSize() * 0.42f);
        }
    }
    
    @Override
    protected void paintPath(Canvas canvas, final Path path, final int pathIndex, final int pathCount, final int lineType) {
        // Only the navigation path is drawn; other paths passed in are skipped.
        if (path.equals(_logger.getNavigationPath())) {
            final int baseColor = FORGROUND_COLOR;
            p1.setColor(baseColor);

            try {
                Record lRec = null;
                // Starting prevX at -2 keeps the first point from drawing a segment, since the
                // visibility check needs prevX at least MARGIN.
                float prevX = -2, prevY = -2;
                double _xFactor_Local = _xFactor;
                int fill = baseColor;

                // has a zoomlevel
                if (!Double.isNaN(zoomXFactor))
                    _xFactor_Local = zoomXFactor;

                if (path == null || path.getTsCount() <= 0)
                    return;

                // Baseline of the filled profile, one margin above the bottom edge.
                float pos_y_Local = _height - MARGIN;
                double pathPosition;

                Iterator<Record> it = path.mapGPS.iterator();

                Record record;
                while (it.hasNext()) {
                    if (it.hasNext()) {
                        record = it.next();
                        pathPosition = record.getDeltaDistanceFromStart();
                    } else {
                        pathPosition = 0;
                        record = null;
                    }

                    double recYValue = record.getAlt();

                    // Records without altitude are skipped without updating the previous point, so
                    // the next segment joins across the gap.
                    if (Double.isNaN(recYValue)) {
                        continue;
                    }
                    // calculate axis offset
                    float lCurX = (float) ((pathPosition - _dimXOffset) * _xFactor_Local) + yAxisMarkWidth + _displayXOffset;
                    float lCurY = _height - (MARGIN + (int) (_yFactor * (recYValue - _dimYOffset)));

                    drawName(canvas, record, lCurX, lCurY, fill, -1);
                    Record xRec = record;

                    // The line colour becomes red from a climb's start record and goes back to the
                    // base colour after a climb's end record. If the base colour is itself red,
                    // the foreground colour is used instead.
                    if (record.isClimbStart()) {
                        fill = Color.RED;
                        if (baseColor == Color.RED) {
                            fill = FORGROUND_COLOR;
                        }
                    }
                    else if ((lRec != null) && (lRec.isClimbEnd())) {
                        fill = baseColor;
                    }

                    // only paint segments inside the visible area
                    boolean paintCheckForwardOfXAxis = (prevX != lCurX) && prevX >= MARGIN && lCurX <= (_width - MARGIN);
                    if (paintCheckForwardOfXAxis) {
                        // All eight entries get the colour for the current record's grade, so each
                        // segment is filled in one colour.
                        final int[] clrs = { getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f), getColorForGrade(xRec.getClimbInPPM()/1e4f)};

                        Canvas.VertexMode vertexMode = Canvas.VertexMode.TRIANGLE_STRIP;
                        // Four corners given as eight coordinate values form a strip from the
                        // curve down to the baseline. The tops are clamped with Math.min so they
                        // never fall below the baseline.
                        canvas.drawVertices(vertexMode, 8, new float[] {prevX,Math.min(prevY,pos_y_Local),prevX,pos_y_Local,lCurX,Math.min(lCurY,pos_y_Local),lCurX,pos_y_Local}, 0,null, 0, clrs, 0 ,null, 0,0, p1);
                        drawLine(canvas, lRec, prevX, prevY, record, lCurX, lCurY,
                                xRec.isAfterPause(),
                                fill
                                ,lineType);
                    }

                    prevX = lCurX;
                    prevY = lCurY;
                    lRec = xRec;
                }
                p1.setColor(baseColor);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps the grade to −12..20% and maps it to hue 240 minus ten degrees per percent above −12.
     * For example, −12% gives 240, 0% gives 120, and 20% gives −80, which wraps to 280. Colours
     * are fully saturated with alpha 192.
     */
    private Integer getColorForGrade(double gradeInPercentage) {
        gradeInPercentage = Math.max(MINIMUM_SLOPE, Math.min(MAXIMUM_SLOPE, gradeInPercentage));
        float deltaHue = (float)((((gradeInPercentage - MINIMUM_SLOPE) / SLOPE_RANGE * SLOPE_RANGE)) * 10);
        float hue = MAXIMUM_HUE - deltaHue;
        if (!(hue >= 0)) {
            hue += 360;
        }
        return Color.HSVToColor(192,new float[]{hue,1.0f,1.0f});
    }

    @Override
    protected double getYValue(BaseRec cRec) {
        // Returns NaN regardless of record; altitudes are drawn by paintPath and paintRecord
        // instead.
        return Double.NaN;
    }

    @Override
    protected double getYValue2(BaseRec cRec) {
        return Double.NaN;
    }

}
