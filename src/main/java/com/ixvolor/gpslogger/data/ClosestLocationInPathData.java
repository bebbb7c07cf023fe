package com.ixvolor.gpslogger.data;

/**
 * The normalized location of a path closest to a given record, and its distance to it in metres.
 */
public class ClosestLocationInPathData {
    public NormalizedLocation aLoc;
    public double aLocMinDistance = Double.MAX_VALUE;
}
