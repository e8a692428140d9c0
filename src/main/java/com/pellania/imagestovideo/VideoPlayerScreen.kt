/*
 * Draws the current video frame scaled into a centred preview rectangle, then layers an optional
 * target marker, the resize-handle overlay and the active editable's crop frame or highlight on
 * top. layoutPreview computes dstRect on every layout and mirrors it into
 * ResizeHandles.drawBounds; the target position and touch mapping both convert between view pixels
 * and frame pixels through the overlay frame scaled into dstRect. beginTouch stores a touched
 * point as the selected segment's offset and starts a short fade of the target marker.
 * finishGesture turns the drag recorded in cropState into a transform, move, rotate or reshape
 * action passed to perform, then clears the handle state. Drawing needs a current frame on the
 * activity and a MainFragment as current fragment.
 */
package com.pellania.imagestovideo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.SurfaceView

import androidx.core.content.res.ResourcesCompat

import com.pellania.fragments.MainFragment

import g9.InvalidateListener

import kotlin.math.sin

import o2.MathUtils

import q8.FrameListener
import q8.PreviewOverlay
import q8.Sizes
import q8.TouchHandler
import q8.toBitmap

import t8.MoveLayer
import t8.ReshapeLayer
import t8.RotateLayer
import t8.TransformSegments

import u8.CropState

import v5.ViewUtils

class VideoPlayerScreen(context: Context, attrs: AttributeSet): SurfaceView(context, attrs), FrameListener {

    /**
     * Screen rectangle the frame bitmap is drawn into; written by layoutPreview and read by onDraw
     * and getVisibleRectOfCurrentFrame.
     */
    val dstRect = Rect()

    lateinit var cropState: CropState

    private var activity: MainActivity = (context as MainActivity)

    private var handleSize = 12f

    private val handlePaint = Paint()
    private val handleLine = ViewUtils.dp(1, activity)
    private val handleLineShadow = ViewUtils.dp(4, activity)
    private val handleRadius = ViewUtils.dp(6, activity)
    private val handleOutside = ViewUtils.dp(16, activity)
    private val handleInside = ViewUtils.dp(20, activity)

    /* Target */

    var onTextSelected: InvalidateListener? = null

    /**
     * Fade length in milliseconds for the target marker started by beginTouch.
     */
    private val animDuration = 200L

    private val targetPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    /**
     * True while the marker fade runs; touchTime holds its start in milliseconds and goes back to
     * 0 when the fade ends.
     */
    private var animating = false
    private var touchTime = 0L

    private var targetBitmap: Bitmap? = null
    /**
     * View coordinates of the marker centre: recomputed each frame while idle, held at the touch
     * point while animating.
     */
    private var touchX = 0f
    private var touchY = 0f

    /**
     * Each edge of the overlay frame, given in frame pixels, is scaled by dstRect size over frame
     * size and offset by dstRect's origin. Example: dstRect left 10 and width 500, frame width
     * 1000, overlay left 200 gives 10 + 0.5 * 200 = 110. Needs currentFrame and the overlay to be
     * non-null.
     */
    private fun getVisibleRectOfCurrentFrame(): RectF {
        val rect =
            RectF(
                dstRect.left + (dstRect.width().toFloat() / activity.currentFrame!!.width) * activity.getResizeHandles().overlay!!.frame.left,
                dstRect.top + (dstRect.height().toFloat() / activity.currentFrame!!.height) * activity.getResizeHandles().overlay!!.frame.top,
                dstRect.left + (dstRect.width().toFloat() / activity.currentFrame!!.width) * activity.getResizeHandles().overlay!!.frame.right,
                dstRect.top + (dstRect.height().toFloat() / activity.currentFrame!!.height) * activity.getResizeHandles().overlay!!.frame.bottom
            )

        return rect
    }

    val fragment: MainFragment
        get() = activity.currentFragment as MainFragment

