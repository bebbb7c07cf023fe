package com.ixvolor.gpslogger;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.os.ParcelUuid;
import android.util.Log;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.BtLeUUIDBeacon;
import com.ixvolor.gpslogger.data.RecordBtLeUUID;
import com.ixvolor.gpslogger.dimension.Localizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private        GPSLoggerCore            _logger                  = null;
	private        boolean                  mScannResultsOnStart     = false;
	private static Localizer                iNonInalizedTreadMillDataLocalizer;
	private static Formatter                iNoneInalizedTreadMillDataFormatter;
	
	/**
	 * Turns scan results into entries in mBeaconContainer, keyed by device address, and reports
	 * each new beacon, and each change in the beacon count, to _logger.
	 */
	private class BtLeUUIDBeaconScanCallback extends ScanCallback
	{
		private long				iLastContainerCheckTs	= 0;
		private MySimpleTimer		iTimoutTimer 			= null;
		private ParcelUuid			mScanUUID				= BtleAntpConst.THE_EVIL_ENF_UUID;
		private int					mTYPEPREFIX				= 0;

		/**
		 * A null UUID makes handleResult check each device's own UUIDs. The type prefix is 1 only
		 * for THE_EVIL_SCF_UUID and 0 for anything else.
		 */
		protected void setScanUUID(ParcelUuid UUID)
		{
			this.mScanUUID = UUID;

			if (UUID != null && UUID.equals(BtleAntpConst.THE_EVIL_SCF_UUID))
			{
				mTYPEPREFIX = 1;
			}
			else
			{
				mTYPEPREFIX = 0;
			}
		}

		private void handleResult(ScanResult result)
		{
			mScannResultsOnStart = true;
			
			long tStamp = GPSLoggerCore.getCurrentTimestamp();

			if (iTimoutTimer == null || iTimoutTimer.iIsTimeoutCheckerRunning == false)
			{
				iTimoutTimer = new MySimpleTimer(this);
				// The flag must be set before start(), because the constructor clears it and run()
				// would otherwise exit at once. A stopped thread is never reused; a new one is
				// made.
				iTimoutTimer.iIsTimeoutCheckerRunning = true;
				iTimoutTimer.start();
			}

			// The watchdog times its sleep and its expiry from this timestamp.
			iTimoutTimer.iLastScanEvent = tStamp;

			BluetoothDevice dev = result.getDevice();

			// Any exception from here on drops this one result, and nothing is recorded for it.
			try
			{
				if (mScanUUID == null)
				{
					if (dev != null)
					{
						ParcelUuid[] uuids = null;

						try
						{
							// A SecurityException leaves uuids null, so the result goes to the
							// service-data branch below.
							uuids = dev.getUuids();
						}
						catch (SecurityException se)
						{
							Log.d("BTLE", "" + se.getMessage());
						}

						if (uuids != null)
						{
							for (int i = 0; i < uuids.length; i++)
							{
								boolean isEF = uuids[i].equals(BtleAntpConst.THE_EVIL_ENF_UUID);

								// The first matching UUID wins: ENF gives type 0 and SCF gives
								// type 1. The break stops any further matches for this device.
								if (isEF || uuids[i].equals(BtleAntpConst.THE_EVIL_SCF_UUID))
								{
									ScanRecord srec = result.getScanRecord();

									if (srec != null)
									{
										if (isEF)
										{
											processDevice(tStamp, 0, dev.getAddress(), result, srec.getServiceData(uuids[i]));
										}
										else
										{
											processDevice(tStamp, 1, dev.getAddress(), result, srec.getServiceData(uuids[i]));
										}
									}
									else
									{
										if (isEF)
										{
											processDevice(tStamp, 0, dev.getAddress(), result, null);
										}
										else
										{
											processDevice(tStamp, 1, dev.getAddress(), result, null);
										}
									}
									
									break;
								}
							}
						}
						else
						{
							// Without device UUIDs, only non-empty service data counts. ENF is
							// tried before SCF, and a device with neither is ignored.
							ScanRecord srec = result.getScanRecord();

							if (srec != null)
							{
								byte[] sd = srec.getServiceData(BtleAntpConst.THE_EVIL_ENF_UUID);

								if (sd != null && sd.length > 0)
								{
									processDevice(tStamp, 0, dev.getAddress(), result, sd);
								}
								else
								{
									sd = srec.getServiceData(BtleAntpConst.THE_EVIL_SCF_UUID);

									if (sd != null && sd.length > 0)
									{
										processDevice(tStamp, 1, dev.getAddress(), result, sd);
									}
								}
							}
						}
					}
				}
				else
				{
					ScanRecord srec = result.getScanRecord();

					if (srec != null)
					{
						processDevice(tStamp, mTYPEPREFIX, dev.getAddress(), result, srec.getServiceData(mScanUUID));
					}
					else
					{
						processDevice(tStamp, mTYPEPREFIX, dev.getAddress(), result, null);
					}
				}
			}
			catch (Throwable e)
			{
			}
		}

		private void processDevice(long tStamp, int type, String _addr, ScanResult result, byte[] sdata)
		{
			int _rssi = result.getRssi();
			long _ts = result.getTimestampNanos();

			boolean newOne = false;
			
			// The count is read before the update so that a change caused by expiry can be
			// reported below.
			int beaconCountOld = mBeaconContainer.size();

			BtLeUUIDBeacon b	= null;
			
			synchronized (mBeaconContainer)
			{
				b = mBeaconContainer.get(_addr);

				// The first sighting stores the service data, or NODATA when there is none. Later
				// sightings only add RSSI, so the stored data is never replaced.
				if (b == null)
				{
					b = new BtLeUUIDBeacon(_addr, tStamp);

					if (sdata != null)
					{
						b.data = sdata;
					}
					else
					{
						b.data = BtLeUUIDBeacon.NODATA;
					}

					mBeaconContainer.put(_addr, b);
					newOne = true;
				}
				else
				{
					b.addRssi(_ts, _rssi, tStamp);
				}

				// Expiry runs at most every 30 s on incoming results, and also on every new
				// beacon.
				if (iLastContainerCheckTs + 30 * 1000 < tStamp || newOne)
				{
					checkForOutdatedBeaconsInt(tStamp);
				}
			}
			
			// A new beacon is reported with its data. Otherwise a record with null data is sent
			// only when expiry changed the count.
			if (newOne)
			{
				_logger.newBtLeUUIDReceived(new RecordBtLeUUID(tStamp, b.data, type, _addr, _rssi, _ts, mBeaconContainer.size()));
			}
			else if (beaconCountOld != mBeaconContainer.size())
			{
				_logger.newBtLeUUIDReceived(new RecordBtLeUUID(tStamp, null, type, _addr, _rssi, _ts, mBeaconContainer.size()));
			}
			
		}

		/**
		 * Runs on the watchdog thread. It sends a none-beacon record only when something expired.
		 */
		protected void checkForOutdatedBeaconsAfterTimeout(long tStamp)
		{
			int beaconCountOld = mBeaconContainer.size();
			
			checkForOutdatedBeaconsInt(tStamp);
			
			if (beaconCountOld != mBeaconContainer.size())
			{
				_logger.newBtLeUUIDReceived(RecordBtLeUUID.createNoneBeacon(tStamp, mBeaconContainer.size()));
			}
		}

		private void checkForOutdatedBeaconsInt(long tStamp)
		{
			iLastContainerCheckTs = tStamp;

			// Keys are collected first, because removing entries while iterating values() would
			// throw ConcurrentModificationException.
			ArrayList<String> remove = new ArrayList<String>();

			synchronized (mBeaconContainer)
			{
				for (BtLeUUIDBeacon bnext : mBeaconContainer.values())
				{
					// Beacons unseen for over 25 s are dropped. For example, a beacon last seen at
					// 100000 ms and checked at 126000 ms is removed.
					if (bnext.mLastTs + 25 * 1000 < tStamp)
					{
						remove.add(bnext.addr);
					}
				}

				if (remove.size() > 0)
				{
					for (String r : remove)
					{
						mBeaconContainer.remove(r);
					}
				}
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			handleResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);

			for (ScanResult r : results)
			{
				handleResult(r);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
		}
		
		
		@Override
		public int hashCode()
		{
			return BtleAntpConst.THE_EVIL_ENF_UUID.hashCode();
		}
	}

	private HashMap<String, BtLeUUIDBeacon> mBeaconContainer = new HashMap<String, BtLeUUIDBeacon>();

	/**
	 * Watchdog that expires beacons once scan results stop. It ends itself after one quiet-period
	 * expiry, and handleResult starts a new one.
	 */
	private class MySimpleTimer extends Thread
	{
		private volatile long iLastScanEvent = 0;
		private BtLeUUIDBeaconScanCallback iCallback;
		private volatile boolean iIsTimeoutCheckerRunning;

		public MySimpleTimer(BtLeUUIDBeaconScanCallback callback)
		{
			super("BeaconObserverTimer");
			iCallback = callback;
			iIsTimeoutCheckerRunning = false;
		}

		@Override
		public void run()
		{
			while (iIsTimeoutCheckerRunning)
			{
				try
				{
					long sleeping = 35 * 1000;

					// Sleep until 35 s after the last event. For example, with the last event at
					// 100000 ms and now at 110000 ms, it sleeps 25000 ms. If that moment has
					// passed, it sleeps a full 35 s.
					if (iLastScanEvent > 0)
					{
						sleeping = (iLastScanEvent + 35 * 1000) - System.currentTimeMillis();

						if (sleeping < 0)
						{
							sleeping = 35 * 1000;
						}
					}

					sleep(sleeping);
				}
				catch (InterruptedException e)
				{
				}

				// An interrupt is ignored and falls through to this check.
				long tStamp = GPSLoggerCore.getCurrentTimestamp();

				// The 31 s threshold is below the 35 s sleep, so a wake with no newer event ends
				// the thread.
				if ((iLastScanEvent + 31 * 1000) < tStamp)
				{
					iCallback.checkForOutdatedBeaconsAfterTimeout(tStamp);
					iIsTimeoutCheckerRunning = false;
				}

			}
		}
	}
	
	private class TreadMillData
	{
		long tStamp;
		
		float speed                          = Float.NaN;
		int   speedOrgValue                  = Integer.MIN_VALUE;
		float climbInPercent                 = Float.NaN;
		int   climbOrgValue                  = Integer.MIN_VALUE;
		float avgSpeed                       = Float.NaN;
		int   distInMeter                    = -1;
		float rampAngle                      = Float.NaN;
		float elevationGainPositive          = Float.NaN;
		float elevationGainNegative          = Float.NaN;
		float instantaneousPace              = Float.NaN;
		float averagePace                    = Float.NaN;
		int   energyTotal                    = -1;
		int   energyPerHour                  = -1;
		int   energyPerMinute                = -1;
		int   hr                             = -1;
		float metabolicEquivalent            = Float.NaN;
		long  duration                       = -1;
		long  remaining                      = -1;
		int   beltPower                      = -1;
		int   beltForce                      = -1;
		
		
		
		public TreadMillData(long tStamp, BluetoothGattCharacteristic charac)
		{
			super();
			this.tStamp = tStamp;
			read(charac);
		}
		
		private void read(BluetoothGattCharacteristic charac)
		{
		    final byte[] data = charac.getValue();
		    
		    int index = 0;
		    
		    // The value must hold two flag bytes plus every field the flags announce. Fields
		    // appear in flag-bit order, so each block must advance index by exactly its width.
		    byte flags0 = data[index++];
		    byte flags1 = data[index++];

		    
		    // This bit is inverted: a clear bit 0 means speed is present.
		    if((flags0&1) == 0)
		    {
		    	speedOrgValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	
		    	// A raw value of 1000 gives 2.78.
		    	speed = speedOrgValue / 360f;
		    	
		    	index += 2;
		    }
		    
		    if((flags0&2) != 0)
		    {
		    	avgSpeed = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 360f;
		    	index += 2;
		    }
		    
		    if ((flags0&4) != 0)
		    {
		    	// This is a 24-bit little-endian value. Bytes 0x10, 0x27, 0x00 give 10000.
		    	distInMeter = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    }
		    
		    if ((flags0&8) != 0)
		    {
		    	// Bit 3 covers two signed tenths fields. A raw value of -25 gives -2.5.
		    	climbOrgValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	
		    	climbInPercent = climbOrgValue / 10f;
		    	
		    	index += 2;
		    	
		    	rampAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index) / 10f;
		    	index += 2;
		    }
		    
		    if ((flags0&16) != 0)
		    {
		    	elevationGainPositive = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 10f;
		    	index += 2;
		    	elevationGainNegative = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) / 10f;
		    	index += 2;
		    }
		    
		    if ((flags0&32) != 0)
		    {
		    	instantaneousPace = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags0&64) != 0)
		    {
		    	averagePace = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags0&128) != 0)
		    {
		    	energyTotal = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	energyPerHour = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	energyPerMinute = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	index += 1;
		    }
		    
		    if ((flags1&1) != 0)
		    {
		    	hr = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	index += 1;
		    }
		    
		    if ((flags1&2) != 0)
		    {
		    	metabolicEquivalent = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index) / 10f;
		    	index += 1;
		    }
		    
		    if ((flags1&4) != 0)
		    {
		    	// Converts seconds to milliseconds: 90 becomes 90000.
		    	duration = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index) * 1000;
		    	index += 2;
		    }
		    
		    if ((flags1&8) != 0)
		    {
		    	remaining = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index)* 1000;
		    	index += 2;
		    }
		    
		    if ((flags1&16) != 0)
		    {
		    	beltForce = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	beltPower = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		}
		
		private int unsignedBytesToInt(byte b0, byte b1, byte b2)
		{
			return unsignedByteToInt(b0)+ (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16);
		}
		
		@Override
		public String toString()
		{
			// The static Localizer and Formatter are fetched once and shared by every instance.
			if (iNonInalizedTreadMillDataLocalizer == null)
			{
				iNonInalizedTreadMillDataLocalizer = Preferences.getInstance().getLocalizer();
			}
			
			if (iNoneInalizedTreadMillDataFormatter == null)
			{
				iNoneInalizedTreadMillDataFormatter = Formatter.getInstance();
			}
			
			return new StringBuffer()
			.append(iNoneInalizedTreadMillDataFormatter.duration2p(duration)).append(' ')
			.append(iNonInalizedTreadMillDataLocalizer.distance2p(distInMeter)).append(' ')
			.append(iNonInalizedTreadMillDataLocalizer.speed2p(speed)).append(' ')
			.append(climbInPercent).append('%')
			.toString();
		}

		/**
		 * Only tStamp and the five fields in dataIsTheSame are compared. Because NaN never equals
		 * NaN, records lacking speed or climb never compare equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof TreadMillData)
			{
				TreadMillData pmm = ((TreadMillData) o);
				
				if (pmm.tStamp == tStamp)
				{
					if (dataIsTheSame(pmm))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		public boolean dataIsTheSame(TreadMillData pmm)
		{
			return pmm.duration == duration &&
					pmm.distInMeter == distInMeter &&
					pmm.speed == speed &&
					pmm.climbInPercent == climbInPercent &&
					pmm.energyTotal == energyTotal;
		}

		private int unsignedByteToInt(byte b)
		{
			return b & 0xFF;
		}
	}
	
	/**
	 * Fields left at -1 were absent from the value.
	 */
	private class PowerMessureData
	{
		/**Mandatory*/
		long tStamp;
		
		int power = -1;
		int pedalPowerBalance = -1;
		int accumulatedTorque = -1;
		
		int cumulativeWheelRevolutions = -1;
		int lastWheelEventTime = -1;
		
		int cumulativeCrankRevolutions = -1;
		int lastCrankEventTime = -1;
		
		int maximumForceMagnitude = -1;
		int minimumForceMagnitude = -1;
		
		int maximumTorqueMagnitude = -1;
		int minimumTorqueMagnitude = -1;
		
		int maximumAngle = -1;
		int minimumAngle = -1;
		
		int topDeadSpotAngle = -1;
		int bottomDeadSpotAngle = -1;
		
		int accumulatedEnergy=-1;
		boolean offsetCompensation=false;

		public PowerMessureData(long tStamp, BluetoothGattCharacteristic charac)
		{
			super();
			this.tStamp = tStamp;
			read(charac);
		}
		
		@Override
		public String toString()
		{
			StringBuffer ret = new StringBuffer();
			ret.append("PowerMessureData{");
			ret.append("tStamp="+tStamp);
			ret.append(", power="+power);
			
			// The -1 sentinel means absent, and such fields are left out of the output.
			if (pedalPowerBalance > -1)
				ret.append(", pedalPowerBalance="+pedalPowerBalance);
			
			if (accumulatedTorque > -1)
				ret.append(", accumulatedTorque="+accumulatedTorque);
			
			if (cumulativeWheelRevolutions > -1)
				ret.append(", cumulativeWheelRevolutions="+cumulativeWheelRevolutions);
			
			if (lastWheelEventTime > -1)
				ret.append(", lastWheelEventTime="+lastWheelEventTime);
			
			if (cumulativeCrankRevolutions > -1)
				ret.append(", cumulativeCrankRevolutions="+cumulativeCrankRevolutions);
			
			if (lastCrankEventTime > -1)
				ret.append(", lastCrankEventTime="+lastCrankEventTime);
			
			if (maximumForceMagnitude > -1)
				ret.append(", maximumForceMagnitude="+maximumForceMagnitude);
			
			if (minimumForceMagnitude > -1)
				ret.append(", minimumForceMagnitude="+minimumForceMagnitude);
			
			if (maximumTorqueMagnitude > -1)
				ret.append(", maximumTorqueMagnitude="+maximumTorqueMagnitude);
			
			if (minimumTorqueMagnitude > -1)
				ret.append(", minimumTorqueMagnitude="+minimumTorqueMagnitude);
			
			if (maximumAngle > -1)
				ret.append(", maximumAngle="+maximumAngle);
			
			if (minimumAngle > -1)
				ret.append(", minimumAngle="+minimumAngle);
			
			if (topDeadSpotAngle > -1)
				ret.append(", topDeadSpotAngle="+topDeadSpotAngle);
			
			if (bottomDeadSpotAngle > -1)
				ret.append(", bottomDeadSpotAngle="+bottomDeadSpotAngle);
			
			if (accumulatedEnergy > -1)
				ret.append(", accumulatedEnergy="+accumulatedEnergy);
			
			ret.append(", offsetCompensation="+offsetCompensation);
			
			ret.append('}');
			
			return ret.toString();
		}

		private void read(BluetoothGattCharacteristic charac)
		{
			final byte[] data = charac.getValue();
		    
		    int index = 0;
		    
		    byte flags0 = data[index++];
		    byte flags1 = data[index++];
		    
		    // Power is always present and comes before every flagged field.
		    power = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    index +=2;
		    
		    if ( (flags0&0x01) != 0)
		    {
		    	pedalPowerBalance = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
		    	// Integer halving, so a raw value of 101 gives 50.
		    	pedalPowerBalance /= 2;
		    	++index;
		    }
		    
		    // Bits 0x02 and 0x08 of flags0 are not read and advance nothing.
		    if ( (flags0&0x04) != 0)
		    {
		    	accumulatedTorque = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x10) != 0)
		    {
		    	// A UINT32 above Integer.MAX_VALUE arrives here negative, and toString then omits
		    	// it.
		    	cumulativeWheelRevolutions = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, index);
		    	index += 4;
		    	
		    	lastWheelEventTime = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x20) != 0)
		    {
		    	cumulativeCrankRevolutions = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    	
		    	lastCrankEventTime = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x40) != 0)
		    {
		    	maximumForceMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	
		    	minimumForceMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags0&0x80) != 0)
		    {
		    	maximumTorqueMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    	
		    	minimumTorqueMagnitude = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x01) != 0)
		    {
		    	maximumAngle = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    	
		    	minimumAngle = unsignedBytesToInt(data[index], data[index+1], data[index+2]);
		    	index += 3;
		    }
		    
		    if ( (flags1&0x02) != 0)
		    {
		    	topDeadSpotAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x04) != 0)
		    {
		    	bottomDeadSpotAngle = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    if ( (flags1&0x08) != 0)
		    {
		    	accumulatedEnergy = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
		    	index += 2;
		    }
		    
		    // This is a flag only; no bytes follow it.
		    offsetCompensation = (flags1&0x10) != 0;
		}
		

		private int unsignedBytesToInt(byte b0, byte b1, byte b2) {
			return unsignedByteToInt(b0)+ (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16);
		}
		    
		private int unsignedByteToInt(byte b) {
			return b & 0xFF;
		}
	}
}
