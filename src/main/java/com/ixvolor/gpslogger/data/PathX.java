package com.ixvolor.gpslogger.data;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Climb detection over the record list. This relies on each record's pathIndex being its position
 * in records.
 */
public class PathX {

    protected Vector<Record> records;

    public ClimbData mClimbData;

    static final int MODE_FIND_CLIMB_START = 0, MODE_CLIMB_BUILDING = 1;

    static final int CLOSE_CAUSE_DECENT = 0, CLOSE_CAUSE_LENGTH = 1;

    public PathX(String name) {

    }

    /**
     * Averages the altitude with up to two neighbours on each side. An out-of-range index throws
     * and stops that side, so at index 0 only the following two are used, with cnt 3.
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
        if (cnt > 1)
            avgAlt = avgAlt / cnt;
        return avgAlt;
    }

    /**
     * State machine. It first tracks the lowest averaged altitude until the rise is steep and
     * large enough to start a climb, then follows the climb until it ends. The result is null when
     * no climb was found.
     */
    public void prepareClimbData(double minNumPercent) {
        mClimbData = new ClimbData();
        ClimbV2 climb = new ClimbV2();
        Record currentRec = null, minRec = null;
        float currAlt, minAlt = 0, currAvgAlt;
        int idx = 0;
        double delta, deltaDist, percent;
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
                if (delta <= 0) {
                    minRec = currentRec;
                    minAlt = getAvgAlt(currentRec);
                } else {
                    deltaDist = currentRec.getDeltaDistanceFromStart()
                            - minRec.getDeltaDistanceFromStart();
                    // Rise as a percentage of distance, e.g. 10 m over 400 m gives 2.5 %.
                    percent = delta / deltaDist * 100;
                    if (percent >= 2) {
                        // deltaDist*percent equals delta*100, so this asks for a rise greater than
                        // minNumPercent altitude units, e.g. 10 m passes for minNumPercent 8.
                        if ((deltaDist * percent) > 100 * minNumPercent) {
                            climb.lowRec = minRec;
                            climb.lowIdx = minRec.pathIndex;
                            climb.lowEle = Math.round(minRec.getAlt());
                            climb.searchMode = MODE_CLIMB_BUILDING;
                        }
                    } else if (deltaDist > 200) {
                        minRec = getRecordAtDistance(currentRec, -200, 250);
                        minAlt = getAvgAlt(minRec);
                    }
                }
            } else if (climb.searchMode == MODE_CLIMB_BUILDING) {
                climb.highEle = Math.max(currAlt, climb.highEle);
                if (climb.highEle == currAlt) {
                    climb.highRec = rec;
                    // idx counts every record, including the first, so it matches pathIndex.
                    climb.highIdx = idx;
                    climb.updateAltGain();
                } else if (climb
                        .shouldQuitClimbCauseOfDecent(currAvgAlt)
                        || climb
                        .shouldQuitClimbCauseDistance(rec
                                .getDeltaDistanceFromStart())) {
                    // After closing, the search restarts with this record as the new low point.
                    mClimbData.add(climb.closeAndCompute());
                    climb = new ClimbV2();
                    minRec = rec;
                    minAlt = getAvgAlt(rec);
                }
            }
            idx++;
        }
        // A climb still being built when the records run out is closed too.
        if (climb.searchMode == MODE_CLIMB_BUILDING) {
            mClimbData.add(climb.closeAndCompute());
        }
        if (mClimbData.size() == 0)
            mClimbData = null;
    }

    /**
     * Walks forward for positive distance, backward otherwise, summing getDeltaDistance until
     * distance is reached. If the sum also reaches maxDistance, it steps one record back toward
     * rec. If the target is never reached, rec is returned. The forward walk never returns the
     * last record, and the backward walk never reaches index 0.
     */
    public Record getRecordAtDistance(Record rec, double distance, double maxDistance) {
        int startIdx = rec.pathIndex;
        int lastIdx = records.size() - 1;
        double sumDist = 0;
        Record tempRec;
        if (distance > 0) {
            startIdx++;
            for (int i = startIdx; i < lastIdx; i++) {
                tempRec = records.get(i);
                sumDist += tempRec.getDeltaDistance();
                if (sumDist >= distance) {
                    if (sumDist >= maxDistance) {
                        // overshot the maximum distance: step back one record
                        if (startIdx == tempRec.pathIndex)
                            return rec;
                        return records.get(i - 1);
                    }
                    return tempRec;
                }
            }
            return rec;
        }
        double absDistance = Math.abs(distance);
        // The backward walk counts the starting record's own delta first.
        for (int i = startIdx; i > 0; i--) {
            tempRec = records.get(i);
            sumDist += tempRec.getDeltaDistance();
            if (sumDist >= absDistance) {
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

    public class ClimbData {
        ArrayList<ClimbV2> iClimbList = new ArrayList<ClimbV2>();

        public ClimbV2 mActiveClimb = null;

        public int mActiveClimbNum = -1;

        public Record mActiveClimbRec = null;

        private Record iLastSerachNearestClimbRec = null;

        public int size() {
            return iClimbList.size();
        }

        /**
         * Picks the nearest climb only when no closest record has been set yet.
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

        public Record findClosestRecord(Record searchRec, PathX path) {
            getNearestClimb(searchRec);
            mActiveClimbRec = mActiveClimb.findClosestRecord(searchRec, path);
            return mActiveClimbRec;
        }

        public ClimbV2 getNextClimb() {
            ClimbV2 nextClimb = null;
            if (mActiveClimbNum > -1) {
                if (mActiveClimbNum + 1 < iClimbList.size())
                    nextClimb = iClimbList.get(mActiveClimbNum + 1);
            }
            return nextClimb;
        }

        public boolean isInClimb(Record currRec) {
            int currIdx = currRec.pathIndex;
            for (ClimbV2 c : iClimbList) {
                // Both ends of the index range are inclusive.
                if (currIdx >= c.lowIdx && currIdx <= c.highIdx)
                    return true;
            }
            return false;
        }

        /**
         * intNumber is the list index, which getNextClimb relies on.
         */
        public void add(ClimbV2 climb) {
            climb.intNumber = iClimbList.size();
            iClimbList.add(climb);
        }

        private ClimbV2 getNearestClimb(Record searchRec) {
            ClimbV2 climb = null;
            // The cached active climb is reused while the search position stays within 100 of the
            // last search.
            if (mActiveClimbNum > -1 && iLastSerachNearestClimbRec != null
                    && (iLastSerachNearestClimbRec.equals(searchRec) || iLastSerachNearestClimbRec
                    .getFastDistance(searchRec, false) < 100)) {
                climb = mActiveClimb;
            } else {
                if (iClimbList.size() > 1) {
                    double distLowRec, distHighRec, distMinSoFar = Double.MAX_VALUE;
                    for (ClimbV2 cl : iClimbList) {
                        distLowRec = searchRec.getFastDistance(cl.lowRec,
                                false);
                        distHighRec = searchRec.getFastDistance(cl.highRec,
                                false);
                        distMinSoFar = Math.min(distMinSoFar, Math.min(
                                distLowRec, distHighRec));
                        // Picks the climb whose low or high end is nearest. On a tie the later
                        // climb wins.
                        if (distMinSoFar == distLowRec
                                || distMinSoFar == distHighRec)
                            climb = cl;
                    }
                } else if (iClimbList.size() == 1)
                    climb = iClimbList.get(0);
                iLastSerachNearestClimbRec = searchRec;
            }
            return climb;
        }
    }

    public class ClimbV2 {

        public int intNumber = -1;

        /**
         * highEle starts at -Integer.MAX_VALUE so that the first Math.max in prepareClimbData
         * takes any real altitude.
         */
        int searchMode = MODE_FIND_CLIMB_START, closeCause = -1, lowIdx = -1;

        float lowEle = Integer.MAX_VALUE;

        public Record lowRec = null;

        int highIdx = -1;

        float highEle = -Integer.MAX_VALUE;

        public Record highRec = null;

        int midIdx = -1;

        Record midRec = null;

        public double climbLength = -1;

        public int altGain = -1, dipSummary = 0;

        int dipMinElevation = Integer.MAX_VALUE;

        private Record iLastFoundRec = null;

        private Record iLastSearchRec = null;

        /**
         * Searches within the climb's index range. After a hit, the range narrows to ±4*(distance
         * moved+1) records around the last hit, e.g. 10 moved gives ±44, clamped to the climb.
         */
        public Record findClosestRecord(Record searchRec, PathX path) {
            int lowerFrom = lowIdx, upperTo = highIdx;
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
                // Anything under 0.25 counts as a match, and later ones overwrite earlier ones.
                if (distanceSearch < 0.25) {
                    closest = rec;
                    continue;
                }
                minDistance = Math.min(minDistance, distanceSearch);
                if (distanceSearch < 25 && distanceSearch == minDistance) {
                    closest = rec;
                    continue;
                }
                // Once a match under 5 exists and the records have moved more than 25 away, the
                // rest of the range is not scanned.
                if (closest != null && minDistance < 5 && distanceSearch > 25)
                    break;
            }
            if (closest != null) {
                iLastSearchRec = searchRec;
                iLastFoundRec = closest;
            } else {
                // On a miss the cache is cleared, so the next search scans the whole climb.
                iLastSearchRec = null;
                iLastFoundRec = null;
            }
            return closest;
        }

        /**
         * Finds the midpoint by walking back from the high point to the first record at or below
         * highEle - altGain/2. midIdx stays -1 if none is found above lowIdx.
         */
        public ClimbV2 closeAndCompute() {
            if (highIdx > -1 && lowIdx > -1) {
                Record testRec;
                int minAlt, currAlt, currIdx;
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
            // Before a new high, the deepest dip since the last high is added, e.g. gain 50 with a
            // dip to 40 adds 10 to dipSummary.
            if (dipMinElevation < Integer.MAX_VALUE) {
                int dip = altGain - dipMinElevation;
                if (dip > 0)
                    dipSummary += dip;
                dipMinElevation = Integer.MAX_VALUE;
            }
            altGain = Math.round(highRec.getAlt() - lowRec.getAlt());
            climbLength = highRec.getDeltaDistanceFromStart()
                    - lowRec.getDeltaDistanceFromStart();
            dipMinElevation = Integer.MAX_VALUE;
        }

        public boolean shouldQuitClimbCauseOfDecent(float currAvgAlt) {
            int gain = Math.round(currAvgAlt - lowRec.getAlt());
            dipMinElevation = Math.min(dipMinElevation, gain);
            // Integer halving, e.g. altGain 51 quits at a gain of 25 or less.
            boolean quit = gain <= (altGain / 2);
            if (quit)
                closeCause = CLOSE_CAUSE_DECENT;
            return quit;
        }

        public boolean shouldQuitClimbCauseDistance(double distFromStart) {
            boolean quit = false;
            if (climbLength > 0) {
                // Quits once the distance past the high point times 2.2 reaches the climb length,
                // e.g. length 1100 m quits 500 m past the high.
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
            return altGain / climbLength * 100;
        }

        public int getCategory() {
            double slope = getSlope();
            int cat = -1;
            if (slope >= 3) {
                // slope*climbLength equals altGain*100, so the bands are 80, 160, 320, 640 and 800
                // m of gain. 0 is the hardest category, shown as HC, and -1 means unrated.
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
            // intNumber, closeCause and dipMinElevation are not copied and keep their defaults.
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
