/*
 * Records the gear positions at one moment, keeping the gears array together with its ratio. The
 * binary form stores the array and the ratio exactly as given. The JSON form keeps only the front
 * and rear indices and recomputes the ratio with GearRatioHandler on reading.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordGEAR extends BaseRec{

    public static final int[] nogearinfo = {-1,-1};

    public int[] gears = nogearinfo;
    public float gearRatio = Float.NaN;

    public RecordGEAR(final long timestamp, final int[] gearsInfo){
        tStamp = timestamp;
        gears = gearsInfo;
        gearRatio = GearRatioHandler.calc(gearsInfo);
    }

    public RecordGEAR(final long timestamp, final int[] gears, final float gearRatio){
        tStamp = timestamp;
        this.gears = gears;
        this.gearRatio = gearRatio;
    }

    public RecordGEAR(final JSONObject jsonObject, long startTS){

        try {
            tStamp = jsonObject.getLong("ts")+ startTS;
            // JSON indices are zero-based, and gears holds them plus one: frontIndex 0 and
            // rearIndex 5 give {1, 6}. asJson subtracts the one again.
            gears = new int[]{jsonObject.getInt("frontIndex") + 1, jsonObject.getInt("rearIndex") + 1};
            gearRatio = GearRatioHandler.calc(gears);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid gear record: " + e.getMessage(), e);

        }
    }
    public static RecordGEAR readF08(final DataInputStream in) throws IOException {

        long tStamp = in.readLong();
        int len = in.readInt();
        // A negative count is rejected before any gear value is read. The float ratio follows the
        // gear values.
        if (len < 0) throw new IOException("invalid gear count: " + len);
        ArrayList<Integer> values = new ArrayList<>();
        for (int i= 0; i< len; ++i) values.add(in.readInt());
        int[] gears = new int[values.size()];
        for (int i= 0; i< gears.length; ++i) gears[i] = values.get(i);
        return new RecordGEAR(tStamp,gears,in.readFloat());

    }

    public void write08(DataOutputStream out) throws IOException {
        // The leading 4 marks the record kind. After it come the timestamp, the gear count, each
        // gear and the ratio, in the order readF08 reads them.
        out.writeInt(4);
        out.writeLong(tStamp);
        out.writeInt(gears.length);
        for (int i = 0; i< gears.length; ++i) out.writeInt(gears[i]);
        out.writeFloat(gearRatio);

    }

    @Override
    public long getKey() {
        return (tStamp*1000) +300 ;
    }

    public RecordGEAR clone() {
        // The copy shares the gears array with the original.
        return new RecordGEAR(this.tStamp, this.gears,this.gearRatio);
    }

    @Override
    public String asJson(long startTs){
        StringBuffer sb = new StringBuffer();
        sb.append("\"gear\":");
        sb.append("{\"ts\":").append(tStamp-startTs);
        // Writes only the first two entries, so the JSON keeps nothing beyond front and rear.
        sb.append(",\"frontIndex\":").append(gears[0]-1);
        sb.append(",\"rearIndex\":").append(gears[1]-1);
        sb.append("}");
        return sb.toString();
    }
    public int getType(){
        return 300;
    }

}
