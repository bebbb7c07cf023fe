/*
 * Projects a path onto a flat map whose world units are degrees times 100000, shifted so that both
 * axes are positive. Longitude gets +18000000, and latitude is measured down from +90°. The map
 * fills a centered square whose side is the shorter view dimension. _xFactor and _yFactor scale
 * world units to pixels from the zoom and the square's size, and updateFactors and setZoom
 * recompute them. xOff and yOff hold the world point drawn at the square's center and are set by
 * moveTo. convertWorldToField and convertFieldToWorld invert each other over these shared fields,
 * and createThumbBlackAndWhite reuses them to draw a path onto a given bitmap.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;

/**
 * Shows a path on a plain map projection.
 */
public class PathPanel extends AbstractMapPanel {

    private float mapWidthInPx = 0;
    private float mapHeightInPx = 0;

    /**
     * A fractional zoom level kept between getMinZoom and getMaxZoom. Touch zooming moves it by
     * 1/400, and stepped zooming snaps it to whole levels.
     */
    private float _zoom = 21;

    private int maxZoomFactor = 1 << 21;

    /**
     * Equals 2^(21 - zoom), so level 21 gives 1 and level 15 gives 64. Dividing maxZoomFactor by
     * it yields 2^zoom.
     */
    private double zoomFactor = maxZoomFactor; // zoom level 21 == factor 1

    private float xOff = 0;
    private float yOff = 0;

