/*
 * Formats numbers, coordinates, compass headings and durations into display and speech text, all
 * through one shared instance returned by getInstance. Coordinate output depends on instance state
 * set by setLatLonFormat, so a mode change affects every later caller of lat2p and lon2p. The
 * German-locale flag and a reflective handle to DateUtils.formatDuration are resolved once, when
 * the class loads. durationForSpeech splits a span into hours, minutes and seconds and recurses on
 * the remainder. It falls back to the unit-labelled text of duration2pInt when the reflective
 * lookup or a call fails.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Presentation formatting helpers class.
 *
 */
public class Formatter {
  private static final String LOG_TAG = "Formatter";
  private static Formatter instance = null;

  /**
   * A public, mutable formatter shared through the single instance; its pattern produces
   * file-name-friendly stamps such as 2000-01-31_13-05-09.
   */
  public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
  private DecimalFormat df = null;

  private boolean rawMode = false;
  private boolean nauticMode = false;

  /**
   * Computed once at class load, so a locale change while running is not seen; any language code
   * containing "de" sets it.
   */
  private static boolean isGermanLocale = false;
  private static Method formatDuration = null;
  static {
    try {
      // Looked up reflectively; any failure leaves the handle null, and durationForSpeech then
      // uses the non-speech fallback.
      formatDuration = Class.forName("android.text.format.DateUtils").getMethod("formatDuration", new Class[]{long.class});
    } catch (Exception e) {
    }
    isGermanLocale = Locale.getDefault().getLanguage().toLowerCase().indexOf("de") > -1;
  }

  public static final long ONE_SECOND_IN_MILLIS = 1000;
  public static final long ONE_MINUTE_IN_MILLIS = ONE_SECOND_IN_MILLIS * 60;
  public static final long ONE_HOUR_IN_MILLIS = ONE_MINUTE_IN_MILLIS * 60;

  /**
   * Created lazily on the first call and then shared, so the rawMode and nauticMode state belongs
   * to all callers.
   */
  public static Formatter getInstance() {
    if (instance == null) instance = new Formatter();
    return instance;
  }

  /**
   * Cuts, never rounds, the fraction to at most digits places and drops the dot when only zeros
   * remain: "12.3456" with 2 gives "12.34", "5.000" with 2 gives "5". A digits value of 0 or less
   * removes the fraction, and a string without a dot is returned unchanged.
   */
  public String trimDigits(String sVal, int digits) {
    int dotPos = sVal.indexOf(".");
    if (dotPos > -1) {
      if (digits > 0) {
        sVal = sVal.substring(0, Math.min(dotPos + digits + 1, sVal.length()));
        if (sVal.substring(dotPos + 1).matches("0+")) sVal = sVal.substring(0, dotPos); 
      }
      else sVal = sVal.substring(0, dotPos);
    }
    return sVal;
  }

  public String value2twoDigit(double value) {
    // Adds half a unit, then truncates through an int cast: 3.14159 gives 314.659, then 314, then
    // "3.14". Double-to-string drops trailing zeros, so 2.5 prints "2.5". Truncation toward zero
    // means negative inputs round differently from positive ones.
    return "" + ((int)((value + 0.005) * 100)) / 100d;
  }

  public String value2oneDigit(double value) {
    return "" + ((int)((value + 0.05) * 10)) / 10d;
  }

  public String value2twoDigit(float value) {
    return "" + ((int)((value + 0.005) * 100)) / 100d;
  }

  public String value2oneDigit(float value) {
    return "" + ((int)((value + 0.05) * 10)) / 10d;
  }

  public String roundedValueTwoDigits(double value) {
    // Built lazily on first use. US symbols keep '.' as the decimal separator whatever the default
    // locale is, and "##.##" prints no trailing zeros.
    if (df == null) {
      df = new DecimalFormat("##.##");  //decimal formatter
      df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
    }
    return df.format(value);
  }

