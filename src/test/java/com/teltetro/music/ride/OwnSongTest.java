/*
 * Tests of playing a song from a file. A synthetic 6 s WAV is written with short noise bursts at
 * known times, and GameActivity is launched on it. The tests check that analysis turns each burst
 * into notes just before it, and that a replay reuses the saved analysis when the player answers
 * No. They also check that a missing or damaged analysis file, an undecodable file and a file
 * without beats all end in the decode error, and that a song whose notes all come early still
 * plays to its end.
 */
package com.teltetro.music.ride;

import static com.teltetro.music.ride.Play.*;
import static org.junit.Assert.*;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class OwnSongTest {
    /**
     * Burst start times in ms, 500 to 800 ms apart, all well inside the 6 s file.
     */
    private static final int[] BEATS = {1000, 1500, 2000, 2500, 3200, 4000, 4600};

    /** 6 s of silence at 44.1 kHz, 16-bit mono, with a 2 ms noise burst at each beat. */
    private static File beatsWav(String name, int... beats) throws IOException {
        int rate = 44100, n = rate * 6;
        short[] samples = new short[n];
        // A fixed seed makes the bursts identical in every run.
        Random noise = new Random(1);
        for(int beat : beats) {
            // 88 samples at 44100 Hz is about 2 ms, starting at beat * rate / 1000 (beat 1000
            // starts at sample 44100). Values lie in -20000..19999 and so fit a short. A beat
            // later than about 5998 ms would index past the array.
            for(int i = 0; i < 88; i++) samples[beat * rate / 1000 + i] = (short)(noise.nextInt(40000) - 20000);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // WAV fields are little-endian while DataOutputStream writes big-endian, so every int and
        // short is byte-reversed. The RIFF size is the 36 remaining header bytes plus 2 * n data
        // bytes.
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + 2 * n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Two 16-bit header fields are packed in one int: format 1 (PCM) and one channel, matching
        // the mono samples.
        out.writeInt(Integer.reverseBytes(0x00010001));
        out.writeInt(Integer.reverseBytes(rate));
        // Byte rate is 2 * rate because each mono frame is two bytes; the next int packs block
        // align 2 and 16 bits per sample.
        out.writeInt(Integer.reverseBytes(2 * rate));
        out.writeInt(Integer.reverseBytes(0x00100002));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(2 * n));
        for(short s : samples) out.writeShort(Short.reverseBytes(s));
        out.close();
        return f;
    }

    @Test
    public void ownSongIsAnalysedIntoNotesAtItsBeatsAndAskedAboutWhenPlayedAgain() throws IOException {
        String path = beatsWav("beats.wav", BEATS).getPath();
        GameActivity g = launch(path, 6000).get();
        ProgressBar bar = get(g, "progressBar");
        assertEquals(0, bar.getProgress());
        // The bar starts at 0 and is full once state 4 is reached, so analysis has run to
        // completion.
        until(g, () -> Start.state(g) == 4);
        assertEquals(100, bar.getProgress());
        ArrayList<Integer> times = get(g, "noteTimes");
        // Each burst yields three notes at one time, giving 21 times but only 7 distinct values.
        assertEquals(3 * BEATS.length, times.size());
        TreeSet<Integer> distinct = new TreeSet<Integer>(times);
        assertEquals(BEATS.length, distinct.size());
        int i = 0;
        for(int t : distinct) {
            // The TreeSet sorts the distinct times, so the i-th one pairs with the i-th burst.
            // Each must fall at or up to 23 ms before the burst start.
            assertTrue(t <= BEATS[i] && t > BEATS[i] - 24);
            i++;
        }
        assertEquals(6000, (int)get(g, "songLength"));

        GameActivity again = playAgainWithoutAnalysis(path);
        // The replay waits only for state 3, yet has identical note times, so they come from the
        // saved analysis rather than a new run.
        until(again, () -> Start.state(again) == 3);
        assertEquals(times, get(again, "noteTimes"));

        // The analysis is kept as a .bit file with a .pwr file beside it. Removing the .pwr file,
        // or replacing the .bit file with six junk bytes, must each end in the decode error.
        String bits = get(again, "analysisFile");
        File energies = new File(bits.replace(".bit", ".pwr"));
        byte[] saved = Files.readAllBytes(energies.toPath());
        energies.delete();
        decodeErrorEndsTheGame(playAgainWithoutAnalysis(path));
        Files.write(energies.toPath(), saved);
        Files.write(new File(bits).toPath(), new byte[] {7, 0, 0, 0, 1, 2});
        decodeErrorEndsTheGame(playAgainWithoutAnalysis(path));
    }

    /** The song played again, answering No when asked whether to analyse it again. */
    private static GameActivity playAgainWithoutAnalysis(String path) {
        GameActivity g = launch(path, 6000).get();
        // The question dialog is added during frames; idle() lets it create its view before No is
        // clicked.
        until(g, () -> Start.dialog(g, "question") != null);
        idle();
        Start.dialog(g, "question").getView().findViewById(R.id.btnNo).performClick();
        return g;
    }

    private static void decodeErrorEndsTheGame(GameActivity g) {
        // Frames run until an "Error" dialog appears. Its message must be the decode error, and
        // its OK must finish the activity.
        until(g, () -> Start.dialog(g, "Error") != null);
        idle();
        ErrorMessageDlg error = (ErrorMessageDlg)Start.dialog(g, "Error");
        assertEquals(g.getString(R.string.error_decode), error.getMessage());
        error.getView().findViewById(R.id.btnOk).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void songWithNotesOnlyInItsFirstHalfSecondPlaysToItsEnd() throws IOException {
        // Only two bursts, at 200 and 400 ms, yet the game runs until the final score dialog with
        // its clock at 5900 ms or more of the 6000 ms song.
        GameActivity g = launch(beatsWav("early.wav", 200, 400).getPath(), 6000).get();
        until(g, () -> Start.dialog(g, "final_score") != null);
        assertTrue(time(g) >= 5900);
    }

    @Test
    public void undecodableFileOrSongWithoutBeatsShowsTheErrorWhoseOkEndsTheGame() throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not_a_song.mp3");
        // Text bytes in a file named .mp3 cannot be decoded, and a WAV of silence has no beats;
        // both lead to the same decode error.
        new FileOutputStream(f).write("no sound here".getBytes());
        decodeErrorEndsTheGame(launch(f.getPath(), 6000).get());
        decodeErrorEndsTheGame(launch(beatsWav("silent.wav").getPath(), 6000).get());
    }
}
