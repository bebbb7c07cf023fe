/*
 * Keeps one track and everything derived from it. GPS records go into a Vector and a time-ordered
 * Store, and each sensor has its own Store. Every record comes in through addNewBaseRecord or an
 * addNewRecordX method, and these share addEvent for the timeline, the key-ordered event list and
 * the pause bookkeeping. Distances, time spent slow and normalized locations are built up one GPS
 * record at a time. analyze() rebuilds normalized locations, grades, average altitudes, climbs,
 * the round-trip flag and the map array, so loads and derived paths call it (through a postProcess
 * method) after their last record. write() emits a fixed header and then tagged events in time
 * order, which load() reads back.
 */
package com.ixvolor.gpslogger.data;

import android.util.Log;

import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.tasks.PathLoadingTask;
import com.ixvolor.gpslogger.tts.TurnInfo;
import com.mapbox.geojson.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;

/**
 * Most mutators, the analysis and the event getters are synchronized on the Path. The getters that
 * copy or index records lock the records Vector itself, so they also work while another thread
 * holds the Path.
 */
public class Path {

    /**
     * GPS records in the order they were added. A record's pathIndex is its position here, and
     * getRecordBEFORE/AFTER, getAvgAlt and the climb code index this Vector with it directly.
     */
    protected Vector<Record> records;

    /**
     * Set by prepareClimbData and set to null when no climb is found, so every user must check it
     * for null.
     */
    public ClimbData mClimbData;

    /**
     * ClimbV2 first searches for a low point from which the ground rises steeply enough, then
     * follows the climb until one of the close causes ends it.
     */
    static final int MODE_FIND_CLIMB_START = 0, MODE_CLIMB_BUILDING = 1;

    /**
     * A climb closes when the average altitude falls back to half the gain (descent), or when the
     * path runs on past the high point far enough compared with the climb's length.
     */
    static final int CLOSE_CAUSE_DECENT = 0, CLOSE_CAUSE_LENGTH = 1;

    /**
     * The instance initializer runs before this body, so the normalization interval, the MSL flag,
     * the low-speed limit and the records Vector already exist here.
     */
    public Path(String name) {
        this.name = name;
    }

    // ===========================================================
    // One recorded or imported track: the GPS records, time-indexed stores for every sensor,
    // the statistics over them, the normalized locations every NORMALIZE_DELTA metres, and the
    // path's own binary file format.
    // ===========================================================

    /** Path file names and imported path names are built from dates in this format. */
    public static final SimpleDateFormat fNameSdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /** Loading smooths the GPS elevation unless a caller switches this off for one load. */
    public static boolean SMOOTHGPSELEVATION = true;
    /** Set when the device computes the exact distance wrongly; the simple formula is used then. */
    public static boolean USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG = false;

    /**
     * load accepts only files whose first int equals this value. Any other version is rejected as
     * an IOException, with no conversion.
     */
    private static final int FILE_VERSION = 8;
    /**
     * With 5, half the window is 2, so each smoothed elevation averages up to two records on each
     * side plus the record itself.
     */
    private static final int SMOOTH_WINDOW = 5;

    private String name;
    private String note = null;
    /**
     * -1 means unset. getDate then fixes it to the first timeline entry.
     */
    private long date = -1;
    /**
     * Stays null until getUUID creates one. write() writes this field directly, so a path never
     * asked for its UUID is written as empty text and read back as null.
     */
    private String uuid = null;
    private boolean imported = false;
    private boolean shared = false;
    /**
     * A non-null key is what makes isCommute true.
     */
    private String commuteKey = null;
    private String stravaActivityType = null;
    private GearRatioHandler.GearRatio gearboxInfo = null;
    /**
     * load sets this to the file the path was read from; emptyCopy does not copy it.
     */
    private File fileOnDeviceStorage = null;

    public String mProfile = null;
    public String navProfileType = null;
    /**
     * Never null: setTrackLoadingMetaData replaces null with an empty array, and
     * isRowingSimulation loops over it without a check.
     */
    public String[] trackMetaData = new String[0];
    public boolean mUseMslForThisPath;
    public boolean mForceNoMsl = false;
    /**
     * Recomputed by each analyze(); getStartFinishLocation returns a record only while it is true.
     */
    public boolean mIsRoundTrip = false;

    // base values for the pressure altitude: the GPS altitude when the base pressure was taken
    private float basePsi = Float.NaN;
    /**
     * NaN means unknown. isPSIMode needs basePsi and the base elevation to be numbers before
     * pressure altitude is used.
     */
    private float baseEleWgs84 = Float.NaN;
    private float baseEleMsl = Float.NaN;
    /**
     * -1 until set from JSON or the file.
     */
    private int psiSampleRateInMs = -1;

    /**
     * Metres between two normalized locations, 2.5 unless setNormalizationInterval changes it. The
     * FACTOR fields count how many of these steps span the named distance.
     */
    public float NORMALIZE_DELTA;
    public int NORMALIZE_02dot5METER_FACTOR, NORMALIZE_05METER_FACTOR, NORMALIZE_15METER_FACTOR,
            NORMALIZE_30METER_FACTOR, NORMALIZE_50METER_FACTOR;
    /**
     * Location i lies i * NORMALIZE_DELTA metres from the start along the path, so list index and
     * distance convert into each other. Examples are distToEnd and the climb distance getters.
     */
    public ArrayList<NormalizedLocation> mNormalizedLocations = new ArrayList<>();
    /**
     * The distance from the start at which the next normalized location will be placed. It rises
     * by NORMALIZE_DELTA per location and goes back to 0 whenever the list is rebuilt.
     */
    private double nextNormalizedDistance = 0;

    /**
     * analyze() resets both sums to 0.
     */
    public double mTotalAltGain = 0;
    public double mTotalAltLoss = 0;
    /**
     * One more than the highest power store index seen, so fillRecordCollectionAtTs can size its
     * array to cover every store that received a record.
     */
    public int availPowerValueCount = 0;
    /** lon/lat pairs of the records, for the vector map's path layers */
    public double[] vtmPath = new double[0];

    // the time-indexed stores
    public final Store<Record> mapGPS = new Store<>();
    public final Store<RecordHR> mapHR = new Store<>();
    public final Store<RecordCAD> mapCAD = new Store<>();
    public final Store<RecordGEAR> mapGEAR = new Store<>();
    public final PsiStore mapPSI = new PsiStore();
    public final UuidStore mapBTLEUUID = new UuidStore();
    @SuppressWarnings("unchecked")
    public final Store<RecordPOW>[] mapPOWs = new Store[]{new Store<RecordPOW>(), new Store<RecordPOW>(), new Store<RecordPOW>()};
    /** [0] the FTMS rower data, [1] the Concept2 status */
    @SuppressWarnings("unchecked")
    public final Store<RecordBaseROW>[] mapROWs = new Store[]{new Store<RecordBaseROW>(), new Store<RecordBaseROW>()};
    /**
     * Temperature and pause records can only be read through fillRecordCollectionAtTs and the
     * event lists; no getter hands out these stores.
     */
    private final Store<RecordTemperature> mapTemperature = new Store<>();
    private final Store<RecordPAUSE> mapPAUSE = new Store<>();
    /**
     * VAM values and stop markers stay outside the timeline and allEvents. eventsInFileOrder
     * merges them back so that write and clone keep them.
     */
    private final ArrayList<RecordValueVAM> vamValues = new ArrayList<>();
    private final ArrayList<RecordRecordingStoppedMarker> stopMarkers = new ArrayList<>();
    /** every event except the beacons, in key order */
    private final ArrayList<BaseRec> allEvents = new ArrayList<>();
    /**
     * Counts every rowing record passed to addNewRecordROW, including types that go into neither
     * rowing store.
     */
    private int rowEventCount = 0;
    /** the distinct timestamps of all events, ascending */
    private final ArrayList<Long> timeline = new ArrayList<>();

    // pause state while records are added
    private long pauseStartTs = -1;
    /**
     * A pause "on" marker stores its start and auto flag here until the "off" marker arrives.
     */
    private boolean pauseIsAuto = false;
    /**
     * Sum of all pause lengths above 1 ms. It is subtracted from deltaTimeFromStart and
     * getTotalTime.
     */
    private long totalPauseTime = 0;
    /**
     * Sum of the GPS intervals slower than truncateLowSpeed; subtracted like the pause time.
     */
    private long totalLowSpeedTime = 0;
    /**
     * For each record class, the length of a pause that ended before the next record of that class
     * arrived. addEvent removes the entry when that record comes.
     */
    private final HashMap<Class<?>, Long> pendingPause = new HashMap<>();
    /**
     * The last record added per class, the reference point for deltaTime.
     */
    private final HashMap<Class<?>, BaseRec> lastOfKind = new HashMap<>();
    /**
     * Set when a pause ends and cleared by the next GPS record, so only that record can be marked
     * isAfterAutoPause.
     */
    private boolean pendingAutoPause = false;
    /**
     * Speed limit compared with distance per second between GPS records. 0 switches the low-speed
     * truncation off.
     */
    private final double truncateLowSpeed;

    // statistics
    private double minLat = Double.NaN, maxLat = Double.NaN, minLon = Double.NaN, maxLon = Double.NaN;
    /**
     * NaN (or -1 for the integer values) means no value yet. Each update method takes the first
     * real value as both min and max.
     */
    private float minAlt = Float.NaN, maxAlt = Float.NaN;
    /**
     * Starts at 0, so only positive speeds raise it.
     */
    private double maxV = 0;
    private int minHR = -1, maxHR = -1, minCAD = -1, maxCAD = -1;
    private final int[] maxPOW = {-1, -1, -1};
    private double minPSI = Double.NaN, maxPSI = Double.NaN;
    private double maxBtLeUUID = 0;

    /**
     * A record of the path and the normalized location closest to it.
     */
    public static class RecordLocationPair {
        public final Record aRec;
        public final NormalizedLocation aLoc;

        public RecordLocationPair(Record aRec, NormalizedLocation aLoc) {
            this.aRec = aRec;
            this.aLoc = aLoc;
        }
    }

    /**
     * Records of one kind, ordered by time. getNearestValue gives the latest record at or before a
     * time, or the first one when all lie later. Iterators walk the records present when they were
     * made, so a path may grow while a view paints it.
     */
    public static class Store<T extends BaseRec> implements Iterable<T> {
        /**
         * Ascending by tStamp. Records with equal timestamps stay in the order they were added,
         * because add only walks back past strictly later records.
         */
        protected final ArrayList<T> list = new ArrayList<>();

        /**
         * Inserts from the end, which costs nothing extra when records arrive in time order.
         * Example: timestamps 10, 20, 30 and a new 20 → the walk stops behind the existing 20,
         * giving 10, 20, 20(new), 30.
         */
        public synchronized void add(T rec) {
            int i = list.size();
            while (i > 0 && list.get(i - 1).tStamp > rec.tStamp) i--;
            list.add(i, rec);
        }

        public synchronized int size() {
            return list.size();
        }

        public synchronized T get(int i) {
            return list.get(i);
        }

        public synchronized T getLast() {
            // Null for an empty store, which the running-sum methods treat as "no previous
            // record".
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        synchronized void clear() {
            list.clear();
        }

        /** the index of the latest record at or before ts, -1 if all lie later */
        public synchronized int floorIndex(long ts) {
            // Binary search for the last tStamp ≤ ts. Example with 10, 20, 30: ts 25 → 1, ts 30 →
            // 2, ts 5 → -1.
            int lo = 0, hi = list.size() - 1, found = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (list.get(mid).tStamp <= ts) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found;
        }

        public synchronized T getNearestValue(long ts) {
            if (list.isEmpty()) return null;
            // Math.max(0, …) turns "all later" (-1) into the first record, so the result is null
            // only for an empty store.
            return list.get(Math.max(0, floorIndex(ts)));
        }

        @Override
        public Iterator<T> iterator() {
            // The end is captured now, so records added later are not visited. Each step reads
            // through the synchronized get.
            final int end = size();
            return new Iterator<T>() {
                int i = 0;

                @Override
                public boolean hasNext() {
                    return i < end;
                }

                @Override
                public T next() {
                    if (i >= end) throw new NoSuchElementException();
                    return get(i++);
                }
            };
        }
    }

    /**
     * The pressure records, with averages over neighbouring samples.
     */
    public static class PsiStore extends Store<RecordPSI> {
        /**
         * The mean pressure of the records up to intervals positions on each side of rec, with
         * their run-time adjustment when withAdj; NaN without records.
         */
        public synchronized float calcAvgValue(RecordPSI rec, int intervals, boolean withAdj) {
            // The average is centred on the latest record at or before rec's time, not on rec's
            // own position. Example: intervals 2, index 5 and six records → indices 3..5 (the
            // window is cut at the end).
            int idx = rec == null ? -1 : floorIndex(rec.tStamp);
            if (idx < 0) return Float.NaN;
            return avg(Math.max(0, idx - intervals), Math.min(list.size() - 1, idx + intervals), withAdj);
        }

        /**
         * The mean pressure of the records within durationMs up to rec; NaN without records.
         */
        public synchronized float calcAvgValueInTsRange(RecordPSI rec, int durationMs, boolean withAdj) {
            int idx = rec == null ? -1 : floorIndex(rec.tStamp);
            if (idx < 0) return Float.NaN;
            int from = idx;
            while (from > 0 && list.get(from - 1).tStamp >= rec.tStamp - durationMs) from--;
            return avg(from, idx, withAdj);
        }

        /**
         * Callers always pass to ≥ from, so the divisor is at least 1. The run-time adjustment
         * rtAdj is added per sample only when withAdj is set.
         */
        private float avg(int from, int to, boolean withAdj) {
            double sum = 0;
            for (int i = from; i <= to; i++) {
                RecordPSI r = list.get(i);
                sum += r.psi + (withAdj ? r.rtAdj : 0);
            }
            return (float) (sum / (to - from + 1));
        }
    }

