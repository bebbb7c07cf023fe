/*
 * Holds the extra per-stroke values (power, calories, projected work time and distance), which
 * RecordROWStroke.add pairs with a stroke by elapsed time. It decodes a 15-byte payload and
 * round-trips through write08 and the stream constructor and through asJson and the JSON
 * constructor; each reader must match its writer's order or keys. It writes no CSV of its own,
 * because the owning stroke appends these values. toAddonString supplies the text the stroke
 * embeds in its own toString.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWStrokeAddon extends RecordBaseROW {

    /**
     * Must equal the owning stroke's elapsedTime exactly for RecordROWStroke.add to accept this
     * record.
     */
    float elapsedTime;
    public int strokePower;
    int strokeCalories;
    int strokeCount;
    int projectedWorkTime;
    int projectedWorkDistance;

    @Override
    public void write08(DataOutputStream out) throws IOException {
        // This record holds no nested record, so no presence flag follows the six values, unlike
        // the stroke's layout.
        write08Head(out);
        out.writeFloat(elapsedTime);
        out.writeInt(strokePower);
        out.writeInt(strokeCalories);
        out.writeInt(strokeCount);
        out.writeInt(projectedWorkTime);
        out.writeInt(projectedWorkDistance);
    }

    /**
     * A short stream throws an unchecked exception, so a partly read record is never returned.
     */
    public RecordROWStrokeAddon(long timeStamp, DataInputStream in) {
        super(4, timeStamp);
        try {
            elapsedTime = in.readFloat();
            strokePower = in.readInt();
            strokeCalories = in.readInt();
            strokeCount = in.readInt();
            projectedWorkTime = in.readInt();
            projectedWorkDistance = in.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called only by clone(), which copies every field.
     */
    private RecordROWStrokeAddon(long timeStamp) {
        super(4, timeStamp);
    }

    public RecordROWStrokeAddon(long timeStamp, byte[] bytes) {
        super(4, timeStamp);
        inflateBTGattData(bytes);
    }

    @Override
    public RecordROWStrokeAddon clone() {
        RecordROWStrokeAddon strkAdtnnlOut = new RecordROWStrokeAddon(tStamp);
        strkAdtnnlOut.elapsedTime = elapsedTime;
        strkAdtnnlOut.strokePower = strokePower;
        strkAdtnnlOut.strokeCalories = strokeCalories;
        strkAdtnnlOut.strokeCount = strokeCount;
        strkAdtnnlOut.projectedWorkTime = projectedWorkTime;
        strkAdtnnlOut.projectedWorkDistance = projectedWorkDistance;
        return strkAdtnnlOut;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
    }

    @Override
    public String asJson(long lastTimeStamp)   {
        return getJsonHead(lastTimeStamp) +
                "\"time\":" + elapsedTime + "," +
                "\"power\":" + strokePower + "," +
                "\"cal\":" + strokeCalories + "," +
                "\"count\":" + strokeCount + "," +
                "\"projWorkTime\":" + projectedWorkTime + "," +
                "\"projWorkDist\":" + projectedWorkDistance + "}";
    }

    public RecordROWStrokeAddon(long newTStamp, JSONObject rowJson) {
        super(4, newTStamp);
        try {
            elapsedTime = (float) rowJson.getDouble("time");
            strokePower = rowJson.getInt("power");
            strokeCalories = rowJson.getInt("cal");
            strokeCount = rowJson.getInt("count");
            projectedWorkTime = rowJson.getInt("projWorkTime");
            projectedWorkDistance = rowJson.getInt("projWorkDist");
        }
        catch (JSONException je) {}
    }

    private void inflateBTGattData(byte[] data) {
        // Any length other than 15 leaves all fields at 0. Only elapsedTime is scaled, so a raw
        // 12345 becomes 123.45; the other values are stored as raw unsigned integers.
        if (data.length == 15) {
            elapsedTime = (float) unsignedBytesToInt(data[0], data[1], data[2]) / 100f;
            strokePower = unsignedBytesToInt(data[3], data[4]);
            strokeCalories = unsignedBytesToInt(data[5], data[6]);
            strokeCount = unsignedBytesToInt(data[7], data[8]);
            projectedWorkTime = unsignedBytesToInt(data[9], data[10], data[11]);
            projectedWorkDistance = unsignedBytesToInt(data[12], data[13], data[14]);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StrokeAddon " + strokeCount);
        sb.append(" [ToT: " + elapsedTime + "sec " + toAddonString() + "]");
        return sb.toString();
    }

    /**
     * Kept apart from toString so the stroke can embed these values without the StrokeAddon
     * prefix, count and time.
     */
    public String toAddonString() {
        StringBuffer sb = new StringBuffer();
        sb.append("sPow:" + strokePower + "watt sCals:" + strokeCalories + "cal/hr " +
                "projWorkT:" + projectedWorkTime + "sec " +
                "projWorkD:" + projectedWorkDistance + "m");
        return sb.toString();
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW row) {
        if (row instanceof RecordROWStrokeAddon) {
            RecordROWStrokeAddon other = (RecordROWStrokeAddon) row;
        }
        return false;
    }
}
