/*
 * Copies the device log into a DEBUG_ file named with the current millis in the export root
 * directory, using a background thread that reads a logcat child process line by line.
 * initLogCatLogger starts the thread only outside the Play Store flavor and only when the profile
 * list contains "Logcat". endLogCatLogger cancels the thread, closes the writer and destroys the
 * process. The writer, the process and mNeedFlush are static fields shared by the thread and the
 * caller of endLogCatLogger.
 */
package com.ixvolor.gpslogger;

import com.ixvolor.BaseActivity;
import com.ixvolor.CancelableThread;
import com.ixvolor.gpslogger.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LogCatWriter {
    private static OutputStreamWriter	mLogCatOut; 
    private static CancelableThread 	mLogCatThread;
    /**
     * Stays true until the thread has closed the writer itself; endLogCatLogger closes it only
     * while this is still true.
     */
    private static volatile boolean		mNeedFlush = true;
    private static Process				mLogCatProcess;

	public static void initLogCatLogger() {
		if (BaseActivity.isPlayStoreFLAVOR()) return;    		
		Preferences prefs=Preferences.getInstance();
		if (prefs.getPrefProfileList().contains("Logcat")) {
			// Once a thread exists, later calls start no new one, because this class never resets
			// the field.
			if (mLogCatThread == null) {
				mLogCatThread = new CancelableThread("LogCatWriter") {
					private boolean 	doLog = false;
					private final Date 	today = new Date(System.currentTimeMillis());
					// only lines from about six hours before the current hour on are written
					private final long  logStartTs = ((today.getHours() - 6) * 3600 * 1000L);
					private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
					{
						// parse the local wall-clock time as offset-free millis of day
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					
				    @Override
				    public void run() {
				    	try {
							File file = new File(IOUtils.getInstance().getExportRootDir().getAbsoluteFile(), "DEBUG_"+System.currentTimeMillis()+".log");
							file.createNewFile();    				
					        mLogCatOut = new OutputStreamWriter( new FileOutputStream(file), "UTF-8");			    		
					        
					        List<String> list = new ArrayList<String>();
					        list.add("logcat");
					        // Asks logcat for all of its buffers, and the process keeps streaming
					        // until it is destroyed.
					        list.add("-ball");
							mLogCatProcess = new ProcessBuilder().command(list).start();
					        BufferedReader in = new BufferedReader(new InputStreamReader(mLogCatProcess.getInputStream(),"UTF-8"));
							
							String line;
						    while (!canceled && (line = in.readLine()) != null) 
						    {
						    	// Lines whose time field does not parse are skipped. Once a line
						    	// reaches logStartTs, doLog stays true and later lines are written
						    	// without parsing. At 14:05, logStartTs is 28,800,000, and a line
						    	// stamped 09:15:00.000 parses to 33,300,000, so logging starts
						    	// there. Before 06:00 the start value is negative, so the first
						    	// line that parses starts logging.
						    	if (!doLog) {
						    		String str2[] = line.split(" ");
						    		if( str2.length > 1) {
						    			try {
							    			Date d = sdf.parse(str2[1]);
							    			if (d.getTime() >= logStartTs) doLog = true;
						    			}catch (Exception e1) {}
						    		}
						    	}
						    	if (doLog) mLogCatOut.write(line+"\n");
						    }
						    // stream ended without cancel: endLogCatLogger() flushes and closes
						    if (!canceled) return;
					    	mLogCatOut.flush();
							mLogCatOut.close();
					    	mNeedFlush=false;
				    	}
				    	catch (Throwable w) {
					    	if (mLogCatOut != null) {
					    		try {
							    	mLogCatOut.flush();
							    	mLogCatOut.close();
							    	mNeedFlush=false;
					    		}catch (Throwable x1) {}
					    	}
				    	}
				    }
				};
				mLogCatThread.start();
			}
		}
	}
	
	public static void endLogCatLogger() {
		if (BaseActivity.isPlayStoreFLAVOR()) return;   		
		if (mLogCatThread != null) {
			mLogCatThread.canceled = true;
			// Gives the thread a short moment to see the cancel flag before the writer is closed
			// here. Destroying the process afterwards ends the stream the thread reads.
			try {Thread.sleep(50);} catch (InterruptedException e) {}
			if (mLogCatOut != null && mNeedFlush) {
				try {
					mLogCatOut.flush();
					mLogCatOut.close();
				} catch (IOException e1) {}
			}
			try {
				if (mLogCatProcess != null) mLogCatProcess.destroy();
			}catch (Throwable t) {}
		}
	}

}
