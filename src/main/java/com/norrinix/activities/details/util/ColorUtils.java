/*
 * Scales the red, green and blue channels of a packed ARGB colour toward black or white by a
 * fraction, keeping alpha.
 */
package com.norrinix.activities.details.util;

import android.graphics.Color;

public class ColorUtils {
    public static int darken(int color, float fraction) {
        float correction = 1.0f - fraction;
        int alpha = (color >> 24);

        int red = ((color >> 16) & 0xFF);
        // Example: red 128 with fraction 0.25 becomes floor(128 × 0.75) = 96.
        red = (int) Math.floor(red * correction);

        int green = ((color >> 8) & 0xFF);
        green = (int) Math.floor(green * correction);

        int blue = (color & 0xFF);
        blue = (int) Math.floor(blue * correction);

        return Color.argb(alpha, red, green, blue);
    }

    public static int lighten(int color, float fraction) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        int alpha = (color >> 24);
        // Each channel moves the given fraction of the way to 255: 128 with 0.5 gives floor(191.5)
        // = 191.
        red = (int) Math.floor(red + (255 - red) * fraction);
        green = (int) Math.floor(green + (255 - green) * fraction);
        blue = (int) Math.floor(blue + (255 - blue) * fraction);

        return Color.argb(alpha, red, green, blue);
    }
}