    /**
     * The beacon records. secondContainerObj groups the sightings of new beacons by the GPS
     * record closest in time, the location they were seen at; each group's first record carries
     * that location.
     */
    public static class UuidStore extends Store<RecordBtLeUUID> {
        /**
         * Key: pathIndex of the GPS record; value: the beacon records grouped there, in arrival
         * order.
         */
        public final HashMap<Integer, ArrayList<RecordBtLeUUID>> secondContainerObj = new HashMap<>();

        public int getIStoreSize() {
            return size();
        }

        /**
         * Links the beacon record to its GPS record and appends it to that record's group,
         * creating the group on first use.
         */
        synchronized void group(RecordBtLeUUID rec, Record location) {
            rec.location = location;
            ArrayList<RecordBtLeUUID> group = secondContainerObj.get(location.pathIndex);
            if (group == null) {
                group = new ArrayList<>();
                secondContainerObj.put(location.pathIndex, group);
            }
            group.add(rec);
        }
    }

    {
        // Default spacing of 2.5 m gives factors 1, 2, 6, 12 and 20.
        setNormalizationInterval(2.5f);
        Preferences prefs = Preferences.getInstance();
        // Without preferences the path uses WGS84 altitude and no low-speed truncation.
        mUseMslForThisPath = prefs != null && prefs.useMSL();
        double truncate = 0;
        // A failing preference read counts as no truncation (0), so construction itself does not
        // fail.
        try {
            if (prefs != null)
                truncate = prefs.getDoubleFromProfileWithFallBackToDefaultProfile(R.string.PKEY_TRUNCATELOWSPEED, R.string.DVAL_TRUNCATELOWSPEED);
        } catch (RuntimeException e) {
            truncate = 0;
        }
        truncateLowSpeed = truncate;
        records = new Vector<>();
    }

    // ===========================================================
    // Metadata
    // ===========================================================

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        // An empty note is stored as null, matching writeText/readText, which turn null into ""
        // and "" back into null.
        this.note = note != null && note.length() == 0 ? null : note;
    }

