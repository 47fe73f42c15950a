/*
 * Builds the launcher screen from GameConfig's song titles and track textures, and keeps every
 * choice in the private shared preferences. The list, the own-song result and play meet in one
 * preference key, so GameActivity only has to read what was last saved. Both the built-in and the
 * own-song path end in play, which stores the song and then starts GameActivity.
 */
package com.teltetro.music.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

/**
 * The launcher: a built-in song from the list, a track theme from the gallery, or an own song
 * through SongSelectorActivity. A chosen song is saved where GameActivity reads it, then played.
 * The settings dialog writes the settings that GameActivity.loadPreferences reads, with its defaults.
 */
public class MainActivity extends Activity {
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each preference read and write in this class goes through this one store, looked up by
        // the name in the string resources.
        pref = getSharedPreferences(getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);

        LevelListAdapter levels = new LevelListAdapter(this);
        for(String title : GameConfig.songTitles) levels.addItem(title);
        // The highest index of the title table is passed, so every built-in song can be chosen.
        levels.setMaxUnlocked(GameConfig.songTitles.length - 1);
        levels.setItemSelectListener(new LevelListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(LevelListAdapter listAdapter, int index) {
                // A built-in song is saved as its list index in decimal text, while an own song is
                // saved as a file path; one key holds either form.
                play(Integer.toString(index));
            }
        });
        ((ListView)findViewById(R.id.lvLevels)).setAdapter(levels);

        ImageAdapter themes = new ImageAdapter(this);
        for(String path : GameConfig.trackTextures) themes.addImage(path);
        Gallery gallery = (Gallery)findViewById(R.id.galleryThemes);
        gallery.setAdapter(themes);
        // Restores the last theme, or the first one when none was saved; the listener below saves
        // each later change at once.
        gallery.setSelection(pref.getInt(getString(R.string.SELECTED_THEME_PREFS), 0));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pref.edit().putInt(getString(R.string.SELECTED_THEME_PREFS), position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btnOwnSong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onActivityResult, which does not check this
                // request code.
                startActivityForResult(new Intent(MainActivity.this, SongSelectorActivity.class), 1);
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated anew on every click, so each control shows the values stored at that
                // moment.
                View settings = getLayoutInflater().inflate(R.layout.settings_dialog, null);
                checkBox(settings, R.id.cbVibrations, R.string.ENABLE_VIBRATIONS_PREFS, true);
                checkBox(settings, R.id.cbAccelerometer, R.string.ENABLE_ACCELEROMETER_PREFS, true);
                checkBox(settings, R.id.cbBloom, R.string.ENABLE_BLOOM_PREFS, false);
                checkBox(settings, R.id.cbJumpyMode, R.string.JUMPY_MODE_PREFS, false);
                seekBar(settings, R.id.sbAccelSensitivity, R.string.ACCEL_SENSITIVITY_PREFS,
                        GameConfig.accelSensitivities.length, 3);
                seekBar(settings, R.id.sbBeatSensitivity, R.string.BEAT_DETECTION_SENSITIVITY_PREFS,
                        GameConfig.beatSensitivities.length, 1);
                seekBar(settings, R.id.sbInfluenceHeight, R.string.MUSIC_INFLUENCE_HEIGHT_PREFS,
                        GameConfig.influenceHeights.length, 2);
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.settings).setView(settings)
                        .setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    /**
     * Shows the stored setting, or byDefault, and stores each change under the same key.
     */
    private void checkBox(View settings, int id, final int key, boolean byDefault) {
        CheckBox box = (CheckBox)settings.findViewById(id);
        box.setChecked(pref.getBoolean(getString(key), byDefault));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean(getString(key), isChecked).commit();
            }
        });
    }

    /**
     * The stored setting is an index into a GameConfig table of the given length.
     */
    private void seekBar(View settings, int id, final int key, int length, int byDefault) {
        SeekBar bar = (SeekBar)settings.findViewById(id);
        // Progress then runs from 0 to length - 1, so each position is an index of the table; for
        // example, a table of 5 gives positions 0 to 4.
        bar.setMax(length - 1);
        bar.setProgress(pref.getInt(getString(key), byDefault));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // commit writes synchronously, so a game started straight after the dialog reads
                // the new value.
                pref.edit().putInt(getString(key), progress).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is taken to carry the chosen path; a cancelled pick leaves the saved
        // song unchanged.
        if(resultCode == RESULT_OK) play(data.getStringExtra("SELECTED_FILE_PATH"));
    }

    private void play(String song) {
        // commit finishes before startActivity, so the song is already stored when GameActivity
        // reads it.
        pref.edit().putString(getString(R.string.SELECTED_SONG_PREFS), song).commit();
        startActivity(new Intent(this, GameActivity.class));
    }
}
