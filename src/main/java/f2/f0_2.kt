package f2

import media.VideoSize
import com.pellania.imagestovideo.RenderSettings
import com.pellania.imagestovideo.Segment

/**
 * The render settings as VideoRendererWorker reads them: RenderSettings' values (one store for
 * both renderers) under the worker's names, the project it renders and the output sizes.
 */
object f0_2 {
    /** The project's images, in order; the render screen hands them over before the work starts. */
    var segments = ArrayList<Segment>()

    /** Has a soundtrack (as the service's render: RenderSettings.exporting) ... */
    val k get() = RenderSettings.exporting
    /** ... and its file (RenderSettings.imagePaths[0]). */
    val j: String get() = RenderSettings.imagePaths?.firstOrNull() ?: ""
    val b_4 get() = RenderSettings.frameRate
    val g: String get() = RenderSettings.videoBaseName
    val h: String get() = RenderSettings.fileBaseName
    val i: String get() = RenderSettings.fileExtension
    /** The output's short side, and its long side. */
    val c get() = RenderSettings.videoHeight
    val d get() = d(c, true).width
    /** Keep the images' ratio when a smaller size must be taken. */
    var l = false

    /** The size of a short side, landscape or portrait, widths as VideoRendererService's. */
    fun d(height: Int, horizontal: Boolean): VideoSize {
        val width = when (height) {
            240 -> 320
            360 -> 480
            480 -> 640
            720 -> 1280
            else -> 1920
        }
        return if (horizontal) VideoSize(width, height) else VideoSize(height, width)
    }

    /** The size of that ratio (width / height) whose short side is height, even numbers. */
    fun c(ratio: Float, height: Int): VideoSize {
        val long = (Math.round(height * (if (ratio >= 1) ratio else 1 / ratio)) / 2) * 2
        return if (ratio >= 1) VideoSize(long, height) else VideoSize(height, long)
    }
}
