/*
 * Charts a path's power readings over time and paints the current record's power as a large
 * centered number, with a left/right balance split under it when the record has one. setMinMaxInt
 * widens the inherited extent fields from the path. getYValue, getYValue2 and getYValue3 supply
 * instantaneous power, average power and shifted balance per record, and return NaN where a record
 * has no value. paintRecord first lets the superclass draw and then lays the text over it on a
 * translucent layer. The cached fonts are rebuilt whenever the view size changes.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordPOW;

public class POWView extends AbstractToDAxisView {

    /**
     * Fonts for the balance ratio (42% of the primary size) and the average-balance hint (30%).
     * They stay null until a record with balance is painted and are reset to null on a resize.
     */
    protected FontPaintWithDimension fontBalance = null;
    protected FontPaintWithDimension fontBalance2 = null;

    public POWView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, false, false);
    }

    @Override
    protected void setMinMaxInt(Path path) {
        if (path != null) {
            // Only paths that report power counts contribute. Because Math.max accumulates into
            // the fields, repeated calls keep the largest total time and the largest power seen so
            // far, while the minimums stay pinned at 0.
            if (path.hasPOWCount()) {
                _xMax = Math.max(_xMax, path.getTotalTime());
                _xMin = 0; // always 0 to simplify the view
                _yMin = 0; // for POW always 0
                int[] powArray = path.getMaxPOW();
                if (powArray != null) {
                    // Reads only the first availPowerValueCount entries, capped by the array
                    // length so the loop cannot index past the end. For example, an array of
                    // length 5 with a count of 3 scans indices 0 to 2.
                    int end = Math.min(powArray.length, path.availPowerValueCount);
                    int i;
                    for (i = 0; i < end; i++) {
                        _yMax = Math.max(_yMax, powArray[i]);
                    }
                }
            }
        }
    }

    @Override
    protected double getYValue(BaseRec rec) {
        if (rec != null && rec instanceof RecordPOW) {
            int value = ((RecordPOW) rec).pow;
            // A stored power of -1 marks a missing reading and is reported as NaN.
            if (value != -1) {
                return value;
            } else {
                return Double.NaN;
            }
        } else {
            return Double.NaN;
        }
    }

    @Override
    protected double getYValue2(BaseRec rec) {
        if (rec != null && rec instanceof RecordPOW) {
            double valueAvgPOW = ((RecordPOW) rec).avgPow;
            // An average of zero or below counts as no value.
            if (valueAvgPOW > 0) {
                return valueAvgPOW;
            } else {
                return Double.NaN;
            }
        } else {
            return Double.NaN;
        }
    }

    @Override
    protected double getYValue3(BaseRec rec) {
        if (rec != null && rec instanceof RecordPOW) {
            // The raw balance is stored relative to an even split, so adding 50 turns it into the
            // left share. A raw 2 becomes 52, which is painted as "52:48". After the shift, only a
            // raw value of -51 reaches the NaN branch.
            int balance = ((RecordPOW) rec).bal + 50;
            if (balance != -1) {
                return balance;
            } else {
                return Double.NaN;
            }
        } else {
            return Double.NaN;
        }
    }

    @Override
    protected String getDimLabel() {
        // The unit label is loaded from string resources on first use and cached in mDim; the view
        // label below uses the same pattern with mLable.
        if (mDim == null) {
            mDim = mContext.getString(R.string.view_unit_pow);
        }
        return mDim;
    }

    @Override
    protected String getViewLabel() {
        if (mLable == null) {
            mLable = mContext.getString(R.string.view_label_pow);
        }
        return mLable;
    }

    @Override
    protected String getUnit() {
        return "Watt";
    }

    @Override
    protected String getDisplayValue(double value) {
        // The cast truncates toward zero, so 249.8 is shown as "249".
        return String.valueOf((int) value);
    }

    @Override
    protected double[] genYAxisBestRangeInLocalizedUnit() {
        double[] range;
        // NEGATIVE_INFINITY means no path raised the maximum. In that case an empty range is
        // returned. Otherwise the altitude rounding helper picks round tick values between the
        // extents as they are.
        if (_yMax != Double.NEGATIVE_INFINITY) {
            range = _p_loc.getAltBestRoundRange(_yMax, _yMin); // we do not
            // need an offset
        } else {
            range = new double[] {};
        }
        return range;
    }

    @Override
    protected double[] genYAxisRawValuesForBestRangeValues(double[] bestRangeValues) {
        // The result has the same length as the input, and each rounded tick is passed back
        // through the altitude conversion helper.
        double[] bestRangeRawValues = new double[bestRangeValues.length];
        for (int val = 0; val < bestRangeValues.length; val++)
            bestRangeRawValues[val] = _p_loc
                    .getAltInMeterFromLocalizedValue(bestRangeValues[val]);
        return bestRangeRawValues;
    }

    @Override
    protected void paintRecord(Canvas canvas, BaseRec rec, Path path) {
        // A value of -1 stands for "absent" in all four locals. The averages are read only when
        // the matching current value exists, so they stay -1 otherwise.
        int powValue = -1;
        double avgPOW = -1;
        int balance = -1;
        double avgBalance = -1;
        if (rec != null && rec instanceof RecordPOW) {
            RecordPOW recPow = (RecordPOW) rec;
            powValue = recPow.pow;
            if (powValue > -1) {
                avgPOW = recPow.avgPow;
            } else
                powValue = -1;
            // After shifting by 50, a value below 0 (a raw balance under -50) is treated as
            // absent, and the average balance is then left at -1.
            balance = recPow.bal + 50;
            if (balance > -1) {
                avgBalance = recPow.avgBal + 50.0;
            } else
                balance = -1;
        }
        // Without a power value only the no-data screen is painted. Neither the superclass chart
        // nor the text overlay runs.
        if (powValue == -1) {
            paintNoData(canvas);
            return;
        }
        // The chart is drawn before the overlay so that the numbers end up on top of it.
        super.paintRecord(canvas, rec, path);
        paintRecord(canvas, powValue, balance, avgPOW, avgBalance, path);
    }

    /**
     * Builds up to three strings: the power, a balance ratio such as "52:48", and a hint naming
     * which side the average balance leans to.
     */
    private void paintRecord(Canvas canvas, int powValue, int balance, double avgPOW, double avgBalance, Path path) {
        String s = String.valueOf(powValue);
        String s2 = null;
        String s3 = null;
        if (balance > -1) {
            s2 = balance + ":" + (100 - balance);
            // An average within 0.05 of 50 shows "L/R". Otherwise the side is named and the
            // deviation is doubled, giving the gap between the two shares. For example, 52.5 gives
            // a deviation of 2.5 and an "L +" hint formatted from 5.0, because 52.5 and 47.5
            // differ by 5.
            if (avgBalance > -1) {
                // maybe show also avg balance
                if (avgBalance > 50.05) {
                    // left
                    double diff = avgBalance - 50;
                    s3 = "L +" + _formatter.value2twoDigit(diff * 2.0) + "%";
                } else if (avgBalance < 49.95) {
                    // right
                    double diff = 50 - avgBalance;
                    s3 = "R +" + _formatter.value2twoDigit(diff * 2.0) + "%";
                } else {
                    // no diff to midle
                    s3 = "L/R";
                }
            }
        }

        // A resize drops all three cached fonts so they are recomputed for the new dimensions. The
        // size is then recorded for the next comparison.
        if (lastWidth != _width || lastHeight != _height) {
            fontPrimaryValue = null;
            fontBalance = null;
            fontBalance2 = null;
        }
        lastWidth = _width;
        lastHeight = _height;
        // Fonts are rebuilt when none exists yet, when the current text has grown to the screen
        // size, or when balance text appears but its font has not been created.
        if (s != null) {
            // calculate max and min font size
            if (fontPrimaryValue == null || fontPrimaryValue.getAdvance(s) >= getScreenSize()
                    || (s2 != null && fontBalance == null)) {// first
                // time
                // or
                // re
                // init
                // needed
                String maxValue;
                // Values up to 999 are sized as "999", so the font stays the same while readings
                // move between one and three digits. Larger values are sized to their own text.
                if (powValue > 999)
                    maxValue = s;
                else
                    maxValue = "999";
                // Without balance, the primary font may use the full height less four margins.
                // With balance it gets half the height, and the two balance fonts are derived from
                // it at fixed fractions of its base and extra paint sizes.
                if (s2 == null) {
                    fontPrimaryValue = calcSpeedAndHeadingFont(maxValue,
                            _height - 4 * MARGIN, true);
                } else {
                    fontPrimaryValue = calcSpeedAndHeadingFont(maxValue,
                            _height / 2f, true);
                    fontPrimaryValue.initP2();
                    fontBalance = new FontPaintWithDimension(fontPrimaryValue);
                    fontBalance.initP2();
                    fontBalance.basePaint.setTextSize(fontPrimaryValue.basePaint.getTextSize() * 0.42f);
                    fontBalance.extraPaint.setTextSize(fontPrimaryValue.extraPaint.getTextSize() * 0.42f);
                    fontBalance2 = new FontPaintWithDimension(fontPrimaryValue);
                    fontBalance2.initP2();
                    fontBalance2.basePaint.setTextSize(fontPrimaryValue.basePaint.getTextSize() * 0.3f);
                    fontBalance2.extraPaint.setTextSize(fontPrimaryValue.extraPaint.getTextSize() * 0.3f);
                }
            }
            float adv = 0f;
            // With alpha 96 out of 255 everything drawn until the restore is translucent over the
            // chart. The restore composites the layer back.
            canvas.saveLayerAlpha((float) 0.0, (float) 0.0, (float) _width, (float) _height,
                    96, Canvas.ALL_SAVE_FLAG);

            // now draw it centered
            adv = fontPrimaryValue.getAdvance(s);
            float screenPositionY;
            if (s2 == null) {
                screenPositionY = fontPrimaryValue.getScreenHeightCenteredFontPosition();
            } else {
                if (fontBalance == null) {
                    fontPrimaryValue = null;
                }
                // With balance, the power text sits just above the vertical center, the ratio just
                // below it, and the hint on the bottom margin. Each is centered horizontally by
                // subtracting its advance from the width and halving the rest.
                screenPositionY = _yCenter - MARGIN;
                float advB1 = fontBalance.getAdvance(s2);
                float ypos = _yCenter + MARGIN + fontBalance.getHeight();

                paintText(canvas, s2, fontBalance,
                        (_width - advB1) / 2.0f, ypos);
                if (s3 != null) {
                    advB1 = fontBalance2.getAdvance(s3);
                    ypos = _height - MARGIN;
                    paintText(canvas, s3, fontBalance2,
                            (_width - advB1) / 2.0f, ypos);
                }
            }
            paintText(canvas, s, fontPrimaryValue,
                    ((float) _width - adv) / 2.0f, screenPositionY);
            canvas.restore();
        }
    }

    @Override
    protected void paintDimensions(Canvas canvas, Record rec) {
        super.paintDimensions(canvas, rec);
    }
    
}
