/*
 * Draws video frames onto a Canvas. Each image is fitted into the frame, can be zoomed about a
 * focus point, and slides or wipes during its segment's intro and outro. placeImage fills the
 * reused rects dstRectF and fillRect, and the transition methods then draw from them, so a frame
 * allocates no geometry. Text is laid out by prepareText, which scales 320x200 preview coordinates
 * to the canvas, and is then drawn by drawText, so prepareText must run first for each style and
 * canvas. The second constructor binds one canvas for the render worker, which draws through
 * drawImage and drawOverlays.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import media.Thumbnail;

/**
 * Draws the render's frames into targetBitmap: the slide and wipe transitions, the zoom focus
 * offset and the segments' texts. Focus and text values are in preview pixels (320x200).
 */
public final class FrameRenderer {

    /**
     * Read only to find whether a segment is the first; the worker constructor passes an empty
     * list.
     */
    final ArrayList<Segment> segments;
    Bitmap targetBitmap;
    final Rect dstRect = new Rect();
    final RectF dstRectF = new RectF();
    final RectF fillRect = new RectF();
    final RectF imageBounds = new RectF();
    final PointF offset = new PointF();
    final Matrix matrix = new Matrix();
    /**
     * FILTER_BITMAP_FLAG smooths bitmaps that are scaled while drawing.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Fills whatever the image leaves uncovered.
     */
    int backgroundColor = Color.BLACK;

    /** The text style being drawn, and what prepareText works out for the frame. */
    TextStyle text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays 1 until prepareText works out the scale for a canvas.
     */
    private float textScale = 1;
    private float textX;
    private float textY;

    FrameRenderer(ArrayList<Segment> segments) {
        this.segments = segments;
    }

    /**
     * Only the typeface changes here; size, alignment and position stay as the last prepareText
     * set them.
     */
    void setStyle(TextStyle style) {
        text = style;
        textPaint.setTypeface(style.typeface);
    }

    /**
     * Effects 1 (in) and 2 (out): the image slides in from the left, or out to the right.
     */
    void drawSlideTransition(VideoSettings settings, Canvas canvas, Bitmap image, float time, float duration) {
        // The intro runs while time is under enterDuration, and every later time is treated as the
        // outro.
        boolean in = time < settings.enterDuration;
        float progress = transitionProgress(time, duration, settings.host.duration, in);
        placeImage(settings, canvas, image, time, in);
        // This must follow placeImage, which positions dstRectF. Example: an intro at progress
        // 0.25 shifts the image left by 0.75 of the width, and an outro at 0.25 shifts it right by
        // 0.25 of the width.
        dstRectF.offset((in ? progress - 1 : progress) * canvas.getWidth(), 0);
        // The whole canvas is cleared, so the strip the image has left shows background.
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(image, null, dstRectF, paint);
    }

    /**
     * Effects 3 (in) and 4 (out): the image is uncovered from the left over the frame before it,
     * or covered from the right by the background.
     */
    void drawWipeTransition(VideoSettings settings, Canvas canvas, Bitmap image, float time, float duration) {
        boolean in = time < settings.enterDuration;
        float progress = transitionProgress(time, duration, settings.host.duration, in);
        placeImage(settings, canvas, image, time, in);
        // The first segment has nothing under it and the outro needs background behind it;
        // otherwise the previous frame stays on the canvas for the wipe to uncover.
        if (!in || segments.indexOf(settings.host) == 0) canvas.drawColor(backgroundColor);
        canvas.save();
        // Example: on a 1280 px canvas at progress 0.25, an intro shows 320 px of the new image
        // and an outro still shows 960 px.
        canvas.clipRect(0, 0, (in ? progress : 1 - progress) * canvas.getWidth(), canvas.getHeight());
        // Fills the clipped strip so that the image's letterbox bars hide the old frame as well.
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(image, null, dstRectF, paint);
        // Restoring drops the clip, so later drawing such as text covers the whole canvas.
        canvas.restore();
    }

    /** 0 to 1 over the intro, or over the outro that ends the segment of that length. */
    static float transitionProgress(float time, float duration, float segmentLength, boolean in) {
        // Example: with a 0.5 s transition, an intro at 0.25 s gives 0.5, and in a 5 s segment an
        // outro at 4.75 s gives (4.75 - 4.5) / 0.5 = 0.5.
        float progress = in ? time / duration : (time - (segmentLength - duration)) / duration;
        // Clamped, so times before or after the transition give 0 or 1.
        return Math.max(0, Math.min(1, progress));
    }

    /** out gets the rect of an image of that size fitted into the box and centred in it. */
    static void fitImage(int boxWidth, int boxHeight, float imageWidth, float imageHeight, RectF out) {
        // Width over height. A wide 1000x500 image in a 320x200 box keeps width 320 and height
        // 160, which gives the rect (0, 20, 320, 180).
        float ratio = imageWidth / imageHeight;
        float width = boxWidth;
        float height = width / ratio;
        // When the image is too tall, height decides: 500x1000 becomes 100x200 at left 110.
        if (height > boxHeight) {
            height = boxHeight;
            width = height * ratio;
        }
        float left = (boxWidth - width) / 2;
        float top = (boxHeight - height) / 2;
        out.set(left, top, left + width, top + height);
    }

