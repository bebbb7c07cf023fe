/*
 * Supplies one shared OkHttp client with fixed timeouts, a helper that wraps a string as a JSON
 * request body, and callback types for results and errors. RequestError holds a throwable, a
 * response, or both. When it gets a response, it reads the status code and, if the body reports a
 * positive length, the body text, all at construction. Its toString joins the exception message,
 * the response and that text into one line.
 */
package com.ixvolor.gpslogger.io;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpClientFactory {

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built on the first getClient call and returned unchanged on every later call.
     */
    private static OkHttpClient httpClient;
    private static String LOG_TAG = "OkHttp";

    public static OkHttpClient getClient() {
        if (httpClient == null) {
            // The connect timeout is 20 seconds, and write and read timeouts are 60 seconds each.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * generate a JSON request body to be sent via the post method
     */
    public static RequestBody generatePostBody(String body) {

        // The string is wrapped as is with the UTF-8 JSON media type; nothing checks that it is
        // valid JSON.
        return RequestBody.create(JSON, body);
    }

    public interface Listener<T> {
        public void onResponse(T body);
    }

    public interface ErrorHandler {
        public void onError(RequestError error);
    }

    public static class RequestError {

        public Response networkResponse;
        /**
         * Stays -1 unless parseResponse runs, so an error built from a throwable alone reports -1.
         */
        public int networkResponse_statusCode = -1;
        public ResponseBody networkResponse_data = null;
        public String networkResponse_text = null;
        public Throwable exception;


        public RequestError(Throwable e) {
            exception = e;
        }

        public RequestError(Throwable e, Response response) {
            exception = e;
            networkResponse = response;
            parseResponse();
        }

        public RequestError(Response response) {
            networkResponse = response;
            parseResponse();
        }

        private void parseResponse() {
            networkResponse_statusCode = networkResponse.code();
            if (networkResponse.body() != null) {
                try {
                    networkResponse_data = networkResponse.body();
                    // Text is read only for a positive content length; an unknown length (-1) or
                    // an empty body leaves networkResponse_text null.
                    if (networkResponse_data.contentLength() > 0) {
                        networkResponse_text = networkResponse_data.string();
                    }
                } catch (IOException e) {
                    // A failed body read is only logged; the status code is already set and the
                    // text stays null.
                    Log.d(LOG_TAG,""+e.getMessage(), e);
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            if (exception != null) {
                sb.append(exception.getMessage());
                sb.append(' ');
            }

            final Response response = networkResponse;
            if (response != null) {
                sb.append(response);
                if (networkResponse_text != null) {
                    sb.append(" body:");
                    sb.append(networkResponse_text);
                }
            }

            // trim drops the trailing space left when there is only an exception. For example,
            // message "timeout" with no response gives "timeout".
            return sb.toString().trim();
        }
    }
}
