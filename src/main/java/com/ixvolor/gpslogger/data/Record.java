/*
 * Holds one GPS fix of a recorded path: position, raw and smoothed altitudes, speeds, headings,
 * satellite count and accuracy, plus values that path analysis fills in, such as distance from
 * start, climb grade, cumulative gain and loss, and target speed. Records are built from Android
 * Location objects, from JSON, or from several binary layouts read by the static readF* methods,
 * and are written back with write03or04, write08 and asJson. The altitude getters choose between
 * pressure, MSL and WGS84 heights and cache the MSL value; they call the gravity model only when
 * not on the main thread. Analysis values are cleared by resetCalcValues and copied by
 * copyCalcValsTo, while the projection format is one static value shared by every record.
 */
package com.ixvolor.gpslogger.data;

import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.ele.EarthGravitationalModel;
import com.ixvolor.gpslogger.data.projection.MGRSProjection;
import com.ixvolor.gpslogger.data.projection.UTMProjection;
import com.ixvolor.gpslogger.data.projection.ZonedUTMProjection;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.tts.TurnInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one single geographic point
 */
public class Record extends BaseRec {
    /**
     * Satellite count that marks a record as generated rather than measured; isGenerated tests for
     * exactly this value, and patchSats can set it.
     */
    public static final int ISGENERATED_RECORD_SATS_MARKER = -10;
    /**
     * Entry codes in the readF07 extension loop. Each code says what follows it: HR and HRORG are
     * followed by one int, CAD by one int, GEAR by two ints and a float, and POW by a count and
     * then that many ints.
     */
    private static final int ANT_TYPE_HR = 0;
    private static final int ANT_TYPE_CAD = 1;
    private static final int ANT_TYPE_GEAR = 2;
    private static final int ANT_TYPE_POW = 3;
    private static final int ANT_TYPE_HRORG = 4;
    // integration step used for the target speed calculation
    private static final float STEP_SIZE = 0.02F;
    /**
     * Latitude as specified in the GPS information.
     */
    protected double latitude;
    // Longitude as specified in the GPS information.
    protected double longitude;
    // Altitude as specified in the GPS information, in meters.
    protected float altGpsWgs84 = Float.NaN;
    // Height if MSL used
    protected float geoIdHeight = Float.NaN;
    // Altitude above MSL
    protected float altGpsMsl = Float.NaN;
    // Altitude as specified in the GPS information, in meters, before smoothing
    protected float originalAltGpsForDisplayOnly = Float.NaN;
    /**
     * WGS84 altitude as it was before setSmoothedGpsAlt replaced it. It stays NaN until then, and
     * asJson uses that NaN to decide whether to write a separate "salt" key.
     */
    private float originalAltGpsWgs84 = Float.NaN;
    /**
     * When true, getAlt and getGpsAlt return the height with the geoid offset subtracted instead
     * of the raw WGS84 value.
     */
    public boolean iUSE_MSL_ELEVATION = false;
    // Air Pressure Height in Meters
    protected float altPsi = Float.NaN;
    // Speed as specified in the GPS information.
    private float speedGps = Float.NaN;
    // The calculated speed
    private double speedPhysical = Double.NaN;
    // The speed average
    private double speedMedianEitherGpsOrPhysical = Double.NaN;
    // Heading/bearing as specified in the GPS information, in degrees.
    private float heading = Float.NaN;
    // Magnetic Heading (sensor-based)
    private float magHeading = Float.NaN;
    // Number of satellites (as in GPS information)
    private int sats = 0;
    // Accuracy as reported by GPS
    private float accuracy = Float.NaN;
    /**
     * Shared by all records. mStatusLocFormat is read once when the class loads and changes only
     * through resetProjection or updateProjectionInfo(int).
     */
    private static final Preferences _prefs = Preferences.getInstance();
    private static int mStatusLocFormat = _prefs.getLocationProjection();
    // Holds the record name, if record is a waypoint.
    // If null, then record is simply a part of a normal GPS-Recording.
    protected String name = null;
    // Distance delta to previous record
    private float deltaDistance = 0;
    // Distance from the start of the path
    public double deltaDistanceFromStart = 0;
    // helper for fast work on graph.
    int normalizeIndex = -1;
    // helper for fast work on graph.
    double altGainFromStart = 0;
    /**
     * Snapshot of the path's running loss total. The amounts added to it are negative, because
     * they come from negative climbInPPM values.
     */
    double altLossFromStart = 0;
    /**
     * Grade in parts per million, where 1,000,000 is 100% and 40000 is 4%. Integer.MIN_VALUE means
     * the grade has not been computed.
     */
    int climbInPPM = Integer.MIN_VALUE;
    /**
     * Cache for getTargetSpeed; -1 means the value has not been computed yet.
     */
    float gradeDependantTargetSpeed = -1;
    public float vamValueLoaded = Float.NaN;
    /**
     * -1 means no value has been set.
     */
    private long noGpsSignalForXMilliSeconds = -1;
    private boolean preAnnounce = false;
    private String commuteKey = null;
    @Deprecated
    private double distanceToEnd = Double.NaN;
    /**
     * Climb markers set by setClimbStart, setClimbEnd and setClimbHalfTime. climbIsStart is null
     * when the record is neither a start nor an end, true for a start and false for an end.
     */
    private float climbMinMaxDeltaAlt = Float.NaN;
    private double climbClimbAlt = Double.NaN;
    private double climbDistance = Double.NaN;
    private Boolean climbIsStart = null;
    private boolean climbIsHalfTime = false;
    private int climbCat = -1;
    /**
     * Cached projection of this point, built lazily for the current static format.
     */
    private UTMProjection proj;
    protected boolean isAfterAutoPause = false;

    /**
     * Stamps the record with the current time from GPSLoggerCore. Altitudes, speeds and headings
     * keep their NaN defaults and sats stays 0.
     */
    public Record(double lat, double lon) {
        this.tStamp = GPSLoggerCore.getCurrentTimestamp();
        this.latitude = lat;
        this.longitude = lon;
    }

    public Record(long aTimestamp, double lat, double lon) {
        this.tStamp = aTimestamp;
        this.latitude = lat;
        this.longitude = lon;
    }

    public Record(long aTimestamp, double lat, double lon, float altGPS) {
        this.tStamp = aTimestamp;
        this.latitude = lat;
        this.longitude = lon;
        this.altGpsWgs84 = altGPS;
    }

