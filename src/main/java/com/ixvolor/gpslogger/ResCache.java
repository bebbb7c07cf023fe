/*
 * Caches drawables by resource id, so each one is loaded once per cache. initInstance creates one
 * shared cache, which getInstance returns and which is null until then. getPrivateInstance returns
 * a separate cache. Both lookups share the same entries and are synchronized on the cache.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

// Usage:
// ResCache.initInstance(context); ResCache<Drawable> pref = ResCache.getInstance();
// Drawable d = pref.getDrawable(R.drawable.bubble0);
// Drawable d = pref.getDrawableInColor(R.drawable.bubble0, Color.BLACK);

public class ResCache<V> extends SparseArray<Drawable> {
	private static final long serialVersionUID = -6317008123575350658L;
	private static ResCache<Drawable> pref=null;
	/**
	 * The shared cache keeps the context from the first initInstance call.
	 */
	private Context mContext = null;
	
	public static ResCache<Drawable> getInstance() { return pref; }
	
	public static void initInstance(final Context context) {
		if (pref == null) pref = new ResCache<>(context);
	}
	public static ResCache<Drawable> getPrivateInstance(final Context context) {
		return new ResCache<>(context);
	}

	private ResCache(final Context context) {
		this.mContext = context;
	}
	
	public synchronized Drawable getDrawable(int resourceId) {
		// A null result is cached as well, so a missing resource keeps returning null on later
		// calls.
		if (indexOfKey(resourceId) > -1) {
			return (Drawable)get(resourceId);
		} else {
			Drawable d = AppCompatResources.getDrawable(mContext, resourceId);
			put(resourceId, d);
			return d;
		}
	}

	// the tint is applied only when the drawable is not cached yet
	public synchronized Drawable getDrawableInColor(int resourceId, int color) {
		if (indexOfKey(resourceId) > -1) {
			return (Drawable)get(resourceId);
		} else {
			Drawable d = AppCompatResources.getDrawable(mContext, resourceId);
			if (d != null) {
				// mutate gives this drawable its own state, so the tint does not change other
				// drawables loaded from the same resource.
				d = d.mutate();
				DrawableCompat.setTint(d, color);
				put(resourceId, d);
				return d;
			} else return null;
		}
	}
}
