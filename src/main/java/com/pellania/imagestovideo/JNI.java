/*
 * Java side of a native library. The class initializer loads the library and then initializes it.
 * An instance runs one native audio job on a new thread under a static lock, then posts a
 * ResultDispatcher through its Handler to report the outcome. Native code calls back into
 * updateJniWorkProgress, which returns whether to stop, and into getFrame. Stopping is signalled
 * through the static stopRequested flag together with stopItJni. The singleton from getInstance
 * posts to the main looper instead of the constructing thread's looper.
 */
package com.pellania.imagestovideo;

import android.os.Handler;
import android.os.Looper;

import com.pellania.audio.RawAudioInfo;

import java.nio.ByteBuffer;
import java.util.function.IntConsumer;

public class JNI {

    static {
        // The library must be loaded before initialize, which is itself a native method, can be
        // called.
        System.loadLibrary("native");
        initialize();
    }

    /**
     * Static, so one flag serves all instances: runInBackground clears it, requestStop sets it,
     * and ResultDispatcher and the progress callback read it.
     */
    static boolean stopRequested = false;
    private static final Object lock = new Object();
    /**
     * Selects the job in runInBackground: 0 reads raw samples and 1 computes frame gains. startJob
     * always sets 0.
     */
    public int operation = 0;

    private MainActivity activity;
    private VideoRendererService service;
    private final Handler handler;
    /**
     * Written before progressTask is posted, and read only when the task runs, so several updates
     * that arrive before it runs all report the latest value.
     */
    private int progress = 0;

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.onProgress(progress);
        }
    };

    public JniCallback callback = null;

    public JNI(MainActivity mainActivity) {
        activity = mainActivity;
        // A Handler made this way is bound to the constructing thread's looper, so job results are
        // delivered on that thread.
        handler = new Handler();
    }

    public JNI(VideoRendererService rendererService) {
        service = rendererService;
        handler = new Handler();
    }

    public native RawAudioInfo getRawAudioInfo(int sourceIndex);

    public static native int releaseAudioVideoSources(int type, boolean keepVideo);

    public static native void initialize();

    public static native void updateFiltersArray(float[] volume, int n, int offset);

    public static native void updateTrimsArray(int[] all, int numSources, int qtySamplesTrim);

    public static native void releaseResource(String path);

    public static native boolean isSourceLoaded(String path);

    public static native int setAudioSources(String[] paths, int[] offsets);

    public static native boolean seekAudioSample(int sourceIndex, int sample, int[] dataBuffer);

    public static native int getGainStep(int samplesPerStep);

    private native int getRawSamplesJni(ByteBuffer byteBuffer, int samples, int channel);

    private native int getFrameGainsJni(ByteBuffer byteBuffer, int audioBufferSize, int numSamples);

    private static native void stopItJni(boolean pStopRequested);

    native int run(String[] command, float vol, int absoluteStart, int absoluteEnd, int width, int height, int currentFilter);

    /**
     * Records the progress and posts it to the activity's UI thread only when a callback exists.
     * The return value tells native code whether a stop was requested.
     */
    public boolean updateJniWorkProgress(int out_time) {
        if (callback != null) {
            progress = out_time;
            activity.runOnUiThread(progressTask);
        }

        return stopRequested;
    }

    public final void startJob(ByteBuffer byteBuffer, int samples, int channel, JniCallback callback) {
        operation = 0;
        // The callback is stored before the thread starts, so the dispatcher posted at the end
        // finds it.
        this.callback = callback;
        runInBackground(byteBuffer, samples, channel);
    }

    int[] frameBuffer = null;

    /**
     * Returns null once cancellation is requested or when renderFrame fails; otherwise it returns
     * the same buffer every time, refilled for each frame.
     */
    public int[] getFrame(int frameIndex) {
        if (VideoRendererService.cancelRequested) return null;
        if (service.renderFrame(frameBuffer, frameIndex)) return frameBuffer;
        return null;
    }

    public static void requestStop() {
        stopRequested = true;
        // Sets the Java flag and also tells the native side directly, so a stop is seen by both.
        stopItJni(true);
    }

    public final void runInBackground(final Object... args) {
        // Cleared before the thread starts, so a stop from an earlier job does not cancel this
        // one.
        stopRequested = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is static, so jobs from any instance run one at a time.
                synchronized(lock) {
                    String result = "";
                    switch (operation) {
                        case 0:
                            // Job 0 reports the native return value as text. Job 1 leaves the
                            // result empty, which the dispatcher treats as 0.
                            result = String.valueOf(getRawSamplesJni((ByteBuffer) args[0], (int) args[1], (int) args[2]));
                            break;
                        case 1:
                            getFrameGainsJni((ByteBuffer) args[0], (Integer) args[1], (Integer) args[2]);
                            break;
                    }
                    // Posted even after a stop; ResultDispatcher decides between cancelled and
                    // success.
                    handler.post(new ResultDispatcher(JNI.this, result));
                }
            }
        }).start();
    }

    public interface JniCallback {
        void onCancelled();
        void onSuccess();
        void onProgress(int progress);
    }

    //---- VideoRendererWorker's bridge ----//

    private static JNI instance = null;

    /** The worker's: no screen or service, its jobs report to the callbacks they are handed. */
    private JNI() {
        // Bound to the main looper, so it does not depend on the calling thread having one.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazily creates one shared instance; the method is synchronized so concurrent first calls
     * still create only one.
     */
    public static synchronized JNI getInstance() {
        if (instance == null) instance = new JNI();
        return instance;
    }

    /** Cuts or volumes are set (updateTrimsArray, updateFiltersArray). */
    public static native boolean audioHasFilters();

    /** The soundtrack, its cuts and volumes applied, into dst; progress in percent. 0 when written. */
    public native int applyAudioFilters(String dst, IntConsumer progress);

    /** The audio file src into dst, in the format the video takes; 0 when written. */
    public native int convertAudio(String src, String dst, IntConsumer progress);

    /** The videos joined, in order, into dst; 0 when written. */
    public native int concatVideos(String[] videos, String dst);

    /** The video with the audio, as long as the video, into out; 0 when written. */
    public native int mergeAudioVideo(String audio, String video, String out, IntConsumer progress);

    /** Frames first to last - 1 into the MP4 at path, each asked of frames (null stops); 0 when all are written. */
    public native int encodeFrames(String path, int width, int height, int fps, int bitRate, int first, int last, FrameSource frames);

    /**
     * JNI's own getFrame has this shape, but the class does not declare that it implements this
     * interface.
     */
    public interface FrameSource {
        int[] getFrame(int index);
    }
}
