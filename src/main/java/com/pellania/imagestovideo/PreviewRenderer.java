/*
 * Composes one preview frame at a time. Every image-drawing method ends in drawShifted, which fits
 * the bitmap, moves it and paints the background under it. drawOverlay then lays the caption on
 * top and remembers it, so that drawOverlayFrame can outline it on frameCanvas. The effect methods
 * compare the time with the Transition's enterDuration to choose the entering or the leaving half,
 * and take their progress from FrameRenderer.transitionProgress. imageBounds, dstRect, maskRect
 * and focusOffset are reused results that the next call overwrites.
 */
package com.pellania.imagestovideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Draws the preview frame into frameBitmap (the activity's previewBitmap): the current image
 * fitted, slid, pushed or zoomed, and its caption over it. lock guards the image list and this
 * scratch state, which the playback thread and the UI thread share.
 */
public final class PreviewRenderer {

    /**
     * Static, so every renderer instance and thread synchronizes on the same monitor.
     */
    public static final Object lock = new Object();

    public MainActivity activity;
    public Bitmap frameBitmap;
    public Canvas frameCanvas;
    /**
     * Starts as the same bitmap as frameBitmap, not as a copy.
     */
    public Bitmap previousFrame;
    public Bitmap targetIcon = null;
    public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Matrix matrix = new Matrix();
    public RectF dstRect = new RectF();
    public RectF maskRect = new RectF();
    public RectF imageBounds = new RectF();
    public PointF focusOffset = new PointF();
    public int backgroundColor = Color.BLACK;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by drawOverlay even when the caption has no lines, so that drawOverlayFrame then draws
     * nothing.
     */
    private TextStyle lastOverlay = null;

    public PreviewRenderer(MainActivity activity) {
        this.activity = activity;
        frameBitmap = activity.previewBitmap;
        frameCanvas = new Canvas(frameBitmap);
        previousFrame = frameBitmap;
    }

    /**
     * The image fitted into the canvas, centred, over the background.
     */
    public void drawFitted(Canvas canvas, Bitmap bitmap) {
        drawShifted(canvas, bitmap, 0, 0);
    }

    /**
     * Effects 1 (in) and 2 (out): the image slides in from the left, or out to the right.
     */
    public void drawSlide(Transition t, Canvas canvas, Bitmap bitmap, float time, float duration) {
        // Times before enterDuration count as the enter effect and all later times as the exit
        // effect.
        boolean in = time < t.enterDuration;
        float p = FrameRenderer.transitionProgress(time, duration, t.segment.duration, in);
        // On entry the shift is (p - 1) times the width: at a p of 0.25 on a 1000-wide canvas the
        // image sits at -750, three quarters off the left edge. On exit it is p times the width,
        // so the same p moves it 250 to the right.
        drawShifted(canvas, bitmap, (in ? p - 1 : p) * canvas.getWidth(), 0);
    }

    /**
     * Effects 3 (in) and 4 (out): the image is uncovered from the left over the frame before it,
     * or covered from the right by the background.
     */
    public void drawPush(Transition t, Canvas canvas, Bitmap bitmap, float time, float duration) {
        boolean in = time < t.enterDuration;
        float p = FrameRenderer.transitionProgress(time, duration, t.segment.duration, in);
        // While entering, the canvas keeps whatever was drawn before, and that earlier frame shows
        // beside the clip. The first thumb has no earlier frame, so it gets the background.
        if (!in || activity.thumbs.indexOf(t.segment) == 0) canvas.drawColor(backgroundColor);
        // Saving and restoring keeps the clip from cutting off the caption and anything drawn
        // later.
        canvas.save();
        // The visible strip grows from the left edge as p rises on entry and shrinks as p rises on
        // exit. At a p of 0.25 on a 1000-wide canvas it is 250 wide entering and 750 wide leaving.
        canvas.clipRect(0, 0, (in ? p : 1 - p) * canvas.getWidth(), canvas.getHeight());
        drawShifted(canvas, bitmap, 0, 0);
        canvas.restore();
    }

    /**
     * dstRect gets the zoomed size and maskRect the fitted size, both at the origin.
     */
    public void prepareZoom(Canvas canvas, float fitWidth, float fitHeight, float scaledWidth, float scaledHeight) {
        // Both rectangles are at the origin, so only their sizes matter to computeFocusOffset.
        dstRect.set(0, 0, scaledWidth, scaledHeight);
        maskRect.set(0, 0, fitWidth, fitHeight);
    }

    /**
     * The shift from the centred position that keeps the focus point (in the fitted image, dst
     * being the zoomed size and mask the fitted one) where it was before the zoom: a focus at the
     * image's centre gives no shift.
     */
    public void computeFocusOffset(Transition t, Canvas canvas, float time, RectF dst, RectF mask) {
        // The zoom factor is the ratio of the zoomed width to the fitted width.
        float zoom = dst.width() / mask.width();
        // With a fitted width of 400, a focusX of 100 and a zoomed width of 800, the zoom is 2 and
        // the x shift is 1 × (200 - 100) = 100. A focusX of 200 gives 0.
        focusOffset.set((zoom - 1) * (mask.width() / 2 - t.focusX), (zoom - 1) * (mask.height() / 2 - t.focusY));
    }

    /**
     * Measures the caption into style.bounds: its lines stacked upwards from the baseline at
     * offsetY, anchored at offsetX by the alignment.
     */
    public void updateOverlay(TextStyle style) {
        textPaint.setTypeface(style.typeface);
        textPaint.setTextSize(style.textSize);
        textPaint.setTextAlign(style.align);
        float width = 0;
        // Null lines count as none, giving a bounds of zero width and height at the anchor.
        int count = style.lines == null ? 0 : style.lines.length;
        for (int i = 0; i < count; i++) width = Math.max(width, textPaint.measureText(style.lines[i]));
        float left = style.offsetX;
        // Centre alignment with a widest line of 200 and an offsetX of 500 gives left 400 and
        // right 600.
        if (style.align == Paint.Align.CENTER) left -= width / 2;
        else if (style.align == Paint.Align.RIGHT) left -= width;
        // The last line's baseline is at offsetY, so the descent sets the bottom and each line
        // adds one font spacing upwards.
        float bottom = style.offsetY + textPaint.descent();
        // The int casts truncate toward zero, so the stored bounds can be up to a pixel off the
        // measured text.
        style.bounds.set((int) left, (int) (bottom - count * textPaint.getFontSpacing()), (int) (left + width), (int) bottom);
    }

    /**
     * Draws the caption in place, whatever the image's effect, with its colour and shadow.
     */
    public void drawOverlay(Canvas canvas, TextStyle style, Transition t, float time) {
        lastOverlay = style;
        if (style.lines == null) return;
        // Measuring here applies the typeface, size and alignment to textPaint and keeps bounds in
        // step with what is drawn, which drawOverlayFrame relies on.
        updateOverlay(style);
        textPaint.setColor(style.color);
        textPaint.setShadowLayer(style.shadowRadius, 0, 0, style.shadowColor);
        float spacing = textPaint.getFontSpacing();
        for (int i = 0; i < style.lines.length; i++) {
            // Lines are laid out from the bottom: the last one at offsetY, each earlier one a font
            // spacing higher.
            canvas.drawText(style.lines[i], style.offsetX, style.offsetY - (style.lines.length - 1 - i) * spacing, textPaint);
        }
        // Clears the shadow so that later uses of textPaint start without it.
        textPaint.clearShadowLayer();
    }

    /**
     * Outlines the caption last drawn, while the text panel edits it.
     */
    public void drawOverlayFrame() {
        if (lastOverlay == null || lastOverlay.lines == null) return;
        Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.YELLOW);
        // Draws on frameCanvas, whatever canvas the caption was drawn on, using the bounds from
        // the last updateOverlay.
        frameCanvas.drawRect(lastOverlay.bounds, frame);
    }

    private void drawShifted(Canvas canvas, Bitmap bitmap, float dx, float dy) {
        // FrameRenderer.fitImage writes the fitted rectangle into imageBounds, which the offset
        // then moves.
        FrameRenderer.fitImage(canvas.getWidth(), canvas.getHeight(), bitmap.getWidth(), bitmap.getHeight(), imageBounds);
        imageBounds.offset(dx, dy);
        // The background fills the canvas, or only the clip when one is set, so the bars around a
        // fitted image and any area uncovered by the shift get the background colour.
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(bitmap, null, imageBounds, paint);
    }
}
