package com.ixvolor.gpslogger.openmap;

public interface MapTileProvider
{
    String getKey();

    int getMaxZoom();

    int getPxWidth();

    String getDownloadUrl( final int[] tile_4 ); // tileX_tileY_zoom

    String getLocalMapDir();

    String getDisplay();

    boolean refererRequired();

    abstract boolean supportMapsforge();

    abstract boolean doRenderViaMapsforge();

    abstract public String[] getCopyrightMap();
    
    public void setLocalMapDirAddon(final String addon);

    boolean hasSubdomains();
    
    int getSubdomainSize();
}//.
