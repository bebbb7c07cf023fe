/*
 * Draws the navigation panel: a ring with an arrow pointing from the selected record toward the
 * logger's current direction record, the straight distance to that record, a turn icon at the top
 * right in turn-by-turn mode, and the remaining distance along the navigation path on the bottom
 * line. paintRecord reads the direction record from the logger on every paint, while the two
 * distance fonts are cached across paints. initColorsAndFonts and any change in view size clear
 * both fonts so the next paint measures them again. fontDistance2 is only sized together with
 * fontDistance1, so the bottom line depends on the distance text block running first.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.ClosestLocationInPathData;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.tts.TurnInfo;

public class NavDirectionPanel extends AbstractCourseView
{
	boolean lastModeWasNight = false;
	
	/**
	 * View size at the last paint; a difference clears the cached distance fonts.
	 */
	private float lastWidth = 0;
	private float lastHeight = 0;
	
	/**
	 * Font for the direction distance, found by the size search in paintRecord; fontDistance2 is
	 * its companion at about 0.66 of that size, used for the remaining path distance.
	 */
	private AbstractBaseViewImpl.FontPaintWithDimension fontDistance1 = null;
	private AbstractBaseViewImpl.FontPaintWithDimension fontDistance2 = null;

	public NavDirectionPanel(final Activity activity, final AttributeSet attrs,
			final int defStyle)
	{
		super(activity, attrs, defStyle);

		// Texts shown by paintNoDataInfo when there is no record or no direction record to
		// navigate to.
		this.noDataText = activity.getString(R.string.noNavData);
		this.loadPathOrLocText = activity.getString(R.string.loadNavPathOrLoc);
	}

	@Override
	public void initColorsAndFonts(boolean nightMode)
	{
		super.initColorsAndFonts(nightMode);
		
		// Dropping the fonts makes paintRecord rerun the size search with the fonts just set up.
		this.fontDistance1 = null; 
		this.fontDistance2 = null;
	}


	@Override
	public void paintRecord(final Canvas canvas, final BaseRec baseRec, final Path followedPath)
    {
        // Only Record instances carry position and heading; any other input, including null, shows
        // the no-data texts.
        if (!(baseRec instanceof Record))
        {
			paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
			return;
        }
        try
        {
            final Record selectedRec = (Record) baseRec;

            // The target is fetched from the logger on each paint, so the arrow follows whatever
            // direction record the logger holds now.
            final GPSLoggerCore.CurrentDirectionRecordInfo cdrInfo = this._logger.getCurrentDirectionRecord();
            final Record curDirectionRec = cdrInfo.directionRec;
            if (selectedRec == null || curDirectionRec == null)
            {
				paintNoDataInfo(canvas, this.noDataText, this.loadPathOrLocText);
                return;
            }
            
    		final float relHeading = selectedRec.getRelHeading();
            
    		
    		final double relHeadingToNextRec = Dist.courseFromP1toP2(
    				selectedRec.getLatitude(), selectedRec.getLongitude(),
    				curDirectionRec.getLatitude(), curDirectionRec.getLongitude());

    		final double distance = curDirectionRec.getFastDistance(selectedRec, this._p_inclAltInNavDistCalc);

            // MARGIN * 2 / 2 evaluates to MARGIN, so r is half of the smaller of width and height
            // after one MARGIN is subtracted from each; e.g. 400x300 with MARGIN 10 gives min(390,
            // 290) / 2 = 145.
            final float r  = (Math.min(this._width - MARGIN * 2 / 2, this._height - MARGIN * 2 / 2) / 2);
            final float cx = this._xCenter;
            final float cy = this._yCenter;
            
            this.p1.setColor(CURRENT_REC_COLOR);
			final float w = this.p1.getStrokeWidth();
			// The ring uses a stroke of MARGIN/2 and the previous width is put back, since p1 is
			// shared with the rest of the drawing.
			this.p1.setStrokeWidth(MARGIN / 2);
            canvas.drawCircle(cx, cy, r, this.p1); 
            this.p1.setStrokeWidth(w);
            
            this.p1.setColor(LINK_COLOR);
            
            // Arrow angle in degrees clockwise from up, relative to the device heading: course
            // minus heading plus 360, modulo 360, which lands in 0..359; e.g. course 30 and
            // heading 350 give 40. With no heading (NaN) it is 360, which draws the same as 0,
            // straight up.
            final float a = Float.isNaN(relHeading) ? 360f : ((Double.valueOf(relHeadingToNextRec).floatValue() - relHeading + 360) % 360);
            {
            	// The rear corners sit 150 and 210 degrees from the tip, 30 degrees either side of
            	// the opposite direction.
            	final float pl = 150f;
            	
            	final double aRad = Math.toRadians(a);
            	final double plRad = Math.toRadians(a + pl);
            	final double prRad = Math.toRadians(a + 210f);
            	
            	// Points on the circle use x = sin*r and y = -cos*r, so 0 degrees is at the top
            	// and angles grow clockwise on a screen whose y axis points down.
            	final float mx1 = Double.valueOf((Math.sin(aRad) * r)).floatValue(); 
                final float my1 = Double.valueOf((Math.cos(aRad) * -r)).floatValue(); // pfeil
                final float mxl = Double.valueOf((Math.sin(plRad) * r)).floatValue(); 
                final float myl = Double.valueOf((Math.cos(plRad) * -r)).floatValue(); // pl
                final float mxr = Double.valueOf((Math.sin(prRad) * r)).floatValue(); 
                final float myr = Double.valueOf((-r * Math.cos(prRad))).floatValue(); // pr

                this.p1.setStyle(Paint.Style.FILL_AND_STROKE);
                // Tip, left corner, centre, right corner and back to the tip form an arrowhead
                // notched at the centre.
                final android.graphics.Path cursor = new android.graphics.Path();
                cursor.moveTo(cx + mx1, cy + my1);
    			cursor.lineTo(cx + mxl, cy + myl);
    			cursor.lineTo(cx + 0, cy + 0);
    			cursor.lineTo(cx + mxr, cy + myr);
    			cursor.lineTo(cx + mx1, cy + my1);
    			canvas.drawPath(cursor, this.p1);
                this.p1.setStyle(Paint.Style.STROKE);
            }
            // Fonts measured for another view size no longer fit, so both are dropped.
            if (this.lastWidth != this._width || this.lastHeight != this._height)
            {
            	this.fontDistance1 = null;
            	this.fontDistance2 = null;
            }
            this.lastWidth  = this._width;
            this.lastHeight = this._height;

        	if (curDirectionRec != null && selectedRec != null)
        	{
	            try 
	            {
	                final String sDistance = this._p_loc.distance2p(distance);
	    			if (sDistance != null)
	    			{
	    	            // The distance text must be narrower than _xCenter and lower than
	    	            // height/3.5 truncated to a whole number; e.g. height 350 gives limitH
	    	            // 100.
	    	            float limitW = this._xCenter;
	    	            float limitH = this._height/3.5f;
	    	            limitH = Float.valueOf(limitH).intValue();
	    	            float height  = -1;
	    				float width = -1;
	    				// A cached font is reused only while its height is within limitH and this
	    				// text's advance is within limitW; width stays -1 when the height check
	    				// already fails.
	    				if (this.fontDistance1 != null)
	    				{
	    					height = this.fontDistance1.getHeight();
	    					if (height <= limitH)
	    						width = this.fontDistance1.getAdvance(sDistance);
	    				}
	    				if (this.fontDistance1 == null || height > limitH || width > limitW)
	    				{
	    					final FontPaintWithDimension measure1 = new FontPaintWithDimension(); 

	    					final FontPaintWithDimension measure2 = new FontPaintWithDimension(); 

	    					// grow the font size step by step and keep the largest one that still fits
	    					int i = 0;
	    					width = -1;
	    					height = -1;
	    					// Because width and height are only set to sizes that fit, the loop
	    					// condition stays true and the search ends at the break once i+1
	    					// reaches limitH. For limitH 100, sizes 1 to 99 are tried, and the
	    					// fields keep copies of the last fitting size and of its companion at
	    					// 0.66 times that size, truncated.
	    					while (width < limitW && height < limitH)
	    					{
	    						i += 1;
	    						measure1.basePaint.setTextSize(i);

	    	    				final int fs2 = Double.valueOf((i * 0.66)).intValue();
	    						measure2.basePaint.setTextSize(fs2);

	    						final float nwidth = measure1.getAdvance(sDistance); 
	    						final float nheight= measure1.getHeight(); 
	    						if (nwidth < limitW && nheight < limitH)
	    						{
	    							width  = nwidth;
	    							height = nheight;
	    							this.fontDistance1 = new FontPaintWithDimension(measure1);
	    							this.fontDistance2 = new FontPaintWithDimension(measure2);
	    						}
	    						if (i + 1 == limitH)
	    							break;
	    					}
	    				}
    					this.fontDistance1.initP2();
	    				final float x = (this._width - this.fontDistance1.getAdvance(sDistance))/2;
	                    this.fontDistance1.basePaint.setColor(FORGROUND_COLOR);
    					// The baseline sits one font height plus MARGIN above the bottom, leaving
    					// the last line free for the remaining path distance.
    					paintText(canvas, sDistance, this.fontDistance1, x, (this._height - (MARGIN + this.fontDistance1.getHeight())));
	    			}
	            } 
	            catch (Exception e) 
	            {
	            	e.printStackTrace();
	            }

	            try 
	            {
	                // In turn-by-turn mode the direction record's name is used as the key of the
	                // turn icon drawable.
	                if (cdrInfo.isTurnByTurn)
	                {
	                    final String imgName = cdrInfo.directionRec.getName();
	                    if (imgName != null)
	                    {
	                    	final Drawable drawTn = TurnInfo.getDrawable(ColorFactory.rCache, imgName);
	                    	if (drawTn != null)
	                    	{
	                    		// The icon is a square a quarter of the view height tall at the
	                    		// top right. With _p_doubleMapSize the radius base is 5 and the
	                    		// border base 4, otherwise both are 2. Each is converted by
	                    		// getPixel, and the offset is twice the radius base.
	                    		final float iconSize = this._height / 4;
	                    		float borderBase = 4;
	                    		final float radiusBase;
	                    		if (this._p_doubleMapSize)
	                    		{
	                    			radiusBase = 5;
	                    		}
	                    		else
	                    		{
	                    			radiusBase = 2;
	                    			borderBase = 2;
	                    		}
	                    		final float radius = getPixel(radiusBase);
	                    		final float offset = getPixel(radiusBase * 2);
	                    		final float borderWidth = getPixel(borderBase);
	                			final int xd = (int) (this._width - (MARGIN + iconSize + offset));
	                			final int yd = (int) offset;
	                			
	                			// The layer at alpha 164 of 255 makes the frame and icon partly
	                			// transparent; canvas.restore blends it back.
	                			canvas.saveLayerAlpha(0, 0, this._width, this._height, 164, Canvas.ALL_SAVE_FLAG);
	                			// The colour, style, alpha and stroke width of p1 are saved here
	                			// and restored after drawing, because the ring and arrow code use
	                			// the same paint.
	                			final int color = this.p1.getColor();
	                			final Paint.Style style = this.p1.getStyle();
	                			final int alpha = this.p1.getAlpha();
	                			final float wOrig = this.p1.getStrokeWidth();
	                			this.p1.setStyle(Paint.Style.STROKE);
	                			this.p1.setStrokeWidth(borderWidth);
	                			this.p1.setColor(FORGROUND_COLOR);
	                			this.p1.setAlpha(0xFF);
	                			// The frame starts one radius left of and above the icon corner
	                			// and reaches offset past its far edges.
	                			final RectF rQ = new RectF(xd - radius, yd - radius,
	                					xd + iconSize + offset, yd + iconSize + offset);
	        					canvas.drawRoundRect(rQ, radius, radius, this.p1);
	        					final int size = (int) iconSize;
	                			drawTn.setBounds(xd, yd, xd + size, size + yd);
	                			drawTn.draw(canvas);
	                			this.p1.setColor(color);
	                			this.p1.setStyle(style);
	                			this.p1.setAlpha(alpha);
	                			this.p1.setStrokeWidth(wOrig);
	                			canvas.restore();

	                    	}
	                    }
	                }
	                
		            // Remaining distance is shown only when there is no secondary path: the
		            // distance to the closest path point plus that point's distance to the end of
		            // the path.
		            if (this._logger._navPathSecondary == null && this._logger.getNavigationPath()!= null)
		            {
		            	final ClosestLocationInPathData clipd = this._logger.getClosestNavLocationToGivenRecord(selectedRec);
	        			if (clipd != null && clipd.aLoc!=null)
	        			{
		    				final String sDistance = this._p_loc.distance2p(clipd.aLoc.distToEnd+clipd.aLocMinDistance);
		    				// fontDistance2 comes from the size search above and is drawn with its
		    				// baseline at height - MARGIN, below the direction distance.
		    				this.fontDistance2.initP2();
		    	            final float width  = this.fontDistance2.getAdvance(sDistance);
		    				final float x = (this._width - width)/2;
		                    this.fontDistance2.basePaint.setColor(FORGROUND_COLOR);
		    				paintText(canvas, sDistance, this.fontDistance2, x, (this._height - MARGIN));
	        			}
		            }
	            } 
	            catch (Exception e) 
	            {
	            	e.printStackTrace();
	            }
        	}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

	@Override
	public void reloadRes() {
	}
}
