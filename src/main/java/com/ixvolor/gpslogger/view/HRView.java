/*
 * Plots heart rate over time from the hr, avgHr and hrOrg fields via getYValue, getYValue2 and
 * getYValue3, and overlays the current value as a large translucent number. The number is shown in
 * bpm or as a percentage of the configured maximum. The base axis view drives setMinMaxInt, the
 * getters and paintRecord. paintRecord lets the base chart draw and then adds the number via the
 * private overload, reusing the cached font until the size changes or the text no longer fits.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordHR;

/**
 * View to show the heart rate as a chart and as a big number
 *
 */
public class HRView extends AbstractToDAxisView {

	public HRView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, false, false);
	}

	
	@Override
	protected void setMinMaxInt(Path path) {
		if (path != null && path.hasHRCount()) {
			
			_xMax = Math.max(_xMax, path.getTotalTime());
			_xMin = 0;
			// The range only widens across paths and gets 5% headroom. For example, a maximum of
			// 180 gives 189 and a minimum of 50 gives 47.5, while a minimum of 30 gives 28.5 and
			// is raised to 35.
			_yMax = Math.max(_yMax, path.getMaxHR() * 1.05);	// make sure longer path has global maximum
			_yMin = Math.min(_yMin, Math.max(path.getMinHR() * 0.95, 35)); // lower bound of 35 bpm
		}
	}

	@Override
	protected double getYValue(BaseRec rec) {
		if (rec != null && rec instanceof RecordHR) {
			// A value of -1 marks a missing reading and becomes NaN, so the point is skipped.
			int val = ((RecordHR) rec).hr;
			if (val != -1)
				return val;
		}
		return Double.NaN;
	}

	@Override
	protected double getYValue2(BaseRec rec) {
		if (rec != null && rec instanceof RecordHR) {
			double val = ((RecordHR) rec).avgHr;
			if (!Double.isNaN(val))
				return val;
		}
		return Double.NaN;
	}

	@Override
	protected double getYValue3(BaseRec rec) {
		if (rec != null && rec instanceof RecordHR) {
			int val = ((RecordHR) rec).hrOrg;
			if (val != -1)
				return val;
		}
		return Double.NaN;
	}

	@Override
	protected String getDimLabel() {
		if (mDim == null)
			mDim = mContext.getString(R.string.view_unit_hr);
		return mDim;
	}

	@Override
	protected String getViewLabel() {
		if (mLable == null)
			mLable = mContext.getString(R.string.view_label_hr);
		return mLable;
	}

	@Override
	protected String getUnit() {
		return _p_hrInPercent?"%":"bpm";
	}

	@Override
	protected String getDisplayValue(double val) {
		// The value is truncated to an int; with a maximum of 190, a value of 150 shows as 78.
		return _p_hrInPercent?String.valueOf((int) (val*100/_p_maxhr)):String.valueOf((int) val);
	}

	@Override
	protected double[] genYAxisBestRangeInLocalizedUnit() {
		if (_yMax != Double.NEGATIVE_INFINITY)
			return _p_loc.getAltBestRoundRange(_p_loc.getAltInMeterFromLocalizedValue(_yMax), _p_loc.getAltInMeterFromLocalizedValue(_yMin));
		else
			return new double[0];
	}

	@Override
	protected double[] genYAxisRawValuesForBestRangeValues(double[] bestRange) {
		// The axis values are already raw, so they are copied unchanged.
		double[] unmodified = new double[bestRange.length];
		for (int i = 0; i < bestRange.length; i++)
			unmodified[i] = bestRange[i];
		return unmodified;
	}


	@Override
	protected void paintRecord(Canvas c, BaseRec thisRec, Path path) {
		int hr = -1;
		// A NaN value maps to -1, which paints the no-data state and skips both the chart and the
		// number.
		double val = getYValue(thisRec);
		if (!Double.isNaN(val))
			hr = Double.valueOf(val).intValue();

		if (hr == -1) {
			paintNoData(c);
			return;
		}
		
		// let the base class paint first
		super.paintRecord(c, thisRec, path);
		
		paintRecord(c, hr, path);
	}
	
	@Override
	protected void paintDimensions(Canvas c, Record currentRecord) {
		super.paintDimensions(c, currentRecord);
	}
	
	private void paintRecord(Canvas c, int hr, Path path) {
		
		String hrStr = null;
		if (_p_hrInPercent) {
			// Integer division truncates the percentage; for example, 150 * 100 / 190 gives 78.
			hrStr = String.valueOf(hr * 100 / _p_maxhr)+"%";
		}
		else {
			hrStr = String.valueOf(hr);
		}
		
		// Resetting on resize forces the font to be recalculated for the new height.
		if (lastWidth != _width || lastHeight != _height) {
			fontPrimaryValue = null;
		}
		lastWidth = _width;
		lastHeight = _height;

		// The font targets the full height minus four margins and is recalculated when it is
		// missing or the text reaches getScreenSize in width.
		if (hrStr != null && 
				(fontPrimaryValue == null 
				|| fontPrimaryValue.getAdvance(hrStr) >= getScreenSize())) {
			// make sure font is calculated
			fontPrimaryValue = calcSpeedAndHeadingFont(hrStr, _height-(MARGIN*4), true);
		}
		if (hrStr != null) {
		
			float layerAlpha = 96;
			final int flags = Canvas.MATRIX_SAVE_FLAG |
					Canvas.CLIP_SAVE_FLAG |
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
					Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
					Canvas.CLIP_TO_LAYER_SAVE_FLAG;
	        // Alpha 96 of 255 blends the number translucently over the chart once restore pops the
	        // layer.
	        c.saveLayerAlpha(0, 0, _width, _height, (int)layerAlpha, flags);			

			final float yPosRatio;
			final float yValueCenteredFontPosition;
			// The font supplies the baseline that centres the text vertically, so no extra offset
			// is added.
			yValueCenteredFontPosition = fontPrimaryValue.getScreenHeightCenteredFontPosition();
			yPosRatio = 0;
			paintText(c, hrStr, fontPrimaryValue, (_width-fontPrimaryValue.getAdvance(hrStr))/2, yPosRatio+yValueCenteredFontPosition);
			
			c.restore();
		}

	}
	

}
