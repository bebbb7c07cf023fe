package com.ixvolor.gpslogger.view.vtm;

/**
 * The access keys of the map tile services and the Origin the requests carry. The keys are the
 * maker's own; as elsewhere in the app, placeholders stand where they go.
 */
public final class KEYS {
    private static final String ORIGIN = "https://www.app-vendor.example";

    public static String getMapboxKey() {
        return "YOUR_MAPBOX_KEY";
    }

    public static String getMapTilerHillshadeKey() {
        return "YOUR_MAPTILER_KEY";
    }

    public static String getMapTilerOrigin() {
        return ORIGIN;
    }

    public static String getNextZenVectorKey() {
        return "YOUR_NEXTZEN_KEY";
    }

    public static String getNextZenOrigin() {
        return ORIGIN;
    }
}
