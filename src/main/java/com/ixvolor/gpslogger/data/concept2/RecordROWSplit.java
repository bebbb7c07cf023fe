/*
 * Holds one rowing split and converts it between four forms: a BLE GATT byte payload, a binary
 * stream written by write08 and read back by the DataInputStream constructor, a JSON object, and a
 * CSV line. An optional RecordROWSplitAddon can be attached through add, which accepts it only
 * when elapsed time, interval number and timestamp match. Once attached, the addon is carried in
 * the binary, JSON, CSV and string output. clone copies the timestamp and every split field and
 * clones the addon, and equals compares the timestamp plus the values checked by dataIsTheSame.
 */
package com.ixvolor.gpslogger.data.concept2;

import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * holds the specific data off the Concept2 BLE split
 */
public class RecordROWSplit extends RecordBaseROW {
	/**
	 * Exact byte length of a split GATT payload: four 3-byte values, two 2-byte values and two
	 * 1-byte values add up to 18.
	 */
	private static final int CONTENTS = 18;

	public float elapsedTime;
    public float distance;
    float intervalTime;
    int intervalDistance;
    int intervalRestTime;
    int intervalRestDistance;
    int intervalType;
    int intervalNumber;

	/**
	 * Optional companion record; it stays null until add accepts a matching addon or a stream or
	 * JSON source supplies one.
	 */
	RecordROWSplitAddon addonData;

	@Override
	public void write08(DataOutputStream dos) throws IOException {
		write08Head(dos);
		dos.writeFloat(elapsedTime);
		dos.writeFloat(distance);
		dos.writeFloat(intervalTime);
		dos.writeInt(intervalDistance);
		dos.writeInt(intervalRestTime);
		dos.writeInt(intervalRestDistance);
		dos.writeInt(intervalType);
		dos.writeInt(intervalNumber);
		if (addonData != null) {
			dos.writeBoolean(true);
			addonData.write08(dos);
		} else {
			dos.writeBoolean(false);
		}
	}

