package org.oscim.layers.tile.bitmap;

import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * A bitmap tile layer that can be kept without running loaders while it is not the active map.
 */
public class ExtBitmapTileLayer extends BitmapTileLayer {

    /**
     * The number of loaders a layer starts with; read when a layer is built.
     */
    public static int mNumLoaders = 2;

    public ExtBitmapTileLayer(Map map, TileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    protected int getNumLoaders() {
        return mNumLoaders;
    }

    /**
     * Starts fresh loaders, for a layer built without any or whose loaders ended in onDetach.
     */
    public void reInitLoaders() {
        initLoader(2);
    }
}
