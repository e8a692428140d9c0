/*
 * The constructor opens a JNI bridge and reads the first source's info, copying its sample count
 * and rate when there is any. Once gainBuffer and framesPerGain are set, a native job reports to a
 * DecodeChunkListener, whose onSuccess copies the buffer into frameGains and calls onDecoded. One
 * Callback object receives progress, completion and errors alike.
 */
package com.pellania.audio;

import android.os.Handler;

import com.pellania.imagestovideo.JNI;
import com.pellania.imagestovideo.MainActivity;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The first audio source as the native library decodes it: its description (info) and, once
 * DecodeStarter has run, one loudness value per block of samples for the waveform (frameGains).
 */
public final class AudioDecoder {

    public interface Callback {
        void onProgress(int percent);
        void onDecoded(AudioDecoder decoder);
        void onError();
    }

    public MainActivity activity;
    public JNI bridge;
    public RawAudioInfo info;
    /** Per channel, at sampleRate. */
    public int totalSamples, sampleRate;
    /** Frames of 1024 samples per gain, set by DecodeStarter. */
    public int framesPerGain;
    /** The native side writes the gains here, one int each. */
    public ByteBuffer gainBuffer;
    public int[] frameGains;
    public int samplesPerPixel;
    public Callback progressListener, completionCallback, errorCallback;

    /**
     * Reads the description of source 0. The bridge posts its results to the looper of the thread
     * that builds the decoder.
     */
    public AudioDecoder(MainActivity activity, Handler handler, Callback callback) {
        this.activity = activity;
        progressListener = callback;
        completionCallback = callback;
        errorCallback = callback;
        bridge = new JNI(activity);
        info = bridge.getRawAudioInfo(0);
        // A null info leaves totalSamples and sampleRate at 0.
        if (info != null) {
            totalSamples = info.estimatedNumSamples;
            sampleRate = info.sampleRate;
        }
    }

    /** True once the gains are read. */
    public boolean isLoaded() {
        // frameGains is set only in onSuccess, so this stays false after a cancel.
        return frameGains != null;
    }

    /**
     * Receives the native gains job: each gain stands for framesPerGain frames, which is the
     * waveform's samplesPerPixel.
     */
    public static final class DecodeChunkListener implements JNI.JniCallback {
        final AudioDecoder decoder;

        public DecodeChunkListener(AudioDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public void onProgress(int progress) {
            // Each of the three listeners may be null; a null one just skips that report.
            if (decoder.progressListener != null) decoder.progressListener.onProgress(progress);
        }

        @Override
        public void onSuccess() {
            // released meanwhile
            if (decoder.gainBuffer == null) return;
            // Read as ints in the buffer's byte order, one gain per int, so a 4000-byte buffer
            // gives 1000 gains.
            IntBuffer gains = decoder.gainBuffer.asIntBuffer();
            int[] frameGains = new int[gains.capacity()];
            gains.get(frameGains);
            // Assigned only after the array is filled, so isLoaded turns true only with every gain
            // in place.
            decoder.frameGains = frameGains;
            // One gain per pixel: gains that each cover 4 frames make samplesPerPixel 4.
            decoder.samplesPerPixel = decoder.framesPerGain;
            if (decoder.completionCallback != null) decoder.completionCallback.onDecoded(decoder);
        }

        @Override
        public void onCancelled() {
            // A cancelled job is reported as an error.
            if (decoder.errorCallback != null) decoder.errorCallback.onError();
        }
    }
}
