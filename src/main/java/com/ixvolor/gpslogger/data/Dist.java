/*
 * Geodesy, barometric-altitude and cycling-physics helpers, all static, with no state of their
 * own. Distances and bearings come in three kinds. Spherical formulas on a fixed earth radius:
 * distanceV1, getLatLonV1 and courseFromP1toP2. Iterative solutions on the WGS84 ellipsoid:
 * distanceVX, distanceV2, getLatLonV2 and courseFromP1toP2V2. Android's Location.distanceBetween:
 * distanceV4. Pressure readings become altitude through one power law, either absolute or relative
 * to a Path's base pressure and elevation. Two cycling speed estimators share the aero-drag and
 * rolling-resistance terms: one bisects on speed until a power model meets a target, the other
 * steps speed forward by one time slice of net force.
 */
package com.ixvolor.gpslogger.data;

import android.location.Location;

import java.util.Comparator;

public class Dist {

    /**
     * Sphere radius in meters used by getLatLonV1 and distanceV1; the ellipsoid methods scale by
     * WGS84_B instead.
     */
    private final static double RADIUS_EARTH = 6371000.785d;
    private final static double RADIUS_EARTH_MEAN = 6371008.771415059d;
    private final static double CELSIUS2KELVINCONST = 273.15d;
    final static float AIR_DENSITY = 1.226f;	//kg/m3
    final static float DRAG_COEFFICIENT = 0.63f;
    final static float GRAVITY_CONSTANT_NEWTONS_PER_KILOGRAM = 9.8067f;
    // speed constants
    final static float MINIMUM_SPEED = 0.4f;	//m/s
    final static float MINIMUM_SPEED_WITH_NO_POWER = 0.5f;
    final static float LOSS_DT = 0.03f;
    final static float epsilon = 0.01f;

    /**
     * Destination point on a sphere: from lat/lon in degrees, moving dist meters along a bearing
     * in degrees clockwise from north, returns {lat, lon} in degrees. X is the angular distance in
     * radians, so dist must be in the same unit as RADIUS_EARTH.
     */
    public static double[] getLatLonV1(final double lat, final double lon, final double dist, final double bearing) {
        final double X = dist / RADIUS_EARTH;
        final double angle = bearing * (Math.PI / 180.0d);

        final double lat1 = lat * (Math.PI / 180.0d);
        final double lon1 = lon * (Math.PI / 180.0d);

        final double lat2 = Math.asin(Math.sin(lat1) * Math.cos(X) + Math.cos(lat1) * Math.sin(X) * Math.cos(angle));
        double lon2 = lon1 + Math.atan2(Math.sin(angle) * Math.sin(X) * Math.cos(lat1), Math.cos(X) - Math.sin(lat1) * Math.sin(lat2));
        // normalize to -180 <= lon2 <= +180
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        return new double[]{
                        lat2 * (180.0d / Math.PI),
                        lon2 * (180.0d / Math.PI)
        };
    }

    /**
     * Haversine great-circle distance in meters between two points in degrees. Example: from (0,0)
     * to (1,0), deltaLat is 0.0174533 rad, a is 7.615e-5 and c equals deltaLat, giving about
     * 111195 m.
     */
    public static double distanceV1(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double deltaLat = (lat2 - lat1) * (Math.PI / 180.0d);
        final double deltaLon = (lon2 - lon1) * (Math.PI / 180.0d);

        final double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.cos(lat1 * (Math.PI / 180.0d)) * Math.cos(lat2 * (Math.PI / 180.0d)) * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // c is the central angle in radians, between 0 and pi.
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return RADIUS_EARTH * c;
    }

