/*
 * Contract for a drawable view that callers repaint, recolor, zoom, pan or rotate, resize through
 * layout params, and notify of Activity pause, resume and destroy.
 */
package com.ixvolor.gpslogger.view;

import android.view.ViewGroup;

public interface AbstractBaseView {

	void doPaintScreen();

	void initColorsAndFonts(boolean forceReload);

	boolean IsSupportEnsureVisibility();
	
	int getZoom();

	void reInit();

	void reInitCauseOfMinMaxChange();

	void zoomIn();

	void zoomOut();

	void setPanMode(boolean activate);

	void setRotateMap(boolean activate);

	void setZoom(int zoom);

	void setLayoutParams(ViewGroup.LayoutParams params);

	void ensureVisible();

	void onPause();

	void onResume();

	void onDestroy();
}
