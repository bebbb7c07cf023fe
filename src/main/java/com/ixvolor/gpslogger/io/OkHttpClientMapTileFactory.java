/*
 * Keeps one shared OkHttp client for map tile downloads and adds headers to each request by host
 * through an interceptor. The timeouts scale with a factor that increaseTimeOut raises; it also
 * drops the client so the next getClient builds one with the larger values. Both methods
 * synchronize on the class, so the factor and the client change together. getClient builds the
 * client first, then throws an IOException instead of returning it while the app setting forbids
 * tile downloads.
 */
package com.ixvolor.gpslogger.io;

import android.util.Log;

import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.view.vtm.KEYS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpClientMapTileFactory {

    private static OkHttpClient iClient;
    /**
     * Multiplies all timeouts: at 1 connect is 5s and read/write 10s; after two raises (factor 3)
     * they are 15s and 30s.
     */
    private static int mTimeOutFactor=1;
    /**
     * Time of the last raise; starting at 0 lets the first call raise at once.
     */
    private static long mLastTimeOutIncrease=0;

    // at most once per minute: raise the timeout factor and drop the current client
    public static synchronized void increaseTimeOut() {
        long ct=System.currentTimeMillis();
        if (ct-mLastTimeOutIncrease>60000){
            mLastTimeOutIncrease=ct;
            mTimeOutFactor++;
            if (iClient != null) {
                // The old client's executor stops taking new calls; requests already running are
                // not cancelled here.
                iClient.dispatcher().executorService().shutdown();
            }
            iClient=null;
            Log.w("OkHttpMapFac","Increasing timeouts to: "+(5*mTimeOutFactor)+"sec");
        }
    }

    public static synchronized OkHttpClient getClient() throws IOException {
        if (iClient == null) {
            iClient = new OkHttpClient.Builder()
                    .connectTimeout(5*mTimeOutFactor, TimeUnit.SECONDS)
                    .writeTimeout(10*mTimeOutFactor, TimeUnit.SECONDS)
                    .readTimeout(10*mTimeOutFactor, TimeUnit.SECONDS)
                    // Define the interceptor, add origin headers for nextzen and maptiler urls
                    .addInterceptor(chain -> {
                        // Get the request from the chain.
                        Request request = chain.request();
                        // Lowercased so host matching ignores case; contains() tests the whole
                        // URL, path and query included.
                        String lUrl=request.url().toString().toLowerCase();
                        // Modify the request
                        Request.Builder reqBuilder;
                        // The branches are exclusive and the first match wins, so a URL matching
                        // several hosts gets only the first host's headers.
                        if (lUrl.contains("nextzen.org")) {
                            reqBuilder = request.newBuilder()
                                    .addHeader("Origin", KEYS.getNextZenOrigin());
                        }else if (lUrl.contains("api.maptiler.com")) {
                            reqBuilder = request.newBuilder()
                                    .addHeader("Origin", KEYS.getMapTilerOrigin());
                        } else if (lUrl.contains("tile.openstreetmap.")) {
                            reqBuilder = request.newBuilder();
                            reqBuilder.addHeader("user-agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.84 Safari/537.36");
                            reqBuilder.addHeader("referer", "https://www.openrouteservice.org");
                        } else {
                            reqBuilder = request.newBuilder();
                        }
                        Request newRequest = reqBuilder.build();

                        // Proceed with the new request.
                        return chain.proceed(newRequest);
                    })
                    .build();
        }
        // Checked on every call, so changing the setting takes effect without rebuilding the
        // client.
        if (GPSLoggerApp.canDownloadMapTiles) {
            return iClient;
        } else {
            throw new IOException("ConnectNotAllowedByUsersAppSettings");
        }
    }
}
