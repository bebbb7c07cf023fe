/*
 * Holds one PSI value with its timestamp. write08 writes a leading int 7, the timestamp and the
 * float, and readF08 reads them back starting after that int. asJson and the JSON constructor use
 * a timestamp relative to stsOffs.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPSI extends BaseRec
{
	public float psi = -1.0f;
	public float avgPsi = Float.NaN;
	public double rtAdj = 0.0d;
	
	/**
	 * Unlike RecordPOW.genAvg, a single element is returned as the same instance rather than a
	 * copy. Timestamps are averaged with long division, and an empty list throws
	 * ArithmeticException.
	 */
	public static RecordPSI genAvg(ArrayList<RecordPSI> values)
	{
		final int dg = values.size();
		if ( dg == 1 ) {
			return values.get( 0 );
		}
		long ts = 0;
		float sum = 0f;
		for ( RecordPSI val : values ) {
			ts += val.tStamp;
			sum += val.psi;
		}
		return new RecordPSI( (ts/dg), (sum/dg) );
	}

	public RecordPSI(long timestamp, float psi)
	{
		super();
		this.tStamp = timestamp;
		this.psi = psi;
	}

	/**
	 * ts is relative to stsOffs. A missing "ts" or "val" throws IllegalArgumentException.
	 */
	public RecordPSI(JSONObject ob, long stsOffs)
	{
		try {
			this.tStamp = ob.getLong( "ts" ) + stsOffs;
			this.psi = (float) ob.getDouble( "val" );
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static RecordPSI readF08(DataInputStream ds) throws IOException
	{
		final long ts = ds.readLong();
		return new RecordPSI( ts, ds.readFloat() );
	}
	
	@Override
	public void write08(DataOutputStream ds) throws IOException
	{
		ds.writeInt( 7 );
		ds.writeLong( this.tStamp );
		ds.writeFloat( this.psi );
	}

	@Override
	public int getType()
	{
		return 800;
	}

	@Override
	public long getKey()
	{
		return ( tStamp * 1000L ) + 800L;
	}

	/**
	 * Copies only tStamp and psi; avgPsi and rtAdj return to their defaults.
	 */
	@Override
	public RecordPSI clone()
	{
		return new RecordPSI( this.tStamp, this.psi );
	}

	@Override
	public String asJson(long stsOffs)
	{
		// Example: tStamp 5000, stsOffs 2000 and psi 32.5 give "psi":{"ts":3000,"val":32.5}.
		return "\"psi\":{\"ts\":" + (tStamp-stsOffs) + ",\"val\":" + psi + "}";
	}
}
