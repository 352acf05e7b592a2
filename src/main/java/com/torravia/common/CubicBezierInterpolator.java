package com.torravia.common;

import android.graphics.PointF;
import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator {
    private static final int SPLINE_RESOLUTION = 4096;
    private int mCount = 0;
    private final PointF mAnchor1 = new PointF();
    private final PointF mAnchor2 = new PointF();
    /**
     * Creates a cubic polynomial Bezier curve shaped interpolator. Only the
     * y-values of the anchor points affect the output.
     * @param x1 The x-coordinate of the first control point.
     * @param y1 The y-coordinate of the first control point.
     * @param x2 The x-coordinate of the second control point.
     * @param y2 The y-coordinate of the second control point.
     */
    public CubicBezierInterpolator(final float x1, final float y1, final float x2, final float y2) {
        mAnchor1.x = x1;
        mAnchor1.y = y1;
        mAnchor2.x = x2;
        mAnchor2.y = y2;
    }
    
    @Override
    public float getInterpolation(final float t) {
        // t is used directly as the curve parameter, not solved from x. With anchor y values 0 and
        // 1, t = 0.5 gives 0.375 + 0.125 = 0.5. The ends always map 0 to 0 and 1 to 1.
        return (float) cubicBezier(t, 0.0, mAnchor1.y, mAnchor2.y, 1.0);  
    }
    
    /**
     * Bernstein form: (1-t)^3 P0 + 3(1-t)^2 t P1 + 3(1-t) t^2 P2 + t^3 P3.
     */
    public static double cubicBezier(double t, double P0y, double P1y, double P2y, double P3y) {
        double t2 = t * t;
        double t3 = t2 * t;
        double iT = 1 - t;
        return (iT*iT*iT* P0y) + (iT*iT*3*t*P1y) + (iT*3*t2*P2y) + (t3 * P3y);
   }

}
