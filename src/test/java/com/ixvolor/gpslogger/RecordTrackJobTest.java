/*
 * Records a walk through the main activity's menu using simulated GPS fixes, then checks the
 * recorded path and reopens it from the path manager's list. The walk helper shares the fix
 * counter across calls, so each stretch continues north from where the last one ended. Other tests
 * also use waitFor to poll a condition while the main looper runs.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The app's first job, as a user runs it: record a walk from the main screen, then find it in the path manager. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackJobTest {

    /**
     * Number of fixes given so far; it sets both the latitude and the altitude of the next fix.
     */
    private int fix = 0;

    /** One GPS fix a second, walking north at 1.4 m/s. */
    private void walk(LocationManager lm, int seconds) {
        for (int i = 0; i < seconds; i++, fix++)
            Fixes.gps(lm, 52.0 + fix * 1.4 / 111200, 100 + fix * 0.1, 1.4f);
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // Polls up to 300 times, 50 ms apart (about 15 s in all), running pending main-thread work
        // between checks. On timeout it returns quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void recordAWalkAndFindItInThePathManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        GPSLoggerActivity main = AppHost.start().get();
        GPSLoggerCore core = GPSLoggerCore.getInstance();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TextView status = main.findViewById(R.id.logStatusText);
        // The status text is taken before logging starts so the later check can see that it
        // changed.
        CharSequence before = status.getText().toString();

        assertTrue(shadowOf(main).clickMenuItem(8));             // start logging
        // Services started by the menu action are run through AppHost.runServices before the
        // logging mode is checked.
        AppHost.runServices();
        assertTrue(core.isLoggingMode());
        walk(lm, 120);
        assertNotEquals(before, status.getText().toString());   // the live values are shown
        assertTrue(shadowOf(main).clickMenuItem(11));            // pause
        // The 30 fixes given during the pause still advance fix, so the walk resumes further north
        // after a gap.
        walk(lm, 30);
        assertTrue(shadowOf(main).clickMenuItem(11));            // go on
        walk(lm, 120);
        assertTrue(shadowOf(main).clickMenuItem(8));             // stop logging
        ShadowLooper.idleMainLooper();
        assertTrue(core.isViewingMode());

        Path recorded = core._thePath;
        // 240 fixes logged outside the pause, 1.4 m apart, give about 336 m, which is over 300 m.
        assertTrue(recorded.getTotalDistance() > 300);
        int pauses = 0;
        for (int i = 0; i < recorded.getCount(); i++) if (recorded.getRecordAtIndexNoChecks(i).isAfterPause()) pauses++;
        // The single pause must mark exactly one record as following it.
        assertEquals(1, pauses);
        File file = recorded.getFileOnDeviceStorage();
        assertTrue(file.exists());
        // Stopping must have written the file and stored exactly one non-imported entry in the
        // database.
        assertEquals(1, new PathDao(LoggerDatabase.getInstance(app)).retrieveAllPath(false).size());

        assertTrue(shadowOf(main).clickMenuItem(25));            // the path manager
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        ListView list = manager.listFragmemnt.getListView();
        // The list loads in the background; more than one item means a header and at least one
        // path row are present.
        waitFor(() -> manager.listFragmemnt.mAdapter.getCount() > 1);
        int row = -1;
        // The last non-header row is taken; with only one path saved, it is the recorded walk.
        for (int i = 0; i < manager.listFragmemnt.mAdapter.getCount(); i++) if (!manager.listFragmemnt.mAdapter.getItem(i).isHeader) row = i;
        ListItemWithImgAndSubline item = manager.listFragmemnt.mAdapter.getItem(row);
        assertEquals(recorded.getName(), item.name);
        // The subline must contain the distance as the localizer formats it; the subline itself is
        // the failure message.
        assertTrue(item.subLine, item.subLine.contains(Preferences.getInstance().getLocalizer().distance2p(recorded.getTotalDistance())));
        View rowView = manager.listFragmemnt.mAdapter.getView(row, null, list);
        // Clicking the row loads the file, which replaces core._thePath with a new object; waitFor
        // polls for that swap.
        manager.listFragmemnt.onListItemClick(list, rowView, row, row);   // load it
        waitFor(() -> core._thePath != recorded);
        assertNotEquals(recorded, core._thePath);
        assertEquals(file.getAbsolutePath(), core._thePath.getFileOnDeviceStorage().getAbsolutePath());
        // The reloaded path must keep the recorded distance within half a metre.
        assertEquals(recorded.getTotalDistance(), core._thePath.getTotalDistance(), 0.5);
    }
}
