/*
 * Formats the same quantities as the feet localizer, but uses yards for accuracy and short
 * distances while altitude stays in feet. It extends Localizer directly, so it keeps its own
 * altitude methods and feet constant. Speed appears as miles per hour or as a UTC-formatted pace
 * per mile, chosen through Localizer's useAltSpeed flag. Speech phrases are fetched from the
 * resources c.
 */
package com.ixvolor.gpslogger.dimension;

import com.ixvolor.gpslogger.R;

import java.util.Date;

public class ImperialYardLocalizer extends Localizer  {
	/**
	 * This is the number of yards in a mile, used as the cut-over for spoken distances and path
	 * scales.
	 */
	private static final int YDMI = 1760;
	public static final float M2FT = 3.28084f;
	private static final float M2MI = 0.00062137115f; 
	public static final float M2YD = 1.0936133f;
	public static final float M2MPH = 2.236936f;
  public double speedToMeterPerSecond(double speed) {
      return speed / M2MPH;
  }

	// altitude

	public String getAltUnit() {
		return "ft";
	}

	// use integer
	public String getAltRawValue(double altitude) {
		String result = Integer.toString((int) (altitude * M2FT));
		return result;
	}

	public double getAltInMeterFromLocalizedValue(double alt) {
		return alt / M2FT;
	}	
	
	public String alt2p(float alt) {
		if (Float.isNaN(alt)) {
			return "?ft";
		}
		return alt2p(alt, false)[0] + "ft";
	}

	public String[] alt2p(float alt, boolean pad) {
		String[] results = new String[2];
		results[1] = "ft";
		if (Float.isNaN(alt)) {
			results[0] = "?";
		} else {
			// Truncates toward zero, so 100.5 m gives "329" feet.
			results[0] = "" + (int) (alt * M2FT);
		}
		return results;

	}

	public double getAltRawValuePreceise(double alt) {
		return alt * M2FT;
	}	
	
	// accuracy
	public String accuracy2p(float accuracy) {
		if (Float.isNaN(accuracy)) {
			return "?yd";
		}
		// Accuracy is reported in yards although altitude uses feet: 10 m is 10.94 yd, truncated
		// to "10yd".
		return (int) (accuracy * M2YD) + "yd";
	}

	// speed
	public String[] speedAlternative2p(double speed, boolean pad) {
		String[] results = new String[2];
		// A zero speed becomes "?" because the pace below divides by it.
		if (Double.isNaN(speed) || (speed == 0)) {
			results[0] = "?";
		} else {
			double mph = speed * M2MPH;
			// The pace in milliseconds per mile is shown as mm:ss, switching to HH:mm:ss at 1 mph
			// or slower, where the pace reaches an hour; 4 m/s prints "06:42".
			Date d = new Date((int) (1000 * 60 * 60 / mph));
			if (mph > 1) {
				results[0] =sdf.format(d);
			} else {
				results[0] = sdf2.format(d);
			}			
		}
		results[1] = "mpm";
		
		return results;
	}

	public String[] speedDefault2p(double speed, boolean pad) {
		String[] results = new String[2];
    if (Double.isNaN(speed)) {
       results[0] = "?";
    } else {
      results[0] = myformatter.value2oneDigit(speed * M2MPH);
    }
    results[1] ="mph";
    return results;
	}
	
  public int getSpeedRawAlternativeValueInMs(double speed) {
    // Speed 0 makes the quotient infinite, and the int cast turns that into Integer.MAX_VALUE.
    int result = (int) (1000 * 60 * 60 / ((speed * M2MPH) ));
    return result;
  }
  
  public double getSpeedRawValuePreceise(double speed) {
    return speed * M2MPH;
  }

	public double getSpeedRawDValue(double speed) {
		// Rounds half up to one decimal for positive speeds: 4 m/s gives 8.9977, then 89, then
		// 8.9.
		int preUsefulValue = (int) ((M2MPH * speed + 0.05d) * 10);
		return preUsefulValue / 10d;
	}

	public String getSpeedRawValue(double speed) {
		return Double.toString(getSpeedRawDValue(speed));
	}

	public String getSpeedUnitInt() {
		return "mph";
	}

