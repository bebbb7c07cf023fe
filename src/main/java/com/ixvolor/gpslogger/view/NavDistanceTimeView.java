/*
 * Shows how far and how long the current track has run since its start, with an average speed line
 * when one can be computed. paintRecord turns the record into up to three strings. It then draws
 * distance and duration on two lines in a shared font with the speed at the bottom in its own
 * font, or the duration alone, centred, when there is no distance. Both fonts are cached and
 * cleared when the view size changes or initColorsAndFonts runs, and replacing fontDistance1 also
 * clears fontDistance3.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class NavDistanceTimeView extends AbstractTextView
{
	private float lastWidth = 0;
	private float lastHeight = 0;
	
	private AbstractBaseViewImpl.FontPaintWithDimension fontDistance1 = null;
	private AbstractBaseViewImpl.FontPaintWithDimension fontDistance3 = null;
	
	public NavDistanceTimeView(final Activity activity,
			final AttributeSet attrs, final int defStyle)
	{
		super(activity, attrs, defStyle);
	}

	@Override
	public void initColorsAndFonts(boolean nightMode)
	{
		super.initColorsAndFonts(nightMode);

		this.fontDistance1 = null;
		this.fontDistance3 = null;
		this.lastWidth = 0;
		this.lastHeight = 0;
	}
	
	@Override
	protected void paintRecord(final Canvas canvas, final BaseRec baseRec, final Path pathLive)
	{
        // Null input shows the no-data texts; a non-Record still yields a duration.
        if (baseRec == null)
		{
        	paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
			return;
        }
		if (this.lastWidth != this._width || this.lastHeight != this._height)
        {
        	this.fontDistance1 = null; 
        	this.fontDistance3 = null; 
        }
        this.lastWidth = this._width;
        this.lastHeight= this._height;

        
        try
        {		
	        String distanceText = null;
	        String durationText = null;
	        String speedText = null;
    		
	        if (baseRec instanceof Record)
	        {
	            final Record recLive = (Record) baseRec;
    			// With a path, the texts are filled only when it has points; an empty path leaves
    			// all three null and nothing is drawn.
    			if (pathLive != null)
    			{
	    			final int count = pathLive.getCount();
	    			if (count > 0)
	    			{
		    			final double distance = recLive.getDeltaDistanceFromStart();
						final long time = recLive.getDeltaTimeFromStart();
	    				distanceText = this._p_loc.distance2p(distance);
		                durationText = this._formatter.duration2p(time);
		    			if (time > 0 && time > count && distance > 0.0)
		    			{
		    				speedText = "\u00D8 " + this._p_loc.speed2p(time, distance);
		    			}
	    			}
    			}
    			else
    			{
    				distanceText = this._p_loc.distance2p(recLive.getDeltaDistanceFromStart());
	                durationText = this._formatter.duration2p(recLive.getDeltaTimeFromStart());
    			}
	        }
	        else
	        {
                // Anything other than a Record gives only the duration, which takes the
                // single-line branch below.
                durationText = this._formatter.duration2p(baseRec.getDeltaTimeFromStart());
	        }
	        
	        
	        if (distanceText != null && durationText != null)
	        {
                // All text goes into a layer at alpha 96 of 255 that canvas.restore blends back.
                canvas.saveLayerAlpha(0, 0, this._width, this._height, 96, Canvas.ALL_SAVE_FLAG);

                // Both lines share one font. Each text is fitted to a third of the height inside
                // the margins (e.g. height 300 and MARGIN 10 give 93), and the candidate with the
                // smaller height wins so both fit; the speed font is then recomputed.
                if (this.fontDistance1 == null || this.fontDistance1.getAdvance(distanceText) >= this._width ||
                		this.fontDistance1.getAdvance(durationText) >= this._width)
                {
                	final FontPaintWithDimension d1 = calcSpeedAndHeadingFont(distanceText, (int) ((this._height - 2*MARGIN)/3.0f), true);
                	final FontPaintWithDimension d2 = calcSpeedAndHeadingFont(durationText, (int) ((this._height - 2*MARGIN)/3.0f), true);
                	if (d1.getHeight() <= d2.getHeight())
                		this.fontDistance1 = d1;
                	else
                		this.fontDistance1 = d2;
                	this.fontDistance3 = null;
                }
				
                final float y1 = this.fontDistance1.getHeight(); // paint base line, i.e. text will grow upwards 
                final float y2 = this.fontDistance1.getHeight() + this.fontDistance1.getNextLineSpace();
                
				paintText(canvas, distanceText, this.fontDistance1, (this._width - this.fontDistance1.getAdvance(distanceText)) / 2, y1);                	

				paintText(canvas, durationText, this.fontDistance1, (this._width - this.fontDistance1.getAdvance(durationText)) / 2, y2);
				
				if (speedText != null)
				{
					// Height left below the second line, used as the speed font's height limit.
					final float y3 = this._height - 2 * MARGIN - y2;
					
	                // The speed font is refitted when it is missing, wider than getScreenSize(),
	                // or taller than the space left.
	                if (this.fontDistance3 == null || this.fontDistance3.getAdvance(speedText) >= getScreenSize() ||
	                		y3 < this.fontDistance3.getHeight())
	                {
	                	this.fontDistance3 = calcSpeedAndHeadingFont(speedText, y3);
	                }
	                
	                paintText(canvas, speedText, this.fontDistance3, (this._width - this.fontDistance3.getAdvance(speedText)) / 2, this._height - MARGIN);
				}
				canvas.restore();
			}
	        else
	        {
	        	
	        	if (durationText != null)
	        	{

	                canvas.saveLayerAlpha(0, 0, this._width, this._height, 96, Canvas.ALL_SAVE_FLAG);
	                if (this.fontDistance1 == null || this.fontDistance1.getAdvance(durationText) >= this._width)
	                {
	                	// On its own, the duration may use the height minus one MARGIN and is
	                	// centred vertically by putting its baseline half a font height below
	                	// _yCenter.
	                	this.fontDistance1 = calcSpeedAndHeadingFont(durationText, this._height - MARGIN, true);
	                	this.fontDistance3 = null;
	                }
	                
					paintText(canvas, durationText, this.fontDistance1, (this._width - this.fontDistance1.getAdvance(durationText)) / 2, this._yCenter + this.fontDistance1.getHeight() / 2);
					canvas.restore();
	        	}
	        }
		}
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
}
