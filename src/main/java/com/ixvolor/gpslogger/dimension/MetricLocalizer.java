/*
 * Formats speeds, paces, altitudes, accuracies and distances in metric units, taking meters and
 * meters per second as input and scaling speeds to km/h with M2KMH. Display methods return either
 * one string with the unit attached or a two-element array of value and unit, and they give a '?'
 * value for NaN input. Pace methods compute milliseconds per kilometer and pass them to the
 * inherited sdf or sdf2 formatter, while speech methods build sentences from string resources
 * through the inherited c.
 */
package com.ixvolor.gpslogger.dimension;

import com.ixvolor.gpslogger.R;

import java.util.Date;

public class MetricLocalizer extends Localizer {

    /**
     * Multiplier from meters per second to km/h: 1 m/s is 3.6 km/h, and speedToMeterPerSecond
     * divides by it to convert back.
     */
    public static final float M2KMH = 3.6F;

    @Override
    public String[] speedAlternative2p(final double speed, final boolean addpFormatter)
    {
        // Zero speed is caught here because getSpeedRawAlternativeValueInMs divides by the speed.
        if(Double.isNaN(speed) || speed == 0)
            return new String[] {"?", "mpkm"};
        int ms = (int) getSpeedRawAlternativeValueInMs(speed);
        Date d = new Date(ms);
        // The km/h value is above 1 exactly when the pace is under one hour (3,600,000 ms) per
        // kilometer; slower paces use sdf2 instead of sdf.
        if (speed * M2KMH * 1.0 > 1.0)
            return new String[] {sdf.format(d), "mpkm"};
        else
            return new String[] {sdf2.format(d), "mpkm"};
    }

    @Override
    public String[] speedDefault2p(final double speed, final boolean addpFormatter)
    {
        if( Double.isNaN(speed) )
            return new String[] { "?", "km/h" };
        return new String[] { myformatter.value2oneDigit( speed * M2KMH ), "km/h" };
    }

    @Override
    public double getSpeedRawDValue(final double mps) {
        // Rounds half up to one decimal for non-negative speeds, because the int cast truncates
        // after 0.05 is added: 1.2 m/s gives 4.32 + 0.05 = 4.37, times 10 is 43.7, truncated to
        // 43, which gives 4.3.
        return (int) ((mps * M2KMH + 0.05D) * 10) / 10D;
    }

    @Override
    public double getSpeedRawValuePreceise(final double mps) {
        return (mps * M2KMH);
    }

    @Override
    public double speedToMeterPerSecond(final double speed) {
        return speed / M2KMH;
    }

    @Override
    public String getSpeedRawValue(final double mps) {
        // The text of the rounded value, so 1.2 m/s yields "4.3"; CsvPathExporter writes this in
        // its Speed column.
        return Double.toString(getSpeedRawDValue(mps));
    }
    @Override
    public int getSpeedRawAlternativeValueInMs(final double mps)
    {
        // Milliseconds per kilometer, which is 3,600,000 divided by km/h: 5 m/s is 18 km/h, which
        // gives 200,000 ms. speedAlternative2p rules out a zero speed before calling this.
        return (int) (1000d *60*60 / (mps * M2KMH) );
    }

    @Override
    public String getSpeedUnitInt() {
        return "km/h";
    }
    @Override
    public String getSpeedUnitAlt() { return "mpkm"; }

    @Override
    public String getSpeedUnitIntForSpeech() {
        return c.getString(R.string.speech_metric_kmh);
    }
    @Override
    public String getSpeedUnitAltForSpeech() { return c.getString(R.string.speech_metric_mpkm);  }

    @Override
    public String alt2p(final float alt)
    {
        if( Float.isNaN(alt) )
            return "?m";
        // The int cast drops the fraction instead of rounding, so 123.9 shows as "123m";
        // accuracy2p does the same.
        return (int) alt + "m";
    }
    @Override
    public String[] alt2p(final float alt, final boolean addpFormatter)
    {
        if( Float.isNaN(alt) )
            return new String[] { "?", "m" };
        return new String[] { "" + (int) alt, "m" };
    }
    @Override
    public double getAltInMeterFromLocalizedValue(final double alt)
    {
        return alt;
    }
    @Override
    public double getAltRawValuePreceise(final double alt)
    {
        return alt;
    }

    @Override
    public String getAltRawValue(final double metersalt) {
        return Double.toString(metersalt);
    }

    @Override
    public String getAltUnit() {
        return "m";
    }

    @Override
    public String accuracy2p(final float acc)
    {
        if( Float.isNaN(acc) )
            return "?m";
        return (int) acc + "m";
    }

    @Override
    public String distance2p(final double distance)
    {
        if( Double.isNaN(distance) )
            return "?km";
        String result;
        // Under 1000 m the value is rounded to whole meters by adding 0.5 before truncating, so
        // 412.6 becomes "413m". From 1000 m on it is shown in km through value2twoDigit, so 1500 m
        // passes 1.5.
        if(distance < 1000D)
            result = "" + (int) (0.5d + distance) + "m";
        else
            result = myformatter.value2twoDigit( distance / 1000D ) + "km";
        return result;
    }

    @Override
    public String[] distance2p(final double distance, final boolean addpFormatter)
    {
        if( Double.isNaN(distance) )
            return new String[] { "?", "km" };
        String result;
        if(distance < 1000D)
            result = "" + (int) (0.5d + distance);
        else
            result = myformatter.value2twoDigit( distance / 1000D );
        return new String[] { result, distance < 1000D ? "m" : "km" };
    }

    @Override
    public String distance2pForPebbles(final double distance) {
        String result;
        // Always in kilometers, and without the NaN check that the other distance methods make.
        result = myformatter.value2twoDigit( (distance / 1000D) );
        return result;
    }
    @Override
    public String distance2pForSpeech(final double distance, final boolean roundNumbers) {
        if( Double.isNaN(distance) )
            return "?km";
        String result;
        if(distance < 1000D) {
            int number;
            if (roundNumbers)
                number = (int) ((distance + 5) / 10D) * 10;
            else
                number = (int) distance;
            if (number == 1) {
                return c.getString(R.string.speech_metric_dist_1m);
            }
            return c.getString(R.string.speech_metric_dist_nm,number);
        } else {
            result = myformatter.value2twoDigit( distance / 1000D );
            // The km figure is cut to one digit before it is spoken, and only an exact "1" selects
            // the singular kilometer string.
            result = myformatter.trimDigits(result, 1);
            String number = result;
            if ("1".equals(number)) {
                return c.getString(R.string.speech_metric_dist_1km);
            }
            return c.getString(R.string.speech_metric_dist_nkm, number);
        }
    }

    @Override
    public PathScale getPathScale(final double meterInView) {
        int meterfor6 = getRoundScaleSize((int) meterInView);
        String finalValue;
        int finalNumber;
        // Scales of 1000 m or more are labeled in whole km by integer division, so 2500 m would
        // get the label 2 while the meter field keeps 2500.
        if (meterfor6 >= 1000) {
            finalNumber = meterfor6 / 1000;
            finalValue = "km";
        } else {
            finalNumber = meterfor6;
            finalValue = "m";
        }
        return new PathScale(finalNumber, meterfor6, finalValue);
    }
}