    /**
     * Puts the image's rect in dstRectF: fitted, or at the zoom that the main effect starts (6)
     * or ends (5) with, so that the transition joins it.
     */
    private void placeImage(VideoSettings settings, Canvas canvas, Bitmap image, float time, boolean in) {
        // The image's fit into the whole canvas, kept only for its size.
        fitImage(canvas.getWidth(), canvas.getHeight(), image.getWidth(), image.getHeight(), fillRect);
        float fitWidth = fillRect.width();
        float fitHeight = fillRect.height();
        // The intro starts at the zoom when the main effect is 6, and the outro ends at it when
        // the effect is 5; any other case uses a zoom of 1.
        float zoom = settings.duringEffect == (in ? 6 : 5) ? settings.zoom : 1;
        // Overwrites fillRect with a rect of the same size centred in the canvas.
        prepareBounds(canvas, fitWidth, fitHeight, fitWidth * zoom, fitHeight * zoom);
        // computeOffset reads the zoom back as the ratio of dstRectF's width to fillRect's width.
        computeOffset(settings, canvas, time, dstRectF, fillRect);
        // The scaled rect is centred in the canvas and then moved by the focus shift.
        dstRectF.offsetTo((canvas.getWidth() - dstRectF.width()) / 2 + offset.x, (canvas.getHeight() - dstRectF.height()) / 2 + offset.y);
        // Keeps a copy of where the image lands, taken before the slide offset is applied.
        imageBounds.set(dstRectF);
    }

    /**
     * dstRectF gets the scaled image's size, fillRect the fitted image's rect in the canvas.
     */
    void prepareBounds(Canvas canvas, float fitWidth, float fitHeight, float scaledWidth, float scaledHeight) {
        dstRectF.set(0, 0, scaledWidth, scaledHeight);
        float left = (canvas.getWidth() - fitWidth) / 2;
        float top = (canvas.getHeight() - fitHeight) / 2;
        fillRect.set(left, top, left + fitWidth, top + fitHeight);
    }

    /**
     * The shift that keeps the focus point (settings focusX, focusY, in fitted-image pixels) where
     * it is in the fitted image while the image is zoomed about the canvas centre. The focus at
     * the image's centre gives no shift.
     */
    void computeOffset(VideoSettings settings, Canvas canvas, float time, RectF dst, RectF fill) {
        // Example: at zoom 1.2 with a fitted width of 320 and focusX 100, x shifts by 0.2 * (160 -
        // 100) = 12. Zooming about the centre moves the point to 88, and the shift brings it back
        // to 100.
        float zoom = dst.width() / fill.width();
        offset.set((zoom - 1) * (fill.width() / 2 - settings.focusX), (zoom - 1) * (fill.height() / 2 - settings.focusY));
    }

    /**
     * Works the style out for this canvas: the 320x200 preview frame, centred in it, is scaled to
     * fit it. The offsets are the preview's: the aligned x and the last line's baseline.
     */
    void prepareText(TextStyle style, Canvas canvas) {
        text = style;
        // Example: a 1280x720 canvas gives min(4, 3.6) = 3.6, so height limits the scale.
        textScale = Math.min(canvas.getWidth() / 320f, canvas.getHeight() / 200f);
        textPaint.setTypeface(style.typeface);
        textPaint.setTextAlign(style.align);
        textPaint.setTextSize(style.textSize * textScale);
        // In that example the scaled preview is 1152 px wide, so x starts at (1280 - 1152) / 2 =
        // 64 and then adds offsetX * 3.6.
        textX = (canvas.getWidth() - 320 * textScale) / 2 + style.offsetX * textScale;
        textY = (canvas.getHeight() - 200 * textScale) / 2 + style.offsetY * textScale;
    }

    /**
     * Draws the prepared lines upwards from the last one, in the text's colour with its shadow,
     * as the preview does.
     */
    void drawText(Canvas canvas, TextStyle text, VideoSettings settings, float time) {
        // A style with no lines draws nothing.
        if (text.lines == null) return;
        textPaint.setColor(text.color);
        // The shadow radius scales with the text so that it looks as it does in the preview.
        textPaint.setShadowLayer(text.shadowRadius * textScale, 0, 0, text.shadowColor);
        // Line spacing comes from the font at its scaled size.
        float spacing = textPaint.getFontSpacing();
        for (int i = 0; i < text.lines.length; i++) {
            canvas.drawText(text.lines[i], textX, textY - (text.lines.length - 1 - i) * spacing, textPaint);
        }
    }

    //---- VideoRendererWorker's renderers ----//

    /** Cleared when the worker's render ends. */
    static boolean running;
    /** The canvas of the worker's render thread that this renderer draws into. */
    Canvas canvas;

    /**
     * Binds the worker's canvas, and the segment list starts empty.
     */
    FrameRenderer(Context context, ArrayList<Thumbnail> thumbnails, Canvas canvas) {
        this(new ArrayList<Segment>());
        this.canvas = canvas;
    }

    /** The worker's frame: the thumbnail's image fitted into the canvas, over the background. */
    void drawImage(Bitmap image, float seconds, int thumbnailIndex) {
        // Fitted and centred as in the preview, with background on the uncovered bars.
        fitImage(canvas.getWidth(), canvas.getHeight(), image.getWidth(), image.getHeight(), fillRect);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(image, null, fillRect, paint);
    }

    /** The captions shown at that time, over the frame. */
    void drawOverlays(ArrayList<OverlayRectangle> overlays, float seconds) {
        for (OverlayRectangle overlay : overlays) {
            // The window includes both ends: a caption from 2 to 5 s shows at exactly 2.0 and 5.0.
            if (seconds < overlay.getStart() || seconds > overlay.getEnd()) continue;
            // Laid out again for each caption, since each may have its own style.
            prepareText(overlay.getStyle(), canvas);
            drawText(canvas, overlay.getStyle(), null, seconds);
        }
    }

    void release() {
        // Drops the reference to the canvas, so later drawing needs a new renderer.
        canvas = null;
    }
}
