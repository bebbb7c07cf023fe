/*
 * Shows the current speed next to a target speed that a Record computes from rider weight, target
 * power and an optional cap, with the climb shown as a percentage. The four settings are read from
 * the preferences in the constructor and kept current through the preference listener until
 * onDestroy unregisters it. paintRecord colours the speed by how far it is from the target and
 * sizes two fonts to fit the view. The large font is cached and rebuilt only when the view size
 * changes, the text no longer fits, or initColorsAndFonts clears it.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class TargetSpeedView extends AbstractTextView implements SharedPreferences.OnSharedPreferenceChangeListener {
  private int mWeight = 88;
  private int mTargetPower = 220;
  private float mMultiplyer = 1.0f;
  /**
   * Zero means no cap; paintRecord then passes Float.MAX_VALUE instead.
   */
  private float mMaxTargetSpeed = 0.0f;
  
  /**
   * Last painted view size; a change forces both fonts to be rebuilt.
   */
  private float lastWidth = 0;
  private float lastHeight = 0;

  private FontPaintWithDimension fontSpeed1 = null;
  /**
   * Half-size copy of fontSpeed1, used for the target and climb lines; it is always rebuilt
   * whenever fontSpeed1 is.
   */
  private FontPaintWithDimension fontSpeed2 = null;

  public TargetSpeedView(Activity context, AttributeSet attrs, int defStyleRes) {
    super(context, attrs, defStyleRes);
    mWeight = _prefs.getInt(R.string.PKEY_TARGETSPEED_WEIGHT, R.string.DVAL_TARGETSPEED_WEIGHT);
    mTargetPower = _prefs.getInt(R.string.PKEY_TARGETSPEED_WATT, R.string.DVAL_TARGETSPEED_WATT);
    mMaxTargetSpeed = (float)_prefs.getDouble(R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX);
    mMultiplyer = (float)_prefs.getDouble(R.string.PKEY_TARGETSPEED_FACTOR, R.string.DVAL_TARGETSPEED_FACTOR);
    // Registered here and removed in onDestroy, so onDestroy must run to stop updates.
    _prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onDestroy() {
    _prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }
  
  @Override
  public void initColorsAndFonts(boolean forceAll) {
    super.initColorsAndFonts(forceAll);
    fontSpeed1 = null;
    fontSpeed2 = null;
    // Zeroing the stored size also forces a font rebuild on the next paint.
    lastWidth = 0;
    lastHeight = 0;
  }

  @Override
  protected void paintRecord(Canvas canvas, final BaseRec r, Path forNavigation) {
    if (lastWidth != _width || lastHeight != _height) {
      fontSpeed1 = null;
      fontSpeed2 = null;
    }
    lastWidth = _width;
    lastHeight = _height;

    try {
      if (r == null || !(r instanceof Record)) {
        paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
        return;
      }
      Record fp = (Record) r;
      float maxTargetSpeed = mMaxTargetSpeed == 0 ? Float.MAX_VALUE : mMaxTargetSpeed;
      // get target speed
      float val = fp.getTargetSpeed(forNavigation, mWeight, mTargetPower, maxTargetSpeed);
      // A missing, non-positive or uncapped-overflow target paints nothing at all, not even the
      // no-data text.
      if (Float.isNaN(val) || val <= 0 || val >= Float.MAX_VALUE)
        return;
      val *= mMultiplyer;
      // Positive diff means slower than the target, negative means faster.
      double diff = val - fp.getSpeed();
      // calculate screen color
      int mFontColor = (10 * Math.abs(diff) > val) ? ((diff < 0) ? Color.RED : Color.YELLOW) : Color.GREEN;
      // convert to string in preferred unit for both speed and target
      String speedTxt = _p_loc.speed2p(fp.getSpeed());
      String targetTxt = _p_loc.speed2p(val);
      // climb in percent
      float climbInPPM = fp.getClimbInPPM();
      String climbTxt = null;
      // Integer.MIN_VALUE is treated as "no climb value", and the climb line is then left out.
      if (climbInPPM > Integer.MIN_VALUE) {
        // Rounds parts per million to two percent decimals: 34567 becomes 345.67, rounded to 346,
        // then 3.46%.
        climbTxt = Math.round(climbInPPM / 100f) / 100f + "%";
      }
      // calculate a visual pleasing size of the font
      if (speedTxt != null) {
        if ((this.fontSpeed1 == null)
            || (this.fontSpeed1.getAdvance(speedTxt) >= _width || 2.6 * this.fontSpeed1.getHeight() >= _height)) {
          this.fontSpeed1 = calcSpeedAndHeadingFont(speedTxt, _height / 2f, true);
          fontSpeed2 = null;
          this.fontSpeed1.initP2();
        }

        if (this.fontSpeed2 == null) {
          this.fontSpeed2 = new FontPaintWithDimension(this.fontSpeed1);
          this.fontSpeed2.initP2();
          this.fontSpeed2.basePaint.setTextSize(this.fontSpeed1.basePaint.getTextSize() * 0.5f);
          fontSpeed2.extraPaint.setTextSize(this.fontSpeed1.extraPaint.getTextSize() * 0.5f);
        }
        // paint the speed in the deviation color, outlined in the base color
        int height = this.fontSpeed1.basePaint.getColor();
        int width = fontSpeed1.extraPaint.getColor();
        this.fontSpeed1.basePaint.setColor(mFontColor);
        this.fontSpeed1.extraPaint.setColor(height);
        float x = (_width - this.fontSpeed1.getAdvance(speedTxt)) / 2;
        // Everything drawn until canvas.restore(), including target and climb, goes into one layer
        // composited at alpha 0x60.
        canvas.saveLayerAlpha(0, 0, _width, _height, 0x60, Canvas.ALL_SAVE_FLAG);
        paintText(canvas, speedTxt, fontSpeed1, x, (_yCenter - MARGIN));
        //back to normal
        fontSpeed1.basePaint.setColor(height);
        fontSpeed1.extraPaint.setColor(width);
        if (targetTxt != null) {
          x = (_width - this.fontSpeed2.getAdvance(targetTxt)) / 2;
          paintText(canvas, targetTxt, fontSpeed2, x, (_yCenter + this.fontSpeed2.getHeight()));
        }
        if (climbTxt != null) {
          x = (_width - this.fontSpeed2.getAdvance(climbTxt)) / 2;
          paintText(canvas, climbTxt, fontSpeed2, x, _height - MARGIN);
        }
        canvas.restore();
      }
    } catch (Exception e) {
      // Any drawing failure is only logged, so the view stays blank for that frame rather than
      // crashing.
      e.printStackTrace();
    }

  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Each branch compares against the resolved key string and reloads only the matching setting;
    // other keys are ignored.
    if (key.equals(mContext.getString(R.string.PKEY_TARGETSPEED_WEIGHT))) {
      this.mWeight = _prefs.getInt(R.string.PKEY_TARGETSPEED_WEIGHT, R.string.DVAL_TARGETSPEED_WEIGHT);
    } else if (key.equals(mContext.getString(R.string.PKEY_TARGETSPEED_WATT))) {
      this.mTargetPower = _prefs.getInt(R.string.PKEY_TARGETSPEED_WATT, R.string.DVAL_TARGETSPEED_WATT);
    } else if (key.equals(mContext.getString(R.string.PKEY_TARGETSPEED_FACTOR))) {
      this.mMultiplyer = (float) _prefs.getDouble(R.string.PKEY_TARGETSPEED_FACTOR, R.string.DVAL_TARGETSPEED_FACTOR);
    } else if (key.equals(mContext.getString(R.string.PKEY_TARGETSPEED_MAX))) {
      this.mMaxTargetSpeed = (float) _prefs.getDouble(R.string.PKEY_TARGETSPEED_MAX, R.string.DVAL_TARGETSPEED_MAX);
    }
  }
}
