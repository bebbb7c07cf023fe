package org.oscim.scalebar;

import android.graphics.Color;

import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.vtm.VtmMapView;

import org.oscim.map.Map;

/**
 * The map's scale bar in the colours of the app: the foreground colour in night mode, else black.
 */
public class DefaultMapScaleBarOW extends DefaultMapScaleBar {

    public DefaultMapScaleBarOW(Map map) {
        super(map);
        updateColors();
    }

    public void updateColors() {
        setColor(ColorFactory.isNightMode() ? VtmMapView.getColors().FORGROUND_COLOR : Color.BLACK);
    }
}
