/*
 * Runs the app's network calls with OkHttp: the Strava token exchange and refresh, the FIT upload
 * to Strava, and upload to or removal from the share server. Token requests store the access
 * token, refresh token and expiry in Preferences, and uploadFileStrava reads them there after
 * refreshing an expired token. The Strava methods do their work on the given Executor, while
 * uploadFile and invalidateShareLink block the calling thread. Results reach the user as toasts
 * through the GPSLoggerCore singleton. Each upload or removal calls hideProgress on the activity
 * when it ends, whatever the outcome.
 */
package com.ixvolor.gpslogger.tasks;

import android.app.Activity;
import android.widget.Toast;

import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.exporter.Exporter;
import com.ixvolor.gpslogger.io.OkHttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Uploads to Strava, with its OAuth tokens, and to the share server that gives a path its web
 * link.
 */
public class UploadUtil {
    /**
     * Sent with every token request, both for the authorization code grant and for refreshes.
     */
    private static final String STRAVA_CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
    private static final String STRAVA_CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
    private static final String STRAVA_TOKEN_URL = "https://www.strava.com/oauth/token";
    private static final String STRAVA_UPLOAD_URL = "https://www.strava.com/api/v3/uploads";
    /**
     * Base of the share server; upload.php and remove.php are appended to it.
     */
    private static final String SHARE_URL = "https://www.gpslogger.example/appsrv/gpsl/";

    private static GPSLoggerCore core() {
        return GPSLoggerCore.getInstance();
    }

    /**
     * Exchanges an authorization code for tokens; onOk runs once they are stored.
     */
    public static void getStravaAccessToken(Activity activity, Executor executor, final Runnable onOk, Runnable onError,
                                            final String code, String refreshToken) {
        // The exchange, the toast and the callback all run on the executor's thread, so onOk and
        // onError run there too, not on the UI thread.
        executor.execute(() -> {
            // A non-null code selects the authorization_code grant; with a null code the refresh
            // token is sent instead, so one method serves both.
            boolean ok = requestStravaToken(code != null ? "authorization_code" : "refresh_token", code != null ? code : refreshToken);
            core().showToast(ok ? R.string.stravaConnectOk : R.string.stravaConnectFail, Toast.LENGTH_LONG);
            Runnable done = ok ? onOk : onError;
            if (done != null) done.run();
        });
    }