    /**
     * The path's date: as set, else the first event's time.
     */
    public Date getDate() {
        // Fixed at the first call: later events do not move it. A path with no events gets the
        // current time, and that time stays.
        if (date == -1)
            date = timeline.isEmpty() ? System.currentTimeMillis() : timeline.get(0);
        return new Date(date);
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * The path's UUID; a path without one gets a new one.
     */
    public String getUUID() {
        // Created on first request, so two calls give the same UUID. hasGenUUID tells whether one
        // exists yet.
        if (uuid == null)
            uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public boolean hasGenUUID() {
        return uuid != null;
    }

    public void setUUIDJsonImportOnly(String uuid) {
        this.uuid = uuid;
    }

    public boolean isImported() {
        return imported;
    }

    public void setIsImported(boolean imported) {
        this.imported = imported;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isCommute() {
        return commuteKey != null;
    }

    public void setIsCommute(String commuteKey) {
        this.commuteKey = commuteKey;
    }

    public String getStravaActivityType() {
        return stravaActivityType;
    }

    public GearRatioHandler.GearRatio getGearboxInfo() {
        return gearboxInfo;
    }

    public void setGearboxInfo(GearRatioHandler.GearRatio gearboxInfo) {
        this.gearboxInfo = gearboxInfo;
    }

    public File getFileOnDeviceStorage() {
        return fileOnDeviceStorage;
    }

    public void setFileOnDeviceStorage(File file) {
        this.fileOnDeviceStorage = file;
    }

    public void setTrackLoadingMetaData(String[] trackMetaData) {
        this.trackMetaData = trackMetaData == null ? new String[0] : trackMetaData;
    }

    /**
     * A rowing simulation names its river in the track meta data as ROWRESID_&lt;id&gt;.
     */
    public boolean isRowingSimulation() {
        // A null entry is skipped; the first ROWRESID_ entry is enough.
        for (String s : trackMetaData)
            if (s != null && s.startsWith("ROWRESID_"))
                return true;
        return false;
    }

    public boolean isConcept2() {
        // True once store 1 has received a TYPE_STATUS record.
        return mapROWs[1].size() > 0;
    }

    public void setBaseAltAndPsiFromJson(float baseAltWgs84, float basePsi, float baseAltMsl) {
        this.baseEleWgs84 = baseAltWgs84;
        this.basePsi = basePsi;
        this.baseEleMsl = baseAltMsl;
    }

    public void setSetPsiSampleRateInMsFromJson(int rate) {
        this.psiSampleRateInMs = rate;
    }

    public int getPsiSampleRateInMs() {
        return psiSampleRateInMs;
    }

    public float getBasePsi() {
        return basePsi;
    }

    /**
     * The altitude that belongs to the base pressure: above mean sea level when this path uses it.
     */
    public double getBaseElevation() {
        // Falls back to the WGS84 base altitude when no MSL base value is known.
        if (mUseMslForThisPath && !Float.isNaN(baseEleMsl))
            return baseEleMsl;
        return baseEleWgs84;
    }

    public float getBaseElevationWgs84OnlyUsedByJsonExport() {
        return baseEleWgs84;
    }

    public float getBaseElevationMSLOnlyUsedByJsonExport() {
        return baseEleMsl;
    }

    /**
     * The distance between two normalized locations, and the number of them in 2.5, 5, 15, 30
     * and 50 metres.
     */
    public void setNormalizationInterval(float meters) {
        NORMALIZE_DELTA = meters;
        // Each factor is at least 1. Example meters 10: 2.5/10 rounds to 0 → 1; 5/10 → 1; 15/10 →
        // 2; 30/10 → 3; 50/10 → 5.
        NORMALIZE_02dot5METER_FACTOR = Math.max(1, Math.round(2.5f / meters));
        NORMALIZE_05METER_FACTOR = Math.max(1, Math.round(5f / meters));
        NORMALIZE_15METER_FACTOR = Math.max(1, Math.round(15f / meters));
        NORMALIZE_30METER_FACTOR = Math.max(1, Math.round(30f / meters));
        NORMALIZE_50METER_FACTOR = Math.max(1, Math.round(50f / meters));
    }

    // ===========================================================
    // Adding records
    // ===========================================================

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        // Every distance computed while adding records goes through here, so the flag has to be
        // set before records are added to take effect.
        return USE_SIMPLEDISTANCE_CALC_CAUSE_OF_OS_BUG ? Dist.distanceV1(lat1, lon1, lat2, lon2) : Dist.distanceV2(lat1, lon1, lat2, lon2);
    }

    /**
     * Common part for every event: the timeline, the list of all events, the time from the
     * start without pauses, and the pause that ended before the first record of its kind after it.
     */
    private void addEvent(BaseRec rec, boolean inAllEvents) {
        // Appending covers records in time order. An earlier timestamp is inserted at its sorted
        // place, and only when it is not already present, so timeline stays distinct and
        // ascending. Sensors sharing a timestamp share one entry.
        if (timeline.isEmpty() || timeline.get(timeline.size() - 1) < rec.tStamp) {
            timeline.add(rec.tStamp);
        } else {
            int i = Collections.binarySearch(timeline, rec.tStamp);
            if (i < 0) timeline.add(-i - 1, rec.tStamp);
        }
        if (inAllEvents) {
            // allEvents is ordered by getKey; events with equal keys keep arrival order.
            long key = rec.getKey();
            int i = allEvents.size();
            while (i > 0 && allEvents.get(i - 1).getKey() > key) i--;
            allEvents.add(i, rec);
        }
        // Pause handling is per class: a pause ending affects the next GPS, HR, CAD and so on
        // record separately.
        Class<?> kind = rec.getClass();
        BaseRec last = lastOfKind.get(kind);
        // The pending pause is consumed even for the first record of its kind, which has no
        // previous record and so is not marked.
        Long pause = pendingPause.remove(kind);
        if (pause != null && last != null)
            rec.setAfterPause(pause);
        // Example: last GPS record at 40000, pending pause 50000, new record at 100000 → deltaTime
        // 10000. A lap (pause 1) marks the record but subtracts nothing.
        rec.deltaTime = last == null ? 0 : Math.max(0, rec.tStamp - last.tStamp - (pause != null && pause > 1 ? pause : 0));
        // Time since the first timeline entry minus all pause and slow time counted so far, never
        // below 0.
        rec.deltaTimeFromStart = Math.max(0, rec.tStamp - timeline.get(0) - totalPauseTime - totalLowSpeedTime);
        lastOfKind.put(kind, rec);
    }

    /**
     * Adds a GPS record as the path's next location: its index, distances, time and, with
     * calcPhysicalSpeed, the speed from distance and time. The normalized locations and the grade
     * follow as the path grows.
     */
    public synchronized Record addNewRecordGPS(Record rec, boolean calcPhysicalSpeed) {
        // The previous record by order of addition, not by time.
        Record prev = records.isEmpty() ? null : records.lastElement();
        rec.pathIndex = records.size();
        rec.iUSE_MSL_ELEVATION = mUseMslForThisPath && !mForceNoMsl;
        // Read before addEvent, which removes the pending entry. A pause over 1 ms means no
        // distance, slow time or speed is bridged across it; a lap (1 ms) does not cut the path.
        boolean afterRealPause = pendingPause.containsKey(Record.class) && pendingPause.get(Record.class) > 1;
        // Only a GPS record that arrives while a pause's entry is still pending gets the
        // auto-pause mark.
        if (pendingAutoPause && pendingPause.containsKey(Record.class))
            rec.isAfterAutoPause = true;
        double d = 0;
        if (prev != null && !afterRealPause)
            d = distance(prev.getLatitude(), prev.getLongitude(), rec.getLatitude(), rec.getLongitude());
        // Example: limit 0.5, records 10 s apart and 3 m apart → 0.3 < 0.5, so 10000 ms counts as
        // slow time. It is added before addEvent, so this record's deltaTimeFromStart already
        // excludes it.
        if (prev != null && !afterRealPause && truncateLowSpeed > 0) {
            long dt = rec.tStamp - prev.tStamp;
            if (dt > 0 && d / (dt / 1000.0) < truncateLowSpeed)
                totalLowSpeedTime += dt;
        }
        // Runs after the distance step because addEvent consumes the pending pause that step
        // reads.
        addEvent(rec, true);
        pendingAutoPause = false;
        rec.setDeltaDistance((float) d);
        // Cumulative distance. After a real pause d is 0, so the distance continues from the last
        // position before the pause.
        rec.setDeltaDistanceFromStart(prev == null ? 0 : prev.getDeltaDistanceFromStart() + d);
        // Without calcPhysicalSpeed, or for a zero interval or after a pause, the record keeps
        // whatever physical speed it already had.
        if (calcPhysicalSpeed && prev != null) {
            long dt = rec.tStamp - prev.tStamp;
            if (dt > 0 && !afterRealPause)
                rec.setPhysicalSpeed(d / (dt / 1000.0));
        }
        records.add(rec);
        mapGPS.add(rec);
        // Statistics come before normalization; normalizeUpTo needs the cumulative distance set
        // above.
        updateLocationStats(rec);
        // The grade is computed against the normalized locations so far; analyze() computes it
        // again over the complete path.
        normalizeUpTo(rec, prev);
        if (rec.normalizeIndex > -1)
            rec.calcAndSetGrade(this, false, isPSIMode(), true, mNormalizedLocations.size() - 1);
        return rec;
    }

    private void updateLocationStats(Record rec) {
        double lat = rec.getLatitude(), lon = rec.getLongitude();
        minLat = Double.isNaN(minLat) ? lat : Math.min(minLat, lat);
        maxLat = Double.isNaN(maxLat) ? lat : Math.max(maxLat, lat);
        minLon = Double.isNaN(minLon) ? lon : Math.min(minLon, lon);
        maxLon = Double.isNaN(maxLon) ? lon : Math.max(maxLon, lon);
        // Altitudes that are NaN leave min and max as they were.
        float alt = rec.getNoneBlockingAlUseForViewOnly();
        if (!Float.isNaN(alt)) {
            minAlt = Float.isNaN(minAlt) ? alt : Math.min(minAlt, alt);
            maxAlt = Float.isNaN(maxAlt) ? alt : Math.max(maxAlt, alt);
        }
        double v = rec.getSpeed();
        if (!Double.isNaN(v) && v > maxV)
            maxV = v;
    }

    /**
     * Adds the normalized locations every NORMALIZE_DELTA metres up to rec, interpolated between
     * prev and rec, and points rec at the last one.
     */
    private void normalizeUpTo(Record rec, Record prev) {
        // Places every normalized location whose distance lies in (prev, rec], interpolated by
        // distance. Example: prev at 4 m, rec at 9 m, spacing 2.5, next at 5 → f 0.2, then 7.5 → f
        // 0.7, then 10 > 9 stops the loop.
        double to = rec.getDeltaDistanceFromStart();
        double from = prev == null ? to : prev.getDeltaDistanceFromStart();
        while (nextNormalizedDistance <= to) {
            // The first record, or a record with no distance gained, gives f 1: the location takes
            // rec's own values.
            double f = (prev == null || to == from) ? 1 : (nextNormalizedDistance - from) / (to - from);
            Record a = prev == null ? rec : prev;
            double lat = a.getLatitude() + (rec.getLatitude() - a.getLatitude()) * f;
            double lon = a.getLongitude() + (rec.getLongitude() - a.getLongitude()) * f;
            // The timestamp is interpolated with the same fraction as the position, so normalized
            // locations assume constant speed between records.
            long ts = a.tStamp + (long) ((rec.tStamp - a.tStamp) * f);
            float altA = a.getNoneBlockingGpsAltUseForViewOnly(), altB = rec.getNoneBlockingGpsAltUseForViewOnly();
            // When one end's altitude is NaN the other end is used unchanged. When both are NaN,
            // the previous location's altitude is carried forward below.
            double alt = Float.isNaN(altA) ? altB : Float.isNaN(altB) ? altA : altA + (altB - altA) * f;
            int n = mNormalizedLocations.size();
            double sumBefore = 0;
            if (n > 0) {
                NormalizedLocation last = mNormalizedLocations.get(n - 1);
                if (Double.isNaN(alt)) alt = last.altGpsWgs84;
                // Running sum of all earlier normalized altitudes, with NaN counted as 0, kept in
                // each location.
                sumBefore = last.altGpsSumBeforeThisLoc + (Double.isNaN(last.altGpsWgs84) ? 0 : last.altGpsWgs84);
            }
            NormalizedLocation nl = new NormalizedLocation(rec.pathIndex, n, ts, lat, lon, alt, sumBefore);
            // A record's name goes only to a location that lands exactly on the record (f 1).
            // regenerateTurnInstructions later reassigns names by normalizeIndex.
            if (f == 1 && rec.getName() != null)
                nl.name = rec.getName();
            mNormalizedLocations.add(nl);
            nextNormalizedDistance += NORMALIZE_DELTA;
        }
        // Points at the last location placed so far. That can lie before rec when rec did not
        // reach a new step, and it is -1 only while no location exists.
        rec.normalizeIndex = mNormalizedLocations.size() - 1;
    }

    private boolean isPSIMode() {
        // Pressure altitude needs pressure samples plus a known base pressure and base elevation.
        return mapPSI.size() > 0 && !Float.isNaN(basePsi) && !Double.isNaN(getBaseElevation());
    }

    public synchronized void addNewRecordHR(RecordHR rec) {
        RecordHR last = mapHR.getLast();
        // Running sum and mean over the records added so far. Example: sums 100, then 210, new hr
        // 120 → sumHR 330, avgHr 330/3 = 110. A negative hr adds 0 but still counts in the
        // divisor.
        rec.sumHR = (last == null ? 0 : last.sumHR) + Math.max(0, rec.hr);
        rec.avgHr = (float) rec.sumHR / (mapHR.size() + 1);
        addEvent(rec, true);
        mapHR.add(rec);
        // Only positive heart rates enter min and max, so -1 remains "none".
        if (rec.hr > 0) {
            minHR = minHR == -1 ? rec.hr : Math.min(minHR, rec.hr);
            maxHR = Math.max(maxHR, rec.hr);
        }
    }

    public synchronized void addNewRecordCAD(RecordCAD rec) {
        RecordCAD last = mapCAD.getLast();
        rec.sumCAD = (last == null ? 0 : last.sumCAD) + Math.max(0, rec.cad);
        rec.avgCad = (float) rec.sumCAD / (mapCAD.size() + 1);
        addEvent(rec, true);
        mapCAD.add(rec);
        // Unlike heart rate, a cadence of 0 counts for the minimum.
        if (rec.cad >= 0) {
            minCAD = minCAD == -1 ? rec.cad : Math.min(minCAD, rec.cad);
            maxCAD = Math.max(maxCAD, rec.cad);
        }
    }

    public synchronized void addNewRecordPOW(RecordPOW rec) {
        // The index is clamped into 0..2, so an out-of-range idx lands in the first or last store.
        int idx = Math.max(0, Math.min(mapPOWs.length - 1, rec.idx));
        Store<RecordPOW> store = mapPOWs[idx];
        RecordPOW last = store.getLast();
        int n = store.size() + 1;
        rec.sumPOW = (last == null ? 0 : last.sumPOW) + Math.max(0, rec.pow);
        rec.avgPow = (double) rec.sumPOW / n;
        // Only records with a balance value enter the balance sum, yet the mean divides by all
        // records of the store.
        if (rec.bal != RecordPOW.NOBALANCE_VALUE) {
            rec.sumPOWBal = (last == null ? 0 : last.sumPOWBal) + rec.bal;
            rec.avgBal = (double) rec.sumPOWBal / n;
        } else if (last != null) {
            rec.sumPOWBal = last.sumPOWBal;
            rec.avgBal = last.avgBal;
        }
        addEvent(rec, true);
        store.add(rec);
        availPowerValueCount = Math.max(availPowerValueCount, idx + 1);
        maxPOW[idx] = Math.max(maxPOW[idx], rec.pow);
        // RecordPOW.MAX is a class-wide maximum, so it grows across every path and is not reset
        // here.
        RecordPOW.MAX[idx] = Math.max(RecordPOW.MAX[idx], rec.pow);
    }

    public synchronized void addNewRecordGEAR(RecordGEAR rec) {
        addEvent(rec, true);
        mapGEAR.add(rec);
    }

    public synchronized void addNewRecordPSI(RecordPSI rec) {
        addEvent(rec, true);
        mapPSI.add(rec);
        if (rec.psi > 0) {
            minPSI = Double.isNaN(minPSI) ? rec.psi : Math.min(minPSI, rec.psi);
            maxPSI = Double.isNaN(maxPSI) ? rec.psi : Math.max(maxPSI, rec.psi);
        }
    }

    public synchronized void addNewRecordTemperature(RecordTemperature rec) {
        addEvent(rec, true);
        mapTemperature.add(rec);
    }

    public synchronized void addNewRecordROW(RecordBaseROW rec) {
        // Null is ignored without touching the timeline.
        if (rec == null) return;
        addEvent(rec, true);
        rowEventCount++;
        // The casts in fillRecordCollectionAtTs depend on this split: store 0 holds only FTMS
        // records, store 1 only status records.
        if (rec.rowrectype == RecordBaseROW.TYPE_FTMS)
            mapROWs[0].add(rec);
        else if (rec.rowrectype == RecordBaseROW.TYPE_STATUS)
            mapROWs[1].add(rec);
    }

    public synchronized void addNewRecordBtLeUUID(RecordBtLeUUID rec) {
        // Beacon records join the timeline but not allEvents; getAllEventsInclBeacons merges them
        // back.
        addEvent(rec, false);
        mapBTLEUUID.add(rec);
        maxBtLeUUID = Math.max(maxBtLeUUID, rec.totalNumOfCurrentActiveBeacons);
        // Grouped under the latest GPS record at or before the beacon's time, or under the first
        // GPS record when all are later. With no GPS record yet, the beacon stays ungrouped.
        if (rec.data != null && !RecordBtLeUUID.NO_BEACON_ADDR.equals(rec.addr)) {
            Record location = mapGPS.getNearestValue(rec.tStamp);
            if (location != null)
                mapBTLEUUID.group(rec, location);
        }
    }

    public synchronized void addNewRecordNmea(RecordNmea rec) {
        // NMEA records only appear in the timeline and the event lists.
        addEvent(rec, true);
    }

    /**
     * A VAM value belongs to the GPS record of its time.
     */
    public synchronized void addNewRecordValueVAM(RecordValueVAM rec) {
        vamValues.add(rec);
        // Only a GPS record with exactly the same timestamp takes the VAM value; otherwise the
        // value is just kept in the list.
        Record gps = mapGPS.getNearestValue(rec.tStamp);
        if (gps != null && gps.tStamp == rec.tStamp)
            gps.vamValueLoaded = rec.vam;
    }

    public synchronized void addNewRecordRecordingStoppedMarker(RecordRecordingStoppedMarker rec) {
        stopMarkers.add(rec);
    }

    /**
     * A pause starts with an "on" marker and ends with an "off" one; the first record of each
     * kind after it is marked with the pause's length. A lap is a pause of 1 ms. An "off" marker
     * without a start ends a pause since the last event.
     */
    public synchronized void addNewRecordPAUSE(RecordPAUSE rec) {
        addEvent(rec, true);
        mapPAUSE.add(rec);
        // Example: "on" at 60000 and "off" at 120000 → a 60000 ms pause, added to totalPauseTime
        // and pending for every listed kind.
        if (rec.isPauseON) {
            pauseStartTs = rec.tStamp;
            pauseIsAuto = rec.isAutoPause;
        } else {
            long start = pauseStartTs;
            // With no "on" marker, the pause runs from the last GPS record (if earlier) to this
            // marker. Example: last GPS 50000, "off" 80000 → 30000. With no GPS record the length
            // becomes 1, which acts like a lap.
            if (start < 0) {
                Record last = records.isEmpty() ? null : records.lastElement();
                start = last == null ? rec.tStamp : Math.min(rec.tStamp, last.tStamp);
            }
            long length = Math.max(1, rec.tStamp - start);
            if (length > 1)
                totalPauseTime += length;
            // Rowing and NMEA records are not listed, so they are never marked after a pause.
            for (Class<?> kind : new Class<?>[]{Record.class, RecordHR.class, RecordCAD.class, RecordPOW.class, RecordGEAR.class,
                    RecordPSI.class, RecordTemperature.class, RecordBtLeUUID.class})
                pendingPause.put(kind, length);
            // Either marker being automatic makes the next GPS record an auto-pause restart.
            pendingAutoPause = pauseIsAuto || rec.isAutoPause;
            // Cleared so that the next "off" without an "on" falls back to the last GPS record
            // again.
            pauseStartTs = -1;
            pauseIsAuto = false;
        }
    }

    public synchronized void addNewBaseRecord(BaseRec rec) {
        // The first matching instanceof wins, so a subclass is handled by the branch of the first
        // listed supertype. Types not listed are dropped with no error.
        if (rec instanceof Record) addNewRecordGPS((Record) rec, false);
        else if (rec instanceof RecordHR) addNewRecordHR((RecordHR) rec);
        else if (rec instanceof RecordCAD) addNewRecordCAD((RecordCAD) rec);
        else if (rec instanceof RecordPOW) addNewRecordPOW((RecordPOW) rec);
        else if (rec instanceof RecordGEAR) addNewRecordGEAR((RecordGEAR) rec);
        else if (rec instanceof RecordPSI) addNewRecordPSI((RecordPSI) rec);
        else if (rec instanceof RecordTemperature) addNewRecordTemperature((RecordTemperature) rec);
        else if (rec instanceof RecordBaseROW) addNewRecordROW((RecordBaseROW) rec);
        else if (rec instanceof RecordBtLeUUID) addNewRecordBtLeUUID((RecordBtLeUUID) rec);
        else if (rec instanceof RecordNmea) addNewRecordNmea((RecordNmea) rec);
        else if (rec instanceof RecordPAUSE) addNewRecordPAUSE((RecordPAUSE) rec);
        else if (rec instanceof RecordValueVAM) addNewRecordValueVAM((RecordValueVAM) rec);
        else if (rec instanceof RecordRecordingStoppedMarker) addNewRecordRecordingStoppedMarker((RecordRecordingStoppedMarker) rec);
    }

    // ===========================================================
    // Records and events
    // ===========================================================

    public int getCount() {
        return records.size();
    }

    public int getTsCount() {
        return timeline.size();
    }

    /**
     * The index on the timeline of the latest timestamp at or before ts.
     */
    public synchronized int getIndexOfTs(long ts) {
        // Example with timeline 10, 20, 30: ts 25 → binarySearch -3 → index 1 (20); ts 35 → index
        // 2; ts 5 → index 0, even though 10 is later.
        int i = Collections.binarySearch(timeline, ts);
        return i >= 0 ? i : Math.max(0, -i - 2);
    }

    /**
     * The timestamp at an index of the timeline.
     */
    public synchronized long getTsAtIndex(int index) {
        // The index is clamped into range: -1 gives the first timestamp and a too-large index the
        // last.
        return timeline.get(Math.max(0, Math.min(timeline.size() - 1, index)));
    }

    public long getFirstEventTs() {
        return timeline.isEmpty() ? -1 : timeline.get(0);
    }

    public Record getRecordAtIndex(int i) {
        synchronized (records) {
            // Out-of-range indexes give null instead of throwing.
            return i >= 0 && i < records.size() ? records.get(i) : null;
        }
    }

    /**
     * Throws on a bad index; meant for loops already bounded by getCount.
     */
    public Record getRecordAtIndexNoChecks(int i) {
        return records.get(i);
    }

    public Record getLastRecord() {
        synchronized (records) {
            return records.isEmpty() ? null : records.lastElement();
        }
    }

    /**
     * Walks the records present now; the path may grow meanwhile.
     */
    public Iterator<Record> getRecords() {
        // Fixes the end at creation, so records added during iteration are not visited.
        final int end = records.size();
        return new Iterator<Record>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < end;
            }

            @Override
            public Record next() {
                if (i >= end) throw new NoSuchElementException();
                return records.get(i++);
            }
        };
    }

    public Iterator<Record> iterator() {
        return getRecords();
    }

    /**
     * A snapshot taken under the Vector's lock, which the searches and derived-path builders use
     * so the path can keep growing meanwhile.
     */
    public ArrayList<Record> getRecords2() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public synchronized Collection<BaseRec> getAllEvents() {
        return new ArrayList<>(allEvents);
    }

    public synchronized int getAllEventCount() {
        return allEvents.size();
    }

    public synchronized BaseRec getFirstEvent() {
        return allEvents.isEmpty() ? null : allEvents.get(0);
    }

    /**
     * All events including the beacons, in key order.
     */
    public synchronized Collection<BaseRec> getAllEventsInclBeacons() {
        // Each beacon is inserted at its key position among the other events. Stop markers are
        // appended at the end whatever their time.
        ArrayList<BaseRec> all = new ArrayList<>(allEvents);
        for (RecordBtLeUUID b : mapBTLEUUID) {
            int i = all.size();
            while (i > 0 && all.get(i - 1).getKey() > b.getKey()) i--;
            all.add(i, b);
        }
        all.addAll(stopMarkers);
        return all;
    }

    public int getRowEventCount() {
        return rowEventCount;
    }

    public boolean hasGPSCount() {
        return records.size() > 0;
    }

