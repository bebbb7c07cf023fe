/*
 * Stand-in for the app's Earth Gravitational Model: the geoid heights come from the EGM
 * coefficients of its raw resource egm180, which no registry serves and which are not rebuilt
 * here. It answers a geoid height of 0 m, so altitudes above mean sea level equal the WGS84 ones
 * wherever the GPS does not report its own geoid height.
 */
package com.ixvolor.gpslogger.data.ele;

public class EarthGravitationalModel {
    private static EarthGravitationalModel instance;

    public static synchronized void initInstance() {
        if (instance == null)
            instance = new EarthGravitationalModel();
    }

    public static synchronized EarthGravitationalModel getInstance() {
        initInstance();
        return instance;
    }

    /** the geoid height above the WGS84 ellipsoid at the position, in metres */
    public float heightOffsetAsFloat(double longitude, double latitude, float height) {
        return 0f;
    }
}
