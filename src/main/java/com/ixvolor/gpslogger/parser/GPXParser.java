/*
 * Builds a Gpx tree in one pass over the DOM. parse reads the trk, rte and wpt children of the
 * root. For each point it reads the lat and lon attributes and the ele, time, name, cmt, desc and
 * type children, then builds the point's Extensions. The static helpers compare tag names after
 * any prefix, and they turn missing or unreadable values into null rather than throwing. A
 * document whose root is not gpx yields null.
 */
package com.ixvolor.gpslogger.parser;

import com.ixvolor.gpslogger.parser.gpx.Extensions;
import com.ixvolor.gpslogger.parser.gpx.GarminTrackpointExtention;
import com.ixvolor.gpslogger.parser.gpx.Gpx;
import com.ixvolor.gpslogger.parser.gpx.Metadata;
import com.ixvolor.gpslogger.parser.gpx.Route;
import com.ixvolor.gpslogger.parser.gpx.RoutePoint;
import com.ixvolor.gpslogger.parser.gpx.Track;
import com.ixvolor.gpslogger.parser.gpx.TrackPoint;
import com.ixvolor.gpslogger.parser.gpx.TrackSegment;
import com.ixvolor.gpslogger.parser.gpx.WayPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads GPX 1.0 and 1.1 documents, with the speed of GPX 1.0, the Garmin track point extension
 * and the GraphHopper turn sign and exit number. Elements are matched by their local name, so any
 * namespace prefix is accepted.
 */
public class GPXParser extends AbstractParser {

    public Gpx parse(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        // A root such as gpx:gpx also passes; any other root returns null instead of throwing.
        if (!"gpx".equals(local(root))) return null;
        Element meta = child(root, "metadata");
        // When a metadata element exists, only its name is read, so a root-level name (the GPX 1.0
        // place) is then ignored even if metadata has no name.
        String name = meta != null ? text(meta, "name") : text(root, "name");
        List<Track> tracks = new ArrayList<>();
        for (Element trk : children(root, "trk")) {
            List<TrackSegment> segs = new ArrayList<>();
            for (Element seg : children(trk, "trkseg")) {
                List<TrackPoint> pts = new ArrayList<>();
                // getAttribute gives an empty string for a missing lat or lon, which num turns
                // into null, so such a point is still kept.
                for (Element p : children(seg, "trkpt"))
                    pts.add(new TrackPoint(num(p.getAttribute("lat")), num(p.getAttribute("lon")), num(text(p, "ele")), time(p),
                            text(p, "name"), text(p, "cmt"), text(p, "desc"), text(p, "type"), extensions(p)));
                segs.add(new TrackSegment(pts));
            }
            tracks.add(new Track(segs));
        }
        List<Route> routes = new ArrayList<>();
        for (Element rte : children(root, "rte")) {
            List<RoutePoint> pts = new ArrayList<>();
            for (Element p : children(rte, "rtept"))
                pts.add(new RoutePoint(num(p.getAttribute("lat")), num(p.getAttribute("lon")), num(text(p, "ele")), time(p),
                        text(p, "name"), text(p, "cmt"), text(p, "desc"), text(p, "type"), extensions(p)));
            routes.add(new Route(pts));
        }
        List<WayPoint> wpts = new ArrayList<>();
        for (Element p : children(root, "wpt"))
            wpts.add(new WayPoint(num(p.getAttribute("lat")), num(p.getAttribute("lon")), num(text(p, "ele")), time(p),
                    text(p, "name"), text(p, "cmt"), text(p, "desc"), text(p, "type"), extensions(p)));
        // An absent creator attribute also comes back empty and is stored as null; Metadata is
        // only created when a name was found.
        String creator = root.getAttribute("creator");
        return new Gpx(creator.length() == 0 ? null : creator, name == null ? null : new Metadata(name), tracks, routes, wpts);
    }

    /**
     * gpxtpx:hr gives hr; a name without a colon gives indexOf -1 plus 1, which is 0, so the whole
     * name.
     */
    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Only direct element children, in document order; text nodes and deeper elements are skipped.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(local(n))) list.add((Element) n);
        return list;
    }

    private static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** the text of a direct child, null without one */
    private static String text(Element parent, String localName) {
        Element e = parent == null ? null : child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    /** the text of a descendant of any depth, null without one */
    private static String deepText(Element parent, String localName) {
        // Depth-first in document order, testing each element before its own children, so the
        // first match in that order wins.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (localName.equals(local(n))) return n.getTextContent().trim();
            String s = deepText((Element) n, localName);
            if (s != null) return s;
        }
        return null;
    }

    /**
     * Null, empty or non-numeric text such as 12,5 gives null instead of an exception.
     */
    private static Double num(String s) {
        try {
            return s == null || s.length() == 0 ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Going through a double accepts a value like 72.9 and truncates it to 72 rather than
     * rejecting it.
     */
    private static Integer integer(String s) {
        Double d = num(s);
        return d == null ? null : d.intValue();
    }

    private Long time(Element p) {
        String s = text(p, "time");
        if (s == null) return null;
        long ts = getTimeStamp(s);
        // Long.MIN_VALUE marks text getTimeStamp could not read; it becomes null like a missing
        // time.
        return ts == Long.MIN_VALUE ? null : ts;
    }

    private static Extensions extensions(Element p) {
        Element ext = child(p, "extensions");
        Double speed = num(text(p, "speed"));
        // A point without an extensions element and without a GPX 1.0 speed child gets no
        // Extensions at all.
        if (ext == null && speed == null) return null;
        Extensions.Builder b = new Extensions.Builder();
        if (ext != null) {
            Double extSpeed = num(deepText(ext, "speed"));
            // A direct speed child wins. Otherwise the first speed anywhere under extensions is
            // used, which may be the one inside a Garmin TrackPointExtension.
            if (speed == null) speed = extSpeed;
            b.setGHSign(integer(deepText(ext, "sign"))).setGHExitNum(integer(deepText(ext, "exit_number")));
            Element gte = null;
            // With several TrackPointExtension children, the last one is used.
            for (Element e : children(ext, "TrackPointExtension")) gte = e;
            if (gte != null)
                b.setGarminTrackpointExtention(new GarminTrackpointExtention.Builder().setSpeed(num(deepText(gte, "speed")))
                        .setCad(integer(deepText(gte, "cad"))).setCourse(integer(deepText(gte, "course"))).setHr(integer(deepText(gte, "hr"))).build());
        }
        return b.setSpeed(speed).build();
    }
}