    /**
     * Copies position, speed, bearing, altitude and accuracy from the Location. geoIdHeight is
     * passed separately so that MSL height can later be derived by subtraction, without the
     * gravity model.
     */
    public Record(long aTimestamp, boolean useMslElevation, Location gpsLocation, float geoIdHeight, int sats) {
        tStamp = aTimestamp;
        iUSE_MSL_ELEVATION = useMslElevation;
        latitude = gpsLocation.getLatitude();
        longitude = gpsLocation.getLongitude();
        speedGps = gpsLocation.getSpeed();
        heading = gpsLocation.getBearing();
        altGpsWgs84 = (float) gpsLocation.getAltitude();
        this.accuracy = gpsLocation.getAccuracy();
        this.geoIdHeight = geoIdHeight;
        this.sats = sats;
        name = null;
    }

    /**
     * An empty name is stored as null, so a null name alone marks a plain track point. altPSI is
     * stored only when it is positive, so 0 or a negative value leaves altPsi at NaN and getAlt
     * falls back to GPS height.
     */
    public Record(String name, long aTimestamp, double lat, double lon,
                  float altGPS, float altPSI,
                  float speedGPS, float heading, float magdHeading,
                  int sats, float accuracy) {
        if (name != null && name.length() > 0) {
            this.name = name;
        } else {
            this.name = null;
        }
        this.tStamp = aTimestamp;
        this.latitude = lat;
        this.longitude = lon;
        this.altGpsWgs84 = altGPS;
        if (altPSI > 0) this.altPsi = altPSI;
        this.speedGps = speedGPS;
        this.heading = heading;
        this.magHeading = magdHeading;
        this.sats = sats;
        this.accuracy = accuracy;
    }

    /**
     * Same as the previous constructor, but also sets pathIndex; clone relies on it to keep the
     * index.
     */
    public Record(String name, long aTimestamp, double lat, double lon,
                  float altGPS, float altPSI,
                  float speedGPS, float heading, float magdHeading,
                  int sats, float accuracy, int pathIndex) {
        if (name != null && name.length() > 0) {
            this.name = name;
        } else {
            this.name = null;
        }
        this.tStamp = aTimestamp;
        this.latitude = lat;
        this.longitude = lon;
        this.altGpsWgs84 = altGPS;
        if (altPSI > 0) this.altPsi = altPSI;
        this.speedGps = speedGPS;
        this.heading = heading;
        this.magHeading = magdHeading;
        this.sats = sats;
        this.accuracy = accuracy;
        this.pathIndex = pathIndex;
    }

    /**
     * Used by the binary readers. Pressure altitude and magnetic heading are not given here, so
     * they stay NaN.
     */
    public Record(String name, long aTimestamp, double lat, double lon,
                  float alt,
                  float speedGPS, float heading,
                  int sats, float accuracy) {
        if (name != null && name.length() > 0) {
            this.name = name;
        } else {
            this.name = null;
        }
        this.tStamp = aTimestamp;
        this.latitude = lat;
        this.longitude = lon;
        this.altGpsWgs84 = alt;
        this.speedGps = speedGPS;
        this.heading = heading;
        this.sats = sats;
        this.accuracy = accuracy;
    }

    /**
     * Reverses asJson: "ts" is relative, so pathTimeDiff must be the start time used when writing.
     * If a required key is missing or has the wrong type, a JSONException ends the reads; fields
     * read before it keep their values and the rest keep their defaults. "climbPPM" is preferred;
     * otherwise "climb" is multiplied by 1000, so 5 becomes 5000 PPM. When asJson wrote "salt",
     * "alt" holds the unsmoothed height, so the loaded record has the original altitude. "altPsi",
     * "speedAvg" and "vam" are not read back.
     */
    public Record(JSONObject obj, long pathTimeDiff) {
        try {
            this.tStamp = obj.getLong("ts") + pathTimeDiff;
            this.latitude = obj.getDouble("lat");
            this.longitude = obj.getDouble("lon");
            this.sats = obj.getInt("sats");
            this.accuracy = (float) obj.getDouble("acc");
            this.heading = (float) obj.getDouble("course");
            if (obj.has("magnetic"))
                this.magHeading = (float) obj.getDouble("magnetic");
            this.speedGps = (float) obj.getDouble("speed");
            if (obj.has("name"))
                this.name = obj.getString("name");
            if (obj.has("climbPPM"))
                this.climbInPPM = obj.getInt("climbPPM");
            else if (obj.has("climb"))
                this.climbInPPM = obj.getInt("climb") * 1000;
            this.altGpsWgs84 = (float) obj.getDouble("alt");
        } catch (JSONException e) {/* do not throw because data might be corrupt */}
    }

    // holds unique key over all records
    @Override
    public long getKey() {
        // The timestamp scaled by 1000, so every key of this class is a multiple of 1000; a
        // timestamp of 1500 gives 1500000.
        return this.tStamp * 1000;
    }

    // avg a normal count list
    public static Record genAvg(ArrayList<Record> toAvg) {
        if (toAvg.size() == 1)
            return toAvg.get(0);
        else {
            int max = toAvg.size();
            double lat = 0;
            double lon = 0;
            float altGPS = 0, altPSI = 0;
            float speed = 0;
            float bearing = 0;
            float magBearing = 0;
            int magCount = 0;
            int sats = 0;
            float accuracy = 0;
            String aName = null;
            long ticks = 0;
            for (Record rec : toAvg) {
                lat += rec.latitude;
                lon += rec.longitude;
                altGPS += rec.altGpsWgs84;
                altPSI += rec.altPsi;
                speed += rec.speedGps;
                bearing += rec.heading;
                // NaN magnetic headings are skipped, and the sum is divided by the count of the
                // others. If all are NaN the result is NaN.
                if (!Float.isNaN(rec.magHeading)) {
                    magBearing += rec.magHeading;
                    magCount++;
                }
                sats += rec.sats;
                accuracy += rec.accuracy;
                ticks += rec.tStamp;
                // Keeps the first name found, so a waypoint name in any record survives the
                // averaging.
                if (aName == null)
                    aName = rec.name;
            }
            Record avgRec = new Record(aName, ticks / max, lat / max, lon / max,
                    altGPS / max, altPSI / max, speed / max, bearing / max, magCount == 0 ? Float.NaN : magBearing / magCount, sats / max, accuracy / max);
            return avgRec;
        }
    }

    /**
     * Re-reads the format from preferences for all records. Records keep any cached projection
     * until updateProjectionInfo checks it against the new format.
     */
    public static void resetProjection() {
        mStatusLocFormat = _prefs.getLocationProjection();
    }

