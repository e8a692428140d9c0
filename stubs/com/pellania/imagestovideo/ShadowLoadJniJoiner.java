package com.pellania.imagestovideo;

import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Stand-in for the native library "native" behind VideoRenderer's LoadJniJoiner: a Robolectric
 * shadow (registered in robolectric.properties) that encodes the frames getFrame draws, duration
 * times fps of them, into the MP4 with ShadowJNI's encoder. images is {name, intermediate file or
 * "", output path}.
 */
@Implements(LoadJniJoiner.class)
public class ShadowLoadJniJoiner {

    @RealObject
    private LoadJniJoiner realObject;

    /** 0 when the file is written, 1 when cancelled, 2 on an error. */
    @Implementation
    protected int run(String[] images, float duration, int width, int height, int fps) {
        try {
            SinkImpl sink = SinkImpl.createWithStream(NIOUtils.writableChannel(new File(images[2])), Format.MOV, Codec.H264, null);
            sink.init();
            int frames = Math.round(duration * fps);
            int written = ShadowJNI.encodeVideo(sink, width, height, fps, 0, frames, realObject::getFrame, i -> false);
            sink.finish();
            return written == frames ? 0 : 1;
        } catch (Exception e) {
            return 2;
        }
    }
}
