package com.torravia.common;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

/**
 *
 * A time interpolator based on a path constructed of one or two cubic bezier
 * curves running from (0,0) to (1,1). The init methods define the control
 * points of the curves.
 *
 * The path is represented as an array of points. The getInterpolation() method
 * returns the y value associated with the supplied x value (time).
 *
 */
public class PathBasedInterpolator implements Interpolator {

    // Path precision
    private static final float PRECISION = 0.0001f;

    // Path mPath component of this interpolator
    private Path mPath = new Path();

    // Measurer of segments of this path
    private PathMeasure mPathMeasure = new PathMeasure();

    // x mCoordinates of a segment along the mPath
    private float[] mX1;

    // Points along the curve
    private float[] mPoints;

    // y mCoordinates of a segment along the mPath
    private float[] mY1;

    /**
     * initCubic or initTwoCubics must return true before getInterpolation is called, since the
     * sample arrays start out null.
     */
    public PathBasedInterpolator() {
    }
    /**
     * Builds the path from a single cubic Bezier curve and samples its points.
     *
     * @param controlX1 the x-coordinate of the first control point
     * @param controlY1 the y-coordinate of the first control point
     * @param controlX2 the x-coordinate of the second control point
     * @param controlY2 the y-coordinate of the second control point
     * @return false if a point of the path could not be measured
     */
    public boolean initCubic(float controlX1, float controlY1, float controlX2,
            float controlY2) {

        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.cubicTo(controlX1, controlY1, controlX2, controlY2, 1f, 1f);
        mPathMeasure.setPath(mPath, false);

        // the path length is truncated to an int before dividing
        int numPoints = (int) ((int) mPathMeasure.getLength() / PRECISION + 0.5f) + 1;
        // Interleaved x,y pairs. A path from (0,0) to (1,1) is at least 1.414 long. Truncated to
        // 1, that gives (int)(10000 + 0.5) + 1 = 10001 points.
        mPoints = new float[numPoints * 2];
        float[] position = new float[2];
        float distance = 0;
        int index = 0;
        for (int i = 0; i < numPoints; ++i) {
            // getPosTan fails for an empty path. Returning here leaves mX1 and mY1 from the
            // previous successful call, while mPoints is already replaced.
            if (!mPathMeasure.getPosTan(distance, position, null)) {
                //路径长度失败,丢弃该数据
                return false;
            }
            mPoints[i * 2] = position[0];
            mPoints[i * 2 + 1] = position[1];
            // Each step is twice PRECISION, so 10001 samples span distances 0 to 2. PathMeasure
            // pins the distance to the path length, so the samples past the end all sit at (1,1).
            distance += 0.0002f;
        }

        // pre-compute the coordinates of the segment we are interpolating along
        mX1 = new float[numPoints];
        mY1 = new float[numPoints];
        index = 0;
        // The samples are split into separate x and y arrays so the lookup can binary-search on x
        // alone.
        for (int i = 0; i < numPoints; i++) {
            float x1 = mPoints[index++];
            float y1 = mPoints[index++];
            mX1[i] = x1;
            mY1[i] = y1;
        }
        return true;
    }

    /**
     * Returns the y-coordinate of a time interpolator path at the given input
     * x-coordinate.
     *
     * @param input The x-coordinate of the mPath to be looked up.
     * @return The y-coordinate from the curve that corresponds to the given
     * x-coordinate
     *
     */
    @Override
    public  float getInterpolation(float input) {

        // pre-compute the coordinates of the current segment
        final float[] x1 = mX1;
        final float[] y1  = mY1;

        int startIndex = 0;  // starting coordinate of the segment
        int endIndex = mX1.length - 1;  // ending coordinate of the segment

        // we perform binary search to find the segment
        while (endIndex - startIndex > 1) {
            int midIndex = (startIndex + endIndex) / 2;
            if (input < x1[midIndex]) {
                endIndex = midIndex;
            } else {
                startIndex = midIndex;
            }
        }

        // compute the percentage between the x coordinates of the segment
        // the percentage tells us how far along the curve we are
        final float xRange = x1[endIndex] - x1[startIndex];
        // Equal x at both ends, as among the repeated end samples, would divide by zero. Such
        // inputs, including any above 1, return the stored y.
        if (xRange == 0) {
            return y1[startIndex];
        }

        // Input below the first x gives a negative fraction, extrapolating from the first segment.
        final float tInRange = input - x1[startIndex];
        final float fraction = tInRange / xRange;

        // perform linear interpolation of the y values to find
        // the corresponding position along the segment
        final float startY = y1[startIndex];
        final float endY = y1[endIndex];
        return startY + (fraction * (endY - startY));
    }
    
    /**
     * Builds the path from two cubic Bezier curves joined at (splitX, splitY)
     * and samples its points.
     *
     * @return false if a point of the path could not be measured
     */
    public boolean initTwoCubics(float controlX1, float controlY1, float controlX2, float controlY2
    		, float splitX, float splitY, float controlX3, float controlY3, float controlX4, float controlY4) {
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.cubicTo(controlX1, controlY1, controlX2, controlY2, splitX, splitY);
        mPath.cubicTo(controlX3, controlY3, controlX4, controlY4, 1f, 1f);
        mPathMeasure.setPath(mPath, false);

        // the path length is truncated to an int before dividing
        int numPoints = (int) ((int) mPathMeasure.getLength() / PRECISION + 0.5f) + 1;
        // Same sampling as initCubic. The two curves meet at (splitX, splitY), and the length
        // truncation applies to the combined path.
        mPoints = new float[numPoints * 2];
        float[] position = new float[2];
        float distance = 0;
        int index = 0;
        for (int i = 0; i < numPoints; ++i) {
            if (!mPathMeasure.getPosTan(distance, position, null)) {
                //路径长度失败,丢弃该数据
                return false;
            }
            mPoints[i * 2] = position[0];
            mPoints[i * 2 + 1] = position[1];
            distance += 0.0002f;
        }

        // pre-compute the coordinates of the segment we are interpolating along
        mX1 = new float[numPoints];
        mY1 = new float[numPoints];
        index = 0;
        for (int i = 0; i < numPoints; i++) {
            float x1 = mPoints[index++];
            float y1 = mPoints[index++];
            mX1[i] = x1;
            mY1[i] = y1;
        }
        return true;
    }
    
}
