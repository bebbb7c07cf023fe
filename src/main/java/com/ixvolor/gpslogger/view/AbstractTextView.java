/*
 * Base for views that show text instead of a map: zoom queries return -1, and zooming, visibility
 * tracking, bounds collection and path and scale drawing are left empty, so the shared base
 * class's calls have no effect here.
 */
package com.ixvolor.gpslogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public abstract class AbstractTextView extends AbstractBaseViewImpl {

    public AbstractTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * -1 stands for no zoom level; getMinZoom and getMaxZoom return the same.
     */
    public int getZoom() {
        return -1;
    }

    @Override
    public void ensureVisible() {
    }

    protected void updateFactors(final Path p,
                                 final boolean keepZoom,
                                 final boolean keepOffset) {
    }

    @Override
    protected void setMinMaxInt(final Path p) {
    }

    protected int getMinZoom() {
        return -1;
    }

    protected int getMaxZoom() {
        return -1;
    }

    public void setZoom(int zoom) {
    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

    public void zoomOutTouch() {
    }

    public void zoomInTouch() {
    }

    public void zoomIn(Path p) {
    }

    protected void paintPath(final Canvas c, final Path p, final int color, int canvasFilterAlpha, int renderMode) {
    }

    protected void paintDimensions(Canvas c, Record currentRecord) {
    }

}