    /**
     * The TouchHandler result is not stored here. setWillNotDraw(false) is needed because a
     * SurfaceView skips onDraw by default.
     */
    init {
        TouchHandler(activity, this, this)
        cropState = CropState(activity, this)
        handlePaint.isFilterBitmap = true
        handlePaint.isAntiAlias = true

        // Replaces the 12f default with the control_point_size dimension in pixels; it sets the
        // stroke width of the handle dots.
        handleSize = activity.resources.getDimensionPixelSize(R.dimen.control_point_size).toFloat()
        setWillNotDraw(false)
    }

    /**
     * Four line segments as x0, y0, x1, y1 groups: top, right, bottom and left edge of the crop
     * frame. selectedHandle uses -1 for none.
     */
    private val linePoints = FloatArray(16)
    private var selectedHandle = -1
    private val tmpPoint = PointF()

    /**
     * Paint order is background, frame, target marker, overlay, then the editable's decorations,
     * so later layers sit on top.
     */
    override fun onDraw(canvas: Canvas) {
        if (activity.currentFragment !is MainFragment) return
        if (activity.currentFrame == null) return
        canvas.drawColor(Color.DKGRAY)

        canvas.drawBitmap(activity.currentFrame!!, null, dstRect, handlePaint)


        if (PreviewOverlay.showTarget) {
            // Built once from the drawable and cached for later frames.
            if (targetBitmap == null) {
                val drawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_target_48dp, null)
                targetBitmap = drawable!!.toBitmap()
            }
            var progress = 1f
            // While idle the marker follows the selected segment's stored offset, converted to
            // view pixels by visible width over segment width. Example: visible width 400, segment
            // width 800, offsetX 100 gives scale 0.5 and touchX = left + 50.
            if (!animating) {
                val visibleRect = getVisibleRectOfCurrentFrame()
                val scale = visibleRect.width() / fragment.getSelectedSegment()!!.size.x
                touchX = visibleRect.left + fragment.getSelectedSegment()!!.editState().offsetX * scale
                touchY = visibleRect.top + fragment.getSelectedSegment()!!.editState().offsetY * scale
            } else {
                val deltaTime = System.currentTimeMillis() - touchTime
                // Elapsed time over the duration, e.g. 100 ms gives 0.5 before MathUtils.progress
                // is applied.
                progress = MathUtils.progress(deltaTime / animDuration.toFloat())
            }

            // sin(progress * PI) is 0 at the start, 1 halfway and 0 at the end, so the marker
            // fades in and out; at progress 0.5 alpha is 255. An idle marker is fully opaque.
            val alpha = if (!animating) 255f else 255f * sin(progress * Math.PI).toFloat()
            targetPaint.alpha = alpha.toInt()
            val offsetTouchX: Float = touchX - targetBitmap!!.width / 2f
            val offsetTouchY: Float = touchY - targetBitmap!!.height / 2f
            canvas.drawBitmap(targetBitmap!!, offsetTouchX, offsetTouchY, targetPaint)
            // An idle frame keeps progress at 1 and lands here too. The marker then stays visible
            // only in editMode 1; otherwise invalidate asks for the next fade frame.
            if (progress >= 1f) {
                animating = false
                touchTime = 0

                PreviewOverlay.showTarget = fragment.editMode == 1
            } else {
                invalidate()
            }
        }

        // The !! throws if the overlay is missing, before PreviewOverlay draws the handles inside
        // drawBounds.
        activity.getResizeHandles().overlay!!
        val handles = activity.getResizeHandles().handles
        val drawBounds = ResizeHandles.drawBounds
        PreviewOverlay.draw(canvas, handles, drawBounds, Sizes.sizeA)


