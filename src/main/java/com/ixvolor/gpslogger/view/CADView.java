/*
 * Plots cadence from RecordCAD records against time, with the average cadence as a second series,
 * and overlays the current cadence as a large, translucent, centred number. setMinMaxInt widens
 * the shared axis bounds from each path's cadence extremes. getYValue and getYValue2 read cad and
 * avgCad and return NaN when a value is absent, and paintRecord uses that NaN to show no data.
 * paintRecord caches its font until the view size changes, and the y-axis ticks reuse the altitude
 * helpers of _p_loc.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordCAD;

public class CADView extends AbstractToDAxisView {

    public CADView(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle, false, false);
    }

    @Override
    protected void setMinMaxInt(Path path) {
        if (path == null || !path.hasCADCount()) {
            return;
        }

        // The x range uses the path's overall total time.
        _xMax = Math.max(_xMax, path.getTotalTime());
        _xMin = 0;

        _yMax = Math.max(_yMax, path.getMaxCAD());
        // The minimum is capped at 35: with a lowest cadence of 70, _yMin becomes at most 35, so
        // the axis never starts above 35.
        _yMin = Math.min(_yMin, Math.min(path.getMinCAD(), 35));
    }

    @Override
    protected double getYValue(BaseRec rec) {
        double y = Double.NaN;
        if (rec != null && rec instanceof RecordCAD) {
            int cad = ((RecordCAD)rec).cad;
            // Only -1 means no cadence, so other negative values are still plotted.
            if (cad != -1){
                y = cad;
            }   
        }
        return y;
    }

    @Override
    protected double getYValue2(BaseRec rec) {
        double y = Double.NaN;
        if (rec != null && rec instanceof RecordCAD) {
            double avgCad = ((RecordCAD)rec).avgCad;
            if (!Double.isNaN(avgCad)){
                y = avgCad;
            }
        }
        return y;
    }

    @Override
    protected String getDimLabel() {
        if (mDim == null) {
            mDim = mContext.getString(R.string.view_unit_cad);
        }
        return mDim;
    }

    @Override
    protected String getViewLabel() {
        if (mLable == null) {
            mLable = mContext.getString(R.string.view_label_cad);
        }
        return mLable;
    }

    @Override
    protected String getUnit() {
        return "rpm";
    }

    @Override
    protected String getDisplayValue(double y) {
        // The cast truncates, so 89.7 rpm is shown as "89".
        return String.valueOf((int)y);
    }

    // Reuses the altitude helper to compute a rounded range for the y axis
    @Override
    protected double[] genYAxisBestRangeInLocalizedUnit() {
        // An unset maximum of negative infinity yields an empty range instead of being passed to
        // the helper.
        if (_yMax != Double.NEGATIVE_INFINITY) {
            return _p_loc.getAltBestRoundRange(_yMax, _yMin);
        } else {
            return new double[]{};
        }
    }

    // Maps the rounded range values back to raw values via the altitude helper
    @Override
    protected double[] genYAxisRawValuesForBestRangeValues(double bestRangeArray[]) {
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
        String strY = null;
        // A NaN cadence leaves y at -1 and shows the no-data state, and so does a real cadence of
        // -1 after truncation.
        if (y == -1) {
            paintNoData(canvas);
            return;
        }

        super.paintRecord(canvas, rec, path);

        strY = String.valueOf(y);

        // Resizing drops the cached font so that it is recomputed for the new height.
        if (lastWidth != _width || lastHeight != _height) {
            fontPrimaryValue = null;
        }
        lastWidth = _width;
        lastHeight = _height;

        if (strY != null
                && (fontPrimaryValue == null || fontPrimaryValue
                        .getAdvance(strY) >= getScreenSize())) {
            fontPrimaryValue = calcSpeedAndHeadingFont(strY, _height
                    - MARGIN * 4, true);
        }
        if (strY != null) {
            // The alpha works out to 96 of 255, about 38% opacity, for the centred value.
            canvas.saveLayerAlpha(0f, 0f, _width, _height,
                    (int) (255 * 0.3782), Canvas.ALL_SAVE_FLAG);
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
}
