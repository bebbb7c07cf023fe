/*
 * Turns parsed track data into a Path. Parsers fill a PathDataCollector with tracks of Records
 * plus a separate list of points. createPathObj validates that data, builds the Path with pauses
 * between tracks, and attaches the points' names to nearby track records. Records are also indexed
 * by a position key, made from latitude and longitude scaled by 1e7 and truncated to int, which
 * lets records missing elevation borrow it from another record at the same spot. A shared
 * DocumentBuilderFactory with external entities turned off supplies the XML parsers.
 */
package com.ixvolor.gpslogger.parser;

import android.util.Log;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordPAUSE;
import com.ixvolor.gpslogger.parser.gpx.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class AbstractPathConverter {
   protected final static String TAG = "PARSER";

   /**
    * Create record key based upon round latitude / longitude int. <p/> multiply round position by
    * factor 10 million to convert to int.
    */
   private static String genKeyFromRec(Record r) {
      return genKeyFromLatLonInt(r.getLatitude(), r.getLongitude());
   }

   private static String genKeyFromLatLonInt(double latitude, double longitude) {
      // Example: 48.1234567, 11.5 gives "481234567:115000000". intValue truncates toward zero, so
      // positions that differ by less than 1e-7 degrees share a key; even 180 degrees (1.8e9)
      // still fits an int.
      return new Double(latitude * 1e7).intValue() + ":" + new Double(longitude * 1e7).intValue();
   }

   protected static String genKeyFromPoint(Point wpt) {
      return genKeyFromLatLonInt(wpt.getLatitude(), wpt.getLongitude());
   }

   private static DocumentBuilderFactory docBuilderFactory;

   /**
    * Get DocumentBuilderFactory instance.
    * 
    * @return DocumentBuilderFactory instance
    */
   protected static DocumentBuilderFactory getDocBuilderFactory() {
      // Created lazily on first use and reused for every later builder.
      if (docBuilderFactory == null) {
         docBuilderFactory = DocumentBuilderFactory.newInstance();
         // external entities are never needed for track files
         try {
            // If a parser rejects either feature, it keeps its default for that feature; entity
            // reference expansion is still turned off below.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (ParserConfigurationException e) {
         }
         docBuilderFactory.setExpandEntityReferences(false);
      }
      return docBuilderFactory;
   }

   /**
    * Get DocumentBuilder instance.
    * 
    * @return DocumentBuilder instance
    */
   protected static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
      return getDocBuilderFactory().newDocumentBuilder();
   }

   /**
    * Builds a path from the collected tracks, inserting pauses between track segments and
    * attaching the names of the miaPoints to their closest track records.
    * 
    * @param pdc
    * @param save
    *            - immediately create path in Database
    * @param forceNoMSL
    */
   protected static Path createPathObj(PathDataCollector pdc, boolean save, boolean forceNoMSL) {

      // Validation runs first because it reorders tracks and may rewrite the timestamps and
      // elevations that the records carry into the path.
      pdc.validate();

      Path path = null;
      String ts = Path.fNameSdf.format(new Date(System.currentTimeMillis())) + "I";
      String fname = pdc.name;
      // An empty name is treated like no name. Example: "tour.gpx" becomes "tour", then "_" and
      // the timestamp ending in "I"; without a name the timestamp alone is used.
      if (fname != null && fname.length() == 0) {
         fname = null;
      }
      if (fname != null) {
         int xi = fname.indexOf('.');
         if (xi > -1) {
            fname = fname.substring(0, xi);
         }
         fname += "_" + ts;
      } else {
         fname = ts;
      }

      path = new Path(fname);

      if (forceNoMSL) {
         path.mUseMslForThisPath = false;
         path.mForceNoMsl = true;
      }

      path.getUUID();

      Record lrec = null;
      boolean lastSegEnddedWithPause = false;
      for (int nTrack = 0; nTrack <= pdc.trackIndex; nTrack++) {
         for (Record rec : pdc.trackList.get(nTrack)) {
            if (rec != null) {
               if (lrec != null) {
                  // GPX POIs
                  double dlrec = lrec.getDistance(rec, false);
                  // An unnamed record closer than 0.0001 to the last added record is dropped as a
                  // duplicate; named records pass this check so waypoints survive.
                  if (rec.getName() == null && dlrec < 0.0001) {
                     continue;
                  }
               }
               // Between tracks two pauses are written: one at the ending track's last timestamp
               // (flagged true), and one at the next track's first timestamp minus 1 ms.
               if (lastSegEnddedWithPause) {
                  path.addNewRecordPAUSE(new RecordPAUSE(rec.tStamp - 1, false, false));
                  lastSegEnddedWithPause = false;
               }
               lrec = path.addNewRecordGPS(rec, true);
            }
         }
         if (nTrack < pdc.trackIndex && lrec != null) {
            path.addNewRecordPAUSE(new RecordPAUSE(lrec.tStamp, true, false));
            lastSegEnddedWithPause = true;
        }
      }

      path.postProcessAfterPathCompleted();

      // MIA-POINTS
      if (pdc.miaPoints.size() > 0) {
         for (Record mia : pdc.miaPoints) {
            if (mia.getName() != null) {
               // A named point only names its closest track record if that record has no name yet,
               // so the first point to claim a record wins.
               NormalizedLocation timm = path.getClosestLocation(mia, 0);
               if (timm != null) {
                  Record trec = path.getRecordAtIndexNoChecks(timm.orgPathIdx);
                  if (trec.getName() == null) {
                     double dd = trec.getFastDistance(mia, false);
                     if (dd < 10) {
                        trec.setName(mia.getName());
                     } else {
                        StringBuilder sbfname = new StringBuilder();
                        sbfname.append("OFFM@");
                        sbfname.append(mia.getLatitude());
                        sbfname.append("@");
                        sbfname.append(mia.getLongitude());
                        sbfname.append("@");
                        sbfname.append(mia.getName());
                        trec.setName(sbfname.toString());
                     }
                  }
               }
            }
         }
      }

      // Only paths with more than one record get the import metadata and a date taken from the
      // first record, and are saved through the import routine.
      if (path.getCount() > 1) {
         path.setIsImported(true);
         List<String> paramList = new ArrayList<String>();
         paramList.add("ISIMP" + "@" + "RTED" + "_");
         if (path.getUUID() != null) {
            paramList.add("GPSLUUID" + "_" + path.getUUID());
         }
         path.setTrackLoadingMetaData(paramList.toArray(new String[paramList.size()]));

         if (path.hasGPSCount()) {
            long ts0 = path.getRecordAtIndexNoChecks(0).getTimestamp();
            path.setDate(ts0);
         }

         if (save) {
            GPSLoggerCore.getInstance().savePathAfterImport(path);
        }
         path.postProcessPathAfterLoading();

      } else {
         // A path of at most one record is saved as a single location; an unnamed record gets the
         // collector name, or "loc_" plus the current millis when the collector has none.
         if (save) {
            // delegate to regular save routine
            Record rec = path.getRecordAtIndexNoChecks(0);
            if (rec.getName() == null) {
               if (pdc.name == null) {
                  pdc.name = "loc_" + System.currentTimeMillis();
               }
               rec.setName(pdc.name);
            }
            GPSLoggerCore.getInstance().saveRecord(rec, pdc.name);
         }
      }
      return path;
   }

   /**
    * Return null if name is "wpt" (case-insensitive) alone or followed by a positive integer,
    * otherwise the name unchanged.
    */
   protected static String checkForWptOnlyContent(String fname) {
      // Example: "WPT12" and "wpt" return null, while "wpt0", "wpt-3", "wpt1.5" and "wptA" come
      // back unchanged, because 0 and negatives are not above Double.MIN_VALUE and non-integers
      // fail to parse.
      if (fname != null && fname.toLowerCase(Locale.US).startsWith("wpt")) {
         if (fname.length() > 3) {
            try {
               double dfname = Integer.parseInt(fname.substring(3));
               if (dfname > Double.MIN_VALUE) {
                  fname = null;
               }
            } catch (NumberFormatException e) {
            }
         } else {
            fname = null;
         }
      }
      return fname;
   }

   // ****************************************************************************************
   // PATH DATA COLLECTOR
   // ****************************************************************************************

   protected static class PathDataCollector {

      /**
       * 20 km/h, used to make up timestamps for points without time data.
       */
      private static final double AVGSPEED = 5.55555555; // m/s
      /**
       * -1 means no track yet, so addTrack must be called before the first addRecord.
       */
      private int trackIndex = -1;
      List<List<Record>> trackList = new ArrayList<List<Record>>();
      /**
       * A later record at the same key replaces the earlier one, so each key maps to the last
       * record added at that position.
       */
      HashMap<String, Record> dataMap = new HashMap<String, Record>();
      String name;
      List<Record> miaPoints = new ArrayList<Record>();
      boolean isGPSLoggerGPXFile = false;
      String lastStreetName;
      boolean allPointsHaveTimeInfo;

      public PathDataCollector(String name_, boolean allPointsHaveTimeInfo_) {
         this.name = name_;
         this.allPointsHaveTimeInfo = allPointsHaveTimeInfo_;
      }

      public synchronized void addRecord(Record rec) {
         trackList.get(trackIndex).add(rec);
         dataMap.put(genKeyFromRec(rec), rec);
      }

      public synchronized void addTrack() {
         trackIndex++;
         trackList.add(new ArrayList<Record>());
      }

      public boolean hasAnyData() {
         // Looks only at the current, most recently added track, so an empty last track reports no
         // data even if earlier tracks have records.
         return trackIndex > -1 && trackList.get(trackIndex).size() > 0;
      }

      public void validate() {
         // Elevation patching uses the position index, and timestamps are generated after
         // reordering, so they increase along the final track order.
         validateElevation();
         validateTrackOrder();
         validateTimeStamps();
      }

      private void validateElevation() {
         int npatchedEle = 0;
         for (List<Record> tr : trackList) {
            for (Record rec : tr) {
               // A record lacking elevation takes it from the record stored under its key; if that
               // record is the same one or also lacks elevation, nothing changes.
               if (Float.isNaN(rec.getAltGpsWgs84())) {
                  Record orec = dataMap.get(genKeyFromRec(rec));
                  if (orec != null) {
                     float alt = orec.getAltGpsWgs84();
                     if (!Float.isNaN(alt)) {
                        rec.setAltGpsWgs84ForImporterOnly(alt);
                        npatchedEle++;
                     }
                  }
               }
            }
         }
         if (npatchedEle > 0) {
            Log.d(TAG, "patching elevation for " + npatchedEle + " records");
         }
      }

      /**
       * If there are more than two tracks (trackIndex > 1) they are reordered so that each track
       * follows the one whose last record is closest to its first record.
       */
      public void validateTrackOrder() {
         // Runs only with three or more tracks. Starting from the first track, it repeatedly picks
         // the remaining track whose first record is closest to the current last record, ending
         // the search early at a near-zero distance. Every track must be non-empty here. The track
         // count stays the same, so trackIndex remains valid.
         if (trackIndex > 1) {
            List<List<Record>> ordered = new ArrayList<List<Record>>();
            List<Record> tr = trackList.remove(0);
            ordered.add(tr);
            Record currRec = tr.get(tr.size() - 1);
            while (trackList.size() > 0) {
               List<Record> ntr = tr;
               double dist = Double.MAX_VALUE;
               for (List<Record> itr : trackList) {
                  double idist = itr.get(0).getFastDistance(currRec, false);
                  if (idist < dist) {
                     dist = idist;
                     ntr = itr;
                  }
                  if (dist <= 0.0001) {
                     break;
                  }
               }
               trackList.remove(ntr);
               tr = ntr;
               ordered.add(tr);
               currRec = tr.get(tr.size() - 1);
            }
            trackList = ordered;
         }
      }

      public void validateTimeStamps() {
         // When time data is incomplete, every record across all tracks is re-timed. The first
         // record gets the current time, and each next one gets the previous time plus the travel
         // time at AVGSPEED; e.g. points 100 m apart add 100 / 5.5556 * 1000 = 18000 ms.
         if (!allPointsHaveTimeInfo) {
            Record lrec = null;
            long lts = GPSLoggerCore.getCurrentTimestamp();
            for (List<Record> tr : trackList) {
               for (Record rec : tr) {
                  if (lrec != null) {
                     double dist = Dist.distanceV2(rec.getLatitude(), rec.getLongitude(), lrec.getLatitude(), lrec.getLongitude());
                     double dts = dist / AVGSPEED * 1000.0;
                     lts = lrec.tStamp + (long) dts;
                  }
                  rec.tStamp = lts;
                  lrec = rec;
               }

            }
         }
      }

      /**
       * <i>Currently not used </i> <p>
       * Check if time for all points in all tracks are properly set.
       * 
       * @return <i>true</i> if a single t-stamp is missing or <i>false</i> when all timestamps
       *         in all tracks and segments are set
       */
      @SuppressWarnings("unused")
      private boolean isTimeInfoMissing() {
         for (List<Record> tr : trackList) {
            for (Record loc : tr) {
               if (loc.tStamp == Long.MIN_VALUE) {
                  return true;
               }
            }
         }
         return false;
      }

      public Record lookUpTrackRecord(Record rec) {
         // Returns the record last stored at the same rounded position, or null.
         return dataMap.get(genKeyFromRec(rec));
      }
   }

}
