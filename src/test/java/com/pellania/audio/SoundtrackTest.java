/*
 * Drives the editor's sound track through the real screens, from the song chooser to the waveform,
 * playback and the remove dialog. editorWithSong builds the shared starting point that every test
 * here uses: an editor with two images and a 16-second song that has been chosen and fully
 * decoded. The tests then act through activity.audioController and its WaveformView. touch() sends
 * the gestures, giving each event a later timestamp and idling the main looper afterwards. As a
 * result, whatever the view posts in response has run before the next event or assertion.
 */
package com.pellania.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pellania.audiofx.CutSegment;
import com.pellania.editor.EditorTest;
import com.pellania.editor.SongChooserFragment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TestMediaStore;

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
public class SoundtrackTest
{
    /** The editor with two images (10 s), and a 16-second song chosen through add_sound and decoded. */
    static MainActivity editorWithSong(float[] levels) throws Exception
    {
        // The chooser reads songs through the installed test media store and needs storage read
        // permission, so both are set up before add_sound is clicked.
        MainActivity activity = EditorTest.startWithImages(2);
        TestMediaStore.install();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SongChooserTest.addSong(activity, "Beach", "is_music", levels);
        activity.findViewById(R.id.add_sound).performClick();
        EditorTest.idle();
        // The cast assumes that clicking add_sound made the song chooser the current fragment.
        SongChooserFragment chooser = (SongChooserFragment) activity.currentFragment;
        // The row's view holder exists only once the list holds the song, so the test waits for it
        // before clicking position 0.
        SongChooserTest.waitForList(chooser, 1);
        ((RecyclerView) chooser.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Both conditions are required: audio must be loaded and the progress circle hidden, so
        // that later assertions see the finished waveform.
        MainActivityTest.waitFor("the waveform", () -> activity.isAudioLoaded()
                && activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The song has sixteen one-second levels, all at full level, so it lasts 16 s. The array is
     * shared by every test and must not be changed.
     */
    static final float[] FULL = new float[16];

    static
    {
        // Runs once when the class loads, before any test reads FULL.
        Arrays.fill(FULL, 1);
    }

    /** A touch event on the view, 100 ms after the previous one. */
    static void touch(View view, int action, float x, float y)
    {
        // touches only grows, so every event time is 100 ms later than the one before, even across
        // tests. Gesture code therefore always sees time pass between events.
        long time = SystemClock.uptimeMillis() + 100 * ++touches;
        // Down time and event time are the same value for every event.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        // Runs the handlers that the view posted for this event before the next touch is sent.
        EditorTest.idle();
    }

    private static int touches = 0;

    @Test
    public void theChosenSongShowsItsWaveformScrollsZoomsAndPlays() throws Exception
    {
        MainActivity activity = editorWithSong(FULL);
        WaveformController controller = activity.audioController;
        WaveformView waveform = controller.waveform;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sound_track).getVisibility());
        // 16 s at 4 pixels per second at the default zoom gives 64 columns.
        assertEquals(64, waveform.sampleCount);
        // the selection is the video's 10 seconds, from the song's start
        assertEquals(0, controller.startSample);
        // Selection bounds are kept in waveform pixels, so the 10-second end is timeToPixels(10),
        // which is 40.
        assertEquals(waveform.timeToPixels(10), controller.endSample);

        // dragging the waveform left moves the selection 8 pixels (2 s) into the song
        touch(waveform, MotionEvent.ACTION_DOWN, 300, 5);
        touch(waveform, MotionEvent.ACTION_MOVE, 280, 5);
        touch(waveform, MotionEvent.ACTION_MOVE, 292, 5);
        touch(waveform, MotionEvent.ACTION_UP, 292, 5);
        assertEquals(8, controller.startSample);
        assertEquals(2.0f, controller.getSelection().offset, 1e-6);
        assertEquals(12.0f, controller.getSelection().end, 1e-6);

        // dragging the playhead seeks the video
        int head = waveform.getPlaybackPos();
        // Converts the playhead's waveform pixel into view x by removing both the scroll and the
        // scroll offset.
        float headX = head - controller.scrollX - controller.scrollOffset;
        // The playhead is grabbed at mid-height, while the waveform drags above are made at y 5.
        touch(waveform, MotionEvent.ACTION_DOWN, headX, waveform.getHeight() / 2f);
        touch(waveform, MotionEvent.ACTION_MOVE, headX + 20, waveform.getHeight() / 2f);
        touch(waveform, MotionEvent.ACTION_MOVE, headX + 24, waveform.getHeight() / 2f);
        touch(waveform, MotionEvent.ACTION_UP, headX + 24, waveform.getHeight() / 2f);
        // The playhead ends 24 px further on, matching the last x, not the sum of the moves.
        assertEquals(head + 24, waveform.getPlaybackPos());
        // The activity's playhead is measured from the selection start, so 8 px are subtracted
        // here.
        assertEquals(head + 24 - controller.startSample, activity.playheadPixels);

        // zoom in one level: twice the pixels per second
        activity.findViewById(R.id.zoom_reel).performClick();
        EditorTest.idle();
        SeekBar zoom = activity.findViewById(R.id.seekbar);
        // Mimics a user drag on the zoom bar: start tracking, set progress 3, stop tracking.
        shadowOf(zoom).getOnSeekBarChangeListener().onStartTrackingTouch(zoom);
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 3, true);
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        EditorTest.idle();
        assertEquals(1, waveform.getZoomLevel());
        // Zoom level 1 doubles the pixels per second, so 16 s now takes 128 columns.
        assertEquals(128, waveform.sampleCount);
        // the next frame keeps the song 2 s in and the playhead where it is
        head = waveform.getPlaybackPos();
        // A drawn frame applies the new zoom to the scroll. 2 s at 8 px/s gives scrollX 16.
        WaveformRulesTest.drawnHeights(waveform);
        assertEquals(waveform.timeToPixels(2), controller.scrollX);
        assertEquals(head, waveform.getPlaybackPos());

        // a tap past the selection plays the song from there
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
        // 15 s into the song is past the selection's 12-second end. It is turned into view x the
        // same way the playhead was.
        float x = waveform.timeToPixels(15) - controller.scrollX - controller.scrollOffset;
        touch(waveform, MotionEvent.ACTION_DOWN, x, 5);
        touch(waveform, MotionEvent.ACTION_UP, x, 5);
        // Waits until the controller reports playing and more than 8192 bytes have been written to
        // the shadow AudioTrack.
        MainActivityTest.waitFor("the song", () -> controller.playing && heard.size() > 8192);
        // The test expects playingBeforeSelection to be set after a tap at 15 s.
        assertTrue(activity.playingBeforeSelection);
        activity.stopPlayback();
        assertFalse(controller.playing);
    }

