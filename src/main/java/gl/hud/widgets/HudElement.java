package gl.hud.widgets;

import com.threed.jpct.FrameBuffer;

/**
 * Anything drawn over the 3D scene each frame.
 */
public interface HudElement {
    void draw(FrameBuffer frameBuffer);
}
