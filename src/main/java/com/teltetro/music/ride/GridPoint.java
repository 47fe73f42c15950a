/*
 * Plain mutable pair of integer grid coordinates, defaulting to (0, 0).
 */
package com.teltetro.music.ride;

public class GridPoint {
	public int gridX;
	public int gridY;
	
	public GridPoint() {
		gridX = 0;
		gridY = 0;
		
	}
	
	public GridPoint(int x, int y) {
		gridX = x;
		gridY = y;
	}
	
}
