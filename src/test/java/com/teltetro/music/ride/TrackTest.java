/*
 * Tests of the track, camera, note building and scenery. RideTrack gets a sine-shaped height
 * series and a list of beats, and is checked for height interpolation and slope through a
 * forward-moving Cursor. ChaseCamera's height is checked against its bounds and smoothing.
 * GameActivity's private buildNoteTypes is called by reflection on a fixed flag table. A full game
 * is then played in 100 ms steps to check that each kind of scenery appears inside its section's
 * window and is hidden outside it.
 */
package com.teltetro.music.ride;

import static com.teltetro.music.ride.Play.*;
import static org.junit.Assert.*;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void trackHeightsAndSlopesFollowTheBuiltTrackAndACursorResetScansAgain() {
        float[] energies = new float[100];
        // 1 + sin keeps every energy between 0 and 2.
        for(int i = 0; i < energies.length; i++) energies[i] = 1 + (float)Math.sin(i / 8.0);
        ArrayList<Integer> beats = new ArrayList<Integer>();
        ArrayList<Byte> notes = new ArrayList<Byte>();
        // Beats every 400 ms from 300 to 9900 give 25 beats with note types cycling through 1 to
        // 3.
        for(int t = 300; t < 10000; t += 400) {
            beats.add(t);
            notes.add((byte)(1 + t % 3));
        }
        RideTrack track = new RideTrack();
        track.setSliceCount(10);
        track.setSegmentLength(1000);
        track.setStep(0.032f);
        track.setHeights(energies);
        track.build(beats, notes, 10000);
        // 10000 ms in 1000 ms segments gives 11 segments.
        assertEquals(11, track.getSegments().length);
        Cursor cursor = new Cursor();
        float first = 0;
        for(int t = 30; t < 9900; t += 100) {
            float h1 = track.interpolateHeight(t, cursor);
            float h2 = track.interpolateHeight(t + 20, cursor);
            float h3 = track.interpolateHeight(t + 40, cursor);
            if(t == 30) first = h1;
            // Equal height differences over two 20 ms steps mean the height is linear across each
            // sampled 40 ms span.
            assertEquals(h2 - h1, h3 - h2, 1e-3f);
            // The slope is atan of rise per ms in radians times -90 / π, which is minus half the
            // angle in degrees. A rise of 0.4 over 40 ms gives about -0.29.
            assertEquals(Math.atan((h3 - h1) / 40) * -90 / Math.PI, track.slopeAt(t + 40, cursor), 1e-3);
        }
        // The cursor has moved past the start, so asking for 30 ms again without a reset does not
        // give the first height.
        assertNotEquals(first, track.interpolateHeight(30, cursor), 1e-3f);
        cursor.position = 0;
        // With the cursor at 0 the scan starts again from the beginning and returns exactly the
        // first height.
        assertEquals(first, track.interpolateHeight(30, cursor), 0);
        // Beyond the track's 10000 ms the slope is 0.
        assertEquals(0, track.slopeAt(12000, cursor), 0);
    }

    @Test
    public void chaseCameraKeepsItsHeightWithinItsOffsetsOfAMovingTarget() {
        SimpleVector target = new SimpleVector();
        ChaseCamera camera = new ChaseCamera();
        camera.setTarget(target);
        camera.setSmoothing(0.4f);
        camera.setMaxOffset(4.0f);
        for(int i = 0; i < 50; i++) {
            target.y = (float)Math.sin(i) * 20;
            camera.setPosition(new SimpleVector(0, (i % 3 - 1) * 30, -i));
            float dy = target.y - camera.getPosition().y;
            // Wherever the camera is asked to go, its height stays 0.5 to 4 units below the
            // target, while z is taken as given.
            assertTrue(dy >= 0.5f - 1e-4f && dy <= 4.0f + 1e-4f);
            assertEquals(-i, camera.getPosition().z, 0);
        }
        target.y = 10;
        camera.setPosition(new SimpleVector(0, 7, 0));
        float y = camera.getPosition().y;
        camera.setPosition(new SimpleVector(0, 9, 0));
        // The result is 0.4 of the previous height plus 0.6 of the requested one. Both 7 and 9 lie
        // within the bounds below 10, so if 7 was kept, the expected value is 8.2.
        assertEquals(0.4f * y + 0.6f * 9, camera.getPosition().y, 1e-4f);
    }

    @Test
    public void beatFlagsBecomeLaneNotesAndCloseBeatsAreDropped() {
        GameActivity game = new GameActivity();
        byte[] flags = {0x1, 0x41, 0x7f, 0x7f, 0x38, 0x0e, 0x3e, 0x02, 0x01};
        int[] times = {100, 1000, 1100, 1200, 1400, 1600, 1800, 2000, 2100};
        ReflectionHelpers.callInstanceMethod(game, "buildNoteTypes",
                ClassParameter.from(byte[].class, flags), ClassParameter.from(int[].class, times));
        // Traced through the table: the beats at 100, 1100 and 2000 give no note, 1000 gives lanes
        // 1 and 2, 1200 gives lanes 1 to 3, 1400, 1600 and 1800 give one note of type 3 each, and
        // 2100 gives type 1.
        assertEquals(Arrays.asList(1000, 1000, 1200, 1200, 1200, 1400, 1600, 1800, 2100),
                get(game, "noteTimes"));
        assertEquals(Arrays.asList((byte)1, (byte)2, (byte)1, (byte)2, (byte)3, (byte)3, (byte)3, (byte)3, (byte)1),
                get(game, "noteTypes"));
    }

    /**
     * An empty array counts as nothing shown.
     */
    private static boolean anyShown(Object3D[] objects) {
        for(Object3D o : objects) if(o.getVisibility()) return true;
        return false;
    }

    private static Object3D[] models(Object effect, String field) {
        RingSpec[] slots = get(effect, field);
        Object3D[] m = new Object3D[slots.length];
        for(int i = 0; i < m.length; i++) m[i] = slots[i].model;
        return m;
    }

    /**
     * Shown from each window's from to its shown time and hidden after its end and before its
     * from (100 ms of slack for the frames); returns how many frames it was shown.
     */
    private static int check(String what, boolean shown, int t, List<int[]> windows, int seen) {
        // Each window is {from, end, last}. Between from + 100 and end - 100 the scenery must be
        // shown; outside from - 100 to last + 100 of every window it must be hidden; in the
        // margins either state passes. For {1000, 3000, 3500}, t = 2000 must show, t = 3300 may
        // show, and t = 3700 must not.
        boolean inside = false, near = false;
        for(int[] w : windows) {
            inside |= w[0] + 100 < t && t < w[1] - 100;
            near |= w[0] - 100 <= t && t <= w[2] + 100;
        }
        if(inside) assertTrue(what + " hidden at " + t + " in " + windows.size(), shown);
        if(!near) assertFalse(what + " shown at " + t, shown);
        return shown ? seen + 1 : seen;
    }

    private static List<int[]> windows(List<GridPoint> sections) {
        List<int[]> w = new ArrayList<int[]>();
        // A section's window opens 3437 ms before its gridX, must show until its gridY, and may
        // stay up to 500 ms longer.
        for(GridPoint s : sections) w.add(new int[] {s.gridX - 3437, s.gridY, s.gridY + 500});
        return w;
    }

    @Test
    public void sceneryShowsEachSectionAheadAndHidesItAfter() {
        GameActivity g = playing(60000);
        RideTrack track = get(g, "trackBuilder");
        List<int[]> rings = new ArrayList<int[]>();
        for(Marker m : track.getMarkers()) {
            // Ring windows open 3437 ms before the marker and must stay shown until 500 ms after
            // it ends, so end and last are equal.
            int end = m.startTime + m.length + 500;
            rings.add(new int[] {m.startTime - 3437, end, end});
        }
        List<int[]> blocks = windows(track.getRangesType0());
        List<int[]> planes = windows(track.getRangesType1());
        List<int[]> stars = windows(track.getRangesType2());
        Object3D[] ringSprites = get(get(g, "flowEffect"), "sprites");
        Object3D[] blockModels = models(get(g, "beatEffect"), "leftSlots");
        Object3D[] starModels = models(get(g, "sparkEffect"), "leftSlots");
        Object wave = get(g, "waveEffect");
        Object3D[] planeModels = models(wave, "slots");
        // The planes' shader is kept so its brightness uniform can be checked after the song ends.
        GLSLShader brightness = planeModels[0].getShader();
        int[] seen = new int[4];
        while(Start.dialog(g, "final_score") == null) {
            step(g, 100);
            int t = time(g);
            seen[0] = check("rings", anyShown(ringSprites), t, rings, seen[0]);
            seen[1] = check("blocks", anyShown(blockModels), t, blocks, seen[1]);
            seen[2] = check("stars", anyShown(starModels), t, stars, seen[2]);
            seen[3] = check("planes", anyShown(planeModels), t, planes, seen[3]);
            for(RingSpec plane : (RingSpec[])get(wave, "slots")) {
                if(plane.model.getVisibility()) {
                    // A visible plane lies at most 600 ms in the past, and its z is minus its time
                    // times 0.032.
                    assertTrue(plane.time >= t - 600);
                    assertEquals(-plane.time * 0.032f, plane.model.getTranslation().z, 1e-3f);
                }
            }
        }
        // Each kind of scenery must have been shown in more than 10 frames, so the window checks
        // could not pass with it never shown.
        for(int n : seen) assertTrue(n > 10);
        assertTrue((float)brightness.uniforms.get("brightness") >= 0.5f);
    }
}