    /**
     * Format 4 is MGRS, 3 is zoned UTM and 2 is UTM; any other value clears the projection. An
     * existing projection is kept as long as it passes the type check for the current
     * format.
     */
    public void updateProjectionInfo() {
        // MGRS and zoned UTM use instanceof checks. The plain UTM case needs an exact class
        // comparison, because MGRSProjection and ZonedUTMProjection are stored in a UTMProjection
        // field and an instanceof check would accept them.
        switch (mStatusLocFormat) {
            case 4: // MGRS
                if (proj == null || !(proj instanceof MGRSProjection)) {
                    proj = MGRSProjection.LLtoMGRS(this);
                }
                break;
            case 3: // zoned UTM
                if (proj == null || !(proj instanceof ZonedUTMProjection)) {
                    proj = ZonedUTMProjection.LLtoZUTM(this);
                }
                break;
            case 2: // UTM
                if (proj == null || proj.getClass() != UTMProjection.class) {
                    proj = UTMProjection.LLtoUTM(this);
                }
                break;
            default:
                proj = null;
        }
    }

    /**
     * Changes the static format for every record, then rebuilds only this record's projection.
     */
    public void updateProjectionInfo(int projection) {
        mStatusLocFormat = projection;
        updateProjectionInfo();
    }

    /**
     * Builds the projection lazily. It still returns null when the current format is not 2, 3 or
     * 4.
     */
    public UTMProjection getProjection() {
        if (proj == null)
            updateProjectionInfo();
        return proj;
    }


    //#############################################
    //#  Getter and Setter
    //#############################################

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @param scale factor applied to latitude and longitude before truncating to int
     */
    public int[] scaledCoords(double scale) {
        // The int cast truncates toward zero. With a scale of 10000, 48.123456 gives 481234 and
        // -12.34567 gives -123456.
        return new int[]{(int) (this.latitude * scale), (int) (this.longitude * scale)};
    }