    /**
     * Returns true only after a 2xx reply whose JSON holds access_token, refresh_token and
     * expires_at. Any failure, including a network error or a missing key, yields false without a
     * toast.
     */
    private static boolean requestStravaToken(String grantType, String codeOrToken) {
        // The field carrying the value is named code for the authorization grant and refresh_token
        // for a refresh.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_id", STRAVA_CLIENT_ID)
                .addFormDataPart("client_secret", STRAVA_CLIENT_SECRET)
                .addFormDataPart("grant_type", grantType)
                .addFormDataPart(grantType.equals("authorization_code") ? "code" : "refresh_token", codeOrToken);
        try (Response r = OkHttpClientFactory.getClient().newCall(new Request.Builder().url(STRAVA_TOKEN_URL).post(body.build()).build()).execute()) {
            if (!r.isSuccessful() || r.body() == null) return false;
            JSONObject jo = new JSONObject(r.body().string());
            Preferences prefs = Preferences.getInstance();
            prefs.setStravaAccessToken(jo.getString("access_token"));
            prefs.setStravaRefreshToken(jo.getString("refresh_token"));
            prefs.setStravaRefreshExpireAt(jo.getInt("expires_at"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renews an expired Strava access token with the refresh token.
     */
    public static void checkIfPossibleExistingStravaTokenIsExpired(Activity activity, Executor executor) {
        final Preferences prefs = Preferences.getInstance();
        final String refresh = prefs.getStravaRefreshToken();
        // Refreshes only when a refresh token is stored and the access token has expired; the
        // result is not reported, and activity is not used.
        if (refresh != null && prefs.isStravaAccessExpired())
            executor.execute(() -> requestStravaToken("refresh_token", refresh));
    }

    /**
     * Uploads the path to Strava as a FIT file.
     */
    public static void uploadFileStrava(final Path path, final BaseActivity activity, Executor executor) {
        executor.execute(() -> {
            try {
                Preferences prefs = Preferences.getInstance();
                // The token is read only after this refresh, so the upload sends the renewed token
                // when the refresh succeeded.
                if (prefs.isStravaAccessExpired() && prefs.getStravaRefreshToken() != null)
                    requestStravaToken("refresh_token", prefs.getStravaRefreshToken());
                String token = prefs.getStravaAccessToken();
                File fit = Exporter.exportFIT(path, null, true);
                // A missing token or a failed FIT export ends with the generic failure toast; the
                // finally block still hides the progress on this return.
                if (token == null || fit == null) {
                    core().showToast(R.string.stravaUploadFail, Toast.LENGTH_LONG);
                    return;
                }
                // commute and private are sent as 1 or 0; private follows the user's
                // upload-as-private preference.
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("data_type", "fit")
                        .addFormDataPart("name", path.getName())
                        .addFormDataPart("commute", path.isCommute() ? "1" : "0")
                        .addFormDataPart("private", prefs.getBoolean(R.string.PKEY_STRAVA_UPLOADASPRIVATE, R.string.DVAL_STRAVA_UPLOADASPRIVATE) ? "1" : "0")
                        .addFormDataPart("file", fit.getName(), RequestBody.create(fit, MediaType.parse("application/octet-stream")))
                        .build();
                Request req = new Request.Builder().url(STRAVA_UPLOAD_URL).header("Authorization", "Bearer " + token).post(body).build();
                try (Response r = OkHttpClientFactory.getClient().newCall(req).execute()) {
                    // Status 400 has its own message; any other failure shows its code, e.g. 401,
                    // inside stravaUploadFailMsg.
                    if (r.isSuccessful()) core().showToast(R.string.stravaUploadOk, Toast.LENGTH_LONG);
                    else if (r.code() == 400) core().showToast(R.string.stravaUploadFailHttp400, Toast.LENGTH_LONG);
                    else core().showToast(activity.getString(R.string.stravaUploadFailMsg, "" + r.code()), Toast.LENGTH_LONG);
                }
            } catch (IOException e) {
                // Only IOException is caught here; for other exceptions the finally block still
                // runs.
                core().showToast(R.string.stravaUploadFail, Toast.LENGTH_LONG);
            } finally {
                activity.hideProgress();
            }
        });
    }

    /**
     * Uploads the path file to the share server; the path is then marked shared and its link
     * offered.
     */
    public static void uploadFile(String uuid, File file, Path path, BaseActivity activity) {
        // Runs synchronously on the caller's thread, and Android forbids network calls on the main
        // thread, so callers must be on a worker thread.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        try (Response r = OkHttpClientFactory.getClient().newCall(new Request.Builder().url(SHARE_URL + "upload.php").post(body).build()).execute()) {
            if (r.isSuccessful()) {
                // Only a 2xx reply marks the path shared, persists it and opens the share view for
                // its uuid.
                path.setShared(true);
                core().savePathAfterNewUUIDWasSet(path);
                activity.showShare(uuid, path);
            } else {
                // A non-2xx reply gets the same no-network toast as an I/O failure.
                core().showToast(R.string.noNetworkAvailable, Toast.LENGTH_LONG);
            }
        } catch (IOException e) {
            core().showToast(R.string.noNetworkAvailable, Toast.LENGTH_LONG);
        } finally {
            activity.hideProgress();
        }
    }

    /**
     * Removes the path from the share server, so its link ends.
     */
    public static void invalidateShareLink(String uuid, Path path, BaseActivity activity) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uuid", uuid).build();
        try (Response r = OkHttpClientFactory.getClient().newCall(new Request.Builder().url(SHARE_URL + "remove.php").post(body).build()).execute()) {
            // A non-2xx reply changes nothing and shows no toast; the path stays marked shared.
            if (r.isSuccessful()) {
                path.setShared(false);
                core().savePathAfterNewUUIDWasSet(path);
            }
        } catch (IOException e) {
            core().showToast(R.string.noNetworkAvailable, Toast.LENGTH_LONG);
        } finally {
            activity.hideProgress();
        }
    }
}
