/*
 * Exports a path's location records as CSV with one line per record, or, when onlyNamed is set,
 * only the records that have a non-empty name. The header has fixed columns for timestamp, remark,
 * position, accuracy, elevation, speed in the localizer's unit and heading. These are followed by
 * optional Pressure, HR, Cadence, Power, Gear and UUID columns, which appear only when the path
 * reports such data. For each written record, one RecordCollection is refilled with the sensor
 * records at its timestamp, and the optional cells are read from it in header order. The worker
 * bounds progress by getCount and can cancel the export.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordCollection;
import com.ixvolor.gpslogger.data.RecordGEAR;
import com.ixvolor.gpslogger.data.RecordPOW;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;

import java.io.OutputStream;
import java.util.Iterator;

public class CsvPathExporter {

    // export a line per _GPSREC if false, otherwise only entries that have a name are exported

    boolean onlyNamed = false;

    public CsvPathExporter(boolean namedOnly)
    {
        super();
        // Set once here; export checks it for every record to decide whether unnamed records are
        // skipped.
        onlyNamed = namedOnly;
    }

    public ExportWriter export(final Path path, final PathManagerActivity.AbstractExportWorker worker,OutputStream secondoutstream)
    {
        ExportWriter outwriter = new ExportWriter(secondoutstream);
        Localizer localizer = Preferences.getInstance().getLocalizer();

        if(worker != null)
            worker.setMax(path.getCount());

        boolean hasHRCount = false;
        boolean hasCADCount = false;
        boolean hasPOWCount = false;
        boolean hasPSICount = false;
        boolean hasGEARCount = false;
        boolean hasBTLEUUIDCount = false;

        // These flags decide both which header columns exist and which cells each line gets, so
        // the header and the rows keep the same column order.
        hasHRCount = path.hasHRCount();
        hasCADCount = path.hasCADCount();
        hasPOWCount = path.hasPOWCount();
        hasPSICount = path.hasPSICount();
        path.hasTemperatureCount();
        path.hasROWCount();
        hasGEARCount = path.hasGEARCount();
        hasBTLEUUIDCount = path.hasBTLEUUIDCount();


        outwriter.append('"');
        outwriter.append("UTC-Timestamp");
        outwriter.append("\",\"");outwriter.append("Remark");
        outwriter.append("\",\"");outwriter.append("Longitude");
        outwriter.append("\",\"");outwriter.append("Latitude");
        outwriter.append("\",\"");outwriter.append("Accuracy");
        outwriter.append("\",\"");outwriter.append("Elevation");
        outwriter.append("\",\"");outwriter.append("Speed");
        // The unit label comes from the same localizer that converts each speed value below, so
        // the header matches the values.
        outwriter.append(" (");outwriter.append(localizer.getSpeedUnit());outwriter.append(")");
        outwriter.append("\",\"");outwriter.append("Heading");



        if(hasPSICount) {
            outwriter.append("\",\"");
            outwriter.append("Pressure");
        }
        if(hasHRCount) {
            outwriter.append("\",\"");
            outwriter.append("HR");
        }
        if(hasCADCount) {
            outwriter.append("\",\"");
            outwriter.append("Cadence");
        }
        if(hasPOWCount) {
            outwriter.append("\",\"");
            outwriter.append("Power");
        }
        if(hasGEARCount) {
            outwriter.append("\",\"");
            outwriter.append("Gear");
        }
        if(hasBTLEUUIDCount) {
            outwriter.append("\",\"");
            outwriter.append("UUID 0x Count");
        }
        outwriter.append("\"\n");

        // The first record is taken without a hasNext check, so the path must hold at least one
        // record.
        Iterator<Record> keys = path.getRecords();
        Record aRec = keys.next();
        boolean hasnext = true;
        int cnt = 0;
        // lastgears starts as RecordGEAR.nogearinfo and then holds the gears array of the last
        // printed gear record, so the first regular gear data that differs from it is printed.
        int[] lastgears = RecordGEAR.nogearinfo;
        RecordCollection reccollection = new RecordCollection();
        GearRatioHandler.GearRatio gearrecord = path.getGearboxInfo();
        while(hasnext) {
            // Progress is counted before the name filter, so skipped records count too, which
            // matches the getCount maximum. Cancelling ends the loop, and the writer is then
            // closed with only the lines written so far.
            if (worker != null) {
                if (worker.isCancled()) {
                    hasnext = false;
                    break;
                }
                worker.setProgress(cnt);
                cnt += 1;
            }

            if(onlyNamed) {
                String remark = aRec.getName();
                // A skip must fetch the next record itself, because continue bypasses the advance
                // at the end of the loop.
                if (remark == null || remark.length() <= 0) {
                    // no remark given and onlyNamed is wanted, so skip
                    if(keys.hasNext())
                        aRec = keys.next();
                    else
                        hasnext = false;
                    continue;
                }
            }

            // The shared collection is refilled only when some sensor column exists; otherwise it
            // is never read.
            if(hasHRCount || hasCADCount || hasPOWCount || hasGEARCount || hasPSICount || hasBTLEUUIDCount) { // find the associated sensor records
                path.fillRecordCollectionAtTs(reccollection, aRec.tStamp);
            }


            outwriter.append('\"');
            outwriter.append(Exporter.timestampDateInUTC(aRec.getTimestamp()));
            outwriter.append("\",\"");
            String remark2 = aRec.getName();
            // Remark
            if (remark2 != null && remark2.length() > 0) {
                outwriter.append(remark2);
            }
            // Location
            outwriter.append("\",\"");outwriter.append(Exporter.asSimpleStringVal(aRec.getLongitude()));
            outwriter.append("\",\"");outwriter.append(Exporter.asSimpleStringVal(aRec.getLatitude()));
            outwriter.append("\",\"");outwriter.append(aRec.getAccuracy());
            // Elevation
            outwriter.append("\",\"");
            outwriter.append(aRec.getAlt());
            // Speed
            outwriter.append("\",\"");
            // Speed is converted and rounded by the localizer; in metric, 1.2 m/s is written as
            // 4.3.
            outwriter.append(localizer.getSpeedRawValue(aRec.getSpeed()));
            // heading
            outwriter.append("\",\"");
            outwriter.append(aRec.getHeading());
            if(hasPSICount)
            {
                outwriter.append("\",\"");
                outwriter.append(reccollection.aRecPSI.psi);
            }
            if(hasHRCount)
            {
                outwriter.append("\",\"");
                outwriter.append(reccollection.aRecHR.hr);
            }
            if(hasCADCount)
            {
                outwriter.append("\",\"");
                outwriter.append(reccollection.aRecCAD.cad);
            }
            if(hasPOWCount)
            {
                outwriter.append("\",\"");
                // The power cell holds the average computed by calcAvgValue over all power records
                // gathered for this timestamp.
                outwriter.append(RecordPOW.calcAvgValue(reccollection.aRecPOWs));
            }
            if(hasGEARCount)
            {
                outwriter.append("\",\"");
                RecordGEAR gear = reccollection.aRecGEAR;
                if (gear != null) {
                    if(gear.gears[0] != -1) // is regular data in a fit ?
                    {
                        // A gear cell is filled only when the front or rear index has changed
                        // since the last printed gear; otherwise the cell stays empty. For
                        // example, after R:2 F:1, a record at rear 3 and front 1 is printed, and a
                        // following record still at 3 and 1 gets an empty cell.
                        if(lastgears[0] != gear.gears[0] || lastgears[1] != gear.gears[1]) {
                            EventMesg event = new EventMesg();
                            if (lastgears[0] != gear.gears[0]) {
                                event.setEvent(Event.FRONT_GEAR_CHANGE);
                            } else {
                                event.setEvent(Event.REAR_GEAR_CHANGE);
                            }
                            outwriter.append("R:");
                            outwriter.append((short) gear.gears[1]);
                            outwriter.append("|");
                            // Gear indexes are one-based, so rear index 3 reads entry 2 of the
                            // rear table from getGearboxInfo.
                            outwriter.append((short) gearrecord.rearGear.gears[gear.gears[1]-1]);
                            outwriter.append("|F:");
                            outwriter.append((short) gear.gears[0]);
                            outwriter.append("|");
                            outwriter.append((short) gearrecord.frontGear.gears[gear.gears[0]-1]);
                            lastgears = gear.gears;
                        }
                    }
                }
            }
            if(hasBTLEUUIDCount)
            {
                outwriter.append("\",\"");
                outwriter.append(Integer.toString(reccollection.aRecBTLEUUID.totalNumOfCurrentActiveBeacons));
            }

            // Each line ends by closing its last quoted cell, whichever optional columns were
            // written.
            outwriter.append("\"\n");

            // Moves to the next record, or ends the loop after the last one.
            if(keys.hasNext())
                aRec = keys.next();
            else
                hasnext = false;
        }
        outwriter.close();
        return outwriter;
    }

}
