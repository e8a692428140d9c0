/*
 * Follows audio playback ticks and copies their position to the video preview. When the audio
 * completes, it decides whether the preview keeps running past the end of the audio. Ticks are
 * ignored while playback is outside the audio.
 */
package com.pellania.editor;

import com.pellania.audio.WaveformController;

/**
 * Audio playback listener
 */
final class PlaybackListener implements WaveformController.TickListener
{
    final EditorFragment fragment;

    PlaybackListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onPosition(float seconds)
    {
        if (fragment.activity.playingOutsideAudio)
        {
            return;
        }

        // The sample and the time are both counted from the selection start. For example, 12 s of
        // audio played from a selection beginning at 10 s puts the preview at 2 s.
        final int audio_frame = fragment.activity.audioController.waveform.getPlaybackPos() - fragment.activity.audioController.startSample;
        seconds -= fragment.activity.audioController.waveform.pixelsToTime(fragment.activity.audioController.startSample);
        // Ticks at or past the preview's duration leave the position unchanged.
        if (seconds < fragment.previewController.duration)
        {
            fragment.postPosition(audio_frame);
            fragment.previewController.position = seconds;
        }
    }

    public final void onComplete()
    {
        // Playback continues outside the audio when there is no audio controller or the video is
        // longer than the audio. In every other case the preview pauses.
        fragment.activity.playingOutsideAudio = fragment.activity.audioController == null || fragment.previewController.duration > fragment.activity.audioController.getDuration();
        if (!fragment.activity.playingOutsideAudio)
        {
            fragment.previewController.pause();
        }
        fragment.activity.playingBeforeSelection = false;
    }
}
