package com.ixvolor.gpslogger.data.projection;

import com.ixvolor.gpslogger.data.Record;

/**
 * The {@code UTMProjection} class represents a location in the
 * Universal Transverse Mercator projection of the Earth's surface.
 * UTM coordinates consist of a zone, a Northing, and an Easting.
 * <p>
 * Use this class to create and store UTM coordinates, as well as
 * to easily convert between the UTM projection and latitude and
 * longitude.
 */
public class UTMProjection {
    /**
     * The UTM Zone's easting and Northing.
     */
    public double northing;
    public double easting;
    /**
     * The UTM Zone's number and letter.
     * <p>
     * A zone letter of N indicates the northern hemisphere
     * and a zone letter of S indicates the southern hemisphere.
     */
    public int zone_number;
    public char zone_letter;

    /**
     * Constructs a new {@code UTMProjection} with all fields set to 0.
     */
    public UTMProjection() {}

    /**
     * Constructs a new {@code UTMProjection} with the specified
     * northing, easting, zone number, and zone letter.
     * @param northing the northing of the projection
     * @param easting the easting of the projection
     * @param zone_number the Zone number of the projection
     * @param zone_letter the zone letter of the projection
     *                    ({@code N} for the north, {@code S} for the south)
     * @throws NumberFormatException if the zone letter is an invalid
     *                               character (not N or S)
     */
    public UTMProjection(double northing, double easting,
                         int zone_number, char zone_letter) {
        this.northing     = northing;
        this.easting      = easting;
        this.zone_number  = zone_number;
        // Only the letter is validated. The zone number, northing and easting are stored as given.
        this.zone_letter  = checkZone(zone_letter);
    }

    /**
     * Returns true if the argument is a {@code UTMProjection} instance
     * with identical fields as the object on which this method was
     * called.
     *
     * @param o the Object to be compared with this {@code UTMProjection}
     * @return true if the two Objects are equal, otherwise false
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof UTMProjection) {
            UTMProjection obj = (UTMProjection)o;
            // The doubles are compared with ==, so a NaN field never matches and 0.0 equals -0.0.
            if (this.northing     == obj.northing &&
                    this.easting      == obj.easting  &&
                    this.zone_number  == obj.zone_number &&
                    this.zone_letter  == obj.zone_letter)
                return true;
        }
        return false;
    }

    /**
     * Called by this class to parse the given zone letter.
     * @return a properly capitalized zone letter: N or S
     * @throws NumberFormatException if the zone letter is
     *         something other than N, n, S, or s
     */
    protected char checkZone(char zone_letter) {
        char newZoneLetter;

        // Lowercase n and s are accepted and stored in uppercase. The exception message shows the
        // uppercased letter.
        newZoneLetter = Character.toUpperCase(zone_letter);
        if (newZoneLetter != 'N' && newZoneLetter != 'S')
            throw new NumberFormatException(
                    "Invalid UTM Zone letter: " + newZoneLetter);

        return newZoneLetter;
    }

    /**
     * Converts this object into a {@code Record} with latitude
     * and longitude.
     * @return the {@code Record} of this {@code UTMProjection}
     */
    public Record toRecord() {
        // The hemisphere of the result depends on zone_letter being 'S' for southern points.
        return UTMtoLL(this);
    }

    public String toString2() {
        return "UTMLoc["
                + "zone_number=" + zone_number
                + ", easting="   + easting
                + ", northing="  + northing
                + ", hemisphere="  + zone_letter
                + "]";
    }

    @Override
    public String toString() {
        // Produces text such as "33+ 389123mE 5819000mN".
        return getZone() + " " + getE() + " " + getN();
    }

    /**
     * Returns a string with the Easting of this projection.
     * @return the formatted Easting, with "mE" appended if
     *         {@code unit} is true
     */
    public String getE(boolean unit) {
        if (unit) {
            // The cast truncates toward zero, e.g. 389123.9 becomes "389123mE".
            return Integer.toString((int)easting) + "mE";
        }
        else {
            return Integer.toString((int)easting);
        }
    }

    /**
     * Returns a string with the Northing of this projection.
     * @return the formatted Northing, with "mN" appended if
     *         {@code unit} is true
     */
    public String getN(boolean unit) {
        if (unit) {
            // The cast truncates toward zero, e.g. 5819000.7 becomes "5819000mN".
            return Integer.toString((int)northing) + "mN";
        }
        else {
            return Integer.toString((int)northing);
        }
    }

    /**
     * @see #getE(boolean)
     */
    public String getE() {
        return getE(true);
    }

    /**
     * @see #getN(boolean)
     */
    public String getN() {
        return getN(true);
    }

