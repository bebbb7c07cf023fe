/*
 * Backs up a recorded track through the settings and backup screens, removes every database row
 * and the track's file, then restores from the zip through a faked document picker and checks the
 * database and path manager list.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.db.PathDao;
import com.ixvolor.gpslogger.gui.PathStub;
import com.ixvolor.gpslogger.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreJobTest {

    /** A backup made from the settings, then the track and its row lost: restoring the backup puts the track back in the path manager's list. */
    @Test
    public void restorePutsThePathsBackInTheList() {
        GPSLoggerActivity main = AppHost.start().get();
        Path p = new Fixes().record(GPSLoggerCore.getInstance());
        SettingsActivity settings = (SettingsActivity) SettingsTest.open(SettingsActivity.Settings19BackupRestore.class.getName()).getActivity();
        settings.pref19launch(null);
        BackupActivity backup = (BackupActivity) AppHost.next(settings);
        backup.findViewById(R.id.act_backup).performClick();
        confirm();
        File backupDir = main.getExternalFilesDir(null);
        // The backup is written in the background, so this polls until exactly one backup zip sits
        // in the external files directory.
        RecordTrackJobTest.waitFor(() -> backupDir.list((dir, name) -> name.startsWith("GPSLoggerII-Backup_")).length == 1);
        File zip = backupDir.listFiles((dir, name) -> name.startsWith("GPSLoggerII-Backup_"))[0];

        PathDao dao = new PathDao(LoggerDatabase.getInstance(main));
        // Deletes every stored path, not only the recorded one, so the later count of one can only
        // come from the restore.
        for (PathStub stub : dao.retrieveAllPath(null).values()) dao.deletePath(stub);
        assertTrue(p.getFileOnDeviceStorage().delete());

        backup.findViewById(R.id.act_restore).performClick();
        confirm();
        // Restore opens a document picker; the test answers it with the zip's file URI as if the
        // user chose it.
        ShadowActivity.IntentForResult pick = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(backup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The result starts a service whose intent Robolectric only queues, so it is run here.
        AppHost.runServices();
        RecordTrackJobTest.waitFor(() -> dao.retrieveAllPath(null).size() == 1);
        assertTrue(p.getFileOnDeviceStorage().exists());
        assertTrue(shadowOf(main).clickMenuItem(25));
        // Fails with an AssertionError if the restored track's name never shows up in the list.
        AppHost.row((PathManagerActivity) AppHost.next(main), p.getName());
    }

    /**
     * Presses the latest dialog's positive button, idles the main looper so its handlers run, then
     * runs any services they started.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppHost.runServices();
    }
}
