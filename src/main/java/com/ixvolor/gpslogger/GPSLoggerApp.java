/*
 * Application entry point that sets up the app-wide singletons with the application context on
 * start-up. It also keeps the static map-tile download flags in step with network state and the
 * download preferences. The flags are recomputed at start, on every connectivity broadcast and
 * when either of the two download preferences changes. A visible change notifies VtmMapView.
 * Helpers are provided to end the process and to ask for a store review through the Play Core
 * review API, which is reached only by reflection.
 */
package com.ixvolor.gpslogger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.db.LoggerDatabase;
import com.ixvolor.gpslogger.data.ele.EarthGravitationalModel;
import com.ixvolor.gpslogger.io.IOUtils;
import com.ixvolor.gpslogger.openmap.MapUtil;
import com.ixvolor.gpslogger.openmap.io.BufferedImageIO;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GPSLoggerApp extends BaseApp implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String LOG_TAG = "GPSLoggerApp";
  public static final String BULK_DOWNLOAD_CANCEL = "com.ixvolor.gpslogger.BULK_DOWNLOAD_CANCEL";
  public static final String BULK_DOWNLOAD_SKIPMAXZOOM = "com.ixvolor.gpslogger.BULK_DOWNLOAD_SKIPMAXZOOM";
  public static final String MAP_CONVERT_CANCEL = "com.ixvolor.gpslogger.MAP_CONVERT_CANCEL";
  /**
   * Volatile so other threads reading these flags see the values last written by
   * onConnectivityChange.
   */
  public static volatile boolean canDownloadMapTiles = true;
  public static volatile boolean canDownloadMapTilesViaWiFiOnly = true;
  public static volatile boolean isNetworkAvailable = true;
  private ConnectivityListener mBroadcastReceiver = null;

  public class ConnectivityListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any Throwable is swallowed so that a failure while recomputing never escapes the broadcast
      // callback.
      try {
        onConnectivityChange(context, Preferences.getInstance());
      } catch (Throwable t) {}
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.w(LOG_TAG, "onCreate() started");
    // A failure in any step is logged, and every step after it is skipped.
    try {
      Context baseCx = getApplicationContext();
      if (baseCx != null) {
        //============ Initialize static elements which require application context ===========
        Di2DFly.initInstance(baseCx);
        ResCache.initInstance(baseCx);
        // Preferences is set up before the calls that are passed it. The gravitational model is
        // loaded only when useMSL() is set.
        Preferences p = Preferences.initInstance(baseCx);
        p.initGearboxRatio();
        if (p.useMSL()) EarthGravitationalModel.initInstance();
        MapUtil.initInstance(baseCx);
        IOUtils.initInstance(baseCx, p);
        LoggerDatabase.getInstance(baseCx);
        GPSLoggerCore.getInstance();
        BufferedImageIO.setInstance(new BufferedImageIO(baseCx));
        SettingsUtils.initInstance(baseCx);

        // Registered first and then evaluated once, so the download flags are correct before the
        // first broadcast arrives.
        p.registerOnSharedPreferenceChangeListener(this);
        onConnectivityChange(baseCx, p);
        mBroadcastReceiver = new ConnectivityListener(); 
        IntentFilter bintentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android O on, the overload that takes flags is used, with the value named
        // FLAG_RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          int FLAG_RECEIVER_EXPORTED = 1 << 1;
          baseCx.registerReceiver(mBroadcastReceiver, bintentFilter, FLAG_RECEIVER_EXPORTED);
        } else {
          baseCx.registerReceiver(mBroadcastReceiver, bintentFilter);
        }
      } else Log.e(LOG_TAG, "Context IS NULL!!!!");
    } catch (Throwable t2) {
      Log.e(LOG_TAG, "onCreate() initialization failed", t2);
    }
    Log.w(LOG_TAG, "onCreate() completed");
  }

  @Override
  public void onTerminate() {
    Log.d(LOG_TAG, "onTerminate() called");
    // Undoes the registrations made in onCreate and releases the shared image cache.
    Preferences.getInstance().unregisterOnSharedPreferenceChangeListener(this);
    if (mBroadcastReceiver != null) getApplicationContext().unregisterReceiver(mBroadcastReceiver);
    BufferedImageIO cache = BufferedImageIO.getInstance();
    if (cache != null) cache.onDestroy();
    super.onTerminate();
  }

  public static void kill(Activity activity) {
    try {
      // killProcess comes first; System.exit runs only if that call returns or throws, and errors
      // from either step are ignored.
      Log.d("APP-KILL", "TERMINATE_APP - killProcess called");
      android.os.Process.killProcess(android.os.Process.myPid());
    } catch (Throwable th1) {
      //ignore
    }
    try {
      Log.d("APP-KILL", "TERMINATE_APP - calling System.exit(0)");
      System.exit(0);
    } catch (Throwable th2) {
      //ignore
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Context cx = getAppContext();
    // Only the Wi-Fi-only and roaming preferences change the download flags, so other keys are
    // ignored.
    if (key.equals(cx.getString(R.string.PKEY_OMD_ONLYWIFI)) ||
        key.equals(cx.getString(R.string.PKEY_OMD_ONROAMING)))
      onConnectivityChange(getAppContext(), Preferences.getInstance());
  }

  private void onConnectivityChange(Context context, Preferences p) {
    Log.d(LOG_TAG, "onConnectivityChange() [Broadcast]");
    // The old flag value is kept so that listeners are notified only on a real change.
    boolean oldCanDownloadMapTiles = canDownloadMapTiles;

    boolean canDLTilesRoaming = p.getBoolean(R.string.PKEY_OMD_ONROAMING, R.string.DVAL_OMD_ONROAMING);
    canDownloadMapTilesViaWiFiOnly = p.getBoolean(R.string.PKEY_OMD_ONLYWIFI, R.string.DVAL_OMD_ONLYWIFI);
    boolean isNetworkUp = true;
    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = null;
    // Without a connectivity manager, isNetworkUp stays true and isNetworkAvailable keeps its old
    // value.
    if (connMgr != null) {
      activeNetwork = connMgr.getActiveNetworkInfo();
      isNetworkUp = isNetworkAvailable = (activeNetwork != null && activeNetwork.isConnected());
    }
    if (isNetworkAvailable) {
      // The Wi-Fi-only rule takes priority; roaming is checked only when that rule is off. With
      // Wi-Fi-only set and a mobile network active, isNetworkUp becomes false.
      if (canDownloadMapTilesViaWiFiOnly && activeNetwork != null)
        isNetworkUp = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
      else if (!canDLTilesRoaming) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) isNetworkUp = !telephonyManager.isNetworkRoaming();
      }
    } else isNetworkUp = isNetworkAvailable;
    // The flag is written and the map view notified only when the computed value differs from the
    // previous one.
    if (isNetworkUp != oldCanDownloadMapTiles) {
      Log.d(LOG_TAG, "Connected?: " + isNetworkUp + " [DL WiFi ONLY: " + canDownloadMapTilesViaWiFiOnly + " DL ON-ROAMING: " + canDLTilesRoaming + "]");
      canDownloadMapTiles = isNetworkUp;
      VtmMapView.onConnectivityChange();
    } else {
      Log.d(LOG_TAG, "isNetworkAvailable?: " + isNetworkAvailable);
    }
  }

  protected static void askReview(Activity activity) {
    Preferences p = Preferences.getInstance();
    // Runs only while the preference still asks for a review. Any failure in setting it up turns
    // the prompt off for good.
    if (p.askForReview()) try {
      Method editorCreator = Class.forName("com.google.android.play.core.review.ReviewManagerFactory").getMethod("create", Context.class);
      Class<?> cls = Class.forName("com.google.android.play.core.review.ReviewManager");
      Method requestReviewFlowMethod = cls.getMethod("requestReviewFlow");
      Method launchReviewFlowMethod = cls.getMethod("launchReviewFlow", new Class[]{Class.forName("android.app.Activity"), Class.forName("com.google.android.play.core.review.ReviewInfo")});
      Class<?> olistener = Class.forName("com.google.android.play.core.tasks.OnCompleteListener");
      Class<?> otask = Class.forName("com.google.android.play.core.tasks.Task");
      Method atc = otask.getMethod("addOnCompleteListener", new Class[]{olistener});
      Method ito = otask.getMethod("isSuccessful");
      Method gtk = otask.getMethod("getResult");
      Object instance = editorCreator.invoke(null, activity);
      // The proxy answers onComplete with 1 and any other interface method with -1. When the
      // request task succeeds, it launches the review flow using that task's ReviewInfo.
      InvocationHandler ih = (proxy, method, args) -> {
        if (method.getName().equals("onComplete")) {
          if (args.length > 0 && args[0] != null) try {
            Object os = ito.invoke(args[0]);
            if (os instanceof Boolean && ((Boolean)os)) {
              Object reviewInfo = gtk.invoke(args[0]);
              Object flow = launchReviewFlowMethod.invoke(instance, activity, reviewInfo);
              // Completion of the launched flow, whatever its outcome, turns off future review
              // prompts.
              InvocationHandler ih2 = (proxy2, method2, args2) -> {
                if (method2.getName().equals("onComplete")) {
                  p.askForReview(false);
                  return Integer.valueOf(1);
                }
                return Integer.valueOf(-1);
              };
              Object[] listeners = new Object[1];
              listeners[0] = Proxy.newProxyInstance(olistener.getClassLoader(), new Class[]{olistener}, ih2);
              Object o = atc.invoke(flow, listeners);
            }
          } catch (Exception oe2) {
            p.askForReview(false);
            Log.d("REVIEW", "" + oe2.getMessage());
          }
          return Integer.valueOf(1);
        } else {
          return Integer.valueOf(-1);
        }
      };
      // Starts the request flow and attaches the first listener; everything else happens later in
      // the callbacks.
      Object o = atc.invoke(requestReviewFlowMethod.invoke(instance), Proxy.newProxyInstance(olistener.getClassLoader(), new Class[]{olistener}, ih));
    } catch (Exception oe) {
      p.askForReview(false);
      Log.d("REVIEW", "" + oe.getMessage());
    }
  }
}
