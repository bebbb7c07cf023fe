/*
 * Writes a recorded path as GPX 1.1 XML through an ExportWriter, building the document by
 * appending literal tags in order. The main export method takes either plain locations or events
 * with calculated locations from the Path. It writes a metadata block with name, description,
 * start time and bounds, then walks the collection once, emitting track points with optional
 * elevation, name, satellite count, accuracy and TrackPointExtension values for speed, course,
 * heart rate and cadence. A manual pause closes the current trk and opens a new one, while an
 * auto-pause stays in the same segment. The two short export overloads only fix the creator string
 * and the option flags, and basicExportDoNotCloseOutputStream and writeDebugFile are reduced
 * variants of the same point loop.
 */
package com.ixvolor.gpslogger.exporter;

import android.content.Context;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordCollection;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class to export paths and logs as gpx 1.1, optionally with the garmin TrackPointExtension
 * (speed, course, heart rate, cadence).
 */
public class Gpx1dot1Exporter {

    private Context mContext = null;

    public Gpx1dot1Exporter() {
        mContext = BaseApp.getAppContext();
    }

    /**
     * For debugging only
     */
    public static void writeDebugFile(ArrayList<NormalizedLocation> geoPath, long ts) {
        // An empty list creates no file; otherwise every call writes a new file in the export root
        // named after the current epoch milliseconds, and any exception, including an I/O failure,
        // is swallowed.
        if (geoPath.size() > 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            ExportWriter w = null;
            try {
                File file = new File(IOUtils.getInstance().getExportRootDir(), System.currentTimeMillis() + ".gpx");
                file.createNewFile();
                w = new ExportWriter(IOUtils.getFOS(file));
                w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                w.append("<gpx version=\"1.1\" creator=\"GPSLogger II\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www8.garmin.com/xmlschemas/GpxExtensions/v3 http://www8.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www8.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd\" xmlns:gxt=\"http://www8.garmin.com/xmlschemas/TrackPointExtension/v2\">\n");
                w.append("<trk>\n");
                // All points go into one fixed-name track with a single segment; ts feeds only the
                // description, while each point carries its own timestamp.
                w.append("<name>XXXL</name>\n");
                w.append("<desc>");
                w.append("Time: " + Exporter.timestampDateInUTC(ts));
                w.append("</desc>\n");
                w.append("<number>1</number>\n");
                w.append("<trkseg>\n");
                for (NormalizedLocation loc : geoPath) {
                    w.append("<trkpt lat=\"");
                    w.append(Exporter.asGpxVal(loc.lat, 10));
                    w.append("\" lon=\"");
                    w.append(Exporter.asGpxVal(loc.lon, 10));
                    w.append("\">");

                    w.append("<time>");
                    w.append(Exporter.timestampDateInUTC(loc.tStamp));
                    w.append("</time>");

                    // Points with an unknown (NaN) altitude are written without an ele element.
                    double a = loc.getAlt();
                    if (!Double.isNaN(a)) {
                        w.append("<ele>");
                        // Elevation is rounded up to two decimals, e.g. 12.341 becomes 12.35 and
                        // -3.456 becomes -3.45; the comma replacement keeps a decimal point for
                        // locales whose DecimalFormat uses a comma.
                        w.append(df.format(a).replace(',', '.'));
                        w.append("</ele>");
                    }
                    w.append("</trkpt>\n");
                }
                w.append("</trkseg>\n");
                w.append("</trk>\n</gpx>");
                w.close();
            } catch (Throwable t) {
                //ignore
            }
        }
    }