    public boolean hasHRCount() {
        return mapHR.size() > 0;
    }

    public boolean hasCADCount() {
        return mapCAD.size() > 0;
    }

    /**
     * Only store 0 is checked, so power recorded only in stores 1 or 2 reports as none.
     */
    public boolean hasPOWCount() {
        return mapPOWs[0].size() > 0;
    }

    public boolean hasGEARCount() {
        return mapGEAR.size() > 0;
    }

    public boolean hasPSICount() {
        return mapPSI.size() > 0;
    }

    public boolean hasROWCount() {
        return rowEventCount > 0;
    }

    public boolean hasBTLEUUIDCount() {
        return mapBTLEUUID.size() > 0;
    }

    public boolean hasTemperatureCount() {
        return mapTemperature.size() > 0;
    }

    /**
     * The latest value of every sensor at ts.
     */
    public synchronized void fillRecordCollectionAtTs(RecordCollection coll, long ts) {
        // Each field gets the latest record at or before ts, or the store's first record when all
        // are later. It stays null only when its store is empty.
        coll.clearData();
        coll.aRecGPS = mapGPS.getNearestValue(ts);
        coll.aRecHR = mapHR.getNearestValue(ts);
        coll.aRecCAD = mapCAD.getNearestValue(ts);
        coll.aRecGEAR = mapGEAR.getNearestValue(ts);
        coll.aRecPSI = mapPSI.getNearestValue(ts);
        coll.aRecTEMPERATURE = mapTemperature.getNearestValue(ts);
        coll.aRecBTLEUUID = mapBTLEUUID.getNearestValue(ts);
        // A store without records gets RecordPOW.POWS[i], so every array slot holds a record.
        if (hasPOWCount()) {
            coll.aRecPOWs = new RecordPOW[availPowerValueCount];
            for (int i = 0; i < availPowerValueCount; i++) {
                RecordPOW p = mapPOWs[i].getNearestValue(ts);
                coll.aRecPOWs[i] = p != null ? p : RecordPOW.POWS[i];
            }
        }
        coll.aRecROWFTMS = (RecordROWFTMS) mapROWs[0].getNearestValue(ts);
        coll.aRecROWStatus = (RecordROWStatus) mapROWs[1].getNearestValue(ts);
    }

    /**
     * One collection for each GPS record, with the sensor values at its time.
     */
    public synchronized Collection<RecordCollection> getAllLocationAsRecordCollection() {
        ArrayList<RecordCollection> list = new ArrayList<>(records.size());
        for (Record rec : records) {
            RecordCollection c = new RecordCollection();
            fillRecordCollectionAtTs(c, rec.tStamp);
            // The GPS record itself replaces the time lookup, which matters when several GPS
            // records share a timestamp.
            c.aRecGPS = rec;
            c.youngest = rec;
            list.add(c);
        }
        return list;
    }

    /**
     * One collection for each timestamp of the timeline. Its location is the GPS record of that
     * time, or one placed between the neighbouring records by time.
     */
    public synchronized Collection<RecordCollection> getAllEventsWithACalcLocationAsRecordCollection() {
        ArrayList<RecordCollection> list = new ArrayList<>(timeline.size());
        for (long ts : timeline) {
            RecordCollection c = new RecordCollection();
            fillRecordCollectionAtTs(c, ts);
            // A GPS timestamp gives that record. Other events get a generated position, so
            // sensor-only timestamps still have a place on the map.
            c.aRecGPS = locationAt(ts);
            c.youngest = c.aRecGPS;
            list.add(c);
        }
        return list;
    }

    private Record locationAt(long ts) {
        // Before the first GPS fix the first record is used, and after the last one the last
        // record.
        int i = mapGPS.floorIndex(ts);
        if (i < 0) return records.isEmpty() ? null : records.get(0);
        Record a = mapGPS.get(i);
        if (a.tStamp == ts || i + 1 >= mapGPS.size()) return a;
        Record b = mapGPS.get(i + 1);
        // Example: a at 1000 (lat 48.0), b at 3000 (lat 48.2), ts 2000 → f 0.5, lat 48.1.
        double f = (double) (ts - a.tStamp) / (b.tStamp - a.tStamp);
        Record r = new Record(null, ts, a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f,
                a.getAltGpsWgs84() + (b.getAltGpsWgs84() - a.getAltGpsWgs84()) * (float) f, Float.NaN,
                (float) a.getSpeed(), a.getHeading(), Float.NaN, Record.ISGENERATED_RECORD_SATS_MARKER, Float.NaN);
        r.iUSE_MSL_ELEVATION = a.iUSE_MSL_ELEVATION;
        // The generated point lies in b's interval, so it takes b's pause marks.
        r.isAfterAutoPause = b.isAfterAutoPause;
        if (b.isAfterPause) r.setAfterPause(b.pauseLength);
        return r;
    }

    /**
     * The records that a map shows inside bounds (north, east, south, west; null for all), thinned
     * to about a pixel at the zoom level. A null entry marks where the path leaves the bounds.
     */
    public List<Record> getRawRecords(double[] bounds, int zoom) {
        ArrayList<Record> out = new ArrayList<>();
        ArrayList<Record> all = getRecords2();
        // Metres per pixel at this zoom, scaled by the cosine of the first record's latitude and
        // halved with each zoom level. Example at latitude 0, zoom 15: 156543.03 / 32768 ≈ 4.8 m.
        // With zoom 0 or no records it is 0, and nothing is thinned.
        double metersPerPixel = zoom > 0 && !all.isEmpty() ? 156543.03 * Math.cos(Math.toRadians(all.get(0).getLatitude())) / Math.pow(2, zoom) : 0;
        Record lastOut = null;
        boolean lastInside = false;
        for (int i = 0; i < all.size(); i++) {
            Record rec = all.get(i);
            boolean inside = bounds == null || (rec.getLatitude() <= bounds[0] && rec.getLongitude() <= bounds[1]
                    && rec.getLatitude() >= bounds[2] && rec.getLongitude() >= bounds[3]);
            boolean nextInside = i + 1 < all.size() && (bounds == null || (all.get(i + 1).getLatitude() <= bounds[0] && all.get(i + 1).getLongitude() <= bounds[1]
                    && all.get(i + 1).getLatitude() >= bounds[2] && all.get(i + 1).getLongitude() >= bounds[3]));
            // A record outside the bounds is still taken when its neighbour is inside, so segments
            // crossing the edge are drawn to the edge.
            if (inside || lastInside || nextInside) {
                // Named records, pause restarts, the last record and the first record after a gap
                // are always kept. Others must lie at least a pixel from the last kept record.
                boolean keep = lastOut == null || rec.getName() != null || rec.isAfterPause() || i == all.size() - 1
                        || rec.getFastDistance(lastOut, false) >= metersPerPixel;
                if (keep) {
                    out.add(rec);
                    lastOut = rec;
                }
            } else if (lastOut != null) {
                // The null marks a break. lastOut becomes null so that the next record inside
                // starts a new segment.
                out.add(null);
                lastOut = null;
            }
            lastInside = inside;
        }
        return out;
    }

    // ===========================================================
    // Statistics
    // ===========================================================

    public double getTotalDistance() {
        // The cumulative distance of the last record added; 0 for an empty path.
        Record last = getLastRecord();
        return last == null ? 0 : last.getDeltaDistanceFromStart();
    }

    /**
     * The time from the first to the last event without the pauses (and without the slow parts
     * when a low speed limit is set).
     */
    public synchronized long getTotalTime() {
        if (timeline.isEmpty()) return 0;
        // Example: events from 0 to 3600000 with 600000 of pause → 3000000. Clamped at 0.
        return Math.max(0, timeline.get(timeline.size() - 1) - timeline.get(0) - totalPauseTime - totalLowSpeedTime);
    }

    private double timeCovered(Store<?> store) {
        int n = store.size();
        // Time from first to last record of the store, pauses included; 0 with fewer than two
        // records.
        return n < 2 ? 0 : store.get(n - 1).tStamp - store.get(0).tStamp;
    }

    public double getTotalTimeGEAR() {
        return timeCovered(mapGEAR);
    }

    public double getTotalTimeBtLeUUID() {
        return timeCovered(mapBTLEUUID);
    }

    public double getTotalAltGainOfCompletePath() {
        return mTotalAltGain;
    }

    public double getMinLatitude() {
        return minLat;
    }

    public double getMaxLatitude() {
        return maxLat;
    }

    public double getMinLongitude() {
        return minLon;
    }

    public double getMaxLongitude() {
        return maxLon;
    }

    public float getMinAlt() {
        return minAlt;
    }

    public float getMaxAlt() {
        return maxAlt;
    }

    public double getMaxV() {
        return maxV;
    }

    public int getMinHR() {
        return minHR;
    }

    public int getMaxHR() {
        return maxHR;
    }

    public int getMinCAD() {
        return minCAD;
    }

    public int getMaxCAD() {
        return maxCAD;
    }

    public int[] getMaxPOW() {
        return maxPOW;
    }

    public double getMinPSI() {
        return minPSI;
    }

    public double getMaxPSI() {
        return maxPSI;
    }

    public double getMaxBtLeUUID() {
        return maxBtLeUUID;
    }

    /**
     * The highest grade in ppm, Integer.MIN_VALUE without one.
     */
    public int getMaxGrade() {
        int max = Integer.MIN_VALUE;
        // Works on a snapshot; records without a grade (Integer.MIN_VALUE) are skipped.
        for (Record r : getRecords2())
            if (r.getClimbInPPM() != Integer.MIN_VALUE)
                max = Math.max(max, r.getClimbInPPM());
        return max;
    }

    /** the records of a store within the last seconds up to rec */
    private static <T extends BaseRec> List<T> lastXSec(Store<T> store, T rec, int seconds) {
        // An empty list for a null rec.
        ArrayList<T> list = new ArrayList<>();
        if (rec == null) return list;
        // Locks the store because the loop reads its list directly.
        synchronized (store) {
            // Walks back from the latest record at rec's time and stops at the first one older
            // than the window. Example: 10 s at 50000 → records from 40000 to 50000.
            for (int i = store.floorIndex(rec.tStamp); i >= 0; i--) {
                T r = store.list.get(i);
                if (r.tStamp < rec.tStamp - seconds * 1000L) break;
                list.add(r);
            }
        }
        return list;
    }

    public double getLastXSecAvg(RecordHR rec, int seconds) {
        double sum = 0;
        int n = 0;
        for (RecordHR r : lastXSec(mapHR, rec, seconds))
            if (r.hr >= 0) { sum += r.hr; n++; }
        // Negative values are skipped; NaN when none remain.
        return n == 0 ? Double.NaN : sum / n;
    }

    public double getLastXSecAvg(RecordCAD rec, int seconds) {
        double sum = 0;
        int n = 0;
        for (RecordCAD r : lastXSec(mapCAD, rec, seconds))
            if (r.cad >= 0) { sum += r.cad; n++; }
        return n == 0 ? Double.NaN : sum / n;
    }

    public double getLastXSecAvg(RecordPOW rec, int seconds) {
        double sum = 0;
        int n = 0;
        // Reads the same store rec belongs to; a negative idx uses store 0.
        if (rec != null)
            for (RecordPOW r : lastXSec(mapPOWs[Math.max(0, rec.idx)], rec, seconds))
                if (r.pow >= 0) { sum += r.pow; n++; }
        return n == 0 ? Double.NaN : sum / n;
    }

    public double getLastXSecAvgPowBalance(RecordPOW rec, int seconds) {
        double sum = 0;
        int n = 0;
        if (rec != null)
            for (RecordPOW r : lastXSec(mapPOWs[Math.max(0, rec.idx)], rec, seconds))
                if (r.bal != RecordPOW.NOBALANCE_VALUE) { sum += r.bal; n++; }
        // Returns RecordPOW.NOBALANCE_VALUE when no record in the window has a balance.
        return n == 0 ? RecordPOW.NOBALANCE_VALUE : sum / n;
    }

    public int getLastXSecMax(RecordHR rec, int seconds) {
        // -1 when the window holds no record.
        int max = -1;
        for (RecordHR r : lastXSec(mapHR, rec, seconds)) max = Math.max(max, r.hr);
        return max;
    }

    public int getLastXSecMax(RecordCAD rec, int seconds) {
        int max = -1;
        for (RecordCAD r : lastXSec(mapCAD, rec, seconds)) max = Math.max(max, r.cad);
        return max;
    }

    public int getLastXSecMax(RecordPOW rec, int seconds) {
        int max = -1;
        if (rec != null)
            for (RecordPOW r : lastXSec(mapPOWs[Math.max(0, rec.idx)], rec, seconds)) max = Math.max(max, r.pow);
        return max;
    }

    public int getLastXSecMaxPowBalance(RecordPOW rec, int seconds) {
        // RecordPOW.NOBALANCE_VALUE is also the result for a null rec or an empty window.
        int max = RecordPOW.NOBALANCE_VALUE;
        if (rec != null)
            for (RecordPOW r : lastXSec(mapPOWs[Math.max(0, rec.idx)], rec, seconds)) max = Math.max(max, r.bal);
        return max;
    }

    /**
     * The highest grade in ppm within the last seconds, Integer.MIN_VALUE without one.
     */
    public float getLastXSecMaxGrade(Record rec, int seconds) {
        int max = Integer.MIN_VALUE;
        for (Record r : lastXSec(mapGPS, rec, seconds))
            if (r.getClimbInPPM() != Integer.MIN_VALUE) max = Math.max(max, r.getClimbInPPM());
        // The int maximum is returned as a float; Integer.MIN_VALUE still means no grade.
        return max;
    }

    public double getLastXSecMaxSpeed(Record rec, int seconds) {
        // NaN until a record with a speed is found.
        double max = Double.NaN;
        for (Record r : lastXSec(mapGPS, rec, seconds)) {
            double v = r.getSpeed();
            if (!Double.isNaN(v) && (Double.isNaN(max) || v > max)) max = v;
        }
        return max;
    }

