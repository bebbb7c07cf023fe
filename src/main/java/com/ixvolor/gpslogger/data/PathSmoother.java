/*
 * A moving-average smoother for GPS Records that keeps its averaging window in the vector it
 * extends. The one-record overload feeds a live stream: each call adds the record to a sliding
 * window of at most maxLen entries and averages it. The Path overload rebuilds the window on each
 * call from the stored records around the given record's path index, optionally filtering by
 * speed. Both hand the window to calcRec, which builds a new Record from the field means. A pause
 * resets the window so an average never spans a pause.
 */
package com.ixvolor.gpslogger.data;

import java.util.Vector;

public class PathSmoother extends Vector<Record> {

    private static final long serialVersionUID = -1924164860658088130L;
    /**
     * Half-width of the window used by the Path overload; for example, len 5 gives 2 and len 4
     * gives 1.
     */
    private int range = -1;
    private int maxLen;

    public PathSmoother(int len) {
        super(len);
        this.maxLen = len;
        this.range = (maxLen - 1)/2;
    }

    /**
     * The window persists between calls. A pause clears it first; otherwise, when it is full, the
     * oldest entry is dropped so the size never exceeds maxLen.
     */
    public Record getSmoothRecord(Record rec, boolean useRecordTime) {
        if (rec.isAfterPause())
            removeAllElements();
        else if (size() == maxLen)
            removeElementAt(0);
        addElement(rec);
        return calcRec(rec,useRecordTime);
    }

    public Record getSmoothRecord(Path path, int currPathSize, Record rec, float avgSpeed) {
        // Earlier contents are discarded because this mode rebuilds the window from the path on
        // each call.
        removeAllElements();
        if (rec.isAfterPause())
            return rec;

        // Indices run from pathIndex - range up to but not including pathIndex + range. For
        // example, with range 2 and pathIndex 10, records 8 to 11 are read, clipped to 0 and
        // currPathSize.
        int start = Math.max(0, rec.pathIndex - range);
        int end = Math.min(currPathSize, rec.pathIndex + range);
        double tempSpeed = -1;
        Record calcRec = null;
        for (int i = start; i < end; i++) {
            calcRec = path.getRecordAtIndexNoChecks(i);
            // A pause before the target restarts the window so only records after it count; a
            // pause at or after the target ends the scan. The pause record itself is never added.
            if (calcRec.isAfterPause) {
                if (calcRec.pathIndex < rec.pathIndex)
                    removeAllElements();
                else
                    break;
            } else {
                // A NaN avgSpeed turns the speed filter off.
                if (Float.isNaN(avgSpeed))
                    addElement(calcRec);
                else {
                    // Physical speed is preferred, GPS speed is the fallback, and a record with
                    // neither is kept.
                    tempSpeed = calcRec.getPhysicalSpeed();
                    if (Double.isNaN(tempSpeed))
                        tempSpeed = calcRec.getGpsSpeed();
                    if (!Double.isNaN(tempSpeed)) {
                        // Only records whose speed differs from avgSpeed by more than 0.003 enter
                        // the window.
                        if (Math.abs(avgSpeed - tempSpeed) > 0.003) {
                            addElement(calcRec);
                        }
                    } else
                        addElement(calcRec);
                }
            }
        }
        return calcRec(rec, true);
    }

    /**
     * With zero or one entry the input record is returned unchanged; otherwise every field is the
     * arithmetic mean over the window.
     */
    private Record calcRec(Record record, boolean useRecordTime) {
        int len = size();
        if (len <= 1)
            return record; // we had a pause reset - first rec after pause was added

        double tempLat = 0, tempLon = 0, tempPhysicalSpeed = 0;
        long tempTs = 0;
        float tempAlt = 0, tempPsiAlt = 0, tempSpeed = 0, tempHdg = 0, tempMagHdg = Float.NaN, tempAcc = 0;
        int tempSat = 0;
        for (int i = 0; i < len; i++) {
            Record rec = this.elementAt(i);
            tempLat += rec.getLatitude();
            tempLon += rec.getLongitude();
            tempAlt += rec.getGpsAlt();
            tempPsiAlt += rec.getPsiAlt();
            tempSpeed += rec.getGpsSpeed();
            tempPhysicalSpeed += rec.getPhysicalSpeed();
            tempHdg += rec.getHeading();
            // tempMagHdg starts as NaN and only becomes a number once some record has a magnetic
            // heading, so it stays NaN if none do.
            if (!Float.isNaN(rec.getMagHeading())) { // magnetic heading available
                if (Float.isNaN(tempMagHdg))
                    tempMagHdg = 0; // tempMagHdg will be !Nan from now on
                tempMagHdg += rec.getMagHeading();
            }
            tempSat += rec.getSats();
            tempAcc += rec.getAccuracy();
            tempTs += rec.getTimestamp();
        }
        tempLat /= len;
        tempLon /= len;
        tempAlt /= len;
        tempPsiAlt /= len;
        tempSpeed /= len;
        tempPhysicalSpeed /= len;
        tempHdg /= len;
        tempMagHdg /= len;
        // Integer division truncates; for example, 7 satellites summed over 2 records gives 3.
        tempSat /= len;
        tempAcc /= len;

        Record ergRec;
        // True keeps the input record's timestamp; false uses the truncated mean timestamp of the
        // window.
        if (useRecordTime)
            ergRec = new Record(record.name, record.tStamp, tempLat,
                    tempLon, tempAlt, tempPsiAlt, tempSpeed, tempHdg,
                    tempMagHdg, tempSat, tempAcc);
        else {
            tempTs =  tempTs / len;
            ergRec = new Record(record.name, tempTs, tempLat, tempLon,
                    tempAlt, tempPsiAlt, tempSpeed, tempHdg, tempMagHdg,
                    tempSat, tempAcc);
        }
        // Physical speed is not a constructor argument, so it is set afterwards.
        ergRec.setPhysicalSpeed(tempPhysicalSpeed);
        return ergRec;
    }
}
