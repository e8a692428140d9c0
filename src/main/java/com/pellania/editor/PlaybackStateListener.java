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
    final EditorFragment f;

    PlaybackStateListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * Playback is stopped and both outside-audio flags cleared before the new position is handled.
     */
    public final void onScroll(float seconds)
    {
        f.activity.playingOutsideAudio = false;
        f.activity.playingBeforeSelection = false;
        f.activity.stopPlayback();
        final WaveformController audio_controller = f.activity.audioController;
        float start_pos_seconds = audio_controller.waveform.pixelsToTime(audio_controller.startSample);
        float end_pos_seconds = audio_controller.waveform.pixelsToTime(audio_controller.endSample);
        boolean inside_selection = seconds >= start_pos_seconds && seconds <= end_pos_seconds;
        if (inside_selection)
        {
            // Negative positions rewind the preview; positions past the audio duration wrap to 0.
            if (seconds < 0)
            {
                f.previewController.seekTo(0, true, true);
                return;
            }
            if (seconds > f.activity.audioController.getDuration())
            {
                seconds = 0;
            }
            seconds -= f.activity.audioController.waveform.pixelsToTime(f.activity.audioController.startSample);
            // pendingRefresh, set in onTouchStart, resumes playback if it was running; otherwise
            // the preview only seeks.
            if (f.pendingRefresh)
            {
                f.previewController.seekTo(seconds);
            }
            else
            {
                f.previewController.lastSegmentIndex = -1;
                f.previewController.seekTo(seconds, true, true);
            }
            return;
        }

        if (f.activity.hasAudioTrack())
        {
            float audio_end_seconds = f.activity.audioController.getEndSeconds();
            // Outside the selection but within the audio, audio plays from there with the preview,
            // flagged as playing before the selection.
            if (seconds < f.activity.audioController.getDuration())
            {
                f.activity.playingBeforeSelection = true;
                f.activity.audioController.playFrom(seconds);
                f.previewController.play();
            }
            else if(seconds > audio_end_seconds && seconds < f.previewController.duration)
            {
                f.activity.playingOutsideAudio = true;
                f.previewController.seekTo(seconds);
            }
            else
            {
                f.previewController.seekTo(0);
            }
        }
    }

    public final void onLoaded()
    {
        for(FileEntry entry : f.activity.audioSources)
        {
            // Loading audio marks every file entry selected.
            entry.selected = true; // set all images as selected
        }

        if(f.activity.audioController != null && f.activity.audioController.waveform != null)
        {
            // Thumb width is the scale in frames, then the scale is recomputed from it, so it
            // matches a whole frame count; the width must be computed first.
            MainActivity.thumbWidthPx = f.activity.audioController.waveform.millisToPixels((int)(MainActivity.pixelsPerSecondScale * 1000));
            MainActivity.pixelsPerSecondScale = f.activity.pixelsToSeconds(MainActivity.thumbWidthPx);

            f.activity.recalcLayout();

            if (f.activity.thumbs != null)
            {
                for (Segment thumbnail : f.activity.thumbs)
                {
                    // Each thumb's duration is recomputed from its frame count with the new scale.
                    thumbnail.duration = f.activity.pixelsToSeconds(thumbnail.thumbWidth);
                }
            }

            f.activity.refreshViews();
        }

        f.thumbsRecyclerView.getLayoutManager().scrollToPosition(0); // move set position to the start
        f.updateTimelineLength();
        f.previewController.seekTo(0, true, true); // set position at the start
        f.reloadThumbList();
        f.updateAudioRange();
        f.audioRange = null;
        f.previewController.refreshScreen();
        f.audioLoading = false;
        f.runPendingAction();
        f.activity.audioController.waveform.hasSelection = true;
        f.activity.audioController.updateLimits();
        // The playhead starts at the playback start plus the fade offset, truncated to an int.
        int start_pos = f.activity.audioController.startSample + (int)f.activity.playheadSeconds;
        f.activity.audioController.waveform.setPlayback(start_pos); // set playhead at the start
        f.activity.audioController.updatePlayback();
        f.activity.audioController.playheadSet = true;
    }

    public final void onTouchStart()
    {
        // Remembers whether anything was playing so onScroll can resume it after the touch.
        f.pendingRefresh = f.previewController.running || f.activity.playingBeforeSelection;
        f.previewController.pause();
        f.activity.playingBeforeSelection = false;
    }

    public final void onScrollEnd()
    {
        f.previewController.refreshScreen();
        f.applyAudioSelection();
    }

    public final void onSelectionEnd()
    {
        // Ignored while audio is playing before the selection.
        if (f.activity.playingBeforeSelection)
        {
            return;
        }

        f.activity.playingOutsideAudio = f.activity.audioController == null || f.previewController.duration > f.activity.audioController.getDuration();
        if (!f.activity.playingOutsideAudio)
        {
            f.previewController.pause();
        }
    }

    public final void onSeekDone()
    {
        f.updateAudioRange();
        f.syncTimelineProgress();
    }
}
