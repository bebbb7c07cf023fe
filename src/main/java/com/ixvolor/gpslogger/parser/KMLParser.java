/*
 * Reads a KML DOM into a path data collector, turning LineString placemarks into tracks and Point
 * placemarks into named, timed records. parse first groups every Placemark by its parent node and
 * fixes each group's type from its first member, while tracking the largest line group and the
 * largest point group. Line groups are emitted first, the largest one first, and each line
 * placemark starts a new track through parseLine. Point groups follow through parsePoint and
 * handleNewRecord: they form a track of their own while the collector is empty, and are otherwise
 * merged into matching track records. The dataCol field is set by parse and must be in place
 * before any helper runs.
 */
package com.ixvolor.gpslogger.parser;

import android.util.Log;

import com.ixvolor.gpslogger.data.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KMLParser extends AbstractParser {

  /**
   * Set at the start of each parse call; every helper writes into this collector and reads its
   * allPointsHaveTimeInfo flag.
   */
  private AbstractPathConverter.PathDataCollector dataCol;

  public void parse(Document dom, AbstractPathConverter.PathDataCollector dataColectr) {
    this.dataCol = dataColectr;
    NodeList wpList = dom.getElementsByTagName("Placemark");

    int maxLinePlacemarks = -1;
    Node maxLinePlacemarksNode = null;
    int maxPointPlacemarks = -1;
    Node maxPointPlacemarksNode = null;
    List<Node> lineParents = new ArrayList<Node>();
    // Insertion-ordered, so the groups left for the final loop are handled in the order their
    // parents were first met.
    Map<Node,TypedList<Element>> elsCollectedPerParent = new LinkedHashMap<Node,TypedList<Element>>();

    // group the placemarks by their parent node;
    // the first placemark of a parent decides the type of the whole group
    for (int i = 0; i < wpList.getLength(); i++) {
      Element ePlacemark = (Element)wpList.item(i);
      Node parent = ePlacemark.getParentNode();
      TypedList<Element> elsCollected = elsCollectedPerParent.get(parent);
      if (elsCollected == null) {
        elsCollected = new TypedList<Element>();
        // Example: if a parent's first Placemark holds a Point, later LineString placemarks under
        // the same parent are still handled as points.
        int placemarkType = qualifyPlaceMarkType(ePlacemark);
        elsCollected.type = placemarkType;
        elsCollectedPerParent.put(parent, elsCollected);
        if (placemarkType == 1)
          lineParents.add(parent);
      }
      elsCollected.add(ePlacemark);
      int parentType = elsCollected.type;
      // remember the parents holding the most points and the most lines
      if (parentType == 0) {
        // The strict comparison keeps the parent that reached a count first; with two parents of
        // three points each, the one filled first stays the maximum.
        if (maxPointPlacemarks < elsCollected.size()) {
          maxPointPlacemarks = elsCollected.size();
          maxPointPlacemarksNode = parent;
        }
      } else if (parentType == 1) {
        if (maxLinePlacemarks < elsCollected.size()) {
          maxLinePlacemarks = elsCollected.size();
          maxLinePlacemarksNode = parent;
        }
      }
    }

    // add line track(s)
    if (maxLinePlacemarksNode != null) {
      // Line coordinates carry no time, so when no point group can supply times the collector is
      // told that not all points have time info.
      if (maxPointPlacemarksNode == null) {
        dataCol.allPointsHaveTimeInfo = false;
      }
      // Removed from both collections, so it is neither parsed twice as a line nor picked up as
      // points by the final loop.
      lineParents.remove(maxLinePlacemarksNode);
      List<Element> tmpLineParentList = elsCollectedPerParent.remove(maxLinePlacemarksNode);
      for (Element eLine : tmpLineParentList) {
        dataCol.addTrack();
        parseLine(eLine);
      }
    }
    // lines of the remaining line parents
    if (lineParents.size() > 0) {
      Iterator i = lineParents.iterator();
      while (i.hasNext()) {
        // Removing each line group here leaves only point groups and untyped (-1) groups in the
        // map for the loops below.
        List<Element> tmpLineParentList = elsCollectedPerParent.remove(i.next());
        for (Element eLine : tmpLineParentList) {
          dataCol.addTrack();
          parseLine(eLine);
        }
      }
    }

    // without any track data so far the points form a track of their own,
    // otherwise they are merged into the existing track records
    boolean addDirectly;
    if (dataCol.hasAnyData()) {
      addDirectly = false;
    } else {
      addDirectly = true;
    }
    if (maxPointPlacemarksNode != null) {
      if (addDirectly) {
        dataCol.addTrack();
      }
      List<Element> tmpPointParentList = elsCollectedPerParent.remove(maxPointPlacemarksNode);
      for (Element ePoint : tmpPointParentList) {
        parsePoint(ePoint, addDirectly);
      }
      if (addDirectly) {
        // Once a directly added group has produced data, every following group is merged instead;
        // a group yielding no valid record leaves addDirectly true, so the next group opens
        // another track.
        addDirectly = dataCol.hasAnyData() ? false : true;
      }
    }
    // points of all remaining parents
    Iterator<TypedList<Element>> i = elsCollectedPerParent.values().iterator();
    while (i.hasNext()) {
      if (addDirectly) {
        dataCol.addTrack();
      }
      List<Element> tmpPointParentList = i.next();
      for (Element ePoint : tmpPointParentList) {
        parsePoint(ePoint, addDirectly);
      }
      if (addDirectly) {
        addDirectly = dataCol.hasAnyData() ? false : true;
      }
    }

  }

  /**
   * Each valid coordinate tuple becomes a nameless record with Long.MIN_VALUE as its time stamp,
   * appended to the track the caller just opened; invalid tuples are skipped.
   */
  private void parseLine(Element eLine) {
    // line has to be directly added as part of a (new) track
    NodeList lineCoordList = eLine.getElementsByTagName("coordinates");
    for (int i = 0; i < lineCoordList.getLength(); i++) {
      Element eLineCoord = (Element)lineCoordList.item(i);
      List<LatLonAlt> llaList = parseMultiCoordinate(eLineCoord);
      Iterator<LatLonAlt> iter = llaList.iterator();
      while (iter.hasNext()) {
        LatLonAlt lla = iter.next();
        if (lla.isValid()) {
          dataCol.addRecord(lla.asRecord(null, Long.MIN_VALUE));
        }
      }
    }
  }

  private void parsePoint(Element ePoint, boolean addDirectly) {
    String name = parseFromElement(ePoint, "name");
    String timeStr;
    long tStamp;
    // The when element is tried before the SimpleData time; once one point has no time, or one
    // getTimeStamp returns Long.MIN_VALUE for, the flag is cleared and no later point looks for a
    // time.
    if (dataCol.allPointsHaveTimeInfo) {
      // only check when time info still potentially there
      timeStr = parseFromElement(ePoint, "when");
      if (timeStr == null) {
        timeStr = parseFromSimpleData(ePoint, "time");
      }
      if (timeStr != null) {
        tStamp = getTimeStamp(timeStr);
        if (tStamp == Long.MIN_VALUE) {
          dataCol.allPointsHaveTimeInfo = false;
        }
      } else {
        dataCol.allPointsHaveTimeInfo = false;
        tStamp = Long.MIN_VALUE;
      }
    } else {
      tStamp = Long.MIN_VALUE;
    }
    // timeStr is reused for the SimpleData ele text; a missing or unparsable value becomes NaN,
    // meaning no fallback elevation.
    timeStr = parseFromSimpleData(ePoint, "ele");
    float eleFromSimpleData;
    try {
      if (timeStr != null) {
        eleFromSimpleData = Float.parseFloat(timeStr);
      } else {
        eleFromSimpleData = Float.NaN;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      eleFromSimpleData = Float.NaN;
    }

    // multiple coordinates potentially per point / placemark
    NodeList coords = ePoint.getElementsByTagName("coordinates");
    for (int j = 0; j < coords.getLength(); j++) {
      LatLonAlt coord = parseSingleCoordinate((Element)coords.item(j));
      if (coord != null && coord.isValid()) {
        // The SimpleData elevation only fills a missing altitude and never overrides one taken
        // from the coordinates.
        if (!Float.isNaN(eleFromSimpleData) && Float.isNaN(coord.alt)) {
          // fall back to the elevation from the SimpleData
          coord.alt = eleFromSimpleData;
        }
        handleNewRecord(coord.asRecord(name, tStamp), addDirectly);
      } else {
        Log.d("PARSER", "parsePoint: invalid coordinates data: "+coords.item(j).getTextContent());
      }
    }
  }

  /**
   * A merged point's name, elevation and time are each copied into the matched track record only
   * where that record's value is still unset (null, NaN or Long.MIN_VALUE); differing values are
   * logged and dropped. The lookup is repeated only while no match has been found.
   */
  private void handleNewRecord(Record pRecord ,boolean addDirectly) {
    if (pRecord != null) {
      if (addDirectly) {
        dataCol.addRecord(pRecord);
      } else {
        // merge name, elevation and time into the matching track record
        Record aTrackRecord = null;
        String name = pRecord.getName();
        if (name != null) {
          aTrackRecord = dataCol.lookUpTrackRecord(pRecord);
          if (aTrackRecord != null) {
            if (aTrackRecord.getName() == null) {
              aTrackRecord.setName(name);
            } else {
              Log.d("PARSER", "handleRecord: drop " + name);
            }
          } else {
            // Named points without a matching track record are kept in miaPoints; unnamed ones
            // without a match are dropped.
            dataCol.miaPoints.add(pRecord);
          }
        }
        float ele = pRecord.getAltGpsWgs84();
        if (!Float.isNaN(ele)) {
          if (aTrackRecord == null) {
            aTrackRecord = dataCol.lookUpTrackRecord(pRecord);
          }
          if (aTrackRecord != null) {
            float existingEle = aTrackRecord.getAltGpsWgs84();
            if (Float.isNaN(existingEle)) {
              aTrackRecord.setAltGpsWgs84ForImporterOnly(ele);
            } else if (existingEle != ele) {
              Log.d("PARSER", "handleRecord: drop ELEV DELTA: " + (ele - existingEle));
            }
          }
        }
        long time = pRecord.tStamp;
        if (time > Long.MIN_VALUE) {
          if (aTrackRecord == null) {
            aTrackRecord = dataCol.lookUpTrackRecord(pRecord);
          }
          if (aTrackRecord != null) {
            if (aTrackRecord.tStamp == Long.MIN_VALUE) {
              aTrackRecord.tStamp = pRecord.tStamp;
            } else if (aTrackRecord.tStamp != pRecord.tStamp) {
              // Example: time stamps differing by 12500 are logged as 12sec, the integer division
              // dropping the remainder.
              Log.d("PARSER", "handleRecord: drop TIME: " + Math.abs(pRecord.tStamp - aTrackRecord.tStamp)/1000 + "sec");
            }
          }
        }
      }
    }
  }

  /**
   * Searches all SimpleData descendants and matches the name attribute case-insensitively,
   * returning null when none matches.
   */
  private String parseFromSimpleData(Element eParent, String name) {
    // trimmed text of the first SimpleData element whose name attribute matches
    String s = null;
    NodeList dataList = eParent.getElementsByTagName("SimpleData");
    if (dataList != null) {
      for (int i = 0; i < dataList.getLength(); i++) {
        Element eData = (Element)dataList.item(i);
        if (eData.hasAttribute("name")) {
          if (eData.getAttribute("name").equalsIgnoreCase(name)) {
            s = eData.getTextContent();
            s = s.trim();
            break;
          }
        }
      }
    }
    return s;
  }

  private List<LatLonAlt> parseMultiCoordinate(Element eRoad) {
    // coordinates
    //   whitespace separated tuples "lon1,lat1,alt1 lon2,lat2,alt2 ..."
    List<LatLonAlt> coordList = new ArrayList<LatLonAlt>();
    String s = eRoad.getTextContent();
    s = s.trim();
    // Every whitespace character becomes one space; trim runs first, but a run of several
    // whitespace characters between tuples still yields empty tuples from the split below, which
    // are added too and left to the isValid check in parseLine.
    s = s.replaceAll("\\s", " ");
    // decimal points and minus signs are passed on masked
    s = s.replace('.', '@');
    s = s.replace('-', '\u00b5');

    String[] tuples = s.split(" ");
    for (int i = 0; i < tuples.length; i++) {
      s = tuples[i].trim();
      // Example: the tuple "8.5,47.3,400" arrives here as "8@5,47@3,400" and splits into three
      // fields; a tuple without altitude gives two.
      String[] a = s.split(",");
      LatLonAlt coord = new LatLonAlt(a);
      coordList.add(coord);
    }
    return coordList;
  }

  private LatLonAlt parseSingleCoordinate(Element eCoord) {
     // coordinates
     //   single tuple "lon,lat,alt"
     String s;
     s = eCoord.getTextContent();
     s = s.trim();
     s = s.replaceAll("\\s", " ");
     // decimal points and minus signs are passed on masked
     s = s.replace('.', '@');
     s = s.replace('-', '\u00b5');
     // Only commas separate fields here, so the whole text is taken as one tuple.
     String[] a = s.split(",");
     LatLonAlt coord = new LatLonAlt(a);
     return coord;
  }

  /**
   * Returns 0 for a point, 1 for a line and -1 otherwise; descendants at any depth are searched,
   * and since Point is checked first a placemark holding both counts as a point.
   */
  private int qualifyPlaceMarkType(Element ePlacemark) {
    // point
    NodeList lineOrPoints = ePlacemark.getElementsByTagName("Point");
    if (lineOrPoints != null && lineOrPoints.getLength() > 0)
      return 0;
    // line
    lineOrPoints = ePlacemark.getElementsByTagName("LineString");
    if (lineOrPoints != null && lineOrPoints.getLength() > 0)
      return 1;
    return -1;
  }

  /**
   * ArrayList that records its group's placemark type with the same 0, 1, -1 codes; it stays -1
   * until parse assigns it once, when the group is created.
   */
  private class TypedList<E> extends ArrayList<E> {
    private int type = -1;
  }
}
