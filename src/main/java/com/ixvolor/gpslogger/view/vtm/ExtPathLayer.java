package com.ixvolor.gpslogger.view.vtm;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * A path line with a second style that is used instead of the first while the map is zoomed in.
 */
public class ExtPathLayer extends PathLayer {

    private final Style mBaseStyle;
    private final Style mZoomedInStyle;

    public ExtPathLayer(Map map, Style style) {
        this(map, style, null);
    }

    public ExtPathLayer(Map map, Style style, Style zoomedInStyle) {
        super(map, style);
        mBaseStyle = style;
        mZoomedInStyle = zoomedInStyle;
    }

    /**
     * @param lonLat longitude and latitude of each point, one after the other
     */
    public void setLineString(double[] lonLat, GeometryFactory geometryFactory, boolean zoomedIn) {
        Style style = zoomedIn && mZoomedInStyle != null ? mZoomedInStyle : mBaseStyle;
        if (style != mStyle) setStyle(style);
        if (lonLat.length < 4) {
            clearPath();
            return;
        }
        Coordinate[] coordinates = new Coordinate[lonLat.length / 2];
        for (int i = 0; i < coordinates.length; i++)
            coordinates[i] = new Coordinate(lonLat[2 * i], lonLat[2 * i + 1]);
        setLineString(geometryFactory.createLineString(coordinates));
    }
}
