/*
 * Base for views that draw the current record with rose, needle and glas drawables instead of a
 * zoomable path. The drawables come from ColorFactory.rCache in a night or day set, are loaded
 * once in the constructor and again on a forced color reload, and the loadRes flag gates painting.
 * Zoom, visibility and min/max hooks are fixed no-ops, and getters return -1.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvolor.gpslogger.R;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public abstract class AbstractCourseView extends AbstractBaseViewImpl {

	/**
	 * Set true only at the end of loadRes(), so paintPath loads the drawables instead of drawing
	 * while it is false.
	 */
	protected boolean loadRes = false;
	protected boolean lastModeWasNight = false;

	protected Drawable needle;
	protected Drawable glas;
	protected Drawable rose;
	protected Drawable rose2;

	public AbstractCourseView(Activity ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);

		loadRes();
	}

	@Override
	protected void paintPath(Canvas g, Path path, int pathCount, int zoomX2, int zoomY2) {
		if (loadRes) {
			Record record;
			// The current record is read once into a local, so the null check and paintRecord use
			// the same object.
			if ((record = _logger._currentRecord) != null) {
				paintRecord(g, record, path);
			} else { // no current record
				paintNoDataInfo(g, noDataText, loadPathOrLocText);
			}
		} else {
			// resources not loaded yet: load them instead of painting
			loadRes();
		}
	}

	@Override
	protected void updateFactors(com.ixvolor.gpslogger.data.Path path, boolean setVisibility, boolean zoomOnly) {
		// dummy
	}

	/**
	 * Each call reassigns all four drawables, so nothing from the other mode survives: night tints
	 * rose and needle with FORGROUND_COLOR, loads rose2 and clears glas, while day loads glas and
	 * clears rose2.
	 */
	protected void loadRes(){
		if (ColorFactory.isNightMode()) {
			rose = ColorFactory.rCache.getDrawable(R.drawable.c_rose_night);
			DrawableCompat.setTint(rose,FORGROUND_COLOR);
			rose2 = ColorFactory.rCache.getDrawable(R.drawable.c_rose_night2);
			needle = ColorFactory.rCache.getDrawable(R.drawable.c_needle_night);
			DrawableCompat.setTint(needle,FORGROUND_COLOR);
			glas = null;
		} else {
			rose = ColorFactory.rCache.getDrawable(R.drawable.c_rose);
			rose2 = null;
			needle = ColorFactory.rCache.getDrawable(R.drawable.c_needle);
			glas = ColorFactory.rCache.getDrawable(R.drawable.c_glas);
			glas.setDither(false);
		}
		rose.setDither(false);
		loadRes = true;
	}

	public void reloadRes(){
		// The flag is cleared first, so if loading throws, paintPath keeps retrying the load.
		loadRes = false;
		loadRes();
	}

	@Override
	public void initColorsAndFonts(boolean forceReload) {
		super.initColorsAndFonts(forceReload);
		// Drawables are fetched again only on a forced reload, which is how a night/day switch
		// reaches this view.
		if (forceReload) {
			reloadRes();
		}
	}

	@Override
	protected void paintDimensions(Canvas g, Record record) {}

	@Override
	protected void setMinMaxInt(Path path) { /* Dummy */}

	/**
	 * -1 stands for no zoom range; every zoom setter and step below does nothing.
	 */
	@Override
	protected int getMaxZoom() {return -1;}
	
	@Override
	protected int getMinZoom() {return -1;}
	
	@Override
	public int getZoom() {return -1; }

	@Override
	public void setZoom(int zoom) { /* Dummy */   }
	
	@Override
	public void ensureVisible() {/* Dummy */ }
	
	@Override
	public void zoomIn() { /* Dummy */  }
	
	@Override
	public void zoomOut() { /* Dummy */    }

	@Override
    public void zoomInTouch() {}

	@Override
    public void zoomOutTouch() {}

	protected void changeMode() {
		/* Dummy */
	}
}
