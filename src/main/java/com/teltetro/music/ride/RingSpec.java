package com.teltetro.music.ride;

import com.threed.jpct.Object3D;

/**
 * Plain holder for a scenery model, its scale group, height and time.
 */
public class RingSpec {
    public Object3D model;
    public int scaleIndex;
    public float height;
    public int time;
};
