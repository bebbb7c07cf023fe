/*
 * Holds one point of a path resampled at regular spacing, linked back to its source record by
 * index, with altitude and climb values computed for it. Altitude comes from the pressure-derived
 * value when that is set, else from GPS. Average altitude comes either from a window of
 * neighbouring locations, using running altitude sums, or from the path's pressure readings
 * converted to altitude. Locations can be built from a Record and turned back into one, compared
 * by time and position, measured against records, and written in a fixed binary layout.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.GPSLoggerCore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class NormalizedLocation {

	public final long tStamp;
	public final int normalizedPathIndex; //1..n (-1 = not set)
	public int orgPathIdx; //index in Vector<Record> path.records;
	public final double lat;
	public final double lon;
	protected double altGpsWgs84;
	protected float altPsi = Float.NaN;
	/**
	 * Sum of the GPS altitudes before this location, so getAvgAltGps reads a window sum from two
	 * entries without a loop.
	 */
	protected double altGpsSumBeforeThisLoc = 0d;
	public String name = null;
	public double distToEnd = Double.NaN;
	public double climbMetersFromStart = Double.NaN;
	public float vamClimbAscend = Float.NaN;
	public int preCalcClimbInPPM = -1;
	public double preCalcAvgAlt = Double.NaN;


	public NormalizedLocation(int orgRecIdx, int normalizedPathIndex, long tStamp, double lat, double lon, double altGpsWgs84) {
		this.orgPathIdx = orgRecIdx;
		this.normalizedPathIndex = normalizedPathIndex;
		this.tStamp = tStamp;
		this.lat = lat;
		this.lon = lon;
		this.altGpsWgs84 = altGpsWgs84;
	}

	public NormalizedLocation(int orgRecIdx, int normalizedPathIndex, long tStamp, double lat, double lon, double altGpsWgs84, double altGpsSumBeforeThisLoc) {
		this.orgPathIdx = orgRecIdx;
		this.normalizedPathIndex = normalizedPathIndex;
		this.tStamp = tStamp;
		this.lat = lat;
		this.lon = lon;
		this.altGpsWgs84 = altGpsWgs84;
		this.altGpsSumBeforeThisLoc = altGpsSumBeforeThisLoc;
	}
	
	/**
	 * Builds an unindexed location (both indexes -1) with NaN GPS altitude; a null record gives
	 * position 0,0 at the current timestamp.
	 */
	public NormalizedLocation(Record rec) {
		orgPathIdx = -1;
		normalizedPathIndex = -1;
		if (rec != null) {
			this.tStamp = rec.tStamp;
			this.lat = rec.latitude;
			this.lon = rec.longitude;			
			name = rec.name;
		} else {
			this.tStamp = GPSLoggerCore.getCurrentTimestamp();
			this.lat = 0d;
			this.lon = 0d;			
		}
		altGpsWgs84 = Double.NaN;
	}

	public float getAlt() {
		if (Float.isNaN(altPsi)) {
			return (float) altGpsWgs84;
		} else {
			return altPsi;
		}
	}

	@Override
	public String toString() {
		return "https://maps.google.com/maps?q=" + lat + "," + lon + " [" + normalizedPathIndex + " lat:" + lat + " lon:" + lon + " alt:" + altGpsWgs84 + "]";
	}

	/**
	 * A null record yields Double.MAX_VALUE, larger than any real distance; the fast variants
	 * below do the same.
	 */
	public double getDistance(Record rec) {
		if (rec != null) {
			return Dist.distanceV2(lat, lon, rec.latitude, rec.longitude);
		} else {
			return Double.MAX_VALUE;
		}
	}

	public double getFastDistance(Record rec) {
		if (rec != null) {
			return Dist.distanceV1(lat, lon, rec.latitude, rec.longitude);
		} else {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Uses the altitude difference as a third axis, with getAlt preferring pressure altitude: 30 m
	 * apart on the ground and 40 m apart in height gives sqrt(900 + 1600) = 50 m.
	 */
	public double getFastDistance(Record rec, boolean withAlt) {
		if (rec != null) {
			double dist = Dist.distanceV1(lat, lon, rec.latitude, rec.longitude);
			return withAlt ? Math.sqrt(Math.pow((rec.getAlt() - getAlt()), 2) + Math.pow(dist, 2)) : dist;
		} else {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Copies only indexes, time, position and GPS altitude, so the running sum goes back to 0 and
	 * altPsi, name and the computed values go back to their defaults; clone2 also keeps the
	 * running sum.
	 */
	@Override
	public NormalizedLocation clone() {
		return new NormalizedLocation(orgPathIdx, normalizedPathIndex, tStamp, lat, lon, altGpsWgs84);
	}

	protected NormalizedLocation clone2() {
		return new NormalizedLocation(orgPathIdx, normalizedPathIndex, tStamp, lat, lon, altGpsWgs84, altGpsSumBeforeThisLoc);
	}

	/**
	 * Locations of the same runtime class are equal when timestamp, latitude and longitude match
	 * exactly; any other object falls back to Object identity.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj.getClass().equals(getClass())) {
			NormalizedLocation nlComp = (NormalizedLocation) obj;
			ret |= nlComp.tStamp == tStamp && nlComp.lat == lat && nlComp.lon == lon;
		} else {
			ret = super.equals(obj);
		}
		return ret;
	}

	/**
	 * The GPS window spans 2 * normalizeIntervals locations on each side: index 10 with
	 * normalizeIntervals 3 covers 4..16 before clamping.
	 */
	public double getAvgAlt(boolean isNrdWesternWorldViaPsisOnly, boolean cityMode, Path path, int max_effective_normalized_index, int normalizeIntervals) {
		if (isNrdWesternWorldViaPsisOnly) {
			return getPsiBasedAvgAlt(cityMode, path);
		} else {
			return getAvgAltGps(path.mNormalizedLocations, max_effective_normalized_index, normalizedPathIndex - (normalizeIntervals*2), normalizedPathIndex + (normalizeIntervals*2));
		}
	}

	/**
	 * Clamps the inclusive window to 0..max_effective_normalized_index and gives NaN when it
	 * shrinks to one index. Example: altitudes 10, 20, 30 at indexes 0..2 have sums before of 0,
	 * 10, 30, so window 0..2 gives 30 + 30 - 0 = 60 over 3 items = 20.
	 */
	private double getAvgAltGps(final ArrayList<NormalizedLocation> mNormalizedLocations, int max_effective_normalized_index, final int fromIdxIncl, final int toIdxIncl) {

		int fromIdx = Math.max(0, fromIdxIncl);
		int toIdx = Math.min(toIdxIncl, max_effective_normalized_index);
		toIdx = Math.max(0, toIdx);

		if (fromIdx >= toIdx) {
			return Double.NaN;
		} else {
			NormalizedLocation nlTo = mNormalizedLocations.get(toIdx);
			NormalizedLocation nlFrom = mNormalizedLocations.get(fromIdx);
			double altSum = nlTo.altGpsSumBeforeThisLoc + nlTo.altGpsWgs84 - nlFrom.altGpsSumBeforeThisLoc;
			double itemCnt = toIdx - fromIdx + 1;
			return altSum / itemCnt; 			
		}
	}
	
	/**
	 * Starts from the pressure record nearest this timestamp. In city mode with an averaged value,
	 * that value plus rtAdj is converted. Otherwise the average over 2 intervals around the record
	 * is tried first, then the raw psi plus rtAdj.
	 */
	private double getPsiBasedAvgAlt(boolean cityMode, Path path) {
		double ret = Float.NaN;
		RecordPSI lastPSIRec = path.mapPSI.getNearestValue(this.tStamp);
		if (cityMode && !Float.isNaN(lastPSIRec.avgPsi)) {
			ret = Dist.psiToAltForPathAt15DegreeCelsius(path, lastPSIRec.avgPsi + lastPSIRec.rtAdj);
		} else {
			int avgIntervals = 2;
			float avgPsi = path.mapPSI.calcAvgValue(lastPSIRec, avgIntervals, true);
			if (!Float.isNaN(avgPsi)) {
				ret = Dist.psiToAltForPathAt15DegreeCelsius(path, avgPsi);
			} else {
				ret = Dist.psiToAltForPathAt15DegreeCelsius(path, lastPSIRec.psi + lastPSIRec.rtAdj);
			}
		}
		return ret;
	}
	
	/**
	 * Same city-mode shortcut. Otherwise it averages pressure over the time span of the clamped
	 * window, at least 4000 ms, so a window from 10000 to 12500 ms still averages over 4000 ms. An
	 * empty window or a missing average gives NaN.
	 */
	private double getPsiBasedAvgAltOld(boolean cityMode, Path path, int max_effective_normalized_index, int fromIdxIncl, int toIdxIncl) {
		double ret = Float.NaN;		
		RecordPSI lastPSIRec = path.mapPSI.getNearestValue(this.tStamp);
		if (cityMode && !Float.isNaN(lastPSIRec.avgPsi)) {
			ret = Dist.psiToAltForPathAt15DegreeCelsius(path, lastPSIRec.avgPsi + lastPSIRec.rtAdj);
		} else {
			ArrayList<NormalizedLocation> mNormalizedLocations = path.mNormalizedLocations;
			
			int fromIdx = Math.max(0, fromIdxIncl);
			int toIdx = Math.min(toIdxIncl, max_effective_normalized_index);
			toIdx = Math.max(0, toIdx);
			if (fromIdx >= toIdx) {
				ret = Double.NaN;
			} else {
				long tsMaxInMs = mNormalizedLocations.get(toIdx).tStamp;
				long tsMinInMs = mNormalizedLocations.get(fromIdx).tStamp;
				int avgDurationMs = Math.max(4000, (int) (tsMaxInMs - tsMinInMs)); 
				float avgPsi = path.mapPSI.calcAvgValueInTsRange(lastPSIRec, avgDurationMs, true);
				if (Float.isNaN(avgPsi)) {
					ret = Double.NaN;
				} else {
					ret = Dist.psiToAltForPathAt15DegreeCelsius(path, avgPsi);
				}
			}
		}
		return ret;
	}
		
	/**
	 * Averages a pressure altitude per location over the clamped window. Each distinct nearest
	 * pressure record is converted once and reused by the following locations that map to it. The
	 * value is stored in altPsi unless it came from raw pressure in city mode. Locations without a
	 * pressure record are left out of the count, and any exception ends the loop with what was
	 * summed so far.
	 */
	private double getPsiBasedAvgAltOldOld(boolean cityMode, Path path, int max_effective_normalized_index, int fromIdxIncl, int toIdxIncl) {
		ArrayList<NormalizedLocation> mNormalizedLocations = path.mNormalizedLocations;

		int fromIdx = Math.max(0, fromIdxIncl);
		int toIdx = Math.min(toIdxIncl, max_effective_normalized_index);
		toIdx = Math.max(0, toIdx);

		double altSum = 0d;
		int cnt = 0;
		long lastRecTs = 0;
		float altPsi = Float.NaN;
		boolean isAvgPsiUsed = false;
		if (fromIdx < toIdx) {
			for (int i = fromIdx; i <= toIdx; i++) {
				// value summed up for this location; altPsi keeps the last converted psi value
				float altOfLoc;
				try {
					NormalizedLocation nlt = mNormalizedLocations.get(i);
					if (!Float.isNaN(nlt.altPsi)) {
						altOfLoc = nlt.altPsi;
					} else {
						RecordPSI lastPSIRec = path.mapPSI.getNearestValue(nlt.tStamp);
						if (lastPSIRec == null) {
							altOfLoc = Float.NaN;
						} else {
							if (lastRecTs != lastPSIRec.tStamp) {//only once (we don't have more recs than psi values (mapPSI) all should be instant fast
								lastRecTs = lastPSIRec.tStamp;
								if (cityMode && !Float.isNaN(lastPSIRec.avgPsi)) {
									altPsi = Dist.psiToAltForPathAt15DegreeCelsius(path, lastPSIRec.avgPsi + lastPSIRec.rtAdj);
									isAvgPsiUsed = true;
								} else {
									altPsi = Dist.psiToAltForPathAt15DegreeCelsius(path, lastPSIRec.psi + lastPSIRec.rtAdj);
									isAvgPsiUsed = false;
								}
							}
							if (isAvgPsiUsed || !cityMode) {
								nlt.altPsi = altPsi;
							}
							altOfLoc = altPsi;
						}
					}
				} catch (Exception e) {
					break;
				}

				if (!Float.isNaN(altOfLoc)) {
					altSum += altOfLoc;
					cnt++;
				}

			}
		}
		if (cnt > 1) {
			return altSum / cnt;
		} else if (cnt == 1) {
			return altSum; 
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Returns whichever is nearer by fast distance: the record at orgPathIdx or the one before it.
	 * At index 0 only the record at orgPathIdx is used.
	 */
	@Deprecated
	public Record getClosestOriginalRecord(Vector<Record> records) {
		Record recMainIdx = records.get(orgPathIdx);
		double distMainIdx = getFastDistance(recMainIdx);
		if (orgPathIdx > 0) {
			Record recIdxBelow = records.get(orgPathIdx - 1);
			double distIdxBelow = getFastDistance(recIdxBelow);
			if (distIdxBelow < distMainIdx) {
				return recIdxBelow;
			} else {
				return recMainIdx;
			}
		} else {
			return recMainIdx;
		}
	}

	/**
	 * Writes 49 fixed bytes plus the modified-UTF name (2-byte length and its bytes, empty for
	 * null). Unused float slots get NaN and the flag gets false. The normalize index is always -1,
	 * whatever this location's own index is.
	 */
	public void write03or04(DataOutputStream outputDataStream) throws IOException {
		outputDataStream.writeLong(tStamp); // 8 byte
		outputDataStream.writeFloat(Float.NaN);	// 4 byte
		outputDataStream.writeFloat(Float.NaN); // 4 byte
		outputDataStream.writeFloat((float) altGpsWgs84); // 4 byte; //alt
		outputDataStream.writeDouble(lat); // 8 byte;
		outputDataStream.writeDouble(lon); // 8 byte;
		outputDataStream.writeInt(-1); // 4 byte; //normalizeIndex
		if (name == null) {
			outputDataStream.writeUTF(""); // X byte variable
		} else {
			outputDataStream.writeUTF(name); // X byte;
		}
		outputDataStream.writeFloat(Float.NaN); // 4 byte;
		outputDataStream.writeFloat(Float.NaN); // 4 byte;
		outputDataStream.writeBoolean(false); // 1 byte;
	}

	/**
	 * Unset record values get NaN and -1 defaults; distance to end is copied only once it has been
	 * computed.
	 */
	public Record asRecordObject() {
		Record rec = new Record(name, tStamp, lat, lon, (float) altGpsWgs84, Float.NaN, Float.NaN, -1, -1f);
		if (!Double.isNaN(distToEnd)) {
			rec.setDistanceToEndInternalUseOnly(distToEnd);
		}
		return rec;
	}
	
}
