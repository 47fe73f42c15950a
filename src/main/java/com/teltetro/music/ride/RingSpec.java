package com.teltetro.music.ride;

import com.threed.jpct.Object3D;

/**
 * Plain holder for a ring's model, hit time, speed and lane.
 */
public class RingSpec {
    public Object3D model;
    public int hitTime;
    public float speed;
    public int lane;
};
