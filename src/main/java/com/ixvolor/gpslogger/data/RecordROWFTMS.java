/*
 * Holds one rower sample, filled by parsing a Bluetooth GATT notification payload, by reading the
 * binary stream layout or by parsing JSON, and written back out in binary or JSON form. Each field
 * starts at a sentinel (NaN, Integer.MIN_VALUE or -1) that marks it as absent. The GATT parser
 * overwrites only the fields whose flag bits are set, and toString prints only fields that differ
 * from their sentinel. write08 and the stream constructor must list the fields in the same order
 * and width, and asJson and the JSON constructor must use the same keys. Equality compares the
 * timestamp and a subset of the data fields.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.dimension.Localizer;
import com.ixvolor.gpslogger.exporter.ExportWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordROWFTMS extends RecordBaseROW {
	/*
	 * BT GATT rower data:
	 * it is a bit disturbing, that not all fields
	 * of a type have the same units.
	 */
	float strokeRate = Float.NaN;     // b17.1 /minute
	int   strokeCount = Integer.MIN_VALUE;  // b18
	float avgStrokeRate = Float.NaN;  // b17.1 /minute
	int   distInMeter = Integer.MIN_VALUE;  // b24
	int   instantaneousPace = Integer.MIN_VALUE;  // b18
	int   averagePace = Integer.MIN_VALUE;    // b18
	int   instantaneousPower = Integer.MIN_VALUE;   // b34 Watt
	int   averagePower = Integer.MIN_VALUE;   // b34  Watt
	int   resistanceLevel = Integer.MIN_VALUE;  // b34
	/**
	 * The energy values and hr use -1 as their absent marker rather than Integer.MIN_VALUE, and
	 * toString tests them with > -1, so a changed sentinel needs a matching change there.
	 */
	int   energyTotal = -1;
	int   energyPerHour = -1;
	int   energyPerMinute = -1;
	int   hr = -1;
	float metabolicEquivalent = Float.NaN;
	/**
	 * duration and remaining are held in milliseconds, because the GATT parser multiplies the
	 * received seconds by 1000.
	 */
	long  duration = -1;                  // b18
	long  remaining = -1;                 // b18

	@Override
	public void write08(DataOutputStream os) throws IOException {
		// The field order and widths here define the record layout, and the stream constructor
		// reads them back in exactly this order, so adding or reordering a field needs the same
		// change in both places.
		write08Head(os);
		os.writeFloat(strokeRate);
		os.writeInt(strokeCount);
		os.writeFloat(avgStrokeRate);
		os.writeInt(distInMeter);
		os.writeInt(instantaneousPace);
		os.writeInt(averagePace);
		os.writeInt(instantaneousPower);
		os.writeInt(averagePower);
		os.writeInt(resistanceLevel);
		os.writeInt(energyTotal);
		os.writeInt(energyPerHour);
		os.writeInt(energyPerMinute);
		os.writeInt(hr);
		os.writeFloat(metabolicEquivalent);
		os.writeLong(duration);
		os.writeLong(remaining);
	}

	/**
	 * Reads fields in the same order write08 writes them. An IOException is rethrown unchecked, so
	 * a partly read record is never returned.
	 */
	public RecordROWFTMS(long ts, DataInputStream is) {
		// Every constructor of this class passes the same type code to the base class.
		super(99, ts);
		try {
			this.strokeRate           = is.readFloat();
			strokeCount               = is.readInt();
			this.avgStrokeRate        = is.readFloat(); // b17.1 /minute
			this.distInMeter          = is.readInt();
			this.instantaneousPace    = is.readInt();
			this.averagePace          = is.readInt();
			this.instantaneousPower   = is.readInt();
			this.averagePower         = is.readInt();
			this.resistanceLevel      = is.readInt();
			this.energyTotal          = is.readInt();
			this.energyPerHour        = is.readInt();
			this.energyPerMinute      = is.readInt();
			this.hr                   = is.readInt();
			this.metabolicEquivalent  = is.readFloat();
			this.duration             = is.readLong();
			this.remaining            = is.readLong();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Used only by clone, which copies the fields itself after this constructor leaves them at
	 * their sentinels.
	 */
	private RecordROWFTMS(long ts) {
		super(99, ts);
	}

	/**
	 * powerData[0] and powerData[1] are read unconditionally as flag bytes, so the array needs at
	 * least two bytes.
	 */
	public RecordROWFTMS(long ts, byte[] powerData) {
		super(99, ts);
		inflateBTGattData(powerData);
	}

	@Override
	public RecordROWFTMS clone() {
		// Starting from the private constructor avoids any parsing, and each field is then copied
		// by hand, so a new field must also be added here.
		RecordROWFTMS theClone = new RecordROWFTMS(tStamp);
		theClone.strokeRate = strokeRate;
		theClone.strokeCount = strokeCount;
		theClone.avgStrokeRate  = avgStrokeRate;
		theClone.distInMeter  = distInMeter;
		theClone.instantaneousPace  = instantaneousPace;
		theClone.averagePace  = averagePace;
		theClone.instantaneousPower  = instantaneousPower;
		theClone.averagePower  = averagePower;
		theClone.resistanceLevel  = resistanceLevel;
		theClone.energyTotal  = energyTotal;
		theClone.energyPerHour  = energyPerHour;
		theClone.energyPerMinute  = energyPerMinute;
		theClone.hr  = hr;
		theClone.metabolicEquivalent  = metabolicEquivalent;
		theClone.duration  = duration;
		theClone.remaining  = remaining;

		return theClone;
	}

	@Override
	public String asJson(long baseTime) {
		// The keys written here are the ones the JSON constructor looks up, and renaming one on
		// either side breaks the round trip.
		StringBuilder sb = new StringBuilder(
				getJsonHead(baseTime));
		sb.append("\"rate\":");
		sb.append(strokeRate);  // b17.1 /minute
		sb.append(",\"count\":");
		sb.append(strokeCount); // b18
		sb.append(",\"avgRate\":");
		sb.append(avgStrokeRate);  // b17.1 /minute
		sb.append(",\"distance\":");
		sb.append(distInMeter); // b24
		sb.append(",\"instPace\":");
		sb.append(instantaneousPace); // b18
		sb.append(",\"avgPace\":");
		sb.append(averagePace);   // b18
		sb.append(",\"instPower\":");
		sb.append(instantaneousPower);  // b34 Watt
		sb.append(",\"avgPower\":");
		sb.append(averagePower);   // b34  Watt
		sb.append(",\"resistLevel\":");
		sb.append(resistanceLevel);      // b34
		sb.append(",\"energyTot\":");
		sb.append(energyTotal);
		sb.append(",\"energyPHour\":");
		sb.append(energyPerHour);
		sb.append(",\"energyPMin\":");
		sb.append(energyPerMinute);
		sb.append(",\"hr\":");
		sb.append(hr);
		sb.append(",\"metaboEqui\":");
		sb.append(metabolicEquivalent);
		sb.append(",\"duration\":");
		sb.append(duration);   // b18
		sb.append(",\"remaining\":");
		sb.append(remaining);  // b18
		sb.append("}");
		return sb.toString();
	}

	public RecordROWFTMS(long ts, JSONObject json) {
		super(99, ts);
		try {
			// Keys are read in the order asJson writes them, and the first missing or unparsable
			// key stops parsing, so that field and all later fields keep their sentinel values.
			strokeRate = (float) json.getDouble("rate");
			strokeCount = json.getInt("count");
			avgStrokeRate = (float) json.getDouble("avgRate");
			distInMeter = json.getInt("distance");
			instantaneousPace = json.getInt("instPace");
			averagePace = json.getInt("avgPace");
			instantaneousPower = json.getInt("instPower");
			averagePower = json.getInt("avgPower");
			resistanceLevel = json.getInt("resistLevel");
			energyTotal = json.getInt("energyTot");
			energyPerHour = json.getInt("energyPHour");
			energyPerMinute = json.getInt("energyPMin");
			hr = json.getInt("hr");
			metabolicEquivalent = (float) json.getDouble("metaboEqui");
			duration = json.getLong("duration");
			remaining = json.getLong("remaining");
		} catch (JSONException e) {
			// eat and ignore
		}

	}

	// getIntValue format codes: 17 = uint8, 18 = uint16, 34 = sint16
	private void inflateBTGattData(byte[] powerData) {
		// Fields are packed back to back in flag order with no padding, so index advances by each
		// field's byte width and every optional field shifts the fields after it. Example: with
		// flags 0x04 and flags2 0, bit 0 is clear, so rate is read at byte 2 and count at bytes
		// 3-4, which leaves index at 5, where the three-byte distance is read.
		int index = 0;
		// two flag fields !
		byte flags = powerData[index++];
		byte flags2 = powerData[index++];

		// Bit 0 works the other way round from the rest: rate and count are present when it is
		// clear. A raw rate byte of 45 becomes 4.5 after the division by ten.
		if ((flags & 0x01) == 0) {
			strokeRate = getIntValue(17, index, powerData)/10.0f;
			index += 1;
			strokeCount = getIntValue(18, index, powerData);
			index += 2;
		}

		if ((flags & 0x02) != 0) {
			avgStrokeRate = getIntValue(17, index, powerData)/10.0f;
			index += 1;
		}

		if ((flags & 0x04) != 0) {
			// Distance is three bytes combined by unsignedBytesToInt, and it is the only field not
			// read through getIntValue.
			distInMeter = unsignedBytesToInt(powerData[index], powerData[index+1], powerData[index+2]);
			index += 3;
		}

		if ((flags & 0x08) != 0) {
			instantaneousPace = getIntValue(18, index, powerData);
			index += 2;
		}
		if ((flags & 0x10) != 0) {
			averagePace = getIntValue(18, index, powerData);
			index += 2;
		}
		if ((flags & 0x20) != 0) {
			instantaneousPower = getIntValue(34, index, powerData);
			index += 2;
		}
		if ((flags & 0x40) != 0) {
			averagePower = getIntValue(34, index, powerData);
			index += 2;
		}
		if ((flags & 0x80) != 0) {
			resistanceLevel = getIntValue(34, index, powerData);
			index += 2;
		}

		// declared by flags2
		if ((flags2 & 0x01) != 0) {
			// A single flags2 bit covers all three energy values, so this parser sets them
			// together, and toString prints all three once energyTotal is present.
			energyTotal = getIntValue(18, index, powerData);
			index += 2;
			energyPerHour = getIntValue(18, index, powerData);
			index += 2;
			energyPerMinute = getIntValue(17, index, powerData);
			index += 1;
		}
		if ((flags2 & 0x02) != 0) {
			hr = getIntValue(17, index, powerData);
			index ++;
		}
		if ((flags2 & 0x04) != 0) {
			metabolicEquivalent = getIntValue(17, index, powerData)/10.0f;
			index ++;
		}
		if ((flags2 & 0x08) != 0) {
			// The value arrives as whole seconds, so 90 becomes 90000 ms.
			long seconds = getIntValue(18, index, powerData);
			duration = seconds * 1000; // to ms
			index += 2;
		}
		if ((flags2 & 0x10) != 0) {
			long seconds = getIntValue(18, index, powerData);
			remaining = seconds * 1000; // to ms
		}
	}

	/**
	 * Both are fetched on the first toString call and then shared by all instances, and this class
	 * never fetches them again.
	 */
	private static Localizer iNonInalizedTreadMillOrRowerDataLocalizer;
	private static Formatter iNoneInalizedTreadMillOrRowerDataFormatter;

	@Override
	public String toString() {
		if (iNonInalizedTreadMillOrRowerDataLocalizer == null) {
			iNonInalizedTreadMillOrRowerDataLocalizer = Preferences.getInstance().getLocalizer();
		}
		if (iNoneInalizedTreadMillOrRowerDataFormatter == null) {
			iNoneInalizedTreadMillOrRowerDataFormatter = Formatter.getInstance();
		}
		StringBuffer sb = new StringBuffer();
		// Each part is appended only when its field differs from its absent sentinel, and every
		// part begins with a space, so any non-empty result starts with a space.
		if (duration > -1) {
			sb.append(" Dur: ");
			sb.append(iNoneInalizedTreadMillOrRowerDataFormatter.duration2p(duration));
		}
		if (remaining > -1) {
			sb.append(" Rem: ");
			sb.append(iNoneInalizedTreadMillOrRowerDataFormatter.duration2p(remaining));
		}
		if (distInMeter > Integer.MIN_VALUE) {
			sb.append(" Dist: ");
			sb.append(iNonInalizedTreadMillOrRowerDataLocalizer.distance2p(distInMeter));
		}
		if (strokeCount > Integer.MIN_VALUE) {
			sb.append(" Count: ");
			sb.append(strokeCount);
		}
		if (!Float.isNaN(strokeRate)) {
			sb.append(" Rate: ");
			sb.append(strokeRate);
		}
		if (!Float.isNaN(avgStrokeRate)) {
			sb.append(" AvgRate: ");
			sb.append(avgStrokeRate);
		}
		if (instantaneousPace > Integer.MIN_VALUE) {
			sb.append(" InstPace: ");
			sb.append(instantaneousPace);
		}
		if (averagePace > Integer.MIN_VALUE) {
			sb.append(" AvgPace: ");
			sb.append(averagePace);
		}
		if (instantaneousPower > Integer.MIN_VALUE) {
			sb.append(" InstPower: ");
			sb.append(instantaneousPower);
		}
		if (averagePower > Integer.MIN_VALUE) {
			sb.append(" AvgPower: ");
			sb.append(averagePower);
		}
		if (resistanceLevel > Integer.MIN_VALUE) {
			sb.append(" ResLevel: ");
			sb.append(resistanceLevel);
		}
		if (energyTotal > -1) {
			sb.append(" Energy: ");
			sb.append(energyTotal);
			sb.append(" total - ");
			sb.append(energyPerHour);
			sb.append(" /h - ");
			sb.append(energyPerMinute);
			sb.append(" /m");
		}
		if (!Float.isNaN(metabolicEquivalent)) {
			sb.append(" [MetaEqui: ");
			sb.append(metabolicEquivalent);
			sb.append("]");
		}
		if (hr > -1) {
			sb.append(" HR: ");
			sb.append(hr);
			sb.append(" bpm");
		}
		return sb.toString();
	}


	@Override
	public void writeDataLineToCSV(ExportWriter os) {

	}

	@Override
	public boolean equals(Object o) {
		// Two records are equal only when they have the same timestamp and the same values in the
		// fields that dataIsTheSame compares.
		boolean theyAreTheSame = false;
		if (o instanceof RecordROWFTMS) {
			RecordROWFTMS other = (RecordROWFTMS) o;
			theyAreTheSame = (other.tStamp == tStamp) && this.dataIsTheSame(other);
		}
		return theyAreTheSame;
	}

	@Override
	public boolean dataIsTheSame(RecordBaseROW baseRow) {
		// Compares only duration, distance, stroke count, instantaneous pace and total energy, so
		// records that differ in any other field still count as the same. An argument of any other
		// class, or null, gives false.
		boolean theSame = true;
		if (baseRow instanceof RecordROWFTMS) {
			RecordROWFTMS other = (RecordROWFTMS) baseRow;
			theSame &= other.duration == duration;
			theSame &= other.distInMeter == distInMeter;
			theSame &= other.strokeCount == strokeCount;
			theSame &= other.instantaneousPace == instantaneousPace;
			theSame &= other.energyTotal == energyTotal;
		} else {
			theSame = false;
		}
		return theSame;
	}

}
