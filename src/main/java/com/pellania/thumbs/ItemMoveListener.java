/*
 * Gets the strip's moves, removals and drop timing.
 */
package com.pellania.thumbs;

/**
 * Receives the strip's drag and swipe gestures from ItemTouchCallback.
 */
public interface ItemMoveListener {

	void onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);

	/** Called with the length of the drop animation that ends a drag. */
	void onDropAnimation(long duration);
}
