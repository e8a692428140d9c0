/*
 * Renders a video from a list of images as a WorkManager coroutine worker, then publishes it
 * through MediaStore or a fallback folder. encodeVideo drives a fixed order: prepareRender builds
 * the timeline from WorkerSettings.segments, allocateBitmaps and allocateBuffers size one canvas,
 * pixel buffer and decoded-image slot per thread, and renderFrames runs FrameEncodingTask
 * instances in a pool. After that, the files left in the temporary video folder are concatenated,
 * and processAudio, finishVideo and publishResult follow. renderFrame draws one frame into the
 * slot named by its renderer index, so every per-thread array is indexed the same way. The
 * companion's cancelled and paused flags are shared by all threads and stages, and the "ccf"
 * preference lists the segment start frames that renderFrames expects to find once the pool
 * finishes.
 */
package com.pellania.imagestovideo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import androidx.core.app.NotificationCompat
import prefs.AppPreferences
import com.pellania.fragments.VideoRendererFragment
import java.io.File
import java.io.InputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.FileUtils
import media.FrameEncodingTask
import media.RenderClock
import media.Thumbnail
import media.VideoSize
import media.WorkerSettings
import prefs.Prefs

class VideoRendererWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Held by onFrameDone so that the render threads' increments of framesDone and their progress
     * updates don't interleave.
     */
    val progressLock = Any()
    /**
     * Caption rectangles built in prepareRender, each spanning its segment's start to end time;
     * renderFrame passes the whole list with the frame's time to drawOverlays.
     */
    val overlayList = ArrayList<OverlayRectangle>()
    /**
     * Set by prepareRender and shrunk in place by allocateBitmaps when memory runs out; the
     * canvases, the pixel buffers and the getPixels stride in renderFrame all use its final value.
     */
    var videoSize = VideoSize(0, 0)
    /**
     * Notification IDs: publishResult cancels the progress notification, while the completion
     * notification uses the second ID and so is not cancelled there.
     */
    private val notificationProgressId = 51423
    private val rendererResultId = 51424
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Total frame count, set by prepareRender; renderFrame and the segment check in renderFrames
     * read it from several threads.
     */
    @Volatile var frameCount = 0
    @Volatile var pendingFrames = 0
    /**
     * Counted up by onFrameDone under progressLock and set to frameCount at the end of
     * renderFrames.
     */
    var framesDone = 0
    var square = false
    /**
     * One entry per segment in timeline order, created by prepareRender; findThumbnailIndex and
     * nextFrameIndex need it filled first.
     */
    lateinit var thumbnails: ArrayList<Thumbnail>
    /**
     * Per-thread arrays, each of length threadCount and indexed by a renderer index;
     * allocateBitmaps and allocateBuffers create them, encodeVideo fills renderers, and
     * publishResult recycles and clears them.
     */
    var renderers: Array<FrameRenderer?>? = null
    var canvasBitmaps: Array<Bitmap?>? = null
    var decodedBitmaps: Array<Bitmap?>? = null
    var thumbnailIndexes: IntArray? = null
    var pixelBuffers: Array<IntArray?>? = null
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Counts extra passes of renderFrames across its recursive calls; once it reaches 16, no
     * further pass starts.
     */
    var retryCount = 0
    /**
     * Always true, so finishVideo's choice of audio file depends only on the extension and on
     * JNI.audioHasFilters().
     */
    val useOriginalAudio = true
    val autoRotate = true
    /**
     * Replaced in encodeVideo before any per-thread array is allocated; the arrays' length and
     * every loop over slots use it.
     */
    var threadCount = 4
    /**
     * Last percentage shown, shared by all three stages; the starting value of -1 lets the first
     * update of a job through.
     */
    var lastProgress = -1
    /**
     * Not the output frame rate: nextFrameIndex multiplies it by 12 to get the segment step in
     * frames, and encodeVideo picks it from the video's shortest side.
     */
    var frameRate = 40

    init {
        workDataOf("work_progress_type" to 0, "work_progress" to framesDone)
    }

    /**
     * encodeVideo runs on the IO dispatcher, and the worker reports success whether or not the job
     * was cancelled; the outcome is left in Companion.outputUri and in the preferences written by
     * publishResult.
     */
    override suspend fun doWork(): Result {
        withContext(Dispatchers.IO) {
            encodeVideo()
        }
        return Result.success()
    }

    /**
     * Reports the merge stage. Repeated values are dropped by comparing with lastProgress, and the
     * fragment event (type 2) goes out only while VideoRendererFragment.resumed is set.
     */
    fun updateVideoProgress(progress: Int) {
        if (progress != lastProgress) {
            lastProgress = progress
            if (VideoRendererFragment.resumed) {
                sendProgressEvent(2, progress)
            }
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // isInteractive exists from API 20 and isScreenOn before that; while the screen is
            // off, the notification is left as it is.
            val isScreenOn = if (Build.VERSION.SDK_INT >= 20) powerManager.isInteractive else powerManager.isScreenOn
            if (isScreenOn) {
                updateNotification(progress, String.format(Locale.getDefault(), "3/3: %s %d%%", applicationContext.getString(R.string.creating_video), progress))
            }
        }
    }

    /**
     * Follows the same rules as updateVideoProgress for the audio stage, with event type 1 and the
     * 2/3 label.
     */
    fun updateAudioProgress(progress: Int) {
        if (progress != lastProgress) {
            lastProgress = progress
            if (VideoRendererFragment.resumed) {
                sendProgressEvent(1, progress)
            }
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isScreenOn = if (Build.VERSION.SDK_INT >= 20) powerManager.isInteractive else powerManager.isScreenOn
            if (isScreenOn) {
                updateNotification(progress, String.format(Locale.getDefault(), "2/3: %s %d%%", applicationContext.getString(R.string.processing_audio), progress))
            }
        }
    }

    /**
     * Each call launches setProgress on a new main-thread scope and returns before the data is
     * set, so render threads never wait on it. Type 0 carries a frame count; types 1 and 2 carry a
     * percentage.
     */
    fun sendProgressEvent(type: Int, progress: Int) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            setProgress(workDataOf("work_progress_type" to type, "work_progress" to progress))
        }
    }

    /**
     * Prepares the audio track at getAudioFile for finishVideo. It runs applyAudioFilters when JNI
     * reports filters and convertAudio otherwise, unless a usable file already exists.
     */
    fun processAudio() {
        if (!WorkerSettings.hasAudio) return
        val srcFile = WorkerSettings.audioPath
        // An audio job with no path can't continue, so the whole job is cancelled.
        if (srcFile.isEmpty()) {
            cancelWork()
            return
        }
        val file = getAudioFile()
        val dstFile = file.absolutePath
        var result: Int
        if (JNI.audioHasFilters()) {
            // When the preference says a conversion already ran and its output is still there,
            // that file is reused and the stage is shown as done.
            if (Prefs.getBoolean(applicationContext, "audio_already_converted", false)) {
                if (file.exists()) {
                    updateAudioProgress(100)
                    return
                }
            }

            result = JNI.getInstance().applyAudioFilters(dstFile) { progress -> updateAudioProgress(progress) }
        } else {
            // Without filters, an .m4a source is used as it is. finishVideo picks WorkerSettings.audioPath in the
            // same case.
            if (srcFile.endsWith(".m4a")) {
                updateAudioProgress(100)
                return
            }
            if (Prefs.getBoolean(applicationContext, "audio_already_converted", false)) {
                if (file.exists()) {
                    updateAudioProgress(100)
                    return
                }
            }

            result = JNI.getInstance().convertAudio(srcFile, dstFile) { progress -> updateAudioProgress(progress) }
        }
        // Any nonzero native result cancels the job, so finishVideo is skipped.
        if (result != 0) cancelWork()
    }

    /**
     * Runs one FrameEncodingTask per thread, each given its index i, and waits for all of them. It
     * then checks that every segment start frame was recorded in the "ccf" preference and reruns
     * itself if one is missing.
     */
    fun renderFrames() {
        val width = videoSize.width
        val height = videoSize.height
        val framesPerSecond = WorkerSettings.frameRate
        val bitRate = getBitrate(false)
        val pool = Executors.newFixedThreadPool(threadCount)
        for (i in 0..<threadCount) {
            pool.submit(FrameEncodingTask(this, JNI.getInstance(), width, height, framesPerSecond, bitRate, i))
        }
        // shutdown lets the submitted tasks finish but accepts no new ones; awaitTermination then
        // blocks this thread until they end or a day has passed.
        pool.shutdown()
        try {
            pool.awaitTermination(1, TimeUnit.DAYS)
        } catch (exception: InterruptedException) {
            // On interruption, both the check and the framesDone update are skipped.
            return
        }
        if (!cancelled) {
            // Every segment start frame must be in the cached list, otherwise the rendering is retried
            val ccf = AppPreferences.get(applicationContext).getString("ccf", null)
            // Entries are parsed with Integer.parseInt, so every entry must be a decimal frame
            // number.
            val skippedFrames = ccf?.split(";")?.toTypedArray() ?: emptyArray()
            var i = 0
            // Walks the segment starts in the same sequence nextFrameIndex produces them: 0, then
            // nextFrameIndex(0), and so on, up to frameCount. A start found in the list moves i to
            // the next start; the first start not found ends the walk with a retry.
            outer@ while (i < frameCount) {
                var iteration = nextFrameIndex(i)
                // The last segment ends at frameCount. For example, a step to 600 with frameCount
                // 520 is cut to 520, which also ends the loop.
                if (iteration > frameCount) iteration = frameCount
                for (skipped in skippedFrames) {
                    if (Integer.parseInt(skipped) == i) {
                        i = iteration
                        continue@outer
                    }
                }
                // Allows up to 16 extra passes. After that, the method returns without setting
                // framesDone; a nested pass that succeeds sets it itself.
                if (retryCount < 16) {
                    retryCount++
                    renderFrames()
                }
                return
            }
        }
        // Reached after a successful check, or when the job was cancelled.
        framesDone = frameCount
    }

    /**
     * Runs the whole job in order. Each later stage runs only while cancelled is still false,
     * except publishResult, which also cleans up after a cancelled job.
     */
    fun encodeVideo() {
        prepareRender()
        // Uses half the processors, with a minimum of one: 8 cores give 4 threads, and a single
        // core gives 1.
        var coreCount = Runtime.getRuntime().availableProcessors() / 2
        if (coreCount < 1) coreCount = 1
        threadCount = coreCount

        // allocateBitmaps comes first because it may shrink videoSize; allocateBuffers then sizes
        // the pixel buffers for the final size. allocateBuffers also resets renderers to null, so
        // the renderers are built after it.
        allocateBitmaps()
        allocateBuffers(videoSize.width, videoSize.height, true)
        for (i in 0..<threadCount) {
            // Each renderer draws onto its own slot's canvas bitmap, so the slot count must match
            // threadCount.
            renderers!![i] = FrameRenderer(applicationContext, thumbnails, Canvas(canvasBitmaps!![i]!!))
        }

        var shortestSide = if (videoSize.width <= videoSize.height) videoSize.width else videoSize.height
        // Chosen after any size reduction. At 720 the segment step in nextFrameIndex is 25 × 12 =
        // 300 frames; a shortest side that isn't listed, such as 1080, gives 15 × 12 = 180.
        frameRate = when(shortestSide) {
            240 -> 50
            360 -> 45
            480 -> 35
            720 -> 25
            else -> 15
        }

        renderFrames()

        if (!cancelled) {
            val imagesToVideoTmpFolder = TempStorage.getVideoFolder(applicationContext)
            val files = imagesToVideoTmpFolder.listFiles()
            val fileNames = ArrayList<String>()
            if (files != null) {
                for (file in files) {
                    // The concatenation target lives in the same folder, so any leftover copy is
                    // kept out of its own input.
                    if (!file.absolutePath.endsWith("video_stream.mp4")) {
                        fileNames.add(file.absolutePath)
                    }
                }
            }
            // Paths are sorted as strings, so the order of the joined stream follows the file
            // names.
            if (fileNames.size > 1) Collections.sort(fileNames)

            val array = arrayOfNulls<String>(fileNames.size)
            fileNames.toArray(array)
            // No segment files means nothing was rendered, and the job is cancelled.
            if (fileNames.isEmpty()) {
                cancelWork()
            } else {
                val tmpFolder = TempStorage.getVideoFolder(applicationContext)
                val streamMp4Dst = File(tmpFolder, "video_stream.mp4").absolutePath
                // The sorted paths go as a String array to the native concatenation, which writes
                // video_stream.mp4 for finishVideo.
                JNI.getInstance().concatVideos(array, streamMp4Dst)
            }
        }

        if (!cancelled) processAudio()

        if (!cancelled) finishVideo()

        // Runs after cancellation too, because it deletes the partial output and frees the
        // bitmaps.
        publishResult()
    }

    /**
     * A new job's set-up from the project (WorkerSettings.segments): its images on the video's timeline
     * with their captions, the output size and the frame count.
     */
    fun prepareRender() {
        // The flag lives in the companion object and outlives a job, so each new job has to clear
        // it.
        cancelled = false
        thumbnails = ArrayList()
        var start = 0f
        for (segment in WorkerSettings.segments) {
            // The fully qualified name picks this package's FileUtils instead of the imported
            // media.FileUtils.
            val path = com.pellania.imagestovideo.FileUtils.getFilePath(applicationContext, Uri.parse(segment.path))
            thumbnails.add(Thumbnail(segment, path, start))
            // Only segments with a style get an overlay, and it covers that segment's own time
            // span.
            segment.style?.let { overlayList.add(OverlayRectangle(it, start, start + segment.duration)) }
            start += segment.duration
        }
        videoSize = WorkerSettings.sizeForHeight(WorkerSettings.videoHeight, true)
        // The summed segment durations in seconds times the frame rate, rounded: segments of 3 s
        // and 2.5 s at 30 fps give 5.5 × 30 = 165 frames.
        frameCount = Math.round(start * WorkerSettings.frameRate)
    }

    /**
     * A fixed file under filesDir/m4a; the folder is created when missing, so callers can write
     * straight to the path.
     */
    fun getAudioFile(): File {
        val audioFolder = File(applicationContext.filesDir, "m4a");
        if (!audioFolder.exists()) audioFolder.mkdir();
        return File(audioFolder, "audio_stream.m4a")
    }

    /**
     * Adds WorkerSettings.fileExtension unless the base name already ends with it: "clip" with
     * ".mp4" becomes "clip.mp4", and "clip.mp4" stays as it is.
     */
    fun getOutputPath(): String {
        val fileName = if (WorkerSettings.fileBaseName.endsWith(WorkerSettings.fileExtension)) WorkerSettings.fileBaseName else (WorkerSettings.fileBaseName + WorkerSettings.fileExtension)
        return File(FileUtils.getOutputFolder(applicationContext), fileName).absolutePath;
    }

    /**
     * Draws one frame into the canvas of slot rendererIndex and, when asked, copies its pixels
     * into that slot's buffer. It returns false when cancelled or past frameCount; otherwise it
     * counts the frame through onFrameDone, even when no image could be decoded.
     */
    fun renderFrame(videoFrameIndex: Int, rendererIndex: Int, generateFramePixels: Boolean): Boolean {
        // Blocks while the companion's paused flag is set, then checks cancellation after the
        // wait.
        waitWhilePaused()
        if (cancelled) return false
        val thumbnailIndex = findThumbnailIndex(videoFrameIndex)
        if (videoFrameIndex > frameCount) return false
        // Frame time in seconds: frame 45 at 30 fps is 1.5 s.
        val currentSeconds = videoFrameIndex / (WorkerSettings.frameRate * 1f)
        val thumbnail = thumbnails[thumbnailIndex]
        // A slot decodes a new image only when its frame falls in a different segment from its
        // previous frame. thumbnailIndexes starts at -1, so the first frame of each slot always
        // decodes.
        if (thumbnailIndex != thumbnailIndexes!![rendererIndex]) {
            // recycleLock keeps two slots from comparing and recycling at the same time.
            synchronized(VideoRendererWorker.recycleLock) {
                if (decodedBitmaps!![rendererIndex] != null) {
                    var canRecycle = true
                    for (i in 0..<threadCount) {
                        // A bitmap that another slot still references is left alive; only this
                        // slot's reference is cleared.
                        if (i != rendererIndex && decodedBitmaps!![rendererIndex] == decodedBitmaps!![i]) {
                            canRecycle = false
                            break
                        }
                    }
                    if (canRecycle) decodedBitmaps!![rendererIndex]!!.recycle()
                    decodedBitmaps!![rendererIndex] = null
                }
            }
            val image = thumbnail.path
            // The target is the larger side of the requested video size, so portrait and landscape
            // output both decode enough pixels.
            val desiredHeight = if (WorkerSettings.videoHeight > WorkerSettings.videoWidth) WorkerSettings.videoHeight else WorkerSettings.videoWidth
            // Pick the power-of-two sample size whose result is closest to the desired height
            var bestDivider = 1
            val imageHeight = thumbnail.imageSize.y
            var imageRealHeight = imageHeight
            // Doubles the divider until the sampled height fits: an image 3000 high with a target
            // of 1080 goes to 2 (1500), then to 4 (750).
            while (imageRealHeight > desiredHeight) {
                bestDivider *= 2
                imageRealHeight = imageHeight / bestDivider
            }
            // Compares the chosen divider with one step finer: with the numbers above, |1080 −
            // 1500| = 420 against |1080 − 750| = 330, so 4 is kept.
            if (bestDivider > 1) {
                val diffUp = abs(desiredHeight - imageHeight / (bestDivider / 2))
                val diffDown = abs(desiredHeight - imageHeight / bestDivider)
                if (diffUp < diffDown) bestDivider /= 2
            }
            // A failed decode is retried at twice the divider while it stays below 32, for example
            // 4, 8, 16; if every attempt fails, the slot stays null.
            do {
                try {
                    decodedBitmaps!![rendererIndex] = FileUtils.decodeSampledBitmap(bestDivider, image)
                    break
                } catch (e: Exception) {
                    decodedBitmaps!![rendererIndex] = null
                }
                bestDivider *= 2
            } while (bestDivider < 32)
            // Recorded even when decoding failed, so the remaining frames of that image don't
            // retry.
            thumbnailIndexes!![rendererIndex] = thumbnailIndex
        }
        // Without a decoded bitmap, the canvas keeps whatever it last held and only the steps
        // below run.
        if (thumbnails.size > 0 && decodedBitmaps!![rendererIndex] != null) {
            renderers!![rendererIndex]!!.drawImage(decodedBitmaps!![rendererIndex], currentSeconds, thumbnailIndex)
            // Set between the image and the overlays, so it holds this frame's time when
            // drawOverlays runs.
            RenderClock.currentSeconds = currentSeconds
            renderers!![rendererIndex]!!.drawOverlays(overlayList, currentSeconds)
        }

        if (generateFramePixels) {
            // Copies the whole canvas with stride videoSize.width. The buffer from allocateBuffers
            // holds width × height ints, so both must use the same size.
            canvasBitmaps!![rendererIndex]!!.getPixels(pixelBuffers!![rendererIndex]!!, 0, videoSize.width, 0, 0, videoSize.width, videoSize.height)
        }
        onFrameDone()
        return true
    }

    /**
     * Picks the next segment start: frameRate × 12 frames ahead, then moved out of the opening
     * wait of the image found there. Inside the second half of the wait, it moves forward in
     * 12-frame steps until the wait is over; inside the first half, it moves back until just
     * before the image starts.
     */
    fun nextFrameIndex(currentFrame: Int): Int {
        val multiplier = 12
        val waitWeight = 2f
        var newFrame = currentFrame + frameRate * multiplier
        val currentSeconds = newFrame / (1f * WorkerSettings.frameRate)
        val thumbnailIndex = findThumbnailIndex(newFrame)
        val thumbnail = thumbnails[thumbnailIndex]
        var thumbnailSeconds = currentSeconds - thumbnail.startTime
        val waitSeconds = thumbnail.getAnimation().waitSeconds
        // Example with WorkerSettings.frameRate 30 and frameRate 25: from frame 0 the candidate is
        // 300 (10 s). For an image starting at 9 s with a 2 s wait, 1 s is not past half the wait,
        // so the loop steps back to 288, 276 and then 264, where 8.8 − 9 = −0.2 s is below −2/30
        // s.
        if (thumbnailSeconds < waitSeconds) {
            if (thumbnailSeconds > waitSeconds / waitWeight) {
                while (thumbnailSeconds < waitSeconds) {
                    newFrame += multiplier
                    thumbnailSeconds = newFrame / (1f * WorkerSettings.frameRate) - thumbnail.startTime
                }
            } else {
                val secondsPerFrame = waitWeight / (1f * WorkerSettings.frameRate)
                while (thumbnailSeconds >= -secondsPerFrame) {
                    newFrame -= multiplier
                    thumbnailSeconds = newFrame / (1f * WorkerSettings.frameRate) - thumbnail.startTime
                }
            }
        }
        // Guarantees progress: a result at or before currentFrame becomes currentFrame + 12.
        return if (newFrame <= currentFrame) currentFrame + multiplier else newFrame
    }

    /**
     * Maps a frame to the segment it falls in by summing durations from the start of the timeline.
     */
    fun findThumbnailIndex(videoFrameIndex: Int): Int {
        val timestamp = videoFrameIndex / (1f * WorkerSettings.frameRate)

        var currentTime = 0f
        var i = 0
        while (i < thumbnails.size) {
            currentTime += thumbnails[i].duration
            // A time exactly on a boundary stays with the earlier image: durations 3 and 2 at 30
            // fps put frame 90 (3.0 s) in segment 0 and frame 91 in segment 1.
            if (timestamp <= currentTime) break
            i += 1
        }
        // Times past the end of the timeline map to the last segment.
        if (i >= thumbnails.size) i = thumbnails.size - 1

        return i
    }

    /**
     * Creates the per-slot arrays sized by threadCount. Pixel buffers exist only when
     * generateFramePixels is true, and renderFrame's pixel copy needs them.
     */
    fun allocateBuffers(width: Int, height: Int, generateFramePixels: Boolean) {
        decodedBitmaps = arrayOfNulls(threadCount)
        renderers = arrayOfNulls(threadCount)
        thumbnailIndexes = IntArray(threadCount)
        pixelBuffers = arrayOfNulls(threadCount)
        for (i in 0..<threadCount) {
            decodedBitmaps!![i] = null
            renderers!![i] = null
            thumbnailIndexes!![i] = -1
            if (generateFramePixels) {
                pixelBuffers!![i] = IntArray(width * height)
            }
        }
    }

    /**
     * Creates one ARGB_8888 canvas bitmap of videoSize per slot. On OutOfMemoryError it frees what
     * was made, lowers videoSize one step and tries again, down to a shortest side of 240.
     */
    fun allocateBitmaps() {
        canvasBitmaps = arrayOfNulls(threadCount)
        for (i in 0..<threadCount) canvasBitmaps!![i] = null
        try {
            for (i in 0..<threadCount) {
                canvasBitmaps!![i] = Bitmap.createBitmap(videoSize.width, videoSize.height,
                    Bitmap.Config.ARGB_8888)
            }
        } catch (error: OutOfMemoryError) {
            // Bitmaps created before the failure are recycled, so the retry can use their memory.
            for (i in 0..<threadCount) {
                if (canvasBitmaps!![i] != null) canvasBitmaps!![i]!!.recycle()
            }
            // Fall back to the next lower resolution
            val shortestSide = if (videoSize.width <= videoSize.height) videoSize.width else videoSize.height
            val isHorizontal = WorkerSettings.videoWidth > WorkerSettings.videoHeight
            val lowerSize: VideoSize
            // Steps down from the current shortest side: 1080 → 720, 720 → 480, 480 → 360, 360 →
            // 240; any other size, 240 included, gives 128 × 64.
            val maxVideoHeight: Int = when (shortestSide) {
                360 -> {
                    lowerSize = WorkerSettings.sizeForHeight(240, isHorizontal)
                    240
                }
                480 -> {
                    lowerSize = WorkerSettings.sizeForHeight(360, isHorizontal)
                    360
                }
                720 -> {
                    lowerSize = WorkerSettings.sizeForHeight(480, isHorizontal)
                    480
                }
                1080 -> {
                    lowerSize = WorkerSettings.sizeForHeight(720, isHorizontal)
                    720
                }
                else -> {
                    lowerSize = VideoSize(128, 64)
                    64
                }
            }

            // With WorkerSettings.keepRatio set, the current aspect ratio is fitted to the lower height. Square
            // output uses the second value for both sides.
            if (WorkerSettings.keepRatio) {
                val fittedSize = WorkerSettings.sizeForRatio(videoSize.width / (1f * videoSize.height), maxVideoHeight)
                videoSize.width = fittedSize.width
                videoSize.height = fittedSize.height
            } else if (square) {
                videoSize.width = lowerSize.height
                videoSize.height = lowerSize.height
            } else {
                videoSize.width = lowerSize.width
                videoSize.height = lowerSize.height
            }

            val videoHeight = if (videoSize.width <= videoSize.height) videoSize.width else videoSize.height
            // Only sizes with a shortest side of 240 or more are tried again, so a failure at 240,
            // or after the 128 × 64 fallback, ends without another attempt.
            if (videoHeight >= 240) {
                allocateBitmaps()
            }
        }
    }

    /**
     * Produces the final file at getOutputPath from video_stream.mp4: a plain copy when there is
     * no audio, or a native merge with the audio track, whose progress becomes stage 3.
     */
    fun finishVideo() {
        val tmpVideoFolder = TempStorage.getVideoFolder(applicationContext)
        val streamMp4Dst = File(tmpVideoFolder, "video_stream.mp4").absolutePath
        val outputPath = getOutputPath()
        if (!WorkerSettings.hasAudio) {
            FileUtils.copyFile(File(streamMp4Dst), File(outputPath))
            updateVideoProgress(100)
        } else {
            // Because useOriginalAudio is true, the condition reduces to an .m4a source without
            // filters, which processAudio leaves untouched; every other case takes the file
            // processAudio wrote.
            val filePath: String = if (WorkerSettings.audioPath.endsWith(".m4a") && !JNI.audioHasFilters() || !useOriginalAudio) WorkerSettings.audioPath else getAudioFile().absolutePath
            JNI.getInstance().mergeAudioVideo(filePath, streamMp4Dst, outputPath) { progress -> updateVideoProgress(progress) }
        }
    }

    /**
     * Stage 1 progress. It is called only from onFrameDone, after that method's screen check, and
     * sends no fragment event itself.
     */
    fun updateImageProgress(progress: Int) {
        if (progress != lastProgress) {
            lastProgress = progress

            val processingImages = applicationContext.getString(R.string.processing_images)
            updateNotification(progress, String.format(Locale.getDefault(), "1/3: %s %d%%", processingImages, progress))
        }
    }

    fun cancelWork() {
        Prefs.putInt(applicationContext, 3, "rs")
        // The flag lives in the companion object, so every render thread and later stage sees it.
        // JNI.requestStop() stops the current native step.
        cancelled = true
        JNI.requestStop()
    }

    /**
     * Called once per rendered frame from the render threads; the lock keeps the count and the
     * progress it drives consistent.
     */
    fun onFrameDone() {
        synchronized(progressLock) {
            framesDone += 1;
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isScreenOn = if (Build.VERSION.SDK_INT >= 20) powerManager.isInteractive else powerManager.isScreenOn
            if (isScreenOn) {
                // The percentage uses the count before this frame: with frameCount 300, the 151st
                // frame shows 150 / 300 × 100 = 50.
                updateImageProgress(((framesDone - 1) / (1f * frameCount) * 100).toInt())
            }
            if (VideoRendererFragment.resumed) {
                // The fragment receives the raw frame count, not a percentage.
                sendProgressEvent(0, framesDone)
            }
        }
    }

    /**
     * Finishes the job. On success it publishes the output, records its URI and notifies; on
     * cancellation it deletes the output. In both cases it removes the temporary folders and frees
     * every slot's bitmaps and renderers.
     */
    fun publishResult() {
        FrameRenderer.running = false;
        notificationManager.cancel(notificationProgressId)
        if (!cancelled) {
            val outputFile = File(getOutputPath())
            val environment = Environment.DIRECTORY_MOVIES + "/Images To Video/"
            var outputUri: Uri? = null
            val name = WorkerSettings.videoName

            // MediaStore route: a new row under Movies/Images To Video/ is filled with a copy of
            // the private output file, which is then deleted.
            if (FileUtils.useMediaStore()) {
                // The display name comes from FileUtils.getAvailableFileName for that folder, with
                // the output file's extension.
                val desiredFilename = FileUtils.getAvailableFileName(applicationContext, environment, name, ".${FileUtils.getExtension(outputFile.absolutePath)}")
                val resolver = applicationContext.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, desiredFilename)
                contentValues.put(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME, applicationContext.packageName)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                contentValues.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, environment)
                outputUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

                if (outputUri != null) {
                    try {
                        val outputStream = resolver.openOutputStream(outputUri)
                        var inputStream: InputStream? = null
                        try {
                            inputStream = resolver.openInputStream(Uri.fromFile(outputFile))
                            val buffer = ByteArray(4096)
                            var len: Int? = 0
                            // read returns -1 at the end of the stream; each chunk of up to 4096
                            // bytes is written with its actual length.
                            while (inputStream!!.read(buffer, 0, buffer.size).also { len = it } >= 0) {
                                outputStream!!.write(buffer, 0, len!!)
                            }
                        } finally {
                            outputStream?.close()
                            inputStream?.close()
                        }

                        applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri))
                        outputFile.delete()
                    } catch (e: Exception) {
                        // Any failure while copying removes the half-written row and leaves
                        // outputUri null, which sends the file to the fallback folder below.
                        resolver.delete(outputUri, null, null)
                        outputUri = null
                    }
                }
            } else {
                // Legacy route: instead of copying, the row points at the output file's own path
                // through DATA.
                val author = applicationContext.resources.getString(R.string.app_name)
                val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // DATE_ADDED is in seconds, so the UTC milliseconds are divided by 1000.
                val date: Long = calendar.getTimeInMillis() / 1000
                val duration = FileUtils.getVideoDuration(applicationContext, outputFile)
                val fileSize = outputFile.length()

                val contentValues = ContentValues()
                contentValues.put(MediaStore.Video.VideoColumns.TITLE, name)
                contentValues.put(MediaStore.Video.Media.ARTIST, author)
                contentValues.put(MediaStore.Video.Media.ALBUM, "Images To Video")
                contentValues.put(MediaStore.Video.Media.SIZE, fileSize)
                contentValues.put(MediaStore.Video.Media.DESCRIPTION, "VideoLyrics")
                contentValues.put(MediaStore.Video.Media.DURATION, duration)
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                contentValues.put(MediaStore.Video.Media.DATE_ADDED, date)
                contentValues.put(MediaStore.Video.Media.DATA, outputFile.absolutePath)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME, applicationContext.packageName)
                }

                val contentResolver = applicationContext.contentResolver
                outputUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

                if (outputUri != null) {
                    val projection = arrayOf(MediaStore.Video.Media.DATA)
                    // The row is read back and kept only if its DATA path names an existing file;
                    // otherwise it is deleted and the fallback below runs.
                    val cursor = applicationContext.contentResolver.query(outputUri, projection, null, null, null)
                    val videoPath: String? =
                        if (cursor != null && cursor.moveToFirst()) {
                            val columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                            cursor.getString(columnIndex).also { cursor.close() }
                        } else {
                            cursor?.close()
                            null
                        }
                    if (videoPath != null && File(videoPath).exists()) {
                        applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(videoPath))))
                    } else {
                        contentResolver.delete(outputUri, null, null)
                        outputUri = null
                    }
                }
            }

            if (outputUri == null) {
                val destinationFolder = FileUtils.getFallbackFolder(applicationContext)
                val destinationFile = File(destinationFolder, outputFile.name)
                // The file is copied only when the folders differ, and the source is deleted only
                // after a successful copy.
                if (destinationFile.parentFile != outputFile.parentFile) {
                    if (FileUtils.copyFile(outputFile, destinationFile)) {
                        outputFile.delete()
                    }
                }
                val extension = FileUtils.getExtension(destinationFile.absolutePath)
                val filePath = destinationFile.absolutePath
                val file = File(filePath)
                outputUri = Uri.fromFile(file)
                try {
                    val fileName = FileUtils.getAvailableFileName(applicationContext, environment, name, ".$extension")
                    val newFile = File(file.parentFile, fileName)
                    // If the available name can't be used, a sanitized name built by buildFileName
                    // is tried; when both renames fail, outputUri still points at the unrenamed
                    // file.
                    if (!file.renameTo(newFile)) {
                        val newName = FileUtils.sanitizeFileName(fileName, false)
                        val renamedFile = File(file.parentFile, FileUtils.buildFileName(file.absolutePath, newName, extension))
                        if (file.renameTo(renamedFile)) {
                            outputUri = Uri.fromFile(renamedFile)
                        }
                    } else {
                        outputUri = Uri.fromFile(newFile)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Stored in the companion so it outlives this worker instance.
            Companion.outputUri = outputUri

            TempStorage.cleanUp(applicationContext)

            // The completion notification is posted only when the fragment isn't in the
            // foreground.
            if (!VideoRendererFragment.resumed) {
                val contentUri = Companion.outputUri
                if (notificationBuilder == null) {
                    createNotificationBuilder()
                }
                val intent = Intent(applicationContext, MainActivity::class.java)
                val bundle = Bundle();
                bundle.putInt("sfn", 2);
                bundle.putString("svt", WorkerSettings.videoName);
                bundle.putString("cvu", contentUri?.toString())
                intent.putExtras(bundle)
                // Uses the same request code 0 and target activity as createNotificationBuilder.
                // Extras don't count in PendingIntent matching, so UPDATE_CURRENT puts this
                // bundle's values into the PendingIntent that shares them.
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext, 0, intent,
                    if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
                notificationBuilder!!.setContentIntent(pendingIntent);
                notificationBuilder!!.setAutoCancel(true).setOngoing(false)
                notificationBuilder!!.setContentText(applicationContext.getString(R.string.completed))
                notificationBuilder!!.setProgress(0, 0, false)
                val notification = notificationBuilder!!.build()
                notificationManager.notify(rendererResultId, notification)
            }

            // The URI is also kept in MainActivity and in preferences, together with the video
            // name.
            MainActivity.createdVideoUri = Companion.outputUri
            Prefs.putString(applicationContext, "cvu", Companion.outputUri?.toString())
            Prefs.putString(applicationContext, "cvt", WorkerSettings.videoName)
        } else {
            // Cancelled job: the output file name is built as in getOutputPath, and that file is
            // deleted.
            FileUtils.deleteOutputFile(applicationContext, if (WorkerSettings.fileBaseName.endsWith(WorkerSettings.fileExtension)) WorkerSettings.fileBaseName else (WorkerSettings.fileBaseName + WorkerSettings.fileExtension))
            Companion.outputUri = null
        }

        // Runs for both outcomes, removing the temporary segments, the joined stream and the
        // converted audio.
        FileUtils.deleteFolder(TempStorage.getVideoFolder(applicationContext))
        val folder = File(applicationContext.filesDir, "m4a")
        if (!folder.exists()) folder.mkdir()
        FileUtils.deleteFolder(folder)

        // Each slot must still hold its canvas bitmap at this point.
        for (i in 0..<threadCount) {
            canvasBitmaps!![i]!!.recycle()
            canvasBitmaps!![i] = null
        }

        for (i in 0..<threadCount) {
            // isRecycled skips a bitmap that an earlier slot sharing the same object has already
            // recycled.
            if (decodedBitmaps!![i] != null && !decodedBitmaps!![i]!!.isRecycled) {
                decodedBitmaps!![i]!!.recycle()
                decodedBitmaps!![i] = null
            }
            pixelBuffers!![i] = null
        }

        // Reset so the next job converts its audio again instead of reusing the deleted file.
        Prefs.putBoolean(applicationContext, "audio_already_converted", false)

        // encodeVideo created one renderer per slot, and each one is released here.
        renderers?.let {
            for (renderer in it) {
                renderer!!.release()
            }
        }
    }

    /**
     * Builds the ongoing progress notification, creating its channel first on API 26 and later;
     * the builder is kept and reused by updateNotification and publishResult.
     */
    fun createNotificationBuilder() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        val bundle = Bundle();
        bundle.putInt("sfn", 1);
        bundle.putString("svt", WorkerSettings.videoName);
        intent.putExtras(bundle);
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val notificationChannelName: CharSequence = applicationContext.getString(R.string.channel_rendering_name)
            val notificationChannelDescription = applicationContext.getString(
                R.string.channel_rendering_description
            )
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("i2v:my_channel_01", notificationChannelName, importance)
            notificationChannel.description = notificationChannelDescription
            // The channel has no sound, so repeated progress updates stay silent.
            notificationChannel.setSound(null, null)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
        val builder = NotificationCompat.Builder(applicationContext, "i2v:my_channel_01")
        builder.setSmallIcon(R.drawable.ic_rendering_status_24dp)
        builder.setContentTitle(WorkerSettings.videoName)
        // Indeterminate until the first updateNotification call sets a real value.
        builder.setProgress(100, 0, true)
        builder.setOngoing(true)
        builder.setContentIntent(pendingIntent)
        notificationBuilder = builder
    }

    /**
     * Creates the builder on first use and replaces the same progress notification on each call.
     */
    fun updateNotification(progress: Int, message: String?) {
        if (notificationBuilder == null) createNotificationBuilder()
        notificationBuilder!!.setContentText(message)
        notificationBuilder!!.setProgress(100, progress, false)
        val notification = notificationBuilder!!.build()
        notificationManager.notify(notificationProgressId, notification)
        // Setting lastProgress here as well means any caller of updateNotification counts as the
        // last value shown.
        lastProgress = progress
    }

    companion object {
        /**
         * Guards the compare-and-recycle of decoded bitmaps in renderFrame across all slots.
         */
        val recycleLock = Any()
        val resourceLock = Any()
        val stateLock = Any()
        /**
         * Read by every render thread and stage; set by cancelWork and cleared by prepareRender.
         */
        @Volatile
        var cancelled = false
        /**
         * While true, renderFrame blocks in waitWhilePaused before each frame.
         */
        @Volatile
        var paused = false
        /**
         * Result of the last job: the published video's URI, or null after cancellation.
         */
        var outputUri: Uri? = null

        fun getBitrate(generateFramePixels: Boolean): Int {
            // Keyed on WorkerSettings.videoHeight. Requesting frame pixels selects the higher rate at every tier, for
            // example 3,400,000 instead of 3,000,000 at 720.
            return if (!generateFramePixels) {
                when(WorkerSettings.videoHeight) {
                    240 -> 300_000
                    360 -> 400_000
                    480 -> 1_000_000
                    720 -> 3_000_000
                    else -> 5_000_000
                }
            } else {
                when(WorkerSettings.videoHeight) {
                    240 -> 500_000
                    360 -> 1_000_000
                    480 -> 1_600_000
                    720 -> 3_400_000
                    else -> 8_000_000
                }
            }
        }

        /**
         * True when frame appears in the semicolon-separated "ccf" list; false when the list is
         * missing or doesn't contain it.
         */
        fun containsCachedFrame(worker: VideoRendererWorker, frame: Int): Boolean {
            val ccf = AppPreferences.get(worker.applicationContext).getString("ccf", null)
            if (ccf != null) {
                for (value in ccf.split(";").toTypedArray()) {
                    if (Integer.parseInt(value) == frame) return true
                }
                return false
            } else {
                return false
            }
        }

        /**
         * Appends frame to the "ccf" list and writes it back: "0;300" with 564 becomes
         * "0;300;564". Duplicates are appended as well.
         */
        fun addCachedFrame(worker: VideoRendererWorker, frame: Int) {
            val ccf = AppPreferences.get(worker.applicationContext).getString("ccf", null);
            val list = if (ccf != null) {
                val pieces = ccf.split(";").toTypedArray()
                    ArrayList(Arrays.asList(*pieces))
            } else {
                ArrayList<String>()
            }
            list.add(frame.toString())
            Prefs.putString(worker.applicationContext, "ccf", TextUtils.join(";", list))
        }

        /**
         * Polls every 50 ms while paused; an interruption is printed and the wait continues.
         */
        fun waitWhilePaused() {
            while (paused) {
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
