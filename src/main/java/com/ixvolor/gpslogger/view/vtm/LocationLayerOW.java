package com.ixvolor.gpslogger.view.vtm;

import org.oscim.core.MercatorProjection;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * The current location with its accuracy, and the ring of the distance at which the next
 * waypoint or turn counts as reached. Both are added to the map together as one group.
 */
public class LocationLayerOW extends Layer {

    public final LocationRendererOW locationRenderer;
    private final StyledCircleVectorLayer mReachRing;
    private final GroupLayer mGroup;

    public LocationLayerOW(Map map) {
        super(map);
        mRenderer = locationRenderer = new LocationRendererOW(map, this);
        mReachRing = new StyledCircleVectorLayer(map, false);
        mReachRing.add(Style.builder().strokeColor(0xff0000ff).strokeWidth(2f).fillAlpha(0).build(), 0);
        mGroup = new GroupLayer(map);
        mGroup.layers.add(mReachRing);
        mGroup.layers.add(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        locationRenderer.animate(enabled);
    }

    public void setRenderAtCenter(boolean center) {
        locationRenderer.setCenter(center);
    }

    public GroupLayer getLocationGroupLayer() {
        return mGroup;
    }

    public void updateMainColor(int color) {
        locationRenderer.setColor(color);
    }

    /**
     * The heading is drawn through the renderer's callback.
     *
     * @param accuracy    in metres
     * @param reachRadius in metres, or -1 for no ring
     */
    public void setPosition(double lat, double lon, float heading, float accuracy, double reachRadius) {
        double x = MercatorProjection.longitudeToX(lon);
        double y = MercatorProjection.latitudeToY(lat);
        double metresPerUnit = MercatorProjection.groundResolutionWithScale(lat, 1);
        locationRenderer.setLocation(x, y, accuracy / metresPerUnit);
        mReachRing.removeAllLocationItems();
        if (reachRadius > 0) mReachRing.addLocation(x, y, new double[]{reachRadius / metresPerUnit});
        mMap.render();
    }
}
