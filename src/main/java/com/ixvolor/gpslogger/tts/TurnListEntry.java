/*
 * Holds one item of a turn list: a Record plus a location, whether it is a turn or a climb, and
 * the turn's index into a navigation path, which is -1 for climbs.
 */
package com.ixvolor.gpslogger.tts;

import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Record;

public class TurnListEntry implements Cloneable {
    public static final int TYPE_TURN = 0;
    public static final int TYPE_CLIMB = 1;

    public Record rec;
    public NormalizedLocation loc;
    public int type;
    public boolean isLast = false;
    public int indexInNavPath;

    public TurnListEntry(Record rec, NormalizedLocation loc, int type, int indexInNavPath) {
        this.rec = rec;
        this.loc = loc;
        this.type = type;
        this.indexInNavPath = indexInNavPath;
    }

    public static TurnListEntry createTurnEntry(Record rec, NormalizedLocation pathLoc, int indexInNavPath) {
        return new TurnListEntry(rec, pathLoc, TYPE_TURN, indexInNavPath);
    }

    public static TurnListEntry createClimbEntry(Record rec, NormalizedLocation recLoc) {
        return new TurnListEntry(rec, recLoc, TYPE_CLIMB, -1);
    }

    public boolean isClimbEntry() {
        return type == TYPE_CLIMB;
    }

    public boolean isClimbEndEntry() {
        return rec != null && rec.isClimbEnd();
    }

    /**
     * Shallow copy sharing rec and loc; isLast is not copied and starts false in the copy.
     */
    @Override
    public TurnListEntry clone() {
        return new TurnListEntry(rec, loc, type, indexInNavPath);
    }

    public boolean isFinish() {
        if(isLast) {
            return true;
        }
        String name = null;
        if(rec != null && rec.getName() != null) {
            name = rec.getName();
        } else if(loc != null && loc.name != null) {
            name = loc.name;
        }
        return type == TYPE_TURN && name != null && name.endsWith(TurnInfo.FINISH);
    }
}