    /**
     * Returns a string with the Zone of this projection, using
     * North/South for the hemisphere unless this is a
     * {@code ZonedUTMProjection}. The argument is not used.
     * @return the formatted Zone
     */
    public String getZone(boolean verbose) {
        if (this instanceof ZonedUTMProjection) {
            // The subclass prints the stored letter unchanged.
            return Integer.toString(zone_number) + zone_letter;
        }
        else {
            // Any letter other than 'N' prints as South, including the '\0' left by the default
            // constructor.
            if (zone_letter == 'N') {
                return Integer.toString(zone_number) + " North";
            }
            else {
                return Integer.toString(zone_number) + " South";
            }
        }
    }

    /**
     * Returns a string with the Zone of this projection, using
     * + or - for the hemisphere unless this is a
     * {@code ZonedUTMProjection}.
     * @see #getZone(boolean)
     */
    public String getZone() {
        if (this instanceof ZonedUTMProjection) {
            // The subclass prints the stored letter unchanged.
            return Integer.toString(zone_number) + zone_letter;
        }
        else {
            // Any letter other than 'N' prints as '-', including the '\0' left by the default
            // constructor.
            if (zone_letter == 'N') {
                return Integer.toString(zone_number) + '+';
            }
            else {
                return Integer.toString(zone_number) + '-';
            }
        }
    }

    /**
     * Returns a UTMProjection calculated from the given Record.
     * @param rec the record to be converted
     * @return the calculated projection
     */
    public static UTMProjection LLtoUTM(Record rec) {
        return LLtoUTM(rec, null);
    }

    /**
     * Stores calculated projection in the given {@code UTMProjection}
     * and returns it.
     * @param rec the record to be converted
     * @param proj the UTMProjection to store the result
     * @return the projection with the result if specified, or a new
     *         UTMProjection if proj is null
     * @see #LLtoUTM(Record)
     */
    public static UTMProjection LLtoUTM(Record rec, UTMProjection proj) {
        double lat = rec.getLatitude();
        double lon = rec.getLongitude();
        // Near Norway and Svalbard the zone can differ from the plain 6-degree band, and the
        // central meridian used in the conversion follows that zone.
        int zone_number = getZoneNumber(lat, lon);
        // Latitude 0 counts as northern, the same boundary getLetterDesignator uses.
        boolean northern = lat >= 0;

        return LLtoUTM(rec, zone_number, northern, proj);
    }

    /**
     * Stores this calculated projection in the specified parameters
     * and returns the {@code UTMProjection}.
     * @param rec the record to be converted
     * @param zone_number the UTM Zone number to use
     * @param northern {@code true} for the northern hemisphere,
     *                 {@code false} for the southern one
     * @param proj the UTMProjection to store the result
     * @return the projection with the result if specified, or a new
     *         UTMProjection if proj is null
     * @see #LLtoUTM(Record)
     */
    public static UTMProjection LLtoUTM(Record rec,
                                        int zone_number,
                                        boolean northern,
                                        UTMProjection proj) {
        double latitude  = Math.toRadians(rec.getLatitude());
        double longitude = Math.toRadians(rec.getLongitude());
        /* The meridian going down the central length of a Zone. */
        double longitude_origin =
                Math.toRadians((zone_number - 1) * 6 - 177);

        /* WGS84 */
        double a = 6378137.0;
        double eSq  = 0.00669438;
        /* Second eccentricity squared */
        double ePrimeSq = 0.006739496752268451;

        double tanLatitude = Math.tan(latitude);
        double sinLatitude = Math.sin(latitude);
        double cosLatitude = Math.cos(latitude);
        /* Radius of curvature of Earth in prime vertical */
        double v = a / Math.sqrt(1 - (eSq * sinLatitude * sinLatitude));
        double tanLatSq = tanLatitude * tanLatitude;
        double otherTerm = ePrimeSq * cosLatitude * cosLatitude;
        /* (longitude - longitude_origin) * cos(latitude) */
        double theta =
                (longitude - longitude_origin) * cosLatitude;

        /* calculates distance along the Earth's surface from the
           equator */
        double big = (0.9983242984503243 * latitude
                    - 0.002514607064228144 * Math.sin(2 * latitude)
                    + 2.6390466021299826e-06 * Math.sin(4 * latitude)
                    - 3.418046101696858e-09 * Math.sin(6 * latitude))
                * a;

        /* Easting before scaling and offset */
        double notEasting = (1 - tanLatSq + otherTerm) * theta * theta * theta / 6
                + theta
                + (5 - 18 * tanLatSq + tanLatSq * tanLatSq + 72 * otherTerm
                        - 0.39089081163157013) * theta * theta * theta * theta * theta / 120;

        /* Northing before scaling and southern offset */
        double notNorthing = big
                + v * tanLatitude
                        * (theta * theta / 2
                        + (5 - tanLatSq + 9 * otherTerm + 4 * otherTerm * otherTerm)
                        * theta * theta * theta * theta / 24
                        + (61 - tanLatSq * 58 + tanLatSq * tanLatSq + otherTerm * 600
                        - 2.2240339282485886)
                        * theta * theta * theta * theta * theta * theta / 720);

        /* Scales values back down */
        notEasting = v * 0.9996 * notEasting + 500000;
        // The northing terms are already in metres, so only k0 is applied. The easting terms are
        // angular and also needed the factor v.
        notNorthing = 0.9996 * notNorthing;

        /* In the southern hemisphere, the equator has a
           northing of 10,000,000 */
        if (!northern) notNorthing += 10000000;

        // When proj is given it is reused and all four of its fields are overwritten. The letter
        // is set directly, so checkZone is not applied.
        if (proj == null) proj = new UTMProjection();
        proj.northing = notNorthing;
        proj.easting = notEasting;
        proj.zone_number = zone_number;
        proj.zone_letter = northern ? 'N' : 'S';

        return proj;
    }

