/*
 * Shows Segment thumbnails in a RecyclerView strip and applies drag-and-drop reordering and swipe
 * removal to the list the activity owns. Each inflated item forwards clicks and long clicks by
 * adapter position to a ThumbClickListener, and reports a touch-down before either. Binding sizes
 * each cell from the segment's thumbWidth and the thumbs_height dimension, alternates two dark
 * colors by position and loads the image path with Glide. After a move the controller refreshes
 * thumbnails on the next frame. After a drop, row colors are redone and a thumbnail is reselected.
 * A removal stops playback first.
 */
package com.pellania.thumbs;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.pellania.editor.EditorFragment;
import com.pellania.imagestovideo.Segment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MyRecyclerView;
import com.pellania.imagestovideo.ThumbClickListener;
import com.pellania.imagestovideo.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter over the activity's image list: items refers to the same list as activity.thumbs, so
 * moveItem reorders the activity's own data.
 */
public final class ThumbnailAdapter extends RecyclerView.Adapter implements ItemMoveListener {

	private List<Segment> items;
	private EditorFragment controller;
	private MainActivity activity;
	/**
	 * Assigned from outside; it must be set before the first click or long click reaches the
	 * handlers below.
	 */
	public ThumbClickListener listener;

	/**
	 * Used by the click handlers to map a clicked item view back to its holder.
	 */
	MyRecyclerView recyclerView;

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_item, parent, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				ThumbnailHolder holder = (ThumbnailHolder) recyclerView.getChildViewHolder(v);
				// NO_POSITION is returned while an item is removed or its layout is pending; such
				// taps are ignored.
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					ThumbnailAdapter.this.listener.onThumbClick(pos);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public final boolean onLongClick(View v) {
				ThumbnailHolder holder = (ThumbnailHolder) recyclerView.getChildViewHolder(v);
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					ThumbnailAdapter.this.listener.onThumbLongClick(pos);
					// Returning true consumes the long click so no ordinary click follows it.
					return true;
				}
				return false;
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					if (ThumbnailAdapter.this.listener != null)
						ThumbnailAdapter.this.listener.onThumbTouched();
				}
				// Returns false so that notifying onThumbTouched on ACTION_DOWN still lets the click
				// and long-click listeners see the gesture.
				return false;
			}
		});
		return new ThumbnailHolder(view);
	}

	public ThumbnailAdapter(EditorFragment controller, MyRecyclerView recyclerView) {
		this.controller = controller;
		// The controller must already be attached to a MainActivity; otherwise the cast or the
		// thumbs read fails.
		this.activity = (MainActivity)this.controller.getActivity();
		this.items = this.activity.thumbs;
		this.recyclerView = recyclerView;
	}


	/**
	 * Finds the background and image views once per inflated item so rebinding does not search the
	 * tree again.
	 */
	final class ThumbnailHolder extends RecyclerView.ViewHolder {

		private RelativeLayout background;
		private ImageView thumb;

		ThumbnailHolder(View itemView) {
			super(itemView);
			this.background = itemView.findViewById(R.id.thumb_bg);
			this.thumb = itemView.findViewById(R.id.thumb_image);
		}
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
		ThumbnailHolder holder = (ThumbnailHolder)viewHolder;
		// alternate background colors for even and odd positions
		int color = (pos % 2 == 0) ? 0xFF111111 : 0xFF333333;
		Segment item = this.activity.getThumb(pos);
		int dpH = this.activity.getResources().getDimensionPixelSize(R.dimen.thumbs_height);
		// The casts rely on the background sitting in a LinearLayout and the image in a
		// RelativeLayout within item_recycler_item.
		LinearLayout.LayoutParams bgParams = (LinearLayout.LayoutParams)holder.background.getLayoutParams();
		RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)holder.thumb.getLayoutParams();
		// Existing params are edited in place. The thumbnail width in pixels is taken directly
		// from thumbWidth, and the height always comes from thumbs_height.
		if (bgParams != null) {
			bgParams.width = item.thumbWidth;
			bgParams.height = dpH;
			// Only the image width follows the segment; its height stays as laid out.
			thumbParams.width = item.thumbWidth;
			holder.thumb.setLayoutParams(thumbParams);
		}
		else {
			// On this branch the image params are left untouched.
			bgParams = new LinearLayout.LayoutParams(item.thumbWidth, dpH);
			holder.background.setLayoutParams(bgParams);
		}
		holder.background.setBackgroundColor(color);
		holder.thumb.setBackgroundColor(color);

		String path = item.path;

		// Tying the load to the fragment stops it with the fragment's lifecycle; dontAnimate
		// avoids a fade each time a recycled view is rebound.
		Glide
			.with(this.controller)
			.load(path)
			.centerCrop()
			.dontAnimate()
			.into(holder.thumb);
	}

	@Override
	public final int getItemCount() {
		return this.items.size();
	}

	@Override
	public final void onItemMove(int fromPosition, int toPosition) {
		// Adjacent swaps shift the items in between by one. For example, moving 1 to 4 swaps
		// (1,2), (2,3), (3,4): the item lands at 4 and the old 2–4 become 1–3.
		if (fromPosition < toPosition)
			for (int i = fromPosition; i < toPosition; i++)
				Collections.swap(this.items, i, i + 1);
		else
			for (int i = fromPosition; i > toPosition; i--)
				Collections.swap(this.items, i, i - 1);

		notifyItemMoved(fromPosition, toPosition);
		// Posting defers the refresh until the current drag frame has been laid out.
		this.recyclerView.post(new Runnable() {
				@Override
				public final void run() {
					ThumbnailAdapter.this.controller.refreshThumbs();
				}
			});
	}

	@Override
	public final void onDropAnimation(long delay) {
		// The extra 50 ms lets the drop animation finish before colors and selection change.
		this.recyclerView.postDelayed(new Runnable() {
				@Override
				public final void run() {
					ThumbnailAdapter.this.recyclerView.alternateRowColors();
					int index = ThumbnailAdapter.this.controller.findThumbIndex();
					ThumbnailAdapter.this.controller.selectThumb(index, true);
				}
			}, delay + 50);
	}

	@Override
	public final void onItemDismiss(int position) {
		// Playback is stopped before the segment it may be using leaves the list.
		this.activity.stopPlayback();
		this.items.remove(position);
		this.controller.refreshThumbs();
		notifyItemRemoved(position);
		// Items after the removed one shift by one, flipping their even or odd parity, and
		// notifyItemRemoved does not rebind them, so colors are redone on the next frame.
		this.recyclerView.post(new Runnable() {
			@Override
			public final void run() {
				ThumbnailAdapter.this.recyclerView.alternateRowColors();
				ThumbnailAdapter.this.recyclerView.invalidate();
			}
		});
	}
}
