/*
 * Base for rowing records. Each subclass carries a numeric record type that picks its class when
 * reading the binary form or JSON, and the same type goes into the sort key and the JSON head.
 * Writers start with write08Head. readF08 and RecordROWFactory.fromJson read the timestamp and
 * type, then hand the rest of the input to the matching subclass constructor. Subclasses build
 * their JSON from getJsonHead plus optional getAddonJson parts, and decode little-endian fields
 * from raw byte arrays with getIntValue.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.data.concept2.RecordROWSplit;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplitAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon1;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon2;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeForceCurve;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEnd;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEndAddon;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecordBaseROW extends BaseRec {
    /**
     * Record type codes. write08Head writes them and JSON stores them as "type"; readF08 and
     * fromJson map each code back to its subclass.
     */
    public static final int TYPE_STATUS = 0;
    public static final int TYPE_STATUS_ADDON1 = 1;
    public static final int TYPE_STATUS_ADDON2 = 2;
    public static final int TYPE_STROKE = 3;
    public static final int TYPE_STROKE_ADDON = 4;
    public static final int TYPE_FORCE_CURVE = 5;
    public static final int TYPE_SPLIT = 6;
    public static final int TYPE_SPLIT_ADDON = 7;

    public static final int TYPE_WORKOUTEND = 8;
    public static final int TYPE_WORKOUTEND_ADDON = 9;

    public static final int TYPE_FTMS = 99;

    /**
     * Transient links to other records. write08Head and getJsonHead leave them out, so readF08 and
     * fromJson never restore them.
     */
    public transient RecordPOW addedPathData_POW = null;
    public transient RecordCAD addedPathData_CAD = null;
    public transient RecordHR addedPathData_HR = null;
    public transient Record addedPathData_GPS = null;

    public int rowrectype = 0;

    protected RecordBaseROW(int rowrectype, long tStamp){
        this.tStamp = tStamp;
        this.rowrectype = rowrectype;
    }
    /**
     * Writes a leading int 11, then the timestamp and type. readF08 starts reading at the
     * timestamp, so the caller must consume the 11 before calling it.
     */
    protected void write08Head(DataOutputStream out) throws IOException {
        out.writeInt(11);
        out.writeLong(this.tStamp);
        out.writeInt(rowrectype);
    }

    public static RecordBaseROW readF08(final DataInputStream in) throws IOException {
        long tStamp = in.readLong();
        int rectype = in.readInt();
        // The subclass constructor parses the rest of the stream. An unknown type returns null
        // without reading further, so the stream is left just past the type.
        switch (rectype){
            case TYPE_STATUS               : return new RecordROWStatus(tStamp, in);
            case TYPE_STATUS_ADDON1        : return new RecordROWStatusAddon1(tStamp, in);
            case TYPE_STATUS_ADDON2        : return new RecordROWStatusAddon2(tStamp, in);
            case TYPE_STROKE               : return new RecordROWStroke(tStamp, in);
            case TYPE_STROKE_ADDON         : return new RecordROWStrokeAddon(tStamp, in);
            case TYPE_FORCE_CURVE          : return new RecordROWStrokeForceCurve(tStamp, in);
            case TYPE_SPLIT                : return new RecordROWSplit(tStamp, in);
            case TYPE_SPLIT_ADDON          : return new RecordROWSplitAddon(tStamp, in);
            case TYPE_WORKOUTEND           : return new RecordROWWorkoutEnd(tStamp, in);
            case TYPE_WORKOUTEND_ADDON     : return new RecordROWWorkoutEndAddon(tStamp, in);
            case TYPE_FTMS                 : return new RecordROWFTMS(tStamp, in);

            default :
                return null;
        }
    }

    @Override
    public long getKey() {
        // The timestamp times 1000, plus 700, plus the type, so keys sort by time and then by
        // kind. For example, tStamp 5 with type 3 gives 5703. The highest type, 99, gives 799,
        // which stays below the next timestamp's range.
        return this.tStamp*1000+700+this.rowrectype;
    }

    public abstract void writeDataLineToCSV(ExportWriter ew);

    protected String getJsonHead(long startTs){
        // Opens the "row" object with the time relative to startTs, and leaves it open with a
        // trailing comma for the subclass's fields.
        return "\"row\":{\"ts\":"+(tStamp-startTs)+",\"type\":"+this.rowrectype+",";
    }
    protected String getAddonJson(long startTs, final String lineName, RecordBaseROW rec){
        // A null addon yields an empty string, so optional parts drop out. Otherwise the addon's
        // JSON is wrapped in braces under lineName and followed by a comma.
        if (rec != null){
            return "\""+lineName+"\":{"+ rec.asJson(startTs)+"},";
        } else {
            return "";
        }
    }


    protected int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    protected int unsignedBytesToInt(byte b0, byte b1) {
        // Little-endian: the first byte is the least significant. For example, bytes 0x34, 0x12
        // give 0x1234 = 4660.
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8);
    }
    protected int unsignedBytesToInt(byte b0, byte b1, byte b2) {
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16);
    }
    private int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24);
    }

    protected Integer getIntValue(int typeAndLen, int offset, final byte[] bytes) {
        // The low nibble of the code is the field's byte count (0x12 is 2 bytes, 0x24 is 4), and
        // the high nibble selects unsigned (1) or signed (2). A field that would run past the end
        // of the array returns null, as does an unlisted code.
        if (getTypeLen(typeAndLen)+offset > bytes.length) return null;
        switch (typeAndLen) {
            case 0x12: // uint16
                return unsignedBytesToInt(bytes[offset], bytes[offset + 1]);
            case 0x14: // uint32
                return unsignedBytesToInt(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
            case 0x24: // sint32
                return unsignedToSigned(unsignedBytesToInt(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]),32);
            case 0x11: // uint8
                return unsignedByteToInt(bytes[offset]);
            case 0x21: // sint8
                return unsignedToSigned(unsignedByteToInt(bytes[offset]),8);
            case 0x22: // sint16
                return unsignedToSigned(unsignedBytesToInt(bytes[offset], bytes[offset + 1]),16);
            default:
                return null;
        }
    }
    private int getTypeLen(int typeAndLen) {
        return typeAndLen & 0xf;
    }

    /**
     * Two's complement from a size-bit value. If the sign bit is set, the result is minus (signBit
     * minus the lower bits). For example, 8-bit 0xFE gives 128 - 126 = 2, so the result is -2.
     */
    private int unsignedToSigned(int unsigned, int size) {
        int signBit = 1 << (size - 1);
        if ((unsigned & signBit) != 0)
            unsigned = -1 * ((signBit - (unsigned & (signBit - 1))));
        return unsigned;
    }


    public abstract boolean dataIsTheSame(RecordBaseROW rec);

    @Override
    public int getType(){
        // Every rowing record shares this type; the subtype lives in rowrectype.
        return 700;
    }

    public static class RecordROWFactory {

        public static RecordBaseROW fromJson(JSONObject jsonObject, long startTS){
            try {
                // "ts" is stored relative to startTS, the inverse of what getJsonHead writes.
                long tStamp = jsonObject.getLong("ts") + startTS;
                int rectype = jsonObject.getInt("type");
                switch (rectype) {
                    case TYPE_STATUS: return new RecordROWStatus(tStamp, jsonObject);
                    case TYPE_STATUS_ADDON1: return new RecordROWStatusAddon1(tStamp, jsonObject);
                    case TYPE_STATUS_ADDON2: return new RecordROWStatusAddon2(tStamp, jsonObject);
                    case TYPE_STROKE: return new RecordROWStroke(tStamp, jsonObject);
                    case TYPE_STROKE_ADDON: return new RecordROWStrokeAddon(tStamp, jsonObject);
                    case TYPE_FORCE_CURVE: return new RecordROWStrokeForceCurve(tStamp, jsonObject);
                    case TYPE_SPLIT: return new RecordROWSplit(tStamp, jsonObject);
                    case TYPE_SPLIT_ADDON: return new RecordROWSplitAddon(tStamp, jsonObject);
                    case TYPE_WORKOUTEND: return new RecordROWWorkoutEnd(tStamp, jsonObject);
                    case TYPE_WORKOUTEND_ADDON: return new RecordROWWorkoutEndAddon(tStamp, jsonObject);

                    case TYPE_FTMS: return new RecordROWFTMS(tStamp, jsonObject);

                    // An unknown type, or any missing or mistyped field, gives null rather than an
                    // exception.
                    default: return null;
                }
            } catch (JSONException e) {
                return null;
            }

        }
    }

}
