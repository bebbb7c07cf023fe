/*
 * When a broadcast arrives, reads the auto-start preference and the active logging path, and
 * starts the DataLogger service if either is set. An extra tells the service whether to resume
 * logging or only start. Any failure is caught and dropped.
 */
package com.ixvolor.gpslogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts the logger service after boot when auto start or active logging is set
 *
 */
public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    try {

			Preferences pref = Preferences.getAutoStartInstance(context);

			String logging = pref.getCurrentActiveLoggingPath();

			final boolean autostart = pref.getBoolean(R.string.PKEY_APPAUTOSTART, R.string.DVAL_APPAUTOSTART);
	        if (autostart || logging != null) {
	            Log.i("BOOT", "AUTOSTART GPSLOGGER");

	            try {

					Intent si = new Intent(context, DataLogger.class).setPackage(context.getPackageName());
					// Auto start wins: with both set, only autostartJustStart is sent, never
					// autostartLogging.
					if (logging != null && !autostart) {
						si.putExtra("autostartLogging", true);
					} else if (autostart) si.putExtra("autostartJustStart", true);

					// From API 26, a service started from the background must be started as a
					// foreground service.
					if (Build.VERSION.SDK_INT >= 26) {
						context.startForegroundService(si);
					} else {
						context.startService(si);
					}
					
				} catch (Throwable t) { Log.e("BOOT", "" + t.getMessage());}
	        }
		} catch (Throwable t) {}
	}

	private boolean isTizenAvailable(Context context) {
	    return false;
	}


}