    // ===========================================================
    // Locations along the path
    // ===========================================================

    /**
     * The normalized location closest to rec, searching from the normalized index fromIdx on.
     */
    public NormalizedLocation getClosestLocation(Record rec, int fromIdx) {
        if (rec == null) return null;
        NormalizedLocation best = null;
        double bestDist = Double.MAX_VALUE;
        int n = mNormalizedLocations.size();
        // A linear scan from fromIdx to the end. On equal distance the earlier location wins,
        // because only a strictly smaller distance replaces it.
        for (int i = Math.max(0, fromIdx); i < n; i++) {
            NormalizedLocation nl = mNormalizedLocations.get(i);
            double d = nl.getFastDistance(rec);
            if (d < bestDist) {
                bestDist = d;
                best = nl;
            }
        }
        return best;
    }

    /**
     * The record closest to lat/lon, searching from the record index fromIdx on.
     */
    public Record getClosestRecord(double lat, double lon, int fromIdx) {
        Record best = null;
        double bestDist = Double.MAX_VALUE;
        ArrayList<Record> all = getRecords2();
        for (int i = Math.max(0, fromIdx); i < all.size(); i++) {
            Record r = all.get(i);
            // Always uses the simple distance formula, whatever the OS-bug flag says.
            double d = Dist.distanceV1(lat, lon, r.getLatitude(), r.getLongitude());
            if (d < bestDist) {
                bestDist = d;
                best = r;
            }
        }
        return best;
    }

    /**
     * The first record at least meters before rec along the path, or the first record.
     */
    public Record getRecordBEFORE(Record rec, int meters) {
        // rec.pathIndex must be rec's position in this path. Example: distances 0, 40, 90, 130,
        // rec at 130, 50 m → stops at 40, the first record 50 m or more before.
        int i = rec.pathIndex;
        while (i > 0 && rec.getDeltaDistanceFromStart() - records.get(i).getDeltaDistanceFromStart() < meters) i--;
        return records.get(i);
    }

    /**
     * The first record at least meters after rec along the path, or the last record.
     */
    public Record getRecordAFTER(Record rec, int meters) {
        // The mirror of getRecordBEFORE: walks forward until the cumulative distance exceeds rec's
        // by at least meters, stopping at the last record.
        int i = rec.pathIndex, last = records.size() - 1;
        while (i < last && records.get(i).getDeltaDistanceFromStart() - rec.getDeltaDistanceFromStart() < meters) i++;
        return records.get(i);
    }

    /**
     * The record halfway between a and b along the path.
     */
    public Record getRecordBetween(Record a, Record b) {
        Record from = a.pathIndex <= b.pathIndex ? a : b, to = from == a ? b : a;
        // Example: from at 100 m, to at 300 m → middle 200. The first record at or past 200 m is
        // returned, or to itself.
        double middle = (from.getDeltaDistanceFromStart() + to.getDeltaDistanceFromStart()) / 2;
        int i = from.pathIndex;
        while (i < to.pathIndex && records.get(i).getDeltaDistanceFromStart() < middle) i++;
        return records.get(i);
    }

    /**
     * The start of a round trip, where its laps begin and end; null for other paths.
     */
    public Record getStartFinishLocation() {
        return mIsRoundTrip && !records.isEmpty() ? records.get(0) : null;
    }

    public List<Point> asPointList() {
        ArrayList<Point> list = new ArrayList<>(records.size());
        // Built from a snapshot, in path order.
        for (Record r : getRecords2())
            list.add(Point.fromLngLat(r.getLongitude(), r.getLatitude()));
        return list;
    }

    /**
     * Cached lists, rebuilt with forceNew or regenerateTurnInstructions and dropped by removeX.
     */
    private List<RecordLocationPair> turnOrClimbPairs = null;
    private List<RecordLocationPair> namePairs = null;

    private RecordLocationPair pairOf(Record r) {
        int n = mNormalizedLocations.size();
        // normalizeIndex is clamped into the list. With no normalized locations, a location is
        // built from the record itself.
        NormalizedLocation nl = n == 0 ? new NormalizedLocation(r) : mNormalizedLocations.get(Math.max(0, Math.min(n - 1, r.normalizeIndex)));
        return new RecordLocationPair(r, nl);
    }

    /**
     * The records with a turn instruction or the start or end of a climb, each with its
     * normalized location; kept until forceNew or regenerateTurnInstructions.
     */
    public synchronized List<RecordLocationPair> getTurnOrClimbInstructions(boolean forceNew) {
        // The cached list is returned itself, so every caller shares one instance.
        if (turnOrClimbPairs == null || forceNew) {
            ArrayList<RecordLocationPair> list = new ArrayList<>();
            for (Record r : records)
                if (r.hasTurnOrClimbInfo())
                    list.add(pairOf(r));
            turnOrClimbPairs = list;
        }
        return turnOrClimbPairs;
    }

    /**
     * The named records that are not turn instructions, the path's waypoints.
     */
    public synchronized List<RecordLocationPair> getRecordsWithNameAsPairs(boolean forceNew) {
        if (namePairs == null || forceNew) {
            ArrayList<RecordLocationPair> list = new ArrayList<>();
            for (Record r : records)
                if (r.getName() != null && !r.hasTurnInfo())
                    list.add(pairOf(r));
            namePairs = list;
        }
        return namePairs;
    }

    public boolean hasTurnByTurnNavInfo() {
        for (Record r : getRecords2())
            if (r.hasTurnInfo())
                return true;
        return false;
    }

    /**
     * Rebuilds the instruction and waypoint lists after a record's name changed.
     */
    public synchronized void regenerateTurnInstructions() {
        // Names are first cleared everywhere, then each named record's name goes to the location
        // of its normalizeIndex.
        for (NormalizedLocation nl : mNormalizedLocations)
            nl.name = null;
        for (Record r : records)
            if (r.getName() != null && r.normalizeIndex > -1 && r.normalizeIndex < mNormalizedLocations.size())
                mNormalizedLocations.get(r.normalizeIndex).name = r.getName();
        // Both caches are rebuilt at once so they agree with the new names.
        getTurnOrClimbInstructions(true);
        getRecordsWithNameAsPairs(true);
    }

    /**
     * A route has redundant ways when it turns back on itself: a U-turn instruction, or a later
     * part running within 5 m of an earlier one away from its start and end.
     */
    public boolean checkForRedundantWays() {
        for (Record r : getRecords2()) {
            // U-turn instructions are recognised from the record's name through TurnInfo.
            String type = TurnInfo.getTurnType(r.getName());
            if (TurnInfo.TU.equals(type) || TurnInfo.TRU.equals(type))
                return true;
        }
        int n = mNormalizedLocations.size();
        // Skip is 100 m in locations: 40 at 2.5 m spacing. The first and last 100 m are left out,
        // and compared locations lie at least 200 m apart along the path.
        int skip = Math.max(1, (int) (100 / NORMALIZE_DELTA));
        // Only every second location is compared on each side, which quarters the work of this
        // quadratic scan.
        for (int i = skip; i < n - skip; i += 2) {
            NormalizedLocation a = mNormalizedLocations.get(i);
            for (int j = i + 2 * skip; j < n - skip; j += 2) {
                NormalizedLocation b = mNormalizedLocations.get(j);
                if (Dist.distanceV1(a.lat, a.lon, b.lat, b.lon) < 5)
                    return true;
            }
        }
        return false;
    }

    // ===========================================================
    // Analysis after a path is complete
    // ===========================================================

    /** after all records of an imported or copied path were added */
    public void postProcessAfterPathCompleted() {
        // Elevation is not smoothed, as this data was not read from a file.
        analyze(false, true);
    }

    /** after a recording stopped */
    public void postProcessAfterStopRecording() {
        analyze(false, true);
    }

    /** after a path was loaded: the GPS elevation is smoothed first */
    public void postProcessPathAfterLoading() {
        // SMOOTHGPSELEVATION decides whether the GPS elevation is smoothed before the analysis.
        analyze(SMOOTHGPSELEVATION, true);
    }

    private synchronized void analyze(boolean smooth, boolean withClimbs) {
        // With pressure altitude available, the GPS elevation is not smoothed.
        if (smooth && !isPSIMode())
            smoothGPSBasedWgs84Elevation(null);
        // normalized locations and grades from the whole path
        mNormalizedLocations.clear();
        // The list is rebuilt from scratch so the locations use the current, possibly smoothed,
        // altitudes and the current spacing.
        nextNormalizedDistance = 0;
        Record prev = null;
        for (Record r : records) {
            normalizeUpTo(r, prev);
            prev = r;
        }
        int max = mNormalizedLocations.size() - 1;
        mTotalAltGain = 0;
        mTotalAltLoss = 0;
        boolean psiMode = isPSIMode();
        // Altitude and speed statistics are reset because smoothing may have changed them.
        // Latitude and longitude bounds stay, as recomputing them gives the same values.
        minAlt = maxAlt = Float.NaN;
        maxV = 0;
        for (Record r : records) {
            // Grades are recomputed against the final normalized list.
            if (r.normalizeIndex > -1)
                r.calcAndSetGrade(this, true, psiMode, false, max);
            updateLocationStats(r);
        }
        double climbed = 0;
        for (int i = 0; i <= max; i++) {
            NormalizedLocation nl = mNormalizedLocations.get(i);
            // Example: 401 locations (max 400) at 2.5 m → the first lies 1000 m from the end.
            nl.distToEnd = (max - i) * NORMALIZE_DELTA;
            double avg = nl.getAvgAlt(psiMode, false, this, max, NORMALIZE_05METER_FACTOR);
            // A location without an average altitude uses its own altitude, so the rise sum below
            // has a value to compare.
            nl.preCalcAvgAlt = Double.isNaN(avg) ? nl.getAlt() : avg;
            // Only rises add to climbMetersFromStart; descents leave it unchanged.
            if (i > 0 && nl.preCalcAvgAlt > mNormalizedLocations.get(i - 1).preCalcAvgAlt)
                climbed += nl.preCalcAvgAlt - mNormalizedLocations.get(i - 1).preCalcAvgAlt;
            nl.climbMetersFromStart = climbed;
        }
        int k = NORMALIZE_15METER_FACTOR;
        for (int i = 0; i <= max; i++) {
            int a = Math.max(0, i - k), b = Math.min(max, i + k);
            NormalizedLocation nl = mNormalizedLocations.get(i);
            // Grade in parts per million over ±k locations. Example: k 6 at 2.5 m → 30 m; a rise
            // of 0.9 m → 0.9e6 / 30 = 30000 (3 %). The window shrinks at the ends, and a single
            // location gives 0.
            nl.preCalcClimbInPPM = b > a ? (int) Math.round((mNormalizedLocations.get(b).preCalcAvgAlt - mNormalizedLocations.get(a).preCalcAvgAlt)
                    * 1e6 / ((b - a) * NORMALIZE_DELTA)) : 0;
        }
        if (withClimbs)
            findClimbs();
        Record first = records.isEmpty() ? null : records.firstElement(), last = getLastRecord();
        // A round trip is a path over 500 m whose last record lies within 100 m of its first.
        mIsRoundTrip = first != null && last != first && getTotalDistance() > 500 && first.getFastDistance(last, false) < 100;
        // Interleaved lon, lat per record, rebuilt on each analysis.
        double[] lonLat = new double[records.size() * 2];
        for (int i = 0; i < records.size(); i++) {
            lonLat[2 * i] = records.get(i).getLongitude();
            lonLat[2 * i + 1] = records.get(i).getLatitude();
        }
        vtmPath = lonLat;
        // Called last, because the normalized list it names was just rebuilt.
        regenerateTurnInstructions();
    }

    /**
     * Smooths the GPS elevation with a moving average over SMOOTH_WINDOW records, restarting after
     * each pause. A loading task that is cancelled stops it.
     */
    public synchronized void smoothGPSBasedWgs84Elevation(PathLoadingTask task) {
        int n = records.size();
        // The original altitudes are copied first so smoothed values never feed into their
        // neighbours' averages.
        float[] original = new float[n];
        for (int i = 0; i < n; i++)
            original[i] = records.get(i).getAltGpsWgs84();
        int half = SMOOTH_WINDOW / 2;
        for (int i = 0; i < n; i++) {
            // A cancelled task returns at once; records already passed keep their smoothed values.
            if (task != null && task.isCancelled()) return;
            // Records without GPS altitude are left as they are and skipped in the sums.
            if (Float.isNaN(original[i])) continue;
            double sum = 0;
            int cnt = 0;
            // Going back, a record marked after a pause is included and then ends the window, so
            // nothing before a pause is averaged in. Example: record 9 after a pause → record 10
            // averages 9 and 10, not 8.
            for (int j = i; j >= Math.max(0, i - half); j--) {
                if (!Float.isNaN(original[j])) { sum += original[j]; cnt++; }
                if (j < n && records.get(j).isAfterPause()) break;
            }
            // Going forward, the window stops before the first record marked after a pause.
            for (int j = i + 1; j <= Math.min(n - 1, i + half) && !records.get(j).isAfterPause(); j++)
                if (!Float.isNaN(original[j])) { sum += original[j]; cnt++; }
            // cnt is at least 1, as record i's own altitude is a number.
            records.get(i).setSmoothedGpsAlt(sum / cnt, false);
        }
    }

