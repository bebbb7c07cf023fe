/*
 * Shares a recorded walk from the main screen's menu and follows the link the share chooser
 * carries. The file the link serves is read back, and its count must match the walk's count. The
 * walk's share is then removed from its row in the path manager, and the test waits until the same
 * link answers 404. The link string is the only state passed from the share half to the removal
 * half.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvolor.gpslogger.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /**
     * Turns the checked IOException into an unchecked one, so the status check can run inside the
     * waitFor lambda. Opens the link without a body, as a GET that does not follow redirects, and
     * returns only the HTTP status.
     */
    private static int status(String link) {
        try {
            return Web.open(link, null).getResponseCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Menu 150 shares the walk as a link that serves it; the path manager's "remove share" ends the link. */
    @Test
    public void shareAWalkAsALinkAndRemoveTheShare() throws Exception {
        ActivityController<GPSLoggerActivity> main = AppHost.start();
        Path walk = new Fixes().record(GPSLoggerCore.getInstance(), 40);
        assertTrue(shadowOf(main.get()).clickMenuItem(150));
        RecordTrackJobTest.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        // The chooser wraps the real share intent under EXTRA_INTENT, and the link is that inner
        // intent's EXTRA_TEXT.
        String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Path.loadFromFs takes a File, so the served bytes go to a temp file first, and the temp
        // file is removed when the JVM exits.
        File served = File.createTempFile("shared", ".gpl");
        served.deleteOnExit();
        Files.write(served.toPath(), Web.open(link, null).getInputStream().readAllBytes());
        assertEquals(walk.getCount(), Path.loadFromFs(served).getCount());

        assertTrue(shadowOf(main.get()).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main.get());
        AppHost.rowMenu(manager, AppHost.row(manager, walk.getName()), R.id.pm_menu_share_delete);
        // The removal is not awaited directly: the link is polled until the server gives 404, and
        // the assert below checks the final answer.
        RecordTrackJobTest.waitFor(() -> status(link) == 404);
        assertEquals(404, status(link));
    }
}
