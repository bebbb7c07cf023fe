/*
 * Records a 30-fix track, opens the path manager, and runs each export item of that track's row
 * menu in turn, waiting for the export-done dialog each time. The output file is the one whose
 * absolute path appears in the dialog's message. That file is then checked for a text marker of
 * its format. The GPL export has no marker, so it is loaded back and its record count compared
 * instead.
 */
package com.ixvolor.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.parser.JSONPathConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The path manager's export types, as a user picks them. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    final Fixes fixes = new Fixes();

    /** Each export type of a row's menu writes the recording in its format to the export folder; the JSON one can be imported again. */
    @Test
    public void exportTypes() throws Exception {
        GPSLoggerActivity main = AppHost.start().get();
        Path p = fixes.record(GPSLoggerCore.getInstance());
        assertTrue(shadowOf(main).clickMenuItem(25));
        PathManagerActivity manager = (PathManagerActivity) AppHost.next(main);
        // The row is looked up once by the recorded path's name and reused for every export.
        int row = AppHost.row(manager, p.getName());
        File exportDir = IOUtils.getInstance().getExportRootDir();
        // Each entry pairs a menu item with a string its file must contain. 52.0000269… is 52 + 3
        // m / 111 195 m per degree, the second fix's latitude. The NMEA entry needs two GGA
        // sentences in a row, each ending in CRLF.
        Object[][] types = {{R.id.pm_menu_exportGPX, "<trkpt lat=\"52.0000269"}, {R.id.pm_menu_exportGPXALL, "<trkpt"},
                {R.id.pm_menu_exportGPXALL2, "<trkpt"}, {R.id.pm_menu_exportKML, "52.0000269"}, {R.id.pm_menu_exportFIT, ".FIT"},
                {R.id.pm_menu_exportJSON, "\"lat\":52.00002697963038"}, {R.id.pm_menu_exportCSV, "\"8.0\",\"52.00002697963038\""},
                {R.id.pm_menu_exportNMEATXT, Fixes.GGA + "\r\n" + Fixes.GGA + "\r\n"}, {R.id.pm_menu_exportGPL, null}};
        String done = manager.getString(R.string.pm_exportOkTit);
        for (Object[] type : types) {
            // Clearing the shadow's dialogs keeps the previous type's done dialog from satisfying
            // the wait.
            ShadowAlertDialog.reset();
            AppHost.rowMenu(manager, row, (Integer) type[0]);
            RecordTrackJobTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            File out = null;
            // Only a file whose absolute path occurs in the message counts, so earlier exports in
            // the folder are not picked.
            for (File f : exportDir.listFiles()) if (message.contains(f.getAbsolutePath())) out = f;
            if (type[1] != null) {
                // ISO-8859-1 maps each byte to one character, so binary output such as FIT decodes
                // without errors and the ASCII markers still match.
                String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
                assertTrue(out.getName() + ": " + text, text.contains((String) type[1]));
                // the JSON export, with the recording's stop marker in it, reads back as a path
                if (type[0].equals(R.id.pm_menu_exportJSON))
                    assertNotNull(out.getName(), JSONPathConverter.getPath(out.getAbsolutePath(), out.getName()));
            } else {
                // The GPL file must load back with as many records as the recorded path.
                assertEquals(p.getCount(), Path.loadFromFs(out).getCount());
            }
        }
    }
}
