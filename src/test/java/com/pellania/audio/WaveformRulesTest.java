/*
 * Tests WaveformController and WaveformView directly, without the chooser. decoded() writes an
 * 8192 Hz WAV with one level per second and makes it the only JNI audio source. It then lays out a
 * 400×100 SoundTrackLayout by hand, wires the controller's views, progress circle and
 * AudioDecoder, runs DecodeStarter, and waits until the progress circle is hidden. drawnHeights
 * and peaks turn what is drawn and what is played into numbers, and SoundtrackTest uses them too.
 */
package com.pellania.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pellania.audiofx.FadeInEffect;
import com.pellania.audiofx.GainEffect;
import com.pellania.imagestovideo.JNI;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.myviews.ProgressCircle;
import com.pellania.myviews.SoundTrackLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformRulesTest
{
    /** A 400x100 sound track showing a 16-second song, decoded as the editor has it decoded. */
    static WaveformController decoded(MainActivity activity) throws Exception
    {
        float[] levels = new float[16];
        Arrays.fill(levels, 1);
        return decoded(activity, levels);
    }

    /** The same for a song of levels.length seconds. */
    static WaveformController decoded(MainActivity activity, float[] levels) throws Exception
    {
        // Each level becomes one second of 8192 samples.
        File song = SongChooserTest.wav(new File(activity.getFilesDir(), "song.wav"), 8192, levels);
        // Releasing first leaves this song as the only audio source.
        JNI.releaseAudioVideoSources(0, true);
        JNI.setAudioSources(new String[]{song.getPath()}, new int[1]);
        SoundTrackLayout layout = new SoundTrackLayout(activity);
        // The layout is not attached to a window, so measure and layout give it its 400×100 size
        // by hand.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 100);
        WaveformController controller = new WaveformController(activity, layout);
        controller.attachViews(false);
        // The progress circle must be assigned before decoding, because waitFor below polls its
        // visibility.
        controller.progress = (ProgressCircle) layout.findViewById(R.id.progress);
        // The Handler is bound to this thread's looper, so decoder callbacks arrive through the
        // main looper.
        controller.source = new AudioDecoder(activity, new Handler(), new DecoderListener(controller));
        // DecodeStarter's run is called directly here instead of being posted.
        new DecodeStarter(controller).run();
        MainActivityTest.waitFor("the waveform", () -> controller.progress.getVisibility() == View.GONE);
        return controller;
    }

    @Test
    public void pixelsSamplesAndTimeConvertAtEachZoom() throws Exception
    {
        WaveformView waveform = decoded(MainActivityTest.start()).waveform;
        // default zoom: one pixel is 2048 samples, a quarter of a second at 8192 Hz
        assertEquals(2, waveform.getZoomLevel());
        assertEquals(8, waveform.timeToPixels(2.0));
        assertEquals(2.0f, waveform.pixelsToTime(8), 1e-6);
        // 2 px × 2048 = 4096 samples.
        assertEquals(4096, waveform.pixelsToSamples(2));
        assertEquals(2, waveform.samplesToPixels(4096));
        assertEquals(0, waveform.millisToPixels(0));
        // Converting pixels to milliseconds and back returns the same 8 px.
        assertEquals(8, waveform.millisToPixels(waveform.pixelsToMillis(8)));
        assertEquals(64, waveform.sampleCount);

        // Start and end are pixel positions, so a zoom change rescales them.
        waveform.start = 10;
        waveform.end = 20;
        // Level 0 has four times the pixels per second of level 2: 10 becomes 40, 20 becomes 80,
        // and the 16 s song takes 256 columns.
        waveform.setZoomLevel(0);
        assertEquals(40, waveform.start);
        assertEquals(80, waveform.end);
        assertEquals(256, waveform.sampleCount);
        assertEquals(8 * 4, waveform.timeToPixels(2.0));
    }

    @Test
    public void markersStayInsideTheSongAndPushEachOther() throws Exception
    {
        WaveformController controller = decoded(MainActivityTest.start());
        SoundTrackLayout layout = controller.soundTrackLayout;
        controller.startSample = 10;
        controller.endSample = 20;
        // onDown records the finger's x. The move to 130 is a 30 px drag, taking start from 10 to
        // 40; that pushes end from 20 up to 40 so it stays on or after start.
        controller.onDown(100);
        controller.onMove(layout.startMarker, 130);
        assertEquals(40, controller.startSample);
        assertEquals(40, controller.endSample);
        // A drag to −100 would put start before the song, so it is clamped at 0.
        controller.onMove(layout.startMarker, -100);
        assertEquals(0, controller.startSample);

        controller.onDown(0);
        // A 1000 px drag would overshoot the end, so end is clamped at totalSamples and the whole
        // 16 s is selected.
        controller.onMove(layout.endMarker, 1000);
        assertEquals(controller.totalSamples, controller.endSample);
        assertEquals(16.0f, controller.getSelectionLength(), 1e-6);
    }

    @Test
    public void aFlingOutsideWaveformModeStartsWhereTheViewIs() throws Exception
    {
        MainActivity activity = MainActivityTest.start();
        WaveformController controller = decoded(activity);
        // The activity is given this controller before fling is called.
        activity.audioController = controller;
        // With mode set to 1, the fling is expected to leave scrollOffset at 20 right after the
        // call.
        controller.mode = 1;
        controller.setScrollOffset(20);
        controller.fling(-1000);
        assertEquals(20, controller.scrollOffset);
    }

    @Test
    public void movingARegionTrimsTheSegmentBeforeItAtItsEnd() throws Exception
    {
        WaveformController controller = decoded(MainActivityTest.start());
        GainEffect before = new GainEffect();
        before.start = 8192;
        before.end = 5 * 8192;
        GainEffect region = new GainEffect();
        region.start = 4 * 8192;
        region.end = 8 * 8192;
        controller.allSegments.add(before);
        controller.allSegments.add(region);
        // The region list is rebuilt from allSegments before a region is selected.
        controller.refreshRegionList();
        controller.selectedRegion = region;
        // the region (4 s to 8 s) is widened 1 s: the segment before it (1 s to 5 s) loses the second they share
        controller.startSample = 16;
        controller.endSample = 32;
        controller.onDown(0);
        controller.onMove(controller.soundTrackLayout.endMarker, 4);
        // Only the end of the earlier segment is trimmed, and its trimmed end lands at 4 s.
        assertEquals(0, before.trimStart);
        assertEquals(4 * 8192, before.getTrimmedEnd());
    }

    /** The drawn column heights (half of each waveform line). */
    public static float[] drawnHeights(WaveformView waveform)
    {
        // Drawing fills linePoints.
        waveform.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        float[] heights = new float[waveform.sampleCount];
        // Each column has four floats, x0, y0, x1, y1. Half of y1 − y0 is the column's drawn
        // height.
        for (int i = 0; i < heights.length; i++) heights[i] = (waveform.linePoints[4 * i + 3] - waveform.linePoints[4 * i + 1]) / 2;
        return heights;
    }

    @Test
    public void silenceIsDrawnFlatAfterTheViewWidens() throws Exception
    {
        // The song is 24 s of silence.
        WaveformView waveform = decoded(MainActivityTest.start(), new float[24]).waveform;
        // One frame is drawn at 40 px wide before the view is widened to 400 px. This checks that
        // the columns beyond the first width are drawn too.
        waveform.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        waveform.draw(new Canvas(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888)));
        waveform.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        float[] heights = drawnHeights(waveform);
        // 24 s at 4 px/s gives 96 columns.
        assertEquals(96, heights.length);
        // a silent column is the one-pixel line
        for (float height : heights) assertEquals(0.5f, height, 0);
    }

    /** The loudest sample of each quarter second played. */
    public static int[] peaks(byte[] pcm)
    {
        // Two bytes per sample and 2048 samples per quarter second at 8192 Hz. A partial last
        // quarter is dropped.
        int[] peaks = new int[pcm.length / 2 / 2048];
        for (int i = 0; i < peaks.length * 2048; i++)
            peaks[i / 2048] = Math.max(peaks[i / 2048], Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8))));
        return peaks;
    }

    @Test
    public void aFadeLowersTheWaveformAndTheSoundPlayedFromTheStart() throws Exception
    {
        MainActivity activity = MainActivityTest.start();
        WaveformController controller = decoded(activity);
        // Column 8 is 2 s in, where the fade has ended, so it gives the full height.
        float full = drawnHeights(controller.waveform)[8];
        // A fade in over the first 2 s, given in samples.
        controller.allSegments.add(new FadeInEffect(0, 2 * 8192));
        controller.refreshRegionList();
        controller.removeRegionsFromView();
        float[] heights = drawnHeights(controller.waveform);
        // At column 0 the fade has barely started, column 4 is 1 s in, and column 8 is past the
        // fade.
        assertTrue(heights[0] < full / 4 && heights[4] < full && heights[8] == full);
        // the envelope: gain g is drawn at (1 - g) times half the height, full gain on the top line
        controller.updateEnvelopePath();
        Bitmap envelope = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        controller.soundTrackLayout.surroundingView.draw(new Canvas(envelope));
        assertTrue(Color.alpha(envelope.getPixel(4, 25)) > 0 && Color.alpha(envelope.getPixel(4, 1)) == 0);
        assertTrue(Color.alpha(envelope.getPixel(20, 0)) > 0 && Color.alpha(envelope.getPixel(20, 50)) == 0);

        // Passes the controller's effects on before playback starts.
        MainActivity.applyAudioChanges(controller);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
        // A one-element array lets the listener record the last position it was given; −1 means it
        // was never called.
        float[] tick = {-1};
        controller.tickListener = new WaveformController.TickListener()
        {
            @Override
            public void onComplete()
            {
            }

            @Override
            public void onPosition(float seconds)
            {
                tick[0] = seconds;
            }
        };
        // past the song's end: it plays from the start, and a drawn frame moves the playhead
        controller.playFrom(20);
        // 3 s is 3 × 8192 samples of 2 bytes.
        MainActivityTest.waitFor("three seconds of sound", () -> heard.size() >= 3 * 8192 * 2);
        drawnHeights(controller.waveform);
        controller.pausePlayback();
        assertTrue(tick[0] >= 0 && controller.waveform.getPlaybackPos() >= 0);
        int[] peaks = peaks(heard.toByteArray());
        // The quarters at 0 s, 0.75 s, 1.5 s and 2.5 s show the sound rising through the fade to
        // full level after it.
        assertTrue(peaks[0] < 3000 && peaks[3] < peaks[6] && peaks[10] > 29000);
    }
}
