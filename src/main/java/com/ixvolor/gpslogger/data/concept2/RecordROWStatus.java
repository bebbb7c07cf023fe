/*
 * Holds one rowing status sample and converts it between four forms: the 19-byte Bluetooth GATT
 * payload, a binary stream, JSON text and a CSV line. The two addon records are optional children.
 * The stream, JSON and clone paths carry them when present, and add1 and add2 attach them later
 * when their elapsed time matches this record's. Each reader must stay in step with its writer:
 * the stream constructor takes values by position from write08, and the JSON constructor takes
 * them by key from asJson.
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
 * Rowing status record. Data Fields:
 *
 * name								| bytes	|	type (unsigned)
 * ---------------------------------|-------|---------------------
 * Elapsed Time	[0.01s] (LE)		|	3	|	integer
 * Distance		[0.1m] (LE)			|	3	|	integer
 * Workout Type						|	1	|	variable
 * Interval Type					|	1	|	variable
 * Workout State					|	1	|	variable
 * Rowing State						|	1	|	variable
 * Stroke State						|	1	|	variable
 * Total Work Distance	[m] (LE)	|	3	|	integer
 * Workout Duration	[0.01s] (LE)	|	3	|	integer
 * Workout Duration Type			|	1	|	variable
 * Drag Factor						|	1	|	integer
 *
 * ** Addon I **
 *
 * Elapsed Time [0.01s] (LE)		|	3	|	integer
 * Speed [0.001m/s] (LE)			|	2	|	integer
 * Stroke Rate	[Strokes/min]		|	1	|	integer
 * Heart Rate [BPM]					|	1	|	integer
 * Current Pace [0.01s] (LE)		|	2	|	integer
 * Average Pace [0.01s] (LE)		|	2	|	integer
 * Rest Distance	[m] (LE)		|	2	|	integer
 * Rest Time		[0.01s] (LE)	|	3	|	integer
 * Erg Machine Type					|	1	|	variable
 *
 * ** Addon II **
 *
 * Elapsed Time [0.01s] (LE)		|	3	|	integer
 * Interval count					|	1	|	integer
 * Average Power [Watts] (LE)		|	2	|	integer
 * Total Calories [Cals] (LE)		|	2	|	integer
 * Interval Average Pace [0.01s]	|	2	|	integer
 * Interval Average Power (LE)		|	2	|	integer
 * Interval Average Calories		|	2	|	integer
 * Last Split (Interval) Time		|	3	|	integer
 * Last Split (Interval) Distance	|	3	|	integer
 */


public class RecordROWStatus extends RecordBaseROW {

    /**
     * Seconds and metres once decoded from the GATT payload. The stream and JSON forms keep these
     * decoded values, not the raw counts.
     */
    public float elapsedTime,
            distance;
    public int dragFactor;
    /**
     * Null until an addon is read or attached. Every writer checks for null, then writes either
     * the addon or a false flag in its place.
     */
    public RecordROWStatusAddon1 addonData1;
    public RecordROWStatusAddon2 addonData2;

    /**
     * Workout, interval, state and duration type codes are kept as the raw unsigned byte values
     * from the payload, and nothing here maps them to names. totalWorkDistance is in whole metres.
     */
    int workoutType,
            intervalType,
            workoutState,
            rowingState,
            strokeState,
            totalWorkDistance,
            workoutDurationType;

    /**
     * Seconds, scaled from the payload's 0.01 s count.
     */
    float workoutDuration;

