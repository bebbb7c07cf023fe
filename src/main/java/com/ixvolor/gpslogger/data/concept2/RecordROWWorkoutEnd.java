/*
 * Holds the summary of a finished rowing workout (date, time, totals, heart-rate figures, drag
 * factor, type and pace) with an optional RecordROWWorkoutEndAddon. Like the stroke record, it
 * decodes a 20-byte payload and round-trips through write08 and the stream constructor, using a
 * presence flag for the addon. It also round-trips through asJson and the JSON constructor, with
 * the addon nested under "addon". add() pairs an addon by matching date and time, and equals
 * combines the timestamp with dataIsTheSame. It writes no CSV line.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWWorkoutEnd extends RecordBaseROW {

    /**
     * Raw two-byte unsigned values from the payload, stored undecoded. date and time are also the
     * values add() matches on.
     */
    int date;
    int time;
    public float elapsedTime;
    public float distance;
    int avgStrokeRate;
    int endHr;
    int avgHr;
    int minHr;
    int maxHr;
    int avgDragFactor;
    /**
     * The decoder turns a reported 0 into -1.
     */
    int recoveryHr;
    int workoutType;
    float avgPace;

    RecordROWWorkoutEndAddon addonData; // attached later via add()

    @Override
    public void write08(DataOutputStream out) throws IOException {
        // Order must match the stream constructor exactly. The final boolean tells the reader
        // whether a nested addon record follows.
        write08Head(out);
        out.writeInt(date);
        out.writeInt(time);
        out.writeFloat(elapsedTime);
        out.writeFloat(distance);
        out.writeInt(avgStrokeRate);
        out.writeInt(endHr);
        out.writeInt(avgHr);
        out.writeInt(minHr);
        out.writeInt(maxHr);
        out.writeInt(avgDragFactor);
        out.writeInt(recoveryHr);
        out.writeInt(workoutType);
        out.writeFloat(avgPace);
        if (addonData != null)  {
            out.writeBoolean(true);
            addonData.write08(out);
        }
        else    {
            out.writeBoolean(false);
        }
    }

    /**
     * A short stream throws an unchecked exception, so a partly read record is never returned.
     */
    public RecordROWWorkoutEnd(long timeStamp, DataInputStream in) {
        super(8, timeStamp);
        try {
            date = in.readInt();
            time = in.readInt();
            elapsedTime = in.readFloat();
            distance = in.readFloat();
            avgStrokeRate = in.readInt();
            endHr = in.readInt();
            avgHr = in.readInt();
            minHr = in.readInt();
            maxHr = in.readInt();
            avgDragFactor = in.readInt();
            recoveryHr = in.readInt();
            workoutType = in.readInt();
            avgPace = in.readFloat();
            // Mirrors the presence flag from write08. A nested record of another type makes the
            // cast throw ClassCastException.
            if (in.readBoolean()) {
                in.readInt();   // skip the record head
                addonData = (RecordROWWorkoutEndAddon) readF08(in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called only by clone(), which sets every field.
     */
    private RecordROWWorkoutEnd(long timeStamp) {
        super(8, timeStamp);
    }

    public RecordROWWorkoutEnd(long timeStamp, byte[] bytes) {
        super(8, timeStamp);
        inflateBTGattData(bytes);
    }

    @Override
    public RecordROWWorkoutEnd clone() {
        // Deep-copies the addon so the clone never shares one with the original.
        RecordROWWorkoutEnd workOutEndOut = new RecordROWWorkoutEnd(tStamp);
        workOutEndOut.date = date;
        workOutEndOut.time = time;
        workOutEndOut.elapsedTime = elapsedTime;
        workOutEndOut.distance = distance;
        workOutEndOut.avgStrokeRate = avgStrokeRate;
        workOutEndOut.endHr = endHr;
        workOutEndOut.avgHr = avgHr;
        workOutEndOut.minHr = minHr;
        workOutEndOut.maxHr = maxHr;
        workOutEndOut.avgDragFactor = avgDragFactor;
        workOutEndOut.recoveryHr = recoveryHr;
        workOutEndOut.workoutType = workoutType;
        workOutEndOut.avgPace = avgPace;
        if (addonData != null)
            workOutEndOut.addonData = addonData.clone();
        return workOutEndOut;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {

    }

    @Override
    public String asJson(long lastTimeStamp)   {
        // Keys must match the JSON constructor. Date and time go out as woDate and woTime because
        // the key "time" carries the elapsed time.
        return getJsonHead(lastTimeStamp) +
                getAddonJson(lastTimeStamp, "addon", addonData) +
                "\"woDate\":" + date + "," +
                "\"woTime\":" + time + "," +
                "\"time\":" + elapsedTime + "," +
                "\"dist\":" + distance + "," +
                "\"avgStrokeRate\":" + avgStrokeRate + "," +
                "\"endHr\":" + endHr + "," +
                "\"avgHr\":" + avgHr + "," +
                "\"minHr\":" + minHr + "," +
                "\"maxHr\":" + maxHr + "," +
                "\"avgDragFac\":" + avgDragFactor + "," +
                "\"recoveryHr\":" + recoveryHr + "," +
                "\"woType\":" + workoutType + "," +
                "\"avgPace\":" + avgPace + "}";
    }

    public RecordROWWorkoutEnd(long newTStamp, JSONObject rowJson) {
        super(8, newTStamp);
        try {
            // The addon is parsed from the "row" object under "addon" and is given this record's
            // new timestamp.
            if (rowJson.has("addon"))
                addonData = (RecordROWWorkoutEndAddon)
                        RecordROWFactory.fromJson(rowJson.getJSONObject("addon").getJSONObject("row"), newTStamp);
            date = rowJson.getInt("woDate");
            time = rowJson.getInt("woTime");
            elapsedTime = (float) rowJson.getDouble("time");
            distance = (float) rowJson.getDouble("dist");
            avgStrokeRate = rowJson.getInt("avgStrokeRate");
            endHr = rowJson.getInt("endHr");
            avgHr = rowJson.getInt("avgHr");
            minHr = rowJson.getInt("minHr");
            maxHr = rowJson.getInt("maxHr");
            avgDragFactor = rowJson.getInt("avgDragFac");
            recoveryHr = rowJson.getInt("recoveryHr");
            workoutType = rowJson.getInt("woType");
            avgPace = (float) rowJson.getDouble("avgPace");
        }
        catch (JSONException je) {}
    }

    private void inflateBTGattData(byte[] data) {
        // Any length other than 20 leaves every field 0. Elapsed time is divided by 100, and
        // distance and pace by 10. A raw time of 18000 becomes 180.0, a raw distance of 20000
        // becomes 2000.0, and a raw pace of 1055 becomes 105.5. The one-byte values are stored
        // unscaled.
        if (data.length == 20) {
            date = unsignedBytesToInt(data[0], data[1]);
            time = unsignedBytesToInt(data[2], data[3]);
            elapsedTime = (float) unsignedBytesToInt(data[4], data[5], data[6]) / 100f;
            distance = (float) unsignedBytesToInt(data[7], data[8], data[9]) / 10f;
            avgStrokeRate = unsignedByteToInt(data[10]);
            endHr = unsignedByteToInt(data[11]);
            avgHr = unsignedByteToInt(data[12]);
            minHr = unsignedByteToInt(data[13]);
            maxHr = unsignedByteToInt(data[14]);
            avgDragFactor = unsignedByteToInt(data[15]);
            recoveryHr = unsignedByteToInt(data[16]);
            if (recoveryHr == 0)
                recoveryHr = -1;
            workoutType = unsignedByteToInt(data[17]);
            avgPace = (float) unsignedBytesToInt(data[18], data[19]) / 10f;
        }
    }

    /**
     * Attaches a copy only if the addon's date and time equal this record's and its timestamp is
     * less than 300 ahead. With tStamp 5000, an addon at 5299 matches and one at 5300 does not.
     * The difference is signed, so an addon stamped earlier also passes.
     */
    public boolean add(RecordROWWorkoutEndAddon addtnlData) {
        if (addtnlData != null && addtnlData.date == date &&
                addtnlData.time == time &&
                addtnlData.tStamp - tStamp < 300) { // max timestamp difference to still match
            addonData = addtnlData.clone();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Only the label and the addon's own toString appear, so without an addon the result is
        // the bare label.
        StringBuffer sb = new StringBuffer();
        sb.append("WorkoutEND ");

        if (addonData != null) {
            sb.append(" [");
            sb.append(addonData.toString()); // use verbose rendering
            sb.append("]");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RecordROWWorkoutEnd) {
            RecordROWWorkoutEnd other = (RecordROWWorkoutEnd) o;
            if (other.tStamp == tStamp && dataIsTheSame(other))
                return true;
        }
        return false;
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW row) {
        if (row instanceof RecordROWWorkoutEnd) {
            RecordROWWorkoutEnd other = (RecordROWWorkoutEnd) row;
            if (other.elapsedTime == elapsedTime &&
                    other.distance == distance &&
                    other.avgStrokeRate == avgStrokeRate &&
                    other.endHr == endHr &&
                    other.avgHr == avgHr &&
                    other.minHr == minHr &&
                    other.maxHr == maxHr &&
                    other.recoveryHr == recoveryHr &&
                    other.avgDragFactor == avgDragFactor &&
                    other.avgPace == avgPace)
                return true;
        }
        return false;
    }
}
