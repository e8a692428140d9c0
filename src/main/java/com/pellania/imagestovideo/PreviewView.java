/*
 * A SurfaceView that shows the editor's live preview and turns touches on it into segment edits.
 * drawFrame first has renderFrame compose the current segment, with its enter, main or exit
 * effect, overlay and focus mark, into the PreviewRenderer's shared frame canvas under
 * PreviewRenderer.lock; it then draws sourceBitmap into destRect on the surface and can add a
 * fading target mark. The touch listener maps view coordinates to bitmap pixels through destRect.
 * Depending on the editor's panelMode, it drags an overlay, moves the zoom focus, or treats a
 * short tap as a call to pickFocusPoint. These methods only read destRect, so its bounds decide
 * both where the preview appears and how touches map.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.pellania.editor.EditorFragment;

public final class PreviewView extends SurfaceView {
    public Rect clipRect;
    /**
     * On-screen rectangle that sourceBitmap is scaled into. Touches outside it are ignored, and
     * its left, top and size convert view coordinates into bitmap pixels.
     */
    public Rect destRect;
    public Rect spareRect;
    public Rect scratchRect;
    public MainActivity activity;
    SurfaceHolder holder;
    Paint paint;
    /**
     * Reference taken from the activity once, in the constructor. If the activity later assigns a
     * different bitmap to its field, this view keeps drawing and scaling against the old one.
     */
    Bitmap sourceBitmap;
    EditorFragment editor;
    PreviewRenderer renderer;
    /**
     * View coordinates of the last ACTION_DOWN, used for the tap distance check and as the centre
     * of the target mark.
     */
    int touchDownX;
    int touchDownY;
    /**
     * Segment that panel modes 2 and 1 edit. While it is null, both modes reject the touch on
     * ACTION_DOWN.
     */
    Segment thumbnailToEdit = null;
    /**
     * Copied lazily from the editor on the first ACTION_DOWN.
     */
    PlaybackController previewController = null;
    /**
     * Time of the last ACTION_DOWN. It times the tap check and is also the clock start of the
     * target-mark animation, because pickFocusPoint runs on the ACTION_UP of that same gesture.
     */
    long touchStartNanos = 0;
    /**
     * Seconds elapsed since touchStartNanos, updated by drawFrame while the mark animates.
     */
    float animTime;
    int backgroundColor = Color.DKGRAY;
    /**
     * True while the target mark fades. drawFrame clears it once a second has passed, and the
     * redraw thread in pickFocusPoint loops while it stays true.
     */
    boolean animating = false;
    /**
     * Last playback position handed to drawFrame, which the redraw thread passes back in.
     */
    public float progress = 0.0f;
    /**
     * Re-selects the thumb that findThumbIndex reports, passing false. It is skipped when the
     * activity's current fragment gave no editor.
     */
    Runnable repaintTask = new Runnable() {
        @Override
        public final void run() {
            if (editor != null) editor.selectThumb(editor.findThumbIndex(), false);
        }
    };
    /**
     * The anonymous listener's fields carry drag state from ACTION_DOWN to the ACTION_MOVE events
     * that follow it.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        // Position of the ACTION_DOWN in sourceBitmap pixels, recorded in panel mode 2.
        int downImageX;
        int downImageY;
        int deltaX;
        int deltaY;
        // Overlay offsets at ACTION_DOWN. Each move sets the offset to this start value plus the
        // total delta since the down, so rounding never builds up across moves.
        int startOverlayX;
        int startOverlayY;
        // Bitmap pixels per view pixel, computed on ACTION_DOWN and reused by every ACTION_MOVE of
        // the same drag.
        float scaleX;
        float scaleY;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {

            // Every action outside destRect returns false, so a drag that leaves the picture stops
            // moving the overlay until it comes back.
            if (event.getX() < destRect.left
            || event.getX() > destRect.right
            || event.getY() < destRect.top
            || event.getY() > destRect.bottom) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // The editor's controller is fetched only on first use.
                if (previewController == null) previewController = editor.previewController;

                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                // Starts the timer used both by the tap test on ACTION_UP and by the target-mark
                // fade.
                touchStartNanos = System.nanoTime();

                // Example: a 1280-pixel-wide bitmap shown in a 640-pixel-wide destRect gives
                // scaleX 2. A touch 100 pixels right of destRect.left then maps to imageX 200.
                scaleX = sourceBitmap.getWidth() / (destRect.width() * 1.0f);
                scaleY = sourceBitmap.getHeight() / (destRect.height() * 1.0f);

                int imageX = (int) ((event.getX() - destRect.left) * scaleX);
                int imageY = (int) ((event.getY() - destRect.top) * scaleY);

                // Mode 2 drags the overlay of thumbnailToEdit.
                if (editor.panelMode == 2) {

                    if (thumbnailToEdit == null) return false;

                    // Only start dragging when the touch is near the overlay
                    int distY = Math.abs(thumbnailToEdit.style.bounds.centerY() - imageY);
                    // The accepted box reaches the overlay's full width and height, plus 5 dp, on
                    // each side of its centre. Example: bounds 200 wide centred at x 500 accept
                    // imageX from 300 − m to 700 + m, where m is 5 dp in pixels.
                    int distX = Math.abs(thumbnailToEdit.style.bounds.centerX() - imageX);
                    int maxDistX = thumbnailToEdit.style.bounds.width()
                            + (int) FileUtils.dpToPx(activity.getApplicationContext(), 5.0f);
                    int maxDistY = thumbnailToEdit.style.bounds.height()
                            + (int) FileUtils.dpToPx(activity.getApplicationContext(), 5.0f);
                    if (distX > maxDistX || distY > maxDistY) return false;

                    // Recorded only once the touch is accepted, so a rejected touch leaves the
                    // previous drag's start values in place.
                    downImageX = imageX;
                    downImageY = imageY;
                    startOverlayX = thumbnailToEdit.style.offsetX;
                    startOverlayY = thumbnailToEdit.style.offsetY;
                } else if (editor.panelMode == 1) {

                    // Mode 1 moves the zoom focus of thumbnailToEdit to the touched point.
                    if (thumbnailToEdit == null) return false;

                    // Moves the zoom focus of the edited thumbnail to the touched point
                    float touchX = imageX;
                    float touchY = imageY;
                    // renderer.imageBounds holds where renderFrame last placed the image in
                    // frame-canvas pixels. A touch outside it leaves the focus unchanged but still
                    // refreshes.
                    if (touchX > renderer.imageBounds.left && touchX < renderer.imageBounds.right
                            && touchY > renderer.imageBounds.top && touchY < renderer.imageBounds.bottom) {
                        // Fits the segment's aspect ratio into the frame canvas. Example: a
                        // 1280×720 canvas with a 1000×1000 segment gives ratio 1; 1280 / 1 exceeds
                        // 720, so the fitted size is 720×720.
                        int canvasWidth = renderer.frameCanvas.getWidth();
                        int canvasHeight = renderer.frameCanvas.getHeight();
                        float imageRatio = thumbnailToEdit.size.x / (thumbnailToEdit.size.y * 1.0f);
                        float fitWidth = canvasWidth;
                        float fitHeight = canvasHeight;
                        if (fitWidth / imageRatio > fitHeight) {
                            fitWidth = fitHeight * imageRatio;
                        } else {
                            fitHeight = fitWidth / imageRatio;
                        }
                        // Ratio of the zoomed image size to its unzoomed fitted size. Dividing the
                        // touch offset by it stores the focus in fitted coordinates. Example:
                        // imageBounds 1440 wide against fitWidth 720 gives 2, so a touch 300
                        // pixels right of imageBounds.left sets focusX to 150.
                        float boundsScaleX = renderer.imageBounds.width() / (fitWidth * 1.0f);
                        float boundsScaleY = renderer.imageBounds.height() / (fitHeight * 1.0f);
                        thumbnailToEdit.settings.focusX = (int) ((touchX - renderer.imageBounds.left) / boundsScaleX);
                        thumbnailToEdit.settings.focusY = (int) ((touchY - renderer.imageBounds.top) / boundsScaleY);
                    }
                    // Returns false after refreshing. Mode 0 instead returns true on ACTION_DOWN
                    // to keep receiving the gesture, which its tap test on ACTION_UP needs.
                    previewController.refreshScreen();
                    return false;
                } else {
                    return true;
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // Only mode 2 handles moves, relying on scaleX, scaleY and downImageX/downImageY
                // set by the accepted ACTION_DOWN.
                if (editor.panelMode == 2) {

                    int imageX = (int) ((event.getX() - destRect.left) * scaleX);
                    int imageY = (int) ((event.getY() - destRect.top) * scaleY);

                    deltaX = imageX - downImageX;
                    deltaY = imageY - downImageY;

                    thumbnailToEdit.style.offsetX = startOverlayX + deltaX;
                    thumbnailToEdit.style.offsetY = startOverlayY + deltaY;

                    // The renderer's overlay is updated from the new offsets before the refresh,
                    // so the repaint shows the new position.
                    renderer.updateOverlay(thumbnailToEdit.style);

                    previewController.refreshScreen();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && editor.panelMode == 0) {

                // Nanoseconds converted to seconds.
                float interval = (System.nanoTime() - touchStartNanos) / 1000000000.0f;
                int threshold = (int) FileUtils.dpToPx(activity, 25.0f);
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                // The distance is the larger of the two axis movements. Example: down at (100,
                // 100) and up at (110, 130) gives 30. That is not below a 25 dp threshold on a
                // density-1 screen, so it is not a tap.
                int distance = Math.max(Math.abs(upX - touchDownX), Math.abs(upY - touchDownY));

                // A short tap picks the zoom focus point
                if (interval < 0.33f && distance < threshold) {
                    pickFocusPoint(upX, upY);
                }
            }

            // Every other handled case, including moves outside mode 2, consumes the event.
            return true;
        }
    };

    /**
     * The context must be a MainActivity, or the cast throws. The activity's current fragment must
     * be an EditorFragment or null. The preview bitmap and renderer are taken from the activity
     * here, once.
     */
    public PreviewView(Context context) {
        super(context);
        activity = (MainActivity) context;
        editor = (EditorFragment) activity.currentFragment;
        sourceBitmap = activity.previewBitmap;
        renderer = activity.renderer;
        holder = getHolder();
        paint = new Paint();
        // Bitmap filtering smooths the scaling of sourceBitmap into destRect.
        paint.setFilterBitmap(true);
        clipRect = new Rect();
        destRect = new Rect();
        spareRect = new Rect();
        scratchRect = new Rect();
        this.setOnTouchListener(touchListener);
    }

    /**
     * progress is stored before the null check, so the redraw thread sees the newest position even
     * when no bitmap is given. renderFrame writes into the renderer's frame canvas even when the
     * surface is not yet valid.
     */
    public final void drawFrame(Bitmap bitmap, float progress) {
        this.progress = progress;
        if (bitmap == null) return;
        renderFrame(bitmap, progress);
        if (holder.getSurface() == null || !holder.getSurface().isValid()) return;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        canvas.drawColor(backgroundColor);
        // The null source rectangle draws all of sourceBitmap stretched to destRect.
        canvas.drawBitmap(sourceBitmap, null, destRect, paint);
        if (animating) {
            // Elapsed time is measured from touchStartNanos, the ACTION_DOWN of the tap that
            // started the animation.
            animTime = (System.nanoTime() - touchStartNanos) / 1000000000.0f;
            if (animTime > 1) {
                animating = false;
            } else {
                // Fading target mark at the tapped point
                if (renderer.targetIcon == null) {
                    renderer.targetIcon = BitmapFactory.decodeResource(renderer.activity.getResources(),
                            R.drawable.target);
                }
                // Alpha ramps from 0 to 255 over the first 0.2 s, stays at 255 until 0.8 s, then
                // falls back over the last 0.2 s. Example: 0.1 s gives 127 and 0.9 s also gives
                // 127.
                int alpha = animTime < 0.2f ? (int) (animTime / 0.2f * 255.0f)
                        : animTime > 0.8f ? (int) ((1.0f - animTime) / 0.2f * 255.0f) : 255;
                // This sets the alpha on the renderer's shared paint. renderFrame resets it to 255
                // before its next frame.
                renderer.paint.setAlpha(alpha);
                // The mark is centred on the tap in view coordinates, on the surface canvas rather
                // than the frame canvas.
                canvas.drawBitmap(renderer.targetIcon, touchDownX - renderer.targetIcon.getWidth() / 2,
                        touchDownY - renderer.targetIcon.getHeight() / 2, renderer.paint);
            }
        }
        holder.unlockCanvasAndPost(canvas);
    }

    // Draws the current segment with its transition effect into the renderer's frame
    private void renderFrame(Bitmap bitmap, float progress) {
        // Holds the lock for the whole frame, because the renderer's frame canvas, matrix, paint
        // and rects are shared and reused by each step below.
        synchronized (PreviewRenderer.lock) {
            renderer.paint.setAlpha(255);
            // Only the editor has a playback controller to read the segment position from.
            if (!(renderer.activity.currentFragment instanceof EditorFragment)) return;
            EditorFragment fragment = (EditorFragment) renderer.activity.currentFragment;
            int index = fragment.previewController.segmentIndex;
            // Clamps the controller's index into the list. Example: with 3 segments, index 5
            // becomes 2. With an empty list it becomes −1, so the get below throws and the frame
            // is skipped.
            if (index >= renderer.activity.thumbs.size()) {
                index = renderer.activity.thumbs.size() - 1;
            } else if (index < 0) {
                index = 0;
            }
            // Time inside the current segment, in the same units as progress and the segment's
            // durations.
            float time = progress - fragment.previewController.segmentStart;

            Segment segment;
            Transition transition;
            try {
                segment = renderer.activity.thumbs.get(index);
                // If no segment or transition can be obtained, nothing is drawn for this frame.
                transition = Transition.of(segment);
            } catch (Exception e) {
                return;
            }

            try {
                // Without a transition, the bitmap is drawn fitted and the overlay is drawn with a
                // null transition at time 0.
                if (transition == null) {
                    renderer.drawFitted(renderer.frameCanvas, bitmap);
                    if (renderer.activity.thumbs.get(index).style != null) {
                        renderer.drawOverlay(renderer.frameCanvas, renderer.activity.thumbs.get(index).style,
                                null, 0.0f);
                        if (fragment.panelMode == 2) renderer.drawOverlayFrame();
                    }
                    return;
                }

                // Keeps a reference to the renderer's frame bitmap in previousFrame, which the
                // slide-in case draws from.
                renderer.previousFrame = renderer.frameBitmap;
                Canvas canvas = renderer.frameCanvas;
                renderer.matrix.reset();
                renderer.paint.setAlpha(255);

                int effect;
                float effectDuration;
                // Picks the phase. Example: a 5 s segment with 1 s enter and 1 s exit uses the
                // enter effect with duration 1 at time 0.5, and the main effect with duration 3 at
                // time 3. Time exactly 4 still counts as main, because the test is "not greater
                // than". Time 4.5 uses the exit effect with duration 1.
                if (time < transition.enterDuration) {
                    effect = transition.enterEffect;
                    effectDuration = transition.enterDuration;
                } else if (!(time > transition.segment.duration - transition.exitDuration)) {
                    effect = transition.effect;
                    effectDuration = transition.segment.duration - transition.enterDuration - transition.exitDuration;
                } else {
                    effect = transition.exitEffect;
                    effectDuration = transition.exitDuration;
                }

                // Size of the bitmap fitted into the frame
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
                float canvasWidth = width;
                float fitHeight = canvasWidth / ratio;
                float canvasHeight = height;
                float fitWidth;
                if (fitHeight > canvasHeight) {
                    fitHeight = canvasHeight;
                    fitWidth = canvasHeight * ratio;
                } else {
                    fitWidth = canvasWidth;
                }

                // Codes 1 and 2 share drawSlide, and 3 and 4 share drawPush; both helpers receive
                // the whole transition. Any code without a case, including 0, takes the default
                // fitted drawing.
                switch (effect) {
                    case 1:
                    case 2:
                        renderer.drawSlide(transition, canvas, bitmap, time, effectDuration);
                        break;
                    case 3:
                    case 4:
                        renderer.drawPush(transition, canvas, bitmap, time, effectDuration);
                        break;
                    case 5: {
                        // Zoom in
                        float zoomRange = transition.zoom - 1.0f;
                        float scaledWidth = fitWidth
                                * (1.0f + (time - transition.enterDuration) / effectDuration * zoomRange);
                        float scaledHeight = scaledWidth / ratio;
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        // Centres the scaled image, then shifts it by the offset
                        // computeFocusOffset derives for the focus point. imageBounds records the
                        // result for touch mapping and the focus mark.
                        float left = (canvasWidth - scaledWidth) / 2.0f + renderer.focusOffset.x;
                        float top = (canvasHeight - scaledHeight) / 2.0f + renderer.focusOffset.y;
                        renderer.imageBounds.set(left, top, renderer.dstRect.width() + left,
                                renderer.dstRect.height() + top);
                        // Scaling is applied before the translation, so left and top are in canvas
                        // pixels, not bitmap pixels.
                        renderer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1.0f),
                                scaledHeight / (bitmap.getHeight() * 1.0f));
                        renderer.matrix.postTranslate(left, top);
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(bitmap, renderer.matrix, renderer.paint);
                        break;
                    }
                    case 6: {
                        // Zoom out
                        float zoom = transition.zoom;
                        // The mirror of case 5: the scale starts at zoom and drops toward 1.
                        // Example: zoom 2 with a quarter of effectDuration elapsed past
                        // enterDuration gives 2 − 0.25 × 1 = 1.75 × fitWidth.
                        float scaledWidth = fitWidth
                                * (zoom - (time - transition.enterDuration) / effectDuration * (zoom - 1.0f));
                        float scaledHeight = scaledWidth / ratio;
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        float left = (canvasWidth - scaledWidth) / 2.0f + renderer.focusOffset.x;
                        float top = (canvasHeight - scaledHeight) / 2.0f + renderer.focusOffset.y;
                        renderer.imageBounds.set(left, top, renderer.dstRect.width() + left,
                                renderer.dstRect.height() + top);
                        renderer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1.0f),
                                scaledHeight / (bitmap.getHeight() * 1.0f));
                        renderer.matrix.postTranslate(left, top);
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(bitmap, renderer.matrix, renderer.paint);
                        break;
                    }
                    case 7: {
                        // Slide in from the left over the previous frame
                        float scaledWidth;
                        float scaledHeight;
                        // When the main effect is 6, the image enters already enlarged to
                        // transition.zoom, the scale at which case 6 starts.
                        if (transition.effect == 6) {
                            scaledWidth = transition.zoom * fitWidth;
                            scaledHeight = scaledWidth / ratio;
                        } else {
                            scaledWidth = fitWidth;
                            scaledHeight = fitHeight;
                        }
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        float left = (canvasWidth - scaledWidth) / 2.0f + renderer.focusOffset.x;
                        float top = (canvasHeight - scaledHeight) / 2.0f + renderer.focusOffset.y;
                        renderer.imageBounds.set(left, top, renderer.dstRect.width() + left,
                                renderer.dstRect.height() + top);
                        // Once the slide time has run out, the image is simply drawn at its
                        // resting place.
                        if (!(time < effectDuration)) {
                            renderer.dstRect.set(left, top, left + scaledWidth, top + scaledHeight);
                            canvas.drawColor(renderer.backgroundColor);
                            canvas.drawBitmap(bitmap, null, renderer.dstRect, renderer.paint);
                            break;
                        }
                        float frameWidth = canvas.getWidth();
                        // Sine easing makes the slide start fast and slow down. Example: halfway
                        // through, with a 1280-wide frame, slide is 1280 × sin(π/4) ≈ 905 and
                        // remaining ≈ 375, so the image's left edge sits 375 pixels right of its
                        // resting left.
                        float slide = (float) (Math.sin(Math.PI / 2 * (time / effectDuration)) * frameWidth);
                        float remaining = frameWidth - slide;
                        float slideLeft = left + remaining;
                        // The first segment has no earlier frame, so the background is cleared
                        // instead.
                        if (renderer.activity.thumbs.indexOf(transition.segment) == 0) {
                            canvas.drawColor(renderer.backgroundColor);
                        } else {
                            renderer.dstRect.set(0.0f, 0.0f, frameWidth, canvas.getHeight());
                            renderer.dstRect.offset(-frameWidth, 0.0f);
                            renderer.maskRect.set(renderer.dstRect);
                            canvas.drawBitmap(renderer.previousFrame, null, renderer.dstRect, renderer.paint);
                        }
                        renderer.dstRect.set(slideLeft, top, slideLeft + scaledWidth, top + scaledHeight);
                        renderer.paint.setStyle(Paint.Style.FILL);
                        renderer.paint.setColor(renderer.backgroundColor);
                        // The mask band starts at x = remaining and is filled with the background
                        // before the incoming image is drawn over it. In the example, it covers
                        // everything from x 375 rightward.
                        renderer.maskRect.offsetTo(remaining, 0.0f);
                        canvas.drawRect(renderer.maskRect, renderer.paint);
                        canvas.drawBitmap(bitmap, null, renderer.dstRect, renderer.paint);
                        break;
                    }
                    case 8: {
                        // Grow from the center
                        float zoom;
                        // Growth runs linearly from 0 to zoom and is capped at zoom. Example: zoom
                        // 1 at half of effectDuration draws 0.5 × fitWidth, so 360 for a 720-wide
                        // fit.
                        if (transition.effect == 6) {
                            zoom = transition.zoom;
                        } else {
                            zoom = 1.0f;
                        }
                        float grow = time / effectDuration * zoom;
                        float scaledWidth = fitWidth * (!(grow > zoom) ? grow : zoom);
                        float scaledHeight = scaledWidth / ratio;
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        float left = (canvasWidth - scaledWidth) / 2.0f + renderer.focusOffset.x;
                        float top = (canvasHeight - scaledHeight) / 2.0f + renderer.focusOffset.y;
                        renderer.imageBounds.set(left, top, renderer.dstRect.width() + left,
                                renderer.dstRect.height() + top);
                        renderer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1.0f),
                                scaledHeight / (bitmap.getHeight() * 1.0f));
                        renderer.matrix.postTranslate(left, top);
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(bitmap, renderer.matrix, renderer.paint);
                        break;
                    }
                    case 9: {
                        // Grow while rotating
                        float zoom;
                        if (transition.effect == 6) {
                            zoom = transition.zoom;
                        } else {
                            zoom = 1.0f;
                        }
                        float fraction = time / effectDuration;
                        float grow = fraction * zoom;
                        // Caps the scale at zoom once the fraction passes 1.
                        if (!(grow > zoom)) {
                            zoom = grow;
                        }
                        float scaledWidth = fitWidth * zoom;
                        float scaledHeight = fitHeight * zoom;
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        float left = (canvasWidth - scaledWidth) / 2.0f + renderer.focusOffset.x;
                        float top = (canvasHeight - scaledHeight) / 2.0f + renderer.focusOffset.y;
                        renderer.imageBounds.set(left, top, renderer.dstRect.width() + left,
                                renderer.dstRect.height() + top);
                        float bitmapScaleX = scaledWidth / (bitmap.getWidth() * 1.0f);
                        float bitmapScaleY = scaledHeight / (bitmap.getHeight() * 1.0f);
                        // Angle = 180 + degrees(cos(π + fπ) × π). f = 0 gives 0°, f = 0.5 gives
                        // 180° and f = 1 gives 360°, so the image turns one full eased revolution
                        // while it grows.
                        float angle = 180.0f
                                + (float) Math.toDegrees(Math.cos(Math.PI + fraction * Math.PI) * Math.PI);
                        renderer.matrix.preScale(bitmapScaleX, bitmapScaleY);
                        renderer.matrix.postTranslate(left, top);
                        // The rotation comes after the translation, so it turns the placed image
                        // about the centre of the frame.
                        renderer.matrix.postRotate(angle, width / 2, height / 2);
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(bitmap, renderer.matrix, renderer.paint);
                        break;
                    }
                    case 10: {
                        // Fade in
                        float scaledWidth;
                        float scaledHeight;
                        if (transition.effect == 6) {
                            scaledWidth = transition.zoom * fitWidth;
                            scaledHeight = scaledWidth / ratio;
                        } else {
                            scaledWidth = fitWidth;
                            scaledHeight = fitHeight;
                        }
                        // The fade fraction rises over six times effectDuration. Example:
                        // effectDuration 1 and time 0.6 give 0.1, which is alpha 25. It reaches 1
                        // only at time 6.
                        float fade = time / (effectDuration * 6.0f);
                        renderer.prepareZoom(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                        renderer.computeFocusOffset(transition, canvas, time, renderer.dstRect, renderer.maskRect);
                        float marginX = (canvasWidth - scaledWidth) / 2.0f;
                        float left = renderer.focusOffset.x + marginX;
                        float marginY = (canvasHeight - scaledHeight) / 2.0f;
                        float top = renderer.focusOffset.y + marginY;
                        renderer.dstRect.set(left, top, left + scaledWidth, top + scaledHeight);
                        if (!(fade > 1.0f)) {
                            // For the first segment, the frame is cleared to opaque background and
                            // the image is drawn at the fade alpha. Other segments keep the
                            // canvas's earlier contents, and the image and margin bands are laid
                            // over them at that alpha.
                            if (renderer.activity.thumbs.indexOf(transition.segment) == 0) {
                                renderer.paint.setColor(renderer.backgroundColor);
                                renderer.paint.setAlpha(255);
                                renderer.paint.setStyle(Paint.Style.FILL);
                                renderer.maskRect.set(0.0f, 0.0f, canvasWidth, canvasHeight);
                                canvas.drawRect(renderer.maskRect, renderer.paint);
                                renderer.paint.setAlpha((int) (255.0f * fade));
                                canvas.drawBitmap(bitmap, null, renderer.dstRect, renderer.paint);
                            } else {
                                renderer.paint.setColor(renderer.backgroundColor);
                                renderer.paint.setAlpha((int) (255.0f * fade));
                                renderer.paint.setStyle(Paint.Style.FILL);
                                renderer.maskRect.set(0.0f, 0.0f, marginX, canvasHeight);
                                canvas.drawRect(renderer.maskRect, renderer.paint);
                                // The right band reuses the left band's width of marginX, starting
                                // at the image's right edge. The bottom band likewise reuses the
                                // top band's height.
                                renderer.maskRect.offsetTo(renderer.dstRect.right, 0.0f);
                                canvas.drawRect(renderer.maskRect, renderer.paint);
                                renderer.maskRect.set(0.0f, 0.0f, canvasWidth, marginY);
                                canvas.drawRect(renderer.maskRect, renderer.paint);
                                renderer.maskRect.offsetTo(0.0f, renderer.dstRect.bottom);
                                canvas.drawRect(renderer.maskRect, renderer.paint);
                                canvas.drawBitmap(bitmap, null, renderer.dstRect, renderer.paint);
                            }
                        } else {
                            // Past the fade, everything is opaque.
                            renderer.paint.setAlpha(255);
                            renderer.frameCanvas.drawColor(renderer.backgroundColor);
                            canvas.drawBitmap(bitmap, null, renderer.dstRect, renderer.paint);
                        }
                        break;
                    }
                    default:
                        renderer.drawFitted(canvas, bitmap);
                        break;
                }

                // The overlay is drawn after the image so it sits on top. Mode 2 also draws the
                // overlay's editing frame.
                if (renderer.activity.thumbs.get(index).style != null) {
                    renderer.drawOverlay(renderer.frameCanvas, renderer.activity.thumbs.get(index).style,
                            transition, time);
                    if (fragment.panelMode == 2) renderer.drawOverlayFrame();
                }

                // Mark the zoom focus point while it is being edited
                if (transition.effect != 0 && fragment.panelMode == 1) {
                    if (renderer.targetIcon == null) {
                        renderer.targetIcon = BitmapFactory.decodeResource(renderer.activity.getResources(),
                                R.drawable.target);
                    }
                    int frameWidth = renderer.frameCanvas.getWidth();
                    int frameHeight = renderer.frameCanvas.getHeight();
                    // Recomputes the unzoomed fitted size of the segment, in the same way as the
                    // mode 1 touch code, so the stored focus maps back through the same scale.
                    float imageRatio = segment.size.x / (segment.size.y * 1.0f);
                    float imageWidth = frameWidth;
                    float imageHeight = imageWidth / imageRatio;
                    float frameHeightF = frameHeight;
                    if (imageHeight > frameHeightF) {
                        imageWidth = frameHeightF * imageRatio;
                        imageHeight = frameHeightF;
                    }
                    // Converts the focus from fitted coordinates to canvas pixels. Example: scale
                    // 2, focusX 150 and imageBounds.left −100 put the mark's centre at x 200.
                    float boundsScaleX = renderer.imageBounds.width() / (imageWidth * 1.0f);
                    float boundsScaleY = renderer.imageBounds.height() / (imageHeight * 1.0f);
                    float iconRatio = renderer.targetIcon.getHeight() / (renderer.targetIcon.getWidth() * 1.0f);
                    // The mark is 48 dp wide, with its height following the icon's own aspect
                    // ratio.
                    float iconWidth = FileUtils.dpToPx(renderer.activity.getApplicationContext(), 48.0f);
                    float iconHeight = iconRatio * iconWidth;
                    float iconLeft = transition.focusX * boundsScaleX + renderer.imageBounds.left - iconWidth / 2.0f;
                    float iconTop = transition.focusY * boundsScaleY + renderer.imageBounds.top - iconHeight / 2.0f;
                    renderer.dstRect.set(iconLeft, iconTop, iconWidth + iconLeft, iconHeight + iconTop);
                    renderer.frameCanvas.drawBitmap(renderer.targetIcon, null, renderer.dstRect, renderer.paint);
                }
            } catch (Exception e) {
                // Any failure while drawing is logged, and the frame keeps whatever was drawn
                // before it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting null makes panel modes 2 and 1 reject touches.
     */
    public final void setThumbnailToEdit(Segment thumb) {
        thumbnailToEdit = thumb;
    }

    // Sets the zoom focus of the segment under the playhead to the tapped point
    private void pickFocusPoint(int x, int y) {
        Segment thumb = editor.findThumbAtPlayhead();
        // Segments without settings have no focus to set.
        if (thumb.settings == null) return;

        // Fits the segment into the frame canvas. bitmapWidth shrinks only when the fitted height
        // would overflow the canvas height.
        int bitmapWidth = renderer.frameCanvas.getWidth();
        int bitmapHeight = renderer.frameCanvas.getHeight();

        float bitmapRatio = thumb.size.x / (thumb.size.y * 1.0f);
        float canvasWidth = bitmapWidth;

        int fittedHeight = (int) (canvasWidth / bitmapRatio);
        if (fittedHeight > bitmapHeight) {
            bitmapWidth = (int) (bitmapHeight * bitmapRatio);
            fittedHeight = bitmapHeight;
        }

        // Makes the tap relative to destRect's top-left corner.
        int imageX = x - destRect.left;
        int imageY = y - destRect.top;

        // Maps view pixels to frame-canvas pixels. Example: a 640-wide destRect over a 1280-wide
        // canvas gives 0.5, so an offset of 100 becomes 200.
        float scaleX = destRect.width() / (canvasWidth * 1.0f);
        float scaleY = destRect.height() / (bitmapHeight * 1.0f);

        // Makes the point relative to where the image was last placed in the frame.
        imageX = (int) (imageX / scaleX) - (int) renderer.imageBounds.left;
        imageY = (int) (imageY / scaleY) - (int) renderer.imageBounds.top;

        // Taps outside the placed image change nothing and start no animation.
        if (imageX < 0 || imageX > renderer.imageBounds.width()) return;
        if (imageY < 0 || imageY > renderer.imageBounds.height()) return;

        // Only segments whose main effect is 5 or 6 accept a new focus. This is checked after the
        // bounds test.
        if (thumb.settings.duringEffect != 5 && thumb.settings.duringEffect != 6) return;

        // Same zoomed-to-fitted ratio as in the mode 1 touch code, so the focus is stored
        // unzoomed.
        scaleX = renderer.imageBounds.width() / (bitmapWidth * 1.0f);
        scaleY = renderer.imageBounds.height() / (fittedHeight * 1.0f);

        // Guards the divisions below when imageBounds is empty.
        if (scaleX == 0) scaleX = 0.0001f;
        if (scaleY == 0) scaleY = 0.0001f;

        thumb.settings.focusX = (int) (imageX / scaleX);
        thumb.settings.focusY = (int) (imageY / scaleY);

        // A tap during a running animation updates the focus but does not restart the fade. The
        // clock still counts from this tap's ACTION_DOWN.
        if (!animating) {
            animating = true;
            animTime = 0;

            // Keep redrawing for the target mark while playback is stopped
            if (!editor.previewController.playing) {
                new Thread() {
                    @Override
                    public final void run() {
                        while (animating) {
                            // Redraws the activity's current image at the last stored progress.
                            drawFrame(activity.currentImage, progress);
                        }
                    }
                }.start();
            }
        }
    }

}
