/*
 * Copies the display metadata of a recorded path into plain fields: file name and location, id,
 * title, note, point count, date, total distance and time, and the import and turn-info flags. It
 * also keeps a preview image. genSubline turns these fields into a multi-line summary for lists,
 * using date and number formatters shared as statics.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.dimension.Localizer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathStub {
    public String fname;
    public String fPath;
    public String uuid;
    public String title;
    public int count;
    /**
     * Stays -1 for stubs built with the no-argument constructor until a caller sets it.
     */
    public long fdate=-1;
    public String note;
    public byte[] image;
    public double tdistance;
    public long ttime;
    public boolean turnInfo;
    public boolean imported;

    private static DateFormat sdf = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
    /**
     * Fetched once when the class loads, so Preferences must be able to supply a Localizer before
     * PathStub is first used.
     */
    private static Localizer loc = Preferences.getInstance().getLocalizer();
    private static Formatter fmt = Formatter.getInstance();

    public PathStub(Path p, byte[] img){
        image=img;
        fname=p.getFileOnDeviceStorage().getName();
        fPath=p.getFileOnDeviceStorage().toString();
        uuid=p.getUUID();
        title=p.getName();
        // A null note leaves the field null, which genSubline reads as having no note.
        if (p.getNote()!=null)note=p.getNote();
        count=p.getCount();;
        fdate=p.getDate().getTime();
        tdistance=p.getTotalDistance();
        ttime=p.getTotalTime();
        imported=p.isImported();
        turnInfo=p.hasTurnByTurnNavInfo();

    }
    public PathStub(){}

    public String genSubline(Context cxt){

        String subline=null;
        try {
            String date=cxt.getString(R.string.pm_FileDetailsDate,sdf.format(new Date(fdate)));
            // When total time plus one equals the point count (for example 4 and 5), only the
            // distance is shown; otherwise the formatted duration follows after " / ".
            if (ttime+1==count)
                subline=cxt.getString(R.string.pm_FileDetailsDistance,loc.distance2p(tdistance));
            else
                subline=cxt.getString(R.string.pm_FileDetailsDistance,loc.distance2p(tdistance)) + " / " + cxt.getString(R.string.pm_FileDetailsTime,fmt.duration2p(ttime));

            // Third line: an imported path shows the turn-info mark if it has turn info, otherwise
            // the imported mark, and the note mark is appended when a note exists. A non-imported
            // path gets only the note mark, or no third line. String.format turns each %n into the
            // platform line separator.
            if (imported) {
                if (turnInfo) {
                    if (note != null)
                        return String.format(date + "%n" + subline + "%n" + cxt.getString(R.string.pm_FileDetailHasTurnInfo) + " / " + cxt.getString(R.string.pm_FileDetailHasNote));
                    else
                        return String.format(date + "%n" + subline + "%n" + cxt.getString(R.string.pm_FileDetailHasTurnInfo));
                } else {
                    if (note != null)
                        return String.format(date + "%n" + subline + "%n" + cxt.getString(R.string.pm_FileDetailIsImported) + " / " + cxt.getString(R.string.pm_FileDetailHasNote));
                    else
                        return String.format(date + "%n" + subline + "%n" + cxt.getString(R.string.pm_FileDetailIsImported));
                }
            }
            else {
                if (note != null)
                    return String.format(date + "%n" + subline + "%n" + cxt.getString(R.string.pm_FileDetailHasNote));
                else
                    return String.format(date + "%n" + subline);
            }


        }
        catch (Exception ex){
            // Any failure, including a format error from a % inside the joined strings, falls back
            // to the distance line if it was built, else to a fixed text.
            if (subline!=null)
                return subline;
            else
                return "UNKNOWN";
        }

    }
}
