/*
 * Buffers data gathered before a path starts. GPS altitude/geoid values and psi values are kept
 * for about 30 seconds, and their averages give base pressure and base elevation. The autostart
 * constructor also keeps every base record from the last 60 seconds. When recording begins,
 * addAllBaseRecordsToPath copies the part of that buffer that starts near where movement began
 * into the new Path. mAll exists only for instances built with the autostart constructor, which is
 * why clear checks it for null.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.data.ele.EarthGravitationalModel;

import java.util.ArrayList;

public class PrePath {

    /**
     * Stays -1 for instances built with the autostart constructor.
     */
    private int psiSampleRateInMs = -1;

    private Last60SecondList mAll;

    private Last30SecondList mGPS = new Last30SecondList(), mPSI = new Last30SecondList();

    private Record mLastGpsRec = null, mAutostartRec = null;

    /**
     * Autostart distance threshold in the units of getFastDistance; -1 unless the autostart
     * constructor set it.
     */
    private int mMinDist = -1;

    public PrePath(int psiSampleRate) {
        psiSampleRateInMs = psiSampleRate;
    }

    public PrePath(Record rec, int distance) {
        mAll = new Last60SecondList();
        mAutostartRec = rec;
        mMinDist = distance;
    }

    public void clear() {
        if (mAll != null)
            mAll.clear();
        if (mGPS != null)
            mGPS.clear();
        if (mPSI != null)
            mPSI.clear();
    }

    /**
     * The record is also kept so getBaseElevationMSL has a position for the geoid model.
     */
    public void addGpsVal(Record rec) {
        ValueWithTs vwt = new ValueWithTs(rec.tStamp, rec.altGpsWgs84, rec.geoIdHeight);
        mGPS.add(vwt);
        mLastGpsRec = rec;
    }

    public void addPsiVal(long ts, float val) {
        // The NaN geoid makes getAvg leave psi entries out of the geoid mean.
        ValueWithTs vwt = new ValueWithTs(ts, val, Float.NaN);
        mPSI.add(vwt);
    }

    public synchronized void addRec(BaseRec rec) {
        mAll.add(rec);
    }

    /**
     * Returns -1 when no psi values are buffered.
     */
    public float getBasePsi() {
        float[] baseVals = mPSI.getAvg();
        if (!Float.isNaN(baseVals[0]))
            return baseVals[0];
        else
            return -1;
    }

    /**
     * Returns the mean altitude and the mean geoid height; the geoid is NaN when no entry carried
     * one.
     */
    public float[] getBaseElevation() {
        float[] baseEle = mGPS.getAvg(); // float[2]
        if (!Float.isNaN(baseEle[0])) {
            return baseEle;
        } else
            return new float[] { Float.NaN, Float.NaN };
    }

    /**
     * Without a geoid value, the offset comes from the gravitational model at the last GPS
     * position. The result is NaN until a GPS record has been added.
     */
    public float getBaseElevationMSL(float alt, float geoid) {
        float msl = Float.NaN;
        if (mLastGpsRec != null) {
            if (Float.isNaN(geoid)) {
                msl = alt - EarthGravitationalModel.getInstance()
                        .heightOffsetAsFloat(mLastGpsRec.longitude,
                                mLastGpsRec.latitude, alt);
            } else
                msl = alt - geoid;
        }
        return msl;
    }

    public int getPsiSampleRateInMs() {
        return psiSampleRateInMs;
    }

    public synchronized void addAllBaseRecordsToPath(Path newPath) {
        int idxEnd = mAll.size() - 1, idxStart = -1;
        boolean pathStarted = false;
        BaseRec tempRec = null;
        // search backwards for the last record still close to the autostart position
        for (int i = idxEnd; i > 0; i--) {
            tempRec = mAll.get(i);
            if (tempRec instanceof Record
                    && ((Record) tempRec).getFastDistance(mAutostartRec, false) <= mMinDist - 5) {
                idxStart = i;
                break;
            }
        }
        // Copies everything from the found record to the newest one, including non-Record entries.
        if (idxStart > -1) {
            for (int i = idxStart; i <= idxEnd; i++) {
                newPath.addNewBaseRecord(mAll.get(i));
            }
        } else {
            // Otherwise the path begins at the first Record at least mMinDist - 5 away, and every
            // entry after it is copied.
            for (BaseRec rec : mAll) {
                if (!pathStarted) {
                    if (rec instanceof Record) {
                        if (((Record) rec).getFastDistance(mAutostartRec, false) >= mMinDist - 5) {
                            newPath.addNewBaseRecord(rec);
                            pathStarted = true;
                        }
                    }
                } else
                    newPath.addNewBaseRecord(rec);
            }
        }
    }

    private class ValueWithTs {
        final long ts;

        final float value1, geoIdVal;

        public ValueWithTs(long ts, float value, float geoIdVal) {
            this.ts = ts;
            this.value1 = value;
            this.geoIdVal = geoIdVal;
        }

    }

    private class Last30SecondList extends ArrayList<ValueWithTs> {

        @Override
        public boolean add(ValueWithTs vwt) {
            synchronized (this) {
                int size = size();
                // Because of operator precedence, this reads as (non-empty and span over 30000 ms)
                // or more than 310 entries. For example, with the oldest entry at 0 ms, adding one
                // at 30001 ms drops it.
                while (size > 0 && (vwt.ts - get(0).ts) > 30000
                        || size > 310) {
                    remove(0);
                    size = size();
                }
                return super.add(vwt);
            }
        }

        /**
         * value1 is averaged over all entries, and the geoid only over entries where it is not
         * NaN.
         */
        public float[] getAvg() {
            int size = size();
            float value1 = Float.NaN, geoId = Float.NaN;
            float[] vals = new float[2];
            if (size > 0) {
                int countGeoid = 0;
                synchronized (this) {
                    // The size is read again under the lock because another thread may have added
                    // or removed entries since the unlocked check.
                    size = size();
                    value1 = 0;
                    for (ValueWithTs vwt : this) {
                        value1 += vwt.value1;
                        if (!Float.isNaN(vwt.geoIdVal)) {
                            countGeoid++;
                            if (Float.isNaN(geoId))
                                geoId = 0;
                            geoId += vwt.geoIdVal;
                        }
                    }
                    value1 = value1 / size;
                }
                if (!Float.isNaN(geoId))
                    geoId = geoId / countGeoid;
            } else
                value1 = Float.NaN;
            vals[0] = value1;
            vals[1] = geoId;
            return vals;
        }
    }

    private class Last60SecondList extends ArrayList<BaseRec> {

        public Last60SecondList() {
            // Preallocates room for 5000 records; unlike the 30-second list, there is no entry
            // cap, only time trimming.
            super(5000);
        }

        @Override
        public boolean add(BaseRec rec) {
            synchronized (this) {
                int size = size();
                // For example, the oldest record at 1000 ms is dropped when a record at 61001 ms
                // arrives.
                while (size > 0 && (rec.tStamp - get(0).tStamp) > 60000) {
                    remove(0);
                    size = size();
                }
                return super.add(rec);
            }
        }

    }
}
