/*
 * Loads the song rows once, in the constructor, and keeps two lists: songs with every row and
 * shown with the rows on screen. getView shows shown and marks the row whose path equals the
 * selected one, and a tap updates the selection and the listener. The filter always searches songs
 * and swaps the result into shown, so each new text starts again from the full list.
 */
package com.teltetro.music.ride;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The device's music from the media store, each song as {path, artist, title}. A tap selects a row
 * and reports its path; the filter keeps songs whose artist or title holds the text.
 */
public class SongListAdapter extends BaseAdapter implements Filterable {

    public interface SongListener {
        void onSongSelected(String fileName);
    }

    private Context context;
    /**
     * Rows are {path, artist, title}, in the order of the columns asked for in the query.
     */
    private ArrayList<String[]> songs = new ArrayList<String[]>();
    /**
     * Starts as the same list object as songs and is replaced, never changed in place, by each
     * filter result.
     */
    private ArrayList<String[]> shown;
    private String[] selectedSong;
    private SongListener listener;

    public SongListAdapter(Context context) {
        this.context = context;
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE};
        // Only rows flagged as music are read, with no sort order given, so the rows keep the
        // order the store returns them in.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // A null cursor leaves both lists empty, and the list then shows no rows.
        if(c != null) {
            while(c.moveToNext()) {
                songs.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
            }
            c.close();
        }
        shown = songs;
    }

    public void setSongListener(SongListener listener) {
        this.listener = listener;
    }

    public String[] getSelectedSong() {
        return selectedSong;
    }

    /**
     * An empty path, as saved when nothing was selected, restores no selection.
     */
    public void setSelectedSong(String[] info) {
        // With no selection, getView hides every check mark.
        selectedSong = info[0] == null || info[0].isEmpty() ? null : info;
        notifyDataSetChanged();
    }

    public int getCount() {
        return shown.size();
    }

    public Object getItem(int position) {
        return shown.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the listener made for it here; the listener reads the row from the
        // view's tag, which getView resets on each reuse.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedSong = (String[])view.getTag();
                    notifyDataSetChanged();
                    if(listener != null) listener.onSongSelected(selectedSong[0]);
                }
            });
        }
        String[] song = shown.get(position);
        convertView.setTag(song);
        ((TextView)convertView.findViewById(R.id.itemText)).setText(song[1] + " - " + song[2]);
        // Rows are matched by path, so the mark follows a song through filtering and through a
        // selection restored from saved text.
        boolean selected = selectedSong != null && song[0].equals(selectedSong[0]);
        ((ImageView)convertView.findViewById(R.id.imgChecked))
                .setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * One filter, so that a newer text replaces a pending one.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty or null text keeps every song, since any string contains "".
            String text = constraint == null ? "" : constraint.toString().toLowerCase();
            ArrayList<String[]> kept = new ArrayList<String[]>();
            for(String[] song : songs) {
                // String.valueOf turns a missing artist or title into the text "null" instead of
                // failing.
                if(String.valueOf(song[1]).toLowerCase().contains(text)
                        || String.valueOf(song[2]).toLowerCase().contains(text)) {
                    kept.add(song);
                }
            }
            FilterResults results = new FilterResults();
            // Filter runs performFiltering on a worker thread; only this result object reaches
            // publishResults on the UI thread.
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Setting the field on the UI thread keeps getCount and getView reading the same list.
            shown = (ArrayList<String[]>)results.values;
            notifyDataSetChanged();
        }
    };

    public Filter getFilter() {
        return filter;
    }
}
