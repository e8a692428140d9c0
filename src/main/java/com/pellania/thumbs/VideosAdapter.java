/*
 * Binds each entry of the fragment's videos list to a row of item_video and turns taps on a row
 * into ItemListener calls. Count and bind both read fragment.videos directly, so the fragment must
 * call RecyclerView's notify methods after it changes that list. multiSelect and selectedCount are
 * public state shared with the fragment. The check box handler keeps selectedCount in step, while
 * binding only shows video.selected. The options button also freezes scrolling through the list's
 * MyLinearLayouManager.
 */
package com.pellania.thumbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellania.editor.VideoListFragment;
import com.pellania.imagestovideo.MyLinearLayouManager;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.VideoItem;

/**
 * Rows of My Videos over the fragment's own list (fragment.videos): title, size, duration and
 * album, an options button, and a check box while multi-select is on.
 */
public final class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideoHolder> {

	public interface ItemListener {
		void onItemClick(int pos);
		/** selectedCount is the number of checked rows after the change. */
		void onItemChecked(int pos, boolean isChecked, int selectedCount);
		void onMenuClick(View anchor, int pos);
	}

	private final VideoListFragment fragment;
	private final RecyclerView recyclerView;
	public ItemListener listener;
	/** Set by the fragment once both collections have reported. */
	public boolean loadFinished = false;
	public boolean multiSelect = false;
	public int selectedCount = 0;

	public VideosAdapter(VideoListFragment fragment, RecyclerView recyclerView) {
		this.fragment = fragment;
		this.recyclerView = recyclerView;
	}

	final class VideoHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView info;
		final CheckBox check;

		VideoHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.video_title);
			info = itemView.findViewById(R.id.video_info);
			check = itemView.findViewById(R.id.video_check);
			itemView.setOnClickListener(v -> {
				// NO_POSITION comes while the row is being removed or before a pending layout,
				// when pos would not index fragment.videos; every handler here starts with the
				// same guard.
				int pos = getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) return;
				// In multi-select a tap checks the row instead of playing it.
				if (multiSelect) check.performClick();
				else listener.onItemClick(pos);
			});
			check.setOnClickListener(v -> {
				int pos = getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) return;
				// A CheckBox has already toggled itself when its click listener runs, so isChecked
				// is the new state: with 2 rows checked, checking a third gives 3. Binding uses
				// setChecked, which fires no click, so redrawn rows leave the count alone.
				selectedCount += check.isChecked() ? 1 : -1;
				listener.onItemChecked(pos, check.isChecked(), selectedCount);
			});
			itemView.findViewById(R.id.video_options).setOnClickListener(v -> {
				int pos = getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) return;
				// The list stays still while the popup is open; the fragment turns scrolling back
				// on when it closes.
				((MyLinearLayouManager) recyclerView.getLayoutManager()).scrollEnabled = false;
				listener.onMenuClick(v, pos);
			});
		}
	}

	@Override
	public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
	}

	@Override
	public void onBindViewHolder(VideoHolder holder, int pos) {
		VideoItem video = fragment.videos.get(pos);
		holder.title.setText(video.title);
		holder.info.setText(video.size + "  " + video.duration + "  " + video.album);
		holder.check.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
		holder.check.setChecked(video.selected);
	}

	@Override
	public int getItemCount() {
		return fragment.videos.size();
	}
}