    /**
     * Reads fields in the same order and width as write08 writes them after its head. An
     * IOException is rethrown unchecked, so a partly read record is never returned.
     */
    public RecordROWStatus(long time, DataInputStream dataStream) {
        super(0, time);
        try {
            elapsedTime = dataStream.readFloat();
            distance = dataStream.readFloat();
            workoutType = dataStream.readInt();
            intervalType = dataStream.readInt();
            workoutState = dataStream.readInt();
            rowingState = dataStream.readInt();
            strokeState = dataStream.readInt();
            totalWorkDistance = dataStream.readInt();
            workoutDuration = dataStream.readFloat();
            workoutDurationType = dataStream.readInt();
            dragFactor = dataStream.readInt();
            // write08 writes this flag as true only when the addon is non-null, so a false flag
            // leaves the field null.
            if (dataStream.readBoolean()) {
                // read the superfluity int:
                dataStream.readInt();
                // The cast holds only if readF08 returns the addon type written in this slot; any
                // other record type throws ClassCastException.
                addonData1 = (RecordROWStatusAddon1) readF08(dataStream);
            }
            if (dataStream.readBoolean()) {
                // read the superfluity int:
                dataStream.readInt();
                addonData2 = (RecordROWStatusAddon2) readF08(dataStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write08(DataOutputStream dos) throws IOException {
        // The field order below is the contract with the stream constructor. Adding, removing or
        // reordering a field needs the same change there, or every later value is read from the
        // wrong bytes.
        write08Head(dos);
        dos.writeFloat(elapsedTime);
        dos.writeFloat(distance);
        dos.writeInt(workoutType);
        dos.writeInt(intervalType);
        dos.writeInt(workoutState);
        dos.writeInt(rowingState);
        dos.writeInt(strokeState);
        dos.writeInt(totalWorkDistance);
        dos.writeFloat(workoutDuration);
        dos.writeInt(workoutDurationType);
        dos.writeInt(dragFactor);
        if (addonData1 != null) {
            dos.writeBoolean(true);
            addonData1.write08(dos);
        } else {
            dos.writeBoolean(false);
        }
        if (addonData2 != null) {
            dos.writeBoolean(true);
            addonData2.write08(dos);
        } else {
            dos.writeBoolean(false);
        }
    }

    /**
     * Called only by clone, which then copies every field itself.
     */
    private RecordROWStatus(long time) {
        super(0, time);
    }

    public RecordROWStatus(long timeStamp, byte[] data) {
        super(0, timeStamp);
        // If data is not exactly 19 bytes, all fields stay at their zero defaults and both addons
        // stay null.
        inflateBTGattData(data);
    }

    @Override
    public RecordROWStatus clone() {
        // The addons are cloned rather than shared, so changing an addon on the copy leaves this
        // record's addon untouched.
        RecordROWStatus cloneStatus = new RecordROWStatus(this.tStamp);
        cloneStatus.elapsedTime = this.elapsedTime;
        cloneStatus.distance = this.distance;
        cloneStatus.workoutType = this.workoutType;
        cloneStatus.intervalType = this.intervalType;
        cloneStatus.workoutState = this.workoutState;
        cloneStatus.rowingState = this.rowingState;
        cloneStatus.strokeState = this.strokeState;
        cloneStatus.totalWorkDistance = this.totalWorkDistance;
        cloneStatus.workoutDuration = this.workoutDuration;
        cloneStatus.workoutDurationType = this.workoutDurationType;
        cloneStatus.dragFactor = this.dragFactor;
        if (this.addonData1 != null) {
            cloneStatus.addonData1 = this.addonData1.clone();
        }
        if (this.addonData2 != null) {
            cloneStatus.addonData2 = this.addonData2.clone();
        }
        return cloneStatus;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
        // Values are separated by quote-comma-quote. No opening quote before STATUS and no closing
        // quote after the last value are written here.
        writer.append("STATUS\",\"");
        writer.append(elapsedTime);
        writer.append("\",\"");
        writer.append(distance);
        writer.append("\",\"");
        writer.append(workoutType);
        writer.append("\",\"");
        writer.append(intervalType);
        writer.append("\",\"");
        writer.append(workoutState);
        writer.append("\",\"");
        writer.append(rowingState);
        writer.append("\",\"");
        writer.append(strokeState);
        writer.append("\",\"");
        writer.append(totalWorkDistance);
        writer.append("\",\"");
        writer.append(workoutDuration);
        writer.append("\",\"");
        writer.append(workoutDurationType);
        writer.append("\",\"");
        writer.append(dragFactor);

        if (addonData1 != null) {
            writer.append("\",\"");
            writer.append(addonData1.speed);
            writer.append("\",\"");
            writer.append(addonData1.strokeRate);
            writer.append("\",\"");
            writer.append(addonData1.hr);
            writer.append("\",\"");
            writer.append(addonData1.curPace);
            writer.append("\",\"");
            writer.append(addonData1.avgPace);
            writer.append("\",\"");
            writer.append(addonData1.restDistance);
            writer.append("\",\"");
            writer.append(addonData1.restTime);
            writer.append("\",\"");
            writer.append(addonData1.ergMachineType);

            if (addonData2 != null) {
                writer.append("\",\"");
                writer.append(addonData2.intervalCount);
                writer.append("\",\"");
                writer.append(addonData2.avgPower);
                writer.append("\",\"");
                writer.append(addonData2.totalCalories);
                writer.append("\",\"");
                writer.append(addonData2.intervalAvgPace);
                writer.append("\",\"");
                writer.append(addonData2.intervalAvgPower);
                writer.append("\",\"");
                writer.append(addonData2.intervalAvgCalories);
                writer.append("\",\"");
                writer.append(addonData2.lastSplitTime);
                writer.append("\",\"");
                writer.append(addonData2.lastSplitDistance);
            }
        }
    }

    @Override
    public String asJson(long lastTstamp) {
        // Every key written here must match the key the JSON constructor reads; a renamed key
        // leaves that field zero on reload.
        StringBuilder sb = new StringBuilder(getJsonHead(lastTstamp));

        // The addon parts go between the head and the "time" key. The JSON constructor reads each
        // back from a nested "row" object under "addon1" or "addon2".
        sb.append(getAddonJson(lastTstamp, "addon1", addonData1));
        sb.append(getAddonJson(lastTstamp, "addon2", addonData2));

        sb.append("\"time\":").append(elapsedTime);
        sb.append(",\"dist\":").append(distance);
        sb.append(",\"woType\":").append(workoutType);
        sb.append(",\"intType\":").append(intervalType);
        sb.append(",\"woState\":").append(workoutState);
        sb.append(",\"rowState\":").append(rowingState);
        sb.append(",\"strokeState\":").append(strokeState);
        sb.append(",\"totWorkDist\":").append(totalWorkDistance);
        sb.append(",\"woDur\":").append(workoutDuration);
        sb.append(",\"woDurType\":").append(workoutDurationType);
        sb.append(",\"dragFac\":").append(dragFactor);
        sb.append("}");
        return sb.toString();
    }

    public RecordROWStatus(long timestamp, JSONObject inpObj) {
        super(0, timestamp);
        try {
            // Addons are rebuilt first through RecordROWFactory.fromJson and are given this
            // record's timestamp.
            if (inpObj.has("addon1")) {
                JSONObject addon1obj = inpObj.getJSONObject("addon1").getJSONObject("row");
                addonData1 = (RecordROWStatusAddon1)RecordROWFactory.fromJson(addon1obj, timestamp);
            }
            if (inpObj.has("addon2")) {
                JSONObject addon2obj = inpObj.getJSONObject("addon2").getJSONObject("row");
                addonData2 = (RecordROWStatusAddon2)RecordROWFactory.fromJson(addon2obj, timestamp);
            }
            // A missing or non-numeric key throws JSONException, which the empty catch absorbs.
            // Fields after the failing key stay zero, and the record is still built.
            elapsedTime = (float)inpObj.getDouble("time");
            distance = (float)inpObj.getDouble("dist");
            workoutType = inpObj.getInt("woType");
            intervalType = inpObj.getInt("intType");
            workoutState = inpObj.getInt("woState");
            rowingState = inpObj.getInt("rowState");
            strokeState = inpObj.getInt("strokeState");
            totalWorkDistance = inpObj.getInt("totWorkDist");
            workoutDuration = (float)inpObj.getDouble("woDur");
            workoutDurationType = inpObj.getInt("woDurType");
            dragFactor = inpObj.getInt("dragFac");
        }  catch (JSONException e) {
        }
    }

    private void inflateBTGattData(byte[] data) {

        // 19 bytes is 3+3+5×1+3+3+1+1, matching the table in the class comment.
        if (data.length != 19) {
            return;
        }
        // Example: a raw count of 12345 becomes 123.45 s, and a raw distance of 5000 becomes 500.0
        // m.
        elapsedTime = (float)unsignedBytesToInt(data[0], data[1], data[2]) / 100.0f; // Seconds
        distance = (float)unsignedBytesToInt(data[3], data[4], data[5]) / 10.0f; // Meters
        workoutType = unsignedByteToInt(data[6]);
        intervalType = unsignedByteToInt(data[7]);
        workoutState = unsignedByteToInt(data[8]);
        rowingState = unsignedByteToInt(data[9]);
        strokeState = unsignedByteToInt(data[10]);
        // Total work distance is already in whole metres, so it is kept as an int with no scaling.
        totalWorkDistance = unsignedBytesToInt(data[11], data[12], data[13]); // Meters
        workoutDuration = (float)unsignedBytesToInt(data[14], data[15], data[16]) / 100.0f; // Seconds
        workoutDurationType = unsignedByteToInt(data[17]);
        dragFactor = unsignedByteToInt(data[18]);
    }

    @Override
    public String toString() {
        // Prints only time, distance, drag factor, total work distance and duration; the state
        // codes are left out.
        StringBuffer sb = new StringBuffer("Status0 {ToT:");
        sb.append(elapsedTime);
        sb.append("s ToD:");
        sb.append(distance);
        sb.append("m dragF:");
        sb.append(dragFactor);
        sb.append(" ToWorkD:");
        sb.append(totalWorkDistance);
        sb.append("m WorkOutD:");
        sb.append(workoutDuration);
        sb.append("s}");
        if (addonData1 != null) {
            sb.append(" [");
            sb.append(addonData1.toString());
            sb.append("]");
        }
        if (addonData2 != null) {
            sb.append(" [");
            sb.append(addonData2.toString());
            sb.append("]");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the same timestamp as well as the same data, so two samples with identical
        // values but different timestamps are not equal.
        if (obj instanceof RecordROWStatus) {
            RecordROWStatus theToa = (RecordROWStatus)obj;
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
        if (fromRow instanceof RecordROWStatus) {
            RecordROWStatus theStatus = (RecordROWStatus)fromRow;
            // Compares a subset of fields. workoutType, intervalType, rowingState, strokeState and
            // both addons are not checked, so records that differ only there count as the same
            // data. Floats are compared with ==, so NaN never matches itself.
            if (theStatus.elapsedTime == this.elapsedTime &&
                theStatus.distance == this.distance &&
                theStatus.workoutState == this.workoutState &&
                theStatus.totalWorkDistance == this.totalWorkDistance &&
                theStatus.workoutDuration == this.workoutDuration &&
                theStatus.workoutDurationType == this.workoutDurationType &&
                theStatus.dragFactor == this.dragFactor) {

                return true;
            }
        }
        return false;
    }

    public boolean add1(RecordROWStatusAddon1 other) {
        if (other != null) {
            if (other.elapsedTime == this.elapsedTime) {
                if (other.tStamp - this.tStamp < 300) {
                    this.addonData1 = other.clone();
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same rule as add1 for addon II, but with a window of 600. Example: status tStamp 1000 and
     * addon 1550 give 550, which is accepted.
     */
    public boolean add2(RecordROWStatusAddon2 other) {
        if (other != null) {
            if (other.elapsedTime == this.elapsedTime) {
                if (other.tStamp - this.tStamp < 600) {
                    this.addonData2 = other.clone();
                    return true;
                }
            }
        }
        return false;
    }
}
