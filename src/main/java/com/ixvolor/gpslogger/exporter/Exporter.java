/*
 * Maps each export request to a target file and a format writer, and holds helpers for XML
 * escaping, UTC time stamps and number formatting that the writers call. Each public export method
 * passes a numeric format code to exportInt. exportInt asks IOUtils for a file named after the
 * path plus a format suffix, opens a stream, runs the matching exporter, flushes the stream and
 * returns the file. Failures are logged and turned into a null result rather than thrown. The time
 * helpers share one static Calendar, one formatter and a time zone that is read at class load.
 */
package com.ixvolor.gpslogger.exporter;

import android.util.Log;

import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Exporter {
    private static IOUtils iou = IOUtils.getInstance();
    /**
     * Formats in the JVM default zone and prints no zone suffix, so callers append Z themselves.
     */
    private static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    /**
     * Read once when the class loads, so a later change of the default zone is not seen here.
     */
    private static TimeZone localTimeZone = TimeZone.getDefault();

    /**
     * flag carries wpsAsHtml for KML and GPX, and customFields for CSV.
     */
    public static File exportKML(Path path, boolean wpsAsHtml, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            return exportInt(path, 0, wpsAsHtml, progressCallback, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportGPX1doZero(Path path, boolean wpsAsHtml, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            // The preference chooses code 1, which writes name.gpx, or code 2, which writes
            // name_nowps.gpx. Both pass wpsAsHtml through.
            if (Preferences.getInstance().getBoolean(R.string.PKEY_GPXEXPORTWITHWPS, R.string.DVAL_GPXEXPORTWITHWPS)) {
                return exportInt(path, 1, wpsAsHtml, progressCallback, false);
            } else {
                return exportInt(path, 2, wpsAsHtml, progressCallback, false);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportCSV(Path path, boolean customFields, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            return exportInt(path, 3, customFields, progressCallback, false);
        } catch (Exception e) {
            return null;
        }
    }
    public static File exportJSON(Path path, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            return exportInt(path, 4, false, progressCallback, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportFugawi(Path path) {
        try {
            return exportInt(path, 5, false, null, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportFIT(Path path, PathManagerActivity.AbstractExportWorker progressCallback, boolean bellEnabled) {
        try {
            return exportInt(path, 6, false, progressCallback, bellEnabled);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Code 10 writes name_brvr.gpx through exportBRVR. The true bell flag is passed along, but
     * only case 6 reads it.
     */
    public static File exportGPXBRVR4Strava(Path path, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            return exportInt(path, 10, false, progressCallback, true, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * filePath is handed to the GPX 1.1 exporter unchanged.
     */
    public static File exportGPXGenLocations(Path path, PathManagerActivity.AbstractExportWorker progressCallback, String filePath) {
        try {
            return exportInt(path, 7, false, progressCallback, false, filePath);
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportGPXGenLocationsFixedInterval(Path path, PathManagerActivity.AbstractExportWorker progressCallback, String filePath) {
        try {
            return exportInt(path, 8, false, progressCallback, false, filePath);
        } catch (Exception e) {
            return null;
        }
    }

    public static File exportUUIDCSV(Path path, PathManagerActivity.AbstractExportWorker progressCallback) {
        try {
            return exportInt(path, 9, false, progressCallback, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overload for the formats that need no extra file path.
     */
    private static File exportInt(Path path, int format, boolean flag, PathManagerActivity.AbstractExportWorker progressCallback, boolean bellFlag) throws IOException {
        return exportInt(path, format, flag, progressCallback, bellFlag, null);
    }

    /**
     * Codes and their files: 0 name.kml, 1 name.gpx, 2 name_nowps.gpx, 3 name.csv, 4 name.json, 6
     * name.fit, 7 name_all.gpx, 8 name_fixedInterval.gpx, 9 name_uuid0x.csv and 10 name_brvr.gpx.
     * Any other code yields null.
     */
    private static File exportInt(Path path, int format, boolean flag, PathManagerActivity.AbstractExportWorker progressCallback, boolean bellFlag, String filePath) throws IOException {
        File exportFile = null;
        File f;
        FileOutputStream fos = null;
        File result = null;
        try {
            switch (format) {
                case 0:
                    // A null file from getExportFile skips the export, and the method then returns
                    // null.
                    f = exportFile = iou.getExportFile(path.getName() + ".kml");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        // Export
                        KmlPathExporter exp = new KmlPathExporter(flag);
                        exp.export(path, progressCallback, fos);
                    }
                    break;
                case 6:
                    f = exportFile = iou.getExportFile(path.getName() + ".fit");
                    if (f != null) {
                        // The FIT exporter is given the File itself instead of a stream, so fos
                        // stays null for this case.
                        FitExporter exp = new FitExporter(bellFlag);
                        exp.export(path, progressCallback, f);
                    }
                    break;
                case 10:
                    f = exportFile = iou.getExportFile(path.getName() + "_brvr.gpx");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        Gpx1dot1Exporter exp = new Gpx1dot1Exporter();
                        exp.exportBRVR(path, progressCallback, fos);
                    }
                    break;
                case 7:
                    f = exportFile = iou.getExportFile(path.getName() + "_all" + ".gpx");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        Gpx1dot1Exporter exp = new Gpx1dot1Exporter();
                        exp.export(path, progressCallback, fos, filePath, true);
                    }
                    break;

                case 8: {
                    f = exportFile = iou.getExportFile(path.getName() + "_fixedInterval" + ".gpx");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        int seconds = Preferences.getInstance().getInt(R.string.PKEY_GPXEXPORTFIXEDINTERVAL, R.string.DVAL_GPXEXPORTFIXEDINTERVAL);
                        // The path is first regrouped into events averaged over each interval of
                        // the configured number of seconds, and that new path is what gets
                        // written.
                        Path pathToExport = path.getAllEventsGroupedAndAvgByIntervalPath(seconds);
                        Gpx1dot1Exporter exp = new Gpx1dot1Exporter();
                        exp.export(pathToExport, progressCallback, fos, filePath, false);
                    }
                    break;
                }

                case 1:
                    f = exportFile = iou.getExportFile(path.getName() + ".gpx");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        Gpx1dot0Exporter exp = new Gpx1dot0Exporter(false, flag);
                        exp.export(path, progressCallback, fos);
                    }
                    break;

                case 2:
                    f = exportFile = iou.getExportFile(path.getName() + "_nowps.gpx");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        Gpx1dot0Exporter exp = new Gpx1dot0Exporter(true, flag);
                        exp.export(path, progressCallback, fos);
                    }
                    break;

                case 4:
                    f = exportFile = iou.getExportFile(path.getName() + ".json");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        JsonExporter exp = new JsonExporter();
                        exp.export(path, progressCallback, fos);
                    }
                    break;

                case 9:
                    f = exportFile = iou.getExportFile(path.getName() + "_uuid0x" + ".csv");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        CsvUuidPathExporter exp = new CsvUuidPathExporter();
                        exp.export(path, progressCallback, fos);
                    }
                    break;

                case 3:
                    f = exportFile = iou.getExportFile(path.getName() + ".csv");
                    if (f != null) {
                        fos = IOUtils.getFOS(f);
                        // Concept2 paths use their own CSV layout. All other paths use
                        // CsvPathExporter with the customFields flag.
                        if (path.isConcept2()) {
                            CsvConcept2PathExporter exp = new CsvConcept2PathExporter();
                            exp.export(path, progressCallback, fos);
                        } else {
                            CsvPathExporter exp = new CsvPathExporter(flag);
                            exp.export(path, progressCallback, fos);
                        }
                    }
                    break;

                default:
                    exportFile = null;
                    fos = null;
                    break;
            }
            // The file is returned only when a stream was opened, or for FIT, which opens none. An
            // unknown code reaches this point with both values null and returns null.
            if (fos != null && exportFile != null) {
                fos.flush();
                result = exportFile;
            } else if (format == 6 && exportFile != null) {
                // FIT format writes its file itself, no stream to flush
                result = exportFile;
            }
        } catch (Exception ex) {
            // An exception from any exporter is logged and swallowed. Since result is assigned
            // last in the try block, the method then returns null.
            Log.d("EXPORT", "" + ex.getMessage(), ex);
        } finally {
            // Every stream opened above is closed here, even after an exception, and errors from
            // closing are ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
        return result;
    }

    // Escape string for xml usage (used for element content and
    // attribute contents)
    // Takes into account the special characters & > <
    public static String escape(String in) {
        // Only <, > and & are replaced, so "a<b & c" becomes "a&lt;b &amp; c" and quotes pass
        // through unchanged. The +4 only sizes the initial buffer.
        StringBuffer sb = new StringBuffer(in.length() + 4);
        char[] daten = in.toCharArray();
        for (int i = 0; i < daten.length; i++) {
            char c = daten[i];
            switch (c) {
                case '<':
                    sb.append("&lt;");break;
                case '>':
                    sb.append("&gt;");break;
                case '&':
                    sb.append("&amp;");break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Shared by timestampDateInUTC and getTimeZoneOffset, and each call overwrites its time.
     */
    private static final Calendar cal = Calendar.getInstance();

    /**
     * Example in a UTC+2 zone: for an instant at 10:00 UTC the offset is 7200000, the shifted
     * instant is 08:00 UTC, and formatting that in the local zone prints "T10:00:00.000Z".
     */
    public static String timestampDateInUTC(long timestamp) {
        Date d = new Date(timestamp);
        cal.setTime(d);
        // getOffset takes the local calendar fields and the milliseconds of the day, so the offset
        // includes daylight time at that moment.
        int offset = localTimeZone.getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
                cal.get(Calendar.HOUR_OF_DAY) * 3600000 + cal.get(Calendar.MINUTE) * 60000
                        + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND));
        long utcTime = timestamp - offset;
        // The shifted instant is formatted in the default zone, which yields the UTC wall-clock
        // digits.
        return xmlDateFormat.format(new Date(utcTime)) + "Z";
    }

    /**
     * Returns the default zone's offset in milliseconds for the moment d, including daylight time;
     * for example 3600000 for UTC+1.
     */
    public static long getTimeZoneOffset(Date d) {
        cal.setTime(d);
        int offset = localTimeZone.getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
                cal.get(Calendar.HOUR_OF_DAY) * 3600000 + cal.get(Calendar.MINUTE) * 60000
                        + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND));
        return offset;
    }

    /**
     * Unlike timestampDateInUTC, this applies no shift: d is printed in the default zone and Z is
     * appended.
     */
    public static String timestampDate(Date d) {
        return xmlDateFormat.format(d) + "Z";
    }

    /**
     * With digits 0 only the small-number handling applies, so 0.0001 gives "0.0001" instead of
     * "1.0E-4".
     */
    public static String asSimpleStringVal(double val) {
        return asGpxVal(val, 0);
    }

    public static String asGpxVal(double val, int digits) {
        if (Double.isNaN(val)) return "";

        // Need to catch values bigger then 0 and smaller then 1 --> LEADING zero
        // {+/-} 0,xyz <--> {+/-}0.xyz
        if (val < 0 && digits > 0) digits++;
        boolean small_number_gt_0 = false;
        boolean small_number_lt_0 = false;
        // Values strictly between -1 and 1, other than 0, are shifted by ±1 so that
        // Double.toString prints plain digits instead of exponent form, and the leading digit is
        // then swapped back. For example 0.0001 becomes 1.0001 and then "0.0001", and -0.0005
        // becomes -1.0005 and then "-0.0005".
        if (val < 1 && val > 0) {
            val += 1;
            small_number_gt_0 = true;
        } else if (val < 0 && val > -1) {
            val += -1;
            small_number_lt_0 = true;
        }

        StringBuilder result = new StringBuilder(String.valueOf(val));
        if (small_number_gt_0) {
            result = new StringBuilder("0" + result.substring(1, result.length()));
        } else if (small_number_lt_0) {
            result = new StringBuilder("-0" + result.substring(2, result.length()));
        }

        // digits counts the dot as well. For 1.5 with digits 3, prevalues is "1" and ".5" is
        // padded to ".500" and then cut to ".50", giving "1.50". The fraction is cut, not rounded,
        // so 1.239 gives "1.23".
        if (digits > 0) {
            int dotPos = result.indexOf(".");
            String prevalues = result.substring(0, dotPos);
            String preparevalues = result.substring(dotPos);
            while (preparevalues.length() <= digits) {
                preparevalues += "0";
            }
            if (preparevalues.length() > digits) preparevalues = preparevalues.substring(0, digits);
            result = new StringBuilder(prevalues + preparevalues);
        }

        return result.toString();
    }
}
