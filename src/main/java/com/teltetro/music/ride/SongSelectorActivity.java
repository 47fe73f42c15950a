/*
 * Activity that lists songs through a SongListAdapter and filters them as the user types. It plays
 * a song as a preview when the adapter reports a selection, and returns the chosen song's path,
 * author and title as intent extras. A single MediaPlayer field is shared by the preview and
 * stopPlayback, and each new selection and each onPause call stopPlayback first. The filter text
 * and selected song are saved in onSaveInstanceState and restored in onCreate, which then runs the
 * filter again. Cancel returns RESULT_CANCELED with the launching intent and no added extras.
 */
package com.teltetro.music.ride;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class SongSelectorActivity extends Activity implements SongListAdapter.SongListener {
    private SongListAdapter adapter;
    /**
     * Null whenever nothing is playing or after stopPlayback, so every use checks for null or runs
     * inside a try.
     */
    private MediaPlayer player;

    /**
     * Stops the player when it is playing and releases it; an exception clears the reference
     * instead.
     */
    private void stopPlayback(){
        try
        {
            if(player != null) {
                if(player.isPlaying()) player.stop();
                player.release();
                player = null;
            }
        }catch(Exception ex)
        {
            player = null;
        }
    }
    @Override
    public void onSongSelected(String fileName) {
        // Any previous preview is stopped and released first, so switching songs does not leave
        // the old player holding resources.
        stopPlayback();
        try
        {
            Uri uri = Uri.fromFile(new File(fileName));
            // MediaPlayer.create returns null when the file cannot be prepared; start() then
            // throws, the catch below swallows it, and player stays null with nothing playing.
            player = MediaPlayer.create(this, uri);
            player.start();
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_selector_activity);

        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/ardestine.ttf");
        TextView tv = (TextView)findViewById(R.id.tvSelectSongTitle);
        tv.setTypeface(tf);

        // The activity registers itself as the listener, so a tap in the list reaches
        // onSongSelected and starts a preview.
        adapter = new SongListAdapter(this);
        adapter.setSongListener(this);
        ListView lv = (ListView) findViewById(R.id.lvSongs);
        lv.setAdapter(adapter);
        EditText filter = (EditText)findViewById(R.id.edFilter);
        filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs the adapter's filter again with the whole current text, not
                // just the changed characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button btn = (Button)findViewById(R.id.btnOk);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection, OK does nothing and the activity stays open.
                if(adapter.getSelectedSong() == null) return;
                // The result reuses the intent that started the activity, so any extras it already
                // carried go back along with the three added here.
                Intent intent = getIntent();
                // The selected-song array is read as path at index 0, author at 1 and title at 2,
                // the same order used when saving and restoring state.
                String info[] = adapter.getSelectedSong();
                intent.putExtra("SELECTED_FILE_PATH", info[0]);
                intent.putExtra("SELECTED_AUTHOR", info[1]);
                intent.putExtra("SELECTED_TITLE", info[2]);

                setResult(RESULT_OK, intent);
                SongSelectorActivity.this.finish();
            }
        });

        btn = (Button)findViewById(R.id.btnCancel);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();

                setResult(RESULT_CANCELED, intent);
                SongSelectorActivity.this.finish();
            }
        });
        if(savedInstanceState != null)
        {
            // onSaveInstanceState below always writes this key, with empty strings when nothing
            // was selected, so after a restore the adapter receives a three-element array in
            // either case.
            if(savedInstanceState.containsKey("SelectedSong"))
            {
                String info[] = new String[3];
                info[0] = savedInstanceState.getString("SelectedSong");
                info[1] = savedInstanceState.getString("SelectedAuthor");
                info[2] = savedInstanceState.getString("SelectedTitle");

                adapter.setSelectedSong(info);
            }
            String filterText = savedInstanceState.getString("FilterText");
            // setText also notifies the TextWatcher above, which runs the filter with this text.
            filter.setText(filterText);

            adapter.getFilter().filter(filterText);
        }
        else
        {
            // On a fresh start the filter still runs, with empty text, so the initial list goes
            // through the same path as typed filters.
            adapter.getFilter().filter("");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    @Override
    protected void onPause() {
        // Playback stops before the activity leaves the foreground, because onPause runs whenever
        // another screen covers this one.
        stopPlayback();
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Empty strings stand in when no song is selected, so all three keys are always written.
        String song="", author = "", title = "";
        if(adapter.getSelectedSong() != null)
        {
            String info[] = adapter.getSelectedSong();
            song = info[0];
            author = info[1];
            title = info[2];
        }
        savedInstanceState.putString("SelectedSong", song);
        savedInstanceState.putString("SelectedAuthor", author);
        savedInstanceState.putString("SelectedTitle", title);

        EditText filter = (EditText)findViewById(R.id.edFilter);
        // The filter text is read from the view itself, so it matches what is on screen.
        String text = filter.getText().toString();
        savedInstanceState.putString("FilterText", text);
    }
}
