package com.ixvolor.gpslogger.parser;

import com.ixvolor.gpslogger.data.Record;

/**
 * One coordinate from KML or TCX: lon, lat and an optional altitude, as text. The KML parser masks
 * decimal points as '@' and minus signs as '\u00b5'; both are read back here.
 */
public class LatLonAlt {
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    public float alt = Float.NaN;

    public LatLonAlt(String... lonLatAlt) {
        lon = parse(lonLatAlt, 0);
        lat = parse(lonLatAlt, 1);
        alt = (float) parse(lonLatAlt, 2);
    }

    private static double parse(String[] parts, int index) {
        if (parts == null || parts.length <= index || parts[index] == null)
            return Double.NaN;
        try {
            return Double.parseDouble(parts[index].trim().replace('@', '.').replace('\u00b5', '-'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public boolean isValid() {
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    public Record asRecord(String name, long tStamp) {
        return new Record(name, tStamp, lat, lon, alt, Float.NaN, Float.NaN, 0, Float.NaN);
    }
}
