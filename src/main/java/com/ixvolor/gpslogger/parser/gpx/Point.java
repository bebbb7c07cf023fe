/*
 * Holds one GPX point as GPXParser reads it: lat and lon, ele, time in ms since 1970, the name,
 * cmt, desc and type texts, and Extensions. Every field is final. A field is null when the file
 * left it out or it could not be read. Extensions is null when the point had neither an extensions
 * element nor a speed child. RoutePoint, TrackPoint and WayPoint add nothing to it.
 */
package com.ixvolor.gpslogger.parser.gpx;

/**
 * A GPX point: position, elevation, time in ms and its texts. A value the file leaves out is null.
 */
public class Point {
    private final Double mLatitude;
    private final Double mLongitude;
    private final Double mElevation;
    private final Long mTime;
    private final String mName;
    private final String mCmt;
    private final String mDesc;
    private final String mType;
    private final Extensions mExtensions;

    public Point(Double latitude, Double longitude, Double elevation, Long time, String name, String cmt, String desc,
                 String type, Extensions extensions) {
        mLatitude = latitude;
        mLongitude = longitude;
        mElevation = elevation;
        mTime = time;
        mName = name;
        mCmt = cmt;
        mDesc = desc;
        mType = type;
        mExtensions = extensions;
    }

    public Double getLatitude() { return mLatitude; }
    public Double getLongitude() { return mLongitude; }
    public Double getElevation() { return mElevation; }
    public Long getTime() { return mTime; }
    public String getName() { return mName; }
    public String getCmt() { return mCmt; }
    public String getDesc() { return mDesc; }
    public String getType() { return mType; }
    public Extensions getExtensions() { return mExtensions; }
}
