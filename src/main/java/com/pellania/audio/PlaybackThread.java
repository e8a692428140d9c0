/*
 * Loops reading chunks through the decoder's bridge into the player's buffer. For each chunk it
 * waits on a semaphore that the JNI callback releases, then writes the chunk to the track and
 * advances position. It stops when running clears, the song ends, or a chunk hasn't arrived within
 * five seconds.
 */
package com.pellania.audio;

import android.media.AudioTrack;

import com.pellania.imagestovideo.JNI;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Feeds the player's track chunk by chunk from the native read position while the player runs,
 * and reports the end of the song to its completion listener.
 */
public final class PlaybackThread extends Thread {
    final AudioPlayer player;

    public PlaybackThread(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Starts with no permits, so each tryAcquire waits for that chunk's success or cancel.
        final Semaphore chunkRead = new Semaphore(0);
        JNI.JniCallback callback = new JNI.JniCallback() {
            @Override
            public void onCancelled() {
                chunkRead.release();
            }

            @Override
            public void onSuccess() {
                chunkRead.release();
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        int channels = player.decoder.info.nChannels;
        // Samples per channel that fit in one buffer, at 2 bytes per 16-bit sample: 8192 bytes in
        // stereo give 2048.
        int chunk = player.buffer.capacity() / (2 * channels);
        try {
            while (player.running && player.position < player.decoder.totalSamples) {
                // The last chunk is cut to what remains: 1000 samples left with a chunk of 2048
                // reads 1000.
                int samples = Math.min(chunk, player.decoder.totalSamples - player.position);
                player.decoder.bridge.startJob(player.buffer, samples, channels, callback);
                // the result comes through the bridge's looper; a failed read never does
                if (!chunkRead.tryAcquire(5, TimeUnit.SECONDS) || !player.running) return;
                // clear sets the position to 0 and the limit to capacity, so the write reads from
                // the buffer's start.
                player.buffer.clear();
                player.track.write(player.buffer, samples * 2 * channels, AudioTrack.WRITE_BLOCKING);
                player.position += samples;
            }
        } catch (InterruptedException e) {
            return;
        }
        // Completion fires only when the loop ran to the song's end with running still set; a
        // stop, timeout or interrupt has returned before this.
        if (player.running && player.completionListener != null) player.completionListener.onComplete();
    }
}
