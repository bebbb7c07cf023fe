/*
 * Holds one set of optional values (speed, GH sign, GH exit number and a
 * GarminTrackpointExtention) in an immutable object that only its nested Builder can create.
 * Callers chain the Builder setters and then call build, which copies the builder's fields at that
 * moment. Any field never set stays null, so every getter may return null.
 */
package com.ixvolor.gpslogger.parser.gpx;

public class Extensions {
    private final Double mSpeed;
    private final Integer mGHSign;
    private final Integer mGHExitNum;
    private final GarminTrackpointExtention mGTE;

    public Double getSpeed() {return mSpeed;}

    public Integer getGHSign() {
        return mGHSign;
    }

    public Integer getGHExitNum() {
        return mGHExitNum;
    }

    public GarminTrackpointExtention getGarminTrackpointExtention() { return mGTE;}

    /**
     * Private so that instances come only from Builder.build; changes made to the builder
     * afterwards do not reach an object already built.
     */
    private Extensions (Builder builder) {
        mSpeed = builder.mSpeed;
        mGHSign = builder.mGHSign;
        mGHExitNum = builder.mGHExitNum;
        mGTE = builder.mGTE;
    }

    public static class Builder {
        private GarminTrackpointExtention mGTE;
        private Double mSpeed;
        private Integer mGHSign;
        private Integer mGHExitNum;

        public Builder setSpeed(Double speed) {
            mSpeed = speed;
            return this;
        }
        public Builder setGHSign(Integer ghSign) {
            mGHSign = ghSign;
            return this;
        }
        public Builder setGHExitNum(Integer ghExitNum) {
            mGHExitNum = ghExitNum;
            return this;
        }
        public Builder setGarminTrackpointExtention(GarminTrackpointExtention gte) {
            mGTE = gte;
            return this;
        }

        public Extensions build( ) {
            return new Extensions(this);
        }


    }
}
