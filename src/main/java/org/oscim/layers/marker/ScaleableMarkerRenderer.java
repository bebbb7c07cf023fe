package org.oscim.layers.marker;

/**
 * Draws the markers of a layer; each marker brings its own ScaleableMarkerSymbol, already at the
 * size it is to be shown in.
 */
public class ScaleableMarkerRenderer extends MarkerRenderer {

    public ScaleableMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultSymbol) {
        super(markerLayer, defaultSymbol);
    }
}
