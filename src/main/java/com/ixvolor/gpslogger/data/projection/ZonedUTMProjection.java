/*
 * Converts Record latitude/longitude positions into UTM coordinates that carry a latitude band
 * letter, and builds such coordinates back from easting, northing, zone number and band letter.
 * LLtoZUTM hands a fresh instance to the inherited LLtoUTM, then sets zone_letter from the
 * record's latitude through the overriding getLetterDesignator. The band-letter constructor
 * instead passes the letter through MGRSProjection.MGRSZoneToUTMZone before calling the parent
 * constructor.
 */
package com.ixvolor.gpslogger.data.projection;

import com.ixvolor.gpslogger.data.Record;

public class ZonedUTMProjection extends UTMProjection{

    public ZonedUTMProjection() {
        super();
    }

    public ZonedUTMProjection(double _easting, double _northing, int _lndex,
            char _zone_letter) {
        // the band letter gives the hemisphere, N or S, that UTMtoLL reads
        super(_easting, _northing, _lndex, MGRSProjection.MGRSZoneToUTMZone(_zone_letter));
    }

    public static ZonedUTMProjection LLtoZUTM(Record rec) {
        // The cast holds only if LLtoUTM returns the same instance it was handed, so the subclass
        // type reaches the caller.
        ZonedUTMProjection utm = (ZonedUTMProjection) LLtoUTM(rec, new ZonedUTMProjection());
        // The band letter comes from the record's latitude: 50.1 gives 'U' and -33.9 gives 'H'.
        utm.zone_letter = utm.getLetterDesignator(rec.getLatitude());
        return utm;
    }

    @Override
    protected char getLetterDesignator(double _latitude) {
        char letter_designator;
        if ((84 >= _latitude) && (_latitude >= 72)) letter_designator = 'X';
        else if ((72 > _latitude) && (_latitude >= 64)) letter_designator = 'W';
        else if ((64 > _latitude) && (_latitude >= 56)) letter_designator = 'V';
        else if ((56 > _latitude) && (_latitude >= 48)) letter_designator = 'U';
        else if ((48 > _latitude) && (_latitude >= 40)) letter_designator = 'T';
        else if ((40 > _latitude) && (_latitude >= 32)) letter_designator = 'S';
        else if ((32 > _latitude) && (_latitude >= 24)) letter_designator = 'R';
        else if ((24 > _latitude) && (_latitude >= 16)) letter_designator = 'Q';
        else if ((16 > _latitude) && (_latitude >= 8)) letter_designator = 'P';
        else if (( 8 > _latitude) && (_latitude >= 0)) letter_designator = 'N';
        else if (( 0 > _latitude) && (_latitude >= -8)) letter_designator = 'M';
        else if ((-8> _latitude) && (_latitude >= -16)) letter_designator = 'L';
        else if ((-16 > _latitude) && (_latitude >= -24)) letter_designator = 'K';
        else if ((-24 > _latitude) && (_latitude >= -32)) letter_designator = 'J';
        else if ((-32 > _latitude) && (_latitude >= -40)) letter_designator = 'H';
        else if ((-40 > _latitude) && (_latitude >= -48)) letter_designator = 'G';
        else if ((-48 > _latitude) && (_latitude >= -56)) letter_designator = 'F';
        else if ((-56 > _latitude) && (_latitude >= -64)) letter_designator = 'E';
        else if ((-64 > _latitude) && (_latitude >= -72)) letter_designator = 'D';
        else if ((-72 > _latitude) && (_latitude >= -80)) letter_designator = 'C';
        else letter_designator = 'Z';        
        return letter_designator;
    }

}
