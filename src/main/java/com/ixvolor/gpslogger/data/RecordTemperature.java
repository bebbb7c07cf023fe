/*
 * Holds a timestamped temperature value. It is written to a binary stream after a type tag and
 * read back by readF08 once that tag has been consumed, or converted to and from JSON with its
 * timestamp relative to a base time.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordTemperature extends BaseRec {

	public float temperature = -1;

	public RecordTemperature(long ts, float temp) {
		tStamp = ts;
		temperature = temp;
	}

	/**
	 * ts is relative and baseTime is added back. A missing key throws IllegalArgumentException.
	 */
	public RecordTemperature(JSONObject json, long baseTime) {
		try {
			tStamp = json.getLong("ts");
			tStamp += baseTime;
			temperature = (float) json.getDouble("val");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static RecordTemperature readF08(DataInputStream is) throws IOException {
		long time = is.readLong();
		float temp = is.readFloat();
		return new RecordTemperature(time, temp);
	}

	@Override
	public void write08(DataOutputStream os) throws IOException {
		os.writeInt(10);
		os.writeLong(tStamp);
		os.writeFloat(temperature);
	}

	@Override
	public long getKey() {
		// The key scales the timestamp by 1000 and adds the type code, so records of different
		// types at the same timestamp get different keys; for example, ts 5 gives 5600.
		return tStamp * 1000 + 600;
	}

	@Override
	public RecordTemperature clone() {
		return new RecordTemperature(tStamp, temperature);
	}

	@Override
	public int getType() {
		return 600;
	}

	@Override
	public String asJson(long baseTime) {
		StringBuilder sb = new StringBuilder("\"temperature\":{\"ts\":");
		sb.append(tStamp-baseTime);
		sb.append(",\"val\":");
		sb.append(temperature);
		sb.append("}");
		return sb.toString();
	}
}