    public PathPanel(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, false);
        // Starts at level 15, six below the maximum.
        setZoom(getMaxZoom() - 6);
    }

    @Override
    protected float getRadiusForMeter(double widthInMeter) {
        // Pixels per meter is the view width divided by the metric width of the display. For
        // example, 1080 px across 540 m gives 2 px per meter, so 10 m becomes 20 px.
        double factor = ((double) _width) / _widthOfDisplayInMeter;
        return Double.valueOf(factor * widthInMeter).floatValue();
    }

    @Override
    protected void updateFactors(Path path, boolean currentRecordOnly, boolean followPathMode) {
        // The square map takes the shorter side, and the leftover space is split evenly as an
        // offset. A 1080x1920 view gets a 1080 px square shifted down by 420.
        if (_height > _width) {
            mapWidthInPx = _width;
            mapHeightInPx = _width;
            _displayXOffset = 0;
            _displayYOffset = (_height - _width) / 2f;
        } else {
            mapWidthInPx = _height;
            mapHeightInPx = _height;
            _displayXOffset = (_width - _height) / 2f;
            _displayYOffset = 0;
        }
        // world coordinates are stored as degrees * 100000, shifted to be positive
        _xFactor = (mapWidthInPx * ((double) maxZoomFactor)) / zoomFactor / (180.0 * 100000.0 * 2);
        // This works out to square side * 2^zoom / 18000000 for latitude against 36000000 for
        // longitude. With equal sides, a degree of latitude therefore gets twice the pixels of a
        // degree of longitude.
        _yFactor = (mapHeightInPx * ((double) maxZoomFactor)) / zoomFactor / (90.0 * 100000.0 * 2);
        // The factors must be set before the extents and the visibility check run, because both go
        // through the coordinate conversions.
        updateMinMax(path, followPathMode);
        ensureVisible();
    }

    @Override
    public void zoomOutTouch() {
        // Touch zoom is bounded by the minimum and repaints at once, whereas the stepped zoomOut
        // and zoomIn do not call doPaintScreen.
        if (_zoom > getMinZoom()) {
            _zoom -= 1.0f / 400f; // gives 400 steps for a doubling of the zoom
            setZoom();
            ensureVisible();
            doPaintScreen();
        }
    }

    @Override
    public void zoomInTouch() {
        if (_zoom < getMaxZoom()) {
            _zoom += 1.0f / 400f; // gives 400 steps for a doubling of the zoom
            setZoom();
            ensureVisible();
            doPaintScreen();
        }
    }

    @Override
    public void zoomOut() {
        if (_zoom > getMinZoom()) {
            // Truncation snaps to whole levels. From 14.6, zooming out gives 13 and zooming in
            // gives 15.
            _zoom = (int) (_zoom - 1f);
            setZoom();
            ensureVisible();
        }
    }

    @Override
    public void zoomIn() {
        if (_zoom < getMaxZoom()) {
            _zoom = (int) (_zoom + 1f);
            setZoom();
            ensureVisible();
        }
    }

    @Override
    public void setZoom(int newZoomLevel) {
        _zoom = newZoomLevel;
        setZoom();
    }

    private void setZoom() {
        // combined below equals 2^zoom. The display's metric width is then measured between the
        // left and right edges at mid height.
        zoomFactor = Math.pow(2.0, 21 - _zoom);
        // calculate and set factors
        double combined = maxZoomFactor / zoomFactor;
        _xFactor = (mapWidthInPx * combined) / (180.0 * 100000.0 * 2);
        _yFactor = (mapHeightInPx * combined) / (90.0 * 100000.0 * 2);
        Coordinates min_max = new Coordinates();
        Coordinates max_max = new Coordinates();
        // An IllegalArgumentException from the conversion is ignored, so the distance is still
        // computed from whatever the coordinates hold.
        try {
            convertFieldToWorld(0f, _height / 2f, min_max); // left center
            convertFieldToWorld(_width - 1f, _height / 2f, max_max); // right center
        } catch (IllegalArgumentException ie) {

        }
        // convert to virtual mapScreenLength
        _widthOfDisplayInMeter = Dist.distanceV1(min_max.getLatitude(), min_max.getLongitude(),
                max_max.getLatitude(), max_max.getLongitude());
    }

    @Override
    public int getZoom() {
        // Fractional touch zoom is truncated, so 15.9 is reported as 15.
        return (int) _zoom;
    }

    @Override
    public void moveTo(double lon, double lat) {
        // Converts to shifted world units. For example, longitude 8.5 and latitude 47.3 give xOff
        // 18850000 and yOff |4730000 - 9000000| = 4270000.
        xOff = ((int) (lon * 100000.0)) + 18000000;
        yOff = Math.abs(((int) (lat * 100000.0)) - 9000000);
    }

    private void convertFieldToWorld(float xPos, float yPos, Coordinates fillThisCoordinate) {
        // Reverses convertWorldToField: the square's center and the display offset are removed,
        // the result is divided by the factor, and the center offset is added back before the
        // shift is undone.
        int xf = (int) ((((xPos - mapWidthInPx / 2.0f) - _displayXOffset)) / _xFactor + xOff - 18000000);
        int yf = (int) (9000000 - ((yPos - mapHeightInPx / 2.0f) - _displayYOffset) / _yFactor - yOff);
        // Results outside the world are clamped to ±90 latitude and ±180 longitude, so off-map
        // pixels map to the border.
        if (yf > -9000000 && yf < 9000000)
            fillThisCoordinate.setLatitude((double) yf / 100000.0f);
        else if (yf <= -9000000)
            fillThisCoordinate.setLatitude(-90f);
        else
            fillThisCoordinate.setLatitude(90f);
        if (xf > -18000000 && xf < 18000000)
            fillThisCoordinate.setLongitude((double) xf / 100000.0f);
        else if (xf <= -18000000)
            fillThisCoordinate.setLongitude(-180f);
        else
            fillThisCoordinate.setLongitude(180f);
    }

    @Override
    public void convertWorldToField(double lon, double lat, XYPoint fillThisPoint) {
        // Below level 16, positions are truncated to integer world units and whole pixels. At
        // higher zoom the doubles are kept, because one unit (1e-5°) grows to about 2 px at level
        // 16 on a 1080 px square and truncation would make the drawing jump.
        if (_zoom < 16) {
            int xPos = (int) ((((int) (lon * 100000.0)) + 18000000) - xOff);
            int yPos = (int) (Math.abs(((int) (lat * 100000.0)) - 9000000) - yOff);
            fillThisPoint.x = (int) (xPos * _xFactor) + mapWidthInPx / 2 + _displayXOffset;
            fillThisPoint.y = (int) (yPos * _yFactor) + mapHeightInPx / 2 + _displayYOffset;
        } else {
            double tmpY = Math.abs(lat * 100000.0 - 9000000) - yOff;
            double tmpX = ((lon * 100000.0 + 18000000) - xOff);

            tmpX = (tmpX * _xFactor) + mapWidthInPx / 2 + _displayXOffset;
            tmpY = (tmpY * _yFactor) + mapHeightInPx / 2 + _displayYOffset;
            fillThisPoint.x = (float) tmpX;
            fillThisPoint.y = (float) tmpY;
        }
    }

    @Override
    public double[] getMapBounds() {
        // The bounds reach half the shorter side beyond every edge. The top-left point has the
        // higher latitude, so the array holds north, east, south and west in that order. If the
        // conversion throws an IllegalArgumentException, null is returned.
        int increaseBounds = (int) Math.min(_width / 2f, _height / 2f);
        Coordinates min = new Coordinates();
        Coordinates max = new Coordinates();
        try {
            convertFieldToWorld(-increaseBounds, -increaseBounds, min);
            convertFieldToWorld(_width + increaseBounds, _height + increaseBounds, max);
            return new double[]{min.lat, max.lon, max.lat, min.lon};
        } catch (IllegalArgumentException ie) {
            return null;
        }
    }

    public void createThumbBlackAndWhite(Bitmap canvasBitmap, Path aPath,
                                         boolean imported) {
        // A missing or recycled bitmap returns without drawing anything.
        if (canvasBitmap == null || canvasBitmap.isRecycled())
            return;
        // The view takes the bitmap's size and its extents are reset to this path alone, so the
        // path is centered and scaled for the thumbnail regardless of earlier state.
        resizeView(canvasBitmap.getWidth(), canvasBitmap.getHeight());
        // now set correct min max values for scaling
        clearMinMaxDimensions();
        _xMax = Math.max(_xMax, aPath.getMaxLongitude());
        _xMin = Math.min(_xMin, aPath.getMinLongitude());
        _yMax = Math.max(_yMax, aPath.getMaxLatitude());
        _yMin = Math.min(_yMin, aPath.getMinLatitude());
        centerPathOnMap(aPath);

        Canvas c = new Canvas(canvasBitmap); // put canvas onto bitmap
        // The background is filled with the first day color, and then the path is stroked with the
        // second.
        p1.setARGB(ColorFactory.DAY_COLOR_SET[0][0],
                ColorFactory.DAY_COLOR_SET[0][1],
                ColorFactory.DAY_COLOR_SET[0][2],
                ColorFactory.DAY_COLOR_SET[0][3]);
        p1.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawRect(0, 0, _width, _height, p1);
        p1.setStyle(Paint.Style.STROKE);
        p1.setARGB(ColorFactory.DAY_COLOR_SET[1][0],
                ColorFactory.DAY_COLOR_SET[1][1],
                ColorFactory.DAY_COLOR_SET[1][2],
                ColorFactory.DAY_COLOR_SET[1][3]);
        paintPath(c, aPath, p1.getColor(),
                0, 3);
        // Imported paths get an "IMPORTED" label 2 px from the bitmap's bottom-left corner.
        if (imported) {
            p1.setStyle(Paint.Style.FILL_AND_STROKE);
            p1.setTextSize(25);
            c.drawText("IMPORTED", 2, canvasBitmap.getHeight() - 2, p1);
        }
    }

    @Override
    public int getMaxZoom() {
        return 21;
    }

    @Override
    public int getMinZoom() {
        return 1;
    }

}
