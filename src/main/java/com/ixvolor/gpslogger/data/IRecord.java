/*
 * Declares what every log record provides: a key, an absolute timestamp and time from start, a
 * pause flag, a type, cloning, binary output and JSON output. Also holds a key suffix constant for
 * each record kind.
 */
package com.ixvolor.gpslogger.data;

import java.io.DataOutputStream;
import java.io.IOException;

public interface IRecord {

	int KEY_SUFFIX_GPS = 000; //must be < NMEA_ADDON
	int KEY_SUFFIX_NMEA_ADDON = 1;
	int KEY_SUFFIX_HR = 100;
	int KEY_SUFFIX_CAD = 200;
	int KEY_SUFFIX_GEAR = 300;
	int KEY_SUFFIX_PAUSE = 400;
	int KEY_SUFFIX_POW = 500;
	int KEY_SUFFIX_TEMPERATURE = 600;
	int KEY_SUFFIX_ROW = 700;
	int KEY_SUFFIX_PSI = 800;
	int KEY_SUFFIX_BTLEUUID = 900;

	boolean isAfterPause();

	long getKey();

	long getTimestamp();

	long getDeltaTimeFromStart();

	void write08(DataOutputStream pOutput) throws IOException;

	int getType();

	IRecord clone();

	String asJson(long totalTimeSec);

}
