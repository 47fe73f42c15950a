package com.teltetro.music.ride;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: runs the program under Robolectric as Android would. It launches MainActivity, picks
 * the song given on the command line (an index of a built-in song, or the path of a sound file,
 * which it puts into the media store and chooses through SongSelectorActivity) and plays
 * GameActivity to its end, doing the host's parts that Robolectric leaves out: the GL thread
 * (onSurfaceChanged once, then onDrawFrame every 20 ms of the clock) and the media player's length.
 * An error dialog (a song that can't be decoded) is printed and its OK pressed, which ends the game.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("song", args.length > 0 ? args[0] : "0");
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Start.class)));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws IOException {
        String song = System.getProperty("song");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        if(song.length() < 3) {
            ListView levels = main.findViewById(R.id.lvLevels);
            shadowOf(levels).populateItems();
            levels.getChildAt(Integer.parseInt(song)).performClick();
        } else {
            File file = new File(song);
            File stored = new File(mediaStore(file.getName(), "", file.getName()));
            stored.getParentFile().mkdirs();
            Files.copy(file.toPath(), stored.toPath());
            main.findViewById(R.id.btnOwnSong).performClick();
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            SongSelectorActivity selector = Robolectric.buildActivity(SongSelectorActivity.class, request).setup().get();
            ListView list = selector.findViewById(R.id.lvSongs);
            shadowOf(list).populateItems();
            list.getChildAt(0).performClick();
            selector.findViewById(R.id.btnOk).performClick();
            ShadowActivity s = shadowOf(selector);
            shadowOf(main).receiveResult(request, s.getResultCode(), s.getResultIntent());
        }
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        game.onSurfaceChanged(null, 800, 480);
        int second = -1;
        while(!game.isFinishing() && dialog(game, "final_score") == null) {
            frame(game);
            if(dialog(game, "Error") != null) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Error: " + ((ErrorMessageDlg)dialog(game, "Error")).getMessage());
                dialog(game, "Error").getView().findViewById(R.id.btnOk).performClick();
            }
            int time = ((ScoreCounter)ReflectionHelpers.getField(game, "scoreCounter")).time;
            if(time / 1000 != second) {
                second = time / 1000;
                System.out.println(status(game));
            }
        }
        if(dialog(game, "final_score") != null) {
            TextView is = dialog(game, "final_score").getView().findViewById(R.id.tvYourScoreIs);
            TextView score = dialog(game, "final_score").getView().findViewById(R.id.tvYourScore);
            System.out.println(is.getText() + " " + score.getText());
        }
    }

    /**
     * Adds a song to the device's media store; returns the path that the store gives its file.
     */
    public static String mediaStore(String fileName, String artist, String title) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        song.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = store.query(store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song),
                new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    /**
     * One turn of the GL thread: the clock moves 20 ms, posted work runs, and a frame is drawn.
     * While the song loads, a worker thread may be busy, so real time passes too.
     */
    public static void frame(GameActivity game) {
        if(state(game) == 1) {
            try {
                Thread.sleep(5);
            } catch(InterruptedException e) {}
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        game.onDrawFrame(null);
    }

    public static int state(GameActivity game) {
        return ReflectionHelpers.getField(game, "gameState");
    }

    public static DialogFragment dialog(GameActivity game, String tag) {
        return (DialogFragment)game.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The game's state, the play time, the score shown and the ship's position. */
    public static String status(GameActivity game) {
        ScoreCounter score = ReflectionHelpers.getField(game, "scoreCounter");
        Character ship = ReflectionHelpers.getField(game, "character");
        String where = ship == null ? "-" : String.format("(%.2f, %.2f, %.2f)",
                ship.getPosition().x, ship.getPosition().y, ship.getPosition().z);
        return String.format("state %d  time %d ms  score %d  ship %s", state(game), score.time,
                score.time / 100 + score.score, where);
    }
}