    /**
     * Finds the climbs, gives them their normalized end locations and marks their records.
     */
    private void findClimbs() {
        for (Record r : records)
            r.climbClear();
        // With 20, a climb starts once the average altitude rises more than 20 m above the low
        // point at 2 % or more (see prepareClimbData).
        prepareClimbData(20);
        if (mClimbData == null || mNormalizedLocations.isEmpty()) return;
        int max = mNormalizedLocations.size() - 1;
        for (ClimbV2 c : mClimbData.iClimbList) {
            // Both record indexes are clamped into the normalized list.
            c.lowLoc = mNormalizedLocations.get(Math.min(max, Math.max(0, c.lowRec.normalizeIndex)));
            c.highLoc = mNormalizedLocations.get(Math.min(max, Math.max(0, c.highRec.normalizeIndex)));
            c.lowRec.setClimbStart(c.altGain, c.getTotalClimbAlt(), c.climbLength, c.getCategory());
            c.highRec.setClimbEnd(c.altGain, c.getTotalClimbAlt(), c.climbLength, c.getCategory());
            if (c.midRec != null)
                c.midRec.setClimbHalfTime(c.altGain, c.getTotalClimbAlt(), c.getCategory());
        }
    }

    // ===========================================================
    // Derived paths
    // ===========================================================

    private Path emptyCopy(String newName) {
        // Copies the metadata but not shared, the file or the records. The meta data array is
        // cloned, while the gearbox info object is shared.
        Path p = new Path(newName);
        p.note = note;
        p.date = date;
        p.uuid = uuid;
        p.imported = imported;
        p.commuteKey = commuteKey;
        p.stravaActivityType = stravaActivityType;
        p.gearboxInfo = gearboxInfo;
        p.mProfile = mProfile;
        p.navProfileType = navProfileType;
        p.trackMetaData = trackMetaData.clone();
        p.mUseMslForThisPath = mUseMslForThisPath;
        p.mForceNoMsl = mForceNoMsl;
        p.basePsi = basePsi;
        p.baseEleWgs84 = baseEleWgs84;
        p.baseEleMsl = baseEleMsl;
        p.psiSampleRateInMs = psiSampleRateInMs;
        // Set before records are added, so the copy's normalized locations use the same spacing.
        p.setNormalizationInterval(NORMALIZE_DELTA);
        return p;
    }

    /**
     * All events in time order, each pause marker before the other events of its time.
     */
    private synchronized List<BaseRec> eventsInFileOrder() {
        // Stop markers are taken out, VAM values added, and the markers put back, so each appears
        // once.
        ArrayList<BaseRec> all = new ArrayList<>(getAllEventsInclBeacons());
        all.removeAll(stopMarkers);
        all.addAll(vamValues);
        all.addAll(stopMarkers);
        // The sort is stable, so events of equal time keep their key order apart from the
        // pause-first rule. Example: "off" at 5000 and GPS at 5000 → the pause comes first, and on
        // replay the GPS record gets marked.
        Collections.sort(all, (x, y) -> {
            if (x.tStamp != y.tStamp) return Long.compare(x.tStamp, y.tStamp);
            boolean px = x instanceof RecordPAUSE, py = y instanceof RecordPAUSE;
            if (px != py) return px ? -1 : 1;
            return 0;
        });
        return all;
    }

    @Override
    public Path clone() {
        Path p = emptyCopy(name);
        p.shared = shared;
        p.fileOnDeviceStorage = fileOnDeviceStorage;
        // Replaying through addNewBaseRecord recomputes every derived value in the copy.
        for (BaseRec e : eventsInFileOrder()) {
            BaseRec c = e.clone();
            // addNewBaseRecord adds GPS records without a speed calculation, so the physical speed
            // is copied across.
            if (c instanceof Record)
                ((Record) c).setPhysicalSpeed(((Record) e).getPhysicalSpeed());
            p.addNewBaseRecord(c);
        }
        p.postProcessAfterPathCompleted();
        return p;
    }

    /**
     * The path driven the other way round: the records in reverse order on the same time axis,
     * with their turn instructions turned around.
     */
    public Path invert() {
        // Only GPS records are copied; sensor data is dropped.
        ArrayList<Record> all = getRecords2();
        Path p = emptyCopy(name);
        if (all.isEmpty()) return p;
        long first = all.get(0).tStamp, last = all.get(all.size() - 1).tStamp;
        for (int i = all.size() - 1; i >= 0; i--) {
            Record r = all.get(i).clone();
            // Mirrors the time axis. Example: first 1000, last 9000, a record at 3000 → 7000, so
            // the reversed records stay ascending.
            r.setTimestampForInternalUseOnly(first + (last - all.get(i).tStamp));
            if (r.getName() != null)
                r.setName(TurnInfo.invert(r.getName()));
            p.addNewRecordGPS(r, true);
        }
        p.postProcessAfterPathCompleted();
        return p;
    }

    /**
     * The path moved sideways by meters, to the right of the direction of travel when positive.
     */
    public Path shift(double meters) {
        ArrayList<Record> all = getRecords2();
        Path p = emptyCopy(name);
        for (int i = 0; i < all.size(); i++) {
            Record r = all.get(i);
            // The course runs from the previous to the next record. End records use their single
            // neighbour, and a one-record path uses course 0.
            Record a = all.get(Math.max(0, i - 1)), b = all.get(Math.min(all.size() - 1, i + 1));
            double course = a == b ? 0 : Dist.courseFromP1toP2(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
            double[] pos = Dist.getLatLonV1(r.getLatitude(), r.getLongitude(), meters, course + 90);
            Record c = r.clone();
            // Sensor data is not copied; each clone keeps its own timestamp.
            c.clampLocation(pos[0], pos[1]);
            p.addNewRecordGPS(c, false);
        }
        p.postProcessAfterPathCompleted();
        return p;
    }

    /**
     * This path's records placed onto route: each onto the closest route location, searched on
     * from the last one, and then moved along the route by speedAdjust metres per second of the
     * interval. With smooth, each location is averaged with its neighbours on the route.
     */
    public Path clampTo(Path route, double speedAdjust, int interval, boolean smooth) {
        ArrayList<Record> all = getRecords2();
        Path p = emptyCopy(name);
        int n = route.mNormalizedLocations.size();
        if (n == 0) return p;
        int[] idx = new int[all.size()];
        int from = 0;
        // Route locations to move per record. Example: spacing 2.5, 1 m/s, interval 5 → 2
        // locations per record; record i goes best + 2 × (i + 1).
        int step = (int) Math.round(speedAdjust * interval / route.NORMALIZE_DELTA);
        for (int i = 0; i < all.size(); i++) {
            // The search runs at most 1000 m ahead of the last match and never backwards, so a
            // route that crosses itself is followed in order.
            int end = Math.min(n, from + Math.max(1, (int) (1000 / route.NORMALIZE_DELTA)));
            int best = from;
            double bestDist = Double.MAX_VALUE;
            for (int j = from; j < end; j++) {
                double d = route.mNormalizedLocations.get(j).getFastDistance(all.get(i));
                if (d < bestDist) {
                    bestDist = d;
                    best = j;
                }
            }
            // The next search starts at the matched location before the step, so the offset does
            // not accumulate into the search.
            from = best;
            idx[i] = Math.max(0, Math.min(n - 1, best + step * (i + 1)));
        }
        for (int i = 0; i < all.size(); i++) {
            // Without smooth all three indexes are the same, and the average is that location
            // itself.
            int a = smooth ? idx[Math.max(0, i - 1)] : idx[i], b = smooth ? idx[Math.min(all.size() - 1, i + 1)] : idx[i];
            NormalizedLocation la = route.mNormalizedLocations.get(a), lm = route.mNormalizedLocations.get(idx[i]), lb = route.mNormalizedLocations.get(b);
            Record c = all.get(i).clone();
            c.clampLocation((la.lat + lm.lat + lb.lat) / 3, (la.lon + lm.lon + lb.lon) / 3);
            p.addNewRecordGPS(c, true);
        }
        p.postProcessAfterPathCompleted();
        return p;
    }

    /**
     * A path with the events averaged over intervals of the given seconds; named records and
     * pauses are kept as they are.
     */
    public Path getAllEventsGroupedAndAvgByIntervalPath(int intervalSec) {
        Path p = emptyCopy(name);
        // Intervals below one second count as one second.
        long ms = Math.max(1, intervalSec) * 1000L;
        long start = getFirstEventTs();
        ArrayList<Record> gps = new ArrayList<>();
        ArrayList<RecordHR> hr = new ArrayList<>();
        ArrayList<RecordCAD> cad = new ArrayList<>();
        ArrayList<RecordPSI> psi = new ArrayList<>();
        ArrayList<ArrayList<RecordPOW>> pow = new ArrayList<>();
        for (int i = 0; i < mapPOWs.length; i++) pow.add(new ArrayList<RecordPOW>());
        long bucket = -1;
        for (BaseRec e : eventsInFileOrder()) {
            // Example: interval 10 s, start 0 → 3000 and 9000 fall in bucket 0, 12000 in bucket 1.
            long b = (e.tStamp - start) / ms;
            boolean keepAlone = e instanceof RecordPAUSE || (e instanceof Record && ((Record) e).getName() != null);
            // A new bucket or an event that must stay alone writes out the averages collected so
            // far. bucket takes the new value, so later events of the same bucket do not flush
            // again.
            if (b != bucket || keepAlone) {
                flushAverages(p, gps, hr, cad, psi, pow);
                bucket = b;
            }
            // Pause markers, named records and every type not averaged are copied unchanged, in
            // time order between the averages.
            if (keepAlone || !(e instanceof Record || e instanceof RecordHR || e instanceof RecordCAD || e instanceof RecordPSI || e instanceof RecordPOW))
                p.addNewBaseRecord(e.clone());
            else if (e instanceof Record) gps.add((Record) e);
            else if (e instanceof RecordHR) hr.add((RecordHR) e);
            else if (e instanceof RecordCAD) cad.add((RecordCAD) e);
            else if (e instanceof RecordPSI) psi.add((RecordPSI) e);
            else pow.get(Math.max(0, Math.min(mapPOWs.length - 1, ((RecordPOW) e).idx))).add((RecordPOW) e);
        }
        flushAverages(p, gps, hr, cad, psi, pow);
        p.postProcessAfterPathCompleted();
        return p;
    }

    private static void flushAverages(Path p, ArrayList<Record> gps, ArrayList<RecordHR> hr, ArrayList<RecordCAD> cad,
                                      ArrayList<RecordPSI> psi, ArrayList<ArrayList<RecordPOW>> pow) {
        // genAvg builds one record from each list. GPS averages are added with speed calculation,
        // as their distances are new.
        if (!gps.isEmpty()) p.addNewRecordGPS(Record.genAvg(gps).clone(), true);
        if (!hr.isEmpty()) p.addNewRecordHR(RecordHR.genAvg(hr).clone());
        if (!cad.isEmpty()) p.addNewRecordCAD(RecordCAD.genAvg(cad).clone());
        if (!psi.isEmpty()) p.addNewRecordPSI(RecordPSI.genAvg(psi).clone());
        for (ArrayList<RecordPOW> l : pow)
            if (!l.isEmpty()) p.addNewRecordPOW(RecordPOW.genAvg(l));
        // The lists are emptied so the next bucket starts fresh.
        gps.clear();
        hr.clear();
        cad.clear();
        psi.clear();
        for (ArrayList<RecordPOW> l : pow) l.clear();
    }

    /**
     * Drops the locations, keeping the sensor and rowing data: a rowing simulation takes its
     * positions from the simulated river, not from the file.
     */
    public synchronized void removeX() {
        // Removes the GPS records from allEvents. The timeline keeps their timestamps, and the
        // pause and slow time stay as they were.
        allEvents.removeAll(records);
        for (Record r : records) {
            // Beacon links to the removed records are cut and their groups dropped, so no beacon
            // refers to a location that is gone.
            Iterator<RecordBtLeUUID> it = mapBTLEUUID.iterator();
            while (it.hasNext()) {
                RecordBtLeUUID b = it.next();
                if (b.location == r) b.location = null;
            }
        }
        mapBTLEUUID.secondContainerObj.clear();
        records.clear();
        mapGPS.clear();
        mNormalizedLocations.clear();
        nextNormalizedDistance = 0;
        minLat = maxLat = minLon = maxLon = Double.NaN;
        minAlt = maxAlt = Float.NaN;
        maxV = 0;
        // Climbs, map array and instruction caches depend on the locations, so all are reset.
        mClimbData = null;
        vtmPath = new double[0];
        turnOrClimbPairs = null;
        namePairs = null;
    }

    // ===========================================================
    // The path file
    // ===========================================================

    private static void writeText(DataOutputStream out, String s) throws IOException {
        // Null is written as an empty string, and readText turns "" back into null. writeUTF
        // throws for text longer than 65535 encoded bytes.
        out.writeUTF(s == null ? "" : s);
    }

    private static String readText(DataInputStream in) throws IOException {
        String s = in.readUTF();
        return s.length() == 0 ? null : s;
    }

    /**
     * Layout: the display text, the gear count, then one int per gear.
     */
    private static void writeGears(DataOutputStream out, GearRatioHandler.GearsPack pack) throws IOException {
        writeText(out, pack.display);
        out.writeInt(pack.gears.length);
        for (int g : pack.gears) out.writeInt(g);
    }

    private static GearRatioHandler.GearsPack readGears(DataInputStream in) throws IOException {
        String display = readText(in);
        int n = in.readInt();
        // A count outside 0..100 is treated as a damaged file instead of allocating an array from
        // it.
        if (n < 0 || n > 100) throw new IOException("invalid gear count: " + n);
        int[] gears = new int[n];
        for (int i = 0; i < n; i++) gears[i] = in.readInt();
        return new GearRatioHandler.GearsPack(display, gears);
    }

    /**
     * Writes the path: the version, the metadata, then every event in time order as its record
     * type writes itself. With onlyGps the sensor events are left out.
     */
    public void write(DataOutputStream out, boolean onlyGps) throws IOException {
        // Header layout; load reads the same fields in the same order, so any change here must be
        // mirrored there and needs a new FILE_VERSION.
        out.writeInt(FILE_VERSION);
        writeText(out, name);
        writeText(out, note);
        // getDate fixes the date here if it was unset.
        out.writeLong(getDate().getTime());
        writeText(out, uuid);
        out.writeBoolean(imported);
        out.writeBoolean(shared);
        writeText(out, commuteKey);
        writeText(out, stravaActivityType);
        writeText(out, mProfile);
        writeText(out, navProfileType);
        out.writeInt(trackMetaData.length);
        // Entries are written with writeText but read back with readUTF, so a null entry returns
        // as an empty string.
        for (String s : trackMetaData) writeText(out, s);
        out.writeBoolean(mUseMslForThisPath);
        out.writeBoolean(mForceNoMsl);
        out.writeFloat(basePsi);
        out.writeFloat(baseEleWgs84);
        out.writeFloat(baseEleMsl);
        out.writeInt(psiSampleRateInMs);
        out.writeFloat(NORMALIZE_DELTA);
        out.writeBoolean(gearboxInfo != null);
        if (gearboxInfo != null) {
            writeGears(out, gearboxInfo.frontGear);
            writeGears(out, gearboxInfo.rearGear);
        }
        // load reads an int tag before each event, so each write08 output has to begin with the
        // tag that readEvent expects. With onlyGps, pause markers are still written so that pauses
        // keep their effect on reload.
        for (BaseRec e : eventsInFileOrder())
            if (!onlyGps || e instanceof Record || e instanceof RecordPAUSE)
                e.write08(out);
    }

    public static Path loadFromFs(File f) {
        // Full load: elevation smoothed and climbs found.
        return loadFromFs(f, false, true);
    }

    public static Path loadFromFs(File f, boolean quick) {
        return loadFromFs(f, quick, true);
    }

    /**
     * @param quick no elevation smoothing, for paths used only for their positions or metadata
     * @param withClimbs find the climbs, as navigation and the climb view need them
     */
    public static Path loadFromFs(File f, boolean quick, boolean withClimbs) {
        // No loading task, so the load cannot be cancelled, and a damaged file keeps what was
        // read.
        return load(f, quick, null, withClimbs, true);
    }

    public static Path loadFromFs(File f, boolean quick, PathLoadingTask task) {
        return load(f, quick, task, true, true);
    }

    /**
     * As loadFromFs, but a file that cannot be read to its end gives null instead of the part
     * that could be read.
     */
    public static Path loadFromFsWithNoFallback(File f, boolean quick, PathLoadingTask task, boolean withClimbs) {
        // fallback false: any read error gives null, even with events already read.
        return load(f, quick, task, withClimbs, false);
    }

    private static Path load(File f, boolean quick, PathLoadingTask task, boolean withClimbs, boolean fallback) {
        // A null or missing file gives null without logging.
        if (f == null || !f.exists()) return null;
        Path p = null;
        DataInputStream in = null;
        try {
            in = IOUtils.getBufferedDataInputStream(f);
            int version = in.readInt();
            // A wrong version throws before any Path exists, so fallback has nothing to keep and
            // the result is null.
            if (version != FILE_VERSION)
                throw new IOException("unsupported path file version " + version);
            p = new Path(readText(in));
            p.note = readText(in);
            p.date = in.readLong();
            p.uuid = readText(in);
            p.imported = in.readBoolean();
            p.shared = in.readBoolean();
            p.commuteKey = readText(in);
            p.stravaActivityType = readText(in);
            p.mProfile = readText(in);
            p.navProfileType = readText(in);
            int n = in.readInt();
            // A meta data count outside 0..1000 is treated as damage.
            if (n < 0 || n > 1000) throw new IOException("invalid meta data count: " + n);
            p.trackMetaData = new String[n];
            for (int i = 0; i < n; i++) p.trackMetaData[i] = in.readUTF();
            p.mUseMslForThisPath = in.readBoolean();
            p.mForceNoMsl = in.readBoolean();
            p.basePsi = in.readFloat();
            p.baseEleWgs84 = in.readFloat();
            p.baseEleMsl = in.readFloat();
            p.psiSampleRateInMs = in.readInt();
            // Set before events are added, so normalization during the load uses the file's
            // spacing.
            p.setNormalizationInterval(in.readFloat());
            if (in.readBoolean())
                p.gearboxInfo = new GearRatioHandler.GearRatio(readGears(in), readGears(in));
            p.fileOnDeviceStorage = f;
            // Events are read until the stream ends exactly at a tag. An end inside a record
            // raises EOFException out of readEvent and lands in the catch below.
            while (true) {
                // A cancelled task gives null; the finally block still closes the stream.
                if (task != null && task.isCancelled()) return null;
                int tag;
                try {
                    tag = in.readInt();
                } catch (EOFException eof) {
                    break;
                }
                BaseRec rec = readEvent(in, tag);
                if (rec != null)
                    p.addNewBaseRecord(rec);
            }
        } catch (Exception e) {
            Log.d("Path", "reading " + f + " failed", e);
            // With fallback, a path whose header and at least one event were read is kept and
            // analysed; otherwise null.
            if (!fallback || p == null || p.getAllEventCount() == 0) return null;
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignore) {
            }
        }
        // The analysis runs once after all events, also for a partial path.
        p.analyze(SMOOTHGPSELEVATION && !quick, withClimbs);
        return p;
    }

