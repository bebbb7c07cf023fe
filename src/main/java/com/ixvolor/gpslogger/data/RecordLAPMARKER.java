/*
 * A lap marker built on the pause record, with its own binary tag 6 and a JSON "lap" entry.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordLAPMARKER extends RecordPAUSE{

    public static RecordLAPMARKER readF08(final DataInputStream in) throws IOException {
        long tStamp = in.readLong();

        boolean pon = in.readBoolean();
        return new RecordLAPMARKER(tStamp, pon);
    }

    @Override
    public void write08(DataOutputStream out) throws IOException {
        out.writeInt(6);
        out.writeLong(this.tStamp);
        out.writeBoolean(isPauseON);
    }

    public RecordLAPMARKER(final long timestamp, final boolean pauseON){
        super(timestamp, pauseON,false);
    }

    public RecordLAPMARKER clone() {
        return new RecordLAPMARKER(this.tStamp, isPauseON);
    }


    @Override
    public String asJson(long startTs){
        // Only a marker whose flag is on produces JSON, with its time one past the stored
        // timestamp; otherwise null is returned.
        if(isPauseON)
            return "\"lap\":{\"ts\":"+(tStamp+1-startTs)+"}";
        else
            return null;
    }
}
