package com.ixvolor.gpslogger.data.projection;

import com.ixvolor.gpslogger.data.Record;

/**
 * A position in the Military Grid Reference System: the UTM zone, the latitude band letter, the
 * 100 km square letters and the easting and northing within that square. The inherited fields keep
 * the full UTM easting and northing and N or S as hemisphere, so UTMtoLL converts it back.
 */
public class MGRSProjection extends UTMProjection {
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final String[] COLUMN_SETS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

    private char band;

    private MGRSProjection() {
    }

    /**
     * Parses a grid reference such as "33UXP0500012345"; blanks are ignored and the digits are
     * split in half between easting and northing.
     */
    public MGRSProjection(String mgrs) {
        String s = mgrs.replaceAll("\\s", "").toUpperCase();
        int i = 0;
        while (i < s.length() && i < 2 && Character.isDigit(s.charAt(i))) i++;
        if (i == 0 || s.length() < i + 3)
            throw new NumberFormatException("Invalid MGRS reference: " + mgrs);
        zone_number = Integer.parseInt(s.substring(0, i));
        band = s.charAt(i);
        int column = zone_number < 1 ? -1 : COLUMN_SETS[(zone_number - 1) % 3].indexOf(s.charAt(i + 1));
        int row = ROWS.indexOf(s.charAt(i + 2));
        String digits = s.substring(i + 3);
        if (zone_number < 1 || zone_number > 60 || BANDS.indexOf(band) < 0 || column < 0 || row < 0
                || digits.length() % 2 != 0 || digits.length() > 10 || !digits.matches("\\d*"))
            throw new NumberFormatException("Invalid MGRS reference: " + mgrs);
        int half = digits.length() / 2;
        double scale = Math.pow(10, 5 - half);
        double east = half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale;
        double north = half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale;
        zone_letter = MGRSZoneToUTMZone(band);
        easting = (column + 1) * 100000.0 + east;
        // the row letters repeat every 2000 km: the band's southern edge tells which cycle it is
        int rowInCycle = (row - (zone_number % 2 == 0 ? 5 : 0) + 20) % 20;
        northing = rowInCycle * 100000.0 + north;
        double bandSouth = -80 + 8 * BANDS.indexOf(band);
        double minNorthing = LLtoUTM(new Record(0L, bandSouth, (zone_number - 1) * 6 - 177), zone_number, zone_letter == 'N', null).northing;
        while (northing < minNorthing - 100000)
            northing += 2000000;
    }

    /**
     * The hemisphere of a latitude band letter: N from band N on, S below.
     */
    public static char MGRSZoneToUTMZone(char zoneLetter) {
        return Character.toUpperCase(zoneLetter) >= 'N' ? 'N' : 'S';
    }

    public static UTMProjection LLtoMGRS(Record rec) {
        MGRSProjection mgrs = (MGRSProjection) LLtoUTM(rec, new MGRSProjection());
        double lat = Math.max(-80, rec.getLatitude());
        mgrs.band = BANDS.charAt(Math.min(19, (int) Math.floor((lat + 80) / 8)));
        return mgrs;
    }

    private String square() {
        char column = COLUMN_SETS[(zone_number - 1) % 3].charAt((int) (easting / 100000) - 1);
        char row = ROWS.charAt(((int) (northing / 100000) % 20 + (zone_number % 2 == 0 ? 5 : 0)) % 20);
        return "" + column + row;
    }

    private static String metres(double value) {
        return String.format("%05d", Math.min(99999, Math.round(value % 100000)));
    }

    @Override
    public String getZone(boolean verbose) {
        return zone_number + "" + band + square();
    }

    @Override
    public String getZone() {
        return getZone(true);
    }

    @Override
    public String getE(boolean unit) {
        return metres(easting) + (unit ? "mE" : "");
    }

    @Override
    public String getN(boolean unit) {
        return metres(northing) + (unit ? "mN" : "");
    }

    @Override
    public String toString() {
        return getZone() + getE(false) + getN(false);
    }
}
