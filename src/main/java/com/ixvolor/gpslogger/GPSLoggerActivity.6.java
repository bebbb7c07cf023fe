package com.ixvolor.gpslogger;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.pager.MyActionBarWrapper;
import com.ixvolor.gpslogger.tasks.UploadUtil;
import com.ixvolor.gpslogger.tts.TTSPlayBack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressWarnings({ "SameParameterValue", "WeakerAccess", "RedundantSuppression" })
public class GPSLoggerActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public MyActionBarWrapper lActionBarWrapper = null;
    private LinearLayout lMain = null;
    private LinearLayout lSub = null;
    private ImageButton lOverlayNaviImg = null;
    public int mLastDeviceOrient = -1;
    public boolean mNightMode = false;
	private boolean mAutoHideMainControl = false;
	private boolean mKeepActionBar = false;
    private boolean mKillApp;
    private boolean mActivityIsCreated;

    private BroadcastReceiver mScreenStateReceiver;

    private GPSLoggerCore _logger = null;
    private final Preferences _prefs = Preferences.getInstance();

    private void importLocationFromGoogleMaps(Intent intent) {
		if (Build.VERSION.SDK_INT >= 16) {
			ClipData iCD = intent.getClipData();
			if (iCD != null) {
				if (iCD.getItemCount() > 0) {
					ClipData.Item item = iCD.getItemAt(0);
					Uri iUri = item.getUri();

					// The text is needed both as a URL fallback and for the location name, so an
					// item without text is ignored.
					if (item.getText() == null)
						return;

					String iText = item.getText().toString();
					if (iUri == null) {
						try {
							iUri = Uri.parse(iText);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (iUri != null) {
						String iHost = iUri.getHost();
						if (iHost != null) {
							// Full maps.google links with query parameters are imported directly,
							// without a network call.
							if (iHost.indexOf("maps.google") > -1) {
								if (iUri.getQueryParameterNames().size() > 0) {
									Uri uri = iUri;
									String t = "" + System.currentTimeMillis();
									// The location name is the text before the first blank line.
									// Without one, the current time in milliseconds is used as the
									// name.
									int pos = iText.indexOf("\n\n");
									if (pos > 0) {
										t = iText.substring(0, pos);
									}
									importLocationFromUri(uri, t, true);
								}
							} else {
								// Short links and cid links carry no coordinates, so they are
								// resolved over the network on a background task. The serial
								// executor runs such imports one after another.
								if ((iHost.indexOf("goo.gl") > -1 && (iText.indexOf("goo.gl/maps/") > -1 || iText.indexOf("maps.app.goo.gl/") > -1))
										|| (iHost.indexOf("maps.google") > -1 && iText.indexOf("?cid=") > -1)) {
									int pos = iText.indexOf("\n\n");
									int p = 1;
									if (pos == -1) {
										pos = iText.indexOf("\nhttp");
										p = 0;
									}
									if (pos > 0) {
										final String urlToCall = iText.substring(pos + (1 + p));
										final String locationName = iText.substring(0, pos);

										AsyncTask<Void, Void, String[]> getCoordsAsync = new AsyncTask<Void, Void, String[]>() {
											@Override
											protected void onPostExecute(String[] result) {
												try {
													// The result may be null when nothing could be
													// resolved. The import's exceptions are only logged.
													importLocationFromLatLon(result, locationName, false);
												} catch (Exception e) {
													Log.d("GPSLoggerActivity", "" + e.getMessage());
												}
											}

											class ContentOrRedirectUrl {
												String iContent;
												String iRedirectURL;

												ContentOrRedirectUrl(String content, String redirect) {
													iContent = content;
													iRedirectURL = redirect;
												}
											}

											private ContentOrRedirectUrl getUrlAsStringOrRedirectUrl(String callUrl) {
												ContentOrRedirectUrl result = null;

												try {
                                                    URL url = new URL(callUrl);
													// Redirects must not be followed so that a 302
													// reaches the code below and its Location header can
													// be read. This setting is static and applies to
													// every HttpURLConnection in the process.
													HttpURLConnection.setFollowRedirects(false);
													HttpURLConnection con = (HttpURLConnection) url.openConnection();
													con.setConnectTimeout(5 * 1000);
													con.setReadTimeout(5 * 1000);
													try {
														int aStatus = con.getResponseCode();
														// Only 302 is treated as a redirect. Any other
														// status apart from 200 leaves the result null.
														if (aStatus == HttpURLConnection.HTTP_MOVED_TEMP) {
															Map<String, List<String>> aParaMap = con.getHeaderFields();
															List<String> aLocationList = aParaMap.get("Location");
															if (aLocationList == null) {
																aLocationList = aParaMap.get("location");
															}
															if (aLocationList != null) {
																String str = aLocationList.get(0);
																result = new ContentOrRedirectUrl(null, str);
															}
														} else
														if (aStatus == HttpURLConnection.HTTP_OK) {
															BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
															StringBuilder sb = new StringBuilder();
															for (;;) {
																String aLine = reader.readLine();
																if (aLine == null) {
																	break;
																}
																sb.append(aLine);
															}
															result = new ContentOrRedirectUrl(sb.toString(), null);
														}
													} finally {
														con.disconnect();
													}
												} catch (Exception e) {
													Log.d("GPSLoggerActivity", "" + e.getMessage());
												}
												return result;
											}

											private String[] checkUrl(String callUrl, String referer) {
												String[] result = null;
												// Stops the recursion only when a link points
												// straight back to the URL that led to it.
												if ((referer != null) && (referer.equalsIgnoreCase(callUrl))) {
													return null;
												}

												ContentOrRedirectUrl coru = getUrlAsStringOrRedirectUrl(callUrl);
												if (coru != null) {
													if (coru.iContent != null) {
														int p = coru.iContent.toLowerCase().indexOf("<a href=\"");
														if (p > -1) {
															// 9 is the length of the text being searched for, so
															// the href value starts here. It ends at the next
															// double quote.
															coru.iContent = coru.iContent.substring(p + 9);
															coru.iContent = coru.iContent.substring(0, coru.iContent.indexOf('\"'));
															Uri u = Uri.parse(coru.iContent);
															Set<String> params = u.getQueryParameterNames();
															if ((params != null) && (params.size() > 0)) {
																for (String key : params) {
																	if (key.equals("q")) {
																		String[] latLong = u.getQueryParameter(key).split(",");

																		// Only the first field is checked to be a number.
																		// The whole split array is returned, whatever its
																		// length.
																		try {
																			double dLat = Double.parseDouble(latLong[0]);
																			return latLong;
																		} catch (NumberFormatException e) {
																			// not a coordinate, follow the link instead
																		}
																	}
																}
															}

															// A link without a numeric "q" parameter is fetched
															// in turn, with the current URL passed as the
															// referer.
															return checkUrl(coru.iContent, callUrl);
														} else {
															p = coru.iContent.toLowerCase().indexOf("cacheresponse([[[");
															if (p > -1) {
																// 17 is the length of the marker. Only the text up
																// to the first ']' is kept.
																coru.iContent = coru.iContent.substring(p + 17);
																coru.iContent = coru.iContent.substring(0, coru.iContent.indexOf("]"));
																String[] ll = coru.iContent.split(",");
																// Only a group with exactly three fields is taken.
																// Fields 2 and 1 are returned, in that order.
																if (ll.length == 3) {
																	return new String[] { ll[2], ll[1] };
																}
															}
														}
													} else
													if (coru.iRedirectURL != null) {
														// Expects a redirect URL shaped like
														// "...!3d48.1!4d11.5?..." and returns {"48.1",
														// "11.5"}. The latitude runs from "!3d" to "!4d" and
														// the longitude from "!4d" to the first '?'.
														int p3d = coru.iRedirectURL.indexOf("!3d");
														int p4d = coru.iRedirectURL.indexOf("!4d");
														if (p3d > -1 && p4d > -1) {
															String lat = coru.iRedirectURL.substring(p3d + 3);
															String lon = coru.iRedirectURL.substring(p4d + 3);
															return new String[] { lat.substring(0, lat.indexOf("!4d")), lon.substring(0, lon.indexOf('?')) };
														}
													}
												}
												return result;
											}

											@Override
											protected String[] doInBackground(Void... params) {
												return checkUrl(urlToCall, null);
											}
										};
										getCoordsAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
									}
								}
							}
						}
					}
				}
			}
		}
	}

    public void showNextNaviImage() {
        _logger.createAndHandleNavImgInt(false, myBMP -> {
            // A null bitmap keeps the previously shown image.
            if (myBMP != null) {
                lOverlayNaviImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lOverlayNaviImg.setImageBitmap(myBMP);
            }
        });
    }

    private void handleOrientationChange() {
		// Portrait stacks the main layout vertically. Every other orientation, including
		// undefined, uses the opposite arrangement.
		if (mLastDeviceOrient == Configuration.ORIENTATION_PORTRAIT) {
	        lMain.setOrientation(LinearLayout.VERTICAL);
	        lSub.setOrientation(LinearLayout.HORIZONTAL);
		} else {
	        lMain.setOrientation(LinearLayout.HORIZONTAL);
	        lSub.setOrientation(LinearLayout.VERTICAL);
		}

		if (lActionBarWrapper != null)
			lActionBarWrapper.forceTabs();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout is redone only when the orientation actually changes.
        if (newConfig.orientation != mLastDeviceOrient) {
            mLastDeviceOrient = newConfig.orientation;
			handleOrientationChange();
			relayoutAfterSubviewChange();
        }

        // Applies from API 27, and only when the preference to follow the system dark mode is set.
        // Other night-mode values keep the previous mNightMode, which is applied again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // check whether we have to switch coloring?
            if (_prefs.getBoolean(R.string.PKEY_DEPENDONOSDARKMODE, R.string.DVAL_DEPENDONOSDARKMODE)) {
                switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        // Night mode is not active, we're in day time
                        mNightMode = false;
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        // Night mode is active, we're at night!
                        mNightMode = true;
                        break;
                }
                setNightMode(mNightMode);
            }
        }
    }

	private void importLocationFromGeoScheme(Intent intent) {
		try {
			String geo = intent.getDataString();

			if (geo.startsWith("geo:")) {
				String[] s = geo.split("<");
				if (s.length > 2) {
					// Expects angle-bracketed numbers. "geo:<48.1>,<11.5>(Home)" splits into
					// {"geo:", "48.1>,", "11.5>(Home)"}, giving lat 48.1, lon 11.5 and the name
					// "Home". Any parse error is printed and ignored.
					double lat = Double.parseDouble(s[1].substring(0, s[1].indexOf('>')));
					double lon = Double.parseDouble(s[2].substring(0, s[2].indexOf('>')));
					Record r = new Record(lat, lon);
					// The name comes from the last pair of parentheses, and only when '(' comes
					// before ')'.
					int p = geo.lastIndexOf('(');
					int p2 = geo.lastIndexOf(')');
					if ((p > -1) && (p2 > -1) && (p < p2)) {
						r.setName(geo.substring(p + 1, p2));
					}
					_logger.setCurrentDirectionRecord(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
     * handle all kind of intent's for ex. opening a GPX-file from another app
     * @param intent The intent that was received.
     * @internal Currently implemented intents:
     * <br/>~Data with geo-Scheme
     * <br/>~Start recording intent
     * <br/>~Stop recording intent
     * <br/>~OpenPathManager intent
     * <br/>~OpenSettings intent
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Only the first matching extra or action is handled. Each branch clears this flag so
            // the later checks are skipped.
            boolean doIndirectAction = true;

			if (intent.getBooleanExtra("terminateApp", false)) {
                Log.i("GPSLoggerActivity", "TERMINATE_APP");
                doIndirectAction = false;
				if (_logger.isLoggingMode()) {
					GenericConfirm.getInstance().Confirm(this, getString(R.string.stoppRecAndTerminateApp), () -> {
						// we are recording
						_logger.stopRecordingInt(null, mHandler, () -> {
							Log.d("GPSLoggerActivity", "Wait for all TASKs to complete");
							ThreadPoolExecutor threadpool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
							int count = 0;
							// Waits at most 75 × 100 ms = 7.5 s for running pool tasks before
							// exiting anyway.
							while (threadpool.getActiveCount() > 0 && count < 75) {
								Log.d("GPSLoggerActivity", "ThreadPoolExecutor: "+ threadpool.getActiveCount() +" count:" + count + " ");
								try {
									Thread.currentThread();
									Thread.sleep(100);
									count++;
								} catch (Throwable t) {
								}
							}
							Log.d("GPSLoggerActivity", "All TASKs completed? (or MAX-count reached)");
							exitApp();
						});
					}, true);
				} else {
					// exitApp runs 50 ms later, so finish() is called first.
					if (mHandler != null) mHandler.postDelayed(this::exitApp, 50);
					finish();
				}
            }

            if (doIndirectAction && intent.getBooleanExtra("stopLogging", false)) {
                Log.i("GPSLoggerActivity", "START OR STOP LOGGING");
                doIndirectAction = false;
				if ((_logger != null) && _logger.isViewingMode())
					resetViewMode();
                startOrStopLoggingService();
            }

            if (doIndirectAction && intent.getBooleanExtra("shutTheFuckUp", false)) {
                Log.i("GPSLoggerActivity", "TTS SHUT UP!");
                doIndirectAction = false;
				if (_logger != null) {
					_logger.dFlyCancelAnyTTS();
				}
            }

            if (doIndirectAction && ("intent.action.STARTREC".equals(intent.getAction()))) {
                // working with the notification
                doIndirectAction = false;

                // Without a handler the notification action is dropped. The 1500 ms delay
                // postpones the start until after the intent is handled.
                if (mHandler != null)
                	mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                			startLogging(true);
                        }
                    }, 1500);
            } else if (doIndirectAction && "intent.action.STOPREC".equals(intent.getAction())) {
                // working with the notification
                doIndirectAction = false;

                if (_logger.isLoggingMode() && (mHandler != null))
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							_logger.stopRec(true, null, getStopRunnable(), GPSLoggerActivity.this);
						}
					}, 1500);
            } else if (doIndirectAction && "intent.action.OPENPATHMAN".equals(intent.getAction())) {
            	Log.i("GPSLoggerActivity", "intent.action.OPENPATHMAN");
            	doIndirectAction = false;
				if (mHandler != null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openPathManager();
						}
					}, 100);
            } else if (doIndirectAction && "intent.action.OPENSETTINGS".equals(intent.getAction())) {
            	Log.i("GPSLoggerActivity", "intent.action.OPENSETTINGS");
            	doIndirectAction = false;
				if (mHandler != null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openSettings();
						}
					}, 100);
            }

			boolean doAddIntentForRestorableStates = doIndirectAction;

            //===================================================
            // handling the data-scheme
            //===================================================
            if (!_logger.isLoggingMode()) {
                if ("text/plain".equalsIgnoreCase(intent.getType()) || "http".equalsIgnoreCase(intent.getType())) {
                    importLocationFromGoogleMaps(intent);
                    doAddIntentForRestorableStates = false;
                } else
                if ("geo".equalsIgnoreCase(intent.getScheme())) {
                	importLocationFromGeoScheme(intent);
                    doAddIntentForRestorableStates = false;
                } else
                if ("gpsloauth2".equalsIgnoreCase(intent.getScheme())) {
                    handleOAuthResponse(intent.getData());
                    doAddIntentForRestorableStates = false;
                } else {
					try {
						// grant read access to the received data uri
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} catch (Exception ignore) {
					}
					Uri newUri = intent.getData();
                    if (newUri != null) {
						boolean activityFinished = false;

						// Known hosts are routed either to OAuth handling or to map import. Every
						// other URI goes to importData.
						if (newUri.getHost() != null) {
							String uriPath = (newUri.getPath() != null) ? newUri.getPath().toLowerCase() : null;
							if ((newUri.getHost().toLowerCase().contains("gpstracker.example") && (uriPath != null) && uriPath.toLowerCase().contains("appsrv"))) {
								handleOAuthResponse(newUri);
								activityFinished = true;
							} else
							if ((newUri.getHost().toLowerCase().contains("download.openandromaps.org")) ||
									((newUri.getHost().toLowerCase().contains("ftp.gwdg.de")) && ((uriPath == null) || (uriPath.toLowerCase().contains("openandromaps"))))) {
								importOpenandromap(newUri);
								activityFinished = true;
							}
						}

						if (!activityFinished) {
							importData(newUri);
						}

                        // Clears the data on the launch intent, so that handling getIntent() again
                        // when the activity is recreated does not import it a second time.
                        getIntent().setData(null);
                        doAddIntentForRestorableStates = false;
                    }
                }
            }

            if (doAddIntentForRestorableStates) {
				if (intent.hasExtra("WAS_START_FROM_SERVICE")) {
					// just start of gps-logger from service, not a real intent
				}
			}
        }
    }

	private void handleOAuthResponse(Uri newUri) {
		// oauth response
		if ((newUri.getQuery() != null) && (newUri.getPath() != null) && (newUri.getPath().toLowerCase().contains("strava"))) {
			String authCode = newUri.getQueryParameter("code");
			if (authCode != null) {
				UploadUtil.getStravaAccessToken(null, AsyncTask.THREAD_POOL_EXECUTOR, null, null, authCode, null);
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKillApp = false;
        mActivityIsCreated = true;

		mAutoHideMainControl = _prefs.getBoolean(R.string.PKEY_HIDEMAINOVERLAY, R.string.DVAL_HIDEMAINOVERLAY);
		mKeepActionBar = _prefs.getBoolean(R.string.PKEY_KEEPACTIONBAR, R.string.DVAL_KEEPACTIONBAR);

		if (BufferedImageIO.getInstance() == null) {
			BufferedImageIO.setInstance(new BufferedImageIO(getApplicationContext()));
		}

        initByCode(savedInstanceState);

        String savedProfileName = _prefs.getProfileSelected();
        if ((savedProfileName != null) && (savedProfileName.length() > 0)) {
            // The default-profile marker is never shown as the title.
            if (!savedProfileName.equalsIgnoreCase("\u00b5@\u00b5DEFAULT\u00b5@\u00b5")) {
                setTitle(savedProfileName);
            }
        }

        _prefs.registerOnSharedPreferenceChangeListener(this);

        // filtering on USER_PRESENT
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        this.mScreenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A null action throws, and the exception is swallowed by the catch below.
                    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        checkLockState();
                    }
                } catch (Throwable t) {
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mScreenStateReceiver, theFilter, Context.RECEIVER_EXPORTED);
		} else {
        	registerReceiver(mScreenStateReceiver, theFilter);
		}

		showNoPathWarning();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initByCode(Bundle savedInstanceState) {
        _logger = GPSLoggerCore.getInstance();
		Intent newIntent = getIntent();

		// When terminating while not logging, no views are created and only the intent is handled.
		// _logger must already be set, because handleIntent uses it.
		if ((newIntent != null) && (newIntent.getBooleanExtra("terminateApp", false) && !_logger.isLoggingMode())) {
			// shortcut for GoodBye intent (if we are not logging anything at present) cause we won't really show anything
			handleIntent(newIntent);
		} else {
			// Startup checks run only on a fresh start, not when the activity is recreated.
			if (savedInstanceState == null) {
				checkOnStartup();
			}

			onCreateViewCreateAllViewObjects();
			handleIntent(newIntent);

			// A fresh activity restores its GUI from the core's "main" bundle. A recreated one
			// restores from its own saved state.
			if (savedInstanceState == null) {
				Log.w("GPSLoggerActivity", "CREATED Activity");
				restoreState(_logger.getGuiBundle("main"));
			} else {
				Log.w("GPSLoggerActivity", "RESTORED Activity");
				restoreState(savedInstanceState);
			}

            // The orientation is read from the resources only if no value was restored.
            if (mLastDeviceOrient == -1)
				mLastDeviceOrient = getResources().getConfiguration().orientation;
			handleOrientationChange();

			repaintViews();
		}
    }

    private void checkIfTtsIsAvailable() {
		if (!_prefs.getTTSEnabled()) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			try {
				// The result arrives under request code 4711. If no activity can check TTS data,
				// TTS is switched off.
				startActivityForResult(checkIntent, 4711);
			} catch (ActivityNotFoundException e) {
				_prefs.setTTSEnabled(false);
			}
		} else {
			TTSPlayBack.init(this);
		}
	}

}
