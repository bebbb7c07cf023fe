/*
 * Draws a square compass widget on the map whose rose and needle turn with the heading of the
 * logger's current record. The constructor sizes the square from the map and loads the drawables
 * through updateColors. redraw paints a translucent background disc, then the rotated rose (plus a
 * second rose in night mode) and needle, then an unrotated glass overlay in day mode.
 * isRedrawNecessary compares the heading stored by redraw with the current one, so setting
 * mLastCourse to NaN, as updateColors does, forces the next redraw.
 */
package com.ixvolor.gpslogger.view.vtm;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.view.ColorFactory;
import com.ixvolor.gpslogger.view.GPSLoggerView;

import org.oscim.android.canvas.AndroidCanvas;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Canvas;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBar;

public class MapCompass extends MapScaleBar {

    private Drawable needle;
    private Drawable rose;
    private Drawable glas;
    private Drawable rose2;

    /**
     * Heading used by the last redraw; NaN means the drawn image must be refreshed.
     */
    float mLastCourse = Float.NaN;

    private boolean rotateMap;
    private float _width;
    private float _height;
    private float _wHalf;
    private GPSLoggerCore mLogger;

    public MapCompass(Map map) {
        this(map, CanvasAdapter.getScale());
    }

    /**
     * getDim is evaluated again for the fields because the super call must come first and cannot
     * share a local.
     */
    public MapCompass(Map map, float scale) {
        // call super to generate a square dimension of the compass widget
        super(map, (int)getDim(map), (int)getDim(map), scale);
        _width = getDim(map);
        _height = _width;
        _wHalf = _height/2;
        mLogger = GPSLoggerCore.getInstance();
        updateColors();
    }

    /**
     * Reloads the drawables for the current day or night mode and must have run before redraw,
     * which draws rose and needle without null checks; call it again after the mode changes.
     */
    public void updateColors() {
        if (ColorFactory.isNightMode()) {
            GPSLoggerView gv = VtmMapView.getColors();
            // night mode draws a second rose drawable on top of the tinted one
            rose = ColorFactory.rCache.getDrawable(R.drawable.c_rose_night);
            DrawableCompat.setTint(rose, gv.FORGROUND_COLOR);
            rose2 = ColorFactory.rCache.getDrawable(R.drawable.c_rose_night2);
            needle = ColorFactory.rCache.getDrawable(R.drawable.c_needle_night);
            DrawableCompat.setTint(needle, gv.FORGROUND_COLOR);
            // night mode - no glas
            glas = null;
        } else {
            rose = ColorFactory.rCache.getDrawable(R.drawable.c_rose);
            rose2 = null;
            needle = ColorFactory.rCache.getDrawable(R.drawable.c_needle);
            glas = ColorFactory.rCache.getDrawable(R.drawable.c_glas);
            // switch dithering off for the glas drawable
            glas.setDither(false);
        }
        // force a redraw
        mLastCourse = Float.NaN;
    }

    /**
     * Side of the square widget: the smaller of 20% of map width and 25% of map height, each at
     * least 10 px. For a 1080x1920 map this is min(216, 480) = 216, so _wHalf is 108.
     */
    static float getDim(Map map) {
        return Math.min(getW(map),getH(map));
    }

    private static float getW(Map map) {
        return Math.max(map.getWidth() * 0.2f, 10);
    }

    private static float getH(Map map) {
        return Math.max(map.getHeight() * 0.25f, 10);
    }

    /**
     * Draws the compass rose rotated according to the current heading.
     *
     * @param canvas
     *            the canvas.
     */
    @Override
    protected void redraw(final Canvas canvas) {

        final Record mCurrentRecord = mLogger._currentRecord;
        // 360 degrees leaves the rose unturned when there is no record or its heading is NaN.
        float relativeHeading = 360.0f;
        if (mCurrentRecord != null) {
            final float absoluteHeading = mCurrentRecord.getRelHeading();
            if (!Float.isNaN(absoluteHeading)) {
                // With map rotation on, the rose is turned by the negated heading (heading 90
                // gives 270); otherwise by the heading itself.
                if (rotateMap) {
                    relativeHeading = 360 - absoluteHeading;
                } else {
                    relativeHeading = mCurrentRecord.getRelHeading();
                }
            }
            // Stored even when NaN; isRedrawNecessary compares against it.
            mLastCourse = absoluteHeading;
        }

        // Clears the widget to transparent so the previous frame does not show through.
        canvas.fillColor(0);
        android.graphics.Canvas androidCanvas = ((AndroidCanvas)canvas).canvas;
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // draw transparent circle in background
        if (ColorFactory.isNightMode()) {
            // Night mode uses a fainter disc (alpha 0x60) than day mode (0xa0); entries 1 to 3 of
            // the background color array supply red, green and blue.
            p.setARGB(0x60, ColorFactory.iBACKGROUND_COLOR[1],
                    ColorFactory.iBACKGROUND_COLOR[2],
                    ColorFactory.iBACKGROUND_COLOR[3]);
        } else {
            p.setARGB(0xa0,ColorFactory.iBACKGROUND_COLOR[1],
                    ColorFactory.iBACKGROUND_COLOR[2],
                    ColorFactory.iBACKGROUND_COLOR[3]);
        }
        // Disc radius is 0.9 of half the side, e.g. 97.2 px for a 216 px widget.
        androidCanvas.drawCircle(_wHalf, _wHalf, 0.9f * _wHalf, p);
        // rotate rose depending on orientation
        androidCanvas.save();
        // Rotation is about the widget centre; the save/restore pair confines it to the roses and
        // needle.
        androidCanvas.rotate(relativeHeading, _wHalf, _wHalf);
        rose.setBounds(0, 0, (int)_width, (int)_height);
        rose.draw(androidCanvas);
        if (rose2 != null) {
            rose2.setBounds(0, 0, (int)_width, (int)_height);
            rose2.draw(androidCanvas);
        }
        needle.setBounds(0,0,(int)_width, (int)_height);
        needle.draw(androidCanvas);
        androidCanvas.restore();
        // Drawn after restore, so the glass overlay stays fixed while the rose turns.
        if (glas != null) {
            // draw glas
            glas.setBounds(0, 0, (int) _width, (int) _height);
            glas.draw(((AndroidCanvas) canvas).canvas);
        }
    }

    /**
     * Hit test in widget coordinates from the top-left corner; only the upper bounds are checked.
     */
    public boolean contains(final float poxX, final float posY) {
        return poxX < _width && posY < _height;
    }

    public void setRotation(boolean rotation) {
        rotateMap = rotation;
    }


    @Override
    protected boolean isRedrawNecessary() {
        // NaN after construction, updateColors or a heading-less record always forces a redraw.
        if (Float.isNaN(mLastCourse)) {
            return true;
        }
        final Record currentRecord = mLogger._currentRecord;
        if (currentRecord != null) {
            return mLastCourse != currentRecord.getRelHeading();
        }
        // Without a current record the scale bar's own check decides.
        return super.isRedrawNecessary();
    }
}
