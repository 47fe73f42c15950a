/*
 * Robolectric tests of the menu screens and their dialogs. They check that the main screen's level
 * list, theme gallery and own-song button write the chosen song and theme to preferences and start
 * GameActivity. They check that the settings dialog shows its defaults, saves changes, and that
 * GameActivity reads them back. They also cover the song selector's filter, preview and result,
 * locked rows in LevelListAdapter, and the rate, score-filter and error dialogs calling their
 * listeners. Small helpers read list rows, check boxes and seek bars, and the Play helpers handle
 * preferences, the main looper and reflective field reads.
 */
package com.teltetro.music.ride;

import static com.teltetro.music.ride.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The list is populated again on every lookup, so the returned child matches the adapter's
     * current rows after earlier clicks.
     */
    private static View row(ListView list, int i) {
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /**
     * A row counts as marked only when its check image is VISIBLE, so INVISIBLE and GONE both read
     * as unmarked.
     */
    private static boolean marked(View row) {
        return row.findViewById(R.id.imgChecked).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherSavesTheChosenSongOrThemeAndStartsTheGame() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(main);
        // The built-in song is stored as its row index in string form ("4"). The same key later
        // holds a file path, so both kinds of value share one preference.
        row((ListView)main.findViewById(R.id.lvLevels), 4).performClick();
        assertEquals("4", prefs().getString(key(R.string.SELECTED_SONG_PREFS), ""));
        assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        ((Gallery)main.findViewById(R.id.galleryThemes)).setSelection(3);
        // Draining the main looper lets the gallery's selection handling run before the stored
        // theme index is read.
        idle();
        assertEquals(3, prefs().getInt(key(R.string.SELECTED_THEME_PREFS), 0));

        main.findViewById(R.id.btnOwnSong).performClick();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SongSelectorActivity.class.getName(), request.getComponent().getClassName());
        // Clearing the recorded starts means the following assertNull sees only what the cancelled
        // result started, not the earlier game launch.
        shadow.clearNextStartedActivities();
        // A cancelled result must neither start the game nor overwrite the stored song, which
        // stays "4".
        shadow.receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadow.getNextStartedActivity());
        assertEquals("4", prefs().getString(key(R.string.SELECTED_SONG_PREFS), ""));
        // An OK result replaces the stored song with the path from SELECTED_FILE_PATH and starts
        // GameActivity.
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SELECTED_FILE_PATH", "/music/own.ogg"));
        assertEquals("/music/own.ogg", prefs().getString(key(R.string.SELECTED_SONG_PREFS), ""));
        assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The click opens a fresh dialog each time, and the latest dialog recorded by the shadow is
     * the one it just opened.
     */
    private static AlertDialog openSettings(MainActivity main) {
        main.findViewById(R.id.btnSettings).performClick();
        return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The order of the ids fixes the order of the returned flags: vibrations, accelerometer,
     * bloom, jumpy mode.
     */
    private static boolean[] checked(AlertDialog settings) {
        int[] ids = {R.id.cbVibrations, R.id.cbAccelerometer, R.id.cbBloom, R.id.cbJumpyMode};
        boolean[] on = new boolean[ids.length];
        for(int i = 0; i < ids.length; i++) on[i] = ((CheckBox)settings.findViewById(ids[i])).isChecked();
        return on;
    }

    /**
     * Progress and maximum are interleaved per bar. For example, {3, 5, 1, 2, 2, 3} reads as tilt
     * 3 of 5, beat 1 of 2 and influence 2 of 3.
     */
    private static int[] levels(AlertDialog settings) {
        int[] ids = {R.id.sbAccelSensitivity, R.id.sbBeatSensitivity, R.id.sbInfluenceHeight};
        int[] at = new int[2 * ids.length];
        for(int i = 0; i < ids.length; i++) {
            at[2 * i] = ((SeekBar)settings.findViewById(ids[i])).getProgress();
            at[2 * i + 1] = ((SeekBar)settings.findViewById(ids[i])).getMax();
        }
        return at;
    }

    @Test
    public void settingsDialogShowsTheDefaultsAndWritesWhatTheGameThenReads() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlertDialog settings = openSettings(main);
        assertArrayEquals(new boolean[] {true, true, false, false}, checked(settings));
        assertArrayEquals(new int[] {3, 5, 1, 2, 2, 3}, levels(settings));
        // Each click toggles a box, so jumpy mode and bloom go from off to on.
        settings.findViewById(R.id.cbJumpyMode).performClick();
        settings.findViewById(R.id.cbBloom).performClick();
        SeekBar tilt = settings.findViewById(R.id.sbAccelSensitivity);
        // The listener is called directly with fromUser true, and the bar's own progress is never
        // set. The 5 seen after reopening can therefore only come from what this listener
        // received.
        shadowOf(tilt).getOnSeekBarChangeListener().onProgressChanged(tilt, 5, true);
        // The positive button saves and closes the dialog; idle() lets the dismissal run before
        // isShowing is checked.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(settings.isShowing());

        AlertDialog again = openSettings(main);
        assertNotSame(settings, again);
        // The reopened dialog is a new instance, so matching values prove they were read back from
        // storage and not kept in the old dialog.
        assertArrayEquals(new boolean[] {true, true, true, true}, checked(again));
        assertArrayEquals(new int[] {5, 5, 1, 2, 2, 3}, levels(again));

        row((ListView)main.findViewById(R.id.lvLevels), 0).performClick();
        // Every media source reports 60000 ms, so the shadow player can prepare the built-in song.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        GameActivity g = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        g.onSurfaceChanged(null, 800, 480);
        // Frames are driven until state 3, which Play treats as the music having started, by which
        // point the settings have been loaded.
        until(g, () -> Start.state(g) == 3);
        assertTrue((boolean)get(g, "jumpyMode"));
        // The bloom box surfaces as the static GameConfig.maskHookEnabled flag, unlike the other
        // settings, which are fields of the activity.
        assertTrue(GameConfig.maskHookEnabled);
        // Tilt level 5 indexes the accelSensitivities table directly.
        assertEquals(GameConfig.accelSensitivities[5], (float)get(g, "accelSensitivity"), 0);
        assertTrue(((List<?>)get(g, "hudElements")).contains(get(g, "jumpButton")));
    }

    @Test
    public void songSelectorListsFiltersPreviewsAndReturnsTheTappedSong() throws InterruptedException {
        // Three songs are registered; only the third one's returned path is kept, to check the
        // result extra at the end.
        Start.mediaStore("a.ogg", "Ann", "Blue Sky");
        Start.mediaStore("b.ogg", "Bob", "Red Sun");
        String night = Start.mediaStore("c.ogg", "Sky Band", "Night");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<SongSelectorActivity> c = Robolectric.buildActivity(SongSelectorActivity.class).setup();
        // After a recreate the list still holds all three songs.
        c.recreate();
        ListView list = c.get().findViewById(R.id.lvSongs);
        assertEquals(3, list.getAdapter().getCount());
        // OK with nothing tapped leaves the activity open.
        c.get().findViewById(R.id.btnOk).performClick();
        assertFalse(c.get().isFinishing());

        ((EditText)c.get().findViewById(R.id.edFilter)).setText("SKY");
        // The filtered count appears only after the filter's result reaches the main looper. The
        // loop sleeps and drains it, up to 200 tries of 5 ms. "SKY" should keep "Blue Sky" by
        // title and "Sky Band" by author and drop "Red Sun", so matching ignores case and covers
        // both fields.
        for(int i = 0; i < 200 && list.getAdapter().getCount() != 2; i++) {
            Thread.sleep(5);
            idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Rows read "author - title", and "Sky Band - Night" is second, after Ann's song.
        assertEquals("Sky Band - Night", ((TextView)row(list, 1).findViewById(R.id.itemText)).getText().toString());
        row(list, 1).performClick();
        // Tapping a row starts a preview on the activity's player and marks only that row.
        assertTrue(((MediaPlayer)get(c.get(), "player")).isPlaying());
        assertTrue(marked(row(list, 1)));
        assertFalse(marked(row(list, 0)));

        // The tapped song survives recreation, since OK afterwards still returns its path, author
        // and title.
        c.recreate();
        c.get().findViewById(R.id.btnOk).performClick();
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(night, result.getStringExtra("SELECTED_FILE_PATH"));
        assertEquals("Sky Band", result.getStringExtra("SELECTED_AUTHOR"));
        assertEquals("Night", result.getStringExtra("SELECTED_TITLE"));
    }

    @Test
    public void levelListIgnoresLockedRowsAndMarksTheSelectedOne() {
        Activity host = Robolectric.setupActivity(Activity.class);
        LevelListAdapter levels = new LevelListAdapter(host);
        for(String title : GameConfig.songTitles) levels.addItem(title);
        levels.setMaxUnlocked(2);
        List<Integer> picked = new ArrayList<Integer>();
        levels.setItemSelectListener((adapter, index) -> picked.add(index));
        ListView list = new ListView(host);
        list.setAdapter(levels);
        // With maxUnlocked 2, row 3 is locked: its click reaches no listener and does not mark it.
        // Row 2 is still clickable, so the limit is inclusive.
        row(list, 3).performClick();
        assertTrue(picked.isEmpty());
        assertFalse(marked(row(list, 3)));
        row(list, 1).performClick();
        row(list, 2).performClick();
        // Only clicks on unlocked rows reach the listener, in click order, and only the last
        // clicked row stays marked and selected.
        assertEquals(List.of(1, 2), picked);
        assertTrue(marked(row(list, 2)));
        assertFalse(marked(row(list, 1)));
        assertEquals(2, levels.getSelectedIndex());
    }

    /**
     * The return type is inferred from the caller's target, so a wrong type fails with a
     * ClassCastException at the use site.
     */
    private static <T extends View> T view(DialogFragment d, int id) {
        return d.getView().findViewById(id);
    }

    @Test
    public void dialogsReportTheirAnswersToTheirListeners() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        List<String> said = new ArrayList<String>();
        RatemeDialog rate = RatemeDialog.newInstance(new RatemeDialog.RateListener() {
            public void onYes(RatemeDialog d) { said.add("yes"); }
            public void onNo(RatemeDialog d) { said.add("no"); }
            public void onLater(RatemeDialog d) { said.add("later"); }
        }, host);
        // idle() commits the fragment transaction so the dialog's view exists before its buttons
        // are clicked.
        rate.show(host.getSupportFragmentManager(), "rate");
        idle();
        view(rate, R.id.btnYes).performClick();
        view(rate, R.id.btnNo).performClick();
        // Each of the three buttons adds its own word, so the final list shows that each button
        // reaches its own callback.
        view(rate, R.id.btnLater).performClick();

        ScoreFilterDialog filter = ScoreFilterDialog.newInstance(i -> said.add("filter " + i), host);
        filter.show(host.getSupportFragmentManager(), "filter");
        idle();
        // Choosing "your country" reports filter 3, and after idle() the fragment is gone, so the
        // choice also dismisses the dialog.
        view(filter, R.id.rbYourCountry).performClick();
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("filter"));

        ErrorMessageDlg error = ErrorMessageDlg.newInstance(d -> said.add("ok"), host);
        error.setMessage("Bad file");
        error.show(host.getSupportFragmentManager(), "error");
        idle();
        assertEquals("Bad file", ((TextView)view(error, R.id.tvErrorMessage)).getText().toString());
        view(error, R.id.btnOk).performClick();
        // The listed order matches the order of the clicks, showing that each dialog called its
        // listener exactly once per answer.
        assertEquals(List.of("yes", "no", "later", "filter 3", "ok"), said);
    }
}