  /**
   * Formatter for longitude value from degree to DDD/MM/SS.SS format (with spaces)
   */
  public String lon2p(double longitude, boolean expandUnits, boolean zeroPad) {
    return deg2p(longitude, 'E', 'W', expandUnits, zeroPad);
  }

  /**
   * Formatter for latitude value from degree to DDD/MM/SS.SS format (with spaces)
   */
  public String lat2p(double latitude, boolean expandUnits, boolean zeroPad) {
    return deg2p(latitude, 'N', 'S', expandUnits, zeroPad);
  }

  /**
   * Mode 5 gives the plain signed decimal value and mode 1 gives degrees with decimal minutes;
   * every other value gives degrees, minutes and seconds.
   */
  public void setLatLonFormat(int mode) {
    if (mode == 5) {
      rawMode = true;
      nauticMode = false;
    } else if (mode == 1) {
      rawMode = false;
      nauticMode = true;
    } else {
      rawMode = false;
      nauticMode = false;
    }
  }

  /**
   * Formatter for a degree value to DDD/MM/SS.SS format (with spaces)
   */
  private String deg2p(double value, char plusChar, char minusChar, boolean expandUnits, boolean zeroPad) {
    // NaN gives "-NO DATA-". Raw mode returns the signed value with no hemisphere letter.
    if (Double.isNaN(value)) return "-NO DATA-";
    if (rawMode) {
      return Double.toString(value);
    }
    boolean negative = false;
    // The sign is removed here and shown only as minusChar at the end.
    if (value < 0) {negative = true; value = -value;}
    StringBuffer sb = new StringBuffer();
    int maxSec = 60;
    // In nautical mode the two-digit groups s and ss together hold four decimal places of minutes.
    // 48.1234 gives 28874040 hundredths, so d=48, m=7, s=40 and ss=40, printed as 48°07.4040'
    // followed by the letter.
    if (nauticMode) maxSec = 100;
    // The value is rounded to the hundredths shown first, so that they carry into the seconds,
    // minutes and degrees: 8.6 gives 08°36'00.00". Example: 48.1234 gives d=48, m=7, s=24 and
    // ss=24, printed as 48°07'24.24" followed by the letter.
    long hundredths = Math.round(value * 60 * maxSec * 100);
    int d = (int)(hundredths / (60L * maxSec * 100));
    int m = (int)(hundredths / (maxSec * 100) % 60);
    int s = (int)(hundredths / 100 % maxSec);
    int ss = (int)(hundredths % 100);
    // zeroPad true pads single digits with a non-breaking space; false pads them with "0".
    if (zeroPad) sb.append(to2DigitText(d));
    else sb.append(to2DigitNum(d));
    if (expandUnits) sb.append("Deg.");
    else sb.append("°");
    if (zeroPad) sb.append(to2DigitText(m));
    else sb.append(to2DigitNum(m));
    if (nauticMode) sb.append("."); else sb.append('\'');
    if (zeroPad) sb.append(to2DigitText(s));
    else sb.append(to2DigitNum(s));
    if (!nauticMode) sb.append('.');
    if (ss < 10) {
      sb.append("0");
    }
    sb.append(ss);
    if (nauticMode) sb.append("'\u00A0"); else sb.append("\"\u00A0");

    if (negative) sb.append(minusChar);
    else sb.append(plusChar);

    return sb.toString();
  }

  private String to2DigitText(int num) {
    if (num < 10) {
      return "\u00A0" + num;
    }
    return Integer.toString(num);
  }

  private String to2DigitNum(long num) {
    if (num < 10) {
      return "0" + (int)num;
    }
    return Integer.toString((int)num);
  }

  private String to2DigitNum(int num) {
    if (num < 10) {
      return "0" + num;
    }
    return Integer.toString(num);
  }

