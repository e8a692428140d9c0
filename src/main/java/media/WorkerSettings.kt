/*
 * Mostly pass-through getters, so each read sees RenderSettings' current value; only segments and
 * keepRatio are held here.
 */
package media

import com.pellania.imagestovideo.RenderSettings
import com.pellania.imagestovideo.Segment

/**
 * The render settings as VideoRendererWorker reads them: RenderSettings' values (one store for
 * both renderers) under the worker's names, the project it renders and the output sizes.
 */
object WorkerSettings {
    /** The project's images, in order; the render screen hands them over before the work starts. */
    var segments = ArrayList<Segment>()

    /** Has a soundtrack (as the service's render: RenderSettings.hasAudio) ... */
    val hasAudio get() = RenderSettings.hasAudio
    /** ... and its file (RenderSettings.audioPaths[0]). */
    val audioPath: String get() = RenderSettings.audioPaths?.firstOrNull() ?: ""
    val frameRate get() = RenderSettings.frameRate
    val videoName: String get() = RenderSettings.videoBaseName
    val fileBaseName: String get() = RenderSettings.fileBaseName
    val fileExtension: String get() = RenderSettings.fileExtension
    /** The output's short side, and its long side. */
    val videoHeight get() = RenderSettings.videoHeight
    /**
     * Always the landscape width for the current height: 720 gives 1280.
     */
    val videoWidth get() = sizeForHeight(videoHeight, true).width
    /** Keep the images' ratio when a smaller size must be taken. */
    var keepRatio = false

    /** The size of a short side, landscape or portrait, widths as VideoRendererService's. */
    fun sizeForHeight(height: Int, horizontal: Boolean): VideoSize {
        // Heights outside the table all map to 1920, so 1080 gives 1920 by 1080.
        val width = when (height) {
            240 -> 320
            360 -> 480
            480 -> 640
            720 -> 1280
            else -> 1920
        }
        // Portrait swaps the pair: 720 gives 720 by 1280.
        return if (horizontal) VideoSize(width, height) else VideoSize(height, width)
    }

    /** The size of that ratio (width / height) whose short side is height, even numbers. */
    fun sizeForRatio(ratio: Float, height: Int): VideoSize {
        // Integer halving and then doubling makes the long side even. Ratio 1.5 at 720 gives 1080
        // by 720. Ratio 0.5 at 720 uses 2, giving 720 by 1440. Ratio 4/3 at 481 gives 641.3,
        // rounded to 641 and evened to 640.
        val long = (Math.round(height * (if (ratio >= 1) ratio else 1 / ratio)) / 2) * 2
        return if (ratio >= 1) VideoSize(long, height) else VideoSize(height, long)
    }
}