	public RecordROWSplit(long tStamp, DataInputStream dis) {
		super(6, tStamp);
		// An IOException is rethrown unchecked, so a partly read record is never returned.
		try {
			this.elapsedTime = dis.readFloat();
			this.distance = dis.readFloat();
			this.intervalTime = dis.readFloat();
			this.intervalDistance = dis.readInt();
			this.intervalRestTime = dis.readInt();
			this.intervalRestDistance = dis.readInt();
			this.intervalType = dis.readInt();
			this.intervalNumber = dis.readInt();
			if (dis.readBoolean()) {
				// One int is read and dropped before readF08 parses the nested addon, whose
				// write08 begins with write08Head; this read must stay in step with that layout.
				dis.readInt();
				this.addonData = (RecordROWSplitAddon)readF08(dis);
			} 
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Bare constructor used only by clone, so no payload is parsed.
     */
    private RecordROWSplit(long tStamp) {
        super(6, tStamp);
    }

    public RecordROWSplit(long tStamp, byte[] data) {
        super(6, tStamp);
        inflateBTGattData(data);
    }

	@Override
	public RecordROWSplit clone() {
		// The addon is cloned rather than shared, so changing the copy's addon leaves this
		// record's addon untouched.
		RecordROWSplit result = new RecordROWSplit(this.tStamp);
		result.elapsedTime = this.elapsedTime;
		result.distance = this.distance;
		result.intervalTime = this.intervalTime;
		result.intervalDistance = this.intervalDistance;
		result.intervalRestTime = this.intervalRestTime;
		result.intervalRestDistance = this.intervalRestDistance;
		result.intervalType = this.intervalType;
		result.intervalNumber = this.intervalNumber;
		if (this.addonData!=null) {
			result.addonData = this.addonData.clone();
		}
		return result;
	}

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
		// Cells are joined with a quote-comma-quote sequence, and this method writes neither the
		// first opening quote nor the last closing one. Addon columns are added only when an addon
		// is attached, so lines with and without one have different column counts.
		writer.append("SPLIT\",\"");
		writer.append(elapsedTime);
		writer.append("\",\"");
		writer.append(distance);
		writer.append("\",\"");
		writer.append(intervalNumber);
		writer.append("\",\"");
		writer.append(intervalTime);
		writer.append("\",\"");
		writer.append(intervalDistance);
		writer.append("\",\"");
		writer.append(intervalRestTime);
		writer.append("\",\"");
		writer.append(intervalRestDistance);
		writer.append("\",\"");
		writer.append(intervalType);
		if (this.addonData!=null) {
			writer.append("\",\"");
			writer.append(addonData.intervalAvgStrokeRate);
			writer.append("\",\"");
			writer.append(addonData.intervalWorkHR);
			writer.append("\",\"");
			writer.append(addonData.intervalRestHR);
			writer.append("\",\"");
			writer.append(addonData.intervalAvgPace);
			writer.append("\",\"");
			writer.append(addonData.intervalTotalCalories);
			writer.append("\",\"");
			writer.append(addonData.intervalAvgCalories);
			writer.append("\",\"");
			writer.append(addonData.intervalSpeed);
			writer.append("\",\"");
			writer.append(addonData.intervalPower);
			writer.append("\",\"");
			writer.append(addonData.intervalAvgDragFactor);
			writer.append("\",\"");
			writer.append(addonData.ergMachineType);
		}
    }

	@Override
    public String asJson(long tStamp) {
        StringBuilder sb = new StringBuilder(getJsonHead(tStamp));
        // The addon fragment, under the key "addon", comes before the split values; the JSON
        // constructor reads it back from addon.row.
        sb.append(getAddonJson(tStamp, "addon", addonData));
        sb.append("\"time\":");
        sb.append(elapsedTime);
        sb.append(",\"dist\":");
        sb.append(distance);
        sb.append(",\"intTime\":");
        sb.append(intervalTime);
        sb.append(",\"intDist\":");
        sb.append(intervalDistance);
        sb.append(",\"intRestTime\":");
        sb.append(intervalRestTime);
        sb.append(",\"intRestDist\":");
        sb.append(intervalRestDistance);
        sb.append(",\"intType\":");
        sb.append(intervalType);
        sb.append(",\"intNum\":");
        sb.append(intervalNumber);
        sb.append("}");
        return sb.toString();
    }

	public RecordROWSplit(long tStamp, JSONObject json) {
		super(6, tStamp);
		// Keys are read in order, and org.json throws JSONException on a missing or mistyped key,
		// which ends parsing quietly, so that field and all later ones keep their default of 0.
		try {
            if (json.has("addon")) {
                addonData = (RecordROWSplitAddon)RecordROWFactory.fromJson(json.getJSONObject("addon").getJSONObject("row"), tStamp);
            }
			this.elapsedTime = (float)json.getDouble("time");
			this.distance = (float)json.getDouble("dist");
			this.intervalTime = (float)json.getDouble("intTime");
			this.intervalDistance = json.getInt("intDist");
			this.intervalRestTime = json.getInt("intRestTime");
			this.intervalRestDistance = json.getInt("intRestDist");
			this.intervalType = json.getInt("intType");
			this.intervalNumber = json.getInt("intNum");
		} catch (JSONException e) {
		}
	}

    /**
     * parses the data received from the BTLe Gatt connection
     * @param data
     */
    private void inflateBTGattData(byte[] data) {
        int dataLen = data.length;
        // Any other length leaves every field at 0. Example: a raw elapsed value of 12345 becomes
        // 123.45, and a raw distance of 5004 becomes 500.4.
        if (dataLen == CONTENTS) {
            int idx = 0;
            elapsedTime = (float)unsignedBytesToInt(data[idx++], data[idx++], data[idx++]) / 100;
            distance = (float)unsignedBytesToInt(data[idx++], data[idx++], data[idx++]) / 10;
            intervalTime = (float)unsignedBytesToInt(data[idx++], data[idx++], data[idx++]) / 10;
            intervalDistance = unsignedBytesToInt(data[idx++], data[idx++], data[idx++]);
            intervalRestTime = unsignedBytesToInt(data[idx++], data[idx++]);
            intervalRestDistance = unsignedBytesToInt(data[idx++], data[idx++]);
            intervalType = unsignedByteToInt(data[idx++]);
            intervalNumber = unsignedByteToInt(data[idx]);
        }
    }

    public boolean add(RecordROWSplitAddon addon) {
		if (addon==null) {
			return false;
		}
        // need to find out if the addon is for this split
        if (addon.elapsedTime == elapsedTime && addon.intervalNumber == intervalNumber
                && Math.abs(addon.tStamp - this.tStamp) < 300) { // within 300 ms 
            // A copy is stored, so the caller may go on reusing its addon object.
            this.addonData = addon.clone();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Split ");
        sb.append(intervalNumber);
        sb.append(" [ToT:");
        sb.append(elapsedTime);
        sb.append("sec ToD:");
        sb.append(distance);
        sb.append("m]");
        if (addonData != null) {
            sb.append(" addon:[");
            sb.append(addonData.toAddonString());
            sb.append("]");
        }
        return sb.toString();
    }

	@Override
	public boolean equals(Object o) {
		if (o instanceof RecordROWSplit) {
			RecordROWSplit d2 = (RecordROWSplit)o;
			// Records with identical values but different timestamps are not equal.
			return (d2.tStamp == this.tStamp && dataIsTheSame(d2));
		}
		return false;
	}

	@Override
	public boolean dataIsTheSame(RecordBaseROW o) {
        if (o instanceof RecordROWSplit) {
			RecordROWSplit d2 = (RecordROWSplit)o;
			// intervalType and addonData are not compared, so splits that differ only there count
			// as the same data.
			return (d2.intervalNumber == this.intervalNumber &&
					d2.elapsedTime == this.elapsedTime &&
					d2.distance == this.distance &&
					d2.intervalTime == this.intervalTime &&
					d2.intervalDistance == this.intervalDistance &&
					d2.intervalRestTime == this.intervalRestTime &&
					d2.intervalRestDistance == this.intervalRestDistance);
        }
		return false;
	}
}
