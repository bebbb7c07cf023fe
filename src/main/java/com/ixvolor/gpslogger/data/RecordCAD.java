/*
 * Stores one cadence reading with its timestamp. It can average several readings, convert to and
 * from the binary and JSON forms, and give a sort key offset by 200.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordCAD extends BaseRec{

    public long sumCAD;
    public float avgCad;

    public static final RecordCAD ZERO = new RecordCAD(-1,-1);

    /**
     * Averages the timestamps and cadences over a non-empty list, truncating the cadence: 80 and
     * 91 give 85. A one-element list returns that same object.
     */
    public static RecordCAD genAvg(ArrayList<RecordCAD> list){
        if (list.size() == 1)return list.get(0);
        long tStampAvg = 0;
        long sumCad = 0;
        for (RecordCAD recCAD : list){
            tStampAvg +=(long)recCAD.tStamp;
            sumCad +=(long)recCAD.cad;
        }

        return new RecordCAD(tStampAvg/(long)list.size(),(int)((float)sumCad/(float)list.size()));

    }
    public int cad = -1;

    public RecordCAD (final long timestamp, final int cadence){
        tStamp = timestamp;
        cad = cadence;
    }
    /**
     * A missing or mistyped field is rethrown as IllegalArgumentException.
     */
    public RecordCAD(final JSONObject jsonObject, long startTS){
        try{
            tStamp = jsonObject.getLong("ts")+startTS;
            cad = jsonObject.getInt("val");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }


    public static RecordCAD readF08(final DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        int cad = in.readInt();
        return new RecordCAD(tStamp, cad);
    }

    public void write08(DataOutputStream out) throws IOException {
        // The leading 3 marks the record kind; readF08 starts reading at the timestamp.
        out.writeInt(3);
        out.writeLong(tStamp);
        out.writeInt(cad);
    }

    @Override
    public long getKey() {
        return (tStamp*1000) +200 ;
    }

    public RecordCAD clone() {
        return new RecordCAD(this.tStamp, this.cad);
    }


    @Override
    public String asJson(long startTs){
        return "\"cad\":{\"ts\":"+(tStamp-startTs)+",\"val\":"+cad+"}";
    }
    public int getType(){
        return 200;
    }

}
