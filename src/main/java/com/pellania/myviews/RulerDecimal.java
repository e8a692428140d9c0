/*
 * Draws a horizontal ruler of evenly spaced, labelled ticks that scrolls under a fixed centre
 * indicator, for a range that may hold decimal values. setRange scales the bounds by a power of
 * ten so every position is a whole number. scrollOffset, in pixels, is the shared state that
 * touch, the OverScroller fling in computeScroll and the snap animation in onDraw all move. When a
 * fling ends, or a release is not consumed by the gesture detector, a snap target is chosen and
 * onDraw eases scrollOffset toward it over snapDuration seconds. Calls that need the view's size
 * are queued in pendingActions and run in onLayout.
 */
package com.pellania.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.lifecycle.d1_2;

import kotlin.jvm.internal.Intrinsics;

import callbacks.RulerAction;
import callbacks.ValueChangeListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

import gestures.RulerGestureListener;

import compat.ViewCompatHolder;
import compat.ViewCompatImpl;

import actions.SetValueAction;

import collections.ListUtils;

public final class RulerDecimal extends View {
    public final Paint paint;
    public final OverScroller scroller;
    public final GestureDetector gestureDetector;

    /**
     * After setRange, minValue, maxValue and step hold the range multiplied by scaleValue,
     * stepWidth is the pixel gap between ticks, and decimals is the number of digits shown after
     * the point in labels.
     */
    public int step = 1, maxValue = 100, minValue, decimals = 1, stepWidth = 50;
    public int indicatorWidth = 50;
    public float scaleValue = 1.0f;
    /**
     * scrollOffset is the world pixel at the view's left edge, where world pixel 0 is minValue's
     * tick; updateScrollBounds keeps it within [minScroll, maxScroll].
     */
    public int scrollOffset, minScroll, maxScroll;
    public float[] tickLines;
    public boolean magneticEnabled;

    public static final int MODE_NONE = 0;
    public final int tickColor = Color.WHITE;
    public int bgColor = Color.BLACK;
    public final boolean highlightLabels = true;

    public RulerAction onSlideStart;
    public ValueChangeListener onVisibleValueChanged;

    /**
     * Snap state: onDraw moves scrollOffset from snapStartScroll by snapDistance over snapDuration
     * seconds, timed from snapStartTime.
     */
    public final float snapDuration = 0.25f;
    public boolean snapping;
    public int snapStartScroll, snapDistance;
    public long snapStartTime;
    public boolean scrolling;
    /**
     * Last value index reported to onVisibleValueChanged during a fling; -1 makes the first index
     * always count as a change.
     */
    public int lastValueIndex = -1;
    public int labelTextSize = 12;

