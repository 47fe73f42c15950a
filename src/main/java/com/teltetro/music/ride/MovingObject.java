/*
 * Mutable record for one scene object: kind, variant, model, hit count, visibility, and position,
 * velocity and scale vectors; a new instance starts hidden with zero hits.
 */
package com.teltetro.music.ride;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

public class MovingObject {
	
	public int kind;
	public boolean visible;
	public Object3D model;
	public int hits;
	public int variant;
	public SimpleVector position;
	public SimpleVector velocity;
	public SimpleVector scale;
	
	public MovingObject() {
		position = new SimpleVector();
		velocity = new SimpleVector();
		scale = new SimpleVector();
		hits = 0;
		visible = false;
	}
}
