package com.ixvolor.gpslogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What a browser or another user does on the web, here the stand-in stubs/webservices.py, which
 * the test JVM reaches through the proxy settings that .ci/run gives it.
 */
final class Web {

    /** A request to url, a POST of json when that is given; redirects are not followed. */
    static HttpURLConnection open(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
