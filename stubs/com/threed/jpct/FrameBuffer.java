// Stands in for jPCT-AE's FrameBuffer: its size and the blits since the last clear; draws nothing
// and calls no GL.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class FrameBuffer {
    private final int width, height;
    /** Each blit since the last clear: source x, y, destination x, y, width, height. */
    public final List<int[]> blits = new ArrayList<int[]>();

    public FrameBuffer(GL10 gl, int width, int height) {
        this(width, height);
    }

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setVirtualDimensions(int w, int h) {}

    public void setRenderTarget(Texture t) {}

    public void removeRenderTarget() {}

    public void clear() {
        blits.clear();
    }

    public void clear(RGBColor color) {
        clear();
    }

    public void blit(Texture src, int srcX, int srcY, int destX, int destY, int srcWidth,
                     int srcHeight, int destWidth, int destHeight, int transValue, boolean additive) {
        blits.add(new int[] {srcX, srcY, destX, destY, destWidth, destHeight});
    }

    public void display() {}

    public void dispose() {}
}