    /**
     * Convenience overload with a fixed creator string: each of the eight per-field switches is
     * read from Preferences, with its default resource used when no value is stored.
     */
    public ExportWriter export(Path p, PathManagerActivity.AbstractExportWorker exportWorker, OutputStream out, String description, boolean useCalculatedGPSData) {
        Preferences prefs = Preferences.getInstance();
        return export("GPSLogger II", p, exportWorker, out, description, useCalculatedGPSData,
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_ALT, R.string.DVAL_GPXEXPORT_ALT),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_NAME, R.string.DVAL_GPXEXPORT_NAME),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_SPEED, R.string.DVAL_GPXEXPORT_SPEED),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_HEAD, R.string.DVAL_GPXEXPORT_HEAD),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_SATS, R.string.DVAL_GPXEXPORT_SATS),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_ACCU, R.string.DVAL_GPXEXPORT_ACCU),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_HR, R.string.DVAL_GPXEXPORT_HR),
                prefs.getBoolean(R.string.PKEY_GPXEXPORT_CAD, R.string.DVAL_GPXEXPORT_CAD)
        );
    }


    /**
     * Fixed export profile: raw locations only, with elevation and course written and no names,
     * speed, satellites, accuracy, heart rate or cadence, under a fixed creator and description.
     */
    public ExportWriter exportBRVR(Path p, PathManagerActivity.AbstractExportWorker exportWorker, OutputStream out) {
        return export("BigRingVR https://www.bigringvr.com", p, exportWorker, out,
                "upload by GPSLogger II",
                false /*use calculated gps data*/,
                true /*alt*/,
                false /*name*/,
                false /*speed*/,
                true /*heading*/,
                false /*sats*/,
                false /*accuracy*/,
                false /*hr*/,
                false /*cad*/);
    }

    /**
     * Exports the given path as gpx 1.1
     *
     * @param p                    The path to export
     * @param exportWorker         Optional Worker (in a background thread, like e.g. ProgressDialog) to report progress and cancel the operation, or null
     * @param out                  The OutPutStream to write to
     * @param useCalculatedGPSData Use all events with a calculated location instead of the plain locations
     * @param includeALT           EXPORT ELEVATION
     * @param includeName          EXPORT internal name (not #)
     * @param includeSpeed         EXPORT SPEED
     * @param includeHeading       EXPORT HEADING
     * @param includeSats          EXPORT # SATS
     * @param includeAccu          EXPORT ACCURACY (as pdop)
     * @param includesHR           EXPORT HEART RATE
     * @param includesCAD          EXPORT CADENCE
     * @param caller               Creator/caller as displayed e.g. in some kind of log messages (brvr): the tag "creator" in gpx
     * @param description          Description on the GPX root level: The tag "desc" in gpx
     * @return The writer in use for error checking
     */
    public ExportWriter export(String caller, Path p, PathManagerActivity.AbstractExportWorker exportWorker, OutputStream out, String description, boolean useCalculatedGPSData,
                               boolean includeALT,
                               boolean includeName,
                               boolean includeSpeed,
                               boolean includeHeading,
                               boolean includeSats,
                               boolean includeAccu,
                               boolean includesHR,
                               boolean includesCAD
    ) {
        // Each RecordCollection entry groups one GPS record (aRecGPS, possibly null) with optional
        // heart-rate and cadence records, which the point loop later reads from that same entry.
        Collection<RecordCollection> coll;
        if (useCalculatedGPSData) {
            coll = p.getAllEventsWithACalcLocationAsRecordCollection();
        } else {
            coll = p.getAllLocationAsRecordCollection();
        }

        // The progress maximum is the number of collection entries, including entries without a
        // GPS record, which matches how cpCount is advanced below.
        if (exportWorker != null) {
            exportWorker.setMax(coll.size());
        }
        ExportWriter w = new ExportWriter(out);

        w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.append("<gpx version=\"1.1\" creator=\"" + caller + "\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www8.garmin.com/xmlschemas/GpxExtensions/v3 http://www8.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www8.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd\" xmlns:gxt=\"http://www8.garmin.com/xmlschemas/TrackPointExtension/v2\">\n");

        //Metadata
        w.append("<metadata>\n");
        w.append("<name>");
        w.append(Exporter.escape(p.getName()));
        w.append("</name>\n");

        // An explicit description takes precedence over the path note; when both are null the desc
        // element is left out.
        if (description != null) {
            w.append("<desc>");
            w.append(Exporter.escape(description));
            w.append("</desc>\n");
        } else if (p.getNote() != null) {
            w.append("<desc>");
            w.append(Exporter.escape(p.getNote()));
            w.append("</desc>\n");
        }

        w.append("<time>");
        w.append(Exporter.timestampDateInUTC(p.getDate().getTime()));

        w.append("</time>\n");

        // Bounds come from the path's own minimum and maximum accessors, not from the points
        // actually exported, each formatted by Exporter.asGpxVal with argument 10.
        w.append("<bounds minlat=\"");
        w.append(Exporter.asGpxVal(p.getMinLatitude(), 10));
        w.append("\" minlon=\"");
        w.append(Exporter.asGpxVal(p.getMinLongitude(), 10));
        w.append("\" maxlat=\"");
        w.append(Exporter.asGpxVal(p.getMaxLatitude(), 10));
        w.append("\" maxlon=\"");
        w.append(Exporter.asGpxVal(p.getMaxLongitude(), 10));
        w.append("\"/>\n");
        w.append("</metadata>\n");
        //End of metadata


        w.append("<trk>\n");

        // The collection must hold at least one entry, since next() is called here before any
        // hasNext() check.
        Iterator<RecordCollection> ite = coll.iterator();
        RecordCollection rc = ite.next();
        Record aRec = rc.aRecGPS;

        //elevation values
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        //init first GPS Record
        while (aRec == null) {
            if (ite.hasNext()) {
                rc = ite.next();
                aRec = rc.aRecGPS;
            } else {
                break;//looks like there is no gps data at all in this path
            }
        }

        if (aRec != null) {
            // mHasMetFirstWP records whether the first segment header has been written, seg
            // numbers segments from 1, and cpCount counts every entry visited, including ones with
            // no GPS record, so it drives both progress and waypoint numbers.
            boolean mIsFinished = false;
            boolean mHasMetFirstWP = false;
            int cpCount = 0;
            int seg = 0;
            while (!mIsFinished) {
                cpCount++;
                if (exportWorker != null) {
                    if (exportWorker.isCancled()) {
                        // On cancel, the open trkseg is closed unless the current record starts a
                        // manual pause: in that case the advance step already wrote the segment
                        // and track end tags plus a new trk, and no trkseg has been opened yet.
                        // Leaving the loop then writes the final trk and gpx end tags, so a
                        // cancelled export is still well-formed.
                        if (mHasMetFirstWP && !(aRec != null && aRec.isAfterPause() && !aRec.isAfterAutoPause())) {
                            w.append("</trkseg>\n");
                        }
                        break;
                    } else {
                        // Progress is reported before the entry is written, so it runs from 0 to
                        // size-1.
                        exportWorker.setProgress(cpCount - 1);
                    }
                }
                // Entries without a GPS record produce no output here but were still counted in
                // cpCount.
                if (aRec != null) {
                    //first WP, or first WP after a manual (not auto) pause: start a new segment
                    if (mHasMetFirstWP == false || aRec.isAfterPause() && !aRec.isAfterAutoPause()) {
                        w.append("<name>");
                        seg++;
                        if (mHasMetFirstWP == false) {
                            w.append(Exporter.escape(p.getName()));
                            mHasMetFirstWP = true;
                        } else {
                            w.append(Exporter.escape(p.getName()) + " Segment " + Integer.toString(seg));
                        }
                        w.append("</name>\n");

                        //Write description -> means segment start
                        w.append("<desc>");
                        w.append("Time: " + Exporter.timestampDateInUTC(aRec.getTimestamp()));
                        w.append("</desc>\n");

                        w.append("<number>");
                        w.append(Integer.toString(seg));
                        w.append("</number>\n");
                        w.append("<trkseg>\n");
                    }
                    w.append("<trkpt lat=\"");
                    w.append(Exporter.asGpxVal(aRec.getLatitude(), 10));
                    w.append("\" lon=\"");
                    w.append(Exporter.asGpxVal(aRec.getLongitude(), 10));
                    w.append("\">");
                    double alt = aRec.getAlt();
                    // Elevation needs both the switch and a known value, and uses the same
                    // round-up-to-two-decimals format as writeDebugFile.
                    if (includeALT && !Double.isNaN(alt)) {
                        w.append("<ele>");
                        w.append(df.format(alt).replace(',', '.'));
                        w.append("</ele>");
                    }
                    w.append("<time>");
                    w.append(Exporter.timestampDateInUTC(aRec.getTimestamp()));
                    w.append("</time>");
                    if (includeName) {
                        // The waypoint number is cpCount zero-padded to six digits, e.g. 42 gives
                        // WPT000042; numbers jump wherever entries had no GPS record.
                        String s = Integer.toString(cpCount);
                        while (s.length() < 6) {
                            s = "0" + s;
                        }
                        s = "WPT" + s;
                        String sname = aRec.getName();
                        // A record name is appended in brackets after substitution: names starting
                        // with @TI_ become turn text from TurnInfo, and names starting with OFFM@
                        // are replaced by the record's offset name. Unnamed records that end an
                        // auto-pause are tagged instead, so the pause stays visible inside the
                        // unbroken segment.
                        if (sname != null) {
                            if (sname.startsWith("@TI_")) {
                                sname = TurnInfo.getTTSInfo(mContext, sname);
                            } else if (sname.startsWith("OFFM@")) {
                                sname = aRec.getOffsetName();
                            }
                            s = s + " [" + Exporter.escape(sname) + "]";
                        } else if (aRec.isAfterAutoPause()) {
                            s = s + " [AUTO-PAUSE END]";
                        }
                        w.append("<name>");
                        w.append(s);
                        w.append("</name>");
                    }
                    // The satellite count is read for every point but written only when
                    // includeSats is set and the count differs from -10.
                    int sats = aRec.getSats();
                    if (includeSats) {
                        if (sats != -10) {
                            w.append("<sat>");
                            w.append(Integer.toString(sats));
                            w.append("</sat>");
                        }
                    }
                    // Accuracy is written into the pdop element, formatted by asGpxVal with
                    // argument 7, and left out when NaN.
                    if (includeAccu && !Float.isNaN(aRec.getAccuracy())) {
                        w.append("<pdop>");
                        w.append(Exporter.asGpxVal(aRec.getAccuracy(), 7));
                        w.append("</pdop>");
                    }
                    // The extension wrapper opens when any of the four switches is on, even if
                    // every value then turns out NaN or missing, in which case an empty
                    // TrackPointExtension element is written.
                    if (includeSpeed || includeHeading || includesHR || includesCAD) {
                        w.append("<extensions><gxt:TrackPointExtension>");
                        if (includeSpeed && !Double.isNaN(aRec.getSpeed())) {
                            w.append("<gxt:speed>");
                            // Speed is written unrounded, in the default string form of a Java
                            // double.
                            w.append(aRec.getSpeed() + "");
                            w.append("</gxt:speed>");
                        }
                        if (includeHeading && !Float.isNaN(aRec.getHeading())) {
                            // Course is rounded half up to whole degrees: 179.5 gives 180, 179.4
                            // gives 179.
                            String sHead = Integer.toString((int) Math.floor(aRec.getHeading() + 0.5));
                            w.append("<gxt:course>");
                            w.append(sHead);
                            w.append("</gxt:course>");
                        }
                        // Heart rate and cadence come from the same RecordCollection entry as the
                        // GPS record; a missing record or a value of -1 leaves the tag out.
                        if (includesHR && rc.aRecHR != null && rc.aRecHR.hr != -1) {//No hr no branch
                            w.append("<gxt:hr>");
                            w.append(String.valueOf(rc.aRecHR.hr));
                            w.append("</gxt:hr>");
                        }
                        if (includesCAD && rc.aRecCAD != null && rc.aRecCAD.cad != -1) {//No cad no branch
                            w.append("<gxt:cad>");
                            w.append(String.valueOf(rc.aRecCAD.cad));
                            w.append("</gxt:cad>");
                        }
                        w.append("</gxt:TrackPointExtension></extensions>");
                    }
                    w.append("</trkpt>\n");
                }
                //next loc:
                if (ite.hasNext()) {
                    // A next record that starts after a manual pause closes the segment and the
                    // track and opens a new trk, whose header the segment-start branch writes on
                    // the next pass. An auto-pause falls through and keeps the points in one
                    // segment, and a null GPS record changes nothing here.
                    rc = ite.next();
                    aRec = rc.aRecGPS;
                    if (aRec != null) {
                        if (aRec.isAfterPause() && !aRec.isAfterAutoPause()) {
                            w.append("</trkseg></trk>\n<trk>\n");
                        }
                    }
                } else {
                    // After the last entry the open trkseg is closed; the trk and gpx end tags
                    // follow after the loop.
                    w.append("</trkseg>\n");
                    mIsFinished = true;
                }
            }
        }
        // Reached after normal completion, after cancellation, or when the path has no GPS record
        // at all.
        w.append("</trk>\n</gpx>");
        w.close();
        return w;
    }


    /**
     * Very basic gpx export.
     * Does NOT close the outputstream
     */
    public ExportWriter basicExportDoNotCloseOutputStream(Path p, OutputStream out) {
        // Stripped variant of export: iterates the path's own Records directly, always writes
        // elevation when known, and writes no description, point names, satellites, accuracy or
        // extensions. The path must contain at least one record, because next() runs before any
        // hasNext() check.
        ExportWriter w = new ExportWriter(out);

        w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.append("<gpx version=\"1.1\" creator=\"GPSLogger II\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www8.garmin.com/xmlschemas/GpxExtensions/v3 http://www8.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www8.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd\" xmlns:gxt=\"http://www8.garmin.com/xmlschemas/TrackPointExtension/v2\">\n");

        //Metadata
        w.append("<metadata>\n");
        w.append("<name>");
        w.append(Exporter.escape(p.getName()));
        w.append("</name>\n");

        w.append("<time>");
        w.append(Exporter.timestampDateInUTC(p.getDate().getTime()));

        w.append("</time>\n");

        w.append("<bounds minlat=\"");
        w.append(Exporter.asGpxVal(p.getMinLatitude(), 10));
        w.append("\" minlon=\"");
        w.append(Exporter.asGpxVal(p.getMinLongitude(), 10));
        w.append("\" maxlat=\"");
        w.append(Exporter.asGpxVal(p.getMaxLatitude(), 10));
        w.append("\" maxlon=\"");
        w.append(Exporter.asGpxVal(p.getMaxLongitude(), 10));
        w.append("\"/>\n");
        w.append("</metadata>\n");
        //End of metadata


        w.append("<trk>\n");

        //elevation values
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        boolean mHasMetFirstWP = false;
        int seg = 0;

        Iterator<Record> ite = p.iterator();

        boolean mHasNext = true;
        Record aRec = ite.next();

        while (mHasNext) {
            //first WP, or first WP after a manual (not auto) pause: start a new segment
            if (mHasMetFirstWP == false || aRec.isAfterPause() && !aRec.isAfterAutoPause()) {
                w.append("<name>");
                seg++;
                if (mHasMetFirstWP == false) {
                    w.append(Exporter.escape(p.getName()));
                    mHasMetFirstWP = true;
                } else {
                    w.append(Exporter.escape(p.getName()) + " Segment " + Integer.toString(seg));
                }
                w.append("</name>\n");

                //Write description -> means segment start
                w.append("<desc>");
                w.append("Time: " + Exporter.timestampDateInUTC(aRec.getTimestamp()));
                w.append("</desc>\n");

                w.append("<number>");
                w.append(Integer.toString(seg));
                w.append("</number>\n");
                w.append("<trkseg>\n");
            }
            w.append("<trkpt lat=\"");
            w.append(Exporter.asGpxVal(aRec.getLatitude(), 10));
            w.append("\" lon=\"");
            w.append(Exporter.asGpxVal(aRec.getLongitude(), 10));
            w.append("\">");
            double alt = aRec.getAlt();
            if (!Double.isNaN(alt)) {
                w.append("<ele>");
                w.append(df.format(alt).replace(',', '.'));
                w.append("</ele>");
            }
            w.append("<time>");
            w.append(Exporter.timestampDateInUTC(aRec.getTimestamp()));
            w.append("</time>");
            w.append("</trkpt>\n");
            //next loc:
            if (ite.hasNext()) {
                aRec = ite.next();
                // As in export, a manual pause closes the segment and the track and opens a new
                // trk, while an auto-pause stays in the current segment.
                if (aRec.isAfterPause() && !aRec.isAfterAutoPause()) {
                    w.append("</trkseg></trk>\n<trk>\n");
                }
            } else {
                mHasNext = false;
            }
        }
        // The last trkseg is closed unconditionally, since this loop has no cancel path and every
        // record it visits is written.
        w.append("</trkseg>\n");
        w.append("</trk>\n</gpx>");


        // Only flushes: the stream stays open for the caller, who owns it and may write more to
        // it; flush failures are ignored.
        try {
            w.flush();
            out.flush();
        } catch (IOException ioe) {
            //ignore
        }

        return w;
    }
}
