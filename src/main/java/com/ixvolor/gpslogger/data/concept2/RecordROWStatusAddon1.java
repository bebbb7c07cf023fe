package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StatusAddonI
 */


public class RecordROWStatusAddon1 extends RecordBaseROW {

    /**
     * hr is in beats per minute, or -1 when the payload reported 255.
     */
    public int strokeRate,
        hr;

    /**
     * Seconds. add1 compares elapsedTime exactly with the parent's, so both must use the same 0.01
     * s scaling. Paces are seconds per 500 m, as toString labels them.
     */
    float elapsedTime,
        curPace,
        avgPace,
        restTime;

    /**
     * Metres per second. Unlike the other decimals it is a double, so it takes 8 bytes in the
     * binary form.
     */
    double speed;

    int restDistance,
        ergMachineType;

    /**
     * Reads fields in the same order and width as write08. An IOException is rethrown unchecked,
     * so a partly read record is never returned.
     */
    public RecordROWStatusAddon1(long timeStamp, DataInputStream dataStream) {
        super(1, timeStamp);
        try {
            elapsedTime = dataStream.readFloat();
            speed = dataStream.readDouble();
            strokeRate = dataStream.readInt();
            hr = dataStream.readInt();
            curPace = dataStream.readFloat();
            avgPace = dataStream.readFloat();
            restDistance = dataStream.readInt();
            restTime = dataStream.readFloat();
            ergMachineType = dataStream.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write08(DataOutputStream dos) throws IOException {
        write08Head(dos);
        dos.writeFloat(elapsedTime);
        // Written as a double, so the stream constructor must use readDouble here to keep the
        // following fields aligned.
        dos.writeDouble(speed);
        dos.writeInt(strokeRate);
        dos.writeInt(hr);
        dos.writeFloat(curPace);
        dos.writeFloat(avgPace);
        dos.writeInt(restDistance);
        dos.writeFloat(restTime);
        dos.writeInt(ergMachineType);
    }

    /**
     * Called only by clone, which then copies every field itself.
     */
    private RecordROWStatusAddon1(long timeStamp) {
        super(1, timeStamp);
    }

    public RecordROWStatusAddon1(long timeStamp, byte[] data) {
        super(1, timeStamp);
        inflateBTGattData(data);
    }

    @Override
    public RecordROWStatusAddon1 clone() {
        RecordROWStatusAddon1 cloneStatus = new RecordROWStatusAddon1(this.tStamp);
        cloneStatus.elapsedTime = this.elapsedTime;
        cloneStatus.speed = this.speed;
        cloneStatus.strokeRate = this.strokeRate;
        cloneStatus.hr = this.hr;
        cloneStatus.curPace = this.curPace;
        cloneStatus.avgPace = this.avgPace;
        cloneStatus.restDistance = this.restDistance;
        cloneStatus.restTime = this.restTime;
        cloneStatus.ergMachineType = this.ergMachineType;
        return cloneStatus;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
    }



    @Override
    public String asJson(long lastTstamp) {
        StringBuilder sb = new StringBuilder(getJsonHead(lastTstamp));
        sb.append("\"time\":").append(elapsedTime);
        sb.append(",\"speed\":").append(speed);
        sb.append(",\"strokeRate\":").append(strokeRate);
        sb.append(",\"hr\":").append(hr);
        sb.append(",\"curPace\":").append(curPace);
        sb.append(",\"avgPace\":").append(avgPace);
        sb.append(",\"restDist\":").append(restDistance);
        sb.append(",\"restTime\":").append(restTime);
        sb.append(",\"ergMachType\":").append(ergMachineType);
        sb.append("}");
        return sb.toString();
    }

    public RecordROWStatusAddon1(long timestamp, JSONObject inpObj) {
        super(1, timestamp);
        try {
            // A missing or non-numeric key throws JSONException, which the empty catch absorbs.
            // Fields after the failing key stay zero.
            elapsedTime = (float) inpObj.getDouble("time");
            speed = inpObj.getDouble("speed");
            strokeRate= inpObj.getInt("strokeRate");
            hr = inpObj.getInt("hr");
            curPace = (float) inpObj.getDouble("curPace");
            avgPace = (float) inpObj.getDouble("avgPace");
            restDistance = inpObj.getInt("restDist");
            restTime = (float) inpObj.getDouble("restTime");
            ergMachineType = inpObj.getInt("ergMachType");
        }  catch (JSONException e) {
        }
    }

    private void inflateBTGattData(byte[] data) {

        // 17 bytes is 3+2+1+1+2+2+2+3+1; any other length leaves every field zero.
        if (data.length != 17) {
            return;
        }
        elapsedTime = (float)unsignedBytesToInt(data[0], data[1], data[2]) / 100.0f; // Seconds
        // Example: a raw speed count of 4250 gives 4.25 m/s.
        speed = (double)unsignedBytesToInt(data[3], data[4]) / 1000.0; // m/s
        strokeRate = unsignedByteToInt(data[5]);
        hr = unsignedByteToInt(data[6]);
        // 255 means no heart rate available
        if (hr == 255) {
            hr = -1;
        }
        // Example: a raw pace count of 12000 gives 120.0 s.
        curPace =  (float)unsignedBytesToInt(data[7], data[8]) / 100.0f; // Seconds
        avgPace =  (float)unsignedBytesToInt(data[9], data[10]) / 100.0f; // Seconds
        // Whole metres, with no scaling.
        restDistance = unsignedBytesToInt(data[11], data[12]);
        restTime =  (float)unsignedBytesToInt(data[13], data[14], data[15]) / 100.0f; // Seconds
        ergMachineType = unsignedByteToInt(data[16]);
    }

    @Override
    public String toString() {
        // elapsedTime and ergMachineType are not printed.
        return new StringBuffer("ADDON_I {sRate:")
                .append(strokeRate)
                .append(" speed:")
                .append(speed)
                .append("m/s HR:")
                .append(hr)
                .append(" pace:")
                .append(curPace)
                .append("s/500m avgPace:")
                .append(avgPace)
                .append("s/500m restD:")
                .append(restDistance)
                .append("m restT:")
                .append(restTime)
                .append("s}")
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RecordROWStatusAddon1) {
            RecordROWStatusAddon1 theToa = (RecordROWStatusAddon1)obj;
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
        if (fromRow instanceof RecordROWStatusAddon1) {
            RecordROWStatusAddon1 theStatus = (RecordROWStatusAddon1)fromRow;
            // hr and ergMachineType are left out of the comparison, so samples that differ only
            // there count as the same data.
            if (theStatus.elapsedTime == this.elapsedTime &&
                theStatus.speed == this.speed &&
                theStatus.strokeRate == this.strokeRate &&
                theStatus.curPace == this.curPace &&
                theStatus.avgPace == this.avgPace &&
                theStatus.restDistance == this.restDistance &&
                theStatus.restTime == this.restTime) {
                return true;
            }
        }
        return false;
    }
}
