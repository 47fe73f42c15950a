// Stands in for jPCT-AE's Texture: its size; uploads nothing.
package com.threed.jpct;

import android.graphics.Bitmap;

public class Texture {
    private final int width, height;

    public Texture(Bitmap image, boolean useAlpha) {
        width = image.getWidth();
        height = image.getHeight();
    }

    public Texture(int width, int height, int alpha) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setMipmap(boolean mipmap) {}

    public void setClamping(boolean clamping) {}

    public void setFiltering(boolean filtering) {}
}
