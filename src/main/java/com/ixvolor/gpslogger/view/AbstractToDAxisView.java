/*
 * Draws a line chart of one recorded value against elapsed time or distance. Subclasses supply the
 * y values, labels and unit, while this class handles axis scaling, painting and horizontal zoom.
 * calcInt turns the range found by updateMinMax into _xFactor, _yFactor and offsets, and every
 * paint method maps points with the same formula from those fields. paintPath walks the series
 * picked by the subclass's runtime type, drawing segments, an optional filled area and pause or
 * lap brackets, and paintRecord marks the current record. Zoom state lives in zoomXFactor (NaN
 * means unzoomed) and canZoomOut, and _displayXOffset is shifted so the live position stays on
 * screen.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.data.RecordGEAR;
import com.ixvolor.gpslogger.data.RecordPOW;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractToDAxisView extends AbstractBaseViewImpl {

	/**
	 * The axis mode is read from the distance-axis preference once, in the constructor.
	 */
	public static final int TIME_MODE = 0, DIST_MODE = 1;

	protected int mAxisMode ;

	protected String mLable, mDim;

	/**
	 * Horizontal space reserved left of the y axis for tick labels; it stays 0 until
	 * updateFactorsInt has run from calcInt.
	 */
	protected float yAxisMarkWidth = 0;
	protected final float MARK2AXISDISTANCE = getPixel(7);

	/**
	 * Holds the time of the last label-width measurement; -1 makes the first call measure.
	 */
	private long iLastupdateFactorsInt = -1;

	protected	FontPaintWithDimension fontLabel = null;
	/**
	 * Size seen by the last paintNoData call, used to notice a resize and rebuild
	 * fontPrimaryValue.
	 */
	protected   float lastWidth = 0, lastHeight = 0;

	protected	FontPaintWithDimension fontPrimaryValue = null, mFontValue = null;
	public AbstractToDAxisView(Activity context, AttributeSet attrs, int defStyle, boolean paintGrid, boolean renderCurrentValue) {
		super(context, attrs, defStyle);
		supportEnsureVisibility = true;
		this.mPaintGrid = paintGrid;
		this.mRenderCurrentValue = renderCurrentValue;
		this.mAxisMode = _prefs.getBoolean(R.string.PKEY_DISTANCEAXIS, R.string.DVAL_DISTANCEAXIS) ? DIST_MODE : TIME_MODE;
	}

	protected abstract String getViewLabel();

	protected abstract String getDimLabel();

	protected abstract String getUnit();

	protected abstract double[] genYAxisBestRangeInLocalizedUnit();

	protected abstract double[] genYAxisRawValuesForBestRangeValues(double localPath[]);

	/**
	 * Each tick value goes through Double.toString and then trimDigits with 0 digits; subclasses
	 * override this to format differently.
	 */
	protected String[] genYAxisLabels(double bestRangeLocalizedUnit[]) {
		String labels[] = new String[bestRangeLocalizedUnit.length];
		for (int i = 0; i < bestRangeLocalizedUnit.length; i++)
			labels[i] = _formatter.trimDigits(Double.toString(bestRangeLocalizedUnit[i]), 0);
		
		return labels;
	}

	protected abstract double getYValue(BaseRec rec);

	protected abstract double getYValue2(BaseRec rec);
	
	/**
	 * The default NaN means there is no third curve, and paintPath skips NaN values.
	 */
	protected double getYValue3(BaseRec rec) {
		return Double.NaN;
	}

	protected abstract String getDisplayValue(double y);

	/**
	 * Final so that every pixel mapping in this class uses the same x source. In distance mode,
	 * records that are not Record fall back to time.
	 */
	protected final double getXValue(BaseRec rec) {
		if (mAxisMode == TIME_MODE)
			return rec.getDeltaTimeFromStart();
		else {
			if (rec instanceof Record)
				return ((Record)rec).getDeltaDistanceFromStart();
			else // records without a distance fall back to the time
				return rec.getDeltaTimeFromStart();
		}
	}

	@Override
	public void initColorsAndFonts(boolean clearOnly) {
		super.initColorsAndFonts(clearOnly);
		mFontValue = null;
		fontPrimaryValue = null;
		lastWidth = lastHeight = 0;
	}

	/**
	 * Runs at most once every 10 seconds. For example, labels measuring 8, 16 and 24 px give
	 * yAxisMarkWidth = 24 + MARK2AXISDISTANCE + MARGIN.
	 */
	protected void updateFactorsInt() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - 10000 > iLastupdateFactorsInt) {
			double  bestRangeLocalizedUnit[] = genYAxisBestRangeInLocalizedUnit();
			String bestRangeLocalizedUnitLables[] = genYAxisLabels(bestRangeLocalizedUnit);
			float speedTextAdvanceRange = 0;
			for (int i = 0; i < bestRangeLocalizedUnitLables.length; i++) {
				speedTextAdvanceRange = Math.max(speedTextAdvanceRange, getAdvanceIntXD0(scaleFont,bestRangeLocalizedUnitLables[i]));
			}
			yAxisMarkWidth = speedTextAdvanceRange + MARK2AXISDISTANCE + MARGIN;
			iLastupdateFactorsInt = currentTime;
		}
	}

	/**
	 * View cases come from the runtime subclass; any other subclass gets -1, which selects no
	 * series in paintPath and no offset in getXOffsetForViewType.
	 */
	private static final int GPS_SPEED = 0, GPS_ALT = 1, HR = 2, CAD = 3, POW = 4, GEAR = 5, PSI = 6, BTLEUUID = 7;
	private int getViewCase() {
		if (this instanceof ToDSpeedView)
			return GPS_SPEED;
		else if (this instanceof ToDAltView)
			return GPS_ALT;
		else if (this instanceof HRView)
			return HR;
		else if (this instanceof CADView)
			return CAD;
		else if (this instanceof POWView)
			return POW;
		else if (this instanceof GearView)
			return GEAR;
		else if (this instanceof PSIView)
			return PSI;
		else if (this instanceof BtLeUUIDView)
			return BTLEUUID;

		return -1; // unknown view
	}
	@Override
	protected void paintFirst(Canvas canvas) {
		// When zoomed, recentres on the latest live record of this view's series before anything
		// else is painted.
		double xOffset = getXOffsetForViewType();
		if (xOffset > -1d)
			updateOffsets(xOffset);
	}

	/**
	 * Returns the x value of the newest live record of the matching series, or -1 when there is
	 * none. For power, it takes the maximum over all channels, starting at 1.0.
	 */
	private double getXOffsetForViewType() {
		double ret = -1d;
		switch (getViewCase()) {
			case GPS_SPEED:
			case GPS_ALT:
				if (_logger._currentRecord != null)
					ret = getXValue(_logger._currentRecord);
				break;

			case HR:
				if (_logger._currentHR != null)
					ret = getXValue(_logger._currentHR);
				break;

			case CAD:
				if (_logger._currentCAD != null)
					ret = getXValue(_logger._currentCAD);
				break;

			case POW:
				if (_logger._currentPOWs != null) {
					double xOffset = 1.0;
					for (int i = 0; i < _logger._currentPOWs.length; i++)
						if (_logger._currentPOWs[i] != null)
							xOffset = Math.max(xOffset, getXValue(_logger._currentPOWs[i]));
					ret = xOffset;
				}
				break;

			case GEAR:
				if (_logger._currentGEAR != null)
					ret = getXValue(_logger._currentGEAR);
				break;

			case PSI:
				if (_logger._currentPSI != null)
					ret = getXValue(_logger._currentPSI);
				break;

			case BTLEUUID:
				if (_logger._currentBtLeUUID != null)
					ret = getXValue(_logger._currentBtLeUUID);
				break;
		}
		return ret;
	}

	@Override
	protected void paintLast(Canvas canvas) {
		super.paintLast(canvas);

		// With a path loaded the axes are painted; otherwise only the view label appears in the
		// bottom-left corner.
		if (_logger._thePath != null)
			paintDimensions(canvas, null);
		else {
			String label = getViewLabel();

			if (fontLabel == null) {
				// Created lazily and kept; initColorsAndFonts does not clear fontLabel.
				fontLabel = getFont("ANTLABEL", "ABCD", null, MARGIN * 8.0f);
			}

			paintText(canvas, label, fontLabel, MARGIN , _height - MARGIN);
		}
	}

	protected void paintNoData(Canvas canvas) {

		if (lastWidth != _width || lastHeight != _height)
			fontPrimaryValue = null;
		lastWidth = _width;
		lastHeight = _height;

		String label = "no data";
		// The font is rebuilt after a resize, or when the label would not fit within the width
		// minus four margins.
		if (fontPrimaryValue == null || fontPrimaryValue.getAdvance(label) >= _width - MARGIN * 4)
			fontPrimaryValue = calcSpeedAndHeadingFont(label, _height - MARGIN * 4, true);
		canvas.saveLayerAlpha(0, 0, _width, _height, 0x60, Canvas.ALL_SAVE_FLAG);
		float textHeight = fontPrimaryValue.getHeight() * 0.7f;
		// Treats 70% of the font height as the visible text height, so the baseline sits below
		// _yCenter by half of that and the text looks vertically centred.
		float y = _yCenter + textHeight / 2.0f;
		paintText(canvas, label, fontPrimaryValue, (_width - fontPrimaryValue.getAdvance(label)) / 2.0f, y);
		canvas.restore();
	}

	private final boolean mPaintGrid, mRenderCurrentValue;

	@Override
	protected void paintPath(Canvas canvas, Path path, int sportIndex, int startIdx, int endIdx) {
		
		// Returns without painting when endIdx > 1 while the logger has a path.
		if (endIdx > 1 && _logger.getPath() != null)
			return;

		p1.setColor(sportIndex);
		
		try { 
			
			// While zoomed, zoomXFactor replaces the fitted _xFactor for all x mapping in this
			// method.
			double localXFactor = _xFactor;
			if (!Double.isNaN(zoomXFactor))
				localXFactor = zoomXFactor;

			if (path == null || path.getTsCount() <= 0)
				return;

			ArrayList<BaseRec> vNovelties = new ArrayList<BaseRec>();
				
			int trackColor = CURRENT_REC_COLOR;
			int routeColor = LINK_NAV_COLOR;
				
			int viewCase = getViewCase();
			int numPOWs = 1;

			// Power gets one curve per available channel. The filled area is painted only when a
			// single curve is drawn.
			if (viewCase == POW) {
				if (path != null)
					numPOWs = path.availPowerValueCount;
				else
					numPOWs = RecordPOW.MAX.length;
			}
				
			// the filled area below the curve is only painted for a single curve
			boolean drawRecord = (numPOWs > 1 ? false : true);
				
			for (int c = 0; c < numPOWs; ++c) {
					
				android.graphics.Path p = new android.graphics.Path();
				if (drawRecord)
					p.reset();
					
				// Tracks the topmost (smallest) y pixel reached, where the fill gradient starts.
				float maxYValue = _height;

				Iterator<? extends BaseRec> iter = null;
				boolean needExtraIter = false; // gear gets an extra run to paint also from the last point to the end
					
				switch (viewCase) {
					case GPS_SPEED:
					case GPS_ALT:
						iter = path.mapGPS.iterator();
						break;
					case HR:
						iter = path.mapHR.iterator();
						break;
					case CAD:
						iter = path.mapCAD.iterator();
						break;
					case POW:
						iter = path.mapPOWs[c].iterator();
						break;
					case GEAR:
						iter = path.mapGEAR.iterator();
						needExtraIter = true;
						break;
					case PSI:
						iter = path.mapPSI.iterator();
						break;
					case BTLEUUID:
						iter = path.mapBTLEUUID.iterator();
						break;
				}

				if (iter == null)
					continue;
						
				// Previous-point state: oX/cY are the last used pixel, cY2/cY3 the last second and
				// third curve pixels, lastRec the record passed to drawLine as the start, and
				// oldRec the last record iterated, which gear clones for its extra point.
				BaseRec oldRec = null;
				BaseRec lastRec = null;
				boolean firstPoint = true;
				float oX = Float.NaN;
				float cY = Float.NaN; 
				float cY2 = Float.NaN;
				float cY3 = Float.NaN;
				float lastX = -1;
				int lineColor = sportIndex;

				// For gear the loop runs one extra time with a clone of the last record placed at
				// _xMax, so the last gear step extends to the right end.
				while (iter.hasNext() || needExtraIter) {
				
					double x;
					BaseRec rec;
					if (iter.hasNext()) {
						rec = iter.next(); 
						x = getXValue(rec);		
					} else {
						x = 0;
						rec = null;
						if (needExtraIter) {
							if (oldRec != null) {
								rec = oldRec.clone();
								x = _xMax;
							}
							needExtraIter = false;
						}
					}
						
					double y = getYValue(rec); //y in absolute units
						
					if (!Double.isNaN(y)) {
						// Example: x = 600, _dimXOffset = 0 and factor 0.5 give 300 +
						// yAxisMarkWidth + _displayXOffset. For y = 25, _dimYOffset = 0, _yFactor
						// = 4, _height = 400 and MARGIN = 10, y1 = 400 - (10 + 100) = 290, so
						// larger values sit higher.
						float x1 = (int)((x - _dimXOffset) * localXFactor) + yAxisMarkWidth + _displayXOffset;
						float y1 = _height - (MARGIN + (int)((y - _dimYOffset) * _yFactor));

						float y2x1 = Float.NaN;
						float y3x1 = Float.NaN;

						if (viewCase != POW) {
							double y2 = getYValue2(rec);
							if (!Double.isNaN(y2)) {
								// With _height 400 and MARGIN 10, y2 = 50 gives 380 * 0.5 + 20 =
								// 210.
								if (viewCase == GPS_ALT) // percentage of the available height
									y2x1 = (float) ((_height - MARGIN * 4) * (y2 / 100)) + MARGIN * 2;
								else
									y2x1 = _height - (MARGIN + (int)((y2 - _dimYOffset) * _yFactor));
							}
							double y3 = getYValue3(rec);
							if (!Double.isNaN(y3))
								y3x1 = _height - (MARGIN + (int)((y3 - _dimYOffset) * _yFactor));
						} else if (drawRecord) {
							double y2 = getYValue2(rec);
							if (!Double.isNaN(y2))
								y2x1 = _height - (MARGIN + (int)((y2 - _dimYOffset) * _yFactor));
							double y3 = getYValue3(rec);
							if (!Double.isNaN(y3)) // percentage of the available height
								y3x1 = (float) ((_height - MARGIN * 4) * (y3 / 100)) + MARGIN * 2;
						}

						// The first point is always taken even if it is left of the margin,
						// because oX is still NaN.
						if (!Float.isNaN(oX) && x1 < MARGIN) {
							// left of the visible area: only remember the position
							cY2 = y2x1;
							lastRec = rec;
							cY3 = y3x1;
							oX = x1;
							cY = y1;
							oldRec = rec;
							continue;
						}
							
						// In the altitude view the line turns red at a climb start (blue if the
						// sport colour is already red) and reverts at the climb end.
						if (rec instanceof Record) {
							drawName(canvas, (Record)rec, x1, y1, lineColor, -1);
								
							if (this instanceof ToDAltView) {
								if (((Record)rec).isClimbStart()) {
									lineColor = Color.RED;
									if (sportIndex == Color.RED)
										lineColor = Color.BLUE;
								} else if (((Record)rec).isClimbEnd()) {
									lineColor = sportIndex; // reset color
								}
							}
						}
							
						// Only the first channel collects markers, and only when a previous record
						// exists. Single-unit pauses (laps) are always kept, while longer pauses
						// are kept only when _p_renderPauseInfo is set.
						if (oldRec != null && rec.isAfterPause() && c == 0
								&& (_p_renderPauseInfo || rec.pauseLenght() == 1))
							vNovelties.add(rec);
								
						// Records that map to the same pixel column as the previous point are
						// skipped without updating the state, unless they follow a pause.
						if (oX != x1 || rec.isAfterPause()) {
								
							// A segment is drawn when its end is at or right of the left margin
							// and its start is at or left of the right margin.
							if (!Float.isNaN(oX) && x1 >= MARGIN && oX <= _width - MARGIN) {
								drawLine(canvas, lastRec, oX, cY, rec, x1, y1, rec.isAfterPause(), lineColor, endIdx);								
									
								// When only one end has a second value, the view (except speed)
								// joins it to the main curve point instead.
								if (!Float.isNaN(y2x1) && !Float.isNaN(cY2)) { // 2nd sensor
									drawLine(canvas, lastRec, oX, cY2, rec, x1, y2x1, rec.isAfterPause(), trackColor, 1);								
								} else if (!(this instanceof ToDSpeedView)) {		
									if (!Float.isNaN(cY2))
										drawLine(canvas, lastRec, oX, cY2, rec, x1, y1, rec.isAfterPause(), trackColor, 1);
									else if (!Float.isNaN(y2x1))
										drawLine(canvas, lastRec, oX, cY, rec, x1, y2x1, rec.isAfterPause(), trackColor, 1);
								}
									
								if (!Float.isNaN(y3x1) && !Float.isNaN(cY3)) { // 3rd sensor
									drawLine(canvas, lastRec, oX, cY3, rec, x1, y3x1, rec.isAfterPause(), routeColor, 1);
								} else if (!(this instanceof ToDSpeedView)) {
									if (!Float.isNaN(cY3))
										drawLine(canvas, lastRec, oX, cY3, rec, x1, y1, rec.isAfterPause(), routeColor, 1);
									else if (!Float.isNaN(y3x1))
										drawLine(canvas, lastRec, oX, cY, rec, x1, y3x1, rec.isAfterPause(), routeColor, 1);
								}
									
								if (drawRecord) {
									// The fill starts at the baseline below the first drawn point,
									// so the closed path hugs the curve.
									if (firstPoint) {
										p.moveTo(oX, _height - MARGIN);
										p.lineTo(oX, cY);
										firstPoint = false;
									}
									p.lineTo(x1, y1);
								}
								maxYValue = Math.min(y1, maxYValue);
								lastX = x1;
							} else if (x1 > _width - MARGIN) {
								// right of the visible area: nothing more to paint
								break;
							}
							cY2 = y2x1;
							oX = x1;
							lastRec = rec;
							cY = y1;
							cY3 = y3x1;
						}
					}
					p1.setColor(sportIndex);
					oldRec = rec;
				}
					
				if (drawRecord) {
					// Closes the fill down to the baseline at the last drawn x.
					p.lineTo(lastX, _height - MARGIN);
					p.setLastPoint(lastX, _height - MARGIN);
							
					Paint.Style prev = p1.getStyle();
					int prevA = p1.getAlpha();
					Shader prevS = p1.getShader();
					p1.setStyle(Paint.Style.FILL_AND_STROKE);
					p1.setAlpha(0xC0);
					// The gradient runs from the curve colour at the highest point to the
					// background at the baseline; style, alpha and shader are restored afterwards
					// for later drawing.
					p1.setShader(new LinearGradient(0,maxYValue,0,_height - MARGIN,p1.getColor(),BACKGROUND_COLOR,Shader.TileMode.MIRROR));
					canvas.drawPath(p, p1);
					p1.setStyle(prev);
					p1.setAlpha(prevA);
					p1.setShader(prevS);
				}
				// The colour in effect at the end carries into the next channel's sportIndex.
				sportIndex = lineColor;
			}
					
			if (vNovelties.size() <= 0)
				return;

			// mark pauses and laps
			int lapNr = 2;
			boolean upper = true;
			Iterator<BaseRec> mRiter = vNovelties.iterator();
			while (mRiter.hasNext()) {
				BaseRec mRec = mRiter.next();
				int oldColor = p1.getColor();
				long pauseLength = mRec.pauseLenght();
				String label;
				if (pauseLength > 1) {
					label = _formatter.duration2pShortWithUnit(pauseLength);
					p1.setColor(trackColor);
					scaleFont.setColor(trackColor);
				} else {
					label = "Lap " + lapNr;
					p1.setColor(AXIS_COLOR);
					scaleFont.setColor(AXIS_COLOR);
					lapNr++;
				}

				float textAdvance = getAdvanceIntXD0(scaleFont, label);
				float textHeight = getAdvanceIntXD1(scaleFont);
				float halfText = textAdvance / 2 + MARGIN;

				float xFrom;
				float xTo;
				// In distance mode the marker is a single line at the start of the record's
				// distance step, that is its distance from start minus its own delta distance.
				if (mAxisMode != TIME_MODE && mRec instanceof Record) {
					if (mAxisMode == DIST_MODE && mRec instanceof Record) {
						xFrom = (int)((((Record)mRec).getDeltaDistanceFromStart() - ((Record)mRec).getDeltaDistance() - _dimXOffset) * localXFactor) + yAxisMarkWidth + _displayXOffset;
						xTo = xFrom;
					} else {
						xFrom = 0;
						xTo = 0;
					}
				} else {
					// In time mode xTo is the start of the record's time step. Gear and BT LE
					// records extend back by the pause length, so their bracket spans the pause.
					xTo = (int)((mRec.getDeltaTimeFromStart() - mRec.getDeltaTime() - _dimXOffset) * localXFactor) + yAxisMarkWidth + _displayXOffset;
					if (mRec instanceof RecordGEAR || mRec instanceof RecordBtLeUUID)
						xFrom = (int)((mRec.getDeltaTimeFromStart() - pauseLength - _dimXOffset) * localXFactor) + yAxisMarkWidth + _displayXOffset;
					else
						xFrom = xTo;
				}

				// labels alternate above and below the middle
				float textY = upper ? _height / 2 - 3 * textHeight : _height / 2 + 3 * textHeight;
				// Each bracket has vertical lines from the top margin down to upperY, a joining
				// bar, and diagonal tips reaching halfText outward; the lower half mirrors this
				// from the baseline.
				float upperY = _height - textY - textHeight - getPixel(7);
				float upperTipY = _height - textY - textHeight - getPixel(2);
				canvas.drawLine(xFrom, MARGIN, xFrom, upperY, p1);
				float leftX = xFrom - halfText;
				canvas.drawLine(leftX, upperTipY, xFrom, upperY, p1);
				canvas.drawLine(xFrom, upperY, xTo, upperY, p1);
				float rightX = xTo + halfText;
				canvas.drawLine(rightX, upperTipY, xTo, upperY, p1);
				canvas.drawLine(xTo, MARGIN, xTo, upperY, p1);

				float lowerY = _height - MARGIN - textY + textHeight + getPixel(9);
				float lowerTipY = _height - MARGIN - textY + textHeight + getPixel(4);
				canvas.drawLine(xFrom, _height - MARGIN, xFrom, lowerY, p1);
				canvas.drawLine(leftX, lowerTipY, xFrom, lowerY, p1);
				canvas.drawLine(xFrom, lowerY, xTo, lowerY, p1);
				canvas.drawLine(rightX, lowerTipY, xTo, lowerY, p1);
				canvas.drawLine(xTo, _height - MARGIN, xTo, lowerY, p1);

				if (label != null) {
					p1.setColor(oldColor);
					p1.setStyle(Paint.Style.FILL_AND_STROKE);
					p1.setAlpha(0x80);
					// The label is centred between xFrom and xTo at textY measured from the
					// bottom.
					canvas.drawText(label, (xTo + xFrom) / 2 - (halfText - MARGIN), _height - textY, scaleFont);
				}
				upper = !upper;
				p1.setColor(oldColor);
				scaleFont.setColor(oldColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void paintRecord(Canvas canvas, BaseRec rec, Path path) {
		try {
			double localXFactor = _xFactor;
			if (!Double.isNaN(zoomXFactor))
				localXFactor = zoomXFactor;

			// The current record is only marked while a path is loaded.
			if (rec != null && _logger._thePath != null) {
				double x = getXValue(rec);
				double y = getYValue(rec);
				float x1 = (float) ((x - _dimXOffset) * localXFactor) + yAxisMarkWidth + _displayXOffset;
				float y1 = _height - (MARGIN + (int) ((y - _dimYOffset) * _yFactor));

				drawRecord(canvas, x1, y1, false, false);
				if (rec instanceof Record) {
					drawName(canvas, (Record) rec, x1, y1, LINK_COLOR, -1);
				}

				if (mRenderCurrentValue)
					drawVaue(canvas, x1, y1, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value text goes above the point, or below it when the point is in the upper half, and is
	 * clamped horizontally. Example: width 400, MARGIN 10, advance 60 and x = 380 overflow 390, so
	 * x1 = 400 - 60 - 10 = 330.
	 */
	private void drawVaue(Canvas canvas, float x, float y, double value) {
		String string = getDisplayValue(value) + getUnit();

		if (string != null) {
			if (mFontValue == null) {
				// mFontValue is cleared in calcInt and initColorsAndFonts, so it is recreated
				// after rescaling.
				mFontValue = getFont("TimeAxisLABEL","ABCD", null, MARGIN * 6);
			}

			canvas.saveLayerAlpha(0, 0, _width, _height, 0xa4, Canvas.ALL_SAVE_FLAG );
			float textY = y - mFontValue.getHeight();
			if (y < _height / 2)
				textY = y + MARGIN * 2 + mFontValue.getHeight();

			float advance = mFontValue.getAdvance(string);
			float string2offset = advance / 2;
			float x1 = x - string2offset;
			if (x1 < MARGIN)
				x1 = MARGIN;
			else if (x + string2offset > _width - MARGIN)
				x1 = _width - string2offset * 2 - MARGIN;
			paintText(canvas, string, mFontValue, x1, textY);
			canvas.restore();
		}
	}

	@Override
	protected void paintDimensions(Canvas canvas, Record currRec) {
		// The y axis stands at x = yAxisMarkWidth, with an arrowhead drawn at its top.
		float zeroLineAxeX = yAxisMarkWidth;
		float zeroLineAxeY = MARGIN;
		float zeroLineAxeYEnd = _height - MARGIN;
		
		float labelTopMargin = MARGIN + getPixel(8);
		
		p1.setColor(AXIS_COLOR);
		scaleFont.setColor(AXIS_COLOR);
		float len = getPixel(5);
		canvas.drawLine(zeroLineAxeX, zeroLineAxeY, zeroLineAxeX, zeroLineAxeYEnd, p1);

		canvas.drawLine(zeroLineAxeX, zeroLineAxeY, zeroLineAxeX - len/2, labelTopMargin, p1);
		canvas.drawLine(zeroLineAxeX, zeroLineAxeY, zeroLineAxeX + len/2, labelTopMargin, p1);

		// Ticks are chosen in the localized unit and converted to raw values for positioning;
		// labels are made from the localized values.
		double[] bestRangeInRaw = genYAxisBestRangeInLocalizedUnit();
		double[] bestRangeInMetric = genYAxisRawValuesForBestRangeValues(bestRangeInRaw);

		String bestRangeInMetricLables[] = genYAxisLabels(bestRangeInRaw);

		DashPathEffect dash = null;
		if (mPaintGrid) {
			float dashL = getPixel(10);
			dash = new DashPathEffect(new float[]{dashL,dashL},0);
		}

		for (int i = 0; i < bestRangeInMetric.length; i++) {
			double small = bestRangeInMetric[i];
			float y = _height - (MARGIN + (int)((small - _dimYOffset) * _yFactor));
			// Only ticks strictly below the top margin and not below the baseline are drawn.
			if (y > MARGIN && y <= zeroLineAxeYEnd) {
				String bestRangeInMetricLable = bestRangeInMetricLables[i];
				float speedtextAdvance = getAdvanceIntXD0(scaleFont,bestRangeInMetricLable);
				float speedTextAdvanceDI = getAdvanceIntXD1(scaleFont);
				canvas.drawText(bestRangeInMetricLable, zeroLineAxeX - (speedtextAdvance + MARK2AXISDISTANCE), speedTextAdvanceDI/2 + y, scaleFont);

				// With a grid, dashed lines at half alpha cross the chart for every tick except 0;
				// without one, a short tick mark is drawn at the axis.
				if (mPaintGrid) {
					if (small != 0) {
						int oldA = p1.getAlpha();
						PathEffect oldPE = p1.getPathEffect();

						p1.setAlpha(0x80);
						p1.setPathEffect(dash);
						canvas.drawLine(zeroLineAxeX - len, y, _width - MARGIN - len, y, p1);

						p1.setAlpha(oldA);
						p1.setPathEffect(oldPE);
					}
				} else
					canvas.drawLine(zeroLineAxeX - len, y, zeroLineAxeX, y, p1);
			}
		}

		// Gear, power and BT LE views label the axis with the unit alone; the others use "<dim> in
		// <unit>".
		if (this instanceof GearView || this instanceof POWView || this instanceof BtLeUUIDView) {
			canvas.drawText(getUnit(), MARK2AXISDISTANCE + zeroLineAxeX, MARGIN + getAdvanceIntXD1(scaleFont), scaleFont);
		} else {
			String valPartSecondLineLable = getDimLabel() + " in " + getUnit();
			float valPartSecondLineLableAdvance0 = getAdvanceIntXD1(scaleFont);
			canvas.drawText(valPartSecondLineLable, MARK2AXISDISTANCE + zeroLineAxeX, MARGIN + valPartSecondLineLableAdvance0, scaleFont);
		}
		if (bestRangeInMetric.length > 0) {
			double a = bestRangeInMetric[0];
			double b = bestRangeInMetric[bestRangeInMetric.length - 1];

			// A zero line is drawn only when the first and last ticks have opposite signs, for
			// example -10 and 20.
			if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
				float y = _height - (MARGIN + (int) ((0 - _dimYOffset) * _yFactor));
				canvas.drawLine(zeroLineAxeX - len * 2, y, _width - MARGIN, y, p1);
			}
		}
	}

	@Override
	public void ensureVisible() {
		// Refits the scale to the whole logger path.
		updateMinMax(_logger.getPath(), false);
		calcInt();
	}

	@Override
	protected void updateFactors(Path path, boolean noYAdjust, boolean zoomLocked) {
		updateMinMax(path, zoomLocked);
		calcInt();
	}

	/**
	 * Must follow updateMinMax. Example: range 0..3600, width 400, MARGIN 10 and yAxisMarkWidth 40
	 * give 350 px and _xFactor ≈ 0.097 px per unit. The y space also leaves room for the scale
	 * font and 8 px.
	 */
	protected void calcInt() {
		if (_width > 0 && _height > 0) {
			double xRangeNeeded = _xMax - _xMin;

			double yRangeNeeded = _yMax - _yMin;

			updateFactorsInt();

			float xRangeAvailable = _width - (MARGIN + yAxisMarkWidth);
			float yRangeAvailable = _height - (MARGIN * 2 + scaleFontDim1 + 8);

			double formerXFactor = _xFactor > 0 ? _xFactor : Double.NaN;
			_xFactor = xRangeAvailable / xRangeNeeded;
			_yFactor = yRangeAvailable / yRangeNeeded;

			_dimXOffset = _xMin;
			_dimYOffset = _yMin;

			_xRangeInPixel = (int)(xRangeNeeded * _xFactor);
			_yRangeInPixel = (int)(yRangeNeeded * _yFactor);

			_displayXOffset = 0;

			// free zoom
			if (!Double.isNaN(formerXFactor) && !Double.isNaN(zoomXFactor)) {
				// Keeps the integer zoom ratio over the new fit. For example, a zoom 3.5 times the
				// former factor becomes 3 times the new _xFactor, while a ratio of 1 or less
				// leaves zoom mode.
				int zoom = (int)(zoomXFactor / formerXFactor);
				if (zoom > 1) {
					canZoomOut = true;
					zoomXFactor = _xFactor * zoom;
				} else {
					canZoomOut = false;
					zoomXFactor = Double.NaN;
				}
			}

			mFontValue = null;
		}
	}

	/**
	 * When the focus point falls outside the view, the offset recentres it. For example, with
	 * width 400 and an unshifted position of 900, _displayXOffset = -700 places it at 200.
	 */
	protected void updateOffsets(double focusXValue) {
		if (!Double.isNaN(zoomXFactor)) {
			float xnow = (float) ((focusXValue - _dimXOffset) * zoomXFactor) + yAxisMarkWidth +  _displayXOffset;
			if (xnow < 0 || xnow > _width) {
				xnow = (float) ((focusXValue - _dimXOffset) * zoomXFactor) + yAxisMarkWidth;
				_displayXOffset = _width / 2 - xnow;
			}
		}
	}

	double zoomXFactor = Double.NaN;
	boolean canZoomOut = false;
	/**
	 * The touch zoom step is 0.25% per call. zoomIn and zoomOut temporarily use 2 to double or
	 * halve, and with frac 2 the offset update and repaint are skipped.
	 */
	float frac = 1.0025f;

	@Override
	public void zoomIn() {
		frac = 2.0f;
		zoomInTouch();
		frac = 1.0025f;
	}

	@Override
	public void zoomOut() {
		frac = 2.0f;
		zoomOutTouch();
		frac = 1.0025f;
	}

	/**
	 * Shifts the offset by the change in the live point's pixel between the old and new factor, so
	 * that point stays fixed on screen. For example, moving from 100 to 150 subtracts 50.
	 */
	private void updateOffSetAfterTouchZoom(double oldXFactor) {
		if (_logger != null) { 
			double xnow = getXOffsetForViewType();
			if (!Double.isNaN(zoomXFactor)) {
				float xnowOld = (float) ((xnow - _dimXOffset) * oldXFactor) + yAxisMarkWidth;
				float xnowNew = (float) ((xnow - _dimXOffset) * zoomXFactor) + yAxisMarkWidth;
				_displayXOffset += xnowOld - xnowNew;
			}
		}
	}

	@Override
	public void zoomOutTouch() {
		// NaN means unzoomed, so zooming starts from the fitted factor. Nothing happens while
		// canZoomOut is false.
		if (Double.isNaN(zoomXFactor))
			zoomXFactor = _xFactor;

		if (canZoomOut) {
			double oldXF = zoomXFactor;

			zoomXFactor = zoomXFactor / frac;

			// Zooming out to or below the fitted factor leaves zoom mode and refits.
			if (zoomXFactor <= _xFactor) {
				zoomXFactor = Double.NaN;
				calcInt();
				canZoomOut = false;
			}

			if (frac != 2) {
				updateOffSetAfterTouchZoom(oldXF);
				doPaintScreen();
			}
		}
	}

	// touch stuff
	
	@Override
	public void zoomInTouch() {
		if (Double.isNaN(zoomXFactor))
			zoomXFactor = _xFactor;

		// smallest x range that may still be shown after zooming in
		int minMeasurement = 10;

		// In time mode the minimum is 30000 for a live path and 30 for an imported one; in
		// distance mode it is 10, in getXValue units.
		if (mAxisMode == TIME_MODE) {
			Path p = _logger.getPath();
			minMeasurement = (p != null && p.isImported()) ? 30 : 30000;
		}
		
		double visibleRange = _width - (MARGIN + yAxisMarkWidth);
		double oldXF = zoomXFactor;

		// Example: 350 px at 0.01 px per unit shows 35000 units, which is more than 30000, so
		// zooming in is allowed.
		if (visibleRange / zoomXFactor > minMeasurement) {
			canZoomOut = true;

			zoomXFactor = zoomXFactor * frac;

			if (frac != 2) {
				updateOffSetAfterTouchZoom(oldXF);
				doPaintScreen();
			}
		}
	}

	@Override
	protected int getMaxZoom() {
		// -1 for both the minimum and maximum zoom; this view zooms freely through zoomXFactor.
		return -1;
	}

	@Override
	protected int getMinZoom() {
		return -1;
	}

	@Override
	public void setZoom(int zoom) {
		// The zoom is stored as the factor times 1e8, so 50000 restores 0.0005. A negative value
		// is ignored, and getZoom reports -2 while unzoomed.
		if (zoom > -1)
			zoomXFactor = zoom / 100000000d;
	}

	@Override
	public int getZoom() {
		return !Double.isNaN(zoomXFactor) ? (int) (zoomXFactor * 100000000d) : -2;
	}
}
