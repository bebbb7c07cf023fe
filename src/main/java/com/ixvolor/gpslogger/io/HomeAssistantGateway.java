/*
 * Talks to a Home Assistant server over OkHttp. auth registers this device with a bearer token and
 * stores the fields of the reply in Preferences under an HA- prefix. sendLocation posts each new
 * location to a webhook address built from two of those preferences. That address is cached in a
 * static field and rebuilt lazily by getShareUrl after invalidateShareUrl clears it, which auth
 * does once it has stored a new webhook id. Both requests are enqueued asynchronously, so their
 * callbacks run after the calling method has returned and update the shared static state from
 * there.
 */
package com.ixvolor.gpslogger.io;

import android.util.Log;
import android.widget.Toast;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.data.Record;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAssistantGateway {
    private static final String TAG = "HAGW";

    /**
     * Key of the last location the server accepted; sendLocation skips a record whose key matches
     * it. Starting at Long.MIN_VALUE means the first record is sent unless its key is that exact
     * value.
     */
    private static long iLastLocSendKey = Long.MIN_VALUE;

    /**
     * Cached webhook address. It stays null until both preferences exist, is read through
     * getShareUrl and is cleared by invalidateShareUrl.
     */
    private static String shareUrl;

    public static void sendLocation(Record record) {
        if (record != null) {
            if (getShareUrl() != null) {
                long key = record.getHomeAssistantLocationKey();
                // A key is skipped only after a successful send. A failed send, or one with an
                // empty reply, keeps the old key, so the same record is posted again on the next
                // call.
                if (key != iLastLocSendKey) {
                    JSONObject jsonObject = null;
                    // POST JSON to Home Assistant
                    try {
                        // jsonObject is assigned before the puts, so a JSONException part way
                        // through still leaves it non-null and the fields added so far are posted.
                        jsonObject = new JSONObject();
                        jsonObject.put("type", "update_location");
                        JSONObject data = new JSONObject();
                        // gps is sent as a two-element array with latitude first.
                        List<Double> locations = Arrays.asList(record.getLatitude(), record.getLongitude());
                        data.put("gps", new JSONArray(locations));
                        // Each optional field is left out when NaN and otherwise truncated to int.
                        // For example, an accuracy of 12.7 is sent as 12.
                        if (!Float.isNaN(record.getAccuracy())) {
                            data.put("gps_accuracy", (int) record.getAccuracy());
                        }
                        if (!Double.isNaN(record.getSpeed())) {
                            data.put("speed", (int) record.getSpeed());
                        }
                        if (!Float.isNaN(record.getHeading())) {
                            data.put("course", (int) record.getHeading());
                        }
                        if (!Float.isNaN(record.getAlt())) {
                            data.put("altitude", (int) record.getAlt());
                        }
                        jsonObject.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        Request request = new Request.Builder()
                                .url(shareUrl)
                                .post(OkHttpClientFactory.generatePostBody(jsonObject.toString()))
                                .build();

                        OkHttpClientFactory.getClient().newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(TAG, "onFailure: " + e.getMessage());
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    // string() reads the whole body, and only a non-empty body
                                    // marks this key as sent.
                                    String responseStr = response.body().string();
                                    if (responseStr != null && responseStr.length() > 0) {
                                        iLastLocSendKey = key;
                                    } else {
                                        Log.d(TAG, "onResponse: " + response);
                                    }
                                } else {
                                    Log.d(TAG, "onResponse: " + response);
                                    response.close();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public static void invalidateShareUrl() {
        HomeAssistantGateway.shareUrl = null;
    }

    /**
     * The address is built once from the stored base URL, then /api/webhook/, then the stored
     * webhook id. If either preference is missing it returns null and tries again on the next
     * call.
     */
    private static String getShareUrl() {
        if (HomeAssistantGateway.shareUrl == null) {
            String id = Preferences.getInstance().getString("HA-webhook_id", null);
            String url = Preferences.getInstance().getString("HA-shareLocURL", null);

            if (id != null && url != null) {
                HomeAssistantGateway.shareUrl = url + "/api/webhook/" + id;
            }
        }
        return HomeAssistantGateway.shareUrl;
    }

    /**
     * Registers the device at the mobile_app registrations path of the stored base URL, sending
     * the token as a bearer Authorization header. Nothing happens when no base URL is stored. The
     * preference named by prefkeyRemove is removed only after a successful reply parses as JSON.
     */
    public static void auth(final String token, final int prefkeyRemove) {
        String url = Preferences.getInstance().getString("HA-shareLocURL", null);
        if (url != null) {
            String haUrl = url + "/api/mobile_app/registrations";
            JSONObject jsonObject = new JSONObject();
            try {
                // A freshly generated random UUID is passed to the preference lookup that supplies
                // the device id.
                jsonObject.put("device_id", Preferences.getInstance().getHomeAssistantDeviceUUID(UUID.randomUUID().toString()));
                jsonObject.put("app_id", "gpslogger2");
                jsonObject.put("app_name", "GPSLogger II");
                jsonObject.put("app_version", "latest");
                jsonObject.put("device_name", "GPSLogger II Tracker");
                jsonObject.put("manufacturer", "vendor.example");
                jsonObject.put("model", "UNKNOWN MODEL");
                jsonObject.put("os_name", "Android");
                jsonObject.put("os_version", "UNKNOWN OS VERSION");
                // supports_encryption is sent as the string false, not as a JSON boolean.
                jsonObject.put("supports_encryption", "false");
                {
                    JSONObject appData = new JSONObject();
                    appData.put("push_notification_key", "gpslogger2-PUSH-KEY");
                    jsonObject.put("app_data", appData);
                }
            } catch (JSONException ignore) {
            }
            // A JSONException while filling the body is ignored, so the request still goes out
            // with whatever fields were added.
            Request request = new Request.Builder()
                    .url(haUrl)
                    .post(OkHttpClientFactory.generatePostBody(jsonObject.toString()))
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

            OkHttpClientFactory.getClient().newCall(request).enqueue(new Callback() {

                // Reports the outcome to the user as a long toast through GPSLoggerCore.
                public void showMsg(boolean fail) {
                    if (fail) {
                        GPSLoggerCore.getInstance().showToast("Home Assistant failed to connect", Toast.LENGTH_LONG);
                    } else {
                        GPSLoggerCore.getInstance().showToast("Home Assistant connected", Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    showMsg(true);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();
                        // A successful reply with an empty body does nothing: no preference
                        // changes and no toast.
                        if (responseStr != null && responseStr.length() > 0) {
                            try {
                                JSONObject obj = new JSONObject(responseStr);
                                Preferences pref = Preferences.getInstance();
                                // New values, including the HA-webhook_id that getShareUrl reads,
                                // are stored before the cached share URL is cleared. This order
                                // means the next sendLocation rebuilds the address from the new
                                // values.
                                pref.removeString(prefkeyRemove);
                                process(obj, pref, "cloudhook_url");
                                process(obj, pref, "remote_ui_url");
                                process(obj, pref, "secret");
                                process(obj, pref, "webhook_id");
                                HomeAssistantGateway.invalidateShareUrl();
                                showMsg(false);
                            } catch (JSONException e) {
                                Log.d(TAG, "onResponse: " + response);
                                showMsg(true);
                            }
                        }
                    } else {
                        Log.d(TAG, "onResponse: " + response);
                        response.close();
                        showMsg(true);
                    }
                }

                // Copies one reply field into HA-<name>. A missing field, or one whose text is
                // null, removes that preference instead, so values from an earlier registration do
                // not remain.
                private void process(JSONObject obj, Preferences pref, String name) throws JSONException {
                    if (obj.has(name) && obj.getString(name) != null && !obj.getString(name).equals("null")) {
                        pref.setString("HA-" + name, obj.getString(name));
                    } else {
                        pref.removePrefKey("HA-" + name);
                    }
                }
            });
        }
    }
}
