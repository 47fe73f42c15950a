// Stands in for jPCT-AE's Texture: uploads nothing.
package com.threed.jpct;

import android.graphics.Bitmap;

/**
 * Keeps no size, pixels or settings, unlike jPCT-AE.
 */
public class Texture {
    public Texture(Bitmap image, boolean useAlpha) {}

    public Texture(int width, int height, int alpha) {}

    public void setMipmap(boolean mipmap) {}

    public void setClamping(boolean clamping) {}

    public void setFiltering(boolean filtering) {}
}
