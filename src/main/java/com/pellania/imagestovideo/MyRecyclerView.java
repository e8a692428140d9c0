/*
 * Thumbnail strip that draws a yellow playhead line and keeps its horizontal offset in step with
 * the audio waveform. updateCursor derives the offset from the first visible item's left edge and
 * its start time, and onScrollChanged calls it unless auto-scroll is on or there are no thumbs.
 * onDraw draws the line at the playhead position plus the offset, then notifies the scroll
 * listener. activity must be set before scrolling or calling setScrollLeft, and cursorPaint before
 * drawing.
 */
package com.pellania.imagestovideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyRecyclerView extends RecyclerView {

    public boolean autoScrollEnabled = false;

    public interface ScrollListener {
        void onCursorDrawn();
    }

    /**
     * In pixels: the first visible item's left edge minus the pixel position of its start time.
     * The waveform is given the negated value.
     */
    public float scrollOffset;
    int cursorX;
    public Paint cursorPaint;
    public int viewHeight;
    public MainActivity activity = null;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ScrollListener scrollListener = null;

    public void setScrollLeft(int offset) {
        scrollOffset = offset;
        // The waveform is updated only when audio is loaded, and it receives the opposite sign.
        if (activity.isAudioLoaded()) activity.audioController.setScrollOffset(-offset);
    }

    public final void updateCursor() {
        View child = getChildAt(0);
        if (child != null) {
            int left = child.getLeft();
            int pos = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            if (pos != RecyclerView.NO_POSITION) {
                float start = activity.getThumb(pos).startTime;
                // For example, an item starting at 2 s at 100 px/s lies at 200 px. If its left
                // edge is at -30, the offset is -230 and the waveform gets 230 after the int cast.
                scrollOffset = left - activity.secondsToPixels(start);
                if (activity.isAudioLoaded()) activity.audioController.setScrollOffset(-(int) scrollOffset);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Skipped while auto-scroll drives the strip or when there are no thumbs.
        if (!autoScrollEnabled && activity.thumbs.size() > 0) {
            updateCursor();
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        if (activity != null) {
            // Rounded up, so a position of 120.2 draws at x = 121, across the full viewHeight.
            cursorX = (int) Math.ceil(activity.playheadPosition + scrollOffset);
            cursorPaint.setColor(Color.YELLOW);
            cursorPaint.setStrokeWidth(1);
            c.drawLine(cursorX, 0, cursorX, viewHeight, cursorPaint);
        }

        if (scrollListener != null) scrollListener.onCursorDrawn();
    }

    public final void alternateRowColors() {
        int first = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();

        for (int i = first; i <= last; i++) {
            View itemView = getLayoutManager().findViewByPosition(i);
            if (itemView != null) {
                int bgColor = Color.BLACK;
                // Odd positions get dark grey and even ones black, on both backgrounds. Only
                // visible rows are painted, so rows scrolled in later need another call.
                if (i % 2 != 0) bgColor = 0xFF333333;
                itemView.findViewById(R.id.thumb_bg).setBackgroundColor(bgColor);
                itemView.findViewById(R.id.thumb_image).setBackgroundColor(bgColor);
            }
        }
    }

    public void setMyRecyclerViewListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        e.getActionMasked();
        return super.onTouchEvent(e);
    }
}