    @Test
    public void aCutIsLeftOutOfTheWaveformAndTheSound() throws Exception
    {
        // Levels are 0.1 throughout, except seconds 2 to 5 (indices 2 up to 6), which are at full
        // level.
        float[] levels = new float[16];
        Arrays.fill(levels, 0.1f);
        Arrays.fill(levels, 2, 6, 1);
        MainActivity activity = editorWithSong(levels);
        WaveformController controller = activity.audioController;
        CutSegment cut = new CutSegment();
        // The cut covers the loud span in samples: 2 × 8192 = 16384 up to 6 × 8192 = 49152. The
        // source offset and length mirror those values.
        cut.start = cut.sourceOffset = 2 * 8192;
        cut.end = cut.sourceLength = 6 * 8192;
        // The cut is only added to the list here; the navigation round trip below is what gets it
        // applied.
        controller.allSegments.add(cut);
        // the editor hands the song's effects on when it is shown again
        activity.navigate("HELP", "HOME");
        EditorTest.idle();
        activity.onBackPressed();
        EditorTest.idle();

        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
        controller.playFrom(0);
        // 4 s is 4 × 8192 samples of 2 bytes each.
        MainActivityTest.waitFor("four seconds of sound", () -> heard.size() >= 4 * 8192 * 2);
        controller.pausePlayback();
        // The bytes are turned into one peak per quarter second.
        int[] peaks = WaveformRulesTest.peaks(heard.toByteArray());
        // the loud seconds 2 to 6 are cut: 2 s of the quiet start, then the quiet rest
        for (int peak : peaks) assertTrue(peak < 3100);

        activity.findViewById(R.id.zoom_reel).performClick();
        EditorTest.idle();
        SeekBar zoom = activity.findViewById(R.id.seekbar);
        // Only onProgressChanged is sent here, with no start or stop of tracking, and the drawn
        // frame below still shows the new zoom.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 3, true);
        WaveformRulesTest.drawnHeights(controller.waveform);
        // At zoom 1 the 4 s cut is 32 columns, so 128 − 32 = 96 remain.
        assertEquals(128 - 32, controller.waveform.sampleCount);
    }

    @Test
    public void theSongIsReplacedThenRemoved() throws Exception
    {
        MainActivity activity = editorWithSong(FULL);
        // A second song file is added; its path is compared after the replace.
        File waves = SongChooserTest.addSong(activity, "Waves", "is_music", FULL);
        activity.findViewById(R.id.add_sound).performClick();
        EditorTest.idle();
        // With a song already loaded, add_sound opens removeDialog instead of the chooser.
        // replace_song drops the controller and opens the chooser.
        activity.removeDialog.getDialog().findViewById(R.id.replace_song).performClick();
        EditorTest.idle();
        assertNull(activity.audioController);
        SongChooserFragment chooser = (SongChooserFragment) activity.currentFragment;
        SongChooserTest.waitForList(chooser, 2);
        ((RecyclerView) chooser.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        MainActivityTest.waitFor("the new waveform", () -> activity.isAudioLoaded());
        assertEquals(waves.getPath(), activity.audioController.filePath[0]);

        activity.findViewById(R.id.add_sound).performClick();
        EditorTest.idle();
        // remove_song clears the controller and the audio sources and hides the sound track.
        activity.removeDialog.getDialog().findViewById(R.id.remove_song).performClick();
        EditorTest.idle();
        assertNull(activity.audioController);
        assertTrue(activity.audioSources.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.sound_track).getVisibility());
    }
}
