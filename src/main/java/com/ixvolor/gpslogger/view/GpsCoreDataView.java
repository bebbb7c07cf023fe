/*
 * Paints the current position as text in a translucent layer: an optional projection zone line,
 * then two coordinate lines, and along the bottom the speed on the left with the heading
 * right-aligned. The fonts are cached across calls and tied to the last width, height and
 * projection type. initColorsAndFonts clears them so that the next paintRecord lays them out
 * again.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.projection.MGRSProjection;
import com.ixvolor.gpslogger.data.projection.UTMProjection;

public class GpsCoreDataView extends AbstractTextView {

	public GpsCoreDataView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 0 is latitude/longitude, 1 is UTM and 2 is MGRS. The initial -1 matches none of them, so the
	 * first paint always computes the fonts.
	 */
	private int lastProjectType = -1;
	private FontPaintWithDimension fontLatLon = null;
	private FontPaintWithDimension fontSpeedAndHeading = null;
	private float lastWidth = 0;
	private float lastHeight = 0;
	
	@Override
	public void initColorsAndFonts(boolean initial) {
		super.initColorsAndFonts(initial);
		// forces re-laying out the fonts
		fontLatLon = null;
		fontSpeedAndHeading = null;
		lastWidth = 0;
		lastHeight = 0;
	}
	

	@Override
	protected void paintRecord(Canvas c, BaseRec rec, Path p) {
		
		// instanceof is also false for null, so a missing record gets the no-data text too.
		if (!(rec instanceof Record)) {
			paintNoDataInfo(c, noDataText,loadPathOrLocText);
			return;
		}
		
		Record thisRec = (Record) rec;
		// Any exception while formatting or painting is printed, and the frame is left as drawn so
		// far.
		try {
			String thisLat = null;
			String thisLon = null;
			String headingS = null;
			double lat = Double.NaN;
			double lon = Double.NaN;
			double speed = Double.NaN;
			float heading = Float.NaN;
			UTMProjection projection = null;
			if (thisRec != null) {
				lon = thisRec.getLongitude();
				lat = thisRec.getLatitude();
				speed = thisRec.getSpeed();
				heading = thisRec.getHeading();
				projection = thisRec.getProjection();
			}
			
			int projectType = 0;
			String projectZone = null;
			// centerString is a template of the widest expected text for the chosen format, so the
			// font is sized once per format rather than once per value.
			String centerString = "1XX°XX'XX.XX\" X"; // format used in lat
			if (projection != null) {
				if (projection instanceof MGRSProjection) {
					centerString = "XXXXXXXXX"; // format used in MGRS
					projectType = 2;
				} else {
					centerString = "XXXXXXXXmX"; // format used in UTMProjection
					projectType = 1;
				}

				projectZone = projection.getZone(true);
				// With a projection, the first line shows the easting and the second shows the
				// northing.
				thisLat = projection.getE();
				thisLon = projection.getN();
			}
			else {
				thisLon = _formatter.lon2p(lon, false, false);
				thisLat = _formatter.lat2p(lat, false, false);
				}

			// The coordinate font fits two lines into the height minus margins, or three lines
			// when a zone line is added. The speed font is reset here so that it is resized as
			// well.
			if (lastWidth != _width || lastHeight != _height || projectType != lastProjectType) {
				if (projectZone == null) {
					fontLatLon = calcSpeedAndHeadingFont(centerString, (_height-(MARGIN*2))/2f, true);
				}
				else {
					fontLatLon = calcSpeedAndHeadingFont(centerString, (_height-(MARGIN*2))/3f, true);
				}
				fontSpeedAndHeading = null;
				lastWidth = _width;
				lastHeight = _height;
				lastProjectType = projectType;
			}


			float layerAlpha = 96;
			final int flags = Canvas.MATRIX_SAVE_FLAG |
					Canvas.CLIP_SAVE_FLAG |
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
					Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
					Canvas.CLIP_TO_LAYER_SAVE_FLAG;
	        c.saveLayerAlpha(0, 0, _width, _height, (int)layerAlpha, flags);
	        
	        
			// paintZone
			float submax = 0;
			if (projectZone != null) {
				int offset = ((int) (_width-fontLatLon.getAdvance(projectZone))) / 2;
				paintText(c, projectZone, fontLatLon, offset, MARGIN+fontLatLon.getHeight());
				// submax moves the coordinate lines down by one line when the zone is shown.
				submax = fontLatLon.getNextLineSpace();
			}

			// paint actual lat long
			float maxval = Math.max(fontLatLon.getAdvance(thisLat), fontLatLon.getAdvance(thisLon));
			int rightOffset = ((int) (_width-maxval))/2;
			paintText(c, thisLat, fontLatLon, rightOffset, MARGIN+submax+fontLatLon.getHeight());
			paintText(c, thisLon, fontLatLon, rightOffset, MARGIN+submax+fontLatLon.getNextLineSpace()+fontLatLon.getHeight());

			String speedAndHeading = null;
			String speed2p = _p_loc.speed2p(speed);
			headingS = _formatter.heading2p(heading)+" "+_formatter.heading2NESWp(heading);
			speedAndHeading = speed2p + "  "+headingS;
				
			// The speed font targets a quarter of the usable height and is recalculated only when
			// it is missing or the text reaches getScreenSize.
			if (fontSpeedAndHeading == null || fontSpeedAndHeading.getAdvance(speedAndHeading) >= getScreenSize()) {
				// make sure font is calculated (width must...)
				fontSpeedAndHeading = calcSpeedAndHeadingFont(speedAndHeading, (_height-(MARGIN*2))/4f, true);
			}

			// speed on the left, heading right aligned
			final float adv = getAdvanceIntXD0(fontSpeedAndHeading.basePaint, headingS); 
			paintText(c, speed2p, fontSpeedAndHeading, MARGIN, _height-MARGIN);
			// The heading's x is the width minus its advance and one margin, which right-aligns it
			// against the edge.
			paintText(c, headingS, fontSpeedAndHeading, (int) (_width-(adv+MARGIN)),_height-MARGIN);
			
			c.restore(); // restore canvas
			
		} catch (Exception e) {
			// ignore here
			e.printStackTrace();
		}
	}

}
