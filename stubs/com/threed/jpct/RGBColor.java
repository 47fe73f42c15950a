// Stands in for jPCT-AE's RGBColor: a colour with alpha.
package com.threed.jpct;

public class RGBColor {
    public final int red, green, blue, alpha;

    public RGBColor(int r, int g, int b) {
        this(r, g, b, 255);
    }

    public RGBColor(int r, int g, int b, int a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }
}
