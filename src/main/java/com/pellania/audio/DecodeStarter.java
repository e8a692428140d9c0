/*
 * Starts native decoding for the controller's source. When the decoder has stream info, it sizes a
 * direct gain buffer, attaches a chunk listener and passes the buffer, frames per gain and the
 * controller's mode to the JNI bridge in the background. Otherwise it shows an error toast.
 */
package com.pellania.audio;

import android.widget.Toast;

import com.pellania.imagestovideo.JNI;

import java.nio.ByteBuffer;

public final class DecodeStarter implements Runnable {
    final WaveformController controller;
    public DecodeStarter(WaveformController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AudioDecoder decoder = controller.source;
        int mode = controller.mode;
        if (decoder.info != null) {
            decoder.framesPerGain = 16 / 2;
            // framesPerGain is 8. Integer division truncates at each step before the
            // multiplication by 4.
            decoder.gainBuffer = ByteBuffer.allocateDirect(decoder.info.estimatedNumSamples / decoder.info.frameSize / decoder.framesPerGain * 4);
            // The buffer above holds 4 bytes per gain entry. For example, 1,000,000 estimated
            // samples with a frame size of 1000 give 1000 frames, 125 entries and 500 bytes. The
            // operation and callback are set on the bridge before the background run starts.
            JNI bridge = decoder.bridge;
            bridge.operation = 1;
            bridge.callback = new AudioDecoder.DecodeChunkListener(decoder);
            bridge.runInBackground(
                    decoder.gainBuffer,
                    decoder.framesPerGain,
                    mode);
        } else {
            Toast.makeText(decoder.activity, "Something went wrong! :/", Toast.LENGTH_LONG).show();
        }
    }
}