    private static BaseRec readEvent(DataInputStream in, int tag) throws IOException {
        switch (tag) {
            case 0: return RecordPAUSE.readF08(in);
            case 1:
            // Tags 1 and 13 both give GPS records; the tag is passed on so Record.readF08 can tell
            // them apart.
            case 13: return Record.readF08(in, tag);
            case 2: return RecordHR.readF08(in);
            case 3: return RecordCAD.readF08(in);
            case 4: return RecordGEAR.readF08(in);
            case 5: return RecordPOW.readF08(in);
            case 6: return RecordLAPMARKER.readF08(in);
            case 7: return RecordPSI.readF08(in);
            case 8: return RecordPOW.readF08Ext(in);
            case 9: return RecordBtLeUUID.readF08(in);
            case 10: return RecordTemperature.readF08(in);
            case 11: return RecordBaseROW.readF08(in);
            case 12: return RecordNmea.readF08(in);
            case 80: return RecordValueVAM.readF08(in);
            case 999999: return RecordRecordingStoppedMarker.readF08(in);
            // An unknown tag ends reading; with fallback the events read so far are kept.
            default: throw new IOException("unknown record tag " + tag);
        }
    }

    /**
     * A self check of the path file: a small path is written and read back, and the result goes
     * to the log.
     */
    public static void runTests() {
        try {
            Path p = new Path("selftest");
            long ts = System.currentTimeMillis();
            // Twenty records one second apart, each 0.0001° of latitude further north, so the path
            // has a distance to compare.
            for (int i = 0; i < 20; i++)
                p.addNewRecordGPS(new Record(null, ts + i * 1000L, 48 + i * 0.0001, 11, 500 + i, 5, 0, 8, 3), false);
            p.addNewRecordHR(new RecordHR(ts + 5000, 120, -1));
            p.postProcessAfterStopRecording();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p.write(new DataOutputStream(bos), false);
            File f = File.createTempFile("selftest", ".gpl");
            IOUtils.copy(new ByteArrayInputStream(bos.toByteArray()), f);
            Path back = loadFromFs(f);
            IOUtils.deleteFile(f);
            // The check compares record count, event count and total distance within 0.01 after a
            // write and reload.
            boolean ok = back != null && back.getCount() == p.getCount() && back.getAllEventCount() == p.getAllEventCount()
                    && Math.abs(back.getTotalDistance() - p.getTotalDistance()) < 0.01;
            Log.i("Path", "runTests: " + (ok ? "OK" : "FAILED"));
        } catch (Exception e) {
            Log.e("Path", "runTests: FAILED", e);
        }
    }

    /**
     * Averages rec with up to two records on each side by pathIndex. An index off either end
     * throws and is caught, ending that side. Example: index 1 → records 1, 0, 2, 3, so cnt 4.
     */
    public float getAvgAlt(Record rec) {
        float avgAlt = rec.getAlt();
        int cnt = 1;
        try {
            avgAlt += records.elementAt(rec.pathIndex - 1).getAlt();
            cnt++;
            avgAlt += records.elementAt(rec.pathIndex - 2).getAlt();
            cnt++;
        } catch (Exception e) {
        }
        try {
            avgAlt += records.elementAt(rec.pathIndex + 1).getAlt();
            cnt++;
            avgAlt += records.elementAt(rec.pathIndex + 2).getAlt();
            cnt++;
        } catch (Exception e) {
        }
        // With cnt 1 the record's own altitude is returned unchanged.
        if (cnt > 1)
            avgAlt = avgAlt / cnt;
        return avgAlt;
    }

    public void prepareClimbData(double minNumPercent) {
        mClimbData = new ClimbData();
        ClimbV2 climb = new ClimbV2();
        Record currentRec = null, minRec = null;
        float currAlt, minAlt = 0, currAvgAlt;
        int idx = 0;
        double delta, deltaDist, percent;
        // Walks the records in order. In search mode it keeps the lowest average altitude so far
        // as the possible climb start.
        for (Record rec : records) {
            if (minRec == null) {
                minRec = rec;
                minAlt = getAvgAlt(rec);
                idx++;
                continue;
            }
            currentRec = rec;
            currAlt = rec.getAlt();
            currAvgAlt = getAvgAlt(rec);
            if (climb.searchMode == MODE_FIND_CLIMB_START) {
                delta = currAvgAlt - minAlt;
                // Ground at or below the low point makes this record the new low.
                if (delta <= 0) {
                    minRec = currentRec;
                    minAlt = getAvgAlt(currentRec);
                } else {
                    deltaDist = currentRec.getDeltaDistanceFromStart()
                            - minRec.getDeltaDistanceFromStart();
                    // deltaDist × percent equals delta × 100, so the test below means: rise of
                    // more than minNumPercent metres at 2 % or more. Example with 20: low 300 m,
                    // 1000 m on at 322 m → 2.2 % and 22 m, so the climb starts.
                    percent = delta / deltaDist * 100;
                    if (percent >= 2) {
                        if ((deltaDist * percent) > 100 * minNumPercent) {
                            climb.lowRec = minRec;
                            climb.lowIdx = minRec.pathIndex;
                            climb.lowEle = Math.round(minRec.getAlt());
                            climb.searchMode = MODE_CLIMB_BUILDING;
                        }
                    } else if (deltaDist > 200) {
                        // A long, flat rise moves the low point up to about 200 m behind the
                        // current record, so an old low far back cannot start a climb.
                        minRec = getRecordAtDistance(currentRec, -200, 250);
                        minAlt = getAvgAlt(minRec);
                    }
                }
            } else if (climb.searchMode == MODE_CLIMB_BUILDING) {
                // While building, the raw altitude tracks the high point. Each new high moves the
                // climb's end and recomputes gain and length.
                climb.highEle = Math.max(currAlt, climb.highEle);
                if (climb.highEle == currAlt) {
                    climb.highRec = rec;
                    climb.highIdx = idx;
                    climb.updateAltGain();
                } else if (climb
                        .shouldQuitClimbCauseOfDecent(currAvgAlt)
                        || climb
                        .shouldQuitClimbCauseDistance(rec
                                .getDeltaDistanceFromStart())) {
                    // The closed climb is stored and a new search starts with this record as its
                    // low point.
                    mClimbData.add(climb.closeAndCompute());
                    climb = new ClimbV2();
                    minRec = rec;
                    minAlt = getAvgAlt(rec);
                }
            }
            idx++;
        }
        // A climb still building at the end of the path is closed with its last high point.
        if (climb.searchMode == MODE_CLIMB_BUILDING && climb.highRec != null) {
            mClimbData.add(climb.closeAndCompute());
        }
        // No climbs gives null instead of an empty ClimbData.
        if (mClimbData.size() == 0)
            mClimbData = null;
    }

    public Record getRecordAtDistance(Record rec, double distance, double maxDistance) {
        int startIdx = rec.pathIndex;
        int lastIdx = records.size() - 1;
        double sumDist = 0;
        Record tempRec;
        // Forward: sums each following record's distance to its predecessor until distance is
        // reached.
        if (distance > 0) {
            startIdx++;
            for (int i = startIdx; i < lastIdx; i++) {
                tempRec = records.get(i);
                sumDist += tempRec.getDeltaDistance();
                if (sumDist >= distance) {
                    // A sum that also reaches maxDistance steps back one record toward rec; when
                    // that record is the first one checked, rec itself is returned.
                    if (sumDist >= maxDistance) {
                        // overshot the maximum distance: step back one record
                        if (startIdx == tempRec.pathIndex)
                            return rec;
                        return records.get(i - 1);
                    }
                    return tempRec;
                }
            }
            // The distance was never reached, so rec is returned.
            return rec;
        }
        double absDistance = Math.abs(distance);
        // Backward: sums the distances from rec toward the start in the same way.
        for (int i = startIdx; i > 0; i--) {
            tempRec = records.get(i);
            sumDist += tempRec.getDeltaDistance();
            if (sumDist >= absDistance) {
                // Overshooting maxDistance steps one record back toward rec; when that is rec
                // itself, the record before rec is returned.
                if (sumDist >= maxDistance) {
                    // overshot the maximum distance
                    if (startIdx == tempRec.pathIndex)
                        return records.get(startIdx - 1);
                    return records.get(i + 1);
                }
                return tempRec;
            }
        }
        return rec;
    }

    /**
     * An inner class: it reads the enclosing Path's mClimbData and NORMALIZE_DELTA and the records
     * of the path that built it.
     */
    public class ClimbData {
        /**
         * Climbs in the order prepareClimbData found them, which is path order; each climb's
         * intNumber is its index here.
         */
        ArrayList<ClimbV2> iClimbList = new ArrayList<ClimbV2>();

