/*
 * Positions a jPCT camera that follows a target point: setPosition passes x and z through
 * unchanged, eases the height toward the requested value, then clamps it to a band below the
 * target's height before handing it to the base Camera.
 */
package com.teltetro.music.ride;

import com.threed.jpct.Camera;
import com.threed.jpct.SimpleVector;

public class ChaseCamera extends Camera {

    private SimpleVector target;
    private float smoothing = 0.73f;
    private SimpleVector smoothed = new SimpleVector();
    private float minOffset = 0.5f;
    private float maxOffset = 4.0f;

    public ChaseCamera() {
        setTarget(new SimpleVector());
    }

    public void setMaxOffset(float f) {
        maxOffset = f;
    }

    public void setSmoothing(float f) {
        smoothing = f;
    }

    public void setTarget(SimpleVector v) {
        target = v;
    }

    public void setMinOffset(float f) {
        minOffset = f;
    }

    @Override
    public void setPosition(SimpleVector v) {
        smoothed.x = v.x;
        // Keeps the smoothing share of the previous height each call, so sudden height changes are
        // spread over several frames.
        smoothed.y = smoothed.y * smoothing + v.y * (1f - smoothing);
        smoothed.z = v.z;
        // Measured after smoothing. The clamped height stays in smoothed, so the next call eases
        // from it; e.g. target.y 5 and smoothed.y 0 give dy 5, above the default 4, so y becomes
        // 1.
        float dy = target.y - smoothed.y;
        if (dy < minOffset) {
            smoothed.y = target.y - minOffset;
        }
        if (dy > maxOffset) {
            smoothed.y = target.y - maxOffset;
        }
        super.setPosition(smoothed);
    }
}