	public String getSpeedUnitAlt() {
		return "mpm";
	}

	public String getSpeedUnitIntForSpeech() {
		return c.getString(R.string.speech_imperial_mph);
	}

	public String getSpeedUnitAltForSpeech() {
		return c.getString(R.string.speech_imperial_mpm);
	}

	// distance
  @Override
  public String distance2p(double distance) {
    if (Double.isNaN(distance)) {
      return "?mi";
    }
    double miles = distance * M2MI;
    if (miles < 1) {
      // Yards are rounded half up, so 1000 m (1093.6 yd) is shown as "1094yd".
      int yards = (int) (distance * M2YD + 0.5);
      if (yards < 2500) {
        return yards + "yd";
      } else {
        return myformatter.value2twoDigit(miles)+"mi";
      }
    } else {
      return myformatter.value2twoDigit(miles) + "mi";
    }
  }
	
	public String[] distance2p(double distance_m, boolean pad) {
		String[] results = new String[2];
		if (Double.isNaN(distance_m)) {
			results[0] = "?";
			results[1] = "mi";
		} else {
				double miles = distance_m * M2MI;
				if (miles < 1) {
					int yards = (int) (distance_m * M2YD + 0.5);
					if (yards < (2500)) {
						results[0] = ""+ yards;
						results[1] = "yd";
					} else {
						results[0] = myformatter.value2twoDigit(miles);
						results[1] = "mi";						
					} 
				} else {
					results[0] = myformatter.value2twoDigit(miles);
					results[1] = "mi";;
				}
		}
		return results;
	}

	public String distance2pForPebbles(double distance_m) {
		// Scales meters to miles for a two-digit value, so 1609.344 m gives about 1.00.
		return myformatter.value2twoDigit((distance_m * 0.000621371204033494));
	}
	
	

	/**
	 * distance to speech in locale speeking
	 */
	public String distance2pForSpeech(double distance_m, boolean isRounded) {
		if (Double.isNaN(distance_m)) {
			return "?mi";
		} else {
			double miles = distance_m * M2MI;
			if (miles < 1) {
				// Spoken yards are truncated. Rounding to tens adds 5 first, so 123 becomes 120
				// and 125 becomes 130.
				int yards = (int) (distance_m * M2YD);
				if (yards < YDMI) {
					if (isRounded) {
						yards = (yards + 5) / 10 * 10;
					}

					if (yards == 1) {
						return c
								.getString(R.string.speech_imperial_dist_1y);
					} else {
						return c.getString(
								R.string.speech_imperial_dist_ny, (Integer)yards);
					}
				}
				// convert yd to miles
				return c.getString(
						R.string.speech_imperial_dist_nmiles,
						myformatter.trimDigits(myformatter.value2twoDigit(miles), 2));
			} else {
				String result = myformatter.trimDigits(myformatter.value2twoDigit(miles), 1);
				// The singular phrase is used only when the trimmed text is exactly "1".
				if ("1".equals(result)) {
					return c
							.getString(R.string.speech_imperial_dist_1mile);
				} else {
					return c.getString(
							R.string.speech_imperial_dist_nmiles, result);
				}
			}
		}
	}

	public Localizer.PathScale getPathScale(double distanceInMeter) {
		// Despite its name, this holds yards: 500 m is 546 yd, which getRoundScaleSize turns into
		// a 500 yd bar worth 457 m.
		double meter = distanceInMeter * M2YD;
		if (meter < YDMI) {
			int roundedScaleSizeMeter = getRoundScaleSize((int) meter);
			return new PathScale(roundedScaleSizeMeter,
					(int) ((double) roundedScaleSizeMeter / M2YD), "yd");
		} else {
			// Beyond a mile the bar is sized in whole miles: 10000 m is 6.2 mi, truncated to 6,
			// rounded to 5 mi, or 8046 m.
			int roundedScaleSizeMeter = getRoundScaleSize((int) (meter / YDMI));
			// miles per meter, derived from yards per meter
			return new PathScale(roundedScaleSizeMeter,
					(int) (roundedScaleSizeMeter / 0.000621371174400503), "mi");
		}
	}

}
