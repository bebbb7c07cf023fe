/*
 * Formats altitude and accuracy in feet for localizers that report heights in feet, and gives a
 * plain two-digit mile figure for distances. Meter inputs are multiplied by M2FT and cast to int,
 * so they truncate toward zero, and NaN inputs become "?".
 */
package com.ixvolor.gpslogger.dimension;

/**
 * Shared altitude and accuracy handling for localizers using feet.
 */
public abstract class FeetBasedLocalizer  extends Localizer{
    public static final float M2FT = 3.28084f;


    // altitude

    public String getAltUnit() {
        return "ft";
    }

    public String getAltRawValue(double altitude) {
        // Example: 100.5 m times 3.28084 is 329.72, returned as "329".
        String result = Integer.toString((int) (altitude * M2FT));
        return result;
    }

    public String alt2p(float alt) {
        if (Float.isNaN(alt)) {
            return "?ft";
        }
        return alt2p(alt, false)[0]+"ft";
    }

    public String[] alt2p(float alt, boolean pad) {
        String[] results = new String[2];
        results[1] = "ft";
        if (Float.isNaN(alt)) {
            results[0] = "?";
        }else {
            results[0] = "" + (int)(alt * M2FT);
        }
        return results;
    }

    // accuracy
    public String accuracy2p(float accuracy) {
        if (Float.isNaN(accuracy)) {
            return "?ft";
        }
        return  (int)(accuracy * M2FT) + "ft";
    }
    // distance

    public String distance2pForPebbles(double dist) {
        // Scales meters to miles before formatting, so 1609.344 m gives a value of about 1.00.
        return myformatter.value2twoDigit((dist * 0.000621371204033494));
    }

    public double getAltInMeterFromLocalizedValue(double alt) {
        return alt / M2FT;
    }
    
  public double getAltRawValuePreceise(double alt) {
    return  alt * M2FT;
  }  
}
