/*
 * Performs a single HTTP GET on a background thread and hands back the body of a 200 response as
 * one string. doInBackground uses only its first argument as the URL. A malformed URL, an I/O
 * error while opening, connecting or reading, or any other status all give null. Body lines are
 * appended without separators, so a body of a and b on two lines comes back as ab.
 */
package com.ixvolor.gpslogger.io;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... urls) {

        String response = null;
        HttpURLConnection conn = null;
        URL u = null;
        try {
            // At least one URL must be passed. A malformed one leaves u null, and the later steps
            // are then skipped.
            u = new URL(urls[0]);
        } catch (MalformedURLException mue) {
        }

        try {
            if (u != null) {
                conn = (HttpURLConnection) u.openConnection();
                // Caches are turned off so each call fetches from the server.
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);//connection will timeout if no network contact in 5 seconds.
                conn.setReadTimeout(5000);//reading will timeout if no data arrives in 5 seconds.
            }
        } catch (IOException ignore) {
        }

        try {
            if (conn != null) {
                try {
                    conn.connect();

                    // Only status 200 is read; any other code returns null without reading the
                    // body.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = null;
                        try {
                            StringBuilder sb = new StringBuilder();
                            InputStream is = conn.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(is));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            response = sb.toString();
                        } catch (IOException ignore) {
                        } finally {
                            //close the reader
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    //ignore
                                }
                            }
                        }
                    }
                } finally {
                    // disconnect runs in finally, so the connection is released whether reading
                    // succeeded, failed or was skipped.
                    conn.disconnect();
                }
            }
        } catch (IOException ignore) {
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
