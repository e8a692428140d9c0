/*
 * Turns RecyclerView gestures into list edits. A long-press drag along the row's start-end axis
 * reorders items, and a vertical swipe removes one. Each event is passed to the ItemMoveListener
 * by adapter position, and the listener also hears how long the drop animation lasts.
 */
package com.pellania.imagestovideo;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.thumbs.ItemMoveListener;

public final class ItemTouchCallback extends ItemTouchHelper.Callback {

  private final ItemMoveListener listener;

  public ItemTouchCallback(ItemMoveListener l) {
    listener = l;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Dragging moves along start/end, which is horizontal in a row. Swiping up or down triggers
    // dismissal.
    final int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
    final int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return true;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public boolean onMove(
    RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    listener.onItemDismiss(viewHolder.getAdapterPosition());
  }

  @Override
  public long getAnimationDuration(
    RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
    final long duration =
      super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
    // Only drag animations are reported, and the default duration is returned unchanged, so the
    // listener can time its work to the drop.
    if (animationType == ItemTouchHelper.ANIMATION_TYPE_DRAG) {
      listener.onDropAnimation(duration);
    }
    return duration;
  }
}
