/*
 * Horizontal thumbnail strip that draws a yellow playback indicator, reports its scroll offset to
 * the main fragment, and lets a drag resize an image segment. dispatchScrollOffset turns the first
 * visible child's position into scrollLeft, which onDraw uses to place the indicator and the
 * listener receives negated. During a resize, the first ACTION_MOVE anchors the drag, later moves
 * rewrite the left segment's width and duration, and ACTION_UP ends the resize, reloads the player
 * and sets ignoreFling. mainActivity, indicatorPaint and recyclerViewListener are read through
 * checks that throw once scrolling, drawing or resizing reaches them.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import com.pellania.fragments.MainFragment;
import com.pellania.myviews.ThumbnailBgConstraintLayout;

import adapters.ThumbnailsAdapter;

import listeners.MainFragmentRecyclerListener;

import editor.UpdateReason;
import editor.ImageSegment;
import editor.MyRecyclerViewListener;

import utils.ListUtils;

public final class ThumbnailsRecyclerView extends RecyclerView {

    public final float getScrollLeft() {
        return scrollLeft;
    }

    public final void setScrollLeft(float scrollLeft) {
        this.scrollLeft = scrollLeft;
    }

    /**
     * Offset in px between list coordinates and timeline coordinates: the first visible child's
     * left edge minus the timeline x of that item's start time. onDraw adds it to the indicator x.
     */
    public float scrollLeft;
    /**
     * -1 means no resize drag is anchored yet. The first resizing ACTION_MOVE stores the touch x
     * here, and only ACTION_UP sets it back to -1.
     */
    public float touchDownX = -1.0F;

   public  ThumbnailsRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      Intrinsics.checkNotNull(context);
   }

   // Swallows the first fling that follows a resize gesture
   @Override
   public final boolean fling(int velocityX, int velocityY) {
      boolean returnBoolean = false;
      // ignoreFling starts true, so the very first fling call is also swallowed. Each swallow clears
      // the flag, so only one call is dropped each time it is set.
      if (ignoreFling) {
         ignoreFling = false;
      } else {
         returnBoolean = super.fling(velocityX, velocityY);
      }


      return returnBoolean;
   }


    public final boolean getAutoScrolling() {
        return autoScrolling;
    }

    public final void setAutoScrolling(boolean autoScrolling) {
        this.autoScrolling = autoScrolling;
    }

    public boolean ignoreFling = true;
    /**
     * While true, scroll changes do not recompute scrollLeft and do not notify the listener.
     */
    public boolean autoScrolling;

   /**
    * Must be non-null whenever mainActivity is set, because onDraw dereferences it through checks
    * that throw. Its color and stroke width are reset on every draw.
    */
   public Paint indicatorPaint;
    public int viewHeight;
    public MainActivity mainActivity;
    public MyRecyclerViewListener recyclerViewListener;

    /**
     * Every use casts the listener to MainFragmentRecyclerListener, so any other implementation
     * causes a ClassCastException.
     */
    public final void setMyRecyclerViewListener(MyRecyclerViewListener listener) {
        recyclerViewListener = listener;
    }

    /**
     * Only positions the layout manager reports as visible are visited. Each laid-out thumbnail
     * background that is drawn as selected is cleared and invalidated, and off-screen items keep
     * their flag. The layout manager must be a LinearLayoutManager.
     */
    public final void clearSelectedThumbnails() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        Intrinsics.checkNotNull(layoutManager);
        int first =  layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        for(int currentPosition = first; currentPosition <= last; ++currentPosition) {
            View itemLayout = layoutManager.findViewByPosition(currentPosition);
            if (itemLayout != null) {
                View thumbBgView = itemLayout.findViewById(R.id.thumb_bg);
                Intrinsics.checkNotNullExpressionValue(thumbBgView, "findViewById(...)");
                ThumbnailBgConstraintLayout thumbBg = (ThumbnailBgConstraintLayout)thumbBgView;
                if (thumbBg.getDrawAsSelected()) {
                    thumbBg.setDrawAsSelected(false);
                    thumbBg.invalidate();
                }
            }

            if (currentPosition == last) {
                break;
            }
        }

    }

   /**
    * Recomputes scrollLeft from the first child on screen and passes its negation to the fragment
    * listener. Nothing changes when there are no children or no visible position, and mainActivity
    * must already be set.
    */
   public final  void dispatchScrollOffset() {
      View child = this.getChildAt(0);
      if (child != null) {
         int left = child.getLeft();
         LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
         Intrinsics.checkNotNull(layoutManager);
         int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
         if (firstVisibleItemPosition != -1) {
            MainActivity mainActivity = this.mainActivity;
            Intrinsics.checkNotNull(mainActivity);
            float start = mainActivity.getResizeHandles().getSegment(firstVisibleItemPosition).startTime;
            MainActivity mainActivity2 = this.mainActivity;
            Intrinsics.checkNotNull(mainActivity2);
            // Example: a first child at left -30 px whose segment starts at a time mapping to 200
            // px gives scrollLeft -230, so the listener is told 230.
            this.scrollLeft = (float)left - mainActivity2.getResizeHandles().timeToPx(start);
            MyRecyclerViewListener recyclerViewListener = this.recyclerViewListener;
            if (recyclerViewListener != null) {
               ((MainFragmentRecyclerListener) recyclerViewListener).onScrollOffsetChanged((int)(-this.scrollLeft));
            }
         }
      }
   }

   @Override
   public final void onDraw(Canvas c) {
      Intrinsics.checkNotNullParameter(c, "c");
      super.onDraw(c);
      if (mainActivity != null) {
         MainActivity mainActivity = this.mainActivity;
         Intrinsics.checkNotNull(mainActivity);
         // The indicator is held in timeline pixels, so scrollLeft shifts it into view coordinates
         // and ceil rounds it up. For example, indicatorX 120.3 with scrollLeft -40 draws at x 81.
         int localXIndicator = (int) Math.ceil((double)(mainActivity.getResizeHandles().indicatorX + this.scrollLeft));
         Paint paint = this.indicatorPaint;
         Intrinsics.checkNotNull(paint);
         paint.setColor(Color.YELLOW);
         paint = this.indicatorPaint;
         Intrinsics.checkNotNull(paint);
         paint.setStrokeWidth(1.0F);
         c.drawLine((float)localXIndicator, 0.0F, (float)localXIndicator, (float)this.viewHeight, this.indicatorPaint);
      }

      MyRecyclerViewListener recyclerViewListener = this.recyclerViewListener;
      if (recyclerViewListener != null) {
         MainFragment fragment = ((MainFragmentRecyclerListener) recyclerViewListener).fragment;
         // The strip auto-scrolls toward the indicator only while the player is playing and the
         // fragment's scroll is both pending and animating. Invalidating the panel's thumbnail
         // list then requests another draw.
         if (((MainActivity)fragment.V()).isPlaying && fragment.isScrollPending) {
            if (fragment.isScrollAnimating) {
               MainActivity mainActivity = (MainActivity)fragment.V();
               fragment.autoScrollThumbnails((int)mainActivity.getResizeHandles().indicatorX);
               fragment.getMainPanel().getRvThumbnails().invalidate();
            }
         }
      }
   }

   @Override
   public final void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // Auto-scrolls and lists with no segments skip the offset update. Otherwise mainActivity
      // must already be set.
      if (!this.autoScrolling) {
         MainActivity mainActivity = this.mainActivity;
         Intrinsics.checkNotNull(mainActivity);
         if (mainActivity.getResizeHandles().segments.size() > 0) {
            this.dispatchScrollOffset();
         }
      }

   }

   // While a resize is active, horizontal drags change the width of the selected segment
   @Override
   public final boolean onTouchEvent(MotionEvent e) {
      Intrinsics.checkNotNullParameter(e, "e");
      int action = e.getActionMasked();
      int x;
      // Every action other than ACTION_UP and ACTION_MOVE, and moves without an active
      // resize, go straight to RecyclerView.
      if (action != MotionEvent.ACTION_UP) {
         if (action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(e);
         }

         if (!ThumbnailsAdapter.isResizing) {
            return super.onTouchEvent(e);
         }

         // The first resize move anchors the drag: it pauses playback, stores the start x, picks
         // the segment pair on either side of the dragged edge, records the left segment's width,
         // and consumes the event.
         if (this.touchDownX == -1.0F) {
            this.touchDownX = e.getX();
            MyRecyclerViewListener recyclerViewListener = this.recyclerViewListener;
            Intrinsics.checkNotNull(recyclerViewListener);
            x = (int) e.getX();
            MainFragment fragment = ((MainFragmentRecyclerListener)recyclerViewListener).fragment;
            fragment.pausePlayerIfPlaying();
            ThumbnailsAdapter adapter = fragment.thumbnailsAdapter;
            if (adapter == null) {
               Intrinsics.throwUninitializedPropertyAccessException("thumbnailsAdapter");
               throw null;
            }
            adapter.touchStartX = x;
            int selected = adapter.selectedIndex;
            // Index 0 always pairs segments 0 and 1. Otherwise side 0 picks the edge left of the
            // selection and any other side the edge right of it, so selected 3 gives (2, 3) for
            // side 0 and (3, 4) otherwise.
            if (selected == 0) {
               adapter.leftIndex = 0;
               adapter.rightIndex = 1;
            } else if (adapter.selectedSide == 0) {
               adapter.leftIndex = selected - 1;
               adapter.rightIndex = selected;
            } else {
               adapter.leftIndex = selected;
               adapter.rightIndex = selected + 1;
            }

            adapter.startWidthPx = adapter.activity.getResizeHandles().getSegment(adapter.leftIndex).widthPx;
            return true;
         } else {
            MyRecyclerViewListener recyclerViewListener = this.recyclerViewListener;
            Intrinsics.checkNotNull(recyclerViewListener);
            x = (int) e.getX();
            MainFragment fragment = ((MainFragmentRecyclerListener)recyclerViewListener).fragment;
            ThumbnailsAdapter adapter = fragment.thumbnailsAdapter;
            if (adapter == null) {
               Intrinsics.throwUninitializedPropertyAccessException("thumbnailsAdapter");
               throw null;
            }
            int localX = adapter.touchStartX;
            // x is reused for the new width, which is the start width plus the drag distance,
            // clamped at 0. Start width 150 with anchor 400 gives 90 at x 340; at x 200 the sum is
            // -50, so the width becomes 0.
            int localActualXOffset = x - localX;
            x = adapter.startWidthPx + localActualXOffset;
            if (adapter.startWidthPx + localActualXOffset < 0) {
               x = 0;
            }

            MainActivity localActivity = adapter.activity;
            Object localObject = null;
            ImageSegment localStartTimeObject = localActivity.getResizeHandles().getSegment(adapter.leftIndex);
            ResizeHandles localCursors = localActivity.getResizeHandles();
            int localSelectedImageEndIndex = adapter.rightIndex;
            // The right segment is only touched when rightIndex is a valid index; otherwise only
            // the left segment changes.
            if (ListUtils.isValidIndex(localSelectedImageEndIndex, localCursors.segments)) {
               localObject = localActivity.getResizeHandles().getSegment(localSelectedImageEndIndex);
            }

            // Duration is derived from the new pixel width. The right neighbour's start then moves
            // to the left segment's new end, so the two stay adjacent.
            localStartTimeObject.widthPx = x;
            localStartTimeObject.duration = localActivity.getResizeHandles().pxToTime(x);
            if (localObject != null) {
               ((ImageSegment)localObject).startTime = localStartTimeObject.startTime + localStartTimeObject.duration;
            }

            // After the segment data changes, the layout, scroll offset, total time, player
            // position and sound track bounds are refreshed in that order. pxSegNew is computed
            // before the total time is updated.
            adapter.updateLayout(false);
            fragment.pxSegNew = ((MainActivity)fragment.V()).getResizeHandles().timeToPx(((MainActivity) fragment.V()).getResizeHandles().getCurrentTime());
            fragment.getMainPanel().getRvThumbnails().dispatchScrollOffset();
            ((MainActivity)fragment.V()).getResizeHandles().updateTotalTime();
            fragment.getPlayer().seekTo(((MainActivity)fragment.V()).getResizeHandles().getCurrentTime());
            fragment.getPlayer().refresh();
            fragment.updateSoundTrackBounds();
            return true;
         }
      } else {
         // This is the only place the -1 sentinel is restored, so each new resize drag re-anchors
         // on its first move.
         this.touchDownX = -1.0F;
         if (ThumbnailsAdapter.isResizing) {
            ThumbnailsAdapter.isResizing = false;
            // The next fling call after a resize returns false without reaching super.
            this.ignoreFling = true;
            MyRecyclerViewListener recyclerViewListener = this.recyclerViewListener;
            Intrinsics.checkNotNull(recyclerViewListener);
            MainFragment fragment = ((MainFragmentRecyclerListener)recyclerViewListener).fragment;
            fragment.pxSegNew = ((MainActivity) fragment.V()).getResizeHandles().timeToPx(((MainActivity) fragment.V()).getResizeHandles().getCurrentTime());
            fragment.getPlayer().reload(UpdateReason.SEGMENT_RESIZED, true, true);
         }
      }
      // Up events, including those that end a resize, still reach RecyclerView. Any fling it
      // starts from that release goes through fling, where ignoreFling drops it.
      return super.onTouchEvent(e);
   }
}
