/*
 * Formats speeds, distances and path scales in US units for display and speech. Speed appears
 * either as miles per hour or as a pace of time per mile; short distances appear as whole feet and
 * longer ones as miles. Altitude and accuracy come from FeetBasedLocalizer, and Localizer's
 * useAltSpeed flag decides which speed form speed2p and getSpeedValue reach. Speech phrases are
 * fetched from the resources c with the count substituted.
 */
package com.ixvolor.gpslogger.dimension;

import com.ixvolor.gpslogger.R;

import java.util.Date;

public class ImperialFeetLocalizer extends FeetBasedLocalizer {

	private static final int FTMI = 5280;
	public static final float M2MPH = 2.2369363f;
	protected static final float M2MI = 0.0006213712f;   
	
	public double speedToMeterPerSecond(double speed) {
	    return speed / M2MPH;
	}	


	// speed
	public String[] speedAlternative2p(double speed, boolean pad) {
		String[] results = new String[2];
		// A zero speed is turned into "?" because the pace below divides by it.
		if (Double.isNaN(speed) || (speed == 0)) {
			results[0] = "?";
		} else {
			double mph = speed * M2MPH;
			// Milliseconds per mile are wrapped in a Date and printed by the UTC formatters: 4 m/s
			// is 8.95 mph, or about 402,000 ms, shown as "06:42". At 1 mph or slower the pace
			// reaches an hour, so the hour-bearing format is used.
			Date d = new Date((int) (1000 * 60 * 60 / mph));
			if (mph > 1) {
			  results[0] = sdf.format(d);    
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
		   results[0] = myformatter.value2oneDigit((speed * M2MPH));
		 }
		 results[1] = "mph";
     return results;
	}

	public int getSpeedRawAlternativeValueInMs(double speed) {
	  // There is no zero check here, so speed 0 gives an infinite quotient that the int cast turns
	  // into Integer.MAX_VALUE.
	  int result = (int) (1000 * 60 * 60 / ((speed * M2MPH) ));
	  return result;
	}
	
  public double getSpeedRawValuePreceise(double speed) {
    return speed * M2MPH;
  }

  public double getSpeedRawDValue(double speed) {
    // Adding 0.05 and truncating tenths rounds positive speeds half up: 4 m/s gives 8.9977, then
    // 89, then 8.9.
    int preUsefulValue = (int) ((M2MPH * speed + 0.05d) * 10);
    return preUsefulValue/10d;
  }  	
	
	public String getSpeedRawValue(double speed) {
		return Double.toString(getSpeedRawDValue(speed));
	}	

	@Override
	public String getSpeedUnitInt() {
		return "mph";
	}

	@Override
	public String getSpeedUnitAlt() {
		return "mpm";
	}

	public String getSpeedUnitIntForSpeech() {
		return c.getString(R.string.speech_imperial_mph);
	}

	@Override
	public String getSpeedUnitAltForSpeech() {
		return c.getString(R.string.speech_imperial_mpm);
	}

	    @Override
    public String distance2p(double distance) {
        if (Double.isNaN(distance)) {
            return "?mi";
        }
        double miles = distance * M2MI;
        // Under a mile, results below 2500 ft show as rounded feet and the rest as miles, so 1000
        // m (3281 ft) takes the mile branch with 0.621 mi.
        if (miles < 1) {
            int feet = (int) (distance * M2FT + 0.5);
            if (feet < 2500) {
                return feet + "ft";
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
				int feet = (int) (distance_m * M2FT + 0.5);
				if (feet < (2500)) {
					results[0] = ""+ feet;
					results[1] = "ft";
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

	/**
	 * distance2p for speech
	 * 
	 * @param distance_m
	 *            in meter
	 * @param isRounded
	 *            rounds feet to a multiple of ten
	 */
	public String distance2pForSpeech(double distance_m, boolean isRounded) {
		if (Double.isNaN(distance_m)) {
			return "?mi";
		} else {
			double miles = distance_m * M2MI;
			if (miles < 1) {
				// Spoken feet are truncated, unlike the rounded display value. Rounding to tens
				// adds 5 first, so 123 becomes 120 and 125 becomes 130.
				int feet = (int) (distance_m * M2FT);
				if (feet < FTMI) {
					if (isRounded) {
						feet = (feet + 5) / 10 * 10;
					}

					if (feet == 1) {
						return c
								.getString(R.string.speech_imperial_dist_1f);
					} else {
						return c.getString(
								R.string.speech_imperial_dist_nf, (Integer)feet);
					}
				}
				// convert ft to miles
				return c.getString(
						R.string.speech_imperial_dist_nmiles,
						myformatter.trimDigits(myformatter.value2twoDigit(miles), 2));
			} else {
				String result = myformatter.trimDigits(myformatter.value2twoDigit(miles), 1);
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
		// Despite its name, this holds feet: 500 m is 1640 ft, which getRoundScaleSize turns into
		// a 1000 ft bar worth 304 m.
		double meter = distanceInMeter * M2FT;
		if (meter < FTMI) {
			int roundedScaleSizeMeter = getRoundScaleSize((int) meter);
			return new PathScale(roundedScaleSizeMeter,
					(int) ((double) roundedScaleSizeMeter / M2FT), "ft");
		} else {
			// Beyond a mile the bar is sized in whole miles and converted back to meters: 10000 m
			// is 6.2 mi, truncated to 6, rounded to 5 mi, or 8046 m.
			int roundedScaleSizeMeter = getRoundScaleSize((int) (meter / FTMI));
			// miles per meter, derived from feet per meter
			return new PathScale(roundedScaleSizeMeter,
					(int) (roundedScaleSizeMeter / 0.00062137119697802), "mi");
		}
	}
}
