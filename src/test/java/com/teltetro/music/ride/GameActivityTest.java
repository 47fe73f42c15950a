/*
 * Robolectric tests that drive GameActivity with the Play helpers and read its private fields by
 * name. Start.state and Start.dialog are used to read the game's state and its dialogs. The
 * assertions expect state 1 while loading, then 4, then 3 while the song plays, and 2 while
 * paused. Dialog tags used here are "final_score", "pause_dlg" and "Error".
 */
package com.teltetro.music.ride;

import static com.teltetro.music.ride.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void builtInSongPlaysFromLoadingScreenToItsEnd() {
        ActivityController<GameActivity> c = launch("0", 60000);
        // With the instruction flag cleared, the loading picture is expected to change to the
        // instruction picture after the first 20 ms step, and the flag is expected to be set once
        // the song has ended.
        prefs().edit().putBoolean(key(R.string.INSTRUCTION_WAS_SHOWN_PREFS), false).commit();
        GameActivity g = c.get();
        ImageView loading = get(g, "loadingImage");
        assertEquals(R.drawable.loading_scrn, shadowOf(loading.getDrawable()).getCreatedFromResId());
        step(g, 20);
        assertEquals(R.drawable.instrukcja, shadowOf(loading.getDrawable()).getCreatedFromResId());
        // After 20 + 3900 = 3920 ms the game is still loading; 200 ms more, at 4120 ms, it has
        // moved on to state 4.
        for(int t = 0; t < 3900; t += 100) step(g, 100);
        assertEquals(1, Start.state(g));
        step(g, 200);
        assertEquals(4, Start.state(g));
        until(g, () -> Start.state(g) == 3);
        assertNull(loading.getParent());
        World world = get(g, "world");
        assertEquals(100, world.getAmbientLight()[0]);
        assertTrue(((MediaPlayer)get(g, "player")).isPlaying());
        // The camera targets the ship's live position vector itself, not a copy, so it follows
        // each move of the ship.
        assertSame(((Character)get(g, "character")).getPosition(), get(get(g, "gameCamera"), "target"));
        // Snapshot of how many notes are placed at the start, so the check after 8000 ms shows
        // that notes keep being added while playing.
        int notesPlaced = get(g, "noteIndex");
        for(int t = 0; t < 8000; t += 100) step(g, 100);
        assertTrue((int)get(g, "nextSegment") > 8);
        assertTrue((int)get(g, "noteIndex") > notesPlaced);
        until(g, () -> Start.dialog(g, "final_score") != null);
        assertTrue(time(g) > 40000);
        assertTrue(prefs().getBoolean(key(R.string.INSTRUCTION_WAS_SHOWN_PREFS), false));
    }

    /**
     * Looks the id up in the dialog's view; used for text views as well as buttons.
     */
    private static <T extends View> T button(DialogFragment d, int id) {
        return d.getView().findViewById(id);
    }

    @Test
    public void songEndShowsTheFinalScoreAndYesPlaysItAgainWhileNoEnds() {
        ActivityController<GameActivity> c = launch("0", 6000);
        GameActivity g = c.get();
        until(g, () -> Start.dialog(g, "final_score") != null);
        idle();
        ScoreCounter score = get(g, "scoreCounter");
        TextView shown = button(Start.dialog(g, "final_score"), R.id.tvYourScore);
        // The score shown is time / 100 + score; for example, 6000 ms and 30 points show 90.
        assertEquals(Integer.toString(score.time / 100 + score.score), shown.getText().toString());
        assertTrue(score.time >= 5900);
        button(Start.dialog(g, "final_score"), R.id.btnYes).performClick();
        idle();
        // Yes recreates the activity, so the controller now returns a new instance while the old
        // one is destroyed with its progress dialog closed.
        GameActivity again = c.get();
        assertNotSame(g, again);
        assertTrue(g.isDestroyed());
        assertFalse(((ProgressDialog)get(g, "progressDialog")).isShowing());
        assertEquals(1, Start.state(again));
        assertNotNull(((ImageView)get(again, "loadingImage")).getParent());
        // The new activity is expected to draw nothing until it gets a surface.
        again.onSurfaceChanged(null, 800, 480);
        until(again, () -> Start.dialog(again, "final_score") != null);
        idle();
        button(Start.dialog(again, "final_score"), R.id.btnNo).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aNewSurfaceKeepsTheSongPlaying() {
        GameActivity g = playing(60000);
        MediaPlayer player = get(g, "player");
        int before = time(g);
        g.onSurfaceChanged(null, 800, 480);
        // Fifty 20 ms steps are 1000 ms, so play time must grow by more than 900 ms for the song
        // to count as still running.
        for(int i = 0; i < 50; i++) step(g, 20);
        assertNull(Start.dialog(g, "Error"));
        assertSame(player, get(g, "player"));
        assertTrue(player.isPlaying());
        assertTrue(time(g) > before + 900);
    }

    @Test
    public void backKeyPausesWithTheDialogWhichResumesOrQuits() {
        GameActivity g = playing(60000);
        MediaPlayer player = get(g, "player");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The back key is expected to be consumed, returning true, and to pause the game.
        assertTrue(g.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals(2, Start.state(g));
        assertFalse(player.isPlaying());
        button(Start.dialog(g, "pause_dlg"), R.id.btnResume).performClick();
        idle();
        assertEquals(3, Start.state(g));
        assertTrue(player.isPlaying());
        assertNull(Start.dialog(g, "pause_dlg"));
        g.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        button(Start.dialog(g, "pause_dlg"), R.id.btnQuit).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void bloomRendersEachFrameThroughBothBlurWorlds() {
        GameActivity g = playing(60000, R.string.ENABLE_BLOOM_PREFS);
        World blur1 = get(g, "blurWorld1"), blur2 = get(g, "blurWorld2");
        assertNotNull(TextureManager.getInstance().getTexture("renderTexture2"));
        int drawn1 = blur1.getDrawCount(), drawn2 = blur2.getDrawCount();
        step(g, 20);
        step(g, 20);
        // Each of the two frames draws each blur world exactly once.
        assertEquals(drawn1 + 2, blur1.getDrawCount());
        assertEquals(drawn2 + 2, blur2.getDrawCount());
        GLSLShader blur = get(g, "blurShader");
        assertEquals(1, blur.uniforms.get("Orientation"));
        assertEquals(5, blur.uniforms.get("BlurAmount"));
    }

    private static void tilt(float y, float z) {
        SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for(Sensor s : new Sensor[] {sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)}) {
            // The accelerometer gets the tilt and the magnetic sensor a fixed reading, so each
            // event pair yields an orientation from both.
            float[] values = s.getType() == Sensor.TYPE_ACCELEROMETER
                    ? new float[] {0, y, z} : new float[] {0, 30, -30};
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(s).setValues(values).build());
        }
    }

    @Test
    public void tiltingTheDeviceSteersTheShipWithinItsLimits() {
        SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the game starts, so the game can find them when it
        // sets up.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        GameActivity g = playing(60000);
        Character ship = get(g, "character");
        tilt(5, 8.4f);
        step(g, 20);
        // Only the direction matters here; its sign depends on the orientation maths, so the test
        // records it instead of assuming one.
        float side = Math.signum(ship.getX());
        assertTrue(side != 0);
        for(int i = 0; i < 100; i++) step(g, 20);
        // After 100 more frames the ship is held at the limit of 2.5, Character's MAX_X, on that
        // side.
        assertEquals(2.5f * side, ship.getX(), 0);
        tilt(-5, 8.4f);
        for(int i = 0; i < 100; i++) step(g, 20);
        assertEquals(-2.5f * side, ship.getX(), 0);
    }

    @Test
    public void slowFramesCutTheFireworksDown() {
        GameActivity g = playing(60000);
        ParticleEmitter fireworks = get(g, "fireworks");
        // 250 frames of 20 ms keep the full count of 100; 11 slow frames of 100 ms halve it to 50,
        // and 30 more disable the emitter.
        for(int i = 0; i < 250; i++) step(g, 20);
        assertEquals(100, fireworks.getCount());
        for(int i = 0; i < 11; i++) step(g, 100);
        assertEquals(50, fireworks.getCount());
        for(int i = 0; i < 30; i++) step(g, 100);
        assertFalse(fireworks.isEnabled());
    }
}
