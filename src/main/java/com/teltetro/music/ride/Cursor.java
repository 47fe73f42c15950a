package com.teltetro.music.ride;

/**
 * Forward scan index into the track's samples, kept between calls; 0 scans from the start.
 */
public class Cursor {
    public int position;
}
