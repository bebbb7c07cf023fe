/*
 * Draws a gear-ratio chart over time and overlays the current record's gear combination and ratio
 * as large translucent text. The base axis view calls setMinMaxInt to size the axes, getYValue to
 * plot each record, and paintRecord for the current record. paintRecord lets the base chart draw
 * first and then adds the text through the private paintRecord overload. The cached font and the
 * last seen width and height carry over between calls, so the font is recalculated only when the
 * size changes or the text no longer fits.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.RecordGEAR;

public class GearView extends AbstractToDAxisView {

	public GearView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, false, false);
	}


	@Override
	protected void setMinMaxInt(Path path) {
		if (path != null && path.hasGEARCount()) {
			
			// The x range only grows across paths, keeping the longest total gear time, while the
			// y bounds come from GearRatioHandler rather than from the data.
			_xMax = Math.max(_xMax, path.getTotalTimeGEAR());
			_xMin = 0;
			_yMin = GearRatioHandler.getMin(true);
			_yMax = GearRatioHandler.getMax(true);			
		}
	}

	@Override
	protected double getYValue(BaseRec rec) {
		if (rec != null && rec instanceof RecordGEAR) {
			// A NaN ratio marks a record without gear data and is returned as Double.NaN so the
			// chart skips that point.
			float val = ((RecordGEAR) rec).gearRatio;
			if (!Float.isNaN(val))
				return val;
		}
		return Double.NaN;
	}

	@Override
	protected double getYValue2(BaseRec rec) {
		// ignore here
		return Double.NaN;
	}

	@Override
	protected String getDimLabel() {
		if (mDim == null)
			mDim = mContext.getString(R.string.view_unit_gear);
		return mDim;
	}

	@Override
	protected String getViewLabel() {
		if (mLable == null)
			mLable = mContext.getString(R.string.view_label_gear);
		return mLable;
	}

	@Override
	protected String getUnit() {
		return "ratio";
	}

	@Override
	protected String getDisplayValue(double val) {
		return Formatter.getInstance().roundedValueTwoDigits(val);
	}

	@Override
	protected double[] genYAxisBestRangeInLocalizedUnit() {
		// Negative infinity means no path has set the y range yet, so an empty array yields no
		// axis ticks.
		if (_yMax != Double.NEGATIVE_INFINITY)
			return _p_loc.getAltBestRoundRange(_yMax, _yMin);
		else
			return new double[0];
	}

	@Override
	protected double[] genYAxisRawValuesForBestRangeValues(double[] bestRange) {
		double[] unmodified = new double[bestRange.length];
		for (int i = 0; i < bestRange.length; i++)
			unmodified[i] = _p_loc.getAltInMeterFromLocalizedValue(bestRange[i]);
		return unmodified;
	}

	@Override
	protected String[] genYAxisLabels(double[] bestRangeUnmodified) {
		String[] labels = new String[bestRangeUnmodified.length];
		for (int i = 0; i < bestRangeUnmodified.length; i++)
			labels[i] = _formatter.trimDigits(Double.toString(bestRangeUnmodified[i]), 2);
		return labels;

	}


	@Override
	protected void paintRecord(Canvas c, BaseRec thisRec, Path path) {
		int[] gear = RecordGEAR.nogearinfo;  // sentinel for missing gear info
		float gearRatio = Float.NaN;
		// The record's gears and ratio are read only while the first entry of
		// RecordGEAR.nogearinfo is -1. Records of other types keep the sentinel and a NaN ratio.
		if (gear[0] == -1 && thisRec != null && thisRec instanceof RecordGEAR) {
			RecordGEAR grec = (RecordGEAR) thisRec;
			gear = grec.gears;
			gearRatio = grec.gearRatio;
		}
		
		// Without a ratio the whole view shows the no-data state, and neither the chart nor the
		// overlay is drawn.
		if (Float.isNaN(gearRatio)) {
			paintNoData(c);
			return;
		}
		
		// let the base class paint first
		super.paintRecord(c, thisRec, path);
		
		paintRecord(c, gear, gearRatio, path);
	}
	
	
	private void paintRecord(Canvas c, int[] gear, float gearRatio, Path path) {
		
		String gearRatioString = null;
		String gearRatioAsDecimalString = null;
		// A first gear entry of -1 shows only the "no data" line. Because the decimal string stays
		// null, the single-line layout is used and paintGears is skipped.
		if (gear[0] != -1) {
			gearRatioString = GearRatioHandler.ratioAsGearString(gear);
			gearRatioAsDecimalString = GearRatioHandler.asTwoDigitString(gearRatio);
		}
		else {
			gearRatioString = "no data";
		}
		
		// Dropping the font on resize forces the block below to recalculate it for the new height.
		if (lastWidth != _width || lastHeight != _height) {
			fontPrimaryValue = null;
		}
		lastWidth = _width;
		lastHeight = _height;

		// The font is recalculated when none exists, when the text is at least getScreenSize wide,
		// or, in the two-line case, when two lines of it exceed the height minus margins. For
		// example, with _height 200 and MARGIN 5, the two-line font targets 90 and the single-line
		// font targets 180.
		if (gearRatioString != null && 
				(fontPrimaryValue == null 
				|| fontPrimaryValue.getAdvance(gearRatioString) >= getScreenSize()
				|| (gearRatioAsDecimalString!=null && fontPrimaryValue.getHeight()*2 >= (_height-(MARGIN*2)) ))) {
			// make sure font is calculated
			if (gearRatioAsDecimalString == null) //only one line vertically centered
				fontPrimaryValue = calcSpeedAndHeadingFont(gearRatioString, _height-(MARGIN*4), true);
			else {
				fontPrimaryValue = calcSpeedAndHeadingFont(gearRatioString, (_height/2f)-(MARGIN*2), true);
			}
		}
		if (gearRatioString != null) {
		
			float layerAlpha = 96;
			final int flags = Canvas.MATRIX_SAVE_FLAG |
					Canvas.CLIP_SAVE_FLAG |
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
					Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
					Canvas.CLIP_TO_LAYER_SAVE_FLAG;
	        // Alpha 96 of 255 draws the text into a layer that is blended translucently over the
	        // chart when restore pops it.
	        c.saveLayerAlpha(0, 0, _width, _height, (int)layerAlpha, flags);			

			// ff is 70% of the font height and serves as the visual digit height for vertical
			// placement.
			final float ff = fontPrimaryValue.getHeight()*0.7f;
			final float yValueCenteredFontPosition = 0;
			float yPosRatio;
			float yPosRatioDecimal;
			if (gearRatioAsDecimalString == null) {
				// The baseline sits half a digit height below the centre, so the single line
				// appears vertically centred.
				yPosRatio = _yCenter+(ff/2);				
				paintText(c, gearRatioString, fontPrimaryValue, (_width-fontPrimaryValue.getAdvance(gearRatioString))/2, yPosRatio+yValueCenteredFontPosition);
			} else {
				// In the two-line layout the gear string sits above the centre and the decimal
				// ratio below it, separated by four margins plus one digit height.
				yPosRatio = _yCenter-MARGIN*2;
				yPosRatioDecimal = (_yCenter+ff) +MARGIN*2;
				paintText(c, gearRatioString, fontPrimaryValue, (_width-fontPrimaryValue.getAdvance(gearRatioString))/2, yPosRatio+yValueCenteredFontPosition);
				paintText(c, gearRatioAsDecimalString, fontPrimaryValue, (_width-fontPrimaryValue.getAdvance(gearRatioAsDecimalString))/2, yPosRatioDecimal+yValueCenteredFontPosition);
			}
			
			c.restore();
			
			if (gearRatioAsDecimalString != null) {
				// draw helper to indicate the current gears
				paintGears(c, gear[0], gear[1], _width, _height);
			}
			
		}
	}
	
}
