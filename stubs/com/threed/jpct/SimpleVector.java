// Stands in for jPCT-AE's SimpleVector (the engine is not served by any registry): a plain 3D vector.
package com.threed.jpct;

public class SimpleVector {
    public float x, y, z;

    public SimpleVector() {}

    public SimpleVector(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SimpleVector v) {
        set(v.x, v.y, v.z);
    }

    public void add(SimpleVector v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    public void scalarMul(float f) {
        set(x * f, y * f, z * f);
    }
}
