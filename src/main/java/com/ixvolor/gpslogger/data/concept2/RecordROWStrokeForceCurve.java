/*
 * Holds one stroke's force curve as a list of integer samples and carries it through a
 * length-prefixed binary form, a JSON array and a CSV line. write08 writes the count before the
 * samples, and the stream constructor uses that count to size its array, so the two must stay in
 * step.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWStrokeForceCurve extends RecordBaseROW {

    int[] forceData;

    @Override
    public void write08(DataOutputStream out) throws IOException {
        write08Head(out);
        out.writeInt(forceData.length);
        for (int i=0; i<forceData.length; i++) {
            out.writeInt(forceData[i]);
        }
    }

    /**
     * An IOException is rethrown unchecked, so a partly read record is never returned.
     */
    public RecordROWStrokeForceCurve(long timeStamp, DataInputStream in) {
        super(5, timeStamp);
        try {
            // The length read here sizes the array, so it must be the count that write08 wrote
            // ahead of the samples.
            int bufferSize = in.readInt();
            forceData = new int[bufferSize];
            for (int i = 0; i < bufferSize; i++)
                forceData[i] = in.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private RecordROWStrokeForceCurve(long timeStamp) {
        super(5, timeStamp);
    }

    /**
     * Copies the list into a primitive array. A null element fails to unbox and throws
     * NullPointerException.
     */
    public RecordROWStrokeForceCurve(long timeStamp, ArrayList<Integer> data) {
        super(5, timeStamp);
        forceData = new int[data.size()];
        int i = 0;
        for (Integer datum : data) {
            forceData[i++] = datum;
        }
    }

    @Override
    public RecordROWStrokeForceCurve clone() {
        RecordROWStrokeForceCurve forceCurveOut = new RecordROWStrokeForceCurve(tStamp);
        // Copies the array so the clone's samples can change without touching the original's.
        forceCurveOut.forceData = forceData.clone();
        return forceCurveOut;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
        // Writes the tag, then the sample count, then the samples, with a separator between each
        // and none after the last. Samples [3, 5] give FC, 2, 3, 5.
        writer.append("FC\",\"");

        writer.append(forceData.length);
        writer.append("\",\"");
        for (int i=0; i<forceData.length; i++) {
            writer.append(forceData[i]);
            if (i+1 < forceData.length)
                writer.append("\",\"");
        }
    }

    @Override
    public String asJson(long lastTimeStamp)   {
        // Arrays.toString gives text such as [3, 5], which is also JSON array syntax.
        return getJsonHead(lastTimeStamp) +
                "\"data\":" + Arrays.toString(forceData) +  "}";
    }

    public RecordROWStrokeForceCurve(long newTStamp, JSONObject rowJson) {
        super(5, newTStamp);
        try {
            JSONArray dataJson = rowJson.getJSONArray("data");
            forceData = new int[dataJson.length()];
            for (int i=0; i<forceData.length; i++)
                forceData[i] = dataJson.getInt(i);
        } catch (JSONException je) {}
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ForceCurve ");
        sb.append("{" + forceData.length + "} " + Arrays.toString(forceData));
        return sb.toString();
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW row) {
        if (row instanceof RecordROWStrokeForceCurve) {
            RecordROWStrokeForceCurve other = (RecordROWStrokeForceCurve) row;
        }
        return false;
    }
}
