/*
 * Reads a GPX document from a URL or an Android Uri, parses it with GPXParser and builds a Path
 * through a PathDataCollector. Track points become records. Routes and waypoints become records
 * only when nothing came before them; otherwise they are looked up by a key from their coordinates
 * to attach turn instructions, and unmatched ones go to miaPoints. Turn instructions are stored in
 * record names with an "@TI_" prefix. The collector carries state across points: whether all
 * points have times and the last street name seen.
 */
package com.ixvolor.gpslogger.parser;

import android.net.Uri;
import android.util.Log;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.parser.gpx.Gpx;
import com.ixvolor.gpslogger.parser.gpx.Point;
import com.ixvolor.gpslogger.parser.gpx.Route;
import com.ixvolor.gpslogger.parser.gpx.RoutePoint;
import com.ixvolor.gpslogger.parser.gpx.Track;
import com.ixvolor.gpslogger.parser.gpx.TrackPoint;
import com.ixvolor.gpslogger.parser.gpx.TrackSegment;
import com.ixvolor.gpslogger.parser.gpx.WayPoint;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class GPXPathConverter extends AbstractPathConverter 
{	
	public static Path getPath(String goghUrl, String name)
	{
		// The stream is closed in getPathInternal's finally block, so callers need not close it.
		InputStream goghIn = IOUtils.getUrlAsDataInputStreamYouNeedToCloseYourselfAfterUsage(goghUrl); 
		Path p  = getPathInternal(goghIn, name);
		return p;
	}

	public static Path importFromUnknownUri(Uri uri)
	{
		InputStream in = IOUtils.getUriAsDataInputStreamYouNeedToCloseYourselfAfterUsage(uri); 
		Path p = getPathInternal(in,null);
		return p;
	}

	/**
	 * Returns null when the parser yields no Gpx or when any Throwable is thrown while parsing or
	 * building the path; the stream is closed in every case and close errors are ignored.
	 */
	private static Path getPathInternal(InputStream in, String name) 
	{
		try {
			Gpx gpx = new GPXParser().parse(in);
			if(gpx == null){				
				return null;
			} else {							
				return generatePathFromParsedGpx(name,gpx);
			}				
		} catch (Throwable e) {
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private static Path generatePathFromParsedGpx(String name, Gpx gpx) {		
		
		boolean hasTracks = false;
		boolean hasRoutes = false;
		// Matching is case-insensitive through a Locale.US lowercase, so a creator such as
		// "GPSLogger for Android" counts.
		boolean isGPSLoggerGPXFile = gpx.getCreator() != null && gpx.getCreator().toLowerCase(Locale.US).indexOf("gpslogger") > -1;
		
		PathDataCollector pdc = new PathDataCollector(name, true);
		pdc.isGPSLoggerGPXFile = isGPSLoggerGPXFile;

		List<Track> tracks = gpx.getTracks();
		List<Route> routes = gpx.getRoutes();
		List<WayPoint> wayPoints = gpx.getWayPoints();		

		if(tracks != null && tracks.size() > 0)
		{
			hasTracks = true;

			// Each track opens one collector track, and all of its segments are appended to that
			// same track.
			for (Track track : tracks) 
			{
				pdc.addTrack();				
				List<TrackSegment> segs = track.getTrackSegments();

				for (TrackSegment trackSegment : segs) 
				{
					List<TrackPoint> tl = trackSegment.getTrackPoints();

					for (TrackPoint p : tl) 
					{
						parseGPXPoint(p, pdc, false);
					}
				}
			}
		}
		
		if(routes != null && routes.size() > 0)
		{
			hasRoutes = true;
			
			for (Route route : routes) 
			{
				// Routes become tracks only when the file has no tracks, one collector track per
				// route.
				if(!hasTracks) {					
					pdc.addTrack();
				}
				List<RoutePoint> rl = route.getRoutePoints();

				for (RoutePoint p : rl) 
				{							
					if(hasTracks) // reuse points from tracks if existent
					{
						handleWayPointOrRoutePoint(p,pdc);
					} else {
						parseGPXPoint(p, pdc, true);	
					}
				}
			}
		}
		
		if(wayPoints != null && wayPoints.size() > 0)
		{					
			// Waypoints form a single track only when there are neither tracks nor routes.
			if(!hasTracks && !hasRoutes)
				pdc.addTrack();
			
			for (WayPoint p : wayPoints) {
				if(!hasTracks && !hasRoutes) {
					parseGPXPoint(p, pdc, true);		
				} else {
					handleWayPointOrRoutePoint(p,pdc);
				}						
			}
		}				
		
		// A name passed by the caller wins; the metadata name is only a fallback.
		if(pdc.name == null && gpx.getMetadata() != null) {
			pdc.name = gpx.getMetadata().getName();
		}
		
		boolean checkForGPXExtensions = true;
		boolean checkForAdditionalNames = true;
		
		Path p = createPathObj(pdc,checkForGPXExtensions,checkForAdditionalNames);
		return p;
	}

	private static void parseGPXPoint(Point p, PathDataCollector pdc, boolean addMiaPoints) 
	{
		long timeL = Long.MIN_VALUE;
		// Once one point lacks a time, the flag stays false and every later point keeps
		// Long.MIN_VALUE without its time being read.
		if(pdc.allPointsHaveTimeInfo){
			Long time = p.getTime();
			if(time != null && time > Long.MIN_VALUE){
				timeL = time;
			} else {
				pdc.allPointsHaveTimeInfo = false;
			}
		}

		String pointName = checkForWptOnlyContent(p.getName());
		// For GPSLogger files only the bracketed part of the name is kept, e.g. "Start [Turn
		// left]" gives "Turn left"; a missing ']' keeps the rest, and a name without '[' becomes
		// null.
		if(pointName != null && pdc.isGPSLoggerGPXFile) {
			int startIdx = pointName.indexOf('[');
			if(startIdx>-1){
				String subName = pointName.substring(startIdx+1);
				int endIdx = subName.lastIndexOf(']');
				pointName = endIdx > -1 ? subName.substring(0,endIdx) : subName;
			} else {
				pointName = null;
			}	
		}

		// the GPX <type> tag may carry a turn instruction
		String turnInstruction = p.getType();

		// A recognised type replaces the point name entirely; TurnInfo.parse returns "???" for
		// text it does not recognise.
		if(turnInstruction != null){
			String tiAbbrev = TurnInfo.parse(turnInstruction);
			if(!tiAbbrev.equals("???")) 
			{
				pointName = "@TI_" + tiAbbrev;		
			}
		}

		// Missing elevation becomes 0, while missing speed stays NaN.
		float ele = 0;
		if(p.getElevation() != null) {
			ele = new Float(p.getElevation().doubleValue()).floatValue();
		}

		float speed = Float.NaN;		
		if(p.getExtensions() != null && p.getExtensions().getSpeed() != null) {
			speed = new Float(p.getExtensions().getSpeed().doubleValue()).floatValue();
		} 

		Record r = new Record(pointName,timeL,p.getLatitude().doubleValue(),p.getLongitude().doubleValue(),ele,speed,Float.NaN,0,Float.NaN);
		pdc.addRecord(r);		
	}	

	private static void handleWayPointOrRoutePoint(Point p, PathDataCollector pdc)
	{
		String turnInstruction = extractTurnInfoFromWayPointOrRoutePoint(p,pdc);

		if(turnInstruction != null)
		{
			// The lookup only succeeds when this point's key equals a key stored for an existing
			// record in dataMap.
			String key = genKeyFromPoint(p);
			Record dpr = pdc.dataMap.get(key);

			if(dpr != null) // found point in data 
			{
				// only set the turn instruction if the point has no name yet
				if(dpr.getName() == null) 
				{
					dpr.setName(turnInstruction);
				} else 
				{
					Log.d("PARSER", "handleWayPointOrRoutePoint: drop " + turnInstruction);
				}					
			} else {

				// point not in the track data: keep it for later matching
				Record mp = new Record(turnInstruction,Long.MIN_VALUE,p.getLatitude().doubleValue(),p.getLongitude().doubleValue(),Float.NaN,0,0f,0,0f);
				pdc.miaPoints.add(mp);				
			}
		}
	}
	
	private static String extractTurnInfoFromWayPointOrRoutePoint(Point p, PathDataCollector pdc)
	{
		// The first non-null text from name, then description, then comment is used.
		String pointName = checkForWptOnlyContent(p.getName());
		if(pointName == null) {
			pointName = checkForWptOnlyContent(p.getDesc());
		}
		if(pointName == null) {
			pointName = checkForWptOnlyContent(p.getCmt());
		}
		
		Integer ghSign = null;
		if(p.getExtensions() != null) {
			ghSign = p.getExtensions().getGHSign(); 
		}
		// A GraphHopper sign takes precedence over parsing the name; if anything here throws, the
		// plain name from above is returned.
		if(ghSign != null)
		{
			try {
				int intSign = ghSign.intValue();
				String abbrev = TurnInfo.parseGraphhopperTurnSign(intSign);
				
				String d = p.getDesc();
				boolean sameStreet = false;
				
				// The street is the "_strong_" element of the description; pdc.lastStreetName
				// carries it from one point to the next.
				if(d != null) {
					String street = parseGHEncElem("strong", d, d.toLowerCase(Locale.US));
					sameStreet = pdc.lastStreetName != null && pdc.lastStreetName.equalsIgnoreCase(street);
					if(!sameStreet){
						pdc.lastStreetName = street;
					}
				} else { 
					// without a description the street counts as unchanged if no previous street is known
					sameStreet = pdc.lastStreetName == null;
					// For sign 5 the previous street name is kept.
					if(intSign != 5){
						pdc.lastStreetName = null;
					}
				}				
				
				// Roundabouts get their exit number appended, e.g. "RNDB:2".
				if("RNDB".equals(abbrev)) {
					abbrev = abbrev + ":" + p.getExtensions().getGHExitNum();
				} else {
					// Signs -1, 0 and 1 on an unchanged street return null, so no instruction is
					// attached.
					if((intSign == -1 
							|| intSign == 0 
							|| intSign == 1)	&& sameStreet){
						return null;
					}
				}
				if(pointName != null) {
					// The original text is kept after a second '@', e.g. "@TI_" + abbrev + "@" +
					// name.
					pointName = "@TI_" + abbrev + "@" + pointName;
				} else {
					pointName = "@TI_" + abbrev;
				}
			} catch(Exception e){
				// fall back to the plain point name
			}
		} else if(pointName != null)
		{			
			String abbrev = TurnInfo.parse(pointName);
			
			if(!abbrev.equals("???")) 
			{
				
				// For "C" the comment may carry a roundabout exit number that upgrades it to
				// "RNDB:n".
				if(abbrev.equals("C") && p.getCmt() != null) {
					abbrev = extractRNDBExitInfoGPX(abbrev, p.getCmt());
				}
				
				pointName = "@TI_" + abbrev;	
			}
		}
		return pointName;
	}
	
	
	/**
	 * Recognises a German or English roundabout phrase, e.g. "At roundabout, take exit 3 onto X"
	 * gives "RNDB:3"; with no match, or when no space follows the number, the abbreviation is
	 * returned unchanged.
	 */
	private static String extractRNDBExitInfoGPX(String abbrev, String cmt)
	{
		int exitNum = -1;
		try {
			String lc = cmt.toLowerCase(Locale.US);
			if(lc.startsWith("im kreisverkehr ausfahrt ")) {
				String tmp = cmt.substring("im kreisverkehr ausfahrt ".length());
				tmp = tmp.substring(0,tmp.indexOf(' '));
				exitNum = Integer.parseInt(tmp);
			} else if(lc.startsWith("at roundabout, take exit ")) {
				String tmp = cmt.substring("at roundabout, take exit ".length());
				tmp = tmp.substring(0,tmp.indexOf(' '));
				exitNum = Integer.parseInt(tmp);
			}
		} catch(Exception e){
			exitNum = -1;
		}
		return exitNum > -1 ? "RNDB:" + exitNum : abbrev;
	}
	
	// extracts the text between "_elemName_" and "_/elemName_" (or the next "_elemName_")
	private static String parseGHEncElem(String elemName, String t, String lc)
	{
		// lc is the lowercase copy of t, so positions found in lc are used to cut t; e.g. "onto
		// _strong_Main St_/strong_" yields "Main St".
		int idx = lc.indexOf("_" + elemName + "_");
		if(idx > -1) 
		{
			String subT = t.substring(elemName.length()+idx+2); // skip the underscores around the element name
			String subLc = lc.substring(idx+elemName.length()+2);
			int endIdx = subLc.indexOf("_/" + elemName + "_");
			// Without a closing tag, the next opening tag ends the text; with neither, null is
			// returned.
			if(endIdx == -1) {
				endIdx = subLc.indexOf("_" + elemName + "_");
			}
			if(endIdx > -1) {
				subT = subT.substring(0,endIdx);
				return subT;
			}
		}
		return null;
	}
}
