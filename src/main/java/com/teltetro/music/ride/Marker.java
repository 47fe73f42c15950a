/*
 * Holds one marked stretch of the track, set by RideTrack.addMarkers: the beat it starts on, the
 * beat spacing, and its length of 35 spacings.
 */
package com.teltetro.music.ride;

public class Marker {
    public int startTime;
    public int spacing;
    public int length;
}
