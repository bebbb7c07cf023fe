/*
 * Charts a path's pressure values over time and paints the current value as a centered number with
 * two decimals. setMinMaxInt widens the inherited extents from the path's minimum and maximum
 * pressure. getYValue prefers a record's average pressure over its instantaneous reading and feeds
 * both the chart and the painted number, while getYValue2 always returns NaN. paintRecord draws
 * the superclass chart first and then the number on a translucent layer, reusing a cached font
 * until the size or the text width requires a new one.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordPSI;

public class PSIView extends AbstractToDAxisView {

    public PSIView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, false, false);
    }

    @Override
    protected void setMinMaxInt(Path path) {
        if (path != null) {
            if (path.hasPSICount()) {
                _xMax = Math.max(_xMax, path.getTotalTime());
                _xMin = 0; // always 0 to simplify the view
                // Unlike the power view, the lower bound follows the path's smallest pressure
                // instead of being pinned to 0.
                _yMax = Math.max(_yMax, path.getMaxPSI());
                _yMin = Math.min(_yMin, path.getMinPSI());
            }
        }
    }

    @Override
    protected double getYValue(BaseRec rec) {
        if (rec != null && rec instanceof RecordPSI) {
            RecordPSI recPsi = (RecordPSI) rec;
            // The average is used whenever it is not NaN. Otherwise the raw reading is used, and a
            // raw value of -1 means missing and yields NaN.
            if (!Float.isNaN(recPsi.avgPsi)) {
                return recPsi.avgPsi;
            } else {
                float powValue = recPsi.psi;
                if (powValue != -1) {
                    return powValue;
                } else {
                    return Double.NaN;
                }
            }
        } else {
            return Double.NaN;
        }
    }

    @Override
    protected double getYValue2(BaseRec rec) {
        return Double.NaN;
    }

    @Override
    protected String getDimLabel() {
        if (mDim == null) {
            mDim = mContext.getString(R.string.view_unit_psi);
        }
        return mDim;
    }

    @Override
    protected String getViewLabel() {
        if (mLable == null) {
            mLable = mContext.getString(R.string.view_label_psi);
        }
        return mLable;
    }

    @Override
    protected String getUnit() {
        return "mbar";
    }

    @Override
    protected String getDisplayValue(double value) {
        return String.valueOf((int) value);
    }

    @Override
    protected double[] genYAxisBestRangeInLocalizedUnit() {
        double[] range;
        if (_yMax != Double.NEGATIVE_INFINITY) {
            // Both extents pass through the altitude conversion helper before the rounded range is
            // picked. An empty array is returned when no maximum was recorded.
            range = _p_loc.getAltBestRoundRange(
                    _p_loc.getAltInMeterFromLocalizedValue(_yMax),
                    _p_loc.getAltInMeterFromLocalizedValue(_yMin)); // we do not
            // need an offset
        } else {
            range = new double[] {};
        }
        return range;
    }

    @Override
    protected double[] genYAxisRawValuesForBestRangeValues(double[] bestRangeValues) {
        double[] bestRangeRawValues = new double[bestRangeValues.length];
        // The tick values are copied one to one into a new array of equal length, with no unit
        // conversion back.
        for (int val = 0; val < bestRangeValues.length; val++)
            bestRangeRawValues[val] = bestRangeValues[val];
        return bestRangeRawValues;
    }

    @Override
    protected void paintRecord(Canvas canvas, BaseRec rec, Path path) {
        // NaN leaves the value at -1, which selects the no-data screen. A real reading of exactly
        // -1.0 takes the same path.
        float value = -1;
        double rawValue = getYValue(rec);
        if (!Double.isNaN(rawValue)) {
            value = (Double.valueOf(rawValue)).floatValue();
        }
        if (value == -1) {
            paintNoData(canvas);
            return;
        }
        super.paintRecord(canvas, rec, path);
        // Formats with the default locale, so 1013.256 becomes "1013.26", or "1013,26" under a
        // locale that uses a decimal comma.
        String s = String.valueOf(String.format("%.2f", value));
        if (lastWidth != _width || lastHeight != _height) {
            fontPrimaryValue = null;
        }
        lastWidth = _width;
        lastHeight = _height;
        if (s != null) {
            // The font is sized to the current string when none is cached, after a resize clears
            // it, or once the text has reached the screen size.
            if (fontPrimaryValue == null || fontPrimaryValue.getAdvance(s) >= getScreenSize()) {
                fontPrimaryValue = calcSpeedAndHeadingFont(s,
                        _height - 4 * MARGIN, true);
            }
        }
        if (s != null) {
            float adv = 0f;
            // Alpha 96 out of 255 makes the number translucent over the chart until the restore
            // composites the layer.
            canvas.saveLayerAlpha((float) 0.0, (float) 0.0, (float) _width, (float) _height,
                    96, Canvas.ALL_SAVE_FLAG);

            // now draw it centered
            adv = fontPrimaryValue.getAdvance(s);
            paintText(canvas, s, fontPrimaryValue,
                    ((float) _width - adv) / 2f,
                    fontPrimaryValue.getScreenHeightCenteredFontPosition());
            canvas.restore();
        }
    }

    @Override
    protected void paintDimensions(Canvas canvas, Record rec) {
        super.paintDimensions(canvas, rec);
    }
    
}
