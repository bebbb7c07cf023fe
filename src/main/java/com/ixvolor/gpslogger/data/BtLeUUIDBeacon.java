package com.ixvolor.gpslogger.data;

import java.util.ArrayList;

/**
 * A beacon seen during a UUID scan: its address, its service data and the RSSI samples since the
 * first sighting. mLastTs is the time it was last seen.
 */
public class BtLeUUIDBeacon {
    public static final byte[] NODATA = new byte[0];

    public final String addr;
    public byte[] data;
    public long mLastTs;
    private final ArrayList<long[]> rssiSamples = new ArrayList<>();

    public BtLeUUIDBeacon(String addr, long ts) {
        this.addr = addr;
        this.mLastTs = ts;
    }

    public void addRssi(long tsNanos, int rssi, long ts) {
        rssiSamples.add(new long[]{tsNanos, rssi});
        mLastTs = ts;
    }
}
