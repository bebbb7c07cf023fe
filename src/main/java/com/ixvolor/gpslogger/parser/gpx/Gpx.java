/*
 * Holds the immutable result of GPXParser.parse. As the parser builds it, creator and metadata are
 * null when absent. The track, route and waypoint lists are never null but may be empty, each in
 * document order.
 */
package com.ixvolor.gpslogger.parser.gpx;

import java.util.List;

/**
 * A parsed GPX document.
 */
public class Gpx {
    private final String mCreator;
    private final Metadata mMetadata;
    private final List<Track> mTracks;
    private final List<Route> mRoutes;
    private final List<WayPoint> mWayPoints;

    public Gpx(String creator, Metadata metadata, List<Track> tracks, List<Route> routes, List<WayPoint> wayPoints) {
        mCreator = creator;
        mMetadata = metadata;
        mTracks = tracks;
        mRoutes = routes;
        mWayPoints = wayPoints;
    }

    public String getCreator() { return mCreator; }
    public Metadata getMetadata() { return mMetadata; }
    public List<Track> getTracks() { return mTracks; }
    public List<Route> getRoutes() { return mRoutes; }
    public List<WayPoint> getWayPoints() { return mWayPoints; }
}
