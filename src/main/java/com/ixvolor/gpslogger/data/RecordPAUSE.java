/*
 * Records a pause or resume event at a timestamp, with a flag telling whether it was automatic.
 * write08 writes a leading int 0, the timestamp and the two flags, and readF08 reads them back
 * starting after that int. The JSON form stores the timestamp relative to stsOffs.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPAUSE extends BaseRec
{
	public boolean isPauseON = true;
	public boolean isAutoPause = false;
	
	public RecordPAUSE(long ts, boolean isOn, boolean isAuto)
	{
		this.tStamp = ts;
		this.isPauseON = isOn;
		this.isAutoPause = isAuto;
	}

	/**
	 * The pause or continue state comes from the caller, because asJson encodes it in the key name
	 * rather than in a field.
	 */
	public RecordPAUSE(boolean onPause, JSONObject ob, long stsOffs)
	{
		try {
			this.tStamp = ob.getLong( "ts" ) + stsOffs;
			this.isPauseON = onPause;
			this.isAutoPause = ob.getBoolean( "auto" );
		} catch (JSONException e) {
		}
	}

	@Override
	public int getType()
	{
		return 400;
	}

	public static RecordPAUSE readF08(DataInputStream ds) throws IOException
	{
		final long ts = ds.readLong();
		final boolean isOn = ds.readBoolean();
		final boolean isAuto = ds.readBoolean();
		return new RecordPAUSE( ts, isOn, isAuto );
	}
	
	@Override
	public void write08(DataOutputStream ds) throws IOException
	{
		ds.writeInt( 0 );
		ds.writeLong( this.tStamp );
		ds.writeBoolean( isPauseON );
		ds.writeBoolean( isAutoPause );
	}
	
	@Override
	public long getKey()
	{
		// Example: tStamp 1234 gives 1234400.
		return ( tStamp * 1000L ) + 400L;
	}

	@Override
	public RecordPAUSE clone()
	{
		return new RecordPAUSE( this.tStamp, this.isPauseON, this.isAutoPause );
	}

	@Override
	public String asJson(long stsOffs)
	{
		if ( isPauseON ) {
			return "\"pause\":{\"ts\":" + (tStamp-stsOffs) + ",\"auto\":" + isAutoPause + "}";
		} else {
			return "\"continue\":{\"ts\":" + (tStamp-stsOffs) + ",\"auto\":" + isAutoPause + "}";
		}
	}
}
