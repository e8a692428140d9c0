/*
 * Paints this layout's background by tiling its first child's drawable across the full width, then
 * optionally draws resize handle bitmaps centred vertically at the left and right edges, and a
 * translucent tint when selected. The three flags are read only in onDraw, so a change shows on
 * the next redraw.
 */
package com.pellania.myviews

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellania.imagestovideo.ResizeHandles

import kotlin.math.ceil

class ThumbnailBgConstraintLayout(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    var drawStartResizer: Boolean = false
    var drawEndResizer: Boolean = false
    var drawAsSelected: Boolean = false

    override fun onDraw(canvas: Canvas) {
        // The first child must be an ImageView, or this cast throws.
        val drawable = (getChildAt(0) as ImageView).drawable
        if (drawable != null) {
            // Tile the first child's drawable horizontally across the whole width
            drawable.draw(canvas)
            val repetitions: Int
            val tileWidth = drawable.intrinsicWidth.toFloat()
            val initialWidth = drawable.intrinsicWidth
            // With width 250 and a 100-wide tile, ceil(2.5) gives 3 extra copies at 100, 200 and
            // 300, so the row overshoots rather than leaving a gap.
            repetitions = ceil(width / (tileWidth * 1f)).toInt()
            for (i in 0 until repetitions) {
                canvas.translate(tileWidth, 0f)
                drawable.draw(canvas)
            }
            // Undoes the tiling shifts so the handles and overlay use the view's own coordinates.
            canvas.translate(-(repetitions * initialWidth).toFloat(), 0f)
        }

        if (drawStartResizer || drawEndResizer) {
            if (drawStartResizer) {
                canvas.drawBitmap(
                    ResizeHandles.startResizeBitmap,
                    0f,
                    height / 2f - ResizeHandles.startResizeBitmap.height / 2f,
                    null
                )
            }
            if (drawEndResizer) {
                // Right-aligned, with x equal to the width minus the bitmap's width.
                canvas.drawBitmap(
                    ResizeHandles.endResizeBitmap,
                    (width - ResizeHandles.endResizeBitmap.width).toFloat(),
                    height / 2f - ResizeHandles.endResizeBitmap.height / 2f,
                    null
                )
            }
        }
        if (drawAsSelected) {
            // Translucent overlay marking the selected thumbnail
            canvas.drawColor(0x66FF0099)
        }
    }


}
