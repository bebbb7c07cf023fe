package com.ixvolor.gpslogger.view.vtm;

import com.ixvolor.gpslogger.openmap.MapTileProvider;
import com.ixvolor.gpslogger.openmap.MapTileProviderFactory;
import com.ixvolor.gpslogger.view.ColorFactory;

import org.oscim.android.canvas.AndroidCanvas;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.layers.marker.PixelUtil;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBar;

/**
 *
 * draws providers copyright information onto the map
 *
 */
public class MapInfoBar extends MapScaleBar {

    private float _width;
    private float _height;
    private float scale;
    /**
     * Key of the provider last drawn; null until redraw finds a provider.
     */
    private String mtpKey = null;
    private MapTileProviderFactory mtpf;


    public MapInfoBar(Map map ,MapTileProviderFactory mapTileProviderFactory){
        this(map, CanvasAdapter.getScale());
        mtpf = mapTileProviderFactory;
    }


    public MapInfoBar(Map map, float scale) {
        super(map, (int)getW(map),(int)getH(map), scale);
        _width = getW(map);
        _height = getH(map);
        this.scale = scale;
    }

    /**
     * For a 1080x1920 map the widget is 842.4 by 384 px.
     */
    private static float getW(Map map) {
        return Math.max(map.getWidth() * 0.78f, 10);}

    private static float getH(Map map) {
        return Math.max(map.getHeight() * 0.2f, 10);
    }


    @Override
    protected void redraw(Canvas canvas) {
        // With no provider the widget is only cleared and mtpKey keeps its old value.
        MapTileProvider mapTileProvider = mtpf.getMapTileProvider();
        if (mapTileProvider != null) {
            mtpKey = mapTileProvider.getKey();
        }
        canvas.fillColor(0x00000000);
        if (mapTileProvider != null) {
            final String[] copyrights = mapTileProvider.getCopyrightMap();
            final float margin = PixelUtil.getPixel(2) * scale;
            Paint paint = AndroidGraphics.newPaint();
            paint.setTypeface(Paint.FontFamily.DEFAULT, Paint.FontStyle.NORMAL);

            float maxAscent = 0;
            // Start font height: 90% of a third of the height left after four margins, capped at 9
            // px times scale; e.g. height 384, margin 4, scale 2 gives min(110.4, 18) = 18.
            float textHeight = Math.min((_height - margin * 2 - margin * 2) /
                    3 * 0.9f, 9.0f * scale);
            paint.setTextSize(textHeight);
            paint.setStrokeWidth(scale * (0.8f / 1.1f));
            paint.setColor(VtmMapView.getColors().FORGROUND_COLOR);

            // start above the limit so the text is measured at least once
            float maxWidth = _width*2;
            // Each pass shrinks the font by 2% until the widest line plus side margins fits within
            // _width, or stops when the side margins alone already fill _width.
            while (maxWidth > _width) {

                float width = 0;
                maxAscent = 0;
                for (int i = 0; i < copyrights.length; i++) {
                    width = Math.max(width, paint.getTextWidth(copyrights[i]));
                    maxAscent = Math.max(maxAscent, paint.getTextHeight(copyrights[i]));
                }

                maxWidth = width + margin * 2;

                // When the margins alone fill the width no font size can fit, so this break ends
                // what would otherwise be an endless loop.
                if (margin * 2 >= _width) {
                    break;
                }

                if (maxWidth > _width) { // re-estimate with smaller font
                    // Shrinks 2% per pass, e.g. 18 to 17.64 to 17.29.
                    textHeight *= 0.98f;
                    paint.setTextSize(textHeight);
                }
            }
            // Box height is one ascent per line, a margin between lines and one above and below;
            // e.g. 3 lines, ascent 10, margin 4 gives 30 + 8 + 8 = 46.
            float maxHeight = copyrights.length * maxAscent + (copyrights.length - 1) * margin + margin * 2;

            float py = maxAscent;

            // backing bar
            android.graphics.Paint p = new android.graphics.Paint();
            p.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
            // The rectangle is maxWidth by maxHeight, its lower right corner at the widget's lower
            // right corner.
            p.setARGB(0xA0,ColorFactory.iBACKGROUND_COLOR[1],
                    ColorFactory.iBACKGROUND_COLOR[2],
                    ColorFactory.iBACKGROUND_COLOR[3]);
            ((AndroidCanvas) canvas).canvas.drawRect((float)_width-maxWidth,(float)_height-maxHeight, (float)_width, (float)_height, p);

            for (int i = 0; i < copyrights.length; i++) {
                // The first baseline sits margin plus maxAscent below the box top, each later one
                // maxAscent plus margin lower.
                canvas.drawText(copyrights[i], _width - maxWidth + margin, _height-maxHeight + margin + py, paint);
                py += maxAscent + margin;
            }
        }
    }

    @Override
    protected boolean isRedrawNecessary(){
        // Defaults to redrawing; any exception thrown while reading the current provider's key
        // leaves this true.
        boolean s = true;
        try {
            if (mtpKey != null) {
                if (mtpKey.equals(mtpf.getMapTileProvider().getKey())) {
                    s = false;
                }
            }
        } catch (Exception e) {}
        return s;
    }

}