    /**
     * Calls {@link #UTMtoLL(double, double, int, char)} with the
     * northing, easting, zone number and zone letter of the given
     * {@code UTMProjection}.
     * @param loc the UTMProjection to be converted
     * @return the converted {@code Record}
     */
    public static Record UTMtoLL(UTMProjection loc) {
        // The letter is passed through unchanged, so the char overload decides the hemisphere.
        return UTMtoLL(loc.northing,
                loc.easting,
                loc.zone_number,
                loc.zone_letter);
    }

    /**
     * Calls {@link #UTMtoLL(double, double, int, char)} after
     * parsing the zone string for the zone number and letter.
     * @param northing the UTM Northing coordinate
     * @param easting the UTM Easting coordinate
     * @param zone a string containing the UTM Zone's number and letter
     */
    public static Record UTMtoLL(double northing,
                                 double easting,
                                 String zone) {
        if (zone == null || zone.length() == 0) return null;
        // A zone with no trailing letter is read as northern. Any trailing letter is uppercased
        // and passed on unchecked, and only 'S' is later treated as southern.
        char zone_letter = 'N';
        // ziplace ends as the exclusive end index of the numeric part. "33N" gives 2, "33" gives 2
        // after the increment, and "7" gives 1.
        int ziplace;

        /* If zone can possibly be big enough to contain a zone letter */
        if ((ziplace = zone.length() - 1) > 0) {
            char zonelaxx = zone.charAt(ziplace);
            if (Character.isLetter(zonelaxx))
                zone_letter = Character.toUpperCase(zonelaxx);
            else
                ziplace++;
        } else {
            /* A single character can only be the zone number */
            ziplace++;
        }

        int zone_number;
        try {
            zone_number =
                    Integer.parseInt(zone.substring(0, ziplace));
        } catch (NumberFormatException e) {
            // A zone with no leading digits, such as "N" or "XS", returns null instead of
            // throwing.
            return null;
        }

        return UTMtoLL(northing, easting, zone_number, zone_letter);
    }

    /**
     * Calls {@link #UTMtoLL(double, double, int, char)} with
     * a zone letter of N if northern is true, else S.
     * @param northing the UTM Northing coordinate
     * @param easting the UTM Easting coordinate
     * @param zone_number the UTM Zone number
     * @param northern {@code true} if the point lies within the
     *                 northern hemisphere, else {@code false}
     */
    public static Record UTMtoLL(double northing,
                                 double easting,
                                 int zone_number,
                                 boolean northern) {
        // The boolean is mapped to an uppercase letter, so the southern offset applies when
        // northern is false.
        return UTMtoLL(northing,
                easting,
                zone_number,
                northern ? 'N' : 'S');
    }

