package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Tracks imported from the path manager. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {

    /** A GPX track of 20 points 5 m apart, one a second from the given time. */
    static File gpx(String name, String startTime) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>")
                .append(name).append("</name><trkseg>");
        for (int i = 0; i < 20; i++)
            sb.append("<trkpt lat=\"").append(52 + i * 5 * Fixes.DEG_PER_M).append("\" lon=\"8.0\"><ele>100</ele><time>").append(startTime)
                    .append(String.format("%02d", i)).append("Z</time></trkpt>");
        File f = new File(IOUtils.getInstance().getImportRootDir(), name + ".gpx");
        Files.write(f.toPath(), sb.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Path manager › import › the file, then the main screen, back, opens it as a path. */
    static void importFromThePathManager(ActivityController<GPSLoggerActivity> main, File file) {
        main.pause();
        assertTrue(shadowOf(main.get()).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main.get());
        assertTrue(shadowOf(manager).clickMenuItem(Menu.FIRST + 9));
        ShadowActivity.IntentForResult chooser = shadowOf(manager).getNextStartedActivityForResult();
        shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("clickedFile", file.getAbsolutePath()));
        assertTrue(manager.isFinishing());
        confirmTheImport(main);
    }

    /** The main screen, back, runs the import the path manager asked for; its dialog opens the path. */
    static void confirmTheImport(ActivityController<GPSLoggerActivity> main) {
        main.resume();
        String title = main.get().getString(R.string.importPathOkT);
        RecordTrackJobTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
    }

    /** An import is stored with its thumbnail; a second one that starts in the same second does not replace it; one of two tracks keeps the pause between them. */
    @Test
    public void importTwoTracksThatStartInTheSameSecond() throws Exception {
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        PathDao dao = new PathDao(LoggerDatabase.getInstance(main.get()));
        importFromThePathManager(main, gpx("walk", "2026-05-01T10:00:"));
        RecordTrackJobTest.waitFor(() -> dao.retrieveAllPath(null).size() == 1);
        PathStub walk = dao.retrieveAllPath(null).values().iterator().next();
        assertTrue(walk.title, walk.title.startsWith("walk_"));
        assertNotNull(dao.getThumbImage(walk.fPath));
        assertEquals(walk.title, GPSLoggerCore.getInstance()._thePath.getName());

        importFromThePathManager(main, gpx("walk again", "2026-05-01T10:00:"));
        assertEquals(1, dao.retrieveAllPath(null).size());
        assertEquals(walk.title, Path.loadFromFs(new File(walk.fPath)).getName());

        // a file of two tracks is imported as one path with a pause between them
        File twoTracks = gpx("two tracks", "2026-05-01T11:00:");
        String text = new String(Files.readAllBytes(twoTracks.toPath()), StandardCharsets.UTF_8);
        Files.write(twoTracks.toPath(), text.replaceFirst("(?s)^((?:.*?</trkpt>){10})", "$1</trkseg></trk><trk><trkseg>").getBytes(StandardCharsets.UTF_8));
        importFromThePathManager(main, twoTracks);
        Path imported = GPSLoggerCore.getInstance()._thePath;
        assertTrue(imported.getName(), imported.getName().startsWith("two tracks_"));
        assertTrue(imported.getRecordAtIndexNoChecks(10).isAfterPause());
    }
}
