/*
 * A BitmapTileSource whose builder and constructors only pass through to the superclass; what
 * differs is the data source, which getDataSource builds anew on each call.
 */
package org.oscim.tiling.source.bitmap;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.UrlTileDataSourceOW;

/**
 * A bitmap tile source whose tiles are fetched through the app's own http client and tile cache.
 */
public class BitmapTileSourceOW extends BitmapTileSource {

    public static class Builder<T extends Builder<T>> extends BitmapTileSource.Builder<T> {
        @Override
        public BitmapTileSourceOW build() {
            return new BitmapTileSourceOW(this);
        }
    }

    /**
     * Returns a raw Builder so callers can chain the inherited setters and still end with build()
     * giving a BitmapTileSourceOW.
     */
    @SuppressWarnings("rawtypes")
    public static Builder<?> builder() {
        return new Builder();
    }

    protected BitmapTileSourceOW(Builder<?> builder) {
        super(builder);
    }

    public BitmapTileSourceOW(String url, int zoomMin, int zoomMax) {
        super(url, zoomMin, zoomMax);
    }

    @Override
    public ITileDataSource getDataSource() {
        // Every call makes its own UrlTileDataSourceOW and TileDecoder, so no decoder is shared
        // between data sources.
        return new UrlTileDataSourceOW(this, new TileDecoder());
    }
}
