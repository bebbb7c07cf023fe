/*
 * Holds one rowing workout-end add-on record and converts it between four forms: a Bluetooth GATT
 * payload, a binary stream, a JSON object and JSON text. write08 and the stream constructor are a
 * matching pair over ten ints in one fixed order. asJson and the JSON constructor are a second
 * pair keyed by the same ten names. Every constructor passes the same code 9 and the timestamp to
 * RecordBaseROW, and equals combines the timestamp with dataIsTheSame.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWWorkoutEndAddon extends RecordBaseROW {
    /**
     * All ten fields start at 0 and keep that value whenever a constructor's source does not
     * supply them.
     */
    int date;
    int time;
    int intervalType;
    int intervalSize;
    int intervalCount;
    int totalCalories;
    int watts;
    int totalRestDistance;
    int intervalRestTime;
    int avgCalories;

    /**
     * After the head from write08Head come the ten fields as 4-byte ints, 40 bytes in all, in the
     * order the stream constructor reads them back.
     */
    public void write08(DataOutputStream dO) throws IOException {
        write08Head(dO);
        dO.writeInt(date);
        dO.writeInt(time);
        dO.writeInt(intervalType);
        dO.writeInt(intervalSize);
        dO.writeInt(intervalCount);
        dO.writeInt(totalCalories);
        dO.writeInt(watts);
        dO.writeInt(totalRestDistance);
        dO.writeInt(intervalRestTime);
        dO.writeInt(avgCalories);
    }


    /**
     * Reads the ten ints in the same order write08 writes them. If the stream ends early, the
     * IOException is rethrown unchecked, so a partly read record is never returned.
     */
    public RecordROWWorkoutEndAddon(long tStamp, DataInputStream dI){
        super(9, tStamp);
        try {
            this.date = dI.readInt();
            this.time = dI.readInt();
            this.intervalType = dI.readInt();
            this.intervalSize = dI.readInt();
            this.intervalCount = dI.readInt();
            this.totalCalories = dI.readInt();
            this.watts = dI.readInt();
            this.totalRestDistance = dI.readInt();
            this.intervalRestTime = dI.readInt();
            this.avgCalories = dI.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets no fields; clone uses it and then copies all ten fields itself.
     */
    private RecordROWWorkoutEndAddon(long tStamp){
        super(9, tStamp);
    }
    public RecordROWWorkoutEndAddon(long tStamp, byte[] gATTdata){
        super(9, tStamp);
        inflateBTGattData(gATTdata);
    }

    public RecordROWWorkoutEndAddon clone(){
        RecordROWWorkoutEndAddon ret = new RecordROWWorkoutEndAddon(this.tStamp);
        ret.date = this.date;
        ret.time = this.time ;
        ret.intervalType = this.intervalType ;
        ret.intervalSize = this.intervalSize ;
        ret.intervalCount = this.intervalCount ;
        ret.totalCalories = this.totalCalories ;
        ret.watts = this.watts ;
        ret.totalRestDistance = this.totalRestDistance ;
        ret.intervalRestTime = this.intervalRestTime ;
        ret.avgCalories = this.avgCalories ;
        return ret;
    }

    /**
     * The keys written here must stay identical to those read by the JSON constructor, or a round
     * trip loses that value.
     */
    public String asJson(long tStartApp){
        StringBuilder ret = new StringBuilder();
        ret.append(getJsonHead(tStartApp));

        ret.append("\"woDate\":").append(this.date);
        ret.append(",\"woTime\":").append(this.time);
        ret.append(",\"intType\":").append(this.intervalType);
        ret.append(",\"intSize\":").append(this.intervalSize);
        ret.append(",\"intNum\":").append(this.intervalCount);
        ret.append(",\"totCals\":").append(this.totalCalories);
        ret.append(",\"watts\":").append(this.watts);
        ret.append(",\"intRestDist\":").append(this.totalRestDistance);
        ret.append(",\"intRestTime\":").append(this.intervalRestTime);
        ret.append(",\"avgCals\":").append(this.avgCalories);
        ret.append("}");

        return ret.toString();
    }

    /**
     * Keys are read in order. getInt throws on the first missing or non-integer key, the exception
     * is swallowed, and that field and every field after it stay 0. For example, with no "watts"
     * key, totalCalories is set but watts through avgCalories remain 0.
     */
    public RecordROWWorkoutEndAddon(long tStamp, JSONObject jHD) {
        super(9, tStamp);
        try {
            this.date = jHD.getInt("woDate");
            this.time = jHD.getInt("woTime");
            this.intervalType = jHD.getInt("intType");
            this.intervalSize = jHD.getInt("intSize");
            this.intervalCount = jHD.getInt("intNum");
            this.totalCalories = jHD.getInt("totCals");
            this.watts = jHD.getInt("watts");
            this.totalRestDistance = jHD.getInt("intRestDist");
            this.intervalRestTime = jHD.getInt("intRestTime");
            this.avgCalories = jHD.getInt("avgCals");
        } catch (JSONException e) {

        }
    }

    /**
     * Only a payload of exactly 19 bytes is unpacked, matching the widths 2+2+1+2+1+2+2+3+2+2. Any
     * other length leaves all fields at 0 without error. totalRestDistance is the only field built
     * from three bytes.
     */
    private void inflateBTGattData(byte[] b){
        if(b.length==19) {
            this.date = unsignedBytesToInt(b[0], b[1]);
            this.time = unsignedBytesToInt(b[2], b[3]);
            this.intervalType = unsignedByteToInt(b[4]);
            this.intervalSize = unsignedBytesToInt(b[5], b[6]);
            this.intervalCount = unsignedByteToInt(b[7]);
            this.totalCalories = unsignedBytesToInt(b[8], b[9]);
            this.watts = unsignedBytesToInt(b[10], b[11]);
            this.totalRestDistance = unsignedBytesToInt(b[12], b[13], b[14]);
            this.intervalRestTime = unsignedBytesToInt(b[15], b[16]);
            this.avgCalories = unsignedBytesToInt(b[17], b[18]);
        }
    }

    public String toString(){
        return "WorkoutEND ADDON";
    }


    /**
     * Equality needs matching timestamps plus dataIsTheSame, so date, time and intervalType take
     * no part.
     */
    public boolean equals(Object o){
        boolean ret = false;
        if(o instanceof RecordROWWorkoutEndAddon){
            RecordROWWorkoutEndAddon other = (RecordROWWorkoutEndAddon)o;
            if(other.tStamp==this.tStamp && this.dataIsTheSame(other)){
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW o) {
        boolean ret = false;
        if(o instanceof RecordROWWorkoutEndAddon){
            RecordROWWorkoutEndAddon other = (RecordROWWorkoutEndAddon)o;
            if(other.intervalSize == this.intervalSize
                    && other.intervalCount == this.intervalCount
                    && other.totalRestDistance == this.totalRestDistance
                    && other.watts == this.watts
                    && other.totalCalories == this.totalCalories
                    && other.avgCalories == this.avgCalories
                    && other.intervalRestTime == this.intervalRestTime){
                ret = true;
            }
        }
        return ret;
    }


    @Override
   public void writeDataLineToCSV(ExportWriter csvWriter) {

    }

}
