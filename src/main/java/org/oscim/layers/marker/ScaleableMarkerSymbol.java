package org.oscim.layers.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import org.oscim.android.canvas.AndroidBitmap;

import java.util.HashMap;

/**
 * A marker symbol made from a drawable. A small symbol is drawn at three quarters of the
 * drawable's size; a count above zero is written in its middle. The bitmaps are cached by key,
 * size and count until the colours change.
 */
public class ScaleableMarkerSymbol extends MarkerSymbol {

    public static final HashMap<String, org.oscim.backend.canvas.Bitmap> mCache = new HashMap<>();

    public ScaleableMarkerSymbol(String key, Drawable drawable, HotspotPlace hotspot, boolean billboard, boolean small) {
        super(getBitmap(key, drawable, small ? 0.75f : 1f, 0), hotspot, billboard);
    }

    public ScaleableMarkerSymbol(String key, Drawable drawable, HotspotPlace hotspot, boolean billboard, int count) {
        super(getBitmap(key, drawable, 1f, count), hotspot, billboard);
    }

    private static synchronized org.oscim.backend.canvas.Bitmap getBitmap(String key, Drawable drawable, float scale, int count) {
        String cacheKey = key + "|" + scale + "|" + count;
        org.oscim.backend.canvas.Bitmap bitmap = mCache.get(cacheKey);
        if (bitmap == null) {
            int width = Math.max(1, Math.round(drawable.getIntrinsicWidth() * scale));
            int height = Math.max(1, Math.round(drawable.getIntrinsicHeight() * scale));
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            if (count > 0) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(height / 2f);
                canvas.drawText(String.valueOf(count), width / 2f, height * 0.65f, paint);
            }
            bitmap = new AndroidBitmap(image);
            mCache.put(cacheKey, bitmap);
        }
        return bitmap;
    }
}
