/*
 * Holds the addon II part of a rowing status sample (interval count, power, calories and last
 * split values) and converts it between the 20-byte GATT payload, a binary stream and JSON. A
 * status record attaches it through add2 when the elapsed times match and writes its values into
 * its own CSV line, so this class's CSV method writes nothing. write08 and the stream constructor
 * must list fields in the same order, and asJson and the JSON constructor must use the same keys.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Addon II]
 */


public class RecordROWStatusAddon2 extends RecordBaseROW {

    /**
     * Seconds, scaled from 0.01 s counts. add2 compares elapsedTime exactly with the parent's.
     */
    float elapsedTime,
        intervalAvgPace,
        lastSplitTime;

    /**
     * Whole values taken straight from the payload with no scaling. lastSplitDistance is in
     * metres, and power is in watts as toString labels it.
     */
    int intervalCount,
        avgPower,
        totalCalories,
        intervalAvgPower,
        intervalAvgCalories,
        lastSplitDistance;

    /**
     * Reads fields in the same order and width as write08. An IOException is rethrown unchecked,
     * so a partly read record is never returned.
     */
    public RecordROWStatusAddon2(long timeStamp, DataInputStream dataStream) {
        super(2, timeStamp);
        try {
            elapsedTime = dataStream.readFloat();
            intervalCount = dataStream.readInt();
            avgPower = dataStream.readInt();
            totalCalories = dataStream.readInt();
            intervalAvgPace = dataStream.readFloat();
            intervalAvgPower = dataStream.readInt();
            intervalAvgCalories = dataStream.readInt();
            lastSplitTime = dataStream.readFloat();
            lastSplitDistance = dataStream.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write08(DataOutputStream dos) throws IOException {
        write08Head(dos);
        // The order here is the contract with the stream constructor. A change to one needs the
        // same change to the other, or every later field is misread.
        dos.writeFloat(elapsedTime);
        dos.writeInt(intervalCount);
        dos.writeInt(avgPower);
        dos.writeInt(totalCalories);
        dos.writeFloat(intervalAvgPace);
        dos.writeInt(intervalAvgPower);
        dos.writeInt(intervalAvgCalories);
        dos.writeFloat(lastSplitTime);
        dos.writeInt(lastSplitDistance);
    }

    /**
     * Called only by clone, which then copies every field itself.
     */
    private RecordROWStatusAddon2(long timeStamp) {
        super(2, timeStamp);
    }

    public RecordROWStatusAddon2(long timeStamp, byte[] data) {
        super(2, timeStamp);
        inflateBTGattData(data);
    }

    @Override
    public RecordROWStatusAddon2 clone() {
        RecordROWStatusAddon2 cloneStatus = new RecordROWStatusAddon2(this.tStamp);
        cloneStatus.elapsedTime = this.elapsedTime;
        cloneStatus.intervalCount = this.intervalCount;
        cloneStatus.avgPower = this.avgPower;
        cloneStatus.totalCalories = this.totalCalories;
        cloneStatus.intervalAvgPace = this.intervalAvgPace;
        cloneStatus.intervalAvgPower = this.intervalAvgPower;
        cloneStatus.intervalAvgCalories = this.intervalAvgCalories;
        cloneStatus.lastSplitTime = this.lastSplitTime;
        cloneStatus.lastSplitDistance = this.lastSplitDistance;
        return cloneStatus;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
    }

    @Override
    public String asJson(long lastTstamp) {
        StringBuilder sb = new StringBuilder(getJsonHead(lastTstamp));
        sb.append("\"time\":").append(elapsedTime);
        // The key is "intNum", and the JSON constructor reads the same key back into
        // intervalCount.
        sb.append(",\"intNum\":").append(intervalCount);
        sb.append(",\"avgPow\":").append(avgPower);
        sb.append(",\"totCals\":").append(totalCalories);
        sb.append(",\"intAvgPace\":").append(intervalAvgPace);
        sb.append(",\"intAvgPow\":").append(intervalAvgPower);
        sb.append(",\"intAvgCals\":").append(intervalAvgCalories);
        sb.append(",\"lastSplitTime\":").append(lastSplitTime);
        sb.append(",\"lastSplitDist\":").append(lastSplitDistance);
        sb.append("}");
        return sb.toString();
    }

    public RecordROWStatusAddon2(long timestamp, JSONObject inpObj) {
        super(2, timestamp);
        // A missing or non-numeric key throws JSONException, which the empty catch absorbs. Fields
        // after the failing key stay zero.
        try {
            elapsedTime = (float) inpObj.getDouble("time");
            intervalCount= inpObj.getInt("intNum");
            avgPower = inpObj.getInt("avgPow");
            totalCalories = inpObj.getInt("totCals");
            intervalAvgPace = (float) inpObj.getDouble("intAvgPace");
            intervalAvgPower = inpObj.getInt("intAvgPow");
            intervalAvgCalories = inpObj.getInt("intAvgCals");
            lastSplitTime = (float) inpObj.getDouble("lastSplitTime");
            lastSplitDistance = inpObj.getInt("lastSplitDist");
        }  catch (JSONException e) {
        }
    }

    private void inflateBTGattData(byte[] data) {

        // 20 bytes is 3+1+2+2+2+2+2+3+3; any other length leaves every field zero.
        if (data.length != 20) {
            return;
        }
        // Example: a raw count of 6000 gives 60.0 s.
        elapsedTime = (float)unsignedBytesToInt(data[0], data[1], data[2]) / 100.0f; // Seconds
        intervalCount = unsignedByteToInt(data[3]);
        avgPower = unsignedBytesToInt(data[4], data[5]);
        totalCalories = unsignedBytesToInt(data[6], data[7]);
        // Example: a raw pace count of 10550 gives 105.5 s.
        intervalAvgPace =  (float)unsignedBytesToInt(data[8], data[9]) / 100.0f; // Seconds
        intervalAvgPower = unsignedBytesToInt(data[10], data[11]);
        intervalAvgCalories = unsignedBytesToInt(data[12], data[13]);
        lastSplitTime =  (float)unsignedBytesToInt(data[14], data[15], data[16]) / 100.0f; // Seconds
        // A three-byte value kept as whole metres, with no scaling.
        lastSplitDistance = unsignedBytesToInt(data[17], data[18], data[19]);
    }

    @Override
    public String toString() {
        // elapsedTime is not printed.
        return new StringBuffer("ADDON_II {")
                .append("avgPow:")
                .append(avgPower)
                .append("watt ToCals:")
                .append(totalCalories)
                .append(" I:")
                .append(intervalCount)
                .append(" I-avgPace:")
                .append(intervalAvgPace)
                .append("s/500m I:-avgPow:")
                .append(intervalAvgPower)
                .append("watt I-avgCals:")
                .append(intervalAvgCalories)
                .append("cals/HR lastSplitT:")
                .append(lastSplitTime)
                .append("s lastSplitD:")
                .append(lastSplitDistance)
                .append("m}")
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the same timestamp as well as the same data.
        if (obj instanceof RecordROWStatusAddon2) {
            RecordROWStatusAddon2 theToa = (RecordROWStatusAddon2)obj;
            if (theToa.tStamp == tStamp) {
                if (dataIsTheSame(theToa)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW fromRow) {
        if (fromRow instanceof RecordROWStatusAddon2) {
            RecordROWStatusAddon2 theStatus = (RecordROWStatusAddon2)fromRow;
            if (theStatus.elapsedTime == this.elapsedTime &&
                theStatus.avgPower == this.avgPower &&
                theStatus.intervalCount == this.intervalCount &&
                theStatus.totalCalories == this.totalCalories &&
                theStatus.intervalAvgPace == this.intervalAvgPace &&
                theStatus.intervalAvgPower == this.intervalAvgPower &&
                theStatus.intervalAvgCalories == this.intervalAvgCalories &&
                theStatus.lastSplitTime == this.lastSplitTime &&
                theStatus.lastSplitDistance == this.lastSplitDistance) {
                return true;
            }
        }
        return false;
    }
}
