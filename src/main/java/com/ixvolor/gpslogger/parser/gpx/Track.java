/*
 * Holds one GPX trk: its trkseg segments in document order, an empty list when there are none.
 */
package com.ixvolor.gpslogger.parser.gpx;

import java.util.List;

public class Track {
    private final List<TrackSegment> mTrackSegments;

    public Track(List<TrackSegment> trackSegments) { mTrackSegments = trackSegments; }

    public List<TrackSegment> getTrackSegments() { return mTrackSegments; }
}
