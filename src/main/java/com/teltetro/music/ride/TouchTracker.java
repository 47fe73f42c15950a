/*
 * Follows one pointer of a multi-touch gesture and keeps its offset from where it went down,
 * multiplied by a scale factor. onTouchEvent routes each MotionEvent: the first down starts
 * tracking and moves of that pointer update the delta. Its up, or a cancel, stops tracking and
 * zeroes the delta. Callers poll getDelta, which returns the same mutable PointF that is updated
 * in place.
 */
package com.teltetro.music.ride;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchTracker {
	private int activePointerId;
	private PointF startPoint = new PointF();
	private PointF delta = new PointF();
	private float scale;
	public TouchTracker(){
		// -1 means no pointer is tracked, and onTouchEvent tests for it before starting a new one.
		activePointerId = -1;
		setScale(1.0f);
	}
	private void updateDelta(float x, float y)
	{
		// Example: a pointer that went down at (100, 200), now at (130, 180) with scale 2, gives a
		// delta of (60, -40).
		delta.x = (x - startPoint.x) * scale;
		delta.y = (y - startPoint.y) * scale;
	}
	private void onPointerDown(MotionEvent e)
	{
		int idx = e.getActionIndex();
		activePointerId = e.getPointerId(idx);
		startPoint.set(e.getX(idx), e.getY(idx));
	}
	private void onPointerMove(MotionEvent e)
	{
		int moveIdx = -1;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (e.getPointerId(i) == activePointerId) {
				moveIdx = i;
				break;
			}
		}
		// When the tracked pointer is not in this event, the delta keeps its last value.
		if(moveIdx == -1) return;
		updateDelta(e.getX(moveIdx), e.getY(moveIdx));
	}
	public PointF getDelta(){
		return delta;
	}
	/**
	 * Takes effect at the next update; a delta already computed is not rescaled.
	 */
	public void setScale(float s) {
		scale = s;
	}
	public void onTouchEvent(MotionEvent event) {
		int action;
		try {
			action = event.getActionMasked();
		} catch (Throwable t) {
			// Fall back to the raw action if getActionMasked() is unavailable
			action = event.getAction();
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first pointer down is tracked
				if (activePointerId == -1)
					onPointerDown(event);
				else
					onPointerMove(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The lifting pointer's index comes from getActionIndex; if it is not the tracked
				// one, the tracked pointer's position is refreshed instead.
				if (event.getPointerId(event.getActionIndex()) == activePointerId) {
					activePointerId = -1;
					delta.set(0.0f, 0.0f);
				} else {
					onPointerMove(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				onPointerMove(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				// The gesture was taken away, so no up event follows.
				activePointerId = -1;
				// The delta is zeroed so a poll after a cancel sees no leftover movement.
				delta.set(0.0f, 0.0f);
				break;
		}
	}
	public int getActivePointerId(){
		return activePointerId;
	}
}
