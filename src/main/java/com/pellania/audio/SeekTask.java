/*
 * Calls seekTo on whatever thread runs it, then posts the ready listener to the handler. The
 * listener therefore runs on the handler's looper, after the seek has returned.
 */
package com.pellania.audio;

import android.os.Handler;

/**
 * Seeks the player off the UI thread, then reports ready on the handler's thread.
 */
public final class SeekTask implements Runnable {
    final AudioPlayer player;
    final Handler handler;
    final int millis;
    final AudioPlayer.ReadyListener listener;

    public SeekTask(AudioPlayer player, Handler handler, int millis, AudioPlayer.ReadyListener listener) {
        this.player = player;
        this.handler = handler;
        this.millis = millis;
        this.listener = listener;
    }

    @Override
    public void run() {
        player.seekTo(millis);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }
}
