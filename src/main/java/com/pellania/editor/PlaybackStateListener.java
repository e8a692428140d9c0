/*
 * Reacts to waveform gestures and to audio loading, keeping audio playback, the video preview and
 * the thumbnail timeline in step. A touch records whether playback was running and then pauses. A
 * scroll then either seeks the preview inside the audio selection or plays audio outside it, and
 * the selection-end and seek-done events settle the paused state and the audio range. onLoaded
 * runs once audio is ready: it rescales the thumbs to the waveform, resets everything to the start
 * and runs any pending action. The playingOutsideAudio and playingBeforeSelection flags on the
 * activity are shared with the other playback listeners.
 */
package com.pellania.editor;

import com.pellania.audio.WaveformController;
import com.pellania.imagestovideo.FileEntry;
import com.pellania.imagestovideo.Segment;
import com.pellania.imagestovideo.MainActivity;

/**
 * Listener to actions accomplished in playback
 */
final class PlaybackStateListener implements WaveformController.EditorListener
{
    final EditorFragment fragment;

    PlaybackStateListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onScroll(float seconds)
    {
        // Both flags are cleared and playback stopped first, so each branch below starts from a
        // stopped state.
        fragment.activity.playingOutsideAudio = false;
        fragment.activity.playingBeforeSelection = false;
        fragment.activity.stopPlayback();
        final WaveformController audio_controller = fragment.activity.audioController;
        // The selection bounds are converted from sample positions with pixelsToTime, so they are
        // in seconds like the scroll position.
        float start_pos_seconds = audio_controller.waveform.pixelsToTime(audio_controller.startSample);
        float end_pos_seconds = audio_controller.waveform.pixelsToTime(audio_controller.endSample);
        boolean inside_selection = seconds >= start_pos_seconds && seconds <= end_pos_seconds;
        if (inside_selection)
        {
            // A negative position inside the selection goes straight to the start, using the
            // flagged seek.
            if (seconds < 0)
            {
                fragment.previewController.seekTo(0, true, true);
                return;
            }
            if (seconds > fragment.activity.audioController.getDuration())
            {
                seconds = 0;
            }
            // The preview timeline begins at the selection start, so the position becomes an
            // offset from it. For example, 8 s with a selection starting at 5 s seeks to 3 s.
            seconds -= fragment.activity.audioController.waveform.pixelsToTime(fragment.activity.audioController.startSample);
            // resumeAfterTouch, set in onTouchStart, resumes playback if it was running; otherwise
            // the preview only seeks.
            if (fragment.resumeAfterTouch)
            {
                fragment.previewController.seekTo(seconds);
            }
            else
            {
                fragment.previewController.lastSegmentIndex = -1;
                fragment.previewController.seekTo(seconds, true, true);
            }
            return;
        }

        // Outside the selection, nothing happens when there is no audio track.
        if (fragment.activity.hasAudioTrack())
        {
            float audio_end_seconds = fragment.activity.audioController.getEndSeconds();
            // A position before the audio's end plays the audio from there together with the
            // preview. playingBeforeSelection is set, so onTouchStart counts playback as running
            // and onSelectionEnd leaves it alone.
            if (seconds < fragment.activity.audioController.getDuration())
            {
                fragment.activity.playingBeforeSelection = true;
                fragment.activity.audioController.playFrom(seconds);
                fragment.previewController.play();
            }
            else if(seconds > audio_end_seconds && seconds < fragment.previewController.duration)
            {
                fragment.activity.playingOutsideAudio = true;
                fragment.previewController.seekTo(seconds);
            }
            else
            {
                fragment.previewController.seekTo(0);
            }
        }
    }

    public final void onLoaded()
    {
        // Every audio source entry is marked selected before the layout is rebuilt.
        for(FileEntry entry : fragment.activity.audioSources)
        {
            entry.selected = true; // set all images as selected
        }

        if(fragment.activity.audioController != null && fragment.activity.audioController.waveform != null)
        {
            // The thumb width in pixels is computed from secondsPerThumb. secondsPerThumb is then
            // recomputed from that width, so the two values agree at the waveform's scale.
            MainActivity.thumbWidthPx = fragment.activity.audioController.waveform.millisToPixels((int)(MainActivity.secondsPerThumb * 1000));
            MainActivity.secondsPerThumb = fragment.activity.pixelsToSeconds(MainActivity.thumbWidthPx);

            fragment.activity.recalcLayout();

            if (fragment.activity.thumbs != null)
            {
                for (Segment thumbnail : fragment.activity.thumbs)
                {
                    // Each thumb's duration is taken from its pixel width, so the segments line up
                    // with the waveform.
                    thumbnail.duration = fragment.activity.pixelsToSeconds(thumbnail.thumbWidth);
                }
            }

            fragment.activity.refreshViews();
        }

        fragment.thumbsRecyclerView.getLayoutManager().scrollToPosition(0); // move set position to the start
        fragment.updateTimelineLength();
        fragment.previewController.seekTo(0, true, true); // set position at the start
        fragment.reloadThumbList();
        fragment.updateAudioRange();
        fragment.audioRange = null;
        fragment.previewController.refreshScreen();
        fragment.audioLoading = false;
        // The pending action runs only after the timeline, thumbs and preview have been reset to
        // the start.
        fragment.runPendingAction();
        fragment.activity.audioController.waveform.hasSelection = true;
        fragment.activity.audioController.updateLimits();
        // The playhead is placed at the selection start plus the activity's playheadPosition
        // offset.
        int start_pos = fragment.activity.audioController.startSample + (int)fragment.activity.playheadPosition;
        fragment.activity.audioController.waveform.setPlayback(start_pos); // set playhead at the start
        fragment.activity.audioController.updatePlayback();
        fragment.activity.audioController.playheadSet = true;
    }

    public final void onTouchStart()
    {
        // Playback counts as running if the preview was running or audio was playing before the
        // selection. onScroll reads this to choose between a plain seek and a flagged seek.
        fragment.resumeAfterTouch = fragment.previewController.running || fragment.activity.playingBeforeSelection;
        fragment.previewController.pause();
        fragment.activity.playingBeforeSelection = false;
    }

    public final void onScrollEnd()
    {
        fragment.previewController.refreshScreen();
        fragment.applyAudioSelection();
    }

    public final void onSelectionEnd()
    {
        // While audio is playing before the selection, ending the selection changes nothing.
        if (fragment.activity.playingBeforeSelection)
        {
            return;
        }

        fragment.activity.playingOutsideAudio = fragment.activity.audioController == null || fragment.previewController.duration > fragment.activity.audioController.getDuration();
        if (!fragment.activity.playingOutsideAudio)
        {
            fragment.previewController.pause();
        }
    }

    public final void onSeekDone()
    {
        fragment.updateAudioRange();
        fragment.syncTimelineProgress();
    }
}
