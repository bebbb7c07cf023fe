/*
 * Loads map tile data into a data sink, first from the tile source's cache and otherwise over HTTP
 * through a shared OkHttp client. query tries a cache reader and returns early if it decodes. On a
 * miss, or if decoding fails, it requests the tile URL with the source's headers and decodes a
 * non-empty body. It then writes the fetched bytes back to the cache. The network path ends in a
 * finally block that closes the response and reports the result to the sink.
 */
package org.oscim.tiling.source;

import android.util.Log;

import com.ixvolor.gpslogger.io.OkHttpClientMapTileFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.utils.IOUtils;

/**
 * Default implementation for MapTile retrieval via http connection.
 */
public class UrlTileDataSourceOW implements ITileDataSource {

    protected final UrlTileSource mTileSource;
    protected final ITileDecoder mTileDecoder;
    protected final boolean mUseCache;

    public UrlTileDataSourceOW(UrlTileSource urlTileSource, ITileDecoder tileDecoder) {
        super();
        mTileDecoder = tileDecoder;
        mTileSource = urlTileSource;
        // Whether the cache is used is decided once, here, from the tile source at construction.
        mUseCache = mTileSource.tileCache != null;
    }

    /**
     * Close the DataSource.
     */
    @Override
    public void dispose() {

    }

    /**
     * Request tile from the cache, or else from the tile server.
     *
     * @param tile    the tile
     * @param mapDataSink the processor to send the result data to
     */
    @Override
    public void query(MapTile tile, ITileDataSink mapDataSink) {

        QueryResult result = QueryResult.FAILED;
        ITileCache cache = mTileSource.tileCache;

        // check in cache for the requested MapTile
        if (mUseCache) {
            ITileCache.TileReader c = cache.getTile(tile);

            if (c != null) {
                InputStream is = c.getInputStream();
                try {
                    // A reader without a stream counts as success, with nothing decoded.
                    if (is == null) {
                        mapDataSink.completed(QueryResult.SUCCESS);
                        return;
                    }
                    // If decoding returns false or throws, control falls through to the network
                    // fetch.
                    if (mTileDecoder.decode(tile, mapDataSink, is)) {
                        mapDataSink.completed(QueryResult.SUCCESS);
                        return;
                    }
                } catch (Exception e) {
                    Log.d("", "Cache read: " + tile + " " + e.getMessage());
                } finally {
                    // The stream is closed on every cache-path exit, including the early returns
                    // above.
                    IOUtils.closeQuietly(is);
                }
            }
        }

        byte[] readBytes = null;

        Response response = null;

        try{

            response = requestViaStaticOkHttpClient(tile);

            // A null or unsuccessful response leaves result FAILED and readBytes null, so nothing
            // is written to the cache.
            if (response != null && response.isSuccessful()) {
                readBytes = response.body().bytes();

                if (readBytes.length > 0) {
                    if (mTileDecoder.decode(tile, mapDataSink,
                            new ByteArrayInputStream(readBytes))) {
                        result = QueryResult.SUCCESS;
                    }
                } else {
                    // An empty body is reported as TILE_NOT_FOUND. The one-byte placeholder keeps
                    // readBytes non-null, so the finally block still writes a cache entry for this
                    // tile.
                    result = QueryResult.TILE_NOT_FOUND;
                    // placeholder content for an empty response
                    readBytes = new byte[]{(byte) 0xff};
                }
            }
        } catch (SocketException e) {
            Log.d("", "Socket Error: " + tile + " " + e.getMessage());
        } catch (SocketTimeoutException e) {//connect timeout / read timeout

            Log.d("", "Socket Timeout: " + tile + " " + e.getMessage());

            // A timeout raises the shared client's timeout for later requests and reports DELAYED
            // instead of FAILED.
            OkHttpClientMapTileFactory.increaseTimeOut();

            result = QueryResult.DELAYED;

        } catch (UnknownHostException e) {
            //of-line mode, if the domain name is not resolved
            Log.d("", "Unknown host: " + tile + " " + e.getMessage());
        } catch (IOException e) {
            Log.d("", "Network Error: " + tile + " " + e.getMessage());
        } catch (Exception e) {
            Log.d("", "Error: " + tile + " " + e.getMessage());
        }finally {

            // Bytes are cached even when decoding failed, because readBytes is set as soon as the
            // body is read.
            if (readBytes != null && mUseCache) {
                ITileCache.TileWriter c = cache.writeTile(tile);
                // Extended writers take the raw bytes directly. Other writers get the bytes on
                // their stream and are then completed with true only on SUCCESS, so placeholder or
                // undecodable data is committed as unsuccessful.
                if (c instanceof ExtITileCache.ExtTileWriter) {
                    ((ExtITileCache.ExtTileWriter) c).complete(readBytes);
                }else {

                    try{
                        c.getOutputStream().write(readBytes);
                        c.complete(result == QueryResult.SUCCESS);
                    }catch (IOException e){
                        Log.d("", "Error: " + tile + " " + e.getMessage());
                    }
                }
            }

            //should close the resource
            try {
                if (response  != null) {
                    // Closing the body releases the underlying connection back to the shared
                    // client.
                    response.body().close();
                }
            } catch (Exception e) {
                Log.d("", "Error when close response for: " + tile + " " + e.getMessage());
            }

            // The sink is told the result only after the cache write and the response cleanup.
            mapDataSink.completed(result);
        }


    }

    /**
     * Executes a synchronous request for the tile with the tile source's request headers.
     */
    private Response requestViaStaticOkHttpClient(MapTile tile) throws IOException {

        if (tile == null) {
            throw new IllegalArgumentException("Tile cannot be null.");
        }

        // A malformed tile URL throws MalformedURLException, an IOException, which query logs as a
        // network error.
        URL url = new URL(mTileSource.getTileUrl(tile));

        Request.Builder builder = new Request.Builder().url(url);

        for(Map.Entry<String,String> entry : mTileSource.getRequestHeader().entrySet()){
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();

        OkHttpClient httpClient = OkHttpClientMapTileFactory.getClient();
        // execute() blocks the calling thread until the response headers arrive or a timeout
        // occurs.
        Response response = httpClient.newCall(request).execute();

        return response;
    }

    @Override
	public void cancel() {
	}
}
