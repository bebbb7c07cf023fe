package com.ixvolor.gpslogger.data;

/**
 * Common base of all timestamped records. The analysis of a path sets the calculated values:
 * deltaTime is the time since the previous record of the same kind, deltaTimeFromStart the time
 * from the start without pauses, and a record that follows a pause or a lap marker is marked
 * isAfterPause, with the length of the pause (1 for a lap).
 */
public abstract class BaseRec implements IRecord {
    public long tStamp;
    public int pathIndex = -1;
    public boolean isAfterPause = false;
    public long deltaTime = 0;
    public long deltaTimeFromStart = 0;
    protected long pauseLength = 0;

    @Override
    public long getTimestamp() {
        return tStamp;
    }

    @Override
    public long getDeltaTimeFromStart() {
        return deltaTimeFromStart;
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    @Override
    public boolean isAfterPause() {
        return isAfterPause;
    }

    public long pauseLenght() {
        return pauseLength;
    }

    public void setAfterPause(long pauseLength) {
        this.isAfterPause = true;
        this.pauseLength = pauseLength;
    }

    protected void resetCalcValues() {
        isAfterPause = false;
        pauseLength = 0;
        deltaTime = 0;
        deltaTimeFromStart = 0;
    }

    public void copyCalcValsTo(BaseRec rec) {
        rec.isAfterPause = isAfterPause;
        rec.pauseLength = pauseLength;
        rec.deltaTime = deltaTime;
        rec.deltaTimeFromStart = deltaTimeFromStart;
    }

    @Override
    public abstract BaseRec clone();

    /**
     * Records without a JSON form give null, which the exporter skips.
     */
    @Override
    public String asJson(long startTs) {
        return null;
    }
}
