/*
 * Draws a circular progress ring: a full track oval, an arc for progress on a 0–100 scale, and the
 * rounded percentage centred inside. Colours and stroke width come from styled attributes when an
 * AttributeSet is given; the one-argument constructor keeps the field defaults, including a stroke
 * width of 16 instead of the attribute default 12.
 */
package com.pellania.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.StyleAttrs;

import java.util.Locale;

public class ProgressCircle extends View {
    private float progress = 0;
    private float strokeWidth = 16;
    private int trackColor = Color.DKGRAY;
    private int progressColor = 0xFF00CCFF;
    private int textColor = 0xFF00CCFF;
    private RectF bounds = new RectF();
    private Paint paint = new Paint();

    public ProgressCircle(Context context) {
        super(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        // The radius and text size come from the width only, while the centre y comes from the
        // height. Example: width 200 and stroke 12 give r = 88 and text size 50.
        float r = x - strokeWidth;
        float textSize = x * 0.5f;
        bounds.set(x - r, y - r, x + r, y + r);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        paint.setColor(trackColor);
        canvas.drawOval(bounds, paint);

        // Example: progress 25 gives 90°; the arc starts at the 3 o'clock position and sweeps
        // clockwise.
        float angle = 360 * (progress / 100.0f);
        paint.setColor(progressColor);
        canvas.drawArc(bounds, 0, angle, false, paint);

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.5f);
        // The baseline sits 0.4 × textSize below the centre so the digits look vertically centred;
        // "%.0f%%" turns 37.6 into "38%".
        canvas.drawText(String.format(Locale.US, "%.0f%%", progress), x, y + textSize * 0.4f, paint);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.Styleable.ProgressCircleAttrs, 0, 0);
        try {
            progressColor = a.getInteger(R.styleable.ProgressCircleAttrs_circleProgressColor, 0xFF00CCFF);
            trackColor = a.getInteger(R.styleable.ProgressCircleAttrs_circleTrackColor, Color.DKGRAY);
            textColor = a.getInteger(R.styleable.ProgressCircleAttrs_circleTextColor, 0xFF00CCFF);
            strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressCircleAttrs_circleStrokeWidth, 12);
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            a.recycle();
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
