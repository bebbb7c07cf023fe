/*
 * Output for Dist.distanceVX; bearings start NaN, so distanceVX skips them.
 */
package com.ixvolor.gpslogger.data;

public class DistanceResult {
	public double mDistance;
	public float mInitialBearing;
	public float mFinalBearing;

	public DistanceResult() {
		mInitialBearing = Float.NaN;
		mFinalBearing = Float.NaN;
	}
}
