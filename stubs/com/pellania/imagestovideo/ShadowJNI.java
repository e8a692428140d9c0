package com.pellania.imagestovideo;

import org.jcodec.api.transcode.AudioFrameWithPacket;
import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.pellania.audio.RawAudioInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * Stand-in for the native library "native" behind JNI: a Robolectric shadow (registered in
 * robolectric.properties) that does the library's work in Java. The class's own static
 * initializer runs as written: Robolectric turns its System.loadLibrary into a no-op, and its
 * initialize() lands here. The video encoder writes H.264 MP4 files with jcodec; the audio side
 * reads its sources as 16-bit PCM WAV files.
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
     * Encodes the video: command is {name, soundtrack path or "", output path}; the frames,
     * seconds times fps of them, come from getFrame until it gives null. The soundtrack, read as
     * the audio side reads it (its cuts skipped, its volumes applied), goes in as PCM for as long
     * as the video. 0 when the file is written, 1 when stopped, 2 on an error.
     */
    @Implementation
    protected int run(String[] command, float seconds, int width, int height, int fps, int bitRate, int totalFrames) {
        int frames = Math.round(seconds * fps);
        boolean withAudio = !command[1].isEmpty()
                && (isSourceLoaded(command[1]) || setAudioSources(new String[]{command[1]}, new int[1]) > 0);
        try {
            SinkImpl sink = SinkImpl.createWithStream(NIOUtils.writableChannel(new File(command[2])), Format.MOV, Codec.H264, withAudio ? Codec.PCM : null);
            sink.init();
            int result = encodeVideo(sink, width, height, fps, 0, frames, realObject::getFrame,
                    i -> realObject.updateJniWorkProgress(100 * (i + 1) / frames) || stopRequested) < 0 ? 1 : 0;
            if (withAudio) {
                AudioSource source = audioSources.get(0);
                int samples = Math.round(seconds * source.sampleRate);
                ByteBuffer pcm = ByteBuffer.allocate(samples * source.channels * 2);
                readPosition = gainOffset; // the selection's start
                int read = getRawSamplesJni(pcm, samples, source.channels);
                pcm.limit(read * source.channels * 2);
                AudioFormat format = new AudioFormat(source.sampleRate, 16, source.channels, true, false);
                sink.outputAudioFrame(new AudioFrameWithPacket(new AudioBuffer(pcm, format, read),
                        Packet.createPacket(null, 0, source.sampleRate, read, 0, Packet.FrameType.KEY, null)));
            }
            sink.finish();
            return result;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * The encoder of this stand-in and of LoadJniJoiner's: frames first to last - 1 into the sink,
     * each asked of frames (null ends the video), stop asked after each. Gives the number of
     * frames put in, or -1 when stop ended it.
     */
    static int encodeVideo(SinkImpl sink, int width, int height, int fps, int first, int last, IntFunction<int[]> frames, IntPredicate stop) throws IOException {
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        Picture yuv = Picture.create(width, height, sink.getInputColor());
        Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, sink.getInputColor());
        for (int i = first; i < last; i++) {
            int[] pixels = frames.apply(i);
            if (pixels == null) return i - first;
            for (int p = 0; p < pixels.length; p++) {
                rgb[3 * p] = (byte) (((pixels[p] >> 16) & 0xFF) - 128);
                rgb[3 * p + 1] = (byte) (((pixels[p] >> 8) & 0xFF) - 128);
                rgb[3 * p + 2] = (byte) ((pixels[p] & 0xFF) - 128);
            }
            toYuv.transform(picture, yuv);
            sink.outputVideoFrame(new VideoFrameWithPacket(Packet.createPacket(null, i - first, fps, 1, i - first, Packet.FrameType.KEY, null), new PixelStore.LoanerPicture(yuv, 0)));
            if (stop.test(i)) return -1;
        }
        return last - first;
    }

    //---- Audio (soundtrack): sources read as 16-bit PCM WAV ----//

    /** An opened source: its path and its samples, interleaved. */
    private static final class AudioSource {
        final String path;
        final short[] pcm;
        final int channels, sampleRate;

        AudioSource(String path, short[] pcm, int channels, int sampleRate) {
            this.path = path;
            this.pcm = pcm;
            this.channels = channels;
            this.sampleRate = sampleRate;
        }

        int frames() {
            return pcm.length / channels;
        }
    }

    private static final List<AudioSource> audioSources = new ArrayList<>();
    /** Next frame of source 0 that getRawSamplesJni reads. */
    private static int readPosition = 0;
    /** Cut ranges [start, end) in frames, skipped when reading. */
    private static int[] trims = new int[0];
    /** One volume per gainStep frames, from gainOffset on. */
    private static float[] volumes = new float[0];
    private static int gainStep = 1024, gainOffset = 0;

    /** The source, or null when it is no 16-bit PCM WAV file. */
    private static AudioSource readWav(String path) {
        if (path.startsWith("file://")) path = path.substring(7);
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return null; // "RIFF", "WAVE"
            int channels = 0, sampleRate = 0, bits = 0;
            for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
                int id = wav.getInt(chunk), size = wav.getInt(chunk + 4);
                if (id == 0x20746d66 && wav.getShort(chunk + 8) == 1) { // "fmt ", PCM
                    channels = wav.getShort(chunk + 10);
                    sampleRate = wav.getInt(chunk + 12);
                    bits = wav.getShort(chunk + 22);
                } else if (id == 0x61746164 && bits == 16) { // "data"
                    short[] pcm = new short[Math.min(size, wav.limit() - chunk - 8) / 2];
                    wav.position(chunk + 8).asShortBuffer().get(pcm);
                    return new AudioSource(path, pcm, channels, sampleRate);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** Opens the sources; gives how many opened. */
    @Implementation
    protected static int setAudioSources(String[] paths, int[] offsets) {
        int opened = 0;
        for (String path : paths) {
            AudioSource source = readWav(path);
            if (source == null) continue;
            audioSources.add(source);
            opened++;
        }
        readPosition = 0;
        return opened;
    }

    @Implementation
    protected static boolean isSourceLoaded(String path) {
        for (AudioSource source : audioSources) {
            if (source.path.equals(path) || ("file://" + source.path).equals(path)) return true;
        }
        return false;
    }

    @Implementation
    protected static void releaseResource(String path) {
        for (int i = audioSources.size() - 1; i >= 0; i--) {
            if (audioSources.get(i).path.equals(path) || ("file://" + audioSources.get(i).path).equals(path)) audioSources.remove(i);
        }
    }

    @Implementation
    protected static int releaseAudioVideoSources(int type, boolean keepVideo) {
        audioSources.clear();
        trims = new int[0];
        volumes = new float[0];
        return 0;
    }

    @Implementation
    protected RawAudioInfo getRawAudioInfo(int sourceIndex) {
        if (sourceIndex >= audioSources.size()) return null;
        AudioSource source = audioSources.get(sourceIndex);
        return new RawAudioInfo(source.frames(), source.channels, source.sampleRate, 2, 1024);
    }

    /**
     * The waveform's gains: for each int the buffer holds, the peak of framesPerGain frames of
     * 1024 samples of source 0. Progress goes out in percent; a stop ends the job.
     */
    @Implementation
    protected int getFrameGainsJni(ByteBuffer buffer, int framesPerGain, int mode) {
        AudioSource source = audioSources.get(0);
        int block = framesPerGain * 1024 * source.channels;
        int count = buffer.capacity() / 4;
        for (int gain = 0; gain < count; gain++) {
            int peak = 0;
            for (int i = gain * block; i < (gain + 1) * block && i < source.pcm.length; i++) {
                peak = Math.max(peak, Math.abs(source.pcm[i]));
            }
            buffer.putInt(4 * gain, peak);
            if ((gain + 1) % Math.max(1, count / 10) == 0
                    && (realObject.updateJniWorkProgress(100 * (gain + 1) / count) || stopRequested)) return 1;
        }
        return 0;
    }

    /**
     * Reads frames of source 0 from the read position into the buffer as 16-bit little-endian
     * PCM, skipping the cuts and applying the volumes. Gives the frames read.
     */
    @Implementation
    protected int getRawSamplesJni(ByteBuffer buffer, int frames, int channels) {
        AudioSource source = audioSources.get(0);
        int read = 0;
        while (read < frames && readPosition < source.frames()) {
            for (int t = 0; t + 1 < trims.length; t += 2) {
                if (readPosition >= trims[t] && readPosition < trims[t + 1]) readPosition = trims[t + 1];
            }
            if (readPosition >= source.frames()) break;
            int step = (readPosition - gainOffset) / gainStep;
            float volume = step >= 0 && step < volumes.length ? volumes[step] : 1;
            for (int c = 0; c < channels; c++) {
                int sample = (int) (source.pcm[readPosition * source.channels + c] * volume);
                int at = 2 * (read * channels + c);
                buffer.put(at, (byte) sample);
                buffer.put(at + 1, (byte) (sample >> 8));
            }
            readPosition++;
            read++;
        }
        return read;
    }

    @Implementation
    protected static boolean seekAudioSample(int sourceIndex, int sample, int[] dataBuffer) {
        readPosition = sample;
        return sourceIndex < audioSources.size() && sample < audioSources.get(sourceIndex).frames();
    }

    /** Sets the frames a volume covers; gives how many volumes source 0 takes. */
    @Implementation
    protected static int getGainStep(int samplesPerStep) {
        gainStep = samplesPerStep;
        return audioSources.isEmpty() ? 0 : (audioSources.get(0).frames() + samplesPerStep - 1) / samplesPerStep;
    }

    @Implementation
    protected static void updateFiltersArray(float[] volume, int n, int offset) {
        volumes = Arrays.copyOf(volume, n);
        gainOffset = offset;
    }

    @Implementation
    protected static void updateTrimsArray(int[] all, int numSources, int qtySamplesTrim) {
        trims = Arrays.copyOf(all, qtySamplesTrim);
    }

    //---- VideoRendererWorker's natives: its segments, joined; its soundtrack as PCM WAV ----//

    @Implementation
    protected static boolean audioHasFilters() {
        return trims.length > 0 || volumes.length > 0;
    }

    /** A segment of the worker's video: 0 when all its frames are in, 1 when one was refused, 2 on an error. */
    @Implementation
    protected int encodeFrames(String path, int width, int height, int fps, int bitRate, int first, int last, JNI.FrameSource frames) {
        try {
            SinkImpl sink = SinkImpl.createWithStream(NIOUtils.writableChannel(new File(path)), Format.MOV, Codec.H264, null);
            sink.init();
            int written = encodeVideo(sink, width, height, fps, first, last, frames::getFrame, i -> false);
            sink.finish();
            return written == last - first ? 0 : 1;
        } catch (Exception e) {
            return 2;
        }
    }

    @Implementation
    protected int concatVideos(String[] videos, String dst) {
        return remux(videos, null, dst);
    }

    /** A WAV source is taken as it is; other files are refused (1). */
    @Implementation
    protected int convertAudio(String src, String dst, IntConsumer progress) {
        if (readWav(src) == null) return 1;
        try {
            Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return 2;
        }
        progress.accept(100);
        return 0;
    }

    /** The soundtrack (source 0) with its cuts and volumes into a WAV file. */
    @Implementation
    protected int applyAudioFilters(String dst, IntConsumer progress) {
        if (audioSources.isEmpty()) return 1;
        AudioSource source = audioSources.get(0);
        ByteBuffer wav = ByteBuffer.allocate(44 + source.pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        readPosition = 0;
        int size = getRawSamplesJni(wav.position(44).slice(), source.frames(), source.channels) * source.channels * 2;
        wav.putInt(0, 0x46464952).putInt(4, 36 + size).putInt(8, 0x45564157).putInt(12, 0x20746d66).putInt(16, 16)
                .putShort(20, (short) 1).putShort(22, (short) source.channels).putInt(24, source.sampleRate)
                .putInt(28, source.sampleRate * source.channels * 2).putShort(32, (short) (source.channels * 2))
                .putShort(34, (short) 16).putInt(36, 0x61746164).putInt(40, size);
        try {
            Files.write(Paths.get(dst), Arrays.copyOf(wav.array(), 44 + size));
        } catch (IOException e) {
            return 2;
        }
        progress.accept(100);
        return 0;
    }

    /** The video with the WAV audio as PCM, cut to the video's length. */
    @Implementation
    protected int mergeAudioVideo(String audio, String video, String out, IntConsumer progress) {
        AudioSource source = readWav(audio);
        if (source == null) return 1;
        int result = remux(new String[]{video}, source, out);
        progress.accept(100);
        return result;
    }

    /** The videos' frames one after another into dst, with the audio when there is one; 0 when written. */
    private static int remux(String[] videos, AudioSource audio, String dst) {
        try (SeekableByteChannel out = NIOUtils.writableChannel(new File(dst))) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack track = null;
            long pts = 0, frame = 0;
            int timescale = 1;
            for (String video : videos) {
                try (SeekableByteChannel in = NIOUtils.readableChannel(new File(video))) {
                    DemuxerTrack source = MP4Demuxer.createMP4Demuxer(in).getVideoTrack();
                    if (track == null) track = muxer.addVideoTrack(Codec.H264, source.getMeta().getVideoCodecMeta());
                    for (Packet packet = source.nextFrame(); packet != null; packet = source.nextFrame()) {
                        packet.setPts(pts);
                        packet.frameNo = frame++;
                        pts += packet.getDuration();
                        timescale = packet.getTimescale();
                        track.addFrame(packet);
                    }
                }
            }
            if (audio != null) {
                int samples = (int) Math.min(audio.frames(), pts * audio.sampleRate / timescale);
                ByteBuffer pcm = ByteBuffer.allocate(samples * audio.channels * 2).order(ByteOrder.LITTLE_ENDIAN);
                pcm.asShortBuffer().put(audio.pcm, 0, samples * audio.channels);
                muxer.addPCMAudioTrack(new AudioFormat(audio.sampleRate, 16, audio.channels, true, false)).addSamples(pcm);
            }
            muxer.finish();
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }
}
