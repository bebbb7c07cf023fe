/*
 * Represents one trkpt point of a track segment: a Point with no added state or behaviour.
 */
package com.ixvolor.gpslogger.parser.gpx;

public class TrackPoint extends Point {
    public TrackPoint(Double latitude, Double longitude, Double elevation, Long time, String name, String cmt, String desc,
              String type, Extensions extensions) {
        super(latitude, longitude, elevation, time, name, cmt, desc, type, extensions);
    }
}
