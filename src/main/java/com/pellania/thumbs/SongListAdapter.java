/*
 * Binds the song list to rows. The owner fills and edits songs in place and sets clickListener;
 * the adapter only reads both. Each holder gets its two click handlers once, when it is created.
 * At click time they ask the holder for its current adapter position and pass it on, so a row that
 * has moved reports where it is now.
 */
package com.pellania.thumbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.SongItem;

import java.util.ArrayList;

/**
 * The song list: one row per song with its title and artist; a tap on the row chooses the song,
 * the row's button previews it.
 */
public final class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    /**
     * Both callbacks receive the adapter position of the tapped row.
     */
    public interface SongClickListener {
        void onPreview(int position);
        void onSelect(int position);
    }

    /** The fragment's own list, changed in place by it. */
    public ArrayList<SongItem> songs = new ArrayList<>();
    /**
     * Null until the owner sets it, and taps are ignored while it is null.
     */
    public SongClickListener clickListener = null;
    private final MainActivity activity;

    public SongListAdapter(MainActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
    }

    /**
     * Looks up the row's views once, so binding only sets text.
     */
    static final class SongHolder extends RecyclerView.ViewHolder {
        final TextView title, artist;
        final View preview;

        SongHolder(View row) {
            super(row);
            title = row.findViewById(R.id.song_title);
            artist = row.findViewById(R.id.song_artist);
            preview = row.findViewById(R.id.song_preview);
        }
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(activity).inflate(R.layout.song_item, parent, false);
        final SongHolder holder = new SongHolder(row);
        // The listener is read at click time, so it can be set or replaced after rows exist.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while the list is changing, and that
                // value is passed on as it is.
                if (clickListener != null) clickListener.onSelect(holder.getAdapterPosition());
            }
        });
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onPreview(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        // Only the title and artist are shown; the other SongItem fields stay unused here.
        SongItem song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }
}
