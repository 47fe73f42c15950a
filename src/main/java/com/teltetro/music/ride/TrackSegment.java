/*
 * Pairs one built mesh with the distance where its segment starts, both set by RideTrack.build.
 */
package com.teltetro.music.ride;

import com.threed.jpct.Object3D;

public class TrackSegment {
    public Object3D mesh;
    public int offset; // "units"
}
