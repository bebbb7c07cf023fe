/*
 * Replays a path as a moving position. A running total distance is mapped to the two consecutive
 * records whose distances from start bracket it, and latitude and longitude are interpolated
 * linearly between them. recBefor, recAfter and idx form a cursor that only moves forward, and
 * records it passes come back as clones beside the position. The path is either passed in or read
 * from a raw resource chosen by a key string. checkAndSkip can swap it for a copy starting near a
 * given record.
 */
package com.ixvolor.gpslogger.data;

import android.content.Context;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class PathSimulation {
	private Path iPathToSimulate;
	private double totalDistanceTraveled = 0;
	public boolean recStarted = false;
	public boolean endReached = false;
	public Record recBefor;
	public Record recAfter;
	/**
	 * Index of recAfter in the current path; recBefor sits at idx - 1.
	 */
	private int idx;
	private String pathRawResIdKey = null;

	/**
	 * The resource holds an int count followed by that many pairs of latitude and longitude
	 * doubles. Timestamps start now and step 5 ms per point, so 1000 points span 5000 ms. Any
	 * failure returns null.
	 */
	private static Path initRowPath(Context context, String pathName, int rawResId, float normalizeInterval) {
		InputStream is = null;
		try {
			Path pathToSimulate = new Path(pathName);
			pathToSimulate.mForceNoMsl = true;
			pathToSimulate.mUseMslForThisPath = false;
			pathToSimulate.setNormalizationInterval(normalizeInterval);
			is = context.getPackageManager().getResourcesForApplication("com.ixvolor.gpslogger").openRawResource(rawResId);	

			DataInputStream dis = new DataInputStream(is);
			int cnt = dis.readInt();
			double lat = 0;
			double lon = 0;
			long deltaTs = 5;
			int timestampMs = 0;
			long tsNow = GPSLoggerCore.getCurrentTimestamp();
			for (int i = 0; i < cnt; i++) {
				lat = dis.readDouble();
				lon = dis.readDouble();
				timestampMs = (int) (i*deltaTs);
				Record rec = new Record(timestampMs + tsNow, lat, lon);
				pathToSimulate.addNewRecordGPS(rec, true);
			}
			
			return pathToSimulate;
		} catch (Throwable e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * The cursor starts on the segment from record 0 to record 1, but only when the path has more
	 * than one record; otherwise recBefor and recAfter stay null.
	 */
	public PathSimulation(Path pathToSim) {
		iPathToSimulate = pathToSim;
		if (hasEntries()) {
			recBefor = iPathToSimulate.getRecordAtIndexNoChecks(0);
			recAfter = iPathToSimulate.getRecordAtIndexNoChecks(1);
			idx = 1;
		}
	}

	public PathSimulation(String rowSimRawResStr) {
		int id = 0;
		float normalizeInterval = 1.0f;
		// Keys match case-insensitively. The numeric key selects the same resource as the first
		// name, and any unknown key falls back to the resource and interval of 00000002EMS.
		switch (rowSimRawResStr.toUpperCase()) {
			case "00000001AMSTERDAM":
			case "2131755011": {
				id = R.raw.row_00000001amsterdam;
				normalizeInterval = 1.0f;
				break;
			}
			case "00000002EMS": {
				id = R.raw.row_00000002ems;
				normalizeInterval = 4.0f;
				break;
			}
			case "00000003RHEIN": {
				id = R.raw.row_00000003rhein;
				normalizeInterval = 16.0f;
				break;
			}
			default: {
				id = R.raw.row_00000002ems;
				normalizeInterval = 4.0f;
				break;
			}
		}
		Path pathToSim = initRowPath(BaseApp.getAppContext(), "aRowSimulation", id, normalizeInterval);
		iPathToSimulate = pathToSim;
		// The key is kept as passed, not upper-cased.
		pathRawResIdKey = rowSimRawResStr;
		if (hasEntries()) {
			recBefor = iPathToSimulate.getRecordAtIndexNoChecks(0);
			recAfter = iPathToSimulate.getRecordAtIndexNoChecks(1);
			idx = 1;
		}
	}

	public Path getSimPath() {
		return iPathToSimulate;
	}
	
	public String getRawResIdKey() {
		return pathRawResIdKey;
	}

	/**
	 * climbInPPM / 10000 gives the grade, clamped to 0..pMaxGrade: 45000 gives 4.5, cut to 4 when
	 * pMaxGrade is 4, and a descent gives 0.
	 */
	public float getCurrentPosiveGrade(int pMaxGrade) {
		if (recAfter != null) {
			float ret = recAfter.getClimbInPPM() / 10000.0f;
			if (ret < 0) {
				return 0;
			} else if (ret <= pMaxGrade) {
				return ret;
			} else {
				return pMaxGrade;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Finds the normalized location nearest pLastRec and steps back one index. If pLastRec lies
	 * within 5 * NORMALIZE_DELTA of that location, it builds a path starting there and going on
	 * with the original records, then resets the cursor to its start. totalDistanceTraveled and
	 * endReached are left as they are.
	 */
	public void checkAndSkip(Record pLastRec) {
		if (pLastRec != null) {
			NormalizedLocation nl = iPathToSimulate.getClosestLocation(pLastRec, 0);
			if (nl != null) {
				int idxBefore = Math.max(0, nl.normalizedPathIndex-1);
				NormalizedLocation nlBefore = iPathToSimulate.mNormalizedLocations.get(idxBefore);
				if (nlBefore.getDistance(pLastRec) < (iPathToSimulate.NORMALIZE_DELTA * 5f)) {
					int orgPathIdx = iPathToSimulate.getRecordAtIndexNoChecks(nlBefore.orgPathIdx).normalizeIndex;
					// If the source record's normalize index does not go past the location's
					// index, the copy starts at the next source record; otherwise it starts at
					// that record itself.
					int idxBelowEqual = orgPathIdx <= nlBefore.normalizedPathIndex ? nlBefore.orgPathIdx+1 : orgPathIdx > nlBefore.normalizedPathIndex ? nlBefore.orgPathIdx : -1;
					if (idxBelowEqual > -1) {
						long tsNow = GPSLoggerCore.getCurrentTimestamp();
						Path newPath = new Path(iPathToSimulate.getName());
						// Timestamps are rebased to now at 5 ms per original index, so the start
						// point sits 5 ms before the first copied record.
						Record rBef = new Record((idxBelowEqual-1)*5 + tsNow, nlBefore.lat, nlBefore.lon);
						newPath.addNewRecordGPS(rBef, true);
						for (int i = idxBelowEqual; i < iPathToSimulate.getCount(); i++) {
							Record r = iPathToSimulate.getRecordAtIndexNoChecks(i);
							int timestampMs = (int) (i*5);
							Record rAdd = new Record(timestampMs + tsNow, r.latitude, r.longitude);
							newPath.addNewRecordGPS(rAdd, true);
						}
						// The path is replaced only when the copy has at least two records, so the
						// cursor always has a segment.
						if (newPath.getCount() > 1) {
							iPathToSimulate = newPath;
							recBefor = iPathToSimulate.getRecordAtIndexNoChecks(0);
							recAfter = iPathToSimulate.getRecordAtIndexNoChecks(1);
							idx = 1;
						}
					}
				}
			}
		}
	}

	public double getTotalDistanceTraveled() {
		return totalDistanceTraveled;
	}

	/**
	 * Lowers the distance from start of recBefor and every later record by delta; earlier records
	 * keep theirs.
	 */
	public void subtractDelta(double delta) {
		for (int i = recBefor.pathIndex; i < iPathToSimulate.getCount(); i++) {
			Record rec = iPathToSimulate.getRecordAtIndexNoChecks(i);
			rec.setDeltaDistanceFromStart(rec.getDeltaDistanceFromStart()-delta);
		}
	}

	/**
	 * latLon is a two-element latitude, longitude pair; multiAdd lists clones of the records
	 * passed on the way, or is null when none were passed.
	 */
	public class NextLatLon {
		public NextLatLon(double[] pLatLon, ArrayList<Record> pMultiAdd) {
			latLon = pLatLon;
			multiAdd = pMultiAdd;
		}
		public double[] latLon;
		public ArrayList<Record> multiAdd;
	}
	/**
	 * The new total is stored even when no position is returned.
	 */
	public NextLatLon getNextLatLon(double deltaMetersToConsider) {
		double totalDist = totalDistanceTraveled + deltaMetersToConsider;
		return getNextLatLonForTotalDistance(totalDist);
	}

	public NextLatLon getNextLatLonForTotalDistance(double totalDist) {
		double[] ret = null;
		if (endReached) {
			return null;
		} else {
			totalDistanceTraveled = totalDist;
		}
		ArrayList<Record> multiAdd = null;
		// Moves the cursor until recAfter lies at or beyond the target, collecting a clone of each
		// passed record with its calculated values. Passing the last record sets endReached and
		// returns null, and the collected clones are dropped.
		while (recAfter.getDeltaDistanceFromStart() < totalDistanceTraveled) {
			if (multiAdd == null) {
				multiAdd = new ArrayList<>();
			}
			Record recAfterClone = recAfter.clone();
			recAfter.copyCalcValsTo(recAfterClone);
			multiAdd.add(recAfterClone);
			idx++;
			if ((recAfter = iPathToSimulate.getRecordAtIndex(idx)) == null) {
				endReached = true;
				return null;
			} else {
				recBefor = iPathToSimulate.getRecordAtIndex(idx - 1);
			}
		}
		double beforDist = recBefor.getDeltaDistanceFromStart();
		double afterDist = recAfter.getDeltaDistanceFromStart();
		// Gives null when the target lies before recBefor, such as a total below the first
		// record's distance.
		if (beforDist <= totalDistanceTraveled && afterDist >= totalDistanceTraveled) {
			double metersLeft = totalDistanceTraveled - beforDist;
			if (afterDist == totalDistanceTraveled) {
				ret = new double[]{recAfter.getLatitude(), recAfter.getLongitude()};
			} else if (beforDist == totalDistanceTraveled) {
				ret = new double[]{recBefor.getLatitude(), recBefor.getLongitude()};
			} else {
				// The fraction is metersLeft / recAfter.getDeltaDistance(), so the segment length
				// comes from recAfter: before at 100 m, after at 150 m with delta 50, and a target
				// of 120 m move 0.4 of the latitude and longitude change.
				double wholeDistBetweenRecs = recAfter.getDeltaDistance();
				double wholeDeltaLatJump = recAfter.getLatitude() - recBefor.getLatitude();
				double wholeDeltaLonJump = recAfter.getLongitude() - recBefor.getLongitude();
				double latJump = wholeDeltaLatJump * metersLeft / wholeDistBetweenRecs;
				double lonJump = wholeDeltaLonJump * metersLeft / wholeDistBetweenRecs;
				double lat = recBefor.getLatitude() + latJump;
				double lon = recBefor.getLongitude() + lonJump;
				ret = new double[]{lat, lon};
			}

		} else {
			return null;
		}
		return new NextLatLon(ret, multiAdd);
	}

	/**
	 * A path with one record cannot form a segment, so it counts as having no entries.
	 */
	public boolean hasEntries() {
		return iPathToSimulate.getCount() > 1;
	}

	public Record getFirstRecord() {
		return iPathToSimulate.getRecordAtIndexNoChecks(0);
	}

}
