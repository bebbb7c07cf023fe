/*
 * Checks the Path model on tracks built in memory. It covers statistics after
 * postProcessAfterStopRecording, a pause, writing and reloading through Path.loadFromFs, climb
 * detection, storage through PathDao, MGRS round trips and lap splitting. Every test that reads
 * path statistics calls postProcessAfterStopRecording first. Positions are built from metre
 * offsets via DEG_PER_M, so the expected distances can be checked by hand.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordHR;
import com.ixvolor.gpslogger.data.RecordPAUSE;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.data.projection.MGRSProjection;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Lap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PathTest {

    /**
     * Fixed start time in epoch milliseconds. Every timestamp is an offset from it, so the times
     * in the assertions are plain differences.
     */
    static final long T0 = 1_700_000_000_000L;
    /**
     * Degrees of latitude per metre, taking about 111195 m per degree. Longitude offsets also have
     * to be divided by the cosine of the latitude, as the loop test does.
     */
    static final double DEG_PER_M = 1 / 111195.0;

    /** seconds fixes, one a second, northwards at speed m/s, climbing rise m a second */
    static Path track(int seconds, double speed, double rise) {
        Path p = new Path("made up");
        p.setDate(T0);
        // The loop runs to seconds inclusive, so it makes seconds + 1 records spanning exactly
        // seconds seconds.
        for (int i = 0; i <= seconds; i++)
            p.addNewRecordGPS(new Record(null, T0 + i * 1000L, 48 + i * speed * DEG_PER_M, 11, (float) (100 + i * rise), 0, (float) speed, 0, 0, 8, 3), false);
        return p;
    }

    @Test
    public void statisticsOfAMadeUpTrack() {
        // 100 s at 2 m/s, rising 0.2 m each second: the expected results are 200 m, 100 000 ms, a
        // top speed of 2 m/s, a gain of 20 m and a lowest altitude equal to the start altitude of
        // 100 m.
        Path p = track(100, 2, 0.2);
        p.postProcessAfterStopRecording();
        assertEquals(200, p.getTotalDistance(), 1);
        assertEquals(100_000, p.getTotalTime());
        assertEquals(2, p.getMaxV(), 0.05);
        assertEquals(20, p.getTotalAltGainOfCompletePath(), 2);
        assertEquals(100, p.getMinAlt(), 0.01);
    }

    @Test
    public void aPauseIsLeftOutOfTheTimeAndMarksTheNextRecord() {
        Path p = new Path("paused");
        // Two fixes 10 s and 10 m apart, then a pause from 10.5 s to 70.5 s, then a third fix at
        // 71 s.
        p.addNewRecordGPS(new Record(null, T0, 48, 11, 100, 0, 1, 0, 0, 8, 3), false);
        p.addNewRecordGPS(new Record(null, T0 + 10_000, 48 + 10 * DEG_PER_M, 11, 100, 0, 1, 0, 0, 8, 3), false);
        p.addNewRecordPAUSE(new RecordPAUSE(T0 + 10_500, true, false));
        p.addNewRecordPAUSE(new RecordPAUSE(T0 + 70_500, false, false));
        p.addNewRecordGPS(new Record(null, T0 + 71_000, 48 + 20 * DEG_PER_M, 11, 100, 0, 1, 0, 0, 8, 3), false);
        p.postProcessAfterStopRecording();
        Record after = p.getRecordAtIndexNoChecks(2);
        assertTrue(after.isAfterPause());
        assertFalse(p.getRecordAtIndexNoChecks(1).isAfterPause());
        // The 60 s pause is left out of the time: 71 s minus 60 s gives about 11 s from the start,
        // checked within a second.
        assertEquals(11_000, after.getDeltaTimeFromStart(), 1000);
    }

    @Test
    public void writtenAndReadBackKeepsRecordsAndStatistics() throws Exception {
        Path p = track(60, 3, 0.1);
        p.addNewRecordHR(new RecordHR(T0 + 5_000, 120, -1));
        p.addNewRecordHR(new RecordHR(T0 + 6_000, 130, -1));
        p.addNewRecordHR(new RecordHR(T0 + 7_000, 125, 135));       // an edited heart rate keeps its edit
        p.postProcessAfterStopRecording();
        File f = File.createTempFile("path", ".gpl");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // try-with-resources closes the stream before loadFromFs reads the file, so every
            // written byte is in the file.
            p.write(out, false);
        }
        Path back = Path.loadFromFs(f);
        assertNotNull(back);
        assertEquals(p.getName(), back.getName());
        // Matching counts and totals show that records, events and statistics survive the round
        // trip.
        assertEquals(p.getCount(), back.getCount());
        assertEquals(p.getAllEventCount(), back.getAllEventCount());
        // The expected maximum after reloading is 130, the largest of the recorded values 120, 130
        // and 125.
        assertEquals(130, back.getMaxHR());
        assertEquals(p.getTotalDistance(), back.getTotalDistance(), 0.01);
        assertEquals(p.getTotalTime(), back.getTotalTime());
    }

    @Test
    public void aClimbIsFoundOnARisingTrack() {
        // 41 flat fixes covering 80 m, followed by 500 fixes, each 4 m further north and 0.2 m
        // higher.
        Path p = track(40, 2, 0);                   // flat start
        long ts = T0 + 41_000;
        Record last = p.getLastRecord();
        for (int i = 1; i <= 500; i++)             // then 2 km at 5 %
            p.addNewRecordGPS(new Record(null, ts + i * 1000L, last.getLatitude() + i * 4 * DEG_PER_M, 11, 100 + i * 0.2f, 0, 4, 0, 0, 8, 3), false);
        p.postProcessAfterStopRecording();
        assertEquals(1, p.mClimbData.size());
        // Index 300 lies inside the climb, which runs from index 41 to 540. The active climb found
        // from it must therefore carry the 100 m gain, within 5 m.
        p.mClimbData.init(p.getRecordAtIndexNoChecks(300));
        p.mClimbData.findClosestLocation(p.getRecordAtIndexNoChecks(300), p);
        assertNotNull(p.mClimbData.mActiveClimbLoc);
        assertNotNull(p.mClimbData.mActiveClimb);
        assertEquals(100, p.mClimbData.mActiveClimb.altGain, 5);
    }

    @Test
    public void pathDaoSavesListsRenamesAndDeletes() {
        PathDao dao = new PathDao(LoggerDatabase.getInstance(RuntimeEnvironment.getApplication()));
        Path p = track(10, 2, 0);
        p.setFileOnDeviceStorage(new File("/data/paths/a.gpl"));
        p.postProcessAfterStopRecording();
        // The three bytes stand in the thumbnail slot, and getThumbImage must return all of them.
        dao.saveOrUpdatePath(p, new byte[]{1, 2, 3});
        // retrieveAllPath returns a map keyed by file path. For this non-imported path, false and
        // null both find it while true finds nothing.
        PathStub stub = dao.retrieveAllPath(false).get("/data/paths/a.gpl");
        assertEquals("made up", stub.title);
        assertEquals(p.getTotalDistance(), stub.tdistance, 0.01);
        assertEquals(3, dao.getThumbImage("/data/paths/a.gpl").length);
        stub.title = "renamed";
        // Saving the stub again updates the same entry instead of adding a second one, as the
        // count of 1 shows.
        dao.saveOrUpdatePath(stub);
        assertEquals(1, dao.retrieveAllPath(null).size());
        assertEquals("renamed", dao.retrieveAllPath(false).get("/data/paths/a.gpl").title);
        assertTrue(dao.retrieveAllPath(true).isEmpty());
        dao.deletePath(stub);
        assertNull(dao.retrieveAllPath(null).get("/data/paths/a.gpl"));
    }

    @Test
    public void mgrsAndBackLandsWithinAMetre() {
        double[][] points = {{48.137, 11.575}, {-33.86, 151.21}, {64.1, -21.9}, {0.5, -78.5}};
        for (double[] pt : points) {
            // The points cover both hemispheres and both sides of the prime meridian. The MGRS
            // string is passed as the assertion message, so a failing point can be identified.
            String mgrs = MGRSProjection.LLtoMGRS(new Record(pt[0], pt[1])).toString();
            Record back = new MGRSProjection(mgrs).toRecord();
            assertTrue(mgrs, Dist.distanceV2(pt[0], pt[1], back.getLatitude(), back.getLongitude()) < 1.0);
        }
    }

    /** A square loop of 800 m walked twice gives two laps of 800 m: each ends at the start, and no lap is left over. */
    @Test
    public void aLoopWalkedTwiceGivesTwoLaps() {
        Path p = new Path("loop");
        // Converts metres east into degrees of longitude at 48° N: the degrees per metre divided
        // by cos 48°.
        double east = DEG_PER_M / Math.cos(Math.toRadians(48));
        int[][] corners = {{0, 0}, {200, 0}, {200, 200}, {0, 200}};
        long ts = T0;
        // 161 fixes 10 m apart: 20 per 200 m side and 80 per 800 m round, so i = 160 lands back on
        // the start corner.
        for (int i = 0; i <= 160; i++) {             // a fix every 10 m
            // i / 20 picks the side, and modulo 4 repeats the corners on the second round. For
            // example, i = 45 is on side 2, from {200, 200} towards {0, 200}, with f = 0.25,
            // giving n = 150 m north and e = 200 m east.
            int[] from = corners[i / 20 % 4], to = corners[(i / 20 + 1) % 4];
            double f = i % 20 / 20.0, n = from[0] + (to[0] - from[0]) * f, e = from[1] + (to[1] - from[1]) * f;
            p.addNewRecordGPS(new Record(null, ts += 1000, 48 + n * DEG_PER_M, 11 + e * east, 100, 0, 10, 0, 0, 8, 3), false);
        }
        p.postProcessAfterStopRecording();
        // Laps are counted from the first record, which is the corner where the loop starts and
        // ends.
        Vector<Lap> laps = GPSLoggerCore.getInstance().calcLaps(p, p.getRecordAtIndexNoChecks(0));
        assertEquals(2, laps.size());
        for (Lap lap : laps) assertEquals(800, lap.getTotalDistance(), 2);
    }
}
