/*
 * Shows VideoItem rows from a plain list that setItems replaces wholesale: a title line, then a
 * line with size, duration and path. Selection lives in each VideoItem's selected flag. In this
 * class only clearSelection changes selectedCount, resetting it to 0. Every click handler passes
 * the holder's position to the listeners the fragment sets.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.imagestovideo.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import videos.VideoItem;

/**
 * Rows of the other-version My Videos (the program's item_video row): a tap plays, a long press
 * (or a tap while selecting) selects, the options button opens the row's menu.
 */
public final class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder>
{
    /**
     * Starts empty, so getItemCount is 0 before the first setItems.
     */
    private List<VideoItem> items = new ArrayList<>();
    public int selectedCount = 0;
    public boolean selectionMode = false;
    /** Called with the row's position. */
    public Function1<? super Integer, Unit> clickListener;
    public Function1<? super Integer, Unit> longClickListener;
    /** Called with the options button and the row's position. */
    public Function2<View, Integer, Unit> optionsListener;

    public VideoAdapter(Fragment fragment, RecyclerView recyclerView)
    {
    }

    public List<VideoItem> getItems()
    {
        return items;
    }

    /**
     * Keeps the caller's list itself, not a copy, and rebinds every row.
     */
    public void setItems(List<VideoItem> videos)
    {
        items = videos;
        notifyDataSetChanged();
    }

    public void clearSelection()
    {
        // Flags and count are reset together so they stay in step; every row is then rebound so
        // its checkbox clears.
        for (VideoItem video : items) video.selected = false;
        selectedCount = 0;
        notifyItemRangeChanged(0, items.size());
    }

    final class VideoHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView info;
        final CheckBox check;

        VideoHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.video_title);
            info = row.findViewById(R.id.video_info);
            check = row.findViewById(R.id.video_check);
            // Listeners are set once per holder and read selectionMode at click time, so a mode
            // switch applies without setting them again.
            row.setOnClickListener(v ->
            {
                // While selecting, a plain tap acts like a long press, so every selection change
                // goes through longClickListener.
                if (selectionMode) longClickListener.invoke(getAdapterPosition());
                else clickListener.invoke(getAdapterPosition());
            });
            row.setOnLongClickListener(v ->
            {
                longClickListener.invoke(getAdapterPosition());
                return true;
            });
            // A tap on the checkbox goes the same way; the drawn checked state comes from
            // video.selected at the next bind.
            check.setOnClickListener(v -> longClickListener.invoke(getAdapterPosition()));
            // The options button itself is passed along with the position.
            row.findViewById(R.id.video_options).setOnClickListener(v -> optionsListener.invoke(v, getAdapterPosition()));
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position)
    {
        VideoItem video = items.get(position);
        holder.title.setText(video.title);
        // Joins size, duration and path with two spaces between each.
        holder.info.setText(video.size + "  " + video.duration + "  " + video.path);
        // The box is checked from the flag even while hidden, so it is already correct when
        // selection mode shows it.
        holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(video.selected);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
