/*
 * Holds one rowing stroke's measurements and moves them between four forms: a packed 20-byte
 * payload, a binary stream written by write08 and read back by the stream constructor, a JSON
 * object built by asJson and parsed by the JSON constructor, and a CSV line. An optional
 * RecordROWStrokeAddon can be attached with add(). Each form includes the addon only when one is
 * present. Readers and writers are linked only by field position or key name, so the binary pair
 * and the JSON pair must change together.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWStroke extends RecordBaseROW {

    public float elapsedTime;
    public float distance;
    float driveLength;
    float driveTime;
    float strokeRecoveryTime;
    public float strokeDistance;
    float peakDriveForce;
    float averageDriveForce;
    float workPerStroke;
    public int strokeCount;
    /**
     * Only the binary stream and JSON constructors set this flag; the byte-array decoder leaves it
     * false. isStrokeEndData(RecordROWStroke) works out its own answer from two records and never
     * reads this flag.
     */
    public boolean isStrokeEndData;

    public RecordROWStrokeAddon addonData;  // attached later via add()

    @Override
    public void write08(DataOutputStream out) throws IOException {
        // Field order here is the contract for the stream constructor. The trailing boolean tells
        // the reader whether a nested addon record follows, so a missing addon costs a single
        // byte.
        write08Head(out);
        out.writeFloat(elapsedTime);
        out.writeFloat(distance);
        out.writeFloat(driveLength);
        out.writeFloat(driveTime);
        out.writeFloat(strokeRecoveryTime);
        out.writeFloat(strokeDistance);
        out.writeFloat(peakDriveForce);
        out.writeFloat(averageDriveForce);
        out.writeFloat(workPerStroke);
        out.writeInt(strokeCount);
        out.writeBoolean(isStrokeEndData);
        if (addonData != null)  {
            out.writeBoolean(true);
            addonData.write08(out);
        }
        else    {
            out.writeBoolean(false);
        }
    }

    /**
     * If the stream ends early, the IOException is rethrown unchecked, so a partly read record is
     * never returned.
     */
    public RecordROWStroke(long timeStamp, DataInputStream in) {
        super(3, timeStamp);
        try {
            // Reads in exactly the order write08 writes; one misaligned field would shift every
            // later value.
            elapsedTime = in.readFloat();
            distance = in.readFloat();
            driveLength = in.readFloat();
            driveTime = in.readFloat();
            strokeRecoveryTime = in.readFloat();
            strokeDistance = in.readFloat();
            peakDriveForce = in.readFloat();
            averageDriveForce = in.readFloat();
            workPerStroke = in.readFloat();
            strokeCount = in.readInt();
            isStrokeEndData = in.readBoolean();
            // Reads the presence flag written by write08. When it is true, the nested addon record
            // is read in place. If readF08 returns a record of another type, the cast throws
            // ClassCastException.
            if (in.readBoolean()) {
                in.readInt();   // skip the record head
                addonData = (RecordROWStrokeAddon) readF08(in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called only by clone(), which fills every field itself.
     */
    private RecordROWStroke(long timeStamp) {
        super(3, timeStamp);
    }

    /**
     * Decodes a raw payload. A payload of any length other than 20 leaves every measurement at 0
     * and the end flag false.
     */
    public RecordROWStroke(long timeStamp, byte[] bytes) {
        super(3, timeStamp);
        inflateBTGattData(bytes);
    }

    @Override
    public RecordROWStroke clone() {
        // Copies each field and deep-copies the addon, so the clone and the original never share
        // one addon object.
        RecordROWStroke strokeOut = new RecordROWStroke(tStamp);
        strokeOut.elapsedTime = elapsedTime;
        strokeOut.distance = distance;
        strokeOut.driveLength = driveLength;
        strokeOut.driveTime = driveTime;
        strokeOut.strokeRecoveryTime = strokeRecoveryTime;
        strokeOut.strokeDistance = strokeDistance;
        strokeOut.peakDriveForce = peakDriveForce;
        strokeOut.averageDriveForce = averageDriveForce;
        strokeOut.workPerStroke = workPerStroke;
        strokeOut.strokeCount = strokeCount;
        strokeOut.isStrokeEndData = isStrokeEndData;
        if (addonData != null)
            strokeOut.addonData = addonData.clone();
        return strokeOut;
    }

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
        // Emits the STROKE tag and then ten values, with strokeCount third, unlike its place in
        // the binary layout. Four addon columns follow only when an addon is attached, so a line
        // carries either 10 or 14 values after the tag.
        writer.append("STROKE\",\"");

        writer.append(elapsedTime);
        writer.append("\",\"");
        writer.append(distance);
        writer.append("\",\"");
        writer.append(strokeCount);
        writer.append("\",\"");
        writer.append(driveLength);
        writer.append("\",\"");
        writer.append(driveTime);
        writer.append("\",\"");
        writer.append(strokeRecoveryTime);
        writer.append("\",\"");
        writer.append(strokeDistance);
        writer.append("\",\"");
        writer.append(peakDriveForce);
        writer.append("\",\"");
        writer.append(averageDriveForce);
        writer.append("\",\"");
        writer.append(workPerStroke);
        if (addonData != null)  {
            writer.append("\",\"");
            writer.append(addonData.strokePower);
            writer.append("\",\"");
            writer.append(addonData.strokeCalories);
            writer.append("\",\"");
            writer.append(addonData.projectedWorkTime);
            writer.append("\",\"");
            writer.append(addonData.projectedWorkDistance);
        }
    }

    @Override
    public String asJson(long lastTimeStamp)   {
        // Keys written here must match those read by the JSON constructor. The addon, if any, is
        // emitted by getAddonJson ahead of the stroke's own fields.
        return getJsonHead(lastTimeStamp) +
                getAddonJson(lastTimeStamp, "addon", addonData) +
                "\"time\":" + elapsedTime + "," +
                "\"dist\":" + distance + "," +
                "\"drLen\":" + driveLength + "," +
                "\"drTime\":" + driveTime + "," +
                "\"strokeRecovTime\":" + strokeRecoveryTime + "," +
                "\"strokeDist\":" + strokeDistance + "," +
                "\"peakDrForce\":" + peakDriveForce + "," +
                "\"avgDrForce\":" + averageDriveForce + "," +
                "\"work\":" + workPerStroke + "," +
                "\"count\":" + strokeCount + "," +
                "\"isEnd\":" + isStrokeEndData + "}";
    }

    public RecordROWStroke(long newTStamp, JSONObject rowJson) {
        super(3, newTStamp);
        try {
            // The addon is read from the "row" object nested under "addon". It is given this
            // record's new timestamp, not one of its own.
            if (rowJson.has("addon")) {
                addonData = (RecordROWStrokeAddon)
                        RecordROWFactory.fromJson(rowJson.getJSONObject("addon").getJSONObject("row"), newTStamp);
            }
            elapsedTime = (float) rowJson.getDouble("time");
            distance = (float) rowJson.getDouble("dist");
            driveLength = (float) rowJson.getDouble("drLen");
            driveTime = (float) rowJson.getDouble("drTime");
            strokeRecoveryTime = (float) rowJson.getDouble("strokeRecovTime");
            strokeDistance = (float) rowJson.getDouble("strokeDist");
            peakDriveForce = (float) rowJson.getDouble("peakDrForce");
            averageDriveForce = (float) rowJson.getDouble("avgDrForce");
            workPerStroke = (float) rowJson.getDouble("work");
            strokeCount = rowJson.getInt("count");
            isStrokeEndData = rowJson.getBoolean("isEnd");
        }
        catch (JSONException je) {}
    }

    private void inflateBTGattData(byte[] data) {
        // Each value is an unsigned integer built from one to three bytes and then scaled. For
        // example, a raw three-byte time of 12345 becomes 123.45, and a raw distance of 5000
        // becomes 500.0. strokeCount is stored unscaled.
        if (data.length == 20) {
            elapsedTime = (float) unsignedBytesToInt(data[0], data[1], data[2]) / 100f;
            distance = (float) unsignedBytesToInt(data[3], data[4], data[5]) / 10f;
            driveLength = (float) unsignedByteToInt(data[6]) / 100f;
            driveTime = (float) unsignedByteToInt(data[7]) / 100f;
            strokeRecoveryTime = (float) unsignedBytesToInt(data[8], data[9]) / 100f;
            strokeDistance = (float) unsignedBytesToInt(data[10], data[11]) / 100f;
            peakDriveForce = (float) unsignedBytesToInt(data[12], data[13]) / 10f;
            averageDriveForce = (float) unsignedBytesToInt(data[14], data[15]) / 10f;
            workPerStroke = (float) unsignedBytesToInt(data[16], data[17]) / 10f;
            strokeCount = unsignedBytesToInt(data[18], data[19]);
        }
    }

    /**
     * Attaches a copy of the addon only if its elapsed time equals this stroke's exactly and its
     * timestamp is less than 300 ahead. With this tStamp at 1000, an addon at 1250 matches and one
     * at 1300 does not. The difference is signed, so an addon stamped earlier also passes. Storing
     * a copy keeps later changes to the caller's object out of this record.
     */
    public boolean add(RecordROWStrokeAddon addtnlData) {
        if (addtnlData != null && addtnlData.elapsedTime == elapsedTime &&
                addtnlData.tStamp - tStamp < 300) { // max timestamp difference to still match
            addonData = addtnlData.clone();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Stroke " + strokeCount);
        // An end record prints only the totals; drive details and the addon appear only for
        // ordinary strokes.
        if (isStrokeEndData) {
            sb.append(" END [ToT:" + elapsedTime + "sec ToD:" + distance + "m]");
        }
        else {
            sb.append(" [ToT:" + elapsedTime + "sec ToD:" + distance + "m dLen:" + driveLength +
                    "m dTime:" + driveTime + "sec peak:" + peakDriveForce + "watt avg:" + averageDriveForce + "watt]");
            if (addonData != null) {
                sb.append(" addon:[");
                sb.append(addonData.toAddonString());
                sb.append("]");
            }
        }
        return sb.toString();
    }

    @Override
    public boolean dataIsTheSame(RecordBaseROW row) {
        if (row instanceof RecordROWStroke) {
            RecordROWStroke other = (RecordROWStroke) row;
            if (other.strokeCount == strokeCount &&
                    other.elapsedTime == elapsedTime &&
                    other.distance == distance &&
                    other.driveLength == driveLength &&
                    other.driveTime == driveTime &&
                    other.strokeRecoveryTime == strokeRecoveryTime &&
                    other.strokeDistance == strokeDistance &&
                    other.peakDriveForce == peakDriveForce &&
                    other.averageDriveForce == averageDriveForce &&
                    other.workPerStroke == workPerStroke)
                return true;
        }
        return false;
    }

    /**
     * Returns true when newStroke has the same count and the same drive length, drive time and
     * forces as this one, but a larger distance and elapsed time. Recovery time, stroke distance
     * and work are not compared. Example: this at count 12 and distance 300.0, newStroke at count
     * 12 and distance 302.5 with a later time and identical drive values, gives true.
     */
    public boolean isStrokeEndData(RecordROWStroke newStroke) {
        if (newStroke.strokeCount == strokeCount &&
                newStroke.distance > distance &&
                newStroke.elapsedTime > elapsedTime &&
                newStroke.driveLength == driveLength &&
                newStroke.driveTime == driveTime &&
                newStroke.peakDriveForce == peakDriveForce &&
                newStroke.averageDriveForce == averageDriveForce)
            return true;
        return false;
    }
}
