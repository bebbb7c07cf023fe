/*
 * Holds one GPX rte: its rtept points in document order, possibly an empty list.
 */
package com.ixvolor.gpslogger.parser.gpx;

import java.util.List;

public class Route {
    private final List<RoutePoint> mRoutePoints;

    public Route(List<RoutePoint> routePoints) { mRoutePoints = routePoints; }

    public List<RoutePoint> getRoutePoints() { return mRoutePoints; }
}
