package com.teltetro.music.ride;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives GameActivity as the start does (Start.frame); shared by the tests. */
class Play {
    static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * GameActivity on the song, as MainActivity leaves it, with the music lasting lengthMs and the
     * given settings switched on; the first-run instructions count as shown.
     */
    static ActivityController<GameActivity> launch(String song, int lengthMs, int... settingsOn) {
        SharedPreferences.Editor e = prefs().edit().putString(key(R.string.SELECTED_SONG_PREFS), song)
                .putBoolean(key(R.string.INSTRUCTION_WAS_SHOWN_PREFS), true);
        for(int id : settingsOn) e.putBoolean(key(id), true);
        e.commit();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        c.get().onSurfaceChanged(null, 800, 480);
        return c;
    }

    /** A built-in song played up to the music's start (state 3). */
    static GameActivity playing(int lengthMs, int... settingsOn) {
        GameActivity g = launch("0", lengthMs, settingsOn).get();
        until(g, () -> Start.state(g) == 3);
        return g;
    }

    static void until(GameActivity g, BooleanSupplier done) {
        for(int i = 0; i < 20000 && !done.getAsBoolean(); i++) Start.frame(g);
    }

    /** One frame after ms of the clock. */
    static void step(GameActivity g, int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        g.onDrawFrame(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T get(Object o, String field) {
        return ReflectionHelpers.getField(o, field);
    }

    static int time(GameActivity g) {
        return ((ScoreCounter)get(g, "scoreCounter")).time;
    }
}