    /**
     * returns msl oder wgs height depending
     */
    public float getAlt() {
        if (Float.isNaN(this.altPsi)) {
            if (iUSE_MSL_ELEVATION) {
                if (Float.isNaN(altGpsMsl)) {
                    if (Float.isNaN(geoIdHeight)) {
                        // Comparing thread ids detects whether the call is on the main thread,
                        // where the gravity model lookup is skipped.
                        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                            Log.w("REC", "EarthGravitationalModel called from MainThread");
                            return this.altGpsWgs84;
                        } else {
                            altGpsMsl = this.altGpsWgs84 - EarthGravitationalModel.getInstance().heightOffsetAsFloat(longitude, latitude, this.altGpsWgs84);
                        }
                    } else
                        altGpsMsl = this.altGpsWgs84 - geoIdHeight;
                }
                return altGpsMsl;
            } else
                return this.altGpsWgs84;
        } else
            return this.altPsi;
    }

    /**
     * a none blocking Alt used for many graphic operations
     */
    public float getNoneBlockingAlUseForViewOnly() {
        if (Float.isNaN(this.altPsi)) {
            if (iUSE_MSL_ELEVATION) {
                if (Float.isNaN(altGpsMsl)) {
                    if (Float.isNaN(geoIdHeight)) {
                        return this.altGpsWgs84;
                    } else
                        altGpsMsl = this.altGpsWgs84 - geoIdHeight;
                }
                return altGpsMsl;
            } else
                return this.altGpsWgs84;
        } else
            return this.altPsi;
    }

    /**
     * returns msl oder wgs height depending
     */
    public float getGpsAlt() {
        if (iUSE_MSL_ELEVATION) {
            if (Float.isNaN(altGpsMsl)) {
                if (Float.isNaN(geoIdHeight)) {
                    if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                        return this.altGpsWgs84;
                    } else
                        altGpsMsl = this.altGpsWgs84 - EarthGravitationalModel.getInstance().heightOffsetAsFloat(longitude, latitude, this.altGpsWgs84);
                } else
                    altGpsMsl = this.altGpsWgs84 - geoIdHeight;
            }
            return altGpsMsl;
        } else
            return this.altGpsWgs84;
    }

    /**
     * a none blocking Alt used for many graphic operations
     */
    public float getNoneBlockingGpsAltUseForViewOnly() {
        if (iUSE_MSL_ELEVATION) {
            if (Float.isNaN(altGpsMsl)) {
                if (Float.isNaN(geoIdHeight)) {
                    return this.altGpsWgs84;
                } else
                    altGpsMsl = this.altGpsWgs84 - geoIdHeight;
            }
            return altGpsMsl;
        } else
            return this.altGpsWgs84;
    }

    /**
     * direct WGS84 GPS altitude
     */
    public float getAltGpsWgs84() {
        return this.altGpsWgs84;
    }

    /**
     * only use if you know exactly what you ar doing
     */
    public void setAltGpsWgs84ForImporterOnly(float altGpsWgs84) {
        this.altGpsWgs84 = altGpsWgs84;
    }

    public float getOriginalAltGpsForDisplayOnly() {
        return originalAltGpsForDisplayOnly;
    }

    public float getPsiAlt() {
        return this.altPsi;
    }

    public void setAltBasedOnPsi(float pressureHeightM) {
        altPsi = pressureHeightM;
    }

    /**
     * @param isOnMainThread - called (also) from mainthread so do not spend heavy computation there!
     */
    protected void setSmoothedGpsAlt(double altGps, boolean isOnMainThread) {
        originalAltGpsWgs84 = this.altGpsWgs84;
        // The gravity offset found in the first half is reused in the second half, so the model is
        // queried once when both halves need it.
        float gravOffsOnlyForIsOnMainThread = Float.NaN;
        if (iUSE_MSL_ELEVATION) {
            if (Float.isNaN(altGpsMsl)) {
                if (Float.isNaN(geoIdHeight)) {
                    if (!isOnMainThread) {
                        gravOffsOnlyForIsOnMainThread = EarthGravitationalModel.getInstance().heightOffsetAsFloat(this.longitude, this.latitude, this.altGpsWgs84);
                        this.altGpsMsl = this.altGpsWgs84 - gravOffsOnlyForIsOnMainThread;
                        originalAltGpsForDisplayOnly = altGpsMsl;
                    } else
                        Log.w("REC", "EarthGravitationalModel called from MainThread");
                } else {
                    altGpsMsl = this.altGpsWgs84 - geoIdHeight;
                    originalAltGpsForDisplayOnly = altGpsMsl;
                }
            }
        } else
            originalAltGpsForDisplayOnly = this.altGpsWgs84;
        // From here on, altGpsWgs84 holds the smoothed height.
        altGpsWgs84 = (float) altGps;
        // Recomputes MSL from the smoothed height; for example, smoothed 352 with geoid 47 gives
        // 305. On the main thread with no geoid height and no offset from above, altGpsMsl is left
        // unchanged.
        if (iUSE_MSL_ELEVATION) {
            if (Float.isNaN(geoIdHeight)) {
                if (!Float.isNaN(gravOffsOnlyForIsOnMainThread)) {
                    altGpsMsl = this.altGpsWgs84 - gravOffsOnlyForIsOnMainThread;
                } else if (!isOnMainThread) {
                    altGpsMsl = this.altGpsWgs84 - EarthGravitationalModel.getInstance().heightOffsetAsFloat(this.longitude, this.latitude, this.altGpsWgs84);
                } else
                    Log.w("REC", "EarthGravitationalModel called from MainThread");
            } else
                altGpsMsl = this.altGpsWgs84 - geoIdHeight;
        }
    }

    /**
     * Precedence is the median speed, then the physical speed, then the raw GPS speed, whichever
     * is first not NaN.
     */
    public double getSpeed() {
        if (!Double.isNaN(speedMedianEitherGpsOrPhysical))
            return speedMedianEitherGpsOrPhysical;
        else if (!Double.isNaN(speedPhysical))
            return speedPhysical;
        else
            return speedGps;
    }

    /**
     * access to the unbuffered original speed
     */

    public double getOriginalSpeed() {
        // Traced cases: with median and physical both NaN the result is NaN; with only the median
        // NaN it is speedGps; with the median set it is speedPhysical when that is set, and
        // speedGps otherwise.
        return Double.isNaN(speedMedianEitherGpsOrPhysical) ? (Double.isNaN(speedPhysical) ? Double.NaN : speedGps) : (!Double.isNaN(speedPhysical) ? speedPhysical : speedGps);
    }

    public float getGpsSpeed() {
        return this.speedGps;
    }

    public double getPhysicalSpeed() {
        return this.speedPhysical;
    }

    public void setSpeed(float speed) {
        speedGps = speed;
    }

    public void setPhysicalSpeed(double speed) {
        speedPhysical = speed;
    }

    public void setMedianCalcSpeed(double speed) {
        speedMedianEitherGpsOrPhysical = speed;
    }

    public int getSats() {
        return this.sats;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public void setDeltaDistance(float delta) {
        deltaDistance = delta;
    }

    public double getDeltaDistance() {
        return deltaDistance;
    }

    public void setDeltaDistanceFromStart(double delta) {
        deltaDistanceFromStart = delta;
    }

    public double getDeltaDistanceFromStart() {
        return deltaDistanceFromStart;
    }

    @Deprecated
    public void setDistanceToEndInternalUseOnly(double dist) {
        distanceToEnd = dist;
    }

    @Deprecated
    public double getDistanceToEnd() {
        return distanceToEnd;
    }

    public int getClimbInPPM() {
        return climbInPPM;
    }

    public boolean doPreannounce() {
        return preAnnounce;
    }

    public void setPreAnnounce(boolean preAnnounce) {
        this.preAnnounce = preAnnounce;
    }

    //#############################################
    //#  Static IO
    //#############################################

    public static Object[] readRecordMDOnly(DataInputStream in) throws IOException {
        in.readInt(); // index
        Date myTimestamp = new Date(in.readLong());
        String myName = in.readUTF();
        // skipped values
        in.readLong();
        in.readFloat();
        in.readFloat();
        in.readFloat();

        double latitude = in.readDouble();
        double longitude = in.readDouble();
        return new Object[]{myName, myTimestamp, latitude, longitude};
    }

    /**
     * Field order matches readF03or04 exactly. A null name is written as "" and becomes null again
     * on reading. The second accuracy slot is NaN, so the reader keeps the first accuracy
     * unchanged.
     */
    public void write03or04(DataOutputStream out) throws IOException {
        out.writeLong(tStamp);
        out.writeFloat(speedGps);
        out.writeFloat(heading);
        out.writeFloat(altGpsWgs84);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(sats);
        if (this.name == null) out.writeUTF("");
        else out.writeUTF(this.name);
        out.writeFloat(accuracy);
        out.writeFloat(Float.NaN); //dummy
        out.writeBoolean(isAfterPause);
    }

    /**
     * Satellites are stored in one signed byte, so stored values above 127 read back as negative
     * numbers. This layout carries no accuracy, so the record gets NaN.
     */
    public static Record readF01(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readByte();
        in.readBoolean(); //dummy
        String name = in.readUTF();
        float acc = Float.NaN;
        return new Record(name, tStamp, latitude, longitude, elev, speedGps, cours, sats, acc);
    }

    /**
     * Same layout as F01, followed by an accuracy float and an unused float.
     */
    public static Record readF02(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float spped = in.readFloat();
        float cours = in.readFloat();
        float alt = in.readFloat();
        double lat = in.readDouble();
        double lon = in.readDouble();
        int countbyte = in.readByte();
        in.readBoolean(); //dummy
        String name = in.readUTF();
        float acc = in.readFloat();
        in.readFloat(); //dummy
        return new Record(name, tStamp, lat, lon, alt, spped, cours, countbyte, acc);
    }

    /**
     * Every field is read before the timestamp check, so the stream stays aligned even when the
     * record is rejected. A timestamp outside the accepted range yields an empty collection here,
     * while readF05 to readF07 return null instead.
     */
    public static RecordCollection readF03or04(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readInt();
        String name = in.readUTF();
        float origAcc = in.readFloat();
        float estAcc = in.readFloat();
        // Stored accuracy is the mean of the two values: 4 and 6 give 5. A NaN second value
        // leaves the first value as is.
        float acc = Float.isNaN(estAcc) ? origAcc : (origAcc + estAcc) / 2;
        boolean isPause = in.readBoolean();
        if (tStamp > 0 && tStamp < 253402210800000l) {
            RecordCollection recc = new RecordCollection();
            recc.aRecGPS = new Record(name, tStamp, latitude, longitude, elev, speedGps, cours, sats, acc);
            if (isPause) {
                recc.aRecPAUSE = new RecordPAUSE(tStamp, false, false);
            }
            return recc;
        } else {
            RecordCollection recc = new RecordCollection();
            return recc;
        }
    }

    /**
     * Adds a heart-rate pause flag, which is passed to RecordPAUSE. An out-of-range timestamp
     * returns null after the whole record has been consumed.
     */
    public static RecordCollection readF05(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readInt();
        String name = in.readUTF();
        float acc = in.readFloat();
        boolean isPause = in.readBoolean();
        boolean isHRPause = (in.readBoolean());
        if (tStamp > 0 && tStamp < 253402210800000l) {
            RecordCollection recc = new RecordCollection();
            recc.aRecGPS = new Record(name, tStamp, latitude, longitude, elev, speedGps, cours, sats, acc);
            if (isPause) {
                recc.aRecPAUSE = new RecordPAUSE(tStamp, false, isHRPause);
            }
            return recc;
        } else
            return null;
    }

    /**
     * status says how many optional ints follow: 1 means heart rate only, 2 or more means heart
     * rate and cadence. -1 means the value is absent, so the matching record is left out. The HR
     * record gets -1 as its second value.
     */
    public static RecordCollection readF06(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readInt();
        String name = in.readUTF();
        float acc = in.readFloat();
        boolean isPause = in.readBoolean();
        boolean isHRPause = (in.readBoolean());
        int heartRate = -1, cadence = -1;
        int status = in.readInt();
        if (status >= 1)
            heartRate = in.readInt();
        if (status >= 2)
            cadence = in.readInt();
        if (tStamp > 0 && tStamp < 253402210800000l) {
            RecordCollection recc = new RecordCollection();
            recc.aRecGPS = new Record(name, tStamp, latitude, longitude, elev, speedGps, cours, sats, acc);
            if (isPause) {
                recc.aRecPAUSE = new RecordPAUSE(tStamp, false, isHRPause);
            }
            if (heartRate != -1) {
                recc.aRecHR = new RecordHR(tStamp, heartRate, -1);
            }
            if (cadence != -1) {
                recc.aRecCAD = new RecordCAD(tStamp, cadence);
            }
            return recc;
        } else {
            return null;
        }
    }

    /**
     * Here status counts tagged entries. Each entry starts with a code (see ANT_TYPE_*), and the
     * loop runs status times. If a code appears twice, the later entry overwrites the earlier one.
     * Each power value becomes its own RecordPOW, indexed by its position.
     */
    public static RecordCollection readF07(DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readInt();
        String name = in.readUTF();
        float acc = in.readFloat();
        boolean isPause = in.readBoolean();
        boolean isHRPause = (in.readBoolean());
        int heartRate = -1, cadence = -1;
        int heartRateOrg = -1;
        // Stays RecordGEAR.nogearinfo unless a GEAR entry is read; a GEAR record is added only
        // when the first gear value is not -1.
        int[] gearRatios = RecordGEAR.nogearinfo;
        float gearRatio = Float.NaN;
        int[] powers = null;
        int status = in.readInt();
        while (status >= 1) {
            int code = in.readInt();
            if (code == ANT_TYPE_HR) heartRate = in.readInt();
            else if (code == ANT_TYPE_HRORG) heartRateOrg = in.readInt();
            else if (code == ANT_TYPE_CAD) cadence = in.readInt();
            else if (code == ANT_TYPE_GEAR) {
                gearRatios = new int[]{in.readInt(), in.readInt()};
                gearRatio = in.readFloat();
                // When no stored ratio exists but both gear values are known, the ratio is derived
                // from them.
                if (Float.isNaN(gearRatio) && gearRatios[0] != -1 && gearRatios[1] != -1) {
                    gearRatio = GearRatioHandler.calc(gearRatios);
                }
            } else if (code == ANT_TYPE_POW) {
                int pwl = in.readInt();
                // A negative count is rejected before any allocation.
                if (pwl < 0)
                    throw new IOException("invalid power count: " + pwl);
                powers = readInts(in, pwl);
            }
            status--;
        }

        if (tStamp > 0 && tStamp < 253402210800000l) {
            RecordCollection recc = new RecordCollection();
            recc.aRecGPS = new Record(name, tStamp, latitude, longitude, elev, speedGps, cours, sats, acc);
            if (isPause) {
                recc.aRecPAUSE = new RecordPAUSE(tStamp, false, isHRPause);
            }
            if (heartRate != -1) {
                recc.aRecHR = new RecordHR(tStamp, heartRate, heartRateOrg);
            }
            if (cadence != -1) {
                recc.aRecCAD = new RecordCAD(tStamp, cadence);
            }
            if (gearRatios[0] != -1) {
                recc.aRecGEAR = new RecordGEAR(tStamp, gearRatios, gearRatio);
            }
            if (powers != null) {
                recc.aRecPOWs = new RecordPOW[powers.length];
                for (int i = 0; i < powers.length; i++) {
                    recc.aRecPOWs[i] = new RecordPOW(tStamp, i, powers[i]);
                }
            }
            return recc;
        } else {
            return null;
        }
    }

    /**
     * Starts with at most 64 slots and grows only as values actually arrive, so a huge declared
     * count does not allocate memory up front. The size is doubled, capped at count; the long
     * arithmetic keeps 2 * length from overflowing. A count of 200 grows 64 → 128 → 200. A count
     * of 0 returns an empty array, and a short stream ends with EOFException.
     */
    private static int[] readInts(DataInputStream in, int count) throws IOException {
        int[] values = new int[Math.min(count, 64)];
        for (int i = 0; i < count; i++) {
            if (i == values.length)
                values = Arrays.copyOf(values, (int) Math.min((long) count, 2L * values.length));
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * version is read by the caller, because write08 writes it first. Version 13 has a trailing
     * geoid height. That float is read even when the timestamp is rejected, so the stream stays
     * aligned, and null is returned for a rejected record.
     */
    public static Record readF08(DataInputStream in, int version) throws IOException {
        long ts = in.readLong();
        float speedGps = in.readFloat();
        float cours = in.readFloat();
        float elev = in.readFloat();
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        int sats = in.readInt();
        String name = in.readUTF();
        float acc = in.readFloat();
        Record rec = null;
        if (ts > 0 && ts < 253402210800000l) {
            rec = new Record(name, ts, latitude, longitude, elev, speedGps, cours, sats, acc);
        }
        if (version == 13) {
            float h = in.readFloat();
            if (rec != null)
                rec.geoIdHeight = h;
        }
        return rec;
    }

    @Override
    public void write08(DataOutputStream out) throws IOException {
        if (Float.isNaN(geoIdHeight))
            out.writeInt(1); // version
        else
            out.writeInt(13); // version with geoidheigt-height
        out.writeLong(tStamp);
        out.writeFloat(speedGps);
        out.writeFloat(heading);
        out.writeFloat(altGpsWgs84);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(sats);
        if (this.name == null) out.writeUTF("");
        else out.writeUTF(this.name);
        out.writeFloat(accuracy);
        if (!Float.isNaN(geoIdHeight))
            out.writeFloat(geoIdHeight);
    }

    @Override
    public String toString() {
        if (this.name == null) {
            return "https://maps.google.com/maps?q=" + latitude + "," + longitude;
        } else {
            if (this.name.startsWith("@TI_"))
                return TurnInfo.getTTSInfo(BaseApp.getAppContext(), this.name);
            else
                return Integer.toString(this.pathIndex) + " lat:" + latitude + " lon:" + longitude + " alt:" + altGpsWgs84 + " speed:" + speedGps + " cours:" + heading + " [" + this.name + "]";
        }
    }

    /**
     * Altitude and speed are formatted through the Localizer taken from preferences.
     */
    public String toString2() {
        Localizer loc = _prefs.getLocalizer();
        return "lat:" + latitude + " lon:" + longitude + " alt:" + loc.alt2p(altGpsWgs84) + " v:" + loc.speed2p(speedGps);
    }

    public void setHeading(float ad) {
        heading = ad;
    }

    public float getHeading() {
        return this.heading;
    }

    /**
     * Prefers the magnetic heading when one was recorded and falls back to the GPS bearing.
     */
    public float getRelHeading() {
        if (Float.isNaN(magHeading))
            return this.heading;
        else
            return this.magHeading;
    }

    /**
     * NaN is ignored, so a known magnetic heading is never cleared by a missing sensor value.
     */
    public void setMagneticHeading(float magneticHeading) {
        if (!Float.isNaN(magneticHeading))
            this.magHeading = magneticHeading;
    }

    public float getMagHeading() {
        return this.magHeading;
    }

    /**
     * With incEle, horizontal distance and altitude delta are combined by Pythagoras: 30 m across
     * and 40 m up give 50 m.
     */
    public double getDistance(Record a, boolean incEle) {
        double distance = Dist.distanceV2(this.latitude, this.longitude, a.getLatitude(), a.getLongitude());
        return incEle ? Math.sqrt(Math.pow(getAltDelta(a), 2) + Math.pow(distance, 2)) : distance;
    }

    /**
     * a calculation for Records close together
     */
    public double getFastDistance(Record a, boolean incEle) {
        if (a != null) {
            double distance = Dist.distanceV1(this.latitude, this.longitude, a.getLatitude(), a.getLongitude());
            return incEle ? Math.sqrt(Math.pow(getAltDelta(a), 2) + Math.pow(distance, 2)) : distance;
        } else
            return Double.MAX_VALUE;
    }

    /**
     * An altitude of exactly 0 is treated as unknown. Heights of 120 and 95 give 25. Both getAlt
     * calls may query the gravity model when not on the main thread.
     */
    private float getAltDelta(Record a) {
        // no delta if either altitude is 0
        if (getAlt() == 0 || a.getAlt() == 0)
            return 0;
        return Math.abs(Math.abs(getAlt()) - Math.abs(a.getAlt()));
    }

    @Override
    public Record clone() {
        Record ret = new Record(this.name, this.tStamp, this.latitude, this.longitude, this.altGpsWgs84, this.altPsi, this.speedGps, this.heading, this.magHeading, this.sats, this.accuracy, this.pathIndex);
        ret.iUSE_MSL_ELEVATION = this.iUSE_MSL_ELEVATION;
        ret.geoIdHeight = this.geoIdHeight;
        return ret;
    }

    public boolean isGenerated() {
        return this.sats == ISGENERATED_RECORD_SATS_MARKER;
    }

    /**
     * Adds height into the path totals only when the grade passes a threshold: 10000 PPM (1%) in
     * pressure mode, 25000 PPM otherwise. For example, 10 m at 30000 PPM adds 10 * 30000 / 1e6 =
     * 0.3 m. Afterwards the record snapshots the path totals, so records must be processed in path
     * order for the snapshot to hold the totals up to this point.
     */
    protected void calcAndSetGrade(Path a, boolean is3rdStage, boolean isPSIMode, boolean isStreamMode, int opMax) {
        calcAndSetGradeInt(is3rdStage, opMax, a, isPSIMode, isStreamMode);
        if (isPSIMode) {
            if (climbInPPM >= 10000) {
                a.mTotalAltGain += (double) (deltaDistance * climbInPPM) / 1E06;
            } else if (climbInPPM <= -10000) {
                a.mTotalAltLoss += (double) (deltaDistance * climbInPPM) / 1E06;
            }
        } else {
            if (climbInPPM >= 25000) {
                a.mTotalAltGain += (double) (deltaDistance * climbInPPM) / 1E06;
            } else if (climbInPPM <= -25000) {
                a.mTotalAltLoss += (double) (deltaDistance * climbInPPM) / 1E06;
            }
        }
        altGainFromStart = a.mTotalAltGain;
        altLossFromStart = a.mTotalAltLoss;
    }

    /**
     * Runs only when the record has a normalized index. It first estimates speed from the
     * normalized points NORMALIZE_05METER_FACTOR steps back: the index gap times NORMALIZE_DELTA,
     * times 1000, divided by the time gap in ms. For example, 10 steps of 0.5 over 4000 ms give
     * 1.25. At index 0, or at or below the speed threshold, the grade is set to 0.
     */
    private void calcAndSetGradeInt(boolean is3rdStage, int opMax,Path a, boolean isPSIMode, boolean isStreamMode) {
        if (normalizeIndex > -1) {
            NormalizedLocation rec = a.mNormalizedLocations.get(normalizeIndex);
            int index = Math.max(0, normalizeIndex - a.NORMALIZE_05METER_FACTOR);
            if (index != normalizeIndex) {
                NormalizedLocation prev = a.mNormalizedLocations.get(index);
                double speed = (double) ((normalizeIndex - index) * a.NORMALIZE_DELTA) * 1000 / (double)(rec.tStamp - prev.tStamp);
                if (speed > 0.2083333) {
                    double delta = 0;
                    double dC = 0;
                    if (isPSIMode && !is3rdStage) {
                        // faster is higher pickup, pick a ts range in the past
                        long timeOff = Math.max(3L, Math.min(15000L, (int) (50000.0 / Math.min(speed, this.getSpeed()))));
                        RecordPSI psi1 = a.mapPSI.getNearestValue(this.tStamp-timeOff);
                        Record prevGps = a.mapGPS.getNearestValue(psi1.tStamp);
                        // The horizontal distance between the past pressure sample's GPS point and
                        // this record. If it is below the threshold, delta stays 0.
                        dC = Math.abs(deltaDistanceFromStart-prevGps.deltaDistanceFromStart);
                        if (dC >= 20.8333F) {
                            double firstPsiInMeter = Dist.psiToAltForPathAt15DegreeCelsius(a,a.mapPSI.calcAvgValue(psi1, 2, false));
                            RecordPSI psi2 = a.mapPSI.getNearestValue(this.tStamp);
                            double secondPsiInMeter = Dist.psiToAltForPathAt15DegreeCelsius(a,a.mapPSI.calcAvgValue(psi2, 3, false));
                            delta = (double)(secondPsiInMeter - firstPsiInMeter);
                            // Pressure height changes below 0.65 are treated as noise.
                            if (Math.abs(delta) < 0.65)
                                delta = 0; // cannot be valid currently
                        }
                    } else {
                        int loopSize = a.NORMALIZE_02dot5METER_FACTOR;
                        NormalizedLocation sRecLater;
                        int nIIndex;
                        // The third stage uses a symmetric window, NORMALIZE_15METER_FACTOR steps
                        // on each side with the forward end capped at opMax. Otherwise it compares
                        // this point with the one NORMALIZE_50METER_FACTOR steps back.
                        if (is3rdStage) {
                            int nIIndexNew = Math.min(opMax, normalizeIndex + a.NORMALIZE_15METER_FACTOR);
                            sRecLater = a.mNormalizedLocations.get(nIIndexNew);
                            nIIndex = nIIndexNew;
                        } else {
                            sRecLater = rec;
                            nIIndex = normalizeIndex;
                        }
                        // gain
                        double altA = sRecLater.getAvgAlt(isPSIMode, isStreamMode, a, opMax, loopSize);
                        if (Double.isNaN(altA)) {
                            altA = sRecLater.getAlt(); // as fallback
                        }
                        int nJIndexNew = is3rdStage ?
                                Math.max(0, normalizeIndex - a.NORMALIZE_15METER_FACTOR) :
                                Math.max(0, normalizeIndex - a.NORMALIZE_50METER_FACTOR);
                        sRecLater = a.mNormalizedLocations.get(nJIndexNew);
                        double altB = sRecLater.getAvgAlt(isPSIMode, isStreamMode, a, opMax, loopSize);
                        if (Double.isNaN(altB)) {
                            altB = sRecLater.getAlt(); // as fallback
                        }
                        // dC is the window length in distance units; a rise of 2 over 50 gives
                        // 40000 PPM, which is 4%.
                        delta = altA - altB;
                        dC = (nIIndex - nJIndexNew) * a.NORMALIZE_DELTA;
                    }

                    // calculate the difference and grad
                    double grad = delta * 1000000 / dC; // convert to PPM
                    climbInPPM = (int) Math.round(grad);
                } else
                    climbInPPM = 0;
            } else
                climbInPPM = 0;
        }
    }

    /**
     * Returns the cached value if there is one. Otherwise it takes the GPS record nearest the
     * normalized point NORMALIZE_30METER_FACTOR steps back. If that record comes earlier in the
     * path, its target speed is taken (recursively, and cached on it) and integrated forward in
     * STEP_SIZE steps over 30 units at this record's grade in percent (40000 PPM gives 4.0).
     */
    public float getTargetSpeed(Path a, int kHg, int rHg, float maxSpeed) {
        if (gradeDependantTargetSpeed > -1)
            return gradeDependantTargetSpeed;

        if (a != null && normalizeIndex > -1) {
            int index = Math.max(0, normalizeIndex - a.NORMALIZE_30METER_FACTOR);
            NormalizedLocation nRec = a.mNormalizedLocations.get(index);
            if (nRec.normalizedPathIndex > 0) {
                Record max3k = a.mapGPS.getNearestValue(nRec.tStamp);
                if (this.pathIndex > max3k.pathIndex) {
                    float tSpeed = max3k.getTargetSpeed(a, kHg, rHg, maxSpeed);
                    double dis = 0;
                    while (dis < 30) {
                        tSpeed = Dist.calcCyclingTargetSpeedIljaWise(STEP_SIZE, tSpeed, kHg, rHg, climbInPPM / 10000.0, maxSpeed);
                        dis += STEP_SIZE * tSpeed;
                    }
                    gradeDependantTargetSpeed = tSpeed;
                }
            }
        }

        // Reached when there is no path or index, when the look-back point is at the path start,
        // or when this record is not after it.
        if (gradeDependantTargetSpeed == -1) {
            // calculate target speed
            int gradeInPPM = climbInPPM == Integer.MIN_VALUE ? 0 : climbInPPM;
            // The grade is capped at 1000000 PPM (100%) before conversion to a fraction; 40000 PPM
            // becomes 0.04.
            gradeInPPM = gradeInPPM > 1000000 ? 1000000 : gradeInPPM;
            // The formula's result is divided by 3.6, so 18 becomes 5, and it is then capped at
            // maxSpeed, which therefore has to be in the same unit.
            float mpsSpeed = Dist.calcCyclingTargetSpeedVladWise(kHg, rHg, (gradeInPPM / 1000000.0f)) / 3.6f;
            gradeDependantTargetSpeed = Math.min(mpsSpeed, maxSpeed);
        }

        return gradeDependantTargetSpeed;
    }

    public void setNoGPSSignalMilliSeconds(long millis) {
        noGpsSignalForXMilliSeconds = millis;
    }

    public long getNoGPSSignalMilliSeconds() {
        return noGpsSignalForXMilliSeconds;
    }

    public double getAltGainFromStart() {
        return altGainFromStart;
    }

    public double getAltLossFromStart() {
        return altLossFromStart;
    }

    // resets value set in previous analysis
    @Override
    protected void resetCalcValues() {
        super.resetCalcValues();
        deltaDistance = 0;
        deltaDistanceFromStart = 0;
        distanceToEnd = Double.NaN;
        deltaTime = 0;
        deltaTimeFromStart = 0;
        climbInPPM = Integer.MIN_VALUE;
        gradeDependantTargetSpeed = -1;
        vamValueLoaded = Float.NaN;
        noGpsSignalForXMilliSeconds = -1;
        altGainFromStart = 0;
        altLossFromStart = 0;
        preAnnounce = false;
    }

    /**
     * Copies the analysis values, speeds, headings, pathIndex and the auto-pause flag. Position,
     * altitudes and climb markers are left alone, so together with clone this gives a fuller copy.
     */
    public void copyCalcValsTo(Record sRec) {
        super.copyCalcValsTo(sRec);
        sRec.deltaDistance = deltaDistance;
        sRec.deltaDistanceFromStart = deltaDistanceFromStart;
        sRec.distanceToEnd = distanceToEnd;
        sRec.deltaTime = deltaTime;
        sRec.deltaTimeFromStart = deltaTimeFromStart;
        sRec.climbInPPM = climbInPPM;
        sRec.gradeDependantTargetSpeed = gradeDependantTargetSpeed;
        sRec.vamValueLoaded = vamValueLoaded;
        sRec.altGainFromStart = altGainFromStart;
        sRec.altLossFromStart = altLossFromStart;
        sRec.noGpsSignalForXMilliSeconds = noGpsSignalForXMilliSeconds;
        sRec.preAnnounce = preAnnounce;

        sRec.speedGps = speedGps;
        sRec.speedMedianEitherGpsOrPhysical = speedMedianEitherGpsOrPhysical;
        sRec.speedPhysical = speedPhysical;
        sRec.heading = heading;
        sRec.magHeading = magHeading;

        sRec.pathIndex = pathIndex;
        sRec.isAfterAutoPause = isAfterAutoPause;
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * getKey is derived from tStamp, so this also changes the record's key.
     */
    public void setTimestampForInternalUseOnly(long newTs) {
        tStamp = newTs;
    }

    /**
     * Puts all climb markers back to "no climb info".
     */
    public void climbClear() {
        climbMinMaxDeltaAlt = Float.NaN;
        climbClimbAlt = Double.NaN;
        climbDistance = Double.NaN;
        climbIsStart = null;
        climbIsHalfTime = false;
        climbCat = -1;
    }

    public void setClimbStart(float climbMinMaxDeltaAlt, double climbClimbAlt, double climbDistance, int climbCat) {
        this.climbMinMaxDeltaAlt = climbMinMaxDeltaAlt;
        this.climbClimbAlt = climbClimbAlt;
        this.climbDistance = climbDistance;
        this.climbIsStart = true;
        this.climbCat = climbCat;
    }

    public void setClimbEnd(float climbMinMaxDeltaAlt, double climbClimbAlt, double climbDistance, int climbCat) {
        this.climbMinMaxDeltaAlt = climbMinMaxDeltaAlt;
        this.climbClimbAlt = climbClimbAlt;
        this.climbDistance = climbDistance;
        this.climbIsStart = false;
        this.climbCat = climbCat;
    }

    /**
     * Leaves climbIsStart and climbDistance alone, so a record can be both a half-time point and a
     * start or end.
     */
    public void setClimbHalfTime(float climbMinMaxDeltaAlt, double climbClimbAlt, int climbCat) {
        this.climbMinMaxDeltaAlt = climbMinMaxDeltaAlt;
        this.climbClimbAlt = climbClimbAlt;
        this.climbIsHalfTime = true;
        this.climbCat = climbCat;
    }

    public boolean hasClimbStartOrEndSet() {
        return this.climbIsStart != null;
    }

    public boolean isClimbStart() {
        return this.climbIsStart != null && this.climbIsStart;
    }

    public boolean isClimbEnd() {
        return this.climbIsStart != null && !this.climbIsStart;
    }

    public boolean isClimbHalfTime() {
        return this.climbIsHalfTime;
    }

    /**
     * True for start, end or half-time.
     */
    public boolean hasClimbInfo() {
        return  (this.isClimbEnd() || this.isClimbStart() || this.isClimbHalfTime());
    }

    public float getClimbMinMaxDeltaAlt() {
        return this.climbMinMaxDeltaAlt;
    }

    public double getClimbClimbAlt() {
        return this.climbClimbAlt;
    }

    public double getClimbDistance() {
        return this.climbDistance;
    }

    public int getClimbCategory() {
        return this.climbCat;
    }

    public String getCommuteKey() {
        return commuteKey;
    }

    public void setCommuteKey(String commuteKey) {
        this.commuteKey = commuteKey;
    }

    public boolean hasTurnInfo() {
        return (name != null && name.startsWith("@TI_"));
    }

    /**
     * Unlike hasClimbInfo, half-time markers do not count here.
     */
    public boolean hasTurnOrClimbInfo() {
        return (name != null && name.startsWith("@TI_")) || this.isClimbEnd() || this.isClimbStart();
    }

    /**
     * Comparing from the literal side means a null turn type simply gives false.
     */
    public boolean isRoundaboutTurnInfo() {
        return "RNDB".equals(TurnInfo.getTurnType(name));
    }

    /**
     * Exact double comparison; any difference in the last digit counts as a different place.
     */
    public boolean isSameLocation(Record newLocation) {
        return this.latitude == newLocation.latitude && this.longitude == newLocation.longitude;
    }

    /**
     * Both coordinates are truncated to five decimals before comparing, so 48.123456 and 48.123459
     * both become 4812345 and match.
     */
    public boolean isSameNavigationLocation(Record newLocation) {
        return (int)(this.latitude*100000) == (int)(newLocation.latitude*100000) && (int)(this.longitude*100000) == (int)(newLocation.longitude*100000);
    }

    /**
     * Truncates toward zero: 48.1234567 gives 48123456.
     */
    public int getLatitudeE6() {
        return (int) (this.latitude*1E6);
    }

    public int getLongitudeE6() {
        return (int) (this.longitude*1E6);
    }

    /**
     * Moving the point invalidates the distance and grade values that depend on it, so they are
     * reset.
     */
    public void clampLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.resetCalcValues();
    }

    public void patchSats(int sats) {
        this.sats = sats;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj.getClass().equals(getClass())) {
            final Record rec = (Record) obj;
            return rec.tStamp == this.tStamp &&
                    (rec.latitude == this.latitude) &&
                    (rec.longitude == this.longitude) &&
                    (rec.deltaDistanceFromStart == this.deltaDistanceFromStart);
        }
        return super.equals(obj);
    }

    @Override
    public String asJson(long startTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"gps\":{");
        sb.append("\"ts\":").append(tStamp-startTime).append(',');
        sb.append("\"lat\":").append(latitude).append(',');
        sb.append("\"lon\":").append(longitude).append(',');
        sb.append("\"sats\":").append(sats).append(',');
        sb.append("\"acc\":").append(accuracy).append(',');
        sb.append("\"course\":").append(heading).append(',');
        sb.append((Float.isNaN(magHeading) ? "":"\"magnetic\":"+magHeading + ',')).append("\"speed\":").append(speedGps).append(',');
        sb.append((Double.isNaN(speedMedianEitherGpsOrPhysical) ? "":"\"speedAvg\":"+(float)speedMedianEitherGpsOrPhysical + ',')).
                append((name==null ? "":"\"name\":"+JSONObject.quote(name) + ',')).
                append((climbInPPM==Integer.MIN_VALUE ? "":"\"climbPPM\":"+climbInPPM + ',')).
                append((climbInPPM==Integer.MIN_VALUE ? "":"\"climb\":"+climbInPPM/1000 + ',')).
                append((Float.isNaN(vamValueLoaded) ? "":"\"vam\":"+vamValueLoaded+',')).
                append((Float.isNaN(altPsi) ? "":"\"altPsi\":"+altPsi+','));
        if (Float.isNaN(this.originalAltGpsWgs84))
            sb.append("\"alt\":").append(altGpsWgs84);
        else
            sb.append("\"salt\":").append(altGpsWgs84).append(",\"alt\":").append(originalAltGpsWgs84);
        sb.append('}');
        return sb.toString();
    }

    public boolean isAfterAutoPause() {
        return isAfterAutoPause;
    }

    /**
     * For a name such as "OFFM@a@b@c", returns the fourth "@" field, "c". Fewer than four fields
     * throw ArrayIndexOutOfBoundsException.
     */
    public String getOffsetName() {
        if (name != null && name.startsWith("OFFM@")) {
            return name.split("@")[3];
        } else
            return null;
    }

    /**
     * Adds the latitude and longitude scaled by 10000: 48.1234 and 11.5678 give 481234 + 115678 =
     * 596912.
     */
    public long getHomeAssistantLocationKey() {
        int[] iCords = this.scaledCoords(10000);
        return (long) iCords[0] + iCords[1];
    }
}
