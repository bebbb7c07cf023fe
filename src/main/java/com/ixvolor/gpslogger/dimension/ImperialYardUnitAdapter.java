/*
 * Supplies the map scale bar with a fixed list of yard lengths, their text labels and the
 * meters-per-yard ratio, all through one shared INSTANCE.
 */
package com.ixvolor.gpslogger.dimension;

import org.oscim.scalebar.DistanceUnitAdapter;

/**
 * Scalebar custom unit adapter to show yard and mile values
 */
public class ImperialYardUnitAdapter implements DistanceUnitAdapter {
  private static final int ONE_MILE = 1760; // yards in 1 mile
  /**
   * The number of meters in one yard.
   */
  private static final double METER_YARD_RATIO = 0.9144;

  /**
   * Every entry from 1760 upward is a whole number of miles, so the integer division in
   * getScaleText gives exact labels, such as 8800 becoming "5 mi".
   */
  private static final int[] SCALE_BAR_VALUES = {35200000, 17600000, 8800000,
    3520000, 1760000, 880000, 352000, 176000, 88000, 35200, 17600, 8800, 1760, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};

  public static final ImperialYardUnitAdapter INSTANCE = new ImperialYardUnitAdapter();

  private ImperialYardUnitAdapter() {
  }

  @Override
  public int[] getScaleBarValues() {
    return SCALE_BAR_VALUES;
  }

  @Override
  public String getScaleText(int yardScale) {
    if (yardScale < ONE_MILE) {
      return yardScale + " yd";
    } else {
      // Integer division by 1760 yields whole miles.
      return (yardScale / ONE_MILE) + " mi";
    }
  }

  @Override
  public double getMeterRatio() {
    return METER_YARD_RATIO;
  }
}
