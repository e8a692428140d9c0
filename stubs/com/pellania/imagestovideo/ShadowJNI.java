package com.pellania.imagestovideo;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Stand-in for the native library "native" behind JNI: a Robolectric shadow (registered in
 * robolectric.properties) that does the library's work in Java. The class's own static
 * initializer runs as written: Robolectric turns its System.loadLibrary into a no-op, and its
 * initialize() lands here. The video encoder writes H.264 MP4 files with jcodec.
 */
@Implements(JNI.class)
public class ShadowJNI {

    /** The native side's own stop flag, set through stopItJni. */
    private static volatile boolean stopRequested;

    @RealObject
    private JNI realObject;

    @Implementation
    protected static void initialize() {
        stopRequested = false;
    }

    @Implementation
    protected static void stopItJni(boolean stop) {
        stopRequested = stop;
    }

    /**
     * Encodes the video: command is {name, audio path or "", output path}; the frames, seconds
     * times fps of them, come from getFrame until it gives null. 0 when the file is written, 1
     * when stopped, 2 on an error.
     */
    @Implementation
    protected int run(String[] command, float seconds, int width, int height, int fps, int bitRate, int totalFrames) {
        int frames = Math.round(seconds * fps);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        try {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(command[2]), fps);
            int result = 0;
            for (int i = 0; i < frames; i++) {
                int[] pixels = realObject.getFrame(i);
                if (pixels == null) break;
                for (int p = 0; p < pixels.length; p++) {
                    rgb[3 * p] = (byte) (((pixels[p] >> 16) & 0xFF) - 128);
                    rgb[3 * p + 1] = (byte) (((pixels[p] >> 8) & 0xFF) - 128);
                    rgb[3 * p + 2] = (byte) ((pixels[p] & 0xFF) - 128);
                }
                encoder.encodeNativeFrame(picture);
                if (realObject.updateJniWorkProgress(100 * (i + 1) / frames) || stopRequested) {
                    result = 1;
                    break;
                }
            }
            encoder.finish();
            return result;
        } catch (Exception e) {
            return 2;
        }
    }
}
