/*
 * Builds an L-shaped navigation route and places the current position 100 m along it. It then
 * checks two of the core's navigation readings: the distance left to the route's end, and the next
 * turn instruction with its distance.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvolor.gpslogger.data.ClosestLocationInPathData;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    static final double DEG_PER_M = Fixes.DEG_PER_M;
    final Fixes fixes = new Fixes();

    /** On a route that goes 500 m north, turns right and goes 500 m east, 100 m in: 900 m to go and the right turn next. */
    @Test
    public void distanceToGoAndNextTurn() {
        AppHost.start();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        Path route = new Path("route");
        long t = 0;
        // 51 points 10 m apart running north from 0 to 500 m. The last point, at the corner,
        // carries the turn name "@TI_TR".
        for (int i = 0; i <= 50; i++)
            route.addNewRecordGPS(new Record(i == 50 ? "@TI_TR" : null, t += 1000, 52 + i * 10 * DEG_PER_M, 8, 100, 0, 0, 0, 0, 8, 3), false);
        // A degree of longitude shrinks by cos(latitude). Dividing by cos(52.0045°) ≈ 0.616 makes
        // each step east 10 m as well.
        double cornerLat = 52 + 500 * DEG_PER_M, degPerMEast = DEG_PER_M / Math.cos(Math.toRadians(cornerLat));
        for (int i = 1; i <= 50; i++)
            route.addNewRecordGPS(new Record(null, t += 1000, cornerLat, 8 + i * 10 * degPerMEast, 100, 0, 0, 0, 0, 8, 3), false);
        route.postProcessAfterPathCompleted();
        core.setNavigationPath(route);
        // The position is 100 m north on the first leg. 400 m to the corner plus 500 m east gives
        // 900 m to go, and the turn is 400 m ahead.
        Record here = fixes.fix(100, 1.5f);
        ClosestLocationInPathData closest = core.getClosestNavLocationToGivenRecord(here);
        assertEquals(900, closest.aLoc.distToEnd, 15);
        // getCurrentDirectionRecord takes no position argument, so the current record is set
        // directly first.
        core._currentRecord = here;
        GPSLoggerCore.CurrentDirectionRecordInfo next = core.getCurrentDirectionRecord();
        assertTrue(next.isTurnByTurn);
        assertEquals("@TI_TR", next.directionRec.getName());
        assertEquals(400, next.directionRec.getFastDistance(here, false), 15);
    }
}
