/*
 * Plots altitude along an axis whose x range is either total time or total distance of a path,
 * depending on mAxisMode. setMinMaxInt only widens the shared range fields, so several paths can
 * grow one range. Up to three series are supplied per record: altitude, climb mapped onto a fixed
 * scale, and GPS altitude. Axis ticks are chosen in the localized unit and converted back to
 * meters for placement.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class ToDAltView extends AbstractToDAxisView {

  public ToDAltView(Activity context, AttributeSet attrs, int defStyleRes) {
    super(context, attrs, defStyleRes, true, true);
  }

  @Override
  protected void setMinMaxInt(Path forDisplay) {
    // Without an explicit path, the navigation path supplies the range.
    if (forDisplay == null)
      forDisplay = _logger.getNavigationPath();

    if ((forDisplay != null) && (forDisplay.getCount() > 0)) {

      if (mAxisMode == 0)
        _xMax = Math.max(_xMax, forDisplay.getTotalTime());
      else
        _xMax = Math.max(_xMax, forDisplay.getTotalDistance());
      _xMin = 0;
      _yMax = Math.max(_yMax, forDisplay.getMaxAlt());
      _yMin = Math.min(_yMin, forDisplay.getMinAlt());

      // Keeps a flat profile from collapsing the axis: 100 to 102 becomes 97.5 to 104.5.
      if (_yMax - _yMin < 5.0) {
        _yMax += 2.5;
        _yMin -= 2.5;
      }
    }

  }

  @Override
  protected double getYValue(BaseRec record) {
    if ((record != null) && (record instanceof Record))
      return (_logger.isViewingMode() ? ((Record) record).getNoneBlockingAlUseForViewOnly() : ((Record) record)
          .getAlt());
    return 0;
  }

  @Override
  protected double getYValue2(BaseRec record) {
    if ((record != null) && (record instanceof Record)) {
      Record prec = (Record) record;
      if (prec.getClimbInPPM() > Integer.MIN_VALUE) {
        // Maps climb onto a fixed scale with uphill going lower: 0 ppm gives 50, 100000 ppm gives
        // 20, and -100000 gives 80.
        return 50. + prec.getClimbInPPM() / -3333.3333;
      }
    }
    return Double.NaN;
  }

  @Override
  protected double getYValue3(BaseRec record) {
    if ((record != null) && (record instanceof Record)) {
      Record prec = (Record) record;
      // When getPsiAlt is present the GPS altitude is shown; otherwise the original GPS altitude
      // is used if present, else NaN.
      if (!Float.isNaN(prec.getPsiAlt()))
        return _logger.isViewingMode() ? prec.getNoneBlockingGpsAltUseForViewOnly() : prec.getGpsAlt();
      if (!Float.isNaN(prec.getOriginalAltGpsForDisplayOnly()))
        return prec.getOriginalAltGpsForDisplayOnly();
    }
    return Double.NaN;
  }

  @Override
  protected String getDimLabel() {
    if (mDim == null)
      mDim = mContext.getString(R.string.view_unit_alt);
    return mDim;
  }

  @Override
  protected String getViewLabel() {
    if (mLable == null)
      mLable = mContext.getString(R.string.view_label_alt);
    return mLable;
  }

  @Override
  protected String getUnit() {
    return _p_loc.getAltUnit();
  }

  @Override
  protected String getDisplayValue(double rawAlt) {
    // Truncates toward zero, so 123.9 displays as 123.
    return String.valueOf((int)_p_loc.getAltRawValuePreceise(rawAlt));
  }

  @Override
  protected double[] genYAxisBestRangeInLocalizedUnit() {
    // NEGATIVE_INFINITY means no range has been set yet, so no ticks are produced.
    if (_yMax != Double.NEGATIVE_INFINITY) {
      return _p_loc.getAltBestRoundRange(_yMax, _yMin);
    }
    return new double[0];
  }

  @Override
  protected double[] genYAxisRawValuesForBestRangeValues(double[] copy) {
    double result[] = new double[copy.length];
    for (int i = 0; i < copy.length; i++) {
      result[i] = _p_loc.getAltInMeterFromLocalizedValue(copy[i]);
    }
    return result;
  }



}
