package com.ixvolor.gpslogger;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.pager.MyViewPager;
import com.ixvolor.gpslogger.view.AbstractBaseView;
import com.ixvolor.gpslogger.view.OpenMapDataPanel;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private AutoHideOverlay lOverlayTopLeft = null;

	private AutoHideOverlay vMapControls = null;

	private ImageButton vOverlayPanReset = null;

	private ImageButton vOverlayShowTargetLocation = null;

    public boolean mSubView1Visible = false;
    public boolean mSubView2Visible = false;

    private MyViewPager [] mViewPagerContainer;

	private GPSLoggerCore _logger = null;

    private boolean iStartStopServiceIsRunning;
	private boolean iStartStopServiceReCallRequired;

	public boolean mMapControlsJustBecomingVisible;

	private volatile boolean keepOptionsPanel = false;

	boolean gotAGpsFix	= false;

	private final Preferences _prefs = Preferences.getInstance();

    public void onPageViewChange() {
        try { // errors are swallowed here

            // Zoom inOn Off
            AbstractBaseView vMainView = mViewPagerContainer[0].getActiveBaseView();
            // Indexes 1 and 2 hold the two sub views; their pan state counts below only while the
            // matching visibility flag is set.
            AbstractBaseView vViewWidget1 = mViewPagerContainer[1].getActiveBaseView();
            AbstractBaseView vViewWidget2 = mViewPagerContainer[2].getActiveBaseView();

            if (vMapControls != null) {
                if (showZoomControls(vMainView, vViewWidget1, vViewWidget2)) {
                    vMapControls.showControlsWithTimeout();
                } else {
                    vMapControls.setVisibility(View.GONE);
                }
            }

            // icons nach view anpassen
            boolean showMapTypeToggleVisible = showMapTypeToggle(vMainView, vViewWidget1, vViewWidget2);
            if (lOverlayTopLeft != null) {
                if (showMapTypeToggleVisible) {

                    // Map-Layer-Button
                    lOverlayTopLeft.showControlsWithTimeout();
                } else {
                    lOverlayTopLeft.setVisibility(View.GONE);
                }
            }
            // RESET BTN VISIBILITY -> automatically if INPUT MODE ON
            boolean vIsPan1 = vMainView instanceof VtmMapView ? ((VtmMapView) vMainView).isPanMode() : false;
            boolean vIsPan2 = vMainView instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vMainView).isPanMode() : false;
            boolean vIsPan11 = (mSubView1Visible && vViewWidget1 != null) ? (vViewWidget1 instanceof VtmMapView ? ((VtmMapView) vViewWidget1).isPanMode() : false) : false;
            boolean vIsPan12 = (mSubView1Visible && vViewWidget1 != null) ? (vViewWidget1 instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vViewWidget1).isPanMode() : false) : false;
            boolean vIsPan21 = (mSubView2Visible && vViewWidget2 != null) ? (vViewWidget2 instanceof VtmMapView ? ((VtmMapView) vViewWidget2).isPanMode() : false) : false;
            boolean vIsPan22 = (mSubView2Visible && vViewWidget2 != null) ? (vViewWidget2 instanceof OpenMapDataPanel ? ((OpenMapDataPanel) vViewWidget2).isPanMode() : false) : false;
            if (vOverlayPanReset != null) {
                if (vIsPan1 || vIsPan2 || vIsPan11 || vIsPan12 || vIsPan21 || vIsPan22) {
                    vOverlayPanReset.setVisibility(View.VISIBLE);
                } else {
                    vOverlayPanReset.setVisibility(View.GONE);
                }
            }

            // LOCATION BUTTON
            if (vOverlayShowTargetLocation != null) {
                // The target-location button follows the map-type toggle and needs a current
                // direction record as well.
                if (showMapTypeToggleVisible && _logger != null && _logger.getCurrentDirectionRecord().directionRec != null) {
                    vOverlayShowTargetLocation.setVisibility(View.VISIBLE);
                } else {
                    vOverlayShowTargetLocation.setVisibility(View.GONE);
                }
            }

        } catch (Throwable t) {
        }}

	 private class PRequest  {

		public Activity act;
		public String type;
		public int id;
		public String msg;

		public PRequest(Activity act, String type, int id, String msg) {

			this.act = act;
			this.type = type;
			this.id = id;
			this.msg = msg;
		}
	}


	private static class DownloadResultReceiver extends ResultReceiver {
	    private Receiver mReceiver;
	
	    public DownloadResultReceiver(Handler handler) {
	        super(handler);
	    }
	
	    public void setReceiver(Receiver receiver) {
	        mReceiver = receiver;
	    }
	
	    public interface Receiver {
	        public void onReceiveResult(int resultCode, Bundle resultData);
	    }
	
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        // Results are dropped while no receiver is set; errors thrown by the receiver are
	        // swallowed.
	        if (mReceiver != null) {
                try {
                    mReceiver.onReceiveResult(resultCode, resultData); } catch (Throwable t) {
                }
	        }
	    }
	}


	private class AutoHideOverlay extends LinearLayout {
			private static final long HIDE_CONTROLS_TIMEOUT = 3000;

		/**
		 * Each overlay draws its own message id from the shared static counter, so removeMessages
		 * only cancels this overlay's pending hide.
		 */
		private final int MSG_CONTROLS_HIDE = mAutoHideOverlayCounter++;


		// A Handler that hides the overlay after a delay
	    Handler iHandler;


		public AutoHideOverlay(Context context) {
			super(context);

			Looper looper;
			// The handler always runs on the main looper, so hide() and its animation happen on
			// the UI thread even when the overlay is built elsewhere.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				looper = Looper.myLooper();
			} else {
				try {
					// Looper.prepare throws if this thread already has a looper; that case is
					// ignored.
					Looper.prepare();
				} catch (RuntimeException e) {
					// schon initialisiert
				}
				looper = Looper.getMainLooper();
			}

			iHandler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					hide();
				}
			};
		}

		private void fade(final int visibility, float startAlpha, float endAlpha) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);

			// When hiding, visibility changes only when the fade ends, otherwise the fade-out
			// would not be seen. When showing, the view is made visible at once so the fade-in is
			// drawn.
			if (visibility == View.GONE) {
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(visibility);
						if (visibility == View.GONE) {
							mMapControlsJustBecomingVisible = false;
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				startAnimation(anim);
			} else {
				startAnimation(anim);
				setVisibility(visibility);
			}
		}

		/** Hides the controls. */ public void hide() {

			fade(View.GONE, 1.0f, 0.0f);

		}

		/** Shows the controls. */
		public void show() {

			fade(View.VISIBLE, 0.0f, 1.0f);

		}

		/** Shows the controls and cancels a pending hide. */

		protected boolean showControls() {
			iHandler.removeMessages(MSG_CONTROLS_HIDE);
			// Returns true only if the overlay had to be shown; any pending hide is cancelled
			// either way.
			if (getVisibility() != VISIBLE) {
				show();
				return true;
			}
			return false;
		}

		/** Shows the controls and hides them after the default timeout. */

		protected void showControlsWithTimeout() {
			showControls();
			// Each call restarts the hide timer, so repeated calls keep the controls up until 3000
			// ms after the last one.
			iHandler.sendEmptyMessageDelayed(MSG_CONTROLS_HIDE, HIDE_CONTROLS_TIMEOUT);
		}

		/** Shows the controls and hides them after the given timeout. */

		protected void showControlsWithTimeout(long timeoutInMS) {
			showControls();
			iHandler.sendEmptyMessageDelayed(MSG_CONTROLS_HIDE, timeoutInMS);
		}

	}


	protected void callDataServiceStopAndStart() {

        if (!_logger.isSimRunning()) {

            if (iStartStopServiceIsRunning == false) {

                iStartStopServiceIsRunning = true;

                // Only one stop/start cycle runs at a time. Calls arriving meanwhile only set the
                // recall flag, so any number of them collapse into a single follow-up run.
                runOnUiThread(() -> {

                    GPSLoggerActivity.this.stopService(getServiceIntent());
                    if (mHandler != null) {
                        mHandler.postDelayed(() -> {

                            _prefs.setPlanedServiceRestart(true);

                            Intent serviceInt = getServiceIntent();
                            serviceInt.putExtra("isReInitGpsDataLogger", true);

                            if (_logger != null && _logger.iLastGpsRecord == null) {
                                serviceInt.putExtra("hadAlreadyAGPSFix", true);
                            }

                            try {
                                // From Android O onward a background start must go through
                                // startForegroundService; older versions use plain startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    GPSLoggerActivity.this.startForegroundService(serviceInt);
                                } else {
                                    startService(serviceInt);
                                }
                            } catch (Throwable t) {
                            }

                            // The guard is released only after the delayed start has been
                            // attempted, 2000 ms after the stop, not when the stop is issued.
                            iStartStopServiceIsRunning = false;


                            // A call made during the cycle triggers exactly one more cycle 500 ms
                            // later, so the last requested settings are applied.
                            if (iStartStopServiceReCallRequired) {

                                iStartStopServiceReCallRequired = false;

                                if (mHandler != null) {
                                    mHandler.postDelayed(() -> {

                                        callDataServiceStopAndStart();


                                    }, 500);
                                }
                            }
                        }, 2000);
                    }
                });
            } else {
                iStartStopServiceReCallRequired = true;
            }
        }
    }


    public void reinitOfflineOsmMaps() {

        if (mViewPagerContainer != null) {

            boolean isOpenMapReloaded = false;

            for(int i=0; i<mViewPagerContainer.length; i++) {

                AbstractBaseView baseView = mViewPagerContainer[i].getMap();

                if (baseView instanceof VtmMapView) {

                    ((VtmMapView)baseView).reInitCaches();
                    ((VtmMapView)baseView).reInitOfflineVectorTileSource();

                } else if (baseView instanceof OpenMapDataPanel) {

                    // The OpenMap flush goes through a shared singleton, so it runs once however
                    // many such views are found.
                    if (!isOpenMapReloaded) {

                        BufferedImageIO.getInstance().flushOSMMapsAsync();

                        isOpenMapReloaded = true;
                    }
                }
            }
        }
    }


    private static int mAutoHideOverlayCounter = 0;
    public void seeingSats(int numberOfSatellites) {

        // Satellite counts are shown only before the first fix and while the options panel is not
        // being kept.
        if (!gotAGpsFix && !keepOptionsPanel) {

            setLogTextUiSave(String.format(getText(R.string.seeingsats).toString(), Integer.toString(numberOfSatellites)));

        }
    }


    private Boolean mTizenAvail;


    private String[] mBTLELog;
    private long mLastBTLELogTs;
    private int mBTLEDebuglineCount;

    /**
     * Keeps a rolling window of at most five debug lines, oldest first. A null record clears the
     * window and returns at once if it is already empty.
     */
    public synchronized void debugBTLE(String rec) {

        if (rec == null) {
            if (mBTLELog == null) { return; }
            mBTLELog = null;
        } else {
            long ts = System.currentTimeMillis();
            // Integer division of the long value truncates to whole deciseconds before widening to
            // float. For example, 2345 ms becomes 23, printed below as 2.3 seconds.
            float diff = (ts - mLastBTLELogTs) / 100; // deciseconds since last log entry
            mLastBTLELogTs = ts;

            String dline = "[" +  String.format("%03d", mBTLEDebuglineCount) + "|" + diff/10 + "] > " + rec;
            if (mBTLELog == null) {
                mBTLELog = new String[]{dline};
            } else {
                // The array grows by one entry per call up to five; after that it shifts left and
                // drops the oldest line.
                if (mBTLELog.length == 1) {
                    mBTLELog = new String[]{mBTLELog[0], dline};
                } else if (mBTLELog.length == 2) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], dline};
                } else if (mBTLELog.length == 3) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], mBTLELog[2], dline};
                } else if (mBTLELog.length == 4) {
                    mBTLELog = new String[]{mBTLELog[0], mBTLELog[1], mBTLELog[2], mBTLELog[3], dline};
                } else {
                    mBTLELog[0] = mBTLELog[1];
                    mBTLELog[1] = mBTLELog[2];
                    mBTLELog[2] = mBTLELog[3];
                    mBTLELog[3] = mBTLELog[4];
                    mBTLELog[4] = dline;
                }
            }
            mBTLEDebuglineCount++;
            // The counter wraps from 999 back to 1, so the three-digit "%03d" field never widens.
            if (mBTLEDebuglineCount > 999) {
                mBTLEDebuglineCount = 1;
            }
        }

        String txt = _logger.getDisplayStringOfCurrentRecord(false, false);


        setLogTextUiSave(txt);

    }

    private boolean isTizenAvailable() {
        return mTizenAvail;
    }

    private void debugForceACrash() { (((String)null)).toString(); }

    private void verifyWebDomains() {}

	private void startDEBUG() {}

}
