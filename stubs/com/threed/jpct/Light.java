// Stands in for jPCT-AE's Light: a point light of a world, which only a renderer would use.
package com.threed.jpct;

public class Light {
    public Light(World world) {}

    public void setIntensity(float r, float g, float b) {}

    public void setPosition(SimpleVector v) {}
}