  /**
   * Formatter for direction value from degree to int + '°' format 
   */
  public String heading2p(float heading) {
    if (Float.isNaN(heading)) return "???°";
    // Rounds by adding 0.5 and truncating, so 359.6 gives "360°" and is not wrapped to 0.
    return ((int)(heading+0.5)) + "°";
  }

  /**
   * Formatter for direction value from degree to NE/E etc. format
   */
  public String heading2NESWp(float heading) {
    if (Float.isNaN(heading)) return "??";
    // Cuts the heading to one decimal place after adding 0.05, so 22.46 becomes 22.5. Only values
    // exactly on a x.5 boundary get the three-letter names, such as "NNE"; everything between two
    // boundaries gets a one- or two-letter name.
    double v = ((int)((heading + 0.05) * 10.0)) / 10f;
    String nesw = "??";
    if (v > 337.5 || v < 22.5) nesw = "N";
    else if (v == 22.5) nesw = "NNE";
    else if (v < 67.5) nesw = "NE";
    else if (v == 67.5) nesw = "ENE";
    else if (v < 112.5) nesw = "E";
    else if (v == 112.5) nesw = "ESE";
    else if (v < 157.5) nesw = "SE";
    else if (v == 157.5) nesw = "SSE";
    else if (v < 202.5) nesw = "S";
    else if (v == 202.5) nesw = "SSW";
    else if (v < 247.5) nesw = "SW";
    else if (v == 247.5) nesw = "WSW";
    else if (v < 292.5) nesw = "W";
    else if (v == 292.5) nesw = "WNW";
    else if (v < 337.5) nesw = "NW";
    else nesw = "NNW";
    // In German "O" stands for east, so "ENE" becomes "ONO".
    if (isGermanLocale) nesw = nesw.replace('E', 'O');
    return nesw;
  }

  //--------------------------------- Time span formatter ------------------------------
  /**
   * Formats input ms time span to DD days HH:MM:SS format
   */
  public String duration2p(long dur) {
    return duration2pInt(dur, false, false);
  }

  /**
   * Formats input ms time span with unit labels (days, h, min, sec)
   */
  public String duration2pShortWithUnit(long dur) {
    return duration2pInt(dur, true, true);
  }

  public String durationForSpeech(long dur, Context cx) {
    // Hours are truncated and minutes rounded to the nearest half second, and the rest is passed
    // on recursively. For example, 3725000 ms gives 1 hour, then 125000 ms gives 2 minutes, then
    // 5000 ms gives 5 seconds, and the three parts are joined by spaces. A remainder under 500 ms,
    // or a negative one left after minutes round up, gives "".
    if (formatDuration != null) try {
      if (dur >= ONE_HOUR_IN_MILLIS) {
        int timeunit = (int)(dur / ONE_HOUR_IN_MILLIS);
        if (timeunit < 1) timeunit = 1;
        long span = timeunit * ONE_HOUR_IN_MILLIS;
        if (span < ONE_HOUR_IN_MILLIS) span = ONE_HOUR_IN_MILLIS;
        String timeframe = null;
        if (isGermanLocale) timeframe = formatDurationDEOnly(span, cx).toString();
        else timeframe = (String)formatDuration.invoke(null, span).toString();
        return timeframe + " " + durationForSpeech(dur - span, cx);
      }
      if (dur >= ONE_MINUTE_IN_MILLIS) {
        int timeunit = (int)((dur + (ONE_SECOND_IN_MILLIS / 2)) / ONE_MINUTE_IN_MILLIS);
        if (timeunit < 1) timeunit = 1;
        long span = timeunit * ONE_MINUTE_IN_MILLIS;
        if (span < ONE_MINUTE_IN_MILLIS) span = ONE_MINUTE_IN_MILLIS;
        String timeframe = null;
        if (isGermanLocale) timeframe = formatDurationDEOnly(span, cx).toString();
        else timeframe = (String)formatDuration.invoke(null, span).toString();
        return timeframe + " " + durationForSpeech(dur - span, cx);
      }
      int ss = (int)((dur + (ONE_SECOND_IN_MILLIS / 2)) / ONE_SECOND_IN_MILLIS);
      if (ss > 0) {
        if (isGermanLocale) return formatDurationDEOnly(ss*ONE_SECOND_IN_MILLIS, cx).toString();
        return (String)formatDuration.invoke(null, ss*ONE_SECOND_IN_MILLIS).toString(); 
      }
      return "";
    } catch (Exception e) {
      Log.d(LOG_TAG, "", e);
    }
    return duration2pShortWithUnit(dur);
  }

