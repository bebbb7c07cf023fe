/*
 * Holds one power reading: timestamp, channel index, power value and an optional balance, with
 * NOBALANCE_VALUE marking the balance as absent. write08 chooses between two binary layouts
 * depending on whether balance is set, and readF08 and readF08Ext read them back. asJson and the
 * JSON constructor convert to and from a form whose timestamp is relative to stsOffs. Static
 * helpers average lists or arrays of readings.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPOW extends BaseRec
{
	public final static int[] MAX = { -1, -1, -1 };
	/**
	 * Three placeholder readings for indices 0 to 2 with power -1, the pattern that isNoPower
	 * detects.
	 */
	public final static RecordPOW []POWS = 
		{ new RecordPOW( -1, 0, -1, -1), new RecordPOW(-1, 1, -1, -1), new RecordPOW( -1, 2, -1, -1 ) };
	public final static int BALANCE_OFFSET = 50;
	/**
	 * Evaluates to -51, the marker for no balance.
	 */
	public final static int NOBALANCE_VALUE = -(BALANCE_OFFSET + 1);
	
	/**
	 * Averages timestamps with long division, and power and balance with float division truncated
	 * toward zero; idx is taken from the last element. Example: pow 100 and 101 gives 201/2.0 =
	 * 100.5, stored as 100. A single element is copied, and an empty list throws
	 * ArithmeticException at tStamp/dg.
	 */
	public static RecordPOW genAvg(ArrayList< RecordPOW > values)
	{
		final int dg = values.size();
		if ( dg == 1 ) {
			final RecordPOW r = values.get( 0 );
			return new RecordPOW( r.tStamp, r.idx, r.pow, r.bal );
		}
		long idx = -1;
		long tStamp = 0;
		long pow = 0;
		long bal = 0;
		for ( RecordPOW val : values ) {
			idx = val.idx;
			tStamp += val.tStamp;
			pow += val.pow;
			bal += val.bal;
		}
		return new RecordPOW( (tStamp/dg), (int) idx, (int) (pow/(float)dg), (int) (bal/(float)dg) );
	}
	
	public int idx = -1;
	public int pow = -1;
	public int bal = NOBALANCE_VALUE;
	public double avgPow = -1;
	public double avgBal = NOBALANCE_VALUE;
	
	public long sumPOW = 0;
	public long sumPOWBal = 0;

	public RecordPOW(long tStamp, int idx, int pow)
	{
		super();
		this.tStamp = tStamp;
		this.idx = idx;
		this.pow = pow;
	}

	public RecordPOW(long tStamp, int idx, int pow, int bal)
	{
		super();
		this.tStamp = tStamp;
		this.idx = idx;
		this.pow = pow;
		this.bal = bal;
	}
	
	public RecordPOW(JSONObject ob, long stsOffs)
	{
		try {
			this.tStamp = ob.getLong( "ts" ) + stsOffs;
			this.pow = ob.getInt( "val" );
			if ( ob.has( "bal" ) ) {
				this.bal = ob.getInt( "bal" );
			}
			// A missing idx defaults to 0, matching asJson, which omits idx when it is 0.
			if ( ob.has( "idx" ) ) {
				this.idx = ob.getInt( "idx" );
			} else {
				this.idx = 0;
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static RecordPOW readF08(DataInputStream ds) throws IOException
	{
		final long ts = ds.readLong();
		final int idx = ds.readInt();
		final int pow = ds.readInt();
		return new RecordPOW( ts, idx, pow, NOBALANCE_VALUE );
	}
	
	/**
	 * Reads the layout that write08 uses when balance is set, starting after its leading int 8.
	 * After pow comes an extension count, and if it is positive, one balance int follows.
	 */
	public static RecordPOW readF08Ext(DataInputStream ds) throws IOException
	{
		// BALANCE 
		final long ts = ds.readLong();
		final int idx = ds.readInt();
		final int pow = ds.readInt();
		final int extLen = ds.readInt();
		if ( extLen > 0 ) {
			final int bal = ds.readInt();
			return new RecordPOW( ts, idx, pow, bal );
		}
		return new RecordPOW( ts, idx, pow, NOBALANCE_VALUE );
	}
	
	@Override
	public void write08(DataOutputStream ds) throws IOException
	{
		// A leading int 8 marks the layout with balance, and 5 the layout without.
		if ( bal != NOBALANCE_VALUE ) {
			ds.writeInt( 8 );
			ds.writeLong( this.tStamp );
			ds.writeInt( this.idx );
			ds.writeInt( this.pow );
			ds.writeInt( 1 );
			ds.writeInt( this.bal );
		} else {
			ds.writeInt( 5 );
			ds.writeLong( this.tStamp );
			ds.writeInt( this.idx );
			ds.writeInt( this.pow );
		}
	}

	/**
	 * Averages only non-negative power values, so 100, -1, 200 gives 150. A null array gives 0,
	 * and if no value is non-negative, 0f/0f yields NaN.
	 */
	public static float calcAvgValue(RecordPOW []arr)
	{
		float sum = 0f;
		if ( arr != null ) {
			int n=0;
			for ( int i=0; i<arr.length; i++ ) {
				if ( arr[i].pow >= 0 ) {
					sum += (float)arr[ i ].pow;
					n++;
				}
			}
			sum /= (float) n;
		}
		return sum;
	}
	
	public static boolean isNoPower(RecordPOW []arr)
	{
		return arr != null 
			&& ( arr.length == 3 )
			&& ( arr[0].pow == -1 )
			&& ( arr[1].pow == -1 )
			&& ( arr[2].pow == -1 );
	}
	
	@Override
	public int getType()
	{
		return 500;
	}

	@Override
	public long getKey()
	{
		return ( tStamp * 1000L ) + 500L;
	}

	@Override
	public RecordPOW clone()
	{
		// Copies only tStamp, idx, pow and bal; the average and sum fields start at their
		// defaults.
		return new RecordPOW( tStamp, idx, pow, bal );
	}

	@Override
	public String asJson(long stsOffs)
	{
		// need no idx field in JSON when idx=0
		StringBuilder sbld = new StringBuilder();
		sbld.append( "\"pow\":{" );
		// Example: tStamp 5000, stsOffs 2000, idx 0, pow 250 and no balance give
		// "pow":{"ts":3000,"val":250}.
		sbld.append( "\"ts\":" ).append( tStamp-stsOffs ).append( "," );
		if ( bal != NOBALANCE_VALUE ) {
			sbld.append( "\"bal\":" ).append( bal ).append( "," );
		}
		if ( idx != 0 ) {
			sbld.append( "\"idx\":" ).append( idx ).append( "," );
		}
		sbld.append( "\"val\":" ).append( pow ).append( "}" );
		return sbld.toString();
	}
}
