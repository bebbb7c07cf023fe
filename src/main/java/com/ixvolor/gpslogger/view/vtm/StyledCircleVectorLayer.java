package com.ixvolor.gpslogger.view.vtm;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rings around locations, one style per ring index. A layer built to hide small rings is switched
 * off while its largest ring would be smaller than a hundredth of the view on screen.
 */
public class StyledCircleVectorLayer extends VectorLayer {

    private static final int SEGMENTS = 48;
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    private static int sViewSize = 1000;

    private final boolean mHideSmallRings;
    private final HashMap<Integer, Style> mStyles = new HashMap<>();
    private final ArrayList<Drawable> mItems = new ArrayList<>();
    private double mLargestRadius = 0;

    public StyledCircleVectorLayer(Map map, boolean hideSmallRings) {
        super(map);
        mHideSmallRings = hideSmallRings;
    }

    public static void onSizeChanged(int w, int h) {
        sViewSize = Math.max(w, h);
    }

    public void add(Style style, int index) {
        mStyles.put(index, style);
    }

    /**
     * @param x     mercator x of the centre (0..1)
     * @param y     mercator y of the centre (0..1)
     * @param radii radius in pixels at scale 1 (metres divided by the ground resolution at scale 1)
     *              for each style index; a negative radius draws no ring
     */
    public synchronized void addLocation(double x, double y, double[] radii) {
        for (int i = 0; i < radii.length; i++) {
            Style style = mStyles.get(i);
            if (radii[i] <= 0 || style == null) continue;
            double r = radii[i] / Tile.SIZE;
            Coordinate[] ring = new Coordinate[SEGMENTS + 1];
            for (int s = 0; s <= SEGMENTS; s++) {
                double a = 2 * Math.PI * s / SEGMENTS;
                ring[s] = new Coordinate(MercatorProjection.toLongitude(x + r * Math.cos(a)),
                        MercatorProjection.toLatitude(y + r * Math.sin(a)));
            }
            Drawable drawable = new LineDrawable(GEOMETRY_FACTORY.createLineString(ring), style);
            mItems.add(drawable);
            add(drawable);
            mLargestRadius = Math.max(mLargestRadius, r);
        }
        update();
    }

    public synchronized void removeAllLocationItems() {
        for (Drawable drawable : mItems) remove(drawable);
        mItems.clear();
        mLargestRadius = 0;
        update();
    }

    @Override
    public void onMapEvent(Event e, MapPosition pos) {
        if (mHideSmallRings) setEnabled(mLargestRadius * Tile.SIZE * pos.scale * 100 >= sViewSize);
        super.onMapEvent(e, pos);
    }
}
