/*
 * Immutable holder for an optional speed plus cadence, course and hr integers, filled through its
 * nested Builder in the same way as Extensions. Each Builder setter returns the builder for
 * chaining, and build copies the current values; any value never set reads back as null.
 */
package com.ixvolor.gpslogger.parser.gpx;

public class GarminTrackpointExtention {
    private final Double mSpeed;
    private final Integer mCad;
    private final Integer mCourse;
    private final Integer mHr;

    public Double getSpeed() { return mSpeed; }
    public Integer getCad() { return mCad; }
    public Integer getCourse() { return mCourse; }
    public Integer getHr() { return mHr; }

    private GarminTrackpointExtention (Builder builder) {
        mSpeed = builder.mSpeed;
        mCad = builder.mCad;
        mCourse = builder.mCourse;
        mHr = builder.mHr;
    }

    public static class Builder {
        private Double mSpeed;
        private Integer mCad;
        private Integer mCourse;
        private Integer mHr;
        public Builder setSpeed(Double v) { mSpeed = v; return this; }
        public Builder setCad(Integer v) { mCad = v; return this; }
        public Builder setCourse(Integer v) { mCourse = v; return this; }
        public Builder setHr(Integer v) { mHr = v; return this; }

        /**
         * Can be called more than once, and each call yields a separate snapshot.
         */
        public GarminTrackpointExtention build( ) {
            return new GarminTrackpointExtention(this);
        }
    }
}
