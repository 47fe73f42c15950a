package com.teltetro.music.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;

/**
 * The launcher: a built-in song from the list, a track theme from the gallery, or an own song
 * through SongSelectorActivity. A chosen song is saved where GameActivity reads it, then played.
 */
public class MainActivity extends Activity {
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences(getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);

        LevelListAdapter levels = new LevelListAdapter(this);
        for(String title : GameConfig.songTitles) levels.addItem(title);
        levels.setMaxUnlocked(GameConfig.songTitles.length - 1);
        levels.setItemSelectListener(new LevelListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(LevelListAdapter listAdapter, int index) {
                play(Integer.toString(index));
            }
        });
        ((ListView)findViewById(R.id.lvLevels)).setAdapter(levels);

        ImageAdapter themes = new ImageAdapter(this);
        for(String path : GameConfig.trackTextures) themes.addImage(path);
        Gallery gallery = (Gallery)findViewById(R.id.galleryThemes);
        gallery.setAdapter(themes);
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
                startActivityForResult(new Intent(MainActivity.this, SongSelectorActivity.class), 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) play(data.getStringExtra("SELECTED_FILE_PATH"));
    }

    private void play(String song) {
        pref.edit().putString(getString(R.string.SELECTED_SONG_PREFS), song).commit();
        startActivity(new Intent(this, GameActivity.class));
    }
}
