package com.teltetro.music.ride;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

/**
 * Plain mutable holder for a model, its position, a time and a kind.
 */
public class RingState {
    public Object3D model;
    public SimpleVector position = new SimpleVector();
    public int time;
    public int kind;
}