    // Vincenty inverse formula; the bearings are only calculated when the result fields are not NaN
    public static void distanceVX(final DistanceResult result, final double lat1, final double lon1, final double lat2, final double lon2) {
        // U1 and U2 are reduced latitudes on the ellipsoid; L is the longitude difference in
        // radians, which the loop refines into lambda.
        final double U1 = Math.atan(Math.tan(lat1 * PI_OVER180) * (1.0d - WGS84_invF));
        final double U2 = Math.atan(Math.tan(lat2 * PI_OVER180) * (1.0d - WGS84_invF));
        final double cosU1 = Math.cos(U1);
        final double cosU2 = Math.cos(U2);
        final double sinU1 = Math.sin(U1);
        final double sinU2 = Math.sin(U2);
        final double cosU1cosU2 = cosU1 * cosU2;
        final double sinU1sinU2 = sinU1 * sinU2;
        final double L = PI_OVER180 * lon2 - lon1 * PI_OVER180;

        double lambda = L;
        double cosLambda = 0.0d;
        double A = 0.0d;
        double sinLambda = 0.0d;
        double sigma = 0.0d;
        double deltaSigma = 0.0d;
        // Runs at most MAXITERS passes; if the change never falls below MAXPRECISION, the values
        // from the last pass are used with no failure signal.
        for (int iter = 0; iter < MAXITERS; iter++) {
            cosLambda = Math.cos(lambda);
            sinLambda = Math.sin(lambda);
            final double t1 = cosU2 * sinLambda;
            final double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            final double sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            final double cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            // Coincident points make sinSigma zero, so sinAlpha is set to 0 rather than dividing
            // by it.
            final double sinAlpha = (sinSigma == 0.0d) ? 0.0d : cosU1cosU2 * sinLambda / sinSigma;
            final double cosSqAlpha = 1.0d - sinAlpha * sinAlpha;
            // cosSqAlpha is zero for lines along the equator, where cos2SigmaM is taken as 0
            // instead of dividing.
            final double cos2SigmaM = (cosSqAlpha == 0.0d) ? 0.0d : cosSigma - sinU1sinU2 * 2.0d / cosSqAlpha;
            final double uSq = aSqMinusBSqOverBSq * cosSqAlpha;
            A = uSq / 16384.0d * (((320.0d - 175.0d * uSq) * uSq - 768.0d) * uSq + 4096.0d) + 1.0d;
            final double B = uSq / 1024.0d * (uSq * ((74.0d - 47.0d * uSq) * uSq - 128.0d) + 256.0d);
            final double C = WGS84_invF / 16.0d * cosSqAlpha * ((4.0d - cosSqAlpha * 3.0d) * WGS84_invF + 4.0d);
            final double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0d * ((cos2SigmaMSq * 2.0d - 1.0d) * cosSigma - B / 6.0d * cos2SigmaM * (sinSigma * 4.0d * sinSigma - 3.0d) * (cos2SigmaMSq * 4.0d - 3.0d)));
            final double lambdaNew = L + (1.0d - C) * WGS84_invF * sinAlpha * (sigma + sinSigma * C * (cos2SigmaM + C * cosSigma * (2.0d * cos2SigmaM * cos2SigmaM - 1.0d)));
            // Convergence here is measured relative to lambdaNew, while distanceV2 and
            // courseFromP1toP2V2 compare the absolute change.
            if (Math.abs((lambdaNew - lambda) / lambdaNew) < MAXPRECISION) {
                break;
            }
            lambda = lambdaNew;
        }
        // Meters from the minor axis, A and the corrected angular distance; mDistance is written
        // on every call, the bearings only under the checks below.
        result.mDistance = A * WGS84_B * (sigma - deltaSigma);
        if (!Float.isNaN(result.mInitialBearing)) {
            // Bearings come from atan2 in degrees, so they lie in -180..180 and are not normalized
            // to 0..360.
            result.mInitialBearing = (float) (Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * InvPI_OVER180);
        }
        if (!Float.isNaN(result.mFinalBearing)) {
            result.mFinalBearing = (float) (Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda) * InvPI_OVER180);
        }
    }

    /**
     * Degree/radian conversion factors shared by the ellipsoid methods.
     */
    private final static double PI_OVER180 = Math.PI / 180.0d;
    private final static double InvPI_OVER180 = 180.0d / Math.PI;
    private final static double WGS84_A = 6378137.0d;            // major axis
    private final static double WGS84_B = 6356752.314245179d;    // minor axis
    /**
     * Equals (WGS84_A² − WGS84_B²) / WGS84_B²; it scales cos²α into uSq for the A and B series.
     */
    private final static double aSqMinusBSqOverBSq = 0.006739496742276434d;
    // flattening
    private static final double WGS84_invF = 0.0033528106647474805d;

    /**
     * Pass cap shared by distanceVX, distanceV2 and courseFromP1toP2V2; getLatLonV2 has no cap.
     */
    private static final int MAXITERS = 20;
    /**
     * Convergence threshold in radians, applied to the relative change in distanceVX and to the
     * absolute change elsewhere.
     */
    private static final double MAXPRECISION = 1.0e-12d;

    /**
     * Same as the five-argument form without requesting the bearing output.
     */
    public static double[] getLatLonV2(final double lat, final double lon, final double Distance, final double bearing) {
        return getLatLonV2(lat, lon, Distance, bearing, null);
    }

    /**
     * Vincenty direct solution on WGS84: from a start in degrees, a distance in meters and an
     * initial bearing in degrees, returns the destination {lat, lon} in degrees. If initialBearing
     * has at least one slot, its first slot receives atan2(sinAlpha, -tmp) in degrees, the azimuth
     * at the destination point.
     */
    public static double[] getLatLonV2(final double lat1, final double lon1, final double Distance, final double bearing, final double[] initialBearing) {
        // Note: lat, lon and bearing are in degrees!
        final double alpha1 = bearing * PI_OVER180;
        final double cosAlpha1 = Math.cos(alpha1);
        final double sinAlpha1 = Math.sin(alpha1);
        final double tanU1 = (1 - WGS84_invF) * Math.tan(lat1 * PI_OVER180);
        final double cosU1 = 1 / Math.sqrt(tanU1 * tanU1 + 1);
        final double sinU1 = tanU1 * cosU1;
        final double sigma1 = Math.atan2(tanU1, cosAlpha1);
        final double sinAlpha = cosU1 * sinAlpha1;
        final double cosSqAlpha = 1.0d - (sinAlpha * sinAlpha);
        final double uSq = cosSqAlpha * aSqMinusBSqOverBSq;
        final double A = 1.0d + (uSq / 16384.0d) * (4096.0d + uSq * (-768.0d + uSq * (320.0d - 175.0d * uSq)));
        final double B = (uSq / 1024.0d) * (256.0d + uSq * (-128.0d + uSq * (74.0d - 47.0d * uSq)));

        // The first guess treats the path as lying on a sphere of radius WGS84_B * A.
        double sigma = Distance / (WGS84_B * A);

        // Now iterate
        double cos2SigmaM, cos2SigmaMSq, sinSigma, cosSigma, deltaSigma, sigmaNew;
        // Loops until successive sigma values differ by less than MAXPRECISION, with no pass cap;
        // a NaN sigma, as from a NaN distance, ends the loop and flows into the returned
        // coordinates.
        while (!Double.isNaN(sigma)) {
            cos2SigmaM = Math.cos(sigma1 * 2.0d + sigma);
            cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            deltaSigma = B * sinSigma * (cos2SigmaM + (B / 4.0d) * (cosSigma * (2.0d * cos2SigmaMSq - 1.0d) - (B / 6.0d) * cos2SigmaM * (4.0d * sinSigma * sinSigma - 3.0d) * (4.0d * cos2SigmaMSq - 3.0d)));
            sigmaNew = Distance / (WGS84_B * A) + deltaSigma;
            if (Math.abs(sigmaNew - sigma) < MAXPRECISION) {
                sigma = sigmaNew;
                break;
            }
            sigma = sigmaNew;
        }
        // Recomputed from the final sigma because the loop's values belong to the sigma before the
        // last update.
        cos2SigmaM = Math.cos(sigma1 * 2.0d + sigma);
        cosSigma = Math.cos(sigma);
        sinSigma = Math.sin(sigma);
        final double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;

        final double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - WGS84_invF) * Math.sqrt(sinAlpha * sinAlpha + Math.pow(tmp, 2.0d)));
        final double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        final double C = (WGS84_invF / 16.0d) * cosSqAlpha * (4.0d + WGS84_invF * (4.0d - 3 * cosSqAlpha));
        final double L = lambda - (1.0d - C) * WGS84_invF * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (2 * cos2SigmaM * cos2SigmaM - 1.0d)));

        if ((initialBearing != null) && (initialBearing.length > 0)) {
            initialBearing[0] = Math.atan2(sinAlpha, -tmp) * InvPI_OVER180;
        }

        // The longitude is lon1 plus the ellipsoidal offset and is not wrapped into -180..180,
        // unlike in getLatLonV1.
        return new double[]{
                        lat2 * InvPI_OVER180,
                        lon1 + L * InvPI_OVER180
        };
    }

    /**
     * Vincenty inverse distance in meters on WGS84; returns 0 as soon as a pass finds coincident
     * points, and NaN when the longitude does not settle within the pass cap.
     */
    public static double distanceV2(final double lat1, final double lon1, final double lat2, final double lon2) {
        // Note: All latitudes and longitudes are in degrees.
        // Returns the distance in meters
        double U1, U2, L, LPrev, sinU1, sinU2, cosU1, cosU2;
        double sinL, cosL, SiSq, Si, C, cosSigma, phi, cosSqAlpha, cos2SigmaM;
        double uSq, A, B, deltaSigma;

        int Iterations = MAXITERS;

        double sinUxsinU, cosUxcosL, cosUxsinL;

        L = (lon2 - lon1) * PI_OVER180;
        U1 = Math.atan((1.0d - WGS84_invF) * Math.tan(lat1 * PI_OVER180));
        U2 = Math.atan((1.0d - WGS84_invF) * Math.tan(lat2 * PI_OVER180));

        sinU1 = Math.sin(U1);
        cosU1 = Math.cos(U1);
        sinU2 = Math.sin(U2);
        cosU2 = Math.cos(U2);
        Si = cosSigma = phi = cosSqAlpha = cos2SigmaM = 0.0d;

        LPrev = 2.0d * Math.PI; // An impossible value
        // The pre-decrement allows at most 19 passes for MAXITERS 20; when the change is already
        // within MAXPRECISION the count is not decremented, so Iterations reaches 0 only when the
        // cap stopped the loop.
        while ((Math.abs(L - LPrev) > MAXPRECISION) && (--Iterations > 0)) {
            sinL = Math.sin(L);
            cosL = Math.cos(L);
            SiSq = (cosU2 * sinL) * (cosU2 * sinL) + (cosU1 * sinU2 - sinU1 * cosU2 * cosL) * (cosU1 * sinU2 - sinU1 * cosU2 * cosL);
            Si = Math.sqrt(SiSq);
            if (Si == 0.0d) {
                return 0.0d; // co-incident points
            }

            cosUxcosL = cosU1 * cosU2 * cosL;
            cosUxsinL = cosU1 * cosU2 * sinL;
            sinUxsinU = sinU1 * sinU2;

            cosSigma = cosUxcosL + sinUxsinU;
            phi = Math.atan2(Si, cosSigma);

            cosSqAlpha = 1.0d - (cosUxsinL / Si) * (cosUxsinL / Si);

            cos2SigmaM = cosSigma - (sinU1 * 2.0d * sinU2) / cosSqAlpha;
            if (Double.isNaN(cos2SigmaM))
                cos2SigmaM = 0.0d;  // Equatorial line

            C = (WGS84_invF / 16.0d) * cosSqAlpha * (4.0d + WGS84_invF * (4.0d - 3.0d * cosSqAlpha));

            LPrev = L;
            L = (lon2 - lon1) * PI_OVER180 + (1 - C) * WGS84_invF * (cosUxsinL / Si) * (phi + C * Si * (cos2SigmaM + C * cosSigma * (2.0d * cos2SigmaM * cos2SigmaM - 1.0d)));
        }
        if (Iterations == 0) {
            return Double.NaN;
        }

        // The series terms A and B and the correction deltaSigma use cosSqAlpha, cos2SigmaM, Si
        // and phi from the last pass.
        uSq = cosSqAlpha * aSqMinusBSqOverBSq;
        A = 1.0d + (uSq / 16384.0d) * (4096.0d + uSq * (-768.0d + uSq * (320.0d - 175.0d * uSq)));
        B = (uSq / 1024.0d) * (256.0d + uSq * (-128.0d + uSq * (74.0d - 47.0d * uSq)));
        deltaSigma = B * Si * (cos2SigmaM + (B / 4.0d) * (cosSigma * (2 * cos2SigmaM * cos2SigmaM - 1.0d) - (B / 6.0d) * cos2SigmaM * (4.0d * Si * Si - 3.0d) * (4.0d * cos2SigmaM * cos2SigmaM - 3.0d)));

        // phi is the angular distance in radians; scaling by WGS84_B * A gives meters.
        return WGS84_B * A * (phi - deltaSigma);
    }

    /**
     * Initial great-circle bearing from point 1 to point 2 on a sphere, in degrees within 0..360.
     * Example: going due east along the equator from (0,0) to (0,90) gives y 1 and x 0, so 90 +
     * 360 = 450, and 450 % 360 = 90.
     */
    public static double courseFromP1toP2(final double lat1, final double lon1, final double lat2, final double lon2) {
        // dist holds the longitude difference in radians, not a distance.
        final double dist = (lon2 - lon1) * (Math.PI / 180.0d);
        final double ilat1 = (lat1) * (Math.PI / 180.0d);
        final double ilat2 = lat2 * (Math.PI / 180.0d);

        final double y = Math.sin(dist) * Math.cos(ilat2);
        final double x = Math.cos(ilat1) * Math.sin(ilat2) - Math.sin(ilat1) * Math.cos(ilat2) * Math.cos(dist);
        final double ret = 360.0d + (180.0d / Math.PI) * Math.atan2(y, x);
        return ret % 360.0d;
    }

    /**
     * Delegates to Android's Location.distanceBetween, which fills a float array in meters, so the
     * result has only float precision.
     */
    public static double distanceV4(double lat1, double lon1, double lat2, double lon2) {
        float[] distance = new float[1];

        Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
        return distance[0];
    }

    /**
     * Initial bearing on WGS84 by the same longitude iteration as distanceV2, in degrees within
     * -180..180 rather than the 0..360 of courseFromP1toP2; returns 0 for coincident points and
     * NaN when the pass cap is hit.
     */
    public static double courseFromP1toP2V2(final double lat1, final double lon1, final double lat2, final double lon2) {
        // Note: All latitudes and longitudes are in degrees.
        double U1, U2, L, LPrev, sinU1, sinU2, cosU1, cosU2;
        double sinL, cosL, SiSq, Si, C, cosSigma, phi, cosSqAlpha;
        double sinUxsinU, cosUxcosL, cosUxsinL;

        int Iterations = MAXITERS;

        L = (lon2 - lon1) * PI_OVER180;
        U1 = Math.atan((1.0d - WGS84_invF) * Math.tan(lat1 * PI_OVER180));
        U2 = Math.atan((1.0d - WGS84_invF) * Math.tan(lat2 * PI_OVER180));

        sinU1 = Math.sin(U1);
        cosU1 = Math.cos(U1);
        sinU2 = Math.sin(U2);
        cosU2 = Math.cos(U2);

        cosSqAlpha = cosL = sinL = 0.0d;

        LPrev = 2 * Math.PI; // An impossible value
        while ((Math.abs(L - LPrev) > MAXPRECISION) && (--Iterations > 0)) {
            sinL = Math.sin(L);
            cosL = Math.cos(L);
            SiSq = (cosU2 * sinL) * (cosU2 * sinL) + (cosU1 * sinU2 - sinU1 * cosU2 * cosL) * (cosU1 * sinU2 - sinU1 * cosU2 * cosL);
            Si = Math.sqrt(SiSq);
            if (Si == 0.0d) {
                return 0.0d; // co-incident points
            }

            cosUxcosL = cosU1 * cosU2 * cosL;
            cosUxsinL = cosU1 * cosU2 * sinL;
            sinUxsinU = sinU1 * sinU2;

            cosSigma = cosUxcosL + sinUxsinU;
            phi = Math.atan2(Si, cosSigma);

            cosSqAlpha = 1.0d - (cosUxsinL / Si) * (cosUxsinL / Si);
            double cos2SigmaM = cosSigma - (sinU1 * 2.0 * sinU2) / cosSqAlpha;
            if (Double.isNaN(cos2SigmaM))
                cos2SigmaM = 0.0d;  // Equatorial line

            C = (WGS84_invF / 16.0d) * cosSqAlpha * (4.0d + WGS84_invF * (4.0d - 3.0d * cosSqAlpha));

            LPrev = L;
            L = (lon2 - lon1) * PI_OVER180 + (1 - C) * WGS84_invF * (cosUxsinL / Si) * (phi + Si * C * (cos2SigmaM + C * cosSigma * (2.0 * cos2SigmaM * cos2SigmaM - 1.0d)));
        }
        if (Iterations == 0) {
            return Double.NaN;
        }

        // Uses sinL and cosL from the last pass, with the same bearing formula as distanceVX.
        return Math.atan2(cosU2 * sinL, cosU1 * sinU2 - sinU1 * cosU2 * cosL) * InvPI_OVER180;
    }

    /**
     * Orders records by getFastDistance to entry, always passing false. With up true the larger
     * distance sorts first; with up false the nearest sorts first. Both distances are recomputed
     * on every comparison.
     */
    public static Comparator<Record> getDistanceComp(final Record entry, final boolean up) {
        return new Comparator<Record>() {
            @Override
            public int compare(final Record e1, final Record e2) {
                final double d1 = e1.getFastDistance(entry, false);
                final double d2 = e2.getFastDistance(entry, false);

                if (d1 > d2)
                    return up == true ? -1 : 1;
                if (d1 < d2)
                    return up == true ? 1 : -1;
                return 0;
            }
        };
    }

    /**
     * Equals 288.15 / 0.0065, the factor psiToAlt computes at 15 °C, so the two methods agree at
     * that temperature.
     */
    private static final double PSICONSTAT15DEGREECELSIUS = 44330.76923076923d;
    private static final double PSIEXP = 0.19029495718363465d;

    /**
     * Altitude from a pressure value relative to 1013.25. Example: 900 gives 900 / 1013.25 =
     * 0.8882, which raised to PSIEXP is 0.9777, so (1 − 0.9777) * 44330.8 ≈ 989 m; 1013.25 gives
     * 0.
     */
    public static double psiToAltAt15DegreeCelsius(final float psi) {
        return (1.0d - Math.pow(psi / 1013.25d, PSIEXP)) * PSICONSTAT15DEGREECELSIUS;
    }

    public static double psiToAlt(final float psi, final float celsius) {
        return ((273.15d + celsius) / 0.0065d) * (1.0d - Math.pow(psi / 1013.25d, PSIEXP));
    }

    /**
     * Height change from the path's base pressure with the 15 °C factor, without adding any base
     * elevation; equal pressures give 0.
     */
    public static double getAltDelta(final Path path, final float newPsi) {
        final float f = path.getBasePsi();
        return (1.0d - Math.pow((double) newPsi / f, PSIEXP)) * PSICONSTAT15DEGREECELSIUS;
    }

    /**
     * Absolute altitude: the base elevation plus the 15 °C height offset from the base pressure;
     * returns NaN when the path's base elevation is NaN.
     */
    public static float psiToAltForPathAt15DegreeCelsius(final Path path, final double newPsi) {
        final double basePsi = path.getBasePsi();
        final double baseAlt = path.getBaseElevation();

        if (!Double.isNaN(baseAlt)) {
            return (float) (baseAlt + (1.0d - Math.pow(newPsi / basePsi, PSIEXP)) * PSICONSTAT15DEGREECELSIUS);
        }
        return Float.NaN;
    }

    /**
     * Like psiToAltForPathAt15DegreeCelsius, but scales the offset by (273.15 + temperature) /
     * 0.0065 as psiToAlt does.
     */
    public static float psiToAltForPath(final Path path, final double newPsi, final float temperature) {
        final double basePsi = path.getBasePsi();
        final double baseAlt = path.getBaseElevation();

        if (!Double.isNaN(baseAlt)) {
            return (float) (baseAlt + ((273.15d + temperature) / 0.0065d) * (1.0d - Math.pow(newPsi / basePsi, PSIEXP)));
        }
        return Float.NaN;
    }

    /**
     * Bisection on speed in km/h, with slope as rise over run: it narrows the range -100..100
     * until calculatePower is within 0.01 W of targetPower, or stops after about 100 halvings and
     * returns the last midpoint. A target the model cannot reach inside the range ends near one of
     * the bounds.
     */
    public static float calcCyclingTargetSpeedVladWise(
            final int mass,
            final int targetPower,
            final float slope) {
        float s = 0.0f;
        float liftFromSpeed = -100;
        float liftToSpeed = 100;
        float power = calculatePower(mass, s, slope);
        int n = 0;
        // Power at s = 0 is always 0 because it is multiplied by speed, so a positive target first
        // moves the lower bound to 0 and the next guess is 50 km/h.
        while (!(Math.abs(power - targetPower) < 0.01f)) {
            if (power > targetPower) {
                liftToSpeed = s;
            } else {
                liftFromSpeed = s;
            }
            s = (liftFromSpeed + liftToSpeed) / 2.0f;
            power = calculatePower(mass, s, slope);
            if (n++ >= 100) {
                break;
            }
        }

        return s;
    }

    /**
     * Power in watts for a speed in km/h: the gradient, rolling and aero forces times speed,
     * divided by 0.97. Example: 80 kg, slope 0 and 30 km/h give 8.331 m/s; drag 15.55 N plus
     * rolling 3.14 N is 18.68 N, times 8.331 m/s ≈ 155.7 W, about 160.5 W after efficiency.
     */
    private static float calculatePower(
            final int mass,
            final float speedKmh,
            final float slope) {
        // 0.2777 converts km/h to m/s.
        final float speed = 0.2777f * speedKmh;
        // power required at the gearbox:
        // (slope force + rolling resistance + aero drag) * speed, corrected by the drive train efficiency
        // rollingResistance is 0.004
        final float effiency = (float) Math.pow(0.97f, (double) -1.0f);
        final float aeroDrag = calculateAeroDrag(speed);
        final double weight = mass * GRAVITY_CONSTANT_NEWTONS_PER_KILOGRAM;
        // atan turns the rise-over-run slope into an angle, so sin and cos split the weight into
        // the parts along and normal to the slope.
        final double sinSlope = Math.sin(Math.atan(slope));
        final double cosSlope = Math.cos(Math.atan(slope));
        return effiency * ((float) (sinSlope * weight) + (float) (weight * cosSlope * 0.004f) + aeroDrag) * speed;
    }

    /**
     * Gradient force with slope in percent: 80 kg at 5 gives 80 * 9.8067 * 0.05 ≈ 39.2 N. It uses
     * slope / 100 directly, not sin(atan(slope)) as calculatePower does.
     */
    private static double calculateGravityForce(int mass, double slope) {
        return mass * GRAVITY_CONSTANT_NEWTONS_PER_KILOGRAM * slope * 0.01d;
    }

    /**
     * One time step of a speed model in m/s. Drive force (power over speed) minus aero, gradient
     * and rolling forces gives an acceleration over dt_s, and the new speed is clamped to
     * MINIMUM_SPEED..maxSpeed. Example: 80 kg, 200 W, 5 m/s, slope 0, dt 1 s: drive 40 N,
     * resistance 5.60 + 3.14 = 8.74 N, acceleration 0.391 m/s², result ≈ 5.39 m/s.
     */
    public static float calcCyclingTargetSpeedIljaWise(
            final float dt_s,
            final float speedMs,
            final int mass,
            final int rwPower,
            final double slope,
            final float maxSpeed) {

        // With under 1 W of power and a near-stopped rider the result is 0, bypassing the
        // MINIMUM_SPEED floor applied below.
        if (rwPower < 1.0 && speedMs < MINIMUM_SPEED_WITH_NO_POWER) {
            return 0.0f;
        }

        final float speedResistance = calculateAeroDrag(speedMs) + (float) calculateGravityForce(mass, slope) + calculateGroundResistance(mass);
        // Power divided by a speed near zero would grow without bound, so at or below 0.3 m/s the
        // drive force is taken as the mass value in newtons.
        final float liftTorque = (speedMs > 0.3f) ? (rwPower / speedMs) : (mass);
        final float acceleration = (liftTorque - speedResistance) / mass;

        return Math.max(MINIMUM_SPEED, Math.min(maxSpeed, speedMs + acceleration * dt_s));
    }

    /**
     * Aero drag in newtons, quadratic in speed in m/s: 5 m/s gives 0.224 * 25 ≈ 5.6 N.
     */
    private static float calculateAeroDrag(final float speedMs) {
        return 0.22399019f * speedMs * speedMs;
    }

    /**
     * Rolling resistance with coefficient 0.004, independent of slope; 80 kg gives about 3.14 N.
     */
    private static float calculateGroundResistance(final int mass) {
        return mass * GRAVITY_CONSTANT_NEWTONS_PER_KILOGRAM * 0.004f;
    }
}
