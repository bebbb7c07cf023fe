/*
 * Groups the NMEA sentences that share one receive timestamp into one record. NmeaSentence splits
 * each incoming sentence into comma fields. processNmeaSentence appends it to the list and copies
 * selected GGA and GSA fields into the extras bundle, where a later sentence overwrites an earlier
 * value under the same key. checkSentenceForCurrentTimeStampAndAddIfPossible accepts a sentence
 * only when its timestamp equals the one given at construction. write08 and readF08 serialize the
 * list as length-prefixed ASCII strings, and writePlainBytesAsTextLine writes it as
 * CRLF-terminated text lines.
 */
package com.ixvolor.gpslogger.data;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * NMEA sentence collector that is capable to store multiple records from single timestamp.
 * 
 */
public class RecordNmea extends BaseRec
{
	/**
	 * Keys in the extras bundle that processNmeaSentence fills; getGeoIdHeight reads back the
	 * GeoIdHeight entry.
	 */
	public final static String AgeOfDgpsData = "ageofd";
	public final static String DgpsId = "gpsid";
	public final static String GeoIdHeight = "geohei";
	
	public final static String PDOP = "pdop";
	public final static String HDOP = "hdop";
	public final static String VDOP = "vdop";
	
	/**
	 * Sentences are encoded to bytes as ASCII when serialized.
	 */
	private static final Charset ascii = Charset.forName("US-ASCII");
	/**
	 * Shared one-field array for null or blank input, so nmeaParts[0] exists and the type checks
	 * return false.
	 */
	private static final String []EMPTY = { "" };
	
	/**
	 * Holds one sentence split on commas. The getters read fixed field positions of the NMEA 0183
	 * GGA and GSA layouts. They return null when the sentence is of the other type, is too short,
	 * or the field is blank.
	 */
	public class NmeaSentence
	{
		private String []nmeaParts;
		
		public NmeaSentence(String sentence)
		{
			if ( isNullOrEmpty(sentence) ) {
				nmeaParts = RecordNmea.EMPTY;
			} else {
				// Trimming removes the line ending before splitting. String.split drops trailing
				// empty fields, so the array can be shorter than the field count; the length
				// checks in the getters guard against this.
				nmeaParts = sentence.trim().split(",");
			}
		}
		
		@Override
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			for ( int i=0; i<nmeaParts.length; i++ ) {
				sbuf.append( nmeaParts[ i ] );
				if ( (i+1) < nmeaParts.length ) {
					sbuf.append( ',' );
				}
			}
			return sbuf.toString();
		}
		
		public boolean isGGA()
		{
			// Matching a substring of the first field accepts any talker prefix, such as "$GPGGA"
			// or "$GNGGA".
			return nmeaParts[ 0 ].toUpperCase( Locale.US ).contains( "GGA" );
		}

		public boolean isGSA()
		{
			return nmeaParts[ 0 ].toUpperCase( Locale.US ).contains( "GSA" );
		}

		public boolean isLocationSentence()
		{
			return isGSA() || isGGA();
		}

		public String getLatestPdop()
		{
			if ( isGSA() ) {
				// GSA field 15 is PDOP.
				if ( nmeaParts.length > 15 ) {
					if ( !isNullOrEmpty( nmeaParts[ 15 ] ) ) {
						return nmeaParts[ 15 ];
					}
				}
			}
			return null;
		}

		public String getLatestVdop()
		{
			if ( isGSA() ) {
				// Field 17 (VDOP) is the last field and carries the checksum, so "1.5*33" yields
				// "1.5". A field such as "*33" means the value is empty, and null is returned.
				if ( nmeaParts.length > 17 ) {
					if ( !isNullOrEmpty( nmeaParts[ 17 ] ) ) {
						if ( !nmeaParts[ 17 ].startsWith( "*" ) ) {
							return nmeaParts[ 17 ].split( "\\*" )[0];
						}
					}
				}
			}
			return null;
		}

		public String getLatestHdop()
		{
			// HDOP is GGA field 8 or GSA field 16; both feed the same HDOP extra.
			if ( isGGA() ) {
				if ( nmeaParts.length > 8 ) {
					if ( !isNullOrEmpty( nmeaParts[ 8 ] ) ) {
						return nmeaParts[ 8 ];
					}
				}
			} else if ( isGSA() ) {
				if ( nmeaParts.length > 16 ) {
					if ( !isNullOrEmpty( nmeaParts[ 16 ] ) ) {
						return nmeaParts[ 16 ];
					}
				}
			}
			return null;
		}
		