  /**
   * Rounds to the nearest single largest unit and picks the plural resource for that count: 90000
   * ms gives 2 minutes.
   */
  public CharSequence formatDurationDEOnly(long duration, Context cx) {
    CharSequence result = "";
    if (duration >= ONE_HOUR_IN_MILLIS) {
      int timeunit = (int)((duration + (ONE_HOUR_IN_MILLIS / 2)) / ONE_HOUR_IN_MILLIS);
      result = cx.getResources().getQuantityString(R.plurals.speech_duration_hours, timeunit, timeunit);
    } else if (duration >= ONE_MINUTE_IN_MILLIS) {
      int timeunit = (int)((duration + (ONE_MINUTE_IN_MILLIS / 2)) / ONE_MINUTE_IN_MILLIS);
      result = cx.getResources().getQuantityString(R.plurals.speech_duration_minutes, timeunit, timeunit);
    } else {
      int timeunit = (int)((duration + (ONE_SECOND_IN_MILLIS / 2)) / ONE_SECOND_IN_MILLIS);
      result = cx.getResources().getQuantityString(R.plurals.speech_duration_seconds, timeunit, timeunit);
    }
    return result;
  }

  public String duration2pInt(long dur, boolean truncAndHideSeconds, boolean majorUnits) {
    // A negative span gives a marked zero.
    if (dur < 0) return "00:00*";
    // Convert millisecond to second with rounding
    int sec = (int)((dur + 500) / 1000);
    if (sec < 60) {
      if (majorUnits) return "00:" + to2DigitNum(sec);
      return "00:" + to2DigitNum(sec);
    }
    if (sec < 3600) {
      int h = sec / 60;
      sec -= h*60;
      if (majorUnits) return to2DigitNum(h) + "min " + to2DigitNum(sec) + "sec";
      return to2DigitNum(h) + ":" + to2DigitNum(sec);
    }
    // For 3725400 ms, sec=3725, giving d=1, h=2 and sec=5, so "1:02:05" is printed, or "1h 02min
    // 05sec" with majorUnits.
    if (sec < 86400) {
      int d = sec / 3600;
      sec -= d*3600;
      int h = sec / 60;
      sec -= h*60;
      if (majorUnits) return d + "h " + to2DigitNum(h) + "min " + to2DigitNum(sec) + "sec";
      return d + ":" + to2DigitNum(h) + ":" + to2DigitNum(sec);
    }
    // For 90061000 ms this gives 1 day, 1 hour, 1 minute and 1 second. Seconds appear only for
    // exactly one day, and truncAndHideSeconds matters only beyond three days.
    int d = sec / 86400;
    sec -= d*86400;
    int h = sec / 3600;
    sec -= h*3600;
    int m = sec / 60;
    sec -= m*60;
    if (d == 1) {
      if (majorUnits) return "1 day " + h + "h " + to2DigitNum(m) + "min " + to2DigitNum(sec) + "sec";
      return "1 day " + h + ":" + to2DigitNum(m) + ":" + to2DigitNum(sec);
    }
    if (truncAndHideSeconds && d > 3) return d + " days ";
    if (majorUnits) return d + " days " + h + "h " + to2DigitNum(m) + "min ";
    return d + " days " + h + ":" + to2DigitNum(m);
  }
}
