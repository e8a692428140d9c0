package com.pellania.editor;

import com.pellania.audio.WaveformController;

/**
 * Audio playback listener
 */
final class PlaybackListener implements WaveformController.TickListener
{
    final EditorFragment f;

    PlaybackListener(final EditorFragment _f)
    {
        f = _f;
    }

    public final void onPosition(float seconds)
    {
        // While playing past the audio, audio ticks no longer drive the preview.
        if (f.activity.playingOutsideAudio)
        {
            return;
        }

        // Frame and seconds are made relative to the selection start, e.g. a tick at 12.5 s with
        // the selection at 10 s gives 2.5 s.
        final int audio_frame = f.activity.audioController.waveform.getPlaybackPos() - f.activity.audioController.startSample;
        seconds -= f.activity.audioController.waveform.pixelsToTime(f.activity.audioController.startSample);
        // Positions beyond the preview's duration are not applied.
        if (seconds < f.previewController.duration)
        {
            f.postPosition(audio_frame);
            f.previewController.position = seconds;
        }
    }

    public final void onComplete()
    {
        // Preview keeps running without audio when there is no audio controller or the video is
        // longer than the audio; otherwise it pauses.
        f.activity.playingOutsideAudio = f.activity.audioController == null || f.previewController.duration > f.activity.audioController.getDuration();
        if (!f.activity.playingOutsideAudio)
        {
            f.previewController.pause();
        }
        f.activity.playingBeforeSelection = false;
    }
}
