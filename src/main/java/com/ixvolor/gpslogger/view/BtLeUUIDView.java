/*
 * Plots the number of currently active beacons carried by each RecordBtLeUUID against time, and
 * overlays the current count as a large, translucent, centred number. setMinMaxInt widens the
 * shared axis bounds from each path. getYValue turns a record into a y value, or NaN when there is
 * no data, and both painting methods depend on that NaN. paintPath walks path.mapBTLEUUID to draw
 * the line, a gradient-filled area under it and bracket markers around pauses. paintRecord caches
 * its font in fields until the view size changes. Y-axis ticks reuse the altitude helpers of
 * _p_loc.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;

import java.util.ArrayList;
import java.util.Iterator;

public class BtLeUUIDView extends AbstractToDAxisView {

    public BtLeUUIDView(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle, true, false);
    }

    @Override
    protected void setMinMaxInt(Path path) {
        if (path == null || !path.hasBTLEUUIDCount()) {
            return;
        }

        // Bounds only ever grow across calls, so with several paths the axis spans the largest of
        // them, while both minimums are pinned to zero so the chart starts at the origin.
        _xMax = Math.max(_xMax, path.getTotalTimeBtLeUUID());
        _xMin = 0;

        _yMax = Math.max(_yMax, path.getMaxBtLeUUID());
        _yMin = 0;
    }

    @Override
    protected double getYValue(BaseRec rec) {
        double y = Double.NaN;
        if (rec != null && rec instanceof RecordBtLeUUID) {
            int totalNumOfCurrentActiveBeacons = ((RecordBtLeUUID)rec).totalNumOfCurrentActiveBeacons;
            // Any negative count, not just -1, becomes NaN, which paintRecord shows as no data and
            // paintPath skips.
            if (totalNumOfCurrentActiveBeacons > -1){
                y = totalNumOfCurrentActiveBeacons;
            }
        }
        return y;
    }

    @Override
    protected double getYValue2(BaseRec rec) {
        // Only one series is plotted, so the second and third y values are always NaN.
        return Double.NaN;
    }

    @Override
    protected double getYValue3(BaseRec rec) {
        return Double.NaN;
    }

    @Override
    protected String getDimLabel() {
        // The string is loaded once and then cached in mDim.
        if (mDim == null) {
            mDim = mContext.getString(R.string.view_unit_btlebeacon);
        }
        return mDim;
    }

    @Override
    protected String getViewLabel() {
        if (mLable == null) {
            mLable = mContext.getString(R.string.view_label_btlebeacon);
        }
        return mLable;
    }

    @Override
    protected String getUnit() {
        return "#";
    }

    @Override
    protected String getDisplayValue(double y) {
        // The cast truncates toward zero, so 3.9 is shown as "3".
        return String.valueOf((int)y);
    }

    // Reuses the altitude helper to compute a rounded range for the y axis
    @Override
    protected double[] genYAxisBestRangeInLocalizedUnit() {
        // While _yMax is still negative infinity an empty range is returned, so infinity is never
        // passed to the helper.
        if (_yMax != Double.NEGATIVE_INFINITY) {
            return _p_loc.getAltBestRoundRange(_yMax, _yMin);
        } else {
            return new double[]{};
        }
    }

    // Maps the rounded range values back to raw values via the altitude helper
    @Override
    protected double[] genYAxisRawValuesForBestRangeValues(double bestRangeArray[]) {
        // The result has the same length as the input, so an empty range yields an empty array.
        double[] result = new double[bestRangeArray.length];
        for (int i = 0; i < bestRangeArray.length; i++) {
            result[i] = _p_loc.getAltInMeterFromLocalizedValue(bestRangeArray[i]);
        }
        return result;
    }

    @Override
    protected void paintRecord(Canvas canvas, BaseRec rec, Path path) {
        double d = getYValue(rec);
        int y = -1;
        if (!Double.isNaN(d)) {
            Double db0 = Double.valueOf(d);
            y = db0.intValue();
        }
        // getYValue never returns a negative number, so -1 here only means the record had no
        // usable count.
        if (y == -1) {
            paintNoData(canvas);
            return;
        }

        // The base drawing comes first so the translucent count is painted on top of it.
        super.paintRecord(canvas, rec, path);

        paintRecord(canvas, y, path);
    }

    private void paintRecord(Canvas canvas, int y, Path path) {

        String strY = String.valueOf(y);

        // A size change drops the cached font so that it is recomputed for the new height.
        if (lastWidth != _width || lastHeight != _height) {
            fontPrimaryValue = null;
        }
        lastWidth = _width;
        lastHeight = _height;

        // strY comes from String.valueOf(int) and is never null here, so the font is rebuilt only
        // when it is missing or the text is at least getScreenSize() wide.
        if (strY != null
                && (fontPrimaryValue == null || fontPrimaryValue
                .getAdvance(strY) >= getScreenSize())) {
            fontPrimaryValue = calcSpeedAndHeadingFont(strY, _height
                    - MARGIN * 4, true);
        }
        if (strY != null) {
            // 255 * 0.3782 is 96.44, cast to 96, so the number is drawn at about 38% opacity, and
            // restore() below pops this layer.
            canvas.saveLayerAlpha(0f, 0f, _width, _height,
                    (int) (255 * 0.3782), Canvas.ALL_SAVE_FLAG);
            // The text is centred horizontally: a width of 400 and an advance of 100 give x = 150.
            paintText(canvas, strY, fontPrimaryValue,
                    (_width - fontPrimaryValue.getAdvance(strY)) / 2f,
                    fontPrimaryValue.getScreenHeightCenteredFontPosition());
            canvas.restore();
        }
    }

    @Override
    protected void paintDimensions(Canvas canvas, Record rec) {
        super.paintDimensions(canvas, rec);
    }

    @Override
    protected void paintPath(Canvas canvas, Path path, int color,
                             int bookmarkIndex, int mode) {
        if (mode > 1 && _logger.getPath() != null) {
            return;
        }
        p1.setColor(color);

        try {
            // A zoom factor, when it is set, replaces the normal pixels-per-unit factor.
            double ppx = _xFactor;
            if (!Double.isNaN(zoomXFactor)) {
                ppx = zoomXFactor;
            }

            if (path == null || path.getTsCount() <= 0) {
                return;
            }

            boolean rightStarted = false;
            ArrayList<BaseRec> pause = new ArrayList<BaseRec>();
            int txtcolor = CURRENT_REC_COLOR;
            android.graphics.Path path1 = new android.graphics.Path();
            path1.reset();
            float py = Float.NaN;
            float px = Float.NaN;
            float lx = -1f;
            float top = _height;
            Iterator<RecordBtLeUUID> cnt_iter = path.mapBTLEUUID.iterator();
            if (null != cnt_iter) {
                BaseRec prev = null;
                BaseRec lastR = null;
                for (; cnt_iter.hasNext();) {
                    BaseRec record = (BaseRec)cnt_iter.next();
                    double d = super.getXValue(record);
                    double b = getYValue(record);
                    float y;
                    if (!Double.isNaN(b)) {
                        // The result is truncated to whole pixels: d = 60, offset 0, ppx 2,
                        // yAxisMarkWidth 40 and display offset 0 give x = 160.
                        float x = (int) ((d - _dimXOffset) * ppx) + yAxisMarkWidth
                                + _displayXOffset;
                        // Canvas y grows downward, so values are subtracted from the height:
                        // height 300, MARGIN 10, _yFactor 20 and b = 5 give y = 190.
                        y = _height - (MARGIN + (int) (_yFactor * (b - _dimYOffset)));

                        if (prev != null) {
                            // A pause is collected only after the first record, and only when
                            // pause info is rendered or the pause length is exactly 1.
                            if (record.isAfterPause()
                                    && (_p_renderPauseInfo || record.pauseLenght() == 1)) {
                                pause.add(record);
                            }
                        }

                        // The first valid point is only stored, and the loop stops if it already
                        // lies past the right margin. Each later point draws a segment from the
                        // previous point and extends the fill path, which starts at the baseline
                        // under that first point.
                        if (!Float.isNaN(px)) {
                            drawLine(canvas, lastR, px, py, record, x, y,
                                    record.isAfterPause(), color, mode);
                            if (!rightStarted) {
                                path1.moveTo(px, _height - MARGIN);
                                path1.lineTo(px, py);
                                rightStarted = true;
                            }
                            path1.lineTo(x, y);
                            // top tracks the highest point on screen, which is the smallest y, and
                            // the gradient starts there.
                            top = Math.min(y, top);
                            lx = x;
                        } else {
                            if (x > (_width - MARGIN)) {
                                break;
                            }
                        }
                        px = x;
                        lastR = record;
                    } else {
                        // A NaN record keeps the previous y, so the next valid point connects from
                        // the last valid height.
                        y = py;
                    }
                    p1.setColor(color);
                    prev = record;
                    py = y;
                }
                if (rightStarted) {
                    // Dropping back to the baseline at the last x closes the area under the curve
                    // for the fill.
                    path1.lineTo(lx, _height - MARGIN);
                    path1.setLastPoint(lx, _height - MARGIN);
                }
                // Style, alpha and shader are saved and restored afterwards so the temporary fill
                // settings do not leak into later drawing with p1.
                Paint.Style style = p1.getStyle();
                int ca = p1.getAlpha();
                Shader shader = p1.getShader();
                p1.setStyle(Paint.Style.FILL_AND_STROKE);
                p1.setAlpha(192);
                // The vertical gradient runs from the line colour at the curve's top to the
                // background colour at the baseline.
                p1.setShader(new LinearGradient(0, top, 0,
                        _height - MARGIN, p1.getColor(),
                        BACKGROUND_COLOR, Shader.TileMode.MIRROR));
                canvas.drawPath(path1, p1);
                p1.setStyle(style);
                p1.setAlpha(ca);
                p1.setShader(shader);
            }

            if (pause.size() <= 0) {
                return;
            }

            // Pauses of length 1 or less are labelled "Lap n", starting at "Lap 2" and counting
            // up, while longer pauses show their formatted duration in the current-record colour.
            int y3 = 2;
            // curValid flips after each pause, so the labels alternate between above and below the
            // vertical centre.
            boolean curValid = true;
            for (Iterator<BaseRec> pauseIter = pause.iterator(); pauseIter.hasNext();) {
                BaseRec record = pauseIter.next();
                int nextcolor = p1.getColor();
                long lapMs = record.pauseLenght();
                String txt = "Lap " + y3;
                if (lapMs > 1) {
                    String s = _formatter.duration2pShortWithUnit(lapMs);
                    p1.setColor(txtcolor);
                    scaleFont.setColor(txtcolor);
                    txt = s;
                } else {
                    p1.setColor(AXIS_COLOR);
                    scaleFont.setColor(AXIS_COLOR);
                    y3++;
                }
                float w = getAdvanceIntXD0(scaleFont, txt);
                float tickHight = getAdvanceIntXD1(scaleFont);
                float tickWidth = w / 2 + MARGIN;
                float x2 = 0;
                float x1 = 0;
                // x1 and x2 are computed only in axis mode 0 and otherwise both stay 0. x2 is the
                // pause start, and x1 is this record's time minus its delta time.
                if (mAxisMode == 0) {
                    x1 = (int)((record.getDeltaTimeFromStart() - record
                            .getDeltaTime() - _dimXOffset) * ppx)
                            + yAxisMarkWidth + _displayXOffset;
                    x2 = (int)((record.getDeltaTimeFromStart() - lapMs - _dimXOffset) * ppx)
                            + yAxisMarkWidth + _displayXOffset;
                }
                float objecty = _height / 2 - 3 * tickHight;
                if (!curValid) {
                    objecty = _height / 2 + 3 * tickHight;
                }
                // Each pause gets two brackets, one hanging from the top margin and one rising
                // from the bottom margin: vertical lines at x2 and x1, a horizontal bar between
                // them and slanted ticks at both ends.
                float h = _height - objecty - tickHight - getPixel(7);
                canvas.drawLine(x2, MARGIN, x2, h, p1);
                float h2 = _height - objecty - tickHight
                        - getPixel(2);
                canvas.drawLine(x2 - tickWidth, h2, x2, h, p1);
                canvas.drawLine(x2, h, x1, h, p1);
                canvas.drawLine(x1 + tickWidth, h2, x1, h, p1);
                canvas.drawLine(x1, MARGIN, x1, h, p1);
                h2 = _height - MARGIN - objecty + tickHight + getPixel(9);
                canvas.drawLine(x2, _height - MARGIN, x2, h2, p1);
                h = h2;
                h2 = _height - MARGIN - objecty + tickHight
                        + getPixel(4);
                canvas.drawLine(x2 - tickWidth, h2, x2, h, p1);
                canvas.drawLine(x2, h, x1, h, p1);
                canvas.drawLine(x1 + tickWidth, h2, x1, h, p1);
                canvas.drawLine(x1, _height - MARGIN, x1, h, p1);
                if (txt != null) {
                    p1.setColor(nextcolor);
                    p1.setStyle(Paint.Style.FILL_AND_STROKE);
                    p1.setAlpha(128);
                    // tickWidth - MARGIN equals half the text width, so the label is centred
                    // between x1 and x2.
                    canvas.drawText(txt, (x1 + x2) / 2 - (tickWidth - MARGIN),
                            _height - objecty, scaleFont);
                }
                curValid = !curValid;
                p1.setColor(nextcolor);
                scaleFont.setColor(nextcolor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
