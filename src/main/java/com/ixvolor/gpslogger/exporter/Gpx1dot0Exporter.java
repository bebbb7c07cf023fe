/*
 * Writes a recorded path as a GPX 1.0 document to an output stream, walking the path's records
 * twice: first as waypoints, then as track points. Which fields are written (altitude, names,
 * speed, heading, satellites, accuracy) comes from the shared preferences singleton. The two
 * constructor flags decide which records are kept in each pass. An optional worker gets progress
 * across both passes and can cancel either loop. Manual pauses split the track into separate trk
 * elements, each with one trkseg.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordCollection;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Keeps only the two record filters for one exporter; every other option is read again from
 * preferences on each export call.
 */
public class Gpx1dot0Exporter {

  // only named records are exported as waypoints; no magvar is written
  boolean exportNoWaypoints;
  // track points are only written for named records
  boolean onlyNamed;

  public Gpx1dot0Exporter(boolean exportNoWaypoints, boolean  onlyNamed) {
    this.exportNoWaypoints = exportNoWaypoints;
    this.onlyNamed = onlyNamed;
  }

  /**
   * Builds the whole document through one ExportWriter, closes it, and returns it. The caller gets
   * a writer that has already been closed. The worker may be null, in which case no progress is
   * reported and no cancellation is checked.
   */
  public ExportWriter export(Path p, PathManagerActivity.AbstractExportWorker worker,
                             OutputStream outputStream) {
    // Preferences are read once here, so changing them during a running export has no effect on
    // it.
    Preferences prefs = Preferences.getInstance();
    boolean exportAltitude = prefs.getBoolean(R.string.PKEY_GPXEXPORT_ALT, R.string.DVAL_GPXEXPORT_ALT);
    boolean exportName     = prefs.getBoolean(R.string.PKEY_GPXEXPORT_NAME, R.string.DVAL_GPXEXPORT_NAME);
    boolean exportSpeed    = prefs.getBoolean(R.string.PKEY_GPXEXPORT_SPEED, R.string.DVAL_GPXEXPORT_SPEED);
    boolean exportHeading  = prefs.getBoolean(R.string.PKEY_GPXEXPORT_HEAD, R.string.DVAL_GPXEXPORT_HEAD);
    boolean exportSats     = prefs.getBoolean(R.string.PKEY_GPXEXPORT_SATS, R.string.DVAL_GPXEXPORT_SATS);
    boolean exportAccu     = prefs.getBoolean(R.string.PKEY_GPXEXPORT_ACCU, R.string.DVAL_GPXEXPORT_ACCU);

    if (worker != null) {
      // Each record is visited once per pass, so the maximum is twice the record count. cnt keeps
      // rising across both loops; for 50 records, progress runs from 0 to 99 if nothing is
      // cancelled.
      worker.setMax(p.getCount() * 2);
    }

    ExportWriter expWriter = new ExportWriter(outputStream);

    int cnt = 0;
    expWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    expWriter.append("<gpx version=\"1.0\" creator=\"GPSLogger II - https://www.maker.example/gpslogger.html\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">");

    expWriter.append("<name>");
    expWriter.append(Exporter.escape(p.getName()));
    expWriter.append("</name>\n");

    if (p.getNote() != null) {
      expWriter.append("<desc>");
      expWriter.append(Exporter.escape(p.getNote()));
      expWriter.append("</desc>\n");
    }

    expWriter.append("<time>");
    expWriter.append(Exporter.timestampDateInUTC(p.getDate().getTime()));
    expWriter.append("</time>\n");
    expWriter.append("<bounds minlat=\"");
    expWriter.append(Exporter.asGpxVal(p.getMinLatitude(), 10));
    expWriter.append("\" minlon=\"");
    expWriter.append(Exporter.asGpxVal(p.getMinLongitude(), 10));
    expWriter.append("\" maxlat=\"");
    expWriter.append(Exporter.asGpxVal(p.getMaxLatitude(), 10));
    expWriter.append("\" maxlon=\"");
    expWriter.append(Exporter.asGpxVal(p.getMaxLongitude(), 10));
    expWriter.append("\"/>\n");

    // export the records as waypoints
    Iterator<Record> riter = p.getRecords();
    int named = 0;
    // A cancel request leaves this loop at once. The track loop below checks the same flag before
    // writing its first point.
    while (riter.hasNext()) {
      if (worker != null) {
        if (worker.isCancled()) {
          break;
        }
        worker.setProgress(cnt);
        cnt++;
      }

      Record currrec = riter.next();

      // only export named points if this option is selected
      if (exportNoWaypoints && currrec.getName() == null)
        continue;

      expWriter.append("<wpt lat=\"");
      expWriter.append(Exporter.asGpxVal(currrec.getLatitude(), 10));
      expWriter.append("\" lon=\"");
      expWriter.append(Exporter.asGpxVal(currrec.getLongitude(), 10));
      expWriter.append("\">");
      double alt = currrec.getAlt();
      if (exportAltitude && !Double.isNaN(alt)) {
        expWriter.append("<ele>");
        expWriter.append(Exporter.asGpxVal(alt, 7));
        expWriter.append("</ele>");
      }

      if (exportSpeed && !Double.isNaN(currrec.getSpeed())) {
        expWriter.append("<speed>");
        // Plain string concatenation uses Java's default double formatting, so small or large
        // speeds may appear in exponent form, such as 1.0E-4.
        expWriter.append(""+currrec.getSpeed());
        expWriter.append("</speed>");
      }

      if (exportHeading && !Float.isNaN(currrec.getHeading())) {
        // Rounds half up to a whole degree: 179.5 becomes 180 and 179.4 becomes 179.
        int head = (int) Math.floor(((double)currrec.getHeading()) + 0.5D);
        String hd = Integer.toString(head);
        expWriter.append("<course>");
        expWriter.append(hd);
        expWriter.append("</course>");
        // The rounded heading is also repeated as magvar unless named-only waypoint export is on.
        if (!exportNoWaypoints) {
          expWriter.append("<magvar>");
          expWriter.append(hd);
          expWriter.append("</magvar>");
        }
      }

      expWriter.append("<time>");
      expWriter.append(Exporter.timestampDateInUTC(currrec.getTimestamp()));
      expWriter.append("</time>");

      if (exportName) {
        // named counts only waypoints actually written, so records skipped by the named-only
        // filter leave no gaps. The seventh written waypoint becomes WPT00007.
        named++;
        String wptName = Integer.toString(named);
        // Pads to five digits; longer numbers are not cut, so 123456 gives WPT123456.
        while (wptName.length() < 5) {
          wptName = "0" + wptName;
        }
        wptName = "WPT" + wptName;
        if (currrec.getName() != null) {
          wptName += " [" + Exporter.escape(currrec.getName()) + "]";
        } else if (currrec.isAfterAutoPause()) {
          wptName += " [AUTO-PAUSE END]";
        }

        expWriter.append("<name>");
        expWriter.append(wptName);
        expWriter.append("</name><cmt>");
        expWriter.append(wptName);
        expWriter.append("</cmt><desc>");
        expWriter.append(wptName);
        expWriter.append("</desc>");
      }
      int sats = currrec.getSats();
      // -10 marks an unknown satellite count
      if (exportSats && sats != -10) {
        expWriter.append("<sat>");
        expWriter.append(sats);
        expWriter.append("</sat>");
      }

      if (exportAccu && !Float.isNaN(currrec.getAccuracy())) {
        expWriter.append("<pdop>");
        expWriter.append(Exporter.asGpxVal(currrec.getAccuracy(), 7));
        expWriter.append("</pdop>");
      }

      expWriter.append("</wpt>\n");
    }

    expWriter.append("<trk>\n");
    // tp counts every record visited, including those the onlyNamed filter skips. Track point
    // names therefore keep the record's position in the path, e.g. the twelfth record is WPT00012
    // even if earlier ones were not written.
    int tp = 0;
    riter = p.getRecords();
    // With no records, the track is written empty.
    Record currec = riter.hasNext() ? riter.next() : null;
    if (currec != null)
      p.fillRecordCollectionAtTs(new RecordCollection(), currec.tStamp);
    boolean isfirst = true;
    boolean hasnext = currec != null;
    int snum = 0;

    // export all records as track points with export parameters
    while (hasnext) {
      tp++;
      if (worker != null) {
        if (worker.isCancled()) {
          break;
        }
        worker.setProgress(cnt);
        cnt++;
      }
      // A segment header is written for the first record and for each record after a manual pause.
      // Records after an automatic pause stay in the current segment. The first segment carries
      // the plain path name; later ones become "name Segment 2", "name Segment 3", and so on.
      if (isfirst || (currec.isAfterPause() && !currec.isAfterAutoPause())) {
        expWriter.append("<name>");
        snum++;
        if (isfirst)
          expWriter.append(Exporter.escape(p.getName()));
        else
          expWriter.append(Exporter.escape(p.getName()) + " Segment " + Integer.toString(snum));
        expWriter.append("</name>\n");
        expWriter.append("<desc>");
        expWriter.append("Time: " + Exporter.timestampDateInUTC(currec.getTimestamp()));
        expWriter.append("</desc>\n");
        expWriter.append("<number>");
        expWriter.append(Integer.toString(snum));
        expWriter.append("</number>\n");

        expWriter.append("<trkseg>\n");
        isfirst = false;
      }

      // The labeled block lets a filtered record skip writing while still reaching the iterator
      // step below, so the loop keeps advancing.
      writePoint: {
        // only export named records as trackpoints
        if (onlyNamed) {
          // Both a null name and an empty name count as unnamed here.
          String name = currec.getName();
          if (name == null || name.length() <= 0)
            break writePoint;
        }

        expWriter.append("<trkpt lat=\"");
        expWriter.append(Exporter.asGpxVal(currec.getLatitude(), 10));
        expWriter.append("\" lon=\"");
        expWriter.append(Exporter.asGpxVal(currec.getLongitude(), 10));
        expWriter.append("\">");
        double alt = currec.getAlt();
        if (exportAltitude && !Double.isNaN(alt)) {
          expWriter.append("<ele>");
          expWriter.append(Exporter.asGpxVal(alt, 7));
          expWriter.append("</ele>");
        }

        if (exportSpeed && !Double.isNaN(currec.getSpeed())) {
          expWriter.append("<speed>");
          expWriter.append(""+currec.getSpeed());
          expWriter.append("</speed>");
        }

        if (exportHeading && !Float.isNaN(currec.getHeading())) {
          int head = (int) Math.floor(((double)currec.getHeading()) + 0.5D);
          String hd = Integer.toString(head);
          expWriter.append("<course>");
          expWriter.append(hd);
          expWriter.append("</course>");
          if (!exportNoWaypoints) {
            expWriter.append("<magvar>");
            expWriter.append(hd);
            expWriter.append("</magvar>");
          }
        }

        expWriter.append("<time>");
        expWriter.append(Exporter.timestampDateInUTC(currec.getTimestamp()));
        expWriter.append("</time>");

        if (exportName) {
          // Uses the same padding and suffix rules as the waypoint names, but numbered by tp
          // rather than by written count.
          String wptName = Integer.toString(tp);
          while (wptName.length() < 5) {
            wptName = "0" + wptName;
          }
          wptName = "WPT" + wptName;
          if (currec.getName() != null) {
            wptName += " [" + Exporter.escape(currec.getName()) + "]";
          } else if (currec.isAfterAutoPause()) {
            wptName += " [AUTO-PAUSE END]";
          }
          expWriter.append("<name>");
          expWriter.append(wptName);
          expWriter.append("</name>");

          expWriter.append("<cmt>");
          expWriter.append(wptName);
          expWriter.append("</cmt><desc>");
          expWriter.append(wptName);
          expWriter.append("</desc>");
        }

        int sats = currec.getSats();
        if (exportSats && sats != -10) {
          expWriter.append("<sat>");
          expWriter.append(sats);
          expWriter.append("</sat>");
        }

        if (exportAccu && !Float.isNaN(currec.getAccuracy())) {
          expWriter.append("<pdop>");
          expWriter.append(Exporter.asGpxVal(currec.getAccuracy(), 7));
          expWriter.append("</pdop>");
        }

        expWriter.append("</trkpt>\n");
      }
      if (riter.hasNext()) {
        currec = riter.next();
        p.fillRecordCollectionAtTs(new RecordCollection(), currec.tStamp);
        // The current trk is closed before the loop reaches the paused record, so the header
        // written on the next step lands inside the newly opened trk.
        if (currec.isAfterPause() && !currec.isAfterAutoPause()) {
          expWriter.append("</trkseg></trk>\n<trk>\n");
        }

      } else {
        // After the last record, the segment still open is closed and the loop ends. The outer trk
        // is closed below.
        expWriter.append("</trkseg>\n");

        hasnext = false;
      }
    }  // while (hasnext)
    // Closes the last trk and the document. For a path with no records, this closes the empty trk
    // opened above.
    expWriter.append("</trk>\n</gpx>");
    expWriter.close();
    return expWriter;
  } // export()

} // class Gpx1dot0Exporter
