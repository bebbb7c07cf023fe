package com.ixvolor.gpslogger.view.vtm;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;

/**
 * The compass overlay as a layer that takes gestures. It sits in the top left corner of the map.
 */
public class ExtMapBarScaleLayer extends MapScaleBarLayer implements GestureListener {

    public ExtMapBarScaleLayer(Map map, MapScaleBar mapScaleBar) {
        super(map, mapScaleBar);
    }

    public boolean contains(float x, float y) {
        float dim = MapCompass.getDim(mMap);
        return x >= 0 && y >= 0 && x <= dim && y <= dim;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        return false;
    }
}
