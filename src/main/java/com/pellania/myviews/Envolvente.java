/*
 * Draws a waveform outline path, a trim path and draggable control points over a waveform. Points
 * are stored as a flat x,y int array. Touches go to touchDetector, which the caller must set and
 * which handles gestures with gestureListener: onDown hit-tests the points, and onScroll reports
 * the vertical drag through ControlPointListener. The view does not move points itself; the caller
 * supplies new ones through setControlPoints. When pulsing is true, onDraw animates the point
 * radius and keeps invalidating until the pulse ends.
 */
package com.pellania.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.R;

/**
 * Waveform surrounding view
 */
public class Envolvente extends View {
    public interface ControlPointListener {
        /**
         * index is the point's pair number and y the dragged y in view pixels.
         */
        void onPointMoved(int index, int y);
    }
    /**
     * Translucent ARGB colour used for the outline while the view is not selected.
     */
    private final int unselectedColor = 0xAA3DCCCC;
    // The radius of the control points when they are stationary
    public static int pointRadius = 8;
    // Dimensions and other attributes
    private int[] controlPoints = null;
    /**
     * Half-size of the square hit box around a point, converted from dp to pixels in initialize.
     */
    private int touchRadius = 16;
    private int strokeWidth, strokeColor;
    private int touchX = 0, touchY = 0;
    private Paint paint = new Paint();
    private Path path = new Path(), trimPath = new Path();
    private ControlPointListener fingerTouchListener = null;
    // The touch detector
    public GestureDetectorCompat touchDetector = null;
    /**
     * Set on touch-down and consumed by the first scroll, which snaps the drag to the point.
     */
    private boolean dragPending = false;
    public boolean touchEnabled = true;
    DashPathEffect dashEffect = new DashPathEffect(new float[]{8, 8}, 0);
    BlurMaskFilter blurFilter = new BlurMaskFilter(4, BlurMaskFilter.Blur.OUTER);
    // The index of the point touched
    int selectedIndex;
    /**
     * Pulse length in seconds.
     */
    final float pulseDuration = 0.25f;
    // The radius offset of the control points. Used for the "pulse" effect
    int pulseOffset = 0;
    boolean pulsing = false;
    long pulseStartTime = 0;
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            dragPending = true;
            touchX = (int) e.getX();
            touchY = (int) e.getY();
            selectedIndex = -1;

            if (controlPoints != null) {
                // The first point whose box contains the touch wins. Example: point (100, 50),
                // touchRadius 32, touch (120, 70) gives dx 20 and dy 20, so it is a hit.
                for (int i = 0, n = controlPoints.length; i < n; i += 2) {
                    int x = controlPoints[i];
                    int y = controlPoints[i + 1];

                    int dx = Math.abs(x - touchX);
                    int dy = Math.abs(y - touchY);

                    if (dx <= touchRadius && dy <= touchRadius) {
                        selectedIndex = i / 2;
                        break;
                    }
                }
            }

            // Returning false on down tells the detector not to follow the gesture, so drags start
            // only on a point while touch is enabled.
            return touchEnabled && selectedIndex != -1;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (dragPending) {
                dragPending = false;
                // The first scroll starts the drag from the point's own coordinates rather than
                // the finger's, and reports nothing yet.
                touchX = controlPoints[selectedIndex * 2];
                touchY = controlPoints[selectedIndex * 2 + 1];
                return true;
            }

            if (selectedIndex != -1) {
                // distanceY is the previous y minus the current y, so a 10-pixel move downward
                // gives -10 and touchY grows by 10.
                touchY -= distanceY;
                if (fingerTouchListener != null) {
                    fingerTouchListener.onPointMoved(selectedIndex, touchY);
                }
                return true;
            }
            return false;
        }
    };

    public Envolvente(Context context) {
        super(context);
        initialize(context);
    }

    public Envolvente(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public Envolvente(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @TargetApi(21)
    public Envolvente(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        Resources res = getResources();
        this.strokeWidth = res.getDimensionPixelSize(R.dimen.envolvente_stroke);
        this.strokeColor = unselectedColor;

        pointRadius = (int) FileUtils.dpToPx(context, 8);
        // touchRadius starts at 16 and is treated as dp here.
        touchRadius = (int) FileUtils.dpToPx(context, touchRadius);

        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        // Draw trim path
        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);
        paint.setMaskFilter(blurFilter);
        canvas.drawPath(trimPath, paint);

        paint.setPathEffect(dashEffect);
        paint.setColor(Color.RED);
        canvas.drawPath(trimPath, paint);

        // Cleared so the control points draw solid and sharp.
        paint.setMaskFilter(null);
        paint.setPathEffect(null);

        // Control points surrounding the waveform
        if (controlPoints != null) {
            for (int i = 0, n = controlPoints.length; i < n; i += 2) {
                int x = controlPoints[i];
                int y = controlPoints[i + 1];

                // A round cap makes drawPoint a filled circle whose diameter is the stroke width.
                paint.setStrokeCap(Paint.Cap.ROUND);

                // Shadow
                int r = pointRadius + pulseOffset;
                // The black shadow is 1.125 times wider and drawn first, so it rings the magenta
                // point.
                paint.setStrokeWidth(r * 1.125f);
                paint.setColor(Color.BLACK);
                canvas.drawPoint(x, y, paint);

                // Point
                paint.setColor(0xFFFF00FF);
                paint.setStrokeWidth(r);
                canvas.drawPoint(x, y, paint);

                paint.setStrokeCap(Paint.Cap.SQUARE);
            }
        }

        // Pulse effect
        if (pulsing) {
            long now  = System.currentTimeMillis();
            // elapsed is normalised to 0..1 over pulseDuration; sin(π·t) rises from 0 to 1 and
            // back. Example: 0.125 s gives 0.5, sin = 1, and the offset equals pointRadius.
            float elapsed = (now - pulseStartTime) / 1000.0f;
            elapsed /= pulseDuration;
            if (elapsed >= 1) {
                pulsing = false;
                if (!touchEnabled) {
                    // When touch is disabled the final offset cancels the radius, so the points
                    // shrink to zero width.
                    pulseOffset = -pointRadius;
                } else {
                    pulseOffset = 0;
                }
            } else {
                float t = (float) Math.sin(Math.PI * elapsed);
                pulseOffset = (int) (t * pointRadius);
            }
            // Requests another frame so the animation continues until elapsed reaches 1.
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a detector no touch is handled.
        boolean handled = touchDetector != null && touchDetector.onTouchEvent(e);
        e.getAction();
        return handled;
    }

    public void setControlPoints(int[] points) {
        controlPoints = points;
        invalidate();
    }

    public void setPath(Path path) {
        // The path's contents are copied, so the caller may reuse or change its own Path
        // afterwards.
        this.path.reset();
        this.path.set(path);
        invalidate();
    }

    public void setOnFingerTouchListener(ControlPointListener listener) {
        fingerTouchListener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            strokeColor = 0xFF209C60;
            invalidate();
        } else {
            strokeColor = unselectedColor;
        }
        invalidate();
    }

    public void setTrimPath(Path path) {
        // Copied like setPath.
        trimPath.reset();
        trimPath.set(path);
        invalidate();
    }
}
