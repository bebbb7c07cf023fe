package org.oscim.tiling.source.oscimap4;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.UrlTileDataSourceOW;

/**
 * An OpenScienceMap vector tile source whose tiles are fetched through the app's own http client
 * and tile cache.
 */
public class OSciMap4TileSourceOW extends OSciMap4TileSource {

    public static class Builder<T extends Builder<T>> extends OSciMap4TileSource.Builder<T> {
        @Override
        public OSciMap4TileSourceOW build() {
            return new OSciMap4TileSourceOW(this);
        }
    }

    @SuppressWarnings("rawtypes")
    public static Builder<?> builder() {
        return new Builder();
    }

    protected OSciMap4TileSourceOW(Builder<?> builder) {
        super(builder);
    }

    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSourceOW(this, new TileDecoder());
    }
}
