/*
 * Size and duration read through to the segment on each access, and a segment without settings
 * gets an intro of 0 seconds.
 */
package media

import android.graphics.Point
import com.pellania.imagestovideo.Segment

/**
 * One of the worker's images: a segment of the project placed on the video's timeline.
 */
class Thumbnail(val segment: Segment, val path: String, val startTime: Float) {
    val imageSize: Point get() = segment.size
    val duration get() = segment.duration

    /** The image's intro, which the worker's segment steps keep clear of. */
    fun getAnimation() = Animation(segment.settings?.enterDuration ?: 0f)

    class Animation(val waitSeconds: Float)
}
