/*
 * Exports the rowing data of a path as CSV. The output starts with one quoted description cell,
 * followed by four header rows, one for each row type (STATUS, STROKE, FC and SPLIT). Each header
 * row has the UTC timestamp in the first column and the type label in the second. Every event of
 * type 700 whose rowrectype is 0, 3, 5 or 6 then becomes one line: a timestamp cell written here,
 * followed by the columns the record writes through writeDataLineToCSV. When a worker is given, it
 * gets a maximum from getRowEventCount and a progress count of exported lines, and the writer is
 * closed before it is returned.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.RecordBaseROW;

import java.io.OutputStream;

public class CsvConcept2PathExporter {

    /**
     * Writes everything synchronously into an ExportWriter over secondoutstream; worker may be
     * null, in which case no progress is set.
     */
    public ExportWriter export(final Path path, final PathManagerActivity.AbstractExportWorker worker, OutputStream secondoutstream)
    {
        ExportWriter outwriter = new ExportWriter(secondoutstream);
        Preferences.getInstance().getLocalizer();

        if (worker != null)
            worker.setMax(path.getRowEventCount());

        // The explanation goes into a single quoted cell on its own line, so spreadsheets read it
        // as one value in the first column.
        outwriter.append('\"');
        final String line1 =
                "This CSV-File contains 4 different types of data-rows: STATUS|STOKE|FC(ForceCurve)|SPLIT - each row consist of different data, but all start with a UTC-Timestamp information and the second column is the data-type (one of STATUS,STOKE,FC or SPLIT) - Use the column filter function of your spreadsheet application";
        outwriter.append(line1);
        outwriter.append("\"\n");
        // Each header row is built as quoted cells joined by quote-comma-quote, opening with a
        // lone quote and ending with a quote plus a newline; data lines below use the same
        // framing.
        outwriter.append('"');
        outwriter.append("UTC-Timestamp");
        outwriter.append("\",\"");
        // The type label and its separator go out in one append here and in the SPLIT row, while
        // the STROKE and FC rows write them in two appends.
        outwriter.append("STATUS\",\"");
        outwriter.append("ElapsedTime");
        outwriter.append("\",\"");
        outwriter.append("Distance");
        outwriter.append("\",\"");
        outwriter.append("WorkoutType");
        outwriter.append("\",\"");
        outwriter.append("IntervalType");
        outwriter.append("\",\"");
        outwriter.append("WorkoutState");
        outwriter.append("\",\"");
        outwriter.append("RowingState");
        outwriter.append("\",\"");
        outwriter.append("StrokeState");
        outwriter.append("\",\"");
        outwriter.append("TotalWorkDistance");
        outwriter.append("\",\"");
        outwriter.append("WorkoutDuration");
        outwriter.append("\",\"");
        outwriter.append("WorkoutDurationType");
        outwriter.append("\",\"");
        outwriter.append("DragFactor");
        outwriter.append("\",\"");
        outwriter.append("Speed");
        outwriter.append("\",\"");
        outwriter.append("StrokeRate");
        outwriter.append("\",\"");
        outwriter.append("HR");
        outwriter.append("\",\"");
        outwriter.append("CurPace");
        outwriter.append("\",\"");
        outwriter.append("AvgPace");
        outwriter.append("\",\"");
        outwriter.append("RestDistance");
        outwriter.append("\",\"");
        outwriter.append("RestTime");
        outwriter.append("\",\"");
        outwriter.append("ErgMachineType");
        outwriter.append("\",\"");
        outwriter.append("IntervalCount");
        outwriter.append("\",\"");
        outwriter.append("AvgPower");
        outwriter.append("\",\"");
        outwriter.append("TotalCalories");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgPace");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgPower");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgCalories");
        outwriter.append("\",\"");
        outwriter.append("LastSplitTime");
        outwriter.append("\",\"");
        outwriter.append("LastSplitDistance");
        outwriter.append("\"\n");

        outwriter.append('"');
        outwriter.append("UTC-Timestamp");
        outwriter.append("\",\"");
        outwriter.append("STROKE");
        outwriter.append("\",\"");
        outwriter.append("ElapsedTime");
        outwriter.append("\",\"");
        outwriter.append("Distance");
        outwriter.append("\",\"");
        outwriter.append("StrokeCount");
        outwriter.append("\",\"");
        outwriter.append("DriveLength");
        outwriter.append("\",\"");
        outwriter.append("DriveTime");
        outwriter.append("\",\"");
        outwriter.append("StrokeRecoveryTime");
        outwriter.append("\",\"");
        outwriter.append("StrokeDistance");
        outwriter.append("\",\"");
        outwriter.append("PeakDriveForce");
        outwriter.append("\",\"");
        outwriter.append("AverageDriveForce");
        outwriter.append("\",\"");
        outwriter.append("WorkPerStroke");
        outwriter.append("\",\"");
        outwriter.append("StrokePower");
        outwriter.append("\",\"");
        outwriter.append("StrokeCalories");
        outwriter.append("\",\"");
        outwriter.append("ProjectedWorkTime");
        outwriter.append("\",\"");
        outwriter.append("ProjectedWorkDistance");
        outwriter.append("\"\n");

        outwriter.append('"');
        outwriter.append("UTC-Timestamp");
        outwriter.append("\",\"");
        outwriter.append("FC");
        outwriter.append("\",\"");
        outwriter.append("# Values");

        // Runs for i from 1 through 64, which adds the columns Value 1 to Value 64 after the #
        // Values column, 67 columns in all.
        for (int i = 1 ; i < 64 + 1; i++) {
            outwriter.append("\",\"");
            outwriter.append("Value " + i);
        }

        outwriter.append("\"\n");


        outwriter.append('"');
        outwriter.append("UTC-Timestamp");
        outwriter.append("\",\"");
        outwriter.append("SPLIT\",\"");
        outwriter.append("ElapsedTime");
        outwriter.append("\",\"");
        outwriter.append("Distance");
        outwriter.append("\",\"");
        outwriter.append("IntervalNumber");
        outwriter.append("\",\"");
        outwriter.append("IntervalTime");
        outwriter.append("\",\"");
        outwriter.append("IntervalDistance");
        outwriter.append("\",\"");
        outwriter.append("IntervalRestTime");
        outwriter.append("\",\"");
        outwriter.append("IntervalRestDistance");
        outwriter.append("\",\"");
        outwriter.append("IntervalType");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgStrokeRate");
        outwriter.append("\",\"");
        outwriter.append("IntervalWorkHR");
        outwriter.append("\",\"");
        outwriter.append("IntervalRestHR");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgPace");
        outwriter.append("\",\"");
        outwriter.append("IntervalTotalCalories");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgCalories");
        outwriter.append("\",\"");
        outwriter.append("IntervalSpeed");
        outwriter.append("\",\"");
        outwriter.append("IntervalPower");
        outwriter.append("\",\"");
        outwriter.append("IntervalAvgDragFactor");
        outwriter.append("\",\"");
        outwriter.append("ErgMachineType");
        outwriter.append("\"\n");

        // cnt counts only exported lines, so other event types and other row record types do not
        // advance the progress.
        int cnt = 0;
        for( BaseRec aRec : path.getAllEvents() ) {
            // 700: rowing event records
            if(aRec.getType() == 700) {
                // The cast depends on every type-700 event being a RecordBaseROW; any other class
                // would throw ClassCastException here.
                RecordBaseROW RecordROW = (RecordBaseROW) aRec;

                // only the row record types 0, 3, 5 and 6 are exported
                if( RecordROW.rowrectype == 0 ||
                    RecordROW.rowrectype == 3 ||
                    RecordROW.rowrectype == 5 ||
                    RecordROW.rowrectype == 6 )
                {
                    // The opening quote and the timestamp cell are written before the record adds
                    // its own cells, and the closing quote and newline are written after, so the
                    // record's output sits between them.
                    outwriter.append('\"');
                    outwriter.append(Exporter.timestampDateInUTC(RecordROW.tStamp));
                    outwriter.append("\",\"");
                    RecordROW.writeDataLineToCSV(outwriter);
                    outwriter.append("\"\n");
                    cnt += 1;
                    // After cancellation, progress is no longer set, but the loop keeps writing
                    // the remaining lines.
                    if (worker != null && !worker.isCancled())
                        worker.setProgress(cnt);
                }
            }
        }
        // The writer is closed here, so callers receive it already closed.
        outwriter.close();
        return outwriter;
    }
}
