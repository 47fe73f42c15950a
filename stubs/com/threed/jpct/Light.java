// Stands in for jPCT-AE's Light: a point light of a world.
package com.threed.jpct;

public class Light {
    private final SimpleVector position = new SimpleVector();
    private final float[] intensity = new float[3];

    public Light(World world) {
        world.lights.add(this);
    }

    public void setIntensity(float r, float g, float b) {
        intensity[0] = r;
        intensity[1] = g;
        intensity[2] = b;
    }

    public float[] getIntensity() {
        return intensity.clone();
    }

    public void setPosition(SimpleVector v) {
        position.set(v);
    }
}
