/*
 * Sizes a streaming 16-bit AudioTrack and one direct buffer from the decoder's info and the
 * platform's minimum. seekTo sets position and startPosition and moves the native read point.
 * PlaybackThread reads from position and advances it. getCurrentPosition adds the track's played
 * frames to startPosition. stop clears running, which the thread checks between chunks.
 */
package com.pellania.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pellania.imagestovideo.JNI;

import java.nio.ByteBuffer;

/**
 * Plays the decoded song as 16-bit PCM through an AudioTrack: seekTo places the native read
 * position, and a PlaybackThread feeds the track from there while running.
 */
public final class AudioPlayer {

    public interface CompletionListener {
        void onComplete();
    }

    public interface ReadyListener {
        void onReady();
    }

    public AudioDecoder decoder;
    public AudioTrack track;
    /** One chunk of PCM, as the native side reads it. */
    public ByteBuffer buffer;
    public volatile boolean running = false;
    public CompletionListener completionListener = null;
    public PlaybackThread playbackThread = null;
    /** Next sample to read, and the one the track started from (per channel). */
    int position = 0, startPosition = 0;

    public AudioPlayer(AudioDecoder decoder) {
        this.decoder = decoder;
        RawAudioInfo info = decoder.info;
        // Any channel count other than 1 is played as stereo.
        int channels = info.nChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = info.getRecommendedPlayerBufferSize(
                AudioTrack.getMinBufferSize(info.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // A direct buffer, which native code can address. Its capacity sets PlaybackThread's chunk
        // size.
        buffer = ByteBuffer.allocateDirect(bufferSize);
    }

    public boolean isPlaying() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /** The feeding thread ends at its next chunk. */
    public void stop() {
        running = false;
        if (isPlaying()) track.pause();
    }

    /** Moves the native read position; the track plays from there after its flush. */
    public void seekTo(int millis) {
        // Long arithmetic avoids overflow: 90000 ms at 44100 Hz is 3,969,000,000 before dividing,
        // more than an int holds, and gives sample 3,969,000.
        position = (int) ((long) millis * decoder.sampleRate / 1000);
        startPosition = position;
        JNI.seekAudioSample(0, position, null);
    }

    /** In milliseconds: the seek position plus what the track has played since. */
    public int getCurrentPosition() {
        // At 44100 Hz, a start of 441000 plus 22050 frames played gives (463050 * 1000) / 44100 =
        // 10500 ms.
        return (int) ((startPosition + (long) track.getPlaybackHeadPosition()) * 1000 / decoder.sampleRate);
    }
}
