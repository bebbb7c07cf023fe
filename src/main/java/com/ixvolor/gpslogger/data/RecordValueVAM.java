/*
 * Holds a timestamped VAM value for the binary stream. write08 emits a tag, the timestamp and the
 * float, and readF08 reads the timestamp and the float after the tag has been consumed.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordValueVAM extends BaseRec {

	public float vam = -1;

	public RecordValueVAM(long ts, float vam) {
		super();
		tStamp = ts;
		this.vam = vam;
	}



	public static RecordValueVAM readF08(DataInputStream is) throws IOException {
		long time = is.readLong();
		float vam = is.readFloat();
		return new RecordValueVAM(time, vam);
	}

	@Override
	public void write08(DataOutputStream os) throws IOException {
		os.writeInt(80);
		os.writeLong(tStamp);
		os.writeFloat(vam);
	}

	@Override
	public RecordValueVAM clone() {
		return new RecordValueVAM(tStamp, vam);
	}

	@Override
	public long getKey() {
		return -1;
	}

	@Override
	public int getType() {
		return -1;
	}
}
