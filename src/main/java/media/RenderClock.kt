/*
 * @Volatile makes the render thread's writes visible to readers on other threads.
 */
package media

/**
 * The time, in seconds of video, of the frame the worker drew last.
 */
object RenderClock {
    @Volatile var currentSeconds = 0f
}
