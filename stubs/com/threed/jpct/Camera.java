// Stands in for jPCT-AE's Camera: a position, a look-at point and a field of view.
package com.threed.jpct;

public class Camera {
    private final SimpleVector position = new SimpleVector();
    private final SimpleVector lookAt = new SimpleVector(0, 0, -1);
    private float fov = 1.25f, minFov = 0.5f, maxFov = 1.5f;

    public void setPosition(SimpleVector v) {
        position.set(v);
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    public void lookAt(SimpleVector v) {
        lookAt.set(v);
    }

    public void setFOVLimits(float min, float max) {
        minFov = min;
        maxFov = max;
    }

    public void setFOV(float f) {
        fov = Math.max(minFov, Math.min(maxFov, f));
    }

    public float getFOV() {
        return fov;
    }
}
