// Stands in for jPCT-AE's Camera: keeps its position; the view settings only matter to a renderer.
package com.threed.jpct;

public class Camera {
    private final SimpleVector position = new SimpleVector();

    public void setPosition(SimpleVector v) {
        position.set(v);
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    public void lookAt(SimpleVector v) {}

    public void setFOVLimits(float min, float max) {}

    public void setFOV(float f) {}
}
