/*
 * Downloads map tile images over HTTP, stores them in the tile database and can decode them into a
 * Drawable. downloadASingleTile takes the current provider and database from MapUtil and calls
 * downloadPng. downloadPng refuses at once when app-wide tile downloading is off, otherwise it
 * calls downloadPngInt, which checks disk space, connects through the
 * connect/handleConOrBindException retry chain, reads and saves the body and reports each key's
 * outcome to the optional BufferedImageIO. The shared volatile cancled flag stops reading and
 * decoding; it is set when the disk is full and reset by downloadASingleTile.
 */
package com.ixvolor.gpslogger.openmap.io;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.GPSLoggerApp;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.db.MapTileDatabase;
import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class HttpEngine {
    private static final String LOG_TAG = "HttpEngine";
    /**
     * handleConOrBindException throws once the incremented retry count reaches this, so with 5 the
     * connect is attempted at most five times (retry 0 to 4).
     */
    private int MAX_RETRIES = 5;
    private MapUtil mapUtil = MapUtil.getInstance();
    /**
     * Volatile so a value written on one thread is seen by the read loop on another. While true,
     * reading stops and no tile is decoded.
     */
    public volatile boolean cancled = false;
    /**
     * Time in ms of the last disk check that found space; 0 forces a check on the next download.
     */
    private long lastDiskSpaceCheck = 0;
    /**
     * May be null; each call made on it is guarded by a null check.
     */
    private BufferedImageIO bioThatCanBeNull;
    private Context context;

    public HttpEngine(BufferedImageIO bio, Context context) {
        Preferences.getInstance();
        this.bioThatCanBeNull = bio;
        this.context = context;
    }

    public Drawable downloadASingleTile(int[] c, String key) {
        MapTileProvider mtp = mapUtil.getMTP();
        MapTileDatabase mapTileDatabase = mapUtil.getMDB();
        if (mapTileDatabase == null || mtp == null) return null;
        // A single explicit request clears any earlier cancellation so it is not blocked by it.
        if (cancled) cancled = false;
        return downloadPng(mtp.getDownloadUrl(c), c, key, mapTileDatabase, true, null);
    }

    public Drawable downloadPng(String requestUrl, int[] c, String key, MapTileDatabase mapTileDatabase, boolean alsoLoad, HttpService httpService) {
        // When downloads are disabled no request is made, and the key is marked as having no data.
        if (GPSLoggerApp.canDownloadMapTiles) {
            return downloadPngInt(requestUrl, c, key, mapTileDatabase, alsoLoad, httpService, 0);
        } else {
            if (key != null && bioThatCanBeNull != null) {
                bioThatCanBeNull.markAsNoData(key);
            }
            return null;
        }
    }

    /**
     * subdomainIndex starts at 0 and counts the 503 retries made for this tile.
     */
    public Drawable downloadPngInt(String requestUrl, int[] c, String key, MapTileDatabase mapTileDatabase, boolean alsoLoad, HttpService httpService, int subdomainIndex) {
        HttpURLConnection urlConnection = null;
        final long now = System.currentTimeMillis();
        // Disk space is checked at most once a minute: a check at 0 s covers a call at 45 s, and a
        // call at 61 s checks again. A full disk leaves the timestamp unchanged, so every
        // following call rechecks.
        if (lastDiskSpaceCheck + 60 * 1000 < now) {
            if (mapTileDatabase.isDiskFull()) {
                cancled = true;
                return null;
            } else {
                lastDiskSpaceCheck = now;
            }
        }
        byte[] pngBytes = null;
        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            // Tile hosts containing this text get browser-like User-Agent and Referer headers;
            // other hosts get the system http.agent value only when it is non-empty.
            if (requestUrl.indexOf("tile.openstreetmap.") > -1) {
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.84 Safari/537.36");
                urlConnection.setRequestProperty("Referer", "https://www.openrouteservice.org");
            } else {
                String value = System.getProperty("http.agent");
                if (!TextUtils.isEmpty(value))
                    urlConnection.setRequestProperty("User-Agent", value);
            }
            // After the retries run out this throws a ConnectException, which the IOException
            // handler below logs, and the method returns null.
            connect(urlConnection, 0);
            int responseCode = urlConnection.getResponseCode();
            boolean isOkResponseCode = (responseCode == HttpURLConnection.HTTP_OK);

            switch (responseCode) {
                // HttpURLConnection reports -1 when the response is not valid HTTP; it is treated
                // like 404.
                case -1:
                case 404:
                    if (key != null && bioThatCanBeNull != null) {
                        bioThatCanBeNull.markAsNoData(key);
                    }
                    // Only a real 404 below 19 in c[2], with a service present, makes the service
                    // drop the subtiles of c.
                    if (httpService != null && responseCode == 404 && c[2] < 19) {
                        httpService.removeSubtilesCauseOf404(c);
                    }
                    isOkResponseCode = false;
                    break;

                case 200:
                    break;

                case 503:
                    // service unavailable: retry with the next subdomain of the provider
                    MapTileProvider mtp = mapUtil.getMTP();
                    // Each 503 adds one recursive call until the index reaches the subdomain
                    // count. With 3 subdomains, indexes 1, 2 and 3 are tried, giving at most four
                    // requests.
                    if (mtp.hasSubdomains() && subdomainIndex < mtp.getSubdomainSize()) {
                        return downloadPngInt(requestUrl, c, key, mapTileDatabase, alsoLoad, httpService, ++subdomainIndex);
                    }
                    isOkResponseCode = false;
                    break;
                case 301:
                case 302:
                    isOkResponseCode = false;
                default:
                    isOkResponseCode = false;
                    break;
            }
            if (isOkResponseCode) {
                InputStream in = urlConnection.getInputStream();
                // After redirects are followed, getURL can name a different host than the one
                // requested.
                String host = urlConnection.getURL().getHost().toLowerCase();
                // only accept the data if the answering host is the one that was requested
                if (requestUrl.toLowerCase().indexOf(host) > -1) {
                    DataOutputStream dataOut = null;
                    try {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteOut);
                        final byte[] braw = new byte[1024 * 8];
                        boolean complete = false;
                        // If cancled is set mid-read, complete stays false and null is returned
                        // without saving. The finally blocks still close the streams and the
                        // connection.
                        while (!cancled) {
                            final int count = in.read(braw, 0, braw.length);
                            if (count == -1) {
                                complete = true;
                                break;
                            }
                            dataOut.write(braw, 0, count);
                        }
                        if (!complete) return null;
                        pngBytes = byteOut.toByteArray();
                        // A body of 50 bytes or fewer is not saved and its key is marked as having
                        // no data.
                        if (pngBytes.length > 50) {
                            mapTileDatabase.saveTile(c, pngBytes);
                            if (key != null && bioThatCanBeNull != null) {
                                bioThatCanBeNull.markAsCompletedDownloaded(key);
                            }
                        } else {
                            if (key != null && bioThatCanBeNull != null) {
                                bioThatCanBeNull.markAsNoData(key);
                            }
                        }
                    } catch (Exception e) {

                        // This marker text signals the database size limit. The toast is posted to
                        // the main thread, the disk check is reset so the next call rechecks, and
                        // cancled stops decoding. For any other exception, pngBytes may already be
                        // set, so the tile can still be decoded below.
                        if (e instanceof SQLiteDiskIOException && e.getMessage().indexOf("DO-CANCEL-DL") > -1) {
                            BaseApp.getHandler().post(() -> {
                                Toast.makeText(context, R.string.ErrFourGBReached, Toast.LENGTH_LONG).show();
                            });
                            lastDiskSpaceCheck = 0;
                            cancled = true;
                        } else {
                            Log.d(LOG_TAG, "" + e.getMessage());
                        }
                    } catch (OutOfMemoryError e) {
                        // On out of memory, bioThatCanBeNull is flushed and the method goes on.
                        // pngBytes stays null if the error hit before the array was built.
                        if (bioThatCanBeNull != null) {
                            bioThatCanBeNull.flush(true);
                        }
                        Log.d(LOG_TAG, "OUT-OF-MEM-ERROR");
                    } finally {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                        try {
                            if (dataOut != null) {
                                dataOut.flush();
                                dataOut.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } else {
                    if (key != null && bioThatCanBeNull != null) {
                        bioThatCanBeNull.markAsNoData(key);
                    }
                }
            }
        } catch (SocketException e) {
            Log.d(LOG_TAG, "" + e.getMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, "" + e.getMessage());
        } catch (OutOfMemoryError e) {
            if (bioThatCanBeNull != null) {
                bioThatCanBeNull.flush(true);
            }
        } catch (Throwable ignore) {
        } finally {
            // This runs on every path, including the early returns from the read.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Decoding happens only when the caller asked for it, no cancellation happened and bytes
        // were read. An OutOfMemoryError here also flushes bioThatCanBeNull and yields null.
        if (alsoLoad && !cancled && pngBytes != null) {
            try {
                return mapTileDatabase.getTileImg(pngBytes, bioThatCanBeNull);
            } catch (OutOfMemoryError e) {
                if (bioThatCanBeNull != null) {
                    bioThatCanBeNull.flush(true);
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Connects, retrying after a random delay when the connect or bind fails.
     */
    private void connect(HttpURLConnection c, int retry) throws IOException {
        // Only ConnectException and BindException are retried; any other IOException goes straight
        // to the caller.
        try {
            c.connect();
        } catch (ConnectException e) {
            handleConOrBindException(c, retry, e);
        } catch (BindException e) {
            handleConOrBindException(c, retry, e);
        }
    }

    private void handleConOrBindException(HttpURLConnection c, int retry, IOException w) throws IOException {
        retry++;
        if (retry >= MAX_RETRIES) {
            // The new exception carries the retry count and the first cause's message, plus that
            // cause's stack trace.
            ConnectException exIsNotReThrowable = new ConnectException(MAX_RETRIES + " retry's still caused: " + w.getMessage());
            exIsNotReThrowable.setStackTrace(w.getStackTrace());
            throw exIsNotReThrowable;
        }
        try {
            // The wait is a random 0 to 2499 ms before the next attempt. An interrupt only cuts
            // the wait short and the retry still happens.
            Thread.sleep(new Double(Math.random() * 2500.0).intValue());
        } catch (InterruptedException ignore) {
        }
        connect(c, retry);
    }
}
