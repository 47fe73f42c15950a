package com.teltetro.music.ride;

/**
 * Piecewise cubic filled by SplineMath.fitSpline: four coefficients per knot interval.
 */
public class Spline {
    public float[] knots;
    public float[] coefficients;
    public int pointCount;
    public int degree;
    public int fitMode;
    public boolean closed;
}
