package org.oscim.tiling.source;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

/**
 * Interface for caching tiles.
 */
public interface ExtITileCache extends ITileCache {

    /**
     * Get cached tile from cache
     *
     * @param tile get for this tile
     * @return the corresponding tile reader
     */
    @Override
    ITileCache.TileReader getTile(Tile tile);


    /**
     * Write MapTile to cache. The returned {@link ExtTileWriter} can be used to write the
     * decoded tile in the cache.
     *
     * @param tile write for this tile
     * @return the corresponding tile writer
     */
    @Override
    public ExtTileWriter writeTile(Tile tile);

    public interface ExtTileWriter extends ITileCache.TileWriter {

        /**
         * Receives the whole fetched body, or a one-byte placeholder for an empty response, in
         * place of the output stream; no success flag is passed.
         */
        void complete(byte[] data);
    }

}
