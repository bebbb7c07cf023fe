/*
 * Holds one trkseg: its trkpt points in document order, an empty list when the segment has none.
 */
package com.ixvolor.gpslogger.parser.gpx;

import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> mTrackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) { mTrackPoints = trackPoints; }

    public List<TrackPoint> getTrackPoints() { return mTrackPoints; }
}
