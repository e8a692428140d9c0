/*
 * Meant to run on several threads at once, one per threadIndex. All of them share the worker's
 * frame count, segment boundaries, pixel buffers and finished set.
 */
package media

import com.pellania.imagestovideo.JNI
import com.pellania.imagestovideo.TempStorage
import com.pellania.imagestovideo.VideoRendererWorker
import java.io.File
import java.util.Locale

/**
 * One render thread of the worker: of the video's segments (the worker's nextFrameIndex steps),
 * it encodes every threadCount-th from threadIndex on that is not finished yet ("ccf") into its own
 * MP4, named by its first frame so that the names sort in order, and records it as finished.
 */
class FrameEncodingTask(private val worker: VideoRendererWorker, private val jni: JNI, private val width: Int,
                        private val height: Int, private val fps: Int, private val bitRate: Int,
                        private val threadIndex: Int) : Runnable {
    override fun run() {
        var start = 0
        var segment = 0
        while (start < worker.frameCount && !VideoRendererWorker.cancelled) {
            // Every thread walks all the segment boundaries, not just its own, so segment numbers
            // agree across threads; minOf clamps the last segment to frameCount.
            val end = minOf(worker.nextFrameIndex(start), worker.frameCount)
            // Round-robin: with threadCount 3, thread 1 encodes segments 1, 4, 7 and so on.
            if (segment++ % worker.threadCount == threadIndex && !VideoRendererWorker.containsCachedFrame(worker, start)) {
                val file = File(TempStorage.getVideoFolder(worker.applicationContext), String.format(Locale.US, "%09d.mp4", start))
                val result = jni.encodeFrames(file.absolutePath, width, height, fps, bitRate, start, end) { frame ->
                    if (worker.renderFrame(frame, threadIndex, true)) worker.pixelBuffers!![threadIndex] else null
                }
                // Only a result of 0 is recorded, under stateLock because other threads add to the
                // same set.
                if (result == 0) synchronized(VideoRendererWorker.stateLock) { VideoRendererWorker.addCachedFrame(worker, start) }
            }
            start = end
        }
    }
}
