/*
 * Writes a path's Bluetooth LE UUID records as CSV text: one header row, then one row per record
 * with its UTC time, the GPS fix nearest in time, the active beacon count, the beacon address and
 * the beacon type. Every field is wrapped in double quotes and fields are joined by "\",\"", so
 * each row starts with a quote and ends with a quote and a newline. When a progress callback is
 * given, it is sized to the record store, advanced once per row and polled for cancellation. The
 * writer is closed at the end, even after a cancel, and closing it also closes the given stream.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.dimension.Localizer;

import java.io.OutputStream;
import java.util.Iterator;

public class CsvUuidPathExporter {
    public ExportWriter export(Path p, PathManagerActivity.AbstractExportWorker progressCallback, OutputStream out) {
        ExportWriter writer = new ExportWriter(out);
        Preferences pref = Preferences.getInstance();
        Localizer loc = pref.getLocalizer();
        // Set Progress state
        if (progressCallback != null) progressCallback.setMax(p.mapBTLEUUID.getIStoreSize());

        writer.append('\"');
        writer.append("UTC-Timestamp");
        writer.append("\",\"");
        writer.append("Remark");
        writer.append("\",\"");
        writer.append("Longitude");
        writer.append("\",\"");
        writer.append("Latitude");
        writer.append("\",\"");
        writer.append("Accuracy");
        writer.append("\",\"");
        writer.append("Elevation");
        writer.append("\",\"");
        // The speed header carries the unit from the localizer, so it matches the values that
        // getSpeedRawValue writes into this column below.
        writer.append("Speed (");
        writer.append(loc.getSpeedUnit());
        writer.append(")\",\"");
        writer.append("Heading");
        writer.append("\",\"");
        writer.append("UUID 0x Count");
        writer.append("\",\"");
        writer.append("BTLE-Addr");
        writer.append("\",\"");
        writer.append("BTLE-Type (0=ENF, 1=SCF)");
        writer.append("\"\n");

        // local var for the loop
        Iterator<RecordBtLeUUID> iterator = p.mapBTLEUUID.iterator();
        RecordBtLeUUID recordBtLeUUID = iterator.next();
        boolean hasMore = true;
        int count = 0;

        // The loop writes a row for the current record before fetching the next one, and hasMore
        // turns false only after the last record's row is written.
        while (hasMore) {
            if (progressCallback != null) {
                // count only advances when a callback exists. A cancel stops before the current
                // row, so the file holds only the rows already written and is still closed below.
                if (progressCallback.isCancled()) break;
                progressCallback.setProgress(count++);
            }

            writer.append('\"');
            writer.append(Exporter.timestampDateInUTC(recordBtLeUUID.getTimestamp()));
            writer.append("\",\"");
            // A record without its own location takes the GPS fix nearest to its timestamp and
            // keeps it on the record, so a later export reuses that fix.
            if (recordBtLeUUID.location == null) {
                recordBtLeUUID.location = p.mapGPS.getNearestValue(recordBtLeUUID.tStamp);
            }
            // With no fix at all, seven empty fields keep the columns aligned: remark, longitude,
            // latitude, accuracy, elevation, speed and heading each end in one separator.
            if (recordBtLeUUID.location == null) {
                writer.append("\",\"");
                writer.append("\",\"");
                writer.append("\",\"");
                writer.append("\",\"");
                writer.append("\",\"");
                writer.append("\",\"");
                writer.append("\",\"");
            } else {
                String name = recordBtLeUUID.location.getName();
                // A null or empty name leaves the remark field empty.
                if (name != null && name.length() > 0) writer.append(name);
                writer.append("\",\"");
                writer.append(Exporter.asSimpleStringVal(recordBtLeUUID.location.getLongitude()));
                writer.append("\",\"");
                writer.append(Exporter.asSimpleStringVal(recordBtLeUUID.location.getLatitude()));
                writer.append("\",\"");
                writer.append(recordBtLeUUID.location.getAccuracy());
                writer.append("\",\"");
                writer.append(recordBtLeUUID.location.getAlt());
                writer.append("\",\"");
                writer.append(loc.getSpeedRawValue(recordBtLeUUID.location.getSpeed()));
                writer.append("\",\"");
                writer.append(recordBtLeUUID.location.getHeading());
                writer.append("\",\"");
            }
            writer.append(Integer.toString(recordBtLeUUID.totalNumOfCurrentActiveBeacons));
            writer.append("\",\"");
            // The NO-BEACON marker is written as "-" in the address column.
            if (!recordBtLeUUID.addr.equals("NO-BEACON")) writer.append(recordBtLeUUID.addr);
            else writer.append("-");
            writer.append("\",\"");
            writer.append(recordBtLeUUID.uuidType);
            writer.append("\"\n");
            if (iterator.hasNext())
                recordBtLeUUID = iterator.next();
            else {
                hasMore = false;
            }
        }
        writer.close();
        return writer;
    }
}
