/*
 * Reads a TCX DOM into a path data collector: each Track element becomes a track of timed
 * Trackpoint records, and Course elements add course points. Tracks and courses are first grouped
 * by parent node in insertion-ordered maps, which sets the order they are processed in, and the
 * first course with a Name fills an unset path name. Course points start their own track only
 * while the collector is still empty; otherwise handleNewRecord copies their names, often turn
 * instructions built from PointType, onto matching track records. The dataCol field is set by
 * parse before any helper uses it.
 */
package com.ixvolor.gpslogger.parser;

import android.util.Log;

import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TCXParser extends AbstractParser {

   /**
    * Set at the start of parse; every helper reads and writes this collector.
    */
   private AbstractPathConverter.PathDataCollector dataCol;

   public void parse(Document dom, AbstractPathConverter.PathDataCollector dataColectr) {
      this.dataCol = dataColectr;
      // group the tracks by their parent node
      NodeList trackList = dom.getElementsByTagName("Track");
      Map<Node,List<Element>> elsCollectedPerParent = new LinkedHashMap<Node, List<Element>>();
      List<Element> elsCollected = null;
      for (int i = 0; i < trackList.getLength(); i++) {
         Element eTrk = (Element)trackList.item(i);
         Node parent = eTrk.getParentNode();
         elsCollected = elsCollectedPerParent.get(parent);
         if (elsCollected == null) {
            elsCollected = new ArrayList<Element>();
            elsCollectedPerParent.put(parent, elsCollected);
         }
         elsCollected.add(eTrk);
      }
      List<Element> tmpTrkList;
      // group the courses by their parent node, the path name is taken from a course if still unset
      NodeList courseList = dom.getElementsByTagName("Course");
      Map<Node,List<Element>> crsCollectedPerParent = new LinkedHashMap<Node, List<Element>>();
      elsCollected = null;
      for (int i = 0; i < courseList.getLength(); i++) {
         Element eCourse = (Element)courseList.item(i);
         // Only direct child Name nodes are checked, and the first course found with one sets the
         // name for the whole path.
         if (dataCol.name == null) {
            NodeList child = eCourse.getChildNodes();
            for (int j = 0; j < child.getLength(); j++) {
               Node eName = child.item(j);
               if (eName.getNodeName().equals("Name")) {
                  dataCol.name = eName.getTextContent();
                  dataCol.name = dataCol.name.trim();
                  break;
               }
            }
         }
         Node parent = eCourse.getParentNode();
         elsCollected = crsCollectedPerParent.get(parent);
         if (elsCollected == null) {
            elsCollected = new ArrayList<Element>();
            crsCollectedPerParent.put(parent, elsCollected);
         }
         elsCollected.add(eCourse);
      }
      List<Element> tmpCrsList;
      if (trackList != null && trackList.getLength() > 0) {
         Iterator<List<Element>> i = elsCollectedPerParent.values().iterator();
         while (i.hasNext()) {
            tmpTrkList = i.next();
            Iterator<Element> i2 = tmpTrkList.iterator();
            while (i2.hasNext()) {
               // Each Track element opens a new track, so tracks sharing a parent still stay
               // separate, grouped in the order their parents first appeared.
               dataCol.addTrack();
               parseTrack(i2.next());
            }
         }
      }

      if (courseList != null && courseList.getLength() > 0) {
         Iterator<List<Element>> i = crsCollectedPerParent.values().iterator();
         while (i.hasNext()) {
            tmpCrsList = i.next();
            Iterator<Element> i2 = tmpCrsList.iterator();
            while (i2.hasNext()) {
               Element eCrs = i2.next();
               // without any track data so far the course points form a track of their own,
               // otherwise they are merged into the existing track records
               boolean addDirectly;
               // Checked again for every course: once any records exist, every later course is
               // merged rather than added as a track.
               if (dataCol.hasAnyData()) {
                  addDirectly = false;
               } else {
                  addDirectly = true;
               }
               if (addDirectly) {
                  dataCol.addTrack();
               }
               parseCourse(eCrs, addDirectly);
            }
         }
      }
   }

   private void parseTrack(Element eTrk) {
      NodeList trackpointList = eTrk.getElementsByTagName("Trackpoint");
      for (int j = 0; j < trackpointList.getLength(); j++) {
         Element eTrkpt = (Element)trackpointList.item(j);
         long tstamp;
         // After one trackpoint lacks a readable time, the flag stays cleared and later
         // trackpoints skip the lookup and get Long.MIN_VALUE.
         if (dataCol.allPointsHaveTimeInfo) {
            // only check when time info still potentially there
            String timeStr = parseFromElement(eTrkpt, "Time");
            if (timeStr != null) {
               tstamp = getTimeStamp(timeStr);
               if (tstamp == Long.MIN_VALUE) {
                  dataCol.allPointsHaveTimeInfo = false;
               }
            } else {
               dataCol.allPointsHaveTimeInfo = false;
               tstamp = Long.MIN_VALUE;
            }
         } else {
            tstamp = Long.MIN_VALUE;
         }
         LatLonAlt coord = new LatLonAlt(
                                          parseFromElement(eTrkpt, "LongitudeDegrees"),
                                          parseFromElement(eTrkpt, "LatitudeDegrees"),
                                          parseFromElement(eTrkpt, "AltitudeMeters")
         );
         // Trackpoints with invalid coordinates are skipped without a log entry.
         if (coord.isValid()) {
            dataCol.addRecord(coord.asRecord(null, tstamp));
         }
      }
   }

   private void parseCourse(Element eCourse, boolean addDirectly) {
      NodeList coursePointList = eCourse.getElementsByTagName("CoursePoint");
      for (int j = 0; j < coursePointList.getLength(); j++) {
         Element eCrsPnt = (Element)coursePointList.item(j);
         String name = parseFromElement(eCrsPnt, "Name");
         if (name == null) {
            name = parseFromElement(eCrsPnt, "Note");
         }
         // Example: a PointType that TurnInfo.parse maps to "C", with the name "Exit 2 onto road",
         // gives the name "@TI_RNDB:2"; a type mapped to "???" leaves the name unchanged.
         String pointType = parseFromElement(eCrsPnt, "PointType");
         if (pointType != null) {
            // a known point type replaces the name by its turn info
            String turnInfo = TurnInfo.parse(pointType);
            if (!turnInfo.equals("???")) {
               if (turnInfo.equals("C")) {
                  turnInfo = extractRNDBExitInfoTCX(turnInfo, name, parseFromElement(eCrsPnt, "Note"));
               }
               name = "@TI_" + turnInfo;
            }
         }
         long tstamp = Long.MIN_VALUE;
         // Times are read only for directly added course points; merged ones keep Long.MIN_VALUE,
         // as handleNewRecord copies only names.
         if (addDirectly && dataCol.allPointsHaveTimeInfo) {
            String timeStr = parseFromElement(eCrsPnt, "Time");
            if (timeStr != null) {
               tstamp = getTimeStamp(timeStr);
               if (tstamp == Long.MIN_VALUE) {
                  dataCol.allPointsHaveTimeInfo = false;
               }
            } else {
               dataCol.allPointsHaveTimeInfo = false;
            }
         }
         LatLonAlt coord = new LatLonAlt(
                                          parseFromElement(eCrsPnt, "LongitudeDegrees"),
                                          parseFromElement(eCrsPnt, "LatitudeDegrees"),
                                          parseFromElement(eCrsPnt, "AltitudeMeters")
         );
         if (coord.isValid()) {
            handleNewRecord(coord.asRecord(name, tstamp), addDirectly);
         }
      }
   }

    /**
     * Returns "RNDB:" plus the exit number when one can be read, otherwise the given value
     * unchanged. With the name "im kreisve" the number comes from a note starting with "im
     * kreisverkehr ausfahrt ", else from a name starting with "exit ". The number must be followed
     * by a space: for "Exit 2" alone indexOf returns -1, substring throws, and the value stays as
     * given.
     */
    private String extractRNDBExitInfoTCX(String skmExitNr, String name, String note)
    {
      // the roundabout exit number is read from the note or the name if present
      int ndeExtrNr = -1;

         if (name != null) {
            String lowerName = name.toLowerCase(Locale.US);
            if (note != null || !lowerName.equals("im kreisve")) {
              try {
                if (lowerName.equals("im kreisve")) {
                  if (!note.toLowerCase(Locale.US).startsWith("im kreisverkehr ausfahrt ")) {
                    ndeExtrNr = -1;
                  } else {
                    // skip the prefix
                    String exitStr = note.substring(25);
                    ndeExtrNr = Integer.parseInt(exitStr.substring(0, exitStr.indexOf(' ')));
                  }
                } else {
                   if (lowerName.startsWith("exit ")) {
                     String exitStr = name.substring(5);
                     ndeExtrNr = Integer.parseInt(exitStr.substring(0, exitStr.indexOf(' ')));
                   } else {
                     ndeExtrNr = -1;
                   }
                }
              } catch (Exception e) {
                ndeExtrNr = -1;
              }
            } else {
              ndeExtrNr = -1;
            }
         } else {
            ndeExtrNr = -1;
         }
         if (ndeExtrNr > -1) {
            skmExitNr = "RNDB:"+ ndeExtrNr;
         }
         return skmExitNr;
    }

    /**
     * Unlike KMLParser's handleNewRecord, only the name is merged: it is set on the matching track
     * record if that record has none, logged and dropped otherwise, and a named point without a
     * match goes to miaPoints. Unnamed points that are not added directly are discarded.
     */
    private void handleNewRecord(Record pRecord, boolean addDirectly) {
       if (pRecord != null) {
          if (addDirectly) {
             dataCol.addRecord(pRecord);
          } else {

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
                 dataCol.miaPoints.add(pRecord);
               }
             }
          }
       }
    }
}
