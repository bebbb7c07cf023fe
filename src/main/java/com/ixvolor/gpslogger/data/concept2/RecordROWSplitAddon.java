/*
 * Holds the extra per-interval figures that arrive as a separate 19-byte BLE payload: stroke rate,
 * heart rates, pace, calories, speed, power, drag factor and machine type. It converts between the
 * GATT bytes, the write08 binary stream, JSON and a string form, but writes no CSV line of its
 * own. RecordROWSplit.add uses its elapsedTime, intervalNumber and tStamp to pair it with a split.
 * That split then serialises it and prints its fields.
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
 * this is an extra split row that appears every once in a while in the Concept2 ROW split stream
 */
public class RecordROWSplitAddon extends RecordBaseROW {
	/**
	 * Exact byte length of an addon payload: a 3-byte elapsed time, three 1-byte values, five
	 * 2-byte values and three 1-byte values add up to 19.
	 */
	private static final int CONTENTS = 19;

	/**
	 * RecordROWSplit.add matches this value and intervalNumber exactly against the split's own
	 * values.
	 */
	float elapsedTime; // 0.01
	int intervalAvgStrokeRate;
	int intervalWorkHR; // bpm
	int intervalRestHR; // bpm
	float intervalAvgPace; // 0.1 500m pace sec/500
	int intervalTotalCalories; // cals
	int intervalAvgCalories; // cals/hour
	double intervalSpeed; // 0.001m/s
	int intervalPower; // watts
	int intervalAvgDragFactor;
	int intervalNumber;
	int ergMachineType;

	@Override
	public void write08(DataOutputStream dos) throws IOException {
		write08Head(dos);
		dos.writeFloat(elapsedTime);
		dos.writeInt(intervalAvgStrokeRate);
		dos.writeInt(intervalWorkHR);
		dos.writeInt(intervalRestHR);
		dos.writeFloat(intervalAvgPace);
		dos.writeInt(intervalTotalCalories);
		dos.writeInt(intervalAvgCalories);
		dos.writeDouble(intervalSpeed);
		dos.writeInt(intervalPower);
		dos.writeInt(intervalAvgDragFactor);
		dos.writeInt(intervalNumber);
		dos.writeInt(ergMachineType);
	}

