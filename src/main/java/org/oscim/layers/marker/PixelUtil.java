package org.oscim.layers.marker;

import android.util.DisplayMetrics;

/**
 * Turns density independent pixels into screen pixels, once the display metrics are known.
 */
public final class PixelUtil {
    private static float density = 1f;

    public static void init(DisplayMetrics metrics) {
        density = metrics.density;
    }

    public static float getPixel(float dp) {
        return dp * density;
    }
}
