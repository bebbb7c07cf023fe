package org.oscim.tiling.source.mapfile;

/**
 * One offline mapsforge map file; the map view joins several of them in a MultiMapFileTileSource.
 */
public class ExtMapFileTileSource extends MapFileTileSource {

    /**
     * Whether open() could read the file's header.
     */
    public boolean hasHeader() {
        return fileHeader != null;
    }
}
