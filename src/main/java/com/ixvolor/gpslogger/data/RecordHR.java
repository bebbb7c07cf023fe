/*
 * Holds one heart-rate reading and, when the value has been changed, the earlier value in hrOrg,
 * where -1 means none. The binary form picks its layout by whether hrOrg is set. JSON carries only
 * hr, so hrOrg comes back as -1 after a JSON round trip. genAvg merges several readings into one.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordHR extends BaseRec {

    public long sumHR;
    public float avgHr = Float.NaN;

    public static RecordHR genAvg(ArrayList<RecordHR> list){
        // A one-element list returns that same object. Otherwise the result has the mean
        // timestamp, the truncated mean rate (120, 125 and 131 give 125) and no hrOrg.
        if (list.size() == 1)return list.get(0);

        long tStampAvg = 0;
        long sumHr = 0;
        for (RecordHR recHR : list){
            tStampAvg +=(long)recHR.tStamp;
            sumHr +=(long)recHR.hr;
        }

        return new RecordHR(tStampAvg/(long)list.size(),(int)((float)sumHr/(float)list.size()),-1);

    }


    public int hr = -1;
    public int hrOrg = -1;

    public RecordHR (final long timestamp, final int heartRatePerMinute ,int hrOrg){
        this.tStamp = timestamp;
        this.hr = heartRatePerMinute;
        this.hrOrg = hrOrg;
    }

    public RecordHR(final JSONObject jsonObject , long startTS){
        try
        {
            tStamp = jsonObject.getLong("ts") + startTS;
            hr = jsonObject.getInt("val");
        } catch (JSONException e) {
            // hrOrg keeps its -1 default on this path.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Layout 1 holds hr only. Layout 2 holds hr, then hrOrg. hrOrg stays -1 for layout 1, and an
     * unknown layout reads nothing more and leaves hr at -1.
     */
    public static RecordHR readF08(final DataInputStream in) throws IOException {

        long tStamp = in.readLong();
        int hr = -1;
        int hrOrg = -1;
        int type = in.readInt();
        switch (type){
            case 1:
                hr = in.readInt();
                break;
            case 2:
                hr = in.readInt();
                hrOrg = in.readInt();
        }
        return new RecordHR(tStamp,hr,hrOrg);

    }

    public void write08(DataOutputStream out) throws IOException {
        out.writeInt(2);
        out.writeLong(tStamp);
        // The leading 2 marks the record kind. Layout 1 is written when no original value is
        // stored, and layout 2 otherwise.
        if (hrOrg == -1) {
            out.writeInt(1);
            out.writeInt(hr);
        } else {
            out.writeInt(2);
            out.writeInt(hr);
            out.writeInt(hrOrg);
        }
    }

    @Override
    public long getKey() {
        return (tStamp*1000) +100 ;
    }

    public RecordHR clone() {
        return new RecordHR(this.tStamp, this.hr,this.hrOrg);
    }

    /**
     * Saves the current value as the original before replacing it, so write08 switches to layout
     * 2. A second call overwrites hrOrg with the first changed value.
     */
    public void setHRModified(int newHr){
        this.hrOrg = this.hr;
        this.hr = newHr;
    }

    @Override
    public String asJson(long startTs){
        return "\"hr\":{\"ts\":"+(tStamp-startTs)+",\"val\":"+hr+"}";
    }
    public int getType(){
        return 100;
    }


}