        if (fragment.activeEditable != null) {

            if ((fragment.activeEditable == null)) return

            // A restored editable gets the crop frame and handles from cropState; otherwise the
            // editable draws itself.
            if (fragment.isRestored) {
                val points = cropState.handlePositions()
                // Colours are opaque only while no handle is dragged and get 0x66 alpha during a
                // drag; blue or green follows isNavVisible.
                val showHandles = cropState.activeHandle == -1
                val drawColor =
                    if (showHandles) {
                        if (fragment.isNavVisible) 0xff00a3fc.toInt() else 0xff00b581.toInt()
                    } else {
                        if (fragment.isNavVisible) 0x6600a3fc.toInt() else 0x6600b581.toInt()
                    }

                // points holds x, y pairs, handle i at index 2 * i. While handle 9 is dragged its
                // x is set to -1024 so its dot lands left of the canvas.
                if (cropState.activeHandle == 9) {
                    points[9 * 2] = -1024f
                }

                // top
                linePoints[0] = points[0 * 2]
                // Handles 0, 2, 7 and 5 serve as the frame corners, joined in that order.
                linePoints[1] = points[0 * 2 + 1]
                linePoints[2] = points[2 * 2]
                linePoints[3] = points[2 * 2 + 1]
                // right
                linePoints[4] = points[2 * 2]
                linePoints[5] = points[2 * 2 + 1]
                linePoints[6] = points[7 * 2]
                linePoints[7] = points[7 * 2 + 1]
                // bottom
                linePoints[8] = points[7 * 2]
                linePoints[9] = points[7 * 2 + 1]
                linePoints[10] = points[5 * 2]
                linePoints[11] = points[5 * 2 + 1]
                // left
                linePoints[12] = points[5 * 2]
                linePoints[13] = points[5 * 2 + 1]
                linePoints[14] = points[0 * 2]
                linePoints[15] = points[0 * 2 + 1]

                // A 2 px black stroke under the 1 px coloured stroke gives an outline, drawn only
                // while handles are shown.
                handlePaint.strokeWidth = 2f
                handlePaint.style = Paint.Style.STROKE
                if (showHandles) {
                    handlePaint.color = Color.BLACK
                    canvas.drawLines(linePoints, handlePaint)
                }
                handlePaint.color = drawColor
                handlePaint.strokeWidth = 1f
                canvas.drawLines(linePoints, handlePaint)

                // With a round cap drawPoints paints discs; the black disc is 10% wider, leaving a
                // dark ring around each coloured dot.
                if (showHandles) {
                    handlePaint.color = Color.BLACK
                    handlePaint.strokeWidth = handleSize * 1.1f
                    handlePaint.strokeCap = Paint.Cap.ROUND
                    canvas.drawPoints(points, handlePaint)
                }

                handlePaint.color = drawColor
                handlePaint.strokeWidth = handleSize
                canvas.drawPoints(points, handlePaint)

                if (showHandles) {
                    // Both icons are centred using resizeBmp's half size: the rotator at handle 9
                    // (indices 18, 19), the resize icon at handle 7 (indices 14, 15).
                    val rotatorOffX = ResizeHandles.resizeBmp.width / 2
                    val rotatorOffY = ResizeHandles.resizeBmp.height / 2
                    canvas.drawBitmap(ResizeHandles.rotatorBmpBlack, points[18] - rotatorOffX, points[19] - rotatorOffY, handlePaint)
                    canvas.drawBitmap(ResizeHandles.resizeBmp, points[14] - rotatorOffX, points[15] - rotatorOffY, handlePaint)
                }
            } else {
                if (fragment.activeEditable == null) return
                val item = fragment.activeEditable!!
                // drawMode is 2 if highlighted, 1 otherwise, only for this draw, then set back to
                // 0 for other callers.
                if (item.highlighted) {
                    item.drawMode = 2
                    item.draw(canvas, drawBounds)
                    item.drawMode = 0
                } else {
                    item.drawMode = 1
                    item.draw(canvas, drawBounds)
                    item.drawMode = 0
                }
            }
        }
    }

    /* Layout */
    fun layoutPreview() {
        // Fits the frame aspect ratio into a box capped by the preview_screen_w dimension, keeps a
        // p pixel margin and centres it. Example: view 1004x804, p 4 gives w 1000, h 800; ratio
        // 1920/1080 and a 1200 cap give width 1000, height 562, left 2, top 121.
        val p = ViewUtils.dp(4, activity.applicationContext)
        val w = width - p
        val h = height - p

        val vidRatio = MainActivity.frameWidth / (1f * MainActivity.frameHeight)
        var dispWidth = activity.resources.getDimensionPixelSize(R.dimen.preview_screen_w)
        if (dispWidth > w) {
            dispWidth = w
        }
        // If the height from the ratio overflows h, the height is clamped and the width is derived
        // from it instead.
        var dispHeight = (dispWidth / vidRatio).toInt()
        if (dispHeight > h) {
            dispWidth = (h * vidRatio).toInt()
            dispHeight = h
        }

        val left = (w - dispWidth) / 2 + p / 2
        val top = (h - dispHeight) / 2 + p / 2
        // Kotlin's indexed set here calls Rect.set(left, top, right, bottom).
        dstRect[left, top, left + dispWidth] = top + dispHeight

        // Keeps the overlay's draw area equal to the frame rectangle.
        ResizeHandles.drawBounds.set(dstRect)
        dstRect.width()
        dstRect.height()
    }

    /**
     * Does nothing without an overlay; with one, refreshes it from maskBitmap when present, then
     * redraws.
     */
    fun invalidateHandles() {
        if (activity.getResizeHandles().overlay != null) {
            if (activity.maskBitmap != null) {
                activity.getResizeHandles().overlay!!.update(
                    activity.maskBitmap!!,
                    Sizes.sizeA,
                    Sizes.sizeB
                )
            }
            invalidate()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Runs after every layout pass so dstRect tracks size changes.
        layoutPreview()
    }

    /**
     * Only touches inside the visible frame with a selected segment count. View pixels are divided
     * by scale and truncated to int. Example: rect left 100, width 400, segment width 800 gives
     * scale 0.5, and x 150 gives rx 100. In editMode 1 the marker is shown without a fade.
     */
    fun beginTouch(x: Float, y: Float) {
        val rect = getVisibleRectOfCurrentFrame()
        if (rect.contains(x, y)) {
            val segment = fragment.getSelectedSegment()
            if (segment != null) {
                val scale = rect.width() / segment.size.x
                val rx = ((x - rect.left) / scale).toInt()
                val ry = ((y - rect.top) / scale).toInt()
                val editState = segment.editState()
                val origin = Point(rx, ry)
                editState.offsetX = origin.x
                editState.offsetY = origin.y

                touchX = x
                touchY = y
                PreviewOverlay.showTarget = true
                if (fragment.editMode != 1) {
                    animating = true
                    touchTime = System.currentTimeMillis()
                    invalidate()
                }

                invalidateHandles()
            }
        }
    }

    fun finishGesture() {
        // Siblings of a grouped editable, or all handles otherwise, go back to drawMode 0; the
        // active editable keeps its mode.
        var hasChanges = false
        if ((fragment.activeEditable != null) && fragment.activeEditable!!.isGroup()) {
            fragment.activeEditable!!.parent!!.children?.forEach {
                if (it != fragment.activeEditable) it.drawMode = 0
            }
        } else {
            activity.getResizeHandles().handles.forEach {
                if (it != fragment.activeEditable) it.drawMode = 0
            }
        }
        // A crop handle drag transforms all segments. The list and rects are copies, so later
        // changes to touchHelper or cropState leave the recorded action unchanged.
        if (cropState.activeHandle != -1) {
            val segments = ArrayList(fragment.segments)
            val fromRect = RectF(fragment.touchHelper.fromRect)
            val baseRect = RectF(cropState.baseRect)
            val toRect = RectF(fragment.touchHelper.toRect)
            // The touchHelper scale and cropState.scale are both passed to TransformSegments.
            val scale = fragment.touchHelper.scale
            val transform = TransformSegments(activity, segments, fromRect, baseRect, toRect, cropState.scale, scale)
            activity.getResizeHandles().perform(transform)

            // After the transform is performed, every cropState layer takes the touchHelper scale.
            cropState.layers().forEach { it.scale = fragment.touchHelper.scale }
            hasChanges = true
        } else if (cropState.touchedHandle != -1 && fragment.activeEditable != null) {
            // A touched handle equal to layerId, or -2, means a move: the offset from origin to
            // pointAt. A move is recorded only if a snapped offset is non-zero, but MoveLayer gets
            // the unsnapped values.
            if (cropState.touchedHandle == fragment.activeEditable!!.layerId) {
                val dx: Float = fragment.activeEditable!!.pointAt(cropState.touchedHandle).x - fragment.activeEditable!!.origin.x
                val dy: Float = fragment.activeEditable!!.pointAt(cropState.touchedHandle).y - fragment.activeEditable!!.origin.y
                if (ViewUtils.snap(dx) != 0f || ViewUtils.snap(dy) != 0f) {
                    activity.getResizeHandles().perform(
                        MoveLayer(fragment.activeEditable!!, dx, dy)
                    )
                }
            } else if (cropState.touchedHandle == -2) {
                val dx: Float = fragment.activeEditable!!.pointAt(-2).x - fragment.activeEditable!!.origin.x
                val dy: Float = fragment.activeEditable!!.pointAt(-2).y - fragment.activeEditable!!.origin.y
                if (ViewUtils.snap(dx) != 0f || ViewUtils.snap(dy) != 0f) {
                    activity.getResizeHandles().perform(
                        MoveLayer(fragment.activeEditable!!, dx, dy)
                    )
                }
            } else if (cropState.touchedHandle == -3) {
                // The editable's pivot and current rotation go to RotateLayer, then the live
                // rotation is set back to 0f.
                val point = ViewUtils.copy(fragment.activeEditable!!.pivot)
                val rotation = fragment.activeEditable!!.rotation
                val rotate =
                    RotateLayer(
                        fragment.activeEditable!!,
                        rotation,
                        point
                    )
                activity.getResizeHandles().perform(rotate)
                fragment.activeEditable!!.rotation = 0f
            } else {
                // Any other handle reshapes from origin to the handle point, recorded only when a
                // snapped delta is non-zero.
                val from = fragment.activeEditable!!.origin
                val handleTouch = fragment.activeEditable!!.pointAt(cropState.touchedHandle)
                val dx = ViewUtils.snap(handleTouch.x - from.x)
                val dy = ViewUtils.snap(handleTouch.y - from.y)
                if (dx != 0f || dy != 0f) {
                    val resize =
                        ReshapeLayer(fragment.activeEditable!!, cropState.touchedHandle)
                    resize.from.set(from)
                    resize.to.set(handleTouch)
                    activity.getResizeHandles().perform(resize)
                }
            }
            // Set for every touched handle with an active editable, even if no action was
            // recorded.
            hasChanges = true
        }
        ResizeHandles.hasChanges = hasChanges
        // Clearing both handle indices to -1 makes the next gesture start with no handle active.
        cropState.activeHandle = -1
        cropState.touchedHandle = -1
        selectedHandle = -1
        invalidate()
        fragment.updateUndoRedoMenu()
        invalidate()
        // The final hasChanges value depends only on editMode: true in mode 2, false otherwise.
        if (fragment.editMode == 2) {
            ResizeHandles.hasChanges = true
        } else ResizeHandles.hasChanges = false
    }

    /**
     * Offsets the crop rectangle by the view-space delta and copies the result into savedRect.
     */
    fun moveCrop(dx: Float, dy: Float) {
        cropState.cropRect.offset(dx, dy)
        cropState.savedRect.set(cropState.cropRect)
    }
}
