/*
 * Holds one Bluetooth LE beacon sighting: raw advertisement bytes, address, type, signal strength,
 * a nanosecond timestamp and the count of beacons active at that time. The binary form packs
 * address and type into iAddr as "type@addr" and splits them again on reading. JSON keeps them as
 * separate fields and encodes the bytes as comma-separated hex. addRssi gathers later signal
 * readings into an in-memory history that is never written out.
 */
package com.ixvolor.gpslogger.data;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBtLeUUID  extends BaseRec {
    public static final int TYPE_ENF=0;
    public static final int TYPE_SCF=1;

    public static final String NO_BEACON_ADDR ="NO-BEACON";
    /**
     * A single 0xFF byte, used as the payload of the placeholder that createNoneBeacon makes.
     */
    private static final byte[] NO_BEACON_DATA ={ (byte) 0xFF};

    public String addr;
    private String iAddr;

    public byte[] data;

    /**
     * Parsing iAddr sets TYPE_ENF or TYPE_SCF. The public constructor and the JSON constructor
     * store whatever int they are given.
     */
    public int uuidType;
    int rssi;
    long tsNanos;

    public int totalNumOfCurrentActiveBeacons=-1;

    public transient Record location = null;

    public static RecordBtLeUUID createNoneBeacon(long tStamp,int totalNumOfPieces){
        // Uses the private constructor. "NO-BEACON" has no '@' at index 1, so addr becomes the
        // whole string and the type is TYPE_ENF; rssi and tsNanos are set to -1.
        return new RecordBtLeUUID(tStamp, NO_BEACON_DATA,NO_BEACON_ADDR,-1,-1,totalNumOfPieces);
    }

    public static RecordBtLeUUID readF08(final DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        int datalen = in.readInt();
        byte[] data = null;
        // A length of 0 leaves data null, matching the 0 that write08 writes for null data.
        if (datalen >0) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads in chunks of at most 8192 bytes rather than sizing one buffer from the stored
            // length. If the stream ends early or a read throws, the bytes read so far are kept
            // and reading continues with the address.
            byte[] chunk = new byte[Math.min(datalen, 8192)];
            int remaining = datalen;
            try {
                while (remaining > 0) {
                    int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
                    if (n < 0) break;
                    buf.write(chunk, 0, n);
                    remaining -= n;
                }
            }catch (Exception ex){
                Log.d("RecordBtLeUUID", "read data failed! "+ex.getMessage());
            }
            data = buf.toByteArray();
        }

        String iaddr = in.readUTF();
        int rssi = in.readInt();
        long tsn = in.readLong();
        int totalNumOfCurrentActiveBeacons =in.readInt();

        return new RecordBtLeUUID(tStamp, data,iaddr, rssi,tsn,totalNumOfCurrentActiveBeacons);
    }

    @Override
    public void write08(DataOutputStream out) throws IOException {
        // The leading 9 marks the record kind; readF08 expects it to have been consumed already.
        out.writeInt(9);
        out.writeLong(tStamp);
        if (data != null){
            out.writeInt(data.length);
            out.write(data);
        } else {
            out.writeInt(0);
        }
        out.writeUTF(iAddr);

        out.writeInt(rssi);
        out.writeLong(tsNanos);

        out.writeInt(totalNumOfCurrentActiveBeacons);
    }

    @Override
    public long getKey() {
        return (tStamp*1000) +900 ;
    }

    public RecordBtLeUUID(long tStamp,  byte[] data, int type, String addr,int rssi, long tsNanos,int totalNumOfCurrentActiveBeacons) {
        this.tStamp=tStamp;
        this.data =data;
        this.uuidType =type;
        this.addr =addr;
        // Keeps iAddr in "type@addr" form so that write08 can store both values in one string.
        this.iAddr = type+"@"+addr;

        this.rssi =rssi;
        this.tsNanos =tsNanos;
        this.totalNumOfCurrentActiveBeacons = totalNumOfCurrentActiveBeacons;
    }

    private RecordBtLeUUID(long tStamp,  byte[] data, String iAddr, int rssi, long tsNanos,int totalNumOfCurrentActiveBeacons) {
        this.tStamp=tStamp;
        this.data =data;
        this.iAddr = iAddr;
        // Only a '@' at index 1 marks the packed form. "1@AA:BB" gives addr "AA:BB" and TYPE_SCF,
        // and any other leading character gives TYPE_ENF. A string without the '@' is taken whole
        // as addr, with TYPE_ENF.
        if ('@'==iAddr.charAt(1)){
            this.addr =iAddr.substring(2);
            if ('1'==iAddr.charAt(0)){
                this.uuidType = TYPE_SCF;
            } else {
                this.uuidType = TYPE_ENF;
            }
        } else {
            this.addr =iAddr;
            this.uuidType = TYPE_ENF;
        }
        this.rssi =rssi;
        this.tsNanos =tsNanos;
        this.totalNumOfCurrentActiveBeacons = totalNumOfCurrentActiveBeacons;
    }

    public RecordBtLeUUID(final JSONObject jsonObject, long startTS){
        try {
            this.tStamp = startTS+jsonObject.getLong("ts");
            this.addr = jsonObject.getString("addr");
            this.uuidType = jsonObject.getInt("type");
            this.rssi = jsonObject.getInt("rssi");
            this.tsNanos = jsonObject.getLong("nanos");
            this.totalNumOfCurrentActiveBeacons = jsonObject.getInt("active");

            // Data is optional, and its format matches what asJson writes. For example, "0a,ff"
            // becomes {0x0A, 0xFF}.
            if (jsonObject.has("data")){
                String strData = jsonObject.getString("data");
                String[] split = strData.split(",");
                this.data = new byte[split.length];
                for (int i=0; i<split.length; ++i){
                    // two hex digits per byte
                    byte b = (byte) ((Character.digit(split[i].charAt(0), 16) << 4)
                            + Character.digit(split[i].charAt(1), 16));
                    this.data[i] = b;
                }
            }

            this.iAddr = uuidType+"@"+addr;
        } catch (JSONException e) {
            Log.d("RecordBtLeUUID", "parse json failed! "+e.getMessage());
            this.iAddr = uuidType+"@"+addr;
        }
    }

    /**
     * The signal history is keyed by timestamp, and a repeated key replaces the earlier strength.
     * lastSigTs starts at -1 and keeps the largest record timestamp passed to addRssi.
     */
    transient private TreeMap<Long, Integer> sigHistory = new TreeMap<>();
    transient private long lastSigTs = -1;

    public void addRssi(long timestamp,int signalStrength, long recBTLETs){
        if (lastSigTs < recBTLETs){
            lastSigTs = recBTLETs;
        }
        sigHistory.put(timestamp, signalStrength);
    }
    public void addRssi( RecordBtLeUUID rec){
        // Uses the other record's nanosecond time as the history key and its record timestamp for
        // lastSigTs.
        this.addRssi(rec.tsNanos, rec.rssi,rec.tStamp);
    }

    public RecordBtLeUUID clone() {
        // The copy shares the data array, rebuilds iAddr from uuidType and addr, and starts with
        // an empty history.
        return new RecordBtLeUUID(this.tStamp,this.data, this.uuidType,this.addr,this.rssi,this.tsNanos,this.totalNumOfCurrentActiveBeacons);
    }
    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("[");
        strBuff.append(this.uuidType);
        strBuff.append("] ");
        strBuff.append(this.addr);
        if (data!=null){
            strBuff.append(" [");
            strBuff.append(this.bytesToHexX(this.data,", "));
            strBuff.append("] ");
        } else {
            strBuff.append(" ");
        }
        strBuff.append(new Date(tStamp));
        return strBuff.toString();
    }

    protected String bytesToHexX(byte[] bytes, String divider) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
            sb.append(divider);
        }
        String string = sb.toString();

        // Drops the divider left after the last byte. For example, {0x0a, 0xff} with ", " gives
        // "0a, ff".
        return string.substring(0,string.length()-divider.length());
    }
    public String getDataString(String seperator){
        return this.bytesToHexX(this.data, seperator);
    }

    @Override
    public String asJson(long startTs){
        StringBuffer sb = new StringBuffer();
        sb.append("\"beacon\":");
        sb.append("{\"ts\":").append(tStamp-startTs);
        sb.append(",\"addr\":").append(JSONObject.quote(addr));
        sb.append(",\"rssi\":").append(rssi);
        sb.append(",\"nanos\":").append(tsNanos);
        sb.append(",\"active\":").append(totalNumOfCurrentActiveBeacons);
        sb.append(",");
        // The data field is left out when null. "type" comes last, so the object closes without a
        // trailing comma.
        sb.append(this.data == null?"":"\"data\":"+JSONObject.quote(getDataString(","))+",");

        sb.append("\"type\":").append(uuidType).append("}");
        return sb.toString();
    }
    public int getType(){
        return 900;
    }

}
