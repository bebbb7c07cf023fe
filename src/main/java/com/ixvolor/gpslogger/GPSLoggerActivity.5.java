package com.ixvolor.gpslogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.ixvolor.BaseActivity;
import com.ixvolor.CancelableThread;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.tts.TTSPlayBack;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Main activity of the logger. It holds the GUI functions and serves as
 * Context for the GPSLoggerCore.
 */
public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The options menu of the activity.
	 */
	private Menu vMenu;

	/** 
	 * Layout control which shows or hides the navigation buttons
	 * on the bottom of the device. 
	 */
	LinearLayout lNavBar = null;

	/**
	 * Helper variable to store references to the Drawables used for
	 * each ImageButton in the GUI. Required for theming.
	 */
	private ArrayList<Integer> vImageButtonDrawables = null;

	/**
	 * Reference the TextView used to display status messages to the user.
	 */
	public TextView vTextlogStatus = null;
	
	/**
	 * Reference to the TextView showing the current path position and the number of positions.
	 */
	private TextView vNavPosInfo = null;
	
	/**
	 * Reference to the SeekBar for seeking trough the recorded path.
	 */
	private SeekBar vSeekbar = null;
	/**
	 * Reference to the GPSLoggerCore object required to establish further
	 * communications to any other object within the application.
	 */
	private GPSLoggerCore _logger = null;

	/**
	 * Preferences object to read current values or to set others.
	 */
	private final Preferences _prefs = Preferences.getInstance();

	/**
	 * Set when another activity of the app is opened, so the GPS service is kept running.
	 */
	private boolean _doNotStopGPSService = false;

	/**
	 * Stores the index of the navigation position currently shown to the user.
	 */
	public int _navCurrentIndex = -1;
	/**
	 * Stores the maximum accepted value for the navigation index.
	 */
	private int _navMaxIndex = -1;

	/**
	 * Warns user when the app was minimized without any path being saved.
	 */
	boolean showNoPathSaveOnAppOpen;

	/**
	 * View pagers addressed by nextView/prevView.
	 */
	private MyViewPager[] mViewPagerContainer;
	
	/**
	 * Sets the themed background and image of a navigation button.
	 * Integer.MIN_VALUE as drawable id selects the horizontally flipped play icon.
	 */
	@SuppressWarnings ( "deprecation" )
	private void initThemeableButton(int iNav, ImageButton vNav) {
		vNav.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.mapbutton_background));
		// The sentinel must be checked before calling getDrawable, because Integer.MIN_VALUE is
		// not a resource id. vImageButtonDrawables must already hold an entry for iNav.
		if (vImageButtonDrawables.get(iNav) == Integer.MIN_VALUE) { // flip play button if 'Min-Value' is set as code
			Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
			Matrix matrixHorizontalFlip = new Matrix();
			matrixHorizontalFlip.preScale(-1.0f, 1.0f);
			// The pre-scale of -1 on x mirrors the system play icon so it points left. It is
			// rebuilt from the decoded bitmap on every call.
			vNav.setImageBitmap(Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrixHorizontalFlip, true));
		} else {
			vNav.setImageDrawable(AppCompatResources.getDrawable(this, vImageButtonDrawables.get(iNav)));
		}		
	}

	/**
	 * Bluetooth LE log lines, appended to the status text for one minute after they were received.
	 */
	private String[] mBTLELog = null;
	private long mLastBTLELogTs;

	/**
	 * Sets the specified text to the status text for display in the GUI.
	 * 
	 * @param sText - the text to be displayed to the user.
	 */
	private void setLogText(CharSequence sText) {
		// ensure, that the BTLE log is always appended, when available and not too old
		if (mBTLELog != null && (mLastBTLELogTs + 60000 > System.currentTimeMillis())) {
			for (int i = 0; i < mBTLELog.length; i++) {
				sText = sText + "\n" + mBTLELog[i];
			}
		}

		String sFlc = null;
		if (this._logger != null) {
			int loggingState = this._logger.getLoggingState();
			if (loggingState == 1) { // logging
				sFlc = "[L]";
			} else if (loggingState == 2) { // paused
				// Lowercase marks a pause triggered by auto pause, uppercase any other pause.
				// States other than 1 and 2 get no prefix.
				sFlc = this._logger._autoPauseActivated?"[p]":"[P]";
			}
		} 
		
		if (sFlc == null) {
			this.vTextlogStatus.setText(sText);
		} else {
			this.vTextlogStatus.setText(sFlc + " " + sText);
		}
	}
	
	/**
	 * uiSave = uiThread save version
	 */
	private void setLogTextUiSave(String sText) {
		// On the main thread the text is set at once, so it is visible when this returns. From any
		// other thread it is posted and applied later.
		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
			this.setLogText(sText);
		} else {
			this.runOnUiThread
			(
				() ->
				{
					this.setLogText(sText);
				}
			);
		}
	}
	
	/**
	 * Request to show a different view page. 
	 */
	public void nextView() {
		this.nextView(0);
	}
	/**
	 * Request to show a different view page. 
	 */
	public void nextView(int cgPagerId) {
		// cgPagerId must be inside the array; a null entry makes the request a no-op. The current
		// item is read inside the posted lambda, so quick repeated requests each step from the
		// page actually shown.
		if (this.mViewPagerContainer[cgPagerId] != null) {
			this.ensureBacklightOn();
			this.runOnUiThread
			(
				() ->
				{
					this.mViewPagerContainer[cgPagerId].setCurrentItem(this.mViewPagerContainer[cgPagerId].getCurrentItem() + 1, true);
				}
			);
		}
	}

	/**
	 * Request to show a different view page. 
	 */
	public void prevView() {
		this.prevView(0);
	}
	/**
	 * Request to show a different view page. 
	 */
	public void prevView(int cgPagerId) {
		if (this.mViewPagerContainer[cgPagerId] != null) {
			this.ensureBacklightOn();
			this.runOnUiThread
			(
				() ->
				{
					this.mViewPagerContainer[cgPagerId].setCurrentItem(this.mViewPagerContainer[cgPagerId].getCurrentItem() - 1, true);
				}
			);
		}
	}
	
	/**
	 * Initializes the path position controls for the given path.
	 */
	public void initNavBar(Path path) {
		this.vSeekbar.setProgress(0);
		this._navCurrentIndex = 0;
		this._navMaxIndex=path.getTsCount()-1;
		// 50 seekbar steps per record
		this.vSeekbar.setMax(50*(this._navMaxIndex));
		int tmax = path.getTsCount();
		String str = Integer.toString(tmax);
		String last = "1";
		// Pads "1" to the width of the record count, so 120 records show "001/120".
		while (str.length() > last.length()) {
			last = "0" + last;
		}
		this.vNavPosInfo.setText(last + "/" + str);
	}

	/**
	 * Moves the shown path position to the one matching the seekbar progress.
	 * 
	 * @param savedPosition - the seekbar progress.
	 */
	public void setSeekPathPosition(int savedPosition, boolean isMetric) {
		// Integer division maps a whole 50-step block to one record, so progress 149 gives index
		// 2.
		int mSavedPosition = (savedPosition/50);
		// seekbar progress to record index
		updatePathPositionOnScreen(mSavedPosition, false, false, isMetric);
	}
	/**
	 * Moves the shown path position to the first record.
	 */
	public void setPathPositionStart() {
		updatePathPositionOnScreen(0, true);
	}
	/**
	 * Moves the shown path position to the last record.
	 */
	public void setPathPositionEnd() {
		updatePathPositionOnScreen(this._navMaxIndex, true);
	}
	/**
	 * Moves the shown path position by the given number of records.
	 */
	public void setPathPosition(int delta) {
		updatePathPositionOnScreen(this._navCurrentIndex + delta, true);
	}

	/**
	 * Helper function that updates all GUI-objects to reflect the current path position that should be displayed.
	 * 
	 * @param newIndex - the new path index to be set.
	 */
	public void updatePathPositionOnScreen(int newIndex, boolean moveSeekbar) {
		updatePathPositionOnScreen(newIndex, moveSeekbar, false, false);
	}

	/**
	 * Helper function that updates all GUI-objects to reflect the current path position that should be displayed.
	 * 
	 * @param newIndex - the new path index to be set.
	 */
	public void updatePathPositionOnScreen(int newIndex, boolean moveSeekbar, boolean newIndexIsTs, boolean isMetric) {
		String mStatus = null;

		// The index is replaced by the one the path returns for that record's timestamp. It stays
		// unchanged when there is no logger, no path or no record.
		if (newIndexIsTs) {
			if (this._logger != null && this._logger._thePath != null) {
				Record mSimulationStartRecord = this._logger._thePath.getRecordAtIndex(newIndex);
				if (mSimulationStartRecord != null) {
					newIndex = this._logger._thePath.getIndexOfTs(mSimulationStartRecord.tStamp);
				}
			}
		}

		// ensure validity of newly set index
		this._navCurrentIndex = newIndex;
		// Clamps to [0, _navMaxIndex] before the logger or the GUI use the index.
		if (this._navCurrentIndex < 0) {
			this._navCurrentIndex = 0;
		} else
		if (this._navCurrentIndex >= this._navMaxIndex) {
			this._navCurrentIndex = this._navMaxIndex;
		}

		// set current seek pos
		if (this._logger != null) {
			// The logger is moved first because the status text below reads its current record.
			this._logger.goToRecordAtIndex(this._navCurrentIndex);
		}
		if (moveSeekbar && (this.vSeekbar != null)) {
			// index*50 is the inverse of the division in setSeekPathPosition: index 3 gives 150,
			// and 150/50 gives 3 again.
			this.vSeekbar.setProgress(this._navCurrentIndex*50);
		}

		// update nav info
		String last = Integer.toString(this._navMaxIndex + 1);
		String str = Integer.toString(this._navCurrentIndex + 1);
		// Pads the position to the width of the total, so index 4 of 120 shows "005/120".
		while (last.length() > str.length()) {
			str = "0" + str;
		}

		if (this.vNavPosInfo != null) {
			this.vNavPosInfo.setText(str + "/" + last);
		}

		mStatus = " [" + str + "/" + last + "]";
		if (this.vTextlogStatus != null) {
			if (this._logger != null) {
				if (mStatus != null) {
					this.vTextlogStatus.setText(this._logger.getDisplayStringOfCurrentRecord(false, true, isMetric) + mStatus);
				} else {
					this.vTextlogStatus.setText(this._logger.getDisplayStringOfCurrentRecord(false, true, isMetric));
				}
			}
		}

		ensureVisiblityOfCurrentRecord(true);
	}
	
	private void reinitTTS() {
		// TTS is shut down at once and re-initialised 500 ms later. Without mHandler the
		// re-initialisation never happens.
		TTSPlayBack.shutdownTTS();
		if (this.mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_logger != null) {
						_logger.reinitTTS();
					}
				}
			}, 500);
		}
	}

	public void showNoPathWarning() {
		// The flag is cleared only by the positive button. When the activity is finishing it stays
		// set, so a later call can show the warning.
		if (this.showNoPathSaveOnAppOpen) {
			if (this.isFinishing()) { 
				// sorry, showing the dialog later not implemented
				this.showNoPathSaveOnAppOpen = true;
			} else {
				AlertDialog mDlgDel = new AlertDialog.Builder(this).create();
				mDlgDel.setTitle(R.string.noPathTitle);
				mDlgDel.setMessage(String.format(this.getText(R.string.noPathMsg).toString(), 60));
				mDlgDel.setCancelable(false);

				DialogInterface.OnClickListener mDelClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								showNoPathSaveOnAppOpen = false;
								break;
						}
					}
				};

				mDlgDel.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(R.string.noPathBtn), mDelClick);
				mDlgDel.setIcon(android.R.drawable.ic_dialog_alert);
				try {
					// Any Throwable from show() is swallowed, in which case no dialog appears.
					mDlgDel.show();
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Shows a countdown dialog; unless it is cancelled by the user, the alert action is run
	 * when the countdown has ended.
	 */
	public void showEmergencyAlertCancelDialog(final MediaPlayer mp, final Runnable runItForAlert) {
		if (this.isFinishing()) { 
			// sorry, showing the dialog later not implemented
		} else {
			final AlertDialog mDlgIntercept = new AlertDialog.Builder(this).create();
			
			final CancelableThread timer = new CancelableThread("EmergencyAlertCancableDialog")
			{
				@Override
				public void run()
				{
					int timeLeft = 60;
					// Sixty ticks of about one second each, so roughly one minute. An interrupted
					// sleep still counts as a tick.
					while (timeLeft > 0 && !this.canceled) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						timeLeft--;
						
						// The message is built on the timer thread, and only setMessage is posted
						// to the UI thread.
						final String msg = String.format(GPSLoggerActivity.this.getText(R.string.emergencyInterceptMsg).toString(), timeLeft);
						GPSLoggerActivity.this.runOnUiThread
						(
							() ->
							{
									mDlgIntercept.setMessage(msg);
							}
						);
	                    
	                    // Checking again after the tick lets a cancel made during the sleep skip
	                    // the next wait.
	                    if (this.canceled) {
	                    	break;
	                    }
					}
					if (!this.canceled) {
	                    // The alert runs on the timer thread, not on the UI thread. After that the
	                    // same dialog is reused to report the result.
	                    runItForAlert.run();
	                    
						GPSLoggerActivity.this.runOnUiThread
						(
							() ->
							{
								try {
									mDlgIntercept.setCancelable(false);
									mDlgIntercept.setTitle(GPSLoggerActivity.this.getText(R.string.emergencyWasSendTitle));
									@SuppressWarnings ( "deprecation" )
									String recipients = GPSLoggerActivity.this._prefs.getString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, R.string.DVAL_EMERGENCY_EMAIL_RECIPIENTS);
									mDlgIntercept.setMessage(String.format(GPSLoggerActivity.this.getText(R.string.emergencyWasSendMsg).toString(), recipients));
									// The cancel button is relabelled as OK. Pressing it then
									// still sets canceled and stops mp, which is harmless once the
									// thread has ended.
									mDlgIntercept.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.permBtnOk);
								} catch (Throwable e) {
									// sorry, showing the dialog later not implemented
								}
							}
						);
					}
				}
			};			
			mDlgIntercept.setTitle(R.string.emergencyInterceptTitle);
			mDlgIntercept.setMessage(String.format(this.getText(R.string.emergencyInterceptMsg).toString(), 60));
			mDlgIntercept.setCancelable(false);
			
			DialogInterface.OnClickListener mDualClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case AlertDialog.BUTTON_NEGATIVE:
							// The timer sees the flag only at tick boundaries, so the alert can be
							// stopped up to about one second late.
							timer.canceled = true;
							try {
								if (mp != null && mp.isPlaying()) {
									mp.stop();
								}
							} catch (Exception e) {
		    					Log.d("GPSLoggerActivity","", e);
							}
							break;
					}
				}
			};

			mDlgIntercept.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.emergencyInterceptBtn), mDualClick);
			mDlgIntercept.setIcon(android.R.drawable.ic_dialog_alert);
			
		    // start the timer
			timer.start();

			try {
				mDlgIntercept.show();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Shows a dialog telling the user that the emergency alert was sent and to whom.
	 */
	public void showEmergencyAlertWasSentDialog() {
		if (this.isFinishing()) { 
			// sorry, showing the dialog later not implemented
		} else {
			AlertDialog mDlgDel = new AlertDialog.Builder(this).create();
			
			mDlgDel.setCancelable(false);
			mDlgDel.setTitle(this.getText(R.string.emergencyWasSendTitle));
			@SuppressWarnings ( "deprecation" )
			String recipients = this._prefs.getString(R.string.PKEY_EMERGENCY_EMAIL_RECIPIENTS, R.string.DVAL_EMERGENCY_EMAIL_RECIPIENTS);
			mDlgDel.setMessage(String.format(this.getText(R.string.emergencyWasSendMsg).toString(), recipients));
			
			DialogInterface.OnClickListener mDelClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case AlertDialog.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			
			mDlgDel.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.permBtnOk), mDelClick);
			mDlgDel.setIcon(android.R.drawable.ic_dialog_alert);
			
			try {
				mDlgDel.show();
			} catch (Throwable e) {
			}
		}
	}

	private void openLocationManager() {
		// Set before startActivity so the GPS service keeps running while the other activity of
		// the app is in front.
		this._doNotStopGPSService = true;
		Intent invokePathManager = new Intent(this, PathManagerActivity.class);
		invokePathManager.setPackage(getPackageName());
		invokePathManager.putExtra("locationManagerMode", true);
		startActivity(invokePathManager);
	}
	
	private void openPathManager() {
		this._doNotStopGPSService = true;
		Intent invokePathManager = new Intent(this, PathManagerActivity.class).setPackage(getPackageName());
		startActivity(invokePathManager);
	}
	
	private void openSettings() {
		Intent invokePreferenceEditor = new Intent(this, SettingsActivity.class);
		invokePreferenceEditor.setPackage(getPackageName());
		this._doNotStopGPSService = true;
		startActivity(invokePreferenceEditor);
	}
	

	/**
	 * Resets the logger data and afterwards the view.
	 */
	protected void resetViewMode() {
		// _logger must be non-null here. The view is reset through the runnable passed to
		// resetData.
		this._logger.resetData(this.getResetViewModeRunnable(), this);
	}

	public void resetViewOnly() {
		this.runOnUiThread(this.getResetViewModeRunnable());
	}

	private Runnable getResetViewModeRunnable() {
		return () ->
		{
			showActionBar();

			if (vMenu != null) {
				// Item 150 must exist in the menu; item 151 may be absent.
				vMenu.findItem(150).setVisible(false);
				
				MenuItem mItem = vMenu.findItem(151);
				if (mItem != null) {
					mItem.setVisible(false);
				}
			}
			
			// lNavBar must already be initialised when this runnable runs.
			if (lNavBar.getVisibility() == View.VISIBLE) {
				lNavBar.setVisibility(View.GONE);
			}
			
			// resets all widgets with current values
			newLocationRecordReceived(_logger._currentRecord);
		};
	}

	private void importLocationFromUri(Uri locFileUri, String locFilePathName, boolean dontModifyPathManager) {
		Set<String> locFileParameters = locFileUri.getQueryParameterNames();
		
		if ((locFileParameters == null) || (locFileParameters.size() <= 0)) {
			this.importLocationFromLatLon(null, locFilePathName, dontModifyPathManager);
		} else {
			Iterator<String> iParameters = locFileParameters.iterator();
			String parameter = null;

			// A do-while is used because the set is known to be non-empty here. The first "q"
			// parameter wins and all others are ignored; with no "q" the import fails.
			do {
				parameter = iParameters.next();
				
				if (parameter.equals("q")) {
					String[] numbers;
					// The value is expected as "lat,lon". For example "48.1,11.5" gives ["48.1",
					// "11.5"].
					numbers = locFileUri.getQueryParameter(parameter).split(",");
					this.importLocationFromLatLon(numbers, locFilePathName, dontModifyPathManager);
					return;
				}
			} while (iParameters.hasNext());
			
			this.importLocationFromLatLon(null, locFilePathName, dontModifyPathManager);
		}
	}
	
	private void importLocationFromLatLon(String[] numbers, String locFilePathName, boolean dontModifyPathManager) {
		if (numbers == null) {
			Toast.makeText(this, R.string.importLocationFail, Toast.LENGTH_LONG).show();
		} else {
			try {
				// Unparsable numbers or fewer than two values throw and end in the failure toast.
				// Values after the second are ignored.
				Record newRecord = new Record(locFilePathName, GPSLoggerCore.getCurrentTimestamp(), Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), 0, 0, 0, 0, Float.NaN);
				this._logger.saveRecord(newRecord, locFilePathName);
				
				// Here the location manager opens after 1500 ms, and not at all without mHandler.
				// Otherwise it opens at once.
				if (dontModifyPathManager) {
					if (this.mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								GPSLoggerActivity.this.openLocationManager();
							}
						}, 1500);
					}
				} else {
					this.openLocationManager();
				}
				
				// The success toast is shown straight away, even when opening the manager is
				// delayed.
				Toast.makeText(this, R.string.importLocationOk, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, R.string.importLocationFail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
