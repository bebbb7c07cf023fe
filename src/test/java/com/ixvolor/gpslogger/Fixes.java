package com.ixvolor.gpslogger;

import com.ixvolor.gpslogger.data.Record;

/** Made-up GPS fixes north of 52° N 8° E, one a second unless the caller moves the clock on. */
class Fixes {
    static final double DEG_PER_M = 1 / 111195.0;
    long ts = System.currentTimeMillis();

    Record fix(double northMetres, float speed) {
        ts += 1000;
        return new Record(null, ts, 52 + northMetres * DEG_PER_M, 8, 100, 0, speed, 0, 0, 8, 3);
    }
}