    /**
     * This is the calculation that converts UTM coordinates to
     * latitude and longitude, with the result returned as a
     * {@code Record} object.
     *
     * @param northing the UTM Northing coordinate
     * @param easting the UTM Easting coordinate
     * @param zone_number the UTM Zone number
     * @param zone_letter the UTM Zone letter: N or S
     * @return the converted coordinates, or null if the zone number
     *         is out of range
     */
    public static Record UTMtoLL(double northing,
                                 double easting,
                                 int zone_number,
                                 char zone_letter) {

        // Zone 0 fails this check. A negative number parsed by the string overload ends here as
        // null.
        if (zone_number < 1 || zone_number > 60) return null;

        /* UTM northing offset in southern hemisphere */
        final double southern_offset = 10000000.0;

        /* UTM easting offset */
        final double eastingOffset = 500000.0;

        final double k0 = 0.9996;

        /* Eccentricity squared (WGS84) */
        final double e = 0.00669438;
        // 0.99330562 equals 1 - e.
        final double eSqrt = Math.sqrt(0.99330562);
        final double exponent = (1 - eSqrt) / (1 + eSqrt);

        double latitude;
        double longitude;
        // x is measured from the central meridian, which has an easting of 500000.
        double x = easting - eastingOffset;
        double y;

        // This is the central meridian in degrees, e.g. zone 33 gives 32 * 6 - 177 = 15.
        double zoneMeridian = ((zone_number - 1) * 6 - 177);

        /* Remove offset of southern hemisphere if applicable */
        if (zone_letter == 'S') {
            // Only an uppercase 'S' removes the offset. Every other letter is handled as northern.
            y = northing - southern_offset;
        } else {
            y = northing;
        }

        /* Some fictitious arc on the Earth's surface */
        double m = y / k0;

        /* Arc divided by the meridian arc radius */
        double mu = m / 6367449.145945056;

        double cairo = (3 * exponent / 2 - 27
                * exponent * exponent * exponent / 32);
        double jaguar = mu + cairo * Math.sin(2 * mu);
        double meow = (21 * exponent * exponent / 16);
        double dog = (55 * exponent * exponent * exponent * exponent / 32);

        /* Latitude of the point from the fictitious arc */
        double latitude1 = jaguar
                + ((meow - dog) * Math.sin(4 * mu))
                + (151 * exponent * exponent * exponent / 96
                * Math.sin(6 * mu));

        /* Radius of curvature in the prime vertical */
        double v = 6378137
                / Math.sqrt(1 - (e * Math.sin(latitude1) * Math.sin(latitude1)));

        /* tan(latitude)^2 */
        double tan2 = (Math.tan(latitude1) * Math.tan(latitude1));

        /* (second eccentricity)^2 */
        double eccentricity2 = 0.006739496752268451;

        /* cos(latitude)^2 * (second eccentricity)^2 */
        double no = (eccentricity2 * Math.cos(latitude1) * Math.cos(latitude1));

        /* Radius of curvature in the meridian */
        double ridiculous = 6335439.32722994
                / Math.pow(((1 - (e * Math.sin(latitude1)
                * Math.sin(latitude1)))), 1.5);

        /* Easting offset relative to the scaled radius */
        double fool = x / (v * k0);

        /* Latitude in radians */
        latitude = latitude1
                - ((v * Math.tan(latitude1) / ridiculous)
                * ((fool * fool / 2) - ((tan2 * 3 + 5 + 10 * no - 4
                * no * no - 0.06065547077041606) * fool * fool * fool * fool
                / 24) + ((90 * tan2 + 61 + 298 * no + 45 * tan2 * tan2
                - 1.6983531815716497 - 3 * no * no) * fool * fool * fool
                * fool * fool * fool / 720)));

        /* Longitude in degrees */
        longitude = (zoneMeridian + Math.toDegrees((fool
                - ((tan2 * 2 + 1 + no) * fool * fool * fool / 6)
                + ((5 - no * 2 + 28 * tan2 - 3 * no * no
                + 0.05391597401814761 + 24 * tan2 * tan2) * fool * fool * fool
                * fool * fool / 120))
                / Math.cos(latitude1)));

        // latitude is still in radians at this point, while longitude was already converted to
        // degrees.
        return new Record(Math.toDegrees(latitude), longitude);
    }

    /**
     * Returns the zone number in which a given coordinate lies.
     *
     * @param lat the latitude of the coordinates
     * @param lon the longitude of the coordinates
     * @return the corresponding UTM Zone number
     */
    public static int getZoneNumber(double lat, double lon) {
        // Zones are 6 degrees wide, counted from 180 W. The cast truncates, e.g. lon 13.4 gives
        // 193.4 / 6 = 32.2, so 32 + 1 = zone 33.
        int zone = (int) ((lon + 180) / 6) + 1;

        /* for the single point at lon = 180.0 */
        if (lon == 180) {
            // Without this, lon 180 would give 360 / 6 + 1 = 61.
            zone = 60;
        }

        // This latitude and longitude band is assigned to zone 32. Its latitudes never overlap the
        // Svalbard band below, so the order of the two checks does not matter.
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
            zone = 32;
        }

        /* Special zones for Svalbard */
        if (lat >= 72 && lat < 84) {
            // Between 72 and 84 degrees only zones 31, 33, 35 and 37 are assigned. A longitude
            // outside 0 to 42 keeps the computed zone.
            if (lon >= 0 && lon < 9) {
                zone = 31;
            } else if (lon >= 9 && lon < 21) {
                zone = 33;
            } else if (lon >= 21 && lon < 33) {
                zone = 35;
            } else if (lon >= 33 && lon < 42) {
                zone = 37;
            }
        }

        return zone;
    }

    protected char getLetterDesignator(double lat) {
        char letter;

        // Latitude 0 maps to 'N', the same boundary LLtoUTM uses.
        if (lat < 0) {
            letter = 'S';
        }
        else {
            letter = 'N';
        }

        return letter;
    }
}
