/*
 * Relays decoder events to the waveform controller. Progress percentages go to its progress
 * circle. A finished decode creates the controller's audio player and starts the background
 * waveform load. An error goes, on the UI thread, to the editor listener's onSeekDone if a
 * listener is set.
 */
package com.pellania.audio;

public final class DecoderListener implements AudioDecoder.Callback {
    final WaveformController controller;
    public DecoderListener(WaveformController controller) {
        this.controller = controller;
    }

    @Override
    public void onProgress(final int percent) {
        controller.progress.setProgress(percent);
    }

    @Override
    public void onDecoded(AudioDecoder decoder) {
        controller.player = new AudioPlayer(decoder);
        new WaveformController.LoadWaveformTask(controller).execute();
    }

    @Override
    public void onError() {
        controller.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (controller.editorListener != null) {
                    controller.editorListener.onSeekDone();
                }
            }
        });
    }
}