		public String getGeoIdHeight()
		{
			// GGA field 11 is the geoid separation.
			if ( isGGA() ) {
				if ( nmeaParts.length > 11 ) {
					if ( !isNullOrEmpty( nmeaParts[ 11 ] ) ) {
						return nmeaParts[ 11 ];
					}
				}
			}
			return null;
		}
		
		public String getAgeOfDgpsData()
		{
			if ( isGGA() ) {
				// GGA field 13 is the age of differential data.
				if ( nmeaParts.length > 13 ) {
					if ( !isNullOrEmpty( nmeaParts[ 13 ] ) ) {
						return nmeaParts[ 13 ];
					}
				}
			}
			return null;
		}
		
		public String getDgpsId()
		{
			if ( isGGA() ) {
				// Field 14, the station id, ends the GGA sentence, so its checksum is stripped the
				// same way as VDOP in getLatestVdop.
				if ( nmeaParts.length > 14 ) {
					if ( !isNullOrEmpty( nmeaParts[ 14 ] ) ) {
						if ( !nmeaParts[ 14 ].startsWith( "*" ) ) {
							return nmeaParts[ 14 ].split( "\\*" )[0];
						}
					}
				}
			}
			return null;
		}
	}
		
	/**
	 * Receive timestamp used only to decide whether further sentences belong to this record;
	 * tStamp holds the GPS time used for keys and serialization.
	 */
	private final long nmeaTS;
	
	private ArrayList<NmeaSentence> nmeaCollection = new ArrayList<RecordNmea.NmeaSentence>( 5 );
	private Bundle extras = new Bundle();
	
	public RecordNmea(long uts, long gpstime, String nmeaSentence)
	{
		this.nmeaTS = uts;
		this.tStamp = gpstime;
		processNmeaSentence( nmeaSentence );
	}

	/**
	 * Used by clone. The bundle and list are copied, so adding sentences to the copy leaves the
	 * source unchanged. The ArrayList copy is shallow, however, so the NmeaSentence objects are
	 * shared.
	 */
	private RecordNmea(long uts, long gpstime, 
			ArrayList<NmeaSentence> list,
			Bundle bundle)
	{
		this.nmeaTS = uts;
		this.tStamp = gpstime;
		extras = (Bundle) bundle.clone();
		nmeaCollection = (ArrayList<NmeaSentence>) list.clone();
	}
	
	public boolean isValid()
	{
		return nmeaCollection.size() > 0;
	}
	
	/**
	 * When uts differs, returns false without storing the sentence, leaving the caller to start a
	 * new record for it.
	 */
	public boolean checkSentenceForCurrentTimeStampAndAddIfPossible(long uts, String nmeaSentence)
	{
		if ( this.nmeaTS == uts ) {
			processNmeaSentence( nmeaSentence );
			return true;
		}
		return false;
	}

	/**
	 * Every sentence is added to the list, including types other than GGA and GSA, but only those
	 * two update extras. HDOP comes from both types, so whichever arrives last wins.
	 */
	private void processNmeaSentence(String nmeaSentence)
	{
		NmeaSentence nmeaObj = new NmeaSentence(nmeaSentence);
		if ( nmeaObj.isGGA() ) {
			String dgpsId = nmeaObj.getDgpsId();
			String dgpsAge = nmeaObj.getAgeOfDgpsData();
			String geoIdHeight = nmeaObj.getGeoIdHeight();
			String hdopStr = nmeaObj.getLatestHdop();
			if ( dgpsId != null ) {
				extras.putString( DgpsId, dgpsId );
			}
			if ( dgpsAge != null ) {
				extras.putString( AgeOfDgpsData, dgpsAge );
			}
			if ( geoIdHeight != null ) {
				extras.putString( GeoIdHeight, geoIdHeight );
			}
			if ( hdopStr != null ) {
				extras.putString( RecordNmea.HDOP, hdopStr );
			}
		}
		else if ( nmeaObj.isGSA() ) {
			String hdopStr = nmeaObj.getLatestHdop();
			String vdopStr = nmeaObj.getLatestVdop();
			String pdopStr = nmeaObj.getLatestPdop();
			if ( pdopStr != null ) {
				extras.putString( RecordNmea.PDOP, pdopStr );
			}
			if ( vdopStr != null ) {
				extras.putString( RecordNmea.VDOP, vdopStr );
			}
			if ( hdopStr != null ) {
				extras.putString( RecordNmea.HDOP, hdopStr );
			}
		}
		nmeaCollection.add( nmeaObj );
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || ( str.trim().length() == 0 );
	}
	
	@Override
	public int getType()
	{
		return 1;
	}
	
	@Override
	public RecordNmea clone()
	{
		return new RecordNmea( this.nmeaTS, this.tStamp, this.nmeaCollection, this.extras );
	}
	
	/**
	 * Reads the layout that follows write08's leading int: a long timestamp, a sentence count,
	 * then for each sentence an int length and that many bytes. The timestamp becomes both uts and
	 * GPS time, so every later sentence passes the timestamp check. A count of zero returns null.
	 */
	public static RecordNmea readF08(DataInputStream ds) throws IOException
	{
		RecordNmea retval = null;
		final long uts = ds.readLong();
		final int len = ds.readInt();
		for ( int i=0; i<len; i++ ) {
			int bufElementLen = ds.readInt();
			byte []elementBuf = readElement( ds, bufElementLen );
			if ( retval == null ) {
				retval = new RecordNmea( uts, uts, ( new String( elementBuf) ) );
			} else {
				retval.checkSentenceForCurrentTimeStampAndAddIfPossible( uts, new String( elementBuf ) );
			}
		}
		return retval;
	}
	
	/**
	 * Reads in chunks of at most 4096 bytes instead of allocating the declared length at once. If
	 * the stream ends early, the loop stops and the shorter array is returned; a negative length
	 * throws.
	 */
	private static byte[] readElement(DataInputStream ds, int len) throws IOException
	{
		if ( len < 0 ) {
			throw new IOException( "Invalid NMEA element length: " + len );
		}
		final int chunkLen = Math.min( len, 4096 );
		ByteArrayOutputStream bos = new ByteArrayOutputStream( chunkLen );
		byte []chunk = new byte[ chunkLen ];
		int remaining = len;
		while ( remaining > 0 ) {
			// DataInputStream.read may return fewer bytes than requested, so remaining tracks
			// progress.
			int n = ds.read( chunk, 0, Math.min( remaining, chunk.length ) );
			if ( n < 0 ) {
				break;
			}
			bos.write( chunk, 0, n );
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	@Override
	public void write08(DataOutputStream ds) throws IOException
	{
		// An empty record writes nothing, not even the leading int.
		if ( nmeaCollection != null ) {
			final int dataElementsCount = nmeaCollection.size();
			if ( dataElementsCount > 0 ) {
				ds.writeInt( 12 );
				ds.writeLong( tStamp );
				ds.writeInt( dataElementsCount );
				for ( NmeaSentence sentence : nmeaCollection ) {
					final byte []bufElement = sentence.toString().getBytes( ascii );
					ds.writeInt( bufElement.length );
					ds.write( bufElement );
				}
			}
		}
	}
	
	/**
	 * Writes actual NMEA raw data in text lines form
	 * @param ds
	 * @throws IOException
	 */
	public void writePlainBytesAsTextLine(DataOutputStream ds) throws IOException
	{
		if ( nmeaCollection != null ) {
			if ( nmeaCollection.size() > 0 ) {
				for ( NmeaSentence sentence : nmeaCollection ) {
					// Each sentence is rebuilt by joining its fields with commas and ends with
					// CRLF.
					final byte []bufElement = new String( sentence.toString() + "\r\n" ).getBytes( ascii );
					ds.write( bufElement );
				}
			}
		}
	}

	/**
	 * Example: tStamp 1234 gives key 1234001. This sorts before the RecordPAUSE (1234400),
	 * RecordPOW (1234500) and RecordPSI (1234800) keys for the same tStamp.
	 */
	@Override
	public long getKey()
	{
		// shift allows to keep NMEA sentences before actual location/measuring
		return tStamp * 1000L + 1;
	}
	
	/**
	 * Returns the value saved from the latest GGA sentence with a non-blank field 11, or null if
	 * there was none.
	 */
	public String getGeoIdHeight()
	{
		return extras.getString( GeoIdHeight );
	}
}
