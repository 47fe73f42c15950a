package com.teltetro.music.ride;

/**
 * Fits piecewise cubics whose slopes are limited, so each run of rising or falling points stays
 * monotone.
 */
public class SplineMath {
    public static float square(float n){return n*n;}
    public static float evaluate(Spline s, float t)
    {
        /* s: in, spline object previously set up
         * t: in, time at which the spline is evaluated
         *
         * Return value: Spline evaluated at t. Note that if parameter
         *  t lies outside the range associated with this spline,
         *  the spline will be extrapolated in polynomial fashion.
         */

        if(Float.isNaN(t) == true)
            return(Float.NaN);

// Binary search: Find interval containing t.

        int min = 0;
        // max starts at pointCount-1. The search keeps knots[min] < t <= knots[max]. A t before
        // the first knot uses segment 0, and one after the last knot uses the final segment, which
        // extrapolates. Needs pointCount >= 2.
        int max = s.pointCount-1;

        while(min != max-1)
        {
            int mid = (min+max)/2;

            if(s.knots[(mid)] >= t)
                max = mid;
            else
                min = mid;
        }

        t -= s.knots[(min)];

        // Horner form of c0 + c1·t + c2·t² + c3·t³, with t measured from the segment start.
        return(s.coefficients[min*4]+t*(s.coefficients[min*4+1]+(s.coefficients[min*4+2]+s.coefficients[min*4+3]*t)*t));
    }

    /**
     * Needs n >= 2 and x increasing. Adds one pad point at each end, repeating the end y value at
     * the distance of the end interval. For example, x={0,1,3} gives knots {-1,0,1,3,5}.
     */
    public static void fitSpline(float[] x, float[] y,  /* input */
                      int n,          /* size arrays x[],y[] */
                      Spline s)       /* spline description */
    {
        int dim = n+2;
        float u[] = new float[dim];   /* computed first derivatives */
        float px[] = new float[dim];  /* x padded at both ends */
        float py[] = new float[dim];  /* y padded at both ends */
        int j = 0;

	/* Pad back and front in x as appropriate */

        px[0] = x[0]-Math.abs(x[1]-x[0]);
        int last = dim-1;
        int lastInput = dim-3;
        px[last] = x[lastInput]+Math.abs(x[lastInput]-x[dim-4]);

        py[0] = y[0];
        py[last] = y[lastInput];

        int inner = dim-2;
        for (int i = 1; i <= inner; i++)
        {
            px[i] = x[i-1];
            py[i] = y[i-1];
        }

	/* Direction of the first non-flat segment */

        int i = 0;
        float p;
        while (true)
        {
            p = py[i+1]-py[i];
            if (p != 0 || i+1 > inner)
                break;
            i++;
        }

        if (p != 0)
            p /= Math.abs(p);

	/* Iterate over the intervals of monotonicity */

        int next;
        // Each pass covers one run where y keeps its direction. Slopes at a run's ends are 0, so
        // turning points become flat extrema. Interior slopes start as the mean of the two
        // neighbouring secants.
        for (; j < last; j = next)
        {
            int m = 1;
            for (int k = j; k <= inner; k++)
            {
                float d = py[k+1]-py[k];
                if (!(p*d >= 0))
                {
                    p = d / Math.abs(d);
                    break;
                }
                m++;
            }

            int end = m+j;
            u[j] = 0;
            next = end-1;
            u[next] = 0;

            int segLast = end-2;
            for (int k = j+1; k <= segLast; k++)
            {
                float left = (py[k]-py[k-1])/(px[k]-px[k-1]);
                u[k] = (left + (py[k+1]-py[k])/(px[k+1]-px[k])) / 2;
            }

            for (; j <= segLast; j++)
            {
/* Define the slope. Test for vertical segment. */

                float sigma = (py[j+1]-py[j]) / (px[j+1]-px[j]);

                // A flat segment gets zero slopes at both ends so its cubic cannot overshoot.
                if (Math.abs(sigma) <= 5e-16f)
                {
                    u[j] = 0;
                    u[j+1] = 0;
                }
                else
                {
                    float un = u[j] / sigma;
                    float qn = u[j+1] / sigma;
                    float radius;
                    if (un != 0)
                        radius = (float)Math.sqrt(square(qn/un) + 1) * un;
                    else
                    {
                        if (qn == 0)
                            continue;
                        radius = qn;
                    }

				/*
				 * Outside of the circle of radius 3, move
				 * radially out to radius 3.
				 */

                    if (radius > 3)
                    {
                        u[j]   = un*3*sigma/radius;
                        u[j+1] = qn*3*sigma/radius;
                    }
                }
            }
        }

	/* This is the spline evaluation phase. */

        setSplineCoefficients(px, py, u, dim, s);
        // Replaces the fitMode 1 set by setSplineCoefficients.
        s.fitMode = 2;
    }

// Compute the cubic coefficients of every segment from points and slopes.
    public static void setSplineCoefficients(float[] x, float[] y, float[] u, int dim, Spline s)
    {
        int k;
        float h;
        float alpha;
        s.knots = new float[dim];
        int last = dim-1;
        int m = last*4;
        s.coefficients = new float[m+2];

        s.closed = false;

        s.degree = 3;

        s.pointCount = dim;  /* Number of points to spline */

        s.fitMode = 1;

        for(k = 0; k <= last; ++k) {
            s.knots[k] = (x[k]);
        }


        for(k = 0; k <= dim-2; ++k) {
            h = x[(k+1)] - x[(k)];

            alpha = square(h);

            s.coefficients[k*4+0] = y[(k)];
            s.coefficients[k*4+1] = u[(k)];
            s.coefficients[k*4+2] = ((y[(k+1)] - y[(k)])*3 - u[(k)]*2*h - u[(k+1)]*h) / alpha;
            s.coefficients[k*4+3] = ((y[(k)] - y[(k+1)])*2 + u[(k)]*h + u[(k+1)]*h) / (h*alpha);
        }

        s.coefficients[m+0] = y[last];
        s.coefficients[m+1] = u[last];
    }
}
