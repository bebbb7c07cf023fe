/*
 * Marks the point where recording stopped and carries only a timestamp. write08 writes its own tag
 * before the timestamp, while readF08 expects that tag to be consumed already and reads only the
 * long. getKey and getType both return -1.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordRecordingStoppedMarker extends BaseRec {

	public static RecordRecordingStoppedMarker readF08(DataInputStream is) throws IOException {
		long time = is.readLong();
		return new RecordRecordingStoppedMarker(time);
	}

	@Override
	public void write08(DataOutputStream os) throws IOException {
		os.writeInt(999999);
		os.writeLong(tStamp);
	}

	public RecordRecordingStoppedMarker(long ts) {
		tStamp = ts;
	}

	@Override
	public RecordRecordingStoppedMarker clone() {
		return new RecordRecordingStoppedMarker(tStamp);
	}

	@Override
	public long getKey() {
		return -1;
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public String asJson(long baseTime) {
		// The timestamp is stored relative to baseTime, and the JSON constructor adds baseTime
		// back.
		StringBuilder sb = new StringBuilder("\"end\":{\"ts\":");
		sb.append(tStamp-baseTime);
		sb.append("}");
		return sb.toString();
	}

	public RecordRecordingStoppedMarker(JSONObject json, long baseTime) {
		try {
			tStamp = json.getLong("ts");
			tStamp += baseTime;
		} catch (JSONException e) {
			// eat and ignore
		}

	}
}