    public final void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    /**
     * Limits scrolling so that world 0 and the last tick can each reach the view's centre. For
     * example, width 400 and a 1000-pixel ruler give minScroll -200 and maxScroll 800, and a
     * current offset outside that range is clamped.
     */
    public final void updateScrollBounds() {
        int w = getMeasuredWidth();
        int totalFrames = getTotalFrames();
        minScroll = -w / 2;
        maxScroll = w / 2 + (totalFrames - w);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        } else if (scrollOffset < minScroll) {
            scrollOffset = minScroll;
        }
        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // A release the gesture detector did not consume snaps to the nearest tick.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The world pixel at the indicator's right edge is divided by stepWidth and truncated.
            // For example, with width 400, stepWidth and indicatorWidth 50, step 1 and offset
            // -170, this gives (-170+200+25)/50 = 1. The target scroll is then 50-200 = -150 and
            // snapDistance is -20, so the snap moves the offset up by 20 pixels.
            int v = (scrollOffset + getMeasuredWidth() / 2 + indicatorWidth / 2) / stepWidth * step;
            int targetScroll = valueToScroll(v);
            snapStartScroll = scrollOffset;
            snapDistance = scrollOffset - targetScroll;
            snapping = true;
            snapStartTime = System.currentTimeMillis();
            invalidate();
        }
        return true;
    }

    /**
     * Converts a value relative to minValue into the offset that puts its tick at the view's
     * centre; integer division first cuts the value down to a multiple of step.
     */
    public final int valueToScroll(int value) {
        int w = getMeasuredWidth();
        return (value / step) * stepWidth - w / 2;
    }


    @Override
    public final void computeScroll() {
        super.computeScroll();
        OverScroller scroller2 = scroller;
        Intrinsics.checkNotNull(scroller2);
        // While the scroller runs, its x position becomes scrollOffset. The listener hears about
        // it only when the index under the indicator changes, and gets the value converted back to
        // a decimal: minValue 50, index 100 and scaleValue 100 report 1.5.
        if (scroller2.computeScrollOffset()) {
            Intrinsics.checkNotNull(scroller2);
            scrollOffset = scroller2.getCurrX();
            int absPos = scrollOffset + getMeasuredWidth() / 2 + indicatorWidth / 2;
            int valueIndex  = (absPos / stepWidth) * step;
            if (valueIndex != lastValueIndex) {
                lastValueIndex = valueIndex;
                ValueChangeListener onVisibleValueChanged2 = this.onVisibleValueChanged;
                if (onVisibleValueChanged2 != null) {
                    onVisibleValueChanged2.onValueChanged(this, (float) (minValue + valueIndex) / scaleValue);
                }
            }
            WeakHashMap weakHashMap = ViewCompatHolder.viewMap;
            // Requests another animation frame, so computeScroll runs again until the scroller
            // finishes.
            ViewCompatImpl.postInvalidateOnAnimation(this);
        } else if (scrolling) {
            // The fling has ended: snap to the nearest value.
            scrolling = false;
            int v = scrollOffset + getMeasuredWidth() / 2 + indicatorWidth / 2;
            int value = (v / stepWidth) * step;
            int targetScroll = valueToScroll(value);
            snapStartScroll = scrollOffset;
            snapDistance = scrollOffset - targetScroll;
            snapping = true;
            snapStartTime = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Pixel length of the whole ruler: a range of 0 to 100 with step 1 and stepWidth 50 gives
     * 5000.
     */
    private final int getTotalFrames() {
        return ((maxValue - minValue) / step) * stepWidth;
    }

    /**
     * Each loop multiplies by ten until the product has no fraction. For example, start 0.5 needs
     * 10 and end 2.25 needs 100, while step 1 needs 1, so scaleValue becomes 100 and decimals 2.
     * The stored range is then 50 to 225 with step 100.
     */
    public final void setRange(float start, float end) {
        float step = 1.0f;
        // Find the power of ten that makes each bound (and the step) a whole number.
        float scaleValue;
        for (scaleValue = 1.0f; start * scaleValue - ((int) (start * scaleValue)) != 0.0f; scaleValue *= 10.0f) {
        }
        this.scaleValue = scaleValue;

        float scaleWidth;
        for (scaleWidth = 1.0f; end * scaleWidth - ((int) (end * scaleWidth)) != 0.0f; scaleWidth *= 10.0f) {
        }
        if (scaleWidth > this.scaleValue) {
            this.scaleValue = scaleWidth;
        }

        float scaleStep;
        for (scaleStep = 1.0f; step * scaleStep - ((int) (step * scaleStep)) != 0.0f; scaleStep *= 10.0f) {
        }
        if (scaleStep > this.scaleValue) {
            this.scaleValue = scaleStep;
        }

        // Number of decimal places shown in the labels.
        float count = 10.0f;
        decimals = 0;
        while (true) {
            float f4 = this.scaleValue;
            if (f4 / count < 1.0f) break;

            int i9 = this.decimals;
            decimals = i9 + 1;
            count *= 10.0f;
        }

        // The float-to-int casts drop any fraction left after scaling.
        this.minValue = (int) (start * this.scaleValue);
        this.maxValue = (int) (end * this.scaleValue);
        this.step = (int) (step * this.scaleValue);

        updateScrollBounds();
    }

    public final ValueChangeListener getOnVisibleValueChanged() {
        return onVisibleValueChanged;
    }

    public final void setOnVisibleValueChanged(ValueChangeListener listener) {
        onVisibleValueChanged = listener;
    }

    public final RulerAction getOnSlideStart() {
        return onSlideStart;
    }

    public final void setOnSlideStart(RulerAction listener) {
        onSlideStart = listener;
    }

    /**
     * Returns the scaled integer value under the indicator, not divided by scaleValue; the index
     * is found the same way as in onTouchEvent.
     */
    public final int getVisibleValue() {
        int offset = getMeasuredWidth() / 2;
        int v = scrollOffset + offset + indicatorWidth / 2;
        return this.minValue + (v / stepWidth) * step;
    }


    /**
     * Actions waiting for the next onLayout; the constructor puts one entry in it.
     */
    public final ArrayList pendingActions = new ArrayList();

    public RulerDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        this.paint = paint2;
        this.scroller = new OverScroller(context);
        // Tick spacing, indicator width and text size are 32, 32 and 12 density-independent pixels
        // turned into pixels, so a density of 2 gives 64, 64 and 24.
        this.stepWidth = (int) (32f * context.getResources().getDisplayMetrics().density);
        this.indicatorWidth = (int) (32f * context.getResources().getDisplayMetrics().density);
        this.labelTextSize = (int) (12f * context.getResources().getDisplayMetrics().density);
        this.gestureDetector = new GestureDetector(context, new RulerGestureListener(this, 2));
        ArrayList arrayList = this.pendingActions;
        d1_2 cell = new d1_2(this, 8);
        arrayList.add(cell);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scroll bounds depend on the measured width, so they are recomputed on every layout
        // before the queued actions run.
        updateScrollBounds();
        // Run the actions queued until the view had a size.
        while (!pendingActions.isEmpty()) {
            ((RulerAction) ListUtils.pop(pendingActions)).run();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Allows one line per stepWidth of width, plus one; each line takes four floats (x0, y0,
        // x1, y1). The array is reallocated only when that count changes.
        int maxLines = w / stepWidth;
        int screenVisible = maxLines + 1;
        float[] arr = tickLines;
        if (arr == null || arr == null || arr.length != screenVisible * 4) {
            tickLines = new float[screenVisible * 4];
        }
        int localTotalFrames = getTotalFrames();
        canvas.drawColor(bgColor);
        Paint p = paint;
        Intrinsics.checkNotNull(p);
        p.setColor(tickColor);
        Intrinsics.checkNotNull(p);
        p.setStyle(Paint.Style.FILL);
        Intrinsics.checkNotNull(p);
        p.setTextSize(labelTextSize);
        Intrinsics.checkNotNull(p);
        p.setTextAlign(Paint.Align.CENTER);
        int lineIndex = 0;


        // Scans every pixel column and places a tick wherever the world pixel is a multiple of
        // stepWidth inside the ruler, so nothing is drawn before world 0 or past the last value.
        for (int localX = 0; localX < w; ++localX) {
            int worldX = scrollOffset + localX;
            if (worldX >= 0 && worldX <= localTotalFrames && worldX % stepWidth == 0) {
                int baseIdx = lineIndex * 4;
                float[] arr2 = tickLines;
                Intrinsics.checkNotNull(arr2);
                arr2[baseIdx] = localX;
                Intrinsics.checkNotNull(arr2);
                arr2[baseIdx + 1] = 0.0f;
                Intrinsics.checkNotNull(arr2);
                arr2[baseIdx + 2] = localX;
                Intrinsics.checkNotNull(arr2);
                // Ticks hang from the top edge down to an eighth of the height.
                arr2[baseIdx + 3] = h / 8.0f;
                int frame = worldX / stepWidth;
                int value = minValue + step * frame;
                String label;
                if (highlightLabels) {
                    Intrinsics.checkNotNull(p);
                    p.setColor(tickColor);
                } else {
                    Intrinsics.checkNotNull(p);
                    p.setColor(Color.DKGRAY);
                }
                // With decimals, the scaled value is divided back and printed with that many
                // digits: 150 at scaleValue 100 with decimals 2 gives 1.50. Locale.US keeps the
                // dot as the decimal separator.
                if (this.decimals == 0) {
                    label = String.valueOf(value);
                } else {
                    float f1 = (float) value / scaleValue;
                    Locale locale = Locale.US;

                    String pattern = "%." + decimals + "f";
                    Object[] args = {Float.valueOf(f1)};
                    label = formatting.StringFormatter.format(args, 1, locale, pattern, "format(locale, format, *args)");
                }

                // Labels are centred on the tick, with the baseline a quarter of the text size
                // below mid-height.
                float baseY = (float) h / 2;
                float textOffset = labelTextSize / 4f;
                float drawY = baseY + textOffset;
                Intrinsics.checkNotNull(p);
                canvas.drawText(label, localX, drawY, p);

                lineIndex++;
            }
        }
        float[] temp = tickLines;
        Intrinsics.checkNotNull(temp);
        int sizeF4 = temp.length / 4;
        // Unused slots are set to (0,0)-(0,0), so coordinates left from an earlier frame with more
        // ticks are not drawn again.
        for (; lineIndex < sizeF4; ++lineIndex) {
            int idx = lineIndex * 4;
            float[] arr2 = tickLines;
            Intrinsics.checkNotNull(arr2);
            arr2[idx] = 0.0f;
            arr2[idx + 1] = 0.0f;
            arr2[idx + 2] = 0.0f;
            arr2[idx + 3] = 0.0f;
        }

        // Shade both sides outside the centre indicator.
        int zoneColor = 0xCC000000 | (0x00FFFFFF & bgColor);
        // Keeps the background's RGB with alpha 0xCC. Labels are drawn before this, so those
        // outside the indicator are dimmed, while tick lines are drawn afterwards in tickColor at
        // alpha 0x44.
        Intrinsics.checkNotNull(p);
        p.setColor(zoneColor);
        Intrinsics.checkNotNull(p);
        p.setStyle(Paint.Style.FILL);

        float centerX = w / 2f;
        float leftEnd = centerX - indicatorWidth / 2f;
        Intrinsics.checkNotNull(p);
        canvas.drawRect(0.0f, 0.0f, leftEnd, h, p);
        float rightStart = centerX + indicatorWidth / 2f;

        Intrinsics.checkNotNull(p);
        canvas.drawRect(rightStart, 0.0f, w, h, p);
        p.setColor((0x00FFFFFF & this.tickColor) | 0x44000000);
        float[] arr3 = tickLines;
        Intrinsics.checkNotNull(arr3);
        Intrinsics.checkNotNull(p);
        canvas.drawLines(arr3, p);
        // Linear snap: after 125 ms of 250, with snapStartScroll -170 and snapDistance -20,
        // elapsed is 0.5 and scrollOffset is -160. Reaching 1 clears snapping; until then, each
        // draw calls invalidate to schedule the next step.
        if (snapping) {
            long now = System.currentTimeMillis();
            float duration = now - snapStartTime;
            float elapsed = (duration / 1000.0f) / snapDuration;
            if (elapsed >= 1.0f) {
                snapping = false;
                elapsed = 1.0f;
            }
            float currentDistance = snapDistance * elapsed;
            scrollOffset = (int) (snapStartScroll - currentDistance);
            invalidate();
        }
    }



    /**
     * The value is not applied now; the action waits in pendingActions until onLayout next runs
     * and the width is known.
     */
    public final void setCurrentValue(float f) {
        SetValueAction action = new SetValueAction(f, this);
        pendingActions.add(action);
    }

    public final int getBgColor() {
        return this.bgColor;
    }

    public int purpose;

    public final int getPurpose() {
        return this.purpose;
    }

    public final void setPurpose(int i) {
        this.purpose = i;
    }
}
