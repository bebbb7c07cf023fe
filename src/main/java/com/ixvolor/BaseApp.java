package com.ixvolor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;

import com.ixvolor.gpslogger.R;

import java.util.UUID;

/**
 * Base of the app's Application: it holds the app context and the main-thread handler, follows
 * the activity in the foreground, and gives app, device and notification channel information.
 */
public class BaseApp extends Application {

    /**
     * What the map provider server is asked with: val is the text that TokenFactory encrypts,
     * random the request's own key. test marks a request that carries no access token; reset one
     * whose answer turns the location request off.
     */
    public static class Token {
        public String val;
        public String random;
        public boolean test;
        public boolean reset;
    }

    private static final String CHANNEL_BASE = "gpslogger_base";
    private static final String CHANNEL_WORK = "gpslogger_work";
    private static final String CHANNEL_NAVI = "gpslogger_navi";

    public static String appVersion;
    public static final boolean isBlackBerry = Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("blackberry");

    private static BaseApp app;
    private static Handler handler;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        handler = new Handler(Looper.getMainLooper());
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = null;
        }
    }

    public static BaseApp getApp() {
        return app;
    }

    public static Context getAppContext() {
        return app == null ? null : app.getApplicationContext();
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Devices of Firebase Test Lab, which runs the pre-launch reports, say so in the system settings.
     */
    public static boolean isTestDevice(Activity activity) {
        return "true".equals(Settings.System.getString(activity.getContentResolver(), "firebase.test.lab"));
    }

    public static String getDeviceIDOnlyToDetectDeviceChangesAndToInvalidateGMailToken() {
        return Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Plain HTTP is allowed where the network security config permits cleartext traffic.
     */
    public static boolean allowPlainHTTP() {
        return Build.VERSION.SDK_INT < 23 || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    public static String getBaseNotificationChannelId(Service service) {
        return createChannel(service, CHANNEL_BASE, R.string.notifyChannelBase, NotificationManager.IMPORTANCE_LOW);
    }

    public static String getWorkerNotificationChannelId(Service service) {
        return createChannel(service, CHANNEL_WORK, R.string.notifyChannelWork, NotificationManager.IMPORTANCE_LOW);
    }

    private static String createChannel(Context context, String id, int nameId, int importance) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(id, context.getString(nameId), importance));
        }
        return id;
    }

    /**
     * Removes the channels of earlier versions: every channel that is not one of the current ones.
     */
    public static void deleteOldChannelInfo(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel channel : nm.getNotificationChannels()) {
                String id = channel.getId();
                if (!id.equals(CHANNEL_BASE) && !id.equals(CHANNEL_WORK) && !id.equals(CHANNEL_NAVI))
                    nm.deleteNotificationChannel(id);
            }
        }
    }

    /**
     * The coarse area of a position: the whole degrees it lies in, or with points its tenths of a
     * degree. coords are lat and lon multiplied by scale.
     */
    public static String getCoordsSlice(int[] coords, double scale, boolean points) {
        if (coords == null || coords.length < 2)
            return null;
        double factor = points ? 10.0 : 1.0;
        long lat = (long) Math.floor(coords[0] / scale * factor);
        long lon = (long) Math.floor(coords[1] / scale * factor);
        return lat + (points ? ";" : "_") + lon;
    }

    /**
     * A request token for the map provider server; slices, when given, carry the coarse areas of
     * the current position.
     */
    public static Token generateToken(String[] slices) {
        Token token = new Token();
        token.random = UUID.randomUUID().toString();
        StringBuilder val = new StringBuilder(String.valueOf(appVersion)).append('|').append(token.random);
        if (slices != null)
            for (String slice : slices)
                if (slice != null)
                    val.append('|').append(slice);
        token.val = val.toString();
        return token;
    }
}
