/*
 * Draws the colors list as a row of filled squares on a dark grey background, from the last
 * element to the first, so the last element is leftmost.
 */
package com.pellania.imagestovideo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class RecentColors extends View {

    public ArrayList<Integer> colors = new ArrayList<>();

    public RecentColors(Context context) {
        super(context);
    }

    public RecentColors(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RecentColors(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecentColors(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    Rect rect = new Rect();
    Paint p = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        // Each square's side is the canvas height, but any height over 128 uses 32 instead.
        int cellSide = canvas.getHeight();
        if (cellSide > 128) cellSide = 32;
        // The gap between squares is 10% of the side, truncated, so a side of 32 gives 3.
        int padding = (int) (cellSide * 0.1f);
        canvas.drawColor(0xFF333333);
        int x = 0;

        for (int i = colors.size() - 1; i >= 0; i--) {
            rect.set(x, 0, x + cellSide, cellSide);
            p.setStyle(Paint.Style.FILL);
            p.setColor(colors.get(i));
            canvas.drawRect(rect, p);
            x += cellSide + padding;
        }
    }

    public int getNumberOfColors() {
        return colors.size();
    }

    public void setColors(ArrayList<Integer> cs) {
        // Keeps the given list itself, so later changes to it show at the next draw. This method
        // does not call invalidate.
        colors = cs;
    }
}
