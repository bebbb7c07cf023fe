/*
 * Base class for the unit localizers. It turns meters, meters per second and milliseconds into
 * display, raw and spoken text by calling abstract per-unit formatters, and it computes rounded
 * bar sizes and chart axis ticks. The profile flag useAltSpeed, read once when an instance is
 * built, decides whether the speed2p, getSpeedValue, getSpeedUnit and speech methods take the pace
 * path or the plain speed path. The Formatter and both SimpleDateFormat objects are static, so
 * every subclass instance shares them.
 */
package com.ixvolor.gpslogger.dimension;

import android.content.Context;
import android.content.res.Resources;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class Localizer {
	    // visible for derived
      protected static Formatter myformatter = new Formatter();
      /**
       * Pace values are built as Dates holding a millisecond count; mm:ss covers times under an
       * hour and HH:mm:ss covers longer ones.
       */
      protected static SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
      protected static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss"); 
      static {
        // UTC keeps any local offset out, so a Date of 402,000 ms prints as 06:42 of elapsed time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      /**
       * A bar size for map paths: maxValue is in the localized unit and maxMeterValue is the same
       * length in meters, e.g. 1000 and 304 for a 1000 ft bar.
       */
      public class PathScale {
          private int maxValue;
          private int maxMeterValue;
          private String unit;

          public PathScale(int maxValue, int maxNativeValue, String unit) {
            super();
            this.maxValue = maxValue;
            this.maxMeterValue = maxNativeValue;
            this.unit = unit;
          }

          public int getMaxValue() {
            return maxValue;
          }

          public int getMaxMeterValue() {
            return maxMeterValue;
          }

          public String getUnit() {
            return unit;
          }

      }
  
      /**
       * Read from the active profile when the instance is created, so a later preference change
       * does not reach an existing instance.
       */
      public boolean useAltSpeed = Preferences.getInstance()
          .getBooleanFromProfile(R.string.PKEY_STATUS06_SPEEDASPACE,
              R.string.DVAL_STATUS06_SPEEDASPACE);
      

      
      /**
       * Resources for speech strings are fetched at construction, so BaseApp's context must
       * already exist.
       */
      protected final Resources c = BaseApp
              .getAppContext().getResources();

    public abstract String getSpeedRawValue(double speed);
    public abstract String getAltRawValue(double speedDouble);
    public abstract String getSpeedUnitInt();
    public abstract String getSpeedUnitAlt();
    public abstract String distance2pForSpeech(double distance, boolean isRounder);
    public abstract String distance2pForPebbles(double distance);
    public abstract PathScale getPathScale(double distanceInMeter); 
    
    public abstract String alt2p(float alt);
    public abstract String[] alt2p(float alt, boolean pad);
    public abstract String accuracy2p(float accuracy);
    public abstract String distance2p(double distance);
    public abstract String[] distance2p(double distance_m, boolean pad);
    public abstract double getAltInMeterFromLocalizedValue(double alt) ;
    /** 
     * @param speed - speed in meters per second
     * @return the speed value without unit
     */
    public String speed2p(double speed) {
      // Only the value element is returned; the unit element is dropped.
      if (useAltSpeed ) {
        return speedAlternative2p(speed, false)[0];
      } else {
        return  speedDefault2p(speed, false)[0];
      }
    }

    public String[] speed2p(double speed, boolean includeUnit) {
      if (useAltSpeed ) {
        return speedAlternative2p(speed, includeUnit);
      } else {
        return  speedDefault2p(speed, includeUnit);
      }
    }
    


    public abstract String[] speedAlternative2p(double speed, boolean pad);
    public abstract String[] speedDefault2p(double speed, boolean pad);

    /**
     * 
     * @param time in MS
     * @param distance in meter
     * @return speed in String of Either X:XX or Y.Y
     */

    public String speed2p(long time, double distance) {
        double avgSpeed;
        // Time is cut to whole seconds before dividing: 600,000 ms over 1500 m gives 2.5 m/s.
        // Under 1000 ms the divisor is 0, which yields infinity or NaN that is passed on to the
        // formatters.
        avgSpeed = distance / ((int) (time/1000d));
        return speed2p( (float)avgSpeed);
    }
    
    /** 
     * @param speed in meters per second
     * @return time per distance unit in milliseconds
     */
    public abstract int getSpeedRawAlternativeValueInMs(double speed);

    public abstract double getSpeedRawDValue(double speed);
    public abstract double getSpeedRawValuePreceise(double speed);
    public abstract double speedToMeterPerSecond(double speed);
    public String getSpeedRawAlternativeValue(double speed) {
      int ms = getSpeedRawAlternativeValueInMs(speed);
      // A pace of an hour or more switches to HH:mm:ss: 402,000 ms prints "06:42" and 4,000,000 ms
      // prints "01:06:40".
      return (ms >= 3600000 ? sdf2 : sdf).format(new Date(ms));
    }  
    
    public String getSpeedValue(double speed) {
      String result;
      if (useAltSpeed) {
        result = getSpeedRawAlternativeValue(speed);
      } else 
      {
          result = getSpeedRawValue(speed);
      }
      return result;
    }


    public String getSpeedUnit() {
      if (useAltSpeed) {
        return getSpeedUnitAlt();
      } else {
        return getSpeedUnitInt();
      }
    }
    public String getDefaultSpeedUnit() {
      return getSpeedUnitInt();
    }
    
    public abstract String getAltUnit();
    
    public abstract String getSpeedUnitIntForSpeech(); 
    public abstract String getSpeedUnitAltForSpeech();
    
    public String speed2pForSpeech(double speed, Context context) {
      String result;
      if (useAltSpeed) { 
        long timeSecond;
        // Pace milliseconds are rounded up to whole seconds before speaking, so 402,337 ms is
        // spoken as 403 seconds.
        long timeSpeakMS = getSpeedRawAlternativeValueInMs(speed);
        timeSecond = timeSpeakMS / 1000;
        if (timeSpeakMS > (timeSecond * 1000)) {
          timeSecond = 1+timeSecond;
        }
        
        result = myformatter.durationForSpeech(timeSecond*1000L,context) + " " +   getSpeedUnitForSpeech();
      } else {
          result = getSpeedRawValue(speed) + " " +  getSpeedUnitForSpeech();
      }
      return result;
      
    }

    public String getSpeedUnitForSpeech() {
      if (useAltSpeed) {
        return getSpeedUnitAltForSpeech();  
      } else   {
        return getSpeedUnitIntForSpeech();
      }
    }

    public String distance2pForSpeechDEPatched(double distance_m) {
      return  distance2pForSpeechDEPatched(distance_m, true);
    }

    /**
     * Passes straight through to the unit's distance2pForSpeech; the one-argument form passes true
     * for rounding.
     */
    public String distance2pForSpeechDEPatched(double distance_m, boolean isRounded) {
      return distance2pForSpeech(distance_m, isRounded);
    }    

  /**
   * Finds the smallest power of ten not below i/10 (integer division), then tries five times it
   * and then twice it, taking the first that is strictly less than i. So 1640 gives 1000, 2001
   * gives 2000, 100 gives 50, and 0 or 1 give 1.
   */
  protected int getRoundScaleSize(int i) {
      int minimumScaleSize = 1;
      
      while (minimumScaleSize < i/10) {
          minimumScaleSize *= 10;
      }
      
      if ((5 * minimumScaleSize ) < i) {
          return (5 * minimumScaleSize);
      } else if ((2 * minimumScaleSize) < i) {
          return (2 * minimumScaleSize);  
      }
      
      return minimumScaleSize;
  }

  public  double[] getSpeedBestRoundRange(double max, double min) {
    // Both ends are converted to the localized unit first so the ticks fall on round numbers in
    // that unit.
    double maxValue = this.getSpeedRawValuePreceise(max);
    double minValue = this.getSpeedRawValuePreceise(min);
    double bigDelta = maxValue - minValue;
    return getBestRoundRange(maxValue, minValue, bigDelta); 
    
  }
    
  public double[] getAltBestRoundRange(double max, double min) {
    double maxValue = this.getAltRawValuePreceise(max);
    double minValue = this.getAltRawValuePreceise(min);
    double bigDelta = maxValue - minValue;
    return getBestRoundRange(maxValue, minValue, bigDelta); 
    
  }  
  
  public  abstract double getAltRawValuePreceise(double alt);     
  
  /**  
   * @return round numbers
   */
  protected double[] getBestRoundRange( double max, double min, double bigDelta) {
    // The normal result is nine evenly spaced ticks running from a rounded-down minimum to a
    // rounded-up maximum.
    double[] result = new double[9];
    double dynamicMax;
    double dynamicMin;
    
    // Spans under one unit get the fixed ticks 0, 0.5 and 1, whatever the actual values.
    if (bigDelta < 1) {
      return new double[] {0D, 0.5d, 1d }; 
    } else if ((bigDelta < 11) && (min ==0d)  ) {
      // Small spans that start at zero get whole-number ticks from 0 to the truncated span plus
      // one, so a span of 7.3 gives 0 through 8.
      int cb = (int) bigDelta;
      double[] result_10 = new double[cb + 2];
      for (int ib=0; ib < cb+2;ib++) {
        result_10[ib] = (double) ib;
      }
      return result_10;
    }
    try {
      int bigDeltaInt = (int) bigDelta;
      
      // scale is the digit count of the span minus one, so a span of 76 works in tens.
      int scale = Integer.toString(bigDeltaInt).length() - 1;
      String minPartString;
      int maxPartInt;
      int minPartInt;


      int maxValueInt = (int) max;
      
      // Digits are taken from absolute values, and the shorter string is left-padded with zeros so
      // both line up digit for digit.
      minPartString = Integer.toString(Math.abs((int)min));
      String maxPartString = Integer.toString(Math.abs(maxValueInt));
      if (maxPartString.length() != minPartString.length()) {
        if (maxPartString.length() > minPartString.length()) {
          while (maxPartString.length() > minPartString.length()) {
            minPartString = "0" + minPartString;
          }
        } else {
          while (minPartString.length() > maxPartString.length()) {
            maxPartString =  "0"+ maxPartString;
          }
        }
      }
      
      // Dropping the last scale digits keeps the leading part: with max 123, min 47 and scale 1,
      // "123" and "047" become 12 and 4.
      int pmaxpartStringLength = maxPartString.length() - scale;
      int minPartStringLength = minPartString.length() - scale;
      String dpart1;
      if (pmaxpartStringLength > 0) {
        dpart1 = maxPartString.substring(0, pmaxpartStringLength);
      } else if (maxPartString.length() > 0) {
          dpart1 = maxPartString.substring(0, 1);
      } else {
          dpart1= "0";
      }
      
      if (minPartStringLength > 0) {
        minPartString = minPartString.substring(0, minPartStringLength);
      } else if (minPartString.length() > 0) {
          minPartString = minPartString.substring(0, 1);
      } else {
          minPartString = "0";
      }
      
      maxPartInt = Integer.parseInt(dpart1);
      minPartInt = (int) Integer.parseInt(minPartString);
      

      
      // Widens the range by one step: a positive max grows and a positive min shrinks, so 12 and 4
      // become 13 and 3. For negatives, max's magnitude shrinks and min's grows, which after
      // negation also widens the range, so min -47 becomes -50.
      if (max < 0) {
        maxPartInt--;
      } else if (max > 0) {
        maxPartInt++;
      }
      
      if (min < 0) {
        minPartInt++;
      } else if (min > 0) {
        minPartInt--;
      }      
      
      String scaleCipher = "";
      while (scaleCipher.length() < scale) {
        scaleCipher += "0";
      }
      
      // Appending scale zeros restores the magnitude, so 13 and 3 become 130 and 30.
      dynamicMax = Integer.parseInt((maxPartInt)+ scaleCipher);
      dynamicMin = Integer.parseInt((minPartInt)+scaleCipher);
      
      if (max < 0) {
        dynamicMax = -dynamicMax; 
        
      }
      
      if (min < 0) {
        dynamicMin = -dynamicMin;
        
      } 

      // The widened span is split into eight steps: 30 to 130 gives 12.5 per step, with ticks 30,
      // 42.5, 55 and so on up to 130.
      bigDelta = dynamicMax -dynamicMin;
      double ode = bigDelta /8d;
      result[0] = dynamicMin;
      result[1] = dynamicMin+ ode;
      result[2] = dynamicMin + 2 * ode; 
      result[3] = dynamicMin + 3 * ode; 
      result[4] = dynamicMin + 4 * ode; 
      result[5] = dynamicMin + 5 * ode; 
      result[6] = dynamicMin + 6 * ode;
      result[7] = dynamicMin + 7 * ode;
      result[8] = dynamicMin + 8 * ode;
      
    } catch (final NumberFormatException nfe) {//Number format exception!
      // Any digit string that fails to parse falls back to the fixed 0, 0.5 and 1 ticks.
      return new double[] {0D, 0.5d, 1d }; 
    }
    return result;
  }

  
}
