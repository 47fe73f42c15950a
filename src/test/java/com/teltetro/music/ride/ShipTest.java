/*
 * Tests of the ship during play, driven one frame at a time with synthetic touches. They check
 * that a drag moves the ship relative to where it was, within limits, that the ship catches
 * coloured gems in its lane even in a 100 ms frame, and that grey gems cost points. They also
 * check that the jump button lifts the ship over a gem and can be held while another touch steers.
 * The frame helper records gem colours as caught by comparing gem visibility before and after each
 * step; approach and gemAhead use that to line the ship up with a chosen gem.
 */
package com.teltetro.music.ride;

import static com.teltetro.music.ride.Play.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShipTest {

    /** The first gem in the ship's lane at least 400 ms ahead, grey or not. */
    private static RingState gemAhead(GameActivity g, boolean grey) {
        Character ship = get(g, "character");
        RingState next = null;
        for(RingState gem : (RingState[])get(g, "noteSprites")) {
            // A gem is in the lane when its x is within 1 unit of the ship's. Among matching
            // visible gems more than 400 ms ahead, the earliest one wins.
            if(gem != null && gem.model.getVisibility() && gem.time > time(g) + 400
                    && Math.abs(gem.position.x - ship.getX()) < 1 && (gem.kind == 6) == grey
                    && (next == null || gem.time < next.time)) next = gem;
        }
        return next;
    }

    /** The colours of the gems caught, in order. */
    private final List<Integer> caught = new ArrayList<Integer>();

    /**
     * Any non-grey gem that was visible before the step and hidden after it counts as caught, in
     * array order. Grey gems (kind 6) are never added.
     */
    private void frame(GameActivity g, int ms) {
        List<RingState> shown = new ArrayList<RingState>();
        for(RingState gem : (RingState[])get(g, "noteSprites")) {
            if(gem != null && gem.model.getVisibility()) shown.add(gem);
        }
        step(g, ms);
        for(RingState gem : shown) {
            if(!gem.model.getVisibility() && gem.kind != 6) caught.add(gem.kind);
        }
    }

    /** Frames of 20 ms up to 100 ms before the ship (50 ms behind the music) reaches ms. */
    private void approach(GameActivity g, int ms) {
        while(time(g) - 50 + 100 < ms) frame(g, 20);
    }

    /**
     * The newest catches are right-aligned and padded with -1. For example, catches [2, 5] give
     * {-1, -1, -1, -1, 2, 5}.
     */
    private int[] lastSixCaught() {
        int[] six = {-1, -1, -1, -1, -1, -1};
        for(int i = 0; i < Math.min(6, caught.size()); i++) six[5 - i] = caught.get(caught.size() - 1 - i);
        return six;
    }

    private static void touch(GameActivity g, int action, float x, float y) {
        // Down time and event time are the same instant, with no meta state.
        long now = SystemClock.uptimeMillis();
        g.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The number that the score digits show. */
    private static int scoreShown(GameActivity g) {
        // The last six blits are the score digits, most significant first, and b[0] / 22 is the
        // digit each one shows. For example, b[0] values 0, 0, 0, 0, 22, 66 read as 13.
        List<int[]> blits = ((FrameBuffer)get(g, "frameBuffer")).blits;
        int n = 0;
        for(int[] b : blits.subList(blits.size() - 6, blits.size())) n = n * 10 + b[0] / 22;
        return n;
    }

    @Test
    public void touchDragSteersTowardASideLaneAndTheShipKeepsItsPlace() {
        GameActivity g = playing(60000);
        Character ship = get(g, "character");
        // A drag of one inch at the screen's xdpi moves the ship 4 units, so 1.5 / perPixel pixels
        // should move it 1.5 units.
        float perPixel = 4.0f / g.getResources().getDisplayMetrics().xdpi;
        touch(g, MotionEvent.ACTION_DOWN, 400, 240);
        touch(g, MotionEvent.ACTION_MOVE, 400 + 1.5f / perPixel, 240);
        assertEquals(1.5f, ship.getX(), 0.01f);
        // A 9-unit drag stops at 2.5, the farthest side lane.
        touch(g, MotionEvent.ACTION_MOVE, 400 + 9 / perPixel, 240);
        assertEquals(2.5f, ship.getX(), 0);
        touch(g, MotionEvent.ACTION_UP, 400 + 9 / perPixel, 240);
        step(g, 20);
        assertEquals(2.5f, ship.getX(), 0);
        // A new drag starts from the ship's current 2.5 and not from the centre, so moving back 1
        // unit gives 1.5.
        touch(g, MotionEvent.ACTION_DOWN, 300, 240);
        touch(g, MotionEvent.ACTION_MOVE, 300 - 1 / perPixel, 240);
        assertEquals(1.5f, ship.getX(), 0.01f);
        touch(g, MotionEvent.ACTION_CANCEL, 300 - 1 / perPixel, 240);
        // After a cancel, the next drag again starts from the current 1.5, and half a unit right
        // gives 2.0.
        touch(g, MotionEvent.ACTION_DOWN, 100, 240);
        touch(g, MotionEvent.ACTION_MOVE, 100 + 0.5f / perPixel, 240);
        assertEquals(2.0f, ship.getX(), 0.01f);
    }

    @Test
    public void shipCatchesGemsInItsLaneEvenInSlowFramesAndJumpsOverThem() {
        GameActivity g = playing(60000, R.string.JUMPY_MODE_PREFS);
        ScoreCounter score = get(g, "scoreCounter");
        ParticleEmitter fireworks = get(g, "fireworks");
        while(fireworks.isRunning()) frame(g, 20);
        for(int i = 0; i < 3; i++) {
            RingState gem = gemAhead(g, false);
            approach(g, gem.time);
            int before = score.score;
            // The 100 ms frame carries the ship from 100 ms before the gem to the gem, so the
            // catch must hold even when a frame skips over the gem's time.
            frame(g, 100);
            assertFalse(gem.model.getVisibility());
            assertEquals(before + 10, score.score);
            assertEquals(gem.kind, (int)caught.get(caught.size() - 1));
            // The digits show elapsed time in tenths of a second plus the score. At 5000 ms with a
            // score of 30 they read 80.
            assertEquals(time(g) / 100 + score.score, scoreShown(g));
            if(i == 0) {
                String texture = GameConfig.fireworkTextures[gem.kind];
                assertTrue(fireworks.isRunning());
                int burning = 0;
                for(Object3D o : ((World)get(g, "world")).getObjects()) {
                    if(texture.equals(o.getTexture()) && o.getVisibility()) burning++;
                }
                // The first catch lights exactly 100 visible particles with the gem's firework
                // texture.
                assertEquals(100, burning);
            }
        }
        int[] scoreBackground = ((FrameBuffer)get(g, "frameBuffer")).blits.get(0);
        assertArrayEquals(new int[] {0, 0, 0, 0}, Arrays.copyOf(scoreBackground, 4));
        int[] bar = get(get(g, "indicatorHud"), "slotOrder");
        assertArrayEquals(lastSixCaught(), bar);

        RingState grey = gemAhead(g, true);
        approach(g, grey.time);
        int before = score.score;
        int[] barBefore = bar.clone();
        frame(g, 100);
        assertFalse(grey.model.getVisibility());
        // A grey gem takes 50 points, floored at 0, and leaves the indicator bar unchanged.
        assertEquals(Math.max(0, before - 50), score.score);
        assertArrayEquals(barBefore, bar);

        RingState gem = gemAhead(g, false);
        while(time(g) - 50 < gem.time - 300) step(g, 20);
        touch(g, MotionEvent.ACTION_DOWN, 40, 480 - 40);
        approach(g, gem.time);
        before = score.score;
        step(g, 100);
        assertTrue(gem.model.getVisibility());
        assertEquals(before, score.score);
    }

    @Test
    public void jumpButtonJumpsWhileATouchElsewhereSteers() {
        GameActivity g = playing(60000, R.string.JUMPY_MODE_PREFS);
        Character ship = get(g, "character");
        touch(g, MotionEvent.ACTION_DOWN, 40, 480 - 40);
        step(g, 20);
        step(g, 100);
        // After 120 ms the camera offset is above 5, and the ship has not moved sideways, because
        // the jump button does not steer.
        assertTrue(ship.getCameraOffset() > 4 + 1);
        assertEquals(0, ship.getX(), 0);
        touch(g, MotionEvent.ACTION_UP, 40, 480 - 40);
        // A second touch away from the button, dragged left, moves the ship to negative x.
        touch(g, MotionEvent.ACTION_DOWN, 400, 100);
        touch(g, MotionEvent.ACTION_MOVE, 200, 100);
        assertTrue(ship.getX() < 0);
    }
}
