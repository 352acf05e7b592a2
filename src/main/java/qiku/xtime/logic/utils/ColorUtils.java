/*
 * Color math used by DisplayModeController: channel-by-channel linear blending of two ARGB colors,
 * and rescaling of a color's alpha byte.
 */
package qiku.xtime.logic.utils;

import android.graphics.Color;

class ColorUtils {
    
    /**
     * 线性插值计算
     */
    private static int interpolateChannel(int start, int end, float fraction) {
        // Rounds the linear interpolation. Example: start 128, end 0, fraction 0.25 gives 128 +
        // (-128 × 0.25) = 96.
        return Math.round(start + (end - start) * fraction);
    }
    
    /**
     * 颜色过渡核心方法
     * @param colorFrom 起始颜色 (ARGB)
     * @param colorTo 结束颜色 (ARGB)
     * @param fraction 过渡进度 [0.0-1.0]
     * @return 中间颜色值
     */
    public static int blendColor(int colorFrom, int colorTo, float fraction) {
        // 边界处理
        if (colorFrom == colorTo) return colorTo;
        // The exact 0 and 1 checks skip the per-channel work. Other fractions are not clamped, so
        // values outside 0 to 1 extrapolate past the two colors.
        if (fraction == 0) return colorFrom;
        if (fraction == 1) return colorTo;
        
        // 各通道插值
        int a = interpolateChannel(
            Color.alpha(colorFrom),
            Color.alpha(colorTo),
            fraction
        );
        
        int r = interpolateChannel(
            Color.red(colorFrom),
            Color.red(colorTo),
            fraction
        );
        
        int g = interpolateChannel(
            Color.green(colorFrom),
            Color.green(colorTo),
            fraction
        );
        
        int b = interpolateChannel(
            Color.blue(colorFrom),
            Color.blue(colorTo),
            fraction
        );
        
        return Color.argb(a, r, g, b);
    }
    
    /**
     * 按比例缩放颜色的透明度
     * @param alphaRatio 透明度因子
     */
    public static int withAlpha(int color, float alphaRatio) {
        // Example: alpha 255 with ratio 0.5 gives 127.5, which rounds to 128 (0x80).
        int alpha = Math.round(Color.alpha(color) * alphaRatio);
        // Keeps the RGB bits and replaces only the top byte with the new alpha.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
