/*
 * Plots several value series against time since path start, each series with its own vertical
 * scale, plus a shared time axis, pause markers and touch zoom. updateFactors and ensureVisible
 * run updateMinMax and then calcInt, which turns the per-series min/max into pixel factors and
 * offsets. paintPath and paintRecord then map a record to x = xFactor*(t - _dimXOffset) +
 * yAxisMarkWidth + _displayXOffset and y = _height - (MARGIN + yFactor[i]*(value - offset[i])).
 * While zoomed, zoomXFactor replaces _xFactor in that mapping, and _displayXOffset pans so the
 * current record stays on screen. The y axis is labelled with series 0's scale.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

import java.util.Iterator;

public abstract class AbstractTimeAxisMultiView extends AbstractBaseViewImpl {

	protected final float MARK2AXISDISTANCE = getPixel(6) ;	// distance between mark end and numerical value text

	protected float yAxisMarkWidth = 0;
	/**
	 * Number of series, fixed at construction; it sizes every per-series array.
	 */
	final protected int multiCount;

	/**
	 * Start at negative and positive infinity, so the first finite value compared against them
	 * replaces both.
	 */
	public double[] _yMaxMulti ;
	public double[] _yMinMulti ;
	protected double[] _yFactorMulti ;
	/**
	 * Created only by calcInt, so calcInt must have run with a laid-out size before paintPath or
	 * paintRecord can map values.
	 */
	protected double[] _dimYOffsetMulti ;
	float[] _yRangeInPixelMulti ;

	/**
	 * NaN means the view is not zoomed and _xFactor is used as is.
	 */
	double zoomXFactor = Double.NaN;   // zoomed _xFactor during zooming
	/**
	 * Set by a zoom in; zoomOutTouch does nothing while it is false.
	 */
	boolean canZoomOut = false ;
	/**
	 * Multiplied into, or divided out of, zoomXFactor once per touch zoom call; zoomIn and zoomOut
	 * set it to 2 for a single call.
	 */
	float frac = 1.0025f ;  // zoom step factor for touch zooming

	/**
	 * Initialize all data related with the multi-value time axis view.
	 */
	public AbstractTimeAxisMultiView(Activity activity, AttributeSet attrs, int defStyle, int multiCount) {
		super(activity, attrs, defStyle);
		this.multiCount = multiCount;
		_yMaxMulti = new double[multiCount];
		_yMinMulti = new double[multiCount];
		_yFactorMulti = new double[multiCount];
		_yRangeInPixelMulti = new float[multiCount];
		for (int i=0; i<multiCount; i++) {
			_yMaxMulti[i] = Double.NEGATIVE_INFINITY;
			_yMinMulti[i] = Double.POSITIVE_INFINITY;
			// NaN until calcInt computes a real factor from the view size.
			_yFactorMulti[i] = Double.NaN;
			_yRangeInPixelMulti[i] = 0;
		}
		supportEnsureVisibility = true;
	}

	@Override
	protected void clearMinMaxDimensions() {
		super.clearMinMaxDimensions();
		for (int i=0; i<multiCount; i++) {
			_yMaxMulti[i] = Double.NEGATIVE_INFINITY;
			_yMinMulti[i] = Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * A NaN result marks a missing value: that series gets no point for the record, and its line
	 * breaks on both sides of it.
	 */
	protected abstract double getYValue(BaseRec rec, int seq);
	protected abstract void updateFactorsInt();
	protected abstract double[] genYAxisBestRangeInLocalizedUnit();
	/**
	 * Gets the tick values from genYAxisBestRangeInLocalizedUnit and returns their raw-unit
	 * positions; paintDimensions reads both arrays by the same index, so they must have equal
	 * length.
	 */
	protected abstract double[] genYAxisRawValuesForBestRangeValues(double[] bestRangeValues);
	protected abstract String getDimLabel();

	/**
	 * Builds one label per tick value, in the same order, so labels line up with the tick
	 * positions by index.
	 */
	protected String[] genYAxisLabels(double[] axisValues) {
		String result[] = new String[axisValues.length];
		for (int i = 0; i < axisValues.length; i++) {
			result[i] = _formatter.trimDigits(Double.toString(axisValues[i]),0);
		}
		return result;
	}

	@Override
	protected void paintFirst(Canvas canvas){
		// keep the current record visible while zoomed
		if (this._logger._currentRecord != null) {
			// Has an effect only while zoomed; it re-pans when the current record has left the
			// screen.
			updateOffsets(_logger._currentRecord.getDeltaTimeFromStart());
			}
		}

	@Override
	protected void paintLast(Canvas canvas) {
		super.paintLast(canvas);
		// This view is only meaningful when there is a content
		if (_logger._thePath != null){
			// Drawn after super.paintLast, so the axis and labels sit on top of whatever that
			// draws.
			paintDimensions(canvas, this._logger._currentRecord);
		}
	}

	@Override
	protected void paintPath(Canvas canvas, Path path, int baseColor, int colorSnippet, int colorRule) {
		this.p1.setColor(baseColor);
		try{
			// The zoomed factor, when set, replaces the base factor for this whole pass.
			double xFactor = _xFactor;
			if (!Double.isNaN(zoomXFactor)) {
				xFactor = zoomXFactor;
				}
			if (path == null || path.getTsCount() <= 0)
				return;
			// We have records to display

			double deltaTimeFromStart;

			// A -2 x marks "no earlier point"; it fails the xOld > -1 test, so the first record
			// never counts as an old visible point.
			float[] yLast = new float[multiCount];
		    for (int i=0; i<multiCount; i++) {
		    	yLast[i] = -2;
		    }
		    android.graphics.Path p = new android.graphics.Path();
		    p.reset();

			float y_path_bottom = _height;
			boolean hasPath = false;

			float xNew = -2;
		    Record prevRecord = null;
		    Record lastDrawnRecord = null;
		    Record currentRecord = null;
		    boolean firstPoint = true;
		    boolean bottomLabel = true;	// alternate upper and lower label for a long pause

		    Iterator<Record> it = path.getRecords();
		    while (it.hasNext()) {
			    currentRecord = it.next();
			    deltaTimeFromStart = currentRecord.getDeltaTimeFromStart();
		        float xOld = xNew;
		        // The cast to int snaps x to whole pixels. At 0.01 px per unit, records 50 units
		        // apart share one column, and the check below skips all but the first of them.
		        xNew = (int) (xFactor * (deltaTimeFromStart - _dimXOffset)) + yAxisMarkWidth + _displayXOffset;

				double[] yVal = new double[multiCount];
				float[] yNew = new float[multiCount];

			    for (int i=0; i<multiCount; i++) {
			    	yVal[i] = getYValue(currentRecord, i);
					if (!Double.isNaN(yVal[i])) {
						// Example: _height 400, factor 2, value 110, offset 100 gives y = 400 -
						// (MARGIN + 20), so larger values sit higher on screen.
						yNew[i] = _height - (MARGIN + (int) (_yFactorMulti[i] * (yVal[i] - _dimYOffsetMulti[i])));
					}
			    	else
			    		yNew[i] = Float.NaN ;
				}
			    // Only series 0 shapes the shaded area under the curve and positions the record
			    // name.
			    float yNewMax = yNew[0];
			    drawName(canvas, currentRecord, xNew, yNewMax, baseColor, -1) ;

				if (prevRecord != null) {
				    // A pause gets a translucent band from the previous record's x to this one,
				    // bracket lines and a duration label; bottomLabel flips after each pause so
				    // labels of neighbouring pauses alternate between bottom and top.
				    if (currentRecord.isAfterPause()) {
						int saveBaseColor = this.p1.getColor();
						scaleFont.setColor(saveBaseColor) ;
						this.p1.setStyle(Paint.Style.STROKE);
						this.p1.setAlpha(96);
						scaleFont.setAlpha(96);
						// The label shows the wall-clock gap between timestamps, while the band's
						// ends use deltaTimeFromStart.
						long durationMs = currentRecord.getTimestamp() - prevRecord.getTimestamp() ;
						String timeIndicator = _formatter.duration2pShortWithUnit(durationMs);
						float timeIndicatorWidth = getAdvanceIntXD0(scaleFont,timeIndicator) ;
						float timeIndicatorHeight = getAdvanceIntXD1(scaleFont) ;
						float HalfIndicatorWidth =  timeIndicatorWidth/2;
						// Reusing this variable for the previous record is harmless because the
						// loop reassigns it from the next record first.
						deltaTimeFromStart = prevRecord.getDeltaTimeFromStart();
				        float xOfTimeIndicator = (int) (xFactor * (deltaTimeFromStart - _dimXOffset)) + yAxisMarkWidth + _displayXOffset;

						this.p1.setColor(WAYPOINT_COLOR);
						this.p1.setStyle(Paint.Style.FILL_AND_STROKE);
						this.p1.setAlpha(32);

						// Bottom variant: the band runs from the top margin down to just above the
						// label, with slanted bracket ends under it, and the text baseline sits on
						// _height - MARGIN.
						if (bottomLabel) {
							canvas.drawRect(xOfTimeIndicator, MARGIN, xNew, _height - MARGIN-timeIndicatorHeight-7, this.p1);

							this.p1.setStyle(Paint.Style.STROKE);
							this.p1.setAlpha(255);
							canvas.drawLine(xOfTimeIndicator,MARGIN,                    xOfTimeIndicator, _height - MARGIN-timeIndicatorHeight-7, this.p1);
							canvas.drawLine(xOfTimeIndicator-HalfIndicatorWidth, _height - MARGIN-timeIndicatorHeight-2, xOfTimeIndicator, _height - MARGIN-timeIndicatorHeight-7, this.p1);
							canvas.drawLine(xOfTimeIndicator,                    _height - MARGIN-timeIndicatorHeight-7, xNew            , _height - MARGIN-timeIndicatorHeight-7, this.p1);
							canvas.drawLine(xNew            +HalfIndicatorWidth, _height - MARGIN-timeIndicatorHeight-2, xNew            , _height - MARGIN-timeIndicatorHeight-7, this.p1);								canvas.drawLine(xNew,                    MARGIN, xNew, _height - MARGIN-timeIndicatorHeight-7, this.p1);

							this.p1.setColor(saveBaseColor) ;							this.p1.setStyle(Paint.Style.FILL_AND_STROKE);
							this.p1.setAlpha(128);

							float timeIndicatorLocationY = _height - MARGIN ;
							// Centres the label on the band: the midpoint of both ends minus half
							// the text width.
							float timeIndicatorLocationX = (xOfTimeIndicator+xNew)/2 - HalfIndicatorWidth;

							canvas.drawText(timeIndicator, timeIndicatorLocationX, timeIndicatorLocationY, scaleFont);
						} else {
							// Top variant: the same layout mirrored, with the band running below a
							// label whose baseline is MARGIN + text height.
							canvas.drawRect(xOfTimeIndicator, MARGIN + timeIndicatorHeight + 7, xNew, _height - MARGIN, this.p1);

							this.p1.setStyle(Paint.Style.STROKE);
							this.p1.setAlpha(255);
							canvas.drawLine(xOfTimeIndicator,                    _height - MARGIN,   xOfTimeIndicator                         , MARGIN + timeIndicatorHeight + 7, this.p1);
							canvas.drawLine(xOfTimeIndicator-HalfIndicatorWidth, MARGIN + timeIndicatorHeight + 2, xOfTimeIndicator, MARGIN + timeIndicatorHeight + 7, this.p1);
							canvas.drawLine(xOfTimeIndicator,                    MARGIN + timeIndicatorHeight + 7, xNew            , MARGIN + timeIndicatorHeight + 7, this.p1);
							canvas.drawLine(xNew            +HalfIndicatorWidth, MARGIN + timeIndicatorHeight + 2, xNew            , MARGIN + timeIndicatorHeight + 7, this.p1);								canvas.drawLine(xNew,                    _height - MARGIN, xNew, MARGIN + timeIndicatorHeight + 7, this.p1);

							this.p1.setColor(saveBaseColor) ;							this.p1.setStyle(Paint.Style.FILL_AND_STROKE);
							this.p1.setAlpha(128);

							float timeIndicatorLocationY = MARGIN + timeIndicatorHeight;
							float timeIndicatorLocationX = (xOfTimeIndicator+xNew)/2 - HalfIndicatorWidth;

							canvas.drawText(timeIndicator, timeIndicatorLocationX, timeIndicatorLocationY, scaleFont);
			            }

						bottomLabel = ! bottomLabel;

				        // Resets the shared paint so the series lines drawn next use the base
				        // color at full opacity.
				        this.p1.setColor(saveBaseColor) ;
						this.p1.setStyle(Paint.Style.STROKE);
						this.p1.setAlpha(255);
						scaleFont.setAlpha(255);
					}
				}

				prevRecord = currentRecord;

				// Only the first record in each pixel column is drawn, except that a record after
				// a pause always gets its own segment.
				if (xOld != xNew || currentRecord.isAfterPause()) {

					// only handle segments touching the visible area
					boolean pointNowVisible = (xNew > -1 && xNew <= _width - MARGIN);
					boolean pointOldVisible = (xOld > -1 && xOld <= _width - MARGIN);

					if (pointNowVisible || pointOldVisible) {

						for (int i=0; i<multiCount; i++) {
							// A NaN at either end skips this series' segment, leaving a gap.
							if (!Float.isNaN(yNew[i]) && !Float.isNaN(yLast[i]))
								this.drawLine(canvas, lastDrawnRecord, xOld, yLast[i], currentRecord, xNew, yNew[i], currentRecord.isAfterPause(), baseColor, colorRule);
						}
						if (firstPoint) {
							// The fill outline starts on the baseline under the first visible
							// point.
							p.moveTo(xNew, _height - MARGIN);
							firstPoint = false;
						}
						if (!Float.isNaN(yNewMax)) {
							p.lineTo(xNew, yNewMax);
							hasPath = true;
							// Tracks the smallest y, the highest point on screen, where the fill
							// gradient begins.
							y_path_bottom=Math.min(yNewMax, y_path_bottom);
						}
					}

					// Updated even for off-screen points, so a segment coming into view connects
					// from its true previous point.
					yLast = yNew;
					lastDrawnRecord = currentRecord;
				}
			}

			//PaintPath
			if (hasPath) {

				Paint.Style savePrintStyle = this.p1.getStyle();
		    	int saveAlpha = this.p1.getAlpha();
		    	Shader saveShader = this.p1.getShader();

				this.p1.setStyle(Paint.Style.FILL_AND_STROKE);
				this.p1.setAlpha(64);
				// Fades from the line color at the highest point to the background color at the
				// baseline.
				this.p1.setShader(new LinearGradient(
					0, y_path_bottom,
					0, _height-MARGIN,
					this.p1.getColor(), BACKGROUND_COLOR,
					Shader.TileMode.MIRROR)
				);

				canvas.drawPath(p, this.p1);
				// Restore
				this.p1.setStyle(savePrintStyle);
				this.p1.setAlpha(saveAlpha);
				this.p1.setShader(saveShader);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

    @Override
    protected void paintRecord(Canvas canvas, BaseRec currentRecord, Path path){
    	try{
    		double xFactor = _xFactor;
    		if (!Double.isNaN(zoomXFactor)) {
    			xFactor = zoomXFactor;
    			}
    		if (currentRecord == null || _logger._thePath == null) {
				return;
			}
			double deltaTimeFromStart = currentRecord.getDeltaTimeFromStart();
			// Same mapping as paintPath, but x is not snapped to whole pixels.
			float xNew = (float)(xFactor * (deltaTimeFromStart - _dimXOffset)) + yAxisMarkWidth + _displayXOffset ;

			for (int i=0; i<multiCount; i++) {
		    	double yVal = getYValue(currentRecord, i);
				if (!Double.isNaN(yVal)) {
					float yNew = _height - (MARGIN + (int) (_yFactorMulti[i] * (yVal - _dimYOffsetMulti[i]))) ;
					// One marker per series that has a value; NaN series get none.
					drawRecord(canvas, xNew, yNew, false, false);
					if( currentRecord instanceof Record ) {
						drawName(canvas, (Record)currentRecord,xNew, yNew, LINK_COLOR,-1) ;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void paintDimensions(Canvas canvas, Record currentRecord) {

		// Get the Y axis
		float xAxis = yAxisMarkWidth;

		// Draw the axis
		float yta = _height - MARGIN;
		// The axis runs from the bottom margin up to the top margin at x = yAxisMarkWidth.
		float xna = yAxisMarkWidth;
		float ytb = MARGIN;
		float xnb = MARGIN + 10;

		// Draw the axis
		p1.setColor(AXIS_COLOR);
		scaleFont.setColor(AXIS_COLOR);

		canvas.drawLine(xAxis, ytb, xna, yta, p1);
		// This line and the next one form a small arrowhead at the top of the axis.
		canvas.drawLine(xAxis, ytb, xna-2, xnb, p1);
		canvas.drawLine(xAxis, ytb, xna+2, xnb, p1);

		double []ayData = genYAxisBestRangeInLocalizedUnit();
		double []ayDataY = genYAxisRawValuesForBestRangeValues(ayData);
		String []ayDataS = genYAxisLabels(ayData);

		// Major marks and their labels on the Y axis
		for (int i = 0; i < ayDataY.length; i++) {
			double yMajorRawValue = ayDataY[i];

			// Ticks use _yFactor and _dimYOffset, which calcInt copies from series 0, so the
			// labels describe the first series.
			float yMajorNew = _height - (MARGIN + (int) (_yFactor * ( yMajorRawValue -_dimYOffset)));
			// Ticks that fall outside the plotting area are dropped together with their labels.
			if (yMajorNew > MARGIN && yMajorNew <= _height - MARGIN) {
				canvas.drawLine(xna-2, yMajorNew, xAxis, yMajorNew, p1);

				String number = ayDataS[i];
				float textWidth = getAdvanceIntXD0(scaleFont, number);
				float textHeight = getAdvanceIntXD1(scaleFont) ;

			    // Shifts the baseline by half the text height so the label is centred on its tick.
			    float textY = yMajorNew + textHeight/2;
				// Right-aligns the label so it ends MARK2AXISDISTANCE left of the axis.
				canvas.drawText(number, xAxis - (textWidth + MARK2AXISDISTANCE), textY , scaleFont);
				}
		}

		String dim = getDimLabel();
		float dimHeight = getAdvanceIntXD1(scaleFont);

		canvas.drawText(dim, xAxis+7, MARGIN + dimHeight, scaleFont);

		if( ayDataY.length > 0 ) {
			// A zero line is drawn only when the first and last ticks have opposite signs; ticks
			// from -10 to 20 get a line at 0, ticks from 5 to 20 do not.
			if( ( ayDataY[0] < 0.0 && ayDataY[ayDataY.length - 1] > 0.0 )
					|| ( ayDataY[0] > 0 && ayDataY[ayDataY.length - 1] < 0 ) ) {

				float y0Major = _height - (MARGIN + (int) (_yFactor * (0.0 -_dimYOffset)));
				canvas.drawLine(xAxis-4, y0Major, _width - MARGIN, y0Major, p1);

			}
		}
	}

	/**
	 * Ensure that the path fits within the screen
	 */
	@Override
	public void ensureVisible(){
		// Recomputes the extremes from the logger's current path, then rescales.
		this.updateMinMax(_logger.getPath(), false);
		this.calcInt();
	}

	@Override
	protected void updateFactors(Path path, boolean ensureVisibility, boolean autoZoom){
		this.updateMinMax(path, autoZoom);
		this.calcInt();
	}

	@Override
	protected int getMaxZoom(){
		return -1;
		}

	@Override
	protected int getMinZoom(){
		return -1;
		}

	/**
	 * Turns the current extremes into pixel factors and offsets; it must follow updateMinMax and
	 * does nothing before the view has a size.
	 */
	private void calcInt() {
		// needs updateMinMax before!
		if(!(_width > 0 && _height > 0))
			return;

		// A zero range, such as a single sample or a constant series, gives an infinite factor for
		// that axis.
		double axisRangeX = _xMax - _xMin;
		double axisRangeYMulti[] = new double[multiCount];
		for (int i=0; i<multiCount; i++) {
			axisRangeYMulti[i] = _yMaxMulti[i] - _yMinMulti[i];
		}

		updateFactorsInt();

		double tmpYFactor;
		float xRangeInPixel = _width - (MARGIN + yAxisMarkWidth);
		// Leaves space for both margins plus one line of scale text and 8 extra pixels.
		float yRangeInPixel = _height - (2 * MARGIN + scaleFontDim1 + 8);

		// Keeps the previous _xFactor so the zoom level can be carried over to the new scale.
		if (_xFactor > 0)
			tmpYFactor = _xFactor;
		else
			tmpYFactor = Double.NaN;

		// Example: with 750 usable pixels and a 1500-unit time range, this gives 0.5 px per unit.
		_xFactor = (double) xRangeInPixel / axisRangeX;
		_yFactorMulti = new double[multiCount];
		for (int i=0; i<multiCount; i++) {
			_yFactorMulti[i] = (double) yRangeInPixel / axisRangeYMulti[i];
		}
		// Series 0 is mirrored into the single-series fields used for the axis ticks.
		_yFactor = _yFactorMulti[0];

		_dimXOffset = _xMin;
		_dimYOffsetMulti = new double[multiCount];
		for (int i=0; i<multiCount; i++) {
			_dimYOffsetMulti[i] = _yMinMulti[i];
		}
		_dimYOffset = _dimYOffsetMulti[0];

		_xRangeInPixel = (int) (axisRangeX * _xFactor);
		for (int i=0; i<multiCount; i++) {
			_yRangeInPixelMulti[i] = (int) (axisRangeYMulti[i] * _yFactorMulti[i]);
		}

		_displayXOffset = 0;
		// Restore zooming and avoid disturbance
		if (!Double.isNaN(tmpYFactor) && !Double.isNaN(zoomXFactor)) {
			// Steps is how many times the old zoom exceeded the old base scale, truncated: 3.0
			// over 1.0 gives 3, so zoomXFactor becomes 3 times the new _xFactor. Two or less drops
			// the zoom.
			int steps = (int)(zoomXFactor / tmpYFactor);
			if (steps > 1) {	// at least one zoom step out is possible
				canZoomOut = true;
				zoomXFactor = _xFactor * steps;
			}
			else {
				canZoomOut = false;
				zoomXFactor = Double.NaN;
			}
		}
	}

	/**
	 * While zoomed, re-pans when the current record maps outside [0, _width].
	 */
	private void updateOffsets(double time) {
	if (Double.isNaN(zoomXFactor))
		return;

	// draw along visible xAxis
    float xNew = (float) (zoomXFactor * (time - _dimXOffset)) + yAxisMarkWidth + _displayXOffset ;  // nearly equivalent to drawRecord

	if (xNew < 0 || xNew > _width) {
	    xNew = (float) (zoomXFactor * (time - _dimXOffset)) + yAxisMarkWidth ;  // nearly equivalent to drawRecord
		// Centres the record: with _width 800 and an unpanned x of 1500, the offset becomes 400 -
		// 1500 = -1100.
		_displayXOffset = _width/2 - xNew;
		}
	}

	@Override
	public void zoomIn() {
	    // A single factor-2 step; with frac at 2, the touch method neither adjusts the pan nor
	    // repaints.
	    frac = 2;
        zoomInTouch();
	    frac = 1.0025f;
	}

	@Override
	public void zoomOut() {
	    frac = 2;
        zoomOutTouch();
	    frac = 1.0025f;
	}

	/**
	 * Keeps the current record at the same screen x across a zoom step.
	 */
	private void updateOffSetAfterTouchZoom(double saveZoomXFactor) {
		if (_logger == null || _logger._currentRecord == null) {
			return;
		}
		// draw along visible xAxis
		double xTimeOffset = _logger._currentRecord.getDeltaTimeFromStart();
		if (!Double.isNaN(zoomXFactor)) {
		    float before = (float) (saveZoomXFactor * (xTimeOffset - _dimXOffset)) + yAxisMarkWidth ;
		    float after  = (float) (zoomXFactor    * (xTimeOffset - _dimXOffset)) + yAxisMarkWidth ;
		    // Example: t - _dimXOffset = 1000, factor 0.5 to 0.50125, moves the record from 500 to
		    // 501.25, so the offset drops by 1.25.
		    _displayXOffset += before - after;
		}
	}

	@Override
	public void zoomOutTouch() {
	    if (Double.isNaN(zoomXFactor)) {
	        // The first zoom starts from the unzoomed scale.
	        zoomXFactor = _xFactor;
	        }

		if (canZoomOut) {   // zoom only after zoomed in before
			double saveZoomXFactor = zoomXFactor;

	        zoomXFactor /= frac;

	        // Reaching or passing the base scale ends zooming; calcInt also resets _displayXOffset
	        // to 0 before the repaint.
	        if (zoomXFactor <= _xFactor) {
	            zoomXFactor = Double.NaN;  // normal scale
	            calcInt();                 // must happen before drawing
	            canZoomOut = false;
	        }

	        if (frac != 2) {
	        	updateOffSetAfterTouchZoom(saveZoomXFactor);
	        	doPaintScreen();
			}
		}
	}

	@Override
	@SuppressWarnings("null")
	public void zoomInTouch() {
		if (Double.isNaN(zoomXFactor)) {
		    zoomXFactor = _xFactor;
		    }

	    // A null path falls through to the non-imported limit.
	    Path path = _logger.getPath();
	    if (null != path && path.isImported()) {
			// Zoom in stops once the visible width spans 30 time units or fewer (30000 for
			// non-imported paths): 750 px at 25 px per unit is exactly 30, so no further step.
			if ((_width - (MARGIN + yAxisMarkWidth)) / zoomXFactor > 30) {

				canZoomOut = true;          // now we can zoom out
				double saveZoomXFactor = zoomXFactor;

		        zoomXFactor *= frac;
		        if (frac != 2) {
		        	updateOffSetAfterTouchZoom(saveZoomXFactor);
		        	doPaintScreen();
		        }
			}
		}
	    else if ((_width - (MARGIN + yAxisMarkWidth)) / zoomXFactor > 30000) {

			canZoomOut = true;          // now we can zoom out
			double saveZoomXFactor = zoomXFactor;

		    zoomXFactor *= frac;
		    if (frac != 2) {
		    	updateOffSetAfterTouchZoom(saveZoomXFactor);
		    	doPaintScreen();
		    }
		}
	}

	// zoom level is stored as zoomXFactor scaled by 1e8
	@Override
	public void setZoom(int newScaleFactorLevel) {
		if (newScaleFactorLevel > -1) {
			// Levels below zero are ignored; level 50,000,000 gives a factor of 0.5.
			zoomXFactor = (double)newScaleFactorLevel / (double)100000000;
		}
	}

	// zoom level is stored as zoomXFactor scaled by 1e8
	@Override
	public int getZoom() {
		// Returns -2 when not zoomed; factors above about 21.47 saturate at Integer.MAX_VALUE
		// through the int cast.
		if (!Double.isNaN(zoomXFactor))
			return (int)(zoomXFactor * (double)100000000);
		else
			return -2 ;
		}

	}
