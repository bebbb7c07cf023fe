/*
 * Draws the selected record's speed as the two centred lines returned by _p_loc.speed2p, both in
 * one font chosen to fit. The font is cached and cleared when the view size, the length of the
 * first line, or the colours and fonts change, and it is also refitted when the current text
 * overflows the view.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class NavSpeedView extends AbstractTextView
{

	private float lastWidth = 0;
	private float lastHeight = 0;
	/**
	 * Length of the previous first speed line; a change clears the font so the new text is
	 * measured again.
	 */
	private int lastDigits = 0;
	
	private AbstractBaseViewImpl.FontPaintWithDimension fontSpeed = null;

    public NavSpeedView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

	
	@Override
	public void initColorsAndFonts(boolean nightMode)
	{
		super.initColorsAndFonts(nightMode);
		
		this.fontSpeed = null;
		this.lastWidth = 0;
		this.lastDigits = 0;
	}

    @Override
    protected void paintRecord(final Canvas canvas, final BaseRec rec, final Path path)
    {
		if (this.lastWidth != this._width || this.lastHeight != this._height)
        {
        	this.fontSpeed = null; 
        }
        this.lastWidth = this._width;
        this.lastHeight= this._height;
        
        
        try
        {
	        
	        // Null and non-Record input show the no-data texts.
	        if (rec == null || !(rec instanceof Record))
	        {
	        	paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
				return;
	        }
	
			final Record selectedRec = (Record) rec;
	        
			final String[] sSpeed = this._p_loc.speed2p(selectedRec.getSpeed(), true);
			
			if (sSpeed != null)
			{
				final int speedDigits = sSpeed[0].length();
				if (speedDigits != this.lastDigits)
					this.fontSpeed = null;
				this.lastDigits = speedDigits;
	        	float widthSpeed1 = 0.0f;
	        	float widthSpeed2 = 0.0f;
	        	if (this.fontSpeed != null)
	        	{
	        		widthSpeed1 = this.fontSpeed.getAdvance(sSpeed[0]);
	        		widthSpeed2 = this.fontSpeed.getAdvance(sSpeed[1]);
	        	}
	        	// Refit when either line is as wide as the view or two lines exceed the height.
	        	// Each line is fitted to half the height, and the smaller text size is kept so
	        	// both lines fit.
	        	if (this.fontSpeed == null || Math.max(widthSpeed1, widthSpeed2) >= this._width ||
	        			this.fontSpeed.getHeight() * 2 > this._height)
	        	{
	        		final FontPaintWithDimension d1 = calcSpeedAndHeadingFont(sSpeed[0], this._height/2.0f, true);
	        		final FontPaintWithDimension d2 = calcSpeedAndHeadingFont(sSpeed[1], this._height/2.0f, true);
	        		if (d1.basePaint.getTextSize() > d2.basePaint.getTextSize())
	        			this.fontSpeed = d2;
	        		else
	        			this.fontSpeed = d1;
	        	}
			}
			
	        if (sSpeed != null)
	        {
                canvas.saveLayerAlpha(0, 0, this._width, this._height, 96, Canvas.ALL_SAVE_FLAG);
                // The first baseline sits at the centre but never closer to the top than MARGIN
                // plus one font height. The second sits one font height plus MARGIN/2 lower but
                // never closer than MARGIN to the bottom.
                paintText(canvas, sSpeed[0], this.fontSpeed, (this._width - this.fontSpeed.getAdvance(sSpeed[0])) / 2,
                		Math.max(MARGIN + this.fontSpeed.getHeight() , this._yCenter));
                paintText(canvas, sSpeed[1], this.fontSpeed, (this._width - this.fontSpeed.getAdvance(sSpeed[1])) / 2, 
                		Math.min(this._height - MARGIN, this._yCenter + this.fontSpeed.getHeight() + MARGIN/2));
                canvas.restore();
                
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
}