	public RecordROWSplitAddon(long tStamp, DataInputStream dis) {
		super(7, tStamp);
		// An IOException is rethrown unchecked, so a partly read record is never returned.
		try {
			this.elapsedTime = dis.readFloat();
			this.intervalAvgStrokeRate = dis.readInt();
			this.intervalWorkHR = dis.readInt();
			this.intervalRestHR = dis.readInt();
			this.intervalAvgPace = dis.readFloat();
			this.intervalTotalCalories = dis.readInt();
			this.intervalAvgCalories = dis.readInt();
			this.intervalSpeed = dis.readDouble();
			this.intervalPower = dis.readInt();
			this.intervalAvgDragFactor = dis.readInt();
			this.intervalNumber = dis.readInt();
			this.ergMachineType = dis.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Bare constructor used only by clone.
	 */
	private RecordROWSplitAddon(long tStamp) {
		super(7, tStamp);
	}

	public RecordROWSplitAddon(long tStamp, byte[] data) {
		super(7, tStamp);
		inflateBTGattData(data);
	}

	@Override
	public RecordROWSplitAddon clone() {
		RecordROWSplitAddon result = new RecordROWSplitAddon(this.tStamp);
		result.elapsedTime = this.elapsedTime;
		result.intervalAvgStrokeRate = this.intervalAvgStrokeRate;
		result.intervalWorkHR = this.intervalWorkHR;
		result.intervalRestHR = this.intervalRestHR;
		result.intervalAvgPace = this.intervalAvgPace;
		result.intervalTotalCalories = this.intervalTotalCalories;
		result.intervalAvgCalories = this.intervalAvgCalories;
		result.intervalSpeed = this.intervalSpeed;
		result.intervalPower = this.intervalPower;
		result.intervalAvgDragFactor = this.intervalAvgDragFactor;
		result.intervalNumber = this.intervalNumber;
		result.ergMachineType = this.ergMachineType;
		return result;
	}

    @Override
    public void writeDataLineToCSV(ExportWriter writer) {
    }

	@Override
    public String asJson(long tStamp) {
        // These key names are the ones the JSON constructor reads back, so renaming a key on one
        // side breaks the other.
        StringBuilder sb = new StringBuilder(getJsonHead(tStamp));
        sb.append("\"time\":");
        sb.append(elapsedTime);
        sb.append(",\"intAvgStrokeRate\":");
        sb.append(intervalAvgStrokeRate);
        sb.append(",\"intWorkHr\":");
        sb.append(intervalWorkHR);
        sb.append(",\"intRestHr\":");
        sb.append(intervalRestHR);
        sb.append(",\"intAvgPace\":");
        sb.append(intervalAvgPace);
        sb.append(",\"intTotCals\":");
        sb.append(intervalTotalCalories);
        sb.append(",\"intAvgCals\":");
        sb.append(intervalAvgCalories);
        sb.append(",\"intSpeed\":");
        sb.append(intervalSpeed);
        sb.append(",\"intPow\":");
        sb.append(intervalPower);
        sb.append(",\"intAvgDragFac\":");
        sb.append(intervalAvgDragFactor);
        sb.append(",\"intNum\":");
        sb.append(intervalNumber);
        sb.append(",\"ergMachType\":");
        sb.append(ergMachineType);
        sb.append("}");
        return sb.toString();
    }

	public RecordROWSplitAddon(long tStamp, JSONObject json) {
		super(7, tStamp);
		// A missing or mistyped key raises JSONException, which ends parsing quietly, so that
		// field and all later ones keep their default of 0.
		try {
			this.elapsedTime = (float)json.getDouble("time");
			this.intervalAvgStrokeRate = json.getInt("intAvgStrokeRate");
			this.intervalWorkHR = json.getInt("intWorkHr");
			this.intervalRestHR = json.getInt("intRestHr");
			this.intervalAvgPace = (float)json.getDouble("intAvgPace");
			this.intervalTotalCalories = json.getInt("intTotCals");
			this.intervalAvgCalories = json.getInt("intAvgCals");
			this.intervalSpeed = json.getDouble("intSpeed");
			this.intervalPower = json.getInt("intPow");
			this.intervalAvgDragFactor = json.getInt("intAvgDragFac");
			this.intervalNumber = json.getInt("intNum");
			this.ergMachineType = json.getInt("ergMachType");
		} catch (JSONException e) {
		}
	}

    /**
     * parses the data received from the BTLe Gatt connection
     * @param data
     */
    private void inflateBTGattData(byte[] data) {
        int dataLen = data.length;
        // Any other length leaves every field at 0. Example: a raw pace of 1185 becomes 118.5, a
        // raw speed of 4250 becomes 4.25, and a raw elapsed value of 12345 becomes 123.45.
        if (dataLen == CONTENTS) {
            int idx = 0;
            this.elapsedTime = (float)unsignedBytesToInt(data[idx++], data[idx++], data[idx++]) / 100;
            this.intervalAvgStrokeRate = unsignedByteToInt(data[idx++]);
            this.intervalWorkHR = unsignedByteToInt(data[idx++]);
            this.intervalRestHR = unsignedByteToInt(data[idx++]);
            this.intervalAvgPace = (float)unsignedBytesToInt(data[idx++], data[idx++]) / 10;
            this.intervalTotalCalories = unsignedBytesToInt(data[idx++], data[idx++]);
            this.intervalAvgCalories = unsignedBytesToInt(data[idx++], data[idx++]);
            this.intervalSpeed = (double)unsignedBytesToInt(data[idx++], data[idx++]) / 1000;
            this.intervalPower = unsignedBytesToInt(data[idx++], data[idx++]);
            this.intervalAvgDragFactor = unsignedByteToInt(data[idx++]);
            this.intervalNumber = unsignedByteToInt(data[idx++]);
            this.ergMachineType = unsignedByteToInt(data[idx]);
        }
    }

	@Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Split ");
        sb.append(intervalNumber);
        sb.append(" [ToT:");
        sb.append(elapsedTime);
        sb.append("sec ");
        sb.append(toAddonString());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Used both by toString here and by RecordROWSplit.toString for an attached addon; it prints
     * only drag factor, average calories, pace and stroke rate.
     */
    public String toAddonString() {
        StringBuffer sb = new StringBuffer();
        sb.append("avgDragF:");
        sb.append(intervalAvgDragFactor);
        sb.append(" avgCals:");
        sb.append(intervalAvgCalories);
        sb.append("cals/HR avgPace:");
        sb.append(intervalAvgPace);
        sb.append("s/500m avgStokes:");
        sb.append(intervalAvgStrokeRate);
        sb.append("p/min");
        return sb.toString();
    }

	@Override
	public boolean equals(Object o) {
		if (o instanceof RecordROWSplitAddon) {
			RecordROWSplitAddon d2 = (RecordROWSplitAddon)o;
			// Unlike dataIsTheSame, this also requires the timestamps to match.
			return (d2.tStamp == this.tStamp && dataIsTheSame(d2));
		}
		return false;
	}

	@Override
	public boolean dataIsTheSame(RecordBaseROW o) {
		if (o instanceof RecordROWSplitAddon) {
			RecordROWSplitAddon d2 = (RecordROWSplitAddon)o;
			// Only seven fields are compared; stroke rate, heart rates, total calories and machine
			// type are ignored.
			return (d2.intervalNumber == this.intervalNumber &&
					d2.elapsedTime == this.elapsedTime &&
					d2.intervalPower == this.intervalPower &&
					d2.intervalSpeed == this.intervalSpeed &&
					d2.intervalAvgDragFactor == this.intervalAvgDragFactor &&
					d2.intervalAvgCalories == this.intervalAvgCalories &&
					d2.intervalAvgPace == this.intervalAvgPace);
		}
		return false;
	}
}
