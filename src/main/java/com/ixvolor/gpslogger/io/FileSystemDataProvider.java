/*
 * Builds, off the UI thread, the list entries for the saved record files that a caller-supplied
 * FileLoaderDataProvider returns. loadInBackground asks the provider for the files and, only when
 * the constructor's flag is true, reads each file's metadata through Record.readRecordMDOnly. It
 * turns the stored name, time and position into an entry title and a multi-line subline. The
 * position is written either as projected coordinates, through a temporary Record and its
 * UTMProjection, or as latitude and longitude from Formatter, depending on the projection
 * preference. With the flag false the loader returns an empty list.
 */
package com.ixvolor.gpslogger.io;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Context;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.projection.UTMProjection;
import com.ixvolor.gpslogger.gui.ListItemWithImgAndSubline;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A version of the file loader intended to allow usage on other threads than the UI thread.
 */
public class FileSystemDataProvider extends AsyncTaskLoader<ArrayList<ListItemWithImgAndSubline>> {
    private DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
    private boolean locManagerMode = false; //only when true are entries added to the result list.
    private Activity _act = null;
    private FileLoaderDataProvider dp;

    public FileSystemDataProvider(Context context, FileLoaderDataProvider dp, boolean druid) {
        super(context);
        if (context instanceof Activity) {
            _act = (Activity) context;
        }
        this.dp = dp;
        locManagerMode = druid;
    }

    @Override
    public ArrayList<ListItemWithImgAndSubline> loadInBackground() {
        // The provider must return a non-null array, since its length is read to size the result
        // list and bound the loop.
        File[] listRecords = dp.loadData(IOUtils.getInstance());

        ArrayList<ListItemWithImgAndSubline> audileRecords = new
                ArrayList<ListItemWithImgAndSubline>(listRecords.length);

        Formatter fm = Formatter.getInstance();
        // The projection preference is read once per load, so every entry in one result uses the
        // same setting.
        int proj = Preferences.getInstance().getLocationProjection();

        for (int i = 0; i < listRecords.length; i++) {
            ListItemWithImgAndSubline audilerec = new ListItemWithImgAndSubline();
            File fC = listRecords[i];

            if (locManagerMode) {
                Object t[] = null;
                FileInputStream fis = null;
                try {
                    fis = IOUtils.getFIS(fC);
                    DataInputStream amdFIS = new DataInputStream(fis);
                    // t stays null if opening or reading throws, and the stream is closed in the
                    // finally block either way.
                    t = Record.readRecordMDOnly(amdFIS);
                } catch (IOException e) {
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // Only a four-element result is used, cast as name, date, latitude and longitude
                // in that order; otherwise the entry is still added below with only its file path
                // set.
                if (t != null && t.length == 4) {
                    String name = (String) t[0];
                    Date dt = (Date) t[1];
                    audilerec.name = name;
                    audilerec.subLine = sdf.format(dt);

                        // projections 2, 3 and 4 are shown as UTM-style coordinates
                        if (proj == 2 ||
                                proj == 3 ||
                                proj == 4) {
                            // A temporary Record holds just the coordinates so that its projection
                            // can be computed for display; it is not saved anywhere.
                            Record temprec = new Record((double) t[2], (double) t[3]);
                            temprec.updateProjectionInfo(proj);
                            UTMProjection prjF = temprec.getProjection();
                            if (proj == 4){
                                // %n starts a new line, so the subline becomes the date followed
                                // by the projection's own text.
                                audilerec.subLine = String.format(audilerec.subLine+"%n"+prjF.toString());
                            } else {

                                String zoneS = "Z:"+prjF.getZone();
                                String eS = prjF.getE();
                                String nS = prjF.getN();

                                // Gives four lines: the date, the zone prefixed with Z:, then the
                                // getE and getN strings.
                                audilerec.subLine = String.format(audilerec.subLine+"%n"+zoneS+"%n"+eS+"%n"+nS);
                            }
                        } else {
                            String lt = fm.lat2p((Double) t[2], false, false);
                            String ln = fm.lon2p((Double) t[3], false, false);
                            // Gives three lines: the date, then the latitude and longitude text
                            // from Formatter.
                            audilerec.subLine = String.format(audilerec.subLine+"%n"+lt+"%n"+ln);
                        }
                }
                audilerec.fPath = listRecords[i];
                audileRecords.add(audilerec);
            }

        }

        return audileRecords;
    }


    public static interface FileLoaderDataProvider {
        public File[] loadData(IOUtils ios);
    }
}
