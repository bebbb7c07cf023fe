/*
 * Plots speed along an axis whose x range is either total time or total distance of a path,
 * depending on mAxisMode, with the y axis always starting at zero. Three series come from each
 * record: speed, average speed since the start, and original speed. Axis ticks are picked in the
 * localized unit, converted back with speedToMeterPerSecond for placement, and labelled with two
 * trimmed digits.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class ToDSpeedView extends AbstractToDAxisView {

  public ToDSpeedView(Activity context, AttributeSet attrs, int defStyleRes) {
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
      _yMax = Math.max(_yMax, forDisplay.getMaxV());
      // Speed is drawn from zero, unlike altitude, which keeps its own minimum.
      _yMin = 0;
    }
  }

  @Override
  protected double getYValue(BaseRec record) {
    if ((record != null) && (record instanceof Record))
      return ((Record) record).getSpeed();
    return 0;
  }

  @Override
  protected double getYValue2(BaseRec record) {
    if ((record != null) && (record instanceof Record)) {
      double delta = ((Record) record).getDeltaDistanceFromStart();
      // The average is skipped until 15 distance units have been covered, which also avoids
      // dividing by a near-zero time. Example: 300 over a time value of 60000 gives 300 / 60 = 5.
      if (delta >= 15) {
        delta /= (record.getDeltaTimeFromStart() / 1000.);
        return delta;
      }
    }
    return Double.NaN;
  }

  @Override
  protected double getYValue3(BaseRec record) {
    if ((record != null) && (record instanceof Record)) {

      return ((Record) record).getOriginalSpeed();
    }
    return Double.NaN;
  }

  @Override
  protected String getDimLabel() {
    if (mDim == null)
      mDim = mContext.getString(R.string.view_unit_speed);
    return mDim;
  }

  @Override
  protected String getViewLabel() {
    if (mLable == null)
      mLable = mContext.getString(R.string.view_label_speed);
    return mLable;
  }

  @Override
  protected String getUnit() {
    return _p_loc.getSpeedUnit();
  }

  @Override
  protected String getDisplayValue(double rawSpeed) {
    return _p_loc.getSpeedValue(rawSpeed);
  }

  @Override
  protected double[] genYAxisBestRangeInLocalizedUnit() {

    // NEGATIVE_INFINITY means no range has been set yet, so no ticks are produced.
    if (_yMax != Double.NEGATIVE_INFINITY) {
      return _p_loc.getSpeedBestRoundRange(_yMax, _yMin);
    }
    return new double[0];
  }

  @Override
  protected double[] genYAxisRawValuesForBestRangeValues(double[] copy) {
    double result[] = new double[copy.length];
    for (int i = 0; i < copy.length; i++) {
      result[i] = _p_loc.speedToMeterPerSecond(copy[i]);
    }
    return result;
  }

  @Override
  protected String[] genYAxisLabels(double[] rawValuesInUnit) {
    String[] result = new String[rawValuesInUnit.length];

    for (int i = 0; i < rawValuesInUnit.length; i++) {
      // Labels are built from the localized tick values, trimmed by the formatter to 2 digits.
      result[i] = _formatter.trimDigits(Double.toString(rawValuesInUnit[i]), 2);
    }

    return result;
  }

}
