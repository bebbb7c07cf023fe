/*
 * Nautical counterpart of the metric localizer: speeds become knots through M2NMH and distances
 * become nautical miles through M2NM. Altitude and accuracy formatting are not overridden here and
 * come from FeetBasedLocalizer. Distances have no meter fallback, and pace is measured in
 * milliseconds per nautical mile.
 */
package com.ixvolor.gpslogger.dimension;

import com.ixvolor.gpslogger.R;

import java.util.Date;

public class NauticalLocalizer extends FeetBasedLocalizer {

    /**
     * Factor from meters to nautical miles; 1000 m times this is about 0.54.
     */
    private static final float M2NM = 0.0005399568F;
    /**
     * Factor from meters per second to knots; 1 m/s is about 1.94 kt.
     */
    public static final float M2NMH = 1.9438444F;

    @Override
    public String[] speedAlternative2p(final double speed, final boolean addpFormatter)
    {
        if(Double.isNaN(speed) || speed == 0)
            return new String[] {"?", "mpnm"};
        int ms = (int) getSpeedRawAlternativeValueInMs(speed);
        Date d = new Date(ms);
        // As in the metric pace, a speed above 1 kt means a pace under one hour per nautical mile
        // and uses sdf; slower speeds use sdf2.
        if (speed * M2NMH * 1.0 > 1.0)
            return new String[] {sdf.format(d), "mpnm"};
        else
            return new String[] {sdf2.format(d), "mpnm"};
    }

    @Override
    public String[] speedDefault2p(final double speed, final boolean addpFormatter)
    {
        if( Double.isNaN(speed) )
            return new String[] { "?", "kt" };
        return new String[] { myformatter.value2oneDigit( speed * M2NMH ), "kt" };
    }

    @Override
    public double getSpeedRawDValue(final double mps) {
        return (int) ((mps * M2NMH + 0.05D) * 10) / 10D;
    }

    @Override
    public double getSpeedRawValuePreceise(final double mps) {
        return (mps * M2NMH);
    }

    @Override
    public double speedToMeterPerSecond(final double speed) {
        return speed / M2NMH;
    }

    @Override
    public String getSpeedRawValue(final double mps) {
        return Double.toString(getSpeedRawDValue(mps));
    }
    @Override
    public int getSpeedRawAlternativeValueInMs(final double mps)
    {
        // Milliseconds per nautical mile, which is 3,600,000 divided by knots, so 10 kt gives
        // 360,000 ms; speedAlternative2p rules out zero speed before calling this.
        return (int) (1000d *60*60 / (mps * M2NMH) );
    }

    @Override
    public String getSpeedUnitInt() { return "kt"; }
    @Override
    public String getSpeedUnitAlt() { return "mpnm"; }

    @Override
    public String getSpeedUnitIntForSpeech() { return c.getString(R.string.speech_nautic_mph); }
    @Override
    public String getSpeedUnitAltForSpeech() { return c.getString(R.string.speech_nautic_mpm); }

    @Override
    public String distance2p(final double distance)
    {
        if( Double.isNaN(distance) )
            return "?nm";
        String result;
        // Every distance, however short, is shown in nautical miles through value2twoDigit.
        result = myformatter.value2twoDigit( distance * M2NM );
        return result + "nm";
    }
    @Override
    public String[] distance2p(final double distance, final boolean addpFormatter)
    {
        if( Double.isNaN(distance) )
            return new String[] { "?", "nm" };
        String result;
        result = myformatter.value2twoDigit( distance * M2NM );
        return new String[] { result, "nm" };
    }

    @Override
    public String distance2pForSpeech(final double distance, final boolean roundNumbers) {
        if( Double.isNaN(distance) )
            return "?nm";
        String result;
        result = myformatter.value2twoDigit( distance * M2NM );
        // trimDigits keeps one digit of the mile figure, and only an exact "1" selects the
        // singular mile string.
        result = myformatter.trimDigits(result, 1);
        String number = result;

        if ("1".equals(number))
            return c.getString(R.string.speech_nautic_dist_1mile);
        return c.getString(R.string.speech_nautic_dist_nmiles ,number);
    }

    @Override
    public PathScale getPathScale(final double meterInView) {
        // The scale is chosen in whole nautical miles from the truncated mile count in view, then
        // converted back to meters by dividing by M2NM to fill the meter field.
        int milesfor6 = (int) (getRoundScaleSize((int) (meterInView*M2NM)));
        return new PathScale(milesfor6, (int)(milesfor6 / M2NM), "nm");
    }
}