        public ClimbV2 mActiveClimb = null;

        public int mActiveClimbNum = -1;

        public Record mActiveClimbRec = null;

        /** the normalized location of the active climb closest to the last searched record */
        public NormalizedLocation mActiveClimbLoc = null;

        /** metres climbed per hour since entering the active climb, -1 while unknown */
        public float mActiveVAM = -1;

        private long vamStartTs = -1;

        private double vamStartAlt = Double.NaN;

        private Record iLastSerachNearestClimbRec = null;

        public int size() {
            return iClimbList.size();
        }

        /**
         * Runs only while no active record is set, and picks the climb nearest to searchRec.
         */
        public void init(Record searchRec) {
            if (mClimbData != null) {
                if (mActiveClimbRec == null) {
                    mActiveClimb = getNearestClimb(searchRec);
                    if (mActiveClimb.intNumber != mActiveClimbNum)
                        mActiveClimbNum = mActiveClimb.intNumber;
                }
            }
        }

        public Record findClosestRecord(Record searchRec, Path path) {
            // getNearestClimb keeps the active climb while the search record stays within 100 m of
            // the last full search.
            mActiveClimb = getNearestClimb(searchRec);
            mActiveClimbNum = mActiveClimb.intNumber;
            mActiveClimbRec = mActiveClimb.findClosestRecord(searchRec, path);
            return mActiveClimbRec;
        }

        /**
         * Looks for the location of the active climb within 25 m of searchRec; mActiveClimbLoc is
         * null when the record is not on the climb.
         */
        public void findClosestLocation(Record searchRec, Path path) {
            mActiveClimbLoc = null;
            if (mActiveClimb == null || mActiveClimb.lowLoc == null || path == null || searchRec == null)
                return;
            // Only locations within 25 m count as on the climb.
            double bestDist = 25;
            int to = Math.min(mActiveClimb.highLoc.normalizedPathIndex, path.mNormalizedLocations.size() - 1);
            for (int i = mActiveClimb.lowLoc.normalizedPathIndex; i <= to; i++) {
                NormalizedLocation nl = path.mNormalizedLocations.get(i);
                double d = nl.getFastDistance(searchRec);
                if (d < bestDist) {
                    bestDist = d;
                    mActiveClimbLoc = nl;
                }
            }
            // Leaving the climb resets the VAM measurement, so it starts again on return.
            if (mActiveClimbLoc == null) {
                vamStartTs = -1;
                mActiveVAM = -1;
                return;
            }
            // The start point moves to any lower average altitude, so the VAM measures the rise
            // from the lowest point passed.
            if (vamStartTs < 0 || mActiveClimbLoc.preCalcAvgAlt < vamStartAlt) {
                vamStartTs = searchRec.tStamp;
                vamStartAlt = mActiveClimbLoc.preCalcAvgAlt;
            }
            long dt = searchRec.tStamp - vamStartTs;
            // Needs at least a minute of data. Example: a 60 m rise in 360000 ms → 60 × 3600000 /
            // 360000 = 600 m/h.
            mActiveVAM = dt >= 60000 ? (float) ((mActiveClimbLoc.preCalcAvgAlt - vamStartAlt) * 3600000.0 / dt) : -1;
        }

        public double getDistanceFromActiveLocationToClimbEnd() {
            // Requires an active location from findClosestLocation. Example: high index 400,
            // active 200, 2.5 m → 500 m.
            return (mActiveClimb.highLoc.normalizedPathIndex - mActiveClimbLoc.normalizedPathIndex) * NORMALIZE_DELTA;
        }

        public double getTotalPathDistanceFromStartForActiveClimbLocation() {
            return mActiveClimbLoc.normalizedPathIndex * NORMALIZE_DELTA;
        }

        public ClimbV2 getNextClimb() {
            ClimbV2 nextClimb = null;
            // Climbs are numbered in path order, so the next climb is the next entry.
            if (mActiveClimbNum > -1) {
                if (mActiveClimbNum + 1 < iClimbList.size())
                    nextClimb = iClimbList.get(mActiveClimbNum + 1);
            }
            return nextClimb;
        }

        public boolean isInClimb(Record currRec) {
            int currIdx = currRec.pathIndex;
            for (ClimbV2 c : iClimbList) {
                // Inclusive range of record indexes between the climb's low and high point.
                if (currIdx >= c.lowIdx && currIdx <= c.highIdx)
                    return true;
            }
            return false;
        }

        public void add(ClimbV2 climb) {
            // The number is the list position, which getNextClimb depends on.
            climb.intNumber = iClimbList.size();
            iClimbList.add(climb);
        }

        private ClimbV2 getNearestClimb(Record searchRec) {
            ClimbV2 climb = null;
            // Reuses the active climb when the record is the one last searched, or within 100 m of
            // it.
            if (mActiveClimbNum > -1 && iLastSerachNearestClimbRec != null
                    && (iLastSerachNearestClimbRec.equals(searchRec) || iLastSerachNearestClimbRec
                    .getFastDistance(searchRec, false) < 100)) {
                climb = mActiveClimb;
            } else {
                if (iClimbList.size() > 1) {
                    double distLowRec, distHighRec, distMinSoFar = Double.MAX_VALUE;
                    // Picks the climb whose low or high end lies nearest to searchRec. A later
                    // climb at exactly the same distance replaces an earlier one.
                    for (ClimbV2 cl : iClimbList) {
                        distLowRec = searchRec.getFastDistance(cl.lowRec,
                                false);
                        distHighRec = searchRec.getFastDistance(cl.highRec,
                                false);
                        distMinSoFar = Math.min(distMinSoFar, Math.min(
                                distLowRec, distHighRec));
                        if (distMinSoFar == distLowRec
                                || distMinSoFar == distHighRec)
                            climb = cl;
                    }
                } else if (iClimbList.size() == 1)
                    climb = iClimbList.get(0);
                // Only a full search moves this reference, so the 100 m check compares with where
                // the search last ran.
                iLastSerachNearestClimbRec = searchRec;
            }
            return climb;
        }
    }

    public class ClimbV2 {

        public int intNumber = -1;

        /**
         * Every climb starts in search mode; lowIdx -1 means no low point yet.
         */
        int searchMode = MODE_FIND_CLIMB_START, closeCause = -1, lowIdx = -1;

        /**
         * Starting values that any real altitude replaces.
         */
        float lowEle = Integer.MAX_VALUE;

        public Record lowRec = null;

        int highIdx = -1;

        float highEle = -Integer.MAX_VALUE;

        public Record highRec = null;

        /** the normalized locations of the climb's low and high point */
        public NormalizedLocation lowLoc = null, highLoc = null;

        int midIdx = -1;

        Record midRec = null;

        public double climbLength = -1;

        /**
         * altGain stays -1 until the first high point; dipSummary adds the dips passed on the way
         * up.
         */
        public int altGain = -1, dipSummary = 0;

        /**
         * Lowest gain since the last high point, set by shouldQuitClimbCauseOfDecent.
         */
        int dipMinElevation = Integer.MAX_VALUE;

        private Record iLastFoundRec = null;

        private Record iLastSearchRec = null;

        public Record findClosestRecord(Record searchRec, Path path) {
            int lowerFrom = lowIdx, upperTo = highIdx;
            // After a first match the search narrows to ±4 × (metres moved + 1) records around the
            // last match. Example: moved 10 m → ±44 records, kept within the climb.
            if (iLastFoundRec != null && iLastSearchRec != null) {
                if (iLastSearchRec.equals(searchRec))
                    return iLastFoundRec;
                else {
                    int factor = (new Double(searchRec.getFastDistance(
                            iLastSearchRec, false))).intValue() + 1;
                    lowerFrom = iLastFoundRec.pathIndex - 4 * factor;
                    if (lowerFrom < lowIdx)
                        lowerFrom = lowIdx;
                    upperTo = iLastFoundRec.pathIndex + 4 * factor;
                    if (upperTo > highIdx)
                        upperTo = highIdx;
                }
            }
            Record rec, closest = null;
            double distanceSearch, minDistance = Double.MAX_VALUE;
            for (int i = lowerFrom; i <= upperTo; i++) {
                rec = path.records.get(i);
                distanceSearch = rec.getFastDistance(searchRec, false);
                // A record within 0.25 m is taken at once, but the scan goes on.
                if (distanceSearch < 0.25) {
                    closest = rec;
                    continue;
                }
                minDistance = Math.min(minDistance, distanceSearch);
                // Otherwise the nearest record under 25 m is taken.
                if (distanceSearch < 25 && distanceSearch == minDistance) {
                    closest = rec;
                    continue;
                }
                // Once a match within 5 m is known, the first record over 25 m away ends the scan.
                if (closest != null && minDistance < 5 && distanceSearch > 25)
                    break;
            }
            // A miss clears the cache, so the next call searches the whole climb again.
            if (closest != null) {
                iLastSearchRec = searchRec;
                iLastFoundRec = closest;
            } else {
                iLastSearchRec = null;
                iLastFoundRec = null;
            }
            return closest;
        }

        public ClimbV2 closeAndCompute() {
            if (highIdx > -1 && lowIdx > -1) {
                Record testRec;
                int minAlt, currAlt, currIdx;
                // Example: highEle 520, altGain 120 → 460. Walking back from the high point, the
                // first record at or below 460 m becomes the midpoint.
                minAlt = (int) (highEle - (altGain / 2));
                currIdx = highIdx;
                while (currIdx > lowIdx) {
                    testRec = records.elementAt(currIdx);
                    currAlt = Math.round(testRec.getAlt());
                    if (currAlt <= minAlt) {
                        midRec = testRec;
                        midIdx = currIdx;
                        break;
                    }
                    currIdx--;
                }
            }
            return this;
        }

        public void updateAltGain() {
            // Example: gain 100, then a dip to gain 80, then a new high → dip 20 added, so the
            // total climb counts the metres climbed twice.
            if (dipMinElevation < Integer.MAX_VALUE) {
                int dip = altGain - dipMinElevation;
                if (dip > 0)
                    dipSummary += dip;
                dipMinElevation = Integer.MAX_VALUE;
            }
            // Gain from the raw altitudes, rounded; length along the path.
            altGain = Math.round(highRec.getAlt() - lowRec.getAlt());
            climbLength = highRec.getDeltaDistanceFromStart()
                    - lowRec.getDeltaDistanceFromStart();
            dipMinElevation = Integer.MAX_VALUE;
        }

        public boolean shouldQuitClimbCauseOfDecent(float currAvgAlt) {
            int gain = Math.round(currAvgAlt - lowRec.getAlt());
            dipMinElevation = Math.min(dipMinElevation, gain);
            // Example: gain 100 → a drop to a gain of 50 or less ends the climb.
            boolean quit = gain <= (altGain / 2);
            if (quit)
                closeCause = CLOSE_CAUSE_DECENT;
            return quit;
        }

        public boolean shouldQuitClimbCauseDistance(double distFromStart) {
            boolean quit = false;
            if (climbLength > 0) {
                // Example: a 1100 m climb ends once the path runs 500 m past the high point (500 ×
                // 2.2 = 1100) without a new high.
                double tempLen = (distFromStart - highRec
                        .getDeltaDistanceFromStart()) * 2.20;
                quit = tempLen >= climbLength;
                if (quit)
                    closeCause = CLOSE_CAUSE_LENGTH;
            }
            return quit;
        }

        public double getTotalClimbAlt() {
            return altGain + dipSummary;
        }

        public double getSlope() {
            // Average grade in percent.
            return altGain / climbLength * 100;
        }

        public int getCategory() {
            double slope = getSlope();
            int cat = -1;
            if (slope >= 3) {
                // Example: 5 % over 4000 m → 20000 → category 3. At 80000 or more it is category
                // 0, shown as HC. Below 3 % or below 8000 it is -1.
                double catValue = slope * climbLength;
                if (catValue >= 80000)
                    cat = 0;
                else if (catValue >= 64000)
                    cat = 1;
                else if (catValue >= 32000)
                    cat = 2;
                else if (catValue >= 16000)
                    cat = 3;
                else if (catValue >= 8000)
                    cat = 4;
            }
            return cat;
        }

        @Override
        public ClimbV2 clone() {
            // A shallow copy: record references are shared. The number, the normalized locations,
            // closeCause and dipMinElevation are not copied.
            ClimbV2 clone = new ClimbV2();
            clone.searchMode = searchMode;
            clone.lowIdx = lowIdx;
            clone.lowRec = lowRec;
            clone.midIdx = midIdx;
            clone.midRec = midRec;
            clone.highIdx = highIdx;
            clone.highRec = highRec;
            clone.lowEle = lowEle;
            clone.highEle = highEle;
            clone.altGain = altGain;
            clone.dipSummary = dipSummary;
            clone.climbLength = climbLength;
            return clone;
        }

        @Override
        public String toString() {
            // Gain, with the total in brackets when there were dips, then length, low and high
            // with their indexes, grade and category.
            StringBuilder sb=new StringBuilder("Climb [");
            sb.append(intNumber).append("] ").append(altGain);
            if (dipSummary > 0)
                sb.append("[").append(altGain + dipSummary).append("]");
            if (lowRec != null && highRec != null) {
                sb.append("m in ").append((int) climbLength)
                        .append("m {Min:").append((int) lowRec.getAlt())
                        .append(" [").append(lowIdx).append("]").append(" Max:")
                        .append((int) highRec.getAlt()).append(" [")
                        .append(highIdx).append("]}").append(" ^[")
                        .append(String.format("%.2f", this.getSlope()))
                        .append("%]");
                int cat = this.getCategory();
                if (cat > -1) {
                    if (cat == 0) {
                        sb.append(" [CAT: HC]");
                    } else {
                        sb.append(" [CAT: 0").append(cat).append("]");
                    }
                }
            }
            return sb.toString();
        }
    }
}
