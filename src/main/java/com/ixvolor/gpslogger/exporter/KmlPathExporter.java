/*
 * Writes a recorded path as a KML document to the given stream and returns the closed writer. A
 * path with more than one record gets a summary description, one LineString placemark per segment
 * (a new segment starts at each record after a manual pause), then a folder of point placemarks
 * with timestamps; a one-record path gets only its point placemark. The records are walked twice,
 * once for lines and once for points, and an optional job is told progress on both passes and
 * checked for cancellation. A cancelled export still closes the open elements and the document.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.dimension.Localizer;

import java.io.OutputStream;
import java.util.Iterator;

public class KmlPathExporter {

    /**
     * When true, the point pass skips records with a null or empty name and no extreme points are
     * marked.
     */
    boolean onlyNamed;

    public KmlPathExporter(boolean onlyNamed) {
        this.onlyNamed=onlyNamed;
    }

    public ExportWriter export(Path p, PathManagerActivity.AbstractExportWorker job, OutputStream os) {

        // make a writer
        Formatter f = Formatter.getInstance();
        // A one-record path has no summary, no line segments, no folder and no start or end icons.
        boolean singleRecord = (p.getCount()==1);

        Localizer l = Preferences.getInstance().getLocalizer();
        // Each record is reported once per pass, so 50 records give a maximum of 100 while the
        // shared counter runs from 0 to 99.
        if (job!=null)
        	job.setMax(p.getCount() * 2);
        ExportWriter w = new ExportWriter(os);



        w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
        w.append("<Document>\n");
        w.append("<name>").append(Exporter.escape(p.getName())).append("</name>\n");

        // style description
        if (!singleRecord){
            w.append("<description><![CDATA[<table><tr>");

            if (p.getNote()!=null)
                w.append("<td><b>Note:</b> ").append(Exporter.escape(p.getNote())).append("</td></tr><tr>");

            w.append("<td><b>Total Distance:</b> ").append(l.distance2p(p.getTotalDistance())).append("</td>");
            w.append("</tr><tr><td><b>Total Time:</b> ").append(f.duration2p(p.getTotalTime())).append("</td></tr>");
            w.append("<tr><td><b>Max Speed:</b> ").append(l.speed2p(p.getMaxV())).append("</td></tr>");
            w.append("<tr><td><b>Max Elevation:</b> ").append(l.alt2p(p.getMaxAlt())).append("</td></tr>");
            w.append("<tr><td><b>Min Elevation:</b> ").append(l.alt2p(p.getMinAlt())).append("</td></tr>");
            w.append("</table>]]></description>\n");
            // The line style is written only when line placemarks follow, because only they refer
            // to it.
            w.append("<Style id=\"gpsl\">\n<LineStyle>\n<color>bf7f00aa</color>\n<width>5</width>\n</LineStyle>\n</Style>\n");
        }

        //styles

        w.append("<Style id=\"midIcon\">\n<IconStyle>\n<scale>0.4</scale>\n<Icon>\n<href>http://labs.google.com/ridefinder/images/mm_20_yellow.png</href>");
        w.append("<x>0</x><y>0</y><w>32</w><h>32</h>\n</Icon>\n</IconStyle>\n</Style>\n");
        w.append("<Style id=\"startIcon\">\n<IconStyle>\n<Icon>\n<href>http://www.google.com/mapfiles/dd-start.png</href>");
        w.append("\n</Icon>\n</IconStyle>\n</Style>\n");
        w.append("<Style id=\"endIcon\">\n<IconStyle>\n<Icon>\n<href>http://www.google.com/mapfiles/dd-end.png</href>");
        w.append("\n</Icon>\n</IconStyle>\n</Style>\n");
        w.append("<Style id=\"extIcon\">\n<IconStyle>\n<Icon>\n<href>http://www.google.com/mapfiles/marker.png</href>");
        w.append("\n</Icon>\n</IconStyle>\n</Style>\n");

        // Shared by both passes so progress keeps rising across them instead of restarting.
        int count=0;

        if (!singleRecord) {
            Iterator<Record> iterator=p.getRecords();
            Record r1 = iterator.next();
            int i=0;
            boolean next=true;
            boolean first=true;
            // r1 is the record being written; after writing it, the next record is fetched to
            // decide whether the current LineString closes or a space separates the next
            // coordinate.
            while (next) {
                if (job!=null) {
                    if (job.isCancled()) {
                        // On cancel the open LineString is closed unless none was opened yet, or
                        // the current record follows a manual pause, in which case the previous
                        // step already closed it.
                        if (!first && !(r1.isAfterPause() && !r1.isAfterAutoPause()))
                            w.append("\n</coordinates>\n</LineString>\n</Placemark>\n");
                        break;
                    }
                    else
                        job.setProgress(count++);
                }

                // Records after an auto-pause stay in the current segment; ids count from 0, so
                // the first placemark carries the path name and later ones read "Segment 1",
                // "Segment 2" and so on.
                if ( first || (r1.isAfterPause() && (!r1.isAfterAutoPause())) ) {
                    String id=Integer.toString(i++);
                    w.append("<Placemark id=\"GPSLogger II").append(id).append("\">\n");
                    if (first) {
                        w.append("<name>").append(Exporter.escape(p.getName())).append("</name>\n");
                    } else {
                        w.append("<name>").append(Exporter.escape(p.getName())+" Segment "+id).append("</name>\n");
                    }
                    w.append("<visibility>1</visibility>\n<styleUrl>#gpsl</styleUrl>\n<LineString>\n");
                    w.append("<extrude>1</extrude>\n<altitudeMode>absolute</altitudeMode>\n");
                    w.append("<coordinates>\n");
                    first=false;
                }

                // KML order is longitude, latitude, altitude.
                w.append(Exporter.asSimpleStringVal(r1.getLongitude())).append(',');
                w.append(Exporter.asSimpleStringVal(r1.getLatitude())).append(',');
                w.append(r1.getAlt());

                if (iterator.hasNext()) {
                    r1 = iterator.next();
                    if ( (r1.isAfterPause()) && (!r1.isAfterAutoPause()) ) {
                        w.append("\n</coordinates>\n</LineString>\n</Placemark>\n");
                    } else {
                        w.append(' ');
                    }
                } else {
                    w.append("\n</coordinates>\n</LineString>\n</Placemark>\n");
                    next=false;
                }
            }

            // Opened only for multi-record paths and closed after the point pass under the same
            // condition.
            w.append("<Folder id=\"trackpoints\">\n");
            w.append("<name>Path records with timestamps</name>\n");
            w.append("<visibility>1</visibility>\n");
            w.append("<open>0</open>\n");
        }

        //Trackpoints
        Iterator<Record> it = p.getRecords();
        // Counts every record read, skipped ones included, so tp ids follow record position and
        // n==1 always means the path's first record.
        int n = 0;

        while (it.hasNext()) {
            n += 1;
            // Breaking here still lets the folder and document be closed below.
            if (job!=null) {
                if (job.isCancled())
                    break;
                else
                    job.setProgress(count++);
            }
            Record r = it.next();

            // exports only named records, in case of onlyNamed is set to true
            if (onlyNamed)
                if ((r.getName()==null) || (r.getName().length()<=0))
                    continue;


            w.append("<Placemark id=\"tp").append(Integer.toString(n)).append("\">");

            String name = null;
            float alt = r.getAlt();

            boolean adict = false;

            // marks the extreme points (max/min elevation, max speed)
            String altType = null;
            // Extremes match by exact equality with the path's values, so every record equal to a
            // maximum is marked; a record at both maximum elevation and maximum speed ends up
            // labelled "Max Speed".
            if (!onlyNamed) {
                if (alt == p.getMaxAlt()) {
                    if (checkForBlackBerryMaxGpsAlt(alt)) {
                        //no elevation info from gps, elevation data ignored
                        altType = null;
                    } else {
                        adict = true;
                        altType = "Max Elevation";
                    }
                } else if (alt == p.getMinAlt()) {
                    adict = true;
                    altType = "Min Elevation";
                } else {
                    adict = false;
                    altType = null;
                }
                if (r.getSpeed() == p.getMaxV()) {
                    adict = true;
                    altType = "Max Speed";
                }
            }

            if (r.getName()!=null)
                name=r.getName();

            // The auto-pause mark is appended to any name, or becomes the whole name.
            if (r.isAfterAutoPause()) {
                if ((name!=null) && (name.length()>0))
                    name+=" [AUTO-PAUSE END]";
                else
                    name = "[AUTO-PAUSE END]";
            }

            // In a one-record path the point is both extreme and ordinary, so no extreme label is
            // added.
            if (adict && !singleRecord)
                if ((name!=null) && (name.length()>0))
                    name+=" - "+altType;
                else
                    name=altType;

            if ((name!=null) && (name.length()>0))
                w.append("<name>").append(Exporter.escape(name)).append("</name>");

            w.append("<visibility>");
            // Only a null name counts as unnamed here, so an empty name still makes the point
            // visible.
            if ((r.getName()==null) && !adict)
                w.append("0");
            else
                w.append("1");
            w.append("</visibility>\n");

            w.append("<TimeStamp><when>").append(Exporter.timestampDateInUTC(r.getTimestamp())).append("</when></TimeStamp>");

            w.append("<description><![CDATA[<table>");


            // Distance and time from start mean nothing for a single record and are left out.
            if (!singleRecord){
                w.append("<tr><td><b>Distance:</b> ").append(l.distance2p(r.getDeltaDistanceFromStart())).append("</td></tr>");
                w.append("<tr><td><b>Time:</b> ").append(f.duration2p(r.getDeltaTimeFromStart())).append("</td></tr>");
            }

            w.append("<tr><td><b>Speed:</b> ").append(l.speed2p(r.getSpeed())).append("</td></tr>");
            w.append("<tr><td><b>Course:</b> ");
            w.append(f.heading2p(r.getHeading()));
            w.append(" ");
            w.append(f.heading2NESWp(r.getHeading()));
            w.append("</td></tr>");
            w.append("<tr><td><b>Altitude:</b> ").append(l.alt2p(r.getAlt())).append("</td></tr>");
            w.append("</table>]]></description>");

            // Icon priority is start, then end, then extreme, then middle; with onlyNamed the end
            // icon appears only if the path's last record is itself named.
            if ((n==1) && !singleRecord)
                w.append("<styleUrl>#startIcon</styleUrl>");
            else if (!it.hasNext() && !singleRecord)
                w.append("<styleUrl>#endIcon</styleUrl>");
            else if (adict && !singleRecord)
                w.append("<styleUrl>#extIcon</styleUrl>");
            else
                w.append("<styleUrl>#midIcon</styleUrl>");
            w.append("<Point>");
            w.append("<extrude>1</extrude><altitudeMode>absolute</altitudeMode>");
            w.append("<coordinates>");
            w.append(Exporter.asSimpleStringVal(r.getLongitude())).append(',');
            w.append(Exporter.asSimpleStringVal(r.getLatitude())).append(',');
            w.append(r.getAlt());
            w.append("</coordinates></Point>\n</Placemark>\n");

        }

        if (!singleRecord)
            w.append("</Folder>\n");
        w.append("</Document>\n</kml>");
        w.close();
        return w;
    }

    /**
     * Returns true for altitudes from 6050 up to but not including 6060, which the max-elevation
     * check treats as the GPS having given no elevation.
     */
    private boolean checkForBlackBerryMaxGpsAlt(float alt) {
        return alt>=6050 && alt<6060;
    }

}
