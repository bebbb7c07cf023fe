package com.ixvolor.gpslogger.view.vtm;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationRenderer;

/**
 * The location marker renderer; it tells whether it draws the location at the centre of the view.
 */
public class LocationRendererOW extends LocationRenderer {

    public boolean mCenter;

    public LocationRendererOW(Map map, Layer layer) {
        super(map, layer);
    }

    @Override
    public void setCenter(boolean center) {
        mCenter = center;
        super.setCenter(center);
    }
}
